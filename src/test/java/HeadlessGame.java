/*
 * Both helpers act on the real static engine. start returns once actors[9] is set or after about
 * 10 s. startQuiet looks for the thread whose stack shows GameEngine.run and interrupts it
 * whenever it sleeps, until it ends.
 */
import java.util.Arrays;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator headless, as the host does, and waits until the engine has
 * made its actors.
 */
final class HeadlessGame {
   static void start() throws Exception {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
      // Up to 200 waits of 50 ms; a timeout is not reported, and the test then meets null actors.
      for(int i = 0; i < 200 && GameEngine.actors[9] == null; ++i) {
         Thread.sleep(50L);
      }
   }

   /** Starts the game, then ends its frame loop so that the test alone sets the engine's state. */
   static void startQuiet() throws Exception {
      start();
      for(Thread thread : Thread.getAllStackTraces().keySet()) {
         if(Arrays.toString(thread.getStackTrace()).contains("GameEngine.run")) {
            while(thread.isAlive()) {
               // The loop sleeps only once the music has started; an interrupt there ends run().
               if(Arrays.toString(thread.getStackTrace()).contains("java.lang.Thread.sleep")) {
                  thread.interrupt();
               }

               thread.join(20L);
            }
         }
      }
   }
}
