package com.ixtazo.twpublishing.api.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The store's subscription products, read with Gson from the stored app settings
 * ({"ChannelProducts": [...]}).
 */
public class TWChannelProducts {

    @SerializedName("ChannelProducts")
    private ArrayList<TWChannelProduct> channelProducts;

    public ArrayList<TWChannelProduct> getChannelProducts(Context context) {
        return channelProducts;
    }
}
