import javax.microedition.lcdui.Graphics;

/**
 * Screen size, screen-to-tile conversions, random numbers and small helpers.
 */
final class Util {
   private static java.util.Random random = new java.util.Random();

   static int screenWidth() {
      return GameCanvas.screenWidth;
   }

   static int screenHeight() {
      return GameCanvas.screenHeight;
   }

   /**
    * The tile column under screen x: map x = screen x - Engine.offsetX, 16 px per column. Columns
    * left of the map come out negative (the shift rounds down).
    */
   static int toColumn(int x) {
      return (x - Engine.offsetX) >> 4;
   }

   /**
    * The tile row under screen y. Rows count from the map's bottom, so map y = screen y -
    * Engine.offsetY is flipped: row = mapHeight - 1 - (map y >> 4).
    */
   static int toRow(int y) {
      return Engine.mapHeight - 1 - ((y - Engine.offsetY) >> 4);
   }

   /**
    * Screen x of the left edge of column tileX; toColumn of it gives tileX back.
    */
   static int columnToX(int tileX) {
      return (tileX << 4) + Engine.offsetX;
   }

   /**
    * Screen y of the top edge of row tileY (rows from the map's bottom); toRow of it gives tileY
    * back.
    */
   static int rowToY(int tileY) {
      return ((Engine.mapHeight - tileY - 1) << 4) + Engine.offsetY;
   }

   /**
    * The actor's screen x: its column's screen x plus its own x offset. Engine.drawMap draws the
    * actor there.
    */
   static int actorX(Actor a) {
      return columnToX(a.tileX) + a.offsetX;
   }

   /**
    * The actor's screen y: its row's screen y less its own y offset (a positive offset is higher).
    */
   static int actorY(Actor a) {
      return rowToY(a.tileY) - a.offsetY;
   }

   /**
    * Puts the actor at map point (mapX, mapY), the inverse of the map point (tileX << 4) +
    * offsetX, ((mapHeight - tileY - 1) << 4) - offsetY, with both offsets in 0..15 (offsetY
    * upward): row tileY + 1, the row units stand on and the tile tests read, is the row under the
    * point. setTile(x, y) puts the actor on row y - 1.
    */
   static void placeActor(Actor a, int mapX, int mapY) {
      a.setTile(mapX >> 4, Engine.mapHeight - ((mapY + 15) >> 4));
      a.setOffset(mapX & 15, -mapY & 15);
   }

   static int abs(int v) {
      return v < 0 ? -v : v;
   }

   static int sqrt(int v) {
      return GameCanvas.integerSqrt(v);
   }

   /**
    * Fills a rectangle in the current colour, (x, y) being its top-left corner. GameState's popup
    * bubble is this member too: it is filled at the point where Engine.drawStringAt then draws the
    * number left-aligned with its top at y, so the bubble lies behind the text.
    */
   static void fillRect(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   /**
    * The default action table of an actor type, read where an object's own table has -1 for a
    * tier: the table of the first pooled actor of that type that names all three tiers (entries 1
    * to 3), or null when none does.
    */
   static short[] defaultIcons(int actorType) {
      for (Actor a = ActorPool.first(); a != null; a = ActorPool.next()) {
         short[] table = a.params;
         if (a.getType() == actorType && table != null && table.length > 3 && table[1] != -1
               && table[2] != -1 && table[3] != -1) {
            return table;
         }
      }
      return null;
   }

   /**
    * A uniform random int, inclusive at both ends. It has its own generator, because GameState
    * draws numbers before any GameCanvas exists.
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
