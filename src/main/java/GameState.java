/*
 * Holds one game session as static state: the units, stats, progress levels, flag and ability bit
 * sets, the collision grid, the popup and marker actors, and a queue of actor refresh events.
 * startNewGame builds the tables, map and first units. After that, tick advances time each frame
 * and hands off to runWaveEvent every 5000 ms to age, heal, sicken and breed units, while render
 * draws the map and floating numbers. The stat, progress and flag setters queue events by actor
 * type, and processEvents later walks the registered actors to update their overlays and grid
 * cells to match. saveGame, saveSettings and loadGame use record slots 0 (session), 1 (settings)
 * and 2 (flag bits), and refreshWorld replays the time spent away.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

final class GameState {
   /**
    * Number of living units plus the litters they carry, capped at 30. recountUnits sets it, and
    * statusText shows it against the cap of 5 plus 5 for each full progress category.
    */
   public static short unitCount;
   /**
    * Tallies that chooseSide uses to balance new children. Side 0 is counted into soldierCount and
    * every other side into workerCount, and both are rebuilt only when chooseSide is asked to
    * recount.
    */
   private static short workerCount;
   private static short soldierCount;
   /**
    * Scales addToStat (except stat 6), addToLevel and addScore. setSpeed keeps minutesPerTick in
    * step with it, and runWaveEvent forces it to 1 while it simulates.
    */
   public static int speedMultiplier;
   /**
    * Stored with the settings. When it is set, refreshWorld restarts the clocks from now instead
    * of replaying offline time, then clears it.
    */
   public static boolean needsReload;
   /**
    * Eleven levels that setProgressLevel keeps between -1 and 1000. Entries 0 to 4 are the
    * categories counted by countFullStats and countNonNegStats, and -1 marks one that randomizeOne
    * may still open.
    */
   private static short[] progressLevels;
   /**
    * Seven values that setStat clamps to 0..statMaxValues[id]. Direct writes into this array skip
    * both that clamp and the events setStat queues.
    */
   private static int[] statValues;
   private static int[] statMaxValues;
   /**
    * Only reset, saved and restored here.
    */
   private static boolean choiceMade;
   /**
    * Milliseconds of wave time counted while Scheduler reports task 43. runWaveEvent zeroes it
    * after any wave without that task.
    */
   public static long idleTimer;
   /**
    * Upgrade currency, held between 0 and 99999 by setScore. addScore stops it at the cost of the
    * cheapest unowned upgrade, and applyUpgrade spends it.
    */
   private static int score;
   /**
    * Score at the moment refreshWorld began replaying offline time. addScore compares it against
    * half the upgrade cap.
    */
   private static int previousScore;
   /**
    * Sixty-four flag bits, read by isFlagSet, written by setFlag and persisted with the Flags bit
    * sets in record slot 2.
    */
   private static long unlockedLow;
   private static long unlockedHigh;
   /**
    * Thirty unit slots. A slot that is null, or whose unit no longer exists, is free for
    * spawnUnit, and most loops here skip both kinds.
    */
   public static Unit[] units;
   /**
    * A unit at tile (-1, -1) created by initItems and kept apart from the thirty slots.
    */
   private static Unit baseUnit;
   /**
    * Map size in pixels, at 16 pixels per tile.
    */
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   /**
    * Fifty by fifty cell codes indexed [x][y]. Placement avoids cells that isCellType reports as
    * type 1 (stored as 1 or 4) or type 2; value 3 comes only from processEvents, and 0 is open.
    */
   static byte[][] grid;
   /**
    * Running clock advanced by tick. saveGame stores it, and loadGame reads it back into
    * startTime, so refreshWorld can measure the gap.
    */
   public static long gameTime;
   /**
    * Start of the span that refreshWorld replays: it passes gameTime minus this value to
    * runWaveEvent.
    */
   private static long startTime;
   /**
    * Milliseconds since the last wave; tick runs a wave once this reaches 5000.
    */
   private static long spawnTimer;
   /**
    * Milliseconds toward the next advanceDay period. Whatever is left past one period carries
    * over.
    */
   private static long dayTimer;
   /**
    * Real minutes in one simulated period: 6 at speed 1 and 3 at speed 2, so a period lasts
    * minutesPerTick * 60000 ms.
    */
   public static short minutesPerTick;
   public static Sprite[] items;
   /**
    * Highest waypoint and bounds ids that handleEvent stored. startNewGame trims the Pathing
    * tables to these.
    */
   private static int maxWaypointId;
   private static int maxBoundsId;
   /**
    * Unit index that tick leaves out of scheduling. Every assignment shown here resets it to -1.
    */
   private static int lockedUnit = -1;
   /**
    * Four booleans that are saved and restored in slot 0 and cleared by resetStats.
    */
   public static boolean[] flags;
   /**
    * Most recent type-28 actor that handleEvent spawned. buildGrid keeps the cells around its tile
    * open.
    */
   private static Actor lastMenuItem;
   /**
    * One bit per upgrade id, set by unlockAbility and tested by hasAbility.
    */
   private static long abilityBits;
   /**
    * One row per ability id. Column 0 is the score cost read by applyUpgrade, getNextUpgradeCost
    * and the wave upgrade menu, and column 1 is the entry added to that menu.
    */
   public static int[][] upgradeTable = new int[][]{
         { 2, 165, 166, -1, 8 }, { 1, 167, 168, -1, 6 }, { 5, 169, 170, -1, 6 }, { 35, 171, 172, -1, 7 },
         { 75, 173, 174, -1, 5 }, { 120, 175, 176, -1, 5 }, { 250, 177, 178, -1, 5 }, { 75, 179, 180, -1, 6 },
         { 120, 181, 182, -1, 8 }, { 120, 183, 184, -1, 6 }, { 75, 185, 186, -1, 7 }, { 250, 187, 188, -1, 6 },
         { 250, 189, 190, -1, 5 }, { 75, 191, 192, -1, 5 }, { 320, 193, 194, -1, 7 }, { 320, 195, 196, -1, 6 },
         { 250, 197, 198, -1, 7 }, { 120, 199, 200, -1, 5 }, { 320, 201, 202, -1, 6 }, { 320, 203, 204, -1, 5 },
         { 375, 205, 206, -1, 8 }
   };
   /**
    * Map actors kept for event refreshes. handleEvent fills up to 40 of them and processEvents
    * walks them.
    */
   public static Actor[] actors;
   /**
    * Queue of pending actor types, with -1 marking an empty slot. A pendingCount of -1 asks
    * processEvents to refresh every actor.
    */
   private static int[] pendingEvents;
   private static int pendingCount = 0;
   private static int actorCount;
   private static short[] skillLevels;
   private static short[] skillMaxLevels;
   /**
    * Milliseconds until the next ambient sound check. It is redrawn between 10000 and 15000 each
    * time it runs out.
    */
   private static long nextEventTimer;
   public static int rank;
   public static int turnCounter;
   private static Actor menuActor;
   /**
    * Six marker actors of type -14 shared through createActor; overlayActive tells which of them
    * are in use.
    */
   private static Actor[] overlayActors;
   private static boolean[] overlayActive;
   /**
    * Floating number popups, with four slots per popup index. A nonzero value is drawn, and its
    * timer counts up until it passes 1000 ms, when tick clears the value.
    */
   private static int[][] popupValues;
   private static long[][] popupTimers;
   private static Actor[] popupActors;
   /**
    * Set by checkExtinct to 1, 2 or 3 depending on how the population ran out; resetStats sets it
    * to 0.
    */
   public static int playState;
   /**
    * gameOver latches the end of the game. render sets overDrawn once the message is on screen,
    * and the next tick then saves and clears both.
    */
   private static boolean gameOver = false;
   private static boolean overDrawn = false;
   /**
    * Held between 3500 and 7000 by setDifficulty, starting at 5000. It biases the sickness rolls
    * and picks the type-23 overlays.
    */
   private static int difficulty;
   private static long difficultyTimer;
   /**
    * Sound cooldown in milliseconds; -1 lets the next non-forced sound play.
    */
   private static long cooldownTimer;
   /**
    * Indexed by flag id. pickUnitSprite draws from the sub-lists of the rows that are not empty.
    */
   private static short[][][] spawnTable = new short[][][]{
         new short[0][], new short[0][], { { 137, 138 }, { 139 }, { 140 } }, new short[0][], new short[0][],
         new short[0][], new short[0][], new short[0][], { { 141, 142 } }, { { 143, 144, 145 } }, { { 146 } },
         new short[0][], new short[0][], new short[0][], new short[0][], { { 147 } }, { { 148, 149 } },
         { { 150, 151 } }, { { 152 } }, { { 153, 154 } }, { { 155 } }, { { 156 } }, new short[0][], new short[0][],
         new short[0][], new short[0][], new short[0][], { { 157 } }, new short[0][], { { 158 }, { 159 }, { 160 } },
         new short[0][], new short[0][], new short[0][], new short[0][], new short[0][]
   };
   public static Actor playerActor;
   /**
    * Adds up frame time while units walk a path; initItems zeroes it.
    */
   public static long extraTime;
   /**
    * True while refreshWorld replays offline time. It blocks new sickness and lowers the score cap
    * in addScore.
    */
   public static boolean inRefresh;
   /**
    * Blocks further sickness rolls within one pass of runWaveEvent.
    */
   private static boolean skipSickness;
   /**
    * Display strings rebuilt by updateStatusText and updateLevelText.
    */
   public static String statusText;
   public static String levelText;

   /**
    * Builds a fresh session in a fixed order: it allocates the tables, loads objects.bin and the
    * map, builds the grid, trims the path tables, then resets stats, items and flags. buildGrid
    * must follow Engine.loadMap, because it reads the map tiles and lastMenuItem. The grid is 50
    * by 50, so larger maps are not covered by it.
    */
   public static void startNewGame(boolean createUnits) {
      if (GameCanvas.instance == null) {
         GameCanvas.loadLevelData();
      }

      maxWaypointId = 0;
      maxBoundsId = 0;
      Pathing.reset();
      // These tables are oversized because handleEvent fills them by id (up to 250 ids each) while
      // raising maxWaypointId and maxBoundsId. The trim below relies on both having been reset
      // just above.
      Pathing.waypoints = new int[500];
      Pathing.lengths = new int[1000];
      grid = new byte[50][50];
      statValues = new int[7];
      statMaxValues = new int[7];
      progressLevels = new short[11];
      actors = new Actor[40];
      actorCount = 0;
      pendingEvents = new int[40];
      pendingCount = 0;

      for (int i = 0; i < pendingEvents.length; ++i) {
         pendingEvents[i] = -1;
      }

      GameCanvas.adjustProgressDelay(10);

      try {
         // A failure while reading objects.bin is swallowed, so loading goes on with whatever
         // Actor.load took in before the error.
         DataInputStream stream = new DataInputStream(Class.forName("MV").getResourceAsStream("/objects.bin"));
         Actor.load(stream);
      } catch (Exception e) {
      }

      GameCanvas.adjustProgressDelay(20);
      Engine.loadMap();
      Engine.scrollTo(0, 0);
      // Each tile is 16 pixels, so a 40-tile map is 640 pixels across.
      mapPixelWidth = 16 * Engine.mapWidth;
      mapPixelHeight = 16 * Engine.mapHeight;
      buildGrid();
      GameCanvas.adjustProgressDelay(30);

      // shrink the path tables to the highest indices actually loaded
      int waypointCount = maxWaypointId + 1;
      // Each waypoint holds an x and a y (2 ints) and each bounds box holds four ints. For
      // example, a highest waypoint id of 7 keeps 16 ints, and a highest bounds id of 3 also keeps
      // 16.
      int boundsCount = maxBoundsId + 1;
      int[] waypointCopy = new int[waypointCount << 1];
      int[] boundsCopy = new int[boundsCount << 2];
      System.arraycopy(Pathing.waypoints, 0, waypointCopy, 0, waypointCount << 1);
      System.arraycopy(Pathing.lengths, 0, boundsCopy, 0, boundsCount << 2);
      Pathing.waypoints = new int[waypointCount << 1];
      Pathing.lengths = new int[boundsCount << 2];
      System.arraycopy(waypointCopy, 0, Pathing.waypoints, 0, waypointCount << 1);
      System.arraycopy(boundsCopy, 0, Pathing.lengths, 0, boundsCount << 2);
      GameScreen.initialize();
      initPopups();
      Scheduler.reset();
      // -1 flags every registered actor for a refresh on the next processEvents.
      queueEvent(-1);
      GameCanvas.adjustProgressDelay(40);
      GameCanvas.adjustProgressDelay(45);
      resetStats();
      initItems(createUnits);
      GameCanvas.adjustProgressDelay(50);
      Flags.reset(true);
      // The first ambient sound check comes 10 to 15 seconds into play.
      nextEventTimer = Util.range(10000, 15000);
      // clearFlagBits also wipes Flags, so Flags.set(0) has to come after it.
      clearFlagBits();
      setGameOver(false);
      Flags.set(0);
      Dialog.update(0L);
      Engine.resetView();
      updateStatusText();
      updateLevelText();
   }

   /**
    * The end only latches while Flags 10 is set. overDrawn is cleared on every call, so tick waits
    * for a frame that actually showed the message before it saves.
    */
   public static void setGameOver(boolean over) {
      if (over && Flags.isSet(10)) {
         gameOver = true;
      } else {
         gameOver = false;
      }

      overDrawn = false;
   }

   public static boolean isGameOver() {
      return gameOver;
   }

   /**
    * Sets the starting flags for a new game. It writes to units 0, 1 and 2 directly, so initItems
    * must have created them. unlockAbility(1) sets progress 10 to 0, and the call after it raises
    * it to 1000.
    */
   public static void resetFlags() {
      Flags.start(60);
      Flags.set(0);
      Flags.set(1);
      Flags.set(2);
      Flags.set(3);
      Flags.set(4);
      Flags.set(5);
      Flags.set(6);
      Flags.set(7);
      Flags.set(9);
      Flags.set(12);
      Flags.set(10);
      Flags.set(11);
      Flags.set(14);
      Flags.set(15);
      Flags.set(17);
      Flags.set(82);
      Flags.set(19);
      Flags.set(21);
      Flags.set(22);
      Flags.set(24);
      Flags.set(36);
      Flags.set(37);
      Flags.set(38);
      Flags.set(47);
      Flags.set(48);
      Flags.set(49);
      Flags.set(50);
      unlockAbility(1);
      setProgressLevel(10, 1000);
      setFlag(0, -1, false);
      setFlag(1, -1, false);
      units[0].setAttribute(0, (short) 1);
      units[1].setAttribute(1, (short) 1);
      units[2].setAttribute(3, (short) 1);
      Flags.reset(false);
      Dialog.clear();
      Dialog.rebuild();
      queueEvent(-1);
      GameCanvas.setSoftkeys(13, 22);
   }

   /**
    * Sets up a fully stocked session: stats near their maxima, abilities 0 to 20 unlocked, and all
    * thirty slots filled. The statValues and progressLevels writes bypass the setters, so no
    * events fire from them; the queueEvent(-1) at the end refreshes every actor instead.
    */
   public static void startLevel() {
      Flags.setAll(true);
      Flags.start(60);
      Flags.start(18);
      // Writing 9999 directly does not trigger setStat's flag 25, so setFlag(25) is called
      // explicitly further down.
      statValues[0] = 9999;
      statValues[1] = 400;
      statValues[5] = 0;
      statValues[3] = 200;
      statValues[2] = 300;
      statValues[4] = 1000;
      statValues[6] = 10;
      progressLevels[1] = 1000;
      progressLevels[2] = 1000;
      progressLevels[3] = 1000;
      progressLevels[4] = 1000;
      progressLevels[5] = -1;
      progressLevels[8] = 1000;
      progressLevels[9] = 0;
      unlockAbility(0);
      unlockAbility(1);
      unlockAbility(2);
      unlockAbility(3);
      unlockAbility(4);
      unlockAbility(5);
      unlockAbility(6);
      unlockAbility(7);
      unlockAbility(8);
      unlockAbility(9);
      unlockAbility(10);
      unlockAbility(11);
      unlockAbility(12);
      unlockAbility(13);
      unlockAbility(14);
      unlockAbility(15);
      unlockAbility(16);
      unlockAbility(17);
      unlockAbility(18);
      unlockAbility(19);
      // unlockAbility(2) above set progress 0 to 0; this call raises it to 1000 and runs its
      // completion handling.
      setProgressLevel(0, 1000);
      setProgressLevel(10, 1000);
      setProgressLevel(6, 1000);
      setProgressLevel(7, 1000);
      setProgressLevel(8, 1000);
      // The four placeUnits calls fill slots 0-11, 12-24, 25-27 and 28-29, which is all thirty.
      units = new Unit[30];
      placeUnits(12, 0, 1, 1);
      placeUnits(13, 12, 0, 1);
      placeUnits(3, 25, 0, 0);
      placeUnits(2, 28, 1, 0);
      recountUnits();

      for (int i = 0; i < 30; ++i) {
         if (units[i] != null) {
            units[i].setAttribute(0, (short) 500);
            units[i].setAttribute(1, (short) 500);
            units[i].setAttribute(2, (short) 500);
            units[i].setAttribute(3, (short) 500);
         }
      }

      // Ability 20 walks every unit slot, so it is unlocked only after the units exist.
      unlockAbility(20);
      setFlag(25, -1, false);
      setFlag(0, -1, false);
      setFlag(1, -1, false);
      setFlag(3, -1, false);
      setFlag(2, -1, false);
      setFlag(15, -1, false);
      setFlag(24, -1, false);
      setFlag(28, -1, false);
      // A skill 1 value of 24 also sets flag 33 inside setSkillLevel.
      setSkillLevel(1, 24);
      setSkillLevel(2, 1);
      queueEvent(-1);
      Dialog.clear();
      Dialog.rebuild();
      GameCanvas.setSoftkeys(13, 22);
      updateStatusText();
      updateLevelText();
   }

   /**
    * With 7 units and two categories at 1000, the text reads " 7/15".
    */
   public static void updateStatusText() {
      statusText = new StringBuffer().append(" ").append(unitCount).append("/").append(5 + 5 * countFullStats()).toString();
   }

   private static void updateLevelText() {
      levelText = new StringBuffer().append(" X").append(getStat(0)).toString();
   }

   /**
    * Returns counters, stats, limits, skills and timers to their new-game values. statMaxValues is
    * filled here, so setStat must not run on a stat before this has run.
    */
   private static void resetStats() {
      spawnTimer = 0L;
      dayTimer = 0L;
      startTime = gameTime = Util.now();
      unitCount = 1;
      choiceMade = false;
      idleTimer = 0L;
      score = 0;
      previousScore = 0;
      statValues[0] = 49;
      statValues[1] = 400;
      statValues[5] = 0;
      statValues[3] = 0;
      statValues[2] = 0;
      statValues[4] = 0;
      statValues[6] = 0;
      statMaxValues[0] = 9999;
      statMaxValues[1] = 400;
      statMaxValues[5] = 1500;
      statMaxValues[3] = 200;
      statMaxValues[2] = 300;
      statMaxValues[4] = 1000;
      statMaxValues[6] = 999;
      // Entries 6 and 7 are left alone and keep the 0 from startNewGame's fresh array.
      progressLevels[0] = -1;
      progressLevels[1] = -1;
      progressLevels[2] = -1;
      progressLevels[3] = -1;
      progressLevels[4] = -1;
      progressLevels[5] = -1;
      progressLevels[10] = -1;
      progressLevels[8] = -1;
      progressLevels[9] = 0;
      lockedUnit = -1;
      flags = new boolean[4];

      for (int i = 0; i < 4; ++i) {
         flags[i] = false;
      }

      abilityBits = 0L;
      skillLevels = new short[4];
      skillLevels[0] = 0;
      skillLevels[1] = 0;
      skillLevels[2] = 0;
      skillLevels[3] = 0;
      skillMaxLevels = new short[4];
      skillMaxLevels[0] = 99;
      skillMaxLevels[1] = 99;
      skillMaxLevels[2] = 99;
      skillMaxLevels[3] = 99;
      workerCount = 0;
      soldierCount = 0;
      rank = -1;
      playState = 0;
      // 5000 lies between setDifficulty's bounds of 3500 and 7000, and needs 150 decreases of 10
      // to reach the floor.
      difficulty = 5000;
      difficultyTimer = 0L;
      // -1 lets the first non-forced sound play at once.
      cooldownTimer = -1L;
      inRefresh = false;
   }

   /**
    * Creates the item sprites and the base unit. When asked, it also creates the five starting
    * units, sets their maturity, and names and styles unit 0.
    */
   private static void initItems(boolean createUnits) {
      byte[] keyBytes = new byte[2];
      keyBytes[0] = 111;
      keyBytes[1] = 127;
      items = new Sprite[keyBytes.length];

      // The key bytes are taken in pairs, one pair per sprite, so the two bytes here yield a
      // single key for items[0].
      for (int i = 0; i < keyBytes.length / 2; ++i) {
         long key = Engine.toKey(new byte[]{keyBytes[i << 1], keyBytes[(i << 1) + 1]});
         items[i] = Sprite.create(20, null, key);
      }

      baseUnit = new Unit(-1, -1, 1, 1);
      baseUnit.actor.setActive(true);
      if (createUnits) {
         units = new Unit[30];
         // Arguments are count, first slot, side and kind. These calls give slots 0-1 side 1, and
         // slots 2-4 side 0.
         placeUnits(2, 0, 1, 1);
         placeUnits(2, 2, 0, 1);
         placeUnits(1, 4, 0, 0);
         recountUnits();

         for (int i = 0; i < unitCount; ++i) {
            if (units[i].isGrown()) {
               units[i].setMaturity((short) Util.range(18, 35));
            } else {
               units[i].resetMaturity();
            }

            units[i].update(0L);
         }

         units[0].setName("ANOKI");

         // Looks are rerolled until they are not 6, which matches the range used for side-1 units
         // in activateUnit.
         do {
            units[0].setLook(Util.range(5, 8));
         } while (units[0].getLook() == 6);

         units[0].setRoaming(false);
      }

      extraTime = 0L;
   }

   /**
    * Puts count new units of the given side and kind into consecutive slots from firstIndex, each
    * on a random cell that is neither type 1 nor type 2. It returns false as soon as a slot index
    * would reach 30; units placed before that point stay in place.
    */
   public static boolean placeUnits(int count, int firstIndex, int side, int kind) {
      boolean found = false;
      int tileX = 0;
      int tileY = 0;

      for (int i = 0; i < count; ++i) {
         if (firstIndex + i >= 30) {
            return false;
         }

         // Rolls keep coming until a free cell turns up, so the map needs at least one such cell.
         while (!found) {
            tileX = Util.range(0, Engine.mapWidth - 1);
            tileY = Util.range(0, Engine.mapHeight - 1);
            if (!isCellType(tileX, tileY, 2) && !isCellType(tileX, tileY, 1)) {
               found = true;
            }
         }

         found = false;
         units[firstIndex + i] = new Unit(tileX, tileY, kind, side);
      }

      return true;
   }

   /**
    * Advances one frame. A pending game-over save comes first. Then the clocks run, and a dialog
    * or screen state 8 freezes the rest. After that, either a wave runs or the units move, and
    * finally the popups, ambient sounds and end, rank and event screens are handled.
    */
   public static void tick(long elapsed) {
      if (gameOver && overDrawn) {
         saveGame();
         setGameOver(false);
         return;
      }

      gameTime += elapsed;
      Flags.update(elapsed);
      GameScreen.update(elapsed);
      // Flags and GameScreen have already advanced, so a dialog pauses only the world simulation.
      if (Dialog.active) {
         return;
      }

      if (GameCanvas.screenState == 8) {
         return;
      }

      Engine.updateView(elapsed);
      Engine.updateScroll();
      processEvents();
      if (!Flags.isShowing() && GameScreen.mode == 0 && GameScreen.action == 1 && GameScreen.selectedUnit != -1) {
         GameScreen.focusUnit(GameScreen.selectedUnit);
      }

      // runWaveEvent zeroes spawnTimer, so any overshoot past 5000 ms is dropped, and on a wave
      // frame no unit moves.
      if ((spawnTimer += elapsed) >= 5000L) {
         runWaveEvent(5000L, false);
      } else {
         boolean moved = false;

         for (int i = 0; i < 30; ++i) {
            if (units[i] != null) {
               if (units[i].exists() && !units[i].isDeparted()) {
                  if (GameScreen.action == 2 && GameScreen.selectedUnit == i) {
                     continue;
                  }

                  // Only one idle unit is given a task per frame. The moved flag stops the search
                  // after the first unit whose assignment produced a path.
                  if (!moved && units[i].pathNode == -1 && !units[i].isDead() && units[i].delay == -1 && i != lockedUnit) {
                     Scheduler.assign(i, elapsed);
                     if (units[i].pathNode != -1 && units[i].delay == -1) {
                        Pathing.step(i);
                        units[i].beginMove();
                        moved = true;
                     }
                  } else if (units[i].pathNode != -1) {
                     extraTime += elapsed;
                     units[i].move(elapsed);
                     if (units[i].arrived()) {
                        Pathing.step(i);
                        units[i].beginMove();
                     }
                  }
               }

               // Stranded or departed units drop their task and head for target 95. A departed
               // unit is redirected only when none of its animations 11, 12 or 13 is playing.
               if (units[i].isStranded() && GameCanvas.indexOffsets[units[i].pathNode] != 95) {
                  units[i].resetTask();
                  if (!Flags.extinct) {
                     units[i].setTarget(95);
                     Pathing.step(i);
                     units[i].beginMove();
                  }
               } else if (units[i].isDeparted() && units[i].actor.sprite.currentAnimation() != 11 && units[i].actor.sprite.currentAnimation() != 13
                     && units[i].actor.sprite.currentAnimation() != 12) {
                  units[i].resetTask();
                  units[i].setTarget(95);
                  Pathing.step(i);
                  units[i].beginMove();
               }
            }
         }
      }

      // Each popup value lives just over one second. For example, with 50 ms frames it is cleared
      // on the 21st frame.
      for (int popup = 0; popup < 20; ++popup) {
         for (int slot = 0; slot < 4; ++slot) {
            if (popupValues[popup][slot] != 0) {
               popupTimers[popup][slot] += elapsed;
               if (popupTimers[popup][slot] > 1000L) {
                  popupValues[popup][slot] = 0;
               }
            }
         }
      }

      // The ambient sound block runs only while Flags 82 is set, and the sound cooldown also
      // counts down only here.
      if (Flags.isSet(82)) {
         if (cooldownTimer != -1L && (cooldownTimer -= elapsed) <= 0L) {
            cooldownTimer = -1L;
         }

         if (!Flags.eventsBlocked) {
            if (Flags.current() != 0) {
            }

            // A type-1 cell in the scanned screen row replays sound 20. The 3-second cooldown in
            // playSound spaces the repeats.
            if (hasBlockedTileOnScreen()) {
               playSound(20, false);
            } else if ((nextEventTimer -= elapsed) <= 0L) {
               nextEventTimer = Util.range(10000, 15000);
               if (GameScreen.selectedUnit != -1) {
                  if (units[GameScreen.selectedUnit] != null && units[GameScreen.selectedUnit].exists()) {
                     if (units[GameScreen.selectedUnit].isGrown()) {
                        if (units[GameScreen.selectedUnit].isSick()) {
                           playSound(31, false);
                        } else if (units[GameScreen.selectedUnit].getLitterSize() > 0) {
                           playSound(21, false);
                        } else {
                           int choice = Util.range(0, 1);
                           if (choice == 0) {
                              playSound(23, false);
                           } else {
                              playSound(24, false);
                           }
                        }
                     } else {
                        playSound(26, false);
                     }
                  }
               } else {
                  int choice = Util.range(0, 2);
                  playSound(choice + 16, false);
               }
            }
         } else {
            playSound(20, false);
         }
      }

      // The game-over, rank-up and event screens wait until no flag screen, dialog or fade is
      // showing, and they clear lockedUnit first.
      if (Flags.extinct && !Flags.isShowing() && !Dialog.isActive() && !GameScreen.isFading() && GameScreen.mode == 0) {
         lockedUnit = -1;
         Flags.showGameOver();
      }

      if (Flags.rankUpPending && !Flags.isShowing() && !Dialog.isActive() && !GameScreen.isFading() && GameScreen.mode == 0) {
         lockedUnit = -1;
         Flags.set(41);
      }

      if (Flags.eventPending && !Flags.isShowing() && !Dialog.isActive() && !GameScreen.isFading()) {
         lockedUnit = -1;
         Flags.set(20);
      }
   }

   /**
    * Simulates elapsed milliseconds of the world. catchUp is true when refreshWorld replays
    * offline time; it then also assigns work, heals and advances the progress bar. Units that
    * report new growth are activated, and passes step every living unit until its age reaches its
    * lifespan. Afterwards it lowers difficulty, offers affordable upgrades and handles the idle
    * timer.
    */
   private static void runWaveEvent(long elapsed, boolean catchUp) {
      spawnTimer = 0L;
      boolean newBirth = false;
      if (Flags.isSet(19) && !Flags.isShowing()) {
         for (int i = 0; i < 30; ++i) {
            if (units[i] != null && units[i].exists()) {
               if (units[i].isDeparted()) {
                  // Departed units are removed 360 periods after their lastTime: 2160 real minutes
                  // (36 hours) at speed 1, or 18 hours at speed 2.
                  if ((gameTime - units[i].lastTime) / 60000L / minutesPerTick >= 360L) {
                     removeUnit(i);
                     Engine.onUnitRemoved();
                  }
               } else if (units[i] != null && !units[i].isDead() && units[i].update(elapsed)) {
                  if (!Flags.isSet(16)) {
                     newBirth = true;
                  }

                  Flags.set(16);
                  activateUnit(i);
               }
            }
         }

         // A catch-up wave advances the day once per pass inside the loop instead.
         if (!catchUp) {
            advanceDay(elapsed);
         }

         // Speed and period are pinned to 1 and 6 during the passes, so every age step counts the
         // same at either speed setting; both are restored afterwards.
         int savedSpeed = speedMultiplier;
         short savedMinutes = minutesPerTick;
         minutesPerTick = 6;
         speedMultiplier = 1;
         int stepsSinceProgress = 0;
         // Age steps per progress bar tick. For a three-day replay (259200000 ms): 30 * 259200000
         // / (60000 * 6 * 45) = 480 steps per tick. For spans under 540000 ms the result is 0, and
         // every step ticks the bar.
         int stepsPerProgress = (int) (30 * elapsed / (60000 * minutesPerTick * 45));
         boolean finished = false;

         // advance every living unit until all of them have caught up with its lifespan
         while (!finished) {
            finished = true;
            // skipSickness starts each pass equal to newBirth, so no unit falls sick in the first
            // pass after a birth. Once one unit turns sick, skipSickness stays true for the rest of
            // the pass. That allows at most one new sickness per pass.
            skipSickness = newBirth;

            for (int i = 0; i < 30; ++i) {
               // age is the number of steps already simulated and lifespan is the target, so the
               // loop ends once no living unit is behind.
               if (units[i] != null && !units[i].isDead() && units[i].exists() && units[i].age < units[i].lifespan) {
                  finished = false;
                  // Each step costs 2 of stat 0. When stat 0 is 50 or less and the roll is 40 or
                  // more, the unit loses 2 health instead.
                  if (statValues[0] <= 50 && Util.range(0, 100) >= 40) {
                     units[i].changeHealth((byte) -2);
                  } else {
                     addToStat(0, -2);
                  }

                  // Above 1000, stat 0 drains a second time on rolls up to 60.
                  if (statValues[0] > 1000 && Util.range(0, 100) <= 60) {
                     addToStat(0, -2);
                  }

                  // An empty stat 0 is pinned at 0, and rolls up to 75 cost the unit 2 health.
                  if (statValues[0] <= 0) {
                     setStat(0, 0);
                     if (Util.range(0, 100) <= 75) {
                        units[i].changeHealth((byte) -2);
                     }
                  }

                  // A sick unit loses 20 health on most steps, and recovers once its age reaches
                  // sickUntil + 1.
                  if (units[i].isSick()) {
                     if (units[i].isSick() && Util.range(0, 100) < 100 && (units[i].getHealth() > 30 || Util.range(0, 100) <= 30)) {
                        units[i].changeHealth((byte) -20);
                     }

                     if (units[i].sickUntil + 1 <= units[i].age) {
                        units[i].setSick(false);
                     }
                  }

                  // A well-fed, healthy unit whose lifespan is under 1200 regains 1 health on
                  // rolls up to 50.
                  if (statValues[0] > 0 && !units[i].isSick() && units[i].lifespan < 1200 && Util.range(0, 100) <= 50) {
                     units[i].changeHealth((byte) 1);
                  }

                  if (units[i].isDead()) {
                     units[i].die();
                  } else {
                     // Only grown units can fall sick. Difficulty above 6000 lowers the odds by 3
                     // and below 4500 raises them by 3. For example, at difficulty 7000 with stat
                     // 0 at 500, a roll below 7 makes the unit sick.
                     if (!inRefresh && !skipSickness && !units[i].isSick()) {
                        boolean sick;
                        if (units[i].isGrown()) {
                           if (getStat(0) < 50) {
                              sick = Util.range(0, 100) < 0;
                           } else {
                              int bias = 0;
                              if (difficulty > 6000) {
                                 bias = -3;
                              } else if (difficulty < 4500) {
                                 bias = 3;
                              }

                              if (getStat(0) < 400) {
                                 sick = Util.range(0, 100) < bias + 5;
                              } else if (Util.range(0, 100) < bias + 10) {
                                 sick = true;
                              } else {
                                 sick = false;
                              }
                           }
                        } else {
                           sick = false;
                        }

                        skipSickness = sick;
                        units[i].setSick(skipSickness);
                     }

                     // Old age: once age / 20 passes the threshold, death odds rise linearly. With
                     // threshold 55, age 1300 gives excess 10 and a chance of (100 / 44 = 2) * 10
                     // = 20. At age / 20 = 99, that is ages 1980 to 1999, death is certain.
                     int threshold = 55;
                     if (hasAbility(15)) {
                        threshold += 15;
                     }

                     int excess;
                     if ((excess = units[i].age / 20 - threshold) > 0) {
                        if (excess == 99 - threshold) {
                           units[i].die();
                        } else {
                           int chance = 100 / (99 - threshold) * excess;
                           if (chance > Util.range(0, 100)) {
                              units[i].die();
                           }
                        }
                     }

                     // A litter is born 40 steps after conception, unless the parent is the unit
                     // currently held by action 2.
                     if (units[i].getLitterSize() > 0 && units[i].conceivedAt + 40 <= units[i].age + 1
                           && (i != GameScreen.selectedUnit || GameScreen.action != 2)) {
                        // The first child recounts both sides; later children in the same litter
                        // reuse the running tallies that chooseSide updates.
                        int side = chooseSide(true);
                        int variant;
                        // The variant is any value in the range except 3, and the whole litter
                        // shares it.
                        while ((variant = Util.range(0, 4)) == 3) {
                        }

                        int firstSideOne = -1;
                        int firstSideZero = -1;
                        if (side == 0) {
                           if ((firstSideZero = spawnUnit(i, (short) 120, side, variant)) != -1) {
                              // A child starts with lifespan 120 plus the parent's remaining
                              // steps, so during a replay it is aged through the rest of the span
                              // as well.
                              units[firstSideZero].lifespan += (short) (units[i].lifespan - units[i].age);
                           }

                           if (firstSideZero != -1 && units[firstSideZero].isGrown()) {
                              activateUnit(firstSideZero);
                           }
                        } else {
                           if ((firstSideOne = spawnUnit(i, (short) 120, side, variant)) != -1) {
                              units[firstSideOne].lifespan += (short) (units[i].lifespan - units[i].age);
                           }

                           if (firstSideOne != -1 && units[firstSideOne].isGrown()) {
                              activateUnit(firstSideOne);
                           }
                        }

                        // The first child of each side becomes the parentIndex of the later
                        // children of that side.
                        for (int child = 1; child < units[i].getLitterSize(); ++child) {
                           int childSide = chooseSide(false);
                           int childIndex = spawnUnit(i, (short) 120, childSide, variant);
                           // With all 30 slots taken no child is born, and none after it either.
                           if (childIndex == -1) {
                              break;
                           }

                           units[childIndex].lifespan += (short) (units[i].lifespan - units[i].age);
                           if (childSide == 0) {
                              if (firstSideZero == -1) {
                                 firstSideZero = childIndex;
                              } else {
                                 units[childIndex].parentIndex = firstSideZero;
                              }
                           } else if (firstSideOne == -1) {
                              firstSideOne = childIndex;
                           } else {
                              units[childIndex].parentIndex = firstSideOne;
                           }

                           if (units[childIndex].isGrown()) {
                              activateUnit(childIndex);
                           }
                        }

                        // Clearing the litter and conception time stops the same litter from being
                        // born again on the next step.
                        units[i].conceivedAt = 0;
                        units[i].setLitterSize((byte) 0);
                        units[i].setRoaming(true);
                     }
                  }

                  // During catch-up, idle healthy units without a litter are sent to work, and
                  // every fourth age step heals them by 5.
                  if (catchUp) {
                     if (units[i].canWork() && !units[i].isSick() && units[i].getLitterSize() == 0) {
                        initUnitType(i);
                        if (units[i].age % 4 == 0) {
                           units[i].changeHealth((byte) 5);
                        }
                     }

                     ++stepsSinceProgress;
                  }

                  units[i].age++;
                  // The progress bar advances after each stepsPerProgress steps, counted across
                  // all units.
                  if (catchUp && stepsSinceProgress >= stepsPerProgress) {
                     GameCanvas.setProgressDelay(1);
                     GameCanvas.setProgress(GameCanvas.getProgress() + 1);
                     stepsSinceProgress = 0;
                  }
               }
            }

            newBirth = false;
            // Each catch-up pass also covers one 360000 ms day period, because minutesPerTick is 6
            // inside the loop.
            if (catchUp && !finished) {
               advanceDay((long) (minutesPerTick * 60000));
            }
         }

         minutesPerTick = savedMinutes;
         speedMultiplier = savedSpeed;
      }

      // Each tick period of waves lowers difficulty by 10: 360000 ms at speed 1, 180000 at speed
      // 2. Nothing happens while GameCanvas.gameOver. Going from 5000 to the 3500 floor takes 150
      // periods. A catch-up wave counts only once, however long its span.
      if (!GameCanvas.gameOver && (difficultyTimer += elapsed) >= minutesPerTick * 60000) {
         difficultyTimer = 0L;
         addDifficulty(-10);
      }

      // The upgrade menu offers every unowned upgrade that shares the lowest affordable cost. For
      // example, with score 80 and rows 4, 7, 10 and 13 (cost 75) unowned, those four are listed.
      if (GameScreen.mode == 0 && !GameScreen.isFading()) {
         int[] candidates = new int[5];
         int count = 0;
         int lowestCost = 99999;

         for (int i = 0; i < upgradeTable.length; ++i) {
            if (!hasAbility(i) && score >= upgradeTable[i][0] && upgradeTable[i][0] <= lowestCost) {
               lowestCost = upgradeTable[i][0];
            }
         }

         if (lowestCost < 99999) {
            for (int i = 0; i < upgradeTable.length; ++i) {
               if (!hasAbility(i) && upgradeTable[i][0] == lowestCost) {
                  lowestCost = upgradeTable[i][0];
                  candidates[count] = i;
                  ++count;
               }
            }
         }

         // Dialog 4 being shown keeps the menu from opening twice.
         if (count > 0 && !Dialog.isShown(4)) {
            int menuId;
            // A -2 from Dialog.show ends the wave here, which also skips the idle-timer handling
            // below.
            if ((menuId = Dialog.show(163, 2, -1, 2, 0, 0)) == -2) {
               return;
            }

            for (int i = 0; i < count; ++i) {
               Dialog.addItem(menuId, upgradeTable[candidates[i]][1]);
            }
         }
      }

      // While task 43 runs, 30 periods (180 real minutes at speed 1) reset progress 9 and fill
      // stat 4. The early return skips the reset of idleTimer.
      if (Scheduler.hasTask(43)) {
         if ((idleTimer += elapsed) / 60000L / minutesPerTick / 30L >= 1L) {
            setProgressLevel(9, 0);
            setStat(4, 1000);
         }

         queueEvent(21);
         return;
      }

      idleTimer = 0L;
   }

   /**
    * Gives a unit its look, lets it roam and clears its actor category and task. Side 0 gets looks
    * 0 to 3, and other sides get 5 to 8 except 6. An index of -1 is ignored, so spawnUnit results
    * can be passed straight in.
    */
   public static void activateUnit(int index) {
      if (index == -1) {
         return;
      }

      if (units[index].getSide() == 0) {
         units[index].setLook(Util.range(0, 3));
      } else {
         int look;
         while ((look = Util.range(5, 8)) == 6) {
         }

         units[index].setLook(look);
      }

      units[index].setRoaming(true);
      units[index].actor.category = -1;
      units[index].resetTask();
   }

   /**
    * The slot keeps its Unit object; spawnUnit reuses the slot once the unit reports exists() as
    * false.
    */
   public static void removeUnit(int index) {
      units[index].remove();
   }

   /**
    * Picks a side for a new child so that the two sides stay balanced.
    */
   private static int chooseSide(boolean recount) {
      if (recount) {
         workerCount = 0;
         soldierCount = 0;

         for (int i = 0; i < 30; ++i) {
            if (units[i] != null && units[i].exists() && !units[i].isDead()) {
               if (units[i].getSide() == 0) {
                  ++soldierCount;
               } else {
                  ++workerCount;
               }
            }
         }
      }

      // The threshold is the highest roll that still gives side 0. For example, with 6 side-0
      // units and 2 others, the ratio is 6 / 2 - 1 = 2, so the threshold is 51 - 20 = 31. The
      // ratio adjustment is capped at 40 either way. With one side-0 unit or none the threshold is
      // 100; with one other-side unit or none it is -1.
      int threshold;
      if (soldierCount <= 1) {
         threshold = 100;
      } else if (workerCount <= 1) {
         threshold = -1;
      } else if (soldierCount > workerCount) {
         int ratio;
         threshold = 51 - ((ratio = soldierCount / workerCount - 1) > 4 ? 4 : ratio) * 10;
      } else {
         int ratio;
         threshold = 51 + ((ratio = workerCount / soldierCount - 1) > 4 ? 4 : ratio) * 10;
      }

      int roll = Util.range(0, 100);
      int side = 1;
      // The chosen side's tally is bumped at once, so the next child of the litter sees it.
      if (roll <= threshold) {
         side = 0;
         ++soldierCount;
      } else {
         ++workerCount;
      }

      return side;
   }

   /**
    * Pays out one period's worth of stats once dayTimer covers a period: 13 to stat 1, plus 5 each
    * to stats 2 and 3 when flags 35 and 34 are set. A single call pays out at most one period, and
    * the remainder carries over.
    */
   private static void advanceDay(long elapsed) {
      if ((dayTimer += elapsed) / 60000L / minutesPerTick >= 1L) {
         addToStat(1, 13);
         if (Flags.isSet(35)) {
            addToStat(2, 5);
         }

         if (Flags.isSet(34)) {
            addToStat(3, 5);
         }

         dayTimer -= (long) (1 * minutesPerTick * 60000);
      }
   }

   /**
    * Restores the saved session and replays the time spent away, then places units back on the
    * map, redoes counts and flags, and checks for extinction and rank-up.
    */
   public static void refreshWorld() {
      // Slot 2 must load before slot 0, because loading slot 0 checks flag 17 to decide whether
      // stat 5 is zeroed.
      loadGame(2);
      loadGame(0);
      GameCanvas.adjustProgressDelay(55);
      inRefresh = true;
      Flags.set(19);
      Flags.set(66);
      // previousScore is taken before the replay so that addScore can limit what the replay earns.
      if (!needsReload) {
         previousScore = score;
         runWaveEvent(gameTime - startTime, true);
      } else {
         startTime = Util.now();

         for (int i = 0; i < 30; ++i) {
            if (units[i] != null) {
               units[i].lastTime = Util.now();
            }
         }

         needsReload = false;
      }

      // Grown living units start from (21, 24), get up to ten scheduling tries, then fast-forward
      // 1 to 4 path steps: step 0 moves, 3 enters and 4 exits a building. If a step is still
      // pending, the move begins.
      for (int i = 0; i < 30; ++i) {
         if (units[i] != null && !units[i].isDead() && units[i].exists()) {
            if (units[i].isGrown()) {
               units[i].moveTo(21, 24);

               for (int attempt = 0; units[i].pathNode == -1 && attempt < 10; ++attempt) {
                  Scheduler.assign(i, 0L);
               }

               if (units[i].pathNode != -1) {
                  int steps = Util.range(1, 4);
                  Pathing.step(i);

                  for (int s = 0; units[i].step != -1 && s < steps; ++s) {
                     switch (units[i].step) {
                        case 0:
                           units[i].moveTo(units[i].stepX, units[i].stepY);
                           break;
                        case 3:
                           units[i].enterBuilding();
                           break;
                        case 4:
                           units[i].exitBuilding();
                           break;
                        default:
                           break;
                     }

                     Pathing.step(i);
                  }

                  if (units[i].step != -1) {
                     units[i].beginMove();
                  }
               }
            } else {
               // Young units are put on a random cell that is neither type 1 nor type 2.
               boolean placed = false;

               while (!placed) {
                  int tileX = Util.range(0, Engine.mapWidth);
                  int tileY = Util.range(0, Engine.mapHeight);
                  if (!isCellType(tileX, tileY, 2) && !isCellType(tileX, tileY, 1)) {
                     units[i].moveTo(tileX, tileY);
                     units[i].resetTask();
                     placed = true;
                  }
               }
            }
         } else if (units[i] != null && units[i].isDead() && units[i].exists()) {
            units[i].setTarget(95);
            Pathing.step(i);
            units[i].moveTo(units[i].stepX, units[i].stepY);

            while (units[i].pathNode != -1 && (units[i].step != 5 || units[i].stepX == -1 && units[i].stepY == -1)) {
               Pathing.step(i);
            }

            if (units[i].pathNode != -1) {
               units[i].startJob(units[i].job);
            }

            Pathing.finish(i);
         }
      }

      // The counts and a zero-time update run after placement, so statusText and the unit states
      // match the new positions.
      recountUnits();

      for (int i = 0; i < 30; ++i) {
         if (units[i] != null && units[i].exists() && !units[i].isDead()) {
            units[i].update(0L);
         }
      }

      queueEvent(-1);
      // The flag 47/49 screens only start when flags 48 and 50 respectively are not yet set.
      if (!Flags.isSet(48)) {
         Flags.start(47);
         Flags.set(47);
      } else if (!Flags.isSet(50)) {
         Flags.start(49);
         Flags.set(49);
      }

      if (Flags.isSet(8) && !Flags.isSet(63)) {
         Flags.start(8);
         Flags.set(8);
      }

      if (Flags.isSet(48) && !Flags.isSet(78)) {
         Flags.start(77);
         Flags.set(77);
      }

      inRefresh = false;

      for (int i = 0; i < 30; ++i) {
         if (units[i] != null && units[i].exists() && !units[i].isDead()) {
            units[i].changeAttribute(0, (short) 0);
            units[i].changeAttribute(1, (short) 0);
         }
      }

      for (int i = 29; i >= 0; --i) {
         if (units[i] != null && units[i].exists() && !units[i].isDead()) {
            units[i].changeAttribute(2, (short) 0);
            units[i].changeAttribute(3, (short) 0);
         }
      }

      // checkExtinct sets playState whenever it returns true. extinct is latched here and the
      // menu is rebuilt to match.
      if (!Flags.extinct && checkExtinct(null)) {
         Flags.extinct = true;
         Dialog.clear();
         Dialog.rebuild();
      }

      // Progress 0 at 1000 without flag 2 arms the rank-up screen. eventTimer -1 is written with
      // it.
      if (progressLevels[0] == 1000 && !isFlagSet(2) && !Flags.rankUpPending) {
         Flags.rankUpPending = true;
         Flags.eventTimer = -1;
      }

      GameCanvas.setSoftkeys(13, 22);
      updateStatusText();
      updateLevelText();
   }

   /**
    * Asks Scheduler for work, then maps the GameCanvas.indexOffsets entry at the unit's path node
    * to a job number. Entries not listed give -1, and then no job is prepared or scheduled.
    */
   private static void initUnitType(int index) {
      Scheduler.assignWork(index, true);
      if (units[index].pathNode != -1) {
         switch (GameCanvas.indexOffsets[units[index].pathNode]) {
            case 14:
            case 689:
            case 705:
            case 721:
            case 737:
               units[index].job = 22;
               break;
            case 30:
               units[index].job = 1;
               break;
            case 64:
               units[index].job = 2;
               break;
            case 79:
               units[index].job = 4;
               break;
            case 116:
               units[index].job = 5;
               break;
            case 160:
               units[index].job = 16;
               break;
            case 167:
               units[index].job = 8;
               break;
            case 209:
            case 230:
               units[index].job = 9;
               break;
            case 251:
            case 273:
               units[index].job = 10;
               break;
            case 294:
            case 316:
               units[index].job = 11;
               break;
            case 337:
            case 359:
               units[index].job = 12;
               break;
            case 380:
            case 401:
               units[index].job = 13;
               break;
            case 424:
               units[index].job = 3;
               break;
            case 443:
               units[index].job = 14;
               break;
            case 460:
               units[index].job = 15;
               break;
            case 503:
               units[index].job = 18;
               break;
            case 559:
               units[index].job = 31;
               break;
            case 831:
            case 845:
            case 859:
            case 873:
            case 887:
               units[index].job = 7;
               break;
            default:
               units[index].job = -1;
               break;
         }

         if (units[index].job != -1) {
            units[index].prepareJob();
            units[index].refreshSprite();
            units[index].scheduleJob();
         }
      }
   }

   /**
    * Takes the first free slot, places the child on the parent's tile and returns its index, or -1
    * when all thirty slots hold existing units.
    */
   private static int spawnUnit(int parent, short lifespan, int side, int variant) {
      int slot = -1;

      for (int i = 0; i < 30; ++i) {
         if (units[i] == null || !units[i].exists()) {
            units[i] = new Unit(units[parent].actor.tileX, units[parent].actor.tileY, 0, side, lifespan);
            slot = i;
            break;
         }
      }

      if (slot != -1) {
         units[slot].setVariant(variant);
         units[slot].setRoaming(true);
      }

      return slot;
   }

   /**
    * Drops every table, actor, unit and sprite, and releases the map and images. Nothing here may
    * be used again until startNewGame rebuilds it.
    */
   public static void releaseResources() {
      GameScreen.release();
      if (popupValues != null) {
         for (int i = 0; i < popupValues.length; ++i) {
            popupValues[i] = null;
         }

         if (popupTimers != null) {
            for (int i = 0; i < popupTimers.length; ++i) {
               popupTimers[i] = null;
            }
         }

         popupValues = null;
         popupTimers = null;
         // popupActors is cleared only inside this block, so it is released only when popupValues
         // was present.
         if (popupActors != null) {
            for (int i = 0; i < popupActors.length; ++i) {
               popupActors[i] = null;
            }

            popupActors = null;
         }
      }

      menuActor = null;
      if (overlayActors != null) {
         for (int i = 0; i < 6; ++i) {
            overlayActors[i] = null;
         }

         overlayActors = null;
      }

      Pathing.waypoints = null;
      Pathing.lengths = null;
      Flags.release();
      Dialog.clear();
      progressLevels = null;
      statValues = null;
      statMaxValues = null;
      skillLevels = null;
      skillMaxLevels = null;
      flags = null;
      if (grid != null) {
         for (int i = 0; i < grid.length; ++i) {
            grid[i] = null;
         }

         grid = null;
      }

      if (actors != null) {
         for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
         }

         actors = null;
      }

      pendingEvents = null;
      clearFlagBits();
      if (units != null) {
         for (int i = 0; i < 30; ++i) {
            if (units[i] != null) {
               units[i].remove();
               units[i] = null;
            }
         }

         units = null;
      }

      if (baseUnit != null) {
         baseUnit.remove();
         baseUnit = null;
      }

      unitCount = 0;
      if (items != null) {
         for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
               items[i].release();
               items[i] = null;
            }
         }
      }

      Engine.releaseMap();
      Actor.releaseAll();
      Engine.releaseImages();
   }

   /**
    * Draws the map and floating numbers unless dialog modes 1 or 4 or screen modes 1 or 2 cover
    * the screen, then draws GameScreen and, at game over, the end message.
    */
   public static void render(Graphics graphics) {
      if ((!Dialog.active || Dialog.getMode() != 4 && Dialog.getMode() != 1) && GameScreen.mode != 1 && GameScreen.mode != 2) {
         Engine.drawMap(graphics);
         if (GameScreen.mode == 0) {
            for (int popup = 0; popup < 20; ++popup) {
               if (popupActors[popup] != null && popupActors[popup].isVisible()) {
                  for (int slot = 0; slot < 4; ++slot) {
                     if (popupValues[popup][slot] != 0) {
                        graphics.setColor(16711680);
                        short x = popupActors[popup].screenX;
                        short y = popupActors[popup].screenY;
                        short width = popupActors[popup].width;
                        short height = popupActors[popup].height;
                        // The text rises by half the actor's height over one second. For example,
                        // with height 32 and a timer of 500 ms it is 8 pixels up.
                        int rise = (int) (popupTimers[popup][slot] * (height >> 1) / 1000L);
                        int centerX = x + (width >> 1);
                        int textY = y + (height >> 1) - rise;
                        Engine.invalidate(x, y - height / 2, width, height);
                        graphics.setColor(20334);
                        // Values of 10 or more get a fourth character's width for the bubble.
                        int bubbleWidth = Engine.charWidth * 3;
                        if (popupValues[popup][slot] / 10 > 0) {
                           bubbleWidth += Engine.charWidth;
                        }

                        Util.fillRect(graphics, centerX, textY, bubbleWidth, Engine.lineHeight);
                        if (popupValues[popup][slot] >= 0) {
                           Engine.drawStringAt(graphics, new StringBuffer().append("+").append(popupValues[popup][slot]).toString(), centerX, textY);
                        } else {
                           Engine.drawStringAt(graphics, new StringBuffer().append("-").append(-popupValues[popup][slot]).toString(), centerX, textY);
                        }

                        // The clip is reset after each number, so the next draw starts from the
                        // full screen.
                        graphics.setClip(0, 0, Util.screenWidth(), Util.screenHeight());
                     }
                  }
               }
            }
         }
      }

      GameScreen.render(graphics);
      // overDrawn tells tick that the end message has been shown, so it can save and clear the
      // flag.
      if (gameOver) {
         graphics.setClip(0, 0, Util.screenWidth(), Util.screenHeight());
         Engine.drawText(graphics, 131, 0, Util.screenHeight() - (Engine.lineHeight << 1), Util.screenWidth(), Engine.lineHeight << 1, 0, 3);
         overDrawn = true;
      }
   }

   /**
    * Receives one map object. Layer 0 spawns an actor, registers it for events, and marks its
    * footprint in the grid. Layer 2 records a waypoint or a bounds box for Pathing from params
    * {endX, endY, id}. Types -101 to -103 are ignored before either layer is looked at.
    */
   public static void handleEvent(int layer, int type, int x, int y, short[] params) {
      if (type != -102 && type != -103 && type != -101) {
         switch (layer) {
            case 0: {
               // Types 4, 13 and 23 reload their sprite by id and then fall through to
               // registration. -50 is reloaded and given an overlay but is not registered, and
               // types not listed (such as 0, 5, 9, 12 or 22) are never seen by processEvents.
               Actor actor = Actor.spawn(layer, type, 0);
               switch (type) {
                  case 4:
                  case 13:
                  case 23: {
                     int itemId = actor.sprite.id;
                     actor.sprite.release();
                     actor.sprite = Sprite.load(itemId);
                  }
                  // fall through
                  case -103:
                  case -102:
                  case -101:
                  case -100:
                  case 1:
                  case 2:
                  case 3:
                  case 6:
                  case 8:
                  case 10:
                  case 11:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                  case 19:
                  case 20:
                  case 21:
                  case 24:
                  case 25:
                  case 26:
                  case 27:
                  case 28:
                     // actors holds 40 entries, so a 41st registered actor would not fit.
                     actors[actorCount++] = actor;
                     break;
                  case -50: {
                     int itemId = actor.sprite.id;
                     actor.sprite.release();
                     actor.sprite = Sprite.load(itemId);
                     actor.addOverlay(-1, -1);
                     break;
                  }
                  default:
                     break;
               }

               if (actor.getType() == 28) {
                  lastMenuItem = actor;
               }

               if (actor.getType() == 10) {
                  playerActor = actor;
               }

               // Type 11 starts in mode 1 and every other type in mode 0.
               switch (type) {
                  case -102:
                     actor.setMode(1);
                     break;
                  case 11:
                     actor.setMode(1);
                     break;
                  default:
                     actor.setMode(0);
                     break;
               }

               // These four types get draw order -1, and all others 0.
               switch (type) {
                  case -50:
                  case 8:
                  case 21:
                  case 28:
                     actor.drawOrder = -1;
                     break;
                  default:
                     actor.drawOrder = 0;
                     break;
               }

               // Types 0 and 5 are not prepared.
               if (type != 5 && type != 0) {
                  actor.prepare();
               }

               actor.setTile(x, y);
               // The offset places the sprite on its tile. Most types use (8, 9), with a few
               // exceptions.
               switch (type) {
                  case -76:
                  case -75:
                  case -74:
                  case 0:
                  case 3:
                  case 5:
                  case 6:
                  case 7:
                  case 14:
                     actor.setOffset(8, 6);
                     break;
                  case 2:
                  case 4:
                  case 11:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                  case 19:
                     actor.setOffset(8, 10);
                     break;
                  case 12:
                     actor.setOffset(8, 5);
                     break;
                  default:
                     actor.setOffset(8, 9);
                     break;
               }

               actor.params = params;
               // Footprints mark grid cells 2 relative to the tile. For example, type 4 at (10,
               // 20) marks (10..12, 20) and (9..12, 21). The marks reach beyond x, so objects must
               // not sit at the grid edge.
               switch (type) {
                  case 0:
                  case 5:
                  case 14:
                     grid[x][y - 1] = 2;
                     return;
                  case 4:
                     grid[x][y] = 2;
                     grid[x + 1][y] = 2;
                     grid[x - 1][y + 1] = 2;
                     grid[x][y + 1] = 2;
                     grid[x + 1][y + 1] = 2;
                     grid[x + 2][y] = 2;
                     grid[x + 2][y + 1] = 2;
                     return;
                  case 9:
                  case 10:
                     grid[x][y + 1] = 2;
                     grid[x - 1][y + 1] = 2;
                     grid[x][y] = 2;
                     grid[x - 1][y] = 2;
                     return;
                  case 19:
                     for (int dx = -1; dx <= 1; ++dx) {
                        grid[x + dx][y + 1] = 2;
                     }

                     return;
                  case 23:
                     grid[x][y] = 2;
                     grid[x - 1][y] = 2;
                     grid[x + 1][y] = 2;
                     grid[x][y + 1] = 2;
                     break;
                  default:
                     break;
               }

               return;
            }
            case 1:
               return;
            // Types 239, 3 and 2, and entries with id -1, carry no path data.
            case 2: {
               if (type == 239) {
                  return;
               }

               if (type == 3) {
                  return;
               }

               if (type == 2) {
                  return;
               }

               if (params[2] == -1) {
                  return;
               }

               // An entry that ends where it starts is a waypoint, stored as x and y at id * 2.
               if (x == params[0] && y == params[1]) {
                  maxWaypointId = params[2] > maxWaypointId ? params[2] : maxWaypointId;
                  Pathing.waypoints[params[2] << 1] = x;
                  Pathing.waypoints[(params[2] << 1) + 1] = y;
                  return;
               }

               // Any other entry is a box stored min-first at id * 4. For example, from (5, 9) to
               // (2, 4) with id 3, lengths[12..15] becomes 2, 4, 5, 9.
               maxBoundsId = params[2] > maxBoundsId ? params[2] : maxBoundsId;
               int[] bounds = Pathing.lengths;
               short endX = params[0];
               short endY = params[1];
               short id = params[2];
               int minX = x > endX ? endX : x;
               int maxX = x > endX ? x : endX;
               int minY = y > endY ? endY : y;
               int maxY = y > endY ? y : endY;
               bounds[id << 2] = minX;
               bounds[(id << 2) + 1] = minY;
               bounds[(id << 2) + 2] = maxX;
               bounds[(id << 2) + 3] = maxY;
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Copies map tiles 1 and 2 into the grid and leaves every other tile at its current value. A 4
    * by 2 patch beside lastMenuItem is left open. For example, a base at (20, 30) keeps x 18 to 21
    * on rows 30 and 31 open.
    */
   private static void buildGrid() {
      int width = grid.length;
      int height = grid[0].length;
      byte baseX = lastMenuItem.tileX;
      byte baseY = lastMenuItem.tileY;

      for (int x = 0; x < width; ++x) {
         for (int y = 0; y < height; ++y) {
            switch (Engine.getTile(x, y)) {
               case 1:
                  if (x >= baseX - 2 && x <= baseX + 1 && (y == baseY + 1 || y == baseY)) {
                     break;
                  }

                  grid[x][y] = 1;
                  break;
               case 2:
                  grid[x][y] = 2;
                  break;
               default:
                  break;
            }
         }
      }

      // Cell (18, 46) is set to 2 regardless of its tile.
      grid[18][46] = 2;
   }

   /**
    * Any negative or out-of-grid coordinate reports type 2 and nothing else. A type-1 query also
    * matches cells holding 4.
    */
   public static boolean isCellType(int x, int y, int type) {
      if (x >= 0 && y >= 0) {
         if (x >= grid.length) {
            return type == 2;
         }

         if (y >= grid.length) {
            return type == 2;
         }

         if (type == 1) {
            return grid[x][y] == type || grid[x][y] == 4;
         }

         return grid[x][y] == type;
      }

      return type == 2;
   }

   /**
    * The same test that placeUnits and refreshWorld apply to random cells.
    */
   public static boolean isFree(int x, int y) {
      return !isCellType(x, y, 2) && !isCellType(x, y, 1);
   }

   public static void enableFlag(int id) {
      setFlag(id, -1, false);
   }

   public static void setFlagValue(int id, int param) {
      setFlag(id, param, false);
   }

   /**
    * Sets a flag bit once, runs the side effect for that id, and shows dialog id + 336. An id that
    * is already set returns at once, so each effect happens only once.
    */
   public static void setFlag(int id, int param, boolean silent) {
      if (isFlagSet(id)) {
         return;
      }

      // ids 0-31 live in unlockedLow, 32 and up in unlockedHigh
      if (id >= 32) {
         unlockedHigh = (unlockedHigh & (long) ~(1 << id - 32)) | 1 << id - 32;
      } else {
         unlockedLow = (unlockedLow & (long) ~(1 << id)) | 1 << id;
      }

      switch (id) {
         case 4:
            setStat(2, 300);
            break;
         // Flag 18 heals and matures every living unit. A pending litter's conception time is
         // pulled back by lifespan - 360, and units that were young are activated.
         case 18:
            for (int i = 0; i < 30; ++i) {
               if (units[i] != null && units[i].exists() && !units[i].isDead()) {
                  units[i].setSick(false);
                  units[i].setHealth(100);
                  boolean wasYoung = false;
                  if (!units[i].isGrown()) {
                     wasYoung = true;
                  }

                  if (units[i].getLitterSize() > 0) {
                     units[i].conceivedAt -= units[i].lifespan - 360;
                  }

                  units[i].setMaturity((short) 18);
                  if (wasYoung) {
                     activateUnit(i);
                  }
               }
            }
            break;
         case 19:
            queueEvent(-100);
            break;
         // Flag 29 returns after queueing event 10, so it shows no dialog and skips the check for
         // all low flags.
         case 29:
            queueEvent(10);
            return;
         default:
            break;
      }

      // The dialog icon is 0 when silent, 7 for id 33, and 1 otherwise.
      int icon = 1;
      if (!silent) {
         if (id == 33) {
            icon = 7;
         }
      } else {
         icon = 0;
      }

      Dialog.show(id + 336, icon, -1, 1, 4, param);

      // Once all flags 0 to 31 are set, Flags 75 is raised.
      for (int i = 0; i <= 31; ++i) {
         if (!isFlagSet(i)) {
            return;
         }
      }

      Flags.set(75);
   }

   /**
    * Uses the same low/high split as setFlag.
    */
   public static boolean isFlagSet(int id) {
      if (id >= 32) {
         return (unlockedHigh >> id - 32 & 1L) == 1L;
      }

      return (unlockedLow >> id & 1L) == 1L;
   }

   /**
    * Flag 29 opens every id. Ids 0 to 2 are open from the start, and the others wait on a given
    * ability or flag; any id not listed stays closed.
    */
   public static boolean isUnlocked(int id) {
      if (isFlagSet(29)) {
         return true;
      }

      switch (id) {
         case 0:
         case 1:
         case 2:
            return true;
         case 3:
            return progressLevels[0] == 1000;
         case 8:
            return hasAbility(9);
         case 9:
            return isFlagSet(7);
         case 10:
            return hasAbility(7);
         case 15:
            return hasAbility(4);
         case 16:
            return isFlagSet(12);
         case 17:
            return hasAbility(5);
         case 18:
            return isFlagSet(16) && hasAbility(19);
         case 19:
            return hasAbility(8);
         case 20:
         case 21:
            return hasAbility(16);
         case 23:
            return hasAbility(15);
         case 24:
            return hasAbility(20);
         case 25:
         case 28:
            return isFlagSet(24);
         case 26:
            return hasAbility(18);
         case 27:
            return isFlagSet(2);
         case 29:
            return hasAbility(20);
         default:
            return false;
      }
   }

   /**
    * Sets the ability bit and runs its side effect. Unlike setFlag there is no check for a bit
    * that is already set, so the effect runs again on each call.
    */
   public static void unlockAbility(int id) {
      abilityBits = (abilityBits & (long) ~(1 << id)) | 1 << id;
      switch (id) {
         case 0:
            Flags.set(46);
            return;
         case 1:
            setProgressLevel(10, 0);
            return;
         case 2:
            setProgressLevel(0, 0);
            return;
         case 3:
            queueEvent(20);
            return;
         case 4:
            setProgressLevel(8, 0);
            setProgressLevel(9, 0);
            return;
         case 8:
            queueEvent(-100);
            return;
         case 9:
            setProgressLevel(5, 0);
            return;
         case 13:
            setStat(3, 200);
            return;
         case 18:
            queueEvent(23);
            return;
         // Ability 20 resets every grown working unit whose path node maps to offset 503, the
         // offset that initUnitType turns into job 18.
         case 20:
            for (int i = 0; i < 30; ++i) {
               if (units[i] != null && units[i].exists() && !units[i].isDead() && units[i].isGrown() && units[i].pathNode != -1
                     && GameCanvas.indexOffsets[units[i].pathNode] == 503) {
                  units[i].resetTask();
                  units[i].activity = -1;
               }
            }

            Flags.set(64);
            break;
         default:
            break;
      }
   }

   public static boolean hasAbility(int id) {
      return (abilityBits >> id & 1L) == 1L;
   }

   /**
    * Spends the row's cost and unlocks it. setScore floors the result at 0.
    */
   public static void applyUpgrade(int id) {
      setScore(score - upgradeTable[id][0]);
      unlockAbility(id);
   }

   /**
    * The amount is scaled by speed, so 5 at speed 2 adds 10.
    */
   public static void addToLevel(int id, int amount) {
      setProgressLevel(id, progressLevels[id] + amount * speedMultiplier);
   }

   /**
    * Sets a progress level, runs its completion effects at 1000, queues the event for the actor
    * type that shows it, and rebuilds the status text.
    */
   private static void setProgressLevel(int id, int value) {
      // A level starting at 0 that gets a positive value under 10 jumps to 10, except for ids 8
      // and 10. For example, 0 + 3 becomes 10.
      if (progressLevels[id] == 0 && value > 0 && id != 10 && id != 8 && value < 10) {
         progressLevels[id] = 10;
      } else {
         progressLevels[id] = (short) value;
      }

      if (progressLevels[id] < -1) {
         progressLevels[id] = -1;
      }

      if (progressLevels[id] > 1000) {
         progressLevels[id] = 1000;
      }

      // Completion effects run each time a level is set to 1000; the setFlag calls among them run
      // only once.
      if (progressLevels[id] == 1000) {
         switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
               int full;
               // The first category to fill arms rank-up, unless Flags 41 is already set, and all
               // five full set flag 27.
               if ((full = countFullStats()) == 1 && !Flags.isSet(41)) {
                  Flags.rankUpPending = true;
                  break;
               }

               if (full == 5) {
                  setFlag(27, -1, false);
               }
               break;
            }
            case 5:
               setFlag(8, -1, false);
               queueEvent(11);
               break;
            case 6:
               setFlag(16, -1, false);
               queueEvent(28);
               break;
            case 7:
               setFlag(10, -1, false);
               queueEvent(23);
               break;
            case 8:
               if (!isFlagSet(15)) {
                  setFlag(15, -1, false);
               }
               break;
            default:
               break;
         }
      }

      // Progress ids map to the actor types that display them. For example, id 0 refreshes type 2
      // and id 5 refreshes type 11. Ids 6 and 7 are handled in the fallback switch.
      int event = -1;
      switch (id) {
         case 0:
            event = 2;
            break;
         case 1:
            event = 15;
            break;
         case 2:
            event = 16;
            break;
         case 3:
            event = 17;
            break;
         case 4:
            event = 18;
            break;
         case 5:
            event = 11;
            break;
         case 8:
            event = 21;
            break;
         case 10:
            event = 1;
            break;
         default:
            break;
      }

      if (event != -1) {
         queueEvent(event);
      } else {
         switch (id) {
            case 6:
               queueEvent(28);
               break;
            case 7:
               queueEvent(23);
               break;
            case 10:
               queueEvent(10);
               break;
            default:
               break;
         }
      }

      updateStatusText();
   }

   public static short getProgressLevel(int id) {
      return progressLevels[id];
   }

   /**
    * Clamps the value, then queues the refresh event for the stat's display actor. Stat 0 also
    * updates levelText and sets flag 25 at 9999.
    */
   public static void setStat(int id, int value) {
      int previous = statValues[id];
      statValues[id] = value;
      if (statValues[id] < 0) {
         statValues[id] = 0;
      }

      if (statValues[id] > statMaxValues[id]) {
         statValues[id] = statMaxValues[id];
      }

      switch (id) {
         case 0:
            if (statValues[id] >= 9999) {
               setFlag(25, -1, false);
            }

            queueEvent(4);
            updateLevelText();
            return;
         case 1:
            queueEvent(3);
            return;
         case 2:
            // Stats 2 and 3 queue only when they cross zero. For example, going from 0 to 5 queues
            // event 6, but 5 to 10 queues nothing.
            if (previous <= 0 && statValues[id] > 0 || previous > 0 && statValues[id] == 0) {
               queueEvent(6);
               return;
            }
            break;
         case 3:
            if (previous <= 0 && statValues[id] > 0 || previous > 0 && statValues[id] == 0) {
               queueEvent(14);
               return;
            }
            break;
         case 4:
            queueEvent(21);
            return;
         case 5:
            // Stat 5 queues only on reaching 0 or its maximum.
            if (statValues[id] != 0 && statValues[id] != statMaxValues[id]) {
               break;
            }

            queueEvent(8);
            return;
         case 6:
            queueEvent(13);
            break;
         default:
            break;
      }
   }

   /**
    * Stat 6 changes by the raw amount and every other stat by the amount times the speed.
    */
   public static void addToStat(int id, int amount) {
      int change;
      if (id == 6) {
         change = amount;
      } else {
         change = amount * speedMultiplier;
      }

      setStat(id, statValues[id] + change);
   }

   /**
    * Ids past the table give -1.
    */
   public static int getStat(int id) {
      return id < statValues.length ? statValues[id] : -1;
   }

   /**
    * Score as a percentage of the cheapest unowned upgrade, capped at 100. For example, 30 against
    * 120 gives 25. Once every upgrade is owned the divisor is -1, so the result is -100 times the
    * score.
    */
   public static int getPercent() {
      if (Flags.current() != -1 && Flags.currentId == 14) {
         return 100;
      }

      int percent;
      if ((percent = score * 100 / getNextUpgradeCost()) > 100) {
         return 100;
      }

      return percent;
   }

   /**
    * Clamps a skill to 0..99 and sets the flag tied to its milestone: skill 0 at 20 or more, skill
    * 1 at exactly 24, skill 2 on any change and again at 5, and skill 3 at 30 or more.
    */
   private static void setSkillLevel(int id, int value) {
      skillLevels[id] = (short) value;
      if (skillLevels[id] < 0) {
         skillLevels[id] = 0;
      }

      if (skillLevels[id] > skillMaxLevels[id]) {
         skillLevels[id] = skillMaxLevels[id];
      }

      switch (id) {
         case 0:
            if (skillLevels[id] >= 20) {
               setFlag(34, -1, false);
               return;
            }
            break;
         case 1:
            if (skillLevels[id] == 24) {
               setFlag(33, -1, false);
               return;
            }
            break;
         case 2:
            if (!isFlagSet(17)) {
               setFlag(17, -1, false);
            }

            if (skillLevels[id] >= 5) {
               setFlag(30, -1, false);
            }
            break;
         case 3:
            if (skillLevels[id] >= 30) {
               setFlag(32, -1, false);
               return;
            }
            break;
         default:
            break;
      }
   }

   public static void upgradeSkillTwo() {
      setSkillLevel(2, skillLevels[2] + 1);
   }

   public static int getSkillTwo() {
      return 2 < skillLevels.length ? skillLevels[2] : -1;
   }

   /**
    * Adds score times speed, but never past the cost of the cheapest unowned upgrade.
    */
   public static void addScore(int amount) {
      int cap = getNextUpgradeCost();
      // During a replay that began under half that cost, the cap is one lower, so offline time
      // alone stops one point short. For example, with a cap of 120 and previousScore 40, the
      // replay tops out at 119.
      if (inRefresh && previousScore < cap / 2) {
         --cap;
      }

      if (score + amount * speedMultiplier > cap) {
         setScore(cap);
         return;
      }

      setScore(score + amount * speedMultiplier);
   }

   /**
    * Clamps the score to 0..99999.
    */
   private static void setScore(int value) {
      score = value;
      if (value < 0) {
         score = 0;
      }

      if (score > 99999) {
         score = 99999;
      }
   }

   /**
    * Writes the session to slot 0 and the flag bits to slot 2, but only while Flags 10 is set. The
    * field order here is exactly what loadGame reads back, so any change must be made in both.
    * Errors in either write are swallowed, and hasSaveData is set afterwards in either case.
    */
   public static void saveGame() {
      if (!Flags.isSet(10)) {
         return;
      }

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         stream.writeBoolean(true);

         for (int i = 0; i < 11; ++i) {
            stream.writeShort(progressLevels[i]);
         }

         for (int i = 0; i < 7; ++i) {
            stream.writeInt(statValues[i]);
         }

         for (int i = 0; i < 4; ++i) {
            stream.writeBoolean(flags[i]);
         }

         stream.writeBoolean(choiceMade);
         stream.writeLong(idleTimer);
         stream.writeInt(score);
         stream.writeLong(gameTime);
         stream.writeLong(abilityBits);

         for (int i = 0; i < 4; ++i) {
            stream.writeShort(skillLevels[i]);
         }

         stream.writeInt(difficulty);
         // The count covers every existing unit, dead ones included, which is the same set the
         // loop below writes.
         stream.writeShort(countUnits(true, false));

         for (int i = 0; i < 30; ++i) {
            if (units[i] != null && units[i].exists()) {
               stream.writeShort(units[i].lifespan);
               stream.writeByte(units[i].nameBytes.length);

               for (int j = 0; j < units[i].nameBytes.length; ++j) {
                  stream.writeByte(units[i].nameBytes[j]);
               }

               stream.writeShort(units[i].level);

               for (int j = 0; j < 4; ++j) {
                  stream.writeShort(units[i].attributes[j]);
               }

               stream.writeShort(units[i].age);
               stream.writeLong(units[i].createdAt);
               stream.writeLong(units[i].lastTime);
               stream.writeByte(units[i].getHealth());
               stream.writeInt(units[i].conceivedAt);
               stream.writeByte(units[i].getLitterSize());
               stream.writeBoolean(units[i].isSick());
               stream.writeBoolean(units[i].tagged);
               stream.writeBoolean(units[i].seen);
               stream.writeByte(units[i].parentIndex);
            }
         }

         Engine.writeRecord(0, buffer);
         stream.close();
         buffer.close();
      } catch (Exception e) {
      }

      // Slot 2 is written separately, so a failure in slot 0 does not stop the flags from being
      // saved.
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         stream.writeBoolean(true);
         stream.writeLong(Flags.doneBits);
         stream.writeLong(Flags.seenBits);
         stream.writeLong(Flags.shownBits);
         stream.writeLong(unlockedLow);
         stream.writeLong(unlockedHigh);
         Engine.writeRecord(2, buffer);
         stream.close();
         buffer.close();
      } catch (Exception e) {
      }

      GameCanvas.hasSaveData = true;
   }

   /**
    * Writes the language, sound, speed and reload settings to slot 1.
    */
   public static void saveSettings() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         stream.writeBoolean(true);
         // The language index is written only when there is more than one language; loadGame reads
         // it under the same condition.
         if (Engine.languageNames.length > 1) {
            stream.writeInt(GameCanvas.selectedIndex);
         }

         stream.writeBoolean(GameCanvas.isSoundEnabled());
         stream.writeInt(speedMultiplier);
         stream.writeBoolean(needsReload);
         Engine.writeRecord(1, buffer);
         stream.close();
         buffer.close();
      } catch (Exception e) {
      }
   }

   /**
    * Clears the Flags bits and both halves of this class's flag set.
    */
   private static void clearFlagBits() {
      Flags.setAll(false);
      unlockedLow = 0L;
      unlockedHigh = 0L;
   }

   /**
    * Reads one record slot. Slot 0 rebuilds the session and units, slot 1 applies the settings,
    * and slot 2 restores the flag bits. A missing record or any read error leaves whatever state
    * was already in memory.
    */
   public static void loadGame(int slot) {
      try {
         ByteArrayInputStream input;
         if ((input = Engine.readRecord(slot)) != null) {
            DataInputStream stream = new DataInputStream(input);
            // The leading marker that peekSave checks is skipped here.
            stream.readBoolean();
            switch (slot) {
               case 0: {
                  for (int i = 0; i < 11; ++i) {
                     progressLevels[i] = stream.readShort();
                  }

                  for (int i = 0; i < 7; ++i) {
                     statValues[i] = stream.readInt();
                  }

                  // This depends on slot 2 having been loaded first, as refreshWorld does.
                  if (!isFlagSet(17)) {
                     setStat(5, 0);
                  }

                  for (int i = 0; i < 4; ++i) {
                     flags[i] = stream.readBoolean();
                  }

                  choiceMade = stream.readBoolean();
                  idleTimer = stream.readLong();
                  score = stream.readInt();
                  startTime = stream.readLong();

                  // time spent away is capped at three days
                  long maxOffline = 259200000L;
                  long shift = 0L;
                  // A clock that went backwards gives no offline time. For example, four days away
                  // gives a shift of one day: startTime becomes three days ago, and each unit's
                  // lastTime moves forward by a day to match.
                  if (Util.now() < startTime) {
                     startTime = Util.now();
                  } else if (startTime + maxOffline < Util.now()) {
                     shift = Util.now() - (startTime + maxOffline);
                     startTime = Util.now() - maxOffline;
                  }

                  abilityBits = stream.readLong();

                  for (int i = 0; i < 4; ++i) {
                     skillLevels[i] = stream.readShort();
                  }

                  setDifficulty(stream.readInt());
                  short storedCount = stream.readShort();
                  units = new Unit[30];
                  int total = 0;

                  for (int i = 0; i < storedCount; ++i) {
                     ++total;
                     short lifespan;
                     // Units with lifespan under 360 are rebuilt as kind 0, and the rest as kind
                     // 1. All sit at (0, 0) until refreshWorld places them.
                     if ((lifespan = stream.readShort()) < 360) {
                        units[i] = new Unit(0, 0, 0, 1, lifespan);
                     } else {
                        units[i] = new Unit(0, 0, 1, 1, lifespan);
                     }

                     units[i].nameBytes = new byte[stream.readByte()];

                     for (int j = 0; j < units[i].nameBytes.length; ++j) {
                        units[i].nameBytes[j] = stream.readByte();
                     }

                     units[i].setName(units[i].getName());
                     units[i].level = stream.readShort();

                     for (int j = 0; j < 4; ++j) {
                        units[i].setAttribute(j, stream.readShort());
                     }

                     units[i].age = stream.readShort();
                     units[i].createdAt = stream.readLong();
                     units[i].lastTime = stream.readLong() + shift;
                     units[i].setHealth(stream.readByte());
                     units[i].conceivedAt = stream.readInt();
                     units[i].setLitterSize(stream.readByte());
                     total += units[i].getLitterSize();
                     units[i].setSick(stream.readBoolean());
                     units[i].tagged = stream.readBoolean();
                     units[i].seen = stream.readBoolean();
                     units[i].parentIndex = stream.readByte();
                     units[i].setRoaming(true);
                     // Units plus litters are kept within 30. If 28 are counted before a unit with
                     // a litter of 4, the unit brings the total to 29 and its litter to 33, so the
                     // litter is cut to 1 and reading stops.
                     if (total >= 30) {
                        if (total > 30 && units[i].getLitterSize() > 0) {
                           units[i].setLitterSize((byte) (units[i].getLitterSize() - (total - 30)));
                        }

                        i = storedCount;
                     }
                  }

                  recountUnits();
                  break;
               }
               case 1:
                  if (Engine.languageNames.length > 1) {
                     GameCanvas.setSelectedIndexImpl(stream.readInt());
                  }

                  GameCanvas.setSoundEnabled(stream.readBoolean());
                  setSpeed(stream.readInt());
                  needsReload = stream.readBoolean();
                  break;
               case 2:
                  Flags.doneBits = stream.readLong();
                  Flags.seenBits = stream.readLong();
                  Flags.shownBits = stream.readLong();
                  unlockedLow = stream.readLong();
                  unlockedHigh = stream.readLong();
                  break;
               default:
                  break;
            }

            stream.close();
            input.close();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Reports the leading marker of a slot: clearSave writes false there, and saves write true. A
    * slot 0 record that is present sets hasPendingScreen even when its marker is false.
    */
   public static boolean peekSave(int slot) {
      try {
         ByteArrayInputStream input;
         if ((input = Engine.readRecord(slot)) == null) {
            return false;
         }

         if (slot == 0) {
            GameCanvas.hasPendingScreen = true;
         }

         DataInputStream stream = new DataInputStream(input);
         boolean valid = stream.readBoolean();
         stream.close();
         input.close();
         Util.collectGarbage();
         return valid;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Overwrites slot 0 with only a false marker, so peekSave reports it as empty.
    */
   public static void clearSave() {
      GameCanvas.hasSaveData = false;

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         stream.writeBoolean(false);
         Engine.writeRecord(0, buffer);
         stream.close();
         buffer.close();
      } catch (Exception e) {
      }
   }

   /**
    * Steps to the next living unit, wrapping from 29 to 0. It needs at least one living unit, or
    * the loop never ends; prevUnitIndex below works the same way backwards.
    */
   public static int nextUnitIndex(int index) {
      do {
         if (++index >= 30) {
            index = 0;
         }
      } while (units[index] == null || !units[index].exists() || units[index].isDead());

      return index;
   }

   public static int prevUnitIndex(int index) {
      do {
         if (--index < 0) {
            index = 29;
         }
      } while (units[index] == null || !units[index].exists() || units[index].isDead());

      return index;
   }

   /**
    * Adds an actor type to the queue. Duplicates and a full queue are dropped.
    */
   private static void queueEvent(int event) {
      if (event == -1) {
         pendingCount = -1;
      }

      // Once -1 has been queued, further events are not stored, because a full refresh covers
      // them.
      if (pendingCount != -1) {
         for (int i = 0; i < pendingEvents.length; i++) {
            if (pendingEvents[i] == -1) {
               pendingEvents[i] = event;
               pendingCount++;
               break;
            } else if (pendingEvents[i] == event) {
               break;
            }
         }
      }
   }

   /**
    * Runs queued refreshes by walking every registered actor. An actor is handled for each queued
    * event equal to its type or to -100; in full-refresh mode (-1) each actor is handled once. The
    * queue is emptied afterwards.
    */
   private static void processEvents() {
      if (pendingCount != 0) {
         for (int actorIndex = 0; actorIndex < actors.length; actorIndex++) {
            Actor currentActor = actors[actorIndex];
            if (currentActor == null) {
               continue;
            }

            for (int eventIndex = 0; eventIndex < pendingCount || pendingCount == -1 && eventIndex == 0; eventIndex++) {
               if (pendingCount != -1 && pendingEvents[eventIndex] != currentActor.getType() && pendingEvents[eventIndex] != -100) {
                  continue;
               }

               // A full refresh or event -100 also sets the block at x 44 to 46, y 5 to 6: cell
               // code 3 while ability 8 is held without flag 19, and 0 otherwise.
               if (pendingCount == -1 || pendingEvents[eventIndex] == -100) {
                  if (hasAbility(8) && !isFlagSet(19)) {
                     for (int x = 44; x <= 46; x++) {
                        for (int y = 5; y <= 6; y++) {
                           grid[x][y] = 3;
                        }
                     }
                  } else {
                     for (int x = 44; x <= 46; x++) {
                        for (int y = 5; y <= 6; y++) {
                           grid[x][y] = 0;
                        }
                     }
                  }
               }

               switch (currentActor.getType()) {
                  // Type 1 follows progress 10: from 0 up it marks three cells under itself, at 0
                  // it gets a marker popup, and at 1000 it goes inactive and drops the marker.
                  case 1: {
                     currentActor.setActive(true);
                     int storageCapacity = getProgressLevel(10);
                     if (storageCapacity >= 0) {
                        grid[currentActor.tileX][currentActor.tileY + 1] = 2;
                        grid[currentActor.tileX + 1][currentActor.tileY + 1] = 2;
                        grid[currentActor.tileX - 1][currentActor.tileY + 1] = 2;
                        if (storageCapacity == 0) {
                           if (!isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
                              setPopupAction(createActor(-14, currentActor.tileX, currentActor.tileY + 1, 8, 8), currentActor.getType());
                           }
                           break;
                        } else if (storageCapacity == 1000) {
                           currentActor.setActive(false);
                           if (isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
                              cancelPopup(currentActor.getType());
                           }
                        }
                     }
                     break;
                  }

                  case 2:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                     processResourceActor(currentActor);
                     break;

                  // Type 3 shows its overlay while stat 1 is above 0.
                  case 3:
                     currentActor.clearOverlays(null, null);
                     if (statValues[1] > 0) {
                        currentActor.addOverlay(769, -1);
                     }
                     break;

                  // Type 4 shows overlay 5377 once stat 0 reaches 50, and none below that.
                  case 4:
                     currentActor.removeOverlay(5377, -1);
                     currentActor.removeOverlay(5377, -1);
                     currentActor.removeOverlay(-1, -1);
                     currentActor.removeOverlay(-1, -1);
                     currentActor.removeOverlay(-1, -1);
                     if (statValues[0] < 400) {
                        if (statValues[0] >= 50) {
                           currentActor.addOverlay(5377, -1);
                        }
                     } else {
                        currentActor.addOverlay(5377, -1);
                     }
                     break;

                  case 6:
                     if (statValues[2] > 0) {
                        currentActor.addOverlay(522, -1);
                     } else {
                        currentActor.removeOverlay(522, -1);
                     }
                     break;

                  // Type 8 is inactive while stat 5 is 0 or less.
                  case 8:
                     if (hasNoWorkers()) {
                        currentActor.setActive(false);
                     } else {
                        currentActor.setActive(true);
                     }
                     break;

                  case 10:
                     if (isFlagSet(29)) {
                        currentActor.setActive(true);
                     } else {
                        currentActor.setActive(false);
                     }
                     break;

                  // Type 11 follows progress 5. Above 0 it marks a 5 by 3 block from x - 1 to x +
                  // 3 under itself and drops its marker; at 0 it gets a marker; and higher levels
                  // add more overlays.
                  case 11: {
                     currentActor.clearOverlays(null, null);
                     int progress = getProgressLevel(5);
                     if (progress > 0) {
                        int startX = currentActor.tileX;
                        int startY = currentActor.tileY + 1;

                        grid[startX + 3][startY] = 2;
                        grid[startX + 2][startY] = 2;
                        grid[startX + 1][startY] = 2;
                        grid[startX][startY] = 2;
                        grid[startX - 1][startY] = 2;

                        for (int offsetY = 1; offsetY < 3; offsetY++) {
                           for (int offsetX = -1; offsetX < 4; offsetX++) {
                              grid[startX + offsetX][startY + offsetY] = 2;
                           }
                        }

                        if (isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
                           cancelPopup(currentActor.getType());
                        }
                     }

                     if (progress == 0) {
                        if (!isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
                           setPopupAction(createActor(-14, currentActor.tileX, currentActor.tileY + 1, 8, 8), currentActor.getType());
                        }
                     } else if (progress == 1000) {
                        currentActor.addOverlay(2306, -1);
                        currentActor.addOverlay(2305, -1);
                        currentActor.addOverlay(2309, -1);
                     } else if (progress >= 700) {
                        currentActor.addOverlay(2306, -1);
                        currentActor.addOverlay(2305, -1);
                        currentActor.addOverlay(2309, -1);
                        currentActor.addOverlay(2310, -1);
                        currentActor.addOverlay(2312, -1);
                     } else if (progress >= 300) {
                        currentActor.addOverlay(2311, -1);
                        currentActor.addOverlay(2313, -1);
                     } else if (progress > 0) {
                        currentActor.addOverlay(2311, -1);
                        currentActor.addOverlay(2313, -1);
                     }
                     break;
                  }

                  // Type 13 first opens a 5 by 4 area, then closes cells and adds overlays for
                  // stat 6 tiers at 1, 8 and 16. For example, stat 6 at 10 gives two overlays and
                  // six closed cells, and at 0 the sprite is hidden.
                  case 13: {
                     currentActor.clearOverlays(null, null);

                     int baseX = currentActor.tileX;
                     int baseY = currentActor.tileY + 1;

                     for (int dx = -2; dx < 3; dx++) {
                        for (int dy = 0; dy <= 3; dy++) {
                           grid[baseX + dx][baseY - dy] = 0;
                        }
                     }

                     grid[baseX][baseY + 1] = 0;
                     grid[baseX + 3][baseY - 3] = 0;

                     if (statValues[6] >= 1) {
                        currentActor.sprite.setHidden(false);

                        if (statValues[6] >= 1) {
                           currentActor.addOverlay(1283, -1);
                           grid[baseX - 1][baseY] = 2;
                           grid[baseX - 2][baseY] = 2;
                        }

                        if (statValues[6] >= 8) {
                           currentActor.addOverlay(1282, -1);
                           grid[baseX][baseY - 1] = 2;
                           grid[baseX][baseY - 2] = 2;
                           grid[baseX - 1][baseY - 1] = 2;
                           grid[baseX - 1][baseY - 2] = 2;
                        }

                        if (statValues[6] >= 16) {
                           currentActor.addOverlay(1281, -1);
                           grid[baseX + 2][baseY - 3] = 2;
                           grid[baseX + 3][baseY - 3] = 2;
                        }
                     } else {
                        currentActor.sprite.setHidden(true);
                     }
                     break;
                  }

                  case 14:
                     currentActor.removeOverlay(3073, -1);
                     if (statValues[3] > 0) {
                        currentActor.addOverlay(3073, -1);
                     }
                     break;

                  case 20:
                     if (hasAbility(3)) {
                        currentActor.setActive(false);
                     } else {
                        currentActor.setActive(true);
                     }
                     break;

                  // Type 21 follows progress 8, and at 1000 it adds overlays by stat 4 while task
                  // 79 runs without task 43. For example, stat 4 at 650 is 65 percent, which
                  // passes five of the six tiers.
                  case 21: {
                     currentActor.setActive(true);

                     int level = getProgressLevel(8);

                     if (level == 0) {
                        if (!isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
                           setPopupAction(
                                 createActor(-14, currentActor.tileX, currentActor.tileY + 1, 8, 8),
                                 currentActor.getType()
                           );
                        }
                        break;
                     }

                     if (level == 1000) {
                        currentActor.setActive(false);

                        if (isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
                           cancelPopup(currentActor.getType());
                        }

                        currentActor.clearOverlays(null, null);

                        if (!Scheduler.hasTask(43) && Scheduler.hasTask(79)) {
                           int objectivePercent = getStat(4) * 100 / 1000;

                           if (objectivePercent >= 80) currentActor.addOverlay(-1, -1);
                           if (objectivePercent >= 60) currentActor.addOverlay(-1, -1);
                           if (objectivePercent >= 50) currentActor.addOverlay(-1, -1);
                           if (objectivePercent >= 30) currentActor.addOverlay(1026, -1);
                           if (objectivePercent >= 10) currentActor.addOverlay(-1, -1);
                           if (objectivePercent >= 0)  currentActor.addOverlay(1025, -1);
                        }
                     }
                     break;
                  }

                  // Type 23 shows overlay 2561 in every case, an extra one while progress 7 is
                  // between 1 and 699, and at 1000 one chosen by difficulty.
                  case 23: {
                     currentActor.clearOverlays(null, null);

                     int progress = getProgressLevel(7);

                     if (progress > 0 && progress < 700) {
                        currentActor.addOverlay(-1, -1);
                     }

                     currentActor.addOverlay(2561, -1);

                     if (progress == 1000) {
                        if (difficulty > 6000) {
                           currentActor.addOverlay(2563, -1);
                        } else if (difficulty < 4500) {
                           currentActor.addOverlay(2562, -1);
                        } else {
                           currentActor.addOverlay(2562, -1);
                        }
                     }

                     break;
                  }

                  // Type 28 follows progress 6. Rows 44 to 49 from column 25 are closed; columns
                  // 25 and 26 of rows 44 to 47 hold 4 once the level is full (still type 1 for
                  // placement), and some cells reopen.
                  case 28: {
                     currentActor.clearOverlays(null, null);

                     int level = getProgressLevel(6);

                     if (level == 1000) {
                        currentActor.setActive(true);
                     } else {
                        currentActor.setActive(false);
                        currentActor.addOverlay(4610, -1);
                        currentActor.addOverlay(4611, -1);
                     }

                     for (int r = 44; r < 50; r++) {
                        int cEnd = 25;
                        switch (r) {
                           case 44:
                           case 45:
                           case 46:
                              cEnd = 28;
                              break;
                           case 47:
                              cEnd = 29;
                              break;
                           case 48:
                              cEnd = 30;
                              break;
                           case 49:
                              cEnd = 30;
                              break;
                           default:
                              break;
                        }

                        for (int c = 25; c <= cEnd; c++) {
                           grid[r][c] = 2;
                        }
                     }

                     for (int r = 44; r < 48; r++) {
                        for (int c = 25; c <= 26; c++) {
                           if (level >= 1000) {
                              grid[r][c] = 4;
                           } else {
                              grid[r][c] = 2;
                           }
                        }
                     }

                     if (level >= 1000) {
                        grid[44][27] = 0;
                        grid[45][27] = 0;
                        grid[46][27] = 0;
                        grid[44][28] = 0;
                        grid[45][28] = 0;
                        grid[46][28] = 0;
                        grid[48][25] = 0;
                        grid[49][25] = 0;
                        break;
                     }

                     // Overlays are added for each level still unreached. For example, a level of
                     // 500 adds 4612, 4609 and 4614.
                     if (level < 800) {
                        currentActor.addOverlay(4612, -1);
                        currentActor.addOverlay(4609, -1);
                     }

                     if (level < 600) {
                        currentActor.addOverlay(4614, -1);
                     }

                     if (level < 400) {
                        currentActor.addOverlay(4613, -1);
                     }

                     if (level < 200) {
                        currentActor.addOverlay(4615, -1);
                     }
                     break;
                  }

                  default:
                     break;
               }
            }
         }

         // Clearing the queue after all actors also ends full-refresh mode.
         pendingCount = 0;
         for (int i = 0; i < pendingEvents.length; i++) {
            pendingEvents[i] = -1;
         }
      }
   }

   /**
    * Updates a resource actor of type 2 or 15 to 18 from progress entries 0 to 4 in that order. A
    * negative level drops its marker; above 0 it closes five cells under itself; 0 shows a marker;
    * and the tiers at 300, 700 and 1000 choose overlays.
    */
   private static void processResourceActor(Actor currentActor) {
      currentActor.clearOverlays(null, null);
      short progressLevel = -1;

      switch (currentActor.getType()) {
         case 2:
            progressLevel = progressLevels[0];
            break;
         case 15:
            progressLevel = progressLevels[1];
            break;
         case 16:
            progressLevel = progressLevels[2];
            break;
         case 17:
            progressLevel = progressLevels[3];
            break;
         case 18:
            progressLevel = progressLevels[4];
            break;
         default:
            break;
      }

      if (progressLevel < 0 && isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
         cancelPopup(currentActor.getType());
      }

      if (progressLevel > 0) {
         int startX = currentActor.tileX;
         int startY = currentActor.tileY + 1;

         grid[startX][startY] = 2;
         grid[startX - 1][startY] = 2;
         grid[startX - 1][startY + 1] = 2;
         grid[startX][startY + 1] = 2;
         grid[startX + 1][startY + 1] = 2;

         if (isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
            cancelPopup(currentActor.getType());
         }
      }

      if (progressLevel == 0) {
         if (!isPopupActive(-14, currentActor.tileX, currentActor.tileY + 1)) {
            setPopupAction(
                  createActor(-14, currentActor.tileX, currentActor.tileY + 1, 8, 8),
                  currentActor.getType()
            );
         }
      } else if (progressLevel == 1000) {
         currentActor.addOverlay(2306, -1);
         currentActor.addOverlay(2305, -1);
      } else if (progressLevel >= 700) {
         currentActor.addOverlay(2307, -1);
         currentActor.addOverlay(2306, -1);
         currentActor.addOverlay(2305, -1);
      } else if (progressLevel >= 300) {
         currentActor.addOverlay(2308, -1);
      } else if (progressLevel > 0) {
         currentActor.addOverlay(2308, -1);
      }
   }

   /**
    * Speed 2 halves the period to 3 minutes, and any other speed uses 6.
    */
   public static void setSpeed(int speed) {
      speedMultiplier = speed;
      switch (speed) {
         case 1:
            minutesPerTick = 6;
            break;
         case 2:
            minutesPerTick = 3;
            break;
         default:
            minutesPerTick = 6;
      }
   }

   /**
    * Five slots plus five for each full category: 5, 10, up to 30.
    */
   public static int getUnitCap() {
      return 5 + 5 * countFullStats();
   }

   public static int countFullStats() {
      int count = 0;

      for (int i = 0; i <= 4; ++i) {
         if (progressLevels[i] == 1000) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Counts categories 0 to 4 that are not at -1.
    */
   public static int countNonNegStats() {
      int count = 0;

      for (int i = 0; i <= 4; ++i) {
         if (progressLevels[i] >= 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Opens one locked category, chosen uniformly. The number of -1 entries is 5 minus
    * countNonNegStats, so with one opened the pick runs from 0 to 3 over the four still locked.
    */
   private static void randomizeOne() {
      int chosen = Util.range(0, 4 - countNonNegStats());
      int idx = 0;

      for (int i = 0; i <= 4; ++i) {
         if (progressLevels[i] == -1) {
            if (idx == chosen) {
               setProgressLevel(i, 0);
               return;
            }

            ++idx;
         }
      }
   }

   /**
    * Acts only once the population reaches the cap. With one category open and full, or three open
    * and full, it opens two more. With all five full and 30 units it raises Flags 67. For example,
    * one full category and 10 units leaves three open, so nothing more happens until two more
    * fill.
    */
   public static void checkRankUp() {
      if (unitCount >= 5 + 5 * countFullStats()) {
         int full = countFullStats();
         int nonNeg = countNonNegStats();
         if (full == 1 && nonNeg == 1) {
            randomizeOne();
            randomizeOne();
         } else if (full == 3 && nonNeg == 3) {
            randomizeOne();
            randomizeOne();
         } else if (full == 5 && nonNeg == 5 && unitCount == 30) {
            Flags.set(67);
         }
      }
   }

   public static void recountUnits() {
      unitCount = countUnits(false, true);
      updateStatusText();
   }

   /**
    * countAll includes dead units, includeChildren adds each litter, and the result is capped at
    * 30.
    */
   private static short countUnits(boolean countAll, boolean includeChildren) {
      short count = 0;

      for (int i = 0; i < 30; ++i) {
         if (units[i] != null && units[i].exists() && (countAll || !countAll && !units[i].isDead())) {
            ++count;
            if (includeChildren) {
               count = (short) (count + units[i].getLitterSize());
            }
         }
      }

      if (count > 30) {
         count = 30;
      }

      return count;
   }

   /**
    * Counts living grown units.
    */
   public static short countBusyUnits() {
      short count = 0;

      for (int i = 0; i < 30; ++i) {
         if (units[i] != null && units[i].exists() && !units[i].isDead() && units[i].isGrown()) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Crossing up through 1000 sets flag 16.
    */
   public static void onStatChanged(int before, int after) {
      if (before < 1000 && after >= 1000) {
         setFlag(16, -1, false);
      }
   }

   /**
    * The lowest cost among unowned upgrades, or -1 when all are owned. Once ability 1 (cost 1) is
    * owned, the next is 2 from row 0, if that row is still unowned.
    */
   private static int getNextUpgradeCost() {
      int nextCost = 99999;

      for (int i = 0; i < upgradeTable.length; ++i) {
         if (!hasAbility(i) && upgradeTable[i][0] < nextCost) {
            nextCost = upgradeTable[i][0];
         }
      }

      return nextCost < 99999 ? nextCost : -1;
   }

   /**
    * True while stat 5 is 0 or less.
    */
   public static boolean hasNoWorkers() {
      return getStat(5) <= 0;
   }

   /**
    * Slot of the given unit by identity, or -1.
    */
   public static int indexOfUnit(Unit target) {
      if (units != null) {
         for (int i = 0; i < 30; ++i) {
            if (units[i] == target) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Checks whether the population can go on, leaving out skipUnit so a caller can test the effect
    * of losing it. Side 0 units count as children and, when carrying a litter, also as parents;
    * other sides count as parents.
    */
   public static boolean checkExtinct(Unit skipUnit) {
      int activeParents = 0;
      int activeChildren = 0;
      int grownCount = 0;

      for (int i = 0; i < 30; ++i) {
         if (units[i] != null && units[i].exists() && !units[i].isDead() && units[i] != skipUnit) {
            if (units[i].getSide() == 0) {
               ++activeChildren;
               if (units[i].getLitterSize() > 0) {
                  ++activeParents;
               }
            } else {
               ++activeParents;
            }

            if (units[i].isGrown()) {
               ++grownCount;
            }
         }
      }

      // playState 1 means no one is left, 2 means one of the two groups is gone, and 3 means
      // nobody is grown.
      if (activeParents == 0 && activeChildren == 0) {
         playState = 1;
         return true;
      } else if (activeParents == 0 || activeChildren == 0) {
         playState = 2;
         return true;
      } else if (grownCount == 0) {
         playState = 3;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Non-forced sounds play only when the cooldown is -1, and then start a 3-second cooldown. tick
    * counts it down only while Flags 82 is set. Forced sounds ignore the cooldown and do not start
    * it.
    */
   public static void playSound(int soundId, boolean force) {
      if (!force) {
         if (cooldownTimer == -1L) {
            GameCanvas.playSound(soundId);
            cooldownTimer = 3000L;
         }
      } else {
         GameCanvas.playSound(soundId);
      }
   }

   /**
    * Outside a dialog, a type-1 cell in the scanned row also requests sound 20; sound 1 is forced
    * either way.
    */
   public static void refreshMenu() {
      if (!Dialog.active) {
         if (hasBlockedTileOnScreen()) {
            playSound(20, false);
         }

         playSound(1, true);
      } else {
         playSound(1, true);
      }
   }

   /**
    * Scans one grid row across the visible columns: the row under a point 30 pixels above the
    * bottom of the screen, plus one.
    */
   private static boolean hasBlockedTileOnScreen() {
      int startX = Util.toColumn(0);
      int endX = Util.toColumn(Util.screenWidth());
      int startY = Util.toRow(Util.screenHeight() - 30) + 1;

      for (int x = startX; x < endX; ++x) {
         if (isCellType(x, startY, 1)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Allocates twenty popup rows of four slots and six inactive marker slots.
    */
   private static void initPopups() {
      popupValues = new int[20][4];
      popupTimers = new long[20][4];
      popupActors = new Actor[20];
      overlayActors = new Actor[6];
      overlayActive = new boolean[6];

      for (int i = 0; i < 6; ++i) {
         overlayActive[i] = false;
      }
   }

   /**
    * Starts a floating number on popup row 4, bound to the first pooled actor of type 4. Without
    * such an actor nothing is shown.
    */
   public static void showPopup(int value, int code) {
      if (popupActors[4] == null) {
         int count = ActorPool.size();
         Actor candidate = ActorPool.first();

         for (int i = 0; i < count; ++i) {
            if (candidate != null && candidate.getType() == 4) {
               popupActors[4] = candidate;
               i = count;
            } else {
               candidate = ActorPool.next();
            }
         }
      }

      // The first empty slot is used; if all four are busy, the existing comment below applies.
      if (popupActors[4] != null) {
         popupActors[4].markDirty();
         int popupIndex;

         for (popupIndex = 0; popupIndex < 4 && popupValues[4][popupIndex] != 0; ++popupIndex) {
         }

         // every slot is in use: reuse the one with the smallest timer
         if (popupIndex == 4) {
            long shortest = 1000L;
            int i = 4;

            while (--i >= 0) {
               if (popupTimers[4][i] < shortest) {
                  shortest = popupTimers[4][i];
                  popupIndex = i;
               }
            }
         }

         popupValues[4][popupIndex] = value;
         popupTimers[4][popupIndex] = 0L;
      }
   }

   /**
    * Type -11 moves the single menu marker, created once with sprite 6, and returns 0. Type -14
    * takes the first inactive marker slot, or slot 0 when all six are busy, and returns its index.
    * Any other type returns -1.
    */
   public static int createActor(int type, int x, int y, int w, int h) {
      if (type == -11) {
         if (menuActor == null) {
            menuActor = Actor.create(0, -11);
            menuActor.category = -11;
            menuActor.drawOrder = 0;
            menuActor.sprite = Sprite.load(6);
            menuActor.setMode(0);
            menuActor.prepare();
            menuActor.sprite.start();
         }

         menuActor.setOffset(w, h);
         menuActor.setTile(x, y);
         return 0;
      } else if (type == -14) {
         int index;
         for (index = 0; index < 6 && overlayActive[index]; ++index) {
         }

         if (index >= 6) {
            index = 0;
         }

         if (overlayActors[index] == null) {
            overlayActors[index] = Actor.create(0, -14);
            overlayActors[index].category = -14;
            overlayActors[index].sprite = Sprite.load(7);
            overlayActors[index].setMode(0);
            overlayActors[index].prepare();
            overlayActors[index].sprite.start();
         }

         overlayActors[index].setOffset(w, h);
         overlayActors[index].setTile(x, y);
         overlayActive[index] = true;
         return index;
      } else {
         return -1;
      }
   }

   /**
    * Tile (-2, -2) parks the menu marker off the map.
    */
   public static void clearDialog() {
      if (menuActor != null) {
         menuActor.setTile(-2, -2);
      }
   }

   public static Actor getMenuActor() {
      return menuActor;
   }

   /**
    * Matches an active marker whose tile is (x, y - 1).
    */
   private static boolean isPopupActive(int type, int x, int y) {
      --y;

      for (int i = 0; i < 6; ++i) {
         if (overlayActors[i] != null && overlayActive[i] && overlayActors[i].tileX == x && overlayActors[i].tileY == y) {
            return true;
         }
      }

      return false;
   }

   public static void resetAfterLevel() {
      GameScreen.clearMarkers();
      menuActor = null;
   }

   /**
    * Stores the owner's actor type in the marker's params, which is what cancelPopup matches on.
    */
   private static void setPopupAction(int index, int action) {
      if (overlayActors[index] != null) {
         overlayActors[index].params = new short[1];
         overlayActors[index].params[0] = (short) action;
      }
   }

   /**
    * Each matching marker's sprite is passed to GameScreen.clipToSprite while still at its old
    * tile, then the marker is parked and freed.
    */
   private static void cancelPopup(int ownerType) {
      for (int i = 0; i < overlayActors.length; ++i) {
         if (overlayActors[i] != null && overlayActors[i].getType() == -14 && overlayActors[i].params != null && overlayActors[i].params[0] == ownerType) {
            GameScreen.clipToSprite(overlayActors[i].sprite);
            overlayActors[i].setTile(-2, -2);
            overlayActive[i] = false;
         }
      }
   }

   /**
    * The menu marker is hit-tested first, then the active markers in slot order; null means
    * nothing was hit.
    */
   public static Actor findActorAt(int type, int x, int y, int clicked) {
      if (menuActor != null && menuActor.intersects(type, x, y, clicked) == 1) {
         return menuActor;
      } else {
         for (int i = 0; i < overlayActors.length; ++i) {
            if (overlayActors[i] != null && overlayActive[i] && overlayActors[i].intersects(type, x, y, clicked) == 1) {
               return overlayActors[i];
            }
         }

         return null;
      }
   }

   /**
    * Clamps to 3500..7000 and sets flag 26 at the top. It always queues event 23 so type 23 actors
    * redraw for the new value.
    */
   private static void setDifficulty(int value) {
      difficulty = value;
      if (value < 3500) {
         difficulty = 3500;
      }

      if (difficulty > 7000) {
         difficulty = 7000;
      }

      if (difficulty == 7000) {
         setFlag(26, -1, false);
      }

      queueEvent(23);
   }

   public static int getDifficulty() {
      return difficulty;
   }

   public static void addDifficulty(int diff) {
      setDifficulty(difficulty + diff);
   }

   /**
    * Counts flag ids 0 to 30 that are unset, unlocked and have spawn entries, then picks one of
    * them uniformly. With none it returns 162. For example, if ids 2, 9 and 27 qualify and the
    * roll is 2, id 9 yields 143, 144 or 145.
    */
   public static int pickUnitSprite() {
      int validCount = 0;

      for (int idx = 0; idx < 31; ++idx) {
         if (!isFlagSet(idx) && isUnlocked(idx) && spawnTable[idx] != null && spawnTable[idx].length > 0) {
            ++validCount;
         }
      }

      if (validCount == 0) {
         return 162;
      }

      int pickIdx = Util.range(1, validCount);
      int current = 0;

      for (int idx = 0; idx < 31; ++idx) {
         if (!isFlagSet(idx) && isUnlocked(idx) && spawnTable[idx] != null && spawnTable[idx].length > 0 && ++current >= pickIdx) {
            // Id 2 uses sub-list 0 before ability 2, sub-list 1 while progress 0 is 0, and
            // sub-list 2 after that.
            if (idx == 2) {
               if (!hasAbility(2)) {
                  return pickRandomEntry(spawnTable[idx][0]);
               }

               if (progressLevels[0] == 0) {
                  return pickRandomEntry(spawnTable[idx][1]);
               }

               return pickRandomEntry(spawnTable[idx][2]);
            }

            // Id 29 uses sub-list 0 before flag 12, sub-list 1 while there are fewer than 30
            // units, and sub-list 2 at 30.
            if (idx == 29) {
               if (!isFlagSet(12)) {
                  return pickRandomEntry(spawnTable[idx][0]);
               }

               if (unitCount < 30) {
                  return pickRandomEntry(spawnTable[idx][1]);
               }

               return pickRandomEntry(spawnTable[idx][2]);
            }

            return pickRandomEntry(spawnTable[idx][0]);
         }
      }

      return 136;
   }

   /**
    * Any entry of the list with equal weight.
    */
   private static int pickRandomEntry(short[] entries) {
      return entries[Util.range(0, entries.length - 1)];
   }

   /**
    * Tier of an actor type code; -1 means none, either for codes not listed or when their
    * condition is not met.
    */
   public static int getCodeTier(int code) {
      if (code != -1) {
         switch (code) {
            case -50:
            case 28:
               return 1;
            case -14:
               if (progressLevels[10] == 0) {
                  return 1;
               }
               break;
            case 2:
               if (progressLevels[0] != -1) {
                  return 1;
               }
               break;
            case 3:
               return 0;
            case 6:
               if (isFlagSet(4)) {
                  return 0;
               }
               break;
            case 11:
               if (progressLevels[5] != -1) {
                  return 1;
               }
               break;
            case 14:
               if (isFlagSet(11)) {
                  return 0;
               }
               break;
            case 15:
               if (progressLevels[1] != -1) {
                  return 1;
               }
               break;
            case 16:
               if (progressLevels[2] != -1) {
                  return 1;
               }
               break;
            case 17:
               if (progressLevels[3] != -1) {
                  return 1;
               }
               break;
            case 18:
               if (progressLevels[4] != -1) {
                  return 1;
               }
               break;
            case 19:
            case 24:
            case 25:
            case 26:
            case 27:
               return 3;
            case 20:
               return 2;
            case 21:
               if (Scheduler.hasTask(79)) {
                  return 0;
               }
               break;
            case 22:
               return 1;
            case 23:
               if (hasAbility(7)) {
                  return 1;
               }
               break;
            default:
               break;
         }
      }

      return -1;
   }

   /**
    * True when any unit slot holds a unit whose getName equals name.
    */
   public static boolean hasUnitNamed(String name) {
      for (int i = 0; i < 30; ++i) {
         if (units != null && units[i] != null && name.equals(units[i].getName())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Plays effect id once where setTile(tileX, tileY) and setOffset(offsetX, offsetY) put it:
    * animation |id| of sheet 22 (-2 drop, -4 over a type-1 cell, -17 - n carried object n). A
    * finished effect of the same id is reused.
    */
   public static void spawnEffect(int id, int tileX, int tileY, int offsetX, int offsetY) {
      // An effect that is still animating is passed over, so overlapping plays of one id each get
      // their own actor.
      Actor effect = ActorPool.first();
      while (effect != null && (effect.getType() != id || effect.sprite.isAnimating())) {
         effect = ActorPool.next();
      }

      // Only a newly made actor is loaded and prepared; a reused one keeps its sprite and is just
      // restarted and moved.
      if (effect == null) {
         (effect = Actor.create(0, id)).sprite = Sprite.load(22);
         effect.setMode(Math.abs(id));
         effect.prepare();
      }

      effect.sprite.start();
      effect.setTile(tileX, tileY);
      effect.setOffset(offsetX, offsetY);
   }
}
