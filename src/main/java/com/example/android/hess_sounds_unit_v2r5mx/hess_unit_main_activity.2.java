package com.example.android.hess_sounds_unit_v2r5mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.TextView;
import java.util.List;

/**
 * Listens for BLE advertisements from one unit and turns command packets into sound timers. It
 * handles stop, normal play and three-channel trend modes.
 */
public class hess_unit_main_activity extends ActionBarActivity {

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Byte 3 of an incoming packet must equal this value, after unsigned conversion, or the packet
     * is ignored.
     */
    private byte deviceType = (byte)28;
    /**
     * Compared against bytes 4-5 of each packet; 65535 in the packet also matches.
     */
    private int deviceAddress = 0;

    /**
     * Must stay 23 bytes to match thePacket, since the copy loop assumes both lengths.
     */
    private byte[] lastValidPacket = new byte[23];//holds last proper packet

    private int mSound1Type = 0;
    private int trendSound1Type = 0;
    private int trendSound2Type = 0;
    private int trendSound3Type = 0;

    private boolean mTrendMode = false;
    private boolean trendDelayDisplay = true;

    private int mSoundInterval = 1000;
    private int mSound1Timer = 1000;
    private int mSound2Timer = 1000;
    private int mSound3Timer = 1000;

    private boolean mSound = false;

    private boolean mSuppressBGSound = false;

    //Background sound
    private int mBackgroundSoundFile;
    private int mBackgroundStreamID;
    /**
     * Only one stream fits, so the background sound never overlaps itself.
     */
    private SoundPool mBGSounds = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build();


    private int trendRate1Start;
    private int trendRate1;
    private int trendRate1End;
    private int trendRate1Duration;

    private int trendRate2Start;
    private int trendRate2;
    private int trendRate2End;
    private int trendRate2Duration;

    private int trendRate3Start;
    private int trendRate3;
    private int trendRate3End;
    private int trendRate3Duration;

    private int rate1Increment;
    private int rate2Increment;
    private int rate3Increment;

    private int rate1IncrementInterval;
    private int rate2IncrementInterval;
    private int rate3IncrementInterval;

