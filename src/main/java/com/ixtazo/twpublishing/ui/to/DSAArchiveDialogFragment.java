/*
 * Shows archived content packages in a dialog as swipeable tabs. The first tab always holds the
 * packages for the download token from the arguments, and a second tab appears only when
 * additional packages exist. Selection and deletion callbacks from ArchiveActionInterface are
 * forwarded to the onArchiveListener set by the host, and selections are also logged to Firebase.
 * Creating the dialog records an "Archives" screen view with both Firebase and Xiti.
 */
package com.ixtazo.twpublishing.ui.to;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsXiti;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWArchiveGridFragment;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class DSAArchiveDialogFragment extends DialogFragment implements ArchiveActionInterface {

	protected static final String TAG = "DSAArchiveDialogFragment";

    public static final String ARCHIVE_TITLE = "archive_title";

	private PagerAdapter pm;

    public void fireTrackerEvent(String name) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archive", "Click", name, 0);
    }

    /**
     * Tab titles by page index: 0 is normal issues and 1 is the extra series. The pager never has
     * more than two pages, so every title lookup stays in range.
     */
    protected static final int[] CONTENT = new int[] { R.string.archive_section_normal_publication, R.string.archive_section_hors_series};

	private ViewPager awesomePager;
	public PagerSlidingTabStrip mIndicator;
	private GridView gridview;
	private String mDownloadToken;
    private onArchiveListener mListener;

	/**
	 * If no listener is set, the selection and deletion callbacks are dropped.
	 */
	public void setArchiveDialogListener(onArchiveListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onContentPackageSelected(int position, boolean autoclose) {
		// The Firebase download event is logged only when a listener exists to receive the
		// selection.
		if (mListener != null) {
			mListener.onContentPackageSelected(position, autoclose);
            FirebaseManager.getInstance().logTelClickEvent("journal | archives","telechargement");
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

		// Applies the app's dialog style before the dialog is built.
		this.setStyle(STYLE_NORMAL, R.style.MyDialog);

        FirebaseManager.getInstance().logStaticScreen("Archives");
        TWAnalyticsXiti.getInstance().sendScreenView("Archives");

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_archive_dialog, container);

		awesomePager = (ViewPager)v.findViewById(R.id.pager);
		mIndicator = (PagerSlidingTabStrip)v.findViewById(R.id.tabs);

		String title = getResources().getString(R.string.archive);

		// When arguments exist, the title is read from ARCHIVE_TITLE instead of the default
		// archive string. Without arguments, mDownloadToken stays null.
		if(getArguments() != null) {
			mDownloadToken = getArguments().getString("DOWNLOAD_TOKEN");
			title = getArguments().getString(ARCHIVE_TITLE);
		}
		getDialog().setTitle(title);

		// The platform's "titleDivider" view is looked up by name and may not exist, so its colour
		// is set only when it is found.
		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View divider = getDialog().findViewById(dividerId);
		if(null != divider)
			divider.setBackgroundColor(getResources().getColor(R.color.dialog_title_color));


		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Loaded here because the helpers need the activity. The first tab is always built from
        // this list, even when it is empty.
        List<ContentPackage> permanents = ContentPackageHelper.getAllContentPackagesForDownloadToken(getActivity(), mDownloadToken);

        List<ContentPackage> additionalPackages = null;
        // An app setting chooses which helper provides the extra packages.
        if(TWAppManager.isSupportedProductLogicEnabledForExtraPublications(getActivity())){
            additionalPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(getActivity());
        } else {
            additionalPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(getActivity());
        }

		List<TWArchiveGridFragment> fragments = new ArrayList<TWArchiveGridFragment>();

		TWArchiveGridFragment archiveFragment = new TWArchiveGridFragment(permanents, false,getActivity());
		fragments.add(archiveFragment);

        // A second tab is added only for a non-empty list. Otherwise the tab strip is hidden and
        // the single page shows without tabs.
        if (additionalPackages != null && additionalPackages.size() > 0 ) {
			TWArchiveGridFragment secondaryArchiveFragment = new TWArchiveGridFragment(additionalPackages, true,getActivity());
			fragments.add(secondaryArchiveFragment);
        } else {
			mIndicator.setVisibility(View.GONE);
        }
		// Uses the child fragment manager because the grid pages are nested inside this dialog.
		pm = new PagerAdapter(getChildFragmentManager(), fragments);

		awesomePager.setAdapter(pm);
		mIndicator.setViewPager(awesomePager);
		mIndicator.setIndicatorColorResource(R.color.download_button_color);

	}

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        Log.e(TAG, "on cancel");
    }

	/**
	 * Serves the prebuilt grid fragments by position: page i is fragments[i], titled by
	 * CONTENT[i].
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
	 * Implemented by the host to receive the grid position of a chosen or deleted package;
	 * shouldClose carries the grid's autoclose flag.
	 */
	public interface onArchiveListener {

		public void onContentPackageSelected(int itemPostion, boolean shouldClose);

		public void onContentPackageDeleted(int itemPostion);
	}
}
