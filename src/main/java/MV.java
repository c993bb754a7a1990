import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet named MIDlet-1 in the manifest. Resources are read through this class, so it sits at
 * the JAR root beside them.
 */
public class MV extends MIDlet {

   protected void startApp() {
      if (GameCanvas.instance == null) {
         Display display = Display.getDisplay(this);
         new GameCanvas(this, display);
         display.setCurrent(GameCanvas.instance);
         // The canvas neither shows itself nor starts its loop: the first frame is queued here.
         display.callSerially(Ticker.instance);
      } else {
         Display.getDisplay(this).setCurrent(GameCanvas.instance);
      }
   }

   protected void pauseApp() {
      GameCanvas.pauseIfActive();
   }

   protected void destroyApp(boolean unconditional) {
      GameCanvas.stopGame();
   }
}
