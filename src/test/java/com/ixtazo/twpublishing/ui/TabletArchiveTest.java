/*
 * Drives the tablet archive against the test server of ApiServerRule. There are two archives: the
 * grid of TWHomeArchiveSplitActivity and the archive dialog that SideMenuMainActivity opens. Most
 * tests first call inRegion to store a region and its fetched editions, then build the activity,
 * tap a cell, and sign in through the login dialog. They then wait with TabletScreens for the
 * reader to start with the expected publication. Openings are checked by asking the same server
 * how many it has counted, and deletion by counting what is left in the DAOs.
 */
package com.ixtazo.twpublishing.ui;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static com.ixtazo.twpublishing.ui.TabletScreens.idle;
import static com.ixtazo.twpublishing.ui.TabletScreens.inRegion;
import static com.ixtazo.twpublishing.ui.TabletScreens.readerOpens;
import static com.ixtazo.twpublishing.ui.TabletScreens.signInWithDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.to.DSAArchiveDialogFragment;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The tablet's archive: the grid beside the cover (home style 2, TWArchiveFragment) and the
 * archive dialog of the cover home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletScreens.TABLET)
public class TabletArchiveTest {

    /**
     * getBaseUrl gives the address of the server the app's requests go to, which is also where the
     * tests read the opening count.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The region and its editions are stored before the activity is built, so the grid loads them
     * on its first start. idle then runs the work posted to the main looper.
     */
    private TWHomeArchiveSplitActivity archiveBesideCover() throws Exception {
        inRegion(context, "TWPANTWERP01", "Antwerpen");
        TWHomeArchiveSplitActivity home = Robolectric.buildActivity(TWHomeArchiveSplitActivity.class).setup().get();
        idle();
        return home;
    }

