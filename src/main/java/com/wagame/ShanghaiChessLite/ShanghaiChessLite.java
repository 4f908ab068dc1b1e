/*
 * Sets up the game's single screen: onCreate builds a GLSurfaceView driven by a GameRenderer and
 * publishes the activity and the audio manager through statics. Life-cycle calls go both to the
 * view and to the renderer's screen state, which is 0 on pause and 2 on a later resume. Touches
 * are scaled by Canvas.inputScaleX/Y and take two paths: taps go to the shared key input and drags
 * to the renderer's drag fields. Keys go to the same key input.
 */
package com.wagame.ShanghaiChessLite;

import android.app.Activity;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import engine.BatchRenderer;
import engine.Canvas;
import game.render.GameHelper;
import game.render.GameRenderer;

/**
 * The launcher activity (landscape, full screen by the manifest): shows the GL view with the
 * renderer, passes touches (in 480x320 design units) and keys to the renderer's input and the
 * life-cycle to setScreenState.
 */
public class ShanghaiChessLite extends Activity {
    /**
     * Written in onCreate; a later activity replaces the earlier one.
     */
    public static ShanghaiChessLite instance;
    /** STREAM_MUSIC volume for the music screen. */
    public static AudioManager audioManager;
    /** The online overlay helper that the renderer takes as its game. */
    public GameHelper overlayHelper;
    public GLSurfaceView surfaceView;
    public GameRenderer renderer;
    /** Real surface size, written by onSurfaceChanged. */
    public int surfaceWidth;
    public int surfaceHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        overlayHelper = new GameHelper(this);
        surfaceView = new GLSurfaceView(this);
        // setRenderer has to come before setRenderMode, which GLSurfaceView rejects on a view that
        // has no renderer yet.
        surfaceView.setRenderer(renderer = new GameRenderer(this));
        // RenderTask asks for each frame, every 34 ms.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setContentView(surfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.onPause();
        // onResume checks for state 0 to tell a return from the first start.
        renderer.setScreenState(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
        // The first resume leaves state 1 to onSurfaceCreated, which starts the frame timer.
        if (renderer.state == 0) {
            renderer.setScreenState(2);
        }
    }

    /**
     * Touches in 480x320 design units: going down is a tap for the touch regions; a drag sets the
     * renderer's drag state, which the character ring and the volume slider read: touchDownX is
     * the x where the touch went down (0 when up), dragOffsetX its x offset since and dragMoved 1 once
     * it moved.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scaling to design units here means the touch regions and the drag offsets never see real
        // pixels.
        int x = (int) (event.getX() * Canvas.inputScaleX);
        int y = (int) (event.getY() * Canvas.inputScaleY);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            GameRenderer.keyInput.touch(x, y);
            // A down at x 0 is stored as 1, since a touchDownX of 0 means no finger is down.
            renderer.touchDownX = Math.max(x, 1);
            renderer.dragOffsetX = 0;
            renderer.dragMoved = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            BatchRenderer.touchX = x;
            BatchRenderer.touchY = y;
            renderer.dragOffsetX = x - renderer.touchDownX;
            // dragMoved sticks at 1: down at 100 and a move to 130 give offset 30 and moved 1;
            // moving back to 100 gives offset 0, but moved stays 1.
            renderer.dragMoved = renderer.dragOffsetX != 0 ? 1 : renderer.dragMoved;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            renderer.touchDownX = 0;
            renderer.dragMoved = 0;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GameRenderer.keyInput.keyEvent(keyCode, true);
        // Passing the key on to super keeps the platform's default key handling, such as Back.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        GameRenderer.keyInput.keyEvent(keyCode, false);
        return super.onKeyUp(keyCode, event);
    }
}
