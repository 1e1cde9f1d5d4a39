/*
 * Runs the phone home activities from first start against the rule's API server: the side-menu
 * cover home, the HTML cover home and the live-news home. Without a region, each home starts
 * TWPhoneRegioActivity. chooseRegion launches that screen from the recorded intent, waits for its
 * three regions, taps the named one and waits for the screen to finish. Pausing and resuming then
 * brings the home back to show that region's cover. Other tests cover the region button, the
 * settings and help rows, the login behind the download button, and downloads or region choices
 * that outlive their screen.
 */
package com.ixtazo.twpublishing.ui.phone;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.homeInRegion;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.launch;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.nextStarted;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.tap;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.tapItem;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.waitForCover;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWHelpDialogActivity;
import com.ixtazo.twpublishing.ui.TWHomeNewsPaperActivity;
import com.ixtazo.twpublishing.ui.TabletScreens;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeFragment;
import com.ixtazo.twpublishing.ui.flanderstoday.LiveNewsHomeTest;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's cover home: first start, region choice, and downloading and opening the latest
 * edition; the first start of the HTML cover and live-news homes; the side menu's screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PhoneHomeTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Picks the region with this name in the region screen the activity started. */
    private void chooseRegion(SideMenuMainActivity home, String name) throws Exception {
        // The region screen is built from the intent the home recorded, because Robolectric
        // records started activities without running them.
        TWPhoneRegioActivity regio = launch(nextStarted(home, TWPhoneRegioActivity.class), TWPhoneRegioActivity.class);
        final ListView list = regio.findViewById(android.R.id.list);
        // The regions arrive from the server after setup, so this waits for an adapter holding
        // exactly three rows.
        idleUntil(() -> list.getAdapter() != null && list.getCount() == 3);
        // Taps every row whose name matches. An unknown name taps nothing, and the wait for the
        // screen to finish then never succeeds.
        for (int i = 0; i < list.getCount(); i++) {
            if (((TWRegio) list.getItemAtPosition(i)).getName().equals(name)) {
                tapItem(list, i);
            }
        }
        idleUntil(regio::isFinishing);
    }

    @Test
    public void firstStartAsksTheRegionThenShowsItsLatestCover() throws Exception {
        // setup() runs create, start and resume with no region stored, and the home starts the
        // region screen.
        ActivityController<SideMenuMainActivity> home = Robolectric.buildActivity(SideMenuMainActivity.class).setup();
        chooseRegion(home.get(), "Antwerpen");
        assertEquals("TWPANTWERP01", TWPreferencesHelper.getDownloadToken(context));

        // Pausing and resuming brings the home back to the foreground after the region screen,
        // where it loads the chosen region's cover.
        home.pause().resume();
        // 1001 is the newest edition of the region
        waitForCover(home.get(), 1001);
    }

    @Test
    public void htmlCoverHomeAsksTheRegionFirstThenShowsItsCover() throws Exception {
        ActivityController<TWHomeNewsPaperActivity> home = Robolectric.buildActivity(TWHomeNewsPaperActivity.class).setup();
        chooseRegion(home.get(), "Gent");
        home.pause().resume();
        // The HTML home shows its cover as an HtmlFragment in content_frame, loaded with Gent's
        // newest package 1101.
        idleUntil(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HtmlFragment);
        HtmlFragment cover = (HtmlFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(1101, cover.getArguments().getInt(HtmlFragment.HTML_CONTENTPACKAGE_ID));
    }

    @Test
    public void liveNewsHomeAsksTheRegionFirstAndFetchesItsEditionOnceSignedIn() throws Exception {
        ActivityController<LiveNewsHomeTest.LiveNewsHome> home = Robolectric.buildActivity(LiveNewsHomeTest.LiveNewsHome.class).setup();
        chooseRegion(home.get(), "Antwerpen");
        home.pause().resume();
        idleUntil(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FTPhoneHomeFragment);
        // signed out, the live-news edition is refused; signed in (in the settings), back home it comes
        idleUntil(() -> "download refused".equals(ShadowToast.getTextOfLatestToast()));
        // The sign-in happens outside the home and is expected to return null. The next resume is
        // what makes the home fetch the live-news edition again.
        assertNull(ApiServerRule.signIn(context, "anna@example.org", "anna-pass"));
        home.pause().resume();
        // Done once the main publication of the latest live-news package is stored.
        TabletScreens.idleLongUntil(() -> ContentPackageHelper.mainTOPublicationDownloaded(ContentPackageHelper.latestLiveNewsContentPackage(context), context));
    }

    @Test
    public void sideMenuOpensSettingsAndHelp() throws Exception {
        ActivityController<SideMenuMainActivity> home = homeInRegion("TWPANTWERP01", "Antwerpen", 1001);
        ListView menu = home.get().findViewById(R.id.left_drawer);
        // The settings and help rows are found by their localized titles, so the test does not
        // depend on the menu's order.
        tapItem(menu, row(menu, home.get().getString(R.string.settings)));
        nextStarted(home.get(), TWPreferencesActivity.class);
        tapItem(menu, row(menu, home.get().getString(R.string.help)));
        nextStarted(home.get(), TWHelpDialogActivity.class);
    }

    /**
     * Searches the menu's SideMenuObject titles in order. A missing title fails the test with an
     * AssertionError naming it, instead of returning an index.
     */
    private static int row(ListView menu, String title) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(((SideMenuObject) menu.getItemAtPosition(i)).mTitle)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void regionButtonListsRegionsAndChangesTokenAndNameAlsoWhenTheScreenGoesFirst() throws Exception {
        ActivityController<SideMenuMainActivity> home = homeInRegion("TWPANTWERP01", "Antwerpen", 1001);
        assertEquals("Antwerpen", ((Button) home.get().findViewById(R.id.btnRegio)).getText().toString());

        tap(home.get(), R.id.btnRegio);
        // The region button starts the same region screen as the first start.
        chooseRegion(home.get(), "Gent");
        home.pause().resume();
        // After resume, Gent's token TWPGENT02 and its cover 1101 replace Antwerpen's, and the
        // button shows the new name.
        assertEquals("TWPGENT02", TWPreferencesHelper.getDownloadToken(context));
        waitForCover(home.get(), 1101);
        assertEquals("Gent", ((Button) home.get().findViewById(R.id.btnRegio)).getText().toString());

        // a region tapped just before the region screen goes is kept once the server confirms it
        tap(home.get(), R.id.btnRegio);
        TWPhoneRegioActivity regio = launch(nextStarted(home.get(), TWPhoneRegioActivity.class), TWPhoneRegioActivity.class);
        final ListView list = regio.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getCount() == 3);
        // Row 2 is clicked by position, and the list fragment is removed at once. The choice still
        // lands as Brussel's token and name, so the server's reply is handled after the fragment
        // is gone.
        list.performItemClick(null, 2, 2);
        regio.getSupportFragmentManager().beginTransaction().remove(regio.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        idleUntil(() -> "TWPBRUSSEL03".equals(TWPreferencesHelper.getDownloadToken(context)));
        assertEquals("Brussel", TWPreferencesHelper.getRegioName(context));
    }

    @Test
    public void leavingTheRegionListBeforeTheRegionsArriveIsHarmless() throws Exception {
        // Requests are held so the region list fragment is removed before any regions arrive.
        // Releasing them then delivers the reply to a fragment that is gone, and the test passes
        // if nothing throws.
        ApiServerRule.holdRequests();
        TWPhoneRegioActivity regio = Robolectric.buildActivity(TWPhoneRegioActivity.class).setup().get();
        regio.getSupportFragmentManager().beginTransaction().remove(regio.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        ApiServerRule.releaseRequests();
    }

    @Test
    public void downloadSignsInThenDownloadsAndOpensThenOpensAtOnce() throws Exception {
        ActivityController<SideMenuMainActivity> home = homeInRegion("TWPANTWERP01", "Antwerpen", 1001);
        // While signed out, the download button starts the login screen for package 1001.
        tap(home.get(), R.id.btnDownload);
        Intent loginIntent = nextStarted(home.get(), TWPhoneLoginActivity.class);
        assertEquals(1001L, loginIntent.getLongExtra("contentPackageId", 0));

        TWPhoneLoginActivity login = launch(loginIntent, TWPhoneLoginActivity.class);
        EditText email = login.findViewById(R.id.txtEmail);
        EditText password = login.findViewById(R.id.txtPassword);
        // An empty form puts the e-mail validation error on the e-mail field.
        tap(login, R.id.btnConfirm);
        assertEquals(context.getString(R.string.login_email_validation_error), email.getError().toString());

        email.setText("anna@example.org");
        password.setText("wrong");
        // The server refuses a wrong password and the login screen shows a toast, which is polled
        // because the answer comes later.
        tap(login, R.id.btnConfirm);
        idleUntil(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));

        password.setText("anna-pass");
        tap(login, R.id.btnConfirm);
        idleUntil(login::isFinishing);
        assertEquals(TWPhoneLoginActivity.LOGIN_OK, shadowOf(login).getResultCode());

        // The login result is replayed into the home. The home then downloads 1001, its progress
        // dialog ends at 100, and it starts the reader.
        shadowOf(home.get()).receiveResult(loginIntent, TWPhoneLoginActivity.LOGIN_OK, null);
        Intent reader = nextStarted(home.get(), SideMenuMainActivity.class);
        assertEquals(1001L, reader.getLongExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 0));
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

        // back from the reader, the downloaded edition opens at once
        home.pause().resume();
        tap(home.get(), R.id.btnDownload);
        reader = nextStarted(home.get(), SideMenuMainActivity.class);
        assertEquals(1001L, reader.getLongExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 0));
    }

    @Test
    public void aDownloadEndingAfterTheHomeHasGoneIsStored() throws Exception {
        // The user is signed in before the home is built, so the download button downloads at once
        // without the login screen.
        assertNull(ApiServerRule.signIn(context, "anna@example.org", "anna-pass"));
        ActivityController<SideMenuMainActivity> home = homeInRegion("TWPANTWERP01", "Antwerpen", 1001);
        home.get().findViewById(R.id.btnDownload).performClick();
        // The home's fragment is taken away while the download runs, and the package must still
        // end up stored as downloaded.
        PhoneScreens.leaveWhileDownloading(home.get(), home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals(Boolean.TRUE, ContentPackageHelper.contentPackageForContentPackageId(1001, context).getContentPackageDownloaded());
    }
}
