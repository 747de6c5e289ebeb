package com.evtebex.electronwheel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.evtebex.electronwheel.services.RecorderService;
import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.voice.TTS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Puts the app's singletons back as at a new start, and runs the main looper. */
public class TestSupport {
    public static Application newStart(boolean withPermissions) {
        ReflectionHelpers.setStaticField(AppManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TTS.class, "textToSpeech", null);
        ReflectionHelpers.setStaticField(RideHistoryDataSource.class, "mInstance", null);
        ReflectionHelpers.setStaticField(RideHistoryDataSource.class, "prevLocation", null);
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: a bound service is created and hands out its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                Robolectric.setupService(RecorderService.class).onBind(null));
        if (withPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        }
        return app;
    }

    /** A later start, with the splash screen's set-up: the tutorial was seen before. */
    public static AppManager launchedBefore() {
        Application app = newStart(true);
        TTS.init(app);
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .edit().putBoolean(app.getString(R.string.pref_launched_before), true).commit();
        return AppManager.initialize(app);
    }

    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the main screen and connects to the advertised wheel from Settings. */
    public static MainActivity connectFromSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        run(500);
        pickWheel(main, null);
        return main;
    }

    /** Scans from Settings' connect button and picks the wheel of that name, or the last one listed. */
    public static void pickWheel(MainActivity main, String name) {
        main.findViewById(R.id.b_connect).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        run(100);
        int position = list.getAdapter().getCount() - 1;
        while (name != null && !name.equals(list.getAdapter().getItem(position))) {
            position--;
        }
        shadowOf(list).performItemClick(position);
        run(2000);
    }

    /** A location fix from the GPS, a second after the last one. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setSpeed(5);
        run(1000);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        run(100);
    }

    /** Runs the main looper while other threads (HTTP, the voice service) work, until done. */
    public static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run(25);
        }
    }
}
