/*
 * Checks the main menu of a MIDlet booted without any key press: the start-up state, the entry
 * that needs a game in progress, the options, gallery, records, help and about views, and Menu's
 * own selection and text scrolling. Each test starts from the main menu in the MENU state, and
 * waits or frames give the canvas loop time to load images and scroll.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import app.App;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainScreenTest {
    /** No key is pressed: the logos and the splash end by themselves. */
    @BeforeClass
    public static void boot() throws Exception {
        start(false);
    }

    @Before
    public void reset() throws Exception {
        menu();
    }

    @Test
    public void startTakesTheScreenLoadsTheSaveAndReachesTheMainMenu() throws Exception {
        // The test waits for the cover image before checking the 176x220 canvas and the loaded
        // save.
        waitFor("cover", () -> App.mainMenu.titleImage != null);
        assertEquals(176, GameCanvas.canvas.getWidth());
        assertEquals(220, GameCanvas.canvas.getHeight());
        assertSame(App.mainMenu, current());
        // Level 3 still has the 9999000 ms best time, and there are four win counts, one per
        // level.
        assertEquals(9999000, App.game.bestTimes[3]);
        assertEquals(4, App.game.winCounts.length);
        assertEquals(180, App.mainMenu.titleImage.getHeight());
        assertEquals(MENU, mainState());
    }

    @Test
    public void mainMenuStepsOverContinueWithoutAGame() throws Exception {
        App.game.inProgress = false;
        App.mainMenu.selected = 0;
        // Without a game in progress entry 1 is skipped both ways, and left from 0 wraps to 7, the
        // last of eight entries.
        key(RIGHT);
        assertEquals(2, App.mainMenu.selected);
        key(LEFT);
        assertEquals(0, App.mainMenu.selected);
        key(LEFT);
        assertEquals(7, App.mainMenu.selected);
        key(RIGHT);
        assertEquals(0, App.mainMenu.selected);
        App.game.inProgress = true;
        // Once a game is in progress, right from 0 stops at 1.
        key(RIGHT);
        assertEquals(1, App.mainMenu.selected);
        App.game.inProgress = false;
    }

    @Test
    public void optionsCycleLevelAndModeAndTheNewPuzzleFollows() throws Exception {
        MainScreen m = App.mainMenu;
        App.game.level = 0;
        App.game.inputMode = 0;
        choose(2);
        assertEquals(SUBMENU, mainState());
        // When no music player could be loaded, the music entry 0 is greyed and the selection
        // starts at 1.
        if (m.music == null) {
            assertEquals(1, m.menuView.disabled[0]);
            assertEquals(1, m.menuView.selectedIndex);
        }
        m.menuView.selectedIndex = 1;
        // Each fire steps the level 1, 2, 3 and back to 0, and the item reads labels[9] plus
        // labels[14 + level].
        for (int i = 1; i <= 4; i++) {
            key(FIRE);
            assertEquals(i % 4, App.game.level);
            assertEquals(m.labels[9] + " " + m.labels[14 + i % 4], m.menuView.items[1]);
        }
        // One more fire leaves the level at 1.
        key(FIRE);
        key(DOWN);
        // Three presses cycle the mode 1, 2, 0, shown with labels[18 + mode].
        for (int i = 1; i <= 3; i++) {
            key(FIRE);
            assertEquals(i % 3, App.game.inputMode);
            assertEquals(m.labels[10] + " " + m.labels[18 + i % 3], m.menuView.items[2]);
        }
        // Key 5 acts like fire and sets the mode to 1; down and fire then leave the options.
        key(KEY5);
        key(DOWN);
        key(FIRE);
        assertEquals(MENU, mainState());
        // Level and mode, both 1 now, are saved: bytes 1 and 2 of the record both read 1.
        byte[] rec = GameCanvas.loadRecord("PARTIDA")[0];
        assertEquals(1, rec[2]);
        assertEquals(1, rec[1]);
        choose(0);
        // A level-1 puzzle has 35 to 44 empty cells.
        assertTrue(App.game.emptyCells >= 35 && App.game.emptyCells < 45);
        assertEquals(1, App.game.inputMode);
    }

    @Test
    public void galleryShowsPicturesFromNineWinsElseLocked() throws Exception {
        MainScreen m = App.mainMenu;
        // Nine wins unlock a level's picture; level 1 with eight stays locked.
        App.game.winCounts = new byte[] {9, 8, 0, 0};
        choose(3);
        assertEquals(GALLERY, mainState());
        waitFor("picture", () -> m.previewImage != null);
        // a picture taller than the screen scrolls between its bottom and its top edge
        synchronized (GameCanvas.canvas) {
            m.previewImage = Image.createImage(176, 300);
            m.previewY = 0;
            m.previewDir = -1;
            m.previewRange = 80;
            int low = 0, high = -80;
            // Two hundred paints cover full sweeps: the offset must reach both -80 and 0 and pass
            // neither.
            for (int i = 0; i < 200; i++) {
                m.paint(Image.createImage(176, 220).getGraphics());
                low = Math.min(low, m.previewY);
                high = Math.max(high, m.previewY);
            }
            assertEquals(-80, low);
            assertEquals(0, high);
        }
        key(RIGHT);
        assertEquals(1, m.selected);
        frames(3);
        // On the locked level 1 the preview is dropped within three frames.
        assertNull(m.previewImage);
        key(LEFT);
        // Two lefts from 1 wrap through 0 to 3, the last of four entries.
        key(LEFT);
        assertEquals(3, m.selected);
        key(FIRE);
        assertEquals(MENU, mainState());
    }

    @Test
    public void recordsShowBestTimesInSecondsScrollingUp() throws Exception {
        MainScreen m = App.mainMenu;
        App.game.bestTimes = new int[] {61500, 9999000, 125000, 9999000};
        choose(4);
        assertEquals(TEXT_VIEWER, mainState());
        // Times show in whole seconds: 61500 ms reads 61 on item 3 for level 0, 125000 ms reads
        // 125 on item 9 for level 2.
        assertEquals("61 segundos", m.menuView.items[3]);
        assertEquals("125 segundos", m.menuView.items[9]);
        int y = m.menuView.scrollOffset;
        frames(3);
        // The records text scrolls up by itself.
        assertTrue(m.menuView.scrollOffset < y);
        key(FIRE);
        assertEquals(MENU, mainState());
    }

    @Test
    public void helpAndAboutScrollWhileUpOrDownIsHeld() throws Exception {
        MainScreen m = App.mainMenu;
        for (int entry = 5; entry <= 6; entry++) {
            menu();
            choose(entry);
            assertEquals(TEXT_VIEWER, mainState());
            // There is text to scroll, yet three frames leave the offset at 0: these views move
            // only while a key is held.
            assertTrue(m.menuView.scrollLimit > 0);
            frames(3);
            assertEquals(0, m.menuView.scrollOffset);
            // Holding down scrolls while isKeyDown reports it, taking the offset below 0.
            GameCanvas.canvas.keyPressed(DOWN);
            frames(6);
            GameCanvas.canvas.keyReleased(DOWN);
            frames(20);
            int down = m.menuView.scrollOffset;
            assertTrue(down < 0);
            // Holding key 2 scrolls back up.
            GameCanvas.canvas.keyPressed(KEY2);
            frames(8);
            GameCanvas.canvas.keyReleased(KEY2);
            assertTrue(m.menuView.scrollOffset > down);
            key(FIRE);
            assertEquals(MENU, mainState());
        }
        // in the system font too, scrolling down brings the last line into the box
        String[] rows = new String[20];
        java.util.Arrays.fill(rows, "");
        rows[19] = "linea";
        Menu text = new Menu(rows, 140, 60, (byte) 1, null);
        // -scrollLimit is the lowest offset, bringing the end of the text into view.
        text.scrollOffset = (short) -text.scrollLimit;
        Image shot = Image.createImage(176, 220);
        text.paint(shot.getGraphics());
        int ink = 0;
        // Counts non-white pixels inside the box; more than 10 means the last line was drawn
        // there.
        for (int y = text.top; y < text.top + text.height; y++) {
            for (int x = text.left; x < text.left + text.width; x++) {
                ink += (GameScreenTest.pixel(shot, x, y) & 0xffffff) != 0xffffff ? 1 : 0;
            }
        }
        assertTrue(ink > 10);
    }

    @Test
    public void menuSelectionSkipsDisabledItemsAndWraps() throws Exception {
        Menu menu = new Menu(new String[] {"a", "b", "c", "d"}, 140, 0, (byte) 0, null);
        // With 1 and 3 greyed, next from 0 lands on 2 and then wraps to 0; prev retraces the same
        // steps.
        menu.disabled[1] = 1;
        menu.disabled[3] = 1;
        menu.selectNext();
        assertEquals(2, menu.selectedIndex);
        menu.selectNext();
        assertEquals(0, menu.selectedIndex);
        menu.selectPrev();
        assertEquals(2, menu.selectedIndex);
        menu.selectPrev();
        assertEquals(0, menu.selectedIndex);
        // In a type-1 text menu, selectNext leaves the selection at 0.
        Menu text = new Menu(new String[] {"a", "b"}, 140, 0, (byte) 1, null);
        text.selectNext();
        assertEquals(0, text.selectedIndex);
    }
}
