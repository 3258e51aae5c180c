/*
 * Loads a bitmap font from a resource and draws text by clipping single glyphs out of one atlas
 * image. The stream holds a skipped byte, an int length with that many bytes of encoded image, a
 * glyph count minus one, then seven bytes per glyph: the character code and six metrics. glyphData
 * keeps the metrics six bytes per glyph, and charIndex maps a character's low byte to its glyph's
 * offset there. Any read failure is swallowed, leaving later fields unset.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public Image atlas;
	/**
	 * Offset into glyphData for each low character byte; codes absent from the font keep 0 and so
	 * use the first glyph read.
	 */
	public short[] charIndex;
	public int acuteIndex, diaeresisIndex, graveIndex, circumflexIndex, tildeIndex;
	

	public int lineHeight;
	
	public byte[] glyphData;


	public BitmapFont(String fnt)
	{
        // load bitmap font data
		try {
			DataInputStream dis = new DataInputStream( getClass().getResourceAsStream(fnt));
					
	        byte [] imgRaw;
	        int size;

	        dis.readByte();
			imgRaw = new byte[ size = dis.readInt() ];
			GameCanvas.readFully(dis, imgRaw, 0, size );
		
			atlas = Image.createImage( imgRaw, 0, imgRaw.length );
			
			int i, idx;
	        // The stored byte is one less than the count, so 0 gives 1 glyph and 255 gives 256.
	        final int NUM_GLYPHS = ( dis.readByte() & 0XFF ) + 1;

		    glyphData = new byte[ 6 * NUM_GLYPHS ];
		    charIndex = new short[256];
		    
		    lineHeight = 0;
		    
		    for(i = 0; i < NUM_GLYPHS; ++i)
		    {
		        idx = 6 * i;
		        
		        byte c = dis.readByte();
		        
		        // atlas x
		        glyphData[ idx + 0 ] = (dis.readByte());
		        // atlas y
		        glyphData[ idx + 1 ] = (dis.readByte());
		        // glyphWidth
		        glyphData[ idx + 2 ] = (dis.readByte());
		        // glyphHeight
		        glyphData[ idx + 3 ] = (dis.readByte());
		        if (glyphData[ idx + 3 ] > lineHeight)
		            lineHeight = glyphData[ idx + 3 ];
		        // yOffset
		        glyphData[ idx + 4 ] = (dis.readByte());
		        // xAdvance
		        glyphData[ idx + 5 ] = (dis.readByte());
		        charIndex[c&0xff] = (short) idx;
		    }
		    
			dis.close();

			// An accent absent from the font leaves its index 0, which drawText treats as no
			// accent.
			acuteIndex = charIndex['\u00b4'];
			graveIndex = charIndex['`'];
			circumflexIndex = charIndex['^'];
			tildeIndex = charIndex['~'];
			diaeresisIndex = charIndex['\u00a8'];
		    
		} catch (Exception e) {
		}
	}

	public final int charWidth(char c)
	{
		return glyphData[ charIndex[c&0xff] + 5 ];
	}
	
	public final int stringWidth(String content)
	{
		int width = 0;
		int len = content.length();
		short idx;
		int pointer = 0;
		// Every character but the last adds its xAdvance and the last adds its glyph width, so the
		// result is the inked extent: advances 6 and 6 with a last width of 5 give 17.
		while (len!=0) {
			idx=charIndex[ content.charAt(pointer)&0xff ];
			// the accents drawText puts over the next character take no width
			if ("\u00b4`^~\u00a8".indexOf(content.charAt(pointer)) < 0)
				width += (len>1 ? glyphData[ idx + 5 ] : glyphData[ idx + 2 ]);
			 pointer++;
			 len--;
		}
		return width;
	}
	
	/** align: low nibble 1 = centered, 2 = right-aligned; high nibble the same vertically; 0 = top-left */
	public final void drawText(Graphics g, String content, int x, int y, int align)
	{
    	int glyphIndex;
    	int pointer = 0;
		int accIndex = 0;
		
		// Each nibble counts half-widths to step back: with width 41, align 0x01 moves x left by
		// 20, 0x02 by 40, and 0x12 also lifts y by half of lineHeight.
		if ((align&0x0f)!=0)
			x -= (stringWidth(content) >> 1) * (align&0x0f);
		if ((align&0xf0)!=0)
			y -= (lineHeight >> 1) * ((align>>4)&0x0f);
			
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		int len = content.length(); char c;
		while (len!=0) {
			// accents are remembered and drawn over the next character
			switch (c=content.charAt(pointer)) {
			case '\u00b4': accIndex = acuteIndex; break;
			case '`': accIndex = graveIndex; break;
			case '^': accIndex = circumflexIndex; break;
			case '~': accIndex = tildeIndex; break;
			case '\u00a8': accIndex = diaeresisIndex; break;
			default:
	    		// charIndex has 256 slots: as in stringWidth, only the low byte indexes it.
	    		glyphIndex = charIndex[ c&0xff ];
	
	    		// draw character to screen
	    		g.setClip(clipX, clipY, clipW, clipH);
				// Clipping to the glyph's cell and shifting the whole atlas by the cell's atlas
				// position shows only that glyph, lowered by its yOffset.
				g.clipRect(x, y + glyphData[ glyphIndex + 4 ], glyphData[ glyphIndex + 2 ], glyphData[ glyphIndex + 3 ] );
	    		g.drawImage(atlas, x - glyphData[ glyphIndex + 0 ], y + glyphData[ glyphIndex + 4 ] - glyphData[ glyphIndex + 1 ], Graphics.TOP|Graphics.LEFT);
				if (accIndex!=0) {
					// draw accent
					int x1 = x + glyphData[ glyphIndex + 5 ] - glyphData[accIndex + 5];
					int y1 = y + glyphData[accIndex + 4];
					g.setClip(clipX, clipY, clipW, clipH);
					g.clipRect( x1, y1, glyphData[ accIndex + 2 ], glyphData[ accIndex + 3 ] );
					g.drawImage(atlas, x1 - glyphData[ accIndex + 0 ], y1 - glyphData[ accIndex + 1 ], Graphics.TOP|Graphics.LEFT);
					accIndex = 0;
				}
	            x += glyphData[ glyphIndex + 5 ];
			}
    		pointer+=1; len--;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
}
