package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Downloads editions, one at a time. The server (Request_Download, through
 * DownloadAuthorizerParser) grants a download and names its download server; from there come the
 * edition's publications, pages and articles, stored through the DAOs, and its files (page PDFs,
 * article images, cover, tablet-optimized edition), stored where the helpers look for them.
 * The listeners hear of the progress and the end on the main thread; a download leaves them when
 * it ends.
 */
public class TWDownloadHelper {

    private static final String TAG = "TWDownloadHelper";
    private static final int TIMEOUT = 30000;

    private static TWDownloadHelper sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<onDownloadHelperListener<?>> mListeners = new ArrayList<>();
    private onDownloadContentPackagePublicationListener mPublicationListener;

    private boolean mDownloading;
    private boolean mNewsstandDownload;
    private boolean mPartiallyDownloaded;
    private int mCurrentDownloadProgress;

    /**
     * The reader an edition is read in; the ordinal is what the preferences keep.
     */
    public enum DownloadMode {
        DownloadModePDF, DownloadModeTabletOptimized;

        /**
         * @return the mode of that ordinal; the PDF replica for any other value
         */
        public static DownloadMode fromInteger(int value) {
            DownloadMode[] modes = values();
            return value >= 0 && value < modes.length ? modes[value] : DownloadModePDF;
        }
    }

