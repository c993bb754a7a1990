/**
 * The actors that Actor.spawn registered, walked with first and next.
 */
final class ActorPool {
   static int size() {
      return 0; // GAP (issue 5)
   }

   static Actor first() {
      return null; // GAP (issue 5)
   }

   static Actor next() {
      return null; // GAP (issue 5)
   }
}
