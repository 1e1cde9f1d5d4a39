// Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves.
// Only the members the app calls.
package com.atinternet.tracker;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The visitor mode (consent) that applies to every tracker, and the parameters each mode keeps.
 */
public class Privacy {

    public enum VisitorMode {
        OptIn, Exempt
    }

    private static VisitorMode sVisitorMode = VisitorMode.OptIn;
    private static final HashMap<String, Set<String>> sIncludeBuffers = new HashMap<>();

    public static synchronized void setVisitorMode(VisitorMode visitorMode) {
        sVisitorMode = visitorMode;
        Log.i(Tracker.TAG, "visitor mode " + visitorMode);
    }

    public static synchronized void extendIncludeBufferForVisitorMode(String visitorMode, String... keys) {
        Set<String> buffer = sIncludeBuffers.get(visitorMode);
        if (buffer == null) {
            buffer = new HashSet<>();
            sIncludeBuffers.put(visitorMode, buffer);
        }
        buffer.addAll(Arrays.asList(keys));
    }

    static synchronized VisitorMode getVisitorMode() {
        return sVisitorMode;
    }

    static synchronized boolean isIncluded(String visitorMode, String key) {
        Set<String> buffer = sIncludeBuffers.get(visitorMode);
        return buffer != null && buffer.contains(key);
    }
}
