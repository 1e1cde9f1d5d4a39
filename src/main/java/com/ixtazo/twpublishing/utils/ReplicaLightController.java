package com.ixtazo.twpublishing.utils;

import android.app.Activity;

import com.ixtazo.twpublishing.R;

import de.greenrobot.event.EventBus;

/**
 * Watches how fast the files of an edition download. When a download runs slower than
 * SPEED_LIMIT_BYTES_PER_SECOND, it posts a DownloadSpeedLimitExceededEvent on the default
 * EventBus, once a download, and the replica reader tells the reader that the pages will come in
 * slowly; a reader that opens later is told when it checks.
 */
public class ReplicaLightController {

    /** Below this average speed a download counts as slow. */
    public static final long SPEED_LIMIT_BYTES_PER_SECOND = 32 * 1024;

    /** The speed is judged only after this much was downloaded. */
    private static final long MIN_BYTES_MEASURED = 256 * 1024;

    private static ReplicaLightController sInstance;

    private long mBytes;
    private long mMillis;
    private DownloadSpeedLimitExceededEvent mEvent;
    private boolean mShown;

    public static synchronized ReplicaLightController getInstance() {
        if (sInstance == null) {
            sInstance = new ReplicaLightController();
        }
        return sInstance;
    }

    /**
     * Starts measuring a new download.
     */
    public synchronized void downloadStarted() {
        mBytes = 0;
        mMillis = 0;
        mEvent = null;
        mShown = false;
    }

    /**
     * Counts a downloaded file; posts the event the first time the download's average speed is
     * below the limit.
     */
    public void fileDownloaded(long bytes, long millis) {
        DownloadSpeedLimitExceededEvent event = null;
        synchronized (this) {
            mBytes += bytes;
            mMillis += millis;
            if (mEvent == null && mBytes >= MIN_BYTES_MEASURED && mBytes * 1000 < SPEED_LIMIT_BYTES_PER_SECOND * Math.max(mMillis, 1)) {
                mEvent = new DownloadSpeedLimitExceededEvent(mBytes * 1000 / Math.max(mMillis, 1));
                event = mEvent;
            }
        }
        if (event != null) {
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Tells the user about a slow download that was seen before this screen opened.
     */
    public void checkForDownloadSpeedLimit(Activity activity) {
        DownloadSpeedLimitExceededEvent event;
        synchronized (this) {
            event = mEvent;
        }
        if (event != null) {
            handleDownloadSpeedLimitEvent(activity, event);
        }
    }

    /**
     * Tells the user, once a download, that the pages will come in slowly.
     */
    public void handleDownloadSpeedLimitEvent(Activity activity, DownloadSpeedLimitExceededEvent event) {
        synchronized (this) {
            if (mShown || activity == null) {
                return;
            }
            mShown = true;
        }
        TWToastUtil.showTWToast(activity, R.string.download_speed_limit_exceeded);
    }

    /**
     * Posted when a download runs slower than the limit.
     */
    public static class DownloadSpeedLimitExceededEvent {

        /** The download's average speed so far. */
        public final long bytesPerSecond;

        public DownloadSpeedLimitExceededEvent(long bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }
    }
}
