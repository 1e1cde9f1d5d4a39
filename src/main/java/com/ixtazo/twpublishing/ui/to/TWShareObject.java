package com.ixtazo.twpublishing.ui.to;

/**
 * An article that a page of the HTML edition asks the app to share: its title and web address.
 */
public class TWShareObject {

    private String title;
    private String url;

    public TWShareObject() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
