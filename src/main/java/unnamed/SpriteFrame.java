/*
 * Holds one sprite's data in public fields only: an Image, short sizes and positions, and a short
 * table.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** struttura dati sprite */
public final class SpriteFrame
{	
	public Image sheet;
	public short height;
	public short anchorX;
	public short id, width;
	public short anchorY, regionX;
	public short regionY;
	public short[][] frameTable;
	
}
