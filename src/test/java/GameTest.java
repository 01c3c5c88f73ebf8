/*
 * Plays games in the shared emulator through keys, taps and drags and checks slides, merges,
 * score, new tiles, game over and lives, the restart and menu dialogs, the continue offer, its
 * unlock code and saving. Each test starts a fresh game from the menu, replaces its tiles with
 * setBoard and waits on the game stage, 3 being the stage where a game waits for a move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class GameTest {

    // Full and stuck once its top row slides left: the new tile (2 or 4) meets only 32 and 8.
    private static final int[] STUCK_AFTER_LEFT = {
        0, 8, 16, 32,
        16, 32, 64, 8,
        8, 16, 32, 64,
        16, 32, 64, 8
    };

    /**
     * The emulator and static state last across tests, so lives and the unlock are set again here,
     * and a test that ended off the menu is sent back to it first.
     */
    @Before
    public void inANewGame() throws Exception {
        Emulator.start();
        MainCanvas.lives = 3;
        MainCanvas.continueAvailable = false;
        if (Emulator.screen() != 3) {
            Emulator.canvas.setState(3);
            Emulator.waitFor("the menu", () -> Emulator.shown(3));
        }
        Emulator.tap("playButton");
        Emulator.waitFor("a game waiting for a move", () -> Emulator.shown(4) && Emulator.stage() == 3);
    }

    /**
     * A new game holding these values, row by row (0 is an empty cell).
     */
    private static void setBoard(int... values) {
        // reset zeroes the score and clears merged tiles; the loop then writes all 16 cells, cell
        // i at i % 4, i / 4, so reset's two random tiles are replaced.
        MainCanvas.board.reset();
        for (int i = 0; i < 16; i++) {
            int value = i < values.length ? values[i] : 0;
            MainCanvas.board.game.cells[i] = value == 0 ? null : new Tile(value, new Point(i % 4, i / 4));
        }
    }

    private static void slide(int key) throws Exception {
        Emulator.key(key);
        Emulator.waitFor("the slide to end", () -> Emulator.stage() == 3);
    }

    private static int value(int x, int y) {
        Tile tile = MainCanvas.board.game.tileAt(new Point(x, y));
        return tile == null ? 0 : tile.value;
    }

    private static int tileCount() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            count += MainCanvas.board.game.cells[i] == null ? 0 : 1;
        }
        return count;
    }

    @Test
    public void playStartsWithTwoTilesAndKeysAndSwipesSlideAndMergeThem() throws Exception {
        assertEquals(2, tileCount());
        setBoard(2, 2);
        // Right goes from x 3 down: the 2 at x 1 reaches x 3 and the 2 at x 0 merges into it,
        // giving 4 and a score of 4, and the added tile makes two.
        slide('6');
        assertEquals(4, value(3, 0));
        assertEquals(4, Board.score);
        assertEquals(2, tileCount());
        assertTrue(MainCanvas.board.tiles.isEmpty());
        // The new tile lands at random, maybe left of the 4, so the swipe starts from a known board.
        setBoard(0, 0, 0, 4, 2);
        // A leftward drag of 160 px: the 4 slides to 0, 0, the 2 already at the left edge stays,
        // and the added tile makes three.
        Emulator.canvas.pointerPressed(200, 120);
        Emulator.canvas.pointerDragged(190, 120);
        Thread.sleep(70);
        Emulator.canvas.pointerDragged(40, 125);
        Thread.sleep(70);
        Emulator.canvas.pointerReleased(40, 125);
        Emulator.waitFor("the swipe's slide", () -> value(0, 0) == 4);
        assertEquals(3, tileCount());
    }

    @Test
    public void aTileMergesOnceAMove() throws Exception {
        setBoard(2, 2, 2, 2, 2, 2, 4);
        // Row 0: the second 2 merges into the first, the third stops beside that 4, and the fourth
        // merges with the third; row 1 gives 4, 4 with the 4 halting beside the merged cell. Three
        // merges of 4 make 12.
        slide('4');
        assertEquals(4, value(0, 0));
        assertEquals(4, value(1, 0));
        assertEquals(4, value(0, 1));
        assertEquals(4, value(1, 1));
        assertEquals(12, Board.score);
    }

    @Test
    public void aMoveThatSlidesNothingAddsNoTile() throws Exception {
        setBoard(2, 4);
        // Neither tile can move and 2 and 4 differ, so no tile is added and the stage stays 3; a
        // direction of -1 is rejected before anything changes.
        Emulator.key('4');
        MainCanvas.board.move(-1);
        Thread.sleep(100);
        assertEquals(3, Emulator.stage());
        assertEquals(2, tileCount());
    }

    @Test
    public void theGameIsOverOnlyOnAFullStuckBoardAndSpendsALife() throws Exception {
        setBoard(0, 8, 16, 32);
        // Three tiles plus the added one leave free cells, so the game goes on.
        slide('4');
        assertFalse(MainCanvas.board.gameOver);
        setBoard(STUCK_AFTER_LEFT);
        slide('4');
        assertTrue(MainCanvas.board.gameOver);
        assertTrue(MainCanvas.board.lost);
        assertEquals(64, MainCanvas.board.game.maxValue);
        assertEquals(2, MainCanvas.lives);
        assertEquals(15, Emulator.get("currentSfx"));
        Emulator.key('6');
        assertTrue(MainCanvas.board.gameOver);
    }

    @Test
    public void livesAndTheUnlockAreSavedForTheNextStart() throws Exception {
        setBoard(STUCK_AFTER_LEFT);
        slide('4');
        Emulator.canvas.activate(MainCanvas.continueCode[0]);
        // Overwritten in memory so only the saved record can bring back 2 and true.
        MainCanvas.lives = 3;
        MainCanvas.continueAvailable = false;
        new SaveData().load();
        assertEquals(2, MainCanvas.lives);
        assertTrue(MainCanvas.continueAvailable);
    }

    @Test
    public void theNextButtonAsksToRestartAndYesStartsANewBoard() throws Exception {
        // Kept to tell a new board from this one by identity.
        Game game = MainCanvas.board.game;
        Emulator.tap("menuNextButton");
        Emulator.waitFor("the restart dialog", () -> Emulator.dialog() == 0);
        Emulator.tap("noButton");
        Emulator.waitFor("the dialog to close", () -> Emulator.dialog() == -1);
        assertEquals(game, MainCanvas.board.game);
        // -6 opens the same restart dialog, and pressed while it is open answers yes.
        Emulator.key(-6);
        Emulator.waitFor("the restart dialog", () -> Emulator.dialog() == 0);
        Emulator.key(-6);
        Emulator.waitFor("a new board", () -> MainCanvas.board.game != game);
        assertEquals(4, Emulator.screen());
    }

    @Test
    public void thePreviousButtonAsksToLeaveAndYesReturnsToTheMenu() throws Exception {
        Emulator.tap("menuPrevButton");
        Emulator.waitFor("the menu dialog", () -> Emulator.dialog() == 1);
        // -7 closes the open dialog and, pressed again, opens the menu dialog.
        Emulator.key(-7);
        Emulator.waitFor("the dialog to close", () -> Emulator.dialog() == -1);
        Emulator.key(-7);
        Emulator.waitFor("the menu dialog", () -> Emulator.dialog() == 1);
        Emulator.tap("yesButton");
        Emulator.waitFor("the menu", () -> Emulator.shown(3));
    }

    @Test
    public void aLossWithNoLivesOffersTheContinueAndYesOpensItsLink() throws Exception {
        final Vector messages = new Vector();
        // The emulator's messages are collected to find the link that yes opens.
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        MainCanvas.lives = 0;
        setBoard(STUCK_AFTER_LEFT);
        Emulator.key('4');
        Emulator.waitFor("the continue dialog", () -> Emulator.dialog() == 2);
        assertFalse(MainCanvas.board.lost);
        Emulator.tap("yesButton");
        Emulator.waitFor("the menu", () -> Emulator.shown(3));
        Emulator.waitFor("the link", () -> messages.toString().indexOf("http://localhost/continue?code=1233477") >= 0);
        assertFalse(MainCanvas.continueAvailable);
    }

    @Test
    public void onlyTheRightCodeUnlocksTheContinueAndThenNoLifeIsSpent() throws Exception {
        Emulator.canvas.activate("0000000");
        assertFalse(MainCanvas.continueAvailable);
        Emulator.canvas.activate(MainCanvas.continueCode[0]);
        assertTrue(MainCanvas.continueAvailable);
        // With the unlock on, a loss at zero lives ends the game with no dialog and no life spent.
        MainCanvas.lives = 0;
        setBoard(STUCK_AFTER_LEFT);
        slide('4');
        assertTrue(MainCanvas.board.gameOver);
        assertEquals(-1, Emulator.dialog());
        assertEquals(0, MainCanvas.lives);
    }
}
