import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tile map and view. The rule tests (a*) run first, while no game is in play, so no
 * game tick moves the view under them; the job tests (b*) then play a new game through the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapViewTest {

   @Test
   public void a3_timedScrollArrivesOnTime() {
      Engine.scrollTo(0, 0);
      Engine.scrollTo(-300, -200, 1000);
      assertEquals(1000, Engine.scrollTimeLeft());
      Engine.updateView(250);
      Engine.updateScroll();
      assertEquals(-75, Engine.offsetX);
      assertEquals(-50, Engine.offsetY);
      assertEquals(750, Engine.scrollTimeLeft());
      Engine.updateView(750);
      Engine.updateScroll();
      assertEquals(-300, Engine.offsetX);
      assertEquals(-200, Engine.offsetY);
      assertTrue(Engine.scrollTimeLeft() < 0);
      Engine.scrollTo(-10, -20, 0);
      assertEquals(-10, Engine.offsetX);
      assertEquals(-20, Engine.offsetY);
      assertTrue(Engine.scrollTimeLeft() < 0);
   }

   @Test
   public void b1_newGameShowsTheMapUnderTheHud() throws Exception {
      play();
      assertTrue(mapShare(frame()) > 0.6);
   }

   @Test
   public void b2_cursorMovesAndTheCameraScrollsUpToTheBorder() throws Exception {
      play();
      deselect();
      int x = Phone.cursorX();
      hold(Phone.LEFT, 100);
      assertTrue(Phone.cursorX() < x);
      x = Phone.cursorX();
      hold(Canvas.KEY_NUM6, 100);
      assertTrue(Phone.cursorX() > x);
      int y = Phone.cursorY();
      hold(Canvas.KEY_NUM2, 100);
      assertTrue(Phone.cursorY() < y);

      // Holding left: the cursor stops at the scroll margin and the map moves instead, until the
      // map's left edge is in view; the view never leaves the map.
      int startOffset = Engine.offsetX;
      GameCanvas.instance.keyPressed(Phone.LEFT);
      for (int i = 0; i < 300; i++) {
         Thread.sleep(20);
         assertTrue(Engine.offsetX <= 0);
      }
      GameCanvas.instance.keyReleased(Phone.LEFT);
      assertTrue(Engine.offsetX > startOffset);
      assertTrue(Engine.offsetX > -32);
      assertTrue(Phone.cursorX() < GameScreen.viewportWidth / 4);
   }

   @Test
   public void b3_cameraClampsAtTheMapCorners() throws Exception {
      play();
      int vw = GameScreen.viewportWidth;
      int vh = GameScreen.viewportHeight;
      // The camera centre stays half a view (rounded down) inside the map. Row 0 is the bottom:
      // the bottom-left corner shows tile (0, 0) at the view's bottom-left.
      GameScreen.scrollCameraToTile(0, 0, 0);
      assertEquals(0, Engine.offsetX);
      assertEquals(vh / 2 * 2 - 16 * 50, Engine.offsetY);
      assertEquals(0, Util.toColumn(0));
      assertEquals(0, Util.toRow(vh / 2 * 2 - 1));
      assertTrue(mapShare(frame()) > 0.6);
      GameScreen.scrollCameraToTile(49, 49, 0);
      assertEquals(vw / 2 * 2 - 16 * 50, Engine.offsetX);
      assertEquals(0, Engine.offsetY);
      assertEquals(49, Util.toColumn(vw / 2 * 2 - 1));
      assertEquals(49, Util.toRow(0));
      GameScreen.scrollCameraToTile(25, 25, 0);
   }

   @Test
   public void b4_selectingAUnitGlidesTheCameraInASecond() throws Exception {
      play();
      deselect();
      // A unit away from the view centre and from the map's borders, so the glide is long enough
      // to see and no clamp stops it.
      Actor unit = null;
      int best = Integer.MAX_VALUE;
      for (int i = 0; i < GameState.units.length; i++) {
         Actor a = GameState.units[i] == null ? null : GameState.units[i].actor;
         if (a != null && a.tileX >= 8 && a.tileX < 42 && a.tileY >= 8 && a.tileY < 42
               && distance(a) > 60 && distance(a) < best) {
            best = distance(a);
            unit = a;
         }
      }
      assertTrue(unit != null);
      // Walks the cursor onto the unit as a player would, then rests there.
      long end = System.currentTimeMillis() + 30000;
      while (GameScreen.selectedUnit == -1 && System.currentTimeMillis() < end) {
         int dx = Util.actorX(unit) - Phone.cursorX();
         int dy = Util.actorY(unit) - Phone.cursorY();
         if (Math.abs(dx) > 6 || Math.abs(dy) > 6) {
            hold(dx > 6 ? Phone.RIGHT : dx < -6 ? Phone.LEFT : dy > 0 ? Phone.DOWN : Phone.UP, 80);
         } else {
            Thread.sleep(50);
         }
      }
      assertTrue(GameScreen.selectedUnit != -1);
      unit = GameState.units[GameScreen.selectedUnit].actor;
      // The frame after the selection starts the glide.
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return Engine.scrollTimeLeft() > 0;
         }
      }, 500);
      long left = Engine.scrollTimeLeft();
      assertTrue("a glide of about a second runs: " + left, left > 0 && left <= 1000);
      Thread.sleep(1400);
      assertTrue(distance(unit) <= 6);
   }

   /**
    * How far the camera is from centring on the actor as GameScreen.scrollCameraTo does (one row
    * above the actor's point): the actor's screen point against the view centre.
    */
   private static int distance(Actor a) {
      return Math.abs(GameScreen.viewportWidth / 2 - Util.actorX(a))
            + Math.abs(GameScreen.viewportHeight / 2 + 16 - Util.actorY(a));
   }

   @Test
   public void b5_overlayShowsTheRadarAndLeavingRepaintsTheMap() throws Exception {
      play();
      Phone.press(Phone.SOFT_LEFT);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameScreen.mode == 1;
         }
      }, 3000));
      assertTrue(mapShare(frame()) < 0.2);
      Phone.press(Phone.SELECT);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameScreen.mode == 0;
         }
      }, 3000));
      assertTrue(mapShare(frame()) > 0.6);
   }

   /**
    * Starts the phone if needed and presses select through whatever screens come first (language,
    * sound, intro, dialogs) until a game is in play on the map. On the main menu it first types
    * the digit sequence 84838484, whose new game opens everything and has no tutorial, so the
    * overlay is available and no tutorial turn locks the camera.
    */
   private static void play() throws Exception {
      Phone.start();
      long end = System.currentTimeMillis() + 60000;
      boolean typed = false;
      while (!(GameCanvas.screenState == 3 && GameScreen.mode == 0 && !Dialog.active)) {
         assertTrue(System.currentTimeMillis() < end);
         if (GameCanvas.screenState == 8 && GameCanvas.currentPage == 2 && !typed) {
            String digits = "84838484";
            for (int i = 0; i < digits.length(); i++) {
               Phone.press(digits.charAt(i));
            }
            typed = true;
            // Back to "new game" (text 214), wherever the digits moved the menu cursor.
            for (int i = 0; i < 8 && GameCanvas.scriptOps[Phone.privateInt(GameCanvas.class, "cursor")] != 214; i++) {
               Phone.press(Phone.UP);
            }
         }
         if (GameCanvas.screenState != 10) {
            Phone.press(Phone.SELECT);
         }
         Thread.sleep(300);
      }
      Thread.sleep(500);
   }

   /**
    * Drops a selection the cursor picked up by resting on a unit: two steps away from it.
    */
   private static void deselect() throws Exception {
      for (int i = 0; i < 10 && GameScreen.selectedUnit != -1; i++) {
         hold(i % 4 < 2 ? Phone.DOWN : Phone.UP, 250);
      }
   }

   private static void hold(int key, long ms) throws InterruptedException {
      GameCanvas.instance.keyPressed(key);
      Thread.sleep(ms);
      GameCanvas.instance.keyReleased(key);
      Thread.sleep(150);
   }

   private static Image frame() {
      Image img = Image.createImage(Util.screenWidth(), Util.screenHeight());
      GameCanvas.instance.paint(img.getGraphics());
      return img;
   }

   /**
    * The share of the visible tiles below the top bar whose centre pixel has the colour of that
    * tile's art.
    */
   private static double mapShare(Image img) {
      Image art = tilesPng();
      int[] px = new int[1];
      int match = 0;
      int total = 0;
      for (int r = 0; r < Engine.mapHeight; r++) {
         for (int c = 0; c < Engine.mapWidth; c++) {
            int x = Util.columnToX(c) + 8;
            int y = Util.rowToY(r) + 8;
            if (x >= 0 && x < GameScreen.viewportWidth && y >= 20 && y < GameScreen.viewportHeight) {
               art.getRGB(px, 0, 1, Engine.getTile(c, r) * 16 + 8, 8, 1, 1);
               int want = px[0] & 0xffffff;
               img.getRGB(px, 0, 1, x, y, 1, 1);
               total++;
               if ((px[0] & 0xffffff) == want) {
                  match++;
               }
            }
         }
      }
      return (double) match / total;
   }

   private static Image tilesPng() {
      try {
         return Image.createImage("/tiles.png");
      } catch (java.io.IOException e) {
         throw new RuntimeException(e.toString());
      }
   }
}
