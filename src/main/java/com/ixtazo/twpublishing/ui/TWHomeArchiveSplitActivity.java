package com.ixtazo.twpublishing.ui;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

/**
 * The home of home style 2: the cover beside the archive grid. The reader's home button starts it for
 * that style.
 */
public class TWHomeArchiveSplitActivity extends SideMenuMainActivity {

    @Override
    protected int getHomeStyle() {
        return 2;
    }
}
