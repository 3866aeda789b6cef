/*
 * Collects sensor readings that arrive as Android Bundles or direct calls, keeps the latest
 * reading of each kind in public fields, and appends histories to fixed-size ring buffers for
 * plotting. messageUpdateHeartrate and messageUpdatePRV first set the scalar fields, then call
 * storeValues and storeBleValues, which copy those scalars into the buffers. Only the PRV path
 * supplies a non-negative PPI, and that PPI drives the median-difference, autoregressive-spectrum
 * and Poincaré buffers. Each ring buffer has its own index, which is advanced before the write, so
 * the index always names the newest slot. clearArrays resets every buffer to its fill value and
 * every index to zero.
 */
package com.telbevex.as70xx;

import android.os.Bundle;

import java.util.Arrays;

/**
 * Class storing data.
 * <p>
 * This class is a small class to store values of different type, process them
 * and return them for plotting.
 *
 */
public class DataStorage {
    // array lengths
    public final int hrmlength     = 12000;
    /**
     * PRV window of 20 PPIs; mDiffPPIs holds one entry per PRV slot, so DIFF_CHUNKS has the same
     * value.
     */
    public final int prvlength     = 20;
    public final int DIFF_CHUNKS   = prvlength;
    public final int poincarelength= 50;
    public final int spo2length    = 12000;
    public final int autoregressionlength = 12000;
    public final int ecglength     = 30000;

    // arrays
    float[] mHeartrate = new float[hrmlength];
    /**
     * mHeartrate, mRawValues and mPPIs share hrmIndex, and mBleHeartrate and mBlePPIs share
     * hrmBleIndex, so entries at one index come from the same update. mFreqResponse is only set by
     * the autoregression step and stays null until then.
     */
    float[] mBleHeartrate = new float[hrmlength];
    int[] mRawValues = new int[hrmlength];
    int[] mEcgValues = new int[ecglength];
    int[] mPPIs = new int[hrmlength];
    int[] mBlePPIs = new int[hrmlength];
    int[] mPRVPPIs = new int[prvlength];
    int[] mDiffPPIs = new int[prvlength];
    double[] mAutoregPPIs = new double[autoregressionlength];
    int[] mPoincarePPIs = new int[poincarelength];
    float[] mSpo2 = new float[spo2length];
    int[] mRedADCvalues = new int[spo2length];
    int[] mIrADCvalues = new int[spo2length];
    int[] mPPI_spo2s = new int[spo2length];
    double[] mFreqResponse;

    // indexes
    int hrmIndex = 0;
    /**
     * Each index points at the most recently written slot. firstAutoregTime holds the wall-clock
     * millis of the PPI that started the current autoregression fill.
     */
    int ecgIndex = 0;
    int hrmBleIndex = 0;
    int prvppiIndex = 0;
    int autoRegPpiIndex = 0;
    long firstAutoregTime = 0;
    int poincareIndex = 0;
    int spo2Index = 0;

    // last single values
    public int heartrateValue = 0;
    public int heartrateBleValue = 0;
    /**
     * -1 means no RR interval since the last BLE store, and currentPpiValue uses -1 to mean no PPI
     * for the current sample.
     */
    public int rrIntervalBleValue = -1;
    public int adcValue;
    public int ecgValue;
    public int tiaValue;
    public int lastPpiValue = 0;
    public int currentPpiValue = -1;
    /**
     * Passed to AutoRegression as the frequency step, the upper frequency of the response and the
     * coefficient count.
     */
    public double autoRegResolution = 0.01;
    public double autoRegMaxFreq = 0.25;
    public int autoRegNumCoeff = 20;
    public float ledcurrentValue;
    public float devCurrentValue;
    public int signalqualityValue = 255;
    public boolean hrmdataError;
    public boolean hrvdataError;
    public int peakValue = 0;
    public int skinResistanceValue = -1;
    public int skinTemperatureValue = -1;
    public int scaleRawValue = 1;
    public int scaleEcgValue = 1;
    public String sdkVersion;

