/*
 * Builds the subscription settings screen, where a user signs in with email and password or signs
 * out, and picks the description text from the "aboType" argument. onCreateView binds the views
 * and listeners. onActivityCreated then calls updateViewForUser, which swaps the logged-in and
 * logged-out panels according to TWLoginHelper's stored state. The confirm button either logs out
 * and refreshes, or calls onAuthenticateClick, which checks the fields and passes them to a
 * TWLoginHelper whose listener refreshes the view, registers for push and shows a toast. Extra
 * links open a password-reset page or dialog and, when enabled, external custom login and paywall
 * pages.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

/**
 * The view fields are only set in onCreateView, so updateViewForUser and onAuthenticateClick
 * depend on the view having been created first.
 */
public class TWSubscriptionFragment extends Fragment {

    private EditText txtEmail;
    private EditText txtPassword;
    private LinearLayout layoutNotLoggedIn;
    private LinearLayout layoutLoggedIn;
    private Button btnConfirm;
    private View mCustomLoginLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout_ attributes are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.subscription_layout, null);
        // The match ignores case, so "Paper" and "PAPER" both select the paper text; an absent key
        // or any other value leaves the layout's default description.
        if (getArguments().getString("aboType") != null) {
            if (getArguments().getString("aboType").equalsIgnoreCase("paper")) {
                TextView txt = (TextView) v.findViewById(R.id.txtDescriptionAbo);
                txt.setText(getString(R.string.subscription_paper));
            } else if (getArguments().getString("aboType").equalsIgnoreCase("digital")) {
                TextView txt = (TextView) v.findViewById(R.id.txtDescriptionAbo);
                txt.setText(getString(R.string.subscription_digital));
            } else if (getArguments().getString("aboType").equalsIgnoreCase("all")) {
                TextView txt = (TextView) v.findViewById(R.id.txtDescriptionAbo);
                txt.setText(getString(R.string.subscription_alltypes));
            }
        }

        // May be null if the layout has no such view; setupCustomLoginLayout returns early in that
        // case.
        mCustomLoginLayout = v.findViewById(R.id.layout_custom_login);

        // Fields
        this.txtEmail = (EditText) v.findViewById(R.id.txtEmail);
        this.txtPassword = (EditText) v.findViewById(R.id.txtPassword);
        this.layoutLoggedIn = (LinearLayout) v.findViewById(R.id.layoutLoggedIn);
        this.layoutNotLoggedIn = (LinearLayout) v.findViewById(R.id.layoutNotLoggedIn);

        // Submit the login from the keyboard's "go" action
        this.txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the GO action submits. Returning false reports the action as not consumed,
                // so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateClick();
                }
                return false;
            }
        });

        // Confirm button
        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The one button toggles on login state: when logged in it logs out and refreshes,
                // which also clears both fields; otherwise it records an analytics click and tries
                // to log in.
                if (TWLoginHelper.isLoggedIn(getActivity())) {
                    TWLoginHelper.logoutUser(getActivity());
                    TWToastUtil.showTWToast(getActivity(), R.string.logged_out);
                    updateViewForUser();
                } else {
                    FirebaseManager.getInstance().logTelClickEvent("reglages", "connexion");
                    onAuthenticateClick();
                }
            }
        });


        TextView txtForgotPassword = (TextView) v.findViewById(R.id.txtForgetPassword);
        // This only hides the link; the underline and click listener below are still attached to
        // the hidden view.
        if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
            txtForgotPassword.setVisibility(View.GONE);
        }
        // The span covers the whole text, from 0 to its length, so a 15-character label is
        // underlined from 0 to 15.
        SpannableString spanString = new SpannableString(txtForgotPassword.getText()
                .toString());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        txtForgotPassword.setText(spanString);
        txtForgotPassword
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A redirector URL for PASSWORD_FORGOTTEN opens in the in-app web view. A
                        // null or empty URL falls back to the native reset dialog.
                        String passwordForgottenURL = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN, null, getActivity());
                        if (passwordForgottenURL != null && passwordForgottenURL.length() > 0) {
                            Intent i = new Intent(getActivity(), TWWebviewActivity.class);
                            i.putExtra(TWWebviewActivity.WEB_URL, passwordForgottenURL);
                            startActivity(i);
                        } else {
                            // The dialog needs the activity's support fragment manager to be
                            // shown, so without an activity the click is only logged.
                            if (getActivity() != null) {
                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                TWForgetPasswordDialogFragment forgetPassword = new TWForgetPasswordDialogFragment();
                                forgetPassword.show(fragmentTransaction, "forgetpassword");
                            } else {
                                Log.e("SubscriptionFragment", "no activity");
                            }

                        }

                    }
                });

        // Runs after every other view is bound, just before the view is handed back.
        setupCustomLoginLayout();
        return v;
    }

    /**
     * Shows the custom login block only when TWAppManager enables it. Its two buttons open the
     * CUSTOM_LOGIN and CUSTOM_PAYWALL redirector URLs in an external app through ACTION_VIEW.
     */
    private void setupCustomLoginLayout() {
        if (null == mCustomLoginLayout) {
            return;
        }

        boolean isVisible = TWAppManager.isCustomLoginEnabled(getContext());

        mCustomLoginLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (isVisible) {
            mCustomLoginLayout.findViewById(R.id.button_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // view the URL; it is caught so the user sees a toast and the app does not
                    // crash.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.CUSTOM_LOGIN, null, getContext())));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

            // Same handling as the first button, but with the paywall redirector type.
            mCustomLoginLayout.findViewById(R.id.button_action2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.CUSTOM_PAYWALL, null, getContext())));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Refreshes here rather than in onCreateView because updateViewForUser does nothing until
        // an activity is attached.
        updateViewForUser();
    }

    /**
     * When logged in, the button reads "logout" and the logged-in panel shows the stored email.
     * When logged out, the button reads "confirm", the form is shown and both fields are cleared,
     * so typed text is wiped on every logged-out refresh.
     */
    private void updateViewForUser() {
        if (getActivity() == null) {
            return;
        }
        if (TWLoginHelper.isLoggedIn(getActivity())) {
            this.btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
            this.layoutLoggedIn.setVisibility(View.VISIBLE);
            this.layoutNotLoggedIn.setVisibility(View.GONE);
            TextView txtLoggedIn = (TextView) layoutLoggedIn.findViewById(R.id.txtLoggedInUsername);
            txtLoggedIn.setText(TWLoginHelper.getEmail(getActivity()));
        } else {
            if (getActivity() != null) {
                this.btnConfirm.setText(getActivity().getString(R.string.subscription_confirm));
            }
            this.layoutLoggedIn.setVisibility(View.GONE);
            this.layoutNotLoggedIn.setVisibility(View.VISIBLE);
            this.txtEmail.setText("");
            this.txtPassword.setText("");
        }
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public void onAuthenticateClick() {
        // Checks run in order: an empty email always fails, the format is checked only when
        // isSubscriptionValidateEmail is on, and then the password must be non-empty. The first
        // failure marks its field and stops, so only one error shows at a time.
        if (txtEmail.getText().length() == 0 || (TWAppManager.isSubscriptionValidateEmail(getActivity()) && !isValidEmail(txtEmail.getText()))) {
            txtEmail.setError(getString(R.string.login_email_validation_error));
            return;
        }
        if (txtPassword.getText().length() == 0) {
            txtPassword.setError(getString(R.string.login_password_validation_error));
            return;
        }

        // Each attempt makes a new helper. Its listener is set before authenticate is called so
        // the result callbacks are not missed.
        TWLoginHelper subscriptionsHelper = new TWLoginHelper(getActivity());
        subscriptionsHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {

            @Override
            public void onLoginResult() {
                // Runs before the activity check because updateViewForUser has its own guard.
                updateViewForUser();
                if (getActivity() != null) {
                    TWUtils.registerForPushNotifications(getActivity());
                    TWToastUtil.showTWToast(getActivity(), R.string.login_ok);
                }
            }

            @Override
            public void onApiException(TWApiException ex) {
                // A null exception or a detached fragment produces no feedback at all.
                if (ex != null && getActivity() != null) {
                    String errorMsg = TWUtils.getErrorMessageForException(ex, getActivity());
                    // Falls back to the generic login_failed text when no specific message is
                    // mapped for the exception.
                    if (errorMsg == null) {
                        errorMsg = getResources().getString(R.string.login_failed);
                    }
                    TWToastUtil.showTWToast(getActivity(), errorMsg);
                }
            }

        });

        String issn = TWLoginHelper.getPrimaryAuthenticationProvider(getActivity());
        // The raw field text is sent without trimming, so surrounding spaces reach the
        // authenticate call.
        subscriptionsHelper.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString(), issn, true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
