package game.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;
import engine.FrameTimer;
import engine.Painter;
import engine.Screen;
import engine.SoundPlayer;
import engine.TouchInput;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
   public static int screenWidth;
   public static int screenHeight;
   public static boolean debugMode = false;
   public static SoundPlayer soundPlayer = new SoundPlayer();
   public static TouchInput keyInput = new TouchInput();
   public static Screen screen = new Screen();
   public static FrameTimer frameTimer = new FrameTimer();
   public static SpriteCache spriteCache = new SpriteCache();
   public static MessageBox messageBox = new MessageBox();
   /**
    * Static fields initialise in textual order, so screen is already built when it is handed to
    * Painter here; moving this line above screen would pass null.
    */
   public static Painter painter = new Painter(GameRenderer.screen);
   public static int titleScreen = 1;
   public static int gameScreen = 8;
   public static byte showProgress = 0;
   public static int selectedItem = 0;
   public int frameCount;
   public GameHelper game;
   public ProgressDialog progressDialog;
   public ShanghaiChessLite activity;
   public int state = 1;
   public boolean started = false;
   public byte difficulty = 3;
   public int selectedCell = -1;
   public int tickCount = 0;
   public boolean dirty = false;
   public int cursorCol = 0;
   public int cursorRow = 0;
   public int lastTouchX = 0;
   public int lastTouchY = 0;
   public float[] scale = {1.0F, 1.0F};
   public int dragOrigin = 0;
   public int dragStart = 0;
   public int dragDelta = 0;
   public int dragPosition = 0;
   public int dragState = 0;
   public float zoom = 1.0F;
   public int offsetX = 0;
   public int offsetY = 0;
   public Random random = new Random();
   public int waitFrames = 0;
   public byte[] unlockFlags = {1, 0, 3, 0, 0};
   public GameView board = new GameView();
   public boolean soundEnabled = true;
   public int bookHits = 0;
   public int lastKey;
   public MenuController menu;
   public boolean inMainMenu;
   public int scene;
   public int hintCount;
   public byte[] boardCells;
   public byte[] cellFlags;
   public short[] cellCounts;
   public int selectedRow;
   public int selectedColumn;
   public byte cursorMode;
   public float buttonScale;
   public int pressedButton;
   public int startPressed;
   public int highlightedItem;
   public boolean itemConfirmed;
   public boolean buttonPressed;
   public float itemPressTimer;
   public int dialogChoice;
   public boolean dialogAnswered;
   public int dragDistance;
   public byte[] slotPieces;
   public byte[] moveBuffer;
   public byte swipeFrame;
   public byte swipeDirection;
   public int pressTimer;
   public int centerScore;
   public int turnTimer;
   public byte[] capturedPieces;
   public byte captureFlag;
   public byte[] pieceCounts;
   public int moveFrom;
   public int moveTo;
   public byte moveFlag;
   public byte[] fileOrder;
   public byte animState;
   public byte opponentPiece;
   public int animFrame;
   public int focusPiece;
   public int[] columnCenters;
   public int[] playerOrder;

   /**
    * Runs one frame of input handling for the current scene. Scenes 0 and 99 do nothing, and most
    * actions are delayed by a few frames after a press.
    */
   public final void updateScene() {
      int currentScene = this.scene;
      if (currentScene == 99) {
         return;
      }
      if (currentScene != 0) {
         if (currentScene == 30) {
            int[] ids = new int[9];
            ids[0] = 10;
            ids[1] = 16;
            TouchInput.setButtonIds(ids);
            int[] xs = new int[10];
            int[] ys = new int[10];
            int[] widths = new int[10];
            int[] heights = new int[10];
            // Slot 0 is parked off-screen with zero size, so it can never be hit.
            xs[0] = -Screen.marginX;
            ys[0] = Screen.marginY;
            heights[0] = 0;
            widths[0] = 0;
            if (selectedItem == 99) {
               int left = Screen.left;
               xs[1] = (screenWidth >> 1) + left;
               int top = Screen.top;
               ys[1] = top + 0 + 95;
               widths[1] = 86;
               heights[1] = 95;
               xs[2] = left + 10 + 86;
               ys[2] = top + 100 + 95;
               widths[2] = 86;
               heights[2] = 95;
            } else {
               if (GameView.pieceIds[0] == 0) {
                  xs[1] = Screen.left + 50 + 86;
                  ys[1] = Screen.top + 0 + 95;
                  widths[1] = 86;
                  heights[1] = 95;
               } else {
                  xs[1] = Screen.left + 360;
                  ys[1] = Screen.top + 0 + 95;
                  widths[1] = 86;
                  heights[1] = 95;
               }
               xs[2] = Screen.left + 190 + 86;
               ys[2] = Screen.top + 100 + 25;
               widths[2] = 86;
               heights[2] = 25;
            }

            Screen.scaleRects(xs, ys, widths, heights);
            int[] buttonX = Screen.buttonX;
            int[] buttonY = Screen.buttonY;
            int[] buttonW = Screen.buttonW;
            int[] buttonH = Screen.buttonH;
            TouchInput.setButtonRects(buttonX, buttonY, buttonW, buttonH);

            int timer = this.pressTimer;
            // The press at the bottom of this scene sets pressTimer to 1, and each later frame
            // adds one, so the action runs on the third frame after the press, when the value
            // reaches 4.
            if (timer > 0 && (this.pressTimer = timer + 1) > 3) {
               this.pressTimer = 0;
               soundPlayer.playSound(19);
               byte piece = this.slotPieces[0];
               int locked;
               // Piece 8 is blocked while unlockFlags[3] is 0, and piece 11 while unlockFlags[4]
               // is 0. The second check overrides the first, and with the starting flags both
               // pieces begin blocked.
               if (piece == 8 && this.unlockFlags[3] == 0) {
                  locked = 1;
               } else {
                  locked = 0;
               }
               if (piece == 11 && this.unlockFlags[4] == 0) {
                  locked = 2;
               }

               if (selectedItem == 0 && locked == 0) {
                  GameView.selectedIndex = piece;
                  // Piece ids are the piece's order value shifted so that order 1 maps to id 52.
                  // For example, order 3 gives id 54, and subtracting 52 later gives back the
                  // zero-based index 2.
                  GameView.pieceIds[0] = GameView.pieceOrder[piece] - 1 + 52;
                  this.opponentPiece = (byte) (this.randomIndex(2) + 56);
                  this.scene = 31;
                  int[] nextIds = new int[9];
                  nextIds[0] = 12;
                  nextIds[1] = 8;
                  TouchInput.setButtonIds(nextIds);
                  int[] nextXs = new int[10];
                  int[] nextYs = new int[10];
                  int[] nextWidths = new int[10];
                  int[] nextHeights = new int[10];
                  nextXs[0] = -Screen.marginX;
                  nextYs[0] = Screen.marginY;
                  nextHeights[0] = 0;
                  nextWidths[0] = 0;
                  // The single active button covers the lower-right quarter. With width 480 it
                  // starts at left + 240 and is 240 wide.
                  int halfWidth = Screen.width >> 1;
                  nextXs[1] = Screen.left + halfWidth;
                  int halfHeight = Screen.height >> 1;
                  nextYs[1] = Screen.top + halfHeight;
                  nextWidths[1] = halfWidth;
                  nextHeights[1] = halfHeight;
                  Screen.scaleRects(nextXs, nextYs, nextWidths, nextHeights);
                  TouchInput.setButtonRects(buttonX, buttonY, buttonW, buttonH);
               }

               if (selectedItem == 1 && locked == 0) {
                  int[] pieceIds = GameView.pieceIds;
                  int first = pieceIds[0];
                  if (first != 0) {
                     byte chosen = this.slotPieces[0];
                     int order = GameView.pieceOrder[chosen];
                     // Picking the piece that already sits in slot 0 only reassigns slot 0 and
                     // stays in scene 30. Any other piece becomes the opponent in slot 1 and moves
                     // on to scene 33.
                     if (first != order - 1 + 52) {
                        GameView.selectedIndex = chosen;
                        pieceIds[1] = order - 1 + 52;
                        this.opponentPiece = (byte) (this.randomIndex(2) + 56);
                        this.scene = 33;
                     } else {
                        GameView.selectedIndex = this.slotPieces[0];
                        pieceIds[0] = GameView.pieceOrder[GameView.selectedIndex] - 1 + 52;
                        this.scene = 30;
                     }
                  } else {
                     GameView.selectedIndex = this.slotPieces[0];
                     pieceIds[0] = GameView.pieceOrder[GameView.selectedIndex] - 1 + 52;
                     this.scene = 30;
                  }
               }
            }

            // A new swipe is read only while no swipe is running, so an animating swipe cannot be
            // restarted mid-way.
            if (this.swipeDirection == 0) {
               int height = screenHeight;
               int width = screenWidth;
               int touchX = TouchInput.touchX;
               int touchY = TouchInput.touchY;
               // only touches in the lower half of the screen start a swipe
               if (touchX >= 0 && touchY >= height >> 1 && touchX < width && touchY < height) {
                  int position = this.dragPosition;
                  // dragDistance is taken only while dragState is 0, measured from the previous
                  // dragStart, which then moves to the current position.
                  if (position > 0 && this.dragState == 0) {
                     this.dragDistance = this.dragStart - position;
                     this.dragStart = position;
                  }
                  if (this.dragStart > 0 && this.dragState > 0) {
                     int step = this.dragDistance % Screen.width;
                     this.swipeDirection = 0;
                     int delta = this.dragDelta;
                     int direction;
                     // A positive drag delta maps to -1 and a negative one to 1. Both need a size
                     // of at least 2 and must differ from dragPosition. For example, dragDelta 5
                     // with dragPosition 40 gives -1, which becomes swipeDirection 1 starting at
                     // frame 0.
                     if (delta != 0) {
                        if (delta > 0) {
                           if (Math.abs(delta) >= 2 && this.dragDelta != this.dragPosition) {
                              direction = -1;
                           } else {
                              direction = 0;
                           }
                        } else if (Math.abs(delta) >= 2 && this.dragDelta != this.dragPosition) {
                           direction = 1;
                        } else {
                           direction = 0;
                        }
                     } else {
                        direction = 0;
                     }
                     if (direction == 1) {
                        this.swipeDirection = 2;
                        this.swipeFrame = 3;
                     } else if (direction == -1) {
                        this.swipeDirection = 1;
                        this.swipeFrame = 0;
                     }
                  }
               }
            }

            if (!keyInput.isPressed(10) && !keyInput.isPressed(16)) {
               return;
            }
            // This runs after the countdown check, so a press seen again on a later frame puts the
            // timer back to 1 and restarts the three-frame wait.
            this.pressTimer = 1;
            return;
         }

         if (currentScene == 35) {
            if (selectedItem == 0) {
               int[] pieceIds = GameView.pieceIds;
               int first = pieceIds[0] = GameView.pieceOrder[GameView.selectedIndex] - 1 + 52;
               // The opponent comes from pairTable, with the row given by the player's piece index
               // and the column by the current round.
               pieceIds[1] = GameView.pairTable[first - 52][GameView.round] - 1 + 52;
               messageBox.reset();
               messageBox.pauseCounter = 2;
               messageBox.pauseLength = 2;
               messageBox.setColorScheme(0);
               messageBox.state = 6;
               int round = GameView.round;
               int width = Screen.width;
               // The text box is the screen width less an eighth, centred because the shift binds
               // looser than the minus. With width 480 and height 800 this gives x 30, width 420,
               // y 452 and height 400 - 100 - 48 = 252.
               int boxWidth = width - (width >> 3);
               int boxHeight = Screen.height >> 1;
               String label = MessageBox.labelFor(pieceIds[0] - 52 + 1);
               messageBox.showText(GameView.extractBetween(round, label), Screen.width - boxWidth >> 1, boxHeight + 52, boxWidth, boxHeight - (Screen.height >> 3) - 48, 0L, 528);
               int index = pieceIds[0] - 52;
               // The player's piece starts with the count for this round and piece, while the
               // opponent's piece always starts at 9.
               setCellCount(index, GameView.countTable[GameView.round][index]);
               setCellCount(pieceIds[1] - 52, 9);
               GameView.moves = 0;
               this.scene = 80;
               GameView.turnMode = 1;
               this.waitFrames = 10;
            }

            if (selectedItem == 1) {
               int[] pieceIds = GameView.pieceIds;
               // Nothing happens until a first piece is chosen, because pieceIds[0] stays 0 until
               // then.
               if (pieceIds[0] != 0) {
                  pieceIds[1] = GameView.pieceOrder[GameView.selectedIndex] - 1 + 52;
                  this.resetGame();
                  int index = pieceIds[0] - 52;
                  setCellCount(index, GameView.countTable[GameView.round][index]);
                  setCellCount(pieceIds[1] - 52, 9);
                  GameView.moves = 0;
                  this.scene = 80;
                  GameView.turnMode = 1;
                  this.waitFrames = 10;
               }
            }
            return;
         }

         if (currentScene == 40) {
            if (keyInput.isPressed(10)) {
               soundPlayer.playSound(16);
               this.startPressed = 1;
            }
            // The countdown only resets here and does not change the scene.
            if (this.startPressed > 0 && ++this.pressTimer > 3) {
               this.pressTimer = 0;
               return;
            }
         } else if (currentScene == 50) {
            if (keyInput.isPressed(8)) {
               soundPlayer.playSound(16);
               this.pressedButton = 1;
               this.buttonPressed = true;
            }
            // buttonScale grows by 0.1 each frame from 1.0 and the action waits until it passes
            // 1.3. Because this is a float comparison, the exact frame count depends on rounding.
            if (this.buttonPressed && (this.buttonScale += 0.1F) > 1.3F) {
               this.buttonScale = 1.0F;
               // A value of 0 frees every texture and sprite and stays in scene 50. Any other
               // value returns to the title screen.
               if (this.pressedButton == 0) {
                  SpriteCache.releaseTextures();
                  SpriteCache.releaseSprites();
                  System.gc();
                  this.pressedButton = -1;
                  this.scene = 50;
                  this.buttonPressed = false;
               } else {
                  setScreen(titleScreen, true);
                  this.pressedButton = -1;
                  this.waitFrames = 10;
               }
            }
         } else {
            boolean confirmed;
            if (this.inMainMenu) {
               // The index of the matched id becomes selectedItem, so id 12 is item 0 and id 16 is
               // item 6. The first press on an item only highlights it, and a second press on the
               // same item confirms it.
               int[] buttons = {12, 10, 7, 17, 14, 8, 16};
               for (int item = 0; item < 7; item++) {
                  if (keyInput.isPressed(buttons[item])) {
                     selectedItem = item;
                     if (this.highlightedItem != item) {
                        soundPlayer.playSound(14);
                        this.highlightedItem = item;
                     } else {
                        soundPlayer.playSound(15);
                        this.itemConfirmed = true;
                     }
                     break;
                  }
               }
               // Confirmation takes effect only after itemPressTimer passes 1.3. The handlers
               // below set it back to 1.0 so the next press starts fresh.
               confirmed = this.itemConfirmed && (this.itemPressTimer += 0.1F) > 1.3F;
            } else {
               if (currentScene == 70) {
                  return;
               }
               if (currentScene == 99) {
                  return;
               }
               // menuMode 2 is a two-choice dialog. Button 9 picks 1 and button 8 picks 0, and if
               // both are seen in one frame, 8 wins because it is checked last.
               if (GameView.menuMode != 2) {
                  int[] buttons = {8, 9, 10, 11, 12, 13, 14};
                  for (int item = 0; item < 7; item++) {
                     if (keyInput.isPressed(buttons[item])) {
                        selectedItem = item;
                        if (this.highlightedItem != item) {
                           soundPlayer.playSound(17);
                           this.highlightedItem = item;
                        } else {
                           soundPlayer.playSound(16);
                           this.itemConfirmed = true;
                        }
                        break;
                     }
                  }
                  confirmed = this.itemConfirmed && (this.itemPressTimer += 0.1F) > 1.3F;
               } else {
                  if (keyInput.isPressed(9)) {
                     soundPlayer.playSound(15);
                     this.dialogChoice = 1;
                     this.dialogAnswered = true;
                  }
                  if (keyInput.isPressed(8)) {
                     soundPlayer.playSound(15);
                     this.dialogAnswered = true;
                     this.dialogChoice = 0;
                  }
                  // The dialog answer uses the same frame countdown on pressTimer as scene 30 and
                  // fires once it exceeds 3.
                  confirmed = this.dialogAnswered && ++this.pressTimer > 3;
               }
            }

            if (confirmed) {
               if (this.inMainMenu) {
                  // Main-menu actions are ignored once a scene above 20 has started, so a late
                  // confirmation cannot restart a game already in progress.
                  if (this.scene > 20) {
                     return;
                  }
                  int item = selectedItem;
                  if (item == 0) {
                     this.setInGame(1);
                     SpriteCache.releaseSprites();
                     SpriteCache.releaseTextures();
                     GameView.gameMode = 0;
                     GameView.coins = 0;
                     GameView.stage = 0;
                     GameView.moves = 0;
                     this.clearCandidates();
                     for (int i = 0; i < 14; i++) {
                        GameView.pieceOrder[i] = GameView.defaultPieceOrder[i];
                     }
                     for (int i = 0; i < 10; i++) {
                        GameView.highScores[i] = 0;
                     }
                     GameView.round = 0;
                     int[] pieceIds = GameView.pieceIds;
                     pieceIds[0] = 0;
                     pieceIds[1] = 1;
                     GameView.replayMode = 0;
                     messageBox.reset();
                     messageBox.pauseCounter = 2;
                     messageBox.pauseLength = 2;
                     int width = Screen.width;
                     // widest multiple of 24 that leaves at least one column free
                     int boxWidth = (width / 24 - 1) * 24;
                     messageBox.start(16, width - boxWidth >> 1, 5, boxWidth, Screen.height, 1664);
                     FrameTimer.enabled = true;
                     // Current and last time both restart from startTime, so the first one-second
                     // interval counts from the moment this mode begins.
                     FrameTimer.currentTime = FrameTimer.lastTime = FrameTimer.startTime;
                     FrameTimer.interval = 1000;
                     messageBox.setColorScheme(6);
                     this.focusPiece = 56;
                     for (int i = 0; i < 2; i++) {
                        this.columnCenters[i] = Screen.width >> 1;
                     }
                     this.playerOrder[0] = 1;
                     this.playerOrder[1] = 2;
                     // All 14 cells start at 5. This matches the 14 entries copied into pieceOrder
                     // above.
                     for (int i = 0; i < 14; i++) {
                        setCellCount(i, 5);
                     }
                     // Each slot starts holding its own index, so slot i shows piece i.
                     for (int i = 0; i < this.slotPieces.length; i++) {
                        this.slotPieces[i] = (byte) i;
                     }
                     this.layoutSelection();
                     this.scene = 40;
                     soundPlayer.playMusic(4, true, false);
                     return;
                  }

                  if (item == 1) {
                     this.setInGame(1);
                     SpriteCache.releaseSprites();
                     SpriteCache.releaseTextures();
                     GameView.gameMode = 1;
                     GameView.coins = 0;
                     GameView.stage = 0;
                     GameView.moves = 0;
                     this.clearCandidates();
                     for (int i = 0; i < 14; i++) {
                        GameView.pieceOrder[i] = GameView.defaultPieceOrder[i];
                     }
                     GameView.round = 0;
                     GameView.pieceIds[0] = 0;
                     messageBox.padY = messageBox.padX = (short) 0;
                     for (int i = 0; i < 14; i++) {
                        setCellCount(i, 5);
                     }
                     for (int i = 0; i < this.slotPieces.length; i++) {
                        this.slotPieces[i] = (byte) i;
                     }
                     this.scene = 30;
                     this.waitFrames = 300;
                     soundPlayer.playMusic(4, true, false);
                     return;
                  }

                  if (item == 2) {
                     GameView.gameMode = 0;
                     GameView.replayMode = 1;
                     for (int i = 0; i < 10; i++) {
                        GameView.highScores[i] = 0;
                     }
                     this.board.loadSettings();
                     // With showProgress at 0 the match starts at once. Otherwise the item is
                     // re-armed so it can be confirmed again later.
                     if (showProgress == 0) {
                        int[] pieceIds = GameView.pieceIds;
                        int first = pieceIds[0] = GameView.pieceOrder[GameView.selectedIndex] - 1 + 52;
                        pieceIds[1] = GameView.pairTable[first - 52][GameView.round] - 1 + 52;
                        int[] scores = GameView.scores;
                        scores[0] = 0;
                        scores[1] = 0;
                        for (int i = 0; i < 14; i++) {
                           // Replay starts every cell at 9, unlike the count of 5 used in a new
                           // game.
                           setCellCount(i, 9);
                        }
                        this.resetGame();
                        GameView.turnMode = 2;
                        this.turnTimer = 0;
                        this.pressTimer = 0;
                        this.scene = 80;
                        this.waitFrames = 10;
                     } else {
                        this.frameCount = 10;
                        if (this.scene != 99) {
                           this.itemConfirmed = false;
                           this.itemPressTimer = 1.0F;
                        }
                     }
                     return;
                  }

                  if (item == 3) {
                     this.initVolume();
                     this.scene = 70;
                     return;
                  }

                  if (item == 4) {
                     this.buttonScale = 1.0F;
                     this.pressedButton = -1;
                     int[] ids = new int[]{10, 8, 0, 10, 0, 0, 0, 16};
                     TouchInput.setButtonIds(ids);
                     int[] xs = new int[10];
                     int[] ys = new int[10];
                     int[] widths = new int[10];
                     int[] heights = new int[10];
                     // Slots 0 and 8 both get the off-screen, zero-size rectangle.
                     int hiddenX = xs[0] = -Screen.marginX;
                     int hiddenY = ys[0] = Screen.marginY;
                     heights[0] = 0;
                     widths[0] = 0;
                     xs[8] = hiddenX;
                     ys[8] = hiddenY;
                     heights[8] = 0;
                     widths[8] = 0;
                     int left = Screen.left;
                     xs[1] = left + 0 + 22 + 60;
                     // The button row sits 22 units above the bottom edge, since -102 + 20 + 60 =
                     // -22. With screenHeight 800 that is top + 778, and the two buttons start at
                     // left + 82 and left + 467.
                     int rowY = ys[1] = Screen.top + screenHeight - 102 + 20 + 60;
                     widths[1] = 70;
                     heights[1] = 60;
                     xs[2] = left + 407 + 60;
                     ys[2] = rowY;
                     widths[2] = 70;
                     heights[2] = 60;
                     Screen.scaleRects(xs, ys, widths, heights);
                     TouchInput.setButtonRects(Screen.buttonX, Screen.buttonY, Screen.buttonW, Screen.buttonH);
                     this.scene = 50;
                     return;
                  }
               } else {
                  int item = selectedItem;
                  if (item == 0) {
                     setScreen(gameScreen, false);
                     this.setInGame(1);
                     return;
                  }

                  if (item == 5) {
                     setScreen(titleScreen, true);
                     this.setInGame(0);
                     this.resetBoard();
                     return;
                  }

                  if (item == 2) {
                     // The first confirmation opens the dialog. Once it is answered and the
                     // countdown passes 3, answer 0 clears options[0] and the board layout
                     // returns.
                     boolean answered = this.dialogAnswered;
                     if (!answered) {
                        this.pressTimer = 0;
                        this.itemConfirmed = false;
                        this.itemPressTimer = 1.0F;
                     }
                     if (GameView.menuMode != 2) {
                        this.layoutMenu();
                        GameView.menuMode = 2;
                     } else if (answered && this.pressTimer > 3) {
                        this.dialogAnswered = false;
                        this.pressTimer = 0;
                        if (this.dialogChoice == 0) {
                           GameView.options[0] = 0;
                        }
                        GameView.menuMode = 0;
                        this.layoutBoard();
                        setScreen(gameScreen, false);
                     }
                     return;
                  }

                  if (item == 4) {
                     this.initVolume();
                     this.scene = 70;
                     this.itemConfirmed = false;
                     this.itemPressTimer = 1.0F;
                     return;
                  }

                  if (item == 3) {
                     this.layoutHud();
                     this.scene = 999;
                     this.layoutSelection();
                     this.itemConfirmed = false;
                     this.itemPressTimer = 1.0F;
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
                     this.itemPressTimer = 1.0F;
                     this.itemConfirmed = false;
                  }
               }
            }
         }
      }
   }
}
