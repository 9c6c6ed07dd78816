/*
 * Single no-argument callback, onPersonsUpdate; it passes no data to implementers.
 */
package com.talnerix.meetcity.model;

public interface PersonsListener {
    void onPersonsUpdate();
}
