package game.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;

import engine.Canvas;
import engine.FrameTimer;
import engine.KeyInput;
import engine.Painter;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public GameState game;

    public boolean connecting;

    public boolean connected;

    public FrameCallback handler = new FrameCallback(this);
    public Board boardView;

    public boolean paused = false;

    public int frameCount2;
    public int alphaMax;

    public int actionType;

    public int bestCell;

    public int bestTarget;
    public static boolean debugMode = false;

    public static KeyInput keyInput = new KeyInput();

    public static Canvas canvas = new Canvas();

    public static FrameTimer animator = new FrameTimer();

    public static Painter painter = new Painter(canvas);
    public static int screenWidth;

    public static long startTime = 0L;

    public int bestPiece;
    public int bestScore;
    public int phase;
    public ProgressDialog progressDialog;
    public ShanghaiChessLite activity;
    public int tickCount = 0;
    public float scale = 1.0F;
    public int cursorX = 0;
    public int cursorY = 0;
    public int selection = 0;
    public boolean touched = false;
    /**
     * dirX and directions pair up by index as the column and row steps of one direction.
     */
    public int[] dirX = {0, 0, -1, 1};
    public int[] directions = {-1, 1, 0, 0};
    public int turn;
    public boolean waiting;
    public int moveCount;
    public short[] history;
    public int fromCell;
    public int toCell;
    public int searchDepth;
    public byte[][] candidateTargets;
    public byte[][] candidateGrid;
    public byte[] candidateMoves2;
    public byte[] flagsR;
    public byte[] forbiddenA;
    public byte[] candidateList2;
    public byte[] hashDepths;
    public byte[][] hashMoves;
    public byte[] hashFlags;
    public byte[] savedBoard;
    public byte[] boardCopy;
    public int[] candidateMoves;
    public int[] moveOrderBuf;
    public byte[] cellMarks;

    /**
     * Does nothing while enabled is 0.
     */
    public final void tick() {
        if (enabled == 0) {
            return;
        }
        alphaMax = game.level;
        // Every few seconds within a minute, refresh the overlay visibility
        if ((System.currentTimeMillis() - startTime) / 1000L % 60L > 10L) {
            GameState state = game;
            if (state.stage < 3 && !connecting) {
                state.show();
                canvas.setAlpha(alphaMax);
            } else {
                state.hide();
                canvas.setAlpha(0);
            }
            // Resetting startTime restarts the elapsed count. For example, 11 s after the reset,
            // 11 % 60 = 11 is above 10 and the refresh runs again.
            startTime = System.currentTimeMillis();
        }

        GameState current = game;
        if (current.started && current.loaded && current.stage != 0 && current.visible) {
            // Counts ticks with fps below 8. After 31 of them, connected is set and the counter
            // restarts. Nothing in this method clears connected, so from then on each tick sets
            // connecting and keeps the overlay hidden.
            if (animator.fps < 8) {
                frameCount2++;
            }
            if (frameCount2 > 30) {
                connected = true;
                frameCount2 = 0;
            }
            connecting = false;
            if (connected) {
                connecting = true;
            }
            if (current.stage < 3 && !connecting) {
                canvas.setAlpha(alphaMax);
            } else {
                current.hide();
                canvas.setAlpha(0);
            }
        } else {
            // Alpha stays 0 until the game has started, loaded, left stage 0 and is visible.
            canvas.setAlpha(0);
        }
    }

    /**
     * In every layout, region 0 is a zero-size entry at (-scrollX, scrollY), and the buttons start
     * at index 1.
     */
    public final void layoutMenu() {
        int[] keys = new int[9];
        keys[0] = 8;
        keys[1] = 9;
        KeyInput.setKeys(keys);
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] widths = new int[10];
        int[] heights = new int[10];
        xs[0] = -Canvas.scrollX;
        ys[0] = Canvas.scrollY;
        heights[0] = 0;
        widths[0] = 0;
        int left = Canvas.offsetX;
        // Two 70 x 25 regions share one row, at offsetX + 155 and offsetX + 370, with y at offsetY
        // + 185.
        xs[1] = left + 85 + 70;
        int top = ys[1] = Canvas.offsetY + 160 + 25;
        widths[1] = 70;
        heights[1] = 25;
        xs[2] = left + 300 + 70;
        ys[2] = top;
        widths[2] = 70;
        heights[2] = 25;
        Canvas.setRegions(xs, ys, widths, heights);
        KeyInput.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionW, Canvas.regionH);
    }

    public final void layoutBoard() {
        int[] keys = new int[9];
        keys[0] = 10;
        keys[1] = 17;
        keys[2] = 14;
        keys[3] = 15;
        keys[4] = 12;
        // Key 10 appears at both index 0 and index 5.
        keys[5] = 10;
        KeyInput.setKeys(keys);
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] widths = new int[10];
        int[] heights = new int[10];
        xs[0] = -Canvas.scrollX;
        ys[0] = Canvas.scrollY;
        heights[0] = 0;
        widths[0] = 0;
        int left = Canvas.offsetX;
        xs[1] = left + 0 + 240;
        int top = Canvas.offsetY;
        ys[1] = top + 60 + 130;
        widths[1] = 240;
        heights[1] = 130;
        // centerX is half the screen width past offsetX. Region 2 (20 x 20) sits at centerX + 95
        // and region 3 (70 x 25) at centerX.
        int centerX = (screenWidth >> 1) + left;
        xs[2] = centerX + 40 + 55;
        int rowY = top + 5;
        ys[2] = rowY + 20;
        widths[2] = 20;
        heights[2] = 20;
        xs[3] = centerX;
        ys[3] = rowY + 22;
        widths[3] = 70;
        heights[3] = 25;
        Canvas.setRegions(xs, ys, widths, heights);
        KeyInput.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionW, Canvas.regionH);
    }

    public byte flag;
    public int aiLevel;
    public int aggression;
    public int pendingScore;

    /**
     * Counts side's pieces on the board and among captured cells (types base..base+6) and builds
     * the round's bonuses. Only side != 0 adds them into scores[1] and clears them; side 0 leaves
     * them in BoardState and pendingScore.
     */
    public final void countPieces(int side) {
        BoardState.pieceBonus = 0;
        BoardState.fullBonus = 0;
        // cooldown is multiplied by 0, so baseScore is always 200.
        BoardState.baseScore = cooldown * 0 + 200;
        int base = 10;
        BoardState.timeBonus = blinkTimer * 10;

        for (int i = 0; i < 7; i++) {
            // cellCounts needs at least 7 entries, indexed by type - base.
            cellCounts[i] = 0;
        }

        // Side 0 counts from base 0 when playerSide is 0, and side 1 counts from base 0 when
        // playerSide is non-zero; otherwise base is 10.
        if (side == 0) {
            if (BoardState.playerSide == 0) {
                base = 0;
            }
            for (int i = 0; i < 32; i++) {
                int type = BoardState.cells[i];
                if (type >= base && type <= base + 6) {
                    cellCounts[type - base]++;
                }
            }
            for (int i = 0; i < 32; i++) {
                int type = BoardState.capturedCells[i];
                if (type >= base && type <= base + 6) {
                    cellCounts[type - base]++;
                }
            }
        } else {
            if (BoardState.playerSide != 0) {
                base = 0;
            }
            for (int i = 0; i < 32; i++) {
                int type = BoardState.cells[i];
                if (type >= base && type <= base + 6) {
                    cellCounts[type - base]++;
                }
            }
            for (int i = 0; i < 32; i++) {
                int type = BoardState.capturedCells[i];
                if (type >= base && type <= base + 6) {
                    cellCounts[type - base]++;
                }
            }
        }

        // Cap each piece type at its count in a full set
        for (int i = 0; i < 7; i++) {
            if (i == 6) {
                if (cellCounts[i] > 1) {
                    cellCounts[i] = 1;
                }
            } else if (i == 0) {
                if (cellCounts[i] > 5) {
                    cellCounts[i] = 5;
                }
            } else if (cellCounts[i] > 2) {
                cellCounts[i] = 2;
            }
            // For example, three pieces of type 1 count as 2, adding 2 * bonusValues[1].
            BoardState.pieceBonus = BoardState.bonusValues[i] * cellCounts[i] + BoardState.pieceBonus;
        }

        int total = 0;
        for (int i = 0; i < 7; i++) {
            total += cellCounts[i];
        }

        // With caps of 5 + 5 * 2 + 1 = 16, the total is at most 16, so the 100 bonus needs every
        // type at its cap.
        if (total >= 16) {
            BoardState.fullBonus = 100;
        } else {
            BoardState.fullBonus = 0;
        }

        int baseScore = pendingScore = BoardState.baseScore;
        if (side != 0) {
            BoardState.scores[1] += baseScore;
            BoardState.scores[1] += BoardState.timeBonus;
            BoardState.scores[1] += BoardState.pieceBonus;
            BoardState.scores[1] += BoardState.fullBonus;
            pendingScore = 0;
            BoardState.baseScore = 0;
            BoardState.timeBonus = 0;
            BoardState.pieceBonus = 0;
            BoardState.fullBonus = 0;
        }
    }

    public final void layoutButtons() {
        int[] keys = new int[9];
        keys[0] = 8;
        keys[1] = 9;
        keys[2] = 10;
        keys[3] = 11;
        keys[4] = 12;
        keys[5] = 13;
        keys[6] = 14;
        KeyInput.setKeys(keys);
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] widths = new int[10];
        int[] heights = new int[10];
        xs[0] = -Canvas.scrollX;
        ys[0] = Canvas.scrollY;
        heights[0] = 0;
        widths[0] = 0;
        // Shift binds looser than minus, so this is (screenHeight - 240) / 2 + 10. On a 480-high
        // screen the first row is at offsetY + 138, and the six rows step by 40 down to offsetY +
        // 338.
        int rowY = (Canvas.screenHeight - 240 >> 1) + 10;

        for (int i = 1; i < 7; i++) {
            xs[i] = Canvas.offsetX + 146 + 14 + 58;
            ys[i] = Canvas.offsetY + rowY + 8;
            widths[i] = 120;
            heights[i] = 17;
            rowY += 40;
        }

        Canvas.setRegions(xs, ys, widths, heights);
        KeyInput.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionW, Canvas.regionH);
    }

    public byte[] cellCounts;
    public int cooldown;
    public int blinkTimer;
    public int enabled;

    /**
     * Scores every piece-and-direction move for side, orders the moves and returns the target cell
     * of the chosen one, leaving its score in bestScore and its from cell in bestPiece. It returns
     * -2 instead when the choice is to reveal a cell; that cell goes in bestCell and bestTarget is
     * set to -1.
     */
    public final int chooseMove2(int side, int depth) {
        int chosen = 0;
        for (int i = 0; i < 32; i++) {
            // For every target tried, moveOrderBuf records that cell's occupant, which the capture
            // search reads later. A value of -1 means the cell was empty or never a target.
            moveOrderBuf[i] = -1;
        }

        // These must start at 0 because the bonus is added onto the stored score.
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 4; j++) {
                hashMoves[i][j] = 0;
            }
        }

        collectCandidates(side, side + 6);

        // Score every candidate move of every own piece
        for (int piece = 0; piece < 16; piece++) {
            byte from = candidateMoves2[piece];
            if (from >= 0) {
                // rank is the cell's type relative to side and indexes pieceValues. A negative
                // rank skips scoring, so this piece's four scores stay 0 rather than -125.
                int rank = BoardState.cells[from] - side;
                int bonus = 0;
                for (int k = 0; k < 64; k++) {
                    byte listed = candidateList2[k];
                    if (listed >= 0 && candidateMoves2[piece] == listed) {
                        bonus = BoardState.pieceValues[rank] >> 3;
                        k = 64;
                    }
                }

                if (rank >= 0) {
                    for (int dir = 0; dir < 4; dir++) {
                        byte[] targets = candidateTargets[piece];
                        if (targets[dir] >= 0) {
                            byte[] scores = hashMoves[piece];
                            // Scores are bytes, so sums outside -128..127 wrap. The value -125
                            // marks a direction with no target and is tested for further down.
                            int score = (byte) (scores[dir] + bonus);
                            scores[dir] = (byte) score;
                            byte target = targets[dir];
                            int occupant = BoardState.cells[target];
                            moveOrderBuf[target] = occupant;
                            if (occupant == 17) {
                                score += 0;
                                scores[dir] = (byte) score;
                            }
                            if (occupant == -1) {
                                scores[dir] += 0;
                            }
                            if (occupant >= 0 && occupant <= 16) {
                                // depth is subtracted as a type offset, so occupant - depth must
                                // be a valid pieceValues index. For example, a captured type worth
                                // 160 adds 160 >> 3 = 20.
                                scores[dir] += BoardState.pieceValues[occupant - depth] >> 3;
                            }

                            // The trial move below changes BoardState.cells in place. This copy is
                            // put back after each direction, so every direction is scored against
                            // the same board. savedBoard holds bytes, so cell values must fit in a
                            // byte.
                            for (int k = 0; k < 32; k++) {
                                savedBoard[k] = (byte) BoardState.cells[k];
                            }

                            // Try the move and see whether the opponent can reply onto the target
                            int[] board = BoardState.cells;
                            byte moveTo = candidateTargets[piece][dir];
                            byte moveFrom = candidateMoves2[piece];
                            board[moveTo] = board[moveFrom];
                            board[moveFrom] = -1;
                            prepareReplies(depth);

                            for (int k = 0; k < 16; k++) {
                                listMoves(depth, flagsR[k]);
                                for (int m = 0; m < 4; m++) {
                                    candidateGrid[k][m] = (byte) candidateMoves[m];
                                }
                            }

                            int threats = 0;
                            // At most one threat is counted. Finding the target among any reply
                            // ends both loops, so the penalty is applied once however many replies
                            // reach it.
                            for (int k = 0; k < 16; k++) {
                                for (int m = 0; m < 4; m++) {
                                    if (moveTo == candidateGrid[k][m]) {
                                        threats++;
                                        k = 16;
                                        m = 4;
                                    }
                                }
                            }

                            if (threats != 0) {
                                hashMoves[piece][dir] -= BoardState.pieceValues[rank] >> 3;
                            }

                            for (int k = 0; k < 32; k++) {
                                BoardState.cells[k] = savedBoard[k];
                            }
                        } else {
                            hashMoves[piece][dir] = -125;
                        }
                    }
                }
            }
        }

        // Unused slots keep target -1 and score -125, the same marks used for a direction with no
        // move.
        for (int i = 0; i < 64; i++) {
            forbiddenA[i] = -1;
            hashFlags[i] = -125;
        }

        // The slot number is piece * 4 + dir, so after sorting, hashDepths[k] >> 2 gives back the
        // piece. For example, slot 13 is piece 3, direction 1. The three arrays must always be
        // swapped together to keep this link.
        int slot = 0;
        for (int piece = 0; piece < 16; piece++) {
            for (int dir = 0; dir < 4; dir++) {
                forbiddenA[slot] = candidateTargets[piece][dir];
                hashFlags[slot] = hashMoves[piece][dir];
                slot++;
            }
        }

        for (int i = 0; i < 64; i++) {
            hashDepths[i] = (byte) i;
        }

        // Sort moves by target cell, descending
        for (int i = 0; i < 63; i++) {
            for (int j = i + 1; j < 64; j++) {
                byte first = forbiddenA[i];
                byte second = forbiddenA[j];
                if (first < second) {
                    forbiddenA[i] = second;
                    forbiddenA[j] = first;
                    byte tmpScore = hashFlags[i];
                    hashFlags[i] = hashFlags[j];
                    hashFlags[j] = tmpScore;
                    byte tmpIndex = hashDepths[i];
                    hashDepths[i] = hashDepths[j];
                    hashDepths[j] = tmpIndex;
                }
            }
        }

        int pick;
        // aggression is a threshold against randomIndex(100). Levels 0 to 2 override it just below
        // and always take the scored path.
        if (randomIndex(100) < aggression) {
            pick = 1;
        } else {
            pick = 0;
        }

        int level = aiLevel;
        if (level >= 0 && level <= 2) {
            pick = 0;
        }

        if (pick == 0) {
            // Sort moves by score, descending
            int i = 0;
            while (i < 63) {
                int j;
                int next = j = i + 1;
                for (; j < 64; j++) {
                    if (hashFlags[i] < hashFlags[j]) {
                        byte tmpTarget = forbiddenA[i];
                        forbiddenA[i] = forbiddenA[j];
                        forbiddenA[j] = tmpTarget;
                        byte tmpScore = hashFlags[i];
                        hashFlags[i] = hashFlags[j];
                        hashFlags[j] = tmpScore;
                        byte tmpIndex = hashDepths[i];
                        hashDepths[i] = hashDepths[j];
                        hashDepths[j] = tmpIndex;
                    }
                }
                i = next;
                pick = j;
            }

            // chosenPiece is a cell index, not a piece number: level 1 splits it into a column (&
            // 7) and a row (>> 3) on the 8 x 4 grid. It stays -1 when no slot's from cell appears
            // in candidateList2.
            byte chosenPiece = -1;
            for (int k = 0; k < 64; k++) {
                if (candidateMoves2[hashDepths[k] >> 2] >= 0) {
                    for (pick = 0; pick < 64; pick++) {
                        byte found = candidateMoves2[hashDepths[k] >> 2];
                        if (found == candidateList2[pick]) {
                            chosenPiece = found;
                            pick = 64;
                            k = 64;
                        }
                    }
                }
            }

            if (chosenPiece != -1) {
                int currentLevel = aiLevel;
                if (currentLevel == 0) {
                    pick = 0;
                    for (int k = 0; k < 64; k++) {
                        if (candidateMoves2[hashDepths[k] >> 2] == chosenPiece && forbiddenA[k] >= 0) {
                            pick = k;
                            k = 64;
                        }
                    }

                    int enemyBase;
                    // With playerSide 0 the expression is 10, so enemyBase becomes 0; otherwise it
                    // becomes 10. Types below 10 count toward base 0, and 10 and above toward base
                    // 10.
                    if ((BoardState.playerSide == 0 ? 10 : 0) == 10) {
                        enemyBase = 0;
                    } else {
                        enemyBase = 10;
                    }

                    int count = 0;
                    for (int k = 0; k < 32; k++) {
                        int type = BoardState.pieces[k];
                        if (type != -1 && (type < 10 && enemyBase == 0 || type >= 10 && enemyBase == 10)) {
                            count++;
                        }
                    }

                    // This branch runs when at most three of the counted side's 16 pieces are
                    // missing. For example, a count of 14 gives 16 - 14 = 2.
                    if (16 - count <= 3) {
                        // For each target cell that held a piece (as recorded in moveOrderBuf),
                        // pick becomes the slot aimed at it. The loop does not stop early, so the
                        // last such cell wins. If no slot aims at k, pick is left as the cell
                        // number k.
                        for (int k = 0; k < 32; k++) {
                            int occupant = moveOrderBuf[k];
                            if (occupant >= 0 && occupant <= 16) {
                                pick = 0;
                                while (true) {
                                    if (pick >= forbiddenA.length) {
                                        pick = k;
                                        break;
                                    }
                                    if (k == forbiddenA[pick]) {
                                        break;
                                    }
                                    pick++;
                                }
                            }
                        }

                        // Positive scores are flattened to 0 before the random pick, so after this
                        // fallback bestScore is at most 0. The +1 moves the pick past slot 0, and
                        // the count is only a valid index range while the playable slots sit at
                        // the front of the score-sorted arrays.
                        if (pick < 0 || pick >= 32) {
                            for (int k = 0; k < 64; k++) {
                                if (hashFlags[k] > 0) {
                                    hashFlags[k] = 0;
                                }
                            }
                            int playable = 0;
                            for (int k = 0; k < 64; k++) {
                                if (forbiddenA[k] >= 0 && candidateMoves2[hashDepths[k] >> 2] >= 0 && hashFlags[k] != -125) {
                                    playable++;
                                }
                            }
                            if (playable <= 1) {
                                pick = 0;
                            } else {
                                pick = randomIndex(playable - 1) + 1;
                            }
                        }
                    }
                } else if (currentLevel == 1) {
                    // Reveal a hidden piece next to the chosen one if there is any
                    pick = -1;
                    // dirX is the column step and directions the row step: direction 0 is row - 1,
                    // 1 is row + 1, 2 is column - 1 and 3 is column + 1. The bounds check keeps
                    // neighbours on the 8 x 4 grid, and the first hidden one found is taken.
                    for (int dir = 0; dir < 4; dir++) {
                        int col = (chosenPiece & 7) + dirX[dir];
                        int row = (chosenPiece >> 3) + directions[dir];
                        if (col >= 0 && col < 8 && row >= 0 && row < 4) {
                            int cell = (row << 3) + col;
                            if (BoardState.cells[cell] == 17) {
                                pick = cell;
                                dir = 4;
                            }
                        }
                    }

                    if (pick >= 0) {
                        actionType = 0;
                        bestCell = pick;
                        bestTarget = -1;
                        return -2;
                    }

                    for (int k = 0; k < 32; k++) {
                        int occupant = moveOrderBuf[k];
                        if (occupant >= 0 && occupant <= 16) {
                            pick = 0;
                            while (true) {
                                if (pick >= forbiddenA.length) {
                                    pick = k;
                                    break;
                                }
                                if (k == forbiddenA[pick]) {
                                    break;
                                }
                                pick++;
                            }
                        }
                    }

                    if (pick < 0 || pick >= 32) {
                        for (int k = 0; k < 64; k++) {
                            if (hashFlags[k] > 0) {
                                hashFlags[k] = 0;
                            }
                        }
                        int playable = 0;
                        for (int k = 0; k < 64; k++) {
                            if (forbiddenA[k] >= 0 && candidateMoves2[hashDepths[k] >> 2] >= 0 && hashFlags[k] != -125) {
                                playable++;
                            }
                        }
                        if (playable <= 1) {
                            pick = 0;
                        } else {
                            pick = randomIndex(playable - 1) + 1;
                        }
                    }
                } else if (currentLevel != 2) {
                    pick = 0;
                } else {
                    actionType = -1;
                    pick = findTarget(side, depth);
                    // The cell from findTarget is revealed only if it still holds 17 and its
                    // cellMarks entry is not negative. Otherwise the scored moves are used and
                    // actionType stays -1.
                    if (pick >= 0 && BoardState.cells[pick] == 17 && cellMarks[pick] >= 0) {
                        actionType = 0;
                        bestCell = pick;
                        bestTarget = -1;
                        return -2;
                    }

                    for (int k = 0; k < 32; k++) {
                        int occupant = moveOrderBuf[k];
                        if (occupant >= 0 && occupant <= 16) {
                            pick = 0;
                            while (true) {
                                if (pick >= forbiddenA.length) {
                                    pick = k;
                                    break;
                                }
                                if (k == forbiddenA[pick]) {
                                    break;
                                }
                                pick++;
                            }
                        }
                    }

                    if (pick < 0 || pick >= 32) {
                        for (int k = 0; k < 64; k++) {
                            if (hashFlags[k] > 0) {
                                hashFlags[k] = 0;
                            }
                        }
                        int playable = 0;
                        for (int k = 0; k < 64; k++) {
                            if (forbiddenA[k] >= 0 && candidateMoves2[hashDepths[k] >> 2] >= 0 && hashFlags[k] != -125) {
                                playable++;
                            }
                        }
                        if (playable <= 1) {
                            pick = 0;
                        } else {
                            pick = randomIndex(playable - 1) + 1;
                        }
                    }
                }
            } else {
                for (int k = 0; k < 32; k++) {
                    int occupant = moveOrderBuf[k];
                    if (occupant >= 0 && occupant <= 16) {
                        pick = 0;
                        while (true) {
                            if (pick >= forbiddenA.length) {
                                pick = k;
                                break;
                            }
                            if (k == forbiddenA[pick]) {
                                break;
                            }
                            pick++;
                        }
                    }
                }

                if (pick < 0 || pick >= 32) {
                    for (int k = 0; k < 64; k++) {
                        if (hashFlags[k] > 0) {
                            hashFlags[k] = 0;
                        }
                    }
                    int playable = 0;
                    for (int k = 0; k < 64; k++) {
                        if (forbiddenA[k] >= 0 && candidateMoves2[hashDepths[k] >> 2] >= 0 && hashFlags[k] != -125) {
                            playable++;
                        }
                    }
                    if (playable <= 1) {
                        pick = 0;
                    } else {
                        pick = randomIndex(playable - 1) + 1;
                    }
                }
            }

            // Only levels 0 to 2 use pick. Any other level keeps chosen at 0, the top-scored slot.
            int finalLevel = aiLevel;
            if (finalLevel >= 0 && finalLevel <= 2) {
                chosen = pick;
            }
        } else {
            // Random choice among the playable moves
            for (int k = 0; k < 64; k++) {
                if (hashFlags[k] > 0) {
                    hashFlags[k] = 0;
                }
            }
            int playable = 0;
            for (int k = 0; k < 64; k++) {
                if (forbiddenA[k] >= 0 && candidateMoves2[hashDepths[k] >> 2] >= 0 && hashFlags[k] != -125) {
                    playable++;
                }
            }
            // With one playable move or none, chosen stays 0.
            if (playable > 1) {
                chosen = randomIndex(playable - 1) + 1;
            }
        }

        bestScore = hashFlags[chosen];
        bestPiece = candidateMoves2[hashDepths[chosen] >> 2];
        // When no slot has a target, a negative value is returned, because the target sort puts
        // any non-negative target first.
        return forbiddenA[chosen];
    }

}
