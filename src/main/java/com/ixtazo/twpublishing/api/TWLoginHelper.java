/*
 * Signs the user in with the "Authenticate" request and copies the answer's session, e-mail,
 * counters and subscription fields into preference keys, which the static getters read back. A
 * non-zero stored session id alone decides isLoggedIn. logoutUser puts every key back to 0 or
 * null. TWDownloadInitializerHelper reads isLoggedIn and getSubscriptionID from here to choose
 * between a "Subscription" and an "InApp" authorization, so whatever is stored here changes how
 * downloads are requested.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with the publisher's API and keeps the session: user and session id,
 * e-mail, credits and the subscription, all in the app's preferences. A session id of 0 means
 * signed out.
 */
public class TWLoginHelper {

    private static final String TAG = "TWLoginHelper";

    /** The provider of the publisher's own accounts; "MEDIAID" is the other one. */
    private static final String PRIMARY_AUTHENTICATION_PROVIDER = "PUBLISHER";

    /**
     * These strings are the preference keys; renaming one leaves an existing install's stored
     * value under the old key, unread.
     */
    private static final String USER_ID = "UD_USER_ID";
    private static final String SESSION_ID = "UD_SESSION_ID";
    private static final String EMAIL = "UD_EMAIL";
    private static final String PROVIDER = "UD_AUTHENTICATION_PROVIDER";
    private static final String FREE_DOWNLOADS = "UD_NUMBER_FREE_DOWNLOADS";
    private static final String CREDITS = "UD_NUMBER_CREDITS";
    private static final String SUBSCRIPTION_ID = "UD_SUBSCRIPTION_ID";
    private static final String SUBSCRIPTION_TYPE = "UD_SUBSCRIPTION_TYPE";
    private static final String SUBSCRIPTION_REFERENCE = "SubscriptionReference";
    private static final String SUBSCRIPTION_USER_REFERENCE = "SubscriptionUserReference";

    private final Context mContext;
    private onSubscriptionsHelperListener mListener;

    public TWLoginHelper(Context context) {
        this.mContext = context;
    }

    public void setOnSubscriptionsHelperListener(onSubscriptionsHelperListener listener) {
        this.mListener = listener;
    }

    /**
     * Checks the e-mail and password with the server, off the main thread. On success the session
     * is stored (when storeSession) and onLoginResult follows; a refusal reaches onApiException
     * with the server's message.
     */
    public void authenticate(final String email, final String password, final String provider, final boolean storeSession) {
        new TWApiRequest(mContext, "Authenticate") {
            @Override
            protected void addParameters(JSONObject body) throws JSONException {
                body.put("Email", email);
                body.put("Password", password);
                body.put("Provider", provider);
            }

            @Override
            protected void onSuccess(JSONObject answer) throws JSONException {
                // Email is read before anything is saved, so an answer without it fails even when
                // storeSession is false.
                Log.d(TAG, "signed in as " + answer.getString("Email"));
                // With storeSession false the call only checks the credentials: nothing is stored,
                // yet onLoginResult still fires.
                if (storeSession) {
                    // UserId, SessionId and Email are required and throw when absent. Keys are
                    // saved one at a time, so a missing SessionId comes after UserId is already
                    // written. FreeDownloads and Credits fall back to 0 through optInt.
                    TWPreferencesHelper.saveIntValue(mContext, answer.getInt("UserId"), USER_ID);
                    // A session id of 0 from the server would leave isLoggedIn false even after a
                    // successful sign-in.
                    TWPreferencesHelper.saveIntValue(mContext, answer.getInt("SessionId"), SESSION_ID);
                    TWPreferencesHelper.saveStringValue(mContext, answer.getString("Email"), EMAIL);
                    // The provider saved is the one the caller passed, not a value taken from the
                    // answer.
                    TWPreferencesHelper.saveStringValue(mContext, provider, PROVIDER);
                    TWPreferencesHelper.saveIntValue(mContext, answer.optInt("FreeDownloads"), FREE_DOWNLOADS);
                    TWPreferencesHelper.saveIntValue(mContext, answer.optInt("Credits"), CREDITS);
                    storeSubscription(mContext, answer);
                }
                if (mListener != null) {
                    mListener.onLoginResult();
                }
            }

            @Override
            protected void onFailure(TWApiException exception) {
                Log.e(TAG, "sign-in failed: " + exception.getMessage());
                if (mListener != null) {
                    mListener.onApiException(exception);
                }
            }
        }.execute();
    }

