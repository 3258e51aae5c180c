package unnamed;

import javax.microedition.lcdui.Image;

/** struttura dati sprite */
public final class SpriteFrame
{	
	/**
	 * Sheet holding all frames; frameTable holds per-frame data.
	 */
	public Image sheet;
	public short frameWidth;
	public short frameHeight;
	public short frameX, frameY;
	public short anchorX, anchorY;
	public short frameCount;
	public short[][] frameTable;
	
}
