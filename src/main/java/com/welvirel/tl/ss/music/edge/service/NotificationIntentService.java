/*
 * Handles notification actions one at a time on a worker thread. For "stop_service" it stops
 * MainService, stores "false" for both NOTI_SERVICE and SERVICE_ON, and broadcasts
 * ACTION_UPDATE_SETTING_UI so the settings screen refreshes. Other actions do nothing.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;

@SuppressLint("Registered")
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();

            // A switch on a null action throws NullPointerException, which the catch below prints.
            switch (action) {
                case "stop_service":
                    getApplicationContext().stopService(new Intent(getApplicationContext(), MainService.class));
                    SettingsStore.putString(getApplicationContext(), "NOTI_SERVICE", "false");
                    SettingsStore.putString(getApplicationContext(),"SERVICE_ON", "false");
                    getApplicationContext().sendBroadcast(new Intent("ACTION_UPDATE_SETTING_UI"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
