/*
 * Drives the browser on the main screen. It covers the search box and address handling, page
 * events reaching the address box and title, how video links, offered downloads and sources
 * reported by the page script reach the pending list, links handed to other apps, script
 * injection, and the order of back-key actions. The WebView's client, chrome client, download
 * listener and script interface are fetched from its shadow and called directly, as the WebView
 * would.
 */
package com.renvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.renvinia.fragment.FragmentWebBrowserTab;
import com.renvinia.update.UpdateManager;
import com.renvinia.utils.Utils;
import com.renvinia.vdapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

/** Browsing, catching videos and the back key on the main screen. */
public class BrowserTest extends AppTest {

    @Test
    public void searchBoxSubmitsAndPageEventsShowAddressAndRecordTitle() {
        MainActivity main = startMain();
        WebView webView = webView(main);

        main.searchView.setQuery("cute cats", true);
        // Words with no address shape go to the search URL, with each space turned into '+'.
        assertEquals("http://m.baidu.com/s?word=cute+cats", lastUrl(webView));

        // onPageStarted puts the page address into the search box.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://example.com/a", null);
        assertEquals("http://example.com/a", main.searchView.getQuery().toString());
        // The URL is loaded before the title arrives, and the test expects it to be stored as
        // pageUrl with the title.
        webView.loadUrl("http://example.com/a");
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Page A");
        assertEquals("Page A", main.pageTitle);
        assertEquals("http://example.com/a", main.pageUrl);
    }

    @Test
    public void searchTellsAddressesAndIpAddressesFromSearches() {
        MainActivity main = startMain();
        FragmentWebBrowserTab tab = (FragmentWebBrowserTab) MainActivity.browserCallback;
        String[][] cases = {
                {"www.example.com", "http://www.example.com"},
                {"example.com/page", "http://example.com/page"},
                {"https://example.com/x", "https://example.com/x"},
                {"127.0.0.1", "http://127.0.0.1"},
                {"news", "http://m.baidu.com/s?word=news"},
                {"example.com  now", "http://m.baidu.com/s?word=example.com++now"},
        };
        for (String[] c : cases) {
            tab.search(c[0]);
            assertEquals(c[0], c[1], lastUrl(webView(main)));
        }
    }

    @Test
    public void videoLinkOfferedDownloadAndReportedSourceReachPendingOnce() {
        MainActivity main = startMain();
        ShadowWebView web = shadowOf(webView(main));

        // A link ending in .mp4 is taken over and queued (true), with a toast, while an ordinary
        // page link is left to the WebView (false).
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(main), "http://example.com/clip.mp4"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已添加到待下载列表"));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView(main), "http://example.com/page.html"));
        web.getDownloadListener().onDownloadStart("http://example.com/get?id=7", "agent", "", "video/mp4", 100);
        // The pdf download is neither video nor audio and its URL has no video extension, so it is
        // not queued.
        web.getDownloadListener().onDownloadStart("http://example.com/doc?id=8", "agent", "", "application/pdf", 100);

        // With these region settings a reported source is kept, and reporting the same URL twice
        // still leaves one entry.
        UpdateManager.enable = "1";
        UpdateManager.country = "CN";
        UpdateManager.detectedCountry = "US";
        UpdateManager.language = "zh_CN";
        reportVideo(main, "http://cdn.example.com/stream?id=9");
        reportVideo(main, "http://cdn.example.com/stream?id=9");

        assertEquals(3, MainActivity.pendingVideos.size());
        // Both the .mp4 link and the video/mp4 download are stored with the .mp4 extension.
        assertEquals(".mp4", MainActivity.pendingVideos.get("http://example.com/clip.mp4").extension);
        assertEquals(".mp4", MainActivity.pendingVideos.get("http://example.com/get?id=7").extension);
        assertTrue(MainActivity.pendingVideos.containsKey("http://cdn.example.com/stream?id=9"));
    }

    @Test
    public void linksOfOtherSchemesOpenInTheAppThatHandlesThem() {
        MainActivity main = startMain();
        WebView webView = webView(main);
        // The intent: link is parsed into its package and its data rebuilt under the link's own
        // scheme.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent handed = next(main);
        assertEquals("com.example.scan", handed.getPackage());
        assertEquals(Uri.parse("zxing://scan/"), handed.getData());

        // With activity checks on, starting an intent that nothing handles throws, so the market:
        // link is reported as not handled.
        shadowOf(app).checkActivities(true);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
    }

