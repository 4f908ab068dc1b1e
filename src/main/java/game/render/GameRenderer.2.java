package game.render;
import android.opengl.GLSurfaceView;
import java.util.Random;
import engine.Canvas;
import engine.Painter;

/**
 * Board squares are indexed row * 8 + column, with rows 0..3 and columns 0..7, so a square's row
 * is index >> 3 and its column is index & 7. Cell values are -1 for empty, 0..6 for one side,
 * 10..16 for the other, and 17 for a face-down square.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int screenWidth;
    public static Canvas canvas = new Canvas();
    public static Painter painter = new Painter(canvas);
    /**
     * Shared by every instance. computeMoveOffsets fills slots 0..11 with a rise-and-fall profile
     * and leaves slots 12..15 at -999.
     */
    public static int[] animOffsets = new int[16];
    public boolean active = false;
    public int[][] legalMask;
    public int[][] groupIds;
    public int[][] groupSizes;
    public int[] candidateMoves;
    public byte[] pieceCounts = {1, 0, 3, 0, 0};
    public BoardState board = new BoardState();
    public byte[] blocked2;
    public byte[][] candidateGrid;
    public byte[] candidateList2;
    public int[] castleSquares;
    public byte aiMode;
    public byte[] blocked;
    public final byte[] pathLimits;
    public int bestScore3;
    public byte cursorMode;
    public byte flashState;
    public byte fadeState;
    public int lastPosition;
    public int stage = 1;
    public byte level = 3;
    public int selectedIndex = -1;
    public boolean paused = false;
    public int counter = 0;
    public Random random = new Random();
    public int tick = 0;
    public boolean visible = true;
    public boolean finished = false;
    /**
     * The two arrays are read in pairs: directions holds the row step and dirX the column step.
     * Index 0 is row -1, 1 is row +1, 2 is column -1, 3 is column +1.
     */
    public int[] dirX = {0, 0, -1, 1};
    public int[] directions = {-1, 1, 0, 0};
    /**
     * One entry per square. offsetY is constant across each row of 8, while the spread of offsetX
     * grows from row to row.
     */
    public final byte[] offsetX = {-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15,
            21, -29, -23, -17, -6, 3, 13, 23, 31};
    public final byte[] offsetY = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6};
    public int prepareCount;
    public int selectedSquare;
    public byte resultCode;
    public int roundCount;
    public int moveCount;
    public int moveStep;
    public int aiStep;
    public int candidateCount;
    public byte[] boardCells2;
    public byte phase;
    public byte[] pathDone;
    public int animDistance;
    public int animOffset;
    public int movingPiece;
    public int blackCastleQueen;
    public int kingMoved;
    public int rookMovedA;
    public int rookMovedB;
    public int repeatCount;
    public byte turnFlag;

    /**
     * Sets BoardState.marks to 1 on every square the piece on fromSquare may move to or capture,
     * and on fromSquare itself.
     */
    public final void markMoves() {
        for (int i = 0; i < 32; i++)
            BoardState.marks[i] = 0;
        int v = BoardState.fromSquare;
        BoardState.marks[v] = 1;
        lastPosition = BoardState.cells[v];

        if (lastPosition < 0) {
            return;
        }
        // Empty squares and face-down squares (17) have no moves, so only the start square stays
        // marked.
        if (lastPosition > 16) {
            return;
        }

        if ( ((lastPosition > 10) ? (lastPosition - 10) : lastPosition) == 3 ) { //slides along a line
            int shom;
            for (int dData = 0; dData < 4; dData++) { //direction 0~3
                shom = BoardState.fromSquare;
                int row = shom >> 3;
                int rank = shom & 7;
                for (int col = 0; col < 8; col++) {
                    row += directions[dData];
                    rank += dirX[dData];
                    if (rank>=0 && rank<8 && row>=0 && row<4) {
                        if (lastPosition<0 || lastPosition>16) {
                            break;
                        }
                        int v2 = (row<<3) + rank;
                        int sq = BoardState.cells[v2];

                        if (sq == -1) {
                            BoardState.marks[v2] = 1;
                            continue;
                        } else if (sq>=0 && sq<=16) {
                            if (lastPosition<=6) {
                                if (sq>6) {
                                    sq -= 10;
                                    if (lastPosition>=sq) {
                                        BoardState.marks[v2] = 1;
                                    }
                                } else {
                                    BoardState.marks[v2] = 0;
                                }
                            } else {
                                if (sq<10) {
                                    sq+=10;
                                    if (lastPosition>=sq) {
                                        BoardState.marks[v2] = 1;
                                    }
                                } else {
                                    BoardState.marks[v2] = 0;
                                }
                            }
                        } else if (BoardState.cells[v2] == 17) {
                            BoardState.marks[v2] = 1;
                        }
                    }
                    break; // stop at the first occupied square or the board edge
                }
            }
        } else if ( ((lastPosition > 10) ? (lastPosition - 10) : lastPosition) == 1 ) { //cannon
            // The first pass marks only adjacent empty squares. The second pass finds captures,
            // which need exactly one occupied square between the cannon and its target.
            int shom;
            for (int dData = 0; dData < 4; dData++) { //direction 0~3
                shom = BoardState.fromSquare;
                int row = (shom >> 3) + directions[dData];
                int rank = (shom & 7) + dirX[dData];
                if (rank>=0 && rank<8 && row>=0 && row<4) {
                    if (lastPosition<0 || lastPosition>16) {
                        break;
                    }
                    int v2 = (row<<3) + rank;
                    if (BoardState.cells[v2] == -1) {
                        BoardState.marks[v2] = 1;
                    }
                }
            }
            for (int dData = 0; dData < 4; dData++) { //direction 0~3
                shom = BoardState.fromSquare;
                int row = shom >> 3;
                int rank = shom & 7;

                boolean jumping = false;
                for (int col = 0; col < 8; col++) {
                    row += directions[dData];
                    rank += dirX[dData];
                    if (rank>=0 && rank<8 && row>=0 && row<4) {
                        if (lastPosition<0 || lastPosition>16) {
                            break;
                        }
                        int v2 = (row<<3) + rank;
                        int sq = BoardState.cells[v2];
                        if (sq == -1) {
                            continue;
                        }
                        // The first occupied square is the screen. It is jumped over and is never
                        // itself a target.
                        if (!jumping) {
                            jumping = true;
                            continue;
                        }
                        // The cannon ignores rank: any opposing piece behind the screen is marked.
                        if (sq>=0 && sq<=16) {
                            if (lastPosition<=6) {
                                if (sq>6) {
                                    BoardState.marks[v2] = 1;
                                } else {
                                    BoardState.marks[v2] = 0;
                                }
                            } else if (sq<10) {
                                BoardState.marks[v2] = 1;
                            } else {
                                BoardState.marks[v2] = 0;
                            }
                        } else {
                            BoardState.marks[v2] = 1;
                        }
                    }
                    break; // stop at the target behind the screen or the board edge
                }
            }
        } else {
            for (int dData = 0; dData < 4; dData++) { //direction 0~3
                int shom = BoardState.fromSquare;
                int row = (shom >> 3) + directions[dData];
                int rank = (shom & 7) + dirX[dData];
                if (rank>=0 && rank<8 && row>=0 && row<4) {
                    if (lastPosition<0 || lastPosition>16) {
                        break;
                    }
                    int v2 = (row<<3) + rank;
                    int sq = BoardState.cells[v2];
                    if (sq>=0 && sq<=16) {
                        if (lastPosition<=6) {
                            if (sq>6) {
                                sq -= 10;
                                if (lastPosition>=sq) {
                                    if (lastPosition!=6 || sq!=0) {
                                        BoardState.marks[v2] = 1;
                                    } else { //king vs pawn
                                        BoardState.marks[v2] = 0;
                                    }
                                } else {
                                    // This is the one case where a lower rank may take a higher
                                    // one.
                                    if (lastPosition==0 && sq==6) {
                                        BoardState.marks[v2] = 1;
                                    } else {
                                        BoardState.marks[v2] = 0;
                                    }
                                }
                            } else {
                                BoardState.marks[v2] = 0;
                            }
                        } else {
                            if (sq<10) {
                                sq += 10;
                                if (lastPosition>=sq) {
                                    if (lastPosition!=16 || sq!=10) {
                                        BoardState.marks[v2] = 1;
                                    } else {
                                        BoardState.marks[v2] = 0;
                                    }
                                } else {
                                    if (lastPosition==10 && sq==16) {
                                        BoardState.marks[v2] = 1;
                                    } else {
                                        BoardState.marks[v2] = 0;
                                    }
                                }
                            } else {
                                BoardState.marks[v2] = 0;
                            }
                        }
                    } else if (BoardState.cells[v2] == -1) {
                        BoardState.marks[v2] = 1;
                    } else {
                        // Any other value, in practice a face-down square, is marked as reachable.
                        BoardState.marks[v2] = 1;
                    }
                }
            }
        }
    }

    public int pathLength;

    public final void clearCandidates() {
        candidateCount = 0;
        for (int i = 0; i < 16; i++) {
            blocked2[i] = 0;
        }
        for (int i = 0; i < 32; i++) {
            boardCells2[i] = 0;
        }
    }

    /**
     * Depth-first search for chains of captures starting at dest. groupIds[0] holds the current
     * chain; the highest-scoring chain is copied to groupIds[1], ended by -1, and its score goes
     * into bestScore3. The caller must start with pathLength 0, legalMask cleared and bestScore3
     * set. pos - c must index pathDone and pathLimits.
     */
    public final int searchPath(int c, int cd, int pos, int dest) {
        int bestScore = 0;
        int d0, d1, d2, d3;
        boolean ok;
        if (dest == -1) {
            return 0;
        }
        // legalMask is offset by one in both axes, so board square (r, c) sits at [r+1][c+1]. A 2
        // means the square is already on the current chain and cannot be revisited.
        ok = (legalMask[(dest>>3)+1][(dest & 7)+1] == 0);
        if (!ok) {
            return 0;
        }

        // Slots 0..3 receive one capture square per direction; -1 means none.
        for (int i = 0; i < 10; i++) {
            candidateMoves[i] = -1;
        }

        if (dest >= 0) {
            // pos is passed unchanged to every recursive call, so a value other than -1 fixes the
            // piece type for the whole chain. With -1, each step reads whatever stands on dest.
            if (pos == -1) {
                lastPosition = BoardState.cells[dest];
            } else {
                lastPosition = pos;
            }
            if (lastPosition >= 0 && lastPosition <= 16) {
                // Unlike markMoves, only captures are collected here; empty squares are not
                // targets.
                if ((((lastPosition > 10) ?( lastPosition - 10) : lastPosition)) == 3) { //slides along a line
                    for (int dD = 0; dD < 4; dD++) { //direction 0~3
                        int shom = dest;
                        int tempY = shom >> 3;
                        int tempX = shom & 7;
                        for (int col = 0; col < 8; col++) {
                            tempY += directions[dD];
                            tempX += dirX[dD];
                            if (tempX>=0 && tempX<8 && tempY>=0 && tempY<4) {
                                int boardIdx = (tempY<<3) + tempX;
                                int sq = BoardState.cells[boardIdx];
                                if (sq == -1) {
                                    continue;
                                }
                                if (sq>=0 && sq<=16) {
                                    if (lastPosition<=6) {
                                        if (sq>6) {
                                            sq -= 10;
                                            if (lastPosition>=sq) {
                                                candidateMoves[dD] = boardIdx;
                                            }
                                        }
                                    } else {
                                        if (sq<10) {
                                            sq+=10;
                                            if (lastPosition>=sq) {
                                                candidateMoves[dD] = boardIdx;
                                            }
                                        }
                                    }
                                }
                            }
                            break; // stop at the first occupied square or the board edge
                        }
                    }
                } else if ((((lastPosition > 10) ?( lastPosition - 10) : lastPosition)) == 1) { //cannon
                    for (int dD = 0; dD < 4; dD++) { //direction 0~3
                        boolean jumping;
                        int tempX;
                        int tempY = dest >> 3;
                        tempX = dest & 7;
                        jumping = false;
                        for (int col = 0; col < 8; col++) {
                            tempY += directions[dD];
                            tempX += dirX[dD];

                            if (tempX>=0 && tempX<8 && tempY>=0 && tempY<4) {
                                int boardIdx = (tempY<<3) + tempX;
                                int sq = BoardState.cells[boardIdx];
                                if (sq == -1) {
                                    continue;
                                }
                                if (!jumping) {
                                    jumping = true;
                                    continue;
                                }
                                if (sq>=0 && sq<=16) {
                                    if (lastPosition<=6) {
                                        // Cannon captures ignore rank, so any opposing piece
                                        // behind the screen qualifies.
                                        if (sq>=10) {
                                            candidateMoves[dD] = boardIdx;
                                        }
                                    } else if (sq<=6) {
                                        candidateMoves[dD] = boardIdx;
                                    }
                                }
                            }
                            break; // stop at the target behind the screen or the board edge
                        }
                    }
                } else {
                    for (int dD = 0; dD < 4; dD++) { //direction 0~3
                        int tempX = 0, tempY;
                        tempY = (dest >> 3) + directions[dD];
                        tempX = (dest & 7) + dirX[dD];
                        if (tempX>=0 && tempX<8 && tempY>=0 && tempY<4) {
                            int boardIdx = (tempY<<3) + tempX;
                            int sq = BoardState.cells[boardIdx];
                            if (sq>=0 && sq<=16) {
                                if (lastPosition<=6) {
                                    if (sq>6) {
                                        sq -= 10;
                                        if (lastPosition>=sq) {
                                            if (lastPosition!=6 || sq!=0) { //king may not take pawn
                                                candidateMoves[dD] = boardIdx;
                                            }
                                        } else {
                                            if (lastPosition==0 && sq==6) { //pawn takes king
                                                candidateMoves[dD] = boardIdx;
                                            }
                                        }
                                    }
                                } else {
                                    if (sq<10) {
                                        sq += 10;
                                        if (lastPosition>=sq) {
                                            if (lastPosition!=16 || sq!=10) {
                                                candidateMoves[dD] = boardIdx;
                                            }
                                        } else {
                                            if (lastPosition==10 && sq==16) {
                                                candidateMoves[dD] = boardIdx;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // These must be copied into locals first because candidateMoves is a shared field that
        // each nested call overwrites.
        d0 = candidateMoves[0];
        d1 = candidateMoves[1];
        d2 = candidateMoves[2];
        d3 = candidateMoves[3];
        // The mark and the pathLength increment are undone at the end of this call, so sibling
        // branches can reuse the square.
        legalMask[(dest>>3)+1][(dest & 7)+1] = 2;
        groupIds[0][pathLength] = dest;
        pathLength++;

        bestScore += searchPath(c, cd, pos, d0);
        bestScore += searchPath(c, cd, pos, d1);
        bestScore += searchPath(c, cd, pos, d2);
        bestScore += searchPath(c, cd, pos, d3);
        if (bestScore>0) { return 1; }

        // pathLength counts the start square, so 3 means at least two captures. Scoring skips
        // index 0, the start square. For example, captured values of 40 and 24 add 5 and 3 after
        // >> 3, giving cumulative scores of 5 and then 8.
        if (pathDone[pos - c] == 0 && pathLength >= 3) {
            int i = 1;
            int score = 0;
            for (; i < pathLength; i++) {
                int ppp = BoardState.cells[groupIds[0][i]];
                if (ppp >= 10) { ppp -= 10; }
                int ddd = BoardState.pieceValues[ppp] >> 3;
                score += ddd;
                groupSizes[0][i] = score;
            }

            if (score > bestScore3) {
                // The -1 ends the stored chain, so groupIds[1] needs room for pathLength + 1
                // entries.
                groupIds[1][pathLength] = -1;
                for (i = 0; i < pathLength; i++) {
                    groupIds[1][i] = groupIds[0][i];
                    groupSizes[1][i] = groupSizes[0][i];
                }
                bestScore3 = score;
            }
        }
        // Once a chain reaches this piece's limit, its pathDone slot and every lower slot are set,
        // which stops further scoring for them. The loop leaves cursorMode equal to pos - c.
        if (pathLength >= pathLimits[pos - c]) {
            pathDone[pos - c] = 1;
            for (cursorMode = 0; cursorMode < pos - c; cursorMode++) {
                pathDone[cursorMode] = 1;
            }
        }
        legalMask[(dest>>3)+1][(dest & 7)+1] = 0;
        pathLength--;
        return 0;
    }

    /**
     * Returns how many of the 16 x 4 candidate squares hold a piece whose value lies in [c, cd].
     */
    public final byte collectCandidates(int c, int cd) {
        int i, count = 0, i4, k, i2, ii;
        for (k = 0; k < 64; k++) {
            candidateList2[k] = -1;
        }
        k = 0;
        // k advances for every slot, even skipped ones, so candidateList2[i * 4 + i2] keeps its
        // grid position and unused slots stay -1.
        for (i = 0; i < 16; i++) {
            for (i2 = 0; i2 < 4; i2++) {
                i4 = candidateGrid[i][i2];
                if (i4 >= 0) {
                    ii = BoardState.cells[i4];
                    if (ii >= c && ii <= cd) {
                        candidateList2[k] = (byte)i4;
                        count++;
                        // count is at most 64, so the narrowing never changes it.
                        count = (byte) count;
                    }
                }
                k++;
            }
        }
        return (byte)count;
    }

    public final void drawFrame() {
        BoardState.update();

        // prepareCount selects what is drawn: 10 redraws the selection while the board is idle,
        // and 15 draws the end-of-match banner.
        if (prepareCount == 10) {
            if (this.selectedSquare!=-1 && BoardState.busy==0) {
                drawScreen(1, this.selectedSquare);
            }
        }

        if (prepareCount == 15) {
            int w = Canvas.viewHeight, h = Canvas.viewWidth;
            // Shift binds looser than minus, so w3 is (w - 120) / 2. With h = 480, h3 = 12 and h2
            // = (480 - 288) / 2 = 96; with w = 800, w3 = 340.
            int h3 = (h-192)/24, h2 = (h - h3*24)/2, w3 = w - 120 >> 1, cw = 5;
            drawBoardFrame(60, h2, w3, h3, cw);
            // resultCode 1 picks the match-over line; any other value picks the defeat line. Both
            // are centred by (screenWidth - textWidth) >> 1.
            if (resultCode == 1) {
                canvas.drawText("對戰結束", screenWidth - Canvas.textWidth("對戰結束") >> 1, (Canvas.viewHeight>>1)-20-1, Canvas.rgb(250, 250, 250), Canvas.rgb(181, 1, 1));
            } else {
                canvas.drawText("玩家慘敗", screenWidth - Canvas.textWidth("玩家慘敗") >> 1, (Canvas.viewHeight>>1)-20-1, Canvas.rgb(250, 250, 250), Canvas.rgb(181, 1, 1));
            }
            canvas.drawText("點擊畫面後繼續", screenWidth - Canvas.textWidth("點擊畫面後繼續") >> 1, (Canvas.viewHeight>>1)+1, Canvas.rgb(250, 250, 250), Canvas.rgb(181, 1, 1));
        }
    }

    //on first use deals the pool randomly onto the hidden squares, then returns the piece under the target square
    public final int shuffleDeal() {
        byte result;
        int k, j;

        // aiMode 0 means the board has not been dealt yet, so this branch runs once until aiMode
        // is reset.
        if (aiMode == 0) {
            // The pool is saved because dealing consumes it.
            for (k = 0; k < 32; k++)
                blocked[k] = (byte) BoardState.pool[k];
            BoardState.poolSize = 32;
            for (k = 0; k < 32; k++) {
                int rnd = randomIndex( BoardState.poolSize );
                BoardState.cells[k] = BoardState.pool[rnd];
                BoardState.pool[rnd] = -1;

                BoardState.poolSize--;
                // Closing the gap keeps the undealt pieces in the first poolSize entries, so the
                // next draw only sees pieces that are left.
                for (int tmp = rnd; tmp < 31; tmp++) {
                    BoardState.pool[tmp] = BoardState.pool[tmp + 1];
                }
                BoardState.pool[31] = -1;
            }

            // After this block the pool is restored, blocked holds the hidden layout, and every
            // cell reads 17.
            for (k = 0; k < 32; k++)
                BoardState.pool[k] = this.blocked[k];
            for (k = 0; k < 32; k++) {
                blocked[k] = (byte) BoardState.cells[k];
                BoardState.cells[k] = 17;
            }
            BoardState.poolSize = 32;
            aiMode = 1;
        }

        // toSquare must be 0..31. The piece comes from the hidden layout, not from cells.
        result = blocked[BoardState.toSquare];
        BoardState.poolSize--;

        // The pool is rebuilt in square order from the squares still reading 17, with -1 filling
        // the rest. toSquare is included as long as its cell still reads 17.
        for (k = 0; k < 32; k++)
            BoardState.pool[k] = -1;

        for (j = 0, k = 0; k < 32; k++) {
            if (BoardState.cells[k] == 17) {
                BoardState.pool[j] = blocked[k];
                j++;
            }
        }
        return result;
    }

    /**
     * Sets up the slide of the piece on fromSquare toward toSquare. The move is expected to lie
     * along one row or one column.
     */
    public final void computeMoveOffsets() { // init some moving data
        int i, h0, h1, r0, r1, c0, c1;
        for (int i2 = 0; i2 < 16; i2++) {
            animOffsets[i2] = -999;
        }

        r0 = (BoardState.fromSquare) >> 3;
        c0 = (BoardState.fromSquare) & 7;
        r1 = BoardState.toSquare >> 3;
        c1 = BoardState.toSquare & 7;

        i = BoardState.cells[(BoardState.fromSquare)];
        this.movingPiece = i;

        // 55 per rank, counted down from rank 6 or 16, with 56 added for the 10..16 side. For
        // example, piece 13 gives (16 - 13) * 55 = 165 with offset 56, and piece 4 gives 110 with
        // offset 0.
        if (i>=0 && i<17) {
            if (i >= 10) {
                h0 = (16 - i) * 55;
                h1 = 56;
            } else {
                h0 = (6 - i) * 55;
                h1 = 0;
            }
        } else if (i >= 17) {
            h0 = 1000;
            h1 = 0;
        } else {
            h0 = i;
            h1 = 0;
        }
        // 1000 is only a marker for a face-down piece, which gets distance and offset 0.
        if (h0 == 1000) {
            this.animDistance = 0;
            this.animOffset = 0;
        } else {
            this.animDistance = h0;
            this.animOffset = h1;
        }

        // Slots 1 and 3 always get 21 and 20. Slots 0 and 2 swap 24/25 for horizontal moves and
        // 22/23 for vertical ones, depending on direction.
        if (r0 == r1) {
            if (c0 > c1) {
                castleSquares[0] = 25;
                castleSquares[1] = 21;
                castleSquares[2] = 24;
                castleSquares[3] = 20;
            } else {
                castleSquares[0] = 24;
                castleSquares[1] = 21;
                castleSquares[2] = 25;
                castleSquares[3] = 20;
            }
        } else if (r0 > r1) {
            castleSquares[0] = 22;
            castleSquares[1] = 21;
            castleSquares[2] = 23;
            castleSquares[3] = 20;
        } else {
            castleSquares[0] = 23;
            castleSquares[1] = 21;
            castleSquares[2] = 22;
            castleSquares[3] = 20;
        }

        // distance is signed, 55 per square along the axis of motion. Column 2 to column 5 gives
        // 165.
        if (c0 == c1) {
            BoardState.vertical = 1;
            BoardState.distance = (r1 - r0) * 55;
        } else {
            BoardState.vertical = 0;
            BoardState.distance = (c1 - c0) * 55;
        }

        // A one-square move gives 55 / 11 = 5; 165 gives 15.
        this.blackCastleQueen = BoardState.distance / 11;
        // The +100 terms cancel, leaving the offset difference times 100 / 12. Square 0 to square
        // 1 is (-4 - -6) * 100 / 12 = 16 after integer division.
        this.kingMoved = (this.offsetX[(BoardState.toSquare)] + 100 - (this.offsetX[(BoardState.fromSquare)] + 100)) * 100 / 12;
        this.rookMovedA = (this.offsetY[(BoardState.toSquare)] + 100 - (this.offsetY[(BoardState.fromSquare)] + 100)) * 100 / 12;
        this.rookMovedB = 0;

        this.repeatCount = 0;
        this.flashState = 0;
        this.fadeState = 0;
        // A hop that rises by 4 per step to -20 and falls back to 0.
        animOffsets[0] = 0;
        animOffsets[1] = -4;
        animOffsets[2] = -8;
        animOffsets[3] = -12;
        animOffsets[4] = -16;
        animOffsets[5] = -20;
        animOffsets[6] = -16;
        animOffsets[7] = -12;
        animOffsets[8] = -8;
        animOffsets[9] = -4;
        animOffsets[10] = 0;
        animOffsets[11] = 0;
    }

}
