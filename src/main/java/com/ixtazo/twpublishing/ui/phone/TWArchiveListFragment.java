/*
 * Shows the archive of content packages for the default download token as a multi-select list, and
 * on each tap decides whether to open a package in the reader, start a download, or send the user
 * to a login screen. A download runs as a chain: network check, an initializer helper's
 * prepareDownload, then the shared download helper, whose listener here swaps a spinner for a
 * progress bar and opens the reader once the first pages exist. A long press on a downloaded
 * package starts a contextual action mode whose delete action runs a background task that removes
 * that package's files and database rows. The download path, the login result and the listener
 * share mContentPackageToDownload, mReaderOpened, mProgressDownloadStarted and progressDialog, so
 * each path resets them before relying on them.
 */
package com.ixtazo.twpublishing.ui.phone;

import static com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode.DownloadModePDF;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.ListFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWArchiveListAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWDownloadPublicationListHelper;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TWArchiveListFragment extends ListFragment {

    /**
     * Intent extra key under which the package id is passed to the login activity.
     */
    public static final String CONTENTPACKAGE_ID = "contentPackageId";
    private static final String TAG = "TWArchiveListFragment";
    /**
     * Package picked by the last downloadOrOpenContentPackage call; onActivityResult and the
     * download listener read it later, so it must still be set when they run.
     */
    private ContentPackage mContentPackageToDownload;
    /**
     * Packages the delete task walks; each long press replaces it with a one-element list, and it
     * is emptied again after a delete.
     */
    private ArrayList<ContentPackage> contentPackagesToDelete;

    /**
     * Current contextual action mode, or null; used to avoid starting a second mode and to end the
     * mode on a normal tap.
     */
    private ActionMode mMode;
    /**
     * One dialog reused for the start-up spinner and then the horizontal progress bar; null
     * whenever nothing is shown.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog mDeleteDialog;
    /**
     * Cleared by updateForStartDownload and set by the first progress callback once the spinner
     * has been replaced by the bar.
     */
    private boolean mProgressDownloadStarted;
    /**
     * True once the reader has been opened for the current download, so the progress and
     * completion callbacks do not open it a second time.
     */
    private boolean mReaderOpened;

    /**
     * Sends a click event under a fixed category with value 0; needs an attached activity, since
     * getActivity() is dereferenced.
     */
    public void fireTrackerEvent(String action){
        AnalyticsUtils tracker = AnalyticsUtils.getInstance(getActivity().getApplicationContext());
        String category = "Archief";
        tracker.trackEvent(category, "Click", action, 0);
    }


    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each cast requires the host to be an AppCompatActivity with a support action bar.
        Log.e(TAG, "onCreate");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.phone_menu_archive));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The list is loaded once here; the delete task only calls notifyDataSetChanged on these
        // same objects and does not reload it.
        List<ContentPackage> conPacks = ContentPackageHelper.getAllContentPackagesForDefaultDownloadToken(getActivity());

        TWArchiveListAdapter adapter = new TWArchiveListAdapter(getActivity());
        adapter.setData(conPacks);
        setListAdapter(adapter);

        // Rows are not focusable, so row taps reach onListItemClick; multiple choice mode lets
        // rows show a checked state while the action mode is active.
        getListView().setItemsCanFocus(false);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long arg) {
                Log.d(TAG, "LONG CLICK!!");

                ContentPackage contentPackage = (ContentPackage)getListView().getItemAtPosition(position);
                // Only downloaded packages can be chosen for deletion; a long press on any other
                // row is still consumed by returning true, so no normal click follows.
                if (contentPackage.getContentPackageDownloaded()) {
                    contentPackagesToDelete = new ArrayList<ContentPackage>();
                    contentPackagesToDelete.add(contentPackage);

                    // The selection list is replaced even when a mode already runs, so the delete
                    // acts on the most recently long-pressed package.
                    if (mMode == null) {
                        mMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ModeCallback());
                    }
                }

                return true;
            }

        });
	}
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG, "view created");
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

        // A normal tap ends any pending delete selection before the tap is handled.
        if (mMode != null) {
            mMode.finish();
        }

		ContentPackage conPack = (ContentPackage)l.getAdapter().getItem(position);
		if (conPack != null) {
            // True only when the app-wide download flag is set and its package id equals this
            // row's id.
            boolean alreadyDownloading = (((TWApplication)getActivity().getApplicationContext()).isDownloading()
                    && ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading() == conPack.getContentPackageID());

			// A null downloaded flag counts as not downloaded. Downloaded or in-progress packages
			// go straight to openContentPackage, without the first-pages check in
			// downloadOrOpenContentPackage.
			if ((conPack.getContentPackageDownloaded() != null && conPack.getContentPackageDownloaded()) || alreadyDownloading) {
                openContentPackage(conPack);
            }
			else {
                // Only one download runs at a time, so a tap on another package only shows a
                // toast.
                if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                    TWToastUtil.showTWToast(getActivity(), R.string.downloading_in_progress);
				} else {
					downloadOrOpenContentPackage(conPack);
				}
			}
		}
		
	}

	/**
	 * This method will first download the publicationList with the correct settings
	 * After the list it downloads the contentpackage
	 * @param conPack
	 */
	private void downloadPublicationListForContentPackage(final ContentPackage conPack) {
        // Checks the network first. When the list download succeeds, control continues in
        // downloadOrOpenContentPackage with the same package; on failure a toast is shown only if
        // the fragment is still attached.
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
            return;
        }
		TWDownloadPublicationListHelper publicationListHelper = new TWDownloadPublicationListHelper(getActivity());
		publicationListHelper.setOnPublicationListDownloadHelperListener(new TWDownloadPublicationListHelper.onPublicationListDownloadHelperListener() {
			
			@Override
			public void onPublicationListDownloaded() {
				Log.e(TAG, "onPublicationList Downloaded SUCCESS");
				downloadOrOpenContentPackage(conPack);
				
			}
			
			@Override
			public void onApiException(TWApiException e) {
                if(getActivity()!=null) {
                    Log.e(TAG, "onPublicationList Downloaded FAILED "+e.getMessage());
       				TWToastUtil.showTWToast(getActivity(), getString(R.string.phone_no_paper_available));
                }
 			}
		});
		publicationListHelper.downloadPublicationListForContentPackage((int) conPack.getContentPackageID());
		
	}

    /**
     * Example: the package is not downloaded, the network is up and isAbleToDownloadContentPackage
     * returns false, so the login activity starts with request code 1 and the package id, and
     * onActivityResult picks up from there.
     */
    public void downloadOrOpenContentPackage(ContentPackage contentPackage) {
        if (getActivity() == null || contentPackage == null)
            return;

        // Stored before any branch so that the login result and the download listener can find the
        // package later.
        mContentPackageToDownload = contentPackage;
        // alreadyDownloading is true when this content package is the one currently being downloaded
        boolean alreadyDownloading = (((TWApplication)getActivity().getApplicationContext()).isDownloading()
                && ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading() == mContentPackageToDownload.getContentPackageID());
        if ((mContentPackageToDownload.getContentPackageDownloaded() != null && mContentPackageToDownload.getContentPackageDownloaded()) || alreadyDownloading ) {
            // Even for a downloaded or downloading package, the reader opens only once the first
            // pages are on disk; until then the user only sees the progress toast.
            if(ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(mContentPackageToDownload.getContentPackageID(), getActivity())) {
                // Reset so that openContentPackage and the listener may open the reader for this
                // package.
                mReaderOpened = false;
                openContentPackage(mContentPackageToDownload);
			}else{
                TWToastUtil.showTWToast(getActivity(), R.string.downloading_in_progress);
            }
        } else {
            if (!TWUtils.haveNetworkConnection(getActivity())) {
                TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
                return;
            }
            if (TWDownloadHelper.isAbleToDownloadContentPackage(mContentPackageToDownload, getActivity())) {
                mReaderOpened = false;
                prepareDownloadForContentpackage(mContentPackageToDownload);
            } else {
                fireTrackerEvent("Login");
                Intent loginIntent = new Intent(getActivity(), TWPhoneLoginActivity.class);
                loginIntent.putExtra(CONTENTPACKAGE_ID, mContentPackageToDownload.getContentPackageID());
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(loginIntent, 1);
            }
        }
    }

	/**
	 * Opens the preferred reader version if its main publication is viewable or the package is
	 * currently downloading; otherwise tries the other version. If neither can be opened, the
	 * package is marked not downloaded in memory and in the database, so the next tap takes the
	 * download path.
	 */
	void openContentPackage(ContentPackage conPack){
		int contentPackageId = (int)conPack.getContentPackageID();

		//get the prefered version
		final TWDownloadHelper.DownloadMode preferedDownloadMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());

		//check if the preferedmode is availale
		ContentPackagePublication mainPublicationForPrefMode = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, preferedDownloadMode, getActivity());
        boolean alreadyDownloading = (((TWApplication)getActivity().getApplicationContext()).isDownloading()
                && ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading() == conPack.getContentPackageID());

		// During a download of this package the reader is opened even without a viewable
		// publication.
		if((mainPublicationForPrefMode!=null&&ContentPackageHelper.isPublicationViewable(mainPublicationForPrefMode,getActivity())) || alreadyDownloading){
            //Open prefered mode
			if(preferedDownloadMode==TWDownloadHelper.DownloadMode.DownloadModePDF){
                fireTrackerEvent("Open-PDF");
			}else{
                fireTrackerEvent("Open-TO");
			}
            openReplicaFragmentForContentPackage(conPack);
            resetButtonStatus();
            mReaderOpened=true;
			return;
		}else{
			//otherwise try the other download mode
			TWDownloadHelper.DownloadMode otherPreferedMode;
			// Only two modes are swapped: if PDF is preferred the fallback is TabletOptimized, and
			// any other preference falls back to PDF.
			if(preferedDownloadMode==DownloadModePDF){
				otherPreferedMode= TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
			}else{
				otherPreferedMode = DownloadModePDF;
			}
			
			ContentPackagePublication otherMainPublicationForPrefMode = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, otherPreferedMode, getActivity());
			// The fallback is used only when isTabletAvailable also holds; otherwise control falls
			// through to marking the package not downloaded.
			if((otherMainPublicationForPrefMode!=null && ContentPackageHelper.isPublicationViewable(otherMainPublicationForPrefMode,getActivity()))
					&& TWAppManager.isTabletAvailable(getActivity())){
                // The toast names the preferred version that was missing, not the one being
                // opened.
                if(preferedDownloadMode == DownloadModePDF) {
					TWToastUtil.showTWToast(getActivity(), R.string.paper_version_not_available);
				}else{
					TWToastUtil.showTWToast(getActivity(), R.string.digital_version_not_available);
				}
                if(otherPreferedMode==TWDownloadHelper.DownloadMode.DownloadModePDF){
                    fireTrackerEvent("Open-PDF");
                }else{
                    fireTrackerEvent("Open-TO");
                }
                // Unlike the preferred path, the fallback skips opening when the reader is already
                // open, but it still returns so the package is not marked not downloaded.
                if(!mReaderOpened) {
                    openReplicaFragmentForContentPackage(conPack);
                    resetButtonStatus();
                    mReaderOpened=true;
                }
				return;
			}
		}
		
		//If neither version is available, mark the content package as not downloaded
		Log.e(TAG, "No PDF nor TabletOptimized publication available, marking as not downloaded!");
		// The package object is changed in place and then written back through the content package
		// DAO.
		conPack.setContentPackageDownloaded(false);
		((TWApplication)getActivity().getApplicationContext()).daoSession.getContentPackageDao().update(conPack);
		

	}


	/**
	 * Built with this fragment passed to the listener's constructor; as an inner instance it reads
	 * and writes the fragment's dialog and reader fields directly.
	 */
	protected final TWDownloadHelper.onDownloadHelperListener<TWArchiveListFragment> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWArchiveListFragment>(this) {

        @Override
        public void onDownloadProgress(float progress, int max, String message) {
            // Callbacks can arrive after the user has left the list; nothing is shown then.
            if (getActivity() == null)
                return;

            // The first progress callback after updateForStartDownload replaces the spinner with a
            // non-cancelable horizontal bar; later callbacks only update its values.
            if (!mProgressDownloadStarted) {
                // set type of dialog to progress.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.downloading_newspaper));
                progressDialog.setCancelable(false);
                progressDialog.show();
                mProgressDownloadStarted = true;
            }

            if (progressDialog != null) {
                // The progress is truncated to an int, so 42.7 shows as 42.
                progressDialog.setProgress((int) progress);
                progressDialog.setMax(max);
            }
            Log.d(TAG, "progress " + progress + " readerOpened " + mReaderOpened);

            //if download is at 100%, the first pages are downloaded and the reader is not opened, open it.
            if(progress>=100&&!mReaderOpened&&ContentPackageHelper.firstPagesAreDownloadedForContentPackageId((int) mContentPackageToDownload.getContentPackageID(),getActivity())){
                openReplicaFragmentForContentPackage(mContentPackageToDownload);
                resetButtonStatus();
                mReaderOpened=true;
            }


        }

        @Override
        public void onDownloadFailed(TWApiException exception) {
            // The toast needs an attached activity, but the dialog is reset in every case.
            if(getActivity()!=null) {

                if(exception!=null){
                    TWToastUtil.showTWToast(getParent().getActivity(), exception.getMessage());
                }else{
                    TWToastUtil.showTWToast(getParent().getActivity(), R.string.download_failed);
                }

            }

            resetButtonStatus();
        }

        @Override
        public void onPdfDownloadComplete() {


        }

		@Override
		public void onDownloadCompleted() {
			Log.d(TAG, "activity "+getParent());
            //if no reader is opened... do it else it already happens
            if(!mReaderOpened){
                progressDialog.dismiss();
                progressDialog = null;
                if (mContentPackageToDownload != null && getActivity() != null) {
                    int contentPackageId = (int) mContentPackageToDownload.getContentPackageID();
                    ContentPackage  conPack = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getParent().getActivity());
                    openContentPackage(conPack);
                }
            }
        }

        @Override
        public void onToDownloadComplete() {
        }
	};


	/**
	 * Does nothing when no dialog is showing, so failure and open paths can call it freely.
	 */
	public void resetButtonStatus() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
	}

	/**
	 * Clears the progress flag so the next progress callback builds the bar. A spinner is created
	 * only when no dialog exists, so the second call from startDownloadForContentPackage keeps the
	 * spinner shown during preparation.
	 */
	public void updateForStartDownload() {
		mProgressDownloadStarted=false;
        Log.d(TAG, "progressDialog "+progressDialog);

        if(progressDialog ==null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.download_started));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
	}
	
	
	/**
	 * Steps run in order: network check, refusal when any download is running, tracking event,
	 * then the initializer. The spinner appears before prepareDownload so it is visible while
	 * preparation runs, and success chains into startDownloadForContentPackage.
	 */
	private void prepareDownloadForContentpackage(final ContentPackage conPack) {
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
            return;
        }
		if (((TWApplication)getActivity().getApplicationContext()).isDownloading()) {
			TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);
			return;
		}
		else {
            TWDownloadHelper.DownloadMode preferedReaderVersion = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
            if(preferedReaderVersion==TWDownloadHelper.DownloadMode.DownloadModePDF){
                fireTrackerEvent("Download-PDF");
            }else{
                fireTrackerEvent("Download-TO");
            }
			
			TWDownloadInitializerHelper initializerHelper = new TWDownloadInitializerHelper(getActivity(), (int) conPack.getContentPackageID());
			initializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
				
				@Override
				public void onInitizalierDidSucceed() {
					// Runs only after the initializer reports success; its failure path toasts and
					// removes the spinner instead.
					startDownloadForContentPackage(conPack);
				}
				
				@Override
				public void onApiException(TWApiException exception) {
                    if(getActivity()!=null) {
                        if (exception != null) {
                            TWToastUtil.showTWToast(getActivity(), exception.getMessage());
                        } else {
                            TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
                        }
                    }
					resetButtonStatus();
				}
			});
			updateForStartDownload();
			initializerHelper.prepareDownload();	
		}
	}

    /**
     * Uses the application context for the download helper and passes this fragment's listener, so
     * progress updates come back here.
     */
    private void startDownloadForContentPackage(final ContentPackage conPack) {
        if (conPack != null && getActivity() != null) {
            updateForStartDownload();
            TWDownloadHelper.getInstance(getActivity().getApplicationContext()).startDownload(conPack, downloadListener, true);
        } else {
            Log.e(TAG, "CANNOT START DOWNLOAD");
        }
    }




    /**
     * Drives the delete action mode started by a long press; only the delete item does any work.
     */
    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.contextual_actions, menu);

            return true;
        }

        /**
         * Unchecks every row and clears mMode only when the ending mode is the stored one.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Un-select the items
            for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
                getListView().setItemChecked(i, false);
            }
            // Finish
            if (mode == mMode) {
                mMode = null;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any action item ends the mode, but only the delete item starts the task.
            if (item.getItemId() == R.id.cab_action_delete) {
                deleteSelectedItems();
            }
            mode.finish();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false signals that the menu was not changed.
            return false;
        }
    }

    private void deleteSelectedItems() {
        // The single null argument is ignored by doInBackground.
        new DeleteNewspapersTask().execute((Void) null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        if (requestCode == 1 && resultCode == 2) {
            prepareDownloadForContentpackage(mContentPackageToDownload);
        } else if (requestCode == 1 && resultCode == 3){
            ((TWApplication)getActivity().getApplicationContext()).setDownloading(true);
            ((TWApplication)getActivity().getApplicationContext()).setContentPackageIdDownloading((int) mContentPackageToDownload.getContentPackageID());
            startDownloadForContentPackage(mContentPackageToDownload);
        }
    }

    /**
     * Shows an indeterminate dialog, deletes files and rows off the UI thread, then dismisses the
     * dialog and refreshes the list on the UI thread.
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

        TWApiException mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDeleteDialog = ProgressDialog.show(getActivity(), "", getString(R.string.deleting_newspaper), true);
            mDeleteDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                // For each package, the package-level paths are computed first; then each
                // publication's files and rows are removed, and only then are the package-level
                // directories deleted and the package marked not downloaded.
                for (final ContentPackage cp : contentPackagesToDelete) {
                    // Delete the unzipped files for each downloaded publication
                    boolean isNightEdition = TWAppManager.isNightEdition(getActivity());
                    File unzippedFile = ContentPackageHelper.unzipFilePathForContentPackageID((int) cp.getContentPackageID(),getActivity(),isNightEdition);
                    File unzipHtmlFile = ContentPackageHelper.unzipHTMLFilePathForContentPackageID((int) cp.getContentPackageID(),getActivity(),isNightEdition);
                    File advertiseFile = ContentPackageHelper.advertiseFilePathForContentPackageID((int) cp.getContentPackageID(), getActivity());

                    if (cp.getPublications() != null) {
                        for (final ContentPackagePublication publication : cp.getPublications()) {
                            File f = PublicationHelper.publicationFilePathForPublicationID((int)publication.getPublicationID(), getActivity());
							TWUtils.deleteRecursive(f);
                            final TWApplication application = (TWApplication) getActivity().getApplicationContext();

                            // Running inside one transaction commits the row deletions together
                            // with the publication update.
                            application.daoSession.runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    // delete all entries from publication pages
                                    application.daoSession.getPublicationPageDao().queryBuilder()
                                            .where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    // delete all entries from publication page content
                                    application.daoSession.getPublicationPageContentDao().queryBuilder()
                                            .where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    // delete all entries from content
                                    List<Content> contents = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).list();
                                    // Content items are found through their content ids, so they
                                    // are deleted before the content rows that give those ids.
                                    for (Content con : contents) {
                                        application.daoSession.getContentItemDao().queryBuilder()
                                                .where(ContentItemDao.Properties.ContentID.eq(con.getContentID()))
                                                .buildDelete().executeDeleteWithoutDetachingEntities();
                                    }
                                    application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    // mark the publication as not downloaded

                                    ContentPackagePublicationDao conPackPubDao = application.daoSession.getContentPackagePublicationDao();
                                    // The publication is reset to not downloaded with its last
                                    // page set back to 0.
                                    publication.setDownloaded(false);
                                    publication.setLastPage(0);
                                    conPackPubDao.update(publication);
                                    // Clearing the session drops cached entities, so later reads
                                    // load the changed rows from the database.
                                    application.daoSession.clear();
                                }
                            });
                        }
					}
					TWUtils.deleteRecursive(unzippedFile);
                    TWUtils.deleteRecursive(unzipHtmlFile);
                    TWUtils.deleteRecursive(advertiseFile);
					
					cp.setContentPackageDownloaded(false);
					((TWApplication)getActivity().getApplicationContext()).daoSession.getContentPackageDao().update(cp);
                }
            } catch (TWApiException e) {
                mException = e;
                return false;
            }



            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mDeleteDialog.dismiss();
            // The selection is emptied and the adapter is notified so the rows redraw with the
            // updated downloaded flags.
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            ((TWArchiveListAdapter)getListAdapter()).notifyDataSetChanged();
            if (mException != null) {
                TWToastUtil.showTWToast(getActivity(), mException.getMessage());
            }
        }
    }

    /**
     * The host activity must implement OnDownloadFragmentListener; pages are set up for the
     * package before the reader is opened by its id.
     */
    private void openReplicaFragmentForContentPackage(ContentPackage conPack) {
            ((TWHomeDownloadFragment.OnDownloadFragmentListener) getActivity()).initPagesForContentPackage(conPack);

            ((TWHomeDownloadFragment.OnDownloadFragmentListener) getActivity()).openPdfFragment((int)conPack.getContentPackageID());
    }
}
