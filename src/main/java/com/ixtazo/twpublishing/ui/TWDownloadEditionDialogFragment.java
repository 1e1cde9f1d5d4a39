/*
 * Offers a dialog that downloads either a whole edition or a single publication and shows its
 * progress. onCreateView fills in the title and name from the arguments and wires up the two
 * buttons. startDownload looks the item up again, refuses while the application reports another
 * download, and asks TWDownloadInitializerHelper to prepare the download; on success it hands the
 * download to the TWDownloadHelper singleton with a DownloadListener. That listener feeds the
 * progress bar and text, and routes failure to downloadFailed and completion to downloadCompleted,
 * which tells NewEditionListener what to open and dismisses. The mDownloading flag, set only
 * through showProgress, stops a second tap from starting a second download.
 */
package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;

/**
 * Offers to download an edition, or one publication of it (a supplement), and shows the
 * download's progress. The download is authorised first (TWDownloadInitializerHelper); when it
 * has finished the listener is told what to open and the dialog closes.
 */
public class TWDownloadEditionDialogFragment extends DialogFragment {

    /**
     * Keys of the arguments Bundle. newInstance writes every one of them and the lifecycle methods
     * read them back, so the settings survive the framework recreating the fragment.
     */
    private static final String ARG_CONTENTPACKAGE_ID = "contentPackageId";
    private static final String ARG_PUBLICATION_ID = "publicationId";
    private static final String ARG_TITLE = "title";
    private static final String ARG_OPTIONAL = "isOptional";
    private static final String ARG_START_IMMEDIATELY = "startImmediately";
    private static final String ARG_SUPPLEMENT = "isSupplement";
    private static final String ARG_OPEN_NEXTGEN = "openNextGen";

    /**
     * Not kept in the arguments, so after recreation it stays null until setNewEditionListener is
     * called again; downloadCompleted checks for null before using it.
     */
    private NewEditionListener mListener;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private Button mDownloadButton;
    /**
     * True from showProgress(true) until showProgress(false). It is a plain field, so a recreated
     * dialog starts with it false.
     */
    private boolean mDownloading;

