package com.ixtazo.twpublishing.ui.to;

import android.widget.Button;

/**
 * The host of the cover home (TWHomeOverlayInternetFragment): it handles the download button and
 * follows the reading preference.
 */
public interface TWCoverLandscapeFragmentInterface {

    /** Hands over the download button, whose click and text the host manages. */
    void setDownloadButton(Button button);

    /** The preferred reader (PDF or tablet optimized) may have changed. */
    void onReadingPreferenceChanged();
}
