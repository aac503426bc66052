/*
 * Turns two inputs into timed playback of sampled sounds. The first is BLE advertisements carrying
 * stop, play and three-channel trend commands. The second is framed USB serial data whose red,
 * green, blue and clear readings are matched against three stored markers. The scan callback
 * decodes checked packets into shared fields; the trend loop steps the trend rates each second and
 * gates playback on sensor state; the sound loop reads those fields to pick one sample and the
 * delay to its next tick. A reader thread assembles USB frames and posts them to uiHandler, which
 * matches markers and restarts the sound loop when the match changes. Settings come from a
 * tag-delimited private file read in onCreate and onResume.
 */
package com.example.android.hess_sounds_unit_v2r5mx;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Main screen. It reads the saved settings, loads the sounds and runs three repeating loops: BLE
 * scanning, sound playback and rate trending with USB polling. The settings are loaded again on
 * every resume, and the USB receiver stays registered while the screen is in front.
 *
 * BLE advertisements from one unit are checked as 23-byte packets with a checksum, and their
 * stop, normal play and three-channel trend commands become sound timers. The play loop plays one
 * selected sound on each tick: from plain mode, trend mode or a smart location marker, with an
 * optional looping background sound in immediate play.
 *
 * The USB part starts and stops the serial connection to the Smart Cable, finds attached devices,
 * and runs a background loop that reads framed bytes and passes complete frames to the UI.
 */
public class hess_unit_main_activity extends ActionBarActivity {

    // BLE scanning
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Taken from the default adapter while Bluetooth is on. Every scan start and stop goes through
     * it with the single mScanCallback, so a stop ends the scan that this callback started.
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Carries only the delayed stop that each scan start posts, separate from the BLEScanLoop
     * handler that starts the scans.
     */
    private Handler mBLEScanStopHandler = new Handler();
    /**
     * Set true when a scan starts and false when its delayed stop runs or a stop is requested
     * directly.
     */
    private boolean mScanning = false;
    /**
     * Each scan lasts 4750 ms and BLEScanLoop starts a new one every mScanTimer (5000 ms). A scan
     * is therefore stopped about 250 ms before the next startScan with the same callback.
     */
    private int mScanPeriod = 4750;
    private int mScanTimer = 5000;

    /**
     * Service UUID used to build a ScanFilter in scanLeAdvertisements.
     */
    private static final String ble_uuid = "00001802-0000-1000-8000-00805f9b34fb";

    /**
     * Shows the latest sensor readings while mVisibleSensorData is on; cleared on every type-1
     * frame, on pause and on resume.
     */
    private TextView mSmartCableData;
    /**
     * These three views show the stored marker values next to the readings, under the same setting
     * and with the same clearing.
     */
    private TextView mMarker1Target;
    private TextView mMarker2Target;
    private TextView mMarker3Target;

    private Toolbar toolbar;

        /**
         * Byte 3 of a packet, read as 0 to 255, must equal this for the packet to be acted on.
         */
        private byte deviceType = 28;
        /**
         * Unit address parsed from the settings as hex, for example "00A1" gives 161. Packets
         * addressed to it, or to 65535, are acted on.
         */
        private int deviceAddress = 0;
        /**
         * Holds the last packet that passed the checksum. It must stay 23 bytes to match
         * thePacket, since the copy loop and constructPacket assume both lengths.
         */
        private byte[] lastValidPacket = new byte[23];//holds last proper packet

        /**
         * Thread running mLoop; a new one is started after each successful interface claim, and it
         * ends once mStopLoop is set.
         */
        private Thread mUsbThread;
        private UsbSerialRunnable mLoop;
        // the global variables
        boolean transmitClickable = true;
        /**
         * onResume sets transmitClickable to true once more than this many ms have passed since
         * clickWait, which is taken when the activity object is built.
         */
        int transmitClickDelay = 1000;

        long clickWait = System.currentTimeMillis();

    private static final String TAG = "hess_unit_main_activity";

    /**
     * Id of the most recent sound start, or 0 if that play failed: SoundPool.play returns 0 on
     * failure, so 0 never names a playing stream. Each start overwrites the previous id.
     */
    private int mSoundStreamID;
    /**
     * Stream of the looping background sound, or 0 while none plays: each stop sets it back to 0,
     * so that the loops start the background only when it is not already playing.
     */
    private int mBackgroundStreamID;

    // Sound ids loaded into mSounds
    private int mHeartNormal;
    private int mHeartS3Gallop;
    private int mHeartS4Gallop;
    private int mHeartMitralStenosis;
    private int mHeartAorticRegurgitation;
    private int mHeartMitralRegurgitation;
    private int mHeartVentricularSeptalDefect;
    private int mHeartPulmonaryStenosis;
    private int mHeartAtrialSeptalDefect;
    private int mHeartAorticStenosis;
    private int mHeartNormalFast;
    private int mHeartPericardialRub;

    private int mLungsNormal;
    private int mLungsWheezeExpiratory;
    private int mLungsWheezeMonophonic;
    private int mLungsWheezePolyphonic;
    private int mLungsCracklesCoarse;
    private int mLungsCracklesFine;
    private int mLungsNormalFast;
    //Background sound
    private int mBackgroundSoundFile;
    private int mAbdominalNormal;
    private int mVascularBruit;
    private int mLungsBronchial;

    private int mHeartInnocentMurmur;
    private int mHeartSplitS2;
    private int mHeartPedsArteriosus;
    private int mHeartPedsMuscVSD;
    private int mHeartPedsPerimembVSD;
    private int mHeartPedsNormal;
    private int mLungsPedsGrunting;
    private int mLungsPedsStridor;
    private int mLungsPedsNormal;

    /**
     * Sound code for normal play, set by a type-1 command. 0, and any code without a branch in the
     * sound loop, plays nothing.
     */
    private int mSound1Type = 0;
    /**
     * Sound codes for channels 1 to 3 in trend mode. With smart location on, the matched marker
     * number picks the channel; otherwise channel 1 is used.
     */
    private int trendSound1Type = 0;
    private int trendSound2Type = 0;
    private int trendSound3Type = 0;

    /**
     * Chooses the trend branch of the sound loop and turns on rate stepping in the trend loop. A
     * type-2 command sets it; type 0, type 1, pause and resume clear it.
     */
    private boolean mTrendMode = false;
    /**
     * While true, the smart-location trend branch plays nothing. The trend loop clears it only
     * while the sensor is sensing and a marker matched.
     */
    private boolean trendDelayDisplay = true;

    /**
     * Action of the broadcast PendingIntent given to requestPermission; mUsbReceiver listens for
     * it to learn the answer to each request.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Trend state for channel 1, mirrored for channels 2 and 3. It holds start and end rates per
     * minute in 1 to 250, the current rate and a tick counter. It also holds the duration in trend
     * ticks, the ticks between steps and the step size.
     */
    private int trendRate1Start;
    private int trendRate1End;
    private int trendRate1;
    private int rate1TrendCounter;
    private int trendRate1Duration;
    private int rate1IncrementInterval;
    private int rate1Increment;
    private int trendRate2Start;
    private int trendRate2End;
    private int trendRate2;
    private int rate2TrendCounter;
    private int trendRate2Duration;
    private int rate2IncrementInterval;
    private int rate2Increment;
    private int trendRate3Start;
    private int trendRate3End;
    private int trendRate3;
    private int rate3TrendCounter;
    private int trendRate3Duration;
    private int rate3IncrementInterval;
    private int rate3Increment;

    /**
     * Delay before the next sound loop tick. Each tick first resets it to 1000, and the branch
     * that runs then sets it from its channel timer.
     */
    private int mSoundInterval = 1000; // 1000 milliseconds initial value
    /**
     * Per-sound delays in ms between beats; 1000 equals 60 per minute. A branch sets
     * mSoundInterval to its timer even when its type code matches no sound.
     */
    private int mSound1Timer = 1000;
    private int mSound2Timer = 1000;
    private int mSound3Timer = 1000;
    /**
     * Trend loop period in ms. Trend durations count its ticks, so with 1000 a duration of 30
     * spans about 30 seconds.
     */
    private int mTrendTimer = 1000;

    /**
     * Master gate of the sound loop: nothing plays while it is false, whatever the mode.
     */
    private boolean mSound = false;
    /**
     * From the suppressbgsound setting; while true, the loops stop the background stream rather
     * than start it.
     */
    private boolean mSuppressBGSound = false;

    /**
     * Marker values stay the decimal strings read from the settings and are parsed with
     * Integer.valueOf on every type-1 frame, so they must hold whole numbers. A missing tag gives
     * "0".
     */
    private String mMarker1Clear;
    private String mMarker1Red;
    private String mMarker1Green;
    private String mMarker1Blue;

    private String mMarker2Clear;
    private String mMarker2Red;
    private String mMarker2Green;
    private String mMarker2Blue;

    private String mMarker3Clear;
    private String mMarker3Red;
    private String mMarker3Green;
    private String mMarker3Blue;

    private String mMarker1Set;
    private String mMarker2Set;
    private String mMarker3Set;

    /**
     * Both pools use media usage, so their volume follows the media stream.
     */
    private AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build();

    /**
     * At most two beat streams play at once. Every play uses priority 1, so when both slots are
     * busy a new sound can only start by stopping one that is already playing. Background audio
     * has its own pool so it never takes one of these slots.
     */
    private SoundPool mSounds = new SoundPool.Builder().setMaxStreams(2)
            .setAudioAttributes(audioAttributes)
            .build();

    /**
     * A single stream for the background loop, kept apart from mSounds so it never takes one of
     * the two sound slots. A new background play replaces the current one rather than layering
     * over it.
     */
    private SoundPool mBGSounds = new SoundPool.Builder().setMaxStreams(1)
            .setAudioAttributes(audioAttributes)
            .build();

    /**
     * Broadcast with ACTION_USB_PERMISSION that Android sends back after each requestPermission
     * call made with it.
     */
    private PendingIntent mPermissionIntent;
    private UsbManager mManager = null;
    /**
     * Volatile because the reader thread copies it before each read while stopUSBConnection clears
     * it on the main thread. A null value also tells the trend loop to look for devices again.
     */
    private volatile UsbDeviceConnection mConnection = null;
    /**
     * Device named in the permission broadcast; the reader searches its interfaces for the bulk IN
     * endpoint.
     */
    private UsbDevice mDevice = null;
    private UsbInterface mInterface = null;
    private UsbEndpoint mEndpoint = null;
    /**
     * Result of hasPermission for mDevice; startUSBConnection opens nothing while it is false.
     */
    boolean UsbDeviceHasPermission = false;
    /**
     * Prefix of the attach and detach toasts. It takes the cable name when enumeration matches a
     * device and returns to the unknown name on detach.
     */
    private String accessoryName = "Unknown USB Smart Cable";

    /**
     * Next write index in the reader's frame buffer. When a frame completes it points at the
     * checksum byte, so the frame occupies indices 0 to ByteBufferIndex.
     */
    private int ByteBufferIndex = 0;
    /**
     * Length byte (index 1) of the frame being assembled, 0 to 255 after masking.
     */
    private int frameInProcessDataLength = 0;
    /**
     * Set to 1 by enumerateUSBdevices when a device matched; the reader sends its serial setup
     * requests only then.
     */
    private int gatewayFound = 0;
    /**
     * Extra vendor and product ids from the settings, parsed as decimal; 0 in either one turns the
     * extra match off.
     */
    private int extraVendorID = 0;
    private int extraProductID = 0;
    /**
     * Passed to the first claimInterface call; with true, Android disconnects a kernel driver from
     * the interface if it needs to.
     */
    private boolean forceClaim = true;
    /**
     * Volatile stop flag for the reader, checked before every byte it handles and on each pass of
     * its loops. It starts true, so no reader runs before a claim.
     */
    private volatile boolean mStopLoop = true;
    /**
     * Set by the reader when a frame's checksum byte has arrived; the next pass of its loop then
     * checks and posts that frame.
     */
    private boolean completeMessage = false;
    /**
     * True from a 0x7E start byte until that frame has been handled.
     */
    private boolean frameInProcess = false;
    /**
     * Bit 0 of byte 3 in the latest type-1 frame; it gates trend playback when the cable setting
     * is on.
     */
    private boolean mSmartCableSensing = false;
    /**
     * True when the latest type-1 frame matched one of the markers.
     */
    private boolean mSmartCableLocationFound = false;
    private boolean mSmartCableEnabled = false;
    /**
     * Forced false whenever the cable setting is off, since location matching uses the cable's
     * frames.
     */
    private boolean mSmartLocationEnabled = false;
    private boolean mVisibleSensorData = false;
    /**
     * Number of the last matched marker, 0 until the first match. It keeps its value when a later
     * frame matches none; trendDelayDisplay is what silences play then.
     */
    private int mMarkerFound = 0;

