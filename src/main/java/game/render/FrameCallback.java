/*
 * Only stores the renderer it was built with and has no behaviour of its own.
 */
package game.render;

/**
 * The renderer's callback object, built with the renderer; no member of it is called.
 */
public final class FrameCallback {
    public GameRenderer renderer;

    public FrameCallback(GameRenderer renderer) {
        this.renderer = renderer;
    }
}
