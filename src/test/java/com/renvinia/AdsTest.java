/*
 * Drives the ad bubble on the Downloads screen and the bundled welcome widget and service. One
 * test checks that the back key hides a visible bubble before it closes the screen, and that this
 * depends on a config flag. Another queues packages with the download service and checks that the
 * launch result arrives only once a queued package is installed and has a launcher activity. A
 * third follows the widget's WebView through its own link commands: ready, an app offer, close,
 * and a rotation to landscape.
 */
package com.renvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.appnext.appnextsdk.welcome.AppnextWelcome;
import com.appnext.appnextsdk.welcome.DownloadService;
import com.renvinia.update.UpdateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The ad bubble of the Downloads screen and the vendored welcome widget. */
public class AdsTest extends AppTest {

    @Test
    public void downloadsScreenBackHidesTheBubbleFirstWhenTheConfigSaysSo() {
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertTrue(screen.appnext.isBubbleVisible());
        screen.onBackPressed();
        assertFalse(screen.appnext.isBubbleVisible());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // With the flag at "0" the first back neither hides the bubble nor finishes the screen.
        UpdateManager.hideAdsDownloadByBack = "0";
        screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.appnext.isBubbleVisible());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void downloadServiceStartsAnAdvertisedPackageOnceItIsInstalled() throws Exception {
        Bundle[] started = {null};
        // Keeps only the START_APP result, so started[0] stays null until the service launches an
        // app.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == DownloadService.START_APP) {
                    started[0] = resultData;
                }
            }
        };
        Intent watch = new Intent(app, DownloadService.class).putExtra("added_info", DownloadService.ADD_PACK)
                .putExtra("receiver", receiver);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, watch).create();
        service.withIntent(new Intent(watch).putExtra("package", "com.example.tool")).startCommand(0, 1);
        service.withIntent(new Intent(watch).putExtra("package", "com.example.game").putExtra("guid", "g1")).startCommand(0, 2);
        // The pause gives the two started commands time to be handled before the service is
        // destroyed.
        Thread.sleep(200);
        service.destroy(); // the intents are handled and nothing is bound
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Neither package is installed yet, so nothing may be launched.
        assertNull(started[0]);

        // tool gets no launcher entry, so only game can be started; the guid sent with game must
        // come back in the result.
        PackageInfo tool = new PackageInfo(); // installed, but with nothing to launch
        tool.packageName = "com.example.tool";
        shadowOf(app.getPackageManager()).installPackage(tool);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = game.packageName;
        main.activityInfo.name = "com.example.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.packageName), main);
        // The looper is turned after the packages appear, so the service notices the installs and
        // launches game's launcher activity.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("g1", started[0].getString("guid"));
        assertEquals("com.example.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeWidgetLoadsItsPageAndClosesOnItsCommand() {
        HelpActivity host = Robolectric.buildActivity(HelpActivity.class).setup().get();
        AppnextWelcome welcome = new AppnextWelcome(host, "placement1");
        boolean[] closed = {false};
        welcome.setOnCloseCallback(() -> closed[0] = true);
        welcome.load();

        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        // The widget is the last view added to the decor view, and its first child is the WebView.
        ViewGroup widget = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        WebView web = (WebView) widget.getChildAt(0);
        // The page address carries the placement id given to the constructor as its id parameter.
        assertTrue(lastUrl(web).startsWith("https://admin.appnext.com/welcomesdk/index.html?id=placement1&"));
        // The WebView stays hidden until the page sends the ready link.
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "appnext://ready");
        assertEquals(View.VISIBLE, web.getVisibility());

        int views = decor.getChildCount();
        String offer = "appnext://app:{\"androidPackage\":\"com.example.game\",\"urlApp\":\"https://ads.example/game\"}";
        // A plain https link and an offer received before a second load() leave the number of
        // decor children unchanged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ads.example/elsewhere");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, offer);
        assertEquals(views, decor.getChildCount());
        welcome.load();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, offer);
        // After load() runs again, the same offer adds one view over the widget.
        assertEquals(views + 1, decor.getChildCount()); // the click mask over the widget

        RuntimeEnvironment.setQualifiers("+land");
        widget.dispatchConfigurationChanged(app.getResources().getConfiguration());
        // In landscape the widget spans the full display width and is wider than tall.
        assertEquals(host.getWindowManager().getDefaultDisplay().getWidth(), widget.getLayoutParams().width);
        assertTrue(widget.getLayoutParams().width > widget.getLayoutParams().height);

        // The close link hides the widget and fires the callback set through setOnCloseCallback.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "appnext://close_appwall");
        assertEquals(View.GONE, widget.getVisibility());
        assertTrue(closed[0]);
    }
}
