/*
 * Plays a single looping sound through one static SoundPool. loadSound builds the pool on the
 * alarm or music stream and starts loading the asset. Its load listener then starts playback.
 * stopSound and setStreamVolume act on the stored stream ID, and releaseSounds frees the pool and
 * clears both fields.
 */
package app.util;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundHelper extends Activity
{
  public static int[] streamIds;
  public static SoundPool soundPool;

  public static void loadSound(AssetFileDescriptor afd, boolean useAlarmStream)
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
    {
      AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType((useAlarmStream) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC).build();
      soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build();
    }
    else
    {
      soundPool = new SoundPool(1, (useAlarmStream) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC, 0);
    }

    streamIds = new int[3];
    streamIds[0] = soundPool.load(afd, 1);
    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
    {
      @Override public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
      {
        if (soundPool != null)
        {
          // play returns a stream ID that replaces the sample ID stored by load, and the stop and
          // volume methods need that stream ID. A loop value of -1 repeats without end. Only slot
          // 0 is ever filled, so indices 1 and 2 hold 0.
          streamIds[0] = soundPool.play(streamIds[0], 1f, 1f, 1, -1, 1f);
        }
      }
    });
  }

  public static void stopSound(int index)
  {
    if (soundPool != null)
    {
      soundPool.stop(streamIds[index]);
    }
  }

  public static void releaseSounds()
  {
    streamIds = null;

    if (soundPool != null)
    {
      soundPool.release();
      soundPool = null;
    }
  }

  public static void setStreamVolume(int index, float volume)
  {
    if (soundPool == null) return;
    soundPool.setVolume(streamIds[index], volume, volume);
  }
}
