package com.ralrovex.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Abstract repeating timer that calls shouldContinue once per period. Delays over a minute go
 * through AlarmManager broadcasts, which this receiver gets back. Shorter delays go through a
 * Handler. The next period is scheduled only when shouldContinue returns true.
 */
public abstract class PeriodicTimer extends BroadcastReceiver implements Runnable {
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private Context context;
    private final String action;
    private Intent intent;
    protected long delay = 0;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the timer must be
     * created on a thread that has one.
     */
    private Handler handler = new Handler();

    /**
     * Constructor.
     *
     * @param context The application context.
     * @param action The intent action to use with the broadcast receiver.
     */
    public PeriodicTimer(Context context, String action) {
        this.action = action;
        intent = new Intent(this.action);
        this.context = context;

        // Registers for its own action so the alarm broadcast comes back to onReceive. destroy
        // must be called to unregister it.
        context.registerReceiver(this, new IntentFilter(this.action));

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void scheduleAlarm() {
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action, so only one
        // alarm is outstanding. The reference is kept so cancel can remove it.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // From API 19 plain set is inexact, so setExact is used there. From API 23
        // setExactAndAllowWhileIdle also fires while the device is idle.
        if (Build.VERSION.SDK_INT < 19) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,  SystemClock.elapsedRealtime() + delay, alarmIntent);
        } else if (Build.VERSION.SDK_INT < 23) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,  SystemClock.elapsedRealtime() + delay, alarmIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,  SystemClock.elapsedRealtime() + delay, alarmIntent);
        }
    }

    /**
     * Gets the timer delay.
     *
     * @return The timer delay.
     */
    public long getDelay() {
        return delay;
    }

    /**
     * Sets the timer delay and restarts the timer. Delays over a minute use the
     * alarm manager, shorter ones a handler.
     * @param delay The new delay.
     */
    public void setDelay(long delay) {
        // Clears both the handler and the alarm, so switching between the two paths leaves nothing
        // running from the old delay.
        cancel();

        this.delay = delay;
        // Exactly 60000 ms still uses the handler. A delay of 0 posts the handler run immediately.
        if (delay > 60000L) {
            scheduleAlarm();
        } else {
            handler.postDelayed(this, delay);
        }
    }

    public void restart() {
        setDelay(this.delay);
    }

    /**
     * Should be overridden by subtypes to determine whether processing should continue in
     * the run function and whether the alarm should be rescheduled again.
     *
     * @return boolean value
     */
    protected abstract boolean shouldContinue();

    /**
     * Cancels the alarm.
     */
    public void cancel() {
        handler.removeCallbacks(this);
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    public void destroy() {
        cancel();
        context.unregisterReceiver(this);
    }

    /**
     * The onReceive method for the broadcast receiver which will handle the intent broadcast
     * by the alarm manager.
     *
     * @param context The onReceive method context.
     * @param intent The received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms are one-shot, so the period continues only by rescheduling here.
        if (shouldContinue()) {
            // Reschedule the alarm.
            scheduleAlarm();
        }
    }

    @Override
    public void run() {
        if (shouldContinue()) {
            handler.postDelayed(this, delay);
        }
    }
}
