/*
 * Plain data holder with public fields only: per-frame part id and offset tables, region
 * rectangles, a Bitmap and recolour settings.
 */
package game.render;

import engine.Bitmap;

public final class Board {

    public short[][] framePartIds;
    public short[][] framePartDy;
    public short[][] framePartDx;
    public short[] regionRects;
    public int recolorBlue;
    public int recolorFlags;
    public Bitmap image;
    public int regionCount;
    public int frameTotal;
    public int recolorRed;
    public int recolorGreen;
}
