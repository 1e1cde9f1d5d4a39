/*
 * Exercises the live-news home under Robolectric, using a launcher subclass that reports home
 * style 5. Before each test a download token and a stored edition are set up, and the activity is
 * built and run until the phone home fragment fills the content frame. The tests drive the home
 * grid and the side menu with simulated clicks. They then check which fragment replaced the
 * content, which URLs the recording web view was asked to load, and which activities were started
 * with which extras. URLS is a static list shared by every test, so each start empties it first.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import static com.ixtazo.twpublishing.ui.to.HtmlPages.RecordingWebView.URLS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.HtmlPages;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The live-news home (home style 5) and its menu, the live-news edition on the device and the
 * editions from the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = HtmlPages.RecordingWebView.class)
public class LiveNewsHomeTest {

    /** The launcher built with home style 5. */
    public static class LiveNewsHome extends SideMenuMainActivity {
        @Override
        protected int getHomeStyle() {
            // The shared launcher reads this value to pick its home and menu, and 5 is the style
            // every test here relies on.
            return 5;
        }
    }

    /**
     * Answers the app's API requests during each test; its static idleUntil runs the looper until
     * a condition holds.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private SideMenuMainActivity activity;
    private FragmentManager fm;

    @Before
    public void startHome() throws Exception {
        // URLS is static and keeps growing across tests, so it is emptied here. Otherwise a
        // contains check could pass on a URL loaded in an earlier test.
        URLS.clear();
        // The token and the stored edition are put in place before the activity is built, so its
        // first load already sees them.
        TWPreferencesHelper.setDownloadToken(context, "TWPANTWERP01");
        HtmlPages.storeDownloadedEdition();
        activity = Robolectric.buildActivity(LiveNewsHome.class).setup().get();
        fm = activity.getSupportFragmentManager();
        // The home fragment arrives asynchronously, so the looper runs until it fills the content
        // frame; the tests below cast it without a check.
        ApiServerRule.idleUntil(() -> fm.findFragmentById(R.id.content_frame) instanceof FTPhoneHomeFragment);
    }

    private String categoryPage(String category) {
        File index = new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(context, 1001), "index_phone.html");
        return "file://" + index.getAbsolutePath() + "#package/1001/pub/10013/category/" + category;
    }

    @Test
    public void homeShowsTheSixCategoriesAndACategoryItsPage() {
        FTPhoneHomeFragment home = (FTPhoneHomeFragment) fm.findFragmentById(R.id.content_frame);
        GridView grid = (GridView) home.getView().findViewById(R.id.gridview);
        ListAdapter cells = grid.getAdapter();
        List<String> names = new ArrayList<String>();
        // Each cell's view is built from the adapter to read its label, so the assertion checks
        // both the number of cells and their order.
        for (int i = 0; i < cells.getCount(); i++) {
            names.add(((TextView) cells.getView(i, null, grid).findViewById(R.id.ftCategoryName)).getText().toString());
        }
        assertEquals(Arrays.asList("Politics", "Business", "Current Affairs", "Art & living", "Innovation", "Education"), names);
        // update() must install a new adapter rather than refresh the old one; assertNotSame
        // compares by identity.
        home.update();
        assertNotSame(cells, grid.getAdapter());

        // Position 1 is the second cell, which the list just checked shows is Business.
        grid.performItemClick(null, 1, 1);
        // The fragment transaction and the page load are posted to the main looper, so it is
        // drained before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof FTLiveNewsCategoryFragment);
        // Passing URLS.toString() as the message shows every recorded URL if the expected one is
        // missing.
        assertTrue(URLS.toString(), URLS.contains(categoryPage("business")));
        assertEquals("Business", activity.getTitle());
    }

    @Test
    public void menuOpensHomeCategoryNewspaperArchiveAndSettings() {
        ListView menu = ((FTPhoneMenuFragment) fm.findFragmentById(R.id.live_news_menu_frame)).getListView();
        // Menu row 6 is expected to lead to the Innovation category page.
        menu.performItemClick(null, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(URLS.toString(), URLS.contains(categoryPage("innovation")));

        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof FTPhoneHomeFragment);
        assertNull(fm.findFragmentByTag("test"));

        // the newspaper: the edition in the replica reader
        menu.getAdapter().getView(9, null, menu).performClick();
        // getNextStartedActivity removes the intent it returns, so each later check sees only what
        // the most recent click started.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(1001L, reader.getLongExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 0));
        assertEquals(10011L, reader.getLongExtra(SideMenuMainActivity.EXTRA_PUBLICATION_ID, 0));
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), reader.getIntExtra(SideMenuMainActivity.EXTRA_OPEN_MODE, -1));

        // Row 11 starts the preferences activity, which is recorded at once, so no looper idle is
        // needed before the check.
        menu.getAdapter().getView(11, null, menu).performClick();
        assertEquals(TWPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Row 10 shows the archive as a fragment tagged "phone_archive" through a posted
        // transaction, so the looper is idled first.
        menu.getAdapter().getView(10, null, menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fm.findFragmentByTag("phone_archive"));
    }
}
