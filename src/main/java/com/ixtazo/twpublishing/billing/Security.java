package com.ixtazo.twpublishing.billing;

/**
 * Checks on purchases returned by the billing service.
 */
public class Security {

    /**
     * True when the purchase carries the payload the app gave when it launched the purchase: a
     * complete "productId:contentPackageId:downloadToken" (see {@link DeveloperPayload}) whose
     * product is the SKU that was bought.
     */
    public static boolean verifyDeveloperPayload(Purchase purchase) {
        DeveloperPayload payload = new DeveloperPayload(purchase.getDeveloperPayload());
        return payload.getPayload() != null && payload.getProductId().equals(purchase.getSku());
    }
}
