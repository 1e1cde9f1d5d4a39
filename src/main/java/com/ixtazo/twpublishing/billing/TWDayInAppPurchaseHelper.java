/*
 * Runs the purchase of one day content package through in-app billing with IabHelper and reports
 * loading state and success to an onPurchaseDayProductListener. purchaseDayContentPackage checks
 * the network, stores the package and sets up billing. When setup succeeds it starts two requests
 * side by side: a server order request that may allow skipping payment, and an inventory query
 * that consumes any verified, still-owned purchase of the same SKU. If payment is needed, the
 * purchase flow is launched; the hosting Activity must forward its result to onActivityResult. The
 * new purchase is then consumed and turned into a download authorization. The shared
 * isConsumingPurchase flag tells mConsumeFinishedListener whether a consumption is leftover
 * cleanup, which only hides loading, or a new purchase to provision.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.RelativeLayout;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

public class TWDayInAppPurchaseHelper {

    protected static final String TAG = "TWDayInAppPurchaseHelper";

    private Activity mContext;
    private ContentPackage mContentPackageToBuy;
    private RelativeLayout waitingLayout;

    // The helper object
    private IabHelper mHelper;

    // Whether an already owned purchase is being consumed
    private boolean isConsumingPurchase;

    /**
     * Request code given to launchPurchaseFlow, so the Activity receives the purchase result under
     * this code and passes it to onActivityResult.
     */
    public static final int DAY_PURCHASE_REQUEST = 10001;

    /**
     * onShowLoading gets true when billing setup starts and false at each end point;
     * onInAppPurchaseSuccess fires only after the server authorizes the download.
     */
    public interface onPurchaseDayProductListener {

        void onShowLoading(boolean isLoading);

        void onInAppPurchaseSuccess(ContentPackage mContentPackage);
    }

    private onPurchaseDayProductListener mListener;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // A failed query returns at once. Otherwise the package's SKU counts as owned only if a
        // purchase exists and its developer payload verifies.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            boolean isDailyValid;
            //Get the last daily purchase
            Purchase dailyPurchase = inventory.getPurchase(mContentPackageToBuy.getContentPackageiTunesID());
            isDailyValid = dailyPurchase != null && Security.verifyDeveloperPayload(dailyPurchase);

            Log.d(TAG, "User has " + (isDailyValid ? "DAILY" : "NO DAILY"));

            // The flag makes the consume callback skip provisioning, so a leftover purchase is
            // only cleared and not downloaded a second time.
            if (isDailyValid) {
                isConsumingPurchase = true;
                mHelper.consumeAsync(dailyPurchase, mConsumeFinishedListener);
            } else {
                setWaitScreen(false);
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed purchase and a payload that fails verification are handled the same way: an
        // error is logged and loading is hidden.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }

            if (!Security.verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful of " + purchase.getSku());

            String idProductDaily = mContentPackageToBuy.getContentPackageiTunesID();
            // Only a purchase of the package's own SKU is consumed; the consume callback then
            // requests the download.
            if (purchase.getSku().equals(idProductDaily)) {
                // Consume the purchased day product
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // With isConsumingPurchase set, it resets the flag and hides loading whatever the result
        // is. Otherwise a successful consume provisions the content and a failed one hides
        // loading.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            Log.e(TAG, "isConsumingPurchase " + isConsumingPurchase);
            if (isConsumingPurchase) {
                setWaitScreen(false);
                isConsumingPurchase = false;
                return;
            }

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

                // Rebuilds the payload string that startBillingForInAppPurchase created from the
                // SKU, package ID and download token, and reads the package ID and product ID back
                // from it.
                DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());
                requestDownloadForInAppPurchase(developerPayload.getContentPackageId().intValue(),
                        developerPayload.getProductId(), purchase.getToken());
            } else {
                setWaitScreen(false);
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    public TWDayInAppPurchaseHelper(Activity activity) {
        this.mContext = activity;
    }

    public void setOnPurchaseDayProductListener(onPurchaseDayProductListener listener) {
        this.mListener = listener;
    }

    /**
     * Without a network connection the user gets a toast and the package is not stored. The
     * listener should be set first, because loading and success are only reported through it.
     */
    public void purchaseDayContentPackage(ContentPackage contentPackage) {
        if (!TWUtils.haveNetworkConnection(mContext)) {
            TWToastUtil.showTWToast(mContext, R.string.no_internet);
            return;
        }
        this.mContentPackageToBuy = contentPackage;
        setupInAppBilling();
    }

    private void setupInAppBilling() {
        // When billing is unavailable nothing happens, and the listener is not called.
        if (TWAppManager.isInAppBillingAvailable(mContext)) {
            // Set the waiting screen in beginning of process
            setWaitScreen(true);

            // Each purchase creates a new IabHelper and replaces the one kept in mHelper, which
            // onActivityResult and the listeners use.
            mHelper = new IabHelper(mContext, TWAppManager.getBillingPublicKey(mContext));
            mHelper.enableDebugLogging(true);

            // Start setting up the billing helper
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    // Both calls are asynchronous, so the order answer and the inventory answer
                    // may arrive in either order.
                    if (result.isSuccess()) {
                        requestOrder();
                        checkItemsAlreadyOnwed();
                    } else {
                        complain("Problem setting up in-app billing: " + result);
                        setWaitScreen(false);
                    }
                }
            });
        }
    }

    private void checkItemsAlreadyOnwed() {
        // Query the inventory of items already owned
        Log.d(TAG, "Setup successful. Querying inventory.");
        setWaitScreen(true);
        mHelper.queryInventoryAsync(mGotInventoryListener);

    }

    /**
     * Asks the server about this order. A true result means payment can be skipped, so the
     * download is requested with a null purchase token. A false result launches billing. An API
     * error hides loading.
     */
    private void requestOrder() {
        TWRequestOrderHelper requestOrderHelper = new TWRequestOrderHelper(mContext);

        requestOrderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean xResult) {
                Log.e(TAG, "onAuthorizeDidSucceed " + xResult);
                if (xResult) {
                    Log.e(TAG, "skip payment - start download!");
                    requestDownloadForInAppPurchase((int) mContentPackageToBuy.getContentPackageID(), mContentPackageToBuy.getContentPackageiTunesID(), null);
                } else {
                    Log.e(TAG, "go to billing");
                    startBillingForInAppPurchase();
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                setWaitScreen(false);
                exception.printStackTrace();
            }
        });

        Log.e(TAG, "mContentPackage " + mContentPackageToBuy);
        // With no package set, the listener is created but no request is sent.
        if (mContentPackageToBuy != null) {
            ContentPackage contentPackage = mContentPackageToBuy;
            requestOrderHelper.requestOrderForInAppPurchase((int) contentPackage.getContentPackageID(),
                    contentPackage.getContentPackageiTunesID());
        } else {
            Log.e(TAG, "no Cp info");
        }

    }

    /**
     * Asks the server to authorize the download for the given package and product. The token is
     * null when payment was skipped and comes from the consumed purchase otherwise.
     */
    private void requestDownloadForInAppPurchase(int contentPackageID, String productID, String purchaseToken) {
        Log.e(TAG, "requestDownloadForInAppPurchase " + contentPackageID);

        TWDownloadAuthorizerHelper downloadAuthorizerHelper = new TWDownloadAuthorizerHelper(mContext);

        downloadAuthorizerHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

            @Override
            public void onAuthorizeDidSucceed() {
                Log.d(TAG, "onAuthorizeDidSucceed!");

                // Success is reported and loading is hidden only when a listener is registered.
                if (mListener != null) {
                    setWaitScreen(false);
                    mListener.onInAppPurchaseSuccess(mContentPackageToBuy);
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                setWaitScreen(false);
            }
        });

        downloadAuthorizerHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(contentPackageID, productID, purchaseToken);
    }

    private void startBillingForInAppPurchase() {
        Log.d(TAG, "Launching purchase flow in app purchase");

        // The package's iTunes ID is used as the billing SKU, the same key that the inventory and
        // purchase callbacks match against.
        String dailyProductSKU = mContentPackageToBuy.getContentPackageiTunesID();
        String payload = new DeveloperPayload(dailyProductSKU, mContentPackageToBuy.getContentPackageID(),
                mContentPackageToBuy.getDownloadToken()).getPayload();
        Log.e(TAG, "payload " + payload);
        mHelper.launchPurchaseFlow(mContext, dailyProductSKU,
                DAY_PURCHASE_REQUEST, mPurchaseFinishedListener, payload);
    }

    private void setWaitScreen(boolean set) {
        if (mListener != null) {
            mListener.onShowLoading(set);
        }
    }

    /**
     * Failures only go to the log; nothing is shown to the user.
     */
    void complain(String message) {
        Log.e(TAG, "**** TWPublishing Error: " + message);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // mHelper is assigned only in setupInAppBilling, so this must not run before a purchase
        // has been set up.
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

}
