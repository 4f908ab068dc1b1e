/*
 * Holds no text state of its own: every call goes straight to the Canvas, which caches the
 * rasterised strings.
 */
package engine;

/**
 * Text helper over a Canvas: wraps lines to the help panel and draws plain text.
 */
public final class Painter {
    /** Pen offset callers add to their text position. */
    public float offsetX;
    public float offsetY;
    private final Canvas canvas;

    public Painter(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Rasterises text ahead of drawString. */
    public final void prepare(String text) {
        canvas.textImage(text);
    }

    /** Draws text with its top at y, without shadow. */
    public final void drawString(String text, int x, int y, int rgb) {
        canvas.drawText(text, x, y, rgb, -1);
    }

    /**
     * Returns how many characters of text[start..start+length) fit the panel's text width
     * (Canvas.width - 140, from x 70 to 410 at 480), or -1 when all of them fit.
     */
    public final int findWrap(int start, int length, String text) {
        int w = 0;
        for (int n = 0; n < length; n++) {
            w += Canvas.charWidth(text.charAt(start + n));
            // With Canvas.width 480 the limit is 340. At 20 pixels a character, the 18th brings
            // the sum to 360 and 17 is returned. A result of 0 means even the first character is
            // too wide.
            if (w > Canvas.width - 140) {
                return n;
            }
        }
        return -1;
    }
}
