package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports to the server, making sure each report arrives: a report is kept in the preferences
 * until the server has answered it, and reports still waiting are sent again with the next one.
 */
public class TWGuaranteedHttpRequest {

    private static final String TAG = "TWGuaranteedHttpRequest";
    private static final String PENDING_REPORTS = "UD_PENDING_OPEN_REPORTS";
    private static final Object LOCK = new Object();

    private final Context mContext;

    public TWGuaranteedHttpRequest(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Tells the server that a publication was opened, and in which reader.
     */
    public void reportOpenNewspaper(TWDownloadHelper.DownloadMode mode, int contentPackageId, long publicationId) {
        try {
            JSONObject report = new JSONObject();
            report.put("ContentPackageId", String.valueOf(contentPackageId));
            report.put("PublicationId", String.valueOf(publicationId));
            report.put("ReaderMode", mode == TWDownloadHelper.DownloadMode.DownloadModePDF ? "PDF" : "TabletOptimized");
            synchronized (LOCK) {
                JSONArray pending = readPending();
                pending.put(report);
                TWPreferencesHelper.saveStringValue(mContext, pending.toString(), PENDING_REPORTS);
            }
        } catch (JSONException e) {
            Log.e(TAG, "cannot queue the report", e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendPending();
            }
        }).start();
    }

    private JSONArray readPending() throws JSONException {
        String stored = TWPreferencesHelper.getStringValue(mContext, PENDING_REPORTS);
        return stored != null ? new JSONArray(stored) : new JSONArray();
    }

    /**
     * Takes the waiting reports and sends them one by one; a report the server answered (also
     * with a failed status, which sending again would not change) is done, one without an answer
     * goes back to wait.
     */
    private void sendPending() {
        JSONArray pending;
        synchronized (LOCK) {
            try {
                pending = readPending();
            } catch (JSONException e) {
                Log.e(TAG, "cannot read the reports", e);
                pending = new JSONArray();
            }
            TWPreferencesHelper.saveStringValue(mContext, null, PENDING_REPORTS);
        }
        JSONArray left = new JSONArray();
        TWApiClient client = new TWApiClient(mContext);
        for (int i = 0; i < pending.length(); i++) {
            JSONObject report = pending.optJSONObject(i);
            try {
                JSONObject body = client.getDefaultJsonPostObject();
                body.put("ContentPackageId", report.getString("ContentPackageId"));
                body.put("PublicationId", report.getString("PublicationId"));
                body.put("ReaderMode", report.getString("ReaderMode"));
                JSONObject answer = client.execute(TWApiClient.getApiUrl(mContext), TWApiRequest.SESSION_SERVICE + "ReportOpenNewspaper", body);
                if (answer == null) {
                    left.put(report);
                } else {
                    Log.d(TAG, "reported " + report + ": " + answer);
                }
            } catch (JSONException e) {
                Log.e(TAG, "dropped a malformed report " + report, e);
            }
        }
        if (left.length() > 0) {
            synchronized (LOCK) {
                try {
                    JSONArray waiting = readPending();
                    for (int i = 0; i < waiting.length(); i++) {
                        left.put(waiting.get(i));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "cannot read the reports", e);
                }
                TWPreferencesHelper.saveStringValue(mContext, left.toString(), PENDING_REPORTS);
            }
        }
    }
}
