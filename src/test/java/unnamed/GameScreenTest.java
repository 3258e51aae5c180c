/*
 * Drives GameScreen through the shared canvas with phone key codes and checks the puzzle it deals,
 * the three input modes, the in-game menu entries and what follows a win. The MIDlet boots once
 * for the class, and each test starts a fresh level-0 game in input mode 0 from the main menu.
 * Cells are addressed as board[row][band][column-in-band]: 0 is empty, -1 a given that counts as
 * its solution digit, 1..9 an entry. Private members are reached through Phone's reflection
 * helpers, and direct edits of the board hold the canvas lock, which the frame loop takes for each
 * update and paint.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import app.App;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
    @BeforeClass
    public static void boot() throws Exception {
        start(true);
    }

    @Before
    public void newGame() throws Exception {
        Phone.newGame(0);
    }

    @Test
    public void newGameIsAValidPuzzleAtTheChosenLevel() throws Exception {
        // Each of the four levels must deal a valid solution, with every cell either empty or
        // given and an empty count from levelBounds[level] up to but not including
        // levelBounds[level + 1].
        for (byte level = 0; level < 4; level++) {
            menu();
            App.game.level = level;
            choose(0);
            GameScreen g = App.game;
            assertSame(g, current());
            assertTrue(g.inProgress);
            assertTrue(valid(g.solution));
            int empty = count(g.board, 0);
            assertEquals(81, empty + count(g.board, -1));
            assertEquals(g.emptyCells, empty);
            assertTrue(empty >= g.levelBounds[level] && empty < g.levelBounds[level + 1]);
            // The cursor starts on an empty cell; later tests type at that start position.
            assertEquals(0, g.board[g.cursorRow][g.cursorBand][g.cursorCol]);
        }
        // Three frames of the loop must advance the game clock.
        frames(3);
        assertTrue(App.game.elapsedMs > 0);
    }

    @Test
    public void cycleModeCyclesClearsMovesAndKeepsGivens() throws Exception {
        GameScreen g = App.game;
        int b = g.cursorRow, r = g.cursorBand, c = g.cursorCol, empty = g.emptyCells;
        // In input mode 0 fire steps an empty cell to 1 and takes one off emptyCells.
        key(FIRE);
        assertEquals(1, g.board[b][r][c]);
        assertEquals(empty - 1, g.emptyCells);
        // Key 5 steps the digit like fire: the two presses give 2 and 3, then six fires reach 9.
        keys(KEY5, KEY5, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(9, g.board[b][r][c]);
        // One more step wraps 9 back to empty, and emptyCells returns to its start value.
        key(FIRE);
        assertEquals(0, g.board[b][r][c]);
        assertEquals(empty, g.emptyCells);
        key(FIRE);
        // 48 is the MIDP key code of 0, so this clears the 1 that fire just wrote.
        key(48);
        assertEquals(0, g.board[b][r][c]);
        assertEquals(empty, g.emptyCells);
        // the left soft key opens the menu and leaves the cell alone
        key(SOFT_LEFT);
        assertEquals(1, g.state);
        assertEquals(0, g.board[b][r][c]);
        // Fire picks the menu's first entry, after which the direction keys below move the cursor
        // again.
        key(FIRE);

        // Cell (0, 2, 2) is row 0, column 8, so right wraps to column 0 of the same row.
        cursor(0, 2, 2);
        key(RIGHT);
        assertEquals(0, g.cursorRow);
        assertEquals(0, g.cursorBand);
        assertEquals(0, g.cursorCol);
        // Key 2 from row 0 wraps to row 8 and key 4 from column 0 wraps to column 8; down and key
        // 6 then wrap both back to 0.
        keys(KEY2, KEY4);
        assertEquals(8, g.cursorRow);
        assertEquals(2, g.cursorBand);
        assertEquals(2, g.cursorCol);
        keys(DOWN, KEY6);
        assertEquals(0, g.cursorRow);
        assertEquals(0, g.cursorBand);
        assertEquals(0, g.cursorCol);

        // A given ignores both fire and the 0 key.
        int[] given = find(g.board, -1);
        cursor(given[0], given[1], given[2]);
        keys(FIRE, 48);
        assertEquals(-1, g.board[given[0]][given[1]][given[2]]);
    }

    @Test
    public void digitModeWritesKeysAndAFullValidGridWins() throws Exception {
        GameScreen g = App.game;
        g.inputMode = 1;
        int b = g.cursorRow, r = g.cursorBand, c = g.cursorCol;
        // In input mode 1 a digit key writes that digit.
        key(KEY2);
        assertEquals(2, g.board[b][r][c]);
        key(LEFT);
        // From column 0, left wraps the column to 2.
        assertEquals(c == 0 ? 2 : c - 1, g.cursorCol);
        cursor(b, r, c);
        key(48);
        assertEquals(0, g.board[b][r][c]);
        // Filling every empty cell with its solution digit wins: state 7, the credits screen is
        // current and the game is no longer in progress.
        solveAllBut(0);
        assertEquals(7, g.state);
        assertSame(App.finalScreen, current());
        assertFalse(g.inProgress);
    }

    @Test
    public void assistedModeSkipsDigitsThatClash() throws Exception {
        GameScreen g = App.game;
        g.inputMode = 2;
        int b = g.cursorRow, r = g.cursorBand, c = g.cursorCol;
        int expected = 1;
        // The expected digit is the smallest from 1 up that clashes with nothing in the cell's
        // row, column or block.
        while (clashes(g, b, r * 3 + c, expected)) {
            expected++;
        }
        // In input mode 2 fire on the empty start cell must write exactly that digit.
        key(FIRE);
        assertEquals(expected, g.board[b][r][c]);
    }

    /**
     * row is the board's first index and col runs 0..8 as band * 3 + column; for row 4, col 7 the
     * block covers rows 3..5 and columns 6..8. Each of the three checks skips the cell itself, and
     * givens count as their solution digit.
     */
    private static boolean clashes(GameScreen g, int row, int col, int v) {
        for (int i = 0; i < 9; i++) {
            int br = row / 3 * 3 + i / 3, bc = col / 3 * 3 + i % 3;
            if ((i != col && value(g.board, g.solution, row, i) == v) || (i != row && value(g.board, g.solution, i, col) == v)
                    || ((br != row || bc != col) && value(g.board, g.solution, br, bc) == v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans in row, band, column order and returns the first cell holding v, or null when none
     * does.
     */
    private static int[] find(byte[][][] board, int v) {
        for (int b = 0; b < 9; b++) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    if (board[b][r][c] == v) {
                        return new int[] {b, r, c};
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void canPlaceRejectsRowColumnAndBlockClashes() throws Exception {
        GameScreen g = App.game;
        synchronized (GameCanvas.canvas) {
            g.board = new byte[9][3][3];
            g.board[2][0][0] = 9;   // same row 2
            g.board[7][1][2] = 8;   // same column 5
            g.board[0][1][0] = 6;   // same block: rows 0..2, columns 3..5
            g.board[4][2][1] = 5;   // row 4, column 7: unrelated
            g.board[1][0][2] = 7;   // row 1, column 2: another block
            cursor(2, 1, 2);        // row 2, column 5
            // The cell is set to v before each call, so a true result for v = 1 shows its own
            // value is not counted; 0 passes, 9, 8 and 6 clash, while 5 and 7 lie outside the
            // cell's row, column and block.
            for (byte v = 0; v <= 9; v++) {
                g.board[2][1][2] = v;
                assertEquals("digit " + v, v != 6 && v != 8 && v != 9, canPlace(g, v));
            }
        }
    }

    private static boolean canPlace(GameScreen g, byte v) throws Exception {
        // canPlace is private, so it is invoked by reflection with a byte argument.
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("canPlace", byte.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(g, v);
    }

    @Test
    public void isSolvedChecksRowsColumnsBlocksAndEmptyCells() throws Exception {
        GameScreen g = App.game;
        synchronized (GameCanvas.canvas) {
            // A deep copy, so the swaps below leave g.solution untouched.
            byte[][][] full = new byte[9][3][3];
            for (int b = 0; b < 9; b++) {
                for (int r = 0; r < 3; r++) {
                    full[b][r] = g.solution[b][r].clone();
                }
            }
            g.board = full;
            assertTrue((Boolean) call(g, "isSolved"));
            // rows 0 and 1 in one column and block: only the rows repeat
            swap(full, 0, 0, 0, 1, 0, 0);
            assertFalse((Boolean) call(g, "isSolved"));
            // Each swap is undone at once, so the next case starts from a solved grid.
            swap(full, 0, 0, 0, 1, 0, 0);
            // columns 0 and 1 in one row and block: only the columns repeat
            swap(full, 0, 0, 0, 0, 0, 1);
            assertFalse((Boolean) call(g, "isSolved"));
            swap(full, 0, 0, 0, 0, 0, 1);
            // a Latin square: rows and columns hold 1..9, blocks repeat
            byte[][][] latin = new byte[9][3][3];
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    // Row 0 reads 1..9 and row 1 reads 2..9 then 1, so every row and column holds
                    // 1..9 once, yet block 0 holds 1, 2, 3, 2, 3, 4, 3, 4, 5.
                    latin[row][col / 3][col % 3] = (byte) ((row + col) % 9 + 1);
                }
            }
            g.board = latin;
            assertFalse((Boolean) call(g, "isSolved"));
            g.board = full;
            // One empty cell in an otherwise solved grid fails.
            full[8][2][2] = 0;
            assertFalse((Boolean) call(g, "isSolved"));
            // givens count with their solution digit
            full[8][2][2] = -1;
            assertTrue((Boolean) call(g, "isSolved"));
        }
    }

    private static void swap(byte[][][] g, int b1, int r1, int c1, int b2, int r2, int c2) {
        byte t = g[b1][r1][c1];
        g[b1][r1][c1] = g[b2][r2][c2];
        g[b2][r2][c2] = t;
    }

    @Test
    public void hintFillsTheCellCostsOneAndIsGreyedAtZero() throws Exception {
        GameScreen g = App.game;
        int b = g.cursorRow, r = g.cursorBand, c = g.cursorCol, empty = g.emptyCells;
        g.hintsLeft = 1;
        // A hint adds at least 60000 ms to the clock; before is the time to compare against.
        int before = g.elapsedMs;
        // a given takes no hint: nothing is spent and the menu stays open
        int[] given = find(g.board, -1);
        cursor(given[0], given[1], given[2]);
        // Entry 2 of the in-game menu is the hint.
        submenu(2);
        assertEquals(-1, g.board[given[0]][given[1]][given[2]]);
        assertEquals(1, g.hintsLeft);
        assertTrue(g.elapsedMs < before + 60000);
        // The menu stayed on entry 2; two ups return to entry 0 and fire picks it.
        keys(UP, UP, FIRE);
        cursor(b, r, c);
        submenu(2);
        // On an empty cell the hint writes the solution digit, spends the last hint, fills one
        // empty cell, adds 60000 ms and leaves state 2.
        assertEquals(g.solution[b][r][c], g.board[b][r][c]);
        assertEquals(0, g.hintsLeft);
        assertEquals(empty - 1, g.emptyCells);
        assertTrue(g.elapsedMs >= before + 60000);
        assertEquals(2, g.state);
        key(SOFT_LEFT);
        // With no hints left the entry is greyed, so two downs from entry 0 skip it and land on 3.
        assertEquals(1, g.subMenu.disabled[2]);
        keys(DOWN, DOWN);
        assertEquals(3, g.subMenu.selectedIndex);
    }

    @Test
    public void restartClearsEntriesAndRestoresClockHintsAndCursor() throws Exception {
        GameScreen g = App.game;
        int b = g.cursorRow, r = g.cursorBand, c = g.cursorCol, empty = g.emptyCells;
        // Fire writes 1 at the start cell and two rights move the cursor away, giving restart an
        // entry, a cursor and a hint count to undo.
        keys(FIRE, RIGHT, RIGHT);
        g.hintsLeft = 1;
        frames(2);
        submenu(3);
        // Entry 3 restarts: state 4, every entry back to empty, hints back to level 0's allowance,
        // the clock under a second and the cursor at the start cell.
        assertEquals(4, g.state);
        assertEquals(0, g.board[b][r][c]);
        assertEquals(empty, g.emptyCells);
        assertEquals(empty, count(g.board, 0));
        assertEquals(g.hintsPerLevel[0], g.hintsLeft);
        assertTrue(g.elapsedMs < 1000);
        assertEquals(b, g.cursorRow);
        assertEquals(r, g.cursorBand);
        assertEquals(c, g.cursorCol);
    }

    @Test
    public void newPuzzleEntryDealsAnotherPuzzle() throws Exception {
        GameScreen g = App.game;
        byte[][][] old = g.board;
        frames(2);
        // Entry 4 deals another puzzle in state 5, with a new board array and a reset clock.
        submenu(4);
        assertEquals(5, g.state);
        assertNotSame(old, g.board);
        assertTrue(valid(g.solution));
        assertEquals(g.emptyCells, count(g.board, 0));
        assertTrue(g.elapsedMs < 1000);
    }

    @Test
    public void checkMarksWrongEntriesAndGreysHintAndCheck() throws Exception {
        GameScreen g = App.game;
        g.inputMode = 1;
        int b = g.cursorRow, r = g.cursorBand, c = g.cursorCol;
        int right = g.solution[b][r][c];
        // right % 9 + 1 always differs from right: 9 gives 1, 4 gives 5.
        key(48 + right % 9 + 1);
        // Entry 5 checks: state 6, the wrong cell now holds its solution digit plus 10, and
        // cursorRow -1 takes the cursor off the board.
        submenu(5);
        assertEquals(6, g.state);
        assertEquals(right + 10, g.board[b][r][c]);
        assertEquals(-1, g.cursorRow);
        // Afterwards the menu greys both hint and check, and fire returns to state 6.
        key(SOFT_LEFT);
        assertEquals(1, g.state);
        assertEquals(1, g.subMenu.disabled[2]);
        assertEquals(1, g.subMenu.disabled[5]);
        key(FIRE);
        assertEquals(6, g.state);
    }

    @Test
    public void saveAndPauseWritesTheRecordAndStopsUntilAKey() throws Exception {
        GameScreen g = App.game;
        // Entry 6 saves a 192-byte first record with byte 3 set to 1, as on exit, and stops the
        // loop.
        submenu(6);
        byte[][] rec = GameCanvas.loadRecord("PARTIDA");
        assertEquals(192, rec[0].length);
        assertEquals(1, rec[0][3]);
        assertFalse(GameCanvas.canvas.running);
        int t = g.elapsedMs;
        // While not running the loop neither updates nor paints, so the clock stands still.
        frames(4);
        assertEquals(t, g.elapsedMs);
        // The first key only unpauses, since keyPressed returns before handing it to the screen;
        // the game is left in state 1.
        key(KEY5);
        assertTrue(GameCanvas.canvas.running);
        assertEquals(1, g.state);
    }

    @Test
    public void hidingPausesTheLoopAndClockAndShowingResumes() throws Exception {
        GameScreen g = App.game;
        // hideNotify and showNotify both go through setPaused, so the clock stops with the loop
        // and runs again once shown.
        GameCanvas.canvas.hideNotify();
        assertFalse(GameCanvas.canvas.running);
        int t = g.elapsedMs;
        frames(4);
        assertEquals(t, g.elapsedMs);
        GameCanvas.canvas.showNotify();
        frames(4);
        assertTrue(g.elapsedMs > t);
    }

    @Test
    public void winCountsShowsCreditsThenOneTilePerWinThenTheMenu() throws Exception {
        GameScreen g = App.game;
        menu();
        // Level 1 with three wins and a 9999000 ms best time, which this game's time undercuts.
        g.level = 1;
        g.winCounts[1] = 3;
        g.bestTimes[1] = 9999000;
        choose(0);
        solveAllBut(0);
        assertEquals(4, g.winCounts[1]);
        assertEquals(g.elapsedMs, g.bestTimes[1]);
        // Byte 189 of the saved record holds the new level-1 win count.
        assertEquals(4, GameCanvas.loadRecord("PARTIDA")[0][189]);
        CreditsScreen credits = App.finalScreen;
        assertSame(credits, current());
        // The credits' third line gives the play time in whole seconds.
        assertEquals(g.elapsedMs / 1000 + " segundos de juego.", credits.lines[2]);
        int y = credits.scrollY;
        frames(3);
        assertTrue(credits.scrollY > y);
        synchronized (GameCanvas.canvas) {
            // With scrollY forced to 111, fire hands back to the game screen, now in state 9
            // showing the picture tiles.
            credits.scrollY = 111;
        }
        key(FIRE);
        assertSame(g, current());
        assertEquals(9, g.state);
        Image shot = Image.createImage(176, 220);
        synchronized (GameCanvas.canvas) {
            g.needsRedraw = true;
            g.paint(shot.getGraphics());
        }
        for (int tile = 0; tile < 5; tile++) {
            // Tiles sit three to a row on a 56-pixel pitch from (6, 28) and are sampled 25 pixels
            // in, so tile 4 is read at (87, 109); with four wins tiles 0..3 show the level picture
            // and tile 4 does not.
            int x = 6 + 56 * (tile % 3) + 25, ty = 28 + 56 * (tile / 3) + 25;
            assertEquals("tile " + tile, tile < 4, pixel(shot, x, ty) == pixel(g.levelImage, x, ty));
        }
        key(FIRE);
        assertSame(App.mainMenu, current());

        // input mode 2 sets no best time; the win count stays at 9
        g.winCounts[1] = 9;
        g.bestTimes[1] = 9999000;
        choose(0);
        // With one cell left only its solution digit clashes with nothing, so fire in mode 2
        // completes the grid.
        solveAllBut(1);
        g.inputMode = 2;
        int[] last = find(g.board, 0);
        cursor(last[0], last[1], last[2]);
        key(FIRE);
        assertEquals(7, g.state);
        assertEquals(9, g.winCounts[1]);
        assertEquals(9999000, g.bestTimes[1]);

        // the whole picture: a short one stays centred, a tall one scrolls no lower than the top
        synchronized (GameCanvas.canvas) {
            credits.scrollY = 111;
        }
        key(FIRE);
        frames(3);
        // 220 - h >> 1 parses as (220 - h) >> 1: a 180-pixel picture sits at y 20.
        assertEquals(220 - g.levelImage.getHeight() >> 1, g.scrollY);
        synchronized (GameCanvas.canvas) {
            g.scrollY = 0;
            g.scrollStep = 1;
            g.scrollRange = 80;
            // From scrollY 0 with step +1, one paint keeps scrollY at 0 and flips the step to -1.
            g.paint(shot.getGraphics());
            assertEquals(0, g.scrollY);
            assertEquals(-1, g.scrollStep);
        }
    }

    /**
     * Reads the ARGB value of one pixel through Image.getRGB.
     */
    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }
}
