/*
 * Reads articles and their items from the application's greenDAO session, and builds the path of a
 * downloaded item image. getAllArticlesForPage joins a page's areas to their articles. The
 * single-item getters take the first entry of getContentItemsForContentType, which filters by
 * article and type and sorts by item id. Every query goes through session, so the Context's
 * application must be a TWApplication.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Articles (Content) and their items (ContentItem) as stored in the database.
 */
public class ContentHelper {

    public static final String CONTENT_TYPE_TEXT = "ContentItemText";
    public static final String CONTENT_TYPE_IMAGE = "ContentItemImage";

    public static Content getContentForContentID(int contentId, Context ctx) {
        // The int id widens to long, the DAO key type; load gives null when no row has that key.
        return session(ctx).getContentDao().load((long) contentId);
    }

    /**
     * The articles with an area on the page, in the order of their areas, each once.
     */
    public static List<Content> getAllArticlesForPage(PublicationPage page, Context ctx) {
        List<Content> contents = new ArrayList<Content>();
        for (PublicationPageContent area : PublicationPageHelper.getPublicationPageContent(page.getPublicationPageID(), ctx)) {
            Content content = getContentForContentID(area.getContentID(), ctx);
            // Areas whose article is not stored yield null and are skipped. The linear contains
            // check costs time quadratic in the number of articles on the page.
            if (content != null && !contents.contains(content)) {
                contents.add(content);
            }
        }
        return contents;
    }

    public static ContentItem getTextContentItem(int contentId, Context ctx) {
        List<ContentItem> items = getContentItemsForContentType(contentId, CONTENT_TYPE_TEXT, ctx);
        // The items are sorted by ascending item id, so this is the text item with the lowest id;
        // null when the article has none.
        return items.isEmpty() ? null : items.get(0);
    }

    public static ContentItem getImageContentItem(int contentId, Context ctx) {
        List<ContentItem> items = getImageContentItems(contentId, ctx);
        return items.isEmpty() ? null : items.get(0);
    }

    public static List<ContentItem> getImageContentItems(int contentId, Context ctx) {
        return getContentItemsForContentType(contentId, CONTENT_TYPE_IMAGE, ctx);
    }

    public static List<ContentItem> getContentItemsForContentType(int contentId, String contentType, Context ctx) {
        // The two conditions in one where are combined with AND, so only items of this article and
        // this type match.
        return session(ctx).getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentId), ContentItemDao.Properties.ContentType.eq(contentType))
                .orderAsc(ContentItemDao.Properties.ContentItemId).list();
    }

    /**
     * The downloaded image of a content item, in the images folder of its publication.
     */
    public static File filePathForContentItemId(int publicationId, int contentItemId, Context ctx) {
        File images = new File(PublicationHelper.publicationFilePathForPublicationID(publicationId, ctx), "images");
        // For example, publication 12 and item 345 give the file 345.jpg inside that publication
        // folder's images subfolder.
        return new File(images, contentItemId + ".jpg");
    }

    private static DaoSession session(Context ctx) {
        // The cast throws ClassCastException when the application object is not a TWApplication.
        return ((TWApplication) ctx.getApplicationContext()).daoSession;
    }
}
