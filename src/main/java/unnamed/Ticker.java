/*
 * A thread that repeatedly sleeps, calls the screen's onTick and asks the canvas to repaint,
 * reading the screen's tick rate again after every tick. A positive rate is ticks per second and a
 * negative one is seconds per tick. A rate of 0 from getTickRate ends the thread, as does an
 * interrupt, and any other throwable is logged.
 */
package unnamed;

import trireme.Trireme;

public final class Ticker extends Thread {

    private ScreenCanvas updater;

    private Trireme app;
    
    private BaseScreen screen;

    private int rate;

    private int delayMs;

    public Ticker(Trireme midlet, BaseScreen screen, int rate) {
        if (rate == 0) {
            throw new Error("TimedNotifier divide by zero");
        }
        this.app = midlet;
        this.updater = midlet.canvas;
        this.screen = screen;
        this.rate = rate;
        if (rate < 0) {
            // Rate 8 gives 125 ms and rate -2 gives 2000 ms; a rate above 1000 gives 0, and the
            // loop then ticks without sleeping.
            this.delayMs = 1000 * -rate;
        } else {
            this.delayMs = 1000 / rate;
        }
    }

    public final void run() {
        int delay = delayMs;
        long before;
        long now = System.currentTimeMillis();
        try {
            while (true) {
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                screen.onTick(delay);
                updater.requestRepaint();

                before = now;
                now = System.currentTimeMillis();
                delay = (int) (now - before); // now we have time since last
                                              // update...

                int rate1 = screen.getTickRate();
                if (rate1 == 0) {
                    break;
                } else if (rate1 != rate) {
                    // A changed rate takes effect from the next sleep on.
                    rate = rate1;
                    if (rate < 0) {
                        delayMs = 1000 * -rate;
                    } else {
                        delayMs = 1000 / rate;
                    }
                }
                delay = delay + (delayMs - delay); // = delayMs right now
            }
        } catch (InterruptedException ignore) {
        } catch (Throwable thr) {
            app.log(this, "notify", thr);
        }
    }
}
