package com.example.android.hess_sounds_unit_v2r5mx;

import android.media.SoundPool;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

/**
 * Activity that plays one selected sound on each tick of a Handler loop. The sound comes from
 * plain mode, trend mode or a smart location marker, with an optional looping background sound in
 * immediate play.
 */
public class hess_unit_main_activity extends ActionBarActivity {
    // Sound ids loaded into mSounds
    private int mAbdominalNormal;
    private int mHeartAorticRegurgitation;
    private int mHeartAorticStenosis;
    private int mHeartAtrialSeptalDefect;
    private int mHeartInnocentMurmur;
    private int mHeartMitralRegurgitation;
    private int mHeartMitralStenosis;
    private int mHeartNormal;
    private int mHeartNormalFast;
    private int mHeartPedsArteriosus;
    private int mHeartPedsMuscVSD;
    private int mHeartPedsNormal;
    private int mHeartPedsPerimembVSD;
    private int mHeartPericardialRub;
    private int mHeartPulmonaryStenosis;
    private int mHeartS3Gallop;
    private int mHeartS4Gallop;
    private int mHeartSplitS2;
    private int mHeartVentricularSeptalDefect;
    private int mLungsBronchial;
    private int mLungsCracklesCoarse;
    private int mLungsCracklesFine;
    private int mLungsNormal;
    private int mLungsNormalFast;
    private int mLungsPedsGrunting;
    private int mLungsPedsNormal;
    private int mLungsPedsStridor;
    private int mLungsWheezeExpiratory;
    private int mLungsWheezeMonophonic;
    private int mLungsWheezePolyphonic;
    private int mVascularBruit;

    /**
     * Type code used when mTrendMode is false, using the same code table as the trend types. The
     * default 0 matches no code and plays nothing.
     */
    private int mSound1Type = 0;

    /**
     * Trend codes for markers 1 to 3. Without smart location, only trendSound1Type is used.
     */
    private int trendSound1Type = 0;
    private int trendSound2Type = 0;
    private int trendSound3Type = 0;
    /**
     * Chooses between the trend fields and mSound1Type. It is checked before the smart location
     * and cable flags.
     */
    private boolean mTrendMode = false;
    /**
     * While this is true, smart-location trend playback is held off completely: no sound plays and
     * ticks stay at 1000 ms. It is only read when mTrendMode and mSmartLocationEnabled are both
     * true.
     */
    private boolean trendDelayDisplay = true;

    /**
     * Delay in ms until the next tick. It is rewritten on every tick: first reset to 1000, then
     * set to the timer of whichever branch runs.
     */
    private int mSoundInterval = 1000;
    /**
     * Per-sound delays in ms. A branch sets mSoundInterval to its timer even when its type code
     * matches no sound.
     */
    private int mSound1Timer = 1000;
    private int mSound2Timer = 1000;
    private int mSound3Timer = 1000;

    /**
     * Master switch. False skips all playback and leaves the background loop neither started nor
     * stopped, but the loop keeps ticking every 1000 ms.
     */
    private boolean mSound = false;
    /**
     * Only read in immediate play (trend mode, no smart location, cable not enabled). While true,
     * every tick stops the saved background stream instead of playing it.
     */
    private boolean mSuppressBGSound = false;

    /**
     * At most two streams. Every play uses priority 1, so when both slots are busy a new sound can
     * only start by stopping one that is already playing.
     */
    private SoundPool mSounds = new SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(audioAttributes)
            .build();

    /**
     * A single stream for the background loop, kept apart from mSounds so it never takes one of
     * the two sound slots.
     */
    private SoundPool mBGSounds = new SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(audioAttributes)
            .build();

    /**
     * Id of the most recent sound start, or 0 if that play failed. Each start overwrites the
     * previous id.
     */
    private int mSoundStreamID;

    /**
     * Sound id for the background loop. mBackgroundStreamID holds the stream of its latest play
     * and is the only one stop reaches.
     */
    private int mBackgroundSoundFile;

    private int mBackgroundStreamID;

    /**
     * Sensing gates trend sound 1 when smart location is off. Enabled cable or location turns off
     * the immediate-play block and its background handling.
     */
    private boolean mSmartCableSensing = false;
    private boolean mSmartCableEnabled = false;
    private boolean mSmartLocationEnabled = false;

    /**
     * Selects the trend sound and timer under smart location. Only 1, 2 and 3 have an effect.
     */
    private int mMarkerFound = 0;

