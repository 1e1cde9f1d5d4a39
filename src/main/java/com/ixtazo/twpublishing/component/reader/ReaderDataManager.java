package com.ixtazo.twpublishing.component.reader;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide singleton with the reader's data: publications, packages and page lists, read
 * from the database. initialize must supply a Context before the first call.
 */
public class ReaderDataManager {

    private static ReaderDataManager mInstance;

    private Context mContext;

    /**
     * The page list of each publication. The reader replaces entries of it (landscape order), so
     * every call for a publication returns the same list.
     */
    private final Map<Long, List<PublicationPage>> mPages = new HashMap<Long, List<PublicationPage>>();

    /**
     * Sets the Context whose database is read, and starts with an empty cache.
     */
    public static void initialize(Context context) {
        getInstance().mContext = context.getApplicationContext();
        getInstance().mPages.clear();
    }

    public static synchronized ReaderDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new ReaderDataManager();
        }
        return mInstance;
    }

    public ContentPackagePublication getContentPackagePublication(long publicationId) {
        return PublicationHelper.publicationForPublicationId(publicationId, mContext);
    }

    /**
     * The package's main PDF publication, or its tablet-optimized one when it has no PDF.
     */
    public ContentPackagePublication getMainContentPackagePublication(long contentPackageId) {
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, mContext);
        if (publication == null) {
            publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mContext);
        }
        return publication;
    }

    public ContentPackage getContentPackage(long contentPackageId) {
        return ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, mContext);
    }

    /**
     * The pages of the publication in page order; null when the publication is not known.
     */
    public List<PublicationPage> getContentPackagePublicationPages(long publicationId) {
        List<PublicationPage> pages = mPages.get(publicationId);
        if (pages == null) {
            ContentPackagePublication publication = getContentPackagePublication(publicationId);
            if (publication == null) {
                return null;
            }
            pages = new ArrayList<PublicationPage>(publication.getPages());
            // Kept only once the pages are stored, so a list read before they arrive is read again.
            if (!pages.isEmpty()) {
                mPages.put(publicationId, pages);
            }
        }
        return pages;
    }

    /**
     * The file URIs of the publication's page PDFs, in page order.
     */
    public ArrayList<String> getPublicationPagesUris(long publicationId) {
        ArrayList<String> uris = new ArrayList<String>();
        List<PublicationPage> pages = getContentPackagePublicationPages(publicationId);
        if (pages != null) {
            for (PublicationPage page : pages) {
                uris.add(Uri.fromFile(PublicationPageHelper.pageFilePathForPublicationPage(page, mContext)).toString());
            }
        }
        return uris;
    }

    /**
     * For each page index with enrichments, a pair of the content type of the enrichments of its
     * articles ("mixed" when they are of several types) and the content id of its first enriched
     * article, which the reader component reports when its badge is tapped.
     */
    public Map<Integer, Object> getPublicationPagesEnrichment(long publicationId) {
        Map<Integer, Object> enrichments = new TreeMap<Integer, Object>();
        List<PublicationPage> pages = getContentPackagePublicationPages(publicationId);
        if (pages == null) {
            return enrichments;
        }
        for (int i = 0; i < pages.size(); i++) {
            String type = null;
            int contentId = 0;
            for (PublicationPageContent area : PublicationPageHelper.getPublicationPageContent(pages.get(i).getPublicationPageID(), mContext)) {
                for (ContentItem item : PublicationPageHelper.getExtraContentItemsForContentID(area.getContentID(), null, mContext)) {
                    type = type == null || type.equals(item.getContentType()) ? item.getContentType() : "mixed";
                    contentId = contentId == 0 ? area.getContentID() : contentId;
                }
            }
            if (type != null) {
                enrichments.put(i, Pair.create(type, contentId));
            }
        }
        return enrichments;
    }

    /**
     * Stores the page the reader shows, where it opens the publication next time.
     */
    public void setLastPage(long publicationId, int pageIndex) {
        ContentPackagePublication publication = getContentPackagePublication(publicationId);
        if (publication != null) {
            publication.setLastPage(pageIndex);
            publication.update();
        }
    }

    public boolean isSupplement(long publicationId) {
        ContentPackagePublication publication = getContentPackagePublication(publicationId);
        return publication != null && !publication.isMain();
    }

    /**
     * The id of the package's publication at a position that is read in the PDF replica (not in
     * the tablet-optimized format), 0 when there is none.
     */
    public long getPublicationId(long contentPackageId, int position) {
        ContentPackage contentPackage = getContentPackage(contentPackageId);
        if (contentPackage == null) {
            return 0;
        }
        String tabletOptimized = ContentPackageHelper.stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mContext);
        for (ContentPackagePublication publication : contentPackage.getPublications()) {
            if (publication.getPublicationPosition() == position && !tabletOptimized.equals(publication.getPublicationTitleFormat())) {
                return publication.getPublicationID();
            }
        }
        return 0;
    }

    public int getPublicationPosition(long publicationId) {
        ContentPackagePublication publication = getContentPackagePublication(publicationId);
        return publication == null ? 0 : publication.getPublicationPosition();
    }

    /**
     * The index of the first page of a category (the case is ignored), -1 when no page has it.
     */
    public int getPageIndexForCategory(long publicationId, String category) {
        List<PublicationPage> pages = getContentPackagePublicationPages(publicationId);
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                if (category.equalsIgnoreCase(pages.get(i).getPageCategory())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
