/*
 * Caches decoded bitmaps and sprite character records in static arrays and draws sprite frames
 * from them. Image ids resolve to an entry in a pack file (ids from 384 up) or a numbered bank
 * file, each indexed by an offset table, with a per-id PNG file as a last resort. drawSprite loads
 * a character's .chr record once per colour setting, parses its region rectangles and per-frame
 * part lists, then draws each part of one frame from the character's sheet or from a standalone
 * image. When draw flags are set, recolorPng rewrites a PNG palette from colorTable and the three
 * shifts, and the result is stored in a variant slot instead of the plain cache. canvas,
 * assetLoader and gameConfig must be assigned before any load or draw.
 */
package game.render;

import config.GameConfig;
import engine.BatchRenderer;
import engine.Bitmap;
import engine.Canvas;

public final class ImageCache {
   /**
    * Target of every draw; drawSprite sets its scale and flag 4096 for each part and zeroes flags
    * afterwards.
    */
   public static Canvas canvas;
   /**
    * Reads asset files by name; its static readInt and readShort decode the offset tables and .chr
    * records.
    */
   public static BatchRenderer assetLoader;
   /**
    * Only assetLayout is read: 0 selects the "pak1/" prefix and file image12.bin for bank 2, any
    * other value the "pak/" prefix and the plain bank number.
    */
   public static GameConfig gameConfig;
   /**
    * With flag 1 the three shifts are added to each channel and clamped to 0..255; with flag 4
    * they are percentages, so 100 keeps a channel unchanged. They also key the cached variants.
    */
   public static int redShift;
   public static int greenShift;
   public static int blueShift;
   /**
    * Unrecoloured bitmaps by image id, shared by loadImage and flag-free draws; slot 0 is never
    * filled because ids of 0 or less are rejected.
    */
   public static Bitmap[] imageCache = new Bitmap[2048];
   /**
    * Recoloured images per id, up to three slots each, with the shifts each slot was made with.
    */
   public static SlotState[] imageVariants = new SlotState[2048];
   /**
    * Bank files loaded on first use at index (id >> 7) + 1, so index 0 stays empty.
    */
   public static byte[][] imageBanks = new byte[6][];
   /**
    * Pack files for ids from 384 up, at index ((id - 384) >> 7) + 1.
    */
   public static byte[][] imagePacks = new byte[8][];
   /**
    * Plain boards by char id, used only by draws whose flags are all clear; ids run 0 to 127.
    */
   public static Board[] charCache = new Board[128];
   /**
    * Up to three recoloured boards per char id, filled in slot order; charVariantCounts holds how
    * many slots are in use.
    */
   public static Board[][] charCacheVariants = new Board[3][128];
   public static byte[] charVariantCounts = new byte[128];
   /**
    * Reused to build .chr file names; each use deletes its old text first.
    */
   public static StringBuffer nameBuffer = new StringBuffer(16);
   /**
    * Three rows indexed by the blue, green and red byte respectively; their sum is the grey level
    * used by flag 1.
    */
   public static int[][] colorTable;
   /**
    * Flags of the current draw, read by recolorPng; set from drawFlags before each lookup and
    * load.
    */
   public static int renderFlags;
   /**
    * CRC-32 lookup table for the reflected polynomial 0xedb88320, the checksum used by PNG chunks,
    * built on the first recolorPng call.
    */
   public static long[] crcTable = null;

   /**
    * Covers ids 0 through 127 inclusive, the full range of charCache.
    */
   public static void clearAllChars() {
      int i = 0;

      for(int n = 127; i <= n; ++i) {
         clearChar(i);
      }

   }

   /**
    * The loaded bank and pack byte arrays are kept, so later loads rebuild bitmaps without
    * rereading the files.
    */
   public static void clearAllImages() {
      // Drops every loaded and recoloured image for all 2048 ids. Only slots below variantCount are
      // cleared.
      for(int id = 2047; id >= 0; --id) {
         imageCache[id] = null;
         if(imageVariants[id] != null) {
            for(int slot = 0; slot < imageVariants[id].variantCount; ++slot) {
               imageVariants[id].images[slot] = null;
            }

            imageVariants[id] = null;
         }
      }

   }

