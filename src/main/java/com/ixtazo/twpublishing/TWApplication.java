package com.ixtazo.twpublishing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.ixtazo.twpublishing.analytics.TWAnalyticsXiti;
import com.ixtazo.twpublishing.component.reader.ReaderAnalytics;
import com.ixtazo.twpublishing.dao.DaoMaster;
import com.ixtazo.twpublishing.dao.DaoSession;

/**
 * The application: holds what the screens share while the app runs.
 */
public class TWApplication extends Application {

    /**
     * Longest pause between one screen's onPause and the next one's onResume that still counts
     * as moving inside the app.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * True when the app came back after the activity transition timer ran out.
     */
    public boolean wasInBackground;

    private boolean mDownloading;
    private int mContentPackageIdDownloading;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mActivityTransitionTimeout = new Runnable() {
        @Override
        public void run() {
            wasInBackground = true;
        }
    };

    /**
     * The greenDAO session on the app's database of downloaded editions.
     */
    public DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "twpublishing-db", null);
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
        TWAnalyticsXiti.getInstance().initialize(this);
        ReaderAnalytics.initialize(this);
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public int getContentPackageIdDownloading() {
        return mContentPackageIdDownloading;
    }

    public void setContentPackageIdDownloading(int contentPackageId) {
        mContentPackageIdDownloading = contentPackageId;
    }

    /**
     * True when the reader shows a publication on its own (not as part of its content package), so
     * the header leaves out the link back to the main publication. This app always opens a
     * publication within its content package.
     */
    public boolean shouldOpenInIsolatedReader() {
        return false;
    }

    /**
     * Called from a screen's onPause: unless another screen stops the timer in time, the app
     * counts as gone to the background.
     */
    public void startActivityTransitionTimer() {
        mHandler.removeCallbacks(mActivityTransitionTimeout);
        mHandler.postDelayed(mActivityTransitionTimeout, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Called from a screen's onResume, after it has read wasInBackground.
     */
    public void stopActivityTransitionTimer() {
        mHandler.removeCallbacks(mActivityTransitionTimeout);
        wasInBackground = false;
    }
}
