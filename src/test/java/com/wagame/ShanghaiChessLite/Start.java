/*
 * Drives the app as a device would, for the other tests and for runs by hand. The start test takes
 * the frame count and the scripts from the system properties 'frames', 'taps' and 'keys', with 150
 * frames and no input by default. Each frame, touches and keys go to the Activity before
 * onDrawFrame, so input set for frame n is seen by that frame's draw. The returned renderer and
 * the static controller let a test carry on from where the script stopped.
 */
package com.wagame.ShanghaiChessLite;

import android.view.KeyEvent;
import android.view.MotionEvent;

import game.render.GameRenderer;
import game.render.GameView;
import gl.StandInGL;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric hosts the app and this does the device's part. It hands the renderer the
 * stand-in GL10, calls onSurfaceCreated, onSurfaceChanged(480, 320) and onDrawFrame frame after
 * frame, feeds the taps ("frame:x,y;...", design units) and drags ("frame:x,y>x2,y2") and keys ("frame:keycode;...", down for
 * one frame) and prints each screen the game reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        run(Integer.getInteger("frames", 150), System.getProperty("taps", ""), System.getProperty("keys", ""));
    }

    /** The last start's Activity, for its life-cycle. */
    static ActivityController<ShanghaiChessLite> controller;

    /** Runs frames from a fresh start; returns the renderer. */
    static GameRenderer run(int frames, String taps, String keys) {
        // As in a fresh process: no round counted by an earlier run's unfinished match.
        GameView.roundWins = new int[2];
        // finishedCount is cleared along with roundWins.
        GameView.finishedCount = 0;
        // Robolectric's setup() runs create, start and resume, so the Activity's renderer exists
        // before the surface calls.
        ShanghaiChessLite activity = (controller = Robolectric.buildActivity(ShanghaiChessLite.class).setup()).get();
        GameRenderer renderer = activity.renderer;
        GL10 gl = StandInGL.create();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 320);
        // The last printed screen: a line is printed only when the choice, the bottom row or the
        // phase changes.
        String last = "";
        for (int frame = 0; frame < frames; frame++) {
            for (String tap : taps.split(";")) {
                // "frame:x,y" goes down at frame and up at the next; "frame:x,y>x2,y2" moves to
                // x2,y2 at the next frame and goes up at the one after.
                String[] points = tap.substring(tap.indexOf(':') + 1).split(">");
                // step counts the frames since a tap began. For '5:1,2>3,4', frame 5 sends DOWN at
                // 1,2, frame 6 MOVE to 3,4 and frame 7 UP at 3,4. For '5:1,2', frame 6 sends UP at
                // 1,2.
                for (int step = 0; step < points.length + 1; step++) {
                    // The colon keeps frame 5 from matching an entry that starts '50:'.
                    if (tap.startsWith(frame - step + ":")) {
                        String[] xy = points[Math.min(step, points.length - 1)].split(",");
                        int action = step == 0 ? MotionEvent.ACTION_DOWN : step < points.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                        activity.onTouchEvent(MotionEvent.obtain(0, 0, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                    }
                }
            }
            for (String key : keys.split(";")) {
                // An empty script splits into one empty entry; its code 0 is never sent, because
                // no frame prefix matches it.
                int code = key.isEmpty() ? 0 : Integer.parseInt(key.substring(key.indexOf(':') + 1));
                if (key.startsWith(frame + ":")) {
                    activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                } else if (key.startsWith(frame - 1 + ":")) {
                    activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                }
            }
            renderer.onDrawFrame(gl);
            String screen = "choice " + renderer.moveCounter + ", bottomRow " + renderer.scoreX + ", phase " + GameView.phase
                    + (renderer.moveCounter == 20 ? ", cells " + Arrays.toString(GameView.cellPieces) : "");
            if (!screen.equals(last)) {
                System.out.println("frame " + frame + ": " + (last = screen));
            }
        }
        return renderer;
    }
}
