/*
 * Holds parallel per-variant arrays of images, red, green and blue shifts and vertical sizes; the
 * constructor allocates three entries for each.
 */
package game.render;

import engine.Bitmap;

public final class SlotState {
    public byte variantCount;
    public Bitmap[] images;
    public int[] redShifts;
    public int[] greenShifts;
    public int[] blueShifts;
    public int[] sizeY;

    public SlotState() {
        images = new Bitmap[3];
        redShifts = new int[3];
        greenShifts = new int[3];
        blueShifts = new int[3];
        sizeY = new int[3];
    }
}
