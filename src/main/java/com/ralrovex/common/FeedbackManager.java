/*
 * Queues feedback for upload and retries each item until an upload succeeds. submit saves the
 * record to FeedbackDatabase and starts one FeedbackUploadTask, and items that arrive meanwhile
 * wait in pending. Each result either marks the row sent and calls processNext, or puts the item
 * back and arms RetryTimer. A partial wake lock is taken with each upload start and freed once no
 * upload runs and pending is empty, or by releaseWakeLock.
 */
package com.ralrovex.common;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;

public class FeedbackManager {

    private final Context context;
    FeedbackDatabase database;
    /**
     * Used as a stack: processNext takes the last element, so the newest waiting item goes first.
     */
    ArrayList<GeoUtils.Feedback> pending = new ArrayList<>();
    FeedbackUploadTask uploadTask = null;
    private PowerManager.WakeLock wakeLock;
    private final RetryTimer retryTimer;

    /**
     * Returning false makes each retry fire once; only a failed upload or processNext arms it
     * again.
     */
    public class RetryTimer extends PeriodicTimer {

        public RetryTimer(Context context) {
            super(context, "mml_feedback_retry_timer_message");

        }

        @Override
        protected boolean shouldContinue() {
            processNext();
            return false;
        }

    }

    public FeedbackManager(Context context) {
        this.context = context;
        retryTimer = new RetryTimer(this.context);
        database = new FeedbackDatabase(context);
        // Rows left unsent by earlier runs are loaded here but only uploaded when processNext or
        // the retry timer runs.
        pending = database.getUnsentFeedback();
    }

    private void startUpload(GeoUtils.Feedback feedback) {
        if (uploadTask == null) {
            uploadTask = new FeedbackUploadTask(context) {
                @Override
                void onResult(GeoUtils.Feedback feedback) {
                    uploadTask = null;
                    if (feedback.sent) {
                        // Upload successful, mark it sent
                        database.markSent(feedback.id);
                        processNext();
                    } else {
                        // Upload failed, add to pending again
                        pending.add(feedback);
                        // 300000 ms is five minutes, above the 60000 ms limit in
                        // PeriodicTimer.setDelay, so the retry uses the alarm manager, and
                        // setDelay first cancels any earlier pending retry.
                        retryTimer.setDelay(300000L);
                    }
                    // processNext above may have started the next upload, which keeps the lock.
                    if (pending.isEmpty() && wakeLock != null && uploadTask == null) {
                        wakeLock.release();
                    }
                }
            };
            uploadTask.execute(feedback);
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ralrovex MMLFeedback");
                // Not reference counted, so a single release frees the lock however many times
                // acquire ran.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } else {
            pending.add(feedback);
        }
    }

    /**
     * Saving first gives the feedback its id, which markSent needs after a successful upload.
     */
    public void submit(GeoUtils.Feedback feedback) {
        database.saveFeedback(feedback);
        startUpload(feedback);
    }

    public boolean hasPending() {
        return uploadTask != null || !pending.isEmpty();
    }

    public void processNext() {
        if (uploadTask == null && !pending.isEmpty()) {
            startUpload(pending.remove(pending.size() - 1));
        } else {
            if (!pending.isEmpty()) {
                retryTimer.setDelay(300000L);
            }
            // A running upload keeps the lock; its onResult releases it.
            if (wakeLock != null && uploadTask == null) {
                wakeLock.release();
            }
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        retryTimer.cancel();
    }

    public void stop() {
        this.releaseWakeLock();
        retryTimer.destroy();
    }
}
