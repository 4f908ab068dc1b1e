package game.render;

import android.opengl.GLSurfaceView;
import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;
import engine.Painter;
import java.util.Random;

/**
 * Renders the card ring panel and the 32-cell board. State lives in public fields, and sprites
 * come from the static SpriteCache.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static boolean debugMode = false;
    public static BatchRenderer keyInput = new BatchRenderer();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank = new SpriteCache();
    public static Painter painter = new Painter(canvas);
    public static int frameCounter = 0;
    /**
     * X offsets for the ring slots, one row per rotation phase 0 to 2 of captureFlag2. The draw
     * loop reads entries 0 to 8 of a row.
     */
    public static short[][] buttonLayouts = {new short[]{170, 240, 100, 296, 46, 326, 14, 326, 14, 296, 46, 240, 100, 170}, new short[]{194, 262, 124, 310, 62, 330, 20, 320, 10, 280, 32, 220, 78, 146}, new short[]{218, 280, 148, 330, 80, 330, 30, 320, 10, 262, 22, 196, 60, 124}};
    public static final short[] buttonSizes = {120, 360};
    public static long startTime = 0;
    public GameState game;
    public int state = 1;
    public FrameCallback handler = new FrameCallback(this);
    public boolean paused3 = false;
    public byte difficulty = 3;
    public int selectedCell = -1;
    public boolean dirty = false;
    public int tickCount = 0;
    public int animStep = 0;
    public int animFrame2 = 0;
    public int dropTimer = 0;
    public float[] scale = {1.0F, 1.0F};
    public int moveCount2 = 0;
    public float scale2 = 1.0F;
    public Random random = new Random();
    public int choice = 0;
    public byte[] pieceCounts = {1, 0, 3, 0, 0};
    public GameView board = new GameView();
    // Per-cell pixel nudges applied to board positions
    public final byte[] offsetX = {-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15,
            21, -29, -23, -17, -6, 3, 13, 23, 31};
    /**
     * One y nudge per board row of 8 cells, matching the 32 entries of offsetX.
     */
    public final byte[] offsetY = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6};
    public int bottomRow;
    public int blockX;
    public int blockY;
    public int animTarget;
    public int bestScore2;
    public int attackCount;
    public boolean visible = true;
    public int boardHeight;
    public byte[] body;
    public byte[] fileOrder;
    public byte captureFlag2;
    public byte animState2;
    public int actionCounter;
    public byte[] boardCells2;
    public byte[] animFrames;
    public int bestFrom;
    public byte animIndex;
    public byte[] capturedCounts;
    public int lastFrom;
    public int lastTo;
    public int highlightColor;
    public int highlightValue;
    public byte highlightTimer;
    public int blackCastleSide;
    public byte[] blocked;
    public byte byteA;
    public byte byteB;
    public short effectTimer;
    public byte dragFrom;
    public int boardOffset;
    public int boardOffsetY;

    public final void drawGameScreen() {
        // getClass() throws if board is null, before the static call runs.
        board.getClass();
        GameView.drawBackground();

        // While bottomRow is 30 the panel grows one step per frame up to 20, with the ring
        // spinning forward. It settles at 21 only once captureFlag2 is 0, so the ring stops
        // aligned. 21 is the value the later "> 20" tests treat as fully open.
        if (bottomRow == 30) {
            int h = boardHeight;
            if (h < 20) {
                h += 1;
                boardHeight = h;
                animState2 = 3;
            }
            h = boardHeight;
            if (h >= 20 && captureFlag2 == 0) {
                // Only the first frame at exactly 20 stops the spin; once boardHeight is 21 this
                // leaves animState2 alone.
                if (h <= 20) {
                    animState2 = 0;
                }
                boardHeight = 21;
            }
        }
        // The panel shrinks one step per frame while the ring spins back. Refilling captureFlag2
        // with 3 keeps the backward rotation going every third frame. At 0 the panel is closed and
        // bottomRow moves to 35.
        if (bottomRow == 31 || bottomRow == 33) {
            int h = boardHeight;
            if (h > 0) {
                h -= 1;
                boardHeight = h;
                if (captureFlag2 <= 0) {
                    captureFlag2 = 3;
                }
                animState2 = 4;
            }
            if (boardHeight <= 0) {
                bottomRow = 35;
            }
        }

        // Rotate the card ring one step forward
        if (animState2 == 1 || animState2 == 3) {
            captureFlag2++;
            if (captureFlag2 >= 3) {
                captureFlag2 = 0;
                byte tmp = body[body.length - 1];
                for (int i_idx = body.length - 2; i_idx >= 0; i_idx--) {
                    body[i_idx + 1] = body[i_idx];
                }
                body[0] = (byte) tmp;
                if (animState2 == 1) {
                    animState2 = 0;
                    attackCount = 0;
                    moveCount2 = 0;
                }
            }
        }
        // Rotate the card ring one step back
        if (animState2 == 2 || animState2 == 4) {
            captureFlag2--;
            if (captureFlag2 == 2) {
                byte tmp = body[0];
                for (int i_idx = 0; i_idx < body.length - 1; i_idx++) {
                    body[i_idx] = body[i_idx + 1];
                }
                body[body.length - 1] = (byte) tmp;
            }
            if (captureFlag2 <= 0) {
                captureFlag2 = 0;
                if (animState2 == 2) {
                    animState2 = 0;
                    attackCount = 0;
                    moveCount2 = 0;
                }
            }
        }

        // 1 and 2 select the substitute sprites 9 and 12
        byte head = body[0];
        int cardColor = 0;
        // The substitute applies only while the matching pieceCounts entry, 3 for icon 8 or 4 for
        // icon 11, is zero.
        if (head == 8 && pieceCounts[3] == 0) {
            cardColor = 1;
        }
        if (head == 11 && pieceCounts[4] == 0) {
            cardColor = 2;
        }

        // Shift binds looser than minus, so this is (20 - boardHeight) * 8. A boardHeight of 15
        // gives 40 px of slide, 20 gives 0, and the settled value 21 gives -8, which is clamped to
        // 0 below.
        int y = 20 - boardHeight << 3;
        if (y < 0) y = 0;
        int cardOffset = y;
        if (bottomRow == 31) cardOffset = 0;

        imageBank.getClass();
        // Slots are placed so their bottom edge sits at y 200 before the slide offset is
        // subtracted.
        int topY = 200 - SpriteCache.loadImage(34).height();

        Bitmap img;
        // A frameCounter of 0 draws one centred slot. Any other value draws two slots, the left at
        // 120 - 60 = 60 and the right at 360 - 44 = 316.
        if (frameCounter == 0) {
            if (bottomRow == 35) cardOffset = 0;

            imageBank.getClass();
            img = SpriteCache.loadImage(34);
            int h = img.height();
            int w = img.width();
            int x = (Canvas.screenWidth - w) >> 1;
            canvas.drawImage(img, x, topY - cardOffset - 11);

            imageBank.getClass();
            img = SpriteCache.loadImage(61);
            w = img.width();
            x = (Canvas.screenWidth - w) >> 1;
            canvas.drawImage(img, x, 381 + y);

            imageBank.getClass();
            w = SpriteCache.loadImage(34).width();
            int cardX = (Canvas.screenWidth - w) >> 1;
            if (boardHeight > 20 || GameView.pickedCards[0] > 0) {
                int cardIcon = body[0];
                if (GameView.pickedCards[0] > 0) {
                    // Picked card values are stored 52 above the icon index, so 60 stands for icon
                    // 8. A picked card always draws its normal sprite, hence cardColor 0.
                    cardIcon = GameView.pickedCards[0] - 52;
                    cardColor = 0;
                }
                if (cardColor == 0) {
                    imageBank.getClass();
                    SpriteCache.drawSprite(cardIcon + 1, 14, cardX + (w >> 1), topY + h - cardOffset - 40, 0);
                } else {
                    imageBank.getClass();
                    SpriteCache.redShift = 0; SpriteCache.greenShift = 0; SpriteCache.blueShift = 0;
                    if (1 == cardColor) {
                        imageBank.getClass();
                        SpriteCache.drawSprite(9, 14, cardX + (w >> 1), topY + h - cardOffset - 40, 4);
                    } else {
                        imageBank.getClass();
                        SpriteCache.drawSprite(12, 14, cardX + (w >> 1), topY + h - cardOffset - 40, 4);
                    }
                }

                if (cardColor == 0) {
                    imageBank.getClass();
                    int bannerWidth = 70;
                    img = SpriteCache.loadImage(19);
                    // Sheet 19 holds one 24 px high strip per icon, so icon 3 is read from y 72.
                    canvas.drawRegion(img, 0, cardIcon * 24, bannerWidth, 24, cardX + 32, 166);
                } else {
                    imageBank.getClass();
                    img = SpriteCache.loadImage(126);
                    canvas.drawImage(img, (Canvas.screenWidth - img.width()) >> 1, 166);
                }
            }
        } else {
            imageBank.getClass();
            img = SpriteCache.loadImage(61);
            int cardX = (Canvas.screenWidth - img.width()) >> 1;
            int cardY = 228 + y;
            canvas.drawImage(img, cardX, cardY);

            imageBank.getClass();
            img = SpriteCache.loadImage(29);
            int halfW = img.width() >> 1;
            canvas.drawTile(img, 0, halfW, img.height(), cardX - halfW, cardY);
            canvas.drawTile(img, 1, halfW, img.height(), cardX + 46, cardY);

            imageBank.getClass();
            img = SpriteCache.loadImage(34);
            int h = img.height();
            int leftX = buttonSizes[0] - 60;
            int slotY = topY - cardOffset - 11;
            canvas.drawImage(img, leftX, slotY);

            imageBank.getClass();
            int w = SpriteCache.loadImage(34).width();

            if (boardHeight > 20 || GameView.pickedCards[0] > 0) {
                int ti = body[0];
                if (GameView.pickedCards[0] > 0) {
                    ti = GameView.pickedCards[0] - 52;
                    imageBank.getClass();
                    img = SpriteCache.loadImage(19);
                    canvas.drawRegion(img, 0, ti * 24, 68, 24, 82, topY + h - cardOffset - 35);
                    cardColor = 0;
                }
                if (cardColor == 0) {
                    imageBank.getClass();
                    SpriteCache.drawSprite(ti + 1, 14, leftX + (w >> 1), topY + h - cardOffset - 40, 0);
                } else {
                    imageBank.getClass();
                    SpriteCache.redShift = 0; SpriteCache.greenShift = 0; SpriteCache.blueShift = 0;
                    if (1 == cardColor) {
                        imageBank.getClass();
                        SpriteCache.drawSprite(9, 14, leftX + (w >> 1), topY + h - cardOffset - 40, 4);
                    } else if (2 == cardColor) {
                        imageBank.getClass();
                        SpriteCache.drawSprite(12, 14, leftX + (w >> 1), topY + h - cardOffset - 40, 4);
                    } else {
                        imageBank.getClass();
                        SpriteCache.drawSprite(ti + 1, 14, leftX + (w >> 1), topY + h - cardOffset - 40, 4);
                    }
                }

                byte shown = body[0];
                if (shown >= 0 && boardHeight > 20) {
                    int bx = (GameView.pickedCards[0] > 0) ? 460 - 118 : 200 - 118;
                    if (cardColor == 0) {
                        imageBank.getClass();
                        img = SpriteCache.loadImage(19);
                        canvas.drawRegion(img, 0, shown * 24, 68, 24, bx, topY + h - cardOffset - 35);
                    } else {
                        imageBank.getClass();
                        img = SpriteCache.loadImage(126);
                        canvas.drawImage(img, bx, topY + h - cardOffset - 35);
                    }

                    imageBank.getClass();
                    img = SpriteCache.loadImage(145);
                    // Each actionCounter step fades and grows the overlay: 0 gives alpha 255 at
                    // scale 1.0, 1 gives 175 at 1.2, and 3 gives 15 at 1.6. Alpha is reset
                    // afterwards so later draws are opaque.
                    canvas.setAlpha(255 - actionCounter * 80);
                    canvas.drawScaled(img, 190, 100, 1.0F + actionCounter * 0.2F, 1.0F + actionCounter * 0.2F);
                    canvas.setAlpha(255);
                }
            }

            // Recomputed because the left slot may have forced cardColor to 0 for a picked card.
            head = body[0];
            cardColor = 0;
            if (head == 8 && pieceCounts[3] == 0) {
                cardColor = 1;
            }
            if (head == 11 && pieceCounts[4] == 0) {
                cardColor = 2;
            }

            imageBank.getClass();
            int rightX = buttonSizes[1] - 44;
            img = SpriteCache.loadImage(34);
            canvas.drawImage(img, rightX, slotY);

            imageBank.getClass();
            w = SpriteCache.loadImage(34).width();

            if (GameView.pickedCards[0] > 0) {
                int eti;
                // While the panel is open the right slot repeats the ring head. Otherwise it shows
                // the second picked card, and only values of 52 or more count. Anything else
                // leaves eti at -1 and nothing is drawn.
                if (boardHeight > 20) {
                    eti = body[0];
                } else {
                    eti = GameView.pickedCards[1];
                    if (eti >= 52) {
                        eti -= 52;
                        imageBank.getClass();
                        img = SpriteCache.loadImage(19);
                        canvas.drawRegion(img, 0, eti * 24, 68, 24, 342, topY + h - cardOffset - 35);
                        cardColor = 0;
                    } else {
                        eti = -1;
                    }
                }

                if (eti >= 0) {
                    if (cardColor == 0) {
                        imageBank.getClass();
                        SpriteCache.drawSprite(eti + 1, 14, rightX + (w >> 1), topY + h - cardOffset - 40, 0);
                    } else {
                        imageBank.getClass();
                        SpriteCache.redShift = 0; SpriteCache.greenShift = 0; SpriteCache.blueShift = 0;
                        if (1 == cardColor) {
                            imageBank.getClass();
                            SpriteCache.drawSprite(9, 14, rightX + (w >> 1), topY + h - cardOffset - 40, 4);
                        } else if (2 == cardColor) {
                            imageBank.getClass();
                            SpriteCache.drawSprite(12, 14, rightX + (w >> 1), topY + h - cardOffset - 40, 4);
                        } else {
                            imageBank.getClass();
                            SpriteCache.drawSprite(eti + 1, 14, rightX + (w >> 1), topY + h - cardOffset - 40, 4);
                        }
                    }
                }

                if (eti >= 0 && boardHeight > 20) {
                    int bx = (GameView.pickedCards[0] > 0) ? 460 - 118 : 200 - 118;
                    if (cardColor == 0) {
                        imageBank.getClass();
                        img = SpriteCache.loadImage(19);
                        canvas.drawRegion(img, 0, eti * 24, 68, 24, bx, topY + h - cardOffset - 35);
                    } else {
                        imageBank.getClass();
                        img = SpriteCache.loadImage(126);
                        canvas.drawImage(img, bx, topY + h - cardOffset - 35);
                    }

                    imageBank.getClass();
                    img = SpriteCache.loadImage(145);
                    canvas.setAlpha(255 - actionCounter * 80);
                    canvas.drawScaled(img, 190, 100, 1.0F + actionCounter * 0.2F, 1.0F + actionCounter * 0.2F);
                    canvas.setAlpha(255);
                }
            }
        }

        // The strip is cut into whole 24 px tiles and centred. A width of 490 gives 20 tiles and a
        // 5 px margin on each side.
        int cols = Canvas.screenWidth / 24;
        int newY = (Canvas.screenHeight >> 1) + 25;
        int startX = (Canvas.screenWidth - cols * 24) >> 1;
        drawBoardFrame(84, startX, newY + y, cols, 6);
        // Drawn from 8 down to 0 so slot 0 is painted last and ends up on top. fileOrder maps each
        // slot to its index in the ring.
        for (int col = 8; col >= 0; col--) {
            int cardIcon = body[fileOrder[col]];
            cardColor = 0;
            if (cardIcon == 8 && pieceCounts[3] == 0) {
                cardColor = 1;
            }
            if (cardIcon == 11 && pieceCounts[4] == 0) {
                cardColor = 2;
            }
            if (cardColor == 0) {
                // Only slot 0 at rest, with animState2 at most 2 and no rotation phase, gets style
                // 0 at a 10 px larger x. Every other case uses the shifted style 4.
                if (col != 0 || animState2 > 2 || captureFlag2 != 0) {
                    imageBank.getClass();
                    SpriteCache.redShift = 30; SpriteCache.greenShift = 30; SpriteCache.blueShift = 30;
                    imageBank.getClass();
                    // captureFlag2 picks one of the three rows of buttonLayouts, so it must be 0
                    // to 2 here. Both rotation blocks above bring it back into that range before
                    // this loop runs.
                    SpriteCache.drawSprite(cardIcon + 1, 0, 58 + buttonLayouts[captureFlag2][col], 360 + y, 4);
                } else {
                    imageBank.getClass();
                    SpriteCache.drawSprite(cardIcon + 1, 0, 68 + buttonLayouts[captureFlag2][col], 360 + y, 0);
                }
            } else {
                imageBank.getClass();
                SpriteCache.redShift = 0; SpriteCache.greenShift = 0; SpriteCache.blueShift = 0;
                if (1 == cardColor) {
                    imageBank.getClass();
                    SpriteCache.drawSprite(9, 0, 58 + buttonLayouts[captureFlag2][col], 360 + y, 4);
                } else if (2 == cardColor) {
                    imageBank.getClass();
                    SpriteCache.drawSprite(12, 0, 58 + buttonLayouts[captureFlag2][col], 360 + y, 4);
                } else {
                    imageBank.getClass();
                    SpriteCache.drawSprite(cardIcon + 1, 0, 58 + buttonLayouts[captureFlag2][col], 360 + y, 4);
                }
            }
        }

        // The frame appears only once the panel has settled past 20.
        if (boardHeight > 20) {
            if (GameView.pickedCards[0] > 0) {
                board.drawFrame((Canvas.screenWidth - 144) >> 1, newY + 4, 1, 1);
            } else {
                board.drawFrame((Canvas.screenWidth - 144) >> 1, newY + 4, 0, 0);
            }
        }

        imageBank.getClass();
        img = SpriteCache.loadImage(2);
        int imgX = 400;
        int imgY = 256;
        canvas.drawImage(img, imgX, imgY + y);

        canvas.drawSlice(img, 0, 40, 22, 46, imgY + y, 1);

        imageBank.getClass();
        img = SpriteCache.loadImage(65);
        // Frame 1 of this two-frame strip shows unless the panel is opening with no picked card.
        // Each frame is half the image width and is centred.
        canvas.drawTile(img, bottomRow != 30 || GameView.pickedCards[0] != 0 ? 1 : 0, img.width() >> 1, img.height(), (Canvas.screenWidth - (img.width() >> 1)) >> 1, 5);
    }

    /**
     * Resets before translating so offsets from an earlier call don't add up.
     */
    public final void setOffset(int x, int y) {
        this.keyInput.reset();
        this.keyInput.apply();
        this.keyInput.translate(x, y);
        this.keyInput.apply();
    }

    public final void drawBoard() {
        imageBank.getClass();
        Bitmap tile = SpriteCache.loadImage(21);
        imageBank.getClass();
        Bitmap shadow = SpriteCache.loadImage(31);

        // Mode 3 lays the 32 tiles in drawOrder sequence, so later cells overlap earlier ones.
        // Nothing is drawn until both sprites are loaded.
        if (tile != null && shadow != null && 3 == GameView.mode) {
            for (int order = 0; order < 32; ++order) {
                int cell = GameView.drawOrder[order];
                if (order >= GameView.selectedIndex && order < GameView.selectedIndex + 4) {
                    // The +12 and -12 cancel, so the shadow sits 12 px below the tile drawn next,
                    // which uses cellY - 12. Only the four draw-order entries starting at
                    // selectedIndex get one.
                    canvas.drawImage(shadow, GameView.cellX[cell] + this.offsetX[cell], GameView.cellY[cell] + 12 - 12 + this.offsetY[cell]);
                }

                canvas.drawImage(tile, GameView.cellX[cell] + this.offsetX[cell], GameView.cellY[cell] - 12 + this.offsetY[cell]);
            }
        }

        if (4 == GameView.mode) {
            int dx = 0;
            int dy = 0;
            int moving = -1;
            Bitmap sprite;

            for (int cell = 0; cell < 32; ++cell) {
                int piece = GameView.pieces[cell];
                // For highlightTimer values 1 to 4, the last move's cells show highlightColor and
                // highlightValue instead of their current pieces.
                if (this.highlightTimer > 0 && this.highlightTimer <= 4 && this.highlightColor != -1) {
                    if (cell == this.lastFrom) {
                        piece = this.highlightColor;
                    }

                    if (cell == this.lastTo) {
                        piece = this.highlightValue;
                    }
                }

                // Column and row of the piece in sprite sheet 20; 1000 marks an empty cell
                int row = 0;
                int srcX;
                // Pieces 0 to 6 map to columns 6 down to 0 of the top row, so piece 6 sits at x 0
                // and piece 0 at x 330. Pieces 10 to 16 map the same way on the row at y 56.
                // Values 7 to 9 give a negative x and draw nothing; 17 or more marks an empty
                // cell.
                if (piece < 0) {
                    srcX = -1;
                } else if (piece < 17) {
                    if (piece >= 10) {
                        piece = 16 - piece;
                        srcX = 55 * piece;
                        row = 56;
                    } else {
                        piece = 6 - piece;
                        srcX = 55 * piece;
                    }
                } else {
                    srcX = 1000;
                }

                // Above 4 the destination shows a direction arrow instead of a piece. Cells are
                // numbered row * 8 + column, so >> 3 gives the row and & 7 the column.
                if (this.highlightTimer > 4 && cell == this.lastTo) {
                    int arrowX = 55;
                    int arrowY = 56;
                    if (this.lastFrom >= 0) {
                        if (this.lastFrom >> 3 == this.lastTo >> 3) {
                            if ((this.lastFrom & 7) > (this.lastTo & 7)) {
                                imageBank.getClass();
                                sprite = SpriteCache.loadImage(24);
                            } else {
                                imageBank.getClass();
                                sprite = SpriteCache.loadImage(25);
                            }
                        } else if (this.lastFrom >> 3 > this.lastTo >> 3) {
                            imageBank.getClass();
                            sprite = SpriteCache.loadImage(23);
                        } else {
                            imageBank.getClass();
                            sprite = SpriteCache.loadImage(22);
                        }
                    } else {
                        imageBank.getClass();
                        sprite = SpriteCache.loadImage(23);
                    }

                    // Shift binds looser than minus, so this centres the arrow in the 55 by 56
                    // cell. A sprite 31 px wide gives (55 - 31) >> 1 = 12.
                    arrowX = (arrowX - sprite.width() >> 1) + this.boardOffset + this.offsetX[cell];
                    arrowY = (arrowY - sprite.height() >> 1) - 6 + this.boardOffsetY + this.offsetY[cell];
                    canvas.drawImage(sprite, GameView.cellX[cell] + arrowX, GameView.cellY[cell] + arrowY);
                } else {
                    if (srcX == 1000 && tile != null) {
                        canvas.drawImage(tile, GameView.cellX[cell] + this.boardOffset + this.offsetX[cell], GameView.cellY[cell] - 6 + this.boardOffsetY + this.offsetY[cell]);
                    }

                    // A move in the same column slides vertically by 6 px per copy; any other move
                    // slides horizontally by 4 px.
                    if (GameView.moveTicks > 4 && GameView.moveSteps < 8 && cell == GameView.selectedIndex) {
                        if ((GameView.selectedIndex & 7) == (GameView.targetIndex & 7)) {
                            if (GameView.selectedIndex >> 3 > GameView.targetIndex >> 3) {
                                moving = cell;
                                dy = -6;
                            } else {
                                moving = cell;
                                dy = 6;
                            }
                        } else if ((GameView.selectedIndex & 7) > (GameView.targetIndex & 7)) {
                            moving = cell;
                            dx = -4;
                        } else {
                            moving = cell;
                            dx = 4;
                        }
                    }

                    imageBank.getClass();
                    sprite = SpriteCache.loadImage(20);
                    if (srcX >= 0 && srcX < 1000 && sprite != null) {
                        canvas.drawRegion(sprite, srcX, row, 55, 56, GameView.cellX[cell] + this.boardOffset + this.offsetX[cell], GameView.cellY[cell] - 6 + this.boardOffsetY + this.offsetY[cell]);
                    }
                }
            }

            int frame;
            if (moving != -1) {
                frame = this.blackCastleSide;
            } else {
                frame = 0;
            }

            // A drag set for this frame overrides the move animation and draws the piece now at
            // targetIndex, starting from dragFrom.
            if (this.dragFrom >= 0) {
                moving = this.dragFrom;
                frame = GameView.pieces[GameView.targetIndex];
                if ((moving & 7) == (GameView.targetIndex & 7)) {
                    if (this.dragFrom >> 3 > GameView.targetIndex >> 3) {
                        dy = -6;
                    } else {
                        dy = 6;
                    }
                } else if ((moving & 7) > (GameView.targetIndex & 7)) {
                    dx = -4;
                } else {
                    dx = 4;
                }
            }

            // Draw the sliding piece as a short trail of copies
            if (moving != -1) {
                int srcRow = 0;
                if (frame < 0) {
                    frame = -1;
                } else if (frame < 17) {
                    if (frame >= 10) {
                        frame = 16 - frame;
                        frame = 55 * frame;
                        srcRow = 56;
                    } else {
                        frame = 6 - frame;
                        frame = 55 * frame;
                    }
                } else {
                    frame = 1000;
                }

                imageBank.getClass();
                sprite = SpriteCache.loadImage(20);
                if (frame >= 0 && frame < 1000 && sprite != null) {
                    // Five copies are drawn at 0 to 4 steps, so dx 4 spreads them over 0, 4, 8, 12
                    // and 16 px.
                    for (int step = 0; step < 5; ++step) {
                        canvas.drawRegion(sprite, frame, srcRow, 55, 56, GameView.cellX[moving] + this.boardOffset + this.offsetX[moving] + step * dx, GameView.cellY[moving] - 6 + this.boardOffsetY + this.offsetY[moving] + step * dy);
                    }
                }
            }

            // Counts down once per call in mode 4. On reaching 0 the last move is forgotten, and
            // the byte is held at 0 instead of going negative.
            if (--this.highlightTimer <= 0) {
                this.highlightTimer = 0;
                this.lastFrom = -1;
                this.lastTo = -1;
                this.highlightColor = -1;
            }
        }

        // dragFrom lasts a single frame; it is cleared on every call, even outside mode 4.
        if (this.dragFrom != -1) {
            this.dragFrom = -1;
        }

    }

}
