/*
 * Loads multi-frame sprite sheets from a compact resource format by building each frame as an
 * in-memory PNG and decoding it with Image.createImage. The constructor reads a header whose flag
 * byte sets the static flipH, flipV, stored and packed fields, then the palette, the sheet size
 * and one record per frame. decodeFrame reads those statics and the instance palette buffer
 * rawData, so the constructor must set them before it calls decodeFrame. A static cache keyed by
 * name and tweaks lets loadSheet, createBlank and loadImage reuse sheets that are already built,
 * and drawFrame draws a frame shifted by its stored offset.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	public Image[] frames;
	public short[] offsetX;
	public short[] offsetY;
	/**
	 * Low 15 bits of each frame's two-byte flag word from the file.
	 */
	public short[] frameFlags;
	public int width;
	public int height;
	public int frameCount;
	/**
	 * One Graphics per frame, filled by makeMutable.
	 */
	public Graphics[] frameGraphics;
	/**
	 * A complete PLTE chunk (length, type, colours, CRC) shared by every frame while the
	 * constructor runs.
	 */
	private byte[] rawData;
	private byte[] fadedData;
	
	private static int lastOffsetX;
	private static int lastOffsetY;
	
	/**
	 * Overwritten by each constructor from its header, so they describe the sheet that was loaded
	 * most recently.
	 */
	public static boolean packed = false;
	public static boolean stored = false;
	/**
	 * Alpha that the 0x20 tweak gives every palette entry except entry 0.
	 */
	public static int alphaFill = 128;
	/**
	 * Fixed point with 14 fraction bits: 24576/16384 is 1.5, so a component of 100 becomes 150 and
	 * any component above 170 is clamped to 255.
	 */
	public static int fadeScale = 24576;
	// Set and restored around the score-sheet loads; no loader reads it.
	public static int memoryLimit = Integer.MAX_VALUE;
	
	/**
	 * Reused buffer for the 4-byte length prefix of a stored frame.
	 */
	private static byte[] headerBuf = new byte[4];
	
	// Cache of loaded sheets, keyed by upper-cased file name and tweak flags
	public static String[] cacheNames = new String[]{};
	public static int[] cacheTweaks = new int[]{};
	public static SpriteSheet[] cacheSheets = new SpriteSheet[]{};
	
	/**
	 * Header flip bits. decodeFrame flips pixels only when the matching tweak bit 0x1 or 0x2 is
	 * also set.
	 */
	public static boolean flipH = false;
	public static boolean flipV = false;
	
	/**
	 * Parses a sheet resource. A non-null setPalette replaces the file's palette. Errors are
	 * printed rather than thrown and can leave the sheet partly filled.
	 */
	public SpriteSheet(String filename, int tweaks, byte[] setPalette, byte[] skipFrames) {
		try {
			byte[] header = new byte[4];
			InputStream stream = filename.getClass().getResourceAsStream(filename);
			
			readFully(stream, header, 0, 0); 
			if (!(header[0] == 'J' || header[1] == 'I' || header[2] == 'P')) {
				System.out.println("Error " + filename + " is not a proper image file. (" + tweaks + ")");	
				throw (new Exception());
			}
			
			// Flag bits of header[3]: 0x1 and 0x2 flip, 0x4 means the file has no palette block,
			// 0x8 stored frames, 0x10 packed pixels, 0x40 two-byte sizes and frame records.
			flipH = (header[3] & 0x1) != 0;
			flipV = (header[3] & 0x2) != 0;
			int index = 0;
			int loadExtra = (header[3] & 0x40) != 0 ? 1 : 0;
			int indexed = (header[3] & 0x4) != 0 ? 1 : 0;
			stored = (header[3] & 0x8) != 0;
			packed = (header[3] & 0x10) != 0;

			// These checks run in this order, so when several tweak bits are set, the last
			// matching one sets the palette.
			if ((tweaks & 0x80) != 0) { setPalette = new byte[] { -1, 0, -1, -1, -1, -1 }; }
			if ((tweaks & 0x100) != 0) { setPalette = new byte[] { (byte) 168, 9, (byte) 182, (byte) 182, 9, (byte) 181, (byte) 147, 9, (byte) 177, (byte) 253, 80, (byte) 233 }; }
			if ((tweaks & 0x200) != 0) { setPalette = new byte[] { (byte) 60, (byte) 127, (byte) 10, (byte) 60, (byte) 127, (byte) 10, (byte) 56, (byte) 119, (byte) 9, (byte) 101, (byte) 214, (byte) 16 }; }
			if ((tweaks & 0x800) != 0) { setPalette = new byte[] { (byte) 255, (byte) 156, (byte) 8, (byte) 255, (byte) 181, (byte) 8, (byte) 247, (byte) 132, (byte) 8, (byte) 255, (byte) 206, (byte) 8 }; }
			if ((tweaks & 0x400) != 0) { setPalette = new byte[] { -1, 0, -1, -1, -1, -1, -1, -1, -1 }; }
			if ((tweaks & 0x2000) != 0) { setPalette = new byte[] { -1, 0, -1, 74, 28, (byte) 135 }; }
			if ((tweaks & 0x1000) != 0) {  
				setPalette = new byte[255 * 3];
				for (int i = 0; i < setPalette.length; i+= 3) {
					setPalette[i] = 31;
					setPalette[i+1] = 54;
					setPalette[i+2] = 48;
				}
			}
			if ((tweaks & 0x4000) != 0) setPalette = PaletteLoader.load("/bronze_cup.pal");
			if ((tweaks & 0x8000) != 0) setPalette = PaletteLoader.load("/silver_cup.pal");
			
			if (setPalette == null) {
				if (indexed == 0) {
					int colorCount = stream.read();
					if (colorCount == 0) colorCount = 256;
					// The file's palette block is read as a whole PLTE chunk: 8 bytes of length
					// and type, the colour bytes, then 4 CRC bytes, so 10 colours give 8+30+4=42
					// bytes.
					rawData = new byte[8 + (colorCount * 3) + 4];
					readFully(stream, rawData, 0, 0);
				}
			} else {
				rawData = new byte[8 + setPalette.length + 4];
				writeInt(rawData, 0, setPalette.length);
				rawData[4] = 'P'; rawData[5] = 'L'; rawData[6] = 'T'; rawData[7] = 'E';
				System.arraycopy(setPalette, 0, rawData, 8, setPalette.length);
				// The CRC covers the chunk type and the colours, from index 4 to the end of the
				// colours.
				writeInt(rawData, 8 + setPalette.length, crc32(rawData, 4, 8 + setPalette.length));
				
				if (indexed == 0) {
					// The file's own PLTE chunk is skipped; a count byte of 0 means 256 colours.
					int colorCount = stream.read();
					stream.skip(8 + ((colorCount == 0 ? 256 : colorCount) * 3) + 4);
				}
			}
			
			width = loadExtra != 0 ? readShort(stream): stream.read();
			height = loadExtra != 0 ? readShort(stream): stream.read();
			
			frameCount = (stream.read() & 0xFF);
			offsetX = new short[frameCount];
			offsetY = new short[frameCount];
			frameFlags = new short[frameCount];
			frames = new Image[frameCount];
			
			if ((tweaks & 0x40) != 0) {
				fadedData = new byte[rawData.length];
				System.arraycopy(rawData, 0, fadedData, 0, rawData.length);
				// Touches only indices 8 to length-5, the colour bytes, then writes a fresh CRC
				// over the changed chunk.
				for (int f = 0, e = fadedData.length - 12; f < e; f++) {
					int r = ((fadedData[f + 8] & 0xFF) * fadeScale) >> 14;
					if (r > 255) r = 255;
					fadedData[f + 8] = (byte) r;
				}
				writeInt(fadedData, 8 + (fadedData.length - 12), crc32(fadedData, 4, 8 + (fadedData.length - 12)));
			}
			
			for (int f = 0; f < frames.length; f++) {
				int sw;
				int sh;
				if (loadExtra != 0) {
					offsetX[f] = readShort(stream);
					offsetY[f] = readShort(stream);
					sw = readShort(stream);
					sh = readShort(stream);
				} else {
					offsetX[f] = (short) (stream.read() & 0xFF);
					offsetY[f] = (short) (stream.read() & 0xFF);
					sw = stream.read();
					sh = stream.read();
				}
						
				// A frame with zero or negative size has no flag bytes or pixel data in the stream
				// and gets no image, though its offsets were still read.
				if (sw <= 0 || sh <= 0) {
					continue;
				}
				
				frameFlags[f] = (short) (stream.read() & 0xFF);
				frameFlags[f] += (short) ((stream.read() & 0xFF) << 8);
				
				// Bit 15 marks a frame that shares the image of the earlier frame named by the
				// next byte; if that frame has no image yet, this one gets null.
				if ((frameFlags[f] & 0x8000) != 0x0) {
					index = stream.read() & 0xFF;
					frames[f] = frames[index];
					frameFlags[f] &= 0x7FFF;
				} else {
					// Every frame's data is decoded so the stream stays in step, but when
					// skipFrames is given, only frames whose index appears in it keep their image.
					boolean loadThis = false;
					if (skipFrames != null) {
						Loop: for (int i = 0; i < skipFrames.length; i++) {
							if (skipFrames[i] == f) {
								loadThis = true;
								break Loop;
							}
						}
					} else {
						loadThis = true;
					}
					
					frames[f] = decodeFrame(stream, sw, sh, setPalette, tweaks);
					if (!loadThis) frames[f] = null;
					
					if (frames[f] == null) {
						System.out.println("Error creating frame " + f + " of " + filename);
					}
					
					// Mirrors the offset to match the flipped pixels; the byte cast keeps the
					// result only within -128..127.
					if (flipH && (tweaks & 0x1) != 0) offsetX[f] = (short) (byte) (width - offsetX[f] - sw);
					if (flipV && (tweaks & 0x2) != 0) offsetY[f] = (short) (byte) (height - offsetY[f] - sh);
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error creating Jamais from " + filename);
		}
		// The palette buffers are needed only while frames are built, so they are released even
		// after a failure.
		rawData = null;
		fadedData = null;
	}
	
	protected SpriteSheet() {
	}
	
	/**
	 * Grows the three parallel arrays by one entry per add and does not check for an existing key;
	 * the callers shown run findCached first.
	 */
	private static SpriteSheet addToCache(SpriteSheet sheet, String filename, int tweaks) {
		String[] namesTemp = new String[cacheNames.length + 1];
		SpriteSheet[] sheetsTemp = new SpriteSheet[cacheNames.length + 1];
		int[] tweaksTemp = new int[cacheNames.length + 1];
		try {
			System.arraycopy(cacheNames, 0, namesTemp, 0, cacheNames.length);
			System.arraycopy(cacheSheets, 0, sheetsTemp, 0, cacheNames.length);
			System.arraycopy(cacheTweaks, 0, tweaksTemp, 0, cacheNames.length);
		} catch (Exception e) {
			System.out.println("Error occured when creating Jamai cache arrays.");
		}
		
		cacheNames = namesTemp;
		cacheSheets = sheetsTemp;
		cacheTweaks = tweaksTemp;
		
		cacheNames[cacheNames.length - 1] = filename.toUpperCase().trim();
		cacheTweaks[cacheTweaks.length - 1] = tweaks;
		cacheSheets[cacheSheets.length - 1] = sheet;
		
		return sheet;
	}
	
	private static SpriteSheet newEmpty() {
		try {
			SpriteSheet sp = new SpriteSheet();
			
			sp.frameCount = 1;
			sp.offsetX = new short[1];
			sp.offsetY = new short[1];
			sp.frames = new Image[1];
			sp.frameFlags = new short[1];
			
			sp.offsetX[0] = 0;
			sp.offsetY[0] = 0;
			sp.frameFlags[0] = 0;
			
			return sp;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Needs makeMutable to have run first, because frameGraphics is null until then.
	 */
	public final Graphics getFrameGraphics() { return frameGraphics[0]; }
	/**
	 * Replaces each frame with a mutable width by height image that holds a copy of the old frame,
	 * so other code can draw into frames through frameGraphics. Only the first call does anything,
	 * and exceptions are swallowed.
	 */
	public final void makeMutable() {
		try {
			if (frameGraphics == null) {
				frameGraphics = new Graphics[frames.length];
				for (int i = 0; i < frames.length; i++) {
					Image t = Image.createImage(width, height);
					frameGraphics[i] = t.getGraphics();
					if (frames[i] != null) frameGraphics[i].drawImage(frames[i], 0, 0, Graphics.TOP | Graphics.LEFT);
					
					frames[i] = t;
				}
			}
		} catch (Exception e) {
		}
	}
	
	public final static void dumpCache() {
		for (int i = 0; i < cacheNames.length; i++) {
			System.out.println("CACHE " + cacheNames[i]);
		}
	}
	
	/**
	 * Reads a signed big-endian 16-bit value: bytes 0x01,0x2C give 300, and 0xFF,0xFE give -2.
	 */
	public final short readShort(InputStream stream) throws IOException {
		short n = (short) ((stream.read() & 0xFF) << 8);
		n |= (stream.read() & 0xFF);
		
		return n;
	}
	
	private void writeInt(byte[] buf, int offset, int n) {
		buf[offset++] = (byte) (n >> 24);
		buf[offset++] = (byte) (n >> 16);
		buf[offset++] = (byte) (n >> 8);
		buf[offset] = (byte) n;
	}
	
	/**
	 * The CRC-32 used by PNG, with end exclusive. The table is rebuilt on each call.
	 */
	public static final int crc32(byte[] buf, int start, int end) {
		long[] crcTable = new long[256];
		long crc;

		for (int i = 0; i < 256; i++) {
			crc = i;
			for (int j = 7; j >= 0; j--) {

				if ((crc & 1) == 0L) {
					crc = crc >> 1;
				} else {
					crc = 0xedb88320L ^ (crc >> 1);
				}
			}
			crcTable[i] = crc;
		}
		
		crc = 0xffffffffL;
		for (int i = start; i < end; i++) {
			crc = crcTable[(int) ((crc ^ buf[i]) & 0xffL)] ^ (crc >> 8);
		}
		crc ^= 0xffffffffL;
		
		return (int) crc;
	}
	
	/**
	 * Builds a complete PNG in memory from the shared palette and one frame record, then decodes
	 * it. Returns null on any exception.
	 */
	public final Image decodeFrame(InputStream stream, int width, int height, byte[] setPalette, int tweaks) {
		int colorType = 3;
		Image t = null;
		
		try {
			byte[] buf;
			
			int pngSize;
			int zlibLen = 0;
			if (stored) {
				readFully(stream, headerBuf, 0, 0);
				
				zlibLen = 
					((headerBuf[3] & 0xFF) << 0) | 
					((headerBuf[2] & 0xFF) << 8) | 
					((headerBuf[1] & 0xFF) << 16) | 
					((headerBuf[0] & 0xFF) << 32);
				// Stored frames supply their own zlib stream, whose size comes from the 4-byte
				// prefix.
				pngSize = 
					8 + 25 + 	// signature and IHDR
					rawData.length + // palette
					4 + 4 + zlibLen + 4 + // idat
					4 + 4 + 4; 			// iend
			}
			else pngSize =
				8 + 25 + 	// signature and IHDR
				rawData.length + // palette
				4 + 4 + 7 + (height * (width + 1)) + 4 + 4 + // idat (zlib header, data, adler32, crc)
				4 + 4 + 4; 			// iend
				
			// A one-entry tRNS chunk takes 4+4+1+4=13 bytes; with 0x20 it holds one entry per
			// colour, colors-1 bytes more.
			if ((tweaks & 0x4) == 0) pngSize += 13;
			int colors = (rawData.length - 12) / 3;
			if ((tweaks & 0x20) != 0) pngSize += colors - 1;	
			buf = new byte[pngSize];
			
			int data = 0;
			// Header section
			buf[data++] = (byte) 0x89;
			buf[data++] = 'P';
			buf[data++] = 'N';
			buf[data++] = 'G';
			buf[data++] = 0x0D;
			buf[data++] = 0x0A;
			buf[data++] = 0x1A;
			buf[data++] = 0x0A;
			
			// IHDR section
			writeInt(buf, data, 0x0D);
			data += 4;
			// IHDR data is 13 bytes, and its CRC starts at the chunk type.
			int crcPoint = data;
			buf[data++] = 'I';
			buf[data++] = 'H';
			buf[data++] = 'D';
			buf[data++] = 'R';
			writeInt(buf, data, width); // W
			data += 4;
			writeInt(buf, data, height); // H
			data += 4;
			buf[data++] = 0x08; // bits per channel
			// Colour type 3 is palette-indexed, with one 8-bit index per pixel.
			buf[data++] = (byte) colorType;
			buf[data++] = 0x00; // Compression = deflate
			buf[data++] = 0x00; // Filter algo
			buf[data++] = 0x00; // Interlacing
			// crc
			writeInt(buf, data, crc32(buf, crcPoint, data));
			data += 4;
			
			// PLTE
			if ((tweaks & 0x40) != 0) {
				System.arraycopy(fadedData, 0, buf, data, fadedData.length);
			} else {
				System.arraycopy(rawData, 0, buf, data, rawData.length);
			}
			// Both buffers have the same length, so one advance fits either.
			data += rawData.length;
			
			// Without 0x20, only palette index 0 is made transparent, and the chunk uses a fixed
			// CRC value.
			if ((tweaks & 0x4) == 0) {
				// Transparency
				if ((tweaks & 0x20) != 0) {
					writeInt(buf, data, colors);
				} else {
					writeInt(buf, data, 1);
				}
				data += 4;
				crcPoint = data;
				buf[data++] = 't';
				buf[data++] = 'R';
				buf[data++] = 'N';
				buf[data++] = 'S';
				buf[data++] = 0x00;
				if ((tweaks & 0x20) != 0) {
					for (int i = colors - 1 - 1; i >= 0 ; i--) {
						buf[data++] = (byte) alphaFill;
					}
					// crc
					writeInt(buf, data, crc32(buf, crcPoint, data));
				} else {
					writeInt(buf, data, 0x40E6D866);
				}
				data += 4;
			}
			
			// The pixels are wrapped as one final stored deflate block after the zlib header. The
			// 7 bytes are 2 of zlib header, 1 block header, then LEN and NLEN, little-endian; a
			// 10x4 frame gives LEN 44.
			if (!stored) {
				// IDAT
				writeInt(buf, data, 7 + (height * (width + 1)) + 4);
				data += 4;
				buf[data++] = 'I';
				buf[data++] = 'D';
				buf[data++] = 'A';
				buf[data++] = 'T';
				buf[data++] = 0x78;
				buf[data++] = (byte) 0xDA;
				buf[data++] = 0x01;
				
				int len = (width + 1) * height;
				buf[data++] = (byte) (len & 0xff);
				buf[data++] = (byte) ((len >> 8) & 0xff);
				
				int nlen = 0xFFFF - len;
				buf[data++] = (byte) (nlen & 0xff);
				buf[data++] = (byte) ((nlen >> 8) & 0xff);
				// Each file byte holds two 4-bit values, so every output byte, filter bytes
				// included, is 0 to 15. Expanding from the back keeps unread bytes intact: 0x3A
				// becomes 0x03,0x0A. For an odd count, the extra byte lands where the checksum
				// read later overwrites it.
				if (packed) {
					int packedLen = (((width + 1) * height) + 1) / 2;
					readFully(stream, buf, data, packedLen);
					int oldData = data + packedLen - 1;
					int newData = data + (packedLen * 2) - 1; // unpack two 4-bit pixels per byte, back to front
					for (int i = packedLen - 1; i >= 0; i--) {
						int a = buf[oldData--];
						buf[newData--] = (byte) (a & 0x0F);
						buf[newData--] = (byte) ((a >> 4) & 0x0F);
					}
				} else {
					readFully(stream, buf, data, (width + 1) * height);
				}
				
				// Each row starts with a filter byte, so pixels begin at data + 1
				int fh = 0;
				// Reverses each row's pixels, skipping its filter byte. fh selects the checksum
				// pair stored for the horizontal flip.
				if (flipH && (tweaks & 0x1) != 0) {
					int pos = data + 1;
					for (int y = 0; y < height; y++) {
						int p1 = pos;
						int p2 = pos + width - 1;
						for (int x = 0; x < width / 2; x++) {
							byte f2 = buf[p1];
							buf[p1++] = buf[p2];
							buf[p2--] = f2;
						}
						pos += width + 1;
					}
					fh += 8;
				}
				
				int fv = 0;
				// Swaps rows end for end; fv is 16 when the header also has flipH, because that
				// pair comes after the horizontal one.
				if (flipV && (tweaks & 0x2) != 0) {
					int pos1 = data + 1;
					int pos2 = data + 1 + ((height - 1) * (width + 1));
					for (int y = 0; y < height / 2; y++) {
						int p1 = pos1;
						int p2 = pos2;
						for (int x = 0; x < width; x++) {
							byte f2 = buf[p1];
							buf[p1++] = buf[p2];
							buf[p2++] = f2;
						}
						pos1 += width + 1;
						pos2 -= width + 1;
					}
					fv += flipH ? 16 : 8;
				}
				
				// Skip past the pixel data
				data = data + ((width + 1) * height);
				
				// The stream holds an adler32/crc pair for each flip variant; read the matching one
				for (int i = 0; i < fh + fv; i++) stream.read();
				// The Adler-32 of the zlib stream, then the IDAT CRC, both copied from the file
				// rather than computed. With both header flips set and only tweak 0x2, 16 bytes
				// are skipped before them and 8 after.
				readFully(stream, buf, data, 4);
				data += 4;
				readFully(stream, buf, data, 4);
				data += 4;
				for (int i = 0; i < (flipH ? 8 : 0) + (flipV ? 8 : 0) + (flipH && flipV ? 8 : 0) - (fh + fv); i++) stream.read();
			}
			else {
				// IDAT
				writeInt(buf, data, zlibLen);
				data += 4;
				buf[data++] = 'I';
				buf[data++] = 'D';
				buf[data++] = 'A';
				buf[data++] = 'T';
				// Copies the zlib data and its 4-byte CRC straight from the stream.
				readFully(stream, buf, data, zlibLen + 4);
				data += zlibLen + 4;
			}
			
			// IEND
			writeInt(buf, data, 0);
			data += 4;
			buf[data++] = 'I';
			buf[data++] = 'E';
			buf[data++] = 'N';
			buf[data++] = 'D';
			// IEND carries no data, so its CRC is a constant.
			writeInt(buf, data, 0xAE426082);
			data += 4;
			
			t = Image.createImage(buf, 0, buf.length);
		
		} catch (Exception e) { 
			e.printStackTrace();
			System.out.println("Error creating Jamai!");
		}
		
		return t;
	}
	
	/**
	 * Anchor 0 is treated as top-left. A frame without an image is skipped.
	 */
	public final void drawFrame(Graphics g, int frame, int xa, int ya) {
			try {
				if (frames[frame] == null) return;
				lastOffsetX = offsetX[frame];
				lastOffsetY = offsetY[frame];
				
				g.drawImage(frames[frame], xa + lastOffsetX, ya + lastOffsetY, 0);
			} catch (Exception e) { e.printStackTrace();	}
	}
	
	/**
	 * A linear scan that matches the upper-cased, trimmed name and the exact tweaks.
	 */
	private static SpriteSheet findCached(String filename, int tweaks) {
		for (int i = 0; i < cacheNames.length; i++) {
			if (filename.toUpperCase().trim().compareTo(cacheNames[i]) == 0 && tweaks == cacheTweaks[i]) {
				return cacheSheets[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Uses no caller palette, only the file or tweak palettes. A sheet whose load failed is cached
	 * as well.
	 */
	public final static SpriteSheet loadSheet(String filename, int tweaks, byte[] skipFrames) {
		
		SpriteSheet sheet = findCached(filename, tweaks);
		
		if (sheet != null) return sheet;
		else { 
			return addToCache(new SpriteSheet(filename, tweaks, null, skipFrames), filename, tweaks);
		}
	}
	
	/**
	 * Cached with tweaks 0, so it shares entries with loadImage under the same name.
	 */
	public final static SpriteSheet createBlank(String filename, int width, int height) {
		SpriteSheet sheet = findCached(filename, 0);
		if (sheet == null) {
			try {
				sheet = newEmpty();
				sheet.frames[0] = Image.createImage(width, height);
				sheet.width = width;
				sheet.height = height;
			} catch (Exception e) { return null; }
			addToCache(sheet, filename, 0);
		}
		return sheet;
	}
	
	/**
	 * Decodes through the platform image loader directly. On failure it returns null and caches
	 * nothing.
	 */
	public final static SpriteSheet loadImage(String filename) {
		SpriteSheet sheet = findCached(filename, 0);
		if (sheet == null) {
			try {
				sheet = newEmpty();
				sheet.frames[0] = Image.createImage(filename);
				sheet.width = sheet.frames[0].getWidth();
				sheet.height = sheet.frames[0].getHeight();
			} catch (Exception e) { return null; }  
			addToCache(sheet, filename, 0);
		}
		return sheet;
	}
	
	/**
	 * Reads a raw palette: a count byte, then count*3 colour bytes. Without mustSkip, 4 bytes
	 * before the count and 8 after it are skipped.
	 */
	public final static byte[] readPalette(String filename, boolean mustSkip) {
		byte[] palette = null;
		
		try {
			InputStream stream = filename.getClass().getResourceAsStream(filename);
			
			if (!mustSkip) stream.skip(4);
			int size = stream.read() * 3;
			// A count byte of 0 means 256 colours.
			if (size == 0) size = 256 * 3;
			if (!mustSkip) stream.skip(8);
			
			palette = new byte[size];
			readFully(stream, palette, 0, 0);
			stream.close();
		} catch (Exception e) { }
		
		return palette;
	}
	
	/**
	 * Loops because read may return fewer bytes than requested. It stops at end of stream and
	 * swallows errors, so a short read leaves the rest of the buffer as it was. A length of 0
	 * means the whole buffer.
	 */
	private static void readFully(InputStream stream, byte[] buffer, int offset, int length) {
			try {
				if (length == 0) length = buffer.length;
				while (true) {
					int readBytes = stream.read(buffer, offset, length);
					if (readBytes == -1 || readBytes == length) break;
					offset += readBytes;
					length -= readBytes;
				}
			} catch (Exception e) { return; }
	}
}
