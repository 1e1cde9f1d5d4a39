// Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves.
// Only the members the app calls; the viewer is the log.
package com.atinternet.tracker;

import android.util.Log;

/**
 * Shows the hits of a tracker: here they are written to the log.
 */
public class Debugger {

    private static Tracker sTracker;

    public static void create(android.content.Context context, Tracker tracker) {
        sTracker = tracker;
    }

    public static void setViewerVisibility(boolean visible) {
        if (visible && sTracker != null) {
            for (String hit : sTracker.mHits) {
                Log.i(Tracker.TAG, "recorded " + hit);
            }
        }
    }
}
