/*
 * Media ID login and logout screen. It shows either an email/password form or the logged-in email,
 * depending on TWLoginHelper.isLoggedIn(). The confirm button and the keyboard's go action both
 * lead to onAuthenticateClick(), which validates the input, authenticates in the background and,
 * on success, returns result code 302 to the calling activity and finishes it. When the user is
 * already logged in, the same button logs out and redraws the view through updateViewForUser().
 * The forgotten-password link opens a redirector URL when one is configured and otherwise shows a
 * dialog.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

public class TWMediaIDSubscriptionFragment extends Fragment {
    /**
     * These views are looked up once in onCreateView() and then read and toggled by
     * updateViewForUser() whenever the login state changes.
     */
    private TextView mediaIdTitle;
    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnConfirm;
    private LinearLayout layoutLoggedIn;
    private LinearLayout layoutNotLoggedIn;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mediaid_subscription_layout, null);

        mediaIdTitle = view.findViewById(R.id.mediaIdTitle);
        txtEmail = view.findViewById(R.id.txtEmail);
        txtPassword = view.findViewById(R.id.txtPassword);
        layoutLoggedIn = view.findViewById(R.id.layoutLoggedIn);
        layoutNotLoggedIn = view.findViewById(R.id.layoutNotLoggedIn);
        
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the go action triggers login. Returning false leaves the event unconsumed,
                // so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateClick();
                }
                return false;
            }
        });

        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideKeybord(v);

                // What the button does is decided by the login state at click time, not by its
                // label.
                if (TWLoginHelper.isLoggedIn(getActivity())) {
                    TWLoginHelper.logoutUser(getActivity());
                    TWToastUtil.showTWToast(getActivity(), R.string.logged_out);
                    updateViewForUser();
                } else {
                    onAuthenticateClick();
                }
            }
        });

        final TextView txtForgetPassword = view.findViewById(R.id.txtForgetPassword);

        //Check if forget password is enabled
        if(!TWAppManager.forgetPasswordAvailable(getActivity())) {
            txtForgetPassword.setVisibility(View.GONE);
        }

        SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
        // The underline span covers the whole text, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtForgetPassword.setText(content);

        txtForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String redirectorUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN_MEDIAID, null, getActivity());
                // A null or empty redirector URL falls back to the in-app dialog instead of an
                // external view intent.
                if (redirectorUrl != null && redirectorUrl.length() > 0) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(redirectorUrl));
                    startActivity(intent);
                } else {
                    // The fragment manager is reached through the activity, which is null once the
                    // fragment is detached, so that case is only logged.
                    if ( getActivity() != null) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        TWForgetPasswordDialogFragment dialog = new TWForgetPasswordDialogFragment();
                        dialog.show(fragmentTransaction, "forgetpassword");
                    } else {
                        Log.e("SubscriptionFragment", "no activity");
                    }
                }
            }
        });

        return view;
    }
    

    /**
     * This method is used to update the value of UI
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first state refresh happens here, after the views exist and the fragment has an
        // activity.
        updateViewForUser();
    }

    /**
     * This method is used to update the view according to isLoggedIn
     */
    private void updateViewForUser() {
        // Login callbacks can arrive after the fragment is detached; this guard makes the method a
        // no-op then.
        if (getActivity() == null) {
            return;
        }

        if (TWLoginHelper.isLoggedIn(getActivity()) == true) {
            mediaIdTitle.setVisibility(View.GONE);
            btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
            layoutLoggedIn.setVisibility(View.VISIBLE);
            layoutNotLoggedIn.setVisibility(View.GONE);
            TextView txtLoggedInUsername = layoutLoggedIn.findViewById(R.id.txtLoggedInUsername);
            String email = TWLoginHelper.getEmail(getActivity());
            txtLoggedInUsername.setText(email);
        } else {
            mediaIdTitle.setVisibility(View.VISIBLE);
            if ( getActivity() != null) {
                btnConfirm.setText("Meld aan met Media ID");
            }

            layoutLoggedIn.setVisibility(View.GONE);
            layoutNotLoggedIn.setVisibility(View.VISIBLE);
            // Both fields are cleared so the form is blank again after a logout.
            txtEmail.setText("");
            txtPassword.setText("");
        }
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            // A null target is rejected. Otherwise the whole sequence must match Android's
            // EMAIL_ADDRESS pattern, which also requires a dot-separated part after the @ sign.
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * This method is called when the confirm button is clicked or the go action is used on the password field
     */
    public void onAuthenticateClick() {
        // An empty email is always rejected, but its format is checked only when the app
        // configuration asks for it. The password only has to be non-empty, and validation stops
        // at the first field in error.
        if (txtEmail.getText().length() == 0 || (TWAppManager.isSubscriptionValidateEmail(getActivity()) && !isValidEmail(txtEmail.getText()))) {
            txtEmail.setError(getString(R.string.login_email_validation_error));
            return;
        }
        if (txtPassword.getText().length() == 0) {
            txtPassword.setError(getString(R.string.login_password_validation_error));
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        // The non-cancelable dialog blocks input while the request runs; it can only be dismissed
        // by the callbacks below.
        progressDialog.setCancelable(false);
        progressDialog.show();

        TWLoginHelper subscriptionHelper = new TWLoginHelper(getActivity());
        subscriptionHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {

            @Override
            public void onLoginResult() {
                // The view is refreshed before the activity check because updateViewForUser() does
                // its own null check.
                updateViewForUser();
                if (getActivity() != null) {
                    progressDialog.dismiss();
                    TWToastUtil.showTWToast(getActivity(), R.string.login_ok);

                    //Send back the result to the calling activity
                    getActivity().setResult(302);
                    getActivity().finish();
                }
            }

            @Override
            public void onApiException(TWApiException e) {
                if (e != null && getActivity() != null) {
                    progressDialog.dismiss();
                    // The message comes from the exception through TWUtils; when that gives null,
                    // the generic login failed string is shown instead.
                    String message = TWUtils.getErrorMessageForException(e, getActivity());
                    if(message  == null) {
                        message = getResources().getString(R.string.login_failed);
                    }
                    TWToastUtil.showTWToast(getActivity(), message);
                }
            }
        });
        // The entered email and password are sent with the "MEDIAID" type and a true flag; the
        // outcome arrives only through the listener registered above.
        subscriptionHelper.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString(), "MEDIAID", true);
    }

    /**
     * This method is used to hide the keybord when the confirm button is clicked
     * @param view the view whose window token is used
     */
    private void hideKeybord(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the window token of the clicked view, with no extra flags.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
