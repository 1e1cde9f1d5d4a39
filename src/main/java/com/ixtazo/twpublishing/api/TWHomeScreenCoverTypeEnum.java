package com.ixtazo.twpublishing.api;

/**
 * The shape of the cover on the home screen.
 */
public enum TWHomeScreenCoverTypeEnum {
    PORTRAIT, LANDSCAPE
}
