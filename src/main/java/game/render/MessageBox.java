/*
 * Shows a framed dialog box whose text is either loaded from numbered message assets or passed in,
 * then revealed page by page and closed on input. A caller opens it with start or startText. Each
 * frame it calls updateInput, which turns key presses and an optional frame limit into bits of the
 * static flags word. It then calls draw, which reads those bits to grow the frame, lay out
 * characters, act on %-codes, wait at full pages and finally set the closed bit. Because flags,
 * shownColumns and totalColumns are static, all instances share one open or closed state and one
 * frame width.
 */
package game.render;

import android.content.res.AssetManager;

import config.GameConfig;
import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;
import engine.FrameTimer;
import java.io.InputStream;

public final class MessageBox {
    /**
     * Frame limit for auto-advance; start sets 0, which disables it, while startText takes it from
     * frameLimit.
     */
    public long maxTicks;
    public long tickCount;
    public long savedTick;
    public String text;
    /**
     * The three slot arrays are only touched under bit 0x4000: start and startText give both slots
     * a fresh GameConfig and a zero count, and recycle nulls them.
     */
    public int[] slotCounts = new int[2];
    public int[] slotBounds = new int[2];
    public GameConfig[] slots = new GameConfig[2];
    public short width;
    public short height;
    public short padX;
    public short padY;
    public int originX;
    public int originY;
    public int textColor;
    public int shadowColor;
    /**
     * Passed unchanged as the last argument of every drawChar call; start and startText set 1,
     * setFast sets 6.
     */
    public int state;
    public int lineHeight;
    /**
     * Draws to wait per newly revealed character; 0 or 1 reveals the rest of the page in a single
     * draw.
     */
    public int pauseLength;
    public int pauseCounter;
    /**
     * readPos is where the current page starts; stopPos is the furthest position already revealed,
     * or the next page's start while a full page waits.
     */
    public int readPos;
    public int stopPos;
    /**
     * Shared bits: 0x1000000 closed, 0x20000 advance requested, 0x4000000 waiting at a full page,
     * 0x8000000 confirm pending, 0x2000000 end of text reached, 0x10000000 finished, 0x200000
     * keeps a finished box open; 0x10, 0x20 and 0x40 pick the pointer side and the opening
     * animation.
     */
    public static int flags;
    public String speakerName;
    public int nameColor;
    public int nameBoxWidth;
    /**
     * Frame width in 24-pixel tiles as drawn now; it grows toward totalColumns during the opening
     * animation.
     */
    public static int shownColumns;
    public static int totalColumns;
    public int rowCount;
    public static StringBuffer textBuf = new StringBuffer();
    public static GameConfig gameSettings;
    public static BatchRenderer keys;
    public static FrameTimer frameTimer;
    public static Canvas painter;
    public static ImageCache imageSource;
    /**
     * Paired by index with shadowPalette; setColorScheme and a digit after %C pick entries 0 to 9
     * of both.
     */
    public static int[] textPalette = new int[] {
        0xFFFFFF, 0xF0F0F0, 0xF0F0F0, 0xF0F0F0, 0x000000,
        0x000000, 0xF0F000, 0x000000, 0x000000, 0x000000
    };
    public static int[] shadowPalette = new int[] {
        0xF0F0F0, 0x000000, 0x000000, 0x1C00B4, 0xF0F0F0,
        0xF0F0F0, 0x000000, 0x000000, 0x000000, 0x000000
    };

    public static boolean isDone() {
        return (flags & 0x1000000) != 0;
    }

    /** True while a box is open, i.e. the closed bit 0x1000000 is clear. */
    public static boolean isActive() {
        return (flags & 0x1000000) == 0;
    }

