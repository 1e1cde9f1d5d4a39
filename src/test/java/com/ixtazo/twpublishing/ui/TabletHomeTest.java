/*
 * Walks a new user through the tablet cover home in SideMenuMainActivity, against the server of
 * ApiServerRule. Before each test, startHome builds the activity and waits until a cover is shown.
 * The tests then check the stored preferences and the views that the home and its screens update.
 * Screens opened through intents are rebuilt from the intent that nextStarted returns. Waits on
 * server answers go through idleUntil, while local clicks only need the main looper idled.
 */
package com.ixtazo.twpublishing.ui;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static com.ixtazo.twpublishing.ui.TabletScreens.nextStarted;
import static com.ixtazo.twpublishing.ui.TabletScreens.waitForCover;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.DSAArchiveDialogFragment;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The tablet's cover home (TWHomeOverlayInternetFragment in SideMenuMainActivity) as a new user
 * meets it: the latest cover, the reading preference, the region and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletScreens.TABLET)
public class TabletHomeTest {

    /**
     * The tests compare the cover URLs against the base URL of this server.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so a test can recreate the activity, and home is fetched again from
     * it afterwards.
     */
    private ActivityController<SideMenuMainActivity> controller;
    private SideMenuMainActivity home;

    @Before
    public void startHome() throws Exception {
        controller = Robolectric.buildActivity(SideMenuMainActivity.class).setup();
        home = controller.get();
        // The cover's drawable being set is the sign that the first region's editions have
        // arrived.
        waitForCover(home);
    }

    @Test
    public void newUserSeesTheLatestCoverAndItsDateAlsoAfterARotation() throws Exception {
        // the first region is chosen for a new user and its editions fetched
        assertEquals("TWPANTWERP01", TWPreferencesHelper.getDownloadToken(context));
        ContentPackage latest = ContentPackageHelper.latestContentPackage(context);
        assertEquals(1001, latest.getContentPackageID());
        // AQuery keeps the requested URL in the view's tag. Only the start is checked, up to the
        // edition id.
        String coverUrl = (String) home.findViewById(R.id.imgPublication).getTag(AQuery.TAG_URL);
        assertTrue(coverUrl, coverUrl.startsWith(server.getBaseUrl() + "Cover/1001/"));
        assertEquals(ContentPackageHelper.getFormattedPubicationDate(context, latest.getContentPackagePublicationDate(), true),
                ((TextView) home.findViewById(R.id.txtDate)).getText().toString());
        // A new user has nothing downloaded, so the button offers the download.
        assertEquals(home.getString(R.string.download), ((Button) home.findViewById(R.id.btnDownload)).getText().toString());

        // the system recreates the cover home
        controller.recreate();
        // Recreating gives a new activity instance, so the old reference would point at the
        // destroyed one.
        home = controller.get();
        waitForCover(home);
        assertEquals(home.getString(R.string.download), ((Button) home.findViewById(R.id.btnDownload)).getText().toString());
    }

    @Test
    public void leavingTheCoverHomeBeforeTheRegionsArriveIsHarmless() throws Exception {
        // The server's answers are held while the home fragment is removed and only released
        // afterwards. The test passes if nothing throws when they arrive.
        ApiServerRule.holdRequests();
        SideMenuMainActivity other = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        // commitNow removes the fragment at once, before any answer is let through.
        other.getSupportFragmentManager().beginTransaction().remove(other.getSupportFragmentManager().findFragmentById(R.id.content_frame)).commitNow();
        ApiServerRule.releaseRequests();
    }

    @Test
    public void readingPreferenceSwitchStoresThePreference() {
        Button pref = home.findViewById(R.id.btnPref);
        TWDownloadHelper.DownloadMode before = TWPreferencesHelper.getPreferedReaderVersion(context);
        // A selected button means the PDF reader is the stored preference.
        assertEquals(before == TWDownloadHelper.DownloadMode.DownloadModePDF, pref.isSelected());
        // Two clicks switch the preference both ways and bring it back to where it started.
        for (int i = 0; i < 2; i++) {
            boolean wasPdf = pref.isSelected();
            pref.performClick();
            assertEquals(!wasPdf, pref.isSelected());
            // For example, if PDF was selected, one click stores DownloadModeTabletOptimized and
            // deselects the button.
            assertEquals(wasPdf ? TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized : TWDownloadHelper.DownloadMode.DownloadModePDF,
                    TWPreferencesHelper.getPreferedReaderVersion(context));
        }
    }

