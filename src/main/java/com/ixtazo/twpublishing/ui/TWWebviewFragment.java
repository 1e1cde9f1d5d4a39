package com.ixtazo.twpublishing.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.IOException;

public class TWWebviewFragment extends Fragment{
    
    protected static final String TAG = "TWWebviewFragment";

    private ProgressBar mWebProgressBar;

    private WebView mWebview;
    private ImageButton mButtonClose;
    private RelativeLayout mViewVideoContainer;
    private RelativeLayout mMainLayout;
    private View mViewVideo;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_webview_layout, null);

        mViewVideoContainer = (RelativeLayout)rootView.findViewById(R.id.video_container);
        mButtonClose = (ImageButton)rootView.findViewById(R.id.button_close);
        mMainLayout = (RelativeLayout)rootView.findViewById(R.id.main);
        mWebProgressBar = (ProgressBar)rootView.findViewById(R.id.webProgressBar);
        // With alpha 0 the bar stays invisible even though the page callbacks still switch its
        // visibility.
        mWebProgressBar.setAlpha(TWAppManager.showProgressOnWebview(getActivity()) ? 1.0f : 0.0f);

        mWebview = (WebView) rootView.findViewById(R.id.webview);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setSupportZoom(true);
        // The initial scale is given in percent; wide viewport and overview mode are set just
        // above.
        mWebview.setInitialScale(10);
        mWebview.getSettings().setSaveFormData(true);
        mWebview.getSettings().setSavePassword(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebview.getSettings().setAllowFileAccess(true);
        // setDisplayZoomControls runs only on API levels above Honeycomb (11).
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
            mWebview.getSettings().setDisplayZoomControls(true);
        }
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setAllowContentAccess(true);
        mWebview.getSettings().setBlockNetworkLoads(false);

        // These two file-URL settings are applied only when TWUtils.hasJellyBean() is true.
        if(TWUtils.hasJellyBean()){
            mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebview.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        mWebview.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "onConsoleMessage " + consoleMessage.message());

                // Only messages containing "TypeError" are also written to the log file; returning
                // true marks every message as handled.
                if(consoleMessage.message() != null && consoleMessage.message().contains("TypeError")){
                    TWUtils.writeLogToFile(consoleMessage.message(), getActivity());
                }

                return true;
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {

                if(getActivity().getActionBar() != null)
                    getActivity().getActionBar().hide();

                // Closing the video hides the overlay, tells WebView the custom view is gone and
                // then finishes the whole activity; cleanup errors are caught so finish still
                // runs.
                mButtonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            mViewVideoContainer.setVisibility(View.GONE);
                            mViewVideoContainer.removeAllViews();
                            mButtonClose.setVisibility(View.GONE);
                            mViewVideo = null;

                            callback.onCustomViewHidden();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getActivity().finish();

                    }
                });

                // Emptying the container first ensures that only the newest custom view is shown.
                mViewVideoContainer.removeAllViews();

                if (view != null) {
                    mViewVideo = view;

                    mButtonClose.setVisibility(View.VISIBLE);
                    mViewVideoContainer.addView(mViewVideo);
                    mViewVideoContainer.setVisibility(View.VISIBLE);
                    // Raises the close button above the video view that was just added, so it
                    // stays tappable.
                    mButtonClose.bringToFront();
                }


                super.onShowCustomView(view, callback);
            }


        });

        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "page started " + url);
                mWebProgressBar.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d(TAG, error.getCertificate() + " " + error.getPrimaryError());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "page finished " + url);

                mWebProgressBar.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);
            }


            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url){

                Log.d(TAG, "shouldOverrideUrlLoading " + url);

                // A mailto: link becomes an email intent with its to, subject, body and cc fields;
                // the page is reloaded and true stops WebView from loading the link itself.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(i);
                    view.reload();
                    return true;
                }else if(url.startsWith("kiosque://successContactDialog") ||
                        url.startsWith("kiosque://errorContactDialog") ||
                        url.startsWith("kiosque://close")){//this is used for contact page

                    getActivity().finish();
                    return true;
                }
                else{
                    return false;
                }

            }

        });

        if (getArguments() != null) {

            String url = getArguments().getString("url");

            if(url != null && url.length() > 0){
                mWebview.loadUrl(getArguments().getString("url"));
            }else{
                String localFile = getArguments().getString("local");

                try {
                    String content = TWUtils.loadFile(localFile, false, getActivity());

                    mWebview.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }

        return rootView;
    }

    @Override
    public void onDestroy() {


        // The WebView is blanked and its clients detached before destroy, so late page or chrome
        // callbacks cannot reach this fragment.
        mWebview.loadData("", "text/html", "utf-8");
        mWebview.reload();
        mWebview.setWebChromeClient(null);
        mWebview.setWebViewClient(null);
        mWebview.removeAllViews();
        mWebview.clearHistory();
        mWebview.destroy();

        mWebview = null;
        super.onDestroy();
    }

    /**
     * EXTRA_EMAIL and EXTRA_CC take String arrays, and CC is added only when non-null; the
     * message/rfc822 type directs the chooser to mail apps. startActivity throws
     * ActivityNotFoundException when no app handles it.
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (cc != null) intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("WebFragment");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }
    
    /**
     * Callable only after onCreateView has created the WebView. Any URL ending in "mp4", with or
     * without a dot, is wrapped in an HTML5 video page that the translateY style centers
     * vertically; other URLs load directly.
     */
    public void loadUrl(String url){
        if(url.endsWith("mp4")){
            String video = "<!DOCTYPE html><html><body><div style=\"position:absolute;height:100%;width:100%;\"><video style=\"position:relative;top:50%;-webkit-transform:translateY(-50%);\" id=\"video\" width='100%' height='auto' controls><source src=\""+url+"\" type=\"video/mp4\"></video></div></body></html>";
            mWebview.loadDataWithBaseURL(null, video, "text/html", "UTF-8", null);
        }else{
            mWebview.loadUrl(url);
        }
    }
}
