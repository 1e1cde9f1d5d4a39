package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.parser.DownloadAuthorizerParser;

/**
 * Asks the server for the download of a package bought in the store, through
 * DownloadAuthorizerParser off the main thread; the result reaches the listener on the main thread.
 */
public class TWDownloadAuthorizerHelper {

    private final Context mContext;
    private onDownloadAuthorizerHelperListener mListener;

    public TWDownloadAuthorizerHelper(Context context) {
        this.mContext = context;
    }

    public void setOnDownloadAuthorizerHelperListener(onDownloadAuthorizerHelperListener listener) {
        this.mListener = listener;
    }

    /**
     * @param productId the store product bought (the server knows it from the order)
     * @param purchaseToken the store's purchase token, or null when the server already allows access
     */
    public void isDownloadAuthorizedForInAppPurchaseWithContentPackageID(final int contentPackageId, String productId, final String purchaseToken) {
        new AsyncTask<Void, Void, TWApiException>() {
            @Override
            protected TWApiException doInBackground(Void... params) {
                try {
                    DownloadAuthorizerParser parser = new DownloadAuthorizerParser(mContext);
                    if (parser.authorizeForInAppPurchase(contentPackageId, "InApp", purchaseToken, null)) {
                        return null;
                    }
                    return new TWApiException("No answer from the server");
                } catch (TWApiException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(TWApiException exception) {
                if (mListener == null) {
                    return;
                }
                if (exception == null) {
                    mListener.onAuthorizeDidSucceed();
                } else {
                    mListener.onApiException(exception);
                }
            }
        }.execute();
    }

    public interface onDownloadAuthorizerHelperListener {
        void onAuthorizeDidSucceed();

        void onApiException(TWApiException e);
    }
}
