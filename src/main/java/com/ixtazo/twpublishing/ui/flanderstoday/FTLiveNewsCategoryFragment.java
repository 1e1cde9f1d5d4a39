/*
 * Replaces this fragment's own container with an HtmlFragment that shows the newest live-news
 * content package. onCreateView supplies the empty container layout, and onActivityCreated then
 * calls setupReaderFragment, which resolves the package and publication ids, packs them into
 * arguments and commits a fade replace transaction.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;

public class FTLiveNewsCategoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fragment_container, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called here, after onCreateView, so the inflated container view already exists when the
        // replace transaction runs.
        setupReaderFragment();
    }

    public void setupReaderFragment()
    {
        // The package id is narrowed from long to int because the publication lookup and the
        // HtmlFragment arguments take int values.
        int contentPackageId = (int)ContentPackageHelper.latestLiveNewsContentPackage(getActivity()).getContentPackageID();
        int publicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(getActivity(), contentPackageId);

        Bundle args = new Bundle();

        // The embedded reader opens straight to content, with no cover page and no download
        // button.
        args.putBoolean(HtmlFragment.HTML_SHOW_COVER, false);
        args.putInt(HtmlFragment.HTML_CONTENTPACKAGE_ID,contentPackageId);
        args.putInt(HtmlFragment.HTML_PUBLICATION_ID,publicationId);
        args.putBoolean(HtmlFragment.HTML_SHOW_DOWNLOAD_BUTTON, false);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        HtmlFragment htmlFragment = new HtmlFragment();
        htmlFragment.setArguments(args);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.replace(R.id.fragment_container, htmlFragment, "test");
        transaction.commit();
    }
}