    // booleans
    boolean rawmode = true;
    boolean ecgMode = true;

    private int state;
    private int mode;
    private int device;

    int median;


    /**
     * Buffers start at their fill values, and mode and device get their starting numbers here.
     */
    public DataStorage(){
        clearArrays();
        mode = 2;
        device = 1;
    }

    public float[] getHeartrates(){
        return mHeartrate;
    }
    public float[] getBleHeartrates(){
        return mBleHeartrate;
    }
    public int[] getRawValues(){
        return mRawValues;
    }

    public int[] getEcgValues() {
        return mEcgValues;
    }

    public int[] getPPIs(){
        return mPPIs;
    }
    public int[] getBlePPIs(){
        return mBlePPIs;
    }
    public int[] getPRVPPIs(){
        return mPRVPPIs;
    }

    public int[] getDiffPPIs(){
        return mDiffPPIs;
    }

    public int[] getPoincarePPIs(){
        return mPoincarePPIs;
    }

    public float[] getSpo2Values(){
        return mSpo2;
    }

    public double[] getAutoregs() { return mAutoregPPIs; }
    public double[] getFreqResponse() {return mFreqResponse; }

    public int[] getRedADCvalues() { return mRedADCvalues; }
    public int[] getIrADCvalues() { return mIrADCvalues; }
    public int[] getPPI_spo2s() { return mPPI_spo2s; }

    public void setRawmode(boolean newRawmode){
        rawmode = newRawmode;
    }

    public boolean getRawmode(){
        return rawmode;
    }

    public void setEcgMode(boolean newEcgMode){
        ecgMode = newEcgMode;
    }
    public boolean getEcgMode() {return ecgMode; }

    protected int getEcgIndex(){
        return ecgIndex;
    }

    public void updateMode(int newMode){
        mode = newMode;
    }

    public int getMode() { return mode; }

    public int getState() { return state; }

    public int getMedian() { return median; }

    protected int getHrmIndex(){
        return hrmIndex;
    }

    protected int getHrmBleIndex(){
        return hrmBleIndex;
    }
    protected int getPrvppiIndex(){
        return prvppiIndex;
    }
    protected int getAutoRegPpiIndex() {return autoRegPpiIndex;}
    protected int getPoincareIndex(){
        return poincareIndex;
    }
    protected int getSpo2Index(){
        return spo2Index;
    }
    /**
     * Empty Poincaré slots hold -1, so the max stays -1 until a PPI arrives. The min skips those
     * slots and returns Integer.MAX_VALUE while no positive PPI is stored.
     */
    protected int getMaxPoincarePPI(){return maxInt(mPoincarePPIs);}
    protected int getMinPoincarePPI(){return minIntAboveZero(mPoincarePPIs);}
    public int getDevice(){return device;}
    public void setDevice(int device) {this.device = device;}

    // clear all from array
    protected void clearArrays(){
        // -1 marks unused rate, PPI and SpO2 slots so that readers can skip them, and difference
        // and autoregression data start at 0. With the indexes back at 0, the next store writes
        // slot 1 and the autoregression restarts its time base.
        Arrays.fill(mHeartrate,-1.0f);
        Arrays.fill(mBleHeartrate,-1.0f);
        Arrays.fill(mRawValues,123456);
        Arrays.fill(mEcgValues,-123456);
        Arrays.fill(mPPIs,-1);
        Arrays.fill(mBlePPIs,-1);
        Arrays.fill(mPRVPPIs,-1);
        Arrays.fill(mDiffPPIs,0);
        Arrays.fill(mPoincarePPIs,-1);
        Arrays.fill(mSpo2,-1.0f);
        Arrays.fill(mAutoregPPIs,0.0);
        mFreqResponse = null;
        Arrays.fill(mRedADCvalues, 0);
        Arrays.fill(mIrADCvalues, 0);
        Arrays.fill(mPPI_spo2s, 0);
        median = 0;
        hrmIndex = 0;
        hrmBleIndex = 0;
        ecgIndex = 0;
        spo2Index = 0;
        prvppiIndex = 0;
        poincareIndex = 0;
        autoRegPpiIndex = 0;
        firstAutoregTime = 0;
    }

