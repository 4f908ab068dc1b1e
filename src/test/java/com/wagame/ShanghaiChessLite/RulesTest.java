/*
 * Tests GameRenderer.markMoves on hand-built boards and GameRenderer.chooseMove on seeded deals.
 * marks clears the board, places the pieces, sets selectedIndex and returns every cell that
 * moveMarks flags with 1. Each expected string therefore also lists the piece's own cell. setUp
 * gives a bare start, so the renderer exists but no frame has touched the board.
 */
package com.wagame.ShanghaiChessLite;

import static org.junit.Assert.*;

import game.render.GameRenderer;
import game.render.GameView;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The banqi rules as the board marks them (markMoves; cells row * 8 + column, -1 empty, 17 face
 * down, 0..6 one side's soldier..general and 10..16 the other's) and the CPU's choice (jobs 7 and 8).
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Built again for every test by setUp.
     */
    private GameRenderer renderer;

    @Before
    public void setUp() {
        renderer = Start.run(0, "", "");
    }

    /** Puts pieces (cell, code pairs) on an empty board and returns the cells marked for the one at from. */
    private String marks(int from, int... pieces) {
        Arrays.fill(GameView.cellPieces, -1);
        for (int i = 0; i < pieces.length; i += 2) {
            GameView.cellPieces[pieces[i]] = pieces[i + 1];
        }
        GameView.selectedIndex = from;
        renderer.markMoves();
        StringBuilder marked = new StringBuilder();
        for (int cell = 0; cell < 32; cell++) {
            // Only marks equal to 1 count; any other value is skipped.
            marked.append(GameView.moveMarks[cell] == 1 ? cell + " " : "");
        }
        return marked.toString().trim();
    }

    @Test
    public void soldierTakesTheGeneralButNotTheOtherWayRound() {
        // Around cell 9: above a rank 2, right the general or soldier, below a soldier or own piece.
        assertEquals("8 9 10 17", marks(9, 9, 0, 1, 12, 10, 16, 17, 10));
        // For a general on 9, the rank 2 at 1 and the empty 8 are marked. The enemy soldier at 10
        // and its own 5 at 17 are not.
        assertEquals("1 8 9", marks(9, 9, 6, 1, 12, 10, 10, 17, 5));
    }

    @Test
    public void pieceStepsOneCellOntoAnEmptyOrFaceDownCellOrAnEnemyOfNoHigherRank() {
        // Rank 4 on cell 10: an enemy rank 4 left, a face-down cell below, empty cells elsewhere.
        assertEquals("2 9 10 11 18", marks(10, 10, 4, 9, 14, 18, 17));
    }

    @Test
    public void chariotSlidesToTheFirstPieceItMayTake() {
        // On cell 8: face down above, an enemy rank 2 three cells right, an enemy rank 4 below.
        assertEquals("0 8 9 10 11", marks(8, 8, 3, 0, 17, 11, 12, 16, 14));
    }

    @Test
    public void cannonTakesAnyEnemyOnlyOverOneScreen() {
        // On cell 8: an enemy next to it above; right, an empty cell, a screen, the enemy general and
        // another enemy; below, an enemy as the screen, then an enemy.
        assertEquals("8 9 12 24", marks(8, 8, 1, 0, 10, 10, 4, 12, 16, 13, 14, 16, 12, 24, 15));
    }

    @Test
    public void cpuFlipsOrMakesAMoveTheRulesAllow() {
        // Fixed side codes, so every seed plays the same two characters.
        GameView.sideCodes[0] = 52;
        GameView.sideCodes[1] = 53;
        for (int seed = 0; seed < 20; seed++) {
            // A dealt board with rows 1 and 2 turned over, every third cell of them empty; the CPU
            // plays the pieces 10..16. The seeds give flips, moves and captures.
            renderer.rnd = new Random(seed);
            renderer.resetGame();
            GameView.playerSide = 0;
            GameView.targetIndex = 0;
            renderer.shuffleDeal();
            for (int cell = 8; cell < 24; cell++) {
                // (cell + seed) % 3 == 0 empties a cell: for seed 0 that is cells 9, 12, 15, 18
                // and 21.
                GameView.cellPieces[cell] = (cell + seed) % 3 == 0 ? -1 : renderer.hiddenLayout[cell];
            }
            // Every op is set to -1, so a slot that chooseMove does not write reads as unused.
            Arrays.fill(GameRenderer.scriptOps, (byte) -1);
            renderer.chooseMove();
            int from = GameRenderer.scriptArgs[1];
            // If scriptOps[4] is still -1, the choice was a flip of the cell at scriptArgs[1].
            // Otherwise scriptArgs[5] is the destination, and markMoves from the CPU's piece must
            // allow it.
            if (GameRenderer.scriptOps[4] == -1) {
                assertEquals(17, GameView.cellPieces[from]);
            } else {
                int to = GameRenderer.scriptArgs[5];
                assertTrue(GameView.cellPieces[from] >= 10 && GameView.cellPieces[from] <= 16);
                assertNotEquals(from, to);
                GameView.selectedIndex = from;
                renderer.markMoves();
                assertEquals(1, GameView.moveMarks[to]);
            }
        }
    }
}
