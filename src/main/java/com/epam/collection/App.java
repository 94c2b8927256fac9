/*
 * Keeps a static reference to the running application and a foreground flag that the activity's
 * resume and pause update.
 */
package com.epam.collection;

import android.app.Application;

/**
 * The application. MainActivity tells it when it is resumed and paused, so it knows whether the
 * app is in the foreground.
 */
public class App extends Application {
    private static App instance;

    /**
     * Starts false, so the app counts as in the background until the first resume.
     */
    private boolean inForeground;

    public static App getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void onActivityResumed() {
        inForeground = true;
    }

    public void onActivityPaused() {
        inForeground = false;
    }

    public boolean isInForeground() {
        return inForeground;
    }
}
