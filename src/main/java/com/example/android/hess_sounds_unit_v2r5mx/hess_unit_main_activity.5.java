package com.example.android.hess_sounds_unit_v2r5mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Main screen: loads the saved settings on every resume, keeps the USB receiver registered while
 * in front, and checks BLE advertisement packets that are 23 bytes with a checksum.
 */
public class hess_unit_main_activity extends ActionBarActivity {

    // the global variables
    boolean transmitClickable =true;
    /**
     * onResume sets transmitClickable back to true only once more than this many milliseconds have
     * passed since clickWait.
     */
    int transmitClickDelay=1000;
    long clickWait=System.currentTimeMillis();
    private TextView mMarker2Target;
    private TextView mMarker1Target;
    private TextView mSmartCableData;
    private String mMarker1Set;
    private String mMarker1Red;
    private String mMarker1Green;
    private String mMarker1Blue;
    private String mMarker1Clear;
    private String mMarker2Set;
    private String mMarker2Red;
    private String mMarker2Green;
    private String mMarker2Blue;
    private String mMarker2Clear;
    private String mMarker3Set;
    private String mMarker3Red;
    private String mMarker3Green;
    private String mMarker3Blue;
    private String mMarker3Clear;
    private TextView mMarker3Target;
    private int mSoundStreamID;
    private int mBackgroundStreamID;

    // BLE scanning
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private Handler mBLEScanStopHandler = new Handler();
    private boolean mScanning = false;
    /**
     * Each scan runs for 4750 ms before the posted stop runnable ends it.
     */
    private int mScanPeriod = 4750;
    private int deviceAddress =0;


    /**
     * Holds the last packet that passed the checksum; its length must match the 23-byte packet
     * that constructPacket compares against.
     */
    private byte[] lastValidPacket = new byte[23];
    private int mSound1Type = 0;
    private int trendSound1Type = 0;
    private int trendSound2Type = 0;
    private int trendSound3Type = 0;
    private boolean mTrendMode = false;
    private boolean trendDelayDisplay = true;
    private int mSoundInterval = 1000; // 1000 milliseconds initial value
    private int mSound1Timer = 1000;
    private int mSound2Timer = 1000;
    private boolean mSound = false;
    private boolean mSuppressBGSound = false;
    /**
     * Two streams for foreground sounds and one for the background sound, so a new background play
     * can take the stream of the old one.
     */
    private SoundPool mSounds = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
    private SoundPool mBGSounds = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build();

    private UsbDeviceConnection mConnection = null;
    private int extraVendorID = 0;
    private int extraProductID = 0;

