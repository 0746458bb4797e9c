package app.alarm.list;

import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.briteria.pro.R;

import java.util.ArrayList;

/**
 * Play/stop toggle for the second track. track2Playing marks this track as the one playing, and only
 * this start branch sets it here.
 */
public class SecondTrackClickListener implements View.OnClickListener {

    public final NapHistoryAdapter adapter;
    public final ArrayList tracks;
    public final NapHistoryAdapter.NapViewHolder holder;

    public SecondTrackClickListener(NapHistoryAdapter f, NapHistoryAdapter.NapViewHolder h, ArrayList t) {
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
            // performClick runs synchronously while isAudioPlaying is already false, so if another
            // track was playing, the re-click takes the start branch. If this track was playing,
            // the flag is cleared and it stops.
            if (!NapHistoryAdapter.track2Playing) {
                holder.playButton2.performClick();
            } else {
                NapHistoryAdapter.track2Playing = false;
            }
            // track2Playing is left out here, so the value set by the nested start is kept.
            NapHistoryAdapter.track1Playing = false;
            NapHistoryAdapter.track3Playing = false;
            NapHistoryAdapter.track4Playing = false;
            NapHistoryAdapter.track5Playing = false;
            NapHistoryAdapter.track6Playing = false;
        } else {
            try {
                // Element 1 of the second long[] names the file and is truncated to int; 3 gives
                // .../BriteRia/sleepAudio3.mp3.
                Uri trackUri = Uri.parse(
                        Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/"+
                                "sleepAudio" + ((int) ((long[])tracks.get(1))[1]) + ".mp3");

                // reset() returns the player to the idle state setDataSource requires, even after
                // stop().
                adapter.mediaPlayer.reset();
                adapter.mediaPlayer.setDataSource(holder.context, trackUri);
                adapter.mediaPlayer.prepare();
                adapter.mediaPlayer.start();
            }
            catch(Exception e) {
                e.printStackTrace();
                return;
            }
            NapHistoryAdapter.isAudioPlaying = true;
            NapHistoryAdapter.track2Playing = true;
            holder.playButton2.setBackgroundResource(R.drawable.button_stop);
        }
    }
}
