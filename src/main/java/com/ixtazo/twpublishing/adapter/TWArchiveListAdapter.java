/*
 * Binds the content packages given to setData as archive rows. Each row shows the name, the
 * formatted publication date, a read-or-download label, and a cover loaded through AQuery from the
 * URL built by CoverDownloadService. The list is replaced as a whole and every row is rebound from
 * it.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the phone archive list: a content package's cover, name and date, and whether it is
 * read from the device or still to be downloaded.
 */
public class TWArchiveListAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Starts empty, so the list shows no rows before setData.
     */
    private List<ContentPackage> mContentPackages = new ArrayList<ContentPackage>();

    public TWArchiveListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<ContentPackage> contentPackages) {
        // A null list becomes empty, so getCount and getItem never dereference null.
        mContentPackages = contentPackages != null ? contentPackages : new ArrayList<ContentPackage>();
        notifyDataSetChanged();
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
        // Uses the package id rather than the position, so a row's id stays the same when the list
        // order changes.
        return getItem(position).getContentPackageID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.archive_list_row, parent, false);
        }
        ContentPackage cp = getItem(position);
        ((TextView) row.findViewById(R.id.txtName)).setText(cp.getContentPackageName());
        ((TextView) row.findViewById(R.id.txtDate)).setText(
                ContentPackageHelper.getFormattedPubicationDate(mContext, cp.getContentPackagePublicationDate(), true));
        // The stored flag is a Boolean that may be null, and null counts as not downloaded.
        boolean downloaded = cp.getContentPackageDownloaded() != null && cp.getContentPackageDownloaded();
        ((TextView) row.findViewById(R.id.txtState)).setText(downloaded ? R.string.read : R.string.download);

        // The URL comes from the package id and its thumbnail page id.
        String coverUrl = CoverDownloadService.getCoverDownloadUrl(mContext, (int) cp.getContentPackageID(), cp.getThumbnailPublicationPageID(), false);
        // The cover is cached in memory and on file, and the placeholder drawable is the fallback
        // image.
        new AQuery(row).id(R.id.imgCover).image(coverUrl, true, true, 0, R.drawable.placeholder);
        return row;
    }
}