    /**
     * Stays null until startSoundLoopHandler runs.
     */
    private Handler SoundLoop = null;

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. Each call starts another chain that reposts itself,
     * and no chain stops on its own.
     */
    private void startSoundLoopHandler() {

        // A new Handler is made on every call. The Runnable reposts through the SoundLoop field
        // rather than a local, so after a second call every running chain posts to the newest
        // Handler.
        SoundLoop = new Handler();
        // The first tick comes mSoundInterval ms after the call, which is 1000 unless changed
        // before the call.
        SoundLoop.postDelayed(new Runnable(){
            // Each run resets mSoundInterval to 1000 before anything else. Any tick where no
            // branch assigns a timer then waits 1000 ms before the next run. That covers mSound
            // false, trendDelayDisplay true, mMarkerFound outside 1 to 3, and the smart cable
            // being enabled but not sensing.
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
                                // Only markers 1, 2 and 3 select a sound, each paired with its own
                                // trend type and timer. Any other value, including the default 0,
                                // plays nothing and leaves the interval at 1000 ms.
                                if (mMarkerFound == 1) {
                                    // The interval is set before the code is checked, so a type
                                    // code that matches nothing still uses mSound1Timer.
                                    mSoundInterval = mSound1Timer;
                                    // The type codes are 1 to 14 (Heart), 31 to 34 (HeartPeds),
                                    // 126 to 133 (Lungs), 151 to 153 (LungsPeds), 201 (Abdominal)
                                    // and 241 (Vascular). Codes between these ranges match no
                                    // branch and play nothing. The checks are separate ifs, but no
                                    // two share a code, so at most one sound starts. The same
                                    // table appears in five places; a code added to one must be
                                    // added to all five to behave the same in every mode.
                                    if (trendSound1Type == 1) {
                                        // The arguments are left and right volume 1, priority 1,
                                        // loop 0 (play once) and rate 1.0. play returns 0 when it
                                        // fails, and that 0 is what gets stored.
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
                                    // Marker 2 uses its own timer, and it is set before the code
                                    // is checked.
                                    mSoundInterval = mSound2Timer;
                                    // Same code table as trendSound1Type above, read from
                                    // trendSound2Type.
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
                                    // Marker 3 uses its own timer, and it is set before the code
                                    // is checked.
                                    mSoundInterval = mSound3Timer;
                                    // Same code table as trendSound1Type above, read from
                                    // trendSound3Type.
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
                                // Playback here depends on mSmartCableSensing alone;
                                // mSmartCableEnabled is not checked for this block.
                                mSoundInterval = mSound1Timer; //Interval of timer 1 is used
                                // Same code table as the smart-location branch, read from
                                // trendSound1Type.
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

                            // Inside this else, mSmartLocationEnabled is already false, so only
                            // mSmartCableEnabled decides here. This block does not depend on the
                            // one above. With mSmartCableSensing true and the cable not enabled,
                            // both blocks run in one tick and trend sound 1 is started twice.
                            if (!mSmartCableEnabled && !mSmartLocationEnabled) {
                                //Immediate Play Settings
                                //Does the User want to hear the background sound
                                if (!mSuppressBGSound) {
                                    // A loop value of -1 repeats the background until it is
                                    // stopped, here at 0.3 volume on both channels. This play runs
                                    // on every immediate-play tick. mBGSounds allows only one
                                    // stream, so at most one background loop sounds at a time.
                                    mBackgroundStreamID = mBGSounds.play(mBackgroundSoundFile, 0.3f, 0.3f, 1, -1, 1.0f);
                                } else {
                                    // This stops only the stream id saved by the latest play
                                    // above.
                                    mBGSounds.stop(mBackgroundStreamID);
                                }
                                // autoResume only resumes streams that autoPause paused. It runs
                                // on every immediate-play tick, in both the play and the suppress
                                // case.
                                mBGSounds.autoResume();
                                // Same timer as the sensing block above, so if both blocks run in
                                // one tick the interval ends up the same.
                                mSoundInterval = mSound1Timer; //Interval of timer 1 is used
                                // Same code table again. Here it runs after the background
                                // handling in the same tick.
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
                        // Plain mode ignores the smart cable, smart location and background
                        // settings. Only mSound1Type and mSound1Timer matter here.
                        mSoundInterval = mSound1Timer;
                        // Same code table as trendSound1Type above, read from mSound1Type.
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
                // The delay is read after this tick's branches have run, so the timer picked in
                // this tick sets the gap to the next one. For example, with marker 2 found and
                // mSound2Timer at 1500, the next run comes 1500 ms later. Handler treats a
                // negative delay as 0, so a timer of 0 or less reposts at once with no pause
                // between ticks.
                SoundLoop.postDelayed(this, mSoundInterval);
            }
        }, mSoundInterval);
    }
}