    /**
     * Latest readings, each a 16-bit value from two frame bytes, high byte first.
     */
    private int mRedValue = 0;
    private int mGreenValue = 0;
    private int mBlueValue = 0;
    private int mClearValue = 0;
    /**
     * Handlers for the three repeating loops. They stay null when onCreate finds Bluetooth off,
     * and SoundLoop is replaced each time startSoundLoopHandler runs.
     */
    private Handler SoundLoop = null;
    private Handler BLEScanLoop = null;
    private Handler TrendLoop = null;

    /**
     * Receives each advertisement seen while a scan runs. It applies commands from packets that
     * pass constructPacket, carry deviceType and are addressed to this unit or to 65535.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        // Byte 6 selects the command: 0 stops, 1 plays normally with rate and sound in bytes 7 and
        // 8, and 2 starts a three-channel trend from bytes 7 to 19. Other values change nothing
        // but still refresh lastValidPacket.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // The packet is cut out of the ScanRecord's text form, so constructPacket relies on
            // the field naming in that text.
            if(result!=null && result.getScanRecord() != null) {
                String advertData = result.getScanRecord().toString();//get the scan data record, convert it to string

                // A fresh array for each result. If constructPacket finds fewer than 23 values it
                // stays all zeros, and the device type test below then fails.
                byte[] thePacket = new byte[23];

                // Status 0 means a valid packet that differs from the last valid one, 2 a valid
                // repeat, 1 a checksum failure and 3 no usable data. Only 0 is acted on.
                int packetStatus = constructPacket(advertData,thePacket, lastValidPacket);//takes String data and builds a packet, returns and error code

                // Java bytes are signed, so a type byte of 0x9C reads as -100 and the adjustment
                // below gives 156.
                int transmitDeviceType = thePacket[3];
                if(transmitDeviceType < 0){
                    transmitDeviceType += 256;// convert to unsigned
                }

                // Because repeats return status 2, an advertisement that keeps sending the same
                // packet triggers its command only once.
                if(packetStatus ==0 && transmitDeviceType == deviceType) {//make sure this is the type of device we are looking for
                    //get this packets device address
                    int transmitDeviceMSB = thePacket[4];
                    if(transmitDeviceMSB < 0){
                        transmitDeviceMSB += 256;// convert to unsigned
                    }
                    int transmitDeviceLSB = thePacket[5];
                    if(transmitDeviceLSB < 0){
                        transmitDeviceLSB += 256;// convert to unsigned
                    }
                    // The address is big-endian: MSB 0x01 and LSB 0x02 give 258.
                    int transmitDeviceAddress = (transmitDeviceMSB*256) + transmitDeviceLSB;

                    if((transmitDeviceAddress == deviceAddress) || (transmitDeviceAddress == 65535)) {//make that the right unit

                        //flash title text cyan
                        try {
                            // Cyan marks a received command; uiHandler leaves a cyan title as it
                            // is instead of turning it green.
                            TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
                            toolbar_title.setTextColor(Color.CYAN);
                        } catch (Exception ex) {
                            //found an exception
                        }
                        //Background task to turn text back to white after a short pause
                        final Handler PacketIndicator = new Handler();
                        PacketIndicator.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
                                    toolbar_title.setTextColor(Color.WHITE);
                                } catch (Exception ex) {
                                    //found an exception, ignore it
                                }
                            }
                        }, 1500);

                        //If we made it this far, we parsed a valid packet...
                        for (int i = 0; i < 23; i++) {
                            lastValidPacket[i] = thePacket[i];
                        }

                        int transType = thePacket[6];
                        if (transType < 0) {
                            transType += 256;// convert to unsigned
                        }

                        if (transType == 0) {//command type = Turn off sound from BLE?
                            // Stop resets timers and codes to their starting values and silences
                            // the background. The sound loop keeps ticking with mSound false.
                            mSoundInterval = 1000;
                            mSound1Timer = 1000;
                            mSound2Timer = 1000;
                            mSound3Timer = 1000;

                            mSound1Type = 0;
                            mSound = false;
                            mTrendMode = false;
                            trendSound1Type = 0;
                            trendSound2Type = 0;
                            trendSound3Type = 0;
                            trendDelayDisplay = true;
                            mBGSounds.stop(mBackgroundStreamID);
                            mBackgroundStreamID = 0;
                            // autoPause pauses every stream in the background pool; a later play
                            // command calls autoResume.
                            mBGSounds.autoPause();
                        }
                        if (transType == 1) {//command type = Normal play?
                            mTrendMode = false;
                            trendDelayDisplay = true;
                            int rate1 = thePacket[7];
                            if (rate1 < 0) {
                                rate1 += 256;// convert to unsigned
                            }
                            int sound1Type = thePacket[8];
                            if (sound1Type < 0) {
                                sound1Type += 256;// convert to unsigned
                            }

                            // Clamped to 1 to 250 so the division below never sees 0. A rate of 0
                            // becomes 1, which gives a 60000 ms delay.
                            if (rate1 > 250) {
                                rate1 = 250;
                            }
                            if (rate1 < 1) {
                                rate1 = 1;
                            }
                            mSound1Type = sound1Type;
                            // Converts beats per minute to ms between beats: rate 72 gives 833.33,
                            // cast to 833.
                            float soundCalc = (((float) 60 / rate1) * 1000);
                            mSound1Timer = (int) soundCalc;
                            if (mSound1Timer < 100) {//don't play more than 10 times per second!!
                                mSound1Timer = 100;
                            }

                            // Takes effect at the sound loop's next tick, which then waits
                            // mSound1Timer before the one after.
                            mSound = true;
                            if (!mSuppressBGSound) {
                                mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f,0.3f, 1, -1, 1f);
                            } else {
                                mBGSounds.stop(mBackgroundStreamID);
                                mBackgroundStreamID = 0;
                            }
                            // Resumes streams that autoPause paused in the background pool, for
                            // example after a stop command.
                            mBGSounds.autoResume();
                        }
                        // Each channel uses four bytes: start rate, end rate, duration in trend
                        // ticks and sound code. Channel 1 is at bytes 7 to 10, channel 2 at 11 to
                        // 14 and channel 3 at 15 to 18, with per-channel flags in byte 19.
                        if (transType == 2) {//command type = begin trend mode?
                            int startRate1 = thePacket[7];
                            if (startRate1 < 0) {
                                startRate1 += 256;// convert to unsigned
                            }
                            int endRate1 = thePacket[8];
                            if (endRate1 < 0) {
                                endRate1 += 256;// convert to unsigned
                            }
                            int rate1TrendDuration = thePacket[9];
                            if (rate1TrendDuration < 0) {
                                rate1TrendDuration += 256;// convert to unsigned
                            }
                            int sound1Type = thePacket[10];
                            if (sound1Type < 0) {
                                sound1Type += 256;// convert to unsigned
                            }

                            int startRate2 = thePacket[11];
                            if (startRate2 < 0) {
                                startRate2 += 256;// convert to unsigned
                            }
                            int endRate2 = thePacket[12];
                            if (endRate2 < 0) {
                                endRate2 += 256;// convert to unsigned
                            }
                            int rate2TrendDuration = thePacket[13];
                            if (rate2TrendDuration < 0) {
                                rate2TrendDuration += 256;// convert to unsigned
                            }
                            int sound2Type = thePacket[14];
                            if (sound2Type < 0) {
                                sound2Type += 256;// convert to unsigned
                            }

                            int startRate3 = thePacket[15];
                            if (startRate3 < 0) {
                                startRate3 += 256;// convert to unsigned
                            }
                            int endRate3 = thePacket[16];
                            if (endRate3 < 0) {
                                endRate3 += 256;// convert to unsigned
                            }
                            int rate3TrendDuration = thePacket[17];
                            if (rate3TrendDuration < 0) {
                                rate3TrendDuration += 256;// convert to unsigned
                            }
                            int sound3Type = thePacket[18];
                            if (sound3Type < 0) {
                                sound3Type += 256;// convert to unsigned
                            }

                            int existingValueFlags = thePacket[19];
                            if (existingValueFlags < 0) {
                                existingValueFlags += 256;// convert to unsigned
                            }

                            // Bits 0, 1 and 2 flag channels 1, 2 and 3. The masks give 0 or 1, 0
                            // or 2, and 0 or 4, hence the tests for greater than 0 below.
                            int  rate1ExistingValue = (existingValueFlags & 1);
                            int rate2ExistingValue = (existingValueFlags & 2);
                            int rate3ExistingValue = (existingValueFlags & 4);

                            trendRate1Start = startRate1;
                            // Clamped to 1 to 250, like the normal-play rate.
                            if (trendRate1Start > 250) {
                                trendRate1Start = 250;
                            }
                            if (trendRate1Start < 1) {
                                trendRate1Start = 1;
                            }

                            //Initialize trendRate1
                            if(trendRate1 <1){
                                trendRate1 = trendRate1Start;
                            }

                            trendRate1End = endRate1;
                            if (trendRate1End > 250) {
                                trendRate1End = 250;
                            }
                            if (trendRate1End < 1) {
                                trendRate1End = 1;
                            }

                            // At least 1, so the step division below never divides by zero.
                            trendRate1Duration = rate1TrendDuration;
                            if (trendRate1Duration < 1) {
                                trendRate1Duration = 1;
                            }

                            //Existing value flag, set TrendRate1 states
                            if (rate1ExistingValue > 0) {
                                //use the current value
                                if (trendRate1 >= 1 && trendRate1 <= 250) {
                                    trendRate1Start = trendRate1;
                                }

                            } else {
                                //use the commanded start value
                                if (trendRate1 >= 1 && trendRate1 <= 250) {
                                    trendRate1 = trendRate1Start;
                                }

                            }

                            // Step size and interval come from the rate gap and the duration.
                            // Start 120, end 60, duration 30 gives 2 per tick; duration 120 gives
                            // a step of 1 every 120 / 60 = 2 ticks. Integer division can shorten a
                            // trend: a gap of 7 over 10 ticks becomes 1 every tick and reaches the
                            // end after 7.
                            if (trendRate1Start > trendRate1End) {
                                //going down
                                rate1Increment = ((trendRate1Start - trendRate1End) / trendRate1Duration);
                                rate1IncrementInterval = 1;
                                if (rate1Increment < 1) {
                                    rate1Increment = 1;
                                    rate1IncrementInterval = ((trendRate1Duration) / (trendRate1Start - trendRate1End));
                                }

                            } else {
                                //going up (or equal!)
                                rate1Increment = ((trendRate1End - trendRate1Start) / trendRate1Duration);
                                rate1IncrementInterval = 1;
                                if (rate1Increment < 1) {
                                    rate1Increment = 1;
                                    // Equal start and end give interval 0. The trend loop then
                                    // steps every tick, but its clamp to the end rate holds the
                                    // rate flat.
                                    if (trendRate1Start == trendRate1End) {
                                        rate1IncrementInterval = 0;//should stay flat
                                    } else {
                                        rate1IncrementInterval = ((trendRate1Duration) / (trendRate1End - trendRate1Start));
                                    }
                                }
                            }

                            // Restarts the count, so the first step comes after a full interval.
                            rate1TrendCounter = 0;//Reset trend counter

                            //Set sound rate!
                            float soundCalc = (((float) 60 / trendRate1) * 1000);
                            mSound1Timer = (int) soundCalc;
                            if (mSound1Timer < 100) {//don't play more than 10 times per second!!
                                mSound1Timer = 100;
                            }

                            // Channel 1's code; channels 2 and 3 below repeat the same sequence.
                            trendSound1Type = sound1Type;

                            // Channel 2 repeats channel 1's steps with bytes 11 to 14 and flag bit
                            // 1.
                            trendRate2Start = startRate2;
                            if (trendRate2Start > 250) {
                                trendRate2Start = 250;
                            }
                            if (trendRate2Start < 1) {
                                trendRate2Start = 1;
                            }

                            //Initialize trendRate2
                            if(trendRate2 <1){
                                trendRate2 = trendRate2Start;
                            }

                            trendRate2End = endRate2;
                            if (trendRate2End > 250) {
                                trendRate2End = 250;
                            }
                            if (trendRate2End < 1) {
                                trendRate2End = 1;
                            }

                            trendRate2Duration = rate2TrendDuration;
                            if (trendRate2Duration < 1) {
                                trendRate2Duration = 1;
                            }

                            //Existing value flag, set TrendRate2 states
                            if (rate2ExistingValue > 0) {
                                //use the current value
                                if (trendRate2 >= 1 && trendRate2 <= 250) {
                                    trendRate2Start = trendRate2;
                                }

                            } else {
                                //use the commanded start value
                                if (trendRate2 >= 1 && trendRate2 <= 250) {
                                    trendRate2 = trendRate2Start;
                                }

                            }

                            if (trendRate2Start > trendRate2End) {
                                //going down
                                rate2Increment = ((trendRate2Start - trendRate2End) / trendRate2Duration);
                                rate2IncrementInterval = 1;
                                if (rate2Increment < 1) {
                                    rate2Increment = 1;
                                    rate2IncrementInterval = ((trendRate2Duration) / (trendRate2Start - trendRate2End));
                                }

                            } else {
                                //going up (or equal!)
                                rate2Increment = ((trendRate2End - trendRate2Start) / trendRate2Duration);
                                rate2IncrementInterval = 1;
                                if (rate2Increment < 1) {
                                    rate2Increment = 1;
                                    if (trendRate2Start == trendRate2End) {
                                        rate2IncrementInterval = 0;//should stay flat
                                    } else {
                                        rate2IncrementInterval = ((trendRate2Duration) / (trendRate2End - trendRate2Start));
                                    }
                                }
                            }

                            rate2TrendCounter = 0;//Reset trend counter

                            //Set sound rate!
                            soundCalc = (((float) 60 / trendRate2) * 1000);
                            mSound2Timer = (int) soundCalc;
                            if (mSound2Timer < 100) {//don't play more than 10 times per second!!
                                mSound2Timer = 100;
                            }

                            trendSound2Type = sound2Type;

                            // Channel 3 repeats them with bytes 15 to 18 and flag bit 2.
                            trendRate3Start = startRate3;
                            if (trendRate3Start > 250) {
                                trendRate3Start = 250;
                            }
                            if (trendRate3Start < 1) {
                                trendRate3Start = 1;
                            }

                            //Initialize trendRate3
                            if(trendRate3 <1){
                                trendRate3 = trendRate3Start;
                            }

                            trendRate3End = endRate3;
                            if (trendRate3End > 250) {
                                trendRate3End = 250;
                            }
                            if (trendRate3End < 1) {
                                trendRate3End = 1;
                            }

                            trendRate3Duration = rate3TrendDuration;
                            if (trendRate3Duration < 1) {
                                trendRate3Duration = 1;
                            }

                            //Existing value flag, set TrendRate3 states
                            if (rate3ExistingValue > 0) {
                                //use the current value
                                if (trendRate3 >= 1 && trendRate3 <= 250) {
                                    trendRate3Start = trendRate3;
                                }

                            } else {
                                //use the commanded start value
                                if (trendRate3 >= 1 && trendRate3 <= 250) {
                                    trendRate3 = trendRate3Start;
                                }

                            }

                            if (trendRate3Start > trendRate3End) {
                                //going down
                                rate3Increment = ((trendRate3Start - trendRate3End) / trendRate3Duration);
                                rate3IncrementInterval = 1;
                                if (rate3Increment < 1) {
                                    rate3Increment = 1;
                                    rate3IncrementInterval = ((trendRate3Duration) / (trendRate3Start - trendRate3End));
                                }

                            } else {
                                //going up (or equal!)
                                rate3Increment = ((trendRate3End - trendRate3Start) / trendRate3Duration);
                                rate3IncrementInterval = 1;
                                if (rate3Increment < 1) {
                                    rate3Increment = 1;
                                    if (trendRate3Start == trendRate3End) {
                                        rate3IncrementInterval = 0;//should stay flat
                                    } else {
                                        rate3IncrementInterval = ((trendRate3Duration) / (trendRate3End - trendRate3Start));
                                    }
                                }
                            }

                            rate3TrendCounter = 0;//Reset trend counter

                            //Set sound rate!
                            soundCalc = (((float) 60 / trendRate3) * 1000);
                            mSound3Timer = (int) soundCalc;
                            if (mSound3Timer < 100) {//don't play more than 10 times per second!!
                                mSound3Timer = 100;
                            }

                            trendSound3Type = sound3Type;


                            // The normal-play code is cleared and playback enabled. With the cable
                            // setting on, the trend loop still decides on each tick whether sound
                            // is heard.
                            mTrendMode = true;
                            mSound1Type = 0;
                            mSound = true;


                        }
                    }
                }
            }
        }

        // Batch results come only when a report delay is set, which these scan settings do not do,
        // so this just calls super.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        // A failed scan turns Bluetooth off. BLEScanLoop's next tick finds it off and enables it
        // again, so a failure leads to an off-and-on cycle before scanning resumes.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BLE", "Discovery onScanFailed: " + errorCode);
            if(mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
            super.onScanFailed(errorCode);
        }
    };


    /**
     * Built on the main thread, so handleMessage runs there and may touch views and the shared
     * sound fields. The reader thread hands it frames under the key uiKey.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        // A frame is laid out as 0x7E, length N, N data bytes, checksum. theData[2] is the first
        // data byte and gives the frame type; only type 1 is handled.
        @Override
        public void handleMessage(Message theMsg) {
            Bundle theBundle = theMsg.getData();
            byte[] theData = theBundle.getByteArray("uiKey");
            // A type 1 packet is read up to index 12, so a frame of fewer than eleven data bytes
            // is passed over.
            if (theData.length > 2) {
                int accessoryType = theData[2] & 0xFF;
                if ( accessoryType == 1 && theData.length > 13 ) {
                    TextView theTextView = null;
                    try {
                        // Accessory name as text in the toolbar
                        theTextView = (TextView) findViewById(R.id.toolbar_title);
                        if (theTextView.getCurrentTextColor() != Color.CYAN) {
                            theTextView.setTextColor(Color.GREEN);
                        }
                    } catch (Exception e) {}
                    // Only bit 0 of byte 3 is used, and byte 4 is not read.
                    int theSensingStatus = theData[3] & 0xFF;
                    int theSensing = theSensingStatus & 0x01;
                    if (theSensing == 1) {
                        mSmartCableSensing = true;
                    } else {
                        mSmartCableSensing = false;
                    }
                    // Bytes 5 to 12 hold red, green, blue and clear as high-low pairs: 0x01, 0x2C
                    // gives 300.
                    int theDataHigh = theData[5] & 0xFF;
                    int theDataLow = theData[6] & 0xFF;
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
                    int clearTolerance = 50;

                    boolean isMarker1 = false;
                    boolean isMarker2 = false;
                    boolean isMarker3 = false;

                    float markerShare;
                    float cableShare;

                    // Building a simple value system for use in determining what marker
                    // the smart cable is on. Basically a bunch of bools..
                    if ( ( (m1RedShade + m1GreenShade + m1BlueShade) > 15 ) && ( (mRedValue + mGreenValue +mBlueValue) > 15 ) ) {
                        isMarker1 = true;
                        markerShare = (float) m1RedShade/ (m1RedShade + m1GreenShade + m1BlueShade);
                        markerShare*=100;
                        cableShare = (float) mRedValue/ (mRedValue + mGreenValue + mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > redPercentage) {
                            isMarker1 = false;
                        }
                        markerShare = (float)m1GreenShade / (m1RedShade + m1GreenShade + m1BlueShade);
                        markerShare*=100;
                        cableShare = (float) mGreenValue / (mRedValue + mGreenValue +mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > greenPercentage) {
                            isMarker1 = false;
                        }
                        markerShare = (float)m1BlueShade / (m1RedShade + m1GreenShade +m1BlueShade);
                        markerShare*=100;
                        cableShare = (float) mBlueValue / (mRedValue + mGreenValue +mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > bluePercentage) {
                            isMarker1 = false;
                        }
                        if ( Math.abs(m1Clear - mClearValue) > clearTolerance) {
                            isMarker1 =false;
                        }
                    };
                    // Marker 2 goes through the same tests with its own values. All three markers
                    // are tested, so more than one can match a single frame.
                    if ( ( (m2RedShade + m2GreenShade + m2BlueShade) > 15 ) && ( (mRedValue + mGreenValue +mBlueValue) > 15) ) {
                        isMarker2 = true;
                        markerShare = (float) m2RedShade/ (m2RedShade + m2GreenShade + m2BlueShade);
                        markerShare*=100;
                        cableShare = (float) mRedValue/ (mRedValue + mGreenValue + mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > redPercentage) {
                            isMarker2 = false;
                        }
                        markerShare = (float)m2GreenShade / (m2RedShade + m2GreenShade + m2BlueShade);
                        markerShare*=100;
                        cableShare = (float) mGreenValue / (mRedValue + mGreenValue +mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > greenPercentage) {
                            isMarker2 = false;
                        }
                        markerShare = (float)m2BlueShade / (m2RedShade + m2GreenShade +m2BlueShade);
                        markerShare*=100;
                        cableShare = (float) mBlueValue / (mRedValue + mGreenValue +mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > bluePercentage) {
                            isMarker2 = false;
                        }
                        if (Math.abs(m2Clear - mClearValue) > clearTolerance ) {
                            isMarker2 = false;
                        }
                    };
                    // Marker 3 goes through the same tests.
                    if ( ( (m3RedShade + m3GreenShade + m3BlueShade) > 15 ) && ( (mRedValue + mGreenValue +mBlueValue) > 15 ) ) {
                        isMarker3 = true;
                        markerShare = (float) m3RedShade/ (m3RedShade + m3GreenShade + m3BlueShade);
                        markerShare*=100;
                        cableShare = (float) mRedValue/ (mRedValue + mGreenValue + mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > redPercentage) {
                            isMarker3 = false;
                        }
                        markerShare = (float)m3GreenShade / (m3RedShade + m3GreenShade + m3BlueShade);
                        markerShare*=100;
                        cableShare = (float) mGreenValue / (mRedValue + mGreenValue +mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > greenPercentage) {
                            isMarker3 = false;
                        }
                        markerShare = (float)m3BlueShade / (m3RedShade + m3GreenShade +m3BlueShade);
                        markerShare*=100;
                        cableShare = (float) mBlueValue / (mRedValue + mGreenValue +mBlueValue);
                        cableShare*=100;
                        if (Math.abs(markerShare - cableShare) > bluePercentage) {
                            isMarker3 = false;
                        }
                        if (Math.abs(m3Clear - mClearValue) > clearTolerance) {
                            isMarker3 = false;
                        }

                    };

                    // Cleared on every type-1 frame, so a frame matching no marker leaves it
                    // false.
                    mSmartCableLocationFound = false;

                        // Marker1 takes priority over marker2, and marker2 over marker3.
                        if (isMarker1) {
                            isMarker2 = false;
                            isMarker3 = false;
                            mSmartCableLocationFound = true;
                            // Only a change of marker restarts the loop. The old callbacks are
                            // removed so that a single loop runs, and the new loop's first tick
                            // comes after 500 ms instead of waiting out the old channel's delay.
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

                    // The texts are cleared on every frame and refilled only while
                    // mVisibleSensorData is on, so turning the setting off blanks them at the next
                    // frame.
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
                        cabletext += (" S:" + String.valueOf(mSmartCableSensing));
                        cabletext += (" M:" + mSmartCableLocationFound);
                        mSmartCableData.setText(cabletext);

                    }
                }
            }
        }
    };

    /**
     * Handles two broadcasts. A permission answer opens the device if no connection exists; any
     * USB detach closes the connection.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Permission answers arrive for every request the trend loop makes; once a
                    // connection is open they are ignored.
                    if (mConnection == null) {
                        mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Reads the permission from UsbManager rather than from the intent extras.
                        // A denial leaves UsbDeviceHasPermission false, so startUSBConnection does
                        // nothing.
                        UsbDeviceHasPermission = mManager.hasPermission(mDevice);
                        startUSBConnection();
                    }
                }
            } // end of permission Intent if
            // No device check is made here, so any detach closes the open connection. The trend
            // loop then enumerates devices again on its next tick.
            if ( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ) {
                Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_Detached) , Toast.LENGTH_SHORT).show();
                accessoryName = getResources().getString(R.string.USB_UnknownSmartCable);
                stopUSBConnection ();
            }
        }
    };

	/**
	 * Sets up the views. Only when Bluetooth is present and on does it read the settings, load the
	 * sounds, register the USB receiver and start the three loops; otherwise it asks for Bluetooth
	 * to be enabled and finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.hess_unit_main_display);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		final TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		
		final Resources res = getResources();
		toolbar_title.setTextColor(Color.WHITE);
		
		accessoryName = res.getString(R.string.USB_UnknownSmartCable);
		
		mSmartCableData = (TextView) findViewById(R.id.smartcabledata);
		mSmartCableData.setText("");
		
		mMarker1Target = (TextView) findViewById(R.id.target1marker);
		mMarker1Target.setText("");
		mMarker2Target = (TextView) findViewById(R.id.target2marker);
		mMarker2Target.setText("");
		mMarker3Target = (TextView) findViewById(R.id.target3marker);
		mMarker3Target.setText("");

		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter gives null on a device without Bluetooth, which the check below treats the
		// same as Bluetooth off.
		mBluetoothAdapter = manager.getAdapter();

		// Checks if Bluetooth is available and enabled.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			// The reset button only turns Bluetooth off; BLEScanLoop turns it on again at its next
			// tick.
			ImageButton bleReset = (ImageButton) findViewById(R.id.toolbar_ble_reset_button);
			bleReset.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.disable();
					}
				}
			});
			mBluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        	//This tablet model needs the network location provider enabled
			Boolean inMXProject = false;
        	// On one tablet model only: if the network location provider is off, the location
        	// settings screen is opened and the process exits.
        	String tabletModel = Build.MODEL.trim();
        	if (tabletModel.equals("RCT6873W42M")) {
        		inMXProject = true;
        	}
        	
        	if (inMXProject) {
        		//Check LocationManager
        		LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        		if (!(locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
        			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        			startActivity(intent);
        			System.exit(0);
        			return;
        		}
        	}
        	
    		//load the settings file
    		String filename = "hesssoundssettings.txt";
    		// The whole settings file is one writeUTF string. If the file is missing, defaults are
    		// written, but this pass keeps the blank string, so every lookup below falls back.
    		String settingsdata = " ";
        	try (DataInputStream dis = new DataInputStream(openFileInput(filename))) {
        		settingsdata = dis.readUTF();
    		} catch (FileNotFoundException e1) {
    			try {
					createnewsettingsfile();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		} catch (IOException e1) {
    			// Other read errors only show a toast; the fallbacks below still apply.
    			Toast.makeText(this, res.getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
    			e1.printStackTrace();
    		}
    		
    		// Each tag has a fallback when absent: "0000" for the address, the No string for
    		// yes/no settings and "0" for numbers.
    		String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
    		if (deviceaddr == null) {
    			deviceaddr = "0000";
    		}
    		String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
    		if (fliporientation == null) {
    			fliporientation = res.getString(R.string.English_YesNoArray_No);
    		}
    		String suppressbgsound = getXMLTagContents(settingsdata, "<suppressbgsound>", "</suppressbgsound>");
    		if (suppressbgsound == null) {
    			suppressbgsound = res.getString(R.string.English_YesNoArray_No);
    		}
    		String enablesmartcable = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
    		if (enablesmartcable == null) {
    			enablesmartcable = res.getString(R.string.English_YesNoArray_No);
    		}
    		String enablesmartlocation = getXMLTagContents(settingsdata, "<enablesmartlocation>", "</enablesmartlocation>");
    		if (enablesmartlocation == null) {
    			enablesmartlocation = res.getString(R.string.English_YesNoArray_No);
    		}
    		String visiblesensordata = getXMLTagContents(settingsdata, "<visiblesensordata>", "</visiblesensordata>");
    		if (visiblesensordata == null) {
    			visiblesensordata = res.getString(R.string.English_YesNoArray_No);
    		}
    		mMarker1Set = getXMLTagContents(settingsdata, "<marker1set>", "</marker1set>");
    		if (mMarker1Set == null) {
    			mMarker1Set = res.getString(R.string.English_YesNoArray_No);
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
    			mMarker2Set = res.getString(R.string.English_YesNoArray_No);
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
    			mMarker3Set = res.getString(R.string.English_YesNoArray_No);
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
			String vid = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
			if (vid == null) {
				vid = "0";
			}
			String pid = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
			if (pid == null) {
				pid = "0";
			}
    		
    		// The address is hex: "0000" gives 0 and "1A2B" gives 6699. Text that is not hex
    		// throws here.
    		deviceAddress = Integer.parseInt(deviceaddr, 16);
    		
        	// Reverse portrait unless the flip setting equals the Yes resource string.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        	if (fliporientation.equals(res.getString(R.string.English_YesNoArray_Yes))) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
    		// Yes/no settings are compared with the resource text, so the file must hold that
    		// exact text to count as Yes.
    		if (suppressbgsound.equals(res.getString(R.string.English_YesNoArray_Yes))) {
    			mSuppressBGSound = true;
    			mBGSounds.stop(mBackgroundStreamID);
    		} else {
    			mSuppressBGSound = false;
    		}
    		
    		if (enablesmartlocation.equals(res.getString(R.string.English_YesNoArray_Yes))) {
    			mSmartLocationEnabled = true;
    		} else {
    			mSmartLocationEnabled = false;
    		}
    		// Turning the cable off also turns smart location off, since location matching needs
    		// cable frames.
    		if (enablesmartcable.equals(res.getString(R.string.English_YesNoArray_Yes))) {
    			mSmartCableEnabled = true;
    		} else {
    			mSmartCableEnabled = false;
    			mSmartLocationEnabled = false;
    		}
    		if (visiblesensordata.equals(res.getString(R.string.English_YesNoArray_Yes))) {
    			mVisibleSensorData = true;
    		} else {
    			mVisibleSensorData = false;
    		}
			
			// Decimal ids; a negative or non-numeric value becomes 0, which turns the extra match
			// off.
			try {
				extraVendorID = Integer.parseInt(vid);
				if (Integer.parseInt(vid) < 0) {
					//Sanity
					extraVendorID = 0;
				}
			} catch (NumberFormatException e) {
				extraVendorID = 0;
			}
			try {
				extraProductID = Integer.parseInt(pid);
				if (Integer.parseInt(pid) < 0) {
					//Sanity
					extraProductID = 0;
				}
			} catch (NumberFormatException e) {
				extraProductID = 0;
			}

		    // Each load returns the sample id later passed to play. Each id field below is tied to
		    // one sound code in the sound loop's branches.
		    mHeartNormal = mSounds.load(this, R.raw.heart_normal, 1);
		    mHeartAorticRegurgitation = mSounds.load(this, R.raw.heart_aortic_regurgitation, 1);
		    mHeartAorticStenosis = mSounds.load(this, R.raw.heart_aortic_stenosis, 1);
		    mHeartAtrialSeptalDefect = mSounds.load(this, R.raw.heart_atrial_septal_defect, 1);
		    mHeartInnocentMurmur = mSounds.load(this, R.raw.heart_innocent_murmur, 1);
		    mHeartMitralRegurgitation = mSounds.load(this, R.raw.heart_mitral_regurgitation, 1);
		    mHeartMitralStenosis = mSounds.load(this, R.raw.heart_mitral_stenosis, 1);
		    mHeartPericardialRub = mSounds.load(this, R.raw.heart_pericardial_rub, 1);
		    mHeartPulmonaryStenosis = mSounds.load(this, R.raw.heart_pulmonary_stenosis, 1);
		    mHeartS3Gallop = mSounds.load(this, R.raw.heart_s3gallop, 1);
		    mHeartS4Gallop = mSounds.load(this, R.raw.heart_s4gallop, 1);
		    mHeartSplitS2 = mSounds.load(this, R.raw.heart_split_s2, 1);
		    mHeartVentricularSeptalDefect = mSounds.load(this, R.raw.heart_ventricular_septal_defect, 1);

		    mHeartNormalFast = mSounds.load(this, R.raw.heart_normal_fast, 1);

		    mHeartPedsNormal = mSounds.load(this, R.raw.heart_peds_normal, 1);
		    mHeartPedsArteriosus = mSounds.load(this, R.raw.heart_peds_arteriosus, 1);
		    mHeartPedsMuscVSD = mSounds.load(this, R.raw.heart_peds_musc_vsd, 1);
		    mHeartPedsPerimembVSD = mSounds.load(this, R.raw.heart_peds_perimemb_vsd, 1);
		    
		    mLungsNormal = mSounds.load(this, R.raw.lung_normal, 1);
		    mLungsNormalFast = mSounds.load(this, R.raw.lung_normal_fast, 1);
		    mLungsBronchial = mSounds.load(this, R.raw.lung_bronchial, 1);
		    mLungsWheezeExpiratory = mSounds.load(this, R.raw.lung_wheeze_expiratory, 1);
		    mLungsWheezePolyphonic = mSounds.load(this, R.raw.lung_wheeze_polyphonic, 1);
		    mLungsWheezeMonophonic = mSounds.load(this, R.raw.lung_wheeze_monophonic, 1);
		    mLungsCracklesCoarse = mSounds.load(this, R.raw.lung_crackles_coarse, 1);
		    mLungsCracklesFine = mSounds.load(this, R.raw.lung_crackles_fine, 1);
		    
		    mLungsPedsNormal = mSounds.load(this, R.raw.lung_peds_normal, 1);
		    mLungsPedsStridor = mSounds.load(this, R.raw.lung_peds_stridor, 1);
		    mLungsPedsGrunting = mSounds.load(this, R.raw.lung_peds_grunting, 1);
		    
		    mAbdominalNormal = mSounds.load(this, R.raw.abdominal_normal, 1);
		    mVascularBruit = mSounds.load(this, R.raw.vascular_bruit, 1);
		    
		    // The background sample goes into its own one-stream pool.
		    mBackgroundSoundFile = mBGSounds.load(this, R.raw.listenerbackground, 1);

		    //USB Detection Setup
		    mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		    // Permission answers come back as broadcasts with ACTION_USB_PERMISSION; the same
		    // receiver also gets detach events.
		    mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		    IntentFilter mPermissionfilter = new IntentFilter(ACTION_USB_PERMISSION);
		    mPermissionfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		    registerReceiver(mUsbReceiver, mPermissionfilter);

			//--INITIAL LOOP--
			//BLE Scan Loop
			
			BLEScanLoop = new Handler();
			BLEScanLoop.postDelayed(new Runnable() {
				public void run() {
					if (mBluetoothAdapter.isEnabled()) {
						scanLeAdvertisements(true);
					    BLEScanLoop.postDelayed(this, mScanTimer); //Re-loop
					} else {
						Toast.makeText(getApplicationContext(), res.getString(R.string.System_EnablingBT), Toast.LENGTH_SHORT).show();
						mBluetoothAdapter.enable();
					    BLEScanLoop.postDelayed(this, mScanTimer); //Re-loop
					}
				}
			}, mScanTimer);
			
			//Play Loop
			startSoundLoopHandler();

	    	//Trend Loop
			TrendLoop = new Handler();
			TrendLoop.postDelayed(new Runnable() {
				public void run() {
					// Enumeration requests permission again on every tick until a connection
					// opens.
					if (mConnection == null) {
						try {
					    	final TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
							toolbar_title.setTextColor(Color.WHITE);
						} catch (Exception e) {
							//ignore if the title view is unavailable
						}
				    	enumerateUSBdevices();
				    }
					// Without the cable setting, nothing here changes mSound, so trend play
					// follows the BLE commands alone.
					if (mTrendMode) {
						//---cable and location data---
						if (mSmartCableEnabled) {
							if (mSmartLocationEnabled) {
								// Sensing on a matched marker lets trend playback run. The
								// background loop starts once and keeps playing.
								if ((mSmartCableSensing) && (mSmartCableLocationFound)) {
									mSound = true;
									trendDelayDisplay = false;
									if (!mSuppressBGSound && mBackgroundStreamID == 0) {
										// Loop -1 repeats the background indefinitely at 0.3
										// volume per side. It starts on the first tick while
										// sensing and plays on, rather than restarting each tick.
										mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f, 0.3f, 1, -1, 1.0f);
									}
									mBGSounds.autoResume();
								} else if (mSmartCableSensing) {
									//cable is sensing but location not found
									mSound = true;
									trendDelayDisplay = true;
									// Sensing with no match cuts the current beat off and sets
									// trendDelayDisplay, so the smart-location branch plays
									// nothing while the background goes on.
									mSounds.stop(mSoundStreamID);
									if (!mSuppressBGSound && mBackgroundStreamID == 0) {
										mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f, 0.3f, 1, -1, 1.0f);
									}
									mBGSounds.autoResume();
								} else {
									// Not sensing: beat and background stop, the pool is paused
									// and the id cleared, so the next sensing tick starts the
									// background afresh.
									mSound = false;
									trendDelayDisplay = true;
									mBGSounds.stop(mBackgroundStreamID);
									mBackgroundStreamID = 0;
									mSounds.stop(mSoundStreamID);
									mBGSounds.autoPause();
								}
							} else if (mSmartCableSensing) {
								// With smart location off, sensing enables play, and the sound
								// loop's non-location branch also checks sensing before each beat.
								mSound = true;
								if (!mSuppressBGSound && mBackgroundStreamID == 0) {
									mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f, 0.3f, 1, -1, 1.0f);
								}
								mBGSounds.autoResume();
							} else {
								//cable not sensing; stop all sounds
								mSound = false;
								mBGSounds.stop(mBackgroundStreamID);
								mBackgroundStreamID = 0;
								mSounds.stop(mSoundStreamID);
								mBGSounds.autoPause();
							}
						}
					}
					// Each channel counts ticks and steps when the count reaches its interval. An
					// interval of 0 or 1 steps every tick, and 2 steps every other tick.
					if (mTrendMode) {
						//--Trending Loop triggering--
						//Sound 1 rate trend step
						rate1TrendCounter++;
						if (rate1TrendCounter >= rate1IncrementInterval) {
							rate1TrendCounter = 0;
							if (trendRate1Start > trendRate1End) {
								//Going Down
								if ((trendRate1 >= trendRate1End) && (trendRate1 <= trendRate1Start)) {
									trendRate1 = trendRate1 - rate1Increment;
									// Overshoot is clamped: 61 minus 2 gives 59, which becomes the
									// end rate 60.
									if (trendRate1 < trendRate1End) {
										trendRate1 = trendRate1End;
									}
									// Also pulls an out-of-range result back to the end rate.
									if ((trendRate1 < 1) || (trendRate1 > 250)) {
										trendRate1 = trendRate1End;
									}
								}
							} else if ((trendRate1 >= trendRate1Start) && (trendRate1 <= trendRate1End)) {
								//Going Up
								trendRate1 = trendRate1 + rate1Increment;
								if (trendRate1 > trendRate1End) {
									trendRate1 = trendRate1End;
								}
								if ((trendRate1 < 1) || (trendRate1 > 250)) {
									trendRate1 = trendRate1End;
								}
							}
							// Recomputed on every step, even once the end is reached: rate 60
							// gives 1000 ms.
							float soundCalc = (60f / trendRate1) * 1000f; //Must convert 60/trendRate1 into float first
							mSound1Timer = (int) soundCalc; //Then we can convert that float into an integer, timing, in ms, delay between beats
							if (mSound1Timer < 100) {
								mSound1Timer = 100;
							}
							
							// Sets mSound true even on a tick where the gate above cleared it. The
							// sound loop stays silent then, because it also checks sensing and
							// trendDelayDisplay.
							mSound = true;
						}
						//Sound 2 rate trend step
						rate2TrendCounter++;
						// Channel 2 steps the same way with its own counter, interval and range.
						if (rate2TrendCounter >= rate2IncrementInterval) {
							rate2TrendCounter = 0;
							if (trendRate2Start > trendRate2End) {
								//Going Down
								if ((trendRate2 >= trendRate2End) && (trendRate2 <= trendRate2Start)) {
									trendRate2 = trendRate2 - rate2Increment;
									if (trendRate2 < trendRate2End) {
										trendRate2 = trendRate2End;
									}
									if ((trendRate2 < 1) || (trendRate2 > 250)) {
										trendRate2 = trendRate2End;
									}
								}
							} else if ((trendRate2 >= trendRate2Start) && (trendRate2 <= trendRate2End)) {
								//Going Up
								trendRate2 = trendRate2 + rate2Increment;
								if (trendRate2 > trendRate2End) {
									trendRate2 = trendRate2End;
								}
								if ((trendRate2 < 1) || (trendRate2 > 250)) {
									trendRate2 = trendRate2End;
								}
							}
							float soundCalc = (60f / trendRate2) * 1000f; //Must convert 60/trendRate2 into float first
							mSound2Timer = (int) soundCalc; //Then we can convert that float into an integer, timing, in ms, delay between beats
							if (mSound2Timer < 100) {
								mSound2Timer = 100;
							}
							
							mSound = true;
						}
						//Sound 3 rate trend step
						rate3TrendCounter++;
						// Channel 3 steps the same way with its own counter, interval and range.
						if (rate3TrendCounter >= rate3IncrementInterval) {
							rate3TrendCounter = 0;
							if (trendRate3Start > trendRate3End) {
								//Going Down
								if ((trendRate3 >= trendRate3End) && (trendRate3 <= trendRate3Start)) {
									trendRate3 = trendRate3 - rate3Increment;
									if (trendRate3 < trendRate3End) {
										trendRate3 = trendRate3End;
									}
									if ((trendRate3 < 1) || (trendRate3 > 250)) {
										trendRate3 = trendRate3End;
									}
								}
							} else if ((trendRate3 >= trendRate3Start) && (trendRate3 <= trendRate3End)) {
								//Going Up
								trendRate3 = trendRate3 + rate3Increment;
								if (trendRate3 > trendRate3End) {
									trendRate3 = trendRate3End;
								}
								if ((trendRate3 < 1) || (trendRate3 > 250)) {
									trendRate3 = trendRate3End;
								}
							}
							float soundCalc = (60f / trendRate3) * 1000f; //Must convert 60/trendRate3 into float first
							mSound3Timer = (int) soundCalc; //Then we can convert that float into an integer, timing, in ms, delay between beats
							if (mSound3Timer < 100) {
								mSound3Timer = 100;
							}
							
							mSound = true;
						}
					}
					// Reposted at the end, so each tick runs a full mTrendTimer after the previous
					// one finished.
					TrendLoop.postDelayed(this, mTrendTimer); //Re-loop
				}
			}, mTrendTimer);
		} else {
    		// With Bluetooth off the loops are never started and SoundLoop stays null, which
    		// onDestroy checks.
    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    		startActivity(enableBtIntent);
    		finish();
		}
	}


    /**
     * Inflates the toolbar menu; returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hess_unit_main_toolbar_menu, menu);
        return true;
    }

    /**
     * The about, settings and set-markers items are handled here and return true; any other item
     * goes to the superclass.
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

    /**
     * Opens the about screen.
     */
    public void hessaboutpage() {

        Intent intent = new Intent(this, hess_unit_about_activity.class);
        startActivity(intent);

    }

