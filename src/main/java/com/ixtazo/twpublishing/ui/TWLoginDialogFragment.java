/*
 * Shows the paywall dialog, where a reader can log in with email and password or with a media ID,
 * open custom login pages in a browser, view a banner page in a WebView, or buy a single content
 * package or a subscription through in-app billing. onCreateView wires the views.
 * onActivityCreated then loads the content package from the arguments and starts the billing
 * helper, whose setup, inventory, purchase and consume listeners lead into server requests for an
 * order, a download authorization or a subscription. These steps share mHelper, mContentPackage,
 * mBillingSupported and isConsumingPurchase, and they report to the host through
 * OnLoginDialogListener.
 */
package com.ixtazo.twpublishing.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsXiti;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.billing.DeveloperPayload;
import com.ixtazo.twpublishing.billing.IabHelper;
import com.ixtazo.twpublishing.billing.IabResult;
import com.ixtazo.twpublishing.billing.Inventory;
import com.ixtazo.twpublishing.billing.Purchase;
import com.ixtazo.twpublishing.billing.Security;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and billing requests show the waiting layout while they run, and their callbacks hide it
 * again. Several callbacks check getActivity() before touching the UI, because the dialog may have
 * been detached by the time an answer arrives.
 */
public class TWLoginDialogFragment extends DialogFragment {

    /**
     * Set by the host through setOnLoginDialogListener and may be left null, so most callbacks
     * check it before use.
     */
    private OnLoginDialogListener listener;
    private TextView txtPaywallTitle;
    private EditText txtEmail, txtPassword;
    private EditText txtMediaIdEmail, txtMediaIdPassword;
    /**
     * Filled by updateGooglePlaySubscriptionView with the first and second products in productsMap
     * key order, which need not be a month and a year product. The two billing buttons pass them
     * to monthSubscriptionClick, and both stay null until that view is built.
     */
    private TWChannelProduct productMonth, productYear;
    /**
     * waitingLayout is the progress overlay that setWaitScreen toggles. billingLayout is the
     * layout's own billing block; setupInAppBilling hides it, and views inflated into
     * mContainerView are used instead.
     */
    private RelativeLayout waitingLayout, billingLayout;
    private Button btnConfirm, btnMediaIdConfirm;
    /**
     * Set in the billing setup callback and true only when setup succeeded. While it is false, the
     * purchase click handlers show a toast instead of starting a purchase.
     */
    private boolean mBillingSupported;
    //CONTENT PACKAGE FOR IN APP PURCHASE
    private ContentPackage mContentPackage;
    private WebView mWebview;
    private LinearLayout mMediaIdLayout;
    /**
     * Parent for the billing views inflated after setup; each is inserted just before its last
     * child.
     */
    private ViewGroup mContainerView;
    private ScrollView mScrollviewWall;
    /**
     * Subscription products keyed by kind: 1 for week, 2 for month or unmatched, 3 for year, 4 for
     * a reference containing "monat" and 5 for a reference containing "subscription". The TreeMap
     * iterates in ascending key order, and that order decides which products fill the two buttons.
     * Null until the subscription view is built.
     */
    private Map<Integer, TWChannelProduct> productsMap;
    // Set while an already owned day purchase found at startup is being consumed
    private boolean isConsumingPurchase;
    // The helper object
    private IabHelper mHelper;
    private View mCustomLoginLayout;
    /**
     * Shown only while the media ID panel is open; pressing it brings back the paywall view.
     */
    private Button mBtnBack;
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Do we own the day issue?
            Purchase dayPurchase = inventory.getPurchase(mContentPackage.getContentPackageiTunesID());
            // An owned day purchase counts only when its developer payload also passes
            // verification. If it does not, the item is left as it is and the wait screen is
            // cleared.
            boolean daySubscription = (dayPurchase != null && Security.verifyDeveloperPayload(dayPurchase));

