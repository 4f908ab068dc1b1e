/*
 * Every draw ends in put, which writes one four-vertex triangle strip to the shared buffers and
 * issues it at once, so nothing is batched and the order of calls is the order on screen. Images
 * go through quad, which binds the texture (uploading it the first time) and maps the source
 * rectangle onto the padded texture. quad also applies the flag-4096 zoom and the mirror, then
 * tints with setColor. Text is rasterised once per string into a white bitmap and drawn as an
 * image, and fills switch texturing off around put. gl, the current buffers and
 * textPaint/textBounds must be set before drawing.
 */
package engine;

import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import javax.microedition.khronos.opengles.GL10;

/**
 * The 2D renderer: draws images, fills and text as textured quads through OpenGL ES 1 in the
 * 480x320 design space, and holds the screen geometry and the scaled touch regions.
 */
public final class Canvas {
    /** Design size; the viewport stretches it over the surface. */
    public static int width = 480;
    public static int height = 320;
    /** Surface size in pixels. */
    public static int realWidth;
    public static int realHeight;
    public static int fullHeight;
    public static int designWidth;
    public static int designHeight;
    /** Top-left of the design area, added by the touch layouts. */
    public static int originX;
    public static int originY;
    public static int originZ;
    /** Parks touch region 0 off-screen. */
    public static int marginX;
    public static int marginY;
    /** Touch regions in design units, filled by setRegions. */
    public static int[] regionX = new int[10];
    public static int[] regionY = new int[10];
    public static int[] regionHalfWidth = new int[10];
    public static int[] regionHalfHeight = new int[10];
    /** Surface pixels to design units. */
    public static float inputScaleX = 1.0F;
    public static float inputScaleY = 1.0F;
    public static Paint textPaint;
    public static Paint bitmapPaint;
    public static int textColor;
    public static int fontSize = 20;
    /** True while a frame is being drawn. */
    public static boolean drawing;
    public static boolean clipping;
    public static boolean blendEnabled;
    /** Linear texture filtering when set, nearest otherwise. */
    public static boolean filterEnabled;

    public GL10 gl;
    /** One quad as a triangle strip. */
    public float[] vertices;
    public float[] texCoords;
    public ByteBuffer byteBuffer;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer currentVertexBuffer;
    public FloatBuffer currentTexCoordBuffer;
    /** Vertices drawn this frame. */
    public int vertexCount;
    /** Bit 4096 scales the following draws by scaleX/scaleY about their centre. */
    public int flags;
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    /** Colour of fillRect(l,t,r,b). */
    public int color;
    public Rect textBounds;
    public Painter painter;

    private int alpha = 255;
    /** Rasterised strings, white, tinted when drawn. */
    private final HashMap<String, Bitmap> texts = new HashMap<String, Bitmap>();

    public Canvas() {
        vertices = new float[8];
        texCoords = new float[8];
    }

    /** Packs 0..255 components as 0xRRGGBB. */
    public static int rgb(int r, int g, int b) {
        // Components above 255 spill into the neighbouring one: rgb(0, 256, 0) gives 0x010000,
        // which is pure red.
        return r << 16 | g << 8 | b;
    }

    public static int textWidth(String s) {
        // Rounded up, so a text bitmap is never narrower than its glyphs.
        return (int) Math.ceil(textPaint.measureText(s));
    }

    public static int charWidth(char c) {
        return textWidth(String.valueOf(c));
    }

    /**
     * Copies design-space rectangles into regionX/Y/W/H. They stay in design units, as touches
     * reach BatchRenderer in design units (inputScaleX/Y), which the volume slider relies on.
     */
    public static void setRegions(int[] x, int[] y, int[] w, int[] h) {
        // Each source array must hold at most 10 entries; entries past the copied length keep
        // their old values.
        System.arraycopy(x, 0, regionX, 0, x.length);
        System.arraycopy(y, 0, regionY, 0, y.length);
        System.arraycopy(w, 0, regionHalfWidth, 0, w.length);
        System.arraycopy(h, 0, regionHalfHeight, 0, h.length);
    }

