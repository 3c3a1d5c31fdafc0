// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics SDK, play-services-analytics):
// its served versions fail against play-services 21. Only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId the tracker configuration (an xml resource), not read by this stand-in
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
