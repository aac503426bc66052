/*
 * Lets the user record up to three color markers read from a USB Smart Cable, and stores them with
 * the app's other settings in one private text file. onCreate loads every setting, then a
 * main-thread Handler polls once a second for a matching USB device and asks for permission. On a
 * grant, the broadcast receiver opens the device and startUSBConnection launches a reader thread
 * that builds checksummed frames from the bulk IN endpoint. Valid frames go to
 * uiHandlerSetMarkers, which decodes four color readings and, while a search is on, waits for five
 * readings in a row that agree within a small margin. The save buttons copy that reading into a
 * marker slot and rewrite the whole file through hesssavemarker.
 */
package com.example.android.hess_sounds_unit_v2r5mx;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Most state here is used only on the main thread. The reader thread also uses mStopLoop,
 * mConnection, mDevice, gatewayFound and the frame-parsing fields, and it posts to
 * uiHandlerSetMarkers.
 */
public class hess_unit_setmarkers_activity extends ActionBarActivity {

    private Toolbar toolbar;

    // The defaults of a new settings file, kept when the file cannot be read.
    private String deviceaddr = "0000";
    private String fliporientation = "No";
    private String suppressbgsound = "No";
    private String visiblesensordata = "No";
    private String enablesmartcable = "No";
    private String enablesmartlocation = "No";
    /**
     * Each marker has a Set flag and four channel values kept as decimal strings; this class only
     * writes and displays them and never parses them back into numbers.
     */
    private String mMarker1Set = "No";
    private String mMarker1Red = "0";
    private String mMarker1Green = "0";
    private String mMarker1Blue = "0";
    private String mMarker1Clear = "0";
    private String mMarker2Set = "No";
    private String mMarker2Red = "0";
    private String mMarker2Green = "0";
    private String mMarker2Blue = "0";
    private String mMarker2Clear = "0";
    private String mMarker3Set = "No";
    private String mMarker3Red = "0";
    private String mMarker3Green = "0";
    private String mMarker3Blue = "0";
    private String mMarker3Clear = "0";
    private TextView mSetMarkerMessage;
    private TextView mMarkerFoundText;
    private TextView mSmartCableData;
    /**
     * The three target views show the stored markers and are filled only when mVisibleSensorData
     * is on.
     */
    private TextView mMarker1Target;
    private TextView mMarker2Target;
    private TextView mMarker3Target;

    /**
     * Delay in milliseconds before the first poll and between later polls, since the poll re-posts
     * itself with this same delay.
     */
    private int mSetMarkerTimer = 1000;
    private Handler SetMarkerLoop;
    private UsbManager mManager = null;
    /**
     * Volatile because the reader thread reads it while the main thread opens and closes the
     * device; null means no cable is open, which is what lets the poll run enumerateUSBdevices.
     */
    private volatile UsbDeviceConnection mConnection = null;
    private UsbDevice mDevice = null;
    private UsbInterface mInterface = null;
    private UsbEndpoint mEndpoint = null;
    /**
     * A fresh runnable and thread are made on each successful claim; the thread leaves at its next
     * check of mStopLoop after stopUSBConnection.
     */
    private UsbSerialRunnableSetMarkers mLoopSetMarkers;
    private Thread mUsbThreadSetMarkers;
    private PendingIntent mPermissionIntent;
    /**
     * Set from UsbManager.hasPermission when a grant arrives; startUSBConnection opens the device
     * only when it is true and otherwise asks for permission again.
     */
    boolean UsbDeviceHasPermission = false;
    /**
     * Prefix of the attach, detach and failure toasts; enumerateUSBdevices sets it when a device
     * matches and a detach resets it.
     */
    private String accessoryName = "Unknown USB Smart Cable";

    /**
     * Custom action carried by mPermissionIntent; the receiver filters on it to get the user's
     * answer to requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Next free slot in the frame buffer on the reader thread; at a complete frame it points at
     * the checksum byte, so the frame holds ByteBufferIndex + 1 bytes.
     */
    private int ByteBufferIndex = 0;
    /**
     * Data length from the frame's second byte, masked to 0 to 255; the data sits at buffer
     * offsets 2 to length + 1 and the checksum at length + 2.
     */
    private int frameInProcessDataLength = 0;
    /**
     * 1 when the last poll that saw any attached device found a matching one; the reader thread
     * configures the serial line only then.
     */
    private int gatewayFound = 0;
    /**
     * Extra vendor and product IDs from the settings file; both must be above zero for
     * enumerateUSBdevices to match on them, so 0 turns the extra match off.
     */
    private int extraVendorID = 0;
    private int extraProductID = 0;

    /**
     * Passed to the first claimInterface call in startUSBConnection, where true asks Android to
     * detach a kernel driver from the interface if one holds it.
     */
    private boolean forceClaim = true;
    /**
     * Volatile stop flag, true until a claim succeeds; the reader thread checks it before each
     * read, at each byte and in its copy and clear loops, and returns as soon as it is true.
     */
    private volatile boolean mStopLoop = true;
    /**
     * completeMessage marks a frame ready for the checksum test; frameInProcess is true from a '~'
     * start byte until that frame has been handled.
     */
    private boolean completeMessage = false;
    private boolean frameInProcess = false;

