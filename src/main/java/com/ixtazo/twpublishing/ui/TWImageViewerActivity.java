/*
 * Shows a swipeable, zoomable full-screen gallery of content items. onCreate copies the item list,
 * the opening index and the source flags from the intent extras into static fields, which the
 * static adapter and fragment classes read. Each pager page is an ImageFragment that loads its
 * picture with Picasso, either from the item URL or from a local file picked by those flags, and
 * wraps it in a PhotoViewAttacher. Zooming away from scale 1 hides the caption and, through
 * hideScrollIndicator, the page dots. Taps at scale 1, or on the background, set RESULT_CLOSE and
 * finish without animation.
 */
package com.ixtazo.twpublishing.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.HackyViewPager;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class TWImageViewerActivity extends FragmentActivity implements View.OnTouchListener, Handler.Callback {

    /**
     * Also used as the log tag by the nested adapter and fragment classes.
     */
    private static final String TAG = "TWImageViewerActivity";

    /**
     * onCreate reads these extras. CONTENTPACKAGE_ID is read only when FROM_PDF is false, and an
     * OPEN_INDEX of -1 is treated as 0.
     */
    public static final String CONTENTPACKAGE_ID = "contentpackage_id";
    public static final String FROM_PDF = "from_pdf";
    public static final String FROM_NIGHT_EDITION = "from_nightedition";
    public static final String IMAGES = "images";
    public static final String OPEN_INDEX = "open_index";
    public static final String OPEN_LANDSCAPE = "open_landscape";

    /**
     * RESULT_CLOSE is the result set on each close path here: a background click in the activity
     * and the fragment taps that call finishActivity.
     */
    public static final int REQUEST_IMAGEVIEWER = 1000;
    public static final int RESULT_CLOSE = 1001;

    /**
     * These are static so the static nested classes can read them without an activity reference.
     * All instances share them, and each onCreate that has extras overwrites them.
     */
    private static boolean mOpenLandscape;
    public static boolean mFromPdf;
    public static boolean mFromNightEdition;
    private static int contentPackageId;
    private HackyViewPager mViewPager;
    private static ArrayList<TWContentItem> mContentItems;
    private CirclePageIndicator mIndicator;
    private boolean mCaptionHidden;
    private final Handler handler = new Handler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageviewer_layout);

        if (!TWAppManager.analyticsV2Available(getApplicationContext())) {
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView(
                    "FullScreenImageBrowser");
        }

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        final RelativeLayout imageViewerLayout = (RelativeLayout) findViewById(R.id.imageViewerLayout);
        // A click on the layout around the pager closes the viewer.
        imageViewerLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setResult(RESULT_CLOSE);
                finish();
                // Called right after finish() with 0 and 0 so the viewer closes with no exit
                // animation.
                overridePendingTransition(0, 0);
            }
        });


        mViewPager = (HackyViewPager) findViewById(R.id.imageViewPager);

        // Keeps one page on each side of the current one alive. Pages further away are destroyed,
        // which runs the adapter's destroyItem and clears their reference map entries.
        mViewPager.setOffscreenPageLimit(1);

        int openIndex = 0;
        if (getIntent().getExtras() != null) {
            // The list comes back from the extras as a Serializable and is cast unchecked to the
            // list type.
            mContentItems = (ArrayList<TWContentItem>) getIntent().getExtras().getSerializable(IMAGES);
            mFromPdf = getIntent().getExtras().getBoolean(FROM_PDF);
            mFromNightEdition = getIntent().getExtras().getBoolean(FROM_NIGHT_EDITION);
            mOpenLandscape = getIntent().getExtras().getBoolean(OPEN_LANDSCAPE);
            // For PDF sources the package id is not read, and the static keeps its earlier value.
            // The fragment uses the id only when the source is neither PDF nor night edition.
            if (!mFromPdf) {
                contentPackageId = getIntent().getExtras().getInt(CONTENTPACKAGE_ID);
            }
            openIndex = getIntent().getExtras().getInt(OPEN_INDEX);
            // -1 opens the first page.
            if (openIndex == -1)
                openIndex = 0;
        }

        DSImageAdapter adapter = new DSImageAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(adapter);

        // The indicator is given the opening index so its highlighted dot already matches the page
        // the pager is moved to below.
        mIndicator.setViewPager(mViewPager, openIndex);

        if (mContentItems != null && mContentItems.size() == 1) {
            mIndicator.setVisibility(View.GONE);
        }

        final int index = openIndex;
        // The jump runs from a posted Runnable, after onCreate has returned and the adapter is
        // attached. It uses no smooth scroll, so the first page is not shown sliding past.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(index, false);
            }
        });

        // API 14 and up dims the system bars with the low-profile flag. Older Honeycomb devices
        // fall back to STATUS_BAR_HIDDEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (TWUtils.hasHoneycomb()) {
            mViewPager.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        }

    }

    /**
     * Handles the on resume
     */
    @Override
    public void onResume() {
        super.onResume();

        TWApplication application = (TWApplication) getApplication();
        // When the application reports it came back from the background, a refresh broadcast with
        // the app's filter action goes out before the transition timer is stopped.
        if (application.wasInBackground) {
            Log.d(TAG, "APP WAS IN BACKGROUND!!");
            Intent intent = new Intent();
            intent.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
            sendBroadcast(intent);
        }

        // Pairs with startActivityTransitionTimer in onPause.
        application.stopActivityTransitionTimer();
        // Tablets always get the full sensor. A phone changes orientation only when a custom image
        // orientation is configured; otherwise no orientation is requested here. On a phone where
        // isHoneycombTablet is true, the flags are checked in this order: PDF, then landscape,
        // then night edition. For example, night edition with the other two false gives sensor
        // portrait, and no flags at all gives sensor landscape.
        if (!TWUtils.isTablet(getApplicationContext())) {
            if (TWAppManager.hasCustomImageDisplayOrientation(getApplicationContext())) {

                if (TWUtils.isHoneycombTablet(this)) {
                    if (TWImageViewerActivity.mFromPdf) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    } else if (TWImageViewerActivity.mOpenLandscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (TWImageViewerActivity.mFromNightEdition) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DSImageAdapter adapter = (DSImageAdapter) mViewPager.getAdapter();

        mViewPager.getCurrentItem();

    }

    /**
     * Handles the on pause
     */
    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    private static final int CLICK_ON_WEBVIEW = 1;
    private static final int CLICK_ON_URL = 2;

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Builds one ImageFragment per item in the static mContentItems list. It keeps the pages
     * currently in use in mPageReferenceMap, keyed by position, so getFragment can reach them.
     */
    public static class DSImageAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

        @Override
		public int getCount() {
			// The count is the size of the static list, so the list must be set before the pager
			// first asks for it.
			return mContentItems.size();
		}

        /**
         * Filled in getItem and emptied in both destroyItem overloads, so it holds only the pages
         * currently instantiated.
         */
        SparseArray<ImageFragment> mPageReferenceMap = new SparseArray<ImageFragment>();

		public DSImageAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {

		    // The item travels in the fragment's arguments, so the fragment can rebuild its page
		    // after the system recreates it.
		    ImageFragment fragment = ImageFragment.newInstance(mContentItems.get(position));
            mPageReferenceMap.put(position, fragment);
            return fragment;

		}

        public ImageFragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The superclass detaches the page first. The fragment is then also removed in a
			// separate transaction on its own FragmentManager; commit() schedules this removal
			// rather than running it at once.
			super.destroyItem(container, position, object);

            Log.d(TAG, "destroyItem group " + position);
            Log.d(TAG, "destroyItem mPageReferenceMap " + mPageReferenceMap);

            mPageReferenceMap.remove(position);
            if (position <= getCount()) {
                Log.e(TAG, "remove fragment " + position);
                FragmentManager manager = ((Fragment) object).getFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commit();
            }
		}

        @Override
        public void destroyItem(View container, int position, Object object) {
            Log.d(TAG, "destroyItem " + position);
            mPageReferenceMap.remove(position);
        }

        @Override
        public int getIconResId(int index) {
            return R.drawable.image_indicator;
        }
	}

	/**
	 * Shows a single item: it loads the image, sets up zoom and tap handling through
	 * PhotoViewAttacher, and fills an HTML caption. It calls back to the activity to hide or show
	 * the page dots.
	 */
	public static class ImageFragment extends Fragment {

        private static final int MAX_NUM_RETRIES = 3;
        private int retryCount = 0;

        private static final String PICTURE_INFO = "picture_info";

        private PhotoView imageView;
        private ProgressBar progressSpinner;

        private TextView captionTextView;
        private RelativeLayout mLayoutCaption;
        private boolean mFullCaptionShowed;
        private Picasso mPicasso;

        /**
         * On success the attacher is updated so its zoom matrix fits the drawable that just
         * arrived. On error the failure is only logged, and the view keeps whatever it showed
         * before.
         */
        private com.squareup.picasso.Callback.EmptyCallback imageLoadFinished = new com.squareup.picasso.Callback.EmptyCallback() {

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d(TAG, "image loaded!");
                // mAttacher is assigned only after into() is called, so this check covers a
                // callback that arrives before the attacher exists.
                if (imageView != null && mAttacher != null) {
                    mAttacher.update();
                }

            }

            @Override
            public void onError() {
                super.onError();
                Log.d(TAG, "image load failed");

            }
        };

		TWContentItem mContentItem;
        PhotoViewAttacher mAttacher;


		static ImageFragment newInstance(TWContentItem item) {
            ImageFragment f = new ImageFragment();
            Bundle args = new Bundle();
            args.putSerializable(PICTURE_INFO, item);
            f.setArguments(args);
            return f;
        }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

            if (TWAppManager.showFullImageViewerCaption(getActivity())) {
                mFullCaptionShowed = true;
            } else {
                mFullCaptionShowed = false;
            }

			// With no arguments, the fragment falls back to an empty item.
			mContentItem = getArguments() != null ? (TWContentItem) getArguments()
					.getSerializable(PICTURE_INFO) : new TWContentItem();
		}

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onPause() {
            super.onPause();

            Log.e(TAG, "pause cancel request!");
            // Pending loads into this page's view are cancelled on pause, so a finished download
            // does not write into a page that is no longer active.
            Picasso.with(getActivity()).cancelRequest(imageView);
            if (mPicasso != null) {
                mPicasso.cancelRequest(imageView);
            }
        }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.picturelayout, container, false);
			final RelativeLayout mainPictureViewLayout = (RelativeLayout) v
					.findViewById(R.id.mainPictureViewLayout);
			mainPictureViewLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finishActivity();
				}
			});

            // Online items load from their URL. All others load from a local file.
            final boolean online = mContentItem.isOnlineImage();

            this.imageView = (PhotoView) v.findViewById(R.id.imageView);

			try {
				if (online) {
                    // skipMemoryCache keeps this large bitmap out of Picasso's memory cache, so
                    // returning to the page decodes it again.
                    Picasso.with(getActivity()).load(mContentItem.getContentItemUrl()).skipMemoryCache().into(imageView, imageLoadFinished);
				} else {
                    // Night edition items use their file name. Non-PDF items use the unpacked
                    // content package folder plus "Image-0-0-<id>.jpg", so id 42 gives
                    // Image-0-0-42.jpg. PDF items use the item's own path.
                    File file;
				    if (mFromNightEdition) {
				        file = new File(mContentItem.getFileName());
                    } else if (!mFromPdf) {
                        File unzipPath = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, getActivity(), false);
                        file = new File(unzipPath, "Image-0-0-" + mContentItem.getContentItemId() + ".jpg");
                    } else {
                        file = new File(mContentItem.getContentItemPath());
                    }

                    Picasso.with(getActivity()).load(file).skipMemoryCache().into(imageView, imageLoadFinished);
                    Log.d(TAG, "loadimage()-> " + Picasso.with(getActivity()).getSnapshot().toString());
                }

                imageView.setZoomable(true);
                mAttacher = new PhotoViewAttacher(imageView);
                // The maximum zoom comes from app configuration.
                mAttacher.setMaximumScale(TWAppManager.getImageViewerMaxZoomScale(getActivity()));

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            finishActivity();
                        }
                    }
                });

                // Any scale other than exactly 1.0 hides the caption and the page dots, and
                // returning to 1.0 shows them again.
                mAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                    @Override
                    public void onMatrixChanged(RectF rect) {
                        Log.e(TAG, "matrix changed " + rect + " zoom scale " + mAttacher.getScale());
                        if (mAttacher.getScale() != 1.0D) {
                            hideCaption(true);
                        } else {
                            hideCaption(false);
                        }
                    }
                });

                // When zoomed, a tap on the photo animates back to scale 1. Only a tap at scale 1
                // closes the viewer.
                mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (mAttacher.getScale() != 1.0D) {
                            mAttacher.setScale(1.0F, true);
                        } else {
                            // The tap listener may still fire after the fragment is detached
                            if (getActivity() != null) {
                                finishActivity();
                            }
                        }
                    }
                });

                // A tap outside the photo's drawn bounds always closes the viewer.
                mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        if (getActivity() != null) {
                            finishActivity();
                        }
                    }
                });

			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError here is only printed, so the caption is still set up. If the
				// error is thrown before the attacher line, mAttacher stays null.
				e.printStackTrace();
			}

            captionTextView = (TextView) v.findViewById(R.id.captionTextView);
            // Captions that do not fit are cut off with an ellipsis at the end.
            captionTextView.setEllipsize(TextUtils.TruncateAt.END);
            // The caption is parsed as HTML. If there is none, the text from the layout is kept.
            if (mContentItem.getHtmlText() != null) {
                captionTextView.setText(Html.fromHtml(mContentItem.getHtmlText()));
            }

            mLayoutCaption = (RelativeLayout) v.findViewById(R.id.layoutCaption);


			return v;
		}

		/**
		 * Uses the same close path as the activity's background click. It needs an attached
		 * activity, which is why the tap callbacks check getActivity() before calling it.
		 */
		protected void finishActivity() {

            getActivity().setResult(RESULT_CLOSE);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }


        /**
         * Counts the lines the text takes up at the given text size and width.
         */
        public static int neededLines(TextPaint paint, String source, float textSize, int width) {
            if (TextUtils.isEmpty(source)) {
                return 0;
            }

            // The paint is copied before its size is changed, so the caller's paint keeps its own
            // size. The layout uses a 1x line spacing multiplier, no extra spacing and no font
            // padding. An empty or null source returns 0 without measuring.
            TextPaint newTextPAint = new TextPaint();
            newTextPAint.set(paint);
            newTextPAint.setTextSize(textSize);

            StaticLayout layout = new StaticLayout(source, newTextPAint, width, Layout.Alignment.ALIGN_NORMAL, 1,
                    0, false);
            return layout.getLineCount();
        }

        private void hideCaption(final boolean animateHide) {

            // true sets the caption GONE and false sets it VISIBLE, with no animation either way.
            // The activity's page dots follow the same flag.
            if (animateHide) {
                mLayoutCaption.setVisibility(View.GONE);
            } else {
                mLayoutCaption.setVisibility(View.VISIBLE);
            }

            TWImageViewerActivity activity = (TWImageViewerActivity) getActivity();
            if (activity != null) {
                activity.hideScrollIndicator(animateHide);
            }

		}
    }

    public void hideScrollIndicator(boolean hide) {

        Log.e(TAG, "hideScrollIndicator " + hide);

        // With a single item the dots stay hidden whatever is passed in, matching onCreate.
        if (mContentItems != null && mContentItems.size() == 1) {
            mIndicator.setVisibility(View.GONE);
        } else {
            mIndicator.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }


}
