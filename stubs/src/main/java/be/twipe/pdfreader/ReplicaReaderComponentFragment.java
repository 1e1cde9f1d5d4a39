// Stand-in for the maker's PDF replica renderer (its reader fragment, be.twipe.pdfreader), which
// no registry serves. It renders no PDF: the current page is a plain placeholder showing its
// number (two side by side in DOUBLE_PAGE mode). It keeps a publication given before its view
// exists, reports document loaded / page opened / page clicked to its Controller, and a
// horizontal swipe turns the page. A page with enrichments gets a badge (its type's icon, else a
// plain square) whose tap reports onEnrichmentClicked with the content id its enrichment names.
package be.twipe.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a publication's pages. In SINGLE_PAGE mode a page index is the page's position in the
 * list. In DOUBLE_PAGE mode the pages are laid out as spreads after an empty place before the
 * cover, so place i shows page i - 1: places 0 and 1 show the cover alone (on the right), 2 and
 * 3 show pages 1 and 2, and so on. An index handed in is that place, or in replica mode the page
 * itself once a publication is shown (the first display's index is a place in both modes); the
 * reports name places (onPageIndexOpened the first place of the spread shown). Enrichment keys
 * are page indexes, or places when a display turns single pages into spreads outside replica
 * mode at an index above 0 (a rotation to landscape, which shifts the keys as the index).
 */
public class ReplicaReaderComponentFragment extends Fragment {

    private Controller mController;
    private List<Uri> mPages = new ArrayList<Uri>();
    private Controller.PageMode mPageMode = Controller.PageMode.SINGLE_PAGE;
    private int mPageIndex;
    private boolean mHasPublication;
    private boolean mDocumentPending;
    private boolean mInitialized;
    private boolean mReplicaMode;
    private boolean mEnrichmentKeysArePlaces;
    private Map<String, Bitmap> mEnrichmentIcons = new HashMap<String, Bitmap>();
    private Map<Integer, Object> mEnrichments = new HashMap<Integer, Object>();

    private LinearLayout mSpread;
    private LinearLayout mBadges;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mDownX;
    private float mDownY;

    public ReplicaReaderComponentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.LTGRAY);
        mSpread = new LinearLayout(context);
        mSpread.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(mSpread, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The badges lie over the pages, in cells laid out as the places of mSpread.
        mBadges = new LinearLayout(context);
        root.addView(mBadges, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(event);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHasPublication) {
            show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSpread = null;
        mBadges = null;
    }

    void setPublication(List<Uri> pages, Controller.PageMode mode, int pageIndex,
            Map<String, Bitmap> enrichmentIcons, Map<Integer, Object> enrichments, boolean isReplicaMode) {
        mPages = new ArrayList<Uri>(pages);
        mEnrichmentIcons = new HashMap<String, Bitmap>(enrichmentIcons);
        mEnrichments = new HashMap<Integer, Object>(enrichments);
        mEnrichmentKeysArePlaces = mInitialized && mPageMode == Controller.PageMode.SINGLE_PAGE
                && mode == Controller.PageMode.DOUBLE_PAGE && !isReplicaMode && pageIndex > 0;
        mPageMode = mode;
        mReplicaMode = isReplicaMode;
        mHasPublication = true;
        mDocumentPending = true;
        if (mInitialized) {
            openPage(pageIndex);
        } else {
            openPlace(pageIndex);
        }
    }

    void openPage(int pageIndex) {
        openPlace(mPageMode == Controller.PageMode.DOUBLE_PAGE && mReplicaMode ? pageIndex + 1 : pageIndex);
    }

    private void openPlace(int place) {
        mPageIndex = clamp(place);
        if (mSpread != null && mHasPublication) {
            show();
        }
    }

    private int clamp(int pageIndex) {
        int last = mPageMode == Controller.PageMode.DOUBLE_PAGE ? mPages.size() : mPages.size() - 1;
        return Math.max(0, Math.min(pageIndex, last));
    }

    /** Lays out the spread of the current index and reports it. */
    private void show() {
        mSpread.removeAllViews();
        mBadges.removeAllViews();
        final int index = mPageMode == Controller.PageMode.DOUBLE_PAGE ? mPageIndex - mPageIndex % 2 : mPageIndex;
        if (mPageMode == Controller.PageMode.DOUBLE_PAGE) {
            addPlace(index);
            addPlace(index + 1);
        } else if (!mPages.isEmpty()) {
            addPlace(mPageIndex);
        }
        mInitialized = true;

        final boolean documentLoaded = mDocumentPending;
        mDocumentPending = false;
        mHandler.post(new Runnable() {
            public void run() {
                if (mController == null || !isAdded()) {
                    return;
                }
                if (documentLoaded) {
                    mController.onDocumentLoaded();
                }
                mController.onPageIndexOpened(index);
            }
        });
    }

    /**
     * Adds the place of this index: its page's number, or an empty place. A page whose page index
     * (or place) is a key of the enrichments gets a badge.
     */
    private void addPlace(final int index) {
        int page = mPageMode == Controller.PageMode.DOUBLE_PAGE ? index - 1 : index;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(4, 4, 4, 4);
        FrameLayout cell = new FrameLayout(mSpread.getContext());
        mBadges.addView(cell, new LinearLayout.LayoutParams(params));
        if (page < 0 || page >= mPages.size()) {
            mSpread.addView(new View(mSpread.getContext()), params);
            return;
        }
        TextView view = new TextView(mSpread.getContext());
        view.setText(String.valueOf(page + 1));
        view.setTextSize(48);
        view.setTextColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.setTag(Integer.valueOf(index));
        mSpread.addView(view, params);

        final Pair<String, Integer> enrichment = (Pair<String, Integer>) mEnrichments.get(mEnrichmentKeysArePlaces ? index : page);
        if (enrichment != null) {
            ImageView badge = new ImageView(mSpread.getContext());
            Bitmap icon = mEnrichmentIcons.get(enrichment.first);
            if (icon != null) {
                badge.setImageBitmap(icon);
            } else {
                badge.setBackgroundColor(Color.rgb(255, 140, 0));
            }
            badge.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mController.onEnrichmentClicked(enrichment.second);
                }
            });
            int size = (int) (32 * getResources().getDisplayMetrics().density);
            cell.addView(badge, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        }
    }

    /** A tap reports the page under it; a horizontal swipe opens the next or previous spread. */
    private boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP || !mInitialized || mSpread == null) {
            return true;
        }
        float dx = event.getX() - mDownX;
        float swipe = 48 * getResources().getDisplayMetrics().density;
        if (Math.abs(dx) > swipe && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
            int step = mPageMode == Controller.PageMode.DOUBLE_PAGE ? 2 : 1;
            int next = dx < 0 ? mPageIndex - mPageIndex % step + step : mPageIndex - mPageIndex % step - step;
            if (next >= 0 && clamp(next) == next) {
                openPlace(next);
            }
            return true;
        }
        for (int i = 0; i < mSpread.getChildCount(); i++) {
            View place = mSpread.getChildAt(i);
            float x = event.getX() - mSpread.getLeft() - place.getLeft();
            float y = event.getY() - mSpread.getTop() - place.getTop();
            if (place.getTag() != null && x >= 0 && x < place.getWidth() && y >= 0 && y < place.getHeight()) {
                PointF absolute = new PointF(x, y);
                PointF relative = new PointF(x / place.getWidth(), y / place.getHeight());
                mController.onPageClicked((Integer) place.getTag(), relative, absolute);
            }
        }
        return true;
    }

    /**
     * Drives a reader fragment and receives its events. Subclasses handle the events; the
     * default handlers do nothing and leave a click unhandled.
     */
    public abstract static class Controller {

        public enum PageMode {
            SINGLE_PAGE, DOUBLE_PAGE
        }

        private ReplicaReaderComponentFragment mFragment;

        public Controller() {
        }

        /** Binds this controller to the fragment, before or after it is added. */
        public void control(ReplicaReaderComponentFragment fragment) {
            mFragment = fragment;
            fragment.mController = this;
        }

        /**
         * Shows the pages from pageIndex on (see the fragment for indices in DOUBLE_PAGE mode),
         * once the fragment's view exists; then onDocumentLoaded and onPageIndexOpened follow.
         * The enrichments map page indices to a Pair of a key of enrichmentIcons and a content id.
         */
        public void displayPublication(List<Uri> pages, PageMode mode, int pageIndex,
                Map<String, Bitmap> enrichmentIcons, Map<Integer, Object> enrichments,
                JSONObject enrichmentData, boolean isReplicaMode) {
            mFragment.setPublication(pages, mode, pageIndex, enrichmentIcons, enrichments, isReplicaMode);
        }

        /** True once a publication has been shown. */
        public boolean isInitialized() {
            return mFragment != null && mFragment.mInitialized;
        }

        public PageMode getPageMode() {
            return mFragment != null ? mFragment.mPageMode : PageMode.SINGLE_PAGE;
        }

        /** Shows the page (or spread) of this index; onPageIndexOpened follows. */
        public void openPage(int pageIndex) {
            mFragment.openPage(pageIndex);
        }

        public abstract void onPageIndexOpened(int pageIndex);

        /** A tap on a page: the point as a fraction of the page and in pixels of the page. */
        public boolean onPageClicked(int pageIndex, PointF relativeClickPoint, PointF absoluteClickPoint) {
            return false;
        }

        public void onDocumentLoaded() {
        }

        /** A tap on an enrichment badge: the content id that its enrichment names. */
        public boolean onEnrichmentClicked(int pageIndex) {
            return false;
        }
    }
}
