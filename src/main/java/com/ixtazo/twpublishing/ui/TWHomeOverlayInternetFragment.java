/*
 * Shows the newest content package on the home overlay. onActivityCreated draws the latest locally
 * stored package, setting the date and loading the cover image asynchronously, and fetches the
 * region list when the region dropdown is enabled. Picking a region updates the user profile on
 * the server, stores the new download token, reloads the content package list and redraws the
 * cover. The cover listener owns the download button and is told of each reader-version change.
 * The host switches between button and progress bar through startDownload, updateProgress and
 * resetButtons.
 */
package com.ixtazo.twpublishing.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioDropdownAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWInterstitialHelper;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.TWCoverLandscapeFragmentInterface;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.Date;
import java.util.List;

/**
 * Home overlay with the latest issue cover, its date, the download button, the reader-version
 * toggle and an optional region dropdown. The cover listener is supplied through newInstance; a
 * fragment that the system recreates through the default constructor takes its host activity,
 * which then must implement TWCoverLandscapeFragmentInterface.
 */
public class TWHomeOverlayInternetFragment extends Fragment {
    /**
     * Last non-null package passed to updateWithContentPackage; its ID and thumbnail page ID build
     * the cover URL.
     */
    private ContentPackage currentContentPackage;

    private static final String TAG = "DSHomeOverlayInternetFragment";

    private ProgressBar progressDownload;
    private TextView txtDate;
    private Button btnDownload;
    private Button btnPref;
    /**
     * Recycled in onDestroy when non-null.
     */
    private Bitmap lastContentPackageBitmap;
    /**
     * Set by newInstance or, failing that, taken from the host in onCreateView;
     * updatePrefReaderVersion and updateDownloadButtonText call it without a null check, so it
     * must be set first.
     */
    private TWCoverLandscapeFragmentInterface mLandscapeCoverListener;
    /**
     * Created only by UpdateCurrentViewWithNewRegion, then dismissed by the cover callback or when
     * no package is found.
     */
    private ProgressDialog refreshDialog;
    /**
     * Assigned only when the region dropdown is available; all code that uses it is reached only
     * under the same check.
     */
    private Spinner regionSpinner;
    /**
     * The same list is handed to the spinner adapter, so a spinner position is also an index into
     * this list.
     */
    private List<TWRegio> mRegioList;
    /**
     * True from onActivityCreated until the first content list download finishes or fails; while
     * it is true, a region refresh shows no progress dialog.
     */
    private boolean mStartingApp;
    
    /**
     * fires a tracking event
     * @param action - Tracking action
     */
    public void fireTrackerEvent(String action) {
        // Uses the application context, but getActivity() must still be non-null here, so this
        // only works while attached.
        AnalyticsUtils tracker = AnalyticsUtils.getInstance(getActivity().getApplicationContext());

        // Category "Home", action "Click", the given action as label and 0 as value.
        tracker.trackEvent("Home", "Click", action, 0);
    }

