/*
 * Pairs a numeric billing response code with a message and sorts it into success or failure. Only
 * code 0 counts as success, and every other value counts as failure, including the helper's own
 * negative codes. toString joins the message, the code and the text that getResponseDesc gives for
 * that code.
 */
package com.ixtazo.twpublishing.billing;

/**
 * The result of an in-app billing operation: a response code of the billing service
 * (0 is success) or of IabHelper (below -1000), and a message.
 */
public class IabResult {
    /**
     * The fields are package-visible and not final, so code in this package may reassign them; the
     * getters, isSuccess and toString read the current values on each call.
     */
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    /**
     * This is the exact negation of isSuccess, so any nonzero code, positive or negative, is a
     * failure.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    /** A short description of a response code, e.g. "Billing Unavailable" for 3. */
    public static String getResponseDesc(int code) {
        // The cases are IabHelper constants, so each must be a compile-time constant with a
        // distinct value or this switch fails to compile. Any code not listed falls to "Unknown".
        switch (code) {
            case IabHelper.BILLING_RESPONSE_RESULT_OK: return "OK";
            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED: return "User Canceled";
            case IabHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "Service Unavailable";
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing Unavailable";
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item Unavailable";
            case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer Error";
            case IabHelper.BILLING_RESPONSE_RESULT_ERROR: return "Error";
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item Already Owned";
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item Not Owned";
            case IabHelper.IABHELPER_REMOTE_EXCEPTION: return "Remote Exception";
            case IabHelper.IABHELPER_BAD_RESPONSE: return "Bad Response";
            case IabHelper.IABHELPER_SEND_INTENT_FAILED: return "Send Intent Failed";
            case IabHelper.IABHELPER_USER_CANCELLED: return "User Cancelled";
            case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown Purchase Response";
            case IabHelper.IABHELPER_MISSING_TOKEN: return "Missing Token";
            case IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions Not Available";
            case IabHelper.IABHELPER_INVALID_CONSUMPTION: return "Invalid Consumption";
            default: return "Unknown";
        }
    }

    @Override
    public String toString() {
        // A message m with code c gives "IabResult: m (response c: desc)", where desc comes from
        // getResponseDesc(c); a null message prints as "null".
        return "IabResult: " + mMessage + " (response " + mResponse + ": " + getResponseDesc(mResponse) + ")";
    }
}
