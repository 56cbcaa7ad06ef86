// Stand-in for the channel SDK's sign-in, billing, role, customer service, cancellation and exit
// calls. Sign-in is a local dialog; billing always answers unpaid; the rest is logged.
package com.shjuhe.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.shjuhe.sdk.callback.ExitListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SdkFunction {
    private static final long FIFTEEN_DAYS = 15L * 24 * 60 * 60 * 1000;
    private static final HashMap<String, Object> loginData = new HashMap<>();
    private static final Map<String, Long> firstSignIn = new HashMap<>();

    private static void answer(int statusCode, String msg, HashMap<String, Object> orders) {
        ChannelSdkContext.listener.onResult(statusCode, msg, orders);
    }

    public static void login(Activity activity) {
        ChannelSdkContext.log("login");
        EditText account = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Sign in")
                .setView(account)
                .setPositiveButton("Sign in", (dialog, which) -> {
                    String uid = account.getText().toString().trim();
                    if (uid.isEmpty()) {
                        answer(1, "empty account", null);
                        return;
                    }
                    firstSignIn.putIfAbsent(uid, System.currentTimeMillis());
                    loginData.put("uid", uid);
                    loginData.put("token", UUID.randomUUID().toString());
                    answer(0, "signed in", null);
                })
                .setNegativeButton("Cancel", (dialog, which) -> answer(2, "cancelled", null))
                .show();
    }

    public static HashMap<String, Object> getLoginData() {
        return loginData;
    }

    public static String getChannelName() {
        return "standin";
    }

    public static void logout() {
        ChannelSdkContext.log("logout");
        loginData.clear();
        answer(7, "signed out", null);
    }

    public static void pay(Map<String, Object> params) {
        ChannelSdkContext.log("pay " + params);
        answer(4, "unpaid", new HashMap<>(params));
    }

    public static void uploadRole(Map<String, Object> params) {
        ChannelSdkContext.log("uploadRole " + params);
    }

    public static void startChatWeb(Activity activity, String extras, String uid, String roleName) {
        ChannelSdkContext.log("startChatWeb " + extras + " " + uid + " " + roleName);
    }

    public static void openCancellation(Activity activity, JSONObject info) {
        ChannelSdkContext.log("openCancellation " + info);
        Long first = firstSignIn.get(info.optString("uid"));
        boolean recent = first != null && System.currentTimeMillis() - first < FIFTEEN_DAYS;
        answer(recent ? 998 : 999, recent ? "signed in fewer than 15 days ago" : "cancelled", null);
    }

    public static void exit(ExitListener listener) {
        new AlertDialog.Builder(ChannelSdk.getInstance().activity)
                .setMessage("Quit the game?")
                .setPositiveButton("Quit", (dialog, which) -> listener.onConfirm())
                .setNegativeButton("Cancel", (dialog, which) -> listener.onCancel())
                .show();
    }

    public static boolean isChannelExit() {
        return true;
    }
}
