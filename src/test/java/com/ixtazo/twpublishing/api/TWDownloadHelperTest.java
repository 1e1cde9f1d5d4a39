/*
 * Robolectric tests, run against the rule's API server, of which content packages the download
 * helper lets a user fetch and what a refused download leaves behind. A shared listener logs every
 * callback into one list, and each test waits on that list until the asynchronous work has
 * answered. The first test starts a download of package 1002 and sees the server's refusal. The
 * second checks the download right of packages 1003 and 1005 with no user and with two signed-in
 * users.
 */
package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWDownloadHelperTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final TWApplication application = (TWApplication) context;
    /**
     * Synchronized so that callbacks added from another thread and the test's reads of the list do
     * not race.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    /** Records the callbacks: progress as a Float, the ends as names, a failure as its exception. */
    private final TWDownloadHelper.onDownloadHelperListener<Object> listener = new TWDownloadHelper.onDownloadHelperListener<Object>(this) {
        @Override
        public void onDownloadProgress(float progress, int max, String message) {
            // Progress must be reported against a maximum of 100; any other scale fails the test.
            assertEquals(100, max);
            events.add(progress);
        }

        @Override
        public void onDownloadFailed(TWApiException e) {
            events.add(e);
        }

        @Override
        public void onDownloadCompleted() {
            events.add("completed");
        }

        @Override
        public void onToDownloadComplete() {
            events.add("to");
        }

        @Override
        public void onPdfDownloadComplete() {
            events.add("pdf");
        }
    };

    @Test
    public void aPackageTheUserMayNotReadFailsWithTheServersReason() throws Exception {
        // The region's package list must load without error (a null result) before package 1002
        // can be looked up locally.
        assertNull(TWContentPackageDownloaderHelperTest.downloadList(context, "TWPANTWERP01"));
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(1002, context);
        assertFalse(TWDownloadHelper.isAbleToDownloadContentPackage(cp, context));

        // started straight away, as after a purchase the store did not confirm
        TWDownloadHelper.getInstance(context).startDownload(cp, listener, true);
        // Polls until the first callback is logged, so the assertions below see the download's
        // outcome.
        ApiServerRule.idleUntil(() -> !events.isEmpty());

        // Exactly one event, the failure: no progress, no completion and no partial callbacks came
        // before it.
        assertEquals(1, events.size());
        assertEquals("download refused", ((TWApiException) events.get(0)).getMessage());
        assertFalse(application.isDownloading());
        // The refusal must leave the package marked as not downloaded and store none of its
        // publications, such as 10021.
        assertEquals(Boolean.FALSE, ContentPackageHelper.contentPackageForContentPackageId(1002, context).getContentPackageDownloaded());
        assertTrue(PublicationHelper.publicationForPublicationId(10021, context) == null);
    }

    @Test
    public void freePackagesSubscriptionsAndCreditsAllowATry() throws Exception {
        assertNull(TWContentPackageDownloaderHelperTest.downloadList(context, "TWPANTWERP01"));
        // Package 1003 is downloadable with nobody signed in.
        assertTrue(TWDownloadHelper.isAbleToDownloadContentPackage(ContentPackageHelper.contentPackageForContentPackageId(1003, context), context));
        ContentPackage paid = ContentPackageHelper.contentPackageForContentPackageId(1005, context);
        // an order id alone (a purchase that was not paid) gives no right
        paid.setOrderId(8123);
        // A null result from signIn means the sign-in succeeded.
        assertNull(ApiServerRule.signIn(context, "bart@example.org", "bart-pass"));
        assertFalse(TWDownloadHelper.isAbleToDownloadContentPackage(paid, context));
        // The same package with the same order id becomes downloadable under another account, so
        // the right follows the signed-in user.
        assertNull(ApiServerRule.signIn(context, "carla@example.org", "carla-pass"));
        assertTrue(TWDownloadHelper.isAbleToDownloadContentPackage(paid, context));
    }
}
