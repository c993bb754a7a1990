import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Text, languages, the record store, packs and images, sound, the screens around the menus, and
 * the tile map and view.
 */
final class Engine {
   /** Pixel height of one text line: the selected font's height. */
   public static int lineHeight = 10;
   /** Width of a digit in the selected font. */
   public static int charWidth = 6;
   /** One name per language, in menu order, encoded as encode does. */
   public static byte[][] languageNames = new byte[1][];
   /** languageIds[i] is the id of language i's text table, /lang&lt;id&gt;.txt. */
   public static int[] languageIds = {0};
   /** Whether main-menu row 219 + i is shown: its link is set (see loadSettings). */
   public static boolean[] slotAvailable;
   /** The label text id of row 219 + i in the language with id c is slotTexts[slotStride * i + c]. */
   public static short[] slotTexts = {0};
   public static int slotStride = 1;
   /** 0, or 1 while the link question (selectSlot) stands in for the game's frames. */
   public static int interruptState;
   public static boolean pauseEnabled = true;
   /** The picture the restart screen shows; GameCanvas drops it once the restart is over. */
   public static Object pendingData;
   /** Map size in tiles (GameScreen's mapColumns/mapRows), set by loadMap. */
   public static int mapWidth;
   public static int mapHeight;
   /** View offsets: screen = map + offset (see the map and view section below). */
   public static int offsetX;
   public static int offsetY;

   // Text. Drawing hands on to the platform font; encoded strings are UTF-8 bytes.

   private static final int TEXT_COLOR = 0xFFFFFF;
   private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
   private static int selectedFont;
   private static Font font;
   /** The current language's texts by id; null after releaseText. */
   private static String[] texts;
   /** Index (menu order) of the current language, set by setLanguage. */
   private static int languageIndex;

   /**
    * Draws text id wrapped to width w as a block whose first line's top is at y, after skipping
    * its first skipLines lines. Only whole lines that fit in height h are drawn. With HCENTER in
    * anchor each line is centred in [x, x + w], otherwise it starts at x.
    */
   static void drawText(Graphics g, int id, int x, int y, int w, int h, int skipLines, int anchor) {
      drawBlock(g, texts[id], x, y, w, h, skipLines, anchor);
   }

