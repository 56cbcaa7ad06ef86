/*
 * Tests the update against an HttpServer on a free loopback port, serving bytes from files by
 * request path. Each response waits on the answer latch, so a test can check the checking state
 * before letting the server reply. waitFor, showsGame and texts are also used by GameTest and
 * Start to drive the main looper while the update thread posts to it.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The update, against an update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    /**
     * With a count of 1, every request blocks until it is counted down. stopServer counts it down
     * as well, so held handler threads finish.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;

    /** Runs the main looper until done holds, as the update thread posts to it. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries at most 400 rounds of 20 ms, about eight seconds, before the final assert fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean showsGame(MainActivity activity) {
        // The engine's root frame has a parent only once it has been attached to the activity's
        // content.
        return activity.nativeAndroid.getRootFrameLayout().getParent() != null;
    }

    /** Every text that view shows from now on. */
    static List<String> texts(TextView view) {
        List<String> texts = new ArrayList<>();
        // afterTextChanged runs after each setText, so the list records the texts in the order
        // they were shown.
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back into updateUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped, so "/2.zip" is looked up and recorded as "2.zip".
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = files.get(name);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        GameVars.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        answer.countDown();
        server.stop(0);
    }

    private MainActivity serve(String version, byte[] pack) {
        // The trailing newline checks that the client trims the version.
        files.put("version", (version + "\n").getBytes());
        files.put(version + ".zip", pack);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newerVersionIsInstalledAndStarted() throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(pack)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>game</html>".getBytes());
        }
        MainActivity activity = serve("2", pack.toByteArray());
        // The checking tip stays up while the server holds the version response.
        waitFor(() -> "正在检测版本信息".equals(activity.txt_tip.getText().toString()));
        assertEquals("当前版本:0", activity.txt_version.getText().toString());
        assertEquals(View.VISIBLE, activity.iv_bar.getVisibility());
        assertNotNull(activity.iv_bar.getAnimation());
        List<String> versions = texts(activity.txt_version);
        List<String> tips = texts(activity.txt_tip);
        answer.countDown();
        waitFor(() -> showsGame(activity));

        // Message 3 shows both the old and the new version. Once the posted localVersion update
        // has run, only the new one is shown.
        assertEquals(List.of("当前版本:0\n最新版本:2", "当前版本:2"), versions);
        // The last two tips are the final progress message at 100% and then the unzip step.
        assertEquals(List.of("正在下载中(100.00%)", "正在解压资源包！"), tips.subList(tips.size() - 2, tips.size()));
        assertEquals(View.INVISIBLE, activity.txt_tip.getVisibility());
        assertEquals(View.INVISIBLE, activity.iv_bar.getVisibility());
        File index = new File(activity.getFilesDir(), "game/index.html");
        assertEquals("<html>game</html>", new String(Files.readAllBytes(index.toPath())));
        assertEquals("initialize " + index.getPath(), ShadowLog.getLogsForTag("EgretNativeAndroid").get(0).msg);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(activity.nativeAndroid.getRootFrameLayout(), content.getChildAt(0));
        assertNotNull(((ImageView) content.getChildAt(1)).getDrawable());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The next start keeps version 2 and downloads nothing.
        requests.clear();
        // The stored version now equals the served "2", so the only request is for "version" and
        // the game starts at once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> showsGame(again));
        assertEquals("当前版本:2", again.txt_version.getText().toString());
        assertEquals(List.of("version"), requests);
    }

    @Test
    public void brokenPackageStopsTheUpdateAndProgressShowsPercent() throws Exception {
        // The latch is opened first, so this test's responses are never held.
        answer.countDown();
        MainActivity activity = serve("3", "not a zip".getBytes());
        waitFor(() -> "解压失败，请重启再试！".equals(activity.txt_tip.getText().toString()));
        // The extra wait and idle give any late start a chance to run before asserting that the
        // game never appeared.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsGame(activity));

        Message msg = Message.obtain();
        msg.what = 2;
        msg.getData().putInt("total", 512);
        msg.getData().putInt("contentLength", 2048);
        activity.checkUIMsg(msg);
        // 512 of 2048 bytes is shown as 25% with two decimals.
        assertEquals("正在下载中(25.00%)", activity.txt_tip.getText().toString());
    }
}