    /**
     * Searches the grid's items in order for the package id. If none matches it throws
     * AssertionError, so a missing edition fails at once instead of yielding -1.
     */
    private static int position(GridView grid, long contentPackageId) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ContentPackage) grid.getItemAtPosition(i)).getContentPackageID() == contentPackageId) {
                return i;
            }
        }
        throw new AssertionError("no cell for " + contentPackageId);
    }

    private static void tap(GridView grid, int position) {
        // The cell view is built fresh from the adapter and handed to performItemClick along with
        // its position and item id. That call runs the grid's item-click listener as a real tap
        // would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void anEditionTheUserMayNotReadAsksSignInThenDownloadsWithProgressAndOpens() throws Exception {
        TWHomeArchiveSplitActivity home = archiveBesideCover();
        final GridView grid = home.findViewById(R.id.gridview);
        final int cell = position(grid, 1002);
        tap(grid, cell);
        signInWithDialog(home);

        // the cell shows the download's progress while it runs, also once the reader has opened
        // on the first pages
        final List<Integer> progressInCell = new ArrayList<Integer>();
        // Progress is only recorded here while the latest toast is the "open newspaper" text, that
        // is, after the reader has started on the first pages.
        final List<Integer> progressOnceOpened = new ArrayList<Integer>();
        // On each data-set change, the observer rebuilds the cell's view and records the bar's
        // progress, or -1 once the bar is hidden.
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ProgressBar bar = grid.getAdapter().getView(cell, null, grid).findViewById(R.id.progressDownload);
                progressInCell.add(bar.getVisibility() == View.VISIBLE ? bar.getProgress() : -1);
                if (bar.getVisibility() == View.VISIBLE && home.getString(R.string.progress_open_newspaper).equals(ShadowToast.getTextOfLatestToast())) {
                    progressOnceOpened.add(bar.getProgress());
                }
            }
        });
        readerOpens(home, 1002, 10021);
        // A -1 means the bar has gone, so the download has finished.
        idleUntil(() -> progressInCell.contains(-1));
        // The whole recorded list goes into the message so a failure shows what the cell
        // displayed.
        assertFalse(progressInCell.toString(), progressOnceOpened.isEmpty());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("login"));
        // 0 at the start, then rising, until the cell shows the edition as downloaded (-1)
        assertEquals(Integer.valueOf(0), progressInCell.get(0));
        // For example, with [0, 0, 35, 80, -1], the last 0 is at index 1 and -1 is at index 4, and
        // 4 > 2. So at least one rising value must come between the last 0 and the finished state.
        assertTrue(progressInCell.toString(), progressInCell.indexOf(-1) > progressInCell.lastIndexOf(0) + 1);
        // The stored package must end up marked as downloaded.
        assertEquals(Boolean.TRUE, ContentPackageHelper.contentPackageForContentPackageId(1002, context).getContentPackageDownloaded());
        // the app tells the server of the opening
        TabletScreens.openingsReported(server.getBaseUrl(), 1002, 10021, 1);
    }

    /**
     * The banner's form is simulated by handing its WebViewClient a URL with an email query, where
     * %40 stands for @. The test then waits until the login dialog is no longer added.
     */
    @Test
    public void theLoginDialogsBannerFormWithAnEmailAloneIsSentAndClosesTheDialog() throws Exception {
        TWHomeArchiveSplitActivity home = archiveBesideCover();
        GridView grid = home.findViewById(R.id.gridview);
        tap(grid, position(grid, 1002));
        final TWLoginDialogFragment login = (TWLoginDialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
        WebView banner = login.getDialog().findViewById(R.id.aboBannerWebview);
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, server.getBaseUrl() + "Pages/banner.html?email=new%40example.org");
        idleUntil(() -> !login.isAdded());
    }

    @Test
    public void theGridFillsOnAFirstStartAndFollowsTheRegion() throws Exception {
        // inRegion is not called here, so the activity picks the region itself on a first start
        // and fetches its five editions.
        TWHomeArchiveSplitActivity home = Robolectric.buildActivity(TWHomeArchiveSplitActivity.class).setup().get();
        final GridView grid = home.findViewById(R.id.gridview);
        idleUntil(() -> grid.getCount() == 5);
        final Spinner regions = home.findViewById(R.id.home_region_spinner);
        idleUntil(() -> regions.getAdapter() != null && regions.getCount() == 3);
        // Choosing the second of the three regions must reload the grid with two editions, with
        // 1101 first.
        regions.setSelection(1);
        idleUntil(() -> grid.getCount() == 2 && position(grid, 1101) == 0);
    }

    @Test
    public void editionsCheckedInTheContextualBarAreDeleted() throws Exception {
        TWHomeArchiveSplitActivity home = archiveBesideCover();
        GridView grid = home.findViewById(R.id.gridview);
        // Package 1003 is tapped and opened so that its publication file exists before the
        // deletion.
        tap(grid, position(grid, 1003));    // free: downloaded without signing in, then opened
        readerOpens(home, 1003, 10031);
        assertTrue(PublicationHelper.publicationFilePathForPublicationID(10031, context).exists());

        // The cell is checked, then the looper is idled, so the contextual bar is there for
        // tapContextualItem to find its delete item.
        grid.setItemChecked(position(grid, 1003), true);
        idle();
        TabletScreens.tapContextualItem(home, R.id.menu_delete);
        // The downloaded flag turning false is the sign that the delete task has ended.
        idleUntil(() -> !ContentPackageHelper.contentPackageForContentPackageId(1003, context).getContentPackageDownloaded());
        // Deleting the package must also delete its publication's file.
        assertFalse(PublicationHelper.publicationFilePathForPublicationID(10031, context).exists());
        // its rows went in the same task, and the package stays listed, as not downloaded
        DaoSession session = ((TWApplication) context.getApplicationContext()).daoSession;
        // All counts go into one sum, so any leftover row fails the test. Only the publication
        // table is filtered by package 1003; the other tables must be empty as a whole.
        assertEquals(0, session.getPublicationPageDao().count() + session.getPublicationPageContentDao().count()
                + session.getContentDao().count() + session.getContentItemDao().count() + session.getContentPackagePublicationDao()
                .queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(1003)).count());
        // The deleted package must still be among the packages listed for the download token.
        assertTrue(ContentPackageHelper.getAllContentPackagesForDefaultDownloadToken(context).contains(
                ContentPackageHelper.contentPackageForContentPackageId(1003, context)));
    }

    @Test
    public void theArchiveDialogsTabsListTheEditionsAndATapSignsInWithTheLoginDialogReportsTheOpeningAndCloses() throws Exception {
        // inRegion overwrites the stored region, so Antwerpen ends up as the chosen region, with
        // the editions of both regions fetched.
        inRegion(context, "TWPGENT02", "Gent");
        inRegion(context, "TWPANTWERP01", "Antwerpen");
        SideMenuMainActivity home = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        TabletScreens.waitForCover(home);
        // The archive click handler is called directly, with no view.
        home.onArchiveClicked(null);
        idle();

        DSAArchiveDialogFragment archive = (DSAArchiveDialogFragment) home.getSupportFragmentManager().findFragmentByTag("archive_dialog");
        ViewPager pager = archive.getDialog().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(home.getString(R.string.archive_section_normal_publication), pager.getAdapter().getPageTitle(0));
        assertEquals(home.getString(R.string.archive_section_hors_series), pager.getAdapter().getPageTitle(1));
        List<Long> normal = new ArrayList<Long>();
        List<Long> extra = new ArrayList<Long>();
        // The first child fragment's grid fills the normal list and every other page fills the
        // extra list, each in the order its grid shows.
        for (Fragment page : archive.getChildFragmentManager().getFragments()) {
            GridView grid = page.getView().findViewById(R.id.gridview);
            for (int i = 0; i < grid.getCount(); i++) {
                (page == archive.getChildFragmentManager().getFragments().get(0) ? normal : extra)
                        .add(((ContentPackage) grid.getItemAtPosition(i)).getContentPackageID());
            }
        }
        // The normal tab keeps the grid's order (1004 before 1003), not the order of the ids.
        assertEquals("[1001, 1002, 1004, 1003, 1005]", normal.toString());
        assertEquals("[1101, 1102]", extra.toString());

        // The edition is tapped in the first tab, the one for normal editions.
        GridView grid = archive.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.gridview);
        tap(grid, position(grid, 1002));
        signInWithDialog(home);
        readerOpens(home, 1002, 10021);
        TabletScreens.openingsReported(server.getBaseUrl(), 1002, 10021, 1);
        // the dialog closes once the downloaded edition opens
        assertNull(home.getSupportFragmentManager().findFragmentByTag("archive_dialog"));
    }
}
