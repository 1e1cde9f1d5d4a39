// Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves.
// Only the members the app calls; the hits are logged, nothing is sent.
package com.atinternet.tracker;

import android.util.Log;

import java.util.HashMap;

/**
 * A named tracker with its configuration and its context (level 2).
 */
public class Tracker {

    static final String TAG = "ATInternet";

    private final String mName;
    private final HashMap<String, Object> mConfig = new HashMap<>();
    private final TrackerContext mContext = new TrackerContext();
    private final Screens mScreens = new Screens(this);

    Tracker(String name) {
        mName = name;
    }

    void setConfig(HashMap<String, Object> config) {
        mConfig.clear();
        if (config != null) {
            mConfig.putAll(config);
        }
        Log.d(TAG, "tracker " + mName + " configured: " + mConfig);
    }

    public TrackerContext Context() {
        return mContext;
    }

    public Screens Screens() {
        return mScreens;
    }

    /**
     * Logs one hit with the tracker name and the current visitor mode. In a
     * visitor mode other than OptIn only the parameters of its include buffer keep their values.
     */
    void sendHit(String screenName, int level2) {
        Privacy.VisitorMode mode = Privacy.getVisitorMode();
        boolean keepLevel2 = mode == Privacy.VisitorMode.OptIn || Privacy.isIncluded(mode.name(), "s2");
        String hit = "tracker=" + mName
                + " host=" + mConfig.get("log") + "." + mConfig.get("domain") + mConfig.get("pixelPath")
                + " site=" + mConfig.get("site")
                + " screen=" + screenName
                + " level2=" + (keepLevel2 && level2 > 0 ? String.valueOf(level2) : "")
                + " visitorMode=" + mode;
        Log.i(TAG, "hit " + hit);
    }
}
