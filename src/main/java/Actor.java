import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Everything drawn on the map that is not a tile: objects from /objects.bin, units' bodies,
 * markers and popups.
 */
final class Actor {
   public Sprite item;
   public Sprite sprite;
   public short[] params;
   public short[] actions;
   public int category;
   public int drawOrder;
   public byte tileX;
   public byte tileY;
   public int offsetX;
   public int offsetY;
   public short screenX;
   public short screenY;
   public short width;
   public short height;

   // GAP: everything below (issue 5)
   static void load(DataInputStream in) {
   }

   static Actor spawn(int layer, int type, int unused) {
      return create(layer, type); // GAP
   }

   static Actor create(int layer, int type) {
      Actor a = new Actor();
      a.category = type;
      a.item = a.sprite = Sprite.load(0);
      return a;
   }

   static void releaseAll() {
      // GAP
   }

   int getType() {
      return category;
   }

   void setPosition(int x, int y) {
      tileX = (byte) x; // GAP
      tileY = (byte) (y - 1);
   }

   void setTile(int x, int y) {
      setPosition(x, y); // GAP
   }

   void setOffset(int ox, int oy) {
      offsetX = ox;
      offsetY = oy;
   }

   void setSize(int w, int h) {
      // GAP
   }

   void setMode(int mode) {
      // GAP
   }

   void setFrame(int mode) {
      // GAP
   }

   void prepare() {
      // GAP
   }

   void lock() {
      // GAP
   }

   void setActive(boolean on) {
      // GAP
   }

   void setPaused(boolean paused) {
      // GAP
   }

   void addOverlay(int code, int unused) {
      // GAP
   }

   void playAnimation(int code, int unused) {
      // GAP
   }

   void removeOverlay(int code, int unused) {
      // GAP
   }

   void clearOverlays(Object a, Object b) {
      // GAP
   }

   void setListeners(Object a, Object b) {
      // GAP
   }

   int hitTest(int x, int y, int w, int h) {
      return 0; // GAP
   }

   int intersects(int x, int y, int w, int h) {
      return 0; // GAP
   }

   void draw(Graphics g, int x, int y) {
      // GAP
   }

   void markDirty() {
      // GAP
   }

   boolean isVisible() {
      return false; // GAP
   }
}
