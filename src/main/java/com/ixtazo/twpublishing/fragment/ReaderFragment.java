/*
 * Hosts the replica PDF reader as a child fragment and translates between its page numbering and
 * the numbering the rest of the app uses. onCreateView adds the reader, registers the anonymous
 * Controller with it and calls preparePublication, which passes the publication URIs, a page mode
 * chosen from screen orientation (landscape gives DOUBLE_PAGE), enrichment icons, an enrichment
 * map and layout data in JSON. In double-page mode, outgoing indexes are usually raised by one,
 * and indexes reported by the reader are lowered by one before they reach OnPdfReaderListener. The
 * enrichment map is static, so every instance shares the one most recently passed to the
 * three-argument newInstance.
 */
package com.ixtazo.twpublishing.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import be.twipe.pdfreader.ReplicaReaderComponent;
import be.twipe.pdfreader.ReplicaReaderComponentFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used to display a replica.
 */
public class ReaderFragment extends Fragment {

    /**
     * TAG used to log
     */
    private final String TAG = ReaderFragment.class.getSimpleName();
    /**
     * Holds the same value as TAG, the simple class name.
     */
    public static final String OPEN_POSITION = ReaderFragment.class.getSimpleName();
    /**
     * Not the host activity itself but whatever SideMenuMainActivity.getHybridReaderFragment
     * returns, assigned in onAttach(Activity); every controller callback forwards to it.
     */
    private OnPdfReaderListener mListener;

    /**
     * Page index sent to the reader; it holds the raised double-page value after
     * preparePublication or moveToPage, and the lowered value after onPageIndexOpened or
     * onPageClicked.
     */
    private int mIndex;
    /**
     * Set by moveToPage and cleared in onCreate and onViewCreated; a portrait configuration change
     * uses it to decide whether to restore initPage.
     */
    private boolean hasMovedToPage = false;

    private ArrayList<String> mPublicationUris;
    /**
     * Last unraised index from moveToPage or onPageIndexOpened; zero means nothing to restore.
     */
    private int initPage = 0;
    /**
     * Page index to enrichment object, written only by the three-argument newInstance; the
     * two-argument form leaves any earlier map in place.
     */
    private static Map<Integer, Object> enrichments;

    private static final String EXTRA_URIS = "EXTRA_URIS";
    private static final String EXTRA_INITIAL_PAGE_INDEX = "EXTRA_INITIAL_PAGE_INDEX";

    /**
     * Static method to instantiate a new {@link ReaderFragment} fragment.
     *
     * @param publicationUris   the publication URIs.
     * @param initialPageIndex  the initial page.
     * @return The fragment.
     */
    public static ReaderFragment newInstance(ArrayList<String> publicationUris, int initialPageIndex) {
        // The arguments bundle is the only channel to onCreate, so instances must come from a
        // newInstance method.
        ReaderFragment fragment = new ReaderFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(EXTRA_URIS, publicationUris);
        arguments.putInt(EXTRA_INITIAL_PAGE_INDEX, initialPageIndex);
        fragment.setArguments(arguments);
        return fragment;
    }


