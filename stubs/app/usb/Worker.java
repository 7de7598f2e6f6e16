// Stand-in for the USB-serial library's worker thread base (the app's inlined copy lost it).
package app.usb;

/** Calls process() over and over until abort(). */
public abstract class Worker extends Thread {
   private volatile boolean running = true;

   public abstract void process();

   @Override
   public final void run() {
      while (running) {
         process();
      }
   }

   public final void abort() {
      running = false;
      interrupt();
   }
}
