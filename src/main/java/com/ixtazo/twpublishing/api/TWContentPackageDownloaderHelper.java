package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.service.CoverDownloadService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the editions (content packages) of the chosen region's download token and stores them
 * as ContentPackage rows, with their small covers where the side menu shows them; the kiosk keeps
 * the list as the server gave it. The list is reported finished once those covers are stored.
 */
public class TWContentPackageDownloaderHelper {

    private final Context mContext;
    private onContentPackageDownloaderHelperListener mListener;
    /** The list being stored and the small covers still downloading. */
    private int mCoversDownloading;

    public TWContentPackageDownloaderHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Reports the list finished once it is stored and each small cover it started to download has
     * arrived or failed, so that the side menu that the host fills shows the covers.
     */
    private void onListPartDone() {
        if (--mCoversDownloading == 0 && mListener != null) {
            mListener.onContentPackageListFinished();
        }
    }

    public void setOnContentPackageDownloaderHelperListener(onContentPackageDownloaderHelperListener listener) {
        this.mListener = listener;
    }

    public void downloadContentPackageList() {
        new TWApiRequest(mContext, "GetContentPackages") {
            @Override
            protected void onSuccess(JSONObject answer) throws JSONException {
                JSONArray array = answer.getJSONArray("ContentPackages");
                List<ContentPackage> contentPackages = new ArrayList<>();
                mCoversDownloading = 1;
                for (int i = 0; i < array.length(); i++) {
                    ContentPackage contentPackage = storeContentPackage(mContext, array.getJSONObject(i));
                    contentPackages.add(contentPackage);
                    int id = (int) contentPackage.getContentPackageID();
                    File cover = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID(id, mContext);
                    if (!cover.isFile()) {
                        mCoversDownloading++;
                        new AQuery(mContext).download(CoverDownloadService.getCoverDownloadUrl(mContext, id, contentPackage.getThumbnailPublicationPageID(), false),
                                cover, new AjaxCallback<File>() {
                                    @Override
                                    public void callback(String url, File file, AjaxStatus status) {
                                        onListPartDone();
                                    }
                                });
                    }
                }
                TWKiosqueManager.getInstance(mContext).setContentPackages(contentPackages);
                onListPartDone();
            }

            @Override
            protected void onFailure(TWApiException exception) {
                if (mListener != null) {
                    mListener.onApiException(exception);
                }
            }
        }.execute();
    }

    /**
     * Stores a package as the server describes it, with the expiry date that an edition whose
     * supplements stay readable some days has. A package already stored keeps what the app knows
     * of it: whether it is downloaded, its order and payment method.
     *
     * @return the stored package
     */
    static ContentPackage storeContentPackage(Context context, JSONObject json) throws JSONException {
        ContentPackageDao dao = ((TWApplication) context.getApplicationContext()).daoSession.getContentPackageDao();
        long id = json.getLong("ContentPackageID");
        ContentPackage contentPackage = dao.load(id);
        boolean isNew = contentPackage == null;
        if (isNew) {
            contentPackage = new ContentPackage(id);
            contentPackage.setContentPackageDownloaded(false);
        }
        contentPackage.setContentPackageName(json.getString("ContentPackageName"));
        contentPackage.setContentPackageFormat(json.getString("ContentPackageFormat"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            contentPackage.setContentPackagePublicationDate(day.parse(json.getString("ContentPackagePublicationDate")));
            contentPackage.setContentPackageExpiryDate(json.has("ContentPackageExpiryDate") ? day.parse(json.getString("ContentPackageExpiryDate")) : null);
        } catch (ParseException e) {
            throw new JSONException("bad date: " + e.getMessage());
        }
        contentPackage.setContentPackagePrice(json.getString("ContentPackagePrice"));
        contentPackage.setContentPackageiTunesID(json.getString("ContentPackageiTunesID"));
        contentPackage.setDownloadToken(json.getString("DownloadToken"));
        contentPackage.setThumbnailPublicationPageID(json.getInt("ThumbnailPublicationPageID"));
        if (isNew) {
            dao.insert(contentPackage);
        } else {
            dao.update(contentPackage);
        }
        return contentPackage;
    }

    public interface onContentPackageDownloaderHelperListener {
        void onContentPackageListFinished();

        void onApiException(TWApiException e);
    }
}
