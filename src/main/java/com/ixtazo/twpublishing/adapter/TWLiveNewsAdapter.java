/*
 * Feeds a list of live news articles and splices one advert row in at position 2 once an advert
 * arrives. The constructor starts the advert request; its success callback sets the loaded flag
 * and calls notifyDataSetChanged, so getCount and getItemViewType add the extra row and getView
 * maps later positions back to article indices. The advert web view and layout are kept in fields
 * when the advert row is first inflated, and the error callback collapses that layout if it
 * exists. Article rows reuse a NewsHolder and load thumbnails through AQuery.
 */
package com.ixtazo.twpublishing.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.IOException;
import java.util.ArrayList;

public class TWLiveNewsAdapter extends ArrayAdapter<TWNewsArticle> {
		Context context;
		int layoutResourceId;
		ArrayList<TWNewsArticle> articles = null;
		
		private Advertise mAdvertise;
		private boolean mAdvertiseLoaded;
		private WebView mAdvertiseWebview;
		private RelativeLayout mMainAdvertiseLayout;
		
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_ADVERTISE = 1;

		public TWLiveNewsAdapter(Context context, int layoutResourceId, ArrayList<TWNewsArticle> articles) {
			super(context, layoutResourceId, articles);			
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.articles = articles;
			getAdvertisement();
		}
		
		@Override
		public int getCount() {
			// Adds one extra row while an advert is loaded and two articles come before its row.
			return articles.size() + (mAdvertiseLoaded && articles.size() >= 2 ? 1 : 0);
		}

		public boolean isAdvertiseLoaded() {
			return mAdvertiseLoaded;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Only position 2 holds the advert. With fewer than two articles getCount adds no row, so
			// position 2 is never reached and the advert is not shown.
			return (position == 2 && mAdvertiseLoaded)  ? TYPE_ADVERTISE : TYPE_ITEM;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		  View row = convertView;
		  NewsHolder holder = null;
		  if(row == null) {
			  // Requires the adapter to be built with an Activity context, since the inflater
			  // comes from the Activity.
			  LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			  if(getItemViewType(position) == TYPE_ITEM) {
				  row = inflater.inflate(layoutResourceId, parent, false);
				  holder = new NewsHolder();
				  holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
				  holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
				  holder.txtSubTitle = (TextView)row.findViewById(R.id.txtSubTitle);
				  row.setTag(holder);
			  } else {
				  row = inflater.inflate(R.layout.livenews_advertise_layout, parent, false);
				  mMainAdvertiseLayout = (RelativeLayout)row.findViewById(R.id.mainAdvertiseLayout);
				  mAdvertiseWebview = (WebView) row.findViewById(R.id.webview);
				  // The advert HTML is loaded only when its row is first inflated; a recycled
				  // advert row keeps the content already in its web view.
				  loadWebAdvertise(mAdvertise);
			  }
		  } else {
			  holder = (NewsHolder)row.getTag();
		  }
		  if(getItemViewType(position) == TYPE_ITEM) {
			  // the advertise row takes position 2, so later articles shift by one
			  if (position > 2 && mAdvertiseLoaded) {
				  position--;
			  }
			  // Example with an advert loaded: list position 3 shows article index 2, and position
			  // 5 shows article index 4.
			  TWNewsArticle article = getItem(position);
			  holder.txtTitle.setText(Html.fromHtml(article.getTitle()));
			  // Publication dates get the suffix " uur"; a missing date leaves the subtitle empty
			  // so recycled rows lose old text.
			  holder.txtSubTitle.setText(article.getPubDate() != null ? article.getPubDate() + " uur" : "");
			  
			  AQuery aq = new AQuery(row);
			  
			  Bitmap placeholder = aq.getCachedImage(R.drawable.placeholder);
			  
			  if (article.isHasImage()) {
				  holder.imgIcon.setVisibility(View.VISIBLE);
				  // Thumbnails are requested from the live-news image base URL, resized on the
				  // server by content id within 290 by 170.
				  String url = TWAppManager.getLiveNewsImageUrl(context) + "imageResize.xhtml?contentID=" + article.getArticleId() + "&maxWidth=290&maxHeight=170";
				  // While the list is flinging fast AQuery asks to delay, so the placeholder is
				  // shown instead of starting a fetch; otherwise the image is fetched with memory
				  // and file caching and fades in.
				  if (aq.shouldDelay(position, row, parent, url)) {
					  aq.id(holder.imgIcon).image(placeholder, 0.75f);
				  } else {
					  aq.id(holder.imgIcon).image(url, true, true, 0, 0, null, AQuery.FADE_IN, 1.f);
				  }
			  } else {
				  aq.id(holder.imgIcon).image(placeholder, 0.75f);
			  }
		}
		  
		  return row;	  
		}
		
		static class NewsHolder {
			ImageView imgIcon;
			TextView txtTitle;
			TextView txtSubTitle;
		}
		
		/**
		 * Requests the live-news advert asynchronously; the list shows no advert row until the
		 * result callback has run.
		 */
		private void getAdvertisement() {
			TWAdvertiseHelper advertiseHelper = new TWAdvertiseHelper(getContext());
			advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
				@Override
				public void onAdvertiseResult(Advertise advertise) {
					mAdvertiseLoaded = true;
					mAdvertise = advertise;
					notifyDataSetChanged();
				}
				
				@Override
				public void onApiException(TWApiException twApiException) {
					if (mMainAdvertiseLayout != null) {
						// On failure the advert layout is shrunk to zero size, but only if its row
						// has already been inflated.
						mMainAdvertiseLayout.setLayoutParams(new AbsListView.LayoutParams(0,0));
					}
				}
			});
			advertiseHelper.getLiveNewsAdvertise();
		}
		
		private void loadWebAdvertise(Advertise advertise) {
			try {
				String template = TWUtils.loadFile("adTemplate.html", false, getContext());
				
				if (advertise.getBodyXhtml() != null) {
					template = template.replace("@AD@", advertise.getBodyXhtml());
					if (mMainAdvertiseLayout != null) {
						mMainAdvertiseLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
						mAdvertiseWebview.loadDataWithBaseURL(null, template, "text/html; charset=utf-8", "UTF-8", null);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
}
