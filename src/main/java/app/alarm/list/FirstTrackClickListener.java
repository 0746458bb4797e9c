/*
 * Toggles playback of the first of a row's six tracks through the adapter's shared media player
 * and static playing flags. A click while anything plays stops it and resets all six buttons. A
 * click while idle loads the file named by the first track entry and marks track 1 as playing.
 */
package app.alarm.list;

import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.briteria.pro.R;

import java.util.ArrayList;

/**
 * Play/stop toggle for the first track. track1Playing marks this track as the one playing; in
 * this code only this start branch sets it.
 */
public class FirstTrackClickListener implements View.OnClickListener {

    public final NapHistoryAdapter adapter;
    public final ArrayList tracks;
    public final NapHistoryAdapter.NapViewHolder holder;

    public FirstTrackClickListener(NapHistoryAdapter f, NapHistoryAdapter.NapViewHolder h, ArrayList t){

        adapter = f;
        holder = h;
        tracks = t;
    }

    @Override
    public void onClick(View v) {
        if (NapHistoryAdapter.isAudioPlaying) {
            holder.playButton1.setBackgroundResource(R.drawable.button_play);
            holder.playButton2.setBackgroundResource(R.drawable.button_play);
            holder.playButton3.setBackgroundResource(R.drawable.button_play);
            holder.playButton4.setBackgroundResource(R.drawable.button_play);
            holder.playButton5.setBackgroundResource(R.drawable.button_play);
            holder.playButton6.setBackgroundResource(R.drawable.button_play);
            NapHistoryAdapter.isAudioPlaying = false;
            adapter.mediaPlayer.stop();
            // performClick runs playButton1's click listener. If that is this listener,
            // isAudioPlaying is now false, so the nested call takes the start branch and switches
            // to track 1. If track 1 itself was playing, clearing its flag makes this click a
            // plain stop.
            if (!NapHistoryAdapter.track1Playing) {
                holder.playButton1.performClick();
            } else {
                NapHistoryAdapter.track1Playing = false;
            }
            // track1Playing is not reset here, so the nested start keeps it.
            NapHistoryAdapter.track2Playing = false;
            NapHistoryAdapter.track3Playing = false;
            NapHistoryAdapter.track4Playing = false;
            NapHistoryAdapter.track5Playing = false;
            NapHistoryAdapter.track6Playing = false;
        } else {
            try {
                // Element 1 of the first long[] names the file and is truncated to int; 7 gives
                // .../BriteRia/sleepAudio7.mp3.
                Uri trackUri = Uri.parse(
                        Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/"+
                                "sleepAudio" + ((int) ((long[])tracks.get(0))[1]) + ".mp3");

                // reset returns the player to idle after an earlier stop so setDataSource is
                // allowed. prepare loads synchronously before start.
                adapter.mediaPlayer.reset();
                adapter.mediaPlayer.setDataSource(holder.context, trackUri);
                adapter.mediaPlayer.prepare();
                adapter.mediaPlayer.start();
            }
            catch(Exception e) {
                // Any failure lands here, such as a missing file or an entry that is not a long[]
                // of at least two elements. The method then returns before the flags or the button
                // change, so the row stays idle.
                e.printStackTrace();
                return;
            }
            NapHistoryAdapter.isAudioPlaying = true;
            NapHistoryAdapter.track1Playing = true;
            holder.playButton1.setBackgroundResource(R.drawable.button_stop);
        }
    }
}
