/*
 * Calls follow a fixed order: startSetup must report success before any purchase, query or
 * consume, since each checks mSetupDone and throws otherwise, and dispose ends all use. A purchase
 * spans two calls: launchPurchaseFlow saves the request code, item type and listener, and
 * handleActivityResult reads them back when the caller forwards the activity result. Inventory
 * queries and consumes run on a new worker thread against a captured service reference and hand
 * their result to the main thread through mHandler. mAsyncInProgress and mAsyncOperation, changed
 * only under this object's monitor, keep these operations from overlapping.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Wraps the store's in-app billing service (API version 3): setup binds the service, then it
 * queries the owned items, runs the purchase flow and consumes items. One asynchronous operation
 * runs at a time; the listeners are called on the main thread. Without a billing service on the
 * device, setup ends with BILLING_UNAVAILABLE (3).
 */
public class IabHelper {

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Response codes of this helper
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are negative, so they cannot be confused with the service codes 0 to
     * 8 above.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // Keys of the service's bundles and result intents
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Key of the PendingIntent inside the bundle getBuyIntent returns.
     */
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * A non-empty value under this key means getPurchases has more owned items to page through.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The intent that binds the store's billing service. */
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Setting the package makes the bind intent resolve only to a service in that package.
     */
    public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    /**
     * Passed as the version argument of every service call.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    private boolean mDebugLog = false;
    /**
     * Becomes true only at the end of a successful onServiceConnected, and false again on dispose.
     */
    private boolean mSetupDone = false;
    /**
     * Once true, startSetup and the async operations throw, and posted listener calls and late
     * connections are dropped.
     */
    private boolean mDisposed = false;
    /**
     * Stays false until setup's subscription check answers OK.
     */
    private boolean mSubscriptionsSupported = false;
    private boolean mAsyncInProgress = false;
    /**
     * Empty while no operation runs; a value of "launchPurchaseFlow" makes flagStartAsync throw
     * instead of waiting.
     */
    private String mAsyncOperation = "";

