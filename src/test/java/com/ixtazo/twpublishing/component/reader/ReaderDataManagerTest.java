/*
 * Checks how ReaderDataManager picks a package's main publication, tells supplements apart and
 * steps from one publication position to the next. It uses one stored package with a main PDF, a
 * PDF supplement and a tablet-optimized main publication.
 */
package com.ixtazo.twpublishing.component.reader;

import static com.ixtazo.twpublishing.helper.DataFixtures.context;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePackage;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePublication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    }

    @Test
    public void mainPublicationAndPositionsLeadThroughThePackage() {
        // An id of 0 stands for the main PDF publication.
        assertEquals(31, manager.getMainContentPackagePublication(3).getPublicationID());
        assertFalse(manager.isSupplement(31));
        assertTrue(manager.isSupplement(32));
        // The position after 31 holds 32, the supplement.
        assertEquals(32, manager.getPublicationId(3, manager.getPublicationPosition(31) + 1));
        // One position past the supplement, the last PDF publication, gives 0.
        assertEquals(0, manager.getPublicationId(3, manager.getPublicationPosition(32) + 1));
    }
}
