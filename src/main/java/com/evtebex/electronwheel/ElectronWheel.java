/*
 * Abstract wheel model that turns raw telemetry into rider-facing values. Subclasses supply the
 * wheel commands, and readings arrive through the protected updateMetrics. The getters then derive
 * speed, trip distance, incline and assist level from the stored fields. Trip figures rest on a
 * revolution baseline: resetTripStats clears it and restarts the trip clock, and the next
 * updateMetrics call captures the current revolution count as the new start. Connection state
 * lives in mCurrentState, which isOperational and isDisconnected read.
 */
package com.evtebex.electronwheel;

import android.util.Log;

import com.evtebex.electronwheel.bluetooth.EWBleCommand;
import com.evtebex.electronwheel.util.AppEventLogger;

import java.io.InputStream;

import org.apache.log4j.Logger;

public abstract class ElectronWheel {
    /**
     * Raw assist codes as stored in mAssistLevel. getAssistLevel maps each one back to an
     * ASSIST_LEVEL, and any other value, including the -1 unknown code, becomes UNKNOWN.
     */
    protected static final int ASSIST_LEVEL_CODE_OFF = -128;
    protected static final int ASSIST_LEVEL_CODE_ECO = -127;
    protected static final int ASSIST_LEVEL_CODE_NORMAL = 0;
    protected static final int ASSIST_LEVEL_CODE_LOW = -5;
    protected static final int ASSIST_LEVEL_CODE_HIGH = 5;
    protected static final int ASSIST_LEVEL_CODE_UNKNOWN = -1;
    protected static final int BATTERY_LEVEL_CODE_UNKNOWN = -1;
    protected static final int MODE_NORMAL_1 = 2;
    protected static final int MODE_NORMAL_2 = 3;
    protected static final int PEDAL_INSIDE_CODE = 0;
    protected static final int PEDAL_OUTSIDE_CODE = 1;
    protected static final int OTA_CMD_FLUSH_0 = 0;
    protected static final int OTA_CMD_FLUSH_1 = 1;
    protected static final int OTA_CMD_RESET_PWR = 2;
    protected static final int OTA_CMD_REBOOT_BOARD = 3;
    protected static final int OTA_CMD_FLASH_ON = 4;
    private static final String TAG = ElectronWheel.class.getSimpleName();
    private static final Logger log = AppEventLogger.getLogger(TAG);
    protected final double CALIBRATION_TRIP_DISTANCE_NEEDED = 200;
    /**
     * Distance and speed both scale linearly with this radius. setWheeelDiameter replaces it with
     * half the given diameter.
     */
    protected double wheelRadius = 0.32;
    protected DEVICE_STATE mCurrentState = DEVICE_STATE.DISCONNECTED;
    protected String mWheelModelNumber;
    public long tripStartTime;
    protected int mInstantPower;
    /**
     * Stays at -1 until a reading is written, so getBatteryLevel reports -1 while the level is
     * unknown.
     */
    protected int mBatteryLevel = BATTERY_LEVEL_CODE_UNKNOWN;
    protected int mInclineAngle;
    public String unlockCode = "";
    public boolean unlockCodeIsValid = false;
    protected String mFirmwareVersion = "";
    protected String mSerialNumber = "";
    protected int mPedalLocation = PEDAL_INSIDE_CODE;
    public int mWheelOpMode = 0;
    protected int mAssistLevel = ASSIST_LEVEL_CODE_UNKNOWN;
    /**
     * Holds the raw speed argument from updateMetrics. A value of 0 means no usable timing, and
     * getCurrentSpeed then reports 0.
     */
    protected int mTimePerRevolution = 0;
    public int firmwareUpdateProgress = 0;
    // Data related to the trip
    // The remote wheel provides us with a current count of revolutions, rather than something
    // we can do math on, so to determine trip distance we'll need to store the current number
    // of revolutions when the trip begins.
    protected int revolutionsOnTripStart = 0;
    protected int mLastRevolutionsUpdate = 0;
    /**
     * False until the first updateMetrics call after construction or a reset, which then latches
     * the baseline.
     */
    protected boolean mRevolutionsOnTripStartSet = false;
    protected boolean mWheelInMotion = false;

    public ElectronWheel() {
    }

    public abstract void beginTripRecording();

    public abstract void stopTripRecording();

    public abstract void startCalibration(EWBleCommand.EwCommandWriteListener callbackListener);

