/*
 * Plays one audio resource through the MMAPI. The constructor registers the task with UpdateTask,
 * and play calls prepare to create or prefetch a Player from in-memory bytes or the resource path,
 * then starts it, retrying after a stop and a two-second sleep. Volume and loop count are kept in
 * fields so each new Player gets them in prepare, and setVolume also applies a changed volume at
 * once to a live Player.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one MMAPI Player for a single resource; stop releases the Player, and the
 * next prepare builds a new one.
 */
public final class SoundPlayer extends UpdateTask implements PlayerListener {
   /**
    * typeIndex picks the subtype appended to "audio/"; for example, 0 gives "audio/midi".
    */
   private static final String[] MIME_TYPES = new String[]{"midi", "x-wav", "amr", "x-ogg", "mpeg", "aac"};
   private int typeIndex;
   /**
    * When set, prepare reads from these bytes instead of the resource path.
    */
   private byte[] data;
   private String resourcePath;
   private int volume;
   private int loopCount;
   private Player player;

   public SoundPlayer(int typeIndex, String resourcePath) {
      this.typeIndex = typeIndex;
      this.resourcePath = resourcePath;
      UpdateTask.register(this);
   }

   public final void setLoopCount(int loopCount) {
      this.loopCount = loopCount;
   }

   public final void setVolume(int volume) {
      // Only a change is applied; with no live player, the next prepare applies the stored volume.
      if(this.volume != volume) {
         this.volume = volume;
         if(this.player != null) {
            this.applyVolume();
         }

      }
   }

   public final void play() {
      // Up to three tries. Each failed start calls stop, which closes the Player so the next
      // prepare builds a new one; three failures sleep 6 s in all.
      int attempts = 0;

      boolean failed;
      do {
         this.prepare();
         // If prepare could not create a Player, play gives up without retrying.
         if(this.player == null) {
            return;
         }

         failed = false;

         try {
            this.player.start();
         } catch (Exception e) {
            failed = true;
         }

         if(failed) {
            ++attempts;
            this.stop();
            Platform.sleep(2000);
         }
      } while(failed && attempts < 3);

      if(failed) {
         return;
      }
   }

   private void prepare() {
      // An existing Player is prefetched again and gets the volume again; any exception leaves it
      // as it is.
      if(this.player != null) {
         try {
            this.player.prefetch();

            try {
               this.applyVolume();
               return;
            } catch (Exception e) {
               return;
            }
         } catch (Exception e) {
            return;
         }
      } else {
         InputStream stream;
         if(this.data != null) {
            stream = new ByteArrayInputStream(this.data, 0, this.data.length);
         } else {
            stream = this.getClass().getResourceAsStream(this.resourcePath);
         }

         try {
            try {
               // Each later setup step has its own guard, so a failing step such as volume does
               // not throw away a Player that was created.
               this.player = Manager.createPlayer(stream, "audio/" + MIME_TYPES[this.typeIndex]);

               try {
                  this.player.realize();
               } catch (Exception ignored) {
                  ;
               }

               try {
                  this.player.prefetch();
               } catch (Exception ignored) {
                  ;
               }

               try {
                  this.player.setLoopCount(this.loopCount);
               } catch (Exception ignored) {
                  ;
               }

               try {
                  this.applyVolume();
               } catch (Exception ignored) {
                  ;
               }
            } catch (Exception e) {
               if(this.player != null) {
                  try {
                     this.player.close();
                  } catch (Exception ignored) {
                     ;
                  }

                  this.player = null;
               }
            }
         } finally {
            // The stream is closed whether or not creating the Player succeeded.
            try {
               if(stream != null) {
                  stream.close();
               }
            } catch (Exception ignored) {
               ;
            }

         }

      }
   }

   public final void stop() {
      if(this.player == null) {
         return;
      } else {
         // Each teardown step is guarded on its own, so a failure in stop or deallocate still
         // reaches close and clears the field.
         try {
            if(this.player != null) {
               this.player.stop();
            }
         } catch (Exception ignored) {
            ;
         }

         try {
            if(this.player != null) {
               this.player.deallocate();
            }
         } catch (Exception ignored) {
            ;
         }

         try {
            if(this.player != null) {
               this.player.close();
            }
         } catch (Exception ignored) {
            ;
         }

         this.player = null;
      }
   }

   private void applyVolume() {
      VolumeControl control;
      // The volume is set only when the Player offers a VolumeControl; MusicManager passes 100.
      if((control = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
         control.setLevel(this.volume);
      }

   }

   /**
    * Player events are ignored.
    */
   public final void playerUpdate(Player source, String event, Object eventData) {
   }
}
