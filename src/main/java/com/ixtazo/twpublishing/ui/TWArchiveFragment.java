/*
 * Shows the user's content packages in a grid and lets them open, download or delete them. A tap
 * opens the reader if the package is downloaded, or is partly downloaded by the running download.
 * Otherwise it starts a download, first through a login dialog if the package may not be
 * downloaded yet. A long press starts a multi-select action mode that collects packages into
 * contentPackagesToDelete. A background task then removes their files and database rows. Download
 * state (busy flag, package ID) lives on the TWApplication object. A single download listener
 * moves grid progress along, and mReaderOpened keeps the reader from being launched twice for one
 * tap.
 */
package com.ixtazo.twpublishing.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWArchiveGridAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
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
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.CheckableCellLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment behind the archive grid; every call that reads download state casts the application
 * context to TWApplication, so it needs an attached activity.
 */
public class TWArchiveFragment extends Fragment {

    private static final String TAG = "TWArchiveFragment";

    private GridView gridview;

    private ActionMode mActionMode;

    /**
     * Filled and emptied by ModeCheckedListener as cells are checked and unchecked, read by
     * DeleteNewspapersTask in the background, and replaced with a fresh list once that task
     * finishes.
     */
    ArrayList<ContentPackage> contentPackagesToDelete;

    /**
     * ID of the newest package that update() takes out of the grid in home style 2;
     * checkContentPackageIsDownloading compares against it. Stays 0 until update() finds such a
     * package.
     */
    private int contentPackageIdToday;

    /**
     * Created in DeleteNewspapersTask.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog mDeleteDialog;

    /**
     * Reset to false at the start of every downloadOrOpenCP and set true once openContentPackage
     * launches the reader, so later progress or completion callbacks for the same tap do not open
     * it again.
     */
    private boolean mReaderOpened;

