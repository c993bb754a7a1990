/**
 * GAP (issue 7): GameCanvas's Stats, to be looked for under another name.
 */
final class Stats {
   public static int count;
}
