/*
 * Posts one feedback record as XML over HTTP on a background thread and reports the outcome to
 * onResult on the main thread. uploadFeedback sets feedback.sent to true only for a 200, 201 or
 * 202 response, and to false for any other status or an exception. It returns the same object,
 * which onPostExecute or onCancelled passes on.
 */
package com.ralrovex.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class FeedbackUploadTask extends AsyncTask<GeoUtils.Feedback, Integer, GeoUtils.Feedback> {

    Context context;

    public FeedbackUploadTask(Context context) {
        this.context = context;
    }

    /**
     * Only the first argument is sent; any others are ignored.
     */
    protected GeoUtils.Feedback uploadFeedback(GeoUtils.Feedback... feedbacks) {

        HttpURLConnection connection = null;
        GeoUtils.Feedback feedback = feedbacks[0];

        try {
            // The system property ralrovex.feedback.url overrides the default endpoint.
            URL url = new URL(System.getProperty("ralrovex.feedback.url", "https://aineistopalaute.maanmittauslaitos.fi/api/v1/palaute"));
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            connection.setRequestMethod("POST");
            // Both timeouts are 30 seconds, so a stalled server ends as a failed upload rather
            // than a task that never finishes.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            StringWriter xmlWriter = GeoUtils.buildXml(feedback);

            OutputStreamWriter output = new OutputStreamWriter(connection.getOutputStream(),"utf-8");
            output.write(xmlWriter.toString());
            output.flush();
            output.close();

            // The response body is only collected for the debug log below.
            StringBuilder buf = new StringBuilder();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED || code == HttpURLConnection.HTTP_CREATED) {
                BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                String str;
                while ((str = input.readLine()) != null) {
                    buf.append(str + "\n");
                }
                input.close();
                feedback.sent = true;
                Log.d("Ralrovex", "EME returned: " + buf.toString());
            } else {
                Log.d("Ralrovex", "EME error: " + code + " message:" + connection.getResponseMessage());
                feedback.sent = false;
            }
        }
        catch (Exception ex) {
            // Any failure, such as a bad URL, a timeout or a write error, marks the item unsent so
            // the caller can retry it.
            feedback.sent = false;
        }
        finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on every path.
                connection.disconnect();
            }
        }
        return feedback;
    }

    abstract void onResult(GeoUtils.Feedback result);

    protected void finishUpload(GeoUtils.Feedback result) {
        // Both end paths drop the context before calling onResult, so a finished task no longer
        // holds it.
        context = null;
        this.onResult(result);
    }

    protected void abortUpload(GeoUtils.Feedback result) {
        context = null;
        this.onResult(result);
    }

    @Override
    protected GeoUtils.Feedback doInBackground(GeoUtils.Feedback... feedbacks) {
        return uploadFeedback(feedbacks);
    }

    @Override
    protected void onCancelled(GeoUtils.Feedback result) {
        abortUpload(result);
    }

    @Override
    protected void onPostExecute(GeoUtils.Feedback result) {
        finishUpload(result);
    }

    @Override
    protected void onPreExecute() {
    }
}
