package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.squareup.picasso.Picasso;

/**
 * A cover in a side menu strip: the cover image with an optional badge, and its label below.
 */
public class SideMenuCoverView extends LinearLayout {

    private ImageView mImageView;
    private TextView mLabel;
    private TextView mBadge;

    public SideMenuCoverView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutInflater.from(ctx).inflate(R.layout.side_menu_cover_view, this, true);
        mImageView = (ImageView) findViewById(R.id.imgCover);
        mLabel = (TextView) findViewById(R.id.txtCoverLabel);
        mBadge = (TextView) findViewById(R.id.txtCoverBadge);
    }

    /**
     * @param imageUrl a "file://" path or the cover's URL
     * @param unread   the label is shown in bold
     * @param showBadge shows the "new" badge on the cover
     */
    public void init(String label, String imageUrl, boolean unread, boolean showBadge) {
        mLabel.setText(label);
        mLabel.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        mBadge.setVisibility(showBadge ? VISIBLE : GONE);
        Picasso.with(getContext()).load(imageUrl).into(mImageView);
    }
}
