/*
 * Tests, against one phone emulation started before the class, that the game's resource loaders
 * read images, palettes, fonts, sprite sheets and text, that missing resources give null, and that
 * the debug overlay and the indexed PNG builder produce the expected pixels. Assertions compare
 * colours with the alpha byte masked off. Pixels come either from an off-screen Image drawn into
 * directly or from the canvas's last frame, which is read under the canvas lock.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import app.App;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Runs once before any test, so every test here shares the canvas and App state it sets
        // up.
        start(true);
    }

    private static int pixel(Image img, int x, int y) {
        // Drops the alpha byte so colours compare as 0xRRGGBB; opaque white 0xffffffff becomes
        // 0xffffff.
        return GameScreenTest.pixel(img, x, y) & 0xffffff;
    }

    /** Counts pixels of one colour in the top-left corner of the canvas's last frame. */
    private static int cornerPixels(int rgb) throws Exception {
        int n = 0;
        // Reads the frame while holding the canvas's lock, the same lock the other tests take
        // before changing game state.
        synchronized (GameCanvas.canvas) {
            Image frame = (Image) get(GameCanvas.canvas, "frame");
            // The corner is 60 columns by 12 rows, so the count is at most 720.
            for (int y = 0; y < 12; y++) {
                for (int x = 0; x < 60; x++) {
                    n += pixel(frame, x, y) == rgb ? 1 : 0;
                }
            }
        }
        return n;
    }

    @Test
    public void debugOverlayDrawsEntriesOutlinedOverEveryFrame() throws Exception {
        // With no entry installed, the baseline must have no white in the corner.
        frames(2);
        assertEquals(0, cornerPixels(0xffffff));
        // The entries array is static, so slot 0 is seen by every later frame until it is cleared.
        DebugOverlay.entries[0] = new DebugInfo() {
            public String name() {
                return "nivel";
            }

            public String value() {
                return "3";
            }
        };
        frames(3);
        // Outlined text needs both white glyph pixels and black outline pixels, each more than 10.
        assertTrue(cornerPixels(0xffffff) > 10);
        assertTrue(cornerPixels(0x000000) > 10);
        // Clearing the slot keeps the overlay out of other tests' frames.
        DebugOverlay.entries[0] = null;
    }

    @Test
    public void theLoadersReadEveryResource() throws Exception {
        // Names with and without the .png extension both go through loadImage.
        String[] images = {"/operador", "/splash", "/portada", "/fin", "/d0", "/d1", "/d2", "/d3", "/fondo.png", "/m.png", "/p.png", "/bigbh.png", "/bigbv.png"};
        for (String name : images) {
            assertNotNull(name, GameCanvas.loadImage(name));
        }
        Image d3 = GameCanvas.loadImage("/d3");
        InputStream pal = getClass().getResourceAsStream("/d3.pal");
        // Skips the first three palette bytes and packs the next three as 0xRRGGBB, which must
        // equal the image's pixel at (100,100).
        pal.skip(3);
        assertEquals((pal.read() << 16) | (pal.read() << 8) | pal.read(), pixel(d3, 100, 100));

        Image shot = Image.createImage(40, 20);
        Graphics g = shot.getGraphics();
        g.setColor(0);
        // A black background means that yellow and white pixels can only come from the glyphs and
        // sprite frames drawn next.
        g.fillRect(0, 0, 40, 20);
        new BitmapFont("/amarilla.fnt").drawText(g, "88", 0, 0, 0);
        SpriteSheet board = new SpriteSheet().load("/tablero.spr");
        assertEquals(27, board.frames.length);
        board.drawFrame(g, 1, 20, 0, 0);
        board.drawFrame(g, 18, 28, 3, 0);
        int yellow = 0, white = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 40; x++) {
                yellow += pixel(shot, x, y) == 0xffff00 ? 1 : 0;
                white += pixel(shot, x, y) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue(yellow > 10);
        // The upper bound of 256, out of 640 pixels in the 40x16 area, checks that the frames drew
        // something without flooding the area.
        assertTrue(white > 50 && white < 256);
        for (String text : new String[] {"/menu.txt", "/submenu.txt", "/help.txt", "/about.txt", "/end.txt"}) {
            // A null font with width 0 loads the lines without wrapping.
            assertNotNull(text, App.loadLines(text, null, 0));
        }
    }

    @Test
    public void missingResourcesGiveNull() throws Exception {
        // Each loader reports a missing resource as null instead of throwing.
        assertNull(GameCanvas.loadImage("/nada"));
        assertNull(GameCanvas.loadImage("/nada.png"));
        assertNull(GameCanvas.canvas.loadMusic("/nada.mid", "audio/midi"));
        assertNull(GameCanvas.loadRecord("NADA"));
        assertNull(App.loadLines("/nada.txt", null, 0));
    }

    @Test
    public void loadLinesSplitsAtNewlinesWrapsAtAWidthAndReadsUtf16() throws Exception {
        String[] menu = App.loadLines("/menu.txt", null, 0);
        assertEquals(31, menu.length);
        assertEquals("Nuevo juego", menu[0]);
        // The 31st entry is an empty string, so empty lines are kept as entries.
        assertEquals("", menu[30]);
        assertEquals(7, App.loadLines("/submenu.txt", null, 0).length);

        BitmapFont font = new BitmapFont("/fontgris.fnt");
        String[] help = App.loadLines("/help.txt", font, 140);
        StringBuilder words = new StringBuilder();
        for (String line : help) {
            // Each wrapped line must fit the 140-pixel width measured with the same font.
            assertTrue(line, font.stringWidth(line) <= 140);
            words.append(line).append(' ');
        }
        String text = new Scanner(getClass().getResourceAsStream("/help.txt")).useDelimiter("\\Z").next();
        // Collapsing whitespace in both texts must give equal strings, so wrapping only breaks at
        // spaces and drops or splits no word.
        assertEquals(text.trim().replaceAll("\\s+", " "), words.toString().trim().replaceAll("\\s+", " "));
        // More lines than the file holds proves that some lines were wrapped.
        assertTrue(help.length > text.split("\n").length);

        assertArrayEquals(new String[] {"A\u00f1o", "ol\u00e9"}, App.loadLines("/utf16.txt", null, 0));
        // UTF-16 text may hold chars above 255: they draw as the glyph of their low byte
        font.drawText(Image.createImage(40, 20).getGraphics(), "\u0141\u00f1", 0, 0, 0);
    }

    @Test
    public void stringWidthAddsAdvancesEndsOnTheGlyphWidthAndSkipsAccents() throws Exception {
        BitmapFont font = new BitmapFont("/fontgris.fnt");
        int lastWidth = font.glyphData[font.charIndex['b'] + 2];
        assertEquals(font.charWidth('a') + lastWidth, font.stringWidth("ab"));
        // U+00B4 adds no width between 'a' and 'b'.
        assertEquals(font.stringWidth("ab"), font.stringWidth("a\u00b4b"));
        assertEquals(0, font.stringWidth(""));
    }

    @Test
    public void createImageBuildsAnIndexedPngWithItsTransparentColour() throws Exception {
        // Two rows of two pixels, each row led by filter byte 0: row 0 holds indices 0,1 and row 1
        // holds 1,0.
        byte[] rows = {0, 0, 1, 0, 1, 0};
        Deflater d = new Deflater();
        d.setInput(rows);
        d.finish();
        byte[] z = new byte[64];
        int n = d.deflate(z);
        // Index 0 is red and index 1 is green; with transparent index 1, (0,0) is opaque red
        // 0xffff0000 while (1,0) and (0,1) have alpha 0.
        byte[] palette = {(byte) 0xff, 0, 0, 0, (byte) 0xff, 0};
        // The App is read from the canvas's "midlet" field through the get helper.
        App app = (App) get(GameCanvas.canvas, "midlet");
        Image img = app.createImage(2, 2, palette, 1, new DataInputStream(new ByteArrayInputStream(z)), n);
        assertEquals(0xffff0000, GameScreenTest.pixel(img, 0, 0));
        assertEquals(0, GameScreenTest.pixel(img, 1, 0) >>> 24);
        assertEquals(0, GameScreenTest.pixel(img, 0, 1) >>> 24);
        // With -1 as the transparent index, (1,0) stays opaque green 0xff00ff00.
        img = app.createImage(2, 2, palette, -1, new DataInputStream(new ByteArrayInputStream(z)), n);
        assertEquals(0xff00ff00, GameScreenTest.pixel(img, 1, 0));
        // data that comes a byte per read is read whole; data cut short gives no image
        InputStream trickle = new ByteArrayInputStream(z) {
            // Returns at most one byte per call, so createImage must keep reading until all n
            // compressed bytes arrive.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        img = app.createImage(2, 2, palette, 1, new DataInputStream(trickle), n);
        assertEquals(0xffff0000, GameScreenTest.pixel(img, 0, 0));
        // A stream one byte shorter than the stated length n yields null.
        assertNull(app.createImage(2, 2, palette, 1, new DataInputStream(new ByteArrayInputStream(z, 0, n - 1)), n));
    }
}
