// Stand-in for the channel splash: a plain screen for one second, then onJHSplashFinish().
package com.jhchannel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public abstract class JHSplashActivity extends Activity {

    public abstract void onJHSplashFinish();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView splash = new TextView(this);
        splash.setText("Channel splash");
        splash.setGravity(Gravity.CENTER);
        splash.setTextColor(Color.WHITE);
        splash.setBackgroundColor(Color.rgb(40, 90, 60));
        setContentView(splash);
        new Handler(Looper.getMainLooper()).postDelayed(this::onJHSplashFinish, 1000);
    }
}