    public TWDownloadHelper(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * @return the instance of the running application
     */
    public static synchronized TWDownloadHelper getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new TWDownloadHelper(context);
        }
        return sInstance;
    }

    /**
     * Whether the user may try to download the package without signing in or buying first: it is
     * free, the signed-in user has a subscription, or there are free downloads or credits left
     * (whether an order is paid is settled in the purchase flow that the paywall starts).
     */
    public static boolean isAbleToDownloadContentPackage(ContentPackage contentPackage, Context context) {
        if (isFree(contentPackage)) {
            return true;
        }
        String subscriptionId = TWLoginHelper.getSubscriptionID(context);
        if (TWLoginHelper.isLoggedIn(context) && subscriptionId != null && subscriptionId.length() > 0) {
            return true;
        }
        return TWPreferencesHelper.getIntvalue(context, "UD_NUMBER_FREE_DOWNLOADS") + TWPreferencesHelper.getIntvalue(context, "UD_NUMBER_CREDITS") > 0;
    }

    /**
     * A package without a price, or with price 0, is free.
     */
    static boolean isFree(ContentPackage contentPackage) {
        if (contentPackage == null) {
            return false;
        }
        String price = contentPackage.getContentPackagePrice();
        return price == null || price.length() == 0 || Float.parseFloat(price) == 0;
    }

    public synchronized void addOnDownloadHelperListener(onDownloadHelperListener<?> listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeOnDownloadHelperListenerByValue(onDownloadHelperListener<?> listener) {
        mListeners.remove(listener);
    }

    public void setOnDownloadContentPackagePublicationListener(onDownloadContentPackagePublicationListener listener) {
        this.mPublicationListener = listener;
    }

    /**
     * @return whether the running download has the first pages of its main publication on disk,
     * so that the reader can open it already
     */
    public synchronized boolean partiallyDownloaded() {
        return mDownloading && mPartiallyDownloaded;
    }

    /**
     * @return whether the running download was started in the background, not by the user
     */
    public synchronized boolean isNewsstandDownload() {
        return mDownloading && mNewsstandDownload;
    }

    /**
     * @return the percentage of the running (or last) download's files on disk
     */
    public synchronized int getCurrentDownloadProgress() {
        return mCurrentDownloadProgress;
    }

    /**
     * Downloads the package with all its publications but the optional supplements.
     *
     * @param userInitiated false for a download started in the background (a newsstand download)
     */
    public void startDownload(ContentPackage contentPackage, onDownloadHelperListener<?> listener, boolean userInitiated) {
        start(contentPackage.getContentPackageID(), 0, listener, !userInitiated);
    }

    /**
     * Downloads one publication of a package, such as an optional supplement.
     */
    public void startDownloadPublication(ContentPackagePublication publication, onDownloadHelperListener<?> listener) {
        start(publication.getContentPackageID(), publication.getPublicationID(), listener, false);
    }

    /**
     * Fetches and stores the publication list of a package only; the publication listener hears
     * of the package's main publication (or its first) and of the end.
     */
    public void downloadOnlyPublicationList(final int contentPackageId) {
        TWDownloadPublicationListHelper.downloadPublicationList(mContext, contentPackageId, new TWDownloadPublicationListHelper.onPublicationListDownloadHelperListener() {
            @Override
            public void onPublicationListDownloaded() {
                List<ContentPackagePublication> publications = session().getContentPackagePublicationDao().queryBuilder()
                        .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId))
                        .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();
                ContentPackagePublication result = publications.isEmpty() ? null : publications.get(0);
                for (ContentPackagePublication publication : publications) {
                    if (publication.isMain()) {
                        result = publication;
                        break;
                    }
                }
                ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, mContext);
                if (contentPackage == null) {
                    contentPackage = TWKiosqueManager.getInstance(mContext).getAsContentPackage(contentPackageId);
                }
                boolean isInApp = contentPackage != null && !isAbleToDownloadContentPackage(contentPackage, mContext);
                if (mPublicationListener != null) {
                    if (result != null) {
                        mPublicationListener.result(result, isInApp);
                    }
                    mPublicationListener.onDownloadCompleted();
                }
            }

            @Override
            public void onApiException(TWApiException e) {
                if (mPublicationListener != null) {
                    mPublicationListener.error(null, e);
                    mPublicationListener.onDownloadFailed(e);
                }
            }
        });
    }

    private void start(final long contentPackageId, final long publicationId, final onDownloadHelperListener<?> listener, boolean newsstand) {
        synchronized (this) {
            if (mDownloading) {
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed(new TWApiException(mContext.getString(R.string.downloading_only1)));
                        }
                    });
                }
                return;
            }
            mDownloading = true;
            mNewsstandDownload = newsstand;
            mPartiallyDownloaded = false;
            mCurrentDownloadProgress = 0;
            addOnDownloadHelperListener(listener);
        }
        TWApplication application = (TWApplication) mContext;
        application.setDownloading(true);
        application.setContentPackageIdDownloading((int) contentPackageId);
        ReplicaLightController.getInstance().downloadStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(contentPackageId, publicationId);
                } catch (TWApiException e) {
                    Log.e(TAG, "download of " + contentPackageId + " failed: " + e.getMessage());
                    failed(e);
                } catch (RuntimeException e) {
                    Log.e(TAG, "download of " + contentPackageId + " failed", e);
                    failed(new TWApiException(e.toString()));
                }
            }
        }, TAG).start();
    }

    /**
     * Runs off the main thread: the package's content, its rows, its files, then the end.
     *
     * @param publicationId the one publication to download, 0 for the whole package
     */
    private void download(long contentPackageId, long publicationId) {
        JSONObject content = packageContent(contentPackageId);
        String base = TWPreferencesHelper.getStringValue(mContext, "UD_DOWNLOAD_SERVER") + TWPreferencesHelper.getIntvalue(mContext, "UD_DOWNLOAD_ID") + "/";
        List<Part> parts = store(content, contentPackageId, publicationId);

        int total = 0;
        for (Part part : parts) {
            total += part.files.size();
        }
        int done = 0;
        boolean htmlDownloaded = false;
        for (Part part : parts) {
            for (Map.Entry<String, File> file : part.files.entrySet()) {
                downloadFile(base + file.getKey(), file.getValue());
                done++;
                htmlDownloaded |= file.getKey().endsWith(".html");
                if (publicationId == 0 && !partiallyDownloaded() && ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentPackageId, mContext)) {
                    synchronized (this) {
                        mPartiallyDownloaded = true;
                    }
                }
                if (done < total) {
                    progress(done * 100f / total, done + " / " + total);
                }
            }
            if (part.publication != null) {
                part.publication.setDownloaded(true);
                session().getContentPackagePublicationDao().update(part.publication);
            }
        }
        if (publicationId == 0) {
            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, mContext);
            contentPackage.setContentPackageDownloaded(true);
            session().getContentPackageDao().update(contentPackage);
        }
        progress(100f, total + " / " + total);
        completed(publicationId == 0, htmlDownloaded);
    }

    /**
     * The package's content from the download server. The download granted last is used when it
     * is this package's; otherwise the server is asked for the download first.
     */
    private JSONObject packageContent(long contentPackageId) {
        JSONObject content = null;
        try {
            content = grantedPackageContent(contentPackageId);
        } catch (TWApiException e) {
            Log.d(TAG, "the download granted last is gone: " + e.getMessage());
        }
        if (content == null) {
            TWDownloadInitializerHelper.authorize(mContext, (int) contentPackageId);
            content = grantedPackageContent(contentPackageId);
            if (content == null) {
                throw new TWApiException("The download server sent another edition");
            }
        }
        return content;
    }

    /**
     * @return the content of the download granted last, or null when there is none or it is
     * another package's
     */
    private JSONObject grantedPackageContent(long contentPackageId) {
        String server = TWPreferencesHelper.getStringValue(mContext, "UD_DOWNLOAD_SERVER");
        int downloadId = TWPreferencesHelper.getIntvalue(mContext, "UD_DOWNLOAD_ID");
        if (server == null || server.length() == 0 || downloadId == 0) {
            return null;
        }
        try {
            JSONObject content = new JSONObject(new String(get(server + downloadId + "/package.json", null), "UTF-8"));
            return content.getJSONObject("ContentPackage").getLong("ContentPackageID") == contentPackageId ? content : null;
        } catch (JSONException | IOException e) {
            throw new TWApiException(e.getMessage());
        }
    }

    /**
     * Stores the package, its publications and, of the publications to download, the pages and
     * articles, in one transaction.
     *
     * @return the files to download, grouped by the publication they complete
     */
    private List<Part> store(final JSONObject content, final long contentPackageId, final long publicationId) {
        try {
            return session().callInTx(new Callable<List<Part>>() {
                @Override
                public List<Part> call() throws Exception {
                    return storeInTx(content, contentPackageId, publicationId);
                }
            });
        } catch (TWApiException e) {
            throw e;
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }
    }

    private List<Part> storeInTx(JSONObject content, long contentPackageId, long publicationId) throws JSONException {
        DaoSession session = session();
        ContentPackage contentPackage = TWContentPackageDownloaderHelper.storeContentPackage(mContext, content.getJSONObject("ContentPackage"));
        String tabletOptimized = ContentPackageHelper.stringForDownloadMode(DownloadMode.DownloadModeTabletOptimized, mContext);
        String htmlFile = content.optString("HtmlFile");
        String htmlPhoneFile = content.optString("HtmlPhoneFile");

        List<Part> parts = new ArrayList<>();
        Part packagePart = new Part(null);
        Map<Long, Part> partOfPublication = new HashMap<>();
        JSONArray publications = content.getJSONArray("Publications");
        for (int i = 0; i < publications.length(); i++) {
            JSONObject json = publications.getJSONObject(i);
            ContentPackagePublication publication = TWDownloadPublicationListHelper.storePublication(mContext, json);
            boolean wanted = publicationId == 0 ? !publication.getOptional() : publication.getPublicationID() == publicationId;
            if (!wanted) {
                continue;
            }
            Part part = new Part(publication);
            if (tabletOptimized.equals(publication.getPublicationTitleFormat())) {
                if (htmlFile.length() > 0) {
                    part.files.put(htmlFile, htmlFile(contentPackageId, htmlFile));
                    htmlFile = "";
                }
                if (htmlPhoneFile.length() > 0) {
                    part.files.put(htmlPhoneFile, htmlFile(contentPackageId, htmlPhoneFile));
                    htmlPhoneFile = "";
                }
            } else {
                JSONArray pages = json.getJSONArray("Pages");
                for (int j = 0; j < pages.length(); j++) {
                    JSONObject p = pages.getJSONObject(j);
                    PublicationPage page = new PublicationPage(p.getLong("PublicationPageID"), p.getLong("PublicationID"), p.getInt("PageNumber"),
                            p.getString("PageCategory"), p.getString("ExternalPageReference"));
                    session.getPublicationPageDao().insertOrReplace(page);
                    part.files.put(p.getString("PdfFile"), PublicationPageHelper.pageFilePathForPublicationPage(page, mContext));
                }
                publication.resetPages();
            }
            partOfPublication.put(publication.getPublicationID(), part);
            parts.add(part);
        }

        JSONArray contents = content.getJSONArray("Contents");
        for (int i = 0; i < contents.length(); i++) {
            JSONObject c = contents.getJSONObject(i);
            Part part = partOfPublication.get(c.getLong("PublicationID"));
            if (part == null) {
                continue;
            }
            session.getContentDao().insertOrReplace(new Content(c.getLong("ContentID"), c.getInt("PublicationID"), c.getString("Category")));
            JSONArray items = c.getJSONArray("ContentItems");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                session.getContentItemDao().insertOrReplace(new ContentItem(item.getLong("ContentItemId"), item.getLong("ContentID"),
                        item.getString("ContentType"), item.getString("ContentItemUrl"), item.getString("Title"), item.getString("IntroText"),
                        item.getString("Author"), item.getString("Byline"), item.getString("HtmlText")));
                String fileName = item.optString("FileName");
                if (fileName.length() > 0) {
                    part.files.put(fileName, ContentHelper.filePathForContentItemId(c.getInt("PublicationID"), item.getInt("ContentItemId"), mContext));
                }
            }
        }

        // An area's id is its page's id with its place among the page's areas appended.
        Map<Long, Integer> areasOfPage = new HashMap<>();
        JSONArray areas = content.getJSONArray("PublicationPageContents");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            if (!partOfPublication.containsKey(a.getLong("PublicationID"))) {
                continue;
            }
            long pageId = a.getLong("PublicationPageID");
            Integer index = areasOfPage.get(pageId);
            index = index == null ? 0 : index + 1;
            areasOfPage.put(pageId, index);
            session.getPublicationPageContentDao().insertOrReplace(new PublicationPageContent(pageId * 1000 + index, a.getLong("PublicationID"), pageId,
                    a.getInt("ContentID"), (float) a.getDouble("X"), (float) a.getDouble("Y"), (float) a.getDouble("Width"), (float) a.getDouble("Height")));
        }

        if (publicationId == 0) {
            packagePart.files.put(content.getString("CoverFile"), TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int) contentPackageId, mContext));
            if (htmlFile.length() > 0) {
                packagePart.files.put(htmlFile, htmlFile(contentPackageId, htmlFile));
            }
            if (htmlPhoneFile.length() > 0) {
                packagePart.files.put(htmlPhoneFile, htmlFile(contentPackageId, htmlPhoneFile));
            }
            if (content.optString("HtmlFile").length() > 0) {
                for (int i = 0; i < publications.length(); i++) {
                    JSONObject json = publications.getJSONObject(i);
                    if (!json.getBoolean("IsMain")) {
                        ContentPackagePublication publication = session.getContentPackagePublicationDao().load(json.getLong("PublicationID"));
                        packagePart.files.put("thumbnails/" + json.getInt("PublicationThumbnail") + ".png",
                                TWDownloadFileManager.getSupplementThumbnailPathForTOContentPackagePublication(publication, (int) contentPackageId, mContext));
                    }
                }
            }
            parts.add(packagePart);
        }
        contentPackage.resetPublications();
        return parts;
    }

    private File htmlFile(long contentPackageId, String htmlFile) {
        return new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(mContext, (int) contentPackageId), new File(htmlFile).getName());
    }

    private void downloadFile(String url, File file) {
        long start = System.currentTimeMillis();
        File part = new File(file.getPath() + ".part");
        file.getParentFile().mkdirs();
        try {
            get(url, part);
        } catch (IOException e) {
            throw new TWApiException(e.getMessage());
        }
        if (!part.renameTo(file)) {
            throw new TWApiException("Cannot write " + file);
        }
        ReplicaLightController.getInstance().fileDownloaded(file.length(), System.currentTimeMillis() - start);
    }

    /**
     * GETs the url into the file, or into the result when the file is null.
     *
     * @throws TWApiException with the server's status message when it answers with an error
     */
    private static byte[] get(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code >= 400) {
                InputStream error = connection.getErrorStream();
                String answer = error == null ? "" : IOUtils.toString(error, "UTF-8");
                try {
                    JSONObject json = new JSONObject(answer);
                    throw new TWApiException(json.getString("StatusMessage"), json.optString("CustomStatusMessage", null));
                } catch (JSONException e) {
                    throw new TWApiException("HTTP " + code + " for " + url);
                }
            }
            InputStream in = connection.getInputStream();
            try {
                if (file == null) {
                    return IOUtils.toByteArray(in);
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                }
                return null;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private DaoSession session() {
        return ((TWApplication) mContext).daoSession;
    }

    private synchronized List<onDownloadHelperListener<?>> listeners() {
        return new ArrayList<>(mListeners);
    }

    private void progress(final float percentage, final String message) {
        synchronized (this) {
            mCurrentDownloadProgress = (int) percentage;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (onDownloadHelperListener<?> listener : listeners()) {
                    listener.onDownloadProgress(percentage, 100, message);
                }
            }
        });
    }

    private void completed(final boolean wholePackage, final boolean htmlDownloaded) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<onDownloadHelperListener<?>> listeners = ended();
                boolean tabletOptimized = TWPreferencesHelper.getPreferedReaderVersion(mContext) == DownloadMode.DownloadModeTabletOptimized;
                for (onDownloadHelperListener<?> listener : listeners) {
                    if (wholePackage && tabletOptimized && htmlDownloaded) {
                        listener.onToDownloadComplete();
                    } else if (wholePackage) {
                        listener.onPdfDownloadComplete();
                    }
                    listener.onDownloadCompleted();
                }
            }
        });
    }

    private void failed(final TWApiException exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (onDownloadHelperListener<?> listener : ended()) {
                    listener.onDownloadFailed(exception);
                }
            }
        });
    }

    /**
     * Ends the running download (on the main thread).
     *
     * @return the listeners it had
     */
    private List<onDownloadHelperListener<?>> ended() {
        List<onDownloadHelperListener<?>> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
            mDownloading = false;
        }
        ((TWApplication) mContext).setDownloading(false);
        return listeners;
    }

    /**
     * The files of one publication (or of the package itself, with no publication); the
     * publication counts as downloaded once they are all on disk. Keys are the paths on the
     * download server.
     */
    private static class Part {
        final ContentPackagePublication publication;
        final Map<String, File> files = new LinkedHashMap<>();

        Part(ContentPackagePublication publication) {
            this.publication = publication;
        }
    }

    /**
     * Hears of a download. It is made with the screen (parent) it reports to.
     */
    public static abstract class onDownloadHelperListener<T> {

        private final T mParent;

        public onDownloadHelperListener(T parent) {
            this.mParent = parent;
        }

        public T getParent() {
            return mParent;
        }

        /**
         * @param progress the percentage of the files on disk
         * @param max      the maximum of the progress, 100
         */
        public abstract void onDownloadProgress(float progress, int max, String message);

        public abstract void onDownloadFailed(TWApiException e);

        /** The whole download has ended. */
        public abstract void onDownloadCompleted();

        /** A package download has ended and the tablet-optimized edition is on disk. */
        public abstract void onToDownloadComplete();

        /** A package download has ended, to be read in the PDF replica. */
        public abstract void onPdfDownloadComplete();
    }

    /**
     * Hears of downloadOnlyPublicationList; override what is needed.
     */
    public static abstract class onDownloadContentPackagePublicationListener {

        /**
         * @param isInApp whether the package must be bought before it can be downloaded
         */
        public void result(ContentPackagePublication publication, boolean isInApp) {
        }

        public void error(ContentPackagePublication publication, TWApiException e) {
        }

        public void onDownloadFailed(TWApiException e) {
        }

        public void onDownloadCompleted() {
        }
    }
}
