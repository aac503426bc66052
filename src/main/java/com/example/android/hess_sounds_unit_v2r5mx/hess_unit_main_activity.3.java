package com.example.android.hess_sounds_unit_v2r5mx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;
import android.widget.Toast;

public class hess_unit_main_activity extends ActionBarActivity {

    private String mMarker1Red;
    private String mMarker1Green;
    private String mMarker1Blue;
    private String mMarker1Clear;
    private TextView mMarker1Target;

    private String mMarker2Red;
    private String mMarker2Green;
    private String mMarker2Blue;
    private String mMarker2Clear;
    private TextView mMarker2Target;

    private String mMarker3Red;
    private String mMarker3Green;
    private String mMarker3Blue;
    private String mMarker3Clear;
    private TextView mMarker3Target;

    private int mSoundInterval = 1000;

    private TextView mSmartCableData;

    private UsbManager mManager = null;
    private UsbDeviceConnection mConnection = null;
    private UsbDevice mDevice = null;
    boolean UsbDeviceHasPermission = false;
    private String accessoryName = "Unknown USB Smart Cable";

    private boolean mSmartCableSensing = false;
    private boolean mSmartCableLocationFound = false;
    private boolean mVisibleSensorData = false;

    private int mMarkerFound = 0;

    private int mRedValue = 0;
    private int mGreenValue = 0;
    private int mBlueValue = 0;
    private int mClearValue = 0;

    private Handler SoundLoop = null;

