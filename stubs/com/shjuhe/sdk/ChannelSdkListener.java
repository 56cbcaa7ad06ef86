// Stand-in for the channel SDK's result listener (the real SDK is a sign-in and billing service).
package com.shjuhe.sdk;

import java.util.HashMap;

public interface ChannelSdkListener {
    void onResult(int statusCode, String msg, HashMap<String, Object> orders);
}
