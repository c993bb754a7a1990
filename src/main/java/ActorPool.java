/**
 * The actors that Actor.prepare registered, in the order they came, walked with first and next.
 */
final class ActorPool {
   private static Actor[] actors = new Actor[64];
   private static int count;
   private static int cursor;

   static int size() {
      return count;
   }

   /**
    * The first actor, or null when the pool is empty; next then walks on from it.
    */
   static Actor first() {
      cursor = 0;
      return count > 0 ? actors[0] : null;
   }

   /**
    * The actor after the last one returned, or null past the end.
    */
   static Actor next() {
      return ++cursor < count ? actors[cursor] : null;
   }

   /**
    * The actor at index i, or null past the end.
    */
   static Actor at(int i) {
      Actor[] all = actors;
      return i < count && i < all.length ? all[i] : null;
   }

   /**
    * Adds the actor unless it is in the pool already.
    */
   static void add(Actor a) {
      for (int i = 0; i < count; ++i) {
         if (actors[i] == a) {
            return;
         }
      }

      if (count == actors.length) {
         Actor[] bigger = new Actor[count * 2];
         System.arraycopy(actors, 0, bigger, 0, count);
         actors = bigger;
      }

      actors[count++] = a;
   }

   static void clear() {
      while (count > 0) {
         actors[--count] = null;
      }
   }
}
