package com.ixtazo.twpublishing.ui.hybrid;

import android.os.Bundle;
import android.webkit.WebView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;

/**
 * The NextGen (HTML) reader inside the hybrid reader: the HtmlFragment of a content package's
 * tablet-optimized publication, without its cover. The hybrid reader moves it to a page through
 * the static moveToPage, which reaches the instance whose view is shown.
 */
public class TWHtmlReaderFragment extends HtmlFragment {

    private static TWHtmlReaderFragment sShown;

    public static TWHtmlReaderFragment newInsance(long contentPackageId) {
        TWHtmlReaderFragment fragment = new TWHtmlReaderFragment();
        Bundle args = new Bundle();
        args.putInt(HTML_CONTENTPACKAGE_ID, (int) contentPackageId);
        args.putBoolean(HTML_SHOW_COVER, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the page at this index of the publication in the reader on screen, if one is shown.
     */
    public static void moveToPage(int pageIndex) {
        if (sShown != null && sShown.getView() != null) {
            WebView webView = (WebView) sShown.getView().findViewById(R.id.htmlWebview);
            webView.loadUrl("javascript:app.state.set('currentPage', " + pageIndex + ")");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page needs the publication: the package's tablet-optimized one.
        if (getArguments().getInt(HTML_PUBLICATION_ID) == 0) {
            getArguments().putInt(HTML_PUBLICATION_ID, PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(getActivity(), getArguments().getInt(HTML_CONTENTPACKAGE_ID)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sShown = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sShown == this) {
            sShown = null;
        }
    }
}
