/*
 * Holds shared, changeable layout values that screens read: a font style plus pixel positions and
 * sizes for the title, the menu text and the text dialogs.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Layout {

    public static int fontStyle = Font.STYLE_BOLD;
    public static short textMiddleY = 198;
    public static short logoY = 0;
    public static short textHeight = 196;
    public static short dialogWidth = 165;
    public static short dialogHeight = 50;

    public static byte autoScrollStep = 0x01;

}
