/*
 * Packs a product id, a content package id and a download token into one
 * "productId:contentPackageId:downloadToken" string and parses such a string back. Billing
 * purchases carry this string as their developer payload.
 */
package com.ixtazo.twpublishing.billing;

public class DeveloperPayload {

    private String productId;
    private Long contentPackageId;
    private String downloadToken;

    public DeveloperPayload(String productId, long contentPackageId, String downloadToken) {
        this.productId = productId;
        this.contentPackageId = contentPackageId;
        this.downloadToken = downloadToken;
    }

    /**
     * Fields are set only when splitting gives exactly three tokens; otherwise all three stay
     * null. For example, "p:42:t" gives p, 42 and t, while "p:x:t" leaves the package id null.
     * Because split drops trailing empty tokens, "p:42:" sets nothing, and so does an id or token
     * that itself contains ':'.
     */
    public DeveloperPayload(String payload) {
        if(payload != null) {
            String[] tokens = payload.split(":");
            if(tokens.length == 3) {
                this.productId = tokens[0];
                this.contentPackageId = getLong(tokens[1]);
                this.downloadToken = tokens[2];
            }
        }
    }

    /**
     * Returns null instead of throwing for text that is not a number.
     */
    private Long getLong(String value) {
        Long result = null;
        try {
            result = Long.valueOf(value);
        }
        catch(RuntimeException e) {
            // not a number, leave the result null
        }

        return result;
    }

    /**
     * Returns null unless all three fields are set, so a payload that failed to parse does not
     * produce a string again.
     */
    public String getPayload() {
        String result = null;
        if(productId != null && contentPackageId != null && downloadToken != null) {
            result = productId + ":" + contentPackageId + ":" + downloadToken;
        }
        return result;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Long getContentPackageId() {
        return contentPackageId;
    }

    public void setContentPackageId(Long contentPackageId) {
        this.contentPackageId = contentPackageId;
    }

    public String getDownloadToken() {
        return downloadToken;
    }

    public void setDownloadToken(String downloadToken) {
        this.downloadToken = downloadToken;
    }
}
