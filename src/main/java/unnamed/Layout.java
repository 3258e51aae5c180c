package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fixed screen positions and sizes in pixels for this screen layout.
 */
public final class Layout {

    public static int fontStyle = Font.STYLE_BOLD;
    public static short textBaselineY = 198;
    public static short logoY = 0;
    public static short textWidth = 196;
    public static short dialogWidth = 165;
    public static short dialogTop = 50;

    public static byte soundFlag = 0x01;

}
