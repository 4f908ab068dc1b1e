package game.render;
import android.opengl.GLSurfaceView;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;
import engine.Bitmap;
import engine.Canvas;
import engine.Painter;
import java.util.Random;

/**
 * GLSurfaceView renderer for the game screens. Most state is static and shared with GameView and
 * SpriteCache. drawFrame2 reads and advances many per-frame counters, so it has to run exactly
 * once per frame.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int screenWidth;
    public static int screenHeight;
    public static Animator drawState = new Animator();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank = new SpriteCache();
    public static MessageBox spriteBatch = new MessageBox();
    public static Painter painter = new Painter(GameRenderer.canvas);
    public static int checkFlag = 0;
    public static int enemyIndex = 0;
    /**
     * Vertical offsets for the flying piece, indexed by clearPhase - 5. It holds 16 entries, so
     * clearPhase must stay below 21 while pieces fly.
     */
    public static int[] animOffsets = new int[16];
    public static int dragStartX = 0;
    public static int blockTimer = 0;
    /**
     * Combo digit shown on screen. It counts up toward blockTimer - 1 and is reset to 0 when the
     * combo display ends.
     */
    public static byte comboLevel = 0;
    public static int comboTimer = 0;
    /**
     * Slide distance of the turn banner, in pixels. It moves by 16 per frame while the banner
     * slides in or out.
     */
    public static int pointerDown = 0;
    /**
     * Turn banner state: 0 hidden, 1 sliding in, 2..9 held in place, 10 sliding out.
     */
    public static byte musicOn = 0;
    /**
     * Indexed by a player slot minus 52, so the slots in GameView.playerSlots must lie in 52..65.
     */
    public static int[] cellLevels = new int[14];
    public static int[] cellTypes = new int[14];
    public GameHelper game;
    public ShanghaiChessLite activity;
    public int state = 1;
    public FrameCallback handler = new FrameCallback(this);
    public boolean paused3 = false;
    public byte difficulty = 3;
    public int selectedCell = -1;
    public int hoverCell = 0;
    public boolean dirty = false;
    public int tickCount = 0;
    public int animStep = 0;
    public int animFrame2 = 0;
    public int cursorCol = 0;
    public float scale2 = 1.0F;
    public Random random = new Random();
    public int choice = 0;
    public GameView board = new GameView();
    public boolean paused = false;
    public boolean visible = true;
    public boolean finished = false;
    public int[] directions = new int[]{-1, 1, 0, 0};
    /**
     * Per-cell pixel nudges for a 4x8 grid, indexed by row * 8 + col (32 entries). The Y table is
     * constant within each row: -4, 2, 5, 6.
     */
    public final byte[] offsetX = new byte[]{-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15, 21, -29, -23, -17, -6, 3, 13, 23, 31};
    public final byte[] offsetY = new byte[]{-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
    public int counter;
    public int columnOffsets;
    public byte rowOffset;
    public int blockX;
    public int animTarget;
    public int animFrame;
    public int boardScore;
    public byte[] moveBuffer;
    public final short[] fileBonus;
    public final short[] board2;
    public short[] cellCounts;
    public int clearingRows;
    public float alpha;
    public int bestFrom2;
    public int bestTo2;
    public boolean hasBook;
    public boolean inCheck;
    public float alpha2;
    public boolean allowUndo;
    public byte[] fileOrder;
    public int actionCounter;
    public int bonusTimer;
    public boolean captureFlag;
    public int centerScore;
    public boolean isAnimating;
    public byte[] boardCells2;
    public byte[] animFrames;
    public int bestFrom;
    public byte animIndex;
    public byte[] capturedCounts;
    public int[] legalFlags;
    public int[][] groupIds;
    public int[] castleSquares;
    public int animDistance;
    public int animOffset;
    public int blackCastleQueen;
    public int kingMoved;
    public int rookMovedA;
    public int rookMovedB;
    public int repeatCount;
    public byte[] boardBytes;
    public byte effectFrame;
    public byte animating;
    public byte effectPhase;
    public byte boardSize;
    public short effectTimer;
    public int boardOffset;
    public short boardHash;
    public byte blinkState;
    public byte blinkPhase;
    public int blinkTimer;
    public byte flashState;
    public byte fadeState;
    public int fadeTimer;

    /**
     * Draws one frame. When choice is 20 it picks a screen by GameView.screenMode (0..6). Mode 8
     * is drawn whatever choice is. The paused overlays come next, and the pointer reset and
     * animator step always run last.
     */
    public final void drawFrame2() {
        if (this.choice == 20) {
            if (GameView.screenMode == 0) {
                GameView.drawBackground();
                Bitmap background = SpriteCache.loadImage(this.boardSize);
                // Copies the bottom 200 pixel rows of the stage background to y = 54. The
                // background must be at least 200 pixels tall.
                canvas.drawRegion(background, 0, background.getHeight() - 200, background.getWidth(), 200, 0, 54);
                int[] slots = GameView.playerSlots;
                int first = slots[0] - 52;
                // The level is halved to pick the gridC column, so levels 4 and 5 both use column
                // 2.
                int firstFrame = GameView.gridC[cellTypes[first]][cellLevels[first] >> 1];
                // The two fighters sit at a quarter and three quarters of the width. At width 480
                // they land at x = 120 and x = 360.
                SpriteCache.drawSprite(first + 1, firstFrame, Canvas.width >> 2, 254, 0);
                int second = slots[1] - 52;
                int secondFrame = GameView.gridC[cellTypes[second]][cellLevels[second] >> 1];
                int width = Canvas.width;
                SpriteCache.drawSprite(second + 1, secondFrame, width - (width >> 2), 254, 0);
                spriteBatch.setColorScheme(1);
                spriteBatch.setFast();
                spriteBatch.updateInput();
                spriteBatch.draw();
                drawMenuButtons();
            }

            if (GameView.screenMode == 1) {
                GameView.drawBackground();
                // Buttons are drawn before the background strip here, so the strip and the
                // fighters paint over any part of them they share.
                drawMenuButtons();
                Bitmap background = SpriteCache.loadImage(this.boardSize);
                canvas.drawRegion(background, 0, background.getHeight() - 200, background.getWidth(), 200, 0, 54);
                int[] slots = GameView.playerSlots;
                int first = slots[0] - 52;
                int firstFrame = GameView.gridC[cellTypes[first]][cellLevels[first] >> 1];
                // The fighters slide toward each other as stage grows. At stage 30 the first is at
                // x = 40 and the second at width - 40, so both stay mirrored about the centre.
                SpriteCache.drawSprite(first + 1, firstFrame, (GameView.stage << 2) - 80, 254, 0);
                int second = slots[1] - 52;
                int secondFrame = GameView.gridC[cellTypes[second]][cellLevels[second] >> 1];
                SpriteCache.drawSprite(second + 1, secondFrame, Canvas.width - (GameView.stage << 2) + 80, 254, 0);
            }

            if (GameView.screenMode == 2) {
                GameView.drawBackground();
                Bitmap background = SpriteCache.loadImage(this.boardSize);
                canvas.drawRegion(background, 0, background.getHeight() - 200, background.getWidth(), 200, 0, 54);
                Bitmap portraits = SpriteCache.loadImage(19);
                int[] slots = GameView.playerSlots;
                int first = slots[0] - 52;
                int firstFrame = GameView.gridC[cellTypes[first]][cellLevels[first] >> 1];
                SpriteCache.drawSprite(first + 1, firstFrame, Canvas.width >> 2, 254, 0);
                int second = slots[1] - 52;
                int secondFrame = GameView.gridC[cellTypes[second]][cellLevels[second] >> 1];
                int width = Canvas.width;
                SpriteCache.drawSprite(second + 1, secondFrame, width - (width >> 2), 254, 0);
                if (portraits != null) {
                    // The portrait sheet stacks 24-pixel rows, one per slot, in slot order. Each
                    // name is centred under its fighter's x.
                    canvas.drawRegion(portraits, 0, (slots[0] - 52) * 24, portraits.getWidth(), 24, (Canvas.width >> 2) - (portraits.getWidth() >> 1), 258);
                    int secondRow = (slots[1] - 52) * 24;
                    int portraitWidth = portraits.getWidth();
                    int fullWidth = Canvas.width;
                    canvas.drawRegion(portraits, 0, secondRow, portraitWidth, 24, fullWidth - (fullWidth >> 2) - (portraits.getWidth() >> 1), 258);
                }
                Bitmap versus = SpriteCache.loadImage(73);
                if (versus != null) {
                    canvas.drawImage(versus, (Canvas.width >> 1) - (versus.getWidth() >> 1), (Canvas.height >> 1) - (versus.getHeight() >> 1));
                }
                if (GameView.layoutMode == 0) {
                    int digitWidth = SpriteCache.loadImage(33).getWidth() / 10;
                    if (GameView.side == 0) {
                        Bitmap leftButton = SpriteCache.loadImage(223);
                        if (this.centerScore == 1) {
                            // Pressed-button effect: each actionCounter step fades the button and
                            // enlarges it. At 1 the alpha is 175 and the zoom 1.2; at 3 the alpha
                            // is 15 and the zoom 1.6. Alpha stays non-negative only for
                            // actionCounter 0..3.
                            canvas.setAlpha(255 - this.actionCounter * 80);
                            float zoom = this.actionCounter * 0.2F + 1.0F;
                            canvas.drawScaled(leftButton, 5, screenHeight - leftButton.getHeight() - 5, zoom, zoom);
                            // Alpha is restored to opaque so that the later draws are not faded.
                            canvas.setAlpha(255);
                        } else {
                            canvas.drawImage(leftButton, 5, screenHeight - leftButton.getHeight() - 5);
                        }
                        if (leftButton != null) {
                            Bitmap rightButton = SpriteCache.loadImage(221);
                            if (this.centerScore == 2) {
                                canvas.setAlpha(255 - this.actionCounter * 80);
                                float zoom = this.actionCounter * 0.2F + 1.0F;
                                canvas.drawScaled(rightButton, screenWidth - rightButton.getWidth() - 5, screenHeight - rightButton.getHeight() - 5, zoom, zoom);
                                canvas.setAlpha(255);
                            } else {
                                canvas.drawImage(rightButton, screenWidth - rightButton.getWidth() - 5, screenHeight - rightButton.getHeight() - 5);
                            }
                        }
                    } else {
                        Bitmap leftButton = SpriteCache.loadImage(219);
                        if (this.centerScore == 1) {
                            canvas.setAlpha(255 - this.actionCounter * 80);
                            float zoom = this.actionCounter * 0.2F + 1.0F;
                            canvas.drawScaled(leftButton, 5, screenHeight - leftButton.getHeight() - 5, zoom, zoom);
                            canvas.setAlpha(255);
                        } else {
                            canvas.drawImage(leftButton, 5, screenHeight - leftButton.getHeight() - 5);
                        }
                        if (leftButton != null) {
                            Bitmap rightButton = SpriteCache.loadImage(225);
                            if (this.centerScore == 2) {
                                canvas.setAlpha(255 - this.actionCounter * 80);
                                float zoom = this.actionCounter * 0.2F + 1.0F;
                                canvas.drawScaled(rightButton, screenWidth - rightButton.getWidth() - 5, screenHeight - rightButton.getHeight() - 5, zoom, zoom);
                                canvas.setAlpha(255);
                            } else {
                                canvas.drawImage(rightButton, screenWidth - rightButton.getWidth() - 5, screenHeight - rightButton.getHeight() - 5);
                            }
                        }
                    }
                } else {
                    Bitmap leftButton = SpriteCache.loadImage(223);
                    Bitmap rightButton = SpriteCache.loadImage(225);
                    if (this.centerScore == 1) {
                        canvas.setAlpha(255 - this.actionCounter * 80);
                        float zoom = this.actionCounter * 0.2F + 1.0F;
                        canvas.drawScaled(leftButton, 5, screenHeight - leftButton.getHeight() - 5, zoom, zoom);
                        canvas.setAlpha(255);
                        canvas.drawImage(rightButton, screenWidth - leftButton.getWidth() - 5, screenHeight - leftButton.getHeight() - 5);
                    } else {
                        canvas.setAlpha(255 - this.actionCounter * 80);
                        float zoom = this.actionCounter * 0.2F + 1.0F;
                        canvas.drawScaled(rightButton, screenWidth - leftButton.getWidth() - 5, screenHeight - leftButton.getHeight() - 5, zoom, zoom);
                        canvas.setAlpha(255);
                        canvas.drawImage(leftButton, 5, screenHeight - leftButton.getHeight() - 5);
                    }
                }
                // frameToggle alternates 0, 1, 0, 1 on every frame of this screen.
                if (++GameView.frameToggle >= 2) {
                    GameView.frameToggle = 0;
                }
                drawMenuButtons();
            }

            if (GameView.screenMode == 3) {
                drawHud();
                drawBoard();
                drawStageBanners();
            }

            if (GameView.screenMode == 4) {
                drawHud();
                drawBoard();
                int glowFrame;
                // spinFrame is advanced by screen 6. Here it only selects one of two marker glow
                // frames.
                if (GameView.spinFrame > 2) {
                    glowFrame = 1;
                } else {
                    glowFrame = 0;
                }
                if (GameView.handActive != 0 && GameView.clearPhase == 0 && GameView.dropTimer == 0) {
                    Bitmap marker = SpriteCache.loadImage(17);
                    if (marker != null && GameView.variant == 0) {
                        // Walks the 4x8 board. cell uses the same row * 8 + col packing as offsetX
                        // and offsetY.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 8; col++) {
                                int[] active = GameView.cellActive;
                                int cell = (row << 3) + col;
                                if (active[cell] != 0) {
                                    // With no hint level every active cell is marked. Otherwise
                                    // only active cells that still hold a slot id are marked.
                                    if (GameView.hintLevel < 1) {
                                        // The marker image holds two frames side by side. The
                                        // frame width is half the image, and glowFrame picks one
                                        // of them.
                                        canvas.drawFrame(marker, glowFrame, marker.getWidth() >> 1, marker.getHeight(), GameView.cellX[col] + this.offsetX[cell] - 2,
                                                GameView.cellY[row] + 30 + this.offsetY[cell] - 3);
                                    } else if (GameView.slotIds[cell] != -1) {
                                        canvas.drawFrame(marker, glowFrame, marker.getWidth() >> 1, marker.getHeight(), GameView.cellX[col] + this.offsetX[cell] - 2,
                                                GameView.cellY[row] + 30 + this.offsetY[cell] - 3);
                                    }
                                }
                            }
                        }
                    }
                }
                Bitmap marker = SpriteCache.loadImage(17);
                int from = GameView.fromCell;
                if (from >= 0 && GameView.handActive != 0) {
                    // from & 7 is the column and from >> 3 is the row, so fromCell must be in
                    // 0..31.
                    int markerX = GameView.cellX[from & 7] + this.offsetX[from] - 2;
                    int markerY = GameView.cellY[from >> 3] + 30 + this.offsetY[from] - 3;
                    if (GameView.clearPhase == 0 && GameView.dropTimer == 0) {
                        canvas.drawFrame(marker, glowFrame, marker.getWidth() >> 1, marker.getHeight(), markerX, markerY);
                    }
                }
                int clearPhase = GameView.clearPhase;
                if (clearPhase > 0) {
                    // Past clear step 5 the burst and the flying piece are drawn. Before that only
                    // the spark at the target cell is drawn.
                    if (GameView.clearStep > 5) {
                        int[] cellX = GameView.cellX;
                        int target = GameView.toCell;
                        int targetX = cellX[target & 7] + this.offsetX[target];
                        int[] cellY = GameView.cellY;
                        int targetY = cellY[target >> 3] + 30 + this.offsetY[target];
                        // The burst image advances every two phases. Phase 6 uses image 97, and
                        // nothing is drawn from phase 7 on.
                        Bitmap burst = SpriteCache.loadImage((clearPhase >> 1) + 94);
                        int burstX = targetX + (57 - burst.getWidth() >> 1);
                        int burstY = targetY + (57 - burst.getHeight() >> 1);
                        if (GameView.clearPhase < 7) {
                            canvas.drawImage(burst, burstX, burstY);
                        }
                        int phase = GameView.clearPhase;
                        if (phase >= 5) {
                            // Both cells are emptied so the board no longer draws the pieces that
                            // are now flying.
                            int[] slotIds = GameView.slotIds;
                            slotIds[GameView.fromCell] = -1;
                            slotIds[GameView.toCell] = -1;
                            // Parsed as (phase - 5) & 3, which cycles castleSquares indices 0..3.
                            // That array needs at least 4 entries.
                            int spriteSlot = phase - 5 & 3;
                            Bitmap piece = SpriteCache.loadImage(this.castleSquares[spriteSlot]);
                            int pieceX;
                            int pieceY;
                            // Image 20 is drawn as a 55x56 region at animDistance, animOffset.
                            // Other images are centred in the 57-pixel cell, and (57 - w) >> 1 is
                            // centred because - binds tighter than >>.
                            if (this.castleSquares[spriteSlot] != 20) {
                                int centerX = 57 - piece.getWidth() >> 1;
                                int source = GameView.fromCell;
                                pieceX = cellX[source & 7] + centerX + this.offsetX[source];
                                int centerY = 57 - piece.getHeight() >> 1;
                                int sourceRow = GameView.fromCell;
                                pieceY = cellY[sourceRow >> 3] + 30 + centerY + this.offsetY[sourceRow];
                            } else {
                                int source = GameView.fromCell;
                                pieceX = cellX[source & 7] + 1 + this.offsetX[source];
                                pieceY = cellY[source >> 3] + 30 + this.offsetY[source];
                            }
                            int currentPhase = GameView.clearPhase;
                            int step = currentPhase - 5;
                            if (GameView.flyVertical == 0) {
                                // Horizontal flight adds blackCastleQueen pixels per phase. For
                                // vertical flight the same step is applied to y instead.
                                pieceX += this.blackCastleQueen * step;
                            } else {
                                int baseY = this.blackCastleQueen * step + pieceY;
                                int speedY = this.rookMovedA;
                                // Sub-pixel drift is kept in hundredths; whole pixels move into the offset.
                                int sumY = this.repeatCount + speedY;
                                this.repeatCount = sumY;
                                // Whole pixels carry over and the remainder stays below 100 in
                                // magnitude. With repeatCount 80 and speed 45 the sum is 125, so
                                // fadeState gains 1 and 25 is kept.
                                if (speedY > 0) {
                                    if (sumY >= 100) {
                                        int whole = sumY / 100;
                                        this.fadeState += whole;
                                        this.repeatCount = sumY - whole * 100;
                                    }
                                } else if (sumY <= -100) {
                                    // Division truncates toward zero, so a sum of -130 gives whole
                                    // = -1 and a remainder of -30. fadeState is a byte, so the
                                    // accumulated offset must stay within -128..127.
                                    int whole = sumY / 100;
                                    this.fadeState += whole;
                                    this.repeatCount = -whole * 100 + sumY;
                                }
                                pieceY = this.fadeState + baseY;
                            }
                            // Same hundredths carry for x. kingMoved is the speed, rookMovedB the
                            // remainder, and flashState the byte pixel total.
                            int speedX = this.kingMoved;
                            int sumX = this.rookMovedB + speedX;
                            this.rookMovedB = sumX;
                            if (speedX > 0) {
                                if (sumX >= 100) {
                                    int whole = sumX / 100;
                                    this.flashState += whole;
                                    this.rookMovedB = sumX - whole * 100;
                                }
                            } else if (sumX <= -100) {
                                int whole = sumX / 100;
                                this.flashState += whole;
                                this.rookMovedB = -whole * 100 + sumX;
                            }
                            int drawX = pieceX + this.flashState;
                            int drawY = pieceY + animOffsets[step];
                            int frameSlot = currentPhase - 5 & 3;
                            if (piece != null) {
                                if (this.castleSquares[frameSlot] != 20) {
                                    canvas.drawRegion(piece, 0, 0, piece.getWidth(), piece.getHeight(), drawX, drawY);
                                } else {
                                    canvas.drawRegion(piece, this.animDistance, this.animOffset, 55, 56, drawX, drawY);
                                }
                            }
                        }
                    } else {
                        // From clear phase 3 on, the source cell is emptied. % 8 and / 8 match & 7
                        // and >> 3 only because toCell is non-negative.
                        if (clearPhase >= 3) {
                            GameView.slotIds[GameView.fromCell] = -1;
                        }
                        int target = GameView.toCell;
                        int targetX = GameView.cellX[target % 8];
                        int targetY = GameView.cellY[target / 8];
                        // Spark image is clearPhase + 89, so phase 2 uses 91. The spark is drawn
                        // only below phase 5.
                        Bitmap spark = SpriteCache.loadImage(clearPhase - 2 + 91);
                        int sparkX = targetX + (57 - spark.getWidth() >> 1) - 5;
                        int sparkY = targetY + (57 - spark.getHeight() >> 1);
                        if (GameView.clearPhase < 5) {
                            canvas.drawImage(spark, sparkX, sparkY);
                        }
                    }
                }
                if (GameView.dropTimer > 0) {
                    // The drop effect waits 8 frames before drawing. effectFrame then cycles 0..4,
                    // but only while animating is 1.
                    if (++this.effectTimer > 8) {
                        drawStage(dragStartX);
                        if (this.animating == 1) {
                            this.effectFrame++;
                        }
                        if (this.effectFrame >= 5) {
                            this.effectFrame = 0;
                        }
                    }
                } else {
                    // With no drop in progress the effect restarts from frame 0 next time.
                    this.effectTimer = 0;
                    this.effectFrame = 0;
                    this.animating = 0;
                }
                int turn = GameView.currentTurn;
                int cursorFrame;
                // Each cursor colour set has 4 frames. The set is 8 when turn and variant disagree
                // about who is at the bottom, 4 otherwise, and 0 when there is no turn (-1).
                if (turn == 0 ? GameView.variant != 0 : GameView.variant == 0) {
                    cursorFrame = 8;
                } else {
                    cursorFrame = 4;
                }
                if (turn == -1) {
                    cursorFrame = 0;
                }
                int target = GameView.toCell;
                int cursorX = GameView.cellX[target & 7] + this.offsetX[target] + 9;
                int cursorY = GameView.cellY[target >> 3] + 30 + this.offsetY[target] + 2;
                if (GameView.clearPhase == 0 && GameView.dropTimer == 0) {
                    int ticks = ++this.fadeTimer;
                    if (++this.blinkPhase > 3) {
                        this.blinkPhase = 0;
                    }
                    // After 8 frames the cursor bobs. (blink >> 1) << 1 rounds down to even, so
                    // phases 0 and 1 lift it by 0 pixels and phases 2 and 3 by 2.
                    if (ticks > 8 && GameView.variant == 0) {
                        byte blink = this.blinkPhase;
                        SpriteCache.drawSprite(18, cursorFrame + blink, cursorX + 2, cursorY + 2 - (blink >> 1 << 1), 0);
                    } else {
                        SpriteCache.drawSprite(18, cursorFrame + this.blinkPhase, cursorX + 2, cursorY, 0);
                    }
                }
                if (musicOn > 0 && GameView.currentTurn >= 0) {
                    int variant = GameView.variant;
                    int edgeX;
                    if (variant == 0) {
                        edgeX = 0;
                    } else {
                        edgeX = Canvas.width;
                    }
                    Bitmap banner = SpriteCache.loadImage(variant == 0 ? 37 : 38);
                    int bannerWidth = banner.getWidth() + 2;
                    int bannerX;
                    // Left banner: it starts fully off screen at x = -bannerWidth. For a 100-pixel
                    // image (bannerWidth 102), 7 slide frames bring it to x >= 2, where it is
                    // clamped.
                    if (edgeX == 0) {
                        bannerX = edgeX - bannerWidth + pointerDown;
                        if (bannerX >= 2) {
                            byte slide = musicOn;
                            // Each held frame advances the state, so the banner rests for 8 frames
                            // (states 2..9) before state 10 starts the slide out.
                            if (slide < 10) {
                                musicOn = (byte) (slide + 1);
                                bannerX = 2;
                            }
                        }
                    } else {
                        bannerX = edgeX - pointerDown;
                        int rightStop = Canvas.width - bannerWidth;
                        if (bannerX <= rightStop) {
                            byte slide = musicOn;
                            if (slide < 10) {
                                musicOn = (byte) (slide + 1);
                                bannerX = rightStop;
                            }
                        }
                    }
                    int bannerY = (Canvas.height - banner.getHeight() >> 1) - 34;
                    canvas.drawImage(banner, bannerX, bannerY + 30);
                    byte slide = musicOn;
                    // Only states 1 and 10 move the banner. Once it is more than 10 pixels past
                    // its screen edge, the state and the distance return to 0.
                    if (slide == 1 || slide >= 10) {
                        if (slide == 1) {
                            pointerDown += 16;
                        }
                        if (slide == 10) {
                            pointerDown -= 16;
                        }
                        if (edgeX == 0) {
                            if (bannerX < -(bannerWidth + 10)) {
                                musicOn = 0;
                                pointerDown = 0;
                            }
                        } else if (bannerX > Canvas.width + 10) {
                            musicOn = 0;
                            pointerDown = 0;
                        }
                    }
                }
                // The combo display is shown only for combos above 1. The digit sheet holds 10
                // equal-width frames.
                if (blockTimer > 1) {
                    int labelWidth = SpriteCache.loadImage(28).getWidth();
                    Bitmap digits = SpriteCache.loadImage(30);
                    int digitWidth = digits.getWidth() / 10;
                    if (comboLevel <= 9) {
                        Bitmap badge = SpriteCache.loadImage(69);
                        if (badge != null) {
                            canvas.drawImage(badge, labelWidth + 4 - 8, 64);
                        }
                        canvas.drawFrame(digits, comboLevel, digitWidth, digits.getHeight(), labelWidth + 4 + 4, 78);
                    } else {
                        Bitmap badge = SpriteCache.loadImage(69);
                        if (badge != null) {
                            int badgeLeft = labelWidth + 4;
                            canvas.drawImage(badge, badgeLeft - 8, 64);
                            canvas.drawImage(badge, badge.getWidth() + badgeLeft - 8, 64);
                        }
                        int digitHeight = digits.getHeight();
                        int left = labelWidth + 4;
                        canvas.drawFrame(digits, 9, digitWidth, digitHeight, left + 2, 79);
                        canvas.drawFrame(digits, comboLevel % 10, digitWidth, digits.getHeight(), badge.getWidth() + left + 4, 78);
                    }
                    Bitmap label = SpriteCache.loadImage(28);
                    if (label != null) {
                        canvas.drawImage(label, 4, 70);
                    }
                    int elapsed = comboTimer;
                    // The display stays up for blockTimer + 20 frames. When it ends, a variant 1
                    // game records the highest combo reached in blinkTimer before everything
                    // resets.
                    int limit = blockTimer + 20;
                    if (elapsed < limit) {
                        comboTimer = elapsed + 1;
                    }
                    if (comboTimer >= limit) {
                        int reached = comboLevel + 1;
                        if (reached > this.blinkTimer && GameView.variant == 1) {
                            this.blinkTimer = reached;
                        }
                        comboTimer = 0;
                        blockTimer = 0;
                        comboLevel = 0;
                    }
                    byte shown = comboLevel;
                    // The shown digit counts up by one per frame once 3 frames have passed,
                    // stopping at blockTimer - 1.
                    if (shown < blockTimer - 1 && comboTimer > 2) {
                        comboLevel = (byte) (shown + 1);
                    }
                }
                drawEatenPieces();
                // Short-circuit order matters: blinkState counts only while a hint can show, and
                // the hint appears after 10 such frames.
                if (GameView.hintLevel > 0 && GameView.handActive != 0 && GameView.variant == 0 && ++this.blinkState > 10) {
                    Bitmap hint = SpriteCache.loadImage(143);
                    canvas.setAlpha(255 - this.actionCounter * 80);
                    // Parsed as (screenWidth - width) >> 1, which centres the hint horizontally.
                    int hintX = screenWidth - hint.getWidth() >> 1;
                    float zoom = this.actionCounter * 0.2F + 1.0F;
                    canvas.drawScaled(hint, hintX, 5, zoom, zoom);
                    canvas.setAlpha(255);
                }
                if (this.isAnimating) {
                    int[] slots = GameView.playerSlots;
                    int first = slots[0] - 52;
                    int firstFrame = GameView.gridC[cellTypes[first]][cellLevels[first] >> 1];
                    SpriteCache.drawSprite(first + 1, firstFrame, this.boardOffset + 120, Canvas.height, 0);
                    int second = slots[1] - 52;
                    int secondFrame = GameView.gridC[cellTypes[second]][cellLevels[second] >> 1];
                    SpriteCache.drawSprite(second + 1, secondFrame, this.boardOffset + 360, Canvas.height, 0);
                    spriteBatch.updateInput();
                    spriteBatch.draw();
                    if (MessageBox.isActive()) {
                        int currentVariant = GameView.variant;
                    }
                }
                // A new hand restarts the 10-frame hint delay.
                if (GameView.handActive == 0) {
                    this.blinkState = 0;
                }
                Bitmap timerIcon = SpriteCache.loadImage(188);
                int iconX = (screenWidth >> 1) + 70;
                // The timer icon grows with bonusTimer. At 0 it is drawn at 0.7x, at 2 it is drawn
                // at 1.1x.
                float iconZoom = this.bonusTimer * 0.2F + 0.7F;
                canvas.drawScaled(timerIcon, iconX, 5, iconZoom, iconZoom);
            }

            if (GameView.screenMode == 5) {
                drawHud();
                drawBoard();
                if (this.selectedCell == -1) {
                    drawScoreboard();
                }
                // Clears the combo count so it does not reappear on the next board.
                blockTimer = 0;
            }

            if (GameView.screenMode == 6) {
                GameView.drawBackground();
                if (this.selectedCell == -1) {
                    Bitmap background = SpriteCache.loadImage(this.boardSize);
                    canvas.drawRegion(background, 0, background.getHeight() - 200, background.getWidth(), 200, 0, 54);
                    // Player 0 is shown as the winner when its count is above 1, otherwise player
                    // 1.
                    if (GameView.playerCounts[0] > 1) {
                        enemyIndex = GameView.playerSlots[0] - 52;
                    } else {
                        enemyIndex = GameView.playerSlots[1] - 52;
                    }
                    int winner = enemyIndex;
                    int winnerFrame = GameView.gridC[cellTypes[winner]][cellLevels[winner] >> 1];
                    SpriteCache.drawSprite(winner + 1, winnerFrame, Canvas.width >> 1, 254, 0);
                    Bitmap trophy = SpriteCache.loadImage(72);
                    // The trophy sheet stacks 3 frames. spinFrame runs 0..11, and >> 2 holds each
                    // frame for 4 frames.
                    int frameHeight = trophy.getHeight() / 3;
                    canvas.drawRegion(trophy, 0, (GameView.spinFrame >> 2) * frameHeight, trophy.getWidth(), frameHeight, Canvas.width - trophy.getWidth() >> 1, 0);
                    if (++GameView.spinFrame >= 12) {
                        GameView.spinFrame = 0;
                    }
                    spriteBatch.setColorScheme(1);
                    spriteBatch.setFast();
                    spriteBatch.updateInput();
                    spriteBatch.draw();
                }
            }
        }

        // Loading screen, drawn whatever choice is. It is skipped while selectedCell is set.
        if (GameView.screenMode == 8 && this.selectedCell == -1) {
            canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
            Bitmap loading = SpriteCache.loadImage(66);
            if (loading != null) {
                canvas.drawImage(loading, Canvas.width - loading.getWidth() >> 1, Canvas.height - loading.getHeight() >> 1);
            }
        }

        if (this.paused) {
            if (this.finished) {
                drawScene();
            } else if (this.choice == 3000) {
                drawScene2();
            }
            int current = this.choice;
            // Choices 18 and 110 draw no paused overlay beyond the scene drawn above.
            if (current != 18 && current != 110) {
                if (current == 300) {
                    render();
                } else if (current == 1000) {
                    drawFrame();
                } else if (current == 9999) {
                    drawGameScreen();
                }
            }
        } else {
            updateLogo();
        }
        // These always run last, so the pointer is reset to -1, -1 and the animator steps once per
        // frame whichever screen was drawn.
        setPointer(-1, -1);
        drawState.step();
    }
}
