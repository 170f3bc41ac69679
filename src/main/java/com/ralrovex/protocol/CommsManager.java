/*
 * Abstract base for a protocol session that owns one NioClient running on its own thread, tracks
 * connection and session state, and keeps a shared list of peer devices built from user status
 * messages. connect() must run first: it creates the Handler that postToUi needs, so before that,
 * setConnectionStatus stores the status but never notifies the listener. NioClient calls back
 * through the ConnectionListener methods, and subclasses supply the protocol operations declared
 * abstract here. disconnect() closes the client and interrupts its thread, after which every
 * connection query reports Closed.
 */
package com.ralrovex.protocol;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ralrovex.common.GpsEventListener;
import com.ralrovex.common.GpsEventListener.ServiceEvent;
import com.ralrovex.common.GpsFix;
import com.ralrovex.common.TrackPoint;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CommsManager implements NioClient.ConnectionListener {

	/**
	 * The session state of the connection.
	 */
	public enum SessionState {
		Uninitialized(0),
		Login(1),
		PairingWaitingType(2),  
		Connected(3),
		LoggedIn(4),
		Error(5),  
		PairingWaitingGroupConfig(6),  
		PairingWaitingEnd(7),
		LoggedOut(8),
		LoginFailed(9),
		JoinFailed(10);	

		private final int code;

		SessionState(int value) {
			code = value;
		}
	}

	/**
	 * Representation of a peer device
	 */
	public static class Peer {
		/**
		 * Identity of a peer: equals and hashCode use only this field, so devices.indexOf in
		 * upsertDevice matches peers by id alone.
		 */
		public long		id;
		public int		type;
		public String	name;
		public String	address;
		public String	detail;
		public com.ralrovex.common.GpsFix	location;
		public Messages.UserStatus status;

		public Peer() {
			// Every new Peer starts with an all-zero fix, so location is not null until something
			// replaces it.
			location = new com.ralrovex.common.GpsFix(0.0, 0.0, 0.0,0,0.0,0);
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof Peer && ((Peer) o).id == id);
		}

		@Override
		public int hashCode() {
			return (int) id;
		}
	}

	NioClient 		 				client;
	Context 						context;
	protected GpsEventListener		listener;
	private Thread					thread;
	private ServiceEvent			connectionStatus;
	private SessionState 			sessionState;
	/**
	 * Holds the state that was current just before the session entered Error; only setSessionState
	 * updates it.
	 */
	private SessionState 			previousState;
	/**
	 * Guarded by synchronizing on the list itself; every method here that touches it takes that
	 * lock.
	 */
	private ArrayList<Peer>			devices;
	protected Handler	 			handler;

	abstract public CommsManager duplicate();
	
	public boolean	connect(String host,int port) {
		// A Handler built with no Looper binds to the calling thread's Looper, so listener
		// callbacks run on the thread that called connect, and that thread must have a Looper.
		handler = new Handler();
		this.client = new NioClient(host,port,this);
		this.thread = new Thread(this.client);
		this.thread.start();
		// Returns true once the thread is started; the outcome of the connection arrives later
		// through onConnectionStateChanged.
		return true;
	}

	CommsManager(Context ctx) {
		this.client = null;
		this.context = ctx;
		this.thread = null;
		this.connectionStatus = ServiceEvent.Offline;
		this.listener = null;
		this.sessionState = SessionState.Uninitialized;
		this.previousState = SessionState.Uninitialized;
		this.devices = new ArrayList<Peer>();
	}

	// this allows an interception point for subclasses
	protected void setSessionState(SessionState sessionState) {
		// Only the first entry into Error saves the old state: LoggedIn, then Error, then Error
		// again leaves previousState as LoggedIn.
		if (SessionState.Error == sessionState)
			if (SessionState.Error != this.sessionState) 
				this.previousState = this.sessionState;
		this.sessionState = sessionState;
	}

	abstract public void				removeGeoPoint(long groupId);
	abstract public void				sendPosition(String name,double latitude,double longitude);
	abstract public Messages.Emergency	sendEmergency(String message,GpsFix fix,Messages.HelpType helpType);
	abstract public void				sendUserStatus(String name,short role);
	abstract public void 				applyConfig(TrackPoint tp);
	abstract public void				setActivityMode(com.ralrovex.protocol.Messages.ActivityMode newState);

	abstract public long 				getLastUpdateTime();
	abstract public int					getPollInterval();
	abstract public long 				getGroupId();
	abstract public ArrayList<Messages.GeoPoint> getGeoPoints();
	abstract public ArrayList<com.ralrovex.protocol.Messages.Emergency> getEvents();
	abstract public void 				endPairing();
	abstract public Messages.Emergency 	endEmergency(long userId, int sequence);
	
	abstract public void resendEmergency(Messages.Emergency e);

	/******************/	
	/* Start Section */
	/******************/

	/** 
	 * Session end: logs out and closes the connection.
	 */
	abstract public void logout();

	/** 
	 * Asks the server for a new group.
	 */
	abstract public void startPairing();

	/**********************/
	/* Base Class Logic   */
	/**********************/

	// Cleanly shutdown and reset the connection.
	public void disconnect() {
		setSessionState(SessionState.Uninitialized);		
		try {
			if (this.client != null) {
				this.client.close();
				this.client = null;
			}
			if (this.thread != null) {
				this.thread.interrupt();
				this.thread = null;
			}
		} catch (Exception e) {
			Log.d("RalrovexComms", "Error : "+e);
		}
	}
	
	public NioClient.ConnectionState getConnectionState() {
		// A null client counts as Closed, so after disconnect isConnected, isActive and isReady
		// are all false.
		return (client != null) ? client.state : NioClient.ConnectionState.Closed; 
	}

	public boolean isConnected() {
		return NioClient.ConnectionState.Connected == getConnectionState();
	}
	
	// Is the session currently doing something useful
	public boolean isActive() {
		// True while the client is Disconnected, Connecting, Connected or Disconnecting, which
		// includes the retry backoff between attempts.
		return NioClient.ConnectionState.Closed != getConnectionState() && NioClient.ConnectionState.Uninitialised != getConnectionState();
	}
	

	// Is the session ready to receive instructions
	public boolean isReady() {
		// Requires the session to be exactly Connected; LoggedIn or any other session state makes
		// this false.
		return getConnectionState() == NioClient.ConnectionState.Connected && getSessionState() == SessionState.Connected;
	}

	// Has the session got to a state where it is not going to automatically recover
	public boolean hasError() {
		return this.sessionState == SessionState.Error;
	}

	/*
	 *  Find a device by its id.
	 */
	public Peer findDevice(long id) {
		// Linear scan under the list lock; returns null when no peer has the id.
		synchronized (devices) {
			Peer dev = null;
			Iterator<Peer> iterator = devices.iterator();
			while (iterator.hasNext()) {
				Peer p = iterator.next();
				if (p.id == id) {
					dev = p;
					break;
				}
			}
			return dev;
		}
	}

	protected void setConnectionStatus(final ServiceEvent status) {
		this.connectionStatus = status;
		postToUi(new Runnable() {
			@Override
			public void run() {				
				// The listener is read when the runnable runs on the handler thread, not when it
				// is posted, so a listener set in between still gets the event.
				if (null != listener) 
					listener.onServiceEvent(status);	    
			}
		});	   
	}

	protected void postToUi(final Runnable runner) {
		if (null != handler)
			handler.post(runner);
	}

	public void setListener(GpsEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Lets NioClient reach system services such as the wifi manager.
	 */
	@Override
	public Context getContext() {
		return this.context;
	}
	
	public SessionState getSessionState() {
		return this.sessionState;
	}

	public ArrayList<Peer> getDeviceList() {
		synchronized (devices) {
			// Returns a copy so callers can iterate without holding the lock; the Peer objects
			// themselves are shared, not copied.
			return new ArrayList<Peer>(devices);			
		}
	}

	public void clearDevices() {
		synchronized (devices) {
			devices.clear();
		}
	}

	public SessionState getPreviousSessionState() {
		return previousState;	
	}

	/**
	 * Builds a Peer from the message and looks it up by id. A known peer with status Removed is
	 * dropped and the new Peer is returned; any other status updates only name, type and status in
	 * place, leaving address and detail as they were. An unknown peer is added unless Removed, in
	 * which case it is returned but not stored.
	 */
	public Peer upsertDevice(Messages.UserStatusMessage message) {
		Peer dev = new Peer();
		dev.id = message.userId;
		dev.name = message.name;
		dev.type = message.role;
		dev.status = message.status;
		dev.address = message.photo;
		dev.detail = message.nickname;
		synchronized (devices) {
			int index = devices.indexOf(dev);
			if (index > -1) {
				Peer existing = devices.get(index);
				// A Removed status takes the device off the list.
				if (dev.status == Messages.UserStatus.Removed) {
					devices.remove(index);
					existing = dev;
				} else {
					existing.name = dev.name;
					existing.type = dev.type;
					existing.status = dev.status;
				}
				dev = existing;
			} else 
				if (dev.status != Messages.UserStatus.Removed)
					devices.add(dev);
			return dev;
		}
	}


}
