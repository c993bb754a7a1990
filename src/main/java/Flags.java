/**
 * The numbered entries 0-82 and what they open: the tutorial and the other sequences of
 * GameCanvas.scriptCommands, the rank-up, event and game-over screens.
 *
 * An entry is set once (set), and an entry that has a sequence plays it once: update plays the
 * lowest entry that is set and has not played, one sequence at a time. Entry n (0 to 24) has the
 * message text 259 + n; its sequence is the part of scriptCommands that shows that text (see
 * step), or for the entries whose text no command shows, that message alone. Entry 0 is the
 * tutorial, which startNewGame sets.
 */
final class Flags {
   /**
    * The saved entry words (record 2). Entry id has two bits in word id / 32 (doneBits holds
    * entries 0-31, seenBits 32-63, shownBits 64-95): bit 2 * (id % 32) is set, the bit above it
    * is set once its sequence has played.
    */
   public static long doneBits;
   public static long seenBits;
   public static long shownBits;

   /**
    * Latched by refreshWorld when no viable population is left; tick then calls showGameOver.
    */
   public static boolean extinct;

   /**
    * The first full level raises it; tick then calls set(41), which opens the rank-up screen.
    */
   public static boolean rankUpPending;

   /**
    * While it holds, tick calls set(20), which opens the event screen (entry 20's sequence).
    * Nothing in the code raises it.
    */
   public static boolean eventPending;

   /**
    * refreshWorld writes -1 here when it raises rankUpPending; nothing in the code reads a time
    * from it.
    */
   public static long eventTimer = -1;

   /**
    * Read by tick, which then replaces the units' sounds by sound 20; nothing in the code sets it.
    */
   public static boolean eventsBlocked;

   /**
    * The stage: the entry whose message the running sequence showed last, 2 while the player's
    * turn keeps the cursor in minColumn..maxColumn by minRow..maxRow, -1 when no sequence runs.
    */
   public static int currentId = -1;

   /**
    * True while a sequence moves the camera: GameScreen letterboxes the view and ignores keys.
    */
   public static boolean cinematic;

   /**
    * Where GameScreen's arrows point: 0 unit 0, 1 the tutorial target (GameState.getMenuActor),
    * -1 nowhere.
    */
   public static int pointerTarget = -1;

   public static int minRow;
   public static int maxRow;
   public static int minColumn;
   public static int maxColumn;

   /**
    * True during the player's turn in a rectangle that locks the camera: cursor moves do not
    * scroll it.
    */
   public static boolean cameraLocked;

   private static final int NONE = 0;
   private static final int MESSAGE = 1;
   private static final int CAMERA = 2;
   private static final int TIME = 3;
   private static final int TURN = 4;

   /** The entry whose sequence runs, -1 for none. */
   private static int running = -1;
   /** The next command of the running sequence, or -1 for a message that no command shows. */
   private static int next;
   private static int waitFor = NONE;
   private static long timeLeft;
   /** The running sequence ends once the command it waits for is done. */
   private static boolean lastCommand;
   /** The entry whose message the running sequence showed last. */
   private static int messageId = -1;
   /** 1: a game over has latched; 2: its message is up, and the next showGameOver leaves play. */
   private static int over;

   /**
    * Sets entry id. With rankUpPending, 41 opens the rank-up screen: it grants unlock 2, whose
    * message (text 338) is what the player sees, the same unlock refreshWorld expects a full level
    * 0 to have brought. With eventPending, 20 opens the event screen: entry 20's sequence plays
    * (again).
    */
   static void set(int id) {
      if (!isSet(id)) {
         setBits(id, 1);
      }

      if (id == 41 && rankUpPending) {
         rankUpPending = false;
         GameState.enableFlag(2);
      }

      if (id == 20 && eventPending) {
         eventPending = false;
         setBits(id, 1);
      }
   }

   static boolean isSet(int id) {
      return (bits(id) & 1) != 0;
   }

   /**
    * Clears entry id, so that set(id) sets it and plays its sequence again.
    */
   static void start(int id) {
      setBits(id, 0);
   }

   /**
    * Stops the running sequence and lets no entry set so far play its sequence: resetFlags sets
    * the tutorial's entries and then calls reset(false), so a new game without tutorial starts with
    * none playing. With newGame, the pending screens are cleared as well.
    */
   static void reset(boolean newGame) {
      stop();
      doneBits |= (doneBits & 0x5555555555555555L) << 1;
      seenBits |= (seenBits & 0x5555555555555555L) << 1;
      shownBits |= (shownBits & 0x5555555555555555L) << 1;
      if (newGame) {
         release();
      }
   }

   /**
    * Sets (and counts as played) or clears every entry.
    */
   static void setAll(boolean on) {
      doneBits = seenBits = shownBits = on ? -1L : 0L;
   }

