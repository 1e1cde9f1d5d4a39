package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWDownloadHelperTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final TWApplication application = (TWApplication) context;
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    /** Records the callbacks: progress as a Float, the ends as names, a failure as its exception. */
    private final TWDownloadHelper.onDownloadHelperListener<Object> listener = new TWDownloadHelper.onDownloadHelperListener<Object>(this) {
        @Override
        public void onDownloadProgress(float progress, int max, String message) {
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

    private Object last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void aPackageTheUserMayReadIsStoredWithItsFiles() throws Exception {
        assertNull(TWContentPackageDownloaderHelperTest.downloadList(context, "TWPANTWERP01"));
        assertNull(ApiServerRule.signIn(context, "anna@example.org", "anna-pass"));
        final ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(1001, context);
        assertTrue(TWDownloadHelper.isAbleToDownloadContentPackage(cp, context));

        // as the home screens do: prepare, then download
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(context, 1001);
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitizalierDidSucceed() {
                TWDownloadHelper.getInstance(context).startDownload(cp, listener, true);
                assertTrue(application.isDownloading());
            }

            @Override
            public void onApiException(TWApiException exception) {
                events.add(exception);
            }
        });
        initializer.prepareDownload();
        ApiServerRule.idleUntil(() -> !events.isEmpty() && (last().equals("completed") || last() instanceof TWApiException));

        assertEquals("completed", last());
        assertEquals("pdf", events.get(events.size() - 2));
        assertEquals(100f, events.get(events.size() - 3));
        float previous = 0;
        for (Object event : events.subList(0, events.size() - 2)) {
            assertTrue((Float) event > previous && (Float) event <= 100);
            previous = (Float) event;
        }
        assertFalse(application.isDownloading());
        assertEquals(Boolean.TRUE, ContentPackageHelper.contentPackageForContentPackageId(1001, context).getContentPackageDownloaded());

        // both readers of the main paper can open it, with its pages, articles and files; the
        // optional supplement waits
        ContentPackagePublication main = ContentPackageHelper.mainPublicationForContentPackage(1001, TWDownloadHelper.DownloadMode.DownloadModePDF, context);
        assertTrue(ContentPackageHelper.isPublicationViewable(main, context));
        assertTrue(ContentPackageHelper.isPublicationViewable(ContentPackageHelper.mainPublicationForContentPackage(1001, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context), context));
        List<PublicationPage> pages = main.getPages();
        assertEquals(3, pages.size());
        for (PublicationPage page : pages) {
            assertTrue(PublicationPageHelper.pageFilePathForPublicationPage(page, context).isFile());
        }
        assertEquals("Voorpagina", pages.get(0).getPageCategory());
        assertEquals(1, PublicationPageHelper.getPublicationPageContent(pages.get(0).getPublicationPageID(), context).size());
        assertEquals("Voorpagina: nieuws van pagina 1", ContentHelper.getTextContentItem(1001111, context).getTitle());
        assertTrue(ContentHelper.filePathForContentItemId(10011, 10011112, context).isFile());
        assertTrue(TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID(1001, context).isFile());
        assertTrue(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(context, 1001), "index.html").isFile());
        assertTrue(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(context, 1001), "index_phone.html").isFile());
        ContentPackagePublication supplement = PublicationHelper.publicationForPublicationId(10012, context);
        assertFalse(supplement.getDownloaded());
        assertTrue(supplement.getPages().isEmpty());

        // the optional supplement on its own, as the reader asks for it
        events.clear();
        TWDownloadHelper.getInstance(context).startDownloadPublication(supplement, listener);
        ApiServerRule.idleUntil(() -> !events.isEmpty() && (last().equals("completed") || last() instanceof TWApiException));
        assertEquals("completed", last());
        assertTrue(supplement.getDownloaded());
        assertEquals(2, supplement.getPages().size());
        assertTrue(PublicationPageHelper.pageFilePathForPublicationPage(supplement.getPages().get(1), context).isFile());
    }

    @Test
    public void aPackageTheUserMayNotReadFailsWithTheServersReason() throws Exception {
        assertNull(TWContentPackageDownloaderHelperTest.downloadList(context, "TWPANTWERP01"));
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(1002, context);
        assertFalse(TWDownloadHelper.isAbleToDownloadContentPackage(cp, context));

        // started straight away, as after a purchase the store did not confirm
        TWDownloadHelper.getInstance(context).startDownload(cp, listener, true);
        ApiServerRule.idleUntil(() -> !events.isEmpty());

        assertEquals(1, events.size());
        assertEquals("download refused", ((TWApiException) events.get(0)).getMessage());
        assertFalse(application.isDownloading());
        assertEquals(Boolean.FALSE, ContentPackageHelper.contentPackageForContentPackageId(1002, context).getContentPackageDownloaded());
        assertTrue(PublicationHelper.publicationForPublicationId(10021, context) == null);
    }

    @Test
    public void freePackagesSubscriptionsAndCreditsAllowATry() throws Exception {
        assertNull(TWContentPackageDownloaderHelperTest.downloadList(context, "TWPANTWERP01"));
        assertTrue(TWDownloadHelper.isAbleToDownloadContentPackage(ContentPackageHelper.contentPackageForContentPackageId(1003, context), context));
        ContentPackage paid = ContentPackageHelper.contentPackageForContentPackageId(1005, context);
        // an order id alone (a purchase that was not paid) gives no right
        paid.setOrderId(8123);
        assertNull(ApiServerRule.signIn(context, "bart@example.org", "bart-pass"));
        assertFalse(TWDownloadHelper.isAbleToDownloadContentPackage(paid, context));
        assertNull(ApiServerRule.signIn(context, "carla@example.org", "carla-pass"));
        assertTrue(TWDownloadHelper.isAbleToDownloadContentPackage(paid, context));
    }
}
