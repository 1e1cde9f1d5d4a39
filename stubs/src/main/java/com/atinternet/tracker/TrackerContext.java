// Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves.
// Only the members the app calls.
package com.atinternet.tracker;

/**
 * The tracker-wide values that every hit carries unless a screen sets its own.
 */
public class TrackerContext {

    private int mLevel2;

    public TrackerContext setLevel2(int level2) {
        mLevel2 = level2;
        return this;
    }

    int getLevel2() {
        return mLevel2;
    }
}
