package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.parser.DownloadAuthorizerParser;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

/**
 * Prepares the download of an edition: asks the server, through DownloadAuthorizerParser, for
 * the right to download it, which the parser keeps for TWDownloadHelper. The result reaches the
 * listener on the main thread.
 */
public class TWDownloadInitializerHelper {

    private final Context mContext;
    private final int mContentPackageId;
    private onDownloadInitializerHelperListener mListener;

    public TWDownloadInitializerHelper(Context context, int contentPackageId) {
        this.mContext = context;
        this.mContentPackageId = contentPackageId;
    }

    public void setOnDownloadInitializerListener(onDownloadInitializerHelperListener listener) {
        this.mListener = listener;
    }

    public void prepareDownload() {
        new AsyncTask<Void, Void, TWApiException>() {
            @Override
            protected TWApiException doInBackground(Void... params) {
                try {
                    authorize(mContext, mContentPackageId);
                    return null;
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
                    mListener.onInitizalierDidSucceed();
                } else {
                    mListener.onApiException(exception);
                }
            }
        }.execute();
    }

    /**
     * Asks for the download of the package, free, under the user's subscription or else as bought
     * (an order or credits); waits for the answer, so never call it on the main thread.
     *
     * @throws TWApiException when the server refuses or cannot be reached
     */
    static void authorize(Context context, int contentPackageId) {
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, context);
        if (!new DownloadAuthorizerParser(context).authorize(contentPackageId, authorizationType(contentPackage, context))) {
            throw new TWApiException("No answer from the server");
        }
    }

    private static String authorizationType(ContentPackage contentPackage, Context context) {
        if (TWDownloadHelper.isFree(contentPackage)) {
            return "Free";
        }
        String subscriptionId = TWLoginHelper.getSubscriptionID(context);
        if (TWLoginHelper.isLoggedIn(context) && subscriptionId != null && subscriptionId.length() > 0) {
            return "Subscription";
        }
        return "InApp";
    }

    public interface onDownloadInitializerHelperListener {
        void onInitizalierDidSucceed();

        void onApiException(TWApiException exception);
    }
}
