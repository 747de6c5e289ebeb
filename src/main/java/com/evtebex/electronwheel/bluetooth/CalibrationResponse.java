/*
 * Parses a calibration reply string from the wheel into a response type, a pass flag and a mode,
 * then picks the next calibration step from that reply and the step that asked for it. from reads
 * fixed character positions: the type at index 3, pass or fail at index 4, and, only on a pass,
 * the mode at index 5, or at index 13 when index 5 holds the started marker. nextStep is a table
 * over response type and previous step. Its status-check branches can ask for repeated checks,
 * counted in a static counter that every instance shares. mode() and toString render the parsed
 * fields for the log messages.
 */
package com.evtebex.electronwheel.bluetooth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public class CalibrationResponse {

    /**
     * True only when the character at index 4 is 'P'.
     */
    public final boolean didPass;
    /**
     * Character from index 5, or from index 13 when index 5 was 'N'; set to 'U' whenever the reply
     * did not pass.
     */
    private final char mode;
    private final char sts;
    private final char responseType;
    /**
     * Shared by every instance. The retry branches in nextStep count against
     * MAX_CALIBRATIO_CHECK_REQUEST_COUNT; a new calibration and a confirmed start begin it at 0.
     */
    private static int retryStatusCount = 0;
    /**
     * True when index 5 held 'N'; mode then comes from the later position.
     */
    private final boolean didStart;
    public boolean didStart() {
        return didStart;
    }
    private CalibrationResponse(char responseType, char mode, char sts, boolean didStart) {
        this.mode = mode;
        this.sts = sts;
        this.didPass = sts == PASS_VALUE;
        this.responseType = responseType;
        this.didStart = didStart;
    }


    // Calibration will start if mode == 'N'
    private static final char MODE_UNKNOWN = 'U';
    private static final char RESPONSE_TYPE_CHECK_WHEEL_CALIBRATION_STATUS = '0';
    private static final char RESPONSE_TYPE_START_CALIBRATION = '1';
    private static final char RESPONSE_TYPE_STOP_CALIBRATION = '2';
    private static final char RESPONSE_TYPE_CANCEL_CALIBRATION = '5';
    private static final char MODE_STARTED = 'N'; // Calibration will begin...
    private static final char MODE_NORMAL = '0';
    private static final char MODE_TEST = 'T';
    private static final char MODE_CAL1 = '1';
    private static final char MODE_CAL2 = '2';
    private static char PASS_VALUE = 'P';
    private static final int CALIBRATION_STATUS_INDEX = 5;
    private static final int MAX_CALIBRATIO_CHECK_REQUEST_COUNT = 2;
    private static final int PASS_FAIL_INDEX = 4;
    private static final int RESPONSE_TYPE_INDEX = 3;

    /**
     * 1 + 5 + 7 = 13, the position of the real mode in a reply whose index 5 is the started
     * marker.
     */
    private static final int CALIBRATION_STATUS_INDEX_ALT = 1 + CALIBRATION_STATUS_INDEX + 7;

    private static final String TAG = CalibrationResponse.class.getSimpleName();

    /**
     * The length is never checked, so a reply shorter than 5 characters throws
     * StringIndexOutOfBoundsException, as does a started reply shorter than 14. A missing "ARC"
     * prefix is only logged and parsing goes on.
     */
    static @NonNull CalibrationResponse from(@NonNull String response) {
        if (!response.startsWith("ARC")) {
            Log.e(TAG, "Invalid response!");
        }
        char responseType  = response.charAt(RESPONSE_TYPE_INDEX);
        char sts  = response.charAt(PASS_FAIL_INDEX); // TODO: make safe, check index
        // Example: "ARC0P0" gives type '0', status 'P' and mode '0' (normal), while "ARC0F" gives
        // mode 'U' without reading index 5.
        char mode = sts == PASS_VALUE ? response.charAt(CALIBRATION_STATUS_INDEX) : MODE_UNKNOWN;
        boolean didStart = mode == MODE_STARTED;
        if (didStart) {
            // Example: for "ARC1PN" followed by eight more characters, index 13 supplies the mode
            // and didStart stays true.
            mode = response.charAt(CALIBRATION_STATUS_INDEX_ALT);
        } else if (sts != PASS_VALUE) {
            Log.e(TAG, "Invalid response: " + response);
        }
        return new CalibrationResponse(responseType, mode, sts, didStart);
    }
    private boolean isNormalMode() {
        return mode == MODE_NORMAL;
    }

    private boolean isCal1() {
        return mode == MODE_CAL1;
    }
    private boolean isCal2() {
        return mode == MODE_CAL2;
    }
    /**
     * Turns the mode character into a label for logs; any character not listed yields
     * "UNDEFINED!".
     */
    public @NonNull String mode() {
        switch (mode) {
            case MODE_NORMAL:
                return "Normal";
            case MODE_CAL1:
                return "CAL 1";
            case MODE_CAL2:
                return "CAL 2";
            case MODE_TEST:
                return "TEST";
            case MODE_STARTED:
                return "special-mode-started";
            case MODE_UNKNOWN:
                return "UNKNOWN";
        }
        return "UNDEFINED!";
    }
    /**
     * Only the status-check replies look at prevStep in detail; start, stop and cancel replies
     * depend on didPass alone. A null prevStep gets past the first check, and for a status reply
     * it ends in CALIBRATION_NOT_NORMAL through the final else.
     */
    public EwBleDevice.CalibrationStep nextStep(@Nullable EwBleDevice.CalibrationStep prevStep) {
        EwBleDevice.CalibrationStep retval = EwBleDevice.CalibrationStep.NONE;
        // NONE and COMPLETED_WITH_SUCCESS end the sequence whatever the reply says.
        if (prevStep == EwBleDevice.CalibrationStep.NONE || prevStep == EwBleDevice.CalibrationStep.COMPLETED_WITH_SUCCESS) {
            Log.i(TAG, "Calibration step was none, we're done!");
            return EwBleDevice.CalibrationStep.NONE;
        }
        switch (responseType) {
            case RESPONSE_TYPE_CHECK_WHEEL_CALIBRATION_STATUS:
                // Before starting, the wheel must pass and report normal mode. The counter is
                // reset here so that later retries start from 0.
                if (prevStep == EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START) {
                    retryStatusCount = 0;
                    retval = isNormalMode() && didPass ? EwBleDevice.CalibrationStep.REQUEST_START : EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
                } else if (prevStep == EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START) {
                    // After a start, the wheel must pass and report CAL1 before calibration counts
                    // as running.
                    if (didPass && isCal1()) {
                        retryStatusCount = 0;
                        retval = EwBleDevice.CalibrationStep.CALIBRATION_STARTED; // Waiting for pass/fail
                    } else {
                        // Trace: a count of 0 becomes 1 and a retry, 1 becomes 2 and a retry, and
                        // at 2 the step is CALIBRATION_NOT_NORMAL, so the third failing reply ends
                        // the run.
                        if (retryStatusCount < MAX_CALIBRATIO_CHECK_REQUEST_COUNT) {
                            retryStatusCount++;
                            retval = EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START;
                            Log.e(TAG, "Expected cal1, trying again: " + toString());

                        } else {
                            retval = EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
                            Log.e(TAG, "Expected cal1, not normal: " + toString());
                        }
                    }
                } else if (prevStep == EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP) {
                    // Status after stopping
                    if (didPass && (isNormalMode() || isCal2())) {
                        retval = EwBleDevice.CalibrationStep.COMPLETED_WITH_SUCCESS;

                        Log.i(TAG, "Calibration completed with success!");
                    } else {
                        // Continues from whatever value the earlier branches left, which is 0
                        // after a confirmed CAL1. A success here does not reset it.
                        if (retryStatusCount < MAX_CALIBRATIO_CHECK_REQUEST_COUNT) {
                            retryStatusCount++;
                            retval = EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP;
                            Log.e(TAG, "Expected cal2 or normal, trying again: " + toString());

                        } else {
                            retval = EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
                            Log.e(TAG, "Expected cal2 or normal, not normal: " + toString());
                        }
                    }

                } else if (prevStep == EwBleDevice.CalibrationStep.NONE) {
                    Log.d(TAG, "Check wheel status with step NONE?");
                    retval = EwBleDevice.CalibrationStep.NONE;
                } else {
                    // Any other previous step, including null, is treated as a failed calibration.
                    Log.e(TAG, "(Pass-Fail) retry status count: " + retryStatusCount + ", mode: " + toString() + ", prevStep: " + prevStep);
                    retval = EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
                }
                break;
            // A passed start is followed by a status check to confirm CAL1.
            case RESPONSE_TYPE_START_CALIBRATION:
                if (didPass) {
                    retval = EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START;
                } else {
                    retval = EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
                    Log.e(TAG, "Encountered error - can't start calibration, wheel not normal: " + toString());
                }
                break;
            // A passed stop is followed by a status check that expects CAL2 or normal mode.
            case RESPONSE_TYPE_STOP_CALIBRATION:
                if (didPass) {
                    Log.i(TAG, "Calibration competed - checking wheel status.");
                    retval = EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP;
                } else {
                    retval = EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
                    Log.e(TAG, "Error stopping calibration on success. mode: " + toString());
                }
                break;
            // A passed cancel loops back to the status check done before a start.
            case RESPONSE_TYPE_CANCEL_CALIBRATION:
                if (didPass) {
                    retval = EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START; // Force a check status
                } else {
                    retval = EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
                    Log.e(TAG, "Error, cancel request unexpected: " + toString());
                }
                break;
            // This also catches the reply to APC3, since type '3' has no case here.
            default:
                Log.e(TAG, "Unknown, response type: " + responseType + ", " + toString());
                retval = EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
                break;
        }
        return retval;
    }
    @Override
    public String toString() {
        // Each part opens a quote that the join below closes with "', ".
        String pr_sts_mode_str = "mode_str: '" + mode();
        String pr_sts_mode = "mode: '" + mode;
        String pr_sts = "sts : '" + sts;
        String pr_did_sts_pass = "didPass : '" + didPass;
        String pr_did_sts_started = "didStart : '" + didStart;


        return "[" + pr_sts_mode_str + "', " +
                pr_sts_mode + "', " +
                pr_sts + "', " +
                pr_did_sts_pass + "', " +
                pr_did_sts_started + "', ]";
    }


}
