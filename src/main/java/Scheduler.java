/**
 * Hands units their tasks and applies the player's orders. GameScreen calls it Interaction.
 */
final class Scheduler {
   static void reset() {
      // GAP (issue 6)
   }

   static boolean hasTask(int offset) {
      return false; // GAP (issue 6)
   }

   static void assign(int unit, long elapsed) {
      // GAP (issue 6)
   }

   static void assignWork(int unit, boolean b) {
      // GAP (issue 6)
   }

   static int category(int behaviourIndex) {
      return 0; // GAP (issue 6)
   }

   static int unitOf(Actor a) {
      for (int i = 0; i < 30; i++) {
         if (GameState.units[i] != null && GameState.units[i].actor == a) {
            return i;
         }
      }
      return 0; // GAP (issue 6)
   }

   static void interact(int unit, Actor target) {
      // GAP (issue 6)
   }
}
