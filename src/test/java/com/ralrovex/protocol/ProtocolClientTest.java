package com.ralrovex.protocol;

import static com.ralrovex.protocol.GroupTrackingTest.ready;
import static com.ralrovex.protocol.GroupTrackingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.ralrovex.common.GpsEventListener;
import com.ralrovex.common.GpsEventListener.ServiceEvent;
import com.ralrovex.common.RalrovexGPSService;
import com.ralrovex.stubs.GroupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The group session's error branches, through RalrovexGPSService with a listener attached.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolClientTest {
    final Context context = RuntimeEnvironment.getApplication();
    final List<ServiceEvent> events = new ArrayList<>();
    GroupServer server;
    RalrovexGPSService gps;

    @Before
    public void setUp() throws IOException {
        server = new GroupServer(47001);
        server.start();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        gps = Robolectric.buildService(RalrovexGPSService.class).create().get();
        gps.attachCallback(new Recorder());
    }

    @After
    public void tearDown() throws IOException {
        gps.onDestroy();
        server.stop();
    }

    @Test
    public void refusedLoginsEndTheSession() throws Exception {
        server.setRefuseLogins(true);
        join(-1);
        waitFor(heard(ServiceEvent.LogInFailed));
        waitFor(inactive());
        assertFalse(events.contains(ServiceEvent.LoggedIn));

        server.setRefuseLogins(false);
        server.setProtocolVersion(GroupServer.PROTOCOL_VERSION + 1);
        join(-1);
        waitFor(heard(ServiceEvent.LogInFailedProtocolVersion));
        waitFor(inactive());
        assertFalse(events.contains(ServiceEvent.LoggedIn));
    }

    @Test
    public void failedJoinForgetsTheGroup() throws Exception {
        join(424242);
        waitFor(heard(ServiceEvent.Error));
        waitFor(inactive());
        assertFalse(events.contains(ServiceEvent.PairingEnded));
        assertEquals(-1, context.getSharedPreferences("service_settings", 0).getLong("userId", 0));
    }

    @Test
    public void unexpectedMessageEndsTheSession() throws Exception {
        server.setSkipPairingType(true);
        join(-1);
        waitFor(heard(ServiceEvent.LoggedIn));
        gps.getConnection().stop();
        waitFor(heard(ServiceEvent.ProtocolError));
        waitFor(inactive());
        assertFalse(events.contains(ServiceEvent.PairingEnded));
    }

    @Test
    public void groupIsRejoinedAfterADroppedConnectionAndARestart() throws Exception {
        join(-1);
        waitFor(heard(ServiceEvent.LoggedIn));
        gps.getConnection().stop();
        waitFor(ready(gps));
        long group = gps.getSession().userId;

        events.clear();
        server.stop();
        server.start();
        waitFor(heard(ServiceEvent.PairingEnded));
        assertFalse(events.contains(ServiceEvent.ProtocolError));
        assertEquals(group, gps.getConnection().getSequenceNumber());

        // The system ends the service and later restarts it (sticky, no intent, no screen)
        gps.onDestroy();
        gps = Robolectric.buildService(RalrovexGPSService.class).create().get();
        gps.onStartCommand(null, 0, 1);
        waitFor(ready(gps));
        assertEquals(group, gps.getConnection().getSequenceNumber());
    }

    void join(long group) {
        events.clear();
        gps.setSession(new RalrovexGPSService.SessionState(group, "Anna", (short) 1, true));
        gps.joinSession("Anna", 1);
    }

    Callable<Boolean> heard(ServiceEvent event) {
        return () -> events.contains(event);
    }

    Callable<Boolean> inactive() {
        return () -> !gps.getConnection().isActive();
    }

    class Recorder implements GpsEventListener {
        public double getSpeed() {
            return 0;
        }

        public void setFixInterval(int fixInterval) {
        }

        public void stopTracking() {
        }

        public void setWaypoints(float[] waypoints) {
        }

        public void onEmergency(Messages.Emergency message) {
        }

        public void onGeoPoint(Messages.GeoPoint geoPoint) {
        }

        public void onGpsEvent(GpsEvent e) {
        }

        public void onServiceEvent(ServiceEvent e) {
            events.add(e);
        }
    }
}