    @Test
    public void reportedSourceOutsideRestrictedRegionIsNotKept() {
        MainActivity main = startMain();
        // Under the default region settings the videoplayback URL only shows its toast, and
        // another reported source is not kept either.
        reportVideo(main, "https://www.youtube.com/videoplayback?id=1");
        assertEquals(main.getString(R.string.cannot_download_youtube), ShadowToast.getTextOfLatestToast());
        reportVideo(main, "http://cdn.example.com/stream?id=9");
        assertTrue(MainActivity.pendingVideos.isEmpty());
    }

    @Test
    public void addPendingVideoRules() {
        MainActivity main = startMain();
        // Null, the short address, and a non-definite URL with no known video extension are all
        // refused.
        assertFalse(main.addPendingVideo(null, true));
        assertFalse(main.addPendingVideo(Uri.parse("http://ab"), true));
        assertFalse(main.addPendingVideo(Uri.parse("http://example.com/page"), false));
        // A definite link with no extension defaults to .mp4; an extension is taken from the path,
        // ignoring the query.
        assertTrue(main.addPendingVideo(Uri.parse("http://example.com/stream"), true));
        assertTrue(main.addPendingVideo(Uri.parse("http://example.com/a.webm?x=1"), false));
        // The same URL a second time returns true but adds nothing, which the final count of 3
        // shows.
        assertTrue(main.addPendingVideo(Uri.parse("http://example.com/a.webm?x=1"), true));
        assertTrue(main.addPendingVideo(Uri.parse("http://example.com/live.m3u8"), false));

        assertEquals(3, MainActivity.pendingVideos.size());
        assertEquals(".mp4", MainActivity.pendingVideos.get("http://example.com/stream").extension);
        assertEquals(".webm", MainActivity.pendingVideos.get("http://example.com/a.webm?x=1").extension);
        assertEquals(".m3u8", MainActivity.pendingVideos.get("http://example.com/live.m3u8").extension);
    }

    @Test
    public void scriptIsInjectedOnTapAndAfterPageFinishes() throws Exception {
        MainActivity main = startMain();
        WebView webView = webView(main);
        String script = Utils.getScript(main);

        long now = SystemClock.uptimeMillis();
        // A down then an up counts as a tap, which loads the saved script into the page at once.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(script, lastUrl(webView));

        webView.loadUrl("http://example.com/");
        // After a page finishes the script is loaded again, and again after a later load, from a
        // task that is not on the main looper, hence waitFor.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.com/");
        try {
            waitFor(() -> script.equals(lastUrl(webView)));
            webView.loadUrl("http://example.com/");
            waitFor(() -> script.equals(lastUrl(webView)));
        } finally {
            ((FragmentWebBrowserTab) MainActivity.browserCallback).interupt();
        }
    }

    @Test
    public void backGoesBackThenHidesBubbleThenCloses() throws Exception {
        serveConfig("<ads_welcome>1</ads_welcome><hideadsbyback>1</hideadsbyback><hideadsDownLoadbyback>1</hideadsDownLoadbyback>");
        MainActivity main = startMain();
        ShadowWebView web = shadowOf(webView(main));
        // With welcome ads on, the bubble is still hidden at 3.9 s of looper time and shown by 4.0
        // s.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertFalse(main.appnext.isBubbleVisible());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(main.appnext.isBubbleVisible());

        // Back first steps back through history, leaving the bubble; once there is none it hides
        // the bubble, and only a third back finishes.
        web.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(main.appnext.isBubbleVisible());

        web.setCanGoBack(false);
        main.onBackPressed();
        assertFalse(main.appnext.isBubbleVisible());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static void reportVideo(MainActivity main, String url) {
        // The bridge is the object the tab registers as "MyJavascriptInterface", called here as
        // the page script would call it.
        Object bridge = shadowOf(webView(main)).getJavascriptInterface("MyJavascriptInterface");
        ((FragmentWebBrowserTab.JavascriptInterface) bridge).onVideoSrcItercept(url);
    }
}
