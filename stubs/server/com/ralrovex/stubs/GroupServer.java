package com.ralrovex.stubs;

import com.ralrovex.protocol.BinaryMessage;
import com.ralrovex.protocol.Messages;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the group-tracking server that the app's protocol client (protocol/ProtocolClient
 * over NioClient) reaches at the IPADDRESS:IPPORT string resources. TCP on 127.0.0.1; every frame
 * is the app's own BinaryMessage encoding (4-byte type code, fixed-size payload). Per connection:
 * - CLIENTVERSION: ERROR WrongProtocolVersion when its versionCode is not the protocol version
 *   spoken here (the app's, 14, unless setProtocolVersion says otherwise), LOGINSTATUS
 *   NotAuthorised while told to refuse logins, else LOGINSTATUS Success carrying the member id
 *   given to this connection (in appVersion).
 * - PAIRING makes a new group (numbers handed out from 10001 up), JOINGROUP joins an existing one
 *   (ERROR for a number never handed out): PAIRINGTYPE (Create / Join, the group number), then
 *   GROUPCONFIG (server time, the group's fix interval in seconds).
 * - The pairing member's USERSTATUS: the other members' statuses, then PAIRINGEND; the new status
 *   goes to the others.
 * - LOCATIONUPDATE, USERSTATUS, GEOPOINT and EMERGENCY from a member go to the group's other
 *   members, with the sender's member id in place of the userId the client wrote (the first eight
 *   payload bytes of all but GEOPOINT); OK to the sender.
 * - GETUSERSTATUS: that member's last USERSTATUS (Removed once gone).
 * - LOGOUT drops the member (Removed to the others); a lost connection shows Offline to them.
 * Other messages are ignored.
 */
public class GroupServer {
    public static final int PROTOCOL_VERSION = 14;
    static final long FIRST_GROUP = 10001;
    static final short FIX_INTERVAL_SECONDS = 10;
    static final int NO_SUCH_GROUP = 3;

    private final int port;
    private ServerSocket server;
    private Thread acceptor;
    private final Map<Long, List<Member>> groups = new HashMap<>();
    private final List<Member> connections = new ArrayList<>();
    private long nextGroup = FIRST_GROUP;
    private long nextMember = 1;
    private volatile int protocolVersion = PROTOCOL_VERSION;
    private volatile boolean refuseLogins;
    private volatile boolean skipPairingType;

    public GroupServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Member member = new Member(server.accept());
                        synchronized (GroupServer.this) {
                            connections.add(member);
                        }
                        new Thread(member, "GroupServer member").start();
                    }
                } catch (IOException closed) {
                    // stop() closed the server socket
                }
            }
        }, "GroupServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Returns once the port is free again (a socket closed under a blocked accept is let go later). */
    public void stop() throws IOException {
        server.close();
        try {
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (Member member : new ArrayList<>(connections))
                member.socket.close();
        }
    }

    /** The protocol version this server speaks; a client with another one is refused. */
    public void setProtocolVersion(int version) {
        protocolVersion = version;
    }

    /** While true every login is answered NotAuthorised. */
    public void setRefuseLogins(boolean refuse) {
        refuseLogins = refuse;
    }

    /** While true PAIRING and JOINGROUP are answered wrongly: GROUPCONFIG without PAIRINGTYPE. */
    public void setSkipPairingType(boolean skip) {
        skipPairingType = skip;
    }

    /** One frame as read: the decoded message and its bytes (type code and payload). */
    public static final class Frame {
        public final Messages.Message message;
        public final byte[] bytes;

        Frame(Messages.Message message, byte[] bytes) {
            this.message = message;
            this.bytes = bytes;
        }
    }

    /** Reads the next frame with BinaryMessage; null at the end of the stream. */
    public static Frame read(DataInputStream in) throws IOException {
        int code;
        try {
            code = in.readInt();
        } catch (EOFException end) {
            return null;
        }
        Messages.MessageType type = Messages.MessageType.fromCode(code);
        BinaryMessage.Message message = type == null ? null : BinaryMessage.create(type);
        if (message == null)
            throw new IOException("no message of type " + code);
        ByteBuffer frame = ByteBuffer.allocate(4 + message.getSize()).putInt(code);
        in.readFully(frame.array(), 4, message.getSize());
        message.read(ByteBuffer.wrap(frame.array(), 4, message.getSize()));
        return new Frame((Messages.Message) message, frame.array());
    }

    /** The message's frame as BinaryMessage writes it. */
    public static byte[] encode(Messages.Message message) throws IOException {
        BinaryMessage.Message m = (BinaryMessage.Message) message;
        ByteBuffer buffer = ByteBuffer.allocate(4 + m.getSize());
        m.write(buffer);
        return buffer.array();
    }

    private class Member implements Runnable {
        final Socket socket;
        OutputStream out;
        long id;
        long group;
        boolean joined;
        BinaryMessage.UserStatusMessage status;

        Member(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Messages.UserStatus leaving = Messages.UserStatus.Offline;
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                Frame frame;
                while ((frame = read(in)) != null) {
                    if (frame.message.getType() == Messages.MessageType.LOGOUT) {
                        leaving = Messages.UserStatus.Removed;
                        break;
                    }
                    synchronized (GroupServer.this) {
                        handle(frame);
                    }
                }
            } catch (IOException gone) {
                // the connection is lost
            }
            synchronized (GroupServer.this) {
                connections.remove(this);
                if (joined) {
                    groups.get(group).remove(this);
                    status.status = leaving;
                    relay(status);
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void handle(Frame frame) {
            Messages.Message m = frame.message;
            switch (m.getType()) {
                case CLIENTVERSION:
                    if (((Messages.ClientVersion) m).versionCode != protocolVersion) {
                        send(new BinaryMessage.ErrorMessage(Messages.LoginResult.WrongProtocolVersion.getCode()));
                    } else if (refuseLogins) {
                        send(new BinaryMessage.LoginStatusMessage(Messages.LoginResult.NotAuthorised, protocolVersion, 0, ""));
                    } else {
                        id = nextMember++;
                        send(new BinaryMessage.LoginStatusMessage(Messages.LoginResult.Success, protocolVersion, (int) id, ""));
                    }
                    break;
                case PAIRING:
                    if (id > 0 && group == 0) {
                        groups.put(nextGroup, new ArrayList<Member>());
                        pair(nextGroup++, Messages.PairingMode.Create);
                    }
                    break;
                case JOINGROUP:
                    long number = ((Messages.JoinGroup) m).groupId;
                    if (id > 0 && group == 0 && groups.containsKey(number))
                        pair(number, Messages.PairingMode.Join);
                    else
                        send(new BinaryMessage.ErrorMessage(NO_SUCH_GROUP));
                    break;
                case USERSTATUS:
                    if (group == 0)
                        break;
                    status = (BinaryMessage.UserStatusMessage) m;
                    status.userId = id;
                    if (!joined) {
                        for (Member other : groups.get(group))
                            send(other.status);
                        send(new BinaryMessage.PairingEndMessage());
                        groups.get(group).add(this);
                        joined = true;
                        relay(status);
                    } else {
                        relay(status);
                        send(new BinaryMessage.OkMessage(0));
                    }
                    break;
                case LOCATIONUPDATE:
                case EMERGENCY:
                case GEOPOINT:
                    if (!joined)
                        break;
                    if (m.getType() != Messages.MessageType.GEOPOINT)
                        ByteBuffer.wrap(frame.bytes).putLong(4, id);
                    for (Member other : groups.get(group))
                        if (other != this)
                            other.send(frame.bytes);
                    send(new BinaryMessage.OkMessage(0));
                    break;
                case GETUSERSTATUS:
                    long who = ((Messages.GetUserStatus) m).userId;
                    BinaryMessage.UserStatusMessage answer = new BinaryMessage.UserStatusMessage(Messages.UserStatus.Removed, (short) 0, who, "", "", "");
                    for (Member member : connections)
                        if (member.id == who && member.status != null)
                            answer = member.status;
                    send(answer);
                    break;
                default:
                    break;
            }
        }

        void pair(long number, Messages.PairingMode mode) {
            group = number;
            if (!skipPairingType)
                send(new BinaryMessage.PairingTypeMessage(number, mode));
            send(new BinaryMessage.GroupConfigMessage(number, Messages.ClientKind.EasyTracker, FIX_INTERVAL_SECONDS, System.currentTimeMillis()));
        }

        /** The member's status to the group's other members. */
        void relay(BinaryMessage.UserStatusMessage status) {
            for (Member other : groups.get(group))
                if (other != this)
                    other.send(status);
        }

        void send(Messages.Message message) {
            try {
                send(encode(message));
            } catch (IOException e) {
                // the connection's own thread sees it go
            }
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                // the connection's own thread sees it go
            }
        }
    }
}
