/*
 * Binds TWSpinnerMenuItem sections for a header spinner. Both the closed view and the dropdown go
 * through bindView, each with its own layout resource. bindView sets the menu name and decides the
 * icon. Only in a main publication's header does a supplement section look up its publication in
 * the database and show a downloaded or download icon.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWSection;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;

import java.util.ArrayList;

/**
 * The sections of the phone reader header's spinner. Rows hold @+id/icon and @android:id/text1.
 * In the header of a main publication, supplements carry an icon: a check mark once downloaded,
 * a download mark before.
 */
public class TWSpinnerWithIconDropdownAdapter extends ArrayAdapter<TWSpinnerMenuItem> {

    private final int mResource;
    /**
     * Equals the closed-view resource until setDropDownViewResource is called.
     */
    private int mDropDownResource;
    private final boolean mIsMain;

    public TWSpinnerWithIconDropdownAdapter(Context context, int resource, ArrayList<TWSpinnerMenuItem> items, boolean isMain) {
        super(context, resource, items);
        mResource = resource;
        mDropDownResource = resource;
        mIsMain = isMain;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        // The super call keeps ArrayAdapter's own state in step. The field keeps the value because
        // bindView inflates the layout itself.
        super.setDropDownViewResource(resource);
        mDropDownResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, mResource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, mDropDownResource);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int resource) {
        // Both layouts must hold android.R.id.text1 and R.id.icon, because both views are used
        // without null checks.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        TWSpinnerMenuItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getMenuName());

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TWSection section = item.getSection();
        // With isMain false, even a supplement gets no icon.
        if (mIsMain && section.isSupplement()) {
            // Looked up on each bind, so a finished download shows the check mark the next time
            // the rows are drawn.
            ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(section.getPublicationId(), getContext());
            // A publication not found in the database gets the download icon.
            boolean downloaded = publication != null && publication.getDownloaded();
            icon.setImageResource(downloaded ? R.drawable.checkmark_icon : R.drawable.download_icon_cell_white);
            icon.setVisibility(View.VISIBLE);
        } else {
            // Hiding is needed because a recycled view may still show an earlier row's icon.
            icon.setVisibility(View.GONE);
        }
        return view;
    }
}
