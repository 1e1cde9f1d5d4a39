/*
 * Shows a login screen that can also sell the current content package or a subscription through
 * in-app billing, and finishes with a result code once access is granted. onCreate wires the views
 * and starts IabHelper setup. When setup finishes, the inventory is queried and any owned copy of
 * the package is consumed. A single-package purchase runs requestOrder, then either download
 * authorization or the purchase flow, consumption and download authorization. A subscription runs
 * requestOrderForSubscription, the "subs" purchase flow, then requestInAppSubscription. The fields
 * mHelper, mContentPackage, mBillingSupported and isConsumingPurchase carry state between these
 * asynchronous callbacks, and setWaitScreen shows or hides the waiting layout around each step.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.api.model.TWChannelProducts;
import com.ixtazo.twpublishing.billing.DeveloperPayload;
import com.ixtazo.twpublishing.billing.IabHelper;
import com.ixtazo.twpublishing.billing.IabResult;
import com.ixtazo.twpublishing.billing.Inventory;
import com.ixtazo.twpublishing.billing.Purchase;
import com.ixtazo.twpublishing.billing.Security;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.preferences.TWMediaIDSubscriptionActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lets users log in, subscribe or buy the current content package in-app.
 * It supports:
 * <ul>
 *     <li>Login and subscription</li>
 *     <li>Google In-App-Purchases</li>
 *     <li>Forgot password</li>
 *     <li>Media ID</li>
 * </ul>
 * This activity returns (and finishes itself) as soon as
 * you are logged in or subscribed.
 */
public class TWPhoneLoginActivity extends AppCompatActivity {

    private static final String TAG = "TWPhoneLoginActivity";

    // Request code for the purchase flow
    static final int RC_REQUEST = 10001;

    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnConfirm;
    /**
     * Container into which openGooglePlaySubscriptionView appends the inflated Google Play
     * subscription layout as its last child.
     */
    private ViewGroup mContainerView;
    private WebView mWebview;
    /**
     * Outer scroll view that sendScroll moves to the bottom.
     */
    private ScrollView mScrollviewWall;

    // The helper object
    private IabHelper mHelper;

    private ProgressDialog progressDialog;

    // Set while consuming a purchase found in the inventory
    private boolean isConsumingPurchase;

    /**
     * Becomes true only after IabHelper setup reports success. While it is false, including before
     * setup has finished, the day and month purchase handlers show a not-supported toast instead
     * of ordering.
     */
    private boolean mBillingSupported ;

    /**
     * Result codes passed to setResult. LOGIN_OK follows a password login, a media ID result or a
     * server-confirmed in-app subscription. LOGIN_INAPP_PURCHASE_OK follows a single package whose
     * download was authorized.
     */
    public static final int LOGIN =1;
    public static final int LOGIN_OK= 2;
    public static final int LOGIN_INAPP_PURCHASE_OK= 3;
    public static final int LOGIN_FAILED = 4;

    /**
     * Package being sold. Its ID, store product ID, price, format and download token feed the
     * order, purchase and payload steps. It stays null when the starting intent has no extras.
     */
    private ContentPackage mContentPackage;

