/*
 * Exercises the phone archive screens against the API server rule. A subscriber is signed in and
 * placed in the Antwerpen region with 1001 as the current edition. The list archive and the tabbed
 * archive are then used to download, open and delete edition 1002. tapOpens and delete pair a
 * gesture with a check on what follows: the intent the home starts next, or the stored downloaded
 * flag, polled with idleUntil. The last test shows that a signed-out tap on a side-menu edition
 * starts the login screen, and that a LOGIN_OK result carries on with the same edition.
 */
package com.ixtazo.twpublishing.ui.phone;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.homeInRegion;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.idle;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.layout;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.longPress;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.nextStarted;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.tapItem;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TabletScreens;
import com.ixtazo.twpublishing.ui.to.DSAArchivePhoneFragment;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The phone archive, as a list and tabbed (the shipped configuration), for a subscriber of the
 * region: the region's five editions, 1001 the newest; and the side menu's editions, whose sign-in
 * is the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PhoneArchiveTest {

    /**
     * The rule serves the requests these screens make and gives the base URL used to check the
     * reported openings.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private SideMenuMainActivity subscriberHome() throws Exception {
        // Signing in before the home is built makes the archive treat the user as a subscriber.
        ApiServerRule.signIn(context, "anna@example.org", "anna-pass");
        return homeInRegion("TWPANTWERP01", "Antwerpen", 1001).get();
    }

    private boolean downloaded(long contentPackageId) {
        Boolean downloaded = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, context).getContentPackageDownloaded();
        // The stored flag is a nullable Boolean, and null counts as not downloaded.
        return downloaded != null && downloaded;
    }

    /** Taps the row: it downloads the edition or opens it, and the reader opens on it. */
    private void tapOpens(SideMenuMainActivity home, AbsListView list, int position, long contentPackageId) throws Exception {
        // The first tap downloads and a later tap opens the stored copy. Either way the home must
        // start a SideMenuMainActivity carrying the package id. A missing extra reads as 0 and
        // fails the check.
        tapItem(list, position);
        assertEquals(contentPackageId, nextStarted(home, SideMenuMainActivity.class)
                .getLongExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 0));
    }

    /** Long-presses the row and deletes its edition from the contextual bar. */
    private void delete(SideMenuMainActivity home, AbsListView list, int position, int deleteItem, long contentPackageId) throws Exception {
        layout(home);
        longPress(list, position);
        tapMenuItem(home, deleteItem);
        // The deletion takes effect after the menu tap, so the flag is polled until it clears.
        idleUntil(() -> !downloaded(contentPackageId));
    }

    @Test
    public void listArchiveDownloadsOpensAndDeletes() throws Exception {
        SideMenuMainActivity home = subscriberHome();
        // The list fragment is put into content_frame directly, without going through the side
        // menu. commitNow makes its list exist before findViewById runs.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TWArchiveListFragment()).commitNow();
        ListView list = home.findViewById(android.R.id.list);
        assertEquals(5, list.getCount());

        // Row 1 is edition 1002. Tapping it twice covers the download and then the opening of the
        // stored copy.
        tapOpens(home, list, 1, 1002);
        assertTrue(downloaded(1002));
        tapOpens(home, list, 1, 1002);
        delete(home, list, 1, R.id.cab_action_delete, 1002);
    }

    @Test
    public void aDownloadGoingOnAfterTheListHasGoneIsStored() throws Exception {
        SideMenuMainActivity home = subscriberHome();
        TWArchiveListFragment archive = new TWArchiveListFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, archive).commitNow();
        ListView list = home.findViewById(android.R.id.list);
        // The row is clicked by position without a laid-out view. leaveWhileDownloading then takes
        // the screen away mid-download, and the edition must still end up stored.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        PhoneScreens.leaveWhileDownloading(home, archive);
        assertTrue(downloaded(1002));
    }

    @Test
    public void tabbedArchiveDownloadsOpensAndDeletes() throws Exception {
        SideMenuMainActivity home = subscriberHome();
        ListView sideMenu = home.findViewById(R.id.left_drawer);
        int archiveRow = 0;
        // The archive row is found by its localized title, not by a fixed position in the menu.
        while (!home.getString(R.string.archive).equals(((SideMenuObject) sideMenu.getItemAtPosition(archiveRow)).mTitle)) {
            archiveRow++;
        }
        tapItem(sideMenu, archiveRow);
        idle();
        layout(home);
        idle();
        DSAArchivePhoneFragment archive = (DSAArchivePhoneFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The grid sits in the first child fragment of the tabbed archive, not in the archive's
        // own view.
        AbsListView grid = archive.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.gridview);
        assertEquals(5, grid.getCount());

        tapOpens(home, grid, 1, 1002);
        assertTrue(downloaded(1002));
        tapOpens(home, grid, 1, 1002);
        // the server hears of both openings
        TabletScreens.openingsReported(server.getBaseUrl(), 1002, 10021, 2);
        // The tabbed archive's delete action uses menu_delete, unlike cab_action_delete in the
        // list's contextual bar.
        delete(home, grid, 1, R.id.menu_delete, 1002);
        assertFalse(downloaded(1002));
    }

    @Test
    public void sideMenuEditionAsksSignInWithTheLoginScreenThenDownloadsAndOpens() throws Exception {
        TabletScreens.inRegion(context, "TWPANTWERP01", "Antwerpen");    // the side menu lists the stored editions
        // No one is signed in here, so tapping an edition must lead to the login screen.
        SideMenuMainActivity home = homeInRegion("TWPANTWERP01", "Antwerpen", 1001).get();
        ListView sideMenu = home.findViewById(R.id.left_drawer);
        // Side-menu row 1 holds the horizontal strip of editions. The second view in the strip's
        // first child is the one for edition 1002, as the login intent's extra confirms.
        HorizontalScrollView lastEditions = sideMenu.getAdapter().getView(1, null, sideMenu).findViewById(R.id.horizontalScrollView);
        ((ViewGroup) lastEditions.getChildAt(0)).getChildAt(1).performClick();
        idle();

        Intent login = nextStarted(home, TWPhoneLoginActivity.class);
        assertEquals(1002, login.getLongExtra("contentPackageId", 0));
        // The login screen is never built. The sign-in happens on the rule, and the home is handed
        // LOGIN_OK with no data, after which it starts the reader for the same package.
        ApiServerRule.signIn(context, "anna@example.org", "anna-pass");
        shadowOf(home).receiveResult(login, TWPhoneLoginActivity.LOGIN_OK, null);
        assertEquals(1002, nextStarted(home, SideMenuMainActivity.class).getLongExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 0));
    }
}
