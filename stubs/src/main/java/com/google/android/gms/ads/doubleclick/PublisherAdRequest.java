// Stand-in for the ad service's PublisherAdRequest (com.google.android.gms.ads.doubleclick), which
// is not served here: a plain request without targeting.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
