/*
 * Robolectric tests that run the main activity against SmartCableConnection's fake Smart Cable,
 * checking how cable frames are parsed, matched to colour markers and turned into heart sounds.
 * Most tests write settings, register a USB device, launch the activity, grant permission and then
 * feed frames through cableSends. They assert on the sensor-data text, the mMarkerFound and
 * mConnection fields, toasts and SoundPool playbacks. The shadow's frame queue and holder are
 * static, so setUp clears them before each test, and the activity is destroyed after each test.
 */
package com.example.android.hess_sounds_unit_v2r5mx;

import static com.example.android.hess_sounds_unit_v2r5mx.HessTestSupport.*;
import static com.example.android.hess_sounds_unit_v2r5mx.SmartCableConnection.frame;
import static com.example.android.hess_sounds_unit_v2r5mx.SmartCableConnection.reading;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.media.SoundPool;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartCableConnection.class)
public class SmartCableTest {

    /**
     * Marker 1 is 300/200/100, or 50%, 33.3% and 16.7% of a 600 sum. Markers 2 and 3 share
     * 100/300/200, so only their clear values of 400 and 480 tell them apart.
     */
    private static final String MARKERS =
            "<marker1set>Yes</marker1set><marker1red>300</marker1red><marker1green>200</marker1green><marker1blue>100</marker1blue><marker1clear>400</marker1clear>"
            + "<marker2set>Yes</marker2set><marker2red>100</marker2red><marker2green>300</marker2green><marker2blue>200</marker2blue><marker2clear>400</marker2clear>"
            + "<marker3set>Yes</marker3set><marker3red>100</marker3red><marker3green>300</marker3green><marker3blue>200</marker3blue><marker3clear>480</marker3clear>";

    private ActivityController<hess_unit_main_activity> controller;
    private hess_unit_main_activity main;

    @Before
    public void setUp() throws Exception {
        // Static state outlives each test in the same JVM, so frames or a holder left by an
        // earlier test would otherwise reach this one.
        SmartCableConnection.reset();
        bluetooth(true);
        writeSettings("<deviceaddr>0000</deviceaddr><enablesmartcable>Yes</enablesmartcable><enablesmartlocation>Yes</enablesmartlocation>"
                + "<visiblesensordata>Yes</visiblesensordata>" + MARKERS + "<extravendorid>4660</extravendorid><extraproductid>22136</extraproductid>");
    }

