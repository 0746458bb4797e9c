/*
 * Toggles playback of one sleep recording through the adapter's single MediaPlayer, with all state
 * held in NapHistoryAdapter's static flags. A click while any audio plays stops it, resets all six
 * play buttons and clears every track flag. If this toggle did not start the stopped audio, it
 * clicks playButton4 so that playback switches to this recording. A click while nothing plays
 * builds the file path from tracks, starts the file and shows a stop icon on playButton4.
 */
package app.alarm.list;

import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.briteria.pro.R;

import java.util.ArrayList;

public class Audio1ToggleListener implements View.OnClickListener
{


    public final NapHistoryAdapter.NapViewHolder holder;
    public final NapHistoryAdapter adapter;
    public final ArrayList tracks;

    public Audio1ToggleListener(NapHistoryAdapter n,  NapHistoryAdapter.NapViewHolder h, ArrayList t){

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


            // Stopping resets every button to play and clears the shared state flags. track4Playing
            // marks that this toggle started the current playback.
            NapHistoryAdapter.isAudioPlaying=false;
            adapter.mediaPlayer.stop();

            // performClick runs playButton4's click listener at once. isAudioPlaying was cleared
            // just above, so a listener of this kind takes its start branch and does not stop
            // again.
            if(!NapHistoryAdapter.track4Playing) {
                holder.playButton4.performClick();
            }else{
                NapHistoryAdapter.track4Playing=false;
            }


            //disable recording
            NapHistoryAdapter.track1Playing=false;

            NapHistoryAdapter.track2Playing = false;

            NapHistoryAdapter.track3Playing = false;


            NapHistoryAdapter.track5Playing = false;

            NapHistoryAdapter.track6Playing = false;

        }else{
            //if audio off
            try {

                // Element 1 of the long[] at tracks index 3, narrowed to int, names the file: a
                // value of 42 gives sleepAudio42.mp3 in the BriteRia folder of external storage.
                Uri fileuri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/sleepAudio" + String.valueOf((int)((long[])tracks.get(3))[1])+ ".mp3");

                // reset puts the player back in its idle state, which setDataSource requires
                // whether the player was stopped, finished or never used. prepare blocks until the
                // file is ready.
                adapter.mediaPlayer.reset();
                adapter.mediaPlayer.setDataSource(holder.context, fileuri);
                adapter.mediaPlayer.prepare();
                adapter.mediaPlayer.start();

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // These flags are set only when preparing and starting the file succeeded.
            NapHistoryAdapter.isAudioPlaying=true;
            NapHistoryAdapter.track4Playing=true;

            holder.playButton4.setBackgroundResource(R.drawable.button_stop);

        }

    }


}
