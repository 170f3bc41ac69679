package com.ralrovex.protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Splits the channel's byte stream into messages. The pending message, its partial frame and
 * the bytes of a split header persist across fillBuffer calls, so a message may arrive in pieces.
 */
public final class SocketMessageReader {
	private final ByteBuffer buffer = ByteBuffer.allocate(4096);
	private final SocketChannel in;
	private final FrameBuffer frame = new FrameBuffer();
	private BinaryMessage.Message msg = null;

	public SocketMessageReader(final SocketChannel in) {
		this.in = in;
		// Empty until the first fillBuffer.
		buffer.limit(0);
	}

	/**
	 * Returns the next complete message, or null when the buffered bytes run out mid-frame or
	 * mid-header. Call this until it returns null before calling fillBuffer, which keeps the
	 * unread bytes of a split header.
	 */
	public Messages.Message readMessage() throws IOException {
		Messages.Message message = null;
		while (null != msg ? buffer.hasRemaining() : buffer.remaining() >= 4) {
			if (null == msg && buffer.remaining() >= 4) {
				final Messages.MessageType type = BinaryMessage.readType(buffer);

				if (null == type) {
					throw new IOException("Message header corrupted: message id not valid!");
				}

				msg = BinaryMessage.create(type);

				if (null == msg) {
					throw new IOException("Message header corrupted: message type has no message class!");
				}

				// Payload-less messages complete on the type code alone.
				if (msg.getSize() <= 0) {
					message = (Messages.Message)msg;
					msg = null;
					return message;
				}

				frame.reset(msg.getSize());

				if (!buffer.hasRemaining()) {
					return null;
				}
			}

			if (frame.append(buffer.get())) {
				msg.read(ByteBuffer.wrap(frame.getData(), 0, frame.getPosition()));
				message = (Messages.Message)msg;
				msg = null;
				return message;
			}
		}

		return message;
	}

	/**
	 * Reads once into the buffer after the kept header bytes. Returns true only if the read filled
	 * the buffer, meaning more data may be waiting; returns false on a shorter read. The end of
	 * the stream throws, so the connection is torn down instead of the stale buffer being read
	 * again.
	 */
	public boolean fillBuffer() throws IOException {
		buffer.compact();
		final int remaining = buffer.remaining();
		final int bytesRead = in.read(buffer);
		boolean read = true;

		if (-1 == bytesRead) {
			throw new IOException("Connection closed by the server");
		}
		else {
			buffer.flip();				
			read = bytesRead == remaining;
		}

		return read;
	}

	/**
	 * The largest payload is 236 bytes, well within the 4096-byte array.
	 */
	class FrameBuffer {
		private byte[] data = new byte[4096];
		private int position = 0;
		private int expectedLength = 0;

		public int getPosition() {
			return position;
		}

		public void reset(final int expectedLength) {
			this.position = 0;
			this.expectedLength = expectedLength;
		}

		public boolean append(final byte b) {
			data[position] = b;
			++position;
			return expectedLength <= position;
		}

		public byte[] getData() {
			return data;
		}
	}
}
