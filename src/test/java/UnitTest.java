/*
 * Runs the population tests in one MicroEmulator session started by Phone, so every test inherits
 * the game state the previous one left. The a tests drive the game through key presses and wait on
 * public and private fields until a state is reached. The b tests call the game's methods
 * directly. They set screenState to 99 to stop the frame loop from ticking the world, and restore
 * it to 3 in a finally block so the tests after them still run in play. The helpers at the end
 * wait for calm play, answer dialogs, and move the map cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The population's jobs as a player runs them, in one MIDlet run (the tests run in name order, each
 * going on from where the previous one left the game), then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitTest {
   private static final int KEY5 = '5';

   /**
    * Starts from the menus, clears record 0, picks options 214 and 105, then checks that five
    * units appear and that the grown ones walk and work.
    */
   @Test
   public void a1_newGamePlacesUnitsThatWalkAndTakeWork() throws Exception {
      Phone.start();
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage <= 2, 20000));
      // Presses select on each start page until page 2 comes up, waiting for each screen to settle
      // so the next key is not lost.
      while (GameCanvas.currentPage != 2) {
         Phone.press(Phone.SELECT); // language, sound
         Phone.settled(() -> GameCanvas.screenState == 8, 5000);
      }
      // A record 0 without a game (as after a deleted save) makes New game offer to skip the tutorial.
      GameState.clearSave();
      Phone.choose(214);
      assertTrue(Phone.settled(() -> GameCanvas.currentPage == 21, 3000));
      Phone.choose(105);
      assertTrue(Phone.waitFor(() -> GameCanvas.screenState == 3, 20000));
      waitForPlay();

      assertEquals(5, GameState.unitCount);
      assertEquals(" 5/5", GameState.statusText);
      int[] start = new int[5];
      for (int i = 0; i < 5; i++) {
         // Turns each unit's tile into one number so a later comparison shows whether the unit
         // moved.
         start[i] = GameState.units[i].actor.tileX * 50 + GameState.units[i].actor.tileY;
      }
      // A unit that falls sick rests instead of working, so not every grown unit need work in time.
      boolean[] worked = new boolean[4];
      // The flags are sticky through the or, so a unit that worked once still counts after it
      // falls sick and rests; two of units 0 to 3 are enough.
      assertTrue("grown units walk to work and work", waitInPlay(() -> {
         int working = 0;
         for (int i = 0; i < 4; i++) {
            worked[i] |= GameState.units[i].job > 0;
            working += worked[i] ? 1 : 0;
         }
         return working >= 2;
      }, 60000));
      int moved = 0;
      for (int i = 0; i < 5; i++) {
         moved += GameState.units[i].actor.tileX * 50 + GameState.units[i].actor.tileY != start[i] ? 1 : 0;
      }
      // Checks that at least three of the five units have a different tile from their starting
      // one.
      assertTrue(moved >= 3);
   }

   /**
    * Rests the cursor on unit 2 and checks what the HUD shows, first while the unit is well and
    * then while it is sick.
    */
   @Test
   public void a2_restingOverAUnitSelectsItForTheHud() throws Exception {
      waitForPlay();
      hover(2);
      assertEquals(1, GameScreen.action);
      int activity = GameState.units[2].activity;
      // With no current activity the HUD expects item 15; otherwise it expects the activity value
      // itself.
      assertEquals("HUD bar: its work, or no task", activity > 0 ? activity : 15, GameScreen.selectedItem);
      assertEquals(0, GameState.units[2].getSide());
      assertEquals(0, GameState.units[2].statusIcon());
      GameState.units[2].setSick(true);
      // Making the unit sick changes the HUD item to 24 within a second; the unit is made well
      // again afterwards so later tests are not affected.
      assertTrue(Phone.waitFor(() -> GameScreen.selectedItem == 24, 1000));
      assertEquals(3, GameState.units[2].statusIcon());
      GameState.units[2].setSick(false);
   }

   /**
    * Relies on a2 leaving unit 2 selected.
    */
   @Test
   public void a3_key5CarriesTheUnitAndDropsItOnTheFoodSource() throws Exception {
      waitForPlay();
      assertEquals(2, GameScreen.selectedUnit);
      Phone.press(KEY5);
      assertEquals(2, GameScreen.action);
      // A negative tileX shows the carried unit is off the map while action is 2.
      assertTrue(GameState.units[2].actor.tileX < 0);
      waitForPlay();
      // Moves the cursor onto the first actor of type 3, which the assertion message below calls
      // the food source.
      moveCursorOnto(actorOfType(3));
      waitForPlay();
      Phone.press(KEY5);
      assertEquals(3, GameScreen.action);
      Unit u = GameState.units[2];
      assertTrue(u.actor.tileX >= 0);
      assertFalse("on a free tile", GameState.isCellType(u.actor.tileX, u.actor.tileY + 1, 2));
      // pathNode indexes indexOffsets, so the entry 30 there is the gathering program that the
      // drop ordered.
      assertEquals("the drop on the food source orders gathering", 30, GameCanvas.indexOffsets[u.pathNode]);
      assertTrue(Scheduler.hasTask(30));
   }

   @Test
   public void a4_nudgeDeselectsAndTheOverlayCyclesUnits() throws Exception {
      waitForPlay();
      // After the drop, action returns to 1 within 3 s.
      assertTrue(Phone.waitFor(() -> GameScreen.action == 1, 3000));
      assertEquals("the dropped unit stays selected", 2, GameScreen.selectedUnit);
      // Uses the short press so that each press moves the cursor one step; two steps are enough to
      // drop the selection.
      press(Phone.RIGHT);
      press(Phone.RIGHT);
      assertEquals(-1, GameScreen.selectedUnit);
      assertEquals(0, GameScreen.action);

      // Unlocks ability 0 first, because that is what lets SOFT_LEFT switch to mode 1, the unit
      // overlay.
      GameState.unlockAbility(0);
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(1, GameScreen.mode);
      Phone.press(Phone.RIGHT);
      int first = GameScreen.selectedUnit;
      Phone.press(Phone.RIGHT);
      // RIGHT moves to nextUnitIndex of the current unit, and LEFT goes back to it.
      assertEquals(GameState.nextUnitIndex(first), GameScreen.selectedUnit);
      Phone.press(Phone.LEFT);
      assertEquals(first, GameScreen.selectedUnit);
      Phone.press(KEY5);
      assertEquals(0, GameScreen.mode);
   }

   /**
    * Sets up a birth, a healing and a death of old age, then a death from ill health, and follows
    * the status text through each.
    */
   @Test
   public void a5_birthSicknessAndDeathHappenInPlayAndTheCountFollows() throws Exception {
      waitForPlay();
      Unit mother = GameState.units[3];
      mother.setLitterSize((byte) 1);
      mother.conceivedAt = mother.age - 39;
      GameState.recountUnits();
      // The recount includes the due litter of one, so five units read as 6 against 5.
      assertEquals(" 6/5", GameState.statusText);
      Unit sick = GameState.units[0];
      sick.setSick(true);
      // Setting sickUntil to one below age makes the end of the sickness already past.
      sick.sickUntil = sick.age - 1;
      Unit old = GameState.units[1];
      old.age = 1980;
      old.lifespan = 1980;
      GameState.inRefresh = true; // no new sickness in these waves
      // one tick of time for each
      mother.lifespan++;
      sick.lifespan++;
      old.lifespan++;
      // Expected count: 6 after the birth, minus the old unit that died, gives " 5/5" again.
      assertTrue("born", waitInPlay(() -> mother.getLitterSize() == 0 && GameState.units[5] != null, 15000));
      assertFalse(GameState.units[5].isGrown());
      assertFalse("healed", sick.isSick());
      assertTrue("died of old age", old.isDead());
      assertEquals(" 5/5", GameState.statusText);

      Unit weak = GameState.units[0];
      weak.setHealth(2);
      // Health 2, with stats 0 and 1 at zero and four more ticks, gives the weak unit no way to
      // recover.
      GameState.setStat(0, 0);
      // Nothing left to gather either: a gatherer's food in stat 0 before the wave would spare it.
      GameState.setStat(1, 0);
      weak.lifespan += 4;
      assertTrue("died of ill health", waitInPlay(() -> weak.isDead(), 15000));
      assertEquals(" 4/5", GameState.statusText);
      // Switches sickness back on for the tests that follow.
      GameState.inRefresh = false;
   }

   @Test
   public void a6_leavingSavesAndContinueBringsTheUnitsBackCaughtUp() throws Exception {
      waitForPlay();
      String names = names();
      java.util.Hashtable lifespans = new java.util.Hashtable();
      // Keys the lifespans by name, because the load can put units in other slots.
      for (int i = 0; i < 30; i++) {
         Unit u = GameState.units[i];
         if (u != null && u.exists() && !u.isDead()) {
            lifespans.put(u.getName(), Integer.valueOf(u.lifespan));
         }
      }
      // 2 hours are 7,200,000 ms, which gives 20 ticks of 360,000 ms each.
      GameState.gameTime -= 2 * 3600000L; // two hours away: 20 ticks at speed 1
      toMainMenu();
      assertTrue(GameState.peekSave(0));
      Phone.choose(215);
      assertTrue(Phone.waitFor(() -> GameCanvas.screenState == 3, 20000));
      waitForPlay();
      assertEquals(names, names());
      for (int i = 0; i < 30; i++) {
         Unit u = GameState.units[i];
         if (u != null && u.exists() && !u.isDead()) {
            // A tolerance of 1 allows for a tick that falls at the edge of the time window.
            assertEquals(u.getName(), ((Integer) lifespans.get(u.getName())).intValue() + 20, u.lifespan, 1);
         }
      }
   }

   @Test
   public void a7_cheatThenNewGameOpensEverything() throws Exception {
      waitForPlay();
      toMainMenu();
      // Types these keys on the main menu before choosing 214, and the test name shows that they
      // unlock everything.
      for (char c : "84838484".toCharArray()) {
         Phone.press(c);
      }
      Phone.choose(214);
      // Page 9 comes up only when there is a save; select answers it.
      if (Phone.settled(() -> GameCanvas.currentPage == 9, 2000)) {
         Phone.press(Phone.SELECT); // overwrite the save
      }
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 12, 3000));
      Phone.press(Phone.SELECT); // "A new game begins"
      assertTrue(Phone.waitFor(() -> GameCanvas.screenState == 3, 20000));
      waitForPlay();
      assertEquals(30, GameState.unitCount);
      for (int i = 0; i < 30; i++) {
         assertTrue(GameState.units[i].exists());
      }
      // Checks abilities 0 through 20, which are 21 in all.
      for (int i = 0; i <= 20; i++) {
         assertTrue("ability " + i, GameState.hasAbility(i));
      }
   }

   /**
    * Starts with all 30 slots full from a7, so there is no free slot for either child.
    */
   @Test
   public void a8_aLitterDueWhileAll30SlotsAreTakenIsDeliveredWithNoChild() throws Exception {
      waitForPlay();
      Unit mother = GameState.units[3];
      mother.setLitterSize((byte) 2);
      mother.conceivedAt = mother.age - 39;
      mother.lifespan++;
      assertTrue("delivered", waitInPlay(() -> mother.getLitterSize() == 0, 15000));
      assertEquals(30, GameState.unitCount);
      int frame = Phone.privateInt(GameCanvas.class, "nextFrameTime");
      // The frame loop must keep moving nextFrameTime after the delivery.
      assertTrue("the frames go on", Phone.waitFor(() -> Phone.privateInt(GameCanvas.class, "nextFrameTime") != frame, 2000));
   }

   // the rules

   @Test
   public void b1_aRouteGivesItsStepsFromOneProgram() throws Exception {
      // The huge delay keeps the frame loop from moving unit 7, so each step comes only from the
      // calls below.
      Unit u = GameState.units[7];
      u.delay = 100000000; // the frame loop leaves the unit alone
      u.setTarget(30);
      assertEquals(3, u.pathNode);
      // to the food source (waypoint 2), gather there for 4 s, to the store (waypoint 3), 1 s there
      int[] wp = Pathing.waypoints;
      // Waypoint n is stored at wp[2n] and wp[2n+1], so waypoint 2 is wp[4], wp[5]. Step 0 walks
      // to a point; step 5 does a job for jobTime ms at that point.
      int[][] expected = {{0, wp[4], wp[5]}, {5, -1, -1, 1, 4000}, {0, wp[6], wp[7]}, {5, -1, -1, 0, 1000}};
      for (int[] e : expected) {
         Pathing.step(7);
         assertEquals(e[0], u.step);
         assertEquals(e[1], u.stepX);
         assertEquals(e[2], u.stepY);
         if (e[0] == 5) {
            assertEquals(e[3], u.job);
            assertEquals(e[4], u.jobTime);
         }
      }
      Pathing.step(7);
      assertEquals(0, u.step);
      // The walk after the program ends lands on an x between lengths[8] and lengths[10].
      assertTrue("a tile of the centre rectangle", u.stepX >= Pathing.lengths[8] && u.stepX <= Pathing.lengths[10]);
      Pathing.step(7);
      // The next step after that walk is -1, which ends the route and clears pathNode.
      assertEquals(-1, u.step);
      assertEquals(-1, u.pathNode);
   }

   @Test
   public void b2_assignLeavesPathNodeAtMinusOneWhenNoTaskFits() throws Exception {
      // Unit 25 is expected to be young; with roaming off, assign finds no task for it.
      Unit young = GameState.units[25];
      assertFalse(young.isGrown());
      young.resetTask();
      young.delay = 100000000;
      young.setRoaming(false);
      Scheduler.assign(25, 50);
      assertEquals(-1, young.pathNode);
      young.setRoaming(true);
      Scheduler.assign(25, 50);
      // With roaming on, the same call gives it program 0.
      assertEquals("strolls", 0, GameCanvas.indexOffsets[young.pathNode]);
   }

   @Test
   public void b3_aGrownPairThatMeetsStartsALitterInTheSide0Unit() throws Exception {
      GameCanvas.screenState = 99; // the frame loop stops ticking the game
      try {
         Unit mother = GameState.units[25];
         Unit father = GameState.units[28];
         for (int i = 10; i < 25; i++) {
            // Removes units 10 to 24, which frees both slots and room under the cap, so the
            // meeting can start a litter.
            GameState.units[i].remove(); // room under the cap and in the 30 slots
         }
         GameState.recountUnits();
         assertEquals(0, mother.getSide());
         assertEquals(1, father.getSide());
         mother.setSick(false);
         father.setSick(false);
         mother.setMaturity((short) 20);
         father.setMaturity((short) 20);
         // Unit 28, the side-1 unit, meets the mother's actor; the litter starts in the side-0
         // unit, and conceivedAt is set to its current age.
         Scheduler.interact(28, mother.actor);
         assertTrue(mother.getLitterSize() > 0);
         assertEquals(mother.age, mother.conceivedAt);
      } finally {
         GameCanvas.screenState = 3;
      }
   }

   @Test
   public void b5_aUnitComesBackFromTheSaveAsItWent() throws Exception {
      GameCanvas.screenState = 99;
      try {
         Unit u = GameState.units[29];
         u.setName("TESTA");
         u.setHealth(57);
         u.setAttribute(2, (short) 123);
         u.setLitterSize((byte) 2);
         u.conceivedAt = u.age - 5;
         u.setSick(true);
         u.parentIndex = 3;
         u.setLook(2);
         GameState.saveGame();
         GameState.loadGame(0);
         Unit v = null;
         // Finds the unit by name, because the load can place it in another slot.
         for (int i = 0; i < 30; i++) {
            if (GameState.units[i] != null && "TESTA".equals(GameState.units[i].getName())) {
               v = GameState.units[i];
            }
         }
         assertEquals(u.lifespan, v.lifespan);
         assertEquals(u.age, v.age);
         assertEquals(57, v.getHealth());
         assertEquals(123, v.attributes[2]);
         assertEquals(2, v.getLitterSize());
         assertEquals(u.conceivedAt, v.conceivedAt);
         assertTrue(v.isSick());
         assertEquals(3, v.parentIndex);
         assertEquals("side and look come back", 0, v.getSide());
         assertEquals(2, v.getLook());
         assertEquals(u.isGrown(), v.isGrown());
      } finally {
         GameCanvas.screenState = 3;
      }
   }

   @Test
   public void b6_timeAwayIsCaughtUpForThreeDaysAtMost() throws Exception {
      GameCanvas.screenState = 99;
      try {
         // A save made five days ago would be 1200 ticks at 240 a day; the catch-up is capped at
         // 720.
         GameState.gameTime = Util.now() - 5 * 86400000L;
         GameState.saveGame();
         GameState.loadGame(2);
         GameState.loadGame(0);
         // With gameTime set to the present, refreshWorld has only the time away in the loaded
         // state to catch up.
         GameState.gameTime = Util.now(); // as after startNewGame
         int[] before = new int[30];
         for (int i = 0; i < 30; i++) {
            Unit u = GameState.units[i];
            // Marks empty or dead slots with -1 so they are skipped below.
            before[i] = u == null || u.isDead() ? -1 : u.lifespan;
         }
         GameState.refreshWorld();
         for (int i = 0; i < 30; i++) {
            Unit u = GameState.units[i];
            if (before[i] != -1) {
               assertEquals("3 days are 720 ticks", before[i] + 720, u.lifespan, 1);
            }
         }
      } finally {
         GameCanvas.screenState = 3;
      }
   }

   // helpers

   private static String names() {
      // Lists the names of the living units in slot order, so a6 can compare the list before
      // leaving with the list after continuing.
      StringBuffer s = new StringBuffer();
      for (int i = 0; i < 30; i++) {
         Unit u = GameState.units[i];
         if (u != null && u.exists() && !u.isDead()) {
            s.append(u.getName()).append(',');
         }
      }
      return s.toString();
   }

   /**
    * Holds unit i still under the cursor after a nudge, until resting there selects it. Resting picks
    * only from 200 to 500 ms, which a slow frame can miss, and a unit walking by can be picked
    * instead: then two steps drop that selection and it nudges again.
    */
   private static void hover(int i) throws Exception {
      Unit u = GameState.units[i];
      u.resetTask();
      u.delay = 100000000;
      // Tries up to five times before the test fails.
      for (int tries = 0; GameScreen.selectedUnit != i; tries++) {
         assertTrue("unit " + i + " selected", tries < 5);
         if (GameScreen.selectedUnit != -1) {
            press(Phone.DOWN);
            press(Phone.DOWN);
         }
         press(Phone.UP);
         // Places the unit at the cursor's column, one row above the cursor's row.
         u.moveTo(Util.toColumn(Phone.cursorX()), Util.toRow(Phone.cursorY()) - 1);
         // settled: the frame that sets selectedUnit sets the action and the HUD item after it
         Phone.settled(() -> GameScreen.selectedUnit != -1, 1000);
      }
   }

   /**
    * Returns the first non-null actor of the given type in array order; fails the test if there is
    * none.
    */
   private static Actor actorOfType(int type) {
      for (int i = 0; i < GameState.actors.length; i++) {
         if (GameState.actors[i] != null && GameState.actors[i].getType() == type) {
            return GameState.actors[i];
         }
      }
      throw new AssertionError("no actor of type " + type);
   }

   /**
    * In-game menu, Main menu, confirm: the game is saved and left.
    */
   private static void toMainMenu() throws Exception {
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(Phone.settled(() -> GameCanvas.currentPage == 10, 3000));
      // Flag 10 decides which of the two option ids the menu shows.
      Phone.choose(Flags.isSet(10) ? 208 : 209);
      Phone.press(Phone.SELECT); // "Return to the main menu? Your game is saved."
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage == 2, 10000));
   }

   /**
    * Waits for play with no message or screen over it, closing any with select.
    */
   private static void waitForPlay() throws Exception {
      long end = System.currentTimeMillis() + 30000;
      // Play counts as calm only after five checks in a row, 100 ms apart, in screenState 3 with
      // nothing showing; any dialog resets the count.
      for (int calm = 0; calm < 5; ) {
         assertTrue("in play", System.currentTimeMillis() < end);
         if (Dialog.isActive() || Flags.isShowing()) {
            Phone.press(Phone.SELECT);
            calm = 0;
         } else {
            calm = GameCanvas.screenState == 3 ? calm + 1 : 0;
            Thread.sleep(100);
         }
      }
   }

   /**
    * Waits up to ms for the condition while the world runs, closing with select any message or
    * offer that comes up (a dialog stops the world).
    */
   private static boolean waitInPlay(Phone.Condition c, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         // Only dialogs are closed here, because they stop the world; Flags screens are left
         // alone.
         if (Dialog.isActive()) {
            Phone.press(Phone.SELECT);
         }
         Thread.sleep(20);
      }
      return true;
   }

   /**
    * Steps the cursor with the arrow keys onto the actor's screen point (the view scrolls along).
    */
   private static void moveCursorOnto(Actor a) throws Exception {
      for (int i = 0; i < 150; i++) {
         int dx = Util.actorX(a) - Phone.cursorX();
         int dy = Util.actorY(a) - Phone.cursorY();
         // The cursor counts as on the actor within 6 pixels on both axes; it closes the x gap
         // first, then the y gap.
         if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) {
            return;
         }
         press(Math.abs(dx) > 6 ? (dx < 0 ? Phone.LEFT : Phone.RIGHT) : (dy < 0 ? Phone.UP : Phone.DOWN));
      }
      throw new AssertionError("cursor at " + Phone.cursorX() + "," + Phone.cursorY() + ", not on " + Util.actorX(a) + "," + Util.actorY(a));
   }

   /**
    * A press short enough to move the cursor one step.
    */
   private static void press(int key) throws Exception {
      // 70 ms held and 80 ms after it make 150 ms in all, half of Phone.press, so each press moves
      // the cursor only one step.
      GameCanvas.instance.keyPressed(key);
      Thread.sleep(70);
      GameCanvas.instance.keyReleased(key);
      Thread.sleep(80);
   }
}