    // clear values
    protected void clearValues(){
        // Non-negative readings drop to 0, while negative ones, such as the -1 that the Bundle
        // defaults give for unreported skin values, keep their value.
        if(heartrateValue >= 0)
            heartrateValue = 0;
        adcValue = 0;
        ecgValue = 0;
        tiaValue = 0;
        ledcurrentValue = 0.0f;
        devCurrentValue = 0.0f;
        if(lastPpiValue >= 0)
            lastPpiValue = 0;
        signalqualityValue = 255;
        if(peakValue >= 0)
            peakValue = 0;
        if(skinResistanceValue >= 0)
            skinResistanceValue = 0;
        if(skinTemperatureValue >= 0)
            skinTemperatureValue = 0;
        scaleRawValue = 1;
    }

    /* helper functions */

    // get maximum float from array
    public static float maxFloat(float[] values){
        // An empty array returns the starting value: -Float.MAX_VALUE here, and Float.MAX_VALUE,
        // Integer.MIN_VALUE or Integer.MAX_VALUE in the matching helpers below.
        float mMaximum = -Float.MAX_VALUE;
        for(float value : values) {
            if (value > mMaximum) {
                mMaximum = value;
            }
        }
        return mMaximum;
    }

    // get minimum float from array
    public static float minFloat(float[] values){
        float mMinimum = Float.MAX_VALUE;
        for(float value : values) {
            if (value < mMinimum) {
                mMinimum = value;
            }
        }
        return mMinimum;
    }

    // get maximum int from array
    public static int maxInt(int[] values){
        int mMaximum = Integer.MIN_VALUE;
        for(int value : values) {
            if (value > mMaximum) {
                mMaximum = value;
            }
        }
        return mMaximum;
    }

    // get minimum int from array
    public static int minInt(int[] values){
        int mMinimum = Integer.MAX_VALUE;
        for(int value : values) {
            if (value < mMinimum) {
                mMinimum = value;
            }
        }
        return mMinimum;
    }

    // get minimum int from array larger than zero
    public static int minIntAboveZero(int[] values){
        int mMinimum = Integer.MAX_VALUE;
        for(int value : values) {
            // Zero and negative entries are ignored, so Integer.MAX_VALUE comes back when no entry
            // is positive.
            if ((value < mMinimum) && (value > 0)) {
                mMinimum = value;
            }
        }
        return mMinimum;
    }

    // get the median from an integer array
    private static int median(int[] theInts) {
        // Sorting a copy leaves the ring order untouched, and the -1 empties sort to the front
        // where the loop skips them. Callers must pass at least one non-negative value, which
        // storeValues ensures by storing the PPI first.
        int[] medianints = Arrays.copyOf(theInts, theInts.length);
        Arrays.sort(medianints);

        // Find first non-negative number
        int start;
        for(start = 0; start < medianints.length; start++){

            if(medianints[start] >= 0) break; //found first non-negative number
        }

        // Takes the median of the non-negative tail only. With 17 empties then 800, 820, 900:
        // start 17, length 3, middle 18, result 820. With 18 empties then 800, 820: middle 19,
        // result (800+820)/2 = 810, using integer division.
        int length = medianints.length - start;
        int middle = start + (length / 2);
        if (length % 2 == 0) {
            int left = medianints[middle - 1];
            int right = medianints[middle];
            return (left + right) / 2;
        } else {
            return medianints[middle];
        }

    }

    /* external update commands */

