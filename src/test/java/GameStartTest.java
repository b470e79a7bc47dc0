/*
 * Boots the real game through HeadlessGame and checks what run() built: one decoded sheet from
 * /i_g.bin and ten actors, in slot order and on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
   @Test
   public void startsInMicroEmulatorWithTheSheetAndTenActors() throws Exception {
      HeadlessGame.start();
      assertEquals(1, GameEngine.tileMaps.length);
      assertEquals("the cell of /i_g.bin is decoded", 0xFFFF8800, GameEngine.tileMaps[0].cellPixels[0][255]);
      for(int i = 0; i < 10; ++i) {
         assertEquals(i, GameEngine.actors[i].slot);
         assertTrue(GameEngine.actors[i].isOnScreen());
      }
   }
}
