/*
 * Checks the main screen's start and the remote config it acts on. A test serves a config body
 * through serveConfig, starts MainActivity, and then reads the static fields of UpdateManager and
 * the latest dialog. That static state, MainActivity.firstLaunch and the DataStoreConfig
 * preferences outlive a start, so a test resets firstLaunch before starting a second time. UPDATE
 * and MORE_APPS hold tag groups shared by several tests, and each test appends its own timing tag.
 */
package com.renvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.renvinia.adapter.MyFilesAdapter;
import com.renvinia.update.JsonFetcher;
import com.renvinia.update.UpdateManager;
import com.renvinia.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Start, remote config with its prompts, and the region check. */
public class StartTest extends AppTest {

    /**
     * Update-prompt tags without up_active_after, which each test appends to set the delay;
     * up_force_exit_app is 0, so installing leaves the app open.
     */
    private static final String UPDATE = "<up_enable>1</up_enable><up_text>A new version</up_text>"
            + "<up_url>market://details?id=new</up_url><up_title>New version</up_title>"
            + "<up_text_close>Later</up_text_close><up_text_update>Install</up_text_update>"
            + "<up_force_exit_app>0</up_force_exit_app>";
    /**
     * More-apps prompt tags without more_after; the link travels in the tag named ulr_more and
     * ends up in UpdateManager.moreUrl.
     */
    private static final String MORE_APPS = "<app_more>1</app_more><title_more>More apps</title_more>"
            + "<text_more>Try these</text_more><ulr_more>market://details?id=more</ulr_more>";

    @Test
    public void startLoadsHomePageShowsLoadingCachesDurationsAndSavesScript() throws Exception {
        File video = writeFile(new File(downloadFolder(), "old.mp4"), 100);
        // The shadow retriever reports 65000 ms for this file, and the start must cache it as
        // 1:05, that is 65 s written as one minute and five seconds.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        MainActivity main = startMain();

        assertEquals("http://m.baidu.com/", lastUrl(webView(main)));
        // The first dialog shown is the loading progress dialog, and it must already be dismissed
        // when setup returns.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertEquals("加载中...", shadowOf((ProgressDialog) loading).getMessage());
        assertTrue(shadowOf(loading).hasBeenDismissed());
        assertEquals("1:05", MyFilesAdapter.durationCache.get(video.getPath()));
        // With a network the start saves a non-empty script; the no-network test expects an empty
        // one.
        assertNotEquals("", Utils.getScript(main));
    }

    @Test
    public void recreatedMainScreenKeepsItsBrowserTabAndBackClosesIt() {
        startMain();
        // A fresh main screen that is then recreated still shows the home page, and submitting a
        // search builds the m.baidu.com query URL from the text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals("http://m.baidu.com/", lastUrl(webView(main)));
        main.searchView.setQuery("news", true);
        assertEquals("http://m.baidu.com/s?word=news", lastUrl(webView(main)));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startWithoutNetworkSaysSo() {
        // No active network info means no connection, and the toast asks the user to check the
        // network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        assertEquals("没有可用的网络！\n请检查您的网络！", ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.getScript(main));
    }

    @Test
    public void configWithUpdateEnabledShowsUpdateDialogWhoseInstallOpensUpUrl() throws Exception {
        serveConfig(UPDATE + "<up_active_after>0</up_active_after>");
        MainActivity main = startMain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getTitle());
        assertEquals("A new version", shadowOf(dialog).getMessage());
        confirm();
        // Install starts an intent whose data is up_url, and because forced exit is off the main
        // screen keeps running.
        assertEquals(Uri.parse("market://details?id=new"), next(main).getData());
        assertFalse(main.isFinishing());
    }

