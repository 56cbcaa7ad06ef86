// Stand-in for the channel SDK's context: keeps the result listener and logs, by name, each
// activity call that the game hands on (a permission result with the activity it came to).
package com.shjuhe.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class ChannelSdkContext {
    static ChannelSdkListener listener;

    static void log(String call) {
        Log.i("ChannelSdk", call);
    }

    public static void init(Activity activity, ChannelSdkListener listener) {
        ChannelSdkContext.listener = listener;
        log("init");
    }

    public static void onResume(Activity activity) { log("onResume"); }

    public static void onStart(Activity activity) { log("onStart"); }

    public static void onRestart(Activity activity) { log("onRestart"); }

    public static void onPause(Activity activity) { log("onPause"); }

    public static void onStop(Activity activity) { log("onStop"); }

    public static void onDestroy(Activity activity) { log("onDestroy"); }

    public static void onNewIntent(Activity activity, Intent intent) { log("onNewIntent"); }

    public static void onConfigurationChanged(Activity activity, Configuration config) { log("onConfigurationChanged"); }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) { log("onWindowFocusChanged"); }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { log("onActivityResult"); }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) { log("startActivityForResult"); }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) { log("startActivityForResult"); }

    public static void startActivity(Activity activity, Intent intent) { log("startActivity"); }

    public static void startActivity(Activity activity, Intent intent, Bundle options) { log("startActivity"); }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) { log("onRequestPermissionsResult " + activity.getLocalClassName()); }

    public static void dispatchTouchEvent(Activity activity, MotionEvent event) { log("dispatchTouchEvent"); }
}
