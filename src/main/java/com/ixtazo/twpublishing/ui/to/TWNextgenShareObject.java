/*
 * Holds one article's sharing details as plain strings, each null until its setter stores it; no
 * value is parsed, checked or derived here. Callers fill it field by field and read back the ids,
 * title, intro and image address.
 */
package com.ixtazo.twpublishing.ui.to;

/**
 * An article of the HTML edition to share, as its page describes it in the "nextgenSharing"
 * message. The ids come as text; the share addresses are made from them with NextgenShareUrl.
 */
public class TWNextgenShareObject {

    /**
     * Ids and the page number stay text, so a value such as "0042" keeps its leading zeros, and
     * nothing here turns it into a number.
     */
    private String contentPackageID;
    private String pageNumber;
    private String publicationDate;
    private String publicationID;
    private String contentId;
    private String title;
    private String intro;
    private String imageUrl;
    private String imageFileName;

    /**
     * Every field starts null, so a getter returns null for any value no setter has stored.
     */
    public TWNextgenShareObject() {
    }

    public String getContentPackageID() {
        return contentPackageID;
    }

    public void setContentPackageID(String contentPackageID) {
        this.contentPackageID = contentPackageID;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public String getPublicationID() {
        return publicationID;
    }

    public void setPublicationID(String publicationID) {
        this.publicationID = publicationID;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Stored as given, with no check that it is a well-formed address.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }
}
