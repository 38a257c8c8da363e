/*
 * Restarts MainService once the device finishes booting, but only when the SERVICE_ON setting
 * reads "true" in any letter case. The start waits one second on a Handler. Below Android O it
 * skips the start if the service already runs and goes through DisplayUtils; on O and later it
 * calls startForegroundService.
 */
package com.welvirel.tl.ss.music.edge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;

public class StartUpBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            try {
                if (SettingsStore.getString(context, "SERVICE_ON").
                        equalsIgnoreCase("true")) {
                    Log.d("StartUpBootReceiver", "   hehe");

                    // startForegroundService exists only from API 26, so older releases take the
                    // plain start path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                        if (DisplayUtils.isServiceRunning(context, MainService.class))
                            return;

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Log.d("StartUpBootReceiver", "   start service < O");
                                DisplayUtils.startMainService(context);
                            }
                        }, 1000);
                    } else {
                        // A service started this way must call startForeground soon after, or the
                        // system stops it.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Intent i = new Intent(context, MainService.class);
                                context.startForegroundService(i);
                            }
                        }, 1000);
                    }
                }

            } catch (Exception e) {
                // A failing settings read or start lands here, so the boot broadcast ends without
                // starting anything.
                e.printStackTrace();
            }

        }
    }
}
