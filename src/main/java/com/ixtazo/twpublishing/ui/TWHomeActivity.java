package com.ixtazo.twpublishing.ui;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

/**
 * The home of home style 0: the cover home (TWHomeDownloadFragment on a phone,
 * TWHomeOverlayInternetFragment on a tablet). The reader's home button starts it for
 * that style.
 */
public class TWHomeActivity extends SideMenuMainActivity {

    @Override
    protected int getHomeStyle() {
        return 0;
    }
}
