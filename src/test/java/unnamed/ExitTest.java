/*
 * Checks that the exit entry of the in-game menu saves the game to the PARTIDA store and clears
 * the canvas's midlet field.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import app.App;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheGameAndEndsTheMidlet() throws Exception {
        start(true);
        App.game.inputMode = 1;
        choose(0);
        GameScreen g = App.game;
        int b = g.cursorRow, r = g.cursorBand, c = g.cursorCol;
        key(48 + g.solution[b][r][c]);
        submenu(1);
        choose(7);
        byte[] rec = GameCanvas.loadRecord("PARTIDA")[0];
        assertEquals(1, rec[3]);
        // Cell (b, r, c) is saved at byte 107 + b * 9 + r * 3 + c.
        assertEquals(g.solution[b][r][c], rec[107 + b * 9 + r * 3 + c]);
        assertNull(get(GameCanvas.canvas, "midlet"));
    }
}