    public static ReaderFragment newInstance(ArrayList<String> publicationUris, int  initialPageIndex, Map<Integer, Object> enrichments) {
        // Assigned before the fragment exists, so instances that already exist also see the new
        // map on their next display.
        ReaderFragment.enrichments = enrichments;
        ReaderFragment fragment = new ReaderFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(EXTRA_URIS, publicationUris);
        arguments.putInt(EXTRA_INITIAL_PAGE_INDEX, initialPageIndex);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for an instance not made by newInstance, which would throw here.
        mIndex = getArguments().getInt(EXTRA_INITIAL_PAGE_INDEX);
        hasMovedToPage = false;
        initPage = 0;
        mPublicationUris = getArguments().getStringArrayList(EXTRA_URIS);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Any activity that is not a SideMenuMainActivity fails this cast and is rethrown with
            // a descriptive message.
            mListener = ((SideMenuMainActivity) activity).getHybridReaderFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPdfReaderListener");
        }
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        // Tells the host activity the fragment is attached; the cast assumes a
        // SideMenuMainActivity host.
        super.onAttach(context);
        ((SideMenuMainActivity) getActivity()).onReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(ReaderFragment.class.getSimpleName(), "onCreateView" + getId());
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        // A new reader is created on each view creation, and mController must be registered
        // through control() before the publication is displayed.
        ReplicaReaderComponent fragmentFactory = ReplicaReaderComponent.Companion.getInstance();
        ReplicaReaderComponentFragment fragment = fragmentFactory.newReader();
        mController.control(fragment);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.reader, fragment, "reader");
        // commit() is scheduled rather than run at once, so preparePublication below hands the
        // publication to the controller before the child transaction has executed.
        fragmentTransaction.commit();

        preparePublication(false);
        return view;
    }

    /**
     * isChangingConfiguration is false from onCreateView and true from onConfigurationChanged;
     * only the latter may shift enrichment keys or restore initPage.
     */
    private void preparePublication(boolean isChangingConfiguration) {

        // Skipped when detached, because resources and preferences need an activity.
        if (getActivity() != null) {
            ReplicaReaderComponentFragment.Controller.PageMode pageMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE : ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE;

            ArrayList<Uri> publicationUris = new ArrayList<Uri>();
            Map<String, Bitmap> enrichmentIcons = getEnrichmentIcons();
            Map<Integer, Object> enrichmentMap = new TreeMap<>();
            Map<Integer, Object> enrichmentMapLocal = new TreeMap<>();
            // Copied so that later key shifting never alters the shared static map; TreeMap keeps
            // entries ordered by page index.
            if(enrichments != null && enrichments.size() > 0)
                enrichmentMap.putAll(enrichments);

            JSONObject enrichmentData = getEnrichmentData();
            for (String uri : mPublicationUris) {
                publicationUris.add(Uri.parse(uri));
            }
            // The stored preference value 0 means replica mode.
            boolean isReplicaMode = getReplicaReadingMode(TWPreferencesHelper.getReplicaPageMode(getActivity()));
            // On first display only the double-page raise applies, regardless of replica mode; for
            // example, index 4 in landscape becomes 5, and index 0 stays 0.
            if (!isChangingConfiguration) {
                if (mIndex != 0)
                    mIndex = (pageMode == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE) ? mIndex + 1 : mIndex;
            } else {
                // The rotation adjustments apply only outside replica mode and only when the
                // current index is not zero.
                if (!isReplicaMode) {
                    if (mIndex != 0) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            // Turning to landscape raises the index and each enrichment key by
                            // one, so a key of 3 becomes 4.
                            mIndex++;
                            for (Map.Entry<Integer, Object> entry : enrichmentMap.entrySet()) {
                                System.out.println(entry.getKey() + " -> " + entry.getValue());
                                enrichmentMapLocal.put(entry.getKey()+1, entry.getValue());
                            }
                        }
                        else if (hasMovedToPage) {
                            // Turning to portrait after moveToPage reopens the last unraised index
                            // instead of the current one.
                            if(initPage > 0)
                                mIndex = initPage;
                        }
                    }
                }
            }

            // The shifted map is empty unless this is a landscape change with enrichments, and in
            // that case the unshifted copy is sent.
            if(!enrichmentMapLocal.isEmpty()){
                mController.displayPublication(publicationUris, pageMode, mIndex, enrichmentIcons, enrichmentMapLocal, enrichmentData, isReplicaMode);
            }else{
                mController.displayPublication(publicationUris, pageMode, mIndex, enrichmentIcons, enrichmentMap, enrichmentData, isReplicaMode);
            }

        }
    }

    /**
     * Collects the sizes and positions the reader uses to draw enrichment counts; a JSONException
     * is swallowed, so a partly filled object can be returned.
     */
    private JSONObject getEnrichmentData() {
        int singleDigitFontSize;
        int twoDigitFontSize;
        int enrichmentYPosition;
        int enrichmentXPosition;
        String iconHorizontalPostion;
        String iconVerticalPostion;
        boolean displayIcon = true;
        JSONObject enrichmentData = new JSONObject();
        int width = TWAppManager.getNewspaperWidth(getActivity());
        int height = TWAppManager.getNewspaperHeight(getActivity());
        int singleFontSize = (getContext().getResources().getInteger(R.integer.enrichment_count_font_size));
        int twoDigitsSize = (getContext().getResources().getInteger(R.integer.enrichment_count_digits_font_size));
        // Font sizes are stored in dp and converted to pixels, truncated by the cast; for example,
        // 12 dp at density 2.0 gives 24.
        singleDigitFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, singleFontSize, getResources().getDisplayMetrics());
        twoDigitFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, twoDigitsSize, getResources().getDisplayMetrics());
        enrichmentYPosition = getContext().getResources().getInteger(R.integer.enrichment_count_top);
        enrichmentXPosition = getContext().getResources().getInteger(R.integer.enrichment_count_left);
        // Count offsets get the same dp-to-pixel conversion as the font sizes.
        enrichmentYPosition = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, enrichmentYPosition, getResources().getDisplayMetrics());
        enrichmentXPosition = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, enrichmentXPosition, getResources().getDisplayMetrics());
        iconVerticalPostion = TWAppManager.getEnrichmentVerticalPosition(getActivity());
        iconHorizontalPostion = TWAppManager.getEnrichmentHorizontalPosition(getActivity());
        displayIcon = TWAppManager.replicaDisplayEnrichmentIcons(getActivity());
        try {
            enrichmentData.put("width", new Integer(width));
            enrichmentData.put("height", new Integer(height));
            enrichmentData.put("singleDigitFontSize", new Integer(singleDigitFontSize));
            enrichmentData.put("twoDigitFontSize", new Integer(twoDigitFontSize));
            enrichmentData.put("iconVerticalPostion", new String(iconVerticalPostion));
            enrichmentData.put("iconHorizontalPostion", new String(iconHorizontalPostion));
            enrichmentData.put("enrichmentCountYPos", new Integer(enrichmentYPosition));
            enrichmentData.put("enrichmentCountXPos", new Integer(enrichmentXPosition));
            enrichmentData.put("displayEnrichment", new Boolean(displayIcon));
        } catch (JSONException e) {
        }
        return enrichmentData;
    }

    /**
     * Maps enrichment type keys to icon bitmaps; all four are decoded again on each call, which
     * happens once per display.
     */
    private Map<String, Bitmap> getEnrichmentIcons() {
        Map<String, Bitmap> enrichmentIcons = new TreeMap<>();
        enrichmentIcons.put("ContentItemImageEnrichment", BitmapFactory.decodeResource(getResources(), R.drawable.enrichment_image));
        enrichmentIcons.put("video/url", BitmapFactory.decodeResource(getResources(), R.drawable.enrichment_video));
        enrichmentIcons.put("ad/url", BitmapFactory.decodeResource(getResources(), R.drawable.enrichment_link));
        enrichmentIcons.put("mixed", BitmapFactory.decodeResource(getResources(), R.drawable.enrichment_plus));
        return enrichmentIcons;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView's preparePublication, clearing any restore state before the new
        // view is used.
        hasMovedToPage = false;
        initPage = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
            // Re-displays the publication with the page mode that matches the new orientation.
            preparePublication(true);
    }

    /**
     * Does nothing until the reader controller is initialized.
     */
    public void moveToPage(int index) {
        if (mController != null && mController.isInitialized()) {
            int replicaPageMode = TWPreferencesHelper.getReplicaPageMode(getActivity());
            boolean isReplica = (replicaPageMode == 0);
            // Raised only in double-page, non-replica mode; for example, index 6 opens reader page
            // 7, while initPage keeps 6 for later restoration.
            mIndex = (mController.getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && !isReplica) ? index + 1 : index;
            hasMovedToPage = true;
            initPage = index;
            mController.openPage(mIndex);
        }
    }


    public void moveToSupplementsPage() { }

    public void reset() {
    }

    public void notifyDataSetChanged() {
    }

    public PublicationPage getCurrentPage() {
        return null;
    }

    public void articlePopupClosed() { }

    /**
     * Before the controller is initialized, single-page mode is reported.
     */
    public ReplicaReaderComponentFragment.Controller.PageMode getPageMode() {
        if (mController != null && mController.isInitialized()) {
            return mController.getPageMode();
        }
        return ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE;
    }

    /**
     * Uses the given mode instead of the stored preference, and sends the static map with
     * unshifted keys.
     */
    public void updateForPageMode(int replicaPageMode) {
        boolean isReplicaMode = getReplicaReadingMode(replicaPageMode);
        ReplicaReaderComponentFragment.Controller.PageMode pageMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE : ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE;
        // Unlike first display, the raise here also requires non-replica mode; for example, index
        // 3 in landscape, non-replica, becomes 4.
        if (mIndex > 0)
            mIndex = (pageMode == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && !isReplicaMode) ? mIndex + 1 : mIndex;
        ArrayList<Uri> publicationUris = new ArrayList<Uri>();
        for (String uri : mPublicationUris) {
            publicationUris.add(Uri.parse(uri));
        }
        Map<Integer, Object> enrichmentMap = new TreeMap<Integer, Object>();
        if (enrichments != null)
            enrichmentMap.putAll(enrichments);
        Map<String, Bitmap> enrichmentIcons = getEnrichmentIcons();
        JSONObject enrichmentData = getEnrichmentData();
        mController.displayPublication(publicationUris, pageMode, mIndex, enrichmentIcons, enrichmentMap, enrichmentData, isReplicaMode);
    }

    /**
     * Returns mIndex as it stands, which may be the raised double-page value.
     */
    public int getCurrentPageIndex() { return mIndex; }

    /**
     * Get the correct reading mode
     *
     * @param replicaPageMode replica page mode
     * @return the correct reading mode
     */
    private boolean getReplicaReadingMode(int replicaPageMode) {
        return replicaPageMode == 0;
    }


    /**
     * Created with the fragment, so it already exists when onCreateView passes it to control().
     */
    ReplicaReaderComponentFragment.Controller mController  = new ReplicaReaderComponentFragment.Controller() {

        @Override
        public void onPageIndexOpened(int pageIndex) {
            if (mListener != null) {
                if (mController != null && mController.isInitialized()) {
                    // In double-page mode, a reported index above 0 is lowered by one unless
                    // mIndex is odd and one above it; with mIndex 5, a report of 4 stays 4, while
                    // a report of 7 becomes 6.
                    pageIndex = (mController.getPageMode()
                            == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && pageIndex > 0 && (!((mIndex % 2 == 1) && (mIndex - 1 == pageIndex)))) ? pageIndex - 1 : pageIndex;
                }
                mListener.onPageOpened(pageIndex);
                mIndex = pageIndex;
                initPage = mIndex;
            }
        }

        @Override
        public boolean onPageClicked(int pageIndex, PointF relativeClickPoint, PointF absoluteClickPoint) {
            // Always returns true, after forwarding the lowered index.
            super.onPageClicked(pageIndex, relativeClickPoint, absoluteClickPoint);

            if (mListener != null) {
                if (mController != null && mController.isInitialized()) {
                    // In double-page mode a clicked index above 0 is reduced by one here, so 3
                    // becomes 2.
                    pageIndex = (mController.getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && pageIndex > 0) ? pageIndex - 1 : pageIndex;
                }
                mListener.onPageClicked(pageIndex, relativeClickPoint, absoluteClickPoint);
                mIndex = pageIndex;
            }

            return true;
        }

        @Override
        public void onDocumentLoaded() {
            super.onDocumentLoaded();
            if (mListener != null) {
                // Reports the lowered index but leaves mIndex raised; mIndex 5 in double-page mode
                // is reported as 4.
                int pageIndex = ((mController != null && mController.isInitialized())
                        && (mController.getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE) && mIndex > 0) ? mIndex - 1 : mIndex;
                mListener.onPageOpened(pageIndex);
                // Logs the user's subscription reference to Firebase analytics each time a
                // document finishes loading.
                FirebaseManager.getInstance().logTelUserInfo(TWLoginHelper.getSubscriptionReference(ReaderFragment.this.getContext()));
            }
        }

        @Override
        public boolean onEnrichmentClicked(int pageIndex) {
            super.onEnrichmentClicked(pageIndex);
            // Forwards the reader's index without the double-page lowering the other callbacks
            // apply.
            mListener.openEnrichment(pageIndex);
            return false;
        }
    };

    /**
     * Receives page indexes in the app's numbering, except openEnrichment, which receives the
     * reader's own index.
     */
    public interface OnPdfReaderListener {
        void onPageOpened(int pageIndex);

        void onPageClicked(int pageIndex, PointF relative, PointF absolute);

        void openEnrichment(int pageIndex);
    }
}
