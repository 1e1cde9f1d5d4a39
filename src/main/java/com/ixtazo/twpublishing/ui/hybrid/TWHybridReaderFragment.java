/*
 * Hosts the hybrid newspaper reader. It reads a content package id, a publication id and an open
 * mode from its arguments, then puts one child reader in layout_content under a fixed tag: a
 * page-image ReaderFragment in PDF mode, or a TWHtmlReaderFragment otherwise. The header and
 * bottom bar fragments are wired to that reader. Page-open callbacks come back through
 * onPageOpened, which syncs the bottom bar and header category, stores the last page, sends
 * analytics and shows interstitials keyed by page number. Every publication switch goes through
 * openPublication, which stores the new id in PublicationLogic, marks it read and replaces the
 * child reader.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import be.twipe.pdfreader.ReplicaReaderComponentFragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWEnrichmentsAdapter;
import com.ixtazo.twpublishing.adapter.TWSupplementsAdapter;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.api.model.TWSection;
import com.ixtazo.twpublishing.component.reader.ReaderAnalytics;
import com.ixtazo.twpublishing.component.reader.ReaderDataManager;
import com.ixtazo.twpublishing.component.reader.ReaderHelper;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageDaoLess;
import com.ixtazo.twpublishing.fragment.ReaderFragment;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.model.Interstitials;
import com.ixtazo.twpublishing.ui.TWDownloadEditionDialogFragment;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.ui.TWHomeArchiveSplitActivity;
import com.ixtazo.twpublishing.ui.TWHomeNewsPaperActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main Fragment of the Hybrid reader
 */
public class TWHybridReaderFragment extends Fragment implements ReaderFragment.OnPdfReaderListener, TWBottomBarInterface.BottomBarSliderChangeListener {

    /**
     * Sent as a broadcast action by updatePublicationAsRead, so it goes out each time initPages
     * runs for a publication.
     */
    public static String UPDATE_SUPPLEMENTS_BADGE = "update_supplenments_badge"; //Once a publication was opened, set the PublicationAsRead. This flag is used to launch an intent to update the supplements menu.
    public static final String FINISH_READER_NEW_EDITION = "finish_reader_new_edition";
    private static final String TAG = "TWHybridReaderFragment";
    /**
     * Argument keys written by newInstance and read back in onCreateView. EXTRA_PAGE_ID is the
     * exception: it is the extra of the page-change broadcast, not a fragment argument.
     */
    private static final String EXTRA_CONTENTPACKAGE_ID = "EXTRA_CONTENTPACKAGE_ID";
    private static final String EXTRA_PUBLICATION_ID = "EXTRA_PUBLICATION_ID";
    private static final String EXTRA_OPEN_MODE = "EXTRA_OPEN_MODE";
    private static final String EXTRA_PAGE_ID = "EXTRA_PAGE_ID";
    /**
     * Action shared by broadcastUpdatePage and the receiver registered in onCreateView, so any
     * component with a Context can ask this fragment to jump to a page by its id.
     */
    private static final String PAGE_CHANGE_ACTION = "PAGE_CHANGE_ACTION";
    /**
     * Tag of whichever child reader fills layout_content, a ReaderFragment or a
     * TWHtmlReaderFragment. Every lookup of the active reader goes through this tag and then
     * checks the type with instanceof, because the reader can be either kind.
     */
    private static final String HTML_FRAGMENT_TAG = "HTML_FRAGMENT_TAG";

    /**
     * Ad configuration restored in preloadAds. Each advert supplies an ad unit id in its
     * description and the page number that keys it in mAds.
     */
    private Interstitials mInterstitials;
    /**
     * Interstitials keyed by advert page number, filled once in preloadAds and read in showAd. It
     * stays null when ads are off or the publication is not the main one of a daily package, and
     * showAd then does nothing.
     */
    private HashMap<Integer, PublisherInterstitialAd> mAds;
    /**
     * Incremented each time a deferred interstitial finishes loading and is shown from the
     * listener set in showAd.
     */
    private int mAdCount;

    /**
     * Holds the current ids. A stored publication id of 0 is resolved to the package's main
     * publication on every read; see PublicationLogic.
     */
    private PublicationLogic mPublicationLogic = new PublicationLogic();
    private BroadcastReceiver mReceiver;
    /**
     * Decoded from the open-mode argument. DownloadModePDF selects the replica ReaderFragment and
     * PDF header categories; any other mode selects the HTML reader and tablet-optimised
     * categories.
     */
    private TWDownloadHelper.DownloadMode mOpenMode;
    /**
     * Guard against a second article overlay. openArticleLightBox sets it; articlePopupClosed and
     * a result for request 501 clear it.
     */
    private boolean mArticleLightboxOpened;
    /**
     * Progress dialog of a running optional publication download. While it is non-null, onResume
     * skips checkDownloading, so the slim progress bar does not track the same download.
     */
    private ProgressDialog mDownloadOptionalDialog;
    private ProgressBar mProgressBar;
    /**
     * Set together with the id below when the supplements screen returns RESULT_DOWNLOAD. Both are
     * consumed, and the flag reset, by startDownloadingSupplementAfterSupplementActivityClosed.
     */
    private boolean mReturningWithResult;
    private int mSupplementPublicationIdToDownload;
    /**
     * True only while updateForRotation runs. During that time onPageOpened and
     * updateCategoryInHeaderBar reselect the bottom bar position and header category already
     * shown, instead of following the page callback.
     */
    private boolean mDisableUpdateHeaderBottom;

    /**
     * Static and public, so one value is shared by all instances. trackPageOpen passes it
     * unchanged to every trackReaderPageChanged call.
     */
    public static boolean mPageChangedInBackground;

