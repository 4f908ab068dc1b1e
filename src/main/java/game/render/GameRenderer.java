package game.render;

import android.app.ProgressDialog;
import android.content.Context;
import android.opengl.GLSurfaceView;

import config.GameConfig;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;

import java.lang.reflect.Array;
import java.util.Random;

import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;
import engine.FrameTimer;
import engine.Painter;
import engine.SoundPlayer;

/**
 * Renderer for the GL surface. Most game state lives in static fields, so every instance shares
 * it, and the constructor sets only instance fields and appContext directly.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int screenWidth;
    public static int screenHeight;
    public static Context appContext;
    public static int inputState;
    public static GameConfig boardData = new GameConfig();
    public static GameSession session = new GameSession();
    public static MessageBox messageBox = new MessageBox();
    public static boolean initialized = false;
    public static boolean paused2 = false;
    public static boolean debugMode = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static BatchRenderer keyInput = new BatchRenderer();
    public static Canvas canvas = new Canvas();
    public static FrameTimer animator = new FrameTimer();
    public static SpriteCache imageBank = new SpriteCache();
    public static MessageBox dialogBox = new MessageBox();
    public static Painter painter = new Painter(GameRenderer.canvas);
    public static String[] labelTexts = new String[90];
    public static int difficulty2 = 1;
    public static int gameScreen = 8;
    public static int[] menuSelections = new int[5];
    public static int blackCaptures = 0;
    public static int whiteCaptures = 0;
    public static int roundCount = 0;
    public static int turnCount = 0;
    public static int comboCount = 0;
    public static int bonusCount = 0;
    public static byte playerSide = 1;
    public static int selectedPiece = 0;
    public static byte drawState = 0;
    public static byte[] historyPieces = new byte[50];
    public static int[] historyMoves = new int[50];
    public static int bgIndex = -1;
    public static int lastHoverIndex = -1;
    public static int[] rankTable = new int[16];
    public static int dragStartX = 0;
    public static int dragStartY = 0;
    public static byte dragState = 0;
    public static int dragDistance = 0;
    public static int[] dragOffset = {0, 0};
    public static int scrollOffset = 0;
    public static byte scrollState = 0;
    public static byte scrollDirection = 0;
    public static int[] scrollLimits = {8, 50};
    public static int boardPixelWidth = 360;
    public static int boardPixelHeight = 112;
    public static int animationDuration = 2000;
    public static int frameDelay = 5;
    public static int frameCounter = 0;
    public static String siteUrl = "http://android.site.example";
    public static short savedSlot = -1;
    /**
     * Five rows, each its own array, so changing one slot leaves the others unchanged.
     */
    public static byte[][] slotSettings = {{10, 0, 6}, {10, 0, 6}, {10, 0, 6}, {10, 0, 6}, {10, 0, 6}};
    public static byte[][] slotFlags = {{1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}};
    public static final String[] menuLabels2 = {"繼續遊戲", "查看吃棋", "操作說明", "音樂", "回到標題"};
    /**
     * 按鈕位置
     */
    public static short[][] buttonLayouts = {{170, 240, 100, 296, 46, 326, 14, 326, 14, 296, 46, 240, 100, 170},
            {194, 262, 124, 310, 62, 330, 20, 320, 10, 280, 32, 220, 78, 146},
            {218, 280, 148, 330, 80, 330, 30, 320, 10, 262, 22, 196, 60, 124}};
    public static final short[] buttonSizes = {120, 360};
    /**
     * One entry per track. updateTrack sizes its loop from trackFrames.length, so trackIds needs
     * at least that length.
     */
    public static int[] trackFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] trackIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static long idleTimer = 0L;
    public int selectedIndex;
    public String[] menuLabels;
    public int touchX;
    public int touchY;
    public int touchAction;
    public int pressedKey;
    public GameHelper game;
    public ProgressDialog progressDialog;
    public int pointerX;
    public int pointerY;
    public int lastPointerX;
    public int lastPointerY;
    public int pointerDeltaX;
    public int pointerDeltaY;
    public ShanghaiChessLite activity;
    public int state = 1;
    public Handler handler = new Handler(this);
    public boolean loading = false;
    public byte loadPhase = 3;
    public int pendingScreen = -1;
    public int transitionTimer = 0;
    public boolean isFinished = false;
    public int viewportX = 0;
    public int viewportY = 0;
    public int viewportWidth = 0;
    public int viewportHeight = 0;
    public float[] scale = {1.0F, 1.0F};
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    public int renderWidth = 0;
    public int renderHeight = 0;
    public int marginX = 0;
    public int marginY = 0;
    public float zoom = 1.0F;
    public int tickCount = 0;
    public int elapsedTime = 0;
    public Random rnd = new Random();
    public int moveCounter = 0;
    public byte[] options = {1, 0, 3, 0, 0};
    public GameView gameView = new GameView();
    public boolean busy = false;
    public boolean canMove = true;
    public boolean needLoading = false;
    /**
     * Read together by index with directions, the four steps are (0,-1), (0,1), (-1,0) and (1,0).
     */
    public int[] dirX = {0, 0, -1, 1};
    public int[] directions = {-1, 1, 0, 0};
    /**
     * 32 entries in four rows of eight. offsetY holds one y value per row: -4, 2, 5 and 6.
     */
    public final byte[] offsetX = {-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15,
            21, -29, -23, -17, -6, 3, 13, 23, 31};
    public final byte[] offsetY = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6};
    public int frame = 0;
    public int animStep;
    public Popup popup;
    public boolean firstFrame;
    public int scoreX;
    public int scoreY;
    public int selectedCell;
    public byte selectionState;
    public int cursorX;
    public int cursorY;
    public int cursorCol;
    public int cursorRow;
    public int cursorTimer;
    public byte[] moveBuffer;
    public final short[] fileBonusValues;
    public final short[] board2;
    public byte[] hashFlags;
    public short[] pieceWeights;
    public short[] hashDepths;
    public int moveIndex;
    public int lastMove;
    public byte moveFlag;
    public byte movePhase;
    public int moveTimer;
    public short[] scoreXs;
    public short[] scoreYs;
    public int lives;
    public float alpha;
    public int hoverIndex;
    public int hoverX;
    public int hoverY;
    public boolean hovering;
    public boolean pressed;
    public float pressScale;
    public int pressedIndex;
    public boolean released;
    public int releaseX;
    public int releaseY;
    public byte[] slotOrder;
    public byte[] zigzagOrder;
    public byte orderIndex;
    public byte orderStep;
    public int orderTimer;
    public boolean shuffling;
    public int shuffleCount;
    public boolean shuffleDone;
    public int shuffleTimer;
    public int[] shuffleSlots;
    public boolean shuffled;
    public int[] pieceIds;
    public int pieceCount;
    public int pieceLimit;
    public byte[][] pieceLinks;
    public byte[][] pieceLinksBackup;
    public byte[] rowCounts;
    public byte[] colCounts;
    public byte[] cells;
    public byte[] cellsBackup;
    public byte[] cellMarks;
    public byte[][] groupLinks;
    public byte[] cellFlags;
    public byte[] pieceStates;
    public int[] pieceScores;
    public int scoreTotal;
    public byte[] pieceOwners;
    public byte[] groupSizes;
    public byte[] pathBuffer;
    public byte[] pathMarks;
    public int firstPick;
    public int secondPick;
    public int pickX;
    public int pickY;
    public byte pickState;
    public byte hintState;
    public int[][] hintTable;
    public byte[] hintPieces;
    public int hintCount;
    public int hintTimer;
    public byte hintStep;
    public final byte[] stepOffsets;
    public byte[] stepCounts;
    public byte[] captured;
    public int[] captureOrder;
    public int[][] playerPieces;
    public int[][] playerPieceCounts;
    public int[][] boardRows;
    public int[][] boardCols;
    public int[][] boardValues;
    public int[][] boardLinks;
    public int[][] boardMarks;
    public byte[] columnHeights;
    public byte[] playerFlags;
    public byte[] playerStates;
    public int[] digitBuffer;
    public int[] pieceOrder;
    public int fromRow;
    public int fromCol;
    public int toRow;
    public int toCol;
    public byte moveState;
    public byte[] pieceTypeCounts;
    public int[] timerBounds;
    public int timerValue;
    public int timerStart;
    public int timerElapsed;
    public int timerLimit;
    public int countdown;
    public int countdownStep;
    public int warningTimer;
    public int warningState;
    public byte warningFlag;
    public byte[] flashStates;
    public int[] flashCounts;
    public final byte[] shakeX;
    public final byte[] shakeY;
    public byte shakeIndex;
    public byte shakeTimer;
    public byte[] barLengths;
    public byte barStep;
    public byte barState;
    public byte barHeight;
    public short barValue;
    public int barX;
    public int barY;
    public byte effectId;
    public int effectX;
    public int effectY;
    public short effectTimer;
    public int[] particleX;
    public int[] particleY;
    public byte particleCount;
    public byte particleStep;
    public final byte[] blinkFrames;
    public byte blinkIndex;
    public final byte[] layerOrder;
    public byte[] currentLayerOrder;
    public int layerHeight;
    public int[] signs;
    public int[] playerIds;
    public final int[] soundIds;
    public int textSize;
    public int textOffset;
    public int textIndex;
    public byte dialogState;
    public byte dialogResult;
    public int dialogX;
    public int dialogY;
    public byte dialogButton;
    public byte dialogStep;
    public int dialogTimer;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogLineHeight;
    public boolean dialogVisible;
    public boolean dialogClosing;
    public int dialogAlpha;

    /**
     * Gives every instance field its start value, then starts the app.
     */
    public GameRenderer(ShanghaiChessLite activity) {
        float[][] scratchFloats = (float[][]) Array.newInstance(float.class, 3, 20);
        animStep = 0;
        popup = null;
        firstFrame = true;
        scoreX = 0;
        scoreY = 0;
        selectedCell = -1;
        selectionState = 0;
        cursorX = 0;
        cursorY = 0;
        cursorCol = 0;
        cursorRow = 0;
        cursorTimer = 0;
        moveBuffer = new byte[]{0, 2, 4};
        fileBonusValues = new short[]{0, 60, 140};
        board2 = new short[]{70, 40, 95};
        hashFlags = new byte[]{0, 2, 4, 0};
        pieceWeights = new short[]{20, 60, 100, 140};
        hashDepths = new short[]{0, 60, 20, 80};
        moveIndex = 0;
        lastMove = -1;
        moveFlag = 0;
        movePhase = 0;
        moveTimer = 0;
        scoreXs = new short[5];
        scoreYs = new short[5];
        lives = 3;
        alpha = 1.0F;
        hoverIndex = -1;
        hoverX = 0;
        hoverY = 0;
        hovering = false;
        pressed = false;
        pressScale = 1.0F;
        pressedIndex = -1;
        released = false;
        releaseX = 0;
        releaseY = 0;
        slotOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        // Takes slots alternately from both ends: 0, 1, then 13, 2, 12 and so on, ending at 7.
        zigzagOrder = new byte[]{0, 1, 13, 2, 12, 3, 11, 4, 10, 5, 9, 6, 8, 7};
        orderIndex = 0;
        orderStep = 0;
        orderTimer = 0;
        shuffling = false;
        shuffleCount = 0;
        shuffleDone = false;
        shuffleTimer = 0;
        shuffleSlots = new int[4];
        shuffled = false;
        pieceIds = new int[32];
        pieceCount = 0;
        pieceLimit = 0;
        pieceLinks = (byte[][]) Array.newInstance(byte.class, 16, 4);
        pieceLinksBackup = (byte[][]) Array.newInstance(byte.class, 16, 4);
        rowCounts = new byte[16];
        colCounts = new byte[16];
        cells = new byte[64];
        cellsBackup = new byte[64];
        byte[][] scratchBytes = (byte[][]) Array.newInstance(byte.class, 16, 32);
        cellMarks = new byte[64];
        groupLinks = (byte[][]) Array.newInstance(byte.class, 16, 4);
        cellFlags = new byte[64];
        pieceStates = new byte[32];
        pieceScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        scoreTotal = 0;
        pieceOwners = new byte[32];
        groupSizes = new byte[16];
        pathBuffer = new byte[256];
        pathMarks = new byte[256];
        firstPick = -1;
        secondPick = -1;
        pickX = 0;
        pickY = 0;
        pickState = 0;
        hintState = 0;
        Class intType = int.class;
        hintTable = (int[][]) Array.newInstance(intType, 6, 10);
        hintPieces = new byte[32];
        hintCount = 0;
        hintTimer = 0;
        hintStep = 0;
        stepOffsets = new byte[]{7, 17, 10, 12, 14, 16, 12};
        stepCounts = new byte[]{0, 0, 0, 0, 0, 0, 0};
        captured = new byte[32];
        captureOrder = new int[32];
        playerPieces = (int[][]) Array.newInstance(intType, 2, 18);
        playerPieceCounts = (int[][]) Array.newInstance(intType, 2, 18);
        boardRows = (int[][]) Array.newInstance(intType, 1, 18);
        boardCols = (int[][]) Array.newInstance(intType, 1, 18);
        boardValues = (int[][]) Array.newInstance(intType, 1, 18);
        boardLinks = (int[][]) Array.newInstance(intType, 1, 18);
        boardMarks = (int[][]) Array.newInstance(intType, 1, 18);
        columnHeights = new byte[18];
        playerFlags = new byte[2];
        playerStates = new byte[2];
        digitBuffer = new int[10];
        pieceOrder = new int[32];
        fromRow = -1;
        fromCol = -1;
        toRow = -1;
        toCol = -1;
        moveState = 0;
        pieceTypeCounts = new byte[]{0, 0, 0, 0, 0, 0, 0};
        timerBounds = new int[]{21, 25, 21, 25};
        timerValue = 0;
        timerStart = 0;
        timerElapsed = 0;
        timerLimit = 0;
        countdown = 0;
        countdownStep = 0;
        warningTimer = 0;
        warningState = 0;
        warningFlag = 0;
        flashStates = new byte[32];
        flashCounts = new int[]{0, 0};
        // Read as pairs with shakeY, the five steps are (0,0), (-4,-4), (4,4), (-4,4) and (4,-4).
        // Step 0 means no shift.
        shakeX = new byte[]{0, -4, 4, -4, 4};
        shakeY = new byte[]{0, -4, 4, 4, -4};
        shakeIndex = 0;
        shakeTimer = 0;
        barLengths = new byte[]{110, 110};
        barStep = 1;
        barState = 0;
        barHeight = 56;
        barValue = 0;
        barX = 0;
        barY = 0;
        effectId = -1;
        effectX = 0;
        effectY = 0;
        effectTimer = 0;
        particleX = new int[16];
        particleY = new int[16];
        particleCount = 0;
        particleStep = 0;
        // Frames rise from 106 to 108 and fall back, so one blink plays forward and then in
        // reverse.
        blinkFrames = new byte[]{106, 107, 108, 107, 106};
        blinkIndex = 0;
        layerOrder = new byte[]{7, 5, 6, 3, 1, 0, 2, 4};
        // A separate array with the same starting values as layerOrder, so changing it leaves
        // layerOrder intact.
        currentLayerOrder = new byte[]{7, 5, 6, 3, 1, 0, 2, 4};
        layerHeight = 56;
        signs = new int[]{0, 0};
        playerIds = new int[]{1, 2};
        soundIds = new int[]{20, 21, 22, 23, 24, 25};
        textSize = Canvas.fontSize;
        textOffset = 0;
        textIndex = -1;
        dialogState = 0;
        dialogResult = 0;
        dialogX = 0;
        dialogY = 0;
        dialogButton = 0;
        dialogStep = 0;
        dialogTimer = 0;
        dialogWidth = 0;
        dialogHeight = 0;
        dialogLineHeight = 48;
        dialogVisible = false;
        dialogClosing = false;
        dialogAlpha = 0;
        appContext = activity;
        // appContext is assigned before startApp(), so it is already set when that runs.
        startApp();
    }

    /**
     * Adds the score and damage of the matched pieces for the current player;
     * a chain of more than one piece earns a bonus.
     */
    public static void applyScores() {
        int n;
        for (int i = 0; i < GameView.matchCount; i++) {
            // Piece codes 10 and above share the score and damage entries of the code minus 10, so
            // code 12 uses index 2.
            if ((n = GameView.matchedPieces[i]) >= 10)
                n -= 10;
            GameView.scores[GameView.currentPlayer] += GameView.scoreValues[n];
            // For players 0 and 1, currentPlayer ^ 1 picks the other side. Damage goes to that
            // side, while the score goes to the current player.
            GameView.lifePoints[GameView.currentPlayer ^ 1] -= GameView.damageValues[n];
        }

        // The sum may pass below 0 inside the loop, but once the loop ends life points are never
        // below 0.
        if (GameView.lifePoints[GameView.currentPlayer ^ 1] < 0)
            GameView.lifePoints[GameView.currentPlayer ^ 1] = 0;
        // The chain bonus starts at two pieces: 2 pieces give 20, 3 give 30 and 5 give 50.
        if (GameView.matchCount > 1) {
            GameView.scores[GameView.currentPlayer] += 20 + ((GameView.matchCount - 2) * 10);
        }
    }

    public static int countActiveMoves() {
        int buttonNo = 0;
        // Entries whose target is -1 are cleared in activeMoves itself, so the call changes shared
        // state as well as counting.
        for (int i = 0; i < 32; i++) {
            if (GameView.moveTargets[i] == -1)
                GameView.activeMoves[i] = 0;
        }

        for (int i = 0; i < 32; i++) {
            if (GameView.activeMoves[i] != 0)
                buttonNo++;
        }

        // Returns 1 only when more than one move remains, and 0 for none or exactly one.
        return buttonNo > 1 ? 1 : 0;
    }

    public static void drawMenuButtons() {
        int bh;
        if (GameView.menuMode == 0) {

            Bitmap img = SpriteCache.getImage(74);
            bh = img.getWidth();
            // Image 74 holds two frames side by side, so half its width is one frame, centred on
            // logicalWidth. Menu mode 0 draws frame 0, and any other mode draws frame 1.
            canvas.drawFrame(img, 0, bh >> 1, img.getHeight(), (Canvas.logicalWidth - (bh >> 1)) >> 1, 4);

            // Starts 6 pixels below the bottom of the title image.
            int y = img.getHeight() + 4 + 6 - 4;
            img = SpriteCache.getImage(35);
            // Image 35 is split into two 29-pixel halves drawn 64 pixels apart. That leaves room
            // between them for the 32-pixel frame of image 30 at x + 34.
            int x = (Canvas.logicalWidth - img.getWidth() - 36) >> 1;
            canvas.drawRegion(img, 0, 0, 29, img.getHeight(), x, y);
            canvas.drawRegion(img, 29, 0, 29, img.getHeight(), x + 36 + 28, y);
            img = SpriteCache.getImage(30);
            canvas.drawFrame(img, GameView.menuFrame, 32, img.getHeight(), x + 32 + 2, y);
        } else {

            Bitmap img = SpriteCache.getImage(74);
            bh = img.getWidth();
            canvas.drawFrame(img, 1, bh >> 1, img.getHeight(), (Canvas.logicalWidth - (bh >> 1)) >> 1, 4 | 8);
        }
    }

    /**
     * Sets the sequence of one track, or with a negative id advances all tracks by one step.
     */
    public static void updateTrack(int id, int dir) {
        if (id >= 0) {
            // Setting the sequence a track already plays does nothing, so repeated calls do not
            // restart it. A different sequence starts from frame 0.
            if (trackIds[id] != dir) {
                // The id is stored after a byte cast, so only values from -128 to 127 keep their
                // value.
                trackIds[id] = (byte) dir;
                trackFrames[id] = 0;
            }
            return;
        }

        // Called with a negative id, every track advances one tick. The frame counter is shifted
        // right by one when indexing, so each sequence entry lasts two ticks: an 8-entry sequence
        // plays over frames 0 to 15.
        for (int n = trackFrames.length - 1; n >= 0; n--) {
            trackFrames[n]++;
            // A track wraps to frame 0 at twice the length of sequence 0 or when its next entry is
            // the 99 end marker. This bounds every sequence to the length of sequence 0.
            if (trackFrames[n] >= GameView.trackSequences[0].length << 1
                    || GameView.trackSequences[trackIds[n]][trackFrames[n] >> 1] == 99) {
                trackFrames[n] = 0;
                // On wrap, a track whose index equals an active slot minus 52 switches to sequence
                // 6. For example, an activeSlots[0] of 55 moves track 3.
                if (n == GameView.activeSlots[0] - 52 || n == GameView.activeSlots[1] - 52) {
                    trackIds[n] = 6;
                }
            }
            // Any sequence id at or above the number of sequences is reset to 0 for the following
            // ticks.
            if (trackIds[n] >= GameView.trackSequences.length) {
                trackIds[n] = 0;
            }
        }
    }

    /**
     * Fills slots 0 to 8 of the four arrays from the current canvas size, so each array needs at
     * least nine entries. Slots 3, 6 and 8 share one place, and slots 4 and 5 share another. The
     * sound table is loaded first on every call.
     */
    public static void layoutBoardButtons(int[] offsetsX, int[] offsetsY,
                                          int[] sizesW, int[] sizesH) {
        loadSoundTable();
        int height = Canvas.height;
        int width = Canvas.width;

        offsetsX[0] = 67;
        // Positions follow the bottom and right edges. On a 480-high canvas, slot 0 sits at y 413
        // and slot 1 at y 380.
        offsetsY[0] = height - 100 + 15 + 18;
        sizesH[0] = 130;
        sizesW[0] = 130;
        offsetsX[1] = width - 51 + 9;
        offsetsY[1] = height - 143 + 15 + 28;
        sizesW[1] = 37;
        sizesH[1] = 47;
        offsetsX[2] = width - 146 + 31;
        offsetsY[2] = height - 68 + 15 + 16;
        sizesW[2] = 37;
        sizesH[2] = 43;
        offsetsX[3] = width - 260 + 65;
        offsetsY[3] = offsetsY[2];
        sizesW[3] = 37;
        sizesH[3] = 43;
        offsetsX[8] = offsetsX[6] = offsetsX[3];
        offsetsY[8] = offsetsY[6] = offsetsY[3];
        sizesW[8] = sizesW[6] = sizesW[3];
        sizesH[6] = 43;
        sizesH[8] = 43;
        offsetsX[4] = width - 39;
        offsetsY[4] = 25;
        sizesH[4] = 60;
        sizesW[4] = 60;
        offsetsX[5] = offsetsX[4];
        offsetsY[5] = offsetsY[4];
        sizesW[5] = 60;
        sizesH[5] = sizesH[4];
        // Slot 7 is centred on the canvas and sized width by width, whatever the height.
        offsetsX[7] = width / 2;
        offsetsY[7] = height / 2;
        sizesH[7] = width;
        sizesW[7] = width;
    }

    public static void loadSoundTable() {
        BatchRenderer.loadTable(new int[]{12, 14, 7, 17, 10, 8, 16, 10});
    }

    /**
     * Draws a frame of 24x24 tiles: corners, edges and a filled middle.
     *
     * @param imageId     image holding the nine tiles
     * @param tx          left
     * @param ty          top
     * @param totalWidth  width in tiles
     * @param totalHeight height in tiles
     */
    public static void drawBoardFrame(int imageId, int tx, int ty, int totalWidth, int totalHeight) {
        Bitmap img = SpriteCache.getImage(imageId);
        // A missing image draws nothing and leaves the canvas scale and flags untouched.
        if (img == null) {
            return;
        }
        int deltaX, deltaY, sx, sy;

        // A frame totalWidth tiles wide puts its right column at tx + (totalWidth - 1) * 24. For 5
        // tiles that is tx + 96, with edge and middle tiles at tx + 24, 48 and 72.
        deltaX = totalWidth - 1;
        deltaY = totalHeight - 1;
        sx = tx + deltaX * 24;
        sy = ty + deltaY * 24;
        // Tiles are drawn with scaleX and scaleY of 1.1 while still stepped 24 pixels apart. Both
        // scales remain 1.1 after the call returns.
        canvas.scaleX = 1.1F;
        canvas.scaleY = 1.1F;
        canvas.flags |= 0x1000;
        // Tiles are numbered row by row in a 3x3 grid. 0, 2, 6 and 8 are the corners, 1 and 7 the
        // top and bottom edges, 3 and 5 the left and right edges, and 4 the middle.
        canvas.drawFrameTransformed(img, 0, 24, 24, tx, ty, 0);
        canvas.drawFrameTransformed(img, 2, 24, 24, sx, ty, 0);
        canvas.drawFrameTransformed(img, 6, 24, 24, tx, sy, 0);
        canvas.drawFrameTransformed(img, 8, 24, 24, sx, sy, 0);
        // With a width or height of 1 or 2, the edge and middle loops draw nothing and only
        // corners appear. At 1, the two corners on that axis land on the same spot.
        for (int i = 1, j = tx + 24; i < deltaX; i++, j += 24) {
            canvas.drawFrameTransformed(img, 1, 24, 24, j, ty, 0);
            canvas.drawFrameTransformed(img, 7, 24, 24, j, sy, 0);
        }
        for (int i = 1, j = ty + 24; i < deltaY; i++, j += 24) {
            canvas.drawFrameTransformed(img, 3, 24, 24, tx, j, 0);
            canvas.drawFrameTransformed(img, 5, 24, 24, sx, j, 0);
        }
        for (int k = 1, y = ty + 24; k < deltaY; k++, y += 24) {
            for (int i = 1, x = tx + 24; i < deltaX; i++, x += 24) {
                canvas.drawFrameTransformed(img, 4, 24, 24, x, y, 0);
            }
        }
        // Flags end as 0 rather than their value before the call, so any bits the caller had set
        // are cleared too.
        canvas.flags = 0;
    }
}