    @Test
    public void configTagsLoadByGroupsAndAMissingTagStopsOnlyTheRestOfItsGroup() throws Exception {
        // One body holds four tag groups (more apps, update, ads and region), with only up_title
        // left out.
        serveConfig("<app_more>1</app_more><title_more>More</title_more><text_more>Try these</text_more>"
                + "<ulr_more>market://details?id=more</ulr_more><more_after>7</more_after>"
                + "<up_enable>1</up_enable><up_text>Text</up_text><up_url>market://details?id=new</up_url>"
                + "<up_text_close>Later</up_text_close><up_active_after>0</up_active_after>"
                + "<ads_welcome>1</ads_welcome><hideadsbyback>0</hideadsbyback><hideadsDownLoadbyback>0</hideadsDownLoadbyback>"
                + "<enable>1</enable><ilanguage>zh_CN</ilanguage><icountry>CN</icountry>");
        startMain();

        assertEquals("More", UpdateManager.moreTitle);
        assertEquals("market://details?id=more", UpdateManager.moreUrl);
        assertEquals(7, UpdateManager.moreAfter);
        assertEquals("market://details?id=new", UpdateManager.upUrl);
        // up_title is missing: it and the tags after it in its group keep their values
        assertEquals("Update", UpdateManager.upTitle);
        // up_text_close is sent as Later yet keeps its default, so it is read after up_title
        // within the update group.
        assertEquals("Cancel", UpdateManager.upTextClose);
        assertEquals("0", UpdateManager.hideAdsDownloadByBack);
        assertEquals("zh_CN", UpdateManager.language);
        assertEquals("CN", UpdateManager.country);
        // The prompt still appears under the default title, because the tags read before the gap
        // took effect.
        assertEquals("Update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void updatePromptWaitsUpActiveAfterHoursFromTheFirstStart() throws Exception {
        serveConfig(UPDATE + "<up_active_after>5</up_active_after>");
        startMain();
        // Five hours have not passed since the first start, so the latest dialog is still the
        // loading one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        SharedPreferences config = app.getSharedPreferences("DataStoreConfig", 0);
        assertNotNull(config.getString("insta_d", null));
        // Moving insta_d back six hours, more than the five in the config, and committing it
        // synchronously makes the prompt due on the restart.
        config.edit().putString("insta_d", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 6 * 3600 * 1000L))).commit();
        MainActivity.firstLaunch = true;
        startMain();
        assertEquals("New version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backAtFirstPageShowsDueMoreAppsPromptThenCloses() throws Exception {
        // more_after 0 makes the prompt due on the first start, so back at the first page shows it
        // instead of closing at once.
        serveConfig(MORE_APPS + "<more_after>0</more_after>");
        MainActivity main = startMain();

        main.onBackPressed();
        assertEquals("More apps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=more"), next(main).getData());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAtFirstPageClosesWithoutPromptWhenNotDue() throws Exception {
        // With more_after at 3 the prompt is not yet due, so the latest dialog stays the loading
        // one and back closes the screen directly.
        serveConfig(MORE_APPS + "<more_after>3</more_after>");
        MainActivity main = startMain();

        main.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertTrue(main.isFinishing());
    }

    @Test
    public void restrictedRegionNeedsTheSwitchAndNeitherCountryNorLocaleAllowed() {
        UpdateManager.detectedCountry = "CN";
        UpdateManager.language = "zh_CN";
        assertFalse(UpdateManager.isRestrictedRegion());

        UpdateManager.enable = "1";
        // With the switch on, the detected CN is not among the allowed countries and the locale
        // check fails, so the region is restricted.
        assertTrue(UpdateManager.isRestrictedRegion());
        UpdateManager.country = "US,CN";
        assertFalse(UpdateManager.isRestrictedRegion());
        UpdateManager.country = "US";
        // Robolectric's default locale is en_US, so listing en_US next to zh_CN lifts the
        // restriction where zh_CN alone did not.
        UpdateManager.language = "zh_CN,en_US";
        assertFalse(UpdateManager.isRestrictedRegion());
    }

    @Test
    public void jsonFetcherReadsTheCountryAndGivesNullForText() throws Exception {
        JSONObject json = JsonFetcher.fetchJson(serve("/json", "{\"countryCode\":\"DE\",\"city\":\"Berlin\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("DE", json.getString("countryCode"));
        // A body that is not JSON gives null rather than an exception.
        assertNull(JsonFetcher.fetchJson(serve("/text", "no json".getBytes(StandardCharsets.UTF_8))));
    }
}
