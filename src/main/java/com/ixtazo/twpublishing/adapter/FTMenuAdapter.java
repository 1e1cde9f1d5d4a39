/*
 * Builds a side menu from rows appended by the add methods, so a row's list position is the order
 * in which it was added. Each row's type picks its layout and view type. Home and category rows
 * are enabled list items, so the ListView reports their clicks. Button rows are disabled as list
 * items and report taps through OnMenuAdapterListener with their position, read from the view's
 * tag. Divider and footer rows carry no data and cannot be clicked.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;

import java.util.ArrayList;

/**
 * The rows of the live-news side menu, in the order they are added: the home row and the category
 * rows are list items, the button rows report their own clicks through OnMenuAdapterListener, and
 * dividers and the footer cannot be clicked.
 */
public class FTMenuAdapter extends BaseAdapter {

    public interface OnMenuAdapterListener {
        void onPositionClicked(int pos);
    }

    /**
     * These values double as ListView view types, so they must stay within 0 to getViewTypeCount()
     * - 1 (0..4 here).
     */
    private static final int TYPE_HOME = 0;
    private static final int TYPE_DIVIDER = 1;
    private static final int TYPE_CATEGORY = 2;
    private static final int TYPE_BUTTON = 3;
    private static final int TYPE_FOOTER = 4;

    /**
     * label is null for dividers and footers, and category is set only for category rows.
     */
    private static class MenuItem {
        int type;
        String label;
        FTLiveNewsPackage category;

        MenuItem(int type, String label, FTLiveNewsPackage category) {
            this.type = type;
            this.label = label;
            this.category = category;
        }
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Rows are only appended in this class, so positions already handed out keep their meaning.
     */
    private final ArrayList<MenuItem> mItems = new ArrayList<MenuItem>();
    private OnMenuAdapterListener mListener;

    public FTMenuAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
    }

    public void setOnMenuAdapterListener(OnMenuAdapterListener listener) {
        mListener = listener;
    }

    public void addHomeItem() {
        mItems.add(new MenuItem(TYPE_HOME, mContext.getString(R.string.ft_menu_home), null));
    }

    public void addDividerItem() {
        mItems.add(new MenuItem(TYPE_DIVIDER, null, null));
    }

    public void addCategoryItem(FTLiveNewsPackage liveNewsPackage) {
        mItems.add(new MenuItem(TYPE_CATEGORY, liveNewsPackage.getPackageName(), liveNewsPackage));
    }

    public void addButtonItem(String label) {
        mItems.add(new MenuItem(TYPE_BUTTON, label, null));
    }

    public void addEmptyFooter() {
        mItems.add(new MenuItem(TYPE_FOOTER, null, null));
    }

    /**
     * @return the category of the row at that list position, null when the row is not a category
     */
    public FTLiveNewsPackage getCategoryForPosition(int listPosition) {
        return mItems.get(listPosition).category;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE constants; a new type needs both a constant and this count
        // raised.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row instead of treating all
        // rows as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        // Button rows count as disabled here because their own click listener handles taps.
        // Dividers and the footer get no clicks at all.
        return type == TYPE_HOME || type == TYPE_CATEGORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = mItems.get(position);
        switch (item.type) {
            case TYPE_DIVIDER:
                // Dividers and footers bind no data, so a recycled view of the same type is
                // returned unchanged.
                return convertView != null ? convertView : mInflater.inflate(R.layout.ft_menu_divider, parent, false);
            case TYPE_FOOTER:
                return convertView != null ? convertView : mInflater.inflate(R.layout.ft_menu_footer, parent, false);
            case TYPE_BUTTON:
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ft_menu_button, parent, false);
                    // The listener is attached only once, at inflation. It reads the position from
                    // the tag when clicked, so a recycled button reports its current row. For
                    // example, a button first bound at 7 and rebound at 9 has tag 9 and calls
                    // onPositionClicked(9).
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read at click time, so it may be set after the rows
                            // exist. With none set, taps do nothing.
                            if (mListener != null) {
                                mListener.onPositionClicked((Integer) v.getTag());
                            }
                        }
                    });
                }
                ((Button) convertView).setText(item.label);
                // Must be set on every bind, because the click listener above depends on it.
                convertView.setTag(position);
                return convertView;
            // Covers TYPE_HOME and TYPE_CATEGORY, which share one layout. The label is the home
            // string or the package name.
            default:
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ft_menu_item, parent, false);
                }
                ((TextView) convertView).setText(item.label);
                return convertView;
        }
    }
}
