package com.evtebex.electronwheel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.evtebex.electronwheel.services.RecorderService;
import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.voice.TTS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Puts the app's singletons back as at a new start, and runs the main looper. */
public class TestSupport {
    public static Application newStart(boolean withPermissions) {
        ReflectionHelpers.setStaticField(AppManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TTS.class, "textToSpeech", null);
        ReflectionHelpers.setStaticField(RideHistoryDataSource.class, "mInstance", null);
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

    /** A later start: the tutorial was seen before. */
    public static AppManager launchedBefore() {
        Application app = newStart(true);
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .edit().putBoolean(app.getString(R.string.pref_launched_before), true).commit();
        return AppManager.initialize(app);
    }

    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
