/*
 * Mutable bean filled only through its setters; a new instance has hasImage false and every string
 * null. Every field is a boolean or a String, so the whole article serializes with Java
 * serialization and can travel as a Serializable extra.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

/**
 * An article of the live news feed.
 */
public class TWNewsArticle implements Serializable {

    private boolean hasImage;
    private String articleId;
    private String title;
    private String description;
    private String textDescription;
    private String link;
    private String pubDate;

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the article as HTML
     */
    public String getDescription() {
        // The HTML text exactly as given to setDescription; nothing here converts or escapes it.
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTextDescription(String textDescription) {
        this.textDescription = textDescription;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @return the time, "HH:mm"
     */
    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }
}
