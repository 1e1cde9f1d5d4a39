package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The platform Spinner, declared in layouts by this name (the phone reader header's section list).
 */
public class TWWrappedDefaultSpinner extends Spinner {

    public TWWrappedDefaultSpinner(Context context) {
        super(context);
    }

    public TWWrappedDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWWrappedDefaultSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
