/*
 * Tests each wheel feature from the app's own screens against a WheelStandIn with serial
 * 1234567890, which setUp advertises after a later start. Most tests connect through
 * TestSupport.connectFromSettings, act on a button or dialog and move the main looper on. They
 * then check both sides: the wheel's own fields, such as its assist and pedal codes, connection
 * and received firmware bytes, and the app's AppManager, toasts, texts and icons. The helpers read
 * from main, which each test must set first; click is also used by ServerJobsTest.
 */
package com.evtebex.electronwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WheelStandIn;

/** The wheel jobs, each from the app's own screen, against the stand-in wheel. */
@RunWith(RobolectricTestRunner.class)
public class WheelJobsTest {
    /**
     * The AppManager launchedBefore returned, the one the screens share.
     */
    AppManager appManager;
    WheelStandIn wheel = new WheelStandIn("1234567890");
    /**
     * Set by each test before the helpers that read it.
     */
    MainActivity main;

    @Before
    public void setUp() {
        appManager = TestSupport.launchedBefore();
        wheel.advertise();
    }

    void connectFromSettings() {
        main = TestSupport.connectFromSettings();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // 1500 ms after each click lets the next dialog or the wheel's answer arrive.
        TestSupport.run(1500);
    }

    int drawableOf(int id) {
        // The resource the image view's drawable was created from.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectFromSettingsEndsOperational() {
        connectFromSettings();
        // The first dialog shown is the scan list, whose first entry is the advertised serial.
        ListView list = ShadowDialog.getShownDialogs().get(0).findViewById(R.id.list);
        assertEquals("1234567890", list.getAdapter().getItem(0));
        ElectronWheel connected = appManager.getWheelConnectedTo();
        assertTrue(connected.isOperational());
        assertEquals("1234567890", connected.getSerialNumber());
        // The wheel's name is kept as the last known one.
        assertEquals("1234567890", appManager.getLastKnownWheelName());
        // The connect title switches to its alternate text once connected.
        assertEquals(main.getString(R.string.setting_connect_title_alt),
                ((TextView) main.findViewById(R.id.t_connectTitle)).getText().toString());
    }

