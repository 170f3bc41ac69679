/*
 * Non-blocking TCP client that runs as a Runnable on its own thread and drives one socket through
 * Disconnected, Connecting, Connected and Disconnecting, reconnecting with a growing delay until
 * it is closed. Other threads call sendMessage, which serializes into writeQueue, records an
 * interest change in pendingOps and wakes the selector; the loop applies those changes, writes the
 * buffers, then switches back to reading. Incoming bytes go to a SocketMessageReader attached to
 * the key, and each complete message is passed to the listener. The static ownerThreadId makes any
 * older loop thread exit once a newer one starts, and a wifi lock is held for the life of the
 * loop.
 */
package com.ralrovex.protocol;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.util.Log;

import com.ralrovex.common.DeviceUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NioClient implements Runnable {

	public static interface ConnectionListener {
		boolean	onMessage(Messages.Message message);
		boolean	onFrameDone();
		void	onConnectionStateChanged(ConnectionState newState);
		Context getContext();
	}

	public enum ConnectionState {
		Uninitialised, Disconnected, Connecting, Connected, Disconnecting, Closed,
	}

	/**
	 * Incremented when run starts and decremented on each of its exit paths.
	 */
	public static volatile int threadCount = 0;
	/**
	 * Id of the last thread to enter run; close resets it to zero so the running loop leaves at
	 * its owner check.
	 */
	public static volatile long ownerThreadId = 0;

	// List for storing when service wants to change the interests on the socket
	private List<PendingOperation>	pendingOps;
	/**
	 * Framed buffers waiting to be written, in send order; guarded by synchronizing on the list.
	 */
	private List<ByteBuffer>		writeQueue;
	private Selector 				selector; 
	private SocketChannel 			channel;
	private ConnectionListener listener;

	private String 	host;
	private int 	port;

	/**
	 * Volatile because sendMessage and CommsManager read it from other threads.
	 */
	volatile ConnectionState	state;
	/**
	 * Doubles on each failed round while below 30000: 1000, 2000, 4000, 8000, 16000, 32000, then
	 * stays at 32000. A successful read resets it to 1000.
	 */
	long 			retryDelay;
	long 			lastActivityTime;

	/**
	 * type 1 registers the channel with value as interest ops; type 2 replaces the interest ops of
	 * the existing key.
	 */
	public class PendingOperation {
		public PendingOperation(int t, int v) {
			type = t;
			value = v;
		}

		public int type;
		public int value;
	}

	public NioClient(String hostAddress, int hostPort, ConnectionListener l) {
		pendingOps = new LinkedList<PendingOperation>();
		writeQueue = new LinkedList<ByteBuffer>();
		state = ConnectionState.Uninitialised;
		retryDelay = 1000;
		lastActivityTime = 0;

		host = hostAddress;
		port = hostPort;
		listener = l;
	}

	private void processSelectedKeys(WifiLock wifiLock) throws IOException {
		// Iterate over the set of keys for which events are available
		Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
		while (selectedKeys.hasNext()) {
			SelectionKey key = selectedKeys.next();
			// Removing the key from the selected set stops the next select from handing it back
			// again.
			selectedKeys.remove();
			if (!key.isValid()) continue;
			if (key.isConnectable()) {
				lastActivityTime = System.currentTimeMillis();
				handleConnectable(key, wifiLock);
				// A key that just finished connecting gets no read or write handling in the same
				// pass.
				continue;
			} else if (key.isReadable()) {
				lastActivityTime = System.currentTimeMillis();
				if (!handleReadable(key)) {
					// error or disconnection
					setConnectionState(ConnectionState.Disconnecting);
					return;
				}
				retryDelay = 1000;
			}
			if (key.isWritable()) 
				handleWritable(key);
		}
	}

	/**
	 * Synchronized because both the loop thread and close() on another thread call it. Once
	 * Closed, the state never changes again. The queues are cleared on Disconnecting or
	 * Disconnected even when that is already the state, and the listener is told only about real
	 * changes.
	 */
	private synchronized void setConnectionState(ConnectionState newState) {
		if (ConnectionState.Closed == state) {
			Log.d("RalrovexNioClient","trying to setConnectionState when Closed");
			return;
		}
		if (newState == ConnectionState.Disconnecting || newState == ConnectionState.Disconnected)
			clearQueues();
		if (state == newState) return;
		state = newState;
		listener.onConnectionStateChanged(state);
	}

	private void handleConnectable(SelectionKey key,WifiLock wifiLock) {
		SocketChannel ch = (SocketChannel)key.channel();
		try {
			if (ch.finishConnect())  {
				// Write interest comes first so anything already queued is flushed; handleWritable
				// switches to read interest once the queue is empty.
				key.interestOps(SelectionKey.OP_WRITE);
				setConnectionState(ConnectionState.Connected);
			} else {
				setConnectionState(ConnectionState.Disconnected);
			}
		} catch (IOException e) {
			e.printStackTrace();
			key.cancel();
			setConnectionState(ConnectionState.Disconnected);
		}
		// The wifi lock is acquired or released again after every connect attempt, depending on
		// DeviceUtils.
		if (DeviceUtils.shouldHoldWifiLock(listener.getContext()))
			wifiLock.acquire();
		else
			wifiLock.release();
	}

	private boolean handleReadable(SelectionKey key) throws IOException {
		SocketChannel ch = (SocketChannel)key.channel();
		// The reader stays attached to the key, so partial data is kept across selects; it is
		// created on the first read.
		SocketMessageReader reader = (SocketMessageReader)key.attachment();
		if (reader == null) {
			reader = new SocketMessageReader(ch);
			key.attach(reader);
		}
		// The outer loop refills until the reader reports nothing more to read; the inner loop
		// drains each complete message, calling onMessage then onFrameDone for it.
		while (true) {
			boolean moreToRead = reader.fillBuffer();
			while (true) {
				Messages.Message m = reader.readMessage();
				if (m == null) break;
				listener.onMessage(m);
				listener.onFrameDone();
			}
			if (!moreToRead) break;
		}
		return true;   
	}

	private void handleWritable(SelectionKey key) throws IOException {
		SocketChannel ch = (SocketChannel)key.channel();
		synchronized (writeQueue) {
			// Each buffer is written completely before the next one starts, so messages go out in
			// queue order.
			while (!writeQueue.isEmpty()) {
				ByteBuffer buf = writeQueue.get(0);
				while (buf.hasRemaining()) 
					ch.write(buf);
				writeQueue.remove(0);
			}
			if (writeQueue.isEmpty())
				key.interestOps(SelectionKey.OP_READ);
		}
	}

	/*
	 * Remove pending operations and items from the write queue if they have not been sent
	 * 
	 */
	public void clearQueues() {
		synchronized (pendingOps) {
			pendingOps.clear();
		}
		synchronized (writeQueue) {
			writeQueue.clear();
		}
	}

	public boolean sendMessage(Messages.Message message) {
		// Messages are queued only while Connected; otherwise nothing is queued and false is
		// returned. Locks are taken in the order pendingOps then writeQueue.
		if (state == ConnectionState.Connected) {
			synchronized (pendingOps) {
				pendingOps.add(new PendingOperation(2, SelectionKey.OP_WRITE));
				synchronized (writeQueue) {
					BinaryMessage.Message m;
					try {
						m = (BinaryMessage.Message)message;
						// message body plus a 4-byte length field
						ByteBuffer buf = ByteBuffer.wrap(new byte[m.getSize()+4]);
						// write fills the buffer from position zero; the flip after it sets the
						// limit to the bytes written so handleWritable sends only those.
						m.write(buf);
						((Buffer) buf).flip();
						writeQueue.add(buf);
					} catch (Exception e) {
						// A message that is not a BinaryMessage.Message or fails to serialize is
						// logged and left out, but the write-interest change stays queued and true
						// is still returned.
						e.printStackTrace();
					}
				}
			}
			// Wakes a blocked select so the pending interest change is applied without waiting for
			// the timeout.
			selector.wakeup();
			return true;
		} else
			return false;
	}

	public void close() {
		// Closed freezes the state and ends the loop; the reset of ownerThreadId below also makes
		// the loop exit at its owner check.
		setConnectionState(ConnectionState.Closed);
		selector.wakeup();
		ownerThreadId = 0;
	}

	public int getConnectTimeout() {
		// 300000 ms, used both as the socket timeout and as the idle limit for a connected socket.
		return 5 * 60 * 1000;
	}

	public void run()  {
		retryDelay = 1000;
		
		// The newest thread claims ownership; any older loop then sees a different id and exits.
		ownerThreadId = Thread.currentThread().getId();
		threadCount++;
		Log.d("Ralrovex",
				"Thread:" + Thread.currentThread().getId() + " started, current thread count:" + threadCount);
		Log.d("Ralrovex",
				"RalrovexNioClient:" + System.identityHashCode(this) + " , GPSService:"
						+ System.identityHashCode(this.listener));
		setConnectionState(ConnectionState.Disconnected);
		
		WifiLock wifiLock = null;
		try { 
			WifiManager wm = (WifiManager) listener.getContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Ralrovex");
			// Not reference counted, so one release undoes any number of acquires made in
			// handleConnectable.
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
			lastActivityTime = System.currentTimeMillis();

			while (true) {
				if (Thread.currentThread().isInterrupted()) break;

				if (state == ConnectionState.Disconnected) {
					lastActivityTime = System.currentTimeMillis();
					try {
						setConnectionState(ConnectionState.Connecting);
						// A fresh selector and channel are opened for each attempt; the teardown
						// below closes the previous pair.
						selector = SelectorProvider.provider().openSelector();
						channel = SocketChannel.open();
						channel.configureBlocking(false);
						channel.socket().setTcpNoDelay(true);
						channel.socket().setSoTimeout(getConnectTimeout());
						channel.register(selector,SelectionKey.OP_CONNECT);
						// In non-blocking mode this returns at once; completion arrives as
						// OP_CONNECT and is handled in handleConnectable.
						channel.connect(new InetSocketAddress(host,port));
					} catch (Exception e) {
						Log.e("NioClient","Exception at point 1");
						e.printStackTrace();
						setConnectionState(ConnectionState.Disconnected);
					}
				}
				if (state != ConnectionState.Disconnected) {
					try {
						// Pending interest changes wait until the connect has completed so they
						// cannot replace OP_CONNECT.
						if (ConnectionState.Connecting != state)
							synchronized (pendingOps) {
								Iterator<PendingOperation> it = pendingOps.iterator();
								while (it.hasNext()) {
									PendingOperation op = it.next();
									switch (op.type) {
									case 1:
										// Register the channel
										channel.register(selector,op.value);
										break;
									case 2:
										// Change the interests on the socket
										SelectionKey key = channel.keyFor(selector);
										key.interestOps(op.value);
										break;
									}
								}
								pendingOps.clear();
							}

						if (this.state != ConnectionState.Disconnecting)
							if (this.state == ConnectionState.Connecting) 
								selector.select(5000);
							else {
								// Idle timeout: if the last connect or read was 200000 ms ago,
								// select waits at most 100000 ms; at 300000 ms or more the
								// connection moves to Disconnecting. Writes do not update
								// lastActivityTime.
								long timeout = getConnectTimeout() - (System.currentTimeMillis() - this.lastActivityTime);
								if (timeout <= 0) {
									Log.d("Ralrovex","Set state disconnecting 2");
									setConnectionState(ConnectionState.Disconnecting);
								} else 
									selector.select(timeout);
							}

						// Disconnecting skips key handling and goes straight to the teardown
						// below.
						if (state == ConnectionState.Connecting || state == ConnectionState.Connected || state == ConnectionState.Closed) {
							// Work back the list of keys
							processSelectedKeys(wifiLock);
						}
					} catch (Exception e) {
						Log.e("NioClient","Exception at point 4");
						e.printStackTrace();
						Log.d("Ralrovex","Set state disconnecting 3");
						setConnectionState(ConnectionState.Disconnecting);
					} 
				}
				// Runs for every state other than Connected, including Connecting after a 5 s
				// select with no connect event, so each connect attempt lasts about 5 s before
				// backoff.
				if (state != ConnectionState.Connected) {
					try {
						// Flush any pending writes, then close the connection. A refused connect has
						// already cancelled its key.
						SelectionKey key = channel.keyFor(selector);
						if (key.isValid())
							key.interestOps(SelectionKey.OP_WRITE);
						selector.select(500);
						processSelectedKeys(wifiLock);
						// If the sleep is interrupted, the interrupt flag is set again so the
						// loop's interrupt check ends it.
						try { Thread.sleep(500); } catch (Exception e) { Thread.currentThread().interrupt(); }
						selector.close();
						channel.close();
					} catch (Exception e) {
						Log.e("NioClient","Exception at point 2");
						e.printStackTrace();
					} finally {
						// In finally so the state returns to Disconnected even if teardown throws;
						// when Closed this call does nothing and the backoff is skipped.
						setConnectionState(ConnectionState.Disconnected);
						if (ConnectionState.Disconnected == state && !Thread.currentThread().isInterrupted()) {
							try {
								if (retryDelay < 30000) retryDelay*=2;
								Thread.sleep(retryDelay);
								Log.e("NioClient","sleeppasin "+retryDelay);
							} catch (Exception e) {
								Log.e("NioClient","Exception at point 3");
								e.printStackTrace();
								Thread.currentThread().interrupt();
							}
						}
					}
				}
				// terminate if this thread is no longer the owning thread
				if (Thread.currentThread().getId() != ownerThreadId) {
					threadCount--;
					Log.d("NioClient", "exit zombie thread:"+Thread.currentThread().getId());

					Log.d("Ralrovex",
							"Thread:" + Thread.currentThread().getId() + " exits, threads left:"
									+ threadCount);

					return;
				}
				if (ConnectionState.Closed == state) break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reached on every exit from the try, including the owner-check return.
			if (null != wifiLock) 
				wifiLock.release();
		}
		// Makes the state Closed after an exit caused by an interrupt; it has no effect if the
		// state is already Closed.
		setConnectionState(ConnectionState.Closed);
		threadCount--;
		Log.d("Ralrovex",
				"Thread:" + Thread.currentThread().getId() + " exits, threads left:" + threadCount);
	}
}
