package com.ixtazo.twpublishing.adapter;

import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.List;

/**
 * One row of the side menu. The menu type decides the row's layout in SideMenuAdapter and which
 * of the other fields it shows.
 */
public class SideMenuObject {

    /** The row types; their ordinals are the adapter's view types, so there are at most seven. */
    public enum MenuTypes {
        MENU_TYPE_ONLINE, MENU_TYPE_QUICKLINK, MENU_TYPE_ICON_TEXT, MENU_TYPE_SUPPLEMENT,
        MENU_TYPE_LAST_EDITIONS, MENU_TYPE_HEADER, MENU_TYPE_SPECIAL_EDITION
    }

    public MenuTypes menuType;
    public boolean mDisabled;
    public String mTitle;
    /** Red, green and blue (0-255), or null for the default colour. */
    public List<Integer> mTextColor;
    /** Red, green and blue (0-255), or null for the default background. */
    public List<Integer> mBackgroundColor;
    public boolean isHeader;
    public boolean mChecked;
    public boolean isDownloaded;
    /** A drawable resource id; 0 for no icon. */
    public int mImage;
    /** The count shown in a header's badge. */
    public int mActiveSupplements;
    public List<ContentPackage> mSpecialEditionContentPackage;
    public List<ContentPackagePublication> mSupplements;
    public List<TWNonExpiredShelfPublicationObject> mNonExpiredShelfSupplements;
    public List<ContentPackage> mContentPackages;
}
