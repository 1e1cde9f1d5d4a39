/*
 * Binds an edition's supplement publications as rows. Each row shows the publication name and a
 * read or download label, depending on whether it is downloaded. setData replaces the list and
 * triggers a rebind.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.ArrayList;
import java.util.List;

/**
 * The supplements of an edition: each one's name and what a tap does, read it when it is
 * downloaded, download it otherwise.
 */
public class TWSupplementsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Starts empty, so the adapter has no rows before setData.
     */
    private List<ContentPackagePublication> mPublications = new ArrayList<ContentPackagePublication>();

    public TWSupplementsAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<ContentPackagePublication> publications) {
        // The given list is stored directly, not copied.
        mPublications = publications;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPublications.size();
    }

    @Override
    public Object getItem(int position) {
        return mPublications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the publication id.
        return mPublications.get(position).getPublicationID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.supplement_row, parent, false);
        ContentPackagePublication publication = mPublications.get(position);
        ((TextView) view.findViewById(R.id.supplementName)).setText(publication.getPublicationName());
        ((TextView) view.findViewById(R.id.supplementAction)).setText(publication.getDownloaded() ? R.string.read : R.string.download);
        return view;
    }
}
