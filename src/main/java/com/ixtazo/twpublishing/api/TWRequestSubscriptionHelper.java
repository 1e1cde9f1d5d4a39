/*
 * Both public methods go through request, which differ only in the Restore flag it sends. request
 * builds a TWApiRequest named "Request_Subscription", fills its JSON body with the token, the
 * product id, a fixed subscription type and that flag, and calls execute. The answer's AllowAccess
 * decides whether the answer goes to TWLoginHelper.storeSubscription, and the listener, if one is
 * set, gets either that flag or the failure.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a store subscription purchase (its token and product) to the server, which attaches the
 * subscription to the signed-in account; the subscription it answers is kept as the user's.
 */
public class TWRequestSubscriptionHelper {

    private final Context mContext;
    /**
     * May stay null, since every callback checks it first; it is read when the answer arrives, not
     * when the request starts.
     */
    private onRequestSubscriptionHelperListener mListener;

    public TWRequestSubscriptionHelper(Context context) {
        this.mContext = context;
    }

    public void setOnRequestSubscriptionHelperListener(onRequestSubscriptionHelperListener listener) {
        this.mListener = listener;
    }

    public void requestSubscription(String purchaseToken, String productId) {
        request(purchaseToken, productId, false);
    }

    /**
     * The same for a purchase found again in the store's inventory.
     */
    public void requestSubscriptionForRestore(String purchaseToken, String productId) {
        request(purchaseToken, productId, true);
    }

    private void request(final String purchaseToken, final String productId, final boolean restore) {
        new TWApiRequest(mContext, "Request_Subscription") {
            @Override
            protected void addParameters(JSONObject body) throws JSONException {
                body.put("PaymentReference", purchaseToken);
                body.put("ProductId", productId);
                body.put("SubscriptionType", "GOOGLE");
                // true only when the call came through requestSubscriptionForRestore.
                body.put("Restore", restore);
            }

            @Override
            protected void onSuccess(JSONObject answer) throws JSONException {
                // getBoolean throws JSONException when AllowAccess is missing or not a boolean, so
                // neither the storing nor the listener call below happens then.
                boolean allowAccess = answer.getBoolean("AllowAccess");
                if (allowAccess) {
                    TWLoginHelper.storeSubscription(mContext, answer);
                }
                // The listener gets the flag either way; only when it is true has the answer been
                // stored first.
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

    public interface onRequestSubscriptionHelperListener {
        void onAuthorizeDidSucceed(boolean allowAccess);

        void onApiException(TWApiException e);
    }
}
