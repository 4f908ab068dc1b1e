package game.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;
import config.GameConfig;
import engine.BatchRenderer;
import engine.Canvas;
import engine.CanvasLayer;
import engine.Painter;
import engine.SoundPlayer;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static boolean debugMode = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static BatchRenderer keyInput = new BatchRenderer();
    public static Canvas canvas = new Canvas();
    public static Painter painter = new Painter();
    public static SpriteCache imageBank = new SpriteCache();
    public static MessageBox spriteBatch = new MessageBox();
    public static CanvasLayer canvasLayer = new CanvasLayer(GameRenderer.canvas);
    public static String[] menuLabels3 = new String[90];
    public static int difficulty2 = 1;
    public static int roundTotal = 0;
    public static int sideZeroWins = 0;
    public static int sideOneWins = 0;
    public static int timeoutCount = 0;
    public static int checkFlag = 0;
    public static byte assistFlag = 1;
    public static int blockTimer = 0;
    public static byte comboLevel = 0;
    public static int comboTimer = 0;
    public static int[] flashFlags = {0, 0};
    /**
     * These are the message-box x positions, indexed by active side.
     */
    public static int[] boardBounds = {8, 50};
    public static int boardPixelWidth = 360;
    public static int boardPixelHeight = 112;
    public static int animationDuration = 2000;
    public int pauseTimer;
    public GameHelper game;
    public ProgressDialog progressDialog;
    public ShanghaiChessLite activity;
    /**
     * Uses the codes handled by setScreenState.
     */
    public int state = 1;
    public FrameCallback handler = new FrameCallback(this);
    public boolean frameReady = false;
    public byte difficulty = 3;
    public int selectedCell = -1;
    public int activePlayer = 0;
    public boolean dirty = false;
    public int tickCount = 0;
    public int animStep = 0;
    public int animFrame = 0;
    public float[] scale = {1.0F, 1.0F};
    public int cursorRow = 0;
    public int cursorCol = 0;
    public int moveCount = 0;
    public int animDelay = 0;
    public int moveIndex = 0;
    public float zoom = 1.0F;
    public int offsetX = 0;
    public int offsetY = 0;
    public Random random = new Random();
    public int choice = 0;
    /**
     * This array doubles as the settings record written by saveSettings.
     */
    public byte[] pieceCounts = {1, 0, 3, 0, 0};
    public GameView board = new GameView();
    public boolean paused = false;
    public boolean visible = true;
    public boolean finished = false;
    public int[] dirX = {0, 0, -1, 1};
    public int[] directions = {-1, 1, 0, 0};
    public final byte[] highlightWeights = {-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15,
            21, -29, -23, -17, -6, 3, 13, 23, 31};
    public final byte[] highlightRows = {-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6};
    public int frame = 0;
    public int cursor;
    public MenuController menuController;
    public boolean isLarge;
    public int bottomRow;
    public int counter;
    public int guideIndex;
    public byte turnFlag;
    public int stepCount;
    public int cursorStep;
    public int slideRight;
    public int timeLeftOffset;
    public int slideLeft;
    public byte[] moveBuffer;
    public final short[] boardLayer;
    public final short[] boardLayer2;
    public byte[] fileOrder;
    public short[] scoreTable;
    public int bookHits;
    public byte moveState;
    public int bestFrom;
    public short[] historyFrom;
    public short[] historyTo;
    public int historyCount;
    public float alpha;
    public int bestTo;
    public int counter2;
    public int bonusTimer;
    public byte[] pieceFlags;
    public byte animIndex;
    public int actionCounter;
    public int pathLength;
    public int centerScore;
    public int[] capturedFlags;
    public boolean isAnimating;
    public byte aiSide;
    public byte[] sideBuffer;
    public int castleRow;
    public int blackCastleSide;
    public byte animIndex2;
    public byte animState2;
    public int replayTicks;
    public int pendingScore;
    public short spareShort;
    public final byte[] initialLayout;
    public byte[] currentLayout;
    public int bonusBase;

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
        return (this.random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * This fully resets a match: caches, the shared static tallies, message box, board, and the
     * layout copied back from initialLayout. It ends at choice 0 so update2 starts over.
     */
    public final void resetGame2() {
        SpriteCache.clearFrameCache();
        SpriteCache.clearAllChars();
        this.initOnce();
        GameView.turnCount = 0;
        int[] scoreDelta = GameView.scoreDelta;
        scoreDelta[0] = 0;
        scoreDelta[1] = 0;
        byte[] capturedCounts = GameView.capturedCounts;
        capturedCounts[0] = 0;
        capturedCounts[1] = 0;
        capturedCounts[2] = 0;
        int[] pieceTallies = GameView.pieceTallies;
        pieceTallies[0] = 0;
        pieceTallies[1] = 0;
        roundTotal = 0;
        sideZeroWins = 0;
        sideOneWins = 0;
        timeoutCount = 0;
        checkFlag = 0;
        GameView.waitTimer = 0;
        GameView.timeLeft = 50;
        GameView.finishedCount = 0;
        this.frame = 0;
        GameRenderer.spriteBatch.recycle();
        GameRenderer.spriteBatch.row = 0;
        GameRenderer.spriteBatch.column = 0;
        this.turnFlag = 0;
        this.resetBoard();
        this.resetGame();
        this.animIndex = 0;
        // The copy goes element by element, so later edits to currentLayout leave initialLayout
        // intact. currentLayout must be at least as long.
        for (int i = 0; i < this.initialLayout.length; i++) {
            this.currentLayout[i] = this.initialLayout[i];
        }
        GameView.phase = 0;
        this.bottomRow = 80;
        this.stepCount = 0;
        this.choice = 0;
    }

    /**
     * The "cfg" record holds byte 0 for the visible flag (1 or 0), byte 1 for GameConfig.level cut
     * to a byte, and byte 2 for difficulty. Bytes 3 and 4 keep their current values.
     */
    public final void saveSettings() {
        final int length = this.pieceCounts.length;
        BatchRenderer.openRecord("cfg");
        if (this.visible) {
            this.pieceCounts[0] = 1;
        } else {
            this.pieceCounts[0] = 0;
        }
        this.pieceCounts[1] = (byte) GameConfig.level;
        this.pieceCounts[2] = this.difficulty;
        BatchRenderer.writeRecord(this.pieceCounts.length, this.pieceCounts);
    }

    /**
     * State codes are 0 for paused, 2 for running and 3 for stopped. Music resumes only when
     * moving from 0 straight to 2 with sound enabled. Play errors are swallowed so that input
     * still resumes.
     */
    public final void setScreenState(final int state) {
        final int state2 = this.state;
        this.state = state;
        if (state == 3) {
            System.out.println("stop");
        } else if (state2 != 2 & state == 2) {
            System.out.println("running all");
            if (state2 == 0 && GameRenderer.soundPlayer.enabled) {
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
     */
    public final void update2() {
        if (debugMode) {
            return;
        }
        if (this.choice == 0) {
            this.initOnce();
            if (this.paused) {
                this.setScreen(difficulty2, true);
                this.choice = 10;
            }
        } else if (this.choice == 10) {
            if (!this.finished) {
                this.choice = 18;
            }
        } else if (this.choice == 18) {
            this.choice = 20;
        } else if (this.choice == 20) {
            // All play phases are skipped while finished is set. GameView.phase selects the stage
            // within play.
            if (!this.finished) {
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
                    if (GameView.modeFlag == 0) {
                        // cursorSlots hold slot numbers offset by 52. Every use subtracts 52
                        // before indexing, and levelOrder and gridB entries are 1-based.
                        GameView.cursorSlots[0] = GameView.levelOrder[GameView.lives] - 1 + 52;
                        GameView.cursorSlots[1] = GameView.gridB[GameView.cursorSlots[0] - 52][GameView.turnCount] - 1 + 52;
                    }
                    GameView.scoreDelta[0] = (GameView.scoreDelta[1] = 0);
                    for (int i = 0; i < 14; ++i) {
                        this.setCell(i, 9);
                    }
                    this.resetGame();
                    GameView.phase = 2;
                    this.actionCounter = 0;
                    this.centerScore = 0;
                }
                if (GameView.phase == 0) {
                    if (GameView.phaseTimer == 50) {
                        // The text box is 7/8 of the screen wide and centred. Note that
                        // `Canvas.width - n >> 1` is (width - n) >> 1. For a 480x320 screen this
                        // gives x = 30, width 420, y = 212 and height 96.
                        final int n = Canvas.width - (Canvas.width >> 3);
                        GameRenderer.spriteBatch.recycle();
                        GameRenderer.spriteBatch.pauseCounter = 2;
                        GameRenderer.spriteBatch.pauseLength = 2;
                        GameRenderer.spriteBatch.setColorScheme(0);
                        GameRenderer.spriteBatch.state = 6;
                        if (GameView.modeFlag == 0) {
                            int n2 = GameView.cursorSlots[1] - 52;
                            int i = 0;
                            // Find the column of the first slot's level in the second slot's row.
                            while (i < GameView.gridB[0].length) {
                                if (GameView.gridB[n2][i] == GameView.cursorSlots[0] - 52 + 1) {
                                    n2 = i;
                                    i = GameView.gridB[0].length;
                                }
                                ++i;
                            }
                            if (n2 >= GameView.gridD[0].length) {
                                n2 = 0;
                            }
                            int n3 = Canvas.height >> 1;
                            final String name = MessageBox.nameOf(GameView.cursorSlots[1] - 52 + 1);
                            GameRenderer.spriteBatch.showText(GameView.extractBetween(n2, name), Canvas.width - n >> 1, n3 + 52, n,
                                    n3 - (Canvas.height >> 3) - 24, 0L, 2560);
                        }
                        final int n4 = GameView.turnCount;
                        this.setCell(GameView.cursorSlots[0] - 52, 9);
                        this.setCell(GameView.cursorSlots[1] - 52, GameView.gridD[n4][GameView.cursorSlots[1] - 52]);
                    }
                    GameView.phaseTimer++;
                }
                // The slide advances 2 per frame and returns to phase 0 once the offset passes 20.
                if (GameView.phase == 1 && (GameView.slideOffset += 2) > 20) {
                    GameView.waitTimer = 0;
                    GameView.phase = 0;
                }
                if (GameView.phase == 2) {
                    GameRenderer.soundPlayer.play(10, true, false);
                    this.layoutHud();
                }
                // The drop animation takes activeMoves four at a time from aiMoveFrame. Each entry
                // moves 32 px per frame toward dropSteps[entry % 8], snaps onto it, and gains 6
                // points exactly once, with capturedFlags marking arrival.
                if (GameView.phase == 3) {
                    final int start = GameView.aiMoveFrame;
                    if (start < 32) {
                        for (int i = 0; i < 4; ++i) {
                            final int n7 = GameView.activeMoves[i + start];
                            final int n8 = GameView.dropSteps[n7 % 8];
                            if (this.capturedFlags[i] == 0) {
                                if (GameView.slidePos[n7] > n8) {
                                    GameView.slidePos[n7] -= 32;
                                    if (GameView.slidePos[n7] <= n8) {
                                        GameView.slidePos[n7] = n8;
                                        if (this.capturedFlags[i] == 0) {
                                            GameView.pointsArr[n7] += 6;
                                        }
                                        this.capturedFlags[i] = 1;
                                    }
                                }
                                if (GameView.slidePos[n7] < n8) {
                                    GameView.slidePos[n7] += 32;
                                    if (GameView.slidePos[n7] >= n8) {
                                        GameView.slidePos[n7] = n8;
                                        if (this.capturedFlags[i] == 0) {
                                            GameView.pointsArr[n7] += 6;
                                        }
                                        this.capturedFlags[i] = 1;
                                    }
                                }
                            } else {
                                int n9 = 0;
                                for (int n10 = 0; n10 < 4; ++n10) {
                                    if (this.capturedFlags[n10] == 0) {
                                        n9 = 1;
                                    }
                                }
                                // Only when all four have arrived are the flags cleared and the
                                // next group taken. Clearing them stops later iterations in this
                                // frame from advancing again.
                                if (n9 == 0) {
                                    for (int n11 = 0; n11 < 4; ++n11) {
                                        this.capturedFlags[n11] = 0;
                                    }
                                    GameView.aiMoveFrame += 4;
                                }
                            }
                        }
                    }
                    // After the 32 entries, frames 32..90 are a hold before play starts. A
                    // replayTicks value of 100 or more cuts the hold short.
                    if (GameView.aiMoveFrame >= 32 && GameView.aiMoveFrame <= 90) {
                        ++GameView.aiMoveFrame;
                    }
                    if (this.replayTicks >= 100) {
                        GameView.aiMoveFrame = 91;
                    }
                    if (GameView.aiMoveFrame > 90) {
                        GameView.aiMoveFrame = -1;
                        // activeMoves is rebuilt from baseOrder, so each drop starts from the same
                        // order.
                        for (int i = 0; i < 32; ++i) {
                            GameView.activeMoves[i] = GameView.baseOrder[i];
                        }
                        GameRenderer.spriteBatch.recycle();
                        GameView.phase = 4;
                        this.startTurn(1);
                    }
                    this.actionCounter = 0;
                }
                if (GameView.phase == 4) {
                    this.tick();
                    // The assist runs only when enabled, for side 1, with no move, delay or combo
                    // block active.
                    if (assistFlag != 0 && GameView.activeSide != 0 && GameView.moveCounter == 0 && GameView.delayTimer == 0
                            && blockTimer == 0) {
                        this.runAssist();
                    }
                    // frameIndex cycles 0..4.
                    if (++GameView.frameIndex >= 5) {
                        GameView.frameIndex = 0;
                    }
                    // A counter of 1 marks the first frame of a move, where its length is chosen.
                    // Tokens 1 and 11 get a 16-frame move after layoutResults, and any other token
                    // gets 5 frames. blackCastleSide holds the moving token until the move
                    // completes.
                    if (GameView.moveCounter == 1) {
                        final int frameIndex = GameView.aiMoveFrame;
                        int token;
                        if (frameIndex < 0) {
                            token = 0;
                        } else {
                            token = GameView.slotTokens[frameIndex];
                        }
                        if (token != 1 && token != 11) {
                            GameView.moveLimit = 5;
                            this.blackCastleSide = GameView.slotTokens[frameIndex];
                        } else {
                            this.layoutResults();
                            GameView.moveLimit = 16;
                        }
                    }
                    // On completion the held token is written into savedIndex, the slot it left is
                    // set to -1, and aiMoveFrame follows the token to its new slot.
                    if (GameView.moveCounter == GameView.moveLimit && GameView.moveCounter >= 1) {
                        final int savedIndex = GameView.savedIndex;
                        GameView.slotTokens[savedIndex] = this.blackCastleSide;
                        GameView.slotTokens[GameView.aiMoveFrame] = -1;
                        GameView.aiMoveFrame = savedIndex;
                        GameView.moveCounter = 0;
                        this.applyMove();
                        // A finished move with more than one combo starts a delay that counts up
                        // to initStageLayout's result. Otherwise the turn is settled at once.
                        if (usedMoves() == 0 && GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                            if (GameView.comboCount > 1) {
                                GameView.delayTimer = 1;
                                GameView.delayTarget = this.initStageLayout();
                            } else {
                                clearMatches();
                                GameView.resultCode = 0;
                                this.prepareTurnText();
                                GameView.comboCount = 0;
                                this.syncBoard();
                            }
                        }
                    }
                    // The counter stops once it reaches the limit, and the completion check above
                    // runs before this increment. With a limit of 5, a move seen as 1 on one frame
                    // completes four frames later.
                    if (GameView.moveCounter >= 1 && GameView.moveCounter < GameView.moveLimit) {
                        ++GameView.moveCounter;
                    }
                    // This fires once per combo because isAnimating is still true while delayTimer
                    // stays at its target. Setting blockTimer to the combo count holds off the
                    // assist, timeout and win checks below, which all need blockTimer == 0.
                    if (GameView.delayTimer > 0 && GameView.delayTimer == GameView.delayTarget && GameView.moveCounter == 0
                            && !this.isAnimating) {
                        comboTimer = 0;
                        blockTimer = GameView.comboCount;
                        comboLevel = 0;
                        clearMatches();
                        if (GameView.comboCount > 1) {
                            GameView.rollTimer = 5;
                            GameView.rollKind = this.randomIndex(2);
                            if (GameView.rollKind == 0) {
                                GameView.rollKind = 0;
                            } else {
                                // rollKind is 0 or 1 at random. A 1 is replaced by the kind of the
                                // active side's slot.
                                GameView.rollKind = GameView.kindTable[GameView.cursorSlots[GameView.activeSide] - 52];
                            }
                            this.board.title = null;
                            if (GameView.activeSide == 0) {
                                setCell(GameView.cursorSlots[0] - 52, 2);
                                setCell(GameView.cursorSlots[1] - 52, this.randomIndex(2));
                            } else {
                                setCell(GameView.cursorSlots[1] - 52, 2);
                                setCell(GameView.cursorSlots[0] - 52, this.randomIndex(2));
                            }
                            // rollTimer was just set to 5, so this reads pickTable[15 + rollKind].
                            // The label index is a random value below that entry plus rollKind * 5
                            // + 75, for example 75..79 when rollKind is 0 and the entry is 5. The
                            // result must stay below 90, the size of menuLabels3.
                            this.board.title = GameRenderer.menuLabels3[this.randomIndex(GameView.pickTable[GameView.rollTimer * 3
                                    + GameView.rollKind]) + (GameView.rollKind * 5 + 75)];
                            GameRenderer.spriteBatch.recycle();
                            GameRenderer.spriteBatch.showText(this.board.title, boardBounds[GameView.activeSide], 50, boardPixelWidth,
                                    boardPixelHeight, animationDuration, (GameView.activeSide != 0) ? 544 : 528);
                            GameRenderer.spriteBatch.pauseCounter = 2;
                            GameRenderer.spriteBatch.pauseLength = 2;
                            GameRenderer.spriteBatch.setColorScheme(4);
                            GameRenderer.spriteBatch.state = 6;
                        }
                        // pauseTimer drops to 29 on this same frame, so the reset below lands 30
                        // frames after the combo frame.
                        this.isAnimating = true;
                        this.pauseTimer = 30;
                    }
                    int running;
                    if (this.pauseTimer > 0) {
                        --this.pauseTimer;
                        running = 1;
                    } else {
                        running = 0;
                    }
                    if (running == 0 && this.isAnimating) {
                        this.isAnimating = false;
                        GameView.delayTimer = 0;
                        GameView.moveCounter = 0;
                        GameView.resultCode = 0;
                        GameView.comboCount = 0;
                        this.syncBoard();
                    }
                    if (GameView.delayTimer >= 1 && GameView.delayTimer < GameView.delayTarget) {
                        ++GameView.delayTimer;
                    }
                    if (GameView.timeLeft <= 0 && blockTimer == 0) {
                        this.pendingScore = 0;
                        GameView.lastSide = -1;
                        ++timeoutCount;
                        // The move to phase 5 waits until no move or delay is in progress.
                        if (GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                            ++this.bonusBase;
                            setCell(GameView.cursorSlots[1] - 52, 4);
                            GameView.aiMoveFrame = -1;
                            GameView.phase = 5;
                            this.layoutMenu2();
                        }
                    }
                    // waitTimers[0] running out gives the round to side 1, and waitTimers[1] gives
                    // it to side 0. animState2 tells a side's first round win (0 or 2) from a
                    // later one (1 or 3).
                    final int[] waitTimers = GameView.waitTimers;
                    if (waitTimers[0] <= 0 && blockTimer == 0) {
                        this.pendingScore = 0;
                        final int[] array2 = GameView.pieceTallies;
                        final int tally = array2[1];
                        if (tally == 0) {
                            this.animState2 = 2;
                        } else {
                            this.animState2 = 3;
                        }
                        waitTimers[0] = 0;
                        array2[1] = tally + 1;
                        GameRenderer.soundPlayer.playEffect(7);
                        GameView.lastSide = 1;
                        ++sideOneWins;
                        ++GameRenderer.checkFlag;
                        setCell(GameView.cursorSlots[1] - 52, 2);
                        this.countPieces(1);
                        if (GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                            GameView.aiMoveFrame = -1;
                            GameView.phase = 5;
                            this.layoutMenu2();
                        }
                    }
                    if (waitTimers[1] <= 0 && blockTimer == 0) {
                        this.pendingScore = 0;
                        GameView.capturedCounts[GameView.finishedCount] = 1;
                        final int[] array3 = GameView.pieceTallies;
                        final int tally = array3[0];
                        if (tally == 0) {
                            this.animState2 = 0;
                        } else {
                            this.animState2 = 1;
                        }
                        waitTimers[1] = 0;
                        array3[0] = tally + 1;
                        GameRenderer.soundPlayer.playEffect(5);
                        GameView.lastSide = 0;
                        ++sideZeroWins;
                        setCell(GameView.cursorSlots[1] - 52, 1);
                        this.countPieces(0);
                        if (GameView.delayTimer == 0 && GameView.moveCounter == 0) {
                            GameView.aiMoveFrame = -1;
                            GameView.phase = 5;
                            this.layoutMenu2();
                        }
                    }
                }
                // The round-end screen counts aiMoveFrame up from -1 only while no move or delay
                // is running. It moves on when the count passes 190, which takes 192 idle frames.
                if (GameView.phase == 5 && GameView.delayTimer == 0 && GameView.moveCounter == 0 && ++GameView.aiMoveFrame > 190) {
                    this.board.postResult(-2, 1, -1, 0, 0, GameView.scoreDelta[0], 1);
                    this.board.postResult(-2, 2, -1, 0, 0, GameView.scoreDelta[1], 1);
                    // The match ends once either side has two round wins. Otherwise a new drop
                    // starts in phase 3.
                    if (GameView.pieceTallies[0] >= 2 || GameView.pieceTallies[1] >= 2) {
                        this.bonusBase = 0;
                        if (GameView.modeFlag == 0) {
                            if (GameRenderer.checkFlag + sideZeroWins > 8) {
                                GameRenderer.checkFlag = 8;
                            } else {
                                GameRenderer.checkFlag += sideZeroWins;
                            }
                        }
                        if (GameView.scoreDelta[0] != 0) {
                            GameView.highScores[GameView.turnCount] = GameView.scoreDelta[0];
                            GameView.scoreDelta[0] = 0;
                        }
                        final int n12 = (GameView.pieceTallies[0] >= 2) ? 0 : 1;
                        GameRenderer.spriteBatch.recycle();
                        GameRenderer.spriteBatch.pauseCounter = 2;
                        GameRenderer.spriteBatch.pauseLength = 2;
                        GameRenderer.spriteBatch.setColorScheme(0);
                        GameRenderer.spriteBatch.state = 6;
                        final int n13 = Canvas.width - (Canvas.width >> 3);
                        final int n14 = Canvas.height >> 1;
                        // Each slot has two message ids, chosen at random: slot * 2 + 20 or one
                        // more. For example, slot 3 gives 26 or 27.
                        GameRenderer.spriteBatch.showMessage(this.randomIndex(2) + ((GameView.cursorSlots[n12] - 52) * 2 + 20),
                                Canvas.width - n13 >> 1, n14 + 52, n13, n14 - (Canvas.height >> 3) - 24, 2560);
                        setCell(GameView.cursorSlots[n12] - 52, 2);
                        SpriteCache.clearFrameCache();
                        SpriteCache.clearAllChars();
                        GameView.phase = 6;
                    } else {
                        this.replayTicks = 0;
                        GameView.phase = 3;
                    }
                    // A timeout sets lastSide to -1, so a timed-out round does not advance
                    // finishedCount. finishedCount indexes capturedCounts, which has three
                    // entries.
                    if (GameView.lastSide != -1) {
                        ++GameView.finishedCount;
                    }
                    flashFlags[0] = (flashFlags[1] = 0);
                    this.resetGame();
                    this.game.refresh();
                }
            }
        } else if (this.choice == 55) {
            this.game.refresh();
            this.counter = (this.counter2 = (this.actionCounter = 0));
            this.choice = 1000;
        } else if (this.choice == 90) {
            if (!Painter.isRunning()) {
                this.choice = 100;
            }
        } else if (this.choice == 1000) {
            // counter holds the sub-step. 0 builds the screen, 10 waits for key 10 on the guide,
            // and 15 waits for key 10 to restart.
            if (this.counter == 0) {
                this.timeLeftOffset = GameView.cursorSlots[0] - 52 + 1;
                this.cursorStep = 0;
                this.slideLeft = 0;
                this.slideRight = 0;
                if (this.guideIndex != -1 && GameView.modeFlag == 0) {
                    final int[] buttons = new int[9];
                    buttons[0] = 10;
                    BatchRenderer.setButtons(buttons);
                    final int[] xs = new int[10];
                    final int[] ys = new int[10];
                    final int[] widths = new int[10];
                    final int[] heights = new int[10];
                    // Rect 0 is zero-sized at the canvas offset. Rect 1 is a 70x30 button at x
                    // 410, y = top + 290.
                    xs[0] = -Canvas.offsetX;
                    ys[0] = Canvas.offsetY;
                    heights[0] = 0;
                    widths[0] = 0;
                    xs[1] = 410;
                    ys[1] = Canvas.top + 320 - 60 + 30;
                    widths[1] = 70;
                    heights[1] = 30;
                    Canvas.setRects(xs, ys, widths, heights);
                    BatchRenderer.setTouchAreas(Canvas.rectX, Canvas.rectY, Canvas.rectW, Canvas.rectH);
                    this.counter = 10;
                } else {
                    this.layoutMenu2();
                    this.counter = 15;
                }
            } else if (this.counter == 10) {
                if (keyInput.isKeyPressed(10)) {
                    this.layoutMenu2();
                    this.counter = 15;
                }
            } else if (this.counter == 15) {
                if (keyInput.isKeyPressed(10)) {
                    // counter is reset before restarting so that the next result screen builds
                    // again from step 0.
                    this.counter = 0;
                    this.setScreen(difficulty2, true);
                    this.resetGame2();
                }
            }
        } else if (this.choice == 9999) {
            // On finishing, track 9 starts and play restarts from choice 0 and phase 0.
            if (this.updateStateMachine()) {
                GameRenderer.soundPlayer.play(9, true, false);
                this.setScreen(difficulty2, true);
                this.resetGame2();
                GameView.phase = 0;
                this.choice = 0;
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
        BatchRenderer.setButtons(buttons);
        final int[] xs = new int[10];
        final int[] ys = new int[10];
        final int[] widths = new int[10];
        final int[] heights = new int[10];
        xs[0] = -Canvas.offsetX;
        ys[0] = Canvas.offsetY;
        heights[0] = 0;
        widths[0] = 0;
        final int halfWidth = Canvas.width >> 1;
        xs[1] = Canvas.left + halfWidth;
        final int halfHeight = Canvas.height >> 1;
        ys[1] = Canvas.top + halfHeight;
        widths[1] = halfWidth;
        heights[1] = halfHeight;
        Canvas.setRects(xs, ys, widths, heights);
        BatchRenderer.setTouchAreas(Canvas.rectX, Canvas.rectY, Canvas.rectW, Canvas.rectH);
    }
}
