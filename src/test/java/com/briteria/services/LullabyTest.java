/*
 * Tests the lullaby during tracking. The chosen path comes back from the picker's result,
 * ActigraphService plays it when tracking starts, and turning the phone over twice toggles it.
 * While the lullaby is in its first 15 minutes, pausing it also empties the session and starts a
 * new one. After those minutes the lullaby stops by itself, and turning over no longer has any
 * effect. Each step is checked through the static media player and through the number of samples
 * stored in the current table.
 */
package com.briteria.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.CheckBox;

import app.sleep.alarm.SleepStore;

import com.briteria.activities.PlayListImageSoundActivity;
import com.briteria.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LullabyTest extends NightRun {

    /**
     * The same path is given 60 s of media info and is returned as the picker's result.
     */
    static final String RAIN = "/sdcard/Music/rain.mp3";

    /** The phone turned face down and back within half a second. */
    void turnOverTwice() {
        turnOver(-9.8f);
        turnOver(9.8f);
    }

    void turnOver(float z) {
        // Five readings with the same z and no idling between them, so no time passes while they
        // are sent.
        for (int i = 0; i < 5; i++) reading(0, 0, z);
    }

    int rows() {
        // One stored sample per epoch in the table of the current session.
        return SleepStore.getInstance().loadSleepSamples(ctx, table()).size();
    }

    @Test
    public void theChosenLullabyPlaysAndTurningThePhoneOverTwiceTogglesIt() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RAIN), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openApp();
        CheckBox lullaby = main.get().findViewById(R.id.cbLullaby);
        lullaby.performClick();
        Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(PlayListImageSoundActivity.class.getName(), picker.getComponent().getClassName());
        // The result is delivered straight to main, without the picker ever being opened.
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("title", "Rain").putExtra("path", RAIN));
        assertEquals("Rain", lullaby.getText().toString());
        assertEquals(RAIN, prefs.getString("lullabyPath", ""));

        startTracking();
        assertTrue(ActigraphService.mediaPlayer.isPlaying());
        epochs(7, 1);
        // Seven epochs leave six rows, and each later epoch adds one more.
        assertEquals(6, rows());
        // turning it over once is not enough
        turnOver(-9.8f);
        epochs(1, 1);
        turnOver(9.8f);
        // A full epoch between the two turns keeps them apart, so the lullaby keeps playing and
        // the two epochs add two rows.
        epochs(1, 1);
        assertTrue(ActigraphService.mediaPlayer.isPlaying());
        assertEquals(8, rows());
        // within the first 15 minutes: the lullaby pauses and the session starts again
        long restart = System.currentTimeMillis();
        turnOverTwice();
        assertFalse(ActigraphService.mediaPlayer.isPlaying());
        assertEquals(1, rows()); // emptied; the epoch of the turn is the first of the new session
        assertTrue(SleepStore.getInstance().sessionStart >= restart);
        epochs(4, 1);
        turnOverTwice();
        assertTrue(ActigraphService.mediaPlayer.isPlaying());
        // after its 15 minutes the lullaby stops, and turning over does no more
        SystemClock.setCurrentTimeMillis(SleepStore.getInstance().sessionStart + 16 * 60000);
        epochs(3, 1);
        assertFalse(ActigraphService.mediaPlayer.isPlaying());
        int kept = rows();
        turnOverTwice();
        epochs(1, 1);
        assertFalse(ActigraphService.mediaPlayer.isPlaying());
        // Turning over now neither plays the lullaby nor empties the session: the next epoch adds
        // one row to what was kept.
        assertEquals(kept + 1, rows());
    }
}
