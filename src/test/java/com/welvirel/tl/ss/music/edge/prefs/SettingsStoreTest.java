/*
 * Writes values through SettingsStore's static methods and reads them back. A second write to a
 * key replaces the first, and keys never written give -1993 for ints and the empty string for
 * strings.
 */
package com.welvirel.tl.ss.music.edge.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingIsReadBackThroughTheManifestProvider() {
        SettingsStore.putInt(context, "EDGE_POSITION", 42);

        assertEquals(42, SettingsStore.getInt(context, "EDGE_POSITION"));
    }

    @Test
    public void secondWriteOverwritesTheFirstAndMissingKeysGiveTheirDefaults() {
        SettingsStore.putLong(context, "EDGE_SIZE", 10L);
        SettingsStore.putLong(context, "EDGE_SIZE", 20L);

        assertEquals(20L, SettingsStore.getLong(context, "EDGE_SIZE"));
        assertEquals(-1993, SettingsStore.getInt(context, "NOT_SET"));
        assertEquals("", SettingsStore.getString(context, "NOT_SET"));
    }
}
