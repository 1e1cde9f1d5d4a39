package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the interstitial adverts of a region and keeps them for the reader: the server's answer
 * ({"Adverts": [{"description": ad unit id, "pageNumber": n}]}) is stored as JSON under the
 * preference "Interstitials", where model.Interstitials.restore reads it.
 */
public class TWInterstitialHelper {

    private static final String TAG = "TWInterstitialHelper";

    public static final String PREFERENCE = "Interstitials";

    public static void fetch(final Context context, final String downloadToken) {
        new TWApiRequest(context, "GetInterstitials") {
            @Override
            protected void addParameters(JSONObject body) throws JSONException {
                body.put("DownloadToken", downloadToken);
            }

            @Override
            protected void onSuccess(JSONObject answer) {
                TWPreferencesHelper.saveStringValue(context, answer.toString(), PREFERENCE);
            }

            @Override
            protected void onFailure(TWApiException exception) {
                Log.e(TAG, "no interstitials for " + downloadToken + ": " + exception.getMessage());
            }
        }.execute();
    }
}
