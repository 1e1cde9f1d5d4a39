package com.ixtazo.twpublishing;

import android.app.Application;

/**
 * The application: holds what the screens share while the app runs.
 */
public class TWApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
