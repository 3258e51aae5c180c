/*
 * Base for screens run by an outer loop: subclasses supply init, update and paint, activate and
 * deactivate set the active flag, and the other hooks do nothing by default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    public boolean active = false;
    public abstract boolean init();

    public void dispose() {
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public void setPaused(boolean paused) {
    }

    public void keyPressed(int key) {
    }
    public abstract void update();
    public abstract void paint(Graphics g);
}
