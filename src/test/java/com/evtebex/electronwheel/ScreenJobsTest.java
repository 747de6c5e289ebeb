/*
 * Drives the app's screens under Robolectric, from the launcher's permission pages through the
 * splash and tutorial to the main screen's buttons, help dialogs, tutorial video, support email
 * and log files. Each test first resets the app's singletons through TestSupport.newStart or
 * launchedBefore and builds an activity. It then moves the main looper forward by a fixed number
 * of milliseconds with TestSupport.run, so posted and delayed work fires before the assertions.
 * startedActivity reads started screens off the shadow's queue, and drawFrame forces a draw where
 * a screen's text only changes after one. No test here needs the web API.
 */
package com.evtebex.electronwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.evtebex.electronwheel.tutorial.TutorialActivity;
import com.evtebex.electronwheel.util.AppEventLogger;
import com.evtebex.electronwheel.welcome.WelcomeLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.WheelStandIn;

/** The jobs of the app's screens that need no server. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Kept in the order the launcher asks for them, because the request is compared as a List,
     * element by element, and the results arrays below line up with these positions.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

    static String startedActivity(android.app.Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call sees
        // the next start; with nothing started it returns null and getComponent throws.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** The screen draws a frame, which starts the fade-in of the title. */
    static void drawFrame(MainActivity main) {
        View screen = main.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, so this relies on the window having been
        // laid out.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Ten milliseconds of looper time let whatever the draw posted run before the caller reads
        // the title.
        TestSupport.run(10);
    }

    @Test
    public void withPermissionsTheLauncherGoesOnToTheSplashScreen() {
        // newStart(true) grants all three permissions, so the launcher moves on during its own
        // setup.
        TestSupport.newStart(true);
        WelcomeLauncher launcher = Robolectric.setupActivity(WelcomeLauncher.class);
        assertEquals(SplashScreenActivity.class.getName(), startedActivity(launcher));
    }

    @Test
    public void withoutPermissionsTheWelcomePagesAskForThem() {
        Application app = TestSupport.newStart(false);
        WelcomeLauncher launcher = Robolectric.setupActivity(WelcomeLauncher.class);
        // Without the permissions the launcher starts nothing and shows its pages instead.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        ((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(3);
        // The pager is moved to index 3 and given 100 ms to settle, so b_ok is found on the shown
        // page.
        TestSupport.run(100);
        launcher.findViewById(R.id.b_ok).performClick();
        // b_ok asks for exactly PERMISSIONS, in that order.
        assertEquals(List.of(PERMISSIONS), List.of(shadowOf(launcher).getLastRequestedPermission().requestedPermissions));
        // The shadow's granted set and the results array below both say granted, so the launcher
        // sees the same answer whichever it reads.
        shadowOf(app).grantPermissions(PERMISSIONS);
        launcher.onRequestPermissionsResult(15, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With all three granted the launcher goes on to the splash, as in the first test.
        assertEquals(SplashScreenActivity.class.getName(), startedActivity(launcher));
    }

    @Test
    public void deniedPermissionsShowTheAlertThatARotationCloses() {
        Application app = TestSupport.newStart(false);
        // The controller is kept, unlike with setupActivity, so the same activity can be recreated
        // later.
        ActivityController<WelcomeLauncher> controller = Robolectric.buildActivity(WelcomeLauncher.class).setup();
        // Coarse location is granted; fine location and the microphone are denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The results are read position by position against PERMISSIONS, so one GRANTED and two
        // DENIED make this a partial refusal.
        controller.get().onRequestPermissionsResult(15, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // 100 ms lets the alert dialog be shown before its title is read.
        TestSupport.run(100);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("Permissions Required!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        // recreate destroys the activity and builds a new one from its saved state, the path a
        // rotation takes.
        controller.recreate();
        TestSupport.run(100);
        // The new instance's fragment manager holds no fragment tagged alertDialog, so the alert
        // did not come back with it.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("alertDialog"));
    }

    @Test
    public void firstSplashSwitchesBluetoothOnAndGoesToTheTutorial() {
        TestSupport.newStart(true);
        // Bluetooth starts switched off so the splash's own switching-on can be seen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Already on after setup, before any looper time has run.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        AppManager.getInstance();
        TestSupport.run(1000);
        // Nothing is started after 1000 ms, but the tutorial is after 1500 ms more, so the
        // splash's delay lies between 1000 and 2500 ms of looper time.
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestSupport.run(1500);
        assertEquals(TutorialActivity.class.getName(), startedActivity(splash));
        // The splash finishes itself once it hands over.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tutorialPagesMoveOnAndSkipStoresTheFlag() {
        Application app = TestSupport.newStart(true);
        TutorialActivity tutorial = Robolectric.setupActivity(TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(TutorialActivity.PAGE_WELCOME_1, pager.getCurrentItem());
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>; the
        // fragment at position 1 holds both the b_see and the b_skip buttons used here.
        tutorial.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")
                .getView().findViewById(R.id.b_see).performClick();
        // b_see moves the pager from PAGE_WELCOME_1 to PAGE_TUTORIAL_0.
        assertEquals(TutorialActivity.PAGE_TUTORIAL_0, pager.getCurrentItem());
        tutorial.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")
                .getView().findViewById(R.id.b_skip).performClick();
        // b_skip writes pref_launched_before as true in the app's private preferences; the default
        // of false makes a missing key fail the check.
        assertTrue(app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.pref_launched_before), false));
        // It then opens the main screen and finishes the tutorial.
        assertEquals(MainActivity.class.getName(), startedActivity(tutorial));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void mainScreenButtonsStatusIconsAndBack() {
        TestSupport.launchedBefore();
        // A wheel with this serial is advertised, but nothing connects until connectFromSettings
        // below.
        new WheelStandIn("1234567890").advertise();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The title of page 0 is title_main in upper case.
        assertEquals(main.getString(R.string.title_main).toUpperCase(), pager.getAdapter().getPageTitle(0));
        int[] buttons = {R.id.b_dashboard, R.id.b_rideList, R.id.b_rideMap, R.id.b_settings};
        // Button i selects page i: dashboard 0, ride list 1, ride map 2, settings 3.
        for (int page = 0; page < buttons.length; page++) {
            main.findViewById(buttons[page]).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        ImageButton connection = main.findViewById(R.id.i_connStatus);
        // getCreatedFromResId gives the resource the icon was made from, the not-connected icon
        // here.
        assertEquals(R.drawable.status_bar_connected_false, shadowOf(connection.getDrawable()).getCreatedFromResId());
        connection.performClick();
        // The title text is read only after a drawn frame.
        drawFrame(main);
        assertEquals(main.getString(R.string.not_connected), ((TextView) main.findViewById(R.id.app_title)).getText().toString());
        // The first screen is finished, and a fresh one connects to the advertised wheel.
        main.finish();
        main = TestSupport.connectFromSettings();
        connection = main.findViewById(R.id.i_connStatus);
        assertEquals(R.drawable.status_bar_connected_true, shadowOf(connection.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.i_battery).performClick();
        drawFrame(main);
        // 80% is what the connected wheel reports here, with its batteryPercent left unset.
        assertEquals("80%", ((TextView) main.findViewById(R.id.app_title)).getText().toString());
        // Back disconnects the wheel, leaving AppManager with none, and finishes the screen.
        main.onBackPressed();
        assertNull(AppManager.getInstance().getWheelConnectedTo());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRestartedMainScreenHandlesEachEventOnce() {
        TestSupport.launchedBefore();
        new WheelStandIn("1234567890").advertise();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A full pause, stop, restart and resume cycle on one instance, the path where a second
        // registration of a handler would show.
        controller.pause().stop().restart().resume();
        TestSupport.run(500);
        int toasts = ShadowToast.shownToastCount();
        TestSupport.pickWheel(controller.get(), null);
        // A doubled handler would show two toasts for this one connection; exactly one new toast
        // is allowed.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachHelpButtonShowsItsSettingsHelp() {
        TestSupport.launchedBefore();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Each row holds the help button, the expected title string and the expected message
        // string.
        int[][] helps = {{R.id.b_calibrateHelp, R.string.setting_calibrate, R.string.setting_calibrate_help},
                {R.id.b_assistHelp, R.string.setting_assist_title, R.string.setting_assist_help},
                {R.id.b_pedalHelp, R.string.setting_pedal_title, R.string.setting_pedal_help},
                {R.id.b_tutorialHelp, R.string.setting_tutorial_help_title, R.string.setting_tutorial_help}};
        for (int[] help : helps) {
            main.findViewById(help[0]).performClick();
            // Each click opens a new dialog, so the latest one belongs to this row's button.
            assertEquals(main.getString(help[1]), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.t_title)).getText());
            assertEquals(main.getString(help[2]), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.t_helpMsg)).getText());
        }
    }

    @Test
    public void playButtonPlaysTheBundledVideoUntilItsEnd() {
        TestSupport.launchedBefore();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.b_playTutorial).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        // The player is built from the very intent the main screen started.
        TutorialVideoPlayer player = Robolectric.buildActivity(TutorialVideoPlayer.class, play).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        // The URI ends in a slash and the raw resource id, the form used for a resource packed in
        // the app.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.tutorial));
        // onStart starts the video, onResume resumes it.
        assertEquals(ShadowVideoView.START, shadowOf(video).getPrevVideoState());
        // Completion is fired by hand with a null player, and the screen finishes on it.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void supportButtonSendsAnEmailWithTheLogsAttached() {
        TestSupport.launchedBefore();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.b_techSupport).performClick();
        Intent email = shadowOf(main).getNextStartedActivity();
        // SEND_MULTIPLE, because more than one file is attached.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments, each behind the authority com.evtebex.electronwheel.provider; the first
        // is the app log file, matched by name.
        assertEquals(2, files.size());
        for (Uri file : files) {
            assertEquals("com.evtebex.electronwheel.provider", file.getAuthority());
        }
        assertTrue(files.get(0).getPath().endsWith(AppEventLogger.getAppLogFilePath().getName()));
    }

    @Test
    public void logsHoldTheStartAndTheWheelParams() throws Exception {
        TestSupport.launchedBefore();
        WheelStandIn wheel = new WheelStandIn("1234567890");
        wheel.advertise();
        MainActivity main = TestSupport.connectFromSettings();
        // The switch is clicked twice, each click followed by 2000 ms, before the log files are
        // read.
        main.findViewById(R.id.pedal_sensor_detect_switch).performClick();
        TestSupport.run(2000);
        main.findViewById(R.id.pedal_sensor_detect_switch).performClick();
        TestSupport.run(2000);
        String log = new String(Files.readAllBytes(AppEventLogger.getAppLogFilePath().toPath()));
        // The app log holds the AppManager creation line written at start.
        assertTrue(log.contains("+++ AppMgr created +++"));
        List<String> rows = Files.readAllLines(AppEventLogger.getAppParamsFile().toPath());
        // The header names ten columns, and at least one row must have ten fields with no null
        // among them.
        assertEquals("Time_ARP0,P1,P2,P3,P4,Time_ARP1,P5,P6,P7,P8", rows.get(0));
        assertTrue(rows.stream().anyMatch(row -> row.split(",").length == 10 && !row.contains("null")));
    }
}