    /**
     * Opens the settings screen. onResume reads the file again on return, so changes made there
     * apply then.
     */
    public void hesssettingspage() {


        Intent intent = new Intent(this, hess_unit_settings_activity.class);
        startActivity(intent);

    }


    /**
     * Opens the marker screen only while a USB connection is open. The receiver is unregistered
     * first, and onResume registers it again on return.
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
            Toast.makeText(getBaseContext(), getResources().getString(R.string.USB_MustBeActive), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs after onCreate and on every return. With Bluetooth off it asks for it and finishes.
     * Otherwise it rereads all settings, re-registers the USB receiver and resets playback, so
     * each resume starts silent until the next BLE command.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (clickWait+transmitClickDelay <System.currentTimeMillis()){
            transmitClickable=true;
        }

        try {
            TextView toolbarmaintextview = (TextView) findViewById(R.id.toolbar_title);
            toolbarmaintextview.setTextColor(Color.WHITE);
        } catch (Exception ex) {
        }


        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {

            String filename = "hesssoundssettings.txt";
            String settingsdata = " ";
            // if the file is missing, the settings stay a blank string
            try (DataInputStream dis = new DataInputStream(openFileInput(filename))) {
                settingsdata = dis.readUTF();
            } catch (FileNotFoundException e) {
                // Unlike onCreate, a missing file is not recreated here: the toast shows and every
                // lookup falls back.
                Toast.makeText(hess_unit_main_activity.this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(hess_unit_main_activity.this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            String deviceaddr_temp = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            if (deviceaddr_temp == null) {
                deviceaddr_temp = "0000";
            }

            String fliporientation_temp = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if (fliporientation_temp == null) {
                fliporientation_temp = getResources().getString(R.string.English_YesNoArray_No);
            }

            String suppressbgsound_temp = getXMLTagContents(settingsdata, "<suppressbgsound>", "</suppressbgsound>");
            if (suppressbgsound_temp == null) {
                suppressbgsound_temp = getResources().getString(R.string.English_YesNoArray_No);
            }

            String enablesmartcable_temp = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
            if (enablesmartcable_temp == null) {
                enablesmartcable_temp = getResources().getString(R.string.English_YesNoArray_No);
            }

            String enablesmartlocation_temp = getXMLTagContents(settingsdata, "<enablesmartlocation>", "</enablesmartlocation>");
            if (enablesmartlocation_temp == null) {
                enablesmartlocation_temp = getResources().getString(R.string.English_YesNoArray_No);
            }

            String visiblesensordata_temp = getXMLTagContents(settingsdata, "<visiblesensordata>", "</visiblesensordata>");
            if (visiblesensordata_temp == null) {
                visiblesensordata_temp = getResources().getString(R.string.English_YesNoArray_No);
            }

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

            String extravendoridtemp = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
            if (extravendoridtemp == null) {
                extravendoridtemp = "0";
            }

            String extraproductidtemp = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
            if (extraproductidtemp == null) {
                extraproductidtemp = "0";
            }

            // The same hex parse as in onCreate; "00A1" gives 161.
            deviceAddress = Integer.valueOf(deviceaddr_temp, 16);

            // reverse portrait orientation by default
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

            // set portrait orientation, if enabled
            if (fliporientation_temp.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // check background sound suppression, if enabled
            if (suppressbgsound_temp.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSuppressBGSound = true;
                // The id is cleared so the loops see no background playing and may start it again
                // once suppression is off.
                mBGSounds.stop(mBackgroundStreamID);
                mBackgroundStreamID = 0;
            } else {
                mSuppressBGSound = false;
            }

            // smart location automation
            if (enablesmartlocation_temp.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSmartLocationEnabled = true;
            } else {
                mSmartLocationEnabled = false;
            }

            // smart cable automation

            if (enablesmartcable_temp.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSmartCableEnabled = true;

            } else {
                mSmartCableEnabled = false;
                mSmartLocationEnabled = false;
            }

            // show friendly data
            if (visiblesensordata_temp.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mVisibleSensorData = true;

            } else {
                mVisibleSensorData = false;
            }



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
                // Unregistering first keeps the receiver from being registered twice; the
                // exception thrown when it is not registered is ignored.
                unregisterReceiver(mUsbReceiver);
            }catch (Exception ex){

            }

            // setting intent filter for registering USB receiver

            IntentFilter mPermissionfilter = new IntentFilter(ACTION_USB_PERMISSION);
            mPermissionfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(mUsbReceiver, mPermissionfilter);

            // Playback state returns to its starting values and both pools are silenced. With
            // mTrendMode false the sound loop takes the normal branch, where code 0 plays nothing.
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
            mBackgroundStreamID = 0;
            mSounds.stop(mSoundStreamID);
            mBGSounds.autoPause();

            mSmartCableData.setText("");
            mMarker1Target.setText("");
            mMarker2Target.setText("");
            mMarker3Target.setText("");

        }

    }

    /**
     * Silences playback and clears the sensor texts. The three loops and any running USB reader
     * keep going until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
        mBackgroundStreamID = 0;
        mSounds.stop(mSoundStreamID);
        mBGSounds.autoPause();

        mSmartCableData.setText("");
        mMarker1Target.setText("");
        mMarker2Target.setText("");
        mMarker3Target.setText("");
    }


    /**
     * Stops the loops, releases both pools, closes USB and unregisters the receiver.
     */
    @Override
    public void onDestroy() {

        // The loops run only when onCreate found Bluetooth on. A scan already running is still
        // ended by its posted stop.
        if (SoundLoop != null) {
            BLEScanLoop.removeCallbacksAndMessages(null);
            TrendLoop.removeCallbacksAndMessages(null);
            SoundLoop.removeCallbacksAndMessages(null);
        }
        // Released after the loop callbacks are removed, so no tick plays on a released pool.
        mSounds.release();
        mBGSounds.release();

        mStopLoop = true; // disables the loop

        // Sets mStopLoop, resets the frame state and closes the connection; the reader leaves at
        // its next check of the flag.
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
     * Writes the default settings as one string of start and end tags with no separators, which
     * getXMLTagContents can read back. MODE_PRIVATE replaces any existing file.
     */
    public void createnewsettingsfile() throws IOException {

        String filename = "hesssoundssettings.txt";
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


        // writeUTF stores a 2-byte length followed by modified UTF-8, the format readUTF expects
        // in onCreate and onResume.
        try (DataOutputStream dos = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            // writes data to file
            dos.writeUTF(tofile);
        }
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null when either is
     * absent. For "<a>12</a>" it takes substring(3, 5), giving "12". The end tag must come after
     * the start tag.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        // this function returns the characters between two defined tags

        String tagContents = null;

        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);

        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(startTag.length() + taStart, taEnd);
        }

