// Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves.
// Only the members the app calls.
package com.atinternet.tracker;

/**
 * Creates the screens of one tracker.
 */
public class Screens {

    private final Tracker mTracker;

    Screens(Tracker tracker) {
        mTracker = tracker;
    }

    public Screen add(String name) {
        return new Screen(mTracker, name);
    }
}
