/*
 * Checks which link rows the main menu shows and what choosing one does, with the MIDlet started
 * on a JAD that sets two of its three link properties. A listener records every message text the
 * headless host raises, and handedOver searches that record, so a URL handed to the platform shows
 * up as a message. The test passes the language and sound pages, then collects the option under
 * the cursor over eight presses. It then picks link 3 twice: first declining its question with the
 * right soft key, then confirming with select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The main menu's link rows as a player uses them, with MV started on a JAD (links.jad) that sets
 * MV-Link-1 and MV-Link-3 but not MV-Link-2.
 */
public class LinkRowsTest {
   /** What the host was asked to show: the headless host reports platformRequest as a message. */
   private static final List<String> messages = new ArrayList<>();

   @Test
   public void setLinksShowRowsWhoseQuestionBackDeclinesAndConfirmHandsTheUrlOver() throws Exception {
      // Registered before Phone.start so that no message raised once the phone runs is missed; the
      // list is synchronized because handedOver reads it while the listener may be adding.
      org.microemu.app.ui.Message.addListener((level, title, text, throwable) -> {
         synchronized (messages) {
            messages.add(text);
         }
      });
      Phone.start("--propertiesjad", "src/test/resources/links.jad");
      assertTrue("language page", Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage == 0, 20000));
      Phone.press(Phone.SELECT);
      assertTrue("sound page", Phone.settled(() -> GameCanvas.currentPage == 1, 3000));
      Phone.press(Phone.SELECT);
      assertTrue("main menu", Phone.settled(() -> GameCanvas.screenState == 8 && GameCanvas.currentPage == 2, 8000));

      Set<Integer> rows = new HashSet<>();
      // A set, so a row the cursor reaches more than once counts once.
      for (int i = 0; i < 8; i++) {
         rows.add((int) GameCanvas.scriptOps[Phone.privateInt(GameCanvas.class, "cursor")]);
         Phone.press(Phone.DOWN);
      }
      assertTrue("row of link 1", rows.contains(219));
      assertFalse("no row for the unset link 2", rows.contains(220));
      assertTrue("row of link 3", rows.contains(221));

      Phone.choose(221);
      // interruptState 1 is the question raised before a link is opened; 0 means it has closed.
      assertTrue("the question", Phone.waitFor(() -> Engine.interruptState == 1, 2000));
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue("back to the menu", Phone.waitFor(() -> Engine.interruptState == 0, 2000));
      Thread.sleep(500);
      assertEquals(2, GameCanvas.currentPage);
      // Checks "localhost" rather than one URL, so a message naming any link on that host fails
      // this.
      assertFalse("back hands nothing over", handedOver("localhost"));

      Phone.choose(221);
      assertTrue("the question again", Phone.waitFor(() -> Engine.interruptState == 1, 2000));
      Phone.press(Phone.SELECT);
      assertTrue("link 3 handed over", Phone.waitFor(() -> handedOver("http://localhost:8000/three"), 3000));
      assertEquals(0, Engine.interruptState);
      assertEquals(2, GameCanvas.currentPage);
      assertEquals(8, GameCanvas.screenState);
   }

   /**
    * Substring match over the recorded texts, skipping null ones.
    */
   private static boolean handedOver(String url) {
      synchronized (messages) {
         for (String m : messages) {
            if (m != null && m.contains(url)) {
               return true;
            }
         }
         return false;
      }
   }
}
