/*
 * Robolectric tests of the consent screen, the splash and MainActivity's handling of page commands
 * and SDK answers. Before each test MainActivity is built against a refused update URL and the
 * main looper is run until the engine's frame is attached. page sends a command as the page would
 * and runs the main looper. Assertions read logs: the EgretNativeAndroid "nativeToJs" lines for
 * what goes back to the page, the ChannelSdk tag for SDK calls, and MainActivity.TAG for status
 * lines. A security manager turns System.exit into a SecurityException, which expectExit checks
 * for.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The agreement, the splash, then the page's commands and the SDK's answers. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The exact reload line as logs() returns it, with the JSON's double quotes already turned
     * into '.
     */
    private static final String RELOAD = "nativeToJs {'cmd':'js_reload'}";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startGame() throws Exception {
        // System.exit is trapped, so that the app's exits do not end the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Port 1 on loopback refuses the connection, so the version fetch throws and update goes
        // straight to starting the engine. GameVars is static, so this value stays until another
        // test sets it.
        GameVars.updateUrl = "http://127.0.0.1:1/"; // unreachable: the installed game starts
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        UpdateTest.waitFor(() -> UpdateTest.showsGame(activity));
    }

    @After
    public void releaseExit() {
        System.setSecurityManager(null);
    }

    private void page(String cmd, String body) {
        // With cmd "js_pay" and body "{'price':'6'}" this sends
        // {'cmd':'js_pay','body':{'price':'6'}}. A null body leaves out the 'body' key. Idling
        // afterwards runs whatever the command posted, so its logs exist before the asserts.
        activity.nativeAndroid.pageSends("jsToNative", "{'cmd':'" + cmd + "'" + (body == null ? "" : ",'body':" + body) + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tag's log lines that start with prefix, JSON quotes written as ' like the page's. */
    private static List<String> logs(String tag, String prefix) {
        // Quotes are normalised so expected strings can be written in the same single-quoted form
        // that page() sends.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg.replace('"', '\'')).filter(msg -> msg.startsWith(prefix))
                .collect(Collectors.toList());
    }

    private static List<String> sent() {
        return logs("EgretNativeAndroid", "nativeToJs");
    }

    private static String sdkCall(String name) {
        // Gives the first log line starting with name, or null when the SDK was never called, as
        // in assertNull(sdkCall("pay")).
        return logs("ChannelSdk", name).stream().findFirst().orElse(null);
    }

    private static void assertHas(String text, String... parts) {
        // The whole text is the failure message, so a missing part shows what was actually logged.
        for (String part : parts) assertTrue(text, text.contains(part));
    }

    private static void click(int button) {
        // Idling after the click runs work that the button's listener posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String account) {
        page("js_onload", null);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(account);
        // The account is typed into the sign-in dialog that js_onload opened, then confirmed.
        click(AlertDialog.BUTTON_POSITIVE);
    }

    private ImageView overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the content view's last child, placed after the engine's frame.
        return (ImageView) content.getChildAt(content.getChildCount() - 1);
    }

    /** Runs action, which must end the app. */
    private static void expectExit(Runnable action) {
        try {
            action.run();
            // fail throws AssertionError, which the SecurityException catch below does not take,
            // so a missing exit fails the test.
            fail("the app did not exit");
        } catch (SecurityException expected) {
            // Only exit status 0 is accepted.
            assertEquals("exit 0", expected.getMessage());
        }
    }

    @Test
    public void agreementLeadsThroughSplashToGame() {
        XieYiActivity xieYi = Robolectric.buildActivity(XieYiActivity.class).setup().get();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent splash = shadowOf(xieYi).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(xieYi.isFinishing());

        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // One second of looper time lets the splash's delayed finish run and start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(splashActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splashActivity.isFinishing());
    }

    @Test
    public void onloadSignsInOnceAndSendsLogin() {
        signIn("alice");
        String login = sent().get(0);
        // The login reply carries the typed uid, the channel name and a token of any value.
        assertHas(login, "{'cmd':'js_login'", "'uid':'alice'", "'qudaoName':'standin'", "'token':'");
        assertNull(overlay().getDrawable());

        ShadowAlertDialog.reset();
        // A second onload while signed in opens no dialog and resends the same login line, so
        // sent() then holds it twice.
        page("js_onload", null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(login, login), sent());
    }

    @Test
    public void overlayTapRetriesSignInWhileSignedOut() {
        // While signed out, each tap on the overlay opens sign-in. The first dialog is cancelled,
        // and the second is confirmed with an empty account, which logs the failure with the SDK's
        // message.
        overlay().performClick();
        click(AlertDialog.BUTTON_NEGATIVE);
        overlay().performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("登录取消", "登录失败：empty account"), logs(MainActivity.TAG, "登录"));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void payHandsTheOrderToTheSdk() {
        String body = "'role_id':'r1','server_id':'s1','trade_no':'T9','extParams':'abc','role_name':'Hero',"
                + "'server_name':'One','goods_desc':'gems','platform2cp':'p60'}";
        // Without a price the order never reaches the SDK.
        page("js_pay", "{" + body);
        assertNull(sdkCall("pay"));

        page("js_pay", "{'price':'6'," + body);
        // Page keys are renamed for the SDK: trade_no to order, price to amount, goods_desc to
        // product_name and platform2cp to product_id. extParams gets "_" and the channel name
        // appended.
        assertHas(sdkCall("pay"), "role_id=r1", "server_id=s1", "order=T9", "amount=6", "extend=abc_standin",
                "role_name=Hero", "server_name=One", "product_name=gems", "product_id=p60");
        // The notify URL must end in "/" plus the platform name, followed by the map's "," or "}".
        assertTrue(sdkCall("pay").matches(".*notify_url=[^,]*/" + GameVars.platform + "[,}].*"));
        // Answer 4 from the SDK produces this single payment log line.
        assertEquals(List.of("支付失败"), logs(MainActivity.TAG, "支付"));
    }

    @Test
    public void reportUploadsTheRole() {
        page("js_report", "{'dataType':'1','serverID':'7','serverName':'One','roleID':'r1',"
                + "'roleName':'Hero','roleLevel':'12','moneyNum':'50','power':'900'}");
        // Several values are fixed rather than taken from the page: balanceid, balancename,
        // gender, professionid and profession. The comma after "7" keeps a value such as 70 from
        // matching.
        assertHas(sdkCall("uploadRole"), "server_id=7,", "type=1", "role_id=r1", "level=12", "balancenum=50",
                "power=900", "balanceid=2", "balancename=灵符", "gender=男", "professionid=1", "profession=战士");
    }

    @Test
    public void logoutReloadsThePageAndNextOnloadSignsInAgain() {
        signIn("bob");
        // Clearing first leaves only what the logout itself sends.
        ShadowLog.clear();
        page("js_logout", null);
        // One js_reload for js_logout itself, one for the SDK's sign-out answer (7).
        assertEquals(List.of(RELOAD, RELOAD), sent());
        assertEquals("logout", sdkCall("logout"));

        ShadowAlertDialog.reset();
        page("js_onload", null);
        // The sign-in data was cleared by logout, so onload shows the sign-in dialog again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void exitAsksFirstAndBackUsesTheChannelDialog() {
        page("js_exit", null);
        // Declining the first dialog leaves the app running.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        ShadowAlertDialog.reset();
        // Back opens the channel's quit dialog, and confirming it exits with status 0 and
        // finishes.
        activity.onBackPressed();
        expectExit(() -> click(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeingClearsConsentAndEndsTheAppLater() {
        XieYiActivity first = Robolectric.buildActivity(XieYiActivity.class).setup().get();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(first).getNextStartedActivity() != null);
        page("js_disagreePrivacy", null);
        // The exit is delayed by 300 ms. At 299 ms nothing has happened, and the next millisecond
        // ends the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(activity.isFinishing());
        expectExit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)));
        assertTrue(activity.isFinishing());

        XieYiActivity again = Robolectric.buildActivity(XieYiActivity.class).setup().get();
        // Without a click, setup alone starts nothing after the disagreement.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void cancellationAnswersShowToasts() {
        String body = "{'role_name':'Hero','server_id':'7','server_name':'One','level':'12'}";
        // Signed out, the SDK has no first sign-in for the empty uid, so it answers 999 and the
        // page gets this toast.
        page("js_sdkLogout", body);
        assertEquals("该账号在此游戏内数据已注销！", ShadowToast.getTextOfLatestToast());

        signIn("carol");
        ShadowLog.clear();
        page("js_sdkLogout", body);
        // The SDK receives the page's fields with the signed-in uid first and an empty extend
        // last. Carol signed in moments ago, so the answer is 998.
        assertEquals("openCancellation {'uid':'carol'," + body.substring(1, body.length() - 1) + ",'extend':''}",
                sdkCall("openCancellation"));
        assertEquals("未满15天登录，本次注销操作已取消！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerServiceOpensWithTheRole() {
        signIn("dave");
        page("js_openKF", "{'level':'12','server_name':'One','role_name':'Hero'}");
        // Without vip, customer service is not opened.
        assertNull(sdkCall("startChatWeb"));

        page("js_openKF", "{'level':'12','vip':'3','server_name':'One','role_name':'Hero'}");
        // The extras JSON adds a fixed game_name and leaves out role_name. The uid and the role
        // name are passed as separate arguments.
        assertEquals("startChatWeb {'game_name':'猎魔无双','level':'12','vip':'3','server_name':'One'} dave Hero",
                sdkCall("startChatWeb"));
    }

    @Test
    public void activityCallsReachTheSdkAndBadMessagesAreDropped() {
        activity.startActivity(new Intent(activity, SplashActivity.class));
        activity.onActivityResult(1, 0, null);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        controller.pause().stop().destroy();
        // The single startActivity call above yields two startActivityForResult lines and two
        // startActivity lines. The permission result names MainActivity as its activity.
        assertEquals(List.of("init", "initMainActivity", "onStart", "onResume", "startActivityForResult",
                "startActivityForResult", "startActivity", "startActivity", "onActivityResult",
                "onRequestPermissionsResult MainActivity", "dispatchTouchEvent", "onPause", "onStop", "onDestroy"), logs("ChannelSdk", ""));

        ShadowLog.clear();
        activity.nativeAndroid.pageSends("jsToNative", "{'body':{}}");
        page("js_report", null);
        page("js_unknown", "{}");
        // Three bad messages are sent: one without cmd, one js_report without a body and one
        // unknown command. Only these two space-prefixed lines are logged, and none of the three
        // reaches the SDK or answers the page.
        assertEquals(List.of(" onState message failed to analyze", " onState message failed to analyze"),
                logs(MainActivity.TAG, " "));
        assertNull(sdkCall("uploadRole"));
        assertTrue(sent().isEmpty());
    }
}
