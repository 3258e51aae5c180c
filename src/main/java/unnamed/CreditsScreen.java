/*
 * Runs the end-of-game credits: activate loads the logo, font and text lines, stamps the elapsed
 * seconds into one line and gives each line a random palette colour. Each update moves the text
 * down one pixel, paint draws the visible lines upward from scrollY, and once every line has
 * passed the bottom edge at y 220 the game switches to state 9. deactivate drops the lines and
 * logo.
 */
package unnamed;

import app.App;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * End-game credits screen: shows the "fin" logo at the bottom and
 * scrolls a colored list of credit lines down the screen.
 */
public final class CreditsScreen extends BaseScreen {
    public Image logo;
    public String[] lines;
    /**
     * Lines are coloured only from these three values; activate picks one per line at random.
     */
    public int[] lineColors, palette = { 0xffffff, 0xc5c4c2, 0xf3f3f2 };
    public BitmapFont font;
    public int scrollY, lineHeight;

    public final boolean init() { return true; }

    public final void dispose() {}

    public final void activate() {
        super.activate();
        logo = GameCanvas.loadImage("/fin");
        font = new BitmapFont("/fontblanca.fnt");
        String[] raw = App.loadLines("/end.txt", font, 166);
        // finalise the time line
        raw[raw.length - 3] = (App.game.elapsedMs / 1000) + " " + raw[raw.length - 3];
        lines = new String[raw.length];
        // Reverses the order so index 0 is the last text line, drawn lowest at y equal to scrollY,
        // with earlier lines stacked above it.
        for (int i = 0; i < lines.length; i++) lines[i] = raw[raw.length - i - 1];
        lineColors = new int[lines.length]; lineHeight = font.lineHeight + 5; logo.getHeight();
        scrollY = 0;
        Random r = new Random();
        for (int i = 0; i < lineColors.length; i++) {
            // The byte cast of nextInt() % 3 gives -2 to 2; the next line folds negatives so the
            // palette index stays in 0 to 2.
            lineColors[i] = (byte)(r.nextInt() % 3);
            lineColors[i] = (lineColors[i] < 0) ? (byte)-lineColors[i] : lineColors[i];
            lineColors[i] = palette[lineColors[i]];
        }
    }

    public final void deactivate() {
        super.deactivate();
        for (int i = 0; i < lines.length; i++) lines[i] = null;
        lines = null; logo = null; System.gc();
    }

    public final void update() {
        scrollY++;
    }

    public final void paint(Graphics g) {
        MainScreen.drawBackground(g);

        int ty = scrollY;
        int i = 0;
        // Lines still below the screen are skipped, and drawing stops once a line would sit fully
        // above the top edge.
        while (i < lines.length && ty > -lineHeight) {
            if (ty > 220) { ty -= lineHeight; i++; continue; }
            g.setColor(lineColors[i]);
            font.drawText(g, lines[i], (176>>1), ty, 1); ty -= lineHeight; i++;
        }
        // Only true when even the topmost line has scrolled below 220, so the credits end here
        // without drawing the logo.
        if (ty > 220) { App.game.setState(9); return; }

        g.drawImage(logo, (176>>1), 220 - logo.getHeight() - 5, Graphics.HCENTER|Graphics.TOP);
    }

    public final void keyPressed(int kc) {
        if ((kc == GameCanvas.canvas.keyCodes[13] || kc == GameCanvas.canvas.keyCodes[14] || kc == GameCanvas.canvas.keyCodes[12] || kc == GameCanvas.canvas.keyCodes[4])
                && scrollY > 110)
            App.game.setState(9);
    }

    public final void setPaused(boolean b) {
        GameCanvas.canvas.transition = 0;
        GameCanvas.canvas.running = !b;
    }
}
