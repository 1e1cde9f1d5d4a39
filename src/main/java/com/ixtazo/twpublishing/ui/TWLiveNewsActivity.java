/*
 * Shows a live-news screen that closes when its outer area is touched. On a fresh start, onCreate
 * adds an overview fragment under a fixed tag and starts an async fetch. The fetch listener parses
 * the JSON feed into TWNewsArticle objects and hands the list to that fragment. showArticleDetail
 * swaps in a pager of article pages on the back stack, and backClicked or the system back key pops
 * it again. The mDetailOpen flag, set along these paths, is read only by updateViewHeader to show
 * or hide the header back button.
 */
package com.ixtazo.twpublishing.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWLiveNewsActivity extends FragmentActivity{


    private static final String TAG = "DSLiveNewsActivity";
    /**
     * The feed listener looks up the fragment to refresh by this tag, and showArticleDetail
     * registers its detail fragment under the same tag.
     */
    private static final String OVERVIEW_FRAGMENT_TAG = "OVERVIEW_FRAGMENT_TAG";

    /**
     * Replaced with a new list on every fetch result, success or failure, and handed to both
     * fragments; it stays null until a result arrives and is cleared again in onDestroy.
     */
    private ArrayList<TWNewsArticle> articlesArray;

    private Button backButton;

    /**
     * True while the article pager is in the container; it starts false, so the back button is
     * hidden at launch.
     */
    private boolean mDetailOpen;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.livenews_layout);

        // The page view is tracked here only when the newer analytics is not available.
        if(!TWAppManager.analyticsV2Available(getApplicationContext())){
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Snelnieuws");
        }

        this.backButton = (Button)findViewById(R.id.liveBackButton);

        RelativeLayout clickableLayout = (RelativeLayout)findViewById(R.id.clickableLayout);
        // The touch is consumed, so the first event of any touch (its ACTION_DOWN) already
        // finishes the screen; passing 0, 0 right after finish suppresses the exit animation.
        clickableLayout.setOnTouchListener(new RelativeLayout.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                overridePendingTransition(0, 0);
                return true;
            }

        });

        // After recreation the fragment manager restores the overview fragment itself, so adding
        // it again would stack a duplicate; the feed is also not fetched again in that case.
        if(savedInstanceState == null) {
            TWLiveNewOverviewFragment overviewFragment = new TWLiveNewOverviewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentLayoutContainer, overviewFragment, OVERVIEW_FRAGMENT_TAG).commit();

            loadLiveNews();
        }

        if (getIntent().getExtras() != null) {
            // getInt yields 0 when the extra is missing, which is not ORIENTATION_LANDSCAPE, so
            // such an intent locks portrait; the sensor variants still allow both ends of the
            // chosen orientation.
            int orientation = getIntent().getExtras().getInt("orientation");
            Log.e(TAG, "requested orientation: " + orientation);

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        updateViewHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TWApplication)getApplication()).stopActivityTransitionTimer();

    }


    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication)getApplication()).startActivityTransitionTimer();

    }

    @Override
    protected void onDestroy() {
        articlesArray = null;
        super.onDestroy();

    }

    /**
     * cacheDuration is passed straight to executeAsync: -1 when a network is available, and
     * otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, together with a toast.
     */
    private void loadLiveNews(){
        String url = TWAppManager.getLiveNewsUrl(this);

        int cacheDuration = -1;
        if(!TWUtils.haveNetworkConnection(this)){
            cacheDuration = 1000 * 60 * 60 * 24;
            //enkel toast indien er géén internet is
            TWToastUtil.showTWToast(this, R.string.news_no_internet);
        }



        RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> listener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject data) {
                // The feed must nest items at items.category.item; a JSONException at any level or
                // on any item stops the loop, and the overview fragment is then not updated at
                // all.
                articlesArray = new ArrayList<TWNewsArticle>();
                JSONArray articles = null;
                try {
                    articles = data.getJSONObject("items").getJSONObject("category").getJSONArray("item");

                    for (int ii = 0; ii < articles.length(); ii++) {

                        JSONObject articleDict = articles.getJSONObject(ii);

                        TWNewsArticle article = new TWNewsArticle();
                        article.setHasImage(booleanForStringKey("hasImage", articleDict));
                        article.setArticleId(stringForKey("mwid", articleDict));
                        article.setTitle(stringForKey("title", articleDict));
                        article.setDescription(stringForKey("description", articleDict));
                        article.setTextDescription(stringForKey("textdescription", articleDict));
                        article.setLink(stringForKey("link", articleDict));

                        // A new formatter is needed for each item because applyPattern switches it
                        // to HH:mm; reusing it would parse the next 14-digit yyyyMMddHHmmss value
                        // with the short pattern.
                        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMddHHmmss");

                        // an item without a date is listed without its time
                        String pubDate = stringForKey("pubDate", articleDict);
                        if (pubDate != null) {
                            Date date = sdfTime.parse(pubDate);
                            // The same instance then formats only the time; for example, a value
                            // whose hour digits are 09 and minute digits 05 is stored as "09:05".
                            sdfTime.applyPattern("HH:mm");
                            article.setPubDate(sdfTime.format(date));
                        }


                        //voeg enkel toe als er een titel is
                        if(article.getTitle() != null)
                            articlesArray.add(article);
                    }

                    TWLiveNewOverviewFragment overview = (TWLiveNewOverviewFragment)
                            getSupportFragmentManager().findFragmentByTag(OVERVIEW_FRAGMENT_TAG);
                    overview.updateWithArray(articlesArray);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onQueryFailure() {
                // On failure the overview still gets an empty list, so it can leave its loading
                // state, and the no-internet toast is shown.
                articlesArray = new ArrayList<TWNewsArticle>();
                TWLiveNewOverviewFragment overview = (TWLiveNewOverviewFragment)
                        getSupportFragmentManager().findFragmentByTag(OVERVIEW_FRAGMENT_TAG);
                overview.updateWithArray(articlesArray);
                TWToastUtil.showTWToast(TWLiveNewsActivity.this, R.string.news_no_internet);
            }
        };

        TWApiClient client = null;

        // If building the client or starting the call throws, the exception is only printed; no
        // listener callback follows, and the overview keeps whatever it showed before.
        try {
            client = new TWApiClient(getApplicationContext());
            client.executeAsync(url, JSONObject.class, listener, cacheDuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent or when getString throws.
     */
    private String stringForKey(String key, JSONObject dictionary){
        try {
            if(dictionary.has(key))
                if(dictionary.getString(key) != null)
                    return dictionary.getString(key);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the exact string "1" gives true; "0", "true", a missing key or a lookup error all give
     * false.
     */
    private boolean booleanForStringKey(String key, JSONObject dictionary){
        try {
            if(dictionary.has(key))
                if(dictionary.getString(key) != null)
                    if(dictionary.getString(key).equals("1"))
                        return true;
                    else
                        return false;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The flag and header are updated before the transaction is committed; replace with
     * addToBackStack lets a later pop bring the overview back. The pager receives the current
     * articlesArray and the tapped index.
     */
    public void showArticleDetail(int index){
        mDetailOpen = true;

        updateViewHeader();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        TWLiveNewsDetailFragment detailNews = TWLiveNewsDetailFragment.newInstance(index, articlesArray);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragmentLayoutContainer, detailNews, OVERVIEW_FRAGMENT_TAG).addToBackStack(null).commit();
    }

    /**
     * Pops the pager pushed by showArticleDetail and sets the flag to false explicitly.
     */
    public void backClicked(View v){
        getSupportFragmentManager().popBackStack();
        mDetailOpen = false;
        updateViewHeader();
    }

    private void updateViewHeader(){
        backButton.setVisibility(mDetailOpen ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // super pops the back stack, or finishes the screen when nothing is stacked, and the flag
        // is then inverted; from the detail view, true becomes false and the button hides.
        mDetailOpen = !mDetailOpen;

        updateViewHeader();
    }
}
