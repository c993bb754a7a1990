/**
 * Test helper: starts MV once per test JVM in MicroEmulator's headless host and presses keys on
 * the game's canvas as the phone would.
 */
final class Phone {
   static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21,
         SOFT_RIGHT = -22;

   interface Condition {
      boolean holds();
   }

   private static boolean started;

   static synchronized void start() throws Exception {
      if (!started) {
         started = true;
         org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/default/mv-phone.xml",
               "--rms", "memory", "--appclassloader", "system", "MV"});
      }
      waitFor(new Condition() {
         public boolean holds() {
            return GameCanvas.instance != null;
         }
      }, 10000);
   }

   /**
    * Presses and releases a key, then leaves the frame loop time to take it.
    */
   static void press(int keyCode) throws InterruptedException {
      GameCanvas.instance.keyPressed(keyCode);
      Thread.sleep(150);
      GameCanvas.instance.keyReleased(keyCode);
      Thread.sleep(150);
   }

   /**
    * Waits up to ms for the condition; returns whether it held.
    */
   static boolean waitFor(Condition c, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(20);
      }
      return true;
   }
}
