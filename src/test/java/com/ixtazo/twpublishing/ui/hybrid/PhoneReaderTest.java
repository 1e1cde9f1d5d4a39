/*
 * Reader tests at phone size, built on ReaderJobs, which downloads edition 1001 before each test
 * and supplies helpers to open the reader, tap, swipe and read back the pages shown. The tests
 * cover page turning and the stored last page, the header's section dropdown, supplements fetched
 * when chosen, the article lightbox with its image viewer, and enrichments. Two nested activity
 * subclasses each force one boolean resource to true by wrapping Resources. This runs the same app
 * code with a build flag on while the shipped resources stay unchanged.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.view.TWWrappedDefaultSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PhoneReaderTest extends ReaderJobs {

    /** The app built with always_show_multi_day_supplements on. */
    public static class MultiDaySupplements extends SideMenuMainActivity {
        /**
         * Created on the first call and reused, so every getResources call returns the same
         * wrapper.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            if (mResources == null) {
                Resources shipped = super.getResources();
                // The wrapper is built on the shipped assets, display metrics and configuration,
                // so every lookup behaves as before except getBoolean. getBoolean reports true for
                // flag() and otherwise returns the real value.
                mResources = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == flag() || super.getBoolean(id);
                    }
                };
            }
            return mResources;
        }

        /**
         * Subclasses override this to choose the forced flag. Only this one id is forced, so
         * MultipleArticles does not also turn on multi-day supplements.
         */
        protected int flag() {
            return R.bool.always_show_multi_day_supplements;
        }
    }

    /** The app built with pdf_multiple_articles_available on. */
    public static class MultipleArticles extends MultiDaySupplements {
        @Override
        protected int flag() {
            return R.bool.pdf_multiple_articles_available;
        }
    }

    @Test
    public void opensOnTheLastPageReadKeepsThePageAndGoesHome() throws Exception {
        // The stored last page is zero-based while the page labels start at 1, so last page 1
        // shows page "2" and marks bottom-bar index 1.
        openReader(1);
        assertEquals(Arrays.asList("2"), shownPages());
        assertEquals(1, markedInBottomBar());

        swipeToNextPage();
        assertEquals(Arrays.asList("3"), shownPages());
        assertEquals(2, markedInBottomBar());
        // After the swipe the reader has stored the new page, index 2, which is page "3".
        assertEquals(2, lastPage());

        // a page change broadcast (another screen) moves the reader
        TWHybridReaderFragment.broadcastUpdatePage(ctx, 100111);
        // The broadcast reaches the reader through the looper, which idle(100) drains; both the
        // page shown and the stored last page follow it.
        idle(100);
        assertEquals(Arrays.asList("1"), shownPages());
        assertEquals(0, lastPage());

        // The home button in the action bar finishes the reader activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHeaderListsTheSectionsAndAChoiceOpensItsFirstPage() throws Exception {
        openReader(0);
        assertEquals(Arrays.asList("VOORPAGINA", "BINNENLAND", "SPORT"), sections());

        // BINNENLAND begins on the main paper's second page, so choosing it shows page "2".
        choose(1);
        assertEquals(Arrays.asList("2"), shownPages());
        assertEquals(1, markedInBottomBar());
    }

    @Test
    public void withMultiDaySupplementsTheWeekendMagazineIsInTheSideMenuAndSectionsAndOpens() throws Exception {
        // the weekend edition is not downloaded; its magazine stays readable a few days
        Robolectric.buildActivity(MultiDaySupplements.class).setup();
        // The flagged app is built once, and the test waits until publication 10042 is in the
        // database. This way the reader can list the magazine when it builds its sections.
        ApiServerRule.idleUntil(() -> PublicationHelper.publicationForPublicationId(10042, ctx) != null);
        openReader(0, MultiDaySupplements.class);
        // The fourth entry appears only because the flag is forced on.
        assertEquals(Arrays.asList("VOORPAGINA", "BINNENLAND", "SPORT", "Magazine"), sections());

        choose(3);
        // The switch to the magazine completes asynchronously, so the test waits for the new
        // publication id and then gives its first page 500 ms to render.
        ApiServerRule.idleUntil(() -> reader.getPublication().getPublicationID() == 10042);
        idle(500);
        assertEquals(Arrays.asList("1"), shownPages());
        // Package 1004 is still not downloaded: the magazine is read without downloading its
        // edition.
        assertEquals(false, ContentPackageHelper.contentPackageForContentPackageId(1004, ctx).getContentPackageDownloaded());
        ListView menu = activity.findViewById(R.id.left_drawer);
        // Side-menu row 3 holds a horizontal scroll view whose first child is the strip of covers;
        // the magazine is the second cover.
        ViewGroup strip = (ViewGroup) ((ViewGroup) menu.getAdapter().getView(3, null, menu).findViewById(R.id.horizontalScrollView)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Magazine", ((TextView) strip.getChildAt(1).findViewById(R.id.txtCoverLabel)).getText().toString());

        strip.getChildAt(1).performClick();
        // The cover click starts the main activity for publication 10042.
        assertEquals(10042, started(SideMenuMainActivity.class).getLongExtra(SideMenuMainActivity.EXTRA_PUBLICATION_ID, 0));
    }

    private TWWrappedDefaultSpinner spinner() {
        // Works only after openReader: before it, reader is null and this throws.
        return (TWWrappedDefaultSpinner) reader.getChildFragmentManager().findFragmentById(R.id.headerFragment).getView().findViewById(R.id.spinnerMore);
    }

    /** The names in the header's section list. */
    private List<String> sections() {
        // Each adapter item is a TWSpinnerMenuItem, whose menu name is the label shown.
        SpinnerAdapter sections = spinner().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sections.getCount(); i++) {
            names.add(((TWSpinnerMenuItem) sections.getItem(i)).getMenuName());
        }
        return names;
    }

    /** Chooses the section at this place of the header's list, as a user does. */
    private void choose(int position) {
        // A touch on the spinner comes first, so the selection follows a touch as it would when a
        // user opens the list.
        spinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // one selection, as the dropdown makes it (Robolectric's own would report it twice)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        spinner().setSelection(position);
        // The property is cleared right away, so later spinner selections in the run keep
        // Robolectric's default behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The section change posts work and may load pages, hence the 500 ms of looper time.
        idle(500);
    }

    @Test
    public void aSupplementChosenInTheDropdownIsDownloadedAndItsPagesTurn() throws Exception {
        openReader(0);
        // Position 2 is the optional Sport supplement 10012, which is downloaded when chosen; the
        // test waits until the reader has switched to it.
        choose(2);
        ApiServerRule.idleUntil(() -> reader.getPublication().getPublicationID() == 10012);
        idle(500);
        assertEquals(Arrays.asList("1"), shownPages());
        // The swipe must turn a page within the supplement, so the publication id is still 10012
        // afterwards.
        swipeToNextPage();
        idle(500);
        assertEquals(Arrays.asList("2"), shownPages());
        assertEquals(10012, reader.getPublication().getPublicationID());
    }

    @Test
    public void anArticleOpensInTheLightboxAndItsImagesInTheViewer() throws Exception {
        openReader(0);
        // A tap at 80% of page 1's height finds no article and shows a toast; the tap at 30% below
        // opens article 1001111.
        tapPage("1", 0.5f, 0.8f);
        assertEquals("No article found here", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        tapPage("1", 0.5f, 0.3f);
        TWArticleOverlayFragment lightbox = (TWArticleOverlayFragment) reader.getChildFragmentManager().findFragmentByTag("article_overlay");
        assertTrue(lightbox.getDialog().isShowing());
        assertEquals("Voorpagina", ((android.widget.TextView) lightbox.getView().findViewById(R.id.txtCategory)).getText().toString());
        android.webkit.WebView page = (android.webkit.WebView) lightbox.getView().findViewById(R.id.webView1);
        // The HTML given to loadDataWithBaseURL must name both photos, including the second one
        // that ReaderJobs added for this article.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Voorpagina: nieuws van pagina 1") && html.contains("Artikel 1001111 van Gazet Antwerpen"));
        assertTrue(html.contains("10011112.jpg") && html.contains("10011114.jpg"));

        // an alert of another script on the page is no image index
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "advert", new android.webkit.JsResult(r -> { }));
        // the page reports a tap on its second image
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "1", new android.webkit.JsResult(r -> { }));
        // Only the numeric alert starts the viewer, and its value becomes open_index.
        Intent intent = started(TWImageViewerActivity.class);
        assertEquals(1, intent.getIntExtra("open_index", -1));
        // The viewer is built from the very intent the lightbox produced, so it receives the same
        // extras.
        TWImageViewerActivity viewer = org.robolectric.Robolectric.buildActivity(TWImageViewerActivity.class, intent).setup().get();
        idle(100);
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.imageViewPager);
        // Two images, opened at index 1 as requested.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Dragging from 10% to 90% of the width moves back one image, to index 0.
        swipe(pager, 0.1f, 0.9f);
        assertEquals(0, pager.getCurrentItem());
        ((TWImageViewerActivity.DSImageAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.imageView).performClick();
        assertTrue(viewer.isFinishing());
        // A tap on the image closes the viewer with RESULT_CLOSE.
        assertEquals(TWImageViewerActivity.RESULT_CLOSE, shadowOf(viewer).getResultCode());

        lightbox.dismiss();
        idle(100);
        // opened again, and closed before its adverts answer
        ApiServerRule.holdRequests();
        tapPage("1", 0.5f, 0.3f);
        lightbox = (TWArticleOverlayFragment) reader.getChildFragmentManager().findFragmentByTag("article_overlay");
        assertTrue(lightbox != null);
        lightbox.dismiss();
        idle(100);
        ApiServerRule.releaseRequests();
    }

    @Test
    public void withMultipleArticlesATapOnAPageWithoutArticlesShowsTheNoArticleImage() throws Exception {
        // Last page 2 opens on page "3", the advert page, which has no articles. The tap height
        // that finds an article on page 1 must give the toast here.
        openReader(2, MultipleArticles.class);
        tapPage("3", 0.5f, 0.3f);
        assertEquals("No article found here", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEnrichmentOpensItsWebPageOrItsImages() throws Exception {
        // the video enrichment as an .mp4 file: it plays in a video page
        String mp4 = server.getBaseUrl() + "Pages/video.mp4";
        // Enrichment item 10011113 is pointed at an .mp4 on the test server and saved before
        // openReader, so the reader reads the changed row.
        ContentItem video = ((TWApplication) ctx).daoSession.getContentItemDao().load(10011113L);
        video.setContentItemUrl(mp4);
        ((TWApplication) ctx).daoSession.getContentItemDao().update(video);
        openReader(0);
        tapEnrichmentBadge();
        // The web activity is built from the intent the badge tap started, and the HTML it loads
        // must embed a video tag with that source.
        TWWebviewActivity web = Robolectric.buildActivity(TWWebviewActivity.class, started(TWWebviewActivity.class)).setup().get();
        String page = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<video") && page.contains("<source src=\"" + mp4 + "\""));

        // The next page carries article 1001121, whose two online-image items were added in
        // ReaderJobs, so its badge opens a chooser listing both.
        swipeToNextPage();
        tapEnrichmentBadge();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(chooser).getView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Foto 10011214", ((ContentItem) list.getAdapter().getItem(1)).getTitle());
        // The click passes the view built by the adapter together with position and id 1, as a
        // real list click would.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = started(TWImageViewerActivity.class);
        ArrayList<TWContentItem> images = (ArrayList<TWContentItem>) intent.getSerializableExtra("images");
        assertEquals(2, images.size());
        // Choosing the second entry opens the viewer on both images; the second is the server's
        // cover image, marked as an online image.
        assertEquals(server.getBaseUrl() + "Cover/1001/100111.png", images.get(1).getContentItemUrl());
        assertTrue(images.get(1).isOnlineImage());
    }

    /** Drags the pager from one point to another, given as fractions of its width. */
    private static void swipe(android.view.View pager, float from, float to) {
        // The drag runs along the pager's vertical middle and starts and ends at the given
        // fractions of its width.
        float y = pager.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * pager.getWidth(), y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart. For example, from 0.1 to 0.9, step 5 puts x at (0.1 + 0.8 * 5
            // / 10) = 0.5 of the width.
            float x = (from + (to - from) * i / 10) * pager.getWidth();
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to * pager.getWidth(), y, 0));
        // A full second of looper time lets the page settle after the drag.
        idle(1000);
    }
}
