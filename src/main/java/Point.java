/**
 * A board cell, or a step between cells.
 */
public final class Point {

    public int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
