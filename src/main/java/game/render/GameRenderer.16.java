package game.render;

import android.opengl.GLSurfaceView;
import engine.Bitmap;
import engine.Canvas;
import engine.Painter;
import engine.SoundPlayer;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
   public static int screenWidth;
   public static int screenHeight;
   public static int hitChance;
   public static boolean paused2 = false;
   public static SoundPlayer soundPlayer = new SoundPlayer();
   public static Canvas canvas = new Canvas();
   public static ImageCache imageBank = new ImageCache();
   public static Painter painter = new Painter(GameRenderer.canvas);
   public static int[] cursorPos = new int[]{0, 0};
   public static byte showProgress = 0;
   public static int frameCounter = 0;
   public int frameCount;
   public GameHelper game;
   public int state = 1;
   public FrameCallback handler = new FrameCallback(this);
   public boolean paused3 = false;
   public byte difficulty = 3;
   public int selectedCell = -1;
   public boolean dirty = false;
   public int tickCount = 0;
   public int animStep = 0;
   public int animFrame2 = 0;
   public int cursorRow = 0;
   public int moveCount2 = 0;
   public int animDelay = 0;
   public float scale2 = 1.0F;
   public Random random = new Random();
   public int choice = 0;
   public byte[] pieceCounts = new byte[]{(byte)1, (byte)0, (byte)3, (byte)0, (byte)0};
   public BoardState board = new BoardState();
   public boolean paused = false;
   public boolean visible = true;
   public boolean finished = false;
   public int[] directions = new int[]{-1, 1, 0, 0};
   public final byte[] offsetX = new byte[]{(byte)-6, (byte)-4, (byte)-3, (byte)-1, (byte)1, (byte)3, (byte)6, (byte)9, (byte)-12, (byte)-9, (byte)-8, (byte)-4, (byte)5, (byte)8, (byte)11, (byte)16, (byte)-20, (byte)-15, (byte)-12, (byte)-6, (byte)4, (byte)10, (byte)15, (byte)21, (byte)-29, (byte)-23, (byte)-17, (byte)-6, (byte)3, (byte)13, (byte)23, (byte)31};
   public final byte[] offsetY = new byte[]{(byte)-4, (byte)-4, (byte)-4, (byte)-4, (byte)-4, (byte)-4, (byte)-4, (byte)-4, (byte)2, (byte)2, (byte)2, (byte)2, (byte)2, (byte)2, (byte)2, (byte)2, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)6, (byte)6, (byte)6, (byte)6, (byte)6, (byte)6, (byte)6, (byte)6};
   public int menuMode;
   public int menuStep;
   public final short[] board2;
   public short[] cellCounts;
   public boolean inCheck;
   public float alpha2;
   public int bestScore2;
   public int actionCounter;
   public byte[] candidateMoves2;
   public byte[] flagsR;
   public byte[] candidateList2;
   public byte[] capturedCounts;
   public byte[] candidateCells;
   public int bestFrom;
   public byte endCheckMode;
   public byte[] animFrames;
   public int lastFrom;
   public int lastTo;
   public int highlightColor;
   public int highlightValue;
   public byte highlightTimer;
   public byte animIndex;
   public byte[] blocked;
   public final byte[] offsetsX2;
   public final byte[] offsetsY;
   public byte offsetIndex;
   public byte aiMode;
   public byte aiSide;
   public byte boardSize;
   public short effectTimer;
   public int captureCount;
   public byte dragFrom;
   public int boardOffset;
   public int boardOffsetY;
   public int mapId;
   public int[] offsetsX;
   public int[] levelOrder;
   public final int[] itemIds;

   public final void drawStageBanners() {
      // This runs only while selectedIndex is above 32. captureCount acts as the frame clock and
      // gains 2 per call.
      if (BoardState.selectedIndex > 32) {
         int stripWidth;
         if (this.captureCount >= 0 && this.captureCount <= 6) {
            Bitmap strip = imageBank.loadImage(67);
            stripWidth = strip.width();
            // The strip opens out from the middle as captureCount grows
            int openHeight = (this.captureCount << 2) + 4;
            // Shift binds looser than minus, so this is (height - openHeight) / 2. With height 320
            // and captureCount 6 the strip is 28 rows tall and top is 146.
            int top = Canvas.height - openHeight >> 1;
            int halfHeight = openHeight >> 1;

            // The top half comes from the strip's top rows and the bottom half from its bottom
            // rows. Both halves are drawn in 4 columns, each stripWidth wide.
            for(int column = 0; column < 4; ++column) {
               canvas.drawRegion(strip, 0, 0, stripWidth, halfHeight, column * stripWidth, top);
               canvas.drawRegion(strip, 0, strip.height() - halfHeight, stripWidth, halfHeight, column * stripWidth, top + halfHeight);
            }
         } else {
            Bitmap strip = imageBank.loadImage(67);
            stripWidth = strip.width();
            int stripHeight = strip.height();
            int top = Canvas.height - stripHeight >> 1;

            for(int column = 0; column < 4; ++column) {
               canvas.drawRegion(strip, 0, 0, stripWidth, stripHeight, column * stripWidth, top);
            }
         }

         // Level is capped at 2, so frame progressDigit + 2 is at most 4, the last frame of the
         // five-frame sheets (width / 5).
         int progressDigit = BoardState.level > 2 ? 2 : BoardState.level;
         int digitWidth;
         int digitHeight;
         int digitX;
         int digitY;
         Bitmap digit;
         // The windows add one glyph every 4 ticks, at 2/6, 3/6 and 4/6 of the width. From 19 to
         // 50 all three glyphs are drawn from image 85.
         if (this.captureCount > 6 && this.captureCount <= 10) {
            digit = imageBank.loadImage(86);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = (Canvas.width / 6 << 1) - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, 0, digitWidth, digitHeight, digitX, digitY);
         }

         if (this.captureCount > 10 && this.captureCount <= 14) {
            digit = imageBank.loadImage(85);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = (Canvas.width / 6 << 1) - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, 0, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(86);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = Canvas.width / 6 * 3 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, progressDigit + 2, digitWidth, digitHeight, digitX, digitY);
         }

         if (this.captureCount > 14 && this.captureCount <= 18) {
            digit = imageBank.loadImage(85);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = (Canvas.width / 6 << 1) - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, 0, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(86);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = Canvas.width / 6 * 3 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, progressDigit + 2, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(86);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = Canvas.width / 6 * 4 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, 1, digitWidth, digitHeight, digitX, digitY);
         }

         if (this.captureCount > 18 && this.captureCount <= 50) {
            digit = imageBank.loadImage(85);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = Canvas.width / 6 * 2 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, 0, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(85);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = Canvas.width / 6 * 3 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, progressDigit + 2, digitWidth, digitHeight, digitX, digitY);
            digit = imageBank.loadImage(85);
            digitWidth = digit.width() / 5;
            digitHeight = digit.height();
            digitX = Canvas.width / 6 * 4 - (digitWidth >> 1);
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawClip(digit, 1, digitWidth, digitHeight, digitX, digitY);
         }

         // Values 75 and 100 fall in no window, so no centred image is drawn for them.
         if (this.captureCount > 50 && this.captureCount < 75) {
            digit = imageBank.loadImage(77);
            digitWidth = digit.width();
            digitHeight = digit.height();
            digitX = Canvas.width - digitWidth >> 1;
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawRegion(digit, 0, 0, digitWidth, digitHeight, digitX, digitY);
         }

         if (this.captureCount > 75 && this.captureCount < 100) {
            digit = imageBank.loadImage(78);
            digitWidth = digit.width();
            digitHeight = digit.height();
            digitX = Canvas.width - digitWidth >> 1;
            digitY = Canvas.height - digitHeight >> 1;
            canvas.drawRegion(digit, 0, 0, digitWidth, digitHeight, digitX, digitY);
         }

         this.captureCount += 2;
         advanceStage(BoardState.cellPos[1] - 52, 6);
      }
   }

   public final void advanceTurn() {
      final int[] pos = cursorPos;
      // Both cursorPos slots are raised before the action is known. Each branch that only selects
      // or deselects a piece subtracts them back, so only the deal and move branches leave them
      // raised.
      int cursorX = pos[0] + 1;
      pos[0] = cursorX;
      int cursorY = pos[1] + 1;
      pos[1] = cursorY;
      if (BoardState.turnPhase == 0) {
         final int[] pieces = BoardState.pieces;
         final int focus = BoardState.focusIndex;
         final int hover = pieces[focus];
         // Piece 17 is dealt on touch, not selected. Values 0 to 6 and 10 to 16 are the two sides'
         // pieces, and -1 marks an empty cell.
         if (hover == 17) {
            soundPlayer.play(18);
            BoardState.cooldown = 50;
            final int column = BoardState.cellPos[1] - 52;
            // The row is chosen by totalScore (12 rows each) and by cellPos[1] less 52.
            // levelOffset picks a pair per level: level 1 reads index 9 as the hit chance and
            // index 10 as the threshold.
            final int[] grid = BoardState.gridA[BoardState.totalScore * 12 + column];
            final int levelOffset = BoardState.level << 1;
            GameRenderer.hitChance = grid[levelOffset + 7];
            final int threshold = grid[levelOffset + 8];
            // cursorPos also serves as a per-side counter indexed by turnSide, so turnSide must be
            // 0 or 1. The counter resets to 0 once it reaches the level's threshold.
            final int[] counters = cursorPos;
            final int side = BoardState.turnSide;
            int selected;
            if (counters[side] >= threshold) {
               counters[side] = 0;
               if (this.randomIndex(100) < GameRenderer.hitChance) {
                  selected = this.shuffleDeal();
               } else {
                  selected = this.shuffleDeal();
               }
            } else {
               selected = this.shuffleDeal();
            }

            // A playerSide of -1 means no side is assigned yet. The first dealt piece fixes it to
            // the range that piece falls in; a piece from 7 to 9 leaves it unset.
            if (BoardState.playerSide == -1) {
               if (selected >= 0 && selected <= 6) {
                  BoardState.playerSide = 0;
               }

               if (selected >= 10 && selected <= 16) {
                  BoardState.playerSide = 1;
               }
            } else {
               this.drawTurn(selected);
            }

            this.highlightTimer = 5;
            this.lastFrom = -1;
            final int target = BoardState.focusIndex;
            this.lastTo = target;
            this.highlightColor = -1;
            this.highlightValue = -1;
            pieces[target] = selected;
            BoardState.selectedIndex = target;
            this.update();
         } else if (BoardState.turnSide == 0) {
            if (BoardState.playerSide == 0 && hover >= 0 && hover <= 6) {
               BoardState.selectedIndex = focus;
               BoardState.turnPhase = 1;
               pos[0] = cursorX - 1;
               pos[1] = cursorY - 1;
               this.markMoves();
            }

            if (BoardState.playerSide == 1 && hover >= 10 && hover <= 16) {
               BoardState.selectedIndex = BoardState.focusIndex;
               BoardState.turnPhase = 1;
               final int[] cursor = cursorPos;
               cursor[0]--;
               cursor[1]--;
               this.markMoves();
            }
         } else {
            if (BoardState.playerSide == 1 && hover >= 0 && hover <= 6) {
               BoardState.selectedIndex = focus;
               BoardState.turnPhase = 1;
               pos[0] = cursorX - 1;
               pos[1] = cursorY - 1;
               this.markMoves();
            }

            if (BoardState.playerSide == 0 && hover >= 10 && hover <= 16) {
               BoardState.selectedIndex = BoardState.focusIndex;
               BoardState.turnPhase = 1;
               final int[] cursor = cursorPos;
               cursor[0]--;
               cursor[1]--;
               this.markMoves();
            }
         }
      } else {
         final int from = BoardState.selectedIndex;
         final int to = BoardState.focusIndex;
         // Tapping the selected cell again drops the selection only while chainLength is 0.
         if (from == to) {
            if (BoardState.chainLength == 0) {
               BoardState.turnPhase = 0;
               pos[0] = cursorX - 1;
               pos[1] = cursorY - 1;
            }
         } else {
            final int[] pieces = BoardState.pieces;
            final int target = pieces[to];
            final int[] locked = BoardState.locked;
            // Moves and deals only land on cells whose locked entry is nonzero.
            if (locked[to] != 0) {
               if (target == -1) {
                  BoardState.cooldown--;
                  this.dragFrom = (byte)from;
                  pieces[to] = pieces[from];
                  pieces[from] = -1;
                  BoardState.turnPhase = 0;
                  this.update();
               } else if (target == 17) {
                  soundPlayer.play(18);
                  BoardState.cooldown = 50;
                  final int column = BoardState.cellPos[1] - 52;
                  final int[] grid = BoardState.gridA[BoardState.totalScore * 12 + column];
                  final int levelOffset = BoardState.level << 1;
                  GameRenderer.hitChance = grid[levelOffset + 7];
                  final int threshold = grid[levelOffset + 8];
                  final int[] counters = cursorPos;
                  final int side = BoardState.turnSide;
                  int selected;
                  if (counters[side] >= threshold) {
                     counters[side] = 0;
                     if (this.randomIndex(100) < GameRenderer.hitChance) {
                        selected = this.shuffleDeal();
                     } else {
                        selected = this.shuffleDeal();
                     }
                  } else {
                     selected = this.shuffleDeal();
                  }

                  final int landing = BoardState.focusIndex;
                  pieces[landing] = selected;
                  this.highlightTimer = 5;
                  final int origin = this.lastFrom = BoardState.selectedIndex;
                  this.lastTo = landing;
                  this.highlightColor = pieces[origin];
                  this.highlightValue = selected;
                  this.markMoves();
                  // The landing cell is checked again because markMoves runs in between.
                  if (locked[BoardState.focusIndex] != 0) {
                     // Setting chainActive blocks further appends until it is cleared, so each
                     // chain step is written once to chainValues, chainCells and scoreLog.
                     if (BoardState.chainActive == 0 && BoardState.chainPending == 0) {
                        soundPlayer.play(6);
                        final int[] chainValues = BoardState.chainValues;
                        final int chainLength = BoardState.chainLength;
                        chainValues[chainLength] = selected;
                        BoardState.chainCells[chainLength] = BoardState.focusIndex;
                        BoardState.chainLength++;
                        final int[] scoreLog = BoardState.scoreLog;
                        final int scoreCount = BoardState.scoreLogCount;
                        scoreLog[scoreCount] = selected;
                        BoardState.scoreLogCount++;
                        BoardState.chainActive = 1;
                     }
                  } else {
                     BoardState.focusIndex = BoardState.selectedIndex;
                     BoardState.chainActive = 0;
                     // A chain of more than one step stays pending with a target from
                     // pickChainTarget. A single step ends the turn at once.
                     if (BoardState.chainLength > 1) {
                        BoardState.chainPending = 1;
                        BoardState.chainTarget = this.pickChainTarget();
                     } else {
                        clearSelection();
                        this.drawTurn(selected);
                        BoardState.chainPending = 0;
                        BoardState.turnPhase = 0;
                        BoardState.chainLength = 0;
                        this.update();
                     }
                  }
               } else if (BoardState.chainActive == 0 && BoardState.chainPending == 0) {
                  soundPlayer.play(6);
                  BoardState.cooldown = 50;
                  final int[] chainValues = BoardState.chainValues;
                  final int chainLength = BoardState.chainLength;
                  chainValues[chainLength] = target;
                  BoardState.chainCells[chainLength] = BoardState.focusIndex;
                  BoardState.chainLength++;
                  final int[] scoreLog = BoardState.scoreLog;
                  final int scoreCount = BoardState.scoreLogCount;
                  scoreLog[scoreCount] = target;
                  BoardState.scoreLogCount++;
                  BoardState.chainActive = 1;
               }
            }
         }
      }

   }

   public final void drawMenu() {
      if (this.menuMode == 40) {
         BoardState.drawBackground();
         canvas.fillRect(0, 0, screenWidth, screenHeight, Canvas.rgb(0, 0, 0));
         Bitmap background = imageBank.loadImage(this.mapId);
         canvas.drawBitmap(background, 0, screenHeight - background.height());
         if (this.levelOrder[1] > 0) {
            imageBank.drawSprite(this.levelOrder[1], 0, this.offsetsX[1], 320, 0);
         }

         if (this.levelOrder[0] > 0) {
            imageBank.drawSprite(this.levelOrder[0], 0, this.offsetsX[0], 320, 0);
         }

         // Sprites with an odd levelOrder[0] slide left 32 px per frame and even ones slide right.
         // Once a sprite is 40 px past an edge, slot 1 moves into slot 0, levelOrder[1] advances
         // while below 14, and the slide restarts from mid-screen.
         if (this.levelOrder[0] < 14) {
            if ((this.levelOrder[0] & 1) != 0) {
               if ((this.offsetsX[0] -= 32) < -40) {
                  this.levelOrder[0] = this.levelOrder[1];
                  if (this.levelOrder[0] < 14) {
                     ++this.levelOrder[1];
                  }

                  this.offsetsX[0] = Canvas.width >> 1;
               }
            } else if ((this.offsetsX[0] += 32) > Canvas.width + 40) {
               this.levelOrder[0] = this.levelOrder[1];
               if (this.levelOrder[0] < 14) {
                  ++this.levelOrder[1];
               }

               this.offsetsX[0] = Canvas.width >> 1;
            }
         }

         Bitmap prompt = imageBank.loadImage(216);
         // The prompt fades and grows with actionCounter: at 2, alpha is 95 and scale is 1.4.
         canvas.setAlpha(255 - this.actionCounter * 80);
         int promptX = screenWidth - prompt.width();
         int promptY = screenHeight - prompt.height() - 10;
         float promptScale = (float)this.actionCounter * 0.2F + 1.0F;
         canvas.drawScaled(prompt, promptX, promptY, promptScale, promptScale);
         canvas.setAlpha(255);
      } else {
         canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
         Bitmap menuBackground = imageBank.loadImage(180);
         canvas.drawBitmap(menuBackground, 0, 0);

         Bitmap item;
         for(int index = 0; index < 5; ++index) {
            // frameCounter marks the highlighted row, which uses image id + 10 and is scaled by
            // alpha2. Rows are 60 px apart, starting at y 20.
            if (frameCounter == index) {
               item = imageBank.loadImage(this.itemIds[index] + 128 + 10);
               canvas.drawScaled(item, 10, index * 60 + 20, this.alpha2, this.alpha2);
            } else {
               item = imageBank.loadImage(this.itemIds[index] + 128);
               canvas.drawBitmap(item, 10, index * 60 + 20);
            }
         }

         if (showProgress != 0) {
            boolean showMessage = false;
            // frameCount counts down the frames the message stays up, one per call.
            if (this.frameCount > 0) {
               --this.frameCount;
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

   public final void updateHighlight() {
      // sideA is 10 when playerSide is 0 and 0 otherwise, and sideB is the other base. Each range
      // spans its base to base + 6.
      int sideA = BoardState.playerSide == 0 ? 10 : 0;
      int sideB = sideA == 10 ? 0 : 10;
      this.layoutBoard(sideA, sideB);
      int index;
      byte cell;
      if (this.endCheckMode != 0) {
         // Because && stops early, collectCandidates runs only when both flag tests pass;
         // reordering the tests changes when it runs. A negative first entry marks an empty list.
         if (this.flagsR[0] >= 0 && this.flagsR[1] < 0 && this.collectCandidates(-1, 17) == 0 && this.candidateList2[0] < 0) {
            BoardState.ownerFlags[0] = 0;
         }

         if (this.candidateMoves2[0] < 0) {
            BoardState.ownerFlags[1] = 0;
         }

         if (this.flagsR[0] < 0) {
            BoardState.ownerFlags[0] = 0;
         }
      } else {
         int countA = 0;

         // This counts each range's pieces over the 32 cells. ownerFlags is cleared for a side
         // only when that side has neither candidates nor pieces.
         for(index = 0; index < 32; ++index) {
            cell = this.blocked[index];
            if (cell >= sideA && cell <= sideA + 6) {
               ++countA;
            }
         }

         if (this.candidateMoves2[0] < 0 && countA == 0) {
            BoardState.ownerFlags[1] = 0;
         }

         int countB = 0;

         for(index = 0; index < 32; ++index) {
            cell = this.blocked[index];
            if (cell >= sideB && cell <= sideB + 6) {
               ++countB;
            }
         }

         if (this.flagsR[0] < 0 && countB == 0) {
            BoardState.ownerFlags[0] = 0;
         }
      }

   }

   public final void drawHud() {
      // Every HUD element below is shifted by the table entries at offsetIndex.
      this.boardOffset = this.offsetsX2[this.offsetIndex];
      this.boardOffsetY = this.offsetsY[this.offsetIndex];
      Bitmap footer = imageBank.loadImage(59);
      Bitmap boardBitmap = imageBank.loadImage(this.boardSize);
      // When effectTimer is 1 to 8, a transition on black replaces the HUD; at 0 or above 8 the
      // normal board is drawn. Values 6 to 8 show only black.
      if (this.effectTimer != 0 && this.effectTimer <= 8) {
         canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
         if (this.effectTimer >= 0 && this.effectTimer <= 1) {
            Bitmap arrow = imageBank.loadImage(62);
            int arrowX = BoardState.turnSide == 0 ? 0 : Canvas.width - arrow.width();
            canvas.drawBitmap(arrow, arrowX, 100 - arrow.height() >> 1);
         }

         if (this.effectTimer >= 2 && this.effectTimer <= 3) {
            Bitmap arrow = imageBank.loadImage(62);
            int arrowX;
            if (BoardState.turnSide == 0) {
               arrowX = 0;
            } else {
               arrowX = Canvas.width - arrow.width();
            }

            canvas.drawBitmap(arrow, arrowX, 100 - arrow.height() >> 1);
            if (BoardState.turnSide == 0) {
               arrowX += 0;
            }

            Bitmap marker = imageBank.loadImage(63);
            int markerFrame;
            if (BoardState.turnSide != 0) {
               arrowX += 0;
               markerFrame = 1;
            } else {
               markerFrame = 0;
            }

            // The marker sheet holds two frames side by side, and frame 1 is used when turnSide is
            // nonzero. Arrow and marker are both centred in a 100 px band, with the marker 5 px
            // higher.
            canvas.drawClip(marker, markerFrame, marker.width() >> 1, marker.height(), arrowX, (100 - marker.height() >> 1) - 5);
         }

         if (this.effectTimer >= 4 && this.effectTimer <= 5) {
            int trailX = 40;
            if (BoardState.turnSide != 0) {
               trailX = Canvas.width - 40;
            }

            Bitmap trail = imageBank.loadImage(62);

            // Ten copies of the arrow run from 40 px inside the acting side's edge toward the
            // other edge.
            for(int step = 0; step < 10; ++step) {
               canvas.drawBitmap(trail, trailX, 100 - trail.height() >> 1);
               if (BoardState.turnSide == 0) {
                  trailX += trail.width();
               } else {
                  trailX -= trail.width();
               }
            }
         }
      } else {
         canvas.drawBitmap(boardBitmap, this.boardOffset + 0, this.boardOffsetY + 0);
         // Width - 68 puts the right portrait's 68 px crop against the right edge.
         int rightX = Canvas.width - 126 + 58;
         Bitmap nameplate = imageBank.loadImage(18);
         if (nameplate != null) {
            canvas.drawBitmap(nameplate, this.boardOffset, this.boardOffsetY + 1);
            // The same nameplate is drawn mirrored against the right edge.
            canvas.drawFlipped(nameplate, 0, nameplate.width(), nameplate.height(), screenWidth - nameplate.width() + this.boardOffset, this.boardOffsetY + 1, 1);
         }

         Bitmap portraits = imageBank.loadImage(19);
         if (portraits != null) {
            // Portrait rows are 24 px tall and selected by cellPos less 52.
            canvas.drawRegion(portraits, 0, (BoardState.cellPos[0] - 52) * 24, 68, 24, this.boardOffset + 0, this.boardOffsetY + 30);
            canvas.drawRegion(portraits, 0, (BoardState.cellPos[1] - 52) * 24, 68, 24, rightX + this.boardOffset, this.boardOffsetY + 30);
         }

         if (BoardState.mode >= 3 && BoardState.mode <= 5) {
            this.board.drawCounter(200, 1, 100, this.boardOffset + 100, this.boardOffsetY + 14, BoardState.barValues[0], 2);
            this.board.drawCounter(100, 2, 100, Canvas.width + this.boardOffset - 100, this.boardOffsetY + 14, BoardState.barValues[1], 2);
            Bitmap captureIcon = imageBank.loadImage(75);
            if (captureIcon != null) {
               // The icon picked by aiSide blinks with aiMode
               if (BoardState.captureCounts[0] > 0 && (this.aiSide == 0 ? this.aiMode & 3 : 1) != 0) {
                  canvas.drawBitmap(captureIcon, this.boardOffset + 80, this.boardOffsetY + 38);
               }

               // Each side shows up to two icons. The icon named by aiSide hides whenever aiMode &
               // 3 is 0, which is one value in four.
               if (BoardState.captureCounts[0] > 1 && (this.aiSide == 1 ? this.aiMode & 3 : 1) != 0) {
                  canvas.drawBitmap(captureIcon, this.boardOffset + 94, this.boardOffsetY + 38);
               }

               if (BoardState.captureCounts[1] > 0 && (this.aiSide == 2 ? this.aiMode & 3 : 1) != 0) {
                  canvas.drawBitmap(captureIcon, Canvas.width - 90 + this.boardOffset, this.boardOffsetY + 38);
               }

               if (BoardState.captureCounts[1] > 1 && (this.aiSide == 3 ? this.aiMode & 3 : 1) != 0) {
                  canvas.drawBitmap(captureIcon, Canvas.width - 104 + this.boardOffset, this.boardOffsetY + 38);
               }
            }
         }
      }

      if (footer != null) {
         // The footer is drawn in every branch, 20 px below bottom alignment, so its last 20 rows
         // fall off screen.
         canvas.drawBitmap(footer, this.boardOffset + 0, Canvas.height - footer.height() + 20);
      }

   }
}
