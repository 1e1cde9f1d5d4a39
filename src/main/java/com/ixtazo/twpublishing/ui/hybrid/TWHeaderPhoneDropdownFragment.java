/*
 * Phone header that shows the publication's categories in a dropdown spinner instead of the strip.
 * createCategories reads the publication from the parent TWHybridReaderFragment and collects one
 * section per page category. A main publication then gets its supplements and shelf publications,
 * and any other publication gets a link back to the main one. The result fills mMoreCategories,
 * which backs the spinner. A choice in the spinner is sent to the parent's categoryClicked, while
 * selectCategory moves the spinner from code; two flags tell these apart so that a move made from
 * code does not reload pages. The parent fragment is cast to TWHybridReaderFragment throughout, so
 * the fragment must be hosted as its child.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWSpinnerWithIconDropdownAdapter;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.api.model.TWSection;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.UiHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.view.TWWrappedDefaultSpinner;

import java.util.ArrayList;
import java.util.List;

public class TWHeaderPhoneDropdownFragment extends TWHeaderBaseFragment {

    //log tag
    private static final String TAG = "TWHeaderPhoneDropdownFragment";

    protected float categoriesWidth;

    /**
     * True when the publication type is "main" and either its position is 1 or its title format is
     * "tabletoptimized"; it decides whether supplements are listed and is also passed to the
     * spinner adapter.
     */
    private boolean isMain;

    private ContentPackage mContentPackage;

    //All sections
    private List<TWSection> sectionsList;
    /**
     * Holds page numbers in the same order as the page categories in sectionsList; entries
     * appended later have no page number here.
     */
    private List<String> sectionsPageNumbers;
    private ArrayList<TWSpinnerMenuItem> mMoreCategories;

    // Top navbar title
    private TextView topNavTitle;

    //More Spinner
    private TWWrappedDefaultSpinner mSpinnerMore;
    /**
     * mSpinnerCategorySelected is set when the selection is changed from code and
     * mSelectionWasByUser is set by a touch on the spinner; onItemSelected reads both and then
     * clears them.
     */
    private boolean mSpinnerCategorySelected;
    private boolean mSelectionWasByUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.to_header_phone_dropdown_layout, null);
        linLayout = (LinearLayout) v.findViewById(R.id.catLayout);

        // If the resource id field is absent at runtime, the error is caught and topNavTitle stays
        // null, which createCategories checks.
        try {
            topNavTitle = (TextView) v.findViewById(R.id.topNavTitle);
        } catch (NoSuchFieldError error) {
            Log.e(TAG, "topNavTitle not found!");
        }

        mSpinnerMore = (TWWrappedDefaultSpinner) v.findViewById(R.id.spinnerMore);
        UiHelper.extendTouchAreaToRight(v, mSpinnerMore, 50);
        // These views are looked up in the activity rather than in v, so the touch area is only
        // widened when the activity layout contains both.
        View headerRootLayout = getActivity().findViewById(R.id.rootHeaderPhoneDropdownLayout);
        View headerUpButton = getActivity().findViewById(R.id.imgHomeUpIndicator);
        if (headerRootLayout != null && headerUpButton != null) {
            UiHelper.extendTouchAreaAround(headerRootLayout, headerUpButton, 50);
        }
        return v;
    }

    @Override
    public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {
        // Each early return leaves the existing categories as they are: when there is no parent,
        // when there is no publication or its id is 0, or when there is no content package.
        if (getParentFragment() == null)
            return;
        long publicationID = ((TWHybridReaderFragment) getParentFragment()).getPublication() == null ? 0 : ((TWHybridReaderFragment) getParentFragment()).getPublication().getPublicationID();
        if (publicationID == 0)
            return;

        mContentPackage = ((TWHybridReaderFragment) getParentFragment()).getContentPackage();
        if (mContentPackage == null)
            return;

        // The title uses the package name and falls back to the formatted publication date when
        // the name is null or empty.
        String formattedPublicationDate = mContentPackage.getContentPackageName();
        if (formattedPublicationDate == null || formattedPublicationDate.equals(""))
            formattedPublicationDate = ContentPackageHelper.getFormattedPubicationDate(getActivity(), mContentPackage.getContentPackagePublicationDate(), false);

        if (topNavTitle != null) {

            // Set title
            topNavTitle.setText(formattedPublicationDate);
        }

        isMain = false;
        String publicationFormat = ((TWHybridReaderFragment) getParentFragment()).getPublication().getPublicationTitleFormat();

        if (((TWHybridReaderFragment) getParentFragment()).getPublication().getPublicationType().equalsIgnoreCase("main")) {
            if (((TWHybridReaderFragment) getParentFragment()).getPublication().getPublicationPosition() == 1 || publicationFormat.equalsIgnoreCase("tabletoptimized")) {
                isMain = true;
            }
        }

        // With categories disabled, the spinner is hidden and the lists are not rebuilt, so
        // mMoreCategories keeps its earlier value (null on a first call).
        if (!TWAppManager.showCategoriesReader(getActivity())) {
            mSpinnerMore.setVisibility(View.GONE);
            return;
        }

        List<PublicationPage> pagesList;
        // In the other mode the parent's full page list is used, in which a category repeats once
        // per page; the loop below removes the duplicates.
        if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
            TWApplication app = (TWApplication) getActivity().getApplicationContext();
            // One page per category, the first page of each category
            pagesList = app.daoSession.getPublicationPageDao().query("PUBLICATION_ID=? AND PAGE_CATEGORY != 'Ad'",
                    new String[]{String.valueOf(publicationID)}, "PAGE_CATEGORY", null, "MIN(PAGE_NUMBER)");
        } else {
            pagesList = ((TWHybridReaderFragment) getParentFragment()).getPublicationPagesList();
        }


        //Clear and init categories
        linLayout.removeAllViews();
        categoriesWidth = 0;
        sectionsList = new ArrayList<TWSection>();
        sectionsPageNumbers = new ArrayList<String>();
        mMoreCategories = new ArrayList<TWSpinnerMenuItem>();

        TWSection section;
        String category;
        for (PublicationPage page : pagesList) {

            category = page.getPageCategory();
            // The display name may be uppercased, but listContainsCategory compares ignoring case,
            // so the raw category still matches it.
            section = new TWSection(TWAppManager.isReplicaCategoryUppercase(getActivity()) ? category.toUpperCase() : category);

            //Skip categories already listed
            if (!listContainsCategory(category)) {
                sectionsList.add(section);
                sectionsPageNumbers.add(String.valueOf(page.getPageNumber()));
            }
        }
        List<ContentPackagePublication> allSupplements = PublicationHelper.getAllPdfSupplementsForContentPackageId(((TWHybridReaderFragment) getParentFragment()).getContentPackage().getContentPackageID(), getActivity());

        Log.e(TAG, "publications " + allSupplements);
        if (isMain) {
            // When isContentPackageHorsSerie is true, no supplements or shelf publications are
            // added.
            if (!ContentPackageHelper.isContentPackageHorsSerie(getActivity(), mContentPackage)) {
                //Add supplements if main
                for (ContentPackagePublication publication : allSupplements) {
                    String name = publication.getPublicationName();

                    if (TWAppManager.isReplicaCategoryUppercase(getActivity())) {
                        name = name.toUpperCase();
                    }

                    section = new TWSection(name, publication.getDownloaded(), true, publication.getPublicationID());
                    sectionsList.add(section);
                }

                //Add the non expired shelf publications if enabled
                if (TWAppManager.alwaysShowMultiDaySupplements(getActivity())) {
                    for (TWNonExpiredShelfPublicationObject mdPublication : TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getNonExpiredShelfPublications()) {
                        ContentPackagePublication correspondingPublication = PublicationHelper.publicationForPublicationId(mdPublication.publicationId, getActivity());

                        // A shelf publication is skipped only when it is known locally and already
                        // among the supplements; if it is not known locally it is always added and
                        // marked as not downloaded.
                        boolean publicationIsAlreadyAdded = false;
                        if (correspondingPublication != null) {
                            for (ContentPackagePublication publication : allSupplements) {
                                if (publication.getPublicationID() == mdPublication.publicationId) {
                                    publicationIsAlreadyAdded = true;
                                    break;
                                }
                            }
                        }

                        if (!publicationIsAlreadyAdded) {
                            TWSection multiDayPublicationSection = new TWSection(mdPublication.publicationName,
                                    (correspondingPublication != null) ? correspondingPublication.getDownloaded() : false,
                                    true, true,
                                    mdPublication.publicationId,
                                    mdPublication.contentPackageId);
                            sectionsList.add(multiDayPublicationSection);
                        }
                    }
                }
            }

        } else {
            //With at most one category, show the publication name instead
            if (sectionsList.size() <= 1) {
                sectionsList.clear();
                String mainPublicationName = ((TWHybridReaderFragment) getParentFragment()).getPublication().getPublicationName();
                if (mainPublicationName == null || mainPublicationName.equals(""))
                    mainPublicationName = ContentPackageHelper.getFormattedPubicationDate(getActivity(), mContentPackage.getContentPackagePublicationDate(), false);
                sectionsList.add(new TWSection(mainPublicationName));
            }

            //Get the right main publication
            ContentPackagePublication correspondingPublication = ((SideMenuMainActivity) getActivity()).getPreviousOpenedMainPublication();
            if (correspondingPublication == null) {
                correspondingPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, getActivity());
            }

            TWApplication application = (TWApplication) getActivity().getApplicationContext();
            boolean openingInIsolatedReader = application.shouldOpenInIsolatedReader();
            // The link back to the main publication is left out when the reader opens in isolated
            // mode.
            if (correspondingPublication != null && !openingInIsolatedReader) {
                section = new TWSection(getString(R.string.reader_main), correspondingPublication.getDownloaded(), true, correspondingPublication.getPublicationID());
                sectionsList.add(section);
            }
        }

        List<String> allSections = new ArrayList<String>();
        for (int i = 0; i < sectionsList.size(); i++) {
            section = sectionsList.get(i);
            // Page numbers are matched by index, so with 2 categories and 3 supplements, entries 2
            // to 4 get "0". When the list was cleared above, the publication-name entry takes the
            // first category's page number if one was recorded.
            mMoreCategories.add(new TWSpinnerMenuItem(section, sectionsPageNumbers.size() > i ? sectionsPageNumbers.get(i) : "0"));
        }

        //Add categories in spinner if there are any
        if (mMoreCategories.size() > 0) {
            mSpinnerMore.setVisibility(View.VISIBLE);
            reloadSpinnerAdapter();
        } else {
            mSpinnerMore.setVisibility(View.GONE);
        }
    }

    /**
     * Has sections object a element with section name ?
     *
     * @param sectionName - Given section name
     * @return true if we have a same section name in array list
     */
    private boolean listContainsCategory(String sectionName) {
        for (TWSection twSection : sectionsList) {
            if (twSection.getName().equalsIgnoreCase(sectionName)) {
                return true;
            }

        }
        return false;
    }

    private void reloadSpinnerAdapter() {

        // The listener is removed and the flags are set before setAdapter, so the selection that
        // the new adapter triggers counts as made from code and does not call categoryClicked.
        mSpinnerMore.setOnItemSelectedListener(null);
        mSelectionWasByUser = false;
        mSpinnerCategorySelected = true;
        //Spinner categories
        if (mMoreCategories != null) {
            TWSpinnerWithIconDropdownAdapter adapter = new TWSpinnerWithIconDropdownAdapter(getActivity(), R.layout.spinner_item_with_icon, mMoreCategories, isMain);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mSpinnerMore.setAdapter(adapter);
        }

        mSpinnerMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the spinner still handle the touch; the flag only marks the
                // next selection as the user's.
                mSelectionWasByUser = true;
                return false;
            }
        });
        mSpinnerMore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, final int position, long id) {
                //A selection set by selectCategory and not by the user doesn't reload the pages
                boolean doNotReload = (mSpinnerCategorySelected && !mSelectionWasByUser);

                // On a non-main publication with exactly two entries, choosing the first does
                // nothing; for example with [publication name, main link], only the second entry
                // reaches categoryClicked.
                if (!doNotReload && (isMain || mSpinnerMore.getAdapter().getCount() != 2 || position != 0)) {
                    TWSpinnerMenuItem selectedItem = (TWSpinnerMenuItem) parent
                            .getItemAtPosition(position);
                    ((TWHybridReaderFragment) getParentFragment()).categoryClicked(selectedItem.getSection(), mSelectionWasByUser);
                }
                // Both flags are cleared after each selection, so the next selection is judged
                // afresh.
                mSpinnerCategorySelected = false;
                mSelectionWasByUser = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    @Override
    public void unSelectedAllCategories() {
        super.unSelectedAllCategories();
        // Rebuilding the adapter puts the spinner back on its first entry without reloading pages,
        // because reloadSpinnerAdapter sets the flags first.
        reloadSpinnerAdapter();
    }

    /**
     * Select category
     */
    @Override
    public void selectCategory(final String category) {
        // An "ad" category (in any case) returns before super is called, so neither
        // mCurrentCategory nor the strip changes.
        mSelectionWasByUser = false;
        if (category.equalsIgnoreCase("ad")) {
            return;
        }

        boolean found = false;

        //Set spinner category selected
        if (mMoreCategories != null && mMoreCategories.size() > 0) {
            for (TWSpinnerMenuItem curMenuItem : mMoreCategories) {
                // There is no break, so each matching item posts its own Runnable; indexOf returns
                // the position of the first equal item.
                if (curMenuItem.getMenuName().equalsIgnoreCase(category)) {

                    mSpinnerCategorySelected = true;

                    found = true;

                    final int index = mMoreCategories.indexOf(curMenuItem);
                    // mSpinnerCategorySelected was set above, so the onItemSelected caused by this
                    // setSelection counts as made from code and does not call categoryClicked.
                    mSpinnerMore.postDelayed(new Runnable() {
                        public void run() {

                            if (mSpinnerMore.getSelectedItemPosition() != index) {
                                mSpinnerMore.setSelection(index);
                            }
                        }
                    }, 300);
                }
            }
        }

        //If we dont found the category in the list, re init adapter
        if (!found) {
            // The adapter is rebuilt, which puts the spinner back on its first entry without
            // calling categoryClicked.
            reloadSpinnerAdapter();
        }

        // This calls the base one-argument method, which delegates to selectCategory(String,
        // boolean) to store the category and restyle the children of linLayout.
        super.selectCategory(category);
    }

    /**
     * progressLayout, progressDownload, txtProgressDownload and btnSwitchNewspaper are never
     * assigned in this class, so these empty overrides keep the base methods from using them.
     */
    @Override
    public void showDownloadProgress(boolean show) {
    }

    @Override
    public void updateProgress(int percentage) {
    }

    @Override
    public void showSwitchButton(boolean show) {
        //Spinners do not display switch...
    }

    @Override
    public void updatePageModeButton(int zoomMode) {
        //Spinner do not display the page mode button
    }

    @Override
    public void updateForOrientation(int orientation) {
    }
}
