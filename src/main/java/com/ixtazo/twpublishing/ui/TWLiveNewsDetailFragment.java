/*
 * Shows live-news articles as swipeable pages. newInstance stores the article list and start index
 * in the fragment arguments. onCreateView copies the list into a static field and attaches a
 * ViewPager adapter that creates one page fragment per position. Each page takes its article from
 * that static list by position, fills an HTML template with image, title, text, time and banner,
 * and renders it in a WebView. A page renders once without a banner and again when its
 * advertisement request answers.
 */
package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;

public class TWLiveNewsDetailFragment extends Fragment {

    private static final String TAG = "DSLiveNewsDetailFragment";

    /**
     * Used as the query parameter name for the article id in the image URL built by updateContent.
     */
    public static final String CONTENT_ID = "contentID";
    public static final String PAGE_CATEGORY = "pageCategory";
    public static final String PUBLICATION_ID = "publicationID";
    public static final String PUBLICATION_PAGE_ID = "publicationPageID";

    private ViewPager mViewPager;
    /**
     * Static, so the static nested adapter and page classes can read it without a reference to
     * this fragment; it holds the list from the most recent onCreateView of any instance.
     */
    private static  ArrayList<TWNewsArticle> articles;

    private int mCurrentIndex;

    /**
     * Keeping the list and index in the arguments lets onCreateView read them again when the
     * fragment is recreated.
     */
    static TWLiveNewsDetailFragment newInstance(int index, ArrayList<TWNewsArticle> articleList) {
        TWLiveNewsDetailFragment f = new TWLiveNewsDetailFragment();

        // Supply values as an argument.
        Bundle args = new Bundle();
        args.putSerializable("articles", articleList);
        args.putInt("position", index);
        f.setArguments(args);

        return f;
    }

    public TWLiveNewsDetailFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.livenews_detail_layout, null);



        if (getArguments() != null) {
            mCurrentIndex = getArguments().getInt("position");
            // Assigned before the adapter is set below, because getCount reads this field as soon
            // as the pager asks for its size.
            articles = (ArrayList) getArguments().getSerializable("articles");

        }

        mViewPager = (ViewPager)rootView.findViewById(R.id.livenewsViewPager);
        // Keeps two pages on each side of the current one alive, so up to five page fragments may
        // each load their own template and advertisement at once.
        mViewPager.setOffscreenPageLimit(2);

        LiveNewsAdapter adapter = new LiveNewsAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);

        // Called after setAdapter so the pager has a count to check the index against.
        mViewPager.setCurrentItem(mCurrentIndex);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Builds pages on demand by position only; each page resolves its own article from the static
     * list.
     */
    public static class LiveNewsAdapter extends FragmentStatePagerAdapter{

        private final SparseArray<LiveNewsPageFragment> pages = new SparseArray<>();

        public LiveNewsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        @Override
        public int getCount() {
            // Depends on the static articles list having been set in onCreateView.
            return articles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return LiveNewsPageFragment.newInstance(position);
        }

        public LiveNewsPageFragment getFragment(int index){
            return pages.get(index);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

        }

    }

    /**
     * Relies on lifecycle order: onCreateView creates the WebView, onViewCreated reads the
     * position, and onActivityCreated, which runs after both, resolves the article and renders it.
     */
    public static class LiveNewsPageFragment extends Fragment{

        private WebView mWebview;

        private TWNewsArticle mCurrentArticle;
        private int mPosition;
        private Advertise mAdvertise;

        public static LiveNewsPageFragment newInstance(int position){
            LiveNewsPageFragment fragment = new LiveNewsPageFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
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
                // The position was stored with putInt; reading it back through getSerializable
                // works because the bundle holds it as a boxed Integer.
                mPosition = (Integer) getArguments().getSerializable("position");
            }
        }

        @Override
        public void onStart() {
            super.onStart();


            AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("LiveNewsDetail");
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // With no list the page keeps an empty WebView; an index outside the list throws
            // IndexOutOfBoundsException here.
            if (articles != null){
                mCurrentArticle = articles.get(mPosition);

                updateContent();
                loadAdvertise();
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.livenews_page_layout, container, false);

            mWebview = (WebView) view.findViewById(R.id.pagePreview);
            mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);

            return view;
        }

        /**
         * Both callbacks call updateContent again, so the page is drawn a second time: with the
         * banner on success, or with an empty banner slot when the request fails.
         */
        private void loadAdvertise(){
            TWAdvertiseHelper helper = new TWAdvertiseHelper(getActivity());
            helper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onApiException(TWApiException e) {
                    mAdvertise = null;
                    updateContent();
                }

                @Override
                public void onAdvertiseResult(Advertise advertise) {
                    mAdvertise = advertise;
                    updateContent();
                }
            });

            helper.getLiveNewsAdvertise();
        }

        /**
         * Each placeholder is replaced literally at every occurrence, and a missing or empty value
         * becomes an empty string, so no placeholder text reaches the page.
         */
        private void updateContent(){
            try {
                String template = TWUtils.loadFile("latestNewsTemplate.html", false, getActivity());

                if (mCurrentArticle.isHasImage()) {
                    // For an article id of 42 the query part becomes
                    // imageResize.xhtml?contentID=42&maxWidth=290&maxHeight=170, appended to the
                    // configured image base.
                    String imageUrl = TWAppManager.getLiveNewsImageUrl(getActivity()) + "imageResize.xhtml?" + CONTENT_ID + "=" + mCurrentArticle.getArticleId() + "&maxWidth=290&maxHeight=170";

                    String html = "<div class=\"Image\"  align=\"center\"><img id=\"MainImage\" class=\"ImageStyle\" align=\"middle\" src=\"" + imageUrl + "\"/></div>";

                    template = template.replace("@IMAGE@", html);

                } else {
                    template = template.replace("@IMAGE@", "");
                }

                String title = mCurrentArticle.getTitle();

                if (title != null && title.length() > 0) {
                    template = template.replace("@TITLE@", title);
                } else {
                    template = template.replace("@TITLE@", "");
                }

                String text = mCurrentArticle.getDescription();

                if (text != null && text.length() > 0) {
                    template = template.replace("@TEXT@", text);
                } else {
                    template = template.replace("@TEXT@", "");
                }

                String articleDate = mCurrentArticle.getPubDate();

                if (articleDate != null && articleDate.length() > 0) {
                    template = template.replace("@ARTICLEDATE@", articleDate);
                } else {
                    template = template.replace("@ARTICLEDATE@", "");
                }

                if (mAdvertise != null) {
                    // The advertisement's XHTML body is inserted as it is into the template.
                    template = template.replace("@BANNER@", mAdvertise.getBodyXhtml());

                } else {
                    template = template.replace("@BANNER@", "");
                }

                // Any exception, including a null article or WebView, is only printed, so the
                // WebView keeps its previous content.
                mWebview.loadDataWithBaseURL(null, template, "text/html; charset=utf-8", "UTF-8", null);
                mWebview.reload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
