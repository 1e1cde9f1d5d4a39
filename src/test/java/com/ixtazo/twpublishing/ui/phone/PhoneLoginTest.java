/*
 * Robolectric tests that drive the phone sign-in screen, opened by tapping the Download button on
 * a home set up for region TWPANTWERP01 with edition 1001, against the API server that
 * ApiServerRule runs for each test. Every test starts with openSignIn, which uses PhoneScreens to
 * wait for the home's cover and for the intent the tap starts. Each test then taps views and polls
 * the main looper with idleUntil until a toast, a finishing activity or a removed fragment shows
 * the server's answer. One test swaps in a Resources shadow that blanks the redirector URL, so a
 * forgotten password goes to a dialog instead of a web page.
 */
package com.ixtazo.twpublishing.ui.phone;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.homeInRegion;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.launch;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.nextStarted;
import static com.ixtazo.twpublishing.ui.phone.PhoneScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.preferences.TWMediaIDSubscriptionActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone sign-in screen as the home's Download button opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PhoneLoginTest {

    /**
     * Serves the API the screens call; getBaseUrl gives the root that the expected redirector URL
     * is built on.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** The resources as built with redirector_url emptied in config.xml (no redirector). */
    @Implements(Resources.class)
    public static class NoRedirector extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected String getString(int id) {
            // Only redirector_url comes back empty. Every other id resolves to its real text, so
            // labels and messages on the screens read as usual.
            return id == R.string.redirector_url ? "" : real.getText(id).toString();
        }
    }

    private TWPhoneLoginActivity openSignIn() throws Exception {
        // The home must show edition 1001's cover before the Download tap, because the sign-in
        // screen is reached from that state.
        SideMenuMainActivity home = homeInRegion("TWPANTWERP01", "Antwerpen", 1001).get();
        tap(home, R.id.btnDownload);
        // nextStarted fails unless the tap started TWPhoneLoginActivity. The screen is then built
        // through setup from that same intent, so it sees the extras the home put in.
        return launch(nextStarted(home, TWPhoneLoginActivity.class), TWPhoneLoginActivity.class);
    }

    @Test
    public void forgotPasswordOpensTheRedirectorPage() throws Exception {
        TWPhoneLoginActivity login = openSignIn();
        tap(login, R.id.txtForgetPassword);
        Intent page = nextStarted(login, TWWebviewActivity.class);
        String url = server.getBaseUrl() + "Redirector/PASSWORD_FORGOTTEN";
        // With a redirector configured, the link starts a web page at the base URL plus
        // Redirector/PASSWORD_FORGOTTEN instead of asking the server.
        assertEquals(url, page.getStringExtra(TWWebviewActivity.WEB_URL));

        TWWebviewActivity web = launch(page, TWWebviewActivity.class);
        // The WebView's last loaded URL proves the web screen loads the URL it was given, not just
        // that the intent carries it.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = NoRedirector.class)
    public void withoutRedirectorForgotPasswordAsksTheServer() throws Exception {
        TWPhoneLoginActivity login = openSignIn();
        tap(login, R.id.txtForgetPassword);
        // Without a redirector the tap shows the dialog under the tag "forgetpassword" instead.
        // Its fields are read from the fragment's own view.
        View dialog = ((TWForgetPasswordDialogFragment) login.getSupportFragmentManager().findFragmentByTag("forgetpassword")).getView();
        EditText email = dialog.findViewById(R.id.txtEmail);
        dialog.findViewById(R.id.btnSend).performClick();
        // Sending with the field left empty has to set the validation error on the field itself.
        assertEquals(context.getString(R.string.login_email_validation_error), email.getError().toString());

        email.setText("nobody@example.org");
        dialog.findViewById(R.id.btnSend).performClick();
        // An address the server does not know comes back as the toast "Unknown e-mail". The main
        // looper is polled until that toast appears.
        idleUntil(() -> "Unknown e-mail".equals(ShadowToast.getTextOfLatestToast()));
        email.setText("anna@example.org");
        dialog.findViewById(R.id.btnSend).performClick();
        // A known address closes the dialog. Waiting for the fragment to go first means the toast
        // checked next is the one sent with that answer.
        idleUntil(() -> login.getSupportFragmentManager().findFragmentByTag("forgetpassword") == null);
        assertEquals(context.getString(R.string.forget_password_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignedInUserIsOfferedToLogOut() throws Exception {
        // The account is signed in before the screen opens; the helper's result must be null for
        // the test to go on.
        assertNull(ApiServerRule.signIn(context, "bart@example.org", "bart-pass"));
        TWPhoneLoginActivity login = openSignIn();
        // For a signed-in user the confirm button offers to log out, and the e-mail field is
        // hidden.
        assertEquals(context.getString(R.string.subscription_logout), ((Button) login.findViewById(R.id.btnConfirm)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.txtEmail).getVisibility());
    }

    @Test
    public void mediaIdSignInReturnsSignedIn() throws Exception {
        TWPhoneLoginActivity login = openSignIn();
        // The optional media-ID section has to be visible for its button to be tapped.
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_optional_media_id).getVisibility());
        tap(login, R.id.btnMediaId);
        Intent mediaIdIntent = nextStarted(login, TWMediaIDSubscriptionActivity.class);

        TWMediaIDSubscriptionActivity mediaId = launch(mediaIdIntent, TWMediaIDSubscriptionActivity.class);
        ((EditText) mediaId.findViewById(R.id.txtEmail)).setText("mia@example.org");
        ((EditText) mediaId.findViewById(R.id.txtPassword)).setText("wrong");
        tap(mediaId, R.id.btnConfirm);
        idleUntil(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong password the media-ID screen stays open and no one is signed in.
        assertFalse(mediaId.isFinishing() || TWLoginHelper.isLoggedIn(context));

        ((EditText) mediaId.findViewById(R.id.txtPassword)).setText("mia-pass");
        tap(mediaId, R.id.btnConfirm);
        idleUntil(mediaId::isFinishing);
        // With the right password the media-ID screen finishes with result code 302.
        assertEquals(302, shadowOf(mediaId).getResultCode());

        // Robolectric does not pass results between separately built activities, so the test hands
        // the 302 result to the sign-in screen itself.
        shadowOf(login).receiveResult(mediaIdIntent, 302, null);
        assertTrue(login.isFinishing());
        // The sign-in screen answers the 302 result by finishing with LOGIN_OK, and the user is
        // then signed in.
        assertEquals(TWPhoneLoginActivity.LOGIN_OK, shadowOf(login).getResultCode());
        assertTrue(TWLoginHelper.isLoggedIn(context));
    }

    @Test
    public void buyingAnIssueOrASubscriptionEndsUnpaid() throws Exception {
        TWPhoneLoginActivity login = openSignIn();
        // The toast every purchase attempt in this test is expected to end with.
        String storeMessage = context.getString(R.string.google_play_billing_not_supported);

        // Buying a single issue ends at once with the billing-not-supported toast.
        tap(login, R.id.button1);
        assertEquals(storeMessage, ShadowToast.getTextOfLatestToast());

        // the store's subscription products, from the app settings the launcher fetched at start
        idleUntil(() -> TWPreferencesHelper.getStringValue(context, "channelProducts") != null);
        // Clearing the toasts keeps the next assertion from passing on the toast left by the first
        // tap.
        ShadowToast.reset();
        tap(login, R.id.txtGooglePlaySubscribe);
        // The subscribe link shows the subscription choices; the monthly one ends with the same
        // toast.
        tap(login, R.id.btnBillingMonth);
        assertEquals(storeMessage, ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Neither purchase finishes the screen or signs anyone in.
        assertFalse(TWLoginHelper.isLoggedIn(context));
    }
}
