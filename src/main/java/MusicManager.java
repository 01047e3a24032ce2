/**
 * Keeps one shared sound task and the number of its track. play ignores calls while disabled, for
 * tracks above 2 and for the track already playing; otherwise it stops the old task, creates one
 * for "/<track>.mid", loops it when asked (loop count -1) and records the track. Disabling stops
 * playback and resets currentTrack to -1.
 */
public final class MusicManager {
   public static boolean enabled = false;
   public static UpdateTask player;
   public static int currentTrack = -1;

   public static void setEnabled(boolean on) {
      enabled = on;
      if(!on) {
         stop();
      }

   }

   private static boolean isEnabled() {
      return enabled;
   }

   public static void stop() {
      if(player != null) {
         player.stop();
         player = null;
      }

      currentTrack = -1;
   }

   public static void play(int track, boolean loop) {
      if(enabled) {
         if(track > 2 || track == currentTrack) {
            return;
         }

         stop();
         if(player == null) {
            player = Platform.createSound(0, "/" + track + ".mid");
         }

         if(isEnabled()) {
            int loopCount = 1;
            if(loop) {
               loopCount = -1;
            }

            if(player != null) {
               player.setLoopCount(loopCount);
               player.setVolume(100);
               player.play();
            }
         }

         currentTrack = track;
      }

   }
}