    /**
     * Runs on the thread that created the activity, so every view update below happens on the UI
     * thread. Each message is one smart cable packet whose byte 2 selects the accessory type.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message theMsg) {
            Bundle theBundle = theMsg.getData();
            byte[] theData = theBundle.getByteArray("uiKey");
            // A type 1 packet is read up to index 12, so the sender has to supply at least 13
            // bytes under "uiKey" for it.
            if (theData.length > 2) {
                // Masking with 0xFF turns the signed Java byte into 0..255 before comparing or
                // combining.
                int accessoryType = theData[2] & 0xFF;
                if ( accessoryType == 1 ) {
                    TextView theTextView = null;
                    try {
                        // Accessory name as text in the toolbar
                        theTextView = (TextView) (findViewById(R.id.toolbar_title));
                        // A cyan title is left as it is, and any other colour turns green once a
                        // type 1 packet arrives.
                        if (theTextView.getCurrentTextColor() != Color.CYAN) {
                            theTextView.setTextColor(Color.GREEN);
                        }
                    } catch (Exception e) {}
                    // Bit 0 of byte 3 is the sensing flag and bit 1 is the mode.
                    int theSensingStatus = theData[3] & 0xFF;
                    int theSensing = theSensingStatus & 0x01;
                    int theMode = (theSensingStatus & 0x02) >>> 1;
                    if (theSensing == 1) {
                        mSmartCableSensing = true;
                    } else {
                        mSmartCableSensing = false;
                    }
                    int theDataHigh = theData[5] & 0xFF;
                    int theDataLow = theData[6] & 0xFF;
                    // Each channel is two bytes, high byte first, giving a range of 0 to 65535.
                    // For example, bytes 0x01 and 0x2C give 1*256+44 = 300.
                    mRedValue = theDataHigh * 256 + theDataLow;
                    theDataHigh = theData[7] & 0xFF;
                    theDataLow = theData[8] & 0xFF;
                    mGreenValue = theDataHigh * 256 + theDataLow;
                    theDataHigh = theData[9] & 0xFF;
                    theDataLow = theData[10] & 0xFF;
                    mBlueValue = theDataHigh * 256 + theDataLow;
                    theDataHigh = theData[11] & 0xFF;
                    theDataLow = theData[12] & 0xFF;
                    mClearValue = theDataHigh * 256 + theDataLow;

                    // Pseudo code lines for finding the Marker
                    // if (marker1's rgb ratios is close to the smart cable rgb ratios) then
                    // check if the smart cable clear is within x ammount of marker1's clane
                    // if not then it is not marker1
                    // else it is marker1

                    // If the RBG ratios are the same then they should give you the same percentage.
                    // So take (Marker1's RED / Marker1 OVER ALL SUM)*100 and compare it to
                    // (Data read from smartcable's RED / smartcable over all SUM)*100
                    // if they are within x ammount then it should be store as True.
                    // Repeat for the G and B  and ALSO C.
                    // if all four conditions are True then it is Marker1 (or 2, or 3, depending on what marker we checking) else it is not.

                    int m1RedShade = Integer.valueOf(mMarker1Red);
                    // Marker values are parsed from strings on every packet. Integer.valueOf
                    // throws NumberFormatException on null or non-numeric text, so all twelve must
                    // hold integers before packets arrive.
                    int m1GreenShade = Integer.valueOf(mMarker1Green);
                    int m1BlueShade = Integer.valueOf(mMarker1Blue);
                    int m1Clear = Integer.valueOf(mMarker1Clear);

                    int m2RedShade = Integer.valueOf(mMarker2Red);
                    int m2GreenShade = Integer.valueOf(mMarker2Green);
                    int m2BlueShade = Integer.valueOf(mMarker2Blue);
                    int m2Clear = Integer.valueOf(mMarker2Clear);

                    int m3RedShade = Integer.valueOf(mMarker3Red);
                    int m3GreenShade = Integer.valueOf(mMarker3Green);
                    int m3BlueShade = Integer.valueOf(mMarker3Blue);
                    int m3Clear = Integer.valueOf(mMarker3Clear);

                    // ADJUST THESE PERCENTAGES TO BE MORE TIGHT OR LOOSE ON THE MATCH
                    int redPercentage = 5;
                    int bluePercentage = 5;
                    int greenPercentage = 5;
                    int clearPercentage = 50;

                    boolean isMarker1 = false;
                    boolean isMarker2 = false;
                    boolean isMarker3 = false;

                    float a;
                    float b;

                    // Building a simple value system for use in determining what marker
                    // the smart cable is on. Basically a bunch of bools..
                    if ( ( (m1RedShade + m1GreenShade + m1BlueShade) > 15 ) && ( (mRedValue + mGreenValue +mBlueValue) > 15 ) ) {
                        isMarker1 = true;
                        // Each channel is compared as its percentage share of R+G+B, not as a raw
                        // value. This lets overall brightness differ as long as the hue matches.
                        // For example, marker R=100, G=50, B=50 gives a red share of 50%. Cable
                        // R=60, G=40, B=30 gives 46.15%. The gap of 3.85 is within 5, so red
                        // passes.
                        a = (float) m1RedShade/ (m1RedShade + m1GreenShade + m1BlueShade);
                        a*=100;
                        b = (float) mRedValue/ (mRedValue + mGreenValue + mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > redPercentage) {
                            isMarker1 = false;
                        }
                        a = (float)m1GreenShade / (m1RedShade + m1GreenShade + m1BlueShade);
                        a*=100;
                        b = (float) mGreenValue / (mRedValue + mGreenValue +mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > greenPercentage) {
                            isMarker1 = false;
                        }
                        a = (float)m1BlueShade / (m1RedShade + m1GreenShade +m1BlueShade);
                        a*=100;
                        b = (float) mBlueValue / (mRedValue + mGreenValue +mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > bluePercentage) {
                            isMarker1 = false;
                        }
                        // Clear is compared as a raw absolute difference in counts, not a
                        // percentage. A marker clear of 400 accepts cable readings from 350 to
                        // 450.
                        if ( Math.abs(m1Clear - mClearValue) > clearPercentage) {
                            isMarker1 =false;
                        }
                    };
                    if ( ( (m2RedShade + m2GreenShade + m2BlueShade) > 15 ) && ( (mRedValue + mGreenValue +mBlueValue) > 15) ) {
                        isMarker2 = true;
                        a = (float) m2RedShade/ (m2RedShade + m2GreenShade + m2BlueShade);
                        a*=100;
                        b = (float) mRedValue/ (mRedValue + mGreenValue + mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > redPercentage) {
                            isMarker2 = false;
                        }
                        a = (float)m2GreenShade / (m2RedShade + m2GreenShade + m2BlueShade);
                        a*=100;
                        b = (float) mGreenValue / (mRedValue + mGreenValue +mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > greenPercentage) {
                            isMarker2 = false;
                        }
                        a = (float)m2BlueShade / (m2RedShade + m2GreenShade +m2BlueShade);
                        a*=100;
                        b = (float) mBlueValue / (mRedValue + mGreenValue +mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > bluePercentage) {
                            isMarker2 = false;
                        }
                        if (Math.abs(m2Clear - mClearValue) > clearPercentage ) {
                            isMarker2 = false;
                        }
                    };
                    if ( ( (m3RedShade + m3GreenShade + m3BlueShade) > 15 ) && ( (mRedValue + mGreenValue +mBlueValue) > 15 ) ) {
                        isMarker3 = true;
                        a = (float) m3RedShade/ (m3RedShade + m3GreenShade + m3BlueShade);
                        a*=100;
                        b = (float) mRedValue/ (mRedValue + mGreenValue + mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > redPercentage) {
                            isMarker3 = false;
                        }
                        a = (float)m3GreenShade / (m3RedShade + m3GreenShade + m3BlueShade);
                        a*=100;
                        b = (float) mGreenValue / (mRedValue + mGreenValue +mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > greenPercentage) {
                            isMarker3 = false;
                        }
                        a = (float)m3BlueShade / (m3RedShade + m3GreenShade +m3BlueShade);
                        a*=100;
                        b = (float) mBlueValue / (mRedValue + mGreenValue +mBlueValue);
                        b*=100;
                        if (Math.abs(a - b) > bluePercentage) {
                            isMarker3 = false;
                        }
                        if (Math.abs(m3Clear - mClearValue) > clearPercentage) {
                            isMarker3 = false;
                        }

                    };

                    // Cleared on every packet, so only the current reading can set it.
                    // mMarkerFound is not cleared when nothing matches. Leaving a marker and
                    // coming back to the same one therefore does not restart the loop.
                    mSmartCableLocationFound = false;

                        // Marker1 takes priority over marker2, and marker2 over marker3.
                        if (isMarker1) {
                            isMarker2 = false;
                            isMarker3 = false;
                            mSmartCableLocationFound = true;
                            // The sound loop restarts only when the matched marker changes.
                            // Repeated packets over the same marker leave its timing alone.
                            // SoundLoop has to be set before the first match, or this call fails.
                            if (mMarkerFound != 1) {
                                SoundLoop.removeCallbacksAndMessages(null);
                                mSoundInterval = 500;
                                startSoundLoopHandler();
                            }
                            mMarkerFound = 1;
                        } else if (isMarker2) {
                            isMarker3 = false;
                            mSmartCableLocationFound = true;
                            if (mMarkerFound != 2) {
                                SoundLoop.removeCallbacksAndMessages(null);
                                mSoundInterval = 500;
                                startSoundLoopHandler();
                            }
                            mMarkerFound = 2;
                        } else if (isMarker3) {
                            mSmartCableLocationFound = true;
                            if (mMarkerFound != 3) {
                                SoundLoop.removeCallbacksAndMessages(null);
                                mSoundInterval = 500;
                                startSoundLoopHandler();
                            }
                            mMarkerFound = 3;
                        }

                    // All four text views are cleared on every packet, so stale readings disappear
                    // when sensor display is off.
                    mSmartCableData.setText("");

                    mMarker1Target.setText("");
                    mMarker2Target.setText("");
                    mMarker3Target.setText("");
                    if (mVisibleSensorData) {

                        String markertext = "M1: R:" + String.valueOf(mMarker1Red);
                        markertext += (" G:" + String.valueOf(mMarker1Green));
                        markertext += (" B:" + String.valueOf(mMarker1Blue));
                        markertext += (" C:" + String.valueOf(mMarker1Clear));
                        mMarker1Target.setText(markertext);

                        markertext = "M2: R:" + String.valueOf(mMarker2Red);
                        markertext += (" G:" + String.valueOf(mMarker2Green));
                        markertext += (" B:" + String.valueOf(mMarker2Blue));
                        markertext += (" C:" + String.valueOf(mMarker2Clear));
                        mMarker2Target.setText(markertext);

                        markertext = "M3: R:" + String.valueOf(mMarker3Red);
                        markertext += (" G:" + String.valueOf(mMarker3Green));
                        markertext += (" B:" + String.valueOf(mMarker3Blue));
                        markertext += (" C:" + String.valueOf(mMarker3Clear));
                        mMarker3Target.setText(markertext);

                        String cabletext = "";
                        cabletext += (" R:" + String.valueOf(mRedValue));
                        cabletext += (" G:" + String.valueOf(mGreenValue));
                        cabletext += (" B:" + String.valueOf(mBlueValue));
                        cabletext += (" C:" + String.valueOf(mClearValue));
                        // S shows the sensing flag and M shows whether a marker matched on this
                        // packet.
                        cabletext += (" S:" + String.valueOf(mSmartCableSensing));
                        cabletext += (" M:" + mSmartCableLocationFound);
                        mSmartCableData.setText(cabletext);

                    }
                }
            }
        }
    };

    /**
     * Handles the permission reply for the custom USB_PERMISSION action and the system detach
     * broadcast.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // The null check on mConnection means only the first permission reply opens a
                // connection, and later replies are ignored.
                synchronized (this) {
                    if (mConnection == null) {
                        mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The grant result is stored before startUSBConnection is called.
                        UsbDeviceHasPermission = mManager.hasPermission(mDevice);
                        startUSBConnection();
                    }
                }
            } // end of permission Intent if
            if ( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ) {
                // The toast uses the current accessory name before it is reset to the
                // unknown-cable label.
                Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_Detached) , Toast.LENGTH_SHORT).show();
                accessoryName = getResources().getString(R.string.USB_UnknownSmartCable);
                stopUSBConnection ();
            }
        }
    };
}
