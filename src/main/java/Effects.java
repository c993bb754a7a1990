/**
 * GAP (issue 7): GameCanvas's Effects, to be looked for under another name.
 */
final class Effects {
   static void reset() {
      // GAP
   }
}
