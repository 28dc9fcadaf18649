/*
 * Drives the main screen's menu under Robolectric: a test starts MainActivity, clicks a menu item,
 * takes the intent that click fired and opens the target screen with it. Where that screen
 * answers, its result is passed back before the test checks what the browser was asked to load.
 * Bookmarks and history depend on visit, which loads a URL and also pushes a page title through
 * the WebView's chrome client. The settings test resets the static MainActivity.firstLaunch and
 * starts a second main screen so the changed preferences apply, then follows one download through
 * to My Files.
 */
package com.renvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvinia.db.DatabaseHelper;
import com.renvinia.model.Bookmark;
import com.renvinia.vdapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Bookmarks, history and the other items of the main screen's menu. */
public class MenuTest extends AppTest {

    @Test
    public void addToBookmarksStoresThePageAndABookmarkOpensIt() {
        MainActivity main = startMain();
        visit(main, "http://example.com/a", "Page A");

        // The add screen comes up filled with the title delivered by visit and with the page URL,
        // both checked below.
        clickMenu(main, R.id.mnuAddToBookmarks);
        Intent request = next(main);
        AddToBookmarksActivity add = open(AddToBookmarksActivity.class, request);
        EditText label = (EditText) add.findViewById(R.id.etLabel);
        assertEquals("Page A", label.getText().toString());
        assertEquals("http://example.com/a", ((EditText) add.findViewById(R.id.etAddress)).getText().toString());
        // A label made only of spaces is not accepted: the screen stays open, so such a label
        // counts as empty.
        label.setText("  ");
        add.findViewById(R.id.btnOK).performClick();
        assertFalse(add.isFinishing());
        label.setText("My page");
        add.findViewById(R.id.btnOK).performClick();
        assertTrue(add.isFinishing());
        // The add screen's result reaches the main screen only through this helper; the toast is
        // the app's bookmark-added message.
        returnResult(main, request, add);
        assertEquals("书签添加成功", ShadowToast.getTextOfLatestToast());

        clickMenu(main, R.id.mnuBooksmarks);
        request = next(main);
        BookmarksActivity bookmarks = open(BookmarksActivity.class, request);
        ListView list = (ListView) bookmarks.findViewById(R.id.lvList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("My page", ((TextView) row.findViewById(R.id.tvLabel)).getText().toString());
        // The age reads zero minutes because the bookmark was stored moments earlier.
        assertEquals("0 分钟前", ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
        // Tapping the row hands its URL back through the result, and the main screen then loads
        // it.
        tapRow(list, 0);
        returnResult(main, request, bookmarks);
        assertEquals("http://example.com/a", lastUrl(webView(main)));
    }

    @Test
    public void bookmarksShowRelativeTimes() {
        // Ages in milliseconds, each a little past a whole unit: 30 s, 5 min 5 s, 3 h 1 min, 2
        // days 1 min, 15 days, 60 days and 400 days. For example, 305000 ms is 5.08 minutes and
        // shows as 5, and 15 days shows as 2 weeks, so the part of a unit is dropped.
        long[] ago = {30000L, 305000L, 3 * 3600000L + 60000L, 2 * 86400000L + 60000L, 15 * 86400000L, 60 * 86400000L, 400 * 86400000L};
        DatabaseHelper db = new DatabaseHelper(app).open();
        // Dates go in as text in this pattern and in local time, so the list has to parse this
        // same pattern back to get the ages checked below.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        for (int i = 0; i < ago.length; i++) {
            db.insertBookmark("b" + i, "http://example.com/" + i, format.format(new Date(System.currentTimeMillis() - ago[i])));
        }
        db.close();

        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        ListView list = (ListView) bookmarks.findViewById(R.id.lvList);
        // Rows are keyed by label so that the test does not depend on the order in which the list
        // shows them.
        Map<String, String> times = new HashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            times.put(((TextView) row.findViewById(R.id.tvLabel)).getText().toString(),
                    ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
        }
        String[] expected = {"0 分钟前", "5 分钟前", "3 小时前", "2 天前", "2 个星期前", "2 个月前", "1 年前"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], times.get("b" + i));
        }
    }

    @Test
    public void historyListsVisitedPagesAndOneOpensInTheBrowser() {
        MainActivity main = startMain();
        visit(main, "http://example.com/a", "Page A");
        visit(main, "http://example.com/b", "Page B");

        clickMenu(main, R.id.mnuHistory);
        Intent request = next(main);
        HistoryActivity history = open(HistoryActivity.class, request);
        ListView list = (ListView) history.findViewById(R.id.lvList);
        assertEquals(2, list.getAdapter().getCount());
        // History order is not assumed either: the row whose Bookmark title is Page A is picked,
        // at index 0 or 1.
        int pageA = ((Bookmark) list.getAdapter().getItem(0)).title.equals("Page A") ? 0 : 1;
        tapRow(list, pageA);
        returnResult(main, request, history);
        // The browser must end on Page A even though Page B was the last page visited.
        assertEquals("http://example.com/a", lastUrl(webView(main)));
    }

    @Test
    public void shareSendsTheAppLinkAndRateWithoutMarketAppKeepsRunning() {
        MainActivity main = startMain();
        clickMenu(main, R.id.mnuSharePage);
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.renvinia.vdapp"));

        // From here startActivity throws when no activity resolves the intent, as on a device
        // without a market app; the rate item has to cope with that and leave the main screen
        // running.
        shadowOf(app).checkActivities(true);
        clickMenu(main, R.id.mnuRate);
        assertFalse(main.isFinishing());
    }

    @Test
    public void helpOpensAndItsButtonCloses() {
        MainActivity main = startMain();
        clickMenu(main, R.id.mnuHelp);
        HelpActivity help = open(HelpActivity.class, next(main));
        help.findViewById(R.id.btnExit).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void settingsChangeTheHomePageAndTheDownloadFolder() throws Exception {
        MainActivity main = startMain();
        clickMenu(main, R.id.mnuSettings);
        SettingsActivity settings = open(SettingsActivity.class, next(main));
        EditTextPreference home = (EditTextPreference) settings.findPreference("startup_url");
        EditTextPreference folder = (EditTextPreference) settings.findPreference("download_folder");
        assertEquals("http://m.baidu.com/", home.getText());
        assertEquals("VideoDownloader", folder.getText());
        home.setText("http://example.org/");
        folder.setText("MyVideos");

        // Set back to true so that the second start behaves as a first launch; the check of the
        // new home page depends on it.
        MainActivity.firstLaunch = true;
        MainActivity restarted = startMain();
        assertEquals("http://example.org/", lastUrl(webView(restarted)));
        restarted.addPendingVideo(android.net.Uri.parse(serve("/clip.mp4", new byte[100])), false);
        clickMenu(restarted, R.id.mnuShowDownloadPennding);
        PendingActivity pending = open(PendingActivity.class, next(restarted));
        // Selecting every pending video and then opening the downloads list starts the transfer;
        // waitFor polls until activeDownloads is empty.
        pending.findViewById(R.id.btnSelectAll).performClick();
        clickMenu(pending, R.id.mnuShowDownloads);
        waitFor(() -> MainActivity.activeDownloads.isEmpty());
        // The folder setting is a name under external storage, so MyVideos there must hold the one
        // downloaded clip.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "MyVideos").list().length);

        clickMenu(restarted, R.id.mnuMyFiles);
        MyFilesActivity files = open(MyFilesActivity.class, next(restarted));
        assertEquals(1, ((ListView) files.findViewById(R.id.lvList)).getAdapter().getCount());
    }

    @Test
    public void exitAsksFirstThenCloses() {
        MainActivity main = startMain();
        clickMenu(main, R.id.mnuExit);
        assertEquals("退出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The negative button keeps the screen open; only confirming the prompt finishes it.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        clickMenu(main, R.id.mnuExit);
        confirm();
        assertTrue(main.isFinishing());
    }

    /** A page loads in the browser and its title arrives. */
    private static void visit(MainActivity main, String url, String title) {
        // The title goes through the chrome client that the main screen gave the WebView, so visit
        // works only once that client is set.
        WebView webView = webView(main);
        webView.loadUrl(url);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
    }
}
