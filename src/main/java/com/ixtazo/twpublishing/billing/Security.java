package com.ixtazo.twpublishing.billing;

import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks on purchases returned by the billing service.
 */
public class Security {
    private static final String TAG = "Security";

    /**
     * True when the purchase carries the payload the app gave when it launched the purchase: a
     * complete "productId:contentPackageId:downloadToken" (see {@link DeveloperPayload}) whose
     * product is the SKU that was bought.
     */
    public static boolean verifyDeveloperPayload(Purchase purchase) {
        DeveloperPayload payload = new DeveloperPayload(purchase.getDeveloperPayload());
        return payload.getPayload() != null && payload.getProductId().equals(purchase.getSku());
    }

    /**
     * True when signature (base64) is the store's SHA1withRSA signature of the purchase data
     * signedData under the app's key base64PublicKey (base64 X.509).
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (signedData == null || signature == null) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
