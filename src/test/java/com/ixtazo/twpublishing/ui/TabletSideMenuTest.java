package com.ixtazo.twpublishing.ui;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static com.ixtazo.twpublishing.ui.TabletScreens.inRegion;
import static com.ixtazo.twpublishing.ui.TabletScreens.readerOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.hybrid.PhoneReaderTest;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The side menu of the tablet home: the last editions with their covers, the supplements of the
 * latest one and the special editions, each opened with a tap on its cover.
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
            for (List<?> list : Arrays.asList(row.mContentPackages, row.mSupplements, row.mSpecialEditionContentPackage)) {
                for (Object item : list != null ? list : Collections.emptyList()) {
                    content.add(item instanceof ContentPackage ? (Object) ((ContentPackage) item).getContentPackageID()
                            : ((ContentPackagePublication) item).getPublicationName());
                }
            }
            rows.add(row.menuType.name().substring(10) + ": " + (row.isHeader ? row.mTitle : content));
        }
        return rows;
    }

    /** The cover at this index of the cover strip in the side menu's row, as the menu shows it now. */
    private static View cover(ListView menu, int row, int cover) {
        HorizontalScrollView strip = menu.getAdapter().getView(row, null, menu).findViewById(R.id.horizontalScrollView);
        return ((ViewGroup) strip.getChildAt(0)).getChildAt(cover);
    }

    /** Taps the cover at this index of the cover strip in the side menu's row. */
    private static void tapCover(ListView menu, int row, int cover) {
        cover(menu, row, cover).performClick();
        TabletScreens.idle();
    }

    @Test
    public void listsTheLastEditionsAndSupplementsAndOpensThem() throws Exception {
        inRegion(context, "TWPANTWERP01", "Antwerpen");
        assertNull(ApiServerRule.signIn(context, "anna@example.org", "anna-pass"));
        SideMenuMainActivity home = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        // the start restores the user's store subscriptions: without a store the user is told so
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(home.getString(R.string.inapp_service_not_available), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        final ListView menu = home.findViewById(R.id.left_drawer);
        // the latest edition's publication list comes with its supplements
        idleUntil(() -> menu.getCount() > 3 && rows(menu).get(3).startsWith("SUPPLEMENT"));
        assertEquals("[HEADER: Last editions, LAST_EDITIONS: [1001, 1002, 1004], HEADER: Supplements, SUPPLEMENT: [Sport], "
                + "HEADER: Special editions, SPECIAL_EDITION: [1003, 1005]]", rows(menu).subList(0, 6).toString());

        tapCover(menu, 1, 0);
        readerOpens(home, 1001, 10011);

        // the optional supplement is downloaded on its own, then opened
        tapCover(menu, 3, 0);
        Intent reader = TabletScreens.nextStarted(home, SideMenuMainActivity.class);
        assertEquals(10012L, reader.getLongExtra(SideMenuMainActivity.EXTRA_PUBLICATION_ID, 0));
        assertEquals(true, ((SideMenuObject) menu.getItemAtPosition(3)).mSupplements.get(0).getDownloaded());
        // the reader's word that the supplement is read refreshes the menu
        final int[] changes = new int[1];
        menu.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        Robolectric.buildActivity(SideMenuMainActivity.class, reader).setup();
        idleUntil(() -> changes[0] > 0);
        Typeface label = ((TextView) cover(menu, 3, 0).findViewById(R.id.txtCoverLabel)).getTypeface();
        assertTrue(label == null || !label.isBold());
    }

    @Test
    public void withMultiDaySupplementsTheWeekendMagazineIsListedAtFirstStartAndOpensAlone() throws Exception {
        SideMenuMainActivity home = Robolectric.buildActivity(PhoneReaderTest.MultiDaySupplements.class).setup().get();
        final ListView menu = home.findViewById(R.id.left_drawer);
        // the weekend edition, not downloaded, still has its magazine on the shelf
        idleUntil(() -> menu.getCount() > 3 && rows(menu).get(3).startsWith("SUPPLEMENT")
                && ((SideMenuObject) menu.getItemAtPosition(3)).mNonExpiredShelfSupplements.size() == 1);
        assertEquals("Magazine", ((TextView) cover(menu, 3, 1).findViewById(R.id.txtCoverLabel)).getText().toString());

        tapCover(menu, 3, 1);
        TabletScreens.signInWithDialog(home);
        readerOpens(home, 1004, 10042);
        assertEquals(false, ContentPackageHelper.contentPackageForContentPackageId(1004, context).getContentPackageDownloaded());
    }

    @Test
    public void firstStartSideMenuShowsTheLastEditionsCovers() throws Exception {
        SideMenuMainActivity home = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        TabletScreens.waitForCover(home);
        final ListView menu = home.findViewById(R.id.left_drawer);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(menu);
        // the strip as the menu shows it
        idleUntil(() -> {
            ViewGroup strip = (ViewGroup) ((HorizontalScrollView) menu.getChildAt(1).findViewById(R.id.horizontalScrollView)).getChildAt(0);
            for (int i = 0; i < strip.getChildCount(); i++) {
                if (((ImageView) strip.getChildAt(i).findViewById(R.id.imgCover)).getDrawable() == null) {
                    return false;
                }
            }
            return strip.getChildCount() == 3;
        });
    }
}
