package com.ixtazo.twpublishing.service;

import android.content.Context;

import com.ixtazo.twpublishing.api.TWApiClient;

/**
 * Where the covers of editions are served: a page's thumbnail, or the large cover of its package.
 */
public class CoverDownloadService {

    /**
     * @param pageId the page whose thumbnail is the cover (ContentPackage.getThumbnailPublicationPageID,
     *               ContentPackagePublication.getPublicationThumbnail)
     * @param large  true for the package's large cover instead of the page thumbnail
     * @return the URL of the cover's PNG
     */
    public static String getCoverDownloadUrl(Context context, int contentPackageId, int pageId, boolean large) {
        String url = TWApiClient.getApiUrl(context) + "Cover/" + contentPackageId + "/" + pageId + ".png";
        if (large) {
            url += "?large=true";
        }
        return url;
    }
}
