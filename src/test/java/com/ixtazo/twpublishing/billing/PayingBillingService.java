/*
 * Keeps an in-memory store for in-app billing version 3, which the tests bind through
 * Robolectric's package manager and application shadows. getBuyIntent records the requested SKU
 * and its JSON purchase data as pending. pay() then makes that item owned and returns the signed
 * result, so pay needs a getBuyIntent before it. getPurchases lists the owned one-time items with
 * fresh signatures, and consumePurchase drops an owned item by its token. owned, consumedTokens
 * and offersSubscriptions are public so tests can read or set them.
 */
package com.ixtazo.twpublishing.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.ixtazo.twpublishing.api.TWAppManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test only: a billing service that charges every purchase, bound in place of the store's
 * service. After launchPurchaseFlow, {@link #pay()} gives the purchase screen's result intent
 * for handleActivityResult / onActivityResult. It signs purchase data with a test key pair of its
 * own, not the app's store key: the app accepts its purchases only under
 * {@code @Config(shadows = PayingBillingService.AppKey.class)}, or an IabHelper given PUBLIC_KEY.
 */
public class PayingBillingService extends IInAppBillingService.Stub {
    /**
     * Created once when the class loads, so PUBLIC_KEY and every signature from any instance
     * belong to the same pair.
     */
    private static final KeyPair KEYS = newKeyPair();
    /**
     * The X.509 encoding of the RSA public key, in Base64 on a single line.
     */
    public static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    /** TWAppManager.getBillingPublicKey answers this service's PUBLIC_KEY. */
    @Implements(TWAppManager.class)
    public static class AppKey {
        @Implementation
        protected static String getBillingPublicKey(Context ctx) {
            return PUBLIC_KEY;
        }
    }

    /** Owned items: SKU to purchase data. */
    public final Map<String, String> owned = new LinkedHashMap<String, String>();
    /**
     * Tokens in the order they were consumed.
     */
    public final List<String> consumedTokens = new ArrayList<String>();
    /**
     * When false, isBillingSupported refuses every type except inapp.
     */
    public boolean offersSubscriptions = true;
    private final Application app;
    /**
     * SKU and purchase data from the last getBuyIntent that was not refused as already owned.
     */
    private String pendingSku;
    private String pendingData;

    private PayingBillingService(Application app) {
        this.app = app;
    }

    /** Makes the store's billing intent resolve to a new paying service and returns it. */
    public static PayingBillingService bind(Application app) {
        // Uses the same action and package that IabHelper uses to find the store's service.
        Intent intent = new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = IabHelper.BILLING_SERVICE_PACKAGE;
        info.serviceInfo.name = "PayingBillingService";
        // Lets a package-manager query for the intent find a service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        PayingBillingService service = new PayingBillingService(app);
        // A bindService call with this intent connects to this instance as its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, "PayingBillingService"), service);
        return service;
    }

    /** The purchase screen's result after charging: the item becomes owned. */
    public Intent pay() {
        // Once owned, a second buy of the same SKU answers already owned until the item is
        // consumed.
        owned.put(pendingSku, pendingData);
        // Response code 0 is success.
        return new Intent().putExtra(IabHelper.RESPONSE_CODE, 0)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, pendingData)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, sign(pendingData));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // 0 means supported and 3 means unavailable. Version 3 with inapp gives 0, version 3 with
        // subs gives 3 once offersSubscriptions is false, and any other version gives 3.
        return apiVersion == 3 && ("inapp".equals(type) || offersSubscriptions) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle b = new Bundle();
        // Refused before the pending fields change, so an earlier pending purchase stays as it
        // was.
        if (owned.containsKey(sku)) {
            b.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            return b;
        }
        try {
            pendingSku = sku;
            // The nanoTime suffix gives each purchase its own token. With a null payload,
            // org.json's put leaves developerPayload out.
            pendingData = new JSONObject().put("packageName", packageName).put("productId", sku)
                    .put("purchaseToken", "token-" + sku + "-" + System.nanoTime())
                    .put("developerPayload", payload).toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        b.putInt(IabHelper.RESPONSE_CODE, 0);
        // The buy intent opens a plain Activity, while the purchase result itself comes from
        // pay(). FLAG_IMMUTABLE meets newer Android's rule that a PendingIntent declare its
        // mutability.
        b.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(app, 0,
                new Intent(app, Activity.class), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt(IabHelper.RESPONSE_CODE, 0);
        // Only inapp lists the owned items; subs answers an empty list. All items come in one
        // answer, with no continuation token.
        ArrayList<String> data = new ArrayList<String>("inapp".equals(type) ? owned.values() : new ArrayList<String>());
        ArrayList<String> signatures = new ArrayList<String>();
        for (String d : data) {
            signatures.add(sign(d));
        }
        b.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        b.putStringArrayList(IabHelper.RESPONSE_INAPP_SIGNATURE_LIST, signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Matches the token as a quoted JSON string inside the stored data.
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (e.getValue().contains("\"" + purchaseToken + "\"")) {
                // The method returns right after removing, before the iterator advances, so the
                // map is not changed mid-iteration.
                owned.remove(e.getKey());
                consumedTokens.add(purchaseToken);
                return 0;
            }
        }
        // Reached when no owned data contains the token.
        return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    private static String sign(String data) {
        try {
            // SHA-1 with RSA over the data's bytes, Base64-encoded on one line.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(KEYS.getPrivate());
            sig.update(data.getBytes());
            return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }
}
