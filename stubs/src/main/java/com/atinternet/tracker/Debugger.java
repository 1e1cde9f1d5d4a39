// Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves.
// Only the members the app calls; the viewer is the log, where each hit is written as it is sent.
package com.atinternet.tracker;

/**
 * Shows the hits of a tracker: here the log shows them already, so there is nothing more to show.
 */
public class Debugger {

    public static void create(android.content.Context context, Tracker tracker) {
    }

    public static void setViewerVisibility(boolean visible) {
    }
}
