/*
 * Drives one emulated MIDlet run through the Phone helper, with the tests in name order and each
 * one going on from the state the previous one left. The a-tests walk start-up, the options, help
 * and about pages, the digit sequences, pause and a restart. The b-tests call Engine directly for
 * text drawing, record slots and pack loading. The c-tests begin a game from the main menu, check
 * that its frames keep running and then exit. c1 needs the record written in b2, and c2 needs the
 * flags typed in a4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of Engine's menus, screens, texts, settings and sound as a player runs them, in one
 * MIDlet run (the tests run in name order and each goes on from where the previous one left the
 * game), then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
   /**
    * Compared after the alpha byte is masked off, so both constants are plain 24-bit RGB.
    */
   private static final int YELLOW = 0xFFDC00; // icons[12], the mark on the current choice
   private static final int TITLE = 0xC89632; // title half 17664

   @Test
   public void a1_startAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
      Phone.start();
      assertTrue("splash", Phone.waitFor(() -> GameCanvas.screenState == 1, 10000));
      assertTrue("language page", Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage == 0, 10000));
      assertEquals(2, Engine.languageNames.length);
      // DOWN then SELECT picks the second of the two language names; text 214 reading "Neues
      // Spiel" afterwards shows that this loaded the German texts.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SELECT);
      assertTrue("sound page", Phone.settled(() -> GameCanvas.currentPage == 1, 3000));
      assertEquals("Neues Spiel", Engine.getText(214));
      Phone.press(Phone.SELECT);
      assertTrue("restart screen", Phone.waitFor(() -> GameCanvas.screenState == 4, 3000));
      assertTrue("main menu", Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage == 2, 5000));
      Thread.sleep(300);
      // The pixel at (30, 20) only has the title colour once image 17664 has been painted, so the
      // sleep gives the canvas time to draw the menu.
      assertEquals(TITLE, rgb(shot(), 30, 20));
   }

   @Test
   public void a2_optionsSwitchSoundWithMarkAndLanguage() throws Exception {
      choose(102);
      choose(106);
      int markOn = markY();
      // From the sound option page, DOWN then SELECT takes the second choice, which switches sound
      // off and also writes it to record 1.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SELECT);
      assertFalse(GameCanvas.isSoundEnabled());
      // Record 1 is read in field order: the boolean and int before the sound flag are skipped, so
      // this depends on that layout.
      DataInputStream settings = new DataInputStream(Engine.readRecord(1));
      settings.readBoolean();
      settings.readInt();
      assertFalse(settings.readBoolean());
      assertEquals(3, GameCanvas.currentPage);
      choose(106);
      // markY returns the first row holding the yellow mark, so after the second choice is taken
      // the mark must sit lower than before.
      assertTrue("the mark moves to the current choice", markY() > markOn);
      Phone.press(Phone.SOFT_RIGHT);
      choose(217);
      assertEquals(5, GameCanvas.currentPage);
      // UP then SELECT on the language page (5) takes the first language, which returns to page 3
      // with English texts and selection 0.
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      assertTrue(Phone.settled(() -> GameCanvas.currentPage == 3, 3000));
      assertEquals(0, GameCanvas.selectedIndex);
      assertEquals("New game", Engine.getText(214));
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(2, GameCanvas.currentPage);
   }

   @Test
   public void a3_helpAndAboutTextsScrollAndBackReturns() throws Exception {
      choose(103);
      // Each pair is {option text id, page it opens}; every page must scroll down, come back pixel
      // for pixel, and return to page 6 on SOFT_RIGHT.
      int[][] pages = {{118, 19}, {122, 20}, {216, 7}};
      for (int[] p : pages) {
         choose(p[0]);
         assertEquals(p[1], GameCanvas.currentPage);
         int[] top = pixels(shot());
         Phone.press(Phone.DOWN);
         int[] scrolled = pixels(shot());
         assertFalse("page " + p[1] + " scrolls down", java.util.Arrays.equals(top, scrolled));
         Phone.press(Phone.UP);
         assertArrayEquals("and up again", top, pixels(shot()));
         Phone.press(Phone.SOFT_RIGHT);
         assertEquals(6, GameCanvas.currentPage);
      }
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(2, GameCanvas.currentPage);
   }

   @Test
   public void a4_digitSequencesOnTheMainMenuSetTheirFlags() throws Exception {
      type("84838484");
      // pendingFlags accumulates: the first sequence gives 1 and the second adds bit 1, giving 3.
      // c2 relies on these still being set.
      assertEquals(1, Phone.privateInt(GameCanvas.class, "pendingFlags"));
      type("61363848");
      assertEquals(3, Phone.privateInt(GameCanvas.class, "pendingFlags"));
   }

   @Test
   public void a5_pauseShowsThePauseScreenAndKey5Resumes() throws Exception {
      // pauseApp is called directly; both low bits of gameState being set marks the pause screen,
      // which ignores every key except '5'.
      GameCanvas.midlet.pauseApp();
      assertTrue(Phone.waitFor(() -> (Phone.privateInt(GameCanvas.class, "gameState") & 3) == 3, 3000));
      Thread.sleep(300);
      assertEquals("pause panel border", 0xE6B854, rgb(shot(), 8, 74));
      Phone.press(Phone.DOWN);
      assertEquals("other keys are ignored", 3, Phone.privateInt(GameCanvas.class, "gameState") & 3);
      Phone.press('5');
      assertTrue(Phone.settled(() -> Phone.privateInt(GameCanvas.class, "gameState") == 5, 3000));
      Thread.sleep(200);
      assertFalse(rgb(shot(), 8, 74) == 0xE6B854);
      assertEquals(2, GameCanvas.currentPage);
   }

   /**
    * The MIDlet's start runs again (state 0) over the same record store, with the in-memory
    * settings put back to their first-run values.
    */
   @Test
   public void a6_settingsSurviveARestart() throws Exception {
      // Each value is set away from what record 1 holds (sound on, language 1 whose text 214 was
      // German in a1). The assertions below can then pass only if start-up reloads them from the
      // store.
      GameCanvas.selectedIndex = -1;
      GameCanvas.setSoundEnabled(true);
      Engine.loadLanguage(1);
      // Setting screenState to 0 makes the running frame loop go through its start again, splash
      // included.
      GameCanvas.screenState = 0;
      assertTrue(Phone.waitFor(() -> GameCanvas.screenState == 1, 3000));
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 8, 10000));
      // Page 1 (sound) rather than page 0 shows that the stored language skips the language
      // question.
      assertEquals("no language question", 1, GameCanvas.currentPage);
      assertEquals(0, GameCanvas.selectedIndex);
      assertEquals("New game", Engine.getText(214));
      assertFalse(GameCanvas.isSoundEnabled());
      Phone.press(Phone.SELECT); // keeps sound off
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage == 2, 5000));
   }

   @Test
   public void b1_textWrapsSkipsLinesAndDrawsOnlyWholeLinesThatFit() throws Exception {
      int h = Engine.lineHeight;
      // Lines are counted at the same 100 px width that text() draws with. With h = 10 and 12
      // lines, the last ink must fall on y 110 to 119.
      int lines = Engine.lineCount(119, 100);
      assertTrue(lines > 7 && lines < 20);
      Image all = text(119, 0, 20 * h);
      assertEquals("nothing right of the box", -1, lastInk(all, 101, 128, 0, 20 * h)[0]);
      int last = lastInk(all, 0, 128, 0, 20 * h)[1];
      assertTrue("lineCount lines are drawn", last >= (lines - 1) * h && last < lines * h);
      assertTrue("line breaks", Engine.lineCount(119, 1000) >= 7);
      // Skipping 2 lines must move the third line of the full text up to the top, row for row.
      Image skipped = text(119, 2, 20 * h);
      for (int y = 0; y < h; y++) {
         assertArrayEquals(row(all, y + 2 * h), row(skipped, y));
      }
      // A height of two and a half lines allows only two whole lines: nothing from 2h down, but
      // ink in the second line.
      Image cut = text(119, 0, 2 * h + h / 2);
      assertEquals("two whole lines", -1, lastInk(cut, 0, 128, 2 * h, 20 * h)[0]);
      assertTrue(lastInk(cut, 0, 128, h, 2 * h)[0] >= 0);
   }

   @Test
   public void b2_recordNeverWrittenIsNullAndRecordsKeepTheirSlotInAnyOrder() throws Exception {
      assertNull(Engine.readRecord(2));
      assertNull(Engine.readRecord(0));
      Engine.writeRecord(2, bytes(2, 2, 2));
      Engine.writeRecord(0, bytes(0));
      assertArrayEquals(new byte[] {2, 2, 2}, read(2));
      assertArrayEquals(new byte[] {0}, read(0));
      // Slot 1 still holds the settings from a2 and a6: the boolean, int and boolean read there
      // come to six bytes.
      assertTrue(read(1).length > 3);
   }

   @Test
   public void b3_aPackLoadedTwiceIsLoadedOnce() throws Exception {
      // Pack 5 is already loaded by the title screen. Loading it again returns the same image, and
      // a single unload drops it even after two loads.
      Image title = Engine.loadImage(17664);
      assertNotNull(title);
      Engine.loadPack(5);
      assertSame(title, Engine.loadImage(17664));
      Engine.unloadPack(5);
      assertNull(Engine.loadImage(17664));
      Engine.loadPack(5);
      Engine.loadPack(5);
      assertNotNull(Engine.loadImage(17664));
      Engine.unloadPack(5);
      assertNull(Engine.loadImage(17664));
      // Reloads the pack so that the later menus still have their title image.
      Engine.loadPack(5);
   }

   @Test
   public void c1_loadingScreenShowsText115AndThePercentage() throws Exception {
      choose(214);
      // A game record now exists, so new game asks the tutorial question on page 21 instead of
      // starting at once.
      assertEquals("a game record exists (b2): the tutorial question", 21, GameCanvas.currentPage);
      choose(105);
      assertTrue(Phone.waitFor(() -> GameCanvas.screenState == 10, 3000));
      Thread.sleep(300);
      Image loading = shot();
      // The top bar is taken as rows 0 to 14 and the bottom bar as rows 134 to 148 of the 149 px
      // screen.
      assertTrue("text 115 in the top bar", lastInk(loading, 0, 128, 0, 15)[0] >= 0);
      assertTrue("percentage in the bottom bar", lastInk(loading, 0, 128, 134, 149)[0] >= 0);
      assertTrue(Phone.settled(() -> GameCanvas.screenState == 3, 20000));
   }

   /**
    * a4's digits are still typed, so the game c1 began from page 21 skipped resetFlags and plays the
    * tutorial, though the arrows' markers are made only for a game begun with it.
    */
   @Test
   public void c2_tutorialArrowsInAGameBegunFromPage21KeepTheFramesRunning() throws Exception {
      assertTrue(Flags.isActive());
      // Waits at most 60 × 250 ms = 15 s, pressing select through each dialog, until the tutorial
      // arrows have a target.
      for (int i = 0; i < 60 && Flags.pointerTarget == -1; i++) {
         if (Dialog.isActive()) {
            Phone.press(Phone.SELECT);
         }
         Thread.sleep(250);
      }
      assertTrue("the arrows point", Flags.pointerTarget != -1);
      Thread.sleep(500);
      // nextFrameTime changing shows that the frame loop keeps scheduling frames while the arrows
      // are shown.
      int frame = Phone.privateInt(GameCanvas.class, "nextFrameTime");
      assertTrue("the frames go on", Phone.waitFor(() -> Phone.privateInt(GameCanvas.class, "nextFrameTime") != frame, 2000));
   }

   @Test
   public void c3_exitWithConfirmationEndsTheMidlet() throws Exception {
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(Phone.settled(() -> GameCanvas.currentPage == 10, 3000));
      // Either exit text is accepted, because the game's saving decides which one the page lists.
      choose(100, 101); // 100 when the game saves, 101 otherwise
      Phone.press(Phone.SELECT);
      assertTrue(Phone.waitFor(() -> GameCanvas.screenState == 7, 3000));
      // screenState 7 is the exit, and gameState 0 means the frame loop has stopped.
      assertTrue("the frame loop ends", Phone.waitFor(() -> Phone.privateInt(GameCanvas.class, "gameState") == 0, 3000));
   }

   // helpers

   /**
    * Moves the menu cursor down to the option with text id (or the other id given) and confirms it.
    */
   private static void choose(int id, int... or) throws Exception {
      // Without a second id, other equals id, so the loop and the check below test one id twice.
      int other = or.length > 0 ? or[0] : id;
      // The private cursor indexes scriptOps, which holds the text id of the option under it;
      // after 12 presses without a match, the assertion fails.
      for (int i = 0; i < 12 && GameCanvas.scriptOps[Phone.privateInt(GameCanvas.class, "cursor")] != id
            && GameCanvas.scriptOps[Phone.privateInt(GameCanvas.class, "cursor")] != other; i++) {
         Phone.press(Phone.DOWN);
      }
      int at = GameCanvas.scriptOps[Phone.privateInt(GameCanvas.class, "cursor")];
      assertTrue("option " + id, at == id || at == other);
      Phone.press(Phone.SELECT);
   }

   private static void type(String digits) throws Exception {
      for (int i = 0; i < digits.length(); i++) {
         Phone.press(digits.charAt(i));
      }
   }

   private static Image shot() {
      // Paints on the test thread into a fresh 128 × 149 image, the canvas size that every pixel
      // helper here assumes.
      Image image = Image.createImage(128, 149);
      GameCanvas.instance.paint(image.getGraphics());
      return image;
   }

   private static int[] pixels(Image image) {
      int[] p = new int[128 * image.getHeight()];
      // The scan length is 128, so pixel (x, y) is at y * 128 + x; rgb and lastInk index it that
      // way.
      image.getRGB(p, 0, 128, 0, 0, 128, image.getHeight());
      return p;
   }

   private static int[] row(Image image, int y) {
      int[] p = new int[128];
      image.getRGB(p, 0, 128, 0, y, 128, 1);
      return p;
   }

   private static int rgb(Image image, int x, int y) {
      return pixels(image)[y * 128 + x] & 0xFFFFFF;
   }

   /**
    * The y of the mark (icons[12]) on the current page.
    */
   private static int markY() throws Exception {
      Thread.sleep(200);
      int[] p = pixels(shot());
      for (int i = 0; i < p.length; i++) {
         if ((p[i] & 0xFFFFFF) == YELLOW) {
            return i / 128;
         }
      }
      throw new AssertionError("no mark");
   }

   /**
    * Text id drawn white on black at (0, 0), 100 px wide, skip lines skipped, in height h.
    */
   private static Image text(int id, int skip, int h) {
      // The image is always 20 lines tall whatever h is, so any cut-off comes from drawText and
      // not from the image.
      Image image = Image.createImage(128, 20 * Engine.lineHeight);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 128, image.getHeight());
      Engine.drawText(g, id, 0, 0, 100, h, skip, Graphics.LEFT | Graphics.TOP);
      return image;
   }

   /**
    * {x, y} of the last pixel of white text in [x0, x1) x [y0, y1), or {-1, -1}. The text may be
    * antialiased; the backgrounds it is tested on have no red.
    */
   private static int[] lastInk(Image image, int x0, int x1, int y0, int y1) {
      int[] p = pixels(image);
      int[] found = {-1, -1};
      for (int y = y0; y < Math.min(y1, image.getHeight()); y++) {
         for (int x = x0; x < x1; x++) {
            // Only the red channel above 0x80 counts as ink. White and antialiased text pass, and
            // the backgrounds tested here have no red.
            if ((p[y * 128 + x] >> 16 & 0xFF) > 0x80) {
               found = new int[] {x, y};
            }
         }
      }
      return found;
   }

   private static ByteArrayOutputStream bytes(int... values) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int v : values) {
         out.write(v);
      }
      return out;
   }

   private static byte[] read(int slot) throws Exception {
      ByteArrayInputStream in = Engine.readRecord(slot);
      // For a ByteArrayInputStream, available() is the exact number of bytes left, so the whole
      // record fits in the array.
      byte[] data = new byte[in.available()];
      in.read(data);
      return data;
   }
}
