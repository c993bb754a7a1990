import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Everything drawn on the map that is not a tile: objects from /objects.bin, units' bodies,
 * markers and popups.
 */
final class Actor {
   public Sprite sprite;
   /** For a map object its record's params: entries 1-3 are its hover text per tier. */
   public short[] params;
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
   private boolean paused;
   private long lastDraw;

   /**
    * Reads /objects.bin and hands each record to GameState.handleEvent.
    * <p>
    * Layout, big-endian: an unsigned short record count, then per record a signed byte layer (0
    * object, 2 path data), a signed short type, unsigned bytes x and y (the tile; y counted from
    * the map's bottom), an unsigned byte n and n signed shorts, the params. Objects carry {0, t, t,
    * t}, t the hover text; path data {endX, endY, id}, a waypoint where (endX, endY) is (x, y) and
    * otherwise a rectangle from (x, y) to (endX, endY).
    */
   static void load(DataInputStream in) throws IOException {
      for (int n = in.readUnsignedShort(); n > 0; --n) {
         int layer = in.readByte();
         int type = in.readShort();
         int x = in.readUnsignedByte();
         int y = in.readUnsignedByte();
         short[] params = new short[in.readUnsignedByte()];
         for (int i = 0; i < params.length; ++i) {
            params[i] = in.readShort();
         }

         GameState.handleEvent(layer, type, x, y, params);
      }

      in.close();
   }

   /**
    * A map object of the given type with its sprite: sheet 32 + type (32 for types below 1).
    * layer and the last argument are always 0.
    */
   static Actor spawn(int layer, int type, int unused) {
      Actor a = create(layer, type);
      a.sprite = Sprite.load(32 + Math.max(type, 0));
      return a;
   }

   /**
    * A bare actor of the given type; the caller gives it its sprite. layer is always 0.
    */
   static Actor create(int layer, int type) {
      Actor a = new Actor();
      a.category = type;
      return a;
   }

   /**
    * Empties ActorPool.
    */
   static void releaseAll() {
      ActorPool.clear();
   }

   int getType() {
      return category;
   }

   /**
    * Stands the actor on ground row y: tileX = x, tileY = y - 1. (-2, -2) and (-10, -10) park it
    * off the map.
    */
   void setTile(int x, int y) {
      tileX = (byte) x;
      tileY = (byte) (y - 1);
   }

   /**
    * The actor's point inside its tile in px, offsetY upward. GameState gives map objects (8, 5..10),
    * the middle of the tile and a little up.
    */
   void setOffset(int ox, int oy) {
      offsetX = ox;
      offsetY = oy;
   }

   /**
    * Shows animation mode of the sprite's own sheet.
    */
   void setMode(int mode) {
      sprite.setMode(mode);
   }

   /**
    * Puts the actor in ActorPool, so Engine.drawMap draws it while it is on the map.
    */
   void prepare() {
      ActorPool.add(this);
   }

   /**
    * While paused, draw shows the sprite without advancing it.
    */
   void setPaused(boolean paused) {
      this.paused = paused;
   }

   /**
    * GameState's on/off state of an object or unit: an inactive actor stands still, as a paused
    * one does (GameState reads "active from the start", "off when there are no workers").
    */
   void setActive(boolean on) {
      paused = !on;
   }

   /**
    * Draws animation code over the sprite. The second argument is always -1.
    */
   void addOverlay(int code, int unused) {
      sprite.addFrame(code);
   }

   /**
    * Removes one overlay of that code, if there is one. The second argument is always -1.
    */
   void removeOverlay(int code, int unused) {
      sprite.removeFrame(code);
   }

   /**
    * Removes every overlay. Callers pass null twice.
    */
   void clearOverlays(Object a, Object b) {
      sprite.clearFrames();
   }

   /**
    * 1 when the actor is on the map and the screen rectangle (x, y, w, h) overlaps where it was
    * last drawn, otherwise 0.
    */
   int intersects(int x, int y, int w, int h) {
      return tileX >= 0 && tileY >= 0 && x < screenX + width && x + w > screenX && y < screenY + height
            && y + h > screenY ? 1 : 0;
   }

   /**
    * Draws the sprite and its overlays with (x, y) as their centre, unless hidden, and takes what
    * they cover as screenX, screenY, width, height. Unless paused, the sprite first advances by
    * the time since the actor's previous draw.
    */
   void draw(Graphics g, int x, int y) {
      long now = System.currentTimeMillis();
      if (!paused && lastDraw != 0) {
         sprite.update(now - lastDraw);
      }

      lastDraw = now;
      if (sprite.hidden) {
         return;
      }

      sprite.draw(g, x, y);
      short[] r = sprite.getBounds();
      screenX = r[0];
      screenY = r[1];
      width = r[2];
      height = r[3];
   }

   /**
    * Asks for the actor's rectangle to be repainted.
    */
   void markDirty() {
      Engine.invalidate(screenX, screenY, width, height);
   }

   /**
    * Whether the actor is on the map, not hidden, and was last drawn inside the viewport.
    */
   boolean isVisible() {
      return tileX >= 0 && tileY >= 0 && !sprite.hidden && width > 0
            && Sprite.inViewport(screenX, screenY, width, height);
   }
}
