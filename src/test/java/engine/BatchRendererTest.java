/*
 * Unit tests for BatchRenderer's input and storage helpers, with the Robolectric application as
 * the context. They cover key polling over frames, touch areas mapped to keys, the 'cfg' record
 * written and read back, little-endian packing and asset loading. The single instance keys carries
 * key state across the calls within one test.
 */
package engine;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatchRendererTest {

    private final BatchRenderer keys = new BatchRenderer();

    @Before
    public void setUp() {
        // open, write and loadFile go through this static context, so it is set before every test.
        BatchRenderer.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keyIsJustPressedForOneFrame() {
        // The Android key goes down once and stays down for all three frames.
        keys.keyEvent(BatchRenderer.polledKeyCodes[3], true);
        for (int frame = 0; frame < 3; frame++) {
            keys.setKey(frame, 10, keys.isDown(BatchRenderer.polledKeyCodes[3]));
            // Each frame setKey maps the polled state to game key 10. justPressed holds only on
            // frame 0, while isKeyDown stays true until endFrame moves on.
            assertEquals(frame == 0, keys.justPressed(10));
            assertTrue(keys.isKeyDown(10));
            keys.endFrame();
        }
    }

    @Test
    public void tapInRegionRaisesItsKey() {
        BatchRenderer.setTouchAreas(new int[]{0, 10, 100}, new int[]{0, 10, 100}, new int[]{0, 50, 50}, new int[]{0, 20, 20});
        BatchRenderer.setKeys(new int[]{9, 12});
        keys.touch(60, 90);
        // The tap at 60,90 raises the key that setKeys pairs with its area, 12, and not 9.
        assertTrue(keys.justPressed(12));
        assertFalse(keys.justPressed(9));
        keys.endFrame();
        // endFrame clears the just-pressed flag that the tap raised.
        assertFalse(keys.justPressed(12));
    }

    @Test
    public void recordIsReadBack() {
        // Storage is fresh: there is no 'cfg' yet, so open fails.
        assertFalse(BatchRenderer.open("cfg"));
        BatchRenderer.write(3, new byte[]{1, 2, 3, 4});
        byte[] buf = new byte[8];
        assertTrue(BatchRenderer.open("cfg"));
        BatchRenderer.read(buf.length, buf);
        // write(3, ...) stores three of the four bytes; the other five of the buffer read as 0.
        assertArrayEquals(new byte[]{1, 2, 3, 0, 0, 0, 0, 0}, buf);
    }

    @Test
    public void bytesAreLittleEndian() {
        byte[] buf = {0, 0x78, 0x56, 0x34, (byte) 0x92};
        // Bytes 1 to 4 are read low byte first: 78 56 34 92 give 0x92345678, a negative int.
        assertEquals(0x92345678, BatchRenderer.readInt(1, buf));
        // Bytes 3 and 4 give 0x9234 as a short.
        assertEquals((short) 0x9234, BatchRenderer.readShort(3, buf));
        BatchRenderer.writeInt(-2, buf, 0);
        // -2 is 0xFFFFFFFE, written low byte first; byte 4 is left untouched.
        assertArrayEquals(new byte[]{-2, -1, -1, -1, (byte) 0x92}, buf);
    }

    @Test
    public void assetIsReadWithOrWithoutSlash() {
        assertArrayEquals(BatchRenderer.loadFile("misc.dat"), BatchRenderer.loadFile("/misc.dat"));
        assertTrue(BatchRenderer.loadFile("misc.dat").length > 0);
        // A missing asset gives null rather than throwing.
        assertNull(BatchRenderer.loadFile("absent.bin"));
    }
}
