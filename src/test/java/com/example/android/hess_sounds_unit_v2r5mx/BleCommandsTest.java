/*
 * Drives the main screen with Bluetooth LE advertisements and checks how command packets play,
 * stop and trend sounds, which packets are dropped, how rates are clamped, and how the Bluetooth
 * reset path recovers. The checks read the toolbar title colour, the sound pools, and private
 * fields read by reflection. Each test starts from a launched main screen whose looper clock has
 * already moved on five seconds. It then alternates advertise, which hands a packet straight to
 * the registered scan callback, with advance, which runs the scheduled work for a span of fake
 * time.
 */
package com.example.android.hess_sounds_unit_v2r5mx;

import static com.example.android.hess_sounds_unit_v2r5mx.HessTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.graphics.Color;
import android.media.SoundPool;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BleCommandsTest {

    private hess_unit_main_activity main;

    @Before
    public void launchAndWaitForTheFirstScan() {
        bluetooth(true);
        main = launchMain().get();
        // Five seconds must pass before any advertise call, because callback() takes the first
        // registered scan callback and throws NoSuchElementException while none is registered.
        advance(5000);
    }

    @Test
    public void commandsPlayStopAndTrendTheSounds() {
        // Command 1 with rate 60 and sound type 1. A taken packet turns the title cyan, and it is
        // white again three seconds later.
        advertise(packet(1, 60, 1));
        assertEquals(Color.CYAN, title().getCurrentTextColor());
        ShadowSoundPool sounds = sounds();
        sounds.clearPlayed();
        advance(3000);
        // At 60 beats a minute one beat falls every 1000 ms, so three seconds give three plays.
        assertEquals(3, sounds.getResourcePlaybacks(R.raw.heart_normal).size());
        assertEquals(Color.WHITE, title().getCurrentTextColor());
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(main, "mBGSounds")).wasResourcePlayed(R.raw.listenerbackground));

        advertise(packet(0));
        sounds.clearPlayed();
        advance(3000);
        assertFalse(sounds.wasResourcePlayed(R.raw.heart_normal));

        // Channel 1 from 60 to 120 in 30 s, sound type 126 (lung normal); channels 2 and 3 flat.
        ShadowSoundPool background = shadowOf((SoundPool) ReflectionHelpers.getField(main, "mBGSounds"));
        background.clearPlayed();
        // Each channel is start rate, end rate, seconds and sound type, followed by a flag byte.
        // Channel 1 gains 60 over 30 s, which is 2 a second, so after one second trendRate1 is 62
        // and the timer is 60000 / 62 = 967 ms after integer division.
        advertise(packet(2, 60, 120, 30, 126, 80, 80, 10, 1, 90, 90, 10, 1, 0));
        advance(1000);
        assertEquals(62, field("trendRate1"));
        assertEquals(967, field("mSound1Timer"));
        advance(1000);
        assertEquals(64, field("trendRate1"));
        assertTrue(sounds.wasResourcePlayed(R.raw.lung_normal));
        // The background loop starts once, not again on every beat.
        assertEquals(1, background.getResourcePlaybacks(R.raw.listenerbackground).size());
    }

    @Test
    public void onlyNewValidPacketsForThisUnitAreTaken() {
        // Each of the next three packets breaks one rule: the checksum, the device type 28, or the
        // unit address 0000 from the default settings.
        int[] good = packet(1, 60, 1);
        int[] badChecksum = good.clone();
        badChecksum[22]++;
        advertise(badChecksum);
        advertise(withType(packet(1, 60, 1), 27));
        advertise(withAddress(packet(1, 60, 1), 0x0001));
        assertEquals(Color.WHITE, title().getCurrentTextColor());
        assertEquals(0, field("mSound1Type"));

        // Address 65535 is taken even though the unit's address is 0000.
        advertise(withAddress(packet(1, 60, 1), 65535));
        assertEquals(1, field("mSound1Type"));
        advertise(packet(0));
        advertise(packet(0));
        // A repeat of the last packet, even 1.5 s later, is not taken as new, so the title, white
        // again by then, does not turn cyan.
        advance(1500);
        advertise(packet(0));
        assertEquals(Color.WHITE, title().getCurrentTextColor());
    }

    @Test
    public void ratesAreClampedTo1To250() {
        // Rate 0 becomes 1, a 60000 ms beat; rate 255 becomes 250, giving 60000 / 250 = 240 ms.
        advertise(packet(1, 0, 1));
        assertEquals(60000, field("mSound1Timer"));
        advertise(packet(1, 255, 1));
        assertEquals(240, field("mSound1Timer"));
    }

    @Test
    public void trendStepsFollowIncrementIntervalAndKeepFlag() {
        // 60 to 70 in 30 s: one step every 3 ticks; channel 2 flat at 80.
        advertise(packet(2, 60, 70, 30, 1, 80, 80, 10, 1, 100, 40, 30, 1, 0));
        // Channel 3 falls 60 over 30 s, 2 per second, so after three seconds it is 100 - 6 = 94.
        // Channel 1 rises 10 over 30 s, 1 every 3 s, so it is still 60 at two seconds.
        assertEquals(3, field("rate1IncrementInterval"));
        assertEquals(0, field("rate2IncrementInterval"));
        assertEquals(2, field("rate3Increment"));
        advance(2000);
        assertEquals(60, field("trendRate1"));
        advance(1000);
        assertEquals(61, field("trendRate1"));
        assertEquals(80, field("trendRate2"));
        assertEquals(94, field("trendRate3"));

        // Bit 0 keeps channel 1's current rate as the new start; channel 2 takes the commanded start.
        advertise(packet(2, 200, 71, 30, 1, 50, 50, 10, 1, 100, 40, 30, 1, 1));
        assertEquals(61, field("trendRate1Start"));
        assertEquals(61, field("trendRate1"));
        assertEquals(50, field("trendRate2"));
        // With a start of 61 the beat is 60000 / 61 = 983 ms.
        assertEquals(983, field("mSound1Timer"));
    }

    @Test
    public void resetButtonAndScanFailureTurnBluetoothOffAndTheLoopTurnsItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The reset button turns the adapter off; the loop turns it back on within five seconds
        // and shows the enabling toast.
        main.findViewById(R.id.toolbar_ble_reset_button).performClick();
        assertFalse(adapter.isEnabled());
        advance(5000);
        assertTrue(adapter.isEnabled());
        assertEquals(main.getString(R.string.System_EnablingBT), ShadowToast.getTextOfLatestToast());

        advance(5000);
        callback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertFalse(adapter.isEnabled());
        advance(5000);
        assertTrue(adapter.isEnabled());
    }

    private ShadowSoundPool sounds() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(main, "mSounds"));
    }

    /**
     * getField infers its type from the return, so the named field must hold an int; any other
     * type ends in ClassCastException.
     */
    private int field(String name) {
        return ReflectionHelpers.getField(main, name);
    }

    private TextView title() {
        return (TextView) main.findViewById(R.id.toolbar_title);
    }
}
