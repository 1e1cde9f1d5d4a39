/*
 * Mutable serializable bean: the id is set only through the constructor, every other field only
 * through its setter, and the no-argument constructor leaves the id 0 and the strings null. All
 * fields are primitives or strings, so an item serializes whole with Java serialization. The class
 * does not tie the path, the URL and the online flag together; keeping them consistent is up to
 * whoever fills the item.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

/**
 * An image for the image viewer: a file of the downloaded package or an online image, with its
 * caption.
 */
public class TWContentItem implements Serializable {

    private long contentItemId;
    private String contentType;
    private String contentItemPath;
    private String contentItemUrl;
    /**
     * false by default, for items built with either constructor.
     */
    private boolean onlineImage;
    private String htmlText;
    private String fileName;

    public TWContentItem() {
    }

    public TWContentItem(long contentItemId) {
        this.contentItemId = contentItemId;
    }

    public long getContentItemId() {
        return contentItemId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentItemPath() {
        return contentItemPath;
    }

    public void setContentItemPath(String contentItemPath) {
        this.contentItemPath = contentItemPath;
    }

    public String getContentItemUrl() {
        return contentItemUrl;
    }

    public void setContentItemUrl(String contentItemUrl) {
        this.contentItemUrl = contentItemUrl;
    }

    public boolean isOnlineImage() {
        return onlineImage;
    }

    public void setOnlineImage(boolean onlineImage) {
        this.onlineImage = onlineImage;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
