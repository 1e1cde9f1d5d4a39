package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the app settings of the publisher (store subscription products, brand prefix, edition
 * ping templates, share URL templates) and keeps them in the preferences where the screens read
 * them: "channelProducts", "UD_BRANDPREFIX", "SupportedNumeo" and "NextgenShareUrl".
 */
public class TWAppSettingsHelper {

    private static final String TAG = "TWAppSettingsHelper";

    public static void downloadAppSettings(final Context ctx) {
        new TWApiRequest(ctx.getApplicationContext(), "GetAppSettings") {
            @Override
            protected void onSuccess(JSONObject answer) throws JSONException {
                TWPreferencesHelper.saveStringValue(mContext, answer.toString(), "channelProducts");
                TWPreferencesHelper.saveStringValue(mContext, answer.getString("BrandPrefix"), "UD_BRANDPREFIX");
                TWPreferencesHelper.saveStringValue(mContext, answer.getJSONObject("SupportedNumeo").toString(), "SupportedNumeo");
                TWPreferencesHelper.saveStringValue(mContext, answer.getJSONObject("NextgenShareUrl").toString(), "NextgenShareUrl");
            }

            @Override
            protected void onFailure(TWApiException exception) {
                Log.w(TAG, "App settings not loaded: " + exception.getMessage());
            }
        }.execute();
    }
}
