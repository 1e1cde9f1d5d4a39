/*
 * Immutable holder of one package name, fixed by the constructor and read back through
 * getPackageName.
 */
package com.ixtazo.twpublishing.api.model;

import android.content.Context;

/**
 * A category of the live news.
 */
public class FTLiveNewsPackage {

    private final String packageName;

    public FTLiveNewsPackage(Context context, String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