    /**
     * Creation of a new instance with the given id's
     * @param contentPackageId
     * @param publicationId
     * @return created instance
     */
    public static TWHybridReaderFragment newInstance(long contentPackageId, long publicationId, int mode) {
        TWHybridReaderFragment instance = new TWHybridReaderFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_CONTENTPACKAGE_ID, contentPackageId);
        args.putLong(EXTRA_PUBLICATION_ID, publicationId);
        // The mode is stored as an int and turned back into a DownloadMode with fromInteger in
        // onCreateView.
        args.putInt(EXTRA_OPEN_MODE, mode);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Creates one interstitial per configured advert and starts loading it. This only happens when
     * ads are enabled and the current publication is the main one of a daily content package. If
     * restoring the configuration throws, the trace is printed and mInterstitials keeps its
     * previous value, so without one no ads are built. Called once at the end of onCreateView.
     */
    private void preloadAds() {
        if (!TWAppManager.isAdsEnabled(getContext())) {
            return;
        }

        ContentPackagePublication pub = PublicationHelper.publicationForPublicationId(mPublicationLogic.getPublicationId(), getContext());
        if (pub == null) return;
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(pub.getContentPackageID(), getContext());
        if (cp != null && cp.isDailyContentPackage() && pub != null && pub.isMain()) {
            try {
                mInterstitials = Interstitials.restore(getActivity());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (mInterstitials != null && mInterstitials.getAdverts() != null) {
                mAds = new HashMap<>();
                for (Interstitials.Advert ad : mInterstitials.getAdverts()) {
                    final PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(getActivity());
                    // The advert's description field is used as the ad unit id.
                    interstitialAd.setAdUnitId(ad.description);

                    PublisherAdRequest publisherAdRequest = new PublisherAdRequest.Builder()
                            .build();
                    interstitialAd.loadAd(publisherAdRequest);

                    // An advert with the same page number as an earlier one replaces it in the
                    // map, so each page has at most one interstitial.
                    mAds.put(ad.pageNumber, interstitialAd);
                }
            }
        }
    }

    /**
     * Shows the interstitial keyed by the given number, if there is one. A loaded ad is shown at
     * once. Otherwise a listener shows it when loading finishes, which can be after the reader has
     * moved to another page. onPageOpened passes the zero-based page index plus one, and in tablet
     * spread mode also plus two.
     */
    private void showAd(int pageIndex) {
        if (!TWAppManager.isAdsEnabled(getContext())) {
            return;
        }

        ContentPackagePublication pub = PublicationHelper.publicationForPublicationId(mPublicationLogic.getPublicationId(), getContext());
        if (pub == null) return;
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(pub.getContentPackageID(), getContext());

        if (mAds != null && cp != null && cp.isDailyContentPackage() && pub != null && pub.isMain()) {
            final PublisherInterstitialAd interstitialAd = mAds.get(pageIndex);
            if (interstitialAd == null)
                return;

            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                // Setting the listener replaces any listener set on an earlier call for this page.
                // The ad is shown from onAdLoaded; a load failure is only logged.
                interstitialAd.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        Log.e(TAG, "onAdLoaded");
                        mAdCount++;
                        interstitialAd.show();
                    }

                    public void onAdFailedToLoad(int i) {
                        Log.e(TAG, "onAdFailedToLoad" + i);
                    }

                    public void onAdOpened() {
                        Log.e(TAG, "onAdOpened");
                    }

                    public void onAdLeftApplication() {
                    }

                    public void onAdClosed() {
                    }

                    public void onAdClicked() {
                    }
                });
            }
        }
    }

    /**
     * Static entry point for a jump to a page by its id. Only the receiver registered in
     * onCreateView acts on it here, so while this fragment has no view nothing in this class
     * handles the broadcast.
     */
    public static void broadcastUpdatePage(Context context, long pageId) {
        Intent intent = new Intent();
        intent.setAction(PAGE_CHANGE_ACTION);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        context.sendBroadcast(intent);
    }

    /**
     * Records an analytics event in the Open-Menu category with the given label. It is used for
     * menu, section, supplement, lightbox and page-mode actions.
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Open-Menu", "Click", label, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hybrid_reader, null);
        mProgressBar = view.findViewById(R.id.progress_bar_slim);
        // The slim progress bar starts visible. checkDownloading, called from onResume, hides it
        // when no download is running.
        mProgressBar.setVisibility(View.VISIBLE);

        final TWApplication app = (TWApplication) getActivity().getApplicationContext();
        // The arguments are read before logPublicationOpen, which needs mOpenMode to report the
        // reader type.
        mOpenMode = TWDownloadHelper.DownloadMode.fromInteger(getArguments().getInt(EXTRA_OPEN_MODE));
        mPublicationLogic.setPublicationId(getArguments().getLong(EXTRA_PUBLICATION_ID));
        mPublicationLogic.setContentPackageId(getArguments().getLong(EXTRA_CONTENTPACKAGE_ID));

        logPublicationOpen(mPublicationLogic.getPublicationId(), getContext());

        final int orientation = getResources().getConfiguration().orientation;
        // On first creation, initPages marks the publication read and sets up the header and
        // bottom bar before the child reader is added. After a recreation the child fragment
        // manager restores the reader itself, so only the header and bottom bar are rebuilt.
        if (savedInstanceState == null) {
            initPages();
            enableAllDeviceOrientation();

            ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
            ArrayList<String> pages = ReaderDataManager.getInstance().getPublicationPagesUris(mPublicationLogic.getPublicationId());
            Map<Integer, Object> pageEnrichments = ReaderDataManager.getInstance().getPublicationPagesEnrichment(mPublicationLogic.getPublicationId());
            // PDF mode builds the page-image reader from the page URIs, the saved last page and
            // the per-page enrichments. Other modes get the HTML reader for the whole content
            // package.
            Fragment fragment = mOpenMode == TWDownloadHelper.DownloadMode.DownloadModePDF ? ReaderFragment.newInstance(pages, publication.getLastPage(), pageEnrichments) : TWHtmlReaderFragment.newInsance(mPublicationLogic.getContentPackageId());

            final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.add(R.id.layout_content, fragment, HTML_FRAGMENT_TAG).commit();
        } else {
            Log.e(TAG, "on create UPDATE!");
            updateForReaderMode();
        }
        updateNewspaperSwitchModeView();
        getHeaderFragment().updateForOrientation(orientation);
        ReplicaLightController.getInstance().checkForDownloadSpeedLimit(getActivity());

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, and moveToPublicationPage then moves only if some page
                // has that id.
                final long pageId = intent.getLongExtra(EXTRA_PAGE_ID, -1);
                // A zero-delay post runs the jump on a later pass of the current looper, after
                // onReceive has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveToPublicationPage(pageId);
                    }
                }, 0);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(PAGE_CHANGE_ACTION);
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the fragment's view.
        getActivity().registerReceiver(mReceiver, filter);

        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("TOReplicaReader");

        preloadAds();
        return view;
    }

    /**
     * Logs the opening of the reader to Firebase. It sends the package date as yyyyMMdd, the
     * reader type (Replica in PDF mode, Nextgen otherwise), Main or Supplement, and the
     * subscription reference. Publications whose type is Supplement use the supplement event with
     * the publication name; all others use the package name. Example: the main publication of a
     * daily package opened in PDF mode logs Main and Replica.
     */
    private void logPublicationOpen(long publicationId, Context context) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        ContentPackagePublication currentPublication = PublicationHelper.publicationForPublicationId(publicationId, context);
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(currentPublication.getContentPackageID(), context);
        // Main only when the package is daily and the publication is its main one. Every other
        // case counts as Supplement, independently of the publication type checked below.
        String typePublication = contentPackage.isDailyContentPackage() && currentPublication.isMain() ? "Main" : "Supplement";
        String readerType = mOpenMode == TWDownloadHelper.DownloadMode.DownloadModePDF ? "Replica" : "Nextgen";
        if (currentPublication.getPublicationType().equalsIgnoreCase("Supplement")) {
            FirebaseManager.getInstance().logOpenedSupplementScreenReader(currentPublication.getPublicationName(), df.format(contentPackage.getContentPackagePublicationDate()), readerType, typePublication, TWLoginHelper.getSubscriptionReference(context));
        } else {
            FirebaseManager.getInstance().logOpenedPublicationReader(contentPackage.getContentPackageName(), df.format(contentPackage.getContentPackagePublicationDate()), readerType, typePublication, TWLoginHelper.getSubscriptionReference(context));
        }
    }


    /**
     * When opening the replica reader, allow autorotate
     */
    private void enableAllDeviceOrientation() {
        // Tablets in PDF mode follow the sensor and phones stay portrait. The HTML reader is held
        // to landscape, either way round.
        if (mOpenMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
            if (TWUtils.isTablet(getActivity()))
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait from the start. enableAllDeviceOrientation may change this
        // once the view is created for the first time.
        if (!TWUtils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host activity is told the reader view exists. The cast means the fragment must be
        // hosted by a SideMenuMainActivity, or a ClassCastException is thrown.
        super.onViewCreated(view, savedInstanceState);

        ((SideMenuMainActivity) getActivity()).onReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TWHybridReaderFragment.class.getSimpleName(), "onDestroyView");

        //No use for the receiver if there is no view
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // The listener is cleared so the bottom bar no longer calls onSliderChanged on this
        // fragment after its view is gone. updateForReaderMode attaches it again.
        TWBottomBarInterface bbi = (TWBottomBarInterface) getChildFragmentManager().findFragmentById(R.id.layout_bottom);
        if (bbi != null) {
            bbi.createViews();
            bbi.setBottomBarChangeListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TWHybridReaderFragment.class.getSimpleName(), "onDestroy");
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) != null && getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWHtmlReaderFragment) {
            TWHtmlReaderFragment fragment = (TWHtmlReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // EventBus registration in onResume and listener registration in checkDownloading are
        // undone here, so both are active only while the fragment is resumed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        TWDownloadHelper.getInstance(getActivity().getApplicationContext()).removeOnDownloadHelperListenerByValue(downloadHelperListener);

        ((TWApplication) getActivity().getApplication()).startActivityTransitionTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs only when the host handles configuration changes itself.
        // updateForRotation then rebuilds the header and bottom bar for the new orientation
        // without recreating the reader.
        updateForRotation();
    }

    /**
     * Turns a page id into that page's index in the publication's page list and moves the replica
     * reader there. Nothing happens in HTML mode, when the publication or its pages are missing,
     * or when no page has the id. Example: page ids [11, 12, 13] and id 13 move to index 2.
     */
    private void moveToPublicationPage(long publicationPageId) {
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
            ReaderFragment fragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);

            ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
            if (publication == null || publication.getPages() == null) return;

            for (int i = 0; i < publication.getPages().size(); i++) {
                PublicationPage page = publication.getPages().get(i);
                if (page.getPublicationPageID() == publicationPageId) {
                    fragment.moveToPage(i);
                    return;
                }
            }
        }
    }

    /**
     * Track the page open, also gets the current replica spread if needed and sends the the tracking to the tracker
     * @param pageIndex
     */
    private void trackPageOpen(int pageIndex) {
        // A spread is counted only when the active reader is a ReaderFragment in DOUBLE_PAGE mode;
        // a missing reader or an HTML reader counts as a single page.
        final boolean isSpread = getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) == null ? false
                : (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWHtmlReaderFragment) ? false
                : (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) ? ((ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG)).getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE : false;
        final ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
        int pn = pageIndex;
        // Stores the index as the publication's last page. openPdfFragment and onCreateView later
        // pass it to ReaderFragment.newInstance as the page to reopen.
        ReaderDataManager.getInstance().setLastPage(mPublicationLogic.getPublicationId(), pageIndex);

        //Track page open
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(publication.getContentPackageID(), getActivity());
        // The package is looked up locally first, then in the kiosk, then among non-expired shelf
        // publications. If none of them knows it, the analytics call below receives null.
        if (cp == null) {
            cp = TWKiosqueManager.getInstance(getActivity()).getAsContentPackage(publication.getContentPackageID());
        }

        if (cp == null) {
            cp = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getAsContentPackage(publication.getContentPackageID());
        }

        // current page
        PublicationPage nextPage = null;
        PublicationPage currentPage = null;

        // currentPage stays null when the index is past the end of the page list.
        if (publication.getPages() != null && publication.getPages().size() > pn) {
            currentPage = publication.getPages().get(pn);
        }
        ReaderAnalytics.getInstance().trackReaderPageChanged(publication, pn, mPageChangedInBackground);

        //If applicable track next page
        if (isSpread && pn != 0) {
            // In a spread past index 0, the right-hand page at index + 1 is tracked as well; index
            // 0 is shown alone. Example: index 3 in double mode tracks pages 3 and 4 and sends
            // both to the goto-page event.
            ReaderAnalytics.getInstance().trackReaderPageChanged(publication, ++pn, mPageChangedInBackground);
            // pn has already been incremented here. nextPage stays null when that right-hand page
            // lies beyond the list.
            if (publication.getPages() != null && publication.getPages().size() > pn && pn > 1) {
                nextPage = publication.getPages().get(pn);
            }
            ReaderAnalytics.getInstance().sendGotoPageDreEventForPages(cp, publication.getPublicationID(), currentPage, nextPage);
        } else {
            ReaderAnalytics.getInstance().sendGotoPageDreEventForPages(cp, publication.getPublicationID(), currentPage);
        }
    }

    private void showDownloadProgress(boolean show) {
        if (mProgressBar != null)
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateForRotation() {
        // Set first and cleared last, so page callbacks fired while the layout rebuilds keep the
        // previous bottom bar position and header category.
        mDisableUpdateHeaderBottom = true;

        final int orientation = getResources().getConfiguration().orientation;

        //Init the correct mode
        initPages();

        if (mOpenMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
            if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
            }
        }

        // Supplements skip this second rebuild of the header and bottom bar; initPages above has
        // already done one.
        if (!ReaderDataManager.getInstance().isSupplement(mPublicationLogic.getPublicationId())) {
            updateForReaderMode();
        }
        updateNewspaperSwitchModeView();

        //Update the header bar
        getHeaderFragment().updateForOrientation(orientation);

        mDisableUpdateHeaderBottom = false;
    }

    public void onBackClicked(View v) {
        getActivity().finish();
    }

    public void onHomeClicked(View v) {
        // Home styles 0, 1 and 2 each start their own home activity with CLEAR_TOP. Styles 4 and 5
        // just finish the host activity, and any other style does nothing.
        if (TWAppManager.getHomeStyle(getActivity()) == 0) {
            Intent intent = new Intent(getActivity(), TWHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (TWAppManager.getHomeStyle(getActivity()) == 1) {
            Intent intent = new Intent(getActivity(), TWHomeNewsPaperActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (TWAppManager.getHomeStyle(getActivity()) == 2) {
            Intent intent = new Intent(getActivity(), TWHomeArchiveSplitActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (TWAppManager.getHomeStyle(getActivity()) == 4 || TWAppManager.getHomeStyle(getActivity()) == 5) {
            getActivity().finish();
        }
    }

    public void showNextSupplement() {
        // Opens the publication one position after the current one in the same package. Both the
        // position and the id lookup come from ReaderDataManager.
        openPublication(ReaderDataManager.getInstance().getPublicationId(mPublicationLogic.getContentPackageId(), ReaderDataManager.getInstance().getPublicationPosition(mPublicationLogic.getPublicationId()) + 1));
    }

    /**
     * A lookup result of 0 means there is no publication at the next position.
     */
    public boolean nextPublicationAvailable() {
        return ReaderDataManager.getInstance().getPublicationId(mPublicationLogic.getContentPackageId(), ReaderDataManager.getInstance().getPublicationPosition(mPublicationLogic.getPublicationId()) + 1) != 0;
    }

    public void showPreviousSupplement() {
        // The id found at position - 1 is passed on as it is. If it is 0, openPublication falls
        // back to the package's main publication.
        openPublication(ReaderDataManager.getInstance().getPublicationId(mPublicationLogic.getContentPackageId(), ReaderDataManager.getInstance().getPublicationPosition(mPublicationLogic.getPublicationId()) - 1));
    }

    public void openMainOrSupplements() {
        Log.d(TAG, "openMainOrSupplements");
        // From a supplement, returns to the main publication the host activity remembered. From
        // the main publication, the supplements style chooses: 0 shows the choice dialog, 1 starts
        // the supplements activity with request 10, and any other style moves the replica reader
        // to its supplements page.
        if (ReaderDataManager.getInstance().isSupplement(mPublicationLogic.getPublicationId())) {
            openPublication(((SideMenuMainActivity) getActivity()).getPreviousOpenedMainPublication().getPublicationID());
            fireTrackerEvent("Main");
        } else {
            if (TWAppManager.getSupplementsStyle(getActivity()) == 0) {
                showSupplementDialog();
            } else if (TWAppManager.getSupplementsStyle(getActivity()) == 1) {
                Intent intent = new Intent(getActivity(), TWSupplementsActivity.class);
                intent.putExtra("CONTENTPACKAGE_ID", this.mPublicationLogic.getContentPackageId());
                startActivityForResult(intent, 10);
                // Zero enter and exit animations open the supplements screen without a transition.
                getActivity().overridePendingTransition(0, 0);

                fireTrackerEvent("Supplements");
            } else if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
                ((ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG)).moveToSupplementsPage();
            }
            ReaderAnalytics.getInstance().sendOpenMainOrSupplement(mPublicationLogic.getPublicationId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        // Request 10 is the supplements screen. RESULT_OPEN opens the chosen publication at once.
        // RESULT_DOWNLOAD stores its id and starts the download dialog afterwards.
        if (requestCode == 10) {
            if (resultCode == TWSupplementsActivity.RESULT_OPEN) {
                long selectPublicationId = data.getLongExtra("SelectedPublication", 0);
                if (selectPublicationId != 0) {
                    openSupplementWithPublicationId(selectPublicationId);
                }
            } else if (resultCode == TWSupplementsActivity.RESULT_DOWNLOAD) {
                mReturningWithResult = true;
                mSupplementPublicationIdToDownload = (int) data.getLongExtra("SelectedPublication", 0);
                // The thread only hands the work back to the UI thread, so the download dialog is
                // shown on a later main-thread pass rather than inside this result callback.
                new Thread() {
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startDownloadingSupplementAfterSupplementActivityClosed();
                            }
                        });
                    }
                }.start();
            }
        } else if (requestCode == 501) {
            // Request 501 returns from the article lightbox. The guard is cleared, the current
            // page is tracked again, and result 502 opens the enrichments for the returned content
            // id when it is non-zero.
            mArticleLightboxOpened = false;

            //Reset last opened page to the page of the lightbox.
            Fragment fragment = getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            if (fragment instanceof ReaderFragment) {
                trackPageOpen(((ReaderFragment) fragment).getCurrentPageIndex());
            }

            if (resultCode == 502) {
                int contentID = data.getIntExtra("contentID", 0);
                if (contentID != 0) {
                    openEnrichment(contentID);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startDownloadingSupplementAfterSupplementActivityClosed() {
        Log.d(TAG, "startDownloadingSupplementAfterSupplementActivityClosed!");
        // Acts at most once per RESULT_DOWNLOAD, because the flag is reset even when the stored id
        // was 0. The dialog is opened with package id 0 and the supplement title.
        if (mReturningWithResult && mSupplementPublicationIdToDownload != 0) {
            showDialogDownloadEdition(0, mSupplementPublicationIdToDownload, false, getResources().getString(R.string.supplement), true);
        }
        mReturningWithResult = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here pairs with the unregister in onPause, so onEventMainThread receives
        // events only while the fragment is resumed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (mDownloadOptionalDialog == null) {
            checkDownloading();
        }
    }

    /**
     * EventBus delivers this event on the main thread because of the onEventMainThread method
     * name; handling is left to ReplicaLightController.
     */
    public void onEventMainThread(ReplicaLightController.DownloadSpeedLimitExceededEvent event) {
        ReplicaLightController.getInstance().handleDownloadSpeedLimitEvent(getActivity(), event);
    }

    /**
     * Shows a single download-edition dialog tagged new_edition_dialog, first dismissing any
     * earlier one. If the package is found locally, in the kiosk or on the shelf and a title was
     * passed, the title becomes the extra-edition text for formats starting with Extra and the
     * new-edition text otherwise. Choosing open dismisses the dialog and switches this reader to
     * the chosen publication; the other callbacks do nothing here.
     */
    private void showDialogDownloadEdition(int contentpackageID, int publicationID, boolean isOptional, String titleInvite, boolean isSupplement) {
        Log.d(TAG, "showDialogNewCP!!");
        FragmentManager fragmentManager = getChildFragmentManager();

        Fragment fragment = getChildFragmentManager().findFragmentByTag("new_edition_dialog");
        if (fragment != null) {
            ((TWDownloadEditionDialogFragment) fragment).dismissAllowingStateLoss();
        }

        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentpackageID, getActivity());
        if (cp == null)
            cp = TWKiosqueManager.getInstance(getActivity()).getAsContentPackage(contentpackageID);
        if (cp == null)
            cp = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getAsContentPackage(contentpackageID);

        if (cp != null && titleInvite != null) {
            if (cp.getContentPackageFormat().startsWith("Extra"))
                titleInvite = getResources().getString(R.string.extra_edition);
            else
                titleInvite = getResources().getString(R.string.new_edition_available);
        }

        final TWDownloadEditionDialogFragment newEditionDialog = TWDownloadEditionDialogFragment.newInstance(contentpackageID, publicationID, titleInvite, isOptional, false, isSupplement, false);
        newEditionDialog.setNewEditionListener(new TWDownloadEditionDialogFragment.NewEditionListener() {
            @Override
            public void openReplicaReaderWithPublicationId(int publicationID) {
                if (newEditionDialog != null) {
                    newEditionDialog.dismissAllowingStateLoss();
                }

                TWHybridReaderFragment.this.openPublication(publicationID);
            }

            @Override
            public void onOpenContentPackage(int contentPackageId) {

            }

            @Override
            public void onInAppPurchaseSuccess(ContentPackage contentPackage) {

            }

            @Override
            public void openNextGenReader() {

            }
        });
        newEditionDialog.show(fragmentManager, "new_edition_dialog");
    }

    public void openSupplementWithPublicationId(long publicationId) {
        openPublication(publicationId);
    }

    public void downloadSupplementWithPublicationId(long publicationId) {
        // Looks the publication up by id and starts the optional download with its blocking
        // progress dialog.
        final ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationId, getActivity());
        startDownloadOptionalPublication(publication);
    }

    /**
     * Lists the package's supplement publications in a cancellable dialog. Tapping a downloaded
     * entry opens it. Tapping any other entry initialises its package download and, on success,
     * runs the optional download with a progress dialog; if another download is already running,
     * only a toast is shown. An empty or missing list shows a toast instead of the dialog.
     */
    public void showSupplementDialog() {
        fireTrackerEvent("Bijlagen");

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Kies een bijlage");
        final ListView listView = new ListView(getActivity());

        ContentPackage contentPackage = ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId());
        // Passed to supplementPublicationsForContentPackage: true in HTML mode, false in PDF mode.
        boolean published = mOpenMode != TWDownloadHelper.DownloadMode.DownloadModePDF;
        final ArrayList<ContentPackagePublication> list = PublicationHelper.supplementPublicationsForContentPackage(contentPackage, published);

        if (list != null && list.size() > 0) {
            final TWSupplementsAdapter modeAdapter = new TWSupplementsAdapter(getActivity());
            modeAdapter.setData(list);
            listView.setAdapter(modeAdapter);

            alert.setView(listView);
            final Dialog dialog = alert.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                    dialog.dismiss();
                    final ContentPackagePublication publication = (ContentPackagePublication) modeAdapter.getItem(position);

                    if (publication.getDownloaded()) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Bijlage", "Click", "Open", 0);

                        openPublication(publication.getPublicationID());
                    } else {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Bijlage", "Click", "Download", 0);

                        TWDownloadInitializerHelper downloadInitHelper = new TWDownloadInitializerHelper(getActivity(), (int) publication.getContentPackageID());
                        downloadInitHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                            @Override
                            public void onInitizalierDidSucceed() {
                                TWHybridReaderFragment.this.startDownloadOptionalPublication(publication);
                            }

                            @Override
                            public void onApiException(TWApiException exception) {
                                TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
                            }
                        });

                        TWApplication app = (TWApplication) getActivity().getApplicationContext();
                        // Only one download may run at a time, as reported by the application's
                        // isDownloading flag.
                        if (!app.isDownloading()) {
                            downloadInitHelper.prepareDownload();
                        } else {

                            TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);
                        }
                    }
                }
            });
        } else {
            TWToastUtil.showTWToast(getActivity(), R.string.no_supplements_found);
        }
    }

    /**
     * Returns null when the header container holds no fragment; updateForReaderMode,
     * evaluateSwitchButton and updateNewspaperSwitchModeView check for that.
     */
    private TWHeaderBaseFragment getHeaderFragment() {
        return (TWHeaderBaseFragment) getChildFragmentManager().findFragmentById(R.id.headerFragment);
    }

    //Start download progress related
    protected void checkDownloading() {
        // While a download that is not a newsstand download runs, the slim bar is shown and
        // downloadHelperListener is attached to follow it; newsstand downloads are left alone.
        // With no download, the bar is hidden and the switch button and bottom bar are set to the
        // finished state.
        TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());

        TWApplication app = (TWApplication) getActivity().getApplicationContext();
        if (app.isDownloading()) {
            if (!helper.isNewsstandDownload()) {
                showDownloadProgress(true);
                helper.addOnDownloadHelperListener(downloadHelperListener);
            }
        } else {
            showDownloadProgress(false);
            evaluateSwitchButton();
            setBottomBarDownloadFinished(true);
        }
    }

    /**
     * Given this fragment as its parent. It is attached in checkDownloading and removed by value
     * in onPause.
     */
    TWDownloadHelper.onDownloadHelperListener<TWHybridReaderFragment> downloadHelperListener = new TWDownloadHelper.onDownloadHelperListener<TWHybridReaderFragment>(this) {
        @Override
        public void onToDownloadComplete() {
        }

        @Override
        public void onDownloadProgress(float progress, int max, String progresLabelMessage) {
            // The float progress is truncated to an int; the bar's maximum is not changed here.
            mProgressBar.setProgress((int) progress);
            setBottomBarDownloadFinished(false);
        }

        @Override
        public void onDownloadFailed(TWApiException e) {
            // A null exception still resets the UI to the finished state, just without a toast.
            if (e != null) {
                Log.d(TAG, "download failed: " + e.getMessage());
                TWToastUtil.showTWToast(TWHybridReaderFragment.this.getActivity(), e.getMessage());
            }

            showDownloadProgress(false);
            evaluateSwitchButton();
            setBottomBarDownloadFinished(true);
        }

        @Override
        public void onDownloadCompleted() {
            showDownloadProgress(false);
            evaluateSwitchButton();

            setBottomBarDownloadFinished(true);
        }

        @Override
        public void onPdfDownloadComplete() {
        }
    };

    private void setBottomBarDownloadFinished(boolean downloadFinished) {
        TWBottomBarInterface bbi = (TWBottomBarInterface) getChildFragmentManager().findFragmentById(R.id.layout_bottom);
        if (bbi != null) {
            bbi.setDownloadFinished(downloadFinished);
        }
    }

    /**
     * Change the currently visible fragment and setup the header fragment
     * @param publicationId
     */
    private void openPublication(long publicationId) {
        Log.e(TAG, "open supplement publication " + publicationId);
        // The id is stored before logging and before initPages, so both act on the new
        // publication.
        mPublicationLogic.setPublicationId(publicationId);
        logPublicationOpen(mPublicationLogic.getPublicationId(), getContext());
        ((SideMenuMainActivity) getActivity()).savePreviousOpenedPublication();

        // With 0, the main publication's id is looked up explicitly for the new reader, the same
        // way PublicationLogic resolves a stored 0.
        if (publicationId != 0) {
            initPages();
            openPdfFragment(publicationId);
        } else {
            initPages();
            openPdfFragment(ReaderDataManager.getInstance().getMainContentPackagePublication(mPublicationLogic.getContentPackageId()).getPublicationID());
        }
        updateNewspaperSwitchModeView();
    }

    private void updatePublicationAsRead(ContentPackagePublication publication) {
        // Persists the read flag and broadcasts UPDATE_SUPPLEMENTS_BADGE. initPages calls this
        // inside a try, so a publication that cannot be found is caught and printed there.
        Log.e(TAG, "updatePublicationAsRead " + publication.getPublicationID());
        publication.setRead(true);
        publication.update();

        Intent intent = new Intent();
        intent.setAction(UPDATE_SUPPLEMENTS_BADGE);
        getActivity().sendBroadcast(intent);
    }

    public void categoryClicked(TWSection section) {
        categoryClicked(section, false);
    }

    /**
     * If the section is a supplement, that publication is opened. else the section name is used as category
     * @param section
     * @param showFirebasePublications
     */
    public void categoryClicked(TWSection section, boolean showFirebasePublications) {
        // A supplement section is resolved by publication id in the local database. A downloaded
        // publication opens here, unless its title format is the tablet-optimised one, which goes
        // to the NextGen reader. An undownloaded one goes to
        // handleNotDownloadedSupplementInCategoryView. With no local row and a non-expired
        // shelf-date section, the package's publication list is downloaded and the same choice is
        // made afterwards. Non-supplement sections jump to a page by name.
        fireTrackerEvent("Sectie");
        Log.e(TAG, "section " + section.getName() + " supplement " + section.isSupplement());
        if (section.isSupplement()) {
            final ContentPackagePublication publication = ((TWApplication) getActivity().getApplicationContext()).daoSession.getContentPackagePublicationDao()
                    .queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(section.getPublicationId())).limit(1).unique();

            if (publication != null) {
                //If publication is not downloaded
                if (!publication.getDownloaded()) {
                    Log.d(TAG, "publication is not downloaded, check nextgen version");
                    handleNotDownloadedSupplementInCategoryView(publication);
                } else //Publication is already downloaded
                {
                    String publicationTitleFormat = publication.getPublicationTitleFormat();
                    //If total edition is only available in nextgen
                    if (publicationTitleFormat.equals(ContentPackageHelper.stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity())))
                    {
                        ((SideMenuMainActivity) getActivity()).openNextGenReader();
                    } else //Open pdf format
                    {
                        openPublication(publication.getPublicationID());
                    }
                }
            } else //Tries to find a non expired supplement and download it.
            {
                if (section.isNonexpiredSelfDateSupplement()) {
                    final TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity());
                    // This sets a listener on the shared download helper and then fetches only the
                    // publication list of the section's package; a failure is only logged.
                    helper.setOnDownloadContentPackagePublicationListener(new TWDownloadHelper.onDownloadContentPackagePublicationListener() {
                        @Override
                        public void onDownloadFailed(TWApiException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        @Override
                        public void onDownloadCompleted() {
                            final ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(section.getPublicationId(), getActivity());
                            if (publication != null) {
                                if (publication.getDownloaded()) {
                                    openPublication(publication.getPublicationID());
                                } else {
                                    handleNotDownloadedSupplementInCategoryView(publication);
                                }
                            }
                        }
                    });
                    helper.downloadOnlyPublicationList((int) section.getContentPackageId());
                }
            }
        } else if (showFirebasePublications) {
            categoryClickedWithText(section.getName(), showFirebasePublications);
        } else {
            categoryClickedWithText(section.getName());
        }
    }

    /**
     * A downloaded publication opens the NextGen reader. Otherwise its package download is
     * initialised and, on success, downloadSupplementWithPublicationId runs the optional download.
     * If another download is already running, only a toast is shown.
     */
    protected void handleNotDownloadedSupplementInCategoryView(final ContentPackagePublication pub) {
        //If that publication is downloaded, the NextGen reader is opened
        if (pub != null && pub.getDownloaded())
        {
            Log.d(TAG, "open NextGen");
            ((SideMenuMainActivity) getActivity()).openNextGenReader();
        } else {
            Log.d(TAG, "NextGen is not available, download publication");
            //If no publication was downloaded, we download publication.
            TWDownloadInitializerHelper downloadInitHelper = new TWDownloadInitializerHelper(getActivity(), (int) pub.getContentPackageID());
            downloadInitHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                @Override
                public void onInitizalierDidSucceed() {
                    downloadSupplementWithPublicationId(pub.getPublicationID());
                }

                @Override
                public void onApiException(TWApiException exception) {
                    TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
                }
            });

            TWApplication app = (TWApplication) getActivity().getApplicationContext();
            if (!app.isDownloading()) {
                downloadInitHelper.prepareDownload();
            } else {

                TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);
            }
        }
    }

    public void categoryClickedWithText(String name) {
        categoryClickedWithText(name, false);
    }

    /**
     * Resolves a header category name. bijlagen, in any case, opens the supplement dialog. ds2 in
     * PDF mode opens the DS2 publication when the package has one. Any other name jumps to the
     * page index ReaderDataManager maps it to: through the static TWHtmlReaderFragment.moveToPage
     * in HTML mode, or through the replica reader in PDF mode. A name with no page (-1) is only
     * logged.
     */
    public void categoryClickedWithText(final String name, boolean showFirebasePublications) {
        if (name.equalsIgnoreCase("bijlagen")) {
            showSupplementDialog();
            return;
        }

        if (name.equalsIgnoreCase("ds2") && mOpenMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
            final ContentPackage publicationPackage = ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId());
            final ContentPackagePublication publication = PublicationHelper.publicationWithName(publicationPackage, "DS2");
            if (publication != null) {
                openPublication(publication.getPublicationID());
                return;
            }
        }

        //Show page for category.
        final int pageNumber = ReaderDataManager.getInstance().getPageIndexForCategory(mPublicationLogic.getPublicationId(), name);
        if (pageNumber != -1) {
            if (mOpenMode != TWDownloadHelper.DownloadMode.DownloadModePDF) {
                TWHtmlReaderFragment.moveToPage(pageNumber);
            } else if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
                ReaderFragment fragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
                if (fragment != null) {
                    fragment.moveToPage(pageNumber);
                    // The Firebase tap event is logged only for the replica jump, and only when
                    // the caller asked for it.
                    if (showFirebasePublications) {
                        FirebaseManager.getInstance().logTelClickEvent(name, "lineaire");
                    }
                }
            }
        } else {
            Log.w(TAG, getString(R.string.no_page_for_category));
        }
    }

    /**
     * Opens a Replicareader and passes the images of the publication
     * @param publicationId
     */
    private void openPdfFragment(long publicationId) {
        // Replaces the child reader with a new ReaderFragment for the given publication, starting
        // at its saved last page; this happens whatever mOpenMode is. commitAllowingStateLoss lets
        // the swap go through after state was saved, and an IllegalStateException from the
        // transaction is caught.
        try {
            final FragmentTransaction trans = getChildFragmentManager().beginTransaction();

            ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(publicationId);
            ArrayList<String> pages = ReaderDataManager.getInstance().getPublicationPagesUris(publicationId);
            Map<Integer, Object> pageEnrichments = ReaderDataManager.getInstance().getPublicationPagesEnrichment(publicationId);
            ReaderFragment readerFragment = ReaderFragment.newInstance(pages, publication.getLastPage(), pageEnrichments);
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            trans.replace(R.id.layout_content, readerFragment, HTML_FRAGMENT_TAG);
            trans.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            TWApiException exception = new TWApiException(e.getMessage());
        }
    }

    /**
     * Marks the current publication read and reorders ad pages in landscape, then rebuilds the
     * header categories, bottom bar and switch button. Errors in the first two steps are printed
     * and do not stop the rebuild.
     */
    private void initPages() {
        //Update this publication as read:
        try {
            updatePublicationAsRead(ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId()));

            //change the ad order in landscape mode
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                changeAdvertisementOrderingInLandscapeMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateForReaderMode();
        evaluateSwitchButton();
    }

    /**
     * In landscape, each Ad page after the first position swaps page numbers with the page before
     * it. Both are replaced in the shared page list by PublicationPageDaoLess objects made from
     * them; the list order stays the same and only the numbers change. Example: index 3 numbered 4
     * and an Ad at index 4 numbered 5 become objects numbered 5 and 4 in the same positions.
     */
    private void changeAdvertisementOrderingInLandscapeMode() {
        for (int i = 0; i < ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).size(); i++) {
            PublicationPage page = ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).get(i);

            // An ad already renumbered (a copy) is left, as is an ad with no page before it.
            if (i > 0 && page.getPageCategory().equals("Ad") && !(page instanceof PublicationPageDaoLess)) {
                PublicationPageDaoLess pageDaoLess = PublicationPageDaoLess.create(page);
                int pageNumber = page.getPageNumber();
                pageDaoLess.setPageNumber(pageNumber - 1);
                ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).set(i, pageDaoLess);

                pageDaoLess = PublicationPageDaoLess.create(ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).get(i - 1));
                pageDaoLess.setPageNumber(pageNumber);
                ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).set(i - 1, pageDaoLess);
            }
        }
    }

    /**
     * Sets up the header categories and the bottom bar for the current reader mode
     */
    public void updateForReaderMode() {
        Log.e(TAG, "updateForReaderMode!");
        final TWHeaderBaseFragment headerFragment = getHeaderFragment();
        if (headerFragment != null) {
            if (mOpenMode == TWDownloadHelper.DownloadMode.DownloadModePDF)
                headerFragment.createCategories(TWDownloadHelper.DownloadMode.DownloadModePDF);
            else
                headerFragment.createCategories(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized);
        }

        TWBottomBarInterface bbi = (TWBottomBarInterface) getChildFragmentManager().findFragmentById(R.id.layout_bottom);
        if (bbi != null) {
            bbi.createViews();
            // Attaching this fragment as the listener after createViews lets slider moves reach
            // onSliderChanged; onDestroyView clears it again.
            bbi.setBottomBarChangeListener(this);
        }
    }

    /**
     * Called by the child reader for each page shown. The bottom bar, header category and tracking
     * are updated inside a try that catches only IndexOutOfBoundsException. Interstitials are then
     * checked for the next number and, in spread mode on a tablet, the one after. Example: index 5
     * checks the ads keyed 6 and, in spread mode, 7.
     */
    @Override
    public void onPageOpened(int pageIndex) {
        Log.e(TAG, "onPageOpened " + pageIndex);
        try {
            TWBottomBarInterface bbi = (TWBottomBarInterface) getChildFragmentManager().findFragmentById(R.id.layout_bottom);
            if (mDisableUpdateHeaderBottom) {
                bbi.updateSelectedPosition(bbi.getCurrentPosition());
            } else {
                bbi.updateSelectedPosition(pageIndex);
            }

            updateCategoryInHeaderBar(pageIndex);
            //Track the page open
            trackPageOpen(pageIndex);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        showAd(pageIndex + 1);
        if (TWPreferencesHelper.getReplicaPageMode(getActivity()) == 1 && TWUtils.isTablet(getActivity())) {
            showAd(pageIndex + 2);
        }
    }

    /**
     * Maps a tap to an article. A hit with a non-empty text or image body opens the lightbox.
     * Otherwise, where the app allows several articles per page, a page with exactly one article
     * opens it and any other count shows the no-article image. Without that option, the first
     * ad/url item of the tapped content opens in a web view, or the no-article image is shown.
     * Out-of-range indexes return at once.
     */
    @Override
    public void onPageClicked(int index, PointF relativePoint, PointF absolutePoint) {
        final ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
        if (publication == null || publication.getPages().size() <= index || index < 0) return;
        final PublicationPage page = publication.getPages().get(index);

        PublicationPageContent content = ReaderHelper.getInstance(getContext()).getArticleAtCoordinates(relativePoint, absolutePoint, page);

        List<ContentItem> items = content == null ? null : ContentHelper.getContentItemsForContentType(content.getContentID(), "ad/url", getContext());
        ContentItem text = content == null ? null : ContentHelper.getTextContentItem(content.getContentID(), getContext());
        ContentItem image = content == null ? null : ContentHelper.getImageContentItem(content.getContentID(), getContext());

        //If the user tapped on an article:
        //If there is an article with a non-empty body associated with the clicked area, we can open the light box.
        if (content != null && ContentHelper.getContentForContentID(content.getContentID(), getContext()) != null
                && ((text != null && !text.hasEmptyHtmlBody()) || (image != null && !image.hasEmptyHtmlBody()))) {
            openArticleLightBox(content.getContentID(), page.getPublicationPageID(), page.getPublicationID(), page.getPageCategory());
        } else {
            //Else the user tapped somewhere where we don't have a detected article.
            if (getActivity() != null && TWAppManager.pdfMultipleArticlesAvailable(getActivity())) {
                //We try to find an article in this page, and open that article in the lightbox
                ArrayList<PublicationPageContent> pageContents = PublicationPageHelper.getArticlesForPage(page, getActivity());
                if (pageContents != null && pageContents.size() > 0) {
                    //If there is exactly one article, open it in the lightbox
                    if (pageContents.size() == 1) {
                        openArticleLightBox(pageContents.get(0).getContentID(), page.getPublicationPageID(), page.getPublicationID(), page.getPageCategory());
                    } else {
                        ReaderHelper.getInstance(getContext()).showNoArticleFoundImage();
                    }

                } else {
                    ReaderHelper.getInstance(getContext()).showNoArticleFoundImage();
                }
            } else {
                //Otherwise we search for an URL in the tapped content and show it in a webview.
                if (items != null && items.size() > 0) {
                    String url = items.get(0).getContentItemUrl();
                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, url);
                    startActivity(intent);
                } else {
                    ReaderHelper.getInstance(getContext()).showNoArticleFoundImage();
                }
            }
        }
    }

    /**
     * Selects the header category of the page at the index. For every page of a supplement with
     * category style 0, Bijlagen is selected instead. Nothing happens for an index past the list
     * or a page with no category, and during rotation the header's current category is reselected.
     */
    private void updateCategoryInHeaderBar(int pageIndex) {
        final ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
        List<PublicationPage> pages = ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId());
        if (pages != null) {

            TWHeaderBaseFragment fragment = getHeaderFragment();
            String category = null;
            if (pageIndex < pages.size()) {
                category = pages.get(pageIndex).getPageCategory();
                if (category != null) {
                    if (ReaderDataManager.getInstance().isSupplement(mPublicationLogic.getPublicationId()) && TWAppManager.getCategoryStyle(getActivity()) == 0) {
                        category = "Bijlagen";
                    }

                    if (mDisableUpdateHeaderBottom) {
                        fragment.selectCategory(fragment.getCurrentCategory());
                    } else {
                        fragment.selectCategory(category);
                    }
                }
            }
        }
    }

    /**
     * These getters read through ReaderDataManager with the current ids, so they follow every
     * publication switch made by openPublication.
     */
    public ContentPackagePublication getPublication() {
        return ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
    }

    public ContentPackage getContentPackage() {
        return ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId());
    }

    public List<PublicationPage> getPublicationPagesList() {
        return ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId());
    }

    public String getContentpackageFormat() {
        return ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId()).getContentPackageFormat();
    }

    /**
     * When download to is complete, make the switch button visible
     */
    private void evaluateSwitchButton() {
        // The button is hidden first and shown again only if the package exists and its main
        // publication for the open mode is viewable. With no package the method returns early,
        // leaving the mode image unchanged.
        final TWHeaderBaseFragment fragment = getHeaderFragment();
        if (fragment != null) {
            fragment.showSwitchButton(false);
        }

        ContentPackage cp = ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId());
        if (cp == null) {
            return;
        }
        ContentPackagePublication cpp = ContentPackageHelper.mainPublicationForContentPackage(mPublicationLogic.getContentPackageId(), mOpenMode, getActivity());
        if (cpp != null) {
            boolean pdfAvailable = ContentPackageHelper.isPublicationViewable(cpp, getActivity());
            if (pdfAvailable) {
                if (fragment != null) {
                    fragment.showSwitchButton(true);
                }
            } else {
                if (fragment != null) {
                    fragment.showSwitchButton(false);
                }
            }
        }

        updateNewspaperSwitchModeView();
    }

    /**
     * Toggles the stored replica page mode between 0 (single) and 1 (spread), applies it to the
     * reader and the header button, and logs the change. Nothing happens outside PDF mode.
     * Example: a stored 0 becomes 1, which is tracked as SwitchReplicaSpread and logged as 2
     * pages.
     */
    public void switchPageMode(View v) {
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
            final ReaderFragment fragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            if (fragment != null) {
                int currentPageMode = TWPreferencesHelper.getReplicaPageMode(getActivity());
                final int newPageMode = currentPageMode == 0 ? 1 : 0;
                TWPreferencesHelper.setReplicaPageMode(newPageMode, getActivity());
                fragment.updateForPageMode(newPageMode);
                getHeaderFragment().updatePageModeButton(newPageMode);
                fragment.notifyDataSetChanged();

                if (newPageMode == 1) {
                    fireTrackerEvent("SwitchReplicaSpread");
                } else {
                    fireTrackerEvent("SwitchReplicaSingle");
                }
                FirebaseManager.getInstance().logModifReglage("Changement mode paysage", newPageMode == 0 ? "1 page" : "2 pages");
            }
        }
    }

    /**
     * Applies the stored page mode to the replica reader without toggling it, and tracks which
     * mode that is.
     */
    public void switchPageMode() {
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
            final ReaderFragment fragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            if (fragment != null) {
                final int pageMode = TWPreferencesHelper.getReplicaPageMode(getActivity());
                fragment.updateForPageMode(pageMode);
                if (pageMode == 1) {
                    fireTrackerEvent("SwitchReplicaSpread");
                } else {
                    fireTrackerEvent("SwitchReplicaSingle");
                }
            }
        }
    }

    /**
     * Set the image of the switchPageMode button in the header
     */
    private void updateNewspaperSwitchModeView() {
        final TWHeaderBaseFragment fragment = getHeaderFragment();
        if (fragment != null) {
            // The flag passed is true outside PDF mode.
            fragment.changeSwitchButtonImage(mOpenMode != TWDownloadHelper.DownloadMode.DownloadModePDF);
        }
    }

    /**
     * Shows a non-cancellable horizontal progress dialog and starts the download. Progress sets
     * both value and maximum. Failure shows a toast and closes the dialog. Completion closes it,
     * marks the publication downloaded in the database, shows a toast and opens the publication in
     * this reader. While the dialog field is non-null, onResume does not call checkDownloading.
     */
    private void startDownloadOptionalPublication(ContentPackagePublication publication) {
        //Download optional publication
        final TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
        mDownloadOptionalDialog = new ProgressDialog(getActivity());
        mDownloadOptionalDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadOptionalDialog.setMessage("Downloading " + publication.getPublicationName());
        mDownloadOptionalDialog.setCancelable(false);
        mDownloadOptionalDialog.show();

        helper.startDownloadPublication(publication, new TWDownloadHelper.onDownloadHelperListener<TWHybridReaderFragment>(this) {
            @Override
            public void onToDownloadComplete() {

            }

            @Override
            public void onPdfDownloadComplete() {

            }

            @Override
            public void onDownloadProgress(float progress, int max, String progresLabelMessage) {
                getParent().mDownloadOptionalDialog.setProgress((int) progress);
                getParent().mDownloadOptionalDialog.setMax(max);
            }

            @Override
            public void onDownloadFailed(TWApiException exception) {
                if (exception != null) {
                    TWToastUtil.showTWToast(TWHybridReaderFragment.this.getActivity(), exception.getMessage());
                }
                mDownloadOptionalDialog.dismiss();
                mDownloadOptionalDialog = null;
            }

            @Override
            public void onDownloadCompleted() {
                try {
                    mDownloadOptionalDialog.dismiss();
                    mDownloadOptionalDialog = null;
                } catch (Exception e) {
                    new TWApiException(e.getMessage());
                }

                ContentPackagePublicationDao dao = ((TWApplication) TWHybridReaderFragment.this.getActivity().getApplicationContext()).daoSession.getContentPackagePublicationDao();
                //set download to true
                publication.setDownloaded(true);
                dao.update(publication);

                //Feedback that download has finished:
                TWToastUtil.showTWToast(TWHybridReaderFragment.this.getActivity(), R.string.download_finished);

                //Open publication:
                openPublication(publication.getPublicationID());
            }
        });
    }

    public int getPublicationPosition() {
        return ReaderDataManager.getInstance().getPublicationPosition(mPublicationLogic.getPublicationId());
    }

    /**
     * Clears the lightbox guard so the next tap can open another article, and tells the replica
     * reader the popup has closed.
     */
    public void articlePopupClosed() {
        mArticleLightboxOpened = false;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
        if (fragment instanceof ReaderFragment) {
            ((ReaderFragment) fragment).articlePopupClosed();
        }
    }

    /**
     * Shows the extra content items of an article. Several items are offered in a list dialog, a
     * single item opens directly, and no items do nothing. Each choice goes through
     * showEnrichmentForContentItem according to its content type.
     */
    @Override
    public void openEnrichment(int contentId) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentCallOut", 0);
        List<ContentItem> items = PublicationPageHelper.getExtraContentItemsForContentID(contentId, null, getActivity());
        FirebaseManager.getInstance().logTelClickEvent("video_launch", "lightbox");
        if (items != null) {
            Log.d(TAG, "content items " + items.size());
            if (items.size() > 1) {
                final AlertDialog myDialog = new AlertDialog.Builder(getActivity()).create();
                myDialog.setTitle(getString(R.string.enrichmet_dialog_title));

                final ListView listView = new ListView(getActivity());
                myDialog.setView(listView);
                listView.setAdapter(new TWEnrichmentsAdapter(getActivity(), items));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "object " + parent.getAdapter().getItem(position));
                        myDialog.dismiss();
                        ContentItem item = (ContentItem) parent.getAdapter().getItem(position);

                        showEnrichmentForContentItem(item, contentId, position);
                    }
                });

                myDialog.show();
            } else if (items.size() == 1) {
                showEnrichmentForContentItem(items.get(0), contentId, 0);
            }
        }
    }

    /**
     * Chooses by content type, ignoring case. Web links and videos both open in the web view,
     * online images and bundled image enrichments open the image viewer, and other types are
     * ignored.
     */
    private void showEnrichmentForContentItem(ContentItem item, int contentId, int position) {
        if (item.getContentType().equalsIgnoreCase("ad/url")) {
            showLinkForContentItem(item);
        }
        else if (item.getContentType().equalsIgnoreCase("video/url")) {
            showVideoForContentItem(item);
        }
        else if (item.getContentType().equalsIgnoreCase("image/url")) {
            showImagesForEnrichment(item, contentId);
        }
        else if (item.getContentType().equalsIgnoreCase("ContentItemImageEnrichment")) {
            showInternalImagesForEnrichment(item, contentId);
        }
    }

    private void showVideoForContentItem(ContentItem item) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentVideo", 0);
        Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
        intent.putExtra(TWWebviewActivity.WEB_URL, item.getContentItemUrl());
        startActivity(intent);
    }

    private void showLinkForContentItem(ContentItem item) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentWeb", 0);
        Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
        intent.putExtra(TWWebviewActivity.WEB_URL, item.getContentItemUrl());
        startActivity(intent);
    }

    /**
     * Builds an online-image list for the viewer from every image/url item of the content. The
     * viewer opens at the last item whose content id matches the chosen one, or at 0 when none
     * matches.
     */
    private void showImagesForEnrichment(ContentItem singleItem, int contentId) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentImage", 0);
        List<ContentItem> items = PublicationPageHelper.getExtraContentItemsForContentID(contentId, "image/url", getActivity());
        if (items != null) {
            ArrayList<TWContentItem> cis = new ArrayList<>();
            int i = 0;
            int openIndex = 0;
            for (ContentItem item : items) {
                TWContentItem twitem = new TWContentItem(item.getContentItemId());
                twitem.setContentType("ContentItemImage");
                twitem.setContentItemUrl(item.getContentItemUrl());
                twitem.setOnlineImage(true);
                twitem.setHtmlText(item.getByline());
                cis.add(twitem);
                if (item.getContentID() == singleItem.getContentID()) {
                    openIndex = i;
                }
                i++;
            }
            Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
            intent.putExtra("images", cis);
            intent.putExtra("from_pdf", true);
            intent.putExtra("open_index", openIndex);
            startActivity(intent);
        }
    }

    /**
     * Like the online version, but each image points to a local file path. Only items typed
     * ContentItemImageEnrichment or image/url are added, and open_index takes the loop index i of
     * the last matching item.
     */
    private void showInternalImagesForEnrichment(ContentItem singleItem, int contentId) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentImage", 0);
        List<ContentItem> items = PublicationPageHelper.getExtraContentItemsForContentID(contentId, "ContentItemImageEnrichment", getActivity());
        // The publication id used for the file paths comes from the article's own content record,
        // not from the current publication.
        int publicationId = ContentHelper.getContentForContentID(contentId, getActivity()).getPublicationID();
        if (items != null && items.size() > 0) {
            ArrayList<TWContentItem> cis = new ArrayList<>();
            int openIndex = 0;
            for (int i=0; i < items.size(); i++) {
                final ContentItem item = items.get(i);
                if (item.getContentType().equals("ContentItemImageEnrichment") || item.getContentType().equals("image/url")) {
                    TWContentItem twitem = new TWContentItem(item.getContentItemId());
                    twitem.setContentType("ContentItemImage");
                    twitem.setContentItemPath(ContentHelper.filePathForContentItemId(publicationId, (int)item.getContentItemId(), getActivity()).getAbsolutePath());
                    twitem.setOnlineImage(false);
                    twitem.setHtmlText(item.getByline());
                    cis.add(twitem);
                    if (item.getContentID() == singleItem.getContentID()) {
                        openIndex = i;
                    }
                }
            }
            Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
            intent.putExtra("images", cis);
            intent.putExtra("from_pdf", true);
            intent.putExtra("open_index", openIndex);
            startActivity(intent);
        }
    }

    /**
     * The article is shown in a TWArticleOverlayFragment dialog in this fragment's child fragment
     * manager. This flag blocks a second lightbox while one is open; articlePopupClosed clears it.
     */
    public void openArticleLightBox(int contentID, Long publicationPageID, Long publicationID, String pageCategory) {
        //Prevent re-entry:
        if (mArticleLightboxOpened)
            return;
        else
            mArticleLightboxOpened = true;

        TWArticleOverlayFragment overlay = new TWArticleOverlayFragment();
        Bundle args = new Bundle();
        args.putInt(TWArticleOverlayFragment.CONTENT_ID, contentID);
        args.putLong(TWArticleOverlayFragment.PUBLICATION_PAGE_ID, publicationPageID);
        args.putLong(TWArticleOverlayFragment.PUBLICATION_ID, publicationID);
        overlay.setArguments(args);
        fireTrackerEvent("ArticlePopup");
        overlay.show(getChildFragmentManager(), "article_overlay");
    }

    /**
     * On phones the bottom bar is hidden while zoomed and shown again by onZoomReset. INVISIBLE
     * keeps its space in the layout, so the reader does not resize.
     */
    public void onZoomIn() {
        if (!TWUtils.isTablet(getActivity())) {
            View view = getView().findViewById(R.id.layout_bottom);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onZoomReset() {
        if (!TWUtils.isTablet(getActivity())) {
            View view = getView().findViewById(R.id.layout_bottom);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    //bottom bar change
    @Override
    public void onSliderChanged(int selected) {
        // Moves the replica reader to the slider's index. If the HTML reader is active, the slider
        // instead replaces it with a replica reader for the current publication at its last page.
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
            ReaderFragment fragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            if (fragment != null) {
                fragment.moveToPage(selected);
            }
        } else {
            openPdfFragment(mPublicationLogic.getPublicationId());
        }
    }

    @Override
    public void onSliderChangeStart() {

    }

    @Override
    public void onSliderChangeStop() {

    }

    public void setupCategoriesDropdown() {

    }

    /**
     * Holds the current publication and package ids. A stored publication id of 0 is not returned
     * as such: each read resolves it through ReaderDataManager to the package's main publication.
     * Callers therefore see the main publication until a real id is set.
     */
    private class PublicationLogic {
        private long mPublicationId;
        private long mContentPackageId;

        public void setPublicationId(long publicationId) {
            this.mPublicationId = publicationId;
        }

        public void setContentPackageId(long contentPackageId) {
            this.mContentPackageId = contentPackageId;
        }

        public long getContentPackageId() {
            return mContentPackageId;
        }

        public long getPublicationId() {
            if (mPublicationId == 0) {
                return ReaderDataManager.getInstance().getMainContentPackagePublication(mContentPackageId).getPublicationID();
            } else {
                return mPublicationId;
            }
        }

    }
}
