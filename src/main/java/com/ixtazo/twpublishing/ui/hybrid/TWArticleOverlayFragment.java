/*
 * Shows one article of a publication page in a dialog by filling an HTML template asset and
 * loading it into a WebView. The template's placeholders get the article's title, text, author or
 * intro line, image gallery data, ad banners, and whether each enrichment section is visible.
 * onActivityCreated reads the ids from the arguments, loads every article of the page and picks
 * the first one to show, and the back and forward buttons then move mCurrentIndex through that
 * list. updateWithContent collects the extra content and renders the page, then starts two ad
 * downloads whose callbacks store the banner HTML and render again. Image taps come back from the
 * page as JavaScript alerts carrying the image index and open a fullscreen viewer, and destroying
 * the dialog notifies the parent hybrid reader fragment.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWArticleOverlayFragment extends DialogFragment {

    private static final String TAG = TWArticleOverlayFragment.class.getSimpleName();

    /**
     * Argument keys: onActivityCreated reads CONTENT_ID with getInt but PUBLICATION_ID and
     * PUBLICATION_PAGE_ID with getLong, so callers must put each value with the matching type or
     * the default 0 is read.
     */
    public static final String PUBLICATION_ID = "publicationID";
    public static final String PAGE_CATEGORY = "pageCategory";
    public static final String CONTENT_ID = "contentID";
    public static final String PUBLICATION_PAGE_ID = "publicationPageID";

    /**
     * Target of every render: updateContent loads the fully replaced template into it with
     * loadDataWithBaseURL.
     */
    private WebView mWebview;

    /**
     * Kept as an int because ContentHelper.filePathForContentItemId takes an int; it is narrowed
     * from the long argument in onActivityCreated.
     */
    private int mPublicationId;
    /**
     * Selects the page whose articles fill contents and whose page contents supply the enrichment
     * items in getExtraContent.
     */
    private long mPublicationPageId;
    /**
     * Id of the article currently shown; set in updateWithContent before the text item lookup and
     * used by updateContent, getExtraContent and the image viewer.
     */
    private int mContentId;
    /**
     * Position of the shown article in contents; saved in onSaveInstanceState so a recreated
     * dialog reopens the same article.
     */
    private int mCurrentIndex;

    /**
     * Text item of the current article, giving the title, body, intro text and author;
     * updateContent dereferences it without a check, so updateWithContent only renders when it is
     * non-null.
     */
    private ContentItem mContentItem;

    private TextView txtCategory;

    private ImageButton btnBack;
    private ImageButton btnForward;

    /**
     * Every article of the page in the order ContentHelper.getAllArticlesForPage returns them;
     * mCurrentIndex indexes into it.
     */
    private List<Content> contents;

    /**
     * Rebuilt from scratch by getExtraContent on each article change; only the content types of
     * its items are read, to decide which enrichment sections are shown.
     */
    private ArrayList<ContentItem> mExtraContentItems;

    /**
     * Banner HTML from the ad callbacks; null until a result arrives, and then the placeholder
     * becomes an empty string. The fields are not cleared when the article changes, so banners
     * from the previous article stay in use until new ones arrive.
     */
    private String htmlAdTop;
    private String htmlAdBottom;

    /**
     * Tracks an "ArticlePopup"/"Click" event with the given action label and value 0; nothing is
     * sent while detached, because the context comes from the activity.
     */
    public void fireTrackerEvent(String action) {
        if(getActivity() != null) {
            AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("ArticlePopup", "Click", action, 0);
        }
    }

    /**
     * Fails at attach time, with a ClassCastException naming the activity, if the host does not
     * implement ArticleDialogListener, rather than failing later when mListener is used.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (ArticleDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ArticleDialogListener");
        }
    }

    /**
     * Casts the parent fragment to TWHybridReaderFragment, so this dialog must be shown as a child
     * of that fragment or destroying it throws.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG , "DESTROY POPUP "+getActivity());

        ((TWHybridReaderFragment)getParentFragment()).articlePopupClosed();
        super.onDestroy();
    }

    /* The activity that creates an instance of this dialog fragment must
 * implement this interface. */
    public interface ArticleDialogListener {
        public void openEnrichment(int id);
    }

    // Host activity, checked in onAttach
    ArticleDialogListener mListener;

    /**
     * Builds the dialog UI and wires the WebView and the three buttons; content is not rendered
     * here but in onActivityCreated, once the arguments and the article list are available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_dialog_layout,
                container);

        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("ArticlePopup");

        txtCategory = (TextView) view.findViewById(R.id.txtCategory);

        mWebview = (WebView) view.findViewById(R.id.webView1);
        // JavaScript is required for the template's alert-based image tap reporting handled below.
        mWebview.getSettings().setJavaScriptEnabled(true);
        // Returning true for every URL cancels all navigation, so links in the article never
        // replace the rendered template.
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                Log.d(TAG, "message " + message);

                // The page reports the tapped image index through alert(); other alerts are ignored
                try {
                    openFullscreenImageViewer(Integer.valueOf(message));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "not an image index: " + message);
                }
                // confirm() lets the page's alert() call return, and returning true marks the
                // alert as handled, so the WebView shows no native dialog.
                result.confirm();
                return true;
            }
        });
        // Tapping outside dismisses the dialog, which ends in onDestroy notifying the parent
        // reader.
        getDialog().setCanceledOnTouchOutside(true);

        btnBack = (ImageButton) view.findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 0: on the first article the index stays 0 and the same article is
                // rendered again.
                if(mCurrentIndex > 0) {
                    mCurrentIndex--;
                }
                Content content = contents.get(mCurrentIndex);
                updateWithContent(content);

            }
        });

        btnForward = (ImageButton) view.findViewById(R.id.buttonForward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the last index: with 5 articles, index 4 stays 4; updateContent also
                // hides the button there.
                if(mCurrentIndex < contents.size() - 1) {
                    mCurrentIndex++;
                }
                Content content = contents.get(mCurrentIndex);
                updateWithContent(content);
            }
        });

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Builds a TWContentItem for each image item of the current article, with its absolute file
     * path under mPublicationId, and opens TWImageViewerActivity at the tapped position.
     * imagePosition matches the "index" that updateContent gave the template, because both use the
     * order of getImageContentItems. Nothing opens if the helper returns null.
     */
    private void openFullscreenImageViewer(int imagePosition) {
        fireTrackerEvent("ImageFullscreen");
        List<ContentItem> imageContentItems = ContentHelper.getImageContentItems(mContentId, getActivity());

        if(imageContentItems != null) {
            ArrayList<TWContentItem> images = new ArrayList<TWContentItem>();

            for(ContentItem item : imageContentItems) {
                TWContentItem phContentItem = new TWContentItem(item.getContentItemId());
                phContentItem.setContentType("ContentItemImage");
                phContentItem.setContentItemPath(ContentHelper.filePathForContentItemId(mPublicationId, (int) item.getContentItemId(), getActivity()).getAbsolutePath());
                images.add(phContentItem);
            }

            Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
            intent.putExtra("images", images);
            intent.putExtra("from_pdf", true);
            intent.putExtra("open_index", imagePosition);
            getActivity().startActivity(intent);
        }

    }

    /**
     * Switches to another article: mContentId is updated first, but nothing is re-rendered when
     * the article has no text item. Otherwise it renders at once with whatever banners are cached,
     * then requests fresh top and bottom banners.
     */
    private void updateWithContent(Content content) {
        mContentId = (int) content.getContentID();
        mContentItem = ContentHelper.getTextContentItem(mContentId, this.getActivity());

        if(mContentItem != null){
            txtCategory.setText(content.getCategory());

            // Must run before updateContent, whose enrichment section visibility reads
            // mExtraContentItems.
            getExtraContent();
            updateContent();

            // A new helper per position, each with its own listener, so the two requests report
            // independently.
            TWAdvertiseHelper helperTop = new TWAdvertiseHelper(getActivity());

            helperTop.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onApiException(TWApiException e) {
                    Log.e(TAG, "ADVERTISE ERROR - " + e);
                }

                @Override
                public void onAdvertiseResult(Advertise advertise) {
                    Log.e(TAG, "ADVERTISE TOP OK- " + advertise.getBodyXhtml());

                    htmlAdTop = advertise.getBodyXhtml();
                    // Re-renders the whole template so the new banner replaces the top
                    // placeholder.
                    updateContent();
                }
            });
            helperTop.downloadAdvertiseForNewsDetail("top");

            TWAdvertiseHelper helperBottom = new TWAdvertiseHelper(getActivity());

            helperBottom.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onApiException(TWApiException e) {
                    Log.e(TAG, "ADVERTISE ERROR - " + e);

                    updateContent();
                }

                @Override
                public void onAdvertiseResult(Advertise advertise) {
                    Log.e(TAG, "ADVERTISE BOTTOM OK- " + advertise.getBodyXhtml());

                    htmlAdBottom = advertise.getBodyXhtml();
                    updateContent();
                }
            });
            helperBottom.downloadAdvertiseForNewsDetail("bottom");
        }

    }

    /**
     * Fills mExtraContentItems from two sources: drawable extra items linked to the article's page
     * content items, and enrichment items for every content of the current publication page. The
     * second source depends only on mPublicationPageId, so it adds the same items whichever
     * article is shown. Both outer lists and each enrichment list are iterated without null
     * checks.
     */
    private void getExtraContent() {
        List<PublicationPageContentItem> extraContentItems = PublicationPageHelper.getAllDrawableExtraContentForContentId(mContentId, getActivity());
        Log.d(TAG, "extraContentItems "+extraContentItems.size());
        mExtraContentItems = new ArrayList<>();
        for(PublicationPageContentItem item : extraContentItems) {
            List<ContentItem> extraContentItemsForPageContentItem = PublicationPageHelper.getExtraContentItemsForPublicationPageContentItemId(item.getPublicationPageContentItemID(), getActivity());
            // Per-item lists may be null or empty; both are skipped.
            if(extraContentItemsForPageContentItem != null && extraContentItemsForPageContentItem.size() > 0) {
                Log.d(TAG, "extraContentItemsForPageContentItem "+extraContentItemsForPageContentItem.size());
                mExtraContentItems.addAll(extraContentItemsForPageContentItem);
            }
        }

       List<PublicationPageContent> pageContents = PublicationPageHelper.getPublicationPageContent(mPublicationPageId, getActivity());

        for(PublicationPageContent content : pageContents) {
            List<ContentItem> enrichmentContentItems = PublicationPageHelper.getEnrichmentContentItem(content.getContentID(), getActivity());
            for(ContentItem enrichment : enrichmentContentItems) {
                mExtraContentItems.add(enrichment);
            }
        }



    }

    /**
     * Loads the page's articles and shows the starting one; on recreation the saved index wins
     * over CONTENT_ID, so navigation done before a rotation is kept.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "activity created " + savedInstanceState);

        if (getArguments() != null) {
            int contentId = getArguments().getInt(CONTENT_ID);
            mPublicationId = (int) getArguments().getLong(
                    PUBLICATION_ID);
            mPublicationPageId = getArguments().getLong(
                    PUBLICATION_PAGE_ID);

            PublicationPage publicationPage = PublicationPageHelper
                    .getPublicationPageForId((mPublicationPageId), this.getActivity());

            contents = ContentHelper.getAllArticlesForPage(publicationPage,
                    getActivity());

            Content content;
            if (savedInstanceState != null) {
                mCurrentIndex = (savedInstanceState.getInt("currentIndex"));
                // Assumes the article list is the same length after recreation, since the saved
                // index is used directly.
                content = contents.get(mCurrentIndex);

            } else {
                content = ContentHelper.getContentForContentID(contentId,
                        getActivity());

                // indexOf matches the article through Content.equals, so the starting index
                // depends on how Content compares instances.
                mCurrentIndex = contents.indexOf(content);
            }
            // Rendering is skipped when no starting article is found.
            if(content != null) {
                updateWithContent(content);
            }

        }
    }



    /**
     * Dismisses through the Dialog itself rather than through DialogFragment.dismiss().
     */
    public void closeClicked(View target) {
        getDialog().dismiss();
    }

    /**
     * Rebuilds the full page from a freshly loaded template on every call, so earlier replacements
     * never carry over and it can run again after each banner arrives. It returns early while
     * detached because the ad callbacks may fire after the fragment has left its activity.
     */
    private void updateContent() {
        if (getActivity() == null) {
            return;
        }
        try {
            String htmlTemplate = null;
            List<ContentItem> imageContentItems = ContentHelper.getImageContentItems(mContentId, getActivity());

            htmlTemplate = TWUtils.loadFile("article/articleTemplate.html", false, getActivity());

            // The gallery is hidden when article images are disabled for the app or the article
            // has none. Otherwise @IMAGES@ gets a JSON array of {url, index, caption} and
            // @INDICATORS@ one empty span per image, so 3 images give indices 0, 1 and 2 and three
            // spans.
            if (!TWAppManager.pdfArticleImagesAvailable(getActivity()) || imageContentItems.size() == 0) {
                htmlTemplate = htmlTemplate.replace("@PHOTOHIDDEN@", "style=\"display: none;\"");
            } else {
                htmlTemplate = htmlTemplate.replace("@PHOTOHIDDEN@", "");
                JSONArray imagesToLoad = new JSONArray();

                StringBuilder indicators = new StringBuilder(100);
                for (ContentItem item : imageContentItems) {

                    JSONObject imageObject = new JSONObject();
                    try {
                        imageObject.put("url", ContentHelper.filePathForContentItemId(mPublicationId, (int) item.getContentItemId(), getActivity()));
                        // The list position, which the page sends back through alert() and
                        // openFullscreenImageViewer uses as open_index.
                        imageObject.put("index", imageContentItems.indexOf(item));
                        imageObject.put("caption", item.getHtmlText());

                        imagesToLoad.put(imageObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    indicators.append("<span></span>");
                }

                htmlTemplate = htmlTemplate.replace("@IMAGES@", imagesToLoad.toString());
                htmlTemplate = htmlTemplate.replace("@INDICATORS@", indicators.toString());
            }

            String title = mContentItem.getTitle();

            // Tablets use the tablet font preference and a 30px title; other devices use the
            // normal preference and 25px. The preference value gets a px suffix, so a value of 16
            // becomes "16px".
            if (TWUtils.isHoneycombTablet(getActivity())) {
                htmlTemplate = htmlTemplate.replace("@FONTSIZE@", TWPreferencesHelper.getFontSizeTablet(getActivity()) + "px");
                htmlTemplate = htmlTemplate.replace("@TITLESIZE@", "30px");
            } else {
                htmlTemplate = htmlTemplate.replace("@FONTSIZE@", TWPreferencesHelper.getFontSize(getActivity()) + "px");
                htmlTemplate = htmlTemplate.replace("@TITLESIZE@", "25px");
            }

            if (title != null && title.length() > 0)
                htmlTemplate = htmlTemplate.replace("@TITLE@", title);
            else
                htmlTemplate = htmlTemplate.replace("@TITLE@", "");

            String text = mContentItem.getHtmlText();
            if (text != null && text.length() > 0) {
                // Removes literally escaped bold tags; the match is case-sensitive, so only the
                // uppercase B form is removed.
                text = text.replace("&lt;B&gt;", "");
                text = text.replace("&lt;/B&gt;", "");
                htmlTemplate = htmlTemplate.replace("@TEXT@", text);
            } else {
                htmlTemplate = htmlTemplate.replace("@TEXT@", "");
            }

            String introText = mContentItem.getIntroText();
            String author = mContentItem.getAuthor();

            // @AUTHOR@ prefers the intro text unless it is empty or just an empty h2 element
            // (compared ignoring case), then falls back to the author, then to an empty string.
            if (introText != null && !introText.isEmpty() && !introText.equalsIgnoreCase("<h2></h2>")) {
                htmlTemplate = htmlTemplate.replace("@AUTHOR@", introText);
            } else if (author != null && !author.isEmpty()) {
                htmlTemplate = htmlTemplate.replace("@AUTHOR@", author);
            } else {
                htmlTemplate = htmlTemplate.replace("@AUTHOR@", "");
            }

            if(htmlAdBottom != null) {
                htmlTemplate = htmlTemplate.replace("@BANNERBOTTOM@", htmlAdBottom);
            }
            else {
                htmlTemplate = htmlTemplate.replace("@BANNERBOTTOM@","");
            }

            if(htmlAdTop != null) {
                htmlTemplate = htmlTemplate.replace("@BANNERTOP@", htmlAdTop);
            }
            else {
                htmlTemplate = htmlTemplate.replace("@BANNERTOP@","");
            }

            // When replica enrichment is off, all three sections are hidden. Otherwise each one is
            // shown only if at least one extra item has the matching type ignoring case, so a
            // single "VIDEO/URL" item shows only the video section.
            if (!TWAppManager.isReplicaEnrichmentAvailable(getActivity())) {
                Log.d(TAG, "enrichment not enabled!");
                htmlTemplate = htmlTemplate
                        .replace("@EXTRA_PHOTO_HIDDEN@", "style=\"display: none;\"");
                htmlTemplate = htmlTemplate
                        .replace("@EXTRA_VIDEO_HIDDEN@", "style=\"display: none;\"");
                htmlTemplate = htmlTemplate
                        .replace("@EXTRA_WWW_HIDDEN@", "style=\"display: none;\"");
            } else {
                boolean toSetPhoto = false;
                boolean toSetVideo = false;
                boolean toSetWWW = false;
                // getContentType must be non-null for every extra item, since equalsIgnoreCase is
                // called on it.
                for (ContentItem extraContentItem : mExtraContentItems) {
                    if (extraContentItem.getContentType().equalsIgnoreCase("image/url")) {
                        toSetPhoto = true;
                    } else if (extraContentItem.getContentType().equalsIgnoreCase(
                            "video/url")) {
                        toSetVideo = true;
                    }
                    else if(extraContentItem.getContentType().equalsIgnoreCase("ad/url")) {
                        toSetWWW = true;
                    }
                }
                if (!toSetPhoto) {
                    htmlTemplate = htmlTemplate
                            .replace("@EXTRA_PHOTO_HIDDEN@",
                                    "style=\"display: none;\"");
                } else {
                    htmlTemplate = htmlTemplate.replace("@EXTRA_PHOTO_HIDDEN@",
                            "");
                }
                if (!toSetVideo) {
                    htmlTemplate = htmlTemplate
                            .replace("@EXTRA_VIDEO_HIDDEN@",
                                    "style=\"display: none;\"");
                } else {
                    htmlTemplate = htmlTemplate.replace("@EXTRA_VIDEO_HIDDEN@",
                            "");
                }
                if (!toSetWWW) {
                    htmlTemplate = htmlTemplate
                            .replace("@EXTRA_WWW_HIDDEN@",
                                    "style=\"display: none;\"");
                } else {
                    htmlTemplate = htmlTemplate.replace("@EXTRA_WWW_HIDDEN@",
                            "");
                }
            }
            // The base URL points at the assets article folder, so relative paths inside the
            // template resolve against assets/article/.
            mWebview.loadDataWithBaseURL("file:///android_asset/article/", htmlTemplate,
                    "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // INVISIBLE keeps each button's space in the layout; with 3 articles at index 2, back
        // shows and forward hides.
        btnBack.setVisibility(mCurrentIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        btnForward.setVisibility(mCurrentIndex >= (contents.size() - 1) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Reads an asset into a String, sizing the buffer from available() and reading once;
     * ByteArrayOutputStream.toString() decodes with the platform default charset.
     */
    public String LoadFile(String filename, boolean fromDevice)
            throws IOException {
        InputStream inputStream = null;

        inputStream = getActivity().getResources().getAssets().open(filename);

        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(buffer);
        outputStream.close();
        inputStream.close();
        return outputStream.toString();
    }

    /**
     * Page fragment for one article image; the position is stored with putInt and read back
     * through getSerializable cast to Integer, which works because the Bundle holds the boxed
     * value.
     */
    public static class ArticleImageFragment extends Fragment {

        private int mPosition;

        public ArticleImageFragment() {

        }

        /**
         * The factory puts the position into the arguments so it survives the framework recreating
         * the fragment through the no-argument constructor.
         */
        public static ArticleImageFragment newInstance(int imageNr) {
            ArticleImageFragment fragment = new ArticleImageFragment();
            Bundle args = new Bundle();

            args.putInt("position", imageNr);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (getArguments() != null) {
                mPosition = ((Integer) getArguments()
                        .getSerializable("position")).intValue();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int pos = 0;
            if (getArguments() != null) {
                pos = ((Integer) getArguments()
                        .getSerializable("position")).intValue();
            }
            // Inflated with no parent, so the parent does not apply the layout root's XML layout
            // params.
            return inflater.inflate(R.layout.article_image_layout, null,
                    false);
        }

    }

    /**
     * Pager adapter that creates a new ArticleImageFragment for each position it is asked for;
     * getCount reports exactly two pages, positions 0 and 1.
     */
    public static class ArticleImageAdapter extends FragmentStatePagerAdapter {

        public ArticleImageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return ArticleImageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    /**
     * The no-title style and Holo dialog theme must be set here, before the dialog is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "savedInstanceState "+savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    /**
     * Saves mCurrentIndex, which onActivityCreated reads back to reopen the same article.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        savedState.putInt("currentIndex", mCurrentIndex);
    }

}
