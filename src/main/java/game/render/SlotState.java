package game.render;

import engine.Bitmap;

/**
 * Every array holds three entries, allocated together at construction.
 */
public final class SlotState {
    public byte kind;
    public Bitmap[] images;
    public int[] offsetX;
    public int[] offsetY;
    public int[] sizeX;
    public int[] sizeY;

    public SlotState() {
        images = new Bitmap[3];
        offsetX = new int[3];
        offsetY = new int[3];
        sizeX = new int[3];
        sizeY = new int[3];
    }
}
