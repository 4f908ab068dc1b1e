package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import game.render.GameRenderer;
import game.render.GameView;
import gl.StandInGL;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Free battle from the title to the deal, to the match end and a round end (jobs 4, 7 and 9). */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    static final String FREE_BATTLE = "60:110,100;70:110,100;100:136,95;140:300,250>200,250;160:300,250>200,250;200:360,95;260:60,295";

    /** Taps x, y on a started game and draws the given number of frames more. */
    static void frames(GameRenderer renderer, int frames, int x, int y) {
        GL10 gl = StandInGL.create();
        GameRenderer.keyInput.touch(x, y);
        for (int frame = 0; frame < frames; frame++) {
            renderer.onDrawFrame(gl);
        }
    }

    @Test
    public void freeBattleDealsAFaceDownBoard() {
        GameRenderer renderer = Start.run(265, FREE_BATTLE, "");
        assertEquals(20, renderer.moveCounter);
        assertEquals(3, GameView.phase);
        assertNotEquals(GameView.sideCodes[0], GameView.sideCodes[1]);
        int[] faceDown = new int[32];
        Arrays.fill(faceDown, 17);
        assertArrayEquals(faceDown, GameView.slotLimits);
    }

    @Test
    public void resigningTwoRoundsEndsTheMatch() {
        GameRenderer renderer = Start.run(900, FREE_BATTLE + ";300:240,160;355:210,160;380:335,25;430:218,138;445:218,138;500:155,185;560:240,160;590:240,160"
                + ";650:210,160;700:335,25;750:218,138;765:218,138;820:155,185;880:240,160", "");
        assertEquals(6, GameView.phase);
        assertArrayEquals(new int[]{0, 2}, GameView.pieceTallies);
        // Both rounds had flips; the second was dealt from the whole pool again.
        byte[] dealt = renderer.flashStates.clone();
        Arrays.sort(dealt);
        assertEquals("[0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 10, 10, 10, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16]", Arrays.toString(dealt));
        frames(renderer, 20, 240, 160);
        assertEquals(1000, renderer.moveCounter);
        frames(renderer, 5, 240, 160);
        assertEquals(10, renderer.moveCounter);
        assertEquals(20, renderer.scoreX);
    }

    @Test
    public void aChainThatEmptiesALifeCountsTheRoundOnce() {
        GameRenderer renderer = Start.run(420, FREE_BATTLE + ";300:240,160;355:210,160", "");
        assertEquals(4, GameView.phase);
        // The player's move has just taken two pieces, the CPU's last 1 life point: the chain's
        // special effect starts as when the move ends.
        GameView.turnSide = 0;
        GameView.selectedIndex = 11;
        GameView.comboCount = 2;
        GameView.effectTypes[0] = 16;
        GameView.effectTypes[1] = 15;
        GameView.anchorX[1] = 1;
        GameView.delayTimer = 1;
        GameView.delayTarget = renderer.startStageEffect();
        frames(renderer, 60, -100, -100);
        assertEquals(5, GameView.phase);
        assertArrayEquals(new int[]{1, 0}, GameView.pieceTallies);
    }

    /** Resigning from the pause menu while a piece is still moving counts the round once. */
    @Test
    public void aResignDuringAMoveCountsTheRoundOnce() {
        GameRenderer renderer = Start.run(498, FREE_BATTLE + ";300:240,160;355:210,160;380:335,25;430:218,138;445:218,138", "");
        assertEquals(2, GameView.menuMode);
        // The board stands still under the pause menu with the player's piece on its way.
        GameView.selectedIndex = GameView.targetIndex;
        GameView.targetIndex = 3;
        GameView.moveCounter = 1;
        frames(renderer, 30, 155, 185);
        assertEquals(5, GameView.phase);
        assertArrayEquals(new int[]{0, 1}, GameView.pieceTallies);
    }

    /** Presses an Android key on the Activity for one frame. */
    static void press(GameRenderer renderer, int code) {
        renderer.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(renderer, 1, -100, -100);
        renderer.activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(renderer, 1, -100, -100);
    }

    /** With keys only the player steps the cursor, flips a cell, then selects a piece and moves it. */
    @Test
    public void keypadAndDpadPlayTheBoard() {
        GameRenderer renderer = Start.run(355, FREE_BATTLE + ";300:240,160", "");
        int start = GameView.targetIndex;
        int cell = (start & 7) < 7 ? start + 1 : start - 1;
        press(renderer, cell > start ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
        press(renderer, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(cell, GameView.targetIndex);
        int piece = GameView.slotLimits[cell];
        assertNotEquals(17, piece);
        frames(renderer, 60, -100, -100);
        assertEquals(0, GameView.turnSide);
        // The CPU's cursor left the cursor somewhere: back to the piece, which steps onto an
        // emptied cell below or above it.
        int to = cell < 24 ? cell + 8 : cell - 8;
        GameView.slotLimits[to] = -1;
        for (int step = 0; step < 12 && GameView.targetIndex != cell; step++) {
            int at = GameView.targetIndex;
            press(renderer, at >> 3 > cell >> 3 ? KeyEvent.KEYCODE_2 : at >> 3 < cell >> 3 ? KeyEvent.KEYCODE_8
                    : (at & 7) > (cell & 7) ? KeyEvent.KEYCODE_4 : KeyEvent.KEYCODE_6);
        }
        press(renderer, KeyEvent.KEYCODE_5);
        press(renderer, to > cell ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        press(renderer, KeyEvent.KEYCODE_DPAD_CENTER);
        frames(renderer, 10, -100, -100);
        assertEquals(-1, GameView.slotLimits[cell]);
        assertEquals(piece, GameView.slotLimits[to]);
    }

    /** The help screen from the pause menu scrolls down three lines and still closes. */
    @Test
    public void theHelpScreenScrollsAndCloses() {
        GameRenderer renderer = Start.run(560, FREE_BATTLE + ";300:240,160;380:335,25;430:218,170;445:218,170"
                + ";480:25,260;500:25,260;520:25,260;540:430,250", "");
        assertEquals(3, renderer.elapsedTime);
        assertEquals(0, GameView.menuMode);
        // Closed: the overlay is off and the board runs again.
        assertFalse(renderer.needLoading);
    }

    /** The player's round tally adds each of its four bonuses once, whether tapped through or not. */
    @Test
    public void theRoundTallyAddsEachBonusOnceTappedOrNot() {
        tally(-100);
        tally(240);
    }

    /** Wins a round for the player and taps x, 160 once on its tally. */
    private static void tally(int x) {
        GameRenderer renderer = Start.run(420, FREE_BATTLE + ";300:240,160;355:210,160", "");
        GameView.anchorX[1] = 0;
        int before = GameView.scores[0];
        frames(renderer, 20, -100, -100);
        assertEquals(5, GameView.phase);
        int bonuses = GameView.roundBonus + GameView.pieceBonus + GameView.fullBonus + GameView.timeBonus;
        frames(renderer, 190, x, 160);
        assertEquals(bonuses, GameView.scores[0] - before);
    }
}
