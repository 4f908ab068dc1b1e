package game.render;

import java.util.TimerTask;

/**
 * The 34 ms timer task that onSurfaceCreated schedules once. onDrawFrame keeps the game clock
 * itself (FrameTimer.now, ticks, fps) and the view renders on its own, so the tick has nothing to do.
 */
public final class RenderTask extends TimerTask {
    public GameRenderer renderer;

    public RenderTask(GameRenderer renderer) {
        this.renderer = renderer;
    }

    public final void run() {
    }
}