    @Test
    public void helpArchiveAndSettingsOpenTheirScreens() throws Exception {
        home.findViewById(R.id.btnHelp).performClick();
        // The help screen is built from the intent the click started, so its web view loads the
        // help page.
        TWHelpDialogActivity help = Robolectric.buildActivity(TWHelpDialogActivity.class, nextStarted(home, TWHelpDialogActivity.class)).setup().get();
        String page = shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>Help</h1>"));

        home.findViewById(R.id.btnSettings).performClick();
        nextStarted(home, TWPreferencesActivity.class);

        home.findViewById(R.id.btnArchive).performClick();
        TabletScreens.idle();
        // The archive button opens the archive dialog in the same activity, found by its fragment
        // tag.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("archive_dialog") instanceof DSAArchiveDialogFragment);
    }

    @Test
    public void settingsSignInRefusingAnEmptyEmailThenSignOut() throws Exception {
        home.findViewById(R.id.btnSettings).performClick();
        TWPreferencesActivity settings = Robolectric.buildActivity(TWPreferencesActivity.class, nextStarted(home, TWPreferencesActivity.class)).setup().get();
        EditText email = settings.findViewById(R.id.txtEmail);
        ((EditText) settings.findViewById(R.id.txtPassword)).setText("anna-pass");
        Button confirm = settings.findViewById(R.id.btnConfirm);
        confirm.performClick();
        TabletScreens.idle();
        assertEquals(settings.getString(R.string.login_email_validation_error), email.getError().toString());
        assertFalse(TWLoginHelper.isLoggedIn(context));

        email.setText("anna@example.org");
        confirm.performClick();
        final View signedIn = settings.findViewById(R.id.layoutLoggedIn);
        // Signing in goes through the server, so the test waits until the signed-in layout shows.
        idleUntil(() -> signedIn.getVisibility() == View.VISIBLE);
        assertTrue(TWLoginHelper.isLoggedIn(context));
        assertEquals("anna@example.org", ((TextView) settings.findViewById(R.id.txtLoggedInUsername)).getText().toString());
        // Once signed in, the same confirm button signs out.
        assertEquals(settings.getString(R.string.subscription_logout), confirm.getText().toString());

        // Signing out is local, so one idle is enough before the checks, which expect the
        // not-signed-in layout and an emptied email.
        confirm.performClick();
        TabletScreens.idle();
        assertFalse(TWLoginHelper.isLoggedIn(context));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutNotLoggedIn).getVisibility());
        assertEquals("", email.getText().toString());
    }

    @Test
    public void regionDropdownChangesTheRegionReloadsTheEditionsAndKeepsOneChosenAsTheHomeGoes() throws Exception {
        final Spinner regions = home.findViewById(R.id.home_region_spinner);
        // The spinner is filled only once the server's three regions have arrived.
        idleUntil(() -> regions.getAdapter() != null && regions.getCount() == 3);
        assertEquals("Antwerpen", ((TWRegio) regions.getSelectedItem()).getName());
        regions.setSelection(1);
        final ImageView cover = home.findViewById(R.id.imgPublication);
        // The cover changing to edition 1101 shows that Gent's editions were loaded.
        idleUntil(() -> ((String) cover.getTag(AQuery.TAG_URL)).startsWith(server.getBaseUrl() + "Cover/1101/"));
        assertEquals("TWPGENT02", TWPreferencesHelper.getDownloadToken(context));
        assertEquals("Gent", TWPreferencesHelper.getRegioName(context));
        assertEquals(1101, ContentPackageHelper.latestContentPackage(context).getContentPackageID());

        // a region chosen just before the cover home goes is kept once the server confirms it
        regions.getOnItemSelectedListener().onItemSelected(regions, null, 2, 2);
        home.getSupportFragmentManager().beginTransaction().remove(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).commitNow();
        // The region name is stored only after the server answers, which happens after the home
        // fragment has gone.
        idleUntil(() -> "Brussel".equals(TWPreferencesHelper.getRegioName(context)));
        assertEquals("TWPBRUSSEL03", TWPreferencesHelper.getDownloadToken(context));
    }
}
