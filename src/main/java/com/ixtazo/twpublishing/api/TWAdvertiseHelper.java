/*
 * Asks the session service's GetAdvertise action for one advert and passes it to a listener on the
 * main thread. Both public methods go through downloadAdvertise with a type and a position, and
 * the listener gets either the parsed Advertise or the failure.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.dao.Advertise;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an advert of the chosen region from the server: the one of the live news list, or one
 * shown above or below an article.
 */
public class TWAdvertiseHelper {

    private final Context mContext;
    /**
     * Read when the answer arrives, not when the request starts; while it is null, results and
     * failures are dropped.
     */
    private onAdvertiseHelperListener mListener;

    public TWAdvertiseHelper(Context context) {
        this.mContext = context;
    }

    public void setOnAdvertiseHelperListener(onAdvertiseHelperListener listener) {
        this.mListener = listener;
    }

    /**
     * @param position "top" or "bottom" of the article
     */
    public void downloadAdvertiseForNewsDetail(String position) {
        downloadAdvertise("NewsDetail", position);
    }

    public void getLiveNewsAdvertise() {
        // The live news advert has no position, so an empty string is sent in place of one.
        downloadAdvertise("LiveNews", "");
    }

    private void downloadAdvertise(final String type, final String position) {
        new TWApiRequest(mContext, "GetAdvertise") {
            @Override
            protected void addParameters(JSONObject body) throws JSONException {
                // Runs off the main thread and adds to the session, device and token fields
                // already in the body.
                body.put("AdvertiseType", type);
                body.put("Position", position);
            }

            @Override
            protected void onSuccess(JSONObject answer) throws JSONException {
                // A missing Advertise object, AdvertiseID or BodyXhtml throws JSONException, which
                // TWApiRequest turns into onFailure, so the listener gets onApiException instead.
                JSONObject advertise = answer.getJSONObject("Advertise");
                if (mListener != null) {
                    mListener.onAdvertiseResult(new Advertise(advertise.getLong("AdvertiseID"), advertise.getString("BodyXhtml")));
                }
            }

            @Override
            protected void onFailure(TWApiException exception) {
                if (mListener != null) {
                    mListener.onApiException(exception);
                }
            }
        }.execute();
    }

    public interface onAdvertiseHelperListener {
        void onAdvertiseResult(Advertise advertise);

        void onApiException(TWApiException e);
    }
}
