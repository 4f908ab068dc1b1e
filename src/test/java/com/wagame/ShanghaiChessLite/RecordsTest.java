/*
 * Checks what outlives a restart. One Start.run changes a setting or saves the story, and a second
 * Start.run in the same test must read it back. BatchRenderer.open and read look into the 'cfg'
 * record directly. The tests rely on storage lasting between starts within one test. Static game
 * state is reset by hand between starts, so only the record can carry the value over.
 */
package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import engine.BatchRenderer;
import game.render.GameRenderer;
import game.render.GameView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The records a new start reads back: settings (job 17), the story save (jobs 5 and 6) and the
 * unlock the story ending keeps (job 12).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Two taps on the title's continue item, at frames 60 and 70.
     */
    static final String CONTINUE = "60:110,160;70:110,160";

    @Test
    public void musicOffIsKeptForTheNextStart() {
        // 101,234 is the button beside the Cancel that the next test taps at 359,234.
        Start.run(120, "60:110,220;70:110,220;90:340,132;100:200,180;110:101,234", "");
        byte[] cfg = new byte[5];
        assertTrue(BatchRenderer.open("cfg"));
        BatchRenderer.read(cfg.length, cfg);
        // Byte 0 of 'cfg' holds the music switch, with 0 for off.
        assertEquals(0, cfg[0]);
        // Set back on by hand, so only the record can turn it off at the next start.
        GameRenderer.soundPlayer.enabled = true;
        GameRenderer renderer = Start.run(0, "", "");
        assertFalse(renderer.soundOn);
        assertFalse(GameRenderer.soundPlayer.enabled);
    }

    @Test
    public void cancelPutsTheMusicVolumeBack() {
        // the slider is set, then Cancel
        GameRenderer renderer = Start.run(120, "60:110,220;70:110,220;100:200,180;110:359,234", "");
        // Stream 3 is AudioManager.STREAM_MUSIC; after Cancel it must be back at savedVolume.
        assertEquals(renderer.savedVolume, ShanghaiChessLite.audioManager.getStreamVolume(3));
    }

    @Test
    public void continueWithoutASaveStaysOnTheTitle() {
        // The message shows for 10 frames after the item's action runs.
        GameRenderer renderer = Start.run(76, CONTINUE, "");
        assertEquals(1, GameRenderer.saveMissing);
        // The item stays selected, and moveCounter 10 with scoreX 20 is still the title screen.
        assertTrue(renderer.selectedIndex > 0);
        assertEquals(10, renderer.moveCounter);
        assertEquals(20, renderer.scoreX);
    }

    @Test
    public void continueResumesTheSavedStoryAtTheVsScreen() {
        // The first start plays the story as far as the VS screen, which writes the save.
        Start.run(225, MatchTest.STORY + ";220:410,295", MatchTest.STORY_KEYS);
        int[] fighters = GameView.sideCodes.clone();
        // Cleared so that the second start can only get its fighters from the save.
        Arrays.fill(GameView.characterOrder, 0);
        GameRenderer renderer = Start.run(100, CONTINUE, "");
        assertEquals(0, GameRenderer.saveMissing);
        assertEquals(2, GameView.phase);
        // phase 2 with moveCounter 20 is the VS screen, resumed.
        assertEquals(20, renderer.moveCounter);
        assertArrayEquals(fighters, GameView.sideCodes);
    }

    /** The last stage, continued from the game's save and won, ends with the score cards, the ending text and an unlock kept in "cfg". */
    @Test
    public void winningTheLastStageShowsTheEndingAndKeepsTheUnlock() {
        // Nine stages skipped: the VS screen saves the last one.
        GameRenderer renderer = Start.run(200, MatchTest.STORY, MatchTest.STORY_KEYS);
        GameView.storyStage = 9;
        // 410,295 is the tap the saved-story test uses to leave the VS screen once its save is
        // written.
        MatchTest.frames(renderer, 10, 410, 295);
        GameView.storyStage = 0; // a new start knows only the saved stage
        renderer = Start.run(100, CONTINUE + ";90:60,295", "");
        assertEquals(9, GameView.storyStage);
        // The saved last stage brings opponent 55.
        assertArrayEquals(new int[]{59, 55}, GameView.sideCodes);
        MatchTest.lifeRunsOut(renderer, 1);
        MatchTest.frames(renderer, 2, 240, 160);
        // A won story ends at moveCounter 9999, where a lost story or a free match ends at 1000.
        assertEquals(9999, renderer.moveCounter);
        assertEquals(10, renderer.endScreenStep);
        assertTrue(GameRenderer.dialogBox.text.startsWith("十場對局全部獲勝"));
        MatchTest.frames(renderer, 2, 240, 160);
        assertEquals(15, renderer.endScreenStep);
        // Skipped, the score list rests on the last four stages (7-10), as it does scrolled.
        assertEquals(6, renderer.listScrollRow);
        MatchTest.frames(renderer, 6, 240, 160);
        assertEquals(20, renderer.endScreenStep);
        // The ending text and the credits scroll up, then the unlock notice shows.
        for (int frame = 0; frame < 300 && renderer.endScreenStep < 40; frame++) {
            MatchTest.frames(renderer, 1, -100, -100);
        }
        assertEquals(40, renderer.endScreenStep);
        byte[] cfg = new byte[5];
        assertTrue(BatchRenderer.open("cfg"));
        BatchRenderer.read(cfg.length, cfg);
        // Byte 3 of 'cfg' becomes 1 for the unlock.
        assertEquals(1, cfg[3]);
    }
}
