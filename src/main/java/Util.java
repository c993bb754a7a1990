import javax.microedition.lcdui.Graphics;

/**
 * Screen size, screen-to-tile conversions, random numbers and small helpers. GameScreen calls it
 * Util, GameState Random.
 */
final class Util {
   private static java.util.Random random = new java.util.Random();

   static int screenWidth() {
      return GameCanvas.screenWidth;
   }

   static int screenHeight() {
      return GameCanvas.screenHeight;
   }

   static int toColumn(int x) {
      return 0; // GAP (issue 4)
   }

   static int toRow(int y) {
      return 0; // GAP (issue 4)
   }

   static int columnToX(int tileX) {
      return 0; // GAP (issue 4)
   }

   static int rowToY(int tileY) {
      return 0; // GAP (issue 4)
   }

   static int actorX(Actor a) {
      return 0; // GAP (issue 4)
   }

   static int actorY(Actor a) {
      return 0; // GAP (issue 4)
   }

   static void placeActor(Actor a, int mapX, int mapY) {
      // GAP (issue 4)
   }

   static int abs(int v) {
      return v < 0 ? -v : v;
   }

   static int sqrt(int v) {
      return GameCanvas.integerSqrt(v);
   }

   static void fillRect(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   static short[] defaultIcons(int actorType) {
      return null; // GAP (issue 4)
   }

   /**
    * A uniform random int, inclusive at both ends.
    */
   static int range(int min, int max) {
      return min + (random.nextInt() >>> 1) % (max - min + 1);
   }

   static long now() {
      return System.currentTimeMillis();
   }

   static void collectGarbage() {
      System.gc();
   }
}
