/*
 * Service with no behaviour; onBind returns null, so clients cannot bind to it.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CountDownService extends Service {

    public CountDownService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
