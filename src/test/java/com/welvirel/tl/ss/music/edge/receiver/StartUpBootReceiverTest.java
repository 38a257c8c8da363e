/*
 * Sends BOOT_COMPLETED twice. When SERVICE_ON is "false" no service start is recorded. When it is
 * "true", MainService is started by a plain intent with no action.
 */
package com.welvirel.tl.ss.music.edge.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartUpBootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The 1100 ms of looper time lets any delayed start the receiver posts run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void atBootThePanelStartsAgainOnlyWhenItWasOn() {
        SettingsStore.putString(app, "SERVICE_ON", "false");
        boot();
        // A null here means nothing was asked to start.
        assertNull(shadowOf(app).getNextStartedService());

        SettingsStore.putString(app, "SERVICE_ON", "true");
        boot();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // The start carries no action, so the panel service takes it as an ordinary start.
        assertNull(started.getAction());
    }
}
