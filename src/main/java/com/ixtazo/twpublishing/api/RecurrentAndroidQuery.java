package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

/**
 * An AQuery GET that is tried again when the network fails, up to MAX_ATTEMPTS times. The answer
 * reaches the listener on the main thread.
 */
public class RecurrentAndroidQuery<T> {

    private static final String TAG = "RecurrentAndroidQuery";
    private static final int MAX_ATTEMPTS = 3;

    private final AQuery mAQuery;

    public RecurrentAndroidQuery(Context context) {
        mAQuery = new AQuery(context);
    }

    /**
     * @param expire AQuery's cache time in ms: 0 no cache, -1 fetch and refresh the cache, more
     *               than 0 use a cached answer younger than that
     */
    public void ajax(String url, Class<T> type, long expire, RecurrentQueryListener<T> listener) {
        ajax(url, type, expire, listener, 1);
    }

    private void ajax(final String url, final Class<T> type, final long expire, final RecurrentQueryListener<T> listener, final int attempt) {
        mAQuery.ajax(url, type, expire, new AjaxCallback<T>() {
            @Override
            public void callback(String callbackUrl, T object, AjaxStatus status) {
                if (object != null) {
                    listener.onQuerySuccess(object);
                } else if (status.getCode() == AjaxStatus.NETWORK_ERROR && attempt < MAX_ATTEMPTS) {
                    Log.w(TAG, "attempt " + attempt + " failed for " + url + ", trying again");
                    ajax(url, type, expire, listener, attempt + 1);
                } else {
                    Log.e(TAG, "query failed (" + status.getCode() + " " + status.getMessage() + ") for " + url);
                    listener.onQueryFailure();
                }
            }
        });
    }

    public interface RecurrentQueryListener<T> {
        void onQuerySuccess(T data);

        void onQueryFailure();
    }
}
