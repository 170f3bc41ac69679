/*
 * Sends one text message to a list of phone numbers in turn and reports the outcome to the
 * subclass through onSendStatus. send takes the first number, acquires a partial wake lock and
 * calls sendMessage, which hands the split message to SmsManager. sentReceiver, fired by the
 * system's sent broadcast, then either moves to the next number or arms RetryTimer to call
 * sendMessage again. The receivers are registered in the constructor and must be released with
 * destroy.
 */
package com.ralrovex.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

abstract public class SmsSender {
	private final Context context;
	/**
	 * TryingAgain may be reported several times before a single final Success or Failure.
	 */
	public enum SendStatus {
		Uninitialised(-1),
		Success(0),
		TryingAgain(1),
		Failure(2);
		
		private final int code;
		SendStatus(int code) {
			this.code = code;
		}
	}
	
	private final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d("SMSSender", "SMS Sent " + intent.getLongExtra("SMSID", 0));
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Log.d("SMSSender", "SMS generic failure");
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Log.d("SMSSender", "SMS radio off");
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Log.d("SMSSender", "SMS null PDU");
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.d("SMSSender", "SMS no service");
					break;
			}
			
			// On success the sender moves through pendingNumbers and keeps the wake lock until the
			// last number reports, so Success is reported once for the whole list.
			if (Activity.RESULT_OK == getResultCode()) {
				if (!pendingNumbers.isEmpty()) {
					phoneNumber = pendingNumbers.remove(0);
					sendMessage();
				} else {
					wakeLock.release();
					onSendStatus(SendStatus.Success);
				}
			} else {
				// The window runs from sentTime, which is set once in send and not at each retry
				// or each new number. A failure 29 minutes in schedules another attempt 30 seconds
				// later, while one at 31 minutes ends the batch with Failure.
				if (System.currentTimeMillis() - sentTime > 1000 * 60 * 30) {	// 1/2 hour
					wakeLock.release();
					onSendStatus(SendStatus.Failure);
				} else {
					onSendStatus(SendStatus.TryingAgain);
					retryTimer.setDelay(1000 * 30);	// 30 seconds
				}
			}
		}		
	};
	private final BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d("SMSSender", "SMS delivered");
					break;
				case Activity.RESULT_CANCELED:
					Log.d("SMSSender", "SMS not delivered");
					break;		
			}
		}		
	};
	/**
	 * Each tick resends to the current phoneNumber through sendMessage; the delay comes from
	 * sentReceiver's setDelay call.
	 */
	public class RetryTimer extends PeriodicTimer {
		public RetryTimer(Context context) {
			super(context, "sms_sender_timer_message");
		}
		@Override
		protected boolean shouldContinue() {
			sendMessage();
			return false;
		}
	};
	
	private final RetryTimer retryTimer;
	private long sentTime = 0;	// time system first tried to send message
	private PowerManager.WakeLock wakeLock;
	private String message;
	private String phoneNumber;
	/**
	 * Numbers still waiting; phoneNumber holds the one in flight, which has already been removed
	 * from this list.
	 */
	private ArrayList<String> pendingNumbers = new ArrayList<String>();
	
	public SmsSender(Context c) {
		context = c;		
		context.registerReceiver(sentReceiver, new IntentFilter("RALROVEX_SENT_SMS"));
		context.registerReceiver(deliveredReceiver, new IntentFilter("RALROVEX_DELIVERED_SMS"));
		retryTimer = new RetryTimer(context);		
	}
	private boolean sendMessage() {
		boolean sent = false;
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
		Intent sentIntent = new Intent("RALROVEX_SENT_SMS");
		// SMSID carries sentTime, which sentReceiver only logs.
		sentIntent.putExtra("SMSID", sentTime);
		PendingIntent pSentIntent = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
		PendingIntent pDeliveredIntent = PendingIntent.getBroadcast(context, 0, new Intent("RALROVEX_DELIVERED_SMS"), 0);

        try {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts =  smsManager.divideMessage(message);
			for (int i = 0; i < parts.size(); i++) {
				// Only the last part reports, so each message moves on to the next number once.
				sentIntents.add(i, i == parts.size() - 1 ? pSentIntent : null);
				deliveredIntents.add(i, pDeliveredIntent);
			}
			smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliveredIntents);
			sent = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(context, "SMS sending failed...", Toast.LENGTH_SHORT).show();
			// A thrown exception ends the whole batch at once with Failure, without the half-hour
			// retry window that a failed sent broadcast gets.
			wakeLock.release();
			onSendStatus(SendStatus.Failure);
		} 
		return sent;
	}
	public void reset() {
		// should be safe to be called even if never sent a message
		sentTime = 0;
		// The lock is not reference counted, so one release undoes any number of acquires.
		if (wakeLock != null)
			wakeLock.release();
		pendingNumbers.clear();
		retryTimer.cancel();
	}
	abstract public void onSendStatus(SendStatus status);
	public boolean send(ArrayList<String> phoneNumbers, String message) {
		// Copies the caller's list so that removing numbers leaves it unchanged; the first number
		// is taken out here and the rest wait in pendingNumbers.
		pendingNumbers = new ArrayList<String>(phoneNumbers);
		phoneNumber = pendingNumbers.remove(0);
		this.message = message;
		sentTime = System.currentTimeMillis();
		// The lock is created once and reused by later calls to send.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ralrovex SMS");
			wakeLock.setReferenceCounted(false);		
		}
		wakeLock.acquire();
		return sendMessage();
	}
	/**
	 * Call last: it stops retries and unregisters the receivers added in the constructor.
	 */
	public void destroy() {
		reset();
		retryTimer.destroy();
		context.unregisterReceiver(sentReceiver);
		context.unregisterReceiver(deliveredReceiver);		
	}
}
