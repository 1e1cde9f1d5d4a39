package com.ixtazo.twpublishing.helper;

import static com.ixtazo.twpublishing.helper.DataFixtures.context;
import static com.ixtazo.twpublishing.helper.DataFixtures.session;
import static com.ixtazo.twpublishing.helper.DataFixtures.storeArticle;
import static com.ixtazo.twpublishing.helper.DataFixtures.storeItem;
import static com.ixtazo.twpublishing.helper.DataFixtures.storePage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.ixtazo.twpublishing.component.reader.ReaderHelper;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentHelperTest {

    private static List<Long> itemIds(List<ContentItem> items) {
        List<Long> ids = new ArrayList<Long>();
        for (ContentItem item : items) {
            ids.add(item.getContentItemId());
        }
        return ids;
    }

    @Test
    public void articlesOfPageAndContentItemsOfArticle() {
        PublicationPage page = storePage(1, 30, 1, "Front");
        PublicationPage other = storePage(2, 30, 2, "News");
        Content top = storeArticle(4, page, 0f, 0f, 1f, 0.5f);
        Content bottom = storeArticle(5, page, 0f, 0.5f, 1f, 0.5f);
        storeArticle(6, other, 0f, 0f, 1f, 1f);
        storeItem(402, 4, ContentHelper.CONTENT_TYPE_IMAGE, "Caption 2");
        storeItem(401, 4, ContentHelper.CONTENT_TYPE_IMAGE, "Caption 1");
        storeItem(403, 4, "video/url", null);
        storeItem(404, 4, "ad/url", null);

        List<Content> articles = ContentHelper.getAllArticlesForPage(page, context());
        assertEquals(List.of(top, bottom), articles);
        // The overlay finds the tapped article in that list by identity.
        assertEquals(1, articles.indexOf(ContentHelper.getContentForContentID(5, context())));

        assertEquals(400, ContentHelper.getTextContentItem(4, context()).getContentItemId());
        assertEquals(List.of(401L, 402L), itemIds(ContentHelper.getImageContentItems(4, context())));
        assertEquals(401, ContentHelper.getImageContentItem(4, context()).getContentItemId());
        assertEquals(List.of(403L, 404L), itemIds(PublicationPageHelper.getExtraContentItemsForContentID(4, null, context())));
        assertEquals(List.of(404L), itemIds(ContentHelper.getContentItemsForContentType(4, "ad/url", context())));
        assertTrue(ContentHelper.getImageContentItems(5, context()).isEmpty());
        assertNull(ContentHelper.getImageContentItem(5, context()));
        assertNull(ContentHelper.getContentForContentID(99, context()));

        session().getPublicationPageContentItemDao().insert(new PublicationPageContentItem(9, 1, 4, 403));
        List<PublicationPageContentItem> drawn = PublicationPageHelper.getAllDrawableExtraContentForContentId(4, context());
        assertEquals(List.of(403L), itemIds(PublicationPageHelper.getExtraContentItemsForPublicationPageContentItemId(drawn.get(0).getPublicationPageContentItemID(), context())));
    }

    @Test
    public void tapFindsTheArticleAreaHoldingThePoint() {
        PublicationPage page = storePage(1, 30, 1, "Front");
        storeArticle(4, page, 0f, 0f, 1f, 0.5f);
        storeArticle(5, page, 0.5f, 0.6f, 0.5f, 0.4f);

        ReaderHelper helper = ReaderHelper.getInstance(context());
        assertEquals(4, helper.getArticleAtCoordinates(new PointF(0.2f, 0.3f), new PointF(), page).getContentID());
        assertEquals(5, helper.getArticleAtCoordinates(new PointF(0.7f, 0.9f), new PointF(), page).getContentID());
        assertNull(helper.getArticleAtCoordinates(new PointF(0.2f, 0.9f), new PointF(), page));
    }

    @Test
    public void emptyHtmlBodyHasNoVisibleText() {
        assertTrue(storeItem(1, 4, ContentHelper.CONTENT_TYPE_TEXT, "<p> &nbsp;</p>").hasEmptyHtmlBody());
        assertTrue(storeItem(2, 4, ContentHelper.CONTENT_TYPE_TEXT, null).hasEmptyHtmlBody());
        assertEquals(false, storeItem(3, 4, ContentHelper.CONTENT_TYPE_TEXT, "<p>Text</p>").hasEmptyHtmlBody());
    }
}
