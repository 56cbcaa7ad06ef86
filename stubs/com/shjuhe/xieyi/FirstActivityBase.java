// Stand-in for the privacy-agreement screen: asks once for consent and keeps it.
package com.shjuhe.xieyi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class FirstActivityBase extends Activity {

    public abstract void jumpMain();

    private static SharedPreferences consent(Activity activity) {
        return activity.getSharedPreferences("xieyi", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (consent(this).getBoolean("agreed", false)) {
            jumpMain();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Privacy agreement")
                .setMessage("Agree to the user and privacy agreement to play.")
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> {
                    consent(this).edit().putBoolean("agreed", true).apply();
                    jumpMain();
                })
                .setNegativeButton("Decline", (dialog, which) -> finish())
                .show();
    }

    public static void cancelPrivacy(Activity activity) {
        consent(activity).edit().remove("agreed").apply();
    }
}
