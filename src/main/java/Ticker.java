/**
 * What GameCanvas queues through Display.callSerially to run its next frame. The frame itself runs
 * on this worker thread, not on the event thread: the loading screen's thread calls
 * serviceRepaints, which waits for the event thread, while a frame waits for that thread to stop.
 */
final class Ticker implements Runnable {
   static final Ticker instance = new Ticker();

   private boolean due;

   private Ticker() {
      Thread worker = new Thread() {
         public void run() {
            while (true) {
               synchronized (Ticker.this) {
                  while (!due) {
                     try {
                        Ticker.this.wait();
                     } catch (InterruptedException e) {
                        return;
                     }
                  }
                  due = false;
               }
               GameCanvas.instance.run();
            }
         }
      };
      worker.setDaemon(true);
      worker.start();
   }

   /**
    * Called on the event thread: hands the next frame to the worker.
    */
   public synchronized void run() {
      due = true;
      notify();
   }
}
