package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.twpublishing.ApiServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TWLoginHelperTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInKeepsTheSessionAndSignOutEndsIt() throws Exception {
        assertNull(ApiServerRule.signIn(context, "anna@example.org", "anna-pass"));

        assertTrue(TWLoginHelper.isLoggedIn(context));
        assertEquals("anna@example.org", TWLoginHelper.getEmail(context));
        assertEquals("SUB-11", TWLoginHelper.getSubscriptionID(context));
        assertEquals("ABO-DIGITAAL", TWLoginHelper.getPreference(context, "SubscriptionReference"));

        TWLoginHelper.logoutUser(context);
        assertFalse(TWLoginHelper.isLoggedIn(context));
        assertNull(TWLoginHelper.getEmail(context));
        assertNull(TWLoginHelper.getSubscriptionID(context));
    }

    @Test
    public void wrongPasswordReachesTheListenerWithTheServersMessage() throws Exception {
        TWApiException e = ApiServerRule.signIn(context, "anna@example.org", "not-her-password");

        assertEquals("Wrong e-mail or password", e.getMessage());
        assertFalse(TWLoginHelper.isLoggedIn(context));
    }
}
