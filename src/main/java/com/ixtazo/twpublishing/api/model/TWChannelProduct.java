package com.ixtazo.twpublishing.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A subscription product of the store, as the server's app settings list it.
 */
public class TWChannelProduct {

    @SerializedName("ChannelProductReference")
    private String channelProductReference;
    @SerializedName("ChannelProductDuration")
    private String channelProductDuration;
    @SerializedName("ChannelProductPrice")
    private String channelProductPrice;

    /**
     * @return the store SKU
     */
    public String getChannelProductReference() {
        return channelProductReference;
    }

    /**
     * @return the period, such as "1 week", "1-month" or "1 year"
     */
    public String getChannelProductDuration() {
        return channelProductDuration;
    }

    /**
     * @return the price in cents, as a number string
     */
    public String getChannelProductPrice() {
        return channelProductPrice;
    }
}