            Log.d(TAG, "User has " + (daySubscription ? "DAILY" : "NO DAILY"));
            // The flag marks this consume as startup cleanup, so mConsumeFinishedListener hides
            // the wait screen instead of requesting a download.
            if (daySubscription) {
                isConsumingPurchase = true;
                mHelper.consumeAsync(dayPurchase, mConsumeFinishedListener);
            } else {
                setWaitScreen(false);
            }
        }
    };
    /**
     * IN APP PURCHASE
     **/
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed purchase, or one whose payload fails verification, ends the flow with a log
        // entry and the wait screen hidden.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            if (!Security.verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful of " + purchase.getSku());

            // The SKU picks the path. The content package's store ID means a single issue, which
            // is consumed and then authorized for download. A SKU containing "subscription" or the
            // app's subscription prefix is sent to the server as a subscription. A SKU matching
            // neither takes no further step here.
            if (purchase.getSku().equals(mContentPackage.getContentPackageiTunesID())) {
                //Item was for single issue: consume it
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else if (purchase.getSku().contains("subscription") || purchase.getSku().contains(TWAppManager.inAppSubscriptionPrefix(getActivity()))) {
                // bought a subscription --> send purchase to our servers
                DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());
                // The payload written in
                // startBillingForInAppPurchaseSubscriptionWithPaymentReference is parsed back to
                // recover the content package ID and product ID, and the purchase token serves as
                // the payment confirmation reference.
                FirebaseManager.getInstance().logAchat(developerPayload.getProductId());
                requestInAppSubscription(developerPayload.getContentPackageId().intValue(), developerPayload.getProductId(), purchase.getToken());
            }
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            Log.e(TAG, "isConsumingPurchase "+isConsumingPurchase);
            // isConsumingPurchase is set only in mGotInventoryListener, so false here means this
            // consume follows a purchase made in this dialog. The startup case hides the wait
            // screen whatever the result.
            if (isConsumingPurchase) {
                // an already owned purchase found at startup was consumed
                setWaitScreen(false);
                isConsumingPurchase = false;
            } else {
                // successfully consumed, so request the download of the issue
                if (result.isSuccess()) {
                    Log.d(TAG, "Consumption successful. Provisioning.");
                    // The content package ID and product ID come from the payload built in
                    // startBillingForInAppPurchase, and the purchase token is sent as proof of
                    // payment.
                    DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());
                    requestDownloadForInAppPurchase(developerPayload.getContentPackageId().intValue(), developerPayload.getProductId(), purchase.getToken());
                } else {
                    setWaitScreen(false);
                    complain("Error while consuming: " + result);
                }
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    /**
     * END IN APP PURCHASE
     **/

    private static final String TAG = "TWLoginDialogFragment";

    /**
     * Replaces any earlier listener. Callbacks read the field when they fire, so a change also
     * reaches requests that are still pending.
     */
    public void setOnLoginDialogListener(OnLoginDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the paywall layout, finds the shared views, sets up the banner WebView and wires
     * the login, forgot-password, media ID and custom login controls. Billing views are not built
     * here; the billing setup callback adds them later. Whether the subscription block and the
     * info text are visible follows the TWAppManager flags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(
                R.layout.login_dialog_layout, container);

        /** INIT **/
        mContainerView = (ViewGroup) root.findViewById(R.id.containerLayout);
        mScrollviewWall = (ScrollView) root.findViewById(R.id.scrollviewWall);
        mWebview = (WebView) root.findViewById(R.id.aboBannerWebview);
        mMediaIdLayout = (LinearLayout) root.findViewById(R.id.layoutMediaId);
        mCustomLoginLayout = root.findViewById(R.id.layout_custom_login);
        mBtnBack = root.findViewById(R.id.btnBack);
        txtPaywallTitle = root.findViewById(R.id.txtPaywallTitle);
        //WEBVIEW

        WebSettings settings = mWebview.getSettings();
        // JavaScript is enabled for the banner page, and LOAD_NO_CACHE makes each load fetch fresh
        // content instead of a cached copy.
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebview.setWebViewClient(new WebViewClient() {
            // Resizes the WebView to wrap the height of the loaded page. It then hides the wait
            // screen, which is shown by the initial setup and when a banner link is followed.
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "SUBSCRIPTION PAGE FINISHED");

                mWebview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mWebview.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);
                setWaitScreen(false);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                Log.e(TAG, "Error in webview: " + description);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG, "SUBSCRIPTION PAGE STARTED " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "START URL " + url);
                // Marker substrings in the URL pick the action and are tested in this order, so a
                // URL holding more than one marker takes the first match. For the banner marker,
                // the login inputs and info text are hidden, and returning false lets the WebView
                // load the URL itself.
                if (url.contains("twipeabobannerurl")) {
                    setWaitScreen(true);
                    LinearLayout loginInputLayout = (LinearLayout) root.findViewById(R.id.LoginInputLayout);
                    loginInputLayout.setVisibility(View.GONE);

                    root.findViewById(R.id.txtSubscriptionInfo).setVisibility(View.GONE);
                    // we can finish here
                    return false;
                } else if (url.contains("twipeexternalurl")) {
                    // External links open in TWWebviewActivity, and returning true stops this
                    // WebView from loading them.
                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, url);
                    startActivity(intent);
                    return true;
                } else if (url.contains("email")) {
                    // The form values are read from the URL's query. The method then falls through
                    // to return false, so the WebView still loads the URL.
                    sendAboBannerFormWithUrl(url);
                }
                return false;
            }
        });

        // Touching outside cancels the dialog, which runs onCancel and tells the host the paywall
        // was closed.
        getDialog().setCanceledOnTouchOutside(true);

        //LOGIN PART
        txtEmail = (EditText) root.findViewById(R.id.txtEmail);
        txtPassword = (EditText) root.findViewById(R.id.txtPassword);
        // The Go key on the password field submits the same login as the confirm button. Returning
        // false leaves the default editor action handling in place.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateClick();
                }
                return false;
            }
        });

        btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The button also serves as logout. With a user logged in, a tap logs out and
                // relabels the controls; otherwise it validates and submits the login. Hiding the
                // keyboard and moving focus to the button first takes focus away from the text
                // field.
                hideKeybord(v);
                btnConfirm.requestFocus();
                if (TWLoginHelper.isLoggedIn(getActivity())) {
                    TWLoginHelper.logoutUser(getActivity());
                    TWToastUtil.showTWToast(getActivity(), R.string.logged_out);
                    updateViewForUser();
                } else {
                    FirebaseManager.getInstance().logTelClickEvent("paywall", "connexion");
                    onAuthenticateClick();
                }
            }
        });

        TextView txtForgetPassword = (TextView) root.findViewById(R.id.txtForgetPassword);

        // Hidden when the app turns forgotten passwords off. The underline and click handler below
        // are set up in either case.
        if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
            txtForgetPassword.setVisibility(View.GONE);
        }

        // Underlines the whole current label; an empty label gets a zero-length span.
        SpannableString spanString1 = new SpannableString(txtForgetPassword.getText().toString());
        spanString1.setSpan(new UnderlineSpan(), 0, spanString1.length(), 0);
        txtForgetPassword.setText(spanString1);

        txtForgetPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty redirector URL opens in TWWebviewActivity. Otherwise the in-app
                // forgot-password dialog is shown on the activity's fragment manager, and with no
                // activity the tap is only logged.
                String forgotPasswordUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN, null, getActivity());
                if (forgotPasswordUrl != null && forgotPasswordUrl.length() > 0) {
                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, forgotPasswordUrl);
                    startActivity(intent);
                } else if (getActivity() != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    TWForgetPasswordDialogFragment f = new TWForgetPasswordDialogFragment();
                    f.show(ft, "forgetpassword");
                } else {
                    Log.e(TAG, "no activity");
                }
            }
        });

        //INAPP BILLING
        waitingLayout = (RelativeLayout) root.findViewById(R.id.layoutWaiting);
        billingLayout = (RelativeLayout) root.findViewById(R.id.billingLayout);


        // The subscription login block is hidden unless the app enables subscriptions.
        if (!TWAppManager.getSubscriptionAvailable(getActivity())) {
            root.findViewById(R.id.subscriptionLoginLayout).setVisibility(View.GONE);
        }

        // This visibility does not last, because setupInAppBilling later hides the same text in
        // both of its branches.
        if (TWAppManager.isInAppBillingAvailable(getActivity())) {
            root.findViewById(R.id.txtSubscriptionInfo).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.txtSubscriptionInfo).setVisibility(View.GONE);
        }

        // Both setups read flags from TWAppManager and TWLoginHelper only once, when the view is
        // created.
        setupMediaIdLayout(root);
        setupCustomLoginLayout();

        return root;
    }

    /**
     * Setup the view for a custom login. The layout is only shown when
     * TWAppManager.isCustomLoginEnabled returns true.
     */
    private void setupCustomLoginLayout() {
        // Returns early when the inflated layout has no custom login view.
        if (mCustomLoginLayout == null)
            return;

        final boolean customLoginEnabled = TWAppManager.isCustomLoginEnabled(getContext());
        // When custom login is off, the whole block is hidden and its buttons get no listeners.
        mCustomLoginLayout.setVisibility(customLoginEnabled ? View.VISIBLE : View.GONE);

        if (customLoginEnabled) {
            View customLoginButton = mCustomLoginLayout.findViewById(R.id.button_action);
            customLoginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the redirector's CUSTOM_LOGIN URL in whatever app handles
                        // ACTION_VIEW. When no app can handle it, the user gets a long toast
                        // instead of a crash.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.CUSTOM_LOGIN, null, getContext())
                        ));
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        //if this happen we will clearly inform user that no app can handle the browser request
                        Toast.makeText(getActivity(), "No application can handle this request."
                                + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

            // Handled like the first button, but with the CUSTOM_PAYWALL redirector URL.
            View customLoginDuplicateButton = mCustomLoginLayout.findViewById(R.id.button_action2);
            customLoginDuplicateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.CUSTOM_PAYWALL, null, getContext())
                        ));
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        //if this happen we will clearly inform user that no app can handle the browser request
                        Toast.makeText(getActivity(), "No application can handle this request."
                                + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sets up the alternate media ID login panel. The option row is visible only when
     * TWLoginHelper reports a media ID. Two buttons swap the panel with the paywall scroll view,
     * and the panel has its own forgot-password link and confirm button, which lead to
     * onAuthenticateMediaIdSubscription.
     */
    private void setupMediaIdLayout(View root) {

        boolean mediaIdEnabled = TWLoginHelper.hasMediaId(getActivity());

        RelativeLayout optionalMediaIdLayout = (RelativeLayout) root.findViewById(R.id.layout_optional_media_id);
        optionalMediaIdLayout.setVisibility(mediaIdEnabled ? View.VISIBLE : View.GONE);

        Button btnMediaId = (Button) root.findViewById(R.id.btnMediaId);
        // Switches to the media ID panel: the scroll view and title are hidden, and the panel and
        // back button are shown. The back handler below sets the same four views to the opposite
        // state, so the two must be kept in step.
        btnMediaId.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //show mediaid view
                mScrollviewWall.setVisibility(View.GONE);
                mMediaIdLayout.setVisibility(View.VISIBLE);
                mBtnBack.setVisibility(View.VISIBLE);
                txtPaywallTitle.setVisibility(View.GONE);
            }
        });

        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mScrollviewWall.setVisibility(View.VISIBLE);
                mMediaIdLayout.setVisibility(View.GONE);
                mBtnBack.setVisibility(View.GONE);
                txtPaywallTitle.setVisibility(View.VISIBLE);
            }
        });

        txtMediaIdEmail = (EditText) root.findViewById(R.id.txtMediaIdEmail);
        txtMediaIdPassword = (EditText) root.findViewById(R.id.txtMediaIdPassword);
        btnMediaIdConfirm = (Button) root.findViewById(R.id.btnMediaIdConfirm);


        // Go on the media ID password field submits just like the media ID confirm button.
        txtMediaIdPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateMediaIdSubscription();
                }
                return false;
            }
        });

        TextView txtForgetPassword = (TextView) root.findViewById(R.id.txtMediaIdForgetPassword);
        // The layout may lack this link; when it is null, all of its setup is skipped.
        if (txtForgetPassword != null) {
            if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
                txtForgetPassword.setVisibility(View.GONE);
            }

            SpannableString spanString1 = new SpannableString(txtForgetPassword.getText().toString());
            spanString1.setSpan(new UnderlineSpan(), 0, spanString1.length(), 0);
            txtForgetPassword.setText(spanString1);

            txtForgetPassword.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the main link, this one opens the URL with a generic ACTION_VIEW
                    // intent. It does nothing when the redirector returns no URL.
                    String forgotPasswordUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN_MEDIAID, null, getActivity());

                    if (forgotPasswordUrl != null && forgotPasswordUrl.length() > 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(forgotPasswordUrl));
                        startActivity(intent);
                    }
                }
            });
        }

        btnMediaIdConfirm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Hides the keyboard and takes focus before validating, as the main confirm button
                // does.
                hideKeybord(v);
                btnMediaIdConfirm.requestFocus();
                onAuthenticateMediaIdSubscription();
            }
        });
    }

    /**
     * Hides the soft keyboard for the given view's window; it needs an attached activity to reach
     * the input service.
     */
    private void hideKeybord(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sends the banner form's name and email to the server's UpdateUser call. Nothing is sent when
     * the email parameter is missing or empty; a missing name is sent empty. Every outcome,
     * including a thrown exception, closes the paywall and dismisses the dialog.
     */
    private void sendAboBannerFormWithUrl(String aboBannerUrl) {
        Log.d(TAG, "sendAboBannerFormWithUrl " + aboBannerUrl);

        Uri aboBannerUri = Uri.parse(aboBannerUrl);

        String email = aboBannerUri.getQueryParameter("email");
        Log.e(TAG, "email " + email);

        if (email == null || email.length() == 0)
            return;

        String firstname = aboBannerUri.getQueryParameter("voornaam");
        // Any plus signs left in the value become spaces before encoding, so "Jan+Piet" becomes
        // "Jan Piet" and is sent as Jan%20Piet. A missing value is sent as an empty path segment.
        firstname = Uri.encode(firstname != null ? firstname.replace("+", " ") : "");

        String lastname = aboBannerUri.getQueryParameter("naam");
        lastname = Uri.encode(lastname != null ? lastname.replace("+", " ") : "");

        // User and session IDs come from stored preferences and become path segments of the
        // UpdateUser call.
        int userId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_USER_ID");
        int sessionId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_SESSION_ID");

        // The path segments, in order, are user ID, session ID, encoded email, first name, last
        // name and the fixed value 30. For example, userId 7 and sessionId 42 give
        // UpdateUser/7/42/ followed by the email, the names and 30.
        String updateUserString = TWApiClient.getApiUrl(getActivity())
                + "Session/SessionService.svc/json/UpdateUser/" + userId + "/" + sessionId + "/"
                + Uri.encode(email) + "/" + firstname + "/" + lastname + "/" + 30;
        Log.d(TAG, "updateUserString " + updateUserString);

        try {
            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryUpdateUserListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject jsonObject) {

                    try {
                        // A ReturnCode of "ok", in any letter case, stores the returned Credits as
                        // the free download count. Any other code, or a JSON error, skips the
                        // store but still closes the dialog.
                        if (jsonObject.getString("ReturnCode").equalsIgnoreCase("ok")) {
                            int credits = jsonObject.getInt("Credits");
                            TWPreferencesHelper.saveIntValue(getActivity(), credits, "UD_NUMBER_FREE_DOWNLOADS");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    listener.onPayWallClosed();
                    dismiss();
                }

                @Override
                public void onQueryFailure() {
                    listener.onPayWallClosed();
                    dismiss();
                }
            };

            TWApiClient client = new TWApiClient(getActivity());
            client.executeAsync(updateUserString, JSONObject.class, queryUpdateUserListener);
        } catch (Exception e) {
            listener.onPayWallClosed();
            dismiss();
        }
    }

    /**
     * Fills the two subscription slots of an inflated billing view from the stored channel
     * products. Each product is placed in productsMap by its duration, or by its reference when
     * the duration names no week, month or year. The first two keys in ascending order fill the
     * left and center slots. For example, week, month and year products get keys 1, 2 and 3, so
     * week shows left, month center, and year is not shown.
     */
    private void updateGooglePlaySubscriptionView(ViewGroup layout) {

        TextView priceMonth = (TextView) layout.findViewById(R.id.txtBillingMonth);
        TextView priceYear = (TextView) layout.findViewById(R.id.txtBillingYear);
        LinearLayout layoutCenter = (LinearLayout) layout.findViewById(R.id.layoutButtonCenter);
        LinearLayout layoutLeft = (LinearLayout) layout.findViewById(R.id.layoutButtonLeft);

        Button btnYear = (Button) layout.findViewById(R.id.btnBillingYear);
        Button btnMonth = (Button) layout.findViewById(R.id.btnBillingMonth);

        ArrayList<TWChannelProduct> channelProducts = TWUtils.getChannelProducts(getActivity());

        // With no stored products, productsMap is left as it was, the slots keep their inflated
        // visibility, and productMonth and productYear keep their earlier values.
        if (channelProducts != null) {
            productsMap = new TreeMap<>();
            for (TWChannelProduct p : channelProducts) {
                // The duration is checked before the reference, and week before month before year.
                // A product whose duration contains "month" therefore gets key 2 even when its
                // reference contains "subscription". A put on a key already present replaces the
                // earlier product.
                if (p.getChannelProductDuration().contains("week")) {
                    if (!productsMap.containsValue(p.getChannelProductReference())) {
                        productsMap.put(1, p);
                    }
                } else if (p.getChannelProductDuration().contains("month")) {
                    if (!productsMap.containsValue(p.getChannelProductReference())) {
                        productsMap.put(2, p);
                    }
                } else if (p.getChannelProductDuration().contains("year")) {
                    if (!productsMap.containsValue(p.getChannelProductReference())) {
                        productsMap.put(3, p);
                    }
                } else if (p.getChannelProductReference().contains("monat")) {
                    if (!productsMap.containsValue(p.getChannelProductReference())) {
                        productsMap.put(4, p);
                    }
                } else if (p.getChannelProductReference().contains("subscription")) {
                    if (!productsMap.containsValue(p.getChannelProductReference())) {
                        productsMap.put(5, p);
                    }
                } else {
                    // Products that match no rule share key 2 with month products.
                    if (!productsMap.containsValue(p.getChannelProductReference())) {
                        productsMap.put(2, p);
                    }
                }
            }

            int i = 0;
            for (Map.Entry<Integer, TWChannelProduct> entry : productsMap.entrySet()) {
                // Index 0 fills the left slot and index 1 the center slot; a third entry ends the
                // loop.
                if (i == 0) {
                    displaySubscriptionPrice(entry.getValue(), priceMonth);
                    layoutLeft.setVisibility(View.VISIBLE);
                    displaySubscriptionButtonText(entry.getValue(), btnMonth);
                    productMonth = entry.getValue();

                } else if (i == 1) {
                    layoutCenter.setVisibility(View.VISIBLE);
                    displaySubscriptionButtonText(entry.getValue(), btnYear);
                    displaySubscriptionPrice(entry.getValue(), priceYear);
                    productYear = entry.getValue();
                } else {
                    // show a maximum of 2
                    break;
                }
                i++;
            }
        }

        // These are the same views as btnMonth and btnYear, looked up again by their IDs.
        Button betaaltBtnMaand = (Button) layout.findViewById(R.id.btnBillingMonth);
        Button betaaltBtnJaar = (Button) layout.findViewById(R.id.btnBillingYear);

        betaaltBtnMaand.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cast expects the inflated button to be an AppCompatButton, which AppCompat
                // layout inflation produces. Both buttons log their label and call
                // monthSubscriptionClick; they differ only in which stored product they pass.
                AppCompatButton button = (AppCompatButton) v;
                String buttonText = button.getText().toString();
                FirebaseManager.getInstance().logTelClickEvent(buttonText, "abonnement");
                monthSubscriptionClick(productMonth);
            }
        });

        betaaltBtnJaar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppCompatButton button = (AppCompatButton) v;
                String buttonText = button.getText().toString();
                FirebaseManager.getInstance().logTelClickEvent(buttonText, "abonnement");
                monthSubscriptionClick(productYear);
            }
        });
    }

    private void displaySubscriptionPrice(TWChannelProduct product, TextView priceTextView) {
        // Prices are stored in cents. "499" parses to 499.0, is divided to 4.99 and is formatted
        // as "4.99" in the default locale, with the app's currency symbol before or after it.
        // Html.fromHtml turns HTML entities in the symbol into characters. A non-numeric price
        // throws NumberFormatException.
        float subscriptionPrice = Float.parseFloat(product.getChannelProductPrice());
        subscriptionPrice = subscriptionPrice / 100;
        String currency;
        if (TWAppManager.hasEuroSignBeforePrice(getActivity())) {
            currency = TWAppManager.getBeforeCurrencySymbol(getActivity()) + String.format("%.2f", subscriptionPrice);
            currency = Html.fromHtml(currency).toString();
        } else {
            currency = String.format("%.2f", subscriptionPrice) + TWAppManager.getAfterCurrencySymbol(getActivity());
            currency = Html.fromHtml(currency).toString();
        }
        priceTextView.setText(currency + " " + getResources().getString(R.string.paywall_subscription_price_appendix));
    }

    private void displaySubscriptionButtonText(TWChannelProduct product, Button button) {
        if (product.getChannelProductDuration() != null) {
            // Hyphens become spaces first, so "1-month" and "1 month" both get the month label.
            // Any other duration, such as "2 months", and a null duration fall back to the generic
            // period label.
            switch (product.getChannelProductDuration().replace('-', ' ')) {
                case "1 week":
                    button.setText(R.string.inapp_week_subscription);
                    break;
                case "1 month":
                    button.setText(R.string.inapp_month_subscription);
                    break;
                case "1 year":
                    button.setText(R.string.inapp_year_subscription);
                    break;
                default:
                    button.setText(R.string.inapp_subscription_period);
                    break;
            }
        } else {
            button.setText(R.string.inapp_subscription_period);
        }
    }

    /**
     * Scrolls the paywall to its bottom about 400 ms later. The sleep runs on a new thread, and
     * the scroll is posted back through a Handler built on the calling thread, so that thread must
     * have a Looper, as the main thread does.
     */
    private void sendScroll() {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    public void run() {
                        mScrollviewWall.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records a page view each time the dialog starts, so coming back to it counts again.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("LoginDialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so all views exist. The content package must be loaded before
        // setupInAppBilling runs, because the billing setup callback builds views and listeners
        // that read mContentPackage.
        super.onActivityCreated(savedInstanceState);
        updateViewForUser();

        // The banner page loads only when the redirector returns a URL, and its finish callback
        // hides the wait screen.
        String abobannerRedirectorLink = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.ABOBANNER, null, getActivity());
        if (abobannerRedirectorLink != null) {
            mWebview.loadUrl(abobannerRedirectorLink);
        }

        // get the contentPackageId from the arguments
        if (getArguments() != null) {
            // The argument is read as a long and narrowed to int; a missing key reads as 0.
            int cpid = (int) getArguments().getLong("contentPackageId");
            mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(cpid, getActivity());
        }

        setupInAppBilling();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a titleless light Holo dialog style. The soft input mode is set on the host
        // activity's window rather than on the dialog's own window.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        FirebaseManager.getInstance().logStaticScreen("Paywall");
        TWAnalyticsXiti.getInstance().sendScreenView("Connexion");
    }

    /**
     * Starts in-app billing when the app allows it. The static billing block and info text are
     * hidden in both branches. With billing on, the wait screen is shown and the helper's
     * asynchronous setup decides the rest. Its callback adds the subscription or day billing view
     * before it checks the result, so the buttons appear even when setup fails, and
     * mBillingSupported then stops them from purchasing. On success, owned items are checked next.
     */
    private void setupInAppBilling() {

        if (TWAppManager.isInAppBillingAvailable(getActivity())) {
            billingLayout.setVisibility(View.GONE);
            getView().findViewById(R.id.txtSubscriptionInfo).setVisibility(View.GONE);

            setWaitScreen(true);

            // This is the only place mHelper is created, so it stays null when billing is
            // unavailable, and onDestroy only disposes it in that case.
            mHelper = new IabHelper(getActivity(), TWAppManager.getBillingPublicKey(getActivity()));

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (TWAppManager.isInAppSubscriptionAvailable(getActivity())) {
                        showGooglePlayViewWithSubscription();
                    } else {
                        showGooglePlayView();
                    }

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        mBillingSupported = false;
                        setWaitScreen(false);
                        return;
                    }

                    mBillingSupported = true;

                    checkItemsAlreadyOnwed();
                }
            });
        } else {
            getView().findViewById(R.id.txtSubscriptionInfo).setVisibility(View.GONE);
            billingLayout.setVisibility(View.GONE);
        }
    }

    // Checks on startup if user has already bought something
    private void checkItemsAlreadyOnwed() {

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        Log.d(TAG, "Setup successful. Querying inventory.");
        // The wait screen stays up until the inventory callback, or a consume that callback
        // starts, clears it. If an IllegalStateException is thrown, it is cleared here instead.
        setWaitScreen(true);
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            setWaitScreen(false);
        }
    }

    /**
     * Inflates the subscription billing layout and inserts it just before the container's last
     * child. The subscription slots are filled before the day option because
     * updateDailyPurchaseView reads the size of productsMap for its tablet layout.
     */
    private void showGooglePlayViewWithSubscription() {
        // Add the billing view
        ViewGroup billingLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.login_inapp_subscription_layout, mContainerView, false);
        mContainerView.addView(billingLayout, mContainerView.getChildCount() - 1);

        updateGooglePlaySubscriptionView(billingLayout);
        updateDailyPurchaseView(billingLayout);
    }

    /**
     * Day-only version: no subscription slots are filled, so productsMap keeps its earlier state
     * and updateDailyPurchaseView skips its tablet rules while it is null.
     */
    private void showGooglePlayView() {
        // Add the billing view
        ViewGroup billingLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.login_inapp_day_layout, mContainerView, false);
        mContainerView.addView(billingLayout, mContainerView.getChildCount() - 1);

        updateDailyPurchaseView(billingLayout);
    }

    /**
     * Validates and submits the media ID login. The email must be non-empty and, when the app asks
     * for email validation, must pass isValidEmail; the password must be non-empty. The first
     * field that fails gets an error and nothing is sent. Otherwise the login runs with the fixed
     * provider "MEDIAID". Unlike onAuthenticateClick, it does not register for push notifications.
     */
    public void onAuthenticateMediaIdSubscription() {
        boolean valid = txtMediaIdEmail.getText().length() != 0 && (!TWAppManager.isSubscriptionValidateEmail(getActivity()) || isValidEmail(txtMediaIdEmail.getText()));
        if (!valid) {
            txtMediaIdEmail.setError(getActivity().getString(R.string.login_email_validation_error));
        } else if (txtMediaIdPassword.getText().length() == 0) {
            txtMediaIdPassword.setError(getActivity().getString(R.string.login_password_validation_error));
        } else {

            setWaitScreen(true);

            TWLoginHelper helper = new TWLoginHelper(getActivity());
            helper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {

                @Override
                public void onLoginResult() {
                    // Callbacks skip all UI work once the fragment is detached from its activity.
                    if (getActivity() != null) {
                        setWaitScreen(false);
                        TWToastUtil.showTWToast(getActivity(), R.string.login_ok);
                        if (TWLoginDialogFragment.this.listener != null)
                            TWLoginDialogFragment.this.listener.onLoginSuccess();
                    }

                }

                @Override
                public void onApiException(TWApiException apiError) {

                    if (getActivity() != null) {
                        setWaitScreen(false);

                        // Shows the message derived from the exception, or the generic login
                        // failure text when none is given.
                        String message = TWUtils.getErrorMessageForException(apiError, getActivity());
                        if (message == null)
                            message = getResources().getString(R.string.login_failed);
                        TWToastUtil.showTWToast(getActivity(), message);
                    }
                }
            });

            helper.authenticate(txtMediaIdEmail.getText().toString(), txtMediaIdPassword.getText().toString(), "MEDIAID", true);
        }
    }

    /**
     * Fills the single-issue price and button of an inflated billing view and wires the purchase
     * click; mContentPackage must be loaded. Unlike subscription prices, this price is not divided
     * by 100, so "2.5" shows as "2.50" with the currency symbol.
     */
    private void updateDailyPurchaseView(View billingLayout) {
        if (mContentPackage.getContentPackagePrice() != null) {
            float itemPrice = Float.parseFloat(mContentPackage.getContentPackagePrice());

            TextView priceDay = (TextView) billingLayout.findViewById(R.id.txtBillingDay);

            String currency;

            if (TWAppManager.hasEuroSignBeforePrice(getActivity())) {
                currency = TWAppManager.getBeforeCurrencySymbol(getActivity()) + String.format("%.2f", itemPrice);
                currency = Html.fromHtml(currency).toString();
            } else {
                currency = String.format("%.2f", itemPrice) + TWAppManager.getAfterCurrencySymbol(getActivity());
                currency = Html.fromHtml(currency).toString();
            }
            priceDay.setText(currency + " " + getResources().getString(R.string.paywall_daily_price_appendix));
        }

        // set the text for the normal day and weekend option
        Button btnDaySubscription = (Button) billingLayout.findViewById(R.id.button1);
        // Only the formats "Daily" and "Weekend" relabel the button; any other format keeps the
        // text from the layout.
        if (mContentPackage.getContentPackageFormat().equals("Daily")) {
            btnDaySubscription.setText(getString(R.string.inapp_day));
        } else if (mContentPackage.getContentPackageFormat().equals("Weekend")) {
            btnDaySubscription.setText(getString(R.string.inapp_day_weekend));
        }

        // On tablets, one subscription product aligns the day option to the parent's right, and
        // none removes that rule. With two products, or with no productsMap, the inflated layout
        // params stay as they are.
        if (TWUtils.isTablet(getActivity())) {
            if (productsMap != null && productsMap.size() == 1) {
                LinearLayout daySubscriptionLayout = (LinearLayout) billingLayout.findViewById(R.id.dayIssuePurchaseLayout);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) daySubscriptionLayout.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                daySubscriptionLayout.setLayoutParams(params);
            } else if (productsMap != null && productsMap.size() == 0) {
                LinearLayout daySubscriptionLayout = (LinearLayout) billingLayout.findViewById(R.id.dayIssuePurchaseLayout);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) daySubscriptionLayout.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                daySubscriptionLayout.setLayoutParams(params);
            }
        }

        // Same view as btnDaySubscription. Its handler logs the label and starts the single-issue
        // purchase.
        Button betaaltBtnDay = (Button) billingLayout.findViewById(R.id.button1);

        betaaltBtnDay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatButton button = (AppCompatButton) v;
                String buttonText = button.getText().toString();
                FirebaseManager.getInstance().logTelClickEvent(buttonText, "abonnement");
                daySubscriptionClick();
            }
        });
    }

    /**
     * Matches the controls to the login state. A logged-in user sees the logout label and no email
     * field; anyone else sees the confirm label and the email field. Called from onActivityCreated
     * and after a logout.
     */
    private void updateViewForUser() {
        if (TWLoginHelper.isLoggedIn(getActivity())) {
            btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
            txtEmail.setVisibility(View.GONE);
        } else {
            btnConfirm.setText(getActivity().getString(R.string.subscription_confirm));
            txtEmail.setVisibility(View.VISIBLE);
        }
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Main email and password login, with the same validation as the media ID login. The provider
     * is TWLoginHelper's primary authentication provider, and a successful login also registers
     * for push notifications before the host is told.
     */
    public void onAuthenticateClick() {
        boolean valid = txtEmail.getText().length() != 0 && (!TWAppManager.isSubscriptionValidateEmail(getActivity()) || isValidEmail(txtEmail.getText()));
        if (!valid) {
            txtEmail.setError(getActivity().getString(R.string.login_email_validation_error));
        } else if (txtPassword.getText().length() == 0) {
            txtPassword.setError(getActivity().getString(R.string.login_password_validation_error));
        } else {

            setWaitScreen(true);

            TWLoginHelper helper = new TWLoginHelper(getActivity());
            helper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {

                @Override
                public void onLoginResult() {
                    if (getActivity() != null) {
                        setWaitScreen(false);
                        TWToastUtil.showTWToast(getActivity(), R.string.login_ok);
                        TWUtils.registerForPushNotifications(getActivity());
                        if (TWLoginDialogFragment.this.listener != null)
                            TWLoginDialogFragment.this.listener.onLoginSuccess();
                    }

                }

                @Override
                public void onApiException(TWApiException apiError) {

                    if (getActivity() != null) {
                        setWaitScreen(false);

                        String message = TWUtils.getErrorMessageForException(apiError, getActivity());
                        if (message == null)
                            message = getResources().getString(R.string.login_failed);
                        TWToastUtil.showTWToast(getActivity(), message);
                    }
                }
            });

            final String SUBSCRIPTION_PROVIDER = TWLoginHelper.getPrimaryAuthenticationProvider(getActivity());
            helper.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString(), SUBSCRIPTION_PROVIDER, true);
        }
    }

    /**
     * Starts a single-issue purchase. It returns at once when detached, and shows a toast when
     * there is no network or billing is not working. Otherwise it shows the wait screen and asks
     * the server for an order.
     */
    public void daySubscriptionClick() {
        if (getActivity() == null) {
            return;
        }
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
        } else {
            if (mBillingSupported) {
                setWaitScreen(true);

                requestOrder();
            } else {
                TWToastUtil.showTWToast(getActivity(), R.string.google_play_billing_not_supported);
            }
        }
    }

    /**
     * Runs the same checks as daySubscriptionClick, then orders the subscription identified by the
     * product's reference.
     */
    public void monthSubscriptionClick(TWChannelProduct product) {
        if (getActivity() == null) {
            return;
        }
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
        } else {
            if (mBillingSupported) {
                setWaitScreen(true);
                requestOrderForSubscription(product.getChannelProductReference());
            } else {
                TWToastUtil.showTWToast(getActivity(), R.string.google_play_billing_not_supported);
            }
        }
    }

    /**
     * Asks the server about a subscription order for the current content package. When access is
     * denied, the store purchase flow starts for the product; when access is already granted, only
     * the wait screen is cleared. Nothing is requested when mContentPackage is null.
     */
    private void requestOrderForSubscription(final String monthProductId) {
        TWRequestOrderHelper helper = new TWRequestOrderHelper(getActivity());
        helper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

            @Override
            public void onAuthorizeDidSucceed(boolean allowAccess) {

                Log.e(TAG, "onAuthorizeDidSucceed " + allowAccess);

                if (allowAccess) {
                    Log.e(TAG, "SHOULD NOT COME HERE --> RESTORE FUNCIONALITY");
                    setWaitScreen(false);
                } else {
                    // start the Google Play billing flow
                    Log.e(TAG, "go to billing");
                    startBillingForInAppPurchaseSubscriptionWithPaymentReference(monthProductId);
                }
            }

            @Override
            public void onApiException(TWApiException apiError) {

                if (getActivity() != null) {
                    setWaitScreen(false);
                    apiError.printStackTrace();
                }
            }
        });

        Log.e(TAG, "mContentPackage " + mContentPackage);
        if (mContentPackage != null) {
            int cpId = (int) mContentPackage.getContentPackageID();
            helper.requestOrderForInAppPurchaseSubscription(cpId, monthProductId);
        }
    }

    /**
     * Asks the server about buying the current content package. If access is already allowed, the
     * download is authorized directly with a null payment reference and no store purchase takes
     * place; otherwise the store purchase flow starts. Nothing is requested when mContentPackage
     * is null.
     */
    private void requestOrder() {
        TWRequestOrderHelper helper = new TWRequestOrderHelper(getActivity());
        helper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

            @Override
            public void onAuthorizeDidSucceed(boolean allowAccess) {

                Log.e(TAG, "onAuthorizeDidSucceed " + allowAccess);

                if (allowAccess) {
                    Log.e(TAG, "skip payment - start download!");
                    // go direct to download
                    requestDownloadForInAppPurchase((int) mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID(), null);
                } else {
                    // start the Google Play billing flow
                    Log.e(TAG, "go to billing");
                    startBillingForInAppPurchase();
                }
            }

            @Override
            public void onApiException(TWApiException apiError) {

                if (getActivity() != null) {
                    setWaitScreen(false);
                    apiError.printStackTrace();
                }
            }
        });

        Log.e(TAG, "mContentPackage " + mContentPackage);
        if (mContentPackage != null) {
            int cpId = (int) mContentPackage.getContentPackageID();
            helper.requestOrderForInAppPurchase(cpId, mContentPackage.getContentPackageiTunesID());
        } else {
            Log.e(TAG, "no Cp info");
        }
    }

    /**
     * The purchase flow's result arrives here and is handed to mHelper, which finishes the
     * purchase and calls mPurchaseFinishedListener. Results it does not claim go to the default
     * handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Launches the store purchase for the content package's store ID. The payload carries the item
     * ID, content package ID and download token, so the consume callback can rebuild the download
     * request from the purchase alone.
     */
    private void startBillingForInAppPurchase() {
        String payload;

        Log.d(TAG, "Launching purchase flow in app purchase");
        String itemIdentifier = mContentPackage.getContentPackageiTunesID();
        DeveloperPayload dPayload = new DeveloperPayload(itemIdentifier, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());
        payload = dPayload.getPayload();
        Log.e(TAG, "payload " + payload);
        mHelper.launchPurchaseFlow(getActivity(), itemIdentifier, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    /**
     * Launches a purchase of type "subs" after checking that subscriptions are supported. If they
     * are not, the wait screen is cleared and the error is only logged. The payload is built as
     * for a single issue, but with the product ID.
     */
    private void startBillingForInAppPurchaseSubscriptionWithPaymentReference(String productId) {
        if (!mHelper.subscriptionsSupported()) {
            setWaitScreen(false);
            complain("Subscriptions not supported on your device yet. Sorry!");
            return;
        }
        String payload;

        DeveloperPayload dPayload = new DeveloperPayload(productId, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());

        payload = dPayload.getPayload();
        mHelper.launchPurchaseFlow(getActivity(), productId, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    /**
     * Sends the purchase token and product ID to the server to register the subscription. The wait
     * screen is cleared on any answer, and the host hears of success only when access is allowed.
     * Without a token, no request is sent.
     */
    private void requestInAppSubscription(int contentPackageId, String productId, String paymentConfirmationReference) {

        Log.e(TAG, "requestInAppSubscription!!");

        TWRequestSubscriptionHelper helper = new TWRequestSubscriptionHelper(getActivity());
        helper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {

            @Override
            public void onAuthorizeDidSucceed(boolean allowAccess) {

                Log.e(TAG, "onAuthorizeDidSucceed " + allowAccess);

                Log.e(TAG, "LoggedIn? " + TWLoginHelper.isLoggedIn(getActivity()) + " type " + TWLoginHelper.getSubscriptionType(getActivity()));

                setWaitScreen(false);

                if (allowAccess && listener != null) {
                    listener.onLoginSuccess();
                }
            }

            @Override
            public void onApiException(TWApiException apiError) {
                setWaitScreen(false);
            }
        });

        Log.e(TAG, "paymentConfirmationReference " + paymentConfirmationReference);
        if (paymentConfirmationReference != null) {
            helper.requestSubscription(paymentConfirmationReference, productId);

        }
    }

    /**
     * Asks the server whether the content package may be downloaded for this purchase. The
     * reference is the purchase token, or null when the order step already allowed access. On
     * success the host is told through onInAppPurchaseSuccess, and the wait screen is cleared
     * there only when a listener is set.
     */
    private void requestDownloadForInAppPurchase(int contentPackageId, String productId, String paymentConfirmationReference) {

        Log.e(TAG, "requestDownloadForInAppPurchase " + contentPackageId);

        TWDownloadAuthorizerHelper helper = new TWDownloadAuthorizerHelper(getActivity());
        helper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

            @Override
            public void onAuthorizeDidSucceed() {
                if (listener != null) {
                    setWaitScreen(false);
                    listener.onInAppPurchaseSuccess();
                }
            }

            @Override
            public void onApiException(TWApiException apiError) {
                setWaitScreen(false);
            }
        });

        helper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(contentPackageId, productId, paymentConfirmationReference);
    }

    @Override
    public void onDestroy() {
        // Releases the billing helper when billing is on, logging any IllegalArgumentException
        // from dispose, and drops the reference so it is not used again.
        if (TWAppManager.isInAppBillingAvailable(getActivity())) {
            if (mHelper != null) {
                try {
                    // very important:
                    mHelper.dispose();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            mHelper = null;
        }
        super.onDestroy();
    }

    /**
     * The second call sets the final state: the waiting layout is visible when set is true and
     * gone otherwise.
     */
    void setWaitScreen(boolean set) {
        waitingLayout.setVisibility(set ? View.GONE : View.VISIBLE);
        waitingLayout.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Billing errors go only to the log; the user is shown no message.
     */
    void complain(String message) {
        Log.e(TAG, "**** TWPublishing Error: " + message);
    }

    /**
     * Shows the message with a single OK button that only closes it; an attached activity is
     * needed to build the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Request code passed to both launchPurchaseFlow calls, so the purchase result can be told
     * apart in onActivityResult.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back press or an outside touch tells the host the paywall closed. A plain
        // dismiss() does not pass through here.
        super.onCancel(dialog);
        if (listener != null)
            listener.onPayWallClosed();
    }

    /**
     * Callbacks for the host. onLoginSuccess follows a login or an allowed subscription,
     * onInAppPurchaseSuccess follows a single issue authorized for download, and onPayWallClosed
     * follows the banner form being sent or the dialog being cancelled.
     */
    public static abstract class OnLoginDialogListener {
        public abstract void onApiException(TWApiException e);

        public abstract void onPayWallClosed();

        public abstract void onLoginSuccess();

        // method for inapp purchases and downloads
        public abstract void onInAppPurchaseSuccess();
    }
}
