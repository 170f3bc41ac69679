/*
 * Runs a bound Android service that downloads map areas one at a time, part by part, and extracts
 * each part into the area's folder. Callers bind through LocalBinder, add requests with enqueue,
 * and watch progress through a single ProgressListener. The queue and currentTask are shared state
 * changed on the main thread. startNextDownload pops the next request into a DownloadTask on a
 * single-thread executor, and that task's completion callbacks clear currentTask and start the
 * next one, so at most one task runs at a time. The service stops itself once it has no queued or
 * running work and no listener attached.
 */
package com.ralrovex.common;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RalrovexDownloadService extends Service {

    /**
     * A single worker thread means submitted tasks run strictly in sequence.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a task is pending or running; it is cleared only in the task's finish and
     * cancel callbacks, which is what lets startNextDownload begin the next request.
     */
    DownloadTask currentTask = null;
    /**
     * Pending requests in arrival order; a request is popped off when its task is created, so
     * isQueued no longer sees the running one.
     */
    LinkedList<DownloadRequest> queue = new LinkedList<DownloadRequest>();
    private NotificationManager notificationManager;
    private ProgressListener listener = null;

    private final IBinder binder = new LocalBinder();
    private int notificationId = 343223415;
    boolean active = false;


    private void initialize() {

    }

    private void onListenerChanged() {

    }


    private void resetState() {

    }


    /**
     * A new task starts only when none is running. Otherwise the request waits in the queue; the
     * else branch is reached in that case too, but stopIfIdle does nothing while hasWork is true.
     */
    private void startNextDownload() {

        if (null == currentTask && queue.size() > 0) {
            currentTask = new DownloadTask(getBaseContext(), queue.pop());
            currentTask.executeOnExecutor(executor);
        } else {
            stopIfIdle();
        }
    }

    /**
     * An attached listener keeps the service alive, so a bound screen can still read state after
     * every download has finished.
     */
    private void stopIfIdle() {

        if (!hasWork() && listener == null) {
            stopSelf();
        }
    }

    public void detachListener() {

        resetState();

        listener = null;

    }


    public void attachListener(ProgressListener l) {

        listener = l;
        onListenerChanged();
    }



    /**
     * While a download runs, this only queues the request, which starts when the current task
     * ends. Duplicate requests for the same area are not filtered.
     */
    public void enqueue(MapDownloads.MapEntry pack, String path) {

        queue.add(new DownloadRequest(pack, path));

        startNextDownload();

    }


    public boolean isDownloading(MapDownloads.MapEntry pack) {

        // Areas are matched by areaId only, so a different MapEntry object for the same area also
        // counts.
        return null != currentTask && currentTask.request.target.areaId == pack.areaId;
    }

    public double getProgress() {

        // -1.0 means nothing is downloading; otherwise it is the last percentage the running task
        // published.
        return null!=currentTask ? currentTask.progress : -1.0d;

    }

    public boolean isQueued(MapDownloads.MapEntry pack) {

        boolean queued = false;

        for (int i = 0; i < queue.size(); i++) {

            if (queue.get(i).target.areaId == pack.areaId) {
                queued = true;
                break;
            }
        }

        return queued;
    }


    public boolean hasWork() {

        return queue.size() > 0 || null != currentTask;

    }


    public void cancelDownload(MapDownloads.MapEntry pack) {

        if (null != currentTask
                && currentTask.request.target.areaId == pack.areaId) {

            // cancel(true) may interrupt the worker thread; the download loop exits at its next
            // isCancelled check, and onCancelled then moves the queue on.
            currentTask.cancel(true);
        }

        for (int i = 0; i < queue.size(); i++) {

            if (queue.get(i).target.areaId == pack.areaId) {

                queue.remove(i);

                // Stepping the index back after a removal makes the loop check the element that
                // shifted into slot i; for example, with matches at 0 and 1, both are removed.
                i--;
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Reports true if any running service has both this app's package name and this class's name.
     */
    public static boolean isServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;
        for (int i = 0; i < serviceList.size(); i++) {
            if (context.getPackageName().equals(serviceList.get(i).service.getPackageName())
                    && RalrovexDownloadService.class.getCanonicalName()
                    .equals(serviceList.get(i).service.getClassName())) {
                isRunning = true;
            }
        }


        return isRunning;
    }

    @Override
    public void onCreate() {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        initialize();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service if its process is killed; the
        // intent itself is not read.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {

        notificationManager.cancel(notificationId);
        // shutdown stops the executor from accepting new tasks but lets a running one continue.
        executor.shutdown();

    }

    @Override
    public boolean onUnbind(Intent intent) {

        stopIfIdle();

        return false;//rebind not required
    }

    /**
     * Gives an in-process client direct access to the service object after binding.
     */
    public class LocalBinder extends Binder {
        RalrovexDownloadService getService() {
            return RalrovexDownloadService.this;
        }
    }

    public interface ProgressListener {

        public enum ProgressEvent {
            Progress
        }

        void onEvent(ProgressEvent e);

    }


    private static class DownloadRequest {
        public MapDownloads.MapEntry target;
        public String path;

        DownloadRequest(MapDownloads.MapEntry target, String path) {

            this.target = target;
            this.path = path;
        }
    }

    /**
     * Downloads every part of one area. doInBackground runs on the executor thread, and the
     * callbacks that change the service's shared state run on the main thread. Its result is 0 or
     * the last code returned by download.
     */
    private class DownloadTask extends AsyncTask<Void, Double, Integer> {


        private PowerManager.WakeLock mWakeLock;
        private Context context;
        public DownloadRequest request;
        public double progress = 0.0;
        /**
         * Counts connection failures across all parts of this task and is reset only when a part
         * downloads successfully.
         */
        private int failureCount = 0;

        public DownloadTask(Context context, DownloadRequest request) {
            this.context = context;
            this.request = request;
        }


        private void dispatchEvent(ProgressListener.ProgressEvent e) {

            if (listener != null)
                listener.onEvent(e);
        }

        /**
         * Returns false on any IOException, including one partway through; entries already written
         * stay on disk.
         */
        private boolean unzip(String targetDir, String zipFilePath) {

            boolean status = true;
            ZipInputStream zis = null;
            FileOutputStream fos = null;

            try {

                int BUFFER = 1024;
                String filename;

                FileInputStream fis = new FileInputStream(zipFilePath);
                zis = new ZipInputStream(
                        new BufferedInputStream(fis));
                ZipEntry zipEntry;
                String basePath = new File(targetDir).getCanonicalPath();

                byte[] buffer = new byte[BUFFER];
                int len;

                while ((zipEntry = zis.getNextEntry()) != null) {

                    filename = zipEntry.getName();

                    // Entries whose resolved path falls outside targetDir are skipped. Names are
                    // appended to targetDir directly, so targetDir needs a trailing separator, or
                    // every entry fails this check.
                    if (!isInside(basePath, new File(targetDir + filename))) {
                        zis.closeEntry();
                        continue;
                    }

                    if (zipEntry.isDirectory()) {
                        new File(targetDir + filename).mkdirs();
                        continue;
                    }

                    // Opened in append mode, so any existing file content is extended rather than
                    // replaced.
                    fos = new FileOutputStream(targetDir
                            + filename, true);

                    while ((len = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    zis.closeEntry();
                }

                zis.close();

            } catch (IOException e) {
                e.printStackTrace();
                status = false;
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                    if (zis != null)
                        zis.close();
                } catch (IOException ignored) {
                }
            }
            return status;
        }

        private boolean isInside(String basePath, File file) throws IOException {
            String filePath = file.getCanonicalPath();
            // Adding the separator stops a sibling path such as /maps2/x from counting as inside
            // /maps.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        }


        /**
         * Writes one part to path. Returns 0 on success; -2 on a DNS failure or after more than
         * 120 connection failures; -1 otherwise, which covers non-200 responses and other
         * exceptions.
         */
        int download(MapDownloads.MapEntry pack, int part, String path) {


            int response = -1;
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;


            try {

                URL url = new URL(MapDownloads.getPartUrl(pack, part));

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(path);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }

                    response = 0;

                }

            } catch (UnknownHostException e) {//DNS ERROR

                Log.d("RalrovexDownloadService", "e:" + e.toString());
                response = -2;

            } catch (ConnectException e) {//NETWORK NOT FOUND

                response = -1;
                Log.d("RalrovexDownloadService", "e:" + e.toString());

                failureCount++;

                // With the 5 second pause before each retry in doInBackground, 120 failures take
                // about 10 minutes.
                if (failureCount > 120)//stop if more than 10 min disconnected
                    response = -2;

            } catch (Exception e) {

                Log.d("RalrovexDownloadService", "e:" + e.toString());
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();

                    if (null != connection) {
                        connection.disconnect();
                    }

                } catch (Exception ignored) {
                    Log.d("RalrovexDownloadService", "ignored:" + ignored.toString());

                }
            }

            if (response == 0)
                failureCount = 0;

            return response;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // Released in onFinished or onCancelFinished, whichever ends the task.
            mWakeLock.acquire();

        }


        @Override
        protected Integer doInBackground(Void... params) {


            MapDownloads.MapEntry pack = request.target;
            int ret = 0;
            // countParts is called again after every attempt. -1 is treated as part 0, any lower
            // value ends the task at once with 0, and the loop runs while the result stays above
            // -1.
            int part = MapDownloads.countParts(pack, request.path);

            if (part == -1)
                part = 0;

            if (part < -1)
                return ret;


            // Every part reuses the same cache file, which is deleted after each attempt.
            String path = context.getCacheDir() + "/map.part";


            while (part > -1 && !isCancelled()) {

                try {
                    ret = download(pack, part, path);

                    // On success the part is extracted, and progress is published from the part
                    // index. For example, part 3 of a 104857600-byte area gives 3 * 16777216 * 100
                    // / 104857600 = 48.0 percent. Any failure other than -2 waits 5 seconds and
                    // then retries.
                    if (ret == 0) {

                        unzip(request.path, path);

                        // parts are 16 MiB each
                        publishProgress(part * 16777216L * 100.0 / pack.size);

                    } else if (-2 != ret) {

                        Thread.sleep(5 * 1000);//sleep 5 seconds before retrying
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }


                new File(path).delete();


                // -2 ends the loop, and onFinished then clears the whole queue.
                if (-2 == ret) {
                    break;
                }


                part = MapDownloads.countParts(pack, request.path);

            }

            return ret;
        }

        /**
         * Not an AsyncTask override: onProgressUpdate forwards here on the main thread, and the
         * stored value is what getProgress returns.
         */
        protected void onProgress(Double... progress) {
            super.onProgressUpdate(progress);

            this.progress = progress[0];

            dispatchEvent(ProgressListener.ProgressEvent.Progress);
        }

        protected void onFinished(Integer ret) {

            mWakeLock.release();

            dispatchEvent(ProgressListener.ProgressEvent.Progress);

            // currentTask must be cleared before startNextDownload, or the next request would
            // never start.
            currentTask = null;

            if (-2 == ret) {//if network error, no further retries in queue.

                // A fatal network error drops every pending request and tells the user, rather
                // than trying the remaining ones.
                queue.clear();

                Toast.makeText(RalrovexDownloadService.this, getString(ResourceIds.string.error_in_internet_connection), Toast.LENGTH_LONG).show();

                dispatchEvent(ProgressListener.ProgressEvent.Progress);

            } else {

                startNextDownload();

                dispatchEvent(ProgressListener.ProgressEvent.Progress);

                // Only runs that did not end with -2 broadcast their area id.
                AreaDownloadReceiver.broadcastAreaId(RalrovexDownloadService.this,request.target.areaId);

            }

        }

        /**
         * Runs instead of onFinished after a cancel. The cancelled area is not broadcast, and the
         * queue carries on with the next request.
         */
        protected void onCancelFinished(Integer ret) {

            mWakeLock.release();

            dispatchEvent(ProgressListener.ProgressEvent.Progress);

            currentTask = null;

            startNextDownload();

            dispatchEvent(ProgressListener.ProgressEvent.Progress);

        }

        @Override
        protected void onProgressUpdate(Double... values) {
            onProgress(values);
        }

        @Override
        protected void onPostExecute(Integer ret) {

            onFinished(ret);
        }

        @Override
        protected void onCancelled(Integer ret) {
            onCancelFinished(ret);
        }
    }
}
