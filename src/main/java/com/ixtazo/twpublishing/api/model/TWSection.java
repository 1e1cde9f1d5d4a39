/*
 * Three constructors build the header entries: the name-only one leaves both flags false and both
 * ids 0, the four-argument one fills downloaded, supplement and publication id, and the
 * six-argument one reuses it and adds the not-expired flag and the package id. Only name is final,
 * yet no field has a setter, so an entry does not change after construction.
 */
package com.ixtazo.twpublishing.api.model;

/**
 * An entry of the reader's header: a page category, a supplement or the main publication.
 */
public class TWSection {

    private final String name;
    private boolean downloaded;
    private boolean supplement;
    private boolean nonexpiredSelfDateSupplement;
    private long publicationId;
    private long contentPackageId;

    /**
     * A page category.
     */
    public TWSection(String name) {
        this.name = name;
    }

    public TWSection(String name, boolean downloaded, boolean isSupplement, long publicationId) {
        this.name = name;
        this.downloaded = downloaded;
        this.supplement = isSupplement;
        this.publicationId = publicationId;
    }

    /**
     * A publication of another (not expired) edition.
     */
    public TWSection(String name, boolean downloaded, boolean isSupplement, boolean isNonexpiredSelfDateSupplement, long publicationId, long contentPackageId) {
        // Delegating first keeps the shared fields set in one place; contentPackageId is assigned
        // only here, so entries built by the other constructors report 0.
        this(name, downloaded, isSupplement, publicationId);
        this.nonexpiredSelfDateSupplement = isNonexpiredSelfDateSupplement;
        this.contentPackageId = contentPackageId;
    }

    public String getName() {
        return name;
    }

    public boolean isSupplement() {
        return supplement;
    }

    public long getPublicationId() {
        return publicationId;
    }

    public boolean isNonexpiredSelfDateSupplement() {
        return nonexpiredSelfDateSupplement;
    }

    public long getContentPackageId() {
        return contentPackageId;
    }
}
