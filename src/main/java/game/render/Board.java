package game.render;

import engine.Bitmap;

/**
 * Holds only public fields; nothing here validates or initializes them.
 */
public final class Board {

    public short[][] frames;
    public short[][] cells;
    public short[][] masks;
    public short[] offsets;
    public int spanX;
    public int spanY;
    public Bitmap image;
    public int index;
    public int size;
    public int offsetX;
    public int offsetY;
}
