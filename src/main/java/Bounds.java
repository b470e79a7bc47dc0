/**
 * The hit box that Sprite.collidesWith applies to both sprites.
 */
public final class Bounds {
   /**
    * One static box for all sprites; meeting edges count as hits.
    */
   public static int[] hitBox = new int[4];
}
