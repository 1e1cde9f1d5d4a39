// Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves.
// Only the members the app calls; sendView records and logs the hit instead of sending it.
package com.atinternet.tracker;

/**
 * One screen view: its name and level 2 (the tracker's level 2 unless set here).
 */
public class Screen {

    private final Tracker mTracker;
    private final String mName;
    private int mLevel2 = -1;

    Screen(Tracker tracker, String name) {
        mTracker = tracker;
        mName = name;
    }

    public Screen setLevel2(int level2) {
        mLevel2 = level2;
        return this;
    }

    public void sendView() {
        mTracker.sendHit(mName, mLevel2 >= 0 ? mLevel2 : mTracker.Context().getLevel2());
    }
}
