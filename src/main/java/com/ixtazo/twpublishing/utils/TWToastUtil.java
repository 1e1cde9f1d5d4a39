package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows the app's short messages to the user.
 */
public class TWToastUtil {

    private static final String TAG = "TWToastUtil";

    public static void showTWToast(Context ctx, int stringResId) {
        showTWToast(ctx, ctx.getString(stringResId));
    }

    /**
     * A null message (for example an exception without one) shows nothing.
     */
    public static void showTWToast(Context ctx, String message) {
        if (message == null) {
            Log.w(TAG, "no message to show");
            return;
        }
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }
}
