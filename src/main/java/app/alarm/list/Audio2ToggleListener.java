/*
 * Stops whatever the shared MediaPlayer is playing, or starts one sleep recording, keeping all
 * state in NapHistoryAdapter's static flags. A stop click resets the six play buttons and clears
 * every track flag, then hands off to playButton5 when another track owned the playback. A start
 * click resolves the file from tracks, starts it and shows a stop icon on playButton5.
 */
package app.alarm.list;

import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.briteria.pro.R;

import java.util.ArrayList;

/**
 * Toggles playback of the recording whose id is at index 1 of the long[] stored in tracks.get(4),
 * mirroring Audio1ToggleListener. This toggle tracks itself with track5Playing.
 */
public class Audio2ToggleListener implements View.OnClickListener
{


    public final NapHistoryAdapter.NapViewHolder holder;
    public final NapHistoryAdapter adapter;
    public final ArrayList tracks;

    public Audio2ToggleListener(NapHistoryAdapter n,  NapHistoryAdapter.NapViewHolder h, ArrayList t){

        adapter = n;
        holder = h;
        tracks = t;
    }



    @Override
    public void onClick (View view){
        if(NapHistoryAdapter.isAudioPlaying){

            holder.playButton1.setBackgroundResource(R.drawable.button_play);
            holder.playButton2.setBackgroundResource(R.drawable.button_play);
            holder.playButton3.setBackgroundResource(R.drawable.button_play);
            holder.playButton4.setBackgroundResource(R.drawable.button_play);
            holder.playButton5.setBackgroundResource(R.drawable.button_play);
            holder.playButton6.setBackgroundResource(R.drawable.button_play);


            NapHistoryAdapter.isAudioPlaying=false;
            // isAudioPlaying is already false when stop runs, so the handler that performClick
            // triggers below sees no audio and starts afresh.
            adapter.mediaPlayer.stop();


            // When track5Playing is false, the stopped audio belonged to another button, and
            // clicking playButton5 starts this recording. When it is true, the click only stops.
            if(!NapHistoryAdapter.track5Playing) {
                holder.playButton5.performClick();
            }else{
                NapHistoryAdapter.track5Playing=false;
            }

            //disable recording
            NapHistoryAdapter.track1Playing=false;

            NapHistoryAdapter.track2Playing = false;

            NapHistoryAdapter.track3Playing = false;


            NapHistoryAdapter.track4Playing = false;

            NapHistoryAdapter.track6Playing = false;

        }else{
            //if audio off
            try {

                // Element 1 of the long[] at index 4, narrowed to int, names the file: 7 yields
                // sleepAudio7.mp3 in the BriteRia folder of external storage.
                Uri fileuri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/sleepAudio" + String.valueOf((int)((long[])tracks.get(4))[1])+ ".mp3");

                adapter.mediaPlayer.reset();
                adapter.mediaPlayer.setDataSource(holder.context, fileuri);
                adapter.mediaPlayer.prepare();
                adapter.mediaPlayer.start();

            } catch (Exception e) {
                // On failure the method returns before touching any flag or icon, so
                // isAudioPlaying stays false and the buttons keep showing play.
                e.printStackTrace();
                return;
            }
            // Both flags are set only when preparing and starting the file succeeded.
            NapHistoryAdapter.isAudioPlaying=true;
            NapHistoryAdapter.track5Playing = true;

            holder.playButton5.setBackgroundResource(R.drawable.button_stop);

        }

    }


}
