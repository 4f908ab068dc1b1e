/*
 * Checks the app's start without a match. The logo gives way to the title menu within 150 frames,
 * the title music survives a trip to the background, and the more-games page opens from the title
 * and returns to it. ShadowMediaPlayer hooks collect every MediaPlayer the app creates, so the
 * test can ask the newest one whether it is playing.
 */
package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import android.media.MediaPlayer;

import game.render.GameRenderer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void passesTheLogoAndShowsTheTitleMenu() {
        GameRenderer renderer = Start.run(150, "", "");
        // moveCounter 10 with scoreX 20 is the title screen pair the other tests compare against.
        assertEquals(10, renderer.moveCounter);
        assertEquals(20, renderer.scoreX);
        assertTrue(renderer.menuOpen && renderer.titleMenu);
    }

    /** The device's start paces the frames; after Home and back the title music plays again. */
    @Test
    public void suspendAndResume() {
        List<MediaPlayer> players = new ArrayList<>();
        // Robolectric's shadow player needs media info for a source before it can play it; an
        // empty MediaInfo serves every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        GameRenderer renderer = Start.run(150, "", "");
        assertTrue(renderer.timerStarted);
        assertTrue(players.get(players.size() - 1).isPlaying());
        // Home and back, as the controller replays them: pause, stop, restart, start, resume.
        Start.controller.pause().stop().restart().start().resume();
        // The newest player is asked again, because the resume may have created a new one.
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    /** Title item 4 opens the "more games" page; its Back button returns to the title. */
    @Test
    public void moreGamesOpensFromTheTitleAndBackReturns() {
        GameRenderer renderer = Start.run(100, "60:110,280;70:110,280", "");
        assertEquals(10, renderer.moveCounter);
        // scoreX 50 marks the more-games page; Back at 420,290 brings it back to 20.
        assertEquals(50, renderer.scoreX);
        MatchTest.frames(renderer, 10, 420, 290);
        assertEquals(10, renderer.moveCounter);
        assertEquals(20, renderer.scoreX);
    }
}