    // update the heartrate values with new information
    protected void messageUpdateHeartrate(Bundle b){
        // Missing keys fall back to the defaults. The raw value is doubled after reading, so the
        // default -1234 is stored as -2468.
        tiaValue = b.getInt("TIAVALUE",0);
        adcValue = b.getInt("RAWVALUE",-1234) * 2;   // double RAW values
        ledcurrentValue = b.getFloat("LEDCURRENTVALUE",0.0f);
        devCurrentValue = b.getFloat("DEVCURRENTVALUE",0.0f);
        heartrateValue = b.getInt("HEARTRATEVALUE",0);

        skinResistanceValue = b.getInt("SKINRESISTANCE",-1);

        skinTemperatureValue = b.getInt("SKINTEMPERATURE",-1);

        signalqualityValue = b.getInt("SIGNALQUALITY",255);

        // Scale Raw and ECG value
        scaleRawValue  = b.getInt("SCALERAWVALUE",1);
        scaleEcgValue = b.getInt("SCALEECGVALUE", 1);
        hrmdataError = b.getBoolean("HRMDATAERROR",false);

        // storeValues reads heartrateValue and adcValue, so every field must be set first.
        // currentPpiValue is -1 here, so this path writes -1 to mPPIs and skips PRV processing.
        storeValues();

        // internal storing Ble values
        storeBleValues();
    }

    protected void messageUpdateEcg(Bundle b){
        ecgValue = b.getInt("ECGVALUE",0);
        setEcgMode(b.getBoolean("ECGENABLE", false));
        // Advancing before the write, with a wrap at ecglength, keeps the index on the newest
        // sample. ecgValue is cleared to -1 once buffered.
        ecgIndex++;
        if (ecgIndex >= ecglength)
            ecgIndex = 0;
        mEcgValues[ecgIndex] = ecgValue;
        ecgValue = -1;
    }

    // external BLE update interfaces
    
    // update the BLE heartrate (from a Polar sensor)
    protected void updateHeartrate_BLE_Polar(int HeartRateValue){
        // Only sets the scalar. The next storeBleValues appends it, and it repeats in every later
        // sample until replaced.
        heartrateBleValue = HeartRateValue;
    }

    // update the BLE rrinterval (from a Polar sensor)
    protected void updateRrInterval_BLE_Polar(int rrInterval){
        // The next storeBleValues stores it once and resets it to -1. Intervals arriving between
        // two stores overwrite each other.
        rrIntervalBleValue = rrInterval;
    }

    // update the Skinbar stats
    protected void messageUpdateSkinbarValues(Bundle b){
        // Updates the scalars only; nothing is appended to a buffer.
        skinResistanceValue = b.getInt("SKINRESISTANCE",-1);
        skinTemperatureValue = b.getInt("SKINTEMPERATURE",-1);
    }

    // update the PRV data
    protected void messageUpdatePRV(Bundle b){
        // A missing HEARTRATEVALUE gives -1, which clearValues then keeps.
        lastPpiValue = b.getInt("PPI",0);
        peakValue = b.getInt("PEAK",0);
        signalqualityValue = b.getInt("SIGNALQUALITY",255);
        hrvdataError = b.getBoolean("PRVDATAERROR",false);
        heartrateValue = b.getInt("HEARTRATEVALUE",-1);

        // The PPI is visible to storeValues only during this call. It is reset to -1 before
        // storeBleValues, so later heart-rate updates do not record it again.
        currentPpiValue = lastPpiValue;

        // store both the local and Ble data
        storeValues();
        currentPpiValue = -1;
        storeBleValues();
    }

    // update SDK version
    protected void updateSDKVersion(String version){
        sdkVersion = version;
    }

    // update the state
    protected void updateState(int newState){
        state = newState;
    }


