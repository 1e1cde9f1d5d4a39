package com.ixtazo.twpublishing.constants;

/**
 * The reader that the HTML page's preference button shows as chosen; sent to the page lower-cased.
 */
public enum PreferredReaderButtonState {
    NEXTGEN,
    REPLICA
}
