/*
 * Describes one command to send to the wheel: a command type, an optional unlock code and an
 * optional listener for the write result. getCommand maps the type to its ASCII command string and
 * appends the unlock code for the mode and lock commands. The static factories build the
 * calibration commands without a code. Results are reported through onSuccess and onError, which
 * forward to the listener only when one was given.
 */
package com.evtebex.electronwheel.bluetooth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

public class EWBleCommand {

    /**
     * Each value maps to a command string in getCommand.
     */
    public enum EWCommandType {
        READ_SERIAL, READ_OP_MODE, SET_OP_MODE_NORMAL, SET_OP_MODE_DEMO, SET_WHEEL_LOCKED, SET_WHEEL_UNLOCKED, SET_MASTER_MODE, READ_WHEEL_DIAMETER, READ_WHEEL_PARAMS, RESET_WHEEL,
        CHECK_CALIBRATION, START_CALIBRATION, STOP_CALIBRATION, CANCEL_CALIBRATION, RESET_CALIBRATION, READ_OBS_PARAMS
    }
    private static final String TAG = EWBleCommand.class.getSimpleName();

    /**
     * Receives the outcome of writing one command.
     */
    public interface EwCommandWriteListener {
        void onSuccess();
        void onError(int code, @NonNull String message);
    }

    /**
     * The unlock code appears only when it is neither null nor empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{ ");
        sb.append("command:'" + getCommand() + "'");
        if (!TextUtils.isEmpty(unlockCode)) {
            sb.append(", unlockCode:'" + unlockCode + "'");
        }
        sb.append(" }");
        return sb.toString();
    }

    @NonNull
    private final EWCommandType ewCommandType;
    @Nullable
    private final String unlockCode;
    @Nullable
    private final EwCommandWriteListener listener;

    /**
     * The calibration factories all leave the unlock code null, which their command strings never
     * use.
     */
    public static EWBleCommand checkCalibration(@Nullable EwCommandWriteListener listener) {
        return new EWBleCommand(EWCommandType.CHECK_CALIBRATION, listener);
    }
    public static EWBleCommand startCalibration(@Nullable EwCommandWriteListener listener) {
        return new EWBleCommand(EWCommandType.START_CALIBRATION, listener);
    }

    public static EWBleCommand stopCalibration(@Nullable EwCommandWriteListener listener) {
        return new EWBleCommand(EWCommandType.STOP_CALIBRATION, listener);
    }

    public static EWBleCommand cancelCalibration(@Nullable EwCommandWriteListener listener) {
        return new EWBleCommand(EWCommandType.CANCEL_CALIBRATION, listener);
    }

    public static EWBleCommand forceResetCalibration(@Nullable EwCommandWriteListener listener) {
        return new EWBleCommand(EWCommandType.RESET_CALIBRATION, listener);
    }

    /**
     * Needed for the SET_OP_MODE and SET_WHEEL types, whose command strings end with the code. A
     * null code is appended by string concatenation as the text "null".
     */
    public EWBleCommand(EWCommandType ewCommandType, EwCommandWriteListener listener, String unlockCode) {
        this.ewCommandType = ewCommandType;
        this.listener = listener;
        this.unlockCode = unlockCode;
    }
    /**
     * Meant for types whose command carries no unlock code.
     */
    public EWBleCommand(EWCommandType ewCommandType, EwCommandWriteListener listener) {
        this.ewCommandType = ewCommandType;
        this.listener = listener;
        this.unlockCode = null;
    }


    /**
     * Does nothing when no listener was given; the same holds for onError.
     */
    public void onSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void onError(int code, @NonNull String message) {
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    @NonNull
    public String getCommand() {
        // The calibration codes APC0, APC1, APC2 and APC5 match the response types '0', '1', '2'
        // and '5' that CalibrationResponse handles. A null command type throws
        // NullPointerException at this switch.
        String command = "";
        switch (ewCommandType) {
            case READ_SERIAL:
                command = "APS";
                break;
            case READ_OP_MODE:
                command = "APL4";
                break;
            case READ_OBS_PARAMS:
                command = "APP";
                break;
            case RESET_WHEEL:
                command = "APR";
                break;
            case CHECK_CALIBRATION:
                command = "APC0";
                break;
            case START_CALIBRATION:
                command = "APC1";
                break;
            case STOP_CALIBRATION:
                command = "APC2";
                break;
            case RESET_CALIBRATION:
                command = "APC3";
                break;
            case CANCEL_CALIBRATION:
                command = "APC5";
                break;
            case SET_MASTER_MODE:
                command = "APM";
                break;
            case READ_WHEEL_DIAMETER:
                // These two commands end with a NUL character; the others do not.
                command = "APY\0";
                break;
            case READ_WHEEL_PARAMS:
                command = "APP1\0";
                break;
            case SET_OP_MODE_NORMAL:
                // SET_OP_MODE_NORMAL and SET_WHEEL_UNLOCKED build the same string.
                command = "APL0"+ unlockCode;
                break;
            case SET_OP_MODE_DEMO:
                command = "APL3"+ unlockCode;
                break;
            case SET_WHEEL_LOCKED:
                command = "APL1"+ unlockCode;
                break;
            case SET_WHEEL_UNLOCKED:
                command = "APL0"+ unlockCode;
                break;
            // Every current enum value has a case, so this runs only for a value added without
            // one.
            default:
                Log.e(TAG, "Missing param type!");
                break;
        }

        // Falls back to the wheel-parameter read, so the method never returns an empty string.
        if (command.isEmpty()) {
            command = "APP1\0";
        }
        return command;
    }
}
