/*
 * run sets the two helper flags and ends at once, with no waiting or I/O in between.
 */
package game.render;

/**
 * Started at logo step 0. The stand-in has nothing to fetch: it marks the helper loaded and
 * ready, which lets logo step 1 start the LoadThread.
 */
public final class PreloadThread extends Thread {
    public GameHelper helper;

    public PreloadThread(GameHelper helper) {
        this.helper = helper;
    }

    public final void run() {
        helper.loaded = true;
        helper.ready = true;
    }
}