        return tagContents;
    }

    //
    // BLE scanning
    //
    private void scanLeAdvertisements(final boolean enable) {
        // Starting posts the stop first, then starts a low-latency scan if Bluetooth is on. Each
        // start is stopped later by its own posted runnable after mScanPeriod.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mBLEScanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }
                }
            }, mScanPeriod);

            // initializes scanner
            mScanning = true;

            // the service filter is built but not applied, so the scan is unfiltered
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter devicefilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(ble_uuid))).build();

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
     * Pulls the manufacturer data out of the ScanRecord text and fills thePacket with its first 23
     * values. It returns a status: 3 with no data or fewer than 23 values, 1 when the checksum
     * fails, 2 for a valid copy of lastValidPacket and 0 for a valid new packet.
     */
    private int constructPacket(String data, byte[] thePacket, byte[] lastValidPacket) {
        // check packet received, set thePacket to the valid packet
        int packetStatus=3;
        // 26 is the length of "mManufacturerSpecificData=", so the substring starts just after it.
        // The values are then taken from between the first brackets that follow.
        int msDataStart = data.indexOf("mManufacturerSpecificData=");
        String transmitData = "No MS Data";
        if (msDataStart >= 0) {
            transmitData = data.substring(msDataStart + 26);
            transmitData = transmitData.substring(transmitData.indexOf("[") + 1, transmitData.indexOf("]"));
            // Empty brackets count as no data.
            if (transmitData.length() < 1) {
                transmitData = "No MS Data";
            }
        }

        // Values arrive comma-separated and may carry spaces, hence the trim below.
        String[] theBytes = transmitData.split(",");
        // At least 23 values are needed; values past index 22 are parsed but not stored.
        if (theBytes.length > 22) { // valid packet found

            for (int i = 0; i < theBytes.length; i++) {

                // A decimal value such as 200 is stored as the byte 0xC8.
                int convertToInt = Integer.parseInt(theBytes[i].trim());

                if (i < 23) {
                    // A signed value such as -56 gives the same byte 0xC8.
                    thePacket[i] = (byte) convertToInt;
                }
            }

            // checksum check
            int checksum = 0;
            // The checksum is the unsigned sum of bytes 0 to 21, cut to its low 8 bits and
            // subtracted from 255. A sum of 0x3A5 keeps 0xA5 (165), so byte 22 must be 90.
            int checksumByte;
            int i;
            for (i = 0; i < 22; i++) {
                checksumByte=thePacket[i]&0xFF;
                checksum = checksum + checksumByte;
            }

            byte transmitChecksumByte = thePacket[22];

            packetStatus=1; //invalid packet


            // The cast makes an expected value above 127, such as 200, compare equal to its stored
            // byte -56.
            if (transmitChecksumByte == (byte) (255 - (checksum & 0xFF))) {
                // set status to valid packet, duplicate data
                packetStatus=2;

                // Any differing byte makes the packet new. thePacket is filled whatever the
                // status, so callers check the status before using it.
                for (i = 0; i < 23; i++) {
                    if (thePacket[i] != lastValidPacket[i]) {
                        packetStatus = 0; // immediate process packet
                    }
                }

            }

        }

        return packetStatus;

    }


    /**
     * Replaces SoundLoop with a new Handler and posts a tick after the current mSoundInterval.
     * Callers remove the old loop's callbacks first; otherwise two runnables would keep ticking.
     */
    private void startSoundLoopHandler() {

        SoundLoop = new Handler();
        SoundLoop.postDelayed(new Runnable(){
            // Each tick picks a branch from mSound, mTrendMode and the cable settings, and plays
            // the chosen code's sample once at full volume and normal speed. It then reposts
            // itself after the interval that branch chose, so a new rate is used after the current
            // wait ends.
            public void run(){
                //Main loop that runs every interval & plays selected audio, if condition is met.
                mSoundInterval = 1000;
                //Main condition: playback is only done while mSound is true.
                if (mSound) {
                    //Secondary condition loop:
                    //Firstly check if Trend mode is enabled, if it is we must use different variables for playback.
                    if (mTrendMode) {
                        //If so Next we determine if the smart location is enabled.
                        //If it is enabled the found marker determines the playback sound
                        if (mSmartLocationEnabled) {
                            //Check for trend-chart playback delay
                            if (!trendDelayDisplay) {
                                // The matched marker picks the channel: marker 1 plays channel 1's
                                // code at mSound1Timer. With mMarkerFound still 0, nothing plays
                                // and the tick repeats after 1000 ms.
                                if (mMarkerFound == 1) {
                                    mSoundInterval = mSound1Timer;
                                    // The sound codes used in every branch are 1 to 14, 31 to 34,
                                    // 126 to 133, 151 to 153, 201 and 241. Each id returned by
                                    // play replaces the last in mSoundStreamID, which the trend
                                    // loop uses to cut a beat off.
                                    if (trendSound1Type == 1) {
                                        mSoundStreamID = mSounds.play(mHeartNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 2) {
                                        mSoundStreamID = mSounds.play(mHeartAorticRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 3) {
                                        mSoundStreamID = mSounds.play(mHeartAorticStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 4) {
                                        mSoundStreamID = mSounds.play(mHeartAtrialSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 5) {
                                        mSoundStreamID = mSounds.play(mHeartInnocentMurmur, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 6) {
                                        mSoundStreamID = mSounds.play(mHeartMitralRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 7) {
                                        mSoundStreamID = mSounds.play(mHeartMitralStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 8) {
                                        mSoundStreamID = mSounds.play(mHeartPericardialRub, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 9) {
                                        mSoundStreamID = mSounds.play(mHeartPulmonaryStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 10) {
                                        mSoundStreamID = mSounds.play(mHeartS3Gallop, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 11) {
                                        mSoundStreamID = mSounds.play(mHeartS4Gallop, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 12) {
                                        mSoundStreamID = mSounds.play(mHeartSplitS2, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 13) {
                                        mSoundStreamID = mSounds.play(mHeartVentricularSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 14) {
                                        mSoundStreamID = mSounds.play(mHeartNormalFast, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 31) {
                                        mSoundStreamID = mSounds.play(mHeartPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 32) {
                                        mSoundStreamID = mSounds.play(mHeartPedsArteriosus, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 33) {
                                        mSoundStreamID = mSounds.play(mHeartPedsMuscVSD, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 34) {
                                        mSoundStreamID = mSounds.play(mHeartPedsPerimembVSD, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 126) {
                                        mSoundStreamID = mSounds.play(mLungsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 127) {
                                        mSoundStreamID = mSounds.play(mLungsNormalFast, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 128) {
                                        mSoundStreamID = mSounds.play(mLungsBronchial, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 129) {
                                        mSoundStreamID = mSounds.play(mLungsWheezeExpiratory, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 130) {
                                        mSoundStreamID = mSounds.play(mLungsWheezePolyphonic, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 131) {
                                        mSoundStreamID = mSounds.play(mLungsWheezeMonophonic, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 132) {
                                        mSoundStreamID = mSounds.play(mLungsCracklesCoarse, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 133) {
                                        mSoundStreamID = mSounds.play(mLungsCracklesFine, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 151) {
                                        mSoundStreamID = mSounds.play(mLungsPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 152) {
                                        mSoundStreamID = mSounds.play(mLungsPedsStridor, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 153) {
                                        mSoundStreamID = mSounds.play(mLungsPedsGrunting, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 201) {
                                        mSoundStreamID = mSounds.play(mAbdominalNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound1Type == 241) {
                                        mSoundStreamID = mSounds.play(mVascularBruit, 1f, 1f, 1, 0, 1.0f);
                                    }
                                }
                                //Above mSound1, below mSound2:
                                if (mMarkerFound == 2) {
                                    // Marker 2 uses channel 2's code and timer with the same code
                                    // table.
                                    mSoundInterval = mSound2Timer;
                                    if (trendSound2Type == 1) {
                                        mSoundStreamID = mSounds.play(mHeartNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 2) {
                                        mSoundStreamID = mSounds.play(mHeartAorticRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 3) {
                                        mSoundStreamID = mSounds.play(mHeartAorticStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 4) {
                                        mSoundStreamID = mSounds.play(mHeartAtrialSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 5) {
                                        mSoundStreamID = mSounds.play(mHeartInnocentMurmur, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 6) {
                                        mSoundStreamID = mSounds.play(mHeartMitralRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 7) {
                                        mSoundStreamID = mSounds.play(mHeartMitralStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 8) {
                                        mSoundStreamID = mSounds.play(mHeartPericardialRub, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 9) {
                                        mSoundStreamID = mSounds.play(mHeartPulmonaryStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 10) {
                                        mSoundStreamID = mSounds.play(mHeartS3Gallop, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 11) {
                                        mSoundStreamID = mSounds.play(mHeartS4Gallop, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 12) {
                                        mSoundStreamID = mSounds.play(mHeartSplitS2, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 13) {
                                        mSoundStreamID = mSounds.play(mHeartVentricularSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 14) {
                                        mSoundStreamID = mSounds.play(mHeartNormalFast, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 31) {
                                        mSoundStreamID = mSounds.play(mHeartPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 32) {
                                        mSoundStreamID = mSounds.play(mHeartPedsArteriosus, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 33) {
                                        mSoundStreamID = mSounds.play(mHeartPedsMuscVSD, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 34) {
                                        mSoundStreamID = mSounds.play(mHeartPedsPerimembVSD, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 126) {
                                        mSoundStreamID = mSounds.play(mLungsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 127) {
                                        mSoundStreamID = mSounds.play(mLungsNormalFast, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 128) {
                                        mSoundStreamID = mSounds.play(mLungsBronchial, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 129) {
                                        mSoundStreamID = mSounds.play(mLungsWheezeExpiratory, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 130) {
                                        mSoundStreamID = mSounds.play(mLungsWheezePolyphonic, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 131) {
                                        mSoundStreamID = mSounds.play(mLungsWheezeMonophonic, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 132) {
                                        mSoundStreamID = mSounds.play(mLungsCracklesCoarse, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 133) {
                                        mSoundStreamID = mSounds.play(mLungsCracklesFine, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 151) {
                                        mSoundStreamID = mSounds.play(mLungsPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 152) {
                                        mSoundStreamID = mSounds.play(mLungsPedsStridor, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 153) {
                                        mSoundStreamID = mSounds.play(mLungsPedsGrunting, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 201) {
                                        mSoundStreamID = mSounds.play(mAbdominalNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound2Type == 241) {
                                        mSoundStreamID = mSounds.play(mVascularBruit, 1f, 1f, 1, 0, 1.0f);
                                    }
                                }
                                //Above mSound2, below mSound3:
                                if (mMarkerFound == 3) {
                                    // Marker 3 uses channel 3's code and timer with the same code
                                    // table.
                                    mSoundInterval = mSound3Timer;
                                    if (trendSound3Type == 1) {
                                        mSoundStreamID = mSounds.play(mHeartNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 2) {
                                        mSoundStreamID = mSounds.play(mHeartAorticRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 3) {
                                        mSoundStreamID = mSounds.play(mHeartAorticStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 4) {
                                        mSoundStreamID = mSounds.play(mHeartAtrialSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 5) {
                                        mSoundStreamID = mSounds.play(mHeartInnocentMurmur, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 6) {
                                        mSoundStreamID = mSounds.play(mHeartMitralRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 7) {
                                        mSoundStreamID = mSounds.play(mHeartMitralStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 8) {
                                        mSoundStreamID = mSounds.play(mHeartPericardialRub, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 9) {
                                        mSoundStreamID = mSounds.play(mHeartPulmonaryStenosis, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 10) {
                                        mSoundStreamID = mSounds.play(mHeartS3Gallop, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 11) {
                                        mSoundStreamID = mSounds.play(mHeartS4Gallop, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 12) {
                                        mSoundStreamID = mSounds.play(mHeartSplitS2, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 13) {
                                        mSoundStreamID = mSounds.play(mHeartVentricularSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 14) {
                                        mSoundStreamID = mSounds.play(mHeartNormalFast, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 31) {
                                        mSoundStreamID = mSounds.play(mHeartPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 32) {
                                        mSoundStreamID = mSounds.play(mHeartPedsArteriosus, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 33) {
                                        mSoundStreamID = mSounds.play(mHeartPedsMuscVSD, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 34) {
                                        mSoundStreamID = mSounds.play(mHeartPedsPerimembVSD, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 126) {
                                        mSoundStreamID = mSounds.play(mLungsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 127) {
                                        mSoundStreamID = mSounds.play(mLungsNormalFast, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 128) {
                                        mSoundStreamID = mSounds.play(mLungsBronchial, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 129) {
                                        mSoundStreamID = mSounds.play(mLungsWheezeExpiratory, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 130) {
                                        mSoundStreamID = mSounds.play(mLungsWheezePolyphonic, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 131) {
                                        mSoundStreamID = mSounds.play(mLungsWheezeMonophonic, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 132) {
                                        mSoundStreamID = mSounds.play(mLungsCracklesCoarse, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 133) {
                                        mSoundStreamID = mSounds.play(mLungsCracklesFine, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 151) {
                                        mSoundStreamID = mSounds.play(mLungsPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 152) {
                                        mSoundStreamID = mSounds.play(mLungsPedsStridor, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 153) {
                                        mSoundStreamID = mSounds.play(mLungsPedsGrunting, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 201) {
                                        mSoundStreamID = mSounds.play(mAbdominalNormal, 1f, 1f, 1, 0, 1.0f);
                                    }
                                    if (trendSound3Type == 241) {
                                        mSoundStreamID = mSounds.play(mVascularBruit, 1f, 1f, 1, 0, 1.0f);
                                    }
                                }

                            }
                        } else { //The smart location is not enabled, so trend sound 1 is played on the timer.
                            //Play or Skip Sound?
                            //If the smart cable is sensing, play trend sound 1
                            if (mSmartCableSensing) {
                                mSoundInterval = mSound1Timer; //Interval of timer 1 is used
                                if (trendSound1Type == 1) {
                                    mSoundStreamID = mSounds.play(mHeartNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 2) {
                                    mSoundStreamID = mSounds.play(mHeartAorticRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 3) {
                                    mSoundStreamID = mSounds.play(mHeartAorticStenosis, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 4) {
                                    mSoundStreamID = mSounds.play(mHeartAtrialSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 5) {
                                    mSoundStreamID = mSounds.play(mHeartInnocentMurmur, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 6) {
                                    mSoundStreamID = mSounds.play(mHeartMitralRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 7) {
                                    mSoundStreamID = mSounds.play(mHeartMitralStenosis, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 8) {
                                    mSoundStreamID = mSounds.play(mHeartPericardialRub, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 9) {
                                    mSoundStreamID = mSounds.play(mHeartPulmonaryStenosis, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 10) {
                                    mSoundStreamID = mSounds.play(mHeartS3Gallop, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 11) {
                                    mSoundStreamID = mSounds.play(mHeartS4Gallop, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 12) {
                                    mSoundStreamID = mSounds.play(mHeartSplitS2, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 13) {
                                    mSoundStreamID = mSounds.play(mHeartVentricularSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 14) {
                                    mSoundStreamID = mSounds.play(mHeartNormalFast, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 31) {
                                    mSoundStreamID = mSounds.play(mHeartPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 32) {
                                    mSoundStreamID = mSounds.play(mHeartPedsArteriosus, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 33) {
                                    mSoundStreamID = mSounds.play(mHeartPedsMuscVSD, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 34) {
                                    mSoundStreamID = mSounds.play(mHeartPedsPerimembVSD, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 126) {
                                    mSoundStreamID = mSounds.play(mLungsNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 127) {
                                    mSoundStreamID = mSounds.play(mLungsNormalFast, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 128) {
                                    mSoundStreamID = mSounds.play(mLungsBronchial, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 129) {
                                    mSoundStreamID = mSounds.play(mLungsWheezeExpiratory, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 130) {
                                    mSoundStreamID = mSounds.play(mLungsWheezePolyphonic, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 131) {
                                    mSoundStreamID = mSounds.play(mLungsWheezeMonophonic, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 132) {
                                    mSoundStreamID = mSounds.play(mLungsCracklesCoarse, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 133) {
                                    mSoundStreamID = mSounds.play(mLungsCracklesFine, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 151) {
                                    mSoundStreamID = mSounds.play(mLungsPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 152) {
                                    mSoundStreamID = mSounds.play(mLungsPedsStridor, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 153) {
                                    mSoundStreamID = mSounds.play(mLungsPedsGrunting, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 201) {
                                    mSoundStreamID = mSounds.play(mAbdominalNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 241) {
                                    mSoundStreamID = mSounds.play(mVascularBruit, 1f, 1f, 1, 0, 1.0f);
                                }
                            }

                            // Immediate play: with both cable settings off there is no sensor
                            // gate, so channel 1 plays on every tick while mSound is true.
                            if (!mSmartCableEnabled && !mSmartLocationEnabled) {
                                //Immediate Play Settings
                                //Does the User want to hear the background sound
                                if (!mSuppressBGSound) {
                                    // A loop value of -1 repeats the background until it is
                                    // stopped, here at 0.3 volume on both channels. It starts on
                                    // the first immediate-play tick and plays on, rather than
                                    // restarting each tick.
                                    if (mBackgroundStreamID == 0) {
                                        mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f, 0.3f, 1, -1, 1.0f);
                                    }
                                } else {
                                    mBGSounds.stop(mBackgroundStreamID);
                                    mBackgroundStreamID = 0;
                                }
                                // Undoes a pause of the background pool left by an earlier stop
                                // command or a not-sensing tick.
                                mBGSounds.autoResume();
                                mSoundInterval = mSound1Timer; //Interval of timer 1 is used
                                if (trendSound1Type == 1) {
                                    mSoundStreamID = mSounds.play(mHeartNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 2) {
                                    mSoundStreamID = mSounds.play(mHeartAorticRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 3) {
                                    mSoundStreamID = mSounds.play(mHeartAorticStenosis, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 4) {
                                    mSoundStreamID = mSounds.play(mHeartAtrialSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 5) {
                                    mSoundStreamID = mSounds.play(mHeartInnocentMurmur, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 6) {
                                    mSoundStreamID = mSounds.play(mHeartMitralRegurgitation, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 7) {
                                    mSoundStreamID = mSounds.play(mHeartMitralStenosis, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 8) {
                                    mSoundStreamID = mSounds.play(mHeartPericardialRub, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 9) {
                                    mSoundStreamID = mSounds.play(mHeartPulmonaryStenosis, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 10) {
                                    mSoundStreamID = mSounds.play(mHeartS3Gallop, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 11) {
                                    mSoundStreamID = mSounds.play(mHeartS4Gallop, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 12) {
                                    mSoundStreamID = mSounds.play(mHeartSplitS2, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 13) {
                                    mSoundStreamID = mSounds.play(mHeartVentricularSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 14) {
                                    mSoundStreamID = mSounds.play(mHeartNormalFast, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 31) {
                                    mSoundStreamID = mSounds.play(mHeartPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 32) {
                                    mSoundStreamID = mSounds.play(mHeartPedsArteriosus, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 33) {
                                    mSoundStreamID = mSounds.play(mHeartPedsMuscVSD, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 34) {
                                    mSoundStreamID = mSounds.play(mHeartPedsPerimembVSD, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 126) {
                                    mSoundStreamID = mSounds.play(mLungsNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 127) {
                                    mSoundStreamID = mSounds.play(mLungsNormalFast, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 128) {
                                    mSoundStreamID = mSounds.play(mLungsBronchial, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 129) {
                                    mSoundStreamID = mSounds.play(mLungsWheezeExpiratory, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 130) {
                                    mSoundStreamID = mSounds.play(mLungsWheezePolyphonic, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 131) {
                                    mSoundStreamID = mSounds.play(mLungsWheezeMonophonic, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 132) {
                                    mSoundStreamID = mSounds.play(mLungsCracklesCoarse, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 133) {
                                    mSoundStreamID = mSounds.play(mLungsCracklesFine, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 151) {
                                    mSoundStreamID = mSounds.play(mLungsPedsNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 152) {
                                    mSoundStreamID = mSounds.play(mLungsPedsStridor, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 153) {
                                    mSoundStreamID = mSounds.play(mLungsPedsGrunting, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 201) {
                                    mSoundStreamID = mSounds.play(mAbdominalNormal, 1f, 1f, 1, 0, 1.0f);
                                }
                                if (trendSound1Type == 241) {
                                    mSoundStreamID = mSounds.play(mVascularBruit, 1f, 1f, 1, 0, 1.0f);
                                }
                            }
                        }

                    } else {
                        // Normal play uses the code and timer from the last type-1 command; code
                        // 0, left by a stop or a reset, plays nothing.
                        mSoundInterval = mSound1Timer;
                        if (mSound1Type == 1) {
                            mSoundStreamID = mSounds.play(mHeartNormal, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 2) {
                            mSoundStreamID = mSounds.play(mHeartAorticRegurgitation, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 3) {
                            mSoundStreamID = mSounds.play(mHeartAorticStenosis, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 4) {
                            mSoundStreamID = mSounds.play(mHeartAtrialSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 5) {
                            mSoundStreamID = mSounds.play(mHeartInnocentMurmur, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 6) {
                            mSoundStreamID = mSounds.play(mHeartMitralRegurgitation, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 7) {
                            mSoundStreamID = mSounds.play(mHeartMitralStenosis, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 8) {
                            mSoundStreamID = mSounds.play(mHeartPericardialRub, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 9) {
                            mSoundStreamID = mSounds.play(mHeartPulmonaryStenosis, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 10) {
                            mSoundStreamID = mSounds.play(mHeartS3Gallop, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 11) {
                            mSoundStreamID = mSounds.play(mHeartS4Gallop, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 12) {
                            mSoundStreamID = mSounds.play(mHeartSplitS2, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 13) {
                            mSoundStreamID = mSounds.play(mHeartVentricularSeptalDefect, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 14) {
                            mSoundStreamID = mSounds.play(mHeartNormalFast, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 31) {
                            mSoundStreamID = mSounds.play(mHeartPedsNormal, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 32) {
                            mSoundStreamID = mSounds.play(mHeartPedsArteriosus, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 33) {
                            mSoundStreamID = mSounds.play(mHeartPedsMuscVSD, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 34) {
                            mSoundStreamID = mSounds.play(mHeartPedsPerimembVSD, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 126) {
                            mSoundStreamID = mSounds.play(mLungsNormal, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 127) {
                            mSoundStreamID = mSounds.play(mLungsNormalFast, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 128) {
                            mSoundStreamID = mSounds.play(mLungsBronchial, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 129) {
                            mSoundStreamID = mSounds.play(mLungsWheezeExpiratory, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 130) {
                            mSoundStreamID = mSounds.play(mLungsWheezePolyphonic, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 131) {
                            mSoundStreamID = mSounds.play(mLungsWheezeMonophonic, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 132) {
                            mSoundStreamID = mSounds.play(mLungsCracklesCoarse, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 133) {
                            mSoundStreamID = mSounds.play(mLungsCracklesFine, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 151) {
                            mSoundStreamID = mSounds.play(mLungsPedsNormal, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 152) {
                            mSoundStreamID = mSounds.play(mLungsPedsStridor, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 153) {
                            mSoundStreamID = mSounds.play(mLungsPedsGrunting, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 201) {
                            mSoundStreamID = mSounds.play(mAbdominalNormal, 1f, 1f, 1, 0, 1.0f);
                        }
                        if (mSound1Type == 241) {
                            mSoundStreamID = mSounds.play(mVascularBruit, 1f, 1f, 1, 0, 1.0f);
                        }
                    }

                }
                // Posted through the SoundLoop field, so after a restart the runnable continues on
                // the newest Handler.
                SoundLoop.postDelayed(this, mSoundInterval);
            }
        }, mSoundInterval);
    }

    /**
     * Opens and claims the permitted device and starts the reader thread. It needs
     * UsbDeviceHasPermission and mDevice from the permission broadcast.
     */
    private void startUSBConnection() {

        try {

            TextView tv = (TextView) findViewById(R.id.toolbar_title);
            tv.setTextColor(Color.WHITE);

        } catch (Exception e) {}

        // only connect once Android has granted access to the device
        if ( UsbDeviceHasPermission ) {

            // initialize the interface and the endpoint
            mInterface = mDevice.getInterface(0);
            // Interface 0 and its first endpoint are taken here; the reader finds its own bulk IN
            // endpoint.
            mEndpoint = mInterface.getEndpoint(0);

            // initialize the connection to the USB host
            mConnection = mManager.openDevice(mDevice);
            //      UsbDeviceConnection.claimInterface(Interface,force) - Claims exclusive access to a UsbInterface.
            if ( mConnection != null ) {
                mConnection.claimInterface(mInterface, forceClaim);
            }

            // check that the device could be opened
            if  ( mConnection != null ) {

                // The result of the second, non-forced claim decides whether the reader starts.
                boolean didclaim;
                // make sure we can claim the usb interface
                // UsbDeviceConnection.claimInterface(Interface,force) - Claims exclusive access to a UsbInterface.
                didclaim =  mConnection.claimInterface(mInterface, false);
                if ( didclaim ) {

                    // do the thread stuff now...
                    mStopLoop = false;
                    // mStopLoop is cleared before the thread starts; otherwise the reader would
                    // leave its loop at once.
                    mLoop = new UsbSerialRunnable();
                    mUsbThread = new Thread(mLoop);
                    mUsbThread.start();
                    if ( mConnection != null ) {
                        Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_Attached), Toast.LENGTH_SHORT).show();
                    }
                } else  {
                    // OOPS... can't claim the usb for some reason
                    Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_FailedClaim), Toast.LENGTH_SHORT).show();
                    // Closed and cleared so the trend loop searches for devices again.
                    mConnection.close();
                    mConnection = null;


                }
            } else {

                Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_FailedOpen), Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Tells the reader to stop, clears the shared frame state, then releases the interface and
     * closes the connection. With no connection open, only the flags and mDevice are reset.
     */
    private void stopUSBConnection() {
        try {

            TextView tv = (TextView) findViewById(R.id.toolbar_title);
            tv.setTextColor(Color.WHITE);

        } catch (Exception e) {}

        // Set first; the reader checks it before each byte and on each pass of its loops.
        mStopLoop = true;

        ByteBufferIndex = 0;
        completeMessage = false;

        // close the connection
        if ( mDevice != null ) {
            mDevice = null;
        }
        if (mConnection != null) {
            // The interface is released before mInterface is cleared, since the release call uses
            // it.
            mConnection.releaseInterface(mInterface);
            if ( mInterface != null ) {
                mInterface = null;
            }
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Checks every attached device against two fixed vendor/product pairs and the optional pair
     * from the settings, and requests permission for each match. The answer reaches mUsbReceiver
     * through mPermissionIntent.
     */
    private void enumerateUSBdevices() {

        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // there is a USB device
        if( deviceIterator.hasNext() ){

            UsbDevice device;

            // gatewayFound is reset only when at least one device is attached; with an empty list
            // it keeps its previous value. It is set when any device matches.
            gatewayFound = 0;

            while( deviceIterator.hasNext() ) {

                device = deviceIterator.next();
                int deviceFound = 0;

                Integer VendorID = device.getVendorId();
                Integer ProductID = device.getProductId();

                // Matching either fixed pair is enough.
                if ( VendorID == 0x2341 && ProductID == 0x0043) {
                    deviceFound = 1;
                }
                if ( VendorID == 9114 && ProductID == 32782) {
                    deviceFound = 1;
                }
                // The extra pair counts only when both ids are above 0.
                if ( extraVendorID > 0 && extraProductID > 0 && VendorID == extraVendorID && ProductID == extraProductID) {
                    // This is the extra vendor/product ID pair
                    deviceFound = 1;
                }

                if ( deviceFound > 0) {

                    // we found an appropriate USB device
                    gatewayFound = 1;

                    // set the accessory name
                    accessoryName = getResources().getString(R.string.USB_USBSmartCable);
                    // request permission from Android
                    mManager.requestPermission(device, mPermissionIntent);

                } else {
                    // A non-matching device is shown with its decimal ids. Since the trend loop
                    // enumerates every second while unconnected, the toast repeats.
                    Toast.makeText(getBaseContext(),  "Found: " + VendorID +"/" + ProductID, Toast.LENGTH_LONG).show();
                }
            }

            if ( gatewayFound == 0) {
            }

        }
    }


    /**
     * Reader run on mUsbThread. It sets up the serial line once, then reads bulk data and
     * assembles frames from a 0x7E start byte to a checksum. It posts valid frames to uiHandler
     * until mStopLoop is set.
     */
    private class UsbSerialRunnable implements Runnable {

        @SuppressLint("HandlerLeak")
        Handler usbSerialHandler = new Handler() {
            @Override
            public void handleMessage(Message theMsg) {
            }
        };

        @Override
        public void run() {

            // A frame is at most 0x7E, the length byte, 255 data bytes and the checksum: 258
            // bytes, well inside the 4096-byte buffer.
            byte[] ByteBuffer = new byte[4096];
            byte[] receivedBytes = new byte[4096];

            // TIMEOUT: 0: wait for ever
            int TIMEOUT = 0;

            UsbEndpoint epIN = null;
            int lenTransferred = 0;
            // Where the next frame starts in the last read, which can hold more than one frame.
            int nextByte = 0;

            // Setup runs only when enumeration matched. The last bulk IN endpoint found across all
            // interfaces becomes epIN.
            if ( 1 == gatewayFound ) {

                // lets retrieve the endpoints from the usb device

                // loop thru all of the device interfaces
                for (int i = 0; i < mDevice.getInterfaceCount(); i++) {

                    // loop thru all of the endpoints for this interface
                    for (int e = 0; e < mDevice.getInterface(i).getEndpointCount(); e++)  {

                        // set epIN to the incoming bulk endpoint
                        if  ( (mDevice.getInterface(i).getEndpoint(e).getType()) ==  UsbConstants.USB_ENDPOINT_XFER_BULK) {

                            if  ( (mDevice.getInterface(i).getEndpoint(e).getDirection()) ==  UsbConstants.USB_DIR_IN) {

                                epIN =  mDevice.getInterface(i).getEndpoint(e);
                            }
                        }
                    }
                }

                    // Disable DTR, RTS
                    mConnection.controlTransfer( 33,  34, 0, 0,                             null, 0, 0);

                     // Set line coding: 9600 baud, 8 data bits
                    mConnection.controlTransfer( 33,  32, 0, 0, new byte[] { (byte) 0x80,0x25,0x00,0x00,0x00,0x00,0x08 }, 7, 0);

                     // Enable DTR
                    mConnection.controlTransfer( 33,  34, 0x1 , 0,                          null, 0, 0);


            }

            // the main loop for the usb serial runnable
            while ( ! mStopLoop ) {

                // With a complete frame, each pass checks and posts it; otherwise it reads more
                // data or continues parsing the last read.
                while ( ! mStopLoop ) {

                    int i;

                    if  ( completeMessage ) {

                        if ( completeMessage ) {

                            // With length 2 and data 0x10, 0x20 the sum is 0x30, so the checksum
                            // byte must be 255 - 48 = 207 (0xCF).
                            int  checksum = 0;

                            // ByteBufferIndex points at the checksum, so ByteBufferIndex + 1 bytes
                            // cover the whole frame. A new array each time, since the main thread
                            // reads it later.
                            byte[] transferBytes = new byte[ ByteBufferIndex + 1 ];

                            for (i = 0; i < ByteBufferIndex + 1; i++) {
                                // Interrupted because the loop was stopped
                                if  (mStopLoop ) {
                                    ByteBufferIndex = 0;
                                    completeMessage = false;
                                    frameInProcess = false;
                                    return;
                                }

                                // Only data bytes, indices 2 to N+1, are summed; start, length and
                                // checksum are left out.
                                if ( i > 1 && i < frameInProcessDataLength + 2) {
                                    int checksumByte = ByteBuffer[i] & 0x0ff;
                                    checksum = checksum + checksumByte;
                                }

                                transferBytes[i] = ByteBuffer[i];
                            }

                            // see if the checksum is valid...
                            if ( (0x0ff - (checksum & 0x0ff)) == (transferBytes[ frameInProcessDataLength + 2] & 0x0ff)) {

                                // Posted only when the checksum matches; a failing frame is
                                // dropped.
                                Bundle uiBundle = new Bundle();
                                uiBundle.putByteArray("uiKey",transferBytes);

                                Message uiMsg = Message.obtain();
                                uiMsg.setData(uiBundle);

                                uiHandler.sendMessage(uiMsg);

                            }

                            // Clears the buffer up to the checksum index and ends the frame, so
                            // the next 0x7E begins a new one.
                            for (i = 0; i < ByteBufferIndex; i++) {
                                // Interrupted because the loop was stopped
                                if  (mStopLoop ) {
                                    ByteBufferIndex = 0;
                                    completeMessage = false;
                                    frameInProcess = false;
                                    return;
                                } else {
                                    ByteBuffer[i] = 0;
                                }
                            }
                            completeMessage = false;
                            frameInProcess = false;
                        }

                    } else {
                        // A new read is made only after every byte of the last read has been
                        // parsed; nextByte resumes just after a completed frame.
                        if (nextByte >= lenTransferred) {
                            nextByte = 0;
                            lenTransferred = 0;
                            // A copy, since stopUSBConnection clears mConnection on the main thread.
                            UsbDeviceConnection connection = mConnection;
                            if ( (epIN != null) && ( connection != null)) {
                                // Timeout 0 blocks until data arrives.
                                lenTransferred = connection.bulkTransfer(epIN, receivedBytes, receivedBytes.length, TIMEOUT);
                            }
                        }

                        if (lenTransferred > 0) {

                            for (i = nextByte; i < lenTransferred; i++) {
                                // Interrupted because the loop was stopped
                                if  (mStopLoop ) {
                                    ByteBufferIndex = 0;
                                    completeMessage = false;
                                    frameInProcess = false;
                                    return;
                                }


                                // Trace for 7E 02 10 20 CF: 7E starts a frame at index 0, and 02
                                // is stored as the length at index 1. 10 and 20 fill indices 2 and
                                // 3, and CF arrives at index 4 = N+2, completing the frame.
                                if (frameInProcess) {

                                    // In a frame, index 1 holds the length N, indices 2 to N+1
                                    // hold data, and the byte arriving at index N+2 is the
                                    // checksum and completes the frame. Any bytes left in this
                                    // read after the checksum are examined once it is passed on.
                                    if (ByteBufferIndex > frameInProcessDataLength + 1) {
                                        ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                        completeMessage = true;
                                        break;
                                    } else {
                                        if (ByteBufferIndex > 1 && ByteBufferIndex < frameInProcessDataLength + 2) {
                                            ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                            ByteBufferIndex++;
                                        }
                                    }


                                    //if message length buffer byte...
                                    if (ByteBufferIndex == 1) {
                                        // set the setMessageDataLength
                                        ByteBuffer[ByteBufferIndex] = receivedBytes[i];

                                        ByteBufferIndex++;

                                        frameInProcessDataLength = 0x0ff & ByteBuffer[1];
                                        if (frameInProcessDataLength > 4096) {
                                            frameInProcessDataLength = 0;
                                            frameInProcess = false;
                                        }


                                    }
                                }

                                // Check for begin message delimeter
                                if ((receivedBytes[i] & 0x0ff) == 0x07e) {

                                    // Inside a frame, a 0x7E is data: it was stored above, and
                                    // continue only skips restarting the frame.
                                    if (frameInProcess) {
                                        continue;
                                    }

                                    // Outside a frame, any byte other than 0x7E is dropped.
                                    ByteBufferIndex = 0;
                                    frameInProcess = true;

                                    ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                    ByteBufferIndex++;

                                }
                            }
                            // After a break, i is the checksum byte, so parsing resumes just past
                            // it. After a full pass, nextByte passes lenTransferred and a new read
                            // follows.
                            nextByte = i + 1;
                        }


                    }

                }

            }

            // Leaves the shared frame state reset for the next reader.
            ByteBufferIndex = 0;
            completeMessage = false;
            frameInProcess = false;
        }
    }

}