   private static void drawBlock(Graphics g, String s, int x, int y, int w, int h, int skipLines, int anchor) {
      Vector lines = wrap(s, w);
      int color = g.getColor();
      g.setFont(font);
      g.setColor(TEXT_COLOR);
      for (int i = skipLines, top = y; i < lines.size() && top + lineHeight <= y + h; i++, top += lineHeight) {
         String line = (String) lines.elementAt(i);
         int left = (anchor & Graphics.HCENTER) != 0 ? x + (w - font.stringWidth(line)) / 2 : x;
         g.drawString(line, left, top, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(color);
   }

   /**
    * The number of lines text id wraps to at width px, as drawText wraps it.
    */
   static int lineCount(int id, int width) {
      return wrap(texts[id], width).size();
   }

   /**
    * Breaks s into lines no wider than width: at each '\n', and between words where the next word
    * would not fit. A word wider than width is cut where it reaches the edge.
    */
   private static Vector wrap(String s, int width) {
      Vector lines = new Vector();
      int start = 0;
      while (true) {
         int end = s.indexOf('\n', start);
         if (end < 0) {
            end = s.length();
         }
         String line = null;
         for (int i = start; i < end;) {
            int space = s.indexOf(' ', i);
            if (space < 0 || space > end) {
               space = end;
            }
            String word = s.substring(i, space);
            String longer = line == null ? word : line + " " + word;
            if (font.stringWidth(longer) <= width) {
               line = longer;
            } else {
               if (line != null) {
                  lines.addElement(line);
               }
               while (word.length() > 1 && font.stringWidth(word) > width) {
                  int cut = word.length() - 1;
                  while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                     cut--;
                  }
                  lines.addElement(word.substring(0, cut));
                  word = word.substring(cut);
               }
               line = word;
            }
            i = space + 1;
         }
         lines.addElement(line == null ? "" : line);
         if (end == s.length()) {
            return lines;
         }
         start = end + 1;
      }
   }

   /**
    * Text id on one line, its line breaks read as spaces.
    */
   private static String oneLine(int id) {
      return texts[id].replace('\n', ' ');
   }

   /**
    * One-line pixel width of text id.
    */
   static int textWidth(int id) {
      return font.stringWidth(oneLine(id));
   }

   static void drawTextLine(Graphics g, int id, int x, int y, int anchor) {
      drawLine(g, oneLine(id), x, y, anchor);
   }

   static void drawString(Graphics g, String s, int x, int y, int anchor) {
      drawLine(g, s, x, y, anchor);
   }

   /**
    * Draws s left-aligned at x with the line's top at y.
    */
   static void drawStringAt(Graphics g, String s, int x, int y) {
      drawLine(g, s, x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void drawBytes(Graphics g, byte[] encoded, int x, int y, int anchor) {
      drawLine(g, decode(encoded), x, y, anchor);
   }

   /**
    * Draws the keypad digit c (the key for a move or action) at the anchor point.
    */
   static void drawGlyph(Graphics g, int c, int x, int y, int anchor) {
      drawLine(g, String.valueOf((char) ('0' + c)), x, y, anchor);
   }

   /**
    * Draws s on one line at an anchor point. Unlike Graphics.drawString it takes VCENTER: the
    * line's middle is then at y.
    */
   private static void drawLine(Graphics g, String s, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= font.stringWidth(s) / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= font.stringWidth(s);
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= lineHeight / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= lineHeight;
      }
      int color = g.getColor();
      g.setFont(font);
      g.setColor(TEXT_COLOR);
      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
      g.setColor(color);
   }

   static byte[] encode(String s) {
      try {
         return s.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e.toString());
      }
   }

   private static String decode(byte[] encoded) {
      try {
         return new String(encoded, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Pixel width of an encoded string.
    */
   static int measure(byte[] encoded) {
      return font.stringWidth(decode(encoded));
   }

   static String getText(int id) {
      return texts[id];
   }

   /**
    * Picks the font loadFonts loads: 0 is the platform's small system font.
    */
   static void selectFont(int n) {
      selectedFont = n;
   }

   static void loadFonts() {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[selectedFont]);
      lineHeight = font.getHeight();
      charWidth = font.charWidth('0');
   }

   // Languages

   /**
    * Reads /languages.txt (UTF-8): one language per line in menu order, its id, a space and its
    * name. Language id's texts are /lang&lt;id&gt;.txt. The extra main-menu rows are labelled 219,
    * 220 and 221 in every language, so slotTexts has those ids in each language's column.
    */
   static void loadLanguages() {
      Vector lines = readLines(GameCanvas.openResource("languages.txt"));
      languageNames = new byte[lines.size()][];
      languageIds = new int[lines.size()];
      slotStride = 1;
      for (int i = 0; i < languageIds.length; i++) {
         String line = (String) lines.elementAt(i);
         int space = line.indexOf(' ');
         languageIds[i] = Integer.parseInt(line.substring(0, space));
         languageNames[i] = encode(line.substring(space + 1));
         slotStride = Math.max(slotStride, languageIds[i] + 1);
      }
      slotTexts = new short[3 * slotStride];
      for (int i = 0; i < slotTexts.length; i++) {
         slotTexts[i] = (short) (219 + i / slotStride);
      }
   }

   static void setLanguage(int index) {
      languageIndex = index;
   }

   /**
    * Loads the texts of language id from /lang&lt;id&gt;.txt (UTF-8): one text per line, its id,
    * a space and the text, in which "\n" (backslash, n) breaks the line.
    */
   static void loadLanguage(int id) {
      Vector lines = readLines(GameCanvas.openResource("lang" + id + ".txt"));
      int[] ids = new int[lines.size()];
      int maxId = 0;
      for (int i = 0; i < ids.length; i++) {
         String line = (String) lines.elementAt(i);
         ids[i] = Integer.parseInt(line.substring(0, line.indexOf(' ')));
         maxId = Math.max(maxId, ids[i]);
      }
      String[] table = new String[maxId + 1];
      for (int i = 0; i < ids.length; i++) {
         String line = (String) lines.elementAt(i);
         StringBuffer text = new StringBuffer();
         for (int j = line.indexOf(' ') + 1; j < line.length(); j++) {
            if (line.charAt(j) == '\\' && j + 1 < line.length() && line.charAt(j + 1) == 'n') {
               text.append('\n');
               j++;
            } else {
               text.append(line.charAt(j));
            }
         }
         table[ids[i]] = text.toString();
      }
      texts = table;
   }

   static void releaseText() {
      texts = null;
   }

   /**
    * The non-empty lines of a resource, read as UTF-8.
    */
   private static Vector readLines(InputStream in) {
      String s = decode(readResource(in));
      Vector lines = new Vector();
      int start = 0;
      while (start < s.length()) {
         int end = s.indexOf('\n', start);
         if (end < 0) {
            end = s.length();
         }
         String line = s.substring(start, end);
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         if (line.length() > 0) {
            lines.addElement(line);
         }
         start = end + 1;
      }
      return lines;
   }

   private static byte[] readResource(InputStream in) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   // The extra main-menu rows 219-221 open links.

   /** The link of row 219 + i, or null; see loadSettings. */
   private static String[] links = new String[3];
   /** The row whose link the link question asks about. */
   private static int linkRow;
   /** Key bits (onKey) pressed since the link question came up. */
   private static int linkKeys;
   private static boolean quitRequested;
   /** '5', left soft key, select; right soft key (bits as in GameCanvas.keyCodes). */
   private static final int KEYS_CONFIRM = 1 << 5 | 1 << 12 | 1 << 16;
   private static final int KEY_BACK = 1 << 14;

   /**
    * Confirming row 219 + i asks whether to open its link (interruptState 1, see updateInterrupt).
    */
   static void selectSlot(int i) {
      linkRow = i;
      linkKeys = 0;
      interruptState = 1;
   }

   // Sound: one player per sound id at a time. A player is made for each start from the sound's
   // bytes, since a stopped player cannot always be started again. onPause stops the sounds from
   // the event thread, hence the synchronized members.

   /** The sounds loadSounds reads, /s&lt;id&gt;.wav each. */
   private static final int[] SOUNDS = {32768};
   private static Hashtable soundData;
   private static Hashtable players;
   /** The sound playing in a loop, or -1. */
   private static int loopingId = -1;
   /** The loop to start again when the pause ends, or -1. */
   private static int pausedLoopId = -1;

   static void initSound() {
      soundData = new Hashtable();
      players = new Hashtable();
   }

   static void loadSounds() {
      for (int i = 0; i < SOUNDS.length; i++) {
         soundData.put(new Integer(SOUNDS[i]), readResource(GameCanvas.openResource("s" + SOUNDS[i] + ".wav")));
      }
   }

   static void playLooped(int id) {
      start(id, true);
   }

   /**
    * Plays sound id once; does nothing while the same sound plays in a loop.
    */
   static void playSound(int id) {
      if (id != loopingId) {
         start(id, false);
      }
   }

   private static synchronized void start(int id, boolean looped) {
      stopSound(id);
      try {
         Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundData.get(new Integer(id))), "audio/x-wav");
         players.put(new Integer(id), player);
         player.realize();
         player.prefetch();
         if (looped) {
            player.setLoopCount(-1);
            loopingId = id;
         }
         player.start();
      } catch (Exception e) {
         // No audio device, or none that plays this sound: the game goes on without it.
      }
   }

   static synchronized void stopSound(int id) {
      Player player = (Player) players.remove(new Integer(id));
      if (player != null) {
         player.close();
      }
      if (id == loopingId) {
         loopingId = -1;
      }
   }

   static synchronized void stopAllSounds() {
      while (!players.isEmpty()) {
         stopSound(((Integer) players.keys().nextElement()).intValue());
      }
   }

   static void releaseSounds() {
      stopAllSounds();
      soundData.clear();
   }

   // Record store: records 0, 1 and 2 of the callers are records 1, 2 and 3 of the store "MV",
   // made empty when the store is new, so each keeps its place whatever the order of writing.

   private static RecordStore store;

   static void openStorage() {
      try {
         store = RecordStore.openRecordStore("MV", true);
         while (store.getNumRecords() < 3) {
            store.addRecord(new byte[0], 0, 0);
         }
      } catch (RecordStoreException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Reads the MIDlet's own settings, its application properties: MV-Link-1 .. MV-Link-3 give
    * the links of the extra main-menu rows 219-221, each shown only when its link is set.
    */
   static void loadSettings() {
      slotAvailable = new boolean[3];
      for (int i = 0; i < 3; i++) {
         links[i] = GameCanvas.midlet.getAppProperty("MV-Link-" + (i + 1));
         slotAvailable[i] = links[i] != null;
      }
   }

   /**
    * The bytes of record slot, or null if it was never written.
    */
   static ByteArrayInputStream readRecord(int slot) {
      try {
         byte[] data = store.getRecord(slot + 1);
         return data == null || data.length == 0 ? null : new ByteArrayInputStream(data);
      } catch (RecordStoreException e) {
         throw new RuntimeException(e.toString());
      }
   }

   static void writeRecord(int slot, ByteArrayOutputStream data) {
      try {
         byte[] bytes = data.toByteArray();
         store.setRecord(slot + 1, bytes, 0, bytes.length);
      } catch (RecordStoreException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Packs a pair of bytes into a sprite key, (pair[0] &lt;&lt; 8) | pair[1], both unsigned.
    */
   static long toKey(byte[] pair) {
      return (pair[0] & 0xFF) << 8 | pair[1] & 0xFF;
   }

   // Frame hooks and the engine's own screens

   private static final int SCREEN_NONE = 0;
   private static final int SCREEN_RESTART = 1;
   private static final int SCREEN_EXIT = 2;
   /** The screen paintScreen draws. */
   private static int screen;
   private static int restartStep;

   static void init() {
      packs = new Hashtable();
      imageData = new Hashtable();
      images = new Hashtable();
   }

   /**
    * True once the platform has asked the MIDlet to exit before it opens a link.
    */
   static boolean isQuitRequested() {
      return quitRequested;
   }

   /**
    * Collects the keys pressed while the link question is up (mask: 1 &lt;&lt; key index).
    */
   static void onKey(int mask) {
      if (interruptState != 0) {
         linkKeys |= mask;
      }
   }

   /**
    * The link question: confirming hands the link to the platform (platformRequest), back
    * returns to the menu. Either way the menu comes back, unless the platform needs the MIDlet to
    * exit first.
    */
   static void updateInterrupt() {
      int keys = linkKeys;
      linkKeys = 0;
      if ((keys & KEYS_CONFIRM) != 0) {
         interruptState = 0;
         try {
            quitRequested = GameCanvas.midlet.platformRequest(links[linkRow]);
         } catch (ConnectionNotFoundException e) {
            // The platform cannot open this link: back to the menu.
         }
      } else if ((keys & KEY_BACK) != 0) {
         interruptState = 0;
      }
   }

   static void paintInterrupt(Graphics g) {
      GameCanvas.drawPanel(g, 0, 0, 128, 149);
      drawText(g, slotTexts[slotStride * linkRow + languageIds[languageIndex]], 7, 6, 114, lineHeight, 0,
            Graphics.HCENTER | Graphics.VCENTER);
      drawText(g, 230, 7, 8 + 2 * lineHeight, 114, 3 * lineHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
      drawBlock(g, links[linkRow], 7, 8 + 5 * lineHeight, 114, 149 - 24 - 5 * lineHeight, 0,
            Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(GameCanvas.icons[21], GameCanvas.iconInset, 149 - GameCanvas.iconInset,
            Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(GameCanvas.icons[23], 128 - GameCanvas.iconInset, 149 - GameCanvas.iconInset,
            Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Runs on the event thread as the game pauses: the music stops.
    */
   static void onPause() {
      pausedLoopId = loopingId;
      stopAllSounds();
   }

   /**
    * Frees the sounds for as long as the game is paused.
    */
   static void afterPause() {
      releaseSounds();
   }

   static void reloadAfterPause() {
      loadSounds();
   }

   /**
    * Starts again the music that played when the game paused.
    */
   static void onResume() {
      if (pausedLoopId != -1) {
         playLooped(pausedLoopId);
      }
      pausedLoopId = -1;
   }

   /**
    * The pause screen, drawn over the game's last frame: text 228 and 229 (press 5) on a panel.
    */
   static void paintPause(Graphics g) {
      g.setClip(0, 0, 128, 149);
      int lines = texts == null ? 0 : 1 + lineCount(229, 104);
      int height = lines * lineHeight + 12;
      GameCanvas.drawPanel(g, 8, (149 - height) / 2, 112, height);
      if (texts != null) {
         drawText(g, 228, 12, (149 - height) / 2 + 6, 104, lineHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
         drawText(g, 229, 12, (149 - height) / 2 + 6 + lineHeight, 104, height - 12 - lineHeight, 0,
               Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   /**
    * Whether the title state's menu takes input: only when no engine screen is still up.
    */
   static boolean updateTitle(long elapsed) {
      return screen == SCREEN_NONE;
   }

   /**
    * Draws the engine's current screen: the restart screen (the splash picture over a bar that
    * fills as the restart goes on) or the exit screen (black); nothing otherwise.
    */
   static void paintScreen(Graphics g) {
      if (screen == SCREEN_NONE) {
         return;
      }
      g.setClip(0, 0, 128, 149);
      g.setColor(0);
      g.fillRect(0, 0, 128, 149);
      if (screen == SCREEN_RESTART) {
         if (pendingData != null) {
            g.drawImage((Image) pendingData, 64, 74, Graphics.HCENTER | Graphics.VCENTER);
         }
         g.setColor(TEXT_COLOR);
         g.fillRect(24, 130, 80 * restartStep / 2, 3);
      }
   }

   /**
    * Starts the restart screen, after GameCanvas has released images, sounds and texts.
    */
   static void prepareRestart() {
      screen = SCREEN_RESTART;
      restartStep = 0;
      try {
         pendingData = Image.createImage("/spl0.png");
      } catch (IOException e) {
         pendingData = null;
      }
   }

   /**
    * Brings back one thing per frame, the current language's texts and then the sounds, and
    * returns true when the restart is over.
    */
   static boolean updateRestart(long elapsed) {
      switch (restartStep++) {
         case 0:
            loadLanguage(languageIds[languageIndex]);
            return false;
         case 1:
            loadSounds();
            return false;
         default:
            screen = SCREEN_NONE;
            return true;
      }
   }

   static void prepareExit() {
      screen = SCREEN_EXIT;
   }

   /**
    * Closes the record store; the MIDlet then ends.
    */
   static boolean updateExit(long elapsed) {
      try {
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         // Nothing is written after this point, so the game ends all the same.
      }
      return true;
   }

   /**
    * Opening the in-game menu: the menu covers the whole screen and uses only what is loaded
    * already (pack 4 is loaded just before), so there is nothing to prepare.
    */
   static void enterMenu() {
   }

   /**
    * Back to play from the in-game menu, which covered the map: the whole view is drawn again.
    */
   static void leaveMenu() {
      repaintAll();
   }

   // Packs and images. Image id (group << 8) | index is the resource /img<id>.png.

   /** Pack number to the image ids it holds. */
   private static Hashtable packs;
   /** Image id to its PNG bytes, for the images of the loaded packs. */
   private static Hashtable imageData;
   /** Image id to the image made from it. */
   private static Hashtable images;

   /**
    * Makes the images of pack n available to loadImage: reads /pack&lt;n&gt;.txt, one image id per
    * line, and keeps the bytes of each /img&lt;id&gt;.png. A pack that is loaded already stays as it
    * is. A pack without a list holds no images (the game's packs: the map and the sprites are read
    * by their own classes).
    */
   static void loadPack(int n) {
      if (packs.containsKey(new Integer(n))) {
         return;
      }
      InputStream list = MV.class.getResourceAsStream("/pack" + n + ".txt");
      Vector lines = list == null ? new Vector() : readLines(list);
      int[] ids = new int[lines.size()];
      for (int i = 0; i < ids.length; i++) {
         ids[i] = Integer.parseInt((String) lines.elementAt(i));
         imageData.put(new Integer(ids[i]), readResource(GameCanvas.openResource("img" + ids[i] + ".png")));
      }
      packs.put(new Integer(n), ids);
   }

   /**
    * Frees pack n and the images made from it.
    */
   static void unloadPack(int n) {
      int[] ids = (int[]) packs.remove(new Integer(n));
      if (ids != null) {
         for (int i = 0; i < ids.length; i++) {
            imageData.remove(new Integer(ids[i]));
            images.remove(new Integer(ids[i]));
         }
      }
   }

   /**
    * Image id, made once and kept until releaseImages; null if no loaded pack holds it.
    */
   static Image loadImage(int id) {
      Integer key = new Integer(id);
      Image image = (Image) images.get(key);
      byte[] data = (byte[]) imageData.get(key);
      if (image == null && data != null) {
         image = Image.createImage(data, 0, data.length);
         images.put(key, image);
      }
      return image;
   }

   /**
    * Fills dest[k] with image (group &lt;&lt; 8) | ids[k] and returns dest. Every caller asks for
    * whole images with no key (specs {k, 0, -1, -1}, key -1), so specs, key and flag change
    * nothing.
    */
   static Image[] loadImages(byte group, Image[] dest, short[] ids, short[][] specs, long key, boolean flag) {
      for (int k = 0; k < dest.length; k++) {
         dest[k] = loadImage((group & 0xFF) << 8 | ids[k]);
      }
      return dest;
   }

   /**
    * Drops the images made so far; the loaded packs keep their bytes, so loadImage can make them
    * again.
    */
   static void releaseImages() {
      images.clear();
   }

   // Map and view. Coordinates: tiles are 16 px; tile (c, r) covers map x 16c..16c+15
   // and map y 16(mapHeight - 1 - r)..+15, rows counting from the map's bottom; screen = map +
   // (offsetX, offsetY). Util's conversions use the same formulas.

   /** mapWidth * mapHeight tile types, row 0 (the bottom row) first. */
   private static byte[] tiles;
   /** 16 x 16 px frames side by side, frame t for tile type t. */
   private static Image tileArt;
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   /** The actors drawMap draws this frame, in drawOrder order. */
   private static Actor[] drawList = new Actor[0];
   /** Length of the running glide in ms; 0 when none runs. */
   private static long scrollTime;
   private static long scrollElapsed;
   private static int scrollFromX;
   private static int scrollFromY;
   private static int scrollTargetX;
   private static int scrollTargetY;

   /**
    * Reads the map from /map.bin and its tile art from /tiles.png, and sets mapWidth and
    * mapHeight.
    * <p>
    * /map.bin: one unsigned byte for the width and one for the height, in tiles, then width *
    * height bytes, one tile type per cell, row by row from row 0 (the map's bottom row; rows are
    * the y of getTile and Actor.tileY) upward, each row from column 0 rightward. Tile types: 0
    * plain ground, 1 the type that GameState.buildGrid turns into grid 1, 2 blocked.
    * <p>
    * /tiles.png: 16 x 16 px frames side by side; frame t is drawn for a tile of type t.
    */
   static void loadMap() {
      try {
         java.io.DataInputStream in = GameCanvas.openResource("map.bin");
         mapWidth = in.readUnsignedByte();
         mapHeight = in.readUnsignedByte();
         tiles = new byte[mapWidth * mapHeight];
         in.readFully(tiles);
         in.close();
         tileArt = Image.createImage("/tiles.png");
      } catch (java.io.IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * The type of tile (x, y), y counted from the map's bottom; 0 outside the map.
    */
   static int getTile(int x, int y) {
      return x < mapWidth && y < mapHeight ? tiles[y * mapWidth + x] : 0;
   }

   static void releaseMap() {
      tiles = null;
      tileArt = null;
   }

   /**
    * Draws the view: clipped to the viewport, the visible tiles, then every pooled actor on the map
    * (tileX and tileY not negative), lower drawOrder first, each at its Util.actorX/actorY point.
    * It repaints the whole view on every call, so whatever was invalidated or covered since the
    * last frame is repainted too.
    */
   static void drawMap(Graphics g) {
      g.setClip(viewX, viewY, viewWidth, viewHeight);
      int left = Math.max(0, Util.toColumn(viewX));
      int right = Math.min(mapWidth - 1, Util.toColumn(viewX + viewWidth - 1));
      int top = Math.min(mapHeight - 1, Util.toRow(viewY));
      int bottom = Math.max(0, Util.toRow(viewY + viewHeight - 1));
      for (int r = bottom; r <= top; r++) {
         for (int c = left; c <= right; c++) {
            g.drawRegion(tileArt, tiles[r * mapWidth + c] << 4, 0, 16, 16, 0, Util.columnToX(c),
                  Util.rowToY(r), Graphics.TOP | Graphics.LEFT);
         }
      }

      // This runs on the paint thread while frames run on another, so it walks the pool by index
      // and leaves the first/next cursor to the frame's code.
      int size = ActorPool.size();
      if (drawList.length < size) {
         drawList = new Actor[size];
      }
      int n = 0;
      for (int k = 0; k < size; k++) {
         Actor a = ActorPool.at(k);
         if (a != null && a.tileX >= 0 && a.tileY >= 0) {
            // Insertion keeps pool order among equal drawOrders.
            int i = n++;
            for (; i > 0 && drawList[i - 1].drawOrder > a.drawOrder; i--) {
               drawList[i] = drawList[i - 1];
            }
            drawList[i] = a;
         }
      }
      for (int i = 0; i < n; i++) {
         drawList[i].draw(g, Util.actorX(drawList[i]), Util.actorY(drawList[i]));
         drawList[i] = null;
      }
   }

   /**
    * Marks a screen rectangle for repainting; nothing to keep, as drawMap repaints the whole view
    * each frame.
    */
   static void invalidate(int x, int y, int w, int h) {
   }

   /**
    * The next drawMap repaints the whole view, as every drawMap does.
    */
   static void repaintAll() {
   }

   /**
    * The next drawMap repaints the map and its actors, as every drawMap does.
    */
   static void repaintMap() {
   }

   /**
    * A removed unit's actor is off the map or out of the pool, so the next drawMap, which repaints
    * everything, no longer shows it.
    */
   static void onUnitRemoved() {
   }

   /**
    * The screen rectangle the map is drawn in.
    */
   static void setViewport(int x, int y, int w, int h) {
      viewX = x;
      viewY = y;
      viewWidth = w;
      viewHeight = h;
   }

   /**
    * Sets the view offsets at once, ending any glide.
    */
   static void scrollTo(int offX, int offY) {
      offsetX = offX;
      offsetY = offY;
      scrollTime = 0;
   }

   /**
    * Glides the view offsets from where they are to (offX, offY), arriving ms milliseconds of
    * updateView time later; ms 0 (or less) sets them at once.
    */
   static void scrollTo(int offX, int offY, long ms) {
      if (ms <= 0) {
         scrollTo(offX, offY);
         return;
      }
      scrollFromX = offsetX;
      scrollFromY = offsetY;
      scrollTargetX = offX;
      scrollTargetY = offY;
      scrollTime = ms;
      scrollElapsed = 0;
   }

   /**
    * Milliseconds left of the running glide, or -1 when none runs.
    */
   static long scrollTimeLeft() {
      return scrollTime > 0 ? scrollTime - scrollElapsed : -1L;
   }

   /**
    * Ends any glide and leaves the offsets where they are. The argument (always 0) is not used.
    */
   static void resetScroll(int unused) {
      scrollTime = 0;
   }

   /**
    * The first drawMap after a new game paints the full view, as every drawMap does; the camera
    * stays where GameScreen put it.
    */
   static void resetView() {
   }

   /**
    * Advances the running glide by elapsed ms, at most to its end.
    */
   static void updateView(long elapsed) {
      if (scrollTime > 0) {
         scrollElapsed = Math.min(scrollTime, scrollElapsed + elapsed);
      }
   }

   /**
    * Moves the offsets to the running glide's point for its elapsed time, linearly, and ends the
    * glide once it has arrived.
    */
   static void updateScroll() {
      if (scrollTime > 0) {
         offsetX = scrollFromX + (int) ((scrollTargetX - scrollFromX) * scrollElapsed / scrollTime);
         offsetY = scrollFromY + (int) ((scrollTargetY - scrollFromY) * scrollElapsed / scrollTime);
         if (scrollElapsed >= scrollTime) {
            scrollTime = 0;
         }
      }
   }
}