    private Context mContext;
    private String mSignatureBase64;
    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so every posted listener call runs on the main thread whichever
     * thread posts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase flow in progress
    private int mRequestCode;
    /**
     * handleActivityResult builds the Purchase with this type, since it does not get the type back
     * from the result.
     */
    private String mPurchasingItemType;
    /**
     * Non-null exactly while a launched purchase waits for its result; handleActivityResult and
     * dispose clear it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * base64PublicKey is the app's key at the store (TWAppManager.getBillingPublicKey): the store's
     * signature on each purchase is checked against it ({@link Security#verifyPurchase}); a purchase
     * that fails the check ends as a failed purchase and is left out of the inventory.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context rather than ctx means a passed Activity is not held for
        // the helper's lifetime.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app items (and whether it supports
     * subscriptions). The listener gets OK, or BILLING_UNAVAILABLE when no billing service is
     * installed or it does not support version 3.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup runs once per helper; a second call throws instead of binding again.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        // With no matching service the listener is called right away, before any binding, so
        // dispose has nothing to unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection arriving after dispose is ignored and the listener is never called.
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required: any non-OK code here, such as 3, ends setup with
                    // that code.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional; a non-OK answer only leaves
                    // mSubscriptionsSupported false.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "available.");
                    // Reached only when both checks returned without a RemoteException.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service reference is cleared; the binding and mSetupDone stay as they
                // are.
                mService = null;
            }
        };
        // When bindService returns false the connection is dropped, so dispose will not unbind a
        // connection that was never made.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service. The helper cannot be used afterwards and calls no more listeners. */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        // Unbinds only a connection that was made; a second dispose finds mServiceConn null and
        // unbinds nothing.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener cleared, handleActivityResult returns false right away, before its
        // disposed check could throw.
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported() {
        // Reports false until setup's subscription check has answered OK.
        checkNotDisposed();
        return mSubscriptionsSupported;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Buys a one-time in-app item; subscriptions need the overload with an item type.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Starts the store's purchase screen for the SKU with the developer payload extraData. Its
     * result must be passed to {@link #handleActivityResult}, which calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The flag is set before the checks below, so every early exit must call flagEndAsync; a
        // successful launch leaves it set until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");

        // Example: itemType "subs" on a service without subscription support ends with -1009 and
        // the service is never asked.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }

        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            // A bundle without a response code counts as OK, see getResponseCode.
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Saved before the purchase screen starts, so its result can be matched and reported.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The result comes back to act's onActivityResult with this requestCode, and the
            // caller must pass it on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the purchase screen. Returns false when the request code is not the one
     * of the purchase flow; otherwise calls the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not ours, or arrives with no purchase pending, changes nothing and
        // returns false, so the caller can route it elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The async flag ends before the listener runs, so the listener may start a new operation
        // such as consumeAsync.
        flagEndAsync();

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before calling, so the same result delivered again returns false.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // Missing extras give a null code, which counts as OK; resultCode then decides the case.
        int responseCode = getResponseCode(data.getExtras() != null ? data.getExtras().get(RESPONSE_CODE) : null);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Only RESULT_OK together with response OK yields a Purchase, and only after it parses and
        // its signature checks out against mSignatureBase64.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** Queries the owned items and subscriptions in the background. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The thread keeps its own reference, so dispose nulling mService does not change the
        // service it is using.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                // In-app items are queried first; subscriptions only when that succeeded and setup
                // found them supported, and both fill the same inventory.
                IabResult result = queryPurchases(service, inv, ITEM_TYPE_INAPP);
                if (result.isSuccess() && mSubscriptionsSupported) {
                    result = queryPurchases(service, inv, ITEM_TYPE_SUBS);
                }
                final IabResult finalResult = result;
                // The flag is ended on the worker thread before posting, so a waiting
                // flagStartAsync can go on even if the listener is later dropped after dispose.
                flagEndAsync();
                post(new Runnable() {
                    public void run() {
                        // A failed query passes a null inventory, even when some purchases were
                        // already added to it.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inv : null);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    /** Consumes an owned item in the background so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(service, purchase);
                flagEndAsync();
                post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "iab-consume").start();
    }

    private IabResult consume(IInAppBillingService service, Purchase purchase) {
        // Only in-app items can be consumed; a subscription returns -1010 without calling the
        // service.
        if (!ITEM_TYPE_INAPP.equals(purchase.mItemType)) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.mItemType + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // A null or empty token returns -1007 without calling the service.
        if (token == null || token.equals("")) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            logDebug("Consuming sku: " + purchase.getSku() + ", token: " + token);
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    private IabResult queryPurchases(IInAppBillingService service, Inventory inv, String itemType) {
        // Null asks for the first page; each following call sends the token the previous page
        // returned.
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
                int response = getResponseCode(ownedItems.get(RESPONSE_CODE));
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // A page missing either list aborts the whole query with -1002.
                if (purchaseDataList == null || signatureList == null) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                // The two lists are paired by index: signature i belongs to purchase data i.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    // A purchase whose signature fails is logged and left out, and the query still
                    // goes on.
                    if (Security.verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
                        // Purchase parses the JSON here; a JSONException ends the whole query with
                        // -1002.
                        inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i)));
                    } else {
                        logError("Purchase signature verification failed. Not adding item.");
                    }
                }
                // The loop repeats while the service returns a non-empty token; null or "" ends
                // it.
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (continueToken != null && !continueToken.equals(""));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** The service leaves the code out when it is OK; it may come as an Integer or a Long. */
    private int getResponseCode(Object o) {
        // Example: no value gives 0 (OK), Integer 4 gives 4, Long 7L gives 7.
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        // Any other type, such as a String, is logged and reported as -1002.
        logError("Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /** Runs r on the main thread unless the helper was disposed by then. */
    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            public void run() {
                // Checked when the runnable runs, not when it is posted, so a dispose in between
                // drops the listener call.
                if (!mDisposed) {
                    r.run();
                }
            }
        });
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            // Every public entry point except handleActivityResult and enableDebugLogging starts
            // with this check.
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        // Logged as well as thrown, so the failing operation shows up in the log.
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * One async operation at a time. An inventory query or a consume ends on its own thread, so a
     * new operation waits for it (TWDayInAppPurchaseHelper starts the purchase while its inventory
     * query may still run); a purchase flow ends only with its activity result.
     */
    private synchronized void flagStartAsync(String operation) {
        // Waits while an inventory query or consume runs; a pending purchase flow ends only with
        // its activity result, so waiting for it could last forever.
        while (mAsyncInProgress && !mAsyncOperation.equals("launchPurchaseFlow")) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt keeps the thread's interrupt flag and stops waiting; the check
                // below then throws if an operation is still running.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // Wakes callers blocked in flagStartAsync so they can check the flag again.
        notifyAll();
    }

    private void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true); errors are always logged.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * inv is null whenever the result is a failure.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * info is null on every failure; only a verified, parsed purchase is passed.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        /**
         * The purchase passed to consumeAsync comes back unchanged, whatever the result.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