    public abstract void stopCalibration(EWBleCommand.EwCommandWriteListener callbackListener);

    public abstract void cancelCalibration(EWBleCommand.EwCommandWriteListener callbackListener);

    public abstract void setAssistlevel(ASSIST_LEVEL assistlevel);

    public abstract void setPedalLocation(PEDAL_LOCATION pedalloc);

    public abstract void unlockWheel(String code);

    public abstract void executeFirmwareUpgrade(InputStream lpc_file, InputStream ble_file, int current_build, int numTries);

    // Resets the trip time and distance calculations.
    public void resetTripStats() {
        log.debug("Trip stats reset");
        mTimePerRevolution = 0;
        mWheelInMotion = false;
        // Clearing the flag makes the next updateMetrics call record the wheel's current count as
        // the new baseline. Until then both counters are 0, so getTripDistance returns 0.
        mRevolutionsOnTripStartSet = false;
        revolutionsOnTripStart = 0;
        mLastRevolutionsUpdate = 0;
        tripStartTime = System.currentTimeMillis();
        Log.i(TAG, "Reset trip stats, tripStartTime = 0");
    }

    public double getTripDistance() {
        // Counts one circumference per revolution since the baseline: with radius 0.32, 100
        // revolutions give 2 × π × 0.32 × 100 ≈ 201.1.
        double tripDistance = 2 * Math.PI * wheelRadius * (mLastRevolutionsUpdate - revolutionsOnTripStart);
        Log.v(TAG, "getTripDistance(): " + tripDistance);
        return tripDistance;
    }

    public double getCurrentSpeed() {
        double calculated = 0;

        // Both guards keep a stopped wheel or a zero timing out of the division.
        if (mWheelInMotion && mTimePerRevolution != 0) {
            // Circumfrence (2 * pi * radius) * 3.6 (for km/h), then divide by the time it took for an entire rotation
            calculated = (2 * Math.PI * wheelRadius * 3.6) / (mTimePerRevolution * 0.00000001);

            // The raw timing is scaled by 1e-8 before dividing, and with radius 0.32 the numerator
            // is about 7.238. A timing of 50,000,000 gives 7.238 / 0.5 ≈ 14.5, while any timing
            // below roughly 7,238,000 exceeds 100 and is dropped here.
            if (calculated > 100) {
                // We've somehow overflowed/underflowed. Flush this and return a current value of zero.
                calculated = 0;
            }
        }

        return calculated;
    }

    public ASSIST_LEVEL getAssistLevel() {
        ASSIST_LEVEL level;

        // Compares against each code in turn. An unmatched code, including the initial -1, logs an
        // error and yields UNKNOWN.
        if (mAssistLevel == ASSIST_LEVEL_CODE_OFF) {
            level = ASSIST_LEVEL.OFF;
        } else if (mAssistLevel == ASSIST_LEVEL_CODE_ECO) {
            level = ASSIST_LEVEL.ECO;
        } else if (mAssistLevel == ASSIST_LEVEL_CODE_LOW) {
            level = ASSIST_LEVEL.LOW;
        } else if (mAssistLevel == ASSIST_LEVEL_CODE_NORMAL) {
            level = ASSIST_LEVEL.NORMAL;
        } else if (mAssistLevel == ASSIST_LEVEL_CODE_HIGH) {
            level = ASSIST_LEVEL.HIGH;
        } else {
            log.error("Unknown assist level!");
            level = ASSIST_LEVEL.UNKNOWN;
        }

        return level;
    }

    public int getAssistLevelValue() {
        // Going through the enum means any unrecognized raw code comes back as -1 rather than as
        // itself.
        return getAssistLevel().getValue();
    }

