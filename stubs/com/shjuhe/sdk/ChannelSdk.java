// Stand-in for the channel SDK's entry point: it keeps the game's activity for its dialogs.
package com.shjuhe.sdk;

import android.app.Activity;

public class ChannelSdk {
    private static final ChannelSdk instance = new ChannelSdk();
    Activity activity;

    public static ChannelSdk getInstance() {
        return instance;
    }

    public void initMainActivity(Activity activity) {
        this.activity = activity;
        ChannelSdkContext.log("initMainActivity");
    }
}
