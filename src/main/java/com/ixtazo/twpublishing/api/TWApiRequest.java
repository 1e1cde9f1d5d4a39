package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action of the session service, posted off the main thread. A successful answer goes to
 * onSuccess, anything else (no answer, a failed status, a malformed answer) to onFailure, both on
 * the main thread.
 */
abstract class TWApiRequest extends AsyncTask<Void, Void, Object> {

    static final String SESSION_SERVICE = "Session/SessionService.svc/json/";

    protected final Context mContext;
    private final String mAction;

    TWApiRequest(Context context, String action) {
        this.mContext = context;
        this.mAction = action;
    }

    /**
     * Adds the action's own fields to the default POST object (runs off the main thread).
     */
    protected void addParameters(JSONObject body) throws JSONException {
    }

    protected abstract void onSuccess(JSONObject answer) throws JSONException;

    protected abstract void onFailure(TWApiException exception);

    @Override
    protected Object doInBackground(Void... params) {
        try {
            TWApiClient client = new TWApiClient(mContext);
            JSONObject body = client.getDefaultJsonPostObject();
            addParameters(body);
            JSONObject answer = client.execute(TWApiClient.getApiUrl(mContext), SESSION_SERVICE + mAction, body);
            if (answer == null) {
                return new TWApiException("No answer from the server");
            }
            if (!answer.optString("Status").equalsIgnoreCase("success")) {
                return new TWApiException(answer.optString("StatusMessage"), answer.optString("CustomStatusMessage", null));
            }
            return answer;
        } catch (JSONException e) {
            return new TWApiException(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TWApiException) {
            onFailure((TWApiException) result);
            return;
        }
        try {
            onSuccess((JSONObject) result);
        } catch (JSONException e) {
            onFailure(new TWApiException(e.getMessage()));
        }
    }
}
