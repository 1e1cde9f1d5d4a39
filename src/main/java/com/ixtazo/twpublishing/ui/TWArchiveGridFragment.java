/*
 * Builds one archive grid from package ids kept in the fragment arguments, then routes every tap
 * through downloadOrOpen. A downloaded package opens at once through the host activity. Otherwise
 * the download runs in steps: prepareDownload runs TWDownloadInitializerHelper, startDownload
 * hands the package to TWDownloadHelper with downloadListener, and onDownloadCompleted opens the
 * reader. When sign-in is needed, the login dialog or login activity comes first and its result
 * goes through onLoginResult. The fields mContentPackageToDownload, mPositionToDownload and
 * mReaderOpened carry the pending package across these asynchronous callbacks. Deletion runs from
 * the contextual bar through deleteCheckedItems into DeleteNewspapersTask, which deletes the files
 * and rows in the background and then refreshes the grid.
 */
package com.ixtazo.twpublishing.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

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
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment;
import com.ixtazo.twpublishing.ui.phone.TWPhoneLoginActivity;
import com.ixtazo.twpublishing.ui.to.ArchiveActionInterface;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the archive pager: a grid of content packages. A tap opens a downloaded package in
 * the reader, telling the server, or downloads it (after sign-in when the user may not download it
 * yet: the login dialog on tablets, the login screen on phones); a long press starts a contextual
 * bar that deletes the checked packages from the device. Each is reported to the parent fragment
 * when it is an ArchiveActionInterface. The activity must implement
 * TWHomeDownloadFragment.OnDownloadFragmentListener, which opens the reader.
 */
public class TWArchiveGridFragment extends Fragment {

    /**
     * Key of the long array of package ids; onCreateView loads the packages from the database
     * again on each view creation.
     */
    private static final String ARG_CONTENT_PACKAGE_IDS = "contentPackageIds";
    private static final String ARG_ADDITIONAL = "isAdditional";
    /**
     * Request code of the phone login activity; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int REQUEST_LOGIN = 1;

    /**
     * Set in onCreateView, and getAdapter reads the adapter from it, so every method that touches
     * the adapter needs the view to exist.
     */
    private GridView gridview;
    /**
     * Set before any sign-in or download starts, and never cleared afterwards; onLoginResult and
     * downloadListener read it to know which package and which cell they act on.
     */
    private ContentPackage mContentPackageToDownload;
    /** The grid position of mContentPackageToDownload. */
    private int mPositionToDownload;
    /**
     * Set true when a package is opened and false when a download starts; onDownloadCompleted
     * opens the reader only while it is false, so the reader is not opened a second time.
     */
    private boolean mReaderOpened;

    public TWArchiveGridFragment() {
    }

