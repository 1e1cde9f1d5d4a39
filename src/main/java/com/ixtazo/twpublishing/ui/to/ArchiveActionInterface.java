package com.ixtazo.twpublishing.ui.to;

/**
 * Implemented by the parent fragment of the archive grid pages (TWArchiveGridFragment), which
 * report what the user did with a content package of their grid.
 */
public interface ArchiveActionInterface {

    /**
     * @param position  the package's position in the page's grid
     * @param autoclose true when the package was opened in the reader (the archive may close),
     *                  false when its download started
     */
    void onContentPackageSelected(int position, boolean autoclose);

    /**
     * @param position the package's position in the page's grid before it was deleted
     */
    void onContentPackageDeleted(int position);
}
