/*
 * Launches the main screen as the launcher does and checks what start-up leaves behind: the
 * default settings file, the loaded sound pools, the running loops and the scan. It also checks
 * that closing the screen stops all scheduled work and the scan, and that with Bluetooth off the
 * screen asks for it and finishes.
 */
package com.example.android.hess_sounds_unit_v2r5mx;

import static com.example.android.hess_sounds_unit_v2r5mx.HessTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchWritesDefaultsLoadsSoundsAndStartsLoops() throws Exception {
        bluetooth(true);
        hess_unit_main_activity main = launchMain().get();

        // The file is read right after setup, so launch itself writes the defaults.
        String settings = readSettings();
        assertEquals("0000", tag(settings, "deviceaddr"));
        assertEquals("No", tag(settings, "enablesmartcable"));
        assertEquals("0", tag(settings, "extraproductid"));
        TextView title = (TextView) main.findViewById(R.id.toolbar_title);
        assertEquals(Color.WHITE, title.getCurrentTextColor());

        SoundPool sounds = ReflectionHelpers.getField(main, "mSounds");
        SoundPool background = ReflectionHelpers.getField(main, "mBGSounds");
        // idToRes is the shadow pool's map of loaded sounds: 31 sounds in the main pool and one in
        // the background pool.
        assertEquals(31, ((android.util.SparseIntArray) ReflectionHelpers.getField(shadowOf(sounds), "idToRes")).size());
        assertEquals(1, ((android.util.SparseIntArray) ReflectionHelpers.getField(shadowOf(background), "idToRes")).size());

        assertNotNull(ReflectionHelpers.getField(main, "SoundLoop"));
        advance(5000);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void closingStopsTheLoops() {
        bluetooth(true);
        ActivityController<hess_unit_main_activity> controller = launchMain();
        // Ten seconds after destroy, no scan callback is left and getNextScheduledTaskTime is
        // zero, which the shadow looper returns when nothing is scheduled.
        controller.pause().stop().destroy();
        advance(10000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void launchWithBluetoothOffAsksToEnableItAndCloses() {
        bluetooth(false);
        hess_unit_main_activity main = launchMain().get();

        // The enable request is the started intent, and the screen finishes instead of waiting for
        // the answer.
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        assertTrue(main.isFinishing());
    }
}
