/**
 * Holds one static overlay setting that TileMap painting reads and resets.
 */
public final class GameScreen {
   // The frame of tileMaps[10] drawn over active cell 6; -1 is no overlay.
   public static int overlayFrame = -1;
}
