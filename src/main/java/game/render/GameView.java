/*
 * Keeps the game's shared state in public static fields and supplies helpers for text, drawing and
 * saved progress. The text helpers cut message strings at "%Q" markers or between numbered "%n"
 * markers. drawBackground scrolls a tiled image two pixels per call, and drawFrame draws a
 * sixteen-bar border whose brightness steps rotate after each draw. loadProgress and saveProgress
 * move characterOrder, nine counters and ten stage scores through one record with the same byte
 * layout. drawScore and drawCounter cut digits from vertical digit strips, and drawCounter
 * animates up to ten counters whose state lives in instance arrays between calls.
 */
package game.render;

import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;

/**
 * Mixes static state, which any caller can read and write, with instance state that belongs to one
 * GameView object: the offset and step tables, the save buffer and the counter arrays.
 */
public final class GameView {

    /**
     * Target of every draw call here, so it and imageCache must be set before any drawing method
     * runs.
     */
    public static Canvas canvas;
    /**
     * Supplies images by numeric id: drawBackground uses 90, and drawScore and drawCounter use 26,
     * 27, 32 and 82.
     */
    public static ImageCache imageCache;
    public static BatchRenderer recordStore;
    public static MessageBox spriteSet;
    public static String label;
    public static byte[] bufferBytes;