    /**
     * Pause, stop and destroy run in lifecycle order, giving the activity the same teardown it
     * gets on a device.
     */
    @After
    public void closeTheReader() {
        // This is null if a test fails before launchMain, for example inside connect.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The device is registered before launch so the activity finds it on start. Permission is
     * granted only after a second of simulated time has passed.
     */
    private UsbDevice connect(int vendorId, int productId) throws Exception {
        UsbDevice device = cable(vendorId, productId);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        controller = launchMain();
        main = controller.get();
        advance(1000);
        grantPermission(main, device);
        return device;
    }

    @Test
    public void cableReadingOnMarker1PlaysChannel1AndDetachCloses() throws Exception {
        UsbDevice device = connect(0x2341, 0x0043);
        assertNotNull(ReflectionHelpers.getField(main, "mConnection"));
        assertEquals("USB Smart Cable attached", ShadowToast.getTextOfLatestToast());

        advance(4000);
        advertise(packet(2, 60, 60, 10, 14, 80, 80, 10, 1, 90, 90, 10, 1, 0));
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(main, "mSounds"));
        // Only sounds played after this point are counted, so the assertion below shows that
        // advertising alone plays no heart sound.
        sounds.clearPlayed();
        advance(2000);
        assertTrue(sounds.getResourcePlaybacks(R.raw.heart_normal_fast).isEmpty());

        // 310/205/100 sums to 615, giving shares of about 50.4%, 33.3% and 16.3%, all close to
        // marker 1. Clear 420 is 20 from marker 1's 400, so M is true.
        cableSends(reading(true, 310, 205, 100, 420));
        assertEquals(Color.GREEN, text(R.id.toolbar_title).getCurrentTextColor());
        assertEquals(" R:310 G:205 B:100 C:420 S:true M:true", text(R.id.smartcabledata).getText().toString());
        assertEquals("M1: R:300 G:200 B:100 C:400", text(R.id.target1marker).getText().toString());
        advance(2500);
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.heart_normal_fast).size());

        detach(device);
        assertEquals("USB Smart Cable detached", ShadowToast.getTextOfLatestToast());
        // Detaching must drop the connection as well as showing the toast.
        assertNull(ReflectionHelpers.getField(main, "mConnection"));
    }

    @Test
    public void withoutSmartLocationTheCableSensingGatesChannel1() throws Exception {
        writeSettings(readSettings().replace("<enablesmartlocation>Yes", "<enablesmartlocation>No"));
        connect(0x2341, 0x0043);
        advance(4000);
        advertise(packet(2, 60, 60, 10, 14, 80, 80, 10, 1, 90, 90, 10, 1, 0));
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(main, "mSounds"));
        // 10/10/10 gives equal shares, which match no marker, so the sounds that follow depend on
        // the sensing flag alone.
        cableSends(reading(false, 10, 10, 10, 10));
        sounds.clearPlayed();
        advance(3000);
        assertTrue(sounds.getResourcePlaybacks(R.raw.heart_normal_fast).isEmpty());

        cableSends(reading(true, 10, 10, 10, 10));
        advance(3000);
        assertEquals(3, sounds.getResourcePlaybacks(R.raw.heart_normal_fast).size());
    }

    @Test
    public void framesAreCheckedAndJoined() throws Exception {
        connect(0x239A, 0x800E);
        byte[] bad = reading(true, 1, 2, 3, 4);
        // The data bytes of this reading sum to 12, giving a checksum of 243. Raising it to 244
        // makes the frame fail its check, so the text stays empty.
        bad[bad.length - 1]++;
        cableSends(bad);
        assertEquals("", text(R.id.smartcabledata).getText().toString());

        // A type-1 frame too short to hold the readings is passed over.
        cableSends(frame(1, 1, 0));

        byte[] good = reading(false, 5, 6, 7, 8);
        // The first read carries the 2 header bytes and 4 data bytes, so the reader has to join
        // this chunk with the next read to get one frame.
        cableSends(Arrays.copyOfRange(good, 0, 6), Arrays.copyOfRange(good, 6, good.length));
        assertEquals(" R:5 G:6 B:7 C:8 S:false M:false", text(R.id.smartcabledata).getText().toString());

        // Two frames in one read.
        byte[] next = reading(true, 9, 10, 11, 12);
        cableSends(ByteBuffer.allocate(good.length + next.length).put(good).put(next).array());
        cableSends();
        // The text must show the second frame, so the first frame in the shared read must not hide
        // the one after it.
        assertEquals(" R:9 G:10 B:11 C:12 S:true M:false", text(R.id.smartcabledata).getText().toString());
    }

    @Test
    public void readingsMatchTheFirstMarkerWithinTheLimits() throws Exception {
        connect(4660, 22136);
        // Markers 2 and 3 share their colour shares; clear (400 and 480, within 50) tells them
        // apart, and where both match, 2 comes first.
        cableSends(reading(true, 100, 300, 200, 440));
        assertEquals(2, (int) ReflectionHelpers.getField(main, "mMarkerFound"));
        // Clear 520 is 120 from marker 2's 400 but 40 from marker 3's 480, so only marker 3
        // matches.
        cableSends(reading(true, 100, 300, 200, 520));
        assertEquals(3, (int) ReflectionHelpers.getField(main, "mMarkerFound"));
        // Clear 600 is 120 from 480 and 200 from 400, so neither marker matches.
        cableSends(reading(true, 100, 300, 200, 600));
        assertTrue(text(R.id.smartcabledata).getText().toString().endsWith("M:false"));
        // A red share 6 points above marker 1's does not match; 4 points does.
        cableSends(reading(true, 336, 180, 84, 400));
        assertTrue(text(R.id.smartcabledata).getText().toString().endsWith("M:false"));
        cableSends(reading(true, 324, 186, 90, 400));
        assertEquals(1, (int) ReflectionHelpers.getField(main, "mMarkerFound"));
        // Too dark to tell: the sum must be above 15.
        cableSends(reading(true, 8, 5, 2, 400));
        assertTrue(text(R.id.smartcabledata).getText().toString().endsWith("M:false"));
    }

    @Test
    public void otherDevicesAreOnlyReportedAndTheExtraPairNeedsBothIds() throws Exception {
        // Only the vendor id matches the extra pair, so device 4660/0 must be reported and not
        // opened.
        writeSettings("<extravendorid>4660</extravendorid><extraproductid>0</extraproductid>");
        shadowOf(usbManager()).addOrUpdateUsbDevice(cable(4660, 0), false);
        // 7/8 comes after the cable in the device list, and is no cable either.
        shadowOf(usbManager()).addOrUpdateUsbDevice(cable(0x2341, 0x0043), false);
        shadowOf(usbManager()).addOrUpdateUsbDevice(cable(7, 8), false);
        controller = launchMain();
        main = controller.get();
        advance(1000);
        assertTrue(ShadowToast.showedToast("Found: 4660/0"));
        assertTrue(ShadowToast.showedToast("Found: 7/8"));
    }

    /**
     * Looks up a view in the launched activity, so it needs main set by connect or launchMain.
     */
    private TextView text(int id) {
        return (TextView) main.findViewById(id);
    }
}
