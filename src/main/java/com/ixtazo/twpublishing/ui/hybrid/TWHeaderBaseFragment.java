/*
 * Base header fragment for a reader screen: it holds the header views (download progress bar,
 * percentage text, category strip and switch button) and gives default behavior for download
 * progress, switch-button visibility and category highlighting. None of the view fields are
 * assigned here, so the methods that use them rely on a subclass setting them first.
 * selectCategory records the chosen section and restyles every child of linLayout as selected or
 * unselected. setupBackground, changeSwitchButtonImage, updatePageModeButton, createCategories and
 * updateForOrientation are empty hooks for subclasses to override.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.utils.Typefaces;

public class TWHeaderBaseFragment extends Fragment {
    //intents
    public static final String ACTION_UPDATE_SUPPLEMENTS_BUTTON_BADGE = "udpate_supplements_button_badge";

    //log tag
    private static final String TAG = "TWHeaderBaseFragment";

    //header view objects
    protected ProgressBar progressDownload;
    protected TextView txtProgressDownload;
    protected LinearLayout linLayout;
    protected LinearLayout progressLayout;
    protected ImageButton btnSwitchNewspaper;

    /**
     * Last section passed to selectCategory(String, boolean); it is null until the first call and
     * is not cleared by unSelectedAllCategories.
     */
    private String mCurrentCategory;

    public String getCurrentCategory() {
        return mCurrentCategory;
    }

    /**
     * Show progress bar for files download
     *
     * @param show
     */
    public void showDownloadProgress(boolean show) {

        // The maximum is fixed at 100 so that the value passed to updateProgress is read as a
        // percentage; the switch button is hidden while progress shows and restored when it is
        // hidden.
        if (show) {
            progressLayout.setVisibility(View.VISIBLE);
            progressDownload.setMax(100);
            btnSwitchNewspaper.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.GONE);
            btnSwitchNewspaper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update download progress bar
     *
     * @param percentage
     */
    public void updateProgress(int percentage) {
        // The switch button is hidden again here as well, so an update made without
        // showDownloadProgress(true) still hides it; the value is not clamped, so 45 shows as
        // "45%".
        btnSwitchNewspaper.setVisibility(View.GONE);
        progressDownload.setProgress(percentage);
        txtProgressDownload.setText(percentage + "%");
    }

    public void selectCategory(String section) {
        selectCategory(section, false);
    }

    /**
     * Select view associated to the given section in the categories
     *
     * @param section
     */
    public void selectCategory(String section, boolean userSelected) {
        Log.d(TAG, "selectCategory " + section);

        // Save category
        mCurrentCategory = section;

        // Only the first child whose text matches (ignoring case) is styled as selected; later
        // children with the same text match too, but they get neither the selected nor the
        // unselected styling.
        boolean found = false;
        for (int j = 0; j < linLayout.getChildCount(); j++) {
            // Every child is cast to TextView, so any other view type in the strip throws
            // ClassCastException.
            TextView t = (TextView) linLayout.getChildAt(j);
            if (t.getText().toString().equalsIgnoreCase(section)) {
                if (!found) {
                    // Header selection depending of the mode
                    t.setTextAppearance(getActivity(), R.style.CategorySelectedTextViewStyle);
                    t.setTypeface(
                            Typefaces.get(getActivity(), getActivity().getString(R.string.category_selected_font)));
                    setupBackground(t, true);
                    found = true;
                }
            } else {
                t.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
                t.setTypeface(
                        Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font)));
                t.setSelected(false);
                setupBackground(t, false);
            }
        }

    }

    /**
     * Called with each restyled child and whether it is the selected one; the default does
     * nothing.
     */
    protected void setupBackground(TextView textView, boolean isSelected) {
        // Default
    }

    public void changeSwitchButtonImage(boolean isSelected) {
        //Default
    }

    /**
     * Show/Hide the switch button
     *
     * @param isVisible
     */
    public void showSwitchButton(boolean isVisible) {
        if (isVisible)
            btnSwitchNewspaper.setVisibility(View.VISIBLE);
        else
            btnSwitchNewspaper.setVisibility(View.GONE);

        btnSwitchNewspaper.invalidate();
    }

    /**
     * Unlike selectCategory, this neither clears mCurrentCategory nor calls setupBackground, so
     * backgrounds set by the last selection stay in place.
     */
    public void unSelectedAllCategories() {
        Log.e(TAG, "UNSELECT ALL CATEGORIES!!");
        for (int j = 0; j < linLayout.getChildCount(); j++) {
            TextView t = (TextView) linLayout.getChildAt(j);
            // Header selection depending of the mode
            t.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
            t.setTypeface(
                    Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font)));
            t.setSelected(false);
        }
    }

    public void updatePageModeButton(int zoomMode) {
        //Default
    }

    /**
     * Creates the categories from the publication pages
     */
    public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {
        //Default
    }

    public void updateForOrientation(int orientation) {
        //Default
    }
}