    /**
     * Only the packages' ids are kept (as arguments), so a re-created page reads them again.
     *
     * @param isAdditional true for extra editions, whose cells show their names
     * @param context      the caller's activity; unused, the page works in its own
     */
    public TWArchiveGridFragment(List<ContentPackage> contentPackages, boolean isAdditional, Context context) {
        // A null list gives an empty id array, and so an empty grid.
        long[] ids = new long[contentPackages != null ? contentPackages.size() : 0];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = contentPackages.get(i).getContentPackageID();
        }
        Bundle args = new Bundle();
        args.putLongArray(ARG_CONTENT_PACKAGE_IDS, ids);
        args.putBoolean(ARG_ADDITIONAL, isAdditional);
        // Arguments survive re-creation, and the framework rebuilds the fragment through the
        // no-argument constructor, so state must not live only in this constructor.
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_archive_layout, container, false);

        List<ContentPackage> contentPackages = new ArrayList<ContentPackage>();
        long[] ids = getArguments() != null ? getArguments().getLongArray(ARG_CONTENT_PACKAGE_IDS) : null;
        if (ids != null) {
            for (long id : ids) {
                ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(id, getActivity());
                // Ids with no stored package are skipped, so the grid can hold fewer cells than
                // there are ids.
                if (cp != null) {
                    contentPackages.add(cp);
                }
            }
        }
        TWArchiveGridAdapter adapter = new TWArchiveGridAdapter(getActivity(), contentPackages);
        // A missing argument counts as false, so names stay hidden.
        adapter.setShowNames(getArguments() != null && getArguments().getBoolean(ARG_ADDITIONAL));
        // The cell's own control and a plain grid tap both end in downloadOrOpen.
        adapter.setArchiveAdapterListener(new TWArchiveGridAdapter.onArchiveListener() {
            @Override
            public void downloadOrOpenContentPackage(ContentPackage contentPackage, int position) {
                downloadOrOpen(contentPackage, position);
            }
        });

        gridview = (GridView) v.findViewById(R.id.gridview);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                downloadOrOpen(getAdapter().getItem(position), position);
            }
        });
        // A long press checks a cell and starts the contextual bar; taps then check more cells.
        gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        // In this mode taps on cells check them rather than reach the item click listener.
        gridview.setMultiChoiceModeListener(new DeleteModeListener());
        return v;
    }

    private TWArchiveGridAdapter getAdapter() {
        return (TWArchiveGridAdapter) gridview.getAdapter();
    }

    private ArchiveActionInterface getArchiveParent() {
        // Null when the parent fragment does not implement the interface; every report below is
        // then skipped.
        return getParentFragment() instanceof ArchiveActionInterface ? (ArchiveActionInterface) getParentFragment() : null;
    }

    private void downloadOrOpen(ContentPackage contentPackage, int position) {
        TWApplication application = (TWApplication) getActivity().getApplicationContext();
        // The downloaded check comes first, so a stored package opens even offline or while
        // another download runs; a null flag counts as not downloaded.
        if (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) {
            openContentPackage(contentPackage, position);
            return;
        }
        // Only one download runs at a time across the app, as the application's flag records.
        if (application.isDownloading()) {
            TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);
            return;
        }
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
            return;
        }
        // Stored before the branch because the login results and the download callbacks arrive
        // later and read these fields.
        mContentPackageToDownload = contentPackage;
        mPositionToDownload = position;
        if (TWDownloadHelper.isAbleToDownloadContentPackage(contentPackage, getActivity())) {
            prepareDownload(contentPackage);
        } else if (TWUtils.isTablet(getActivity())) {
            showLoginDialog(contentPackage);
        } else {
            // Not allowed yet: sign in or buy first; onActivityResult starts the download.
            Intent loginIntent = new Intent(getActivity(), TWPhoneLoginActivity.class);
            loginIntent.putExtra("contentPackageId", contentPackage.getContentPackageID());
            startActivityForResult(loginIntent, REQUEST_LOGIN);
        }
        // Reported as not opened in every branch, including the login branch where nothing may be
        // downloaded in the end.
        if (getArchiveParent() != null) {
            getArchiveParent().onContentPackageSelected(position, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fields are not saved with the fragment, so in a re-created fragment the pending package
        // is null and the result is ignored.
        if (requestCode == REQUEST_LOGIN && mContentPackageToDownload != null) {
            onLoginResult(resultCode);
        }
    }

    /** The tablet's sign-in: the login dialog, whose answers go on as the phone login's results. */
    private void showLoginDialog(ContentPackage contentPackage) {
        final TWLoginDialogFragment login = new TWLoginDialogFragment();
        Bundle args = new Bundle();
        args.putLong("contentPackageId", contentPackage.getContentPackageID());
        login.setArguments(args);
        // Closing the pay wall or an API error starts nothing, and the pending package stays set
        // until the next tap replaces it.
        login.setOnLoginDialogListener(new TWLoginDialogFragment.OnLoginDialogListener() {
            @Override
            public void onLoginSuccess() {
                login.dismiss();
                onLoginResult(TWPhoneLoginActivity.LOGIN_OK);
            }

            @Override
            public void onInAppPurchaseSuccess() {
                login.dismiss();
                onLoginResult(TWPhoneLoginActivity.LOGIN_INAPP_PURCHASE_OK);
            }

            @Override
            public void onPayWallClosed() {
            }

            @Override
            public void onApiException(TWApiException e) {
            }
        });
        login.show(getActivity().getSupportFragmentManager(), "login");
    }

    private void onLoginResult(int resultCode) {
        // Any result code other than these two, such as a cancelled login, does nothing.
        if (resultCode == TWPhoneLoginActivity.LOGIN_OK) {
            prepareDownload(mContentPackageToDownload);
        } else if (resultCode == TWPhoneLoginActivity.LOGIN_INAPP_PURCHASE_OK) {
            // The purchase already authorised the download
            TWApplication application = (TWApplication) getActivity().getApplicationContext();
            // The application flags are set here by hand because this path skips prepareDownload;
            // they make downloadOrOpen refuse further downloads.
            application.setDownloading(true);
            application.setContentPackageIdDownloading((int) mContentPackageToDownload.getContentPackageID());
            startDownload(mContentPackageToDownload);
        }
    }

    private void prepareDownload(final ContentPackage contentPackage) {
        final int contentPackageId = (int) contentPackage.getContentPackageID();
        TWDownloadInitializerHelper initializerHelper = new TWDownloadInitializerHelper(getActivity(), contentPackageId);
        initializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitizalierDidSucceed() {
                startDownload(contentPackage);
            }

            @Override
            public void onApiException(TWApiException exception) {
                // A callback arriving after the fragment has left its activity does nothing, so
                // the cell is not reset then.
                if (getActivity() != null) {
                    getAdapter().downloadFinishedForContentpackageId(contentPackageId);
                    showFailure(exception);
                }
            }
        });
        // The cell shows its downloading state before the initializer runs; onApiException resets
        // it through downloadFinishedForContentpackageId.
        getAdapter().downloadContentPackageStart(contentPackageId);
        initializerHelper.prepareDownload();
    }

    private void startDownload(ContentPackage contentPackage) {
        // The initializer may answer after the fragment has detached; no download starts then.
        if (getActivity() == null) {
            return;
        }
        // Cleared so that the completion of this download opens the reader.
        mReaderOpened = false;
        getAdapter().downloadContentPackageStart((int) contentPackage.getContentPackageID());
        TWDownloadHelper.getInstance(getActivity().getApplicationContext()).startDownload(contentPackage, downloadListener, true);
    }

    private void showFailure(TWApiException exception) {
        if (exception != null) {
            TWToastUtil.showTWToast(getActivity(), exception.getMessage());
        } else {
            TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
        }
    }

    /** Opens the package in the reader, telling the server and the archive parent. */
    private void openContentPackage(ContentPackage contentPackage, int position) {
        mReaderOpened = true;
        int contentPackageId = (int) contentPackage.getContentPackageID();
        // The cast fails when the activity does not implement the listener;
        // initPagesForContentPackage runs before openPdfFragment, and the server is told in
        // between.
        TWHomeDownloadFragment.OnDownloadFragmentListener host = (TWHomeDownloadFragment.OnDownloadFragmentListener) getActivity();
        host.initPagesForContentPackage(contentPackage);
        reportOpening(contentPackageId);
        host.openPdfFragment(contentPackageId);
        if (getArchiveParent() != null) {
            getArchiveParent().onContentPackageSelected(position, true);
        }
    }

    /**
     * Tells the server which publication opens, picked as the host picks it: the main publication
     * of ContentPackageHelper.openableDownloadMode.
     */
    private void reportOpening(int contentPackageId) {
        TWDownloadHelper.DownloadMode mode = ContentPackageHelper.openableDownloadMode(contentPackageId, getActivity());
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, mode, getActivity());
        // Without a main publication for the chosen mode, nothing is reported, though the reader
        // still opens.
        if (publication != null) {
            new TWGuaranteedHttpRequest(getActivity()).reportOpenNewspaper(mode, contentPackageId, publication.getPublicationID());
        }
    }

    /**
     * Shows the progress in the package's cell and opens the reader when the download is done.
     */
    private final TWDownloadHelper.onDownloadHelperListener<TWArchiveGridFragment> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWArchiveGridFragment>(this) {
        @Override
        public void onDownloadProgress(float progress, int max, String message) {
            // The listener was given this fragment when built and reaches it through getParent.
            TWArchiveGridFragment page = getParent();
            if (page.getActivity() != null) {
                // The float progress is truncated, so 42.7 becomes 42.
                page.getAdapter().updateProgress((int) progress, max);
            }
        }

        @Override
        public void onDownloadFailed(TWApiException e) {
            TWArchiveGridFragment page = getParent();
            if (page.getActivity() != null) {
                // The cell reset is the one of mContentPackageToDownload, the package whose
                // download started last.
                page.getAdapter().downloadFinishedForContentpackageId((int) page.mContentPackageToDownload.getContentPackageID());
                page.showFailure(e);
            }
        }

        @Override
        public void onDownloadCompleted() {
            TWArchiveGridFragment page = getParent();
            if (page.getActivity() == null) {
                return;
            }
            int contentPackageId = (int) page.mContentPackageToDownload.getContentPackageID();
            page.getAdapter().downloadFinishedForContentpackageId(contentPackageId);
            // The row is read again from the database rather than taken from the field; when none
            // is found, the reader stays closed.
            ContentPackage stored = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, page.getActivity());
            if (!page.mReaderOpened && stored != null) {
                page.openContentPackage(stored, page.mPositionToDownload);
            }
        }

        @Override
        public void onToDownloadComplete() {
        }

        @Override
        public void onPdfDownloadComplete() {
        }
    };

    private final class DeleteModeListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_archive_menu, menu);
            mode.setTitle(R.string.archive_delete_title);
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The count includes checked cells that are not downloaded, which deleteCheckedItems
            // later skips.
            mode.setSubtitle(String.format(getString(R.string.archive_delete_subtitle), gridview.getCheckedItemCount()));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                // Runs before mode.finish below, while the grid's checked positions still describe
                // this selection.
                deleteCheckedItems();
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    /**
     * Deletes the checked packages that are on the device, unless a download runs.
     */
    private void deleteCheckedItems() {
        // Files must not be deleted while a download may be writing; nothing is unchecked or
        // deleted.
        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
            TWToastUtil.showTWToast(getActivity(), R.string.delete_while_downloading);
            return;
        }
        List<Integer> positions = new ArrayList<Integer>();
        SparseBooleanArray checked = gridview.getCheckedItemPositions();
        // The array can hold positions that were checked and later unchecked, with the value
        // false; checking 2 and 5, then unchecking 2, gives keys 2 and 5 with values false and
        // true, so only 5 is kept.
        for (int i = 0; i < checked.size(); i++) {
            ContentPackage cp = getAdapter().getItem(checked.keyAt(i));
            if (checked.valueAt(i) && cp.getContentPackageDownloaded() != null && cp.getContentPackageDownloaded()) {
                positions.add(checked.keyAt(i));
            }
        }
        if (!positions.isEmpty()) {
            // When no checked package is downloaded, no task starts and no dialog shows.
            new DeleteNewspapersTask(positions).execute();
        }
    }

    /**
     * Removes the packages' files and their pages and articles from the database, and stores them
     * as not downloaded.
     */
    private class DeleteNewspapersTask extends AsyncTask<Void, Void, Void> {

        private final List<Integer> mPositions;
        private final List<ContentPackage> mContentPackages = new ArrayList<ContentPackage>();
        private final TWApplication mApplication;
        private ProgressDialog mDeleteDialog;

        DeleteNewspapersTask(List<Integer> positions) {
            // Positions and packages are resolved on the main thread, before the background work,
            // and the application context is kept so doInBackground needs no activity.
            mPositions = positions;
            for (int position : positions) {
                mContentPackages.add(getAdapter().getItem(position));
            }
            mApplication = (TWApplication) getActivity().getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            mDeleteDialog = ProgressDialog.show(getActivity(), "", getString(R.string.deleting_newspaper), true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Read once; it picks which unzip folders of each package the path helpers return.
            boolean nightEdition = TWAppManager.isNightEdition(mApplication);
            for (ContentPackage cp : mContentPackages) {
                int contentPackageId = (int) cp.getContentPackageID();
                if (cp.getPublications() != null) {
                    for (final ContentPackagePublication publication : cp.getPublications()) {
                        // Files go before rows, and each publication's rows are deleted in their
                        // own transaction, so a failure partway leaves the earlier publications
                        // already deleted.
                        TWUtils.deleteRecursive(PublicationHelper.publicationFilePathForPublicationID((int) publication.getPublicationID(), mApplication));
                        mApplication.daoSession.runInTx(new Runnable() {
                            @Override
                            public void run() {
                                deletePublicationRows(publication);
                            }
                        });
                    }
                }
                // The package-wide folders are deleted after all its publications.
                TWUtils.deleteRecursive(ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, mApplication, nightEdition));
                TWUtils.deleteRecursive(ContentPackageHelper.unzipHTMLFilePathForContentPackageID(contentPackageId, mApplication, nightEdition));
                TWUtils.deleteRecursive(ContentPackageHelper.advertiseFilePathForContentPackageID(contentPackageId, mApplication));
                // The package is marked not downloaded only after all its files and rows are
                // deleted; after notifyDataSetChanged its cell shows it as not downloaded.
                cp.setContentPackageDownloaded(false);
                mApplication.daoSession.getContentPackageDao().update(cp);
            }
            return null;
        }

        private void deletePublicationRows(ContentPackagePublication publication) {
            long publicationId = publication.getPublicationID();
            // Pages and page areas go first; the content rows are listed before they are deleted,
            // because their ids find the content items.
            mApplication.daoSession.getPublicationPageDao().queryBuilder()
                    .where(PublicationPageDao.Properties.PublicationID.eq(publicationId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            mApplication.daoSession.getPublicationPageContentDao().queryBuilder()
                    .where(PublicationPageContentDao.Properties.PublicationID.eq(publicationId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            List<Content> contents = mApplication.daoSession.getContentDao().queryBuilder()
                    .where(ContentDao.Properties.PublicationID.eq(publicationId)).list();
            for (Content content : contents) {
                mApplication.daoSession.getContentItemDao().queryBuilder()
                        .where(ContentItemDao.Properties.ContentID.eq(content.getContentID()))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
            }
            // Contents are deleted only after their items, since the item query needs the content
            // ids listed above.
            mApplication.daoSession.getContentDao().queryBuilder()
                    .where(ContentDao.Properties.PublicationID.eq(publicationId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            // The last read page goes back to 0, so a new download starts again at the first page.
            publication.setDownloaded(false);
            publication.setLastPage(0);
            mApplication.daoSession.getContentPackagePublicationDao().update(publication);
            // The bulk deletes leave cached entities in the session; clearing it makes later loads
            // read the database again.
            mApplication.daoSession.clear();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before the activity check, so it never stays shown.
            mDeleteDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            getAdapter().notifyDataSetChanged();
            // Positions are reported in ascending order, the key order of the checked array they
            // came from.
            for (int position : mPositions) {
                if (getArchiveParent() != null) {
                    getArchiveParent().onContentPackageDeleted(position);
                }
            }
        }
    }
}
