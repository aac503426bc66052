/*
 * Drives the set markers screen with a fake USB cable. It checks that readings fed through the
 * shadowed cable connection must stay steady before a marker is found, that saving and clearing
 * rewrite the settings file, and that frames of odd lengths and joined frames are read. It also
 * checks that pausing closes the cable and that permission is asked again only for the cable and
 * only while the screen lives. Setup writes settings that enable the cable, plugs a cable in,
 * launches and grants the main screen, opens set markers from the menu, pauses and stops the main
 * screen, and grants the new screen, so every test starts with an open connection. Both screens
 * are closed after each test so no reader is left running.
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

import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SmartCableConnection.class, UsbPermissionRequests.class})
public class SetMarkersTest {

    // Marker 1 is set and marker 2 is empty, so the tests can compare the exact file after saving
    // and clearing marker 2.
    private static final String SETTINGS_BEFORE = "<deviceaddr>12AB</deviceaddr><fliporientation>Yes</fliporientation>"
            + "<suppressbgsound>No</suppressbgsound><enablesmartcable>Yes</enablesmartcable><enablesmartlocation>Yes</enablesmartlocation>"
            + "<visiblesensordata>Yes</visiblesensordata>"
            + "<marker1set>Yes</marker1set><marker1red>300</marker1red><marker1green>200</marker1green><marker1blue>100</marker1blue><marker1clear>400</marker1clear>"
            + "<marker2set>No</marker2set><marker2red>0</marker2red><marker2green>0</marker2green><marker2blue>0</marker2blue><marker2clear>0</marker2clear>"
            + "<marker3set>No</marker3set><marker3red>0</marker3red><marker3green>0</marker3green><marker3blue>0</marker3blue><marker3clear>0</marker3clear>"
            + "<extravendorid>0</extravendorid><extraproductid>0</extraproductid>";

    private ActivityController<hess_unit_main_activity> mainController;
    private ActivityController<hess_unit_setmarkers_activity> markersController;
    private hess_unit_setmarkers_activity markers;
    private UsbDevice device;

    @Before
    public void openFromTheMainScreenWithTheCable() throws Exception {
        // The shadow's static state would otherwise carry over from the previous test.
        SmartCableConnection.reset();
        bluetooth(true);
        writeSettings(SETTINGS_BEFORE);
        device = cable(0x2341, 0x0043);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        mainController = launchMain();
        // One second lets the main screen find the cable before the permission answer arrives.
        advance(1000);
        grantPermission(mainController.get(), device);

        selectMenuItem(mainController.get(), R.id.action_setmarkers);
        markersController = followStartedActivity(mainController.get(), hess_unit_setmarkers_activity.class);
        mainController.pause().stop();
        markers = markersController.get();
        advance(1000);
        grantPermission(markers, device);
        assertNotNull(ReflectionHelpers.getField(markers, "mConnection"));
    }

    @After
    public void closeTheReaders() {
        if (markersController != null) {
            // Destroying the screen closes its reader; the controller is null when a test has
            // already destroyed the screen itself.
            markersController.pause().stop().destroy();
        }
        mainController.pause().stop().destroy();
    }

    @Test
    public void findSaveAndClearAMarker() throws Exception {
        clickButton(markers, "Find Marker");
        int[] reds = {100, 101, 102, 101, 100};
        // Five readings whose red stays within 100 to 102 do not yet find a marker. The sixth,
        // still close to the others, does, and three tones play.
        for (int red : reds) {
            cableSends(reading(true, red, 300, 200, 440));
        }
        assertEquals("", text(R.id.markerfound));
        assertEquals(View.GONE, markers.findViewById(R.id.SaveMarker2Button).getVisibility());
        cableSends(reading(true, 101, 300, 201, 441));
        assertEquals("Marker found", text(R.id.markerfound));
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(View.VISIBLE, markers.findViewById(R.id.SaveMarker2Button).getVisibility());

        clickButton(markers, "Save Marker 2");
        // The saved marker is 101/300/200/440, not the last reading 101/300/201/441. Clearing
        // marker 2 restores the exact earlier file, and saving again writes the same text.
        String saved = readSettings();
        clickButton(markers, "Clear Marker 2");
        assertEquals(SETTINGS_BEFORE, readSettings());
        clickButton(markers, "Save Marker 2");
        assertEquals(saved, readSettings());
        assertEquals(SETTINGS_BEFORE.replace("<marker2set>No</marker2set><marker2red>0</marker2red><marker2green>0</marker2green>"
                + "<marker2blue>0</marker2blue><marker2clear>0</marker2clear>", "<marker2set>Yes</marker2set><marker2red>101</marker2red>"
                + "<marker2green>300</marker2green><marker2blue>200</marker2blue><marker2clear>440</marker2clear>"), saved);

        navigateUp(markers);
        markersController.pause().stop();
        mainController.restart().start().resume();
        // Back on the main screen, a reading whose clear value is 445, five above the saved 440,
        // still matches marker 2.
        cableSends(reading(true, 100, 300, 200, 445));
        assertEquals(2, (int) ReflectionHelpers.getField(mainController.get(), "mMarkerFound"));
    }

    @Test
    public void driftingReadingsFindNothingAndPauseClosesTheCable() throws Exception {
        clickButton(markers, "Find Marker");
        // Clear rises from 400 to 406 and falls back, so the readings never settle and no marker
        // is found, while the data line shows the latest reading.
        int[] clears = {400, 402, 404, 406, 404, 403};
        for (int clear : clears) {
            cableSends(reading(true, 100, 300, 200, clear));
        }
        assertEquals("", text(R.id.markerfound));
        assertEquals(" R:100 G:300 B:200 C:403 S:true M:false", text(R.id.smartcabledata));

        markersController.pause();
        // Pausing sets mConnection to null.
        assertNull(ReflectionHelpers.getField(markers, "mConnection"));
    }

    @Test
    public void longShortAndJoinedFramesAreRead() throws Exception {
        // A type-1 frame too short to hold the readings is passed over.
        cableSends(frame(1, 1, 0));
        // A length byte of 0x80 or more: the readings, then more data.
        int[] longData = new int[130];
        // After the first three bytes the values form big-endian pairs: 0,100 is 100, 1,44 is 300,
        // 0,200 is 200 and 1,184 is 440, matching the line checked next.
        System.arraycopy(new int[] {1, 1, 0, 0, 100, 1, 44, 0, 200, 1, 184}, 0, longData, 0, 11);
        cableSends(frame(longData));
        assertEquals(" R:100 G:300 B:200 C:440 S:true M:false", text(R.id.smartcabledata));
        // Two frames in one read.
        byte[] first = reading(true, 1, 2, 3, 4);
        byte[] second = reading(true, 5, 6, 7, 8);
        cableSends(ByteBuffer.allocate(first.length + second.length).put(first).put(second).array());
        // An empty call adds nothing but gives the reader and the main looper time to pass on the
        // second frame of the joined read.
        cableSends();
        assertEquals(" R:5 G:6 B:7 C:8 S:true M:false", text(R.id.smartcabledata));
    }

    @Test
    public void onlyTheCableIsAskedForNotAgainAtOnceOnADenialNorAfterClosing() throws Exception {
        // 1234/5678 comes after the cable in the device list.
        shadowOf(usbManager()).addOrUpdateUsbDevice(cable(1234, 5678), false);
        // With the screen paused and permission revoked, a denial must not trigger an immediate
        // new request.
        markersController.pause();
        shadowOf(usbManager()).revokePermission(device, context().getPackageName());
        UsbPermissionRequests.asked.clear();
        answerPermission(markers, device, false);
        assertTrue(UsbPermissionRequests.asked.isEmpty());

        advance(1000);
        // One second later only the cable is asked for again, not the other device.
        assertEquals(Collections.singletonList(device), UsbPermissionRequests.asked);

        markersController.stop().destroy();
        markersController = null;
        UsbPermissionRequests.asked.clear();
        // After destroy, no request is made even three seconds later.
        advance(3000);
        assertTrue(UsbPermissionRequests.asked.isEmpty());
    }

    @Test
    public void withoutASettingsFileAClearWritesTheDefaults() throws Exception {
        // createnewsettingsfile writes the defaults. After the file is deleted, a set markers
        // screen built on its own writes the same defaults when a marker is cleared.
        mainController.get().createnewsettingsfile();
        String defaults = readSettings();
        markersController.pause().stop().destroy();
        context().deleteFile(SETTINGS);
        markersController = Robolectric.buildActivity(hess_unit_setmarkers_activity.class).setup();
        clickButton(markersController.get(), "Clear Marker 1");
        assertEquals(defaults, readSettings());
    }

    private String text(int id) {
        return ((TextView) markers.findViewById(id)).getText().toString();
    }
}
