import javax.microedition.lcdui.Graphics;

/**
 * Draws on the Graphics of the paint in progress.
 */
public final class Painter {

    public static final int ANCHOR_CENTER = Graphics.HCENTER;
    public static final int ANCHOR_TOP = Graphics.TOP;
    public static final int ANCHOR_BOTTOM = Graphics.BOTTOM;
    public static final int ANCHOR_LEFT = Graphics.LEFT;
    private Graphics graphics;

    /**
     * Called first in every paint: the rest draws on this Graphics.
     */
    public void draw(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Anchor 0 means top-left, as in Graphics.drawImage.
     */
    public void draw(Sprite sprite, int x, int y, int anchor) {
        graphics.drawImage(sprite.image, x, y, anchor);
    }

    /**
     * Draws the width × height region at srcX, srcY of the sprite with its top-left at x, y.
     */
    public void drawRegion(Sprite sprite, int srcX, int srcY, int width, int height, int x, int y) {
        graphics.drawRegion(sprite.image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
}
