package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Fonts from the app's assets, each loaded once and kept (creating a Typeface from an asset is
 * slow and leaks memory when repeated).
 */
public class Typefaces {

    private static final String TAG = "Typefaces";

    private static final HashMap<String, Typeface> sCache = new HashMap<>();

    /**
     * @param assetPath path under assets, such as "fonts/MDTWR___.ttf"
     * @return the font, or null when the asset cannot be loaded
     */
    public static Typeface get(Context ctx, String assetPath) {
        synchronized (sCache) {
            if (!sCache.containsKey(assetPath)) {
                try {
                    sCache.put(assetPath, Typeface.createFromAsset(ctx.getAssets(), assetPath));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath + "': " + e.getMessage());
                    return null;
                }
            }
            return sCache.get(assetPath);
        }
    }
}
