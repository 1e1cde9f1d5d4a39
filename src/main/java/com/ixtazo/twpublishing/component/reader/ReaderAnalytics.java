/*
 * Lazily created singleton that turns reader events into analytics calls. Page changes go to
 * several Firebase events, three kinds of Xiti screen views and AnalyticsUtils. Interstitial ad
 * displays become an AnalyticsUtils page view, and page, publication and article openings become
 * DRE events. initialize must supply a Context before any tracking, since each method reads
 * mContext. The last tracked page index and publication ID are kept so a repeated page change is
 * not logged twice.
 */
package com.ixtazo.twpublishing.component.reader;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsXiti;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.text.SimpleDateFormat;

public class ReaderAnalytics {

    //Context
    private Context mContext;

    //Instance of the Manager
    private static ReaderAnalytics mInstance;

    //Page Index
    private int mLastTrackedPageIndex = -1;
    /**
     * Set together with mLastTrackedPageIndex, which starts at -1 so the first call passes the
     * duplicate check, even for page 0.
     */
    private int mLastTrackedPubId = 0;

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Stores the context on the shared instance, creating the instance first if needed.
     */
    public static void initialize(Context context) {
        getInstance().setContext(context);
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized ReaderAnalytics getInstance() {
        if (mInstance == null) {
            mInstance = new ReaderAnalytics();
        }
        return mInstance;
    }

    /**
     * Log when page changed
     */
    public void trackReaderPageChanged(ContentPackagePublication publication, int pageIndex) {
        // Treats the page change as a foreground view, reported with reader type "Classic".
        trackReaderPageChanged(publication, pageIndex, false);
    }

    /**
     * Log when page changed
     */
    public void trackReaderPageChanged(ContentPackagePublication publication, int pageIndex, boolean isBackground) {
        // Example: tracking page 3 of publication 42 twice in a row returns on the second call.
        // The state is updated before the page lookup, so a call that finds no page still counts
        // as tracked.
        if (mLastTrackedPageIndex == pageIndex && mLastTrackedPubId == publication.getPublicationID()) {
            return; //Prevent duplicate
        }

        mLastTrackedPageIndex = pageIndex;
        mLastTrackedPubId = (int) publication.getPublicationID();

        // Each pattern is used by one target: dd/MM/yyyy by the tel page view, yyyyMMdd by the
        // Firebase page view, and dd-MM-yyyy in the smart tag path.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat formatterFirebase = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat formatterLog = new SimpleDateFormat("dd-MM-yyyy");

        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(publication.getContentPackageID(), mContext);
        PublicationPage publicationPage = null;
        // The page is used only if the list exists and is long enough, and nothing is logged
        // unless both the page and the package are found.
        if (publication.getPages() != null && publication.getPages().size() > pageIndex) {
            publicationPage = publication.getPages().get(pageIndex);
        }

        if (publicationPage != null && contentPackage != null) {
            String lastTokens = "";
            // Only the last two characters of the download token are sent, for example "XY12"
            // gives "12"; with no token the part stays empty.
            if (contentPackage.getDownloadToken() != null && !contentPackage.getDownloadToken().isEmpty()) {
                lastTokens = contentPackage.getDownloadToken();
                lastTokens = lastTokens.substring(lastTokens.length() - 2);
            }
            // Main publications report "Journal" and others report their own type; a publication
            // named "Hors Séries", compared without case, reports its name instead.
            String publicationType = publication.isMain() ? "Journal" : publication.getPublicationType();
            publicationType = publication.getPublicationName().equalsIgnoreCase("Hors Séries") ? publication.getPublicationName() : publicationType;
            String readerType = isBackground ? "Background" : "Classic";
            FirebaseManager.getInstance().logTelPageView(readerType, publicationPage.getExternalPageReference(), lastTokens, formatter.format(contentPackage.getContentPackagePublicationDate()), publicationPage.getPageCategory(), publicationType);

            // Builds category::PDF::pageRef_tokens_date and sends it as a "tel" screen view.
            String smartTagPath = publicationPage.getPageCategory() + "::PDF::" + publicationPage.getExternalPageReference() + "_" + lastTokens + "_" + formatterLog.format(contentPackage.getContentPackagePublicationDate());
            TWAnalyticsXiti.getInstance().sendScreenViewType(smartTagPath, "tel");

            // A supplement reports its publication name, and everything else reports the package
            // name.
            String name = publication.getPublicationType().equals("Supplement") ? publication.getPublicationName() : contentPackage.getContentPackageName();
            FirebaseManager.getInstance().logPageView("" + publicationPage.getPageNumber(), name, formatterFirebase.format(contentPackage.getContentPackagePublicationDate()), "Replica",
                    publication.getPublicationType(), TWLoginHelper.getSubscriptionReference(mContext), publicationPage.getExternalPageReference());

            AnalyticsUtils.getInstance(mContext).trackPageView("PDFPage");
            SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd MMMM yyyy");

            // A main publication of a daily package is reported as "Journal Numérique", any other
            // main publication by the package name, and a non-main one by its publication name.
            String newsPaperName = contentPackage.isDailyContentPackage() && publication.isMain() ? "Journal Numérique" : publication.isMain() ? contentPackage.getContentPackageName() : publication.getPublicationName();
            FirebaseManager.getInstance().logScreenJN(formatterDayMonthYear.format(contentPackage.getContentPackagePublicationDate()), TWPreferencesHelper.getRegioName(mContext), "" + publicationPage.getPageNumber(), publicationPage.getPageCategory(), newsPaperName);

            //Log on Xiti
            TWAnalyticsXiti.getInstance().sendScreenView(TWPreferencesHelper.getRegioName(mContext) + "-" + formatterDayMonthYear.format(contentPackage.getContentPackagePublicationDate()) + "-" + publicationPage.getPageNumber());
            // The same region-date-page string sent just above is sent again, this time with
            // screen view type "lmo"'s sibling "vim".
            TWAnalyticsXiti.getInstance().sendScreenViewType(TWPreferencesHelper.getRegioName(mContext) + "-" + formatterDayMonthYear.format(contentPackage.getContentPackagePublicationDate()) + "-" + publicationPage.getPageNumber(), "vim");

            // Builds yyyyMMdd::publication::category::pdf_number, with names normalized by
            // TWAnalyticsXiti, and sends it as an "lmo" screen view.
            String smartPath = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), "yyyyMMdd", mContext)
                    + "::" + TWAnalyticsXiti.normalizeString(publication.getPublicationName())
                    + "::" + TWAnalyticsXiti.normalizeString(publicationPage.getPageCategory())
                    + "::pdf_" + publicationPage.getPageNumber();
            TWAnalyticsXiti.getInstance().sendScreenViewType(smartPath, "lmo");
        }
    }

    /**
     * Log the display of the interstitial advertisement
     */
    public void trackAdvertisementDisplay(ContentPackage contentPackage, int interShowCount, String linkURL) {
        // If the package lookup fails, appVersion stays null and appears as "null" in the page
        // name.
        String appVersion = null;
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String publicationDate = null;
        if (contentPackage != null) {
            publicationDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), "yyyy-MM-dd HH:mm:ss", mContext);
        }

        // Example: the second display of an ad with no link and no package gives
        // AdvertisementInterstitial/<version>/null/2/.
        if (linkURL == null) {
            linkURL = "";
        }

        String pageName = "AdvertisementInterstitial/" + appVersion + "/" + publicationDate + "/" + interShowCount + "/" + linkURL;
        AnalyticsUtils.getInstance(mContext).trackPageView(pageName);
    }

    public void sendFirstPageOpened() {
    }

    /**
     * Send a DRE goto page event for the given pages
     */
    public void sendGotoPageDreEventForPages(ContentPackage contentPackage, long publicationID, PublicationPage... pagesToSend) {
        // Nothing is sent without a package or when DRE analytics is disabled. The callback keeps
        // the event data so it can be resent later.
        if (contentPackage != null && TWDreAnalyticsAsync.isDreAnalyticsEnabled(mContext)) {
            TWDreAnalyticsAsync.sendGotoPageDreEventForPages(new TWDreAnalyticsAsync.TWDreAnalyticsAsyncCallback() {
                @Override
                public void onAnalyticsCallback(EventData data) {
                    TWDreAnalyticsAsync.setLastSentUsefulEventDataForResending(data);
                }
            }, mContext, contentPackage.getContentPackageID(), publicationID, pagesToSend);
        }
    }

    /**
     * Send a DRE event when a main publication or supplement is opened
     */
    public void sendOpenMainOrSupplement(long publicationID) {
        // The publication is looked up in ReaderDataManager: a replica publication reports
        // "replicareader" and any other "nextgenreader". The same event name is used for main
        // publications and supplements.
        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(mContext)
                && ReaderDataManager.getInstance().getContentPackagePublication(publicationID) != null) {
            String readerType = TWDreAnalyticsAsync.isReplica(mContext, ReaderDataManager.getInstance().getContentPackagePublication(publicationID)) ? "replicareader" : "nextgenreader";
            TWDreAnalyticsAsync.sendEmptyDreEvent(mContext, "openSupplementScreen", readerType);
        }
    }

    /**
     * Send a DRE event when an article is opened
     */
    public void sendDreOpenArticleEvent(long publicationID, long contentPackageID, PublicationPage publicationPage, long articleID) {
        // The reader type is always "replicareader", and the callback keeps the event data for
        // resending, as with the goto page events.
        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(mContext)) {
            TWDreAnalyticsAsync.sendOneArticleEvent(new TWDreAnalyticsAsync.TWDreAnalyticsAsyncCallback() {
                @Override
                public void onAnalyticsCallback(EventData data) {
                    TWDreAnalyticsAsync.setLastSentUsefulEventDataForResending(data);
                }
            }, mContext, "openArticleLightBox", "replicareader", publicationID, contentPackageID, publicationPage, articleID);
        }
    }
}
