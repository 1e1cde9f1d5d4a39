package com.ixtazo.twpublishing.component.reader;

import android.content.Context;
import android.graphics.PointF;

import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;

/**
 * Finds the article under a tap on a replica page.
 */
public class ReaderHelper {

    private static final String NO_ARTICLE_FOUND = "No article found here";

    private static ReaderHelper mInstance;

    private Context mContext;

    public static synchronized ReaderHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new ReaderHelper();
        }
        mInstance.mContext = ctx.getApplicationContext();
        return mInstance;
    }

    /**
     * The first stored article area of the page that holds the tapped point; the areas and the
     * relative point are fractions of the page size. Null when no area holds it.
     */
    public PublicationPageContent getArticleAtCoordinates(PointF relative, PointF absolute, PublicationPage page) {
        for (PublicationPageContent area : PublicationPageHelper.getPublicationPageContent(page.getPublicationPageID(), mContext)) {
            if (relative.x >= area.getAreaX() && relative.x <= area.getAreaX() + area.getAreaWidth()
                    && relative.y >= area.getAreaY() && relative.y <= area.getAreaY() + area.getAreaHeight()) {
                return area;
            }
        }
        return null;
    }

    public void showNoArticleFoundImage() {
        TWToastUtil.showTWToast(mContext, NO_ARTICLE_FOUND);
    }
}
