import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of Flags and Dialog as a player runs them, in one MIDlet run (the tests run in name
 * order, each going on from where the previous one left the game): the tutorial, unlock messages,
 * the upgrade offer, the rank-up, event and game-over screens, the in-game menu's entry-10 options
 * and the collection list; then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlagsDialogTest {

   @Test
   public void a1_newGameRunsTheTutorialToItsEnd() throws Exception {
      Phone.start();
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage <= 2, 20000));
      while (GameCanvas.currentPage != 2) {
         Phone.press(Phone.SELECT); // language, sound
         Phone.settled(() -> GameCanvas.screenState == 8, 5000);
      }
      Phone.choose(214);
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 12, 3000));
      Phone.press(Phone.SELECT);
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 3, 20000));
      assertTrue("the tutorial runs", Phone.waitFor(() -> Flags.current() == 0, 3000));

      // its first message, full screen, closed with select
      assertTrue(Phone.waitFor(() -> Dialog.active, 3000));
      assertEquals(4, Dialog.getMode());
      assertEquals(0, Flags.currentId);
      Phone.press('*');
      assertEquals("no collection list in the tutorial", 3, GameCanvas.screenState);
      closeDialogsUntil(() -> Flags.currentId == 2);

      // the first turn: the cursor kept in the script's rectangle with the camera locked, the
      // arrows leading to unit 0, then to the target
      assertEquals(40, Flags.minColumn);
      assertEquals(50, Flags.maxColumn);
      assertEquals(4, Flags.minRow);
      assertEquals(12, Flags.maxRow);
      assertTrue(Flags.cameraLocked);
      assertTrue(Phone.waitFor(() -> inRect(Util.toColumn(Phone.cursorX()), Util.toRow(Phone.cursorY())), 2000));
      assertEquals(0, Flags.pointerTarget);
      carryUnit0();
      assertEquals(1, Flags.pointerTarget);
      dropOnFlag1TileNear(GameState.getMenuActor());
      assertTrue("the turn ends", Phone.waitFor(() -> Flags.currentId != 2, 2000));

      // messages, camera moves and turns until the end
      for (int turns = 1; Flags.current() == 0; ) {
         closeDialogsUntil(() -> Flags.current() != 0 || Flags.allowsDownUnits());
         if (Flags.allowsDownUnits()) {
            assertTrue("four turns", ++turns <= 4);
            carryUnit0();
            dropOnFlag1TileNear(GameState.getMenuActor() != null ? GameState.getMenuActor() : GameState.units[0].actor);
            assertTrue("the turn ends", Phone.waitFor(() -> !Flags.allowsDownUnits(), 2000));
         }
      }
      assertTrue("unlock 1 read before the tutorial's end", closed.toString().contains(",337 unsaveable,"));
      assertTrue("saving allowed, as after a skipped tutorial", Flags.isSet(10));
      assertTrue(Flags.isSet(19));
      assertFalse(Flags.isActive());
      assertEquals(-1, Flags.pointerTarget);
   }

   @Test
   public void a2_unlockMessageShowsWithTheSkipKey() throws Exception {
      waitForPlay();
      fill(5); // a full level 5 unlocks 8
      assertTrue(Phone.waitFor(() -> Dialog.active, 3000));
      assertTrue(GameState.isFlagSet(8));
      assertTrue(Dialog.canSkip());
      assertEquals("skip key", 21, Phone.privateInt(GameCanvas.class, "leftIcon"));
      assertEquals("menu key", 22, Phone.privateInt(GameCanvas.class, "rightIcon"));
      Phone.press(Phone.SOFT_LEFT);
      assertFalse(Dialog.isActive());
      assertEquals("the overlay key, with ability 0", GameState.hasAbility(0) ? 13 : -1, Phone.privateInt(GameCanvas.class, "leftIcon"));
   }

   @Test
   public void a3_waveOffersAffordableUpgradesAndChoosingBuys() throws Exception {
      waitForPlay();
      GameState.addScore(75);
      assertTrue("offer", Phone.waitFor(() -> Dialog.active && !Dialog.canSkip(), 7000));
      assertEquals(-1, Phone.privateInt(GameCanvas.class, "leftIcon"));
      int score = Phone.privateInt(GameState.class, "score");
      Phone.press(Phone.SOFT_LEFT);
      assertTrue("a list is not skipped", Dialog.active);
      // the offer holds every unowned upgrade at the lowest cost the score pays
      int lowest = 99999;
      for (int i = 0; i < GameState.upgradeTable.length; i++) {
         if (!GameState.hasAbility(i) && GameState.upgradeTable[i][0] <= score) {
            lowest = Math.min(lowest, GameState.upgradeTable[i][0]);
         }
      }
      java.util.Vector<Integer> offered = new java.util.Vector<Integer>();
      for (int i = 0; i < GameState.upgradeTable.length; i++) {
         if (!GameState.hasAbility(i) && GameState.upgradeTable[i][0] == lowest) {
            offered.add(i);
         }
      }
      Phone.press(Phone.DOWN);
      assertEquals(offered.size() > 1 ? 1 : 0, Dialog.selection);
      int chosen = offered.get(Dialog.selection);
      Phone.press(Phone.SELECT);
      assertFalse(Dialog.active);
      assertTrue(GameState.hasAbility(chosen));
      assertEquals(score - GameState.upgradeTable[chosen][0], Phone.privateInt(GameState.class, "score"));
   }

   @Test
   public void a4_rankUpAndEventScreensOpenAndClose() throws Exception {
      waitForPlay();
      fill(0); // the first full level
      assertTrue(Phone.waitFor(() -> Dialog.active, 3000));
      assertFalse(Flags.rankUpPending);
      assertTrue("the rank-up brings unlock 2", GameState.isFlagSet(2));
      Phone.press(Phone.SELECT);
      assertFalse(Dialog.isActive());

      Flags.eventPending = true;
      assertTrue(Phone.waitFor(() -> Dialog.active, 3000));
      assertEquals("entry 20's message", 20, Flags.currentId);
      Phone.press(Phone.SELECT);
      assertTrue(Phone.waitFor(() -> !Flags.isShowing(), 2000));
      assertFalse(Flags.eventPending);
   }

   @Test
   public void a5_inGameMenuOptionsFollowEntry10() throws Exception {
      waitForPlay();
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(Phone.settled(() -> GameCanvas.currentPage == 10, 3000));
      assertTrue(pageOptions().contains(",208,") && pageOptions().contains(",116,"));
      assertFalse(pageOptions().contains(",209,"));
      Phone.choose(210);
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 3, 3000));
      long entries = Flags.doneBits;
      Flags.start(10);
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(Phone.settled(() -> GameCanvas.currentPage == 10, 3000));
      assertTrue(pageOptions().contains(",209,") && pageOptions().contains(",101,"));
      assertFalse(pageOptions().contains(",116,"));
      Phone.choose(210);
      Flags.doneBits = entries;
   }

   @Test
   public void a6_collectionListOpensWithStarAndCloses() throws Exception {
      waitForPlay();
      Phone.press('*');
      assertTrue(Phone.settled(() -> GameCanvas.currentPage == 11, 3000));
      assertTrue("the hint banner", Phone.privateInt(GameCanvas.class, "bannerIndex") > 0);
      Phone.press('*');
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 3, 3000));
   }

   @Test
   public void b1_entryBitsUpTo82SurviveTheSave() throws Exception {
      Flags.set(82);
      Flags.set(64);
      Flags.set(33);
      GameState.saveGame();
      Flags.setAll(false);
      GameState.loadGame(2);
      assertTrue(Flags.isSet(82) && Flags.isSet(64) && Flags.isSet(33) && Flags.isSet(10));
      assertFalse(Flags.isSet(81));
   }

   @Test
   public void b2_showReturnsMinus2WhenEveryPlaceIsTaken() throws Exception {
      waitForPlay();
      for (int i = 0; i < 8; i++) {
         assertEquals(i, Dialog.show(161, 0, -1, 2, 4, 0));
      }
      assertEquals(-2, Dialog.show(161, 0, -1, 2, 4, 0));
      assertTrue(Dialog.isShown(4));
      assertFalse(Dialog.isShown(0));
      Dialog.clear();
      assertFalse(Dialog.isActive());
   }

   @Test
   public void b3_gameOverLatchesOnlyWhileEntry10IsSet() throws Exception {
      long entries = Flags.doneBits;
      Flags.start(10);
      GameState.setGameOver(true);
      assertFalse(GameState.isGameOver());
      Flags.set(10);
      GameState.setGameOver(true);
      assertTrue(GameState.isGameOver());
      GameState.setGameOver(false);
      Flags.doneBits = entries;
   }

   @Test
   public void c1_gameOverStaysUntilAKeyThenClearsTheSave() throws Exception {
      waitForPlay();
      GameState.saveGame();
      assertTrue(GameState.peekSave(0));
      // every side-0 unit at 99 years: old age takes them all in the next waves
      for (int i = 0; i < 30; i++) {
         Unit u = GameState.units[i];
         if (u != null && u.exists() && !u.isDead() && u.getSide() == 0) {
            u.age = 1980;
            u.lifespan = 1981;
         }
      }
      assertTrue("no viable population", Phone.waitFor(() -> Flags.extinct, 20000));
      assertTrue(Phone.waitFor(GameState::isGameOver, 3000));
      Thread.sleep(1500);
      assertEquals("still in play", 3, GameCanvas.screenState);
      assertTrue(Dialog.active);
      assertEquals(131, dialogText());
      Phone.press(Phone.SELECT);
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage == 2, 5000));
      assertFalse("the save is cleared", GameState.peekSave(0));
   }

   // helpers

   /**
    * Brings progress level id to 1000, full.
    */
   private static void fill(int id) {
      GameState.addToLevel(id, (1000 - GameState.getProgressLevel(id)) / GameState.speedMultiplier);
   }

   /**
    * Waits until play runs with nothing up, and the loading screen of a menu's return has ended
    * (keys pressed under it are dropped).
    */
   private static void waitForPlay() throws Exception {
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 3 && !Dialog.isActive() && !Flags.isShowing()
            && Phone.privateInt(GameCanvas.class, "threadActive") == 0, 5000));
   }

   /**
    * The text of the dialog that is up (Dialog's private texts[0]).
    */
   private static int dialogText() throws Exception {
      java.lang.reflect.Field texts = Dialog.class.getDeclaredField("texts");
      texts.setAccessible(true);
      return ((int[]) texts.get(null))[0];
   }

   /** ",text saveable|unsaveable," of each dialog closeDialogsUntil closed, in order. */
   private static StringBuffer closed = new StringBuffer(",");

   /**
    * Closes each dialog with select until the condition holds.
    */
   private static void closeDialogsUntil(Phone.Condition c) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while (!c.holds()) {
         assertTrue(System.currentTimeMillis() < end);
         if (Dialog.active) {
            closed.append(dialogText()).append(Flags.isSet(10) ? " saveable," : " unsaveable,");
            Phone.press(Phone.SELECT);
         } else {
            Thread.sleep(50);
         }
      }
   }

   /**
    * Puts the cursor on unit 0, which may walk, until it is selected, and lifts it.
    */
   private static void carryUnit0() throws Exception {
      final Actor a = GameState.units[0].actor;
      Phone.waitFor(() -> GameScreen.action != 3, 3000); // the last drop's animation
      for (int i = 0; i < 100 && GameScreen.selectedUnit != 0; i++) {
         int dx = a.screenX + 14 - Phone.cursorX(); // the middle of the body GameScreen picks units by
         int dy = a.screenY + 20 - Phone.cursorY();
         if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
            step(Math.abs(dx) > 5 ? (dx < 0 ? Phone.LEFT : Phone.RIGHT) : (dy < 0 ? Phone.UP : Phone.DOWN));
         } else {
            Phone.waitFor(() -> GameScreen.selectedUnit == 0, 600);
         }
      }
      assertEquals("unit 0 selected", 0, GameScreen.selectedUnit);
      Phone.press(Phone.SELECT);
      assertEquals(2, GameScreen.action);
   }

   /**
    * Drops the carried unit 0 on the grid-1 cell in view nearest to the actor.
    */
   private static void dropOnFlag1TileNear(Actor near) throws Exception {
      int best = nearest(near);
      assertTrue("a type-1 tile by the target", best != -1);
      moveCursorToTile(best / 50, best % 50);
      Phone.press(Phone.SELECT);
   }

   /**
    * x * 50 + y of the cell in the turn's rectangle (and in view while the camera is locked) nearest
    * the actor, a grid-1 one, or -1.
    */
   private static int nearest(Actor near) {
      int best = -1;
      int bestDistance = 0;
      for (int x = 0; x < 50; x++) {
         for (int y = 0; y < 50; y++) {
            int d = Math.abs(x - near.tileX) + Math.abs(y - near.tileY);
            if (GameState.isCellType(x, y, 1) && inRect(x, y) && (!Flags.cameraLocked || inView(x, y))
                  && (best == -1 || d < bestDistance)) {
               best = x * 50 + y;
               bestDistance = d;
            }
         }
      }
      return best;
   }

   private static boolean inView(int x, int y) {
      return Util.columnToX(x) >= 0 && Util.columnToX(x) + 16 <= 128 && Util.rowToY(y) >= 0 && Util.rowToY(y) + 16 <= 110;
   }

   private static boolean inRect(int x, int y) {
      return Flags.currentId != 2 || x >= Flags.minColumn && x <= Flags.maxColumn && y >= Flags.minRow && y <= Flags.maxRow;
   }

   /**
    * Steps the cursor with the arrow keys, one 10 px step a press, to within 5 px of the middle
    * of tile (x, y), wherever the camera scrolls meanwhile.
    */
   private static void moveCursorToTile(int x, int y) throws Exception {
      for (int i = 0; i < 80; i++) {
         int dx = Util.columnToX(x) + 8 - Phone.cursorX();
         int dy = Util.rowToY(y) + 8 - Phone.cursorY();
         if (Math.abs(dx) <= 5 && Math.abs(dy) <= 5) {
            return;
         }
         step(Math.abs(dx) > 5 ? (dx < 0 ? Phone.LEFT : Phone.RIGHT) : (dy < 0 ? Phone.UP : Phone.DOWN));
      }
      throw new AssertionError("cursor at " + Phone.cursorX() + "," + Phone.cursorY() + ", not on tile " + x + "," + y);
   }

   /**
    * Holds the key until the cursor has moved (a held key moves it every frame).
    */
   private static void step(int key) throws Exception {
      final int x = Phone.cursorX();
      final int y = Phone.cursorY();
      GameCanvas.instance.keyPressed(key);
      Phone.waitFor(() -> Phone.cursorX() != x || Phone.cursorY() != y, 300);
      GameCanvas.instance.keyReleased(key);
      Thread.sleep(20);
   }

   /**
    * The options of the current page that it shows, as ",id,id,".
    */
   private static String pageOptions() throws Exception {
      StringBuffer s = new StringBuffer(",");
      int start = Phone.privateInt(GameCanvas.class, "pageStart");
      java.lang.reflect.Method allowed = GameCanvas.class.getDeclaredMethod("isOptionAllowed", int.class);
      allowed.setAccessible(true);
      for (int i = start; GameCanvas.scriptOps[i] != -1; i++) {
         if ((Boolean) allowed.invoke(null, (int) GameCanvas.scriptOps[i])) {
            s.append(GameCanvas.scriptOps[i]).append(',');
         }
      }
      return s.toString();
   }
}
