/**
 * The hit box that Sprite.collidesWith applies to both sprites, and the render state kept while a
 * sprite draws.
 */
public final class Bounds {
   public static int[] hitBox = new int[4];
   public static int renderState;
}