    /**
     * Status flags and the latest four 16-bit channel readings, updated by every valid frame of
     * accessory type 0x01.
     */
    private boolean mSmartCableSensing = false;
    private boolean mSmartCableLocationFound = false;
    private boolean mVisibleSensorData = false;
    private int mRedValue = 0;
    private int mGreenValue = 0;
    private int mBlueValue = 0;
    private int mClearValue = 0;
    /**
     * Window of the latest five readings, one row per frame, with red, green, blue and clear in
     * columns 0 to 3.
     */
    private int[][] mColorDataArray = new int[5][4];
    /**
     * Rows filled so far, from 0 to 5; once it reaches 5, each new frame shifts the window instead
     * of adding a row.
     */
    private int mColorDataArrayRowIndex = 0;
    /**
     * onFindMarkerClick sets mSeekingMarker and a stable reading clears it; the found values below
     * are the midpoints that the save buttons copy.
     */
    private boolean mMarkerFound = false;
    private boolean mSeekingMarker = false;
    private int mMarkerFoundRedValue = 0;
    private int mMarkerFoundGreenValue = 0;
    private int mMarkerFoundBlueValue = 0;
    private int mMarkerFoundClearValue = 0;
    /**
     * Made when the activity object is constructed and released in onDestroy; it plays the
     * three-tone signal when a marker is found.
     */
    private ToneGenerator mBeeper = new ToneGenerator(AudioManager.STREAM_MUSIC,ToneGenerator.MAX_VOLUME);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same private file name that hesssavemarker writes, in the app's internal storage.
        String filename = "hesssoundssettings.txt";