   /**
    * Runs the sequence that plays, or starts the next one.
    */
   static void update(long elapsed) {
      if (running == -1) {
         for (int id = 0; id <= 24; ++id) {
            if (bits(id) == 1) {
               play(id);
               break;
            }
         }
      }

      while (running != -1) {
         switch (waitFor) {
            case MESSAGE:
               if (Dialog.isActive()) {
                  return;
               }
               break;
            case CAMERA:
               if (Engine.scrollTimeLeft() >= 0) {
                  return;
               }
               break;
            case TIME:
               if ((timeLeft -= elapsed) > 0) {
                  return;
               }
               break;
            case TURN:
               // The arrows lead to unit 0, and to the target while unit 0 is carried.
               if (pointerTarget != -1) {
                  pointerTarget = GameScreen.action == 2 && GameScreen.selectedUnit == 0 ? 1 : 0;
               }
               return;
            default:
               break;
         }

         waitFor = NONE;
         cinematic = false;
         elapsed = 0;
         if (lastCommand || next >= GameCanvas.scriptCommands.length) {
            end();
            return;
         }

         step();
      }
   }

   /**
    * The entry whose sequence runs (0: the tutorial), -1 when none does. GameScreen takes the drop
    * of unit 0 on a flag-1 tile as the tutorial's goal (complete) only while it is 0. GameCanvas
    * does not save while it is 67; entries above 24 have no sequence, so it never is.
    */
   static int current() {
      return running;
   }

   static boolean isShowing() {
      return running != -1;
   }

   /**
    * True while the tutorial runs: help, the unit overlay and its soft key are unavailable, and
    * GameScreen shows the tutorial's markers.
    */
   static boolean isActive() {
      return running == 0;
   }

   /**
    * During the player's turn the selected unit stays selected when it is down.
    */
   static boolean allowsDownUnits() {
      return waitFor == TURN;
   }

   /**
    * The player has dropped unit 0 on a flag-1 tile: the player's turn is over.
    */
   static void complete() {
      if (waitFor == TURN) {
         waitFor = NONE;
         currentId = messageId;
         cameraLocked = false;
      }
   }

   /**
    * The game-over screen. The first call latches GameState's game over (only while entry 10 is
    * set): render shows text 131 and tick then saves. The next call shows text 131 as a message
    * (style 3: no in-game menu), and tick calls again only once the player has closed it: that
    * call leaves play for the main menu with restartRequested, which clears the save.
    */
   static void showGameOver() {
      if (over == 0) {
         GameState.setGameOver(true);
         over = GameState.isGameOver() ? 1 : 0;
      } else if (over == 1 && !GameState.isGameOver()) {
         Dialog.show(131, 0, -1, 3, 4, 0);
         over = 2;
      } else if (over == 2) {
         GameCanvas.restartRequested = true;
         GameCanvas.resumeGame();
      }
   }

   /**
    * Forgets the running sequence and the pending screens when the game is released.
    */
   static void release() {
      stop();
      extinct = false;
      rankUpPending = false;
      eventPending = false;
      eventTimer = -1;
      eventsBlocked = false;
      over = 0;
   }

   /**
    * The two bits of entry id: 1 set, 2 played.
    */
   private static int bits(int id) {
      return (int) (word(id) >> 2 * (id & 31)) & 3;
   }

   private static long word(int id) {
      return id < 32 ? doneBits : id < 64 ? seenBits : shownBits;
   }

   private static void setBits(int id, int value) {
      long w = word(id) & ~(3L << 2 * (id & 31)) | (long) value << 2 * (id & 31);
      if (id < 32) {
         doneBits = w;
      } else if (id < 64) {
         seenBits = w;
      } else {
         shownBits = w;
      }
   }

   /**
    * Starts entry id's sequence: from the command that shows text 259 + id, or from the start of
    * its block (the commands after the previous last command) when no other message comes before
    * it there. With no such command the sequence is that message alone, shown as the script shows
    * its messages (style 2, mode 4).
    */
   private static void play(int id) {
      setBits(id, 3);
      running = id;
      lastCommand = false;
      next = -1;
      short[][] script = GameCanvas.scriptCommands;
      for (int i = 0; i < script.length && next == -1; ++i) {
         if (script[i][0] >> 8 == 4 && script[i][1] == 259 + id) {
            next = i;
            while (next > 0 && (script[next - 1][0] & 255) == 0 && script[next - 1][0] >> 8 != 4) {
               --next;
            }

            if (next > 0 && (script[next - 1][0] & 255) == 0) {
               next = i;
            }
         }
      }

      if (next == -1) {
         showMessage(259 + id, 2, 4);
         lastCommand = true;
      }
   }

