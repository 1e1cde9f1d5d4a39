/*
 * Robolectric tests of the live news screen, fed by the API server's news feed and advert. The
 * main test reaches the screen through the side menu's quick link. It checks the list rows and the
 * advert row, then opens an article in the detail pager and goes back, and the list still comes
 * back after the activity is recreated. Two shorter tests cover the adapter's rule that the advert
 * row needs two articles before it, and the toast shown without a network.
 */
package com.ixtazo.twpublishing.ui.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.adapter.TWLiveNewsAdapter;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.ui.TWLiveNewOverviewFragment;
import com.ixtazo.twpublishing.ui.TWLiveNewsActivity;
import com.ixtazo.twpublishing.ui.TWLiveNewsDetailFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The live news overlay against the API stand-in's feed and advert.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LiveNewsOverlayTest {

    /**
     * Serves the news feed and the advert that the list rows are built from.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    @Test
    public void quickLinkOpensTheNewsWithTheAdvertAndTheTappedArticle() throws Exception {
        // the side menu's last row, the quick link
        SideMenuMainActivity home = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        ListView sideMenu = (ListView) home.findViewById(R.id.left_drawer);
        // The quick link is the side menu's last row; its title is checked before it is clicked.
        int quickLink = sideMenu.getCount() - 1;
        assertEquals(home.getString(R.string.news_updates), ((SideMenuObject) sideMenu.getItemAtPosition(quickLink)).mTitle);
        // Clicking by position with a null view goes straight to the list's item listener.
        sideMenu.performItemClick(null, quickLink, quickLink);
        Intent started;
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(TWLiveNewsActivity.class.getName()));
        // The controller is kept so that the activity can be recreated at the end of the test.
        ActivityController<TWLiveNewsActivity> controller = Robolectric.buildActivity(TWLiveNewsActivity.class, started).setup();
        final TWLiveNewsActivity activity = controller.get();
        final TWLiveNewOverviewFragment overview = (TWLiveNewOverviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayoutContainer);
        // the feed's eight items, newest first and the one without a date last without its time,
        // and the advert row at position 2
        ApiServerRule.idleUntil(() -> overview.getListAdapter() != null && ((TWLiveNewsAdapter) overview.getListAdapter()).isAdvertiseLoaded());
        ListView list = overview.getListView();
        TWLiveNewsAdapter adapter = (TWLiveNewsAdapter) list.getAdapter();
        // The eight feed items plus one advert row give nine rows.
        assertEquals(9, adapter.getCount());
        assertEquals("Schools test a four-day week", adapter.getItem(1).getTitle());
        // The newest item's subtitle is its time followed by " uur".
        assertEquals("17:30 uur", ((TextView) adapter.getView(0, null, list).findViewById(R.id.txtSubTitle)).getText().toString());
        View undated = adapter.getView(8, null, list);
        assertEquals("Harbour fair opens on Sunday", ((TextView) undated.findViewById(R.id.txtTitle)).getText().toString());
        // The undated item comes last, in row 8, with an empty subtitle.
        assertEquals("", ((TextView) undated.findViewById(R.id.txtSubTitle)).getText().toString());
        // Row 2 is the advert, built around a WebView.
        assertTrue(((WebView) adapter.getView(2, null, list).findViewById(R.id.webview)) != null);

        // the advert row opens nothing
        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the advert row leaves the overview in place.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayoutContainer) instanceof TWLiveNewOverviewFragment);

        // the row below the advert opens the third article
        list.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        TWLiveNewsDetailFragment detail = (TWLiveNewsDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayoutContainer);
        ViewPager pager = (ViewPager) detail.getView().findViewById(R.id.livenewsViewPager);
        // Rows below the advert are one higher than their article index, so row 3 opens article 2
        // in the pager.
        assertEquals(2, pager.getCurrentItem());
        // The back button appears only while an article is open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveBackButton).getVisibility());
        assertTrue(shownArticle(detail, 2).contains("Ghent start-up builds a battery from salt"));

        // back returns to the list
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayoutContainer) instanceof TWLiveNewOverviewFragment);
        // Back puts the overview in place again and hides the back button.
        assertEquals(View.GONE, activity.findViewById(R.id.liveBackButton).getVisibility());
        // the detail's pages went with it: the overlay comes back after a rotation
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the container still holds the overview and not the detail.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentLayoutContainer) instanceof TWLiveNewOverviewFragment);
    }

    @Test
    public void advertRowNeedsTwoArticlesBeforeIt() throws Exception {
        TWLiveNewsActivity activity = Robolectric.buildActivity(TWLiveNewsActivity.class).setup().get();
        ArrayList<TWNewsArticle> one = new ArrayList<TWNewsArticle>();
        one.add(new TWNewsArticle());
        one.get(0).setTitle("Only news");
        // The adapter is built directly from a one-article list, without the feed.
        final TWLiveNewsAdapter adapter = new TWLiveNewsAdapter(activity, R.layout.livenews_row_layout, one);
        ApiServerRule.idleUntil(adapter::isAdvertiseLoaded);
        // Even once the advert has loaded the count stays 1, because the advert row needs two
        // articles before it.
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void saysSoWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the screen toasts news_no_internet during setup, so nothing
        // has to be waited for.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(TWLiveNewsActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.news_no_internet), ShadowToast.getTextOfLatestToast());
    }

    /** The page that the detail's pager shows for the article at that index. */
    private static String shownArticle(TWLiveNewsDetailFragment detail, int index) {
        for (Fragment page : detail.getChildFragmentManager().getFragments()) {
            // Pager pages are matched by their "position" argument, since the child manager's list
            // does not follow page order.
            if (page.getArguments().getInt("position") == index) {
                // Returns the HTML that the page last gave to loadDataWithBaseURL.
                return shadowOf((WebView) page.getView().findViewById(R.id.pagePreview)).getLastLoadDataWithBaseURL().data;
            }
        }
        // An empty string means no page for that index exists yet.
        return "";
    }
}
