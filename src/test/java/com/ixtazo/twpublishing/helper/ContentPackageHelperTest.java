/*
 * Checks how ContentPackageHelper finds a package's main publication for each download mode. It
 * also checks how the helper decides whether a publication can be viewed and whether a package's
 * first pages are downloaded. A row marked downloaded is not enough on its own. A PDF publication
 * also needs its page files written, and a tablet-optimized one needs both the downloaded flag and
 * the package's content directory on disk.
 */
package com.ixtazo.twpublishing.helper;

import static com.ixtazo.twpublishing.helper.DataFixtures.context;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePackage;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePage;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePublication;
import static com.ixtazo.twpublishing.helper.DataFixtures.writePageFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentPackageHelperTest {

    @Test
    public void mainPublicationForEachModeAndWhetherItIsViewable() throws Exception {
        storePackage(7, "TOKEN_A", "2024-03-02", true);
        // The supplement is stored first, so finding the main publication cannot depend on
        // insertion order.
        storePublication(72, 7, "Supplement", "PDF", 2, true);
        // This main publication has a title where the others have PDF, yet the PDF mode is
        // expected to find it.
        storePublication(71, 7, "Main", "Edition 7 - 2024-03-02", 1, true);
        storePublication(73, 7, "Main", "TabletOptimized", 1, false);
        PublicationPage first = storePage(711, 71, 1, "Front");
        PublicationPage second = storePage(712, 71, 2, "News");

        ContentPackagePublication pdf = ContentPackageHelper.mainPublicationForContentPackage(7, DownloadMode.DownloadModePDF, context());
        ContentPackagePublication to = ContentPackageHelper.mainPublicationForContentPackage(7, DownloadMode.DownloadModeTabletOptimized, context());
        assertEquals(71, pdf.getPublicationID());
        assertEquals(73, to.getPublicationID());
        // A package with no stored rows gives null.
        assertNull(ContentPackageHelper.mainPublicationForContentPackage(8, DownloadMode.DownloadModePDF, context()));

        // Marked downloaded, but the page files are not on disk yet.
        assertFalse(ContentPackageHelper.isPublicationViewable(pdf, context()));
        writePageFile(first);
        writePageFile(second);
        // The PDF publication becomes viewable only once both page files are written.
        assertTrue(ContentPackageHelper.isPublicationViewable(pdf, context()));

        // 73 was stored as not downloaded.
        assertFalse(ContentPackageHelper.isPublicationViewable(to, context()));
        to.setDownloaded(true);
        // The flag alone is not enough while the content directory is missing.
        assertFalse(ContentPackageHelper.isPublicationViewable(to, context()));
        TWDownloadFileManager.getContentDirectoryForContentPackageId(context(), 7).mkdirs();
        // Creating the package's content directory meets the last condition.
        assertTrue(ContentPackageHelper.isPublicationViewable(to, context()));
    }

    @Test
    public void firstPagesAreDownloadedOnceTheFirstTwoPageFilesExist() throws Exception {
        storePackage(9, "TOKEN_A", "2024-03-02", false);
        storePublication(91, 9, "Main", "PDF", 1, false);
        PublicationPage first = storePage(911, 91, 1, "Front");
        PublicationPage second = storePage(912, 91, 2, "News");
        // The third page never gets a file, yet the check passes once pages 1 and 2 have theirs.
        storePage(913, 91, 3, "News");

        assertFalse(ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(9, context()));
        writePageFile(first);
        // One of the first two page files is not enough.
        assertFalse(ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(9, context()));
        writePageFile(second);
        assertTrue(ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(9, context()));

        // A package without a PDF main publication has no first pages.
        storePackage(10, "TOKEN_A", "2024-03-03", false);
        storePublication(101, 10, "Main", "TabletOptimized", 1, true);
        // The only main publication here is tablet-optimized and marked downloaded, and the answer
        // is still false.
        assertFalse(ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(10, context()));
    }
}