    public PEDAL_LOCATION getPedalPosition() {
        // Only code 0 means inside; every other value reads as outside.
        return mPedalLocation == PEDAL_INSIDE_CODE ? PEDAL_LOCATION.INSIDE : PEDAL_LOCATION.OUTSIDE;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public int getCurrentIncline() {
        // Readings beyond ±200 are reported as 0. The rest are scaled by 0.1 and truncated toward
        // zero, so 57 gives 5 and -57 gives -5.
        if (Math.abs(mInclineAngle) > 200) {
            return 0;
        }
        return (int) (mInclineAngle * 0.1);
    }

    public double getTripDuration() {
        long currentTripTime = System.currentTimeMillis();
        // Converts milliseconds since tripStartTime to seconds, so 90,500 ms gives 90.5.
        double duration = (currentTripTime - tripStartTime) / (double) 1000;

        // If duration is negative... well, I'll ignore that problem, I guess?
        return duration;
    }

    public boolean isInNormalMode() {
        return mWheelOpMode == MODE_NORMAL_1 || mWheelOpMode == MODE_NORMAL_2;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public BoardVersion getFirmwareNumber() {
        return new BoardVersion(mFirmwareVersion);
    }

    public int getFirmwareUpgradeProgress() {
        return firmwareUpdateProgress;
    }

    protected void setWheeelDiameter(double diameter) {
        // We need wheel radius to calculate values like distance traveled.
        wheelRadius = diameter / 2;
    }

    protected void updateMetrics(int speed, int inclineAngle, int revolutionsSinceBoot, int instantPower) {
        Log.v(TAG, String.format("Metric update: %d, %d, %d, %d", speed, inclineAngle, revolutionsSinceBoot, instantPower));

        mInclineAngle = inclineAngle;
        mLastRevolutionsUpdate = revolutionsSinceBoot;
        mInstantPower = instantPower;
        // Stores the speed argument as the per-revolution timing that getCurrentSpeed divides by.
        // A negative value marks the wheel as stopped and is clamped to 0.
        mTimePerRevolution = speed;

        if (mTimePerRevolution < 0) {
            mTimePerRevolution = 0;
            mWheelInMotion = false;
        } else {
            mWheelInMotion = true;
        }

        // Update the number of revolutions as the base number that we'll rely on for the duration
        // of our trip.
        if (!mRevolutionsOnTripStartSet) {
            // Only the first update after a reset sets the baseline. Later updates leave it fixed,
            // so the distance keeps growing.
            mRevolutionsOnTripStartSet = true;
            revolutionsOnTripStart = revolutionsSinceBoot;
        }
    }

    public boolean isOperational() {
        return mCurrentState == DEVICE_STATE.OPERATIONAL;
    }

    public boolean isDisconnected() {
        return mCurrentState == DEVICE_STATE.DISCONNECTED;
    }

    public enum DEVICE_STATE {
        DISCONNECTED,
        CONNECTING,
        INITIALIZING,
        OPERATIONAL,
        CALIBRATING,
        DISCONNECTING,
        UPGRADING_FIRMWARE,
        $UNKNOWN
    }

    public enum ASSIST_LEVEL {
        OFF(ASSIST_LEVEL_CODE_OFF),
        ECO(ASSIST_LEVEL_CODE_ECO),
        LOW(ASSIST_LEVEL_CODE_LOW),
        NORMAL(ASSIST_LEVEL_CODE_NORMAL),
        HIGH(ASSIST_LEVEL_CODE_HIGH),
        UNKNOWN(ASSIST_LEVEL_CODE_UNKNOWN);
        private final int value;

        ASSIST_LEVEL(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PEDAL_LOCATION {
        INSIDE,
        OUTSIDE
    }

    /**
     * Holds two version numbers, lpcVer and bleVer, given directly or parsed from a version
     * string.
     */
    public static class BoardVersion {
        public final int lpcVer;
        public final int bleVer;

        public BoardVersion(int lpc, int ble) {
            lpcVer = lpc;
            bleVer = ble;
        }

        public BoardVersion(String semantic) {
            // Splitting on 'B' or 'A' must leave exactly three parts, so "B12A34" yields "", "12"
            // and "34", giving bleVer 12 and lpcVer 34. Any other shape, or a string containing
            // "____", sets both to 0, including the initial empty mFirmwareVersion. Non-numeric
            // parts make parseInt throw NumberFormatException.
            String[] parts = semantic.split("[BA]");
            if (parts.length == 3 && !semantic.contains("____")) {
                lpcVer = Integer.parseInt(parts[2]);
                bleVer = Integer.parseInt(parts[1]);
            } else {
                lpcVer = 0;
                bleVer = 0;
            }
        }

        public boolean isNewerThan(BoardVersion other) {
            // True when either number is higher, even if the other is lower: lpc 5, ble 1 against
            // lpc 4, ble 9 counts as newer.
            return (other.lpcVer < this.lpcVer) || (other.bleVer < this.bleVer);
        }
    }
}
