/*
 * Restores in-app subscriptions for a signed-in session as a chain of asynchronous steps.
 * restoreSubscriptions checks for a session and for in-app subscription availability, then asks
 * the server to open a restore order. Only if the server authorizes it does queuryOwnedItems set
 * up the billing helper and query owned purchases. Each matching purchase with a verified
 * developer payload is then sent to the server as a subscription restore. Outcomes reach the UI
 * through the optional OnRestoreListener, while billing setup errors show an alert dialog instead
 * and do not notify the listener.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;

public class BillingRestoreController {

    protected static final String TAG = "BillingRestoreController";

    /**
     * alert casts this to Activity, so a non-Activity context throws ClassCastException as soon as
     * a dialog would be shown.
     */
    protected Context mActivity;

    /**
     * Optional. Every callback checks it for null before calling it.
     */
    private OnRestoreListener mListener;

    /**
     * Created again on each query and kept in a field so the setup callback can start the
     * inventory query on it.
     */
    private IabHelper mHelper;

    public BillingRestoreController(Context activity) {
        this.mActivity = activity;
    }

    public void setOnRestoreListener(OnRestoreListener listener) {
        this.mListener = listener;
    }

    /**
     * A stored session id of 0 means no session. Neither early return calls the listener.
     */
    public void restoreSubscriptions() {
        if (TWPreferencesHelper.getIntvalue(mActivity, "UD_SESSION_ID") == 0) {
            // No session
            return;
        }

        if (!TWAppManager.isInAppSubscriptionAvailable(mActivity)) {
            // Not available
            return;
        }

        Log.e(TAG, "start restore");

        startRestore();
    }

    /**
     * The server must authorize the restore before billing is touched. A refusal or an API
     * exception ends the chain with onRestoreFailed.
     */
    private void startRestore() {
        TWRequestOrderHelper requestOnlyMoviroHelper = new TWRequestOrderHelper(mActivity);
        requestOnlyMoviroHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean authorized) {
                Log.e(TAG, "RESTORE OK? " + authorized);
                if (authorized) {
                    queuryOwnedItems();
                } else {
                    if (mListener != null) {
                        mListener.onRestoreFailed();
                    }
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                exception.printStackTrace();

                if (mListener != null) {
                    mListener.onRestoreFailed();
                }
            }
        });
        requestOnlyMoviroHelper.requestOrderForRestore();
    }

    private void queuryOwnedItems() {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mActivity, TWAppManager.getBillingPublicKey(mActivity));

        // enable debug logging
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // Billing-unavailable errors show a localized message and other failures a generic
                // one. Neither notifies the listener, so a caller waiting on it gets no callback.
                if (!result.isSuccess()) {
                    // 3: billing unavailable
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                        if (mActivity != null) {
                            alert(mActivity.getString(R.string.inapp_service_not_available));
                        }
                    } else {
                        complain("Problem setting up in-app billing: " + result);
                    }
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Checks owned purchases in one of two modes. Multi-brand apps filter every owned SKU by
     * prefix, and other apps look up each configured channel product reference. An inventory
     * failure returns without notifying the listener.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            if (TWAppManager.isMultipleBrandProductApp(mActivity)) {
                String brandPrefix = TWPreferencesHelper.getStringValue(mActivity, "UD_BRANDPREFIX");

                boolean hasRestoredSubscription = false;
                for (String sku : inventory.getAllOwnedSkus()) {
                    // A SKU qualifies only if it contains the in-app subscription prefix. When a
                    // brand prefix is stored, it must also start with that brand prefix. For
                    // example, with subscription prefix "sub" and brand prefix "X", "X_sub_month"
                    // qualifies and "Y_sub_month" is skipped.
                    boolean isNewsCatcherRelated = sku.contains(TWAppManager.inAppSubscriptionPrefix(mActivity));
                    boolean isAlreadyChecked = false;
                    if (brandPrefix != null && !brandPrefix.equals("")) {
                        isAlreadyChecked = (isNewsCatcherRelated && sku.startsWith(brandPrefix));
                    } else {
                        isAlreadyChecked = isNewsCatcherRelated;
                    }
                    if (isAlreadyChecked) {
                        Purchase subscriptionPurchase = inventory.getPurchase(sku);
                        // A purchase counts only if its developer payload passes
                        // Security.verifyDeveloperPayload.
                        boolean userHasSubscription = subscriptionPurchase != null && Security.verifyDeveloperPayload(subscriptionPurchase);
                        Log.d(TAG, "User has " + (userHasSubscription ? "SUBSCRIPTION" : "NO SUBSCRIPTION"));
                        if (userHasSubscription) {
                            DeveloperPayload payload = new DeveloperPayload(subscriptionPurchase.getDeveloperPayload());
                            // The payload string is parsed by DeveloperPayload, and only its
                            // product id and the purchase token reach the server call.
                            requestInAppSubscription(payload.getContentPackageId().intValue(), payload.getProductId(), subscriptionPurchase.getToken());
                            hasRestoredSubscription = true;
                        } else {
                            // there is no subscription for this (sku)
                            Log.d(TAG, "restore failed!!");
                            // This fires for each failing SKU on its own, so in one pass the
                            // listener can get onRestoreFailed several times, and also
                            // onRestoreSucceeded for another SKU.
                            if (mListener != null) {
                                mListener.onRestoreFailed();
                            }
                        }
                    }
                }

                // An extra failure is reported when no qualifying SKU was restored, including when
                // the inventory holds none.
                if (!hasRestoredSubscription) {
                    Log.d(TAG, "restore failed!!");
                    if (mListener != null) {
                        mListener.onRestoreFailed();
                    }
                }
            }
            else {
                // This branch has no overall failure report, and a null product list ends the
                // callback without notifying the listener.
                ArrayList<TWChannelProduct> channelProducts= TWUtils.getChannelProducts(mActivity);

                if (channelProducts!=null){
                    for(TWChannelProduct product : channelProducts){
                        Log.e(TAG, "product " + product.getChannelProductReference());
                        Purchase subscriptionPurchase = inventory.getPurchase(product.getChannelProductReference());
                        boolean userHasCatalog = subscriptionPurchase != null && Security.verifyDeveloperPayload(subscriptionPurchase);
                        Log.d(TAG, "User has " + (userHasCatalog ? "SUBSCRIPTION" : "NO SUBSCRIPTION"));
                        if (userHasCatalog) {
                            DeveloperPayload payload = new DeveloperPayload(subscriptionPurchase.getDeveloperPayload());
                            requestInAppSubscription(payload.getContentPackageId().intValue(), payload.getProductId(), subscriptionPurchase.getToken());
                        } else {
                            // there is no subscription for this (sku)
                            Log.d(TAG, "restore failed!!");
                            if (mListener != null) {
                                mListener.onRestoreFailed();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * On a successful consume, reads the purchase's payload and requests download authorization
     * for its content package. A failed consume shows an error dialog.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                // successfully consumed, so request the download for the purchase
                Log.d(TAG, "Consumption successful. Provisioning.");
                DeveloperPayload payload = new DeveloperPayload(purchase.getDeveloperPayload());
                requestDownloadForInAppPurchase(payload.getContentPackageId().intValue(), payload.getProductId(), purchase.getToken());

            } else {
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Reports onRestoreSucceeded whatever value didSucceed holds. Only an API exception is
     * reported as a failure.
     */
    private void requestInAppSubscription(int contentPackageID, String productID, String purchaseToken) {

        Log.e(TAG, "requestInAppSubscription!!");

        TWRequestSubscriptionHelper requestSubscriptionHelper = new TWRequestSubscriptionHelper(mActivity);
        requestSubscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean didSucceed) {
                Log.e(TAG, "onAuthorizeDidSucceed " + didSucceed);
                Log.e(TAG, "LoggedIn? " + TWLoginHelper.isLoggedIn(mActivity) + " type " + TWLoginHelper.getSubscriptionType(mActivity));
                // Inform the UI

                if (mListener != null) {
                    mListener.onRestoreSucceeded();
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (mListener != null) {
                    mListener.onRestoreFailed();
                }
            }
        });
        requestSubscriptionHelper.requestSubscriptionForRestore(purchaseToken, productID);
    }

    /**
     * Asks the server, through TWDownloadAuthorizerHelper, to authorize the download of the
     * purchased package using the product id and purchase token.
     */
    private void requestDownloadForInAppPurchase(int contentPackageID, String productId, String purchaseToken) {

        TWDownloadAuthorizerHelper downloadAuthorizerHelper = new TWDownloadAuthorizerHelper(mActivity);
        downloadAuthorizerHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
            @Override
            public void onApiException(TWApiException exception) {

            }

            @Override
            public void onAuthorizeDidSucceed() {

            }
        });
        downloadAuthorizerHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(contentPackageID, productId, purchaseToken);
    }

    /**
     * Adds an "Error: " prefix and goes through alert, so the same context and finishing checks
     * apply.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * The message is always logged, even when no dialog is shown because there is no context or
     * the activity is finishing.
     */
    void alert(String message) {
        Log.e(TAG, "in-app error: " + message);
        if (mActivity == null) {
            return;
        }

        if (((Activity) mActivity).isFinishing()) {
            // no dialog on a finishing activity
            return;
        }

        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Callers subclass this and must implement both outcomes.
     */
    public static abstract class OnRestoreListener {
        public abstract void onRestoreSucceeded();
        public abstract void onRestoreFailed();
    }

}
