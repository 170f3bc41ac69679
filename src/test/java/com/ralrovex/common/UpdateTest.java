/*
 * Checks the app's update check against a stub update server. Before each test the server starts
 * on a free port and ralrovex.update.url points at it, so the launch's own check reaches it. The
 * tests look at the offer dialog, the store intent it starts and the "time" value in the
 * "update_settings" preferences, which records the last successful check.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralrovex.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The store link, registered as resolvable only in the first test. In the last test nothing
     * resolves it, so the app falls back to the web page.
     */
    private static final String STORE = "market://details?id=com.ralrovex.common";
    private final Context app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private RalrovexActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(0);
        server.start();
        // The path is appended so the URL names the server's update path. It is set before launch
        // so prepareDevice does not replace it.
        System.setProperty("ralrovex.update.url", "http://127.0.0.1:" + server.getPort() + UpdateServer.PATH);
    }

    @After
    public void tearDown() {
        // Cleared so later tests in the same process get prepareDevice's default, not a port that
        // is about to close.
        System.clearProperty("ralrovex.update.url");
        server.stop();
    }

    @Test
    public void aNewerVersionAtStartOffersTheStorePage() throws Exception {
        // The server reports 2, one above the 1 that the same-version test treats as no update, so
        // a dialog is expected.
        server.setVersionCode(app.getPackageName(), 2);
        // Registering this ResolveInfo makes the package manager resolve the store intent, so the
        // app finds a store app and starts the store link itself.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), store);

        activity = TestApp.launch().get();
        // The check finishes off the main thread, so waitFor polls and idles. After the dialog,
        // isCheckDue(7) is false, which shows the successful check was recorded.
        FeedbackTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(UpdateChecker.isCheckDue(activity, 7));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(STORE), started.getData());
    }

    @Test
    public void theSameVersionRecordsTheCheckWithoutADialog() throws Exception {
        server.setVersionCode(app.getPackageName(), 1);
        activity = TestApp.launch().get();
        // No dialog is expected, so the wait is for the recorded check. The idle then runs
        // anything the check posted before the null-dialog assertion.
        FeedbackTest.waitFor(() -> !UpdateChecker.isCheckDue(activity, 7));
        TestApp.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCheckIsDueAfterMoreThanTheGivenDaysAndAFailedOneLeavesItDue() throws Exception {
        long eightDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
        // A check seven days ago is not yet due at a limit of seven.
        app.getSharedPreferences("update_settings", 0).edit().putLong("time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)).commit();
        activity = TestApp.launch().get();
        assertFalse(UpdateChecker.isCheckDue(activity, 7));

        // The server knows no version for this package: the check fails.
        app.getSharedPreferences("update_settings", 0).edit().putLong("time", eightDaysAgo).commit();
        // Eight days ago is past the seven-day limit, so a check is due.
        assertTrue(UpdateChecker.isCheckDue(activity, 7));
        UpdateChecker check = new UpdateChecker(activity);
        check.execute();
        FeedbackTest.waitFor(() -> check.getStatus() == AsyncTask.Status.FINISHED);
        // The stored time is still exactly eightDaysAgo, so the failed check recorded nothing and
        // the next start will check again.
        assertEquals(eightDaysAgo, app.getSharedPreferences("update_settings", 0).getLong("time", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theStorePageOpensOnTheWebWithoutAStoreApp() {
        activity = TestApp.launch().get();
        // No store app is registered in this test, so the https store page is the intent that gets
        // started.
        StorageUtil.openStorePage(activity);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.ralrovex.common"),
                shadowOf(activity).getNextStartedActivity().getData());
    }
}
