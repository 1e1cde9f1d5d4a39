package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.DaoSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The shelf of supplements that stay readable for several days: the supplements of the stored
 * editions whose expiry date has not passed yet.
 */
public class TWNonExpiredShelfPublicationsManager {

    private static TWNonExpiredShelfPublicationsManager sInstance;

    private final Context mContext;

    private TWNonExpiredShelfPublicationsManager(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * @return the instance of the running application
     */
    public static synchronized TWNonExpiredShelfPublicationsManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new TWNonExpiredShelfPublicationsManager(context);
        }
        return sInstance;
    }

    /**
     * The supplements of the editions not expired yet, newest edition first.
     */
    public List<TWNonExpiredShelfPublicationObject> getNonExpiredShelfPublications() {
        List<TWNonExpiredShelfPublicationObject> shelf = new ArrayList<>();
        for (ContentPackage contentPackage : getNonExpiredContentPackages()) {
            for (ContentPackagePublication publication : contentPackage.getPublications()) {
                if (!publication.isMain()) {
                    TWNonExpiredShelfPublicationObject object = new TWNonExpiredShelfPublicationObject();
                    object.publicationId = publication.getPublicationID();
                    object.publicationName = publication.getPublicationName();
                    object.contentPackageId = contentPackage.getContentPackageID();
                    shelf.add(object);
                }
            }
        }
        return shelf;
    }

    /**
     * @return the edition with that id if it is on the shelf, else null
     */
    public ContentPackage getAsContentPackage(long contentPackageId) {
        for (ContentPackage contentPackage : getNonExpiredContentPackages()) {
            if (contentPackage.getContentPackageID() == contentPackageId) {
                return contentPackage;
            }
        }
        return null;
    }

    /** The stored editions whose expiry date has not passed yet, newest first. */
    public List<ContentPackage> getNonExpiredContentPackages() {
        DaoSession session = ((TWApplication) mContext).daoSession;
        return session.getContentPackageDao().queryBuilder()
                .where(ContentPackageDao.Properties.ContentPackageExpiryDate.gt(new Date()))
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate).list();
    }
}