   /**
    * Runs the command at next. A command is {opcode << 8 | last, values...}; last = 1 ends the
    * sequence after it. A tile is given as x << 8 | y; -1 is where the camera is (op 0), -2 the
    * tutorial target. The opcodes read:
    * <ul>
    * <li>0 {from, to, s}: the camera jumps to from unless it is -1 and glides to to in s seconds
    * (to -1: it stays s seconds), a cinematic the sequence waits for.
    * <li>1 {tile, x, y, unit}: the camera jumps to tile and the cursor to screen point (x, y);
    * unit -1 hides the arrows, unit 0 is put on tile, idle, and the arrows point at it.
    * <li>2 {minColumn, maxColumn, minRow, maxRow, lock}: the player's turn in that rectangle, the
    * camera locked when lock is 1.
    * <li>3: {} the player's turn, until unit 0 is dropped on a flag-1 tile (complete); {k, s}
    * with k &lt; 0 a pause of s seconds.
    * <li>4 {text, style, mode}: a message (Dialog.show), waited for until the player closes it. It
    * is entry text - 259's message; before the message of another entry that has played, the
    * sequence ends.
    * <li>6 {tile}: the camera jumps to tile.
    * <li>8 {tile, type}: GameState.createActor(type) on tile (-11 is the tutorial target; it makes
    * no other type the script names); tile -1 takes the target off the map (clearDialog).
    * <li>10 {target}: pointerTarget.
    * <li>11 {tile, id, offsetX, offsetY}: GameState.spawnEffect.
    * <li>12 {id, silent}: unlock id (GameState.setFlag), whose message is waited for like op 4's.
    * <li>14 {unit, offset}: the unit's behaviour (Unit.setTarget).
    * </ul>
    * Nothing in the code shows what opcodes 5, 7, 9, 13 and 15 do; they are passed over.
    */
   private static void step() {
      short[] c = GameCanvas.scriptCommands[next++];
      lastCommand = (c[0] & 255) == 1;
      switch (c[0] >> 8) {
         case 0:
            cinematic = true;
            if (c[1] != -1) {
               cameraTo(c[1], 0);
            }

            if (c[2] == -1) {
               waitFor = TIME;
               timeLeft = c[3] * 1000L;
            } else {
               cameraTo(c[2], c[3] * 1000L);
               waitFor = CAMERA;
            }
            break;
         case 1:
            cameraTo(c[1], 0);
            GameScreen.moveCursor(c[2], c[3]);
            pointerTarget = c[4];
            if (c[4] == 0) {
               // A pending delay keeps tick from handing unit 0 a task: it waits there for the
               // player, who lifts it (GameScreen clears the delay then).
               GameState.units[0].moveTo(c[1] >> 8, c[1] & 255);
               GameState.units[0].resetTask();
               GameState.units[0].delay = 0;
            }
            break;
         case 2:
            minColumn = c[1];
            maxColumn = c[2];
            minRow = c[3];
            maxRow = c[4];
            cameraLocked = c[5] == 1;
            currentId = 2;
            waitFor = TURN;
            break;
         case 3:
            if (c.length == 1) {
               waitFor = TURN;
            } else if (c[1] < 0) {
               waitFor = TIME;
               timeLeft = c.length > 2 ? c[2] * 1000L : 0L;
            }
            break;
         case 4:
            int id = c[1] - 259;
            if (id != running && bits(id) == 3) {
               end();
               return;
            }

            setBits(id, 3);
            showMessage(c[1], c[2], c[3]);
            break;
         case 6:
            cameraTo(c[1], 0);
            break;
         case 8:
            if (c[1] == -1) {
               GameState.clearDialog();
            } else {
               GameState.createActor(c[2], c[1] >> 8, c[1] & 255, 8, 8);
            }
            break;
         case 10:
            pointerTarget = c[1];
            break;
         case 11:
            GameState.spawnEffect(c[2], c[1] >> 8, c[1] & 255, c[3], c[4]);
            break;
         case 12:
            GameState.setFlag(c[1], -1, c[2] == 1);
            waitFor = MESSAGE;
            break;
         case 14:
            GameState.units[c[1]].setTarget(c[2]);
            break;
         default:
            break;
      }
   }

   private static void showMessage(int text, int style, int mode) {
      Dialog.show(text, 0, -1, style, mode, 0);
      messageId = currentId = text - 259;
      waitFor = MESSAGE;
   }

   /**
    * Centres the camera on tile (x << 8 | y), or on the tutorial target for -2, in ms.
    */
   private static void cameraTo(int tile, long ms) {
      if (tile == -2) {
         Actor target = GameState.getMenuActor();
         if (target != null) {
            GameScreen.scrollCameraToTile(target.tileX, target.tileY, ms);
         }
      } else if (tile >= 0) {
         GameScreen.scrollCameraToTile(tile >> 8, tile & 255, ms);
      }
   }

   /**
    * Ends the running sequence. The end of the tutorial takes its target and arrows away and
    * leaves the game as a new game without tutorial starts (GameState.resetFlags): the tutorial's
    * entries set, entry 10 among them, which allows saving.
    */
   private static void end() {
      int id = running;
      stop();
      if (id == 0) {
         GameState.clearDialog();
         GameState.resetAfterLevel();
         GameState.resetFlags();
      }
   }

   private static void stop() {
      running = -1;
      waitFor = NONE;
      cinematic = false;
      cameraLocked = false;
      pointerTarget = -1;
      currentId = -1;
      messageId = -1;
   }
}