    /**
     * Keeps the subscription fields of a server answer (sign-in or subscription request).
     */
    static void storeSubscription(Context context, JSONObject answer) {
        // optString returns "" for a missing key, so an account without a subscription stores an
        // empty id. authorizationType requires length greater than 0, so that empty id yields
        // "InApp" rather than "Subscription".
        TWPreferencesHelper.saveStringValue(context, answer.optString("SubscriptionId"), SUBSCRIPTION_ID);
        TWPreferencesHelper.saveStringValue(context, answer.optString("SubscriptionType"), SUBSCRIPTION_TYPE);
        TWPreferencesHelper.saveStringValue(context, answer.optString("SubscriptionReference"), SUBSCRIPTION_REFERENCE);
        TWPreferencesHelper.saveStringValue(context, answer.optString("SubscriptionUserReference"), SUBSCRIPTION_USER_REFERENCE);
    }

    public static boolean isLoggedIn(Context context) {
        // Only the session id is checked; the user id and e-mail play no part.
        return TWPreferencesHelper.getIntvalue(context, SESSION_ID) != 0;
    }

    /**
     * Forgets the session and what came with it: the user's credits and subscription.
     */
    public static void logoutUser(Context context) {
        // Counts go back to 0 and strings to null. A null subscription id fails
        // authorizationType's null check the same way an empty one does.
        TWPreferencesHelper.saveIntValue(context, 0, SESSION_ID);
        TWPreferencesHelper.saveIntValue(context, 0, USER_ID);
        TWPreferencesHelper.saveIntValue(context, 0, FREE_DOWNLOADS);
        TWPreferencesHelper.saveIntValue(context, 0, CREDITS);
        TWPreferencesHelper.saveStringValue(context, null, EMAIL);
        TWPreferencesHelper.saveStringValue(context, null, PROVIDER);
        TWPreferencesHelper.saveStringValue(context, null, SUBSCRIPTION_ID);
        TWPreferencesHelper.saveStringValue(context, null, SUBSCRIPTION_TYPE);
        TWPreferencesHelper.saveStringValue(context, null, SUBSCRIPTION_REFERENCE);
        TWPreferencesHelper.saveStringValue(context, null, SUBSCRIPTION_USER_REFERENCE);
    }

    /**
     * @return whether the app offers sign-in with a media id (the brand setting has_media_id)
     */
    public static boolean hasMediaId(Context context) {
        return TWAppManager.hasMediaId(context);
    }

    public static String getEmail(Context context) {
        return TWPreferencesHelper.getStringValue(context, EMAIL);
    }

    /**
     * The context is ignored, and the constant comes back whatever provider was stored at sign-in.
     */
    public static String getPrimaryAuthenticationProvider(Context context) {
        return PRIMARY_AUTHENTICATION_PROVIDER;
    }

    public static String getSubscriptionReference(Context context) {
        return TWPreferencesHelper.getStringValue(context, SUBSCRIPTION_REFERENCE);
    }

    public static String getSubscriptionType(Context context) {
        return TWPreferencesHelper.getStringValue(context, SUBSCRIPTION_TYPE);
    }

    public static String getSubscriptionID(Context context) {
        return TWPreferencesHelper.getStringValue(context, SUBSCRIPTION_ID);
    }

    /**
     * Reads any preference key by name, including the keys written above.
     */
    public static String getPreference(Context context, String key) {
        return TWPreferencesHelper.getStringValue(context, key);
    }

    public interface onSubscriptionsHelperListener {
        void onLoginResult();

        void onApiException(TWApiException e);
    }
}
