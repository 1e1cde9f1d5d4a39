package com.ixtazo.twpublishing.api;

/**
 * How a special edition (hors-série) is unlocked: by the subscription, or bought on its own in the
 * store (INAPP).
 */
public enum TWHorsSerieValidationEnum {
    SUBSCRIPTION, INAPP
}
