/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the names and the
 * call that TileMap uses.
 */
package com.nokia.mid.ui;

/**
 * Nokia's version also declares ROTATE_180, ROTATE_270 and more methods.
 */
public interface DirectGraphics {
   int FLIP_HORIZONTAL = 8192;
   int FLIP_VERTICAL = 16384;
   int ROTATE_90 = 90;
   int TYPE_INT_8888_ARGB = 8888;

   /**
    * Draws a width x height block of ARGB pixels. manipulation adds up the flips and ROTATE_90, a
    * turn by 90 degrees counter-clockwise, done after the flips.
    */
   void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
