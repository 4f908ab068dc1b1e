/*
 * Drives a real GameRenderer from a Robolectric-built activity against a GPU-free GL10 and forces
 * the last step of the story ending, checking that a total of 500 enters the top-five table third.
 * Statics are set directly, frames run through onDrawFrame, and the name is then entered by key
 * presses.
 */
package game.render;

import static org.junit.Assert.*;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;

import gl.StandInGL;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighScoreTest {

    private GameRenderer renderer;
    private final GL10 gl = StandInGL.create();

    /** Holds key for one frame, as the Start runner does. */
    private void press(int key) {
        GameRenderer.keyInput.keyEvent(key, true);
        renderer.onDrawFrame(gl);
        GameRenderer.keyInput.keyEvent(key, false);
        renderer.onDrawFrame(gl);
    }

    @Test
    public void theEndingPutsTheScoreAndANameIntoTheTable() {
        renderer = Robolectric.buildActivity(ShanghaiChessLite.class).setup().get().renderer;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 320);
        for (int frame = 0; frame < 150; frame++) {
            renderer.onDrawFrame(gl);
        }
        // the last step of the story ending (no menu open), with a total that ranks third
        renderer.menuOpen = false;
        GameRenderer.topScores = new int[]{900, 600, 300, 200, 100};
        // Kept so the test can prove the insert moves the old third-place glyph array down by
        // reference rather than copying it.
        byte[] third = GameRenderer.nameGlyphCols[2];
        GameRenderer.storyTotal = 500;
        renderer.moveCounter = 9999;
        renderer.endScreenStep = 100;
        renderer.onDrawFrame(gl);
        assertEquals(3000, renderer.moveCounter);
        // 500 falls between 600 and 300, so it lands at index 2, the lower scores shift down one
        // place and 100 drops out.
        assertArrayEquals(new int[]{900, 600, 500, 300, 200}, GameRenderer.topScores);
        assertSame(third, GameRenderer.nameGlyphCols[3]);

        press(22);
        press(10);
        press(20);
        press(10);
        press(10);
        press(10);
        // The six presses edit the name arrays at index 2, the slot the new score took.
        assertArrayEquals(new byte[]{1, 1, 1}, GameRenderer.nameGlyphCols[2]);
        assertArrayEquals(new byte[]{0, 1, 1}, GameRenderer.nameGlyphRows[2]);
        assertEquals(16, renderer.recordState);
        press(23);
        assertEquals(10, renderer.moveCounter);
    }
}
