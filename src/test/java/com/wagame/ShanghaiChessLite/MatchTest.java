/*
 * Plays whole matches from Start.run's tap and key scripts, then draws further frames through
 * frames and press. It reads GameView's static fields to check the deal, moves, turns, round
 * tallies and story progress. Many tests write GameView fields mid-match to stage a board, a chain
 * or a life total. The order is always run, then set, then draw more frames. The fields are
 * static, so each test begins with Start.run, which clears the round counters.
 */
package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import game.render.GameRenderer;
import game.render.GameView;
import game.render.MessageBox;
import gl.StandInGL;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Free battle from the title to the deal, play on the board, the CPU's turn, the captured pieces,
 * the match end and a round end; story matches won and lost (jobs 4, 7 to 11 and 14).
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /**
     * Reaches the deal by frame 265, where moveCounter is 20 and phase is 3: the screen Start.run
     * prints cells for.
     */
    static final String FREE_BATTLE = "60:110,100;70:110,100;100:136,95;140:300,250>200,250;160:300,250>200,250;200:360,95;260:60,295";
    /** Story: the title item, the prologue skipped, a character picked; the keys run the pre-fight lines to the VS screen. */
    static final String STORY = "60:110,40;70:110,40;90:430,250;130:136,95", STORY_KEYS = "170:23;178:23;186:23;194:23";

    /** Taps x, y on a started game and draws the given number of frames more. */
    static void frames(GameRenderer renderer, int frames, int x, int y) {
        // One GL object serves every frame of the call.
        GL10 gl = StandInGL.create();
        // The touch is given once, before the first frame. Callers pass -100, -100 to draw frames
        // without touching anything on the screen.
        GameRenderer.keyInput.touch(x, y);
        for (int frame = 0; frame < frames; frame++) {
            renderer.onDrawFrame(gl);
        }
    }

    /**
     * From the deal, rounds in which the side's life runs out on the board until the winner screen
     * takes input (two rounds from a fresh start).
     */
    static void lifeRunsOut(GameRenderer renderer, int side) {
        // Runs at most three rounds and stops once phase is 6. Each round has 20 idle frames, then
        // 60 frames tapping the board centre, then the side's life forced to 0. Up to 300 more
        // frames follow while phase is 4 or 5.
        for (int round = 0; round < 3 && GameView.phase != 6; round++) {
            frames(renderer, 20, -100, -100);
            frames(renderer, 60, 240, 160);
            GameView.lifePoints[side] = 0;
            for (int frame = 0; frame < 300 && (GameView.phase == 4 || GameView.phase == 5); frame++) {
                frames(renderer, 1, -100, -100);
            }
        }
        // These 13 frames let the winner screen settle before the callers tap it.
        frames(renderer, 13, -100, -100);
    }

    @Test
    public void freeBattleDealsAFaceDownBoard() {
        GameRenderer renderer = Start.run(265, FREE_BATTLE, "");
        assertEquals(20, renderer.moveCounter);
        assertEquals(3, GameView.phase);
        // The two sides got different codes.
        assertNotEquals(GameView.sideCodes[0], GameView.sideCodes[1]);
        int[] faceDown = new int[32];
        Arrays.fill(faceDown, 17);
        // All 32 cells are 17: nothing is turned over at the deal.
        assertArrayEquals(faceDown, GameView.cellPieces);
    }

    @Test
    public void aTitleKeyWhileTheRingClosesKeepsTheMode() {
        // KEYCODE_0 (7) is the title's third item
        Start.run(265, FREE_BATTLE, "210:7");
        // The match still deals, so the phase is 3, as with the plain script.
        assertEquals(3, GameView.phase);
    }

    @Test
    public void resigningTwoRoundsEndsTheMatch() {
        // In each round: a board tap and a flip, then 335,25 opens the pause menu. Two taps at
        // 218,138 and one at 155,185 resign, and taps at 240,160 move on. The second run of taps
        // repeats this for round two.
        GameRenderer renderer = Start.run(900, FREE_BATTLE + ";300:240,160;355:210,160;380:335,25;430:218,138;445:218,138;500:155,185;560:240,160;590:240,160"
                + ";650:210,160;700:335,25;750:218,138;765:218,138;820:155,185;880:240,160", "");
        assertEquals(6, GameView.phase);
        // The CPU's side (index 1) won both rounds and the player none.
        assertArrayEquals(new int[]{0, 2}, GameView.roundWins);
        // Both rounds had flips; the second was dealt from the whole pool again.
        byte[] dealt = renderer.hiddenLayout.clone();
        Arrays.sort(dealt);
        // The sorted layout is the full pool of 32 pieces. Each side has five 0s or 10s, two each
        // of ranks 1 to 5, and one 6 or 16.
        assertEquals("[0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 10, 10, 10, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16]", Arrays.toString(dealt));
        frames(renderer, 20, 240, 160);
        // moveCounter 1000 is the match end screen. After five more taps, moveCounter 10 with
        // scoreX 20 is the title screen that StartTest checks.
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
        GameView.chainPieces[0] = 16;
        GameView.chainPieces[1] = 15;
        GameView.lifePoints[1] = 1;
        GameView.delayTimer = 1;
        // delayTarget takes the value startStageEffect returns. With delayTimer at 1, the staged
        // chain then runs out on the same path as a move that was played.
        GameView.delayTarget = renderer.startStageEffect();
        frames(renderer, 60, -100, -100);
        assertEquals(5, GameView.phase);
        // The player gets exactly one win, even though the round's end and the emptied life point
        // both follow from the same chain.
        assertArrayEquals(new int[]{1, 0}, GameView.roundWins);
    }

    /** Resigning from the pause menu while a piece is still moving counts the round once. */
    @Test
    public void aResignDuringAMoveCountsTheRoundOnce() {
        GameRenderer renderer = Start.run(498, FREE_BATTLE + ";300:240,160;355:210,160;380:335,25;430:218,138;445:218,138", "");
        assertEquals(2, GameView.menuMode);
        // The board stands still under the pause menu with the player's piece on its way.
        GameView.selectedIndex = GameView.targetIndex;
        GameView.targetIndex = 3;
        // GameView.moveCounter 1 leaves the piece still travelling from selectedIndex toward cell
        // 3.
        GameView.moveCounter = 1;
        frames(renderer, 30, 155, 185);
        assertEquals(5, GameView.phase);
        // The resign gives the CPU one round, and the move in flight adds nothing more.
        assertArrayEquals(new int[]{0, 1}, GameView.roundWins);
    }

    /** Presses an Android key on the Activity for one frame. */
    static void press(GameRenderer renderer, int code) {
        // Down for one frame, up for the next, so each call costs two frames.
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
        // Takes the neighbour in the same row: the right one unless the cursor is in column 7. A
        // start of 11 gives 12; a start of 15 gives 14.
        int cell = (start & 7) < 7 ? start + 1 : start - 1;
        press(renderer, cell > start ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
        press(renderer, KeyEvent.KEYCODE_DPAD_CENTER);
        // Centre on a face-down cell flips it and leaves the cursor there.
        assertEquals(cell, GameView.targetIndex);
        int piece = GameView.cellPieces[cell];
        assertNotEquals(17, piece);
        frames(renderer, 60, -100, -100);
        // 60 frames let the CPU answer, so the turn is back with the player.
        assertEquals(0, GameView.turnSide);
        // The CPU's cursor left the cursor somewhere: back to the piece, which steps onto an
        // emptied cell below or above it.
        int to = cell < 24 ? cell + 8 : cell - 8;
        // The cell is emptied so the move is a plain step, whatever the CPU left there.
        GameView.cellPieces[to] = -1;
        for (int step = 0; step < 12 && GameView.targetIndex != cell; step++) {
            int at = GameView.targetIndex;
            // Keypad 2 goes up, 8 down, 4 left and 6 right, rows first, one step per press, with
            // at most 12 presses.
            press(renderer, at >> 3 > cell >> 3 ? KeyEvent.KEYCODE_2 : at >> 3 < cell >> 3 ? KeyEvent.KEYCODE_8
                    : (at & 7) > (cell & 7) ? KeyEvent.KEYCODE_4 : KeyEvent.KEYCODE_6);
        }
        // 5 picks up the piece at the cursor; the dpad step and centre then put it down on the
        // target cell.
        press(renderer, KeyEvent.KEYCODE_5);
        press(renderer, to > cell ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        press(renderer, KeyEvent.KEYCODE_DPAD_CENTER);
        frames(renderer, 10, -100, -100);
        assertEquals(-1, GameView.cellPieces[cell]);
        assertEquals(piece, GameView.cellPieces[to]);
    }

    /** The help screen from the pause menu scrolls down three lines and still closes. */
    @Test
    public void theHelpScreenScrollsAndCloses() {
        // After the flip, 335,25 and two taps at 218,170 open the help screen. Three taps at
        // 25,260 scroll it, and 430,250 closes it.
        GameRenderer renderer = Start.run(560, FREE_BATTLE + ";300:240,160;380:335,25;430:218,170;445:218,170"
                + ";480:25,260;500:25,260;520:25,260;540:430,250", "");
        assertEquals(3, renderer.scrollLine);
        assertEquals(0, GameView.menuMode);
        // Closed: the overlay is off and the board runs again.
        assertFalse(renderer.menuOpen);
    }

    /** The player's round tally adds each of its four bonuses once, whether tapped through or not. */
    @Test
    public void theRoundTallyAddsEachBonusOnceTappedOrNot() {
        // -100 lets the tally run on its own; 240 taps through it at the board centre.
        tally(-100);
        tally(240);
    }

    /** Wins a round for the player and taps x, 160 once on its tally. */
    private static void tally(int x) {
        GameRenderer renderer = Start.run(420, FREE_BATTLE + ";300:240,160;355:210,160", "");
        // The CPU's life goes to 0 right after the player's flip, so the round ends in the
        // player's favour within 20 frames.
        GameView.lifePoints[1] = 0;
        int before = GameView.scores[0];
        frames(renderer, 20, -100, -100);
        assertEquals(5, GameView.phase);
        // The bonuses are read at phase 5, before the 190 frames that show them. The score must
        // then rise by exactly this sum.
        int bonuses = GameView.roundBonus + GameView.pieceBonus + GameView.fullBonus + GameView.timeBonus;
        frames(renderer, 190, x, 160);
        assertEquals(bonuses, GameView.scores[0] - before);
    }

    /** A tap flips a cell; a tap on the piece, one on an enemy it may take and one on "end chain" take it. */
    @Test
    public void aTapFlipsACellAndTapsOnAPieceAndAnEnemyTakeIt() {
        GameRenderer renderer = Start.run(355, FREE_BATTLE + ";300:240,160;354:210,160", "");
        int own = GameView.cellPieces[11];
        // Cell 11 holds the player's flipped piece: neither empty nor face down.
        assertTrue(own >= 0 && own != 17);
        frames(renderer, 50, -100, -100);
        // The CPU has played; an enemy of the same rank beside the piece (for a cannon, behind a
        // face-down screen).
        int target = own % 10 == 1 ? 13 : 12;
        // A face-down cell at 12 is the cannon's screen; for other ranks the next line writes over
        // it.
        GameView.cellPieces[12] = 17;
        // (own + 10) % 20 gives the same rank on the other side: 4 becomes 14, and 14 becomes 4.
        GameView.cellPieces[target] = (own + 10) % 20;
        frames(renderer, 2, 210, 160);
        // The first tap at 210 selects the piece on cell 11; this one picks the target, at 268 for
        // cell 12 or 321 for cell 13.
        frames(renderer, 17, target == 12 ? 268 : 321, 160);
        assertEquals(-1, GameView.cellPieces[11]);
        assertEquals(own, GameView.cellPieces[target]);
        // 240,27 ends the chain. The turn passes to the CPU, and the capture has cost it life.
        frames(renderer, 6, 240, 27);
        assertEquals(1, GameView.turnSide);
        assertTrue(GameView.lifePoints[1] < 110);
    }

    /** After the player's flip the CPU's cursor walks cell by cell to a face-down cell, flips it and hands the turn back. */
    @Test
    public void theCpuCursorWalksToACellFlipsItAndHandsTheTurnBack() {
        GameRenderer renderer = Start.run(355, FREE_BATTLE + ";300:240,160;354:210,160", "");
        assertEquals(1, GameView.turnSide);
        int[] board = GameView.cellPieces.clone();
        int steps = 0;
        for (int frame = 0; frame < 50; frame++) {
            int cursor = GameView.targetIndex;
            frames(renderer, 1, -100, -100);
            int step = Math.abs(GameView.targetIndex - cursor);
            // Each frame the cursor stays put, moves one cell sideways (1) or moves one row (8).
            assertTrue(step == 0 || step == 1 || step == 8);
            steps += step == 0 ? 0 : 1;
        }
        assertEquals(0, GameView.turnSide);
        assertTrue(steps > 0);
        int flipped = GameView.targetIndex;
        // The cell the cursor ends on was face down before and is turned over now; every other
        // cell is unchanged.
        assertEquals(17, board[flipped]);
        board[flipped] = GameView.cellPieces[flipped];
        assertArrayEquals(board, GameView.cellPieces);
        assertNotEquals(17, board[flipped]);
    }

    /** Key 16 (the keypad's 9) shows the captured pieces over the board; a tap closes them and flips nothing. */
    @Test
    public void key16ShowsTheCapturedPiecesAndATapClosesThem() {
        // Key 16 goes down at frame 354. menuMode 1 is the captured-pieces view.
        GameRenderer renderer = Start.run(356, FREE_BATTLE + ";300:240,160", "354:16");
        assertEquals(1, GameView.menuMode);
        frames(renderer, 2, 210, 160);
        assertEquals(0, GameView.menuMode);
        // Cell 11 is still 17: the closing tap was not taken as a flip.
        assertEquals(17, GameView.cellPieces[11]);
    }

    /** A won story stage brings the next opponent with the stage text, then the VS screen. */
    @Test
    public void aWonStoryStageBringsTheNextOpponentWithItsTextAndTheVsScreen() {
        GameRenderer renderer = Start.run(225, STORY + ";220:60,295", STORY_KEYS);
        // The tap at 60,295 on frame 220 leads into the first story match between codes 59 and 60.
        assertArrayEquals(new int[]{59, 60}, GameView.sideCodes);
        lifeRunsOut(renderer, 1);
        frames(renderer, 2, 240, 160);
        assertEquals(1, GameView.phase);
        assertEquals(1, GameView.storyStage);
        // The opponent's code goes from 60 to 61 for stage 1.
        assertArrayEquals(new int[]{59, 61}, GameView.sideCodes);
        // The dialogue shows stage 1's part of character 8's text.
        assertEquals(GameView.extractBetween(1, MessageBox.loadText(8)), GameRenderer.dialogBox.text);
        // Taps run the stage text and the opponent's line to the VS screen.
        for (int tap = 0; tap < 4; tap++) {
            frames(renderer, 10, 240, 160);
        }
        assertEquals(2, GameView.phase);
    }

    /** A lost story match shows the scores of the stages reached, then the loss; a tap returns to the title. */
    @Test
    public void aLostStoryMatchShowsTheStageScoresThenTheLossAndATapReturnsToTheTitle() {
        GameRenderer renderer = Start.run(225, STORY + ";220:60,295", STORY_KEYS);
        lifeRunsOut(renderer, 0);
        frames(renderer, 5, 240, 160);
        assertEquals(1000, renderer.moveCounter);
        // endScreenStep 10 lists the stage scores with one stage reached. The tap at 410,290 moves
        // on to step 15, the loss, with battleWon 0.
        assertEquals(10, renderer.endScreenStep);
        assertEquals(1, renderer.stagesReached);
        frames(renderer, 5, 410, 290);
        assertEquals(15, renderer.endScreenStep);
        assertEquals(0, renderer.battleWon);
        frames(renderer, 5, 240, 160);
        assertEquals(10, renderer.moveCounter);
        assertEquals(20, renderer.scoreX);
    }
}
