/*
 * Robolectric tests of the HTML cover home and the HTML reader of edition 1001, run against the
 * API server. The RecordingWebView shadow adds every URL a WebView loads to the static list URLS,
 * which the @Before method empties. The app's calls into the page show up there as javascript:
 * URLs, and lastUrl reads the newest one. The page's messages to the app are JSON strings that
 * HtmlPages.alert hands to the WebChromeClient's onJsAlert before running the main looper.
 * HtmlPages.storeDownloadedEdition writes edition 1001's database rows and index files, and every
 * test that opens the downloaded edition or checks its supplements calls it first.
 */
package com.ixtazo.twpublishing.ui.to;

import static com.ixtazo.twpublishing.ui.to.HtmlPages.RecordingWebView.URLS;
import static com.ixtazo.twpublishing.ui.to.HtmlPages.alert;
import static com.ixtazo.twpublishing.ui.to.HtmlPages.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.DataFixtures;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.TWHomeNewsPaperActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import uk.co.senab.photoview.PhotoView;

/**
 * The HTML cover (home style 1) and the HTML edition against the API stand-in, with the page's
 * messages to the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = HtmlPages.RecordingWebView.class)
public class HtmlEditionTest {

    /**
     * Serves the latest edition, cover and settings that the homes fetch.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The application's shadow: getNextStartedActivity reads activities started by any screen, the
     * cover's host and the viewer included.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void chooseRegion() {
        // URLS is static and would keep the URLs of earlier tests in the same run, so it is
        // emptied before each test.
        URLS.clear();
        TWPreferencesHelper.setDownloadToken(context, "TWPANTWERP01");
    }

    private HtmlFragment startCoverHome() throws Exception {
        final SideMenuMainActivity activity = Robolectric.buildActivity(TWHomeNewsPaperActivity.class).setup().get();
        // The cover home first loads from the server; the test waits until content_frame holds the
        // HtmlFragment.
        ApiServerRule.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HtmlFragment);
        return (HtmlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static boolean showsAnImage(View view) {
        // A PhotoView decides for its whole branch by whether it has a drawable.
        if (view instanceof PhotoView) {
            return ((PhotoView) view).getDrawable() != null;
        }
        // Any other group is searched child by child, depth first, and the search stops at the
        // first PhotoView with an image. A view that is not a group ends the loop at once and
        // gives false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsAnImage(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void coverShowsTheLatestEditionWithTheButtonOfThePreferredReader() throws Exception {
        HtmlFragment cover = startCoverHome();
        // the server's latest edition, in the replica reader that a new user prefers, to download
        String page = TWDownloadFileManager.getDefaultReaderHtmlFile(context).getAbsolutePath();
        assertTrue(new File(page).isFile());
        // The first load is the default reader page as a file URL, with a digits-only query and a
        // fragment naming package 1001, publication 123 and the replica reader. Pattern.quote
        // stops the path's dots from acting as regex wildcards.
        assertTrue(URLS.get(0), URLS.get(0).matches("file://" + Pattern.quote(page) + "\\?\\d+#cover/package/1001/pub/123/readerPref/replica"));
        WebView web = (WebView) cover.getView().findViewById(R.id.htmlWebview);
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        // The shadow renders nothing, so the page's finished event is fired by hand. The app
        // answers it with the reader preference and then the download button call, which is the
        // last URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, URLS.get(0));
        assertTrue(URLS.contains("javascript:app.platform.setReaderPreference('replica')"));
        assertEquals("javascript:app.platform.downloadButton(true)", lastUrl());

        // a page view, while the edition has no tablet-optimized paper on the device
        DataFixtures.session().getContentPackagePublicationDao().deleteByKey(10013L);
        // The tablet-optimized row 10013 was just deleted; this test asserts nothing further here,
        // so this message only has to be handled without failing.
        alert(cover, "{\"sendGoogleInfo\":{\"module\":\"cover\",\"page\":\"1\",\"data\":{}}}");

        // on the device, the NextGen reader chosen on the page: the button reads it
        HtmlPages.storeDownloadedEdition();
        // storeDownloadedEdition puts row 10013 back before the page chooses "nextgen". The app
        // stores that choice as DownloadModeTabletOptimized and then loads downloadButton(false).
        alert(cover, "{\"updateReaderPreference\":\"nextgen\"}");
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, TWPreferencesHelper.getPreferedReaderVersion(context));
        assertEquals("javascript:app.platform.downloadButton(false)", lastUrl());
        // startDownload on a downloaded edition starts the reader with package 1001, publication
        // 10013 and the mode's ordinal as extras.
        alert(cover, "{\"startDownload\":true}");
        Intent reader = app.getNextStartedActivity();
        assertEquals(1001L, reader.getLongExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 0));
        assertEquals(10013L, reader.getLongExtra(SideMenuMainActivity.EXTRA_PUBLICATION_ID, 0));
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), reader.getIntExtra(SideMenuMainActivity.EXTRA_OPEN_MODE, -1));
    }

    /** Opens the downloaded edition 1001 in the HTML reader, as a home does. */
    private SideMenuMainActivity openDownloadedEdition() throws Exception {
        // These are the extras the cover's startDownload was shown to send: package, publication
        // and open mode as an ordinal.
        Intent intent = new Intent(context, SideMenuMainActivity.class)
                .putExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 1001L)
                .putExtra(SideMenuMainActivity.EXTRA_PUBLICATION_ID, 10013L)
                .putExtra(SideMenuMainActivity.EXTRA_OPEN_MODE, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal());
        final SideMenuMainActivity activity = Robolectric.buildActivity(SideMenuMainActivity.class, intent).setup().get();
        // HtmlPages.find also looks inside child fragment managers, so the wait ends wherever the
        // reader places its HtmlFragment.
        ApiServerRule.idleUntil(() -> HtmlPages.find(activity.getSupportFragmentManager()) != null);
        return activity;
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void downloadedEditionLoadsItsIndexAtThePackageAndPublication() throws Exception {
        HtmlPages.storeDownloadedEdition();
        openDownloadedEdition();
        File index = new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(context, 1001), "index.html");
        // On a tablet-sized screen the reader loads index.html from the package's content
        // directory, with a fragment naming package 1001 and publication 10013. The whole URL list
        // is the failure message.
        assertTrue(URLS.toString(), URLS.contains("file://" + index.getAbsolutePath() + "#package/1001/pub/10013"));
    }

    @Test
    public void onAPhoneTheEditionWithASupplementStaysInTheHtmlReader() throws Exception {
        HtmlPages.storeDownloadedEdition();
        ContentPackagePublication supplement = PublicationHelper.publicationForPublicationId(10012, context);
        // Supplement 10012 is now marked downloaded too, so the edition has a supplement on the
        // device.
        supplement.setDownloaded(true);
        supplement.update();
        SideMenuMainActivity activity = openDownloadedEdition();
        // Three seconds of main-looper time let delayed work run before the check that the HTML
        // reader is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(HtmlPages.find(activity.getSupportFragmentManager()));
    }

    @Test
    public void pageMessagesReachTheApp() throws Exception {
        HtmlPages.storeDownloadedEdition();
        HtmlFragment cover = startCoverHome();
        Activity activity = cover.getActivity();

        // ready, or asking: the page gets the edition's supplements
        URLS.clear();
        // After the page reports ready, the first URL the app loads is the supplement list,
        // starting with 10012's title as storePublication builds it from type and id.
        alert(cover, "{\"onReady\":true}");
        assertTrue(URLS.get(0), URLS.get(0).startsWith("javascript:app.platform.setSupplementList([{\"title\":\"Supplement 10012\""));
        URLS.clear();
        alert(cover, "{\"getSupplementList\":true}");
        // Asked directly, the app sends the list again, and 10012 is reported as not downloaded,
        // as storeDownloadedEdition stores it.
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:app.platform.setSupplementList([{\"title\":\"Supplement 10012\"") && lastUrl().contains("\"downloaded\":false"));

        alert(cover, "{\"categoryChanged\":\"Sport\"}");
        // categoryChanged sets the host activity's title to the category.
        assertEquals("Sport", activity.getTitle());

        alert(cover, "{\"openSettings\":true}");
        assertEquals(TWPreferencesActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        alert(cover, "{\"openUrl\":\"http://127.0.0.1:8765/Pages/video.html\"}");
        Intent web = app.getNextStartedActivity();
        assertEquals(TWWebviewActivity.class.getName(), web.getComponent().getClassName());
        // openUrl starts the web screen with the page's URL unchanged.
        assertEquals("http://127.0.0.1:8765/Pages/video.html", web.getStringExtra(TWWebviewActivity.WEB_URL));

        // the page's images, the second one first; the page hears when the viewer closes
        alert(cover, "{\"openImageViewer\":{\"index\":1,\"images\":[{\"Id\":1,\"FileName\":\"images/1.png\",\"Caption\":\"One\"},"
                + "{\"Id\":2,\"FileName\":\"images/2.png\",\"Caption\":\"Two\"}]}}");
        Intent viewer = app.getNextStartedActivity();
        assertEquals(TWImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer opens at the index the page sent, 1, which is the second image.
        assertEquals(1, viewer.getIntExtra("open_index", -1));
        ArrayList<TWContentItem> images = (ArrayList<TWContentItem>) viewer.getSerializableExtra("images");
        // File names are resolved against edition 1001's content directory, so "images/2.png"
        // becomes that directory's images/2.png.
        assertEquals(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(context, 1001), "images/2.png").getAbsolutePath(), images.get(1).getFileName());
        // the viewer shows that file, the only one of the two on the device
        File image = new File(images.get(1).getFileName());
        image.getParentFile().mkdirs();
        // Only the second image is written, as a 4 by 4 PNG, so an image shown can only be that
        // file.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        View shown = Robolectric.buildActivity(TWImageViewerActivity.class, viewer).setup().get().getWindow().getDecorView();
        ApiServerRule.idleUntil(() -> {
            // the image loader hands its results over in batches, after a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return showsAnImage(shown);
        });
        // Handing the viewer's result back makes the app tell the page that the viewer closed.
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, null);
        assertEquals("javascript:app.platform.closeImageViewer()", lastUrl());

        alert(cover, "{\"shareArticle\":{\"title\":\"Budget\",\"url\":\"http://127.0.0.1:8765/Pages/share.html?cp=1001\"}}");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8765/Pages/share.html?cp=1001", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing wraps a text intent with the article's URL in a chooser; the subject ends with "
        // - Budget" after whatever comes before it.
        assertTrue(shared.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Budget"));

        // the archive replaces the cover (back returns to it)
        alert(cover, "{\"openArchive\":1001}");
        // The archive message places a fragment tagged phone_archive in the host activity.
        assertNotNull(((SideMenuMainActivity) activity).getSupportFragmentManager().findFragmentByTag("phone_archive"));
    }
}
