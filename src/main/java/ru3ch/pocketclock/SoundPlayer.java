/*
 * Speaks the time by playing a queue of raw audio clips one after another through a single
 * MediaPlayer. announceTime builds the queue (intro, hour, then zero to two minute clips),
 * optionally forces the music stream volume, and starts the first clip. Each completion callback
 * advances queueIndex and plays the next clip, and stop() releases the player, empties the queue
 * and restores the saved volume. All state is static, so every instance shares one player and one
 * queue, and a constructor must run first to set the context used for resources. A non-null
 * mediaPlayer marks an announcement in progress.
 */
package ru3ch.pocketclock;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;

public class SoundPlayer implements MediaPlayer.OnCompletionListener  {
   /**
    * Static and overwritten by each constructor call; announceTime and playCurrentClip read
    * resources through it.
    */
   private static Context context;
   private static AudioManager audioManager;
   private static MediaPlayer mediaPlayer;
   private static ArrayList<Integer> clipQueue;
   private static int queueIndex;

   /**
    * savedVolume only means something while this flag is true. restoreVolume clears the flag, so
    * the saved level is written back at most once per override.
    */
   private static boolean volumeOverridden;
   private static int savedVolume;

   public SoundPlayer(Context context) {
      SoundPlayer.context = context;
      try {
         audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      } catch (Exception ex) {}
   }

   private void overrideVolume(int volume) {
      // -1 means keep the current volume. Otherwise the stream's previous level is saved before
      // the new one is set, and flags 0 show no volume UI.
      if (audioManager == null || volume == -1)
         return;
      volumeOverridden = true;
      savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
   }

   private void playCurrentClip() {
      try {
         // reset() returns the player to its idle state, so a new data source can be set for each
         // clip in turn.
         mediaPlayer.reset();
         AssetFileDescriptor afd = context.getResources().openRawResourceFd(clipQueue.get(queueIndex));
         if (afd == null) {
            stop();
         }
         mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         afd.close();
         mediaPlayer.prepare();
         mediaPlayer.start();
      } catch (Exception e) {
         // Any failure while loading or preparing a clip ends the whole announcement and restores
         // the volume.
         stop();
      }
   }

   private void playNext() {
      // Called from onCompletion. Once the index passes the last clip, stop() releases the player.
      ++queueIndex;
      if (queueIndex < clipQueue.size()) {
         playCurrentClip();
      } else {
         stop();
      }
   }

   private void restoreVolume() {
      if (audioManager == null || !volumeOverridden)
         return;
      volumeOverridden = false;
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
   }

   public void stop() {
      // Each step checks for null, so calling stop twice, or before any announcement, does nothing
      // extra.
      if (mediaPlayer != null) {
         mediaPlayer.release();
         mediaPlayer = null;
      }
      if (clipQueue != null) {
         clipQueue.clear();
      }
      restoreVolume();
   }

   public void announceTime(int hours, int minutes, int volume) {
      // A new request is ignored while an announcement is still playing; only stop() sets the
      // player back to null.
      if (mediaPlayer != null) {
         return;
      }
      Resources res = context.getResources();
      String pkg = context.getPackageName();

      overrideVolume(volume);

      mediaPlayer = new MediaPlayer();
      mediaPlayer.setLooping(false);
      mediaPlayer.setOnCompletionListener(this);

      // build clip queue
      clipQueue = new ArrayList<>();
      // intro clip first
      clipQueue.add(R.raw.tits);
      // The hour part comes next and it is the same for all cases
      clipQueue.add(res.getIdentifier("t" + String.valueOf(hours), "raw", pkg));
      // From here on the minutes clip depends on the minutes value
      if ((minutes >= 10 && minutes <= 20) || minutes == 30 || minutes == 40 || minutes == 50) {
         // Ten to twenty and the round tens each have a single clip. For example, 15 queues the
         // raw resource named t15.
         clipQueue.add(res.getIdentifier("t" + String.valueOf(minutes), "raw", pkg));
      } else if (minutes > 0 && minutes < 10) {
         // Minutes 1 to 9 play the t0 clip and then the digit clip, so 7 gives t0 then t7. Minute
         // 0 matches no branch, so only the intro and hour clips play.
         clipQueue.add(R.raw.t0);
         clipQueue.add(res.getIdentifier("t" + String.valueOf(minutes), "raw", pkg));
      } else if (minutes > 20 && minutes < 30) {
         clipQueue.add(R.raw.t20); // "twenty"
         // Other minutes split into a tens clip and a units clip, so 23 gives t20 then t3.
         clipQueue.add(res.getIdentifier("t" + String.valueOf(minutes - 20), "raw", pkg));
      } else if (minutes > 30 && minutes < 40) {
         clipQueue.add(R.raw.t30); // "thirty"
         clipQueue.add(res.getIdentifier("t" + String.valueOf(minutes - 30), "raw", pkg));
      } else if (minutes > 40 && minutes < 50) {
         clipQueue.add(R.raw.t40); // "forty"
         clipQueue.add(res.getIdentifier("t" + String.valueOf(minutes - 40), "raw", pkg));
      } else if (minutes > 50) {
         clipQueue.add(R.raw.t50); // "fifty"
         clipQueue.add(res.getIdentifier("t" + String.valueOf(minutes - 50), "raw", pkg));
      }

      // start playing from the first clip
      queueIndex = 0;
      // The first clip is prepared synchronously here; every later clip starts from onCompletion.
      playCurrentClip();
   }

   @Override
   public void onCompletion(MediaPlayer mp) {
      playNext();
   }
}
