/*
 * Checks hasEmptyHtmlBody on stored text items: markup holding only a space and a non-breaking
 * space counts as empty, as does no body at all, while a paragraph with text does not.
 */
package com.ixtazo.twpublishing.helper;

import static com.ixtazo.twpublishing.helper.DataFixtures.storeItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentHelperTest {

    @Test
    public void emptyHtmlBodyHasNoVisibleText() {
        assertTrue(storeItem(1, 4, ContentHelper.CONTENT_TYPE_TEXT, "<p> &nbsp;</p>").hasEmptyHtmlBody());
        assertTrue(storeItem(2, 4, ContentHelper.CONTENT_TYPE_TEXT, null).hasEmptyHtmlBody());
        assertEquals(false, storeItem(3, 4, ContentHelper.CONTENT_TYPE_TEXT, "<p>Text</p>").hasEmptyHtmlBody());
    }
}
