import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts MV in MicroEmulator inside this JVM, headless, as the phone would.
 */
public class StartTest {

   @Test
   public void frameLoopLeavesTheFirstState() throws Exception {
      org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/default/mv-phone.xml", "--rms", "memory",
            "--appclassloader", "system", "MV"});
      long end = System.currentTimeMillis() + 20000;
      while (GameCanvas.screenState == 0 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertTrue(GameCanvas.screenState != 0);
   }
}
