/**
 * Units' routes: the waypoints and rectangles of /objects.bin, and the behaviour programs of /bhv
 * (GameCanvas.bhvData; program k starts at GameCanvas.indexOffsets[k] and ends where the next
 * one starts).
 */
final class Pathing {
   /** Waypoint id i is the tile (waypoints[2i], waypoints[2i + 1]). */
   public static int[] waypoints;
   /** Rectangle id i is minX, minY, maxX, maxY at lengths[4i..4i + 3]. */
   public static int[] lengths;
   /** Per unit slot, the index of the next word of its program. */
   private static int[] positions = new int[30];

   static void reset() {
      positions = new int[30];
   }

   /**
    * The unit's program starts again from its first word (Unit.setTarget).
    */
   static void restart(Unit u) {
      int i = GameState.indexOfUnit(u);
      if (i != -1) {
         positions[i] = 0;
      }
   }

   /**
    * Reads the next word of the unit's program (units[unit].pathNode) into the unit's step,
    * stepX, stepY, and for kind 5 its job and jobTime. At an end word or past the program's last
    * word the route is over: finish sets step and pathNode to -1.
    * <p>
    * One word of /bhv, a big-endian long, from the high byte down:
    * <ul>
    * <li>bits 56-63 kind: 0 walk to the position, 3 enter the building there, 4 leave the
    * building (at the position), 5 work job there; any other value ends the program;</li>
    * <li>bits 48-55 where: 0 waypoint id, 1 a random tile inside rectangle id (one whose cell
    * (x, y + 1) is not blocked, if ten draws find one), 2 no position (stepX = stepY = -1);</li>
    * <li>bits 32-47 id: the waypoint or rectangle id (Pathing.waypoints, Pathing.lengths);</li>
    * <li>bits 16-31 job (kind 5): the job number Unit.startJob runs;</li>
    * <li>bits 0-15 time (kind 5): the job's length in tenths of a second.</li>
    * </ul>
    * For example 0x0500000300010028 works job 1 at waypoint 3 for 4 s, 0x0001000000000000 walks to a
    * random tile of rectangle 0, and 0xFF00000000000000 ends the program.
    */
   static void step(int unit) {
      Unit u = GameState.units[unit];
      if (u.pathNode == -1) {
         u.step = -1;
         return;
      }

      int end = u.pathNode + 1 < GameCanvas.indexOffsets.length ? GameCanvas.indexOffsets[u.pathNode + 1]
            : GameCanvas.bhvData.length;
      int at = GameCanvas.indexOffsets[u.pathNode] + positions[unit];
      long word = at < end ? GameCanvas.bhvData[at] : -1L;
      int kind = (int) (word >>> 56);
      if (kind != 0 && kind != 3 && kind != 4 && kind != 5) {
         finish(unit);
         return;
      }

      ++positions[unit];
      int id = (int) (word >>> 32) & 0xFFFF;
      switch ((int) (word >>> 48) & 0xFF) {
         case 0:
            u.stepX = waypoints[id << 1];
            u.stepY = waypoints[(id << 1) + 1];
            break;
         case 1:
            // up to ten draws for a tile whose cell is not blocked
            for (int i = 0; i < 10; ++i) {
               u.stepX = Util.range(lengths[id << 2], lengths[(id << 2) + 2]);
               u.stepY = Util.range(lengths[(id << 2) + 1], lengths[(id << 2) + 3]);
               if (!GameState.isCellType(u.stepX, u.stepY + 1, 2)) {
                  break;
               }
            }
            break;
         default:
            u.stepX = -1;
            u.stepY = -1;
      }

      u.step = kind;
      if (kind == 5) {
         u.job = (int) (word >>> 16) & 0xFFFF;
         u.jobTime = (int) (word & 0xFFFF) * 100;
      }
   }

   /**
    * Closes the unit's route. A dead unit's body leaves the map with it (Unit.depart).
    */
   static void finish(int unit) {
      Unit u = GameState.units[unit];
      positions[unit] = 0;
      u.pathNode = -1;
      u.step = -1;
      if (u.isDead()) {
         u.depart();
      }
   }
}
