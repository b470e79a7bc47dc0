/*
 * The engine thread is started only once, so returning after pauseApp, which does nothing, just
 * shows the same canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: its one GameEngine is made and started on the first startApp and shown on each.
 */
public final class GameMIDlet extends MIDlet {
   private GameEngine engine;

   protected void startApp() {
      if(this.engine == null) {
         this.engine = new GameEngine();
         new Thread(this.engine).start();
      }

      Display.getDisplay(this).setCurrent(this.engine);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
