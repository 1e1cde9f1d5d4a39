/*
 * Binds an article's enrichment items as rows. Each row has an icon chosen from the item's content
 * type. Its label is the first non-empty value among title, byline and URL. The list passed to the
 * constructor is the one every row reads.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentItem;

import java.util.List;

/**
 * The enrichments of an article (links, videos, images) to choose from: an icon for the kind and
 * the item's title, else its byline, else its URL.
 */
public class TWEnrichmentsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * The caller's list is used directly, not copied.
     */
    private final List<ContentItem> mItems;

    public TWEnrichmentsAdapter(Context context, List<ContentItem> items) {
        mContext = context;
        mItems = items;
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
        // The row id is the content item's id, not its position.
        return mItems.get(position).getContentItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.enrichment_row, parent, false);
        ContentItem item = mItems.get(position);

        String label = item.getTitle();
        // A title of null or "" falls back to the byline, and then to the URL. For example, title
        // "" and byline null give the URL.
        if (isEmpty(label)) {
            label = item.getByline();
        }
        if (isEmpty(label)) {
            label = item.getContentItemUrl();
        }
        ((TextView) view.findViewById(R.id.enrichmentTitle)).setText(label);
        ((ImageView) view.findViewById(R.id.enrichmentIcon)).setImageResource(iconForType(item.getContentType()));
        return view;
    }

    private static int iconForType(String contentType) {
        // Matching ignores case, so "VIDEO/URL" gets the video icon. A null or unknown type falls
        // through to the image icon.
        if ("ad/url".equalsIgnoreCase(contentType)) {
            return R.drawable.enrichment_link;
        } else if ("video/url".equalsIgnoreCase(contentType)) {
            return R.drawable.enrichment_video;
        }
        return R.drawable.enrichment_image;
    }

    private static boolean isEmpty(String s) {
        // Only null or zero length counts as empty; a label of spaces is shown as it is.
        return s == null || s.length() == 0;
    }
}
