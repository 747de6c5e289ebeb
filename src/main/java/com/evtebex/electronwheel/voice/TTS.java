package com.evtebex.electronwheel.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * The app's one text-to-speech engine. Call init before speaking.
 */
public class TTS {
    private static TextToSpeech textToSpeech;

    public static void init(Context context) {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, null);
        }
    }

    public static void speak(String text) {
        speak(text, null, null);
    }

    /**
     * The listener hears the progress of the utterance with the given id.
     */
    public static void speak(String text, UtteranceProgressListener listener, String utteranceId) {
        if (listener != null) {
            textToSpeech.setOnUtteranceProgressListener(listener);
        }
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
    }
}