    /**
     * Products behind the two subscription buttons, taken from the first and second entries of the
     * sorted product map in updateGooglePlaySubscriptionView.
     */
    private TWChannelProduct productMonth, productYear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_login);

        getSupportActionBar().setTitle(R.string.login_download_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWebview = findViewById(R.id.aboBannerWebview);
        mWebview.setWebViewClient(new WebViewClient());

        mContainerView= findViewById(R.id.containerLayout);
        mScrollviewWall=findViewById(R.id.scrollviewWall);

        // Banner URL for the subscription offer; the WebView loads it only when the redirector
        // returns one.
        String redirectorUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.ABOBANNER, null, this);

        if (redirectorUrl != null)
            mWebview.loadUrl(redirectorUrl);

        // The package ID arrives as a long extra and is narrowed to int for the lookup.
        if (getIntent().getExtras() != null)
            mContentPackage = ContentPackageHelper.contentPackageForContentPackageId( (int) getIntent().getExtras().getLong("contentPackageId"), this);

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);

        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId,
                                          KeyEvent event) {
                // Only the Go action starts a login. Returning false lets the keyboard still run
                // its default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_GO) {

                    onAuthenticateClick();

                }
                return false;
            }
        });

        btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button logs out when a session exists and logs in otherwise;
                // updateViewForUser then swaps its label and the email field's visibility.
                if(TWLoginHelper.isLoggedIn(TWPhoneLoginActivity.this)) {
                    TWLoginHelper.logoutUser(TWPhoneLoginActivity.this);
                    TWToastUtil.showTWToast(TWPhoneLoginActivity.this, R.string.logged_out);
                    updateViewForUser();
                }else{
                    onAuthenticateClick();
                }
            }
        });


        TextView forgetPasswordTextView = findViewById(R.id.txtForgetPassword);
        // Hides the link when the app does not offer password recovery; the click listener below
        // is still attached to it.
        if (!TWAppManager.forgetPasswordAvailable(TWPhoneLoginActivity.this)) {
            forgetPasswordTextView.setVisibility(View.GONE);
        }
        // Underlines the layout text over its full length so the label reads as a link.
        SpannableString underlinedForgetPasswordText = new SpannableString(forgetPasswordTextView.getText().toString());
        underlinedForgetPasswordText.setSpan(new UnderlineSpan(), 0, underlinedForgetPasswordText.length(), 0);
        forgetPasswordTextView.setText(underlinedForgetPasswordText);
        forgetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String redirectorUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN, null, TWPhoneLoginActivity.this);
                // A non-empty redirector URL opens in the web view activity; a null or empty one
                // falls back to the built-in recovery dialog fragment.
                if ((redirectorUrl != null) && (redirectorUrl.length() > 0)) {
                    Intent intent = new Intent(TWPhoneLoginActivity.this, TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, redirectorUrl);
                    TWPhoneLoginActivity.this.startActivity(intent);
                } else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    new TWForgetPasswordDialogFragment().show(ft, "forgetpassword");
                }
            }
        });

        final TextView googlePlaySubscribeTextView = findViewById(R.id.txtGooglePlaySubscribe);
        SpannableString underlinedSubscribeText = new SpannableString(googlePlaySubscribeTextView.getText().toString());
        underlinedSubscribeText.setSpan(new UnderlineSpan(), 0, underlinedSubscribeText.length(), 0);
        googlePlaySubscribeTextView.setText(underlinedSubscribeText);
        googlePlaySubscribeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    openGooglePlaySubscriptionView();
            }
        });

        // The link that opens the Google Play subscription view is shown only when in-app
        // subscriptions are enabled.
        if(!TWAppManager.isInAppSubscriptionAvailable(TWPhoneLoginActivity.this)){
            googlePlaySubscribeTextView.setVisibility(View.GONE);
        }

        // The subscription info text follows the same billing switch that setupInAppBilling uses
        // for the billing layout.
        if (TWAppManager.isInAppBillingAvailable(TWPhoneLoginActivity.this)) {
            findViewById(R.id.txtSubscriptionInfo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txtSubscriptionInfo).setVisibility(View.GONE);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With subscriptions not offered, the login/subscription block is hidden, and
        // setupInAppBilling opens the Google Play subscription view once setup finishes.
        if(!TWAppManager.getSubscriptionAvailable(TWPhoneLoginActivity.this))
            findViewById(R.id.subscriptionLayout).setVisibility(View.GONE);

        // Billing setup starts asynchronously here, while the media ID row and the login button
        // label are set synchronously before it completes.
        setupInAppBilling();

        setupMediaIdLayout();
        updateViewForUser();
    }

    /**
     * Setup the layout which holds the media id
     */
    private void setupMediaIdLayout() {
        // The media ID row is visible only when the login helper reports a media ID.
        boolean isMediaIdActive = TWLoginHelper.hasMediaId(this);

        RelativeLayout mediaIdLayout = findViewById(R.id.layout_optional_media_id);
        mediaIdLayout.setVisibility(isMediaIdActive ? View.VISIBLE : View.GONE);
        Button btnMediaId = findViewById(R.id.btnMediaId);
        btnMediaId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TWPhoneLoginActivity.this, TWMediaIDSubscriptionActivity.class);
                // Request code 301 is matched in onActivityResult, where result code 302 from that
                // activity ends this screen with LOGIN_OK.
                startActivityForResult(intent, 301);
            }
        });
    }

    /**
     * Hides the link, inflates the subscription layout without attaching it, appends it after the
     * container's existing children and then fills its prices and buttons.
     */
    private void openGooglePlaySubscriptionView() {
        findViewById(R.id.txtGooglePlaySubscribe).setVisibility(View.GONE);
        ViewGroup googlePlaySubscriptionLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.login_googleplay_subscription_layout, mContainerView, false);
        mContainerView.addView(googlePlaySubscriptionLayout, mContainerView.getChildCount());
        updateGooglePlaySubscriptionView(googlePlaySubscriptionLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Media ID results are handled here and are never offered to IabHelper; every other
        // request code goes to IabHelper first, and only codes it does not claim reach super.
        if (requestCode == 301){
            // Result of the media id activity
            if (resultCode == 302){
                setResult(LOGIN_OK);
                finish();
            }
        } else if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Builds the two subscription offers from the cached channel products. Products are ranked
     * into a sorted map, the first two entries are shown in the left and center slots, and the
     * month and year buttons are wired to the stored products.
     */
    private void updateGooglePlaySubscriptionView(ViewGroup googlePlaySubscriptionLayout) {

        TextView mTxtMonth = googlePlaySubscriptionLayout.findViewById(R.id.txtBillingMonth);
        TextView mTxtYear = googlePlaySubscriptionLayout.findViewById(R.id.txtBillingYear);
        LinearLayout layoutCenter = googlePlaySubscriptionLayout.findViewById(R.id.layoutButtonCenter);
        LinearLayout layoutLeft = googlePlaySubscriptionLayout.findViewById(R.id.layoutButtonLeft);
        Button btnBillingMonth = googlePlaySubscriptionLayout.findViewById(R.id.btnBillingYear);
        Button btnBillingYear = googlePlaySubscriptionLayout.findViewById(R.id.btnBillingMonth);


        // Products come from a JSON string cached in preferences under "channelProducts" and are
        // parsed with Gson into TWChannelProducts.
        String iapPulishingProductsJson = TWPreferencesHelper.getStringValue(this, "channelProducts");
        // String to Inputstream
        ByteArrayInputStream is = new ByteArrayInputStream(iapPulishingProductsJson.getBytes());
        InputStreamReader reader = new InputStreamReader(is);
        // json string to object
        TWChannelProducts channelProducts = new Gson().fromJson(reader, TWChannelProducts.class);
        ArrayList<TWChannelProduct> list = channelProducts.getChannelProducts(this);

        // The map stays null when no product list is available. In that case no slot is made
        // visible, and productMonth and productYear keep their earlier values.
        Map<Integer, TWChannelProduct> map = null;
        if (list != null) {
            // Keys rank the products in TreeMap order: week 1, month 2, year 3, then references
            // containing "monat" 4 or "subscription" 5; anything else shares key 2 with month.
            // Example: a "1-year" and a "1-month" product give {2: month, 3: year}. A put on an
            // existing key replaces that entry.
            map = new TreeMap<>();
            for (TWChannelProduct pub : list) {
                if (pub.getChannelProductDuration().contains("week")) {
                    if(!map.containsValue(pub.getChannelProductReference())){
                        map.put(1, pub);
                    }
                } else if(pub.getChannelProductDuration().contains("month")) {
                    if(!map.containsValue(pub.getChannelProductReference())){
                        map.put(2, pub);
                    }
                }else if(pub.getChannelProductDuration().contains("year")) {
                    if(!map.containsValue(pub.getChannelProductReference())){
                        map.put(3, pub);
                    }
                }else if(pub.getChannelProductReference().contains("monat")){
                    if(!map.containsValue(pub.getChannelProductReference())){
                        map.put(4, pub);
                    }
                }else if(pub.getChannelProductReference().contains("subscription")){
                    if(!map.containsValue(pub.getChannelProductReference())){
                        map.put(5, pub);
                    }
                }else {
                    if(!map.containsValue(pub.getChannelProductReference())){
                        map.put(2, pub);
                    }
                }
            }
            // Only the two lowest-ranked entries are shown. In the example, the month product
            // fills the left slot and productMonth, and the year product fills the center slot and
            // productYear.
            int i = 0;
            for (Map.Entry entry : map.entrySet()) {

                if (i == 0) {
                    displaySubscriptionPrice( (TWChannelProduct)entry.getValue(), mTxtMonth);
                    layoutLeft.setVisibility(View.VISIBLE);
                    // The local button names point at the opposite IDs. The first entry's label
                    // therefore lands on the R.id.btnBillingMonth view, which the listener below
                    // ties to productMonth.
                    displaySubscriptionButtonText( (TWChannelProduct)entry.getValue(), btnBillingYear);
                    productMonth = (TWChannelProduct)entry.getValue();
                } else if(i ==1) {
                    layoutCenter.setVisibility(View.VISIBLE);
                    displaySubscriptionButtonText( (TWChannelProduct)entry.getValue(), btnBillingMonth);
                    displaySubscriptionPrice( (TWChannelProduct)entry.getValue(), mTxtYear);
                    productYear = (TWChannelProduct)entry.getValue();
                }else{
                    break;
                }
                i++;
            }
        }
        // Both listeners read productMonth and productYear at click time, so they use whatever the
        // loop above last stored.
        Button btnMonth = googlePlaySubscriptionLayout.findViewById(R.id.btnBillingMonth);
        Button btnYear = googlePlaySubscriptionLayout.findViewById(R.id.btnBillingYear);
        btnMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                monthSubscriptionClick(productMonth);
            }
        });
        btnYear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                monthSubscriptionClick(productYear);
            }
        });
    }

    /**
     * Treats the product price as hundredths. For example, "1299" becomes 12.99 and is shown as
     * "12.99" plus the configured currency symbol. A price that is not numeric makes parseFloat
     * throw.
     */
    private void displaySubscriptionPrice(TWChannelProduct product, TextView tv) {
        float price;
        price = Float.parseFloat(product.getChannelProductPrice());
        price = price / 100;
        String priceString = "";
        if(TWAppManager.hasEuroSignBeforePrice(this)){
            // "%.2f" formats with the default locale, so the decimal separator can be a comma.
            priceString = String.format("%.2f", price);
            // Html.fromHtml turns HTML entities in the configured currency symbol into characters,
            // and toString drops any markup.
            priceString = Html.fromHtml(TWAppManager.getBeforeCurrencySymbol(this) + priceString).toString();
        }else {
            priceString = String.format("%.2f", price);
            priceString = Html.fromHtml(priceString + TWAppManager.getAfterCurrencySymbol(this)).toString();
        }
        tv.setText(priceString + " " + getResources().getString(R.string.paywall_subscription_price_appendix));
    }

    /**
     * Chooses the button label from the product duration after replacing dashes with spaces. For
     * example, "1-month" becomes "1 month" and gets the month label. A null or unmatched duration
     * gets the generic period label.
     */
    private void displaySubscriptionButtonText(TWChannelProduct product, Button btn) {
        if (product.getChannelProductDuration() != null) {
            String duration = product.getChannelProductDuration().replace('-', ' ');
            switch (duration) {
                case "1 month":
                    btn.setText(R.string.inapp_month_subscription);
                    break;
                case "1 year":
                    btn.setText(R.string.inapp_year_subscription);
                    break;
                case "1 week":
                    btn.setText(R.string.inapp_week_subscription);
                    break;
                default:
                    btn.setText(R.string.inapp_subscription_period);
                    break;
            }
        } else {
            btn.setText(R.string.inapp_subscription_period);
        }
    }

    /**
     * Waits 400 ms on a background thread, then scrolls the wall to the bottom on the thread that
     * created the Handler. That thread must have a Looper, such as the UI thread.
     */
    private void sendScroll() {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(400); // Waits for 400ms
                } catch (InterruptedException e) {

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollviewWall.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }

    /**
     * Wires the single-package purchase button to daySubscriptionClick; it is called from the
     * billing setup callback.
     */
    private void setupInAppViews() {
        Button btnDaySubscription =  findViewById(R.id.button1);
        btnDaySubscription.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                daySubscriptionClick();
            }
        });
    }

    /**
     * Labels the single-package button by format. "Daily" and "Weekend" get their own text, and
     * any other format keeps the layout text. The price is shown with a euro sign, before or after
     * it, and without dividing by 100. For example, "0.99" becomes "0.99 €" followed by the daily
     * appendix.
     */
    private void setupInAppProducts() {
        /**
         * Show the in app purchase button text and price
         */
        Button btnDaySubscription =  findViewById(R.id.button1);

        if(mContentPackage.getContentPackageFormat().equals("Daily")){
            btnDaySubscription.setText(getString(R.string.inapp_day));
        }else if(mContentPackage.getContentPackageFormat().equals("Weekend")){
            btnDaySubscription.setText(getString(R.string.inapp_day_weekend));
        }

        float price = Float.parseFloat(mContentPackage.getContentPackagePrice());
        String priceString ="";
        if(TWAppManager.hasEuroSignBeforePrice(this)){
            priceString = String.format("%.2f", price);
            priceString = Html.fromHtml("&#8364; " + priceString).toString();
        }else {
            priceString = String.format("%.2f", price);
            priceString = Html.fromHtml(priceString + " &#8364;").toString();
        }
        priceString = priceString + " " + getResources().getString(R.string.paywall_daily_price_appendix);

        TextView txtBillingDay = findViewById(R.id.txtBillingDay);
        txtBillingDay.setText(priceString);

    }

    // Sets up the in app billing feature
    private void setupInAppBilling() {

        // Billing runs only when the app enables it; otherwise mHelper stays null and the billing
        // layout is hidden.
        if (TWAppManager.isInAppBillingAvailable(TWPhoneLoginActivity.this)) {
            findViewById(R.id.billingLayout).setVisibility(View.VISIBLE);

            // The wait screen stays up through setup and, on success, through the inventory query
            // and any consumption that follows.
            setWaitScreen(true);
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(this, TWAppManager.getBillingPublicKey(TWPhoneLoginActivity.this));

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    // The purchase views and prices are set up before the result is checked, so
                    // they appear even when setup fails. Clicks then see mBillingSupported as
                    // false.
                    setupInAppViews();

                    setupInAppProducts();

                    // Opens the Google Play subscription view when the regular subscription block
                    // is hidden, or when the app asks to show in-app subscriptions at once.
                    if (!TWAppManager.getSubscriptionAvailable(TWPhoneLoginActivity.this)
                            || TWAppManager.doShowInAppSubscriptionImmediately(TWPhoneLoginActivity.this)) {
                        openGooglePlaySubscriptionView();
                    }

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        mBillingSupported = false;
                        setWaitScreen(false);
                        return;
                    }
                    // Set only on success, and before the inventory query starts.
                    mBillingSupported = true;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    checkItemsAlreadyOnwed();

                }
            });
        } else {
            findViewById(R.id.billingLayout).setVisibility(View.GONE);
        }

    }

    /**
     * Shows the wait screen and queries owned items; mGotInventoryListener decides when the wait
     * screen goes away.
     */
    private void checkItemsAlreadyOnwed() {
        Log.d(TAG, "Setup successful. Querying inventory.");
        setWaitScreen(true);
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * Stops the application's transition timer when this screen comes to the front; onPause
     * restarts it.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((TWApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    public void onDestroy() {
        // mHelper is only created when billing is available, so disposal is limited to that case.
        if(TWAppManager.isInAppBillingAvailable(TWPhoneLoginActivity.this)){
            if (mHelper != null) {
                mHelper.dispose();
            }
            mHelper = null;
        }
        super.onDestroy();
    }


    /**
     * When logged in, the confirm button becomes a logout button and the email field is hidden;
     * otherwise the login layout is restored.
     */
    private void updateViewForUser() {

        if(TWLoginHelper.isLoggedIn(TWPhoneLoginActivity.this)){
            // logout
            btnConfirm.setText(getString(R.string.subscription_logout));
            txtEmail.setVisibility(View.GONE);
        }else{
            // login
            btnConfirm.setText(getString(R.string.subscription_confirm));
            txtEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false for null; otherwise checks the full text against Android's built-in email
     * pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    // Login authentication
    public void onAuthenticateClick() {

        // Check if email is empty or invalid. Check regex only if editors preference
        if (txtEmail.getText().length() == 0 || (TWAppManager.isSubscriptionValidateEmail(TWPhoneLoginActivity.this) && !isValidEmail(txtEmail.getText()))) {
            // An empty email always fails. The format check applies only when the app enables
            // email validation.
            txtEmail.setError(getString(R.string.login_email_validation_error));
            return;
        }

        if (txtPassword.getText().length() == 0) {
            txtPassword.setError(getString(R.string.login_password_validation_error));
            return;
        }

        // The wait screen stays until one of the two login callbacks below runs.
        setWaitScreen(true);

        TWLoginHelper loginHelper = new TWLoginHelper(this);
        loginHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {

            @Override
            public void onLoginResult() {
                setWaitScreen(false);

                TWToastUtil.showTWToast(TWPhoneLoginActivity.this, R.string.login_ok);

                // Push registration runs only after a successful login, just before the screen
                // closes with LOGIN_OK.
                TWUtils.registerForPushNotifications(TWPhoneLoginActivity.this);

                setResult(LOGIN_OK);
                finish();
            }

            @Override
            public void onApiException(TWApiException e) {
                setWaitScreen(false);

                String error = TWUtils.getErrorMessageForException(e, TWPhoneLoginActivity.this);
                // Falls back to the generic login-failed text when no message is mapped for the
                // exception.
                if (error == null){error = getResources().getString(R.string.login_failed);}
                TWToastUtil.showTWToast(TWPhoneLoginActivity.this, error);
            }
        });

        String redirectorId = TWLoginHelper.getPrimaryAuthenticationProvider(TWPhoneLoginActivity.this);
        loginHelper.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString(), redirectorId, true);

    }
    /**
     * Buys the single package. It needs a network connection and working billing; requestOrder
     * then asks the server whether payment is still needed.
     */
    public void daySubscriptionClick(){
        if (TWUtils.haveNetworkConnection(this)) {
            if (mBillingSupported) {
                setWaitScreen(true);
                requestOrder();
            } else {
                TWToastUtil.showTWToast(TWPhoneLoginActivity.this, R.string.google_play_billing_not_supported);
            }
        } else {
            TWToastUtil.showTWToast(TWPhoneLoginActivity.this, R.string.no_internet);
        }

    }

    /**
     * Starts the subscription order for the product bound to the tapped button. It needs a network
     * connection and working billing.
     */
    public void monthSubscriptionClick(TWChannelProduct product){
        if (TWUtils.haveNetworkConnection(this)) {
            if (mBillingSupported) {
                setWaitScreen(true);
                requestOrderForSubscription(product.getChannelProductReference());
            } else {
                TWToastUtil.showTWToast(TWPhoneLoginActivity.this, R.string.google_play_billing_not_supported);
            }
        } else {
            TWToastUtil.showTWToast(TWPhoneLoginActivity.this, R.string.no_internet);
        }
    }

    /**
     * Starts the subscription order for productYear and checks only the network connection.
     */
    public void yearhSubscriptionClick(){
        if (TWUtils.haveNetworkConnection(this)) {
            setWaitScreen(true);
            requestOrderForSubscription(productYear.getChannelProductReference());
        } else {
            TWToastUtil.showTWToast(TWPhoneLoginActivity.this, R.string.no_internet);
        }
    }


    /**
     * The home button closes the screen without setResult, so the caller receives RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Asks the server about a subscription order for the current package and store product. When
     * it is not authorized yet, the Google Play subscription flow starts for the same sku.
     */
    private void requestOrderForSubscription(final String sku) {

        TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(this);
        orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean isAuthorized) {

                Log.e(TAG, "onAuthorizeDidSucceed " + isAuthorized);

                // An already authorized subscription only hides the wait screen; the screen stays
                // open.
                if (isAuthorized){
                    Log.e(TAG, "SHOULD NOT COME HERE --> RESTORE FUNCIONALITY");
                    setWaitScreen(false);
                } else {
                    Log.e(TAG, "go to billing");
                    startBillingForInAppPurchaseSubscriptionWithPaymentReference(sku);
                }


            }

            @Override
            public void onApiException(TWApiException e) {
                setWaitScreen(false);
                e.printStackTrace();
            }
        });

        // The order request is sent only when a content package is known.
        if (mContentPackage != null) {
            orderHelper.requestOrderForInAppPurchaseSubscription( (int)mContentPackage.getContentPackageID(), sku );
        }
    }

    /**
     * Asks the server about the single package. If it is already authorized, the download is
     * authorized without a receipt; otherwise the Google Play purchase flow starts.
     */
    private void requestOrder() {

        TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(this);
        orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean isAuthorized) {

                Log.e(TAG, "onAuthorizeDidSucceed " + isAuthorized);

                if (isAuthorized){
                    Log.e(TAG, "skip payment - start download!");

                    // A null receipt is passed because no purchase was made in this case.
                    requestDownloadForInAppPurchase((int)mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID(), null);

                } else {
                    Log.e(TAG, "go to billing");
                    startBillingForInAppPurchase();
                }


            }

            @Override
            public void onApiException(TWApiException e) {
                setWaitScreen(false);
                if(TWPhoneLoginActivity.this != null){
                    e.printStackTrace();
                }
            }
        });
        Log.e(TAG, "mContentPackage " + mContentPackage);
        if (mContentPackage != null) {
            orderHelper.requestOrderForInAppPurchase( (int)mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID() );
        } else {
            Log.e(TAG, "no Cp info");
        }
    }

    /**
     * Sends the purchase token as the receipt together with the sku. Any authorization callback
     * hides the wait screen and finishes with LOGIN_OK; an API error only hides the wait screen.
     */
    private void requestInAppSubscription(final int contentPackageId, final String sku, String purchaseReceipt) {

        Log.e(TAG, "requestInAppSubscription!!");
        TWRequestSubscriptionHelper subscriptionsHelper = new TWRequestSubscriptionHelper(this);
        subscriptionsHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean isAuthorized) {
                Log.e(TAG, "onAuthorizeDidSucceed " + isAuthorized);
                Log.e(TAG, "LoggedIn? " + TWLoginHelper.isLoggedIn(TWPhoneLoginActivity.this) + " type " + TWLoginHelper.getSubscriptionType(TWPhoneLoginActivity.this));
                setWaitScreen(false);

                setResult(LOGIN_OK);
                finish();
            }

            @Override
            public void onApiException(TWApiException e) {
                setWaitScreen(false);
            }
        });

        subscriptionsHelper.requestSubscription(purchaseReceipt, sku);
    }

    /**
     * Asks the server to authorize the package download, with an optional purchase receipt. On
     * success, the screen finishes with LOGIN_INAPP_PURCHASE_OK.
     */
    private void requestDownloadForInAppPurchase(final int contentPackageId, String iTunesID, String purchaseReceipt) {
        TWDownloadAuthorizerHelper downloadHelper = new TWDownloadAuthorizerHelper(TWPhoneLoginActivity.this);
        downloadHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

            @Override
            public void onAuthorizeDidSucceed() {
                setWaitScreen(false);

                setResult(LOGIN_INAPP_PURCHASE_OK);
                finish();
            }

            @Override
            public void onApiException(TWApiException e) {
                setWaitScreen(false);
            }
        });
        downloadHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(contentPackageId, iTunesID, purchaseReceipt);
    }

    private void startBillingForInAppPurchase() {
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        Log.d(TAG, "Launching purchase flow in app purchase");

        // The store product ID for a single package is the package's iTunes ID field.
        String sku = mContentPackage.getContentPackageiTunesID();

        String payload = null;

        // The payload packs the sku, package ID and download token.
        // Security.verifyDeveloperPayload checks it when the purchase returns, and the purchase
        // and consume listeners parse it back to recover the package ID and product ID.
        DeveloperPayload devicePayload = new DeveloperPayload(sku, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());
        payload = devicePayload.getPayload();

        Log.e(TAG, "payload " +payload);

        // RC_REQUEST lets IabHelper recognize the purchase result in onActivityResult.
        mHelper.launchPurchaseFlow(TWPhoneLoginActivity.this, sku,  RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    /**
     * Starts the Google Play subscription flow for the sku, with the same payload scheme as a
     * single purchase.
     */
    private void startBillingForInAppPurchaseSubscriptionWithPaymentReference(String sku) {
        // launch the subscription purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener

        if (!mHelper.subscriptionsSupported()) {
            // Without subscription support, the flow ends here and only a log entry is written.
            setWaitScreen(false);
            complain("Subscriptions not supported on your device yet. Sorry!");
            return;
        }
        String payload = null;

        DeveloperPayload devicePayload = new DeveloperPayload(sku, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());
        payload = devicePayload.getPayload();

        // The "subs" item type asks Google Play for a subscription rather than a one-time product.
        mHelper.launchPurchaseFlow(TWPhoneLoginActivity.this, sku, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    // Enables or disables the "please wait" screen.
    void setWaitScreen(boolean set) {
        // The second call decides the outcome: true shows the waiting layout and false hides it.
        findViewById(R.id.layoutWaiting).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutWaiting).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Only logs the message; the user sees nothing.
     */
    void complain(String message) {
        Log.e(TAG, "**** TWPublishing Error: " + message);
    }

    /**
     * Shows a modal message with a single OK button that only dismisses it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(TWPhoneLoginActivity.this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Handles the result of both purchase flows. Failures and payload mismatches only hide the
     * wait screen. A bought package is consumed first, and a bought subscription is reported to
     * the server.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            // A purchase whose payload fails verification is not consumed or reported.
            if (!Security.verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful of " + purchase.getSku());

            String contentPackageIapPublishingID = mContentPackage.getContentPackageiTunesID();

            // Sku matching tells the two flows apart: the package's own ID means a single
            // purchase, and a sku containing "subscription" means a subscription.
            if (purchase.getSku().equals(contentPackageIapPublishingID)) {
                // bought the single content package
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

            } else if (purchase.getSku().contains("subscription")) {

                // The package ID and product ID come from the payload written when the flow
                // started.
                DeveloperPayload devicePayload = new DeveloperPayload(purchase.getDeveloperPayload());

                requestInAppSubscription(devicePayload.getContentPackageId().intValue(), devicePayload.getProductId(), purchase.getToken());
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On failure the wait screen stays visible. On success, an owned and verified copy of the
        // current package is consumed so that it can be bought again.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                // Leave the wait screen as it is
            } else {
                Log.d(TAG, "Query inventory was successful.");

                /*
                 * Check for items we own. Notice that for each purchase, we check
                 * the developer payload to see if it's correct!
                 *
                 * Only the purchase of the current content package is checked
                 */
                Purchase daily = inventory.getPurchase(mContentPackage.getContentPackageiTunesID());
                // An owned purchase counts only when its developer payload verifies.
                boolean hasDaily = (daily != null && Security.verifyDeveloperPayload(daily));

                Log.d(TAG, "User has " + (hasDaily ? "DAILY" : "NO DAILY"));
                if (hasDaily) {
                    // Consume all Daily purchases
                    isConsumingPurchase = true;
                    // The flag tells mConsumeFinishedListener that this consumption is cleanup,
                    // not a new purchase, so no download is requested.
                    mHelper.consumeAsync(daily, mConsumeFinishedListener);
                } else {
                    setWaitScreen(false);
                }

            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Ends both consumption paths. If the inventory cleanup is running, it only resets the
        // flag and hides the wait screen. After a fresh purchase, a successful consumption
        // requests the download with the purchase token as receipt.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            Log.e(TAG, "isConsumingPurchase " + isConsumingPurchase);

            // Example: an owned copy found at startup sets the flag. Its consumption returns here,
            // the flag is cleared, and the next consumption is treated as a new purchase.
            if (isConsumingPurchase){
                setWaitScreen(false);
                isConsumingPurchase = false;
                return;
            }

            if (result.isSuccess()) {
                // Successfully consumed
                Log.d(TAG, "Consumption successful. Provisioning.");

                // Recovers the package ID and store product ID from the payload to build the
                // download request.
                DeveloperPayload devicePayload = new DeveloperPayload(purchase.getDeveloperPayload());

                requestDownloadForInAppPurchase(devicePayload.getContentPackageId().intValue(), devicePayload.getProductId(), purchase.getToken());
            }
            else {
                setWaitScreen(false);
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
}
