import javax.microedition.lcdui.Graphics;

/**
 * The in-play dialog: messages and the upgrade offer. GameState calls it Menu.
 */
final class Dialog {
   public static boolean active;
   public static int selection;

   // GAP: everything below (issue 7)
   static int show(int textId, int icon, int a, int b, int c, int param) {
      return -2;
   }

   static void addItem(int handle, int textId) {
      // GAP
   }

   static int getMode() {
      return 0; // GAP
   }

   static boolean canSkip() {
      return false; // GAP
   }

   static int style() {
      return 0; // GAP
   }

   static boolean isShown(int x) {
      return false; // GAP
   }

   static boolean isActive() {
      return false; // GAP
   }

   static void update(long elapsed) {
      // GAP
   }

   static void handleInput(int dx, int dy, int action) {
      // GAP
   }

   static void draw(Graphics g) {
      // GAP
   }

   static void reset() {
      // GAP
   }

   static void reset(long t) {
      // GAP
   }

   static void clear() {
      // GAP
   }

   static void rebuild() {
      // GAP
   }
}
