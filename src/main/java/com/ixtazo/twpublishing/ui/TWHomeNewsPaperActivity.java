package com.ixtazo.twpublishing.ui;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

/**
 * The home of home style 1: the HTML cover. The reader's home button starts it for
 * that style.
 */
public class TWHomeNewsPaperActivity extends SideMenuMainActivity {

    @Override
    protected int getHomeStyle() {
        return 1;
    }
}
