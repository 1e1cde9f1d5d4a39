/*
 * Parses the purchase JSON once, when the object is built. It keeps the raw text for toString and
 * copies the product id, developer payload and token into the fields that the getters return.
 */
package com.ixtazo.twpublishing.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the purchase data (JSON) that the billing service returns.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // new JSONObject throws JSONException on text that is not a JSON object, so no Purchase is
        // built from malformed data.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString does not throw on a missing key, so an absent field does not fail
        // construction.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
