/*
 * Decodes image bytes once, at construction, into an immutable LCDUI Image and reports its size in
 * pixels.
 */
import javax.microedition.lcdui.Image;

/**
 * A picture decoded from PNG bytes.
 */
public final class Sprite {

    Image image;

    public Sprite(byte[] data) {
        image = Image.createImage(data, 0, data.length);
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }
}
