/*
 * Single no-argument callback, onRecipientUpdate; it passes no data to implementers.
 */
package com.talnerix.meetcity.model;

public interface RecipientListener {
    void onRecipientUpdate();
}
