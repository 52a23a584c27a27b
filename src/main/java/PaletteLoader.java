import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Loads palettes and whole resources, keeps one record per record store, and splits the texts
 * that hold lists.
 */
public final class PaletteLoader {
	/**
	 * A .pal file: a colour-count byte and that many RGB triples.
	 */
	public static final byte[] load(String filename) {
		return SpriteSheet.readPalette(filename, true);
	}
	
	/**
	 * Reads length bytes of a resource, or all of it when length is 0. Returns null when the
	 * resource cannot be read.
	 */
	public static final byte[] loadResource(String filename, int length) {
		try {
			InputStream stream = filename.getClass().getResourceAsStream(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((length == 0 || out.size() < length) && (b = stream.read()) != -1) out.write(b);
			stream.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The one record of the named record store, or an empty array when there is none.
	 */
	public static final byte[] loadRecord(String name) {
		byte[] data = new byte[0];
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() > 0) data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
			store.closeRecordStore();
		} catch (Exception e) { }
		return data;
	}
	
	/**
	 * Replaces the named record store with one that holds data as its only record.
	 */
	public static final void saveRecord(String name, byte[] data) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) { }
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits a text at each ','; "A,B," gives "A", "B" and "".
	 */
	public static final String[] splitString(String text) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(',', start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] ret = new String[parts.size()];
		parts.copyInto(ret);
		return ret;
	}
	
	public static final int[] parseInts(String text) {
		String[] parts = splitString(text);
		int[] ret = new int[parts.length];
		for (int i = 0; i < parts.length; i++) ret[i] = Integer.parseInt(parts[i].trim());
		return ret;
	}
}
