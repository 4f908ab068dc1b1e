/*
 * run sets helper.started and ends at once, so started becomes true right after start without
 * anything being loaded.
 */
package game.render;

/**
 * Started once at logo step 1, when the helper is loaded and ready. The stand-in has nothing to
 * load: it marks the helper started.
 */
public final class LoadThread extends Thread {
    public GameHelper helper;

    public LoadThread(GameHelper helper) {
        this.helper = helper;
    }

    public final void run() {
        helper.started = true;
    }
}
