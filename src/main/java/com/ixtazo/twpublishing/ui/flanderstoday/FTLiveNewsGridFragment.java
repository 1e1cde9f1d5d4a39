/*
 * Shows six fixed live-news categories in a grid and passes taps to the hosting activity. onAttach
 * requires the activity to implement OnLiveNewsGridListener, and onCreateView caches the GridView.
 * update runs from onActivityCreated and can be called again from outside. Each run rebuilds the
 * category list and binds it, together with the latest live-news content package id, into a new
 * adapter. It also installs a click listener that returns the tapped category through the
 * listener.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.FTLiveNewsAdapter;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

import java.util.ArrayList;

public class FTLiveNewsGridFragment extends Fragment {

    protected static final String TAG = "FTLiveNewsGridFragment";

    public interface OnLiveNewsGridListener {
        public void openLiveNewsCategory(FTLiveNewsPackage liveNewsPackage);
    }

    OnLiveNewsGridListener mListener;

    private GridView mGridView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callback fails here, at attach time, with a
            // message naming the activity, rather than later on the first tap.
            mListener = (OnLiveNewsGridListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLiveNewsGridListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ft_livenews_layout, null);

        mGridView = (GridView) rootView.findViewById(R.id.gridview);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        update();
    }

    public void update()
    {
        Log.d(TAG,"update live news grid");
        // Final so the click listener below can capture it; the listener indexes this list by grid
        // position, so it relies on the adapter showing the packages in this same order.
        final ArrayList<FTLiveNewsPackage> liveNewsPackages = new ArrayList<>();
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(),"Politics"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(),"Business"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(),"Current Affairs"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(),"Art & living"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(), "Innovation"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(), "Education"));

        ContentPackage cp = ContentPackageHelper.latestLiveNewsContentPackage(getActivity());

        FTLiveNewsAdapter adapter = new FTLiveNewsAdapter(getActivity());

        // Each call builds a new adapter and replaces both the previous adapter and the previous
        // click listener, so repeated updates do not stack listeners.
        adapter.setSource(liveNewsPackages,(int)cp.getContentPackageID());

        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mListener.openLiveNewsCategory(liveNewsPackages.get(position));
            }
        });
    }
}