   /**
    * Ids below zero are ignored; ids above 127 throw. Each board's frame arrays are nulled before
    * the board itself is dropped.
    */
   public static void clearChar(int charId) {
      if(charId < 0) {
         return;
      }

      if(charCache[charId] != null) {
         charCache[charId].regionCount = 0;
         charCache[charId].regionRects = null;

         for(int k = 0; k < charCache[charId].frameTotal; ++k) {
            charCache[charId].framePartIds[k] = null;
            charCache[charId].framePartDx[k] = null;
            charCache[charId].framePartDy[k] = null;
         }

         charCache[charId].frameTotal = 0;
         charCache[charId].framePartIds = null;
         charCache[charId].framePartDx = null;
         charCache[charId].framePartDy = null;
         charCache[charId].image = null;
         charCache[charId] = null;
      }

      // Only slots below the count are emptied, which covers every slot drawSprite wrote since it
      // fills them in order; the Board objects stay in charCacheVariants but lookups scan only
      // below the count.
      for(int variant = 0; variant < charVariantCounts[charId]; ++variant) {
         if(charCacheVariants[variant][charId] != null) {
            charCacheVariants[variant][charId].regionCount = 0;
            charCacheVariants[variant][charId].regionRects = null;

            for(int k = 0; k < charCacheVariants[variant][charId].frameTotal; ++k) {
               charCacheVariants[variant][charId].framePartIds[k] = null;
               charCacheVariants[variant][charId].framePartDx[k] = null;
               charCacheVariants[variant][charId].framePartDy[k] = null;
            }

            charCacheVariants[variant][charId].frameTotal = 0;
            charCacheVariants[variant][charId].framePartIds = null;
            charCacheVariants[variant][charId].framePartDx = null;
            charCacheVariants[variant][charId].framePartDy = null;
            charCacheVariants[variant][charId].image = null;
         }
      }

      // A count of 0 makes the next recoloured load for this char start again at slot 0.
      charVariantCounts[charId] = 0;
   }

