/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the call that TileMap
 * makes. Its DirectGraphics flips and turns the block itself and draws it with Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            // format is ignored and only ROTATE_90 turns the block, while Nokia's drawPixels also
            // applies ROTATE_180 and ROTATE_270.
            boolean turn = manipulation % FLIP_HORIZONTAL == ROTATE_90;
            int[] out = new int[width * height];
            for(int row = 0; row < height; ++row) {
               for(int col = 0; col < width; ++col) {
                  int sourceX = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                  int sourceY = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                  // Turning counter-clockwise moves (col, row) to (row, width - 1 - col).
                  out[turn ? (width - 1 - col) * height + row : row * width + col] = pixels[offset + sourceY * scanlength + sourceX];
               }
            }

            int outWidth = turn ? height : width;
            g.drawRGB(out, 0, outWidth, x, y, outWidth, out.length / outWidth, transparency);
         }
      };
   }
}
