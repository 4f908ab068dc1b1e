/*
 * Holds the overlay and loading flags that the renderer, PreloadThread and LoadThread read and
 * write. Only show, hide, reset and startOnline change any state, and each of them sets a single
 * field. The remaining fields change only when other code writes them directly.
 */
package game.render;

import android.content.Context;

/**
 * Stand-in for the Activity's online overlay service (it looks like an ad banner service). It
 * never shows a banner and never goes online: show, hide, refresh, onLogoDone, startOnline and
 * startOffline do nothing, stage stays 0 so the renderer keeps the overlay off, and the threads
 * only set the load flags so that the logo sequence runs on as with a finished load.
 */
public final class GameHelper {
    /** Set once the LoadThread has been started. */
    public static boolean loadStarted;
    public Context context;
    public boolean loaded;
    public boolean ready;
    public boolean started;
    public boolean visible;
    public boolean enabled;
    public boolean preloadStarted;
    public int preloadStage;
    /** Resume attempts; 3 or more make the renderer call reset. */
    public int attempts;
    /** 0 = overlay not started; below 3 the overlay may show. */
    public int stage;
    /** Overlay mode the renderer hands to Canvas.setMode. */
    public int overlayMode;
    public int networkMode;

    public GameHelper(Context context) {
        this.context = context;
    }

    public final void show() {
        visible = true;
    }

    public final void hide() {
        visible = false;
    }

    public final void refresh() {
    }

    public final void reset() {
        // Only attempts is cleared; the load flags, stage and visibility keep their values.
        attempts = 0;
    }

    public final void onLogoDone() {
    }

    public final void startOnline() {
        stage = 1;
    }

    public final void startOffline() {
    }
}
