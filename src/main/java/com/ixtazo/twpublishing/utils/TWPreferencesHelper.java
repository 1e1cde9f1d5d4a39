package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;

/**
 * The user's stored values, kept in the app's default shared preferences. Note the argument
 * orders: the save methods take the value before the key.
 */
public class TWPreferencesHelper {

    private static final String PREFERED_READER = "UD_PREFERED_READER";
    private static final String REPLICA_PAGE_MODE = "UD_REPLICA_PAGE_MODE";
    private static final String DOWNLOAD_TOKEN = "UD_DOWNLOAD_TOKEN";
    private static final String REGIO_NAME = "UD_REGIO_NAME";
    private static final String FONT_SIZE = "UD_FONT_SIZE";
    private static final String FONT_SIZE_TABLET = "UD_FONT_SIZE_TABLET";
    private static final String DOWNLOAD_ID = "UD_DOWNLOAD_ID";
    private static final String ORDER_ID = "UD_ORDER_ID";
    private static final String DOWNLOAD_STATUS = "UD_DOWNLOAD_STATUS";
    private static final String DOWNLOAD_SERVER = "UD_DOWNLOAD_SERVER";
    private static final String ORDER_ID_FOR_PACKAGE = "UD_ORDER_ID_";
    private static final String AUTHORIZATION_TYPE_FOR_PACKAGE = "UD_AUTHORIZATION_TYPE_";

    private static SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    /**
     * @return the stored int, 0 when there is none
     */
    public static int getIntvalue(Context ctx, String key) {
        return getPreferences(ctx).getInt(key, 0);
    }

    public static void saveIntValue(Context ctx, int value, String key) {
        getPreferences(ctx).edit().putInt(key, value).apply();
    }

    /**
     * @return the stored string, null when there is none
     */
    public static String getStringValue(Context ctx, String key) {
        return getPreferences(ctx).getString(key, null);
    }

    public static void saveStringValue(Context ctx, String value, String key) {
        getPreferences(ctx).edit().putString(key, value).apply();
    }

    /**
     * The reader the user prefers, stored as the ordinal of the download mode; the PDF replica
     * until the user picks one.
     */
    public static TWDownloadHelper.DownloadMode getPreferedReaderVersion(Context ctx) {
        return TWDownloadHelper.DownloadMode.fromInteger(getIntvalue(ctx, PREFERED_READER));
    }

    /**
     * @return 0 for single pages (the default), 1 for spreads
     */
    public static int getReplicaPageMode(Context ctx) {
        return getIntvalue(ctx, REPLICA_PAGE_MODE);
    }

    public static void setReplicaPageMode(int mode, Context ctx) {
        saveIntValue(ctx, mode, REPLICA_PAGE_MODE);
    }

    /**
     * @return the download token of the chosen region, null before one is chosen
     */
    public static String getDownloadToken(Context ctx) {
        return getStringValue(ctx, DOWNLOAD_TOKEN);
    }

    public static void setDownloadToken(Context ctx, String token) {
        saveStringValue(ctx, token, DOWNLOAD_TOKEN);
    }

    /**
     * @return the name of the chosen region, null before one is chosen
     */
    public static String getRegioName(Context ctx) {
        return getStringValue(ctx, REGIO_NAME);
    }

    public static void setRegioName(Context ctx, String name) {
        saveStringValue(ctx, name, REGIO_NAME);
    }

    /**
     * Article text size in px on phones; the configured size until the user sets one.
     */
    public static int getFontSize(Context ctx) {
        return getPreferences(ctx).getInt(FONT_SIZE, ctx.getResources().getInteger(R.integer.article_font_size));
    }

    /**
     * Article text size in px on tablets; the configured size until the user sets one.
     */
    public static int getFontSizeTablet(Context ctx) {
        return getPreferences(ctx).getInt(FONT_SIZE_TABLET, ctx.getResources().getInteger(R.integer.article_font_size_tablet));
    }

    /**
     * Keeps what the server answered to the last granted download request.
     */
    public static void setDownloadPrefs(Context ctx, int downloadId, int orderId, String downloadStatus, String downloadServer) {
        getPreferences(ctx).edit()
                .putInt(DOWNLOAD_ID, downloadId)
                .putInt(ORDER_ID, orderId)
                .putString(DOWNLOAD_STATUS, downloadStatus)
                .putString(DOWNLOAD_SERVER, downloadServer)
                .apply();
    }

    /**
     * Keeps the order and the way it was authorised for one content package.
     */
    public static void setOrderPrefs(Context ctx, int contentPackageId, int orderId, String authorizationType) {
        getPreferences(ctx).edit()
                .putInt(ORDER_ID_FOR_PACKAGE + contentPackageId, orderId)
                .putString(AUTHORIZATION_TYPE_FOR_PACKAGE + contentPackageId, authorizationType)
                .apply();
    }
}
