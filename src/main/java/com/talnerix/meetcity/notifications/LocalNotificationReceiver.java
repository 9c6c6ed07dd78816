package com.talnerix.meetcity.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the local broadcast Constants.NOTIFICATION_LOCAL_BROADCAST sent instead of a system
 * notification while a screen is in the foreground, and hands the intent to the listeners.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    /**
     * Listeners are only ever added. Each one gets every broadcast for as long as this receiver
     * exists.
     */
    private final List<LocalNotificationListener> listeners = new ArrayList<>();

    public LocalNotificationReceiver() {
    }

    public void addUpdateListener(LocalNotificationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Listeners are called in the order they were added, all with the same intent.
        for (LocalNotificationListener listener : listeners) {
            listener.onLocalNotificationUpdate(intent);
        }
    }
}
