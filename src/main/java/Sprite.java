import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture made of animations from sprite sheets. An animation code is sheet << 8 |
 * animation. A sprite draws its mode's animation of its own sheet (none until setMode), then every
 * code added with addFrame, all on one clock.
 */
final class Sprite {
   /** The sheets read so far, by id; a sheet is read once and shared by every sprite. */
   private static Image[] images = new Image[128];
   /** Per sheet, 6 bytes a frame: x, y, w, h in the image, then dx, dy from the draw point. */
   private static byte[][] frames = new byte[128][];
   /** Per sheet and animation: loops (1 or 0), total ms, then frame and ms for each step. */
   private static int[][][] animations = new int[128][][];
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;

   public int id;
   private int mode = -1;
   private int[] codes = new int[8];
   private int count;
   private long time;
   private boolean running = true;
   private boolean looping;
   /** Read by Actor: a hidden sprite is neither drawn nor visible. */
   boolean hidden;
   private short[] bounds;

   /**
    * A sprite of sheet id, showing nothing until setMode or addFrame. Its bounds are those of the
    * sheet's frame 0 at (0, 0) until it is drawn.
    * <p>
    * A sheet is /spriteN.png, a plain image, and /spriteN.bin, big-endian: a byte frame count,
    * then per frame the unsigned bytes x, y, w, h (the frame's rectangle in the image) and the
    * signed bytes dx, dy (where the frame's top-left corner lies from the draw point); then a byte
    * animation count, then per animation a byte loops (1 = it starts over at its end), a byte step
    * count, and per step a byte frame and an unsigned short ms. A frame of width 0 draws nothing,
    * and an animation of no steps too.
    */
   static Sprite load(int sheet) {
      read(sheet);
      Sprite s = new Sprite();
      s.id = sheet;
      byte[] f = frames[sheet];
      s.bounds = new short[] {0, 0, (short) (f[2] & 255), (short) (f[3] & 255)};
      return s;
   }

   private static void read(int sheet) {
      if (images[sheet] == null) {
         try {
            DataInputStream in = GameCanvas.openResource("sprite" + sheet + ".bin");
            byte[] f = new byte[in.readUnsignedByte() * 6];
            in.readFully(f);
            int[][] a = new int[in.readUnsignedByte()][];
            for (int i = 0; i < a.length; ++i) {
               int loops = in.readUnsignedByte();
               a[i] = new int[2 + in.readUnsignedByte() * 2];
               a[i][0] = loops;
               for (int s = 2; s < a[i].length; s += 2) {
                  a[i][s] = in.readUnsignedByte();
                  a[i][s + 1] = in.readUnsignedShort();
                  a[i][1] += a[i][s + 1];
               }
            }
            in.close();
            frames[sheet] = f;
            animations[sheet] = a;
            images[sheet] = Image.createImage("/sprite" + sheet + ".png");
         } catch (IOException e) {
            throw new RuntimeException(e.toString());
         }
      }
   }

   /**
    * Entry i of what the sprite shows: -1 is the mode's animation, 0 on the added codes; -1 for
    * none.
    */
   private int code(int i) {
      return i >= 0 ? codes[i] : mode < 0 ? -1 : id << 8 | mode;
   }

   /**
    * The sheets ship whole and plain, so the animations the caller names (low bytes of its codes,
    * null for all) and the key need no reading of their own: this is load(sheet).
    */
   static Sprite create(int sheet, byte[] animations, long key) {
      return load(sheet);
   }

   /**
    * The screen rectangle every sprite draws in: draw clips to it.
    */
   static void setViewport(int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipWidth = w;
      clipHeight = h;
   }

   /**
    * Whether the rectangle overlaps the viewport.
    */
   static boolean inViewport(int x, int y, int w, int h) {
      return x < clipX + clipWidth && x + w > clipX && y < clipY + clipHeight && y + h > clipY;
   }

   /**
    * x, y, width, height of what the last draw covered on screen.
    */
   short[] getBounds() {
      return bounds;
   }

