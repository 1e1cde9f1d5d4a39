package com.ixtazo.twpublishing.component.reader;

import static com.ixtazo.twpublishing.helper.DataFixtures.context;
import static com.ixtazo.twpublishing.helper.DataFixtures.session;
import static com.ixtazo.twpublishing.helper.DataFixtures.storeArticle;
import static com.ixtazo.twpublishing.helper.DataFixtures.storeItem;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePackage;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePage;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePublication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.ixtazo.twpublishing.dao.PublicationPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReaderDataManagerTest {

    private ReaderDataManager manager;

    @Before
    public void storeEdition() throws Exception {
        ReaderDataManager.initialize(context());
        manager = ReaderDataManager.getInstance();
        storePackage(3, "TOKEN_A", "2024-03-02", true);
        storePublication(31, 3, "Main", "PDF", 1, true);
        storePublication(32, 3, "Supplement", "PDF", 2, true);
        storePublication(33, 3, "Main", "TabletOptimized", 1, true);
        PublicationPage front = storePage(311, 31, 1, "Front");
        storePage(313, 31, 3, "Sport");
        storePage(312, 31, 2, "Sport");
        storeArticle(7, front, 0f, 0f, 1f, 1f);
        storeItem(701, 7, "video/url", null);
        storeItem(702, 7, "ad/url", null);
    }

    @Test
    public void mainPublicationAndPositionsLeadThroughThePackage() {
        // An id of 0 stands for the main PDF publication.
        assertEquals(31, manager.getMainContentPackagePublication(3).getPublicationID());
        assertFalse(manager.isSupplement(31));
        assertTrue(manager.isSupplement(32));
        assertEquals(32, manager.getPublicationId(3, manager.getPublicationPosition(31) + 1));
        assertEquals(0, manager.getPublicationId(3, manager.getPublicationPosition(32) + 1));
    }

    @Test
    public void pagesComeInPageOrderAsOneListTheReaderMayChange() {
        List<PublicationPage> pages = manager.getContentPackagePublicationPages(31);
        assertSame(pages, manager.getContentPackagePublicationPages(31));
        assertEquals(2, pages.get(1).getPageNumber());
        assertEquals(1, manager.getPageIndexForCategory(31, "sport"));
        assertEquals(-1, manager.getPageIndexForCategory(31, "Culture"));
        assertTrue(manager.getPublicationPagesUris(31).get(0).endsWith("/publications/31/311.pdf"));

        Map<Integer, Object> enrichments = manager.getPublicationPagesEnrichment(31);
        assertEquals(Map.of(0, Pair.create("mixed", 7)), enrichments);

        manager.setLastPage(31, 2);
        session().clear();
        assertEquals(2, manager.getContentPackagePublication(31).getLastPage());
    }
}