        setContentView(R.layout.hess_unit_setmarkers_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final TextView hesssoundstitle = (TextView) findViewById(R.id.toolbar_title);
        hesssoundstitle.setTextColor(Color.WHITE);

        mSetMarkerMessage = (TextView)findViewById(R.id.setMarkerMessage);
        mSetMarkerMessage.setText(getResources().getString(R.string.SetMarker_CableMsg));
        accessoryName = getResources().getString(R.string.USB_UnknownSmartCable);

        mMarkerFoundText = (TextView)findViewById(R.id.markerfound);
        mMarkerFoundText.setText("");

        mSmartCableData = (TextView)findViewById(R.id.smartcabledata);
        mSmartCableData.setText("");
        mMarker1Target = (TextView)findViewById(R.id.target1marker);
        mMarker1Target.setText("");
        mMarker2Target = (TextView)findViewById(R.id.target2marker);
        mMarker2Target.setText("");
        mMarker3Target = (TextView)findViewById(R.id.target3marker);
        mMarker3Target.setText("");

        // Start with no search running and the save buttons hidden; they appear only after a
        // stable reading has been found.
        mColorDataArrayRowIndex = 0;
        mSeekingMarker = false;
        mMarkerFound = false;
        findViewById(R.id.SaveMarker1Button).setVisibility(View.GONE);
        findViewById(R.id.SaveMarker2Button).setVisibility(View.GONE);
        findViewById(R.id.SaveMarker3Button).setVisibility(View.GONE);

        // The file holds one string written by writeUTF, so a single readUTF reads it all back.
        // Each tag is looked up on its own, and a missing tag returns null and gets its default,
        // so a file with fewer tags still loads.
        try (DataInputStream dis = new DataInputStream(openFileInput(filename))) {
            String settingsdata = dis.readUTF();
            deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            if (deviceaddr == null) {
                deviceaddr = "0000";
            }
            fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if (fliporientation == null) {
                fliporientation = getResources().getString(R.string.English_YesNoArray_No);
            }
            suppressbgsound = getXMLTagContents(settingsdata, "<suppressbgsound>", "</suppressbgsound>");
            if (suppressbgsound == null) {
                suppressbgsound = getResources().getString(R.string.English_YesNoArray_No);
            }
            enablesmartcable = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
            if (enablesmartcable == null) {
                enablesmartcable = getResources().getString(R.string.English_YesNoArray_No);
            }
            enablesmartlocation = getXMLTagContents(settingsdata, "<enablesmartlocation>", "</enablesmartlocation>");
            if (enablesmartlocation == null) {
                enablesmartlocation = getResources().getString(R.string.English_YesNoArray_No);
            }
            visiblesensordata = getXMLTagContents(settingsdata, "<visiblesensordata>", "</visiblesensordata>");
            if (visiblesensordata == null) {
                visiblesensordata = getResources().getString(R.string.English_YesNoArray_No);
            }
            // Marker flags fall back to the resource No string, while channel values fall back to
            // "0".
            mMarker1Set = getXMLTagContents(settingsdata, "<marker1set>", "</marker1set>");
            if (mMarker1Set == null) {
                mMarker1Set = getResources().getString(R.string.English_YesNoArray_No);
            }
            mMarker1Red = getXMLTagContents(settingsdata, "<marker1red>", "</marker1red>");
            if (mMarker1Red == null) {
                mMarker1Red = "0";
            }
            mMarker1Green = getXMLTagContents(settingsdata, "<marker1green>", "</marker1green>");
            if (mMarker1Green == null) {
                mMarker1Green = "0";
            }
            mMarker1Blue = getXMLTagContents(settingsdata, "<marker1blue>", "</marker1blue>");
            if (mMarker1Blue == null) {
                mMarker1Blue = "0";
            }
            mMarker1Clear = getXMLTagContents(settingsdata, "<marker1clear>", "</marker1clear>");
            if (mMarker1Clear == null) {
                mMarker1Clear = "0";
            }
            mMarker2Set = getXMLTagContents(settingsdata, "<marker2set>", "</marker2set>");
            if (mMarker2Set == null) {
                mMarker2Set = getResources().getString(R.string.English_YesNoArray_No);
            }
            mMarker2Red = getXMLTagContents(settingsdata, "<marker2red>", "</marker2red>");
            if (mMarker2Red == null) {
                mMarker2Red = "0";
            }
            mMarker2Green = getXMLTagContents(settingsdata, "<marker2green>", "</marker2green>");
            if (mMarker2Green == null) {
                mMarker2Green = "0";
            }
            mMarker2Blue = getXMLTagContents(settingsdata, "<marker2blue>", "</marker2blue>");
            if (mMarker2Blue == null) {
                mMarker2Blue = "0";
            }
            mMarker2Clear = getXMLTagContents(settingsdata, "<marker2clear>", "</marker2clear>");
            if (mMarker2Clear == null) {
                mMarker2Clear = "0";
            }
            mMarker3Set = getXMLTagContents(settingsdata, "<marker3set>", "</marker3set>");
            if (mMarker3Set == null) {
                mMarker3Set = getResources().getString(R.string.English_YesNoArray_No);
            }
            mMarker3Red = getXMLTagContents(settingsdata, "<marker3red>", "</marker3red>");
            if (mMarker3Red == null) {
                mMarker3Red = "0";
            }
            mMarker3Green = getXMLTagContents(settingsdata, "<marker3green>", "</marker3green>");
            if (mMarker3Green == null) {
                mMarker3Green = "0";
            }
            mMarker3Blue = getXMLTagContents(settingsdata, "<marker3blue>", "</marker3blue>");
            if (mMarker3Blue == null) {
                mMarker3Blue = "0";
            }
            mMarker3Clear = getXMLTagContents(settingsdata, "<marker3clear>", "</marker3clear>");
            if (mMarker3Clear == null) {
                mMarker3Clear = "0";
            }

            // The extra IDs are read as text here and parsed below, because the fields they feed
            // are ints.
            String vid = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
            if (vid == null) {
                vid = "0";
            }
            String pid = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
            if (pid == null) {
                pid = "0";
            }

            // Only an exact match with the resource Yes string turns on the live readout; any
            // other text leaves it off.
            if (visiblesensordata.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mVisibleSensorData = true;
            } else {
                mVisibleSensorData = false;
            }

            // A value that is not a number or is negative becomes 0, which turns the extra match
            // off; "-5" and "abc" both give 0, while "1234" gives 1234.
            try {
                extraVendorID = Integer.parseInt(vid);
                if (Integer.parseInt(vid) < 0) {
                    extraVendorID = 0;
                }
            } catch (NumberFormatException nfe) {
                extraVendorID = 0;
            }
            try {
                extraProductID = Integer.parseInt(pid);
                if (Integer.parseInt(pid) < 0) {
                    extraProductID = 0;
                }
            } catch (NumberFormatException nfe) {
                extraProductID = 0;
            }
        } catch (FileNotFoundException f0) {
            // With no file yet, every field keeps its initializer default, and the first save
            // writes them all out as a new file.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e0) {
           Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e0.printStackTrace();
        }
        // The permission PendingIntent and the receiver are set up before the poll is scheduled,
        // because a poll may call requestPermission on its first run.
        mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter mPermissionfilter = new IntentFilter(ACTION_USB_PERMISSION);
        mPermissionfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The same receiver also hears device detach; onDestroy unregisters it.
        registerReceiver(mUsbReceiver, mPermissionfilter);

        // Polls on the main thread, first one interval after onCreate. Each run re-posts itself,
        // so polling goes on, even while the activity is paused, until onDestroy removes the
        // callbacks.
        SetMarkerLoop = new Handler();
        SetMarkerLoop.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only while no cable is open: reset the title and prompt and look for a device.
                // With a cable open, a run does nothing but re-post.
                if (mConnection == null) {
                    try {
                        ((TextView) findViewById(R.id.toolbar_title)).setTextColor(Color.WHITE);
                        mSetMarkerMessage.setText(getResources().getString(R.string.SetMarker_CableMsg));
                    } catch (Exception ex) {
                        // Do nothing
                    }
                    enumerateUSBdevices();
                }
                SetMarkerLoop.postDelayed(this, mSetMarkerTimer);
            }
        }, mSetMarkerTimer);
    }

    @Override
    protected void onResume() {
        // Resetting the title and prompt and clearing the readouts keeps readings from before the
        // pause off the screen; the next valid frame fills them again.
        super.onResume();
        try {
            ((TextView) findViewById(R.id.toolbar_title)).setTextColor(Color.WHITE);
            mSetMarkerMessage.setText(getResources().getString(R.string.SetMarker_CableMsg));
        } catch (Exception ex) {
            // Do nothing
        }
        mSmartCableData.setText("");
        mMarker1Target.setText("");
        mMarker2Target.setText("");
        mMarker3Target.setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes the cable; the poll, which stays scheduled, looks for it again
        // on its next run.
        mStopLoop = true;
        stopUSBConnection();
        mSmartCableData.setText("");
        mMarker1Target.setText("");
        mMarker2Target.setText("");
        mMarker3Target.setText("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the pause steps; when mConnection is already null, stopUSBConnection closes
        // nothing further.
        mStopLoop = true;
        stopUSBConnection();
    }

    @Override
    public void onDestroy() {
        // Remove the poll first so it cannot post again, then release the tone generator and close
        // the cable.
        SetMarkerLoop.removeCallbacksAndMessages(null);
        mBeeper.release();
        mStopLoop = true;
        stopUSBConnection();
        // unregisterReceiver throws when the receiver is not registered, so that case is caught
        // and ignored.
        try {
            unregisterReceiver(mUsbReceiver);
        }
        catch (Exception ex) {
            // Receiver is already un-registered
        }
        finish();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Rebuilds the full settings string from the current fields, not only the markers, so every
     * other setting read in onCreate is written back as it was. The extra IDs are written as the
     * parsed ints, so a value that failed to parse is stored as 0, and a red value of 301 is
     * stored as "<marker1red>301</marker1red>". The string goes through writeUTF to match the
     * readUTF in onCreate, and MODE_PRIVATE replaces the old file. Write errors are shown as
     * toasts here, so the callers' catch blocks are not reached by them.
     */
    public void hesssavemarker() throws IOException{
        String filename = "hesssoundssettings.txt";
        String tofile = "<deviceaddr>" + deviceaddr + "</deviceaddr>";
        tofile += "<fliporientation>" + fliporientation + "</fliporientation>";
        tofile += "<suppressbgsound>" + suppressbgsound + "</suppressbgsound>";
        tofile += "<enablesmartcable>" + enablesmartcable + "</enablesmartcable>";
        tofile += "<enablesmartlocation>" + enablesmartlocation + "</enablesmartlocation>";
        tofile += "<visiblesensordata>" + visiblesensordata + "</visiblesensordata>";
        tofile += "<marker1set>" + mMarker1Set + "</marker1set>";
        tofile += "<marker1red>" + mMarker1Red + "</marker1red>";
        tofile += "<marker1green>" + mMarker1Green + "</marker1green>";
        tofile += "<marker1blue>" + mMarker1Blue + "</marker1blue>";
        tofile += "<marker1clear>" + mMarker1Clear + "</marker1clear>";
        tofile += "<marker2set>" + mMarker2Set + "</marker2set>";
        tofile += "<marker2red>" + mMarker2Red + "</marker2red>";
        tofile += "<marker2green>" + mMarker2Green + "</marker2green>";
        tofile += "<marker2blue>" + mMarker2Blue + "</marker2blue>";
        tofile += "<marker2clear>" + mMarker2Clear + "</marker2clear>";
        tofile += "<marker3set>" + mMarker3Set + "</marker3set>";
        tofile += "<marker3red>" + mMarker3Red + "</marker3red>";
        tofile += "<marker3green>" + mMarker3Green + "</marker3green>";
        tofile += "<marker3blue>" + mMarker3Blue + "</marker3blue>";
        tofile += "<marker3clear>" + mMarker3Clear + "</marker3clear>";
        tofile += "<extravendorid>" + extraVendorID + "</extravendorid>";
        tofile += "<extraproductid>" + extraProductID + "</extraproductid>";

        try (DataOutputStream dos = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))) {
            dos.writeUTF(tofile);
            dos.close();
            Toast.makeText(this, getResources().getString(R.string.System_SettingsUpdated), Toast.LENGTH_SHORT).show();
        }
        catch (FileNotFoundException f) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Resets slot 1 to unset with zero values and saves at once; the literal "No" is stored, not
     * the resource string used as the default on load.
     */
    public void onClearMarker1Click(View view) {
        try {
            mMarker1Set = "No";
            mMarker1Red = "0";
            mMarker1Green = "0";
            mMarker1Blue = "0";
            mMarker1Clear = "0";
            hesssavemarker();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same reset for slot 2.
     */
    public void onClearMarker2Click(View view) {
        try {
            mMarker2Set = "No";
            mMarker2Red = "0";
            mMarker2Green = "0";
            mMarker2Blue = "0";
            mMarker2Clear = "0";
            hesssavemarker();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same reset for slot 3.
     */
    public void onClearMarker3Click(View view) {
        try {
            mMarker3Set = "No";
            mMarker3Red = "0";
            mMarker3Green = "0";
            mMarker3Blue = "0";
            mMarker3Clear = "0";
            hesssavemarker();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new search. The window restarts empty, so at least six more frames must arrive
     * before a marker can be found, and the save buttons stay hidden until then.
     */
    public void onFindMarkerClick(View view) {
        mSeekingMarker = true;
        mMarkerFound = false;
        mMarkerFoundText.setText("");
        mColorDataArrayRowIndex = 0;
        findViewById(R.id.SaveMarker1Button).setVisibility(View.GONE);
        findViewById(R.id.SaveMarker2Button).setVisibility(View.GONE);
        findViewById(R.id.SaveMarker3Button).setVisibility(View.GONE);
    }

    /**
     * Copies the midpoint reading of the last found marker into slot 1 and saves. The buttons stay
     * visible afterwards, so one reading can be saved to more than one slot.
     */
    public void onSaveMarker1Click(View view) {
        try {
            mMarker1Set = "Yes";
            mMarker1Red = String.valueOf(mMarkerFoundRedValue);
            mMarker1Green = String.valueOf(mMarkerFoundGreenValue);
            mMarker1Blue = String.valueOf(mMarkerFoundBlueValue);
            mMarker1Clear = String.valueOf(mMarkerFoundClearValue);
            hesssavemarker();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same copy into slot 2.
     */
    public void onSaveMarker2Click(View view) {
        try {
            mMarker2Set = "Yes";
            mMarker2Red = String.valueOf(mMarkerFoundRedValue);
            mMarker2Green = String.valueOf(mMarkerFoundGreenValue);
            mMarker2Blue = String.valueOf(mMarkerFoundBlueValue);
            mMarker2Clear = String.valueOf(mMarkerFoundClearValue);
            hesssavemarker();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same copy into slot 3.
     */
    public void onSaveMarker3Click(View view) {
        try {
            mMarker3Set = "Yes";
            mMarker3Red = String.valueOf(mMarkerFoundRedValue);
            mMarker3Green = String.valueOf(mMarkerFoundGreenValue);
            mMarker3Blue = String.valueOf(mMarkerFoundBlueValue);
            mMarker3Clear = String.valueOf(mMarkerFoundClearValue);
            hesssavemarker();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null when either tag is
     * missing. For "<a>5</a>" with tags "<a>" and "</a>", the start is at 0 and the end at 4, so
     * substring(3, 4) gives "5". A pair with nothing between gives an empty string, not null. The
     * end tag must follow the start tag, or substring throws StringIndexOutOfBoundsException.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(startTag.length() + taStart, taEnd);
        }
        return tagContents;
    }

    /**
     * Runs on the main thread. A granted permission opens the device named in the intent, and a
     * detach of any device closes the open cable and resets accessoryName.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // An already open connection makes this broadcast a no-op, so repeated
                    // permission results cannot open the device twice. A denial is left to the
                    // next poll rather than asked again at once.
                    if (mConnection == null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // The device comes from the intent, not from the poll, and hasPermission
                        // is checked again before startUSBConnection relies on it.
                        mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        UsbDeviceHasPermission = mManager.hasPermission(mDevice);
                        startUSBConnection();
                    }
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_Detached), Toast.LENGTH_SHORT).show();
                accessoryName = getResources().getString(R.string.USB_UnknownSmartCable);
                stopUSBConnection();
            }
        }
    };

    /**
     * Needs mDevice set. With permission it opens the device and claims interface 0 twice, first
     * with forceClaim and then without; only the second result decides whether the reader thread
     * starts. Without permission it asks for it, and the answer comes back through mUsbReceiver.
     */
    private void startUSBConnection() {
        try {
            ((TextView) findViewById(R.id.toolbar_title)).setTextColor(Color.WHITE);
            mSetMarkerMessage.setText(getResources().getString(R.string.SetMarker_CableMsg));
        } catch (Exception ex) {
            // Do nothing
        }
        if (UsbDeviceHasPermission) {
            mInterface = mDevice.getInterface(0);
            mEndpoint = mInterface.getEndpoint(0);
            // openDevice returns null when the device cannot be opened, which leads to the
            // failed-open toast below.
            mConnection = mManager.openDevice(mDevice);
            if (mConnection != null) {
                mConnection.claimInterface(mInterface, forceClaim);
            }
            if (mConnection != null) {
                if (mConnection.claimInterface(mInterface, false)) {
                    // mStopLoop must be false before the thread starts, or its loop would end at
                    // once.
                    mStopLoop = false;
                    mLoopSetMarkers = new UsbSerialRunnableSetMarkers();
                    mUsbThreadSetMarkers = new Thread(mLoopSetMarkers);
                    mUsbThreadSetMarkers.start();
                    if (mConnection != null){
                        Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_Attached), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // A failed claim closes and clears the connection, so the next poll can try
                    // again.
                    Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_FailedClaim), Toast.LENGTH_SHORT).show();
                    mConnection.close();
                    mConnection = null;
                }
            }
            else {
                Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_FailedOpen), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            mManager.requestPermission(mDevice, mPermissionIntent);
        }
    }

    /**
     * Can be called any number of times, since each step checks for null first. Setting mStopLoop
     * and resetting the frame state makes the reader thread leave at its next check, and the
     * interface is released before the connection closes.
     */
    private void stopUSBConnection() {
        try {
            ((TextView) findViewById(R.id.toolbar_title)).setTextColor(Color.WHITE);
            mSetMarkerMessage.setText(getResources().getString(R.string.SetMarker_CableMsg));
        } catch (Exception ex) {
            // Do nothing
        }
        mStopLoop = true;
        ByteBufferIndex = 0;
        completeMessage = false;
        if (mDevice != null) {
            mDevice = null;
        }
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            if (mInterface != null) {
                mInterface = null;
            }
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Runs on each poll while no cable is open. Each attached device is checked against two fixed
     * vendor/product pairs and the optional extra pair from settings; each match gets a permission
     * request, and each other device appears in a toast with its IDs in decimal. With several
     * matches, each is asked, and the first grant to arrive opens its device, because the receiver
     * ignores grants once mConnection is set.
     */
    private void enumerateUSBdevices() {
        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        if (deviceIterator.hasNext()) {
            // gatewayFound is reset once per pass, and only when at least one device is attached.
            // It is set when any device matches; the reader thread later checks it to decide
            // whether to set up the serial port.
            gatewayFound = 0;
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                int deviceFound = 0;
                Integer VendorID = device.getVendorId();
                Integer ProductID = device.getProductId();
                if ((VendorID == 0x2341) && (ProductID == 0x0043)) {
                    deviceFound = 1;
                }
                if ((VendorID == 0x239a) && (ProductID == 0x800e)) {
                    deviceFound = 1;
                }
                // The extra pair counts only when both IDs are above zero, so the default of 0
                // never matches.
                if ((extraVendorID > 0) && (extraProductID > 0) && (VendorID == extraVendorID) && (ProductID == extraProductID)) {
                    deviceFound = 1;
                }
                // A matching device is asked for permission through mPermissionIntent; otherwise
                // the device's vendor and product IDs are shown.
                if (deviceFound > 0) {
                    gatewayFound = 1;
                    accessoryName = getResources().getString(R.string.USB_USBSmartCable);
                    mManager.requestPermission(device, mPermissionIntent);
                }
                else {
                    Toast.makeText(getBaseContext(), "Found: " + VendorID + "/" + ProductID, Toast.LENGTH_LONG).show();
                }
            }
            if (gatewayFound == 0) {
            }
        }
    }

    /**
     * Body of the reader thread. It reads the cable in blocks and rebuilds frames of the form '~',
     * length, data, checksum one byte at a time, keeping its place in nextByte so that a block
     * holding several frames is handled across turns of the outer loop. Each frame whose checksum
     * matches is copied and posted to uiHandlerSetMarkers on the main thread.
     */
    private class UsbSerialRunnableSetMarkers implements Runnable {

        public void run() {
            // ByteBuffer holds the frame being built; receivedBytes holds the last raw read, whose
            // bytes from nextByte on are still unread.
            byte[] ByteBuffer = new byte[4096];
            byte[] receivedBytes = new byte[4096];
            int lenTransferred = 0;
            // Where the next frame starts in the last read, which can hold more than one frame.
            int nextByte = 0;
            int TIMEOUT = 0;
            int i;
            int e;
            UsbEndpoint epIN = null;

            // The endpoint search and serial setup run only for a device matched by the poll. The
            // last bulk IN endpoint over all interfaces is the one read; if there is none, epIN
            // stays null, no read happens, and the loop only waits for mStopLoop.
            if (gatewayFound == 1) {
                for (i = 0; i < mDevice.getInterfaceCount(); i++) {
                    for (e = 0; e < mDevice.getInterface(i).getEndpointCount(); e++) {
                        if (mDevice.getInterface(i).getEndpoint(e).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (mDevice.getInterface(i).getEndpoint(e).getDirection() == UsbConstants.USB_DIR_IN) {
                                epIN = mDevice.getInterface(i).getEndpoint(e);
                            }
                        }
                    }
                }
                mConnection.controlTransfer(0x21, 0x22, 0, 0, null, 0, 0);           // Turn Serial Port OFF
                mConnection.controlTransfer(0x21, 0x20, 0, 0, new byte[]{(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08}, 7, 0); // Set Baudrate 9600
                mConnection.controlTransfer(0x21, 0x22, 1, 0, null, 0, 0); // Turn Serial Port ON
            }

            while(!mStopLoop) {
                // Gather bytes until a frame is complete or a stop is asked for.
                while (true) {
                    if (mStopLoop){
                        ByteBufferIndex = 0;
                        completeMessage = false;
                        frameInProcess = false;
                        return;
                    }
                    if (completeMessage) {
                        break;
                    }
                    // A new read happens only after every byte of the last one has been used.
                    if (nextByte >= lenTransferred) {
                        nextByte = 0;
                        lenTransferred = 0;
                        // A copy, since the main thread clears mConnection when it closes the cable.
                        UsbDeviceConnection connection = mConnection;
                        if ((epIN != null) && (connection != null)) {
                            lenTransferred = connection.bulkTransfer(epIN, receivedBytes, receivedBytes.length, TIMEOUT); // Timeout 0 waits indefinitely
                        }
                    }

                    // A failed or empty transfer gives 0 or less, so nothing is parsed and the
                    // loop reads again.
                    if (lenTransferred > 0) {
                        for (i = nextByte; i < lenTransferred; i++) {
                            if (mStopLoop) {
                                ByteBufferIndex = 0;
                                completeMessage = false;
                                frameInProcess = false;
                                return;
                            }

                            // Inside a frame, offset 0 is the '~', offset 1 the length byte and
                            // offsets 2 to length + 1 the data. Once ByteBufferIndex reaches
                            // length + 2, the next byte is stored there as the checksum and the
                            // frame is complete, without advancing the index. With length 3, data
                            // goes to offsets 2, 3 and 4 and the checksum to 5.
                            if (frameInProcess) {
                                if (ByteBufferIndex > (frameInProcessDataLength + 1)) {     // Process End of Frame Here
                                    ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                    completeMessage = true;
                                    // The break leaves i on the checksum byte, so nextByte = i + 1
                                    // resumes with the byte after this frame.
                                    break;
                                } else {
                                    if ((ByteBufferIndex > 1) && (ByteBufferIndex < (frameInProcessDataLength + 2))) {  // EXclude Frame Byte "~" and Data Length Byte (2nd byte)
                                        ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                        ByteBufferIndex = ByteBufferIndex + 1;
                                    }
                                    if (ByteBufferIndex == 1) {
                                        ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                        ByteBufferIndex = ByteBufferIndex + 1;
                                        frameInProcessDataLength = 0x0ff & ByteBuffer[1];
                                        if (frameInProcessDataLength > 4096) {              // Invalid Length Reset and Wait for Start of frame
                                            frameInProcessDataLength = 0;
                                            frameInProcess = false;
                                        }
                                    }
                                }
                            }

                            // A '~' starts a frame only when none is in progress, so a '~' inside
                            // a frame is kept as an ordinary byte.
                            if (((receivedBytes[i] & 0xFF) == '~') && (!frameInProcess)) { // Start Frame Here
                                ByteBufferIndex = 0;
                                frameInProcess = true;
                                ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                ByteBufferIndex = ByteBufferIndex + 1;
                            }
                        }
                        // After a full pass, i equals lenTransferred, so nextByte is past the end
                        // and forces a new read.
                        nextByte = i + 1;
                    }
                }

                // Copy the frame with its checksum into a new array of ByteBufferIndex + 1 bytes,
                // summing the data bytes along the way. The checksum is 255 minus the low byte of
                // that sum: data bytes 0x01 and 0x02 sum to 3, so the frame must end in 252
                // (0xFC). A frame that fails the test is dropped without notice.
                if (completeMessage) {
                    int checksum = 0;
                    byte[] transferBytes = new byte[ByteBufferIndex + 1];
                    for (i = 0; i < ByteBufferIndex + 1; i++) {
                        if (mStopLoop) {
                            ByteBufferIndex = 0;
                            completeMessage = false;
                            frameInProcess = false;
                            return;
                        }
                        if ((i > 1) && (i < (frameInProcessDataLength + 2))) {      // Calculate Checksum Exclude Frame and Length Bytes
                            checksum = checksum + (ByteBuffer[i] & 0xFF);
                        }
                        transferBytes[i] = ByteBuffer[i];
                    }
                    checksum = 255 - (checksum & 0xFF);                             // Checksum from Data Packet
                    if (checksum == (transferBytes[frameInProcessDataLength + 2] & 0xFF)) {
                        // transferBytes is a new array, so clearing ByteBuffer below does not
                        // change what the main thread receives.
                        Bundle uiBundle = new Bundle();
                        uiBundle.putByteArray("uiKey", transferBytes);
                        Message uiMsg = Message.obtain();
                        uiMsg.setData(uiBundle);
                        uiHandlerSetMarkers.sendMessage(uiMsg);
                    }
                    // Clearing the buffer and both flags readies the parser for the next '~'.
                    for (i = 0; i < ByteBufferIndex; i++) {
                        if (mStopLoop) {
                            ByteBufferIndex = 0;
                            completeMessage = false;
                            frameInProcess = false;
                            return;
                        }
                        ByteBuffer[i] = 0;                                          // Reset ByteBuffer
                    }
                    completeMessage = false;
                    frameInProcess = false;
                }
            }
            ByteBufferIndex = 0;
            completeMessage = false;
            frameInProcess = false;
        }

        @SuppressLint("HandlerLeak")
        Handler usbSerialHandlerSetMarkers = new Handler() {
            public void handleMessage(Message theMsg) {
            }
        };
    }

    @SuppressLint("HandlerLeak")
    Handler uiHandlerSetMarkers = new Handler() {
        // Handles checksum-validated frames received from the Smart Cable
        public void handleMessage(Message theMsg) {
            Bundle theBundle = theMsg.getData();
            byte[] theData = theBundle.getByteArray("uiKey");
            // Offset 2 of the frame is the accessory type, and only type 0x01 is handled. Its
            // readings end at offset 12, so a frame of fewer than eleven data bytes is passed over.
            if (theData.length > 2) {
                int accessoryType = (theData[2] & 0xFF);
                if (accessoryType == 0x01 && theData.length > 13) {
                    try {
                        final TextView hesssoundstitle = (TextView) findViewById(R.id.toolbar_title);
                        // A cyan title is left as it is; otherwise the title turns green and the
                        // prompt changes to the finishing message.
                        if (hesssoundstitle.getCurrentTextColor() != Color.CYAN) {
                            hesssoundstitle.setTextColor(Color.GREEN);
                            mSetMarkerMessage.setText("When Finished DETACH Smart Cable and press Back");
                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }
                    // Status byte at offset 3: bit 0 is the sensing flag and bit 1 the location
                    // flag, so a status of 0x02 gives sensing false and location true.
                    int accessoryStatus = (theData[3] & 0xFF);
                    int sensingState = (accessoryStatus & 0x01);
                    int locationState = ((accessoryStatus & 0x02) >>> 1);
                    if (sensingState == 1) {
                        mSmartCableSensing = true;
                    } else {
                        mSmartCableSensing = false;
                    }
                    if (locationState == 1) {
                        mSmartCableLocationFound = true;
                    } else {
                        mSmartCableLocationFound = false;
                    }
                    // Each channel is a big-endian 16-bit value at offsets 5 to 12, in the order
                    // red, green, blue, clear; bytes 0x01 and 0x2C give 256 + 44 = 300. Offset 4
                    // is not read.
                    int redData1 = (theData[5] & 0xFF);
                    int redData2 = (theData[6] & 0xFF);
                    mRedValue = (redData1 * 256) + redData2;
                    int greenData1 = (theData[7] & 0xFF);
                    int greenData2 = (theData[8] & 0xFF);
                    mGreenValue = (greenData1 * 256) + greenData2;
                    int blueData1 = (theData[9] & 0xFF);
                    int blueData2 = (theData[10] & 0xFF);
                    mBlueValue = (blueData1 * 256) + blueData2;
                    int clearData1 = (theData[11] & 0xFF);
                    int clearData2 = (theData[12] & 0xFF);
                    mClearValue = (clearData1 * 256) + clearData2;
                    // The readouts are cleared on every frame and refilled only when the settings
                    // turned visible sensor data on.
                    mSmartCableData.setText("");
                    mMarker1Target.setText("");
                    mMarker2Target.setText("");
                    mMarker3Target.setText("");
                    if (mVisibleSensorData) {
                        String markertext = "M1: R:" + String.valueOf(mMarker1Red);
                        markertext += " G:" + String.valueOf(mMarker1Green);
                        markertext += " B:" + String.valueOf(mMarker1Blue);
                        markertext += " C:" + String.valueOf(mMarker1Clear);
                        mMarker1Target.setText(markertext);
                        markertext = "M2: R:" + String.valueOf(mMarker2Red);
                        markertext += " G:" + String.valueOf(mMarker2Green);
                        markertext += " B:" + String.valueOf(mMarker2Blue);
                        markertext += " C:" + String.valueOf(mMarker2Clear);
                        mMarker2Target.setText(markertext);
                        markertext = "M3: R:" + String.valueOf(mMarker3Red);
                        markertext += " G:" + String.valueOf(mMarker3Green);
                        markertext += " B:" + String.valueOf(mMarker3Blue);
                        markertext += " C:" + String.valueOf(mMarker3Clear);
                        mMarker3Target.setText(markertext);
                        String cabletext = "";
                        cabletext += " R:" + String.valueOf(mRedValue);
                        cabletext += " G:" + String.valueOf(mGreenValue);
                        cabletext += " B:" + String.valueOf(mBlueValue);
                        cabletext += " C:" + String.valueOf(mClearValue);
                        cabletext += " S:" + mSmartCableSensing;
                        cabletext += " M:" + mSmartCableLocationFound;
                        mSmartCableData.setText(cabletext);
                    }

                    // Look for a color reading that stays stable over the last five samples
                    if (mSeekingMarker) {
                        mMarkerFound = false;
                        // The first five frames of a search only fill rows 0 to 4; no test is made
                        // until the window is full.
                        if (mColorDataArrayRowIndex < 5) {
                            mColorDataArray[mColorDataArrayRowIndex][0] = mRedValue;
                            mColorDataArray[mColorDataArrayRowIndex][1] = mGreenValue;
                            mColorDataArray[mColorDataArrayRowIndex][2] = mBlueValue;
                            mColorDataArray[mColorDataArrayRowIndex][3] = mClearValue;
                            mColorDataArrayRowIndex++;
                        } else {
                            // Window full: rows 1 to 4 shift down to rows 0 to 3 while each
                            // channel's min and max are taken over them, then the new reading goes
                            // into row 4 and is included too. The oldest reading falls out, so the
                            // test always covers the latest five. The min and max start from row 1
                            // because row 0 is the one being dropped.
                            int redmin, redmax, greenmin, greenmax, bluemin, bluemax, clearmin, clearmax;
                            redmin = mColorDataArray[1][0];
                            redmax = mColorDataArray[1][0];
                            greenmin = mColorDataArray[1][1];
                            greenmax = mColorDataArray[1][1];
                            bluemin = mColorDataArray[1][2];
                            bluemax = mColorDataArray[1][2];
                            clearmin = mColorDataArray[1][3];
                            clearmax = mColorDataArray[1][3];
                            for (int i = 1; i < 5; i++) {
                                mColorDataArray[i - 1][0] = mColorDataArray[i][0];
                                mColorDataArray[i - 1][1] = mColorDataArray[i][1];
                                mColorDataArray[i - 1][2] = mColorDataArray[i][2];
                                mColorDataArray[i - 1][3] = mColorDataArray[i][3];
                                if (mColorDataArray[i][0] < redmin) {
                                    redmin = mColorDataArray[i][0];
                                }
                                if (mColorDataArray[i][0] > redmax) {
                                    redmax = mColorDataArray[i][0];
                                }
                                if (mColorDataArray[i][1] < greenmin) {
                                    greenmin = mColorDataArray[i][1];
                                }
                                if (mColorDataArray[i][1] > greenmax) {
                                    greenmax = mColorDataArray[i][1];
                                }
                                if (mColorDataArray[i][2] < bluemin) {
                                    bluemin = mColorDataArray[i][2];
                                }
                                if (mColorDataArray[i][2] > bluemax) {
                                    bluemax = mColorDataArray[i][2];
                                }
                                if (mColorDataArray[i][3] < clearmin) {
                                    clearmin = mColorDataArray[i][3];
                                }
                                if (mColorDataArray[i][3] > clearmax) {
                                    clearmax = mColorDataArray[i][3];
                                }
                            }
                            mColorDataArray[4][0] = mRedValue;
                            mColorDataArray[4][1] = mGreenValue;
                            mColorDataArray[4][2] = mBlueValue;
                            mColorDataArray[4][3] = mClearValue;
                            if (mColorDataArray[4][0] < redmin) {
                                redmin = mColorDataArray[4][0];
                            }
                            if (mColorDataArray[4][0] > redmax) {
                                redmax = mColorDataArray[4][0];
                            }
                            if (mColorDataArray[4][1] < greenmin) {
                                greenmin = mColorDataArray[4][1];
                            }
                            if (mColorDataArray[4][1] > greenmax) {
                                greenmax = mColorDataArray[4][1];
                            }
                            if (mColorDataArray[4][2] < bluemin) {
                                bluemin = mColorDataArray[4][2];
                            }
                            if (mColorDataArray[4][2] > bluemax) {
                                bluemax = mColorDataArray[4][2];
                            }
                            if (mColorDataArray[4][3] < clearmin) {
                                clearmin = mColorDataArray[4][3];
                            }
                            if (mColorDataArray[4][3] > clearmax) {
                                clearmax = mColorDataArray[4][3];
                            }

                            // A marker is found only if every channel spans at most
                            // markerPrecision across the window. Red readings of 300, 301, 302,
                            // 301 and 300 span 2 and pass; readings from 300 to 303 span 3 and
                            // fail, and the search goes on with the next frame.
                            mMarkerFound = true;
                            int markerPrecision = 2;  // Increase if Needed, 0 is Perfect

                            if (((redmax - redmin) > markerPrecision) || ((redmax - redmin) < 0)) {
                                mMarkerFound = false;
                            }
                            if (((greenmax - greenmin) > markerPrecision) || ((greenmax - greenmin) < 0)) {
                                mMarkerFound = false;
                            }
                            if (((bluemax - bluemin) > markerPrecision) || ((bluemax - bluemin) < 0)) {
                                mMarkerFound = false;
                            }
                            if (((clearmax - clearmin) > markerPrecision) || ((clearmax - clearmin) < 0)) {
                                mMarkerFound = false;
                            }

                            if (mMarkerFound) {
                                // The stored value is the midpoint, rounded down by integer
                                // division: min 300 and max 302 give 1 + 300 = 301, and min 300
                                // and max 301 give 300.
                                mMarkerFoundRedValue = ((redmax - redmin) / 2) + redmin;
                                mMarkerFoundGreenValue = ((greenmax - greenmin) / 2) + greenmin;
                                mMarkerFoundBlueValue = ((bluemax - bluemin) / 2) + bluemin;
                                mMarkerFoundClearValue = ((clearmax - clearmin) / 2) + clearmin;
                                mMarkerFoundText.setText(getResources().getString(R.string.SetMarker_MarkerFound));
                                // Ending the search and resetting the row count means the next
                                // Find starts a fresh window; the now-visible save buttons store
                                // these midpoints.
                                mSeekingMarker = false;
                                mColorDataArrayRowIndex = 0;
                                findViewById(R.id.SaveMarker1Button).setVisibility(View.VISIBLE);
                                findViewById(R.id.SaveMarker2Button).setVisibility(View.VISIBLE);
                                findViewById(R.id.SaveMarker3Button).setVisibility(View.VISIBLE);
                                mSmartCableData.setText("");
                                mMarker1Target.setText("");
                                mMarker2Target.setText("");
                                mMarker3Target.setText("");
                                if (mVisibleSensorData) {
                                    String markertext = "M1: R:" + String.valueOf(mMarker1Red);
                                    markertext += " G:" + String.valueOf(mMarker1Green);
                                    markertext += " B:" + String.valueOf(mMarker1Blue);
                                    markertext += " C:" + String.valueOf(mMarker1Clear);
                                    mMarker1Target.setText(markertext);
                                    markertext = "M2: R:" + String.valueOf(mMarker2Red);
                                    markertext += " G:" + String.valueOf(mMarker2Green);
                                    markertext += " B:" + String.valueOf(mMarker2Blue);
                                    markertext += " C:" + String.valueOf(mMarker2Clear);
                                    mMarker2Target.setText(markertext);
                                    markertext = "M3: R:" + String.valueOf(mMarker3Red);
                                    markertext += " G:" + String.valueOf(mMarker3Green);
                                    markertext += " B:" + String.valueOf(mMarker3Blue);
                                    markertext += " C:" + String.valueOf(mMarker3Clear);
                                    mMarker3Target.setText(markertext);
                                    String cabletext = "";
                                    cabletext += " R:" + String.valueOf(mRedValue);
                                    cabletext += " G:" + String.valueOf(mGreenValue);
                                    cabletext += " B:" + String.valueOf(mBlueValue);
                                    cabletext += " C:" + String.valueOf(mClearValue);
                                    cabletext += " S:" + mSmartCableSensing;
                                    cabletext += " M:" + mSmartCableLocationFound;
                                    mSmartCableData.setText(cabletext);
                                }
                                // Three short tones, 250 ms apart, signal the find; the two sleeps
                                // hold this main-thread call for about half a second.
                                mBeeper.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mBeeper.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mBeeper.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
                            }
                        }
                    }
                }
            }
        }
    };
}
