package com.ixtazo.twpublishing.api.model;

/**
 * An entry of the phone header's spinner: a section and the page it starts on.
 */
public class TWSpinnerMenuItem {

    private final TWSection section;
    private final String pageNumber;

    public TWSpinnerMenuItem(TWSection section, String pageNumber) {
        this.section = section;
        this.pageNumber = pageNumber;
    }

    public TWSection getSection() {
        return section;
    }

    public String getMenuName() {
        return section.getName();
    }
}
