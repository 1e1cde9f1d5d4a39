package com.ixtazo.twpublishing.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test only: a billing service that charges every purchase, bound in place of the store's
 * service. After launchPurchaseFlow, {@link #pay()} gives the purchase screen's result intent
 * for handleActivityResult / onActivityResult.
 */
public class PayingBillingService extends IInAppBillingService.Stub {
    /** Owned items: SKU to purchase data. */
    public final Map<String, String> owned = new LinkedHashMap<String, String>();
    public final List<String> consumedTokens = new ArrayList<String>();
    public boolean offersSubscriptions = true;
    private final Application app;
    private String pendingSku;
    private String pendingData;

    private PayingBillingService(Application app) {
        this.app = app;
    }

    /** Makes the store's billing intent resolve to a new paying service and returns it. */
    public static PayingBillingService bind(Application app) {
        Intent intent = new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = IabHelper.BILLING_SERVICE_PACKAGE;
        info.serviceInfo.name = "PayingBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        PayingBillingService service = new PayingBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, "PayingBillingService"), service);
        return service;
    }

    /** The purchase screen's result after charging: the item becomes owned. */
    public Intent pay() {
        owned.put(pendingSku, pendingData);
        return new Intent().putExtra(IabHelper.RESPONSE_CODE, 0)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, pendingData);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || offersSubscriptions) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle b = new Bundle();
        if (owned.containsKey(sku)) {
            b.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            return b;
        }
        try {
            pendingSku = sku;
            pendingData = new JSONObject().put("packageName", packageName).put("productId", sku)
                    .put("purchaseToken", "token-" + sku + "-" + System.nanoTime())
                    .put("developerPayload", payload).toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        b.putInt(IabHelper.RESPONSE_CODE, 0);
        b.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(app, 0,
                new Intent(app, Activity.class), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt(IabHelper.RESPONSE_CODE, 0);
        b.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST,
                new ArrayList<String>("inapp".equals(type) ? owned.values() : new ArrayList<String>()));
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (e.getValue().contains("\"" + purchaseToken + "\"")) {
                owned.remove(e.getKey());
                consumedTokens.add(purchaseToken);
                return 0;
            }
        }
        return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
