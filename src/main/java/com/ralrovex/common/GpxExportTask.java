/*
 * Exports one saved record as GPX in the background and mails the result. onPreExecute shows the
 * host's busy indicator, doInBackground writes the record through StorageUtil using the host's map
 * store, and onPostExecute hides the indicator and then opens an email with the GPX text or shows
 * an error toast. The task must be executed with a PoiDatabase.PoiRecord as its first argument.
 */
package com.ralrovex.common;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.StringWriter;
import java.util.ArrayList;

public class GpxExportTask extends AsyncTask {
    MapHost host;

    public GpxExportTask(MapHost host) {
        super();
        this.host = host;
    }

    /**
     * Only params[0] is exported, wrapped in a one-element list; further arguments are ignored and
     * an empty array throws.
     */
    protected StringWriter exportTrack(PoiDatabase.PoiRecord... params) {
        PoiDatabase.PoiRecord current = params[0];
        ArrayList<PoiDatabase.PoiRecord> records = new ArrayList<PoiDatabase.PoiRecord>();
        records.add(current);
        return StorageUtil.writeGpx(host.getMapStore(), records);
    }

    protected void sendResult(StringWriter result) {
        host.hideBusy();
        // A null result from writeGpx leads to the toast instead of an email.
        if (result != null) {
            String subject = host.getContext().getString(R.string.gpxEmailTitle);
            String message = host.getContext().getString(R.string.gpxEmailBody);
            String filename = "exampleapp" + StorageUtil.timestamp() + ".gpx";
            StorageUtil.sendEmail(host.getContext(), subject, message,
                    filename, result.toString());
        } else {
            Toast.makeText(host.getContext(), "Error!", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    protected void cancelExport(StringWriter result) {
        host.hideBusy();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return exportTrack((PoiDatabase.PoiRecord) params[0]);
    }

    @Override
    protected void onCancelled(Object result) {
        cancelExport((StringWriter) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        sendResult((StringWriter) result);
    }

    @Override
    protected void onPreExecute() {
        // Paired with hideBusy: AsyncTask runs exactly one of onPostExecute and onCancelled, and
        // each calls hideBusy once.
        host.showBusy();
    }
}
