package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.api.model.TWRegio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the region the user chose in the user's profile on the server (the device's when
 * signed out). The caller keeps the region's token and name on the device once this succeeds.
 */
public class TWUserValidationHelper {

    private final Context mContext;
    private onUserValidationHelperListener mListener;

    public TWUserValidationHelper(Context context) {
        this.mContext = context;
    }

    public void setOnUserValidationHelperListener(onUserValidationHelperListener listener) {
        this.mListener = listener;
    }

    public void updateUserProfileWithRegio(final TWRegio regio) {
        new TWApiRequest(mContext, "UpdateUserProfile") {
            @Override
            protected void addParameters(JSONObject body) throws JSONException {
                body.put("RegionDownloadToken", regio.getDownloadToken());
                body.put("RegionName", regio.getName());
            }

            @Override
            protected void onSuccess(JSONObject answer) {
                if (mListener != null) {
                    mListener.onCompleted();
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

    public interface onUserValidationHelperListener {
        void onCompleted();

        void onApiException(TWApiException e);
    }
}