   /**
    * Draws the current frame of the mode's animation and of each added code, each placed by its
    * frame's dx, dy from (x, y), clipped to the viewport, and makes the bounds cover them. A
    * hidden sprite draws nothing.
    */
   void draw(Graphics g, int x, int y) {
      if (hidden) {
         return;
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      int left = x;
      int top = y;
      int right = x;
      int bottom = y;
      for (int i = -1; i < count; ++i) {
         int code = code(i);
         if (code < 0) {
            continue;
         }

         int sheet = code >> 8;

         int[] a = animations[sheet][code & 255];
         if (a.length == 2) {
            continue;
         }

         // The step the clock is in: a looping animation counts the clock round its length, any
         // other stops at its last step.
         long t = looping || a[0] == 1 ? time % a[1] : Math.min(time, a[1] - 1);
         int s = 2;
         while (t >= a[s + 1]) {
            t -= a[s + 1];
            s += 2;
         }

         byte[] f = frames[sheet];
         int k = a[s] * 6;
         int w = f[k + 2] & 255;
         int h = f[k + 3] & 255;
         if (w == 0) {
            continue;
         }

         int fx = x + f[k + 4];
         int fy = y + f[k + 5];
         g.drawRegion(images[sheet], f[k] & 255, f[k + 1] & 255, w, h, 0, fx, fy, Graphics.TOP | Graphics.LEFT);
         left = Math.min(left, fx);
         top = Math.min(top, fy);
         right = Math.max(right, fx + w);
         bottom = Math.max(bottom, fy + h);
      }

      bounds[0] = (short) left;
      bounds[1] = (short) top;
      bounds[2] = (short) (right - left);
      bounds[3] = (short) (bottom - top);
   }

   /**
    * Advances the clock by elapsed ms while running.
    */
   void update(long elapsed) {
      if (running) {
         time += elapsed;
      }
   }

   /**
    * False once stopped, or once every animation it shows has ended; one that loops (by itself or
    * through setLooping) never ends.
    */
   boolean isAnimating() {
      if (!running) {
         return false;
      }

      for (int i = -1; i < count; ++i) {
         int code = code(i);
         if (code >= 0) {
            int[] a = animations[code >> 8][code & 255];
            if (looping || a[0] == 1 || time < a[1]) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Whether code is the mode's animation or one of the added codes.
    */
   boolean isPlaying(int code) {
      for (int i = -1; i < count; ++i) {
         if (code(i) == code) {
            return true;
         }
      }

      return false;
   }

   /**
    * The code of the mode's animation, or -1 before setMode.
    */
   int currentAnimation() {
      return code(-1);
   }

   /**
    * Shows animation mode of the sprite's own sheet; the cursor's modes are 0 idle, 1 selected, 2
    * carrying, 3 dropped.
    */
   void setMode(int mode) {
      this.mode = mode;
   }

   void showIdle() {
      start();
   }

   void showSelected() {
      start();
   }

   void showCarried() {
      start();
   }

   void showDropped() {
      start();
   }

   /**
    * A stopped sprite keeps its frame; start runs it again.
    */
   void setRunning(boolean running) {
      this.running = running;
   }

   /**
    * Makes every animation it shows start over at its end, not only those whose sheet says so.
    */
   void setLooping(boolean looping) {
      this.looping = looping;
   }

   /**
    * Runs the clock from 0. A sprite runs from its load on until setRunning(false).
    */
   void start() {
      time = 0;
      running = true;
   }

   /**
    * Adds an animation code, drawn over what the sprite shows already; -1 holds a place and draws
    * nothing.
    */
   void addFrame(int code) {
      if (code >= 0) {
         read(code >> 8);
      }

      if (count == codes.length) {
         int[] c = new int[count * 2];
         System.arraycopy(codes, 0, c, 0, count);
         codes = c;
      }

      codes[count++] = code;
   }

   /**
    * Removes one entry of code that addFrame added, if there is one.
    */
   void removeFrame(int code) {
      for (int i = 0; i < count; ++i) {
         if (codes[i] == code) {
            System.arraycopy(codes, i + 1, codes, i, --count - i);
            return;
         }
      }
   }

   /**
    * Removes every code that addFrame added; the mode's animation stays.
    */
   void clearFrames() {
      count = 0;
   }

   /**
    * Sets the clock to the start of step index of the first animation shown.
    */
   void setFrame(int index) {
      int code = mode >= 0 || count == 0 ? code(-1) : codes[0];
      time = 0;
      if (code >= 0) {
         int[] a = animations[code >> 8][code & 255];
         for (int s = 0; s < index; ++s) {
            time += a[3 + s * 2];
         }
      }
   }

   void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   /**
    * Drops what the sprite shows and stops it; the sheets stay read for other sprites.
    */
   void release() {
      mode = -1;
      count = 0;
      running = false;
   }
}
