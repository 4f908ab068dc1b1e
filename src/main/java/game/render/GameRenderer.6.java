package game.render;
import android.opengl.GLSurfaceView;

import engine.Canvas;
import engine.Painter;

/**
 * Renderer that also plans the computer's moves on a board of 4 rows by 8 columns, where cell =
 * (row << 3) + col. In the distance maps 127 marks a cell a path may not enter.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static boolean started = false;
    public static Painter painter = new Painter(GameRenderer.canvas);
    public static long lastTick = 0L;
    public int moveResult;
    public int flipStrategy;
    public float scale = 1.0F;
    public int stage = 0;
    public boolean ready = false;
    /**
     * Direction tables indexed alike: 0 = row - 1, 1 = row + 1, 2 = col - 1, 3 = col + 1.
     */
    public int[] colStep = {0, 0, -1, 1};
    public int[] rowStep = {-1, 1, 0, 0};
    public int cursor;
    public byte side;
    public int level;
    public byte[] buffer;
    public int moveCount;
    public int[] candidates;
    public int moveFrom;
    public int moveTo;
    public byte[] ownPieces;
    public byte[] enemyPieces;
    public byte[] ownReach;
    public byte[] enemyReach;
    public int[] distanceTemplate;
    public int pieceMapReady;
    public byte[] pieceAtCell;
    public byte[] moveCounts;
    public byte[] fromCells;
    public byte[] stepCells;
    public int bestStep;
    public int bestFrom;
    public int retryCount;
    public int bestIndex;
    public byte noHiddenPieces;
    public byte[] path;
    public int[] distances;
    public int[] neighbors;
    public byte[] flippable;

    /**
     * Chooses one step for an own piece towards the nearest enemy it can reach. Returns 2 for a
     * step onto an empty cell, 1 for a step onto an occupied cell, and -1 when there is no move,
     * including when either side has no pieces. A negative slot in ownPieces or enemyPieces is
     * skipped.
     */
    public final int planMove(int ownBase, int enemyBase) {
        moveResult = -1;
        int enemyCount = 0;
        for (int slot = 0; slot < 16; slot++) {
            if (enemyPieces[slot] >= 0) {
                enemyCount++;
            }
        }
        int ownCount = 0;
        for (int slot = 0; slot < 16; slot++) {
            if (ownPieces[slot] >= 0) {
                ownCount++;
            }
        }
        // The cell-to-slot map is built only on the first call. Later calls keep it current by
        // moving entries along with each chosen step.
        if (pieceMapReady == 0) {
            for (int slot = 0; slot < 16; slot++) {
                byte cell = ownPieces[slot];
                if (cell >= 0) {
                    this.pieceAtCell[cell] = (byte) slot;
                }
            }
            pieceMapReady = 1;
        }
        if (enemyCount > 0 && ownCount > 0) {
            int pairCount = enemyCount * ownCount;
            // One entry per (own piece, enemy piece) pair, so 3 own and 4 enemy pieces give 12
            // entries.
            byte[] targets = new byte[pairCount];
            byte[] scores = new byte[pairCount];
            for (int k = 0; k < pairCount; k++) {
                this.fromCells[k] = -1;
                // 127 marks an unused entry. Any real score is between 1 and 98.
                scores[k] = 127;
            }
            int found = 0;
            for (int own = 0; own < ownCount; own++) {
                byte from = ownPieces[own];
                byte firstEnemy = enemyPieces[0];
                System.arraycopy(distanceTemplate, 0, this.distances, 0, 32);
                // Cells the moving piece may not enter become 127, depending on its rank. Only
                // empty cells and enemies it could take stay open.
                int rank = Board.cells[from] - ownBase;
                if (rank >= 0 && rank <= 6) {
                    // Rank 1 may pass only through empty cells, so every occupied cell is blocked.
                    if (rank == 1) {
                        for (int cell = 0; cell < 32; cell++) {
                            if (Board.cells[cell] != -1) {
                                this.distances[cell] = 127;
                            }
                        }
                    } else {
                        if (rank == 0) {
                            // Rank 0 may enter only an enemy of rank 6. Own and hidden pieces are
                            // blocked.
                            for (int cell = 0; cell < 32; cell++) {
                                int value = Board.cells[cell];
                                int enemyRank = value - enemyBase;
                                if (enemyRank >= 0 && enemyRank <= 6) {
                                    if (enemyRank != 6) {
                                        this.distances[cell] = 127;
                                    }
                                } else if (value != -1) {
                                    this.distances[cell] = 127;
                                }
                            }
                        } else if (rank == 6) {
                            for (int cell = 0; cell < 32; cell++) {
                                int value = Board.cells[cell];
                                int enemyRank = value - enemyBase;
                                if (enemyRank >= 0 && enemyRank <= 6) {
                                    if (enemyRank == 0 || enemyRank == 6) {
                                        this.distances[cell] = 127;
                                    }
                                } else if (value != -1) {
                                    this.distances[cell] = 127;
                                }
                            }
                        } else {
                            // Ranks 2 to 5 are blocked by enemies of equal or higher rank.
                            for (int cell = 0; cell < 32; cell++) {
                                int value = Board.cells[cell];
                                int enemyRank = value - enemyBase;
                                if (enemyRank >= 0 && enemyRank <= 6) {
                                    if (rank <= enemyRank) {
                                        this.distances[cell] = 127;
                                    }
                                } else if (value != -1) {
                                    this.distances[cell] = 127;
                                }
                            }
                        }
                        int ownRank = Board.cells[from] - ownBase;
                        for (int e = 0; e < 16; e++) {
                            byte enemyCell = enemyPieces[e];
                            if (enemyCell >= 0) {
                                // Empty cells next to an enemy that could take this piece there
                                // are also blocked. The rank-3 case checks all ten neighbor
                                // entries; the other cases check only the first four.
                                findNeighbors(enemyBase, enemyCell);
                                int enemyRank = Board.cells[enemyPieces[e]] - enemyBase;
                                if (enemyRank == 3) {
                                    for (int n = 0; n < 10; n++) {
                                        int neighbor = neighbors[n];
                                        if (neighbor >= 0 && enemyRank >= ownRank && Board.cells[neighbor] == -1) {
                                            this.distances[neighbor] = 127;
                                        }
                                    }
                                }
                                if (enemyRank == 1) {
                                    // Block the empty cells lying behind a screen piece in each direction
                                    for (ownRank = 0; ownRank < 4; ownRank++) {
                                        byte attackerCell = enemyPieces[e];
                                        int row = attackerCell >> 3;
                                        int col = attackerCell & 7;
                                        int screens = 0;
                                        // The scan stops at the edge or at the second occupied
                                        // cell. Only empty cells after the first occupied one are
                                        // marked.
                                        for (int step = 0; step < 8; step++) {
                                            row += rowStep[ownRank];
                                            col += colStep[ownRank];
                                            if (col >= 0 && col < 8 && row >= 0 && row < 4) {
                                                int target = (row << 3) + col;
                                                if (Board.cells[target] == -1) {
                                                    if (screens > 0) {
                                                        this.distances[target] = 127;
                                                    }
                                                    continue;
                                                }
                                                if (screens == 0) {
                                                    screens = 1;
                                                    continue;
                                                }
                                            }
                                            step = 8;
                                        }
                                    }
                                } else {
                                    // The rules mirror the capture rules above, seen from the
                                    // enemy's side. For example, own rank 1 is unsafe next to any
                                    // enemy but rank 0 or 1.
                                    for (int n = 0; n < 4; n++) {
                                        int neighbor = neighbors[n];
                                        if (neighbor >= 0) {
                                            if (ownRank == 0) {
                                                if (enemyRank != 6) {
                                                    this.distances[neighbor] = 127;
                                                }
                                            } else if (ownRank == 6) {
                                                if (enemyRank == 0 || enemyRank == 6) {
                                                    this.distances[neighbor] = 127;
                                                }
                                            } else if (ownRank == 1) {
                                                if (enemyRank != 0 && enemyRank != 1) {
                                                    this.distances[neighbor] = 127;
                                                }
                                            } else if (ownRank == 3) {
                                                if (ownRank <= enemyRank) {
                                                    this.distances[neighbor] = 127;
                                                }
                                            } else if (ownRank <= enemyRank) {
                                                this.distances[neighbor] = 127;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                int[] distanceMap = this.distances;
                // The map is filled only when the first enemy's cell still holds 0 after blocking.
                if (distanceMap[firstEnemy] == 0) {
                    distanceMap[from] = 0;
                    int[] colDir = {1, -1, -1, 1};
                    int[] rowDir = {1, -1, 1, -1};
                    int[] colStart = {-1, 8, 8, -1};
                    int[] rowStart = {-1, 4, -1, 4};
                    // The piece's own cell gets 99, and each step away is one lower, so a cell 3
                    // steps off ends at 96.
                    distanceMap[(from >> 3 << 3) + (from & 7)] = 99;
                    // Spread decreasing distance values from the piece, sweeping the board from each corner
                    for (int pass = 0; pass < 4; pass++) {
                        int row = rowStart[pass];
                        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
                            row += rowDir[pass];
                            int col = colStart[pass];
                            for (int colIndex = 0; colIndex < 8; colIndex++) {
                                int colDelta = colDir[pass];
                                col += colDelta;
                                int rowBase = row << 3;
                                int[] map = this.distances;
                                int value = map[rowBase + col];
                                // Blocked cells (127) and cells not yet reached (0) pass nothing
                                // on.
                                if (value != 127 && value > 0) {
                                    int nextCol = colDelta + col;
                                    if (nextCol >= 0 && nextCol < 8) {
                                        int index = rowBase + nextCol;
                                        int current = map[index];
                                        if (current != 127) {
                                            int lowered = value - 1;
                                            if (lowered > current) {
                                                map[index] = lowered;
                                            }
                                        }
                                    }
                                    int nextRow = rowDir[pass] + row;
                                    if (nextRow >= 0 && nextRow < 4) {
                                        int index = (nextRow << 3) + col;
                                        int current = map[index];
                                        if (current != 127 && --value > current) {
                                            map[index] = value;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int e = 0; e < enemyCount; e++) {
                    byte enemyCell = enemyPieces[e];
                    int col = enemyCell & 7;
                    int row = enemyCell >> 3;
                    byte start = ownPieces[own];
                    path[0] = (byte) ((start >> 3 << 3) + (start & 7));
                    int distance = this.distances[(row << 3) + col];
                    int score;
                    // The score is the path length in steps. An enemy holding 96 is 3 steps away
                    // and scores 3. A cell still at 0 was never reached, and 127 is blocked.
                    if (distance > 0 && distance <= 99) {
                        score = 99 - distance;
                        distance++;
                        // Walk back up the distance values towards the moving piece to find its first step
                        for (int step = 0; step < 32; step++) {
                            for (int dir = 0; dir < 4; dir++) {
                                int nextRow = rowStep[dir] + row;
                                int nextCol = colStep[dir] + col;
                                if (nextRow >= 0 && nextRow < 4 && nextCol >= 0 && nextCol < 8) {
                                    int index = (nextRow << 3) + nextCol;
                                    if (distance == this.distances[index]) {
                                        if (distance >= 98) {
                                            path[1] = (byte) index;
                                            step = 32;
                                        }
                                        distance++;
                                        row = nextRow;
                                        col = nextCol;
                                        dir = 4;
                                    }
                                }
                            }
                        }
                    } else {
                        score = -1;
                    }
                    if (score > 0) {
                        this.fromCells[found] = ownPieces[own];
                        targets[found] = enemyPieces[e];
                        this.stepCells[found] = path[1];
                        scores[found] = (byte) score;
                        found++;
                    }
                }
            }
            // Sorts ascending by score so the nearest targets come first. Every swap must move all
            // four parallel arrays together, or targets and steps would no longer match their
            // scores.
            if (found > 1) {
                int next;
                for (int first = 0; first < found - 1; first = next) {
                    int second;
                    next = second = first + 1;
                    for (; second < found; second++) {
                        byte firstScore = scores[first];
                        byte secondScore = scores[second];
                        if (firstScore > secondScore) {
                            scores[first] = secondScore;
                            scores[second] = firstScore;
                            byte[] froms = this.fromCells;
                            byte fromSwap = froms[first];
                            froms[first] = froms[second];
                            froms[second] = fromSwap;
                            byte targetSwap = targets[first];
                            targets[first] = targets[second];
                            targets[second] = targetSwap;
                            byte[] steps = this.stepCells;
                            byte stepSwap = steps[first];
                            steps[first] = steps[second];
                            steps[second] = stepSwap;
                        }
                    }
                }
            }
            this.bestFrom = -1;
            this.bestStep = -1;
            for (int k = 0; k < found; k++) {
                byte fromCell = this.fromCells[k];
                if (fromCell >= 0) {
                    byte stepCell = this.stepCells[k];
                    // A rank-3 enemy is a target only when it is the last enemy left.
                    if (stepCell >= 0 && (Board.cells[targets[k]] - enemyBase != 3 || enemyCount == 1)) {
                        byte score = scores[k];
                        if (score > 0 && score != 127) {
                            this.bestFrom = fromCell;
                            this.bestStep = stepCell;
                            retryCount = 0;
                            bestIndex = k;
                            // validatePlan may change bestIndex and retryCount. A nonzero result
                            // with fewer than 2 retries keeps the plan and continues from
                            // bestIndex. Otherwise the step is dropped.
                            if (validatePlan(found) != 0 && retryCount < 2) {
                                k = bestIndex;
                            } else {
                                this.bestStep = -1;
                                retryCount = 0;
                            }
                            int step = this.bestStep;
                            if (step >= 0) {
                                int fromIndex = this.bestFrom;
                                if (fromIndex >= 0) {
                                    byte[] pieceMap = this.pieceAtCell;
                                    byte piece = pieceMap[fromIndex];
                                    if (piece >= 0) {
                                        byte[] counts = this.moveCounts;
                                        // Each piece gets a limited number of moves. A target
                                        // within 2 steps sets the count to 5, which the increment
                                        // turns into 6, so that piece is not chosen again.
                                        if (counts[piece] < 5) {
                                            if (scores[k] <= 2) {
                                                counts[piece] = 5;
                                            }
                                            counts[pieceMap[fromIndex]]++;
                                            // The piece's slot follows it to its new cell, and
                                            // setting k = found ends the search.
                                            pieceMap[step] = pieceMap[fromIndex];
                                            pieceMap[fromIndex] = 0;
                                            k = found;
                                        } else if (k >= found - 1) {
                                            // fallbackMove is called only when the last candidate
                                            // belongs to a piece that is out of moves.
                                            fallbackMove();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            int chosenFrom = this.bestFrom;
            int chosenTo;
            if (chosenFrom >= 0 && (chosenTo = this.bestStep) >= 0) {
                moveFrom = chosenFrom;
                moveTo = chosenTo;
                // 2 means the destination was empty, and 1 means it was occupied.
                moveResult = Board.cells[chosenTo] == -1 ? 2 : 1;
            } else {
                moveResult = -1;
                moveFrom = -1;
                moveTo = -1;
            }
            return moveResult;
        }
        return moveResult;
    }

    /**
     * Chooses a hidden cell (value 17) to turn over. Returns -1 and sets noHiddenPieces when no
     * flippable hidden cell is left. A single candidate is returned at once.
     */
    public final int pickHiddenPiece(int ownBase, int enemyBase) {
        int result = 0;
        for (int cell = 0; cell < 32; cell++) {
            candidates[cell] = -1;
        }
        int hiddenCount = 0;
        for (int cell = 0; cell < 32; cell++) {
            if (Board.cells[cell] == 17 && flippable[cell] >= 0) {
                candidates[hiddenCount] = cell;
                hiddenCount++;
            }
        }
        if (hiddenCount == 0) {
            this.noHiddenPieces = 1;
            return -1;
        }
        if (hiddenCount == 1) {
            int only = candidates[0];
            if (only >= 0) {
                return only;
            }
        }
        // Hidden cells that either side can already reach are removed from the candidates, leaving
        // -1 in their place.
        if (collectEnemyReach(17, 17) > 0) {
            for (int k = 0; k < 64; k++) {
                if (enemyReach[k] >= 0) {
                    for (int c = 0; c < hiddenCount; c++) {
                        byte reach = enemyReach[k];
                        int[] list = candidates;
                        if (reach == list[c]) {
                            list[c] = -1;
                        }
                    }
                }
            }
        }
        if (collectOwnReach(17, 17) > 0) {
            for (int k = 0; k < 64; k++) {
                if (ownReach[k] >= 0) {
                    for (int c = 0; c < hiddenCount; c++) {
                        byte reach = ownReach[k];
                        int[] list = candidates;
                        if (reach == list[c]) {
                            list[c] = -1;
                        }
                    }
                }
            }
        }
        int strategy = this.flipStrategy;
        // Any out-of-range strategy is replaced once with a random one, which is then kept for
        // later calls.
        if (strategy < 0 || strategy > 2) {
            this.flipStrategy = random(3);
        }
        int chosenStrategy = this.flipStrategy;
        int choice;
        if (chosenStrategy == 0) {
            int[] list = candidates;
            int length = list.length;
            // Shell sort, largest cells first
            for (int gap = length / 2; gap > 0; gap >>= 1) {
                for (int group = 0; group < gap; group++) {
                    for (int j = group + gap; j < length; j += gap) {
                        for (int k = j - gap; k >= group; k -= gap) {
                            int left = list[k];
                            int rightIndex = k + gap;
                            int right = list[rightIndex];
                            if (left >= right) {
                                break;
                            }
                            list[k] = right;
                            list[rightIndex] = left;
                        }
                    }
                }
            }
            // The descending sort placed every -1 after the valid cells, so counting stops at the
            // first -1.
            int valid = 0;
            for (int k = 0; k < 32; k++) {
                if (candidates[k] >= 0) {
                    valid++;
                } else {
                    k = 32;
                }
            }
            if (valid > 0) {
                choice = candidates[random(valid)];
                if (choice < 0) {
                    choice = 0;
                }
            } else {
                choice = -1;
            }
            if (choice == -1) {
                choice = -1;
                // Each own piece has 4 reach entries, so entry k belongs to slot k >> 2. A later
                // entry overwrites an earlier choice, and an enemy of equal or higher rank (or
                // rank 0 against an own rank 6) reaching the same cell clears it.
                for (int k = 0; k < 64; k++) {
                    byte reach = ownReach[k];
                    if (reach >= 0) {
                        int[] board = Board.cells;
                        int ownRank = board[ownPieces[k >> 2]] - ownBase;
                        if (board[reach] == 17 && flippable[reach] >= 0) {
                            choice = reach;
                        }
                        for (int m = 0; m < 64; m++) {
                            if (ownReach[k] == enemyReach[m]) {
                                int enemyRank = Board.cells[enemyPieces[m >> 2]] - enemyBase;
                                if (ownRank <= enemyRank || ownRank == 6 && enemyRank == 0) {
                                    choice = -1;
                                    m = 64;
                                }
                            }
                        }
                    }
                }
            }
        } else if (chosenStrategy == 1) {
            choice = -1;
            // Takes the first flippable hidden cell that only the enemy can reach.
            for (int k = 0; k < 64; k++) {
                if (enemyReach[k] >= 0) {
                    int overlap = 0;
                    for (int m = 0; m < 64; m++) {
                        if (ownReach[m] == enemyReach[k]) {
                            overlap++;
                        }
                    }
                    if (overlap == 0) {
                        int[] board = Board.cells;
                        byte cell = enemyReach[k];
                        if (board[cell] == 17 && flippable[cell] >= 0) {
                            choice = cell;
                            k = 64;
                        }
                    }
                }
            }
        } else {
            choice = -1;
            // Takes the first flippable hidden cell that only own pieces can reach.
            for (int k = 0; k < 64; k++) {
                if (ownReach[k] >= 0) {
                    int overlap = 0;
                    for (int m = 0; m < 64; m++) {
                        if (ownReach[k] == enemyReach[m]) {
                            overlap++;
                        }
                    }
                    if (overlap == 0) {
                        int[] board = Board.cells;
                        byte cell = ownReach[k];
                        if (board[cell] == 17 && flippable[cell] >= 0) {
                            choice = cell;
                            k = 64;
                        }
                    }
                }
            }
        }
        if (choice == -1) {
            // The last resort picks at random from all hidden cells and does not check whether
            // they are flippable.
            int count = 0;
            for (int cell = 0; cell < 32; cell++) {
                if (Board.cells[cell] == 17) {
                    candidates[count] = cell;
                    count++;
                }
            }
            if (count > 0) {
                int picked = candidates[random(count)];
                if (picked >= 0) {
                    result = picked;
                }
            } else {
                result = -1;
            }
        } else {
            result = choice;
        }
        return result;
    }
}
