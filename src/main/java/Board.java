import java.util.Random;
import java.util.Vector;

/**
 * The game's rules: moves, merges, new tiles, score and stages.
 */
public final class Board {

    // Steps of directions 0 up, 1 right, 2 down and 3 left
    private static final int[] STEP_X = {0, 1, 0, -1};
    private static final int[] STEP_Y = {-1, 0, 1, 0};
    public static int score;
    public int size, stage;
    // Tiles merged into another, kept while they slide onto it
    public Vector tiles = new Vector();
    public Game game;
    public boolean gameOver, lost;
    private Random random = new Random();

    public Board(int size) {
        this.size = size;
    }

    public static Point direction(int direction) {
        return new Point(STEP_X[direction], STEP_Y[direction]);
    }

    public void reset() {
        score = 0;
        stage = 1;
        gameOver = false;
        lost = false;
        tiles.removeAllElements();
        game = new Game(size);
        addTile();
        addTile();
    }

    /**
     * A 2, or a 4 one time in ten, on a random empty cell.
     */
    private void addTile() {
        int cell;
        do {
            cell = random.nextInt(size * size);
        } while (game.cells[cell] != null);
        game.cells[cell] = new Tile(random.nextInt(10) == 0 ? 4 : 2, new Point(cell % size, cell / size));
    }

    /**
     * Slides every tile toward the direction; two equal tiles that meet merge once a move. A move
     * that moved something adds a tile, plays a sound and starts the slide (stage 0).
     */
    public void move(int direction) {
        if (direction < 0 || direction > 3 || gameOver || game.canMove()) {
            return;
        }
        Point step = direction(direction);
        boolean moved = false;
        int mergedValue = 0;
        boolean[] merged = new boolean[size * size];
        // Tiles nearest the side they slide to go first.
        for (int i = 0; i < size * size; i++) {
            int x = step.x > 0 ? size - 1 - i % size : i % size;
            int y = step.y > 0 ? size - 1 - i / size : i / size;
            Tile tile = game.cells[x + y * size];
            if (tile == null) {
                continue;
            }
            game.cells[x + y * size] = null;
            Point ahead = new Point(x + step.x, y + step.y);
            while (game.contains(ahead) && game.tileAt(ahead) == null) {
                ahead.x += step.x;
                ahead.y += step.y;
            }
            Tile next = game.tileAt(ahead);
            if (next != null && next.value == tile.value && !merged[ahead.x + ahead.y * size]) {
                merged[ahead.x + ahead.y * size] = true;
                next.value *= 2;
                score += next.value;
                mergedValue = Math.max(mergedValue, next.value);
                tile.cell = next.cell;
                tiles.addElement(tile);
                moved = true;
            } else {
                tile.cell = new Point(ahead.x - step.x, ahead.y - step.y);
                game.cells[tile.cell.x + tile.cell.y * size] = tile;
                moved |= tile.cell.x != x || tile.cell.y != y;
            }
        }
        if (moved) {
            addTile();
            MainCanvas.playSound(mergedValue == 0 ? 3 : 3 + Tile.frame(mergedValue));
            MainCanvas.getInstance().changeStage(0);
        }
    }

    /**
     * After a slide: keeps the largest tile, and a tile that reaches the stage's goal, 128 << (stage
     * - 1) and 2048 at most, raises the stage and lets this game continue after its game over.
     */
    public void prepare() {
        int before = game.maxValue;
        for (int i = 0; i < game.cells.length; i++) {
            if (game.cells[i] != null) {
                game.maxValue = Math.max(game.maxValue, game.cells[i].value);
            }
        }
        int goal = Math.min(128 << (stage - 1), 2048);
        if (before < goal && game.maxValue >= goal) {
            ++stage;
            game.canContinue = true;
        }
    }
}
