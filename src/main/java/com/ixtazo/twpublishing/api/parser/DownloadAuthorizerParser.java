/*
 * Asks the server to authorize downloading a content package. It builds a JSON request whose extra
 * fields depend on the authorization type ("Free", "Subscription" or "InApp"). Both public methods
 * funnel into the private authorize, and the in-app variant also passes a purchase token and an
 * order id. On a success status it updates the package's payment fields, may post a free-download
 * event, fires edition-tracking requests through SupportedNumeo, and stores the returned download
 * and order IDs in preferences. A refused download logs the user out and throws. Any other status
 * throws with the server's message, and JSON errors are rethrown as TWApiException.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.model.SupportedNumeo;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.event.FreeDownloadEvent;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAuthorizerParser {

    private static final String TAG = "DownloadAuthorizerParser";

    private final Context mContext;

    public DownloadAuthorizerParser(Context context) {
        this.mContext = context;
    }

    /**
     * Passes null token and order id, so an "InApp" type sent through here adds no payment
     * references.
     */
    public boolean authorize(int contentPackageId, String authorizationType) throws TWApiException {
        return this.authorize(contentPackageId, authorizationType, null, null);
    }

    public boolean authorizeForInAppPurchase(int contentPackageId, String authorizationType, String purchaseToken, String orderId) throws TWApiException {
        return this.authorize(contentPackageId, authorizationType, purchaseToken, orderId);
    }

    /**
     * Returns false without any request when there is no context. It also returns false when
     * execute returns null. It returns true only after the preferences are written.
     */
    private boolean authorize(int contentPackageId, String authorizationType, String purchaseToken, String orderId) throws TWApiException {
        if (mContext == null) {
            return false;
        }
        boolean returnValue = false;
        TWApiClient apiClient = new TWApiClient(mContext);
        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            // The package may be null for an unknown ID. Every later use of it is guarded.
            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, mContext);
            // "Free" and "Subscription" match case-sensitively and "InApp" ignores case. Any other
            // value adds no type-specific fields but is still sent as the PaymentMethod fallback.
            // A null authorizationType throws NullPointerException here.
            if (authorizationType.equals("Free")) {
                jsonPostObject.put("OrderId", "0");
            } else if (authorizationType.equals("Subscription")) {

                jsonPostObject.put("SubscriptionId", TWLoginHelper.getSubscriptionID(mContext));

            } else if (authorizationType.equalsIgnoreCase("InApp")) {
                if (purchaseToken != null) {
                    jsonPostObject.put("PaymentReference", purchaseToken);
                }
                if (orderId != null) {
                    jsonPostObject.put("PaymentConfirmationReference", orderId);
                }
                // An order id of 0 counts as none stored, so only a nonzero id is sent.
                if (contentPackage != null && contentPackage.getOrderId() != 0) {
                    jsonPostObject.put("OrderId", contentPackage.getOrderId());
                }
                jsonPostObject.put("SubscriptionType", "GOOGLE");
            }
            // The package's stored payment method takes priority over the requested authorization
            // type.
            if (contentPackage != null && contentPackage.getPaymentMethod() != null) {
                jsonPostObject.put("PaymentMethod", contentPackage.getPaymentMethod());
            } else {
                jsonPostObject.put("PaymentMethod", authorizationType);
            }
            jsonPostObject.put("ContentPackageId", String.valueOf(contentPackageId));
            Log.e(TAG, "jsonPostObject " + jsonPostObject);
            JSONObject jsonRes = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Request_Download", jsonPostObject);
            Log.d(TAG, "jsonResult " + jsonRes);
            if (jsonRes != null) {
                // Accepts "success" or "succes" in any case. A missing Status key throws
                // JSONException, which is rethrown below as TWApiException.
                if (jsonRes.getString("Status").equalsIgnoreCase("success") || jsonRes.getString("Status").equalsIgnoreCase("succes")) {
                    String downloadStatus = jsonRes.getString("DownloadStatus");
                    if (downloadStatus.equalsIgnoreCase("refused")) {
                        // Logging out before throwing means the caller gets both an exception and
                        // an ended session.
                        TWLoginHelper.logoutUser(mContext);
                        throw new TWApiException("download refused");
                    }
                    if (contentPackage != null) {
                        // These setters change only the in-memory package object; nothing in this
                        // method saves it.
                        if (contentPackage.getPaymentMethod() != authorizationType) {
                            contentPackage.setPaymentMethod(authorizationType);
                        }
                        if (contentPackage.getOrderId() != jsonRes.getInt("OrderID")) {
                            contentPackage.setOrderId(jsonRes.getInt("OrderID"));
                        }
                    }

                    if (contentPackage != null) {
                    String format = contentPackage.getContentPackageFormat();
                    SupportedNumeo.Type type = null;
                    // The Extra formats and any unrecognised format leave type null, so no edition
                    // URL is sent for them.
                    if("Extra".equals(format) || "ExtraSubscription".equals(format) || "ExtraFree".equals(format)) {
                        //do nothing
                    }
                    else if ("Daily".equals(format)) {
                        type = SupportedNumeo.Type.DAILY;
                    }
                    else if("Weekend".equals(format)) {
                        type = SupportedNumeo.Type.WEEKEND;
                    }
                    else if("Sunday".equals(format)) {
                        type = SupportedNumeo.Type.SUNDAY;
                    }

                    boolean isLoggedIn = TWLoginHelper.isLoggedIn(mContext);
                    int credits = TWPreferencesHelper.getIntvalue(mContext, "UD_NUMBER_FREE_DOWNLOADS");
                    int credits2 = TWPreferencesHelper.getIntvalue(mContext, "UD_NUMBER_CREDITS");
                    String price = contentPackage.getContentPackagePrice();
                    // A missing or empty price counts as 0. A non-numeric price makes parseFloat
                    // throw NumberFormatException, which the JSONException catch below does not
                    // handle.
                    if (price == null || price.equals("")) {
                        price = "0";
                    }
                    boolean isFree = Float.parseFloat(price) == 0;

                    // The event is posted only for a logged-out user with free downloads or
                    // credits left on a paid package. For example, 1 free download plus 2 credits
                    // posts an event carrying 3.
                    if (isLoggedIn == false && (credits + credits2) > 0 && !isFree) {
                        EventBus.getDefault().post(new FreeDownloadEvent(credits + credits2));
                    }

                    if (type != null) {
                        SupportedNumeo supportedNumeo = SupportedNumeo.getLocalSupportedNumeo(mContext);
                        // The date's toString output is URL-encoded and put into the template. If
                        // no template is stored, url is null, and the request thread only prints
                        // the resulting error.
                        String url = supportedNumeo.getUrl(type, URLEncoder.encode(contentPackage.getContentPackagePublicationDate().toString()));
                        supportedNumeo.sendRequest(url);
                    }

                    if (TWAppManager.isCustomNumeo(mContext)) {
                        SupportedNumeo supportedNumeo = SupportedNumeo.getLocalSupportedNumeo(mContext);
                        // The stored download token is the value matched against trackVIMNumeo's
                        // brand-prefix table.
                        String downloadToken = TWPreferencesHelper.getDownloadToken(mContext);
                        boolean tabletUser = TWUtils.isTablet(mContext);
                        supportedNumeo.trackVIMNumeo(contentPackage, downloadToken, tabletUser);
                    }
                    }

                    // These reads run even when the package is null, and any missing key raises
                    // JSONException.
                    String downloadServer = jsonRes.getString("DownloadServer");
                    int orderID = jsonRes.getInt("OrderID");
                    int downloadID = jsonRes.getInt("DownloadID");
                    TWPreferencesHelper.setDownloadPrefs(mContext, downloadID, orderID, downloadStatus, downloadServer);
                    TWPreferencesHelper.setOrderPrefs(mContext, contentPackageId, orderID, authorizationType);
                    returnValue = true;
                } else {
                    // CustomStatusMessage is optional and is passed as null when absent.
                    throw new TWApiException(jsonRes.getString("StatusMessage"), jsonRes.has("CustomStatusMessage") ? jsonRes.getString("CustomStatusMessage") : null);
                }
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            // Every JSON failure, including a missing response key, reaches the caller as a
            // TWApiException.
            throw new TWApiException(jsonException.getMessage());
        }

        return returnValue;
    }
}
