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

   /**
    * Starts MV once; extra arguments (such as --propertiesjad file) go to the host before the MIDlet.
    */
   static synchronized void start(String... extra) throws Exception {
      if (!started) {
         started = true;
         java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--device",
               "org/microemu/device/default/mv-phone.xml", "--rms", "memory", "--appclassloader", "system"));
         args.addAll(java.util.Arrays.asList(extra));
         args.add("MV");
         org.microemu.app.Headless.main(args.toArray(new String[0]));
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

   /**
    * Waits up to ms for the condition, then (up to 5 s each) until the loading task has stopped
    * (GameCanvas's private threadActive is 0) and the frame loop has run two more frames (its
    * private nextFrameTime changed twice), then 500 ms. Keys pressed before a loading screen ends,
    * or before play's first frame, are lost.
    */
   static boolean settled(Condition c, long ms) throws InterruptedException {
      boolean held = waitFor(c, ms);
      waitFor(new Condition() {
         public boolean holds() {
            return privateInt(GameCanvas.class, "threadActive") == 0;
         }
      }, 5000);
      for (int i = 0; i < 2; i++) {
         final int frame = privateInt(GameCanvas.class, "nextFrameTime");
         waitFor(new Condition() {
            public boolean holds() {
               return privateInt(GameCanvas.class, "nextFrameTime") != frame;
            }
         }, 5000);
      }
      Thread.sleep(500);
      return held;
   }

   /**
    * The value of the private static int (or byte, short; a long's low 32 bits) field name of class c.
    */
   static int privateInt(Class<?> c, String name) {
      try {
         java.lang.reflect.Field f = c.getDeclaredField(name);
         f.setAccessible(true);
         return ((Number) f.get(null)).intValue();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * The map cursor's x on screen (GameScreen's private cursorX).
    */
   static int cursorX() {
      return privateInt(GameScreen.class, "cursorX");
   }

   /**
    * The map cursor's y on screen (GameScreen's private cursorY).
    */
   static int cursorY() {
      return privateInt(GameScreen.class, "cursorY");
   }

   /**
    * Moves the menu cursor down to the option with text id and confirms it.
    */
   static void choose(int id) throws Exception {
      for (int i = 0; i < 12 && GameCanvas.scriptOps[privateInt(GameCanvas.class, "cursor")] != id; i++) {
         press(DOWN);
      }
      org.junit.Assert.assertEquals(id, GameCanvas.scriptOps[privateInt(GameCanvas.class, "cursor")]);
      press(SELECT);
   }
}
