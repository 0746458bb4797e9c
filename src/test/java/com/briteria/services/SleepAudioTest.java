/*
 * Runs a tracked night with sleep-audio recording on under Robolectric, with MediaRecorder
 * replaced by the Microphone shadow so the test sets every amplitude the app reads and whether
 * recording can start. NightRun's epochs calls move the night forward. sound puts one loud epoch
 * before six quiet ones. The tests then read the clip count, sound levels and durations the app
 * wrote to prefs. The Microphone fields are static, so a value a test sets holds for every
 * recorder the app creates until the test changes it.
 */
package com.briteria.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;

import com.briteria.activities.OptionsActivity;
import com.briteria.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SleepAudioTest.Microphone.class)
public class SleepAudioTest extends NightRun {

    /** The microphone: its loudest amplitude since the last call is what the test sets. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Every getMaxAmplitude call returns this, so the loudest level the app sees is the one
         * the test set last.
         */
        static int amplitude;
        static String kept;
        static boolean busy;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }

        @Implementation
        protected void setOutputFile(String path) {
            // Paths ending in "null" are still passed on but are not recorded, so kept names the
            // file of the latest real clip.
            if (!path.endsWith("null")) kept = path;
            super.setOutputFile(path);
        }

        /** Held by another app (a call), the microphone fails to start as the framework's recorder does. */
        @Implementation
        protected void start() {
            if (busy) throw new RuntimeException("start failed.");
            super.start();
        }
    }

    int clips() {
        return prefs.getInt("sleepAudioNumberOfAudioFiles", 0);
    }

    /** A sound of the given amplitude, then the minute the kept clip records. */
    void sound(int amplitude) {
        Microphone.amplitude = amplitude;
        epochs(1, 0.2f);
        // Dropping to 100 means the six epochs that follow carry no second sound.
        Microphone.amplitude = 100;
        epochs(6, 0.2f);
    }

    @Test
    public void loudSoundsAreKeptAsClips() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openApp();
        main.get().findViewById(R.id.cbOptions).performClick();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, shadowOf(ctx).getNextStartedActivity()).setup().get();
        options.findViewById(R.id.cbNoiseRecording).performClick();
        options.finish();
        assertTrue(prefs.getBoolean("sleepAudio", false));
        startTracking();
        Microphone.amplitude = 1000; // about 60 dB: a quiet room
        epochs(8, 0.2f);
        assertEquals(0, clips());
        // Amplitudes 11000 to 16000, one sound each, fill all six slots in rising loudness.
        for (int clip = 1; clip <= 6; clip++) sound(10000 + 1000 * clip);
        assertEquals(6, clips());
        assertEquals(80, prefs.getInt("sleepAudioSoundPressureLevel1", 0));
        assertEquals(83, prefs.getInt("sleepAudioSoundPressureLevel6", 0));
        assertEquals(60000, prefs.getLong("sleepAudioDurationMinuteChange1", 0));
        // Saved so the check below can show that the quieter sound leaves slot 6 unchanged.
        long sixth = prefs.getLong("sleepAudioDurationMinuteChange6", 0);
        // at most six: a sound quieter than every kept clip is not kept, a louder one replaces the quietest
        sound(5000);
        assertEquals(83, prefs.getInt("sleepAudioSoundPressureLevel6", 0));
        assertEquals(sixth, prefs.getLong("sleepAudioDurationMinuteChange6", 0));
        // The quietest kept clip is slot 1 at 80, so this sound takes that slot and is written to
        // that slot's file, sleepAudio1.mp3.
        sound(30000);
        assertEquals(89, prefs.getInt("sleepAudioSoundPressureLevel1", 0));
        assertTrue(Microphone.kept.endsWith("/BriteRia/sleepAudio1.mp3"));
        assertEquals(6, clips());
        assertEquals(prefs.getLong("startTime", 0), prefs.getLong("sleepAudioStartTime", -1));
    }

    @Test
    public void aBusyMicrophoneIsTriedAgainUntilItIsFree() {
        prefs.edit().putBoolean("sleepAudio", true).commit();
        startTracking();
        Microphone.busy = true; // another app records
        // Every start throws during these epochs. The clip recorded after them shows that the app
        // keeps trying and does not give up.
        epochs(8, 0.2f);
        Microphone.busy = false;
        sound(11000);
        assertEquals(1, clips());
    }
}
