package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The one full-screen canvas: runs the current screen's frames, hands it the keys, and holds the
 * music, image and record helpers the screens share.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas canvas;
    private static App midlet;

    /** Milliseconds per frame; also what the game clock gains on each update. */
    public long frameDelay = 60;
    /** False while paused: the loop then neither updates nor paints. */
    public boolean running = true;
    /** Set by any key press; the screens clear it. */
    public int transition;
    /**
     * 0..3 keys 2, 8, 4, 6; 4 key 5; 5..7 unused; 8..11 up, down, left, right; 12 fire; 13 the
     * left soft key; 14 the right soft key.
     */
    public int[] keyCodes = {KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, 0, 0, 0, -1, -2, -3, -4, -5, -6, -7};

    private BaseScreen screen;
    private Image frame;
    private int keysDown;

    /**
     * Full-screen mode makes getWidth and getHeight cover the whole display, and those sizes set
     * the frame image.
     */
    private GameCanvas() {
        setFullScreenMode(true);
    }

    public static void init(MIDlet m) {
        midlet = (App) m;
        canvas = new GameCanvas();
        Display.getDisplay(m).setCurrent(canvas);
        new Thread(canvas).start();
    }

    /**
     * The old screen is deactivated before the new one's init, and the lock keeps frames out of
     * the switch.
     */
    public synchronized void setScreen(BaseScreen s) {
        if (screen != null) {
            screen.deactivate();
        }
        screen = s;
        s.init();
        s.activate();
    }

    public void run() {
        // exit clears midlet, so the loop stops after its current frame.
        while (midlet != null) {
            long start = System.currentTimeMillis();
            // Update and paint share the canvas lock with key handling, setScreen and setPaused,
            // so a key never lands mid-frame.
            synchronized (this) {
                if (running && screen != null) {
                    if (frame == null) {
                        frame = Image.createImage(getWidth(), getHeight());
                    }
                    Graphics g = frame.getGraphics();
                    screen.update();
                    screen.paint(g);
                    DebugOverlay.draw(g);
                }
            }
            // This runs outside the lock; serviceRepaints waits until paint has copied the frame
            // to the display.
            repaint();
            serviceRepaints();
            // With frameDelay 60, a 45 ms frame sleeps 15 and a 70 ms frame still sleeps 1.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (frame != null) {
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected synchronized void keyPressed(int key) {
        setKeyDown(key, true);
        // The key that resumes is recorded as down, but it neither sets transition nor reaches the
        // screen.
        if (!running) {
            setPaused(false);
            return;
        }
        transition = 1;
        if (screen != null) {
            screen.keyPressed(key);
        }
    }

    protected void keyReleased(int key) {
        setKeyDown(key, false);
    }

    private void setKeyDown(int key, boolean down) {
        // Bit i of keysDown mirrors slot i of keyCodes; codes not in the table change nothing.
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == key) {
                keysDown = down ? keysDown | (1 << i) : keysDown & ~(1 << i);
            }
        }
    }

    /**
     * i is a keyCodes index, not a key code: isKeyDown(12) asks about fire.
     */
    public boolean isKeyDown(int i) {
        return (keysDown & (1 << i)) != 0;
    }

    protected void hideNotify() {
        setPaused(true);
    }

    protected void showNotify() {
        setPaused(false);
    }

    public synchronized void setPaused(boolean paused) {
        if (screen != null) {
            screen.setPaused(paused);
        }
    }

    public void exit(boolean unconditional) {
        // midlet goes null first so the loop ends; a failing destroyApp still reaches
        // notifyDestroyed.
        App m = midlet;
        midlet = null;
        try {
            m.destroyApp(unconditional);
        } catch (Exception e) {
        }
        m.notifyDestroyed();
    }

    /** Returns a realized Player, or null when the resource or a player can't be had. */
    public Object loadMusic(String path, String type) {
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            if (p.getState() == Player.CLOSED) {
                return null;
            }
            p.realize();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /** loops -1 plays forever; time is the media time to start from. */
    public void playMusic(Object music, int loops, long time) {
        try {
            Player p = (Player) music;
            p.setLoopCount(loops);
            p.setMediaTime(time);
            p.start();
        } catch (Exception e) {
        }
    }

    public void pauseMusic(Object music) {
        try {
            ((Player) music).stop();
        } catch (Exception e) {
        }
    }

    public void stopMusic(Object music) {
        pauseMusic(music);
        releaseMusic(music);
    }

    public static void releaseMusic(Object music) {
        if (music != null) {
            ((Player) music).close();
        }
    }

    /**
     * A name with an extension is a PNG; one without is an indexed image (data file plus
     * name.pal). Returns null when it can't be loaded.
     */
    public static Image loadImage(String name) {
        try {
            // "a.png" loads as a PNG; "tile" loads from "tile" and "tile.pal".
            if (name.indexOf('.') >= 0) {
                return Image.createImage(name);
            }
            return midlet.loadIndexedImage(name, name + ".pal");
        } catch (Exception e) {
            return null;
        }
    }

    public static void readFully(DataInputStream dis, byte[] buf, int off, int len) throws IOException {
        dis.readFully(buf, off, len);
    }

    public static void putInt(int value, byte[] buf, int off) {
        buf[off] = (byte) (value >>> 24);
        buf[off + 1] = (byte) (value >>> 16);
        buf[off + 2] = (byte) (value >>> 8);
        buf[off + 3] = (byte) value;
    }

    public static int getInt(byte[] buf, int off) {
        // Only the top byte keeps its sign, so bytes FF FF FF FE read back as -2.
        return (buf[off] << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
    }

    /** One record store per name, one record per row. */
    public static void saveRecord(String name, byte[][] rows) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < rows.length; i++) {
                // Record IDs start at 1, so row i goes to ID i + 1; old records beyond rows.length
                // are left as they are.
                if (i < rs.getNumRecords()) {
                    rs.setRecord(i + 1, rows[i], 0, rows[i].length);
                } else {
                    rs.addRecord(rows[i], 0, rows[i].length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Returns null when there is no such store. */
    public static byte[][] loadRecord(String name) {
        try {
            // With false, a missing store throws and yields null; an empty store yields a
            // zero-length array.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[][] rows = new byte[rs.getNumRecords()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = rs.getRecord(i + 1);
            }
            rs.closeRecordStore();
            return rows;
        } catch (Exception e) {
            return null;
        }
    }
}
