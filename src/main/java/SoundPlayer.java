/*
 * Plays MIDI sound effects through one MMAPI Player at a time, stopping and closing the previous
 * player before each new one. play is gated by the sound setting, by GameCanvas2.initialized and
 * by a gap of at least 7 game frames since the last start. Index 0 loops and sets busy, which
 * blocks further sounds until stop, reset or release clears it. Aeronauts calls reset on pause and
 * resume on restart.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer {
   private static boolean busy = false;
   private static boolean paused = false;
   private static int currentIndex = 0;
   private static Player currentPlayer;
   private static Player[] players = new Player[9];
   /**
    * Starts at -100 so the frame-gap check passes on the first call.
    */
   private static int startFrame = -100;
   
   public static boolean play(int index) {
      if (SettingsStore.getInt("sound") == 0 || !GameCanvas2.initialized || (GameCanvas2.frameCounter - startFrame) < 7) {
         return false;
      }
      
      if(busy) {
         return false;
      }
      
      if (index < players.length) {
         try {
            stop();
            InputStream is = null;
            players[currentIndex] = null;
            currentPlayer = null;
            
            // Only indexes 0, 1 and 4 open a resource stream.
            if (index == 0) {
               is = "".getClass().getResourceAsStream("/res/sfx/title.mid");
            }

            if (index == 1) {
               is = "".getClass().getResourceAsStream("/res/sfx/Pickup.mid");
            }
            
            if (index == 4) {
               is = "".getClass().getResourceAsStream("/res/sfx/hit.mid");
            }
            
            try {
   
               if (index == 0) {
                  if(is != null)
                     players[index] = Manager.createPlayer(is, "audio/midi");
               }else{
                  if(is != null)
                     players[index] = Manager.createPlayer(is, "audio/midi");
               }
   
            } catch (Exception e) {
            }
   
   
            players[index].realize();
            players[index].prefetch();
   
            // Yields until the player reports PREFETCHED, then goes on to start it.
            while (players[index].getState() != Player.PREFETCHED) {
               Thread.yield();
            }
   
            if (index == 0) {
               // A loop count of -1 repeats the tune until it is stopped.
               players[index].setLoopCount(-1);
               busy = true;
            }
   
            ((VolumeControl)players[index].getControl("VolumeControl")).setLevel(100);
            players[index].start();
            
            // Recorded so that resume can replay the same index and the next frame gap is measured
            // from this start.
            startFrame = GameCanvas2.frameCounter;
            currentPlayer = players[index];
            currentIndex = index;
         } catch (Exception e) {
            System.out.println("ERROR while playing: " + e.getMessage());
            if (players[index] != null) players[index].close();
            e.printStackTrace();
         }
      }
      return true;
   }
   
   protected static void reset() {
      busy = false;
      stop();
      return;
   }
   
   protected static void resume() {
      if (Aeronauts.gameState != null && GameCanvas2.screenState != 100) {
         play(currentIndex);
      }
      return;
   }
   
   public static void release() {
      stop();

      for (int i = 0; i < players.length; i++) {
         players[i] = null;
      }

      busy = false;
      System.gc();
      return;
   }
   
   public static boolean stop() {
      try {
         busy = false;
         // With no current player this call throws, and the outer handler prints the message; stop
         // returns true either way.
         currentPlayer.stop();

         try {
            currentPlayer.deallocate();
            currentPlayer.close();
         } catch (Exception e) {
         }

         currentPlayer = null;
         Thread.yield();
         System.gc();
      } catch (Exception e) {
         System.out.println("ERROR while stopping: " + e.getMessage());
      }
      return true;
   }
}
