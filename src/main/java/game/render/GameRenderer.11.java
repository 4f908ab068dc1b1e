package game.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
	public static int screenHeight;
	public static boolean paused2 = false;
	public static boolean debugMode = false;
	public static engine.SoundPlayer soundPlayer = new engine.SoundPlayer();
	public static engine.Canvas canvas = new engine.Canvas();
	public static SpriteCache imageBank = new SpriteCache();
	public static engine.Painter painter = new engine.Painter(canvas);
	public static int[] scoreTable = new int[5];
	public static byte autoMove = 1;
	public static int hintIndex = 0;
	public static byte animState = 0;
	public static byte[] pendingMoves = new byte[50];
	public static int pointerDown = 0;
	public static byte musicOn = 0;
	public static byte[][] openingBookA = {
		{
			10,
			0,
			6
		}, {
			10,
			0,
			6
		}, {
			10,
			0,
			6
		}, {
			10,
			0,
			6
		}, {
			10,
			0,
			6
		}
	};
	public static byte[][] openingBookB = {
		{
			1,
			0,
			0
		}, {
			1,
			0,
			0
		}, {
			1,
			0,
			0
		}, {
			1,
			0,
			0
		}, {
			1,
			0,
			0
		}
	};
	public static long startTime = 0;
	public int lastPosition;
	public GameState game;
	public ProgressDialog progressDialog;
	public ShanghaiChessLite activity;
	public int state = 1;
	public FrameCallback handler = new FrameCallback(this);
	public boolean started = false;
	public byte difficulty = 3;
	public int selectedCell = -1;
	public int hoverCell = 0;
	public boolean dirty = false;
	public int tickCount = 0;
	public int animStep = 0;
	public int animFrame2 = 0;
	public int dropTimer = 0;
	public float[] scale = {
		1.0f, 1.0f
	};
	public int cursorRow = 0;
	public int moveCount2 = 0;
	public int animDelay = 0;
	public float scale2 = 1.0f;
	public int offsetY2 = 0;
	public Random random = new Random();
	public int choice = 0;

	public byte[] pieceCounts = {
		1, 0, 3, 0, 0
	};

	public GameView gameView = new GameView();
	public boolean visible = true;

	/**
	 * Four groups of eight entries. Each group shares one offsetY value, and its offsetX spread
	 * widens group by group.
	 */
	public final byte[] offsetX = {
		-6, -4, -3, -1, 1, 3, 6, 9, -12, -9, -8, -4, 5, 8, 11, 16, -20, -15, -12, -6, 4, 10, 15, 21, -29, -23, -17, -6, 3, 13, 23, 31
	};
	public final byte[] offsetY = {
		-4, -4, -4, -4, -4, -4, -4, -4, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6
	};
	public int cursor;
	public Board boardView;
	public int counter;
	public int delayDraw;
	public int animTarget;
	public byte[] cellOwner;
	public short[] cellCounts;
	public byte mode;
	public short[] cellStates;
	public short[] cellFlags;
	public float alpha;
	public int bestFrom2;
	public int bestTo2;
	public int bookHits;
	public int bestScore2;
	public int attackCount;
	public byte[] body;
	public int actionCounter;
	public int bestCell;
	public int bestTarget;
	public byte[] boardCells2;
	public byte[] animFrames;
	public int bestTo;
	public int bestFrom;
	public byte animIndex;
	public byte[] capturedCounts;
	public byte[] pieceCounts2;
	public byte aiMode;
	public byte[] blocked;
	public byte byteA;
	public byte byteB;
	public int pendingScore;
	public short boardHash;

	public final void initVolume() {
		float[] scales = this.scale;
		scales[1] = 1.0f;
		scales[0] = 1.0f;
		hoverCell = 0;
		this.dirty = visible;
		tickCount = config.GameConfig.ticks;

		animStep = ShanghaiChessLite.audioManager.getStreamVolume(3);
		int streamMaxVolume = ShanghaiChessLite.audioManager.getStreamMaxVolume(3);
		// Maps the music stream volume (stream 3) onto 0..300. For example, a maximum of 15 gives
		// step 20, so volume 7 gives 140. A maximum of 7 gives step 43, and 7 * 43 would be 301,
		// so full volume is pinned to 300.
		int step = dropTimer = 301 / streamMaxVolume;
		int current = animStep;
		if (current >= streamMaxVolume) {
			animFrame2 = 300;
		} else {
			animFrame2 = current * step;
		}
		cursorRow = 0;
	}

	public final void drawEatenPieces() {
		if (GameView.overlayMode != 0) {
			engine.Bitmap bitmap = SpriteCache.loadImage(20);
			int left = engine.Canvas.viewHeight - 320 >> 1;
			int height = engine.Canvas.viewWidth;
			int cell = height / 24;
			drawBoardFrame(60, height - cell * 24 >> 1, left, cell, screenHeight / 24);

			if (GameView.overlayMode == 1) {
				int midX = engine.Canvas.viewWidth >> 1;
				canvas.drawText("[\u88ab\u5403\u68cb]", midX - (engine.Canvas.textWidth("[\u88ab\u5403\u68cb]") >> 1), 30, engine.Canvas.rgb(250, 250, 250),
				engine.Canvas.rgb(1, 1, 1));

				for (int i = 0; i < 32; i++) {
					int[] eatCells = GameView.eatenCells;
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

			if (GameView.overlayMode == 2) {
				int midX = engine.Canvas.viewWidth >> 1;
				canvas.drawText("\u78ba\u5b9a\u8a8d\u8f38?", midX - (engine.Canvas.textWidth("\u78ba\u5b9a\u8a8d\u8f38?") >> 1), 30, engine.Canvas.rgb(250, 250, 250),
				engine.Canvas.rgb(1, 1, 1));
				engine.Bitmap okButton = SpriteCache.loadImage(145);
				if (bestScore2 == 0) {
					// The selected button pulses. Counter 3 gives alpha 15 and scale 1.6. Alpha is
					// restored to 255 afterwards so later draws are opaque.
					canvas.setAlpha(255 - actionCounter * 80);
					float scaleX;
					float scaleY = scaleX = actionCounter * 0.2F + 1.0F;
					canvas.drawScaled(okButton, 85, 160, scaleX, scaleY);
					canvas.setAlpha(255);
				} else {
					canvas.drawImage(okButton, 85, 160);
				}

				engine.Bitmap cancelButton = SpriteCache.loadImage(143);
				if (bestScore2 == 1) {
					canvas.setAlpha(255 - actionCounter * 80);
					float scale2X;
					float scale2Y = scale2X = actionCounter * 0.2F + 1.0F;
					canvas.drawScaled(cancelButton, 300, 160, scale2X, scale2Y);
					canvas.setAlpha(255);
				} else {
					canvas.drawImage(cancelButton, 300, 160);
				}
			}
		}

	}

	// Returns 1 if a move between the two cells is allowed, else 0.
	public final int checkMove(int from, int to) {
		// lastPosition records the source even when the move is refused or out of range.
		lastPosition = from;
		int valid = 1;
		// Codes outside 0..16 on either side are refused. A code above 10 is reduced by 10 to get
		// its kind, so 13 and 3 share kind 3.
		if (from >= 0 && from <= 16) {
			if (to >= 0 && to <= 16) {
				int kind;
				if (from > 10) {
					kind = from - 10;
				} else {
					kind = from;
				}

				if (kind == 3) {
					// Kind 3 uses the same lower-or-equal rule as the branches below, with no 0/6
					// exception.
					return (from <= 6 ? (to > 6 && from >= to - 10 ? valid : 0) : (to < 10 && from >= to + 10 ? valid : 0));
				}
				if (kind != 1) {
					if (from <= 6) {
						if (to > 6) {
							int target = to - 10;
							// Equal or lower codes on the far side are accepted, e.g. 2 onto 12.
							// The one exception pair: 6 may not take 0 and 0 may take 6. Codes 10
							// and 16 get the same treatment.
							if (from >= target ? (from != 6 || target != 0) : (from == 0 && target == 6)) {
								return valid;
							}
						}
					} else if (to < 10) {
						int target = to + 10;
						if (from >= target ? (from != 16 || target != 10) : (from == 10 && target == 16)) {
							return valid;
						}
					}
				} else if (from <= 6 ? (to >= 10) : (to <= 6)) {
					return valid;
				}
			}

		}

		return 0;
	}

	public final void updateLogo() {
		System.out.println(androidx.activity.d_2.h("LogoCOM:").append(cursor).toString());

		int step = cursor;
		if (step != 0) {
			if (step != 1) {
				// Step 2 waits for flag bit 0, which the fade sets only when it climbs back to
				// full alpha in phase 30.
				if (step == 2 && (Board.flags & 1) != 0) {
					game.onLogoDone();
					cursor++;
				}
			} else {
				soundPlayer.play(0, false, false);
				GameState current = game;
				if (current.loaded && current.ready && !GameState.loadStarted) {
					// loadStarted is static and is set before the thread starts, so a second pass
					// never starts a second loader.
					GameState.loadStarted = true;
					new LoadThread(current).start();
				}

				cursor = 2;
			}
		} else {
			Log.d("AcmeLogo", "from acme logo:");
			boardView = new Board();
			Board.phaseTimer = 0;
			Board.phase = 0;
			Board.flags = 0;
			Board.fadeAlpha = 255;
			GameState current = game;
			if (!current.preloadStarted) {
				// preloadStarted guards the same way, so only one preload thread is ever started
				// per state.
				current.preloadStarted = true;
				current.preloadStage = 1;
				new PreloadThread(current).start();
			}

			cursor = 1;
		}

		if (boardView != null) {
			canvas.drawImage(SpriteCache.loadImage(7), 0, 0);
			// Fade phases: 10 fades out, 20 holds, 30 fades back in, 35 holds until done
			int stateB = Board.phase;
			if (stateB != 0) {
				if (stateB != 10) {
					if (stateB != 20) {
						if (stateB != 30) {
							if (stateB == 35 && --Board.phaseTimer <= 0) {
								Board.phase = 100;
							}
						} else if ((Board.fadeAlpha += 30) >= 255) {
							Board.fadeAlpha = 255;
							Board.phase = 35;
							Board.phaseTimer = 30;
							Board.flags |= 1;
						}
					} else if (--Board.phaseTimer <= 0) {
						Board.phase = 30;
					}
				} else if ((Board.fadeAlpha -= 30) <= 0) {
					Board.fadeAlpha = 0;
					Board.phase = 20;
					Board.phaseTimer = 30;
				}
			} else {
				Board.phase = 10;
				Board.fadeAlpha = 255;
			}

			engine.Bitmap logo = SpriteCache.loadImage(1);
			canvas.drawImage(logo, (engine.Canvas.surfaceWidth - logo.getWidth()) / 2, (engine.Canvas.surfaceHeight - logo.getHeight()) / 2);
			canvas.setAlpha(Board.fadeAlpha);
			canvas.drawImage(SpriteCache.loadImage(6), 0, 0);
			canvas.setAlpha(255);
			int flags = Board.flags;
			if ((flags & 2) == 0) {
				// The index advances only over zero entries, and each one re-arms a 30-frame
				// timer. A nonzero entry holds until the timer runs out and then restarts from
				// index 0. Reaching index 8 sets flag bit 1, which stops the scan.
				int[] frames = Board.sequence;
				int index = Board.sequenceIndex;
				if (frames[index] == 0) {
					int next = Board.sequenceIndex = index + 1;
					Board.sequenceTimer = 30;
					if (next == 8) {
						Board.flags = flags | 2;
						Board.sequenceIndex = 0;
					}
				} else {
					int delay = Board.sequenceTimer;
					if (delay > 0) {
						Board.sequenceTimer = delay - 1;
					}
					if (Board.sequenceTimer == 0) {
						Board.sequenceIndex = 0;
					}
				}
			}
		}

	}

	public final void updateState() {
		// More than one remaining step keeps the move going. Exactly one finishes it and hands the
		// turn over through syncBoard.
		int phase = GameView.stepCount;
		if (phase > 0) {
			GameView.stepDelay = 0;
			if (phase > 1) {
				GameView.stepMode = 1;
				GameView.stepTarget = countActiveMoves();
			} else {
				updateHoverRing();
				GameView.stepState = 0;
				GameView.stepMode = 0;
				GameView.stepCount = 0;
				syncBoard();
			}
		} else {
			GameView.stepState = 0;
		}

	}

	public final void drawScoreboard() {
		if (GameView.resultFrame <= 10) {
			GameView.resultFrame = 11;
		}

		int value = GameView.resultFrame;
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

		if (GameView.gameResult == 0 && value > 10 && value <= 40) {
			++byteB;
			engine.Bitmap banner = SpriteCache.loadImage(79);
			canvas.drawRegion(banner, 0, 0, banner.getWidth(), banner.getHeight(), engine.Canvas.viewWidth - banner.getWidth() >> 1, (engine.Canvas.viewHeight - banner.getHeight() >> 1) + 30 + bobOffset);
		}

		if (GameView.gameResult == 1) {
			value = GameView.resultFrame;
			if (value > 10 && value <= 90) {
				++byteB;
				if (value > 40) {
					// Win and loss banners skip straight to frame 160 once past 40, so they never
					// reach the tally.
					GameView.resultFrame = 160;
				}
				engine.Bitmap banner = SpriteCache.loadImage(80);
				canvas.drawRegion(banner, 0, 0, banner.getWidth(), banner.getHeight(), engine.Canvas.viewWidth - banner.getWidth() >> 1, (engine.Canvas.viewHeight - banner.getHeight() >> 1) + 30 + bobOffset);
			}
		}

		if (GameView.gameResult == -1) {
			value = GameView.resultFrame;
			if (value > 10 && value <= 90) {
				if (value > 40) {
					GameView.resultFrame = 160;
				}
				engine.Bitmap banner = SpriteCache.loadImage(81);
				canvas.drawRegion(banner, 0, 0, banner.getWidth(), banner.getHeight(), engine.Canvas.viewWidth - banner.getWidth() >> 1, (engine.Canvas.viewHeight - banner.getHeight() >> 1) + 30 + bobOffset);
			}
		}

		value = GameView.resultFrame;
		if (value >= 40) {
			// From frame 40 on, byteB is reset to 1 every frame, whatever the increments above
			// did.
			byteB = 1;
		}

		if (GameView.gameResult == 0 && value > 40) {
			engine.Bitmap grid = SpriteCache.loadImage(87);
			int rowY = 0;
			for (int row = 16; row >= 0; --row) {
				int colX = 0;
				for (int col = 14; col >= 0; --col) {
					canvas.drawImage(grid, colX, rowY);
					colX += grid.getWidth();
				}
				rowY += grid.getHeight();
			}

			int boardX = engine.Canvas.viewWidth - 432 >> 1;
			int boardY = engine.Canvas.viewHeight - 264 - 20;
			drawBoardFrame(60, boardX, boardY, 18, 5);
			drawBoardFrame(60, boardX, boardY + 120 + 2, 18, 6);
			engine.Bitmap header = SpriteCache.loadImage(20);
			int headerW = header.getWidth();
			int headerH = header.getHeight();
			int headerSrcY = GameView.headerVariant == 0 ? 0 : headerH >> 1;
			canvas.drawRegion(header, 0, headerSrcY, headerW, headerH >> 1, engine.Canvas.viewWidth - headerW >> 1, boardY + 16);

			int tileW = SpriteCache.loadImage(27).getWidth();
			engine.Bitmap digit = SpriteCache.loadImage(70);
			int rowW = tileW * 7 + digit.getWidth();
			int digitH = digit.getHeight();
			int rowTop = engine.Canvas.viewHeight - digitH * 6 + 15;
			int rowLeft = engine.Canvas.viewWidth - rowW >> 1;

			engine.Bitmap dash = SpriteCache.loadImage(88);
			int lineX = -42;
			int dashOffset = lineX;
			for (int d = 0; d < 20; ++d) {
				canvas.drawImage(dash, rowLeft + dashOffset, rowTop + 1);
				dashOffset = dash.getWidth() + dashOffset;
			}

			engine.Bitmap frame = SpriteCache.loadImage(36);
			int frameW = frame.getWidth();
			engine.Canvas frameCanvas = canvas;
			int frameH = frame.getHeight();
			int frameX = rowLeft - 10;
			frameCanvas.drawRegion(frame, 0, 0, frameW, frameH, frameX, rowTop);

			gameView.drawNumber(-2, 3, 0, 0, 0, GameView.roundBonus, 0);
			GameView view = gameView;
			int rightX = rowLeft + rowW + 18;
			view.drawNumber(200, 3, 100, rightX, rowTop + 2, GameView.roundBonus, 0);

			int row2Top = rowTop + 34;
			engine.Bitmap dash2 = SpriteCache.loadImage(88);
			int dash2X = lineX;
			for (int d = 0; d < 20; ++d) {
				canvas.drawImage(dash2, rowLeft + dash2X, row2Top + 1);
				dash2X = dash2.getWidth() + dash2X;
			}

			engine.Bitmap digit2 = SpriteCache.loadImage(70);
			canvas.drawImage(digit2, frameX, row2Top);
			gameView.drawNumber(-2, 3, 0, 0, 0, GameView.timeBonus, 0);
			gameView.drawNumber(200, 3, 100, rightX, row2Top + 2, GameView.timeBonus, 0);

			int row3Top = row2Top + 36;
			engine.Bitmap dash3 = SpriteCache.loadImage(88);
			for (int d = 0; d < 20; ++d) {
				canvas.drawImage(dash3, rowLeft + lineX, row3Top + 1);
				lineX = dash3.getWidth() + lineX;
			}

			engine.Bitmap digit3 = SpriteCache.loadImage(71);
			canvas.drawImage(digit3, frameX, row3Top);
			gameView.drawNumber(-2, 4, 0, 0, 0, pendingScore, 1);
			gameView.drawNumber(200, 4, 100, rightX, row3Top + 2, pendingScore, 1);

			int scoreX = (engine.Canvas.viewWidth - rowW >> 1) - 12;
			int scoreY = (engine.Canvas.viewHeight >> 1) - 40;
			engine.Bitmap tile = SpriteCache.loadImage(27);
			int tileW2 = tile.getWidth();

			// Each piece row adds its score on the first frame of its ten-frame step
			int pieces;
			int phase = GameView.resultFrame;
			if (phase > 40 && phase <= 50) {
				if (phase == 41) {
					pendingScore += GameView.pieceValues[6] * pieceCounts2[6];
				}
				pieces = 1;
			} else {
				pieces = 7;
			}

			if (phase > 50 && phase <= 60) {
				if (phase == 51) {
					pendingScore += GameView.pieceValues[5] * pieceCounts2[5];
				}
				pieces = 2;
			}

			// shownPieces ends up as the number of tallied rows drawn: 1 through 7 across frames
			// 41..110, and all 7 outside that window.
			int shownPieces = 4;
			if (phase > 60 && phase <= 70) {
				if (phase == 61) {
					pendingScore += GameView.pieceValues[4] * pieceCounts2[4];
				}
				pieces = 3;
			}

			if (phase > 70 && phase <= 80) {
				if (phase == 71) {
					pendingScore += GameView.pieceValues[3] * pieceCounts2[3];
				}
			} else {
				shownPieces = pieces;
			}

			if (phase > 80 && phase <= 90) {
				if (phase == 81) {
					pendingScore += GameView.pieceValues[2] * pieceCounts2[2];
				}
				shownPieces = 5;
			}
			if (phase > 90 && phase <= 100) {
				if (phase == 91) {
					pendingScore += GameView.pieceValues[1] * pieceCounts2[1];
				}
				shownPieces = 6;
			}
			if (phase > 100 && phase <= 110) {
				if (phase == 101) {
					pendingScore += GameView.pieceValues[0] * pieceCounts2[0];
				}
				shownPieces = 7;
			}
			if (phase > 40) {
				int k = 0;
				while (k < shownPieces) {
					int offset = k * 55;
					// Row k shows pieceCounts2[6 - k], matching the order in which the steps above
					// added index 6 first and index 0 last.
					gameView.drawValue(scoreX + tileW2 + offset - 35, scoreY, pieceCounts2[6 - k], 1);
					canvas.drawRegion(tile, 0, 220, 16, 20, offset + scoreX - 35, scoreY);
					k++;
				}
			}

			// The bonuses are moved into the total a chunk per frame
			GameView view2 = gameView;
			// Rewinding to 114 keeps the sequence on this step while any round bonus remains. At
			// most 109 moves per pass, so 250 takes three passes: 109, 109, 32.
			if (GameView.resultFrame == 115) {
				int remaining = GameView.roundBonus;
				if (remaining > 0) {
					GameView.resultFrame = 114;
					if (remaining >= 109) {
						pendingScore += 109;
						GameView.roundBonus = remaining -= 109;
					} else {
						pendingScore += remaining;
						GameView.roundBonus = 0;
					}
				}
			}

			if (GameView.resultFrame == 117) {
				int remainingW = GameView.timeBonus;
				if (remainingW > 0) {
					GameView.resultFrame = 116;
					// The time bonus drains the same way in chunks of 399.
					if (remainingW >= 399) {
						pendingScore += 399;
						GameView.timeBonus = remainingW -= 399;
					} else {
						pendingScore += remainingW;
						GameView.timeBonus = 0;
					}
				}
			}

			if (GameView.resultFrame == 119) {
				int pendingLocal = pendingScore;
				if (pendingLocal > 0) {
					GameView.resultFrame = 118;
					// Finally the pending score drains into totalScores[0] in chunks of 199. Only
					// the last, partial chunk makes the drawNumber calls below.
					if (pendingLocal >= 199) {
						GameView.totalScores[0] += 199;
						pendingScore = pendingLocal -= 199;
					} else {
						int[] bonusArr = GameView.totalScores;
						int bonus = bonusArr[0] += pendingLocal;
						pendingScore = 0;
						view2.drawNumber(-2, 1, -1, 0, 0, bonus, 1);
						gameView.drawNumber(-2, 2, -1, 0, 0, bonusArr[1], 1);
					}
				}
			}

		}

	}

	public final void syncBoard() {
		for (int i = 0; i < 32; ++i) {
			int cell = GameView.piecePositions[i];
			// Code 17 leaves the blocked entry untouched, so blocked keeps its last cell for that
			// piece.
			if (cell != 17) {
				blocked[i] = (byte)cell;
			}

		}

		updateHighlight();
		// The side always flips here, and music and pointer state are reset for both sides.
		if (GameView.currentSide == 0) {
			GameView.currentSide = 1;
			musicOn = 1;
			pointerDown = 0;
		} else {
			GameView.currentSide = 0;
			musicOn = 1;
			pointerDown = 0;
		}

		int[] scoreCounts = GameView.sideCounts;
		// Play continues only while both sides still count pieces. Otherwise music is switched off
		// and no move is chosen.
		if (scoreCounts[0] > 0 && scoreCounts[1] > 0) {
			if (GameView.currentSide != 0 && autoMove != 0) {
				// The AI plans only for side 1 with autoMove on. Pending moves and best picks are
				// cleared to -1 first, so chooseMove starts with no stale entries.
				for (int i = 0; i < 50; ++i) {
					pendingMoves[i] = -1;
				}
				animState = 0;
				hintIndex = 0;
				bestCell = bestTarget = -1;
				chooseMove();
			}
		} else {
			musicOn = 0;
		}

	}

	public final void drawPlayerRow(int row) {
		GameView view = gameView;
		int cellX = cellStates[row] + 40;
		// Rows are 18 pixels apart from y 54, so row 4 sits at 126. cellStates and cellFlags shift
		// each row. Row must stay within 0..4, the length of scoreTable and both opening tables.
		int rowY = row * 18 + 54;
		int cellY = cellFlags[row] + rowY;
		int k = 0;
		view.drawValue(cellX, cellY, row + 1, 0);
		byte[] srcCol = openingBookA[row];
		byte[] srcRow = openingBookB[row];
		int iconX = cellStates[row] + 75;
		int iconY = cellFlags[row] + rowY;
		engine.Bitmap icons = SpriteCache.loadImage(127);
		for (; k < 3; ++k) {
			// Each of the three icons is a 10 by 10 tile from sheet 127. Its column comes from
			// openingBookA and its row from openingBookB, e.g. entry 10 gives x 100.
			canvas.drawRegion(icons, srcCol[k] * 10, srcRow[k] * 10, 10, 10, k * 10 + iconX, iconY);
		}
		gameView.drawValue(cellStates[row] + 165, rowY + cellFlags[row], scoreTable[row], 3);
	}

}