    @Override
    public void onDestroy() {
        if (lastContentPackageBitmap != null) {
            lastContentPackageBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated fragment has no listener, so the host is cast; a host that does not
        // implement the interface throws ClassCastException here.
        if (mLandscapeCoverListener == null) {
            mLandscapeCoverListener = (TWCoverLandscapeFragmentInterface) getActivity();
        }

        // Inflated without a parent; the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.home_overlay_internet_layout, null);

        // Setup region list dropdown
        if (TWAppManager.isRegioDropdownHomeAvailable(getActivity())) {
            regionSpinner = (Spinner)v.findViewById(R.id.home_region_spinner);
            regionSpinner.setVisibility(View.VISIBLE);
        }
        
        // hide settings button if settings are not available
        Button settingsButton = (Button)v.findViewById(R.id.btnSettings);
        if(TWAppManager.isSettingsAvailable(getActivity()) == false){
            settingsButton.setVisibility(View.GONE);
        }

        Button btnHelp = (Button)v.findViewById(R.id.btnHelp);

        progressDownload = (ProgressBar)v.findViewById(R.id.progressDownload);
        txtDate = (TextView) v.findViewById(R.id.txtDate);
        Typeface typeface=Typefaces.get(getActivity(), "fonts/MDTWR___.ttf");
        txtDate.setTypeface(typeface);
        btnDownload = (Button) v.findViewById(R.id.btnDownload);
        // The host receives the button and decides what a tap does; the publication area below
        // reuses that behaviour.
        this.mLandscapeCoverListener.setDownloadButton(btnDownload);
        btnPref = (Button) v.findViewById(R.id.btnPref);
        // Syncs the toggle with the stored preference before any click listener is wired.
        updatePrefReaderVersion();

        // Without tablet mode the toggle is hidden and updatePrefReaderVersion forces the PDF
        // reader.
        if (TWAppManager.isTabletAvailable(getActivity())) {
            btnPref.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Selected means PDF. A tap flips the state and stores the enum ordinal under
                    // "UD_PREFERED_READER", so reordering DownloadMode changes what stored values
                    // mean.
                    if (btnPref.isSelected()) {
                        btnPref.setSelected(false);
                        fireTrackerEvent("Switch-Versie-TO");
                        TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
                    } else {
                        fireTrackerEvent("Switch-Versie-PDF");
                        btnPref.setSelected(true);
                        TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
                    }
                    // Runs after either branch so the host refreshes the download button text.
                    mLandscapeCoverListener.onReadingPreferenceChanged();
                }


            });
        } else {
            // hide reading preference layout
            RelativeLayout prefLayout = (RelativeLayout) v.findViewById(R.id.prefLayout);
            prefLayout.setVisibility(View.GONE);
            TextView txtVoorkeur = (TextView) v.findViewById(R.id.txtVoorkeur);
            txtVoorkeur.setVisibility(View.GONE);
        }


        btnHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fireTrackerEvent("Help");
                Intent intent = new Intent(getActivity(), TWHelpDialogActivity.class);
                startActivity(intent);
                // Passing 0 for both animations opens the help screen without a transition.
                getActivity().overridePendingTransition(0, 0);
            }
        });

        Button btnArchive = (Button) v.findViewById(R.id.btnArchive);

        btnArchive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fireTrackerEvent("Archive");
                // The host must be a SideMenuMainActivity, otherwise this cast throws.
                SideMenuMainActivity activity = (SideMenuMainActivity) getActivity();
                activity.onArchiveClicked(null);

            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fireTrackerEvent("Settings");
                startActivity(new Intent(getActivity(), TWPreferencesActivity.class));

            }
        });

        RelativeLayout layoutPublication = (RelativeLayout) v.findViewById(R.id.layoutPublication);
        // Taps anywhere on the publication area run whatever click listener the host set on the
        // download button.
        layoutPublication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDownload.callOnClick();
            }
        });

        return v;
    }

    private void setupRegioListDropdown() {
        downloadRegios();
    }
    
    private void downloadRegios() {
        TWRegioHelper regioHelper = new TWRegioHelper(getActivity());
        // The listener must be set before downloadRegios so the result is delivered.
        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
            @Override
            public void onCompleted(List<TWRegio> regioList) {
                Log.e(TAG, "downloaded regio list " + regioList.size());
                // The list goes to setupRegioAdapter, which skips it once the fragment is
                // detached.
                setupRegioAdapter(regioList);
            }

            // Failures are ignored; the spinner stays visible with no adapter.
            @Override
            public void onApiException(TWApiException apiException) {
            }
        });
        regioHelper.downloadRegios();
    }

    private void setupRegioAdapter(List<TWRegio> regioList) {
        // The list can arrive after the fragment is detached; nothing is set up then.
        if (regioList != null && getActivity() != null) {
            mRegioList = regioList;
            // The adapter gets the same list object stored in mRegioList, keeping positions
            // aligned.
            TWRegioDropdownAdapter adapter = new TWRegioDropdownAdapter(getActivity(), true);
            adapter.setData(regioList);
            regionSpinner.setAdapter(adapter);

            updateCurrentRegion();
        }
    }

    private void updateCurrentRegion() {
        // Compares each region's token with the stored one, ignoring case. For example, with
        // stored token "abc" and a region at position 2 with token "ABC", the spinner selects 2.
        // With no match the selection is left as it is.
        for (TWRegio regio : mRegioList) {
            if (regio.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(getActivity()))) {
                int index = mRegioList.indexOf(regio);
                regionSpinner.setSelection(index);
            }
        }

        // The listener is attached after the selection is set, and again on every call, since the
        // busy branch also calls this method.
        setRegionClick();
    }

    private void setRegionClick() {
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                TWApplication twApplication = (TWApplication) getActivity().getApplicationContext();
                boolean isDownLoading = twApplication.isDownloading();
                // No region change during a download: the stored token is still the old one, so
                // updateCurrentRegion moves the spinner back to it.
                if (!isDownLoading) {
                    // Position maps straight into mRegioList because the adapter shows the same
                    // list.
                    TWRegio regio = mRegioList.get(position);
                    saveSelectedRegio(regio);
                } else {
                    // Reset to previous
                    updateCurrentRegion();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        TWToastUtil.showTWToast(activity, R.string.regio_download_busy);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    
    private void saveSelectedRegio(final TWRegio regio) {
        // The application context is captured so the success path can store preferences after the
        // fragment has detached.
        final Context context = getActivity().getApplicationContext();
        final TWUserValidationHelper validationHelper = new TWUserValidationHelper(getActivity());
        validationHelper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "Update region succeeded");

                // The new token is stored before the interstitial fetch and the content refresh
                // run, also when the user has left the screen; the refresh needs the activity.
                TWPreferencesHelper.setDownloadToken(context, regio.getDownloadToken());
                TWPreferencesHelper.setRegioName(context, regio.getName());
                TWInterstitialHelper.fetch(context, regio.getDownloadToken());
                if (getActivity() != null) {
                    UpdateCurrentViewWithNewRegion();
                }
            }

            @Override
            public void onApiException(TWApiException apiException) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    TWToastUtil.showTWToast(activity, R.string.region_update_failed);
                }
            }
        });
        // Server update; only success writes the new token and region name, and failure leaves the
        // stored region unchanged.
        validationHelper.updateUserProfileWithRegio(regio);
    }

    private void UpdateCurrentViewWithNewRegion() {

        // A selection callback that arrives while startup is still running gets no dialog;
        // otherwise a non-cancelable spinner dialog blocks input until the cover callback
        // dismisses it.
        if (!mStartingApp) {
            refreshDialog = new ProgressDialog(getActivity());
            refreshDialog.setCancelable(false);
            refreshDialog.setIndeterminate(true);
            refreshDialog.setMessage(getString(R.string.region_updating));
            refreshDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            refreshDialog.show();
        }
        // Success and failure both redraw from local storage, so on failure the package already
        // stored is shown again.
        TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(getActivity());
        contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            @Override
            public void onContentPackageListFinished() {
                // Clearing the flag here means later region changes show the dialog.
                mStartingApp = false;
                updateWithLatestContentPackage();
            }

            @Override
            public void onApiException(TWApiException apiException) {
                mStartingApp = false;
                updateWithLatestContentPackage();
            }
        });
        contentPackageHelper.downloadContentPackageList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the preference on every resume so a change made while paused is reflected in
        // the toggle and button text.
        updatePrefReaderVersion();
        updateDownloadButtonText();
    }

    public void updatePrefReaderVersion() {
        if (TWAppManager.isTabletAvailable(getActivity())) {
            // Selected exactly when the stored preference is the PDF mode.
            btnPref.setSelected(TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == TWDownloadHelper.DownloadMode.DownloadModePDF);
        } else {
            // Without tablet mode the PDF reader is stored as the preference on every call.
            TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
        }
        // Called in both branches; the host updates the download button.
        mLandscapeCoverListener.onReadingPreferenceChanged();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marks the first load so an initial region refresh runs without a progress dialog.
        mStartingApp = true;
        // Draws what is already stored locally before any network work starts.
        updateWithLatestContentPackage();

        // Setup region list dropdown
        if (TWAppManager.isRegioDropdownHomeAvailable(getActivity())) {
            setupRegioListDropdown();
        }
    }

    /**
     * The listener is stored only in the field, not in the arguments bundle, so it is lost on
     * recreation and onCreateView falls back to the host.
     */
    public static TWHomeOverlayInternetFragment newInstance(TWCoverLandscapeFragmentInterface landscapeListener) {
        TWHomeOverlayInternetFragment f = new TWHomeOverlayInternetFragment();
        f.mLandscapeCoverListener = landscapeListener;
        return f;
    }

    public void updateWithLatestContentPackage() {
        // A content list that arrives after the fragment is detached updates nothing.
        if (getActivity() == null)
            return;
        // The package choice is made by ContentPackageHelper; a null result goes to the logging
        // branch of updateWithContentPackage.
        ContentPackage lastPackage = ContentPackageHelper.latestContentPackage(getActivity());
        updateWithContentPackage(lastPackage);
    }

    public void updateWithContentPackage(long contentPackageId) {
        // Looks the package up by ID; an unknown ID gives null and takes the same logging path.
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
        updateWithContentPackage(contentPackage);
    }

    public void updateWithContentPackage(ContentPackage contentPackage) {
        if (getActivity() == null)
            return;
        if (contentPackage != null) {
            // display latest contentpackage
            currentContentPackage = contentPackage;
            setPackageDate(currentContentPackage.getContentPackagePublicationDate());

            // AQuery is bound to the activity; the image call below targets the cover view by ID.
            AQuery aq = new AQuery(getActivity());

            // Only a non-null bitmap replaces the cover and restores the download button; the
            // dialog is dismissed and cleared in both cases.
            BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bmp, AjaxStatus status) {
                        if (bmp != null) {
                            iv.setImageBitmap(bmp);
                            resetButtons();
                        }
                    if (refreshDialog != null) {
                        refreshDialog.dismiss();
                        refreshDialog = null;
                    }
                }
            };

            // The final false flag is passed through to CoverDownloadService unchanged.
            String downloadUrl = CoverDownloadService.getCoverDownloadUrl(getActivity(), (int) currentContentPackage.getContentPackageID(), currentContentPackage.getThumbnailPublicationPageID(), false);
            // Memory and file caching enabled, no target width and no fallback image; the result
            // arrives in the callback above.
            aq.id(R.id.imgPublication).image(downloadUrl, true, true, 0, 0, cb);

            // Syncs the reader toggle and button text with the package just shown.
            updatePrefReaderVersion();
        } else {
            // No package means no cover callback, so the dialog is dismissed here instead.
            if (refreshDialog != null) {
                refreshDialog.dismiss();
            }
            Log.e(TAG, "error getting latest contentpackage");
        }
    }

    private void setPackageDate(Date publicationDate) {
        // Formatting is left to ContentPackageHelper with the flag set to true.
        String formattedPubicationDate = ContentPackageHelper.getFormattedPubicationDate(getActivity(), publicationDate, true);
        txtDate.setText(formattedPubicationDate);
    }

    public void startDownload() {
        // No null checks here, so this must only be called after onCreateView has set the views.
        progressDownload.setVisibility(View.VISIBLE);
        btnDownload.setVisibility(View.GONE);
        // Progress starts at 1 so the bar shows that the download has begun.
        progressDownload.setProgress(1);
    }

    /**
     * Progress is truncated to an int, so 42.7 shows as 42; the null checks let this run before
     * the view exists.
     */
    public void updateProgress(float progress, int contentType) {
        if (progressDownload != null) {
            progressDownload.setVisibility(View.VISIBLE);
            progressDownload.setProgress((int) progress);
        }
        if (btnDownload != null) {
            btnDownload.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses startDownload: the progress bar is hidden and the download button shown again.
     */
    public void resetButtons() {
        if (progressDownload != null) {
            progressDownload.setVisibility(View.GONE);
        }
        if (btnDownload != null) {
            btnDownload.setVisibility(View.VISIBLE);
        }
        // The button text comes from the host, which may depend on the current reader preference.
        updateDownloadButtonText();
    }

    public void updateDownloadButtonText() {
        // The host owns the download button, so updating its text is delegated there.
        mLandscapeCoverListener.onReadingPreferenceChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes through to Fragment with no handling of its own.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
