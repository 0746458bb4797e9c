/*
 * When the shared media player finishes a track, returns the row to its idle state. Every play
 * button shows the play icon again, all playing flags are cleared and the player is stopped.
 */
package app.alarm.list;

import android.media.MediaPlayer;

import com.briteria.pro.R;

public class SleepTrackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final NapHistoryAdapter adapter;
    public final NapHistoryAdapter.NapViewHolder holder;

    public SleepTrackCompletionListener(NapHistoryAdapter f, NapHistoryAdapter.NapViewHolder h){

        adapter = f;
        holder = h;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        holder.playButton1.setBackgroundResource(R.drawable.button_play);
        holder.playButton2.setBackgroundResource(R.drawable.button_play);
        holder.playButton3.setBackgroundResource(R.drawable.button_play);
        holder.playButton4.setBackgroundResource(R.drawable.button_play);
        holder.playButton5.setBackgroundResource(R.drawable.button_play);
        holder.playButton6.setBackgroundResource(R.drawable.button_play);
        NapHistoryAdapter.isAudioPlaying = false;
        NapHistoryAdapter.track1Playing = false;
        NapHistoryAdapter.track2Playing = false;
        NapHistoryAdapter.track3Playing = false;
        NapHistoryAdapter.track4Playing = false;
        NapHistoryAdapter.track5Playing = false;
        NapHistoryAdapter.track6Playing = false;
        // After this stop the player is in the stopped state, which is why each track listener's
        // start branch calls reset before setDataSource.
        adapter.mediaPlayer.stop();
    }
}
