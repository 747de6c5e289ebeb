/*
 * Checks how CalibrationResponse turns a wheel's text reply into the next calibration step: each
 * case parses one reply with from and gives nextStep the step whose request drew that reply. The
 * expected steps follow the sequence of status check, start, status, stop and status, ending in
 * COMPLETED_WITH_SUCCESS or CALIBRATION_NOT_NORMAL. One test also relies on a retry count kept
 * between calls, so the order of its calls matters.
 */
package com.evtebex.electronwheel.bluetooth;

import static com.evtebex.electronwheel.bluetooth.EwBleDevice.CalibrationStep.CALIBRATION_NOT_NORMAL;
import static com.evtebex.electronwheel.bluetooth.EwBleDevice.CalibrationStep.CALIBRATION_STARTED;
import static com.evtebex.electronwheel.bluetooth.EwBleDevice.CalibrationStep.COMPLETED_WITH_SUCCESS;
import static com.evtebex.electronwheel.bluetooth.EwBleDevice.CalibrationStep.NONE;
import static com.evtebex.electronwheel.bluetooth.EwBleDevice.CalibrationStep.REQUEST_START;
import static com.evtebex.electronwheel.bluetooth.EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START;
import static com.evtebex.electronwheel.bluetooth.EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP;
import static com.evtebex.electronwheel.bluetooth.EwBleDevice.CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The step each calibration reply leads to. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationResponseTest {
    /**
     * Each call parses a fresh CalibrationResponse, so a count that carries over from one call to
     * the next is held outside the parsed reply.
     */
    static EwBleDevice.CalibrationStep next(String reply, EwBleDevice.CalibrationStep from) {
        return CalibrationResponse.from(reply).nextStep(from);
    }

    @Test
    public void statusRepliesDependOnTheStepThatAsked() {
        // Index 3 names the command being answered (0 for status), index 4 is P for pass, and
        // index 5 is the wheel's calibration mode. ARC0P0 leads to starting when asked before
        // start, to success after stop, and to failure while calibration runs.
        assertEquals(REQUEST_START, next("ARC0P0", REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC0P1", REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START));
        assertEquals(CALIBRATION_STARTED, next("ARC0P1", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START));
        assertEquals(COMPLETED_WITH_SUCCESS, next("ARC0P2", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP));
        assertEquals(COMPLETED_WITH_SUCCESS, next("ARC0P0", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC0P0", CALIBRATION_STARTED));
    }

    @Test
    public void unexpectedStatusAfterStartOrStopAsksAgainTwiceThenGivesUp() {
        // This status reply before start is sent first and its result ignored, because the test
        // expects it to reset the retry count; after that, two unexpected replies repeat the
        // request and the third gives up.
        next("ARC0P0", REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START);
        assertEquals(REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START, next("ARC0P0", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START));
        assertEquals(REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START, next("ARC0P0", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC0P0", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START));
        next("ARC0P0", REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START);
        // Mode T is expected after neither start nor stop, so the same two retries apply.
        assertEquals(REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP, next("ARC0PT", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP));
        assertEquals(REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP, next("ARC0PT", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC0PT", REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP));
    }

    @Test
    public void startStopAndCancelRepliesPassOrFail() {
        // Kinds 1, 2 and 5 answer start, stop and cancel; a pass moves on, and cancel returns to
        // the status check before start. F at index 4 fails any of these kinds, and the unknown
        // kind 9 fails too.
        assertEquals(REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START, next("ARC1P1", REQUEST_START));
        assertEquals(REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP, next("ARC2P2", CALIBRATION_STARTED));
        assertEquals(REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START, next("ARC5P0", CALIBRATION_NOT_NORMAL));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC1F", REQUEST_START));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC2F", CALIBRATION_STARTED));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC5F", CALIBRATION_NOT_NORMAL));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC0F", REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START));
        assertEquals(CALIBRATION_NOT_NORMAL, next("ARC9P0", REQUEST_START));
    }

    @Test
    public void noneAndCompletedEndTheSequence() {
        // These two steps give NONE whatever the reply is, even a passing start.
        assertEquals(NONE, next("ARC0P0", NONE));
        assertEquals(NONE, next("ARC1P1", COMPLETED_WITH_SUCCESS));
    }

    @Test
    public void aStartedReplyCarriesItsModeAtIndex13() {
        // Index 5 holds N here, not a mode digit, yet the reply still counts as started; the mode
        // is CAL followed by the character at index 13, which here is 1.
        CalibrationResponse started = CalibrationResponse.from("ARC0PN00000001");
        assertTrue(started.didStart());
        assertEquals("CAL 1", started.mode());
        assertEquals(CALIBRATION_STARTED, started.nextStep(REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START));
    }
}
