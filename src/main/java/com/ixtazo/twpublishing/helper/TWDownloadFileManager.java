package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.io.File;

/**
 * Where the downloaded files of the editions lie, all under the app's files dir:
 * html5/&lt;package id&gt;/html for the tablet-optimized edition and html5/&lt;package id&gt;/thumbnails
 * for its supplement covers, html5/reader for the default reader page, covers/ for the cover
 * thumbnails.
 */
public class TWDownloadFileManager {

    private static final String HTML5_DIRECTORY = "html5";
    private static final String COVERS_DIRECTORY = "covers";

    public static File getHtml5TODirectory(Context ctx) {
        return new File(ctx.getFilesDir(), HTML5_DIRECTORY);
    }

    public static File getHtml5TODirectoryForContentPackageId(Context ctx, int contentPackageId) {
        return new File(getHtml5TODirectory(ctx), String.valueOf(contentPackageId));
    }

    /**
     * The folder of the tablet-optimized edition's index.html; the files it names lie beside it.
     */
    public static File getContentDirectoryForContentPackageId(Context ctx, int contentPackageId) {
        return new File(getHtml5TODirectoryForContentPackageId(ctx, contentPackageId), "html");
    }

    public static File getDefaultReaderHtmlFile(Context ctx) {
        return new File(new File(getHtml5TODirectory(ctx), "reader"), "index.html");
    }

    /**
     * The cover of a supplement as the reader page of the package shows it
     * ("../&lt;package id&gt;/thumbnails/&lt;file&gt;" from html5/reader).
     */
    public static File getSupplementThumbnailPathForTOContentPackagePublication(ContentPackagePublication pub, int contentPackageId, Context ctx) {
        File thumbnails = new File(getHtml5TODirectoryForContentPackageId(ctx, contentPackageId), "thumbnails");
        return new File(thumbnails, pub.getPublicationID() + ".png");
    }

    public static File getContentPackageCoverThumbSmallPathWithID(int contentPackageId, Context ctx) {
        return new File(new File(ctx.getFilesDir(), COVERS_DIRECTORY), contentPackageId + "_small.png");
    }
}
