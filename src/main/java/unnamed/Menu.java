/*
 * Shows a list of text items in a bordered box centred on a 176 by 220 screen, with a highlighted
 * selection (style 0), a key-driven scroll with momentum (style 1) or a looping upward scroll
 * (style 2). The constructor sizes the box and calls layoutItems, which stores texts, item x
 * offsets and view size in static fields, so paintScrolled on any instance draws the menu built
 * last. Each frame update moves scrollOffset and paint draws it: with a bitmap font through two
 * static off-screen images, otherwise straight to the screen. release nulls the items and drops
 * the shared images.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu
{
	public int left;
	public int top;
	public int height;
	public int width;
	public byte scrollDir;
	public byte lineHeight;
	public String[] items;
	public byte selectedIndex;
	public byte style; // 0 = statico, 1 = scorrimento verticale, 2 = scorrimento automatico verso l'alto
	public short scrollOffset;
	public short scrollLimit;
	public byte scrollSpeed;
	public short startY;
	public BitmapFont bitmapFont;
	public Font systemFont;	
 	public Image borderH;
	public Image borderV;
    public byte[] disabled;
    public boolean needsRedraw;

    public static short itemCount = 0;
    public static short itemOffsets[] = null;
    public static String[] itemTexts = null;
    public static int viewWidth, viewHeight; // dimensione dell'immagine
    public static int lastScroll;
    public static Image buffer   = null;
	public static Image backBuffer = null;
	public static int lineStep;

	
	/**
	 * A zero width or height means fit to content: three items with lineHeight 12 give height 46,
	 * top (220-46)>>1 = 87 and startY (220-36)>>1 = 92.
	 */
	public Menu(String[] items, int itemWidth, int itemHeight, byte style, BitmapFont bt) {
		width = itemWidth;
		scrollDir = 1; 
		if (itemWidth == 0) {
			for (int i=0; i<items.length; i++) {
				// Widths are measured with App.mainMenu's bitmap font, not bt, so App.mainMenu
				// must already hold a font here.
				int w = App.mainMenu.bitmapFont.stringWidth(items[i]);
				if (w>width) width = w;
			}
			width += 10;
		} 
		this.items = items;
		bitmapFont = bt;
		if (bt==null) {
			systemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
			lineHeight = (byte) (systemFont.getHeight() + 3); //standard fontheight 
		} else
			lineHeight = (byte) (bitmapFont.lineHeight + 3); //standard fontheight 
		if (itemHeight == 0) {
			height = items.length * lineHeight+10;
			startY = (short) ((220 - (items.length * lineHeight))>>1);
		} else {
			height = itemHeight;
			startY = (short) ((220 - height)>>1);
		}
		left = (176 - width) >>1;
		top = (220 - height) >>1;
			
		try {
			borderH = GameCanvas.loadImage("/bigbh.png");
			borderV = GameCanvas.loadImage("/bigbv.png");
		} catch (Exception e) {}
		
		this.style = style;
		// scrollOffset runs from 0 down to -scrollLimit: 20 rows of 12 in a box of 100 give a
		// limit of 140.
		if (style == 1) {
			scrollLimit = (short) ((items.length * lineHeight) - height);
			scrollOffset = 0;
		}
		if (style == 2) {
			scrollLimit = (short) (items.length * lineHeight);
			scrollOffset = (short) itemHeight;
		}
		// A 1 marks an item disabled: selection skips it and the system-font path draws it grey.
		disabled = new byte[items.length]; 
		needsRedraw = true;
		layoutItems(items, width, height);
	}
	

	
	public final void release() {
		for (int i=0; i<items.length; i++) {
			items[i] = null;
		}
		clearStatics();
	}
	
	public final void update()
	{
		switch(style)
		{
		case 1:
			
			// Keys 0 or 8 push scrollSpeed toward -9, moving the offset back toward 0, and keys 1
			// or 9 toward 9; with no key, speed eases by one only on frames where the flipping
			// scrollDir is positive, so a speed of 6 reaches 0 within 12 frames.
			if(GameCanvas.canvas.isKeyDown(0) || GameCanvas.canvas.isKeyDown(8)) {
				scrollSpeed--;
				if(scrollSpeed < -9)scrollSpeed = -9;
			}else if(GameCanvas.canvas.isKeyDown(1) || GameCanvas.canvas.isKeyDown(9)) {
				scrollSpeed++;
				if(scrollSpeed > 9) scrollSpeed = 9;
			}else {
				if (scrollDir > 0) {
				if(scrollSpeed > 0) scrollSpeed--;
				if(scrollSpeed < 0) scrollSpeed++;
				}
				scrollDir =(byte)( -scrollDir);
			}
				
			scrollOffset -= scrollSpeed;
			
			if(scrollOffset > 0) 
			{
				scrollOffset = 0;
				scrollSpeed = 0;
			}
			if(scrollOffset < (-scrollLimit)) 
			{
				scrollOffset = (short) (-scrollLimit);
				scrollSpeed = 0;
			}
			
			break;
			
		case 2:		
			// Style 2 moves Layout.autoScrollStep per frame and wraps to the bottom once the whole
			// list has passed.
			scrollOffset -= Layout.autoScrollStep;
			
			if(scrollOffset < (-scrollLimit))
				scrollOffset = (short) height;
			
			break;
		}
	}
	

	public final void selectNext() {
		if (style == 0)
		{
			// At least one item must be enabled, or this loop never ends.
			do {
				selectedIndex++;
				if (selectedIndex >= items.length)
					selectedIndex = 0;
			} while (disabled[selectedIndex] == 1);
		}
	}
	
	public final void selectPrev() {
		if (style == 0)
		{
			do {
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = (byte) (items.length - 1);
			} while (disabled[selectedIndex] == 1);
		}
	}
	
	public final void paint(Graphics g)
	{ try {
		// The diagonal pattern and borders are drawn only until needsRedraw is cleared; later
		// calls repaint just the box interior.
		if (needsRedraw) {
			g.setColor (0x000000);
			for (int i = 0; i < 176; i+=2)
				g.drawLine(i, 0, 176, 176 - i);
			for (int i = 0; i< 220; i+=2)
				g.drawLine(0, i, 220 - i, 220);
			needsRedraw = false;

			g.setClip(left-5, top-5, width+10, height+10);
			g.drawImage(borderV, left-5, top-5, 0);
			g.drawImage(borderV, left+width, top-5, 0);
			g.drawImage(borderH, left-5, top-5, 0);
			g.drawImage(borderH, left-5, top+height, 0);
		}
			
		g.setClip(left, top, width, height);
		if (bitmapFont!=null) {
			paintScrolled(g, left, top, scrollOffset, 0xffffff);
			return;
		}
// l'offset di y e' scrollOffset
		g.setColor(0x00ffffff);
		g.fillRect(left, top, width, height);
		
		int y;
		short item;
		short first;
		int step;

		
		// As in paintScrolled, a negative offset moves the rows up.
		if(scrollOffset <= 0) {
			// first counts the rows scrolled past and y the hidden pixels of the next row: offset
			// -30 with lineHeight 12 gives first 2 and y 6.
			first = (short) (-scrollOffset / lineHeight);
			y = -scrollOffset % lineHeight;
			
		} else {
			first = 0;
			y = -scrollOffset;
		}
		short last = (short) (items.length);
		
		if (style == 0)
			step = startY + (first * lineHeight); 
		else
			step = startY + (-y); 
		
		g.setFont(systemFont);
		
		g.setColor(0);
		for (item=first; item<last; item++) {
			if (disabled[item] == 0) {
				if ((item == selectedIndex) && (style == 0)) {
					// The highlight bar is a fixed 140 pixels wide, whatever width the box has.
					g.fillRect(left, step, 140, lineHeight);
					g.setColor(0x00ffffff);
				}
				else
					g.setColor( 0 );
			} 
			else
				g.setColor(0xa5a4a3);				
			g.drawString(items[item], 88, step, Graphics.HCENTER|Graphics.TOP);
			if ((step += lineHeight) > top+height) // il prossimo item non sarà visibile
				break;
		}
	} catch (Exception e) {
	}
	}
	
	
	 /**
	  * Each x offset centres its text in the view: width 100 and text width 60 give 20. lastScroll
	  * set to Integer.MAX_VALUE makes the next paintScrolled repaint the whole view.
	  */
	 private void layoutItems(String[] text, int width, int height)
	    {
	        lastScroll = Integer.MAX_VALUE;
	        viewWidth = width;
	        viewHeight = height;
	        itemTexts = text;
	        itemCount = (short) text.length;

	        if((itemOffsets == null) || (itemOffsets.length < text.length))
	            itemOffsets = new short[itemCount];
	        if (bitmapFont!=null) {
		        for(int idx = 0; idx < itemCount; idx++)
		            itemOffsets[idx] = (short)((width - bitmapFont.stringWidth(itemTexts[idx])) >> 1); //x
	        	return;
	        }
	        for(int idx = 0; idx < itemCount; idx++)
	            itemOffsets[idx] = (short)((width - systemFont.stringWidth(itemTexts[idx])) >> 1); //x
	    }
	
	    /**
	     * Setting itemCount to 0 makes paintScrolled draw nothing, and dropping both images makes
	     * it create new ones sized by the next layout.
	     */
	    private static void clearStatics()
	    {
	    	itemCount = 0;
	        if(itemCount != 0)
	        {
	        	for(int i = 0; i < itemCount; i++) {
	        		itemTexts[i] = null; 
	        	}
	            itemTexts = null;
	            backBuffer = null;
	            buffer = null;
	        }
	        buffer = null;
	        backBuffer = null;
	    }

		
	    private static int clamp(int x, int min, int max)
	    {
	        if(min > max)
	        {
	            int tmp = min;
	            min = max;
	            max = tmp;
	        } if(x < min)
	            x = min;
	        if(x > max)
	            x = max;
	        return x;
	    }

		/**
		 * Keeps the rendered list in buffer and, when the scroll changes, copies it shifted by the
		 * change into backBuffer, repaints only the band of newly exposed rows, then swaps the
		 * two. Content row r shows at r + yscroll in the view.
		 */
		private void paintScrolled(Graphics g, int left, int top, int yscroll, int bkgColor)
	    {
	        if(itemCount == 0)
	            return;
	        
	        if(yscroll != lastScroll)
	        {
	            if(buffer == null)
	            {
	                buffer = Image.createImage(viewWidth, viewHeight);
		    		backBuffer = Image.createImage(viewWidth, viewHeight);
	            }
	            
		    	// Example: lastScroll -10 and yscroll -14 on a view of height H give dy 4 and a
		    	// band of content rows 14+H-4 to 14+H-1, the bottom four rows of the view; a first
		    	// call at scroll 0 gives dy = viewHeight and a full repaint.
		    	int dy = Math.min(Math.abs(lastScroll-yscroll),viewHeight); //nuovo scroll - vecchio scroll
	            
	            int firstLine = -yscroll;
	            int lastLine = -yscroll + viewHeight - 1;
	            
	            if (yscroll < lastScroll)
	            	firstLine = lastLine-dy+1;
	            else
	            	lastLine = firstLine+dy-1;
	            
	            
	            if (bitmapFont!=null)
	            	lineStep = bitmapFont.lineHeight + 3;
	            else
	            	lineStep = systemFont.getHeight() + 3;

	            int firstItem	= firstLine / lineStep;
	            int lastItem	= lastLine / lineStep;

	            firstItem = clamp(firstItem, 0, itemCount - 1);
	            lastItem = clamp(lastItem, 0, itemCount - 1);
	            

	    		Graphics btemp = backBuffer.getGraphics(); 
	    		
	    		// stampa su backbuffer la vecchia immagine scrollata di lastScroll-y...
	    		btemp.drawImage(buffer, 0, yscroll - lastScroll , 0);
	    		lastScroll = yscroll;

	    		btemp.setColor(bkgColor);
	    		btemp.fillRect(0, firstLine + yscroll, viewWidth, lastLine-firstLine+1); //background
	            
	            // Items are drawn whole at their content y plus yscroll, so rows only partly
	            // inside the band are completed too.
	            int itemY = lastScroll + firstItem * lineStep; // y della prima voce a cui sottrarre lastScroll...
	            
	            // ...poi stampa
	            if (bitmapFont!=null)
	            	for(int index = firstItem; index <= lastItem; index++)
	            	{
	            		bitmapFont.drawText(btemp, itemTexts[index], itemOffsets[index], itemY, 0);
	            		itemY += lineStep;
	            	}
	            else
	            	for(int index = firstItem; index <= lastItem; index++)
	            	{
	            		btemp.drawString(itemTexts[index], itemOffsets[index], itemY, Graphics.LEFT|Graphics.TOP);
	            		itemY += lineStep;
	            	}
			 				
	        		// After the swap buffer holds the new view and backBuffer the old one, which
	        		// the next change draws over.
	        		Image temp = buffer;
	        		buffer = backBuffer;
	        		backBuffer = temp;
	        		
	       	}
	 		
	 		g.drawImage(buffer, left, top, 0);
	    }

}
