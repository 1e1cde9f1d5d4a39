/*
 * Sends the "GetRegions" request and turns each entry of the answer's "Regions" array into a
 * TWRegio holding its name and download token, in the order the server gives them. The whole list
 * then goes to the listener.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.api.model.TWRegio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the regions, each with the download token of its editions.
 */
public class TWRegioHelper {

    private final Context mContext;
    private onRegioHelperListener mListener;

    public TWRegioHelper(Context context) {
        this.mContext = context;
    }

    public void setOnRegioHelperListener(onRegioHelperListener listener) {
        this.mListener = listener;
    }

    public void downloadRegios() {
        new TWApiRequest(mContext, "GetRegions") {
            @Override
            protected void onSuccess(JSONObject answer) throws JSONException {
                // Name and DownloadToken are both required; one entry missing either throws, and
                // onCompleted is not called. An empty array reaches the listener as an empty list.
                JSONArray array = answer.getJSONArray("Regions");
                List<TWRegio> regios = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject regio = array.getJSONObject(i);
                    regios.add(new TWRegio(regio.getString("Name"), regio.getString("DownloadToken")));
                }
                // The listener is read when the answer arrives; if none is set, the regions are
                // dropped.
                if (mListener != null) {
                    mListener.onCompleted(regios);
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

    public interface onRegioHelperListener {
        void onCompleted(List<TWRegio> regios);

        void onApiException(TWApiException e);
    }
}
