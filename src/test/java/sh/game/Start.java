/*
 * Walks the app from the consent screen through the splash into MainActivity against the update
 * server named by the system property update.url. It prints what each screen shows instead of
 * asserting, then signs in as player1 with SDK logging sent to standard output.
 */
package sh.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The README's start (stubs/start): the app from its launcher, printing what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void click(String screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Prints the dialog's title and message, then presses its positive button and runs the
        // looper.
        System.out.println(screen + ": " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        // With the property unset, the URL becomes "nullversion", which new URL rejects with an
        // IOException, so the installed game starts without an update.
        GameVars.updateUrl = System.getProperty("update.url");
        XieYiActivity xieYi = Robolectric.buildActivity(XieYiActivity.class).setup().get();
        click("XieYiActivity");

        Intent intent = shadowOf(xieYi).getNextStartedActivity();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        TextView splashView = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("SplashActivity: " + splashView.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        intent = shadowOf(splash).getNextStartedActivity();
        // The activity is only created here, so the text watchers below are attached before the
        // remaining lifecycle steps run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity game = controller.get();
        List<String> versions = UpdateTest.texts(game.txt_version);
        List<String> tips = UpdateTest.texts(game.txt_tip);
        controller.start().postCreate(null).resume().visible();
        UpdateTest.waitFor(() -> UpdateTest.showsGame(game));
        System.out.println(("MainActivity: " + versions + " " + tips).replace('\n', ' ') + ", then the game's frame and overlay");

        // From here on every log line, including the SDK's, is printed.
        ShadowLog.stream = System.out;
        game.nativeAndroid.pageSends("jsToNative", "{\"cmd\":\"js_onload\"}");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("player1");
        click("MainActivity");
    }
}
