package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import game.render.GameRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void passesTheLogoAndShowsTheTitleMenu() {
        GameRenderer renderer = Start.run(150, "", "");
        assertEquals(10, renderer.moveCounter);
        assertEquals(20, renderer.scoreX);
        assertTrue(renderer.needLoading && renderer.firstFrame);
    }

    /** Title item 4 opens the "more games" page; its Back button returns to the title. */
    @Test
    public void moreGamesOpensFromTheTitleAndBackReturns() {
        GameRenderer renderer = Start.run(100, "60:110,280;70:110,280", "");
        assertEquals(10, renderer.moveCounter);
        assertEquals(50, renderer.scoreX);
        MatchTest.frames(renderer, 10, 420, 290);
        assertEquals(10, renderer.moveCounter);
        assertEquals(20, renderer.scoreX);
    }
}
