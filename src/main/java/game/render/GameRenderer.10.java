package game.render;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;
import java.util.Random;

import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;
import engine.Painter;
import engine.SoundPlayer;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int screenWidth;
    public static int screenHeight;
    public static boolean dialogShown = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static BatchRenderer keyInput = new BatchRenderer();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank = new SpriteCache();
    public static MessageBox spriteBatch = new MessageBox();
    public static Painter painter = new Painter(GameRenderer.canvas);
    public static int closeMenuId = 8;
    // 脚本队列
    public static int scriptPos = 0;
    public static byte scriptActive = 0;
    public static byte[] scriptOps = new byte[50];
    public static int[] scriptArgs = new int[50];
    public static int scriptValue = -1;
    public static int scriptDelay = -1;
    public static int menuMode = 5;
    public static int menuCounter = 0;
    public static short introPhase = -1;
    public static long startTime = 0L;
    public int frameCount;
    public GameState game;
    public ShanghaiChessLite activity;
    public int state = 1;
    public boolean paused = false;
    public byte difficulty = 3;
    public int selectedIndex = -1;
    public int tickCount = 0;
    public boolean pending = false;
    public int frameCounter2 = 0;
    public int animStep = 0;
    public int animFrame2 = 0;
    public int cursorCol = 0;
    public int moveCount2 = 0;
    public int animDelay = 0;
    public int turnCount = 0;
    public float scale2 = 1.0F;
    public int pageCount = 0;
    public int pageIndex = 0;
    public Random random = new Random();
    public int choice = 0;
    public GameView gameView = new GameView();
    public boolean menuOpen = false;
    // 每个格子的绘制偏移
    public final byte[] cellOffsetX = {-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15,
            21, -29, -23, -17, -6, 3, 13, 23, 31};
    public final byte[] cellOffsetY = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6};
    public int cursor;
    public MenuController boardView;
    public boolean isLarge;
    public int menuTimeout;
    public int resultStep;
    public int listTimer;
    public int listStart;
    public int resultNumber;
    public int blinkCounter;
    public int boardScore;
    public byte mode;
    public int counter2;
    public short[] cellFlags;
    public int menuCursor;
    public float alpha;
    public int selectedItem;
    public int menuScroll;
    public int menuOffset;
    public boolean fading;
    public boolean menuClosing;
    public float menuScale;
    public int hoverIndex;
    public boolean hoverPressed;
    public int sourceLimit;
    public int targetLimit;
    public int pressLevel;
    public int bestCell;
    public byte[][] candidateTargets;
    public byte[][] candidateGrid;
    public byte[] candidateMoves2;
    public byte[] flagsR;
    public byte animating;
    public int[] candidateMoves;
    public byte[] blocked;
    public byte animFlag;
    public byte byteB;
    public int boardOffset;
    public int boardOffsetY;
    public int[] sortKeys;
    public int[] sortOrder;
    public int online;
    public int networkMode;
    public boolean connecting;
    public boolean connected;
    public int frameCount2;

    // 执行脚本队列的当前步骤
    public final void runScriptStep() {
        int pos = scriptPos;
        byte op = scriptOps[pos];
        if (op == 0) {
            byte active = scriptActive;
            // Op 0 is a countdown. The first call loads the count and later calls decrement it. A
            // loaded count of zero or less ends the wait in the same call.
            if (active != 0)
                scriptValue--;
            if (active == 0) {
                scriptValue = scriptArgs[pos];
                scriptActive = 1;
            }
            if (scriptValue <= 0)
                scriptActive = 0;
        }
        if (op == 1) {
            byte active = scriptActive;
            // The cursor moves at most one cell every third call. The call that loads a target
            // only arms the delay and doesn't move.
            if (active != 0 && --scriptDelay <= 0) {
                scriptDelay = 3;
                int target = scriptValue;
                int targetX = target & 7;
                int cursorPos = GameView.cursorPos;
                int cursorX = cursorPos & 7;
                // Cells are numbered row by row on an 8-wide board, so the low three bits are the
                // column and the rest the row. Cell 27 is column 3, row 3.
                int targetY = target >> 3;
                int cursorY = cursorPos >> 3;
                int dx = targetX - cursorX;
                int dy = targetY - cursorY;
                if (dx < 0) {
                    dx *= -1;
                }
                if (dy < 0) {
                    dy *= -1;
                }
                // 光标向目标格移动一步
                if (dx != 0 || dy != 0) {
                    // Steps along the axis with the larger gap, and along the row axis on a tie.
                    // With the cursor at 0 and the target at 27, both gaps are 3, so the first
                    // step goes to cell 8.
                    if (dx > dy) {
                        if (targetX < cursorX) {
                            cursorX--;
                        } else {
                            cursorX++;
                        }
                    } else if (targetY < cursorY) {
                        cursorY--;
                    } else {
                        cursorY++;
                    }
                }
                GameView.cursorPos = (cursorY << 3) + cursorX;
            }
            if (active == 0) {
                scriptValue = scriptArgs[pos];
                scriptDelay = 3;
                scriptActive = 1;
            }
            // Finishes at once when the cursor already sits on the target, so the same call moves
            // on to the next op.
            if (scriptValue == GameView.cursorPos)
                scriptActive = 0;
        }
        if (op == 2) {
            advanceTurn();
            scriptPos++;
            return;
        }
        if (op == 3) {
            // Marks every slot -1 before chooseMove, so no stale op from the previous queue can
            // run.
            for (int i = 0; i < 50; i++) scriptOps[i] = -1;
            scriptActive = 0;
            scriptPos = 0;
            bestCell = -1;
            chooseMove();
            // Rewinds again after chooseMove, so the next step starts from the first slot whatever
            // chooseMove left in scriptPos.
            scriptPos = 0;
            return;
        }
        // Only ops 0 and 1 hold the queue while active. Any other value, including the -1 fill, is
        // stepped over once nothing is active.
        if (scriptActive == 0)
            scriptPos = pos + 1;
    }

    public final void layoutBoard(int team, int situation) {
        int specialCount = 0;
        for (int i = 0; i < 32; i++) {
            if (GameView.pieceTypes[i] == 17 && blocked[i] >= 0) {
                specialCount++;
            }
        }
        // animating is set only when no piece of type 17 has a non-negative blocked entry.
        if (specialCount == 0) this.animating = 1;

        collectSourcesInRange(team);
        collectTargetsInRange(situation);

        // candidateMoves is refilled by each gatherTargets call, so its first four entries are
        // copied out, narrowed to byte, before the next call.
        for (int i = 0; i < 16; i++) {
            gatherTargets(team, candidateMoves2[i]);
            for (int j = 0; j < 4; j++) {
                candidateTargets[i][j] = (byte) candidateMoves[j];
            }
        }

        for (int i = 0; i < 16; i++) {
            gatherTargets(situation, flagsR[i]);
            for (int j = 0; j < 4; j++) {
                candidateGrid[i][j] = (byte) candidateMoves[j];
            }
        }
    }

    public final void layoutMenu2() {
        int[] groups = new int[9];
        groups[0] = 10;
        groups[1] = 8;
        BatchRenderer.setGroups(groups);
        int[] focusRegionLeftArray = new int[10];
        int[] focusRegionTopArray = new int[10];
        int[] focusRegionWArray = new int[10];
        int[] focusRegionHArray = new int[10];

        // Region 0 is zero-sized and sits at the canvas offset. Unused slots up to 9 stay zero.
        focusRegionLeftArray[0] = -Canvas.offsetX;
        focusRegionTopArray[0] = Canvas.offsetY;
        focusRegionHArray[0] = 0;
        focusRegionWArray[0] = 0;

        // 板。
        int halfWidth = Canvas.width >> 1;
        // For a 480x320 canvas at the origin this gives position 240,160 and size 240x160.
        focusRegionLeftArray[1] = Canvas.left + halfWidth;
        int halfHeight = Canvas.height >> 1;
        focusRegionTopArray[1] = Canvas.top + halfHeight;
        focusRegionWArray[1] = halfWidth;
        focusRegionHArray[1] = halfHeight;

        Canvas.mapRegions(focusRegionLeftArray, focusRegionTopArray, focusRegionWArray, focusRegionHArray);
        BatchRenderer.setRegions(Canvas.regionX, Canvas.regionY, Canvas.regionW, Canvas.regionH);
    }

    public final void checkConnection(int state) {
        GameState game = this.game;
        networkMode = game.networkMode;
        connecting = false;
        connected = false;
        frameCount2 = 0;
        // State 0 always takes the offline path, without querying connectivity.
        if (state != 0) {
            ConnectivityManager manager = (ConnectivityManager) game.context
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null with no active network. The network must be
            // connected and available to count as online.
            boolean status = info != null && info.isConnected() && info.isAvailable();
            if (status) {
                online = 1;
                // startTime is set only when going online, and the early return skips the offline
                // setup below.
                startTime = System.currentTimeMillis();
                canvas.setStatus(networkMode);
                this.game.startOnline();
                return;
            }
        }
        canvas.setStatus(0);
        this.game.startOffline();
        online = 0;
    }

    public final void layoutResults() {
        int[] groups = new int[9];
        groups[0] = 10;
        groups[1] = 8;
        groups[2] = 9;
        BatchRenderer.setGroups(groups);
        int[] focusRegionLeftArray = new int[10];
        int[] focusRegionTopArray = new int[10];
        int[] focusRegionWArray = new int[10];
        int[] focusRegionHArray = new int[10];

        focusRegionLeftArray[0] = -Canvas.offsetX;
        focusRegionTopArray[0] = Canvas.offsetY;
        focusRegionHArray[0] = 0;
        focusRegionWArray[0] = 0;

        // 发送
        int left = Canvas.left;
        focusRegionLeftArray[1] = left + 10 + 50;
        // Both buttons share this row, 25 px above the canvas bottom.
        int buttonY = focusRegionTopArray[1] = Canvas.top + Canvas.height - 25;
        focusRegionWArray[1] = 70;
        focusRegionHArray[1] = 30;

        // 美元。
        focusRegionLeftArray[2] = left + Canvas.width - 70;
        focusRegionTopArray[2] = buttonY;
        focusRegionWArray[2] = 70;
        focusRegionHArray[2] = 30;

        Canvas.mapRegions(focusRegionLeftArray, focusRegionTopArray, focusRegionWArray, focusRegionHArray);
        BatchRenderer.setRegions(Canvas.regionX, Canvas.regionY, Canvas.regionW, Canvas.regionH);
    }

    public final void resetGame3() {
        soundPlayer.play(12, true, false);
        introPhase = 0;
        // A score of 60 gives a result number of 9.
        resultNumber = GameView.scoreTable[0] - 52 + 1;
        listTimer = 0;
        blinkCounter = 0;
        listStart = 0;
        resultStep = 0;
        // Runs after the result counters are reset.
        layoutMenu2();
    }

    public final void layoutHud() {
        int[] groups = new int[9];
        groups[0] = 10;
        groups[1] = 8;
        groups[2] = 9;
        BatchRenderer.setGroups(groups);
        int[] focusRegionLeftArray = new int[10];
        int[] focusRegionTopArray = new int[10];
        int[] focusRegionWArray = new int[10];
        int[] focusRegionHArray = new int[10];

        focusRegionLeftArray[0] = -Canvas.offsetX;
        focusRegionTopArray[0] = Canvas.offsetY;
        focusRegionHArray[0] = 0;
        focusRegionWArray[0] = 0;

        // 菜单
        int left = Canvas.left;
        focusRegionLeftArray[1] = Canvas.width + left - 50;
        int top = Canvas.top;
        int bottom = Canvas.height + top;
        focusRegionTopArray[1] = bottom - 70;
        focusRegionWArray[1] = 50;
        focusRegionHArray[1] = 70;

        // 发送
        int sideX = focusRegionLeftArray[2] = left + 25;
        focusRegionTopArray[2] = top + 60;
        focusRegionWArray[2] = 30;
        focusRegionHArray[2] = 60;

        // 美元。
        focusRegionLeftArray[3] = sideX;
        focusRegionTopArray[3] = bottom - 60;
        focusRegionWArray[3] = 30;
        focusRegionHArray[3] = 60;

        Canvas.mapRegions(focusRegionLeftArray, focusRegionTopArray, focusRegionWArray, focusRegionHArray);
        BatchRenderer.setRegions(Canvas.regionX, Canvas.regionY, Canvas.regionW, Canvas.regionH);

        // Scroll and animation state is reset before the new message's lines are counted.
        cursorCol = 0;
        scale2 = 1.0F;
        turnCount = 0;
        animDelay = 0;
        moveCount2 = 0;

        // 滚动文本：按 "%Q" 和行宽统计行数。
        String text = GameView.messageText;
        // Lines wrap at the first character where the summed width reaches the canvas width minus
        // 20.
        int maxWidth = Canvas.width - 20;
        int lineCount;
        if (text == null) {
            lineCount = 0;
        } else {
            int start = 0;
            lineCount = 0;
            int breakPos;
            do {
                breakPos = text.indexOf("%Q", start);
                int length = (breakPos != -1 ? breakPos : text.length()) - start;
                int wrapLength;
                if (length > 0) {
                    int end = length + start;
                    if (Canvas.textWidth(text.substring(start, end)) >= maxWidth) {
                        int pos = start;
                        int lineWidth = 0;
                        for (; pos < end; pos++) {
                            char ch = text.charAt(pos);
                            if (ch == '%' && text.charAt(pos + 1) == 'Q') {
                                pos += 2;
                                break;
                            }
                            lineWidth += Canvas.charWidth(ch);
                            if (lineWidth >= maxWidth) {
                                break;
                            }
                        }
                        wrapLength = pos - start;
                    } else {
                        wrapLength = -1;
                    }
                } else {
                    wrapLength = -1;
                }
                if (wrapLength >= 0) {
                    // A wrapped line sets breakPos two before the cut, so that start = breakPos +
                    // 2 resumes right at the cut. This also keeps the loop going when the wrap
                    // happens in the last segment.
                    breakPos = start + wrapLength - 2;
                    length = wrapLength;
                }
                // An empty segment still counts as a line. An empty string gives 1 and a trailing
                // "%Q" adds a blank line, while null gives 0.
                if (length >= 0) {
                    start = breakPos + 2;
                    lineCount++;
                }
            } while (breakPos != -1);
        }
        // The count is taken from the old message before messageText is replaced below, so these
        // two steps must stay in this order.
        pageCount = lineCount;
        GameView.messageText = MessageBox.loadText(126);
        pageIndex = 0;
    }

    public final void drawPieceEffects(int style) {
        int index = 0;
        animFlag = 0;
        for (int i = 0; i < GameView.effectCount; i++) {
            // Only effects up to effectLevel advance. The loop is cut short at the first one not
            // yet started, and effectLevel grows by one per call, so effects start one call apart.
            if (i <= GameView.effectLevel) {
                int[] frames = GameView.effectFrames;
                int frame = frames[i];
                if (frame < 16) {
                    frame++;
                    frames[i] = frame;
                } else {
                    // 100 lies past both the flight and burst ranges, so a finished effect is no
                    // longer drawn.
                    frames[i] = 100;
                }
            } else {
                i = GameView.effectCount;
            }
        }
        GameView.effectLevel++;

        Bitmap shadow = SpriteCache.loadImage(20);
        for (int i = 0; i < GameView.effectCount; i++) {
            int type = GameView.effectTypes[i];
            if (type >= 0) {
                int srcX;
                int srcY;
                // Shadow frames are 55x56 cells. Type 4 takes x 110 in the top row, and type 13
                // takes x 165 at y 56.
                if (type < 10) {
                    srcX = (6 - type) * 55;
                    srcY = 0;
                } else {
                    srcX = (16 - type) * 55;
                    srcY = 56;
                }
                int cell = GameView.effectCells[i];
                if (shadow != null) {
                    canvas.drawRegion(shadow, srcX, srcY, 55, 56, GameView.cellX[cell] + boardOffset + cellOffsetX[cell],
                            GameView.cellY[cell] - 6 + boardOffsetY + cellOffsetY[cell]);
                }
            }
        }

        // 按纵坐标排序，先画靠上的
        for (int i = 0; i < GameView.effectCount; i++) {
            this.sortKeys[i] = GameView.cellY[GameView.effectCells[i]];
        }
        for (int i = 0; i < GameView.effectCount; i++) {
            this.sortOrder[i] = i;
        }
        // Sorts by screen row and carries sortOrder along, so effects on upper rows are drawn
        // first and lower ones overlap them.
        for (int i = 0; i < GameView.effectCount - 1; i++) {
            for (int j = i + 1; j < GameView.effectCount; j++) {
                int[] sortKeys = this.sortKeys;
                int first = sortKeys[i];
                int second = sortKeys[j];
                if (first > second) {
                    sortKeys[i] = second;
                    sortKeys[j] = first;
                    int[] sortOrder = this.sortOrder;
                    int swap = sortOrder[i];
                    sortOrder[i] = sortOrder[j];
                    sortOrder[j] = swap;
                }
            }
        }

        int rise;
        int imageId;
        if (style == 0) {
            rise = 48;
            imageId = 102;
        } else {
            rise = 64;
            imageId = 110;
        }
        Bitmap image = SpriteCache.loadImage(imageId);
        for (; index < GameView.effectCount; index++) {
            int order = this.sortOrder[index];
            int cell = GameView.effectCells[order];
            int column = cell & 7;
            int x = GameView.columnX[column] + cellOffsetX[cell] + 10;
            int y = GameView.rowY[cell >> 3] + 30 + cellOffsetY[cell] + 10;
            // Columns 0-3 fly in from the right. Columns 4-7 use the mirrored draw and come from
            // the left.
            int side = column >> 2;
            int frame = GameView.effectFrames[order];
            // The flight covers frames 0 to 9 and closes in as distance falls from 9 to 0. For
            // style 0 at frame 0 the piece starts 360 px to the side and 216 px higher.
            int distance = 9 - frame;
            if (frame >= 0 && frame < 10) {
                if (side == 0) {
                    canvas.drawImage(image, distance * 40 + (x + 30) - (image.getWidth() >> 1),
                            y - (distance * rise >> 1) - (image.getHeight() >> 1));
                } else {
                    canvas.drawTransformed(image, 0, image.getWidth(), image.getHeight(),
                            x - distance * 40 - (image.getWidth() >> 1),
                            y - (distance * rise >> 1) - (image.getHeight() >> 1), 1);
                }
            }
            int burstId = style == 0 ? 103 : 111;
            if (frame >= 10 && frame < 16) {
                // animFlag stays 1 while any effect is in its burst frames.
                animFlag = 1;
                // The three burst images each last two frames. Frame 13 with style 0 loads image
                // 104.
                image = SpriteCache.loadImage(burstId + (frame - 10 >> 1));
                if (side == 0) {
                    canvas.drawImage(image, x + boardOffset - (image.getWidth() >> 1),
                            y + boardOffsetY - (image.getHeight() >> 1));
                } else {
                    canvas.drawImage(image, x + boardOffset - (image.getWidth() >> 1),
                            y + boardOffsetY - (image.getHeight() >> 1));
                }
            }
        }
    }

    public final void openMenu(int menu, boolean large) {
        // 关闭当前菜单
        if (menu == closeMenuId) {
            dialogShown = false;
            menuOpen = false;
            return;
        }
        menuScroll = 0;
        isLarge = large;
        menuOpen = true;
        if (large) {
            soundPlayer.play(9, true, false);
            menuMode = 8;
            menuCursor = 3;
            menuClosing = false;
            int[] groups = new int[10];
            groups[0] = 12;
            groups[1] = 10;
            groups[2] = 7;
            groups[3] = 17;
            groups[4] = 14;
            groups[5] = 8;
            groups[6] = 16;
            groups[7] = 9;
            BatchRenderer.setGroups(groups);
            int[] focusRegionLeftArray = new int[10];
            int[] focusRegionTopArray = new int[10];
            int[] focusRegionWArray = new int[10];
            int[] focusRegionHArray = new int[10];
            focusRegionLeftArray[0] = -Canvas.offsetX;
            focusRegionTopArray[0] = Canvas.offsetY;
            focusRegionHArray[0] = 0;
            focusRegionWArray[0] = 0;
            for (int i = 1; i < 6; i++) {
                focusRegionLeftArray[i] = Canvas.left + 20 + 90;
                // Five items stacked 60 px apart from top + 40. Item 3 sits at top + 160.
                focusRegionTopArray[i] = (i - 1) * 60 + Canvas.top + 40;
                focusRegionWArray[i] = 90;
                focusRegionHArray[i] = 20;
            }
            Canvas.mapRegions(focusRegionLeftArray, focusRegionTopArray, focusRegionWArray, focusRegionHArray);
            BatchRenderer.setRegions(Canvas.regionX, Canvas.regionY, Canvas.regionW, Canvas.regionH);
            selectedItem = -1;
            alpha = 1.0F;
            menuScale = 1.0F;
            fading = false;
            menuTimeout = 20;
            menuOffset = 0;
        } else {
            resetSelection();
            dialogShown = true;
            menuMode = 6;
            menuScale = 1.0F;
            fading = false;
            menuCursor = 3;
            hoverIndex = -1;
            hoverPressed = false;
            menuTimeout = 20;
        }
        menuCounter = 0;
    }

    public final void drawCardPage(int state, int line) {
        GameView.updateState();
        int centerX = Canvas.width >> 1;
        int rows = 4;
        if (state == 0) {
            Bitmap title = SpriteCache.loadImage(41);
            canvas.drawImage(title, (Canvas.width - title.getWidth()) >> 1, 70 - title.getHeight() + 40);
            Bitmap leftLabel = SpriteCache.loadImage(46);
            canvas.drawImage(leftLabel, centerX - leftLabel.getWidth() - 30, 15);
            Bitmap rightLabel = SpriteCache.loadImage(47);
            canvas.drawImage(rightLabel, centerX + 15, 15);
            // 闪烁的星星
            Bitmap sparkle = SpriteCache.loadImage(42);
            int sparkleX = centerX - 35;
            // (blinkCounter & 7) >> 1 cycles through frames 0-3, two calls each. The +4, +2 and +6
            // offsets keep the four sparkles out of step. At blinkCounter 5 the first shows frame
            // 2 and the second frame 0.
            canvas.drawFrame(sparkle, (blinkCounter & 7) >> 1, 22, 22, sparkleX, 15);
            canvas.drawFrame(sparkle, (blinkCounter + 4 & 7) >> 1, 22, 22, sparkleX, 35);
            canvas.drawFrame(sparkle, (blinkCounter + 2 & 7) >> 1, 22, 22, centerX + 110, 11);
            canvas.drawFrame(sparkle, (blinkCounter + 6 & 7) >> 1, 22, 22, centerX + 50, 25);
        } else {
            Bitmap leftLabel = SpriteCache.loadImage(50);
            canvas.drawImage(leftLabel, centerX - leftLabel.getWidth() - 60, 15);
            Bitmap rightLabel = SpriteCache.loadImage(51);
            canvas.drawImage(rightLabel, centerX + 60, 15);
        }
        // Three digits when state is non-zero, otherwise two.
        int digits = state != 0 ? 3 : 2;
        SpriteCache.drawNumber(resultNumber, digits, Canvas.width >> 1, 140, 0);
        drawBoardFrame(60, 96, 100, 12, 9);

        // 卡。
        int timer = listTimer;
        int startOffset;
        // During the first 58 frames the list scrolls one row every 9 frames with five rows drawn.
        // After that it rests at listStart with four rows, or three when state is non-zero.
        if (timer < 58) {
            startOffset = timer / 9;
        } else {
            startOffset = listStart;
        }
        if (timer > 57) {
            if (state != 0) {
                rows = 3;
            }
        } else {
            rows = 5;
        }
        for (int i = 0; i < rows; i++) {
            int projectedTotal = i + startOffset;
            // projectedTotal indexes both the icon frame and cardCounts, so line must not exceed
            // the length of cardCounts.
            if (projectedTotal < line) {
                Bitmap frameBitmap = SpriteCache.loadImage(44);
                int rowOffset = i * 36;
                int frameY = rowOffset + 116;
                canvas.drawFrame(frameBitmap, 0, 29, 34, 134, frameY);
                canvas.drawFrame(frameBitmap, 1, 29, 34, 198, frameY);
                Bitmap icons = SpriteCache.loadImage(43);
                int iconY = rowOffset + 120;
                canvas.drawFrame(icons, projectedTotal, 30, 29, 166, iconY);
                gameView.drawNumber(264, iconY, GameView.cardCounts[projectedTotal], 1);
            } else if (listTimer < 60) {
                listStart = (byte) startOffset;
                listTimer = 60;
            }
        }
        timer = listTimer;
        if (timer > 57) {
            int deckSize = 0;
            // The total always sums exactly the first ten counts.
            for (int j = 0; j < 10; j++) {
                deckSize += GameView.cardCounts[j];
            }
            if (state != 0) {
                Bitmap hint = SpriteCache.loadImage(49);
                canvas.drawImage(hint, (Canvas.width - hint.getWidth()) >> 1, 228);
            }
            Bitmap totalLabel = SpriteCache.loadImage(48);
            canvas.drawImage(totalLabel, 134, 264);
            gameView.drawNumber(264, 272, deckSize, 1);

            // 画上下滚动的箭头
            Bitmap arrows = SpriteCache.loadImage(45);
            canvas.drawRegion(arrows, 0, 0, 26, 20, 332, 120); //上箭头
            canvas.drawRegion(arrows, 0, 20, 26, 20, 332, 244);//下箭头

            if (listTimer < 60) {
                listTimer++;
            }
        } else {
            listTimer = timer + 1;
        }
        blinkCounter++;

        // 右下角的放大镜，按下时放大并变淡
        Bitmap zoom = SpriteCache.loadImage(145);
        // Each press level removes 80 alpha and adds 0.2 scale. Level 2 gives alpha 95 at 1.4x,
        // and level 4 would push alpha below zero.
        canvas.setAlpha(255 - pressLevel * 80);
        float zoomScale = pressLevel * 0.2F + 1.0F;
        canvas.drawScaled(zoom, screenWidth - zoom.getWidth() - 5, screenHeight - zoom.getHeight() - 10, zoomScale, zoomScale);
        // Restores full alpha so later draws are not faded.
        canvas.setAlpha(255);
    }
}
