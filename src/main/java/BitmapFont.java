/*
 * Draws strings with glyphs taken from the frames of a SpriteSheet, and measures them by running
 * the same drawing routine with a null Graphics. setup builds a table from a character's low byte
 * to its frame number. drawText walks the string and handles spaces, a star marker,
 * absolute-position codes and mapped characters that draw a base glyph with an overlay frame.
 * alignRight and wrapText use the measuring mode to place and break text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	public SpriteSheet font;
	/**
	 * Maps a character's low byte to a frame number. Characters absent from the index string map
	 * to frame 0, and when two index characters share a low byte the later one wins.
	 */
	public byte[] glyphIndex;
	public int cellHeight;
	public int letterSpacing = 0;
	public int spaceWidth;
	
	/**
	 * Parallel arrays: a character equal to altFrom[j] is drawn as altTo[j], with the frame for
	 * altIndex[j] drawn on top.
	 */
	public char[] altFrom;
	public char[] altTo;
	public char[] altIndex;
	
	public BitmapFont(SpriteSheet font, char[] indexStr, int spaceWidth, char[] altFrom, char[] altTo, char[] altIndex) {
		setup(font, indexStr, spaceWidth, altFrom, altTo, altIndex);
	}
	
	public BitmapFont(SpriteSheet font, char[] indexStr, int spaceWidth) {
		setup(font, indexStr, spaceWidth, new char[]{}, new char[]{}, new char[]{});
	}
	
	/**
	 * Prefixes a position code so the text ends at screenWidth. For width 100 and a 40-pixel
	 * string, m is 60 and the prefix is 0xFF3C. Only an m from 0 to 255 yields a position code.
	 */
	public final String alignRight(int screenWidth, String text) {
		int m = screenWidth - drawText(null, text, 0, 0);
		return "" + (char) (0xFF00 + m) + text;
	}
	
	/**
	 * Splits text into lines, with '|' treated as a line break. Each line holds at most 35
	 * characters; when a font is given, maxCols is a pixel width. A null text makes replace throw,
	 * so the method returns null.
	 */
	public static final String[] wrapText(String text, int maxCols, boolean ignoreSpace, BitmapFont font) {
		int pos = 0;
		Vector vec = new Vector();
		try {
			text = text.replace('|', '\n');
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		while (true) {
			if (ignoreSpace == true) {
				while (pos < text.length() && text.charAt(pos) == ' ') pos++;
			}
			
			String t = new String(text.substring(pos, Math.min(pos + 35, text.length())));
			int newLine = t.indexOf("\n");
			boolean skipSpace = false;
			if (newLine >= 0) {
				t = t.substring(0, newLine);
				skipSpace = true;
			}
			
			if (font != null) {
				// Shorten the line word by word until it fits the given pixel width
				while (font.drawText(null, t, 0, 0) > maxCols && t.indexOf(32) != -1) {
					skipSpace = false;
					// Drops the trailing partial word. For "hello big world", characters are
					// removed until "hello big " remains; the outer loop then measures it again
					// and, if it still fits, the next line begins at "world".
					t = t.substring(0, t.length() - 1);
					
					while (true) {
						if (t.indexOf(" ") > 0 && t.length() > 1 && !t.endsWith(" ")) {
							skipSpace = false;
							t = t.substring(0, t.length() - 1);
						}
						else break;
					}
				}
			}
			
			// Only a line cut at a newline advances one extra character to consume it.
			pos += t.length() + (skipSpace ? 1 : 0);
			vec.addElement(ignoreSpace ? t.trim() : t);
			if (pos >= text.length()) {
				// done
				String[] ret = new String[vec.size()];
				for (int i = 0; i < ret.length; i++) ret[i] = (String) vec.elementAt(i);
				return ret;
			}
		}
	}
	
	public final void setup(SpriteSheet font, char[] indexStr, int spaceWidth, char[] altFrom, char[] altTo, char[] altIndex) {
		this.font = font;
		this.spaceWidth = spaceWidth;
		cellHeight = font.height;
		this.altFrom = altFrom;
		this.altTo = altTo;
		this.altIndex = altIndex;
		
		glyphIndex = new byte[256];
		for (int i = 0; i < indexStr.length; i++) glyphIndex[indexStr[i] & 0xFF] = (byte) i;
	}
	
	/**
	 * Draws s at x,y when g is non-null and returns the width in pixels, without the letterSpacing
	 * after the last glyph. An empty or null string returns -letterSpacing.
	 */
	public final int drawText(Graphics g, String s, int x, int y) {
		if (s == null) s = "";
		char c;
		int n;
		int f;
		
		int sx = x;
		
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			c = chars[i];
			f = 0;
			
			if (c == 0xFE00) {
				if (g != null) 
					BowlingGame.getInstance().star.drawFrame(g, 0, x, y);
				
				x += BowlingGame.getInstance().star.width;
				continue;
			}
			
			if (c == ' ') {
				x += spaceWidth;
				continue;
			}
			// Characters from 0xFF00 up set an absolute x position given by their low byte
			if (c >= 0xFF00) {
				// Moves x to sx plus the low byte, so 0xFF3C puts x at sx+60.
				x +=  (c & 0xFF) - (x - sx);
				continue;
			}
			
			// A frame number of 0 in f means no overlay is drawn.
			if (c >= 0x80) {
				for (int j = 0; j < altFrom.length; j++) {
					if (c == altFrom[j]) {
						c = altTo[j];
						f = glyphIndex[altIndex[j] & 0xFF] & 0xFF;
						break;
					}
				} 
			}
			n = glyphIndex[c & 0xFF] & 0xFF;
			
			if (g != null) {
				font.drawFrame(g, n, x, y);
				if (f > 0) {
					font.drawFrame(g, f, x, y);
				}
			}
			// frames[n] must be non-null here even when only measuring.
			x += font.frames[n].getWidth() + font.offsetX[n] + letterSpacing;
		}
		return x - sx - letterSpacing;
	}
	
	
}
