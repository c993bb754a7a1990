import javax.microedition.lcdui.Graphics;

/**
 * An animated picture from a sprite sheet. GameState calls it Item. An animation code is
 * sheet << 8 | animation.
 */
final class Sprite {
   public int id;

   // GAP: everything below (issue 5)
   static Sprite load(int sheet) {
      Sprite s = new Sprite();
      s.id = sheet;
      return s;
   }

   static Sprite create(int sheet, byte[] animations, long key) {
      return load(sheet); // GAP
   }

   static void setViewport(int x, int y, int w, int h) {
      // GAP
   }

   static void setBounds(int x, int y, int w, int h) {
      // GAP
   }

   short[] getBounds() {
      return new short[] {0, 0, 8, 8}; // GAP
   }

   void draw(Graphics g, int x, int y) {
      // GAP
   }

   void paint(Graphics g, int x, int y) {
      // GAP
   }

   void update(long elapsed) {
      // GAP
   }

   boolean isAnimating() {
      return false; // GAP
   }

   boolean isPlaying(int code) {
      return false; // GAP
   }

   int currentAnimation() {
      return 0; // GAP
   }

   int getAnimation() {
      return 0; // GAP
   }

   void setMode(int mode) {
      // GAP
   }

   void showIdle() {
      // GAP
   }

   void showSelected() {
      // GAP
   }

   void showCarried() {
      // GAP
   }

   void showDropped() {
      // GAP
   }

   void setRunning(boolean running) {
      // GAP
   }

   void setLooping(boolean looping) {
      // GAP
   }

   void start() {
      // GAP
   }

   void addFrame(int code) {
      // GAP
   }

   void setFrame(int index) {
      // GAP
   }

   void setHidden(boolean hidden) {
      // GAP
   }

   void release() {
      // GAP
   }

   void dispose() {
      // GAP
   }
}
