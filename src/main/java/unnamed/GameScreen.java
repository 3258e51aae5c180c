/*
 * Runs a 9×9 number-placement puzzle: it builds a random solved grid from a fixed template, hides
 * a level-dependent number of cells, moves a cursor and enters digits from key presses, paints the
 * grid from a sprite sheet and keeps progress in one record. board and solution share the layout
 * [row][band][col], where band picks one of three column groups and col the column inside it;
 * board holds -1 for a given, 0 for empty, 1..9 for an entered digit and solution+10 for a marked
 * mistake. The state byte set through setState steers both keyPressed and paint: 1 shows the
 * submenu, 6 shows checked mistakes, 9 shows the level picture, and other values edit the grid.
 * activate loads the sprites, font and menu lines that paint and setState(1) use and that
 * deactivate drops. newPuzzle or restore must fill board and solution before any input or paint
 * reaches the grid.
 */
package unnamed;

import app.App;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseScreen {
    /**
     * True while a puzzle is unfinished; save writes the clock, hints and both grids only when it
     * is set, and restore reads them back only when it is set.
     */
    public boolean inProgress;
    /**
     * Holds the last value given to setState, except that setState(2) and setState(8) store 6
     * instead once mistakes are checked; update, keyPressed and paint all branch on it.
     */
    public byte state;
    /**
     * Stored inverted in the record: byte 0 is 0 when music is on.
     */
    public boolean musicOn;
    /**
     * Index 0..3 into hintsPerLevel, bestTimes and winCounts; newPuzzle also reads
     * levelBounds[level + 1], which is why levelBounds has one more entry.
     */
    public byte level;
    public byte previousLevel;
    /**
     * Value 1 sends keys to handleDigitKey and any other value to handleCellKey; value 2 also
     * limits digit cycling through canPlace and keeps wins out of bestTimes.
     */
    public byte inputMode;
    public byte hintsLeft;
    /**
     * Fastest win per level in milliseconds; restore seeds each with 9999000, so the first win of
     * a level always beats it.
     */
    public int[] bestTimes;
    /**
     * Once set by setState(6), setState(2) and setState(8) put the screen back into state 6; only
     * setState(0), 4, 5 and 7 clear it.
     */
    public boolean mistakesChecked;
    /**
     * Empty count right after the puzzle was built or restored; restart copies it back into
     * emptyCells.
     */
    public int initialEmptyCells;
    /**
     * Level L empties levelBounds[L] plus 0 to (levelBounds[L+1] - levelBounds[L] - 1) cells, so
     * level 1 hides 35 to 44 of the 81 cells.
     */
    public byte[] levelBounds = new byte[]{25, 35, 45, 55, 65};
    /**
     * Hints granted per puzzle, indexed by level; newPuzzle and restart both reset hintsLeft from
     * it.
     */
    public byte[] hintsPerLevel = new byte[]{10, 7, 4, 2};
    public Menu subMenu;
    public boolean needsRedraw;
    /**
     * Counts partial repaints; at 100 paint redraws the whole board once and starts again from 0.
     */
    public byte idleTicks = 0;
    public Image levelImage;
    /**
     * Wins per level, capped at 9; state 9 shows one ninth of the level picture per win and
     * scrolls the full picture at 9.
     */
    public byte[] winCounts;
    /**
     * Pixels added to scrollY per paint in state 9: -1 or 1 for a picture taller than the screen,
     * 0 for a centred one.
     */
    public int scrollStep;
    public int scrollY;
    /**
     * How far the picture may move up: its height minus the screen height.
     */
    public int scrollRange;
    public SpriteSheet sprites;
    /**
     * Solved grid in [row][band][col] layout that newPuzzle copies into solution before shuffling
     * it.
     */
    public byte[][][] gridTemplate = new byte[][][]{{{1, 2, 3}, {4, 5, 6}, {7, 8, 9}}, {{7, 8, 9}, {1, 2, 3}, {4, 5, 6}}, {{4, 5, 6}, {7, 8, 9}, {1, 2, 3}}, {{3, 1, 2}, {8, 4, 5}, {6, 9, 7}}, {{6, 9, 7}, {3, 1, 2}, {8, 4, 5}}, {{8, 4, 5}, {6, 9, 7}, {3, 1, 2}}, {{2, 3, 1}, {5, 6, 4}, {9, 7, 8}}, {{9, 7, 8}, {2, 3, 1}, {5, 6, 4}}, {{5, 6, 4}, {9, 7, 8}, {2, 3, 1}}};
    public byte[][][] solution;
    public byte[][][] board;
    public byte cursorRow;
    public byte cursorBand;
    public byte cursorCol;
    /**
     * Cursor position from before the last key, so a partial repaint can redraw the old cell
     * without its highlight.
     */
    public byte prevRow;
    public byte prevBand;
    public byte prevCol;
    /**
     * Cursor position chosen by newPuzzle, put back by restart.
     */
    public byte startRow;
    public byte startBand;
    public byte startCol;
    /**
     * blinkPhase walks these ten entries once per paint, so highlights and mistake marks show for
     * five paints and hide for five.
     */
    public byte[] blinkPattern = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
    public byte blinkPhase;
    /**
     * Number of board cells holding 0; isSolved is only tried when it reaches 0, and the HUD shows
     * it.
     */
    public byte emptyCells = 35;
    /**
     * Play time in milliseconds; a hint adds 60000 to it and formatTime turns it into m:ss.
     */
    public int elapsedMs;
    public String[] menuLines;
    public BitmapFont font;

    @Override
    public final boolean init() {
        // Forces a full repaint on the first paint of this screen.
        this.needsRedraw = true;
        return true;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void activate() {
        // Each activate re-reads the sprite sheet, font and submenu lines; a failed sprite load
        // only prints the stack trace and leaves sprites as it was.
        super.activate();
        try {
            this.sprites = new SpriteSheet().load("/tablero.spr");
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        this.font = new BitmapFont("/amarilla.fnt");
        this.menuLines = App.loadLines("/submenu.txt", null, 0);
    }

    @Override
    public final void deactivate() {
        super.deactivate();
        // deactivate drops the font tables and menu strings in place, so this screen needs
        // activate again before it paints or builds its submenu.
        this.sprites.release();
        if (this.font != null) {
            this.font.atlas = null;
            this.font.charIndex = null;
            this.font.glyphData = null;
        }
        int ii = 0;
        while (ii < this.menuLines.length) {
            this.menuLines[ii] = null;
            ++ii;
        }
        this.levelImage = null;
    }

    @Override
    public final void update() {
        // The clock stops while the submenu (1), the checked board (6) or the level picture (9) is
        // up; in every other state each update adds one frame delay.
        switch (this.state) {
            case 1: 
            case 6: 
            case 9: {
                return;
            }
        }
        this.elapsedMs += GameCanvas.canvas.frameDelay;
    }

    @Override
    public final void keyPressed(int k) {
        // State 1 drives the submenu, 6 and 9 wait for a leave key, and all other states edit the
        // grid.
        switch (this.state) {
            case 1: {
                if (k == GameCanvas.canvas.keyCodes[9] || k == GameCanvas.canvas.keyCodes[1]) {
                    this.subMenu.selectNext();
                }
                if (k == GameCanvas.canvas.keyCodes[8] || k == GameCanvas.canvas.keyCodes[0]) {
                    this.subMenu.selectPrev();
                }
                // Only keyCodes[12], [13] and [4] confirm a submenu entry; any other key after
                // moving the selection ends here.
                if (k != GameCanvas.canvas.keyCodes[12] && k != GameCanvas.canvas.keyCodes[13] && k != GameCanvas.canvas.keyCodes[4]) break;
                // Entries: 0 resumes, 1 leaves for the main menu, 2 gives a hint, 3 restarts, 4
                // builds a new puzzle, 5 checks mistakes, 6 saves and pauses.
                switch (this.subMenu.selectedIndex) {
                    case 0: {
                        this.setState(8);
                        return;
                    }
                    case 1: {
                        GameCanvas.canvas.setScreen(App.mainMenu);
                        return;
                    }
                    case 2: {
                        // A hint fills the cursor cell from solution, adds one minute (60000 ms)
                        // and costs one hint; a given needs none.
                        if (this.hintsLeft <= 0 || this.board[this.cursorRow][this.cursorBand][this.cursorCol] < 0) break;
                        if (this.board[this.cursorRow][this.cursorBand][this.cursorCol] == 0) {
                            --this.emptyCells;
                        }
                        this.board[this.cursorRow][this.cursorBand][this.cursorCol] = this.solution[this.cursorRow][this.cursorBand][this.cursorCol];
                        this.elapsedMs += 60000;
                        --this.hintsLeft;
                        this.setState(2);
                        if (this.emptyCells != 0 || !this.isSolved()) break;
                        this.setState(7);
                        return;
                    }
                    case 3: {
                        this.setState(4);
                        return;
                    }
                    case 4: {
                        this.setState(5);
                        return;
                    }
                    case 5: {
                        this.setState(6);
                        return;
                    }
                    case 6: {
                        // Saves first so the paused game can be resumed from the record.
                        this.save();
                        GameCanvas.canvas.setPaused(true);
                    }
                }
                return;
            }
            case 6: {
                // On the checked board only keyCodes[13] does anything: it reopens the submenu.
                if (k != GameCanvas.canvas.keyCodes[13]) break;
                this.setState(1);
                return;
            }
            case 9: {
                // On the level picture any confirm key returns to the main menu.
                if (k != GameCanvas.canvas.keyCodes[12] && k != GameCanvas.canvas.keyCodes[13] && k != GameCanvas.canvas.keyCodes[4]) break;
                GameCanvas.canvas.setScreen(App.mainMenu);
                return;
            }
            default: {
                // Keeps the cursor cell before the move so paint can repaint it unhighlighted.
                this.prevRow = this.cursorRow;
                this.prevBand = this.cursorBand;
                this.prevCol = this.cursorCol;
                switch (this.inputMode) {
                    case 1: {
                        this.handleDigitKey(k);
                        break;
                    }
                    default: {
                        this.handleCellKey(k);
                    }
                }
                // keyCodes[13] opens the submenu after the key has been handled as a grid key.
                if (k == GameCanvas.canvas.keyCodes[13]) {
                    this.setState(1);
                }
            }
        }
    }

    /**
     * Input for modes other than 1. keyCodes[3]/[11] and [2]/[10] step through the nine columns,
     * with cursorBand as band and cursorCol as the column in it, wrapping 8 to 0 without changing
     * row. [0]/[8] and [1]/[9] step rows with wraparound.
     */
    private void handleCellKey(int k) {
        // keyCodes[3] or [11] steps right through all nine columns: col 2 of band 0 goes to col 0
        // of band 1, and col 2 of band 2 wraps to col 0 of band 0.
        if (k == GameCanvas.canvas.keyCodes[3] || k == GameCanvas.canvas.keyCodes[11]) {
            ++this.cursorCol;
            if (this.cursorCol == 3) {
                this.cursorCol = 0;
                ++this.cursorBand;
                if (this.cursorBand == 3) {
                    this.cursorBand = 0;
                }
            }
        }
        if (k == GameCanvas.canvas.keyCodes[2] || k == GameCanvas.canvas.keyCodes[10]) {
            --this.cursorCol;
            if (this.cursorCol < 0) {
                this.cursorCol = 2;
                --this.cursorBand;
                if (this.cursorBand < 0) {
                    this.cursorBand = 2;
                }
            }
        }
        // Up and down wrap between row 0 and row 8.
        if (k == GameCanvas.canvas.keyCodes[0] || k == GameCanvas.canvas.keyCodes[8]) {
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = 8;
            }
        }
        if (k == GameCanvas.canvas.keyCodes[1] || k == GameCanvas.canvas.keyCodes[9]) {
            ++this.cursorRow;
            if (this.cursorRow >= 9) {
                this.cursorRow = 0;
            }
        }
        // Givens cannot change, but the cursor still moves onto them.
        if (this.board[this.cursorRow][this.cursorBand][this.cursorCol] <= -1) {
            return;
        }
        // KEY_NUM0 clears the cell; only a filled cell raises the empty count.
        if (k == GameCanvas.KEY_NUM0) {
            if (this.board[this.cursorRow][this.cursorBand][this.cursorCol] > 0) {
                ++this.emptyCells;
            }
            this.board[this.cursorRow][this.cursorBand][this.cursorCol] = 0;
        }
        // A confirm key cycles the cell's digit: an empty cell becomes 1 and lowers emptyCells, 9
        // turns back into 0 and raises it, so 9 to 0 is a net rise of one.
        if (k == GameCanvas.canvas.keyCodes[12] || k == GameCanvas.canvas.keyCodes[4]) {
            if (this.board[this.cursorRow][this.cursorBand][this.cursorCol] == 0) {
                --this.emptyCells;
            }
            // cycle the digit; in assisted mode skip digits that clash with the row, column or box
            do {
                ++this.board[this.cursorRow][this.cursorBand][this.cursorCol];
                if (this.board[this.cursorRow][this.cursorBand][this.cursorCol] == 10) {
                    this.board[this.cursorRow][this.cursorBand][this.cursorCol] = 0;
                    ++this.emptyCells;
                }
                // In any mode but 2 the loop runs once; in mode 2 it keeps stepping while the
                // digit clashes, and since canPlace(0) is always true it stops at empty at the
                // latest.
                if (this.inputMode != 2) break;
            } while (!this.canPlace(this.board[this.cursorRow][this.cursorBand][this.cursorCol]));
            // A win is only tested once no cell is empty, which keeps the full isSolved scan off
            // most key presses.
            if (this.emptyCells == 0 && this.isSolved()) {
                this.setState(7);
            }
        }
    }

    /**
     * Input for mode 1: only keyCodes[8] to [11] move the cursor, with the same wraparound as
     * handleCellKey, and the number keys write digits directly.
     */
    private void handleDigitKey(int k) {
        if (k == GameCanvas.canvas.keyCodes[11]) {
            ++this.cursorCol;
            if (this.cursorCol == 3) {
                this.cursorCol = 0;
                ++this.cursorBand;
                if (this.cursorBand == 3) {
                    this.cursorBand = 0;
                }
            }
        }
        if (k == GameCanvas.canvas.keyCodes[10]) {
            --this.cursorCol;
            if (this.cursorCol < 0) {
                this.cursorCol = 2;
                --this.cursorBand;
                if (this.cursorBand < 0) {
                    this.cursorBand = 2;
                }
            }
        }
        if (k == GameCanvas.canvas.keyCodes[8]) {
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = 8;
            }
        }
        if (k == GameCanvas.canvas.keyCodes[9]) {
            ++this.cursorRow;
            if (this.cursorRow >= 9) {
                this.cursorRow = 0;
            }
        }
        if (this.board[this.cursorRow][this.cursorBand][this.cursorCol] <= -1) {
            return;
        }
        // KEY_NUM0 clears the cell; only a filled cell raises the empty count.
        if (k == GameCanvas.KEY_NUM0) {
            if (this.board[this.cursorRow][this.cursorBand][this.cursorCol] > 0) {
                ++this.emptyCells;
            }
            this.board[this.cursorRow][this.cursorBand][this.cursorCol] = 0;
        }
        // Keys after KEY_NUM0 up to KEY_NUM9 write digits 1 to 9; writing over a filled cell
        // leaves emptyCells unchanged.
        if (k > GameCanvas.KEY_NUM0 && k <= GameCanvas.KEY_NUM9) {
            if (this.board[this.cursorRow][this.cursorBand][this.cursorCol] == 0) {
                --this.emptyCells;
            }
            this.board[this.cursorRow][this.cursorBand][this.cursorCol] = (byte)(k - GameCanvas.KEY_NUM0);
            if (this.emptyCells == 0 && this.isSolved()) {
                this.setState(7);
            }
        }
    }

    /**
     * Runs the side effects of entering state s and then stores s; cases 2 and 8 can return early
     * with state set to 6, and the other cases read this.state as the old state until the last
     * line.
     */
    public final void setState(int s) {
        switch (s) {
            case 0: {
                this.mistakesChecked = false;
                this.inProgress = true;
                // Starts a fresh game: clock at 0, new grid, then the grid screen; prev cursor
                // matches the new cursor so the first partial repaint redraws only one cell.
                this.elapsedMs = 0;
                this.newPuzzle();
                GameCanvas.canvas.setScreen(App.game);
                this.prevRow = this.cursorRow;
                this.prevBand = this.cursorBand;
                this.prevCol = this.cursorCol;
                this.mistakesChecked = false;
                break;
            }
            case 1: {
                try {
                    // Rebuilt on each open so the disabled entries follow the current hints and
                    // checking status; an exception here is swallowed and leaves the previous
                    // submenu.
                    this.subMenu = new Menu(this.menuLines, 140, 0, (byte)0, null);
                    if (this.hintsLeft <= 0) {
                        this.subMenu.disabled[2] = 1;
                    }
                }
                catch (Exception ex) {}
                // this.state is still the state being left, so a submenu opened from the checked
                // board disables hint and check.
                if (this.state != 6) break;
                this.subMenu.disabled[5] = 1;
                this.subMenu.disabled[2] = 1;
                break;
            }
            case 2: {
                GameCanvas.canvas.setScreen(App.game);
                // Returning from a hint to a checked board keeps the board locked in state 6.
                if (!this.mistakesChecked) break;
                this.state = 6;
                return;
            }
            case 4: {
                // Restart keeps the givens, clears every other cell including mistake marks, and
                // puts back hints, clock, cursor and empty count from the start values kept by
                // newPuzzle.
                for (int ii = 0; ii < 9; ++ii) {
                    for (int rr = 0; rr < 3; ++rr) {
                        for (int cc = 0; cc < 3; ++cc) {
                            if (this.board[ii][rr][cc] <= -1) continue;
                            this.board[ii][rr][cc] = 0;
                        }
                    }
                }
                this.elapsedMs = 0;
                this.cursorRow = this.startRow;
                this.cursorBand = this.startBand;
                this.cursorCol = this.startCol;
                this.hintsLeft = this.hintsPerLevel[this.level];
                this.needsRedraw = true;
                this.mistakesChecked = false;
                this.emptyCells = (byte)this.initialEmptyCells;
                break;
            }
            case 5: {
                this.elapsedMs = 0;
                this.newPuzzle();
                this.needsRedraw = true;
                this.mistakesChecked = false;
                break;
            }
            case 6: {
                // Marks every wrong or empty cell, then hides the cursor with -1 so no cell
                // matches it.
                this.markMistakes();
                this.cursorRow = -1;
                this.cursorCol = -1;
                this.cursorBand = -1;
                this.mistakesChecked = true;
                this.needsRedraw = true;
                break;
            }
            case 7: {
                // A win raises this level's count by one up to 9, then saves and moves to the
                // final screen.
                ++this.winCounts[this.level];
                if (this.winCounts[this.level] > 9) {
                    this.winCounts[this.level] = 9;
                }
                this.inProgress = false;
                // A faster time is only kept outside mode 2; with the 9999000 default any first
                // win, for example 300000 ms, replaces it.
                if (this.elapsedMs < this.bestTimes[this.level] && this.inputMode != 2) {
                    this.bestTimes[this.level] = this.elapsedMs;
                }
                this.save();
                GameCanvas.canvas.setScreen(App.finalScreen);
                this.mistakesChecked = false;
                break;
            }
            case 8: {
                // Resuming a checked board goes back to state 6 instead of editing.
                if (this.mistakesChecked) {
                    this.state = 6;
                    return;
                }
                this.needsRedraw = true;
                break;
            }
            case 9: {
                // Loads the picture named "/d" followed by the level number, for example "/d2" for
                // level 2.
                this.levelImage = GameCanvas.loadImage(new StringBuffer().append("/d").append(this.level).toString());
                GameCanvas.canvas.setScreen(App.game);
                if (GameCanvas.canvas.getHeight() < this.levelImage.getHeight()) {
                    this.scrollY = 0;
                    this.scrollStep = -1;
                    // A 400-pixel picture on a 208-pixel screen gives scrollRange 192, so scrollY
                    // runs between 0 and -192.
                    this.scrollRange = this.levelImage.getHeight() - GameCanvas.canvas.getHeight();
                } else {
                    // A picture that fits is centred vertically: 160 pixels high on a 208-pixel
                    // screen gives scrollY 24.
                    this.scrollY = GameCanvas.canvas.getHeight() - this.levelImage.getHeight() >> 1;
                    this.scrollStep = 0;
                }
                // Hiding the cursor keeps the full redraws in state 9 free of a highlight.
                this.cursorCol = -1;
                this.cursorRow = -1;
                break;
            }
        }
        this.state = (byte)s;
    }

    @Override
    public final void paint(Graphics g) {
        // Resets the clip each paint because the state 9 piece drawing narrows it.
        g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        g.setFont(App.mainMenu.font);
        switch (this.state) {
            case 1: {
                this.subMenu.paint(g);
                return;
            }
        }
        // Frame 7 at y 191 is drawn on every paint, outside the full-repaint branch.
        this.sprites.drawFrame(g, 7, 0, 191, 0);
        // A full repaint clears the screen, draws the frame pieces around the grid and then every
        // cell.
        if (this.needsRedraw) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
            this.sprites.drawFrame(g, 3, 62, 28, 0);
            this.sprites.drawFrame(g, 3, 118, 28, 0);
            this.sprites.drawFrame(g, 2, 6, 84, 0);
            this.sprites.drawFrame(g, 2, 6, 140, 0);
            this.sprites.drawFrame(g, 4, 0, 0, 0);
            this.sprites.drawFrame(g, 5, 0, 28, 0);
            this.sprites.drawFrame(g, 6, 169, 28, 0);
            this.drawBoard(g);
            this.needsRedraw = false;
        } else if (this.state == 6 || this.state == 9) {
            this.drawBoard(g);
        } else {
            // Other states redraw only the old and the new cursor cell, with a full board redraw
            // every 100 paints.
            ++this.idleTicks;
            if (this.idleTicks >= 100) {
                this.drawBoard(g);
                this.idleTicks = 0;
            }
            this.drawCell(g, this.prevRow, this.prevBand, this.prevCol);
            this.drawCell(g, this.cursorRow, this.cursorBand, this.cursorCol);
        }
        ++this.blinkPhase;
        if (this.blinkPhase >= this.blinkPattern.length) {
            this.blinkPhase = 0;
        }
        this.drawHud(g);
        if (this.state == 9) {
            // Below 9 wins, win i reveals the 51×51 square at grid box i: x = 6 + 56 × (i mod 3),
            // y = 28 + 56 × (i / 3), so 4 wins show the top three boxes and the left box of the
            // middle row.
            if (this.winCounts[this.level] < 9) {
                int ii = 0;
                while (ii < this.winCounts[this.level]) {
                    g.setClip(6 + 56 * (ii % 3), 28 + 56 * (ii / 3), 51, 51);
                    g.drawImage(this.levelImage, 0, 0, 0);
                    ++ii;
                }
                return;
            }
            // At 9 wins the full picture moves one pixel per paint and reverses at -scrollRange
            // and at 0, where its top meets the screen's; a centred picture (step 0) stays put.
            g.drawImage(this.levelImage, 0, this.scrollY, 0);
            this.scrollY += this.scrollStep;
            if (this.scrollY < -this.scrollRange) {
                this.scrollY = -this.scrollRange;
                this.scrollStep = -this.scrollStep;
            }
            if (this.scrollY > 0 && this.scrollStep != 0) {
                this.scrollY = 0;
                this.scrollStep = -this.scrollStep;
            }
        }
    }

    /**
     * Draws the empty count, hints left and clock along y 205 with the level font.
     */
    private void drawHud(Graphics g) {
        App.mainMenu.font.getHeight();
        g.setColor(16776960);
        this.font.drawText(g, new StringBuffer().append(this.emptyCells).append("").toString(), 56, 205, 2);
        this.font.drawText(g, new StringBuffer().append(this.hintsLeft).append("").toString(), 110, 205, 2);
        this.font.drawText(g, new StringBuffer().append(GameScreen.formatTime(this.elapsedMs)).append("").toString(), 169, 205, 2);
    }

    /**
     * Repaints one cell; bx is the row, rr the band and cc the column, matching board's index
     * order.
     */
    private void drawCell(Graphics g, int bx, int rr, int cc) {
        // Each row is 17 pixels with 5 extra after every third row, and each band is 56 pixels
        // wide: row 4, band 2, col 1 sits at y 28 + 68 + 5 = 101 and x 6 + 112 + 17 = 135.
        int ry = 28 + bx * 17 + bx / 3 * 5;
        int rx = 6 + rr * 56;
        rx += cc * 17;
        // Frames 0 and 1 are the two cell backgrounds, 8 + d draws digit d in given style and 17 +
        // d draws it in entered style.
        if (this.board[bx][rr][cc] < 0) {
            this.sprites.drawFrame(g, 0, rx, ry, 0);
            this.sprites.drawFrame(g, 8 + this.solution[bx][rr][cc], rx + 8, ry + 3, 0);
        } else {
            this.sprites.drawFrame(g, 1, rx, ry, 0);
            if (this.board[bx][rr][cc] > 0) {
                // Values from 10 upward are mistake marks; the correct digit, value minus 10,
                // shows only in the visible half of the blink cycle, so 14 blinks frame 21.
                if (this.board[bx][rr][cc] < 10) {
                    this.sprites.drawFrame(g, 17 + this.board[bx][rr][cc], rx + 8, ry + 3, 0);
                } else if (this.blinkPattern[this.blinkPhase] == 1) {
                    this.sprites.drawFrame(g, 17 + this.board[bx][rr][cc] - 10, rx + 8, ry + 3, 0);
                }
            }
        }
        // The cursor cell alternates between given style and normal style with the blink; on a
        // given it gets an outline instead.
        if (bx == this.cursorRow && rr == this.cursorBand && cc == this.cursorCol) {
            if (this.board[bx][rr][cc] > -1) {
                if (this.blinkPattern[this.blinkPhase] == 1) {
                    this.sprites.drawFrame(g, 0, rx, ry, 0);
                    if (this.board[bx][rr][cc] > 0) {
                        this.sprites.drawFrame(g, 8 + this.board[bx][rr][cc], rx + 8, ry + 3, 0);
                    }
                } else {
                    this.sprites.drawFrame(g, 1, rx, ry, 0);
                    if (this.board[bx][rr][cc] > 0) {
                        this.sprites.drawFrame(g, 17 + this.board[bx][rr][cc], rx + 8, ry + 3, 0);
                    }
                }
            } else {
                g.setColor(596501);
                g.drawRect(rx, ry, 15, 15);
            }
        }
    }

    /**
     * Repaints all 81 cells; here by is the y coordinate and ry the x coordinate, with the cell
     * drawing and cursor highlight matching drawCell.
     */
    private void drawBoard(Graphics g) {
        int by = 28;
        int bx = 0;
        while (bx < 9) {
            int ry = 6;
            for (int rr = 0; rr < 3; ++rr) {
                for (int cc = 0; cc < 3; ++cc) {
                    if (this.board[bx][rr][cc] < 0) {
                        this.sprites.drawFrame(g, 0, ry, by, 0);
                        this.sprites.drawFrame(g, 8 + this.solution[bx][rr][cc], ry + 8, by + 3, 0);
                    } else {
                        this.sprites.drawFrame(g, 1, ry, by, 0);
                        if (this.board[bx][rr][cc] > 0) {
                            if (this.board[bx][rr][cc] < 10) {
                                this.sprites.drawFrame(g, 17 + this.board[bx][rr][cc], ry + 8, by + 3, 0);
                            } else if (this.blinkPattern[this.blinkPhase] == 1) {
                                this.sprites.drawFrame(g, 17 + this.board[bx][rr][cc] - 10, ry + 8, by + 3, 0);
                            }
                        }
                    }
                    if (bx == this.cursorRow && rr == this.cursorBand && cc == this.cursorCol) {
                        if (this.board[bx][rr][cc] > -1) {
                            if (this.blinkPattern[this.blinkPhase] == 1) {
                                this.sprites.drawFrame(g, 0, ry, by, 0);
                                if (this.board[bx][rr][cc] > 0) {
                                    this.sprites.drawFrame(g, 8 + this.board[bx][rr][cc], ry + 8, by + 3, 0);
                                }
                            } else {
                                this.sprites.drawFrame(g, 1, ry, by, 0);
                                if (this.board[bx][rr][cc] > 0) {
                                    this.sprites.drawFrame(g, 17 + this.board[bx][rr][cc], ry + 8, by + 3, 0);
                                }
                            }
                        } else {
                            g.setColor(16776960);
                            g.drawRect(ry, by, 16, 16);
                        }
                    }
                    ry += 17;
                }
                // Five extra pixels after each band of three columns give the 56-pixel band width.
                ry += 5;
            }
            by += 17;
            // Five extra pixels after rows 2 and 5 separate the three groups of rows.
            if (bx == 2 || bx == 5) {
                by += 5;
            }
            ++bx;
        }
    }

    private static String formatTime(int ms) {
        String ss = null;
        // 125000 ms gives 125 s, seconds 5 padded to "05", minutes 2, so "2:05".
        int seconds = ms / 1000;
        if ((seconds %= 60) > 9) {
            ss = new StringBuffer().append(seconds).append("").toString();
        } else {
            ss = new StringBuffer().append("0").append(seconds).toString();
        }
        int minutes = ms / 60000;
        return new StringBuffer().append(minutes).append(":").append(ss).toString();
    }

    private void markMistakes() {
        for (int ii = 0; ii < 9; ++ii) {
            for (int rr = 0; rr < 3; ++rr) {
                for (int cc = 0; cc < 3; ++cc) {
                    // Empty cells differ from their solution too, so unanswered cells also get the
                    // answer as a blinking mark; solution 4 becomes 14.
                    if (this.board[ii][rr][cc] <= -1 || this.solution[ii][rr][cc] == this.board[ii][rr][cc]) continue;
                    this.board[ii][rr][cc] = (byte)(this.solution[ii][rr][cc] + 10);
                }
            }
        }
    }

    public final void newPuzzle() {
        Random random = new Random();
        this.hintsLeft = this.hintsPerLevel[this.level];
        int ii;
        // The remainder is made non-negative, giving an offset from 0 to 9 for the ten-wide ranges
        // in levelBounds.
        if ((ii = random.nextInt() % (this.levelBounds[this.level + 1] - this.levelBounds[this.level])) < 0) {
            ii = -ii;
        }
        this.emptyCells = (byte)(this.levelBounds[this.level] + ii);
        // gg counts the cells still to be emptied; emptyCells keeps the target.
        int gg = this.emptyCells;
        this.solution = new byte[9][3][3];
        this.board = new byte[9][3][3];
        int bb = 0;
        while (bb < 9) {
            for (int rr = 0; rr < 3; ++rr) {
                for (int cc = 0; cc < 3; ++cc) {
                    this.solution[bb][rr][cc] = this.gridTemplate[bb][rr][cc];
                    // Every cell starts as a given; the loop below turns randomly picked cells
                    // into empty ones.
                    this.board[bb][rr][cc] = -1;
                }
            }
            ++bb;
        }
        // Shuffles before any cell is emptied, so the chosen cells refer to the shuffled solution.
        this.shuffleSolution();
        // empty random cells until enough are free; the first emptied cell gets the cursor
        while (gg > 0) {
            int i = random.nextInt();
            if (i < 0) {
                i = -i;
            }
            int bx = i % 9;
            if ((i = random.nextInt()) < 0) {
                i = -i;
            }
            int r = i % 3;
            if ((i = random.nextInt()) < 0) {
                i = -i;
            }
            int c = i % 3;
            // Negating Integer.MIN_VALUE leaves it negative, giving a negative remainder; the
            // resulting index exception is caught and the loop simply draws again with gg
            // unchanged.
            try {
                // A cell already emptied is skipped, so duplicate draws do not count.
                if (this.board[bx][r][c] == -1) {
                    this.board[bx][r][c] = 0;
                    // Only the first emptied cell gets the cursor, so play starts on an editable
                    // cell.
                    if (gg == this.emptyCells) {
                        this.cursorRow = (byte)bx;
                        this.cursorBand = (byte)r;
                        this.cursorCol = (byte)c;
                    }
                    --gg;
                }
            }
            catch (Exception exception) {}
        }
        // Kept for restart, which restores the cursor and the empty count from these.
        this.startRow = this.cursorRow;
        this.startBand = this.cursorBand;
        this.startCol = this.cursorCol;
        this.initialEmptyCells = this.emptyCells;
    }

    private void shuffleSolution() {
        int p;
        Random random = new Random();
        int q = 0;
        int r = 0;
        // Only the low bit of q is used: it decides whether rows and columns are also shuffled
        // inside each group, or only groups, digits and transposition are.
        if (((q = random.nextInt()) & 1) > 0) {
            for (int ii = 0; ii < 3; ++ii) {
                // draw until the value differs from the previous draw
                while ((p = random.nextInt()) == r) {
                }
                r = p;
                // Bits 0 to 2 exchange whole rows inside row group ii, bits 3 to 5 exchange
                // columns inside band ii; each such swap keeps every row, column and box free of
                // repeats.
                if ((r & 1) > 0) {
                    this.swapColumns(ii * 3, ii * 3 + 1);
                }
                if ((r & 2) > 0) {
                    this.swapColumns(ii * 3, ii * 3 + 2);
                }
                if ((r & 4) > 0) {
                    this.swapColumns(ii * 3 + 1, ii * 3 + 2);
                }
                if ((r & 8) > 0) {
                    this.swapRows(ii, 0, 1);
                }
                if ((r & 0x10) > 0) {
                    this.swapRows(ii, 0, 2);
                }
                if ((r & 0x20) > 0) {
                    this.swapRows(ii, 1, 2);
                }
            }
        }
        for (int ii = 0; ii < 3; ++ii) {
            while ((p = random.nextInt()) == r) {
            }
            r = p;
            if ((r & 1) > 0) {
                // Both band swaps read the same three bits, so a column-band swap always comes
                // with the matching row-band swap.
                this.swapColumnBands(0, 1);
            }
            if ((r & 2) > 0) {
                this.swapColumnBands(0, 2);
            }
            if ((r & 4) > 0) {
                this.swapColumnBands(1, 2);
            }
            if ((r & 1) > 0) {
                this.swapRowBands(0, 1);
            }
            if ((r & 2) > 0) {
                this.swapRowBands(0, 2);
            }
            if ((r & 4) > 0) {
                this.swapRowBands(1, 2);
            }
        }
        // Relabels digits nine times, swapping digit ii + 1 with a random one; ii = 0 with p = 13
        // swaps 1 and 5, and equal digits leave the grid unchanged.
        int ii = 0;
        while (ii < 9) {
            while ((p = random.nextInt()) == r) {
            }
            if (p < 0) {
                p = -p;
            }
            r = p;
            this.swapDigits((byte)(ii + 1), (byte)(p % 9 + 1));
            ++ii;
        }
        // Transposing at the end lets the row shuffles above act on columns as well.
        this.transposeSolution();
    }

    /**
     * For every row, swaps positions c1 and c2 inside band rr, which exchanges two columns of the
     * same column group.
     */
    private void swapRows(int rr, int c1, int c2) {
        int ii = 0;
        while (ii < 9) {
            byte t = this.solution[ii][rr][c2];
            this.solution[ii][rr][c2] = this.solution[ii][rr][c1];
            this.solution[ii][rr][c1] = t;
            ++ii;
        }
    }

    /**
     * Swaps the first-index entries s and d, which exchanges two entire rows by moving references
     * rather than copying cells.
     */
    private void swapColumns(int s, int d) {
        byte[][] t = this.solution[d];
        this.solution[d] = this.solution[s];
        this.solution[s] = t;
    }

    /**
     * Exchanges rows b1*3..b1*3+2 with rows b2*3..b2*3+2, moving one group of three rows as a
     * block.
     */
    private void swapColumnBands(int b1, int b2) {
        for (int ii = 0; ii < 3; ++ii) {
            byte[][] t = this.solution[b2 * 3 + ii];
            this.solution[b2 * 3 + ii] = this.solution[b1 * 3 + ii];
            this.solution[b1 * 3 + ii] = t;
        }
    }

    /**
     * In every row, swaps the band arrays b1 and b2, which exchanges two groups of three columns.
     */
    private void swapRowBands(int b1, int b2) {
        int ii = 0;
        while (ii < 9) {
            byte[] t = this.solution[ii][b2];
            this.solution[ii][b2] = this.solution[ii][b1];
            this.solution[ii][b1] = t;
            ++ii;
        }
    }

    private void transposeSolution() {
        byte[][][] t = new byte[9][3][3];
        int b = 0;
        while (b < 9) {
            for (int ii = 0; ii < 3; ++ii) {
                for (int jj = 0; jj < 3; ++jj) {
                    for (int kk = 0; kk < 9; ++kk) {
                        // The cell in row b and column kk moves to row kk and column b; row 1,
                        // column 5 (band 1, col 2) lands in row 5, band 0, col 1.
                        t[kk][b / 3][b % 3] = this.solution[b][kk / 3][kk % 3];
                    }
                }
            }
            ++b;
        }
        b = 0;
        while (b < 9) {
            for (int ii = 0; ii < 3; ++ii) {
                for (int jj = 0; jj < 3; ++jj) {
                    // Copies the transposed values back into the existing solution arrays.
                    this.solution[b][ii][jj] = t[b][ii][jj];
                }
                t[b][ii] = null;
            }
            t[b] = null;
            ++b;
        }
    }

    /**
     * Builds the exchanged grid in a scratch copy so a cell changed from d1 to d2 is not changed
     * back, then copies it into solution.
     */
    private void swapDigits(byte d1, byte d2) {
        byte[][][] t = new byte[9][3][3];
        int b = 0;
        while (b < 9) {
            for (int ii = 0; ii < 3; ++ii) {
                for (int jj = 0; jj < 3; ++jj) {
                    if (this.solution[b][ii][jj] == d1) {
                        t[b][ii][jj] = d2;
                        continue;
                    }
                    if (this.solution[b][ii][jj] == d2) {
                        t[b][ii][jj] = d1;
                        continue;
                    }
                    t[b][ii][jj] = this.solution[b][ii][jj];
                }
            }
            ++b;
        }
        b = 0;
        while (b < 9) {
            for (int ii = 0; ii < 3; ++ii) {
                for (int jj = 0; jj < 3; ++jj) {
                    this.solution[b][ii][jj] = t[b][ii][jj];
                }
                t[b][ii] = null;
            }
            t[b] = null;
            ++b;
        }
    }

    private boolean isSolved() {
        // blockTally is recreated every third row so that, indexed by band, it counts the three
        // boxes of one row group.
        byte[][] blockTally = null;
        byte[][] columnTally = new byte[9][9];
        int b = 0;
        while (b < 9) {
            byte[] rowTally = new byte[9];
            if (b % 3 == 0) {
                blockTally = new byte[3][9];
            }
            for (int rr = 0; rr < 3; ++rr) {
                for (int cc = 0; cc < 3; ++cc) {
                    int kk = 0;
                    // Any empty cell fails at once; a given counts its solution digit and an
                    // entered cell its own value.
                    switch (this.board[b][rr][cc]) {
                        case 0: {
                            return false;
                        }
                        case -1: {
                            kk = this.solution[b][rr][cc] - 1;
                            break;
                        }
                        default: {
                            kk = this.board[b][rr][cc] - 1;
                        }
                    }
                    // A second occurrence of a digit in the row, the box or the column ends the
                    // check with false; two 7s in one row make rowTally[6] reach 2.
                    ++rowTally[kk];
                    if (rowTally[kk] == 2) {
                        return false;
                    }
                    ++blockTally[rr][kk];
                    if (blockTally[rr][kk] == 2) {
                        return false;
                    }
                    // rr * 3 + cc turns band and column into the column number 0 to 8.
                    ++columnTally[rr * 3 + cc][kk];
                    if (columnTally[rr * 3 + cc][kk] != 2) continue;
                    return false;
                }
            }
            ++b;
        }
        return true;
    }

    /**
     * Layout of the 192-byte "PARTIDA" record: 0 is 1 unless musicOn, 1 inputMode, 2 level, 3
     * inProgress, 4..19 the four best times, 20..23 elapsedMs, 24 hints and 25 empty count. Then
     * 26..106 hold solution and 107..187 board, 81 bytes each at first index*9+band*3+col, and
     * 188..191 the win counts. restore reads the same offsets.
     */
    public final void save() {
        byte[][] data = new byte[1][192];
        if (this.musicOn) {
            data[0][0] = 0;
        } else {
            data[0][0] = 1;
        }
        data[0][1] = this.inputMode;
        data[0][2] = this.level;
        if (this.inProgress) {
            data[0][3] = 1;
        } else {
            data[0][3] = 0;
        }
        GameCanvas.putInt(this.bestTimes[0], data[0], 4);
        GameCanvas.putInt(this.bestTimes[1], data[0], 8);
        GameCanvas.putInt(this.bestTimes[2], data[0], 12);
        GameCanvas.putInt(this.bestTimes[3], data[0], 16);
        GameCanvas.putInt(this.elapsedMs, data[0], 20);
        // When no game is running, bytes 24 to 187 stay zero.
        if (this.inProgress) {
            data[0][24] = this.hintsLeft;
            data[0][25] = this.emptyCells;
            int bb = 0;
            while (bb < 9) {
                for (int rr = 0; rr < 3; ++rr) {
                    for (int cc = 0; cc < 3; ++cc) {
                        data[0][26 + bb * 9 + rr * 3 + cc] = this.solution[bb][rr][cc];
                        data[0][107 + bb * 9 + rr * 3 + cc] = this.board[bb][rr][cc];
                    }
                }
                ++bb;
            }
        }
        data[0][188] = this.winCounts[0];
        data[0][189] = this.winCounts[1];
        data[0][190] = this.winCounts[2];
        data[0][191] = this.winCounts[3];
        // The record is written as an array of one 192-byte entry.
        GameCanvas.saveRecord("PARTIDA", data);
    }

    /**
     * Defaults go in first: 9999000 ms best time per level and no wins. An exception while reading
     * keeps the values read so far and clears inProgress. Clock, hints and grids load only for a
     * game in progress.
     */
    public final void restore() {
        // The defaults below stay in force when the record cannot be read.
        this.bestTimes = new int[4];
        for (int ii = 0; ii < 4; ++ii) {
            this.bestTimes[ii] = 9999000;
        }
        this.musicOn = true;
        this.winCounts = new byte[4];
        byte[][] data = null;
        data = GameCanvas.loadRecord("PARTIDA");
        try {
            if (data[0][0] == 1) {
                this.musicOn = false;
            }
            if (data[0][3] == 1) {
                this.inProgress = true;
            }
            this.inputMode = data[0][1];
            this.level = data[0][2];
            this.bestTimes[0] = GameCanvas.getInt(data[0], 4);
            this.bestTimes[1] = GameCanvas.getInt(data[0], 8);
            this.bestTimes[2] = GameCanvas.getInt(data[0], 12);
            this.bestTimes[3] = GameCanvas.getInt(data[0], 16);
            if (this.inProgress) {
                this.elapsedMs = GameCanvas.getInt(data[0], 20);
                this.hintsLeft = data[0][24];
                this.emptyCells = data[0][25];
                this.solution = new byte[9][3][3];
                this.board = new byte[9][3][3];
                this.initialEmptyCells = 0;
                int bb = 0;
                while (bb < 9) {
                    for (int rr = 0; rr < 3; ++rr) {
                        for (int cc = 0; cc < 3; ++cc) {
                            this.solution[bb][rr][cc] = data[0][26 + bb * 9 + rr * 3 + cc];
                            this.board[bb][rr][cc] = data[0][107 + bb * 9 + rr * 3 + cc];
                            // Restart empties every cell that is not a given.
                            if (this.board[bb][rr][cc] > -1) ++this.initialEmptyCells;
                        }
                    }
                    ++bb;
                }
            }
            this.winCounts[0] = data[0][188];
            this.winCounts[1] = data[0][189];
            this.winCounts[2] = data[0][190];
            this.winCounts[3] = data[0][191];
        }
        catch (Exception ex) {
            this.inProgress = false;
        }
    }

    /**
     * Tells whether digit v can go in the cursor cell: false when v already stands in the cursor's
     * row, box or column, counting givens by their solution digit and ignoring empty cells and the
     * cursor cell itself.
     */
    private boolean canPlace(byte v) {
        for (int ii = 0; ii < 9; ++ii) {
            for (int rr = 0; rr < 3; ++rr) {
                for (int cc = 0; cc < 3; ++cc) {
                    byte val;
                    switch (this.board[ii][rr][cc]) {
                        case -1: {
                            val = this.solution[ii][rr][cc];
                            break;
                        }
                        case 0: {
                            continue;
                        }
                        default: {
                            val = this.board[ii][rr][cc];
                        }
                    }
                    // Skipping the cursor cell means its current value never blocks itself.
                    if (ii == this.cursorRow && rr == this.cursorBand && cc == this.cursorCol) continue;
                    if (ii == this.cursorRow && val == v) {
                        return false;
                    }
                    // Same box: the same group of three rows (row / 3) and the same band.
                    if (ii / 3 == this.cursorRow / 3 && rr == this.cursorBand && val == v) {
                        return false;
                    }
                    // Same column: the same band and column inside the band.
                    if (rr != this.cursorBand || cc != this.cursorCol || val != v) continue;
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final void setPaused(boolean val) {
        // Pausing stops the canvas loop and resuming runs it again; either way the next paint
        // redraws everything.
        GameCanvas.canvas.transition = 0;
        GameCanvas.canvas.running = !val;
        this.needsRedraw = true;
    }
}
