/*
 * Wraps a decoded Android bitmap together with the GL texture made from it. Canvas fills gl,
 * texture and the padded texture size on the first bind, and does so again when the GL changes.
 */
package engine;

import android.graphics.BitmapFactory;
import javax.microedition.khronos.opengles.GL10;

/**
 * An image decoded from PNG bytes. Canvas uploads it as a GL texture on its first draw.
 */
public final class Bitmap {
    /** The decoded pixels, kept so the texture can be uploaded again on a new GL context. */
    final android.graphics.Bitmap image;
    final int width;
    final int height;
    /** The GL the texture lives on; null until the first draw. */
    GL10 gl;
    int texture;
    /** Power-of-two texture size holding the image at its top-left. */
    int textureWidth;
    int textureHeight;

    /** Decodes the first length bytes of data. */
    public Bitmap(byte[] data, int length) {
        // The bytes must hold an image format that BitmapFactory can decode.
        this(BitmapFactory.decodeByteArray(data, 0, length));
    }

    Bitmap(android.graphics.Bitmap image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
