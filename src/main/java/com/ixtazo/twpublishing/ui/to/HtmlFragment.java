package com.ixtazo.twpublishing.ui.to;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWHomeScreenCoverTypeEnum;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.api.model.TWJsonSupplement;
import com.ixtazo.twpublishing.api.model.TWJsonSupplements;
import com.ixtazo.twpublishing.constants.PreferredReaderButtonState;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.NextgenShareUrl;
import com.ixtazo.twpublishing.share.SharingManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement onHtmlFragmentListener. Page requests for navigation, sharing,
 * downloads and settings are passed to that listener instead of being handled here. The id, cover
 * and category fields are filled from the argument bundle and read by loadHtmlPage,
 * checkShowReadButton and the bridge handlers, so they must be set before a page is loaded.
 */
public class HtmlFragment extends Fragment {


    protected static final String TAG = "HtmlFragment";

    /**
     * Holds the same key string as HTML_CATEGORY, so both constants address the same bundle entry.
     */
    public static final String CATEGORY = "category";

    /**
     * The fragment arguments key for mShowCover status
     */
    public static final String HTML_SHOW_COVER = "showCover";

    /**
     * The fragment arguments key for mShowDownloadButton status
     */
    public static final String HTML_SHOW_DOWNLOAD_BUTTON = "showDownloadButton";

    /**
     * The fragment arguments key for content package id
     */
    public static final String HTML_CONTENTPACKAGE_ID= "contentpackageId";

    /**
     * The fragment arguments key for publication id
     */
    public static final String HTML_PUBLICATION_ID= "publicationId";


    /**
     * The fragment arguments key for category
     */
    public static final String HTML_CATEGORY= "category";

    /**
     * Callbacks the host activity supplies. onCoverReady is called from the page-finished hook,
     * but only in cover mode. The other listed callbacks are called from onJsAlert when the page
     * sends the matching keyword.
     */
    public interface onHtmlFragmentListener{

        void openOrDownloadContentPackage(int contentPackageId, boolean open);

        void openNextGenReader();

        void openReplicaReader();

        void openSettings();

        void openSupplements();

        void showSupplementWithPrefix(String supplementNameWithPrefix);

        void onCoverReady();

        void openArchive(int contentPackageId);

        void sendLinksToClient(HtmlLinks htmlLinks);

        void getSupplementsNotOpenedValue();

        void startDownload();

        void onReady();

        void categoryChanged(String category);

        void goBack();

        void shareArticle(TWShareObject shareObject);

        void openUrl(String urlToOpen);

        /**
         * index picks which entry of the list the viewer starts at. The list keeps the order of
         * the page's "images" array.
         */
        void openImageViewer(ArrayList<TWContentItem> imageGridItemList, int index);
    }

    /**
     * Key for the preferred reader button state
     */
    public static String UPDATE_PREFERRED_READER_BUTTON_STATE = "preferred_reader_button_state";


    /**
     * Bound in onAttach by casting the host activity. onJsAlert and the page-finished hook call it
     * without a null check, so they assume the fragment is still attached.
     */
    private onHtmlFragmentListener mListener;
    /**
     * The full-screen view the WebView hands over in onShowCustomView. It is set back to null when
     * the close button tears that view down.
     */
    private View mViewVideo;
    /**
     * Holds at most one custom view, because onShowCustomView clears it before adding a new one.
     */
    private RelativeLayout mViewVideoContainer;
    private ImageButton mButtonClose;
    /**
     * Set only by updateWithArguments. Bundle.getInt gives 0 when the key is missing.
     */
    private int mContentPackageId;
    private int mPublicationId;
    private boolean mShowCover;
    /**
     * newInstance never puts this key, so it stays false unless a bundle later passed to
     * updateWithArguments contains it. When false, cover URLs end in /nodownload, and in
     * tablet-optimized mode the read button stays hidden.
     */
    private boolean mShowDownloadButton;
    /**
     * Optional category for the reader route. When null, no /category/ segment is added to the
     * URL.
     */
    private String mCategoryToOpen;

    /**
     * Destroyed and set to null in onDestroy. The script-injecting methods check for null, and
     * sendEnvironmentData catches the resulting NullPointerException instead.
     */
    private WebView htmlWebview;
    private RelativeLayout mLayoutCoverBottom;
    private RelativeLayout mPrefLayout;
    /**
     * Created lazily by showDownloadProgress. showDownloadProgress(false) dismisses it and clears
     * the field. loadHtmlPage and onDestroy only dismiss it, so a later show reuses the same
     * dialog object.
     */
    private ProgressDialog mDownloadProgressDialog;

