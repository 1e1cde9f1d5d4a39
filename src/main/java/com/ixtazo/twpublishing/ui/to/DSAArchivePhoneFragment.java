/*
 * Embeds the archive pager as a plain fragment with no dialog, title or analytics logging. The
 * first tab always shows the packages for the download token from the arguments. A second tab for
 * additional packages is added only when that list is non-empty and isHorsSeriesEnabledOnPhone
 * allows it; otherwise the tab strip is hidden. Selection and deletion callbacks are forwarded
 * unchanged to the onArchiveListener set by the host.
 */
package com.ixtazo.twpublishing.ui.to;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWArchiveGridFragment;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class DSAArchivePhoneFragment extends Fragment implements ArchiveActionInterface {

    protected static final String TAG = "DSAArchiveDialogFragment";

    public static final String ARCHIVE_TITLE = "archive_title";

    private PagerAdapter pm;

    public void fireTrackerEvent(String name) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archive", "Click", name, 0);
    }

    /**
     * Tab titles by page index: 0 is normal issues and 1 is the extra series. At most two pages
     * are created, so lookups stay in range.
     */
    protected static final int[] CONTENT = new int[] { R.string.archive_section_normal_publication, R.string.archive_section_hors_series};

    private ViewPager awesomePager;
    public PagerSlidingTabStrip mIndicator;
    private GridView gridview;
    private String mDownloadToken;
    private onArchiveListener mListener;

    /**
     * If no listener is set, the callbacks below are dropped.
     */
    public void setArchiveDialogListener(onArchiveListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onContentPackageSelected(int position, boolean autoclose) {
        if (mListener != null) {
            mListener.onContentPackageSelected(position, autoclose);
        }
    }

    @Override
    public void onContentPackageDeleted(int position) {
        if (mListener != null) {
            mListener.onContentPackageDeleted(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // attaching it here as well would give it a parent twice.
        View v = inflater.inflate(R.layout.layout_archive_dialog, container, false);

        awesomePager = (ViewPager)v.findViewById(R.id.pager);
        mIndicator = (PagerSlidingTabStrip)v.findViewById(R.id.tabs);

        String title = getResources().getString(R.string.archive);

        if(getArguments() != null) {
            mDownloadToken = getArguments().getString("DOWNLOAD_TOKEN");
            title = getArguments().getString(ARCHIVE_TITLE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a download token no adapter is set, so the pager stays empty and the tab strip
        // keeps its layout visibility.
        if (mDownloadToken == null) {
            return;
        }
        List<ContentPackage> permanents = ContentPackageHelper.getAllContentPackagesForDownloadToken(getActivity(), mDownloadToken);

        List<ContentPackage> additionalPackages = null;
        if(TWAppManager.isSupportedProductLogicEnabledForExtraPublications(getActivity())){
            additionalPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(getActivity());
        } else {
            additionalPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(getActivity());
        }

        List<TWArchiveGridFragment> fragments = new ArrayList<TWArchiveGridFragment>();

        // The first tab is built even when the token has no packages.
        TWArchiveGridFragment archiveFragment = new TWArchiveGridFragment(permanents, false,getActivity());
        fragments.add(archiveFragment);

        // Unlike the dialog version, the second tab also needs the phone-specific setting; any
        // failed condition hides the tab strip.
        if (additionalPackages != null && additionalPackages.size() > 0 && TWAppManager.isHorsSeriesEnabledOnPhone(getActivity())) {
            TWArchiveGridFragment secondaryArchiveFragment = new TWArchiveGridFragment(additionalPackages, true,getActivity());
            fragments.add(secondaryArchiveFragment);
        } else {
            mIndicator.setVisibility(View.GONE);
        }
        // Uses the child fragment manager because the grid pages are nested inside this fragment.
        pm = new PagerAdapter(getChildFragmentManager(), fragments);

        awesomePager.setAdapter(pm);
        mIndicator.setViewPager(awesomePager);
        mIndicator.setIndicatorColorResource(R.color.download_button_color);

    }

    /**
     * Page i is fragments[i], titled by CONTENT[i].
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        private List<TWArchiveGridFragment> fragments;

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(CONTENT[position]);
        }

        public PagerAdapter(FragmentManager fm, List<TWArchiveGridFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Implemented by the host to receive the grid position of a chosen or deleted package and the
     * grid's autoclose flag.
     */
    public interface onArchiveListener {

        public void onContentPackageSelected(int itemPostion, boolean shouldClose);

        public void onContentPackageDeleted(int itemPostion);
    }
}
