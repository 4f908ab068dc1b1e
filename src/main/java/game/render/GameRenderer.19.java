package game.render;
import android.opengl.GLSurfaceView;

import engine.Painter;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public static Painter painter = new Painter(GameRenderer.canvas);
    
    public BoardState board = new BoardState();
    public byte animState2;
    public byte[] flagsR;
    public byte[] animFrames;
    public int[][] legalMask;
    public byte[] capturedCounts;
    public int pathLength;
    public int bestScore3;
    public byte[] blocked2;
    public int[][] groupIds;
    public int[][] groupSizes;
    public int[][] cellOwners;
    public int[][] captureMask;
    public byte[] indexBuffer;
    public byte[] blocked;
    
    /**
     * For each of the 16 start entries in flagsR, this restores cells from the byte snapshot,
     * builds legalMask and runs searchPath. The cells are restored again at the end. Cell values
     * must fit in a byte to survive the snapshot.
     */
    public final void solveLevel(int startRow, int startCol) {
        // 预填 -1
        for (int k = 0; k < 18; k++) cellOwners[0][k] = -1;

        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < 18; k++) {
                groupIds[i][k] = -1;
                groupSizes[i][k] = 0;
            }
        }

        // 复制初始状态
        for (int i = 0; i < 32; i++) capturedCounts[i] = (byte) BoardState.cells[i];

        // 重置扫描结果
        bestScore3 = 0;
        for (int j = 0; j < 7; j++) blocked2[j]=0;
        
        // 遍历 flagsR 中的 16 个起点
        for (int powerIdx = 0; powerIdx < 16; powerIdx++) {
            for (int r = 0; r < 6; r++) 
                for (int c = 0; c < 10; c++) 
                    legalMask[r][c]=1;

            // 恢复 cells 数组
            for (int j = 0; j < 32; j++) BoardState.cells[j] = capturedCounts[j];

            // 起点为负则跳过
            byte startOwnerIdx = flagsR[powerIdx];
            if (startOwnerIdx < 0) continue;

            // Only differences 0, 2, 4, 5 and 6 reach the mask code.
            int mismatch = BoardState.cells[startOwnerIdx] - startCol;
            if (mismatch < 0 || mismatch > 6) continue;
            if (mismatch == 1 || mismatch == 3) continue; // 差值为 1 或 3 时跳过

            // --- 掩码计算区域 ---
            
            // 差值 0
            if (mismatch == 0) {
                for (int k = 0; k < 32; k++) {
                    int diff = BoardState.cells[k] - startRow;
                    // Cell k maps to row k>>3 and column k&7, shifted by one inside the 6x10 mask;
                    // for example, k=13 gives r=2, c=6. The outer ring is left at 1 by the reset.
                    int r = (k >> 3) + 1; 
                    int c = (k & 7) + 1;
                    if (diff < 0 || diff > 6) {
                        legalMask[r][c] = 1;
                    } else {
                        legalMask[r][c] = (diff == 0 || diff == 6) ? 0 : 1;
                    }
                }
                // This makes the general branch below skip, since it runs only when no case above
                // matched.
                mismatch = 100; // 标记已处理
            }
            
            // 差值 6
            if (mismatch == 6) {
                for (int k = 0; k < 32; k++) {
                    int diff = BoardState.cells[k] - startRow;
                    int r = (k >> 3) + 1;
                    int c = (k & 7) + 1;
                    if (diff < 0 || diff > 6) legalMask[r][c] = 1;
                    else legalMask[r][c] = (diff == 0) ? 1 : 0;
                }
                mismatch = 100;
            }

            // 差值 1
            if (mismatch == 1) {
                for (int k = 0; k < 32; k++) {
                    int diff = BoardState.cells[k] - startRow;
                    int r = (k >> 3) + 1;
                    int c = (k & 7) + 1;
                    if (diff < 0 || diff > 6) legalMask[r][c] = 1;
                    else legalMask[r][c] = 0;
                }
                mismatch = 100;
            }

            // 其余差值
            if (mismatch != 100) {
                for (int k = 0; k < 32; k++) {
                    int diff = BoardState.cells[k] - startRow;
                    int r = (k >> 3) + 1;
                    int c = (k & 7) + 1;
                    // A cell is 0 when its diff is at most mismatch. With mismatch=4, diffs 0 to 4
                    // give 0 and diffs 5 and 6 give 1.
                    if (diff < 0 || diff > 6) legalMask[r][c] = 1;
                    else legalMask[r][c] = (mismatch >= diff) ? 0 : 1;
                }
            }

            // --- 搜索 ---
            pathLength = 0;
            // This runs after the mask loop, so the start cell is always 0 whatever its own diff
            // gave.
            legalMask[(flagsR[powerIdx] >> 3) + 1][(flagsR[powerIdx] & 7) + 1] = 0;
            searchPath(startCol, startRow, BoardState.cells[flagsR[powerIdx]], flagsR[powerIdx]);

            // 将结果快照复制出来
            for (int k = 0; k < 18; k++) {
               if (cellOwners[0][k] >= 0) {
                    indexBuffer[0] = (byte) k;
                }
                // Results move from row 1 to row 0, and groupIds row 0 is cleared for the next
                // start.
                cellOwners[0][k] = groupIds[1][k];
                captureMask[0][k] = groupSizes[1][k];
                groupIds[0][k] = -1;
            }

            // 提前退出
            if (blocked2[BoardState.cells[flagsR[powerIdx]] - startCol]==1) powerIdx = 16;
        }

        // 恢复最终状态 cells
        for (int i = 0; i < 32; i++) BoardState.cells[i] = capturedCounts[i];
    }
}