    /**
     * Reset to 0 by each trend command.
     */
    private int rate1TrendCounter;
    private int rate2TrendCounter;
    private int rate3TrendCounter;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if(result!=null && result.getScanRecord() != null) {
                // The packet is built from the text form of the scan record, not from its raw
                // bytes.
                String advertData = result.getScanRecord().toString();//get the scan data record, convert it to string

                byte[] thePacket = new byte[23];

                // Only a status of 0 is accepted below; any other value drops the packet.
                // lastValidPacket is passed in alongside the new buffer.
                int packetStatus = constructPacket(advertData,thePacket, lastValidPacket);//takes String data and builds a packet, returns and error code

                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255. For example,
                // (byte)0xFF reads as -1 and becomes 255.
                int transmitDeviceType = thePacket[3];
                if(transmitDeviceType < 0){
                    transmitDeviceType += 256;// convert to unsigned
                }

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
                    // The address is big-endian: MSB 0x12 and LSB 0x34 give 18*256 + 52 = 4660.
                    int transmitDeviceAddress = (transmitDeviceMSB*256) + transmitDeviceLSB;

                    // A packet is accepted if it carries this unit's address or 65535, which
                    // matches every unit.
                    if((transmitDeviceAddress == deviceAddress) || (transmitDeviceAddress == 65535)) {//make that the right unit

                        //flash title text cyan
                        try {
                            // Failures finding or recolouring the title are swallowed, so packet
                            // handling goes on without the indicator.
                            TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
                            toolbar_title.setTextColor(Color.CYAN);
                        } catch (Exception ex) {
                            //found an exception
                        }
                        //Background task to turn text back to white after a short pause
                        final Handler PacketIndicator = new Handler();
                        // Every accepted packet posts its own reset. An earlier packet's reset can
                        // therefore turn the title white before 1.5 s has passed since the latest
                        // one.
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

                        // Command 0 returns every timer, sound type and mode flag to its starting
                        // value.
                        if (transType == 0) {//command type = Turn off sound from BLE?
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
                            // The stream is stopped by ID, then everything left in the pool is
                            // paused.
                            mBGSounds.stop(mBackgroundStreamID);
                            mBGSounds.autoPause();
                        }
                        // Normal play leaves trend mode and drives only sound 1 from bytes 7 and
                        // 8.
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

                            // Rate is clamped to 1..250 before it is used as a divisor below.
                            if (rate1 > 250) {
                                rate1 = 250;
                            }
                            if (rate1 < 1) {
                                rate1 = 1;
                            }
                            mSound1Type = sound1Type;
                            // Beats per minute to milliseconds between sounds. Rate 60 gives
                            // 60/60*1000 = 1000 ms, and rate 250 gives 240 ms. The clamp above
                            // keeps the divisor at 1 or more.
                            float soundCalc = (((float) 60 / rate1) * 1000);
                            mSound1Timer = (int) soundCalc;
                            if (mSound1Timer < 100) {//don't play more than 10 times per second!!
                                mSound1Timer = 100;
                            }

                            mSound = true;
                            if (!mSuppressBGSound) {
                                // A loop count of -1 repeats the background sound until it is
                                // stopped. The stream ID is kept so that a later stop command can
                                // target this stream.
                                mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f,0.3f, 1, -1, 1f);
                            } else {
                                mBGSounds.stop(mBackgroundStreamID);
                            }
                            // Undoes the autoPause from command 0, so the stream resumes if it was
                            // paused.
                            mBGSounds.autoResume();
                        }
                        if (transType == 2) {//command type = begin trend mode?
                            // Trend packet layout: bytes 7-10 are start, end, duration and sound
                            // type for channel 1. Bytes 11-14 and 15-18 repeat that for channels 2
                            // and 3, and byte 19 holds the existing-value flags in bits 0-2.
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

                            int byte20 = thePacket[19];
                            if (byte20 < 0) {
                                byte20 += 256;// convert to unsigned
                            }

                            // The results are 0/1, 0/2 and 0/4, not booleans, which is why the
                            // tests below use > 0.
                            int  rate1ExistingValue = (byte20 & 1);
                            int rate2ExistingValue = (byte20 & 2);
                            int rate3ExistingValue = (byte20 & 4);

                            trendRate1Start = startRate1;
                            if (trendRate1Start > 250) {
                                trendRate1Start = 250;
                            }
                            if (trendRate1Start < 1) {
                                trendRate1Start = 1;
                            }

                            //Initialize trendRate1
                            if(trendRate1 <1){
                                // trendRate1 stays 0 until the first trend command, so that first
                                // command seeds it from the commanded start.
                                trendRate1 = trendRate1Start;
                            }

                            trendRate1End = endRate1;
                            if (trendRate1End > 250) {
                                trendRate1End = 250;
                            }
                            if (trendRate1End < 1) {
                                trendRate1End = 1;
                            }

                            // Duration is a divisor in the increment math, so it is forced to at
                            // least 1.
                            trendRate1Duration = rate1TrendDuration;
                            if (trendRate1Duration < 1) {
                                trendRate1Duration = 1;
                            }

                            //Existing value flag, set TrendRate1 states
                            if (rate1ExistingValue > 0) {
                                //use the current value
                                if (trendRate1 >= 1 && trendRate1 <= 250) {
                                    // With the existing-value flag set, the trend carries on from
                                    // the rate already in use rather than jumping to the commanded
                                    // start. The current value is used only while it is within
                                    // 1..250.
                                    trendRate1Start = trendRate1;
                                }

                            } else {
                                //use the commanded start value
                                if (trendRate1 >= 1 && trendRate1 <= 250) {
                                    trendRate1 = trendRate1Start;
                                }

                            }

                            // Increment is always at least 1 and only holds the step size, never
                            // the sign; direction comes from comparing start and end. Example:
                            // start 60, end 120, duration 30 gives increment 2 with interval 1.
                            // Start 60, end 70, duration 30 gives 10/30 = 0, so increment becomes
                            // 1 and interval 30/10 = 3.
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
                                    // Equal start and end would make the divisor below zero, so
                                    // this case gets interval 0 instead of dividing.
                                    if (trendRate1Start == trendRate1End) {
                                        rate1IncrementInterval = 0;//should stay flat
                                    } else {
                                        rate1IncrementInterval = ((trendRate1Duration) / (trendRate1End - trendRate1Start));
                                    }
                                }
                            }

                            // The counter restarts with each trend command, so a repeated command
                            // begins its stepping again.
                            rate1TrendCounter = 0;//Reset trend counter

                            //Set sound rate!
                            float soundCalc = (((float) 60 / trendRate1) * 1000);
                            mSound1Timer = (int) soundCalc;
                            if (mSound1Timer < 100) {//don't play more than 10 times per second!!
                                mSound1Timer = 100;
                            }

                            trendSound1Type = sound1Type;

                            // Channel 2 follows the same clamping, seeding and increment rules as
                            // channel 1.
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

                            // Channel 3 follows the same clamping, seeding and increment rules as
                            // channel 1.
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


                            mTrendMode = true;
                            // Trend mode plays the three trend sound types, so the normal-play
                            // sound type is cleared. Background sound is left as it was.
                            mSound1Type = 0;
                            mSound = true;


                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are passed to the superclass only; no packet is parsed from them.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BLE", "Discovery onScanFailed: " + errorCode);
            // Any scan failure switches the adapter off if it is on.
            if(mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
            super.onScanFailed(errorCode);
        }
    };

}
