package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * The content packages (editions) as stored in the database, their main publications and the
 * places of their downloaded files.
 */
public class ContentPackageHelper {

    private static final String PACKAGES_DIRECTORY = "packages";

    /**
     * How many pages of the main publication must be on disk before the reader can open it: the
     * cover and the page beside it.
     */
    private static final int FIRST_PAGES = 2;

    public static ContentPackage contentPackageForContentPackageId(long contentPackageId, Context ctx) {
        return session(ctx).getContentPackageDao().load(contentPackageId);
    }

    /**
     * The newest package of the default download token, or null when there is none.
     */
    public static ContentPackage latestContentPackage(Context ctx) {
        List<ContentPackage> packages = getAllContentPackagesForDefaultDownloadToken(ctx);
        return packages.isEmpty() ? null : packages.get(0);
    }

    /**
     * The newest package that has a tablet-optimized main publication, the form in which live
     * news is shown; null when there is none.
     */
    public static ContentPackage latestLiveNewsContentPackage(Context ctx) {
        for (ContentPackage cp : newestFirst(session(ctx).getContentPackageDao().queryBuilder())) {
            if (mainPublicationForContentPackage(cp.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, ctx) != null) {
                return cp;
            }
        }
        return null;
    }

    public static List<ContentPackage> getAllContentPackagesForDefaultDownloadToken(Context ctx) {
        return getAllContentPackagesForDownloadToken(ctx, null);
    }

    /**
     * The packages of a download token, newest first. A null token stands for the default token
     * of the chosen region.
     */
    public static List<ContentPackage> getAllContentPackagesForDownloadToken(Context ctx, String downloadToken) {
        if (downloadToken == null) {
            downloadToken = TWPreferencesHelper.getDownloadToken(ctx);
        }
        QueryBuilder<ContentPackage> query = session(ctx).getContentPackageDao().queryBuilder();
        if (downloadToken == null) {
            query.where(ContentPackageDao.Properties.DownloadToken.isNull());
        } else {
            query.where(ContentPackageDao.Properties.DownloadToken.eq(downloadToken));
        }
        return newestFirst(query);
    }

    /**
     * The packages of other download tokens than the default one that are downloaded or can still
     * be downloaded, newest first.
     */
    public static List<ContentPackage> getAdditionalDownloadedOrNotExpiredContentPackages(Context ctx) {
        String defaultToken = TWPreferencesHelper.getDownloadToken(ctx);
        List<ContentPackage> additional = new ArrayList<ContentPackage>();
        for (ContentPackage cp : newestFirst(session(ctx).getContentPackageDao().queryBuilder())) {
            if ((defaultToken == null || !defaultToken.equals(cp.getDownloadToken())) && isDownloadedOrNotExpired(cp)) {
                additional.add(cp);
            }
        }
        return additional;
    }

    /**
     * The special editions (the Extra formats, whatever their token) that are downloaded or can
     * still be downloaded, newest first.
     */
    public static List<ContentPackage> getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(Context ctx) {
        List<ContentPackage> additional = new ArrayList<ContentPackage>();
        for (ContentPackage cp : newestFirst(session(ctx).getContentPackageDao().queryBuilder())) {
            if (isContentPackageHorsSerie(ctx, cp) && isDownloadedOrNotExpired(cp)) {
                additional.add(cp);
            }
        }
        return additional;
    }

