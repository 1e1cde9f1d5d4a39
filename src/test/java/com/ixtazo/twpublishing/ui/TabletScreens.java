package com.ixtazo.twpublishing.ui;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuView;
import androidx.fragment.app.FragmentActivity;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * What the tablet-screen tests do as a user: start screens, tap, wait for the server's answers.
 */
public class TabletScreens {

    public static final String TABLET = "sw720dp-w1280dp-h800dp-land";

    /** As a user who chose this region before and whose app has fetched its editions. */
    public static void inRegion(final Context ctx, String downloadToken, String name) throws Exception {
        TWPreferencesHelper.setDownloadToken(ctx, downloadToken);
        TWPreferencesHelper.setRegioName(ctx, name);
        final boolean[] done = new boolean[1];
        TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(ctx);
        helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            @Override
            public void onContentPackageListFinished() {
                done[0] = true;
            }

            @Override
            public void onApiException(TWApiException e) {
                throw new AssertionError(e);
            }
        });
        helper.downloadContentPackageList();
        idleUntil(() -> done[0]);
    }

    /** Signs in with the login dialog that the tap showed. */
    public static void signInWithDialog(FragmentActivity home) {
        TWLoginDialogFragment login = (TWLoginDialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
        ((EditText) login.getDialog().findViewById(R.id.txtEmail)).setText("anna@example.org");
        ((EditText) login.getDialog().findViewById(R.id.txtPassword)).setText("anna-pass");
        login.getDialog().findViewById(R.id.btnConfirm).performClick();
    }

    /** Waits until the cover home shows a cover. */
    public static void waitForCover(Activity home) throws Exception {
        idleUntil(() -> ((ImageView) home.findViewById(R.id.imgPublication)).getDrawable() != null);
    }

    /** As ApiServerRule.idleUntil, with room for a whole download on a busy machine. */
    public static void idleLongUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; ; i++) {
            try {
                idleUntil(condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    /** Waits for the next activity the screen starts and checks its class. */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> expected) throws Exception {
        idleLongUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the reader that the screen opens and checks the edition and publication. */
    public static void readerOpens(Activity activity, long contentPackageId, long publicationId) throws Exception {
        Intent reader = nextStarted(activity, SideMenuMainActivity.class);
        assertEquals(contentPackageId, reader.getLongExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 0));
        assertEquals(publicationId, reader.getLongExtra(SideMenuMainActivity.EXTRA_PUBLICATION_ID, 0));
        SideMenuMainActivity shown = Robolectric.buildActivity(SideMenuMainActivity.class, reader).setup().get();
        idle();
        assertEquals(publicationId, shown.getHybridReaderFragment().getPublication().getPublicationID());
    }

    /** Reports one more opening of the publication, as the app does; returns the count so far. */
    public static int reportOpen(String baseUrl, long contentPackageId, long publicationId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "Session/SessionService.svc/json/ReportOpenNewspaper").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("SessionId", 0).put("ContentPackageId", String.valueOf(contentPackageId))
                    .put("PublicationId", String.valueOf(publicationId)).put("ReaderMode", "PDF").toString().getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next()).getInt("OpenCount");
        }
    }

    /**
     * Waits until the server has heard of this many openings of the publication from the app,
     * whose reports go on a thread of their own. Each look is a report too, and is not counted.
     */
    public static void openingsReported(String baseUrl, long contentPackageId, long publicationId, int openings) throws Exception {
        int[] looks = new int[1];
        idleUntil(() -> reportOpen(baseUrl, contentPackageId, publicationId) - ++looks[0] == openings);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of the contextual bar that has this menu id. */
    public static void tapContextualItem(Activity activity, int id) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        findMenuItem(root.findViewById(R.id.action_context_bar), id).performClick();
        idle();
    }

    private static View findMenuItem(View view, int id) {
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null
                && ((MenuView.ItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findMenuItem(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
