package com.ixtazo.twpublishing.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.api.TWInterstitialHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.List;

/**
 * The interstitial adverts of the chosen region, as TWInterstitialHelper kept them: for each, the
 * ad unit and the page at which it shows.
 */
public class Interstitials {

    @SerializedName("Adverts")
    private List<Advert> adverts;

    /**
     * @return the stored adverts, null when none were fetched
     */
    public static Interstitials restore(Context context) {
        String stored = TWPreferencesHelper.getStringValue(context, TWInterstitialHelper.PREFERENCE);
        if (stored == null) {
            return null;
        }
        return new Gson().fromJson(stored, Interstitials.class);
    }

    public List<Advert> getAdverts() {
        return adverts;
    }

    public static class Advert {
        /** The ad unit id. */
        public String description;
        public int pageNumber;
    }
}
