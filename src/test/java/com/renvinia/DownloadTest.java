/*
 * Drives downloading end to end against the loopback server. It starts downloads from the Pending
 * screen or through the same two calls that screen makes, then checks the saved bytes, the byte
 * counts and the failure handling. On the Downloads screen it checks progress, pause, resume,
 * cancel, play and delete, and that the screen stops refreshing after it is destroyed. On the My
 * files screen it checks order, duration, size, thumbnail, play and delete. Rows are tapped to
 * open their popup menu, and menu items are chosen by the ids below.
 */
package com.renvinia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renvinia.adapter.DownloadsAdapter;
import com.renvinia.model.DownloadItem;
import com.renvinia.model.PendingVideo;
import com.renvinia.vdapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** Pending screen, downloads, the Downloads screen and My files. */
public class DownloadTest extends AppTest {

    /**
     * Ids of the row popup menu items that the Downloads and My files screens build.
     */
    private static final int PLAY = 1, DELETE = 2, PAUSE_RESUME = 3, CANCEL = 4;

    @Test
    public void pendingScreenSelectsAllAndStartsTheCheckedDownloads() throws Exception {
        MainActivity main = startMain();
        main.addPendingVideo(Uri.parse(serve("/a.mp4", new byte[1000])), false);
        main.addPendingVideo(Uri.parse(serve("/b.mp4", new byte[1000])), false);
        clickMenu(main, R.id.mnuShowDownloadPennding);
        PendingActivity pending = open(PendingActivity.class, next(main));
        ListView list = (ListView) pending.findViewById(R.id.lvList);
        assertEquals(2, list.getAdapter().getCount());

        View selectAll = pending.findViewById(R.id.btnSelectAll);
        selectAll.performClick();
        assertTrue(checked(list, 0) && checked(list, 1));
        // A second tap on select-all clears every check.
        selectAll.performClick();
        assertFalse(checked(list, 0) || checked(list, 1));

        View row = list.getAdapter().getView(1, null, list);
        ((CheckBox) row.findViewById(R.id.chkCheck)).setChecked(true);
        list.getAdapter().getView(0, row, list); // the row, scrolled off, now shows the other video
        PendingVideo chosen = (PendingVideo) list.getAdapter().getItem(1);
        clickMenu(pending, R.id.mnuShowDownloads);

        assertEquals(DownloadsActivity.class.getName(), next(pending).getComponent().getClassName());
        // Starting moves only the checked video: it leaves the pending map and list, joins the
        // download items, and becomes active under its safe file name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, MainActivity.pendingVideos.size());
        assertFalse(MainActivity.pendingVideos.containsKey(chosen.url));
        assertTrue(PendingActivity.pendingItems.contains(chosen));
        assertTrue(MainActivity.activeDownloads.containsKey(chosen.fileNameSafe()));
        // Waiting for the download to finish keeps it from running into the next test.
        waitFor(() -> MainActivity.activeDownloads.isEmpty());
    }

    @Test
    public void downloadSavesTheBytesAndReportsLengthAndBytesDone() throws Exception {
        byte[] body = new byte[200 * 1024];
        // A fixed seed makes the body the same random bytes on every run.
        new Random(1).nextBytes(body);
        startMain();
        long start = System.currentTimeMillis();
        PendingVideo video = download(serve("/clip.mp4", body));
        waitFor(() -> MainActivity.activeDownloads.isEmpty());

        assertTrue(System.currentTimeMillis() - start < 5000);
        // The saved name is built from the title "Clip", the number 42 and the extension .mp4, as
        // the download helper sets them.
        assertArrayEquals(body, Files.readAllBytes(new File(downloadFolder(), "Clip42.mp4").toPath()));
        // Both counts equal the full 204800 bytes once the download is done.
        assertEquals(200 * 1024, video.totalBytes);
        assertEquals(200 * 1024, video.downloadedBytes);
    }

