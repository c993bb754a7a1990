import javax.microedition.lcdui.Graphics;

/**
 * The in-play dialogs: the messages (tutorial texts, unlock messages) and the upgrade offer, a
 * list of at most five upgrades.
 *
 * Dialogs wait in a queue of eight. show puts one at the end; update, which GameScreen calls only
 * in map mode and outside cinematics, puts the first one up. While one is up (active), the world
 * stands still and every key goes to handleInput, which closes it. The text is laid out with
 * GameCanvas's list (layout 2, which GameScreen.initialize selects), and the options of a list
 * with GameCanvas's page 24 (showCustomList, moveSelection, drawOptions, resetCustomList).
 */
final class Dialog {
   /**
    * True while a dialog is up.
    */
   public static boolean active;

   /**
    * The option under the list cursor, counted from 0; GameCanvas.moveSelection moves it with the
    * cursor.
    */
   public static int selection;

   private static int count;
   private static int[] texts = new int[8];
   private static int[] icons = new int[8];
   private static int[] styles = new int[8];
   private static int[] modes = new int[8];
   private static short[][] items = new short[8][5];
   private static int[] itemCounts = new int[8];

   /**
    * Height of the text box of a dialog over the map (not mode 4), set by layOut.
    */
   private static int textHeight;

   /**
    * Queues a dialog showing text textId and returns its handle for addItem, or -2 when all eight
    * places are taken. icon is the index of the GameCanvas.icons image drawn in its corner, 0 for
    * none. style is what style() reports (3 hides the right soft key), mode what getMode() reports:
    * 4 covers the whole screen, and the map is not drawn under modes 1 and 4. No caller gives a or
    * param another value than -1 and 0, and nothing shows what they change, so they are not read.
    */
   static int show(int textId, int icon, int a, int style, int mode, int param) {
      if (count == texts.length) {
         return -2;
      }

      texts[count] = textId;
      icons[count] = icon;
      styles[count] = style;
      modes[count] = mode;
      itemCounts[count] = 0;
      return count++;
   }

   /**
    * Adds option textId to the dialog; a dialog with options is a list. At most five.
    */
   static void addItem(int handle, int textId) {
      items[handle][itemCounts[handle]++] = (short) textId;
   }

   static int getMode() {
      return modes[0];
   }

   /**
    * A message can be closed with the left soft key; a list only by choosing an option.
    */
   static boolean canSkip() {
      return itemCounts[0] == 0;
   }

   static int style() {
      return styles[0];
   }

   /**
    * Whether a dialog of this mode is up or waiting; runWaveEvent makes no offer while messages
    * (mode 4) wait.
    */
   static boolean isShown(int mode) {
      for (int i = 0; i < count; ++i) {
         if (modes[i] == mode) {
            return true;
         }
      }

      return false;
   }

   /**
    * Whether a dialog is up or waiting.
    */
   static boolean isActive() {
      return count > 0;
   }

   /**
    * Puts the first waiting dialog up. The elapsed time is not needed: a dialog stays until the
    * player closes it.
    */
   static void update(long elapsed) {
      if (!active && count > 0) {
         active = true;
         layOut();
         GameCanvas.setSoftkeys(13, 22);
      }
   }

   /**
    * Takes every key while a dialog is up. Up and down move a list's cursor, or scroll a long
    * text. Select (4) chooses: it closes the dialog, and choosing an option of the upgrade offer
    * buys that upgrade. The left soft key (5) closes a message. The right soft key (6) opens the
    * in-game menu, as in play, unless style 3 hides it; back in play, rebuild lays the dialog out
    * again.
    */
   static void handleInput(int dx, int dy, int action) {
      if (itemCounts[0] > 0) {
         GameCanvas.moveSelection(dx, dy);
      } else {
         GameCanvas.scrollBy(dx, dy);
      }

      if (action == 4 || action == 5 && canSkip()) {
         if (action == 4 && itemCounts[0] > 0) {
            // The options are upgrade names (upgradeTable column 1).
            for (int i = 0; i < GameState.upgradeTable.length; ++i) {
               if (GameState.upgradeTable[i][1] == items[0][selection]) {
                  GameState.applyUpgrade(i);
               }
            }
         }

         close();
      } else if (action == 6 && style() != 3) {
         GameCanvas.startNewGame();
      }
   }

