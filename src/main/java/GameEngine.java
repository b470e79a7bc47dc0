/*
 * run() drives everything on its own thread: it reads the pack into the static pack buffer,
 * decodes one TileMap per entry, places the actors and then repaints forever. Meanwhile paint()
 * shows a loading bar until actors[9] exists. All fields are static, so other classes and the
 * tests share one copy of camera, state and actors. Any exception, including an interrupt during
 * the frame sleep, ends run() silently.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * The game's full-screen canvas and loop: it loads the sprite sheets of /i_g.bin, makes the ten
 * actors, starts the music and draws a frame every 80 ms. Packs hold a 2-byte little-endian entry
 * count, then each entry as a 4-byte little-endian length and its bytes.
 */
public final class GameEngine extends Canvas implements Runnable {
   public static boolean soundEnabled = true;
   public static int state;
   public static PlayerListener playerListener;
   public static int cameraX;
   public static int cameraY;
   public static int screenOffsetX;
   public static int screenOffsetY;
   public static TileMap[] tileMaps;
   public static Sprite[] actors = new Sprite[10];
   public static Random random = new Random();
   public static boolean frameFinished;
   // Actor i keeps its value and extra in slot i.
   static final int[] slotValues = new int[10];
   static final int[] slotExtras = new int[10];
   private static byte[] pack;
   private static int loadingSteps;

   public GameEngine() {
      this.setFullScreenMode(true);
   }

   static void openResourceFile(String name) throws IOException {
      InputStream in = GameEngine.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for(int n = in.read(buffer); n > 0; n = in.read(buffer)) {
         out.write(buffer, 0, n);
      }

      in.close();
      pack = out.toByteArray();
   }

   /**
    * Builds the value from the last byte down, so earlier bytes end lower: 0x34 then 0x12 gives
    * 0x1234; & 255 keeps each byte unsigned.
    */
   private static int readLittleEndian(int pos, int bytes) {
      int value = 0;
      for(int i = bytes - 1; i >= 0; --i) {
         value = value << 8 | pack[pos + i] & 255;
      }

      return value;
   }

   /**
    * Hops over each earlier entry's 4-byte length and bytes: with lengths 10 and 5, entry 2 starts
    * at 2, then 16, then 25. index must be below the count at offset 0, and it reads only the pack
    * that openResourceFile last loaded.
    */
   static byte[] readResource(int index) {
      int pos = 2;
      for(int i = 0; i < index; ++i) {
         pos += 4 + readLittleEndian(pos, 4);
      }

      byte[] entry = new byte[readLittleEndian(pos, 4)];
      System.arraycopy(pack, pos + 4, entry, 0, entry.length);
      return entry;
   }

   static void loadingTick() {
      ++loadingSteps;
   }

   static void setSlotValue(int slot, int value) {
      slotValues[slot] = value;
   }

   static void setSlotValues(int slot, int value, int extra) {
      slotValues[slot] = value;
      slotExtras[slot] = extra;
   }

   public void run() {
      try {
         MusicPlayer.init();
         playerListener = new MusicPlayer();
         openResourceFile("/i_g.bin");
         tileMaps = new TileMap[readLittleEndian(0, 2)];
         for(int i = 0; i < tileMaps.length; ++i) {
            tileMaps[i] = new TileMap(readResource(i));
            // With true, paletteRows acts as a row count, so every palette row is decoded now.
            tileMaps[i].cacheAll(tileMaps[i].paletteRows, true);
         }

         // Two rows of five over the walkable area of the first screen.
         for(int i = 0; i < 10; ++i) {
            Sprite actor = new Sprite(0, 0);
            actor.slot = i;
            // Units are 1/256 pixel: actor 7 gets pixel (104, 170), since + binds before <<, and
            // clampPosition then moves it into the walkable area if it lies outside.
            actor.x = 48 + i % 5 * 28 << 8;
            actor.y = 110 + i / 5 * 60 << 8;
            actor.clampPosition();
            // actors[9] is filled last; paint and HeadlessGame.start take it as the end of setup.
            actors[i] = actor;
         }

         MusicPlayer.loadPlayer(0);
         MusicPlayer.play(0, true);
         while(true) {
            frameFinished = true;
            this.repaint();
            // serviceRepaints waits for paint, so each frame is drawn before the sleep.
            this.serviceRepaints();
            Thread.sleep(80L);
         }
      } catch (Exception e) {
      }
   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if(actors[9] == null) {
         g.setColor(16777215);
         g.fillRect(8, this.getHeight() >> 1, loadingSteps << 2, 8);
      } else {
         for(int i = 0; i < actors.length; ++i) {
            actors[i].draw(g, true);
         }
      }

      frameFinished = false;
   }
}
