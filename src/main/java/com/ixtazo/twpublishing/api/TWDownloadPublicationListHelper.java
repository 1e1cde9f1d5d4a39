/*
 * Fetches the publication list of one content package with the "GetPublicationList" request and
 * writes each returned publication into its DAO as an insert or an update keyed by PublicationID.
 * The static downloadPublicationList does the work and is reused within the package. The instance
 * method wraps it and forwards both outcomes to whatever listener is set. Once the rows are
 * written, the package's cached publication list is reset so that later reads see them.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.DaoSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
/**
 * Fetches the publications of an edition (the main paper and its supplements) and stores them as
 * ContentPackagePublication rows, before or without its download.
 */
public class TWDownloadPublicationListHelper {

    private final Context mContext;
    private onPublicationListDownloadHelperListener mListener;

    public TWDownloadPublicationListHelper(Context context) {
        this.mContext = context;
    }

    public void setOnPublicationListDownloadHelperListener(onPublicationListDownloadHelperListener listener) {
        this.mListener = listener;
    }

    public void downloadPublicationListForContentPackage(int contentPackageId) {
        // The wrapping listener reads mListener only when the answer arrives, so a listener set
        // after this call still receives it, and a null listener drops the result.
        downloadPublicationList(mContext, contentPackageId, new onPublicationListDownloadHelperListener() {
            @Override
            public void onPublicationListDownloaded() {
                if (mListener != null) {
                    mListener.onPublicationListDownloaded();
                }
            }

            @Override
            public void onApiException(TWApiException e) {
                if (mListener != null) {
                    mListener.onApiException(e);
                }
            }
        });
    }

    /**
     * Fetches and stores the publication list, then tells the listener.
     */
    static void downloadPublicationList(final Context context, final int contentPackageId, final onPublicationListDownloadHelperListener listener) {
        new TWApiRequest(context, "GetPublicationList") {
            @Override
            protected void addParameters(JSONObject body) throws JSONException {
                // The id goes to the server as a string, not as a number.
                body.put("ContentPackageId", String.valueOf(contentPackageId));
            }

            @Override
            protected void onSuccess(JSONObject answer) throws JSONException {
                // Each publication is written on its own, with no surrounding transaction, so an
                // entry that fails to parse leaves the entries before it stored. An empty array
                // stores nothing and still reaches the listener.
                JSONArray array = answer.getJSONArray("Publications");
                for (int i = 0; i < array.length(); i++) {
                    storePublication(context, array.getJSONObject(i));
                }
                // When the package is not stored locally, load returns null; the publication rows
                // are kept but there is no cached list to reset.
                ContentPackage contentPackage = session(context).getContentPackageDao().load((long) contentPackageId);
                if (contentPackage != null) {
                    contentPackage.resetPublications();
                }
                listener.onPublicationListDownloaded();
            }

            @Override
            protected void onFailure(TWApiException exception) {
                listener.onApiException(exception);
            }
        }.execute();
    }

    /**
     * Stores a publication as the server describes it. A publication already stored keeps what the
     * app knows of it: whether it is downloaded or read, and the last page opened.
     *
     * @return the stored publication
     */
    static ContentPackagePublication storePublication(Context context, JSONObject json) throws JSONException {
        ContentPackagePublicationDao dao = session(context).getContentPackagePublicationDao();
        // PublicationID is the row key, so the same id arriving again updates the existing row
        // instead of adding a second one.
        long id = json.getLong("PublicationID");
        ContentPackagePublication publication = dao.load(id);
        boolean isNew = publication == null;
        if (isNew) {
            publication = new ContentPackagePublication(id);
        }
        // Every field read here is required: getLong, getString, getInt and getBoolean throw when
        // the key is absent. They throw before insert or update, so a malformed entry writes
        // nothing for itself.
        publication.setContentPackageID(json.getLong("ContentPackageID"));
        publication.setPublicationName(json.getString("PublicationName"));
        publication.setPublicationType(json.getString("PublicationType"));
        publication.setPublicationTitleFormat(json.getString("PublicationTitleFormat"));
        publication.setPublicationPosition(json.getInt("PublicationPosition"));
        publication.setPublicationThumbnail(json.getInt("PublicationThumbnail"));
        publication.setOptional(json.getBoolean("Optional"));
        // Any publication present in the list is marked published; this class never sets it back
        // to false.
        publication.setPublished(true);
        if (isNew) {
            dao.insert(publication);
        } else {
            dao.update(publication);
        }
        return publication;
    }

    private static DaoSession session(Context context) {
        // Requires the application object to be TWApplication; any other application class fails
        // this cast.
        return ((TWApplication) context.getApplicationContext()).daoSession;
    }

    public interface onPublicationListDownloadHelperListener {
        void onPublicationListDownloaded();

        void onApiException(TWApiException e);
    }
}
