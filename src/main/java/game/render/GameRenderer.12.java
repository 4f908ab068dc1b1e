package game.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import engine.BatchRenderer;
import engine.Canvas;
import engine.FrameTimer;
import engine.Painter;
import engine.SoundPlayer;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;

/**
 * Per-frame driver: it updates the timers, maps the key state, advances game flow by choice and
 * GameView.phase, then draws. Most state is held in static fields shared by all instances.
 */
public final class GameRenderer implements GLSurfaceView.Renderer
{

    public static boolean uiHidden = false;
    public static boolean debugMode = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static  BatchRenderer   keyInput          = new BatchRenderer();
    public static  Canvas  canvas      = new Canvas();
    public static  FrameTimer  animator        = new FrameTimer();
    public static SpriteCache    imageBank       = new SpriteCache();
    public static MessageBox    spriteBatch     = new MessageBox();
    public static  Painter painter          = new Painter(canvas);

    public static int difficulty2 = 1;
    public static int moveCount = 0;
    public static int blackCaptures = 0;
    public static int checkFlag = 0;
    public static int enemyIndex = 0;
    public static byte autoMove = 1;
    public static int blockTimer = 0;
    public static int[] cursorPos = {0, 0};

    /**
     * Five rows of three slots each, edited in case 3000. A holds cursorShape and B holds mode for
     * the same slot, and bestIndex picks the row.
     */
    public static byte[][] openingBookA = {
        {10, 0, 6}, {10, 0, 6}, {10, 0, 6}, {10, 0, 6}, {10, 0, 6}
    };
    public static byte[][] openingBookB = {
        {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}
    };

    public String[] menuLabels;
    public GameHelper game;
    public ProgressDialog progressDialog;
    public int cellKind;
    public int aiLevel;

