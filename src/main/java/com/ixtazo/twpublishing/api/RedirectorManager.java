package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;

/**
 * The URLs of the publisher's web pages (subscription banner, password reset, custom login and
 * paywall). Each is the server's redirector for its type (the redirector_url setting plus the
 * type), which sends the browser on to the page the publisher set for that type; null when
 * redirector_url is empty (no redirector).
 */
public class RedirectorManager {

    public enum RedirectorType {
        ABOBANNER, PASSWORD_FORGOTTEN, PASSWORD_FORGOTTEN_MEDIAID, CUSTOM_LOGIN, CUSTOM_PAYWALL
    }

    /**
     * @param extra a query string passed on to the page, or null
     */
    public static String getRedirectorUrlForRedirectorType(RedirectorType type, String extra, Context context) {
        String url = context.getString(R.string.redirector_url);
        if (url.length() == 0) {
            return null;
        }
        url += type.name();
        if (extra != null) {
            url += "?" + extra;
        }
        return url;
    }
}
