package com.ixtazo.twpublishing.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The templates of the web addresses under which an article of the HTML reader is shared, as the
 * app settings of the server give them ({"Url": ..., "UrlForEmail": ...}) and the app keeps them
 * under the preference "NextgenShareUrl". The markers [ContentPackageId], [PublicationId],
 * [PageNumber], [ContentId], [Intro], [Title] and [ImageUrl] are filled in.
 */
public class NextgenShareUrl {

    public static final String PREFERENCE = "NextgenShareUrl";

    @SerializedName("Url")
    private String url;
    @SerializedName("UrlForEmail")
    private String urlForEmail;

    /**
     * @return the stored templates, null when none are stored
     */
    public static NextgenShareUrl restore(Context context) {
        String stored = TWPreferencesHelper.getStringValue(context, PREFERENCE);
        if (stored == null) {
            return null;
        }
        return new Gson().fromJson(stored, NextgenShareUrl.class);
    }

    public String getUrl(String contentPackageId, String publicationId, String pageNumber, String contentId, String intro, String title, String imageUrl) {
        return fill(url, contentPackageId, publicationId, pageNumber, contentId, intro, title, imageUrl);
    }

    public String getUrlForEmail(String contentPackageId, String publicationId, String pageNumber, String contentId, String intro, String title, String imageUrl) {
        return fill(urlForEmail, contentPackageId, publicationId, pageNumber, contentId, intro, title, imageUrl);
    }

    private static String fill(String template, String contentPackageId, String publicationId, String pageNumber, String contentId, String intro, String title, String imageUrl) {
        if (template == null) {
            return null;
        }
        return template.replace("[ContentPackageId]", encode(contentPackageId))
                .replace("[PublicationId]", encode(publicationId))
                .replace("[PageNumber]", encode(pageNumber))
                .replace("[ContentId]", encode(contentId))
                .replace("[Intro]", encode(intro))
                .replace("[Title]", encode(title))
                .replace("[ImageUrl]", encode(imageUrl));
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
