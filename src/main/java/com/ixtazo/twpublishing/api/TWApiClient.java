package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the publisher's API (the endpoints are listed in stubs/server/TWApiServer.java). The base
 * URL is the api_url setting of config.xml.
 */
public class TWApiClient {

    private static final String TAG = "TWApiClient";
    private static final int TIMEOUT = 30000;

    private final Context mContext;

    public TWApiClient(Context context) {
        this.mContext = context;
    }

    /**
     * @return the API's base URL, ending with '/'
     */
    public static String getApiUrl(Context context) {
        return context.getString(R.string.api_url);
    }

    /**
     * The fields every POST starts with: the session, the device and the chosen region.
     */
    public JSONObject getDefaultJsonPostObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("SessionId", TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID"));
        jsonObject.put("UserId", TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID"));
        String deviceReference = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        jsonObject.put("DeviceReference", deviceReference != null ? deviceReference : "");
        jsonObject.put("DeviceType", TWUtils.deviceIdentifier(mContext));
        String downloadToken = TWPreferencesHelper.getDownloadToken(mContext);
        jsonObject.put("DownloadToken", downloadToken != null ? downloadToken : "");
        return jsonObject;
    }

    /**
     * POSTs the body as JSON and waits for the answer, so never call it on the main thread.
     *
     * @return the answer, also for an HTTP error status; null when the server cannot be reached
     * @throws JSONException when the answer is not a JSON object
     */
    public JSONObject execute(String baseUrl, String path, JSONObject body) throws JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                Log.e(TAG, "no answer from " + path + " (" + code + ")");
                return null;
            }
            try {
                return new JSONObject(IOUtils.toString(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot reach " + baseUrl + path, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public <T> void executeAsync(String url, Class<T> type, RecurrentAndroidQuery.RecurrentQueryListener<T> listener) {
        executeAsync(url, type, listener, 0);
    }

    /**
     * GETs the url off the main thread; the listener gets the answer on the main thread.
     *
     * @param cacheDurationMs 0 no cache, -1 fetch and keep a copy, more than 0 a copy younger than
     *                        that may answer
     */
    public <T> void executeAsync(String url, Class<T> type, RecurrentAndroidQuery.RecurrentQueryListener<T> listener, int cacheDurationMs) {
        new RecurrentAndroidQuery<T>(mContext).ajax(url, type, cacheDurationMs, listener);
    }
}
