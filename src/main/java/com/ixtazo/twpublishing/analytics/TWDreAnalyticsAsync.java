package com.ixtazo.twpublishing.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reader events (DRE). Each event is completed and sent off the main thread; the event service
 * is not on this device, so sending writes the event to the log. The callback then gets the sent
 * event on the main thread.
 */
public class TWDreAnalyticsAsync {

    private static final String TAG = "TWDreAnalyticsAsync";

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static EventData sLastSentUsefulEventData;

    public interface TWDreAnalyticsAsyncCallback {
        void onAnalyticsCallback(EventData data);
    }

    public static boolean isDreAnalyticsEnabled(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.dre_analytics_enabled);
    }

    /**
     * A publication is read in the replica (PDF) reader unless its edition exists only in the
     * tablet-optimized (next-gen) format.
     */
    public static boolean isReplica(Context ctx, ContentPackagePublication pub) {
        String tabletOptimized = ContentPackageHelper.stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, ctx);
        return !tabletOptimized.equals(pub.getPublicationTitleFormat());
    }

    public static void sendEmptyDreEvent(Context ctx, String eventName, String readerType) {
        EventData data = new EventData();
        data.eventName = eventName;
        data.readerType = readerType;
        send(null, data);
    }

    public static void sendGotoPageDreEventForPages(TWDreAnalyticsAsyncCallback cb, Context ctx, long contentPackageId,
                                                    long publicationId, PublicationPage... pages) {
        EventData data = new EventData();
        data.eventName = "gotoPage";
        data.readerType = "replicareader";
        data.contentPackageId = contentPackageId;
        data.publicationId = publicationId;
        data.pageNumbers = pageNumbers(pages);
        send(cb, data);
    }

    public static void sendOneArticleEvent(TWDreAnalyticsAsyncCallback cb, Context ctx, String eventName, String readerType,
                                           long publicationId, long contentPackageId, PublicationPage page, long articleId) {
        EventData data = new EventData();
        data.eventName = eventName;
        data.readerType = readerType;
        data.publicationId = publicationId;
        data.contentPackageId = contentPackageId;
        data.pageNumbers = pageNumbers(page);
        data.articleId = articleId;
        send(cb, data);
    }

    /**
     * Completes an event that the HTML reader built (its view state) with where it comes from,
     * the reader and the edition, and sends it.
     */
    public static void extendAndSendNextgenDreEventData(TWDreAnalyticsAsyncCallback cb, Context ctx, String eventOrigin,
                                                        String readerType, long contentPackageId, long publicationId,
                                                        EventData data) {
        data.eventOrigin = eventOrigin;
        data.readerType = readerType;
        data.contentPackageId = contentPackageId;
        data.publicationId = publicationId;
        send(cb, data);
    }

    /**
     * Keeps the event so that it can be sent again (for example when the reader comes back).
     */
    public static synchronized void setLastSentUsefulEventDataForResending(EventData data) {
        sLastSentUsefulEventData = data;
    }

    private static ArrayList<Integer> pageNumbers(PublicationPage... pages) {
        ArrayList<Integer> numbers = new ArrayList<>();
        if (pages != null) {
            for (PublicationPage page : pages) {
                if (page != null) {
                    numbers.add(page.getPageNumber());
                }
            }
        }
        return numbers;
    }

    private static void send(final TWDreAnalyticsAsyncCallback cb, final EventData data) {
        sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                data.timestamp = System.currentTimeMillis();
                Log.i(TAG, "event " + data);
                if (cb != null) {
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onAnalyticsCallback(data);
                        }
                    });
                }
            }
        });
    }
}
