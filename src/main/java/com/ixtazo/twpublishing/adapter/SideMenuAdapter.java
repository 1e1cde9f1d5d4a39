/*
 * Builds the rows of a side-menu list from SideMenuObject items, choosing each row's layout from
 * the item's menuType ordinal. getView sends plain icon-and-text types and headers to inline code,
 * and sends the supplement, last-edition and special-edition types to helpers that build
 * horizontal strips of SideMenuCoverView covers or a single special-edition purchase card. Each
 * strip helper empties and hides the recycled scroll view, fills a new horizontal LinearLayout,
 * then shows it. All cover, card and price taps are forwarded to the one SupplementClickListener
 * installed with setOnSupplementClickListener.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWHorsSerieValidationEnum;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.SideMenuCoverView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SideMenuAdapter extends ArrayAdapter<SideMenuObject> {
	
	private static final String TAG = "SideMenuAdapter";
	private final LayoutInflater mInflater;
	/**
	 * Receives the taps from cover strips and the special-edition card; each
	 * setOnSupplementClickListener call replaces the previous listener.
	 */
	SupplementClickListener mListener;
    Context mContext;

	public SideMenuAdapter(Context context) {
		super(context, R.layout.layout_menu_icon_text);
        this.mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public static class RowViewHolder {
		public LinearLayout mLinearLayout;
		public TextView mTextView;
		public ImageView mImageViewCheck;
        public ImageView mImageViewIcon;
		public HorizontalScrollView mContent;
		public ProgressBar mProgressBar;
        public TextView mTextViewBadge;
	}

	public void setOnSupplementClickListener(
			SupplementClickListener listener) {
		mListener = listener;
	}

	/**
	 * Rows flagged mDisabled report themselves as disabled, so the list does not treat them as
	 * clickable or selectable; getView also greys their text and disables the row layout to match.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !(getItem(position).mDisabled);
	}

	/**
	 * ListView keeps one recycle pool per view type and requires every value from getItemViewType
	 * to be below this count, so every menuType ordinal must stay under 7.
	 */
	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).menuType.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SideMenuObject sideMenuObject = getItem(position);

		// These three types share the icon-and-text layout. Text colour is chosen by precedence:
		// an explicit RGB list (indices 0, 1, 2) wins, then white for headers, then the disabled
		// colour, then the default online colour.
		if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_ONLINE.ordinal() ||
				getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_QUICKLINK.ordinal() ||
                getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_ICON_TEXT.ordinal()
				) {
            if (convertView == null) {
             convertView = mInflater.inflate(R.layout.layout_menu_icon_text, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setTypeface(Typefaces.get(getContext(), mContext.getResources().getString(R.string.default_font)), Typeface.NORMAL);
            textView.setText(sideMenuObject.mTitle);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (sideMenuObject.mTextColor != null) {
                textView.setTextColor(Color.rgb(sideMenuObject.mTextColor.get(0), sideMenuObject.mTextColor.get(1), sideMenuObject.mTextColor.get(2)));
            } else if (sideMenuObject.isHeader) {
                textView.setTextColor(Color.WHITE);
            } else if (sideMenuObject.mDisabled) {
                textView.setTextColor(mContext.getResources().getColor(R.color.sidemenu_disabled_text_color));
            } else {
                textView.setTextColor(mContext.getResources().getColor(R.color.slide_menu_online_text_color));
            }

            // The drawable is the checkmark when checked, else the download icon when not
            // downloaded; a checked item therefore shows the checkmark even if not downloaded.
            // When downloaded and unchecked the old drawable is left in place but hidden below.
            ImageView checkView = (ImageView) convertView.findViewById(R.id.check);
            if (sideMenuObject.mChecked) {
                checkView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.checkmark_icon));
            } else if (!sideMenuObject.isDownloaded) {
                checkView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.download_icon_cell_white));
            }
            // Visibility: disabled rows never show it; undownloaded rows always do; downloaded
            // rows show it only when checked. Example: downloaded, unchecked, enabled gives GONE;
            // not downloaded, enabled gives VISIBLE with the download icon.
            if (sideMenuObject.mDisabled) {
                checkView.setVisibility(View.GONE);
            } else if (!sideMenuObject.isDownloaded) {
                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(sideMenuObject.mChecked ? View.VISIBLE : View.GONE);
            }
            
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            // mImage is treated as a drawable resource id, and only values above 0 count as an
            // icon; otherwise a transparent colour replaces any icon left on a recycled row and
            // the view is hidden.
            imageView.setImageResource(sideMenuObject.mImage > 0 ? sideMenuObject.mImage : android.R.color.transparent);
            imageView.setVisibility(sideMenuObject.mImage > 0 ? View.VISIBLE : View.GONE);
            // setMargins takes pixels, so this is a 5-pixel gap between the icon and the text when
            // an icon is shown, and none without one, also on a recycled row that had one.
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
            relativeLayoutParams.setMargins(sideMenuObject.mImage > 0 ? 5 : 0, 0, 0, 0);
            textView.setLayoutParams(relativeLayoutParams);
            
            LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.layout);
            // A per-item RGB background replaces the selector drawable; items without one get the
            // selector back, so a recycled row never keeps a previous item's colour.
            if (sideMenuObject.mBackgroundColor != null) {
                linearLayout.setBackgroundColor(Color.rgb(sideMenuObject.mBackgroundColor.get(0), sideMenuObject.mBackgroundColor.get(1), sideMenuObject.mBackgroundColor.get(2)));
            } else {
                linearLayout.setBackgroundResource(R.drawable.selector_side_menu_list_element);
            }
            // Keeps the row layout's enabled state in line with isEnabled, so its background
            // selector shows the disabled look.
            linearLayout.setEnabled(!sideMenuObject.mDisabled);
		} else if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_SUPPLEMENT
				.ordinal()) {
			convertView = getSupplementView(sideMenuObject, convertView,
					parent);
		} else if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_LAST_EDITIONS
				.ordinal()) {
			convertView = getLastEditionsView(sideMenuObject, convertView,
					parent);
		} else if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_HEADER
				.ordinal()) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_menu_header, null);
			}
			TextView headerTextView = (TextView) convertView.findViewById(R.id.text);
            headerTextView.setTypeface(Typefaces.get(getContext(), mContext.getResources().getString(R.string.default_font_header)), Typeface.BOLD);

            if(TWAppManager.useUpperCaseSecondCategoryOnSideMenu(getContext())) {
                headerTextView.setText(sideMenuObject.mTitle.toUpperCase());
            } else {
                headerTextView.setText(sideMenuObject.mTitle);
            }
            // Disabled headers take their size from the menu_header_font_size integer resource;
            // enabled headers use a fixed 19sp.
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sideMenuObject.mDisabled ? mContext.getResources().getInteger(R.integer.menu_header_font_size) : 19);

			TextView headerTextViewBadge = (TextView) convertView.findViewById(R.id.badge);
            // The badge shows the count of active supplements, for example 3 shows "3"; a count of
            // 0 or less empties and hides it so a recycled header loses its old badge.
            headerTextViewBadge.setText(sideMenuObject.mActiveSupplements > 0 ? "" + sideMenuObject.mActiveSupplements : "");
            headerTextViewBadge.setVisibility(sideMenuObject.mActiveSupplements > 0 ? View.VISIBLE : View.GONE);
        } else if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_SPECIAL_EDITION.ordinal()) {
			// With INAPP validation and at least one special-edition package, the purchase card
			// for the first package is shown; any other setting, or an empty list, falls back to
			// the subscription cover strip.
			if (TWAppManager.getHorsSerieValidation(mContext) == TWHorsSerieValidationEnum.INAPP) {
                if (sideMenuObject.mSpecialEditionContentPackage.size() > 0) {
                    convertView = getSpecialEditionInAppView(sideMenuObject, convertView, parent);
                } else {
                    convertView = getSpecialEditionSubscriptionView(sideMenuObject, convertView, parent);
                }
			} else {
				convertView = getSpecialEditionSubscriptionView(sideMenuObject, convertView, parent);
			}
			
		}

		// Guarantees a non-null view for any menu type not handled above by falling back to the
		// icon-and-text layout.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_icon_text, null);
		}
		
		return convertView;
	}

	/**
	 * Builds the special-edition cover strip: one cover per content package, labelled by name or
	 * by formatted publication date depending on the special-edition label setting, with tapping a
	 * cover reporting that package.
	 */
	private View getSpecialEditionSubscriptionView(
			final SideMenuObject sideMenuObject, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_supplements, null);
		}
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) convertView.findViewById(R.id.horizontalScrollView);
		// Returning false leaves every touch unconsumed, so the scroll view still scrolls and the
		// covers still receive clicks; setting it also replaces any listener left on a recycled
		// row.
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
		// A recycled row still holds the previous item's strip, so it is emptied and hidden first;
		// it stays hidden when the list is null, while an empty list yields a visible but empty
		// strip.
		horizontalScrollView.removeAllViews();
		horizontalScrollView.setVisibility(View.GONE);

		if (sideMenuObject.mSpecialEditionContentPackage != null) {
			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.BOTTOM);
				for (int i = 0; i < sideMenuObject.mSpecialEditionContentPackage.size(); i++) {
					final ContentPackage contentPackage = sideMenuObject.mSpecialEditionContentPackage.get(i);
					final String label;
					if(TWAppManager.useNameAsLabelSpecialEdition(mContext)) {
						label = contentPackage.getContentPackageName();
					} else {
						label = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), getContext().getString(R.string.archive_date_format), mContext);
					}
					final String imageUrl = "file://" + TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int) contentPackage.getContentPackageID(), getContext());
					boolean unread = !contentPackage.getContentPackageDownloaded();
					final SideMenuCoverView sideMenuCoverView = new SideMenuCoverView(getContext());
					sideMenuCoverView.init(label, imageUrl, unread, false);
					sideMenuCoverView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onContentPackageClicked(contentPackage);
							}
						}
					});

					linearLayout.addView(sideMenuCoverView);
				}
			horizontalScrollView.addView(linearLayout);
			horizontalScrollView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Builds the supplement strip from two sources: the item's own supplement publications first,
	 * then non-expired shelf publications not already listed. Nothing is shown unless at least one
	 * of the two lists is non-empty.
	 */
	private View getSupplementView(final SideMenuObject sideMenuObject,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_supplements, null);
		}
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) convertView.findViewById(R.id.horizontalScrollView);
		horizontalScrollView.removeAllViews();
		horizontalScrollView.setVisibility(View.GONE);

		if ((sideMenuObject.mSupplements != null && sideMenuObject.mSupplements.size() > 0) || (sideMenuObject.mNonExpiredShelfSupplements != null && sideMenuObject.mNonExpiredShelfSupplements.size() > 0)) {
			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.BOTTOM);
            // Collects the publication ids added from mSupplements so that shelf entries with the
            // same id are skipped; shelf entries are only checked against this set, not against
            // each other.
            Set<Long> supplementPublicationsIds = new HashSet<>();
            if (sideMenuObject.mSupplements != null) {
                for (int i = 0; i < sideMenuObject.mSupplements.size(); i++) {
                    final ContentPackagePublication publication = sideMenuObject.mSupplements.get(i);
                    String label = publication.getPublicationName();
                    final String imageUrl = CoverDownloadService.getCoverDownloadUrl(getContext(), (int) publication.getContentPackageID(), publication.getPublicationThumbnail(), false);
                    boolean unread = !publication.getRead();
                    // A badge appears only for unread publications that are mandatory, or optional
                    // when the app counts optional supplements in badges. Example: an unread
                    // optional supplement with that setting off is drawn as unread but without a
                    // badge.
                    final boolean showBadge = !publication.getRead() && (!publication.getOptional() || TWAppManager.isSupplementBadgeCountsOptionalSupplementToo(getContext()));
                    final SideMenuCoverView sideMenuCoverView = new SideMenuCoverView(getContext());
                    sideMenuCoverView.init(label, imageUrl, unread, showBadge);
                    sideMenuCoverView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Looks up the package's main PDF and tablet-optimised publications to
                            // decide whether the listener should offer a download.
                            ContentPackagePublication publicationPDF = ContentPackageHelper.mainPublicationForContentPackage((int) publication.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, mContext);
                            ContentPackagePublication publicationVersatile = ContentPackageHelper.mainPublicationForContentPackage((int) publication.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mContext);
                            // The prompt is shown unless the PDF is downloaded and the
                            // tablet-optimised version is not. Traces: no PDF gives true; PDF
                            // downloaded, tablet version missing gives false; both downloaded
                            // gives true.
                            boolean showDownloadPrompt = true;
                            if (publicationPDF != null && publicationPDF.getDownloaded()) {
                                showDownloadPrompt = false;
                                if (publicationVersatile != null && publicationVersatile.getDownloaded()) {
                                    showDownloadPrompt = true;
                                }
                            }
                            mListener.onSupplementClicked(publication, showDownloadPrompt);
                        }
                    });

                    linearLayout.addView(sideMenuCoverView);
                    supplementPublicationsIds.add(publication.getPublicationID());
                }
            }
            if (sideMenuObject.mNonExpiredShelfSupplements != null) {
                for (TWNonExpiredShelfPublicationObject nonExpiredPublication : sideMenuObject.mNonExpiredShelfSupplements) {
                    if (!supplementPublicationsIds.contains(nonExpiredPublication.publicationId)) {
                        // A shelf entry with a locally stored publication uses that record;
                        // otherwise a publication is built from the shelf data alone, and the flag
                        // records which case applied for the click handler.
                        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(nonExpiredPublication.publicationId, mContext);
                        boolean wasAlreadyDownloaded = publication != null;
                        if (!wasAlreadyDownloaded) {
                            publication = PublicationHelper.getContentPackagePublicationFromNonExpiredShelfPublicationObject(nonExpiredPublication);
                        }
                        final ContentPackagePublication finalPublication = publication;
                        final boolean finalWasAlreadyDownloaded = wasAlreadyDownloaded;
                        String label = publication.getPublicationName();
                        final String imageUrl = CoverDownloadService.getCoverDownloadUrl(getContext(), (int) publication.getContentPackageID(), publication.getPublicationThumbnail(), false);
                        boolean unread = !publication.getRead();
                        final boolean showBadge = !publication.getRead() && (!publication.getOptional() || TWAppManager.isSupplementBadgeCountsOptionalSupplementToo(getContext()));
                        final SideMenuCoverView sideMenuCoverView = new SideMenuCoverView(getContext());
                        sideMenuCoverView.init(label, imageUrl, unread, showBadge);
                        sideMenuCoverView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // A locally known publication is passed straight to the listener
                                // with the download prompt on; otherwise the package's publication
                                // list is fetched first, and only a successful result reaches the
                                // listener, with the prompt off, while errors are dropped
                                // silently.
                                if (finalWasAlreadyDownloaded) {
                                    mListener.onSupplementClicked(finalPublication, true);
                                } else {
                                    TWDownloadHelper downloadHelper = new TWDownloadHelper(mContext);
                                    downloadHelper.setOnDownloadContentPackagePublicationListener(new TWDownloadHelper.onDownloadContentPackagePublicationListener() {
                                        @Override
                                        public void result(ContentPackagePublication contentPackagePublication, boolean isInApp) {
                                            mListener.onSupplementClicked(contentPackagePublication, false);
                                        }

                                        @Override
                                        public void error(ContentPackagePublication contentPackagePublication, TWApiException exception) {
                                        }
                                    });
                                    downloadHelper.downloadOnlyPublicationList((int) finalPublication.getContentPackageID());
                                }
                            }
                        });

                        linearLayout.addView(sideMenuCoverView);
                    }
                }
            }
			horizontalScrollView.addView(linearLayout);
			horizontalScrollView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Builds the last-editions cover strip the same way as the special-edition subscription strip,
	 * but from mContentPackages and choosing name or date labels by the general label setting.
	 */
	private View getLastEditionsView(final SideMenuObject sideMenuObject,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_supplements, null);
		}
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) convertView.findViewById(R.id.horizontalScrollView);
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		horizontalScrollView.removeAllViews();
		horizontalScrollView.setVisibility(View.GONE);
		
		if (sideMenuObject.mContentPackages != null) {
			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.BOTTOM);
				for (int i = 0; i < sideMenuObject.mContentPackages.size(); i++) {
					final ContentPackage contentPackage = sideMenuObject.mContentPackages.get(i);
					final String label;
					if(TWAppManager.useNameAsLabel(mContext)) {
						label = contentPackage.getContentPackageName();
					} else {
						label = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), getContext().getString(R.string.archive_date_format), mContext);
					}
					final String imageUrl = "file://" + TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int) contentPackage.getContentPackageID(), getContext());
					boolean unread = !contentPackage.getContentPackageDownloaded();
					final SideMenuCoverView sideMenuCoverView = new SideMenuCoverView(getContext());
					sideMenuCoverView.init(label, imageUrl, unread, false);
					sideMenuCoverView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onContentPackageClicked(contentPackage);
							}
						}
					});

					linearLayout.addView(sideMenuCoverView);
				}
			horizontalScrollView.addView(linearLayout);
			horizontalScrollView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Fills the special-edition purchase card for the first package only: a label, a cover that
	 * reports the package when tapped, and a price or read button.
	 */
	private View getSpecialEditionInAppView(final SideMenuObject sideMenuObject, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_special_edition, null);
		}

		final ContentPackage contentPackage = sideMenuObject.mSpecialEditionContentPackage.get(0);
		
		TextView textViewSpecialEditionDate = (TextView) convertView.findViewById(R.id.txtSpecialEditionDate);
		Typeface typeface = Typefaces.get(getContext(), mContext.getResources().getString(R.string.default_font));
		textViewSpecialEditionDate.setTypeface(typeface);
		
		if (TWAppManager.useNameAsLabel(mContext)) {
			textViewSpecialEditionDate.setText(contentPackage.getContentPackageName());
		} else {
			textViewSpecialEditionDate.setText(ContentPackageHelper.getFormattedPubicationDate(mContext, contentPackage.getContentPackagePublicationDate(), true));
		}
		ImageView imageViewSpecialEdition = (ImageView) convertView.findViewById(R.id.imgSpecialEdition);
		imageViewSpecialEdition.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onSpecialContentPackageClicked(contentPackage);
				}
			}
		});
		
		// A target height of 0 makes Picasso scale the local small thumbnail to the layout width
		// while keeping its aspect ratio.
		File coverPreviewPath = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int)contentPackage.getContentPackageID(), mContext);
		int width = imageViewSpecialEdition.getLayoutParams().width;
		Picasso.with(mContext).load(coverPreviewPath).resize(width,0).into(imageViewSpecialEdition);
		
		Button buttonSellPrice = (Button) convertView.findViewById(R.id.btnSpecialEditionPrice);
		// The stored price text is parsed as a float and formatted with two decimals in the
		// default locale, for example "4.5" becomes "4.50", or "4,50" where the comma is the
		// decimal mark.
		float price = Float.parseFloat(contentPackage.getContentPackagePrice());
		buttonSellPrice.setTypeface(typeface);
		
		// Downloaded packages show the read label instead of a price; Html.fromHtml lets the
		// configured currency symbol, placed before or after the amount, be given as an HTML
		// entity.
		if (contentPackage.getContentPackageDownloaded()) {
			buttonSellPrice.setText(R.string.read);
		} else {
			if (TWAppManager.hasEuroSignBeforePrice(mContext)) {				
				buttonSellPrice.setText(Html.fromHtml(TWAppManager.getBeforeCurrencySymbol(mContext) + String.format("%.2f", price)));
			} else {
				buttonSellPrice.setText(Html.fromHtml(String.format("%.2f", price) + TWAppManager.getAfterCurrencySymbol(mContext)));
			}
		}
		// The button reports the same price callback whether it shows a price or the read label;
		// the listener has to tell the two cases apart.
		buttonSellPrice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onSpecialContentPackagePriceClicked(contentPackage);
				}
			}
		});
		
		return convertView;
	}

	static public interface SupplementClickListener {
		public void onSupplementClicked(ContentPackagePublication publication, boolean showDownloadPrompt);
        public void onSupplementClicked(ContentPackagePublication publication);
        public void onContentPackageClicked(ContentPackage contentPackage);
		public void onSpecialContentPackageClicked(ContentPackage contentPackage);
		public void onSpecialContentPackagePriceClicked(ContentPackage contentPackage);
	}
}