    /**
     * Holds the same fourteen ids, 1 to 14, that characterOrder starts with, and nothing here
     * writes to it.
     */
    public static int[] defaultCharacterOrder = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14 };
    /**
     * Fourteen entries, saved and loaded as ints at bytes 1 to 56 of the progress record.
     */
    public static int[] characterOrder = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14 };
    /**
     * storyStage, chosenCharacter, coins, stage and fighterSlide are, in that order, the first
     * five of the nine counters stored from byte 57.
     */
    public static int storyStage = 0;
    public static int chosenCharacter = 0;
    /**
     * Ten scores, stored after the nine counters at bytes 93 to 132.
     */
    public static int[] stageScores = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };
    public static int coins = 0;
    public static int stage = 0;
    public static int fighterSlide = 0;

    public static int[][] aiParams;
    public static int[][] opponentOrder;
    public static int[][] poseSequences;
    public static int[][] stagePoses;

    public static byte shapeKind = 0;
    public static int sourceIndex = 0;
    public static int targetIndex = 0;
    public static byte turnSide = 0;
    public static int[] sideCodes = new int[] { 0, 1 };

    public static int selectedIndex = 0;

    public static byte[] saveFlags = new byte[] { 0, 0, 0 };
    /**
     * Thirty-two cells that all start at 17, a value outside the codes held in piecePool.
     */
    public static int[] cellPieces = new int[] { 17, 17, 17, 17, 17, 17,
            17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17,
            17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 };
    public static int[] moveMarks = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0 };

    public static int remarkRow = 0;

    public static int[] pathFrom = new int[] { -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    public static int[] pathTo = new int[] { -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1 };

    public static int[] shuffleOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    public static int[] moveOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31 };

    /**
     * Thirty-two codes. The first sixteen hold 0 five times, 1 to 5 twice each and 6 once, and the
     * second sixteen repeat that pattern with 10 added to each code.
     */
    public static int[] piecePool = new int[] { 0, 0, 0, 0, 0, 1, 1, 2, 2, 3,
            3, 4, 4, 5, 5, 6, 10, 10, 10, 10, 10, 11, 11, 12, 12, 13,
            13, 14, 14, 15, 15, 16 };
    public static int capturedCount = 0;
    /**
     * One slot per piecePool entry, each starting at -1, with capturedCount starting at zero.
     */
    public static int[] capturedPieces = new int[] { -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Eight column starts and four row starts give 8 × 4 = 32 positions, matching the length of
     * cellPieces, cellOrder and cellRank.
     */
    public static int[] columnStarts = new int[] { 40, 90, 142, 190, 238,
            288, 336, 384 };
    public static int[] rowStarts = new int[] { 45, 97, 155, 217 };
    public static int[] cellOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31 };
    public static int[] cellRank = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 29, 30, 31 };

    public static int hoverRow = -1;
    public static int hoverCol = -1;
    public static int selectCount = 0;
    public static int nextIndex = 0;

    public static int lineClears = 0;
    public static int comboCount = 0;
    public static int[] lifePoints = new int[] { 110, 110 };

    public static int[] anchorOffsets = new int[] { 0, 0 };
    public static int[] shakeOffsets = new int[] { 0, 0 };
    public static int plainMovesLeft = 50;

    /**
     * All three tables have seven entries; final fixes only the array reference, so callers can
     * still change the elements.
     */
    public static final int[] pointTable = { 2, 10, 4, 6, 8, 12, 20 };
    public static final int[] damageTable = { 2, 12, 4, 6, 8, 16, 20 };
    public static final int[] pieceValues = { 1, 8, 2, 4, 6, 16, 18 };
    public String remarkText = null;
    /**
     * Scratch buffer for loadProgress and saveProgress. Each allocates it at 256 bytes on entry
     * and sets it back to null before returning normally.
     */
    public byte[] saveBytes = null;
    /**
     * Start as four ±8 offsets, but drawFrame overwrites all four x and y pairs with its own bar
     * start positions on every call.
     */
    public short[] xOffsets = new short[] { 8, 0, -8, 0 };
    public short[] yOffsets = new short[] { 0, 8, 0, -8 };
    /**
     * Sixteen brightness steps from 0 to 45, one per border bar in drawFrame. drawFrame rotates
     * them in place after each draw, so the pattern carries over between calls on this instance.
     */
    public byte[] stepTable = new byte[] { 0, 3, 6, 9, 12, 15, 18, 21, 24,
            27, 30, 33, 36, 39, 42, 45 };
    public static int tileSize = 32;
    public static int trailLength = 0;
    public static int trailIndex = 0;
    public static int streak = 0;
    public static int dropCount = 0;
    public static int dropSpeed = 0;
    public static int pulseTimer = 0;
    public static int lastMoveIndex = -1;
    public static int[] rowScores = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0 };
    public static int pauseFrames = 0;
    public static int wrapCount = 0;
    public static int slideOffset = 0;
    public static int slideTarget = 0;
    public static int pulsePhase = 0;
    public static int glowLevel = 0;
    public static int markCount = 0;
    public static byte bonusKind = 0;
    /**
     * glyphCodes and glyphWidths both have fourteen entries, the same count as characterOrder;
     * glyphSpacing has eighteen.
     */
    public static final byte[] glyphCodes = new byte[] { 111, 112, 113, 114,
            115, 116, 117, 118, 119, 120, 121, 122, 123, 124 };
    public static final byte[] glyphWidths = new byte[] { 1, 1, 1, 2, 1, 2, 1,
            1, 1, 1, 2, 1, 2, 2 };
    public static final int[] glyphSpacing = new int[] { 3, 2, 2, 3, 2, 2, 4,
            3, 3, 3, 2, 3, 4, 4, 4, 3, 3, 3 };
    /**
     * Pixel offsets of the tiled background; drawBackground adds two to each on every call and
     * wraps them to the tile size.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;

    /** Match phase: 0 intro, 1 slide, 2 choose, 3 drop, 4 play, 5 round end, 6 match end, 7 finale. */
    public static int phase = 0;
    public static int phaseTimer = 0;
    /** 0 story, 1 free battle. */
    public static int gameMode = 0;
    public static int pendingRetry = 0;
    public static int resultCode = 0;
    /** In-play overlay: 0 none, 1 captured pieces, 2 resign dialog. */
    public static int menuMode = 0;
    public static int menuFrame = 0;
    /** Player colour, -1 until the first flip. */
    public static int playerSide = -1;
    public static int turnPhase = 0;
    public static int turnState = 0;
    public static int turnCount = 0;
    public static int movesSinceCapture = 0;
    public static int limit = 32;
    public static int distance = 0;
    public static int flyVertical = 0;
    public static int poolSize = 32;
    public static int[] pieceFlags = new int[32];
    public static int capA = 0;
    public static int capB = 0;
    public static int moveCountA = 0;
    public static int moveCountB = 0;
    public static int markX = 0;
    public static int markY = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int cursorPiece = 0;
    /** Round wins per side. */
    public static int[] roundWins = new int[] { 0, 0 };
    public static int[] scores = new int[] { 0, 0 };
    /** 1 player, 0 CPU, -1 no result (timeout). */
    public static int lastSide = 0;
    public static int finishedCount = 0;
    public static int roundBonus = 0;
    public static int timeBonus = 0;
    public static int pieceBonus = 0;
    public static int fullBonus = 0;
    /** Capture chain: piece codes, cells and frame counters, and its step clock. */
    public static int[] chainPieces = new int[16];
    public static int[] effectCells = new int[16];
    public static int[] effectFrames = new int[16];
    public static int effectStep = 0;
    public static int chainActive = 0;
    public static int chainPending = 0;
    public static int chainTarget = 0;
    public static int moveCounter = 0;
    public static int moveLimit = 0;
    public static int delayTimer = 0;
    public static int delayTarget = 0;
    public static int[] drawOrder = new int[32];
    /** Per-cell x and y of the pieces while they slide in and fly. */
    public static int[] slotX = new int[32];
    public static int[] slotY = new int[32];
    public static int frameIndex = 0;
    public static int frameToggle = 0;
    public static int spinFrame = 0;
    public static int headerVariant = 0;
    public static int remarkColumn = 0;
    /** Each character's remark column 0..2 in the 6 x 3 x 5 remarks of message 50. */
    public static int[] kindTable = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1 };
    /** How many of the five remarks of each [row * 3 + column] group are picked from. */
    public static int[] pickTable = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    /** Ending text id per character. */
    public static int[] captions = { 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73 };
    /** The help text (message 126), scrolled by the help screen. */
    public static String messageText;
    /** Each character's chain effect, filled from misc.dat (tag 5). */
    public static byte[] characterEffects = new byte[14];

    /** Loads the help text (message 126) into messageText unless it is loaded already. */
    public static void loadHelpText() {
        // The null check loads the text only on the first call. If loadText returns null, the
        // field stays null and the next call tries again.
        if(messageText == null) {
            messageText = MessageBox.loadText(126);
        }
    }

    /** Returns the text before the index-th "%Q" marker, or null if there is none. */
    public static String segmentAt(int index, String content) {
        if(content == null) {
            return null;
        } else {
            char[] chars = content.toCharArray();
            int found = 0;
            int segmentStart = 0;

            int position;
            for(position = 0; position < chars.length; ++position) {
                // 37 is '%'. A '%' in the last position ends the scan, so it never starts a
                // marker.
                if(chars[position] == 37) {
                    int nextPosition = position + 1;
                    if(nextPosition >= chars.length) {
                        break;
                    }

                    // 81 is 'Q'. A '%' followed by any other character stays part of the segment
                    // text.
                    if(chars[nextPosition] == 81) {
                        // Example: "ab%Qcd%Qef" with index 1. The marker at 2 raises found to 1
                        // and moves segmentStart to 4, then the marker at 6 returns "cd". Text
                        // after the last marker, here "ef", is never returned.
                        if(index == found) {
                            return content.substring(segmentStart, position);
                        }

                        ++found;
                        segmentStart = nextPosition + 1;
                        // Jumping past the 'Q' stops it from being scanned again. In "%%Q" the
                        // first '%' stays in the text and the second starts the marker.
                        position = nextPosition;
                    }
                }
            }

            // Reached when index is negative or not below the marker count.
            return null;
        }
    }

    /** Counts the "%Q" markers in the text. */
    public static int countSegments(String content) {
        if(content == null) {
            return 0;
        } else {
            char[] chars = content.toCharArray();
            int count = 0;

            int position;
            // Runs the same scan as segmentAt, so the result equals the number of indices for
            // which segmentAt returns non-null. For example, "a%Qb%Q" gives 2, matching segments
            // "a" and "b".
            for(position = 0; position < chars.length; ++position) {
                if(chars[position] == 37) {
                    int nextPosition = position + 1;
                    if(nextPosition >= chars.length) {
                        break;
                    }

                    if(chars[nextPosition] == 81) {
                        ++count;
                        position = nextPosition;
                    }
                }
            }

            return count;
        }
    }

    /** Returns the text between the "%index" and "%index+1" markers. */
    public static String extractBetween(int index, String content) {
        // offset is the length of the start token: 2, 3 or 4 characters for one-, two- or
        // three-digit indices. Example: "%3hello%4" with index 3 starts at 0 + 2 = 2 and ends at
        // 7, giving "hello".
        String startToken = "%" + index;
        String endToken = "%" + (index + 1);
        int offset = 2;
        if(index >= 100) {
            offset = 4;
        } else if(index >= 10) {
            offset = 3;
        }

        // indexOf finds the first occurrence of each token. If the end token is absent,
        // endPosition is -1 and substring throws StringIndexOutOfBoundsException; a null content
        // throws NullPointerException.
        int startPosition = content.indexOf(startToken) + offset;
        int endPosition = content.indexOf(endToken);
        return content.substring(startPosition, endPosition);
    }

    /**
     * Covers the whole canvas with image 90, shifting it two pixels right and down on each call so
     * the pattern scrolls.
     */
    public static void drawBackground() {
        Bitmap backgroundTile = imageCache.loadImage(90);
        // Rounds the tile count up. For example, a 240-pixel width with 32-pixel tiles gives 240 /
        // 32 = 7, and since 7 × 32 = 224 < 240, tilesX becomes 8.
        int tilesX = Canvas.width / backgroundTile.getWidth();
        if(Canvas.width > backgroundTile.getWidth() * tilesX) {
            ++tilesX;
        }

        int tilesY = Canvas.height / backgroundTile.getHeight();
        if(Canvas.height > backgroundTile.getHeight() * tilesY) {
            ++tilesY;
        }

        // Masking with size - 1 wraps the offset into 0..size-1 only when the tile size is a power
        // of two. With 32, 30 + 2 = 32 and 32 & 31 = 0.
        scrollX = (scrollX = scrollX + 2) & backgroundTile.getWidth() - 1;
        scrollY = (scrollY = scrollY + 2) & backgroundTile.getHeight() - 1;

        // Both loops run count + 1 times and start one tile above and left of the offset (drawY =
        // scrollY - height). This way the strip left bare by the shift is still covered.
        for(int tileY = 0 + scrollY; tilesY >= 0; tilesY--) {
            // & 0xFFFF keeps the low 16 bits, which leaves any position below 65536 unchanged.
            int drawY = (tileY & '\uffff') - backgroundTile.getHeight();

            int columnsLeft = tilesX;
            for(int tileX = scrollX; columnsLeft >= 0; columnsLeft--) {
                int drawX = (tileX & '\uffff') - backgroundTile.getWidth();
                canvas.drawImage(backgroundTile, drawX, drawY);
                tileX += backgroundTile.getWidth();
            }

            tileY += backgroundTile.getHeight();
        }

    }

    /**
     * Draws sixteen bars, four per side, each coloured from its stepTable entry, then rotates
     * stepTable one place. Relative to the offset, the bars start at x 0, 37, 74, 111 along the
     * top (y -4), y 0, 32, 64, 96 down the right (x 144), x 107, 70, 33, -4 along the bottom (y
     * 124), and y 92, 60, 28, -4 up the left (x -4).
     */
    public final void drawFrame(int nOffsetX, int nOffsetY, int nColorType, int nRotationDirection) {
        this.xOffsets[0] = 0;
        this.yOffsets[0] = -4;
        this.xOffsets[1] = 144;
        this.yOffsets[1] = 0;
        this.xOffsets[2] = 107;
        this.yOffsets[2] = 124;
        this.xOffsets[3] = -4;
        this.yOffsets[3] = 92;

        int nRGB;
        int nCenterOffsetX;
        int nCenterOffsetY;
        int i;
        for(i = 15; i >= 0; --i) {
            if(nColorType == 0) {
                // nColorType picks which Canvas.rgb argument varies: 0 the first, 1 the second,
                // any other value the third. That argument gets 75 + step × 4, so step 0 gives 75
                // and step 45 gives 255, while the other two stay at 25.
                nRGB = Canvas.rgb(75 + (this.stepTable[i] << 2), 25, 25);
            } else if(nColorType == 1) {
                nRGB = Canvas.rgb(25, 75 + (this.stepTable[i] << 2), 25);
            } else {
                nRGB = Canvas.rgb(25, 25, 75 + (this.stepTable[i] << 2));
            }

            // i from 15 to 12 is the top, 11 to 8 the right, 7 to 4 the bottom and 3 to 0 the
            // left. As i falls, the bars run clockwise from the top-left corner.
            if(i < 16 && i >= 12) {
                nCenterOffsetX = (15 - i) * 37 + this.xOffsets[0];
                nCenterOffsetY = this.yOffsets[0];
                canvas.fillRect(nOffsetX + nCenterOffsetX, nOffsetY + nCenterOffsetY, nOffsetX + nCenterOffsetX + 37, nOffsetY + nCenterOffsetY + 4, nRGB);
            }

            if(i < 12 && i >= 8) {
                nCenterOffsetX = this.xOffsets[1];
                nCenterOffsetY = (11 - i) * 32 + this.yOffsets[1];
                canvas.fillRect(nOffsetX + nCenterOffsetX, nOffsetY + nCenterOffsetY, nOffsetX + nCenterOffsetX + 4, nOffsetY + nCenterOffsetY + 32, nRGB);
            }

            if(i < 8 && i >= 4) {
                nCenterOffsetX = this.xOffsets[2] - (7 - i) * 37;
                nCenterOffsetY = this.yOffsets[2];
                canvas.fillRect(nOffsetX + nCenterOffsetX, nOffsetY + nCenterOffsetY, nOffsetX + nCenterOffsetX + 37, nOffsetY + nCenterOffsetY + 4, nRGB);
            }

            if(i < 4) {
                nCenterOffsetX = this.xOffsets[3];
                nCenterOffsetY = this.yOffsets[3] - (3 - i) * 32;
                canvas.fillRect(nOffsetX + nCenterOffsetX, nOffsetY + nCenterOffsetY, nOffsetX + nCenterOffsetX + 4, nOffsetY + nCenterOffsetY + 32, nRGB);
            }
        }

        // Rotate the color steps by one position
        if(nRotationDirection == 0) {
            // Direction 0 moves each step to the next higher index and wraps the last one to index
            // 0. Higher indices lie earlier on the clockwise path, so the pattern moves
            // anticlockwise; any other direction moves it clockwise.
            i = this.stepTable[15];

            // Copying from the top index downwards moves each value before it is overwritten.
            for(nCenterOffsetX = 14; nCenterOffsetX >= 0; --nCenterOffsetX) {
                this.stepTable[nCenterOffsetX + 1] = this.stepTable[nCenterOffsetX];
            }

            this.stepTable[0] = (byte)i;
        } else {
            i = this.stepTable[0];

            for(nCenterOffsetX = 14; nCenterOffsetX >= 0; --nCenterOffsetX) {
                // Here the target index 14 - n runs up from 0, so each entry takes its neighbour's
                // value before that neighbour changes. The saved first value then goes to index
                // 15.
                this.stepTable[14 - nCenterOffsetX] = this.stepTable[14 - nCenterOffsetX + 1];
            }

            this.stepTable[15] = (byte)i;
        }

    }

    /**
     * Record layout, shared with saveProgress: header int at 0, characterOrder at bytes 1 to 56, nine
     * counters at 57 to 92 and high scores at 93 to 132. Fields must be read in the same order
     * they are written.
     */
    public final void loadProgress() {
        // Any exception is dropped. Fields already read keep their loaded values, the rest keep
        // their old ones, and saveMissing stays 0 if the failure came after it was reset.
        try {
            this.saveBytes = new byte[256];
            GameRenderer.saveMissing = 0;
            // saveMissing is set to 1 when the record cannot be opened or its header is not
            // positive.
            if(!BatchRenderer.open("lkcgame6")) {
                GameRenderer.saveMissing = 1;
                this.saveBytes = null;
            } else {
                BatchRenderer.read(this.saveBytes.length, this.saveBytes);
                // A header of zero or less counts as no saved progress, and every progress field
                // keeps its current value.
                if(BatchRenderer.readInt(0, this.saveBytes) <= 0) {
                    this.saveBytes = null;
                    GameRenderer.saveMissing = 1;
                } else {
                    // offset steps through 1, 5, ... 53, and (offset - 1) / 4 maps these to
                    // characterOrder indices 0 to 13.
                    for(int offset = 1; offset < 14 * 4 + 1; offset += 4) {
                        // Each readInt reads at the given byte offset in saveBytes, matching the
                        // offset writeInt used in saveProgress.
                        characterOrder[(offset - 1) / 4] = BatchRenderer.readInt(offset, this.saveBytes);
                    }

                    // pos advances four bytes per int. The nine counters end at byte 93, where the
                    // ten scores start, and the scores end at byte 133.
                    int pos = 57;
                    storyStage = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;
                    chosenCharacter = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;
                    coins = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;
                    stage = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;
                    fighterSlide = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;
                    GameRenderer.storyTotal = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;
                    GameRenderer.roundsWon = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;
                    GameRenderer.roundsLost = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;
                    GameRenderer.roundsDrawn = BatchRenderer.readInt(pos, this.saveBytes);
                    pos += 4;

                    for(int scoreSlot = 0; scoreSlot < 10; ++scoreSlot) {
                        stageScores[scoreSlot] = BatchRenderer.readInt(pos, this.saveBytes);
                        pos += 4;
                    }

                    this.saveBytes = null;
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Writes the layout loadProgress reads. It carries on whatever open returns, and any exception
     * is dropped silently.
     */
    public final void saveProgress() {
        try {
            this.saveBytes = new byte[256];
            BatchRenderer.open("lkcgame6");
            // Marks the record as present; the first characterOrder int is written right after
            // this byte, at offset 1.
            this.saveBytes[0] = 1;

            int offset;
            // Uses the same offsets as loadProgress, 1, 5, ... 53, each mapped to index (offset -
            // 1) / 4.
            for(offset = 1; offset < 14 * 4 + 1; offset += 4) {
                BatchRenderer.writeInt(characterOrder[(offset - 1) / 4], this.saveBytes, offset);
            }

            int ptr = 57;
            BatchRenderer.writeInt(storyStage, this.saveBytes, ptr);
            ptr += 4;
            BatchRenderer.writeInt(chosenCharacter, this.saveBytes, ptr);
            ptr += 4;
            BatchRenderer.writeInt(coins, this.saveBytes, ptr);
            ptr += 4;
            BatchRenderer.writeInt(stage, this.saveBytes, ptr);
            ptr += 4;
            BatchRenderer.writeInt(fighterSlide, this.saveBytes, ptr);
            ptr += 4;
            BatchRenderer.writeInt(GameRenderer.storyTotal, this.saveBytes, ptr);
            ptr += 4;
            BatchRenderer.writeInt(GameRenderer.roundsWon, this.saveBytes, ptr);
            ptr += 4;
            BatchRenderer.writeInt(GameRenderer.roundsLost, this.saveBytes, ptr);
            ptr += 4;
            BatchRenderer.writeInt(GameRenderer.roundsDrawn, this.saveBytes, ptr);
            ptr += 4;

            // offset is reused here as the score index, 0 to 9.
            for(offset = 0; offset < 10; ++offset) {
                BatchRenderer.writeInt(stageScores[offset], this.saveBytes, ptr);
                ptr += 4;
            }

            // ptr reaches 133 here, below the 256-byte buffer, so write always runs with 133 as
            // its first argument.
            if(ptr < this.saveBytes.length) {
                BatchRenderer.write(ptr, this.saveBytes);
            }

            this.saveBytes = null;
        } catch (Exception ignored) {
        }

    }

    /**
     * Scratch digit buffer, least significant digit first; drawScore and drawCounter both
     * overwrite it.
     */
    public int[] digits = new int[10];
    /**
     * For each of ten counters, scoreValues is the value shown now and scoreTargets the value it
     * is moving towards.
     */
    public int[] scoreValues = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public int[] scoreTargets = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * counterCells[counter][digit] is the y offset in the digit strip that each digit of a moving
     * counter is cut from.
     */
    public int[][] counterCells = new int[10][10];
    /**
     * counterKinds holds each counter's speed class (0, 1, 2 or 100), counterDirs +1 or -1, and
     * counterSteps the pixels scrolled towards the next unit change.
     */
    public byte[] counterKinds = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public byte[] counterDirs = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    public int[] counterSteps = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Draws value as plain digits, starting at drawX and moving right, with no animation state.
     */
    public final void drawScore(int drawX, int drawY, int value, int spriteIndex) {
        int digitCount = 0;

        // Splits off digits least significant first and stops once the quotient is zero, so value
        // 0 still gives one digit. Ten passes cover any non-negative int, since 2147483647 has ten
        // digits. For 407 the buffer holds 7, 0, 4 with a count of 3.
        for(int i = 0; i < 10; ++i) {
            this.digits[digitCount++] = value % 10;
            value /= 10;
            if(value == 0) {
                break;
            }
        }

        int digitIndex = 0;
        Bitmap numberSprite;
        int drawColumn;
        // Each case picks a vertical strip, where digit d is cut from y = d × cell height.
        // spriteIndex 3 uses image 82, 2 uses image 32 with 10 × 12 cells, 1 uses image 27, and
        // any other value uses image 26; all but image 32 use 16 × 20 cells.
        if(spriteIndex == 3) {
            numberSprite = imageCache.loadImage(82);
            digitIndex = digitCount - 1;

            // Draws from the most significant digit at drawX. A null image skips the draw but
            // still advances the column, so later digits keep their positions.
            for(drawColumn = 0; digitIndex >= 0; --digitIndex) {
                if(numberSprite != null) {
                    canvas.drawRegion(numberSprite, 0, this.digits[digitIndex] * 20, 16, 20, drawX + drawColumn * 16, drawY);
                }

                ++drawColumn;
            }
        } else if(spriteIndex == 2) {
            numberSprite = imageCache.loadImage(32);
            digitIndex = digitCount - 1;

            for(drawColumn = 0; digitIndex >= 0; --digitIndex) {
                if(numberSprite != null) {
                    canvas.drawRegion(numberSprite, 0, this.digits[digitIndex] * 12, 10, 12, drawX + drawColumn * 10, drawY);
                }

                ++drawColumn;
            }
        } else if(spriteIndex == 1) {
            numberSprite = imageCache.loadImage(27);
            digitIndex = digitCount - 1;

            for(drawColumn = 0; digitIndex >= 0; --digitIndex) {
                if(numberSprite != null) {
                    canvas.drawRegion(numberSprite, 0, this.digits[digitIndex] * 20, 16, 20, drawX + drawColumn * 16, drawY);
                }

                ++drawColumn;
            }
        } else {
            numberSprite = imageCache.loadImage(26);
            digitIndex = digitCount - 1;

            for(drawColumn = 0; digitIndex >= 0; --digitIndex) {
                if(numberSprite != null) {
                    canvas.drawRegion(numberSprite, 0, this.digits[digitIndex] * 20, 16, 20, drawX + drawColumn * 16, drawY);
                }

                ++drawColumn;
            }
        }

    }

    /**
     * Draws a rolling counter. digitCount 0 draws a plain score, -1 resets all counters,
     * -2 sets a counter without animation; otherwise the counter rolls towards value.
     */
    public final void drawCounter(int digitCount, int counterIndex, int operation, int drawX, int drawY, int value, int spriteIndex) {
        int digitIndex;
        int digitIndexNot;
        // This plain form ignores counterIndex and operation.
        if(digitCount == 0) {
            this.drawScore(drawX, drawY, value, spriteIndex);
        } else if(digitCount == -1) {
            for(digitIndex = 0; digitIndex < 10; ++digitIndex) {
                this.counterSteps[digitIndex] = 0;
            }

            for(digitIndex = 0; digitIndex < 10; ++digitIndex) {
                for(digitIndexNot = 0; digitIndexNot < 10; ++digitIndexNot) {
                    this.counterCells[digitIndex][digitIndexNot] = 0;
                }
            }

            for(digitIndex = 0; digitIndex < 10; ++digitIndex) {
                this.scoreValues[digitIndex] = 0;
                this.scoreTargets[digitIndex] = 0;
            }
        } else if(digitCount == -2) {
            // counterIndex is not clamped in this branch, so the caller must keep it within 0 to
            // 9.
            this.scoreValues[counterIndex] = value;
            this.scoreTargets[counterIndex] = value;
        } else {
            // Clamps an out-of-range index to the first or last of the ten counters.
            if(counterIndex <= 0) {
                counterIndex = 0;
            }

            if(counterIndex >= 9) {
                counterIndex = 9;
            }

            // operation picks the speed class: 0 gives 0, 1 gives 1, 2 to 99 give 2, and 100 or
            // more gives 100. A negative operation picks the class by distance, below.
            if(operation == 0) {
                this.counterKinds[counterIndex] = 0;
            }

            if(operation == 1) {
                this.counterKinds[counterIndex] = 1;
            }

            if(operation >= 2) {
                this.counterKinds[counterIndex] = 2;
            }

            if(operation >= 100) {
                this.counterKinds[counterIndex] = 100;
            }

            this.scoreTargets[counterIndex] = value;
            if(value >= this.scoreValues[counterIndex]) {
                this.counterDirs[counterIndex] = 1;
            } else {
                this.counterDirs[counterIndex] = -1;
            }

            // The class comes from value minus the shown value: within ±10 it is 0, up to ±100 it
            // is 1, and beyond that it is 2. For example, 250 against 200 gives 50, which is class
            // 1.
            if(operation <= -1) {
                digitIndex = value - this.scoreValues[counterIndex];
                if(digitIndex > 100) {
                    this.counterKinds[counterIndex] = 2;
                }

                if(digitIndex > 10 && digitIndex <= 100) {
                    this.counterKinds[counterIndex] = 1;
                }

                if(digitIndex >= 0 && digitIndex <= 10) {
                    this.counterKinds[counterIndex] = 0;
                }

                if(digitIndex < -100) {
                    this.counterKinds[counterIndex] = 2;
                }

                if(digitIndex >= -100 && digitIndex < -10) {
                    this.counterKinds[counterIndex] = 1;
                }

                if(digitIndex >= -10 && digitIndex < 0) {
                    this.counterKinds[counterIndex] = 0;
                }
            }

            // Operation 100 jumps 71 per call towards the target and clamps on overshoot. For a
            // target of 150 from 0, the value goes 0, 71, 142, then 150.
            if(operation == 100) {
                this.scoreValues[counterIndex] += this.counterDirs[counterIndex] * 71;
                if(this.counterDirs[counterIndex] == -1) {
                    if(this.scoreTargets[counterIndex] >= this.scoreValues[counterIndex]) {
                        this.scoreValues[counterIndex] = this.scoreTargets[counterIndex];
                    }
                } else if(this.scoreTargets[counterIndex] <= this.scoreValues[counterIndex]) {
                    this.scoreValues[counterIndex] = this.scoreTargets[counterIndex];
                }
            }

            // digits holds the shown value before this call's step, and the upper rolling cells
            // below take their offsets from it.
            int remaining = this.scoreValues[counterIndex];

            for(digitIndexNot = 0; digitIndexNot < 10; ++digitIndexNot) {
                this.digits[digitIndexNot] = 0;
            }

            digitIndex = 0;

            int counterIndexNot;
            for(counterIndexNot = 0; counterIndexNot < 10; ++counterIndexNot) {
                this.digits[digitIndex++] = remaining % 10;
                remaining /= 10;
                if(remaining == 0) {
                    break;
                }
            }

            Bitmap counterSprite = null;
            int cellHeight = 20;
            int cellWidth = 16;
            int step = 5;
            int maxValue = 100;
            // Sets the scroll speed per class and the strip. Images 26 and 27 use 16 × 20 cells,
            // steps of 2, 5 or 10 for classes 0, 1 and 2, and a wrap at 100. Any other spriteIndex
            // uses image 32 with 10 × 12 cells, steps of 2, 3 or 6, and a wrap at 60. Class 100
            // gets step 0 in both cases.
            if(spriteIndex == 0) {
                counterSprite = imageCache.loadImage(26);
                counterIndexNot = this.counterKinds[counterIndex];
                step = counterIndexNot == 0?2:0;
                if(counterIndexNot == 1) {
                    step = 5;
                }

                if(counterIndexNot == 2) {
                    step = 10;
                }

                if(counterIndexNot == 100) {
                    step = 0;
                }
            } else if(spriteIndex == 1) {
                counterSprite = imageCache.loadImage(27);
                counterIndexNot = this.counterKinds[counterIndex];
                step = counterIndexNot == 0?2:0;
                if(counterIndexNot == 1) {
                    step = 5;
                }

                if(counterIndexNot == 2) {
                    step = 10;
                }

                if(counterIndexNot == 100) {
                    step = 0;
                }
            } else {
                counterSprite = imageCache.loadImage(32);
                counterIndexNot = this.counterKinds[counterIndex];
                step = 0;
                if(counterIndexNot == 100) {
                    step = 0;
                }

                maxValue = 60;
                if(counterIndexNot == 2) {
                    step = 6;
                }

                if(counterIndexNot == 1) {
                    step = 3;
                }

                if(counterIndexNot == 0) {
                    step = 2;
                }

                cellHeight = 12;
                cellWidth = 10;
            }

            // Scroll the lowest digit and move the value one unit per full cell height
            if(this.scoreTargets[counterIndex] != this.scoreValues[counterIndex]) {
                // One unit passes every cellHeight / step calls; for example, class 1 on image 26
                // takes 20 / 5 = 4 calls. With step 0, counterSteps never reaches cellHeight, so a
                // class-100 counter changes only through the 71 jump of operation 100.
                if(this.counterDirs[counterIndex] == 1) {
                    this.counterCells[counterIndex][0] += step;
                    this.counterSteps[counterIndex] += step;
                    if(this.counterSteps[counterIndex] >= cellHeight) {
                        ++this.scoreValues[counterIndex];
                        this.counterSteps[counterIndex] = 0;
                    }

                    // Counting up wraps the lowest digit's offset back to 0 once it reaches
                    // maxValue.
                    if(this.counterCells[counterIndex][0] >= maxValue) {
                        this.counterCells[counterIndex][0] = 0;
                    }

                    // Upper digits sit exactly on their cells, digit × cellHeight, taken from the
                    // value before this call's step.
                    for(counterIndexNot = 1; counterIndexNot < 10; ++counterIndexNot) {
                        this.counterCells[counterIndex][counterIndexNot] = this.digits[counterIndexNot] * cellHeight;
                    }
                } else {
                    this.counterCells[counterIndex][0] -= step;
                    this.counterSteps[counterIndex] += step;
                    if(this.counterSteps[counterIndex] >= cellHeight) {
                        --this.scoreValues[counterIndex];
                        this.counterSteps[counterIndex] = 0;
                    }

                    // Counting down wraps the lowest offset from 0 or below back up to maxValue.
                    if(this.counterCells[counterIndex][0] <= 0) {
                        this.counterCells[counterIndex][0] = maxValue;
                    }

                    for(counterIndexNot = 1; counterIndexNot < 10; ++counterIndexNot) {
                        this.counterCells[counterIndex][counterIndexNot] = this.digits[counterIndexNot] * cellHeight;
                    }
                }
            }

            // Rebuilds the digits from the stepped value. digitIndex ends as its count of
            // significant digits, which layouts 100 and 200 use.
            remaining = this.scoreValues[counterIndex];

            for(digitIndexNot = 0; digitIndexNot < 10; ++digitIndexNot) {
                this.digits[digitIndexNot] = 0;
            }

            digitIndex = 0;

            for(digitIndexNot = 0; digitIndexNot < 10; ++digitIndexNot) {
                this.digits[digitIndex++] = remaining % 10;
                remaining /= 10;
                if(remaining == 0) {
                    break;
                }
            }

            counterIndexNot = 0;
            int digitSlot;
            // A settled counter draws exact digit cells. digitCount up to 10 draws that many
            // digits with leading zeros (42 with 5 gives 00042). 100 draws the significant digits
            // from drawX rightwards, and 200 right-aligns them to end at drawX.
            if(this.scoreTargets[counterIndex] == this.scoreValues[counterIndex]) {
                if(digitCount <= 10) {
                    for(digitSlot = digitCount - 1; digitSlot >= 0; --digitSlot) {
                        if(counterSprite != null) {
                            canvas.drawRegion(counterSprite, 0, this.digits[digitSlot] * cellHeight, cellWidth, cellHeight, drawX + counterIndexNot * cellWidth, drawY);
                        }

                        ++counterIndexNot;
                    }
                }

                if(digitCount == 100) {
                    for(digitSlot = digitIndex - 1; digitSlot >= 0; --digitSlot) {
                        if(counterSprite != null) {
                            canvas.drawRegion(counterSprite, 0, this.digits[digitSlot] * cellHeight, cellWidth, cellHeight, drawX + counterIndexNot * cellWidth, drawY);
                        }

                        ++counterIndexNot;
                    }
                }

                if(digitCount == 200) {
                    for(digitSlot = digitIndex - 1; digitSlot >= 0; --digitSlot) {
                        if(counterSprite != null) {
                            // Shifted left by digitIndex cells, so three 16-pixel digits land at
                            // drawX - 48, -32 and -16.
                            canvas.drawRegion(counterSprite, 0, this.digits[digitSlot] * cellHeight, cellWidth, cellHeight, drawX + counterIndexNot * cellWidth - digitIndex * cellWidth, drawY);
                        }

                        ++counterIndexNot;
                    }
                }
            } else {
                // A moving counter uses the same three layouts but cuts each digit at its
                // counterCells offset. That offset was set in this call's step, so the lowest
                // digit shows mid-roll while the others hold still.
                if(digitCount <= 10) {
                    counterIndexNot = 0;

                    for(digitSlot = digitCount - 1; digitSlot >= 0; --digitSlot) {
                        if(counterSprite != null) {
                            canvas.drawRegion(counterSprite, 0, this.counterCells[counterIndex][digitSlot], cellWidth, cellHeight, drawX + counterIndexNot * cellWidth, drawY);
                        }

                        ++counterIndexNot;
                    }
                }

                if(digitCount == 100) {
                    counterIndexNot = 0;

                    for(digitSlot = digitIndex - 1; digitSlot >= 0; --digitSlot) {
                        if(counterSprite != null) {
                            canvas.drawRegion(counterSprite, 0, this.counterCells[counterIndex][digitSlot], cellWidth, cellHeight, drawX + counterIndexNot * cellWidth, drawY);
                        }

                        ++counterIndexNot;
                    }
                }

                if(digitCount == 200) {
                    counterIndexNot = 0;

                    for(digitSlot = digitIndex - 1; digitSlot >= 0; --digitSlot) {
                        if(counterSprite != null) {
                            canvas.drawRegion(counterSprite, 0, this.counterCells[counterIndex][digitSlot], cellWidth, cellHeight, drawX + counterIndexNot * cellWidth - digitIndex * cellWidth, drawY);
                        }

                        ++counterIndexNot;
                    }
                }
            }

        }
    }
}
