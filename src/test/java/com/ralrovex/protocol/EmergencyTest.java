/*
 * Checks emergencies end to end against the stub group server and a second phone, Peer, on a
 * socket. Received emergencies must show on the map screen. Sent ones must reach the peer and the
 * notification, and in the first group the SMS list is texted one number at a time.
 * ShadowSmsManager keeps only the last sent text. report clears it after delivering its result
 * intents, so a null afterwards means nothing new was sent.
 */
package com.ralrovex.protocol;

import static com.ralrovex.protocol.GroupTrackingTest.groupDialog;
import static com.ralrovex.protocol.GroupTrackingTest.ready;
import static com.ralrovex.protocol.GroupTrackingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.ralrovex.common.GpsFix;
import com.ralrovex.common.MapControlsView;
import com.ralrovex.common.R;
import com.ralrovex.common.RalrovexActivity;
import com.ralrovex.common.RalrovexGPSService;
import com.ralrovex.common.SmsSender;
import com.ralrovex.common.TestApp;
import com.ralrovex.stubs.GroupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
    GroupServer server;
    ActivityController<RalrovexActivity> app;

    @Before
    public void setUp() throws IOException {
        // Port 47001 is fixed because GroupTrackingTest.Peer always connects there.
        server = new GroupServer(47001);
        server.start();
        // The device can text: Robolectric's has no SMS service, which SmsManager asks for the subscription.
        Binder binder = new Binder();
        // The proxy answers every ISms call by return type: the one Binder for IBinder, 0 for int,
        // false for boolean and null for anything else. That is enough for SmsManager to obtain a
        // subscription and send.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getReturnType() == IBinder.class ? binder
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
    }

    @After
    public void tearDown() throws IOException {
        if (app != null) {
            // The service is fetched while the activity is still alive. It was built by TestApp,
            // not by the activity, so its onDestroy has to be called here.
            RalrovexGPSService gps = app.get().getGpsService();
            app.pause().stop().destroy();
            gps.onDestroy();
        }
        server.stop();
    }

    @Test
    public void emergenciesReachTheGroupAndTheSmsGroupIsTexted() throws Exception {
        app = TestApp.launch();
        RalrovexActivity activity = app.get();
        RalrovexGPSService gps = activity.getGpsService();
        // New group, nickname Anna, role index 0, no group number.
        groupDialog(activity, R.id.menuNewGroup, "Anna", 0);
        waitFor(ready(gps));
        // The stub server's first group here is 10001, and the second one later is 10002.
        assertEquals(10001, gps.getSession().userId);
        GroupTrackingTest.Peer bert = new GroupTrackingTest.Peer("Bert", (short) 1, 10001);
        // Bert's first USERSTATUS is Anna's announcement. Waiting for PAIRINGEND then skips past
        // the rest of his join.
        Messages.UserStatusMessage anna = (Messages.UserStatusMessage) bert.next(Messages.MessageType.USERSTATUS);
        bert.next(Messages.MessageType.PAIRINGEND);

        // Bert's emergency shows on Anna's map screen
        bert.send(new BinaryMessage.EmergencyMessage(0, 10001, Messages.HelpType.Assistance, Messages.PairingState.Initiated,
                "Bert needs help", new GpsFix(60.5, 25.0), 0));
        // Polls until the map controls' emergency text becomes visible.
        waitFor(() -> emergencyText(activity).getVisibility() == View.VISIBLE);
        assertTrue(emergencyText(activity).getText().toString().endsWith("Bert needs help"));

        // Anna's goes to Bert, into her notification and, in group 10001, to the SMS list in turn
        TestApp.fix(60.2, 24.9, System.currentTimeMillis());
        shadowOf(activity).clickMenuItem(R.id.menuSendEmergency);
        Messages.Emergency sent = (Messages.Emergency) bert.next(Messages.MessageType.EMERGENCY);
        assertEquals(anna.userId, sent.userId);
        assertEquals(Messages.PairingState.Initiated, sent.pairingState);
        assertEquals(60.2, sent.location.getLatitude(), 1e-6);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification title begins with the latitude, N 60 for 60.2.
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE).startsWith("N 60"));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The first number of the SMS list that group 10001 texts.
        assertEquals("+12025550101", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentMultipartTextMessageParams().getParts().get(0).startsWith("Hätäpaikka"));
        // a failed text is sent again 30 s later, a sent one goes on to the next number
        report(sms, SmsManager.RESULT_ERROR_NO_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(sms.getLastSentMultipartTextMessageParams());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+12025550101", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Success moves on to the next number in the list.
        report(sms, Activity.RESULT_OK);
        assertEquals("+12025550102", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());

        // ending it stops the texts
        shadowOf(activity).clickMenuItem(R.id.menuEndEmergency);
        assertNull(gps.getTrackEvent());
        // After the emergency ends, a failed text is not retried, not even after a minute.
        report(sms, SmsManager.RESULT_ERROR_NO_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(sms.getLastSentMultipartTextMessageParams());

        // in another group an emergency goes out but is texted to no one
        shadowOf(activity).clickMenuItem(R.id.menuLeaveGroup);
        TestApp.idle();
        groupDialog(activity, R.id.menuNewGroup, "Anna", 0);
        waitFor(ready(gps));
        assertEquals(10002, gps.getSession().userId);
        // In group 10002 the emergency still starts a track event, but no text goes out.
        shadowOf(activity).clickMenuItem(R.id.menuSendEmergency);
        assertNotNull(gps.getTrackEvent());
        assertNull(sms.getLastSentMultipartTextMessageParams());
        // Bert's socket is closed here, and tearDown stops the server.
        bert.socket.close();
    }

    @Test
    public void aLongTextGoesToEachNumberOnceAndOneThatCannotGoIsAFailure() throws Exception {
        List<SmsSender.SendStatus> statuses = new ArrayList<>();
        // Records every status it is given, in order, so the test can check when each one arrives.
        SmsSender sender = new SmsSender(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSendStatus(SendStatus status) {
                statuses.add(status);
            }
        };
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Thirty copies of a ten-character string make 300 characters, which is split into two
        // parts.
        String text = String.join("", Collections.nCopies(30, "N 6672126 ")); // two parts
        sender.send(new ArrayList<>(Arrays.asList("+12025550101", "+12025550102")), text);
        assertEquals(2, sms.getLastSentMultipartTextMessageParams().getParts().size());
        // the second number is texted once, after the whole text has gone to the first
        report(sms, Activity.RESULT_OK);
        assertEquals("+12025550102", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(statuses.isEmpty());
        report(sms, Activity.RESULT_OK);
        assertEquals(Arrays.asList(SmsSender.SendStatus.Success), statuses);
        // After the final status the wake lock is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // a number the platform refuses is a failure, and the device may sleep again
        assertFalse(sender.send(new ArrayList<>(Arrays.asList("")), "Help"));
        assertEquals(Arrays.asList(SmsSender.SendStatus.Success, SmsSender.SendStatus.Failure), statuses);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        sender.destroy();
    }

    /** The platform reports each part of the last text that asked for it (and the test forgets the text). */
    static void report(ShadowSmsManager sms, int result) throws PendingIntent.CanceledException {
        // The intents are taken before the params are cleared. Parts without a sent intent are
        // skipped.
        List<PendingIntent> parts = sms.getLastSentMultipartTextMessageParams().getSentIntents();
        sms.clearLastSentMultipartTextMessageParams();
        for (PendingIntent sent : parts)
            if (sent != null)
                sent.send(RuntimeEnvironment.getApplication(), result, null);
        // Runs on the main thread what the delivered results triggered, such as retries and the
        // next number.
        TestApp.idle();
    }

    /** MapControlsView's emergency text. */
    static TextView emergencyText(Activity activity) {
        return find((ViewGroup) activity.getWindow().getDecorView());
    }

    /**
     * Searches depth first and returns the first TextView that is a direct child of a
     * MapControlsView, or null. TextViews elsewhere in the tree are ignored.
     */
    static TextView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            TextView found = group instanceof MapControlsView && child instanceof TextView ? (TextView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
