/**
 * Hands units their tasks and applies the player's orders.
 * <p>
 * A task is one of the programs in TASKS. It fits while its object can take work: the food
 * source while stat 1 holds food, a build program while its progress level is open (0-999), a
 * work program once the level is full (1000). Idle grown units take a fitting task, the one the
 * player ordered first; a sick unit rests, and a roaming unit without work strolls.
 */
final class Scheduler {
   /**
    * Per task: program offset, the actor type it serves, the progress level it builds (-1 for the
    * food source) and the level it needs: 0 any open level, 1 an open level below 1000, 2 a full
    * level.
    */
   private static final short[][] TASKS = {{30, 3, -1, 0}, {167, 2, 0, 0}, {209, 15, 1, 1}, {230, 15, 1, 2},
         {251, 16, 2, 1}, {273, 16, 2, 2}, {294, 17, 3, 1}, {316, 17, 3, 2}, {337, 18, 4, 1}, {359, 18, 4, 2},
         {380, 11, 5, 1}, {401, 11, 5, 2}, {443, 28, 6, 0}, {460, 23, 7, 0}, {79, 21, 8, 0}};
   /** The stroll (offset 0) and the rest for sick units (offset 116). */
   private static final int ROAM = 0;
   private static final int REST = 116;
   /** Per unit slot, the task row the player ordered by a drop, -1 for none. */
   private static int[] orders = new int[30];

   static void reset() {
      for (int i = 0; i < 30; ++i) {
         orders[i] = -1;
      }
   }

   /**
    * Whether a living unit runs the program that starts at offset.
    */
   static boolean hasTask(int offset) {
      for (int i = 0; i < 30; ++i) {
         Unit u = GameState.units[i];
         if (u != null && u.exists() && !u.isDead() && u.pathNode != -1 && GameCanvas.indexOffsets[u.pathNode] == offset) {
            return true;
         }
      }

      return false;
   }

   /**
    * Gives an idle unit the task that fits it (see the class comment); pathNode stays -1 when
    * none does. A live stroll (elapsed above 0) starts after a pause of 1 to 4 s.
    */
   static void assign(int unit, long elapsed) {
      int offset = pick(unit, false);
      if (offset != -1) {
         GameState.units[unit].setTarget(offset);
         if (elapsed > 0 && offset == ROAM) {
            GameState.units[unit].delay = Util.range(1000, 4000);
         }
      }
   }

   /**
    * The catch-up form of assign: sets pathNode to a fitting task without starting it, or to -1.
    * With workOnly no rest or stroll is given.
    */
   static void assignWork(int unit, boolean workOnly) {
      int offset = pick(unit, workOnly);
      if (offset == -1) {
         GameState.units[unit].resetTask();
      } else {
         GameState.units[unit].setTarget(offset);
      }
   }

   /**
    * The program offset for the unit, or -1.
    */
   private static int pick(int unit, boolean workOnly) {
      Unit u = GameState.units[unit];
      if (u.isDead() || !u.exists() || u.isDeparted()) {
         return -1;
      }

      if (u.isSick()) {
         return workOnly ? -1 : REST;
      }

      if (u.canWork() && u.getLitterSize() == 0) {
         if (orders[unit] != -1 && fits(orders[unit])) {
            return TASKS[orders[unit]][0];
         }

         int count = 0;
         for (int t = 0; t < TASKS.length; ++t) {
            if (fits(t)) {
               ++count;
            }
         }

         if (count > 0) {
            int chosen = Util.range(1, count);
            for (int t = 0; t < TASKS.length; ++t) {
               if (fits(t) && --chosen == 0) {
                  return TASKS[t][0];
               }
            }
         }
      }

      return !workOnly && u.roaming ? ROAM : -1;
   }

   private static boolean fits(int t) {
      if (TASKS[t][2] == -1) {
         return GameState.getStat(1) > 0;
      }

      int level = GameState.getProgressLevel(TASKS[t][2]);
      switch (TASKS[t][3]) {
         case 1:
            return level >= 0 && level < 1000;
         case 2:
            return level == 1000;
         default:
            return level >= 0;
      }
   }

   /**
    * 1 for the work programs of TASKS, 0 for the others.
    */
   static int category(int behaviourIndex) {
      for (int t = 0; t < TASKS.length; ++t) {
         if (TASKS[t][0] == GameCanvas.indexOffsets[behaviourIndex]) {
            return 1;
         }
      }

      return 0;
   }

   /**
    * The slot of the unit whose actor is a, or -1.
    */
   static int unitOf(Actor a) {
      for (int i = 0; i < 30; i++) {
         if (GameState.units[i] != null && GameState.units[i].actor == a) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The player's order, given by dropping unit on target (null: open ground, nothing happens).
    * On an object a grown unit takes the fitting task of that object (type 4, the store, counts
    * as the food source, -50 as type 28) and keeps it as its order. On another unit a grown, well
    * unit heals a sick one, or with a well grown unit of the other side starts a litter of 1 to 3
    * in the side-0 unit, as far as the unit cap and the 30 slots leave room.
    */
   static void interact(int unit, Actor target) {
      if (target == null) {
         return;
      }

      Unit u = GameState.units[unit];
      int type = target.getType();
      if (type == -1 || type == -5) {
         int other = unitOf(target);
         if (other != -1) {
            meet(u, GameState.units[other]);
         }
         return;
      }

      type = type == 4 ? 3 : type == -50 ? 28 : type;
      for (int t = 0; t < TASKS.length; ++t) {
         if (TASKS[t][1] == type && fits(t) && u.canWork()) {
            orders[unit] = t;
            u.setTarget(TASKS[t][0]);
            return;
         }
      }
   }

   private static void meet(Unit u, Unit v) {
      if (u == v || !u.canAttack() || v.isDead()) {
         return;
      }

      if (v.isSick()) {
         v.setSick(false);
         u.changeAttribute(3, (short) 1);
      } else if (v.getSide() != u.getSide() && v.canAttack()) {
         Unit mother = u.getSide() == 0 ? u : v;
         int used = 0;
         for (int i = 0; i < 30; ++i) {
            if (GameState.units[i] != null && GameState.units[i].exists()) {
               used += 1 + GameState.units[i].getLitterSize();
            }
         }

         int room = GameState.getUnitCap() - GameState.unitCount;
         if (30 - used < room) {
            room = 30 - used;
         }

         if (mother.getLitterSize() == 0 && room > 0) {
            mother.setLitterSize((byte) Util.range(1, room < 3 ? room : 3));
            mother.conceivedAt = mother.age;
            mother.setRoaming(false);
            u.changeAttribute(2, (short) 1);
            GameState.recountUnits();
            GameState.checkRankUp();
         }
      }
   }
}