    @Test
    public void connectAgainAfterADisconnectEndsOperational() {
        connectFromSettings();
        // Clicking connect while connected asks to disconnect, and b_yes confirms.
        main.findViewById(R.id.b_connect).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.b_yes);
        // Toasts are counted only from the new connection on.
        int toasts = ShadowToast.shownToastCount();
        TestSupport.pickWheel(main, "1234567890");
        assertTrue(appManager.getWheelConnectedTo().isOperational());
        assertEquals(main.getString(R.string.setting_connect_title_alt),
                ((TextView) main.findViewById(R.id.t_connectTitle)).getText().toString());
        // Connected once, and nothing else.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingOneOfTwoWheelsConnectsThatOne() {
        // A second wheel, advertised beside the one setUp advertised.
        WheelStandIn other = new WheelStandIn("9876543210");
        other.advertise();
        main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.run(500);
        // pickWheel walks the list back from its last entry to the named one.
        TestSupport.pickWheel(main, "1234567890");
        assertTrue(wheel.isConnected());
        assertFalse(other.isConnected());
        assertEquals("1234567890", appManager.getWheelConnectedTo().getSerialNumber());
    }

    @Test
    public void splashReconnectsToTheRememberedWheel() {
        Context app = RuntimeEnvironment.getApplication();
        // The remembered wheel that the splash reconnects to.
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .edit().putString("LAST_WHEEL_USED", "1234567890").commit();
        // The phone is also connected to a watch, whose services it has not cached.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).addDevice(BluetoothProfile.GATT,
                BluetoothProfile.STATE_CONNECTED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // peek leaves the intent in the queue for getNextStartedActivity below; the wait ends as
        // soon as the splash starts anything.
        TestSupport.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The host opens the main screen as the splash asks; then the wheel turns.
        main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // 3000 ms for the connection to come up.
        TestSupport.run(3000);
        assertTrue(wheel.isConnected());
        assertTrue(appManager.getWheelConnectedTo().isOperational());
        wheel.speedKmh = 20;
        main.findViewById(R.id.b_dashboard).performClick();
        TestSupport.run(3000);
        // 20 km/h is 12.43 mph, shown as 12 in the US locale.
        assertEquals("12", text(R.id.t_speed_value));
    }

    long activationPrompts() {
        // ShadowDialog keeps every dialog shown in this test; those without a t_title view are
        // skipped, and only the ones titled activation count.
        return ShadowDialog.getShownDialogs().stream().map(shown -> (TextView) shown.findViewById(R.id.t_title))
                .filter(title -> title != null && title.getText().toString().equals("activation")).count();
    }

    @Test
    public void aLostWheelClosesCalibrationAndConnectsAgainOnce() {
        connectFromSettings();
        main.findViewById(R.id.b_calibrate).performClick();
        TestSupport.run(1000);
        // The calibration dialog, opened once 1000 ms have run.
        Dialog calibration = ShadowDialog.getLatestDialog();
        // The wheel drops the link from its own side.
        wheel.dropConnection();
        TestSupport.run(1000);
        // Losing the wheel closes the dialog within 1000 ms.
        assertFalse(calibration.isShowing());
        TestSupport.pickWheel(main, "1234567890");
        assertTrue(appManager.getWheelConnectedTo().isOperational());
        // One activation prompt for each connection.
        assertEquals(2, activationPrompts());
    }

    @Test
    public void disconnectForgetsTheWheel() {
        connectFromSettings();
        main.findViewById(R.id.b_connect).performClick();
        // Confirming the disconnect also clears the remembered wheel name.
        click(ShadowDialog.getLatestDialog(), R.id.b_yes);
        assertFalse(wheel.isConnected());
        assertNull(appManager.getWheelConnectedTo());
        assertNull(appManager.getLastKnownWheelName());
    }

    @Test
    public void assistButtonSetsTheWheelAndTheHighlightFollows() {
        connectFromSettings();
        main.findViewById(R.id.b_assistHigh).performClick();
        TestSupport.run(500);
        // High assist is code 5; the high button shows its on icon and the normal button its off
        // icon.
        assertEquals(5, wheel.assistLevelCode());
        assertEquals(R.drawable.high_on, drawableOf(R.id.b_assistHigh));
        assertEquals(R.drawable.normal_off, drawableOf(R.id.b_assistNormal));
    }

    @Test
    public void pedalButtonSetsTheWheelAndTheHighlightFollows() {
        connectFromSettings();
        main.findViewById(R.id.b_pedalOutside).performClick();
        TestSupport.run(500);
        // Outside is code 1; the outside icon turns on and the inside one off.
        assertEquals(1, wheel.pedalLocationCode());
        assertEquals(R.drawable.outside_on, drawableOf(R.id.b_pedalOutside));
        assertEquals(R.drawable.inside_off, drawableOf(R.id.b_pedalInside));
    }

    @Test
    public void pedalSensorSwitchLightsTheLedFromTheWheel() {
        connectFromSettings();
        // Set before the switch is turned on, so the wheel reports the sensor as detecting.
        wheel.pedalSensorDetecting = true;
        main.findViewById(R.id.pedal_sensor_detect_switch).performClick();
        TestSupport.run(1500);
        // After 1500 ms the LED shows the connected and active state.
        assertEquals(R.drawable.pedal_led_connected_active, drawableOf(R.id.pedal_sensor_led));
    }

    @Test
    public void pedalSensorSwitchWithoutAWheelShowsAToast() {
        main = Robolectric.setupActivity(MainActivity.class);
        // Enabled by hand, as no wheel is connected on this screen.
        main.findViewById(R.id.pedal_sensor_detect_switch).setEnabled(true);
        main.findViewById(R.id.pedal_sensor_detect_switch).performClick();
        // With no wheel connected the click answers with a toast.
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calibrationRunsToSuccessAsTheWheelTurns() {
        connectFromSettings();
        main.findViewById(R.id.b_calibrate).performClick();
        TestSupport.run(1000);
        // 36 km/h is 10 m/s, set after the dialog has opened.
        wheel.speedKmh = 36;
        Dialog calibration = ShadowDialog.getLatestDialog();
        View done = calibration.findViewById(R.id.b_calibrate_done);
        // Done is still disabled at the start of the calibration.
        assertFalse(done.isEnabled());
        TestSupport.run(22000);
        // 22 s at 10 m/s is about 220 m, past the 200 asserted here; by then done is enabled.
        assertTrue(Integer.parseInt(((TextView) calibration.findViewById(R.id.t_distance)).getText().toString()) > 200);
        assertTrue(done.isEnabled());
        done.performClick();
        // 2000 ms for the wheel to answer the finished calibration.
        TestSupport.run(2000);
        assertEquals("Calibration success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calibrationShowsTheDistanceInYardsInTheUS() {
        connectFromSettings();
        main.findViewById(R.id.b_calibrate).performClick();
        TestSupport.run(1000);
        wheel.speedKmh = 36;
        // 10 s at 10 m/s is about 100 m.
        TestSupport.run(10000);
        Dialog calibration = ShadowDialog.getLatestDialog();
        assertEquals("yards", ((TextView) calibration.findViewById(R.id.t_distance_unit)).getText().toString());
        double meters = appManager.getWheelConnectedTo().getTripDistance();
        // Meters times 1.0936 give yards, so about 100 m shows near 109, and the check allows a
        // difference of 1.
        assertEquals(meters * 1.0936, Double.parseDouble(((TextView) calibration.findViewById(R.id.t_distance)).getText().toString()), 1);
    }

    String connectHelp() {
        main.findViewById(R.id.b_connectHelp).performClick();
        // The help message of the dialog that the connect help button opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.t_helpMsg)).getText().toString();
    }

    @Test
    public void connectHelpTellsHowToConnectOrDisconnect() {
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(main.getString(R.string.setting_connect_help), connectHelp());
        // connectFromSettings opens a new main screen and main now points to it, so the second
        // help is read there.
        connectFromSettings();
        assertEquals(main.getString(R.string.setting_disconnect_help), connectHelp());
    }

    @Test
    public void dashboardShowsTheWheelsReports() {
        connectFromSettings();
        wheel.speedKmh = 20;
        wheel.batteryPercent = 55;
        main.findViewById(R.id.b_rideMap).performClick();
        // b_toggle on the ride map turns recording on before the dashboard is shown.
        main.findViewById(R.id.b_toggle).performClick();
        main.findViewById(R.id.b_dashboard).performClick();
        // A minute of looper time at the set speed.
        TestSupport.run(60000);
        // The test locale is the US: 20 km/h is 12 mph, and a minute at it 0.2 miles.
        assertEquals("12", text(R.id.t_speed_value));
        assertEquals("0.2", text(R.id.t_distance_value));
        assertEquals("55%", text(R.id.t_battery_value));
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void demoWheelPromptsActivationAndATypedCodeIsRefused() {
        connectFromSettings();
        // The latest dialog after connecting is the activation prompt.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("activation", ((TextView) prompt.findViewById(R.id.t_title)).getText().toString());
        click(prompt, R.id.b_right);
        // Its b_right, and then the next dialog's b_left, lead to the dialog for typing a code.
        click(ShadowDialog.getLatestDialog(), R.id.b_left);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.e_serialNumber)).setText("ABCD1234EFGH5678");
        // The typed code is sent with b_demo, and the refusal comes as a toast.
        click(codeDialog, R.id.b_demo);
        assertEquals("Activation code rejected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareUpdateWaitsBehindActivation() {
        connectFromSettings();
        // The wheel's firmware is older than the bundled one, but the wheel is not activated.
        assertTrue(appManager.getBundledFirmwareVersion().isNewerThan(appManager.getWheelConnectedTo().getFirmwareNumber()));
        // None of the dialogs shown in this test carries the firmware upgrade title.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView title = shown.findViewById(R.id.t_title);
            assertFalse(title != null && title.getText().toString().equals(main.getString(R.string.firmware_upgrade_prompt_title)));
        }
        // The wheel also received no firmware bytes.
        assertEquals(0, wheel.otaBytesReceived);
    }
}
