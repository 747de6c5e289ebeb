/*
 * Speaks sentences to the app by handing them to the Android speech recognizer the screen last
 * created. It then checks what comes back: the text the app's TextToSpeech spoke, a toast, the
 * wheel's assist level or a started ride. setUp starts the app as a later start, opens
 * VoiceServiceStandIn at voice_service_url and advertises the wheel; tearDown stops the service.
 * The app's answers come from other threads, so say waits with TestSupport.runUntil on a condition
 * each test passes in.
 */
package com.evtebex.electronwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.ToggleButton;

import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.voice.AIDialogFlowActivity;
import com.evtebex.electronwheel.voice.TTS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.VoiceServiceStandIn;
import standin.WheelStandIn;

/** The voice jobs: sentences go through Android's speech recognizer to the voice service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {
    VoiceServiceStandIn voiceService;
    /**
     * JUnit makes a new test object for each test, so each test gets its own wheel.
     */
    WheelStandIn wheel = new WheelStandIn("1234567890");
    MainActivity main;

    @Before
    public void setUp() throws IOException {
        TestSupport.launchedBefore();
        voiceService = new VoiceServiceStandIn(RuntimeEnvironment.getApplication().getString(R.string.voice_service_url));
        wheel.advertise();
    }

    @After
    public void tearDown() {
        voiceService.stop();
    }

    /** The user says a sentence to the listening recognizer; the app's answer is waited for. */
    void say(String sentence, BooleanSupplier answered) {
        Bundle results = new Bundle();
        // One recognized sentence with one confidence score, in the layout the recognizer's
        // results bundle uses.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(sentence)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.9f});
        // Delivered to the recognizer created last, so the screen must already be listening, as
        // after a mic button click.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        TestSupport.runUntil(answered);
    }

    List<String> spoken() {
        // TTS keeps one static TextToSpeech, set up by TTS.init in launchedBefore; its shadow
        // lists every text in the order spoken.
        TextToSpeech appVoice = ReflectionHelpers.getStaticField(TTS.class, "textToSpeech");
        return shadowOf(appVoice).getSpokenTextList();
    }

    @Test
    public void rideMapAnswersTheBatteryAndSetsTheAssistLevel() {
        main = TestSupport.connectFromSettings();
        main.findViewById(R.id.b_rideMap).performClick();
        // The mic button is clicked before each sentence so the screen listens again.
        main.findViewById(R.id.micButton).performClick();
        say("what is my battery level", () -> !spoken().isEmpty());
        assertTrue(spoken().get(0).contains("80"));
        main.findViewById(R.id.micButton).performClick();
        // High assist is code 5 at the wheel.
        say("set assist to high", () -> wheel.assistLevelCode() == 5);
        assertEquals(5, wheel.assistLevelCode());
    }

    @Test
    public void rideMapSpeaksTheDistanceInMilesAndTheTimeInMinutes() {
        main = TestSupport.connectFromSettings();
        // Set before the ride map opens, so the minute that follows runs at 20 km/h.
        wheel.speedKmh = 20;
        main.findViewById(R.id.b_rideMap).performClick();
        TestSupport.run(60000);
        main.findViewById(R.id.micButton).performClick();
        say("how far have I gone", () -> !spoken().isEmpty());
        // The trip clock is the wall clock, which the test's looper does not move: a minute back.
        AppManager.getInstance().getWheelConnectedTo().tripStartTime -= 60000;
        main.findViewById(R.id.micButton).performClick();
        say("how long have I been riding", () -> spoken().size() == 2);
        // The test locale is the US: a minute at 20 km/h is 0.2 miles.
        assertTrue(spoken().get(0), spoken().get(0).contains(" 0.2 miles"));
        // 20 km/h for a sixtieth of an hour is 0.333 km, or 0.207 miles, spoken as 0.2; the
        // shifted start makes the ride one minute and some seconds, spoken as 1 and one decimal.
        assertTrue(spoken().get(1), spoken().get(1).matches(".* 1\\.\\d minutes.*"));
    }

    @Test
    public void startRecordingSpokenOnTheRideMapStartsARide() {
        main = TestSupport.connectFromSettings();
        main.findViewById(R.id.b_rideMap).performClick();
        main.findViewById(R.id.micButton).performClick();
        // Waits until the record toggle is on.
        say("start recording", () -> ((ToggleButton) main.findViewById(R.id.b_toggle)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.b_toggle)).isChecked());
        // Exactly one ride segment is stored.
        assertEquals(1, RideHistoryDataSource.getInstance(main).getAllSegments().size());
    }

    @Test
    public void openedByVoiceStartsRecordingAndSpeaksAWelcome() {
        // A first main screen connects the wheel and is then closed.
        TestSupport.connectFromSettings().finish();
        // The voice.enabled extra marks this screen as opened by voice.
        Intent byVoice = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("voice.enabled", true);
        main = Robolectric.buildActivity(MainActivity.class, byVoice).setup().get();
        // 500 ms of looper time for it to start recording and speak.
        TestSupport.run(500);
        assertTrue(((ToggleButton) main.findViewById(R.id.b_toggle)).isChecked());
        assertFalse(RideHistoryDataSource.getInstance(main).getAllSegments().isEmpty());
        assertTrue(spoken().get(0).startsWith("Have a nice ride!"));
    }

    @Test
    public void voiceScreenListensAtOnceAndToastsTheBatteryLevel() {
        TestSupport.connectFromSettings();
        // No mic click here: the voice screen is listening once 1500 ms have run.
        Robolectric.setupActivity(AIDialogFlowActivity.class);
        TestSupport.run(1500);
        say("how much battery do I have", () -> "Battery level is 80%.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Battery level is 80%.", ShadowToast.getTextOfLatestToast());
    }
}