   /**
    * Mode 4 covers the screen like the text page before a new game; other modes draw a box over
    * the map, with the options under the text.
    */
   static void draw(Graphics g) {
      int top = 0;
      int optionsHeight = optionsHeight();
      if (modes[0] == 4) {
         GameCanvas.drawScreen(g);
      } else {
         top = (Util.screenHeight() - 30 - textHeight - optionsHeight) / 2;
         GameCanvas.drawPanel(g, 0, top, Util.screenWidth(), textHeight + optionsHeight);
         GameCanvas.drawList(g, 0, top);
      }

      if (itemCounts[0] > 0) {
         GameCanvas.drawOptions(g, top + textHeight, 114, optionsHeight);
      }

      g.setClip(0, 0, Util.screenWidth(), Util.screenHeight());
      if (icons[0] > 0 && GameCanvas.icons[icons[0]] != null) {
         g.drawImage(GameCanvas.icons[icons[0]], 3, top + 3, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Lays the dialog that is up out again. The menu pages share GameCanvas's list, so this runs
    * whenever play is entered again.
    */
   static void rebuild() {
      if (active) {
         layOut();
      }
   }

   /**
    * Drops every dialog, the one up included.
    */
   static void clear() {
      if (count > 0 && itemCounts[0] > 0) {
         GameCanvas.resetCustomList();
      }

      count = 0;
      active = false;
   }

   private static void layOut() {
      GameCanvas.configureLayout(2);
      int[] text = new int[]{texts[0]};
      if (modes[0] == 4) {
         GameCanvas.setListItems(text, 126, 133, 126, 133, 1);
      } else {
         // Layout 2 pads the text 5 px left and right, and the box 16 px in height.
         textHeight = Engine.lineCount(texts[0], Util.screenWidth() - 10) * Engine.lineHeight + 16;
         int maxHeight = Util.screenHeight() - 30 - optionsHeight();
         if (textHeight > maxHeight) {
            textHeight = maxHeight;
         }

         GameCanvas.setListItems(text, Util.screenWidth(), textHeight, Util.screenWidth(), textHeight, 1);
      }

      if (itemCounts[0] > 0) {
         short[] options = new short[itemCounts[0]];
         System.arraycopy(items[0], 0, options, 0, options.length);
         GameCanvas.resetCustomList();
         GameCanvas.showCustomList(options);
         selection = 0;
      }

      // one key delivery per press, as in the unit overlay
      GameCanvas.setMenuMode(2);
   }

   /**
    * Rows of the options as drawOptions draws them (lines of 104 px, 114 less 5 + 5, plus 2) and
    * 4 px of margin, which drawOptions splits above and below them.
    */
   private static int optionsHeight() {
      int height = itemCounts[0] > 0 ? 4 : 0;
      for (int i = 0; i < itemCounts[0]; ++i) {
         height += Engine.lineCount(items[0][i], 104) * Engine.lineHeight + 2;
      }

      return height;
   }

   private static void close() {
      if (itemCounts[0] > 0) {
         GameCanvas.resetCustomList();
      }

      --count;
      for (int i = 0; i < count; ++i) {
         texts[i] = texts[i + 1];
         icons[i] = icons[i + 1];
         styles[i] = styles[i + 1];
         modes[i] = modes[i + 1];
         itemCounts[i] = itemCounts[i + 1];
         short[] first = items[i];
         items[i] = items[i + 1];
         items[i + 1] = first;
      }

      active = false;
      GameCanvas.setMenuMode(0);
      GameCanvas.setSoftkeys(13, 22);
   }
}
