/**
 * The tiles of one game, a cell each, and what the game has reached.
 */
public final class Game {

    public int maxValue;
    public boolean canContinue;
    // Cell x, y is cells[x + y * size]
    Tile[] cells;
    private int size;

    public Game(int size) {
        this.size = size;
        cells = new Tile[size * size];
    }

    public boolean contains(Point point) {
        return point.x >= 0 && point.y >= 0 && point.x < size && point.y < size;
    }

    /**
     * null for an empty cell or a point outside the board.
     */
    public Tile tileAt(Point point) {
        return contains(point) ? cells[point.x + point.y * size] : null;
    }

    public boolean isFull() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * True while a tile still slides, merged-away tiles included.
     */
    public boolean canMove() {
        if (!MainCanvas.board.tiles.isEmpty()) {
            return true;
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && !cells[i].isFinished()) {
                return true;
            }
        }
        return false;
    }

    public void update() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                cells[i].update();
            }
        }
    }

    public void draw(Painter painter) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                cells[i].draw(painter);
            }
        }
    }
}
