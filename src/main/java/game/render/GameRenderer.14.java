package game.render;
import android.opengl.GLSurfaceView;
import engine.Bitmap;
import engine.Canvas;
import engine.Painter;
import java.util.Random;

/**
 * OpenGL renderer that draws the board and its stage effects.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    public static boolean debugMode = false;

    public static Canvas canvas = new Canvas();
    public static ImageCache imageBank = new ImageCache();
    public static Painter painter = new Painter(canvas);
    public GameState game;

    public int state = 1;

    public boolean paused3 = false;
    public boolean dirty = false;

    public int animStep = 0;
    public int animFrame2 = 0;
    public Random random = new Random();

    public final byte[] frame2 = {-6,-4,-3,-1,1,3,6,9,-12,-9,-8,-4,5,8,11,16,-20,-15,-12,-6,4,10,15,21,-29,-23,-17,-6,3,13,23,31}; // per-cell X offsets
    public final byte[] frame3 = {-4,-4,-4,-4,-4,-4,-4,-4,2,2,2,2,2,2,2,2,5,5,5,5,5,5,5,5,6,6,6,6,6,6,6,6}; // per-cell Y offsets

    public int frame = 0;
    public int cursor;
    public int ox;
    public byte subState;
    public int oy;
    public int tScroll;
    public int blockX;
    public short[] cellFlags;
    public boolean inCheck;
    public boolean hasBook;
    public byte[] blocked;
    public byte blockedCount;
    public byte[] cellStates;
    public byte animating = 0;
    public byte phase;
    public int boardOffset = 0, boardOffsetY = 0;
    public int[] pvScores;  // sort keys (cell Y) for back-to-front drawing
    public int[] pvMoves;   // cell order after sorting
    public byte bonusShown = 0;
    public byte bonusFrame = 0;
    public final byte[] overlayImageIds; // image ids of the stage 3 overlay frames
    public byte blinkCounter = 0;

    // ================================================================
    //  STAGE DRAW — one effect per stage, 6 and 7 delegate to drawBoard
    // ================================================================
    public final void drawStage(int stage) {
        // Each call advances one animation step of the given stage, and BoardState.roundNo goes up
        // by one per call in stages 0 to 5. Stage 5 clears animating again, so only stages 0 to 4,
        // 6 and 7 leave it set.
        animating = 1;

        // stage 0: blocks with a four-frame overlay above each cell
        if (stage == 0) {
            // Cell i only starts counting once roundNo >> 1 reaches i, so cells start two rounds
            // apart: at roundNo 4, cells 0 to 2 advance. At hc 18, hc >> 1 is 9, so the count
            // jumps to 100, which marks the cell finished.
            for (int i = 0; i < BoardState.cellCount; i++) if (i <= BoardState.roundNo >> 1) { if ((BoardState.hitCounts[i]) >> 1 < 9) { BoardState.hitCounts[i] = BoardState.hitCounts[i] + 1; } else { BoardState.hitCounts[i] = 100; } }
            BoardState.roundNo++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < BoardState.cellCount; i++) {
                int k = BoardState.cellKinds[i]; if (k < 0) continue;
                int sx, sy;
                // Kinds below 10 come from the top row of the sheet and kinds 10 and up from the
                // row at y 56, in 55-pixel columns. For example, k 3 gives sx 165, and k 12 gives
                // sx 220 with sy 56.
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = BoardState.cellIds[i];
                // Finished cells (hc 100) lose their base block as well as their overlay.
                if (BoardState.hitCounts[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, BoardState.cellX[idx]+boardOffset+frame2[idx], BoardState.cellY[idx]-6+boardOffsetY+frame3[idx]);
            }
            // pvScores and pvMoves must hold at least cellCount entries.
            for (int i = 0; i < BoardState.cellCount; i++) pvScores[i] = BoardState.cellY[BoardState.cellIds[i]];
            for (int i = 0; i < BoardState.cellCount; i++) pvMoves[i] = i;
            // This exchange sort orders cells by ascending Y, so rows further up are drawn first
            // and lower rows overlap them. Ties may come out in any order.
            for (int i = 0; i < BoardState.cellCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < BoardState.cellCount; j++) {
                    if (pvScores[best] > pvScores[j]) { int tmp = pvScores[best]; pvScores[best] = pvScores[j]; pvScores[j] = tmp; int tmp2 = pvMoves[best]; pvMoves[best] = pvMoves[j]; pvMoves[j] = tmp2; }
                }
            }
            for (int i = 0; i < BoardState.cellCount; i++) {
                int idx = BoardState.cellIds[pvMoves[i]];
                int hc = BoardState.hitCounts[pvMoves[i]];
                if (hc < 0 || hc >= 100) continue;
                // Each overlay frame is held for four steps: hc 0 to 3 shows image 98 and hc 12 to
                // 15 shows 101. hc 16 to 18 draws nothing.
                int b = (hc>>1)>>1;
                if (b < 4) {
                    Bitmap msel = imageBank.loadImage(98+b);
                    int tw = msel.getWidth();
                    // idx & 7 is the column and idx >> 3 the row, so ids must stay below 32 to
                    // index frame2 and frame3. (56 - tw) / 2 centres the sprite on the 56-pixel
                    // cell.
                    int dx = (56-tw)/2 + BoardState.colOffsets[idx&7] + frame2[idx] + 10;
                    int dy = BoardState.rowOffsets[idx >> 3] + 30 - msel.getHeight() + frame3[idx] + 15;
                    canvas.drawImage(msel, dx, dy+24);
                }
            }
        }

        // stage 1: blocks for the first rounds, then bars sliding in per cell
        if (stage == 1) {
            BoardState.roundNo++;
            Bitmap blk = imageBank.loadImage(20);
            // roundNo has already been incremented, so base blocks show for rounds 1 to 12 only.
            if (BoardState.roundNo < 13) {
                for (int i = 0; i < BoardState.cellCount; i++) {
                    int k = BoardState.cellKinds[i]; if (k < 0) continue;
                    int sx, sy;
                    if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                    int idx = BoardState.cellIds[i];
                    if (blk!=null) canvas.drawRegion(blk, sx, sy, 55, 56, BoardState.cellX[idx]+boardOffset+frame2[idx], BoardState.cellY[idx]-6+boardOffsetY+frame3[idx]);
                }
            }
            // Bars slide in 20 pixels per round. From round 11 on, dx alternates between 96 and
            // 144 past canvas.offsetX on even and odd rounds.
            int dx = BoardState.roundNo * 20;
            for (int i = 0; i < BoardState.cellCount; i++) {
                // This uses the row offset of cell i >> 3 rather than of a sorted cell id. Each
                // bar sits 56 pixels lower for every hit count.
                int dy = BoardState.hitCounts[i] * 56 + ((frame3[i>>3]+56)>>1) + 30 + 128 - 54 - 15;
                int n = BoardState.roundNo >> 1;
                if (BoardState.roundNo > 10) dx = (BoardState.roundNo&1)==0 ? 96+canvas.offsetX : 144+canvas.offsetX;
                // n picks the left cap 120, 121 or 122 and stays at 122 from round 4 on.
                if (n > 2) n = 2;
                Bitmap left = imageBank.loadImage(120+n);
                int lw = left.getWidth();
                canvas.drawImage(left, dx-lw, dy-left.getHeight());
                Bitmap right; if (n==2) right = imageBank.loadImage(124); else right = imageBank.loadImage(123);
                // The bar is built right to left from dx: the left cap ends at dx, then the next
                // piece, then five copies of image 124 further left.
                int rx = lw+right.getWidth(); canvas.drawImage(right, dx-rx, dy-right.getHeight());
                for (int j = 0; j < 5; j++) {
                    Bitmap mid = imageBank.loadImage(124);
                    rx += mid.getWidth(); canvas.drawImage(mid, dx-rx, dy-mid.getHeight());
                }
            }
        }

        // stage 2: pillars rising above each cell
        if (stage == 2) {
            // Pillars run longer than the blocks of stage 0: hc counts up to 22 before the cell is
            // marked finished with 100.
            for (int i = 0; i < BoardState.cellCount; i++) if (i <= BoardState.roundNo >> 1) { if ((BoardState.hitCounts[i]) >> 1 < 11) { BoardState.hitCounts[i] = BoardState.hitCounts[i] + 1; } else { BoardState.hitCounts[i] = 100; } }
            BoardState.roundNo++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < BoardState.cellCount; i++) {
                int k = BoardState.cellKinds[i]; if (k < 0) continue;
                int sx, sy;
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = BoardState.cellIds[i];
                if (BoardState.hitCounts[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, BoardState.cellX[idx]+boardOffset+frame2[idx], BoardState.cellY[idx]-6+boardOffsetY+frame3[idx]);
            }
            for (int i = 0; i < BoardState.cellCount; i++) pvScores[i] = BoardState.cellY[BoardState.cellIds[i]];
            for (int i = 0; i < BoardState.cellCount; i++) pvMoves[i] = i;
            for (int i = 0; i < BoardState.cellCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < BoardState.cellCount; j++) {
                    if (pvScores[best] > pvScores[j]) { int tmp = pvScores[best]; pvScores[best] = pvScores[j]; pvScores[j] = tmp; int tmp2 = pvMoves[best]; pvMoves[best] = pvMoves[j]; pvMoves[j] = tmp2; }
                }
            }
            for (int i = 0; i < BoardState.cellCount; i++) {
                int idx = BoardState.cellIds[pvMoves[i]];
                int dx = BoardState.colOffsets[idx&7] + frame2[idx];
                int dy = BoardState.rowOffsets[idx>>3] + 30 + frame3[idx];
                if (blk==null) continue;
                int hc = BoardState.hitCounts[pvMoves[i]];
                if (hc < 0 || hc >= 100) continue;
                // blk is reused for the pillar sprites, so the null check above sees the last one drawn
                blk = imageBank.loadImage(39+randomIndex(2));
                canvas.drawImage(blk, dx-(blk.getWidth()>>1)+17, dy-(blk.getHeight()>>1)+7);
                for (int j = 1; j < 7; j++) {
                    // The segment set switches every frame with blinkCounter parity. That parity
                    // still alternates when the byte wraps from 127 to -128.
                    if ((blinkCounter&1)==0) blk = imageBank.loadImage(52+randomIndex(2));
                    else blk = imageBank.loadImage(54+randomIndex(2));
                    // Six segments are stacked upward at 52-pixel steps above the head sprite.
                    canvas.drawImage(blk, dx-6, dy-j*52+7);
                }
            }
            blinkCounter++;
        }

        // stage 3: a base sprite plus an animated overlay on each cell
        if (stage == 3) {
            // Same stagger and cap as stage 0, so hc runs from 0 to 18 and b from 0 to 4.
            for (int i = 0; i < BoardState.cellCount; i++) if (i <= BoardState.roundNo >> 1) { if ((BoardState.hitCounts[i]) >> 1 < 9) { BoardState.hitCounts[i] = BoardState.hitCounts[i] + 1; } else { BoardState.hitCounts[i] = 100; } }
            BoardState.roundNo++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < BoardState.cellCount; i++) {
                int k = BoardState.cellKinds[i]; if (k < 0) continue;
                int sx, sy;
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = BoardState.cellIds[i];
                if (BoardState.hitCounts[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, BoardState.cellX[idx]+boardOffset+frame2[idx], BoardState.cellY[idx]-6+boardOffsetY+frame3[idx]);
            }
            for (int i = 0; i < BoardState.cellCount; i++) pvScores[i] = BoardState.cellY[BoardState.cellIds[i]];
            for (int i = 0; i < BoardState.cellCount; i++) pvMoves[i] = i;
            for (int i = 0; i < BoardState.cellCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < BoardState.cellCount; j++) {
                    if (pvScores[best] > pvScores[j]) { int tmp = pvScores[best]; pvScores[best] = pvScores[j]; pvScores[j] = tmp; int tmp2 = pvMoves[best]; pvMoves[best] = pvMoves[j]; pvMoves[j] = tmp2; }
                }
            }
            for (int i = 0; i < BoardState.cellCount; i++) {
                int idx = BoardState.cellIds[pvMoves[i]];
                int hc = BoardState.hitCounts[pvMoves[i]];
                if (hc < 0 || hc >= 100) continue;
                int b = (hc>>1)>>1;
                // All of b 0 to 4 is drawn, so overlayImageIds must hold at least five entries.
                if (b < 5) {
                    // Image 109 is drawn under the overlay on every active cell.
                    Bitmap lnsel = imageBank.loadImage(109);
                    int ltw = lnsel.getWidth();
                    int ldx = (56-ltw)/2 + BoardState.colOffsets[idx&7] + frame2[idx];
                    int ldy = BoardState.rowOffsets[idx>>3] + 30 - lnsel.getHeight() + frame3[idx];
                    canvas.drawImage(lnsel, ldx-1, ldy+15);
                    Bitmap csel = imageBank.loadImage(overlayImageIds[b]);
                    int ctw = csel.getWidth();
                    int cdx = (56-ctw)/2 + BoardState.colOffsets[idx&7] + frame2[idx];
                    int cdy = BoardState.rowOffsets[idx>>3] + 30 - csel.getHeight() + frame3[idx];
                    canvas.drawImage(csel, cdx, cdy+10);
                }
            }
        }

        // stage 4: four-frame strip animation above each cell
        if (stage == 4) {
            // hc reaches at most 14 here before the cell is marked 100.
            for (int i = 0; i < BoardState.cellCount; i++) if (i <= BoardState.roundNo >> 1) { if ((BoardState.hitCounts[i]) >> 1 < 7) { BoardState.hitCounts[i] = BoardState.hitCounts[i] + 1; } else { BoardState.hitCounts[i] = 100; } }
            BoardState.roundNo++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < BoardState.cellCount; i++) {
                int k = BoardState.cellKinds[i]; if (k < 0) continue;
                int sx, sy;
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = BoardState.cellIds[i];
                if (BoardState.hitCounts[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, BoardState.cellX[idx]+boardOffset+frame2[idx], BoardState.cellY[idx]-6+boardOffsetY+frame3[idx]);
            }
            for (int i = 0; i < BoardState.cellCount; i++) pvScores[i] = BoardState.cellY[BoardState.cellIds[i]];
            for (int i = 0; i < BoardState.cellCount; i++) pvMoves[i] = i;
            for (int i = 0; i < BoardState.cellCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < BoardState.cellCount; j++) {
                    if (pvScores[best] > pvScores[j]) { int tmp = pvScores[best]; pvScores[best] = pvScores[j]; pvScores[j] = tmp; int tmp2 = pvMoves[best]; pvMoves[best] = pvMoves[j]; pvMoves[j] = tmp2; }
                }
            }
            Bitmap drawBlk = imageBank.loadImage(125);
            // Image 125 is a strip of four equal frames, each cw pixels wide.
            int cw = drawBlk.getWidth()/4;
            for (int i = 0; i < BoardState.cellCount; i++) {
                int idx = BoardState.cellIds[pvMoves[i]];
                int dx = BoardState.colOffsets[idx&7] + frame2[idx];
                int dy = BoardState.rowOffsets[idx>>3] + 30 + frame3[idx];
                int hc = BoardState.hitCounts[pvMoves[i]];
                if (hc < 0 || hc >= 100) continue;
                int f = hc>>1;
                // Only hc 0 to 7 shows a frame, two steps each. The cell then stays blank until it
                // is marked 100.
                if (f < 4) {
                    canvas.drawFrame(drawBlk, f, cw, drawBlk.getHeight(), dx-3, dy-35);
                }
            }
        }

        // stage 5: each cell turns gold, then a closing effect plays over all cells
        if (stage == 5) {
            animating = 0;
            // Unlike the other stages, cell i starts at round i, not 2i. The count goes up to 6
            // and then becomes 100.
            for (int i = 0; i < BoardState.cellCount; i++) if (i <= BoardState.roundNo) { if ((BoardState.hitCounts[i]) < 6) { BoardState.hitCounts[i] = BoardState.hitCounts[i] + 1; } else { BoardState.hitCounts[i] = 100; } }
            BoardState.roundNo++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < BoardState.cellCount; i++) {
                int k = BoardState.cellKinds[i]; if (k < 0) continue;
                int sx, sy;
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = BoardState.cellIds[i];
                if (BoardState.hitCounts[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, BoardState.cellX[idx]+boardOffset+frame2[idx], BoardState.cellY[idx]-6+boardOffsetY+frame3[idx]);
            }
            for (int i = 0; i < BoardState.cellCount; i++) pvScores[i] = BoardState.cellY[BoardState.cellIds[i]];
            for (int i = 0; i < BoardState.cellCount; i++) pvMoves[i] = i;
            for (int i = 0; i < BoardState.cellCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < BoardState.cellCount; j++) {
                    if (pvScores[best] > pvScores[j]) { int tmp = pvScores[best]; pvScores[best] = pvScores[j]; pvScores[j] = tmp; int tmp2 = pvMoves[best]; pvMoves[best] = pvMoves[j]; pvMoves[j] = tmp2; }
                }
            }
            for (int i = 0; i < BoardState.cellCount; i++) {
                int idx = BoardState.cellIds[pvMoves[i]];
                int dx = BoardState.colOffsets[idx&7] + frame2[idx];
                int dy = BoardState.rowOffsets[idx>>3] + 30 + frame3[idx];
                // Once the closing effect runs, neither the bling nor the gold sprites are drawn
                // any more.
                if (bonusShown == BoardState.cellCount) {
                    // closing effect once every cell has turned gold
                    if (bonusFrame<6) {
                        // The three closing frames 117 to 119 are held for two steps each, and
                        // nothing is drawn from bonusFrame 6 on.
                        Bitmap comb = imageBank.loadImage(117+(bonusFrame>>1));
                        canvas.drawImage(comb, dx-(comb.getWidth()>>1)+30, dy-(comb.getHeight()>>1)+25);
                    }
                    continue;
                }
                int hc = BoardState.hitCounts[pvMoves[i]];
                // A finished cell (hc 100) still passes this check and gives b 50, so it keeps its
                // gold sprite.
                if (hc < 0 || hc > 100) continue;
                int b = hc>>1;
                if (b < 3) {
                    Bitmap bling = imageBank.loadImage(114+b);
                    canvas.drawImage(bling, dx-(bling.getWidth()>>1)+30, dy-(bling.getHeight()>>1)+25);
                } else {
                    Bitmap gold = imageBank.loadImage(116);
                    canvas.drawImage(gold, dx-(gold.getWidth()>>1)+30, dy-(gold.getHeight()>>1)+25);
                    // bonusShown holds the sort position, not the cell index. It reaches cellCount
                    // only when the last cell in draw order has turned gold.
                    bonusShown = (byte)(i+1);
                }
            }
            // bonusFrame counts only after the closing effect has started.
            if (bonusShown == BoardState.cellCount) bonusFrame++;
        }

        if (stage == 6) {
            drawBoard(0);
        }

        if (stage == 7) {
            drawBoard(1);
        }

    }

}
