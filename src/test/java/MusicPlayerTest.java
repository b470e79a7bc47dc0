/*
 * Runs MusicPlayer inside MicroEmulator once startQuiet has stopped the engine loop, so only the
 * tests play tracks. @Before resets sound, state and the player as GameEngine.run does, so each
 * test starts with nothing current; currentTrack -1 is how the tests see silence. player reads the
 * private players array by reflection to check each Player's content type, state and media time.
 * awaitEnd polls for up to 5 s until the track leaves STARTED, then waits 200 ms more so its
 * end-of-media handling can run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the tracks of the test pack src/test/resources/s_g.bin: 0 and 3 to 10 are short MIDI
 * tracks, 1 is a WAV track and 2 an AMR track, which MicroEmulator cannot load.
 */
public class MusicPlayerTest {
   @BeforeClass
   public static void startGame() throws Exception {
      HeadlessGame.startQuiet();
   }

   @Before
   public void joinAsTheEngineDoes() {
      GameEngine.soundEnabled = true;
      GameEngine.state = 0;
      // Stops whatever the previous test left playing before init.
      MusicPlayer.stopPlayer();
      MusicPlayer.init();
      GameEngine.playerListener = new MusicPlayer();
   }

   private static Player player(int track) throws Exception {
      Field players = MusicPlayer.class.getDeclaredField("players");
      players.setAccessible(true);
      // get(null) since the field is static; an entry stays null where loading failed.
      return ((Player[]) players.get(null))[track];
   }

   private static void awaitEnd(int track) throws Exception {
      for(int i = 0; i < 100 && player(track).getState() == Player.STARTED; ++i) {
         Thread.sleep(50L);
      }

      Thread.sleep(200L);
   }

   @Test
   public void loadPicksThePlayerByHeaderAndAFailedLoadLeavesTheSlotEmpty() throws Exception {
      MusicPlayer.loadPlayer(0);
      MusicPlayer.loadPlayer(1);
      MusicPlayer.loadPlayer(2);
      assertEquals("audio/midi", player(0).getContentType());
      assertEquals("audio/x-wav", player(1).getContentType());
      assertNull(player(2));
      // Playing the empty slot neither throws nor makes anything current.
      MusicPlayer.play(2, false);
      assertEquals(-1, MusicPlayer.currentTrack);
      MusicPlayer.play(1, false);
      assertEquals(1, MusicPlayer.currentTrack);
   }

   @Test
   public void playRecordsTheTrackAndStoppingRewindsIt() throws Exception {
      MusicPlayer.loadPlayer(0);
      MusicPlayer.play(0, true);
      assertEquals(0, MusicPlayer.currentTrack);
      assertEquals(Player.STARTED, player(0).getState());
      Thread.sleep(100L);
      MusicPlayer.stopPlayer();
      assertEquals(-1, MusicPlayer.currentTrack);
      assertNotEquals(Player.STARTED, player(0).getState());
      // Stopping also rewinds, so media time is back at 0.
      assertEquals(0L, player(0).getMediaTime());
      MusicPlayer.loadPlayer(3);
      MusicPlayer.playOnce(3);
      assertEquals(3, MusicPlayer.currentTrack);
      MusicPlayer.stopIfEnabled();
      assertEquals(-1, MusicPlayer.currentTrack);
      assertNotEquals(Player.STARTED, player(3).getState());
   }

   @Test
   public void endOfMediaStopsTheTrackExceptTrack4() throws Exception {
      MusicPlayer.loadPlayer(7);
      MusicPlayer.playOnce(7);
      assertEquals(7, MusicPlayer.currentTrack);
      awaitEnd(7);
      // Reaching its end cleared currentTrack without a stop call.
      assertEquals(-1, MusicPlayer.currentTrack);
      MusicPlayer.loadPlayer(4);
      MusicPlayer.playOnce(4);
      awaitEnd(4);
      assertEquals(4, MusicPlayer.currentTrack);
   }

   @Test
   public void track10PlaysOnlyInState36AndNothingPlaysWithSoundOff() throws Exception {
      MusicPlayer.loadPlayer(10);
      MusicPlayer.play(10, false);
      assertEquals(-1, MusicPlayer.currentTrack);
      GameEngine.state = 36;
      GameEngine.soundEnabled = false;
      MusicPlayer.play(10, false);
      // Sound off blocks the track even in state 36, so both conditions must hold.
      assertEquals(-1, MusicPlayer.currentTrack);
      GameEngine.soundEnabled = true;
      MusicPlayer.play(10, false);
      assertEquals(10, MusicPlayer.currentTrack);
   }

   @Test
   public void aFailedStartLeavesNothingCurrentSoTheNextTrackPlays() throws Exception {
      // MicroEmulator's MIDI player closes itself at the end of its media: it cannot start again.
      MusicPlayer.loadPlayer(0);
      MusicPlayer.loadPlayer(7);
      MusicPlayer.play(0, false);
      awaitEnd(0);
      // Track 0 closed at its end, so this start fails and must not leave 0 current; track 7 still
      // plays afterwards.
      MusicPlayer.play(0, false);
      assertEquals(-1, MusicPlayer.currentTrack);
      MusicPlayer.play(7, false);
      assertEquals(7, MusicPlayer.currentTrack);
   }
}
