/*
 * Lists live-news packages as grid cells, each showing the package's name. setSource swaps in the
 * list, looks up the content package for the given id, and formats its publication date once. That
 * single date string goes on every cell. getView reads the list and that date, so setSource must
 * run before the grid shows any data.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

import java.util.ArrayList;

/**
 * The cells of the live-news grid: one a category, in list order, each with the date of the
 * live-news package that the categories open.
 */
public class FTLiveNewsAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<FTLiveNewsPackage> mPackages = new ArrayList<FTLiveNewsPackage>();
    /**
     * Shared by all cells; stays "" when setSource finds no content package for the id.
     */
    private String mEditionDate = "";

    public FTLiveNewsAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
    }

    public void setSource(ArrayList<FTLiveNewsPackage> packages, int contentPackageId) {
        mPackages = packages;
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, mContext);
        mEditionDate = cp != null ? ContentPackageHelper.getFormattedPubicationDate(mContext, cp.getContentPackagePublicationDate(), false) : "";
        // Makes the grid rebind, so cells pick up the new list and the new date together.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPackages.size();
    }

    @Override
    public FTLiveNewsPackage getItem(int position) {
        return mPackages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not tied to a package once setSource replaces the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps its old texts, so both TextViews are set on every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ft_livenews_cell, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.ftCategoryName)).setText(getItem(position).getPackageName());
        ((TextView) convertView.findViewById(R.id.ftCategoryDate)).setText(mEditionDate);
        return convertView;
    }
}
