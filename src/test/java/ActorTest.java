import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Actors, their sprites and the map's objects. a: the main menu, before any game; b:
 * the jobs of a new game played through the phone; c: the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest {

   @Test
   public void a1_mainMenuFigurePlays() throws Exception {
      Phone.start();
      long end = System.currentTimeMillis() + 30000;
      while (field(GameCanvas.class, "helpPanel") == null) {
         assertTrue(System.currentTimeMillis() < end);
         Phone.press(Phone.SELECT);
         Thread.sleep(500);
      }
      // The figure's pixels (sheet 20's colour) move: several frames, more than one picture.
      int colour = colour(20);
      HashSet<String> pictures = new HashSet<String>();
      for (int i = 0; i < 8; i++) {
         Image img = frame();
         StringBuffer where = new StringBuffer();
         int[] px = new int[1];
         for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
               img.getRGB(px, 0, 1, x, y, 1, 1);
               if ((px[0] & 0xffffff) == colour) {
                  where.append(x).append(',').append(y).append(' ');
               }
            }
         }
         assertTrue(where.length() > 0);
         pictures.add(where.toString());
         Thread.sleep(130);
      }
      assertTrue(pictures.size() > 1);
   }

   @Test
   public void b2_cursorOverAnObjectShowsItsText() throws Exception {
      play();
      idle();
      // The object nearest the cursor among those whose text is their params' (420 + type):
      // during the tutorial's first turn, one inside its rectangle.
      Actor a = null;
      for (int i = 0; i < GameState.actors.length; i++) {
         Actor o = GameState.actors[i];
         if (o != null && " 1 3 4 6 8 10 13 14 20 21 24 25 26 27 28 ".indexOf(" " + o.getType() + " ") >= 0
               && (a == null || distance(o) < distance(a))) {
            a = o;
         }
      }
      final int text = 420 + a.getType();
      walkTo(a, 40);
      assertTrue(state(), GameScreen.selectedItem != text);
      walkTo(a, 0);
      assertTrue(state(), Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameScreen.selectedItem == text;
         }
      }, 2000));
   }

   @Test
   public void b4_newGameShowsTheObjectsWithTheirOverlays() throws Exception {
      play();
      final Actor a = object(28);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return a.sprite.isPlaying(4610);
         }
      }, 3000));
      // The object (88 x 40 around its point) in sheet 60's colour, overlay 4610 (sheet 18,
      // animation 2) above it in sheet 18's. The camera goes back afterwards.
      int ox = Engine.offsetX;
      int oy = Engine.offsetY;
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            GameScreen.scrollCameraToTile(46, 27, 0);
            try {
               Image img = frame();
               int x = Util.actorX(a);
               int y = Util.actorY(a);
               return pixel(img, x + 30, y + 10) == colour(60) && pixel(img, x - 4, y - 18) == colour(18);
            } catch (Exception e) {
               return false;
            }
         }
      }, 5000));
      assertEquals(88, a.width);
      Engine.scrollTo(ox, oy);
   }

   @Test
   public void b3_popupOverTheType4ObjectRisesAndFades() throws Exception {
      play();
      final Actor a = object(4);
      // No unit selected, so the camera stays; the whole object in the view.
      idle();
      assertTrue(state(), Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            GameScreen.scrollCameraToTile(a.tileX, a.tileY, 0);
            try {
               frame();
            } catch (Exception e) {
               return false;
            }
            return a.isVisible() && a.screenY >= 0 && a.screenY + a.height <= GameScreen.viewportHeight;
         }
      }, 5000));
      GameState.showPopup(7, 0);
      Thread.sleep(100);
      int early = bubbleTop(frame(), a);
      Thread.sleep(500);
      int late = bubbleTop(frame(), a);
      assertTrue(state() + " " + early + " " + late, early >= 0 && late >= 0 && late < early);
      // It is gone once its second is up.
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            try {
               return bubbleTop(frame(), a) == -1;
            } catch (Exception e) {
               return false;
            }
         }
      }, 1500));
   }

   @Test
   public void b6_dropShowsItsEffectAtTheUnit() throws Exception {
      play();
      Actor unit = selectUnit();
      Phone.press(Phone.SELECT);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameScreen.action == 2;
         }
      }, 2000));
      closeDialogs();
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.SELECT);
      int tileX = unit.tileX;
      int tileY = unit.tileY;
      Actor effect = null;
      for (Actor e = ActorPool.first(); e != null; e = ActorPool.next()) {
         if (e.getType() == -2 || e.getType() == -4) {
            effect = e;
         }
      }
      assertTrue(effect != null);
      // Where the unit was put down; it may have walked a tile on since.
      assertTrue(Math.abs(tileX - effect.tileX) <= 1 && Math.abs(tileY - effect.tileY) <= 1);
      assertTrue(effect.sprite.isAnimating());
      final Actor shown = effect;
      // It plays once and ends on an empty frame.
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return !shown.sprite.isAnimating();
         }
      }, 2000));
      frame();
      assertEquals(0, effect.width);
   }

   @Test
   public void b5_tutorialArrowsAndCursorMarkerAnimate() throws Exception {
      play();
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameScreen.action == 0;
         }
      }, 5000);
      final Actor arrows = (Actor) field(GameScreen.class, "moveMarker");
      final Actor arrows2 = (Actor) field(GameScreen.class, "attackMarker");
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return arrows.sprite.isPlaying(2050) || arrows.sprite.isPlaying(2052) || arrows2.sprite.isPlaying(2049)
                  || arrows2.sprite.isPlaying(2051);
         }
      }, 10000));
      assertTrue(changes("moveMarker", 2000) || changes("attackMarker", 2000));
      selectUnit();
      assertTrue(changes("cursorMarker", 3000));
   }

   @Test
   public void c1_aNonLoopingAnimationEnds() throws Exception {
      Phone.start();
      Sprite s = Sprite.load(1);
      s.setMode(3);
      s.showDropped();
      s.update(299);
      assertTrue(s.isAnimating());
      s.update(1);
      assertFalse(s.isAnimating());
      s.setMode(0);
      s.showIdle();
      s.update(100000);
      assertTrue(s.isAnimating());
   }

   @Test
   public void c2_hitTestOnTheCursorBox() throws Exception {
      Phone.start();
      Actor a = Actor.create(0, -14);
      a.sprite = Sprite.load(7);
      a.setMode(0);
      a.setTile(5, 6);
      Sprite.setViewport(0, 0, 128, 149);
      a.draw(Image.createImage(128, 149).getGraphics(), 40, 50);
      // Drawn 12 x 12 around (40, 50): a box overlapping it hits, one touching its edge does not.
      assertEquals(1, a.intersects(29, 39, 6, 6));
      assertEquals(0, a.intersects(28, 38, 6, 6));
      assertEquals(1, a.intersects(45, 55, 20, 20));
      assertEquals(0, a.intersects(46, 50, 20, 20));
      a.setTile(-2, -2);
      assertEquals(0, a.intersects(29, 39, 6, 6));
   }

   @Test
   public void c3_removingAnAbsentAnimationCode() throws Exception {
      Phone.start();
      Actor a = Actor.create(0, 4);
      a.sprite = Sprite.load(7);
      a.addOverlay(5377, -1);
      a.removeOverlay(5377, -1);
      a.removeOverlay(5377, -1);
      a.removeOverlay(-1, -1);
      assertFalse(a.sprite.isPlaying(5377));
      a.addOverlay(5377, -1);
      a.addOverlay(5377, -1);
      a.removeOverlay(5377, -1);
      assertTrue(a.sprite.isPlaying(5377));
   }

   /**
    * Presses select through the screens before play (language, sound, menu, intro) and the
    * tutorial's opening messages until the player has the map for a second and a half.
    */
   private static void play() throws Exception {
      Phone.start();
      long end = System.currentTimeMillis() + 60000;
      long since = System.currentTimeMillis();
      while (System.currentTimeMillis() - since < 1500) {
         assertTrue(System.currentTimeMillis() < end);
         if (!(GameCanvas.screenState == 3 && GameScreen.mode == 0 && !Dialog.active && !Flags.cinematic)) {
            if (GameCanvas.screenState != 10 && !Flags.cinematic) {
               Phone.press(Phone.SELECT);
            }
            since = System.currentTimeMillis();
         }
         Thread.sleep(100);
      }
   }

   /**
    * Drops a selection as the player does, pushing the cursor two steps away from the unit.
    */
   private static void idle() throws Exception {
      for (int i = 0; i < 8 && GameScreen.action == 1; i++) {
         Phone.press(i % 4 < 2 ? Phone.RIGHT : Phone.LEFT);
      }
      assertEquals(0, GameScreen.action);
   }

   private static String state() throws Exception {
      return "action " + GameScreen.action + " cursor " + Phone.cursorX() + "," + Phone.cursorY() + " text "
            + GameScreen.selectedItem + " stage " + Flags.currentId + " dialog " + Dialog.active;
   }

   private static Actor object(int type) {
      for (int i = 0; i < GameState.actors.length; i++) {
         if (GameState.actors[i] != null && GameState.actors[i].getType() == type) {
            return GameState.actors[i];
         }
      }
      return null;
   }

   /**
    * Presses the direction keys until the cursor is within 5 px of the point dy px below the
    * actor's, wherever the camera takes it meanwhile.
    */
   private static void walkTo(Actor a, int dy) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end) {
         int dx = Util.actorX(a) - Phone.cursorX();
         int dy2 = Util.actorY(a) + dy - Phone.cursorY();
         if (Math.abs(dx) <= 5 && Math.abs(dy2) <= 5) {
            Thread.sleep(200);
            return;
         }
         int key = dx > 5 ? Phone.RIGHT : dx < -5 ? Phone.LEFT : dy2 > 0 ? Phone.DOWN : Phone.UP;
         GameCanvas.instance.keyPressed(key);
         Thread.sleep(40);
         GameCanvas.instance.keyReleased(key);
         Thread.sleep(60);
      }
   }

   /**
    * Brings a unit into view and rests the cursor on it until the game selects it; returns its
    * actor.
    */
   private static Actor selectUnit() throws Exception {
      Actor unit = null;
      for (int i = 0; i < 30 && unit == null; i++) {
         if (GameState.units[i] != null && GameState.units[i].actor.tileX >= 0 && !GameState.units[i].isBusy()) {
            unit = GameState.units[i].actor;
         }
      }
      if (!Flags.cameraLocked) {
         GameScreen.scrollCameraToTile(unit.tileX, unit.tileY, 0);
      }
      long end = System.currentTimeMillis() + 30000;
      while (GameScreen.selectedUnit == -1) {
         assertTrue(System.currentTimeMillis() < end);
         walkTo(unit, 0);
      }
      return GameState.units[GameScreen.selectedUnit].actor;
   }

   private static int distance(Actor a) throws Exception {
      return Math.abs(Util.actorX(a) - Phone.cursorX()) + Math.abs(Util.actorY(a) - Phone.cursorY());
   }

   /**
    * Closes the messages the game shows (the tutorial's, for one) with select.
    */
   private static void closeDialogs() throws Exception {
      Thread.sleep(300);
      while (Dialog.active) {
         Phone.press(Phone.SELECT);
         Thread.sleep(300);
      }
   }

   /**
    * Whether the named GameScreen marker is drawn with different bounds within ms.
    */
   private static boolean changes(String marker, long ms) throws Exception {
      final Sprite s = ((Actor) field(GameScreen.class, marker)).sprite;
      final String first = bounds(s);
      return Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return !bounds(s).equals(first);
         }
      }, ms);
   }

   private static String bounds(Sprite s) {
      short[] b = s.getBounds();
      return b[0] + "," + b[1] + "," + b[2] + "," + b[3];
   }

   /**
    * How far below the actor's top the popup bubble's colour starts (GameState.render fills it
    * from the actor's middle rightward, rising from its middle to its top), or -1 for none.
    */
   private static int bubbleTop(Image img, Actor a) {
      for (int y = Math.max(0, a.screenY); y <= a.screenY + a.height && y < img.getHeight(); y++) {
         for (int x = a.screenX + a.width / 2; x < a.screenX + a.width / 2 + 3 * Engine.charWidth; x++) {
            if (x >= 0 && x < img.getWidth() && pixel(img, x, y) == 20334) {
               return y - a.screenY;
            }
         }
      }
      return -1;
   }

   /**
    * Paints the canvas into an image on the event thread, between the emulator's own paints.
    */
   private static Image frame() throws Exception {
      final Image img = Image.createImage(GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
      final boolean[] done = new boolean[1];
      ((Display) field(GameCanvas.class, "display")).callSerially(new Runnable() {
         public void run() {
            GameCanvas.instance.paint(img.getGraphics());
            done[0] = true;
         }
      });
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return done[0];
         }
      }, 2000));
      return img;
   }

   private static int pixel(Image img, int x, int y) {
      int[] px = new int[1];
      img.getRGB(px, 0, 1, x, y, 1, 1);
      return px[0] & 0xffffff;
   }

   /**
    * The plain colour of a sprite sheet's image.
    */
   private static int colour(int sheet) throws Exception {
      return pixel(Image.createImage("/sprite" + sheet + ".png"), 0, 0);
   }

   private static Object field(Class c, String name) throws Exception {
      java.lang.reflect.Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }
}
