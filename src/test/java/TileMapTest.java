/*
 * Builds TileMap input from ints rather than loading a pack: sheet writes two zero bytes, the
 * flags, the cell count and the given parts, and table lays out a frame or anim table. le splits
 * values into little-endian bytes and concat joins the pieces. @Before decodes PIXEL_SHEET and
 * installs it and solidSheet at tileMaps 0, 1 and 10. paint and block draw through paintAnimFrame
 * into a 16 x 16 image and read it back, so results are colours at pixel positions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {
   static final int R = 0xFFFF0000;
   static final int G = 0xFF00FF00;
   static final int B = 0xFF0000FF;
   static final int W = 0xFFFFFFFF;
   static final int K = 0xFF000000;
   // Cell 0 is 2 x 2 (R G / B W in palette row 0, W B / G R in row 1), cell 1 is 1 x 1. Frame 1
   // nests frame 0 mirrored at (1, 1); anim 2 shows frame 0 moved by (1, 2) and mirrored.
   static final byte[] PIXEL_SHEET = sheet(0x1010100, 2, new int[] {0, 2, 2, 0, 1, 1},
         table(4, new int[] {0, 0, 0, 0, 0, 1, 1, 0x11}, 1, 0, 1, 1),
         table(5, new int[] {0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 2, 1}, 1, 0, 1, 1, 1, 2),
         new int[] {0x88, 0x88, 2, 4}, le(4, R, G, B, W, W, B, G, R), le(2, 10225, 4), new int[] {0, 1, 2, 3}, le(2, 1), new int[] {3});
   TileMap pixels;
   TileMap solids;

   /** A sheet in TileMap's format: its flags, its cell count, then the parts that follow. */
   static byte[] sheet(int flags, int columns, int[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int value : concat(new int[2], le(4, flags), le(2, columns), concat(parts))) {
         // write keeps only the low 8 bits, so le's unshifted values and negative bytes such as -2
         // (0xFE) each become one byte.
         out.write(value);
      }

      return out.toByteArray();
   }

   /** A frame or anim table: the records, then each (count, start) pair as a sequence. */
   static int[] table(int size, int[] records, int... countsAndStarts) {
      // records must hold a whole number of size-int records; e.g. 8 ints of size 4 with pairs (1,
      // 0), (1, 1) give 2, 0, the records, 2, 0, then 1, 0, 0, 0 and 1, 0, 1, 0.
      int[] out = concat(le(2, records.length / size), records, le(2, countsAndStarts.length / 2));
      for(int i = 0; i < countsAndStarts.length; i += 2) {
         out = concat(out, new int[] {countsAndStarts[i], 0}, le(2, countsAndStarts[i + 1]));
      }

      return out;
   }

   static int[] le(int bytes, int... values) {
      int[] out = new int[values.length * bytes];
      for(int i = 0; i < out.length; ++i) {
         // No masking: le(2, 0x1234) gives 0x1234 and 0x12, which the writer turns into 0x34 and
         // 0x12.
         out[i] = values[i / bytes] >> 8 * (i % bytes);
      }

      return out;
   }

   static int[] concat(int[]... parts) {
      int[] out = new int[0];
      for(int[] part : parts) {
         int[] joined = new int[out.length + part.length];
         System.arraycopy(out, 0, joined, 0, out.length);
         System.arraycopy(part, 0, joined, out.length, part.length);
         out = joined;
      }

      return out;
   }

   /**
    * Cells 0 to 18, all empty but 15 (blue, 2 x 4) and 18 (green, 3 x 2), solid colours. Frames: 0
    * cell 8, 1 cell 3, 2 cell 6, 3 cell 18 at (1, -2), 4 that and cell 15 at (-3, 1), 5 the anchor
    * entry 168 at (3, -4). Anims 0 to 3 show frames 0 (delay 0, held) to 3 (delay 1); 4 is frame 3
    * (delay 3) then frame 5 (delay 5, offsets (2, 1)); 5 is frame 4 with offsets (2, 1).
    */
   static byte[] solidSheet() {
      int[] cells = new int[0];
      for(int i = 0; i < 19; ++i) {
         // Other cells are three zero bytes; 15 and 18 are -2, a 4-byte colour, then width and
         // height.
         cells = concat(cells, i != 15 && i != 18 ? new int[3] : concat(new int[] {-2}, le(4, i == 15 ? B : G), i == 15 ? new int[] {2, 4} : new int[] {3, 2}));
      }

      return sheet(0x10100, 19, cells,
            table(4, new int[] {8, 0, 0, 0, 3, 0, 0, 0, 6, 0, 0, 0, 18, 1, -2, 0, 18, 1, -2, 0, 15, -3, 1, 0, 168, 3, -4, 0}, 1, 0, 1, 1, 1, 2, 1, 3, 2, 4, 1, 6),
            table(5, new int[] {0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 2, 1, 0, 0, 0, 3, 1, 0, 0, 0, 3, 3, 0, 0, 0, 5, 5, 2, 1, 0, 4, 1, 2, 1, 0}, 1, 0, 1, 1, 1, 2, 1, 3, 2, 4, 1, 6));
   }

   /** Decodes a 3 x 1 cell from its pixel bytes, with one palette row given as bytes. */
   static int[] decode(int marker, int[] colours, int mode, int... bytes) {
      // The colour count is colours.length / 4 for marker 0x8888 and / 2 otherwise; mode and byte
      // count follow as 2-byte values.
      TileMap map = new TileMap(sheet(0x1000000, 1, new int[] {0, 3, 1}, le(2, marker), new int[] {1, colours.length / (marker == 0x8888 ? 4 : 2)}, colours, le(2, mode, bytes.length), bytes));
      // With true the argument counts rows, so 1 decodes row 0, the only one.
      map.cacheAll(1, true);
      return map.cellPixels[0];
   }

   @BeforeClass
   public static void startGame() throws Exception {
      HeadlessGame.startQuiet();
   }

   @Before
   public void loadAsTheEngineDoes() {
      this.pixels = new TileMap(PIXEL_SHEET);
      this.pixels.cacheAll(this.pixels.paletteRows, true);
      this.solids = new TileMap(solidSheet());
      // Slot 10 is where overlays over active cell 6 come from; 2 to 9 stay null.
      GameEngine.tileMaps = new TileMap[11];
      GameEngine.tileMaps[0] = this.pixels;
      GameEngine.tileMaps[1] = this.solids;
      GameEngine.tileMaps[10] = this.solids;
   }

   /** Paints frame 0 of the anim at (8, 8) into a black 16 x 16 image and reads it back. */
   static int[] paint(TileMap map, int anim, int transform, int variant) {
      Image image = Image.createImage(16, 16);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 16, 16);
      map.paintAnimFrame(g, anim, 0, 8, 8, transform, 0, 0, 0, variant);
      // Scanlength 16 puts pixel (x, y) at rgb[y * 16 + x], which block relies on.
      int[] rgb = new int[256];
      image.getRGB(rgb, 0, 16, 0, 0, 16, 16);
      return rgb;
   }

   /** The colours of the 2 x 2 block whose top left is (x, y). */
   static int[] block(int[] rgb, int x, int y) {
      return new int[] {rgb[y * 16 + x], rgb[y * 16 + x + 1], rgb[y * 16 + x + 16], rgb[y * 16 + x + 17]};
   }

   @Test
   public void parsesCellsTablesPalettesAndPixelModes() {
      // Flags 2 and 4 add alpha, x and y bytes to a cell; -2 skips its colour, -7 reads it again as
      // those fields and its size.
      TileMap map = new TileMap(sheet(6, 3, new int[] {0, 9, 7, 8, 5, 6, -2, 1, 2, 3, 4, 2, 3, -7, 10, 11, 12, 4, 1}));
      assertArrayEquals(new byte[] {9, 0, 10}, map.alphaLevels);
      assertArrayEquals(new byte[] {7, 0, 11}, map.flagsX);
      assertArrayEquals(new byte[] {8, 0, 12}, map.flagsY);
      assertArrayEquals(new byte[] {5, 6, 2, 3, 4, 1}, map.cellSizes);
      assertArrayEquals(new byte[] {0, -2, -7}, map.cellTypes);
      // Cell 1's bytes 1, 2, 3, 4 read low first give 0x04030201.
      assertArrayEquals(new int[] {0, 0x04030201, 0x040C0B0A}, map.colors);
      assertArrayEquals(new byte[] {1, 1, 1, 1, 2, 1}, this.solids.frameCounts);
      assertArrayEquals(new short[] {0, 1, 2, 3, 4, 6}, this.solids.frameStarts);
      assertArrayEquals(new byte[] {1, 1, 1, 1, 2, 1}, this.solids.animCounts);
      assertArrayEquals(new short[] {0, 1, 2, 3, 4, 6}, this.solids.animStarts);
      assertEquals(35, this.solids.animData.length);
      // 16-bit colours widen each nibble; 25840 packs an index (1 bit for 2 columns) and a count.
      assertArrayEquals(new int[] {0xFF8800CC, 0xFF8800CC, 0xFF000011}, decode(0, le(2, 0xF80C, 0xF001), 25840, 2, 1));
      // 32-bit colours; 10225: bytes over 127 start a run of (byte - 128) of the next index.
      assertArrayEquals(new int[] {W, W, B}, decode(0x8888, le(4, B, W), 10225, 0x82, 1, 0));
      assertArrayEquals(new int[3], decode(0x8888, le(4, B, W), 0, 1));
      // A truncated buffer keeps what was read: here the frame tables, but not the anims.
      byte[] whole = solidSheet();
      // The anim table takes 2 + 35 + 2 + 6 * 4 = 63 bytes, so 30 fewer cut only into it.
      byte[] cut = new byte[whole.length - 30];
      System.arraycopy(whole, 0, cut, 0, cut.length);
      TileMap truncated = new TileMap(cut);
      assertEquals(19, truncated.columns);
      assertArrayEquals(this.solids.frameStarts, truncated.frameStarts);
      assertNull(truncated.animCounts);
   }

   @Test
   public void cachesRowsSharesThemReleasesAndCopies() {
      // In @Before, rows 0 to N-1 were cached; here only row 1.
      assertArrayEquals(new int[] {W, B, G, R}, this.pixels.cellPixels[2]);
      assertArrayEquals(new int[] {R}, this.pixels.cellPixels[3]);
      TileMap map = new TileMap(PIXEL_SHEET);
      // With false the argument names one row: row 1 fills cells 2 and 3, and row 0 stays null.
      map.cacheAll(1, false);
      assertNull(map.cellPixels[0]);
      assertArrayEquals(new int[] {W, B, G, R}, map.cellPixels[2]);
      // Row 0 is shared into row 1, then cell 0 of row 1 is decoded again and the data released.
      map.cacheAll(0, false);
      map.cacheCells(1, 0, 0, 0, true);
      assertSame(map.cellPixels[1], map.cellPixels[3]);
      assertArrayEquals(new int[] {W, B, G, R}, map.cellPixels[2]);
      map.clearCache();
      map.cacheAll(0, false);
      assertArrayEquals(new int[4][], map.cellPixels);
      // Another map's cells are shared from its cell 2 on.
      map.copyData(0, 0, -1, 2);
      // tileMaps[0] is this.pixels, so its row 1 arrays now sit at map's cells 0 and 1.
      assertSame(this.pixels.cellPixels[2], map.cellPixels[0]);
      assertSame(this.pixels.cellPixels[3], map.cellPixels[1]);
   }

   @Test
   public void paintsFlipsAndTurnsThroughTheNokiaStandIn() {
      // Each case: the transform, the top left of the cell, then its 2 x 2 colours.
      int[][] cases = {{0, 8, 8, R, G, B, W}, {1, 6, 8, G, R, W, B}, {2, 8, 6, B, W, R, G}, {3, 6, 6, W, B, G, R},
            {4, 8, 8, G, W, R, B}, {5, 6, 8, R, B, G, W}, {6, 8, 6, W, G, B, R}, {7, 6, 6, B, R, W, G}};
      for(int[] c : cases) {
         // Mirroring moves the cell to the other side of its anchor, e.g. x 6 instead of 8; from 4
         // on, a counter-clockwise quarter turn is added, turning R G / B W into G W / R B.
         assertArrayEquals("transform " + c[0], new int[] {c[3], c[4], c[5], c[6]}, block(paint(this.pixels, 0, c[0], -1), c[1], c[2]));
      }

      // Mirrored, the cell would start at (6, 8); the anim's offset (1, 2) puts it at (7, 10).
      assertArrayEquals(new int[] {G, R, W, B}, block(paint(this.pixels, 2, 0, -1), 7, 10));
      assertArrayEquals(new int[] {G, R, W, B}, block(paint(this.pixels, 1, 0, -1), 7, 9));
   }

   @Test
   public void paintsSolidCellsVariantsTheActiveCellAndOverlays() {
      // Cell 18 at (9, 6) is a 3 x 2 rectangle; turned, it is 2 x 3.
      int[] plain = paint(this.solids, 3, 0, -1);
      int[] turned = paint(this.solids, 3, 4, -1);
      // Plain, green covers x 9 to 11 and y 6 to 7; turned, x 9 to 10 and y 6 to 8.
      assertArrayEquals(new int[] {G, K}, new int[] {plain[6 * 16 + 11], plain[8 * 16 + 9]});
      assertArrayEquals(new int[] {K, G}, new int[] {turned[6 * 16 + 11], turned[8 * 16 + 9]});
      // Variant 1 moves cell 8 to 18, or with active cell 10001 cell 3 to 15.
      assertEquals(K, paint(this.solids, 0, 0, -1)[8 * 16 + 8]);
      assertEquals(G, paint(this.solids, 0, 0, 1)[8 * 16 + 8]);
      this.solids.activeCell = 10001;
      assertEquals(B, paint(this.solids, 1, 0, 1)[8 * 16 + 8]);
      this.solids.activeCell = 18;
      paint(this.solids, 3, 0, -1);
      assertArrayEquals(new int[] {256, 512}, new int[] {this.solids.originX, this.solids.originY});
      // Over active cell 6 the overlays of tileMaps[10] are drawn, GameScreen's first, each cleared
      // only once the frame is finished.
      this.solids.activeCell = 6;
      GameScreen.overlayFrame = 18;
      MenuState.overlayFrame = 15;
      GameEngine.frameFinished = false;
      assertEquals(G, paint(this.solids, 2, 0, -1)[8 * 16 + 8]);
      assertEquals(18, GameScreen.overlayFrame);
      GameEngine.frameFinished = true;
      assertEquals(G, paint(this.solids, 2, 0, -1)[8 * 16 + 8]);
      // GameScreen's was cleared by the last paint, so MenuState's 15 now draws blue.
      assertEquals(B, paint(this.solids, 2, 0, -1)[8 * 16 + 8]);
      // Both cleared, nothing covers the empty cell 6 and the pixel stays black.
      assertEquals(K, paint(this.solids, 2, 0, -1)[8 * 16 + 8]);
      assertArrayEquals(new int[] {-1, -1}, new int[] {GameScreen.overlayFrame, MenuState.overlayFrame});
   }

   @Test
   public void measuresFramesAnchorsAndTimings() {
      int[] bounds = new int[4];
      this.solids.computeBounds(bounds, 5, 0, 10, 20, 0);
      // Anim 5 adds (2, 1) to frame 4: cell 18 spans x 3 to 6 and y -1 to 1, cell 15 x -1 to 1 and
      // y 2 to 6, so the box is (-1, -1) to (6, 6), moved by (10, 20).
      assertArrayEquals(new int[] {9, 19, 16, 26}, bounds);
      // Once measured, the frame's box comes from the cache, whatever its cells say now.
      this.solids.frameData[17] = 100;
      this.solids.computeBounds(bounds, 5, 0, 0, 0, 0);
      // At (0, 0) the box is unchanged by the 100 written above.
      assertArrayEquals(new int[] {-1, -1, 6, 6}, bounds);
      this.solids.applyAnchor(4, 0);
      assertArrayEquals(new int[] {768, 768}, new int[] {TileMap.anchorX, TileMap.anchorY});
      this.solids.applyAnchor(4, 1);
      assertEquals(-768, TileMap.anchorY);
      // Frame 1 of anim 4 is frame 5, anchor at (3, -4) plus the anim's (2, 1): (5, -3), or 1280
      // and -768; frame 0 gives 0.
      assertArrayEquals(new int[] {1280, 0, -768, 0}, new int[] {this.solids.getAnchorX(4, 1), this.solids.getAnchorX(4, 0), this.solids.getAnchorY(4, 1), this.solids.getAnchorY(4, 0)});
      // Anim 4's two delays, 3 and 5, add up to its duration 8.
      assertArrayEquals(new int[] {3, 5, 2, 8}, new int[] {this.solids.getCellHeightAt(3), this.solids.getFrameDelay(4, 1), this.solids.getAnimLength(4), this.solids.getAnimDuration(4)});
   }
}
