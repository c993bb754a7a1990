import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts MV in MicroEmulator inside this JVM, headless, as the phone would.
 */
public class StartTest {

   @Test
   public void frameLoopLeavesTheFirstState() throws Exception {
      Phone.start();
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return GameCanvas.screenState != 0;
         }
      }, 20000));
   }
}
