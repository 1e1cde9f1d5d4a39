package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.util.Log;

/**
 * Page and event tracking. The analytics service behind it is not on this device, so each page
 * view and event it is given is written to the log.
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    private static AnalyticsUtils sInstance;

    private final Context mContext;

    public static synchronized AnalyticsUtils getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new AnalyticsUtils(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private AnalyticsUtils(Context ctx) {
        mContext = ctx;
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value
                + " app=" + mContext.getPackageName());
    }

    public void trackPageView(String page) {
        Log.i(TAG, "pageview page=" + page + " app=" + mContext.getPackageName());
    }

    public void trackCustomDimensionWithPageView(String path, String dimension) {
        Log.i(TAG, "pageview page=" + path + " dimension=" + dimension + " app=" + mContext.getPackageName());
    }
}
