package com.ixtazo.twpublishing.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.ui.TabletScreens;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * What the phone-screen tests do as a user: start screens, tap, and wait for what the screen or
 * the server answers.
 */
class PhoneScreens {

    static <T extends Activity> T launch(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the launcher for a user who chose this region before and waits for the home's cover.
     */
    static ActivityController<SideMenuMainActivity> homeInRegion(String downloadToken, String name, long latestId) throws Exception {
        TWPreferencesHelper.setDownloadToken(RuntimeEnvironment.getApplication(), downloadToken);
        TWPreferencesHelper.setRegioName(RuntimeEnvironment.getApplication(), name);
        ActivityController<SideMenuMainActivity> home = Robolectric.buildActivity(SideMenuMainActivity.class).setup();
        waitForCover(home.get(), latestId);
        return home;
    }

    /** Waits until the home shows the cover of this edition. */
    static void waitForCover(Activity home, long contentPackageId) throws Exception {
        ApiServerRule.idleUntil(() -> {
            ImageView cover = home.findViewById(R.id.imgNewspaper);
            Object url = cover.getTag(AQuery.TAG_URL);
            return home.findViewById(R.id.phoneDownloadLayout).getVisibility() == View.VISIBLE && cover.getDrawable() != null
                    && url != null && url.toString().contains("Cover/" + contentPackageId + "/");
        });
    }

    /** Waits for the next activity the screen starts and checks its class. */
    static Intent nextStarted(Activity activity, Class<? extends Activity> expected) throws Exception {
        ApiServerRule.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lets the screen go once the download it started runs, then waits for the download's end. */
    static void leaveWhileDownloading(FragmentActivity activity, Fragment screen) throws Exception {
        TWApplication application = (TWApplication) activity.getApplicationContext();
        ApiServerRule.idleUntil(application::isDownloading);
        activity.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
        TabletScreens.idleLongUntil(() -> !application.isDownloading());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void tapItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Measures and lays out the screen, so that lists have their rows as views. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Presses the row (laid out) as long as a long press takes. */
    static void longPress(AbsListView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the item of the action bar (or of its contextual bar) that has this menu id. */
    static void tapMenuItem(Activity activity, int id) {
        layout(activity);
        View item = findMenuItem(activity.getWindow().getDecorView(), id);
        item.performClick();
        idle();
    }

    private static View findMenuItem(View view, int id) {
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null
                && ((MenuView.ItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findMenuItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
