/*
 * Plays the game's music tracks through the MIDP media API. loadPlayer reads a track's bytes from
 * a resource file, builds a realized Player for it and caches it in a slot indexed by track
 * number. play makes one cached player the current one, stopping the previous track first, and
 * stopPlayer stops, rewinds and forgets it. The static currentPlayer and currentTrack pair is the
 * only playback state and is shared by every caller and by playerUpdate. init must run before
 * loadPlayer or play, because it creates the cache.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer extends Thread implements PlayerListener {
   public static int currentTrack = -1;
   private static Player currentPlayer;
   private static Player[] players;
   public static int queuedTrack = -1;

   public final void playerUpdate(Player p, String status, Object data) {
      try {
         // Playback ending or failing releases the current track, except when track 4 is current;
         // stopPlayer also does nothing while currentTrack is -1.
         if((status == END_OF_MEDIA || status.equals(ERROR)) && currentTrack != 4 && currentTrack != -1) {
            stopPlayer();
         }
      } catch (Exception e) {
      }

   }

   public static void init() {
      currentPlayer = null;
      // Track numbers index this array directly, so they must lie between 0 and 19.
      players = new Player[20];
   }

   static void play(int track, boolean loop) {
      if(track > -1 && GameEngine.soundEnabled && players[track] != null) {
         // Track 10 plays only in state 36, and a track that is already started is not
         // restarted.
         if((track != -1 || currentTrack != 0 && currentTrack != 1 && currentTrack != 2) && (track != 10 || GameEngine.state == 36) && (currentPlayer == null || currentPlayer.getState() != Player.STARTED || currentTrack != track)) {
            // Stopping first removes the old listener, rewinds the old player and clears
            // currentPlayer, so the lookup below picks this track's player.
            if(currentPlayer != null) {
               stopPlayer();
            }

            try {
               if(track == -1) {
                  loop = true;
               }

               if(currentPlayer == null) {
                  currentPlayer = players[track];
               }

               if(currentPlayer != null) {
                  currentPlayer.addPlayerListener(GameEngine.playerListener);
                  if(loop) {
                     // A looped track plays 30 times in all rather than forever.
                     currentPlayer.setLoopCount(30);
                  }

                  currentPlayer.start();
                  // The track is recorded only after start succeeds, so a failed start leaves
                  // currentTrack unchanged.
                  currentTrack = track;
               }
            } catch (Exception e) {
               // Nor is the failed player left current, so the next play starts its own track.
               currentPlayer = null;
            }
         }

      }
   }

   /**
    * Does nothing with sound off or no track current, and any media exception is swallowed,
    * leaving the state as far as it got.
    */
   static void stopPlayer() {
      if(GameEngine.soundEnabled && currentTrack > -1) {
         try {
            if(currentPlayer != null) {
               currentPlayer.removePlayerListener(GameEngine.playerListener);
               if(currentPlayer.getState() == Player.STARTED) {
                  currentPlayer.stop();
               }

               yield();
               // Rewinding means the cached player starts from the beginning the next time this
               // track is played.
               currentPlayer.setMediaTime(0L);
               currentPlayer = null;
               currentTrack = -1;
            }
         } catch (Exception e) {
         }

      }
   }

   static void playOnce(int track) {
      play(track, false);
   }

   static void stopIfEnabled() {
      if(GameEngine.soundEnabled) {
         stopPlayer();
      }
   }

   public static void loadPlayer(int track) {
      try {
         // Loaded players are kept, so each track is read and realized at most once.
         if(players[track] == null) {
            GameEngine.openResourceFile("/s_g.bin");
            byte[] musicData = GameEngine.readResource(track);
            // The content type is picked from the file header: "RIFF" is WAV, "#!AMR" is AMR, anything else MIDI.
            String format = musicData[0] == 82 && musicData[1] == 73 && musicData[2] == 70 && musicData[3] == 70? "audio/x-wav":(musicData[0] == 35 && musicData[1] == 33 && musicData[2] == 65 && musicData[3] == 77 && musicData[4] == 82?"audio/amr":"audio/midi");
            players[track] = Manager.createPlayer(new ByteArrayInputStream(musicData),format);
            // realize does the media preparation now, so a later start has less to do; if anything
            // fails the slot stays null and play ignores that track.
            players[track].realize();
         }

      } catch (Exception e) {
      }
   }
}
