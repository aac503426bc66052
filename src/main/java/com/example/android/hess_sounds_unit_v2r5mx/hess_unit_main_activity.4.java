package com.example.android.hess_sounds_unit_v2r5mx;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Main screen. It reads the saved settings, loads the sounds and runs three repeating loops: BLE
 * scanning, sound playback and rate trending with USB polling.
 */
public class hess_unit_main_activity extends ActionBarActivity {
	private String mMarker1Set, mMarker2Set, mMarker3Set;
	private String mMarker1Red, mMarker1Green, mMarker1Blue, mMarker1Clear, mMarker2Red, mMarker2Green, mMarker2Blue, mMarker2Clear, mMarker3Red, mMarker3Green, mMarker3Blue, mMarker3Clear;
	private TextView mMarker1Target, mMarker2Target, mMarker3Target;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;
	private Toolbar toolbar;
	
	private TextView mSmartCableData;
	private PendingIntent mPermissionIntent;
	
	/**
	 * Period in ms of the BLE scan loop, also used as its first delay.
	 */
	private int mScanTimer = 5000;
	private int deviceAddress = 0;
	
	/**
	 * Period in ms of the trend loop; rate steps are counted in these ticks.
	 */
	private int mTrendTimer = 1000;
	private boolean mTrendMode = false;
	private boolean trendDelayDisplay = true;
	
	private int trendRate1, trendRate1Start, trendRate1End, rate1Increment, rate1IncrementInterval, rate1TrendCounter;
	private int trendRate2, trendRate2Start, trendRate2End, rate2Increment, rate2IncrementInterval, rate2TrendCounter;
	private int trendRate3, trendRate3Start, trendRate3End, rate3Increment, rate3IncrementInterval, rate3TrendCounter;
	
	/**
	 * Milliseconds between beats; 1000 equals 60 per minute.
	 */
	private int mSound1Timer = 1000;
	private int mSound2Timer = 1000;
	private int mSound3Timer = 1000;

	
	private boolean mSound = false, mSuppressBGSound = false;

    /**
     * At most two beat streams play at once; the background pool below holds one.
     */
    private SoundPool mSounds = new SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(audioAttributes)
        .build();

	private SoundPool mBGSounds = new SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(audioAttributes)
        .build();

	private int mSoundStreamID, mBackgroundStreamID, mBackgroundSoundFile;
	
	private int mHeartNormal, mHeartAorticRegurgitation, mHeartAorticStenosis, mHeartAtrialSeptalDefect, mHeartInnocentMurmur, mHeartMitralRegurgitation, mHeartMitralStenosis, mHeartPericardialRub, mHeartPulmonaryStenosis, mHeartS3Gallop, mHeartS4Gallop, mHeartSplitS2, mHeartVentricularSeptalDefect;
	private int mHeartNormalFast;
	private int mHeartPedsNormal, mHeartPedsArteriosus, mHeartPedsMuscVSD, mHeartPedsPerimembVSD;
	private int mLungsNormal, mLungsNormalFast, mLungsBronchial, mLungsWheezeExpiratory, mLungsWheezePolyphonic, mLungsWheezeMonophonic, mLungsCracklesCoarse, mLungsCracklesFine;
	private int mLungsPedsNormal, mLungsPedsStridor, mLungsPedsGrunting;
	private int mAbdominalNormal, mVascularBruit;

	
	private UsbManager mManager = null;
	private UsbDeviceConnection mConnection = null;
	
	private String accessoryName = "Unknown USB Smart Cable";
	private int extraVendorID = 0;
	private int extraProductID = 0;

	private boolean mSmartCableSensing = false, mSmartCableLocationFound = false, mSmartCableEnabled = false, mSmartLocationEnabled = false, mVisibleSensorData = false;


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
		mBluetoothAdapter = manager.getAdapter();

		// Checks if Bluetooth is available and enabled.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			ImageButton bleReset = (ImageButton) findViewById(R.id.toolbar_ble_reset_button);
			// Only disables the adapter. The scan loop then finds it off on its next pass and
			// enables it again, so a press power-cycles Bluetooth within about mScanTimer.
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
        	String tabletModel = Build.MODEL.trim();
        	// Matched against the trimmed Build.MODEL, so exactly this model string enables the
        	// location check.
        	if (tabletModel.equals("RCT6873W42M")) {
        		inMXProject = true;
        	}
        	
