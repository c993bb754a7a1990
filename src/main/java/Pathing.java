/**
 * Units' routes: the waypoints and rectangles of /objects.bin, and the behaviour programs of /bhv.
 */
final class Pathing {
   public static int[] waypoints;
   public static int[] lengths;

   static void reset() {
      // GAP (issue 6)
   }

   static void step(int unit) {
      GameState.units[unit].step = -1; // GAP (issue 6)
      GameState.units[unit].pathNode = -1;
   }

   static void finish(int unit) {
      // GAP (issue 6)
   }
}
