/*
 * Plays the bundled tutorial video in sensor landscape and closes when playback completes, tying
 * VideoView's start, resume, suspend and stop to the activity lifecycle.
 */
package com.evtebex.electronwheel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evtebex.electronwheel.util.AppEventLogger;

import org.apache.log4j.Logger;

public class TutorialVideoPlayer extends Activity {
    private static final String TAG = TutorialVideoPlayer.class.getSimpleName();
    private static final Logger log = AppEventLogger.getLogger(TAG);
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video_player);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        videoView =(VideoView)findViewById(R.id.videoView);

        // An android.resource URI built from the package name and the raw resource id lets
        // VideoView open the video packaged with the app.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.tutorial;
        Uri uri = Uri.parse(uriPath);
        videoView.setVideoURI(uri);
        videoView.setMediaController(new MediaController(this));
        // Errors are only logged; returning false leaves them to VideoView's default handling.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                log.error(String.format("video playback error: %d, %d", what, extra));
                return false;
            }
        });
        // Finishing on completion returns the user to the screen that started the player.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mediaPlayer) {
                log.info("Tutorial video completed");
                finish();
            }
        });
    }
    @Override
    public void onStart()
    {
        super.onStart();
        videoView.start();
        log.info("Tutorial video started");
    }
    @Override
    public void onResume() {
        super.onResume();
        videoView.resume();
        // On API 27 (O_MR1) and later, landscape is requested again on each resume after onPause
        // has switched to portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    @Override
    protected void onPause() {

        // Playback is suspended before the superclass pause runs. onStop suspends it again, and
        // onDestroy stops playback before the activity is torn down.
        videoView.suspend();
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
    @Override
    public void onStop()
    {
        super.onStop();
        videoView.suspend();
    }
    @Override
    public void onDestroy()
    {
        videoView.stopPlayback();

        super.onDestroy();
    }
}
