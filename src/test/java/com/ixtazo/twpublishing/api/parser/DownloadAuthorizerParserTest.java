/*
 * Exercises download authorisation against the local API server of ApiServerRule, reading the
 * outcome back from the default shared preferences. A free package is granted without a stored
 * row, and a subscriber's package is granted. A package the user has no right to throws and signs
 * the user out. The last test goes through TWDownloadAuthorizerHelper instead of the parser. Its
 * listener callbacks and the EventBus event land in one list, and the assertions check their
 * order: the free-download event first, then the grant.
 */
package com.ixtazo.twpublishing.api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.event.FreeDownloadEvent;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DownloadAuthorizerParserTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Wrapped in a synchronized list so that appends from callbacks and the polling in idleUntil
     * work on a consistent list.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());

    /** Stores a package of stubs/server/data/packages.json as the package list would. */
    static void storePackage(Context context, long id, String format, String price) {
        // Only the id, format and price vary. The product id is "tw_issue_" followed by the id,
        // the same form the helper test below passes to the in-app authorisation.
        ContentPackage cp = new ContentPackage(id, "Gazet Antwerpen", new Date(), null, format, false,
                "tw_issue_" + id, price, "TWPANTWERP01", 0, 0, null);
        ((TWApplication) context.getApplicationContext()).daoSession.getContentPackageDao().insert(cp);
    }

    @Test
    public void freePackageIsGrantedAndTheGrantIsKept() {
        // not stored locally yet
        assertTrue(new DownloadAuthorizerParser(context).authorize(1003, "Free"));
        // The download server is kept as the server's base URL with "Download/" appended.
        assertEquals(server.getBaseUrl() + "Download/", prefs.getString("UD_DOWNLOAD_SERVER", null));
        // A positive download id shows that the server handed one out.
        assertTrue(prefs.getInt("UD_DOWNLOAD_ID", 0) > 0);
        assertEquals("Free", prefs.getString("UD_AUTHORIZATION_TYPE_1003", null));
    }

    @Test
    public void subscriptionCoversTheSubscribersPackage() throws Exception {
        storePackage(context, 1001, "Daily", "1.20");
        // A null answer from signIn is required before authorising, so the user is signed in.
        assertNull(ApiServerRule.signIn(context, "anna@example.org", "anna-pass"));

        assertTrue(new DownloadAuthorizerParser(context).authorize(1001, "Subscription"));
        assertEquals("Subscription", prefs.getString("UD_AUTHORIZATION_TYPE_1001", null));
        // A granted subscription leaves the user signed in, unlike the refusal below.
        assertTrue(TWLoginHelper.isLoggedIn(context));
    }

    @Test
    public void packageWithoutRightIsRefusedAndSignsTheUserOut() throws Exception {
        storePackage(context, 1002, "Daily", "1.20");
        assertNull(ApiServerRule.signIn(context, "bart@example.org", "bart-pass"));

        // fail sits inside the try, but it throws AssertionError, which the TWApiException catch
        // does not take, so a grant fails the test.
        try {
            new DownloadAuthorizerParser(context).authorize(1002, "Subscription");
            fail("refused download authorised");
        } catch (TWApiException e) {
            assertEquals("download refused", e.getMessage());
        }
        assertFalse(TWLoginHelper.isLoggedIn(context));
        // Nothing is kept for a refused package.
        assertNull(prefs.getString("UD_AUTHORIZATION_TYPE_1002", null));
    }

    @Test
    public void signedOutDeviceWithCreditsGetsAPaidPackageAndTheEvent() throws Exception {
        // With no user signed in, the test gives the device an id and a stored count of 2 free
        // downloads; the event is expected to report that same 2.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-with-credits");
        TWPreferencesHelper.saveIntValue(context, 2, "UD_NUMBER_FREE_DOWNLOADS");
        storePackage(context, 1002, "Daily", "1.20");
        // Registers this object so that onEvent below adds each FreeDownloadEvent to results. The
        // finally unregisters it even when the wait fails, so the default bus keeps no stale
        // subscriber.
        EventBus.getDefault().register(this);
        try {
            TWDownloadAuthorizerHelper helper = new TWDownloadAuthorizerHelper(context);
            helper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
                @Override
                public void onAuthorizeDidSucceed() {
                    results.add("granted");
                }

                @Override
                public void onApiException(TWApiException e) {
                    results.add(e);
                }
            });
            helper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(1002, "tw_issue_1002", null);
            // Stops on the grant or on any two entries, so an exception arriving after the event
            // ends the wait instead of running it out.
            ApiServerRule.idleUntil(() -> results.contains("granted") || results.size() > 1);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(2, ((FreeDownloadEvent) results.get(0)).getCount());
        assertEquals("granted", results.get(1));
        // An order id is stored for the package once the paid package is granted.
        assertTrue(prefs.getInt("UD_ORDER_ID_1002", 0) > 0);
    }

    /**
     * The greenrobot EventBus finds this method by its onEvent name, with no annotation.
     */
    public void onEvent(FreeDownloadEvent event) {
        results.add(event);
    }
}
