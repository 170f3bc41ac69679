/*
 * Drives the feedback form end to end against a local FeedbackServer. Each test points the app's
 * feedback URL at that server through a system property. It then launches the app and either
 * submits the form or stores feedback beforehand. waitFor polls until the server holds the
 * expected number of bodies and the FeedbackManager reports nothing pending. The body received is
 * compared with GeoUtils.buildXml of the expected record, and the FeedbackDatabase is read to see
 * what is still unsent. setUp writes the property and preferences before any launch, and tearDown
 * clears the property and stops the server so no test inherits them.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralrovex.stubs.FeedbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private FeedbackServer server;
    private RalrovexActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the choice of port open; the port actually taken is read back with getPort
        // to build the URL.
        server = new FeedbackServer(0);
        server.start();
        System.setProperty("ralrovex.feedback.url", "http://127.0.0.1:" + server.getPort() + FeedbackServer.PATH);
        // A map position in Helsinki (grid metres), and no update check at start.
        app.getSharedPreferences("map_state", 0).edit().putFloat("centerX", 385000f).putFloat("centerY", 6672000f).commit();
        app.getSharedPreferences("update_settings", 0).edit().putLong("time", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("ralrovex.feedback.url");
        server.stop();
    }

    @Test
    public void feedbackFromTheFormArrivesAsXmlAndIsMarkedSent() throws Exception {
        activity = TestApp.launch().get();
        sendForm(activity, "Bridge missing", "Maija");
        // Waiting on hasPending as well makes sure the row has been marked sent before the
        // database is queried below.
        waitFor(() -> server.getReceived().size() == 1 && !manager().hasPending());

        // The stored send time becomes the expected date, so the XML comparison does not depend on
        // the clock.
        Cursor sent = new FeedbackDatabase(app).getReadableDatabase().rawQuery("SELECT LahetysHetki FROM MMLFeedback WHERE hasBeenSent = 1", null);
        assertEquals(1, sent.getCount());
        sent.moveToFirst();
        GeoUtils.Feedback expected = new GeoUtils.Feedback();
        expected.date = new Date(sent.getLong(0));
        expected.mapName = app.getResources().getStringArray(R.array.mml_feedback_targets)[1];
        expected.reason = app.getResources().getStringArray(R.array.mml_feedback_reasons)[2];
        expected.description = "Bridge missing";
        expected.name = "Maija";
        // A non-empty name in the form is expected to come out as a contact request.
        expected.contactRequested = true;
        // The position sent is the map centre, turned back into latitude and longitude.
        expected.location = GeoUtils.toLatLon(activity.centerX, activity.centerY);
        assertEquals(GeoUtils.buildXml(expected).toString(), server.getReceived().get(0));
        sent.close();
    }

    @Test
    public void refusedFeedbackStaysPendingAndIsRetriedAfterFiveMinutes() throws Exception {
        // Every upload is answered with 503 until the status is reset to 0 further down.
        server.setFailStatus(503);
        activity = TestApp.launch().get();
        FeedbackManager manager = manager();
        sendForm(activity, "Wrong name", "");
        // hasPending stays true after a refusal, so the wait is on the upload task ending instead.
        waitFor(() -> server.getReceived().size() == 1 && manager.uploadTask == null);

        assertTrue(manager.hasPending());
        List<GeoUtils.Feedback> unsent = new FeedbackDatabase(app).getUnsentFeedback();
        assertEquals(1, unsent.size());
        // The refused body is exactly the XML of the one row left unsent.
        assertEquals(GeoUtils.buildXml(unsent.get(0)).toString(), server.getReceived().get(0));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm retry = null;
        // Only the alarm whose saved intent carries the retry action is kept; any other scheduled
        // alarm is passed over.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if ("mml_feedback_retry_timer_message".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                retry = alarm;
        // 300000 ms is the five-minute retry delay, with 1000 ms of slack for the time spent since
        // it was scheduled.
        assertEquals(SystemClock.elapsedRealtime() + 300000, retry.triggerAtTime, 1000);

        server.setFailStatus(0);
        alarms.fireAlarm(retry);
        waitFor(() -> server.getReceived().size() == 2 && !manager.hasPending());
        // The retry resends the same body as the refused attempt.
        assertEquals(server.getReceived().get(0), server.getReceived().get(1));
        assertTrue(new FeedbackDatabase(app).getUnsentFeedback().isEmpty());
    }

    @Test
    public void unsentFeedbackOfAnEarlierRunIsSentAtStartOneAfterAnother() throws Exception {
        // Both rows are written straight into the database before launch, as unsent rows a
        // previous run would have left.
        FeedbackDatabase earlier = new FeedbackDatabase(app);
        for (String description : new String[]{"first", "second"}) {
            GeoUtils.Feedback feedback = new GeoUtils.Feedback();
            feedback.description = description;
            feedback.location = new GeoUtils.LatLon(60.17, 24.94);
            earlier.saveFeedback(feedback);
        }
        earlier.close();

        activity = TestApp.launch().get();
        waitFor(() -> server.getReceived().size() == 2 && !manager().hasPending());
        assertTrue(new FeedbackDatabase(app).getUnsentFeedback().isEmpty());
    }

    private FeedbackManager manager() {
        return activity.getGpsService().feedbackManager;
    }

    private static void sendForm(RalrovexActivity activity, String description, String name) {
        // The dialog appears only once the main looper runs, hence the idle before taking the
        // latest alert dialog.
        shadowOf(activity).clickMenuItem(R.id.menuFeedback);
        TestApp.idle();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) form.findViewById(ResourceIds.id.mmlfeedback_target_spinner)).setSelection(1);
        ((Spinner) form.findViewById(ResourceIds.id.mmlfeedback_reason_spinner)).setSelection(2);
        ((EditText) form.findViewById(ResourceIds.id.mmlfeedback_desc_edit)).setText(description);
        ((EditText) form.findViewById(ResourceIds.id.mmlfeedback_name_edit)).setText(name);
        // The positive button submits the form; the idle afterwards lets the save and the upload
        // start.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition; while it is false, the loop asserts the 10 s deadline,
        // runs the looper and sleeps 20 ms. A condition met by that idle is therefore seen on the
        // next check, and a passed deadline fails before any further idle.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestApp.idle();
        }
    }
}
