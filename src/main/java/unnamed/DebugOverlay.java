/*
 * Draws the objects placed in entries as one outlined text line per slot from the screen's
 * top-left corner, over whatever was painted before.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugOverlay
{

// [\] -----=== VARIABLES ===-----

		/** array di oggetti (qualsiasi o DebugInfo) che possono essere mostrati a schermo */
		public static Object[] entries = new Object[20];


// [\] -----=== METHODS ===-----

	private static final Font debugFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Black copies one pixel off in four directions form an outline, so the white text stays
	 * readable on any background.
	 */
	private static final void drawOutlined( Graphics g, String str, int x, int y )
	{
		g.setColor(0x00000000);
		g.drawString( str, x - 1, y, 0 );
		g.drawString( str, x + 1, y, 0 );
		g.drawString( str, x, y - 1, 0 );
		g.drawString( str, x, y + 1, 0 );
		g.setColor(0x00FFFFFF);
		g.drawString( str, x, y, 0 );
	}
	
	/** mostra a schermo gli oggetti inseriti nell'array entries */
	public static final void draw(Graphics g)
	{
		Font oldFont = g.getFont();
		g.setFont( debugFont );
		
		int clipX, clipY, clipW, clipH, transX, transY;
		
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
			transX = g.getTranslateX();
			transY = g.getTranslateY();
			// Translation and clip are cleared so rows land at screen coordinates; both are put
			// back after drawing.
			g.translate(-transX, -transY);
			g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
		
		
		// A slot's index sets its row, so empty slots leave blank rows; DebugInfo entries show as
		// :name=value, others by toString.
		for( int i = 0; i < entries.length; i++ )
		{
			if( entries[i] == null )
			{
				continue;
			}
			else if( entries[i] instanceof DebugInfo )
			{
				// if we have an info object, show its name and value
				DebugInfo info = (DebugInfo)entries[i];
				String str = ":" + info.name() + "=" + info.value();
				drawOutlined(g, str, 0, i * debugFont.getHeight() );
			}
			else
			{
				drawOutlined(g, entries[i].toString(), 0, i * debugFont.getHeight() );
			}
		}
		
		g.translate(transX, transY);
		g.setClip(clipX, clipY, clipW, clipH);
		g.setFont(oldFont);
	}

}
