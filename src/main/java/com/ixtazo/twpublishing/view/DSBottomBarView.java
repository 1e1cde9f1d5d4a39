package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * One page mark of the reader's bottom bar. Its image leaves a strip at the bottom, where the
 * background shows (the selected page's colour).
 */
public class DSBottomBarView extends ImageView {

    public DSBottomBarView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        setPadding(0, 0, 0, (int) (4 * getResources().getDisplayMetrics().density));
    }
}
