/*
 * Single no-argument callback, onSenderUpdate; it passes no data to implementers.
 */
package com.talnerix.meetcity.model;

public interface SenderListener {
    void onSenderUpdate();
}
