/*
 * Drives IabHelper against PayingBillingService through four cases: a cancelled purchase, paid
 * purchases whose developer payload fails Security.verifyDeveloperPayload, an owned item the
 * inventory drops because it is not signed with the app's key, and a subscription where the store
 * offers none. Callbacks write into got, with slot 0 for the IabResult and slot 1 for the purchase
 * or inventory. await polls a slot, and clear empties both slots between steps so that a stale
 * answer cannot satisfy the next wait.
 */
package com.ixtazo.twpublishing.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixtazo.twpublishing.api.TWAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * One request code is shared by launchPurchaseFlow and handleActivityResult, so the helper
     * matches the result to the flow it started.
     */
    private static final int RC = 10001;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Object[] got = new Object[2];

    @Test
    public void cancelledOrUnverifiablePurchasesAreRefused() {
        PayingBillingService store = PayingBillingService.bind(app);
        IabHelper helper = setUp();

        helper.launchPurchaseFlow(activity, "day_42", RC, (r, p) -> { got[0] = r; got[1] = p; }, payload("day_42"));
        // A cancelled result with response code 1 should come back as the helper's user-cancelled
        // code, with no purchase.
        helper.handleActivityResult(RC, Activity.RESULT_CANCELED, new Intent().putExtra(IabHelper.RESPONSE_CODE, 1));
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, ((IabResult) got[0]).getResponse());
        assertNull(got[1]);

        // paid, but the payload names another product or is incomplete
        for (String bad : new String[] {payload("day_7"), "day_42:x:TOKEN", null}) {
            clear();
            helper.launchPurchaseFlow(activity, "day_42", RC, (r, p) -> { got[0] = r; got[1] = p; }, bad);
            helper.handleActivityResult(RC, Activity.RESULT_OK, store.pay());
            // Emptying owned lets the next launch for day_42 get a buy intent instead of an
            // already-owned answer.
            store.owned.clear();
            // The helper accepts the purchase itself, signed with the key it was given, so only
            // the payload check is left to refuse it.
            assertTrue(((IabResult) got[0]).isSuccess());
            assertFalse(bad, Security.verifyDeveloperPayload((Purchase) got[1]));
        }

        // owned, but signed with a key other than the app's store key: the inventory leaves it out
        clear();
        store.owned.put("day_42", "{\"productId\":\"day_42\",\"purchaseToken\":\"t\"}");
        // This helper checks signatures against the app's key, not the store's own.
        IabHelper appsKey = new IabHelper(app, TWAppManager.getBillingPublicKey(app));
        // The inventory query runs only once setup has answered.
        appsKey.startSetup(r -> appsKey.queryInventoryAsync((r2, inv) -> got[1] = inv));
        assertNull(((Inventory) await(1)).getPurchase("day_42"));
    }

    @Test
    public void aSubscriptionIsRefusedWhereTheStoreOffersNone() {
        // With this flag off, the store reports subs billing as unsupported through
        // isBillingSupported.
        PayingBillingService.bind(app).offersSubscriptions = false;
        IabHelper helper = setUp();
        assertFalse(helper.subscriptionsSupported());
        helper.launchPurchaseFlow(activity, "sub_month", "subs", RC, (r, p) -> got[0] = r, payload("sub_month"));
        assertEquals(IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, ((IabResult) got[0]).getResponse());
    }

    private IabHelper setUp() {
        // Built with the store's own key so that its signed purchases verify.
        IabHelper helper = new IabHelper(app, PayingBillingService.PUBLIC_KEY);
        helper.startSetup(r -> got[0] = r);
        // Setup must succeed before any flow runs; clearing afterwards keeps this answer from
        // satisfying a later await.
        assertTrue(((IabResult) await(0)).isSuccess());
        clear();
        return helper;
    }

    private static String payload(String sku) {
        return new DeveloperPayload(sku, 42, "TOKEN").getPayload();
    }

    private void clear() {
        got[0] = null;
        got[1] = null;
    }

    /**
     * Each round runs the main looper so that posted callbacks are delivered, then sleeps 10 ms if
     * the slot is still empty. 500 rounds give roughly five seconds before the test fails with "no
     * answer".
     */
    private Object await(int i) {
        for (int n = 0; n < 500 && got[i] == null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (got[i] == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertNotNull("no answer", got[i]);
        return got[i];
    }
}
