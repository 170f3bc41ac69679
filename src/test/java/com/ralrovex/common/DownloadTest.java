/*
 * Drives DownloadActivity end to end against a local HTTP server whose base URL is passed in
 * through a system property. setUp starts the server and registers a receiver that records area
 * ids. Each test then opens the activity bound to a real service, taps rows, and picks popup items
 * by calling the listener directly. Next it pumps the main looper until the service is idle.
 * Finally it checks row texts, file lengths in internal storage and the recorded broadcasts.
 * tearDown clears the property so that a later test sets its own URL.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.ralrovex.common.MapDownloads.MapEntry;
import com.ralrovex.stubs.DownloadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Map downloads through DownloadActivity and RalrovexDownloadService from the download-server
 * stand-in. The "field" set is used: its areas are one part (property61, property62), two parts
 * (property63) and three parts (property64).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * One download part, 16 MiB. Whole parts stay on disk after an interruption, so setting a
     * file's length to a multiple of this fakes a partial download.
     */
    private static final long PART = 16 * 1024 * 1024;

    private DownloadServer server;
    private RalrovexDownloadService service;
    private ActivityController<DownloadActivity> controller;
    private DownloadActivity activity;
    /**
     * Area ids in arrival order; compared through toString, e.g. "[61]".
     */
    private final ArrayList<Integer> broadcasts = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        server = new DownloadServer(0);
        server.start();
        // Built from getPort after start, so the URL follows whatever port the server reports. The
        // property must be set before the activity or service reads it.
        System.setProperty("ralrovex.download.url", "http://127.0.0.1:" + server.getPort());
        new AreaDownloadReceiver(RuntimeEnvironment.getApplication()) {
            public void onAreaDownloaded(int id) {
                broadcasts.add(id);
            }
        }.register();
    }

    @After
    public void tearDown() {
        System.clearProperty("ralrovex.download.url");
        server.stop();
    }

    /** Binds a real download service, as TestApp does, and starts DownloadActivity with the intent. */
    private void open(Intent intent) {
        // The service instance is created by the test and mapped to the bind intent, so any bind
        // made by the activity gets this same object; the test then reads hasWork and uses
        // executor on it directly.
        service = Robolectric.buildService(RalrovexDownloadService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), RalrovexDownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), RalrovexDownloadService.class), service.onBind(bind));
        controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        activity = controller.get();
        TestApp.idle();
    }

    private void openField() {
        open(new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("maps", "field"));
    }

    private static MapEntry entry(int area, int version) {
        // The outer index is the row's area and the inner index the version, with 0 being the
        // newest: entry(0, 1) is the older version in the upgrade test.
        return MapDownloads.getPropertyMapsB().get(area).get(version);
    }

    private static File file(MapEntry entry) {
        // Downloads started with downloadInternalMemory land here.
        return new File(StorageUtil.getInternalStoragePath(RuntimeEnvironment.getApplication()), MapDownloads.getFileName(entry));
    }

    private String row(int row) {
        return activity.areaViews[row].getText().toString();
    }

    /** Taps the row; returns its popup's item titles. */
    private String tap(int row) {
        // The click opens a popup, which is read back as the latest one. The titles are joined
        // with "|", e.g. "Continue download|Delete".
        activity.areaViews[row].performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(i > 0 ? "|" : "").append(menu.getItem(i).getTitle());
        return titles.toString();
    }

    private static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Picks the item while the area's newest version would need more room than any disk has. */
    private void pickWithoutRoom(int itemId, MapEntry newest) {
        long size = newest.size;
        // A size far beyond any disk's free space makes the activity refuse. The real size is
        // restored in finally even if pick throws, so later checks and downloads see it.
        newest.size = Long.MAX_VALUE / 4;
        try {
            pick(itemId);
        } finally {
            newest.size = size;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(activity.getString(R.string.no_disk_space_left), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // The refusal must leave nothing queued or running.
        assertFalse(service.hasWork());
    }

    /** Runs the main looper until the service has nothing queued or running (at most 15 s). */
    private void awaitIdle() throws Exception {
        // Polls the service, failing with the message after 15 s. The sleep lets the executor
        // thread progress, and idle delivers what it posted; the final idle flushes updates from
        // the last completion.
        long end = System.currentTimeMillis() + 15000;
        while (service.hasWork()) {
            assertTrue("downloads still running", System.currentTimeMillis() < end);
            Thread.sleep(10);
            TestApp.idle();
        }
        TestApp.idle();
    }

    @Test
    public void downloadsAreaFromMainMenu() throws Exception {
        RalrovexActivity main = TestApp.launch().get();
        // The intent is taken from the activity that was really started, so the menu's "maps"
        // extra is part of what is tested.
        shadowOf(main).clickMenuItem(R.id.menuDownloadFieldMap);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("field", intent.getStringExtra("maps"));
        open(intent);

        assertEquals("Download (1.5 MB)", row(0));
        assertEquals("Download", tap(0));
        pick(DownloadActivity.downloadInternalMemory);
        awaitIdle();

        assertEquals("In internal memory", row(0));
        assertEquals(entry(0, 0).size, file(entry(0, 0)).length());
        // Only the single downloaded area is broadcast; 61 is row 0's area.
        assertEquals("[61]", broadcasts.toString());
    }

    @Test
    public void interruptsQueuedAndRunningDownloadsAndContinuesInterruptedOne() throws Exception {
        openField();
        MapEntry big = entry(3, 0);
        // The service's one download thread is busy until released: one request runs, one waits.
        final CountDownLatch busy = new CountDownLatch(1);
        service.executor.execute(new Runnable() {
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            }
        });
        tap(3);
        pick(DownloadActivity.downloadInternalMemory);
        tap(0);
        pick(DownloadActivity.downloadInternalMemory);
        // Pausing and resuming refreshes the rows from the service's state.
        controller.pause().resume();
        assertEquals("Downloading 0%", row(3));
        assertEquals("In download queue", row(0));
        assertEquals("Interrupt", tap(0));
        pick(DownloadActivity.itemCancel);
        assertEquals("Interrupt", tap(3));
        pick(DownloadActivity.itemCancel);
        // The thread is released only after both cancels, so neither download transfers a byte and
        // no file is left.
        busy.countDown();
        awaitIdle();
        assertFalse(file(big).exists() || file(entry(0, 0)).exists());
        assertEquals("Download (39.0 MB)", row(3));
        assertEquals("Download (1.5 MB)", row(0));

        // An interrupted download leaves whole parts on disk, here the first of three.
        RandomAccessFile f = new RandomAccessFile(file(big), "rw");
        f.setLength(PART);
        f.close();
        controller.pause().resume();
        // One 16 MiB part of the 39.0 MB listed size is 16 / 39.0 ≈ 0.41, shown as 41%.
        assertEquals("Download interrupted 41%", row(3));
        assertEquals("Continue download|Delete", tap(3));
        pickWithoutRoom(DownloadActivity.itemDownloadContinue, big);
        // The refused continue leaves the partial file untouched.
        assertEquals(PART, file(big).length());
        tap(3);
        pick(DownloadActivity.itemDownloadContinue);
        awaitIdle();
        assertEquals("In internal memory", row(3));
        assertEquals(big.size, file(big).length());
        // The two cancelled attempts broadcast nothing; only the finished area 64 is recorded.
        assertEquals("[64]", broadcasts.toString());
    }

    @Test
    public void upgradeReplacesOlderVersionAndDeleteRemovesIt() throws Exception {
        openField();
        MapEntry newest = entry(0, 0);
        MapEntry older = entry(0, 1);
        // Downloading the older version straight through the service, given the target folder,
        // sets up the upgrade state.
        service.enqueue(older, StorageUtil.getInternalStoragePath(activity));
        awaitIdle();
        assertEquals("Upgrade available", row(0));
        assertEquals("Upgrade|Delete", tap(0));
        pickWithoutRoom(DownloadActivity.update, newest);
        // With no room, the upgrade is refused and the older file stays.
        assertTrue(file(older).exists());

        tap(0);
        pick(DownloadActivity.update);
        awaitIdle();
        // Once the newest version has finished, the upgrade removes the older file.
        assertFalse(file(older).exists());
        assertEquals(newest.size, file(newest).length());
        assertEquals("In internal memory", row(0));

        assertEquals("Delete", tap(0));
        pick(DownloadActivity.itemDelete);
        assertFalse(file(newest).exists());
        assertEquals("Download (1.5 MB)", row(0));
        tap(0);
        // After deletion, a fresh download is also refused when there is no room.
        pickWithoutRoom(DownloadActivity.downloadInternalMemory, newest);
    }

    @Test
    public void unknownHostShowsToastAndDropsQueue() throws Exception {
        // A host under .invalid never resolves. This overrides the URL from setUp, and tearDown
        // clears it.
        System.setProperty("ralrovex.download.url", "http://download.invalid");
        openField();
        tap(0);
        pick(DownloadActivity.downloadInternalMemory);
        tap(1);
        pick(DownloadActivity.downloadInternalMemory);
        awaitIdle();
        // Two requests fail but only one toast appears, since the queue is dropped after the first
        // failure and both rows return to Download.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_in_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("Download (1.5 MB)", row(0));
        assertEquals("Download (6.2 MB)", row(1));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void partCountsAndFirstAvailableVersion() throws Exception {
        openField();
        String dir = StorageUtil.getInternalStoragePath(activity);
        ArrayList<MapEntry> versions = MapDownloads.getPropertyMapsB().get(2);
        MapEntry newest = versions.get(0);
        // Traced through the codes below: -1 means no usable file (an empty file counts as none),
        // a positive value is the number of whole parts, -2 means complete, and -3 means a length
        // that is neither whole parts nor within the listed size. For example, PART + 5 gives -3,
        // and size + 1 also gives -3.
        assertEquals(-1, MapDownloads.countParts(newest, dir));
        // -1 when no version of the area is on disk.
        assertEquals(-1, activity.findFirstAvailable(versions));

        RandomAccessFile f = new RandomAccessFile(file(newest), "rw");
        long[] lengths = {0, PART, PART + 5, newest.size, newest.size + 1};
        int[] codes = {-1, 1, -3, -2, -3};
        for (int i = 0; i < lengths.length; i++) {
            f.setLength(lengths[i]);
            assertEquals("length " + lengths[i], codes[i], MapDownloads.countParts(newest, dir));
        }
        f.close();

        // The newest version on disk wins; a longer file than listed is an error to delete.
        new RandomAccessFile(file(versions.get(3)), "rw").close();
        new RandomAccessFile(file(versions.get(1)), "rw").close();
        // Existence is enough: the zero-length files at indices 1 and 3 count, and the lowest
        // index, the newest version, wins.
        assertEquals(0, activity.findFirstAvailable(versions));
        assertTrue(file(newest).delete());
        assertEquals(1, activity.findFirstAvailable(versions));
        f = new RandomAccessFile(file(newest), "rw");
        f.setLength(newest.size + 1);
        f.close();
        controller.pause().resume();
        // The oversized file turns the row into an error whose only choice is Delete.
        assertEquals("Error in downloading", row(2));
        assertEquals("Delete", tap(2));
        pick(DownloadActivity.itemDelete);
        assertFalse(file(newest).exists());
    }
}
