package game.render;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.telephony.TelephonyManager;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;

import config.GameConfig;
import engine.BatchRenderer;
import engine.FrameTimer;
import engine.Painter;
import engine.ScreenCanvas;
import engine.SoundPlayer;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Random;

/**
 * Renderer that drives the game. The engine objects are static fields, so every instance shares
 * the same canvas, sound player, input and image cache.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int screenWidth;
    public static int screenHeight;
    public static Context appContext;
    public static GameConfig boardData = new GameConfig();
    public static DrawState drawState = new DrawState();
    public static BoardView boardView2 = new BoardView();
    public static boolean initialized = false;
    public static boolean paused2 = false;
    public static boolean debugMode = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static BatchRenderer keyInput = new BatchRenderer();
    public static ScreenCanvas canvas = new ScreenCanvas();
    public static FrameTimer animator = new FrameTimer();
    public static ImageCache imageBank = new ImageCache();
    public static BoardView spriteBatch = new BoardView();
    public static Painter painter = new Painter(GameRenderer.canvas);
    public static String[] menuLabels3 = new String[90];
    public static int stageKind = 0;
    public static int blockTimer = 0;
    public static int comboTimer = 0;
    public static int pointerDown = 0;
    public static byte musicOn = 0;
    /**
     * Indexed by BoardState.turn: one x position per side.
     */
    public static int[] boardBounds = {8, 50};
    public static int boardPixelWidth = 360;
    public static int boardPixelHeight = 112;
    public static int animationDuration = 2000;
    public static long startTime = 0L;
    public int frameCount;
    public GameView game;
    public ProgressDialog progressDialog;
    public ShanghaiChessLite activity;
    public int renderMode = 1;
    public UiTask uiTask = new UiTask(this);
    public boolean loading = false;
    public byte difficulty = 3;
    public int selectedIndex = -1;
    public int tick = 0;
    public boolean touching = false;
    public int touchX = 0;
    public int touchY = 0;
    public int dragX = 0;
    public int dragY = 0;
    public float[] scale = {1.0F, 1.0F};
    public int offsetLeft = 0;
    public int offsetTop = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int menuIndex = 0;
    public Random random = new Random();
    public int choice = 0;
    /**
     * Defaults used until the "cfg" record is read. Index 0 is the sound switch and index 2 the
     * difficulty.
     */
    public byte[] settings = {1, 0, 3, 0, 0};
    public BoardState board = new BoardState();
    public boolean initDone = false;
    public boolean visible = true;
    public int[] directionX = {-1, 1, 0, 0};
    /**
     * Four groups of eight offsets. offsetY holds one value per group: -4, 2, 5 and 6.
     */
    public final byte[] offsetX = {-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10,
            15, 21, -29, -23, -17, -6, 3, 13, 23, 31};
    public final byte[] offsetY = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6,
            6, 6, 6, 6, 6, 6};
    public int moveTimer = 0;
    public int initStep;
    public Loader loader;
    public boolean dirty;
    public byte phase;
    public int cursorX;
    public int cursorY;
    public int cursorIndex;
    public final short[] pieceTable;
    public byte[] pieceKinds;
    public short[] pieceScores;
    public byte effectType;
    public short[] effectX;
    public short[] effectY;
    public byte effectFrame;
    public int effectTimer;
    public boolean effectActive;
    public int messageTimer;
    public boolean messageShown;
    public int messageIndex;
    public int[] capturedFlags;
    public int bestCell;
    public int bestTarget;
    public int waitTimer;
    public byte roundCount;
    public byte[] buffer;
    public int[][] boardCells;
    public int[][] cellOwners;
    public int lastFrom;
    public int lastTo;
    public int pendingTo;
    public int highlightValue;
    public byte highlightCount;
    public byte aiMode;
    public int[] cacheValues;
    public byte animating;
    public byte animPhase;
    public byte[] lastScores;
    public byte hintFlag;
    public short boardHash;
    public byte pauseFlag;
    public byte redrawFlag;
    public int idleTicks;

    /**
     * Shows a random label for the current turn. i from 0 to 6 selects one row and any other value
     * the other, with the choice mirrored by side and turn.
     */
    public final void showTurnMessage(int i) {
        // Turn 1 picks the opposite row from turn 0 for the same i and side. A side of -1, as set
        // by resetGame, takes the same path as any nonzero side.
        if (BoardState.turn == 0) {
            if (BoardState.side == 0) {
                if (i >= 0 && i <= 6) {
                    BoardState.rowIdx = 0;
                } else {
                    BoardState.rowIdx = 1;
                }
            } else if (i >= 0 && i <= 6) {
                BoardState.rowIdx = 1;
            } else {
                BoardState.rowIdx = 0;
            }
            BoardState.colIdx = randomInt(2);
            if (BoardState.colIdx == 0) {
                BoardState.colIdx = 0;
            } else {
                // charTable is indexed like levelTable, by symbols[turn] - 52.
                BoardState.colIdx = BoardState.charTable[BoardState.symbols[BoardState.turn] - 52];
            }
            spriteBatch.reset();
            BoardState state = board;
            int row = BoardState.rowIdx;
            int col = BoardState.colIdx;
            // The index is a block start of row * 15 + col * 5 plus a random offset below
            // layoutTable[row * 3 + col]. Row 1 with col 2 starts at 25. The sum must stay under
            // the 90 entries of menuLabels3.
            state.messageText = menuLabels3[randomInt(BoardState.layoutTable[row * 3 + col]) + (col * 5 + row * 15)];
            int flags = BoardState.turn != 0 ? 544 : 528;
            // boardBounds[turn] gives the x position, so turn must be 0 or 1.
            spriteBatch.show(board.messageText, boardBounds[BoardState.turn], 0, boardPixelWidth, boardPixelHeight,
                    animationDuration, flags);
            spriteBatch.paddingY = 2;
            spriteBatch.paddingX = 2;
            spriteBatch.setStyle(4);
            spriteBatch.spacing = 6;
        } else {
            if (BoardState.side == 0) {
                if (i >= 0 && i <= 6) {
                    BoardState.rowIdx = 1;
                } else {
                    BoardState.rowIdx = 0;
                }
            } else if (i >= 0 && i <= 6) {
                BoardState.rowIdx = 0;
            } else {
                BoardState.rowIdx = 1;
            }
            BoardState.colIdx = randomInt(2);
            if (BoardState.colIdx == 0) {
                BoardState.colIdx = 0;
            } else {
                BoardState.colIdx = BoardState.charTable[BoardState.symbols[BoardState.turn] - 52];
            }
            spriteBatch.reset();
            BoardState state = board;
            int row = BoardState.rowIdx;
            int col = BoardState.colIdx;
            state.messageText = menuLabels3[randomInt(BoardState.layoutTable[row * 3 + col]) + (col * 5 + row * 15)];
            int flags = BoardState.turn != 0 ? 544 : 528;
            spriteBatch.show(board.messageText, boardBounds[BoardState.turn], 0, boardPixelWidth, boardPixelHeight,
                    animationDuration, flags);
            // Only turn 1 updates the indicator. Row 0 always passes 2; row 1 passes a random
            // second argument.
            if (BoardState.rowIdx == 0) {
                updateIndicator(BoardState.symbols[BoardState.turn] - 52, 2);
            } else {
                updateIndicator(BoardState.symbols[BoardState.turn] - 52, randomInt(2));
            }
            spriteBatch.paddingY = 2;
            spriteBatch.paddingX = 2;
            spriteBatch.setStyle(4);
            spriteBatch.spacing = 6;
        }
    }

    /**
     * Chooses the stage effect for the current turn, plays its sound, clears the 16 slots and
     * returns a value derived from count.
     */
    public final int startStageEffect() {
        // levelTable has 14 entries from the tag-5 record, so symbols[turn] must lie in 52..65.
        // Values above 7 fall back to kind 0.
        stageKind = BoardState.levelTable[BoardState.symbols[BoardState.turn] - 52];
        if (stageKind > 7) {
            stageKind = 0;
        }
        int result;
        if (stageKind == 0) {
            soundPlayer.play(22);
            // Shift binds looser than addition, so this is (count + 11) * 2; with count 3 the
            // result is 28. Kinds 2, 3, 4, 6 and 7 also double, while kinds 1 and 5 add without
            // doubling.
            result = BoardState.count + 12 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                BoardState.slotTable[i] = -1;
            }
            BoardState.slotIndex = 0;
            int status = BoardState.pieceStatus[BoardState.activePiece];
        } else {
            // Every kind from 1 to 7 overwrites this, so 5 is returned only when stageKind is
            // negative.
            result = 5;
        }
        if (stageKind == 1) {
            soundPlayer.play(20);
            for (int i = 0; i < 16; i++) {
                BoardState.slotTable[i] = -1;
            }
            // One slot is copied per counted piece, so count must not exceed the 16 slots cleared
            // above.
            for (int i = 0; i < BoardState.count; i++) {
                BoardState.slotTable[i] = BoardState.flagsB[i] >> 3;
            }
            result = BoardState.count + 27 - 1;
            BoardState.slotIndex = 0;
            int status = BoardState.pieceStatus[BoardState.activePiece];
        }
        if (stageKind == 2) {
            soundPlayer.play(25);
            result = BoardState.count + 11 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                BoardState.slotTable[i] = -1;
            }
            BoardState.slotIndex = 0;
            int status = BoardState.pieceStatus[BoardState.activePiece];
        }
        if (stageKind == 3) {
            soundPlayer.play(26);
            result = BoardState.count + 15 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                BoardState.slotTable[i] = -1;
            }
            BoardState.slotIndex = 0;
            int status = BoardState.pieceStatus[BoardState.activePiece];
        }
        if (stageKind == 4) {
            soundPlayer.play(1);
            result = BoardState.count + 12 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                BoardState.slotTable[i] = -1;
            }
            BoardState.slotIndex = 0;
            int status = BoardState.pieceStatus[BoardState.activePiece];
        }
        if (stageKind == 5) {
            soundPlayer.play(24);
            pauseFlag = 0;
            redrawFlag = 0;
            result = BoardState.count + 30 - 1;
            for (int i = 0; i < 16; i++) {
                BoardState.slotTable[i] = -1;
            }
            BoardState.slotIndex = 0;
            int status = BoardState.pieceStatus[BoardState.activePiece];
        }
        if (stageKind == 6 || stageKind == 7) {
            if (stageKind == 6) {
                soundPlayer.play(13);
            } else {
                soundPlayer.play(21);
            }
            result = BoardState.count + 10 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                // Kinds 6 and 7 clear the slots to 0 rather than -1.
                BoardState.slotTable[i] = 0;
            }
            BoardState.slotIndex = 0;
            int status = BoardState.pieceStatus[BoardState.activePiece];
        }
        return result;
    }

    /**
     * Returns pieces, slots, counters and timers to their opening values. capturedFlags,
     * boardCells, cellOwners, cacheValues and lastScores must already be allocated.
     */
    public final void resetGame() {
        BoardState.stepCount = 0;
        for (int i = 0; i < 4; i++) {
            capturedFlags[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                BoardState.shuffleOrder[j] = j;
            }
            int[] order = BoardState.shuffleOrder;
            int[] shuffled = new int[8];
            for (int j = 0; j < 8; j++) {
                shuffled[j] = order[j];
            }
            shuffle(shuffled);
            // reshuffle whenever a value shows up twice
            for (int j = 0; j < 8; j++) {
                int matches = 0;
                for (int k = 0; k < 8; k++) {
                    if (shuffled[k] == order[j]) {
                        matches++;
                    }
                    if (matches >= 2) {
                        // A reshuffle recopies the untouched order first, so each new attempt
                        // starts from 0..7 and not from the rejected result.
                        for (int m = 0; m < 8; m++) {
                            shuffled[m] = order[m];
                        }
                        shuffle(shuffled);
                        j = 0;
                        k = 8;
                        matches = 0;
                    }
                }
            }
            for (int j = 0; j < 8; j++) {
                order[j] = shuffled[j];
            }
            for (int j = 0; j < 8; j++) {
                int[] xs = BoardState.pieceX;
                int base = i << 3;
                // Here pieceX holds piece ids, not coordinates. Group i gets a permutation of ids
                // 8i to 8i+7, so with i = 2 and a shuffled value of 5 the entry becomes 21.
                xs[base + j] = BoardState.shuffleOrder[j] + base;
            }
        }
        for (int i = 0; i < 4; i++) {
            int group = i;
            for (int j = 0; j < 8; j++) {
                // Row i of pieceOrder takes column j from group (i + j) mod 4, so each row holds
                // two ids from every group. For i = 1 the groups run 1, 2, 3, 0, 1, 2, 3, 0.
                BoardState.pieceOrder[(i << 3) + j] = BoardState.pieceX[(group << 3) + j];
                if (++group >= 4) {
                    group = 0;
                }
            }
        }
        // This reuses pieceX as the start x and overwrites the ids, so it must stay after
        // pieceOrder is built. Ids whose value mod 8 is 0 to 3 start 128 pixels past the right
        // edge; the rest start 128 pixels left of the screen.
        for (int i = 0; i < 32; i++) {
            if (BoardState.pieceOrder[i] % 8 < 4) {
                BoardState.pieceX[i] = ScreenCanvas.width + 128;
            } else {
                BoardState.pieceX[i] = -128;
            }
        }
        for (int i = 0; i < 32; i++) {
            BoardState.pieceY[i] = BoardState.groupY[i >> 3] + 30;
        }
        BoardState.pieceCursor = 0;
        for (int i = 0; i < 32; i++) {
            BoardState.pieceLinks[i] = -1;
        }
        for (int i = 0; i < 32; i++) {
            BoardState.pieceStatus[i] = 17;
        }
        BoardState boardState = board;
        BoardState.turn = 0;
        boardState.registerSlot(-1, 0, -1, 0, 0, -1, 1);
        BoardState state = board;
        int[] bases = BoardState.bases;
        state.registerSlot(-2, 1, -1, 0, 0, bases[0], 1);
        board.registerSlot(-2, 2, -1, 0, 0, bases[1], 1);
        for (int i = 0; i < 32; i++) {
            BoardState.pieceFlags[i] = 1;
        }
        int[] pos = BoardState.pos;
        pos[0] = 110;
        pos[1] = 110;
        byte[] scores = this.lastScores;
        scores[0] = 110;
        scores[1] = 110;
        for (int i = 0; i < 16; i++) {
            BoardState.flagsA[i] = 0;
            BoardState.flagsB[i] = 0;
        }
        BoardState.count = 0;
        BoardState.moveCountA = 0;
        BoardState.moveCountB = 0;
        BoardState.capA = 0;
        BoardState.capB = 0;
        BoardState.activePiece = 0;
        BoardState.markX = 0;
        BoardState.markY = 0;
        BoardState.limit = 32;
        BoardState.side = -1;
        blockTimer = 0;
        BoardState.timeLimit = 50;
        pointerDown = 0;
        musicOn = 0;
        comboTimer = 0;
        moveTimer = 0;
        // Only the first row of boardCells and cellOwners is cleared, 18 entries each.
        for (int i = 0; i < 18; i++) {
            boardCells[0][i] = -1;
            cellOwners[0][i] = -1;
        }
        clearHighlights();
        animating = 0;
        animPhase = 0;
        BoardState.lastIndex = -1;
        // cacheValues is cleared only in mode 0; in other modes it carries over.
        if (BoardState.mode == 0) {
            int[] values = this.cacheValues;
            values[0] = 0;
            values[1] = 0;
        }
        highlightCount = 0;
        lastFrom = -1;
        lastTo = -1;
        pendingTo = -1;
        highlightValue = -1;
        aiMode = 0;
        this.roundCount = 0;
        bestCell = -1;
        bestTarget = -1;
        this.boardHash = 0;
        idleTicks = 0;
    }

    /**
     * One-time setup: input, layout, stored settings, the image cache, the views and the tables
     * from misc.dat. The misc.dat tables must load before startStageEffect or showTurnMessage
     * runs.
     */
    public final void startApp() {
        System.out.println("start app:");
        GameRenderer.debugMode = false;
        paused2 = false;
        keyInput.reset();
        if (!initialized) {
            initialized = true;
        }
        this.activity = ShanghaiChessLite.instance;
        // An exception here is printed, and startup carries on with the steps below.
        try {
            initStep = 0;
            initDone = false;
            setState(1);
            int[] coords = new int[10];
            int[] coordsA1 = new int[10];
            int[] coordsA2 = new int[10];
            int[] coordsA3 = new int[10];
            buildRegions(coords, coordsA1, coordsA2, coordsA3);
            ScreenCanvas.setRegions(coords, coordsA1, coordsA2, coordsA3);
            BatchRenderer input = keyInput;
            BatchRenderer.context = appContext;
            for (int i = 0; i < 30; i++) {
                input.keyStates[i] = 0;
                input.keyTimes[i] = 0L;
                input.keyCodes[i] = 0;
                input.keyRepeat[i] = 0;
                input.keyHeld[i] = 0;
            }
            BatchRenderer.setScreenWidth(320);
            BatchRenderer.setScreenWidth(ScreenCanvas.logicalWidth);
            BatchRenderer.setRegions(ScreenCanvas.regionX, ScreenCanvas.regionY, ScreenCanvas.regionW,
                    ScreenCanvas.regionH);
            initLayout();
            screenWidth = ScreenCanvas.width;
            screenHeight = ScreenCanvas.height;
            SoundPlayer player = soundPlayer;
            player.loaded = false;
            player.context = appContext;
            player.soundResource = com.wagame.ShanghaiChessLite.R.raw.m00;
            new SoundPool(5, 3, 0);
            new HashMap<>();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        int nLen = settings.length;
        // A stored "cfg" record overwrites the defaults in settings; without one the defaults
        // stand.
        if (BatchRenderer.exists("cfg")) {
            byte[] stored = settings;
            BatchRenderer.readRecord(stored.length, stored);
        }
        byte[] stored = settings;
        // Only settings[0] == 1 switches this on, and the same flag then sets soundPlayer.enabled.
        if (stored[0] == 1) {
            visible = true;
        } else {
            visible = false;
        }
        byte ini = stored[1];
        GameConfig.region = 1;
        difficulty = stored[2];
        soundPlayer.prepare();
        soundPlayer.enabled = visible;
        FrameTimer.running = false;
        FrameTimer.startTime = 0L;
        FrameTimer.lastTime = 0L;
        FrameTimer.frameInterval = 1L;
        FrameTimer.elapsed = 0L;
        FrameTimer.pausedAt = 0L;
        FrameTimer.pausedTotal = 0L;
        FrameTimer.frames = 0;
        FrameTimer.frameInterval = 32L;
        GameConfig gameConfig = boardData;
        Context context = appContext;
        if (GameConfig.region < 0) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService("phone");
            if (telephony.getSimState() == 5) {
                String simCountry = telephony.getSimCountryIso();
                System.out.println("Locale code:" + simCountry);
                if (simCountry.equals("tw")) {
                    GameConfig.region = 1;
                }
            }
        }
        ImageCache.batchRenderer = keyInput;
        ImageCache.canvas = canvas;
        ImageCache.config = gameConfig;
        for (int i = 0; i < 2048; i++) {
            ImageCache.images[i] = null;
            ImageCache.imageData[i] = null;
        }
        ImageCache.clearImages();
        for (int i = 0; i < 6; i++) {
            ImageCache.slots[i] = null;
        }
        for (int i = 0; i < 8; i++) {
            ImageCache.buffers[i] = null;
        }
        ImageCache.grayTable = null;
        ImageCache.grayTable = (int[][]) Array.newInstance(int.class, 3, 256);
        // luminance weights for the blue, green and red channels
        for (int i = 0; i < 256; i++) {
            int[][] table = ImageCache.grayTable;
            // Integer division truncates each channel, so a white pixel sums to 28 + 150 + 76 =
            // 254, not 255.
            table[0][i] = i * 11 / 100;
            table[1][i] = i * 59 / 100;
            table[2][i] = i * 30 / 100;
        }
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception ignored) {
        }
        // FrameTimer is reset again after the pause; the last write leaves a frame interval of 32.
        FrameTimer.running = false;
        FrameTimer.startTime = 0L;
        FrameTimer.lastTime = 0L;
        FrameTimer.frameInterval = 1L;
        FrameTimer.elapsed = 0L;
        FrameTimer.pausedAt = 0L;
        FrameTimer.pausedTotal = 0L;
        FrameTimer.frames = 0;
        FrameTimer.frameInterval = 32L;
        BoardView view = boardView2;
        BoardView.canvas = canvas;
        BoardView.imageCache = imageBank;
        BoardView.frameTimer = animator;
        BoardView.batchRenderer = keyInput;
        BoardView.config = boardData;
        view.paddingX = 3;
        view.paddingY = 3;
        BoardView.colorKey = 16777216;
        view.content = null;
        view.overlay = null;
        BoardView messageView = spriteBatch;
        messageView.paddingY = 2;
        messageView.paddingX = 2;
        messageView.setStyle(0);
        spriteBatch.spacing = 6;
        DrawState.canvas = canvas;
        DrawState.imageCache = imageBank;
        drawState.step = 10;
        BoardState.canvas = canvas;
        BoardState.imageCache = imageBank;
        BoardState.batchRenderer = keyInput;
        BoardState.boardView = spriteBatch;
        // misc.dat holds four tables of records tagged 1 to 4, then the tag-5 stage table
        byte[] byteMisc = BatchRenderer.readResource("/misc.dat");
        // Record offsets are relative to base. The short at base + 2 is the tag-1 count, and the
        // first record starts at base + 4.
        short base = BatchRenderer.readShort(0, byteMisc);
        short recordCount = BatchRenderer.readShort(base + 2, byteMisc);
        BoardState.tag1Records = new int[recordCount][];
        int offset = 4;
        for (int i3 = 0; i3 < recordCount; i3++) {
            short tag = BatchRenderer.readShort(base + offset, byteMisc);
            offset += 2;
            // A record whose tag does not match moves past its two tag bytes only and leaves its
            // array entry null. Later offsets therefore depend on every tag matching.
            if (tag == 1) {
                BoardState.tag1Records[i3] = new int[13];
                for (int i4 = 0; i4 < 13; i4++) {
                    byte value = byteMisc[base + offset + i4];
                    // Bytes are stored signed, so file values 128 to 255 appear as negatives in
                    // the records.
                    BoardState.tag1Records[i3][i4] = value;
                }
                int[] record = BoardState.tag1Records[i3];
                // Fields 3 and 4 of every tag-1 record start at zero whatever the file holds.
                record[3] = 0;
                record[4] = 0;
                offset += 13;
            }
        }
        // Adding 256 and masking with 0xff reads the count byte as unsigned, so a stored 0xC8
        // gives 200, not -56. The third of the three bytes before each table holds that table's
        // count.
        int len = byteMisc[base + offset + 2] + 256 & 0xff;
        offset += 3;
        BoardState.tag2Records = new int[len][];
        for (int i3 = 0; i3 < len; i3++) {
            short tag = BatchRenderer.readShort(base + offset, byteMisc);
            offset += 2;
            if (tag == 2) {
                BoardState.tag2Records[i3] = new int[14];
                for (int i4 = 0; i4 < 14; i4++) {
                    byte value = byteMisc[base + offset + i4];
                    BoardState.tag2Records[i3][i4] = value;
                }
                offset += 14;
            }
        }
        len = byteMisc[base + offset + 2] + 256 & 0xff;
        offset += 3;
        BoardState.tag3Records = new int[len][];
        for (int i3 = 0; i3 < len; i3++) {
            short tag = BatchRenderer.readShort(base + offset, byteMisc);
            offset += 2;
            if (tag == 3) {
                BoardState.tag3Records[i3] = new int[20];
                for (int i4 = 0; i4 < 20; i4++) {
                    byte value = byteMisc[base + offset + i4];
                    BoardState.tag3Records[i3][i4] = value;
                }
                offset += 20;
            }
        }
        len = byteMisc[base + offset + 2] + 256 & 0xff;
        offset += 3;
        BoardState.tag4Records = new int[len][];
        for (int i3 = 0; i3 < len; i3++) {
            short tag = BatchRenderer.readShort(base + offset, byteMisc);
            offset += 2;
            if (tag == 4) {
                BoardState.tag4Records[i3] = new int[14];
                for (int i4 = 0; i4 < 14; i4++) {
                    byte value = byteMisc[base + offset + i4];
                    BoardState.tag4Records[i3][i4] = value;
                }
                offset += 14;
            }
        }
        // The count byte before the tag-5 table is not used. Exactly 14 bytes are read when the
        // tag matches; otherwise levelTable is not replaced.
        byte lastCount = byteMisc[base + offset + 2];
        offset += 3;
        short lastTag = BatchRenderer.readShort(base + offset, byteMisc);
        offset += 2;
        if (lastTag == 5) {
            BoardState.levelTable = new byte[14];
            for (int i3 = 0; i3 < 14; i3++) {
                BoardState.levelTable[i3] = byteMisc[base + offset + i3];
            }
        }
        String text = BoardView.loadText(50);
        // showTurnMessage reads these 90 labels, so this must run before any turn message.
        for (int i3 = 0; i3 < 90; i3++) {
            menuLabels3[i3] = BoardState.getEntry(i3, text);
        }
        choice = 0;
        System.out.println("from start!");
        game = ShanghaiChessLite.instance.gameView;
    }

    public final void firstInit() {
        // Does nothing until initStep reaches 3; before that initDone keeps its value.
        if (initStep == 3) {
            System.out.println("first init");
            ImageCache.clearImages();
            ImageCache.clearBuffers();
            System.gc();
            loader = null;
            initDone = true;
        }
    }
}
