package com.ixtazo.twpublishing.helper;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

/**
 * View helpers.
 */
public class UiHelper {

    /**
     * Lets taps up to extraPx to the right of the child reach it. The parent is any view that holds
     * the child; the area is set once the parent has been laid out.
     */
    public static void extendTouchAreaToRight(final View parent, final View child, final int extraPx) {
        extendTouchArea(parent, child, 0, 0, extraPx, 0);
    }

    /**
     * Lets taps up to extraPx around the child reach it. The parent is any view that holds the
     * child; the area is set once the parent has been laid out.
     */
    public static void extendTouchAreaAround(final View parent, final View child, final int extraPx) {
        extendTouchArea(parent, child, extraPx, extraPx, extraPx, extraPx);
    }

    private static void extendTouchArea(final View parent, final View child, final int left, final int top,
                                        final int right, final int bottom) {
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                child.getDrawingRect(area);
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).offsetDescendantRectToMyCoords(child, area);
                }
                area.left -= left;
                area.top -= top;
                area.right += right;
                area.bottom += bottom;
                parent.setTouchDelegate(new TouchDelegate(area, child));
            }
        });
    }
}
