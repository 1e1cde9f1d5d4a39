/*
 * Base class for reader tests. Before each test it lists the content packages, signs in a
 * subscriber and downloads edition 1001 through the same helper callbacks the screens use. It then
 * adds extra content items to the local database. Subclasses call openReader to launch the main
 * activity, or a flagged subclass, on the main paper. They then use the helpers to find the
 * replica view, read the page labels shown, tap, swipe and inspect the bottom bar. The controller,
 * activity and reader fields are set only by openReader; helpers that use reader or replica() need
 * it to have run. Every wait goes through idleUntil or idle, which advance Robolectric's main
 * looper.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static com.ixtazo.twpublishing.ApiServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the reader tests do as a user: edition 1001 of the stand-in server (main paper 10011 with
 * pages Voorpagina, Binnenland, an ad and four more Binnenland pages; optional supplement 10012
 * "Sport") is downloaded by a
 * subscriber, then opened in the reader; pages are tapped and swiped on the replica stand-in.
 * Added to the download: a second photo for article 1001111 and two online-image enrichments for
 * article 1001121.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderJobs {

    /**
     * Answers the app's API calls for both the setup download and the tests.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected ActivityController<? extends SideMenuMainActivity> controller;
    protected SideMenuMainActivity activity;
    protected TWHybridReaderFragment reader;

    @Before
    public void downloadEdition() throws Exception {
        TWPreferencesHelper.setDownloadToken(ctx, "TWPANTWERP01");
        // Collects the outcome of each asynchronous step; waiting ends at the first entry, whether
        // it is a success marker or an exception.
        final List<Object> done = new ArrayList<>();
        TWContentPackageDownloaderHelper list = new TWContentPackageDownloaderHelper(ctx);
        list.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            @Override
            public void onContentPackageListFinished() {
                done.add("list");
            }

            @Override
            public void onApiException(TWApiException e) {
                done.add(e);
            }
        });
        list.downloadContentPackageList();
        // The package list has to be stored before the package lookup below can find edition 1001.
        idleUntil(() -> !done.isEmpty());
        assertNull(ApiServerRule.signIn(ctx, "anna@example.org", "anna-pass"));

        // Cleared so the download's outcome is the entry at index 0.
        done.clear();
        // Reading the id through the stored package makes setup fail at once with a null pointer
        // if the list call did not store package 1001.
        download(ContentPackageHelper.contentPackageForContentPackageId(1001, ctx).getContentPackageID(), null, done);
        // On failure the recorded exception is shown as the actual value.
        assertEquals("completed", done.get(0));

        // The second photo reuses the bytes of photo 10011112 under the file path of item
        // 10011114, plus a matching database row for article 1001111. The lightbox then has two
        // images to show.
        File photo = ContentHelper.filePathForContentItemId(10011, 10011112, ctx);
        FileUtils.copyFile(photo, ContentHelper.filePathForContentItemId(10011, 10011114, ctx));
        ((TWApplication) ctx).daoSession.getContentItemDao().insert(new ContentItem(10011114, 1001111, "ContentItemImage", "", "", "", "", "Tweede foto", ""));
        // Ids 10011213 through 10011214 inclusive: two items of type "image/url" for article
        // 1001121, both pointing at the server's cover image.
        for (long id = 10011213; id <= 10011214; id++) {
            ((TWApplication) ctx).daoSession.getContentItemDao().insert(new ContentItem(id, 1001121, "image/url",
                    server.getBaseUrl() + "Cover/1001/100111.png", "Foto " + id, "", "", "Foto " + id, ""));
        }
    }

    /**
     * Downloads the edition (publication null) or one publication as the screens do: authorised
     * first, then fetched; waits for the end and records "completed" or the exception.
     */
    protected void download(final long contentPackageId, final ContentPackagePublication publication, final List<Object> done) throws Exception {
        // Progress and the partial-completion callbacks are ignored; only a failure or the full
        // completion is recorded.
        final TWDownloadHelper.onDownloadHelperListener<Object> listener = new TWDownloadHelper.onDownloadHelperListener<Object>(this) {
            @Override
            public void onDownloadProgress(float progress, int max, String message) {
            }

            @Override
            public void onDownloadFailed(TWApiException e) {
                done.add(e);
            }

            @Override
            public void onDownloadCompleted() {
                done.add("completed");
            }

            @Override
            public void onToDownloadComplete() {
            }

            @Override
            public void onPdfDownloadComplete() {
            }
        };
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(ctx, (int) contentPackageId);
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitizalierDidSucceed() {
                // The download starts only once the initializer succeeds. An initializer failure
                // is recorded instead, and no download is attempted.
                TWDownloadHelper.getInstance(ctx).startDownload(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, ctx), listener, true);
            }

            @Override
            public void onApiException(TWApiException exception) {
                done.add(exception);
            }
        });
        initializer.prepareDownload();
        // Blocks, by running the looper, until either callback has recorded an outcome.
        idleUntil(() -> !done.isEmpty());
    }

    /**
     * Opens the main paper as the homes do, after it was last read at this page.
     */
    protected void openReader(int lastPage) throws Exception {
        openReader(lastPage, SideMenuMainActivity.class);
    }

    /** As openReader(lastPage), in the app built as this activity says. */
    protected void openReader(int lastPage, Class<? extends SideMenuMainActivity> app) throws Exception {
        // The last page is written to the publication row before launch, because the reader opens
        // at it. The index is zero-based, so 1 opens page "2".
        ContentPackagePublication main = PublicationHelper.publicationForPublicationId(10011, ctx);
        main.setLastPage(lastPage);
        main.update();
        Intent intent = new Intent(ctx, app)
                .putExtra(SideMenuMainActivity.EXTRA_CONTENTPACKAGE_ID, 1001L)
                .putExtra(SideMenuMainActivity.EXTRA_PUBLICATION_ID, 10011L)
                .putExtra(SideMenuMainActivity.EXTRA_OPEN_MODE, TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal());
        // setup() takes the activity through create, start and resume before the reader fragment
        // is read from it.
        controller = Robolectric.buildActivity(app, intent).setup();
        activity = controller.get();
        reader = activity.getHybridReaderFragment();
        // Waits until the replica shows any page labels, then gives layout and page loading 500 ms
        // more.
        idleUntil(() -> !shownPages().isEmpty());
        idle(500);
    }

    /** Runs the main looper, with the clock moved on by that many milliseconds. */
    protected static void idle(long ms) {
        // idleFor moves the clock forward and runs the tasks due by then; the idle() after it also
        // runs tasks those posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The replica stand-in's view in the reader. */
    protected View replica() {
        // The replica sits two fragments deep: the reader's child tagged "HTML_FRAGMENT_TAG", then
        // that fragment's child tagged "reader". A missing level throws, which is why shownPages
        // checks both levels first.
        Fragment pdf = reader.getChildFragmentManager().findFragmentByTag("HTML_FRAGMENT_TAG");
        return pdf.getChildFragmentManager().findFragmentByTag("reader").getView();
    }

    /** The numbers of the pages on screen. */
    protected List<String> shownPages() {
        List<String> pages = new ArrayList<>();
        // Each step is checked for null, so this can be polled before the reader is ready and then
        // returns an empty list.
        Fragment pdf = reader == null ? null : reader.getChildFragmentManager().findFragmentByTag("HTML_FRAGMENT_TAG");
        if (pdf != null && pdf.getChildFragmentManager().findFragmentByTag("reader") != null && replica() != null) {
            // The replica's first child is the spread; each TextView in it is one page labelled
            // with its number, and other children are skipped.
            ViewGroup spread = (ViewGroup) ((ViewGroup) replica()).getChildAt(0);
            for (int i = 0; i < spread.getChildCount(); i++) {
                if (spread.getChildAt(i) instanceof TextView) {
                    pages.add(((TextView) spread.getChildAt(i)).getText().toString());
                }
            }
        }
        return pages;
    }

    /** Taps the page with this number at a point given as a fraction of the page. */
    protected void tapPage(String number, float fx, float fy) {
        ViewGroup spread = (ViewGroup) ((ViewGroup) replica()).getChildAt(0);
        for (int i = 0; i < spread.getChildCount(); i++) {
            View place = spread.getChildAt(i);
            if (place instanceof TextView && ((TextView) place).getText().toString().equals(number)) {
                // Coordinates are taken in the replica's space: spread offset plus page offset
                // plus the fraction of the page. For example, spread left 0, page left 180 and
                // width 180 with fx 0.5 give x = 270.
                float x = spread.getLeft() + place.getLeft() + fx * place.getWidth();
                float y = spread.getTop() + place.getTop() + fy * place.getHeight();
                // Down and up at the same point make a tap rather than a swipe.
                touch(replica(), x, y, x, y);
                return;
            }
        }
        // Failing here names the missing page instead of tapping somewhere else.
        throw new AssertionError("page " + number + " is not shown");
    }

    /** Taps the first enrichment badge drawn over the pages shown. */
    protected void tapEnrichmentBadge() {
        // The replica's second child holds one container per badge slot; empty containers are
        // skipped, and the first child of the first non-empty one is clicked.
        ViewGroup badges = (ViewGroup) ((ViewGroup) replica()).getChildAt(1);
        for (int i = 0; i < badges.getChildCount(); i++) {
            if (((ViewGroup) badges.getChildAt(i)).getChildCount() > 0) {
                ((ViewGroup) badges.getChildAt(i)).getChildAt(0).performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no badge is shown");
    }

    /** Swipes right to left over the replica: the next page. */
    protected void swipeToNextPage() {
        View view = replica();
        // From 90% to 10% of the width along the vertical middle, with no move events in between.
        touch(view, view.getWidth() * 0.9f, view.getHeight() / 2f, view.getWidth() * 0.1f, view.getHeight() / 2f);
    }

    /**
     * Sends only ACTION_DOWN and ACTION_UP 100 ms apart, which is a tap when both points match and
     * a fling-like drag when they differ; then it drains the looper for 100 ms.
     */
    protected static void touch(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(100);
    }

    /** The last page stored for the main paper. */
    protected int lastPage() {
        // Read back from the database, so it shows what the reader has stored rather than what is
        // on screen.
        return PublicationHelper.publicationForPublicationId(10011, ctx).getLastPage();
    }

    /** The index of the bottom bar's page drawn with the selected colour, -1 when none is. */
    protected int markedInBottomBar() {
        // Each bar entry is drawn into a bitmap, and the pixel at the middle of its bottom row is
        // compared with colorAccent. For example, a 40 by 10 entry is sampled at (20, 9).
        LinearLayout bar = (LinearLayout) reader.getView().findViewById(R.id.bottomLayout);
        int selected = ctx.getResources().getColor(R.color.colorAccent);
        int marked = -1;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View mark = bar.getChildAt(i);
            Bitmap shot = Bitmap.createBitmap(mark.getWidth(), mark.getHeight(), Bitmap.Config.ARGB_8888);
            mark.draw(new Canvas(shot));
            if (shot.getPixel(shot.getWidth() / 2, shot.getHeight() - 1) == selected) {
                // A second match fails the test, so at most one entry may be marked.
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    /** The activity that the screen started last, checked by class. */
    protected Intent started(Class<?> expected) {
        // Takes the next started intent from the application's shadow and fails if none was
        // started or if it targets another class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