    // internal data store functions
    private void storeValues(){

        // add to array
        hrmIndex++;
        // mHeartrate, mRawValues and mPPIs are written at the same slot, so they stay aligned
        // sample by sample.
        if (hrmIndex >= hrmlength)
            hrmIndex = 0;
        mHeartrate[hrmIndex] = heartrateValue;
        mRawValues[hrmIndex] = adcValue;
        mPPIs[hrmIndex] = currentPpiValue;

        // process the data for PRV, autoregressive and poincare
        if(currentPpiValue >= 0) {


            // short term Heart rate variability (last 20 values)
            prvppiIndex++;
            // Ring of the last 20 PPIs, with an index independent of hrmIndex.
            if (prvppiIndex >= prvlength)
                prvppiIndex = 0;
            mPRVPPIs[prvppiIndex] = currentPpiValue;

            // store diff PPI compared to median
            median = median(mPRVPPIs);
            // Each stored PPI minus the median recomputed over the whole window, with empty slots
            // giving 0. Example: median 810 and PPI 780 gives -30.
            for (int i=0; i<prvlength; i++) {
                if (mPRVPPIs[i] >= 0)
                    mDiffPPIs[i] = mPRVPPIs[i] - median;
                else
                    mDiffPPIs[i] = 0;
            }

            // spectral analysis
            if (autoRegPpiIndex == 0) {
                // The first PPI after a reset or a wrap timestamps slot 0 as second zero and moves
                // the index to 1.
                firstAutoregTime = System.currentTimeMillis();
                mAutoregPPIs[autoRegPpiIndex] = currentPpiValue;
                autoRegPpiIndex++;
                if (autoRegPpiIndex >= autoregressionlength)
                    autoRegPpiIndex = 0;
            } else {
                long currentTime = System.currentTimeMillis();
                // The long difference is cast to int before dividing, so 3400 ms becomes 3 whole
                // seconds. If fewer seconds have passed than the index, the loop below does not
                // run and this PPI is not recorded here.
                int timeDiff = (int)(currentTime - firstAutoregTime)/1000;
                // Fills every slot up to the elapsed second with the latest PPI. Example: index 2
                // and 3.4 s elapsed gives timeDiff 3, so slots 2 and 3 get the value and the index
                // ends at 4.
                // Once the last slot is filled the index wraps to 0 and the next PPI starts the
                // time count again.
                while (autoRegPpiIndex <= timeDiff) {
                    mAutoregPPIs[autoRegPpiIndex] = currentPpiValue;
                    autoRegPpiIndex++;
                    if (autoRegPpiIndex >= autoregressionlength) {
                        autoRegPpiIndex = 0;
                        break;
                    }
                }
                // Coefficients are recomputed whenever the index rests on a multiple of 20, and
                // again for each PPI that arrives while it stays there. An exception is swallowed,
                // which leaves mFreqResponse at its previous value, or null before the first
                // success.
                if (autoRegPpiIndex % 20 == 0) {
                    try {
                        double[] arCoefficients = AutoRegression.calculateARCoefficients(mAutoregPPIs, autoRegNumCoeff, true);
                        mFreqResponse = AutoRegression.getFrequencyResponse(arCoefficients, autoRegResolution, autoRegMaxFreq);
                    } catch (Exception e) { }
                }
            }

            // long term heart rate variability: poincare plot
            poincareIndex++;
            // Ring of the 50 most recent PPIs for the Poincaré plot.
            if (poincareIndex >= poincarelength)
                poincareIndex = 0;
            mPoincarePPIs[poincareIndex] = currentPpiValue;
        }
    }

    // store BLE values
    private void storeBleValues(){
        // add to array
        hrmBleIndex++;
        // Both update paths call this right after storeValues, and clearArrays zeroes both
        // indexes, so hrmBleIndex moves in step with hrmIndex.
        if (hrmBleIndex >= hrmlength)
            hrmBleIndex = 0;
        mBleHeartrate[hrmBleIndex] = heartrateBleValue;

        // The heart rate carries forward into every sample, while RR slots hold -1 except at the
        // sample where a new interval arrived.
        mBlePPIs[hrmBleIndex] = rrIntervalBleValue;

        rrIntervalBleValue = -1;
    }

    // external SpO2 update interfaces
    public void storeSpo2Values(float newSpo2, int newRed, int newIR, int newPPI){
        // Four parallel rings share spo2Index, so one index reads a matching set of SpO2, red, IR
        // and PPI values.
        spo2Index++;
        if (spo2Index >= spo2length)
            spo2Index = 0;
        mSpo2[spo2Index] = newSpo2;
        mRedADCvalues[spo2Index] = newRed;
        mIrADCvalues[spo2Index] = newIR;
        mPPI_spo2s[spo2Index] = newPPI;
    }
}
