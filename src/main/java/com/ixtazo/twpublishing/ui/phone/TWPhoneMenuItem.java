/*
 * Holds a menu item's string tag together with its icon resource ID.
 */
package com.ixtazo.twpublishing.ui.phone;

public class TWPhoneMenuItem {

    public String tag;
    public int iconRes;

    public TWPhoneMenuItem(String tag, int iconRes) {
        super();
        this.tag = tag;
        this.iconRes = iconRes;
    }

}
