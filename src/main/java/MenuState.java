/**
 * A second overlay setting, drawn after GameScreen's and likewise reset.
 */
public final class MenuState {
   // The frame of tileMaps[10] drawn over active cell 6 when GameScreen has none; -1 is no overlay.
   public static int overlayFrame = -1;
}
