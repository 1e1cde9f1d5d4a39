package com.ixtazo.twpublishing.ui.hybrid;

/**
 * The hybrid reader's bottom bar: one mark per page, the current page highlighted.
 */
public interface TWBottomBarInterface {

    /**
     * Rebuilds the marks from the parent reader's pages.
     */
    void createViews();

    void setBottomBarChangeListener(BottomBarSliderChangeListener listener);

    void setDownloadFinished(boolean finished);

    int getCurrentPosition();

    void updateSelectedPosition(int position);

    /**
     * Told when the user moves the bar to another page.
     */
    interface BottomBarSliderChangeListener {
        void onSliderChanged(int selected);

        void onSliderChangeStart();

        void onSliderChangeStop();
    }
}
