package com.ralrovex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous task used to validate the currently installed against the
 * current version available at the public location.
 *
 */
public class UpdateChecker extends AsyncTask {
    Activity activity;
    String packageName;

    /**
     * Create a new update task for the calling activity instance.
     */
    public UpdateChecker(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Check the preferences for the last update.
     *
     * @return True if more than updateDays days have passed since the last
     * recorded check. If no check has been recorded, the result is true.
     */
    public static boolean isCheckDue(Context context, long updateDays) {
        // With no check recorded, "time" defaults to 0, so the gap spans the whole epoch and the
        // check is due.
        SharedPreferences prefs = context.getSharedPreferences("update_settings", 0);
        Date lastCheck = new Date(prefs.getLong("time", 0));
        long diff = new Date().getTime() - lastCheck.getTime();
        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
        // Whole days, rounded down, must exceed updateDays. With 7, a gap of 7 days 23 hours is
        // not due and 8 days is. A clock set back makes the gap negative, so nothing is due.
        return diffDays > updateDays;
    }

    /**
     * Drop the reference to the activity once the task has been cancelled.
     */
    protected void clearActivity(Integer result) {
        activity = null;
    }

    /**
     * Download the version information for comparison, perform on a separate
     * thread.
     *
     * @param params Irrelevant.
     * @return 1 if an update is available, 0 otherwise, -1 if the check
     * failed.
     */
    protected Integer checkVersion(Void... params) {
        try {
            URL url = new URL(
                    System.getProperty("ralrovex.update.url", "http://www.exampleapp.example/update/") + packageName);
            // The body must be the bare version code. It is read whole in 50-byte chunks and
            // decoded with the platform default charset.
            InputStream in = url.openConnection().getInputStream();
            BufferedInputStream bin = new BufferedInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[50];
            int len = 0;
            while ((len = bin.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            bin.close();
            String version = new String(out.toByteArray());

            int current = activity.getPackageManager().getPackageInfo(
                    packageName, 0).versionCode;

            // Integer.valueOf rejects surrounding whitespace such as a trailing newline. That and
            // every other failure, including network errors, lands in the catch and yields -1.
            if (Integer.valueOf(version) > current) {
                // A cancelled task reports 0 so no dialog is offered.
                if (isCancelled())
                    return 0;
                else
                    return 1;
            } else {
                return 0;
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Update the last update time to now and display the notification if
     * applicable - runs on UI thread.
     *
     * @param result 1 if an update is available, 0 otherwise, -1 if the
     *               check failed.
     */
    protected void handleResult(Integer result) {
        // Only a completed check (0 or 1) records the time. After -1 the old time stays, so the
        // next isCheckDue call lets the check be retried.
        if (result > -1) {
            SharedPreferences prefs = activity.getSharedPreferences(
                    "update_settings", 0);
            SharedPreferences.Editor edit = prefs.edit();
            // record check time
            edit.putLong("time", new Date().getTime());
            edit.commit();
        }
        if (result == 1 && !isCancelled()) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.update_available_title))
                    .setMessage(
                            activity.getString(R.string.update_available_text))
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    StorageUtil.openStorePage(activity);
                                }
                            })
                    .setNegativeButton(R.string.later,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkVersion();
    }

    @Override
    protected void onCancelled(Object result) {
        // AsyncTask calls this instead of onPostExecute after cancel, so no time is recorded and
        // no dialog shown. result may be null here.
        clearActivity((Integer) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so packageName is set before checkVersion
        // builds the URL.
        packageName = activity.getPackageName();
    }

}
