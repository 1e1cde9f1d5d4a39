// Stand-in for the ad service's AdListener (com.google.android.gms.ads), which is not served
// here. Only the callbacks the app overrides; each does nothing unless overridden.
package com.google.android.gms.ads;

public class AdListener {

    public AdListener() {
    }

    public void onAdLoaded() {
    }

    /** errorCode 3 is "no fill": the request was valid but no ad was returned. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
