package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.dao.ContentPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk: the editions the server listed last for the chosen region, as they were then.
 */
public class TWKiosqueManager {

    private static TWKiosqueManager sInstance;

    private List<ContentPackage> mContentPackages = new ArrayList<>();

    public static synchronized TWKiosqueManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TWKiosqueManager();
        }
        return sInstance;
    }

    synchronized void setContentPackages(List<ContentPackage> contentPackages) {
        mContentPackages = new ArrayList<>(contentPackages);
    }

    /**
     * @return the listed package with that id, or null
     */
    public synchronized ContentPackage getAsContentPackage(long contentPackageId) {
        for (ContentPackage contentPackage : mContentPackages) {
            if (contentPackage.getContentPackageID() == contentPackageId) {
                return contentPackage;
            }
        }
        return null;
    }
}
