/*
 * Drives Sprite against TileMapTest.solidSheet, installed before each test as the only TileMap
 * with the camera at the origin, so delays, offsets and sizes are known numbers. Positions are in
 * 1/256 pixels, hence 8 << 8 for pixel 8. Camera, actors, random and Bounds.hitBox are static and
 * shared with the stopped game, so each test sets what it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites of type 0, whose sheet in GameEngine.tileMaps is TileMapTest.solidSheet(). */
public class SpriteTest {
   @BeforeClass
   public static void startGame() throws Exception {
      HeadlessGame.startQuiet();
   }

   @Before
   public void joinAsTheEngineDoes() {
      GameEngine.tileMaps = new TileMap[] {new TileMap(TileMapTest.solidSheet())};
      GameEngine.cameraX = 0;
      GameEngine.cameraY = 0;
   }

   static Sprite at(int x, int y) {
      Sprite sprite = new Sprite(0, 0);
      sprite.x = x;
      sprite.y = y;
      return sprite;
   }

   static void advance(Sprite sprite, int steps) {
      for(int i = 0; i < steps; ++i) {
         sprite.advance(true);
      }
   }

   @Test
   public void animatesWithTheSheetsDelaysAndSequences() {
      // Anim 4 has two frames, of delays 3 and 5; asking for it again, or for -1, does not restart it.
      Sprite sprite = new Sprite(0, 4);
      // Three steps use up frame 0's delay of 3.
      advance(sprite, 3);
      sprite.setAnim(4, 0);
      sprite.setAnim(-1, 0);
      assertEquals(1, sprite.frame);
      // Five more use up frame 1's delay of 5 and wrap to frame 0.
      advance(sprite, 5);
      assertEquals(0, sprite.frame);
      assertTrue(sprite.animEnded);
      // Without looping it stays on its last frame.
      sprite.setAnim(3, 0);
      sprite.setAnim(4, 0);
      sprite.looping = false;
      for(int i = 0; i < 8; ++i) {
         // updateFrame alone, eight times for delays 3 + 5; without looping the sprite ends on
         // frame 1.
         sprite.updateFrame();
      }

      assertArrayEquals(new int[] {1, 1}, new int[] {sprite.frame, sprite.animEnded ? 1 : 0});
      // Delay 0 holds the frame.
      sprite.setAnim(0, 0);
      advance(sprite, 3);
      assertFalse(sprite.animEnded);
      // A sequence plays anim 1, then 3, then 0; setAnim cancels it.
      sprite.setAnimSequence(1, 3, 2);
      advance(sprite, 1);
      assertEquals(3, sprite.animation);
      advance(sprite, 2);
      assertEquals(0, sprite.animation);
      sprite.setAnimSequence(1, 3, 2);
      sprite.setAnim(1, 0);
      advance(sprite, 1);
      assertEquals(1, sprite.animation);
   }

   @Test
   public void drawsOnlyOnScreenAndAdvancesEitherWay() {
      Image image = Image.createImage(16, 16);
      Graphics g = image.getGraphics();
      int[] rgb = new int[1];
      // Anim 3 is the 3 x 2 cell 18 at (1, -2), of delay 1.
      Sprite sprite = at(8 << 8, 8 << 8);
      sprite.setAnim(3, 0);
      sprite.draw(g, true);
      image.getRGB(rgb, 0, 1, 9, 6, 1, 1);
      assertEquals(0xFF00FF00, rgb[0]);
      assertTrue(sprite.animEnded);
      g.setColor(0);
      g.fillRect(0, 0, 16, 16);
      GameEngine.cameraX = 200;
      sprite.setAnim(1, 0);
      // With camera x 200 the sprite is off screen and nothing is drawn, yet the anim still
      // advanced to its end.
      sprite.draw(g, true);
      image.getRGB(rgb, 0, 1, 9, 6, 1, 1);
      assertEquals(0xFF000000, rgb[0]);
      assertTrue(sprite.animEnded);
   }