    @Test
    public void downloadCutShortSaysSoAndKeepsNoPart() throws Exception {
        startMain();
        download(serve("/clip.mp4", new byte[2048], true, 0));
        waitFor(() -> MainActivity.activeDownloads.isEmpty());
        // A body cut short shows a failure toast naming the file and leaves no partial file
        // behind.
        assertEquals("Clip42.mp4 下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloadFolder(), "Clip42.mp4").exists());
    }

    @Test
    public void unreadableDownloadFolderLeavesTheListsEmpty() throws Exception {
        File folder = downloadFolder();
        folder.delete();
        // A plain file sits where the download folder should be, so neither the Downloads screen
        // nor My files lists anything.
        writeFile(folder, 10); // a file where the folder should be
        MainActivity main = startMain();
        assertEquals(0, ((ListView) Robolectric.buildActivity(DownloadsActivity.class).setup().get()
                .findViewById(R.id.lvList)).getAdapter().getCount());
        clickMenu(main, R.id.mnuMyFiles);
        assertEquals(0, ((ListView) open(MyFilesActivity.class, next(main)).findViewById(R.id.lvList)).getAdapter().getCount());
    }

    @Test
    public void downloadsScreenShowsProgressPausesResumesAndCompletes() throws Exception {
        startMain();
        File older = writeFile(new File(downloadFolder(), "older.mp4"), 10);
        // 30 KB served at 100 ms per KB takes about 3 s, long enough to pause mid-way.
        PendingVideo video = download(serve("/clip.mp4", new byte[30 * 1024], false, 100));
        DownloadsActivity screen = openDownloadsWhileDownloading(older, video).get();
        ListView list = (ListView) screen.findViewById(R.id.lvList);
        // The active download is listed first and the older finished file after it.
        DownloadItem row = (DownloadItem) DownloadsAdapter.items.get(0);
        assertEquals("Clip42.mp4", row.fileName);
        assertEquals("older.mp4", ((DownloadItem) DownloadsAdapter.items.get(1)).fileName);
        waitFor(() -> row.downloading && row.sizeText.startsWith("下载 "));

        PopupMenu menu = tapRowMenu(list, 0);
        // A row that is still downloading has no Play item.
        assertNull(menu.getMenu().findItem(PLAY));
        assertEquals("暂停", menu.getMenu().findItem(PAUSE_RESUME).getTitle().toString());
        menu.getMenu().performIdentifierAction(PAUSE_RESUME, 0);
        assertEquals("已暂停", row.sizeText);
        // A piece already in transit still lands after the pause; from then on the byte count must
        // stay fixed.
        Thread.sleep(300); // a chunk already under way still lands
        long bytes = video.downloadedBytes;
        Thread.sleep(700);
        assertEquals(bytes, video.downloadedBytes);

        menu = tapRowMenu(list, 0);
        assertEquals("继续", menu.getMenu().findItem(PAUSE_RESUME).getTitle().toString());
        menu.getMenu().performIdentifierAction(PAUSE_RESUME, 0);
        waitFor(() -> !row.downloading);
        // 30720 bytes gives 30720 / 1024 = 30.0, shown as 30.0 KB, and the finished video leaves
        // the download items.
        assertEquals("下载完成：30.0 KB", row.sizeText);
        assertTrue(PendingActivity.pendingItems.isEmpty());
    }

    @Test
    public void downloadsScreenCancelsAfterConfirmAndPlaysOrDeletesADoneFile() throws Exception {
        startMain();
        File done = writeFile(new File(downloadFolder(), "done.mp4"), 10);
        PendingVideo video = download(serve("/clip.mp4", new byte[30 * 1024], false, 100));
        ActivityController<DownloadsActivity> opened = openDownloadsWhileDownloading(done, video);
        DownloadsActivity screen = opened.get();
        ListView list = (ListView) screen.findViewById(R.id.lvList);
        DownloadItem row = (DownloadItem) DownloadsAdapter.items.get(0);
        waitFor(() -> row.downloading);

        tapRowMenu(list, 0).getMenu().performIdentifierAction(CANCEL, 0);
        // Cancelling waits for confirmation, then removes the partial file, the active entry and
        // the item, leaving only the finished file listed.
        confirm();
        assertFalse(new File(downloadFolder(), "Clip42.mp4").exists());
        assertTrue(MainActivity.activeDownloads.isEmpty());
        assertTrue(PendingActivity.pendingItems.isEmpty());
        assertEquals(1, list.getAdapter().getCount());

        tapRowMenu(list, 0).getMenu().performIdentifierAction(PLAY, 0);
        Intent play = next(screen);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(done), play.getData());
        assertEquals("video/*", play.getType());
        tapRowMenu(list, 0).getMenu().performIdentifierAction(DELETE, 0);
        confirm();
        assertFalse(done.exists());
        assertEquals(0, list.getAdapter().getCount());

        int[] refreshes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // After the screen is destroyed, a further second of looper time must bring no adapter
        // refresh.
        opened.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, refreshes[0]);
    }

    @Test
    public void myFilesListsNewestFirstWithDurationThumbnailAndSizeThenPlaysOrDeletes() throws Exception {
        File older = writeFile(new File(downloadFolder(), "older.mp4"), 10);
        // older is dated 60 s back so newer is listed first.
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newer = writeFile(new File(downloadFolder(), "newer.mp4"), 1536);
        // 3725000 ms is 3725 s, which the row shows as 1:02:05; the 1536-byte file shows as 1.5
        // KB.
        ShadowMediaMetadataRetriever.addMetadata(newer.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        MainActivity main = startMain();
        clickMenu(main, R.id.mnuMyFiles);
        MyFilesActivity screen = open(MyFilesActivity.class, next(main));
        ListView list = (ListView) screen.findViewById(R.id.lvList);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("newer.mp4", ((TextView) row.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals("1:02:05", ((TextView) row.findViewById(R.id.tvDuration)).getText().toString());
        assertEquals("1.5 KB", ((TextView) row.findViewById(R.id.tvSize)).getText().toString());
        // The test files hold no real video, so the thumbnail is the loading placeholder.
        assertEquals(R.drawable.image_loading,
                shadowOf(((ImageView) row.findViewById(R.id.ivThumb)).getDrawable()).getCreatedFromResId());

        tapRowMenu(list, 0).getMenu().performIdentifierAction(PLAY, 0);
        assertEquals(Uri.fromFile(newer), next(screen).getData());
        tapRowMenu(list, 0).getMenu().performIdentifierAction(DELETE, 0);
        confirm();
        assertFalse(newer.exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The Downloads screen, opened once the download has begun and an older file lies in the folder. */
    private static ActivityController<DownloadsActivity> openDownloadsWhileDownloading(File older, PendingVideo video) throws Exception {
        // The date puts the file after the active download, and waiting for the first bytes makes
        // the screen open with the download under way.
        older.setLastModified(System.currentTimeMillis() - 60000);
        waitFor(() -> video.downloadedBytes > 0);
        return Robolectric.buildActivity(DownloadsActivity.class).setup();
    }

    /** Starts a download as the Pending screen does. */
    private static PendingVideo download(String url) {
        // Adds the video to the download items and then starts it, the same pair of steps the
        // Pending screen takes.
        PendingVideo video = new PendingVideo("Clip", "thumb", url, ".mp4", 42);
        PendingActivity.pendingItems.add(video);
        MainActivity.startDownload(video);
        return video;
    }

    private static boolean checked(ListView list, int position) {
        // A fresh row view is built, so its checkbox reflects the stored state, not a reused view.
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.chkCheck)).isChecked();
    }

    private static PopupMenu tapRowMenu(ListView list, int position) {
        // The tap opens the row's popup menu, which is then read back as the most recent one
        // shown.
        tapRow(list, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }
}
