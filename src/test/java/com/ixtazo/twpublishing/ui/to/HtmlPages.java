package com.ixtazo.twpublishing.ui.to;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.DataFixtures;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * What the HTML page tests share: a WebView shadow that keeps every loaded URL (the app talks to
 * the page through javascript: URLs), the page's alert() messages, and edition 1001 of the API
 * stand-in as a download leaves it on the device.
 */
public class HtmlPages {

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> URLS = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            URLS.add(url);
        }
    }

    public static String lastUrl() {
        return RecordingWebView.URLS.get(RecordingWebView.URLS.size() - 1);
    }

    /** The page's alert(message), as its WebView hands it to the app. */
    public static void alert(HtmlFragment html, String message) {
        WebView web = (WebView) html.getView().findViewById(R.id.htmlWebview);
        shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), message, new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The HtmlFragment shown, in the manager or below it. */
    public static HtmlFragment find(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            HtmlFragment html = fragment instanceof HtmlFragment ? (HtmlFragment) fragment : find(fragment.getChildFragmentManager());
            if (html != null) {
                return html;
            }
        }
        return null;
    }

    /**
     * Edition 1001 downloaded: its PDF main paper (10011) and tablet-optimized edition (10013,
     * with its index pages), and the Sport supplement (10012) not downloaded yet.
     */
    public static void storeDownloadedEdition() throws Exception {
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(1001, DataFixtures.context());
        if (cp == null) {
            cp = DataFixtures.storePackage(1001, "TWPANTWERP01", "2024-05-14", true);
        }
        cp.setContentPackageDownloaded(true);
        DataFixtures.session().getContentPackageDao().update(cp);
        storePublication(10011, "Main", "PDF", true);
        storePublication(10012, "Supplement", "PDF", false);
        storePublication(10013, "Main", "TabletOptimized", true);
        File html = TWDownloadFileManager.getContentDirectoryForContentPackageId(DataFixtures.context(), 1001);
        html.mkdirs();
        for (String name : new String[]{"index.html", "index_phone.html"}) {
            FileWriter writer = new FileWriter(new File(html, name));
            writer.write("<html><body>Gazet Antwerpen</body></html>");
            writer.close();
        }
    }

    private static void storePublication(long id, String type, String format, boolean downloaded) {
        DataFixtures.session().getContentPackagePublicationDao().insertOrReplace(new ContentPackagePublication(id, 1001, type + " " + id, type, format,
                type.equals("Main") ? 1 : 2, 0, 0, downloaded, false, false, true));
        ContentPackageHelper.contentPackageForContentPackageId(1001, DataFixtures.context()).resetPublications();
    }
}
