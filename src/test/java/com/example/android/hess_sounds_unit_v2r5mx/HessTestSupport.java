/*
 * Stands in for the device and the system around the app under Robolectric. It launches activities
 * by their intents, moves the paused main looper's clock, and reads and writes the settings file.
 * It builds Bluetooth LE command packets and feeds them to the scan callback the app registered,
 * and it fakes a USB cable with its permission answers, detach broadcast and incoming bytes.
 * Packets are built by packet and may then pass through withType or withAddress, each of which
 * reruns withChecksum, so the checksum matches the final bytes. Helpers that trigger app work
 * mostly idle the main looper before returning, so tests can assert straight away.
 */
package com.example.android.hess_sounds_unit_v2r5mx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the launcher does and reads what it leaves behind. */
final class HessTestSupport {

    /**
     * readSettings and writeSettings treat the file as one writeUTF string: a two-byte length
     * followed by modified UTF-8. A text over 65535 encoded bytes therefore fails with
     * UTFDataFormatException.
     */
    static final String SETTINGS = "hesssoundssettings.txt";

    private HessTestSupport() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The launcher's intent for this package, resolved from the manifest. */
    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        // Resolving through the package manager makes the test follow the manifest's launcher
        // entry; if there is none, info is null and the next line throws NullPointerException.
        android.content.pm.ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(context(), info.activityInfo.name);
    }

    static ActivityController<hess_unit_main_activity> launchMain() {
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(hess_unit_main_activity.class, launcherIntent()).setup();
    }

    /** Starts the activity that the given activity asked for, as the system would. */
    static <T extends Activity> ActivityController<T> followStartedActivity(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the recorded queue, so each started
        // activity can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    static void advance(long millis) {
        // Advancing the fake clock runs each task that falls due within the span, in time order,
        // on the calling thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String readSettings() throws IOException {
        try (DataInputStream in = new DataInputStream(context().openFileInput(SETTINGS))) {
            return in.readUTF();
        }
    }

    static void writeSettings(String text) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context().openFileOutput(SETTINGS, Context.MODE_PRIVATE))) {
            out.writeUTF(text);
        }
    }

    static String tag(String settings, String name) {
        int start = settings.indexOf("<" + name + ">");
        int end = settings.indexOf("</" + name + ">");
        // The substring skips the opening tag's angle brackets and name. For "<a>12</a>" and "a",
        // start 0 and end 5 give characters 3 to 5, which is "12". Only the first pair is read,
        // and a missing tag gives null.
        return start < 0 || end < 0 ? null : settings.substring(start + name.length() + 2, end);
    }

    /** A packet for device type 28 at address 0000: the command in byte 6, its values from byte 7 on. */
    static int[] packet(int command, int... values) {
        // Byte 22 holds the checksum. Up to 15 values fit in bytes 7 to 21; a 16th lands on the
        // checksum byte and is overwritten, and any more throw ArrayIndexOutOfBoundsException.
        int[] p = new int[23];
        p[3] = 28;
        p[6] = command;
        System.arraycopy(values, 0, p, 7, values.length);
        return withChecksum(p);
    }

    static int[] withType(int[] p, int type) {
        p[3] = type;
        return withChecksum(p);
    }

    static int[] withAddress(int[] p, int address) {
        // The high byte goes first: 65535 gives 255, 255 and 0x00A1 gives 0, 161.
        p[4] = address >> 8;
        p[5] = address & 0xFF;
        return withChecksum(p);
    }

    static int[] withChecksum(int[] p) {
        int sum = 0;
        for (int i = 0; i < 22; i++) {
            sum += p[i];
        }
        // The checksum makes the low byte of the sum of all 23 values equal 255. For example,
        // packet(1, 60, 1) sums to 28 + 1 + 60 + 1 = 90, so byte 22 is 165.
        p[22] = 255 - (sum & 0xFF);
        return p;
    }

    /** Sends the packet as the manufacturer-specific data (AD type 0xFF) of an advertisement. */
    static void advertise(int[] packet) {
        // The record holds three bytes of flags structure, four bytes of length, type and company
        // id, and then the packet. That is one byte more than is written, and the trailing zero
        // reads as a zero-length field where ScanRecord stops parsing.
        byte[] record = new byte[3 + 2 + packet.length + 3];
        int i = 0;
        record[i++] = 2;             // flags
        record[i++] = 0x01;
        record[i++] = 0x06;
        // The length counts the type byte, the two company id bytes and the packet: 3 + 23 = 26.
        record[i++] = (byte) (3 + packet.length);
        record[i++] = (byte) 0xFF;   // manufacturer-specific data, company id 0x0059
        // The company id goes low byte first, so ScanRecord files the packet under id 0x0059.
        record[i++] = 0x59;
        record[i++] = 0x00;
        for (int b : packet) {
            // Values 128 to 255 become negative bytes with the same low eight bits.
            record[i++] = (byte) b;
        }
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        // The result is delivered at once on the test thread, as if the scanner had matched it.
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    static ScanCallback callback() {
        // Only the first registered callback gets results; if none is registered, the iterator
        // throws NoSuchElementException.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }


    /** A Smart Cable, named by its ids, with one interface that holds a bulk IN and a bulk OUT endpoint. */
    static UsbDevice cable(int vendorId, int productId) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Endpoint 0x81 has bit 7 set and so reads toward the host, while 0x02 writes toward the
        // cable. Both carry 64-byte bulk packets.
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cable", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        // The device name is built from the ids, so two cables with different ids get different
        // names.
        return new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId, 2, 0, 0, "maker", "cable",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    static UsbManager usbManager() {
        return (UsbManager) context().getSystemService(Context.USB_SERVICE);
    }

    /** Answers the app's permission request as the system does: grants it and sends the app's intent. */
    static void grantPermission(Activity activity, UsbDevice device) throws Exception {
        // The manager grants first so that a permission check made while handling the intent
        // already sees the grant.
        usbManager().grantPermission(device);
        answerPermission(activity, device, true);
    }

    /** Sends the app's permission intent with the user's answer, as the system does. */
    static void answerPermission(Activity activity, UsbDevice device, boolean granted) throws Exception {
        // The activity's own PendingIntent is sent with the device and answer filled in, and
        // idling runs the receiver it targets.
        PendingIntent asked = ReflectionHelpers.getField(activity, "mPermissionIntent");
        asked.send(context(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void detach(UsbDevice device) {
        // The device leaves the manager's list before the broadcast, so a receiver that lists
        // devices no longer finds it.
        shadowOf(usbManager()).removeUsbDevice(device);
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the cable send the bytes, waits for the reader thread to pass a frame on, and runs the main looper. */
    static void cableSends(byte[]... chunks) throws InterruptedException {
        for (byte[] chunk : chunks) {
            SmartCableConnection.sent.add(chunk);
        }
        // Waits up to 200 × 5 ms, one second, for the queued chunks to be taken. It then waits up
        // to 60 × 5 ms for the main looper to get the work they lead to, and runs it. With no
        // chunks, only the second wait applies.
        for (int i = 0; i < 200 && !SmartCableConnection.sent.isEmpty(); i++) {
            Thread.sleep(5);
        }
        for (int i = 0; i < 60 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects an item of the main screen's toolbar menu. */
    static void selectMenuItem(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idling runs what the menu action posted, such as starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the toolbar's Up button. */
    static void navigateUp(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The Up button is told apart from other toolbar children by the navigation content
            // description it carries.
            if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no Up button");
    }

    /** Clicks the button that shows the given text. */
    static void clickButton(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // the loop keeps only a Button whose text is exactly equal.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
