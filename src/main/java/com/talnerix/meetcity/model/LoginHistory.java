/*
 * Holds one login as read-only values: the five-argument constructor fills them all and getters
 * expose them, with no setters. The no-argument constructor leaves every field at zero or null.
 */
package com.talnerix.meetcity.model;

/**
 * One login of a user: where, with which app version and device. created is in seconds.
 */
public class LoginHistory {

    String userId;
    float lat;
    float lng;
    String appVersion;
    String device;
    long created;

    public LoginHistory() {
    }

    public LoginHistory(String userId, float lat, float lng, String appVersion, String device) {
        this.userId = userId;
        this.lat = lat;
        this.lng = lng;
        this.appVersion = appVersion;
        this.device = device;
        // Milliseconds divided by 1000 and truncated, so 12999 ms gives 12.
        this.created = System.currentTimeMillis() / 1000;
    }

    public String getUserId() {
        return userId;
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDevice() {
        return device;
    }

    public long getCreated() {
        return created;
    }
}
