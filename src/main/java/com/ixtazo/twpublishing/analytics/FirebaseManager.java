/*
 * Turns each analytics call into a named event with key/value parameters, all formatted by
 * logEvent into one log line. A single lazily created instance is shared through getInstance.
 * Every public method only fixes the event name and the parameter keys, then passes its arguments
 * on as values. Two logPageView overloads write the same "page_view" event for the two readers;
 * they differ in parameter count and order.
 */
package com.ixtazo.twpublishing.analytics;

import android.util.Log;

/**
 * The app's analytics events with their parameters. The analytics service behind it is not on
 * this device, so each event it is given is written to the log.
 */
public class FirebaseManager {

    /**
     * Log tag for every event line.
     */
    private static final String TAG = "FirebaseManager";

    private static FirebaseManager sInstance;

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized FirebaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseManager();
        }
        return sInstance;
    }

    private FirebaseManager() {
    }

    /**
     * Logs one event as its name followed by key=value pairs.
     */
    private void logEvent(String name, String... keysAndValues) {
        // For example, logEvent("tel_click", "label", "a", "category", "b") logs "tel_click
        // label=a category=b". A null value appears as "null".
        StringBuilder event = new StringBuilder(name);
        // Reads pairs; a key left without a value at the end is dropped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            event.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
        }
        // Written at info level.
        Log.i(TAG, event.toString());
    }

    public void logTelClickEvent(String label, String category) {
        // Each public method fixes the event name and keys, so callers only pass values, in the
        // declared order.
        logEvent("tel_click", "label", label, "category", category);
    }

    public void logStaticScreen(String screenName) {
        logEvent("screen_view", "screen_name", screenName);
    }

    public void logAchat(String productId) {
        logEvent("achat", "product_id", productId);
    }

    public void logModifReglage(String setting, String value) {
        logEvent("modif_reglage", "setting", setting, "value", value);
    }

    public void logOpenedPublicationReader(String contentPackageName, String date, String readerType,
                                           String typePublication, String subscriptionReference) {
        logEvent("open_publication", "name", contentPackageName, "date", date, "reader_type", readerType,
                "type_publication", typePublication, "subscription_reference", subscriptionReference);
    }

    public void logOpenedSupplementScreenReader(String publicationName, String date, String readerType,
                                                String typePublication, String subscriptionReference) {
        logEvent("open_supplement", "name", publicationName, "date", date, "reader_type", readerType,
                "type_publication", typePublication, "subscription_reference", subscriptionReference);
    }

    /**
     * Page view of the HTML reader.
     */
    public void logPageView(String page, String name, String date, String readerType, String subscriptionReference,
                            String title, String pageReference, String articleReference, String publicationType) {
        logEvent("page_view", "page", page, "name", name, "date", date, "reader_type", readerType,
                "subscription_reference", subscriptionReference, "title", title, "page_reference", pageReference,
                "article_reference", articleReference, "publication_type", publicationType);
    }

    /**
     * Page view of the replica reader.
     */
    public void logPageView(String pageNumber, String name, String date, String readerType, String publicationType,
                            String subscriptionReference, String externalPageReference) {
        // Unlike the HTML-reader overload, the publication type comes before the subscription
        // reference here, and there are no title or article fields.
        logEvent("page_view", "page", pageNumber, "name", name, "date", date, "reader_type", readerType,
                "publication_type", publicationType, "subscription_reference", subscriptionReference,
                "page_reference", externalPageReference);
    }

    public void logScreenJN(String date, String regioName, String pageNumber, String pageCategory, String newspaperName) {
        logEvent("screen_jn", "date", date, "regio", regioName, "page", pageNumber, "category", pageCategory,
                "newspaper", newspaperName);
    }

    public void logTelPageView(String readerType, String externalPageReference, String lastTokens, String date,
                               String pageCategory, String publicationType) {
        logEvent("tel_page_view", "reader_type", readerType, "page_reference", externalPageReference,
                "tokens", lastTokens, "date", date, "category", pageCategory, "publication_type", publicationType);
    }

    public void logTelUserInfo(String subscriptionReference) {
        logEvent("tel_user_info", "subscription_reference", subscriptionReference);
    }

    public void logSocialShare() {
        // An event without parameters logs just its name.
        logEvent("social_share");
    }
}
