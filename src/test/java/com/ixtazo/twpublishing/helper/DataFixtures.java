/*
 * Builds database rows for tests (packages, publications, pages and content items) and inserts
 * each one through its DAO in the application's DaoSession, returning the entity so the test can
 * link the next row by its id. A package's id is the contentPackageId of storePublication, and a
 * publication's id is the publicationId of storePage. writePageFile then creates an empty file
 * where PublicationPageHelper places a stored page. Every method goes through context() and
 * session(), so they need a running Robolectric environment.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Stores packages, publications, pages and articles through the DAOs, as a download does.
 */
public class DataFixtures {

    public static Context context() {
        // The Robolectric application serves as the context for both the DAOs and the page file
        // paths.
        return RuntimeEnvironment.getApplication();
    }

    public static DaoSession session() {
        // The cast fails with a ClassCastException unless the application under test is a
        // TWApplication.
        return ((TWApplication) context()).daoSession;
    }

    public static ContentPackage storePackage(long id, String token, String date, boolean downloaded) throws ParseException {
        // The date must match yyyy-MM-dd or parse throws ParseException. For example, id 1002 with
        // "2024-03-02" gives the title "Edition 1002" and the issue name "issue_1002".
        ContentPackage cp = new ContentPackage(id, "Edition " + id, new SimpleDateFormat("yyyy-MM-dd").parse(date), null, "Daily",
                downloaded, "issue_" + id, "1.50", token, 0, 0, null);
        session().getContentPackageDao().insert(cp);
        return cp;
    }

    public static ContentPackagePublication storePublication(long id, long contentPackageId, String type, String format, int position, boolean downloaded) {
        // The publication name is the type and the id, so type "Sport" with id 10012 gives "Sport
        // 10012".
        ContentPackagePublication pub = new ContentPackagePublication(id, contentPackageId, type + " " + id, type, format, position, 0, 0,
                downloaded, false, false, true);
        session().getContentPackagePublicationDao().insert(pub);
        return pub;
    }

    public static PublicationPage storePage(long id, long publicationId, int number, String category) {
        PublicationPage page = new PublicationPage(id, publicationId, number, category, "ref" + id);
        session().getPublicationPageDao().insert(page);
        return page;
    }

    public static ContentItem storeItem(long id, long contentId, String type, String html) {
        ContentItem item = new ContentItem(id, contentId, type, "http://127.0.0.1:8765/item/" + id, "Title", "Intro", "Author", "Byline", html);
        session().getContentItemDao().insert(item);
        return item;
    }

    public static void writePageFile(PublicationPage page) throws IOException {
        File file = PublicationPageHelper.pageFilePathForPublicationPage(page, context());
        // The parent folders are made first because createNewFile throws IOException when the
        // folder is missing. If the file already exists, createNewFile leaves it unchanged.
        file.getParentFile().mkdirs();
        file.createNewFile();
    }
}
