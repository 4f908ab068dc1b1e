package game.render;

import android.app.ProgressDialog;
import android.content.Context;
import android.opengl.GLSurfaceView;

import config.GameConfig;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;

import java.util.Random;

import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;
import engine.FrameTimer;
import engine.Painter;
import engine.SoundPlayer;
import android.media.AudioManager;
import android.media.SoundPool;
import android.telephony.TelephonyManager;
import java.util.HashMap;
import javax.microedition.khronos.opengles.GL10;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import javax.microedition.khronos.egl.EGLConfig;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Renderer for the GL surface. Most game state lives in static fields, so every instance shares
 * it, and the constructor sets only instance fields and appContext directly.
 * Board squares are indexed row * 8 + column, with rows 0..3 and columns 0..7, so a square's row
 * is index >> 3 and its column is index & 7. Cell values are -1 for empty, 0..6 for one side,
 * 10..16 for the other, and 17 for a face-down square.
 * Renderer that drives the game. The engine objects are static fields, so every instance shares
 * the same canvas, sound player, input and image cache.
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
    public static Context appContext;
    public static int dealChance;
    public static GameConfig assetConfig = new GameConfig();
    public static DrawState screenTransition = new DrawState();
    public static MessageBox messageBox = new MessageBox();
    public static boolean initialized = false;
    public static boolean frozen = false;
    public static boolean debugMode = false;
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
    public static FrameTimer frameTimer = new FrameTimer();
    /**
     * 圖像緩存量
     */
    public static ImageCache imageBank = new ImageCache();
    public static MessageBox dialogBox = new MessageBox();
    /**
     * 字型類
     * Static fields initialise in textual order, so canvas is already built when it is handed to
     * Painter here; moving this line above canvas would pass null.
     */
    public static Painter painter = new Painter(GameRenderer.canvas);
    public static String[] labelTexts = new String[90];
    public static int menuScreen = 1;
    public static int gameScreen = 8;
    public static int[] topScores = new int[5];
    public static int storyTotal = 0;
    public static int roundsWon = 0;
    public static int roundsLost = 0;
    public static int roundsDrawn = 0;
    public static int comboCount = 0;
    public static int matchWinner = 0;
    public static byte aiOpponent = 1;
    // 脚本队列
    public static int scriptPos = 0;
    public static byte scriptStepActive = 0;
    /**
     * Shared by every renderer. chooseMove writes each animation script into these two arrays.
     */
    public static byte[] scriptOps = new byte[50];
    public static int[] scriptArgs = new int[50];
    public static int scriptStepValue = -1;
    public static int cursorStepDelay = -1;
    /**
     * Shared by every instance. computeMoveOffsets fills slots 0..11 with a rise-and-fall profile
     * and leaves slots 12..15 at -999.
     * Vertical offsets for the flying piece, indexed by clearPhase - 5. It holds 16 entries, so
     * clearPhase must stay below 21 while pieces fly.
     */
    public static int[] hopOffsets = new int[16];
    public static int effectKind = 0;
    public static int comboTotal = 0;
    /**
     * Combo digit shown on screen. It counts up toward comboTotal - 1 and is reset to 0 when the
     * combo display ends.
     */
    public static byte comboDigit = 0;
    public static int comboDisplayFrames = 0;
    public static int[] actionCounts = {0, 0};
    /**
     * Slide distance of the turn banner, in pixels. It moves by 16 per frame while the banner
     * slides in or out.
     */
    public static int scrollOffset = 0;
    /**
     * Turn banner state: 0 hidden, 1 sliding in, 2..9 held in place, 10 sliding out.
     */
    public static byte scrollState = 0;
    public static byte saveMissing = 0;
    /**
     * Indexed by GameView.turnSide: one x position per side.
     * These are the message-box x positions, indexed by active side.
     */
    public static int[] bubbleXs = {8, 50};
    public static int bubbleWidth = 360;
    public static int bubbleHeight = 112;
    public static int bubbleTickLimit = 2000;
    /**
     * Number of menu items drawn. It also sets the menu frame height.
     */
    public static int menuItemCount = 5;
    /**
     * Index of the highlighted menu item.
     */
    public static int selectedMenuItem = 0;
    public static String siteUrl = "http://android.site.example";
    public static short endingScrollX = -1;
    // Source column and row (in 10px cells) of the three glyphs drawn per entry
    /**
     * Five rows, each its own array, so changing one slot leaves the others unchanged.
     * Five rows of three slots each, edited in case 3000. nameGlyphCols holds letterCol and nameGlyphRows holds letterRow for
     * the same slot, and newRecordRow picks the row.
     */
    public static byte[][] nameGlyphCols = {{10, 0, 6}, {10, 0, 6}, {10, 0, 6}, {10, 0, 6}, {10, 0, 6}};
    public static byte[][] nameGlyphRows = {{1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}};
    public static final String[] pauseMenuLabels = {"繼續遊戲", "查看吃棋", "操作說明", "音樂", "回到標題"};
    /**
     * 按鈕位置
     * X offsets for the ring slots, one row per rotation phase 0 to 2 of ringPhase. The draw
     * loop reads entries 0 to 8 of a row.
     */
    public static short[][] ringSlotXs = {{170, 240, 100, 296, 46, 326, 14, 326, 14, 296, 46, 240, 100, 170},
            {194, 262, 124, 310, 62, 330, 20, 320, 10, 280, 32, 220, 78, 146},
            {218, 280, 148, 330, 80, 330, 30, 320, 10, 262, 22, 196, 60, 124}};
    public static final short[] cardCenterXs = {120, 360};
    /**
     * One entry per track. updateTrack sizes its loop from trackFrames.length, so trackIds needs
     * at least that length.
     * Indexed by a player slot minus 52, so the slots in GameView.sideCodes must lie in 52..65.
     */
    public static int[] trackFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] trackIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static long lastOverlayRefresh = 0L;
    public int selectedIndex;
    public String[] creditLines;
    public int touchX;
    public int targetCount;
    public int planResult;
    public int flipStrategy;
    /**
     * 遊戲主線程
     */
    public GameHelper game;
    /**
     * 遊戲資料載入處理中的畫面顯示
     */
    public ProgressDialog progressDialog;
    /**
     * -1 means no action has been chosen. 0, 1 and 2 are set by selectPiece.
     */
    public int actionType;
    public int pointerY;
    public int aiLevel;
    public int captureChancePercent;
    public int randomMovePercent;
    public int skipPlanPercent;
    public ShanghaiChessLite activity;
    /**
     * Uses the codes handled by setScreenState.
     */
    public int state = 1;
    public FrameCallback handler = new FrameCallback(this);
    public boolean timerStarted = false;
    public byte musicVolume = 3;
    public int pendingScreen = -1;
    /**
     * Sub-state of screen 70.
     */
    public int settingsStep = 0;
    public boolean savedSoundOn = false;
    public int savedLocale = 0;
    public int savedVolume = 0;
    /**
     * Volume knob offset in pixels, 0..231.
     */
    public int volumeKnobX = 0;
    /**
     * Divisor mapping the slider offset to a stream volume. It must be nonzero whenever the slider
     * is touched.
     */
    public int volumeStep = 0;
    public float[] scale = {1.0F, 1.0F};
    /**
     * On screen 70, the width in pixels of the closing highlight, 0..109.
     */
    public int highlightWidth = 0;
    /**
     * Sub-state of screen 999.
     */
    public int surfaceHeight = 0;
    public int dragOffsetX = 0;
    public int touchDownX = 0;
    public int dragMoved = 0;
    public int marginY = 0;
    public float zoom = 1.0F;
    public int maxScrollLine = 0;
    public int scrollLine = 0;
    public Random rnd = new Random();
    public int moveCounter = 0;
    /**
     * Defaults used until the "cfg" record is read. Index 0 is the sound switch and index 2 the
     * musicVolume.
     * This array doubles as the settings record written by saveSettings.
     * Entries 3 and 4 are the one-time unlock flags checked in phase 30.
     */
    public byte[] options = {1, 0, 3, 0, 0};
    public GameView gameView = new GameView();
    public boolean initDone = false;
    public boolean soundOn = true;
    public boolean menuOpen = false;
    /**
     * Read together by index with dirY, the four steps are (0,-1), (0,1), (-1,0) and (1,0).
     * The two arrays are read in pairs: dirY holds the row step and dirX the column step.
     * Index 0 is row -1, 1 is row +1, 2 is column -1, 3 is column +1.
     * Direction tables indexed alike: 0 = row - 1, 1 = row + 1, 2 = col - 1, 3 = col + 1.
     * dirX and dirY pair up by index as the column and row steps of one direction.
     */
    public int[] dirX = {0, 0, -1, 1};
    public int[] dirY = {-1, 1, 0, 0};
    // Per-cell pixel nudges applied to board positions
    // 每个格子的绘制偏移
    /**
     * 32 entries in four rows of eight. offsetY holds one y value per row: -4, 2, 5 and 6.
     * One entry per square. offsetY is constant across each row of 8, while the spread of offsetX
     * grows from row to row.
     * Four groups of eight offsets. offsetY holds one value per group: -4, 2, 5 and 6.
     * Four groups of eight entries. Each group shares one offsetY value, and its offsetX spread
     * widens group by group.
     * These are per-slot nudges for the 32 board slots, eight per row. offsetY is constant within
     * each row.
     * Per-cell pixel nudges for a 4x8 grid, indexed by row * 8 + col (32 entries). The Y table is
     * constant within each row: -4, 2, 5, 6.
     */
    public final byte[] offsetX = {-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15,
            21, -29, -23, -17, -6, 3, 13, 23, 31};
    /**
     * One y nudge per board row of 8 cells, matching the 32 entries of offsetX.
     * 32 entries, one per cell and eight per row: -4, 2, 5 and 6 row by row.
     */
    public final byte[] offsetY = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6};
    public int pathStep = 0;
    public int logoStep;
    public MenuController logoFader;
    public boolean titleMenu;
    /**
     * Current screen id. update() and render() branch on it.
     */
    public int scoreX;
    /**
     * Phases run 0, 10, 15, 20, 30, then 40 or 50 or 80, and finally 100.
     */
    public int endScreenStep;
    public int stagesReached;
    public byte battleWon;
    public int cursorX;
    public int pageTimer;
    public int listScrollRow;
    public int playerCharId;
    public int sparkleTimer;
    public byte[] scrollSpriteFrames;
    public final short[] scrollSpriteX;
    public final short[] scrollSpriteY;
    public byte[] fallSpriteFrames;
    public short[] fallSpriteX;
    public short[] fallSpriteY;
    public int recordState;
    public int newRecordRow;
    public byte letterCol;
    public byte letterRow;
    public int letterSlot;
    public short[] recordRowOffsetX;
    public short[] recordRowOffsetY;
    public int keyRepeatDelay;
    public float backButtonScale;
    public int pressedButton;
    public int skipRequested;
    public int lastPressedItem;
    public boolean itemConfirmed;
    public boolean pressed;
    public float pressScale;
    public int dialogChoice;
    public boolean dialogAnswered;
    public int swipeDistance;
    public int panelOpenStep;
    public byte[] slotOrder;
    public byte[] zigzagOrder;
    public byte ringPhase;
    public byte ringSpin;
    public int pressCountdown;
    public boolean menuIconPressed;
    public int menuIconTimer;
    public boolean endChainPressed;
    public int versusChoice;
    public int[] dealArrived;
    public boolean comboSettling;
    public int[] hiddenCells;
    public int aiFromCell;
    public int aiToCell;
    public byte[][] enemyTargets;
    public byte[][] ownTargets;
    public byte[] ownPieceCells;
    public byte[] enemyPieceCells;
    /**
     * 64 slots, four per source in ownPieceCells, holding a target cell or -1.
     */
    public byte[] ownSlotTargets;
    public byte[] enemySlotTargets;
    public byte[] ownSlotIds;
    public byte[][] ownTargetScores;
    public byte[] ownSlotScores;
    public byte[] boardSnapshot;
    public int[] blankDistances;
    public int slotMapBuilt;
    public byte[] cellPieceSlots;
    public byte[] pieceMoveCounts;
    public byte[] pairFromCells;
    public byte[] pairStepCells;
    public int routeStep;
    public int routeFrom;
    public int routeRetries;
    public int routeIndex;
    public byte hiddenPiecesGone;
    public byte useMoveCheck;
    public int[][] searchMask;
    public byte[] hintPieces;
    public int searchPathLength;
    public int bestPathGain;
    public byte hintStep;
    public final byte[] pathLengthLimits;
    public byte[] rankDone;
    public byte[] captured;
    public int[] distanceGrid;
    public int[][] searchPaths;
    public int[][] searchPathGains;
    public int[][] planCells;
    public int[][] planGains;
    public int[][] planRisks;
    public int[][] enemyPathCells;
    public int[][] enemyPathGains;
    public byte[] planStepOrder;
    public byte[] bestPlanStep;
    public byte[] enemyPathEnd;
    public int[] targetBuffer;
    public int[] targetOccupants;
    public int lastMoveFrom;
    public int lastMoveTo;
    public int lastMoveFromPiece;
    public int lastMoveToPiece;
    public byte lastMoveTimer;
    public byte[] pieceTypeCounts;
    public int[] flightImageIds;
    public int flyingPieceSrcX;
    public int flyingPieceSrcY;
    public int movingPiece;
    public int flightStepPixels;
    public int driftSpeedX;
    public int driftSpeedY;
    public int driftRemainderX;
    public int driftRemainderY;
    public byte hiddenLayoutDealt;
    public byte[] hiddenLayout;
    public int[] flashCounts;
    public final byte[] shakeX;
    public final byte[] shakeY;
    public byte shakeIndex;
    public byte shakeTimer;
    public byte[] barLengths;
    public byte newWinIconIndex;
    public byte barState;
    public byte stageBackgroundId;
    public short stageIntroFrame;
    public int bannerFrame;
    public int pendingBonus;
    public byte slideFromCell;
    public int shakeOffsetX;
    public int shakeOffsetY;
    public int exitDelay;
    public short effectTimer;
    public int[] effectSortY;
    public int[] effectDrawOrder;
    public byte goldCellCount;
    public byte closingEffectFrame;
    public final byte[] blinkFrames;
    public byte blinkIndex;
    public final byte[] layerOrder;
    public byte[] currentLayerOrder;
    public int prologueBackgroundId;
    public int[] prologueSpriteX;
    public int[] prologueCharIds;
    public final int[] menuItemIds;
    /**
     * The y of the credits text. It drops by 4 each frame, and by 4 more while a key is held.
     */
    public int creditsScrollY;
    public int creditsStage;
    public int creditsLineCount;
    public byte hintDelay;
    public byte cursorBobPhase;
    public int dialogX;
    public int dialogY;
    public byte driftOffsetX;
    public byte driftOffsetY;
    public int cursorIdleFrames;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogLineHeight;
    public boolean overlayBlocked;
    public boolean lowFpsLatched;
    public int lowFpsTicks;

    /**
     * Gives every instance field its start value, then starts the app.
     */
    public GameRenderer(ShanghaiChessLite activity) {
        logoStep = 0;
        logoFader = null;
        titleMenu = true;
        scoreX = 0;
        endScreenStep = 0;
        stagesReached = -1;
        battleWon = 0;
        cursorX = 0;
        pageTimer = 0;
        listScrollRow = 0;
        playerCharId = 0;
        sparkleTimer = 0;
        scrollSpriteFrames = new byte[]{0, 2, 4};
        scrollSpriteX = new short[]{0, 60, 140};
        scrollSpriteY = new short[]{70, 40, 95};
        fallSpriteFrames = new byte[]{0, 2, 4, 0};
        fallSpriteX = new short[]{20, 60, 100, 140};
        fallSpriteY = new short[]{0, 60, 20, 80};
        recordState = 0;
        newRecordRow = -1;
        letterCol = 0;
        letterRow = 0;
        letterSlot = 0;
        recordRowOffsetX = new short[5];
        recordRowOffsetY = new short[5];
        keyRepeatDelay = 3;
        backButtonScale = 1.0F;
        pressedButton = -1;
        skipRequested = 0;
        lastPressedItem = 0;
        itemConfirmed = false;
        pressed = false;
        pressScale = 1.0F;
        dialogChoice = -1;
        dialogAnswered = false;
        swipeDistance = 0;
        panelOpenStep = 0;
        slotOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        // Takes slots alternately from both ends: 0, 1, then 13, 2, 12 and so on, ending at 7.
        zigzagOrder = new byte[]{0, 1, 13, 2, 12, 3, 11, 4, 10, 5, 9, 6, 8, 7};
        ringPhase = 0;
        ringSpin = 0;
        pressCountdown = 0;
        menuIconPressed = false;
        menuIconTimer = 0;
        endChainPressed = false;
        versusChoice = 0;
        dealArrived = new int[4];
        comboSettling = false;
        hiddenCells = new int[32];
        aiFromCell = 0;
        aiToCell = 0;
        enemyTargets = new byte[16][4];
        ownTargets = new byte[16][4];
        ownPieceCells = new byte[16];
        enemyPieceCells = new byte[16];
        ownSlotTargets = new byte[64];
        enemySlotTargets = new byte[64];
        ownSlotIds = new byte[64];
        ownTargetScores = new byte[16][4];
        ownSlotScores = new byte[64];
        boardSnapshot = new byte[32];
        blankDistances = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        slotMapBuilt = 0;
        cellPieceSlots = new byte[32];
        pieceMoveCounts = new byte[16];
        pairFromCells = new byte[256];
        pairStepCells = new byte[256];
        routeStep = -1;
        routeFrom = -1;
        routeRetries = 0;
        routeIndex = 0;
        hiddenPiecesGone = 0;
        useMoveCheck = 0;
        searchMask = new int[6][10];
        hintPieces = new byte[32];
        searchPathLength = 0;
        bestPathGain = 0;
        hintStep = 0;
        pathLengthLimits = new byte[]{7, 17, 10, 12, 14, 16, 12};
        rankDone = new byte[]{0, 0, 0, 0, 0, 0, 0};
        captured = new byte[32];
        distanceGrid = new int[32];
        searchPaths = new int[2][18];
        searchPathGains = new int[2][18];
        planCells = new int[1][18];
        planGains = new int[1][18];
        planRisks = new int[1][18];
        enemyPathCells = new int[1][18];
        enemyPathGains = new int[1][18];
        planStepOrder = new byte[18];
        bestPlanStep = new byte[2];
        enemyPathEnd = new byte[2];
        targetBuffer = new int[10];
        targetOccupants = new int[32];
        lastMoveFrom = -1;
        lastMoveTo = -1;
        lastMoveFromPiece = -1;
        lastMoveToPiece = -1;
        lastMoveTimer = 0;
        pieceTypeCounts = new byte[]{0, 0, 0, 0, 0, 0, 0};
        flightImageIds = new int[]{21, 25, 21, 25};
        flyingPieceSrcX = 0;
        flyingPieceSrcY = 0;
        movingPiece = 0;
        flightStepPixels = 0;
        driftSpeedX = 0;
        driftSpeedY = 0;
        driftRemainderX = 0;
        driftRemainderY = 0;
        hiddenLayoutDealt = 0;
        hiddenLayout = new byte[32];
        flashCounts = new int[]{0, 0};
        // Read as pairs with shakeY, the five steps are (0,0), (-4,-4), (4,4), (-4,4) and (4,-4).
        // Step 0 means no shift.
        shakeX = new byte[]{0, -4, 4, -4, 4};
        shakeY = new byte[]{0, -4, 4, 4, -4};
        shakeIndex = 0;
        shakeTimer = 0;
        barLengths = new byte[]{110, 110};
        newWinIconIndex = 1;
        barState = 0;
        stageBackgroundId = 56;
        stageIntroFrame = 0;
        bannerFrame = 0;
        pendingBonus = 0;
        slideFromCell = -1;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        effectTimer = 0;
        effectSortY = new int[16];
        effectDrawOrder = new int[16];
        goldCellCount = 0;
        closingEffectFrame = 0;
        // Frames rise from 106 to 108 and fall back, so one blink plays forward and then in
        // reverse.
        blinkFrames = new byte[]{106, 107, 108, 107, 106};
        blinkIndex = 0;
        layerOrder = new byte[]{7, 5, 6, 3, 1, 0, 2, 4};
        // A separate array with the same starting values as layerOrder, so changing it leaves
        // layerOrder intact.
        currentLayerOrder = new byte[]{7, 5, 6, 3, 1, 0, 2, 4};
        prologueBackgroundId = 56;
        prologueSpriteX = new int[]{0, 0};
        prologueCharIds = new int[]{1, 2};
        menuItemIds = new int[]{20, 21, 22, 23, 24, 25};
        creditsScrollY = Canvas.fontSize;
        creditsStage = 0;
        creditsLineCount = -1;
        hintDelay = 0;
        cursorBobPhase = 0;
        dialogX = 0;
        dialogY = 0;
        driftOffsetX = 0;
        driftOffsetY = 0;
        cursorIdleFrames = 0;
        dialogWidth = 0;
        dialogHeight = 0;
        dialogLineHeight = 48;
        overlayBlocked = false;
        lowFpsLatched = false;
        lowFpsTicks = 0;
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
        for (int i = 0; i < GameView.comboCount; i++) {
            // Piece codes 10 and above share the score and damage entries of the code minus 10, so
            // code 12 uses index 2.
            if ((n = GameView.chainPieces[i]) >= 10)
                n -= 10;
            GameView.scores[GameView.turnSide] += GameView.pointTable[n];
            // For players 0 and 1, turnSide ^ 1 picks the other side. Damage goes to that
            // side, while the score goes to the current player.
            GameView.lifePoints[GameView.turnSide ^ 1] -= GameView.damageTable[n];
        }

        // The sum may pass below 0 inside the loop, but once the loop ends life points are never
        // below 0.
        if (GameView.lifePoints[GameView.turnSide ^ 1] < 0)
            GameView.lifePoints[GameView.turnSide ^ 1] = 0;
        // The chain bonus starts at two pieces: 2 pieces give 20, 3 give 30 and 5 give 50.
        if (GameView.comboCount > 1) {
            GameView.scores[GameView.turnSide] += 20 + ((GameView.comboCount - 2) * 10);
        }
    }

    public static int hasCaptureLeft() {
        int buttonNo = 0;
        // Entries whose target is -1 are cleared in moveMarks itself, so the call changes shared
        // state as well as counting.
        for (int i = 0; i < 32; i++) {
            if (GameView.cellPieces[i] == -1)
                GameView.moveMarks[i] = 0;
        }

        for (int i = 0; i < 32; i++) {
            if (GameView.moveMarks[i] != 0)
                buttonNo++;
        }

        // Returns 1 only when more than one move remains, and 0 for none or exactly one.
        return buttonNo > 1 ? 1 : 0;
    }

    public static void drawMenuButtons() {
        int bh;
        if (GameView.menuMode == 0) {

            Bitmap img = ImageCache.loadImage(74);
            bh = img.getWidth();
            // Image 74 holds two frames side by side, so half its width is one frame, centred on
            // width. Menu mode 0 draws frame 0, and any other mode draws frame 1.
            canvas.drawFrame(img, 0, bh >> 1, img.getHeight(), (Canvas.width - (bh >> 1)) >> 1, 4);

            // Starts 6 pixels below the bottom of the title image.
            int y = img.getHeight() + 4 + 6 - 4;
            img = ImageCache.loadImage(35);
            // Image 35 is split into two 29-pixel halves drawn 64 pixels apart. That leaves room
            // between them for the 32-pixel frame of image 30 at x + 34.
            int x = (Canvas.width - img.getWidth() - 36) >> 1;
            canvas.drawRegion(img, 0, 0, 29, img.getHeight(), x, y);
            canvas.drawRegion(img, 29, 0, 29, img.getHeight(), x + 36 + 28, y);
            img = ImageCache.loadImage(30);
            canvas.drawFrame(img, GameView.menuFrame, 32, img.getHeight(), x + 32 + 2, y);
        } else {

            Bitmap img = ImageCache.loadImage(74);
            bh = img.getWidth();
            canvas.drawFrame(img, 1, bh >> 1, img.getHeight(), (Canvas.width - (bh >> 1)) >> 1, 4 | 8);
        }
    }

    /**
     * Sets the sequence of one track, or with a negative id advances all tracks by one step.
     */
    public static void updateTrack(int id, int sequenceId) {
        if (id >= 0) {
            // Setting the sequence a track already plays does nothing, so repeated calls do not
            // restart it. A different sequence starts from frame 0.
            if (trackIds[id] != sequenceId) {
                // The id is stored after a byte cast, so only values from -128 to 127 keep their
                // value.
                trackIds[id] = (byte) sequenceId;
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
            if (trackFrames[n] >= GameView.poseSequences[0].length << 1
                    || GameView.poseSequences[trackIds[n]][trackFrames[n] >> 1] == 99) {
                trackFrames[n] = 0;
                // On wrap, a track whose index equals an active slot minus 52 switches to sequence
                // 6. For example, a sideCodes[0] of 55 moves track 3.
                if (n == GameView.sideCodes[0] - 52 || n == GameView.sideCodes[1] - 52) {
                    trackIds[n] = 6;
                }
            }
            // Any sequence id at or above the number of sequences is reset to 0 for the following
            // ticks.
            if (trackIds[n] >= GameView.poseSequences.length) {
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
        setDefaultKeys();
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

    public static void setDefaultKeys() {
        BatchRenderer.setKeys(new int[]{12, 14, 7, 17, 10, 8, 16, 10});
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
        Bitmap img = ImageCache.loadImage(imageId);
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
        canvas.drawFrame(img, 0, 24, 24, tx, ty, 0);
        canvas.drawFrame(img, 2, 24, 24, sx, ty, 0);
        canvas.drawFrame(img, 6, 24, 24, tx, sy, 0);
        canvas.drawFrame(img, 8, 24, 24, sx, sy, 0);
        // With a width or height of 1 or 2, the edge and middle loops draw nothing and only
        // corners appear. At 1, the two corners on that axis land on the same spot.
        for (int i = 1, j = tx + 24; i < deltaX; i++, j += 24) {
            canvas.drawFrame(img, 1, 24, 24, j, ty, 0);
            canvas.drawFrame(img, 7, 24, 24, j, sy, 0);
        }
        for (int i = 1, j = ty + 24; i < deltaY; i++, j += 24) {
            canvas.drawFrame(img, 3, 24, 24, tx, j, 0);
            canvas.drawFrame(img, 5, 24, 24, sx, j, 0);
        }
        for (int k = 1, y = ty + 24; k < deltaY; k++, y += 24) {
            for (int i = 1, x = tx + 24; i < deltaX; i++, x += 24) {
                canvas.drawFrame(img, 4, 24, 24, x, y, 0);
            }
        }
        // Flags end as 0 rather than their value before the call, so any bits the caller had set
        // are cleared too.
        canvas.flags = 0;
    }

    // Shuffles the array in place by drawing the remaining entries in random order.
    public final void shuffle(int[] values) {
        int length = values.length;
        int[] pool = new int[length];
        for (int i = 0; i < length; i++) {
            pool[i] = values[i];
        }
        int remaining = length;
        for (int i = 0; i < length; i++) {
            int last = length - 1;
            if (i < last) {
                int pick = randomIndex(remaining);
                if (pick >= remaining) {
                    pick = 0;
                }
                values[i] = pool[pick];
                if (pick < --remaining) {
                    int next;
                    for (; pick < remaining; pick = next) {
                        next = pick + 1;
                        pool[pick] = pool[next];
                    }
                }
            } else {
                values[last] = pool[0];
            }
        }
    }

    // Non-negative random number below the given bound.
    public final int randomIndex(int bound) {
        // Masking the sign bit keeps the result non-negative. bound must be positive, since 0
        // makes % throw ArithmeticException.
        return (this.rnd.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * This fully resets a match: caches, the shared static tallies, message box, board, and the
     * layout copied back from layerOrder. It ends at choice 0 so updateGameFlow starts over.
     */
    public final void resetMatch() {
        ImageCache.clearAllImages();
        ImageCache.clearAllChars();
        this.firstInit();
        GameView.storyStage = 0;
        int[] scores = GameView.scores;
        scores[0] = 0;
        scores[1] = 0;
        byte[] saveFlags = GameView.saveFlags;
        saveFlags[0] = 0;
        saveFlags[1] = 0;
        saveFlags[2] = 0;
        int[] roundWins = GameView.roundWins;
        roundWins[0] = 0;
        roundWins[1] = 0;
        storyTotal = 0;
        roundsWon = 0;
        roundsLost = 0;
        roundsDrawn = 0;
        comboCount = 0;
        GameView.phaseTimer = 0;
        GameView.plainMovesLeft = 50;
        GameView.finishedCount = 0;
        this.pathStep = 0;
        GameRenderer.dialogBox.recycle();
        GameRenderer.dialogBox.readPos = 0;
        GameRenderer.dialogBox.stopPos = 0;
        this.battleWon = 0;
        this.resetBoard();
        this.resetGame();
        this.ringPhase = 0;
        // The copy goes element by element, so later edits to currentLayerOrder leave layerOrder
        // intact. currentLayerOrder must be at least as long.
        for (int i = 0; i < this.layerOrder.length; i++) {
            this.currentLayerOrder[i] = this.layerOrder[i];
        }
        GameView.phase = 0;
        this.scoreX = 80;
        this.cursorX = 0;
        this.moveCounter = 0;
    }

    /**
     * The "cfg" record holds byte 0 for the soundOn flag (1 or 0), byte 1 for GameConfig.locale cut
     * to a byte, and byte 2 for musicVolume. Bytes 3 and 4 keep their current values.
     */
    public final void saveSettings() {
        final int length = this.options.length;
        BatchRenderer.open("cfg");
        if (this.soundOn) {
            this.options[0] = 1;
        } else {
            this.options[0] = 0;
        }
        this.options[1] = (byte) GameConfig.locale;
        this.options[2] = this.musicVolume;
        BatchRenderer.write(this.options.length, this.options);
    }

    /**
     * State codes are 0 for paused, 2 for running and 3 for stopped. Music resumes only when
     * moving from 0 straight to 2 with sound enabled. Play errors are swallowed so that input
     * still resumes.
     */
    public final void setScreenState(final int state) {
        final int oldState = this.state;
        this.state = state;
        if (state == 3) {
            System.out.println("stop");
        } else if (oldState != 2 & state == 2) {
            System.out.println("running all");
            if (oldState == 0 && GameRenderer.soundPlayer.enabled) {
                GameRenderer.soundPlayer.paused = false;
                try {
                    GameRenderer.soundPlayer.play(GameRenderer.soundPlayer.currentTrack, GameRenderer.soundPlayer.looping, true);
                } catch (Exception ex) {
                }
            }
            GameRenderer.keyInput.resume();
        } else if (state == 0) {
            System.out.println("pause all");
            if (GameRenderer.soundPlayer.enabled) {
                GameRenderer.soundPlayer.paused = true;
                GameRenderer.soundPlayer.pause();
            }
        }
    }

    /**
     * This is the per-frame state machine on choice. 0 waits for paused, then goes 10 -> 18 -> 20
     * for play. 55 leads to the 1000 result screen, 90 waits for the painter to stop, and 9999
     * waits for updateStateMachine. debugMode freezes it entirely.
     * 9999 then goes to the 3000 high-score table, which leads back to the title.
     */
    public final void updateGameFlow() {
        if (debugMode) {
            return;
        }
        if (this.moveCounter == 0) {
            this.firstInit();
            if (this.initDone) {
                this.openMenu(menuScreen, true);
                this.moveCounter = 10;
            }
        } else if (this.moveCounter == 10) {
            if (!this.menuOpen) {
                this.moveCounter = 18;
            }
        } else if (this.moveCounter == 18) {
            this.moveCounter = 20;
        } else if (this.moveCounter == 20) {
            // All play phases are skipped while finished is set. GameView.phase selects the stage
            // within play.
            if (!this.menuOpen) {
                // When the message box finishes in phase 0, phaseTimer jumps to 50 if still below
                // it, and otherwise to 100. The increment at the end of phase 0 means the value 50
                // is seen on exactly one frame, which shows the intro text.
                if (GameView.phase == 0) {
                    if (MessageBox.isDone()) {
                        if (GameView.phaseTimer < 50) {
                            GameView.phaseTimer = 50;
                        } else {
                            GameView.phaseTimer = 100;
                        }
                    }
                }
                // Reaching 100 with the box done starts the round: every one of the 14 cells gets
                // 9 and phase 2 begins.
                if (GameView.phase == 0 && GameView.phaseTimer >= 100 && MessageBox.isDone()) {
                    if (GameView.gameMode == 0) {
                        // sideCodes hold slot numbers offset by 52. Every use subtracts 52
                        // before indexing, and characterOrder and opponentOrder entries are 1-based.
                        GameView.sideCodes[0] = GameView.characterOrder[GameView.chosenCharacter] - 1 + 52;
                        GameView.sideCodes[1] = GameView.opponentOrder[GameView.sideCodes[0] - 52][GameView.storyStage] - 1 + 52;
                    }
                    GameView.scores[0] = (GameView.scores[1] = 0);
                    for (int i = 0; i < 14; ++i) {
                        this.updateTrack(i, 9);
                    }
                    this.resetGame();
                    GameView.phase = 2;
                    this.pressCountdown = 0;
                    this.versusChoice = 0;
                }
                if (GameView.phase == 0) {
                    if (GameView.phaseTimer == 50) {
                        // The text box is 7/8 of the screen wide and centred. Note that
                        // `Canvas.width - n >> 1` is (width - n) >> 1. For a 480x320 screen this
                        // gives x = 30, width 420, y = 212 and height 96.
                        final int n = Canvas.width - (Canvas.width >> 3);
                        GameRenderer.dialogBox.recycle();
                        GameRenderer.dialogBox.pauseCounter = 2;
                        GameRenderer.dialogBox.pauseLength = 2;
                        GameRenderer.dialogBox.setColorScheme(0);
                        GameRenderer.dialogBox.state = 6;
                        if (GameView.gameMode == 0) {
                            int n2 = GameView.sideCodes[1] - 52;
                            int i = 0;
                            // Find the column of the first slot's level in the second slot's row.
                            while (i < GameView.opponentOrder[0].length) {
                                if (GameView.opponentOrder[n2][i] == GameView.sideCodes[0] - 52 + 1) {
                                    n2 = i;
                                    i = GameView.opponentOrder[0].length;
                                }
                                ++i;
                            }
                            if (n2 >= GameView.stagePoses[0].length) {
                                n2 = 0;
                            }
                            int halfHeight = Canvas.height >> 1;
                            final String name = MessageBox.loadText(GameView.sideCodes[1] - 52 + 1);
                            GameRenderer.dialogBox.startText(GameView.extractBetween(n2, name), Canvas.width - n >> 1, halfHeight + 52, n,
                                    halfHeight - (Canvas.height >> 3) - 24, 0L, 2560);
                        }
                        final int stage = GameView.storyStage;
                        this.updateTrack(GameView.sideCodes[0] - 52, 9);
                        this.updateTrack(GameView.sideCodes[1] - 52, GameView.stagePoses[stage][GameView.sideCodes[1] - 52]);
                    }
                    GameView.phaseTimer++;
                }
                // The slide advances 2 per frame and returns to phase 0 once the offset passes 20.
                if (GameView.phase == 1 && (GameView.fighterSlide += 2) > 20) {
                    GameView.phaseTimer = 0;
                    GameView.phase = 0;
                }
                if (GameView.phase == 2) {
                    GameRenderer.soundPlayer.play(10, true, false);
                    this.layoutVersusButtons();
                }
                // The drop animation takes drawOrder four at a time from selectedIndex. Each entry
                // moves 32 px per frame toward columnStarts[entry % 8], snaps onto it, and gains 6
                // points exactly once, with dealArrived marking arrival.
                if (GameView.phase == 3) {
                    final int start = GameView.selectedIndex;
                    if (start < 32) {
                        for (int i = 0; i < 4; ++i) {
                            final int slot = GameView.drawOrder[i + start];
                            final int targetX = GameView.columnStarts[slot % 8];
                            if (this.dealArrived[i] == 0) {
                                if (GameView.slotX[slot] > targetX) {
                                    GameView.slotX[slot] -= 32;
                                    if (GameView.slotX[slot] <= targetX) {
                                        GameView.slotX[slot] = targetX;
                                        if (this.dealArrived[i] == 0) {
                                            GameView.slotY[slot] += 6;
                                        }
                                        this.dealArrived[i] = 1;
                                    }
                                }
                                if (GameView.slotX[slot] < targetX) {
                                    GameView.slotX[slot] += 32;
                                    if (GameView.slotX[slot] >= targetX) {
                                        GameView.slotX[slot] = targetX;
                                        if (this.dealArrived[i] == 0) {
                                            GameView.slotY[slot] += 6;
                                        }
                                        this.dealArrived[i] = 1;
                                    }
                                }
                            } else {
                                int pending = 0;
                                for (int k = 0; k < 4; ++k) {
                                    if (this.dealArrived[k] == 0) {
                                        pending = 1;
                                    }
                                }
                                // Only when all four have arrived are the flags cleared and the
                                // next group taken. Clearing them stops later iterations in this
                                // frame from advancing again.
                                if (pending == 0) {
                                    for (int k = 0; k < 4; ++k) {
                                        this.dealArrived[k] = 0;
                                    }
                                    GameView.selectedIndex += 4;
                                }
                            }
                        }
                    }
                    // After the 32 entries, frames 32..90 are a hold before play starts. A
                    // bannerFrame value of 100 or more cuts the hold short.
                    if (GameView.selectedIndex >= 32 && GameView.selectedIndex <= 90) {
                        ++GameView.selectedIndex;
                    }
                    if (this.bannerFrame >= 100) {
                        GameView.selectedIndex = 91;
                    }
                    if (GameView.selectedIndex > 90) {
                        GameView.selectedIndex = -1;
                        // drawOrder is rebuilt from moveOrder, so each drop starts from the same
                        // order.
                        for (int i = 0; i < 32; ++i) {
                            GameView.drawOrder[i] = GameView.moveOrder[i];
                        }
                        GameRenderer.dialogBox.recycle();
                        GameView.phase = 4;
                        this.startTurn(1);
                    }
                    this.pressCountdown = 0;
                }
                if (GameView.phase == 4) {
                    this.stepPlay();
                    // The assist runs only when enabled, for side 1, with no move, delay or combo
                    // block active.
                    if (aiOpponent != 0 && GameView.turnSide != 0 && GameView.moveCounter == 0 && GameView.delayTimer == 0
                            && comboTotal == 0) {
                        this.runScriptStep();
                    }
                    // frameIndex cycles 0..4.
                    if (++GameView.frameIndex >= 5) {
                        GameView.frameIndex = 0;
                    }
                    // A counter of 1 marks the first frame of a move, where its length is chosen.
                    // Tokens 1 and 11 get a 16-frame move after layoutVersusButtons, and any other token
                    // gets 5 frames. movingPiece holds the moving token until the move
                    // completes.
                    if (GameView.moveCounter == 1) {
                        final int frameIndex = GameView.selectedIndex;
                        int token;
                        if (frameIndex < 0) {
                            token = 0;
                        } else {
                            token = GameView.cellPieces[frameIndex];
                        }
                        if (token != 1 && token != 11) {
                            GameView.moveLimit = 5;
                            this.movingPiece = GameView.cellPieces[frameIndex];
                        } else {
                            this.computeMoveOffsets();
                            GameView.moveLimit = 16;
                        }
                    }
                    // On completion the held token is written into savedIndex, the slot it left is
                    // set to -1, and selectedIndex follows the token to its new slot.
                    if (GameView.moveCounter == GameView.moveLimit && GameView.moveCounter >= 1) {
                        final int savedIndex = GameView.targetIndex;
                        GameView.cellPieces[savedIndex] = this.movingPiece;
                        GameView.cellPieces[GameView.selectedIndex] = -1;
                        GameView.selectedIndex = savedIndex;
                        GameView.moveCounter = 0;
                        this.applyMove();
                        // A finished move with more than one combo starts a delay that counts up
                        // to startStageEffect's result. Otherwise the turn is settled at once.
                        if (hasCaptureLeft() == 0 && GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                            if (GameView.comboCount > 1) {
                                GameView.delayTimer = 1;
                                GameView.delayTarget = this.startStageEffect();
                            } else {
                                applyScores();
                                GameView.resultCode = 0;
                                this.prepareTurnText();
                                GameView.comboCount = 0;
                                this.endTurn();
                            }
                        }
                    }
                    // The counter stops once it reaches the limit, and the completion check above
                    // runs before this increment. With a limit of 5, a move seen as 1 on one frame
                    // completes four frames later.
                    if (GameView.moveCounter >= 1 && GameView.moveCounter < GameView.moveLimit) {
                        ++GameView.moveCounter;
                    }
                    // This fires once per combo because comboSettling is still true while delayTimer
                    // stays at its target. Setting comboTotal to the combo count holds off the
                    // assist, timeout and win checks below, which all need comboTotal == 0.
                    if (GameView.delayTimer > 0 && GameView.delayTimer == GameView.delayTarget && GameView.moveCounter == 0
                            && !this.comboSettling) {
                        comboDisplayFrames = 0;
                        comboTotal = GameView.comboCount;
                        comboDigit = 0;
                        applyScores();
                        if (GameView.comboCount > 1) {
                            GameView.remarkRow = 5;
                            GameView.remarkColumn = this.randomIndex(2);
                            if (GameView.remarkColumn == 0) {
                                GameView.remarkColumn = 0;
                            } else {
                                // remarkColumn is 0 or 1 at random. A 1 is replaced by the kind of the
                                // active side's slot.
                                GameView.remarkColumn = GameView.kindTable[GameView.sideCodes[GameView.turnSide] - 52];
                            }
                            this.gameView.remarkText = null;
                            if (GameView.turnSide == 0) {
                                updateTrack(GameView.sideCodes[0] - 52, 2);
                                updateTrack(GameView.sideCodes[1] - 52, this.randomIndex(2));
                            } else {
                                updateTrack(GameView.sideCodes[1] - 52, 2);
                                updateTrack(GameView.sideCodes[0] - 52, this.randomIndex(2));
                            }
                            // remarkRow was just set to 5, so this reads pickTable[15 + remarkColumn].
                            // The label index is a random value below that entry plus remarkColumn * 5
                            // + 75, for example 75..79 when remarkColumn is 0 and the entry is 5. The
                            // result must stay below 90, the size of labelTexts.
                            this.gameView.remarkText = GameRenderer.labelTexts[this.randomIndex(GameView.pickTable[GameView.remarkRow * 3
                                    + GameView.remarkColumn]) + (GameView.remarkColumn * 5 + 75)];
                            GameRenderer.dialogBox.recycle();
                            GameRenderer.dialogBox.startText(this.gameView.remarkText, bubbleXs[GameView.turnSide], 50, bubbleWidth,
                                    bubbleHeight, bubbleTickLimit, (GameView.turnSide != 0) ? 544 : 528);
                            GameRenderer.dialogBox.pauseCounter = 2;
                            GameRenderer.dialogBox.pauseLength = 2;
                            GameRenderer.dialogBox.setColorScheme(4);
                            GameRenderer.dialogBox.state = 6;
                        }
                        // selectedIndex drops to 29 on this same frame, so the reset below lands 30
                        // frames after the combo frame.
                        this.comboSettling = true;
                        this.selectedIndex = 30;
                    }
                    int running;
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        running = 1;
                    } else {
                        running = 0;
                    }
                    if (running == 0 && this.comboSettling) {
                        this.comboSettling = false;
                        GameView.delayTimer = 0;
                        GameView.moveCounter = 0;
                        GameView.resultCode = 0;
                        GameView.comboCount = 0;
                        this.endTurn();
                    }
                    if (GameView.delayTimer >= 1 && GameView.delayTimer < GameView.delayTarget) {
                        ++GameView.delayTimer;
                    }
                    if (GameView.plainMovesLeft <= 0 && comboTotal == 0) {
                        this.pendingBonus = 0;
                        GameView.lastSide = -1;
                        ++roundsDrawn;
                        // The move to phase 5 waits until no move or delay is in progress.
                        if (GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                            ++this.dialogX;
                            updateTrack(GameView.sideCodes[1] - 52, 4);
                            GameView.selectedIndex = -1;
                            GameView.phase = 5;
                            this.layoutFullScreenTap();
                        }
                    }
                    // lifePoints[0] running out gives the round to side 1, and lifePoints[1] gives
                    // it to side 0. newWinIconIndex tells a side's first round win (0 or 2) from a
                    // later one (1 or 3). The checks wait for delayTimer and moveCounter 0 too, as
                    // the move to phase 5 does, so a round is counted once: the combo display
                    // clears comboTotal after combo + 20 frames, before the 30-frame pause ends.
                    final int[] lifePoints = GameView.lifePoints;
                    if (lifePoints[0] <= 0 && comboTotal == 0 && GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                        this.pendingBonus = 0;
                        final int[] roundWins = GameView.roundWins;
                        final int tally = roundWins[1];
                        if (tally == 0) {
                            this.newWinIconIndex = 2;
                        } else {
                            this.newWinIconIndex = 3;
                        }
                        lifePoints[0] = 0;
                        roundWins[1] = tally + 1;
                        GameRenderer.soundPlayer.play(7);
                        GameView.lastSide = 1;
                        ++roundsLost;
                        ++GameRenderer.comboCount;
                        updateTrack(GameView.sideCodes[1] - 52, 2);
                        this.countPieces(1);
                        if (GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                            GameView.selectedIndex = -1;
                            GameView.phase = 5;
                            this.layoutFullScreenTap();
                        }
                    }
                    if (lifePoints[1] <= 0 && comboTotal == 0 && GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                        this.pendingBonus = 0;
                        GameView.saveFlags[GameView.finishedCount] = 1;
                        final int[] roundWins = GameView.roundWins;
                        final int tally = roundWins[0];
                        if (tally == 0) {
                            this.newWinIconIndex = 0;
                        } else {
                            this.newWinIconIndex = 1;
                        }
                        lifePoints[1] = 0;
                        roundWins[0] = tally + 1;
                        GameRenderer.soundPlayer.play(5);
                        GameView.lastSide = 0;
                        ++roundsWon;
                        updateTrack(GameView.sideCodes[1] - 52, 1);
                        this.countPieces(0);
                        if (GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                            GameView.selectedIndex = -1;
                            GameView.phase = 5;
                            this.layoutFullScreenTap();
                        }
                    }
                }
                // The round-end screen counts selectedIndex up from -1 only while no move or delay
                // is running. It moves on when the count passes 190, which takes 192 idle frames.
                if (GameView.phase == 5 && GameView.delayTimer == 0 && GameView.moveCounter == 0 && ++GameView.selectedIndex > 190) {
                    this.gameView.drawCounter(-2, 1, -1, 0, 0, GameView.scores[0], 1);
                    this.gameView.drawCounter(-2, 2, -1, 0, 0, GameView.scores[1], 1);
                    // The match ends once either side has two round wins. Otherwise a new drop
                    // starts in phase 3.
                    if (GameView.roundWins[0] >= 2 || GameView.roundWins[1] >= 2) {
                        this.dialogX = 0;
                        if (GameView.gameMode == 0) {
                            if (GameRenderer.comboCount + roundsWon > 8) {
                                GameRenderer.comboCount = 8;
                            } else {
                                GameRenderer.comboCount += roundsWon;
                            }
                        }
                        if (GameView.scores[0] != 0) {
                            GameView.stageScores[GameView.storyStage] = GameView.scores[0];
                            GameView.scores[0] = 0;
                        }
                        final int winner = (GameView.roundWins[0] >= 2) ? 0 : 1;
                        GameRenderer.dialogBox.recycle();
                        GameRenderer.dialogBox.pauseCounter = 2;
                        GameRenderer.dialogBox.pauseLength = 2;
                        GameRenderer.dialogBox.setColorScheme(0);
                        GameRenderer.dialogBox.state = 6;
                        final int boxWidth = Canvas.width - (Canvas.width >> 3);
                        final int halfHeight = Canvas.height >> 1;
                        // Each slot has two message ids, chosen at random: slot * 2 + 20 or one
                        // more. For example, slot 3 gives 26 or 27.
                        GameRenderer.dialogBox.start(this.randomIndex(2) + ((GameView.sideCodes[winner] - 52) * 2 + 20),
                                Canvas.width - boxWidth >> 1, halfHeight + 52, boxWidth, halfHeight - (Canvas.height >> 3) - 24, 2560);
                        updateTrack(GameView.sideCodes[winner] - 52, 2);
                        ImageCache.clearAllImages();
                        ImageCache.clearAllChars();
                        GameView.phase = 6;
                    } else {
                        this.bannerFrame = 0;
                        GameView.phase = 3;
                    }
                    // A timeout sets lastSide to -1, so a timed-out round does not advance
                    // finishedCount. finishedCount indexes capturedCounts, which has three
                    // entries.
                    if (GameView.lastSide != -1) {
                        ++GameView.finishedCount;
                    }
                    actionCounts[0] = (actionCounts[1] = 0);
                    this.resetGame();
                    this.game.refresh();
                }
            }
        } else if (this.moveCounter == 55) {
            this.game.refresh();
            this.endScreenStep = (this.skipRequested = (this.pressCountdown = 0));
            this.moveCounter = 1000;
        } else if (this.moveCounter == 90) {
            if (!FrameTimer.isRunning()) {
                this.moveCounter = 100;
            }
        } else if (this.moveCounter == 1000) {
            // counter holds the sub-step. 0 builds the screen, 10 waits for key 10 on the guide,
            // and 15 waits for key 10 to restart.
            if (this.endScreenStep == 0) {
                this.playerCharId = GameView.sideCodes[0] - 52 + 1;
                this.pageTimer = 0;
                this.sparkleTimer = 0;
                this.listScrollRow = 0;
                if (this.stagesReached != -1 && GameView.gameMode == 0) {
                    final int[] buttons = new int[9];
                    buttons[0] = 10;
                    BatchRenderer.setKeys(buttons);
                    final int[] xs = new int[10];
                    final int[] ys = new int[10];
                    final int[] widths = new int[10];
                    final int[] heights = new int[10];
                    // Rect 0 is zero-sized at the canvas offset. Rect 1 is a 70x30 button at x
                    // 410, y = top + 290.
                    xs[0] = -Canvas.marginX;
                    ys[0] = Canvas.marginY;
                    heights[0] = 0;
                    widths[0] = 0;
                    xs[1] = 410;
                    ys[1] = Canvas.originY + 320 - 60 + 30;
                    widths[1] = 70;
                    heights[1] = 30;
                    Canvas.setRegions(xs, ys, widths, heights);
                    BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
                    this.endScreenStep = 10;
                } else {
                    this.layoutFullScreenTap();
                    this.endScreenStep = 15;
                }
            } else if (this.endScreenStep == 10) {
                if (keyInput.justPressed(10)) {
                    this.layoutFullScreenTap();
                    this.endScreenStep = 15;
                }
            } else if (this.endScreenStep == 15) {
                if (keyInput.justPressed(10)) {
                    // counter is reset before restarting so that the next result screen builds
                    // again from step 0.
                    this.endScreenStep = 0;
                    this.openMenu(menuScreen, true);
                    this.resetMatch();
                }
            }
        } else if (this.moveCounter == 9999) {
            // On finishing, the total goes into the high-score table (choice 3000): a total above
            // a row takes that row with the default name, the rows below move down one, and the
            // name is entered there (recordState 5). A lower total only shows the table (16).
            if (this.updateStateMachine()) {
                int row = 5;
                while (row > 0 && storyTotal > topScores[row - 1]) {
                    row--;
                }
                for (int i = 4; i > row; i--) {
                    topScores[i] = topScores[i - 1];
                    nameGlyphCols[i] = nameGlyphCols[i - 1];
                    nameGlyphRows[i] = nameGlyphRows[i - 1];
                }
                if (row < 5) {
                    topScores[row] = storyTotal;
                    nameGlyphCols[row] = new byte[]{10, 0, 6};
                    nameGlyphRows[row] = new byte[]{1, 0, 0};
                }
                this.newRecordRow = row < 5 ? row : -1;
                this.recordState = row < 5 ? 5 : 16;
                this.letterSlot = 0;
                this.letterCol = 0;
                this.letterRow = 0;
                this.moveCounter = 3000;
            }
        } else if (this.moveCounter == 3000) {
            // END (6) shows the table with the new row blinking (16). Key 12, 23 or a tap there gives 13.
            if (this.recordState == 6) {
                this.recordState = 16;
            } else if (this.recordState == 13) {
                // On finishing, track 9 starts and play restarts from choice 0 and phase 0.
                GameRenderer.soundPlayer.play(9, true, false);
                this.openMenu(menuScreen, true);
                this.resetMatch();
                GameView.phase = 0;
                this.moveCounter = 0;
            }
        }
    }

    /**
     * Key 9 goes to rect 1, which covers the bottom-right quarter of the screen. For a 480x320
     * screen that is x = left + 240, y = top + 160, size 240x160. Rect 0 is zero-sized at the
     * canvas offset.
     */
    public final void initLayout() {
        final int[] buttons = new int[9];
        buttons[0] = 9;
        buttons[1] = 8;
        BatchRenderer.setKeys(buttons);
        final int[] xs = new int[10];
        final int[] ys = new int[10];
        final int[] widths = new int[10];
        final int[] heights = new int[10];
        xs[0] = -Canvas.marginX;
        ys[0] = Canvas.marginY;
        heights[0] = 0;
        widths[0] = 0;
        final int halfWidth = Canvas.width >> 1;
        xs[1] = Canvas.originX + halfWidth;
        final int halfHeight = Canvas.height >> 1;
        ys[1] = Canvas.originY + halfHeight;
        widths[1] = halfWidth;
        heights[1] = halfHeight;
        Canvas.setRegions(xs, ys, widths, heights);
        BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
    }

    /**
     * Updates the settings, help and waiting screens.
     * Renderer that keeps the shared engine objects in static fields and picks what to update and draw
     * from the screen id in scoreX.
     */
    public final void update() {
        // scoreX picks the screen. settingsStep and surfaceHeight are sub-states in which 0 sets up,
        // 10 waits for input and 100 closes.
        int current = scoreX;
        if (current == 70) {
            boolean closed;
            // Runs once on entry: it registers the tap areas, then moves to state 10.
            if (settingsStep == 0) {
                settingsStep = 10;
                BatchRenderer.setKeys(new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15});
                int[] x = new int[10];
                int[] y = new int[10];
                int[] w = new int[10];
                int[] h = new int[10];
                x[0] = -Canvas.marginX;
                y[0] = Canvas.marginY;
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
                Canvas.setRegions(x, y, w, h);
                BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
                closed = false;
            } else if (settingsStep == 10) {
                if (keyInput.justPressed(11)) {
                    saveSettings();
                    settingsStep = 90;
                    soundPlayer.play(16);
                    highlightWidth = 0;
                } else if (keyInput.justPressed(12)) {
                    System.out.println("restore all");
                    settingsStep = 80;
                    soundPlayer.play(16);
                    highlightWidth = 0;
                } else {
                    // Both taps are checked in turn, so if on and off arrive in the same frame the
                    // off tap wins.
                    if (keyInput.justPressed(9) || keyInput.justPressed(10)) {
                        if (keyInput.justPressed(9)) {
                            soundOn = true;
                        }
                        if (keyInput.justPressed(10)) {
                            soundOn = false;
                        }
                        soundPlayer.play(16);
                        if (!soundOn) {
                            soundPlayer.stopMusic();
                            soundPlayer.enabled = false;
                        } else {
                            soundPlayer.enabled = true;
                            // With titleMenu set, music track 9 plays, otherwise track 10. The
                            // restore path below makes the same choice.
                            if (titleMenu) {
                                soundPlayer.play(9, true, false);
                            } else {
                                soundPlayer.play(10, true, false);
                            }
                        }
                    }
                    // Only a press without movement sets the volume.
                    if (touchDownX > 0 && dragMoved == 0) {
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
                            // volumeKnobX in 0..231. render() draws the knob at left + 52 +
                            // volumeKnobX, so touch and knob use one scale. For example, touchX 200
                            // gives 89.
                            volumeKnobX = touchX - 39;
                            // This is integer division, so volumeStep must be nonzero here or it
                            // throws ArithmeticException. The stream volume is the slider offset
                            // counted in whole steps.
                            musicVolume = (byte) (volumeKnobX / volumeStep);
                            // 3 is the music stream
                            ShanghaiChessLite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                        }
                    }
                }
                closed = false;
            } else if (settingsStep == 80) {
                // Restores the values held in the saved fields, then runs the same closing
                // highlight as confirm, but through state 95.
                settingsStep = 95;
                soundOn = savedSoundOn;
                if (!soundOn) {
                    soundPlayer.stopMusic();
                    soundPlayer.enabled = false;
                } else {
                    soundPlayer.enabled = true;
                    if (titleMenu) {
                        soundPlayer.play(9, true, false);
                    } else {
                        soundPlayer.play(10, true, false);
                    }
                }
                GameConfig.locale = savedLocale;
                musicVolume = (byte) savedVolume;
                ShanghaiChessLite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                closed = false;
            } else if (settingsStep == 90 || settingsStep == 95) {
                // highlightWidth is the highlight width and grows 16 per frame: 16, 32 ... 112 is
                // clamped to 109 on the seventh frame. State 100 then closes the screen on the
                // next update.
                if ((highlightWidth += 16) >= 109) {
                    highlightWidth = 109;
                    settingsStep = 100;
                }
                closed = false;
            } else if (settingsStep == 100) {
                exitDelay = 0;
                closed = true;
            } else {
                closed = false;
            }
            // On leaving with titleMenu set, it returns to screen menuScreen with choice 5.
            // Otherwise it goes to gameScreen and rebuilds the title menu.
            if (closed) {
                if (titleMenu) {
                    openMenu(menuScreen, true);
                    moveCounter = 5;
                } else {
                    openMenu(gameScreen, false);
                    layoutBoard();
                }
                exitDelay = 0;
            }
        } else if (current == 80) {
            firstInit();
            if (initDone) {
                openMenu(gameScreen, false);
            }
        } else if (current == 999) {
            boolean closed;
            if (surfaceHeight == 0) {
                surfaceHeight = 10;
                dragMoved = 0;
                touchDownX = 0;
                dragOffsetX = 0;
                scrollLine = 0;
                closed = false;
            } else if (surfaceHeight == 10) {
                if (keyInput.justPressed(10)) {
                    surfaceHeight = 80;
                    zoom = 1.2F;
                } else {
                    // Held keys repeat through isPressedAt. scrollLine is kept within
                    // 0..maxScrollLine.
                    if (keyInput.isPressedAt(8, 3)) {
                        if (scrollLine > 0) {
                            scrollLine = scrollLine - 1;
                        }
                    }
                    if (keyInput.isPressedAt(9, 3)) {
                        if (scrollLine < maxScrollLine) {
                            scrollLine = scrollLine + 1;
                        }
                    }
                }
                closed = false;
            } else if (surfaceHeight == 40) {
                if (keyInput.justPressed(10)) {
                    surfaceHeight = 45;
                    zoom = 1.2F;
                    soundPlayer.play(16);
                }
                closed = false;
            } else if (surfaceHeight == 45 || surfaceHeight == 80) {
                // Close animation: the panel scale grows 0.3 per frame from 1.2 until it reaches
                // 1.5, then state 100 returns to gameScreen.
                if ((zoom += 0.3F) >= 1.5F) {
                    surfaceHeight = 100;
                }
                closed = false;
            } else {
                closed = surfaceHeight == 100;
            }
            if (closed) {
                openMenu(gameScreen, false);
            }
        } else if (current == 888) {
            if (keyInput.justPressed(10)) {
                openMenu(menuScreen, true);
            }
        } else if (current == 99) {
            // State 99 goes straight to screen menuScreen on its first update.
            openMenu(menuScreen, true);
        }
    }

    /**
     * Draws the current screen.
     */
    public final void render() {
        ImageCache.loadImage(2);
        int current = scoreX;
        if (current != 0) {
            int line = 0;
            if (current == 40) {
                if (titleMenu) {
                    drawMenu();
                }
                // The board animation advances only while the frame timer is not paused. The menu
                // drawn above is drawn either way.
                if (!FrameTimer.isPaused()) {
                    dialogBox.updateInput();
                    dialogBox.draw();
                    // A finished board, or skipRequested of 1 after three or more actions, unloads the
                    // animation and effect images. It also clears the cursor and candidates and
                    // moves to screen 30 with choice 300.
                    if (MessageBox.isDone() || skipRequested == 1 && pressCountdown >= 3) {
                        ImageCache.clearAllChars();
                        ImageCache.clearAllImages();
                        GameView.cursorX = 0;
                        GameView.cursorY = 0;
                        GameView.cursorPiece = 0;
                        clearCandidates();
                        dialogBox.recycle();
                        dialogBox.padX = dialogBox.padY = (short) 0;
                        scoreX = 30;
                        moveCounter = 300;
                        pressCountdown = 0;
                        skipRequested = 0;
                    }
                }
            } else if (current == 999) {
                if (surfaceHeight != 100) {
                    GameView.loadHelpText();
                    Bitmap panel = ImageCache.loadImage(230);
                    int panelX = Canvas.width - panel.getWidth();
                    int panelY = Canvas.height - panel.getHeight();
                    canvas.drawScaled(panel, panelX, panelY, zoom, zoom);
                    // This is always 50 whatever width is, so text starts at x 70 plus the
                    // font offset.
                    int textLeft = (Canvas.width - (Canvas.width - 100)) / 2;
                    Bitmap arrows = ImageCache.loadImage(64);
                    canvas.drawFrame(arrows, 0, 30, 32, 10, 40);
                    canvas.drawFrame(arrows, 1, 30, 30, 10, screenHeight - 32 - 11);
                    String text = GameView.messageText;
                    int firstLine = scrollLine;
                    int left = textLeft + 20;
                    int color = Canvas.rgb(248, 174, 0);
                    Painter font = canvas.painter;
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
                    Bitmap background = ImageCache.loadImage(227);
                    canvas.drawImage(background, 0, 0);
                    if (pressedButton == 1) {
                        Bitmap logo = ImageCache.loadImage(231);
                        canvas.drawScaled(logo, 387, screenHeight - logo.getHeight() + 20, backButtonScale, backButtonScale);
                    } else {
                        Bitmap logo = ImageCache.loadImage(230);
                        canvas.drawImage(logo, 387, screenHeight - logo.getHeight() + 20);
                    }
                    if (pressedButton == 0 && scoreX == 61) {
                        int top = (Canvas.height - 120) / 2;
                        int left = (Canvas.width - 288) / 2;
                        Bitmap frame = ImageCache.loadImage(18);
                        if (frame != null) {
                            int right = left + 264;
                            int bottom = top + 96;
                            MessageBox.painter.drawFrame(frame, 0, 24, 24, left, top, 0);
                            MessageBox.painter.drawFrame(frame, 2, 24, 24, right, top, 0);
                            MessageBox.painter.drawFrame(frame, 6, 24, 24, left, bottom, 0);
                            MessageBox.painter.drawFrame(frame, 8, 24, 24, right, bottom, 0);
                            int x;
                            int firstColumn = x = left + 24;
                            int column = 1;
                            while (column < 11) {
                                MessageBox.painter.drawFrame(frame, 1, 24, 24, x, top, 0);
                                MessageBox.painter.drawFrame(frame, 7, 24, 24, x, bottom, 0);
                                column++;
                                x += 24;
                            }
                            int firstRow = top + 24;
                            int y = firstRow;
                            int row = 1;
                            while (row < 4) {
                                MessageBox.painter.drawFrame(frame, 3, 24, 24, left, y, 0);
                                MessageBox.painter.drawFrame(frame, 5, 24, 24, right, y, 0);
                                row++;
                                y += 24;
                            }
                            int innerRow = 1;
                            int innerY = firstRow;
                            while (innerRow < 4) {
                                int innerX = firstColumn;
                                int innerColumn = 1;
                                while (innerColumn < 11) {
                                    MessageBox.painter.drawRegion(frame, 87, 0, 24, 24, innerX, innerY, 0);
                                    innerColumn++;
                                    innerX += 24;
                                }
                                innerRow++;
                                innerY += 24;
                            }
                        }
                        int textX = (Canvas.width - Canvas.textWidth("\u6b63\u5728\u9023\u7dda\u81f3")) / 2;
                        top += 24;
                        canvas.drawText("\u6b63\u5728\u9023\u7dda\u81f3", textX, top, Canvas.rgb(250, 250, 250), Canvas.rgb(0, 0, 0));
                        String url = siteUrl;
                        canvas.drawText(url, (Canvas.width - Canvas.textWidth(url)) / 2, top + 20, Canvas.rgb(250, 250, 250), Canvas.rgb(0, 0, 0));
                    }
                    return;
                }
                if (current == 70) {
                    if (settingsStep != 0) {
                        // Centres the 379x257 panel. For example, an 800x480 screen gives left 210
                        // and top 111.
                        int left = screenWidth - 379 >> 1;
                        int top = screenHeight - 257 >> 1;
                        Bitmap panel = ImageCache.loadImage(130);
                        canvas.drawImage(panel, left, top);
                        Bitmap title = ImageCache.loadImage(215);
                        canvas.drawImage(title, (Canvas.width - title.getWidth()) / 2, top + 20);
                        int[] boxX = {117, 273, left + 84, left + 219};
                        int[] boxY = new int[4];
                        boxY[0] = 44;
                        boxY[1] = 44;
                        boxY[3] = boxY[2] = top + 59;
                        Bitmap musicLabel = ImageCache.loadImage(251);
                        int rowTop = top + 27;
                        int musicRowY = rowTop + 52;
                        canvas.drawImage(musicLabel, left + 23, musicRowY);
                        Bitmap checkBox = ImageCache.loadImage(255);
                        for (int index = 2; index < 4; index++) {
                            canvas.drawImage(checkBox, left + boxX[index], boxY[index] + 27);
                        }
                        if (soundOn) {
                            Bitmap mark = ImageCache.loadImage(205);
                            canvas.drawImage(mark, boxX[2] + left + 5, boxY[2] + 27 + 5);
                        } else {
                            Bitmap mark = ImageCache.loadImage(205);
                            canvas.drawImage(mark, boxX[3] + left + 5, boxY[3] + 27 + 5);
                        }
                        Bitmap offLabel = ImageCache.loadImage(252);
                        canvas.drawImage(offLabel, left + 180, musicRowY);
                        Bitmap volumeLabel = ImageCache.loadImage(253);
                        rowTop += 54;
                        canvas.drawImage(volumeLabel, left + 314, rowTop);
                        Bitmap volumeBar = ImageCache.loadImage(214);
                        int bottom = top + 270;
                        canvas.drawImage(volumeBar, left + 27, bottom - 130);
                        Bitmap knob = ImageCache.loadImage(208);
                        // The knob x follows volumeKnobX (0..231), which the slider touch sets in
                        // update().
                        canvas.drawImage(knob, volumeKnobX + left + 52, bottom - 134);
                        Bitmap highlight = ImageCache.loadImage(142);
                        if (settingsStep == 90) {
                            // The highlight is cut to highlightWidth pixels wide, so it grows with the
                            // closing animation up to 109.
                            canvas.drawRegion(highlight, 0, 0, highlightWidth, highlight.getHeight(), left + 20, bottom - 80 + 15);
                        } else if (settingsStep == 95) {
                            // screenWidth - (screenWidth - 402) - 85 is always 317. This highlight
                            // and the cancel button below (x 322) do not move with the screen
                            // width.
                            canvas.drawRegion(highlight, 0, 0, highlightWidth, highlight.getHeight(),
                                    screenWidth - (screenWidth - 402) - 85, bottom - 80 + 15);
                        }
                        Bitmap okButton = ImageCache.loadImage(140);
                        int buttonTop = bottom - 80;
                        float okScale = scale[0];
                        canvas.drawScaled(okButton, left + 25, buttonTop, okScale, okScale);
                        Bitmap cancelButton = ImageCache.loadImage(141);
                        float cancelScale = scale[1];
                        canvas.drawScaled(cancelButton, screenWidth - (screenWidth - 402) - 80, buttonTop,
                                cancelScale, cancelScale);
                    }
                } else if (current != 80 && current >= 20) {
                    if (titleMenu) {
                        if (current < 30 || current > 50) {
                            drawMenu();
                        }
                    } else {
                        int item = 0;
                        Canvas.textWidth(pauseMenuLabels[0]);
                        int halfWidth = screenWidth >> 1;
                        // Columns and rows are rounded up to whole 24-pixel frame tiles. For
                        // example, screenWidth 800 gives 400 / 24 = 16 remainder 16, so 17
                        // columns. menuItemCount 5 gives height 240, so 10 rows.
                        int columns = halfWidth / 24;
                        if (halfWidth % 24 > 0) {
                            columns++;
                        }
                        // Adds one extra 40-pixel slot, capped at the view height.
                        int menuHeight = (menuItemCount + 1) * 40;
                        if (menuHeight > Canvas.height) {
                            menuHeight = Canvas.height;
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
                            Bitmap tile = ImageCache.loadImage(87);
                            int x = 0;
                            for (int column = 14; column >= 0; column--) {
                                canvas.drawImage(tile, x, y);
                                x += tile.getWidth();
                            }
                            y += tile.getHeight();
                        }
                        drawBoardFrame(60, Canvas.width - columns * 24 >> 1, Canvas.height - rows * 24 >> 1,
                                columns, rows);
                        // Items are centred vertically, 40 pixels apart and shifted 10 down.
                        int itemY = (Canvas.height - menuItemCount * 40 >> 1) + 10;
                        while (item < menuItemCount) {
                            // The item at selectedMenuItem uses image item + 189 scaled by pressScale. The
                            // other items use item + 164.
                            if (selectedMenuItem == item) {
                                Bitmap label = ImageCache.loadImage(item + 128 + 61);
                                canvas.drawScaled(label, 190, itemY, pressScale, pressScale);
                            } else {
                                Bitmap label = ImageCache.loadImage(item + 128 + 36);
                                canvas.drawImage(label, 190, itemY);
                            }
                            item++;
                            itemY += 40;
                        }
                        drawEatenPieces();
                    }
                }
            }
        }
        // Reads scoreX again rather than current, so a screen change made above in this frame
        // takes effect.
        if (scoreX == 99) {
            drawMenu();
        }
    }

    /**
     * Shows a random label for the current turn. revealedPiece from 0 to 6 selects one row and any other value
     * the other, with the choice mirrored by side and turn.
     */
    public final void showTurnMessage(int revealedPiece) {
        // Turn 1 picks the opposite row from turn 0 for the same i and side. A side of -1, as set
        // by resetGame, takes the same path as any nonzero side.
        if (GameView.turnSide == 0) {
            if (GameView.playerSide == 0) {
                if (revealedPiece >= 0 && revealedPiece <= 6) {
                    GameView.remarkRow = 0;
                } else {
                    GameView.remarkRow = 1;
                }
            } else if (revealedPiece >= 0 && revealedPiece <= 6) {
                GameView.remarkRow = 1;
            } else {
                GameView.remarkRow = 0;
            }
            GameView.remarkColumn = randomIndex(2);
            if (GameView.remarkColumn == 0) {
                GameView.remarkColumn = 0;
            } else {
                // kindTable is indexed like characterEffects, by symbols[turn] - 52.
                GameView.remarkColumn = GameView.kindTable[GameView.sideCodes[GameView.turnSide] - 52];
            }
            dialogBox.recycle();
            GameView state = gameView;
            int row = GameView.remarkRow;
            int col = GameView.remarkColumn;
            // The index is a block start of row * 15 + col * 5 plus a random offset below
            // pickTable[row * 3 + col]. Row 1 with col 2 starts at 25. The sum must stay under
            // the 90 entries of labelTexts.
            state.remarkText = labelTexts[randomIndex(GameView.pickTable[row * 3 + col]) + (col * 5 + row * 15)];
            int flags = GameView.turnSide != 0 ? 544 : 528;
            // bubbleXs[turn] gives the x position, so turn must be 0 or 1.
            dialogBox.startText(gameView.remarkText, bubbleXs[GameView.turnSide], 0, bubbleWidth, bubbleHeight,
                    bubbleTickLimit, flags);
            dialogBox.pauseCounter = 2;
            dialogBox.pauseLength = 2;
            dialogBox.setColorScheme(4);
            dialogBox.state = 6;
        } else {
            if (GameView.playerSide == 0) {
                if (revealedPiece >= 0 && revealedPiece <= 6) {
                    GameView.remarkRow = 1;
                } else {
                    GameView.remarkRow = 0;
                }
            } else if (revealedPiece >= 0 && revealedPiece <= 6) {
                GameView.remarkRow = 0;
            } else {
                GameView.remarkRow = 1;
            }
            GameView.remarkColumn = randomIndex(2);
            if (GameView.remarkColumn == 0) {
                GameView.remarkColumn = 0;
            } else {
                GameView.remarkColumn = GameView.kindTable[GameView.sideCodes[GameView.turnSide] - 52];
            }
            dialogBox.recycle();
            GameView state = gameView;
            int row = GameView.remarkRow;
            int col = GameView.remarkColumn;
            state.remarkText = labelTexts[randomIndex(GameView.pickTable[row * 3 + col]) + (col * 5 + row * 15)];
            int flags = GameView.turnSide != 0 ? 544 : 528;
            dialogBox.startText(gameView.remarkText, bubbleXs[GameView.turnSide], 0, bubbleWidth, bubbleHeight,
                    bubbleTickLimit, flags);
            // Only turn 1 updates the indicator. Row 0 always passes 2; row 1 passes a random
            // second argument.
            if (GameView.remarkRow == 0) {
                updateTrack(GameView.sideCodes[GameView.turnSide] - 52, 2);
            } else {
                updateTrack(GameView.sideCodes[GameView.turnSide] - 52, randomIndex(2));
            }
            dialogBox.pauseCounter = 2;
            dialogBox.pauseLength = 2;
            dialogBox.setColorScheme(4);
            dialogBox.state = 6;
        }
    }

    /**
     * Chooses the stage effect for the current turn, plays its sound, clears the 16 slots and
     * returns a value derived from count.
     */
    public final int startStageEffect() {
        // characterEffects has 14 entries from the tag-5 record, so symbols[turn] must lie in 52..65.
        // Values above 7 fall back to kind 0.
        effectKind = GameView.characterEffects[GameView.sideCodes[GameView.turnSide] - 52];
        if (effectKind > 7) {
            effectKind = 0;
        }
        int result;
        if (effectKind == 0) {
            soundPlayer.play(22);
            // Shift binds looser than addition, so this is (count + 11) * 2; with count 3 the
            // result is 28. Kinds 2, 3, 4, 6 and 7 also double, while kinds 1 and 5 add without
            // doubling.
            result = GameView.comboCount + 12 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                GameView.effectFrames[i] = -1;
            }
            GameView.effectStep = 0;
            int status = GameView.cellPieces[GameView.selectedIndex];
        } else {
            // Every kind from 1 to 7 overwrites this, so 5 is returned only when effectKind is
            // negative.
            result = 5;
        }
        if (effectKind == 1) {
            soundPlayer.play(20);
            for (int i = 0; i < 16; i++) {
                GameView.effectFrames[i] = -1;
            }
            // One slot is copied per counted piece, so count must not exceed the 16 slots cleared
            // above.
            for (int i = 0; i < GameView.comboCount; i++) {
                GameView.effectFrames[i] = GameView.effectCells[i] >> 3;
            }
            result = GameView.comboCount + 27 - 1;
            GameView.effectStep = 0;
            int status = GameView.cellPieces[GameView.selectedIndex];
        }
        if (effectKind == 2) {
            soundPlayer.play(25);
            result = GameView.comboCount + 11 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                GameView.effectFrames[i] = -1;
            }
            GameView.effectStep = 0;
            int status = GameView.cellPieces[GameView.selectedIndex];
        }
        if (effectKind == 3) {
            soundPlayer.play(26);
            result = GameView.comboCount + 15 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                GameView.effectFrames[i] = -1;
            }
            GameView.effectStep = 0;
            int status = GameView.cellPieces[GameView.selectedIndex];
        }
        if (effectKind == 4) {
            soundPlayer.play(1);
            result = GameView.comboCount + 12 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                GameView.effectFrames[i] = -1;
            }
            GameView.effectStep = 0;
            int status = GameView.cellPieces[GameView.selectedIndex];
        }
        if (effectKind == 5) {
            soundPlayer.play(24);
            goldCellCount = 0;
            closingEffectFrame = 0;
            result = GameView.comboCount + 30 - 1;
            for (int i = 0; i < 16; i++) {
                GameView.effectFrames[i] = -1;
            }
            GameView.effectStep = 0;
            int status = GameView.cellPieces[GameView.selectedIndex];
        }
        if (effectKind == 6 || effectKind == 7) {
            if (effectKind == 6) {
                soundPlayer.play(13);
            } else {
                soundPlayer.play(21);
            }
            result = GameView.comboCount + 10 - 1 << 1;
            for (int i = 0; i < 16; i++) {
                // Kinds 6 and 7 clear the slots to 0 rather than -1.
                GameView.effectFrames[i] = 0;
            }
            GameView.effectStep = 0;
            int status = GameView.cellPieces[GameView.selectedIndex];
        }
        return result;
    }

    /**
     * Returns pieces, slots, counters and timers to their opening values. dealArrived,
     * searchPaths, searchPathGains, flashCounts and barLengths must already be allocated.
     */
    public final void resetGame() {
        GameView.comboCount = 0;
        for (int i = 0; i < 4; i++) {
            dealArrived[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                GameView.shuffleOrder[j] = j;
            }
            int[] order = GameView.shuffleOrder;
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
                int[] xs = GameView.slotX;
                int base = i << 3;
                // Here pieceX holds piece ids, not coordinates. Group i gets a permutation of ids
                // 8i to 8i+7, so with i = 2 and a shuffled value of 5 the entry becomes 21.
                xs[base + j] = GameView.shuffleOrder[j] + base;
            }
        }
        for (int i = 0; i < 4; i++) {
            int group = i;
            for (int j = 0; j < 8; j++) {
                // Row i of drawOrder takes column j from group (i + j) mod 4, so each row holds
                // two ids from every group. For i = 1 the groups run 1, 2, 3, 0, 1, 2, 3, 0.
                GameView.drawOrder[(i << 3) + j] = GameView.slotX[(group << 3) + j];
                if (++group >= 4) {
                    group = 0;
                }
            }
        }
        // This reuses pieceX as the start x and overwrites the ids, so it must stay after
        // drawOrder is built. Ids whose value mod 8 is 0 to 3 start 128 pixels past the right
        // edge; the rest start 128 pixels left of the screen.
        for (int i = 0; i < 32; i++) {
            if (GameView.drawOrder[i] % 8 < 4) {
                GameView.slotX[i] = Canvas.width + 128;
            } else {
                GameView.slotX[i] = -128;
            }
        }
        for (int i = 0; i < 32; i++) {
            GameView.slotY[i] = GameView.rowStarts[i >> 3] + 30;
        }
        GameView.capturedCount = 0;
        for (int i = 0; i < 32; i++) {
            GameView.capturedPieces[i] = -1;
        }
        for (int i = 0; i < 32; i++) {
            GameView.cellPieces[i] = 17;
        }
        GameView boardState = gameView;
        GameView.turnSide = 0;
        boardState.drawCounter(-1, 0, -1, 0, 0, -1, 1);
        GameView state = gameView;
        int[] scores = GameView.scores;
        state.drawCounter(-2, 1, -1, 0, 0, scores[0], 1);
        gameView.drawCounter(-2, 2, -1, 0, 0, scores[1], 1);
        for (int i = 0; i < 32; i++) {
            GameView.pieceFlags[i] = 1;
        }
        int[] lifePoints = GameView.lifePoints;
        lifePoints[0] = 110;
        lifePoints[1] = 110;
        byte[] lengths = this.barLengths;
        lengths[0] = 110;
        lengths[1] = 110;
        for (int i = 0; i < 16; i++) {
            GameView.chainPieces[i] = 0;
            GameView.effectCells[i] = 0;
        }
        GameView.comboCount = 0;
        GameView.moveCountA = 0;
        GameView.moveCountB = 0;
        GameView.capA = 0;
        GameView.capB = 0;
        GameView.selectedIndex = 0;
        GameView.markX = 0;
        GameView.markY = 0;
        GameView.limit = 32;
        GameView.playerSide = -1;
        comboTotal = 0;
        GameView.plainMovesLeft = 50;
        scrollOffset = 0;
        scrollState = 0;
        comboDisplayFrames = 0;
        pathStep = 0;
        // Only the first row of searchPaths and searchPathGains is cleared, 18 entries each.
        for (int i = 0; i < 18; i++) {
            searchPaths[0][i] = -1;
            searchPathGains[0][i] = -1;
        }
        clearCandidates();
        shakeIndex = 0;
        shakeTimer = 0;
        GameView.lastMoveIndex = -1;
        // flashCounts is cleared only in mode 0; in other modes it carries over.
        if (GameView.phase == 0) {
            int[] values = this.flashCounts;
            values[0] = 0;
            values[1] = 0;
        }
        lastMoveTimer = 0;
        lastMoveFrom = -1;
        lastMoveTo = -1;
        lastMoveFromPiece = -1;
        lastMoveToPiece = -1;
        hiddenLayoutDealt = 0;
        // The next deal takes the whole pool again (shuffleDeal leaves only the face-down pieces in
        // it): per side 5 soldiers, 2 each of ranks 1 to 5 and 1 general, the second side + 10.
        for (int i = 0; i < 32; i++) {
            GameView.piecePool[i] = ((i & 15) < 5 ? 0 : ((i & 15) - 3) >> 1) + (i >> 4) * 10;
        }
        this.hiddenPiecesGone = 0;
        aiFromCell = -1;
        aiToCell = -1;
        this.effectTimer = 0;
        dialogHeight = 0;
    }

    /**
     * One-time setup: input, layout, stored settings, the image cache, the views and the tables
     * from misc.dat. The misc.dat tables must load before startStageEffect or showTurnMessage
     * runs.
     */
    public final void startApp() {
        System.out.println("start app:");
        GameRenderer.debugMode = false;
        frozen = false;
        keyInput.reset();
        if (!initialized) {
            initialized = true;
        }
        this.activity = ShanghaiChessLite.instance;
        // An exception here is printed, and startup carries on with the steps below.
        try {
            logoStep = 0;
            initDone = false;
            setScreenState(1);
            int[] offsetsX = new int[10];
            int[] offsetsY = new int[10];
            int[] sizesW = new int[10];
            int[] sizesH = new int[10];
            layoutBoardButtons(offsetsX, offsetsY, sizesW, sizesH);
            Canvas.setRegions(offsetsX, offsetsY, sizesW, sizesH);
            BatchRenderer input = keyInput;
            BatchRenderer.context = appContext;
            for (int i = 0; i < 30; i++) {
                input.keyStates[i] = 0;
                input.keyTimes[i] = 0L;
                input.deviceKeysDown[i] = 0;
                input.keyRepeat[i] = 0;
                input.keyHeld[i] = 0;
            }
            BatchRenderer.setScreenWidth(320);
            BatchRenderer.setScreenWidth(Canvas.width);
            BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth,
                    Canvas.regionHalfHeight);
            initLayout();
            screenWidth = Canvas.width;
            screenHeight = Canvas.height;
            SoundPlayer player = soundPlayer;
            player.loaded = false;
            player.context = appContext;
            player.soundResource = com.wagame.ShanghaiChessLite.R.raw.m00;
            new SoundPool(5, 3, 0);
            new HashMap<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int nLen = options.length;
        // A stored "cfg" record overwrites the defaults in settings; without one the defaults
        // stand.
        if (BatchRenderer.open("cfg")) {
            byte[] stored = options;
            BatchRenderer.read(stored.length, stored);
        }
        byte[] stored = options;
        // Only settings[0] == 1 switches this on, and the same flag then sets soundPlayer.enabled.
        if (stored[0] == 1) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        byte ini = stored[1];
        GameConfig.locale = 1;
        musicVolume = stored[2];
        soundPlayer.prepare();
        soundPlayer.enabled = soundOn;
        FrameTimer.running = false;
        FrameTimer.startTime = 0L;
        FrameTimer.lastTick = 0L;
        FrameTimer.frameInterval = 1L;
        FrameTimer.elapsed = 0L;
        FrameTimer.pausedAt = 0L;
        FrameTimer.pausedTotal = 0L;
        FrameTimer.frames = 0;
        FrameTimer.frameInterval = 32L;
        GameConfig gameConfig = assetConfig;
        Context context = appContext;
        if (GameConfig.locale < 0) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simCountry = telephony.getSimCountryIso();
                System.out.println("Locale code:" + simCountry);
                if (simCountry.equals("tw")) {
                    GameConfig.locale = 1;
                }
            }
        }
        ImageCache.assetLoader = keyInput;
        ImageCache.canvas = canvas;
        ImageCache.gameConfig = gameConfig;
        for (int i = 0; i < 2048; i++) {
            ImageCache.imageCache[i] = null;
            ImageCache.imageVariants[i] = null;
        }
        ImageCache.clearAllChars();
        for (int i = 0; i < 6; i++) {
            ImageCache.imageBanks[i] = null;
        }
        for (int i = 0; i < 8; i++) {
            ImageCache.imagePacks[i] = null;
        }
        ImageCache.colorTable = null;
        ImageCache.colorTable = new int[3][256];
        // luminance weights for the blue, green and red channels
        for (int i = 0; i < 256; i++) {
            int[][] table = ImageCache.colorTable;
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
        FrameTimer.lastTick = 0L;
        FrameTimer.frameInterval = 1L;
        FrameTimer.elapsed = 0L;
        FrameTimer.pausedAt = 0L;
        FrameTimer.pausedTotal = 0L;
        FrameTimer.frames = 0;
        FrameTimer.frameInterval = 32L;
        MessageBox view = messageBox;
        MessageBox.painter = canvas;
        MessageBox.imageSource = imageBank;
        MessageBox.frameTimer = frameTimer;
        MessageBox.keys = keyInput;
        MessageBox.gameSettings = assetConfig;
        view.pauseLength = 3;
        view.pauseCounter = 3;
        MessageBox.flags = 16777216;
        view.text = null;
        view.speakerName = null;
        MessageBox messageView = dialogBox;
        messageView.pauseCounter = 2;
        messageView.pauseLength = 2;
        messageView.setColorScheme(0);
        dialogBox.state = 6;
        DrawState.screen = canvas;
        DrawState.imageLoader = imageBank;
        screenTransition.mode = 10;
        GameView.canvas = canvas;
        GameView.imageCache = imageBank;
        GameView.recordStore = keyInput;
        GameView.spriteSet = dialogBox;
        // misc.dat holds four tables of records tagged 1 to 4, then the tag-5 stage table
        byte[] byteMisc = BatchRenderer.loadFile("/misc.dat");
        // Record offsets are relative to base. The short at base + 2 is the tag-1 count, and the
        // first record starts at base + 4.
        short base = BatchRenderer.readShort(0, byteMisc);
        short recordCount = BatchRenderer.readShort(base + 2, byteMisc);
        GameView.aiParams = new int[recordCount][];
        int offset = 4;
        for (int recordIndex = 0; recordIndex < recordCount; recordIndex++) {
            short tag = BatchRenderer.readShort(base + offset, byteMisc);
            offset += 2;
            // A record whose tag does not match moves past its two tag bytes only and leaves its
            // array entry null. Later offsets therefore depend on every tag matching.
            if (tag == 1) {
                GameView.aiParams[recordIndex] = new int[13];
                for (int fieldIndex = 0; fieldIndex < 13; fieldIndex++) {
                    byte value = byteMisc[base + offset + fieldIndex];
                    // Bytes are stored signed, so file values 128 to 255 appear as negatives in
                    // the records.
                    GameView.aiParams[recordIndex][fieldIndex] = value;
                }
                int[] record = GameView.aiParams[recordIndex];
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
        GameView.opponentOrder = new int[len][];
        for (int recordIndex = 0; recordIndex < len; recordIndex++) {
            short tag = BatchRenderer.readShort(base + offset, byteMisc);
            offset += 2;
            if (tag == 2) {
                GameView.opponentOrder[recordIndex] = new int[14];
                for (int fieldIndex = 0; fieldIndex < 14; fieldIndex++) {
                    byte value = byteMisc[base + offset + fieldIndex];
                    GameView.opponentOrder[recordIndex][fieldIndex] = value;
                }
                offset += 14;
            }
        }
        len = byteMisc[base + offset + 2] + 256 & 0xff;
        offset += 3;
        GameView.poseSequences = new int[len][];
        for (int recordIndex = 0; recordIndex < len; recordIndex++) {
            short tag = BatchRenderer.readShort(base + offset, byteMisc);
            offset += 2;
            if (tag == 3) {
                GameView.poseSequences[recordIndex] = new int[20];
                for (int fieldIndex = 0; fieldIndex < 20; fieldIndex++) {
                    byte value = byteMisc[base + offset + fieldIndex];
                    GameView.poseSequences[recordIndex][fieldIndex] = value;
                }
                offset += 20;
            }
        }
        len = byteMisc[base + offset + 2] + 256 & 0xff;
        offset += 3;
        GameView.stagePoses = new int[len][];
        for (int recordIndex = 0; recordIndex < len; recordIndex++) {
            short tag = BatchRenderer.readShort(base + offset, byteMisc);
            offset += 2;
            if (tag == 4) {
                GameView.stagePoses[recordIndex] = new int[14];
                for (int fieldIndex = 0; fieldIndex < 14; fieldIndex++) {
                    byte value = byteMisc[base + offset + fieldIndex];
                    GameView.stagePoses[recordIndex][fieldIndex] = value;
                }
                offset += 14;
            }
        }
        // The count byte before the tag-5 table is not used. Exactly 14 bytes are read when the
        // tag matches; otherwise characterEffects is not replaced.
        byte lastCount = byteMisc[base + offset + 2];
        offset += 3;
        short lastTag = BatchRenderer.readShort(base + offset, byteMisc);
        offset += 2;
        if (lastTag == 5) {
            GameView.characterEffects = new byte[14];
            for (int characterIndex = 0; characterIndex < 14; characterIndex++) {
                GameView.characterEffects[characterIndex] = byteMisc[base + offset + characterIndex];
            }
        }
        String text = MessageBox.loadText(50);
        // showTurnMessage reads these 90 labels, so this must run before any turn message.
        for (int labelIndex = 0; labelIndex < 90; labelIndex++) {
            labelTexts[labelIndex] = GameView.segmentAt(labelIndex, text);
        }
        moveCounter = 0;
        System.out.println("from start!");
        game = ShanghaiChessLite.instance.overlayHelper;
    }

    public final void firstInit() {
        // Does nothing until logoStep reaches 3; before that initDone keeps its value.
        if (logoStep == 3) {
            System.out.println("first init");
            ImageCache.clearAllChars();
            ImageCache.clearAllImages();
            System.gc();
            logoFader = null;
            initDone = true;
        }
    }

   /**
    * Runs one frame of input handling for the current scene. Scenes 0 and 99 do nothing, and most
    * actions are delayed by a few frames after a press.
    */
   public final void updateScene() {
      int currentScene = this.scoreX;
      // The ring's closing slide (31, 33) takes no input, so no title key changes the mode that
      // scene 35 reads from selectedMenuItem.
      if (currentScene == 99 || currentScene == 31 || currentScene == 33) {
         return;
      }
      if (currentScene != 0) {
         if (currentScene == 30) {
            int[] ids = new int[9];
            ids[0] = 10;
            ids[1] = 16;
            BatchRenderer.setKeys(ids);
            int[] xs = new int[10];
            int[] ys = new int[10];
            int[] widths = new int[10];
            int[] heights = new int[10];
            // Slot 0 is parked off-screen with zero size, so it can never be hit.
            xs[0] = -Canvas.marginX;
            ys[0] = Canvas.marginY;
            heights[0] = 0;
            widths[0] = 0;
            if (selectedMenuItem == 99) {
               int left = Canvas.originX;
               xs[1] = (screenWidth >> 1) + left;
               int top = Canvas.originY;
               ys[1] = top + 0 + 95;
               widths[1] = 86;
               heights[1] = 95;
               xs[2] = left + 10 + 86;
               ys[2] = top + 100 + 95;
               widths[2] = 86;
               heights[2] = 95;
            } else {
               if (GameView.sideCodes[0] == 0) {
                  xs[1] = Canvas.originX + 50 + 86;
                  ys[1] = Canvas.originY + 0 + 95;
                  widths[1] = 86;
                  heights[1] = 95;
               } else {
                  xs[1] = Canvas.originX + 360;
                  ys[1] = Canvas.originY + 0 + 95;
                  widths[1] = 86;
                  heights[1] = 95;
               }
               xs[2] = Canvas.originX + 190 + 86;
               ys[2] = Canvas.originY + 100 + 25;
               widths[2] = 86;
               heights[2] = 25;
            }

            Canvas.setRegions(xs, ys, widths, heights);
            int[] buttonX = Canvas.regionX;
            int[] buttonY = Canvas.regionY;
            int[] buttonW = Canvas.regionHalfWidth;
            int[] buttonH = Canvas.regionHalfHeight;
            BatchRenderer.setTouchAreas(buttonX, buttonY, buttonW, buttonH);

            int timer = this.pressCountdown;
            // The press at the bottom of this scene sets pressCountdown to 1, and each later frame
            // adds one, so the action runs on the third frame after the press, when the value
            // reaches 4.
            if (timer > 0 && (this.pressCountdown = timer + 1) > 3) {
               this.pressCountdown = 0;
               soundPlayer.play(19);
               byte piece = this.slotOrder[0];
               int locked;
               // Piece 8 is blocked while options[3] is 0, and piece 11 while options[4]
               // is 0. The second check overrides the first, and with the starting flags both
               // pieces begin blocked.
               if (piece == 8 && this.options[3] == 0) {
                  locked = 1;
               } else {
                  locked = 0;
               }
               if (piece == 11 && this.options[4] == 0) {
                  locked = 2;
               }

               if (selectedMenuItem == 0 && locked == 0) {
                  GameView.chosenCharacter = piece;
                  // Piece ids are the piece's order value shifted so that order 1 maps to id 52.
                  // For example, order 3 gives id 54, and subtracting 52 later gives back the
                  // zero-based index 2.
                  GameView.sideCodes[0] = GameView.characterOrder[piece] - 1 + 52;
                  this.stageBackgroundId = (byte) (this.randomIndex(2) + 56);
                  this.scoreX = 31;
                  int[] nextIds = new int[9];
                  nextIds[0] = 12;
                  nextIds[1] = 8;
                  BatchRenderer.setKeys(nextIds);
                  int[] nextXs = new int[10];
                  int[] nextYs = new int[10];
                  int[] nextWidths = new int[10];
                  int[] nextHeights = new int[10];
                  nextXs[0] = -Canvas.marginX;
                  nextYs[0] = Canvas.marginY;
                  nextHeights[0] = 0;
                  nextWidths[0] = 0;
                  // The single active button covers the lower-right quarter. With width 480 it
                  // starts at left + 240 and is 240 wide.
                  int halfWidth = Canvas.width >> 1;
                  nextXs[1] = Canvas.originX + halfWidth;
                  int halfHeight = Canvas.height >> 1;
                  nextYs[1] = Canvas.originY + halfHeight;
                  nextWidths[1] = halfWidth;
                  nextHeights[1] = halfHeight;
                  Canvas.setRegions(nextXs, nextYs, nextWidths, nextHeights);
                  BatchRenderer.setTouchAreas(buttonX, buttonY, buttonW, buttonH);
               }

               if (selectedMenuItem == 1 && locked == 0) {
                  int[] sideCodes = GameView.sideCodes;
                  int first = sideCodes[0];
                  if (first != 0) {
                     byte chosen = this.slotOrder[0];
                     int order = GameView.characterOrder[chosen];
                     // Picking the piece that already sits in slot 0 only reassigns slot 0 and
                     // stays in scene 30. Any other piece becomes the opponent in slot 1 and moves
                     // on to scene 33.
                     if (first != order - 1 + 52) {
                        GameView.chosenCharacter = chosen;
                        sideCodes[1] = order - 1 + 52;
                        this.stageBackgroundId = (byte) (this.randomIndex(2) + 56);
                        this.scoreX = 33;
                     } else {
                        GameView.chosenCharacter = this.slotOrder[0];
                        sideCodes[0] = GameView.characterOrder[GameView.chosenCharacter] - 1 + 52;
                        this.scoreX = 30;
                     }
                  } else {
                     GameView.chosenCharacter = this.slotOrder[0];
                     sideCodes[0] = GameView.characterOrder[GameView.chosenCharacter] - 1 + 52;
                     this.scoreX = 30;
                  }
               }
            }

            // A new swipe is read only while no swipe is running, so an animating swipe cannot be
            // restarted mid-way.
            if (this.ringSpin == 0) {
               int height = screenHeight;
               int width = screenWidth;
               int touchX = BatchRenderer.touchX;
               int touchY = BatchRenderer.touchY;
               // only touches in the lower half of the screen start a swipe
               if (touchX >= 0 && touchY >= height >> 1 && touchX < width && touchY < height) {
                  int position = this.touchDownX;
                  // swipeDistance is taken only while dragMoved is 0, measured from the previous
                  // surfaceHeight, which then moves to the current position.
                  if (position > 0 && this.dragMoved == 0) {
                     this.swipeDistance = this.surfaceHeight - position;
                     this.surfaceHeight = position;
                  }
                  if (this.surfaceHeight > 0 && this.dragMoved > 0) {
                     int step = this.swipeDistance % Canvas.width;
                     this.ringSpin = 0;
                     int delta = this.dragOffsetX;
                     int direction;
                     // A positive drag delta maps to -1 and a negative one to 1. Both need a size
                     // of at least 2 and must differ from touchDownX. For example, dragOffsetX 5
                     // with touchDownX 40 gives -1, which becomes ringSpin 1 starting at
                     // frame 0.
                     if (delta != 0) {
                        if (delta > 0) {
                           if (Math.abs(delta) >= 2 && this.dragOffsetX != this.touchDownX) {
                              direction = -1;
                           } else {
                              direction = 0;
                           }
                        } else if (Math.abs(delta) >= 2 && this.dragOffsetX != this.touchDownX) {
                           direction = 1;
                        } else {
                           direction = 0;
                        }
                     } else {
                        direction = 0;
                     }
                     if (direction == 1) {
                        this.ringSpin = 2;
                        this.ringPhase = 3;
                     } else if (direction == -1) {
                        this.ringSpin = 1;
                        this.ringPhase = 0;
                     }
                  }
               }
            }

            if (!keyInput.justPressed(10) && !keyInput.justPressed(16)) {
               return;
            }
            // This runs after the countdown check, so a press seen again on a later frame puts the
            // timer back to 1 and restarts the three-frame wait.
            this.pressCountdown = 1;
            return;
         }

         if (currentScene == 35) {
            if (selectedMenuItem == 0) {
               int[] sideCodes = GameView.sideCodes;
               int first = sideCodes[0] = GameView.characterOrder[GameView.chosenCharacter] - 1 + 52;
               // The opponent comes from opponentOrder, with the row given by the player's piece index
               // and the column by the current round.
               sideCodes[1] = GameView.opponentOrder[first - 52][GameView.storyStage] - 1 + 52;
               dialogBox.recycle();
               dialogBox.pauseCounter = 2;
               dialogBox.pauseLength = 2;
               dialogBox.setColorScheme(0);
               dialogBox.state = 6;
               int round = GameView.storyStage;
               int width = Canvas.width;
               // The text box is the screen width less an eighth, centred because the shift binds
               // looser than the minus. With width 480 and height 800 this gives x 30, width 420,
               // y 452 and height 400 - 100 - 48 = 252.
               int boxWidth = width - (width >> 3);
               int boxHeight = Canvas.height >> 1;
               String label = MessageBox.loadText(sideCodes[0] - 52 + 1);
               dialogBox.startText(GameView.extractBetween(round, label), Canvas.width - boxWidth >> 1, boxHeight + 52, boxWidth, boxHeight - (Canvas.height >> 3) - 48, 0L, 528);
               int index = sideCodes[0] - 52;
               // The player's piece starts with the count for this round and piece, while the
               // opponent's piece always starts at 9.
               updateTrack(index, GameView.stagePoses[GameView.storyStage][index]);
               updateTrack(sideCodes[1] - 52, 9);
               GameView.fighterSlide = 0;
               this.scoreX = 80;
               GameView.phase = 1;
               this.moveCounter = 10;
            }

            if (selectedMenuItem == 1) {
               int[] sideCodes = GameView.sideCodes;
               // Nothing happens until a first piece is chosen, because sideCodes[0] stays 0 until
               // then.
               if (sideCodes[0] != 0) {
                  sideCodes[1] = GameView.characterOrder[GameView.chosenCharacter] - 1 + 52;
                  this.resetGame();
                  int index = sideCodes[0] - 52;
                  updateTrack(index, GameView.stagePoses[GameView.storyStage][index]);
                  updateTrack(sideCodes[1] - 52, 9);
                  GameView.fighterSlide = 0;
                  this.scoreX = 80;
                  GameView.phase = 1;
                  this.moveCounter = 10;
               }
            }
            return;
         }

         if (currentScene == 40) {
            if (keyInput.justPressed(10)) {
               soundPlayer.play(16);
               this.skipRequested = 1;
            }
            // The countdown only resets here and does not change the scene.
            if (this.skipRequested > 0 && ++this.pressCountdown > 3) {
               this.pressCountdown = 0;
               return;
            }
         } else if (currentScene == 50) {
            if (keyInput.justPressed(8)) {
               soundPlayer.play(16);
               this.pressedButton = 1;
               this.pressed = true;
            }
            // backButtonScale grows by 0.1 each frame from 1.0 and the action waits until it passes
            // 1.3. Because this is a float comparison, the exact frame count depends on rounding.
            if (this.pressed && (this.backButtonScale += 0.1F) > 1.3F) {
               this.backButtonScale = 1.0F;
               // A value of 0 frees every texture and sprite and stays in scene 50. Any other
               // value returns to the title screen.
               if (this.pressedButton == 0) {
                  ImageCache.clearAllImages();
                  ImageCache.clearAllChars();
                  System.gc();
                  this.pressedButton = -1;
                  this.scoreX = 50;
                  this.pressed = false;
               } else {
                  openMenu(menuScreen, true);
                  this.pressedButton = -1;
                  this.moveCounter = 10;
               }
            }
         } else {
            boolean confirmed;
            if (this.titleMenu) {
               // The index of the matched id becomes selectedMenuItem, so id 12 is item 0 and id 16 is
               // item 6. The first press on an item only highlights it, and a second press on the
               // same item confirms it.
               int[] buttons = {12, 10, 7, 17, 14, 8, 16};
               for (int item = 0; item < 7; item++) {
                  if (keyInput.justPressed(buttons[item])) {
                     selectedMenuItem = item;
                     if (this.lastPressedItem != item) {
                        soundPlayer.play(14);
                        this.lastPressedItem = item;
                     } else {
                        soundPlayer.play(15);
                        this.itemConfirmed = true;
                     }
                     break;
                  }
               }
               // Confirmation takes effect only after pressScale passes 1.3. The handlers
               // below set it back to 1.0 so the next press starts fresh.
               confirmed = this.itemConfirmed && (this.pressScale += 0.1F) > 1.3F;
            } else {
               if (currentScene == 70) {
                  return;
               }
               if (currentScene == 99) {
                  return;
               }
               // The help screen's scroll and close keys are its own (update runs them).
               if (currentScene == 999) {
                  return;
               }
               // menuMode 2 is a two-choice dialog. Button 9 picks 1 and button 8 picks 0, and if
               // both are seen in one frame, 8 wins because it is checked last.
               if (GameView.menuMode != 2) {
                  int[] buttons = {8, 9, 10, 11, 12, 13, 14};
                  for (int item = 0; item < 7; item++) {
                     if (keyInput.justPressed(buttons[item])) {
                        selectedMenuItem = item;
                        if (this.lastPressedItem != item) {
                           soundPlayer.play(17);
                           this.lastPressedItem = item;
                        } else {
                           soundPlayer.play(16);
                           this.itemConfirmed = true;
                        }
                        break;
                     }
                  }
                  confirmed = this.itemConfirmed && (this.pressScale += 0.1F) > 1.3F;
               } else {
                  if (keyInput.justPressed(9)) {
                     soundPlayer.play(15);
                     this.dialogChoice = 1;
                     this.dialogAnswered = true;
                  }
                  if (keyInput.justPressed(8)) {
                     soundPlayer.play(15);
                     this.dialogAnswered = true;
                     this.dialogChoice = 0;
                  }
                  // The dialog answer uses the same frame countdown on pressCountdown as scene 30 and
                  // fires once it exceeds 3.
                  confirmed = this.dialogAnswered && ++this.pressCountdown > 3;
               }
            }

            if (confirmed) {
               if (this.titleMenu) {
                  // Main-menu actions are ignored once a scene above 20 has started, so a late
                  // confirmation cannot restart a game already in progress.
                  if (this.scoreX > 20) {
                     return;
                  }
                  int item = selectedMenuItem;
                  if (item == 0) {
                     this.checkConnection(1);
                     ImageCache.clearAllChars();
                     ImageCache.clearAllImages();
                     GameView.gameMode = 0;
                     GameView.coins = 0;
                     GameView.stage = 0;
                     GameView.fighterSlide = 0;
                     this.clearCandidates();
                     for (int i = 0; i < 14; i++) {
                        GameView.characterOrder[i] = GameView.defaultCharacterOrder[i];
                     }
                     for (int i = 0; i < 10; i++) {
                        GameView.stageScores[i] = 0;
                     }
                     GameView.storyStage = 0;
                     int[] sideCodes = GameView.sideCodes;
                     sideCodes[0] = 0;
                     sideCodes[1] = 1;
                     GameView.pendingRetry = 0;
                     dialogBox.recycle();
                     dialogBox.pauseCounter = 2;
                     dialogBox.pauseLength = 2;
                     int width = Canvas.width;
                     // widest multiple of 24 that leaves at least one column free
                     int boxWidth = (width / 24 - 1) * 24;
                     dialogBox.start(16, width - boxWidth >> 1, 5, boxWidth, Canvas.height, 1664);
                     FrameTimer.running = true;
                     // Current and last time both restart from startTime, so the first one-second
                     // interval counts from the moment this mode begins.
                     FrameTimer.now = FrameTimer.lastTick = FrameTimer.startTime;
                     FrameTimer.tickInterval = 1000;
                     dialogBox.setColorScheme(6);
                     this.prologueBackgroundId = 56;
                     for (int i = 0; i < 2; i++) {
                        this.prologueSpriteX[i] = Canvas.width >> 1;
                     }
                     this.prologueCharIds[0] = 1;
                     this.prologueCharIds[1] = 2;
                     // All 14 cells start at 5. This matches the 14 entries copied into characterOrder
                     // above.
                     for (int i = 0; i < 14; i++) {
                        updateTrack(i, 5);
                     }
                     // Each slot starts holding its own index, so slot i shows piece i.
                     for (int i = 0; i < this.slotOrder.length; i++) {
                        this.slotOrder[i] = (byte) i;
                     }
                     this.layoutHelpScreen();
                     this.scoreX = 40;
                     soundPlayer.play(4, true, false);
                     return;
                  }

                  if (item == 1) {
                     this.checkConnection(1);
                     ImageCache.clearAllChars();
                     ImageCache.clearAllImages();
                     GameView.gameMode = 1;
                     GameView.coins = 0;
                     GameView.stage = 0;
                     GameView.fighterSlide = 0;
                     this.clearCandidates();
                     for (int i = 0; i < 14; i++) {
                        GameView.characterOrder[i] = GameView.defaultCharacterOrder[i];
                     }
                     GameView.storyStage = 0;
                     GameView.sideCodes[0] = 0;
                     dialogBox.padY = dialogBox.padX = (short) 0;
                     for (int i = 0; i < 14; i++) {
                        updateTrack(i, 5);
                     }
                     for (int i = 0; i < this.slotOrder.length; i++) {
                        this.slotOrder[i] = (byte) i;
                     }
                     this.scoreX = 30;
                     this.moveCounter = 300;
                     soundPlayer.play(4, true, false);
                     return;
                  }

                  if (item == 2) {
                     GameView.gameMode = 0;
                     GameView.pendingRetry = 1;
                     for (int i = 0; i < 10; i++) {
                        GameView.stageScores[i] = 0;
                     }
                     this.gameView.loadProgress();
                     // With saveMissing at 0 the match starts at once. Otherwise the item is
                     // re-armed so it can be confirmed again later.
                     if (saveMissing == 0) {
                        int[] sideCodes = GameView.sideCodes;
                        int first = sideCodes[0] = GameView.characterOrder[GameView.chosenCharacter] - 1 + 52;
                        sideCodes[1] = GameView.opponentOrder[first - 52][GameView.storyStage] - 1 + 52;
                        int[] scores = GameView.scores;
                        scores[0] = 0;
                        scores[1] = 0;
                        for (int i = 0; i < 14; i++) {
                           // Replay starts every cell at 9, unlike the count of 5 used in a new
                           // game.
                           updateTrack(i, 9);
                        }
                        this.resetGame();
                        GameView.phase = 2;
                        this.versusChoice = 0;
                        this.pressCountdown = 0;
                        this.scoreX = 80;
                        this.moveCounter = 10;
                     } else {
                        this.selectedIndex = 10;
                        if (this.scoreX != 99) {
                           this.itemConfirmed = false;
                           this.pressScale = 1.0F;
                        }
                     }
                     return;
                  }

                  if (item == 3) {
                     this.initVolume();
                     this.scoreX = 70;
                     return;
                  }

                  if (item == 4) {
                     this.backButtonScale = 1.0F;
                     this.pressedButton = -1;
                     int[] ids = new int[]{10, 8, 0, 10, 0, 0, 0, 16};
                     BatchRenderer.setKeys(ids);
                     int[] xs = new int[10];
                     int[] ys = new int[10];
                     int[] widths = new int[10];
                     int[] heights = new int[10];
                     // Slots 0 and 8 both get the off-screen, zero-size rectangle.
                     int hiddenX = xs[0] = -Canvas.marginX;
                     int hiddenY = ys[0] = Canvas.marginY;
                     heights[0] = 0;
                     widths[0] = 0;
                     xs[8] = hiddenX;
                     ys[8] = hiddenY;
                     heights[8] = 0;
                     widths[8] = 0;
                     int left = Canvas.originX;
                     xs[1] = left + 0 + 22 + 60;
                     // The button row sits 22 units above the bottom edge, since -102 + 20 + 60 =
                     // -22. With screenHeight 800 that is top + 778, and the two buttons start at
                     // left + 82 and left + 467.
                     int rowY = ys[1] = Canvas.originY + screenHeight - 102 + 20 + 60;
                     widths[1] = 70;
                     heights[1] = 60;
                     xs[2] = left + 407 + 60;
                     ys[2] = rowY;
                     widths[2] = 70;
                     heights[2] = 60;
                     Canvas.setRegions(xs, ys, widths, heights);
                     BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
                     this.scoreX = 50;
                     return;
                  }
               } else {
                  int item = selectedMenuItem;
                  if (item == 0) {
                     openMenu(gameScreen, false);
                     this.checkConnection(1);
                     return;
                  }

                  if (item == 5) {
                     openMenu(menuScreen, true);
                     this.checkConnection(0);
                     this.resetMatch();
                     return;
                  }

                  if (item == 2) {
                     // The first confirmation opens the dialog. Once it is answered and the
                     // countdown passes 3, answer 0 clears options[0] and the board layout
                     // returns.
                     boolean answered = this.dialogAnswered;
                     if (!answered) {
                        this.pressCountdown = 0;
                        this.itemConfirmed = false;
                        this.pressScale = 1.0F;
                     }
                     if (GameView.menuMode != 2) {
                        this.layoutResignDialog();
                        GameView.menuMode = 2;
                     } else if (answered && this.pressCountdown > 3) {
                        this.dialogAnswered = false;
                        this.pressCountdown = 0;
                        if (this.dialogChoice == 0) {
                           GameView.lifePoints[0] = 0;
                        }
                        GameView.menuMode = 0;
                        this.layoutBoard();
                        openMenu(gameScreen, false);
                     }
                     return;
                  }

                  if (item == 4) {
                     this.initVolume();
                     this.scoreX = 70;
                     this.itemConfirmed = false;
                     this.pressScale = 1.0F;
                     return;
                  }

                  if (item == 3) {
                     this.layoutHelpScreen();
                     this.scoreX = 999;
                     this.layoutHelpScreen();
                     this.itemConfirmed = false;
                     this.pressScale = 1.0F;
                     return;
                  }

                  // Each confirmation toggles menuMode between 0 and 1 and swaps the layout to
                  // match.
                  if (item == 1) {
                     if (GameView.menuMode == 0) {
                        this.initLayout();
                        GameView.menuMode = 1;
                     } else {
                        this.layoutButtons();
                        GameView.menuMode = 0;
                     }
                     this.pressScale = 1.0F;
                     this.itemConfirmed = false;
                  }
               }
            }
         }
      }
   }

    /**
     * Sets GameView.moveMarks to 1 on every square the piece on selectedIndex may move to or capture,
     * and on selectedIndex itself.
     */
    public final void markMoves() {
        for (int i = 0; i < 32; i++)
            GameView.moveMarks[i] = 0;
        int selectedSquare = GameView.selectedIndex;
        GameView.moveMarks[selectedSquare] = 1;
        selectedIndex = GameView.cellPieces[selectedSquare];

        if (selectedIndex < 0) {
            return;
        }
        // Empty squares and face-down squares (17) have no moves, so only the start square stays
        // marked.
        if (selectedIndex > 16) {
            return;
        }

        if ( ((selectedIndex > 10) ? (selectedIndex - 10) : selectedIndex) == 3 ) { //slides along a line
            int originCell;
            for (int dirIndex = 0; dirIndex < 4; dirIndex++) { //direction 0~3
                originCell = GameView.selectedIndex;
                int row = originCell >> 3;
                int scanCol = originCell & 7;
                for (int scanStep = 0; scanStep < 8; scanStep++) {
                    row += dirY[dirIndex];
                    scanCol += dirX[dirIndex];
                    if (scanCol>=0 && scanCol<8 && row>=0 && row<4) {
                        if (selectedIndex<0 || selectedIndex>16) {
                            break;
                        }
                        int scanCell = (row<<3) + scanCol;
                        int sq = GameView.cellPieces[scanCell];

                        if (sq == -1) {
                            GameView.moveMarks[scanCell] = 1;
                            continue;
                        } else if (sq>=0 && sq<=16) {
                            if (selectedIndex<=6) {
                                if (sq>6) {
                                    sq -= 10;
                                    if (selectedIndex>=sq) {
                                        GameView.moveMarks[scanCell] = 1;
                                    }
                                } else {
                                    GameView.moveMarks[scanCell] = 0;
                                }
                            } else {
                                if (sq<10) {
                                    sq+=10;
                                    if (selectedIndex>=sq) {
                                        GameView.moveMarks[scanCell] = 1;
                                    }
                                } else {
                                    GameView.moveMarks[scanCell] = 0;
                                }
                            }
                        } else if (GameView.cellPieces[scanCell] == 17) {
                            GameView.moveMarks[scanCell] = 1;
                        }
                    }
                    break; // stop at the first occupied square or the board edge
                }
            }
        } else if ( ((selectedIndex > 10) ? (selectedIndex - 10) : selectedIndex) == 1 ) { //cannon
            // The first pass marks only adjacent empty squares. The second pass finds captures,
            // which need exactly one occupied square between the cannon and its target.
            int originCell;
            for (int dirIndex = 0; dirIndex < 4; dirIndex++) { //direction 0~3
                originCell = GameView.selectedIndex;
                int row = (originCell >> 3) + dirY[dirIndex];
                int scanCol = (originCell & 7) + dirX[dirIndex];
                if (scanCol>=0 && scanCol<8 && row>=0 && row<4) {
                    if (selectedIndex<0 || selectedIndex>16) {
                        break;
                    }
                    int scanCell = (row<<3) + scanCol;
                    if (GameView.cellPieces[scanCell] == -1) {
                        GameView.moveMarks[scanCell] = 1;
                    }
                }
            }
            for (int dirIndex = 0; dirIndex < 4; dirIndex++) { //direction 0~3
                originCell = GameView.selectedIndex;
                int row = originCell >> 3;
                int scanCol = originCell & 7;

                boolean jumping = false;
                for (int col = 0; col < 8; col++) {
                    row += dirY[dirIndex];
                    scanCol += dirX[dirIndex];
                    if (scanCol>=0 && scanCol<8 && row>=0 && row<4) {
                        if (selectedIndex<0 || selectedIndex>16) {
                            break;
                        }
                        int scanCell = (row<<3) + scanCol;
                        int sq = GameView.cellPieces[scanCell];
                        if (sq == -1) {
                            continue;
                        }
                        // The first occupied square is the screen. It is jumped over and is never
                        // itself a target.
                        if (!jumping) {
                            jumping = true;
                            continue;
                        }
                        // The cannon ignores rank: any opposing piece behind the screen is marked.
                        if (sq>=0 && sq<=16) {
                            if (selectedIndex<=6) {
                                if (sq>6) {
                                    GameView.moveMarks[scanCell] = 1;
                                } else {
                                    GameView.moveMarks[scanCell] = 0;
                                }
                            } else if (sq<10) {
                                GameView.moveMarks[scanCell] = 1;
                            } else {
                                GameView.moveMarks[scanCell] = 0;
                            }
                        } else {
                            GameView.moveMarks[scanCell] = 1;
                        }
                    }
                    break; // stop at the target behind the screen or the board edge
                }
            }
        } else {
            for (int dirIndex = 0; dirIndex < 4; dirIndex++) { //direction 0~3
                int originCell = GameView.selectedIndex;
                int row = (originCell >> 3) + dirY[dirIndex];
                int scanCol = (originCell & 7) + dirX[dirIndex];
                if (scanCol>=0 && scanCol<8 && row>=0 && row<4) {
                    if (selectedIndex<0 || selectedIndex>16) {
                        break;
                    }
                    int scanCell = (row<<3) + scanCol;
                    int sq = GameView.cellPieces[scanCell];
                    if (sq>=0 && sq<=16) {
                        if (selectedIndex<=6) {
                            if (sq>6) {
                                sq -= 10;
                                if (selectedIndex>=sq) {
                                    if (selectedIndex!=6 || sq!=0) {
                                        GameView.moveMarks[scanCell] = 1;
                                    } else { //king vs pawn
                                        GameView.moveMarks[scanCell] = 0;
                                    }
                                } else {
                                    // This is the one case where a lower rank may take a higher
                                    // one.
                                    if (selectedIndex==0 && sq==6) {
                                        GameView.moveMarks[scanCell] = 1;
                                    } else {
                                        GameView.moveMarks[scanCell] = 0;
                                    }
                                }
                            } else {
                                GameView.moveMarks[scanCell] = 0;
                            }
                        } else {
                            if (sq<10) {
                                sq += 10;
                                if (selectedIndex>=sq) {
                                    if (selectedIndex!=16 || sq!=10) {
                                        GameView.moveMarks[scanCell] = 1;
                                    } else {
                                        GameView.moveMarks[scanCell] = 0;
                                    }
                                } else {
                                    if (selectedIndex==10 && sq==16) {
                                        GameView.moveMarks[scanCell] = 1;
                                    } else {
                                        GameView.moveMarks[scanCell] = 0;
                                    }
                                }
                            } else {
                                GameView.moveMarks[scanCell] = 0;
                            }
                        }
                    } else if (GameView.cellPieces[scanCell] == -1) {
                        GameView.moveMarks[scanCell] = 1;
                    } else {
                        // Any other value, in practice a face-down square, is marked as reachable.
                        GameView.moveMarks[scanCell] = 1;
                    }
                }
            }
        }
    }

    public final void clearCandidates() {
        slotMapBuilt = 0;
        for (int i = 0; i < 16; i++) {
            pieceMoveCounts[i] = 0;
        }
        for (int i = 0; i < 32; i++) {
            cellPieceSlots[i] = 0;
        }
    }

    /**
     * Depth-first search for chains of captures starting at chainCell. searchPaths[0] holds the current
     * chain; the highest-scoring chain is copied to searchPaths[1], ended by -1, and its score goes
     * into bestPathGain. The caller must start with searchPathLength 0, searchMask cleared and bestPathGain
     * set. chainPiece - chainSideBase must index rankDone and pathLengthLimits.
     */
    public final int searchPath(int chainSideBase, int victimSideBase, int chainPiece, int chainCell) {
        int bestScore = 0;
        int upCapture, downCapture, leftCapture, rightCapture;
        boolean ok;
        if (chainCell == -1) {
            return 0;
        }
        // searchMask is offset by one in both axes, so board square (r, c) sits at [r+1][c+1]. A 2
        // means the square is already on the current chain and cannot be revisited.
        ok = (searchMask[(chainCell>>3)+1][(chainCell & 7)+1] == 0);
        if (!ok) {
            return 0;
        }

        // Slots 0..3 receive one capture square per direction; -1 means none.
        for (int i = 0; i < 10; i++) {
            targetBuffer[i] = -1;
        }

        if (chainCell >= 0) {
            // pos is passed unchanged to every recursive call, so a value other than -1 fixes the
            // piece type for the whole chain. With -1, each step reads whatever stands on chainCell.
            if (chainPiece == -1) {
                selectedIndex = GameView.cellPieces[chainCell];
            } else {
                selectedIndex = chainPiece;
            }
            if (selectedIndex >= 0 && selectedIndex <= 16) {
                // Unlike markMoves, only captures are collected here; empty squares are not
                // targets.
                if ((((selectedIndex > 10) ?( selectedIndex - 10) : selectedIndex)) == 3) { //slides along a line
                    for (int captureDir = 0; captureDir < 4; captureDir++) { //direction 0~3
                        int originCell = chainCell;
                        int tempY = originCell >> 3;
                        int tempX = originCell & 7;
                        for (int col = 0; col < 8; col++) {
                            tempY += dirY[captureDir];
                            tempX += dirX[captureDir];
                            if (tempX>=0 && tempX<8 && tempY>=0 && tempY<4) {
                                int boardIdx = (tempY<<3) + tempX;
                                int sq = GameView.cellPieces[boardIdx];
                                if (sq == -1) {
                                    continue;
                                }
                                if (sq>=0 && sq<=16) {
                                    if (selectedIndex<=6) {
                                        if (sq>6) {
                                            sq -= 10;
                                            if (selectedIndex>=sq) {
                                                targetBuffer[captureDir] = boardIdx;
                                            }
                                        }
                                    } else {
                                        if (sq<10) {
                                            sq+=10;
                                            if (selectedIndex>=sq) {
                                                targetBuffer[captureDir] = boardIdx;
                                            }
                                        }
                                    }
                                }
                            }
                            break; // stop at the first occupied square or the board edge
                        }
                    }
                } else if ((((selectedIndex > 10) ?( selectedIndex - 10) : selectedIndex)) == 1) { //cannon
                    for (int captureDir = 0; captureDir < 4; captureDir++) { //direction 0~3
                        boolean jumping;
                        int tempX;
                        int tempY = chainCell >> 3;
                        tempX = chainCell & 7;
                        jumping = false;
                        for (int col = 0; col < 8; col++) {
                            tempY += dirY[captureDir];
                            tempX += dirX[captureDir];

                            if (tempX>=0 && tempX<8 && tempY>=0 && tempY<4) {
                                int boardIdx = (tempY<<3) + tempX;
                                int sq = GameView.cellPieces[boardIdx];
                                if (sq == -1) {
                                    continue;
                                }
                                if (!jumping) {
                                    jumping = true;
                                    continue;
                                }
                                if (sq>=0 && sq<=16) {
                                    if (selectedIndex<=6) {
                                        // Cannon captures ignore rank, so any opposing piece
                                        // behind the screen qualifies.
                                        if (sq>=10) {
                                            targetBuffer[captureDir] = boardIdx;
                                        }
                                    } else if (sq<=6) {
                                        targetBuffer[captureDir] = boardIdx;
                                    }
                                }
                            }
                            break; // stop at the target behind the screen or the board edge
                        }
                    }
                } else {
                    for (int captureDir = 0; captureDir < 4; captureDir++) { //direction 0~3
                        int tempX = 0, tempY;
                        tempY = (chainCell >> 3) + dirY[captureDir];
                        tempX = (chainCell & 7) + dirX[captureDir];
                        if (tempX>=0 && tempX<8 && tempY>=0 && tempY<4) {
                            int boardIdx = (tempY<<3) + tempX;
                            int sq = GameView.cellPieces[boardIdx];
                            if (sq>=0 && sq<=16) {
                                if (selectedIndex<=6) {
                                    if (sq>6) {
                                        sq -= 10;
                                        if (selectedIndex>=sq) {
                                            if (selectedIndex!=6 || sq!=0) { //king may not take pawn
                                                targetBuffer[captureDir] = boardIdx;
                                            }
                                        } else {
                                            if (selectedIndex==0 && sq==6) { //pawn takes king
                                                targetBuffer[captureDir] = boardIdx;
                                            }
                                        }
                                    }
                                } else {
                                    if (sq<10) {
                                        sq += 10;
                                        if (selectedIndex>=sq) {
                                            if (selectedIndex!=16 || sq!=10) {
                                                targetBuffer[captureDir] = boardIdx;
                                            }
                                        } else {
                                            if (selectedIndex==10 && sq==16) {
                                                targetBuffer[captureDir] = boardIdx;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // These must be copied into locals first because targetBuffer is a shared field that
        // each nested call overwrites.
        upCapture = targetBuffer[0];
        downCapture = targetBuffer[1];
        leftCapture = targetBuffer[2];
        rightCapture = targetBuffer[3];
        // The mark and the searchPathLength increment are undone at the end of this call, so sibling
        // branches can reuse the square.
        searchMask[(chainCell>>3)+1][(chainCell & 7)+1] = 2;
        searchPaths[0][searchPathLength] = chainCell;
        searchPathLength++;

        bestScore += searchPath(chainSideBase, victimSideBase, chainPiece, upCapture);
        bestScore += searchPath(chainSideBase, victimSideBase, chainPiece, downCapture);
        bestScore += searchPath(chainSideBase, victimSideBase, chainPiece, leftCapture);
        bestScore += searchPath(chainSideBase, victimSideBase, chainPiece, rightCapture);
        if (bestScore>0) { return 1; }

        // searchPathLength counts the start square, so 3 means at least two captures. Scoring skips
        // index 0, the start square. For example, captured values of 40 and 24 add 5 and 3 after
        // >> 3, giving cumulative scores of 5 and then 8.
        if (rankDone[chainPiece - chainSideBase] == 0 && searchPathLength >= 3) {
            int i = 1;
            int score = 0;
            for (; i < searchPathLength; i++) {
                int capturedCode = GameView.cellPieces[searchPaths[0][i]];
                if (capturedCode >= 10) { capturedCode -= 10; }
                int captureGain = GameView.pieceValues[capturedCode] >> 3;
                score += captureGain;
                searchPathGains[0][i] = score;
            }

            if (score > bestPathGain) {
                // The -1 ends the stored chain, so searchPaths[1] needs room for searchPathLength + 1
                // entries.
                searchPaths[1][searchPathLength] = -1;
                for (i = 0; i < searchPathLength; i++) {
                    searchPaths[1][i] = searchPaths[0][i];
                    searchPathGains[1][i] = searchPathGains[0][i];
                }
                bestPathGain = score;
            }
        }
        // Once a chain reaches this piece's limit, its rankDone slot and every lower slot are set,
        // which stops further scoring for them. The loop leaves hintStep equal to chainPiece - chainSideBase.
        if (searchPathLength >= pathLengthLimits[chainPiece - chainSideBase]) {
            rankDone[chainPiece - chainSideBase] = 1;
            for (hintStep = 0; hintStep < chainPiece - chainSideBase; hintStep++) {
                rankDone[hintStep] = 1;
            }
        }
        searchMask[(chainCell>>3)+1][(chainCell & 7)+1] = 0;
        searchPathLength--;
        return 0;
    }

    /**
     * Returns how many of the 16 x 4 candidate squares hold a piece whose value lies in [lowCode, highCode].
     */
    public final byte collectCandidates(int lowCode, int highCode) {
        int pieceIndex, count = 0, reachedCell, k, linkIndex, reachedValue;
        for (k = 0; k < 64; k++) {
            enemySlotTargets[k] = -1;
        }
        k = 0;
        // k advances for every slot, even skipped ones, so enemySlotTargets[pieceIndex * 4 + linkIndex] keeps its
        // grid position and unused slots stay -1.
        for (pieceIndex = 0; pieceIndex < 16; pieceIndex++) {
            for (linkIndex = 0; linkIndex < 4; linkIndex++) {
                reachedCell = enemyTargets[pieceIndex][linkIndex];
                if (reachedCell >= 0) {
                    reachedValue = GameView.cellPieces[reachedCell];
                    if (reachedValue >= lowCode && reachedValue <= highCode) {
                        enemySlotTargets[k] = (byte)reachedCell;
                        count++;
                    }
                }
                k++;
            }
        }
        return (byte)count;
    }

    public final void drawMatchOverScreen() {
        GameView.drawBackground();

        // endScreenStep selects what is drawn: 10 redraws the selection while the board is idle,
        // and 15 draws the end-of-match banner.
        if (endScreenStep == 10) {
            if (this.stagesReached!=-1 && GameView.gameMode==0) {
                drawCardPage(1, this.stagesReached);
            }
        }

        if (endScreenStep == 15) {
            int w = Canvas.height, h = Canvas.width;
            // Shift binds looser than minus, so w3 is (w - 120) / 2. With h = 480, h3 = 12 and h2
            // = (480 - 288) / 2 = 96; with w = 800, w3 = 340.
            int h3 = (h-192)/24, h2 = (h - h3*24)/2, w3 = w - 120 >> 1, cw = 5;
            drawBoardFrame(60, h2, w3, h3, cw);
            // resultCode 1 picks the match-over line; any other value picks the defeat line. Both
            // are centred by (screenWidth - textWidth) >> 1.
            if (battleWon == 1) {
                canvas.drawText("對戰結束", screenWidth - Canvas.textWidth("對戰結束") >> 1, (Canvas.height>>1)-20-1, Canvas.rgb(250, 250, 250), Canvas.rgb(181, 1, 1));
            } else {
                canvas.drawText("玩家慘敗", screenWidth - Canvas.textWidth("玩家慘敗") >> 1, (Canvas.height>>1)-20-1, Canvas.rgb(250, 250, 250), Canvas.rgb(181, 1, 1));
            }
            canvas.drawText("點擊畫面後繼續", screenWidth - Canvas.textWidth("點擊畫面後繼續") >> 1, (Canvas.height>>1)+1, Canvas.rgb(250, 250, 250), Canvas.rgb(181, 1, 1));
        }
    }

    //on first use deals the pool randomly onto the hidden squares, then returns the piece under the target square
    public final int shuffleDeal() {
        byte result;
        int k, j;

        // hiddenLayoutDealt 0 means the board has not been dealt yet, so this branch runs once until hiddenLayoutDealt
        // is reset.
        if (hiddenLayoutDealt == 0) {
            // The pool is saved because dealing consumes it.
            for (k = 0; k < 32; k++)
                hiddenLayout[k] = (byte) GameView.piecePool[k];
            GameView.poolSize = 32;
            for (k = 0; k < 32; k++) {
                int rnd = randomIndex( GameView.poolSize );
                GameView.cellPieces[k] = GameView.piecePool[rnd];
                GameView.piecePool[rnd] = -1;

                GameView.poolSize--;
                // Closing the gap keeps the undealt pieces in the first poolSize entries, so the
                // next draw only sees pieces that are left.
                for (int tmp = rnd; tmp < 31; tmp++) {
                    GameView.piecePool[tmp] = GameView.piecePool[tmp + 1];
                }
                GameView.piecePool[31] = -1;
            }

            // After this block the pool is restored, blocked holds the hidden layout, and every
            // cell reads 17.
            for (k = 0; k < 32; k++)
                GameView.piecePool[k] = this.hiddenLayout[k];
            for (k = 0; k < 32; k++) {
                hiddenLayout[k] = (byte) GameView.cellPieces[k];
                GameView.cellPieces[k] = 17;
            }
            GameView.poolSize = 32;
            hiddenLayoutDealt = 1;
        }

        // targetIndex must be 0..31. The piece comes from the hidden layout, not from cells.
        result = hiddenLayout[GameView.targetIndex];
        GameView.poolSize--;

        // The pool is rebuilt in square order from the squares still reading 17, with -1 filling
        // the rest. targetIndex is included as long as its cell still reads 17.
        for (k = 0; k < 32; k++)
            GameView.piecePool[k] = -1;

        for (j = 0, k = 0; k < 32; k++) {
            if (GameView.cellPieces[k] == 17) {
                GameView.piecePool[j] = hiddenLayout[k];
                j++;
            }
        }
        return result;
    }

    /**
     * Sets up the slide of the piece on selectedIndex toward targetIndex. The move is expected to lie
     * along one row or one column.
     */
    public final void computeMoveOffsets() { // init some moving data
        int movingCode, sheetX, sheetY, originRow, destRow, originCol, destCol;
        for (int hopIndex = 0; hopIndex < 16; hopIndex++) {
            hopOffsets[hopIndex] = -999;
        }

        originRow = (GameView.selectedIndex) >> 3;
        originCol = (GameView.selectedIndex) & 7;
        destRow = GameView.targetIndex >> 3;
        destCol = GameView.targetIndex & 7;

        movingCode = GameView.cellPieces[(GameView.selectedIndex)];
        this.movingPiece = movingCode;

        // 55 per rank, counted down from rank 6 or 16, with 56 added for the 10..16 side. For
        // example, piece 13 gives (16 - 13) * 55 = 165 with offset 56, and piece 4 gives 110 with
        // offset 0.
        if (movingCode>=0 && movingCode<17) {
            if (movingCode >= 10) {
                sheetX = (16 - movingCode) * 55;
                sheetY = 56;
            } else {
                sheetX = (6 - movingCode) * 55;
                sheetY = 0;
            }
        } else if (movingCode >= 17) {
            sheetX = 1000;
            sheetY = 0;
        } else {
            sheetX = movingCode;
            sheetY = 0;
        }
        // 1000 is only a marker for a face-down piece, which gets distance and offset 0.
        if (sheetX == 1000) {
            this.flyingPieceSrcX = 0;
            this.flyingPieceSrcY = 0;
        } else {
            this.flyingPieceSrcX = sheetX;
            this.flyingPieceSrcY = sheetY;
        }

        // Slots 1 and 3 always get 21 and 20. Slots 0 and 2 swap 24/25 for horizontal moves and
        // 22/23 for vertical ones, depending on direction.
        if (originRow == destRow) {
            if (originCol > destCol) {
                flightImageIds[0] = 25;
                flightImageIds[1] = 21;
                flightImageIds[2] = 24;
                flightImageIds[3] = 20;
            } else {
                flightImageIds[0] = 24;
                flightImageIds[1] = 21;
                flightImageIds[2] = 25;
                flightImageIds[3] = 20;
            }
        } else if (originRow > destRow) {
            flightImageIds[0] = 22;
            flightImageIds[1] = 21;
            flightImageIds[2] = 23;
            flightImageIds[3] = 20;
        } else {
            flightImageIds[0] = 23;
            flightImageIds[1] = 21;
            flightImageIds[2] = 22;
            flightImageIds[3] = 20;
        }

        // distance is signed, 55 per square along the axis of motion. Column 2 to column 5 gives
        // 165.
        if (originCol == destCol) {
            GameView.flyVertical = 1;
            GameView.distance = (destRow - originRow) * 55;
        } else {
            GameView.flyVertical = 0;
            GameView.distance = (destCol - originCol) * 55;
        }

        // A one-square move gives 55 / 11 = 5; 165 gives 15.
        this.flightStepPixels = GameView.distance / 11;
        // The +100 terms cancel, leaving the offset difference times 100 / 12. Square 0 to square
        // 1 is (-4 - -6) * 100 / 12 = 16 after integer division.
        this.driftSpeedX = (this.offsetX[(GameView.targetIndex)] + 100 - (this.offsetX[(GameView.selectedIndex)] + 100)) * 100 / 12;
        this.driftSpeedY = (this.offsetY[(GameView.targetIndex)] + 100 - (this.offsetY[(GameView.selectedIndex)] + 100)) * 100 / 12;
        this.driftRemainderX = 0;

        this.driftRemainderY = 0;
        this.driftOffsetX = 0;
        this.driftOffsetY = 0;
        // A hop that rises by 4 per step to -20 and falls back to 0.
        hopOffsets[0] = 0;
        hopOffsets[1] = -4;
        hopOffsets[2] = -8;
        hopOffsets[3] = -12;
        hopOffsets[4] = -16;
        hopOffsets[5] = -20;
        hopOffsets[6] = -16;
        hopOffsets[7] = -12;
        hopOffsets[8] = -8;
        hopOffsets[9] = -4;
        hopOffsets[10] = 0;
        hopOffsets[11] = 0;
    }

    /**
     * Chooses one step for an own piece towards the nearest enemy it can reach. Returns 2 for a
     * step onto an empty cell, 1 for a step onto an occupied cell, and -1 when there is no move,
     * including when either side has no pieces. A negative slot in ownPieceCells or enemyPieceCells is
     * skipped.
     * Renderer that also plans the computer's moves on a board of 4 rows by 8 columns, where cell =
     * (row << 3) + col. In the distance maps 127 marks a cell a path may not enter.
     */
    public final int planMove(int ownBase, int enemyBase) {
        planResult = -1;
        int enemyCount = 0;
        for (int slot = 0; slot < 16; slot++) {
            if (enemyPieceCells[slot] >= 0) {
                enemyCount++;
            }
        }
        int ownCount = 0;
        for (int slot = 0; slot < 16; slot++) {
            if (ownPieceCells[slot] >= 0) {
                ownCount++;
            }
        }
        // The cell-to-slot map is built only on the first call. Later calls keep it current by
        // moving entries along with each chosen step.
        if (slotMapBuilt == 0) {
            for (int slot = 0; slot < 16; slot++) {
                byte cell = ownPieceCells[slot];
                if (cell >= 0) {
                    this.cellPieceSlots[cell] = (byte) slot;
                }
            }
            slotMapBuilt = 1;
        }
        if (enemyCount > 0 && ownCount > 0) {
            int pairCount = enemyCount * ownCount;
            // One entry per (own piece, enemy piece) pair, so 3 own and 4 enemy pieces give 12
            // entries.
            byte[] targets = new byte[pairCount];
            byte[] scores = new byte[pairCount];
            for (int k = 0; k < pairCount; k++) {
                this.pairFromCells[k] = -1;
                // 127 marks an unused entry. Any real score is between 1 and 98.
                scores[k] = 127;
            }
            int found = 0;
            for (int own = 0; own < ownCount; own++) {
                byte from = ownPieceCells[own];
                byte firstEnemy = enemyPieceCells[0];
                System.arraycopy(blankDistances, 0, this.distanceGrid, 0, 32);
                // Cells the moving piece may not enter become 127, depending on its rank. Only
                // empty cells and enemies it could take stay open.
                int rank = GameView.cellPieces[from] - ownBase;
                if (rank >= 0 && rank <= 6) {
                    // Rank 1 may pass only through empty cells, so every occupied cell is blocked.
                    if (rank == 1) {
                        for (int cell = 0; cell < 32; cell++) {
                            if (GameView.cellPieces[cell] != -1) {
                                this.distanceGrid[cell] = 127;
                            }
                        }
                    } else {
                        if (rank == 0) {
                            // Rank 0 may enter only an enemy of rank 6. Own and hidden pieces are
                            // blocked.
                            for (int cell = 0; cell < 32; cell++) {
                                int value = GameView.cellPieces[cell];
                                int enemyRank = value - enemyBase;
                                if (enemyRank >= 0 && enemyRank <= 6) {
                                    if (enemyRank != 6) {
                                        this.distanceGrid[cell] = 127;
                                    }
                                } else if (value != -1) {
                                    this.distanceGrid[cell] = 127;
                                }
                            }
                        } else if (rank == 6) {
                            for (int cell = 0; cell < 32; cell++) {
                                int value = GameView.cellPieces[cell];
                                int enemyRank = value - enemyBase;
                                if (enemyRank >= 0 && enemyRank <= 6) {
                                    if (enemyRank == 0 || enemyRank == 6) {
                                        this.distanceGrid[cell] = 127;
                                    }
                                } else if (value != -1) {
                                    this.distanceGrid[cell] = 127;
                                }
                            }
                        } else {
                            // Ranks 2 to 5 are blocked by enemies of equal or higher rank.
                            for (int cell = 0; cell < 32; cell++) {
                                int value = GameView.cellPieces[cell];
                                int enemyRank = value - enemyBase;
                                if (enemyRank >= 0 && enemyRank <= 6) {
                                    if (rank <= enemyRank) {
                                        this.distanceGrid[cell] = 127;
                                    }
                                } else if (value != -1) {
                                    this.distanceGrid[cell] = 127;
                                }
                            }
                        }
                        int ownRank = GameView.cellPieces[from] - ownBase;
                        for (int e = 0; e < 16; e++) {
                            byte enemyCell = enemyPieceCells[e];
                            if (enemyCell >= 0) {
                                // Empty cells next to an enemy that could take this piece there
                                // are also blocked. The rank-3 case checks all ten neighbor
                                // entries; the other cases check only the first four.
                                gatherTargets(enemyBase, enemyCell);
                                int enemyRank = GameView.cellPieces[enemyPieceCells[e]] - enemyBase;
                                if (enemyRank == 3) {
                                    for (int n = 0; n < 10; n++) {
                                        int neighbor = targetBuffer[n];
                                        if (neighbor >= 0 && enemyRank >= ownRank && GameView.cellPieces[neighbor] == -1) {
                                            this.distanceGrid[neighbor] = 127;
                                        }
                                    }
                                }
                                if (enemyRank == 1) {
                                    // Block the empty cells lying behind a screen piece in each direction
                                    for (ownRank = 0; ownRank < 4; ownRank++) {
                                        byte attackerCell = enemyPieceCells[e];
                                        int row = attackerCell >> 3;
                                        int col = attackerCell & 7;
                                        int screens = 0;
                                        // The scan stops at the edge or at the second occupied
                                        // cell. Only empty cells after the first occupied one are
                                        // marked.
                                        for (int step = 0; step < 8; step++) {
                                            row += dirY[ownRank];
                                            col += dirX[ownRank];
                                            if (col >= 0 && col < 8 && row >= 0 && row < 4) {
                                                int target = (row << 3) + col;
                                                if (GameView.cellPieces[target] == -1) {
                                                    if (screens > 0) {
                                                        this.distanceGrid[target] = 127;
                                                    }
                                                    continue;
                                                }
                                                if (screens == 0) {
                                                    screens = 1;
                                                    continue;
                                                }
                                            }
                                            step = 8;
                                        }
                                    }
                                } else {
                                    // The rules mirror the capture rules above, seen from the
                                    // enemy's side. For example, own rank 1 is unsafe next to any
                                    // enemy but rank 0 or 1.
                                    for (int n = 0; n < 4; n++) {
                                        int neighbor = targetBuffer[n];
                                        if (neighbor >= 0) {
                                            if (ownRank == 0) {
                                                if (enemyRank != 6) {
                                                    this.distanceGrid[neighbor] = 127;
                                                }
                                            } else if (ownRank == 6) {
                                                if (enemyRank == 0 || enemyRank == 6) {
                                                    this.distanceGrid[neighbor] = 127;
                                                }
                                            } else if (ownRank == 1) {
                                                if (enemyRank != 0 && enemyRank != 1) {
                                                    this.distanceGrid[neighbor] = 127;
                                                }
                                            } else if (ownRank == 3) {
                                                if (ownRank <= enemyRank) {
                                                    this.distanceGrid[neighbor] = 127;
                                                }
                                            } else if (ownRank <= enemyRank) {
                                                this.distanceGrid[neighbor] = 127;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                int[] distanceMap = this.distanceGrid;
                // The map is filled only when the first enemy's cell still holds 0 after blocking.
                if (distanceMap[firstEnemy] == 0) {
                    distanceMap[from] = 0;
                    int[] colDir = {1, -1, -1, 1};
                    int[] rowDir = {1, -1, 1, -1};
                    int[] colStart = {-1, 8, 8, -1};
                    int[] rowStart = {-1, 4, -1, 4};
                    // The piece's own cell gets 99, and each step away is one lower, so a cell 3
                    // steps off ends at 96.
                    distanceMap[(from >> 3 << 3) + (from & 7)] = 99;
                    // Spread decreasing distance values from the piece, sweeping the board from each corner
                    for (int pass = 0; pass < 4; pass++) {
                        int row = rowStart[pass];
                        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
                            row += rowDir[pass];
                            int col = colStart[pass];
                            for (int colIndex = 0; colIndex < 8; colIndex++) {
                                int colDelta = colDir[pass];
                                col += colDelta;
                                int rowBase = row << 3;
                                int[] map = this.distanceGrid;
                                int value = map[rowBase + col];
                                // Blocked cells (127) and cells not yet reached (0) pass nothing
                                // on.
                                if (value != 127 && value > 0) {
                                    int nextCol = colDelta + col;
                                    if (nextCol >= 0 && nextCol < 8) {
                                        int index = rowBase + nextCol;
                                        int current = map[index];
                                        if (current != 127) {
                                            int lowered = value - 1;
                                            if (lowered > current) {
                                                map[index] = lowered;
                                            }
                                        }
                                    }
                                    int nextRow = rowDir[pass] + row;
                                    if (nextRow >= 0 && nextRow < 4) {
                                        int index = (nextRow << 3) + col;
                                        int current = map[index];
                                        if (current != 127 && --value > current) {
                                            map[index] = value;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int e = 0; e < enemyCount; e++) {
                    byte enemyCell = enemyPieceCells[e];
                    int col = enemyCell & 7;
                    int row = enemyCell >> 3;
                    byte start = ownPieceCells[own];
                    hintPieces[0] = start;
                    int distance = this.distanceGrid[(row << 3) + col];
                    int score;
                    // The score is the path length in steps. An enemy holding 96 is 3 steps away
                    // and scores 3. A cell still at 0 was never reached, and 127 is blocked.
                    if (distance > 0 && distance <= 99) {
                        score = 99 - distance;
                        distance++;
                        // Walk back up the distance values towards the moving piece to find its first step
                        for (int step = 0; step < 32; step++) {
                            for (int dir = 0; dir < 4; dir++) {
                                int nextRow = dirY[dir] + row;
                                int nextCol = dirX[dir] + col;
                                if (nextRow >= 0 && nextRow < 4 && nextCol >= 0 && nextCol < 8) {
                                    int index = (nextRow << 3) + nextCol;
                                    if (distance == this.distanceGrid[index]) {
                                        if (distance >= 98) {
                                            hintPieces[1] = (byte) index;
                                            step = 32;
                                        }
                                        distance++;
                                        row = nextRow;
                                        col = nextCol;
                                        dir = 4;
                                    }
                                }
                            }
                        }
                    } else {
                        score = -1;
                    }
                    if (score > 0) {
                        this.pairFromCells[found] = ownPieceCells[own];
                        targets[found] = enemyPieceCells[e];
                        this.pairStepCells[found] = hintPieces[1];
                        scores[found] = (byte) score;
                        found++;
                    }
                }
            }
            // Sorts ascending by score so the nearest targets come first. Every swap must move all
            // four parallel arrays together, or targets and steps would no longer match their
            // scores.
            if (found > 1) {
                int next;
                for (int first = 0; first < found - 1; first = next) {
                    int second;
                    next = second = first + 1;
                    for (; second < found; second++) {
                        byte firstScore = scores[first];
                        byte secondScore = scores[second];
                        if (firstScore > secondScore) {
                            scores[first] = secondScore;
                            scores[second] = firstScore;
                            byte[] froms = this.pairFromCells;
                            byte fromSwap = froms[first];
                            froms[first] = froms[second];
                            froms[second] = fromSwap;
                            byte targetSwap = targets[first];
                            targets[first] = targets[second];
                            targets[second] = targetSwap;
                            byte[] steps = this.pairStepCells;
                            byte stepSwap = steps[first];
                            steps[first] = steps[second];
                            steps[second] = stepSwap;
                        }
                    }
                }
            }
            this.routeFrom = -1;
            this.routeStep = -1;
            for (int k = 0; k < found; k++) {
                byte fromCell = this.pairFromCells[k];
                if (fromCell >= 0) {
                    byte stepCell = this.pairStepCells[k];
                    // A rank-3 enemy is a target only when it is the last enemy left.
                    if (stepCell >= 0 && (GameView.cellPieces[targets[k]] - enemyBase != 3 || enemyCount == 1)) {
                        byte score = scores[k];
                        if (score > 0 && score != 127) {
                            this.routeFrom = fromCell;
                            this.routeStep = stepCell;
                            routeRetries = 0;
                            routeIndex = k;
                            // findRoute may change routeIndex and routeRetries. A nonzero result
                            // with fewer than 2 retries keeps the plan and continues from
                            // routeIndex. Otherwise the step is dropped.
                            if (findRoute(found) != 0 && routeRetries < 2) {
                                k = routeIndex;
                            } else {
                                this.routeStep = -1;
                                routeRetries = 0;
                            }
                            int step = this.routeStep;
                            if (step >= 0) {
                                int fromIndex = this.routeFrom;
                                if (fromIndex >= 0) {
                                    byte[] pieceMap = this.cellPieceSlots;
                                    byte piece = pieceMap[fromIndex];
                                    if (piece >= 0) {
                                        byte[] counts = this.pieceMoveCounts;
                                        // Each piece gets a limited number of moves. A target
                                        // within 2 steps sets the count to 5, which the increment
                                        // turns into 6, so that piece is not chosen again.
                                        if (counts[piece] < 5) {
                                            if (scores[k] <= 2) {
                                                counts[piece] = 5;
                                            }
                                            counts[pieceMap[fromIndex]]++;
                                            // The piece's slot follows it to its new cell, and
                                            // setting k = found ends the search.
                                            pieceMap[step] = pieceMap[fromIndex];
                                            pieceMap[fromIndex] = 0;
                                            k = found;
                                        } else if (k >= found - 1) {
                                            // clearCandidates is called only when the last candidate
                                            // belongs to a piece that is out of moves.
                                            clearCandidates();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            int chosenFrom = this.routeFrom;
            int chosenTo;
            if (chosenFrom >= 0 && (chosenTo = this.routeStep) >= 0) {
                aiFromCell = chosenFrom;
                aiToCell = chosenTo;
                // 2 means the destination was empty, and 1 means it was occupied.
                planResult = GameView.cellPieces[chosenTo] == -1 ? 2 : 1;
            } else {
                planResult = -1;
                aiFromCell = -1;
                aiToCell = -1;
            }
            return planResult;
        }
        return planResult;
    }

    /**
     * Chooses a hidden cell (value 17) to turn over. Returns -1 and sets hiddenPiecesGone when no
     * flippable hidden cell is left. A single candidate is returned at once.
     */
    public final int pickHiddenPiece(int ownBase, int enemyBase) {
        int result = 0;
        for (int cell = 0; cell < 32; cell++) {
            hiddenCells[cell] = -1;
        }
        int hiddenCount = 0;
        for (int cell = 0; cell < 32; cell++) {
            if (GameView.cellPieces[cell] == 17 && hiddenLayout[cell] >= 0) {
                hiddenCells[hiddenCount] = cell;
                hiddenCount++;
            }
        }
        if (hiddenCount == 0) {
            this.hiddenPiecesGone = 1;
            return -1;
        }
        if (hiddenCount == 1) {
            int only = hiddenCells[0];
            if (only >= 0) {
                return only;
            }
        }
        // Hidden cells that either side can already reach are removed from the candidates, leaving
        // -1 in their place.
        if (collectCandidates(17, 17) > 0) {
            for (int k = 0; k < 64; k++) {
                if (enemySlotTargets[k] >= 0) {
                    for (int c = 0; c < hiddenCount; c++) {
                        byte reach = enemySlotTargets[k];
                        int[] list = hiddenCells;
                        if (reach == list[c]) {
                            list[c] = -1;
                        }
                    }
                }
            }
        }
        if (fillMatchingSquares(17, 17) > 0) {
            for (int k = 0; k < 64; k++) {
                if (ownSlotTargets[k] >= 0) {
                    for (int c = 0; c < hiddenCount; c++) {
                        byte reach = ownSlotTargets[k];
                        int[] list = hiddenCells;
                        if (reach == list[c]) {
                            list[c] = -1;
                        }
                    }
                }
            }
        }
        int strategy = this.flipStrategy;
        // Any out-of-range strategy is replaced once with a random one, which is then kept for
        // later calls.
        if (strategy < 0 || strategy > 2) {
            this.flipStrategy = randomIndex(3);
        }
        int chosenStrategy = this.flipStrategy;
        int choice;
        if (chosenStrategy == 0) {
            int[] list = hiddenCells;
            int length = list.length;
            // Shell sort, largest cells first
            for (int gap = length / 2; gap > 0; gap >>= 1) {
                for (int group = 0; group < gap; group++) {
                    for (int j = group + gap; j < length; j += gap) {
                        for (int k = j - gap; k >= group; k -= gap) {
                            int left = list[k];
                            int rightIndex = k + gap;
                            int right = list[rightIndex];
                            if (left >= right) {
                                break;
                            }
                            list[k] = right;
                            list[rightIndex] = left;
                        }
                    }
                }
            }
            // The descending sort placed every -1 after the valid cells, so counting stops at the
            // first -1.
            int valid = 0;
            for (int k = 0; k < 32; k++) {
                if (hiddenCells[k] >= 0) {
                    valid++;
                } else {
                    k = 32;
                }
            }
            if (valid > 0) {
                choice = hiddenCells[randomIndex(valid)];
                if (choice < 0) {
                    choice = 0;
                }
            } else {
                choice = -1;
            }
            if (choice == -1) {
                choice = -1;
                // Each own piece has 4 reach entries, so entry k belongs to slot k >> 2. A later
                // entry overwrites an earlier choice, and an enemy of equal or higher rank (or
                // rank 0 against an own rank 6) reaching the same cell clears it.
                for (int k = 0; k < 64; k++) {
                    byte reach = ownSlotTargets[k];
                    if (reach >= 0) {
                        int[] board = GameView.cellPieces;
                        int ownRank = board[ownPieceCells[k >> 2]] - ownBase;
                        if (board[reach] == 17 && hiddenLayout[reach] >= 0) {
                            choice = reach;
                        }
                        for (int m = 0; m < 64; m++) {
                            if (ownSlotTargets[k] == enemySlotTargets[m]) {
                                int enemyRank = GameView.cellPieces[enemyPieceCells[m >> 2]] - enemyBase;
                                if (ownRank <= enemyRank || ownRank == 6 && enemyRank == 0) {
                                    choice = -1;
                                    m = 64;
                                }
                            }
                        }
                    }
                }
            }
        } else if (chosenStrategy == 1) {
            choice = -1;
            // Takes the first flippable hidden cell that only the enemy can reach.
            for (int k = 0; k < 64; k++) {
                if (enemySlotTargets[k] >= 0) {
                    int overlap = 0;
                    for (int m = 0; m < 64; m++) {
                        if (ownSlotTargets[m] == enemySlotTargets[k]) {
                            overlap++;
                        }
                    }
                    if (overlap == 0) {
                        int[] board = GameView.cellPieces;
                        byte cell = enemySlotTargets[k];
                        if (board[cell] == 17 && hiddenLayout[cell] >= 0) {
                            choice = cell;
                            k = 64;
                        }
                    }
                }
            }
        } else {
            choice = -1;
            // Takes the first flippable hidden cell that only own pieces can reach.
            for (int k = 0; k < 64; k++) {
                if (ownSlotTargets[k] >= 0) {
                    int overlap = 0;
                    for (int m = 0; m < 64; m++) {
                        if (ownSlotTargets[k] == enemySlotTargets[m]) {
                            overlap++;
                        }
                    }
                    if (overlap == 0) {
                        int[] board = GameView.cellPieces;
                        byte cell = ownSlotTargets[k];
                        if (board[cell] == 17 && hiddenLayout[cell] >= 0) {
                            choice = cell;
                            k = 64;
                        }
                    }
                }
            }
        }
        if (choice == -1) {
            // The last resort picks at random from all hidden cells and does not check whether
            // they are flippable.
            int count = 0;
            for (int cell = 0; cell < 32; cell++) {
                if (GameView.cellPieces[cell] == 17) {
                    hiddenCells[count] = cell;
                    count++;
                }
            }
            if (count > 0) {
                int picked = hiddenCells[randomIndex(count)];
                if (picked >= 0) {
                    result = picked;
                }
            } else {
                result = -1;
            }
        } else {
            result = choice;
        }
        return result;
    }

    /**
     * Picks the computer's action and scripts its animation. Action 0 acts on a single cell
     * holding 17 (aiFromCell only), action 1 moves aiFromCell onto an occupied aiToCell, action 2
     * moves it onto an empty cell (-1), and -1 means nothing was chosen. aiToCell and pathStep
     * keep their values between calls and carry a multi-step plan forward.
     */
    public final void chooseMove() {
        int aiSide;
        if (this.gameView.playerSide == 0) {
            aiSide = 10;
        } else {
            aiSide = 0;
        }
        int enemySide;
        if (aiSide == 10) {
            enemySide = 0;
        } else {
            enemySide = 10;
        }
        // Picks the row of aiParams for this level as storyStage * 12 + options[1] - 52. For example,
        // storyStage 2 and options[1] 53 give row 25. actionType holds this row index only until
        // it is reset after layoutBoard.
        int levelOffset = this.gameView.sideCodes[1] - 52;
        int paramRow = this.actionType = this.gameView.storyStage * 12 + levelOffset;
        int[] params = this.gameView.aiParams[paramRow];
        this.pointerY = params[0];
        this.aiLevel = params[1];
        this.randomMovePercent = params[3];
        this.skipPlanPercent = params[4];
        this.captureChancePercent = params[5];
        // Column 6 is compared against randomIndex(100) as a percentage for setting useMoveCheck. When
        // useMoveCheck is set, canCapture must later accept a placement.
        if (randomIndex(100) < this.gameView.aiParams[this.actionType][6]) {
            this.useMoveCheck = 1;
        } else {
            this.useMoveCheck = 0;
        }
        buildMoveLists(aiSide, enemySide);
        this.actionType = -1;
        this.selectedIndex = -1;
        int action;
        // How the labels exit: breaking resolved keeps the action set just before the break, and
        // breaking moveChosen always lands on action = 1. Breaking hintChosen falls through to the
        // check below, which reads the action from actionType.
        resolved: {
            // When the first own-piece slot is empty, the first choice is a cell from pickHiddenPiece
            // that holds 17 and has a non-negative blocked entry.
            if (this.ownPieceCells[0] < 0) {
                this.actionType = -1;
                int cell = pickHiddenPiece(aiSide, enemySide);
                if (cell >= 0 && this.gameView.cellPieces[cell] == 17 && this.hiddenLayout[cell] >= 0) {
                    this.actionType = 0;
                    this.aiFromCell = cell;
                    this.aiToCell = -1;
                    action = 0;
                    break resolved;
                }
                this.gameView.lifePoints[1] = 0;
            }
            moveChosen: {
                hintChosen: {
                    if (this.pathStep == 0) {
                        for (int k = 0; k < 18; k++) {
                            this.planCells[0][k] = -1;
                        }
                        for (int row = 0; row < 2; row++) {
                            for (int k = 0; k < 18; k++) {
                                this.searchPaths[row][k] = -1;
                                this.searchPathGains[row][k] = 0;
                            }
                        }
                        // searchPath and the replay below write into board.cells. This snapshot is
                        // therefore restored before each piece, after the search and after the
                        // replay. The byte cast requires every cell value to fit in a byte.
                        for (int k = 0; k < 32; k++) {
                            this.boardSnapshot[k] = (byte) this.gameView.cellPieces[k];
                        }
                        this.bestPathGain = 0;
                        for (int k = 0; k < 7; k++) {
                            this.rankDone[k] = 0;
                        }
                        // Search a path for each own piece over the cells it may enter.
                        for (int p = 0; p < 16; p++) {
                            // searchMask has a one-cell border: cell k sits at row (k >> 3) + 1 and
                            // column (k & 7) + 1, so the 32 cells fill rows 1..4 and columns 1..8.
                            // For example, k = 13 lands at row 2, column 6. This reset also sets
                            // the border to 1.
                            for (int row = 0; row < 6; row++) {
                                for (int col = 0; col < 10; col++) {
                                    this.searchMask[row][col] = 1;
                                }
                            }
                            for (int k = 0; k < 32; k++) {
                                this.gameView.cellPieces[k] = this.boardSnapshot[k];
                            }
                            byte pieceCell = this.ownPieceCells[p];
                            if (pieceCell >= 0) {
                                int rank = this.gameView.cellPieces[pieceCell] - aiSide;
                                // A rank is the cell value minus the side offset (0 or 10) and is
                                // valid from 0 to 6. Own pieces, empty cells (-1) and cells
                                // holding 17 fall outside 0..6 for the enemy offset, so every rule
                                // below leaves them at 1. Only enemy cells can be closed.
                                if (rank >= 0 && rank <= 6 && rank != 1 && rank != 3) {
                                    // Rank 0 may enter any enemy cell except ranks 0 and 6.
                                    // Setting rank to 100 is a sentinel that skips the general
                                    // rule at the end.
                                    if (rank == 0) {
                                        for (int k = 0; k < 32; k++) {
                                            int enemyRank = this.gameView.cellPieces[k] - enemySide;
                                            int row = (k >> 3) + 1;
                                            int col = (k & 7) + 1;
                                            if (enemyRank >= 0 && enemyRank <= 6) {
                                                if (enemyRank != 0 && enemyRank != 6) {
                                                    this.searchMask[row][col] = 1;
                                                } else {
                                                    this.searchMask[row][col] = 0;
                                                }
                                            } else {
                                                this.searchMask[row][col] = 1;
                                            }
                                        }
                                        rank = 100;
                                    }
                                    // Rank 6 may enter only enemy rank 0.
                                    if (rank == 6) {
                                        for (int k = 0; k < 32; k++) {
                                            int enemyRank = this.gameView.cellPieces[k] - enemySide;
                                            int row = (k >> 3) + 1;
                                            int col = (k & 7) + 1;
                                            if (enemyRank >= 0 && enemyRank <= 6) {
                                                if (enemyRank == 0) {
                                                    this.searchMask[row][col] = 1;
                                                } else {
                                                    this.searchMask[row][col] = 0;
                                                }
                                            } else {
                                                this.searchMask[row][col] = 1;
                                            }
                                        }
                                        rank = 100;
                                    }
                                    if (rank == 1) {
                                        for (int k = 0; k < 32; k++) {
                                            int enemyRank = this.gameView.cellPieces[k] - enemySide;
                                            int row = (k >> 3) + 1;
                                            int col = (k & 7) + 1;
                                            if (enemyRank >= 0 && enemyRank <= 6) {
                                                this.searchMask[row][col] = 0;
                                            } else {
                                                this.searchMask[row][col] = 1;
                                            }
                                        }
                                        rank = 100;
                                    }
                                    // General rule: an enemy cell is open only to a lower own
                                    // rank, and equal ranks block. Rank 4 may enter rank 5 but not
                                    // rank 4.
                                    if (rank != 100) {
                                        for (int k = 0; k < 32; k++) {
                                            int enemyRank = this.gameView.cellPieces[k] - enemySide;
                                            int row = (k >> 3) + 1;
                                            int col = (k & 7) + 1;
                                            if (enemyRank >= 0 && enemyRank <= 6) {
                                                if (rank >= enemyRank) {
                                                    this.searchMask[row][col] = 0;
                                                } else {
                                                    this.searchMask[row][col] = 1;
                                                }
                                            } else {
                                                this.searchMask[row][col] = 1;
                                            }
                                        }
                                    }
                                    this.searchPathLength = 0;
                                    byte startCell = this.ownPieceCells[p];
                                    // Closing the start cell keeps the search from routing back
                                    // through it.
                                    this.searchMask[(startCell >> 3) + 1][(startCell & 7) + 1] = 0;
                                    searchPath(aiSide, enemySide, this.gameView.cellPieces[startCell], startCell);
                                    // The plan and its gains are overwritten for every searched
                                    // piece, so they belong to the last piece searched. The loop
                                    // ends early (p = 16) once rankDone flags the rank of the
                                    // piece just searched.
                                    for (int k = 0; k < 18; k++) {
                                        this.planCells[0][k] = this.searchPaths[1][k];
                                        this.planGains[0][k] = this.searchPathGains[1][k];
                                        this.searchPaths[0][k] = -1;
                                    }
                                    if (this.rankDone[this.gameView.cellPieces[this.ownPieceCells[p]] - aiSide] == 1) {
                                        p = 16;
                                    }
                                }
                            }
                        }
                        for (int k = 0; k < 32; k++) {
                            this.gameView.cellPieces[k] = this.boardSnapshot[k];
                        }
                        buildMoveLists(aiSide, enemySide);
                        // Risk starts at 0 for filled plan steps and at 125 for empty slots, so
                        // unused slots sort last by gain minus risk.
                        for (int k = 0; k < 18; k++) {
                            if (this.planCells[0][k] >= 0) {
                                this.planRisks[0][k] = 0;
                            } else {
                                this.planRisks[0][k] = 125;
                            }
                        }
                        // Replay the planned path and rate the threat after each step.
                        if (this.planCells[0][2] >= 0) {
                            for (int step = 0; step < 17; step++) {
                                int[] plan = this.planCells[0];
                                int from = plan[step];
                                if (from >= 0) {
                                    int next = step + 1;
                                    int to = plan[next];
                                    if (to >= 0) {
                                        this.gameView.cellPieces[to] = this.gameView.cellPieces[from];
                                        this.gameView.cellPieces[plan[step]] = -1;
                                        int firstOwner = this.enemyPathCells[0][2];
                                        collectTargetsInRange(enemySide);
                                        for (int enemyIndex = 0; enemyIndex < 16; enemyIndex++) {
                                            gatherTargets(enemySide, this.enemyPieceCells[enemyIndex]);
                                            for (int k = 0; k < 4; k++) {
                                                this.enemyTargets[enemyIndex][k] = (byte) this.targetBuffer[k];
                                            }
                                        }
                                        byte threatCount = collectCandidates(aiSide, aiSide + 6);
                                        // Sorting all 64 entries in falling order pushes the -1
                                        // fillers behind every cell index. The first threatCount
                                        // entries can then be ranked by piece value.
                                        for (int outer = 0; outer < 63; outer++) {
                                            for (int inner = outer + 1; inner < 64; inner++) {
                                                byte[] list = this.enemySlotTargets;
                                                byte first = list[outer];
                                                byte second = list[inner];
                                                if (first < second) {
                                                    list[outer] = second;
                                                    list[inner] = first;
                                                }
                                            }
                                        }
                                        if (threatCount > 1) {
                                            // Orders the threatened own pieces by falling
                                            // pieceValues, so enemySlotTargets[0] ends up as the most
                                            // valuable one.
                                            for (int outer = 0; outer < threatCount - 1; outer++) {
                                                for (int inner = outer + 1; inner < threatCount; inner++) {
                                                    byte[] list = this.enemySlotTargets;
                                                    byte first = list[outer];
                                                    if (first >= 0) {
                                                        byte second = list[inner];
                                                        if (second >= 0) {
                                                            int[] values = this.gameView.pieceValues;
                                                            int[] cells = this.gameView.cellPieces;
                                                            if (values[cells[first] - aiSide] < values[cells[second] - aiSide]) {
                                                                list[outer] = second;
                                                                list[inner] = first;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (threatCount > 0) {
                                            byte threat = this.enemySlotTargets[0];
                                            if (threat >= 0) {
                                                // A step's risk is an eighth of that piece's value:
                                                // a value of 400 gives 50.
                                                this.planRisks[0][next] = this.gameView.pieceValues[this.gameView.cellPieces[threat] - aiSide] >> 3;
                                            }
                                        }
                                        continue;
                                    }
                                }
                                step = 18;
                            }
                        }
                        for (int k = 0; k < 18; k++) {
                            byte[] order = this.planStepOrder;
                            order[k] = 0;
                            order[k] = (byte) (0 + k);
                        }
                        // Sorts the slots by gain minus risk, highest first, carrying plan, gains,
                        // risks and the original step index along. planStepOrder[0] then names the
                        // best step.
                        for (int outer = 0; outer < 17; outer++) {
                            for (int inner = outer + 1; inner < 18; inner++) {
                                int[] gains = this.planGains[0];
                                int[] risks = this.planRisks[0];
                                if (gains[outer] - risks[outer] < gains[inner] - risks[inner]) {
                                    int[] plan = this.planCells[0];
                                    int tmpCell = plan[outer];
                                    plan[outer] = plan[inner];
                                    plan[inner] = tmpCell;
                                    int tmpGain = gains[outer];
                                    gains[outer] = gains[inner];
                                    gains[inner] = tmpGain;
                                    int tmpRisk = risks[outer];
                                    risks[outer] = risks[inner];
                                    risks[inner] = tmpRisk;
                                    byte[] order = this.planStepOrder;
                                    byte tmpOrder = order[outer];
                                    order[outer] = order[inner];
                                    order[inner] = tmpOrder;
                                }
                            }
                        }
                        this.bestPlanStep[0] = this.planStepOrder[0];
                        // Sorting on the original step index puts the plan back in path order.
                        // Only bestPlanStep keeps the result of the previous sort.
                        for (int outer = 0; outer < 17; outer++) {
                            for (int inner = outer + 1; inner < 18; inner++) {
                                byte[] order = this.planStepOrder;
                                byte first = order[outer];
                                byte second = order[inner];
                                if (first > second) {
                                    int[] plan = this.planCells[0];
                                    int tmpCell = plan[outer];
                                    plan[outer] = plan[inner];
                                    plan[inner] = tmpCell;
                                    int[] gains = this.planGains[0];
                                    int tmpGain = gains[outer];
                                    gains[outer] = gains[inner];
                                    gains[inner] = tmpGain;
                                    int[] risks = this.planRisks[0];
                                    int tmpRisk = risks[outer];
                                    risks[outer] = risks[inner];
                                    risks[inner] = tmpRisk;
                                    order[outer] = second;
                                    order[inner] = first;
                                }
                            }
                        }
                        for (int k = 0; k < 32; k++) {
                            this.gameView.cellPieces[k] = this.boardSnapshot[k];
                        }
                        buildMoveLists(aiSide, enemySide);
                        int[] plan = this.planCells[0];
                        int firstCell = plan[0];
                        byte keyIndex;
                        int gain;
                        // The path is used only when it has three cells and its best step is step
                        // 2 or later. gain is that step's net value: a gain of 40 and a risk of 25
                        // give 15, which is enough to start.
                        if (firstCell >= 0 && plan[1] >= 0 && plan[2] >= 0 && (keyIndex = this.bestPlanStep[0]) >= 2) {
                            gain = this.planGains[0][keyIndex] - this.planRisks[0][keyIndex];
                        } else {
                            gain = -1;
                        }
                        if (gain > 0) {
                            if (this.aiToCell == -1 || firstCell == this.gameView.lastMoveIndex) {
                                // pathStep = 1 makes the following calls walk the plan. With
                                // keyIndex 3 they move plan[1] to plan[2], then plan[2] to plan[3],
                                // and the call after that resets the path before acting. The walk
                                // therefore ends on plan[keyIndex].
                                this.pathStep = 1;
                                this.actionType = 1;
                                this.aiFromCell = firstCell;
                                this.aiToCell = plan[1];
                                break moveChosen;
                            }
                        } else if (this.aiToCell == -1) {
                            this.actionType = -1;
                            this.aiToCell = -1;
                            searchEnemyChains(aiSide, enemySide);
                            buildMoveLists(aiSide, enemySide);
                            // enemyPathGains is read only when enemyPathCells[0][2] is not negative;
                            // otherwise the hint step is skipped.
                            if ((this.enemyPathCells[0][2] >= 0 ? this.enemyPathGains[0][this.enemyPathEnd[0]] : 0) > 0) {
                                pickDefensiveMove();
                                for (int k = 0; k < 4; k++) {
                                    // Move slots come four per own piece, so moveIndex >> 2 is the
                                    // piece slot. Index 13 belongs to slot 3, and 16 pieces fill
                                    // the 64 slots.
                                    int moveIndex = this.targetBuffer[k];
                                    if (moveIndex >= 0) {
                                        byte target = this.ownSlotTargets[moveIndex];
                                        if (target >= 0) {
                                            // An empty target makes this action 2; any other
                                            // occupant makes it action 1.
                                            if ((this.selectedIndex = this.gameView.cellPieces[target]) == -1) {
                                                this.actionType = 2;
                                            } else {
                                                this.actionType = 1;
                                            }
                                            this.aiFromCell = this.ownPieceCells[moveIndex >> 2];
                                            this.aiToCell = target;
                                            action = this.actionType;
                                            break hintChosen;
                                        }
                                    }
                                }
                            } else {
                                this.actionType = -1;
                                this.selectedIndex = -1;
                                this.aiToCell = -1;
                            }
                        }
                    }
                    action = this.actionType;
                    // Reached when nothing was chosen, when the choice was rejected, or while a
                    // path is in progress. A path step leaves aiToCell non-negative, which
                    // selects the continuation branch below instead of the fallback chain.
                    if (action <= 0 || this.aiFromCell < 0) {
                        this.actionType = -1;
                        this.selectedIndex = -1;
                        if (this.aiToCell == -1) {
                            // The target search runs when any of the three fillMatchingSquares calls
                            // returns a positive value.
                            int escape = fillMatchingSquares(-1, -1) > 0 ? 0 : -1;
                            int hidden = fillMatchingSquares(17, 17) > 0 ? 0 : escape;
                            int moveTarget;
                            if ((fillMatchingSquares(enemySide, enemySide + 6) > 0 ? 0 : hidden) != -1) {
                                moveTarget = pickScoredMove(aiSide, enemySide);
                            } else {
                                moveTarget = -1;
                            }
                            if (moveTarget >= 0) {
                                int piece = this.selectedIndex;
                                // A target is taken here only when touchX is above 0.
                                if (piece >= 0 && this.touchX > 0) {
                                    if (this.gameView.cellPieces[moveTarget] == -1) {
                                        this.actionType = 2;
                                        this.aiFromCell = piece;
                                        this.aiToCell = moveTarget;
                                        action = 2;
                                        break resolved;
                                    }
                                    this.actionType = 1;
                                    this.aiFromCell = piece;
                                    this.aiToCell = moveTarget;
                                    break moveChosen;
                                }
                            }
                            // A result of -2 from pickScoredMove skips the random scan and the
                            // pickHiddenPiece placement and goes on to the checks below.
                            if (moveTarget != -2) {
                                this.actionType = -1;
                                // moveTo is the percent chance of scanning for a placement: a
                                // target holding 17, a non-negative score and a non-negative
                                // blocked entry. The first match is kept as the fallback. When
                                // useMoveCheck is set, canCapture must also accept the pair, and the
                                // first accepted match ends the scan.
                                if (randomIndex(100) < this.captureChancePercent) {
                                    int chosen = -1;
                                    int fallback = -1;
                                    for (int moveIndex = 0; moveIndex < 64; moveIndex++) {
                                        byte target = this.ownSlotTargets[moveIndex];
                                        if (target >= 0) {
                                            byte source = this.ownPieceCells[this.ownSlotIds[moveIndex] >> 2];
                                            if (source >= 0) {
                                                byte score = this.ownSlotScores[moveIndex];
                                                if (score > -120 && this.gameView.cellPieces[target] == 17 && score >= 0) {
                                                    byte[] kinds = this.hiddenLayout;
                                                    byte targetKind = kinds[target];
                                                    if (targetKind >= 0) {
                                                        if (fallback == -1) {
                                                            fallback = moveIndex;
                                                        }
                                                        if (this.useMoveCheck == 0 || canCapture(kinds[source], targetKind) != 0) {
                                                            chosen = moveIndex;
                                                        } else {
                                                            chosen = -1;
                                                        }
                                                        if (chosen >= 0) {
                                                            moveIndex = 64;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (chosen == -1 && fallback >= 0) {
                                        chosen = fallback;
                                    }
                                    // The chosen target must still be among the first ten cells
                                    // that gatherTargets reports for the source.
                                    if (chosen >= 0) {
                                        byte source = this.ownPieceCells[this.ownSlotIds[chosen] >> 2];
                                        if (source >= 0) {
                                            gatherTargets(aiSide, source);
                                            int reachable = 0;
                                            for (int k = 0; k < 10; k++) {
                                                byte target = this.ownSlotTargets[chosen];
                                                if (target == this.targetBuffer[k] && target >= 0) {
                                                    k = 10;
                                                    reachable = 1;
                                                }
                                            }
                                            if (reachable == 1) {
                                                this.actionType = 1;
                                                this.aiFromCell = this.ownPieceCells[this.ownSlotIds[chosen] >> 2];
                                                this.aiToCell = this.ownSlotTargets[chosen];
                                                break moveChosen;
                                            }
                                        }
                                    }
                                } else {
                                    this.actionType = -1;
                                    buildMoveLists(aiSide, enemySide);
                                    int cell = pickHiddenPiece(aiSide, enemySide);
                                    if (cell >= 0 && this.gameView.cellPieces[cell] == 17 && this.hiddenLayout[cell] >= 0) {
                                        this.actionType = 0;
                                        this.aiFromCell = cell;
                                        this.aiToCell = -1;
                                        action = 0;
                                        break resolved;
                                    }
                                }
                            }
                            if (this.actionType == -1) {
                                this.actionType = -1;
                                buildMoveLists(aiSide, enemySide);
                                int cell = pickHiddenPiece(aiSide, enemySide);
                                if (cell >= 0 && this.gameView.cellPieces[cell] == 17 && this.hiddenLayout[cell] >= 0) {
                                    this.actionType = 0;
                                    this.aiFromCell = cell;
                                    this.aiToCell = -1;
                                    action = 0;
                                    break resolved;
                                }
                            }
                            if (this.actionType == -1) {
                                this.actionType = planMove(aiSide, enemySide);
                                // skipPlanPercent is the percent chance of discarding the capture
                                // found by planMove.
                                if (randomIndex(100) < this.skipPlanPercent) {
                                    this.actionType = -1;
                                }
                                if (this.actionType == -1) {
                                    int target = pickScoredMove(aiSide, enemySide);
                                    // A result of -2 ends the search with action -1.
                                    if (target == -2) {
                                        action = this.actionType;
                                        break resolved;
                                    }
                                    if (target >= 0) {
                                        int piece = this.selectedIndex;
                                        if (piece >= 0) {
                                            if (this.gameView.cellPieces[target] == -1) {
                                                this.actionType = 2;
                                                this.aiFromCell = piece;
                                                this.aiToCell = target;
                                                action = 2;
                                                break resolved;
                                            }
                                            this.actionType = 1;
                                            this.aiFromCell = piece;
                                            this.aiToCell = target;
                                            break moveChosen;
                                        }
                                    }
                                }
                            }
                            // Last resort: whatever action selectPiece leaves in actionType is
                            // used as is.
                            selectPiece(aiSide, enemySide);
                        } else if (randomIndex(100) >= 0) {
                            int step = this.pathStep;
                            if (step > 0) {
                                // Continue along the stored path.
                                int nextStep = step + 1;
                                this.pathStep = nextStep;
                                this.actionType = 1;
                                int[] plan = this.planCells[0];
                                int from = this.aiFromCell = plan[nextStep - 1];
                                if ((this.aiToCell = plan[nextStep]) < 0 || from < 0) {
                                    this.pathStep = 0;
                                    this.aiToCell = -1;
                                    this.actionType = -1;
                                }
                                // The path stops one step after the best step found by the search.
                                if (this.pathStep >= this.bestPlanStep[0] + 1) {
                                    this.pathStep = 0;
                                    this.aiToCell = -1;
                                    this.actionType = -1;
                                }
                                action = this.actionType;
                                if (action >= 0) {
                                    break resolved;
                                }
                            }
                            if (this.actionType == -1) {
                                pickScoredMove(aiSide, enemySide);
                                this.actionType = -1;
                                for (int moveIndex = 0; moveIndex < 64; moveIndex++) {
                                    byte target = this.ownSlotTargets[moveIndex];
                                    if (target >= 0) {
                                        byte source = this.ownPieceCells[this.ownSlotIds[moveIndex] >> 2];
                                        if (source >= 0) {
                                            byte score = this.ownSlotScores[moveIndex];
                                            if (score > -120) {
                                                int occupant = this.gameView.cellPieces[target];
                                                // Only the piece that moved last may capture here,
                                                // and only with a non-negative score or on a
                                                // moveTo-percent roll.
                                                if (occupant != 17 && occupant != -1 && source == this.gameView.lastMoveIndex
                                                        && (score >= 0 || randomIndex(100) < this.captureChancePercent)) {
                                                    this.actionType = 1;
                                                    this.aiFromCell = this.ownPieceCells[this.ownSlotIds[moveIndex] >> 2];
                                                    this.aiToCell = this.ownSlotTargets[moveIndex];
                                                    break moveChosen;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Same scan as the placement scan above, restricted to the piece that
                            // moved last.
                            if (this.actionType == -1 && randomIndex(100) < this.captureChancePercent) {
                                int chosen = -1;
                                int fallback = -1;
                                for (int moveIndex = 0; moveIndex < 64; moveIndex++) {
                                    byte target = this.ownSlotTargets[moveIndex];
                                    if (target >= 0) {
                                        byte source = this.ownPieceCells[this.ownSlotIds[moveIndex] >> 2];
                                        if (source >= 0) {
                                            byte score = this.ownSlotScores[moveIndex];
                                            if (score > -120 && this.gameView.cellPieces[target] == 17) {
                                                byte[] kinds = this.hiddenLayout;
                                                byte targetKind = kinds[target];
                                                if (targetKind >= 0 && score >= 0 && source == this.gameView.lastMoveIndex) {
                                                    if (fallback == -1) {
                                                        fallback = moveIndex;
                                                    }
                                                    if (this.useMoveCheck == 0 || canCapture(kinds[source], targetKind) != 0) {
                                                        chosen = moveIndex;
                                                    } else {
                                                        chosen = -1;
                                                    }
                                                    if (chosen >= 0) {
                                                        moveIndex = 64;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (chosen == -1 && fallback >= 0) {
                                    chosen = fallback;
                                }
                                if (chosen >= 0) {
                                    byte source = this.ownPieceCells[this.ownSlotIds[chosen] >> 2];
                                    if (source >= 0) {
                                        gatherTargets(aiSide, source);
                                        int reachable = 0;
                                        for (int k = 0; k < 10; k++) {
                                            byte target = this.ownSlotTargets[chosen];
                                            if (target == this.targetBuffer[k] && target >= 0) {
                                                reachable = 1;
                                                k = 10;
                                            }
                                        }
                                        if (reachable == 1) {
                                            this.actionType = 1;
                                            this.aiFromCell = this.ownPieceCells[this.ownSlotIds[chosen] >> 2];
                                            this.aiToCell = this.ownSlotTargets[chosen];
                                            break moveChosen;
                                        }
                                    }
                                }
                            }
                            // Nothing was applied, so the stored path is dropped.
                            endChain();
                            this.pathStep = 0;
                            this.aiToCell = -1;
                            this.actionType = -1;
                        } else {
                            endChain();
                            this.pathStep = 0;
                            this.aiToCell = -1;
                            this.actionType = -1;
                        }
                        action = this.actionType;
                    }
                }
                break resolved;
            }
            action = 1;
        }
        if (action == -1) {
            checkEliminated();
        } else {
            int valid;
            // Validation. Action 0 needs aiFromCell to hold 17. Actions 1 and 2 need aiFromCell in
            // ownPieceCells and aiToCell among the first ten cells from gatherTargets. Action 1 then
            // needs an occupied target (17 counts as occupied), and action 2 needs an empty one.
            if (action == 0) {
                int cell = this.aiFromCell;
                if (cell >= 0 && this.gameView.cellPieces[cell] == 17) {
                    valid = 1;
                } else {
                    valid = 0;
                }
            } else {
                collectSourcesInRange(aiSide);
                if (this.aiFromCell >= 0) {
                    valid = 0;
                    // The k = 16 exit keeps valid at 1 once a match is found; a miss leaves 0.
                    for (int k = 0; k < 16; k++) {
                        if (this.aiFromCell == this.ownPieceCells[k]) {
                            k = 16;
                            valid = 1;
                        } else {
                            valid = 0;
                        }
                    }
                } else {
                    valid = 0;
                }
                if (valid == 1) {
                    if (this.aiToCell >= 0) {
                        gatherTargets(aiSide, this.aiFromCell);
                        for (int k = 0; k < 10; k++) {
                            if (this.targetBuffer[k] == this.aiToCell) {
                                valid = 1;
                                k = 10;
                            } else {
                                valid = 0;
                            }
                        }
                    } else {
                        valid = 0;
                    }
                }
                if (valid == 1) {
                    if (action == 1 && this.gameView.cellPieces[this.aiToCell] >= 0) {
                        valid = 1;
                    } else {
                        valid = 0;
                    }
                    if (action == 2 && this.gameView.cellPieces[this.aiToCell] == -1) {
                        valid = 2;
                    }
                }
            }
            // An invalid choice is dropped when turnCount and movesSinceCapture are both non-zero.
            // Otherwise selectPiece picks again.
            if (valid == 0) {
                if (this.gameView.turnCount > 0 && this.gameView.movesSinceCapture != 0) {
                    if (valid != 1) {
                        endChain();
                        this.pathStep = 0;
                        this.aiToCell = -1;
                        action = -1;
                    }
                } else {
                    selectPiece(aiSide, enemySide);
                }
            }
        }
        // scriptOps holds the step kinds and scriptArgs their arguments at the same index. Only
        // the entries shown are written; the rest keep their earlier contents. Action 0 uses four
        // steps, and actions 1 and 2 start with the same four before adding the target cell.
        if (action == 0) {
            soundPlayer.play(18);
            byte[] ops = GameRenderer.scriptOps;
            ops[0] = 0;
            int[] args = GameRenderer.scriptArgs;
            args[0] = 5;
            ops[1] = 1;
            args[1] = this.aiFromCell;
            ops[2] = 0;
            args[2] = 1;
            ops[3] = 2;
            // Clearing aiToCell keeps the next call from treating this as a path in progress.
            this.aiToCell = -1;
        }
        // Action 1 keeps aiToCell, which is how a path step reaches the continuation branch on
        // the next call. It also restarts movesSinceCapture.
        if (action == 1) {
            this.gameView.movesSinceCapture = 0;
            byte[] ops = GameRenderer.scriptOps;
            ops[0] = 0;
            int[] args = GameRenderer.scriptArgs;
            args[0] = 5;
            ops[1] = 1;
            args[1] = this.aiFromCell;
            ops[2] = 0;
            args[2] = 1;
            ops[3] = 2;
            ops[4] = 0;
            args[4] = 1;
            ops[5] = 1;
            args[5] = this.aiToCell;
            ops[6] = 2;
            ops[7] = 0;
            args[7] = 1;
            ops[8] = 3;
        }
        if (action == 2) {
            byte[] ops = GameRenderer.scriptOps;
            ops[0] = 0;
            int[] args = GameRenderer.scriptArgs;
            args[0] = 5;
            ops[1] = 1;
            args[1] = this.aiFromCell;
            ops[2] = 0;
            args[2] = 1;
            ops[3] = 2;
            ops[4] = 0;
            args[4] = 1;
            ops[5] = 1;
            args[5] = this.aiToCell;
            ops[6] = 2;
            this.aiToCell = -1;
        }
    }

    /**
     * Per-frame driver: it updates the timers, maps the key state, advances game flow by moveCounter and
     * GameView.phase, then draws. Most state is held in static fields shared by all instances.
     */
    @Override
    public final void onDrawFrame(GL10 gl)
    {
        // While frozen is set, even the frame timer and fps counter stop.
        if (frozen) return;

        // ── frame timer ───────────────────────────────────────────────────────
        final FrameTimer timer = frameTimer;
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

                keys.setKey(now,  7, keys.isDown(BatchRenderer.polledKeyCodes[ 0]));
                keys.setKey(now,  8, keys.isDown(BatchRenderer.polledKeyCodes[ 1]));
                keys.setKey(now,  9, keys.isDown(BatchRenderer.polledKeyCodes[ 2]));
                keys.setKey(now, 10, keys.isDown(BatchRenderer.polledKeyCodes[ 3]));
                keys.setKey(now, 11, keys.isDown(BatchRenderer.polledKeyCodes[ 4]));
                keys.setKey(now, 12, keys.isDown(BatchRenderer.polledKeyCodes[ 5]));
                keys.setKey(now, 13, keys.isDown(BatchRenderer.polledKeyCodes[ 6]));
                keys.setKey(now, 14, keys.isDown(BatchRenderer.polledKeyCodes[ 7]));
                keys.setKey(now, 15, keys.isDown(BatchRenderer.polledKeyCodes[ 8]));
                keys.setKey(now, 16, keys.isDown(BatchRenderer.polledKeyCodes[ 9]));
                // Keys 18 and 17 take polledKeyCodes[10] and polledKeyCodes[11] in crossed order. Key 17 is
                // the skip key in case 20, so keep this pairing as it is.
                keys.setKey(now, 18, keys.isDown(BatchRenderer.polledKeyCodes[10]));
                keys.setKey(now, 17, keys.isDown(BatchRenderer.polledKeyCodes[11]));
                keys.setKey(now, 19, keys.isDown(BatchRenderer.polledKeyCodes[12]));
                keys.setKey(now, 20, keys.isDown(BatchRenderer.polledKeyCodes[13]));
                keys.setKey(now, 21, keys.isDown(BatchRenderer.polledKeyCodes[14]));
                keys.setKey(now, 22, keys.isDown(BatchRenderer.polledKeyCodes[15]));
                keys.setKey(now, 23, keys.isDown(BatchRenderer.polledKeyCodes[16]));
                // A finished game runs only updateScene and update, and skips the choice handling.
                if (menuOpen) {
                    updateScene();
                    update();
                }
                else if (!debugMode) {
                    switch (moveCounter) {

                        case 20: {
                            // Skip animations if phase > 1
                            if (GameView.phase >= 2) {
                                if (keys.justPressed(17)) {
                                    soundPlayer.play(19);
                                    menuIconPressed = true;
                                    break;
                                }
                                if (menuIconPressed) {
                                    menuIconTimer++;
                                    if (menuIconTimer > 3) {
                                        menuIconPressed   = false;
                                        menuIconTimer = 0;
                                        if (GameView.phase != 2) {
                                            GameView.menuMode = 0;
                                            openMenu(menuScreen, false);
                                        }
                                    }
                                    break;
                                }
                            }

                            // ── phase == 2 ────────────────────────────────────
                            if (GameView.phase == 2) {

                                if (GameView.gameMode == 0) {
                                    if (keys.justPressed(10)) { soundPlayer.play(16); versusChoice = 1; break; }
                                    if (keys.justPressed(8))  { soundPlayer.play(16); versusChoice = 2; break; }
                                } else {
                                    if (keys.justPressed(10)) { soundPlayer.play(16); versusChoice = 1; break; }
                                    if (keys.justPressed(8))  { soundPlayer.play(16); versusChoice = 2; break; }
                                }

                                // versusChoice is not cleared here. Once a choice is made,
                                // game.refresh() runs every frame and the chosen branch runs on
                                // every fourth frame (pressCountdown 1..4).
                                if (versusChoice > 0) {
                                    game.refresh();
                                    if (++pressCountdown > 3) {
                                        pressCountdown = 0;
                                        final GameView v = gameView;
                                        if (GameView.gameMode == 0) {
                                            if (versusChoice == 1) {
                                                bannerFrame = 0;
                                                ImageCache.clearAllImages();
                                                ImageCache.clearAllChars();
                                                final int[] sideCodes = GameView.sideCodes;
                                                updateTrack(sideCodes[0] - 52, 6);
                                                updateTrack(sideCodes[1] - 52, 6);
                                                GameView.phase = 3;
                                                layoutFullScreenTap();
                                                break;
                                            } else {
                                                // With a pending retry, choosing 2 restarts at phase
                                                // 0 instead of saving settings.
                                                if (GameView.pendingRetry != 0) {
                                                    openMenu(menuScreen, true);
                                                    resetMatch();
                                                    GameView.phase = 0;
                                                    break;
                                                }
                                                v.saveProgress();
                                                bannerFrame = 0;
                                                ImageCache.clearAllImages();
                                                ImageCache.clearAllChars();
                                                final int[] sideCodes = GameView.sideCodes;
                                                updateTrack(sideCodes[0] - 52, 6);
                                                updateTrack(sideCodes[1] - 52, 6);
                                                GameView.phase = 3;
                                                layoutFullScreenTap();
                                            }
                                        } else {
                                            if (versusChoice == 1) {
                                                bannerFrame = 0;
                                                GameView.pendingRetry = 0;
                                                ImageCache.clearAllImages();
                                                ImageCache.clearAllChars();
                                                final int[] sideCodes = GameView.sideCodes;
                                                updateTrack(sideCodes[0] - 52, 6);
                                                updateTrack(sideCodes[1] - 52, 6);
                                                GameView.phase = 3;
                                                layoutFullScreenTap();
                                            } else {
                                                openMenu(menuScreen, true);
                                                resetMatch();
                                                GameView.phase = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // This snaps all 32 slots to their final positions in a 4×8 grid (slot
                            // = row × 8 + col; slot 13 is row 1, col 5) with y = rowY + 36.
                            // shuffleOrder 33 marks the layout as done.
                            if (GameView.phase == 3 && keys.justPressed(10)) {
                                final int sd = GameView.selectedIndex;
                                if (sd >= 1 && sd <= 32) {
                                    for (int row = 0; row < 4; row++) {
                                        for (int col = 0; col < 8; col++) {
                                            GameView.slotX[row * 8 + col] = GameView.columnStarts[col];
                                        }
                                    }
                                    for (int row = 0; row < 4; row++) {
                                        for (int col = 0; col < 8; col++) {
                                            GameView.slotY[row * 8 + col] = GameView.rowStarts[row] + 30 + 6;
                                        }
                                    }
                                    GameView.selectedIndex = 32 + 1;
                                }
                            } else if (GameView.phase == 5 && GameView.moveCounter == 0 && GameView.delayTimer == 0
                                    && GameView.selectedIndex < 110 && keys.justPressed(10)) {
                                final GameView view = gameView;
                                GameView.selectedIndex = 111;
                                if (GameView.lastSide == 0) {
                                    pendingBonus = GameView.roundBonus + GameView.pieceBonus;
                                    GameView.roundBonus = 0;
                                    GameView.pieceBonus = 0;
                                }
                                final int[] scores = GameView.scores;
                                view.drawCounter(-2, 1, -1, 0, 0, scores[0], 1);
                                gameView.drawCounter(-2, 2, -1, 0, 0, scores[1], 1);
                            } else if (GameView.phase == 5 && GameView.moveCounter == 0 && GameView.delayTimer == 0
                                    && GameView.selectedIndex > 110 && GameView.selectedIndex < 118 && keys.justPressed(10)) {
                                final GameView view = gameView;
                                GameView.selectedIndex = 118;
                                if (GameView.lastSide == 0) {
                                    // The second tally adds what is left of the full-set and time
                                    // bonuses onto the round and piece bonus sum taken at 111. A
                                    // nonzero lastSide skips both tallies.
                                    pendingBonus = pendingBonus + GameView.fullBonus + GameView.timeBonus;
                                    GameView.fullBonus = 0;
                                    GameView.roundBonus = 0;
                                    GameView.pieceBonus = 0;
                                    GameView.timeBonus = 0;
                                }
                                final int[] scores = GameView.scores;
                                view.drawCounter(-2, 1, -1, 0, 0, scores[0], 1);
                                gameView.drawCounter(-2, 2, -1, 0, 0, scores[1], 1);
                            } else if (GameView.phase == 5 && GameView.moveCounter == 0 && GameView.delayTimer == 0
                                    && GameView.selectedIndex >= 118) {
                                if (keys.justPressed(10)) {
                                    final GameView view = gameView;
                                    GameView.selectedIndex = 0;
                                    if (GameView.lastSide == 0) {
                                        // Only side 0's round score receives pendingBonus.
                                        GameView.scores[0] += pendingBonus;
                                        pendingBonus = 0;
                                    }
                                    final int[] scores = GameView.scores;
                                    view.drawCounter(-2, 1, -1, 0, 0, scores[0], 1);
                                    gameView.drawCounter(-2, 2, -1, 0, 0, scores[1], 1);
                                    if (GameView.roundWins[0] < 2 && GameView.roundWins[1] < 2) {
                                        bannerFrame = 0;
                                        GameView.phase = 3;
                                    } else {
                                        dialogX = 0;
                                        if (GameView.gameMode == 0) {
                                            int total;
                                            // comboCount accumulates storyTotal and is capped at
                                            // 8.
                                            if ((total = comboCount + roundsWon) > 8) {
                                                comboCount = 8;
                                            } else {
                                                comboCount = total;
                                            }
                                        }
                                        if (scores[0] != 0) {
                                            GameView.stageScores[GameView.storyStage] = scores[0];
                                            scores[0] = 0;
                                        }
                                        // The side that reached two members picks the pattern.
                                        // Team 0 is checked first.
                                        int side = GameView.roundWins[0] >= 2 ? 0 : 1;
                                        dialogBox.recycle();
                                        MessageBox mb = dialogBox;
                                        mb.pauseCounter = 2;
                                        mb.pauseLength = 2;
                                        mb.setColorScheme(0);
                                        mb = dialogBox;
                                        mb.state = 4;
                                        // The box is 7/8 of the screen wide and centred. On an
                                        // 800×480 screen, w2 = 700 at x = 50, the top is at 292,
                                        // and the height is 240 − 60 − 2 = 178.
                                        int w2 = Canvas.width - (Canvas.width >> 3);
                                        int h2 = Canvas.height >> 1;
                                        final int[] sideCodes = GameView.sideCodes;
                                        mb.start(randomIndex(2) + (sideCodes[side] - 52) * 2 + 20, (Canvas.width - w2) >> 1, h2 + 52, w2, (h2 - (Canvas.height >> 3)) - 2, 2560);
                                        updateTrack(sideCodes[side] - 52, 2);
                                        ImageCache.clearAllImages();
                                        ImageCache.clearAllChars();
                                        GameView.phase = 6;
                                    }
                                    // lastSide −1 leaves finishedCount unchanged.
                                    if (GameView.lastSide != -1) ++GameView.finishedCount;
                                    actionCounts[0] = 0;
                                    actionCounts[1] = 0;
                                    resetGame();
                                }
                            } else {

                                if (GameView.phase == 6) {
                                    // comboTotal rises by 16 per frame and is clamped at 200.
                                    // Starting from 0, input is accepted on the 13th frame (13 ×
                                    // 16 = 208, clamped to 200).
                                    comboTotal = comboTotal + 16;
                                    if (comboTotal >= 200)
                                        comboTotal = 200;

                                    if (comboTotal >= 200) {
                                        if ((keys.justPressed(10) || MessageBox.isDone())
                                                && (GameView.roundWins[0] >= 2 || GameView.roundWins[1] >= 2)) {
                                            if (effectTimer != 0 && effectTimer < 150) {
                                                if (effectTimer < 100) {
                                                    effectTimer = 100;
                                                }
                                                break;
                                            }
                                            dialogBox.setColorScheme(1);
                                            dialogBox.state = 6;

                                            if (GameView.roundWins[0] >= 2) {
                                                storyTotal = 0;
                                                for (int i = 0; i < 10; i++)
                                                {
                                                    storyTotal = GameView.stageScores[i] + storyTotal;
                                                }

                                                if (GameView.storyStage < 9) {
                                                    ++GameView.storyStage;
                                                    // sideCodes values carry a +52 offset, which every
                                                    // lookup subtracts. opponentOrder entries are 1-based, hence
                                                    // the − 1.
                                                    GameView.sideCodes[1] = GameView.opponentOrder[GameView.sideCodes[0] - 52][GameView.storyStage] - 1 + 52;
                                                    int w  = Canvas.width  - (Canvas.width  >> 3);
                                                    int h  = Canvas.height >> 1;
                                                    dialogBox.recycle();
                                                    dialogBox.pauseCounter = 2;
                                                    dialogBox.pauseLength = 2;
                                                    dialogBox.setColorScheme(0);
                                                    dialogBox.state = 6;
                                                    if (GameView.gameMode == 0) {
                                                        String s = MessageBox.loadText(1 + (GameView.sideCodes[0] - 52));
                                                        s = GameView.extractBetween(GameView.storyStage, s);
                                                        dialogBox.startText(s, (Canvas.width - w) >> 1, h + 52, w, h - (Canvas.height >> 3) - 12, 0L, 528);
                                                    }
                                                    updateTrack(GameView.sideCodes[0] - 52, GameView.stagePoses[GameView.storyStage][GameView.sideCodes[0] - 52]);
                                                    updateTrack(GameView.sideCodes[1] - 52, 9);
                                                    GameView.fighterSlide = 0;
                                                    stageBackgroundId = (byte) (randomIndex(2) + 56);
                                                    GameView.phase = 1;
                                                } else {
                                                    String s = MessageBox.loadText(127);
                                                    int count = GameView.countSegments(s);

                                                    // If the text yields no segments, the previous
                                                    // creditLines are kept.
                                                    if (count > 0) {
                                                        creditLines = new String[count];
                                                        for (int i = 0; i < count; i++)
                                                        {
                                                            creditLines[i] = GameView.segmentAt(i, s);
                                                        }
                                                    }
                                                    soundPlayer.play(3);
                                                    dialogBox.pauseCounter = 2;
                                                    dialogBox.pauseLength = 2;
                                                    dialogBox.setColorScheme(0);
                                                    dialogBox.state = 6;
                                                    dialogBox.start(GameView.captions[matchWinner], 0, 0, Canvas.width, Canvas.height, 1664);
                                                    creditsScrollY = Canvas.height;
                                                    startEnding();
                                                    GameView.phase = 7;
                                                    // choice 9999 routes later frames to updateStateMachine.
                                                    moveCounter = 9999;
                                                }
                                            } else {
                                                // Team 1 reaching two members records storyStage +
                                                // 1, restarts the count at 0 and switches to choice
                                                // 55.
                                                stagesReached = GameView.storyStage + 1;
                                                GameView.storyStage = 0;
                                                moveCounter = 55;
                                            }

                                            // Flags, finishedCount and team sizes are cleared for the
                                            // next round on every outcome, and shuffleOrder −1 is set
                                            // before resetGame.
                                            GameView.saveFlags[0] = 0;
                                            GameView.saveFlags[1] = 0;
                                            GameView.saveFlags[2] = 0;
                                            GameView.finishedCount = 0;
                                            GameView.roundWins[0] = 0;
                                            GameView.roundWins[1] = 0;

                                            GameView.selectedIndex = -1;
                                            resetGame();
                                            // In gameMode 1 every round end goes to choice 55 with
                                            // storyStage 0, even after the final sequence set
                                            // choice to 9999. battleWon is 1 only when team 0
                                            // advanced to phase 1.
                                            if (GameView.gameMode == 1) {
                                                if (GameView.phase == 1) {
                                                    GameView.storyStage = 0;
                                                    battleWon = 1;
                                                    moveCounter = 55;
                                                } else {
                                                    GameView.storyStage = 0;
                                                    battleWon = 0;
                                                    moveCounter = 55;
                                                }
                                            }
                                            break;
                                        }
                                        if (effectTimer > 0 && effectTimer <= 150) {
                                            effectTimer = (short) (effectTimer + 11);
                                        }
                                    }
                                }

                                // Input is read only when nothing is clearing or moving and the
                                // board is unlocked, or aiOpponent is off.
                                if (GameView.phase == 4 && GameView.delayTimer == 0 && GameView.moveCounter == 0
                                        && (aiOpponent == 0 || GameView.turnSide == 0)) {
                                    layoutBoard();
                                    if (keys.justPressed(10)) {
                                        soundPlayer.play(18);
                                        cursorIdleFrames = 0;
                                        // The hit test does not stop at the first match, so when
                                        // boxes overlap the last matching slot wins. If no box
                                        // contains the mouse, targetIndex keeps its earlier value.
                                        // For slot 0 the box starts at slotX[0] + shakeOffsetX − 6
                                        // and slotY[0] − 10, and is 50 wide and 56 tall.
                                        for (int i = 0; i < 32; i++) {
                                            int x  = GameView.slotX[i] + shakeOffsetX + offsetX[i];
                                            int y  = GameView.slotY[i] - 6           + offsetY[i];
                                            int mx = BatchRenderer.touchX;
                                            int my = BatchRenderer.touchY;

                                            if (mx >= x && my >= y && mx < x + 50 && my < y + 56) GameView.targetIndex = i;
                                        }
                                        if (GameView.menuMode == 1) {
                                            GameView.menuMode = 0;   // cancel selection
                                        }
                                        else if (GameView.menuMode == 2) {
                                            GameView.lifePoints[0] = 0;
                                            GameView.menuMode = 0;
                                        }
                                        else if (GameView.targetIndex != -1) {
                                            if (GameView.turnSide == 0) {
                                                pathStep = 0;
                                                advanceTurn();
                                            } else if (aiOpponent == 0) {
                                                advanceTurn();
                                            }
                                            // hintDelay is set whenever a slot is selected,
                                            // whether or not advanceTurn ran.
                                            hintDelay = 1;
                                        }

                                    } else if (keys.justPressed(19) || keys.justPressed(9) || keys.justPressed(20) || keys.justPressed(15)
                                            || keys.justPressed(21) || keys.justPressed(11) || keys.justPressed(22) || keys.justPressed(13)) {
                                        // Up, down, left and right step the cursor one cell within
                                        // the 4x8 board, as the CPU's cursor steps.
                                        int cursorX = GameView.targetIndex & 7;
                                        int cursorY = GameView.targetIndex >> 3;
                                        if ((keys.justPressed(19) || keys.justPressed(9)) && cursorY > 0) {
                                            cursorY--;
                                        } else if ((keys.justPressed(20) || keys.justPressed(15)) && cursorY < 3) {
                                            cursorY++;
                                        } else if ((keys.justPressed(21) || keys.justPressed(11)) && cursorX > 0) {
                                            cursorX--;
                                        } else if ((keys.justPressed(22) || keys.justPressed(13)) && cursorX < 7) {
                                            cursorX++;
                                        }
                                        GameView.targetIndex = (cursorY << 3) + cursorX;
                                        cursorIdleFrames = 0;
                                    } else if (keys.justPressed(12) || keys.justPressed(23)) {
                                        if (GameView.menuMode == 1) {
                                            GameView.menuMode = 0;   // cancel selection
                                        }
                                        else if (GameView.menuMode == 2) {
                                            GameView.lifePoints[0] = 0;
                                            GameView.menuMode = 0;   // cancel selection
                                        }
                                        else {
                                            if (GameView.turnSide == 0) {
                                                pathStep = 0;
                                                advanceTurn();
                                            } else if (aiOpponent == 0) {
                                                advanceTurn();
                                            }
                                            hintDelay = 1;
                                        }

                                    } else if (keys.justPressed(16)) {
                                        // toggle selection mode
                                        if (GameView.menuMode != 1) {
                                            GameView.menuMode = 1;  // enter mode
                                        } else {
                                            GameView.menuMode = 0;  // exit mode
                                        }
                                    } else if (keys.justPressed(14)) {
                                        endChainPressed = true;
                                        soundPlayer.play(16);

                                    } else if (endChainPressed && (++pressCountdown > 3)) {
                                        pressCountdown = 0;
                                        endChainPressed   = false;

                                        if (GameView.menuMode == 1)
                                        {
                                            GameView.menuMode = 0;
                                        }
                                        else if (GameView.menuMode != 2)
                                        {
                                            endChain();
                                        }
                                    }
                                }
                            }
                        } break; // end case

                        case 3000: {
                            // Only cooldown 5 allows editing. 16 waits for key 12 or 23 or a tap
                            // (10) and then moves to 13, 20 moves to 80, and any other value does
                            // nothing.
                            if (recordState != 5) {
                                if (recordState != 16) {
                                    if (recordState == 20) {
                                        recordState = 80;
                                    }
                                } else {
                                    int val = keys.justPressed(12) || keys.justPressed(23) || keys.justPressed(10) ? 1 : 0;
                                    if (val != 0) {
                                        recordState = 13;
                                    }
                                }
                                break;
                            }

                            if (keys.isPressedAt(21, keyRepeatDelay) || keys.isPressedAt(11, keyRepeatDelay)) {
                                // previous shape, wrapping to the last one
                                if (letterCol == 0) {
                                    if (letterRow == 3) {
                                        letterCol = 6;
                                    } else {
                                        letterCol = 11;
                                    }
                                } else {
                                    --letterCol;
                                }
                            } else if (keys.isPressedAt(22, keyRepeatDelay) || keys.isPressedAt(13, keyRepeatDelay)) {
                                // next shape, wrapping to the first one
                                int limit = letterRow == 3 ? 6 : 11;
                                if (letterCol >= limit) {
                                    letterCol = 0;
                                } else {
                                    ++letterCol;
                                }
                            } else if (keys.isPressedAt(19, keyRepeatDelay) || keys.isPressedAt(9, keyRepeatDelay)) {
                                // The wrap limits keep mode 3 and a letterCol above 6 from
                                // occurring together. Shapes run 0..6 in mode 3 and 0..11
                                // otherwise, and mode runs 0..3 only while letterCol is below 7.
                                if (letterRow == 0) {
                                    if (letterCol < 7) {
                                        letterRow = 3;
                                    } else {
                                        letterRow = 2;
                                    }
                                } else {
                                    --letterRow;
                                }
                            } else if (keys.isPressedAt(20, keyRepeatDelay) || keys.isPressedAt(15, keyRepeatDelay)) {
                                int limit = letterCol < 7 ? 3 : 2;
                                if (letterRow >= limit) {
                                    letterRow = 0;
                                } else {
                                    ++letterRow;
                                }
                            } else if (keys.justPressed(10)) {
                                // Shape 5 in mode 3 steps back one slot, never below 0, and stamps
                                // the 4/3 marker there.
                                if (letterCol == 5 && letterRow == 3) {
                                    if (letterSlot >= 0) {
                                        if (letterSlot > 0) {
                                            --letterSlot;
                                        }

                                        nameGlyphCols[newRecordRow][letterSlot] = 4;
                                        nameGlyphRows[newRecordRow][letterSlot] = 3;
                                    }
                                } else if (letterCol == 6 && letterRow == 3) {
                                    // Finishing with no slot filled restores row newRecordRow to the
                                    // same values the books start with ({10,0,6} and {1,0,0}).
                                    // cooldown 6 then stops slot writes and leaves the editing
                                    // state.
                                    if (letterSlot == 0) {
                                        nameGlyphCols[newRecordRow][0] = 10;
                                        nameGlyphRows[newRecordRow][0] = 1;
                                        nameGlyphCols[newRecordRow][1] = 0;
                                        nameGlyphRows[newRecordRow][1] = 0;
                                        nameGlyphCols[newRecordRow][2] = 6;
                                        nameGlyphRows[newRecordRow][2] = 0;
                                    }

                                    recordState = 6;
                                    FrameTimer.ticks = 0;
                                } else {
                                    if (letterSlot < 3) {
                                        // Confirming slot 2 moves the cursor onto the finish entry
                                        // (shape 6, mode 3). letterSlot then becomes 3, which means
                                        // all slots are filled.
                                        if (letterSlot == 2) {
                                            letterCol = 6;
                                            letterRow = 3;
                                        }

                                        ++letterSlot;
                                    }
                                }
                            }

                            // store the current selection in the active slot
                            int slot = letterSlot;
                            // The live selection is written into the active slot every frame, not
                            // only on confirm. Shapes 5 and 6 in mode 3 are stored as the 4/3
                            // marker instead of their own values.
                            if (slot < 3 && recordState != 6) {
                                if (letterCol == 5 && letterRow == 3 || letterCol == 6 && letterRow == 3) {
                                    nameGlyphCols[newRecordRow][slot] = 4;
                                    nameGlyphRows[newRecordRow][slot] = 3;
                                } else {
                                    nameGlyphCols[newRecordRow][slot] = letterCol;
                                    nameGlyphRows[newRecordRow][slot] = letterRow;
                                }
                            }
                        } break;

                        case 9999:
                            handleKeyInput();
                            break;
                    }


                }

                // updateGameFlow runs on every state 2 frame, whatever choice, finished or debugMode are.
                updateGameFlow();
                if (!frozen) {
                    final Canvas target = canvas;
                    // The GL client states and blending enabled here are turned off again after
                    // drawGameFrame, and vertexCount starts each frame at 0.
                    target.gl = gl;
                    Canvas.drawing = true;
                    target.vertexCount = 0;
                    gl.glLoadIdentity();
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glEnable(GL10.GL_BLEND);
                    drawGameFrame();
                    // countB moves from 1 to 2 after the first frame drawn with it set.
                    if (dialogWidth == 1) {
                        dialogWidth = 2;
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
                // Runs after every key query of the frame, and also when frozen became true
                // during the update.
                keys.endFrame();
            }
        }
    }

  public int resumeMode;
  
  @Override
  public final void onSurfaceChanged(GL10 gl, int width, int height)
  {
    activity.surfaceWidth = width;
    activity.surfaceHeight = height;
    Canvas.realWidth = width;
    Canvas.realHeight = height;
    Canvas.fullHeight = height;
    // Everything is laid out in a fixed 480x320 design space and the viewport stretches it to the
    // real surface.
    Canvas.setupViewport(gl, activity.surfaceWidth, activity.surfaceHeight, 480, 320);
    Canvas.originX = 0;
    Canvas.originY = 0;
    Canvas.width = 480;
    Canvas.height = 320;
    // Real pixels are converted to design units, e.g. a 960-wide surface gives inputScaleX = 480 / 960
    // = 0.5.
    Canvas.inputScaleX = (float) 480 / Canvas.realWidth;
    Canvas.inputScaleY = (float) 320 / Canvas.realHeight;
    screenWidth = 480;
    screenHeight = 320;
    try {
      if (game != null) {
        canvas.setMode(0);
        GameHelper gameHelper = game;
        // A saved mode is resumed only when all four flags allow it and at least one attempt is
        // recorded. Three or more attempts reset the helper and fall back to mode 0.
        boolean canResume = (gameHelper.enabled) && (gameHelper.ready) && (gameHelper.attempts != 0) && (gameHelper.visible);
        if (canResume) {
          if (gameHelper.attempts < 3) {
            canvas.setMode(resumeMode);
          } else {
            gameHelper.reset();
            canvas.setMode(0);
          }
        } else {
          canvas.setMode(0); }
      }
    }
    catch (Exception ignored) {}
  }


	@Override
	  public final void onSurfaceCreated(GL10 gl, EGLConfig eglconfig)
	  {
	    // The size is read from the activity here, but onSurfaceChanged sets it afterwards.
	    int width = activity.surfaceWidth;
	    int height = activity.surfaceHeight;
	    canvas.gl = gl;
	    canvas.painter = painter;
	    Canvas.textPaint = null;
	    (Canvas.textPaint = new Paint()).setTextSize(20);
	    Canvas.textPaint.setAntiAlias(true);
	    Canvas.textPaint.setTextAlign(Paint.Align.LEFT);
	    Canvas.textPaint.setStyle(Paint.Style.FILL);
	    canvas.textBounds = null;
	    canvas.textBounds = new Rect();
	    new Rect();
	    new RectF();
	    Canvas.bitmapPaint = null;
	    (Canvas.bitmapPaint = new Paint()).setARGB(255, 255, 255, 255);
	    Canvas.bitmapPaint.setAntiAlias(true);
	    Canvas.bitmapPaint.setFilterBitmap(true);
	    Canvas.textColor = Color.BLACK;
	    Canvas.textPaint.getTextBounds("A", 0, 1, canvas.textBounds);
	    Canvas.textPaint.getTextBounds("\u6e2c", 0, 1, canvas.textBounds);
	    Canvas.originX = 0;
	    Canvas.originY = 0;
	    Canvas.originZ = 0;
	    Canvas.clipping = false;
	    Canvas.realWidth = width;
	    Canvas.realHeight = height;
	    Canvas.fullHeight = height;
	    Log.d("", "480,320real wh:" + Canvas.realWidth + "," + Canvas.realHeight);
	    Canvas.designWidth = 480;
	    Canvas.designHeight = 320;
	    Canvas.width = 480;
	    Canvas.height = 320;
	    Canvas.filterEnabled = true;
	    Canvas.blendEnabled = true;
	    canvas.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	    canvas.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
	    canvas.gl.glShadeModel(GL10.GL_SMOOTH);
	    canvas.gl.glDisable(GL10.GL_DEPTH_TEST);
	    canvas.gl.glDisable(GL10.GL_DITHER);
	    canvas.gl.glDisable(GL10.GL_LIGHTING);
	    canvas.gl.glEnable(GL10.GL_TEXTURE_2D);
	    canvas.gl.glDisable(GL10.GL_BLEND);
	    canvas.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	    canvas.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    canvas.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    canvas.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    canvas.gl.glGetString(GL10.GL_VERSION);
	    if (canvas.gl.glGetString(GL10.GL_EXTENSIONS).contains("GL_OES_vertex_buffer_object")) {
	      Log.d("", "SupportVBO");
	    }
	    // Direct float buffers for vertex and texture coordinates
	    (canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.vertices.length * 4)).order(ByteOrder.nativeOrder());
	    canvas.vertexBuffer = canvas.byteBuffer.asFloatBuffer();
	    (canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.texCoords.length * 4)).order(ByteOrder.nativeOrder());
	    canvas.texCoordBuffer = canvas.byteBuffer.asFloatBuffer();
	    canvas.currentVertexBuffer = canvas.vertexBuffer;
	    canvas.currentTexCoordBuffer = canvas.texCoordBuffer;
	    // The real size is forced to the design size here, so scale stays 1.0 until
	    // onSurfaceChanged supplies the actual surface size.
	    Canvas.realWidth = 480;
	    Canvas.realHeight = 320;
	    Canvas.fullHeight = 320;
	    Canvas.setupViewport(canvas.gl, 480, 320, 480, 320);
	    Canvas.originX = 0;
	    Canvas.originY = 0;
	    Canvas.width = 480;
	    Canvas.height = 320;
	    Canvas.inputScaleX = (float) 480 / Canvas.realWidth;
	    Canvas.inputScaleY = (float) 320 / Canvas.realHeight;
	    screenWidth = 480;
	    screenHeight = 320;
	    if (state == 1)
	    {
	      setScreenState(2);
	      // Surface creation can repeat, and this flag keeps it to a single timer. At a 34 ms
	      // period that is about 29 ticks per second.
	      if (!timerStarted) {
	        timerStarted = true;
	        new Timer().schedule(new RenderTask(this), 0L, 34L);
	      }
	    }
	  }
  
  public final void drawRecordScreens()
  {
    int state = this.recordState;
    int index = 0;
    if ((state == 3) || (state == 4) || (state == 5) || (state == 6) || (state == 7))
    {
    	canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
    	
    	// Draw the frame boxes
    	int boxX = Canvas.width - 156 >> 1;
    	drawBoardFrame(60, boxX, 0, 13, 4);
    	drawBoardFrame(60, boxX, 48, 13, 10);
    	
    	Bitmap image = ImageCache.loadImage(127);
    	int imageX = Canvas.width - image.getWidth() >> 1;
    	// The image is centered vertically inside a 120 px band that starts at y 48.
    	int imageY = 48 + (120 - image.getHeight() >> 1);
    	canvas.drawImage(image, imageX, imageY);
    	
    	// The cursor frame grows on alternate blink phases
    	int grow;
    	int shift;
    	// Bit 2 of the tick flips every 4 ticks. On the grown phase the frame widens by 2 and
    	// moves up and left by 1, so it stays centered on the cell.
    	if ((FrameTimer.ticks & 0x4) != 0)
    	{
    		grow = 2;
    		shift = 1;
    	}
    	else
    	{
    		shift = 0;
    		grow = 0;
    	}
    	
    	// Only the cell at column 6, row 3 is wider than the standard 11 px.
    	int cursorWidth = this.letterCol == 6 ? (this.letterRow == 3 ? 15 : 11) : 11;
    	int frameY = this.letterRow * 10 + (imageY - 1 - shift);
    	int frameWidth = cursorWidth + grow;
    	int frameHeight = grow + 11;
    	int frameX = this.letterCol * 10 + (imageX - 1 - shift) + Canvas.originX;
    	frameY = frameY + Canvas.originY;
    	if (frameWidth > Canvas.width) {
    		frameWidth = Canvas.width;
    	}
    	if (frameHeight > Canvas.height) {
    		frameHeight = Canvas.height;
    	}
    	if (frameX < 0) {
    		frameX = 0;
    	}
    	if (frameY < 0) {
    		frameY = 0;
    	}
    	if (frameWidth > 0 && frameHeight > 0) {
    		// The fill uses the shared canvas color, so the previous color is restored for later
    		// draws.
    		int savedColor = canvas.color;
    		canvas.color = Color.RED;
    		canvas.fillRect(frameX, frameY, frameWidth + frameX, frameHeight + frameY);
    		canvas.color = savedColor;
    	}
    	
    	// Draw the number centered by its digit count
    	int remaining = storyTotal;
    	int value = remaining;
    	int digits = 0;
    	// Zero still counts as one digit. Ten passes cover every int, and division truncates
    	// toward zero, so negative values count the same way. For example, 1234 gives 4 digits, 36
    	// px, and x = (480 - 36) >> 1 = 222.
    	for (int k1 = 0; k1 < 10; k1++)
    	{
    		remaining /= 10;
    		digits++;
    		if (remaining == 0)
    			break;
    	}
    	
    	int numberX = (Canvas.width - digits * 9 >> 1);
    	gameView.drawScore(numberX, 15, value, 1);
    	int rowX = (Canvas.width - 36 >> 1);
    	if (this.recordState == 5) {
    		canvas.drawBar(rowX + this.letterSlot * 10, 38, 10, 3, 16711680);
    	}
    	// newRecordRow indexes the glyph tables, so it must stay within 0..4 here.
    	for (int slot = index; slot < 3; slot++)
    	{
    		if ((this.letterSlot == slot) && (this.recordState == 5))
    		{
    			// The letter being edited blinks on bit 0 of the tick, which means it is drawn on
    			// every other tick.
    			if ((FrameTimer.ticks & 0x1) != 0) {
    				canvas.drawRegion(image, nameGlyphCols[this.newRecordRow][slot] * 10, nameGlyphRows[this.newRecordRow][slot] * 10, 10, 10, slot * 10 + rowX, 28);
    			}
    		}
    		else {
    			canvas.drawRegion(image, nameGlyphCols[this.newRecordRow][slot] * 10, nameGlyphRows[this.newRecordRow][slot] * 10, 10, 10, slot * 10 + rowX, 28);
    		}
    	}	
    }
      
    /*
     * Draw the five list rows; on screen 16 the selected row blinks
     */
    else if ((state == 11) || (state == 12) || (state == 16))
    {
    	canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
    	
    	Bitmap footer = ImageCache.loadImage(56);
    	// A missing image is skipped rather than drawn.
    	if (footer != null) {
    		canvas.drawImage(footer, 0, Canvas.height - footer.getHeight());
    	}
    	
    	Bitmap title = ImageCache.loadImage(68);
    	if (title != null) {
    		canvas.drawImage(title, 0 + ((Canvas.width - 0) - title.getWidth() >> 1), 10);
    	}
    	for (int row = index; row < 5; row++) {
    		// With newRecordRow at -1, no row blinks and all five rows are drawn every frame.
    		if ((this.newRecordRow >= 0) && (this.recordState == 16))
    		{
    			if (this.newRecordRow == row) {
    				if ((FrameTimer.ticks & 0x4) != 0) {
    					drawPlayerRow(row);
    				}
    			} else
    				drawPlayerRow(row);
    		}
    		else
    			drawPlayerRow(row);
    	}
    }
  }

    /**
     * Renders the card ring panel and the 32-cell board. State lives in public fields, and sprites
     * come from the static ImageCache.
     */
    public final void drawCharacterSelect() {
        // getClass() throws if board is null, before the static call runs.
        gameView.getClass();
        GameView.drawBackground();

        // While scoreX is 30 the panel grows one step per frame up to 20, with the ring
        // spinning forward. It settles at 21 only once ringPhase is 0, so the ring stops
        // aligned. 21 is the value the later "> 20" tests treat as fully open.
        if (scoreX == 30) {
            int h = panelOpenStep;
            if (h < 20) {
                h += 1;
                panelOpenStep = h;
                ringSpin = 3;
            }
            h = panelOpenStep;
            if (h >= 20 && ringPhase == 0) {
                // Only the first frame at exactly 20 stops the spin; once panelOpenStep is 21 this
                // leaves ringSpin alone.
                if (h <= 20) {
                    ringSpin = 0;
                }
                panelOpenStep = 21;
            }
        }
        // The panel shrinks one step per frame while the ring spins back. Refilling ringPhase
        // with 3 keeps the backward rotation going every third frame. At 0 the panel is closed and
        // scoreX moves to 35.
        if (scoreX == 31 || scoreX == 33) {
            int h = panelOpenStep;
            if (h > 0) {
                h -= 1;
                panelOpenStep = h;
                if (ringPhase <= 0) {
                    ringPhase = 3;
                }
                ringSpin = 4;
            }
            if (panelOpenStep <= 0) {
                scoreX = 35;
            }
        }

        // Rotate the card ring one step forward
        if (ringSpin == 1 || ringSpin == 3) {
            ringPhase++;
            if (ringPhase >= 3) {
                ringPhase = 0;
                byte tmp = slotOrder[slotOrder.length - 1];
                for (int i_idx = slotOrder.length - 2; i_idx >= 0; i_idx--) {
                    slotOrder[i_idx + 1] = slotOrder[i_idx];
                }
                slotOrder[0] = (byte) tmp;
                if (ringSpin == 1) {
                    ringSpin = 0;
                    swipeDistance = 0;
                    dragOffsetX = 0;
                }
            }
        }
        // Rotate the card ring one step back
        if (ringSpin == 2 || ringSpin == 4) {
            ringPhase--;
            if (ringPhase == 2) {
                byte tmp = slotOrder[0];
                for (int i_idx = 0; i_idx < slotOrder.length - 1; i_idx++) {
                    slotOrder[i_idx] = slotOrder[i_idx + 1];
                }
                slotOrder[slotOrder.length - 1] = (byte) tmp;
            }
            if (ringPhase <= 0) {
                ringPhase = 0;
                if (ringSpin == 2) {
                    ringSpin = 0;
                    swipeDistance = 0;
                    dragOffsetX = 0;
                }
            }
        }

        // 1 and 2 select the substitute sprites 9 and 12
        byte head = slotOrder[0];
        int cardColor = 0;
        // The substitute applies only while the matching options entry, 3 for icon 8 or 4 for
        // icon 11, is zero.
        if (head == 8 && options[3] == 0) {
            cardColor = 1;
        }
        if (head == 11 && options[4] == 0) {
            cardColor = 2;
        }

        // Shift binds looser than minus, so this is (20 - panelOpenStep) * 8. A panelOpenStep of 15
        // gives 40 px of slide, 20 gives 0, and the settled value 21 gives -8, which is clamped to
        // 0 below.
        int y = 20 - panelOpenStep << 3;
        if (y < 0) y = 0;
        int cardOffset = y;
        if (scoreX == 31) cardOffset = 0;

        imageBank.getClass();
        // Slots are placed so their bottom edge sits at y 200 before the slide offset is
        // subtracted.
        int topY = 200 - ImageCache.loadImage(34).getHeight();

        Bitmap img;
        // A selectedMenuItem of 0 draws one centred slot. Any other value draws two slots, the left at
        // 120 - 60 = 60 and the right at 360 - 44 = 316.
        if (selectedMenuItem == 0) {
            if (scoreX == 35) cardOffset = 0;

            imageBank.getClass();
            img = ImageCache.loadImage(34);
            int h = img.getHeight();
            int w = img.getWidth();
            int x = (Canvas.width - w) >> 1;
            canvas.drawImage(img, x, topY - cardOffset - 11);

            imageBank.getClass();
            img = ImageCache.loadImage(61);
            w = img.getWidth();
            x = (Canvas.width - w) >> 1;
            canvas.drawImage(img, x, 381 + y);

            imageBank.getClass();
            w = ImageCache.loadImage(34).getWidth();
            int cardX = (Canvas.width - w) >> 1;
            if (panelOpenStep > 20 || GameView.sideCodes[0] > 0) {
                int cardIcon = slotOrder[0];
                if (GameView.sideCodes[0] > 0) {
                    // Picked card values are stored 52 above the icon index, so 60 stands for icon
                    // 8. A picked card always draws its normal sprite, hence cardColor 0.
                    cardIcon = GameView.sideCodes[0] - 52;
                    cardColor = 0;
                }
                if (cardColor == 0) {
                    imageBank.getClass();
                    ImageCache.drawSprite(cardIcon + 1, 14, cardX + (w >> 1), topY + h - cardOffset - 40, 0);
                } else {
                    imageBank.getClass();
                    ImageCache.redShift = 0; ImageCache.greenShift = 0; ImageCache.blueShift = 0;
                    if (1 == cardColor) {
                        imageBank.getClass();
                        ImageCache.drawSprite(9, 14, cardX + (w >> 1), topY + h - cardOffset - 40, 4);
                    } else {
                        imageBank.getClass();
                        ImageCache.drawSprite(12, 14, cardX + (w >> 1), topY + h - cardOffset - 40, 4);
                    }
                }

                if (cardColor == 0) {
                    imageBank.getClass();
                    int bannerWidth = 70;
                    img = ImageCache.loadImage(19);
                    // Sheet 19 holds one 24 px high strip per icon, so icon 3 is read from y 72.
                    canvas.drawRegion(img, 0, cardIcon * 24, bannerWidth, 24, cardX + 32, 166);
                } else {
                    imageBank.getClass();
                    img = ImageCache.loadImage(126);
                    canvas.drawImage(img, (Canvas.width - img.getWidth()) >> 1, 166);
                }
            }
        } else {
            imageBank.getClass();
            img = ImageCache.loadImage(61);
            int cardX = (Canvas.width - img.getWidth()) >> 1;
            int cardY = 228 + y;
            canvas.drawImage(img, cardX, cardY);

            imageBank.getClass();
            img = ImageCache.loadImage(29);
            int halfW = img.getWidth() >> 1;
            canvas.drawFrame(img, 0, halfW, img.getHeight(), cardX - halfW, cardY);
            canvas.drawFrame(img, 1, halfW, img.getHeight(), cardX + 46, cardY);

            imageBank.getClass();
            img = ImageCache.loadImage(34);
            int h = img.getHeight();
            int leftX = cardCenterXs[0] - 60;
            int slotY = topY - cardOffset - 11;
            canvas.drawImage(img, leftX, slotY);

            imageBank.getClass();
            int w = ImageCache.loadImage(34).getWidth();

            if (panelOpenStep > 20 || GameView.sideCodes[0] > 0) {
                int ti = slotOrder[0];
                if (GameView.sideCodes[0] > 0) {
                    ti = GameView.sideCodes[0] - 52;
                    imageBank.getClass();
                    img = ImageCache.loadImage(19);
                    canvas.drawRegion(img, 0, ti * 24, 68, 24, 82, topY + h - cardOffset - 35);
                    cardColor = 0;
                }
                if (cardColor == 0) {
                    imageBank.getClass();
                    ImageCache.drawSprite(ti + 1, 14, leftX + (w >> 1), topY + h - cardOffset - 40, 0);
                } else {
                    imageBank.getClass();
                    ImageCache.redShift = 0; ImageCache.greenShift = 0; ImageCache.blueShift = 0;
                    if (1 == cardColor) {
                        imageBank.getClass();
                        ImageCache.drawSprite(9, 14, leftX + (w >> 1), topY + h - cardOffset - 40, 4);
                    } else if (2 == cardColor) {
                        imageBank.getClass();
                        ImageCache.drawSprite(12, 14, leftX + (w >> 1), topY + h - cardOffset - 40, 4);
                    } else {
                        imageBank.getClass();
                        ImageCache.drawSprite(ti + 1, 14, leftX + (w >> 1), topY + h - cardOffset - 40, 4);
                    }
                }

                byte shown = slotOrder[0];
                if (shown >= 0 && panelOpenStep > 20) {
                    int bx = (GameView.sideCodes[0] > 0) ? 460 - 118 : 200 - 118;
                    if (cardColor == 0) {
                        imageBank.getClass();
                        img = ImageCache.loadImage(19);
                        canvas.drawRegion(img, 0, shown * 24, 68, 24, bx, topY + h - cardOffset - 35);
                    } else {
                        imageBank.getClass();
                        img = ImageCache.loadImage(126);
                        canvas.drawImage(img, bx, topY + h - cardOffset - 35);
                    }

                    imageBank.getClass();
                    img = ImageCache.loadImage(145);
                    // Each pressCountdown step fades and grows the overlay: 0 gives alpha 255 at
                    // scale 1.0, 1 gives 175 at 1.2, and 3 gives 15 at 1.6. Alpha is reset
                    // afterwards so later draws are opaque.
                    canvas.setAlpha(255 - pressCountdown * 80);
                    canvas.drawScaled(img, 190, 100, 1.0F + pressCountdown * 0.2F, 1.0F + pressCountdown * 0.2F);
                    canvas.setAlpha(255);
                }
            }

            // Recomputed because the left slot may have forced cardColor to 0 for a picked card.
            head = slotOrder[0];
            cardColor = 0;
            if (head == 8 && options[3] == 0) {
                cardColor = 1;
            }
            if (head == 11 && options[4] == 0) {
                cardColor = 2;
            }

            imageBank.getClass();
            int rightX = cardCenterXs[1] - 44;
            img = ImageCache.loadImage(34);
            canvas.drawImage(img, rightX, slotY);

            imageBank.getClass();
            w = ImageCache.loadImage(34).getWidth();

            if (GameView.sideCodes[0] > 0) {
                int eti;
                // While the panel is open the right slot repeats the ring head. Otherwise it shows
                // the second picked card, and only values of 52 or more count. Anything else
                // leaves eti at -1 and nothing is drawn.
                if (panelOpenStep > 20) {
                    eti = slotOrder[0];
                } else {
                    eti = GameView.sideCodes[1];
                    if (eti >= 52) {
                        eti -= 52;
                        imageBank.getClass();
                        img = ImageCache.loadImage(19);
                        canvas.drawRegion(img, 0, eti * 24, 68, 24, 342, topY + h - cardOffset - 35);
                        cardColor = 0;
                    } else {
                        eti = -1;
                    }
                }

                if (eti >= 0) {
                    if (cardColor == 0) {
                        imageBank.getClass();
                        ImageCache.drawSprite(eti + 1, 14, rightX + (w >> 1), topY + h - cardOffset - 40, 0);
                    } else {
                        imageBank.getClass();
                        ImageCache.redShift = 0; ImageCache.greenShift = 0; ImageCache.blueShift = 0;
                        if (1 == cardColor) {
                            imageBank.getClass();
                            ImageCache.drawSprite(9, 14, rightX + (w >> 1), topY + h - cardOffset - 40, 4);
                        } else if (2 == cardColor) {
                            imageBank.getClass();
                            ImageCache.drawSprite(12, 14, rightX + (w >> 1), topY + h - cardOffset - 40, 4);
                        } else {
                            imageBank.getClass();
                            ImageCache.drawSprite(eti + 1, 14, rightX + (w >> 1), topY + h - cardOffset - 40, 4);
                        }
                    }
                }

                if (eti >= 0 && panelOpenStep > 20) {
                    int bx = (GameView.sideCodes[0] > 0) ? 460 - 118 : 200 - 118;
                    if (cardColor == 0) {
                        imageBank.getClass();
                        img = ImageCache.loadImage(19);
                        canvas.drawRegion(img, 0, eti * 24, 68, 24, bx, topY + h - cardOffset - 35);
                    } else {
                        imageBank.getClass();
                        img = ImageCache.loadImage(126);
                        canvas.drawImage(img, bx, topY + h - cardOffset - 35);
                    }

                    imageBank.getClass();
                    img = ImageCache.loadImage(145);
                    canvas.setAlpha(255 - pressCountdown * 80);
                    canvas.drawScaled(img, 190, 100, 1.0F + pressCountdown * 0.2F, 1.0F + pressCountdown * 0.2F);
                    canvas.setAlpha(255);
                }
            }
        }

        // The strip is cut into whole 24 px tiles and centred. A width of 490 gives 20 tiles and a
        // 5 px margin on each side.
        int cols = Canvas.width / 24;
        int newY = (Canvas.height >> 1) + 25;
        int startX = (Canvas.width - cols * 24) >> 1;
        drawBoardFrame(84, startX, newY + y, cols, 6);
        // Drawn from 8 down to 0 so slot 0 is painted last and ends up on top. zigzagOrder maps each
        // slot to its index in the ring.
        for (int col = 8; col >= 0; col--) {
            int cardIcon = slotOrder[zigzagOrder[col]];
            cardColor = 0;
            if (cardIcon == 8 && options[3] == 0) {
                cardColor = 1;
            }
            if (cardIcon == 11 && options[4] == 0) {
                cardColor = 2;
            }
            if (cardColor == 0) {
                // Only slot 0 at rest, with ringSpin at most 2 and no rotation phase, gets style
                // 0 at a 10 px larger x. Every other case uses the shifted style 4.
                if (col != 0 || ringSpin > 2 || ringPhase != 0) {
                    imageBank.getClass();
                    ImageCache.redShift = 30; ImageCache.greenShift = 30; ImageCache.blueShift = 30;
                    imageBank.getClass();
                    // ringPhase picks one of the three rows of ringSlotXs, so it must be 0
                    // to 2 here. Both rotation blocks above bring it back into that range before
                    // this loop runs.
                    ImageCache.drawSprite(cardIcon + 1, 0, 58 + ringSlotXs[ringPhase][col], 360 + y, 4);
                } else {
                    imageBank.getClass();
                    ImageCache.drawSprite(cardIcon + 1, 0, 68 + ringSlotXs[ringPhase][col], 360 + y, 0);
                }
            } else {
                imageBank.getClass();
                ImageCache.redShift = 0; ImageCache.greenShift = 0; ImageCache.blueShift = 0;
                if (1 == cardColor) {
                    imageBank.getClass();
                    ImageCache.drawSprite(9, 0, 58 + ringSlotXs[ringPhase][col], 360 + y, 4);
                } else if (2 == cardColor) {
                    imageBank.getClass();
                    ImageCache.drawSprite(12, 0, 58 + ringSlotXs[ringPhase][col], 360 + y, 4);
                } else {
                    imageBank.getClass();
                    ImageCache.drawSprite(cardIcon + 1, 0, 58 + ringSlotXs[ringPhase][col], 360 + y, 4);
                }
            }
        }

        // The frame appears only once the panel has settled past 20.
        if (panelOpenStep > 20) {
            if (GameView.sideCodes[0] > 0) {
                gameView.drawFrame((Canvas.width - 144) >> 1, newY + 4, 1, 1);
            } else {
                gameView.drawFrame((Canvas.width - 144) >> 1, newY + 4, 0, 0);
            }
        }

        imageBank.getClass();
        img = ImageCache.loadImage(2);
        int imgX = 400;
        int imgY = 256;
        canvas.drawImage(img, imgX, imgY + y);

        canvas.drawFrame(img, 0, 40, 22, 46, imgY + y, 1);

        imageBank.getClass();
        img = ImageCache.loadImage(65);
        // Frame 1 of this two-frame strip shows unless the panel is opening with no picked card.
        // Each frame is half the image width and is centred.
        canvas.drawFrame(img, scoreX != 30 || GameView.sideCodes[0] != 0 ? 1 : 0, img.getWidth() >> 1, img.getHeight(), (Canvas.width - (img.getWidth() >> 1)) >> 1, 5);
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
        Bitmap tile = ImageCache.loadImage(21);
        imageBank.getClass();
        Bitmap shadow = ImageCache.loadImage(31);

        // Mode 3 lays the 32 tiles in drawOrder sequence, so later cells overlap earlier ones.
        // Nothing is drawn until both sprites are loaded.
        if (tile != null && shadow != null && 3 == GameView.phase) {
            for (int order = 0; order < 32; ++order) {
                int cell = GameView.drawOrder[order];
                if (order >= GameView.selectedIndex && order < GameView.selectedIndex + 4) {
                    // The +12 and -12 cancel, so the shadow sits 12 px below the tile drawn next,
                    // which uses cellY - 12. Only the four draw-order entries starting at
                    // selectedIndex get one.
                    canvas.drawImage(shadow, GameView.slotX[cell] + this.offsetX[cell], GameView.slotY[cell] + 12 - 12 + this.offsetY[cell]);
                }

                canvas.drawImage(tile, GameView.slotX[cell] + this.offsetX[cell], GameView.slotY[cell] - 12 + this.offsetY[cell]);
            }
        }

        if (4 == GameView.phase) {
            int dx = 0;
            int dy = 0;
            int moving = -1;
            Bitmap sprite;

            for (int cell = 0; cell < 32; ++cell) {
                int piece = GameView.cellPieces[cell];
                // For lastMoveTimer values 1 to 4, the last move's cells show lastMoveFromPiece and
                // lastMoveToPiece instead of their current pieces.
                if (this.lastMoveTimer > 0 && this.lastMoveTimer <= 4 && this.lastMoveFromPiece != -1) {
                    if (cell == this.lastMoveFrom) {
                        piece = this.lastMoveFromPiece;
                    }

                    if (cell == this.lastMoveTo) {
                        piece = this.lastMoveToPiece;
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
                if (this.lastMoveTimer > 4 && cell == this.lastMoveTo) {
                    int arrowX = 55;
                    int arrowY = 56;
                    if (this.lastMoveFrom >= 0) {
                        if (this.lastMoveFrom >> 3 == this.lastMoveTo >> 3) {
                            if ((this.lastMoveFrom & 7) > (this.lastMoveTo & 7)) {
                                imageBank.getClass();
                                sprite = ImageCache.loadImage(24);
                            } else {
                                imageBank.getClass();
                                sprite = ImageCache.loadImage(25);
                            }
                        } else if (this.lastMoveFrom >> 3 > this.lastMoveTo >> 3) {
                            imageBank.getClass();
                            sprite = ImageCache.loadImage(23);
                        } else {
                            imageBank.getClass();
                            sprite = ImageCache.loadImage(22);
                        }
                    } else {
                        imageBank.getClass();
                        sprite = ImageCache.loadImage(23);
                    }

                    // Shift binds looser than minus, so this centres the arrow in the 55 by 56
                    // cell. A sprite 31 px wide gives (55 - 31) >> 1 = 12.
                    arrowX = (arrowX - sprite.getWidth() >> 1) + this.shakeOffsetX + this.offsetX[cell];
                    arrowY = (arrowY - sprite.getHeight() >> 1) - 6 + this.shakeOffsetY + this.offsetY[cell];
                    canvas.drawImage(sprite, GameView.slotX[cell] + arrowX, GameView.slotY[cell] + arrowY);
                } else {
                    if (srcX == 1000 && tile != null) {
                        canvas.drawImage(tile, GameView.slotX[cell] + this.shakeOffsetX + this.offsetX[cell], GameView.slotY[cell] - 6 + this.shakeOffsetY + this.offsetY[cell]);
                    }

                    // A move in the same column slides vertically by 6 px per copy; any other move
                    // slides horizontally by 4 px.
                    if (GameView.moveCounter > 4 && GameView.moveLimit < 8 && cell == GameView.selectedIndex) {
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
                    sprite = ImageCache.loadImage(20);
                    if (srcX >= 0 && srcX < 1000 && sprite != null) {
                        canvas.drawRegion(sprite, srcX, row, 55, 56, GameView.slotX[cell] + this.shakeOffsetX + this.offsetX[cell], GameView.slotY[cell] - 6 + this.shakeOffsetY + this.offsetY[cell]);
                    }
                }
            }

            int frame;
            if (moving != -1) {
                frame = this.movingPiece;
            } else {
                frame = 0;
            }

            // A drag set for this frame overrides the move animation and draws the piece now at
            // targetIndex, starting from slideFromCell.
            if (this.slideFromCell >= 0) {
                moving = this.slideFromCell;
                frame = GameView.cellPieces[GameView.targetIndex];
                if ((moving & 7) == (GameView.targetIndex & 7)) {
                    if (this.slideFromCell >> 3 > GameView.targetIndex >> 3) {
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
                sprite = ImageCache.loadImage(20);
                if (frame >= 0 && frame < 1000 && sprite != null) {
                    // Five copies are drawn at 0 to 4 steps, so dx 4 spreads them over 0, 4, 8, 12
                    // and 16 px.
                    for (int step = 0; step < 5; ++step) {
                        canvas.drawRegion(sprite, frame, srcRow, 55, 56, GameView.slotX[moving] + this.shakeOffsetX + this.offsetX[moving] + step * dx, GameView.slotY[moving] - 6 + this.shakeOffsetY + this.offsetY[moving] + step * dy);
                    }
                }
            }

            // Counts down once per call in mode 4. On reaching 0 the last move is forgotten, and
            // the byte is held at 0 instead of going negative.
            if (--this.lastMoveTimer <= 0) {
                this.lastMoveTimer = 0;
                this.lastMoveFrom = -1;
                this.lastMoveTo = -1;
                this.lastMoveFromPiece = -1;
            }
        }

        // slideFromCell lasts a single frame; it is cleared on every call, even outside mode 4.
        if (this.slideFromCell != -1) {
            this.slideFromCell = -1;
        }

    }

    // ================================================================
    //  STAGE DRAW — one effect per stage, 6 and 7 delegate to drawBoard
    // ================================================================
    /**
     * OpenGL renderer that draws the board and its stage effects.
     */
    public final void drawStage(int stage) {
        // Each call advances one animation step of the given stage, and GameView.effectStep goes up
        // by one per call in stages 0 to 5. Stage 5 clears animating again, so only stages 0 to 4,
        // 6 and 7 leave it set.
        shakeTimer = 1;

        // stage 0: blocks with a four-frame overlay above each cell
        if (stage == 0) {
            // Cell i only starts counting once effectStep >> 1 reaches i, so cells start two rounds
            // apart: at effectStep 4, cells 0 to 2 advance. At hc 18, hc >> 1 is 9, so the count
            // jumps to 100, which marks the cell finished.
            for (int i = 0; i < GameView.comboCount; i++) if (i <= GameView.effectStep >> 1) { if ((GameView.effectFrames[i]) >> 1 < 9) { GameView.effectFrames[i] = GameView.effectFrames[i] + 1; } else { GameView.effectFrames[i] = 100; } }
            GameView.effectStep++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < GameView.comboCount; i++) {
                int k = GameView.chainPieces[i]; if (k < 0) continue;
                int sx, sy;
                // Kinds below 10 come from the top row of the sheet and kinds 10 and up from the
                // row at y 56, in 55-pixel columns. For example, k 3 gives sx 165, and k 12 gives
                // sx 220 with sy 56.
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = GameView.effectCells[i];
                // Finished cells (hc 100) lose their base block as well as their overlay.
                if (GameView.effectFrames[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, GameView.slotX[idx]+shakeOffsetX+offsetX[idx], GameView.slotY[idx]-6+shakeOffsetY+offsetY[idx]);
            }
            // effectSortY and effectDrawOrder must hold at least comboCount entries.
            for (int i = 0; i < GameView.comboCount; i++) effectSortY[i] = GameView.slotY[GameView.effectCells[i]];
            for (int i = 0; i < GameView.comboCount; i++) effectDrawOrder[i] = i;
            // This exchange sort orders cells by ascending Y, so rows further up are drawn first
            // and lower rows overlap them. Ties may come out in any order.
            for (int i = 0; i < GameView.comboCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < GameView.comboCount; j++) {
                    if (effectSortY[best] > effectSortY[j]) { int tmp = effectSortY[best]; effectSortY[best] = effectSortY[j]; effectSortY[j] = tmp; int tmp2 = effectDrawOrder[best]; effectDrawOrder[best] = effectDrawOrder[j]; effectDrawOrder[j] = tmp2; }
                }
            }
            for (int i = 0; i < GameView.comboCount; i++) {
                int idx = GameView.effectCells[effectDrawOrder[i]];
                int hc = GameView.effectFrames[effectDrawOrder[i]];
                if (hc < 0 || hc >= 100) continue;
                // Each overlay frame is held for four steps: hc 0 to 3 shows image 98 and hc 12 to
                // 15 shows 101. hc 16 to 18 draws nothing.
                int b = (hc>>1)>>1;
                if (b < 4) {
                    Bitmap msel = imageBank.loadImage(98+b);
                    int tw = msel.getWidth();
                    // idx & 7 is the column and idx >> 3 the row, so ids must stay below 32 to
                    // index columnStarts and rowStarts. (56 - tw) / 2 centres the sprite on the 56-pixel
                    // cell.
                    int dx = (56-tw)/2 + GameView.columnStarts[idx&7] + offsetX[idx] + 10;
                    int dy = GameView.rowStarts[idx >> 3] + 30 - msel.getHeight() + offsetY[idx] + 15;
                    canvas.drawImage(msel, dx, dy+24);
                }
            }
        }

        // stage 1: blocks for the first rounds, then bars sliding in per cell
        if (stage == 1) {
            GameView.effectStep++;
            Bitmap blk = imageBank.loadImage(20);
            // effectStep has already been incremented, so base blocks show for rounds 1 to 12 only.
            if (GameView.effectStep < 13) {
                for (int i = 0; i < GameView.comboCount; i++) {
                    int k = GameView.chainPieces[i]; if (k < 0) continue;
                    int sx, sy;
                    if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                    int idx = GameView.effectCells[i];
                    if (blk!=null) canvas.drawRegion(blk, sx, sy, 55, 56, GameView.slotX[idx]+shakeOffsetX+offsetX[idx], GameView.slotY[idx]-6+shakeOffsetY+offsetY[idx]);
                }
            }
            // Bars slide in 20 pixels per round. From round 11 on, dx alternates between 96 and
            // 144 past canvas.offsetX on even and odd rounds.
            int dx = GameView.effectStep * 20;
            for (int i = 0; i < GameView.comboCount; i++) {
                // This uses the row offset of cell i >> 3 rather than of a sorted cell id. Each
                // bar sits 56 pixels lower for every hit count.
                int dy = GameView.effectFrames[i] * 56 + ((offsetY[i>>3]+56)>>1) + 30 + 128 - 54 - 15;
                int n = GameView.effectStep >> 1;
                if (GameView.effectStep > 10) dx = (GameView.effectStep&1)==0 ? 96+canvas.originX : 144+canvas.originX;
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
            for (int i = 0; i < GameView.comboCount; i++) if (i <= GameView.effectStep >> 1) { if ((GameView.effectFrames[i]) >> 1 < 11) { GameView.effectFrames[i] = GameView.effectFrames[i] + 1; } else { GameView.effectFrames[i] = 100; } }
            GameView.effectStep++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < GameView.comboCount; i++) {
                int k = GameView.chainPieces[i]; if (k < 0) continue;
                int sx, sy;
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = GameView.effectCells[i];
                if (GameView.effectFrames[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, GameView.slotX[idx]+shakeOffsetX+offsetX[idx], GameView.slotY[idx]-6+shakeOffsetY+offsetY[idx]);
            }
            for (int i = 0; i < GameView.comboCount; i++) effectSortY[i] = GameView.slotY[GameView.effectCells[i]];
            for (int i = 0; i < GameView.comboCount; i++) effectDrawOrder[i] = i;
            for (int i = 0; i < GameView.comboCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < GameView.comboCount; j++) {
                    if (effectSortY[best] > effectSortY[j]) { int tmp = effectSortY[best]; effectSortY[best] = effectSortY[j]; effectSortY[j] = tmp; int tmp2 = effectDrawOrder[best]; effectDrawOrder[best] = effectDrawOrder[j]; effectDrawOrder[j] = tmp2; }
                }
            }
            for (int i = 0; i < GameView.comboCount; i++) {
                int idx = GameView.effectCells[effectDrawOrder[i]];
                int dx = GameView.columnStarts[idx&7] + offsetX[idx];
                int dy = GameView.rowStarts[idx>>3] + 30 + offsetY[idx];
                if (blk==null) continue;
                int hc = GameView.effectFrames[effectDrawOrder[i]];
                if (hc < 0 || hc >= 100) continue;
                // blk is reused for the pillar sprites, so the null check above sees the last one drawn
                blk = imageBank.loadImage(39+randomIndex(2));
                canvas.drawImage(blk, dx-(blk.getWidth()>>1)+17, dy-(blk.getHeight()>>1)+7);
                for (int j = 1; j < 7; j++) {
                    // The segment set switches every frame with blinkIndex parity. That parity
                    // still alternates when the byte wraps from 127 to -128.
                    if ((blinkIndex&1)==0) blk = imageBank.loadImage(52+randomIndex(2));
                    else blk = imageBank.loadImage(54+randomIndex(2));
                    // Six segments are stacked upward at 52-pixel steps above the head sprite.
                    canvas.drawImage(blk, dx-6, dy-j*52+7);
                }
            }
            blinkIndex++;
        }

        // stage 3: a base sprite plus an animated overlay on each cell
        if (stage == 3) {
            // Same stagger and cap as stage 0, so hc runs from 0 to 18 and b from 0 to 4.
            for (int i = 0; i < GameView.comboCount; i++) if (i <= GameView.effectStep >> 1) { if ((GameView.effectFrames[i]) >> 1 < 9) { GameView.effectFrames[i] = GameView.effectFrames[i] + 1; } else { GameView.effectFrames[i] = 100; } }
            GameView.effectStep++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < GameView.comboCount; i++) {
                int k = GameView.chainPieces[i]; if (k < 0) continue;
                int sx, sy;
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = GameView.effectCells[i];
                if (GameView.effectFrames[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, GameView.slotX[idx]+shakeOffsetX+offsetX[idx], GameView.slotY[idx]-6+shakeOffsetY+offsetY[idx]);
            }
            for (int i = 0; i < GameView.comboCount; i++) effectSortY[i] = GameView.slotY[GameView.effectCells[i]];
            for (int i = 0; i < GameView.comboCount; i++) effectDrawOrder[i] = i;
            for (int i = 0; i < GameView.comboCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < GameView.comboCount; j++) {
                    if (effectSortY[best] > effectSortY[j]) { int tmp = effectSortY[best]; effectSortY[best] = effectSortY[j]; effectSortY[j] = tmp; int tmp2 = effectDrawOrder[best]; effectDrawOrder[best] = effectDrawOrder[j]; effectDrawOrder[j] = tmp2; }
                }
            }
            for (int i = 0; i < GameView.comboCount; i++) {
                int idx = GameView.effectCells[effectDrawOrder[i]];
                int hc = GameView.effectFrames[effectDrawOrder[i]];
                if (hc < 0 || hc >= 100) continue;
                int b = (hc>>1)>>1;
                // All of b 0 to 4 is drawn, so blinkFrames must hold at least five entries.
                if (b < 5) {
                    // Image 109 is drawn under the overlay on every active cell.
                    Bitmap lnsel = imageBank.loadImage(109);
                    int ltw = lnsel.getWidth();
                    int ldx = (56-ltw)/2 + GameView.columnStarts[idx&7] + offsetX[idx];
                    int ldy = GameView.rowStarts[idx>>3] + 30 - lnsel.getHeight() + offsetY[idx];
                    canvas.drawImage(lnsel, ldx-1, ldy+15);
                    Bitmap csel = imageBank.loadImage(blinkFrames[b]);
                    int ctw = csel.getWidth();
                    int cdx = (56-ctw)/2 + GameView.columnStarts[idx&7] + offsetX[idx];
                    int cdy = GameView.rowStarts[idx>>3] + 30 - csel.getHeight() + offsetY[idx];
                    canvas.drawImage(csel, cdx, cdy+10);
                }
            }
        }

        // stage 4: four-frame strip animation above each cell
        if (stage == 4) {
            // hc reaches at most 14 here before the cell is marked 100.
            for (int i = 0; i < GameView.comboCount; i++) if (i <= GameView.effectStep >> 1) { if ((GameView.effectFrames[i]) >> 1 < 7) { GameView.effectFrames[i] = GameView.effectFrames[i] + 1; } else { GameView.effectFrames[i] = 100; } }
            GameView.effectStep++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < GameView.comboCount; i++) {
                int k = GameView.chainPieces[i]; if (k < 0) continue;
                int sx, sy;
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = GameView.effectCells[i];
                if (GameView.effectFrames[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, GameView.slotX[idx]+shakeOffsetX+offsetX[idx], GameView.slotY[idx]-6+shakeOffsetY+offsetY[idx]);
            }
            for (int i = 0; i < GameView.comboCount; i++) effectSortY[i] = GameView.slotY[GameView.effectCells[i]];
            for (int i = 0; i < GameView.comboCount; i++) effectDrawOrder[i] = i;
            for (int i = 0; i < GameView.comboCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < GameView.comboCount; j++) {
                    if (effectSortY[best] > effectSortY[j]) { int tmp = effectSortY[best]; effectSortY[best] = effectSortY[j]; effectSortY[j] = tmp; int tmp2 = effectDrawOrder[best]; effectDrawOrder[best] = effectDrawOrder[j]; effectDrawOrder[j] = tmp2; }
                }
            }
            Bitmap drawBlk = imageBank.loadImage(125);
            // Image 125 is a strip of four equal frames, each cw pixels wide.
            int cw = drawBlk.getWidth()/4;
            for (int i = 0; i < GameView.comboCount; i++) {
                int idx = GameView.effectCells[effectDrawOrder[i]];
                int dx = GameView.columnStarts[idx&7] + offsetX[idx];
                int dy = GameView.rowStarts[idx>>3] + 30 + offsetY[idx];
                int hc = GameView.effectFrames[effectDrawOrder[i]];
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
            shakeTimer = 0;
            // Unlike the other stages, cell i starts at round i, not 2i. The count goes up to 6
            // and then becomes 100.
            for (int i = 0; i < GameView.comboCount; i++) if (i <= GameView.effectStep) { if ((GameView.effectFrames[i]) < 6) { GameView.effectFrames[i] = GameView.effectFrames[i] + 1; } else { GameView.effectFrames[i] = 100; } }
            GameView.effectStep++;
            Bitmap blk = imageBank.loadImage(20);
            for (int i = 0; i < GameView.comboCount; i++) {
                int k = GameView.chainPieces[i]; if (k < 0) continue;
                int sx, sy;
                if (k < 10) { sx = (6-k)*55; sy = 0; } else { sx = (16-k)*55; sy = 56; }
                int idx = GameView.effectCells[i];
                if (GameView.effectFrames[i] >= 100 || blk==null) continue;
                canvas.drawRegion(blk, sx, sy, 55, 56, GameView.slotX[idx]+shakeOffsetX+offsetX[idx], GameView.slotY[idx]-6+shakeOffsetY+offsetY[idx]);
            }
            for (int i = 0; i < GameView.comboCount; i++) effectSortY[i] = GameView.slotY[GameView.effectCells[i]];
            for (int i = 0; i < GameView.comboCount; i++) effectDrawOrder[i] = i;
            for (int i = 0; i < GameView.comboCount - 1; i++) {
                int best = i;
                for (int j = best + 1; j < GameView.comboCount; j++) {
                    if (effectSortY[best] > effectSortY[j]) { int tmp = effectSortY[best]; effectSortY[best] = effectSortY[j]; effectSortY[j] = tmp; int tmp2 = effectDrawOrder[best]; effectDrawOrder[best] = effectDrawOrder[j]; effectDrawOrder[j] = tmp2; }
                }
            }
            for (int i = 0; i < GameView.comboCount; i++) {
                int idx = GameView.effectCells[effectDrawOrder[i]];
                int dx = GameView.columnStarts[idx&7] + offsetX[idx];
                int dy = GameView.rowStarts[idx>>3] + 30 + offsetY[idx];
                // Once the closing effect runs, neither the bling nor the gold sprites are drawn
                // any more.
                if (goldCellCount == GameView.comboCount) {
                    // closing effect once every cell has turned gold
                    if (closingEffectFrame<6) {
                        // The three closing frames 117 to 119 are held for two steps each, and
                        // nothing is drawn from closingEffectFrame 6 on.
                        Bitmap comb = imageBank.loadImage(117+(closingEffectFrame>>1));
                        canvas.drawImage(comb, dx-(comb.getWidth()>>1)+30, dy-(comb.getHeight()>>1)+25);
                    }
                    continue;
                }
                int hc = GameView.effectFrames[effectDrawOrder[i]];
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
                    // goldCellCount holds the sort position, not the cell index. It reaches comboCount
                    // only when the last cell in draw order has turned gold.
                    goldCellCount = (byte)(i+1);
                }
            }
            // closingEffectFrame counts only after the closing effect has started.
            if (goldCellCount == GameView.comboCount) closingEffectFrame++;
        }

        if (stage == 6) {
            drawPieceEffects(0);
        }

        if (stage == 7) {
            drawPieceEffects(1);
        }

    }

   public final void drawStageBanners() {
      // This runs only while selectedIndex is above 32. bannerFrame acts as the frame clock and
      // gains 2 per call.
      if (GameView.selectedIndex > 32) {
         int stripWidth;
         if (this.bannerFrame >= 0 && this.bannerFrame <= 6) {
            Bitmap strip = imageBank.loadImage(67);
            stripWidth = strip.getWidth();
            // The strip opens out from the middle as bannerFrame grows
            int openHeight = (this.bannerFrame << 2) + 4;
            // Shift binds looser than minus, so this is (height - openHeight) / 2. With height 320
            // and bannerFrame 6 the strip is 28 rows tall and top is 146.
            int top = Canvas.height - openHeight >> 1;
            int halfHeight = openHeight >> 1;

            // The top half comes from the strip's top rows and the bottom half from its bottom
            // rows. Both halves are drawn in 4 columns, each stripWidth wide.
            for(int column = 0; column < 4; ++column) {
               canvas.drawRegion(strip, 0, 0, stripWidth, halfHeight, column * stripWidth, top);
               canvas.drawRegion(strip, 0, strip.getHeight() - halfHeight, stripWidth, halfHeight, column * stripWidth, top + halfHeight);
            }
         } else {
            Bitmap strip = imageBank.loadImage(67);
            stripWidth = strip.getWidth();
            int stripHeight = strip.getHeight();
            int top = Canvas.height - stripHeight >> 1;

            for(int column = 0; column < 4; ++column) {
               canvas.drawRegion(strip, 0, 0, stripWidth, stripHeight, column * stripWidth, top);
            }
         }

         // The decided rounds are capped at 2, so frame progressDigit + 2 is at most 4, the last
         // frame of the five-frame sheets (width / 5).
         int progressDigit = GameView.finishedCount > 2 ? 2 : GameView.finishedCount;
         int digitWidth;
         int digitHeight;
         int digitX;
         int digitY;
         Bitmap digit;
         // The windows add one glyph every 4 ticks, at 2/6, 3/6 and 4/6 of the width. From 19 to
         // 50 all three glyphs are drawn from image 85.
         if (this.bannerFrame > 6 && this.bannerFrame <= 10) {
            digit = imageBank.loadImage(86);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = (Canvas.width / 6 << 1) - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, 0, digitWidth, digitHeight, digitX, digitY);
         }

         if (this.bannerFrame > 10 && this.bannerFrame <= 14) {
            digit = imageBank.loadImage(85);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = (Canvas.width / 6 << 1) - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, 0, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(86);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = Canvas.width / 6 * 3 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, progressDigit + 2, digitWidth, digitHeight, digitX, digitY);
         }

         if (this.bannerFrame > 14 && this.bannerFrame <= 18) {
            digit = imageBank.loadImage(85);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = (Canvas.width / 6 << 1) - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, 0, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(86);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = Canvas.width / 6 * 3 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, progressDigit + 2, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(86);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = Canvas.width / 6 * 4 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, 1, digitWidth, digitHeight, digitX, digitY);
         }

         if (this.bannerFrame > 18 && this.bannerFrame <= 50) {
            digit = imageBank.loadImage(85);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = Canvas.width / 6 * 2 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, 0, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(85);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = Canvas.width / 6 * 3 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, progressDigit + 2, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(85);
            digitWidth = digit.getWidth() / 5;
            digitHeight = digit.getHeight();
            digitX = Canvas.width / 6 * 4 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawFrame(digit, 1, digitWidth, digitHeight, digitX, digitY);
         }

         // Values 75 and 100 fall in no window, so no centred image is drawn for them.
         if (this.bannerFrame > 50 && this.bannerFrame < 75) {
            digit = imageBank.loadImage(77);
            digitWidth = digit.getWidth();
            digitHeight = digit.getHeight();
            digitX = Canvas.width - digitWidth >> 1;
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawRegion(digit, 0, 0, digitWidth, digitHeight, digitX, digitY);
         }

         if (this.bannerFrame > 75 && this.bannerFrame < 100) {
            digit = imageBank.loadImage(78);
            digitWidth = digit.getWidth();
            digitHeight = digit.getHeight();
            digitX = Canvas.width - digitWidth >> 1;
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawRegion(digit, 0, 0, digitWidth, digitHeight, digitX, digitY);
         }

         this.bannerFrame += 2;
         updateTrack(GameView.sideCodes[1] - 52, 6);
      }
   }

   public final void advanceTurn() {
      final int[] counts = actionCounts;
      // Both cursorPos slots are raised before the action is known. Each branch that only selects
      // or deselects a piece subtracts them back, so only the deal and move branches leave them
      // raised.
      int cursorX = counts[0] + 1;
      counts[0] = cursorX;
      int cursorY = counts[1] + 1;
      counts[1] = cursorY;
      if (GameView.turnPhase == 0) {
         final int[] pieces = GameView.cellPieces;
         final int focus = GameView.targetIndex;
         final int hover = pieces[focus];
         // Piece 17 is dealt on touch, not selected. Values 0 to 6 and 10 to 16 are the two sides'
         // pieces, and -1 marks an empty cell.
         if (hover == 17) {
            soundPlayer.play(18);
            GameView.plainMovesLeft = 50;
            final int column = GameView.sideCodes[1] - 52;
            // The row is chosen by storyStage (12 rows each) and by sideCodes[1] less 52.
            // levelOffset picks a pair per decided round: after one round it reads index 9 as the
            // hit chance and index 10 as the threshold.
            final int[] grid = GameView.aiParams[GameView.storyStage * 12 + column];
            final int levelOffset = GameView.finishedCount << 1;
            GameRenderer.dealChance = grid[levelOffset + 7];
            final int threshold = grid[levelOffset + 8];
            // cursorPos also serves as a per-side counter indexed by turnSide, so turnSide must be
            // 0 or 1. The counter resets to 0 once it reaches the level's threshold.
            final int[] counters = actionCounts;
            final int side = GameView.turnSide;
            int selected;
            if (counters[side] >= threshold) {
               counters[side] = 0;
               if (this.randomIndex(100) < GameRenderer.dealChance) {
                  selected = this.shuffleDeal();
               } else {
                  selected = this.shuffleDeal();
               }
            } else {
               selected = this.shuffleDeal();
            }

            // A playerSide of -1 means no side is assigned yet. The first dealt piece fixes it to
            // the range that piece falls in; a piece from 7 to 9 leaves it unset.
            if (GameView.playerSide == -1) {
               if (selected >= 0 && selected <= 6) {
                  GameView.playerSide = 0;
               }

               if (selected >= 10 && selected <= 16) {
                  GameView.playerSide = 1;
               }
            } else {
               this.showTurnMessage(selected);
            }

            this.lastMoveTimer = 5;
            this.lastMoveFrom = -1;
            final int target = GameView.targetIndex;
            this.lastMoveTo = target;
            this.lastMoveFromPiece = -1;
            this.lastMoveToPiece = -1;
            pieces[target] = selected;
            GameView.selectedIndex = target;
            this.endTurn();
         } else if (GameView.turnSide == 0) {
            if (GameView.playerSide == 0 && hover >= 0 && hover <= 6) {
               GameView.selectedIndex = focus;
               GameView.turnPhase = 1;
               counts[0] = cursorX - 1;
               counts[1] = cursorY - 1;
               this.markMoves();
            }

            if (GameView.playerSide == 1 && hover >= 10 && hover <= 16) {
               GameView.selectedIndex = GameView.targetIndex;
               GameView.turnPhase = 1;
               final int[] counters = actionCounts;
               counters[0]--;
               counters[1]--;
               this.markMoves();
            }
         } else {
            if (GameView.playerSide == 1 && hover >= 0 && hover <= 6) {
               GameView.selectedIndex = focus;
               GameView.turnPhase = 1;
               counts[0] = cursorX - 1;
               counts[1] = cursorY - 1;
               this.markMoves();
            }

            if (GameView.playerSide == 0 && hover >= 10 && hover <= 16) {
               GameView.selectedIndex = GameView.targetIndex;
               GameView.turnPhase = 1;
               final int[] counters = actionCounts;
               counters[0]--;
               counters[1]--;
               this.markMoves();
            }
         }
      } else {
         final int from = GameView.selectedIndex;
         final int to = GameView.targetIndex;
         // Tapping the selected cell again drops the selection only while chainLength is 0.
         if (from == to) {
            if (GameView.comboCount == 0) {
               GameView.turnPhase = 0;
               counts[0] = cursorX - 1;
               counts[1] = cursorY - 1;
            }
         } else {
            final int[] pieces = GameView.cellPieces;
            final int target = pieces[to];
            final int[] marks = GameView.moveMarks;
            // Moves and deals only land on cells whose marks entry is nonzero.
            if (marks[to] != 0) {
               if (target == -1) {
                  GameView.plainMovesLeft--;
                  this.slideFromCell = (byte)from;
                  pieces[to] = pieces[from];
                  pieces[from] = -1;
                  GameView.turnPhase = 0;
                  this.endTurn();
               } else if (target == 17) {
                  soundPlayer.play(18);
                  GameView.plainMovesLeft = 50;
                  final int column = GameView.sideCodes[1] - 52;
                  final int[] grid = GameView.aiParams[GameView.storyStage * 12 + column];
                  final int levelOffset = GameView.finishedCount << 1;
                  GameRenderer.dealChance = grid[levelOffset + 7];
                  final int threshold = grid[levelOffset + 8];
                  final int[] counters = actionCounts;
                  final int side = GameView.turnSide;
                  int selected;
                  if (counters[side] >= threshold) {
                     counters[side] = 0;
                     if (this.randomIndex(100) < GameRenderer.dealChance) {
                        selected = this.shuffleDeal();
                     } else {
                        selected = this.shuffleDeal();
                     }
                  } else {
                     selected = this.shuffleDeal();
                  }

                  final int landing = GameView.targetIndex;
                  pieces[landing] = selected;
                  this.lastMoveTimer = 5;
                  final int origin = this.lastMoveFrom = GameView.selectedIndex;
                  this.lastMoveTo = landing;
                  this.lastMoveFromPiece = pieces[origin];
                  this.lastMoveToPiece = selected;
                  this.markMoves();
                  // The landing cell is checked again because markMoves runs in between.
                  if (marks[GameView.targetIndex] != 0) {
                     // Setting chainActive blocks further appends until it is cleared, so each
                     // chain step is written once to chainValues, effectCells and scoreLog.
                     if (GameView.chainActive == 0 && GameView.chainPending == 0) {
                        soundPlayer.play(6);
                        final int[] chainValues = GameView.chainPieces;
                        final int chainLength = GameView.comboCount;
                        chainValues[chainLength] = selected;
                        GameView.effectCells[chainLength] = GameView.targetIndex;
                        GameView.comboCount++;
                        final int[] scoreLog = GameView.capturedPieces;
                        final int scoreCount = GameView.capturedCount;
                        scoreLog[scoreCount] = selected;
                        GameView.capturedCount++;
                        GameView.chainActive = 1;
                     }
                  } else {
                     GameView.targetIndex = GameView.selectedIndex;
                     GameView.chainActive = 0;
                     // A chain of more than one step stays pending with a target from
                     // hasCaptureLeft. A single step ends the turn at once.
                     if (GameView.comboCount > 1) {
                        GameView.chainPending = 1;
                        GameView.chainTarget = this.hasCaptureLeft();
                     } else {
                        applyScores();
                        this.showTurnMessage(selected);
                        GameView.chainPending = 0;
                        GameView.turnPhase = 0;
                        GameView.comboCount = 0;
                        this.endTurn();
                     }
                  }
               } else if (GameView.chainActive == 0 && GameView.chainPending == 0) {
                  soundPlayer.play(6);
                  GameView.plainMovesLeft = 50;
                  final int[] chainValues = GameView.chainPieces;
                  final int chainLength = GameView.comboCount;
                  chainValues[chainLength] = target;
                  GameView.effectCells[chainLength] = GameView.targetIndex;
                  GameView.comboCount++;
                  final int[] scoreLog = GameView.capturedPieces;
                  final int scoreCount = GameView.capturedCount;
                  scoreLog[scoreCount] = target;
                  GameView.capturedCount++;
                  GameView.chainActive = 1;
               }
            }
         }
      }

   }

   public final void drawMenu() {
      if (this.scoreX == 40) {
         GameView.drawBackground();
         canvas.fillRect(0, 0, screenWidth, screenHeight, Canvas.rgb(0, 0, 0));
         Bitmap background = imageBank.loadImage(this.prologueBackgroundId);
         canvas.drawImage(background, 0, screenHeight - background.getHeight());
         if (this.prologueCharIds[1] > 0) {
            imageBank.drawSprite(this.prologueCharIds[1], 0, this.prologueSpriteX[1], 320, 0);
         }

         if (this.prologueCharIds[0] > 0) {
            imageBank.drawSprite(this.prologueCharIds[0], 0, this.prologueSpriteX[0], 320, 0);
         }

         // Sprites with an odd characterOrder[0] slide left 32 px per frame and even ones slide right.
         // Once a sprite is 40 px past an edge, slot 1 moves into slot 0, characterOrder[1] advances
         // while below 14, and the slide restarts from mid-screen.
         if (this.prologueCharIds[0] < 14) {
            if ((this.prologueCharIds[0] & 1) != 0) {
               if ((this.prologueSpriteX[0] -= 32) < -40) {
                  this.prologueCharIds[0] = this.prologueCharIds[1];
                  if (this.prologueCharIds[0] < 14) {
                     ++this.prologueCharIds[1];
                  }

                  this.prologueSpriteX[0] = Canvas.width >> 1;
               }
            } else if ((this.prologueSpriteX[0] += 32) > Canvas.width + 40) {
               this.prologueCharIds[0] = this.prologueCharIds[1];
               if (this.prologueCharIds[0] < 14) {
                  ++this.prologueCharIds[1];
               }

               this.prologueSpriteX[0] = Canvas.width >> 1;
            }
         }

         Bitmap prompt = imageBank.loadImage(216);
         // The prompt fades and grows with pressCountdown: at 2, alpha is 95 and scale is 1.4.
         canvas.setAlpha(255 - this.pressCountdown * 80);
         int promptX = screenWidth - prompt.getWidth();
         int promptY = screenHeight - prompt.getHeight() - 10;
         float promptScale = (float)this.pressCountdown * 0.2F + 1.0F;
         canvas.drawScaled(prompt, promptX, promptY, promptScale, promptScale);
         canvas.setAlpha(255);
      } else {
         canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
         Bitmap menuBackground = imageBank.loadImage(180);
         canvas.drawImage(menuBackground, 0, 0);

         Bitmap item;
         for(int index = 0; index < 5; ++index) {
            // selectedMenuItem marks the highlighted row, which uses image id + 10 and is scaled by
            // pressScale. Rows are 60 px apart, starting at y 20.
            if (selectedMenuItem == index) {
               item = imageBank.loadImage(this.menuItemIds[index] + 128 + 10);
               canvas.drawScaled(item, 10, index * 60 + 20, this.pressScale, this.pressScale);
            } else {
               item = imageBank.loadImage(this.menuItemIds[index] + 128);
               canvas.drawImage(item, 10, index * 60 + 20);
            }
         }

         if (saveMissing != 0) {
            boolean showMessage = false;
            // frameCount counts down the frames the message stays up, one per call.
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
               showMessage = true;
            }

            if (showMessage) {
               // The box is 216 by 96 and centred on screen. The text sits 36 px below its top.
               int boxX = Canvas.width - 216 >> 1;
               int boxY = Canvas.height - 96 >> 1;
               drawBoardFrame(60, boxX, boxY, 9, 4);
               int textX = (Canvas.width >> 1) - (Canvas.textWidth("空的進度") >> 1) - 2;
               int textY = boxY + 38 - 2;
               canvas.drawText("空的進度", textX, textY, Canvas.rgb(254, 254, 254), 0);
            }
         }
      }

   }

   public final void checkEliminated() {
      // sideA is 10 when playerSide is 0 and 0 otherwise, and sideB is the other base. Each range
      // spans its base to base + 6.
      int sideA = GameView.playerSide == 0 ? 10 : 0;
      int sideB = sideA == 10 ? 0 : 10;
      this.buildMoveLists(sideA, sideB);
      int index;
      byte cell;
      if (this.hiddenPiecesGone != 0) {
         // Because && stops early, collectCandidates runs only when both flag tests pass;
         // reordering the tests changes when it runs. A negative first entry marks an empty list.
         if (this.enemyPieceCells[0] >= 0 && this.enemyPieceCells[1] < 0 && this.collectCandidates(-1, 17) == 0 && this.enemySlotTargets[0] < 0) {
            GameView.lifePoints[0] = 0;
         }

         if (this.ownPieceCells[0] < 0) {
            GameView.lifePoints[1] = 0;
         }

         if (this.enemyPieceCells[0] < 0) {
            GameView.lifePoints[0] = 0;
         }
      } else {
         int countA = 0;

         // This counts each range's pieces over the 32 cells. lifePoints is cleared for a side
         // only when that side has neither candidates nor pieces.
         for(index = 0; index < 32; ++index) {
            cell = this.hiddenLayout[index];
            if (cell >= sideA && cell <= sideA + 6) {
               ++countA;
            }
         }

         if (this.ownPieceCells[0] < 0 && countA == 0) {
            GameView.lifePoints[1] = 0;
         }

         int countB = 0;

         for(index = 0; index < 32; ++index) {
            cell = this.hiddenLayout[index];
            if (cell >= sideB && cell <= sideB + 6) {
               ++countB;
            }
         }

         if (this.enemyPieceCells[0] < 0 && countB == 0) {
            GameView.lifePoints[0] = 0;
         }
      }

   }

   public final void drawHud() {
      // Every HUD element below is shifted by the table entries at shakeIndex.
      this.shakeOffsetX = this.shakeX[this.shakeIndex];
      this.shakeOffsetY = this.shakeY[this.shakeIndex];
      Bitmap footer = imageBank.loadImage(59);
      Bitmap boardBitmap = imageBank.loadImage(this.stageBackgroundId);
      // When effectTimer is 1 to 8, a transition on black replaces the HUD; at 0 or above 8 the
      // normal board is drawn. Values 6 to 8 show only black.
      if (this.stageIntroFrame != 0 && this.stageIntroFrame <= 8) {
         canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
         if (this.stageIntroFrame >= 0 && this.stageIntroFrame <= 1) {
            Bitmap arrow = imageBank.loadImage(62);
            int arrowX = GameView.turnSide == 0 ? 0 : Canvas.width - arrow.getWidth();
            canvas.drawImage(arrow, arrowX, 100 - arrow.getHeight() >> 1);
         }

         if (this.stageIntroFrame >= 2 && this.stageIntroFrame <= 3) {
            Bitmap arrow = imageBank.loadImage(62);
            int arrowX;
            if (GameView.turnSide == 0) {
               arrowX = 0;
            } else {
               arrowX = Canvas.width - arrow.getWidth();
            }

            canvas.drawImage(arrow, arrowX, 100 - arrow.getHeight() >> 1);
            if (GameView.turnSide == 0) {
               arrowX += 0;
            }

            Bitmap marker = imageBank.loadImage(63);
            int markerFrame;
            if (GameView.turnSide != 0) {
               arrowX += 0;
               markerFrame = 1;
            } else {
               markerFrame = 0;
            }

            // The marker sheet holds two frames side by side, and frame 1 is used when turnSide is
            // nonzero. Arrow and marker are both centred in a 100 px band, with the marker 5 px
            // higher.
            canvas.drawFrame(marker, markerFrame, marker.getWidth() >> 1, marker.getHeight(), arrowX, (100 - marker.getHeight() >> 1) - 5);
         }

         if (this.stageIntroFrame >= 4 && this.stageIntroFrame <= 5) {
            int trailX = 40;
            if (GameView.turnSide != 0) {
               trailX = Canvas.width - 40;
            }

            Bitmap trail = imageBank.loadImage(62);

            // Ten copies of the arrow run from 40 px inside the acting side's edge toward the
            // other edge.
            for(int step = 0; step < 10; ++step) {
               canvas.drawImage(trail, trailX, 100 - trail.getHeight() >> 1);
               if (GameView.turnSide == 0) {
                  trailX += trail.getWidth();
               } else {
                  trailX -= trail.getWidth();
               }
            }
         }
      } else {
         canvas.drawImage(boardBitmap, this.shakeOffsetX + 0, this.shakeOffsetY + 0);
         // Width - 68 puts the right portrait's 68 px crop against the right edge.
         int rightX = Canvas.width - 126 + 58;
         Bitmap nameplate = imageBank.loadImage(18);
         if (nameplate != null) {
            canvas.drawImage(nameplate, this.shakeOffsetX, this.shakeOffsetY + 1);
            // The same nameplate is drawn mirrored against the right edge.
            canvas.drawFrame(nameplate, 0, nameplate.getWidth(), nameplate.getHeight(), screenWidth - nameplate.getWidth() + this.shakeOffsetX, this.shakeOffsetY + 1, 1);
         }

         Bitmap portraits = imageBank.loadImage(19);
         if (portraits != null) {
            // Portrait rows are 24 px tall and selected by sideCodes less 52.
            canvas.drawRegion(portraits, 0, (GameView.sideCodes[0] - 52) * 24, 68, 24, this.shakeOffsetX + 0, this.shakeOffsetY + 30);
            canvas.drawRegion(portraits, 0, (GameView.sideCodes[1] - 52) * 24, 68, 24, rightX + this.shakeOffsetX, this.shakeOffsetY + 30);
         }

         if (GameView.phase >= 3 && GameView.phase <= 5) {
            this.gameView.drawCounter(200, 1, 100, this.shakeOffsetX + 100, this.shakeOffsetY + 14, GameView.scores[0], 2);
            this.gameView.drawCounter(100, 2, 100, Canvas.width + this.shakeOffsetX - 100, this.shakeOffsetY + 14, GameView.scores[1], 2);
            Bitmap captureIcon = imageBank.loadImage(75);
            if (captureIcon != null) {
               // The icon picked by newWinIconIndex blinks with shakeTimer
               if (GameView.roundWins[0] > 0 && (this.newWinIconIndex == 0 ? this.shakeTimer & 3 : 1) != 0) {
                  canvas.drawImage(captureIcon, this.shakeOffsetX + 80, this.shakeOffsetY + 38);
               }

               // Each side shows up to two icons. The icon named by newWinIconIndex hides whenever shakeTimer &
               // 3 is 0, which is one value in four.
               if (GameView.roundWins[0] > 1 && (this.newWinIconIndex == 1 ? this.shakeTimer & 3 : 1) != 0) {
                  canvas.drawImage(captureIcon, this.shakeOffsetX + 94, this.shakeOffsetY + 38);
               }

               if (GameView.roundWins[1] > 0 && (this.newWinIconIndex == 2 ? this.shakeTimer & 3 : 1) != 0) {
                  canvas.drawImage(captureIcon, Canvas.width - 90 + this.shakeOffsetX, this.shakeOffsetY + 38);
               }

               if (GameView.roundWins[1] > 1 && (this.newWinIconIndex == 3 ? this.shakeTimer & 3 : 1) != 0) {
                  canvas.drawImage(captureIcon, Canvas.width - 104 + this.shakeOffsetX, this.shakeOffsetY + 38);
               }
            }
         }
      }

      if (footer != null) {
         // The footer is drawn in every branch, 20 px below bottom alignment, so its last 20 rows
         // fall off screen.
         canvas.drawImage(footer, this.shakeOffsetX + 0, Canvas.height - footer.getHeight() + 20);
      }

   }

    /**
     * Draws one frame. When choice is 20 it picks a screen by GameView.phase (0..6). Mode 8
     * is drawn whatever choice is. The paused overlays come next, and the pointer reset and
     * screenTransition step always run last.
     * GLSurfaceView renderer for the game screens. Most state is static and shared with GameView and
     * ImageCache. drawGameFrame reads and advances many per-frame counters, so it has to run exactly
     * once per frame.
     */
    public final void drawGameFrame() {
        if (this.moveCounter == 20) {
            if (GameView.phase == 0) {
                GameView.drawBackground();
                Bitmap background = ImageCache.loadImage(this.stageBackgroundId);
                // Copies the bottom 200 pixel rows of the stage background to y = 54. The
                // background must be at least 200 pixels tall.
                canvas.drawRegion(background, 0, background.getHeight() - 200, background.getWidth(), 200, 0, 54);
                int[] slots = GameView.sideCodes;
                int first = slots[0] - 52;
                // The level is halved to pick the poseSequences column, so levels 4 and 5 both use column
                // 2.
                int firstFrame = GameView.poseSequences[trackIds[first]][trackFrames[first] >> 1];
                // The two fighters sit at a quarter and three quarters of the width. At width 480
                // they land at x = 120 and x = 360.
                ImageCache.drawSprite(first + 1, firstFrame, Canvas.width >> 2, 254, 0);
                int second = slots[1] - 52;
                int secondFrame = GameView.poseSequences[trackIds[second]][trackFrames[second] >> 1];
                int width = Canvas.width;
                ImageCache.drawSprite(second + 1, secondFrame, width - (width >> 2), 254, 0);
                dialogBox.setColorScheme(1);
                dialogBox.setFast();
                dialogBox.updateInput();
                dialogBox.draw();
                drawMenuButtons();
            }

            if (GameView.phase == 1) {
                GameView.drawBackground();
                // Buttons are drawn before the background strip here, so the strip and the
                // fighters paint over any part of them they share.
                drawMenuButtons();
                Bitmap background = ImageCache.loadImage(this.stageBackgroundId);
                canvas.drawRegion(background, 0, background.getHeight() - 200, background.getWidth(), 200, 0, 54);
                int[] slots = GameView.sideCodes;
                int first = slots[0] - 52;
                int firstFrame = GameView.poseSequences[trackIds[first]][trackFrames[first] >> 1];
                // The fighters slide toward each other as fighterSlide grows. At fighterSlide 30 the first is at
                // x = 40 and the second at width - 40, so both stay mirrored about the centre.
                ImageCache.drawSprite(first + 1, firstFrame, (GameView.fighterSlide << 2) - 80, 254, 0);
                int second = slots[1] - 52;
                int secondFrame = GameView.poseSequences[trackIds[second]][trackFrames[second] >> 1];
                ImageCache.drawSprite(second + 1, secondFrame, Canvas.width - (GameView.fighterSlide << 2) + 80, 254, 0);
            }

            if (GameView.phase == 2) {
                GameView.drawBackground();
                Bitmap background = ImageCache.loadImage(this.stageBackgroundId);
                canvas.drawRegion(background, 0, background.getHeight() - 200, background.getWidth(), 200, 0, 54);
                Bitmap portraits = ImageCache.loadImage(19);
                int[] slots = GameView.sideCodes;
                int first = slots[0] - 52;
                int firstFrame = GameView.poseSequences[trackIds[first]][trackFrames[first] >> 1];
                ImageCache.drawSprite(first + 1, firstFrame, Canvas.width >> 2, 254, 0);
                int second = slots[1] - 52;
                int secondFrame = GameView.poseSequences[trackIds[second]][trackFrames[second] >> 1];
                int width = Canvas.width;
                ImageCache.drawSprite(second + 1, secondFrame, width - (width >> 2), 254, 0);
                if (portraits != null) {
                    // The portrait sheet stacks 24-pixel rows, one per slot, in slot order. Each
                    // name is centred under its fighter's x.
                    canvas.drawRegion(portraits, 0, (slots[0] - 52) * 24, portraits.getWidth(), 24, (Canvas.width >> 2) - (portraits.getWidth() >> 1), 258);
                    int secondRow = (slots[1] - 52) * 24;
                    int portraitWidth = portraits.getWidth();
                    int fullWidth = Canvas.width;
                    canvas.drawRegion(portraits, 0, secondRow, portraitWidth, 24, fullWidth - (fullWidth >> 2) - (portraits.getWidth() >> 1), 258);
                }
                Bitmap versus = ImageCache.loadImage(73);
                if (versus != null) {
                    canvas.drawImage(versus, (Canvas.width >> 1) - (versus.getWidth() >> 1), (Canvas.height >> 1) - (versus.getHeight() >> 1));
                }
                if (GameView.gameMode == 0) {
                    int digitWidth = ImageCache.loadImage(33).getWidth() / 10;
                    if (GameView.pendingRetry == 0) {
                        Bitmap leftButton = ImageCache.loadImage(223);
                        if (this.versusChoice == 1) {
                            // Pressed-button effect: each pressCountdown step fades the button and
                            // enlarges it. At 1 the alpha is 175 and the zoom 1.2; at 3 the alpha
                            // is 15 and the zoom 1.6. Alpha stays non-negative only for
                            // pressCountdown 0..3.
                            canvas.setAlpha(255 - this.pressCountdown * 80);
                            float zoom = this.pressCountdown * 0.2F + 1.0F;
                            canvas.drawScaled(leftButton, 5, screenHeight - leftButton.getHeight() - 5, zoom, zoom);
                            // Alpha is restored to opaque so that the later draws are not faded.
                            canvas.setAlpha(255);
                        } else {
                            canvas.drawImage(leftButton, 5, screenHeight - leftButton.getHeight() - 5);
                        }
                        if (leftButton != null) {
                            Bitmap rightButton = ImageCache.loadImage(221);
                            if (this.versusChoice == 2) {
                                canvas.setAlpha(255 - this.pressCountdown * 80);
                                float zoom = this.pressCountdown * 0.2F + 1.0F;
                                canvas.drawScaled(rightButton, screenWidth - rightButton.getWidth() - 5, screenHeight - rightButton.getHeight() - 5, zoom, zoom);
                                canvas.setAlpha(255);
                            } else {
                                canvas.drawImage(rightButton, screenWidth - rightButton.getWidth() - 5, screenHeight - rightButton.getHeight() - 5);
                            }
                        }
                    } else {
                        Bitmap leftButton = ImageCache.loadImage(219);
                        if (this.versusChoice == 1) {
                            canvas.setAlpha(255 - this.pressCountdown * 80);
                            float zoom = this.pressCountdown * 0.2F + 1.0F;
                            canvas.drawScaled(leftButton, 5, screenHeight - leftButton.getHeight() - 5, zoom, zoom);
                            canvas.setAlpha(255);
                        } else {
                            canvas.drawImage(leftButton, 5, screenHeight - leftButton.getHeight() - 5);
                        }
                        if (leftButton != null) {
                            Bitmap rightButton = ImageCache.loadImage(225);
                            if (this.versusChoice == 2) {
                                canvas.setAlpha(255 - this.pressCountdown * 80);
                                float zoom = this.pressCountdown * 0.2F + 1.0F;
                                canvas.drawScaled(rightButton, screenWidth - rightButton.getWidth() - 5, screenHeight - rightButton.getHeight() - 5, zoom, zoom);
                                canvas.setAlpha(255);
                            } else {
                                canvas.drawImage(rightButton, screenWidth - rightButton.getWidth() - 5, screenHeight - rightButton.getHeight() - 5);
                            }
                        }
                    }
                } else {
                    Bitmap leftButton = ImageCache.loadImage(223);
                    Bitmap rightButton = ImageCache.loadImage(225);
                    if (this.versusChoice == 1) {
                        canvas.setAlpha(255 - this.pressCountdown * 80);
                        float zoom = this.pressCountdown * 0.2F + 1.0F;
                        canvas.drawScaled(leftButton, 5, screenHeight - leftButton.getHeight() - 5, zoom, zoom);
                        canvas.setAlpha(255);
                        canvas.drawImage(rightButton, screenWidth - leftButton.getWidth() - 5, screenHeight - leftButton.getHeight() - 5);
                    } else {
                        canvas.setAlpha(255 - this.pressCountdown * 80);
                        float zoom = this.pressCountdown * 0.2F + 1.0F;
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

            if (GameView.phase == 3) {
                drawHud();
                drawBoard();
                drawStageBanners();
            }

            if (GameView.phase == 4) {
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
                if (GameView.turnPhase != 0 && GameView.moveCounter == 0 && GameView.delayTimer == 0) {
                    Bitmap marker = ImageCache.loadImage(17);
                    if (marker != null && GameView.turnSide == 0) {
                        // Walks the 4x8 board. cell uses the same row * 8 + col packing as offsetX
                        // and offsetY.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 8; col++) {
                                int[] active = GameView.moveMarks;
                                int cell = (row << 3) + col;
                                if (active[cell] != 0) {
                                    // With no hint level every active cell is marked. Otherwise
                                    // only active cells that still hold a slot id are marked.
                                    if (GameView.comboCount < 1) {
                                        // The marker image holds two frames side by side. The
                                        // frame width is half the image, and glowFrame picks one
                                        // of them.
                                        canvas.drawFrame(marker, glowFrame, marker.getWidth() >> 1, marker.getHeight(), GameView.columnStarts[col] + this.offsetX[cell] - 2,
                                                GameView.rowStarts[row] + 30 + this.offsetY[cell] - 3);
                                    } else if (GameView.cellPieces[cell] != -1) {
                                        canvas.drawFrame(marker, glowFrame, marker.getWidth() >> 1, marker.getHeight(), GameView.columnStarts[col] + this.offsetX[cell] - 2,
                                                GameView.rowStarts[row] + 30 + this.offsetY[cell] - 3);
                                    }
                                }
                            }
                        }
                    }
                }
                Bitmap marker = ImageCache.loadImage(17);
                int from = GameView.selectedIndex;
                if (from >= 0 && GameView.turnPhase != 0) {
                    // from & 7 is the column and from >> 3 is the row, so fromCell must be in
                    // 0..31.
                    int markerX = GameView.columnStarts[from & 7] + this.offsetX[from] - 2;
                    int markerY = GameView.rowStarts[from >> 3] + 30 + this.offsetY[from] - 3;
                    if (GameView.moveCounter == 0 && GameView.delayTimer == 0) {
                        canvas.drawFrame(marker, glowFrame, marker.getWidth() >> 1, marker.getHeight(), markerX, markerY);
                    }
                }
                int clearPhase = GameView.moveCounter;
                if (clearPhase > 0) {
                    // Past clear step 5 the burst and the flying piece are drawn. Before that only
                    // the spark at the target cell is drawn.
                    if (GameView.moveLimit > 5) {
                        int[] cellX = GameView.columnStarts;
                        int target = GameView.targetIndex;
                        int targetX = cellX[target & 7] + this.offsetX[target];
                        int[] cellY = GameView.rowStarts;
                        int targetY = cellY[target >> 3] + 30 + this.offsetY[target];
                        // The burst image advances every two phases. Phase 6 uses image 97, and
                        // nothing is drawn from phase 7 on.
                        Bitmap burst = ImageCache.loadImage((clearPhase >> 1) + 94);
                        int burstX = targetX + (57 - burst.getWidth() >> 1);
                        int burstY = targetY + (57 - burst.getHeight() >> 1);
                        if (GameView.moveCounter < 7) {
                            canvas.drawImage(burst, burstX, burstY);
                        }
                        int phase = GameView.moveCounter;
                        if (phase >= 5) {
                            // Both cells are emptied so the board no longer draws the pieces that
                            // are now flying.
                            int[] slotIds = GameView.cellPieces;
                            slotIds[GameView.selectedIndex] = -1;
                            slotIds[GameView.targetIndex] = -1;
                            // Parsed as (phase - 5) & 3, which cycles flightImageIds indices 0..3.
                            // That array needs at least 4 entries.
                            int spriteSlot = phase - 5 & 3;
                            Bitmap piece = ImageCache.loadImage(this.flightImageIds[spriteSlot]);
                            int pieceX;
                            int pieceY;
                            // Image 20 is drawn as a 55x56 region at flyingPieceSrcX, flyingPieceSrcY.
                            // Other images are centred in the 57-pixel cell, and (57 - w) >> 1 is
                            // centred because - binds tighter than >>.
                            if (this.flightImageIds[spriteSlot] != 20) {
                                int centerX = 57 - piece.getWidth() >> 1;
                                int source = GameView.selectedIndex;
                                pieceX = cellX[source & 7] + centerX + this.offsetX[source];
                                int centerY = 57 - piece.getHeight() >> 1;
                                int sourceRow = GameView.selectedIndex;
                                pieceY = cellY[sourceRow >> 3] + 30 + centerY + this.offsetY[sourceRow];
                            } else {
                                int source = GameView.selectedIndex;
                                pieceX = cellX[source & 7] + 1 + this.offsetX[source];
                                pieceY = cellY[source >> 3] + 30 + this.offsetY[source];
                            }
                            int currentPhase = GameView.moveCounter;
                            int step = currentPhase - 5;
                            if (GameView.flyVertical == 0) {
                                // Horizontal flight adds flightStepPixels pixels per phase. For
                                // vertical flight the same step is applied to y instead.
                                pieceX += this.flightStepPixels * step;
                            } else {
                                int baseY = this.flightStepPixels * step + pieceY;
                                int speedY = this.driftSpeedY;
                                // Sub-pixel drift is kept in hundredths; whole pixels move into the offset.
                                int sumY = this.driftRemainderY + speedY;
                                this.driftRemainderY = sumY;
                                // Whole pixels carry over and the remainder stays below 100 in
                                // magnitude. With driftRemainderY 80 and speed 45 the sum is 125, so
                                // driftOffsetY gains 1 and 25 is kept.
                                if (speedY > 0) {
                                    if (sumY >= 100) {
                                        int whole = sumY / 100;
                                        this.driftOffsetY += whole;
                                        this.driftRemainderY = sumY - whole * 100;
                                    }
                                } else if (sumY <= -100) {
                                    // Division truncates toward zero, so a sum of -130 gives whole
                                    // = -1 and a remainder of -30. driftOffsetY is a byte, so the
                                    // accumulated offset must stay within -128..127.
                                    int whole = sumY / 100;
                                    this.driftOffsetY += whole;
                                    this.driftRemainderY = -whole * 100 + sumY;
                                }
                                pieceY = this.driftOffsetY + baseY;
                            }
                            // Same hundredths carry for x. driftSpeedX is the speed, driftRemainderX the
                            // remainder, and driftOffsetX the byte pixel total.
                            int speedX = this.driftSpeedX;
                            int sumX = this.driftRemainderX + speedX;
                            this.driftRemainderX = sumX;
                            if (speedX > 0) {
                                if (sumX >= 100) {
                                    int whole = sumX / 100;
                                    this.driftOffsetX += whole;
                                    this.driftRemainderX = sumX - whole * 100;
                                }
                            } else if (sumX <= -100) {
                                int whole = sumX / 100;
                                this.driftOffsetX += whole;
                                this.driftRemainderX = -whole * 100 + sumX;
                            }
                            int drawX = pieceX + this.driftOffsetX;
                            int drawY = pieceY + hopOffsets[step];
                            int frameSlot = currentPhase - 5 & 3;
                            if (piece != null) {
                                if (this.flightImageIds[frameSlot] != 20) {
                                    canvas.drawRegion(piece, 0, 0, piece.getWidth(), piece.getHeight(), drawX, drawY);
                                } else {
                                    canvas.drawRegion(piece, this.flyingPieceSrcX, this.flyingPieceSrcY, 55, 56, drawX, drawY);
                                }
                            }
                        }
                    } else {
                        // From clear phase 3 on, the source cell is emptied. % 8 and / 8 match & 7
                        // and >> 3 only because targetIndex is non-negative.
                        if (clearPhase >= 3) {
                            GameView.cellPieces[GameView.selectedIndex] = -1;
                        }
                        int target = GameView.targetIndex;
                        int targetX = GameView.columnStarts[target % 8];
                        int targetY = GameView.rowStarts[target / 8];
                        // Spark image is clearPhase + 89, so phase 2 uses 91. The spark is drawn
                        // only below phase 5.
                        Bitmap spark = ImageCache.loadImage(clearPhase - 2 + 91);
                        int sparkX = targetX + (57 - spark.getWidth() >> 1) - 5;
                        int sparkY = targetY + (57 - spark.getHeight() >> 1);
                        if (GameView.moveCounter < 5) {
                            canvas.drawImage(spark, sparkX, sparkY);
                        }
                    }
                }
                if (GameView.delayTimer > 0) {
                    // The drop effect waits 8 frames before drawing. shakeIndex then cycles 0..4,
                    // but only while animating is 1.
                    if (++this.stageIntroFrame > 8) {
                        drawStage(effectKind);
                        if (this.shakeTimer == 1) {
                            this.shakeIndex++;
                        }
                        if (this.shakeIndex >= 5) {
                            this.shakeIndex = 0;
                        }
                    }
                } else {
                    // With no drop in progress the effect restarts from frame 0 next time.
                    this.stageIntroFrame = 0;
                    this.shakeIndex = 0;
                    this.shakeTimer = 0;
                }
                int turn = GameView.playerSide;
                int cursorFrame;
                // Each cursor colour set has 4 frames. The set is 8 when turn and variant disagree
                // about who is at the bottom, 4 otherwise, and 0 when there is no turn (-1).
                if (turn == 0 ? GameView.turnSide != 0 : GameView.turnSide == 0) {
                    cursorFrame = 8;
                } else {
                    cursorFrame = 4;
                }
                if (turn == -1) {
                    cursorFrame = 0;
                }
                int target = GameView.targetIndex;
                int cursorX = GameView.columnStarts[target & 7] + this.offsetX[target] + 9;
                int cursorY = GameView.rowStarts[target >> 3] + 30 + this.offsetY[target] + 2;
                if (GameView.moveCounter == 0 && GameView.delayTimer == 0) {
                    int ticks = ++this.cursorIdleFrames;
                    if (++this.cursorBobPhase > 3) {
                        this.cursorBobPhase = 0;
                    }
                    // After 8 frames the cursor bobs. (blink >> 1) << 1 rounds down to even, so
                    // phases 0 and 1 lift it by 0 pixels and phases 2 and 3 by 2.
                    if (ticks > 8 && GameView.turnSide == 0) {
                        byte blink = this.cursorBobPhase;
                        ImageCache.drawSprite(18, cursorFrame + blink, cursorX + 2, cursorY + 2 - (blink >> 1 << 1), 0);
                    } else {
                        ImageCache.drawSprite(18, cursorFrame + this.cursorBobPhase, cursorX + 2, cursorY, 0);
                    }
                }
                if (scrollState > 0 && GameView.playerSide >= 0) {
                    int variant = GameView.turnSide;
                    int edgeX;
                    if (variant == 0) {
                        edgeX = 0;
                    } else {
                        edgeX = Canvas.width;
                    }
                    Bitmap banner = ImageCache.loadImage(variant == 0 ? 37 : 38);
                    int bannerWidth = banner.getWidth() + 2;
                    int bannerX;
                    // Left banner: it starts fully off screen at x = -bannerWidth. For a 100-pixel
                    // image (bannerWidth 102), 7 slide frames bring it to x >= 2, where it is
                    // clamped.
                    if (edgeX == 0) {
                        bannerX = edgeX - bannerWidth + scrollOffset;
                        if (bannerX >= 2) {
                            byte slide = scrollState;
                            // Each held frame advances the state, so the banner rests for 8 frames
                            // (states 2..9) before state 10 starts the slide out.
                            if (slide < 10) {
                                scrollState = (byte) (slide + 1);
                                bannerX = 2;
                            }
                        }
                    } else {
                        bannerX = edgeX - scrollOffset;
                        int rightStop = Canvas.width - bannerWidth;
                        if (bannerX <= rightStop) {
                            byte slide = scrollState;
                            if (slide < 10) {
                                scrollState = (byte) (slide + 1);
                                bannerX = rightStop;
                            }
                        }
                    }
                    int bannerY = (Canvas.height - banner.getHeight() >> 1) - 34;
                    canvas.drawImage(banner, bannerX, bannerY + 30);
                    byte slide = scrollState;
                    // Only states 1 and 10 move the banner. Once it is more than 10 pixels past
                    // its screen edge, the state and the distance return to 0.
                    if (slide == 1 || slide >= 10) {
                        if (slide == 1) {
                            scrollOffset += 16;
                        }
                        if (slide == 10) {
                            scrollOffset -= 16;
                        }
                        if (edgeX == 0) {
                            if (bannerX < -(bannerWidth + 10)) {
                                scrollState = 0;
                                scrollOffset = 0;
                            }
                        } else if (bannerX > Canvas.width + 10) {
                            scrollState = 0;
                            scrollOffset = 0;
                        }
                    }
                }
                // The combo display is shown only for combos above 1. The digit sheet holds 10
                // equal-width frames.
                if (comboTotal > 1) {
                    int labelWidth = ImageCache.loadImage(28).getWidth();
                    Bitmap digits = ImageCache.loadImage(30);
                    int digitWidth = digits.getWidth() / 10;
                    if (comboDigit <= 9) {
                        Bitmap badge = ImageCache.loadImage(69);
                        if (badge != null) {
                            canvas.drawImage(badge, labelWidth + 4 - 8, 64);
                        }
                        canvas.drawFrame(digits, comboDigit, digitWidth, digits.getHeight(), labelWidth + 4 + 4, 78);
                    } else {
                        Bitmap badge = ImageCache.loadImage(69);
                        if (badge != null) {
                            int badgeLeft = labelWidth + 4;
                            canvas.drawImage(badge, badgeLeft - 8, 64);
                            canvas.drawImage(badge, badge.getWidth() + badgeLeft - 8, 64);
                        }
                        int digitHeight = digits.getHeight();
                        int left = labelWidth + 4;
                        canvas.drawFrame(digits, 9, digitWidth, digitHeight, left + 2, 79);
                        canvas.drawFrame(digits, comboDigit % 10, digitWidth, digits.getHeight(), badge.getWidth() + left + 4, 78);
                    }
                    Bitmap label = ImageCache.loadImage(28);
                    if (label != null) {
                        canvas.drawImage(label, 4, 70);
                    }
                    int elapsed = comboDisplayFrames;
                    // The display stays up for comboTotal + 20 frames. When it ends, a variant 1
                    // game records the highest combo reached in dialogX before everything
                    // resets.
                    int limit = comboTotal + 20;
                    if (elapsed < limit) {
                        comboDisplayFrames = elapsed + 1;
                    }
                    if (comboDisplayFrames >= limit) {
                        int reached = comboDigit + 1;
                        if (reached > this.dialogX && GameView.turnSide == 1) {
                            this.dialogX = reached;
                        }
                        comboDisplayFrames = 0;
                        comboTotal = 0;
                        comboDigit = 0;
                    }
                    byte shown = comboDigit;
                    // The shown digit counts up by one per frame once 3 frames have passed,
                    // stopping at comboTotal - 1.
                    if (shown < comboTotal - 1 && comboDisplayFrames > 2) {
                        comboDigit = (byte) (shown + 1);
                    }
                }
                drawEatenPieces();
                // Short-circuit order matters: hintDelay counts only while a hint can show, and
                // the hint appears after 10 such frames.
                if (GameView.comboCount > 0 && GameView.turnPhase != 0 && GameView.turnSide == 0 && ++this.hintDelay > 10) {
                    Bitmap hint = ImageCache.loadImage(143);
                    canvas.setAlpha(255 - this.pressCountdown * 80);
                    // Parsed as (screenWidth - width) >> 1, which centres the hint horizontally.
                    int hintX = screenWidth - hint.getWidth() >> 1;
                    float zoom = this.pressCountdown * 0.2F + 1.0F;
                    canvas.drawScaled(hint, hintX, 5, zoom, zoom);
                    canvas.setAlpha(255);
                }
                if (this.comboSettling) {
                    int[] slots = GameView.sideCodes;
                    int first = slots[0] - 52;
                    int firstFrame = GameView.poseSequences[trackIds[first]][trackFrames[first] >> 1];
                    ImageCache.drawSprite(first + 1, firstFrame, this.shakeOffsetX + 120, Canvas.height, 0);
                    int second = slots[1] - 52;
                    int secondFrame = GameView.poseSequences[trackIds[second]][trackFrames[second] >> 1];
                    ImageCache.drawSprite(second + 1, secondFrame, this.shakeOffsetX + 360, Canvas.height, 0);
                    dialogBox.updateInput();
                    dialogBox.draw();
                    if (MessageBox.isActive()) {
                        int currentVariant = GameView.turnSide;
                    }
                }
                // A new hand restarts the 10-frame hint delay.
                if (GameView.turnPhase == 0) {
                    this.hintDelay = 0;
                }
                Bitmap timerIcon = ImageCache.loadImage(188);
                int iconX = (screenWidth >> 1) + 70;
                // The timer icon grows with menuIconTimer. At 0 it is drawn at 0.7x, at 2 it is drawn
                // at 1.1x.
                float iconZoom = this.menuIconTimer * 0.2F + 0.7F;
                canvas.drawScaled(timerIcon, iconX, 5, iconZoom, iconZoom);
            }

            if (GameView.phase == 5) {
                drawHud();
                drawBoard();
                if (this.pendingScreen == -1) {
                    drawScoreboard();
                }
                // Clears the combo count so it does not reappear on the next board.
                comboTotal = 0;
            }

            if (GameView.phase == 6) {
                GameView.drawBackground();
                if (this.pendingScreen == -1) {
                    Bitmap background = ImageCache.loadImage(this.stageBackgroundId);
                    canvas.drawRegion(background, 0, background.getHeight() - 200, background.getWidth(), 200, 0, 54);
                    // Player 0 is shown as the winner when its count is above 1, otherwise player
                    // 1.
                    if (GameView.roundWins[0] > 1) {
                        matchWinner = GameView.sideCodes[0] - 52;
                    } else {
                        matchWinner = GameView.sideCodes[1] - 52;
                    }
                    int winner = matchWinner;
                    int winnerFrame = GameView.poseSequences[trackIds[winner]][trackFrames[winner] >> 1];
                    ImageCache.drawSprite(winner + 1, winnerFrame, Canvas.width >> 1, 254, 0);
                    Bitmap trophy = ImageCache.loadImage(72);
                    // The trophy sheet stacks 3 frames. spinFrame runs 0..11, and >> 2 holds each
                    // frame for 4 frames.
                    int frameHeight = trophy.getHeight() / 3;
                    canvas.drawRegion(trophy, 0, (GameView.spinFrame >> 2) * frameHeight, trophy.getWidth(), frameHeight, Canvas.width - trophy.getWidth() >> 1, 0);
                    if (++GameView.spinFrame >= 12) {
                        GameView.spinFrame = 0;
                    }
                    dialogBox.setColorScheme(1);
                    dialogBox.setFast();
                    dialogBox.updateInput();
                    dialogBox.draw();
                }
            }
        }

        // Loading screen, drawn whatever choice is. It is skipped while pendingScreen is set.
        if (GameView.phase == 8 && this.pendingScreen == -1) {
            canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
            Bitmap loading = ImageCache.loadImage(66);
            if (loading != null) {
                canvas.drawImage(loading, Canvas.width - loading.getWidth() >> 1, Canvas.height - loading.getHeight() >> 1);
            }
        }

        if (this.initDone) {
            if (this.menuOpen) {
                render();
            } else if (this.moveCounter == 3000) {
                drawRecordScreens();
            }
            int current = this.moveCounter;
            // Choices 18 and 110 draw no paused overlay beyond the scene drawn above.
            if (current != 18 && current != 110) {
                if (current == 300) {
                    drawCharacterSelect();
                } else if (current == 1000) {
                    drawMatchOverScreen();
                } else if (current == 9999) {
                    drawEnding();
                }
            }
        } else {
            updateLogo();
        }
        // These always run last, so the pointer is reset to -1, -1 and the screenTransition steps once per
        // frame whichever screen was drawn.
        setPointer(-1, -1);
        screenTransition.step();
    }

    /**
     * Temporarily selects cell i2 so markMoves works on it, and restores the previous selection
     * afterwards. A negative i2 leaves only the cleared list. When values[i2] - sideBase is 1 or 3, up to
     * 10 other occupied cells are kept, sorted by value from highest to lowest. Otherwise the
     * first 4 occupied cells are kept in index order.
     */
    public final void gatherTargets(int sideBase, int i2) {
        int i3 = 0;
        while (i3 < 10) {
            this.targetBuffer[i3] = -1;
            i3++;
        }
        int savedSelection = this.gameView.selectedIndex;
        if (i2 >= 0) {
            this.gameView.selectedIndex = i2;
            markMoves();
            i3 = this.gameView.cellPieces[i2] - sideBase;
            if (i3 == 3 || i3 == 1) {
                i3 = 0;
                for (i2 = 0; i2 < 32; i2++) {
                    if (this.gameView.moveMarks[i2] == 1 && i2 != this.gameView.selectedIndex) {
                        this.targetBuffer[i3] = i2;
                        i3++;
                        if (i3 >= 10) {
                            break;
                        }
                    }
                }
                if (i3 > 1) {
                    for (i2 = 0; i2 < i3 - 1; i2++) {
                        for (int laterSlot = i2 + 1; laterSlot < i3; laterSlot++) {
                            if (this.gameView.cellPieces[this.targetBuffer[i2]] < this.gameView.cellPieces[this.targetBuffer[laterSlot]]) {
                                int swapCell = this.targetBuffer[i2];
                                this.targetBuffer[i2] = this.targetBuffer[laterSlot];
                                this.targetBuffer[laterSlot] = swapCell;
                            }
                        }
                    }
                }
            } else {
                i2 = 0;
                i3 = 0;
                while (i3 < 32) {
                    if (this.gameView.moveMarks[i3] == 1 && i3 != this.gameView.selectedIndex) {
                        this.targetBuffer[i2] = i3;
                        i2++;
                        if (i2 >= 4) {
                            break;
                        }
                    }
                    i3++;
                }
            }
        }
        this.gameView.selectedIndex = savedSelection;
    }

    /**
     * Collects up to 16 cells whose value lies in the inclusive window [i, i + 6] and sorts them
     * highest value first. For example, i = 10 accepts values 10 through 16. Cell indices are
     * below 32, so they fit in bytes.
     */
    public final void collectSourcesInRange(int i) {
        int i2 = 0;
        while (i2 < 16) {
            this.ownPieceCells[i2] = -1;
            i2++;
        }
        this.touchX = 0;
        i2 = i;
        i = 0;
        while (true) {
            int sourceTop = i2 + 6;
            int sourceValue;
            if (i >= 32) {
                break;
            }
            sourceValue = this.gameView.cellPieces[i];
            if (sourceValue >= i2 && sourceValue <= sourceTop) {
                this.ownPieceCells[this.touchX] = (byte) i;
                this.touchX++;
            }
            if (this.touchX >= 16) {
                break;
            }
            i++;
        }
        i = 0;
        while (i < this.touchX - 1) {
            for (i2 = i + 1; i2 < this.touchX; i2++) {
                if (this.gameView.cellPieces[this.ownPieceCells[i]] < this.gameView.cellPieces[this.ownPieceCells[i2]]) {
                    byte b = this.ownPieceCells[i];
                    this.ownPieceCells[i] = this.ownPieceCells[i2];
                    this.ownPieceCells[i2] = b;
                }
            }
            i++;
        }
    }

    public final void prepareTurnText() {
        int i2;
        if (this.gameView.turnState == 1) {
            updateTrack(this.gameView.sideCodes[this.gameView.turnSide ^ 1] - 52, randomIndex(2));
            updateTrack(this.gameView.sideCodes[this.gameView.turnSide] - 52, 2);
            this.gameView.remarkRow = 4;
            int pick = randomIndex(2);
            if (pick == 0) {
                i2 = 0;
            } else {
                i2 = this.gameView.kindTable[this.gameView.sideCodes[this.gameView.turnSide] - 52];
            }
            this.gameView.remarkColumn = i2;
            dialogBox.recycle();
            // labelTexts has 90 entries grouped as remarkRow * 15 + remarkColumn * 5 + pick. With
            // remarkRow 4, remarkColumn 1 and a pick of 2, the index is 60 + 5 + 2 = 67. The pickTable
            // count must stay at or below 5 to remain inside its group.
            this.gameView.remarkText = labelTexts[randomIndex(this.gameView.pickTable[(this.gameView.remarkRow * 3) + this.gameView.remarkColumn]) + (this.gameView.remarkColumn * 5) + (this.gameView.remarkRow * 15)];
            if (this.gameView.turnSide == 0) {
                i2 = 544;
            } else {
                i2 = 528;
            }
            // bubbleXs[1 ^ player] gives an x of 50 for player 0 and 8 for player 1.
            dialogBox.startText(this.gameView.remarkText, bubbleXs[1 ^ this.gameView.turnSide], 0, bubbleWidth, bubbleHeight, bubbleTickLimit, i2);
            dialogBox.pauseCounter = 2;
            dialogBox.pauseLength = 2;
            dialogBox.setColorScheme(4);
            dialogBox.state = 6;
        }
    }

    /**
     * Works the same as collectSourcesInRange but fills enemyPieceCells and targetCount instead.
     */
    public final void collectTargetsInRange(int i) {
        int i2 = 0;
        while (i2 < 16) {
            this.enemyPieceCells[i2] = -1;
            i2++;
        }
        this.targetCount = 0;
        i2 = i;
        i = 0;
        while (true) {
            int targetTop = i2 + 6;
            int targetValue;
            if (i >= 32) {
                break;
            }
            targetValue = this.gameView.cellPieces[i];
            if (targetValue >= i2 && targetValue <= targetTop) {
                this.enemyPieceCells[this.targetCount] = (byte) i;
                this.targetCount++;
            }
            if (this.targetCount >= 16) {
                break;
            }
            i++;
        }
        i = 0;
        while (i < this.targetCount - 1) {
            for (i2 = i + 1; i2 < this.targetCount; i2++) {
                if (this.gameView.cellPieces[this.enemyPieceCells[i]] < this.gameView.cellPieces[this.enemyPieceCells[i2]]) {
                    byte b = this.enemyPieceCells[i];
                    this.enemyPieceCells[i] = this.enemyPieceCells[i2];
                    this.enemyPieceCells[i2] = b;
                }
            }
            i++;
        }
    }

    public final void handleKeyInput() {
        byte[] keyStates = keyInput.keyStates;
        // Phase 20 is the credits scroll. Outside it, a confirm press requests a skip once phase
        // 15 has reached 60, or jumps phase 10 straight to frame 58 and phase 15.
        if ((keyStates[23] == 0 && keyStates[13] == 0) || this.endScreenStep != 20) {
            if (keyInput.isPressedAt(23, this.keyRepeatDelay) || keyInput.isPressedAt(10, this.keyRepeatDelay)) {
                int i = this.pageTimer;
                if (i >= 60 && this.endScreenStep == 15) {
                    this.pressedButton = 1;
                }
                if (i < 58 && this.endScreenStep == 10) {
                    this.pageTimer = 58;
                    // The last stage's index (9) less 3 rests on the last four stages, as the
                    // scroll does; below 3 listScrollRow would be negative, so it is clamped to 0.
                    this.listScrollRow = (byte) (GameView.storyStage - 3);
                    if (this.listScrollRow < 0) {
                        this.listScrollRow = 0;
                    }
                    this.endScreenStep = 15;
                }
            }
            return;
        }
        // on the scrolling screen a held key speeds up the scroll
        this.creditsScrollY -= 4;
    }

    /**
     * Scans the 64 slots of ownSlotTargets and stops at the first slot whose target is negative or
     * whose source (ownPieceCells[square >> 2]) is negative, because the moveSlot = 64 below is
     * skipped only by the continue statements. A slot matching routeStep/routeFrom succeeds at once
     * unless its ownSlotScores entry is negative. In that case the next candidate pair is tried
     * recursively. routeIndex walks 0..candidateCount-1 and then wraps, bumping routeRetries, and the search gives up
     * with 0 once routeRetries reaches 2. Neither counter is reset here, so both carry over between
     * calls.
     */
    public final int findRoute(int candidateCount) {
        for (int moveSlot = 0; moveSlot < 64; moveSlot++) {
            byte target = this.ownSlotTargets[moveSlot];
            if (target >= 0) {
                byte square = this.ownSlotIds[moveSlot];
                if (this.ownPieceCells[square >> 2] >= 0) {
                    if (target == this.routeStep && this.ownPieceCells[square >> 2] == this.routeFrom) {
                        if (this.ownSlotScores[moveSlot] < 0) {
                            int index = this.routeIndex;
                            if (index < candidateCount - 1) {
                                index++;
                                this.routeIndex = index;
                            } else {
                                if (++this.routeRetries >= 2) {
                                    return 0;
                                }
                                this.routeIndex = 0;
                            }
                            this.routeFrom = this.pairFromCells[this.routeIndex];
                            this.routeStep = this.pairStepCells[this.routeIndex];
                            if (findRoute(candidateCount) == 0) {
                                continue;
                            }
                        }
                        return 1;
                    }
                    continue;
                }
            }
            moveSlot = 64;
        }
        return 0;
    }

    public final boolean updateStateMachine() {
        switch (this.endScreenStep) {
            case 0:
                this.pressedButton = 0;
                this.pressCountdown = 0;
                this.endScreenStep = 10;
                break;
            case 10:
                if (this.pageTimer >= 60) {
                    this.endScreenStep = 15;
                }
                break;
            case 20:
                if (this.creditsStage == 2) {
                    this.pressCountdown = 0;
                    this.pageTimer = 0;
                    this.endScreenStep = 30;
                }
                break;
            case 30:
                // Each unlock flag is shown only once. The second one also requires player 0's
                // sideCodes - 52 to equal 8. saveSettings runs on every path, so the flags
                // persist.
                if (this.options[3] == 0) {
                    this.options[3] = 1;
                    this.endScreenStep = 40;
                } else if (this.options[4] == 0 && this.gameView.sideCodes[0] - 52 == 8) {
                    this.options[4] = 1;
                    this.endScreenStep = 50;
                } else {
                    this.endScreenStep = 80;
                }
                saveSettings();
                break;
            case 40:
                // pageTimer was reset in phase 20, so the unlock notice stays for 21 frames.
                if (++this.pageTimer > 20) {
                    this.endScreenStep = 80;
                }
                break;
            case 50:
                if (++this.pageTimer > 20) {
                    this.endScreenStep = 80;
                }
                break;
            case 80:
                this.endScreenStep = 100;
                break;
            // This is the only path that returns true. It also resets the scroll and credits state
            // for the next run.
            case 100:
                this.creditLines = null;
                endingScrollX = -1;
                this.creditsStage = 0;
                return true;
            default:
                break;
        }
        // ++pressCountdown runs only after the other three conditions hold, so a skip needs four
        // qualifying frames before phase 20 starts.
        if (this.pageTimer >= 60 && this.endScreenStep == 15 && this.pressedButton > 0 && ++this.pressCountdown > 3) {
            this.endScreenStep = 20;
            this.pressCountdown = 0;
        }
        return false;
    }

    /**
     * actionType -1 means no action has been chosen yet. The first pass takes the first filled
     * slot from fillMatchingSquares(-1, 17): 2 if its target's value is -1, 1 otherwise. The
     * fallback picks a random cell of value 17 and uses 0. If neither finds anything, the player's
     * lifePoints entry is cleared.
     */
    public final void selectPiece(int aiBase, int playerBase) {
        int scanIndex;
        int slotTarget;
        int slotSource;
        int chosenAction = this.actionType;
        if (chosenAction == -1) {
            buildMoveLists(aiBase, playerBase);
            fillMatchingSquares(-1, 17);
            scanIndex = 0;
            while (true) {
                if (scanIndex >= 64) {
                    break;
                }
                slotTarget = this.ownSlotTargets[scanIndex];
                if (slotTarget >= 0 && (slotSource = this.ownPieceCells[scanIndex >> 2]) >= 0) {
                    if (this.gameView.cellPieces[slotTarget] == -1) {
                        this.actionType = 2;
                    } else {
                        this.actionType = 1;
                    }
                    this.aiFromCell = slotSource;
                    this.aiToCell = slotTarget;
                    // Setting i3 to 64 makes the i3++ below push it to 65, so only the first
                    // filled slot is used.
                    scanIndex = 64;
                }
                scanIndex++;
            }
            chosenAction = this.actionType;
        }
        if (chosenAction == -1) {
            this.aiFromCell = -1;
            this.aiToCell = -1;
            this.actionType = 0;
            scanIndex = 0;
            while (true) {
                if (scanIndex >= 32) {
                    break;
                }
                if (this.gameView.cellPieces[scanIndex] == 17) {
                    this.hiddenCells[this.actionType] = scanIndex;
                    this.actionType++;
                }
                scanIndex++;
            }
            if (this.actionType > 0) {
                this.aiFromCell = this.hiddenCells[randomIndex(this.actionType)];
            } else {
                this.actionType = -1;
            }
            if (this.aiFromCell >= 0) {
                this.actionType = 0;
            } else {
                this.actionType = -1;
            }
        }
        if (this.actionType == -1) {
            this.gameView.lifePoints[this.gameView.turnSide] = 0;
        }
    }

    public final void drawEnding() {
        int phase = this.endScreenStep;
        if (phase != 10 && phase != 15) {
            canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
            int width = Canvas.width;
            int columns = width / 24;
            // Shift binds looser than subtraction, so this is (width - columns * 24) / 2. For
            // width 320 there are 13 columns, and the frame starts at x = 4.
            int frameX = width - columns * 24 >> 1;
            int frameY = Canvas.height - 120 >> 1;
            if (this.endScreenStep == 40) {
                drawBoardFrame(60, frameX, frameY, columns, 5);
                // (pageTimer >> 2) & 1 shows the text for 4 frames and hides it for 4.
                if ((this.pageTimer >> 2 & 1) == 0) {
                    canvas.drawText("\u65b0\u589e\u53ef\u9078\u64c7\u89d2\u8272(\u7530\u4e2d)",
                            Canvas.width - Canvas.textWidth("\u65b0\u589e\u53ef\u9078\u64c7\u89d2\u8272(\u7530\u4e2d)") >> 1,
                            Canvas.height - 20 >> 1, Canvas.rgb(250, 250, 250), Canvas.rgb(1, 1, 1));
                }
                return;
            }
            if (this.endScreenStep == 50) {
                drawBoardFrame(60, frameX, frameY, columns, 5);
                if ((this.pageTimer >> 2 & 1) == 0) {
                    canvas.drawText("\u65b0\u589e\u53ef\u9078\u64c7\u89d2\u8272(\u9673\u771f)",
                            Canvas.width - Canvas.textWidth("\u65b0\u589e\u53ef\u9078\u64c7\u89d2\u8272(\u9673\u771f)") >> 1,
                            Canvas.height - 20 >> 1, Canvas.rgb(250, 250, 250), Canvas.rgb(1, 1, 1));
                }
                return;
            }
            if (this.creditsStage == 0) {
                String styledContent = dialogBox.text;
                int textColor = dialogBox.textColor;
                int shadowColor = dialogBox.shadowColor;
                // Centres the text one column narrower than the frame. For width 320 this gives
                // (320 - 288) / 2 = 16.
                int x = (short) (width - (columns - 1) * 24 >> 1);
                dialogBox.padX = (short) x;
                this.creditsStage = 0;
                int y = this.creditsScrollY;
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
                            this.creditsScrollY = Canvas.height;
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
                                    textColor = MessageBox.textPalette[colorIndex];
                                    shadowColor = MessageBox.shadowPalette[colorIndex];
                                    pos += 3;
                                }
                            } else {
                                x = dialogBox.padX;
                                y += dialogBox.lineHeight;
                                lines++;
                                pos += 2;
                            }
                        } else {
                            // Lines outside the visible band are skipped but still advance y, so
                            // the scroll position stays consistent.
                            if (y >= -dialogBox.lineHeight && y <= Canvas.height) {
                                canvas.drawChar(c, x, y, textColor, shadowColor, dialogBox.state);
                            }
                            pos++;
                            int charWidth = Canvas.charWidth(c);
                            // Wrapping is decided after the character is drawn and leaves a
                            // 15-pixel right margin.
                            if (x >= width - charWidth - 15) {
                                x = dialogBox.padX;
                                y += dialogBox.lineHeight;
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
                if (this.creditsLineCount == -1) {
                    this.creditsLineCount = lines;
                }
                this.creditsScrollY -= 4;
            }

            if (this.creditsStage == 1) {
                int textColor = dialogBox.textColor;
                int shadowColor = dialogBox.shadowColor;
                dialogBox.padX = (short) (Canvas.width - (Canvas.width / 12 - 1) * 12 >> 1);
                int y = this.creditsScrollY;
                for (int i = 0; i < this.creditLines.length; i++) {
                    int x = Canvas.width - Canvas.textWidth(this.creditLines[i]) >> 1;
                    if (y >= -dialogBox.lineHeight && y <= Canvas.height) {
                        canvas.drawText(this.creditLines[i], x, y, textColor, shadowColor);
                    }
                    // When the last label passes the top, stage 2 lets updateStateMachine move on
                    // to phase 30.
                    if (i == this.creditLines.length - 1 && y < 0) {
                        this.creditsStage = 2;
                    }
                    y += dialogBox.lineHeight;
                }
                this.creditsScrollY -= 4;
            }

            // background scrolls horizontally and wraps around
            short scroll = endingScrollX;
            canvas.drawRegion(ImageCache.loadImage(3), 0, 0, Canvas.width - scroll, 176, scroll, 0);
            if (endingScrollX > 0) {
                scroll = endingScrollX;
                canvas.drawRegion(ImageCache.loadImage(3), Canvas.width - scroll, 0, scroll, 176, 0, 0);
            }

            Bitmap logoBitmap = ImageCache.loadImage(83);
            for (int i = 0; i < this.scrollSpriteFrames.length; i++) {
                // The drawn height is clipped so the sprite never extends below y = 176.
                int height = logoBitmap.getWidth();
                short top = this.scrollSpriteY[i];
                if (top + height > 176) {
                    height = 176 - top;
                }
                canvas.drawFrame(logoBitmap, this.scrollSpriteFrames[i] >> 1, 64, height, endingScrollX + this.scrollSpriteX[i], top);
                int left = endingScrollX + this.scrollSpriteX[i];
                int wrapped;
                // A sprite 32 pixels wide that crosses the right edge is drawn a second time,
                // shifted left by the screen width. -1000 means no second copy.
                if (left + 32 > Canvas.width) {
                    wrapped = left - Canvas.width;
                } else {
                    wrapped = -1000;
                }
                if (wrapped != -1000) {
                    canvas.drawFrame(logoBitmap, this.scrollSpriteFrames[i] >> 1, 64, height, wrapped, this.scrollSpriteY[i]);
                }
                // Frames are scrollSpriteFrames >> 1, so each of frames 0 to 3 lasts two ticks.
                if (++this.scrollSpriteFrames[i] >= 8) {
                    this.scrollSpriteFrames[i] = 0;
                }
            }

            logoBitmap = ImageCache.loadImage(58);
            for (int i = 0; i < this.fallSpriteFrames.length; i++) {
                int height = logoBitmap.getWidth();
                short top = this.fallSpriteY[i];
                if (top + height > 176) {
                    height = 176 - top;
                }
                canvas.drawFrame(logoBitmap, this.fallSpriteFrames[i] >> 1, 70, height, this.fallSpriteX[i], top);
                // Each sprite falls 2 pixels per frame and restarts just above the top, at -70,
                // once its bottom passes 176.
                if ((this.fallSpriteY[i] += 2) + height > 176) {
                    this.fallSpriteY[i] = -70;
                }
                if (++this.fallSpriteFrames[i] >= 6) {
                    this.fallSpriteFrames[i] = 0;
                }
            }

            ImageCache.drawSprite(this.playerCharId, 0, 50, 176 + (endingScrollX >> 3 & 1), 0);
            // endingScrollX cycles from 0 to the screen width in steps of 2. It is -1 only until the first
            // frame after a reset.
            if ((endingScrollX += 2) >= Canvas.width) {
                endingScrollX = 0;
            }
            return;
        }
        drawCardPage(0, 10);
    }

    /**
     * targetBuffer here holds ownSlotTargets slot indices (0..63), not cell indices as in
     * gatherTargets. A direct hit on enemyPathCells[0][0] stores a single slot. Otherwise the first of
     * enemyPathCells[0][1..17] that is a source with any filled slot yields all four of its slots.
     * Assigning 18 and 16 ends both outer loops.
     */
    public final void pickDefensiveMove() {
        for (int i = 0; i < 4; i++) {
            this.targetBuffer[i] = -1;
        }
        if (fillMatchingSquares(-1, 17) <= 0) {
            return;
        }
        for (int i = 0; i < 64; i++) {
            int owner = this.enemyPathCells[0][0];
            byte target = this.ownSlotTargets[i];
            if (owner == target && target >= 0) {
                this.targetBuffer[0] = i;
                return;
            }
        }
        for (int i = 1; i < 18; i++) {
            for (int ownSlot = 0; ownSlot < 16; ownSlot++) {
                int owner = this.enemyPathCells[0][i];
                byte source = this.ownPieceCells[ownSlot];
                if (owner == source && owner != -1 && source != -1) {
                    byte firstForbiddenSquare = (byte) (ownSlot << 2);
                    for (int square = firstForbiddenSquare; square < firstForbiddenSquare + 4; square++) {
                        if (this.ownSlotTargets[square] >= 0) {
                            this.targetBuffer[0] = firstForbiddenSquare;
                            this.targetBuffer[1] = firstForbiddenSquare + 1;
                            this.targetBuffer[2] = firstForbiddenSquare + 2;
                            this.targetBuffer[3] = firstForbiddenSquare + 3;
                            i = 18;
                            ownSlot = 16;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills ownSlotTargets as 16 sources times 4 targets, so slot = source * 4 + k. A slot keeps
     * ownTargets[source][k] only when that cell's value lies in [minCode, maxCode], both inclusive, and
     * otherwise stays -1. This layout is why other methods recover the source with slot >> 2. The
     * count is returned as a byte and can be at most 64.
     */
    public final byte fillMatchingSquares(int minCode, int maxCode) {
        int targetSlot = 0;
        for (int clearIndex = 0; clearIndex < 64; clearIndex++) {
            this.ownSlotTargets[clearIndex] = -1;
        }
        byte matchCount = 0;
        int outSlot = 0;
        for (int sourceSlot = 0; sourceSlot < 16; sourceSlot++) {
            while (targetSlot < 4) {
                int i8 = this.ownTargets[sourceSlot][targetSlot];
                if (i8 >= 0) {
                    i8 = this.gameView.cellPieces[i8];
                    if (i8 >= minCode && i8 <= maxCode) {
                        this.ownSlotTargets[outSlot] = this.ownTargets[sourceSlot][targetSlot];
                        matchCount = (byte) (matchCount + 1);
                    }
                }
                outSlot++;
                targetSlot++;
            }
            // targetSlot lives outside the loops, so it must be reset here or only the first source would
            // be scanned.
            targetSlot = 0;
        }
        return matchCount;
    }

    /**
     * For each of the 16 start entries in enemyPieceCells, this restores cells from the byte snapshot,
     * builds searchMask and runs searchPath. The cells are restored again at the end. Cell values
     * must fit in a byte to survive the snapshot.
     */
    public final void searchEnemyChains(int defenderBase, int attackerBase) {
        // 预填 -1
        for (int k = 0; k < 18; k++) enemyPathCells[0][k] = -1;

        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < 18; k++) {
                searchPaths[i][k] = -1;
                searchPathGains[i][k] = 0;
            }
        }

        // 复制初始状态
        for (int i = 0; i < 32; i++) hintPieces[i] = (byte) GameView.cellPieces[i];

        // 重置扫描结果
        bestPathGain = 0;
        for (int j = 0; j < 7; j++) rankDone[j]=0;
        
        // 遍历 enemyPieceCells 中的 16 个起点
        for (int powerIdx = 0; powerIdx < 16; powerIdx++) {
            for (int r = 0; r < 6; r++) 
                for (int c = 0; c < 10; c++) 
                    searchMask[r][c]=1;

            // 恢复 cells 数组
            for (int j = 0; j < 32; j++) GameView.cellPieces[j] = hintPieces[j];

            // 起点为负则跳过
            byte startOwnerIdx = enemyPieceCells[powerIdx];
            if (startOwnerIdx < 0) continue;

            // Only differences 0, 2, 4, 5 and 6 reach the mask code.
            int mismatch = GameView.cellPieces[startOwnerIdx] - attackerBase;
            if (mismatch < 0 || mismatch > 6) continue;
            if (mismatch == 1 || mismatch == 3) continue; // 差值为 1 或 3 时跳过

            // --- 掩码计算区域 ---
            
            // 差值 0
            if (mismatch == 0) {
                for (int k = 0; k < 32; k++) {
                    int diff = GameView.cellPieces[k] - defenderBase;
                    // Cell k maps to row k>>3 and column k&7, shifted by one inside the 6x10 mask;
                    // for example, k=13 gives r=2, c=6. The outer ring is left at 1 by the reset.
                    int r = (k >> 3) + 1; 
                    int c = (k & 7) + 1;
                    if (diff < 0 || diff > 6) {
                        searchMask[r][c] = 1;
                    } else {
                        searchMask[r][c] = (diff == 0 || diff == 6) ? 0 : 1;
                    }
                }
                // This makes the general branch below skip, since it runs only when no case above
                // matched.
                mismatch = 100; // 标记已处理
            }
            
            // 差值 6
            if (mismatch == 6) {
                for (int k = 0; k < 32; k++) {
                    int diff = GameView.cellPieces[k] - defenderBase;
                    int r = (k >> 3) + 1;
                    int c = (k & 7) + 1;
                    if (diff < 0 || diff > 6) searchMask[r][c] = 1;
                    else searchMask[r][c] = (diff == 0) ? 1 : 0;
                }
                mismatch = 100;
            }

            // 差值 1
            if (mismatch == 1) {
                for (int k = 0; k < 32; k++) {
                    int diff = GameView.cellPieces[k] - defenderBase;
                    int r = (k >> 3) + 1;
                    int c = (k & 7) + 1;
                    if (diff < 0 || diff > 6) searchMask[r][c] = 1;
                    else searchMask[r][c] = 0;
                }
                mismatch = 100;
            }

            // 其余差值
            if (mismatch != 100) {
                for (int k = 0; k < 32; k++) {
                    int diff = GameView.cellPieces[k] - defenderBase;
                    int r = (k >> 3) + 1;
                    int c = (k & 7) + 1;
                    // A cell is 0 when its diff is at most mismatch. With mismatch=4, diffs 0 to 4
                    // give 0 and diffs 5 and 6 give 1.
                    if (diff < 0 || diff > 6) searchMask[r][c] = 1;
                    else searchMask[r][c] = (mismatch >= diff) ? 0 : 1;
                }
            }

            // --- 搜索 ---
            searchPathLength = 0;
            // This runs after the mask loop, so the start cell is always 0 whatever its own diff
            // gave.
            searchMask[(enemyPieceCells[powerIdx] >> 3) + 1][(enemyPieceCells[powerIdx] & 7) + 1] = 0;
            searchPath(attackerBase, defenderBase, GameView.cellPieces[enemyPieceCells[powerIdx]], enemyPieceCells[powerIdx]);

            // 将结果快照复制出来
            for (int k = 0; k < 18; k++) {
               if (enemyPathCells[0][k] >= 0) {
                    enemyPathEnd[0] = (byte) k;
                }
                // Results move from row 1 to row 0, and searchPaths row 0 is cleared for the next
                // start.
                enemyPathCells[0][k] = searchPaths[1][k];
                enemyPathGains[0][k] = searchPathGains[1][k];
                searchPaths[0][k] = -1;
            }

            // 提前退出
            if (rankDone[GameView.cellPieces[enemyPieceCells[powerIdx]] - attackerBase]==1) powerIdx = 16;
        }

        // 恢复最终状态 cells
        for (int i = 0; i < 32; i++) GameView.cellPieces[i] = hintPieces[i];
    }

    /**
     * 1 while the online overlay runs (set by checkConnection); tick does nothing while it is 0.
     */
    public int online;

    // 执行脚本队列的当前步骤
    public final void runScriptStep() {
        int pos = scriptPos;
        byte op = scriptOps[pos];
        if (op == 0) {
            byte active = scriptStepActive;
            // Op 0 is a countdown. The first call loads the count and later calls decrement it. A
            // loaded count of zero or less ends the wait in the same call.
            if (active != 0)
                scriptStepValue--;
            if (active == 0) {
                scriptStepValue = scriptArgs[pos];
                scriptStepActive = 1;
            }
            if (scriptStepValue <= 0)
                scriptStepActive = 0;
        }
        if (op == 1) {
            byte active = scriptStepActive;
            // The cursor moves at most one cell every third call. The call that loads a target
            // only arms the delay and doesn't move.
            if (active != 0 && --cursorStepDelay <= 0) {
                cursorStepDelay = 3;
                int target = scriptStepValue;
                int targetX = target & 7;
                int cursorPos = GameView.targetIndex;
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
                GameView.targetIndex = (cursorY << 3) + cursorX;
            }
            if (active == 0) {
                scriptStepValue = scriptArgs[pos];
                cursorStepDelay = 3;
                scriptStepActive = 1;
            }
            // Finishes at once when the cursor already sits on the target, so the same call moves
            // on to the next op.
            if (scriptStepValue == GameView.targetIndex)
                scriptStepActive = 0;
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
            scriptStepActive = 0;
            scriptPos = 0;
            aiFromCell = -1;
            chooseMove();
            // Rewinds again after chooseMove, so the next step starts from the first slot whatever
            // chooseMove left in scriptPos.
            scriptPos = 0;
            return;
        }
        // Only ops 0 and 1 hold the queue while active. Any other value, including the -1 fill, is
        // stepped over once nothing is active.
        if (scriptStepActive == 0)
            scriptPos = pos + 1;
    }

    public final void buildMoveLists(int sourceSideBase, int targetSideBase) {
        int specialCount = 0;
        for (int i = 0; i < 32; i++) {
            if (GameView.cellPieces[i] == 17 && hiddenLayout[i] >= 0) {
                specialCount++;
            }
        }
        // hiddenPiecesGone is set only when no piece of type 17 has a non-negative hiddenLayout entry.
        if (specialCount == 0) this.hiddenPiecesGone = 1;

        collectSourcesInRange(sourceSideBase);
        collectTargetsInRange(targetSideBase);

        // targetBuffer is refilled by each gatherTargets call, so its first four entries are
        // copied out, narrowed to byte, before the next call.
        for (int i = 0; i < 16; i++) {
            gatherTargets(sourceSideBase, ownPieceCells[i]);
            for (int j = 0; j < 4; j++) {
                ownTargets[i][j] = (byte) targetBuffer[j];
            }
        }

        for (int i = 0; i < 16; i++) {
            gatherTargets(targetSideBase, enemyPieceCells[i]);
            for (int j = 0; j < 4; j++) {
                enemyTargets[i][j] = (byte) targetBuffer[j];
            }
        }
    }

    public final void layoutFullScreenTap() {
        int[] groups = new int[9];
        groups[0] = 10;
        groups[1] = 8;
        BatchRenderer.setKeys(groups);
        int[] focusRegionLeftArray = new int[10];
        int[] focusRegionTopArray = new int[10];
        int[] focusRegionWArray = new int[10];
        int[] focusRegionHArray = new int[10];

        // Region 0 is zero-sized and sits at the canvas offset. Unused slots up to 9 stay zero.
        focusRegionLeftArray[0] = -Canvas.marginX;
        focusRegionTopArray[0] = Canvas.marginY;
        focusRegionHArray[0] = 0;
        focusRegionWArray[0] = 0;

        // 板。
        int halfWidth = Canvas.width >> 1;
        // For a 480x320 canvas at the origin this gives position 240,160 and size 240x160.
        focusRegionLeftArray[1] = Canvas.originX + halfWidth;
        int halfHeight = Canvas.height >> 1;
        focusRegionTopArray[1] = Canvas.originY + halfHeight;
        focusRegionWArray[1] = halfWidth;
        focusRegionHArray[1] = halfHeight;

        Canvas.setRegions(focusRegionLeftArray, focusRegionTopArray, focusRegionWArray, focusRegionHArray);
        BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
    }

    public final void checkConnection(int state) {
        GameHelper game = this.game;
        resumeMode = game.networkMode;
        overlayBlocked = false;
        lowFpsLatched = false;
        lowFpsTicks = 0;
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
                // lastOverlayRefresh is set only when going online, and the early return skips the offline
                // setup below.
                lastOverlayRefresh = System.currentTimeMillis();
                canvas.setMode(resumeMode);
                this.game.startOnline();
                return;
            }
        }
        canvas.setMode(0);
        this.game.startOffline();
        online = 0;
    }

    public final void layoutVersusButtons() {
        int[] groups = new int[9];
        groups[0] = 10;
        groups[1] = 8;
        groups[2] = 9;
        BatchRenderer.setKeys(groups);
        int[] focusRegionLeftArray = new int[10];
        int[] focusRegionTopArray = new int[10];
        int[] focusRegionWArray = new int[10];
        int[] focusRegionHArray = new int[10];

        focusRegionLeftArray[0] = -Canvas.marginX;
        focusRegionTopArray[0] = Canvas.marginY;
        focusRegionHArray[0] = 0;
        focusRegionWArray[0] = 0;

        // 发送
        int left = Canvas.originX;
        focusRegionLeftArray[1] = left + 10 + 50;
        // Both buttons share this row, 25 px above the canvas bottom.
        int buttonY = focusRegionTopArray[1] = Canvas.originY + Canvas.height - 25;
        focusRegionWArray[1] = 70;
        focusRegionHArray[1] = 30;

        // 美元。
        focusRegionLeftArray[2] = left + Canvas.width - 70;
        focusRegionTopArray[2] = buttonY;
        focusRegionWArray[2] = 70;
        focusRegionHArray[2] = 30;

        Canvas.setRegions(focusRegionLeftArray, focusRegionTopArray, focusRegionWArray, focusRegionHArray);
        BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
    }

    public final void startEnding() {
        soundPlayer.play(12, true, false);
        endingScrollX = 0;
        // A score of 60 gives a result number of 9.
        playerCharId = GameView.sideCodes[0] - 52 + 1;
        pageTimer = 0;
        sparkleTimer = 0;
        listScrollRow = 0;
        endScreenStep = 0;
        // Runs after the result counters are reset.
        layoutFullScreenTap();
    }

    public final void layoutHelpScreen() {
        int[] groups = new int[9];
        groups[0] = 10;
        groups[1] = 8;
        groups[2] = 9;
        BatchRenderer.setKeys(groups);
        int[] focusRegionLeftArray = new int[10];
        int[] focusRegionTopArray = new int[10];
        int[] focusRegionWArray = new int[10];
        int[] focusRegionHArray = new int[10];

        focusRegionLeftArray[0] = -Canvas.marginX;
        focusRegionTopArray[0] = Canvas.marginY;
        focusRegionHArray[0] = 0;
        focusRegionWArray[0] = 0;

        // 菜单
        int left = Canvas.originX;
        focusRegionLeftArray[1] = Canvas.width + left - 50;
        int top = Canvas.originY;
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

        Canvas.setRegions(focusRegionLeftArray, focusRegionTopArray, focusRegionWArray, focusRegionHArray);
        BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);

        // Scroll and animation state is reset before the new message's lines are counted.
        surfaceHeight = 0;
        zoom = 1.0F;
        dragMoved = 0;
        touchDownX = 0;
        dragOffsetX = 0;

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
        maxScrollLine = lineCount;
        GameView.messageText = MessageBox.loadText(126);
        scrollLine = 0;
    }

    public final void drawPieceEffects(int style) {
        int index = 0;
        shakeTimer = 0;
        for (int i = 0; i < GameView.comboCount; i++) {
            // Only effects up to effectStep advance. The loop is cut short at the first one not
            // yet started, and effectStep grows by one per call, so effects start one call apart.
            if (i <= GameView.effectStep) {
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
                i = GameView.comboCount;
            }
        }
        GameView.effectStep++;

        Bitmap shadow = ImageCache.loadImage(20);
        for (int i = 0; i < GameView.comboCount; i++) {
            int type = GameView.chainPieces[i];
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
                    canvas.drawRegion(shadow, srcX, srcY, 55, 56, GameView.slotX[cell] + shakeOffsetX + offsetX[cell],
                            GameView.slotY[cell] - 6 + shakeOffsetY + offsetY[cell]);
                }
            }
        }

        // 按纵坐标排序，先画靠上的
        for (int i = 0; i < GameView.comboCount; i++) {
            this.effectSortY[i] = GameView.slotY[GameView.effectCells[i]];
        }
        for (int i = 0; i < GameView.comboCount; i++) {
            this.effectDrawOrder[i] = i;
        }
        // Sorts by screen row and carries effectDrawOrder along, so effects on upper rows are drawn
        // first and lower ones overlap them.
        for (int i = 0; i < GameView.comboCount - 1; i++) {
            for (int j = i + 1; j < GameView.comboCount; j++) {
                int first = effectSortY[i];
                int second = effectSortY[j];
                if (first > second) {
                    effectSortY[i] = second;
                    effectSortY[j] = first;
                    int swap = effectDrawOrder[i];
                    effectDrawOrder[i] = effectDrawOrder[j];
                    effectDrawOrder[j] = swap;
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
        Bitmap image = ImageCache.loadImage(imageId);
        for (; index < GameView.comboCount; index++) {
            int order = this.effectDrawOrder[index];
            int cell = GameView.effectCells[order];
            int column = cell & 7;
            int x = GameView.columnStarts[column] + offsetX[cell] + 10;
            int y = GameView.rowStarts[cell >> 3] + 30 + offsetY[cell] + 10;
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
                    canvas.drawFrame(image, 0, image.getWidth(), image.getHeight(),
                            x - distance * 40 - (image.getWidth() >> 1),
                            y - (distance * rise >> 1) - (image.getHeight() >> 1), 1);
                }
            }
            int burstId = style == 0 ? 103 : 111;
            if (frame >= 10 && frame < 16) {
                // shakeTimer stays 1 while any effect is in its burst frames.
                shakeTimer = 1;
                // The three burst images each last two frames. Frame 13 with style 0 loads image
                // 104.
                image = ImageCache.loadImage(burstId + (frame - 10 >> 1));
                if (side == 0) {
                    canvas.drawImage(image, x + shakeOffsetX - (image.getWidth() >> 1),
                            y + shakeOffsetY - (image.getHeight() >> 1));
                } else {
                    canvas.drawImage(image, x + shakeOffsetX - (image.getWidth() >> 1),
                            y + shakeOffsetY - (image.getHeight() >> 1));
                }
            }
        }
    }

    public final void openMenu(int menu, boolean isTitleMenu) {
        // 关闭当前菜单
        if (menu == gameScreen) {
            initialized = false;
            menuOpen = false;
            return;
        }
        skipRequested = 0;
        titleMenu = isTitleMenu;
        menuOpen = true;
        if (isTitleMenu) {
            soundPlayer.play(9, true, false);
            menuItemCount = 8;
            keyRepeatDelay = 3;
            pressed = false;
            int[] groups = new int[10];
            groups[0] = 12;
            groups[1] = 10;
            groups[2] = 7;
            groups[3] = 17;
            groups[4] = 14;
            groups[5] = 8;
            groups[6] = 16;
            groups[7] = 9;
            BatchRenderer.setKeys(groups);
            int[] focusRegionLeftArray = new int[10];
            int[] focusRegionTopArray = new int[10];
            int[] focusRegionWArray = new int[10];
            int[] focusRegionHArray = new int[10];
            focusRegionLeftArray[0] = -Canvas.marginX;
            focusRegionTopArray[0] = Canvas.marginY;
            focusRegionHArray[0] = 0;
            focusRegionWArray[0] = 0;
            for (int i = 1; i < 6; i++) {
                focusRegionLeftArray[i] = Canvas.originX + 20 + 90;
                // Five items stacked 60 px apart from top + 40. Item 3 sits at top + 160.
                focusRegionTopArray[i] = (i - 1) * 60 + Canvas.originY + 40;
                focusRegionWArray[i] = 90;
                focusRegionHArray[i] = 20;
            }
            Canvas.setRegions(focusRegionLeftArray, focusRegionTopArray, focusRegionWArray, focusRegionHArray);
            BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
            pressedButton = -1;
            backButtonScale = 1.0F;
            pressScale = 1.0F;
            itemConfirmed = false;
            scoreX = 20;
            lastPressedItem = 0;
        } else {
            // Resets the selection: the pause items' regions, with Resume highlighted.
            layoutButtons();
            lastPressedItem = 0;
            initialized = true;
            menuItemCount = 6;
            pressScale = 1.0F;
            itemConfirmed = false;
            keyRepeatDelay = 3;
            dialogChoice = -1;
            dialogAnswered = false;
            scoreX = 20;
        }
        selectedMenuItem = 0;
    }

    public final void drawCardPage(int state, int stageCount) {
        GameView.drawBackground();
        int centerX = Canvas.width >> 1;
        int rows = 4;
        if (state == 0) {
            Bitmap title = ImageCache.loadImage(41);
            canvas.drawImage(title, (Canvas.width - title.getWidth()) >> 1, 70 - title.getHeight() + 40);
            Bitmap leftLabel = ImageCache.loadImage(46);
            canvas.drawImage(leftLabel, centerX - leftLabel.getWidth() - 30, 15);
            Bitmap rightLabel = ImageCache.loadImage(47);
            canvas.drawImage(rightLabel, centerX + 15, 15);
            // 闪烁的星星
            Bitmap sparkle = ImageCache.loadImage(42);
            int sparkleX = centerX - 35;
            // (sparkleTimer & 7) >> 1 cycles through frames 0-3, two calls each. The +4, +2 and +6
            // offsets keep the four sparkles out of step. At sparkleTimer 5 the first shows frame
            // 2 and the second frame 0.
            canvas.drawFrame(sparkle, (sparkleTimer & 7) >> 1, 22, 22, sparkleX, 15);
            canvas.drawFrame(sparkle, (sparkleTimer + 4 & 7) >> 1, 22, 22, sparkleX, 35);
            canvas.drawFrame(sparkle, (sparkleTimer + 2 & 7) >> 1, 22, 22, centerX + 110, 11);
            canvas.drawFrame(sparkle, (sparkleTimer + 6 & 7) >> 1, 22, 22, centerX + 50, 25);
        } else {
            Bitmap leftLabel = ImageCache.loadImage(50);
            canvas.drawImage(leftLabel, centerX - leftLabel.getWidth() - 60, 15);
            Bitmap rightLabel = ImageCache.loadImage(51);
            canvas.drawImage(rightLabel, centerX + 60, 15);
        }
        gameView.drawScore(Canvas.width >> 1, 140, playerCharId, 0);
        drawBoardFrame(60, 96, 100, 12, 9);

        // 卡。
        int timer = pageTimer;
        int startOffset;
        // During the first 58 frames the list scrolls one row every 9 frames with five rows drawn.
        // After that it rests at listScrollRow with four rows, or three when state is non-zero.
        if (timer < 58) {
            startOffset = timer / 9;
        } else {
            startOffset = listScrollRow;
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
            // projectedTotal indexes both the icon frame and stageScores, so stageCount must not exceed
            // the length of stageScores.
            if (projectedTotal < stageCount) {
                Bitmap frameBitmap = ImageCache.loadImage(44);
                int rowOffset = i * 36;
                int frameY = rowOffset + 116;
                canvas.drawFrame(frameBitmap, 0, 29, 34, 134, frameY);
                canvas.drawFrame(frameBitmap, 1, 29, 34, 198, frameY);
                Bitmap icons = ImageCache.loadImage(43);
                int iconY = rowOffset + 120;
                canvas.drawFrame(icons, projectedTotal, 30, 29, 166, iconY);
                gameView.drawScore(264, iconY, GameView.stageScores[projectedTotal], 1);
            } else if (pageTimer < 60) {
                listScrollRow = (byte) startOffset;
                pageTimer = 60;
            }
        }
        timer = pageTimer;
        if (timer > 57) {
            int deckSize = 0;
            // The total always sums exactly the first ten counts.
            for (int j = 0; j < 10; j++) {
                deckSize += GameView.stageScores[j];
            }
            if (state != 0) {
                Bitmap hint = ImageCache.loadImage(49);
                canvas.drawImage(hint, (Canvas.width - hint.getWidth()) >> 1, 228);
            }
            Bitmap totalLabel = ImageCache.loadImage(48);
            canvas.drawImage(totalLabel, 134, 264);
            gameView.drawScore(264, 272, deckSize, 1);

            // 画上下滚动的箭头
            Bitmap arrows = ImageCache.loadImage(45);
            canvas.drawRegion(arrows, 0, 0, 26, 20, 332, 120); //上箭头
            canvas.drawRegion(arrows, 0, 20, 26, 20, 332, 244);//下箭头

            if (pageTimer < 60) {
                pageTimer++;
            }
        } else {
            pageTimer = timer + 1;
        }
        sparkleTimer++;

        // 右下角的放大镜，按下时放大并变淡
        Bitmap zoom = ImageCache.loadImage(145);
        // Each press level removes 80 alpha and adds 0.2 scale. Level 2 gives alpha 95 at 1.4x,
        // and level 4 would push alpha below zero.
        canvas.setAlpha(255 - pressCountdown * 80);
        float zoomScale = pressCountdown * 0.2F + 1.0F;
        canvas.drawScaled(zoom, screenWidth - zoom.getWidth() - 5, screenHeight - zoom.getHeight() - 10, zoomScale, zoomScale);
        // Restores full alpha so later draws are not faded.
        canvas.setAlpha(255);
    }

	public final void initVolume() {
		float[] scales = this.scale;
		scales[1] = 1.0f;
		scales[0] = 1.0f;
		settingsStep = 0;
		this.savedSoundOn = soundOn;
		savedLocale = config.GameConfig.locale;

		savedVolume = ShanghaiChessLite.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int streamMaxVolume = ShanghaiChessLite.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Maps the music stream volume (stream 3) onto 0..300. For example, a maximum of 15 gives
		// step 20, so volume 7 gives 140. A maximum of 7 gives step 43, and 7 * 43 would be 301,
		// so full volume is pinned to 300.
		int step = volumeStep = 301 / streamMaxVolume;
		int current = savedVolume;
		if (current >= streamMaxVolume) {
			volumeKnobX = 300;
		} else {
			volumeKnobX = current * step;
		}
		highlightWidth = 0;
	}

	public final void drawEatenPieces() {
		if (GameView.menuMode != 0) {
			engine.Bitmap bitmap = ImageCache.loadImage(20);
			int left = engine.Canvas.height - 320 >> 1;
			int height = engine.Canvas.width;
			int cell = height / 24;
			drawBoardFrame(60, height - cell * 24 >> 1, left, cell, screenHeight / 24);

			if (GameView.menuMode == 1) {
				int midX = engine.Canvas.width >> 1;
				canvas.drawText("[\u88ab\u5403\u68cb]", midX - (engine.Canvas.textWidth("[\u88ab\u5403\u68cb]") >> 1), 30, engine.Canvas.rgb(250, 250, 250),
				engine.Canvas.rgb(1, 1, 1));

				for (int i = 0; i < 32; i++) {
					int[] eatCells = GameView.capturedPieces;
					int eatValue = eatCells[i];
					if (eatValue != -1) {
						int srcX;
						int srcY;
						if (eatValue < 10) {
							// Sprite column comes from the code: 2 maps to x 220 in the top strip,
							// and 12 maps to x 220 in the strip at y 56.
							srcX = (6 - eatValue) * 55;
							srcY = 0;
						} else {
							srcX = (16 - eatValue) * 55;
							srcY = 56;
						}

						System.out.println("x:" + srcX + "gData.Eatcel:" + eatCells[i]);
						if (bitmap != null) {
							// Eight pieces per row, 55 by 56 each. Slot 9 lands at (81, 111).
							canvas.drawRegion(bitmap, srcX, srcY, 55, 56, i % 8 * 55 + 26, (i >> 3) * 56 + 0 + 20 + 35);
						}
					}
				}
			}

			if (GameView.menuMode == 2) {
				int midX = engine.Canvas.width >> 1;
				canvas.drawText("\u78ba\u5b9a\u8a8d\u8f38?", midX - (engine.Canvas.textWidth("\u78ba\u5b9a\u8a8d\u8f38?") >> 1), 30, engine.Canvas.rgb(250, 250, 250),
				engine.Canvas.rgb(1, 1, 1));
				engine.Bitmap okButton = ImageCache.loadImage(145);
				if (dialogChoice == 0) {
					// The selected button pulses. Counter 3 gives alpha 15 and scale 1.6. Alpha is
					// restored to 255 afterwards so later draws are opaque.
					canvas.setAlpha(255 - pressCountdown * 80);
					float scaleX;
					float scaleY = scaleX = pressCountdown * 0.2F + 1.0F;
					canvas.drawScaled(okButton, 85, 160, scaleX, scaleY);
					canvas.setAlpha(255);
				} else {
					canvas.drawImage(okButton, 85, 160);
				}

				engine.Bitmap cancelButton = ImageCache.loadImage(143);
				if (dialogChoice == 1) {
					canvas.setAlpha(255 - pressCountdown * 80);
					float scale2X;
					float scale2Y = scale2X = pressCountdown * 0.2F + 1.0F;
					canvas.drawScaled(cancelButton, 300, 160, scale2X, scale2Y);
					canvas.setAlpha(255);
				} else {
					canvas.drawImage(cancelButton, 300, 160);
				}
			}
		}

	}

	// Returns 1 if a capture between the two codes is allowed, else 0.
	public final int canCapture(int attackerCode, int targetCode) {
		// selectedIndex records the source even when the move is refused or out of range.
		selectedIndex = attackerCode;
		int valid = 1;
		// Codes outside 0..16 on either side are refused. A code above 10 is reduced by 10 to get
		// its kind, so 13 and 3 share kind 3.
		if (attackerCode >= 0 && attackerCode <= 16) {
			if (targetCode >= 0 && targetCode <= 16) {
				int kind;
				if (attackerCode > 10) {
					kind = attackerCode - 10;
				} else {
					kind = attackerCode;
				}

				if (kind == 3) {
					// Kind 3 uses the same lower-or-equal rule as the branches below, with no 0/6
					// exception.
					return (attackerCode <= 6 ? (targetCode > 6 && attackerCode >= targetCode - 10 ? valid : 0) : (targetCode < 10 && attackerCode >= targetCode + 10 ? valid : 0));
				}
				if (kind != 1) {
					if (attackerCode <= 6) {
						if (targetCode > 6) {
							int target = targetCode - 10;
							// Equal or lower codes on the far side are accepted, e.g. 2 onto 12.
							// The one exception pair: 6 may not take 0 and 0 may take 6. Codes 10
							// and 16 get the same treatment.
							if (attackerCode >= target ? (attackerCode != 6 || target != 0) : (attackerCode == 0 && target == 6)) {
								return valid;
							}
						}
					} else if (targetCode < 10) {
						int target = targetCode + 10;
						if (attackerCode >= target ? (attackerCode != 16 || target != 10) : (attackerCode == 10 && target == 16)) {
							return valid;
						}
					}
				} else if (attackerCode <= 6 ? (targetCode >= 10) : (targetCode <= 6)) {
					return valid;
				}
			}

		}

		return 0;
	}

	public final void updateLogo() {
		System.out.println(new StringBuilder("LogoCOM:").append(logoStep).toString());

		int step = logoStep;
		if (step != 0) {
			if (step != 1) {
				// Step 2 waits for flag bit 0, which the fade sets only when it climbs back to
				// full alpha in phase 30.
				if (step == 2 && (MenuController.flags & 1) != 0) {
					game.onLogoDone();
					logoStep++;
				}
			} else {
				soundPlayer.play(0, false, false);
				GameHelper current = game;
				if (current.loaded && current.ready && !GameHelper.loadStarted) {
					// loadStarted is static and is set before the thread starts, so a second pass
					// never starts a second loader.
					GameHelper.loadStarted = true;
					new LoadThread(current).start();
				}

				logoStep = 2;
			}
		} else {
			Log.d("AcmeLogo", "from acme logo:");
			logoFader = new MenuController();
			MenuController.phaseTimer = 0;
			MenuController.phase = 0;
			MenuController.flags = 0;
			MenuController.fadeAlpha = 255;
			GameHelper current = game;
			if (!current.preloadStarted) {
				// preloadStarted guards the same way, so only one preload thread is ever started
				// per state.
				current.preloadStarted = true;
				current.preloadStage = 1;
				new PreloadThread(current).start();
			}

			logoStep = 1;
		}

		if (logoFader != null) {
			canvas.drawImage(ImageCache.loadImage(7), 0, 0);
			// Fade phases: 10 fades out, 20 holds, 30 fades back in, 35 holds until done
			int stateB = MenuController.phase;
			if (stateB != 0) {
				if (stateB != 10) {
					if (stateB != 20) {
						if (stateB != 30) {
							if (stateB == 35 && --MenuController.phaseTimer <= 0) {
								MenuController.phase = 100;
							}
						} else if ((MenuController.fadeAlpha += 30) >= 255) {
							MenuController.fadeAlpha = 255;
							MenuController.phase = 35;
							MenuController.phaseTimer = 30;
							MenuController.flags |= 1;
						}
					} else if (--MenuController.phaseTimer <= 0) {
						MenuController.phase = 30;
					}
				} else if ((MenuController.fadeAlpha -= 30) <= 0) {
					MenuController.fadeAlpha = 0;
					MenuController.phase = 20;
					MenuController.phaseTimer = 30;
				}
			} else {
				MenuController.phase = 10;
				MenuController.fadeAlpha = 255;
			}

			engine.Bitmap logo = ImageCache.loadImage(1);
			canvas.drawImage(logo, (engine.Canvas.realWidth - logo.getWidth()) / 2, (engine.Canvas.realHeight - logo.getHeight()) / 2);
			canvas.setAlpha(MenuController.fadeAlpha);
			canvas.drawImage(ImageCache.loadImage(6), 0, 0);
			canvas.setAlpha(255);
			int flags = MenuController.flags;
			if ((flags & 2) == 0) {
				// The index advances only over zero entries, and each one re-arms a 30-frame
				// timer. A nonzero entry holds until the timer runs out and then restarts from
				// index 0. Reaching index 8 sets flag bit 1, which stops the scan.
				int[] frames = MenuController.sequence;
				int index = MenuController.sequenceIndex;
				if (frames[index] == 0) {
					int next = MenuController.sequenceIndex = index + 1;
					MenuController.sequenceTimer = 30;
					if (next == 8) {
						MenuController.flags = flags | 2;
						MenuController.sequenceIndex = 0;
					}
				} else {
					int delay = MenuController.sequenceTimer;
					if (delay > 0) {
						MenuController.sequenceTimer = delay - 1;
					}
					if (MenuController.sequenceTimer == 0) {
						MenuController.sequenceIndex = 0;
					}
				}
			}
		}

	}

	public final void endChain() {
		// More than one remaining step keeps the move going. Exactly one finishes it and hands the
		// turn over through endTurn.
		int phase = GameView.comboCount;
		if (phase > 0) {
			GameView.chainActive = 0;
			if (phase > 1) {
				GameView.chainPending = 1;
				GameView.chainTarget = hasCaptureLeft();
			} else {
				applyScores();
				GameView.turnPhase = 0;
				GameView.chainPending = 0;
				GameView.comboCount = 0;
				endTurn();
			}
		} else {
			GameView.turnPhase = 0;
		}

	}

	public final void drawScoreboard() {
		if (GameView.selectedIndex <= 10) {
			GameView.selectedIndex = 11;
		}

		int value = GameView.selectedIndex;
		int bobOffset;
		if (value > 10 && value <= 15) {
			// Slide-in over frames 11..15: 11 gives -128, 15 gives 0. From frame 37 the banner
			// drifts 32 pixels per frame, e.g. 40 gives 128.
			bobOffset = -(15 - value << 5);
		} else if (value > 35 && value <= 200) {
			bobOffset = value - 36 << 5;
		} else {
			bobOffset = 0;
		}

		if (GameView.lastSide == 0 && value > 10 && value <= 40) {
			++shakeTimer;
			engine.Bitmap banner = ImageCache.loadImage(79);
			canvas.drawRegion(banner, 0, 0, banner.getWidth(), banner.getHeight(), engine.Canvas.width - banner.getWidth() >> 1, (engine.Canvas.height - banner.getHeight() >> 1) + 30 + bobOffset);
		}

		if (GameView.lastSide == 1) {
			value = GameView.selectedIndex;
			if (value > 10 && value <= 90) {
				++shakeTimer;
				if (value > 40) {
					// Win and loss banners skip straight to frame 160 once past 40, so they never
					// reach the tally.
					GameView.selectedIndex = 160;
				}
				engine.Bitmap banner = ImageCache.loadImage(80);
				canvas.drawRegion(banner, 0, 0, banner.getWidth(), banner.getHeight(), engine.Canvas.width - banner.getWidth() >> 1, (engine.Canvas.height - banner.getHeight() >> 1) + 30 + bobOffset);
			}
		}

		if (GameView.lastSide == -1) {
			value = GameView.selectedIndex;
			if (value > 10 && value <= 90) {
				if (value > 40) {
					GameView.selectedIndex = 160;
				}
				engine.Bitmap banner = ImageCache.loadImage(81);
				canvas.drawRegion(banner, 0, 0, banner.getWidth(), banner.getHeight(), engine.Canvas.width - banner.getWidth() >> 1, (engine.Canvas.height - banner.getHeight() >> 1) + 30 + bobOffset);
			}
		}

		value = GameView.selectedIndex;
		if (value >= 40) {
			// From frame 40 on, shakeTimer is reset to 1 every frame, whatever the increments above
			// did.
			shakeTimer = 1;
		}

		if (GameView.lastSide == 0 && value > 40) {
			engine.Bitmap grid = ImageCache.loadImage(87);
			int rowY = 0;
			for (int row = 16; row >= 0; --row) {
				int colX = 0;
				for (int col = 14; col >= 0; --col) {
					canvas.drawImage(grid, colX, rowY);
					colX += grid.getWidth();
				}
				rowY += grid.getHeight();
			}

			int boardX = engine.Canvas.width - 432 >> 1;
			int boardY = engine.Canvas.height - 264 - 20;
			drawBoardFrame(60, boardX, boardY, 18, 5);
			drawBoardFrame(60, boardX, boardY + 120 + 2, 18, 6);
			engine.Bitmap header = ImageCache.loadImage(20);
			int headerW = header.getWidth();
			int headerH = header.getHeight();
			int headerSrcY = GameView.headerVariant == 0 ? 0 : headerH >> 1;
			canvas.drawRegion(header, 0, headerSrcY, headerW, headerH >> 1, engine.Canvas.width - headerW >> 1, boardY + 16);

			int tileW = ImageCache.loadImage(27).getWidth();
			engine.Bitmap digit = ImageCache.loadImage(70);
			int rowW = tileW * 7 + digit.getWidth();
			int digitH = digit.getHeight();
			int rowTop = engine.Canvas.height - digitH * 6 + 15;
			int rowLeft = engine.Canvas.width - rowW >> 1;

			engine.Bitmap dash = ImageCache.loadImage(88);
			int lineX = -42;
			int dashOffset = lineX;
			for (int d = 0; d < 20; ++d) {
				canvas.drawImage(dash, rowLeft + dashOffset, rowTop + 1);
				dashOffset = dash.getWidth() + dashOffset;
			}

			engine.Bitmap frame = ImageCache.loadImage(36);
			int frameW = frame.getWidth();
			engine.Canvas frameCanvas = canvas;
			int frameH = frame.getHeight();
			int frameX = rowLeft - 10;
			frameCanvas.drawRegion(frame, 0, 0, frameW, frameH, frameX, rowTop);

			gameView.drawCounter(-2, 3, 0, 0, 0, GameView.fullBonus, 0);
			GameView view = gameView;
			int rightX = rowLeft + rowW + 18;
			view.drawCounter(200, 3, 100, rightX, rowTop + 2, GameView.fullBonus, 0);

			int row2Top = rowTop + 34;
			engine.Bitmap dash2 = ImageCache.loadImage(88);
			int dash2X = lineX;
			for (int d = 0; d < 20; ++d) {
				canvas.drawImage(dash2, rowLeft + dash2X, row2Top + 1);
				dash2X = dash2.getWidth() + dash2X;
			}

			engine.Bitmap digit2 = ImageCache.loadImage(70);
			canvas.drawImage(digit2, frameX, row2Top);
			gameView.drawCounter(-2, 3, 0, 0, 0, GameView.timeBonus, 0);
			gameView.drawCounter(200, 3, 100, rightX, row2Top + 2, GameView.timeBonus, 0);

			int row3Top = row2Top + 36;
			engine.Bitmap dash3 = ImageCache.loadImage(88);
			for (int d = 0; d < 20; ++d) {
				canvas.drawImage(dash3, rowLeft + lineX, row3Top + 1);
				lineX = dash3.getWidth() + lineX;
			}

			engine.Bitmap digit3 = ImageCache.loadImage(71);
			canvas.drawImage(digit3, frameX, row3Top);
			gameView.drawCounter(-2, 4, 0, 0, 0, pendingBonus, 1);
			gameView.drawCounter(200, 4, 100, rightX, row3Top + 2, pendingBonus, 1);

			int scoreX = (engine.Canvas.width - rowW >> 1) - 12;
			int scoreY = (engine.Canvas.height >> 1) - 40;
			engine.Bitmap tile = ImageCache.loadImage(27);
			int tileW2 = tile.getWidth();

			// Each piece row adds its score on the first frame of its ten-frame step
			int pieces;
			int phase = GameView.selectedIndex;
			if (phase > 40 && phase <= 50) {
				if (phase == 41) {
					pendingBonus += GameView.pieceValues[6] * pieceTypeCounts[6];
				}
				pieces = 1;
			} else {
				pieces = 7;
			}

			if (phase > 50 && phase <= 60) {
				if (phase == 51) {
					pendingBonus += GameView.pieceValues[5] * pieceTypeCounts[5];
				}
				pieces = 2;
			}

			// shownPieces ends up as the number of tallied rows drawn: 1 through 7 across frames
			// 41..110, and all 7 outside that window.
			int shownPieces = 4;
			if (phase > 60 && phase <= 70) {
				if (phase == 61) {
					pendingBonus += GameView.pieceValues[4] * pieceTypeCounts[4];
				}
				pieces = 3;
			}

			if (phase > 70 && phase <= 80) {
				if (phase == 71) {
					pendingBonus += GameView.pieceValues[3] * pieceTypeCounts[3];
				}
			} else {
				shownPieces = pieces;
			}

			if (phase > 80 && phase <= 90) {
				if (phase == 81) {
					pendingBonus += GameView.pieceValues[2] * pieceTypeCounts[2];
				}
				shownPieces = 5;
			}
			if (phase > 90 && phase <= 100) {
				if (phase == 91) {
					pendingBonus += GameView.pieceValues[1] * pieceTypeCounts[1];
				}
				shownPieces = 6;
			}
			if (phase > 100 && phase <= 110) {
				if (phase == 101) {
					pendingBonus += GameView.pieceValues[0] * pieceTypeCounts[0];
				}
				shownPieces = 7;
			}
			if (phase > 40) {
				int k = 0;
				while (k < shownPieces) {
					int offset = k * 55;
					// Row k shows pieceTypeCounts[6 - k], matching the order in which the steps above
					// added index 6 first and index 0 last.
					gameView.drawScore(scoreX + tileW2 + offset - 35, scoreY, pieceTypeCounts[6 - k], 1);
					canvas.drawRegion(tile, 0, 220, 16, 20, offset + scoreX - 35, scoreY);
					k++;
				}
			}

			// The bonuses are moved into the total a chunk per frame
			GameView view2 = gameView;
			// The total starts from the round bonus and the piece rows add the piece bonus; the
			// full-set bonus and the time bonus drain into it here. Rewinding to 114 keeps the
			// sequence on this step while any full-set bonus remains, at most 109 per pass.
			if (GameView.selectedIndex == 115) {
				int remaining = GameView.fullBonus;
				if (remaining > 0) {
					GameView.selectedIndex = 114;
					if (remaining >= 109) {
						pendingBonus += 109;
						GameView.fullBonus = remaining -= 109;
					} else {
						pendingBonus += remaining;
						GameView.fullBonus = 0;
					}
				}
			}

			if (GameView.selectedIndex == 117) {
				int remainingW = GameView.timeBonus;
				if (remainingW > 0) {
					GameView.selectedIndex = 116;
					// The time bonus drains the same way in chunks of 399.
					if (remainingW >= 399) {
						pendingBonus += 399;
						GameView.timeBonus = remainingW -= 399;
					} else {
						pendingBonus += remainingW;
						GameView.timeBonus = 0;
					}
				}
			}

			if (GameView.selectedIndex == 119) {
				int pendingLocal = pendingBonus;
				if (pendingLocal > 0) {
					GameView.selectedIndex = 118;
					// Finally the pending score drains into scores[0] in chunks of 199. Only
					// the last, partial chunk makes the drawCounter calls below.
					if (pendingLocal >= 199) {
						GameView.scores[0] += 199;
						pendingBonus = pendingLocal -= 199;
					} else {
						int[] bonusArr = GameView.scores;
						int bonus = bonusArr[0] += pendingLocal;
						pendingBonus = 0;
						view2.drawCounter(-2, 1, -1, 0, 0, bonus, 1);
						gameView.drawCounter(-2, 2, -1, 0, 0, bonusArr[1], 1);
					}
				}
			}

		}

	}

	public final void endTurn() {
		for (int i = 0; i < 32; ++i) {
			int cell = GameView.cellPieces[i];
			// Code 17 leaves the hiddenLayout entry untouched, so hiddenLayout keeps its last cell for that
			// piece.
			if (cell != 17) {
				hiddenLayout[i] = (byte)cell;
			}

		}

		checkEliminated();
		// The side always flips here, and music and pointer state are reset for both sides.
		if (GameView.turnSide == 0) {
			GameView.turnSide = 1;
			scrollState = 1;
			scrollOffset = 0;
		} else {
			GameView.turnSide = 0;
			scrollState = 1;
			scrollOffset = 0;
		}

		int[] scoreCounts = GameView.lifePoints;
		// Play continues only while both sides still count pieces. Otherwise music is switched off
		// and no move is chosen.
		if (scoreCounts[0] > 0 && scoreCounts[1] > 0) {
			if (GameView.turnSide != 0 && aiOpponent != 0) {
				// The AI plans only for side 1 with aiOpponent on. Pending moves and best picks are
				// cleared to -1 first, so chooseMove starts with no stale entries.
				for (int i = 0; i < 50; ++i) {
					scriptOps[i] = -1;
				}
				scriptStepActive = 0;
				scriptPos = 0;
				aiFromCell = aiToCell = -1;
				chooseMove();
			}
		} else {
			scrollState = 0;
		}

	}

	public final void drawPlayerRow(int row) {
		GameView view = gameView;
		int cellX = recordRowOffsetX[row] + 40;
		// Rows are 18 pixels apart from y 54, so row 4 sits at 126. recordRowOffsetX and recordRowOffsetY shift
		// each row. Row must stay within 0..4, the length of topScores and both opening tables.
		int rowY = row * 18 + 54;
		int cellY = recordRowOffsetY[row] + rowY;
		int k = 0;
		view.drawScore(cellX, cellY, row + 1, 0);
		byte[] srcCol = nameGlyphCols[row];
		byte[] srcRow = nameGlyphRows[row];
		int iconX = recordRowOffsetX[row] + 75;
		int iconY = recordRowOffsetY[row] + rowY;
		engine.Bitmap icons = ImageCache.loadImage(127);
		for (; k < 3; ++k) {
			// Each of the three icons is a 10 by 10 tile from sheet 127. Its column comes from
			// nameGlyphCols and its row from nameGlyphRows, e.g. entry 10 gives x 100.
			canvas.drawRegion(icons, srcCol[k] * 10, srcRow[k] * 10, 10, 10, k * 10 + iconX, iconY);
		}
		gameView.drawScore(recordRowOffsetX[row] + 165, rowY + recordRowOffsetY[row], topScores[row], 3);
	}

    /**
     * Does nothing while online is 0.
     */
    public final void tick() {
        if (online == 0) {
            return;
        }
        resumeMode = game.overlayMode;
        // Every few seconds within a minute, refresh the overlay visibility
        if ((System.currentTimeMillis() - lastOverlayRefresh) / 1000L % 60L > 10L) {
            GameHelper state = game;
            if (state.stage < 3 && !overlayBlocked) {
                state.show();
                canvas.setMode(resumeMode);
            } else {
                state.hide();
                canvas.setMode(0);
            }
            // Resetting lastOverlayRefresh restarts the elapsed count. For example, 11 s after the reset,
            // 11 % 60 = 11 is above 10 and the refresh runs again.
            lastOverlayRefresh = System.currentTimeMillis();
        }

        GameHelper current = game;
        if (current.started && current.loaded && current.stage != 0 && current.visible) {
            // Counts ticks with fps below 8. After 31 of them, lowFpsLatched is set and the counter
            // restarts. Nothing in this method clears lowFpsLatched, so from then on each tick sets
            // overlayBlocked and keeps the overlay hidden.
            if (frameTimer.fps < 8) {
                lowFpsTicks++;
            }
            if (lowFpsTicks > 30) {
                lowFpsLatched = true;
                lowFpsTicks = 0;
            }
            overlayBlocked = false;
            if (lowFpsLatched) {
                overlayBlocked = true;
            }
            if (current.stage < 3 && !overlayBlocked) {
                canvas.setMode(resumeMode);
            } else {
                current.hide();
                canvas.setMode(0);
            }
        } else {
            // Alpha stays 0 until the game has started, loaded, left stage 0 and is visible.
            canvas.setMode(0);
        }
    }

    /**
     * In every layout, region 0 is a zero-size entry at (-scrollX, scrollY), and the buttons start
     * at index 1.
     */
    public final void layoutResignDialog() {
        int[] keys = new int[9];
        keys[0] = 8;
        keys[1] = 9;
        BatchRenderer.setKeys(keys);
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] widths = new int[10];
        int[] heights = new int[10];
        xs[0] = -Canvas.marginX;
        ys[0] = Canvas.marginY;
        heights[0] = 0;
        widths[0] = 0;
        int left = Canvas.originX;
        // Two 70 x 25 regions share one row, at offsetX + 155 and offsetX + 370, with y at offsetY
        // + 185.
        xs[1] = left + 85 + 70;
        int top = ys[1] = Canvas.originY + 160 + 25;
        widths[1] = 70;
        heights[1] = 25;
        xs[2] = left + 300 + 70;
        ys[2] = top;
        widths[2] = 70;
        heights[2] = 25;
        Canvas.setRegions(xs, ys, widths, heights);
        BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
    }

    public final void layoutBoard() {
        int[] keys = new int[9];
        keys[0] = 10;
        keys[1] = 17;
        keys[2] = 14;
        keys[3] = 15;
        keys[4] = 12;
        // Key 10 appears at both index 0 and index 5.
        keys[5] = 10;
        BatchRenderer.setKeys(keys);
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] widths = new int[10];
        int[] heights = new int[10];
        xs[0] = -Canvas.marginX;
        ys[0] = Canvas.marginY;
        heights[0] = 0;
        widths[0] = 0;
        int left = Canvas.originX;
        xs[1] = left + 0 + 240;
        int top = Canvas.originY;
        ys[1] = top + 60 + 130;
        widths[1] = 240;
        heights[1] = 130;
        // centerX is half the screen width past offsetX. Region 2 (20 x 20) sits at centerX + 95
        // and region 3 (70 x 25) at centerX.
        int centerX = (screenWidth >> 1) + left;
        xs[2] = centerX + 40 + 55;
        int rowY = top + 5;
        ys[2] = rowY + 20;
        widths[2] = 20;
        heights[2] = 20;
        xs[3] = centerX;
        ys[3] = rowY + 22;
        widths[3] = 70;
        heights[3] = 25;
        Canvas.setRegions(xs, ys, widths, heights);
        BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
    }

    /**
     * Counts side's pieces on the board and among captured cells (types base..base+6) and builds
     * the round's bonuses. Only side != 0 adds them into scores[1] and clears them; side 0 leaves
     * them in GameView and pendingBonus.
     */
    public final void countPieces(int side) {
        GameView.pieceBonus = 0;
        GameView.fullBonus = 0;
        // recordState is multiplied by 0, so baseScore is always 200.
        GameView.roundBonus = recordState * 0 + 200;
        int base = 10;
        GameView.timeBonus = dialogX * 10;

        for (int i = 0; i < 7; i++) {
            // pieceTypeCounts needs at least 7 entries, indexed by type - base.
            pieceTypeCounts[i] = 0;
        }

        // Side 0 counts from base 0 when playerSide is 0, and side 1 counts from base 0 when
        // playerSide is non-zero; otherwise base is 10.
        if (side == 0) {
            if (GameView.playerSide == 0) {
                base = 0;
            }
            for (int i = 0; i < 32; i++) {
                int type = GameView.cellPieces[i];
                if (type >= base && type <= base + 6) {
                    pieceTypeCounts[type - base]++;
                }
            }
            for (int i = 0; i < 32; i++) {
                int type = GameView.capturedPieces[i];
                if (type >= base && type <= base + 6) {
                    pieceTypeCounts[type - base]++;
                }
            }
        } else {
            if (GameView.playerSide != 0) {
                base = 0;
            }
            for (int i = 0; i < 32; i++) {
                int type = GameView.cellPieces[i];
                if (type >= base && type <= base + 6) {
                    pieceTypeCounts[type - base]++;
                }
            }
            for (int i = 0; i < 32; i++) {
                int type = GameView.capturedPieces[i];
                if (type >= base && type <= base + 6) {
                    pieceTypeCounts[type - base]++;
                }
            }
        }

        // Cap each piece type at its count in a full set
        for (int i = 0; i < 7; i++) {
            if (i == 6) {
                if (pieceTypeCounts[i] > 1) {
                    pieceTypeCounts[i] = 1;
                }
            } else if (i == 0) {
                if (pieceTypeCounts[i] > 5) {
                    pieceTypeCounts[i] = 5;
                }
            } else if (pieceTypeCounts[i] > 2) {
                pieceTypeCounts[i] = 2;
            }
            // For example, three pieces of type 1 count as 2, adding 2 * pieceValues[1].
            GameView.pieceBonus = GameView.pieceValues[i] * pieceTypeCounts[i] + GameView.pieceBonus;
        }

        int total = 0;
        for (int i = 0; i < 7; i++) {
            total += pieceTypeCounts[i];
        }

        // With caps of 5 + 5 * 2 + 1 = 16, the total is at most 16, so the 100 bonus needs every
        // type at its cap.
        if (total >= 16) {
            GameView.fullBonus = 100;
        } else {
            GameView.fullBonus = 0;
        }

        int baseScore = pendingBonus = GameView.roundBonus;
        if (side != 0) {
            GameView.scores[1] += baseScore;
            GameView.scores[1] += GameView.timeBonus;
            GameView.scores[1] += GameView.pieceBonus;
            GameView.scores[1] += GameView.fullBonus;
            pendingBonus = 0;
            GameView.roundBonus = 0;
            GameView.timeBonus = 0;
            GameView.pieceBonus = 0;
            GameView.fullBonus = 0;
        }
    }

    public final void layoutButtons() {
        int[] keys = new int[9];
        keys[0] = 8;
        keys[1] = 9;
        keys[2] = 10;
        keys[3] = 11;
        keys[4] = 12;
        keys[5] = 13;
        keys[6] = 14;
        BatchRenderer.setKeys(keys);
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] widths = new int[10];
        int[] heights = new int[10];
        xs[0] = -Canvas.marginX;
        ys[0] = Canvas.marginY;
        heights[0] = 0;
        widths[0] = 0;
        // Shift binds looser than minus, so this is (screenHeight - 240) / 2 + 10. On a 480-high
        // screen the first row is at offsetY + 138, and the six rows step by 40 down to offsetY +
        // 338.
        int rowY = (Canvas.height - 240 >> 1) + 10;

        for (int i = 1; i < 7; i++) {
            xs[i] = Canvas.originX + 146 + 14 + 58;
            ys[i] = Canvas.originY + rowY + 8;
            widths[i] = 120;
            heights[i] = 17;
            rowY += 40;
        }

        Canvas.setRegions(xs, ys, widths, heights);
        BatchRenderer.setTouchAreas(Canvas.regionX, Canvas.regionY, Canvas.regionHalfWidth, Canvas.regionHalfHeight);
    }

    /**
     * Scores every piece-and-direction move for side, orders the moves and returns the target cell
     * of the chosen one, leaving its score in touchX and its from cell in selectedIndex. It returns
     * -2 instead when the choice is to reveal a cell; that cell goes in aiFromCell and aiToCell is
     * set to -1.
     */
    public final int pickScoredMove(int side, int opponentBase) {
        int chosen = 0;
        for (int i = 0; i < 32; i++) {
            // For every target tried, targetOccupants records that cell's occupant, which the capture
            // search reads later. A value of -1 means the cell was empty or never a target.
            targetOccupants[i] = -1;
        }

        // These must start at 0 because the bonus is added onto the stored score.
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 4; j++) {
                ownTargetScores[i][j] = 0;
            }
        }

        collectCandidates(side, side + 6);

        // Score every candidate move of every own piece
        for (int piece = 0; piece < 16; piece++) {
            byte from = ownPieceCells[piece];
            if (from >= 0) {
                // rank is the cell's type relative to side and indexes pieceValues. A negative
                // rank skips scoring, so this piece's four scores stay 0 rather than -125.
                int rank = GameView.cellPieces[from] - side;
                int bonus = 0;
                for (int k = 0; k < 64; k++) {
                    byte listed = enemySlotTargets[k];
                    if (listed >= 0 && ownPieceCells[piece] == listed) {
                        bonus = GameView.pieceValues[rank] >> 3;
                        k = 64;
                    }
                }

                if (rank >= 0) {
                    for (int dir = 0; dir < 4; dir++) {
                        byte[] targets = ownTargets[piece];
                        if (targets[dir] >= 0) {
                            byte[] scores = ownTargetScores[piece];
                            // Scores are bytes, so sums outside -128..127 wrap. The value -125
                            // marks a direction with no target and is tested for further down.
                            int score = (byte) (scores[dir] + bonus);
                            scores[dir] = (byte) score;
                            byte target = targets[dir];
                            int occupant = GameView.cellPieces[target];
                            targetOccupants[target] = occupant;
                            if (occupant == 17) {
                                score += 0;
                                scores[dir] = (byte) score;
                            }
                            if (occupant == -1) {
                                scores[dir] += 0;
                            }
                            if (occupant >= 0 && occupant <= 16) {
                                // opponentBase is subtracted as a type offset, so occupant - opponentBase must
                                // be a valid pieceValues index. For example, a captured type worth
                                // 160 adds 160 >> 3 = 20.
                                scores[dir] += GameView.pieceValues[occupant - opponentBase] >> 3;
                            }

                            // The trial move below changes GameView.cells in place. This copy is
                            // put back after each direction, so every direction is scored against
                            // the same board. boardSnapshot holds bytes, so cell values must fit in a
                            // byte.
                            for (int k = 0; k < 32; k++) {
                                boardSnapshot[k] = (byte) GameView.cellPieces[k];
                            }

                            // Try the move and see whether the opponent can reply onto the target
                            int[] board = GameView.cellPieces;
                            byte moveTo = ownTargets[piece][dir];
                            byte moveFrom = ownPieceCells[piece];
                            board[moveTo] = board[moveFrom];
                            board[moveFrom] = -1;
                            collectTargetsInRange(opponentBase);

                            for (int k = 0; k < 16; k++) {
                                gatherTargets(opponentBase, enemyPieceCells[k]);
                                for (int m = 0; m < 4; m++) {
                                    enemyTargets[k][m] = (byte) targetBuffer[m];
                                }
                            }

                            int threats = 0;
                            // At most one threat is counted. Finding the target among any reply
                            // ends both loops, so the penalty is applied once however many replies
                            // reach it.
                            for (int k = 0; k < 16; k++) {
                                for (int m = 0; m < 4; m++) {
                                    if (moveTo == enemyTargets[k][m]) {
                                        threats++;
                                        k = 16;
                                        m = 4;
                                    }
                                }
                            }

                            if (threats != 0) {
                                ownTargetScores[piece][dir] -= GameView.pieceValues[rank] >> 3;
                            }

                            for (int k = 0; k < 32; k++) {
                                GameView.cellPieces[k] = boardSnapshot[k];
                            }
                        } else {
                            ownTargetScores[piece][dir] = -125;
                        }
                    }
                }
            }
        }

        // Unused slots keep target -1 and score -125, the same marks used for a direction with no
        // move.
        for (int i = 0; i < 64; i++) {
            ownSlotTargets[i] = -1;
            ownSlotScores[i] = -125;
        }

        // The slot number is piece * 4 + dir, so after sorting, ownSlotIds[k] >> 2 gives back the
        // piece. For example, slot 13 is piece 3, direction 1. The three arrays must always be
        // swapped together to keep this link.
        int slot = 0;
        for (int piece = 0; piece < 16; piece++) {
            for (int dir = 0; dir < 4; dir++) {
                ownSlotTargets[slot] = ownTargets[piece][dir];
                ownSlotScores[slot] = ownTargetScores[piece][dir];
                slot++;
            }
        }

        for (int i = 0; i < 64; i++) {
            ownSlotIds[i] = (byte) i;
        }

        // Sort moves by target cell, descending
        for (int i = 0; i < 63; i++) {
            for (int j = i + 1; j < 64; j++) {
                byte first = ownSlotTargets[i];
                byte second = ownSlotTargets[j];
                if (first < second) {
                    ownSlotTargets[i] = second;
                    ownSlotTargets[j] = first;
                    byte tmpScore = ownSlotScores[i];
                    ownSlotScores[i] = ownSlotScores[j];
                    ownSlotScores[j] = tmpScore;
                    byte tmpIndex = ownSlotIds[i];
                    ownSlotIds[i] = ownSlotIds[j];
                    ownSlotIds[j] = tmpIndex;
                }
            }
        }

        int pick;
        // randomMovePercent is a threshold against randomIndex(100). Levels 0 to 2 override it just below
        // and always take the scored path.
        if (randomIndex(100) < randomMovePercent) {
            pick = 1;
        } else {
            pick = 0;
        }

        int level = aiLevel;
        if (level >= 0 && level <= 2) {
            pick = 0;
        }

        if (pick == 0) {
            // Sort moves by score, descending
            int i = 0;
            while (i < 63) {
                int j;
                int next = j = i + 1;
                for (; j < 64; j++) {
                    if (ownSlotScores[i] < ownSlotScores[j]) {
                        byte tmpTarget = ownSlotTargets[i];
                        ownSlotTargets[i] = ownSlotTargets[j];
                        ownSlotTargets[j] = tmpTarget;
                        byte tmpScore = ownSlotScores[i];
                        ownSlotScores[i] = ownSlotScores[j];
                        ownSlotScores[j] = tmpScore;
                        byte tmpIndex = ownSlotIds[i];
                        ownSlotIds[i] = ownSlotIds[j];
                        ownSlotIds[j] = tmpIndex;
                    }
                }
                i = next;
                pick = j;
            }

            // chosenPiece is a cell index, not a piece number: level 1 splits it into a column (&
            // 7) and a row (>> 3) on the 8 x 4 grid. It stays -1 when no slot's from cell appears
            // in enemySlotTargets.
            byte chosenPiece = -1;
            for (int k = 0; k < 64; k++) {
                if (ownPieceCells[ownSlotIds[k] >> 2] >= 0) {
                    for (pick = 0; pick < 64; pick++) {
                        byte found = ownPieceCells[ownSlotIds[k] >> 2];
                        if (found == enemySlotTargets[pick]) {
                            chosenPiece = found;
                            pick = 64;
                            k = 64;
                        }
                    }
                }
            }

            if (chosenPiece != -1) {
                int currentLevel = aiLevel;
                if (currentLevel == 0) {
                    pick = 0;
                    for (int k = 0; k < 64; k++) {
                        if (ownPieceCells[ownSlotIds[k] >> 2] == chosenPiece && ownSlotTargets[k] >= 0) {
                            pick = k;
                            k = 64;
                        }
                    }

                    int enemyBase;
                    // With playerSide 0 the expression is 10, so enemyBase becomes 0; otherwise it
                    // becomes 10. Types below 10 count toward base 0, and 10 and above toward base
                    // 10.
                    if ((GameView.playerSide == 0 ? 10 : 0) == 10) {
                        enemyBase = 0;
                    } else {
                        enemyBase = 10;
                    }

                    int count = 0;
                    for (int k = 0; k < 32; k++) {
                        int type = GameView.cellPieces[k];
                        if (type != -1 && (type < 10 && enemyBase == 0 || type >= 10 && enemyBase == 10)) {
                            count++;
                        }
                    }

                    // This branch runs when at most three of the counted side's 16 pieces are
                    // missing. For example, a count of 14 gives 16 - 14 = 2.
                    if (16 - count <= 3) {
                        // For each target cell that held a piece (as recorded in targetOccupants),
                        // pick becomes the slot aimed at it. The loop does not stop early, so the
                        // last such cell wins. If no slot aims at k, pick is left as the cell
                        // number k.
                        for (int k = 0; k < 32; k++) {
                            int occupant = targetOccupants[k];
                            if (occupant >= 0 && occupant <= 16) {
                                pick = 0;
                                while (true) {
                                    if (pick >= ownSlotTargets.length) {
                                        pick = k;
                                        break;
                                    }
                                    if (k == ownSlotTargets[pick]) {
                                        break;
                                    }
                                    pick++;
                                }
                            }
                        }

                        // Positive scores are flattened to 0 before the random pick, so after this
                        // fallback touchX is at most 0. The +1 moves the pick past slot 0, and
                        // the count is only a valid index range while the playable slots sit at
                        // the front of the score-sorted arrays.
                        if (pick < 0 || pick >= 32) {
                            for (int k = 0; k < 64; k++) {
                                if (ownSlotScores[k] > 0) {
                                    ownSlotScores[k] = 0;
                                }
                            }
                            int playable = 0;
                            for (int k = 0; k < 64; k++) {
                                if (ownSlotTargets[k] >= 0 && ownPieceCells[ownSlotIds[k] >> 2] >= 0 && ownSlotScores[k] != -125) {
                                    playable++;
                                }
                            }
                            if (playable <= 1) {
                                pick = 0;
                            } else {
                                pick = randomIndex(playable - 1) + 1;
                            }
                        }
                    }
                } else if (currentLevel == 1) {
                    // Reveal a hidden piece next to the chosen one if there is any
                    pick = -1;
                    // dirX is the column step and dirY the row step: direction 0 is row - 1,
                    // 1 is row + 1, 2 is column - 1 and 3 is column + 1. The bounds check keeps
                    // neighbours on the 8 x 4 grid, and the first hidden one found is taken.
                    for (int dir = 0; dir < 4; dir++) {
                        int col = (chosenPiece & 7) + dirX[dir];
                        int row = (chosenPiece >> 3) + dirY[dir];
                        if (col >= 0 && col < 8 && row >= 0 && row < 4) {
                            int cell = (row << 3) + col;
                            if (GameView.cellPieces[cell] == 17) {
                                pick = cell;
                                dir = 4;
                            }
                        }
                    }

                    if (pick >= 0) {
                        actionType = 0;
                        aiFromCell = pick;
                        aiToCell = -1;
                        return -2;
                    }

                    for (int k = 0; k < 32; k++) {
                        int occupant = targetOccupants[k];
                        if (occupant >= 0 && occupant <= 16) {
                            pick = 0;
                            while (true) {
                                if (pick >= ownSlotTargets.length) {
                                    pick = k;
                                    break;
                                }
                                if (k == ownSlotTargets[pick]) {
                                    break;
                                }
                                pick++;
                            }
                        }
                    }

                    if (pick < 0 || pick >= 32) {
                        for (int k = 0; k < 64; k++) {
                            if (ownSlotScores[k] > 0) {
                                ownSlotScores[k] = 0;
                            }
                        }
                        int playable = 0;
                        for (int k = 0; k < 64; k++) {
                            if (ownSlotTargets[k] >= 0 && ownPieceCells[ownSlotIds[k] >> 2] >= 0 && ownSlotScores[k] != -125) {
                                playable++;
                            }
                        }
                        if (playable <= 1) {
                            pick = 0;
                        } else {
                            pick = randomIndex(playable - 1) + 1;
                        }
                    }
                } else if (currentLevel != 2) {
                    pick = 0;
                } else {
                    actionType = -1;
                    pick = pickHiddenPiece(side, opponentBase);
                    // The cell from pickHiddenPiece is revealed only if it still holds 17 and its
                    // hiddenLayout entry is not negative. Otherwise the scored moves are used and
                    // actionType stays -1.
                    if (pick >= 0 && GameView.cellPieces[pick] == 17 && hiddenLayout[pick] >= 0) {
                        actionType = 0;
                        aiFromCell = pick;
                        aiToCell = -1;
                        return -2;
                    }

                    for (int k = 0; k < 32; k++) {
                        int occupant = targetOccupants[k];
                        if (occupant >= 0 && occupant <= 16) {
                            pick = 0;
                            while (true) {
                                if (pick >= ownSlotTargets.length) {
                                    pick = k;
                                    break;
                                }
                                if (k == ownSlotTargets[pick]) {
                                    break;
                                }
                                pick++;
                            }
                        }
                    }

                    if (pick < 0 || pick >= 32) {
                        for (int k = 0; k < 64; k++) {
                            if (ownSlotScores[k] > 0) {
                                ownSlotScores[k] = 0;
                            }
                        }
                        int playable = 0;
                        for (int k = 0; k < 64; k++) {
                            if (ownSlotTargets[k] >= 0 && ownPieceCells[ownSlotIds[k] >> 2] >= 0 && ownSlotScores[k] != -125) {
                                playable++;
                            }
                        }
                        if (playable <= 1) {
                            pick = 0;
                        } else {
                            pick = randomIndex(playable - 1) + 1;
                        }
                    }
                }
            } else {
                for (int k = 0; k < 32; k++) {
                    int occupant = targetOccupants[k];
                    if (occupant >= 0 && occupant <= 16) {
                        pick = 0;
                        while (true) {
                            if (pick >= ownSlotTargets.length) {
                                pick = k;
                                break;
                            }
                            if (k == ownSlotTargets[pick]) {
                                break;
                            }
                            pick++;
                        }
                    }
                }

                if (pick < 0 || pick >= 32) {
                    for (int k = 0; k < 64; k++) {
                        if (ownSlotScores[k] > 0) {
                            ownSlotScores[k] = 0;
                        }
                    }
                    int playable = 0;
                    for (int k = 0; k < 64; k++) {
                        if (ownSlotTargets[k] >= 0 && ownPieceCells[ownSlotIds[k] >> 2] >= 0 && ownSlotScores[k] != -125) {
                            playable++;
                        }
                    }
                    if (playable <= 1) {
                        pick = 0;
                    } else {
                        pick = randomIndex(playable - 1) + 1;
                    }
                }
            }

            // Only levels 0 to 2 use pick. Any other level keeps chosen at 0, the top-scored slot.
            int finalLevel = aiLevel;
            if (finalLevel >= 0 && finalLevel <= 2) {
                chosen = pick;
            }
        } else {
            // Random choice among the playable moves
            for (int k = 0; k < 64; k++) {
                if (ownSlotScores[k] > 0) {
                    ownSlotScores[k] = 0;
                }
            }
            int playable = 0;
            for (int k = 0; k < 64; k++) {
                if (ownSlotTargets[k] >= 0 && ownPieceCells[ownSlotIds[k] >> 2] >= 0 && ownSlotScores[k] != -125) {
                    playable++;
                }
            }
            // With one playable move or none, chosen stays 0.
            if (playable > 1) {
                chosen = randomIndex(playable - 1) + 1;
            }
        }

        touchX = ownSlotScores[chosen];
        selectedIndex = ownPieceCells[ownSlotIds[chosen] >> 2];
        // When no slot has a target, a negative value is returned, because the target sort puts
        // any non-negative target first.
        return ownSlotTargets[chosen];
    }

    /**
     * Ends a capture move once its piece stands on selectedIndex: that piece is the one that moved
     * last, the chain may take its next step, and its targets are marked again from the new cell.
     * With no capture left for it the selection ends, so the next turn starts with none.
     */
    public final void applyMove() {
        GameView.chainActive = 0;
        GameView.lastMoveIndex = GameView.selectedIndex;
        markMoves();
        if (hasCaptureLeft() == 0) {
            GameView.turnPhase = 0;
        }
    }

    /**
     * Clears what a match left on the board before resetGame deals again: no move or chain effect
     * running and no overlay open.
     */
    public final void resetBoard() {
        GameView.moveCounter = 0;
        GameView.delayTimer = 0;
        GameView.menuMode = 0;
        this.comboSettling = false;
    }

    /**
     * Sets the tap position that the screens read from BatchRenderer.touchX/touchY. drawGameFrame
     * passes (-1, -1) at the end of each frame, so a tap counts for one frame only.
     */
    public final void setPointer(int x, int y) {
        BatchRenderer.touchX = x;
        BatchRenderer.touchY = y;
    }

    /**
     * Starts play after the deal: no piece selected, no capture queued or pending, and the turn
     * banner set to bannerState (1 slides it in), as endTurn does for every later turn.
     */
    public final void startTurn(int bannerState) {
        GameView.turnPhase = 0;
        GameView.chainActive = 0;
        GameView.chainPending = 0;
        scrollState = (byte) bannerState;
        scrollOffset = 0;
    }

    /**
     * One frame of board play (phase 4), run by updateGameFlow before the move counter. A capture that
     * advanceTurn queued starts its move; a chain left pending (key 14, or a failed attack on a
     * face-down cell) starts its special effect, and updateGameFlow settles it when the effect ends.
     */
    public final void stepPlay() {
        if (GameView.moveCounter != 0 || GameView.delayTimer != 0) {
            return;
        }
        if (GameView.chainActive == 1) {
            GameView.moveCounter = 1;
        } else if (GameView.chainPending == 1) {
            GameView.chainPending = 0;
            GameView.turnPhase = 0;
            GameView.delayTimer = 1;
            GameView.delayTarget = startStageEffect();
        }
    }
}
