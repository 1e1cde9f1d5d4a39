package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * One page mark of the reader's bottom bar.
 */
public class DSBottomBarView extends ImageView {

    public DSBottomBarView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }
}
