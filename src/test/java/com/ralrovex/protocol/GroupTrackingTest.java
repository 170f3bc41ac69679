/*
 * Checks group tracking between the app and a second phone, Peer, through the stub group server on
 * port 47001. A test makes or joins a group through the menu dialog and waits until the connection
 * is ready. It then trades statuses, positions and named points with the peer and leaves the
 * group. Peer reads frames in order and skips the types it is not waiting for. Each check must
 * therefore ask for messages in the order the app sends them.
 */
package com.ralrovex.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ralrovex.common.GeoUtils;
import com.ralrovex.common.GpsFix;
import com.ralrovex.common.NativeBridge;
import com.ralrovex.common.R;
import com.ralrovex.common.RalrovexActivity;
import com.ralrovex.common.RalrovexGPSService;
import com.ralrovex.common.TestApp;
import com.ralrovex.stubs.GroupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GroupTrackingTest {
    GroupServer server;
    ActivityController<RalrovexActivity> app;

    @Before
    public void setUp() throws IOException {
        // Port 47001 is fixed because Peer connects there.
        server = new GroupServer(47001);
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        if (app != null) {
            RalrovexGPSService gps = app.get().getGpsService();
            app.pause().stop().destroy();
            gps.onDestroy();
        }
        server.stop();
    }

    @Test
    public void membersOfAGroupSeeEachOtherAndLeave() throws Exception {
        app = TestApp.launch();
        RalrovexActivity activity = app.get();
        RalrovexGPSService gps = activity.getGpsService();
        // Bert starts a group on his phone, Anna joins it by its number
        Peer bert = new Peer("Bert", (short) 3, 0);
        // Bert is paired before Anna joins, so bert.group holds the number from PAIRINGTYPE.
        bert.next(Messages.MessageType.PAIRINGEND);
        // Join dialog: nickname Anna, role index 2, and Bert's group number.
        groupDialog(activity, R.id.menuJoinGroup, "Anna", 2, bert.group);
        waitFor(ready(gps));
        // The session's userId equals the group number that was joined.
        assertEquals(bert.group, gps.getSession().userId);
        Messages.UserStatusMessage anna = (Messages.UserStatusMessage) bert.next(Messages.MessageType.USERSTATUS);
        assertEquals("Anna", anna.name);
        assertEquals(2, anna.role);

        // Bert's status and position reach Anna (a position from someone unknown asks for his status
        // first), hers reach him
        BinaryMessage.LocationUpdateMessage position = new BinaryMessage.LocationUpdateMessage(0, new GpsFix(60.17, 24.94, 10, 0, 1.5, 7));
        // The first position comes from a user the app does not know yet, so the app asks for his
        // status. The second one is sent only after Bert appears, with type 3, and updates his
        // location.
        bert.send(position);
        waitFor(() -> gps.getConnection().getDeviceList().stream().anyMatch(p -> "Bert".equals(p.name) && p.type == 3));
        bert.send(position);
        // get(0) relies on Bert being the only device in the list.
        waitFor(() -> gps.getConnection().getDeviceList().get(0).location.getLatitude() == 60.17);
        TestApp.fix(60.2, 24.9, System.currentTimeMillis());
        // Advances the main looper's clock two seconds so Anna's new position goes out to Bert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Messages.LocationUpdate at = (Messages.LocationUpdate) bert.next(Messages.MessageType.LOCATIONUPDATE);
        assertEquals(anna.userId, at.userId);
        assertEquals(60.2, at.location.getLatitude(), 1e-6);

        // points sent to the group both ways ("send to group" is MapHost.addNamedPoint)
        activity.addNamedPoint(60.3, 24.8, "Kota");
        Messages.GeoPoint kota = (Messages.GeoPoint) bert.next(Messages.MessageType.GEOPOINT);
        assertEquals("Kota", kota.name);
        assertEquals(24.8, kota.location.getLongitude(), 1e-6);
        bert.send(new BinaryMessage.GeoPointMessage(0, 0, "Laavu", Messages.GeoPointOperation.Create, new GpsFix(60.4, 24.7)));
        // Polls until the point received from Bert is present as a named value.
        waitFor(() -> NativeBridge.checkNamedValue(0, "Laavu"));

        shadowOf(activity).clickMenuItem(R.id.menuLeaveGroup);
        // Leaving sends Anna's status as Removed, and after the idle the connection is no longer
        // active.
        Messages.UserStatusMessage left = (Messages.UserStatusMessage) bert.next(Messages.MessageType.USERSTATUS);
        assertEquals(anna.userId, left.userId);
        assertEquals(Messages.UserStatus.Removed, left.status);
        TestApp.idle();
        assertFalse(gps.getConnection().isActive());
        bert.socket.close();
    }

    @Test
    public void leavingBeforeTheServerAnswersStopsTryingToConnect() throws Exception {
        // With no server the connection keeps trying and is active but never ready. Leaving has to
        // stop those tries.
        server.stop();
        app = TestApp.launch();
        RalrovexActivity activity = app.get();
        RalrovexGPSService gps = activity.getGpsService();
        groupDialog(activity, R.id.menuJoinGroup, "Anna", 2, 10001);
        waitFor(() -> gps.getConnection().isActive());
        shadowOf(activity).clickMenuItem(R.id.menuLeaveGroup);
        TestApp.idle();
        assertFalse(gps.getConnection().isActive());
    }

    /** Fills the group dialog of the menu item (new group, or join with the number) and presses OK. */
    static void groupDialog(RalrovexActivity activity, int item, String nick, int role, long... group) {
        shadowOf(activity).clickMenuItem(item);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(nick);
        ((Spinner) form.getChildAt(1)).setSelection(role);
        if (group.length > 0)
            ((EditText) form.getChildAt(2)).setText(String.valueOf(group[0]));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    static Callable<Boolean> ready(RalrovexGPSService gps) {
        // Ready means the server has answered, which is more than just being active.
        return () -> gps.getConnection().isReady();
    }

    /** Idles the main thread until the condition holds, at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of 10 ms sleep, about 10 s. The idle in each round runs main-thread
        // work the condition may depend on. The final assertion checks the condition once more and
        // fails the test if it still does not hold.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            TestApp.idle();
        }
        assertTrue(condition.call());
    }

    /** A second member of the group: another phone speaking the protocol over a plain socket. */
    static class Peer {
        /**
         * The socket connects while the object is constructed, so a missing server makes the
         * constructor throw IOException.
         */
        final Socket socket = new Socket("127.0.0.1", 47001);
        final DataInputStream in = new DataInputStream(socket.getInputStream());

        final long group;

        /** Logs in and joins the group, or with no group number starts a new one. */
        Peer(String name, short role, long group) throws IOException {
            // A 10 s read timeout makes a missing message fail next() with a timeout exception,
            // not block the test.
            socket.setSoTimeout(10000);
            BinaryMessage.ClientVersionMessage hello = new BinaryMessage.ClientVersionMessage();
            hello.versionCode = GroupServer.PROTOCOL_VERSION;
            hello.clientType = Messages.ClientType.EasyTracker;
            hello.location = new GeoUtils.LatLon(0, 0);
            hello.versionName = "peer";
            send(hello);
            next(Messages.MessageType.LOGINSTATUS);
            BinaryMessage.JoinGroupMessage join = new BinaryMessage.JoinGroupMessage();
            join.groupId = group;
            join.role = role;
            join.groupName = name;
            // A positive group number sends a join request. Otherwise a pairing request starts a
            // new group at latitude 60, longitude 25.
            send(group > 0 ? join : new BinaryMessage.PairingMessage(Messages.ClientKind.EasyTracker, 60, 25, name, "", (short) 0));
            // Both paths answer with PAIRINGTYPE, which carries the group number used from here
            // on.
            this.group = ((Messages.PairingTypeMessage) next(Messages.MessageType.PAIRINGTYPE)).groupId;
            next(Messages.MessageType.GROUPCONFIG);
            // The peer announces itself as Added with its role, nickname and group, so the app
            // lists it as a member.
            send(new BinaryMessage.UserStatusMessage(Messages.UserStatus.Added, role, this.group, name, "", ""));
        }

        void send(Messages.Message message) throws IOException {
            // The whole encoded frame goes out in a single write.
            socket.getOutputStream().write(GroupServer.encode(message));
        }

        /** The next message of the type; others before it are skipped. */
        Messages.Message next(Messages.MessageType type) throws IOException {
            // Frames of other types are consumed and lost. The end of the stream, signalled when
            // read returns null, throws EOFException.
            for (GroupServer.Frame frame; (frame = GroupServer.read(in)) != null; )
                if (frame.message.getType() == type)
                    return frame.message;
            throw new EOFException();
        }
    }
}
