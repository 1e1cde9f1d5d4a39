/*
 * Fills the hybrid reader's bottom bar with one equally weighted indicator view per publication
 * page and highlights the view at the selected position. createViews gets the page list and
 * content package from the parent TWHybridReaderFragment, so it needs the fragment attached as
 * that parent's child and onCreateView already run. updateSelectedPosition records the position,
 * which getCurrentPosition later returns, and swaps background drawables on the existing children.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.view.DSBottomBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom bar of the hybrid reader, with one view per publication page.
 */

public class TWBottomBarFragment extends Fragment implements TWBottomBarInterface {

    /**
     * Null until onCreateView; updateSelectedPosition checks this, but createViews assumes the
     * view already exists.
     */
    private LinearLayout mBottomLayout;
    private List<PublicationPage> mPublicationPagesList;
    /**
     * Last value passed to updateSelectedPosition; 0 before the first call.
     */
    private int mCurrentPosition;

    private static final String TAG = "DSBottomBarFragment";


    public TWBottomBarFragment() {
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.to_bottom_layout, null);

        mBottomLayout = (LinearLayout)v.findViewById(R.id.bottomLayout);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void setBottomBarChangeListener(BottomBarSliderChangeListener listener) {
    }

    @Override
    public void setDownloadFinished(boolean finished) {
    }

    @Override
    public int getCurrentPosition() {

        return mCurrentPosition;
    }

    /**
     * Clears the old children first, so repeated calls rebuild the bar instead of appending to it.
     * With supplements style 2 and supplements available, one extra view is added, so 12 pages
     * give 13 views; with no page list the bar is left empty.
     */
    @Override
    public void createViews() {
        mBottomLayout.removeAllViews();
        mPublicationPagesList = ((TWHybridReaderFragment) this.getParentFragment()).getPublicationPagesList();

        boolean suplAvailable = PublicationHelper.supplementsAvailable((int) ((TWHybridReaderFragment) this.getParentFragment()).getContentPackage().getContentPackageID(), getActivity());

        if (null != mPublicationPagesList) {

            int nums = mPublicationPagesList.size();

           //  if supplements are available, add one more bottom view to the bar
            if(TWAppManager.getSupplementsStyle(this.getActivity()) == 2 && suplAvailable) {
                nums++;
            }

            for (int i = 0; i < nums; i++) {

                DSBottomBarView iView = new DSBottomBarView(getActivity());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // Width WRAP_CONTENT with weight 1 on every child shares the bar's spare width
                // equally among all the views.
                params.weight = (float)1;
                iView.setLayoutParams(params);

                AQuery aQuery = new AQuery(iView);
                aQuery.image(getResources().getDrawable(R.drawable.bottom_view_background));

                mBottomLayout.addView(iView);
            }

            Log.e(TAG,
                    "number of bottom views " + mBottomLayout.getChildCount());
        }



        mBottomLayout.postInvalidate();
    }

    /**
     * Counts pages whose category is exactly "Ad" (case-sensitive) and returns 0 when the page
     * list is not loaded yet; for example pages with categories News, Ad, Ad give 2.
     */
    private int advertisesInSpread() {
        ArrayList<Integer> adPages = new ArrayList<Integer>();

        if (null != mPublicationPagesList) {
            for (int i = 0; i < mPublicationPagesList.size(); i++) {

                if (mPublicationPagesList.get(i).getPageCategory().equals("Ad"))
                    adPages.add(Integer.valueOf(i));
            }
        } else {
            return 0;
        }

        return adPages.size();
    }

    /**
     * Highlights only the child whose index equals position; a position outside the child range,
     * such as -1, leaves every view unselected. Every child is cast to DSBottomBarView.
     */
    @Override
    public void updateSelectedPosition(int position) {

        Log.d(TAG, "updateSelectedPosition " + position);

        mCurrentPosition = position;

        if (null != mBottomLayout) {
            for (int i = 0; i < mBottomLayout.getChildCount(); i++) {
                DSBottomBarView bottomBarView = (DSBottomBarView)mBottomLayout.getChildAt(i);

                if (i == position)
                    bottomBarView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bottom_view_background_selected));
                else
                    bottomBarView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bottom_view_background));
            }
        }
    }

}
