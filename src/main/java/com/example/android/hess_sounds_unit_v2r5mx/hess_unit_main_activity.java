package com.example.android.hess_sounds_unit_v2r5mx;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class hess_unit_main_activity extends ActionBarActivity {

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which for an
     * activity is the main thread. Posted scan-stop callbacks therefore run on the UI thread.
     */
    private Handler mBLEScanStopHandler = new Handler();
    private boolean mScanning = false;
    private int mScanPeriod = 4750;
    private int mScanTimer = 5000;

    /**
     * This is the 16-bit UUID 0x1802 expanded onto the Bluetooth base UUID.
     */
    private static final String ble_uuid = "00001802-0000-1000-8000-00805f9b34fb";

    private TextView mSmartCableData;
    private TextView mMarker1Target;
    private TextView mMarker2Target;
    private TextView mMarker3Target;

    private Toolbar toolbar;

        private byte deviceType = 28;
        private int deviceAddress = 0;
        /**
         * This holds a copy of a 23-byte packet. Shorter data leaves the trailing bytes as they
         * were.
         */
        private byte[] lastValidPacket = new byte[23];

        private Thread mUsbThread;
        private UsbSerialRunnable mLoop;
        boolean transmitClickable = true;
        int transmitClickDelay = 1000;

        /**
         * This is wall-clock milliseconds taken when the activity object is created.
         */
        long clickWait = System.currentTimeMillis();

    private static final String TAG = "hess_unit_main_activity";

    /**
     * SoundPool.play returns 0 on failure, so a value of 0 here never names a playing stream.
     */
    private int mSoundStreamID;
    private int mBackgroundStreamID;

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

    private int mSound1Type = 0;
    private int trendSound1Type = 0;
    private int trendSound2Type = 0;
    private int trendSound3Type = 0;

    private boolean mTrendMode = false;
    private boolean trendDelayDisplay = true;

    /**
     * The receiver that handles the USB permission result must filter on exactly this action
     * string, or the grant or denial is never seen.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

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

    private int mSoundInterval = 1000;
    private int mSound1Timer = 1000;
    private int mSound2Timer = 1000;
    private int mSound3Timer = 1000;
    private int mTrendTimer = 1000;

    private boolean mSound = false;
    private boolean mSuppressBGSound = false;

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
     * AudioAttributes and SoundPool.Builder need API 21. They are built when the activity object
     * is constructed, before onCreate runs.
     */
    private AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build();

    /**
     * This pool allows at most two streams at once. When a third play starts, SoundPool stops the
     * lowest-priority stream to make room. Background audio has its own pool so it never takes one
     * of these slots.
     */
    private SoundPool mSounds = new SoundPool.Builder().setMaxStreams(2)
            .setAudioAttributes(audioAttributes)
            .build();

    /**
     * There is one stream, so a new background play replaces the current one rather than layering
     * over it.
     */
    private SoundPool mBGSounds = new SoundPool.Builder().setMaxStreams(1)
            .setAudioAttributes(audioAttributes)
            .build();

    private PendingIntent mPermissionIntent;
    private UsbManager mManager = null;
    private UsbDeviceConnection mConnection = null;
    private UsbDevice mDevice = null;
    private UsbInterface mInterface = null;
    private UsbEndpoint mEndpoint = null;
    boolean UsbDeviceHasPermission = false;
    private String accessoryName = "Unknown USB Smart Cable";

    private int ByteBufferIndex = 0;
    private int frameInProcessDataLength = 0;
    private int gatewayFound = 0;
    private int extraVendorID = 0;
    private int extraProductID = 0;
    private boolean forceClaim = true;
    private boolean mStopLoop = true;
    private boolean completeMessage = false;
    private boolean frameInProcess = false;
    private boolean mSmartCableSensing = false;
    private boolean mSmartCableLocationFound = false;
    private boolean mSmartCableEnabled = false;
    private boolean mSmartLocationEnabled = false;
    private boolean mVisibleSensorData = false;
    private int mMarkerFound = 0;

    private int mRedValue = 0;
    private int mGreenValue = 0;
    private int mBlueValue = 0;
    private int mClearValue = 0;
    private Handler SoundLoop = null;
}
