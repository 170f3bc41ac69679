/*
 * Runs RalrovexGPSService against the loopback GroupServer on port 47001, with a Recorder listener
 * that copies every service event and geo-point operation into the shared events and points lists.
 * Each test starts a session through join, then polls with waitFor until an expected event or
 * connection state shows up, and only then asserts. setUp starts the server before the service
 * exists, and tearDown destroys the service before stopping the server. One test drives
 * SocketMessageReader on a bare pair of loopback channels, and another counts the process's
 * eventpoll descriptors.
 */
package com.ralrovex.protocol;

import static com.ralrovex.protocol.GroupTrackingTest.ready;
import static com.ralrovex.protocol.GroupTrackingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.ralrovex.common.GpsEventListener;
import com.ralrovex.common.GpsEventListener.ServiceEvent;
import com.ralrovex.common.GpsFix;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * The group session's error branches, through RalrovexGPSService with a listener attached, and
 * the reading of the server's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolClientTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by Recorder.onServiceEvent and emptied by join, so heard only sees events from the
     * current join onward.
     */
    final List<ServiceEvent> events = new ArrayList<>();
    /**
     * Each entry is a GeoPoint operation name, with " off the UI thread" appended when it was
     * delivered outside the main looper, so comparing against plain names also checks the thread.
     */
    final List<String> points = new ArrayList<>();
    GroupServer server;
    RalrovexGPSService gps;

    @Before
    public void setUp() throws IOException {
        // Restarting the same object, or making a new one, on this fixed port is how the tests
        // make the service's reconnects reach a server again.
        server = new GroupServer(47001);
        server.start();
        // A sticky broadcast still reaches receivers registered after it was sent, so it goes out
        // before the service is created; EXTRA_PLUGGED 0 means running on battery.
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
        // A version one above the server's own makes GroupServer answer CLIENTVERSION with ERROR
        // WrongProtocolVersion instead of LOGINSTATUS.
        server.setProtocolVersion(GroupServer.PROTOCOL_VERSION + 1);
        join(-1);
        waitFor(heard(ServiceEvent.LogInFailedProtocolVersion));
        waitFor(inactive());
        assertFalse(events.contains(ServiceEvent.LoggedIn));
    }

    @Test
    public void failedJoinForgetsTheGroup() throws Exception {
        // A fresh GroupServer hands out group numbers from 10001 upward, so 424242 is unknown and
        // JOINGROUP is answered with ERROR code 3.
        join(424242);
        waitFor(heard(ServiceEvent.Error));
        waitFor(inactive());
        assertFalse(events.contains(ServiceEvent.PairingEnded));
        // The default of 0 means a result of -1 proves that -1 was stored, not that the key is
        // missing.
        assertEquals(-1, context.getSharedPreferences("service_settings", 0).getLong("userId", 0));
    }

    @Test
    public void unexpectedMessageEndsTheSession() throws Exception {
        // The server now answers PAIRING with GROUPCONFIG alone, which the client is expected to
        // reject as a protocol error.
        server.setSkipPairingType(true);
        join(-1);
        waitFor(heard(ServiceEvent.LoggedIn));
        gps.getConnection().startPairing();
        waitFor(heard(ServiceEvent.ProtocolError));
        waitFor(inactive());
        assertFalse(events.contains(ServiceEvent.PairingEnded));
    }

    @Test
    public void groupIsRejoinedAfterADroppedConnectionAndARestart() throws Exception {
        join(-1);
        waitFor(heard(ServiceEvent.LoggedIn));
        gps.getConnection().startPairing();
        waitFor(ready(gps));
        // join passes the group as the session's first argument, so userId holds the group number
        // and not a member id.
        long group = gps.getSession().userId;

        events.clear();
        // stop and start on the same object keep its groups map, so the group made above still
        // exists when the service rejoins it.
        server.stop();
        server.start();
        // PairingEnded shows that the automatic rejoin completed on the restarted server.
        waitFor(heard(ServiceEvent.PairingEnded));
        assertFalse(events.contains(ServiceEvent.ProtocolError));
        assertEquals(group, gps.getConnection().getGroupId());

        // The system ends the service and later restarts it (sticky, no intent, no screen)
        gps.onDestroy();
        gps = Robolectric.buildService(RalrovexGPSService.class).create().get();
        // A null intent is what the system passes when it restarts a sticky service on its own; 1
        // is the start id.
        gps.onStartCommand(null, 0, 1);
        waitFor(ready(gps));
        assertEquals(group, gps.getConnection().getGroupId());
    }

    @Test
    public void failedRejoinRemovesTheGroupsPointsOnTheUiThread() throws Exception {
        join(-1);
        waitFor(heard(ServiceEvent.LoggedIn));
        gps.getConnection().startPairing();
        waitFor(ready(gps));
        // A second member joins the same group (the session's userId is the group number), and the
        // server relays its GEOPOINT to the app.
        GroupTrackingTest.Peer bert = new GroupTrackingTest.Peer("Bert", (short) 1, gps.getSession().userId);
        bert.send(new BinaryMessage.GeoPointMessage(0, 0, "Laavu", Messages.GeoPointOperation.Create, new GpsFix(60.4, 24.7)));
        waitFor(() -> points.size() == 1);

        // a new server knows no group and the rejoin fails; the main thread only waits meanwhile,
        // so what the network thread reports comes later through the main looper
        server.stop();
        // A new object starts with an empty groups map, so this time the rejoin's JOINGROUP gets
        // ERROR.
        server = new GroupServer(47001);
        server.start();
        // Polls for at most 1000 rounds of 10 ms; if JoinFailed never arrives, the waitFor below
        // still decides the outcome.
        for (int i = 0; i < 1000 && gps.getConnection().getSessionState() != CommsManager.SessionState.JoinFailed; i++)
            Thread.sleep(10);
        waitFor(() -> points.size() == 2);
        // A Remove delivered from the network thread would read "Remove off the UI thread" and
        // fail this comparison.
        assertEquals(Arrays.asList("Create", "Remove"), points);
        bert.socket.close();
    }

    @Test
    public void refusedConnectionsAreClosed() throws Exception {
        // no server: each refused attempt closes its selector before the next one
        server.stop();
        // Taken before join so that only selectors opened by the connection attempts are weighed.
        long before = selectors();
        join(-1);
        // Two Offline events mean at least one retry has happened, so at least one selector has
        // already been replaced.
        waitFor(() -> Collections.frequency(events, ServiceEvent.Offline) >= 2);
        waitFor(() -> selectors() <= before);
    }

    @Test
    public void messagesSplitAcrossReadsArriveWhole() throws Exception {
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel app = SocketChannel.open(listener.getLocalAddress());
             SocketChannel peer = listener.accept()) {
            SocketMessageReader reader = new SocketMessageReader(app);
            // The frame is the 4-byte type code followed by the fixed-size payload, so two bytes
            // is half of the next frame's type code.
            byte[] status = GroupServer.encode(new BinaryMessage.UserStatusMessage(Messages.UserStatus.Online, (short) 2, 7, "Bert", "", ""));
            // a status and the first two bytes of the next one's header, then the rest of it
            peer.write(ByteBuffer.allocate(status.length + 2).put(status).put(status, 0, 2).flip());
            reader.fillBuffer();
            assertEquals("Bert", ((Messages.UserStatusMessage) reader.readMessage()).name);
            // The two trailing bytes form no whole frame yet, so the reader must keep them back
            // and return null.
            assertNull(reader.readMessage());
            peer.write(ByteBuffer.wrap(status, 2, status.length - 2));
            reader.fillBuffer();
            assertEquals("Bert", ((Messages.UserStatusMessage) reader.readMessage()).name);
            assertNull(reader.readMessage());

            // the server hangs up: no stale bytes are read again
            peer.close();
            // Once the peer has closed, fillBuffer has to throw rather than hand back leftover
            // bytes as a new message.
            assertThrows(IOException.class, reader::fillBuffer);
        }
    }

    /** The process's open selectors (epoll instances). */
    static long selectors() throws IOException {
        // Linux only: every open descriptor is a link in /proc/self/fd, and an epoll instance's
        // link target contains "eventpoll".
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains("eventpoll");
                } catch (IOException closed) {
                    return false;
                }
            }).count();
        }
    }

    void join(long group) {
        events.clear();
        // The session is stored before joinSession; a group of -1 stands for no group, so pairing
        // then creates a new one.
        gps.setSession(new RalrovexGPSService.SessionState(group, "Anna", (short) 1, true));
        gps.joinSession("Anna", 1);
    }

    Callable<Boolean> heard(ServiceEvent event) {
        return () -> events.contains(event);
    }

    Callable<Boolean> inactive() {
        return () -> !gps.getConnection().isActive();
    }

    /**
     * Records only geo points and service events; every other callback is a no-op and getSpeed
     * always reports 0.
     */
    class Recorder implements GpsEventListener {
        public double getSpeed() {
            return 0;
        }

        public void setFixInterval(int fixInterval) {
        }

        public void onPeersChanged() {
        }

        public void setWaypoints(float[] waypoints) {
        }

        public void onEmergency(Messages.Emergency message) {
        }

        public void onGeoPoint(Messages.GeoPoint geoPoint) {
            points.add(geoPoint.operation + (Looper.getMainLooper().isCurrentThread() ? "" : " off the UI thread"));
        }

        public void onGpsEvent(GpsEvent e) {
        }

        public void onServiceEvent(ServiceEvent e) {
            events.add(e);
        }
    }
}
