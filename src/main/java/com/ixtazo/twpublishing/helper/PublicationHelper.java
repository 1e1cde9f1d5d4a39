package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.DaoSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The publications of a content package: the main paper (one for each reader mode) and the
 * supplements.
 */
public class PublicationHelper {

    private static final String PUBLICATIONS_DIRECTORY = "publications";

    public static ContentPackagePublication publicationForPublicationId(long publicationId, Context ctx) {
        return session(ctx).getContentPackagePublicationDao().load(publicationId);
    }

    public static ContentPackagePublication publicationWithName(ContentPackage cp, String name) {
        if (cp == null) {
            return null;
        }
        for (ContentPackagePublication publication : cp.getPublications()) {
            if (name.equals(publication.getPublicationName())) {
                return publication;
            }
        }
        return null;
    }

    /**
     * The supplements of the package in their order; with onlyPublished, only those marked
     * published.
     */
    public static ArrayList<ContentPackagePublication> supplementPublicationsForContentPackage(ContentPackage cp, boolean onlyPublished) {
        ArrayList<ContentPackagePublication> supplements = new ArrayList<ContentPackagePublication>();
        if (cp == null) {
            return supplements;
        }
        for (ContentPackagePublication publication : cp.getPublications()) {
            if (!publication.isMain() && (!onlyPublished || publication.getPublished())) {
                supplements.add(publication);
            }
        }
        return supplements;
    }

    /**
     * The supplements of the package that are read in the PDF replica (not in the tablet-optimized
     * format), in their order.
     */
    public static List<ContentPackagePublication> getAllPdfSupplementsForContentPackageId(long contentPackageId, Context ctx) {
        String tabletOptimized = ContentPackageHelper.stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, ctx);
        List<ContentPackagePublication> supplements = new ArrayList<ContentPackagePublication>();
        List<ContentPackagePublication> publications = session(ctx).getContentPackagePublicationDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId))
                .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();
        for (ContentPackagePublication publication : publications) {
            if (!publication.isMain() && !tabletOptimized.equals(publication.getPublicationTitleFormat())) {
                supplements.add(publication);
            }
        }
        return supplements;
    }

    /**
     * A publication that is not stored here yet, built from what the shelf knows of it.
     */
    public static ContentPackagePublication getContentPackagePublicationFromNonExpiredShelfPublicationObject(TWNonExpiredShelfPublicationObject obj) {
        ContentPackagePublication publication = new ContentPackagePublication(obj.publicationId);
        publication.setContentPackageID(obj.contentPackageId);
        publication.setPublicationName(obj.publicationName);
        publication.setPublicationType("Supplement");
        return publication;
    }

    /**
     * The id of the package's main tablet-optimized publication, 0 when there is none.
     */
    public static int getTabletOptimizedPublicationIdForContentPackage(Context ctx, int contentPackageId) {
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, ctx);
        return publication == null ? 0 : (int) publication.getPublicationID();
    }

    /**
     * The folder of a publication's downloaded page files and images.
     */
    public static File publicationFilePathForPublicationID(int publicationId, Context ctx) {
        return new File(new File(ctx.getFilesDir(), PUBLICATIONS_DIRECTORY), String.valueOf(publicationId));
    }

    public static boolean supplementsAvailable(int contentPackageId, Context ctx) {
        return !getAllPdfSupplementsForContentPackageId(contentPackageId, ctx).isEmpty();
    }

    private static DaoSession session(Context ctx) {
        return ((TWApplication) ctx.getApplicationContext()).daoSession;
    }
}
