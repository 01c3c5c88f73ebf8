/**
 * A touch area, drawn from two frames of a sprite sheet (normal and pressed) unless it is a bare
 * area. A release inside the touch area is a click; a key or command click comes through trigger.
 */
public final class Button {

    public int x, y, width, height;
    private SpriteSheet sheet;
    private int normalFrame, pressedFrame;
    private int padding;
    private boolean held, clicked, selected;

    public Button(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Button(SpriteSheet sheet, int normalFrame, int pressedFrame, int x, int y) {
        this(sheet, normalFrame, pressedFrame, x, y, 0);
    }

    /**
     * The touch area reaches padding pixels past the picture on every side.
     */
    public Button(SpriteSheet sheet, int normalFrame, int pressedFrame, int x, int y, int padding) {
        this(x, y, sheet.width(normalFrame), sheet.height(normalFrame));
        this.sheet = sheet;
        this.normalFrame = normalFrame;
        this.pressedFrame = pressedFrame;
        this.padding = padding;
    }

    private boolean contains(int pointX, int pointY) {
        return pointX >= x - padding && pointX < x + width + padding
            && pointY >= y - padding && pointY < y + height + padding;
    }

    public void onPress(int pointX, int pointY) {
        held = contains(pointX, pointY);
    }

    public void onDrag(int pointX, int pointY) {
        held = held && contains(pointX, pointY);
    }

    public void onRelease(int pointX, int pointY) {
        clicked = contains(pointX, pointY);
    }

    public boolean isHit() {
        return held;
    }

    /**
     * True once a click, then false until the next one.
     */
    public boolean isPressed() {
        boolean pressed = clicked;
        clicked = false;
        return pressed;
    }

    public void trigger() {
        clicked = true;
    }

    public void reset() {
        held = false;
        clicked = false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setFrames(int normalFrame, int pressedFrame) {
        this.normalFrame = normalFrame;
        this.pressedFrame = pressedFrame;
    }

    public void draw(Painter painter) {
        if (sheet != null) {
            sheet.draw(painter, held || selected ? pressedFrame : normalFrame, x, y);
        }
    }
}
