/*
 * Shows the newest content package's cover on the phone home screen and, on the download button,
 * either opens that package in the reader or downloads it first. A tap goes through
 * downloadOrOpenContentPackage, which opens a downloaded package with openContentPackage.
 * Otherwise it sends the user to prepareDownloadForContentpackage (initializer, then
 * startDownloadForContentPackage) or to a login activity whose result picks one of those two
 * routes. One ProgressDialog is shared by updateForStartDownload, downloadListener and
 * resetButtonStatus. The reader is opened through the host activity's OnDownloadFragmentListener,
 * with mReaderOpened keeping each path from opening it a second time.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWDownloadPublicationListHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

public class TWHomeDownloadFragment extends Fragment {

    private static final String TAG = "TWHomeDownloadFragment";

    /**
     * Set only from updateWithLatestContentPackage; the download button, the login result handler
     * and downloadListener all act on this package.
     */
    private ContentPackage currentContentPackage;
    private View titleView;
    private Button btnDownload;
    private Button btnRegio;
    private Button btnNewsupdates;
    private String currentDownloadToken;

    /**
     * Starts as the spinner from updateForStartDownload and is replaced by a horizontal bar on the
     * first progress callback; resetButtonStatus dismisses it but keeps the reference.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to true once the reader has been opened from any path (progress, completion or
     * openContentPackage). Each tap on the download button sets it back to false, so the reader
     * opens once per tap.
     */
    private boolean mReaderOpened;
    /**
     * Cleared by updateForStartDownload so that the first progress callback of each download swaps
     * the spinner for the progress bar.
     */
    private boolean mProgressDownloadStarted;

    private LinearLayout phoneDownloadLayout;

    // Container Activity must implement this interface
    OnDownloadFragmentListener mListener;

    public interface OnDownloadFragmentListener {
        public void initPagesForContentPackage(ContentPackage cp);

        public void openPdfFragment(int contentPackageID);
    }

    /**
     * The cast fails at attach time, so a host without the interface is rejected here rather than
     * when the reader first opens.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OnDownloadFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDownloadFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setHasOptionsMenu(true);
        ActionBar abar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        abar.setTitle("");
    }


    /**
     * Handed to TWDownloadHelper.startDownload; each UI-touching callback first checks
     * getActivity(), since callbacks can arrive after the fragment has left its activity.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<TWHomeDownloadFragment> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWHomeDownloadFragment>(this) {

        @Override
        public void onDownloadProgress(float progress, int max, String message) {
            if (getActivity() == null)
                return;

            // First progress report of a download: the spinner is dismissed and a non-cancelable
            // horizontal bar takes its place.
            if (!mProgressDownloadStarted) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                progressDialog.setMessage(getActivity().getString(R.string.downloading_newspaper));
                progressDialog.setCancelable(false);
                progressDialog.show();
                mProgressDownloadStarted = true;
            }
            // The float is truncated, so progress 42.7 against max 100 shows 42.
            progressDialog.setProgress((int) progress);
            progressDialog.setMax(max);

            // The reader opens as soon as progress reaches 100 and the first pages are on disk;
            // mReaderOpened then makes onDownloadCompleted return without reopening or touching
            // the dialog.
            if (progress >= 100f && !mReaderOpened && ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(currentContentPackage.getContentPackageID(), getActivity())) {
                // Open the reader once the first pages have been downloaded
                TWToastUtil.showTWToast(getActivity(), R.string.progress_open_newspaper);

                mListener.initPagesForContentPackage(currentContentPackage);
                mListener.openPdfFragment((int)currentContentPackage.getContentPackageID());

                resetButtonStatus();
                mReaderOpened = true;
            }
        }

        @Override
        public void onToDownloadComplete() {
        }

        @Override
        public void onPdfDownloadComplete() {}

        @Override
        public void onDownloadCompleted() {

            if (mReaderOpened) {
                // The reader is already open, leave the progress dialog alone
                return;
            }

            // Only the completion path that has not opened the reader dismisses the dialog here;
            // openContentPackage also calls resetButtonStatus when it opens.
            if (progressDialog != null && getActivity() != null)
                progressDialog.dismiss();

            // Open the downloaded content package
            if (currentContentPackage != null && getActivity() != null) {
                int contentPackageId = (int)currentContentPackage.getContentPackageID();
                // The package is looked up again by ID, using the outer fragment's activity
                // through getParent(), instead of passing currentContentPackage itself;
                // mReaderOpened is set afterwards whatever openContentPackage did, so no later
                // callback opens it again.
                openContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, this.getParent().getActivity()));
                mReaderOpened = true;
            }
        }

        @Override
        public void onDownloadFailed(TWApiException e) {
            // Shows the exception's message when there is one, else the generic failure string;
            // the dialog is dismissed in both cases.
            Log.e(TAG, "DOWNLOAD FAILED! "+e);
            if (e != null) {
                if (getActivity() != null)
                    TWToastUtil.showTWToast(getActivity().getApplicationContext(), e.getMessage());
            } else if (getActivity() != null)
                TWToastUtil.showTWToast(getActivity().getApplicationContext(), R.string.download_failed);

            resetButtonStatus();
        }
    };



     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_home_download, container, false);


         currentDownloadToken = TWPreferencesHelper.getDownloadToken(getActivity());

        btnDownload = (Button) rootView.findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /* Arranque de descarga */
                downloadOrOpenContentPackage(currentContentPackage);
            }

        });

        /* Regio screen transition
        */
        btnRegio = (Button) rootView.findViewById(R.id.btnRegio);

        // Visibility uses the same check that updateUI uses before writing the region name onto
        // this button.
        if (TWAppManager.showRegionAfterFirstStartup(getActivity())){
            btnRegio.setVisibility(View.VISIBLE);
        }else{
            btnRegio.setVisibility(View.GONE);
        }

        btnRegio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /* Arranque de Pantalla seleccion de region
                * */
                Intent intent = new Intent(getActivity(), TWPhoneRegioActivity.class);
                startActivity(intent);
            }

        });
        /* Newsupdates transition
        */
        btnNewsupdates = (Button) rootView.findViewById(R.id.btnNewsupdates);
            if (TWAppManager.phoneNewsupdatesAppLinkAvailable(getActivity())){
                btnNewsupdates.setVisibility(View.VISIBLE);
            }else{
                btnNewsupdates.setVisibility(View.GONE);
            }

        btnNewsupdates.setOnClickListener(new View.OnClickListener() {
                /* Launch the news app, or its store page if it is not installed
                *
                */
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    // The ACTION_MAIN intent is replaced by the installed app's launch intent;
                    // when that is null the app is not installed and its store page opens instead.
                    i = getActivity().getPackageManager().getLaunchIntentForPackage(TWAppManager.getNewsAppPackageName(getActivity()));
                    if (i != null) {
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(i);
                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + TWAppManager.getNewsAppPackageName(getActivity())));
                        startActivity(intent);
                    }
                }

        });



        // Always hide download layout first. It will be shown when the content package has been loaded
        phoneDownloadLayout = (LinearLayout)rootView.findViewById(R.id.phoneDownloadLayout);
        // Stays hidden if no latest content package exists, because only updateUIForLatestCP makes
        // it visible.
        phoneDownloadLayout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "ON RESUME HOME DOWNLOAD");
        // Reads the region name from preferences again each time the fragment comes to the
        // foreground, including the return from TWPhoneRegioActivity.
        updateUI();
    }

    private void updateUI(){
        if (TWAppManager.showRegionAfterFirstStartup(getActivity())) {
            String regioName = TWPreferencesHelper.getRegioName(getActivity());
            Log.e(TAG, "REGION NAME " + regioName);
            if (regioName != null) {
                // Names longer than 30 characters get the smaller size: a 31-character name is
                // shown at 12, a 30-character one at 17.
                if (regioName.length() > 30) {
                    btnRegio.setTextSize(12.0f);
                } else {
                    btnRegio.setTextSize(17.0f);
                }
                btnRegio.setText(regioName);
            }
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_STANDARD);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, because loading the package and the cover both need
        // getActivity().
        updateWithLatestContentPackage();
    }

    private void updateWithLatestContentPackage() {
        // With no package found, currentContentPackage stays null and the download button does
        // nothing, because downloadOrOpenContentPackage returns on null.
        ContentPackage cp = ContentPackageHelper.latestContentPackage(getActivity());

        if (cp != null) {
            currentContentPackage = cp;
            updateUIForLatestCP();
        }
    }

    /**
     * Fetches the package's publication list and refreshes the cover on both success and failure,
     * but only while the fragment is still added and its activity is not finishing.
     */
    private void downloadPublicationListForContentPackageId(int contentPackageId) {

        TWDownloadPublicationListHelper helper = new TWDownloadPublicationListHelper(getActivity());
        helper.setOnPublicationListDownloadHelperListener(new TWDownloadPublicationListHelper.onPublicationListDownloadHelperListener() {
            @Override
            public void onPublicationListDownloaded() {
                Log.e(TAG, "onPublicationList Downloaded SUCCESS");

                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    reloadUI();
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                Log.e(TAG, "onPublicationList Downloaded FAILED "+exception.getMessage());

                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    // Reload the UI anyway
                    reloadUI();
                }
            }
        });
        helper.downloadPublicationListForContentPackage(contentPackageId);
    }

    private void reloadUI() {

        updateUIForLatestCP();
    }

    private void updateUIForLatestCP() {

        // Requires currentContentPackage to be non-null; both callers reach here only after it has
        // been set.
        AQuery aq = new AQuery(getActivity());
        // Update the cover image
        int coverPageId=currentContentPackage.getThumbnailPublicationPageID();
        String thumbnailPic = CoverDownloadService.getCoverDownloadUrl(getActivity(), (int)currentContentPackage.getContentPackageID(), coverPageId, true);
        // AQuery loads the cover with memory and file caching on; the click listener deliberately
        // does nothing.
        aq.id(R.id.imgNewspaper).image(thumbnailPic, true, true, 0, 0).clicked(new View.OnClickListener() {

        // No action on click
        @Override
            public void onClick(View v) {
            }
        });

        // Show download layout
        phoneDownloadLayout.setVisibility(View.VISIBLE);
    }

    public void downloadOrOpenContentPackage(ContentPackage cp) {
        if (cp == null)
            return;
        // Resetting the flag on every tap lets this tap open the reader exactly once, whichever
        // path gets there first.
        mReaderOpened = false;

        // The downloaded flag is a Boolean, so null is treated the same as false and leads to the
        // download path.
        if (cp.getContentPackageDownloaded() != null && cp.getContentPackageDownloaded()) {
            // Open it
            openContentPackage(cp);

        } else {
            // Needs to download something

            if (!TWUtils.haveNetworkConnection(getActivity())) {
                TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
                return;
            }

            // Without permission to download, the login activity is started with request code 1;
            // onActivityResult picks up its result.
            if (TWDownloadHelper.isAbleToDownloadContentPackage(cp, getActivity())) {
                prepareDownloadForContentpackage(cp);
            } else {
                // Not allowed to download yet, so open the TWPhoneLoginActivity
                fireTrackerEvent("Login");

                Intent intent = new Intent(getActivity(), TWPhoneLoginActivity.class);
                intent.putExtra("contentPackageId", cp.getContentPackageID());
                startActivityForResult(intent, 1);
            }
        }
    }

    public void fireTrackerEvent(String action) {
        AnalyticsUtils.getInstance(this.getActivity()
                .getApplicationContext()).trackEvent("Home", "Click", action, 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode "+requestCode+" resultCode "+resultCode);
        // Start the proper download depending on the login result code
        if (requestCode == 1) {

            if (resultCode == 2) {
                // Prepare the download for the content package
                prepareDownloadForContentpackage(currentContentPackage);

            } else if (resultCode == 3) {
                // Start the download right away
                ((TWApplication) getActivity().getApplicationContext()).setDownloading(true);

                int contentPackageId=(int)currentContentPackage.getContentPackageID();
                ((TWApplication) getActivity().getApplicationContext()).setContentPackageIdDownloading(contentPackageId);

                startDownloadForContentPackage(currentContentPackage);

            }
        }
    }

     /**
      * Opens the main publication in the preferred reader mode, or the other mode when the
      * preferred one is missing or not viewable. Example: preferred PDF is missing,
      * tablet-optimized is viewable and a tablet is available, so the user is told the paper
      * version is unavailable and the tablet-optimized version opens, tracked as Open-TO.
      */
     void openContentPackage(ContentPackage contentPackage)
    {
        if (contentPackage == null)
            return;

        int contentPackageId = (int)contentPackage.getContentPackageID();
        DownloadMode downloadMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
        ContentPackagePublication cpp = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, downloadMode, getActivity());

        if (cpp == null || !ContentPackageHelper.isPublicationViewable(cpp, getActivity())) {

            // Look for a fallback PDF/TO if the requested version is not available
            DownloadMode fallbackDownloadMode = (downloadMode == DownloadMode.DownloadModePDF) ? DownloadMode.DownloadModeTabletOptimized : DownloadMode.DownloadModePDF;
            cpp = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, fallbackDownloadMode, getActivity());

            // The fallback is used only when isTabletAvailable also holds; otherwise control goes
            // to the not-downloaded branch.
            if (cpp != null && ContentPackageHelper.isPublicationViewable(cpp, getActivity()) && TWAppManager.isTabletAvailable(getContext())) {

                if (downloadMode == DownloadMode.DownloadModePDF) {

                    TWToastUtil.showTWToast(getActivity(), R.string.paper_version_not_available);
                }else{

                    TWToastUtil.showTWToast(getActivity(), R.string.digital_version_not_available);
                }

                // Switch to the fallback mode and open up it
                downloadMode = fallbackDownloadMode;

                // Track the opened version
                if (downloadMode == DownloadMode.DownloadModePDF)
                    fireTrackerEvent("Open-PDF");
                else
                    fireTrackerEvent("Open-TO");

                // Report the opened newspaper
                if (TWUtils.hasHoneycomb()) {
                    TWGuaranteedHttpRequest hr = new TWGuaranteedHttpRequest(getActivity());
                    hr.reportOpenNewspaper(downloadMode, contentPackageId, cpp.getPublicationID());
                }

                if (!mReaderOpened) {
                    mListener.initPagesForContentPackage(contentPackage);
                    mListener.openPdfFragment(contentPackageId);
                    mReaderOpened = true;
                    resetButtonStatus();
                }
                return;
            } else {
                // We don't have any PDF/Tablet optimized viewable version available, mark as not downloaded
                Log.e(TAG, "No PDF nor TabletOptimized publication available, marking as not downloaded!");
                // With no viewable version in either mode, the package is saved as not downloaded,
                // so the next tap takes the download path instead of failing to open again.
                contentPackage.setContentPackageDownloaded(false);
                ((TWApplication) getActivity().getApplicationContext()).daoSession.getContentPackageDao().update(contentPackage);
            }

        } else {
            // The requested version is available, open it

            // Report the opened newspaper
            if (TWUtils.hasHoneycomb()) {
                TWGuaranteedHttpRequest hr = new TWGuaranteedHttpRequest(getActivity());
                hr.reportOpenNewspaper(downloadMode, contentPackageId, cpp.getPublicationID());
            }

            // Track the opened version
            if (downloadMode == DownloadMode.DownloadModePDF)
                fireTrackerEvent("Open-PDF");
            else
                fireTrackerEvent("Open-TO");

            if (!mReaderOpened) {
                mListener.initPagesForContentPackage(contentPackage);
                mListener.openPdfFragment(contentPackageId);
                resetButtonStatus();
                mReaderOpened = true;
            }
        }
    }

    /**
     * @param contentPackage the content package object
     */
    private void prepareDownloadForContentpackage(final ContentPackage contentPackage) {

        // The checks run in this order: network, the application-wide downloading flag (only one
        // download at a time), then a null package.
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
            return;
        }

        if (((TWApplication)getActivity().getApplicationContext()).isDownloading()){
            TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);
            return;
        }

        if (contentPackage == null)
            return;

        // Prepare for download
        if (TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == DownloadMode.DownloadModePDF) {
            fireTrackerEvent("Download-PDF");
        }else{
            fireTrackerEvent("Download-TO");
        }

        // The initializer prepares the download for this package ID; only its success starts the
        // real download, and its failure dismisses the dialog.
        TWDownloadInitializerHelper initHelper = new TWDownloadInitializerHelper(getActivity(), (int)contentPackage.getContentPackageID());
        initHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitizalierDidSucceed() {
                startDownloadForContentPackage(contentPackage);
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (getActivity() != null) {
                    if (exception != null) {
                        TWToastUtil.showTWToast(getActivity(), exception.getMessage());
                    } else {
                        TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
                    }
                }

                resetButtonStatus();
            }
        });

        // The spinner is shown before prepareDownload so it also covers the initializer request.
        updateForStartDownload();
        initHelper.prepareDownload();


    }


    /**
     * @param cp the content package to start downloading
     */
    private void startDownloadForContentPackage(ContentPackage cp) {
        Log.e(TAG, "startDownloadForContentPackage!!");
        if (cp != null && getActivity() != null ) {
            // Called again here because the login result code 3 skips
            // prepareDownloadForContentpackage; it resets mProgressDownloadStarted so the first
            // progress report swaps in the bar.
            updateForStartDownload();
            TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
            downloadHelper.startDownload(cp, downloadListener, true);
        }
    }


    public void resetButtonStatus(){

        // Dismissing the shared dialog is the only thing this method does.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    public void updateForStartDownload() {
        Log.e(TAG, "updateForStartDownload!!");
        mProgressDownloadStarted = false;
        // A spinner is created only when no dialog object exists yet; an existing one is left as
        // it is.
        if  (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.setMessage(getActivity().getString(R.string.download_started));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
