/*
 * run only asks the activity's view for a render, from the timer thread. Requests that arrive
 * before a frame is drawn collapse into that one frame.
 */
package game.render;

import java.util.TimerTask;

/**
 * The 34 ms timer task that onSurfaceCreated schedules once: it asks the view for a frame, so the
 * game, which counts in frames, runs at about 29 frames a second (the view renders when asked).
 */
public final class RenderTask extends TimerTask {
    public GameRenderer renderer;

    public RenderTask(GameRenderer renderer) {
        this.renderer = renderer;
    }

    public final void run() {
        renderer.activity.surfaceView.requestRender();
    }
}