   /**
    * Rewrites the palette colours in data in place, fixes the chunk checksum and wraps the first
    * length bytes as a Bitmap. Returns null when data has at most one byte, the tag is missing or
    * at position 0, or any step throws.
    */
   public static Bitmap recolorPng(byte[] data, int length) {
      if(data.length <= 1) {
         return null;
      }

      // Each entry is its index shifted right eight times, xored with the polynomial whenever the
      // low bit was set.
      if(crcTable == null) {
         crcTable = new long[256];

         for(int n = 0; n < 256; ++n) {
            long c = n;

            for(int k = 0; k < 8; ++k) {
               if((c & 1L) == 1L) {
                  c = c >> 1 ^ 0xedb88320L;
               } else {
                  c >>= 1;
               }
            }

            crcTable[n] = c;
         }
      }

      try {
         // Bytes are compared as hex strings; each tag byte is below 0x80, so a negative byte,
         // whose hex string has a leading ffffff, never matches.
         String[] tag = new String[]{"50", "4c", "54", "45"};
         int pos = 0;

         // locate the palette chunk tag
         while(pos < length && (!Integer.toHexString(data[pos]).equals(tag[0]) || !Integer.toHexString(data[pos + 1]).equals(tag[1]) || !Integer.toHexString(data[pos + 2]).equals(tag[2]) || !Integer.toHexString(data[pos + 3]).equals(tag[3]))) {
            ++pos;
         }

         // Position 0 is rejected because the four length bytes must come before the tag; pos
         // reaching length means no tag was found.
         if(pos == 0 || pos >= length) {
            return null;
         }

         // The chunk is a 4-byte big-endian length, the 4-byte tag, then 3 bytes per colour; a
         // length of 48 gives 16 colours starting at lengthPos + 8, right after the tag.
         int lengthPos = pos - 4;
         int count = (data[lengthPos] << 24 & 0xff000000 | data[lengthPos + 1] << 16 & 0xff0000 | data[lengthPos + 2] << 8 & 0xff00 | data[lengthPos + 3] & 255) / 3;
         int[] colors = new int[count];
         int dataStart = lengthPos + 8;
         int read = dataStart;

         for(int k = 0; k < count; ++k) {
            int rgb = (data[read] & 255) << 16 | (data[read + 1] & 255) << 8 | data[read + 2] & 255;
            colors[k] = rgb;
            read += 3;
            // Flag 1 maps the colour to a grey level by summing one table entry per channel,
            // copies it to all three channels, then adds each shift and clamps to 0..255; a grey
            // of 100 with redShift 20 gives red 120.
            if((renderFlags & 1) != 0) {
               int mixed = colorTable[0][rgb & 255] + colorTable[1][(rgb & 0xff00) >> 8] + colorTable[2][(rgb & 0xff0000) >> 16];
               int packed = mixed << 16 | mixed << 8 | mixed;
               int green = (packed & 0xff00) >> 8;
               int blue = packed & 255;
               int red = ((packed & 0xff0000) >> 16) + redShift;
               if(red >= 255) {
                  red = 255;
               }

               if(red <= 0) {
                  red = 0;
               }

               green += greenShift;
               if(green >= 255) {
                  green = 255;
               }

               if(green <= 0) {
                  green = 0;
               }

               blue += blueShift;
               if(blue >= 255) {
                  blue = 255;
               }

               if(blue <= 0) {
                  blue = 0;
               }

               colors[k] = blue | (green << 8 | red << 16);
            }
         }

         // Flag 4 runs after flag 1, so both can apply. Each channel is scaled by its shift as a
         // percent and capped at 250: red 200 with redShift 50 gives 100, with redShift 150 it
         // gives 300 and is capped.
         if((renderFlags & 4) != 0) {
            for(int k = 0; k < count; ++k) {
               int rgb = colors[k];
               int red = ((rgb & 0xff0000) >> 16) * redShift / 100;
               int green = ((rgb & 0xff00) >> 8) * greenShift / 100;
               int blue = (rgb & 255) * blueShift / 100;
               if(red > 250) {
                  red = 250;
               }

               if(green > 250) {
                  green = 250;
               }

               if(blue > 250) {
                  blue = 250;
               }

               colors[k] = red << 16 | green << 8 | blue;
            }
         }

         // After this loop write points just past the palette data, where the chunk checksum is
         // stored.
         int write = dataStart;

         for(int k = 0; k < count; ++k) {
            int rgb = colors[k];
            data[write] = (byte)(rgb >> 16);
            data[write + 1] = (byte)(rgb >> 8);
            data[write + 2] = (byte)rgb;
            write += 3;
         }

         // recompute the CRC over the chunk tag and palette data
         int end = count * 3 + (pos + 4);
         long crc = 4294967295L;

         for(int k = pos; k < end; ++k) {
            crc = crc >> 8 ^ crcTable[(int)((data[k] ^ crc) & 255L)];
         }

         // The final inversion completes the CRC-32, and the result is stored big-endian after the
         // data.
         int checksum = (int)(0xffffffffL ^ crc);
         data[write] = (byte)(checksum >> 24 & 255);
         data[write + 1] = (byte)(checksum >> 16 & 255);
         data[write + 2] = (byte)(checksum >> 8 & 255);
         data[write + 3] = (byte)(checksum & 255);
         return new Bitmap(data, length);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns the cached bitmap or loads and caches it in imageCache. A failed load stores and
    * returns null, so the next call tries again.
    */
   public static Bitmap loadImage(int imageId) {
      if(imageId <= 0) {
         return null;
      } else if(imageCache[imageId] != null) {
         return imageCache[imageId];
      } else {
         try {
            // Pack lookup: id 500 gives packIndex 116, pack 1, entry 116. If the pack lacks the
            // entry, control moves on to the bank lookup.
            if(imageId >= 384) {
               int packIndex = imageId - 384;
               int pack = (packIndex >> 7) + 1;
               if(imagePacks[pack] == null) {
                  if(gameConfig.assetLayout == 0) {
                     imagePacks[pack] = assetLoader.loadFile("pak1/img" + pack + ".bin");
                  } else {
                     imagePacks[pack] = assetLoader.loadFile("pak/img" + pack + ".bin");
                  }
               }

               byte[] packData = imagePacks[pack];
               int entry = packIndex & 127;
               // The first byte, read unsigned, is the entry count; the int at offset 0 counts the
               // 4-byte table words, so data starts after them. Entry offsets sit at 4 + 4 * entry
               // and are relative to dataStart; the size is the next offset minus this one.
               int entryCount = packData[0] + 256 & 255;
               int dataStart = BatchRenderer.readInt(0, packData) * 4 + 4;
               int offset = BatchRenderer.readInt(entry * 4 + 4, packData);
               int size = BatchRenderer.readInt((entry + 1) * 4 + 4, packData) - offset;
               int start = dataStart + offset;
               if(size > 0 && entry < entryCount) {
                  byte[] bytes = new byte[size];
                  System.arraycopy(imagePacks[pack], start, bytes, 0, size);
                  return imageCache[imageId] = new Bitmap(bytes, size);
               }
            }

            // Id 200 gives bank 2 and entry 72, read from image12.bin when assetLayout is 0. A
            // bank index past 5 throws and the catch returns null.
            int bank = (imageId >> 7) + 1;
            if(imageBanks[bank] == null) {
               int fileIndex = gameConfig.assetLayout == 0 && bank == 2 ? bank + 10 : bank;
               imageBanks[bank] = assetLoader.loadFile("image" + fileIndex + ".bin");
            }

            byte[] bankData = imageBanks[bank];
            int entry = imageId & 127;
            int entryCount = bankData[0] + 256 & 255;
            int dataStart = BatchRenderer.readInt(0, bankData) * 4 + 4;
            int offset = BatchRenderer.readInt(entry * 4 + 4, bankData);
            int size = BatchRenderer.readInt((entry + 1) * 4 + 4, bankData) - offset;
            int start = dataStart + offset;
            if(size > 0 && entry < entryCount) {
               byte[] bytes = new byte[size];
               System.arraycopy(bankData, start, bytes, 0, size);
               imageCache[imageId] = new Bitmap(bytes, size);
            } else {
               // Fallback for entries absent from the bank; if loadFile returns null, bytes.length
               // throws and the catch yields null.
               byte[] bytes = assetLoader.loadFile("image/" + imageId + ".png");
               imageCache[imageId] = new Bitmap(bytes, bytes.length);
            }

            return imageCache[imageId];
         } catch (Exception e) {
            imageCache[imageId] = null;
            return null;
         }
      }
   }

   /**
    * Draws frame `frame` of character charId with its origin at (x, y). charId must be below 128
    * and frame below the board's frameTotal; neither is checked, and an out-of-range index throws
    * out of this method.
    */
   public static void drawSprite(int charId, int frame, int x, int y, int flags) {
      // -11 is ~10, so flag values 2 and 8 are cleared before the flags are used or stored.
      int drawFlags = flags & -11;
      Board board;
      found: {
         if(charId > 0) {
            renderFlags = drawFlags;
            if(drawFlags > 0) {
               // With flag 1 or 4 a variant matches only when its three shifts equal the current
               // ones; otherwise only an unrecoloured board loaded under flag 16 matches. With
               // none of these flags no board matches and a new one is loaded.
               for(int variant = 0; variant < charVariantCounts[charId]; ++variant) {
                  board = charCacheVariants[variant][charId];
                  if(board != null && ((renderFlags & 5) != 0 ? board.recolorRed == redShift && board.recolorGreen == greenShift && board.recolorBlue == blueShift : (renderFlags & 16) != 0 && board.recolorFlags == 0)) {
                     break found;
                  }
               }
            } else {
               board = charCache[charId];
               if(board != null) {
                  break found;
               }
            }

            // A missing record leaves board null, so nothing is drawn.
            byte[] data;
            if(gameConfig.assetLayout == 0) {
               data = assetLoader.loadFile(nameBuffer.delete(0, 16).append("pak1/").append(charId).append(".chr").toString());
            } else {
               data = assetLoader.loadFile(nameBuffer.delete(0, 16).append("pak/").append(charId).append(".chr").toString());
            }

            if(data != null) {
               if(renderFlags > 0) {
                  // New variants go at the current count for this char, or replace the third once
                  // all three are used. clearChar resets that count.
                  int variant = Math.min(charVariantCounts[charId], 2);
                  charCacheVariants[variant][charId] = board = new Board();
                  board.recolorRed = redShift;
                  board.recolorGreen = greenShift;
                  board.recolorBlue = blueShift;
                  // Non-zero marks a recoloured variant, which a draw with only flag 16 skips.
                  board.recolorFlags = renderFlags & 5;
                  charVariantCounts[charId] = (byte)(variant + 1);
               } else {
                  charCache[charId] = board = new Board();
               }

               // Byte 10 is the region count, read unsigned; regions follow from byte 11 at 8
               // bytes each as x, y, width and height shorts. With 2 regions the frame count sits
               // at byte 27.
               board.regionCount = data[10] + 256 & 255;
               board.regionRects = new short[board.regionCount * 4];

               for(int k = 0; k < board.regionCount; ++k) {
                  int src = k * 8 + 11;
                  board.regionRects[k * 4] = BatchRenderer.readShort(src, data);
                  board.regionRects[k * 4 + 1] = BatchRenderer.readShort(src + 2, data);
                  board.regionRects[k * 4 + 2] = BatchRenderer.readShort(src + 4, data);
                  board.regionRects[k * 4 + 3] = BatchRenderer.readShort(src + 6, data);
               }

               int pos = board.regionCount * 8 + 11;
               int frameCount = data[pos] + 256 & 255;
               board.frameTotal = frameCount;
               ++pos;
               board.framePartIds = new short[frameCount][];
               board.framePartDx = new short[frameCount][];
               board.framePartDy = new short[frameCount][];
               short[] frameScratch = new short[frameCount];
               short[] maskScratch = new short[frameCount];

               // Each frame is a part-count byte followed by 6 bytes per part: part id, dx and dy,
               // stored in framePartIds, framePartDx and framePartDy respectively.
               for(int f = 0; f < board.frameTotal; ++f) {
                  int read = pos + 1;
                  int partCount = data[pos] + 256 & 255;
                  short[] parts = board.framePartIds[f] = new short[partCount];
                  short[] partX = board.framePartDx[f] = new short[partCount];
                  short[] partY = board.framePartDy[f] = new short[partCount];

                  for(int k = 0; k < partCount; ++k) {
                     parts[k] = BatchRenderer.readShort(read, data);
                     read += 2;
                     partX[k] = BatchRenderer.readShort(read, data);
                     read += 2;
                     partY[k] = BatchRenderer.readShort(read, data);
                     read += 2;
                  }

                  pos = read;
               }

               // After the frames come a 2-byte unsigned image length and that many PNG bytes. If
               // the image is null, region parts are skipped but standalone image parts still
               // draw.
               int imageSize = BatchRenderer.readShort(pos, data) + 65536 & 0xffff;
               byte[] imageData = new byte[imageSize];
               System.arraycopy(data, pos + 2, imageData, 0, imageSize);
               if(renderFlags > 0) {
                  board.image = recolorPng(imageData, imageSize);
               } else {
                  board.image = new Bitmap(imageData, imageSize);
               }

               if(board.image != null) {
                  board.image.getWidth();
                  board.image.getHeight();
               }
            } else {
               board = null;
            }
         } else {
            board = null;
         }
      }

      if(board == null) {
         return;
      }

      // Each part of the frame is drawn at its own offset; part id 0 is skipped.
      short[] offsets = board.regionRects;
      short[] parts = board.framePartIds[frame];
      short[] partX = board.framePartDx[frame];
      short[] partY = board.framePartDy[frame];

      for(int k = 0; k < parts.length; ++k) {
         short part = parts[k];
         int partId = part + 65536 & 0xffff;
         if(partId > 0) {
            // ids from 128 up name standalone images, lower ones name regions of the sprite sheet
            if(partId >= 128) {
               // Part id 128 maps to image 384, the first entry of pack 1, so these parts always
               // try the pack lookup first.
               int imageId = (part + 65536 & 0xffff) - 128 + 384;
               Bitmap image;
               if(imageId > 0) {
                  renderFlags = drawFlags;
                  resolved: {
                     if(drawFlags > 0) {
                        // Slots are searched from the newest down to slot 0, skipping slots whose
                        // image is null.
                        SlotState cached = imageVariants[imageId];
                        if(cached != null) {
                           int slot = cached.variantCount;

                           while(--slot >= 0) {
                              SlotState entry = imageVariants[imageId];
                              image = entry.images[slot];
                              if(image == null) {
                                 continue;
                              }

                              // A slot is reused when its recorded shifts equal the current ones.
                              if((renderFlags & 1 | 4) != 0 ? entry.redShifts[slot] == redShift && entry.greenShifts[slot] == greenShift && entry.blueShifts[slot] == blueShift : (renderFlags & 8 | 2 | 16) != 0 && entry.sizeY[slot] == 0) {
                                 break resolved;
                              }
                           }
                        }
                     } else {
                        // Flag-free draws share imageCache with loadImage.
                        image = imageCache[imageId];
                        if(image != null) {
                           break resolved;
                        }
                     }

                     renderFlags = drawFlags;
                     if(imageVariants[imageId] == null) {
                        imageVariants[imageId] = new SlotState();
                        imageVariants[imageId].variantCount = 0;
                     }

                     // The slot records the current shifts before loading, so a later draw with
                     // the same shifts finds it. variantCount counts used slots and is capped at 3; once all
                     // three are used, the third is replaced.
                     SlotState state = imageVariants[imageId];
                     // A count of 0 uses slot 0; a count of 3 reuses slot 2, replacing its image.
                     byte slot = (byte)Math.min(state.variantCount, 2);
                     state.redShifts[slot] = redShift;
                     state.greenShifts[slot] = greenShift;
                     state.blueShifts[slot] = blueShift;
                     state.variantCount = (byte)(slot + 1);

                     loadFailed: {
                        // Same pack layout as loadImage. Flag 16 stores the bitmap unchanged in
                        // the slot, other flags store a recoloured copy, and flag-free loads go to
                        // imageCache. A missing entry moves on to the bank lookup, but a thrown
                        // exception leaves the whole load block and skips the bank lookup.
                        if(imageId >= 384) {
                           int packIndex = imageId - 384;
                           int pack = (packIndex >> 7) + 1;

                           try {
                              if(imagePacks[pack] == null) {
                                 if(gameConfig.assetLayout == 0) {
                                    imagePacks[pack] = assetLoader.loadFile("pak1/img" + pack + ".bin");
                                 } else {
                                    imagePacks[pack] = assetLoader.loadFile("pak/img" + pack + ".bin");
                                 }
                              }

                              byte[] packData = imagePacks[pack];
                              int entry = packIndex & 127;
                              int entryCount = packData[0] + 256 & 255;
                              int dataStart = BatchRenderer.readInt(0, packData) * 4 + 4;
                              int offset = BatchRenderer.readInt(entry * 4 + 4, packData);
                              int size = BatchRenderer.readInt((entry + 1) * 4 + 4, packData) - offset;
                              int start = dataStart + offset;
                              if(size > 0 && entry < entryCount) {
                                 byte[] bytes = new byte[size];
                                 System.arraycopy(imagePacks[pack], start, bytes, 0, size);
                                 if(renderFlags > 0) {
                                    if((renderFlags & 16) != 0) {
                                       image = imageVariants[imageId].images[slot] = new Bitmap(bytes, size);
                                       break resolved;
                                    }

                                    image = imageVariants[imageId].images[slot] = recolorPng(bytes, size);
                                    break resolved;
                                 }

                                 image = imageCache[imageId] = new Bitmap(bytes, size);
                                 break resolved;
                              }
                           } catch (Exception e) {
                              break loadFailed;
                           }
                        }

                        // Ids from 384 up give bank 4 or higher here; id 384 gives bank 4.
                        int bank = (imageId >> 7) + 1;

                        try {
                           if(imageBanks[bank] == null) {
                              int fileIndex = gameConfig.assetLayout == 0 && bank == 2 ? bank + 10 : bank;
                              imageBanks[bank] = assetLoader.loadFile("image" + fileIndex + ".bin");
                           }

                           byte[] bankData = imageBanks[bank];
                           int entry = imageId & 127;
                           int entryCount = bankData[0] + 256 & 255;
                           int dataStart = BatchRenderer.readInt(0, bankData) * 4 + 4;
                           int offset = BatchRenderer.readInt(entry * 4 + 4, bankData);
                           int size = BatchRenderer.readInt((entry + 1) * 4 + 4, bankData) - offset;
                           int start = dataStart + offset;
                           if(size > 0 && entry < entryCount) {
                              byte[] bytes = new byte[size];
                              System.arraycopy(bankData, start, bytes, 0, size);
                              if(renderFlags > 0) {
                                 if((renderFlags & 16) != 0) {
                                    image = imageVariants[imageId].images[slot] = new Bitmap(bytes, size);
                                 } else {
                                    image = imageVariants[imageId].images[slot] = recolorPng(bytes, size);
                                 }
                              } else {
                                 image = imageCache[imageId] = new Bitmap(bytes, size);
                              }
                           } else {
                              // The PNG fallback always fills a variant slot; with no flags set,
                              // recolorPng leaves the palette colours as they are and recomputes
                              // the checksum.
                              byte[] bytes = assetLoader.loadFile("image/" + imageId + ".png");
                              int length = bytes.length;
                              if((renderFlags & 16) != 0) {
                                 image = imageVariants[imageId].images[slot] = new Bitmap(bytes, length);
                              } else {
                                 image = imageVariants[imageId].images[slot] = recolorPng(bytes, length);
                              }
                           }

                           // The next part sets renderFlags again from drawFlags before its
                           // lookup.
                           renderFlags = 0;
                           break resolved;
                        } catch (Exception e) {
                           // falls through to clearing the cache entry
                        }
                     }

                     // The reserved slot keeps its recorded shifts but has no image, so later
                     // searches skip it.
                     imageCache[imageId] = null;
                     image = null;
                  }
               } else {
                  image = null;
               }

               // The whole image is drawn at (x + dx, y + dy). flags is zeroed after the call,
               // which also clears any bits that were set before it.
               if(image != null) {
                  short dx = partX[k];
                  short dy = partY[k];
                  int width = image.getWidth();
                  canvas.scaleX = 1.0F;
                  canvas.scaleY = 1.1F;
                  canvas.flags |= 4096;
                  canvas.drawRegion(image, 0, 0, width, image.getHeight(), x + dx, y + dy, 0);
                  canvas.flags = 0;
               }
            } else {
               // Regions take 4 shorts each in regionRects. Width and height are read unsigned, x and
               // y signed.
               int base = partId << 2;
               if(base > 0) {
                  short srcX = offsets[base];
                  short srcY = offsets[base + 1];
                  int width = offsets[base + 2] + 65536 & 0xffff;
                  int height = offsets[base + 3] + 65536 & 0xffff;
                  short dx = partX[k];
                  short dy = partY[k];
                  // Without a sheet image, region parts are not drawn.
                  Bitmap sheet = board.image;
                  if(sheet != null) {
                     canvas.scaleX = 1.0F;
                     canvas.scaleY = 1.1F;
                     canvas.flags |= 4096;
                     canvas.drawRegion(sheet, srcX, srcY, width, height, x + dx, y + dy, 0);
                     canvas.flags = 0;
                  }
               }
            }
         }
      }

   }
}
