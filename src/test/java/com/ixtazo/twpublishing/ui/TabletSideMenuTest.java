package com.ixtazo.twpublishing.ui;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static com.ixtazo.twpublishing.ui.TabletScreens.inRegion;
import static com.ixtazo.twpublishing.ui.TabletScreens.readerOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu of the tablet home: the last editions, the supplements of the latest one and the
 * special editions, each opened with a tap on its cover.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletScreens.TABLET)
public class TabletSideMenuTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** @return the rows of the side menu as "TYPE: titles or ids" */
    private static List<String> rows(ListView menu) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            SideMenuObject row = (SideMenuObject) menu.getItemAtPosition(i);
            List<Object> content = new ArrayList<Object>();
            if (row.mContentPackages != null) {
                for (ContentPackage cp : row.mContentPackages) {
                    content.add(cp.getContentPackageID());
                }
            } else if (row.mSupplements != null) {
                for (ContentPackagePublication publication : row.mSupplements) {
                    content.add(publication.getPublicationName());
                }
            } else if (row.mSpecialEditionContentPackage != null) {
                for (ContentPackage cp : row.mSpecialEditionContentPackage) {
                    content.add(cp.getContentPackageID());
                }
            }
            rows.add(row.menuType.name().substring(10) + ": " + (row.isHeader ? row.mTitle : content));
        }
        return rows;
    }

    /** Taps the cover at this index of the cover strip in the side menu's row. */
    private static void tapCover(ListView menu, int row, int cover) {
        HorizontalScrollView strip = menu.getAdapter().getView(row, null, menu).findViewById(R.id.horizontalScrollView);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(cover).performClick();
        TabletScreens.idle();
    }

    @Test
    public void listsTheLastEditionsAndSupplementsAndOpensThem() throws Exception {
        inRegion(context, "TWPANTWERP01", "Antwerpen");
        assertNull(ApiServerRule.signIn(context, "anna@example.org", "anna-pass"));
        SideMenuMainActivity home = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        final ListView menu = home.findViewById(R.id.left_drawer);
        // the latest edition's publication list comes with its supplements
        idleUntil(() -> menu.getCount() == 6);
        assertEquals("[HEADER: Last editions, LAST_EDITIONS: [1001, 1002, 1004], HEADER: Supplements, SUPPLEMENT: [Sport], "
                + "HEADER: Special editions, SPECIAL_EDITION: [1003, 1005]]", rows(menu).toString());

        tapCover(menu, 1, 0);
        readerOpens(home, 1001, 10011);

        // the optional supplement is downloaded on its own, then opened
        tapCover(menu, 3, 0);
        readerOpens(home, 1001, 10012);
        assertEquals(true, ((SideMenuObject) menu.getItemAtPosition(3)).mSupplements.get(0).getDownloaded());
    }
}
