/*
 * Drives the landscape tablet reader through the helpers inherited from ReaderJobs and checks what
 * it shows: the pages on screen, the bottom-bar entry that is marked, the stored last page, the
 * header's section labels, the page-mode button, the article lightbox and the supplements flow.
 * Each test opens the reader on a page index and acts through clicks, broadcasts or configuration
 * changes. It then calls idle so queued work settles before asserting. The private helpers read
 * the header fragment's catLayout children and the latest alert dialog's list. They also build the
 * supplements activity the reader started, and answer() feeds that activity's result back into the
 * reader.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.component.reader.ReaderDataManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.TWDownloadEditionDialogFragment;
import com.ixtazo.twpublishing.ui.flanderstoday.LiveNewsHomeTest;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The reader on a tablet in landscape: two pages side by side, the cover alone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class TabletReaderTest extends ReaderJobs {

    /**
     * Opening on index 1 lands on the spread of pages 2 and 3, with bottom-bar entry 1 marked. A
     * page-update broadcast then moves the reader to the cover, which is shown alone at entry 0.
     * lastPage follows each move, so the position is kept as the user pages.
     */
    @Test
    public void opensOnTheLastPageReadKeepsThePageAndGoesHome() throws Exception {
        openReader(1);
        assertEquals(Arrays.asList("2", "3"), shownPages());
        assertEquals(1, markedInBottomBar());

        // The broadcast carries 100111 and the reader answers by showing page "1". idle(100) lets
        // the broadcast be handled before the checks.
        TWHybridReaderFragment.broadcastUpdatePage(ctx, 100111);
        idle(100);
        assertEquals(Arrays.asList("1"), shownPages());
        assertEquals(0, markedInBottomBar());
        assertEquals(0, lastPage());

        swipeToNextPage();
        assertEquals(Arrays.asList("2", "3"), shownPages());
        assertEquals(1, lastPage());

        // Home in the action bar finishes the reader activity instead of moving within it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /**
     * The main paper has three sections. Clicking BINNENLAND jumps to its first page, which sits
     * in the 2-3 spread. The header then reports its current category in mixed case
     * ("Binnenland"), while the label is upper case.
     */
    @Test
    public void theHeaderListsTheSectionsAndAChoiceOpensItsFirstPage() throws Exception {
        openReader(0);
        assertEquals(Arrays.asList("VOORPAGINA", "BINNENLAND", "BIJLAGEN"), sections());
        section("BINNENLAND").performClick();
        idle(100);
        assertEquals(Arrays.asList("2", "3"), shownPages());
        assertEquals(1, markedInBottomBar());
        assertEquals("Binnenland", ((TWHeaderBaseFragment) reader.getChildFragmentManager().findFragmentById(R.id.headerFragment)).getCurrentCategory());
    }

    @Test
    public void inLandscapeAnAdTakesTheNumberOfThePageBeforeItOnceAndAFirstPageAdKeepsItsOwn() throws Exception {
        // The cover is re-categorised as an ad and written back through the DAO before the reader
        // opens, so the numbering the reader derives sees it.
        PublicationPage cover = PublicationHelper.publicationForPublicationId(10011, ctx).getPages().get(0);
        cover.setPageCategory("Ad");
        ((TWApplication) ctx).daoSession.getPublicationPageDao().update(cover);
        openReader(0);
        // These are the page numbers in reader order, with the ad cover in the paper.
        assertEquals(Arrays.asList(1, 3, 2, 4, 5, 6, 7), pageNumbers());
        // Turning to portrait and back rebuilds the screen twice. Getting the same list afterwards
        // shows the renumbering is not applied again on each rebuild.
        for (String turn : Arrays.asList("+port", "+land")) {
            RuntimeEnvironment.setQualifiers(turn);
            controller.configurationChange();
            idle(100);
        }
        assertEquals(Arrays.asList(1, 3, 2, 4, 5, 6, 7), pageNumbers());
    }

    /** The numbers of the main paper's pages, in the reader's order. */
    private List<Integer> pageNumbers() {
        // The numbers come from ReaderDataManager's singleton list for publication 10011, so they
        // reflect what the reader computed for the main paper.
        List<Integer> numbers = new ArrayList<>();
        for (PublicationPage page : ReaderDataManager.getInstance().getContentPackagePublicationPages(10011)) {
            numbers.add(page.getPageNumber());
        }
        return numbers;
    }

    /**
     * In landscape the btnPageMode button is visible. Its content description changes between "One
     * page" and "Two pages" as the stored replica page mode goes from 0 to 1.
     */
    @Test
    public void theSinglePageOrSpreadModeSwitches() throws Exception {
        openReader(1);
        View button = header().findViewById(R.id.btnPageMode);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("One page", button.getContentDescription());

        // Switching to mode 1 keeps the same 2-3 spread on screen.
        button.performClick();
        idle(100);
        assertEquals(1, TWPreferencesHelper.getReplicaPageMode(ctx));
        assertEquals("Two pages", button.getContentDescription());
        assertEquals(Arrays.asList("2", "3"), shownPages());

        // Switching back stores 0 again and keeps both the spread and last page 1. The badge then
        // still opens the chooser with page 2's two enrichments.
        button.performClick();
        idle(100);
        assertEquals(0, TWPreferencesHelper.getReplicaPageMode(ctx));
        assertEquals(Arrays.asList("2", "3"), shownPages());
        assertEquals(1, lastPage());
        tapEnrichmentBadge();
        assertEquals(2, enrichmentChoices());
    }

    @Test
    public void reopensOnTheSpreadOfTheLastPageAndAfterTurningBackToLandscapeEachBadgeOpensItsPage() throws Exception {
        // Index 2 also lands on the 2-3 spread, the spread that page 3 shares with page 2.
        openReader(2);
        assertEquals(Arrays.asList("2", "3"), shownPages());

        // The page mode is toggled and the screen is turned to portrait and back. The reader must
        // come back on the same spread with its badges still opening their page's enrichments.
        header().findViewById(R.id.btnPageMode).performClick();
        idle(100);
        for (String turn : Arrays.asList("+port", "+land")) {
            RuntimeEnvironment.setQualifiers(turn);
            controller.configurationChange();
            idle(100);
        }
        assertEquals(Arrays.asList("2", "3"), shownPages());
        // the first badge of the spread is page 2's: article 1001121's two photos
        tapEnrichmentBadge();
        assertEquals(2, enrichmentChoices());
    }

    @Test
    public void inTwoPageModeTheSpreadHoldsThePageAndABadgeOpensThatPagesEnrichment() throws Exception {
        // Mode 1 is stored before opening, so the reader starts in two-page mode. On the way in,
        // bottom-bar entry 2 is marked. After leaving for the cover and coming back through
        // BINNENLAND, the same spread is marked as entry 1.
        TWPreferencesHelper.setReplicaPageMode(1, ctx);
        openReader(2);
        assertEquals(Arrays.asList("2", "3"), shownPages());
        assertEquals(2, markedInBottomBar());

        section("VOORPAGINA").performClick();
        idle(100);
        assertEquals(Arrays.asList("1"), shownPages());
        section("BINNENLAND").performClick();
        idle(100);
        assertEquals(Arrays.asList("2", "3"), shownPages());
        assertEquals(1, markedInBottomBar());
        tapEnrichmentBadge();
        assertEquals(2, enrichmentChoices());
    }

    @Test
    public void aTapOnAnArticleOpensTheLightboxElseTheNoArticleImage() throws Exception {
        openReader(1);
        // A tap at 0.5 and 0.3 on page 3 hits no article and shows the toast. The same spot on
        // page 2 opens the article overlay as a dialog whose category reads "Binnenland".
        tapPage("3", 0.5f, 0.3f);
        assertEquals("No article found here", ShadowToast.getTextOfLatestToast());

        tapPage("2", 0.5f, 0.3f);
        TWArticleOverlayFragment lightbox = (TWArticleOverlayFragment) reader.getChildFragmentManager().findFragmentByTag("article_overlay");
        assertTrue(lightbox.getDialog().isShowing());
        assertEquals("Binnenland", ((TextView) lightbox.getView().findViewById(R.id.txtCategory)).getText().toString());
    }

    @Test
    public void theSupplementsEntryListsThemAndAChoiceIsDownloadedThenOpened() throws Exception {
        openReader(0);
        // BIJLAGEN starts the supplements screen instead of turning a page. The first row is the
        // Sport supplement, offered for download.
        section("BIJLAGEN").performClick();
        ListView list = supplements();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sport", ((TextView) row.findViewById(R.id.supplementName)).getText().toString());
        assertEquals("Download", ((TextView) row.findViewById(R.id.supplementAction)).getText().toString());
        list.performItemClick(row, 0, 0);
        answer(list);
        // The download dialog fragment does not exist right after answer(), so the test polls
        // until it is attached.
        idleUntil(() -> reader.getChildFragmentManager().findFragmentByTag("new_edition_dialog") != null);
        ((TWDownloadEditionDialogFragment) reader.getChildFragmentManager().findFragmentByTag("new_edition_dialog"))
                .getView().findViewById(R.id.downloadEditionButton).performClick();
        // Waits until the download is done and the reader has switched to supplement 10012. Its
        // header then lists its own sections plus NEWSPAPER to return to the paper.
        idleUntil(() -> reader.getPublication().getPublicationID() == 10012);
        idle(100);
        assertEquals(Arrays.asList("BINNENLAND", "ECONOMIE", "NEWSPAPER", "BIJLAGEN"), sections());
        assertEquals(Arrays.asList("1"), shownPages());

        // back to the paper, then the downloaded supplement from the list again
        section("NEWSPAPER").performClick();
        idle(100);
        assertEquals(10011, reader.getPublication().getPublicationID());
        section("BIJLAGEN").performClick();
        list = supplements();
        row = list.getAdapter().getView(0, null, list);
        // Once downloaded, the row's action reads Read, and choosing it opens 10012 straight away
        // without the download dialog.
        assertEquals("Read", ((TextView) row.findViewById(R.id.supplementAction)).getText().toString());
        list.performItemClick(row, 0, 0);
        answer(list);
        idle(100);
        assertEquals(10012, reader.getPublication().getPublicationID());
    }

    @Test
    public void theLiveNewsBrandShowsItsHeaderWithTheSectionsOnTheUnknownCategoryBackground() throws Exception {
        // With the live-news home class the header keeps the same three sections. Every label uses
        // the unknown-category drawable: the active variant for the current section VOORPAGINA,
        // and the plain one for the others.
        openReader(0, LiveNewsHomeTest.LiveNewsHome.class);
        assertEquals(Arrays.asList("VOORPAGINA", "BINNENLAND", "BIJLAGEN"), sections());
        assertEquals(R.drawable.header_categoryunknown_active, shadowOf(section("VOORPAGINA").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.header_categoryunknown, shadowOf(section("BINNENLAND").getBackground()).getCreatedFromResId());
    }

    private View header() {
        // Looks the header fragment up again on each call, so it follows the fragment the reader
        // currently holds.
        return reader.getChildFragmentManager().findFragmentById(R.id.headerFragment).getView();
    }

    private List<String> sections() {
        // Reads the labels in display order from catLayout. Every child is cast to TextView, so
        // any other kind of child would throw ClassCastException.
        ViewGroup labels = (ViewGroup) header().findViewById(R.id.catLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < labels.getChildCount(); i++) {
            names.add(((TextView) labels.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private View section(String name) {
        ViewGroup labels = (ViewGroup) header().findViewById(R.id.catLayout);
        // Finds the label by its index in sections(). An unknown name gives -1, getChildAt then
        // returns null, and the caller's click fails with NullPointerException.
        return labels.getChildAt(sections().indexOf(name));
    }

    /** The number of enrichments that the chooser offers (those of article 1001121, page 2). */
    private int enrichmentChoices() {
        // Counts the rows of the newest AlertDialog's list. It has to run right after the badge
        // tap, before any other dialog becomes the latest.
        return ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter().getCount();
    }

    /** The list of the supplements screen that the reader started. */
    private ListView supplements() {
        // started() yields the intent the reader launched. A supplements activity is built and set
        // up from that intent, because Robolectric records started activities without running
        // them.
        Intent intent = started(TWSupplementsActivity.class);
        return (ListView) Robolectric.buildActivity(TWSupplementsActivity.class, intent).setup().get().findViewById(android.R.id.list);
    }

    /** Hands the supplements screen's answer to the reader, as Android does once it closes. */
    private void answer(ListView list) {
        // The list's context is the supplements activity itself. Its result code and result intent
        // are replayed into the reader through the shadow, as the answer the reader would receive.
        TWSupplementsActivity supplements = (TWSupplementsActivity) list.getContext();
        shadowOf(activity).receiveResult(supplements.getIntent(), shadowOf(supplements).getResultCode(), shadowOf(supplements).getResultIntent());
    }
}
