// Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves.
// Only the members the app calls; its trackers record and log the hits instead of sending them.
package com.atinternet.tracker;

import java.util.HashMap;

/**
 * Entry point of the tracker library: keeps one tracker per name.
 */
public class ATInternet {

    private static ATInternet sInstance;

    private final HashMap<String, Tracker> mTrackers = new HashMap<>();

    public static synchronized ATInternet getInstance() {
        if (sInstance == null) {
            sInstance = new ATInternet();
        }
        return sInstance;
    }

    private ATInternet() {
    }

    /**
     * Returns the tracker of that name, created with the configuration on first use; a later
     * call gives the configuration to the existing tracker.
     */
    public synchronized Tracker getTracker(String name, HashMap<String, Object> config) {
        Tracker tracker = mTrackers.get(name);
        if (tracker == null) {
            tracker = new Tracker(name);
            mTrackers.put(name, tracker);
        }
        tracker.setConfig(config);
        return tracker;
    }
}
