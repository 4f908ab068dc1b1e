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
}
