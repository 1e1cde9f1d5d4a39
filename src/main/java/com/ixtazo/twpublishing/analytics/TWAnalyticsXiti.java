/*
 * Wraps an AT Internet tracker in a singleton that is created on first use and sends screen views
 * only for event types listed in a string-array resource. initialize must run first. It reads
 * whether tracking is on and chooses one of five tracker configurations by checking that list for
 * certain tags in a fixed order. It then creates the tracker and applies an optional level-2 value
 * and forced consent. sendScreenViewType filters each send by the same list, and setCnil switches
 * the visitor privacy mode unless consent was forced during initialize.
 */
package com.ixtazo.twpublishing.analytics;

import android.app.Activity;
import android.content.Context;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Debugger;
import com.atinternet.tracker.Privacy;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.Tracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TWAnalyticsXiti {

    private static final String TAG = "TWAnalyticsXiti";

    /**
     * Set only by initialize. While false, sendScreenViewType returns before touching mAllowedTags
     * or mTracker, which stay null when initialize returns early.
     */
    private boolean mEnabled;
    private boolean mForceCnil;
    /**
     * A level-2 id from the app configuration. Zero or below means no level-2 is applied to the
     * tracker context or to any screen.
     */
    private int mLevel2;
    private Tracker mTracker;
    /**
     * Event types read from resources. They pick the configuration in initialize and gate every
     * send in sendScreenViewType.
     */
    private ArrayList<String> mAllowedTags;

    private static TWAnalyticsXiti sInstance;

    /**
     * Returns the same instance on every call after the first, but that instance does nothing
     * useful until initialize has run.
     */
    public static TWAnalyticsXiti getInstance() {
        if (sInstance == null) {
            sInstance = new TWAnalyticsXiti();
        }
        return sInstance;
    }

    private TWAnalyticsXiti() {

    }

    public void initialize(Context context) {
        mEnabled = TWAppManager.hasXiti(context);
        if (!mEnabled) {
            return;
        }

        mAllowedTags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.xiti_events)));

        HashMap<String, Object> map = new HashMap<>();
        // Branch order decides the configuration: the first matching tag wins. A list holding both
        // "tel" and "vim" gets the "tel" setup, and a list with none of the four tags falls
        // through to the last branch.
        if (mAllowedTags.contains("tel")) {
            map.put("log", "logc1");
            map.put("logSSL", "logs4");
            map.put("domain", "xiti.com");
            map.put("pixelPath", "/hit.xiti");
            map.put("site", 0);
            map.put("secure", true);
            map.put("identifier", "androidId");
            map.put("enableCrashDetection", true);
            map.put("plugins", "tvtracking");
            map.put("storage", "required");
            map.put("hashUserId", false);
            map.put("persistIdentifiedVisitor", true);
            map.put("campaignLastPersistence", false);
            map.put("campaignLifetime", 30);
            map.put("sessionBackgroundDuration", 60);
        } else if (mAllowedTags.contains("vim")) {
            map.put("log", "logc2");
            map.put("logSSL", "logs4");
            map.put("domain", "xiti.com");
            map.put("pixelPath", "/hit.xiti");
            map.put("site", 0);
            map.put("secure", true);
            map.put("identifier", "uuid");
            map.put("plugins", "");
            map.put("enableBackgroundTask", true);
            map.put("storage", "required");
            map.put("hashUserId", false);
            map.put("persistIdentifiedVisitor", true);
            map.put("campaignLastPersistence", false);
            map.put("campaignLifetime", 30);
            map.put("sessionBackgroundDuration", 60);
            map.put("maxHitSize", 8000);
        } else if (mAllowedTags.contains("lmo")) {
            map.put("log", "logc2");
            map.put("logSSL", "logs13");
            map.put("domain", "xiti.com");
            map.put("pixelPath", "/hit.xiti");
            map.put("site", 0);
            map.put("secure", true);
            map.put("identifier", "uuid");
            map.put("plugins", "");
            map.put("enableBackgroundTask", true);
            map.put("storage", "required");
            map.put("hashUserId", false);
            map.put("persistIdentifiedVisitor", true);
            map.put("campaignLastPersistence", false);
            map.put("campaignLifetime", 30);
            map.put("sessionBackgroundDuration", 60);
            map.put("maxHitSize", 8000);
        } else if (mAllowedTags.contains("par")) {
            // Unlike the other branches, this one sets explicit collect domains and cookie options
            // and sets no identifier or storage keys.
            map.put("site", 0);
            map.put("log", "");
            map.put("logSSL", "");
            map.put("domain", "xiti.com");
            map.put("collectDomain", "logp2.xiti.com");
            map.put("collectDomainSSL", "logs11.xiti.com");
            map.put("userIdOrigin", "server");
            map.put("secure", true);
            map.put("pixelPath", "/hit.xiti");
            map.put("disableCookie", false);
            map.put("disableStorage", false);
            map.put("cookieSecure", false);
            map.put("cookieDomain", ".newspaper.example");
            map.put("preview", false);
            map.put("lazyLoadingPath", "");
            map.put("documentLevel", "document");
            map.put("redirect", false);
            map.put("activateCallbacks", true);
            map.put("medium", "");
            map.put("ignoreEmptyChapterValue", true);
            map.put("base64Storage", false);
            map.put("sendHitWhenOptOut", true);
        } else {
            map.put("log", "logc1");
            map.put("logSSL", "logs4");
            map.put("domain", "xiti.com");
            map.put("pixelPath", "/hit.xiti");
            map.put("site", 0);
            map.put("secure", true);
            map.put("identifier", "IDFA");
            map.put("plugins", "");
            map.put("enableBackgroundTask", true);
            map.put("storage", "required");
            map.put("hashUserId", false);
            map.put("persistIdentifiedVisitor", true);
            map.put("campaignLastPersistence", true);
            map.put("campaignLifetime", 30);
            map.put("sessionBackgroundDuration", 60);
            map.put("maxHitSize", 8000);
        }

        // The tracker is fetched under the fixed name "defaultTracker" with the map chosen above.
        mTracker = ATInternet.getInstance().getTracker("defaultTracker", map);

        mLevel2 = TWAppManager.xitiLevel2(context);
        // For example, if xitiLevel2 returns 5, the context gets level2 5 and each sent screen
        // also gets 5. If it returns 0, neither is set.
        if (mLevel2 > 0) {
            mTracker.Context().setLevel2(mLevel2);
        }

        // setCnil(true) runs before mForceCnil is set, so it passes the guard. Once set,
        // mForceCnil makes later setCnil calls return at the guard, and the mode stays Exempt.
        if (TWAppManager.hasXitiCnilForced(context)) {
            setCnil(true);
            mForceCnil = true;
        }
    }

    public void setCnil(boolean isGranted) {
        // While consent is forced nothing changes; otherwise false turns Exempt mode off again.
        if (this.mForceCnil) {
            return;
        }
        // true maps to Exempt and false to OptIn.
        Privacy.setVisitorMode(isGranted ? Privacy.VisitorMode.Exempt : Privacy.VisitorMode.OptIn);
        // Runs on every unforced call, whichever mode was just chosen.
        Privacy.extendIncludeBufferForVisitorMode("Exempt", "s2");
    }

    public void sendScreenViewType(String name, String type) {
        // The type must appear in the resource list. For example, type "vim" is sent only if the
        // list contains "vim".
        if (mEnabled && mAllowedTags.contains(type) ) {
            // A new screen is added under the given name, and level-2 is applied to it before the
            // hit is sent.
            Screen screen = mTracker.Screens().add(name);
            if (mLevel2 > 0) {
                screen.setLevel2(mLevel2);
            }
            screen.sendView();
        }
    }

    public void sendScreenView(String name) {
        // Sends only when the resource list contains the literal type "default".
        sendScreenViewType(name, "default");
    }

    public void debug(Activity activity) {
        // Uses mTracker, so initialize must have created it first.
        Debugger.create(activity, mTracker);
        Debugger.setViewerVisibility(true);
    }

    /**
     * For example, "Été Là" becomes "Ete La" once NFD splits each accent into a separate non-ASCII
     * mark that is then removed. Whitespace then becomes "Ete-La", and lowercasing gives "ete-la".
     * Each whitespace character becomes its own hyphen, so two spaces give two hyphens.
     */
    public static String normalizeString(String data) {
        return Normalizer.normalize(data, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll("[\\s]", "-")
                .toLowerCase();
    }
}