    /**
     * Logs category "Archive", type "Click", the given action as label and value 0; needs an
     * attached activity.
     */
    public void fireTrackerEvent(String action) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archive", "Click", action, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned view is not attached here; the fragment manager
        // attaches it.
        View v = inflater.inflate(R.layout.home_archive_layout, null);
        // Needed, or onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        gridview = (GridView) v.findViewById(R.id.gridview);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // While an action mode is held in mActionMode, a tap flips the cell's own checked
                // state and redraws it instead of opening; the cast needs every cell view to be a
                // CheckableCellLayout.
                if (mActionMode != null) {
                    ((CheckableCellLayout) v).toggle();
                    ((CheckableCellLayout) v).invalidate();
                } else {
                    ContentPackage contentPackage = ((TWArchiveGridAdapter)gridview.getAdapter()).getItem(position);
                    downloadOrOpenCP(contentPackage, position);
                }
            }
        });

        // Modal multiple choice makes a long press start the action mode handled by
        // ModeCheckedListener.
        gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridview.setMultiChoiceModeListener(new ModeCheckedListener());

        contentPackagesToDelete = new ArrayList<>();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid is filled here rather than in onCreateView because update() needs getActivity()
        // for its helpers.
        update();
    }

    /**
     * Builds a new adapter from the packages for the default download token every time it runs. An
     * IllegalArgumentException from the helpers is only printed, and the grid keeps whatever
     * adapter it had before.
     */
    public void update() {
        Log.e(TAG, "UPDATE");
        try {
            List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackagesForDefaultDownloadToken(getActivity());

            //filter out the latest contentpackage for home style 2
            if (TWAppManager.getHomeStyle(getActivity()) == 2) {
                // Home style 2 only: the latest package is removed from the list by the list's
                // equals match, and its ID is remembered. If nothing matches, the list is left as
                // it is.
                ContentPackage latestContentPackage = ContentPackageHelper.latestContentPackage(getActivity());
                if (latestContentPackage != null) {
                    contentPackageIdToday = (int) latestContentPackage.getContentPackageID();
                    contentPackages.remove(latestContentPackage);
                }

            }

            // Cells in the adapter get the same open-or-download path as a grid click.
            TWArchiveGridAdapter adapter = new TWArchiveGridAdapter(getActivity(), contentPackages);
            adapter.setArchiveAdapterListener(new TWArchiveGridAdapter.onArchiveListener() {
                @Override
                public void downloadOrOpenContentPackage(ContentPackage contentPackage, int position) {
                    downloadOrOpenCP(contentPackage, position);
                }
            });

            // A new adapter starts with no download progress on any cell, which is why onResume
            // calls checkContentPackageIsDownloading right after update().
            gridview.setAdapter(adapter);
            ((TWArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before checkContentPackageIsDownloading, which reads the adapter and
        // contentPackageIdToday that this call sets.
        update();

        checkContentPackageIsDownloading();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (TWAppManager.getHomeStyle(getActivity()) == 2) {
            // In home style 2 no archive menu is inflated and the super call is skipped.
            return;
        }

        inflater.inflate(R.menu.archive_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_delete) {

            // The action-bar delete item only shows a hint toast; deleting is done through the
            // long-press action mode.
            TWToastUtil.showTWToast(getActivity(), R.string.delete_info);


            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The up button closes the hosting activity.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Brings progress display back after the adapter was rebuilt. While a download runs, it marks
     * that package's cell, registers helperListener and sets the current percentage. Otherwise it
     * tells the adapter that the last recorded package has finished, which clears its progress
     * state.
     */
    private void checkContentPackageIsDownloading() {
        Log.e(TAG,"checkContentPackageIsDownloading!!");

        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
            int contentPackageDownloadingId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();

            // The package hidden from the grid in home style 2 has no cell to show progress on, so
            // nothing is registered for it.
            if (TWAppManager.getHomeStyle(getActivity()) == 2 &&  contentPackageDownloadingId == contentPackageIdToday) {
                return;
            }

            ((TWArchiveGridAdapter) gridview.getAdapter()).downloadContentPackageStart(contentPackageDownloadingId);

            TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
            // Registering here lets a download started earlier, or from another screen, report to
            // this fragment's grid.
            downloadHelper.addOnDownloadHelperListener(helperListener);
            ((TWArchiveGridAdapter) gridview.getAdapter()).setCurrentProgress(downloadHelper.getCurrentDownloadProgress());

        } else {
            int contentPackageDownloadingId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
            // Both the grid and its adapter are checked before use in this branch.
            if (gridview != null) {
                if (gridview.getAdapter()!= null) {
                    ((TWArchiveGridAdapter) gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageDownloadingId);
                }
            }
        }

    }

    /**
     * Removes downloaded data for every package in contentPackagesToDelete. Per publication, it
     * deletes the PDF files and the database rows. Per package, it then deletes the unzip and
     * advertisement files and the package-publication rows, and marks the package as not
     * downloaded.
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

        TWApiException mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate dialog with an empty title that stays until onPostExecute.
            mDeleteDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting_newspaper), true);
            mDeleteDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                for (final ContentPackage cp : contentPackagesToDelete) {
                    // The night-edition flag picks which unzip paths are used, so it is read again
                    // for each package.
                    boolean nightEdition = TWAppManager.isNightEdition(getActivity());
                    // Paths are worked out before any deletion, while the package ID and settings
                    // are still intact.
                    File zipFile = ContentPackageHelper.unzipFilePathForContentPackageID((int) cp.getContentPackageID(), getActivity(), nightEdition);
                    File htmlZipFile = ContentPackageHelper.unzipHTMLFilePathForContentPackageID((int) cp.getContentPackageID(), getActivity(), nightEdition);
                    File advertisements = ContentPackageHelper.advertiseFilePathForContentPackageID((int) cp.getContentPackageID(), getActivity());

                    if (cp.getPublications() != null) {
                        // Now delete all paths and data refs for the publications
                        for (final ContentPackagePublication publication : cp.getPublications()) {
                            // Each publication's PDF directory or file is removed recursively
                            // before its rows are deleted.
                            File pdfFile = PublicationHelper.publicationFilePathForPublicationID((int) publication.getPublicationID(), getActivity());
                            TWUtils.deleteRecursive(pdfFile);

                            final TWApplication application = (TWApplication) getActivity().getApplicationContext();
                            // Runs inside runInTx, so the page, page-content, content-item and
                            // content deletes and the publication update commit together or not at
                            // all.
                            Runnable task = new Runnable() {

                                @Override
                                public void run() {
                                    //DELETE ALL PUBLICATION PAGE DAO ITEMS
                                    application.daoSession.getPublicationPageDao().queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete().executeDeleteWithoutDetachingEntities();

                                    //DELETE ALL PUBLICATION PAGE CONTENT ITEMS
                                    application.daoSession.getPublicationPageContentDao().queryBuilder().where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete().executeDeleteWithoutDetachingEntities();

                                    //DELETE ALL CONTENT ITEMS
                                    List<Content> contents = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).list();
                                    // Content items are keyed by content ID, so contents are
                                    // listed first; deleting contents before this loop would lose
                                    // the IDs needed to find their items.
                                    for (Content content : contents) {
                                        application.daoSession.getContentItemDao().queryBuilder().where(ContentItemDao.Properties.ContentID.eq(content.getContentID())).buildDelete().executeDeleteWithoutDetachingEntities();
                                    }
                                    application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete().executeDeleteWithoutDetachingEntities();

                                    //SET PUBLICATION DOWNLOADED FALSE
                                    ContentPackagePublicationDao contentPackagePublicationDao = application.daoSession.getContentPackagePublicationDao();
                                    // The publication is kept but flagged as not downloaded, with
                                    // its last page set back to 0, so reading restarts at the
                                    // beginning after a new download.
                                    publication.setDownloaded(false);

                                    //reset last visited page
                                    publication.setLastPage(0);

                                    contentPackagePublicationDao.update(publication);

                                    // The bulk deletes bypass the session's cached entities, so
                                    // the session is cleared to stop later queries from returning
                                    // those stale objects.
                                    application.daoSession.clear();
                                }
                            };
                            // One transaction per publication; a failure in a later publication
                            // does not undo earlier ones.
                            application.daoSession.runInTx(task);
                        }
                    }

                    // Now delete all files for the contentPackage
                    TWUtils.deleteRecursive(zipFile);
                    TWUtils.deleteRecursive(htmlZipFile);
                    TWUtils.deleteRecursive(advertisements);

                    // Now delete all data refs for the publications
                    TWApplication application = ((TWApplication) getActivity().getApplicationContext());

                    // Runs after the publication loop, which still needs cp.getPublications(), and
                    // removes every package-publication row for this package.
                    application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(cp.getContentPackageID())).buildDelete().executeDeleteWithoutDetachingEntities();

                    // Marking the package not downloaded makes a later tap take the download path
                    // again.
                    cp.setContentPackageDownloaded(false);
                    application.daoSession.getContentPackageDao().update(cp);
                }

            } catch (TWApiException ex) {
                // Only TWApiException is caught; it stops the loop, leaves packages after the
                // failing one untouched and is shown as a toast in onPostExecute.
                mException = ex;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The Boolean result is not read; only mException decides whether an error toast is
            // shown.
            mDeleteDialog.dismiss();

            contentPackagesToDelete = new ArrayList<ContentPackage>();
            ((TWArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();

            if (mException != null) {
                TWToastUtil.showTWToast(getActivity(), mException.getMessage());
            }
        }

    }

    /**
     * Drives the contextual action bar during multi-select and keeps contentPackagesToDelete in
     * step with the checked cells.
     */
    public class ModeCheckedListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_archive_menu, menu);
            // The raw subtitle is only a placeholder until the first check change replaces it with
            // the formatted count.
            mode.setTitle(R.string.archive_delete_title);
            mode.setSubtitle(R.string.archive_delete_subtitle);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu needs no changes.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete logs the event, starts deletion and closes the action mode.
            if (item.getItemId() == R.id.menu_delete) {
                fireTrackerEvent("Remove");
                deleteSelectedItems();
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // The count comes from the grid and includes a package that is being downloaded,
            // though the early return below keeps it out of the delete list. For example, checking
            // two cells, one of them downloading, shows 2 while the list holds 1.
            final int checkedCount = gridview.getCheckedItemCount();

            // update the subtitle in the CAB with the number of checked items
            mode.setSubtitle(String.format(getResources().getString(R.string.archive_delete_subtitle), checkedCount));

            if (contentPackagesToDelete == null) {
                contentPackagesToDelete = new ArrayList<>();
            }

            ContentPackage contentPackage = ((TWArchiveGridAdapter) gridview.getAdapter()).getItem(position);

            // A package that is downloading right now is never added to, or removed from, the
            // delete list.
            if (contentPackage.getContentPackageID() == ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading() && ((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                return;
            }

            if (checked) {
                contentPackagesToDelete.add(contentPackage);
            } else {
                contentPackagesToDelete.remove(contentPackage);
            }
        }
    }

    /**
     * Order of checks: the running download's own package, once partly downloaded, opens at once.
     * A package marked downloaded opens next. Any other running download blocks with a toast, and
     * no network gives a toast. A package the user may download goes to
     * prepareDownloadForContentpackage; otherwise a login dialog is shown first.
     */
    public void downloadOrOpenCP(final ContentPackage contentPackage, int position) {
        // Cleared per tap so that exactly one reader launch is allowed for this request, whether
        // now or from a download callback.
        mReaderOpened = false;

        int contentPackageIdDownloading = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
        boolean contentPackageIsDownloading = ((TWApplication) getActivity().getApplicationContext()).isDownloading();
        boolean partiallyDownloaded = TWDownloadHelper.getInstance(getActivity().getApplicationContext()).partiallyDownloaded();

        if (contentPackageIsDownloading && contentPackage.getContentPackageID() == contentPackageIdDownloading && partiallyDownloaded) {
            openContentPackage(contentPackage, false);
        } else if (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) {
            openContentPackage(contentPackage, false);
        } else {

            if (contentPackageIsDownloading) {
                TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);
            } else {
                if (TWUtils.haveNetworkConnection(getActivity())) {

                    if (TWDownloadHelper.isAbleToDownloadContentPackage(contentPackage, getActivity())) {
                        prepareDownloadForContentpackage(contentPackage);
                    } else {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                        final TWLoginDialogFragment loginDialogFragment = new TWLoginDialogFragment();

                        Bundle args = new Bundle();
                        // The dialog receives the package ID under the key "contentPackageId".
                        args.putLong("contentPackageId", contentPackage.getContentPackageID());
                        loginDialogFragment.setArguments(args);

                        loginDialogFragment.setOnLoginDialogListener(new TWLoginDialogFragment.OnLoginDialogListener() {

                            @Override
                            public void onLoginSuccess() {
                                if (loginDialogFragment != null) {
                                    loginDialogFragment.dismiss();
                                }

                                // After login, the download goes through the initializer, which
                                // checks the network and busy flag again.
                                prepareDownloadForContentpackage(contentPackage);
                            }

                            @Override
                            public void onPayWallClosed() {

                            }

                            @Override
                            public void onInAppPurchaseSuccess() {
                                Log.e(TAG, "in app purchase succes!!");
                                if (loginDialogFragment != null) {
                                    loginDialogFragment.dismiss();
                                }

                                ((TWApplication) getActivity().getApplicationContext()).setDownloading(true);
                                ((TWApplication) getActivity().getApplicationContext()).setContentPackageIdDownloading((int) contentPackage.getContentPackageID());
                                // After an in-app purchase, the busy flag and package ID are set
                                // on the application here and the initializer step is skipped,
                                // going straight to the real download.
                                startDownloadForContentPackage(contentPackage);
                            }

                            @Override
                            public void onApiException(TWApiException e) {

                            }

                        });


                        // Shown through the activity's fragment manager under the tag "login".
                        loginDialogFragment.show(ft, "login");
                        fireTrackerEvent("Login");
                    }

                } else {
                    TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
                }
            }
        }

    }

    /**
     * Tries the preferred reader mode first and falls back to the other mode. Because && binds
     * tighter than ||, the first branch runs when (publication exists, PDF preferred and force) or
     * (publication exists and is viewable). force lets a PDF that is still downloading open early;
     * with the tablet mode preferred, force has no effect.
     */
    private void openContentPackage(ContentPackage contentPackage, boolean force){
        int contentPackageId = (int) contentPackage.getContentPackageID();

        // Prefered reader mode
        TWDownloadHelper.DownloadMode preferedMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, preferedMode, getActivity());
        if (publication != null && preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF && force ||
                publication != null && ContentPackageHelper.isPublicationViewable(publication, getActivity())) {
            if (preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                fireTrackerEvent("Open-PDF");
            } else {
                fireTrackerEvent("Open-TO");
            }

            // Stops a second launch, e.g. when a progress callback already opened the PDF and
            // onPdfDownloadComplete calls this again.
            if (!mReaderOpened) {
                TWGuaranteedHttpRequest downloadReportRequest = new TWGuaranteedHttpRequest(getActivity());
                // The open report is sent before the reader starts, with the mode actually used.
                downloadReportRequest.reportOpenNewspaper(preferedMode, contentPackageId, publication.getPublicationID());

                // The mode travels as its ordinal; openReaderActivity turns it back with
                // fromInteger.
                openReaderActivity(contentPackageId, preferedMode.ordinal());
                mReaderOpened = true;
            }


        } else {
            // The fallback is simply the other of the two modes: PDF falls back to tablet
            // optimized, and the other way round.
            TWDownloadHelper.DownloadMode fallBackMode;
            if (preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                fallBackMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
            } else {
                fallBackMode = TWDownloadHelper.DownloadMode.DownloadModePDF;
            }
            publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, fallBackMode, getActivity());

            // The toast names the preferred version that was missing, while the tracker event
            // names the mode actually opened.
            if (publication != null && ContentPackageHelper.isPublicationViewable(publication, getActivity())) {
                if (preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    TWToastUtil.showTWToast(getActivity(), R.string.paper_version_not_available);
                } else {
                    TWToastUtil.showTWToast(getActivity(), R.string.tablet_version_not_available);
                }

                if (fallBackMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    fireTrackerEvent("Open-PDF");
                } else {
                    fireTrackerEvent("Open-TO");
                }

                if (!mReaderOpened) {
                    TWGuaranteedHttpRequest downloadReportRequest = new TWGuaranteedHttpRequest(getActivity());
                    downloadReportRequest.reportOpenNewspaper(fallBackMode, contentPackageId, publication.getPublicationID());

                    openReaderActivity(contentPackageId, fallBackMode.ordinal());
                    mReaderOpened = true;
                }

            } else {
                // With neither mode viewable, the package is saved as not downloaded, so the next
                // tap offers a download instead of trying to open.
                Log.e("ArchiveFragment", "No PDF nor TabletOptimized publication available, marking as not downloaded!");
                contentPackage.setContentPackageDownloaded(false);
                TWApplication application = (TWApplication) getActivity().getApplicationContext();
                application.daoSession.getContentPackageDao().update(contentPackage);
            }
        }
    }

    /**
     * Prepares the download of a content package
     *
     * @param contentPackage
     */
    private void prepareDownloadForContentpackage(final ContentPackage contentPackage) {
        //----HERE WE PREPARE THE DOWNLOAD----------------------------
        if (TWUtils.haveNetworkConnection(getActivity())) {

            //stop if already  other content package is downloading
            if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                // Only one download may run at a time; the grid is left untouched.
                TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);

                return;
            }

            TWDownloadHelper.DownloadMode preferedMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
            if (preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                fireTrackerEvent("Download-PDF");
            } else {
                fireTrackerEvent("Download-TO");
            }

            // The initializer runs before the real download; only its success callback starts it.
            TWDownloadInitializerHelper downloadInitializerhelper = new TWDownloadInitializerHelper(getActivity(), (int) contentPackage.getContentPackageID());
            downloadInitializerhelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {

                @Override
                public void onInitizalierDidSucceed() {
                    //..and start the real download
                    startDownloadForContentPackage(contentPackage);
                }

                @Override
                public void onApiException(TWApiException exception) {

                    //stop show progress
                    if (getActivity() != null) {
                        // Checked because the callback can arrive after the fragment is detached.
                        // Progress is cleared for whichever ID the application reports as
                        // downloading.
                        int contentPackageDownloadingId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();

                        TWArchiveGridAdapter adapter = ((TWArchiveGridAdapter) gridview.getAdapter());
                        adapter.downloadFinishedForContentpackageId(contentPackageDownloadingId);

                        if (exception != null) {
                            TWToastUtil.showTWToast(getActivity(), exception.getMessage());
                        } else {
                            TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
                        }
                    }
                }
            });

            //---start show progress----
            TWArchiveGridAdapter adapter = ((TWArchiveGridAdapter) gridview.getAdapter());
            // Progress is shown before prepareDownload, so the cell reacts during initialization;
            // startDownloadForContentPackage marks the same cell again.
            adapter.downloadContentPackageStart((int) contentPackage.getContentPackageID());

            downloadInitializerhelper.prepareDownload();

        } else {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
        }
    }

    /**
     * Does nothing without a package or when the fragment is detached, because the download helper
     * needs the application context.
     */
    private void startDownloadForContentPackage(ContentPackage contentPackage) {
        if (contentPackage == null || getActivity() == null) {
            return;
        }

        //---start show progress----
        TWArchiveGridAdapter adapter = ((TWArchiveGridAdapter) gridview.getAdapter());
        adapter.downloadContentPackageStart((int) contentPackage.getContentPackageID());

        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
        // helperListener receives every progress, failure and completion event for this download.
        downloadHelper.startDownload(contentPackage, helperListener, true);

    }

    /**
     * One listener per fragment, built with this fragment as parent; getParent() is how the
     * callbacks reach the grid.
     */
    private final TWDownloadHelper.onDownloadHelperListener<TWArchiveFragment> helperListener = new TWDownloadHelper.onDownloadHelperListener<TWArchiveFragment>(this) {
        @Override
        public void onDownloadProgress(float percentage, int max, String message) {

            ((TWArchiveGridAdapter) this.getParent().gridview.getAdapter()).updateProgress((int) percentage, max);

            if (getActivity() != null) {
                //------------OPEN READER BEFORE DOWNLOAD IS COMPLETE ----------------

                TWDownloadHelper.DownloadMode preferedMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());

                // Only open PDF while downloading (at the latest at its last report), not tablet
                // optimized mode
                if (mReaderOpened == false && preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    // The package is looked up again from the ID the application records, not from
                    // the package that started the download.
                    long contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
                    boolean firstPagesAreDownloaded = ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentPackageId, getActivity());

                    // Once the first pages exist, the PDF is opened with force=true; mReaderOpened
                    // then turns this block off for the remaining progress reports.
                    if (firstPagesAreDownloaded) {
                        TWToastUtil.showTWToast(getActivity(), R.string.progress_open_newspaper);

                        // Open reader preemptively
                        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
                        openContentPackage(contentPackage, true);
                    }

                }
                //---------------------------------------------------------------------------------------------
            }

        }

        @Override
        public void onDownloadFailed(TWApiException exception) {
            // A failure without an exception object leaves the cell's progress as it was.
            if (exception != null && getActivity() != null) {
                TWToastUtil.showTWToast(getActivity(), exception.getMessage());

                int contentPackageDownloadingId = ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading();
                ((TWArchiveGridAdapter) this.getParent().gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageDownloadingId);
            }
        }

        @Override
        public void onDownloadCompleted() {
            // Only clears progress; opening is left to the format-specific completion callbacks.
            if (getActivity() != null) {
                int contentPackageDownloadingId = ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading();
                ((TWArchiveGridAdapter) this.getParent().gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageDownloadingId);
            }            
        }

        @Override
        public void onToDownloadComplete() {
            // Tablet-optimized completion clears progress and opens without force; mReaderOpened
            // keeps an already opened reader from opening twice.
            if (getActivity() != null) {
                int contentPackageDownloadingId = ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading();
                ((TWArchiveGridAdapter) this.getParent().gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageDownloadingId);

                ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageDownloadingId, getActivity());
                openContentPackage(cp, false);
            }
        }

        @Override
        public void onPdfDownloadComplete() {
            // Same as the tablet case. If the PDF was already opened during progress,
            // mReaderOpened makes this open call only check viewability.
            if (getActivity() != null) {
                int contentPackageDownloadingId = ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading();
                ((TWArchiveGridAdapter) this.getParent().gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageDownloadingId);

                ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageDownloadingId, getActivity());
                openContentPackage(cp, false);
            }
        }
    };

    /**
     * Delete selected items, unless a download is running.
     */
    private void deleteSelectedItems() {
        // Deleting is refused during any download, not only when the selected package is the one
        // downloading.
        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
            Toast.makeText(getActivity(), R.string.delete_while_downloading, Toast.LENGTH_LONG).show();
        } else {
            // The argument is unused; the task works on contentPackagesToDelete.
            new DeleteNewspapersTask().execute((Void) null);
        }
    }

    /**
     * Opens the reader on the package's main publication for the mode.
     */
    protected void openReaderActivity(int contentPackageId, int downloadMode){
        // The main publication is looked up again for the mode; 0 is passed as publication ID when
        // none is found.
        ContentPackagePublication main = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, TWDownloadHelper.DownloadMode.fromInteger(downloadMode), getActivity());
        SideMenuMainActivity.openReader(getActivity(), contentPackageId, main != null ? main.getPublicationID() : 0, downloadMode);
    }
}
