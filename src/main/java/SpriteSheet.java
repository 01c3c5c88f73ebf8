/**
 * Frames cut from one picture. Record layout: an unsigned 16-bit frame count, four unsigned 16-bit
 * numbers (x, y, width, height) a frame, then the PNG that holds the frames.
 */
public final class SpriteSheet {

    private int[] frames;
    private Sprite sprite;

    public SpriteSheet() {
    }

    public SpriteSheet(byte[] data) {
        this.load(data);
    }

    public void load(byte[] data) {
        frames = new int[readShort(data, 0) * 4];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = readShort(data, 2 + i * 2);
        }
        int offset = 2 + frames.length * 2;
        byte[] png = new byte[data.length - offset];
        System.arraycopy(data, offset, png, 0, png.length);
        sprite = new Sprite(png);
    }

    private static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    public int width(int frame) {
        return frames[frame * 4 + 2];
    }

    public int height(int frame) {
        return frames[frame * 4 + 3];
    }

    /**
     * Draws the frame with its top-left at x, y.
     */
    public void draw(Painter painter, int frame, int x, int y) {
        painter.drawRegion(sprite, frames[frame * 4], frames[frame * 4 + 1], width(frame), height(frame), x, y);
    }
}
