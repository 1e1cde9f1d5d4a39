/*
 * Feeds a region Spinner. getView draws the closed spinner and getDropDownView draws each open
 * row, and both read the same list set by setData. The two views differ only in layout and in
 * whether the "Region" label comes first.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWRegio;

import java.util.ArrayList;
import java.util.List;

/**
 * The regions of the region dropdown, row i being region i. The closed dropdown shows the chosen
 * region's name, optionally after the "Region" label.
 */
public class TWRegioDropdownAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final boolean mShowLabel;
    private List<TWRegio> mRegios = new ArrayList<TWRegio>();

    /**
     * @param showLabel true to put the "Region" label before the chosen region's name
     */
    public TWRegioDropdownAdapter(Context ctx, boolean showLabel) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
        mShowLabel = showLabel;
    }

    public void setData(List<TWRegio> regios) {
        // A null list becomes empty, so the spinner shows nothing instead of failing.
        mRegios = regios != null ? regios : new ArrayList<TWRegio>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRegios.size();
    }

    @Override
    public TWRegio getItem(int position) {
        return mRegios.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, matching the rule that row i is region i.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) row(android.R.layout.simple_spinner_item, convertView, parent);
        String name = getItem(position).getName();
        // With showLabel true and a region named "North", the text is the regio string, then ": ",
        // then "North".
        view.setText(mShowLabel ? mContext.getString(R.string.regio) + ": " + name : name);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Open dropdown rows always show the bare name, whatever showLabel is.
        TextView view = (TextView) row(android.R.layout.simple_spinner_dropdown_item, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    /**
     * Inflates the given layout only when there is no view to recycle.
     */
    private View row(int layout, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : mInflater.inflate(layout, parent, false);
    }
}
