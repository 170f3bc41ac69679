/*
 * Encodes and decodes fixed-size big-endian binary messages, one nested class per message type,
 * each pairing a data class from Messages with the Message interface. A sender calls write, which
 * puts the 4-byte type code and then the payload. A receiver calls readType to consume that code,
 * then create to get an empty instance, then read on exactly getSize bytes of payload. Strings sit
 * in fixed-width slots holding a length byte offset by -128 and then UTF-8 bytes, so every field
 * has a fixed offset. SocketMessageReader drives the receive path and treats a null from readType
 * or create as a corrupt header.
 */
package com.ralrovex.protocol;

import android.util.Log;

import com.ralrovex.common.GeoUtils;
import com.ralrovex.common.GpsFix;
import com.ralrovex.protocol.Messages.ActivityMode;
import com.ralrovex.protocol.Messages.ClientKind;
import com.ralrovex.protocol.Messages.ClientType;
import com.ralrovex.protocol.Messages.ClientVersion;
import com.ralrovex.protocol.Messages.Emergency;
import com.ralrovex.protocol.Messages.Error;
import com.ralrovex.protocol.Messages.GeoPointOperation;
import com.ralrovex.protocol.Messages.GeoPoint;
import com.ralrovex.protocol.Messages.GetUserStatus;
import com.ralrovex.protocol.Messages.GroupConfig;
import com.ralrovex.protocol.Messages.HelpType;
import com.ralrovex.protocol.Messages.JoinGroup;
import com.ralrovex.protocol.Messages.LocationUpdate;
import com.ralrovex.protocol.Messages.LoginResult;
import com.ralrovex.protocol.Messages.LoginStatus;
import com.ralrovex.protocol.Messages.Logout;
import com.ralrovex.protocol.Messages.Ok;
import com.ralrovex.protocol.Messages.Pairing;
import com.ralrovex.protocol.Messages.PairingEnd;
import com.ralrovex.protocol.Messages.PairingMode;
import com.ralrovex.protocol.Messages.PairingState;
import com.ralrovex.protocol.Messages.PairingUpdate;
import com.ralrovex.protocol.Messages.UserStatus;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class BinaryMessage {

	/**
	 * getSize counts only the payload after the type code, which is why a size of 0 lets the
	 * reader finish a message straight after the header; write emits the type code itself, while
	 * read expects it to be consumed already.
	 */
	public interface Message {
		int getSize();

		void write(ByteBuffer buf) throws UnsupportedEncodingException;

		void read(ByteBuffer buf) throws UnsupportedEncodingException;
	}

	/**
	 * Fills a whole slot: byte 0 holds the length and the UTF-8 bytes follow, leaving the rest of
	 * the slot as zeros. Returns the byte length when the string fits. Otherwise it writes nothing
	 * and returns the negative shortfall: 70 bytes into a 64-byte slot gives 64 - 1 - 70 = -7.
	 */
	private static int writeString(final byte[] buf, final String string) throws UnsupportedEncodingException {
		final byte[] sbuf = string.getBytes("UTF-8");
		int left = buf.length - 1 - sbuf.length;

		if (0 <= left) {
			// With slots of at most 128 bytes the length stays within 0..127, so the stored byte
			// spans -128..-1 and never overflows.
			buf[0] = (byte) (sbuf.length - 128);	// length prefix stored as a signed byte, offset by -128
			System.arraycopy(sbuf, 0, buf, 1, sbuf.length);
			left = sbuf.length;
		}

		return left;
	}


	/**
	 * Returns a default-constructed instance for read to fill, or null for types that have no
	 * class and for unknown types; the socket reader turns that null into an IOException.
	 */
	public static Message create(final Messages.MessageType type) {
		Message msg = null;

		switch (type) {
		case CLIENTVERSION:
			msg = new ClientVersionMessage();
			break;
		// these types have no message class
		case REPAIRING:
		case LOCATIONUPDATEHISTORY:
		case REMOVEUSER:
		case GROUPDESTROYED:
		case TIMEOUT:
			break;
		case GROUPCONFIG:
			msg = new GroupConfigMessage();
			break;
		case JOINGROUP:
			msg = new JoinGroupMessage();
			break;
		case PAIRING:
			msg = new PairingMessage();
			break;
		case PAIRINGEND:
			msg = new PairingEndMessage();
			break;
		case PAIRINGTYPE:
			msg = new PairingTypeMessage();
			break;
		case LOCATIONUPDATE:
			msg = new LocationUpdateMessage();
			break;
		case USERSTATUS:
			msg = new UserStatusMessage();
			break;
		case GEOPOINT:
			msg = new GeoPointMessage();
			break;
		case GETUSERSTATUS:
			msg = new GetUserStatusMessage();
			break;
		case ERROR:
			msg = new ErrorMessage();
			break;
		case PAIRINGUPDATE:
			msg = new PairingUpdateMessage();
			break;
		case LOGINSTATUS:
			msg = new LoginStatusMessage();
			break;
		case OK:
			msg = new OkMessage();
			break;
		case LOGOUT:
			msg = new LogoutMessage();
			break;
		case EMERGENCY:
			msg = new EmergencyMessage();
			break;
		case ACTIVITYSTATUS:
			msg = new ActivityStatusMessage();
			break;
		default:
			Log.d("Ralrovex", "Unknown message type");
			break;
		}

		return msg;
	}

	/**
	 * Consumes the 4-byte type code that each write method puts first, so a following read starts
	 * at the first payload byte. It may return null for a code that fromCode does not know.
	 */
	public static Messages.MessageType readType(final ByteBuffer buffer) {
		return Messages.MessageType.fromCode(buffer.getInt());
	}

	/**
	 * Reverses the -128 offset: a stored -123 gives 123 bytes only if the slot is at least 124
	 * long, and a stored -128 gives an empty string.
	 */
	private static String readString(final byte[] buf) throws UnsupportedEncodingException {
		final int len = buf[0] + 128;

		// The length byte must leave room for itself, so a 64-byte slot accepts at most 63 string
		// bytes; a larger value means the frame is corrupt and is reported as an encoding error.
		if (len > buf.length - 1) {
			throw new UnsupportedEncodingException("BinaryMessage: Corrupted string length");
		}

		return new String(buf, 1, len, "UTF-8");
	}

	/**
	 * Always consumes the full slot, even for a short string, so the fields after it stay at their
	 * fixed offsets.
	 */
	private static String readString(final ByteBuffer buffer, final int maxBufferSize) throws UnsupportedEncodingException {
		final byte[] stringBuffer = new byte[maxBufferSize];
		buffer.get(stringBuffer);
		return readString(stringBuffer);
	}

	/**
	 * Writes exactly maxBufferSize bytes whatever the string length, matching the slot that
	 * readString consumes on the other side.
	 */
	private static void writeString(final ByteBuffer buffer, final String string, final int maxBufferSize) throws UnsupportedEncodingException {
		final byte[] stringBuffer = new byte[maxBufferSize];
		int result = writeString(stringBuffer, string);

		// The shortfall is in bytes but substring counts chars, so twice the shortfall is cut: -7
		// over a 64-byte slot drops 14 chars. Only one retry is made.
		if (result < 0) {
			// String didn't fit into the buffer, strip from the end and retry
			writeString(stringBuffer, string.substring(0, Math.max(0, string.length() - -result * 2)));
		}

		buffer.put(stringBuffer);
	}

	/**
	 * Payload layout is 8 bytes of encoded lat/lon, 4 of client kind, 4 of expiry, then name and
	 * pairing code in 64-byte slots.
	 */
	public static class PairingMessage extends Pairing implements Message {

		public PairingMessage() {
			this(ClientKind.Uninitialised, 0.0, 0.0, "", "", (short)0);
		}

		public PairingMessage(final ClientKind clientKind,
				final double latitude, final double longitude, final String name,
				final String pairingCode, final short expiry) {
			super(clientKind, latitude, longitude, name, pairingCode, expiry);
			// 144 = 8 + 4 + 4 + 64 + 64, which is what write puts after the type code; changing a
			// field width means changing this total, or the socket reader cuts frames at the wrong
			// place.
			this.payloadSize = 144;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) throws UnsupportedEncodingException {
			buffer.putInt(type.getCode());
			buffer.put(GeoUtils.encodeLatLon(latitude, longitude));
			buffer.putInt(clientKind.getCode());
			// The short expiry travels as a 4-byte int, and read narrows it back with a cast.
			buffer.putInt(expiry);
			writeString(buffer, name, 64);
			writeString(buffer, pairingCode, 64);
		}

		@Override
		public void read(final ByteBuffer buffer) throws UnsupportedEncodingException {
			// No type code is read here; the reader already took it with readType, and the fields
			// are read in the same order write puts them.
			byte[] gps = new byte[8];
			buffer.get(gps);
			GeoUtils.LatLon latLon = GeoUtils.decodeLatLon(gps);
			latitude = latLon.latitude;
			longitude = latLon.longitude;
			
			clientKind = ClientKind.fromCode(buffer.getInt());
			expiry = (short)buffer.getInt();
			
			name = readString(buffer, 64);
			pairingCode = readString(buffer, 64);
		}

		@Override
		public String toString() {
			return describe();
		}
	}
	
	/**
	 * Payload is only the 8-byte encoded position.
	 */
	public static class PairingUpdateMessage extends PairingUpdate implements Message {

		public PairingUpdateMessage() {
			this(0.0, 0.0);
		}

		public PairingUpdateMessage(final double latitude, final double longitude) {
			super(latitude, longitude);
			this.payloadSize = 8;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
			buffer.put(GeoUtils.encodeLatLon(latitude, longitude));
		}

		@Override
		public void read(final ByteBuffer buffer) {
			byte[] gps = new byte[8];
			buffer.get(gps);
			GeoUtils.LatLon latLon = GeoUtils.decodeLatLon(gps);
			latitude = latLon.latitude;
			longitude = latLon.longitude;
		}
		
		@Override
		public String toString() {
			return describe();
		}
	}

	/**
	 * Payload is 4 bytes of mode and then an 8-byte group id, 12 in total; read follows the same
	 * order.
	 */
	public static class PairingTypeMessage extends Messages.PairingTypeMessage implements Message {
		public PairingTypeMessage() {
			this(0, PairingMode.Uninitialized);
		}

		public PairingTypeMessage(final long groupId, final PairingMode pairingMode) {
			super(groupId, pairingMode);
			this.payloadSize = 12;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
			buffer.putInt(mode.getCode());
			buffer.putLong(groupId);
		}

		@Override
		public void read(final ByteBuffer buffer) {
			mode = PairingMode.fromCode(buffer.getInt());
			groupId = buffer.getLong();

		}

		@Override
		public String toString() {
			return describe();
		}
	}


	/**
	 * Zero payload size: the socket reader returns this message as soon as the type code is read,
	 * without a frame, so read is never fed bytes.
	 */
	public static class PairingEndMessage extends PairingEnd implements Message {

		public PairingEndMessage() {
			this.payloadSize = 0;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
		}

		@Override
		public void read(final ByteBuffer buffer) {

		}

		@Override
		public String toString() {
			return describe();
		}

	}

	/**
	 * 76 = 8 bytes of group id, 4 of role and a 64-byte name slot. Role goes out as an int and is
	 * narrowed to short on read.
	 */
	public static class JoinGroupMessage extends JoinGroup implements Message {

		public JoinGroupMessage() {
			this.payloadSize = 76;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) throws UnsupportedEncodingException {
			buffer.putInt(type.getCode());
			buffer.putLong(groupId);
			buffer.putInt(role);
			writeString(buffer, groupName, 64);

		}

		@Override
		public void read(final ByteBuffer buffer) throws UnsupportedEncodingException {
			groupId = buffer.getLong();
			role = (short) buffer.getInt();
			groupName = readString(buffer, 64);

		}
	}

	/**
	 * 32 = 8 user id + 8 lat/lon + 8 time offset + 2 altitude + 2 satellites + 4 speed.
	 */
	public static class LocationUpdateMessage extends LocationUpdate implements Message {

		public LocationUpdateMessage() {
			// The null location is a placeholder for create; read replaces it with a new GpsFix.
			this(0, null);
		}

		public LocationUpdateMessage(final long userId, final GpsFix location) {
			this.userId = userId;
			this.location = location;
			this.payloadSize = 32;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
			buffer.putLong(userId);
			buffer.put(GeoUtils.encodeLatLon(location.getLatitude(), location.getLongitude()));
			buffer.putLong(location.getTimeOffset());
			// Altitude is sent in tenths: 123.45 becomes 1234 and reads back as 123.4, and a short
			// bounds it at 3276.7.
			buffer.putShort((short) (location.getAltitude() * 10));
			buffer.putShort((short) location.getSatellites());
			// Speed is sent in hundredths: 12.345 becomes 1234 and reads back as 12.34.
			buffer.putInt((int) (location.getSpeed() * 100));
		}

		@Override
		public void read(final ByteBuffer buffer) {
			userId = buffer.getLong();

			double latitude, longitude;
			byte[] gps = new byte[8];
			buffer.get(gps);
			GeoUtils.LatLon latLon = GeoUtils.decodeLatLon(gps);
			latitude = latLon.latitude;
			longitude = latLon.longitude;
			long timestamp = buffer.getLong();
			// Division by a float literal undoes the tenths scaling from write, so the decoded
			// value carries float precision.
			double altitude = buffer.getShort() / 10.0F;
			int satellites = buffer.getShort();

			double speed = buffer.getInt() / 100.0F;

			location = new GpsFix(latitude, longitude, altitude, timestamp, speed, satellites);
		}
		
		@Override
		public String toString() {
			return describe();
		}
	}

	/**
	 * 236 = 8 user id + 2 status + 2 role + name (64) + nickname (128) + photo (32).
	 */
	public static class UserStatusMessage extends Messages.UserStatusMessage implements Message {

		public UserStatusMessage() {
			this(UserStatus.Uninitialized, (short) 0, 0L, "", "", "");
		}

		public UserStatusMessage(final UserStatus status, final short role, final long userId, final String name, final String nickname, final String photo) {
			super(status, role, userId, name, nickname, photo);
			this.payloadSize = 236;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) throws UnsupportedEncodingException {
			buffer.putInt(type.getCode());
			buffer.putLong(userId);
			// Status goes out as a short here, and read decodes it with getShort to match.
			buffer.putShort((short) status.getCode());
			buffer.putShort(role);

			writeString(buffer, name, 64);
			writeString(buffer, nickname, 128);
			writeString(buffer, photo, 32);

		}

		@Override
		public void read(final ByteBuffer buffer) throws UnsupportedEncodingException {
			userId = buffer.getLong();
			status = UserStatus.fromCode(buffer.getShort());
			role = buffer.getShort();
			name = readString(buffer, 64);
			nickname = readString(buffer, 128);
			photo = readString(buffer, 32);
		}

		@Override
		public String toString() {
			return describe();
		}

	}

	/**
	 * Payload is just the 8-byte user id.
	 */
	public static class GetUserStatusMessage extends GetUserStatus implements Message {

		public GetUserStatusMessage() {
			this(0L);
		}

		public GetUserStatusMessage(final long userId) {
			super(userId);
			this.payloadSize = 8;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
			buffer.putLong(userId);
		}

		@Override
		public void read(final ByteBuffer buffer) {
			userId = buffer.getLong();
		}

		@Override
		public String toString() {
			return describe();
		}
	}

	/**
	 * 156 = 4 operation + 8 group id + 8 time + 8 lat/lon + 128-byte name slot. Only the position
	 * of location is sent.
	 */
	public static class GeoPointMessage extends GeoPoint implements Message {

		public GeoPointMessage() {
			this(0L, 0L, "", GeoPointOperation.Uninitialised, new GpsFix());
		}

		public GeoPointMessage(final long groupId, final long time, final String name, final GeoPointOperation operation, final GpsFix location) {
			super(groupId, time, name, operation, location);
			this.payloadSize = 156;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) throws UnsupportedEncodingException {
			buffer.putInt(type.getCode());
			buffer.putInt(operation.getCode());
			buffer.putLong(groupId);
			buffer.putLong(time);
			buffer.put(GeoUtils.encodeLatLon(location.getLatitude(), location.getLongitude()));
			writeString(buffer, name, 128);
		}

		@Override
		public void read(final ByteBuffer buffer) throws UnsupportedEncodingException {
			operation = GeoPointOperation.fromCode(buffer.getInt());
			groupId = buffer.getLong();
			time = buffer.getLong();

			byte[] gps = new byte[8];
			buffer.get(gps);
			location = GeoUtils.decodeGpsFix(gps);

			name = readString(buffer, 128);
		}

		@Override
		public String toString() {
			return describe();
		}


	}

	/**
	 * 152 = 4 version code + 8 timestamp + 4 client type + 8 lat/lon + 128-byte version name slot.
	 */
	public static class ClientVersionMessage extends ClientVersion implements Message {

        public ClientVersionMessage() {
	            this.payloadSize = 152;
	        }

        @Override
        public int getSize() {
	            return getPayloadSize();
	        }

        @Override
        public void write(final ByteBuffer buffer) throws UnsupportedEncodingException {
	            buffer.putInt(type.getCode());
	            buffer.putInt(versionCode);
	            buffer.putLong(timestamp);
	            buffer.putInt(clientType.getCode());
	            // location goes through the same 8-byte lat/lon encoding used for positions.
	            buffer.put(GeoUtils.encodeLatLon(location.latitude, location.longitude));
	            writeString(buffer, versionName, 128);
	        }

        @Override
        public void read(final ByteBuffer buffer) throws UnsupportedEncodingException {
	            versionCode = buffer.getInt();
	            timestamp = buffer.getLong();
	            clientType = ClientType.fromCode(buffer.getInt());

        byte[] binaryLocation = new byte[8];
        buffer.get(binaryLocation);
        // The location is kept as the decoded LatLon itself, so write reads its latitude and
        // longitude fields.
        location = GeoUtils.decodeLatLon(binaryLocation);

        versionName = readString(buffer, 128);
	        }
	
	        @Override
	        public String toString() {
	            return describe();
	        }

	}

	/**
	 * Payload is the 4-byte error code, which toString appends after a colon.
	 */
	public static class ErrorMessage extends Error implements Message {

		public ErrorMessage() {
			this(0);
		}

		public ErrorMessage(final int errorCode) {
			super(errorCode);
			this.payloadSize = 4;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
			buffer.putInt(errorCode);
		}

		@Override
		public void read(final ByteBuffer buffer) {
			errorCode = buffer.getInt();
		}

		@Override
		public String toString() {
			return describe() + ":" + errorCode;
		}
	}
	
	/**
	 * 20 = 8 group id + 8 timestamp + 2 client kind + 2 config. Client kind is a short here but an
	 * int in PairingMessage, so each decoder must use its own width.
	 */
	public static class GroupConfigMessage extends GroupConfig implements Message {
	    public GroupConfigMessage() {
	        this(0L, ClientKind.Uninitialised, (short)0, 0L);
	    }

	    public GroupConfigMessage(final long groupId, final ClientKind clientKind, final short fixInterval, final long serverTime) {
	        super(groupId, clientKind, fixInterval, serverTime);
	        this.payloadSize = 20;
	    }

	    @Override
	    public int getSize() {
	        return getPayloadSize();
	    }

	    @Override
	    public void write(final ByteBuffer buffer) {
	        buffer.putInt(type.getCode());
	        buffer.putLong(groupId);
	        buffer.putLong(timestamp);
	        buffer.putShort((short)clientKind.getCode());
	        buffer.putShort(config);
	    }

	    @Override
	    public void read(final ByteBuffer buffer) {
	        groupId = buffer.getLong();
	        timestamp = buffer.getLong();
	        clientKind = ClientKind.fromCode(buffer.getShort());
	        config = buffer.getShort();
	    }

	    @Override
	    public String toString() {
	        return describe();
	    }
	}
	
	/**
	 * Payload is a single 4-byte code.
	 */
	public static class OkMessage extends Ok implements Message {
		public OkMessage() {
			this(0);
		}

		public OkMessage(final int code) {
			super(code);
			this.payloadSize = 4;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
			buffer.putInt(code);
		}

		@Override
		public void read(final ByteBuffer buffer) {
			code = buffer.getInt();
		}

		@Override
		public String toString() {
			return describe();
		}
	}
	
	/**
	 * 44 = 4 result + 4 protocol version + 4 app version + 32-byte token slot.
	 */
	public static class LoginStatusMessage extends LoginStatus implements Message {
		public LoginStatusMessage() {
			this(LoginResult.Uninitialised, 0, 0, "");
		}

		public LoginStatusMessage(	final LoginResult result, 
									final int protocolVersion, final int appVersion,
									final String token) {
			super(result, protocolVersion, appVersion, token);
			this.payloadSize = 44;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) throws UnsupportedEncodingException {
			buffer.putInt(type.getCode());
			buffer.putInt(result.getCode());
			buffer.putInt(protocolVersion);
			buffer.putInt(appVersion);
			writeString(buffer, token, 32);
		}

		@Override
		public void read(final ByteBuffer buffer) throws UnsupportedEncodingException {
			result = LoginResult.fromCode(buffer.getInt());
			protocolVersion = buffer.getInt();
			appVersion = buffer.getInt();
			token = readString(buffer, 32);
		}

		@Override
		public String toString() {
			return describe();
		}
	}
	
	/**
	 * Zero payload, handled by the reader like PairingEndMessage: complete as soon as its type
	 * code is read.
	 */
	public static class LogoutMessage extends Logout implements Message {

		public LogoutMessage() {
			this.payloadSize = 0;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
		}

		@Override
		public void read(final ByteBuffer buffer) {

		}

		@Override
		public String toString() {
			return describe();
		}

	}
	
	/**
	 * 168 = 8 user id + 8 group id + 8 lat/lon + 8 time offset + 4 sequence + 2 help type + 2
	 * pairing state + 128-byte message slot.
	 */
	public static class EmergencyMessage extends Emergency implements Message {
		public EmergencyMessage() {
			this(0L, 0L, HelpType.Uninitialised, PairingState.Uninitialised, "", new GpsFix(0.0, 0.0, 0.0, 0L, 0.0, 0), 0);
		}

		public EmergencyMessage(final long userId, 
						final long groupId,
						final HelpType helpType,
						final PairingState pairingState,
						final String message,
						final GpsFix location,
						final int sequence) {
			super(userId, groupId, helpType, pairingState, message, location, sequence);
			this.payloadSize = 168;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) throws UnsupportedEncodingException {
			buffer.putInt(type.getCode());
			
			buffer.putLong(userId);
			buffer.putLong(groupId);
			buffer.put(GeoUtils.encodeLatLon(	location.getLatitude(), location.getLongitude()));
			buffer.putLong(location.getTimeOffset());
			buffer.putInt(sequence);
			buffer.putShort((short)helpType.getCode());
			buffer.putShort((short)pairingState.getCode());
			writeString(buffer, message, 128);
		}

		@Override
		public void read(final ByteBuffer buffer) throws UnsupportedEncodingException {
			userId = buffer.getLong();
			groupId = buffer.getLong();
			
			byte[] gps = new byte[8];
			buffer.get(gps);
			GeoUtils.LatLon latLon = GeoUtils.decodeLatLon(gps);
			
			long timestamp = buffer.getLong();
			// Altitude, speed and satellites are not on the wire, so the rebuilt fix gets zeros
			// for them.
			location = new GpsFix(	latLon.latitude, latLon.longitude, 0, timestamp, 0, 0);
			
			sequence = buffer.getInt();
			helpType = HelpType.fromCode(buffer.getShort());
			pairingState = PairingState.fromCode(buffer.getShort());
			message = readString(buffer, 128);
		}

		@Override
		public String toString() {
			return describe();
		}
	}
	
	/**
	 * 8 = 2 mode + 2 steps + 4 duration, read back in that order.
	 */
	public static class ActivityStatusMessage extends Messages.ActivityStatusMessage implements Message {
		public ActivityStatusMessage() {
			this(ActivityMode.Uninitialised);
		}

		public ActivityStatusMessage(final ActivityMode mode) {
			super(mode);
			this.payloadSize = 8;
		}

		@Override
		public int getSize() {
			return getPayloadSize();
		}

		@Override
		public void write(final ByteBuffer buffer) {
			buffer.putInt(type.getCode());
			buffer.putShort((short)mode.getCode());
			buffer.putShort(steps);
			buffer.putInt(duration);
		}

		@Override
		public void read(final ByteBuffer buffer) {
			mode = ActivityMode.fromCode(buffer.getShort());
			steps = buffer.getShort();
			duration = buffer.getInt();
		}

		@Override
		public String toString() {
			return describe();
		}
	}
	
}
