/*
 * Tests buying a single edition and restoring subscriptions on a tablet configuration, using the
 * local API server and, only where a test binds it, PayingBillingService as the store. Both
 * listeners append short strings to events, so a test can wait on one entry or compare the whole
 * sequence as text. buy starts the purchase helper directly. buySpecialEditionInSideMenu drives
 * the real home screen: it waits for the special-edition row, clicks its price button, waits for
 * the store's intent sender request and hands the store's pay() result back as the activity
 * result. Whether a paid purchase is accepted turns on the AppKey shadow, which makes the app's
 * billing key the test store's.
 */
package com.ixtazo.twpublishing.billing;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TabletScreens;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Buying one edition (TWDayInAppPurchaseHelper, started from the side menu's special-edition
 * price button) and restoring subscriptions at the start (BillingRestoreController). No store is
 * installed here; only these tests bind a paying billing service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletScreens.TABLET)
public class DayPurchaseAndRestoreTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();

    /**
     * Records each loading flag and each bought package id, giving sequences such as "[loading
     * true, loading false]".
     */
    private final TWDayInAppPurchaseHelper.onPurchaseDayProductListener purchaseListener = new TWDayInAppPurchaseHelper.onPurchaseDayProductListener() {
        @Override
        public void onShowLoading(boolean isLoading) {
            events.add("loading " + isLoading);
        }

        @Override
        public void onInAppPurchaseSuccess(ContentPackage contentPackage) {
            events.add("bought " + contentPackage.getContentPackageID());
        }
    };

    private final BillingRestoreController.OnRestoreListener restoreListener = new BillingRestoreController.OnRestoreListener() {
        @Override
        public void onRestoreSucceeded() {
            events.add("restored");
        }

        @Override
        public void onRestoreFailed() {
            events.add("restore failed");
        }
    };

    private void buy(long contentPackageId) throws Exception {
        // Puts the app in the region whose code the stored packages carry before the helper looks
        // them up.
        TabletScreens.inRegion(app, "TWPANTWERP01", "Antwerpen");
        // The helper is built on an Activity taken fully through setup.
        TWDayInAppPurchaseHelper helper = new TWDayInAppPurchaseHelper(Robolectric.buildActivity(Activity.class).setup().get());
        helper.setOnPurchaseDayProductListener(purchaseListener);
        // Passes the stored row for the id, read from the local database.
        helper.purchaseDayContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, app));
    }

    @Test
    public void aDayPackageTheServerAllowsIsAuthorisedWithoutPaying() throws Exception {
        // A store is bound here but is not expected to be charged.
        PayingBillingService store = PayingBillingService.bind(app);
        buy(1003);    // free
        idleUntil(() -> events.contains("bought 1003"));
        // Success is expected without any token consumed at the store.
        assertTrue(store.consumedTokens.isEmpty());
        assertTrue(TWPreferencesHelper.getIntvalue(app, "UD_DOWNLOAD_ID") != 0);
    }

    @Test
    public void withoutAStoreADayPackageToPayForEndsUnpaid() throws Exception {
        // No store is bound here, so the purchase cannot be paid.
        buy(1005);
        // When nothing is bought, the loading flag turning off is the only end signal.
        idleUntil(() -> events.contains("loading false"));
        // Only the loading flags are expected, with no "bought" entry.
        assertEquals("[loading true, loading false]", events.toString());
        assertEquals(0, TWPreferencesHelper.getIntvalue(app, "UD_DOWNLOAD_ID"));
    }

    /** Taps the side menu's special-edition price button and pays at the store; returns the home screen. */
    private SideMenuMainActivity buySpecialEditionInSideMenu(PayingBillingService store) throws Exception {
        TabletScreens.inRegion(app, "TWPANTWERP01", "Antwerpen");
        // the price button is the newest special edition's: 1005 once 1003 is gone
        ((TWApplication) app).daoSession.getContentPackageDao().deleteByKey(1003L);
        SideMenuMainActivity home = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.left_drawer);
        // below the supplements, once the latest edition's publication list is in
        idleUntil(() -> menu.getCount() > 5 && ((SideMenuObject) menu.getItemAtPosition(5)).menuType == SideMenuObject.MenuTypes.MENU_TYPE_SPECIAL_EDITION);
        // Builds row 5 from the adapter to reach its price button.
        ViewGroup row = (ViewGroup) menu.getAdapter().getView(5, null, menu);
        row.findViewById(R.id.btnSpecialEditionPrice).performClick();

        // The purchase flow starts through an intent sender request, which the shadow records.
        idleUntil(() -> shadowOf(home).getLastIntentSenderRequest() != null);
        // Taking the purchase screen off the queue means later checks of started activities see
        // only what follows the payment.
        shadowOf(home).getNextStartedActivity();    // the store's purchase screen
        // Delivers the paid result under the helper's request code, as the store screen would on
        // return.
        shadowOf(home).callOnActivityResult(TWDayInAppPurchaseHelper.DAY_PURCHASE_REQUEST, Activity.RESULT_OK, store.pay());
        return home;
    }

    @Test
    @Config(shadows = PayingBillingService.AppKey.class)    // the app's key is the test store's
    public void aSpecialEditionBoughtInTheSideMenuIsConsumedAuthorisedAndOpened() throws Exception {
        PayingBillingService store = PayingBillingService.bind(app);
        SideMenuMainActivity home = buySpecialEditionInSideMenu(store);
        // The reader is expected to open for edition 1005.
        TabletScreens.readerOpens(home, 1005, 10051);
        // One consumed token and an empty owned map show that the purchase was consumed at the
        // store.
        assertEquals(1, store.consumedTokens.size());
        assertTrue(store.owned.isEmpty());
        // The edition is marked downloaded in the database.
        assertEquals(Boolean.TRUE, ContentPackageHelper.contentPackageForContentPackageId(1005, app).getContentPackageDownloaded());
    }

    @Test
    public void aPurchaseNotSignedWithTheAppsKeyIsNeitherConsumedNorAuthorised() throws Exception {
        PayingBillingService store = PayingBillingService.bind(app);    // signs with its own key, not the app's
        SideMenuMainActivity home = buySpecialEditionInSideMenu(store);
        Thread.sleep(500);    // time for a consume, were there one
        // Runs the work queued in the meantime before checking.
        TabletScreens.idle();
        assertTrue(store.consumedTokens.isEmpty());
        assertEquals(0, TWPreferencesHelper.getIntvalue(app, "UD_DOWNLOAD_ID"));
        // No activity follows the rejected payment, so no reader opens.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void restoringDoesNothingWithoutAUserAndAlertsWithoutAStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingRestoreController restore = new BillingRestoreController(activity);
        restore.setOnRestoreListener(restoreListener);
        // No user is signed in at this point.
        restore.restoreSubscriptions();
        TabletScreens.idle();
        // Without a user, the restore reports nothing and shows no dialog.
        assertTrue(events.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());

        assertNull(ApiServerRule.signIn(app, "anna@example.org", "anna-pass"));
        restore.restoreSubscriptions();
        // the server allows the restore; then the store's setup fails and the user is told so
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // No store is bound in this test, so the alert carries the in-app service not available
        // text.
        assertEquals(app.getString(R.string.inapp_service_not_available), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }
}
