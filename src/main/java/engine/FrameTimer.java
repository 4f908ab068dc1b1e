/*
 * Keeps the frame clock in statics shared by the game, with fps and its timestamp kept per
 * instance. isPaused treats a pausedAt of 0 as no pause, so writing a nonzero time opens a pause
 * and writing 0 closes it.
 */
package engine;

/**
 * The game clock: wall-clock time of the frame, a tick counter and the timed-mode bookkeeping.
 */
public class FrameTimer {

    /** Time of the current frame (System.currentTimeMillis). */
    public static long now;
    public static long lastTick;
    /** ticks advances when more than this many milliseconds have passed. */
    public static long tickInterval;
    public static long frameInterval;
    public static int ticks;
    /** Frames since the last fps count. */
    public static int frameCount;
    public static int frames;
    public static long startTime;
    public static long elapsed;
    public static long pausedAt;
    public static long pausedTotal;
    /** Set while a timed mode runs. */
    public static boolean running;

    /** Frames in the last full second. */
    public int fps;
    public long lastFpsTime;

    public static boolean isRunning() {
        return running;
    }

    /** True while a pause is open (pausedAt set). */
    public static boolean isPaused() {
        return pausedAt != 0L;
    }
}