    /** Stretches the design space (y down) over a realW x realH viewport. */
    public static void setupViewport(GL10 gl, int realW, int realH, int designW, int designH) {
        gl.glViewport(0, 0, realW, realH);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Bottom and top are swapped so that y grows downward. The whole surface is the viewport,
        // so the design space is stretched rather than letterboxed.
        gl.glOrthof(0, designW, designH, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public final void drawImage(Bitmap b, int x, int y) {
        quad(b, 0, 0, b.width, b.height, x, y, 1.0F, 1.0F, 0, 0xFFFFFF);
    }

    /** Draws b zoomed by sx, sy about its centre. */
    public final void drawScaled(Bitmap b, int x, int y, float sx, float sy) {
        quad(b, 0, 0, b.width, b.height, x, y, sx, sy, 0, 0xFFFFFF);
    }

    public final void drawRegion(Bitmap b, int sx, int sy, int w, int h, int x, int y) {
        quad(b, sx, sy, w, h, x, y, 1.0F, 1.0F, 0, 0xFFFFFF);
    }

    /** Draws the w x h region at sx, sy; transform 1 mirrors it left to right. */
    public final void drawRegion(Bitmap b, int sx, int sy, int w, int h, int x, int y, int transform) {
        quad(b, sx, sy, w, h, x, y, 1.0F, 1.0F, transform, 0xFFFFFF);
    }

    public final void drawFrame(Bitmap b, int frame, int fw, int fh, int x, int y) {
        drawFrame(b, frame, fw, fh, x, y, 0);
    }

    /** Draws cell frame of b, numbered row by row in fw x fh cells. */
    public final void drawFrame(Bitmap b, int frame, int fw, int fh, int x, int y, int transform) {
        // Frames run left to right, then down. With a 96-wide sheet and fw 32 there are 3 columns,
        // so frame 4 is column 1, row 1, at source (32, fh).
        int columns = b.width / fw;
        quad(b, frame % columns * fw, frame / columns * fh, fw, fh, x, y, 1.0F, 1.0F, transform, 0xFFFFFF);
    }

    /** Fills left..right, top..bottom with 0xRRGGBB. */
    public final void fillRect(int left, int top, int right, int bottom, int rgb) {
        // Texturing is off only for this fill, so the strip takes the flat colour and put's
        // leftover texCoords are ignored.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        setColor(rgb);
        put(left, top, right, bottom);
        // Re-enabled because quad relies on texturing being on.
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    public final void fillRect(int left, int top, int right, int bottom) {
        fillRect(left, top, right, bottom, color);
    }

    public final void drawBar(int x, int y, int w, int h, int rgb) {
        fillRect(x, y, x + w, y + h, rgb);
    }

    /** Outlines a rectangle covering w + 1 by h + 1 pixels. */
    public final void drawRect(int x, int y, int w, int h, int rgb) {
        drawBar(x, y, w, 1, rgb);
        // The bottom edge is one pixel wider, so it also fills the corner at (x + w, y + h) that
        // the right edge stops short of.
        drawBar(x, y + h, w + 1, 1, rgb);
        drawBar(x, y, 1, h, rgb);
        drawBar(x + w, y, 1, h, rgb);
    }

    /**
     * Draws s with its top at y; a shadowRgb of 0 (black) or more draws a shadow one pixel
     * down-right first, a negative one none.
     */
    public final void drawText(String s, int x, int y, int rgb, int shadowRgb) {
        Bitmap t = textImage(s);
        // The shadow is drawn first so the text lands on top of it.
        if (shadowRgb >= 0) {
            quad(t, 0, 0, t.width, t.height, x + 1, y + 1, 1.0F, 1.0F, 0, shadowRgb);
        }
        quad(t, 0, 0, t.width, t.height, x, y, 1.0F, 1.0F, 0, rgb);
    }

    /** Draws one character as drawText does; style (the message box speed) does not change it. */
    public final void drawChar(char c, int x, int y, int rgb, int shadowRgb, int style) {
        drawText(String.valueOf(c), x, y, rgb, shadowRgb);
    }

    /** Opacity 0..255 of the following draws. */
    public final void setAlpha(int a) {
        alpha = a;
    }

    /** Overlay mode of the banner service; drawing does not depend on it. */
    public final void setMode(int mode) {
    }

    /** Moves the following draws by dx, dy (until the frame's glLoadIdentity). */
    public final void translate(int dx, int dy) {
        // Acts on the current modelview matrix, so successive calls add up.
        gl.glTranslatef(dx, dy, 0);
    }

    /** The cached white image of s, rasterised with textPaint; the cache is emptied at 256. */
    final Bitmap textImage(String s) {
        Bitmap t = texts.get(s);
        if (t == null) {
            // On the 256th new string the whole cache is dropped, not only the oldest entry.
            if (texts.size() >= 256) {
                for (Bitmap old : texts.values()) {
                    // Only textures of the current GL are deleted, since ids from an earlier
                    // context are not valid on this one.
                    if (old.gl == gl) {
                        gl.glDeleteTextures(1, new int[] {old.texture}, 0);
                    }
                }
                texts.clear();
            }
            // The top of a CJK glyph (textBounds, measured on a CJK character) sits at y.
            int baseline = -textBounds.top;
            // One extra column and a height of fontSize * 5 / 4 (25 rows at size 20) leave room
            // for rounding and descenders.
            android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(textWidth(s) + 1,
                    fontSize * 5 / 4, android.graphics.Bitmap.Config.ARGB_8888);
            // Drawn white so that, under the default modulate texture mode, the GL colour from
            // setColor tints it to any rgb.
            textPaint.setColor(android.graphics.Color.WHITE);
            new android.graphics.Canvas(image).drawText(s, 0, baseline, textPaint);
            texts.put(s, t = new Bitmap(image));
        }
        return t;
    }

    private void quad(Bitmap b, int sx, int sy, int w, int h, int x, int y, float zx, float zy, int transform, int rgb) {
        // Flag 4096 multiplies the zoom asked for: a drawScaled at 2 with scaleX 1.5 draws at 3.
        if ((flags & 4096) != 0) {
            zx *= scaleX;
            zy *= scaleY;
        }
        bind(b);
        // Coordinates are divided by the padded size: a 100x60 image in a 128x64 texture, drawn
        // whole, gives u1 0.78125 and v1 0.9375.
        float u0 = (float) sx / b.textureWidth;
        float u1 = (float) (sx + w) / b.textureWidth;
        float v0 = (float) sy / b.textureHeight;
        float v1 = (float) (sy + h) / b.textureHeight;
        // Mirroring swaps the u range and leaves the quad in place.
        if (transform == 1) {
            float u = u0;
            u0 = u1;
            u1 = u;
        }
        float[] t = texCoords;
        // The order matches put's vertices: top-left, bottom-left, top-right, bottom-right.
        t[0] = u0; t[1] = v0; t[2] = u0; t[3] = v1; t[4] = u1; t[5] = v0; t[6] = u1; t[7] = v1;
        setColor(rgb);
        float dw = w * zx, dh = h * zy;
        // Zoom keeps the centre: w 40 with zoom 1.5 gives dw 60 and left x - 10.
        float left = x + (w - dw) / 2, top = y + (h - dh) / 2;
        put(left, top, left + dw, top + dh);
    }

    /** Binds the texture of b, uploading it (padded to powers of two) if this GL lacks it. */
    private void bind(Bitmap b) {
        // A Bitmap keeps the GL it was uploaded to, so after the context changes the same image is
        // uploaded again from its kept pixels.
        if (b.gl == gl) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, b.texture);
            return;
        }
        int[] id = new int[1];
        gl.glGenTextures(1, id, 0);
        b.gl = gl;
        b.texture = id[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, b.texture);
        // filterEnabled is read only at upload, so changing it later affects only textures made
        // afterwards.
        int filter = filterEnabled ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        // Clamping stops the edge texels from wrapping round to the opposite side.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Rounds each side up to a power of two: 100x60 becomes 128x64, while 64x64 stays as it
        // is.
        int tw = 1, th = 1;
        while (tw < b.width) tw <<= 1;
        while (th < b.height) th <<= 1;
        android.graphics.Bitmap image = b.image;
        if (tw != b.width || th != b.height) {
            image = android.graphics.Bitmap.createBitmap(tw, th, android.graphics.Bitmap.Config.ARGB_8888);
            // The image goes at the top-left; the extra area stays transparent and lies outside
            // the u/v range that quad uses.
            new android.graphics.Canvas(image).drawBitmap(b.image, 0, 0, bitmapPaint);
        }
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
        if (image != b.image) {
            // The padded copy is recycled once GL holds its pixels; the original stays for later
            // re-uploads.
            image.recycle();
        }
        b.textureWidth = tw;
        b.textureHeight = th;
    }

    /** Sets 0xRRGGBB with the current alpha as the GL colour. */
    private void setColor(int rgb) {
        // Example: 0xFF8000 at alpha 128 gives 1.0, about 0.5, 0 and about 0.5.
        gl.glColor4f((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, alpha / 255f);
    }

    /** Draws the rectangle l..r, t..b as a strip of the current texCoords. */
    private void put(float l, float t, float r, float b) {
        float[] v = vertices;
        v[0] = l; v[1] = t; v[2] = l; v[3] = b; v[4] = r; v[5] = t; v[6] = r; v[7] = b;
        // put writes 8 floats from position 0 and position(0) rewinds, so GL reads from the start;
        // each buffer needs room for 8 floats.
        currentVertexBuffer.put(v);
        currentVertexBuffer.position(0);
        currentTexCoordBuffer.put(texCoords);
        currentTexCoordBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, currentVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, currentTexCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        // Counts vertices, not quads or draw calls.
        vertexCount += 4;
    }
}