    /**
     * The package's main publication for the reader mode: the one in the tablet-optimized format
     * for that mode, one in any other (title) format for the PDF replica; null when there is none.
     */
    public static ContentPackagePublication mainPublicationForContentPackage(long contentPackageId, TWDownloadHelper.DownloadMode mode, Context ctx) {
        String tabletOptimized = stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, ctx);
        boolean wantTabletOptimized = mode == TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
        List<ContentPackagePublication> publications = session(ctx).getContentPackagePublicationDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId))
                .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();
        for (ContentPackagePublication publication : publications) {
            if (publication.isMain() && tabletOptimized.equals(publication.getPublicationTitleFormat()) == wantTabletOptimized) {
                return publication;
            }
        }
        return null;
    }

    /**
     * The reader mode a package opens in: the preferred one, or the other one when only that one's
     * main publication can be shown.
     */
    public static TWDownloadHelper.DownloadMode openableDownloadMode(long contentPackageId, Context ctx) {
        TWDownloadHelper.DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(ctx);
        ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId, mode, ctx);
        if (publication == null || !isPublicationViewable(publication, ctx)) {
            TWDownloadHelper.DownloadMode otherMode = mode == TWDownloadHelper.DownloadMode.DownloadModePDF
                    ? TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized : TWDownloadHelper.DownloadMode.DownloadModePDF;
            ContentPackagePublication other = mainPublicationForContentPackage(contentPackageId, otherMode, ctx);
            if (other != null && isPublicationViewable(other, ctx)) {
                return otherMode;
            }
        }
        return mode;
    }

    /**
     * A publication can be read once it is downloaded and its files are on disk: the first pages
     * for a PDF publication, the edition's folder for a tablet-optimized one.
     */
    public static boolean isPublicationViewable(ContentPackagePublication pub, Context ctx) {
        if (!pub.getDownloaded()) {
            return false;
        }
        if (stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, ctx).equals(pub.getPublicationTitleFormat())) {
            return TWDownloadFileManager.getContentDirectoryForContentPackageId(ctx, (int) pub.getContentPackageID()).exists();
        }
        return firstPagesAreDownloaded(pub, ctx);
    }

    public static boolean firstPagesAreDownloadedForContentPackageId(long contentPackageId, Context ctx) {
        ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, ctx);
        return publication != null && firstPagesAreDownloaded(publication, ctx);
    }

    public static boolean mainPdfPublicationDownloaded(ContentPackage cp, Context ctx) {
        ContentPackagePublication publication = mainPublicationForContentPackage(cp.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, ctx);
        return publication != null && publication.getDownloaded();
    }

    public static boolean mainTOPublicationDownloaded(ContentPackage cp, Context ctx) {
        ContentPackagePublication publication = mainPublicationForContentPackage(cp.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, ctx);
        return publication != null && publication.getDownloaded();
    }

    /**
     * A special edition ("hors-série") comes in one of the Extra formats.
     */
    public static boolean isContentPackageHorsSerie(Context ctx, ContentPackage cp) {
        return cp.getContentPackageFormat() != null && cp.getContentPackageFormat().startsWith("Extra");
    }

    /**
     * The name of a reader mode; a publication whose title format is the tablet-optimized one is
     * read in the HTML reader, any other in the PDF replica.
     */
    public static String stringForDownloadMode(TWDownloadHelper.DownloadMode mode, Context ctx) {
        return mode == TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized ? "TabletOptimized" : "PDF";
    }

    /**
     * The date as the screens show it, with the day of the week when withDayName is set.
     */
    public static String getFormattedPubicationDate(Context ctx, Date date, boolean withDayName) {
        return getFormattedPubicationDateWithPattern(date, withDayName ? "EEEE d MMMM yyyy" : "d MMMM yyyy", ctx);
    }

    public static String getFormattedPubicationDateWithPattern(Date date, String pattern, Context ctx) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The folder the package's zip is unpacked into; the night edition has a folder of its own.
     */
    public static File unzipFilePathForContentPackageID(int contentPackageId, Context ctx, boolean nightEdition) {
        return new File(packageDirectory(contentPackageId, ctx), nightEdition ? "unzip-night" : "unzip");
    }

    /**
     * The folder of the tablet-optimized (HTML) edition; the night edition has a folder of its
     * own.
     */
    public static File unzipHTMLFilePathForContentPackageID(int contentPackageId, Context ctx, boolean nightEdition) {
        File html = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(ctx, contentPackageId);
        return nightEdition ? new File(html.getParentFile(), contentPackageId + "-night") : html;
    }

    public static File advertiseFilePathForContentPackageID(int contentPackageId, Context ctx) {
        return new File(packageDirectory(contentPackageId, ctx), "advertisements");
    }

    private static File packageDirectory(int contentPackageId, Context ctx) {
        return new File(new File(ctx.getFilesDir(), PACKAGES_DIRECTORY), String.valueOf(contentPackageId));
    }

    private static boolean firstPagesAreDownloaded(ContentPackagePublication publication, Context ctx) {
        List<PublicationPage> pages = publication.getPages();
        if (pages.isEmpty()) {
            return false;
        }
        for (int i = 0; i < pages.size() && i < FIRST_PAGES; i++) {
            if (!PublicationPageHelper.pageFilePathForPublicationPage(pages.get(i), ctx).exists()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDownloadedOrNotExpired(ContentPackage cp) {
        Boolean downloaded = cp.getContentPackageDownloaded();
        Date expiry = cp.getContentPackageExpiryDate();
        return (downloaded != null && downloaded) || expiry == null || expiry.after(new Date());
    }

    private static List<ContentPackage> newestFirst(QueryBuilder<ContentPackage> query) {
        return new ArrayList<ContentPackage>(query.orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate).list());
    }

    private static DaoSession session(Context ctx) {
        return ((TWApplication) ctx.getApplicationContext()).daoSession;
    }
}
