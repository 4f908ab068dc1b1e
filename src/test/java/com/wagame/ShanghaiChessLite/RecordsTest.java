package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import engine.BatchRenderer;
import game.render.GameRenderer;
import game.render.GameView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The records a new start reads back: settings (job 17) and the story save (jobs 5 and 6). */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    static final String CONTINUE = "60:110,160;70:110,160";

    @Test
    public void musicOffIsKeptForTheNextStart() {
        Start.run(120, "60:110,220;70:110,220;90:340,132;100:200,180;110:101,234", "");
        byte[] cfg = new byte[5];
        assertTrue(BatchRenderer.open("cfg"));
        BatchRenderer.read(cfg.length, cfg);
        assertEquals(0, cfg[0]);
        GameRenderer.soundPlayer.enabled = true;
        GameRenderer renderer = Start.run(0, "", "");
        assertFalse(renderer.canMove);
        assertFalse(GameRenderer.soundPlayer.enabled);
    }

    @Test
    public void continueWithoutASaveStaysOnTheTitle() {
        // The message shows for 10 frames after the item's action runs.
        GameRenderer renderer = Start.run(76, CONTINUE, "");
        assertEquals(1, GameRenderer.scrollDirection);
        assertTrue(renderer.selectedIndex > 0);
        assertEquals(10, renderer.moveCounter);
        assertEquals(20, renderer.scoreX);
    }

    @Test
    public void continueResumesTheSavedStoryAtTheVsScreen() {
        Start.run(225, "60:110,40;70:110,40;90:430,250;130:136,95;220:410,295", "170:23;178:23;186:23;194:23");
        int[] fighters = GameView.sideCodes.clone();
        Arrays.fill(GameView.levelOrder, 0);
        GameRenderer renderer = Start.run(100, CONTINUE, "");
        assertEquals(0, GameRenderer.scrollDirection);
        assertEquals(2, GameView.phase);
        assertEquals(20, renderer.moveCounter);
        assertArrayEquals(fighters, GameView.sideCodes);
    }
}
