/*
 * Exercises three drawing paths on the title screen, each after a fresh 60-frame start: the
 * dialogue box reading its text codes, the per-sprite cap on recoloured variants in ImageCache,
 * and transition modes 14 and 15. The static colour shifts and the transition mode that the tests
 * change are set back at the end.
 */
package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import game.render.GameRenderer;
import game.render.ImageCache;
import game.render.MessageBox;
import gl.StandInGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialogue text's codes, the recoloured sprite variants and the slide wipes, on the title screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    @Test
    public void aMessageSkipsAnUnknownCodeAndTakesEveryColour() throws InterruptedException {
        Start.run(60, "", "");
        MessageBox box = GameRenderer.dialogBox;
        box.setColorScheme(9);
        box.setColorScheme(10);
        // '%x' is a code the box does not know. The test passes only if drawing gets past it and
        // past '%C9' to the end of the text.
        box.startText("a%xb%C9c", 40, 40, 300, 100, 0L, 0);
        box.setFast();
        // drawn on a thread of its own, so a draw that never returns fails the test
        Thread drawing = new Thread(() -> {
            // The bit 0x10000000 of MessageBox.flags is what the test waits on; 100 frames bounds
            // the loop.
            for (int frame = 0; frame < 100 && (MessageBox.flags & 0x10000000) == 0; frame++) {
                box.draw();
            }
        });
        drawing.setDaemon(true);
        drawing.start();
        // join waits at most 20 seconds. A draw stuck in a loop leaves the daemon thread alive and
        // fails the next assert without hanging the test run.
        drawing.join(20000);
        assertFalse(drawing.isAlive());
        assertNotEquals(0, MessageBox.flags & 0x10000000);
    }

    @Test
    public void aSpriteKeepsAtMostThreeVariants() {
        Start.run(60, "", "");
        ImageCache.clearChar(18);
        for (int draw = 0; draw < 4; draw++) {
            // Four draws of sprite 18 with the same colour shifts must share one cached variant.
            ImageCache.drawSprite(18, 0, 100, 100, 16);
        }
        assertEquals(1, ImageCache.charVariantCounts[18]);
        for (int shift = 1; shift <= 4; shift++) {
            ImageCache.redShift = ImageCache.greenShift = ImageCache.blueShift = shift;
            // Shifts 1 to 4 are four new colourings. Together with the plain one that would make
            // five, but the count stops at 3.
            ImageCache.drawSprite(18, 0, 100, 100, 4);
        }
        ImageCache.redShift = ImageCache.greenShift = ImageCache.blueShift = 0;
        assertEquals(3, ImageCache.charVariantCounts[18]);
    }

    @Test
    public void theSlideWipesDrawTheirRaggedEdge() {
        GameRenderer renderer = Start.run(60, "", "");
        for (int mode = 14; mode <= 15; mode++) {
            GameRenderer.screenTransition.mode = mode;
            GameRenderer.screenTransition.offset = 0;
            renderer.onDrawFrame(StandInGL.create());
            // One frame moves the offset from 0 to 3 in both modes.
            assertEquals(3, GameRenderer.screenTransition.offset);
        }
        GameRenderer.screenTransition.mode = 10;
    }
}
