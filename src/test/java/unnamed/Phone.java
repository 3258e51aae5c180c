package unnamed;

import app.App;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Test helper: starts app.App in MicroEmulator's headless mode (in-memory record store, classes
 * from this class path), feeds keys to the canvas as the emulator does, and reads private state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;
    static final int KEY2 = 50, KEY4 = 52, KEY5 = 53, KEY6 = 54;
    static final byte MENU = 1, SUBMENU = 2, TEXT_VIEWER = 3, GALLERY = 4, ANIMATED_SPLASH = -2;

    /** Starts the MIDlet once per test JVM and waits for its main menu; skip presses a key in the splash. */
    static void start(boolean skip) throws Exception {
        // Starts only once, because the emulator and the app's statics persist across tests in the
        // JVM.
        if (GameCanvas.canvas == null) {
            // The system class loader lets the tests and the app share one App and one GameCanvas.
            Headless.main(new String[] {"--appclassloader", "system", "app.App"});
            if (skip) {
                waitFor("splash", () -> mainState() == ANIMATED_SPLASH);
                key(FIRE);
            }
            waitFor("main menu", () -> mainState() == MENU && App.mainMenu.titleImage != null);
        }
    }

    /** Back to the main menu, as if the player had returned there. */
    static void menu() throws Exception {
        // The lock is held so no frame runs between setScreen and the state change.
        synchronized (GameCanvas.canvas) {
            App.mainMenu.selected = 0;
            GameCanvas.canvas.setScreen(App.mainMenu);
            set(App.mainMenu, "state", MENU);
        }
    }

    /** A new game at level 0 in the given input mode, started from the main menu. */
    static void newGame(int inputMode) throws Exception {
        menu();
        App.game.level = 0;
        App.game.inputMode = (byte) inputMode;
        choose(0);
    }

    static void key(int code) {
        // This is called on the test thread; keyPressed waits for the canvas lock, so the key
        // lands between frames.
        GameCanvas.canvas.keyPressed(code);
        GameCanvas.canvas.keyReleased(code);
    }

    static void keys(int... codes) {
        for (int c : codes) {
            key(c);
        }
    }

    /** Picks main-menu entry i with the fire key. */
    static void choose(int i) {
        App.mainMenu.selected = (byte) i;
        key(FIRE);
    }

    /** Opens the in-game menu and picks entry i with the down key and fire. */
    static void submenu(int i) {
        key(SOFT_LEFT);
        for (int n = 0; n < i; n++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static byte mainState() throws Exception {
        return App.mainMenu == null ? 0 : (Byte) get(App.mainMenu, "state");
    }

    static Object current() throws Exception {
        return get(GameCanvas.canvas, "screen");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Lets n frames of the canvas loop pass. */
    static void frames(int n) throws InterruptedException {
        // This is a time wait, not a frame count: with frameDelay 60, frames(3) sleeps 210 ms.
        Thread.sleep(n * GameCanvas.canvas.frameDelay + 30);
    }

    /** Puts the game cursor on a cell, as the direction keys would. */
    static void cursor(int b, int r, int c) {
        synchronized (GameCanvas.canvas) {
            App.game.cursorRow = App.game.prevRow = (byte) b;
            App.game.cursorBand = App.game.prevBand = (byte) r;
            App.game.cursorCol = App.game.prevCol = (byte) c;
        }
    }

    /** Types the solution into every empty cell but the last n, with the digit keys (input mode 1). */
    static void solveAllBut(int n) {
        App.game.inputMode = 1;
        for (int b = 0; b < 9; b++) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    // emptyCells is read on each cell, so typing stops with n cells left, in
                    // row-major order.
                    if (App.game.board[b][r][c] == 0 && App.game.emptyCells > n) {
                        cursor(b, r, c);
                        // 48 is the code of the 0 key, so 48 + d is the key for digit d.
                        key(48 + App.game.solution[b][r][c]);
                    }
                }
            }
        }
    }

    /** The value a cell shows: the solution for a given, else the entry. */
    static int value(byte[][][] board, byte[][][] solution, int row, int col) {
        int v = board[row][col / 3][col % 3];
        // -1 marks a given, whose digit is read from the solution.
        return v == -1 ? solution[row][col / 3][col % 3] : v;
    }

    /** Whether every row, column and 3x3 block of the grid holds 1..9 once. */
    static boolean valid(byte[][][] grid) {
        for (int i = 0; i < 9; i++) {
            int row = 0, col = 0, block = 0;
            for (int j = 0; j < 9; j++) {
                // There is one bit per digit; 0x3fe is bits 1..9, so a 0 or a repeat leaves a bit
                // unset.
                row |= 1 << grid[i][j / 3][j % 3];
                col |= 1 << grid[j][i / 3][i % 3];
                // Block i covers rows i / 3 * 3 to i / 3 * 3 + 2 and band i % 3; j walks its nine
                // cells.
                block |= 1 << grid[i / 3 * 3 + j / 3][i % 3][j % 3];
            }
            if (row != 0x3fe || col != 0x3fe || block != 0x3fe) {
                return false;
            }
        }
        return true;
    }

    static int count(byte[][][] board, int v) {
        int n = 0;
        for (byte[][] row : board) {
            for (byte[] band : row) {
                for (byte x : band) {
                    n += x == v ? 1 : 0;
                }
            }
        }
        return n;
    }

    static Object get(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
