/*
 * Tests that GameScreen save and restore round-trip the state kept in the "PARTIDA" record store.
 * They also check that the main menu's continue item returns to a game both in the same session
 * and after restartMidlet rebuilds the screen from that record. Each test starts from
 * Phone.newGame(1) and drives the game through the key and submenu helpers.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import app.App;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    @BeforeClass
    public static void boot() throws Exception {
        start(true);
    }

    @Before
    public void newGame() throws Exception {
        // A new game before each test keeps tests from depending on one another's board.
        Phone.newGame(1);
    }

    /** What startApp does with the saved state, then the main menu. */
    private static void restartMidlet() throws Exception {
        // Under the canvas lock, App.game is replaced by a new screen, which then runs init and
        // restore in that order.
        synchronized (GameCanvas.canvas) {
            App.game = new GameScreen();
            App.game.init();
            App.game.restore();
        }
        menu();
    }

    @Test
    public void recordKeepsSettingsGameBestTimesAndWins() throws Exception {
        GameScreen g = App.game;
        // Key 48 is '0'; v % 9 + 1 always gives a digit other than the solution v, so 9 types 1
        // and 8 types 9.
        key(48 + g.solution[g.cursorRow][g.cursorBand][g.cursorCol] % 9 + 1);
        int elapsed;
        synchronized (GameCanvas.canvas) {
            g.level = 2;
            g.musicOn = false;
            g.hintsLeft = 3;
            g.bestTimes = new int[] {1000, 2000, 300000, -1};
            g.winCounts = new byte[] {1, 2, 3, 9};
            g.save();
            // The elapsed time is captured under the same lock as the save, so the restored value
            // must match it exactly.
            elapsed = g.elapsedMs;
        }
        // The record's first entry must be 192 bytes long.
        assertEquals(192, GameCanvas.loadRecord("PARTIDA")[0].length);
        GameScreen r = new GameScreen();
        r.restore();
        assertTrue(r.inProgress);
        assertFalse(r.musicOn);
        // inputMode is not set here; 1 is what the game held when it was saved.
        assertEquals(1, r.inputMode);
        assertEquals(2, r.level);
        assertEquals(3, r.hintsLeft);
        assertEquals(g.emptyCells, r.emptyCells);
        assertEquals(elapsed, r.elapsedMs);
        assertArrayEquals(g.bestTimes, r.bestTimes);
        assertArrayEquals(g.winCounts, r.winCounts);
        assertTrue(Arrays.deepEquals(g.solution, r.solution));
        assertTrue(Arrays.deepEquals(g.board, r.board));
    }

    @Test
    public void restoreWithNoRecordStartsFresh() throws Exception {
        try {
            // Deleting a store that does not exist throws, which is ignored so the test starts
            // with no record either way.
            RecordStore.deleteRecordStore("PARTIDA");
        } catch (Exception e) {
        }
        GameScreen r = new GameScreen();
        r.restore();
        assertFalse(r.inProgress);
        assertTrue(r.musicOn);
        // With no record, every best time defaults to 9999000 and every win count to 0.
        assertArrayEquals(new int[] {9999000, 9999000, 9999000, 9999000}, r.bestTimes);
        assertArrayEquals(new byte[4], r.winCounts);
    }

    @Test
    public void continueReturnsToTheGameAlsoAfterARestart() throws Exception {
        GameScreen g = App.game;
        int b = g.cursorRow, r = g.cursorBand, c = g.cursorCol;
        // Types the correct digit at the cursor, which must still be on the board after
        // continuing.
        key(48 + g.solution[b][r][c]);
        submenu(1);
        assertSame(App.mainMenu, current());
        assertEquals(1, App.mainMenu.selected);
        key(FIRE);
        assertSame(g, current());
        assertEquals(2, g.state);
        assertEquals(g.solution[b][r][c], g.board[b][r][c]);

        submenu(6);
        key(FIRE);
        restartMidlet();
        // A different screen object proves the board came back through the record.
        assertNotSame(g, App.game);
        assertEquals(1, App.mainMenu.selected);
        key(FIRE);
        assertSame(App.game, current());
        assertEquals(2, App.game.state);
        assertTrue(Arrays.deepEquals(g.board, App.game.board));
    }

    @Test
    public void restartAfterContinueCountsTheEmptiedCellsAndCanBeWon() throws Exception {
        solveAllBut(App.game.emptyCells - 3);
        App.game.save();
        restartMidlet();
        key(FIRE);
        submenu(3);
        GameScreen g = App.game;
        assertEquals(4, g.state);
        // After the restart emptyCells must equal the number of zero cells on the restored board.
        assertEquals(count(g.board, 0), g.emptyCells);
        assertTrue(g.emptyCells > 3);
        solveAllBut(0);
        assertEquals(7, g.state);
    }
}
