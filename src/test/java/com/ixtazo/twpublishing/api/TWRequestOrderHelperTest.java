/*
 * Tests of requesting an order for an in-app purchase, each signed in as the same user. The order
 * helper answers whether access is allowed. For an unpaid package it leaves an order id on the
 * stored package, which the download authorizer turns into access once given the store's purchase
 * token.
 */
package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWRequestOrderHelperTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void signInAsBuyerOfPackage1001() throws Exception {
        assertNull(ApiServerRule.signIn(context, "bart@example.org", "bart-pass"));
    }

    /**
     * Runs one order request with product id "tw_issue_" plus the package id (1004 gives
     * "tw_issue_1004") and waits for the first callback. It returns a Boolean for the access
     * answer or the TWApiException.
     */
    private Object requestOrder(int contentPackageId) throws Exception {
        // Cleared so that get(0) below is this request's answer and not an earlier one.
        results.clear();
        TWRequestOrderHelper helper = new TWRequestOrderHelper(context);
        helper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean allowAccess) {
                results.add(allowAccess);
            }

            @Override
            public void onApiException(TWApiException e) {
                results.add(e);
            }
        });
        helper.requestOrderForInAppPurchase(contentPackageId, "tw_issue_" + contentPackageId);
        ApiServerRule.idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void orderForAPackageAlreadyPaidForAllowsAccess() throws Exception {
        assertEquals(Boolean.TRUE, requestOrder(1001));
    }

    @Test
    public void unpaidPackageGetsAnOrderThatThePurchasePays() throws Exception {
        // Package 1004 is stored locally, not downloaded and with no order id, so the request
        // below can record its order id on it.
        ContentPackage cp = new ContentPackage(1004, "Weekend", new Date(), null, "Weekend", false,
                "tw_issue_1004", "1.50", "TWPANTWERP01", 0, 0, null);
        ((TWApplication) context).daoSession.getContentPackageDao().insert(cp);

        // The first request denies access, yet it must leave an order id above zero on the stored
        // package.
        assertEquals(Boolean.FALSE, requestOrder(1004));
        assertTrue(ContentPackageHelper.contentPackageForContentPackageId(1004, context).getOrderId() > 0);

        // Cleared so the authorizer's answer is the first entry.
        results.clear();
        TWDownloadAuthorizerHelper authorizer = new TWDownloadAuthorizerHelper(context);
        authorizer.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
            @Override
            public void onAuthorizeDidSucceed() {
                results.add("granted");
            }

            @Override
            public void onApiException(TWApiException e) {
                results.add(e);
            }
        });
        // Hands the product id and the store's purchase token to the server for the order created
        // above.
        authorizer.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(1004, "tw_issue_1004", "store-purchase-token");
        ApiServerRule.idleUntil(() -> !results.isEmpty());
        assertEquals("granted", results.get(0));

        // After the authorization, the same order request now allows access.
        assertEquals(Boolean.TRUE, requestOrder(1004));
    }
}
