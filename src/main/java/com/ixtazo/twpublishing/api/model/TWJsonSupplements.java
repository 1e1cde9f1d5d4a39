package com.ixtazo.twpublishing.api.model;

import java.util.List;

/**
 * The supplement list for the HTML reader's page (Gson).
 */
public class TWJsonSupplements {

    private List<TWJsonSupplement> supplements;

    public List<TWJsonSupplement> getSupplements() {
        return supplements;
    }

    public void setSupplements(List<TWJsonSupplement> supplements) {
        this.supplements = supplements;
    }
}
