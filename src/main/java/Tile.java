/**
 * A numbered tile: it lies in its cell and is drawn at a place that slides toward that cell.
 */
public final class Tile {

    // Pixels a frame a sliding tile covers on each axis
    private static final int SPEED = 16;
    public int value;
    public Point cell;
    private int x, y;

    public Tile(int value, Point cell) {
        this.value = value;
        this.cell = cell;
        x = cellX();
        y = cellY();
    }

    /**
     * Cells share the 220 × 220 board background drawn at 10, 51; a tile sits 2 px inside its cell.
     */
    private int cellX() {
        return MainCanvas.scaleCoord(cell.x, 12, 220, MainCanvas.board.size);
    }

    private int cellY() {
        return MainCanvas.scaleCoord(cell.y, 53, 220, MainCanvas.board.size);
    }

    public void update() {
        x += Math.max(-SPEED, Math.min(SPEED, cellX() - x));
        y += Math.max(-SPEED, Math.min(SPEED, cellY() - y));
    }

    public boolean isFinished() {
        return x == cellX() && y == cellY();
    }

    public void draw(Painter painter) {
        MainCanvas.tileSheet.draw(painter, frame(value), x, y);
    }

    /**
     * The tile sheet's frame of a value: log2(value) - 1, so 2 is frame 0 and 2048 frame 10.
     */
    static int frame(int value) {
        int frame = -1;
        while ((value >>= 1) > 0) {
            ++frame;
        }
        return frame;
    }
}