    /**
     * @param contentPackageId   the edition to download (0 for a supplement: its edition is looked up)
     * @param publicationId      the supplement to download
     * @param title              the dialog's title
     * @param isOptional         the dialog may be closed with back or a tap outside
     * @param startImmediately   the download starts without waiting for the button
     * @param isSupplement       only the publication is downloaded, not the whole edition
     * @param openNextGen        once downloaded, the NextGen reader opens instead of the replica
     */
    public static TWDownloadEditionDialogFragment newInstance(int contentPackageId, int publicationId, String title, boolean isOptional,
                                                              boolean startImmediately, boolean isSupplement, boolean openNextGen) {
        TWDownloadEditionDialogFragment fragment = new TWDownloadEditionDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENTPACKAGE_ID, contentPackageId);
        args.putInt(ARG_PUBLICATION_ID, publicationId);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_OPTIONAL, isOptional);
        args.putBoolean(ARG_START_IMMEDIATELY, startImmediately);
        args.putBoolean(ARG_SUPPLEMENT, isSupplement);
        args.putBoolean(ARG_OPEN_NEXTGEN, openNextGen);
        // Settings go into arguments rather than fields because the framework rebuilds fragments
        // through the no-argument constructor and then restores only the arguments.
        fragment.setArguments(args);
        return fragment;
    }

    public void setNewEditionListener(NewEditionListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // With isOptional false, back and taps outside do nothing, so only the cancel button or a
        // finished download closes the dialog.
        setCancelable(getArguments().getBoolean(ARG_OPTIONAL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download_edition, container, false);
        ((TextView) view.findViewById(R.id.downloadEditionTitle)).setText(getArguments().getString(ARG_TITLE));

        // The name comes from the publication for a supplement and from the content package
        // otherwise; if the lookup finds nothing, the name stays null and the TextView shows empty
        // text.
        String name = null;
        if (getArguments().getBoolean(ARG_SUPPLEMENT)) {
            ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(getArguments().getInt(ARG_PUBLICATION_ID), getActivity());
            name = publication != null ? publication.getPublicationName() : null;
        } else {
            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(getArguments().getInt(ARG_CONTENTPACKAGE_ID), getActivity());
            name = contentPackage != null ? contentPackage.getContentPackageName() : null;
        }
        ((TextView) view.findViewById(R.id.downloadEditionName)).setText(name);

        mProgressBar = (ProgressBar) view.findViewById(R.id.downloadEditionProgress);
        mProgressText = (TextView) view.findViewById(R.id.downloadEditionProgressText);
        mDownloadButton = (Button) view.findViewById(R.id.downloadEditionButton);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        view.findViewById(R.id.downloadEditionCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Auto-start only on first creation; when the dialog is recreated savedInstanceState is
        // non-null, so the download is not started a second time.
        if (savedInstanceState == null && getArguments().getBoolean(ARG_START_IMMEDIATELY)) {
            startDownload();
        }
        return view;
    }

    private void startDownload() {
        // Guards against repeated taps while a download is being prepared or is running.
        if (mDownloading) {
            return;
        }
        // The arguments hold only ids, so the objects are fetched here; exactly one of the two
        // lookups runs and the other variable stays null.
        final boolean isSupplement = getArguments().getBoolean(ARG_SUPPLEMENT);
        final ContentPackagePublication publication = isSupplement
                ? PublicationHelper.publicationForPublicationId(getArguments().getInt(ARG_PUBLICATION_ID), getActivity()) : null;
        final ContentPackage contentPackage = isSupplement ? null
                : ContentPackageHelper.contentPackageForContentPackageId(getArguments().getInt(ARG_CONTENTPACKAGE_ID), getActivity());
        // The item is no longer in the local store, so a generic failure toast is shown and the UI
        // is left unchanged.
        if (publication == null && contentPackage == null) {
            TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
            return;
        }
        // This is an application-wide flag, so only one download can run across the whole app,
        // even from another screen.
        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
            TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);
            return;
        }

        // The button is disabled before the asynchronous initializer starts, which closes the
        // window for a second tap.
        showProgress(true);
        // The edition id comes from the looked-up object, so a supplement created with
        // contentPackageId 0 still authorises its own edition. For example, a publication whose
        // content package ID is 512 initialises 512; the long is narrowed to int.
        final long contentPackageId = isSupplement ? publication.getContentPackageID() : contentPackage.getContentPackageID();
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(getActivity(), (int) contentPackageId);
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitizalierDidSucceed() {
                // The callback can arrive after the dialog has been detached, when getActivity()
                // returns null and nothing can be started.
                if (getActivity() == null) {
                    return;
                }
                TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
                if (isSupplement) {
                    // The publication travels with the listener so that completion can mark it as
                    // downloaded; the edition path passes null, which downloadCompleted reads as
                    // "open the content package".
                    helper.startDownloadPublication(publication, new DownloadListener(TWDownloadEditionDialogFragment.this, publication));
                } else {
                    helper.startDownload(contentPackage, new DownloadListener(TWDownloadEditionDialogFragment.this, null), true);
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                downloadFailed(exception);
            }
        });
        // Starts the authorisation; nothing is downloaded until onInitizalierDidSucceed runs.
        initializer.prepareDownload();
    }

    /**
     * Switches between the idle state (button enabled, progress hidden) and the downloading state;
     * entering the downloading state resets the bar to 0 and the text to "0%".
     */
    private void showProgress(boolean downloading) {
        mDownloading = downloading;
        mDownloadButton.setEnabled(!downloading);
        mProgressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        mProgressText.setVisibility(downloading ? View.VISIBLE : View.GONE);
        if (downloading) {
            mProgressBar.setProgress(0);
            mProgressText.setText("0%");
        }
    }

    /**
     * Prefers the exception's own message, falling back to the generic string when the exception
     * or its message is null, then re-enables the button. When the dialog is detached it returns
     * before any of this, leaving mDownloading untouched.
     */
    private void downloadFailed(TWApiException e) {
        if (getActivity() == null) {
            return;
        }
        String message = e != null ? e.getMessage() : null;
        if (message != null) {
            TWToastUtil.showTWToast(getActivity(), message);
        } else {
            TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
        }
        showProgress(false);
    }

    /**
     * A supplement's downloaded flag is saved through its DAO. Then ARG_OPEN_NEXTGEN wins over
     * everything, a publication opens the replica reader with its id, and otherwise the content
     * package id from the arguments is opened. For example, an edition download with openNextGen
     * false calls onOpenContentPackage(contentPackageId).
     */
    private void downloadCompleted(ContentPackagePublication publication) {
        if (publication != null) {
            publication.setDownloaded(true);
            ((TWApplication) getActivity().getApplicationContext()).daoSession.getContentPackagePublicationDao().update(publication);
        }
        if (mListener != null) {
            if (getArguments().getBoolean(ARG_OPEN_NEXTGEN)) {
                mListener.openNextGenReader();
            } else if (publication != null) {
                mListener.openReplicaReaderWithPublicationId((int) publication.getPublicationID());
            } else {
                mListener.onOpenContentPackage(getArguments().getInt(ARG_CONTENTPACKAGE_ID));
            }
        }
        // Closes the dialog even when no listener is set.
        dismissAllowingStateLoss();
    }

    /**
     * Progress and end of the download, delivered while the dialog is attached.
     */
    private static class DownloadListener extends TWDownloadHelper.onDownloadHelperListener<TWDownloadEditionDialogFragment> {

        /**
         * Null for a whole-edition download.
         */
        private final ContentPackagePublication mPublication;

        DownloadListener(TWDownloadEditionDialogFragment dialog, ContentPackagePublication publication) {
            super(dialog);
            mPublication = publication;
        }

        @Override
        public void onDownloadProgress(float progress, int max, String message) {
            // The float progress is used as a percentage and max is not read; 42.7 is truncated to
            // 42 and shown as "42%".
            TWDownloadEditionDialogFragment dialog = getParent();
            if (dialog.getActivity() != null) {
                dialog.mProgressBar.setProgress((int) progress);
                dialog.mProgressText.setText((int) progress + "%");
            }
        }

        @Override
        public void onDownloadFailed(TWApiException e) {
            // No attachment check is needed here because downloadFailed makes its own.
            getParent().downloadFailed(e);
        }

        @Override
        public void onDownloadCompleted() {
            TWDownloadEditionDialogFragment dialog = getParent();
            // Completion is handled only while attached, since downloadCompleted calls
            // getActivity() to update the DAO.
            if (dialog.getActivity() != null) {
                dialog.downloadCompleted(mPublication);
            }
        }

        @Override
        public void onToDownloadComplete() {
        }

        @Override
        public void onPdfDownloadComplete() {
        }
    }

    /**
     * Told what to open once the download has finished.
     */
    public interface NewEditionListener {
        void openReplicaReaderWithPublicationId(int publicationID);

        void onOpenContentPackage(int contentPackageId);

        void onInAppPurchaseSuccess(ContentPackage contentPackage);

        void openNextGenReader();
    }
}
