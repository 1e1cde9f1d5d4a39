/*
 * Builds the phone side menu as a dark-themed list and turns row taps into calls on the hosting
 * activity. onActivityCreated fills an FTMenuAdapter with home, category and button rows, plus
 * dividers and a footer. Taps arrive either from the adapter's callback or from onListItemClick,
 * and both go through onMenuItemClicked, which logs an analytics event and dispatches by row
 * position. onAttach requires the activity to implement OnMenuSelectedListener.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.FTMenuAdapter;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class FTPhoneMenuFragment extends ListFragment {

    private static final String TAG = "FTPhoneMenuFragment";

    public interface OnMenuSelectedListener {

        public void openLiveNewsHomeFragment();

        public void openLiveNewsCategory(FTLiveNewsPackage liveNewsPackage);

        public void openReplicaReader();

        public void openArchive();

        public void openSettings();

    }

    public void fireTrackerEvent(String name) {
        // Records the click under category PhoneMenu and action Click, with the row name as the
        // label and a value of 0.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("PhoneMenu", "Click", name,0);
    }

    OnMenuSelectedListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without this callback interface fails at attach time, with a message naming
            // the activity.
            mListener = (OnMenuSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMenuSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater with a dark theme wrapper makes the menu views take that theme,
        // whatever the activity's own theme is.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.Theme_TWPublishing_Dark);
        LayoutInflater myInflater = inflater.cloneInContext(context);

        return myInflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FTMenuAdapter adapter = new FTMenuAdapter(getActivity());
        // Positions reported by the adapter take the same dispatch route as list item clicks.
        adapter.setOnMenuAdapterListener(new FTMenuAdapter.OnMenuAdapterListener() {
            @Override
            public void onPositionClicked(int pos) {
                onMenuItemClicked(pos);
            }
        });
        // The add order fixes the positions that onMenuItemClicked checks: home 0, divider 1,
        // categories 2 to 7, divider 8, newspaper 9, archive 10, settings 11, footer 12. Adding or
        // reordering rows means updating those checks.
        adapter.addHomeItem();
        adapter.addDividerItem();
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(),"POLITICS"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(),"BUSINESS"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(),"CURRENT AFFAIRS"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(),"ART & LIVING"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "INNOVATION"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(),"EDUCATION"));
        adapter.addDividerItem();
        adapter.addButtonItem("NEWSPAPER");
        adapter.addButtonItem("ARCHIVE");
        adapter.addButtonItem("SETTINGS");
        adapter.addEmptyFooter();

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l,v,position,id);

        onMenuItemClicked(position);
    }

    private void onMenuItemClicked(int pos) {
        Log.e(TAG,"list click " + pos);
        // The dividers and the footer (positions 1, 8 and 12) match no branch and are ignored. A
        // tap on row 5, for example, falls in the range 2 to 7 and opens the category the adapter
        // returns for that position.
        if(pos == 0) {
            fireTrackerEvent("Home");
            mListener.openLiveNewsHomeFragment();
        }
        else if(pos >= 2 && pos <= 7) {
            FTMenuAdapter adapter = (FTMenuAdapter)getListAdapter();
            FTLiveNewsPackage liveNewsPackage = adapter.getCategoryForPosition(pos);
            fireTrackerEvent(liveNewsPackage.getPackageName());
            mListener.openLiveNewsCategory(liveNewsPackage);
        }
        else if(pos == 9) {
            fireTrackerEvent("Newspaper");
            mListener.openReplicaReader();
        }
        else if(pos == 10) {
            fireTrackerEvent("Archive");
            mListener.openArchive();
        }
        else if(pos == 11) {
            fireTrackerEvent("Settings");
            mListener.openSettings();
        }
    }
}
