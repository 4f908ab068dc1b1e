/*
 * All state is static, so every instance shares one phase, timer, fade alpha, flags and sequence;
 * creating an instance sets none of them.
 */
package game.render;

/**
 * State of the logo/splash fader. An instance exists while the logo shows; updateLogo drives the
 * statics: phase 0, 10 (fade out), 20 (hold), 30 (fade in, then flags bit 0), 35 (hold), 100.
 */
public final class MenuController {
    public static int phase;
    public static int phaseTimer;
    public static int flags;
    public static int fadeAlpha;
    /** Eight frame entries; a zero entry is passed at once, and passing all eight sets flags bit 1. */
    public static int[] sequence = new int[8];
    public static int sequenceIndex;
    public static int sequenceTimer;

    public MenuController() {
    }
}
