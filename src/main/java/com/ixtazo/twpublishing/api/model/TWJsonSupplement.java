package com.ixtazo.twpublishing.api.model;

/**
 * A supplement as the HTML reader's page gets it (Gson; the field names are the JSON keys).
 */
public class TWJsonSupplement {

    private String title;
    private boolean opened;
    private boolean downloaded;
    private String coverPath;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
