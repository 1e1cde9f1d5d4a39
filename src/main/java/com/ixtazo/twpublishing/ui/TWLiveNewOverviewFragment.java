/*
 * Lists live news articles. On a row tap it logs an analytics event and asks the hosting activity
 * to show that article's detail. The adapter is kept in a static field: updateWithArray replaces
 * it, onDestroy clears it, and clicks use it to tell whether an advert row is present.
 */
package com.ixtazo.twpublishing.ui;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.TWLiveNewsAdapter;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

import java.util.ArrayList;

public class TWLiveNewOverviewFragment extends ListFragment {
	
	private static TWLiveNewsAdapter mAdapter;

    private static final String TAG = "TWLiveNewOverviewFragment";

    public void fireTrackerEvent(String hitType) {

        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent(
                "SnelNieuws", "Click", hitType, 0);

    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Needs to be hosted by TWLiveNewsActivity. The advert row at position 2 opens nothing, and
		// the rows below it sit one position after their article.
		super.onListItemClick(l, v, position, id);
		if (mAdapter.isAdvertiseLoaded() && position == 2) {
			return;
		}
		// For example, with an advert loaded, a tap on position 3 opens article 2.
		if (mAdapter.isAdvertiseLoaded() && position > 2) {
			position--;
		}

        fireTrackerEvent("NieuwsDetail");

		((TWLiveNewsActivity) getActivity()).showArticleDetail(position);
	}

	public void updateWithArray(ArrayList<TWNewsArticle> articles) {

		mAdapter = new TWLiveNewsAdapter(getActivity(),
				R.layout.livenews_row_layout, articles);
		setListAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		// The adapter is detached from the list before the static reference is cleared, so no list
		// keeps using an adapter this fragment has dropped.
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}
}
