package ru3ch.pocketclock;

import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;

/**
 * Encodes the time as vibration pulses: long pulses count threes and short pulses count ones.
 */
public class VibrationHelper {
   /**
    * Fallback used when a digit is 0: two very short pulses, ending in a 0 ms gap that the caller
    * may overwrite.
    */
   private final static int zeroPattern[] = new int[] {50,100,50,0};

   private static Vibrator vibrator;

   public VibrationHelper(Context context) {
      try {
         vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      } catch (Exception ex) {}
   }

   /**
    * The pattern alternates between a wait before a pulse and the pulse length, starting with a
    * wait. Each digit adds pairs of (pulse, gap).
    */
   private ArrayList<Integer> appendPattern(ArrayList<Integer> basePattern, int longPulses, int shortPulses) {
      for (int i = 1; i <= longPulses; ++i) {
         basePattern.add(500);
         basePattern.add(600);
      }
      for (int i = 1; i <= shortPulses; ++i) {
         basePattern.add(150);
         basePattern.add(600);
      }
      if (longPulses == 0 && shortPulses == 0) {
         for (int i = 0; i < zeroPattern.length; ++i) {
            basePattern.add(zeroPattern[i]);
         }
      }
      return basePattern;
   }

   public int vibrateTime(int hour, int minute) {
      if (vibrator == null) {
         return 0;
      }
      ArrayList<Integer> pattern = new ArrayList<>();
      // Initial delay
      pattern.add(0);
      // Build pattern for hours
      pattern = appendPattern(pattern, hour / 3, hour % 3);
      // Change delay before next part
      pattern.set(pattern.size() - 1, 2000);
      // Build pattern for tens of minutes
      pattern = appendPattern(pattern, minute / 10 / 3, (minute / 10) % 3);
      // Change delay before next part
      pattern.set(pattern.size() - 1, 2000);
      pattern = appendPattern(pattern, minute % 10 / 3, (minute % 10) % 3);
      long longPattern[] = new long[pattern.size()];
      int i = 0, totalTime = 0;
      // totalTime is the pattern time in ms, including pauses; callers can use it to know when the
      // vibration ends.
      while (i < pattern.size()) {
         totalTime += pattern.get(i);
         longPattern[i] = pattern.get(i);
         ++i;
      }
      // -1 plays the pattern once with no repeat.
      vibrator.vibrate(longPattern, -1);
      return totalTime;
   }

   public void cancel() {
      if (vibrator != null) {
         vibrator.cancel();
      }
   }
}
