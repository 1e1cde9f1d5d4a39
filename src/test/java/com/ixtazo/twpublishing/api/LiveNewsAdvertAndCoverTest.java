package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveNewsAdvertAndCoverTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();

    @Test
    public void theLiveNewsFeedLoadsAsTheLiveNewsScreenAsksForIt() throws Exception {
        new TWApiClient(context).executeAsync(TWAppManager.getLiveNewsUrl(context), JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject data) {
                results.add(data);
            }

            @Override
            public void onQueryFailure() {
                results.add("failed");
            }
        }, -1);
        ApiServerRule.idleUntil(() -> !results.isEmpty());

        JSONArray items = ((JSONObject) results.get(0)).getJSONObject("items").getJSONObject("category").getJSONArray("item");
        assertTrue(items.length() > 1);
        JSONObject newest = items.getJSONObject(0);
        assertTrue(newest.getString("title").length() > 0);
        assertTrue(newest.getString("pubDate").compareTo(items.getJSONObject(1).getString("pubDate")) >= 0);
    }

    private Object advertise(String position) throws Exception {
        results.clear();
        TWAdvertiseHelper helper = new TWAdvertiseHelper(context);
        helper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
            @Override
            public void onAdvertiseResult(Advertise advertise) {
                results.add(advertise);
            }

            @Override
            public void onApiException(TWApiException e) {
                results.add(e);
            }
        });
        if (position == null) {
            helper.getLiveNewsAdvertise();
        } else {
            helper.downloadAdvertiseForNewsDetail(position);
        }
        ApiServerRule.idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void advertsLoadForTheirPlaceAndRegion() throws Exception {
        TWPreferencesHelper.setDownloadToken(context, "TWPGENT02");
        assertTrue(((Advertise) advertise(null)).getBodyXhtml().contains("abonnement"));
        assertTrue(((Advertise) advertise("top")).getBodyXhtml().contains("ad top"));
        assertEquals("No advertise", ((TWApiException) advertise("bottom")).getMessage());

        TWPreferencesHelper.setDownloadToken(context, "TWPANTWERP01");
        assertTrue(((Advertise) advertise("bottom")).getBodyXhtml().contains("ad bottom"));
    }

    @Test
    public void theCoverUrlOfAPackageAnswersWithAnImage() throws Exception {
        for (boolean large : new boolean[]{false, true}) {
            HttpURLConnection connection = (HttpURLConnection) new URL(CoverDownloadService.getCoverDownloadUrl(context, 1001, 100111, large)).openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("image/png", connection.getContentType());
            byte[] png = IOUtils.toByteArray(connection.getInputStream());
            assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        }
        HttpURLConnection unknown = (HttpURLConnection) new URL(CoverDownloadService.getCoverDownloadUrl(context, 1001, 999, false)).openConnection();
        assertEquals(404, unknown.getResponseCode());
    }
}
