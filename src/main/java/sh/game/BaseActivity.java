/*
 * Compares a version string fetched from GameVars.updateUrl with the one kept in preferences, and
 * when they differ downloads "<version>.zip" and unpacks it into the app's files dir before
 * starting the engine on its index.html. initialize creates the engine, reads the stored version
 * and runs update on a background thread. That thread reports each step through handler, so
 * checkUIMsg runs on the main thread, and it posts onUpdateCompleted there too. A failed fetch or
 * download still starts the installed game, while a failed unzip stops without starting it.
 */
package sh.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Updates the game package from GameVars.updateUrl, then starts the Egret player on it. Update
 * steps reach checkUIMsg as messages: 1 checking, 2 download progress, 3 newer version found,
 * 4 done, 5 unzipping, 6 unzip failed.
 */
public class BaseActivity extends Activity {
    protected EgretNativeAndroid nativeAndroid;
    protected String localVersion;
    protected String remoteVersion;

    /**
     * Bound to the main looper, so messages sent from the update thread reach checkUIMsg on the UI
     * thread, where a subclass may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            checkUIMsg(msg);
        }
    };

    protected void initialize() {
        nativeAndroid = new EgretNativeAndroid(this);
        setExternalInterfaces();
        // "0" is used when nothing is stored yet, so on a first run any served version other than
        // "0" is downloaded.
        localVersion = prefs().getString("version", "0");
        new Thread(this::update).start();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("game", MODE_PRIVATE);
    }

    private File gameDir() {
        return new File(getFilesDir(), "game");
    }

    private void update() {
        handler.sendEmptyMessage(1);
        try {
            String version;
            // The version file and the package share one base URL, for example base + "version"
            // and then base + "2.zip".
            try (InputStream in = new URL(GameVars.updateUrl + "version").openStream()) {
                // trim drops the server's trailing newline, so "2\n" compares as "2".
                version = new String(in.readAllBytes()).trim();
            }
            // Any difference triggers the download, not just a higher number: a stored "3" with a
            // served "2" installs "2".
            if (!version.equals(localVersion)) {
                remoteVersion = version;
                handler.sendEmptyMessage(3);
                File zip = download(version + ".zip");
                handler.sendEmptyMessage(5);
                try {
                    unzip(zip);
                } catch (IOException e) {
                    // Returns before the stored version is written and before messages 4 and the
                    // posted start, so the game stays unstarted and the next launch tries the same
                    // version again.
                    handler.sendEmptyMessage(6);
                    return;
                }
                // Written only after a complete unzip, so an interrupted install is retried on the
                // next start.
                prefs().edit().putString("version", version).apply();
                // Set on the main thread, so that message 3 still shows the version it replaces.
                handler.post(() -> localVersion = version);
            }
        } catch (IOException e) {
            // A refused connection, a malformed URL or a failed download all end here. Nothing is
            // stored, and control falls through to the start below.
            Log.w("BaseActivity", "update skipped: " + e);
        }
        handler.sendEmptyMessage(4);
        // Posted after message 4, so the done state is handled before the engine starts.
        handler.post(this::onUpdateCompleted);
    }

    private File download(String name) throws IOException {
        URLConnection connection = new URL(GameVars.updateUrl + name).openConnection();
        // This is -1 when the server sends no length; it is passed unchanged with every progress
        // message.
        int contentLength = connection.getContentLength();
        File zip = new File(getCacheDir(), name);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
            byte[] buffer = new byte[8192];
            int total = 0;
            // One progress message goes out per read of up to 8192 bytes. A 20000-byte package
            // gives at least three, the last with total equal to the full size.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                total += n;
                Message msg = handler.obtainMessage(2);
                Bundle data = msg.getData();
                data.putInt("total", total);
                data.putInt("contentLength", contentLength);
                handler.sendMessage(msg);
            }
        }
        return zip;
    }

    private void unzip(File zip) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                // Entries are written under the game dir and overwrite files of the same name.
                // Files the package lacks are left in place.
                File target = new File(gameDir(), entry.getName());
                // Runs for directory entries too, but for "a/" it only makes the game dir itself.
                // Directory "a" appears once a file inside it is written.
                target.getParentFile().mkdirs();
                if (!entry.isDirectory()) {
                    try (InputStream in = file.getInputStream(entry)) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Starts the engine on the installed game. */
    protected void onUpdateCompleted() {
        nativeAndroid.initialize(new File(gameDir(), "index.html").getPath());
    }

    protected void checkUIMsg(Message msg) {
    }

    protected void loadJSScript() {
    }

    protected void setExternalInterfaces() {
    }
}
