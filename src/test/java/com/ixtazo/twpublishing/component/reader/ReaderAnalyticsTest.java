/*
 * Checks that ReaderAnalytics reports a page view only when the page or the publication changes.
 * It counts the "page_view " lines logged under the FirebaseManager tag in Robolectric's captured
 * log.
 */
package com.ixtazo.twpublishing.component.reader;

import static com.ixtazo.twpublishing.helper.DataFixtures.context;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePackage;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePage;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePublication;
import static org.junit.Assert.assertEquals;

import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReaderAnalyticsTest {

    /**
     * Counts over every log line for the tag, so tests compare against a count taken first.
     */
    private static int pageViews() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseManager")) {
            if (item.msg.startsWith("page_view ")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void tracksPageChangeOnceForSamePageAndPublication() throws Exception {
        ReaderAnalytics.initialize(context());
        storePackage(3, "TWPVIMFRA", "2024-03-02", true);
        ContentPackagePublication main = storePublication(31, 3, "Main", "PDF", 1, true);
        ContentPackagePublication supplement = storePublication(32, 3, "Supplement", "PDF", 2, true);
        storePage(311, 31, 1, "Front");
        storePage(312, 31, 2, "News");
        storePage(321, 32, 1, "Sport");
        // Taking this baseline leaves out any page views logged earlier, such as during setup.
        int before = pageViews();

        ReaderAnalytics.getInstance().trackReaderPageChanged(main, 0);
        // The same publication and page again adds nothing.
        ReaderAnalytics.getInstance().trackReaderPageChanged(main, 0);
        assertEquals(before + 1, pageViews());

        // Another page, then the same page of another publication, are tracked again.
        ReaderAnalytics.getInstance().trackReaderPageChanged(main, 1);
        ReaderAnalytics.getInstance().trackReaderPageChanged(supplement, 1);
        ReaderAnalytics.getInstance().trackReaderPageChanged(main, 1);
        // Five calls in all add three page views to the baseline.
        assertEquals(before + 3, pageViews());
    }
}
