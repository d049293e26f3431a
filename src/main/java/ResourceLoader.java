/*
 * Reads bundled resources, each a file named by its numeric id, and builds sprite frames that all
 * share one decoded image. loadSprites takes the bytes from loadBytes and reads the big-endian
 * frame table. If a palette is given, it rewrites the PNG's colour table in the same array through
 * recolour, which finds the PLTE chunk and recomputes its checksum with crc. Then it decodes the
 * image once for all frames. The CRC lookup table is built on first use and kept in a static
 * field.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Loads the resources: one file a resource id. A sprite set is a frame table (a short count, then ten
// shorts a frame for SpriteFrame.setData) followed by an indexed PNG whose colour table a palette can replace.
public final class ResourceLoader {

	private static int[] crcTable;

	public static byte[] loadBytes(int id) {
		try {
			// A missing file gives a null stream, whose read fails; the catch turns that into the
			// missing-resource error.
			InputStream in = ResourceLoader.class.getResourceAsStream("/" + id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("missing resource " + id);
		}
	}

	public static SpriteFrame[] loadSprites(int id) {
		return loadSprites(id, null);
	}

	public static SpriteFrame[] loadSprites(int id, byte[] palette) {
		byte[] data = loadBytes(id);
		// Frame i's field j sits at byte 2 + 20i + 2j, so frame 1 field 3 is at byte 28, and with
		// three frames the PNG starts at 2 + 60 = 62.
		SpriteFrame[] frames = new SpriteFrame[readShort(data, 0)];
		short[][] table = new short[frames.length][10];
		for (int i = 0; i < frames.length; i++)
			for (int j = 0; j < 10; j++)
				table[i][j] = readShort(data, 2 + 20 * i + 2 * j);
		int png = 2 + 20 * frames.length;
		// The colour change only touches this freshly loaded array, so other loads of the same id
		// keep the stored colours.
		if (palette != null)
			recolour(data, png, palette);
		Image image = Image.createImage(data, png, data.length - png);
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new SpriteFrame(image);
			frames[i].setData(table[i]);
		}
		return frames;
	}

	private static short readShort(byte[] data, int pos) {
		// The cast keeps the sign, so negative source offsets written as 16-bit values come back
		// negative.
		return (short) (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
	}

	// replaces the PLTE colours from colour 0 on and mends the chunk's CRC
	private static void recolour(byte[] data, int pos, byte[] palette) {
		// Skips the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte type, the data
		// and a 4-byte CRC, hence the step of length + 12.
		pos += 8;
		while (pos + 8 < data.length) {
			int length = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
				// A shorter palette leaves the later colours as stored, and a longer one is cut to
				// the chunk's length.
				System.arraycopy(palette, 0, data, pos + 8, Math.min(length, palette.length));
				// The PNG chunk CRC covers the type and the data, not the length, and is written
				// back big-endian right after the data.
				int crc = crc(data, pos + 4, length + 4);
				for (int i = 0; i < 4; i++)
					data[pos + 8 + length + i] = (byte) (crc >> (24 - 8 * i));
				return;
			}
			pos += length + 12;
		}
	}

	private static int crc(byte[] data, int off, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				crcTable[n] = c;
			}
		}
		int c = 0xffffffff;
		for (int i = off; i < off + length; i++)
			c = crcTable[(c ^ data[i]) & 0xff] ^ (c >>> 8);
		return ~c;
	}
}
