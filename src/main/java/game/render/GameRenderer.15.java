package game.render;

import android.opengl.GLSurfaceView;
import engine.SoundPlayer;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public static boolean debugMode = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static int animDelay = 8;
    /**
     * Shared by every renderer. chooseMove writes each animation script into these two arrays.
     */
    public static byte[] animFrames = new byte[50];
    public static int[] animTimes = new int[50];
    public static long lastFrameTime = 0L;
    public int bestPiece;
    public int attackCount;
    public GameView view;
    public int actionType;
    public int cellKind;
    public int aiLevel;
    public int moveTo;
    public int aggression;
    public int promotionPiece;
    public boolean surfaceReady = false;
    public int selectedCell = -1;
    public int menuState = 0;
    public float[] scale = {1.0F, 1.0F};
    public int tickCount = 0;
    public int scrollOffset = 0;
    public int timer = 0;
    public float zoom = 1.0F;
    public int phase = 0;
    public BoardState workState = new BoardState();
    public boolean touched = false;
    public boolean soundOn = true;
    public int[] directions = {-1, 1, 0, 0};
    /**
     * 32 entries, one per cell and eight per row: -4, 2, 5 and 6 row by row.
     */
    public final byte[] rowWeights = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6};
    public int pathStep = 0;
    public int bestScore;
    public byte sideFlag;
    public int viewWidth;
    public int viewHeight;
    public int viewMode;
    public byte[] rowBuffer;
    public byte[] columnBuffer;
    public byte lastKey;
    public int touchStartX;
    public int touchStartY;
    public byte[] pieceOrder;
    public byte flipSide;
    public byte flipRank;
    public boolean aiThinking;
    public int bestCell;
    public int bestTarget;
    public byte[][] candidateGrid;
    public byte[] ownPieces;
    public byte[] enemyPieces;
    public byte[] moveTargets;
    public byte[] threatList;
    public byte[] moveSources;
    public byte[] moveScores;
    public byte[] savedBoard;
    public byte[] pieceFlags;
    public int evalScore;
    public byte genFlags;
    public int[][] legalMask;
    public int pathLength;
    public int searchCount;
    public byte[] rankReached;
    public int[][] groupIds;
    public int[][] groupSizes;
    public int[][] boardCells;
    public int[][] checkMaskB;
    public int[][] evasionMaskA;
    public int[][] cellOwners;
    public int[][] captureMask;
    public byte[] moveBufferA;
    public byte[] bestKey;
    public byte[] indexBuffer;
    public int[] candidateMoves;
    public byte[] blocked;
    public final byte[] pieceCounts;
    public short soundId;

    /**
     * Picks the computer's action and scripts its animation. Action 0 acts on a single cell
     * holding 17 (bestCell only), action 1 moves bestCell onto an occupied bestTarget, action 2
     * moves it onto an empty cell (-1), and -1 means nothing was chosen. bestTarget and pathStep
     * keep their values between calls and carry a multi-step plan forward.
     */
    public final void chooseMove() {
        int aiSide;
        if (this.board.playerSide == 0) {
            aiSide = 10;
        } else {
            aiSide = 0;
        }
        int enemySide;
        if (aiSide == 10) {
            enemySide = 0;
        } else {
            enemySide = 10;
        }
        // Picks the row of gridA for this level as totalScore * 12 + options[1] - 52. For example,
        // totalScore 2 and options[1] 53 give row 25. actionType holds this row index only until
        // it is reset after layoutBoard.
        int levelOffset = this.board.options[1] - 52;
        int paramRow = this.actionType = this.board.totalScore * 12 + levelOffset;
        int[] params = this.board.gridA[paramRow];
        this.cellKind = params[0];
        this.aiLevel = params[1];
        this.aggression = params[3];
        this.promotionPiece = params[4];
        this.moveTo = params[5];
        // Column 6 is compared against randomIndex(100) as a percentage for setting genFlags. When
        // genFlags is set, checkMove must later accept a placement.
        if (randomIndex(100) < this.board.gridA[this.actionType][6]) {
            this.genFlags = 1;
        } else {
            this.genFlags = 0;
        }
        layoutBoard(aiSide, enemySide);
        this.actionType = -1;
        this.bestPiece = -1;
        int action;
        // How the labels exit: breaking resolved keeps the action set just before the break, and
        // breaking moveChosen always lands on action = 1. Breaking hintChosen falls through to the
        // check below, which reads the action from actionType.
        resolved: {
            // When the first own-piece slot is empty, the first choice is a cell from findCell
            // that holds 17 and has a non-negative blocked entry.
            if (this.ownPieces[0] < 0) {
                this.actionType = -1;
                int cell = findCell(aiSide, enemySide);
                if (cell >= 0 && this.board.cells[cell] == 17 && this.blocked[cell] >= 0) {
                    this.actionType = 0;
                    this.bestCell = cell;
                    this.bestTarget = -1;
                    action = 0;
                    break resolved;
                }
                this.board.cellOwner[1] = 0;
            }
            moveChosen: {
                hintChosen: {
                    if (this.pathStep == 0) {
                        for (int k = 0; k < 18; k++) {
                            this.boardCells[0][k] = -1;
                        }
                        for (int row = 0; row < 2; row++) {
                            for (int k = 0; k < 18; k++) {
                                this.groupIds[row][k] = -1;
                                this.groupSizes[row][k] = 0;
                            }
                        }
                        // searchPath and the replay below write into board.cells. This snapshot is
                        // therefore restored before each piece, after the search and after the
                        // replay. The byte cast requires every cell value to fit in a byte.
                        for (int k = 0; k < 32; k++) {
                            this.savedBoard[k] = (byte) this.board.cells[k];
                        }
                        this.searchCount = 0;
                        for (int k = 0; k < 7; k++) {
                            this.rankReached[k] = 0;
                        }
                        // Search a path for each own piece over the cells it may enter.
                        for (int p = 0; p < 16; p++) {
                            // legalMask has a one-cell border: cell k sits at row (k >> 3) + 1 and
                            // column (k & 7) + 1, so the 32 cells fill rows 1..4 and columns 1..8.
                            // For example, k = 13 lands at row 2, column 6. This reset also sets
                            // the border to 1.
                            for (int row = 0; row < 6; row++) {
                                for (int col = 0; col < 10; col++) {
                                    this.legalMask[row][col] = 1;
                                }
                            }
                            for (int k = 0; k < 32; k++) {
                                this.board.cells[k] = this.savedBoard[k];
                            }
                            byte pieceCell = this.ownPieces[p];
                            if (pieceCell >= 0) {
                                int rank = this.board.cells[pieceCell] - aiSide;
                                // A rank is the cell value minus the side offset (0 or 10) and is
                                // valid from 0 to 6. Own pieces, empty cells (-1) and cells
                                // holding 17 fall outside 0..6 for the enemy offset, so every rule
                                // below leaves them at 1. Only enemy cells can be closed.
                                if (rank >= 0 && rank <= 6 && rank != 1 && rank != 3) {
                                    // Rank 0 may enter any enemy cell except ranks 0 and 6.
                                    // Setting rank to 100 is a sentinel that skips the general
                                    // rule at the end.
                                    if (rank == 0) {
                                        for (int k = 0; k < 32; k++) {
                                            int enemyRank = this.board.cells[k] - enemySide;
                                            int row = (k >> 3) + 1;
                                            int col = (k & 7) + 1;
                                            if (enemyRank >= 0 && enemyRank <= 6) {
                                                if (enemyRank != 0 && enemyRank != 6) {
                                                    this.legalMask[row][col] = 1;
                                                } else {
                                                    this.legalMask[row][col] = 0;
                                                }
                                            } else {
                                                this.legalMask[row][col] = 1;
                                            }
                                        }
                                        rank = 100;
                                    }
                                    // Rank 6 may enter only enemy rank 0.
                                    if (rank == 6) {
                                        for (int k = 0; k < 32; k++) {
                                            int enemyRank = this.board.cells[k] - enemySide;
                                            int row = (k >> 3) + 1;
                                            int col = (k & 7) + 1;
                                            if (enemyRank >= 0 && enemyRank <= 6) {
                                                if (enemyRank == 0) {
                                                    this.legalMask[row][col] = 1;
                                                } else {
                                                    this.legalMask[row][col] = 0;
                                                }
                                            } else {
                                                this.legalMask[row][col] = 1;
                                            }
                                        }
                                        rank = 100;
                                    }
                                    if (rank == 1) {
                                        for (int k = 0; k < 32; k++) {
                                            int enemyRank = this.board.cells[k] - enemySide;
                                            int row = (k >> 3) + 1;
                                            int col = (k & 7) + 1;
                                            if (enemyRank >= 0 && enemyRank <= 6) {
                                                this.legalMask[row][col] = 0;
                                            } else {
                                                this.legalMask[row][col] = 1;
                                            }
                                        }
                                        rank = 100;
                                    }
                                    // General rule: an enemy cell is open only to a lower own
                                    // rank, and equal ranks block. Rank 4 may enter rank 5 but not
                                    // rank 4.
                                    if (rank != 100) {
                                        for (int k = 0; k < 32; k++) {
                                            int enemyRank = this.board.cells[k] - enemySide;
                                            int row = (k >> 3) + 1;
                                            int col = (k & 7) + 1;
                                            if (enemyRank >= 0 && enemyRank <= 6) {
                                                if (rank >= enemyRank) {
                                                    this.legalMask[row][col] = 0;
                                                } else {
                                                    this.legalMask[row][col] = 1;
                                                }
                                            } else {
                                                this.legalMask[row][col] = 1;
                                            }
                                        }
                                    }
                                    this.pathLength = 0;
                                    byte startCell = this.ownPieces[p];
                                    // Closing the start cell keeps the search from routing back
                                    // through it.
                                    this.legalMask[(startCell >> 3) + 1][(startCell & 7) + 1] = 0;
                                    searchPath(aiSide, enemySide, this.board.cells[startCell], startCell);
                                    // The plan and its gains are overwritten for every searched
                                    // piece, so they belong to the last piece searched. The loop
                                    // ends early (p = 16) once rankReached flags the rank of the
                                    // piece just searched.
                                    for (int k = 0; k < 18; k++) {
                                        this.boardCells[0][k] = this.groupIds[1][k];
                                        this.checkMaskB[0][k] = this.groupSizes[1][k];
                                        this.groupIds[0][k] = -1;
                                    }
                                    if (this.rankReached[this.board.cells[this.ownPieces[p]] - aiSide] == 1) {
                                        p = 16;
                                    }
                                }
                            }
                        }
                        for (int k = 0; k < 32; k++) {
                            this.board.cells[k] = this.savedBoard[k];
                        }
                        layoutBoard(aiSide, enemySide);
                        // Risk starts at 0 for filled plan steps and at 125 for empty slots, so
                        // unused slots sort last by gain minus risk.
                        for (int k = 0; k < 18; k++) {
                            if (this.boardCells[0][k] >= 0) {
                                this.evasionMaskA[0][k] = 0;
                            } else {
                                this.evasionMaskA[0][k] = 125;
                            }
                        }
                        // Replay the planned path and rate the threat after each step.
                        if (this.boardCells[0][2] >= 0) {
                            for (int step = 0; step < 17; step++) {
                                int[] plan = this.boardCells[0];
                                int from = plan[step];
                                if (from >= 0) {
                                    int next = step + 1;
                                    int to = plan[next];
                                    if (to >= 0) {
                                        this.board.cells[to] = this.board.cells[from];
                                        this.board.cells[plan[step]] = -1;
                                        int firstOwner = this.cellOwners[0][2];
                                        collectTargetsInRange(enemySide);
                                        for (int enemyIndex = 0; enemyIndex < 16; enemyIndex++) {
                                            gatherTargets(enemySide, this.enemyPieces[enemyIndex]);
                                            for (int k = 0; k < 4; k++) {
                                                this.candidateGrid[enemyIndex][k] = (byte) this.candidateMoves[k];
                                            }
                                        }
                                        byte threatCount = collectCandidates(aiSide, aiSide + 6);
                                        // Sorting all 64 entries in falling order pushes the -1
                                        // fillers behind every cell index. The first threatCount
                                        // entries can then be ranked by piece value.
                                        for (int outer = 0; outer < 63; outer++) {
                                            for (int inner = outer + 1; inner < 64; inner++) {
                                                byte[] list = this.threatList;
                                                byte first = list[outer];
                                                byte second = list[inner];
                                                if (first < second) {
                                                    list[outer] = second;
                                                    list[inner] = first;
                                                }
                                            }
                                        }
                                        if (threatCount > 1) {
                                            // Orders the threatened own pieces by falling
                                            // pieceValues, so threatList[0] ends up as the most
                                            // valuable one.
                                            for (int outer = 0; outer < threatCount - 1; outer++) {
                                                for (int inner = outer + 1; inner < threatCount; inner++) {
                                                    byte[] list = this.threatList;
                                                    byte first = list[outer];
                                                    if (first >= 0) {
                                                        byte second = list[inner];
                                                        if (second >= 0) {
                                                            int[] values = this.board.pieceValues;
                                                            int[] cells = this.board.cells;
                                                            if (values[cells[first] - aiSide] < values[cells[second] - aiSide]) {
                                                                list[outer] = second;
                                                                list[inner] = first;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (threatCount > 0) {
                                            byte threat = this.threatList[0];
                                            if (threat >= 0) {
                                                // A step's risk is an eighth of that piece's value:
                                                // a value of 400 gives 50.
                                                this.evasionMaskA[0][next] = this.board.pieceValues[this.board.cells[threat] - aiSide] >> 3;
                                            }
                                        }
                                        continue;
                                    }
                                }
                                step = 18;
                            }
                        }
                        for (int k = 0; k < 18; k++) {
                            byte[] order = this.moveBufferA;
                            order[k] = 0;
                            order[k] = (byte) (0 + k);
                        }
                        // Sorts the slots by gain minus risk, highest first, carrying plan, gains,
                        // risks and the original step index along. moveBufferA[0] then names the
                        // best step.
                        for (int outer = 0; outer < 17; outer++) {
                            for (int inner = outer + 1; inner < 18; inner++) {
                                int[] gains = this.checkMaskB[0];
                                int[] risks = this.evasionMaskA[0];
                                if (gains[outer] - risks[outer] < gains[inner] - risks[inner]) {
                                    int[] plan = this.boardCells[0];
                                    int tmpCell = plan[outer];
                                    plan[outer] = plan[inner];
                                    plan[inner] = tmpCell;
                                    int tmpGain = gains[outer];
                                    gains[outer] = gains[inner];
                                    gains[inner] = tmpGain;
                                    int tmpRisk = risks[outer];
                                    risks[outer] = risks[inner];
                                    risks[inner] = tmpRisk;
                                    byte[] order = this.moveBufferA;
                                    byte tmpOrder = order[outer];
                                    order[outer] = order[inner];
                                    order[inner] = tmpOrder;
                                }
                            }
                        }
                        this.bestKey[0] = this.moveBufferA[0];
                        // Sorting on the original step index puts the plan back in path order.
                        // Only bestKey keeps the result of the previous sort.
                        for (int outer = 0; outer < 17; outer++) {
                            for (int inner = outer + 1; inner < 18; inner++) {
                                byte[] order = this.moveBufferA;
                                byte first = order[outer];
                                byte second = order[inner];
                                if (first > second) {
                                    int[] plan = this.boardCells[0];
                                    int tmpCell = plan[outer];
                                    plan[outer] = plan[inner];
                                    plan[inner] = tmpCell;
                                    int[] gains = this.checkMaskB[0];
                                    int tmpGain = gains[outer];
                                    gains[outer] = gains[inner];
                                    gains[inner] = tmpGain;
                                    int[] risks = this.evasionMaskA[0];
                                    int tmpRisk = risks[outer];
                                    risks[outer] = risks[inner];
                                    risks[inner] = tmpRisk;
                                    order[outer] = second;
                                    order[inner] = first;
                                }
                            }
                        }
                        for (int k = 0; k < 32; k++) {
                            this.board.cells[k] = this.savedBoard[k];
                        }
                        layoutBoard(aiSide, enemySide);
                        int[] plan = this.boardCells[0];
                        int firstCell = plan[0];
                        byte keyIndex;
                        int gain;
                        // The path is used only when it has three cells and its best step is step
                        // 2 or later. gain is that step's net value: a gain of 40 and a risk of 25
                        // give 15, which is enough to start.
                        if (firstCell >= 0 && plan[1] >= 0 && plan[2] >= 0 && (keyIndex = this.bestKey[0]) >= 2) {
                            gain = this.checkMaskB[0][keyIndex] - this.evasionMaskA[0][keyIndex];
                        } else {
                            gain = -1;
                        }
                        if (gain > 0) {
                            if (this.bestTarget == -1 || firstCell == this.board.lastMoveCell) {
                                // pathStep = 1 makes the following calls walk the plan. With
                                // bestKey 3 they move plan[1] to plan[2], then plan[2] to plan[3],
                                // and the call after that resets the path before acting. The walk
                                // therefore ends on plan[bestKey].
                                this.pathStep = 1;
                                this.actionType = 1;
                                this.bestCell = firstCell;
                                this.bestTarget = plan[1];
                                break moveChosen;
                            }
                        } else if (this.bestTarget == -1) {
                            this.actionType = -1;
                            this.bestTarget = -1;
                            solveLevel(aiSide, enemySide);
                            layoutBoard(aiSide, enemySide);
                            // captureMask is read only when cellOwners[0][2] is not negative;
                            // otherwise the hint step is skipped.
                            if ((this.cellOwners[0][2] >= 0 ? this.captureMask[0][this.indexBuffer[0]] : 0) > 0) {
                                pickHintMove();
                                for (int k = 0; k < 4; k++) {
                                    // Move slots come four per own piece, so moveIndex >> 2 is the
                                    // piece slot. Index 13 belongs to slot 3, and 16 pieces fill
                                    // the 64 slots.
                                    int moveIndex = this.candidateMoves[k];
                                    if (moveIndex >= 0) {
                                        byte target = this.moveTargets[moveIndex];
                                        if (target >= 0) {
                                            // An empty target makes this action 2; any other
                                            // occupant makes it action 1.
                                            if ((this.bestPiece = this.board.cells[target]) == -1) {
                                                this.actionType = 2;
                                            } else {
                                                this.actionType = 1;
                                            }
                                            this.bestCell = this.ownPieces[moveIndex >> 2];
                                            this.bestTarget = target;
                                            action = this.actionType;
                                            break hintChosen;
                                        }
                                    }
                                }
                            } else {
                                this.actionType = -1;
                                this.bestPiece = -1;
                                this.bestTarget = -1;
                            }
                        }
                    }
                    action = this.actionType;
                    // Reached when nothing was chosen, when the choice was rejected, or while a
                    // path is in progress. A path step leaves bestTarget non-negative, which
                    // selects the continuation branch below instead of the fallback chain.
                    if (action <= 0 || this.bestCell < 0) {
                        this.actionType = -1;
                        this.bestPiece = -1;
                        if (this.bestTarget == -1) {
                            // The target search runs when any of the three selectPieceScore calls
                            // returns a positive value.
                            int escape = selectPieceScore(-1, -1) > 0 ? 0 : -1;
                            int hidden = selectPieceScore(17, 17) > 0 ? 0 : escape;
                            int moveTarget;
                            if ((selectPieceScore(enemySide, enemySide + 6) > 0 ? 0 : hidden) != -1) {
                                moveTarget = findMoveTarget(aiSide, enemySide);
                            } else {
                                moveTarget = -1;
                            }
                            if (moveTarget >= 0) {
                                int piece = this.bestPiece;
                                // A target is taken here only when attackCount is above 0.
                                if (piece >= 0 && this.attackCount > 0) {
                                    if (this.board.cells[moveTarget] == -1) {
                                        this.actionType = 2;
                                        this.bestCell = piece;
                                        this.bestTarget = moveTarget;
                                        action = 2;
                                        break resolved;
                                    }
                                    this.actionType = 1;
                                    this.bestCell = piece;
                                    this.bestTarget = moveTarget;
                                    break moveChosen;
                                }
                            }
                            // A result of -2 from findMoveTarget skips the random scan and the
                            // findCell placement and goes on to the checks below.
                            if (moveTarget != -2) {
                                this.actionType = -1;
                                // moveTo is the percent chance of scanning for a placement: a
                                // target holding 17, a non-negative score and a non-negative
                                // blocked entry. The first match is kept as the fallback. When
                                // genFlags is set, checkMove must also accept the pair, and the
                                // first accepted match ends the scan.
                                if (randomIndex(100) < this.moveTo) {
                                    int chosen = -1;
                                    int fallback = -1;
                                    for (int moveIndex = 0; moveIndex < 64; moveIndex++) {
                                        byte target = this.moveTargets[moveIndex];
                                        if (target >= 0) {
                                            byte source = this.ownPieces[this.moveSources[moveIndex] >> 2];
                                            if (source >= 0) {
                                                byte score = this.moveScores[moveIndex];
                                                if (score > -120 && this.board.cells[target] == 17 && score >= 0) {
                                                    byte[] kinds = this.blocked;
                                                    byte targetKind = kinds[target];
                                                    if (targetKind >= 0) {
                                                        if (fallback == -1) {
                                                            fallback = moveIndex;
                                                        }
                                                        if (this.genFlags == 0 || checkMove(kinds[source], targetKind) != 0) {
                                                            chosen = moveIndex;
                                                        } else {
                                                            chosen = -1;
                                                        }
                                                        if (chosen >= 0) {
                                                            moveIndex = 64;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (chosen == -1 && fallback >= 0) {
                                        chosen = fallback;
                                    }
                                    // The chosen target must still be among the first ten cells
                                    // that gatherTargets reports for the source.
                                    if (chosen >= 0) {
                                        byte source = this.ownPieces[this.moveSources[chosen] >> 2];
                                        if (source >= 0) {
                                            gatherTargets(aiSide, source);
                                            int reachable = 0;
                                            for (int k = 0; k < 10; k++) {
                                                byte target = this.moveTargets[chosen];
                                                if (target == this.candidateMoves[k] && target >= 0) {
                                                    k = 10;
                                                    reachable = 1;
                                                }
                                            }
                                            if (reachable == 1) {
                                                this.actionType = 1;
                                                this.bestCell = this.ownPieces[this.moveSources[chosen] >> 2];
                                                this.bestTarget = this.moveTargets[chosen];
                                                break moveChosen;
                                            }
                                        }
                                    }
                                } else {
                                    this.actionType = -1;
                                    layoutBoard(aiSide, enemySide);
                                    int cell = findCell(aiSide, enemySide);
                                    if (cell >= 0 && this.board.cells[cell] == 17 && this.blocked[cell] >= 0) {
                                        this.actionType = 0;
                                        this.bestCell = cell;
                                        this.bestTarget = -1;
                                        action = 0;
                                        break resolved;
                                    }
                                }
                            }
                            if (this.actionType == -1) {
                                this.actionType = -1;
                                layoutBoard(aiSide, enemySide);
                                int cell = findCell(aiSide, enemySide);
                                if (cell >= 0 && this.board.cells[cell] == 17 && this.blocked[cell] >= 0) {
                                    this.actionType = 0;
                                    this.bestCell = cell;
                                    this.bestTarget = -1;
                                    action = 0;
                                    break resolved;
                                }
                            }
                            if (this.actionType == -1) {
                                this.actionType = findBestCapture(aiSide, enemySide);
                                // promotionPiece is the percent chance of discarding the capture
                                // found by findBestCapture.
                                if (randomIndex(100) < this.promotionPiece) {
                                    this.actionType = -1;
                                }
                                if (this.actionType == -1) {
                                    int target = findMoveTarget(aiSide, enemySide);
                                    // A result of -2 ends the search with action -1.
                                    if (target == -2) {
                                        action = this.actionType;
                                        break resolved;
                                    }
                                    if (target >= 0) {
                                        int piece = this.bestPiece;
                                        if (piece >= 0) {
                                            if (this.board.cells[target] == -1) {
                                                this.actionType = 2;
                                                this.bestCell = piece;
                                                this.bestTarget = target;
                                                action = 2;
                                                break resolved;
                                            }
                                            this.actionType = 1;
                                            this.bestCell = piece;
                                            this.bestTarget = target;
                                            break moveChosen;
                                        }
                                    }
                                }
                            }
                            // Last resort: whatever action selectPiece leaves in actionType is
                            // used as is.
                            selectPiece(aiSide, enemySide);
                        } else if (randomIndex(100) >= 0) {
                            int step = this.pathStep;
                            if (step > 0) {
                                // Continue along the stored path.
                                int nextStep = step + 1;
                                this.pathStep = nextStep;
                                this.actionType = 1;
                                int[] plan = this.boardCells[0];
                                int from = this.bestCell = plan[nextStep - 1];
                                if ((this.bestTarget = plan[nextStep]) < 0 || from < 0) {
                                    this.pathStep = 0;
                                    this.bestTarget = -1;
                                    this.actionType = -1;
                                }
                                // The path stops one step after the best step found by the search.
                                if (this.pathStep >= this.bestKey[0] + 1) {
                                    this.pathStep = 0;
                                    this.bestTarget = -1;
                                    this.actionType = -1;
                                }
                                action = this.actionType;
                                if (action >= 0) {
                                    break resolved;
                                }
                            }
                            if (this.actionType == -1) {
                                findMoveTarget(aiSide, enemySide);
                                this.actionType = -1;
                                for (int moveIndex = 0; moveIndex < 64; moveIndex++) {
                                    byte target = this.moveTargets[moveIndex];
                                    if (target >= 0) {
                                        byte source = this.ownPieces[this.moveSources[moveIndex] >> 2];
                                        if (source >= 0) {
                                            byte score = this.moveScores[moveIndex];
                                            if (score > -120) {
                                                int occupant = this.board.cells[target];
                                                // Only the piece that moved last may capture here,
                                                // and only with a non-negative score or on a
                                                // moveTo-percent roll.
                                                if (occupant != 17 && occupant != -1 && source == this.board.lastMoveCell
                                                        && (score >= 0 || randomIndex(100) < this.moveTo)) {
                                                    this.actionType = 1;
                                                    this.bestCell = this.ownPieces[this.moveSources[moveIndex] >> 2];
                                                    this.bestTarget = this.moveTargets[moveIndex];
                                                    break moveChosen;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Same scan as the placement scan above, restricted to the piece that
                            // moved last.
                            if (this.actionType == -1 && randomIndex(100) < this.moveTo) {
                                int chosen = -1;
                                int fallback = -1;
                                for (int moveIndex = 0; moveIndex < 64; moveIndex++) {
                                    byte target = this.moveTargets[moveIndex];
                                    if (target >= 0) {
                                        byte source = this.ownPieces[this.moveSources[moveIndex] >> 2];
                                        if (source >= 0) {
                                            byte score = this.moveScores[moveIndex];
                                            if (score > -120 && this.board.cells[target] == 17) {
                                                byte[] kinds = this.blocked;
                                                byte targetKind = kinds[target];
                                                if (targetKind >= 0 && score >= 0 && source == this.board.lastMoveCell) {
                                                    if (fallback == -1) {
                                                        fallback = moveIndex;
                                                    }
                                                    if (this.genFlags == 0 || checkMove(kinds[source], targetKind) != 0) {
                                                        chosen = moveIndex;
                                                    } else {
                                                        chosen = -1;
                                                    }
                                                    if (chosen >= 0) {
                                                        moveIndex = 64;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (chosen == -1 && fallback >= 0) {
                                    chosen = fallback;
                                }
                                if (chosen >= 0) {
                                    byte source = this.ownPieces[this.moveSources[chosen] >> 2];
                                    if (source >= 0) {
                                        gatherTargets(aiSide, source);
                                        int reachable = 0;
                                        for (int k = 0; k < 10; k++) {
                                            byte target = this.moveTargets[chosen];
                                            if (target == this.candidateMoves[k] && target >= 0) {
                                                reachable = 1;
                                                k = 10;
                                            }
                                        }
                                        if (reachable == 1) {
                                            this.actionType = 1;
                                            this.bestCell = this.ownPieces[this.moveSources[chosen] >> 2];
                                            this.bestTarget = this.moveTargets[chosen];
                                            break moveChosen;
                                        }
                                    }
                                }
                            }
                            // Nothing was applied, so the stored path is dropped.
                            updateState();
                            this.pathStep = 0;
                            this.bestTarget = -1;
                            this.actionType = -1;
                        } else {
                            updateState();
                            this.pathStep = 0;
                            this.bestTarget = -1;
                            this.actionType = -1;
                        }
                        action = this.actionType;
                    }
                }
                break resolved;
            }
            action = 1;
        }
        if (action == -1) {
            updateHighlight();
        } else {
            int valid;
            // Validation. Action 0 needs bestCell to hold 17. Actions 1 and 2 need bestCell in
            // ownPieces and bestTarget among the first ten cells from gatherTargets. Action 1 then
            // needs an occupied target (17 counts as occupied), and action 2 needs an empty one.
            if (action == 0) {
                int cell = this.bestCell;
                if (cell >= 0 && this.board.cells[cell] == 17) {
                    valid = 1;
                } else {
                    valid = 0;
                }
            } else {
                updateBoardTarget(aiSide);
                if (this.bestCell >= 0) {
                    valid = 0;
                    // The k = 16 exit keeps valid at 1 once a match is found; a miss leaves 0.
                    for (int k = 0; k < 16; k++) {
                        if (this.bestCell == this.ownPieces[k]) {
                            k = 16;
                            valid = 1;
                        } else {
                            valid = 0;
                        }
                    }
                } else {
                    valid = 0;
                }
                if (valid == 1) {
                    if (this.bestTarget >= 0) {
                        gatherTargets(aiSide, this.bestCell);
                        for (int k = 0; k < 10; k++) {
                            if (this.candidateMoves[k] == this.bestTarget) {
                                valid = 1;
                                k = 10;
                            } else {
                                valid = 0;
                            }
                        }
                    } else {
                        valid = 0;
                    }
                }
                if (valid == 1) {
                    if (action == 1 && this.board.cells[this.bestTarget] >= 0) {
                        valid = 1;
                    } else {
                        valid = 0;
                    }
                    if (action == 2 && this.board.cells[this.bestTarget] == -1) {
                        valid = 2;
                    }
                }
            }
            // An invalid choice is dropped when turnCount and movesSinceCapture are both non-zero.
            // Otherwise selectPiece picks again.
            if (valid == 0) {
                if (this.board.turnCount > 0 && this.board.movesSinceCapture != 0) {
                    if (valid != 1) {
                        updateState();
                        this.pathStep = 0;
                        this.bestTarget = -1;
                        action = -1;
                    }
                } else {
                    selectPiece(aiSide, enemySide);
                }
            }
        }
        // animFrames holds the step kinds and animTimes their arguments at the same index. Only
        // the entries shown are written; the rest keep their earlier contents. Action 0 uses four
        // steps, and actions 1 and 2 start with the same four before adding the target cell.
        if (action == 0) {
            soundPlayer.play(18);
            byte[] frames = GameRenderer.animFrames;
            frames[0] = 0;
            int[] times = GameRenderer.animTimes;
            times[0] = 5;
            frames[1] = 1;
            times[1] = this.bestCell;
            frames[2] = 0;
            times[2] = 1;
            frames[3] = 2;
            // Clearing bestTarget keeps the next call from treating this as a path in progress.
            this.bestTarget = -1;
        }
        // Action 1 keeps bestTarget, which is how a path step reaches the continuation branch on
        // the next call. It also restarts movesSinceCapture.
        if (action == 1) {
            this.board.movesSinceCapture = 0;
            byte[] frames = GameRenderer.animFrames;
            frames[0] = 0;
            int[] times = GameRenderer.animTimes;
            times[0] = 5;
            frames[1] = 1;
            times[1] = this.bestCell;
            frames[2] = 0;
            times[2] = 1;
            frames[3] = 2;
            frames[4] = 0;
            times[4] = 1;
            frames[5] = 1;
            times[5] = this.bestTarget;
            frames[6] = 2;
            frames[7] = 0;
            times[7] = 1;
            frames[8] = 3;
        }
        if (action == 2) {
            byte[] frames = GameRenderer.animFrames;
            frames[0] = 0;
            int[] times = GameRenderer.animTimes;
            times[0] = 5;
            frames[1] = 1;
            times[1] = this.bestCell;
            frames[2] = 0;
            times[2] = 1;
            frames[3] = 2;
            frames[4] = 0;
            times[4] = 1;
            frames[5] = 1;
            times[5] = this.bestTarget;
            frames[6] = 2;
            this.bestTarget = -1;
        }
    }
}