    /**
     * Returns message index from the msg asset files, or null when any read or lookup throws.
     * Example: index 300 opens file number 3 and reads entry 44.
     */
    public static String loadText(int index) {
        byte[] countBytes = new byte[2];
        int countRead = 0;
        byte[] dataBytes = null;
        // getClass() throws NullPointerException when gameSettings is null; the result is unused.
        gameSettings.getClass();
        // GameConfig.locale 0 selects the file set named with a "1" after "msg".
        String fileTag = GameConfig.locale == 0 ? "1" : "";
        String text = null;

        try {
            AssetManager assets = GameRenderer.appContext.getAssets();
            // Messages are grouped 128 per file; a file starts with an entry count and an offset table.
            int fileNumber = (index >> 7) + 1;
            InputStream is = assets.open("msg" + fileTag + fileNumber + ".bin");
            do {
                try {
                    // A read may return fewer bytes than asked, so each loop gathers until full
                    // and stops at end of stream or on an exception.
                    int count = is.read(countBytes, countRead, 2 - countRead);
                    countRead += count;
                    if (count == -1) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            } while (countRead < 2);

            int entryCount = BatchRenderer.readShort(0, countBytes);
            short[] offsets = new short[entryCount];
            dataBytes = new byte[2 * entryCount];
            int tableRead = 0;

            do {
                try {
                    int count = is.read(dataBytes, tableRead, 2 * entryCount - tableRead);
                    tableRead += count;
                    if (count == -1) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            } while (tableRead < 2 * entryCount);

            for (int i = 0; i < entryCount; i++) {
                offsets[i] = BatchRenderer.readShort(i * 2, dataBytes);
            }

            is.close();
            is = GameRenderer.appContext.getAssets().open("msg" + fileTag + fileNumber + ".bin");
            // Offsets count from the end of the table: 2 count bytes plus 2 bytes per entry.
            long skip = (short) (2 + (2 * entryCount)) + offsets[index &= 0x7F];

            while (true) {
                try {
                    // skip may stop short, so the remainder is retried until the whole distance is
                    // covered.
                    long skipped = is.skip(skip);
                    if (skipped >= skip) {
                        break;
                    }
                    skip -= skipped;
                    if (skip <= 0L) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }

            // The next offset ends the entry, so the table's last offset only closes the entry
            // before it; an index past the table throws and leaves text null.
            int textLen = offsets[index + 1] - offsets[index];
            dataBytes = new byte[textLen];
            int textRead = 0;

            do {
                try {
                    int count = is.read(dataBytes, textRead, textLen - textRead);
                    textRead += count;
                    if (count == -1) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            } while (textRead < textLen);

            is.close();
            text = BatchRenderer.decodeString(dataBytes);
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * Draws a nine-part frame from 24-pixel tiles of image 89. widthN 5 puts the right column at
     * left + 96, with three edge tiles between. edgeMode bits 2, 8, 4 and 16 place a pointer tile,
     * drawn only once shownColumns reaches totalColumns. Bit 1 adds the bobbing cursor. Flag 0x400
     * skips the frame but not the cursor.
     */
    public static void drawFrame(int left, int top, int widthN, int heightN, int edgeMode) {
        int[] fillColors = new int[] {
            0xFFFFFF, 0xFFDBE2, 0xFF0000, 0x00FF00, 0x4747FF
        };
        int bodyWidth = widthN - 1;
        int bodyHeight = heightN - 1;
        int right = left + bodyWidth * 24;
        int bottom = top + bodyHeight * 24;

        if ((flags & 0x400) == 0) {
            imageSource.getClass();
            Bitmap frameBitmap = ImageCache.loadImage(89);
            if (frameBitmap == null) {
                return;
            }

            // Corners come from the outer cells of a 3x3 grid of 24-pixel source tiles; the edges
            // use the middle cells.
            painter.drawRegion(frameBitmap, 0, 0, 24, 24, left, top, 0);
            painter.drawRegion(frameBitmap, 48, 0, 24, 24, right, top, 0);
            painter.drawRegion(frameBitmap, 0, 48, 24, 24, left, bottom, 0);
            painter.drawRegion(frameBitmap, 48, 48, 24, 24, right, bottom, 0);

            int topEdgeX = left + 24;
            int i = topEdgeX;
            for (int col = 1; col < bodyWidth; col++) {
                painter.drawRegion(frameBitmap, 24, 0, 24, 24, i, top, 0);
                painter.drawRegion(frameBitmap, 24, 48, 24, 24, i, bottom, 0);
                i += 24;
            }

            int leftEdgeY = top + 24;
            int j = leftEdgeY;
            for (int row = 1; row < bodyHeight; row++) {
                painter.drawRegion(frameBitmap, 0, 24, 24, 24, left, j, 0);
                painter.drawRegion(frameBitmap, 48, 24, 24, 24, right, j, 0);
                j += 24;
            }

            painter.fillRect(topEdgeX, leftEdgeY, right, bottom, fillColors[0]);
            if (shownColumns >= totalColumns) {
                if ((edgeMode & 2) != 0) {
                    // In gameMode 4 the pointer sits below the bottom edge instead of above the
                    // top edge.
                    if (GameView.gameMode != 4) {
                        painter.drawRegion(frameBitmap, 0, 72, 24, 24, 16 + left + 72, top - 12);
                    } else {
                        painter.drawRegion(frameBitmap, 24, 72, 24, 24, 16 + left + 32, bottom);
                    }
                } else if ((edgeMode & 8) != 0) {
                    if (GameView.gameMode != 4) {
                        painter.drawRegion(frameBitmap, 48, 72, 24, 24, right - 12 - 72, top - 12);
                    } else {
                        painter.drawRegion(frameBitmap, 24, 72, 24, 24, right - 128, bottom);
                    }
                } else if ((edgeMode & 4) != 0) {
                    painter.drawRegion(frameBitmap, 24, 72, 24, 24, left + widthN / 2 * 24 - 48, bottom);
                } else if ((edgeMode & 16) != 0) {
                    painter.drawRegion(frameBitmap, 48, 72, 24, 24, left + 16 + (Canvas.width >> 1) - 48, top - 12);
                }
            }
        }

        if ((edgeMode & 1) != 0) {
            imageSource.getClass();
            // (frameCount & 3) >> 1 runs 0, 0, 1, 1, so the cursor bobs by one pixel every two
            // frames.
            painter.drawImage(ImageCache.loadImage(128), right - 8, bottom - ((FrameTimer.frameCount & 3) >> 1) - 6);
        }
    }

    /**
     * Size in pixels, rounded up to 27-pixel units for the tile counts. Example: pixelWidth 200 gives
     * 8 columns.
     */
    public final void start(int textIndex, int x, int y, int pixelWidth, int pixelHeight, int modeFlags) {
        // Places the slot bounds 120 pixels beyond each screen edge.
        if ((modeFlags & 16384) != 0) {
            for (int i = 0; i < 2; i++) {
                this.slots[i] = new GameConfig();
                this.slotCounts[i] = 0;
            }
            this.slotBounds[0] = -120;
            this.slotBounds[1] = 120 + Canvas.width;
        }

        this.speakerName = null;
        this.text = null;
        this.text = loadText(textIndex);
        // Replaces every shared bit, so any state left by the previous box is dropped and the box
        // opens unless modeFlags carries 0x1000000.
        flags = modeFlags;
        this.state = 1;
        this.lineHeight = 21;
        // Unlike startText, start keeps the given pixel size; only the tile counts are rounded.
        // Example: pixelHeight 100 gives 4 rows.
        this.width = (short) pixelWidth;
        this.height = (short) pixelHeight;
        shownColumns = pixelWidth / 27;
        if (pixelWidth % 27 != 0) {
            shownColumns++;
        }
        this.rowCount = pixelHeight / 27;
        if (pixelHeight % 27 != 0) {
            this.rowCount++;
        }
        totalColumns = shownColumns;
        // Any of 0x10, 0x20 or 0x40 starts the frame at zero width so that draw can grow it.
        if ((modeFlags & 112) != 0) {
            shownColumns = 0;
        }
        this.maxTicks = 0L;
        this.tickCount = 0L;
        this.originX = x;
        this.originY = y;
        // Colours and padding set before start are kept; only an all-zero pair falls back.
        // Example: setColorScheme(7) yields two zeros, so the next start resets to scheme 0.
        if (this.textColor == 0 && this.shadowColor == 0) {
            this.textColor = textPalette[0];
            this.shadowColor = shadowPalette[0];
        }
        if (this.padX == 0 && this.padY == 0) {
            this.padX = 25;
            this.padY = 15;
        }
        this.readPos = 0;
        this.stopPos = 0;
    }

    /**
     * Works like start but takes the text directly. It stores width and height rounded up to whole
     * 27-pixel tiles (200 becomes 216), and it arms the frame limit.
     */
    public final void startText(String text, int x, int y, int pixelWidth, int pixelHeight, long frameLimit, int modeFlags) {
        if ((modeFlags & 16384) != 0) {
            for (int i = 0; i < 2; i++) {
                this.slots[i] = new GameConfig();
                this.slotCounts[i] = 0;
            }
            this.slotBounds[0] = -120;
            this.slotBounds[1] = 120 + Canvas.width;
        }

        this.speakerName = null;
        this.text = text;
        flags = modeFlags;
        this.state = 1;
        this.lineHeight = 21;
        shownColumns = pixelWidth / 27;
        if (pixelWidth % 27 != 0) {
            shownColumns++;
        }
        this.rowCount = pixelHeight / 27;
        if (pixelHeight % 27 != 0) {
            this.rowCount++;
        }
        this.width = (short) (shownColumns * 27);
        this.height = (short) (this.rowCount * 27);
        totalColumns = shownColumns;
        if ((modeFlags & 112) != 0) {
            shownColumns = 0;
        }
        this.maxTicks = frameLimit;
        this.tickCount = 0L;
        this.originX = x;
        this.originY = y;
        if (this.textColor == 0 && this.shadowColor == 0) {
            this.textColor = textPalette[0];
            this.shadowColor = shadowPalette[0];
        }
        if (this.padX == 0 && this.padY == 0) {
            this.padX = 25;
            this.padY = 15;
        }
        this.readPos = 0;
        this.stopPos = 0;
        this.nameColor = this.textColor;
    }

    /**
     * Held keys only request advance (0x20000), which makes draw show the full width and drop
     * character delays. Fresh presses of 12, 23 or 10, or an expired frame limit, also count as a
     * confirm. A confirm sets 0x8000000 only while waiting at a page or at the end.
     */
    public final void updateInput() {
        if ((flags & 0x1000000) != 0) {
            return;
        }

        boolean advance = keys.isKeyDown(19) || keys.isKeyDown(9);
        boolean fastForward = false;
        if (keys.isKeyDown(20) || keys.isKeyDown(15)) {
            advance = true;
        }
        if (keys.isKeyDown(21) || keys.isKeyDown(11)) {
            advance = true;
        }
        if (keys.isKeyDown(22) || keys.isKeyDown(13)) {
            advance = true;
        }
        if (keys.justPressed(12) || keys.justPressed(23) || keys.justPressed(10)) {
            advance = true;
            fastForward = true;
        }
        // Counts one per call; once maxTicks is reached it stops counting and each further call
        // forces a confirm.
        if (this.maxTicks > 0L) {
            if (this.tickCount >= this.maxTicks) {
                advance = true;
                fastForward = true;
            } else {
                this.tickCount++;
            }
        }
        if (advance) {
            flags |= 0x20000;
        }
        if ((flags & 0x4000000) != 0 && fastForward) {
            flags |= 0x8000000;
        }
        if ((flags & 0x10000000) != 0 && fastForward) {
            flags |= 0x8000000;
        }
    }

    public final void recycle() {
        // Closes the box and releases cached glyphs 60 to 66. The mask clears 0x8, 0x20000,
        // 0x2000000, 0x8000000 and 0x10000000.
        flags |= 0x1000000;
        this.text = null;
        this.speakerName = null;
        this.tickCount = this.maxTicks;
        if ((flags & 0x4000) != 0) {
            for (int i = 0; i < 2; i++) {
                this.slots[i] = null;
            }
        }
        flags &= 0xE5FDFFF7;
        for (int glyph = 60; glyph <= 66; glyph++) {
            imageSource.getClass();
            ImageCache.clearChar(glyph);
        }
        System.gc();
    }

    public final void setColorScheme(int which) {
        // Indexes above 9 are ignored and the current colours are kept.
        if (which > 9) {
            return;
        }
        this.textColor = textPalette[which];
        this.shadowColor = shadowPalette[which];
    }

    public final void setFast() {
        this.state = 6;
    }

    /**
     * Positions and grows the frame, then walks characters from readPos. It wraps at endX and
     * stops at a full page, at a %P, on the reveal delay or at the end of text. It then draws the
     * speaker name box above the top-left corner. Page turns and closing happen here once
     * updateInput has set 0x8000000.
     */
    public final void draw() {
        if ((flags & 0x1000000) != 0) {
            return;
        }
        String str = this.text;
        if (str == null) {
            return;
        }

        int textColor = this.textColor;
        int shadowColor = this.shadowColor;
        int pos = this.readPos;
        int boxXRaw = this.originX;
        int boxYRaw = this.originY;

        // Example: Canvas.width 240, width 216 and originX 0 give x 12.
        if ((flags & 0x2) != 0) {
            boxXRaw = (Canvas.width - (width + boxXRaw)) >> 1;
        }
        if ((flags & 0x4) != 0) {
            boxYRaw = (Canvas.height - (height + boxYRaw)) >> 1;
        }
        // An advance request ends the opening animation at once.
        if ((flags & 0x20000) != 0) {
            shownColumns = totalColumns;
        }
        // Grows by two columns per frame, clamped to totalColumns.
        if ((flags & 0x30) != 0) {
            shownColumns += 2;
            if (shownColumns >= totalColumns) {
                shownColumns = totalColumns;
            }
        }
        if ((flags & 0x840) != 0) {
            shownColumns += 2;
            if (shownColumns >= totalColumns) {
                shownColumns = totalColumns;
            }
            // With 0x40 or 0x800 the growing frame stays centred on the screen.
            boxXRaw = (Canvas.width - shownColumns * 24) >> 1;
        }
        if ((flags & 0x20) != 0) {
            // Shifts right by the columns not yet shown, so the right edge stays fixed. Example:
            // totalColumns 8, shownColumns 2 shifts 144 pixels.
            boxXRaw += (totalColumns - shownColumns) * 24;
        }

        int curX = boxXRaw + padX;
        int curY = boxYRaw + padY;
        // The right margin is twice padX. Example: boxX 0, width 216 and padX 25 let text run up
        // to x 166.
        int endX = boxXRaw + width - (padX << 1);
        int endY = boxYRaw + height - padY;

        frameTimer.getClass();
        savedTick = FrameTimer.ticks;
        // While a confirm is pending, or with 0x80, the frame omits the cursor; otherwise edgeMode
        // also carries bit 1.
        if ((flags & 0x8000000) != 0 || (flags & 0x80) != 0) {
            if ((flags & 0x10) != 0) {
                drawFrame(boxXRaw, boxYRaw, shownColumns, rowCount, 2);
            } else if ((flags & 0x20) != 0) {
                drawFrame(boxXRaw, boxYRaw, shownColumns, rowCount, 8);
            } else if ((flags & 0x40) != 0) {
                drawFrame(boxXRaw, boxYRaw, shownColumns, rowCount, 4);
            } else {
                drawFrame(boxXRaw, boxYRaw, shownColumns, rowCount, 16);
            }
        } else if ((flags & 0x10) != 0) {
            drawFrame(boxXRaw, boxYRaw, shownColumns, rowCount, 3);
        } else if ((flags & 0x20) != 0) {
            drawFrame(boxXRaw, boxYRaw, shownColumns, rowCount, 9);
        } else if ((flags & 0x40) != 0) {
            drawFrame(boxXRaw, boxYRaw, shownColumns, rowCount, 5);
        } else {
            drawFrame(boxXRaw, boxYRaw, shownColumns, rowCount, 17);
        }

        painter.getClass();
        char[] chars = str.toCharArray();
        int totalChars = str.length();

        while (true) {
            // Each character past stopPos waits pauseLength draws, and an advance request removes
            // the wait. Example: pauseLength 2 reveals one more character every second draw.
            if (pos > stopPos) {
                if ((flags & 0x20000) != 0) {
                    this.pauseCounter = 0;
                }
                this.pauseCounter--;
                if (this.pauseCounter > 0) {
                    break;
                }
                this.pauseCounter = this.pauseLength;
                stopPos = pos;
            }

            // A confirm at a full page starts the next page from stopPos, with the cursor back at
            // the top-left.
            if ((flags & 0x4000000) != 0) {
                flags &= 0xFFFDFFFF;
                if ((flags & 0x8000000) != 0) {
                    pos = stopPos;
                    readPos = pos;
                    curX = padX + boxXRaw;
                    curY = padY + boxYRaw;
                    tickCount = savedTick;
                    flags &= 0xF3FFFFFF;
                }
            }

            // At the end of text the reveal stops, and the box is marked finished with advance
            // requested, so the next confirm closes it.
            if ((flags & 0x2000000) != 0) {
                stopPos = readPos;
                flags = 0x10020000 | (flags & 0xFDFFFFFF);
                break;
            }

            if ((flags & 0x10000000) != 0) {
                flags |= 0x20000;
                // A confirm after the end closes the box unless 0x200000 is set.
                if ((flags & 0x8000000) != 0 && (flags & 0x200000) == 0) {
                    text = null;
                    speakerName = null;
                    tickCount = savedTick;
                    flags = (flags | 0x1000000) & 0xE5FDFFFF;
                    break;
                }
            }

            // Running off the string counts as end of text; tabs, backspaces and U+FEFF are
            // skipped without drawing.
            char ch = pos < totalChars ? chars[pos] : 0;
            if (ch == 0) {
                flags |= 0x2000000;
            } else if (ch != '\t' && ch != '\b' && ch != 65279) {
                if (ch != '%') {
                    painter.drawChar(ch, curX, curY, textColor, shadowColor, state);
                    pos++;
                    painter.getClass();
                    int advance = Canvas.charWidth(ch);
                    // Wraps before a glyph would cross endX; if the new line would not fit above
                    // endY, the page is full and waits at pos.
                    if (curX >= endX - advance) {
                        curX = boxXRaw + padX;
                        curY += lineHeight;
                        if (curY >= endY - lineHeight) {
                            stopPos = pos;
                            flags |= 0x4000000;
                            break;
                        }
                        continue;
                    }
                    curX += advance;
                    continue;
                }

                // Control codes: %N/%Q line break, %T speaker name, %t already read name, %C colour, %P page break.
                this.pauseCounter = 0;
                if (pos + 1 >= totalChars) {
                    break;
                }

                ch = chars[pos + 1];
                if (ch != 'N' && ch != 'Q') {
                    if (ch != 'T') {
                        if (ch != 't') {
                            if (ch == 'C') {
                                if (pos + 2 >= totalChars) {
                                    break;
                                }
                                ch = chars[pos + 2];
                                // Example: %C6 gives text 0xF0F000 on shadow 0x000000.
                                textColor = textPalette[ch - 48];
                                shadowColor = shadowPalette[ch - 48];
                                pos += 3;
                                continue;
                            }
                            if (ch == 'P') {
                                // %P records the next page start only once; the loop stops here on
                                // each draw until a confirm moves readPos past it.
                                if ((flags & 0x4000000) == 0) {
                                    stopPos = pos + 2;
                                    flags |= 0x4000000;
                                }
                                break;
                            }
                            // Any other code is skipped with its letter.
                            pos += 2;
                            continue;
                        }
                        // %t skips its text up to the closing period without setting a name.
                        while (chars[pos] != '.') {
                            pos++;
                        }
                    } else {
                        // Mark the name as read so a re-read skips it.
                        chars[pos + 1] = 't';
                        pos += 2;
                        if (chars[pos] == 65279) {
                            pos++;
                        }
                        // After %T come a colour digit and then the name, ended by a period; the
                        // name "xxx" means no name box.
                        ch = chars[pos];
                        nameColor = textPalette[ch - 48];
                        pos++;
                        textBuf.delete(0, 32);

                        while (chars[pos] != '.') {
                            textBuf.append(chars[pos]);
                            pos++;
                        }

                        speakerName = textBuf.toString();
                        if (speakerName.equals("xxx")) {
                            speakerName = null;
                        }

                        painter.getClass();
                        // Width in 12-pixel units, rounded up after adding 24 pixels. Example: a
                        // 60-pixel name gives 7.
                        int namePixelWidth = Canvas.textWidth(speakerName) + 24;
                        nameBoxWidth = namePixelWidth / 12;
                        if (namePixelWidth % 12 != 0) {
                            nameBoxWidth++;
                        }
                    }
                    // Steps past the closing period.
                    pos++;
                } else {
                    // %N and %Q start a new line and, like wrapping, end the page when the next
                    // line would not fit.
                    curX = padX + boxXRaw;
                    curY += lineHeight;
                    pos += 2;
                    if (curY >= endY - lineHeight) {
                        stopPos = pos;
                        flags |= 0x4000000;
                        break;
                    }
                }
            } else {
                pos++;
            }
        }

        // The name stays in its field, so later pages keep showing it; edgeMode 0 draws the frame
        // with no pointer or cursor.
        if (speakerName != null) {
            int nameX = boxXRaw + 12;
            int nameY = boxYRaw - 12;
            drawFrame(nameX, nameY, nameBoxWidth, 2, 0);
            painter.drawText(speakerName, nameX + 10, nameY + 4, nameColor, 0xFFFFFF);
        }
    }
}
