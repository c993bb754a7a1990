/**
 * The loading screen's task. GameCanvas.startGameThread starts it on a new thread for every
 * loading screen, and stopGameThread clears running and waits until stopping is cleared again.
 */
final class LoadingThread implements Runnable {
   volatile boolean running;
   volatile boolean stopping;

   LoadingThread(GameCanvas canvas) {
   }

   public void run() {
      running = true;
      while (running) {
         // tickAnimation's cloud and colour timers assume 250 ms per call.
         GameCanvas.tickAnimation();
         try {
            Thread.sleep(250L);
         } catch (InterruptedException e) {
         }
      }
      stopping = false;
   }
}
