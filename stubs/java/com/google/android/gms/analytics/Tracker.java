/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics is not served as a jar, and
 * Universal Analytics is shut down). It logs the hits it is sent and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (screenName != null) params.put("&cd", screenName);
        android.util.Log.d("GAv4", trackingId + " hit " + params);
    }
}
