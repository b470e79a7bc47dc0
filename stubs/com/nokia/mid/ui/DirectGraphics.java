/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the call that
 * TileMap makes.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
   /**
    * Draws a width x height block of pixels (format 8888, ARGB). manipulation adds up 8192 for a
    * horizontal flip, 16384 for a vertical flip and 90 for a turn by 90 degrees counter-clockwise,
    * done after the flips.
    */
   void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
