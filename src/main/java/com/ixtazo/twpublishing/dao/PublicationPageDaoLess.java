package com.ixtazo.twpublishing.dao;

/**
 * A detached copy of a page, kept outside the DAO: the reader changes its page number for the
 * landscape order without touching the stored page.
 */
public class PublicationPageDaoLess extends PublicationPage {

    public static PublicationPageDaoLess create(PublicationPage page) {
        PublicationPageDaoLess copy = new PublicationPageDaoLess();
        copy.setPublicationPageID(page.getPublicationPageID());
        copy.setPublicationID(page.getPublicationID());
        copy.setPageNumber(page.getPageNumber());
        copy.setPageCategory(page.getPageCategory());
        copy.setExternalPageReference(page.getExternalPageReference());
        return copy;
    }
}
