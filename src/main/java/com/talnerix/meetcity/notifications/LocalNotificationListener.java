/*
 * Callback contract delivering a local notification update as an Intent.
 */
package com.talnerix.meetcity.notifications;

import android.content.Intent;

public interface LocalNotificationListener {

    void onLocalNotificationUpdate(Intent intent);
}
