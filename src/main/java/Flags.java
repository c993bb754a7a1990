import javax.microedition.lcdui.Graphics;

/**
 * Numbered entries and the sequences and screens they open: tutorial stages, rank-up, event and
 * game over. GameScreen calls it Tutorial.
 */
final class Flags {
   public static long doneBits;
   public static long seenBits;
   public static long shownBits;
   public static boolean extinct;
   public static boolean rankUpPending;
   public static boolean eventPending;
   public static long eventTimer;
   public static boolean eventsBlocked;
   public static int currentId = -1;
   public static boolean cinematic;
   public static boolean active;
   public static int pointerTarget = -1;
   public static int minRow;
   public static int maxRow;
   public static int minColumn;
   public static int maxColumn;
   public static boolean cameraLocked;

   // GAP: everything below (issue 7)
   static void set(int id) {
   }

   static boolean isSet(int id) {
      return false; // GAP
   }

   static boolean isUnlocked(int id) {
      return false; // GAP
   }

   static void start(int id) {
      // GAP
   }

   static void reset() {
      // GAP
   }

   static void reset(boolean b) {
      // GAP
   }

   static void setAll(boolean on) {
      // GAP
   }

   static void update(long elapsed) {
      // GAP
   }

   static int current() {
      return -1; // GAP
   }

   static int currentState() {
      return -1; // GAP
   }

   static boolean isShowing() {
      return false; // GAP
   }

   static boolean isActive() {
      return false; // GAP
   }

   static boolean hidesMenuKey() {
      return false; // GAP
   }

   static boolean allowsDownUnits() {
      return false; // GAP
   }

   static void complete() {
      // GAP
   }

   static void showGameOver() {
      // GAP
   }

   static void release() {
      // GAP
   }

   static void updateSelect(long elapsed) {
      // GAP
   }

   static void updatePlay(long elapsed) {
      // GAP
   }

   static void paintSelect(Graphics g) {
      // GAP
   }

   static void paintPlay(Graphics g) {
      // GAP
   }

   static void handleSelect(int action) {
      // GAP
   }

   static void handlePlay(int dx, int dy, int action) {
      // GAP
   }
}