    private boolean mStopLoop = true;
    private boolean mSmartCableEnabled = false;
    private boolean mSmartLocationEnabled = false;
    private boolean mVisibleSensorData = false;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hess_unit_main_toolbar_menu, menu);
        return true;
    }

    /**
     * Returns true for the three menu items handled here; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean callsuper = true;
        int id = item.getItemId();

        if (id == R.id.action_about) {
            hessaboutpage();
            callsuper = false;
        } else if (id == R.id.action_settings) {
            hesssettingspage();
            callsuper = false;

        } else if (id == R.id.action_setmarkers) {
            hesssetmarkerspage();
            callsuper = false;
        }

        if (callsuper) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }

    }

    public void hessaboutpage() {

        Intent intent = new Intent(this, hess_unit_about_activity.class);
        startActivity(intent);

    }

    public void hesssettingspage() {


        Intent intent = new Intent(this, hess_unit_settings_activity.class);
        startActivity(intent);

    }


    /**
     * Opens the marker page only while a USB connection exists. The receiver is unregistered
     * before leaving, and onResume registers it again on return.
     */
    public void hesssetmarkerspage() {


        if (mConnection!=null){
            // setting the usb receiver into an unregistered state
            try{
                unregisterReceiver(mUsbReceiver);
            }catch (Exception ex){

            }

        Intent intent = new Intent(this, hess_unit_setmarkers_activity.class);
        startActivity(intent);
        }else{
            Toast.makeText(getBaseContext(), (String) getResources().getString(R.string.USB_MustBeActive), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables transmit only if the delay has run out; otherwise the previous flag value
        // stays.
        if (clickWait+transmitClickDelay <System.currentTimeMillis()){
            transmitClickable=true;
        }

        try {
            TextView toolbarmaintextview = (TextView) findViewById(R.id.toolbar_title);
            toolbarmaintextview.setTextColor(Color.WHITE);
        } catch (Exception ex) {
        }


        // Without an enabled adapter, this asks the user to turn Bluetooth on and closes the
        // screen, so none of the settings below are loaded.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {

            String filenamefunc = "hesssoundssettings.txt";
            String settingsdata = " ";
            try {
                // if the file is missing, the settings stay a blank string
                DataInputStream dis = new DataInputStream(openFileInput(filenamefunc));
                settingsdata = dis.readUTF();
                dis.close();
            } catch (FileNotFoundException e) {
                Toast.makeText(hess_unit_main_activity.this, (String) getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(hess_unit_main_activity.this, (String) getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            // Every tag falls back to the value createnewsettingsfile writes, so a missing or
            // blank file acts like a fresh default file.
            String deviceaddr_temp = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            if (deviceaddr_temp == null) {
                deviceaddr_temp = "0000";
            }

            String fliporientation_temp = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if (fliporientation_temp == null) {
                fliporientation_temp = (String) getResources().getString(R.string.English_YesNoArray_No);
            }

            String suppressbgsound_temp = getXMLTagContents(settingsdata, "<suppressbgsound>", "</suppressbgsound>");
            if (suppressbgsound_temp == null) {
                suppressbgsound_temp = (String) getResources().getString(R.string.English_YesNoArray_No);
            }

            String enablesmartcable_temp = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
            if (enablesmartcable_temp == null) {
                enablesmartcable_temp = (String) getResources().getString(R.string.English_YesNoArray_No);
            }

            String enablesmartlocation_temp = getXMLTagContents(settingsdata, "<enablesmartlocation>", "</enablesmartlocation>");
            if (enablesmartlocation_temp == null) {
                enablesmartlocation_temp = (String) getResources().getString(R.string.English_YesNoArray_No);
            }

            String visiblesensordata_temp = getXMLTagContents(settingsdata, "<visiblesensordata>", "</visiblesensordata>");
            if (visiblesensordata_temp == null) {
                visiblesensordata_temp = (String) getResources().getString(R.string.English_YesNoArray_No);
            }

            mMarker1Set = getXMLTagContents(settingsdata, "<marker1set>", "</marker1set>");
            if (mMarker1Set == null) {
                mMarker1Set = (String) getResources().getString(R.string.English_YesNoArray_No);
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
                mMarker2Set = (String) getResources().getString(R.string.English_YesNoArray_No);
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
                mMarker3Set = (String) getResources().getString(R.string.English_YesNoArray_No);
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

            String extravendoridtemp = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
            if (extravendoridtemp == null) {
                extravendoridtemp = "0";
            }

            String extraproductidtemp = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
            if (extraproductidtemp == null) {
                extraproductidtemp = "0";
            }

            // The address is read as hex, so "0000" gives 0 and "1A2F" gives 6703.
            deviceAddress = Integer.valueOf(deviceaddr_temp, 16);

            // reverse portrait orientation by default
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

            // set portrait orientation, if enabled
            if (fliporientation_temp.equals((String) getResources().getString(R.string.English_YesNoArray_Yes))) {
                // Overrides the reverse-portrait request made just above.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // check background sound suppression, if enabled
            if (suppressbgsound_temp.equals((String) getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSuppressBGSound = true;
                mBGSounds.stop(mBackgroundStreamID);
            } else {
                mSuppressBGSound = false;
            }

            // smart location automation
            if (enablesmartlocation_temp.equals((String) getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSmartLocationEnabled = true;
            } else {
                mSmartLocationEnabled = false;
            }

            // smart cable automation

            if (enablesmartcable_temp.equals((String) getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSmartCableEnabled = true;

            } else {
                // Smart location depends on the smart cable. This check runs after the location
                // check so that it can force location off.
                mSmartCableEnabled = false;
                mSmartLocationEnabled = false;
            }

            // show friendly data
            if (visiblesensordata_temp.equals((String) getResources().getString(R.string.English_YesNoArray_Yes))) {
                mVisibleSensorData = true;

            } else {
                mVisibleSensorData = false;
            }



            // Negative or non-numeric vendor and product IDs both become 0.
            try {

                extraVendorID = Integer.parseInt(extravendoridtemp);
                if (Integer.parseInt(extravendoridtemp) < 0) {
                    extraVendorID = 0;
                }
            } catch (NumberFormatException e) {
                extraVendorID = 0;
            }

            try {
                extraProductID= Integer.parseInt(extraproductidtemp);
                if (Integer.parseInt(extraproductidtemp) < 0) {
                    extraProductID = 0;
                }
            } catch (NumberFormatException e) {
                extraProductID=0;
            }


            // setting the usb receiver into an unregistered state
            try{
                // unregisterReceiver throws if the receiver is not registered. Unregistering first
                // means the register call below never registers it a second time.
                unregisterReceiver(mUsbReceiver);
            }catch (Exception ex){

            }

            // setting intent filter for registering USB receiver

            IntentFilter mPermissionfilter = new IntentFilter("com.android.example.USB_PERMISSION");
            mPermissionfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Listens for the app's USB permission action and for device detach.
            registerReceiver(mUsbReceiver, mPermissionfilter);

            // The same reset as onPause, so each resume starts with no sound playing and 1000 ms
            // timers.
            mSoundInterval = 1000; // 1000 milliseconds initial value
            mSound1Timer = 1000;
            mSound2Timer = 1000;
            mSound2Timer = 1000;
            mSound1Type = 0;
            mSound = false;
            trendDelayDisplay = true;
            mTrendMode = false;
            trendSound1Type = 0;
            trendSound2Type = 0;
            trendSound3Type = 0;

            // stopping sounds
            mBGSounds.stop(mBackgroundStreamID);
            mSounds.stop(mSoundStreamID);
            mBGSounds.autoPause();

            mSmartCableData.setText("");
            mMarker1Target.setText("");
            mMarker2Target.setText("");
            mMarker3Target.setText("");

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Puts sound and trend state back to the starting values and clears the displayed data
        // while the screen is hidden.
        mSoundInterval = 1000; // 1000 milliseconds initial value
        mSound1Timer = 1000;
        mSound2Timer = 1000;
        mSound2Timer = 1000;
        mSound1Type = 0;
        mSound = false;
        trendDelayDisplay = true;
        mTrendMode = false;
        trendSound1Type = 0;
        trendSound2Type = 0;
        trendSound3Type = 0;

        // stopping sounds
        mBGSounds.stop(mBackgroundStreamID);
        mSounds.stop(mSoundStreamID);
        mBGSounds.autoPause();

        mSmartCableData.setText("");
        mMarker1Target.setText("");
        mMarker2Target.setText("");
        mMarker3Target.setText("");
    }


    @Override
    public void onDestroy() {

        // The loop flag is set before the USB connection is stopped.
        mStopLoop = true; // disables the loop

        stopUSBConnection(); // stop usb devices


        // de-registers the usb receiver

        try {
            unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            // do nothing
        }


        finish();
        super.onDestroy();
    }


    /**
     * Writes the defaults that onResume falls back to, one tag per setting, in the format
     * getXMLTagContents reads.
     */
    public void createnewsettingsfile() throws IOException {

        String filenameerror = "hesssoundssettings.txt";
        String tofile = "<deviceaddr>0000</deviceaddr>";
        tofile = tofile +     "<fliporientation>No</fliporientation>";
        tofile = tofile +     "<suppressbgsound>No</suppressbgsound>";

        tofile = tofile +     "<enablesmartcable>No</enablesmartcable>";
        tofile = tofile +     "<enablesmartlocation>No</enablesmartlocation>";
        tofile = tofile +     "<visiblesensordata>No</visiblesensordata>";



        tofile = tofile +       "<marker1set>No</marker1set>";
        tofile = tofile +       "<marker1red>0</marker1red>";
        tofile = tofile +      "<marker1green>0</marker1green>";
        tofile = tofile +       "<marker1blue>0</marker1blue>";
        tofile = tofile +       "<marker1clear>0</marker1clear>";

        tofile = tofile +       "<marker2set>No</marker2set>";
        tofile = tofile +       "<marker2red>0</marker2red>";
        tofile = tofile +      "<marker2green>0</marker2green>";
        tofile = tofile +       "<marker2blue>0</marker2blue>";
        tofile = tofile +       "<marker2clear>0</marker2clear>";

        tofile = tofile +       "<marker3set>No</marker3set>";
        tofile = tofile +       "<marker3red>0</marker3red>";
        tofile = tofile +      "<marker3green>0</marker3green>";
        tofile = tofile +       "<marker3blue>0</marker3blue>";
        tofile = tofile +       "<marker3clear>0</marker3clear>";

        tofile = tofile + "<extravendorid>0</extravendorid>";

        tofile = tofile + "<extraproductid>0</extraproductid>";


        // writeUTF pairs with the readUTF in onResume. Both use a 2-byte length prefix, which
        // limits the text to 65535 encoded bytes.
        DataOutputStream dos = new DataOutputStream(openFileOutput(filenameerror, MODE_PRIVATE));
        // writes data to file
        dos.writeUTF(tofile);
        dos.close();
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null if either tag is
     * missing. Example: "<a>5</a>" with "<a>" and "</a>" gives "5".
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        // this function returns the characters between two defined tags

        String tagContents = null;

        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);

        // If endTag comes before startTag, substring throws StringIndexOutOfBoundsException.
        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(startTag.length() + taStart, taEnd);
        }

        return tagContents;
    }

    //
    // BLE scanning
    //
    private void scanLeAdvertisements(final boolean enable) {
        // Each call with true posts its own stop runnable. If scans are started twice, the first
        // timer ends the second scan early.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mBLEScanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    // Scanner calls are made only while the adapter is on, because the scanner
                    // cannot be used with Bluetooth off.
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }
                }
            }, mScanPeriod);

            // initializes scanner
            mScanning = true;

            // the service filter is built but not applied, so the scan is unfiltered
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter devicefilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"))).build();

            // scan mode
            int scanmode = ScanSettings.SCAN_MODE_LOW_LATENCY;

            ScanSettings settings = new ScanSettings.Builder().setScanMode(scanmode).build();

            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
            }

        } else {
            mScanning = false;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
        }
    }

    /**
     * Returns 3 for no data or fewer than 23 bytes, 1 for a checksum mismatch, 2 for a valid
     * packet equal to lastValidPacket, and 0 for a valid new packet. It does not update
     * lastValidPacket, and thePacket must hold at least 23 bytes.
     */
    private int constructPacket(String data, byte[] thePacket, byte[] lastValidPacket) {
        // check packet received, set thePacket to the valid packet
        int packetStatus=3;
        // The marker text is 26 characters long, so the data starts right after it.
        int msDataStart = data.indexOf("mManufacturerSpecificData=");
        String transmitData = "No MS Data";
        if (msDataStart >= 0) {
            transmitData = data.substring(msDataStart + 26);
            // Keeps only the text between the first "[" and the first "]", which is the
            // comma-separated decimal byte list.
            transmitData = transmitData.substring(transmitData.indexOf("[") + 1, transmitData.indexOf("]"));
            if (transmitData.length() < 1) {
                transmitData = "No MS Data";
            }
        }

        String[] theBytes = transmitData.split(",");
        // At least 23 entries are needed. Entries past index 22 are parsed but not stored.
        if (theBytes.length > 22) { // valid packet found

            for (int i = 0; i < theBytes.length; i++) {

                // A decimal value converted to hex text and back is the same integer, so 200 stays
                // 200 and is stored as the byte 0xC8.
                String theHexStringBytes = Integer.toString(Integer.parseInt(theBytes[i].trim()), 16);
                int convertToInt = Integer.valueOf(theHexStringBytes, 16);

                if (i < 23) {
                    thePacket[i] = (byte) convertToInt;
                    thePacket[i] &= 0xff;
                }
            }

            // checksum check
            int checksum = 0;
            int checksumByte;
            int i;
            // Adds bytes 0 to 21 as unsigned values from 0 to 255. Byte 22 is the checksum.
            for (i = 0; i < 22; i++) {
                byte byteToChecksum=thePacket[i];
                if (byteToChecksum<0){byteToChecksum=(byte) (byteToChecksum+256);}
                checksumByte=(int)(byteToChecksum&0xFF);
                checksum = checksum + checksumByte;
            }

            byte transmitChecksumByte = thePacket[22];
            if (transmitChecksumByte<0){transmitChecksumByte=(byte)(transmitChecksumByte+256);}

            packetStatus=1; //invalid packet


            // The checksum byte must equal 255 minus the low byte of the sum. Example: a sum of
            // 0x1234 has low byte 0x34 (52), so byte 22 must be 203 (0xCB). Both sides are
            // compared as signed bytes, so the comparison still holds.
            if (transmitChecksumByte == (byte) (255 - (checksum & 0xFF))) {
                // set status to valid packet, duplicate data
                packetStatus=2;

                // A single differing byte in the 23 marks the packet as new. An identical packet
                // keeps status 2.
                for (i = 0; i < 23; i++) {
                    if (thePacket[i] != lastValidPacket[i]) {
                        packetStatus = 0; // immediate process packet
                    }
                }

            }

        }

        return packetStatus;

    }

}
