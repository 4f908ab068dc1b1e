package game.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;
import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;
import engine.Painter;
import engine.SoundPlayer;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static BatchRenderer keyInput = new BatchRenderer();
    public static Canvas canvas = new Canvas();
    public static ImageCache imageBank = new ImageCache();
    public static BoardView spriteBatch = new BoardView();
    public static Painter painter = new Painter(canvas);
    public static String[] menuLabels3 = new String[90];
    public static int[] disp0 = new int[]{8, 50};
    public static int themeIdChecksum = 360;
    public static int themeIdSum = 112;
    public static int dispC = 2000;
    public static short dispG = -1;
    public String[] menuLabels;
    public int attackCount;
    public int legalTargetCount;
    public GameState game;
    public ProgressDialog progressDialog;
    /**
     * -1 means no action has been chosen. 0, 1 and 2 are set by selectPiece.
     */
    public int actionType;
    public ShanghaiChessLite activity;
    public int state = 1;
    public boolean paused = false;
    public byte difficulty = 3;
    public int selectedCell = -1;
    public int hoverCell = 0;
    public boolean dirty = false;
    public int animStep = 0;
    public int dispE = 0;
    public int offsetXa = 0;
    public int offsetYa = 0;
    public float[] scale = new float[]{1.0f, 1.0f};
    public int cursorRow = 0;
    public int cursorCol = 0;
    public int slideX2 = 0;
    public int slideY2 = 0;
    public float scale2 = 1.0f;
    public int offsetX2 = 0;
    public int offsetY2 = 0;
    public Random random = new Random();
    public int choice = 0;
    /**
     * Entries 3 and 4 are the one-time unlock flags checked in phase 30.
     */
    public byte[] history = new byte[]{1, 0, 3, 0, 0};
    public BoardState board = new BoardState();
    public boolean isRunning = true;
    public int[] dirX = new int[]{0, 0, -1, 1};
    public int[] directions = new int[]{-1, 1, 0, 0};
    public final byte[] offsetY = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5,
            6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * Phases run 0, 10, 15, 20, 30, then 40 or 50 or 80, and finally 100.
     */
    public int textPhase;
    public int turnCount;
    public int animIndex;
    public int overlayImage;
    public int dispH;
    public byte[] fileOrder;
    public final short[] board2;
    public final short[] fileBonus;
    public byte[] cellOwner;
    public short[] cellCounts;
    public short[] cellStates;
    public short[] pieceWeights;
    public short[] cellFlags;
    public int bgIndex;
    public int skipRequested;
    public int bestScore2;
    public int clearingRows;
    public int boardHeight;
    public byte[] dispD;
    public byte[] body;
    public byte stackHeight;
    public byte captureFlag2;
    public int skipCounter;
    public int[] candidateList;
    public int bestCell;
    public int bestTarget;
    public byte[][] candidateTargets;
    public byte[] candidateMoves2;
    public byte[] flagsR;
    /**
     * 64 slots, four per source in candidateMoves2, holding a target cell or -1.
     */
    public byte[] forbiddenA;
    public byte[] squareOrder;
    public byte[] hashFlags;
    public byte[] markFlags;
    public byte[] moveMarks;
    public byte[] fromCandidates;
    public byte[] toCandidates;
    public int bestTo;
    public int bestFrom;
    public int genStage;
    public int genIndex;
    public byte animState2;
    public byte[] capturedCounts;
    public int pathLength;
    public int[] legalFlags;
    public int[][] cellOwners;
    public int[] candidateMoves;
    public byte[] blocked;
    public int[] cacheValues;
    public byte battleCount;
    public int captureCount;
    public short boardHash;
    public int[] pvScores;
    public final byte[] boardPattern;
    /**
     * The y of the credits text. It drops by 4 each frame, and by 4 more while a key is held.
     */
    public int defaultTheme;
    public int creditsStage;
    public int lineCount;

    /**
     * Temporarily selects cell i2 so markMoves works on it, and restores the previous selection
     * afterwards. A negative i2 leaves only the cleared list. When values[i2] - i is 1 or 3, up to
     * 10 other occupied cells are kept, sorted by value from highest to lowest. Otherwise the
     * first 4 occupied cells are kept in index order.
     */
    public final void gatherTargets(int i, int i2) {
        int i3 = 0;
        while (i3 < 10) {
            this.candidateMoves[i3] = -1;
            i3++;
        }
        int i4 = this.board.selected;
        if (i2 >= 0) {
            this.board.selected = i2;
            markMoves();
            i3 = this.board.values[i2] - i;
            if (i3 == 3 || i3 == 1) {
                i3 = 0;
                for (i2 = 0; i2 < 32; i2++) {
                    if (this.board.occupied[i2] == 1 && i2 != this.board.selected) {
                        this.candidateMoves[i3] = i2;
                        i3++;
                        if (i3 >= 10) {
                            break;
                        }
                    }
                }
                if (i3 > 1) {
                    for (i2 = 0; i2 < i3 - 1; i2++) {
                        for (int i5 = i2 + 1; i5 < i3; i5++) {
                            if (this.board.values[this.candidateMoves[i2]] < this.board.values[this.candidateMoves[i5]]) {
                                int i6 = this.candidateMoves[i2];
                                this.candidateMoves[i2] = this.candidateMoves[i5];
                                this.candidateMoves[i5] = i6;
                            }
                        }
                    }
                }
            } else {
                i2 = 0;
                i3 = 0;
                while (i3 < 32) {
                    if (this.board.occupied[i3] == 1 && i3 != this.board.selected) {
                        this.candidateMoves[i2] = i3;
                        i2++;
                        if (i2 >= 4) {
                            break;
                        }
                    }
                    i3++;
                }
            }
        }
        this.board.selected = i4;
    }

    /**
     * Collects up to 16 cells whose value lies in the inclusive window [i, i + 6] and sorts them
     * highest value first. For example, i = 10 accepts values 10 through 16. Cell indices are
     * below 32, so they fit in bytes.
     */
    public final void collectSourcesInRange(int i) {
        int i2 = 0;
        while (i2 < 16) {
            this.candidateMoves2[i2] = (byte) -1;
            i2++;
        }
        this.attackCount = 0;
        i2 = i;
        i = 0;
        while (true) {
            int i3 = i2 + 6;
            int attrs;
            if (i >= 32) {
                break;
            }
            attrs = this.board.values[i];
            if (attrs >= i2 && attrs <= i3) {
                this.candidateMoves2[this.attackCount] = (byte) i;
                this.attackCount++;
            }
            if (this.attackCount >= 16) {
                break;
            }
            i++;
        }
        i = 0;
        while (i < this.attackCount - 1) {
            for (i2 = i + 1; i2 < this.attackCount; i2++) {
                if (this.board.values[this.candidateMoves2[i]] < this.board.values[this.candidateMoves2[i2]]) {
                    byte b = this.candidateMoves2[i];
                    this.candidateMoves2[i] = this.candidateMoves2[i2];
                    this.candidateMoves2[i2] = b;
                }
            }
            i++;
        }
    }

    public final void prepareTurnText() {
        int i2;
        if (this.board.turnState == 1) {
            setPortrait(this.board.pieceCodes[this.board.player ^ 1] - 52, randomIndex(2));
            setPortrait(this.board.pieceCodes[this.board.player] - 52, 2);
            this.board.menuIndex = 4;
            int pick = randomIndex(2);
            if (pick == 0) {
                i2 = 0;
            } else {
                i2 = this.board.codeTable[this.board.pieceCodes[this.board.player] - 52];
            }
            this.board.menuSub = i2;
            spriteBatch.recycle();
            // menuLabels3 has 90 entries grouped as menuIndex * 15 + menuSub * 5 + pick. With
            // menuIndex 4, menuSub 1 and a pick of 2, the index is 60 + 5 + 2 = 67. The labelTable
            // count must stay at or below 5 to remain inside its group.
            this.board.title = menuLabels3[randomIndex(this.board.labelTable[(this.board.menuIndex * 3) + this.board.menuSub]) + (this.board.menuSub * 5) + (this.board.menuIndex * 15)];
            if (this.board.player == 0) {
                i2 = 544;
            } else {
                i2 = 528;
            }
            // disp0[1 ^ player] gives an x of 50 for player 0 and 8 for player 1.
            spriteBatch.startText(this.board.title, disp0[1 ^ this.board.player], 0, themeIdChecksum, themeIdSum, dispC, i2);
            spriteBatch.pauseCounter = 2;
            spriteBatch.pauseLength = 2;
            spriteBatch.setColorScheme(4);
            spriteBatch.state = 6;
        }
    }

    /**
     * Works the same as collectSourcesInRange but fills flagsR and legalTargetCount instead.
     */
    public final void collectTargetsInRange(int i) {
        int i2 = 0;
        while (i2 < 16) {
            this.flagsR[i2] = (byte) -1;
            i2++;
        }
        this.legalTargetCount = 0;
        i2 = i;
        i = 0;
        while (true) {
            int i3 = i2 + 6;
            int attrs;
            if (i >= 32) {
                break;
            }
            attrs = this.board.values[i];
            if (attrs >= i2 && attrs <= i3) {
                this.flagsR[this.legalTargetCount] = (byte) i;
                this.legalTargetCount++;
            }
            if (this.legalTargetCount >= 16) {
                break;
            }
            i++;
        }
        i = 0;
        while (i < this.legalTargetCount - 1) {
            for (i2 = i + 1; i2 < this.legalTargetCount; i2++) {
                if (this.board.values[this.flagsR[i]] < this.board.values[this.flagsR[i2]]) {
                    byte b = this.flagsR[i];
                    this.flagsR[i] = this.flagsR[i2];
                    this.flagsR[i2] = b;
                }
            }
            i++;
        }
    }

    public final void handleKeyInput() {
        byte[] keyStates = keyInput.keyStates;
        // Phase 20 is the credits scroll. Outside it, a confirm press requests a skip once phase
        // 15 has reached 60, or jumps phase 10 straight to frame 58 and phase 15.
        if ((keyStates[23] == 0 && keyStates[13] == 0) || this.textPhase != 20) {
            if (keyInput.isDown(23, this.bgIndex) || keyInput.isDown(10, this.bgIndex)) {
                int i = this.turnCount;
                if (i >= 60 && this.textPhase == 15) {
                    this.skipRequested = 1;
                }
                if (i < 58 && this.textPhase == 10) {
                    this.turnCount = 58;
                    this.animIndex = (byte) (this.board.pieceTotal - 3);
                    // pieceTotal below 3 would make animIndex negative, so it is clamped to 0.
                    if (this.animIndex < 0) {
                        this.animIndex = 0;
                    }
                    this.textPhase = 15;
                }
            }
            return;
        }
        // on the scrolling screen a held key speeds up the scroll
        this.defaultTheme -= 4;
    }

    /**
     * Scans the 64 slots of forbiddenA and stops at the first slot whose target is negative or
     * whose source (candidateMoves2[square >> 2]) is negative, because the i8 = 64 below is
     * skipped only by the continue statements. A slot matching bestTo/bestFrom succeeds at once
     * unless its hashFlags entry is negative. In that case the next candidate pair is tried
     * recursively. genIndex walks 0..i-1 and then wraps, bumping genStage, and the search gives up
     * with 0 once genStage reaches 2. Neither counter is reset here, so both carry over between
     * calls.
     */
    public final int findRoute(int i) {
        for (int i8 = 0; i8 < 64; i8++) {
            byte target = this.forbiddenA[i8];
            if (target >= 0) {
                byte square = this.squareOrder[i8];
                if (this.candidateMoves2[square >> 2] >= 0) {
                    if (target == this.bestTo && this.candidateMoves2[square >> 2] == this.bestFrom) {
                        if (this.hashFlags[i8] < 0) {
                            int index = this.genIndex;
                            if (index < i - 1) {
                                index++;
                                this.genIndex = index;
                            } else {
                                if (++this.genStage >= 2) {
                                    return 0;
                                }
                                this.genIndex = 0;
                            }
                            this.bestFrom = this.fromCandidates[this.genIndex];
                            this.bestTo = this.toCandidates[this.genIndex];
                            if (findRoute(i) == 0) {
                                continue;
                            }
                        }
                        return 1;
                    }
                    continue;
                }
            }
            i8 = 64;
        }
        return 0;
    }

    public final boolean updateStateMachine() {
        switch (this.textPhase) {
            case 0:
                this.skipRequested = 0;
                this.skipCounter = 0;
                this.textPhase = 10;
                break;
            case 10:
                if (this.turnCount >= 60) {
                    this.textPhase = 15;
                }
                break;
            case 20:
                if (this.creditsStage == 2) {
                    this.skipCounter = 0;
                    this.turnCount = 0;
                    this.textPhase = 30;
                }
                break;
            case 30:
                // Each unlock flag is shown only once. The second one also requires player 0's
                // pieceCodes - 52 to equal 8. saveSettings runs on every path, so the flags
                // persist.
                if (this.history[3] == 0) {
                    this.history[3] = 1;
                    this.textPhase = 40;
                } else if (this.history[4] == 0 && this.board.pieceCodes[0] - 52 == 8) {
                    this.history[4] = 1;
                    this.textPhase = 50;
                } else {
                    this.textPhase = 80;
                }
                saveSettings();
                break;
            case 40:
                // turnCount was reset in phase 20, so the unlock notice stays for 21 frames.
                if (++this.turnCount > 20) {
                    this.textPhase = 80;
                }
                break;
            case 50:
                if (++this.turnCount > 20) {
                    this.textPhase = 80;
                }
                break;
            case 80:
                this.textPhase = 100;
                break;
            // This is the only path that returns true. It also resets the scroll and credits state
            // for the next run.
            case 100:
                this.menuLabels = null;
                dispG = -1;
                this.creditsStage = 0;
                return true;
            default:
                break;
        }
        // ++skipCounter runs only after the other three conditions hold, so a skip needs four
        // qualifying frames before phase 20 starts.
        if (this.turnCount >= 60 && this.textPhase == 15 && this.skipRequested > 0 && ++this.skipCounter > 3) {
            this.textPhase = 20;
            this.skipCounter = 0;
        }
        return false;
    }

    /**
     * actionType -1 means no action has been chosen yet. The first pass takes the first filled
     * slot from fillMatchingSquares(-1, 17): 2 if its target's value is -1, 1 otherwise. The
     * fallback picks a random cell of value 17 and uses 0. If neither finds anything, the player's
     * pendingFlags entry is cleared.
     */
    public final void selectPiece(int i, int i2) {
        int i3;
        int i5;
        int i6;
        int i7 = this.actionType;
        if (i7 == -1) {
            layoutBoard(i, i2);
            fillMatchingSquares(-1, 17);
            i3 = 0;
            while (true) {
                if (i3 >= 64) {
                    break;
                }
                i5 = this.forbiddenA[i3];
                if (i5 >= 0 && (i6 = this.candidateMoves2[i3 >> 2]) >= 0) {
                    if (this.board.values[i5] == -1) {
                        this.actionType = 2;
                    } else {
                        this.actionType = 1;
                    }
                    this.bestCell = i6;
                    this.bestTarget = i5;
                    // Setting i3 to 64 makes the i3++ below push it to 65, so only the first
                    // filled slot is used.
                    i3 = 64;
                }
                i3++;
            }
            i7 = this.actionType;
        }
        if (i7 == -1) {
            this.bestCell = -1;
            this.bestTarget = -1;
            this.actionType = 0;
            i3 = 0;
            while (true) {
                if (i3 >= 32) {
                    break;
                }
                if (this.board.values[i3] == 17) {
                    this.candidateList[this.actionType] = i3;
                    this.actionType++;
                }
                i3++;
            }
            if (this.actionType > 0) {
                this.bestCell = this.candidateList[randomIndex(this.actionType)];
            } else {
                this.actionType = -1;
            }
            if (this.bestCell >= 0) {
                this.actionType = 0;
            } else {
                this.actionType = -1;
            }
        }
        if (this.actionType == -1) {
            this.board.pendingFlags[this.board.player] = 0;
        }
    }

    public final void drawScene2() {
        int phase = this.textPhase;
        if (phase != 10 && phase != 15) {
            canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
            int width = Canvas.width;
            int columns = width / 24;
            // Shift binds looser than subtraction, so this is (width - columns * 24) / 2. For
            // width 320 there are 13 columns, and the frame starts at x = 4.
            int frameX = width - columns * 24 >> 1;
            int frameY = Canvas.height - 120 >> 1;
            if (this.textPhase == 40) {
                drawBoardFrame(60, frameX, frameY, columns, 5);
                // (turnCount >> 2) & 1 shows the text for 4 frames and hides it for 4.
                if ((this.turnCount >> 2 & 1) == 0) {
                    canvas.drawText("\u65b0\u589e\u53ef\u9078\u64c7\u89d2\u8272(\u7530\u4e2d)",
                            Canvas.width - Canvas.textWidth("\u65b0\u589e\u53ef\u9078\u64c7\u89d2\u8272(\u7530\u4e2d)") >> 1,
                            Canvas.height - 20 >> 1, Canvas.argb(250, 250, 250), Canvas.argb(1, 1, 1));
                }
                return;
            }
            if (this.textPhase == 50) {
                drawBoardFrame(60, frameX, frameY, columns, 5);
                if ((this.turnCount >> 2 & 1) == 0) {
                    canvas.drawText("\u65b0\u589e\u53ef\u9078\u64c7\u89d2\u8272(\u9673\u771f)",
                            Canvas.width - Canvas.textWidth("\u65b0\u589e\u53ef\u9078\u64c7\u89d2\u8272(\u9673\u771f)") >> 1,
                            Canvas.height - 20 >> 1, Canvas.argb(250, 250, 250), Canvas.argb(1, 1, 1));
                }
                return;
            }
            if (this.creditsStage == 0) {
                String styledContent = spriteBatch.text;
                int textColor = spriteBatch.textColor;
                int shadowColor = spriteBatch.shadowColor;
                // Centres the text one column narrower than the frame. For width 320 this gives
                // (320 - 288) / 2 = 16.
                int x = (short) (width - (columns - 1) * 24 >> 1);
                spriteBatch.padX = (short) x;
                this.creditsStage = 0;
                int y = this.defaultTheme;
                char[] chars = styledContent.toCharArray();
                int length = styledContent.length();
                int lines = 0;
                int pos = 0;
                int step = 0;
                // %N and %Q break the line, %C<digit> switches to a palette colour
                while (true) {
                    // Capping the loop at length + 1 steps ends it even when an unknown code after
                    // '%' leaves pos unchanged. The extra step reads the '\0' end marker.
                    int steps = length + 1;
                    if (step >= steps) {
                        break;
                    }
                    char c;
                    if (pos < length) {
                        c = chars[pos];
                    } else {
                        c = '\0';
                    }
                    if (c == '\0') {
                        // Once the end of the text has scrolled above the top, the label list
                        // starts again from the bottom edge.
                        if (y <= 0) {
                            this.creditsStage = 1;
                            this.defaultTheme = Canvas.height;
                        }
                        step = steps;
                    } else if (c != '\t' && c != '\b' && c != '\ufeff') {
                        if (c == '%') {
                            int next = pos + 1;
                            if (next >= length) {
                                // A trailing '%', or a '%C' with no digit after it, ends this
                                // frame's pass before the end-of-text check runs.
                                break;
                            }
                            char code = chars[next];
                            if (code != 'N' && code != 'Q') {
                                if (code == 'C') {
                                    int digitPos = pos + 2;
                                    if (digitPos >= length) {
                                        break;
                                    }
                                    // '0' to '9' select palette entries 0 to 9.
                                    int colorIndex = chars[digitPos] - 48;
                                    textColor = BoardView.palette1[colorIndex];
                                    shadowColor = BoardView.palette2[colorIndex];
                                    pos += 3;
                                }
                            } else {
                                x = spriteBatch.padX;
                                y += spriteBatch.lineHeight;
                                lines++;
                                pos += 2;
                            }
                        } else {
                            // Lines outside the visible band are skipped but still advance y, so
                            // the scroll position stays consistent.
                            if (y >= -spriteBatch.lineHeight && y <= Canvas.height) {
                                canvas.drawChar(c, x, y, textColor, shadowColor, spriteBatch.state);
                            }
                            pos++;
                            int charWidth = Canvas.getCharWidth(c);
                            // Wrapping is decided after the character is drawn and leaves a
                            // 15-pixel right margin.
                            if (x >= width - charWidth - 15) {
                                x = spriteBatch.padX;
                                y += spriteBatch.lineHeight;
                                lines++;
                            } else {
                                x += charWidth;
                            }
                        }
                    } else {
                        pos++;
                    }
                    step++;
                }
                // -1 marks the line count as not yet measured, so only the first pass records it.
                if (this.lineCount == -1) {
                    this.lineCount = lines;
                }
                this.defaultTheme -= 4;
            }

            if (this.creditsStage == 1) {
                int textColor = spriteBatch.textColor;
                int shadowColor = spriteBatch.shadowColor;
                spriteBatch.padX = (short) (Canvas.width - (Canvas.width / 12 - 1) * 12 >> 1);
                int y = this.defaultTheme;
                for (int i = 0; i < this.menuLabels.length; i++) {
                    int x = Canvas.width - Canvas.textWidth(this.menuLabels[i]) >> 1;
                    if (y >= -spriteBatch.lineHeight && y <= Canvas.height) {
                        canvas.drawText(this.menuLabels[i], x, y, textColor, shadowColor);
                    }
                    // When the last label passes the top, stage 2 lets updateStateMachine move on
                    // to phase 30.
                    if (i == this.menuLabels.length - 1 && y < 0) {
                        this.creditsStage = 2;
                    }
                    y += spriteBatch.lineHeight;
                }
                this.defaultTheme -= 4;
            }

            // background scrolls horizontally and wraps around
            short scroll = dispG;
            canvas.drawBitmap(ImageCache.loadImage(3), 0, 0, Canvas.width - scroll, 176, scroll, 0);
            if (dispG > 0) {
                scroll = dispG;
                canvas.drawBitmap(ImageCache.loadImage(3), Canvas.width - scroll, 0, scroll, 176, 0, 0);
            }

            Bitmap logoBitmap = ImageCache.loadImage(83);
            for (int i = 0; i < this.fileOrder.length; i++) {
                // The drawn height is clipped so the sprite never extends below y = 176.
                int height = logoBitmap.width();
                short top = this.fileBonus[i];
                if (top + height > 176) {
                    height = 176 - top;
                }
                canvas.drawBitmapRegion(logoBitmap, this.fileOrder[i] >> 1, 64, height, dispG + this.board2[i], top);
                int left = dispG + this.board2[i];
                int wrapped;
                // A sprite 32 pixels wide that crosses the right edge is drawn a second time,
                // shifted left by the screen width. -1000 means no second copy.
                if (left + 32 > Canvas.width) {
                    wrapped = left - Canvas.width;
                } else {
                    wrapped = -1000;
                }
                if (wrapped != -1000) {
                    canvas.drawBitmapRegion(logoBitmap, this.fileOrder[i] >> 1, 64, height, wrapped, this.fileBonus[i]);
                }
                // Frames are fileOrder >> 1, so each of frames 0 to 3 lasts two ticks.
                if (++this.fileOrder[i] >= 8) {
                    this.fileOrder[i] = 0;
                }
            }

            logoBitmap = ImageCache.loadImage(58);
            for (int i = 0; i < this.cellOwner.length; i++) {
                int height = logoBitmap.width();
                short top = this.cellStates[i];
                if (top + height > 176) {
                    height = 176 - top;
                }
                canvas.drawBitmapRegion(logoBitmap, this.cellOwner[i] >> 1, 70, height, this.cellCounts[i], top);
                // Each sprite falls 2 pixels per frame and restarts just above the top, at -70,
                // once its bottom passes 176.
                if ((this.cellStates[i] += 2) + height > 176) {
                    this.cellStates[i] = -70;
                }
                if (++this.cellOwner[i] >= 6) {
                    this.cellOwner[i] = 0;
                }
            }

            ImageCache.drawImage(this.overlayImage, 0, 50, 176 + (dispG >> 3 & 1), 0);
            // dispG cycles from 0 to the screen width in steps of 2. It is -1 only until the first
            // frame after a reset.
            if ((dispG += 2) >= Canvas.width) {
                dispG = 0;
            }
            return;
        }
        drawScreen(0, 10);
    }

    /**
     * candidateMoves here holds forbiddenA slot indices (0..63), not cell indices as in
     * gatherTargets. A direct hit on cellOwners[0][0] stores a single slot. Otherwise the first of
     * cellOwners[0][1..17] that is a source with any filled slot yields all four of its slots.
     * Assigning 18 and 16 ends both outer loops.
     */
    public final void pickHintMove() {
        for (int i = 0; i < 4; i++) {
            this.candidateMoves[i] = -1;
        }
        if (fillMatchingSquares(-1, 17) <= 0) {
            return;
        }
        for (int i = 0; i < 64; i++) {
            int owner = this.cellOwners[0][0];
            byte target = this.forbiddenA[i];
            if (owner == target && target >= 0) {
                this.candidateMoves[0] = i;
                return;
            }
        }
        for (int i = 1; i < 18; i++) {
            for (int i4 = 0; i4 < 16; i4++) {
                int owner = this.cellOwners[0][i];
                byte source = this.candidateMoves2[i4];
                if (owner == source && owner != -1 && source != -1) {
                    byte firstForbiddenSquare = (byte) (i4 << 2);
                    for (int square = firstForbiddenSquare; square < firstForbiddenSquare + 4; square++) {
                        if (this.forbiddenA[square] >= 0) {
                            this.candidateMoves[0] = firstForbiddenSquare;
                            this.candidateMoves[1] = firstForbiddenSquare + 1;
                            this.candidateMoves[2] = firstForbiddenSquare + 2;
                            this.candidateMoves[3] = firstForbiddenSquare + 3;
                            i = 18;
                            i4 = 16;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills forbiddenA as 16 sources times 4 targets, so slot = source * 4 + k. A slot keeps
     * candidateTargets[source][k] only when that cell's value lies in [i, i2], both inclusive, and
     * otherwise stays -1. This layout is why other methods recover the source with slot >> 2. The
     * count is returned as a byte and can be at most 64.
     */
    public final byte fillMatchingSquares(int i, int i2) {
        int i3 = 0;
        for (int i5 = 0; i5 < 64; i5++) {
            this.forbiddenA[i5] = (byte) -1;
        }
        byte b = (byte) 0;
        int i6 = 0;
        for (int i7 = 0; i7 < 16; i7++) {
            while (i3 < 4) {
                int i8 = this.candidateTargets[i7][i3];
                if (i8 >= (byte) 0) {
                    i8 = this.board.values[i8];
                    if (i8 >= i && i8 <= i2) {
                        this.forbiddenA[i6] = this.candidateTargets[i7][i3];
                        b = (byte) (b + 1);
                    }
                }
                i6++;
                i3++;
            }
            // i3 lives outside the loops, so it must be reset here or only the first source would
            // be scanned.
            i3 = 0;
        }
        return b;
    }
}
