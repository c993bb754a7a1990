import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, languages, the record store, packs and images, sound, the screens around the menus, and
 * the tile map and view. GameCanvas calls it Engine, GameState Storage and GameScreen Renderer.
 */
final class Engine {
   public static int lineHeight = 10;
   public static int charWidth = 6;
   public static byte[][] languageNames = new byte[1][];
   public static int[] languageIds = {0};
   public static boolean[] slotAvailable;
   public static short[] slotTexts = {0};
   public static int slotStride = 1;
   public static int interruptState;
   public static boolean pauseEnabled = true;
   public static Object pendingData;
   public static int mapWidth = 50;
   public static int mapHeight = 50;
   public static int offsetX;
   public static int offsetY;

   // GAP: text (issue 3)
   static void drawText(Graphics g, int id, int x, int y, int w, int h, int skipLines, int anchor) {
   }

   static int lineCount(int id, int width) {
      return 1; // GAP
   }

   static int textWidth(int id) {
      return 0; // GAP
   }

   static void drawTextLine(Graphics g, int id, int x, int y, int anchor) {
      // GAP
   }

   static void drawString(Graphics g, String s, int x, int y, int anchor) {
      // GAP
   }

   static void drawStringAt(Graphics g, String s, int x, int y) {
      // GAP
   }

   static void drawBytes(Graphics g, byte[] encoded, int x, int y, int anchor) {
      // GAP
   }

   static void drawGlyph(Graphics g, int c, int x, int y, int anchor) {
      // GAP
   }

   static byte[] encode(String s) {
      return new byte[0]; // GAP
   }

   static int measure(byte[] encoded) {
      return 0; // GAP
   }

   static String getText(int id) {
      return ""; // GAP
   }

   static void selectFont(int font) {
      // GAP
   }

   static void loadFonts() {
      // GAP
   }

   // GAP: languages (issue 3)
   static void loadLanguages() {
   }

   static void setLanguage(int index) {
      // GAP
   }

   static void loadLanguage(int id) {
      // GAP
   }

   static void releaseText() {
      // GAP
   }

   static void selectSlot(int i) {
      // GAP
   }

   // GAP: sound (issue 3)
   static void initSound() {
   }

   static void loadSounds() {
      // GAP
   }

   static void playLooped(int id) {
      // GAP
   }

   static void playSound(int id) {
      // GAP
   }

   static void stopSound(int id) {
      // GAP
   }

   static void stopAllSounds() {
      // GAP
   }

   static void releaseSounds() {
      // GAP
   }

   // GAP: record store (issue 3)
   static void openStorage() {
   }

   static void loadSettings() {
      // GAP
   }

   static ByteArrayInputStream readRecord(int slot) {
      return null; // GAP
   }

   static void writeRecord(int slot, ByteArrayOutputStream data) {
      // GAP
   }

   static long toKey(byte[] pair) {
      return -1L; // GAP
   }

   // GAP: frame hooks and screens (issue 3)
   static void init() {
   }

   static boolean isQuitRequested() {
      return false; // GAP
   }

   static void onKey(int mask) {
      // GAP
   }

   static void updateInterrupt() {
      // GAP
   }

   static void paintInterrupt(Graphics g) {
      // GAP
   }

   static void onPause() {
      // GAP
   }

   static void afterPause() {
      // GAP
   }

   static void reloadAfterPause() {
      // GAP
   }

   static void onResume() {
      // GAP
   }

   static void paintPause(Graphics g) {
      // GAP
   }

   static boolean updateTitle(long elapsed) {
      return true; // GAP
   }

   static void paintScreen(Graphics g) {
      // GAP
   }

   static void prepareRestart() {
      // GAP
   }

   static boolean updateRestart(long elapsed) {
      return true; // GAP
   }

   static void prepareExit() {
      // GAP
   }

   static boolean updateExit(long elapsed) {
      return true; // GAP
   }

   static void enterMenu() {
      // GAP
   }

   static void leaveMenu() {
      // GAP
   }

   // GAP: packs and images (issue 3)
   static void loadPack(int n) {
   }

   static void unloadPack(int n) {
      // GAP
   }

   static Image loadImage(int id) {
      return Image.createImage(1, 1); // GAP
   }

   static Image[] loadImages(byte group, Image[] dest, short[] ids, short[][] specs, long key, boolean flag) {
      for (int i = 0; i < dest.length; i++) {
         dest[i] = Image.createImage(1, 1); // GAP
      }
      return dest;
   }

   static void releaseImages() {
      // GAP
   }

   // GAP: map and view (issue 4)
   static void loadMap() {
   }

   static int getTile(int x, int y) {
      return 1; // GAP
   }

   static void releaseMap() {
      // GAP
   }

   static void drawMap(Graphics g) {
      // GAP
   }

   static void invalidate(int x, int y, int w, int h) {
      // GAP
   }

   static void repaintAll() {
      // GAP
   }

   static void repaintMap() {
      // GAP
   }

   static void onUnitRemoved() {
      // GAP
   }

   static void setViewport(int x, int y, int w, int h) {
      // GAP
   }

   static void scrollTo(int offX, int offY) {
      offsetX = offX; // GAP
      offsetY = offY;
   }

   static void scrollTo(int offX, int offY, long ms) {
      offsetX = offX; // GAP
      offsetY = offY;
   }

   static long scrollTimeLeft() {
      return -1L; // GAP
   }

   static void resetScroll(int t) {
      // GAP
   }

   static void resetView() {
      // GAP
   }

   static void updateView(long elapsed) {
      // GAP
   }

   static void updateScroll() {
      // GAP
   }
}
