package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the archive grid (CheckableCellLayout): a content package's cover and date (or name),
 * a download button while it is not on the device, and the progress of its download while it
 * downloads. One package downloads at a time.
 */
public class TWArchiveGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<ContentPackage> mContentPackages;
    private onArchiveListener mListener;
    private boolean mShowNames;

    /** Id of the package whose download runs, -1 when none. */
    private int mDownloadingId = -1;
    private int mCurrentProgress;

    public interface onArchiveListener {
        void downloadOrOpenContentPackage(ContentPackage contentPackage, int position);
    }

    public TWArchiveGridAdapter(Context context, List<ContentPackage> contentPackages) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mContentPackages = contentPackages != null ? contentPackages : new ArrayList<ContentPackage>();
    }

    public void setArchiveAdapterListener(onArchiveListener listener) {
        mListener = listener;
    }

    /**
     * @param showNames true to label the cells with the package names instead of their dates
     */
    public void setShowNames(boolean showNames) {
        mShowNames = showNames;
    }

    @Override
    public int getCount() {
        return mContentPackages.size();
    }

    @Override
    public ContentPackage getItem(int position) {
        return mContentPackages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getContentPackageID();
    }

    /** Shows the cell of this package as downloading, from 0%. */
    public void downloadContentPackageStart(int contentPackageId) {
        mDownloadingId = contentPackageId;
        mCurrentProgress = 0;
        notifyDataSetChanged();
    }

    /** @param progress the percentage of the running download */
    public void setCurrentProgress(int progress) {
        mCurrentProgress = progress;
        notifyDataSetChanged();
    }

    /**
     * @param percentage the percentage of the running download, which the cell shows
     * @param max        the download helper's own count (its max), not shown
     */
    public void updateProgress(int percentage, int max) {
        setCurrentProgress(percentage);
    }

    /**
     * Ends the progress of this package's cell and shows its stored state again (downloaded or
     * not).
     */
    public void downloadFinishedForContentpackageId(int contentPackageId) {
        if (mDownloadingId == contentPackageId) {
            mDownloadingId = -1;
        }
        for (int i = 0; i < mContentPackages.size(); i++) {
            if (mContentPackages.get(i).getContentPackageID() == contentPackageId) {
                ContentPackage stored = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, mContext);
                if (stored != null) {
                    mContentPackages.set(i, stored);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = mInflater.inflate(R.layout.archive_grid_cell, parent, false);
        }
        final ContentPackage cp = getItem(position);
        String label = mShowNames ? cp.getContentPackageName()
                : ContentPackageHelper.getFormattedPubicationDate(mContext, cp.getContentPackagePublicationDate(), true);
        ((TextView) cell.findViewById(R.id.txtDate)).setText(label);

        boolean downloading = cp.getContentPackageID() == mDownloadingId;
        boolean downloaded = cp.getContentPackageDownloaded() != null && cp.getContentPackageDownloaded();
        ProgressBar progressBar = (ProgressBar) cell.findViewById(R.id.progressDownload);
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        progressBar.setProgress(downloading ? mCurrentProgress : 0);

        View download = cell.findViewById(R.id.imgDownload);
        download.setVisibility(downloaded || downloading ? View.GONE : View.VISIBLE);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.downloadOrOpenContentPackage(cp, position);
                }
            }
        });

        String coverUrl = CoverDownloadService.getCoverDownloadUrl(mContext, (int) cp.getContentPackageID(), cp.getThumbnailPublicationPageID(), false);
        new AQuery(cell).id(R.id.imgCover).image(coverUrl, true, true, 0, R.drawable.placeholder);
        return cell;
    }
}