    public int state = 1;
    public FrameCallback handler = new FrameCallback(this);
    public boolean paused3   = false;
    public byte difficulty = 3;
    public int highlightIndex = -1;
    public int highlightTimer = 0;
    public boolean transitionActive = false;
    public int transitionStep = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public int scrollLimit = 0;
    public float[] scale = {1.0F, 1.0F};
    public int touchX = 0;
    public int touchY = 0;
    public int dragX = 0;
    public int dragY = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public Random random = new Random();
    public int choice = 0;
    public byte[] settings = {1, 0, 3, 0, 0};
    public GameView board = new GameView();
    public boolean redrawNeeded = true;
    public boolean finished = false;
    public int[] stepOffsets = {0, 0, -1, 1};
    /**
     * These are per-slot nudges for the 32 board slots, eight per row. offsetY is constant within
     * each row.
     */
    public final byte[] offsetX = {-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15,
            21, -29, -23, -17, -6, 3, 13, 23, 31};
    public final byte[] offsetY = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6};
    public int frame = 0;
    public boolean turnPending;
    public int turnTimer;
    public int columnOffsets;
    public byte resultFlag;
    public int roundCount;
    public int roundTimer;
    public int introTimer;
    public int bonusIndex;
    public byte[] slotStates;
    public final short[] scoreTable;
    public byte[] pieceTypes;
    public short[] pieceValues;
    public int cooldown;
    public int bestIndex;
    public byte cursorShape;
    public byte mode;
    public int counter2;
    public int clearingRows;
    public int clearTimer;
    public int comboCount;
    public boolean comboActive;
    public int comboTimer;
    public int comboScore;
    public byte[] rowFlags;
    public byte[] columnFlags;
    public byte dropSpeed;
    public int actionCounter;
    public boolean animDone;
    public int bonusTimer;
    public boolean captureFlag;
    public int centerScore;
    public int exitTimer;
    public byte itemType;
    public byte[] itemSlots;
    public int itemCount;
    public byte animFrame;
    public byte animStep;
    public byte cueIndex;
    public short blinkTimer;
    public int captureCount;
    public int pendingScore;
    public int boardOffset;
    public short boardHash;
    public int defaultTheme;
    public byte moveCommitted;
    public int bonusBase;
    public int fadeTimer;
    public int countB;

    @Override
    public final void onDrawFrame(GL10 gl)
    {
        // While uiHidden is set, even the frame timer and fps counter stop.
        if (uiHidden) return;

        // ── frame timer ───────────────────────────────────────────────────────
        final FrameTimer timer = animator;
        long currentTimeMillis = System.currentTimeMillis();
        FrameTimer.now = currentTimeMillis;
        // ticks advances at most once per frame, and only when strictly more than tickInterval has
        // passed. A long stall therefore counts as a single tick.
        if (currentTimeMillis - FrameTimer.lastTick > FrameTimer.tickInterval) {
            FrameTimer.ticks++;
            FrameTimer.lastTick = currentTimeMillis;
        }
        int frames = ++timer.frameCount;
        // fps is the number of frames in the window of at least one second that just closed, this
        // frame included. For example, 60 frames over 1000 ms gives fps 60.
        if (currentTimeMillis - timer.lastFpsTime >= 1000L) {
            timer.fps = frames;
            timer.frameCount = 0;
            timer.lastFpsTime = currentTimeMillis;
        }

        if (!Canvas.drawing) {

            if (state == 2) {
                final BatchRenderer keys = keyInput;
                final long          now  = FrameTimer.now;

                keys.setKey(now,  7, keys.isDown(BatchRenderer.keyState[ 0]));
                keys.setKey(now,  8, keys.isDown(BatchRenderer.keyState[ 1]));
                keys.setKey(now,  9, keys.isDown(BatchRenderer.keyState[ 2]));
                keys.setKey(now, 10, keys.isDown(BatchRenderer.keyState[ 3]));
                keys.setKey(now, 11, keys.isDown(BatchRenderer.keyState[ 4]));
                keys.setKey(now, 12, keys.isDown(BatchRenderer.keyState[ 5]));
                keys.setKey(now, 13, keys.isDown(BatchRenderer.keyState[ 6]));
                keys.setKey(now, 14, keys.isDown(BatchRenderer.keyState[ 7]));
                keys.setKey(now, 15, keys.isDown(BatchRenderer.keyState[ 8]));
                keys.setKey(now, 16, keys.isDown(BatchRenderer.keyState[ 9]));
                // Keys 18 and 17 take keyState[10] and keyState[11] in crossed order. Key 17 is
                // the skip key in case 20, so keep this pairing as it is.
                keys.setKey(now, 18, keys.isDown(BatchRenderer.keyState[10]));
                keys.setKey(now, 17, keys.isDown(BatchRenderer.keyState[11]));
                keys.setKey(now, 19, keys.isDown(BatchRenderer.keyState[12]));
                keys.setKey(now, 20, keys.isDown(BatchRenderer.keyState[13]));
                keys.setKey(now, 21, keys.isDown(BatchRenderer.keyState[14]));
                keys.setKey(now, 22, keys.isDown(BatchRenderer.keyState[15]));
                keys.setKey(now, 23, keys.isDown(BatchRenderer.keyState[16]));
                // A finished game runs only updateScene and update, and skips the choice handling.
                if (finished) {
                    updateScene();
                    update();
                }
                else if (!debugMode) {
                    switch (choice) {

                        case 20: {
                            // Skip animations if phase > 1
                            if (GameView.phase >= 2) {
                                if (keys.justPressed(17)) {
                                    soundPlayer.play(19);
                                    animDone = true;
                                    break;
                                }
                                if (animDone) {
                                    bonusTimer++;
                                    if (bonusTimer > 3) {
                                        animDone   = false;
                                        bonusTimer = 0;
                                        if (GameView.phase != 2) {
                                            GameView.selectMode = 0;
                                            setScreen(difficulty2, false);
                                        }
                                    }
                                    break;
                                }
                            }

                            // ── phase == 2 ────────────────────────────────────
                            if (GameView.phase == 2) {

                                if (GameView.subPhase == 0) {
                                    if (keys.justPressed(10)) { soundPlayer.play(16); centerScore = 1; break; }
                                    if (keys.justPressed(8))  { soundPlayer.play(16); centerScore = 2; break; }
                                } else {
                                    if (keys.justPressed(10)) { soundPlayer.play(16); centerScore = 1; break; }
                                    if (keys.justPressed(8))  { soundPlayer.play(16); centerScore = 2; break; }
                                }

                                // centerScore is not cleared here. Once a choice is made,
                                // game.refresh() runs every frame and the chosen branch runs on
                                // every fourth frame (actionCounter 1..4).
                                if (centerScore > 0) {
                                    game.refresh();
                                    if (++actionCounter > 3) {
                                        actionCounter = 0;
                                        final GameView v = board;
                                        if (GameView.subPhase == 0) {
                                            if (centerScore == 1) {
                                                captureCount = 0;
                                                SpriteCache.clearFrameCache();
                                                SpriteCache.clearAllChars();
                                                final int[] ri = GameView.rowIndex;
                                                setPattern(ri[0] - 52, 6);
                                                setPattern(ri[1] - 52, 6);
                                                GameView.phase = 3;
                                                layoutMenu2();
                                                break;
                                            } else {
                                                // With a pending retry, choosing 2 restarts at phase
                                                // 0 instead of saving settings.
                                                if (GameView.pendingRetry != 0) {
                                                    setScreen(difficulty2, true);
                                                    resetGame2();
                                                    GameView.phase = 0;
                                                    break;
                                                }
                                                v.saveSettings();
                                                captureCount = 0;
                                                SpriteCache.clearFrameCache();
                                                SpriteCache.clearAllChars();
                                                final int[] ri = GameView.rowIndex;
                                                setPattern(ri[0] - 52, 6);
                                                setPattern(ri[1] - 52, 6);
                                                GameView.phase = 3;
                                                layoutMenu2();
                                            }
                                        } else {
                                            if (centerScore == 1) {
                                                captureCount = 0;
                                                GameView.pendingRetry = 0;
                                                SpriteCache.clearFrameCache();
                                                SpriteCache.clearAllChars();
                                                final int[] ri = GameView.rowIndex;
                                                setPattern(ri[0] - 52, 6);
                                                setPattern(ri[1] - 52, 6);
                                                GameView.phase = 3;
                                                layoutMenu2();
                                            } else {
                                                setScreen(difficulty2, true);
                                                resetGame2();
                                                GameView.phase = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // This snaps all 32 slots to their final positions in a 4×8 grid (slot
                            // = row × 8 + col; slot 13 is row 1, col 5) with y = rowY + 36.
                            // stepIndex 33 marks the layout as done.
                            if (GameView.phase == 3 && keys.justPressed(10)) {
                                final int sd = GameView.stepIndex;
                                if (sd >= 1 && sd <= 32) {
                                    for (int row = 0; row < 4; row++) {
                                        for (int col = 0; col < 8; col++) {
                                            GameView.slotX[row * 8 + col] = GameView.colX[col];
                                        }
                                    }
                                    for (int row = 0; row < 4; row++) {
                                        for (int col = 0; col < 8; col++) {
                                            GameView.slotY[row * 8 + col] = GameView.rowY[row] + 30 + 6;
                                        }
                                    }
                                    GameView.stepIndex = 32 + 1;
                                }
                            } else if (GameView.phase == 5 && GameView.moving == 0 && GameView.clearing == 0
                                    && GameView.stepIndex < 110 && keys.justPressed(10)) {
                                final GameView v2 = board;
                                GameView.stepIndex = 111;
                                if (GameView.hasPending == 0) {
                                    pendingScore = GameView.bonusA + GameView.bonusB;
                                    GameView.bonusA = 0;
                                    GameView.bonusB = 0;
                                }
                                final int[] sc2 = GameView.roundScore;
                                v2.drawCounter(-2, 1, -1, 0, 0, sc2[0], 1);
                                board.drawCounter(-2, 2, -1, 0, 0, sc2[1], 1);
                            } else if (GameView.phase == 5 && GameView.moving == 0 && GameView.clearing == 0
                                    && GameView.stepIndex > 110 && GameView.stepIndex < 118 && keys.justPressed(10)) {
                                final GameView v3 = board;
                                GameView.stepIndex = 118;
                                if (GameView.hasPending == 0) {
                                    // The second tally adds bonusC and bonusD onto the bonusA and
                                    // bonusB sum taken at 111. A nonzero hasPending skips both
                                    // tallies.
                                    pendingScore = pendingScore + GameView.bonusC + GameView.bonusD;
                                    GameView.bonusD = 0;
                                    GameView.bonusA = 0;
                                    GameView.bonusC = 0;
                                    GameView.bonusB = 0;
                                }
                                final int[] sc3 = GameView.roundScore;
                                v3.drawCounter(-2, 1, -1, 0, 0, sc3[0], 1);
                                board.drawCounter(-2, 2, -1, 0, 0, sc3[1], 1);
                            } else if (GameView.phase == 5 && GameView.moving == 0 && GameView.clearing == 0
                                    && GameView.stepIndex >= 118) {
                                if (keys.justPressed(10)) {
                                    final GameView v4 = board;
                                    GameView.stepIndex = 0;
                                    if (GameView.hasPending == 0) {
                                        // Only side 0's round score receives pendingScore.
                                        GameView.roundScore[0] += pendingScore;
                                        pendingScore = 0;
                                    }
                                    final int[] sc4 = GameView.roundScore;
                                    v4.drawCounter(-2, 1, -1, 0, 0, sc4[0], 1);
                                    board.drawCounter(-2, 2, -1, 0, 0, sc4[1], 1);
                                    if (GameView.teamSize[0] < 2 && GameView.teamSize[1] < 2) {
                                        captureCount = 0;
                                        GameView.phase = 3;
                                    } else {
                                        bonusBase = 0;
                                        if (GameView.subPhase == 0) {
                                            int v5;
                                            // checkFlag accumulates blackCaptures and is capped at
                                            // 8.
                                            if ((v5 = checkFlag + blackCaptures) > 8) {
                                                checkFlag = 8;
                                            } else {
                                                checkFlag = v5;
                                            }
                                        }
                                        if (sc4[0] != 0) {
                                            GameView.highScores[GameView.totalScore] = sc4[0];
                                            sc4[0] = 0;
                                        }
                                        // The side that reached two members picks the pattern.
                                        // Team 0 is checked first.
                                        int side = GameView.teamSize[0] >= 2 ? 0 : 1;
                                        spriteBatch.reset();
                                        MessageBox mb = spriteBatch;
                                        mb.pauseCounter = 2;
                                        mb.pauseLength = 2;
                                        mb.setColorScheme(0);
                                        mb = spriteBatch;
                                        mb.state = 4;
                                        // The box is 7/8 of the screen wide and centred. On an
                                        // 800×480 screen, w2 = 700 at x = 50, the top is at 292,
                                        // and the height is 240 − 60 − 2 = 178.
                                        int w2 = Canvas.width - (Canvas.width >> 3);
                                        int h2 = Canvas.height >> 1;
                                        final int[] ri2 = GameView.rowIndex;
                                        mb.start(randomIndex(2) + (ri2[side] - 52) * 2 + 20, (Canvas.width - w2) >> 1, h2 + 52, w2, (h2 - (Canvas.height >> 3)) - 2, 2560);
                                        setPattern(ri2[side] - 52, 2);
                                        SpriteCache.clearFrameCache();
                                        SpriteCache.clearAllChars();
                                        GameView.phase = 6;
                                    }
                                    // hasPending −1 leaves moveTicks unchanged.
                                    if (GameView.hasPending != -1) ++GameView.moveTicks;
                                    cursorPos[0] = 0;
                                    cursorPos[1] = 0;
                                    resetGame();
                                }
                            } else {

                                if (GameView.phase == 6) {
                                    // blockTimer rises by 16 per frame and is clamped at 200.
                                    // Starting from 0, input is accepted on the 13th frame (13 ×
                                    // 16 = 208, clamped to 200).
                                    blockTimer = blockTimer + 16;
                                    if (blockTimer >= 200)
                                        blockTimer = 200;

                                    if (blockTimer >= 200) {
                                        if ((keys.justPressed(10) || MessageBox.isDone())
                                                && (GameView.teamSize[0] >= 2 || GameView.teamSize[1] >= 2)) {
                                            if (boardHash != 0 && boardHash < 150) {
                                                if (boardHash < 100) {
                                                    boardHash = 100;
                                                }
                                                break;
                                            }
                                            spriteBatch.setColorScheme(1);
                                            spriteBatch.state = 6;

                                            if (GameView.teamSize[0] >= 2) {
                                                moveCount = 0;
                                                for (int i = 0; i < 10; i++)
                                                {
                                                    moveCount = GameView.highScores[i] + moveCount;
                                                }

                                                if (GameView.totalScore < 9) {
                                                    ++GameView.totalScore;
                                                    // rowIndex values carry a +52 offset, which every
                                                    // lookup subtracts. gridB entries are 1-based, hence
                                                    // the − 1.
                                                    GameView.rowIndex[1] = GameView.gridB[GameView.rowIndex[0] - 52][GameView.totalScore] - 1 + 52;
                                                    int w  = Canvas.width  - (Canvas.width  >> 3);
                                                    int h  = Canvas.height >> 1;
                                                    spriteBatch.reset();
                                                    spriteBatch.pauseCounter = 2;
                                                    spriteBatch.pauseLength = 2;
                                                    spriteBatch.setColorScheme(0);
                                                    spriteBatch.state = 6;
                                                    if (GameView.subPhase == 0) {
                                                        String s = MessageBox.loadText(1 + (GameView.rowIndex[0] - 52));
                                                        s = GameView.extractBetween(GameView.totalScore, s);
                                                        spriteBatch.startText(s, (Canvas.width - w) >> 1, h + 52, w, h - (Canvas.height >> 3) - 12, 0L, 528);
                                                    }
                                                    setPattern(GameView.rowIndex[0] - 52, GameView.gridD[GameView.totalScore][GameView.rowIndex[0] - 52]);
                                                    setPattern(GameView.rowIndex[1] - 52, 9);
                                                    GameView.moves = 0;
                                                    cueIndex = (byte) (randomIndex(2) + 56);
                                                    GameView.phase = 1;
                                                } else {
                                                    String s = MessageBox.loadText(127);
                                                    int count = GameView.countSegments(s);

                                                    // If the text yields no segments, the previous
                                                    // menuLabels are kept.
                                                    if (count > 0) {
                                                        menuLabels = new String[count];
                                                        for (int i = 0; i < count; i++)
                                                        {
                                                            menuLabels[i] = GameView.segmentAt(i, s);
                                                        }
                                                    }
                                                    soundPlayer.play(3);
                                                    spriteBatch.pauseCounter = 2;
                                                    spriteBatch.pauseLength = 2;
                                                    spriteBatch.setColorScheme(0);
                                                    spriteBatch.state = 6;
                                                    spriteBatch.start(GameView.captions[enemyIndex], 0, 0, Canvas.width, Canvas.height, 1664);
                                                    defaultTheme = Canvas.height;
                                                    resetGame3();
                                                    GameView.phase = 7;
                                                    // choice 9999 routes later frames to updateFinale.
                                                    choice = 9999;
                                                }
                                            } else {
                                                // Team 1 reaching two members records totalScore +
                                                // 1, restarts the count at 0 and switches to choice
                                                // 55.
                                                columnOffsets = GameView.totalScore + 1;
                                                GameView.totalScore = 0;
                                                choice = 55;
                                            }

                                            // Flags, moveTicks and team sizes are cleared for the
                                            // next round on every outcome, and stepIndex −1 is set
                                            // before resetGame.
                                            GameView.flags[0] = 0;
                                            GameView.flags[1] = 0;
                                            GameView.flags[2] = 0;
                                            GameView.moveTicks = 0;
                                            GameView.teamSize[0] = 0;
                                            GameView.teamSize[1] = 0;

                                            GameView.stepIndex = -1;
                                            resetGame();
                                            // In subPhase 1 every round end goes to choice 55 with
                                            // totalScore 0, even after the final sequence set
                                            // choice to 9999. resultFlag is 1 only when team 0
                                            // advanced to phase 1.
                                            if (GameView.subPhase == 1) {
                                                if (GameView.phase == 1) {
                                                    GameView.totalScore = 0;
                                                    resultFlag = 1;
                                                    choice = 55;
                                                } else {
                                                    GameView.totalScore = 0;
                                                    resultFlag = 0;
                                                    choice = 55;
                                                }
                                            }
                                            break;
                                        }
                                        if (boardHash > 0 && boardHash <= 150) {
                                            boardHash = (short) (boardHash + 11);
                                        }
                                    }
                                }

                                // Input is read only when nothing is clearing or moving and the
                                // board is unlocked, or autoMove is off.
                                if (GameView.phase == 4 && GameView.clearing == 0 && GameView.moving == 0
                                        && (autoMove == 0 || GameView.locked == 0)) {
                                    layoutBoard();
                                    if (keys.justPressed(10)) {
                                        soundPlayer.play(18);
                                        fadeTimer = 0;
                                        // The hit test does not stop at the first match, so when
                                        // boxes overlap the last matching slot wins. If no box
                                        // contains the mouse, cursorIndex keeps its earlier value.
                                        // For slot 0 the box starts at slotX[0] + boardOffset − 6
                                        // and slotY[0] − 10, and is 50 wide and 56 tall.
                                        for (int i = 0; i < 32; i++) {
                                            int x  = GameView.slotX[i] + boardOffset + offsetX[i];
                                            int y  = GameView.slotY[i] - 6           + offsetY[i];
                                            int mx = BatchRenderer.mouseX;
                                            int my = BatchRenderer.mouseY;

                                            if (mx >= x && my >= y && mx < x + 50 && my < y + 56) GameView.cursorIndex = i;
                                        }
                                        if (GameView.selectMode == 1) {
                                            GameView.selectMode = 0;   // cancel selection
                                        }
                                        else if (GameView.selectMode == 2) {
                                            GameView.pressFlags[0] = 0;
                                            GameView.selectMode = 0;
                                        }
                                        else if (GameView.cursorIndex != -1) {
                                            if (GameView.locked == 0) {
                                                frame = 0;
                                                advanceTurn();
                                            } else if (autoMove == 0) {
                                                advanceTurn();
                                            }
                                            // moveCommitted is set whenever a slot is selected,
                                            // whether or not advanceTurn ran.
                                            moveCommitted = 1;
                                        }

                                    } else if (keys.justPressed(12)) {
                                        if (GameView.selectMode == 1) {
                                            GameView.selectMode = 0;   // cancel selection
                                        }
                                        else if (GameView.selectMode == 2) {
                                            GameView.pressFlags[0] = 0;
                                            GameView.selectMode = 0;   // cancel selection
                                        }
                                        else {
                                            if (GameView.locked == 0) {
                                                frame = 0;
                                                advanceTurn();
                                            } else if (autoMove == 0) {
                                                advanceTurn();
                                            }
                                            moveCommitted = 1;
                                        }

                                    } else if (keys.justPressed(16)) {
                                        // toggle selection mode
                                        if (GameView.selectMode != 1) {
                                            GameView.selectMode = 1;  // enter mode
                                        } else {
                                            GameView.selectMode = 0;  // exit mode
                                        }
                                    } else if (keys.justPressed(14)) {
                                        captureFlag = true;
                                        soundPlayer.play(16);

                                    } else if (captureFlag && (++actionCounter > 3)) {
                                        actionCounter = 0;
                                        captureFlag   = false;

                                        if (GameView.selectMode == 1)
                                        {
                                            GameView.selectMode = 0;
                                        }
                                        else if (GameView.selectMode != 2)
                                        {
                                            updateState();
                                        }
                                    }
                                }
                            }
                        } break; // end case

                        case 3000: {
                            // Only cooldown 5 allows editing. 16 waits for key 12 or 23 and then
                            // moves to 13, 20 moves to 80, and any other value does nothing.
                            if (cooldown != 5) {
                                if (cooldown != 16) {
                                    if (cooldown == 20) {
                                        cooldown = 80;
                                    }
                                } else {
                                    int val = keys.justPressed(12) || keys.justPressed(23) ? 1 : 0;
                                    if (val != 0) {
                                        cooldown = 13;
                                    }
                                }
                                break;
                            }

                            if (keys.isPressedAt(21, clearingRows) || keys.isPressedAt(11, clearingRows)) {
                                // previous shape, wrapping to the last one
                                if (cursorShape == 0) {
                                    if (mode == 3) {
                                        cursorShape = 6;
                                    } else {
                                        cursorShape = 11;
                                    }
                                } else {
                                    --cursorShape;
                                }
                            } else if (keys.isPressedAt(22, clearingRows) || keys.isPressedAt(13, clearingRows)) {
                                // next shape, wrapping to the first one
                                int limit = mode == 3 ? 6 : 11;
                                if (cursorShape >= limit) {
                                    cursorShape = 0;
                                } else {
                                    ++cursorShape;
                                }
                            } else if (keys.isPressedAt(19, clearingRows) || keys.isPressedAt(9, clearingRows)) {
                                // The wrap limits keep mode 3 and a cursorShape above 6 from
                                // occurring together. Shapes run 0..6 in mode 3 and 0..11
                                // otherwise, and mode runs 0..3 only while cursorShape is below 7.
                                if (mode == 0) {
                                    if (cursorShape < 7) {
                                        mode = 3;
                                    } else {
                                        mode = 2;
                                    }
                                } else {
                                    --mode;
                                }
                            } else if (keys.isPressedAt(20, clearingRows) || keys.isPressedAt(15, clearingRows)) {
                                int limit = cursorShape < 7 ? 3 : 2;
                                if (mode >= limit) {
                                    mode = 0;
                                } else {
                                    ++mode;
                                }
                            } else if (keys.justPressed(10)) {
                                // Shape 5 in mode 3 steps back one slot, never below 0, and stamps
                                // the 4/3 marker there.
                                if (cursorShape == 5 && mode == 3) {
                                    if (counter2 >= 0) {
                                        if (counter2 > 0) {
                                            --counter2;
                                        }

                                        openingBookA[bestIndex][counter2] = 4;
                                        openingBookB[bestIndex][counter2] = 3;
                                    }
                                } else if (cursorShape == 6 && mode == 3) {
                                    // Finishing with no slot filled restores row bestIndex to the
                                    // same values the books start with ({10,0,6} and {1,0,0}).
                                    // cooldown 6 then stops slot writes and leaves the editing
                                    // state.
                                    if (counter2 == 0) {
                                        openingBookA[bestIndex][0] = 10;
                                        openingBookB[bestIndex][0] = 1;
                                        openingBookA[bestIndex][1] = 0;
                                        openingBookB[bestIndex][1] = 0;
                                        openingBookA[bestIndex][2] = 6;
                                        openingBookB[bestIndex][2] = 0;
                                    }

                                    cooldown = 6;
                                    FrameTimer.ticks = 0;
                                } else {
                                    if (counter2 < 3) {
                                        // Confirming slot 2 moves the cursor onto the finish entry
                                        // (shape 6, mode 3). counter2 then becomes 3, which means
                                        // all slots are filled.
                                        if (counter2 == 2) {
                                            cursorShape = 6;
                                            mode = 3;
                                        }

                                        ++counter2;
                                    }
                                }
                            }

                            // store the current selection in the active slot
                            int slot = counter2;
                            // The live selection is written into the active slot every frame, not
                            // only on confirm. Shapes 5 and 6 in mode 3 are stored as the 4/3
                            // marker instead of their own values.
                            if (slot < 3 && cooldown != 6) {
                                if (cursorShape == 5 && mode == 3 || cursorShape == 6 && mode == 3) {
                                    openingBookA[bestIndex][slot] = 4;
                                    openingBookB[bestIndex][slot] = 3;
                                } else {
                                    openingBookA[bestIndex][slot] = cursorShape;
                                    openingBookB[bestIndex][slot] = mode;
                                }
                            }
                        } break;

                        case 9999:
                            updateFinale();
                            break;
                    }


                }

                // update2 runs on every state 2 frame, whatever choice, finished or debugMode are.
                update2();
                if (!uiHidden) {
                    final Canvas target = canvas;
                    // The GL client states and blending enabled here are turned off again after
                    // drawFrame2, and vertexCount starts each frame at 0.
                    target.gl = gl;
                    Canvas.drawing = true;
                    target.vertexCount = 0;
                    gl.glLoadIdentity();
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glEnable(GL10.GL_BLEND);
                    drawFrame2();
                    // countB moves from 1 to 2 after the first frame drawn with it set.
                    if (countB == 1) {
                        countB = 2;
                    }
                    final Canvas current = canvas;
                    final GL10 activeGl = current.gl;
                    if (activeGl != null) {
                        activeGl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                        current.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        current.gl.glDisable(GL10.GL_BLEND);
                        Canvas.drawing = false;
                    }
                    tick();
                }
                // Runs after every key query of the frame, and also when uiHidden became true
                // during the update.
                keys.endFrame();
            }
        }
    }
}
