package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.api.model.TWRegio;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the region list, one a region with its name. In a choice list the row of the checked
 * region shows a check mark.
 */
public class TWRegioAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final boolean mShowCheckMark;
    private final ListView mListView;
    private List<TWRegio> mRegios = new ArrayList<TWRegio>();

    /**
     * @param showCheckMark true for rows with a check mark (a single-choice list)
     * @param listView      the list these rows go in; its checked item is the checked row
     */
    public TWRegioAdapter(Context context, boolean showCheckMark, ListView listView) {
        mInflater = LayoutInflater.from(context);
        mShowCheckMark = showCheckMark;
        mListView = listView;
    }

    public void setData(List<TWRegio> regios) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(mShowCheckMark ? android.R.layout.simple_list_item_single_choice
                    : android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        if (row instanceof Checkable) {
            ((Checkable) row).setChecked(mListView.isItemChecked(position));
        }
        return row;
    }
}
