package com.ixtazo.twpublishing.api;

/**
 * A failed server call: the server's status message, or what went wrong on the way. Unchecked, so
 * it can leave the listeners and parsers that call the server.
 */
public class TWApiException extends RuntimeException {

    public TWApiException(String message) {
        super(message);
    }

    /**
     * @param statusMessage the server's status message
     * @param customStatusMessage a message written for the user, or null; when given it is the
     *                            message of this exception
     */
    public TWApiException(String statusMessage, String customStatusMessage) {
        super(customStatusMessage != null && customStatusMessage.length() > 0 ? customStatusMessage : statusMessage);
    }
}