    /**
     * A single worker thread, so DRE events are parsed in the order the page sends them. It is
     * shut down in onDestroy.
     */
    private ExecutorService mDreEventExecutor = Executors.newSingleThreadExecutor();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HtmlFragment.
     */
    public static HtmlFragment newInstance(int contentPackageId, boolean showCover, int publicationId) {
        // Stores the cover flag, content package id and publication id as arguments. The
        // download-button flag and the category are not stored, so updateWithArguments reads them
        // as false and null. Fragment arguments are restored when the framework re-creates the
        // fragment, whereas plain fields are not.
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putBoolean(HTML_SHOW_COVER, showCover);
        args.putInt(HTML_CONTENTPACKAGE_ID, contentPackageId);
        args.putInt(HTML_PUBLICATION_ID, publicationId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so all input must
     * arrive through the arguments bundle.
     */
    public HtmlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, when the fragment is
            // attached, rather than later at the first page message.
            mListener = (onHtmlFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onHtmlFragmentListener");
        }

        // Only the first matching rule applies. A tablet whose home cover type is landscape gets
        // sensor landscape, even if nextgen is portrait-only. Next, a portrait-only nextgen
        // setting gives sensor portrait. Otherwise a tablet with rotation enabled rotates freely
        // with the sensor, and every other case is locked to portrait.
        if (TWAppManager.getHomeScreenCoverType(activity) == TWHomeScreenCoverTypeEnum.LANDSCAPE && TWUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (TWAppManager.nextgenInPortraiOnly(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            // super.onAttach has already run, so getActivity() returns the same host as activity.
            if (TWUtils.isTablet(getActivity().getApplicationContext()) && TWAppManager.appRotationIsEnabled(getActivity().getApplicationContext())) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "HTML fragment onDetach!");
    }

    void openSlideMenu() {
        if (mListener != null) {
            mListener.openSettings();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final RelativeLayout parentView = (RelativeLayout) inflater.inflate(R.layout.layout_dsa_to_reader, null);
        Log.e(TAG,"create view HTML");

        mLayoutCoverBottom = (RelativeLayout) parentView.findViewById(R.id.layoutCoverBottom);
        mViewVideoContainer = (RelativeLayout) parentView.findViewById(R.id.video_container);
        mButtonClose = (ImageButton) parentView.findViewById(R.id.button_close);
        htmlWebview = (WebView) parentView.findViewById(R.id.htmlWebview);
        // JavaScript is required by both sides of the bridge: the page calls alert() to reach
        // native code, and native code injects javascript: URLs to reach the page.
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes the WebView fetch every resource from its source instead of its
        // cache. This works together with the random query string on cover URLs.
        htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        htmlWebview.getSettings().setDatabaseEnabled(true);
        htmlWebview.getSettings().setDomStorageEnabled(true);
        htmlWebview.getSettings().setAllowFileAccess(true);
        htmlWebview.getSettings().setAllowContentAccess(true);
        htmlWebview.getSettings().setBlockNetworkLoads(false);
        // Reads the id straight from getArguments() because mContentPackageId is only set later,
        // by updateWithArguments at the end of this method. The arguments must therefore be
        // non-null when the view is created.
        htmlWebview.getSettings().setDatabasePath(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(getActivity(), getArguments().getInt(HTML_CONTENTPACKAGE_ID)).getAbsolutePath());

        if (TWUtils.hasJellyBean()) {
            htmlWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
            htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        htmlWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "page finished " + url);
                // Only cover pages report that they are ready. Reader pages signal readiness
                // themselves by sending the onReady message.
                if (mShowCover) {
                    mListener.onCoverReady();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "page started " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("HtmlFragment", "URL " + url);
                // Returning false lets the WebView navigate to every link itself; no URL is
                // intercepted.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("HtmlFragment", "error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        htmlWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "onConsoleMessage " + consoleMessage.message());
                // Messages containing TypeError are also written to the app's log file; all others
                // go only to logcat. Returning true marks the message as handled.
                if(consoleMessage.message()!=null && consoleMessage.message().contains("TypeError")){
                    TWUtils.writeLogToFile(consoleMessage.message(),getActivity());
                }
                return true;
            }


            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                // The click listener is set again on every call so that it captures the current
                // callback. Clicking hides and empties the container, drops the view, and calls
                // onCustomViewHidden so the WebView knows the full-screen view is gone.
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
                    }
                });

                // Cleared before adding, so the container never holds more than one view. A null
                // view leaves the container empty, although the close button has still been wired.
                mViewVideoContainer.removeAllViews();
                if (view != null) {

                    mViewVideo = view;
                    mButtonClose.setVisibility(View.VISIBLE);
                    mViewVideoContainer.addView(mViewVideo);
                    mViewVideoContainer.setVisibility(View.VISIBLE);
                    // Raises the close button within its parent's drawing order so the newly added
                    // video does not cover it.
                    mButtonClose.bringToFront();
                }
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
            }

            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, JsResult result) {
                Log.d(TAG, "onJsAlert " + message);
                if (message.contains("ER_newEvent")) {

                    try {
                        // Expects a JSON object whose "ER_newEvent" value is an object.
                        // sendEventDataToSDK reads its "viewState" and "eventOrigin" fields.
                        JSONObject jsonObject = new JSONObject(message);
                        final JSONObject eventObject = jsonObject.getJSONObject("ER_newEvent");
                        sendEventDataToSDK(eventObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    if (message.contains("sendSupplementOpenWithPrefix")) {
                        // Takes the text between the first ':' and the first '}'. For example,
                        // {sendSupplementOpenWithPrefix:abc_2} gives abc_2, while
                        // {"sendSupplementOpenWithPrefix":"abc_2"} gives the value with its
                        // quotes, "abc_2".
                        final String supplementId = message.substring(message.indexOf(":") + 1, message.indexOf("}"));
                        if(supplementId != null){
                            mListener.showSupplementWithPrefix(supplementId);
                        }
                    } else
                        if (message.contains("openSupplements")) {
                            mListener.openSupplements();
                        } else
                            if (message.contains("getSupplementsNotOpenedValue")) {
                                mListener.getSupplementsNotOpenedValue();
                            } else
                                if (message.contains("getSubscriptionReference")) {
                                    // This request is answered with the whole environment object
                                    // built by sendEnvironmentData, not just the subscription
                                    // reference.
                                    sendEnvironmentData();
                                } else
                                    if (message.contains("updateReaderPreference")) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(message);
                                            String readerPreference = jsonObject.getString("updateReaderPreference");
                                            Log.e(TAG, "readerPreference " + readerPreference);
                                            if (readerPreference != null) {
                                                TWDownloadHelper.DownloadMode downloadMode;
                                                // The match is case-insensitive: "NextGen" selects
                                                // the tablet-optimized mode, and any other text,
                                                // such as "replica", selects PDF.
                                                if (readerPreference.equalsIgnoreCase("nextgen")) {
                                                    downloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
                                                } else {
                                                    downloadMode = TWDownloadHelper.DownloadMode.DownloadModePDF;
                                                }
                                                // Stores the enum's ordinal, so reordering the
                                                // DownloadMode constants would change the meaning of
                                                // values already saved. checkShowReadButton then
                                                // reads the new preference back and re-pushes button
                                                // state.
                                                TWPreferencesHelper.saveIntValue(getActivity(), downloadMode.ordinal(), "UD_PREFERED_READER");
                                                checkShowReadButton();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else
                                        if (message.contains("sendLinksToClient")) {
                                            // Gson maps the whole alert text onto HtmlLinks, so
                                            // the message's JSON keys must match that class's
                                            // field names. Unknown keys are ignored.
                                            mListener.sendLinksToClient(new Gson().fromJson(message, HtmlLinks.class));
                                        } else
                                            if (message.contains("openSettings")) {
                                                mListener.openSettings();
                                            } else
                                                if (message.contains("openArchive")) {
                                                    //if we have data
                                                    if (message.contains(":")) {
                                                        try {

                                                            JSONObject jsonObject = new JSONObject(message);
                                                            mListener.openArchive(jsonObject.getInt("openArchive"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        //otherwise just open archive from the start
                                                    } else {
                                                        mListener.openArchive(0);
                                                    }
                                                } else
                                                    if (message.contains("startDownload")) {
                                                        // The download starts through the listener, and the
                                                        // read button is then hidden while it runs.
                                                        mListener.startDownload();
                                                        showReadButton(false);
                                                    } else
                                                        if (message.contains("onReady")) {
                                                            mListener.onReady();
                                                        } else
                                                            if (message.contains("goBack")) {
                                                                mListener.goBack();
                                                            } else
                                                                if (message.contains("shareArticle")) {
                                                                    try {
                                                                        // Both "title" and "url" are required strings. If
                                                                        // either is missing, a JSONException is thrown and
                                                                        // nothing is shared.
                                                                        JSONObject jsonObject = new JSONObject(message);
                                                                        final JSONObject shareObject = jsonObject.getJSONObject("shareArticle");
                                                                        TWShareObject twShareObject=new TWShareObject();
                                                                        twShareObject.setTitle(shareObject.getString("title"));
                                                                        twShareObject.setUrl(shareObject.getString("url"));
                                                                        mListener.shareArticle(twShareObject);

                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }


                                                                } else
                                                                    if (message.contains("nextgenSharing")) {
                                                                        try {
                                                                            JSONObject jsonObject = new JSONObject(message);
                                                                            final JSONObject shareObject = jsonObject.getJSONObject("nextgenSharing");
                                                                            // ContentPackageId, PageNumber, PublicationDate,
                                                                            // PublicationID and ContentId are required, and a
                                                                            // missing one aborts sharing. Title, Introduction,
                                                                            // ImageUrl and ImageFileName are optional: isNull is
                                                                            // true both when the key is absent and when it is
                                                                            // JSON null, and either case stores "".
                                                                            TWNextgenShareObject twNextgenShareObject = new TWNextgenShareObject();
                                                                            twNextgenShareObject.setContentPackageID(shareObject.getString("ContentPackageId"));
                                                                            twNextgenShareObject.setPageNumber(shareObject.getString("PageNumber"));
                                                                            twNextgenShareObject.setPublicationDate(shareObject.getString("PublicationDate"));
                                                                            twNextgenShareObject.setPublicationID(shareObject.getString("PublicationID"));
                                                                            twNextgenShareObject.setContentId(shareObject.getString("ContentId"));
                                                                            if(!shareObject.isNull("Title")) {
                                                                                twNextgenShareObject.setTitle(shareObject.getString("Title"));
                                                                            }else{
                                                                                twNextgenShareObject.setTitle("");
                                                                            }
                                                                            if(!shareObject.isNull("Introduction")) {
                                                                                twNextgenShareObject.setIntro(shareObject.getString("Introduction"));
                                                                            }else{
                                                                                twNextgenShareObject.setIntro("");
                                                                            }
                                                                            if(!shareObject.isNull("ImageUrl")) {
                                                                                twNextgenShareObject.setImageUrl(shareObject.getString("ImageUrl"));
                                                                            }else{
                                                                              twNextgenShareObject.setImageUrl("");
                                                                            }
                                                                            if(!shareObject.isNull("ImageFileName")) {
                                                                                twNextgenShareObject.setImageFileName(shareObject.getString("ImageFileName"));
                                                                            }else{
                                                                                twNextgenShareObject.setImageFileName("");
                                                                            }
                                                                            startSharing(twNextgenShareObject);

                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }


                                                                    } else
                                                                        if (message.contains("categoryChanged")) {

                                                                            try {
                                                                                JSONObject jsonObject = new JSONObject(message);
                                                                                // The category is passed on as sent. It is not
                                                                                // stored in mCategoryToOpen, so a reload through
                                                                                // updateWithArguments uses the bundle's category
                                                                                // instead.
                                                                                mListener.categoryChanged(jsonObject.getString("categoryChanged"));
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }

                                                                        } else
                                                                            if (message.contains("openUrl")) {

                                                                                try {
                                                                                    JSONObject jsonObject = new JSONObject(message);
                                                                                    mListener.openUrl(jsonObject.getString("openUrl"));
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                            } else
                                                                                if (message.contains("openImageViewer")) {
                                                                                    try {
                                                                                        JSONObject jsonObject = new JSONObject(message);
                                                                                        final JSONObject imageObject = jsonObject.getJSONObject("openImageViewer");
                                                                                        JSONArray imagesArray = imageObject.getJSONArray("images");
                                                                                        // Each image needs Id, FileName and Caption. One
                                                                                        // missing field throws and cancels the whole viewer
                                                                                        // request.
                                                                                        int index=imageObject.getInt("index");
                                                                                        ArrayList<TWContentItem>imageGridItemArrayList=new ArrayList<TWContentItem>();
                                                                                        for(int i=0;i<imagesArray.length();i++){
                                                                                            JSONObject oneImageObject=imagesArray.getJSONObject(i);
                                                                                            TWContentItem gridItem =new TWContentItem(oneImageObject.getLong("Id"));
                                                                                            // FileName is resolved under the content package's
                                                                                            // content directory. For example, "img/p1.jpg"
                                                                                            // becomes the absolute path <content
                                                                                            // dir>/img/p1.jpg. The Caption is stored as HTML
                                                                                            // text.
                                                                                            gridItem.setFileName(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(getActivity(), mContentPackageId),oneImageObject.getString("FileName")).getAbsolutePath());
                                                                                            gridItem.setHtmlText(oneImageObject.getString("Caption"));
                                                                                            imageGridItemArrayList.add(gridItem);
                                                                                        }
                                                                                        // index is passed on exactly as sent; it is not
                                                                                        // checked against the list size here.
                                                                                        mListener.openImageViewer(imageGridItemArrayList,index);

                                                                                } catch (JSONException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                } else if (message.contains("sendGoogleInfo")) {

                                                                                try {
                                                                                    // The activity supplies the version name, the
                                                                                    // content package lookup and the analytics
                                                                                    // instances, so a detached fragment ignores the
                                                                                    // message.
                                                                                    if (getActivity() != null) {
                                                                                    JSONObject jsonObject = new JSONObject(message);
                                                                                    final JSONObject googleObject = jsonObject.getJSONObject("sendGoogleInfo");
                                                                                    // optString gives "" for absent keys, but "data"
                                                                                    // must be present because getJSONObject throws
                                                                                    // without it.
                                                                                    final String module = googleObject.optString("module");
                                                                                    final String page = googleObject.optString("page");
                                                                                    final String tempName = googleObject.optString("tempName");
                                                                                    final String title = googleObject.optString("title");
                                                                                    final JSONObject dataObject = googleObject.getJSONObject("data");
                                                                                    final String articleReference = dataObject.optString("articleReference");
                                                                                    final String pageReference = dataObject.optString("pageReference");
                                                                                    String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                                                                                    ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
                                                                                    // The same publication date is formatted twice: the
                                                                                    // full pattern goes into the page-view path and the
                                                                                    // compact yyyyMMdd form goes to Firebase.
                                                                                    String formattedPubicationDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), "yyyy-MM-dd HH:mm:ss", getActivity());
                                                                                    String firebasePubicationDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), "yyyyMMdd", getActivity());
                                                                                    ContentPackagePublication contentPackagePublication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity());
                                                                                    String publicationName = "";
                                                                                    if (contentPackagePublication != null) {
                                                                                        publicationName = contentPackagePublication.getPublicationName();
                                                                                    }
                                                                                    String pubDate = formattedPubicationDate + "/" + publicationName;
                                                                                    // With module m, version v, date d, publication name
                                                                                    // p, page 5, tempName t and title x, the path is
                                                                                    // "/m/v/d/p/5/t/x" and the dimension is "d/p". An
                                                                                    // empty publication name leaves an empty segment,
                                                                                    // "//".
                                                                                    AnalyticsUtils.getInstance(getActivity()).trackCustomDimensionWithPageView( "/" + module + "/" + versionName + "/" + formattedPubicationDate + "/" + publicationName + "/" + page + "/" + tempName + "/" + title, pubDate);
                                                                                    // The publication type is null when no main
                                                                                    // tablet-optimized publication is found.
                                                                                    FirebaseManager.getInstance().logPageView(""+page, contentPackage.getContentPackageName(), firebasePubicationDate,
                                                                                            "Nextgen", TWLoginHelper.getSubscriptionReference(getActivity()),
                                                                                            title, pageReference, articleReference, contentPackagePublication != null ? contentPackagePublication.getPublicationType() : null);
                                                                                    }
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                } catch (PackageManager.NameNotFoundException e1) {
                                                                                    e1.printStackTrace();
                                                                                }
                                                                                } else if (message.contains("getSupplementList")) {
                                                                                // Answered by pushing the current supplement list,
                                                                                // the same list onResume sends.
                                                                                setSupplementList();
                                                                                }
                result.confirm();
                return true;
            }
        });

        // Runs only after the WebView and both clients are set up, so the first page load already
        // reports to them.
        updateWithArguments(getArguments());
        checkShowReadButton();
        return parentView;
    }

