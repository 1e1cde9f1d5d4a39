package com.ixtazo.twpublishing.api.model;

/**
 * A region: its name and the download token of its editions.
 */
public class TWRegio {

    private final String name;
    private final String downloadToken;

    public TWRegio(String name, String downloadToken) {
        this.name = name;
        this.downloadToken = downloadToken;
    }

    public String getName() {
        return name;
    }

    public String getDownloadToken() {
        return downloadToken;
    }
}
