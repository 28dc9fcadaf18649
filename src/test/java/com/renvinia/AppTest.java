/*
 * Base for the Robolectric tests. Before each test it puts the app's static fields back to fixed
 * defaults, since those statics outlive a single test, and after each test it stops the loopback
 * HTTP server if one was started. Helpers drive the app as a user would: start the launcher with
 * its background tasks run inline, open the activity an intent names, tap rows and dialog buttons,
 * and read the WebView's last URL. serve hands out local addresses whose bodies can be slowed or
 * cut off, and waitFor turns the main looper until background work shows its effect.
 */
package com.renvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.renvinia.adapter.MyFilesAdapter;
import com.renvinia.update.UpdateManager;
import com.renvinia.vdapp.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's static state reset, a loopback server, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    private HttpServer server;

    @Before
    public void resetAppState() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts as a first launch with empty pending, active and pending-item lists
        // and an empty duration cache.
        MainActivity.firstLaunch = true;
        MainActivity.pendingVideos.clear();
        MainActivity.activeDownloads.clear();
        PendingActivity.pendingItems.clear();
        MyFilesAdapter.durationCache.clear();
        UpdateManager.configUrl = "";
        // These config values stand in for what the remote config would set: update and welcome
        // ads off, back hides the bubbles, and US with English locales as the region.
        UpdateManager.upEnable = "0";
        UpdateManager.upTitle = "Update";
        UpdateManager.upTextClose = "Cancel";
        UpdateManager.upForceExit = "1";
        UpdateManager.upActiveAfter = 0;
        UpdateManager.moreApp = "false";
        UpdateManager.moreAfter = 3;
        UpdateManager.adsWelcome = "0";
        UpdateManager.hideAdsByBack = "1";
        UpdateManager.hideAdsDownloadByBack = "1";
        UpdateManager.enable = "0";
        UpdateManager.country = "US";
        UpdateManager.language = "en_US,en_GB";
        UpdateManager.detectedCountry = "";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body at path on loopback and returns its address. */
    protected String serve(String path, byte[] body) throws IOException {
        return serve(path, body, false, 0);
    }

    /** Serves body a kilobyte per msPerKilobyte; cut short, the connection drops before the answer's end. */
    protected String serve(String path, byte[] body, boolean cutShort, int msPerKilobyte) throws IOException {
        // One server is created lazily per test and bound to port 0, so the system picks a free
        // port; later calls only add paths to it.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The cached pool gives every request its own thread, so a slow answer cannot hold
            // back another.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            // A length of 0 makes the server use chunked encoding; throwing then aborts the
            // exchange before the final chunk, so the client sees the body end early.
            exchange.sendResponseHeaders(200, cutShort ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            // The body goes out in 1024-byte pieces with a pause after each: 2500 bytes is sent as
            // 1024, 1024 and 452, and 30 KB at 100 ms per KB takes about 3 s.
            for (int at = 0; at < body.length; at += 1024) {
                out.write(body, at, Math.min(1024, body.length - at));
                out.flush();
                LockSupport.parkNanos(msPerKilobyte * 1000000L);
            }
            if (cutShort) {
                throw new IOException("connection dropped");
            }
            out.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the remote config text and points UpdateManager at it. */
    protected void serveConfig(String text) throws IOException {
        UpdateManager.configUrl = serve("/config", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the launcher activity; the config and script loads run to their end within the start. */
    protected MainActivity startMain() {
        // AsyncTasks run inline on the calling thread only while the activity is set up; the
        // finally restores the normal executor for tasks started later.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** Opens the activity that an intent names, as Android would. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails when the intent targets another activity, before anything is built from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static void clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /** Hands the result of the activity opened by request back to main, as Android does on its close. */
    protected static void returnResult(MainActivity main, Intent request, Activity opened) {
        // Passes the opened activity's result code and data to main as a result for the original
        // request.
        shadowOf(main).receiveResult(request, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    protected static void tapRow(ListView list, int position) {
        // A fresh row is built with no view to reuse, and the position also serves as the row id
        // in the click.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    protected static void answerLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Turning the looper lets work posted by the button's handler finish before the caller
        // checks its effects.
        ShadowLooper.idleMainLooper();
    }

    protected static void confirm() {
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
    }

    protected static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.vdd_webView);
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected File downloadFolder() {
        // The folder uses the default folder name, matching Utils when no folder preference is
        // set; mkdirs lets tests write files before the app runs.
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.default_download_folder));
        folder.mkdirs();
        return folder;
    }

    protected static File writeFile(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds size zero bytes, so only its length and name matter.
            out.write(new byte[size]);
        }
        return file;
    }

    /** Runs the main looper, 50 ms of its time at a go, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 s of real time; each pass advances 50 ms of looper time and then sleeps
        // 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
