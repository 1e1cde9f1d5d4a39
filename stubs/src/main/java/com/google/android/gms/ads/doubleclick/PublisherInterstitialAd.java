// Stand-in for the ad service's PublisherInterstitialAd (com.google.android.gms.ads.doubleclick),
// which is not served here. No ad server is reached: every request ends without an ad, as a
// request the server has no ad for ("no fill"). The answer arrives later on the main thread and
// goes to the listener set at that time, so a listener set afterwards is not called.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

    /** The error code for "no fill". */
    private static final int ERROR_CODE_NO_FILL = 3;
    private static final String TAG = "PublisherInterstitialAd";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Requests an ad; the request fails with no fill. */
    public void loadAd(PublisherAdRequest request) {
        mHandler.post(new Runnable() {
            public void run() {
                Log.i(TAG, "No fill for ad unit " + mAdUnitId);
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Always false: no ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the ad if one is loaded; with none, it logs and does nothing. */
    public void show() {
        Log.w(TAG, "The interstitial has not loaded yet.");
    }
}
