package com.ixtazo.twpublishing.api.model;

/**
 * A supplement of an earlier edition that may still be read: its publication and package.
 */
public class TWNonExpiredShelfPublicationObject {

    public long publicationId;
    public String publicationName;
    public long contentPackageId;
}
