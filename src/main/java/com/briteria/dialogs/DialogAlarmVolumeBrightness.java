/*
 * Shows a centered dialog that adjusts either a brightness or an alarm volume percentage; the
 * presence of a "brightness" extra picks the mode. In volume mode the slider drives the music
 * stream live and can loop a preview of the alarm sound. The stream volume read at start is put
 * back on cancel, on Set, when the preview stops and in onDestroy. The chosen level goes back to
 * the caller under the same extra name it came in with.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briteria.pro.R;

import java.io.IOException;
import java.util.Locale;

public class DialogAlarmVolumeBrightness extends Activity {
    public SeekBar volumeSeekBar = null;
    public TextView valueText = null;
    public ImageButton playButton = null;
    public MediaPlayer mediaPlayer = null;
    public boolean playing = false;
    /**
     * Music-stream volume read before this dialog changes anything, used to undo the preview
     * volume.
     */
    public int originalVolume = 0;
    public AudioManager audioManager = null;
    /**
     * Percentage value of the slider: progress itself for brightness, progress + 10 for volume.
     */
    public int level;
    public String type = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        type = getIntent().getExtras().getString("type");

        mediaPlayer = new MediaPlayer();
        setContentView(R.layout.dialog_alarm_volume);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volumeSeekBar = (SeekBar) this.findViewById(R.id.sbVolume);
        valueText = (TextView) this.findViewById(R.id.tvVolume);
        playButton = (ImageButton) this.findViewById(R.id.ibPlay);
        if (getIntent().hasExtra("brightness")) {
            level = getIntent().getExtras().getInt("brightness");
            this.setTitle(R.string.str_dialog_alarm_brightness);
            this.findViewById(R.id.ibPlay).setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            // The seek-bar listener is attached later, so this initial setProgress does not run it
            // and the label is filled by hand.
            volumeSeekBar.setProgress(level);
            valueText.setText(String.format(Locale.getDefault(), "%d%%", level));
        } else {
            // Progress 0–90 maps to 10–100 percent, so volume never drops below 10 percent; for
            // example, level 70 is set as progress 60.
            volumeSeekBar.setMax(90);
            level = getIntent().getExtras().getInt("volume");
            this.setTitle(R.string.str_dialog_alarm_volume);
            volumeSeekBar.setProgress(level - 10);
            valueText.setText(String.format(Locale.getDefault(), "%d%%", level));
            // The current volume must be saved before the line below changes it, or there would be
            // nothing to restore.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer scaling to the stream's steps; for example, level 50 with a maximum of 15
            // gives 7.
            int newVolume = level * max / 100;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!playing) {
                        try {
                            // Stop and reset return the player to an idle state so a new data
                            // source can be set on each preview.
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.setLooping(true);
                            String extra = getIntent().getStringExtra("path");
                            // The extra holds a prefix and the location separated by ":::", split
                            // at most once. If the whole extra has a "/", it is treated as a
                            // ringtone given as a content URI or a file path; otherwise it is an
                            // asset name with ".mp3" added.
                            String[] tokens = extra.split(":::", 2);
                            String path = tokens[1];
                            if (extra.contains("/")) {
                                type = "ringtone";
                            } else {
                                type = "naturesound";
                            }
                            switch (type) {
                                case "ringtone":
                                    if (path.contains("content://")) {
                                        mediaPlayer.setDataSource(getBaseContext(), Uri.parse(path));
                                    } else {
                                        mediaPlayer.setDataSource(path);
                                    }
                                    break;
                                case "naturesound":
                                    AssetFileDescriptor afd = getAssets().openFd(path + ".mp3");
                                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    afd.close();
                                    break;
                            }
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a failed load the preview does not start and the button keeps its
                            // play state.
                            return;
                        }
                        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int newVolume = level * max / 100;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                        mediaPlayer.start();
                        playing = true;
                        playButton.setBackgroundResource(R.drawable.button_stop);
                    } else {
                        // Stopping the preview puts the user's own volume back.
                        mediaPlayer.stop();
                        playing = false;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                        playButton.setBackgroundResource(R.drawable.button_play);
                    }
                }
            });

        }

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        wmlp.y = -10;
        wmlp.width = metrics.widthPixels - 40;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(wmlp);
        this.getWindow().setGravity(Gravity.CENTER);

        this.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the volume mode touched the stream, so only then is the saved volume
                // restored.
                if (getIntent().hasExtra("volume")) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                }
                mediaPlayer.release();
                finish();
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (getIntent().hasExtra("brightness")) {
                    level = progress;
                    valueText.setText(String.format(Locale.getDefault(), "%d%%", level));
                } else {
                    // Applies the new level to the stream at once, so a running preview is heard
                    // at the new volume.
                    level = progress + 10;
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int newVolume = level * max / 100;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                    valueText.setText(String.format(Locale.getDefault(), "%d%%", level));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        this.findViewById(R.id.btSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                if (getIntent().hasExtra("brightness")) {
                    data.putExtra("brightness", level);
                } else {
                    // The player is released and the user's volume restored before returning, so
                    // the preview does not outlive the dialog.
                    data.putExtra("volume", level);
                    mediaPlayer.release();
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Also covers exits that skip both buttons, restoring the volume whenever the dialog is
        // not in brightness mode.
        mediaPlayer.release();
        if (!getIntent().hasExtra("brightness")) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        super.onDestroy();
    }
}
