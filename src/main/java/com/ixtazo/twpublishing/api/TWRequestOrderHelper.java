package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server, before the store's purchase flow, whether the user already has access. When not,
 * the server opens an order; its id is kept on the content package, so the download request that
 * follows the purchase pays that order.
 */
public class TWRequestOrderHelper {

    private static final String TAG = "TWRequestOrderHelper";

    private final Context mContext;
    private onRequestOrderHelperListener mListener;

    public TWRequestOrderHelper(Context context) {
        this.mContext = context;
    }

    public void setOnRequestOrderHelperListener(onRequestOrderHelperListener listener) {
        this.mListener = listener;
    }

    /**
     * A single issue: access is allowed when the package is free, covered by the subscription or
     * already paid for.
     */
    public void requestOrderForInAppPurchase(int contentPackageId, String productId) {
        requestOrder(contentPackageId, productId, "InApp");
    }

    /**
     * A store subscription: access is allowed when the user's subscription already covers the package.
     */
    public void requestOrderForInAppPurchaseSubscription(int contentPackageId, String productReference) {
        requestOrder(contentPackageId, productReference, "InAppSubscription");
    }

    /**
     * Whether the store's subscriptions may be restored onto the account (a signed-in user).
     */
    public void requestOrderForRestore() {
        requestOrder(0, "", "Restore");
    }

    private void requestOrder(final int contentPackageId, final String productId, final String paymentMethod) {
        new TWApiRequest(mContext, "Request_Order") {
            @Override
            protected void addParameters(JSONObject body) throws JSONException {
                body.put("ContentPackageId", String.valueOf(contentPackageId));
                body.put("ProductId", productId);
                body.put("PaymentMethod", paymentMethod);
            }

            @Override
            protected void onSuccess(JSONObject answer) throws JSONException {
                boolean allowAccess = answer.getBoolean("AllowAccess");
                int orderId = answer.getInt("OrderID");
                Log.d(TAG, paymentMethod + " order for " + contentPackageId + ": " + orderId + ", access " + allowAccess);
                ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, mContext);
                if (orderId != 0 && contentPackage != null) {
                    contentPackage.setOrderId(orderId);
                    ((TWApplication) mContext.getApplicationContext()).daoSession.getContentPackageDao().update(contentPackage);
                }
                if (mListener != null) {
                    mListener.onAuthorizeDidSucceed(allowAccess);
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

    public interface onRequestOrderHelperListener {
        void onAuthorizeDidSucceed(boolean allowAccess);

        void onApiException(TWApiException e);
    }
}
