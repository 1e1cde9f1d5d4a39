/*
 * Hosts the phone home screen, whose layout embeds the live-news grid as a child fragment, and
 * records a page view each time the view is created. The inflated view is kept in a static field
 * and reused when inflation fails. update refreshes the embedded grid once it has been found.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class FTPhoneHomeFragment extends Fragment {

    private static final String TAG = "FTPhoneHomeFragment";

    private static View view;
    private FTLiveNewsGridFragment mLiveNewsGridFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The static view may still sit in a parent from an earlier creation, and a view can have
        // only one parent, so it is detached before being returned again.
        if(view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }

        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("PhoneHome");
        try {
            view = inflater.inflate(R.layout.ft_phone_home_layout, container,false);

            mLiveNewsGridFragment = (FTLiveNewsGridFragment)getChildFragmentManager().findFragmentById(R.id.ftLiveNewsFragment);
        } catch (InflateException e) {
             /* layout already inflated, keep the existing view */
        }

        return view;
    }

    public void update() {
        Log.d(TAG,"home fragment update " + mLiveNewsGridFragment);

        // Null when the embedded grid was not found, in which case update does nothing.
        if(mLiveNewsGridFragment != null) {
            mLiveNewsGridFragment.update();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