   @Test
   public void placesOnScreenClampsAndMoves() {
      GameEngine.cameraX = 10;
      GameEngine.cameraY = 20;
      GameEngine.screenOffsetX = 3;
      GameEngine.screenOffsetY = 4;
      // 25600 is pixel 100: 100 - 10 + 3 = 93 and 100 - 20 + 4 = 84.
      assertArrayEquals(new int[] {93, 84}, new int[] {Sprite.toScreenX(25600), Sprite.toScreenY(25600)});
      GameEngine.screenOffsetX = 0;
      GameEngine.screenOffsetY = 0;
      // Visible while its extent reaches pixels 100 to 276 of the world.
      GameEngine.cameraX = 100;
      Sprite sprite = at(96 << 8, 0);
      sprite.extentX = new int[] {-4, 4};
      // Extent -4 to 4 at pixel 96 covers 92 to 100, touching the first visible pixel.
      assertTrue(sprite.isOnScreen());
      sprite.x = 95 << 8;
      assertFalse(sprite.isOnScreen());
      sprite.x = 280 << 8;
      assertTrue(sprite.isOnScreen());
      sprite.x = 281 << 8;
      // At 280 it starts at 276, the last visible pixel; at 281 it starts at 277.
      assertFalse(sprite.isOnScreen());
      // The walkable area's left edge is 12800 at its top and 2560 at its bottom; the right edge
      // grows from 108800 to 119040. A point inside stays.
      // A point above or below the area takes the edges of the row it is moved to.
      sprite = at(0, 70000);
      sprite.clampPosition();
      // 70000 lies below the bottom 56320, so y becomes 56320 and x the bottom row's left edge
      // 2560.
      assertArrayEquals(new int[] {2560, 56320}, new int[] {sprite.x, sprite.y});
      sprite.targetX = 0;
      sprite.targetY = 0;
      sprite.clampTarget();
      assertArrayEquals(new int[] {12800, 22784}, new int[] {sprite.targetX, sprite.targetY});
      sprite.targetX = 200000;
      sprite.targetY = 22784;
      sprite.clampTarget();
      assertEquals(108800, sprite.targetX);
      sprite = at(50000, 40000);
      sprite.clampPosition();
      assertArrayEquals(new int[] {50000, 40000}, new int[] {sprite.x, sprite.y});
      // Distances: pixels squared, and the approximate length, in both of its ranges.
      assertEquals(100, Sprite.distanceSquared(2560, 0, 0, 0));
      // Exact lengths would be 5000 and about 111803; signs do not change the result.
      assertArrayEquals(new int[] {4966, 110725, 0}, new int[] {Sprite.approxDistance(3000, -4000), Sprite.approxDistance(-100000, 50000), Sprite.approxDistance(0, 0)});
      // Steps are scaled to the speed; the last lands on the target; no speed, no move.
      sprite = at(0, 0);
      assertFalse(sprite.moveToward(3000, 4000, 1000));
      // 604 and 805 are 3000 and 4000 scaled by 1000 / 4966, the approximate length, rather than
      // by 1000 / 5000.
      assertArrayEquals(new int[] {604, 805}, new int[] {sprite.x, sprite.y});
      assertFalse(sprite.moveToward(3000, 4000, 0));
      // About 3996 remains, less than 10000, so the sprite lands on the target and true reports
      // arrival.
      assertTrue(sprite.moveToward(3000, 4000, 10000));
      assertArrayEquals(new int[] {3000, 4000}, new int[] {sprite.x, sprite.y});
   }

   @Test
   public void collidesByBoundsSpansAndTheSharedHitBox() {
      Sprite self = at(0, 0);
      Sprite other = at(0, 0);
      self.bounds = new int[] {-10, -10, 10, 10};
      other.bounds = new int[] {-10, -10, 10, 10};
      Bounds.hitBox = new int[] {-5, -5, 5, 5};
      // Each case: the other sprite's position, then whether the boxes overlap, whether the hit
      // boxes do, and whether the span -10 to 10 at height 0 touches the other sprite.
      int[][] cases = {{20, 0, 1, 0, 1}, {21, 0, 0, 0, 0}, {-20, 0, 1, 0, 1}, {-21, 0, 0, 0, 0}, {0, 20, 1, 0, 0}, {0, 21, 0, 0, 0},
            {0, -20, 1, 0, 0}, {0, -21, 0, 0, 0}, {10, 0, 1, 1, 1}, {0, -10, 1, 1, 1}, {0, 11, 1, 0, 0}};
      for(int[] c : cases) {
         other.x = c[0];
         other.y = c[1];
         String at = c[0] + ", " + c[1];
         // Bounds of 10 each way meet at a distance of 20, and meeting counts; 21 does not.
         assertEquals(at, c[2] == 1, self.overlaps(null, other));
         // Only the shared hit box counts here: at (10, 0) the boxes -5 to 5 and 5 to 15 meet at x
         // 5.
         assertEquals(at, c[3] == 1, self.collidesWith(other));
         // pointInside checks the other sprite's bounds, not the hit box: at (20, 0) they start at
         // x 10, the span's end.
         assertEquals(at, c[4] == 1, Sprite.pointInside(-10, 10, 0, other));
      }
   }

   @Test
   public void findsTheNearestTeammate() {
      for(int i = 0; i < 10; ++i) {
         GameEngine.actors[i] = at(100 << 8, 100 << 8);
      }

      // Actor 0 is nearest on the left side, but it faces right and stands ahead of the searcher,
      // so with preferSameSide it costs four times more. y counts double: 7 is nearer than 5.
      GameEngine.actors[0] = at(10 << 8, 0);
      GameEngine.actors[0].facingRight = true;
      GameEngine.actors[1] = at(12 << 8, 0);
      GameEngine.actors[5] = at(0, 6 << 8);
      GameEngine.actors[7] = at(11 << 8, 0);
      Sprite self = at(0, 0);
      // true ranks a group holding 0 and 1 and false one holding 5 and 7: actor 7 at 11 loses to 1
      // at 12 under true, and 0 at 10 loses to 7 under false; passing 0 skips actor 0.
      assertArrayEquals(new int[] {0, 1, 1, 7}, new int[] {self.findNearest(true, -1, false), self.findNearest(true, 0, false), self.findNearest(true, -1, true), self.findNearest(false, -1, false)});
   }

   @Test
   public void keepsSlotsFlagsAndRandomRanges() {
      Sprite sprite = at(0, 0);
      sprite.slot = 3;
      sprite.setSlot(6, 2);
      // With extra 0 only the value changes: the extra 2 stays.
      sprite.setSlot(5, 0);
      assertArrayEquals(new int[] {5, 2}, new int[] {GameEngine.slotValues[3], GameEngine.slotExtras[3]});
      sprite.flags = 5;
      assertArrayEquals(new boolean[] {true, false}, new boolean[] {sprite.hasFlag(4), sprite.hasFlag(2)});
      // A negative draw is masked to 24 bits: 16777215 % 3 is 0.
      GameEngine.random = new Random() {
         public int nextInt() {
            return -1;
         }
      };
      // (10, 13) gives 10 + 0; (7, 3) and (5, 5) give their first bound, with no division by zero.
      assertArrayEquals(new int[] {10, 7, 5}, new int[] {Sprite.randomRange(10, 13), Sprite.randomRange(7, 3), Sprite.randomRange(5, 5)});
   }
}
