package game.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;
import config.GameConfig;
import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;
import engine.FrameTimer;
import engine.Painter;
import engine.SoundPlayer;
import java.util.Random;

/**
 * Renderer that keeps the shared engine objects in static fields and picks what to update and draw
 * from the screen id in bottomRow.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * 螢幕上 X 軸長度
     */
    public static int screenWidth;
    /**
     * 螢幕上 Y 軸長度
     */
    public static int screenHeight;

    public static SoundPlayer soundPlayer = new SoundPlayer();

    /**
     * 鍵盤輸入處理 與 觸控處理器
     */
    public static BatchRenderer keyInput = new BatchRenderer();

    /**
     * 畫布控制類
     */
    public static Canvas canvas = new Canvas();

    /**
     * 幀處理器
     */
    public static FrameTimer animator = new FrameTimer();

    /**
     * 圖像緩存量
     */
    public static ImageCache imageBank = new ImageCache();

    public static BoardView spriteBatch = new BoardView();

    /**
     * 字型類
     */
    public static Painter painter = new Painter(GameRenderer.canvas);

    public static int difficulty2 = 1;
    public static int gameScreen = 8;

    /**
     * Number of menu items drawn. It also sets the menu frame height.
     */
    public static int frameDelay = 5;
    /**
     * Index of the highlighted menu item.
     */
    public static int frameCounter = 0;
    public static String siteUrl = "http://android.publisher.example";
    public static final String[] menuLabels = {"\u7e7c\u7e8c\u904a\u6232", "\u67e5\u770b\u5403\u68cb",
            "\u64cd\u4f5c\u8aaa\u660e", "\u97f3\u6a02", "\u56de\u5230\u6a19\u984c"};

    public int mode;

    /**
     * 遊戲主線程
     */
    public GameThread thread;

    /**
     * 遊戲資料載入處理中的畫面顯示
     */
    public ProgressDialog progressDialog;

    public ShanghaiChessLite activity;

    public int state = 1;

    public Handler handler = new Handler(this);

    public boolean paused3 = false;

    public byte volume = 3;
    public int selectedIndex = -1;
    /**
     * Sub-state of screen 70.
     */
    public int hoverCell = 0;
    public boolean savedMusicOn = false;
    public int savedConfigValue = 0;
    public int savedVolume = 0;
    /**
     * Volume knob offset in pixels, 0..231.
     */
    public int animFrame2 = 0;
    /**
     * Divisor mapping the slider offset to a stream volume. It must be nonzero whenever the slider
     * is touched.
     */
    public int volumeStep = 0;
    public float[] scale = {1.0F, 1.0F};
    /**
     * On screen 70, the width in pixels of the closing highlight, 0..109.
     */
    public int cursorRow = 0;
    /**
     * Sub-state of screen 999.
     */
    public int highLight = 0;
    public int helpOffset = 0;
    public int touchDown = 0;
    public int touchMoved = 0;
    public float scale2 = 1.0F;
    public int maxScrollLine = 0;
    public int scrollLine = 0;
    public Random random = new Random();
    public int choice = 0;

    public byte[] pieceCounts = {1, 0, 3, 0, 0};

    public BoardState board = new BoardState();

    public boolean closeRequested = false;
    public boolean musicOn = true;
    public final byte[] icons = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5,
            5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6};

    public int cursor;
    public GameRecord record;
    public boolean selectedMenu;
    /**
     * Current screen id. update() and render() branch on it.
     */
    public int bottomRow;
    public int counter;
    public final short[] fileBonus;
    public int cooldown;
    public float alpha;
    public int bestFrom2;
    public int bestTo2;
    public float alpha2;
    public int bestScore2;
    public int actionCounter;
    public byte[] boardCells2;
    public byte[] animFrames;
    public int bestFrom;
    public int turnCount;
    public byte animIndex;
    public byte[] capturedCounts;
    public int pathLength;
    public int bestScore3;
    public byte cursorMode2;
    public byte[] blocked2;
    public int[] legalFlags;
    public byte lastPiece;
    public byte nextPiece;
    public int captureCount;
    public int exitDelay;

    /**
     * Updates the settings, help and waiting screens.
     */
    public final void update() {
        // bottomRow picks the screen. hoverCell and highLight are sub-states in which 0 sets up,
        // 10 waits for input and 100 closes.
        int current = bottomRow;
        if (current == 70) {
            boolean closed;
            // Runs once on entry: it registers the tap areas, then moves to state 10.
            if (hoverCell == 0) {
                hoverCell = 10;
                BatchRenderer.resetButtons(new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15});
                int[] x = new int[10];
                int[] y = new int[10];
                int[] w = new int[10];
                int[] h = new int[10];
                x[0] = -Canvas.edgeX;
                y[0] = Canvas.edgeY;
                h[0] = 0;
                w[0] = 0;
                int left = Canvas.originX;
                int top = Canvas.originY;
                // music on / off check boxes
                x[3] = left + 180;
                y[3] = top + 54 + 78;
                w[3] = 40;
                h[3] = 40;
                x[4] = x[3] + 160;
                y[4] = y[3];
                w[4] = 40;
                h[4] = 40;
                // confirm / cancel buttons
                x[5] = left + 64 + 37;
                y[5] = top + 206 + 28;
                w[5] = 37;
                h[5] = 14;
                x[6] = left + 322 + 37;
                y[6] = y[5];
                w[6] = 37;
                h[6] = 14;
                Canvas.setButtons(x, y, w, h);
                BatchRenderer.setButtonAreas(Canvas.buttonX, Canvas.buttonY, Canvas.buttonW, Canvas.buttonH);
                closed = false;
            } else if (hoverCell == 10) {
                if (keyInput.isTapped(11)) {
                    saveSettings();
                    hoverCell = 90;
                    soundPlayer.playSound(16);
                    cursorRow = 0;
                } else if (keyInput.isTapped(12)) {
                    System.out.println("restore all");
                    hoverCell = 80;
                    soundPlayer.playSound(16);
                    cursorRow = 0;
                } else {
                    // Both taps are checked in turn, so if on and off arrive in the same frame the
                    // off tap wins.
                    if (keyInput.isTapped(9) || keyInput.isTapped(10)) {
                        if (keyInput.isTapped(9)) {
                            musicOn = true;
                        }
                        if (keyInput.isTapped(10)) {
                            musicOn = false;
                        }
                        soundPlayer.playSound(16);
                        if (!musicOn) {
                            soundPlayer.stopMusic();
                            soundPlayer.musicEnabled = false;
                        } else {
                            soundPlayer.musicEnabled = true;
                            // With selectedMenu set, music track 9 plays, otherwise track 10. The
                            // restore path below makes the same choice.
                            if (selectedMenu) {
                                soundPlayer.playMusic(9, true, false);
                            } else {
                                soundPlayer.playMusic(10, true, false);
                            }
                        }
                    }
                    // Only a press without movement sets the volume.
                    if (touchDown > 0 && touchMoved == 0) {
                        int touchX = BatchRenderer.touchX;
                        int touchY = BatchRenderer.touchY;
                        // volume slider area
                        if (touchX >= 0 && touchY >= 155 && touchX < 480 && touchY < 205) {
                            if (touchX < 111) {
                                touchX = 111;
                            }
                            if (touchX > 342) {
                                touchX = 342;
                            }
                            touchX -= 72;
                            // Clamping to 111..342 and then subtracting 72 and 39 leaves
                            // animFrame2 in 0..231. render() draws the knob at left + 52 +
                            // animFrame2, so touch and knob use one scale. For example, touchX 200
                            // gives 89.
                            animFrame2 = touchX - 39;
                            // This is integer division, so volumeStep must be nonzero here or it
                            // throws ArithmeticException. The stream volume is the slider offset
                            // counted in whole steps.
                            volume = (byte) (animFrame2 / volumeStep);
                            // 3 is the music stream
                            ShanghaiChessLite.audioManager.setStreamVolume(3, volume, 0);
                        }
                    }
                }
                closed = false;
            } else if (hoverCell == 80) {
                // Restores the values held in the saved fields, then runs the same closing
                // highlight as confirm, but through state 95.
                hoverCell = 95;
                musicOn = savedMusicOn;
                if (!musicOn) {
                    soundPlayer.stopMusic();
                    soundPlayer.musicEnabled = false;
                } else {
                    soundPlayer.musicEnabled = true;
                    if (selectedMenu) {
                        soundPlayer.playMusic(9, true, false);
                    } else {
                        soundPlayer.playMusic(10, true, false);
                    }
                }
                GameConfig.savedValue = savedConfigValue;
                volume = (byte) savedVolume;
                closed = false;
            } else if (hoverCell == 90 || hoverCell == 95) {
                // cursorRow is the highlight width and grows 16 per frame: 16, 32 ... 112 is
                // clamped to 109 on the seventh frame. State 100 then closes the screen on the
                // next update.
                if ((cursorRow += 16) >= 109) {
                    cursorRow = 109;
                    hoverCell = 100;
                }
                closed = false;
            } else if (hoverCell == 100) {
                exitDelay = 0;
                closed = true;
            } else {
                closed = false;
            }
            // On leaving with selectedMenu set, it returns to screen difficulty2 with choice 5.
            // Otherwise it goes to gameScreen and rebuilds the title menu.
            if (closed) {
                if (selectedMenu) {
                    setScreen(difficulty2, true);
                    choice = 5;
                } else {
                    setScreen(gameScreen, false);
                    initTitleMenu();
                }
                exitDelay = 0;
            }
        } else if (current == 80) {
            updatePage();
            if (closeRequested) {
                setScreen(gameScreen, false);
            }
        } else if (current == 999) {
            boolean closed;
            if (highLight == 0) {
                highLight = 10;
                touchMoved = 0;
                touchDown = 0;
                helpOffset = 0;
                scrollLine = 0;
                closed = false;
            } else if (highLight == 10) {
                if (keyInput.isTapped(10)) {
                    highLight = 80;
                    scale2 = 1.2F;
                } else {
                    // Held keys repeat through isRepeated. scrollLine is kept within
                    // 0..maxScrollLine.
                    if (keyInput.isRepeated(8, 3)) {
                        if (scrollLine > 0) {
                            scrollLine = scrollLine - 1;
                        }
                    }
                    if (keyInput.isRepeated(9, 3)) {
                        if (scrollLine < maxScrollLine) {
                            scrollLine = scrollLine + 1;
                        }
                    }
                }
                closed = false;
            } else if (highLight == 40) {
                if (keyInput.isTapped(10)) {
                    highLight = 45;
                    scale2 = 1.2F;
                    soundPlayer.playSound(16);
                }
                closed = false;
            } else if (highLight == 45 || highLight == 80) {
                // Close animation: the panel scale grows 0.3 per frame from 1.2 until it reaches
                // 1.5, then state 100 returns to gameScreen.
                if ((scale2 += 0.3F) >= 1.5F) {
                    highLight = 100;
                }
                closed = false;
            } else {
                closed = highLight == 100;
            }
            if (closed) {
                setScreen(gameScreen, false);
            }
        } else if (current == 888) {
            if (keyInput.isTapped(10)) {
                setScreen(difficulty2, true);
            }
        } else if (current == 99) {
            // State 99 goes straight to screen difficulty2 on its first update.
            setScreen(difficulty2, true);
        }
    }

    /**
     * Draws the current screen.
     */
    public final void render() {
        ImageCache.get(2);
        int current = bottomRow;
        if (current != 0) {
            int line = 0;
            if (current == 40) {
                if (selectedMenu) {
                    drawMenu();
                }
                // The board animation advances only while the frame timer is not paused. The menu
                // drawn above is drawn either way.
                if (!FrameTimer.isPaused()) {
                    spriteBatch.update();
                    spriteBatch.updateEffects();
                    // A finished board, or bestTo2 of 1 after three or more actions, unloads the
                    // animation and effect images. It also clears the cursor and candidates and
                    // moves to screen 30 with choice 300.
                    if (BoardView.isFinished() || bestTo2 == 1 && actionCounter >= 3) {
                        ImageCache.unloadAnimations();
                        ImageCache.unloadEffects();
                        BoardState.cursorX = 0;
                        BoardState.cursorY = 0;
                        BoardState.cursorPiece = 0;
                        clearCandidates();
                        spriteBatch.reset();
                        spriteBatch.hintCount = spriteBatch.moveCount = (short) 0;
                        bottomRow = 30;
                        choice = 300;
                        actionCounter = 0;
                        bestTo2 = 0;
                    }
                }
            } else if (current == 999) {
                if (highLight != 100) {
                    BoardState.loadHelpText();
                    Bitmap panel = ImageCache.get(230);
                    int panelX = Canvas.viewWidth - panel.getWidth();
                    int panelY = Canvas.viewHeight - panel.getHeight();
                    canvas.drawImageScaled(panel, panelX, panelY, scale2, scale2);
                    // This is always 50 whatever viewWidth is, so text starts at x 70 plus the
                    // font offset.
                    int textLeft = (Canvas.viewWidth - (Canvas.viewWidth - 100)) / 2;
                    Bitmap arrows = ImageCache.get(64);
                    canvas.drawTile(arrows, 0, 30, 32, 10, 40);
                    canvas.drawTile(arrows, 1, 30, 30, 10, screenHeight - 32 - 11);
                    String text = BoardState.helpText;
                    int firstLine = scrollLine;
                    int left = textLeft + 20;
                    int color = Canvas.rgb(248, 174, 0);
                    Painter font = canvas.font;
                    if (text != null) {
                        int drawX = (int) (left + font.offsetX);
                        int drawY = (int) (50 + font.offsetY);
                        int start = 0;
                        int end;
                        // lines are separated by "%Q" and wrapped to the text width
                        do {
                            // Lines above scrollLine are still walked so that start moves past
                            // them, but nothing is drawn for them.
                            if (firstLine > line) {
                                end = text.indexOf("%Q", start);
                                int wrap = font.findWrap(start, (end != -1 ? end : text.length()) - start, text);
                                if (wrap >= 0) {
                                    // findWrap gives a length into the current segment.
                                    // Subtracting 2 lets the shared "start = end + 2" below, which
                                    // normally skips the "%Q" separator, land exactly on the wrap
                                    // point. For example, start 0 and wrap 15 give end 13 and next
                                    // start 15.
                                    end = start + wrap - 2;
                                }
                                start = end + 2;
                            } else if (line - firstLine < 20) {
                                end = text.indexOf("%Q", start);
                                int length = (end != -1 ? end : text.length()) - start;
                                int wrap = font.findWrap(start, length, text);
                                if (wrap >= 0) {
                                    end = start + wrap - 2;
                                    length = wrap;
                                }
                                if (length > 0 && drawY >= -30 && drawY < 380) {
                                    String lineText = text.substring(start, length + start);
                                    font.prepare(lineText);
                                    font.drawString(lineText, drawX, drawY, color);
                                }
                                start = end + 2;
                                drawY += 30;
                            } else {
                                // Stops the loop after 20 lines. Otherwise it ends when the last
                                // segment is reached without a wrap.
                                end = -1;
                            }
                            line++;
                        } while (end != -1);
                    }
                }
            } else {
                if (current == 50) {
                    Bitmap background = ImageCache.get(227);
                    canvas.drawImage(background, 0, 0);
                    if (bestFrom2 == 1) {
                        Bitmap logo = ImageCache.get(231);
                        canvas.drawImageScaled(logo, 387, screenHeight - logo.getHeight() + 20, alpha, alpha);
                    } else {
                        Bitmap logo = ImageCache.get(230);
                        canvas.drawImage(logo, 387, screenHeight - logo.getHeight() + 20);
                    }
                    if (bestFrom2 == 0 && bottomRow == 61) {
                        int top = (Canvas.viewHeight - 120) / 2;
                        int left = (Canvas.viewWidth - 288) / 2;
                        Bitmap frame = ImageCache.get(18);
                        if (frame != null) {
                            int right = left + 264;
                            int bottom = top + 96;
                            BoardView.tileRenderer.drawCell(frame, 0, 24, 24, left, top, 0);
                            BoardView.tileRenderer.drawCell(frame, 2, 24, 24, right, top, 0);
                            BoardView.tileRenderer.drawCell(frame, 6, 24, 24, left, bottom, 0);
                            BoardView.tileRenderer.drawCell(frame, 8, 24, 24, right, bottom, 0);
                            int x;
                            int firstColumn = x = left + 24;
                            int column = 1;
                            while (column < 11) {
                                BoardView.tileRenderer.drawCell(frame, 1, 24, 24, x, top, 0);
                                BoardView.tileRenderer.drawCell(frame, 7, 24, 24, x, bottom, 0);
                                column++;
                                x += 24;
                            }
                            int firstRow = top + 24;
                            int y = firstRow;
                            int row = 1;
                            while (row < 4) {
                                BoardView.tileRenderer.drawCell(frame, 3, 24, 24, left, y, 0);
                                BoardView.tileRenderer.drawCell(frame, 5, 24, 24, right, y, 0);
                                row++;
                                y += 24;
                            }
                            int innerRow = 1;
                            int innerY = firstRow;
                            while (innerRow < 4) {
                                int innerX = firstColumn;
                                int innerColumn = 1;
                                while (innerColumn < 11) {
                                    BoardView.tileRenderer.drawCellAt(frame, 87, 0, 24, 24, innerX, innerY, 0);
                                    innerColumn++;
                                    innerX += 24;
                                }
                                innerRow++;
                                innerY += 24;
                            }
                        }
                        int textX = (Canvas.viewWidth - Canvas.textWidth("\u6b63\u5728\u9023\u7dda\u81f3")) / 2;
                        top += 24;
                        canvas.drawText("\u6b63\u5728\u9023\u7dda\u81f3", textX, top, Canvas.rgb(250, 250, 250), Canvas.rgb(0, 0, 0));
                        String url = siteUrl;
                        canvas.drawText(url, (Canvas.viewWidth - Canvas.textWidth(url)) / 2, top + 20, Canvas.rgb(250, 250, 250), Canvas.rgb(0, 0, 0));
                    }
                    return;
                }
                if (current == 70) {
                    if (hoverCell != 0) {
                        // Centres the 379x257 panel. For example, an 800x480 screen gives left 210
                        // and top 111.
                        int left = screenWidth - 379 >> 1;
                        int top = screenHeight - 257 >> 1;
                        Bitmap panel = ImageCache.get(130);
                        canvas.drawImage(panel, left, top);
                        Bitmap title = ImageCache.get(215);
                        canvas.drawImage(title, (Canvas.viewWidth - title.getWidth()) / 2, top + 20);
                        int[] boxX = {117, 273, left + 84, left + 219};
                        int[] boxY = new int[4];
                        boxY[0] = 44;
                        boxY[1] = 44;
                        boxY[3] = boxY[2] = top + 59;
                        Bitmap musicLabel = ImageCache.get(251);
                        int rowTop = top + 27;
                        int musicRowY = rowTop + 52;
                        canvas.drawImage(musicLabel, left + 23, musicRowY);
                        Bitmap checkBox = ImageCache.get(255);
                        for (int index = 2; index < 4; index++) {
                            canvas.drawImage(checkBox, left + boxX[index], boxY[index] + 27);
                        }
                        if (musicOn) {
                            Bitmap mark = ImageCache.get(205);
                            canvas.drawImage(mark, boxX[2] + left + 5, boxY[2] + 27 + 5);
                        } else {
                            Bitmap mark = ImageCache.get(205);
                            canvas.drawImage(mark, boxX[3] + left + 5, boxY[3] + 27 + 5);
                        }
                        Bitmap offLabel = ImageCache.get(252);
                        canvas.drawImage(offLabel, left + 180, musicRowY);
                        Bitmap volumeLabel = ImageCache.get(253);
                        rowTop += 54;
                        canvas.drawImage(volumeLabel, left + 314, rowTop);
                        Bitmap volumeBar = ImageCache.get(214);
                        int bottom = top + 270;
                        canvas.drawImage(volumeBar, left + 27, bottom - 130);
                        Bitmap knob = ImageCache.get(208);
                        // The knob x follows animFrame2 (0..231), which the slider touch sets in
                        // update().
                        canvas.drawImage(knob, animFrame2 + left + 52, bottom - 134);
                        Bitmap highlight = ImageCache.get(142);
                        if (hoverCell == 90) {
                            // The highlight is cut to cursorRow pixels wide, so it grows with the
                            // closing animation up to 109.
                            canvas.drawRegion(highlight, 0, 0, cursorRow, highlight.getHeight(), left + 20, bottom - 80 + 15);
                        } else if (hoverCell == 95) {
                            // screenWidth - (screenWidth - 402) - 85 is always 317. This highlight
                            // and the cancel button below (x 322) do not move with the screen
                            // width.
                            canvas.drawRegion(highlight, 0, 0, cursorRow, highlight.getHeight(),
                                    screenWidth - (screenWidth - 402) - 85, bottom - 80 + 15);
                        }
                        Bitmap okButton = ImageCache.get(140);
                        int buttonTop = bottom - 80;
                        float okScale = scale[0];
                        canvas.drawImageScaled(okButton, left + 25, buttonTop, okScale, okScale);
                        Bitmap cancelButton = ImageCache.get(141);
                        float cancelScale = scale[1];
                        canvas.drawImageScaled(cancelButton, screenWidth - (screenWidth - 402) - 80, buttonTop,
                                cancelScale, cancelScale);
                    }
                } else if (current != 80 && current >= 20) {
                    if (selectedMenu) {
                        if (current < 30 || current > 50) {
                            drawMenu();
                        }
                    } else {
                        int item = 0;
                        Canvas.textWidth(menuLabels[0]);
                        int halfWidth = screenWidth >> 1;
                        // Columns and rows are rounded up to whole 24-pixel frame tiles. For
                        // example, screenWidth 800 gives 400 / 24 = 16 remainder 16, so 17
                        // columns. frameDelay 5 gives height 240, so 10 rows.
                        int columns = halfWidth / 24;
                        if (halfWidth % 24 > 0) {
                            columns++;
                        }
                        // Adds one extra 40-pixel slot, capped at the view height.
                        int menuHeight = (frameDelay + 1) * 40;
                        if (menuHeight > Canvas.viewHeight) {
                            menuHeight = Canvas.viewHeight;
                        }
                        int rows = menuHeight / 24;
                        if (menuHeight % 24 > 0) {
                            rows++;
                        }
                        // tiled background
                        int y = 0;
                        // A fixed grid of 17 rows by 15 columns of tile 87, whatever the screen
                        // size.
                        for (int row = 16; row >= 0; row--) {
                            Bitmap tile = ImageCache.get(87);
                            int x = 0;
                            for (int column = 14; column >= 0; column--) {
                                canvas.drawImage(tile, x, y);
                                x += tile.getWidth();
                            }
                            y += tile.getHeight();
                        }
                        drawWindowFrame(60, Canvas.viewWidth - columns * 24 >> 1, Canvas.viewHeight - rows * 24 >> 1,
                                columns, rows);
                        // Items are centred vertically, 40 pixels apart and shifted 10 down.
                        int itemY = (Canvas.viewHeight - frameDelay * 40 >> 1) + 10;
                        while (item < frameDelay) {
                            // The item at frameCounter uses image item + 189 scaled by alpha2. The
                            // other items use item + 164.
                            if (frameCounter == item) {
                                Bitmap label = ImageCache.get(item + 128 + 61);
                                canvas.drawImageScaled(label, 190, itemY, alpha2, alpha2);
                            } else {
                                Bitmap label = ImageCache.get(item + 128 + 36);
                                canvas.drawImage(label, 190, itemY);
                            }
                            item++;
                            itemY += 40;
                        }
                        drawMenuOverlay();
                    }
                }
            }
        }
        // Reads bottomRow again rather than current, so a screen change made above in this frame
        // takes effect.
        if (bottomRow == 99) {
            drawMenu();
        }
    }
}
