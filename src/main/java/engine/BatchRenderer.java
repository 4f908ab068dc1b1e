/*
 * Collects input for the game loop and wraps file access. Device key events land in
 * deviceKeysDown, and setKey turns a polled level into the keyStates bits once a frame. endFrame
 * clears the one-frame press bit, while touch sets that bit directly from the region a tap falls
 * in. The touch regions and key ids are shared statics set through setTouchAreas and setKeys, and
 * translate/apply shift taps into the regions' coordinates. Records are app-private files: open
 * selects the name that read and write then use.
 */
package engine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Not a renderer: key state latched once a frame, touch regions that raise key ids, named records
 * in app-private files, asset files and little-endian byte helpers.
 */
public class BatchRenderer {

    /** Gives access to the assets and the app-private files. */
    public static Context context;
    /** Device key codes polled each frame for logical keys 7..23 (the keypad codes themselves). */
    public static int[] polledKeyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 17, 19, 20, 21, 22, 23};
    /** Last tap, in the units of the touch regions. */
    public static int touchX;
    public static int touchY;

    private static int screenWidth;
    /**
     * Empty until setTouchAreas runs, so a tap before then matches no region.
     */
    private static int[] areaX = new int[0], areaY, areaHalfWidth, areaHalfHeight;
    private static int[] keyIds = new int[0];
    /**
     * translate adds to shiftX/Y, and touch subtracts offsetX/Y, which change only on apply.
     */
    private static int shiftX, shiftY, offsetX, offsetY;
    private static String record;

    /** Per logical key: bit 1 held, bit 2 pressed this frame. */
    public byte[] keyStates = new byte[30];
    /** When each key went down. */
    public long[] keyTimes = new long[30];
    /** Device keys held now, by key code. */
    public int[] deviceKeysDown = new int[30];
    /** Cleared at start with the others; the repeat test uses keyHeld. */
    public int[] keyRepeat = new int[30];
    /** Frames each key has been held. */
    public int[] keyHeld = new int[30];

    public static void setScreenWidth(int w) {
        screenWidth = w;
    }

    /** Region i (1..9), centre x/y and half width/height, raises the key setKeys gave for it; region 0 is a sentinel. */
    public static void setTouchAreas(int[] x, int[] y, int[] w, int[] h) {
        areaX = x;
        areaY = y;
        areaHalfWidth = w;
        areaHalfHeight = h;
    }

    /** keyIds[i - 1] is the key raised by a tap in region i. */
    public static void setKeys(int[] keyIds) {
        BatchRenderer.keyIds = keyIds;
    }

    /** A device key went down or up (called by the activity). */
    public final void keyEvent(int code, boolean down) {
        // Codes outside 0..29 are dropped, since the array is indexed by code.
        if (code >= 0 && code < deviceKeysDown.length) {
            deviceKeysDown[code] = down ? 1 : 0;
        }
    }

    /** A tap at (x, y): raises the key of the region it falls in, for one frame. */
    public final synchronized void touch(int x, int y) {
        // Example: with offsetX 20, a tap at x 100 is tested at 80.
        touchX = x - offsetX;
        touchY = y - offsetY;
        // Region i needs keyIds[i - 1], so with fewer keys than regions the extra regions never
        // fire.
        for (int i = 1; i < areaX.length && i <= keyIds.length; i++) {
            if (Math.abs(touchX - areaX[i]) <= areaHalfWidth[i] && Math.abs(touchY - areaY[i]) <= areaHalfHeight[i]) {
                // Only the pressed bit is set, never the held bit, so justPressed sees a tap until
                // endFrame but isKeyDown never does.
                keyStates[keyIds[i - 1]] |= 2;
                // Where regions overlap, the lowest index wins.
                break;
            }
        }
    }

    public final boolean isDown(int deviceKeyCode) {
        return deviceKeysDown[deviceKeyCode] != 0;
    }

    /** Latches one key for this frame: a key that goes down counts as pressed until endFrame. */
    public final synchronized void setKey(long now, int logicalKey, boolean down) {
        // A release clears only the held bit, so a press and release within one frame still leaves
        // bit 2 for justPressed until endFrame.
        if (!down) {
            keyStates[logicalKey] &= ~1;
        } else if ((keyStates[logicalKey] & 1) == 0) {
            // On the rising edge the key becomes both held and pressed, and the hold count
            // restarts.
            keyStates[logicalKey] |= 3;
            keyTimes[logicalKey] = now;
            keyHeld[logicalKey] = 0;
        } else {
            // Each further frame held adds one, and isPressedAt compares this count. Example:
            // isPressedAt(k, 10) is true on the first frame, false while keyHeld is 1..10, then
            // true every frame from 11 on.
            keyHeld[logicalKey]++;
        }
    }

    public final synchronized void endFrame() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] &= ~2;
        }
    }

    public final boolean justPressed(int key) {
        return (keyStates[key] & 2) != 0;
    }

    public final boolean isKeyDown(int key) {
        return (keyStates[key] & 1) != 0;
    }

    /** Pressed this frame, or held for more than repeatDelay frames. */
    public final boolean isPressedAt(int key, int repeatDelay) {
        return justPressed(key) || isKeyDown(key) && keyHeld[key] > repeatDelay;
    }

    /** Clears the keys and the touch offset. */
    public final void reset() {
        // shiftX/Y return to zero, but the touch offset keeps its old value until apply is called
        // again.
        resume();
        shiftX = shiftY = 0;
    }

    /** Forgets keys held across a pause. */
    public final void resume() {
        // keyStates, deviceKeysDown and keyHeld share length 30; keyTimes and keyRepeat are left
        // as they are.
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = 0;
            deviceKeysDown[i] = 0;
            keyHeld[i] = 0;
        }
    }

    /** Makes the translation so far the touch offset. */
    public final void apply() {
        offsetX = shiftX;
        offsetY = shiftY;
    }

    public final void translate(int dx, int dy) {
        shiftX += dx;
        shiftY += dy;
    }

    /** Selects a record; true if it exists. */
    public static boolean open(String recordName) {
        record = recordName;
        // record is set even when the file is absent, so a following write creates it.
        return context.getFileStreamPath(recordName).exists();
    }

    /** Reads up to length bytes of the open record into buf. */
    public static void read(int length, byte[] buf) {
        try (InputStream in = context.openFileInput(record)) {
            // Loops because one read may return fewer bytes; it stops at length or at end of file,
            // and for a shorter record the rest of buf is left untouched.
            for (int n = 0, r; n < length && (r = in.read(buf, n, length - n)) > 0; n += r) {
            }
        } catch (IOException e) {
            // A missing or unreadable record is only logged, and buf keeps whatever it held.
            e.printStackTrace();
        }
    }

    /** Replaces the open record with buf[0..length). */
    public static void write(int length, byte[] buf) {
        // MODE_PRIVATE truncates, so afterwards the record holds exactly these length bytes.
        try (OutputStream out = context.openFileOutput(record, Context.MODE_PRIVATE)) {
            out.write(buf, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int readInt(int offset, byte[] buf) {
        // Little-endian; the top byte is not masked, since shifting it by 24 keeps only its own
        // bits. Example: bytes 01 00 00 80 give 0x80000001.
        return buf[offset] & 255 | (buf[offset + 1] & 255) << 8 | (buf[offset + 2] & 255) << 16 | buf[offset + 3] << 24;
    }

    public static short readShort(int offset, byte[] buf) {
        // Example: bytes 34 12 give 0x1234; a high byte of 0x80 or more gives a negative short.
        return (short) (buf[offset] & 255 | buf[offset + 1] << 8);
    }

    public static void writeInt(int value, byte[] buf, int offset) {
        for (int i = 0; i < 4; i++) {
            // Lowest byte first: 0x12345678 is stored as 78 56 34 12.
            buf[offset + i] = (byte) (value >> 8 * i);
        }
    }

    public static String decodeString(byte[] raw) {
        return new String(raw, StandardCharsets.UTF_8);
    }

    /** The whole asset file (a leading "/" is dropped), or null when it is absent. */
    public static byte[] loadFile(String path) {
        // Asset paths are relative to the assets root, so a leading slash is dropped.
        try (InputStream in = context.getAssets().open(path.startsWith("/") ? path.substring(1) : path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int r; (r = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, r);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Any read failure returns null, not only a missing file.
            return null;
        }
    }
}
