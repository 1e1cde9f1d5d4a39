package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pages of a publication, the article areas on them and the extras (enrichments) of the
 * articles.
 */
public class PublicationPageHelper {

    /**
     * The content types of an article's extras: links, videos, online images and enrichment
     * images.
     */
    public static final List<String> EXTRA_CONTENT_TYPES = Arrays.asList("image/url", "video/url", "ad/url", "ContentItemImageEnrichment");

    public static PublicationPage getPublicationPageForId(long publicationPageId, Context ctx) {
        return session(ctx).getPublicationPageDao().load(publicationPageId);
    }

    /**
     * The downloaded PDF file of a page, in the folder of its publication.
     */
    public static File pageFilePathForPublicationPage(PublicationPage page, Context ctx) {
        File publication = PublicationHelper.publicationFilePathForPublicationID((int) page.getPublicationID(), ctx);
        return new File(publication, page.getPublicationPageID() + ".pdf");
    }

    public static ArrayList<PublicationPageContent> getArticlesForPage(PublicationPage page, Context ctx) {
        return new ArrayList<PublicationPageContent>(getPublicationPageContent(page.getPublicationPageID(), ctx));
    }

    /**
     * The article areas of a page, in the order they were stored.
     */
    public static List<PublicationPageContent> getPublicationPageContent(long publicationPageId, Context ctx) {
        return session(ctx).getPublicationPageContentDao().queryBuilder()
                .where(PublicationPageContentDao.Properties.PublicationPageID.eq(publicationPageId))
                .orderAsc(PublicationPageContentDao.Properties.PublicationPageContentID).list();
    }

    public static List<PublicationPageContentItem> getAllDrawableExtraContentForContentId(int contentId, Context ctx) {
        return session(ctx).getPublicationPageContentItemDao().queryBuilder()
                .where(PublicationPageContentItemDao.Properties.ContentID.eq(contentId))
                .orderAsc(PublicationPageContentItemDao.Properties.PublicationPageContentItemID).list();
    }

    /**
     * The extra that a drawn item on the page stands for (empty when it is not stored).
     */
    public static List<ContentItem> getExtraContentItemsForPublicationPageContentItemId(long publicationPageContentItemId, Context ctx) {
        List<ContentItem> items = new ArrayList<ContentItem>();
        PublicationPageContentItem pageItem = session(ctx).getPublicationPageContentItemDao().load(publicationPageContentItemId);
        if (pageItem != null) {
            ContentItem item = session(ctx).getContentItemDao().load(pageItem.getContentItemID());
            if (item != null && EXTRA_CONTENT_TYPES.contains(item.getContentType())) {
                items.add(item);
            }
        }
        return items;
    }

    public static List<ContentItem> getEnrichmentContentItem(int contentId, Context ctx) {
        return getExtraContentItemsForContentID(contentId, null, ctx);
    }

    /**
     * The extras of an article; with a content type, only those of that type.
     */
    public static List<ContentItem> getExtraContentItemsForContentID(int contentId, String contentTypeOrNull, Context ctx) {
        List<String> types = contentTypeOrNull == null ? EXTRA_CONTENT_TYPES : Arrays.asList(contentTypeOrNull);
        return session(ctx).getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentId), ContentItemDao.Properties.ContentType.in(types))
                .orderAsc(ContentItemDao.Properties.ContentItemId).list();
    }

    private static DaoSession session(Context ctx) {
        return ((TWApplication) ctx.getApplicationContext()).daoSession;
    }
}