        	if (inMXProject) {
        		//Check LocationManager
        		LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        		// Without the network provider, the location settings screen is opened and the
        		// process exits. The return keeps the rest of onCreate from running.
        		if (!(locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
        			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        			startActivity(intent);
        			System.exit(0);
        			return;
        		}
        	}
        	
    		//load the settings file
    		String filename = "hesssoundssettings.txt";
    		// A single space rather than null, so tag lookups always get a string. It is kept when
    		// the file is missing or unreadable.
    		String settingsdata = " ";
        	try {
        		DataInputStream dis = new DataInputStream(openFileInput(filename));
        		// readUTF expects the two-byte length prefix that DataOutputStream.writeUTF
        		// writes, so the settings file has to be written that way.
        		settingsdata = dis.readUTF();
        		dis.close();
    		} catch (FileNotFoundException e1) {
    			// A missing file is created fresh. settingsdata stays " ", and each setting takes
    			// the default assigned below.
    			try {
					createnewsettingsfile();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		} catch (IOException e1) {
    			// Any other read failure only shows a message; startup continues with the
    			// defaults.
    			Toast.makeText(this, res.getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
    			e1.printStackTrace();
    		}
    		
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
    		
    		// The address is parsed as hexadecimal. The default "0000" gives 0, and "00A1" would
    		// give 161.
    		deviceAddress = Integer.valueOf(deviceaddr, 16).intValue();
    		
        	// Reverse portrait is the default; a Yes flip setting switches to normal portrait.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        	// Settings are compared with the Yes resource string only, so any other text,
        	// including the No default, counts as No.
        	if (fliporientation.equals(res.getString(R.string.English_YesNoArray_Yes))) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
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
    		if (enablesmartcable.equals(res.getString(R.string.English_YesNoArray_Yes))) {
    			mSmartCableEnabled = true;
    		} else {
    			mSmartCableEnabled = false;
    			// Smart location depends on the smart cable. Turning the cable off forces location
    			// off, whatever the location setting said.
    			mSmartLocationEnabled = false;
    		}
    		if (visiblesensordata.equals(res.getString(R.string.English_YesNoArray_Yes))) {
    			mVisibleSensorData = true;
    		} else {
    			mVisibleSensorData = false;
    		}
			
			try {
				extraVendorID = Integer.parseInt(vid);
				// Negative IDs become 0, and unparseable text is caught and also gives 0. For
				// example, "-5" and "abc" both end as 0.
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
		    
		    mBackgroundSoundFile = mBGSounds.load(this, R.raw.listenerbackground, 1);

		    //USB Detection Setup
		    mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		    // The action string must match the filter below, so the permission result reaches
		    // mUsbReceiver. Device detach is delivered to the same receiver.
		    mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
		    IntentFilter mPermissionfilter = new IntentFilter("com.android.example.USB_PERMISSION");
		    mPermissionfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		    registerReceiver(mUsbReceiver, mPermissionfilter);

			//--INITIAL LOOP--
			//BLE Scan Loop
			
			final Handler BLEScanLoop = new Handler();
			// Reposts itself every mScanTimer ms whether or not Bluetooth is on. When it is off,
			// it asks the adapter to enable and scans on a later pass.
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
			final Handler TrendLoop = new Handler();
			TrendLoop.postDelayed(new Runnable() {
				public void run() {
					// While no USB connection is held, every tick resets the title colour and
					// enumerates devices again. The trend loop therefore also polls for a cable
					// once per second.
					if (mConnection == null) {
						try {
					    	final TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
							toolbar_title.setTextColor(Color.WHITE);
						} catch (Exception e) {
							//ignore if the title view is unavailable
						}
				    	enumerateUSBdevices();
				    }
					if (mTrendMode) {
						//---cable and location data---
						if (mSmartCableEnabled) {
							if (mSmartLocationEnabled) {
								// There are three states. Sensing with a location found plays
								// everything. Sensing without a location stops the beat stream,
								// keeps the background and sets trendDelayDisplay. Not sensing
								// stops both and pauses the background pool.
								if ((mSmartCableSensing) && (mSmartCableLocationFound)) {
									mSound = true;
									trendDelayDisplay = false;
									if (!mSuppressBGSound) {
										// Loop -1 repeats the background indefinitely at 0.3
										// volume per side. This is called on every tick while
										// sensing, and mBGSounds allows one stream, so only one
										// background stream plays at a time.
										mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f, 0.3f, 1, -1, 1.0f);
									}
									mBGSounds.autoResume();
								} else if (mSmartCableSensing) {
									//cable is sensing but location not found
									mSound = true;
									trendDelayDisplay = true;
									mSounds.stop(mSoundStreamID);
									if (!mSuppressBGSound) {
										mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f, 0.3f, 1, -1, 1.0f);
									}
									mBGSounds.autoResume();
								} else {
									mSound = false;
									trendDelayDisplay = true;
									mBGSounds.stop(mBackgroundStreamID);
									mSounds.stop(mSoundStreamID);
									mBGSounds.autoPause();
								}
							} else if (mSmartCableSensing) {
								mSound = true;
								if (!mSuppressBGSound) {
									mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f, 0.3f, 1, -1, 1.0f);
								}
								mBGSounds.autoResume();
							} else {
								//cable not sensing; stop all sounds
								mSound = false;
								mBGSounds.stop(mBackgroundStreamID);
								mSounds.stop(mSoundStreamID);
								mBGSounds.autoPause();
							}
						}
					}
					if (mTrendMode) {
						//--Trending Loop triggering--
						//Sound 1 rate trend step
						rate1TrendCounter++;
						// The counter advances once per trend tick (mTrendTimer, 1000 ms), so the
						// rate steps once every rate1IncrementInterval ticks. An interval of 5
						// steps every 5 s; an interval of 0 or less steps on every tick.
						if (rate1TrendCounter >= rate1IncrementInterval) {
							rate1TrendCounter = 0;
							// Start above end means a falling trend. The rate only moves while it
							// lies between end and start; outside that window it is left as it is.
							// Equal start and end take the rising branch.
							if (trendRate1Start > trendRate1End) {
								//Going Down
								if ((trendRate1 >= trendRate1End) && (trendRate1 <= trendRate1Start)) {
									trendRate1 = trendRate1 - rate1Increment;
									// Clamping to the end stops the last step from overshooting.
									// For example, start 120, end 80 and increment 15 give 120,
									// 105, 90, then 80 rather than 75.
									if (trendRate1 < trendRate1End) {
										trendRate1 = trendRate1End;
									}
									// Rates outside 1..250 are reset to the end value, which also
									// keeps the millisecond conversion below from dividing by zero
									// on a stepped value.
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
							// Beats per minute to milliseconds between beats, computed in float so
							// the division does not truncate. For example, 72 gives 60/72*1000 =
							// 833.33, stored as 833 ms; 250 gives 240 ms. The 100 ms floor caps
							// the beat spacing at 600 per minute.
							float soundCalc = (60f / (float)trendRate1) * 1000f; //Must convert 60/trendRate1 into float first
							mSound1Timer = (int) soundCalc; //Then we can convert that float into an integer, timing, in ms, delay between beats
							if (mSound1Timer < 100) {
								mSound1Timer = 100;
							}
							
							// This runs after the cable checks in the same tick, so a rate step
							// sets mSound back to true even when the cable block has just cleared
							// it.
							mSound = true;
						}
						//Sound 2 rate trend step
						rate2TrendCounter++;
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
							float soundCalc = (60f / (float)trendRate2) * 1000f; //Must convert 60/trendRate2 into float first
							mSound2Timer = (int) soundCalc; //Then we can convert that float into an integer, timing, in ms, delay between beats
							if (mSound2Timer < 100) {
								mSound2Timer = 100;
							}
							
							mSound = true;
						}
						//Sound 3 rate trend step
						rate3TrendCounter++;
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
							float soundCalc = (60f / (float)trendRate3) * 1000f; //Must convert 60/trendRate3 into float first
							mSound3Timer = (int) soundCalc; //Then we can convert that float into an integer, timing, in ms, delay between beats
							if (mSound3Timer < 100) {
								mSound3Timer = 100;
							}
							
							mSound = true;
						}
					}
					TrendLoop.postDelayed(this, mTrendTimer); //Re-loop
				}
			}, mTrendTimer);
		} else {
    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    		startActivity(enableBtIntent);
    		// Without Bluetooth enabled at launch, the activity closes after asking, and none of
    		// the loops are started.
    		finish();
		}
	}

}