    /**
     * Loads the html page
     */
    private void loadHtmlPage() {
        Log.d(TAG, "loadHtmlPage contentPackageId " + mContentPackageId + " publicationId " + mPublicationId);
        // A detached fragment has no context for the file paths or preferences, so nothing is
        // loaded.
        if (getActivity() == null) {
            return;
        }
        String urlString = "";
        if (mShowCover) {
            mLayoutCoverBottom.setVisibility(View.VISIBLE);
            String indexUrlString = getCoverIndexFileUrl();
            Random random = new Random();
            // A value from 0 to 99 is put in the query string, so repeated cover loads usually get
            // a different URL.
            int randomNumber = random.nextInt(100);
            Log.e(TAG, "indexUrl " + indexUrlString);
            if (indexUrlString != null) {
                urlString += "file://" + indexUrlString;
                urlString += "?" + randomNumber + "#cover/package/" + mContentPackageId + "/pub/" + 123;

                String readerPreference = "nextgen";
                // Only a stored PDF preference selects replica; every other mode uses nextgen.
                if (TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    readerPreference = "replica";
                }

                urlString += "/readerPref/" + readerPreference;

                if (!mShowDownloadButton) {
                    urlString += "/nodownload";
                }

                htmlWebview.loadUrl(urlString);
            } else {
                Log.e(TAG, "invalid html index");
            }
            // In cover mode any progress dialog is dismissed, whether or not a URL was loaded.
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
            }
        } else {
            String indexUrlString = getIndexFileUrl();
            if (indexUrlString != null) {
                urlString += "file://" + indexUrlString;
                urlString += "#package/" + mContentPackageId + "/pub/" + mPublicationId;
                if(mCategoryToOpen !=null){
                    urlString+="/category/"+mCategoryToOpen.toLowerCase();
                }
                Log.e(TAG, "urlString " + urlString);
                htmlWebview.loadUrl(urlString);
            } else {
                Log.e(TAG, "invalid html index");
            }
        }
    }


    /**
     * This method return the url of the index.html file for reader
     *
     * @return file url of the index.html
     */
    private String getIndexFileUrl() {
        // Tablets use html/index.html and other devices html/index_phone.html, both inside the
        // package's own folder. A missing file returns null, so loadHtmlPage logs it and loads
        // nothing.
        File html5TOdir = TWDownloadFileManager.getHtml5TODirectory(getActivity());
        if (TWUtils.isHoneycombTablet(getActivity())) {
            html5TOdir = new File(html5TOdir, "/" + mContentPackageId + "/html/index.html");
        } else {
            html5TOdir = new File(html5TOdir, "/" + mContentPackageId + "/html/index_phone.html");
        }
        Log.e(TAG, "index url " + html5TOdir);

        if (html5TOdir.exists()) {
            return html5TOdir.getAbsolutePath();
        } else {
            Log.e(TAG, "index does not exist");
        }
        return null;
    }

    /**
     * This method return the path of the default reader html file used for the cover
     *
     * @return path of the default reader html file
     */
    private String getCoverIndexFileUrl() {
        // Every cover uses the same default reader file; the content package is chosen through the
        // hash route built in loadHtmlPage.
        return TWDownloadFileManager.getDefaultReaderHtmlFile(getActivity()).getAbsolutePath();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Updates the fragment with the new arguments
     */
    public void updateWithArguments(Bundle args) {
        // With null args the previous field values are kept, but the page is still reloaded and
        // the buttons rechecked. Keys missing from a non-null bundle reset the fields to 0, false
        // or null. This lets the host switch content without creating a new fragment.
        if (args != null) {
            mContentPackageId = args.getInt(HTML_CONTENTPACKAGE_ID);
            mPublicationId = args.getInt(HTML_PUBLICATION_ID);
            mShowCover = args.getBoolean(HTML_SHOW_COVER);
            mShowDownloadButton = args.getBoolean(HTML_SHOW_DOWNLOAD_BUTTON);
            mCategoryToOpen = args.getString(HTML_CATEGORY);
        }
        loadHtmlPage();
        checkShowReadButton();
    }


    private void checkShowReadButton() {
        Log.e(TAG, "mShowDownloadButton " + mShowDownloadButton);
        // Nothing is pushed when no content package exists for the id.
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
        if (contentPackage != null) {

           if(mShowCover) {
               TWDownloadHelper.DownloadMode readerPref = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
               boolean mainPublicationDownloaded;
               Log.e(TAG, "UPDATE FOR PREF " + readerPref);
               // For a PDF preference, a downloaded main PDF shows only the read button and
               // otherwise only the download button. The tablet-optimized case works the same way,
               // except that the read button follows mShowDownloadButton. Any other mode hides
               // both buttons.
               switch (readerPref) {
                   case DownloadModePDF:
                       mainPublicationDownloaded = ContentPackageHelper.mainPdfPublicationDownloaded(contentPackage, getActivity());
                       Log.d(TAG, "mainPdfDownloaded " + mainPublicationDownloaded);
                       if (mainPublicationDownloaded) {
                           showReadButton(true);
                           showDownloadButton(false);
                       } else {
                           showDownloadButton(true);
                           showReadButton(false);
                       }
                       break;
                   case DownloadModeTabletOptimized:
                       mainPublicationDownloaded = ContentPackageHelper.mainTOPublicationDownloaded(contentPackage, getActivity());
                       Log.e(TAG, "mainToDownloaded " + mainPublicationDownloaded);

                       if (mainPublicationDownloaded) {
                           showReadButton(mShowDownloadButton);
                           showDownloadButton(false);
                       } else {
                           showDownloadButton(true);
                           showReadButton(false);
                       }
                       break;
                   default:
                       showReadButton(false);
                       showDownloadButton(false);
                       break;
               }
           }else{
               // Reader pages, as opposed to covers, never show either button.
               showReadButton(false);
               showDownloadButton(false);
           }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Download and read state may have changed while the fragment was paused, so both are
        // pushed to the page again.
        checkShowReadButton();
        setSupplementList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "DESTROY HTML FRAGMENT COVER " + mShowCover + " CP " + mContentPackageId);
        // After shutdown, tasks already queued still run, but any later submit throws
        // RejectedExecutionException.
        mDreEventExecutor.shutdown();

        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
        }
        if (htmlWebview != null) {
            // The WebView is destroyed and the field set to null last, so later script helpers see
            // null and skip their calls.
            htmlWebview.clearCache(true);
            htmlWebview.clearHistory();
            htmlWebview.destroy();
            htmlWebview = null;
        }
    }

    /**
     * When no dialog exists, this call only creates and shows one starting at 0. The given value
     * takes effect on the next call, within the 0–100 range.
     */
    public void updateDownloadProgress(int downloadProgress) {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.setProgress(downloadProgress);
        } else {
            showDownloadProgress(true);
        }
    }

    public void showReader() {
        htmlWebview.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the download spinner
     *
     * @param show
     */
    public void showDownloadProgress(boolean show) {
        Log.e(TAG, "showDownloadProgress " + show);
        if (show) {
            if (mDownloadProgressDialog == null) {
                // The dialog is horizontal, cannot be cancelled and runs from 0 to 100. Later
                // calls with show set to true reuse the existing instance.
                mDownloadProgressDialog = new ProgressDialog(getActivity());
                mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadProgressDialog.setMessage(getActivity().getString(R.string.downloading_newspaper));
                mDownloadProgressDialog.setCancelable(false);
                mDownloadProgressDialog.setProgress(0);
                mDownloadProgressDialog.setMax(100);
            }
            mDownloadProgressDialog.show();
        } else {
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
                mDownloadProgressDialog = null;
            }
        }
    }

    void showDownloadButton(boolean show) {

        // For example, show set to true produces javascript:app.platform.downloadButton(true). The
        // call has no effect until the loaded page defines app.platform.
        String javaScriptCode = "javascript:app.platform.downloadButton(" + (show ? "true" : "false") + ")";

        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javaScriptCode);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javaScriptCode);
        }

    }
    /**
     * Passes the preferred reader button state to the page
     * @param currentReaderPrefButtonState
     */
    void setDownloadButtonState(final String currentReaderPrefButtonState) {
        PreferredReaderButtonState preferredReaderButtonState = null;
        try {
            // valueOf is case-sensitive, so the text must match a constant name exactly. A null or
            // unknown value is logged and nothing is sent.
            preferredReaderButtonState = PreferredReaderButtonState.valueOf(currentReaderPrefButtonState);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setDownloadButtonState state value is unacceptable: " + currentReaderPrefButtonState);
        } catch (NullPointerException e) {
            Log.e(TAG, "setDownloadButtonState state value is null");
        }
        if (preferredReaderButtonState == null) return;

        String javaScriptCode = "javascript:app.platform.setReaderPreference('%s')";
        // The enum name is lowercased and placed in single quotes as the argument to
        // setReaderPreference.
        javaScriptCode = String.format(javaScriptCode, preferredReaderButtonState.toString().toLowerCase());

        Log.d(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javaScriptCode);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javaScriptCode);
        }
    }

    public void clearCover() {
        Log.d(TAG, "DESTROY HTML FRAGMENT COVER " + mShowCover + " CP " + mContentPackageId);
        if (htmlWebview != null) {
            // Replaces the page with about:blank, which drops the cover and its scripts but keeps
            // the WebView for reuse.
            htmlWebview.loadUrl("about:blank");
        }
    }

    /**
     * open at a specific article
     * @param contentItemId
     */
    public void openAtPage(final int contentItemId) {
        // For example, id 1234 runs app.state.set('currentPage', app.pages.getIndexOfPage(1234)),
        // so the page turns the content item id into a page index itself.
        String javaScriptCode = "javascript:app.state.set('currentPage', app.pages.getIndexOfPage(" + contentItemId + "))";
        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javaScriptCode);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javaScriptCode);
        }
    }


    public void openFirstPage(){
        if (htmlWebview != null) {
            String javaScriptCode = "javascript:app.state.set('currentPage', 0)";
            htmlWebview.loadUrl(javaScriptCode);
        }
    }


    /**
     * getSharingInfoForCurrentArticle
     */
    public void getSharingInfoForCurrentArticle() {
        // Only runs the page function; nothing is returned to the caller here.
        String javaScriptCode = "javascript:app.getSharingInfoForCurrentArticle()";
        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javaScriptCode);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javaScriptCode);
        }
    }

    public void setSupplementsNotOpenedValue(final int supplementNumber,final boolean opened){

        // For example, 3 and true produce app.platform.setSupplementsNotOpenedValue(3,true).
        String javaScriptCode = "javascript:app.platform.setSupplementsNotOpenedValue(" + supplementNumber + "," + opened + ")";

            Log.e(TAG, "javascriptString " + javaScriptCode);
            if (htmlWebview != null) {
                htmlWebview.loadUrl(javaScriptCode);
            }
    }

    public void setSupplementList() {
        FragmentActivity activity = getActivity();
        // A detached fragment has no context for the database and file lookups.
        if (activity == null) return;
        Gson gson = new Gson();
        TWJsonSupplements twJsonSupplements = new TWJsonSupplements();
        // Only the package's PDF supplements are listed, each with its title, read flag,
        // downloaded flag and a thumbnail path.
        List<ContentPackagePublication> cpPubTOSupplementsList = PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, activity);
        ArrayList<TWJsonSupplement> supplementArrayList = new ArrayList<>();
        for (int i = 0; i < cpPubTOSupplementsList.size(); i++) {
            ContentPackagePublication cpPub = cpPubTOSupplementsList.get(i);
            TWJsonSupplement supplement = new TWJsonSupplement();
            supplement.setTitle(cpPub.getPublicationName());
            supplement.setOpened(cpPub.getRead());
            supplement.setDownloaded(cpPub.getDownloaded());
            File thumbnailFile = TWDownloadFileManager.getSupplementThumbnailPathForTOContentPackagePublication(cpPub, mContentPackageId, activity);
            String fileName = Uri.fromFile(thumbnailFile).getLastPathSegment();
            // Only the thumbnail's file name is kept. For package 15 and a thumbnail file a.jpg,
            // the page receives ../15/thumbnails/a.jpg, a path relative to the page.
            supplement.setCoverPath("../" + mContentPackageId + "/thumbnails/" + fileName);
            supplementArrayList.add(supplement);
        }
        twJsonSupplements.setSupplements(supplementArrayList);
        String supplementsJsonString = gson.toJson(twJsonSupplements.getSupplements());
        Log.e(TAG, "supplementsJsonString " + supplementsJsonString);

        String javaScriptCode = "javascript:app.platform.setSupplementList(%s)";
        // The JSON array is inserted as a raw JavaScript literal; an empty list gives
        // setSupplementList([]).
        javaScriptCode = String.format(javaScriptCode, supplementsJsonString);

        Log.e(TAG, "javascriptString " + javaScriptCode);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javaScriptCode);
        }
    }

    private void sendEnvironmentData() {
        try {
            if (getActivity() == null) {
                return;
            }
            JSONObject object = new JSONObject();
            // The page receives both subscription references, the device's ANDROID_ID, the device
            // type and the package's publication date.
            object.put("SubscriptionReference", TWLoginHelper.getPreference(getActivity(), "SubscriptionReference"));
            object.put("SubscriptionUserReference", TWLoginHelper.getPreference(getActivity(), "SubscriptionUserReference"));
            object.put("DeviceReference", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
            object.put("DeviceType", TWUtils.deviceIdentifier(getActivity()));
            try {
                // Has its own try block, so a missing content package only leaves out
                // PublicationDate and the rest is still sent.
                object.put("PublicationDate", ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity()).getContentPackagePublicationDate());
            } catch (Exception e) {
                e.printStackTrace();
            }

            final String javascriptURL = "javascript:app.platform.gotEnvironmentData(" + object.toString() + ")";
            Log.d(TAG, "javascriptURL " + javascriptURL);
            // If htmlWebview is null, the NullPointerException is caught by the outer block and
            // nothing is sent.
            htmlWebview.loadUrl(javascriptURL);

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }   catch (NullPointerException e) {
            e.printStackTrace();
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showReadButton(boolean showButton){
        Log.e(TAG,"showReadButton: "+showButton);
    }

    private void sendEventDataToSDK(final JSONObject eventObject) {
        // Runs only when DRE analytics is enabled. Gson parsing happens on the executor's thread,
        // and sending is posted back to the UI thread.
        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(getActivity())) {
            mDreEventExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The viewState object is turned back into text and mapped onto EventData
                        // by Gson. eventOrigin is required; without it the event is dropped.
                        String stateString = eventObject.getJSONObject("viewState").toString();
                        final EventData eventData = new Gson().fromJson(stateString, EventData.class);

                        final String eventOrigin = eventObject.getString("eventOrigin");
                        //Sending the DRE event on UI thread
                        if (getActivity() != null) {
                            // Skipped when the fragment has detached before parsing finishes. The
                            // send callback stores the sent event so it can be resent later.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TWDreAnalyticsAsync.extendAndSendNextgenDreEventData(new TWDreAnalyticsAsync.TWDreAnalyticsAsyncCallback() {
                                        @Override
                                        public void onAnalyticsCallback(EventData sentEventData) {
                                            TWDreAnalyticsAsync.setLastSentUsefulEventDataForResending(sentEventData);
                                        }
                                    }, getActivity(), eventOrigin, "nextgenreader", mContentPackageId, mPublicationId, eventData);
                                }
                            });
                        }

                        Log.d("PARSING", "done");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void onCloseImageViewer(){
        // Tells the page the native image viewer has closed, so it can restore its own state.
        String  javaScriptCode = "javascript:app.platform.closeImageViewer()";
        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javaScriptCode);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javaScriptCode);
        }
    }

    /**
     * Start sharing
     *
     * @param nextgenShareObject
     */
    private void startSharing(TWNextgenShareObject nextgenShareObject) {
        // Both URLs stay null when no NextgenShareUrl is stored, and then nothing is shared.
        String url = null;
        String emailUrl = null;
        NextgenShareUrl nextgenShareUrl = NextgenShareUrl.restore(getActivity().getApplicationContext());
        if (nextgenShareUrl != null) {
            url = nextgenShareUrl.getUrl("" + nextgenShareObject.getContentPackageID(), "" + nextgenShareObject.getPublicationID(), "" + nextgenShareObject.getPageNumber(), "" + nextgenShareObject.getContentId(), nextgenShareObject.getIntro(), nextgenShareObject.getTitle(), nextgenShareObject.getImageUrl());
        }

        if (nextgenShareUrl != null) {
            emailUrl = nextgenShareUrl.getUrlForEmail("" + nextgenShareObject.getContentPackageID(), "" + nextgenShareObject.getPublicationID(), "" + nextgenShareObject.getPageNumber(), "" + nextgenShareObject.getContentId(), nextgenShareObject.getIntro(), nextgenShareObject.getTitle(), nextgenShareObject.getImageUrl());
        }

        SharingManager.SharingCallback callback = new SharingManager.SharingCallback() {
            @Override
            public void onSharingDone(long sharedObjectId, String sharingType) {
            }
        };
        // Sharing happens only when nextgen sharing is enabled and a share URL exists.
        // ContentPackageID must be a decimal integer string because of Long.parseLong.
        if (TWAppManager.enableNextgenSharing(getActivity().getApplicationContext()) && url != null) {
            SharingManager sharingManager = new SharingManager();
            // The subject is "<prefix> <app name> - <title>". Html.fromHtml then turns it into
            // plain text.
            String subject = getString(R.string.share_article_app_name_prefix) + " " + getString(R.string.app_name) + " - " + nextgenShareObject.getTitle();
            // The body is the title and the intro, each followed by two line breaks, with any HTML
            // markup turned into plain text.
            String emailBody = Html.fromHtml(nextgenShareObject.getTitle() + "<br><br>") + Html.fromHtml(nextgenShareObject.getIntro() + "<br><br>").toString();

            sharingManager.share(getActivity(), Long.parseLong(nextgenShareObject.getContentPackageID()), false, true, url, emailUrl, Html.fromHtml(subject).toString(), emailBody, callback);
            // The share is logged as soon as share() returns, not when the user finishes sharing.
            FirebaseManager.getInstance().logSocialShare();
        }

    }

    }
