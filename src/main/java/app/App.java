package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.CreditsScreen;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MainScreen;

public class App extends MIDlet
{
	public static GameScreen      game;
	public static MainScreen      mainMenu;
	public static CreditsScreen   finalScreen;
	public static boolean         demo = false; // FALSO PER LA VERSIONE FULL - VERO PER LA VERSIONE TRIAL
	

	// --- CRC32 per PNG ---
	private static int[] crcTable = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; --k >= 0; ) {
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[n] = c;
		}
	}

	public void startApp() throws MIDletStateChangeException
	{
		try {	
			if (GameCanvas.canvas==null) {
				GameCanvas.init(this);
				GameCanvas.canvas.frameDelay = 60L;
				game = new GameScreen();
				game.init();
				game.restore();
				mainMenu = new MainScreen();
				finalScreen = new CreditsScreen();
				GameCanvas.canvas.setScreen(mainMenu);
				mainMenu.inputLocked = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
	

	// -----------------------------------------------------------------------
	// Utility PNG
	// -----------------------------------------------------------------------

	private int pos;
	private byte[] pngBuffer;


	/**
	 * Standard CRC-32 over len bytes of pngBuffer from start: starts at all ones and returns the
	 * complement, as PNG requires.
	 */
	private final int crc32(int start, int len) {
		int crc = 0xFFFFFFFF;
		while (--len >= 0) {
			crc = crcTable[(crc ^ pngBuffer[start++]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}


	private final void putInt(int off, int val) {
		pngBuffer[off]   = (byte)(val >>> 24);
		pngBuffer[off+1] = (byte)(val >>> 16);
		pngBuffer[off+2] = (byte)(val >>> 8);
		pngBuffer[off+3] = (byte)val;
	}



	/**
	 * Expects the chunk payload already written at pos+8; fills in length, type and trailing CRC,
	 * then advances pos past all 12 framing bytes plus len.
	 */
	private void writeChunk(String type, int len) {
		putInt(pos, len); // length
		System.arraycopy(type.getBytes(), 0, pngBuffer, pos+4, 4); // type
		// The CRC covers the 4 type bytes plus the payload, not the length field.
		int crc = crc32(pos+4, len+4);
		putInt(pos+len+8, crc);
		pos += len+12;
	}


	
	/**
	 * Wraps a raw palette and already-compressed IDAT stream into a minimal indexed PNG in memory
	 * so the platform decoder can build the Image.
	 */
	public Image createImage(int wd, int ht, byte[] palette, int transpCol, DataInputStream dis, int dataSize) {
		// 1. Costruisci PNG minimale in memoria
		boolean init;
		// Reuses pngBuffer when one is already allocated; a buffer allocated here is dropped after
		// the call so it does not stay in memory.
		if (pngBuffer == null) {
			pngBuffer = new byte[10*1024];
			pos = 0;
			init = true;
		} else 
			init = false;
		
		putInt(0, 0x89504E47); //signature: PNG\r\n\032\n
		putInt(4, 0x0d0a1a0a);
		pos = 8;
		// IHDR chunk
		putInt(pos+8, wd);
		putInt(pos+12, ht);
		pngBuffer[pos+16] = 8;	// bitdepth
		pngBuffer[pos+17] = 3;	// indexed color
		pngBuffer[pos+18] = 0;	// deflate compression
		pngBuffer[pos+19] = 0;	// standard filters
		pngBuffer[pos+20] = 0;	// no interlace
		writeChunk("IHDR", 13);

		// PLTE chunk
		System.arraycopy(palette, 0, pngBuffer, pos+8, palette.length);
		writeChunk("PLTE", palette.length);

		//  tRNS chunk (indice trasparente)
		if (transpCol != -1) {
			// tRNS length is transpCol+1: entries 0..transpCol-1 are opaque, entry transpCol is
			// fully transparent, later entries default to opaque.
			int i;
			// setta ad opaco tutti i colori < transpCol
			for (i=0; i<transpCol; i++) pngBuffer[pos +8+i] = (byte)0xff;
			// setta a trasparente questo particolare colore
			pngBuffer[pos +8+i] = (byte)0x00;
			
			// scrivi il chunk
			writeChunk("tRNS", transpCol+1);
		}
		
		// Reserves room for the IDAT framing (12) and the IEND chunk (12), hence the 24 bytes
		// beyond dataSize.
		if (pos+24+dataSize > pngBuffer.length) {
			byte[] old = pngBuffer;
			pngBuffer = new byte[pos+24+dataSize];
			System.arraycopy(old, 0, pngBuffer, 0, pos);
		}
		
		// IDAT chunk
		try {
			// Data cut short or unreadable gives no image.
			GameCanvas.readFully(dis, pngBuffer, pos+8, dataSize);
		} catch (IOException e) { if (init) pngBuffer = null; return null; }		     
		writeChunk("IDAT", dataSize);

		// IEND chunk
		writeChunk("IEND", 0);

		// 2. Crea l'Image
		Image img = Image.createImage(pngBuffer, 0, pos);
		if (init) pngBuffer = null;
		return img;
	}


	 
	/**
	 * Palette file layout: short transparent index (-1 for none), byte colour count (0 means 256),
	 * then RGB triples. Returns null when either resource is absent or the image data is short.
	 */
	public Image loadIndexedImage(String imagesPackfile, String palpackfile) throws IOException {
		InputStream is;
		Image noIndImg = null;
		DataInputStream dis = null;
		if (imagesPackfile.charAt(0)!='/') imagesPackfile = '/' + imagesPackfile;
		if (palpackfile.charAt(0)!='/') palpackfile = '/' + palpackfile;
		byte [] palette;
		int transpCol;
		if ((is=getClass().getResourceAsStream(palpackfile))!=null) {
			int ncol;
			dis = new DataInputStream(is);
			transpCol = dis.readShort();
			ncol = dis.readByte() & 0xff;
			if (ncol==0)
				ncol = 256;
			palette = new byte[ncol*3];
			dis.readFully(palette);
			dis.close();
			
			if ((is = getClass().getResourceAsStream(imagesPackfile))!=null) {
				dis = new DataInputStream(is);
				// reading image data
				noIndImg = createImage(dis.readShort(), // image width
				                       dis.readShort(), // image height
				                       palette, transpCol,
				                       dis, dis.readInt() // image size
				                       ); 
				dis.close();
			}
		}
		System.gc();
		return noIndImg;
	}



	/**
	 * Word-wraps a text resource into lines no wider than maxWidth pixels; maxWidth 0 splits only
	 * at newlines. A file starting with byte 0xFE is read as UTF-16 chars after the two-byte mark.
	 */
	public static String[] loadLines(String filename, BitmapFont font, int maxWidth)
	{		// se maxWidth == 0 allora le righe sono caricate integralmente
		// Lines are built in a fixed 256-char buffer, so a single unwrapped line must stay under
		// that length.
		char[] key = new char[256];
		int keyLen = 0;
		int totWidth = 0;
		int lastSpace = 0;
		InputStream is;
		DataInputStream dis = null;
		boolean utfFile = false;
		char c;
		boolean readChar;
		Vector lines;
		String[] linesArray = null;
		
		lines = new Vector();
		
		if ( ( is = GameCanvas.canvas.getClass().getResourceAsStream(filename) ) != null)
		{	// gestisce i file UNICODE (UTF-16) che iniziano con il byte FE
			dis = new DataInputStream(is);
			c = ' ';
			try {
				c = (char) (dis.readByte() & 0xff);
				if (c == 0xfe) {
					utfFile = true;
					dis.readByte();
					c = dis.readChar();
				}
			} catch (Exception e) { }
			
			try {
				while (true)
				{
					readChar = true;
					key[keyLen] = c;
					if ((c == ' ') | (c == '\n'))
						lastSpace = keyLen;
				
					int width;
					if (maxWidth == 0)
						width = 0;
					else
						width = font.charWidth(c);
					if ((c != '\n') && (totWidth+width <= maxWidth)) {
						keyLen++;
						totWidth += width;
					} else {
						// Emits text up to the last space or newline; any trailing word is carried
						// over to begin the next line. A line with no space breaks at the width.
						if (lastSpace == 0) lastSpace = keyLen;
						lines.addElement( new String(key, 0, lastSpace) );
						if ((maxWidth != 0) && (lastSpace < keyLen)) {
							// sposta all'inizio i caratteri dopo l'ultimo spazio
							int newLen = 0;
							for (totWidth=0,lastSpace++; lastSpace<keyLen; lastSpace++,newLen++) {
								key[newLen] = key[lastSpace];
								totWidth += font.charWidth(key[newLen]);
							}
							keyLen = newLen;
						} else
							totWidth = keyLen = 0;
						
						lastSpace = 0;
						// On a width overflow the current char is not consumed, so it is retried
						// on the new line.
						readChar = (c=='\n');
					}
				
					if (readChar)
						c = utfFile ? (char) dis.readChar() : (char) (dis.readByte() & 0xff);
				}
			} catch (EOFException eof) {
				lines.addElement( new String(key, 0, keyLen) );
				linesArray = new String[lines.size()];
				lines.copyInto(linesArray);
			} catch (IOException ex) {}
		
			try { dis.close(); } catch (IOException ex) {}
		}
		lines.removeAllElements();
		return linesArray;
	}

}
