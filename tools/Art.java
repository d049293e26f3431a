// Writes the placeholder art described in res/art.txt into src/main/resources/<id>: sprite sets and fonts
// (a short frame count, ten shorts a frame for SpriteFrame.setData, then an indexed PNG), silent sounds
// and plain images. Run from the project root: java tools/Art.java
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class Art {
	// WxH[@srcX,srcY][:colour[-colour]][*count]
	private static final Pattern FRAME = Pattern.compile("(\\d+)x(\\d+)(?:@(-?\\d+),(-?\\d+))?(?::(\\d+)(?:-(\\d+))?)?(?:\\*(\\d+))?");

	// the colour table every sprite set starts from; colour 0 is transparent
	private static int[] colours = new int[16];

	/**
	 * Each non-comment line names the output file in its first token and the kind in its second; a
	 * colours line only changes later lines, because each sprite set copies the base table when it
	 * is read.
	 */
	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get("res/art.txt"), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] t = line.split("\\s+");
			if (t[0].equals("colours")) {
				for (int i = 0; i < 16; i++)
					colours[i] = Integer.parseInt(t[i + 1], 16);
				continue;
			}
			byte[] out;
			// Font lines give a font file, a point size and a hex colour; sound lines give a
			// length in milliseconds; every other kind, including box and image, goes to sprites.
			if (t[1].equals("font"))
				out = font(t[2], Integer.parseInt(t[3]), Integer.parseInt(t[4], 16));
			else if (t[1].equals("sound"))
				out = silence(Integer.parseInt(t[2]));
			else
				out = sprites(t);
			Files.write(Paths.get("src/main/resources", t[0]), out);
		}
	}

	// a frame is {srcX, srcY, width, height, colour or -1, corner 0-3 or -1, regionX, regionY}
	private static byte[] sprites(String[] t) throws IOException {
		int[] table = colours.clone();
		List<int[]> frames = new ArrayList<int[]>();
		int first = 2;
		int corner = 0, border = 0;
		// A box adds four corner frames before any listed frames: bit 0 of k picks the right
		// column and bit 1 the bottom row, so with corner 6 frame 3 gets source offset -6,-6 and
		// size 6x6.
		if (t[1].equals("box")) {
			corner = Integer.parseInt(t[2]);
			border = Integer.parseInt(t[3]);
			for (int k = 0; k < 4; k++)
				frames.add(new int[] {(k & 1) * -corner, (k >> 1) * -corner, corner, corner, -1, k, 0, 0});
			first = 4;
		}
		for (int i = first; i < t.length; i++) {
			Matcher m;
			// Replaces the whole table, so single-colour edits made before it are lost and those
			// after it apply on top.
			if (t[i].startsWith("pal=")) {
				table = palette(t[i].substring(4));
			} else if (t[i].matches("\\d+=\\p{XDigit}{6}")) {
				table[Integer.parseInt(t[i].substring(0, t[i].indexOf('=')))] = Integer.parseInt(t[i].substring(t[i].indexOf('=') + 1), 16);
			} else if ((m = FRAME.matcher(t[i])).matches()) {
				int from = m.group(5) == null ? 1 : Integer.parseInt(m.group(5));
				int to = m.group(6) == null ? from : Integer.parseInt(m.group(6));
				int count = m.group(7) == null ? 1 : Integer.parseInt(m.group(7));
				for (int c = from; c <= to; c++)
					for (int n = 0; n < count; n++)
						frames.add(new int[] {m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
								Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), c, -1, 0, 0});
			} else {
				// An unreadable token stops the whole run, so no later resources are written.
				throw new IOException(t[0] + ": cannot read " + t[i]);
			}
		}
		// Four bits a pixel allows the sixteen-entry table; layout also fills in each frame's
		// region before the pixels are drawn.
		BufferedImage atlas = layout(frames, table, 4);
		for (int[] f : frames)
			for (int y = 0; y < f[3]; y++)
				for (int x = 0; x < f[2]; x++) {
					int c = f[4];
					if (f[5] >= 0) {
						// distance from the corner's outer edges: border colour near them, fill inside
						int dx = (f[5] & 1) == 0 ? x : f[2] - 1 - x;
						int dy = (f[5] >> 1) == 0 ? y : f[3] - 1 - y;
						// With border 2 on corner 0, pixel 1,4 has dx 1 and takes colour 8, while
						// pixel 3,3 is two or more from both outer edges and takes colour 15.
						c = dx < border || dy < border ? 8 : 15;
					}
					atlas.getRaster().setSample(f[6] + x, f[7] + y, 0, c);
				}
		// An image line is written as the bare PNG without a frame table, though its frames were
		// still laid out and filled.
		if (t[1].equals("image"))
			return png(atlas);
		return spriteSet(frames, atlas);
	}

	// glyph i = character 32+i, as wide as its advance and as high as the line; colour 1 draws it
	private static byte[] font(String file, int size, int colour) throws IOException {
		Font font;
		try {
			// Fonts are read from this fixed directory, so the named file must be installed there.
			font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu", file)).deriveFont((float) size);
		} catch (java.awt.FontFormatException e) {
			throw new IOException(file, e);
		}
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics metrics = scratch.createGraphics().getFontMetrics(font);
		List<int[]> frames = new ArrayList<int[]>();
		for (char c = 32; c < 256; c++) {
			// Characters 127 to 159 and glyphs the font lacks get width 0, so they take no atlas
			// space but keep their slot, and glyph i still maps to character 32 + i across all 224
			// frames.
			int width = c >= 127 && c < 160 || !font.canDisplay(c) ? 0 : metrics.charWidth(c);
			frames.add(new int[] {0, 0, width, metrics.getAscent() + metrics.getDescent(), 1, -1, 0, 0});
		}
		// Index 0 is transparent and index 1 carries the font colour, so one bit a pixel suffices.
		BufferedImage atlas = layout(frames, new int[] {colour, colour}, 1);
		BufferedImage glyphs = new BufferedImage(atlas.getWidth(), atlas.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = glyphs.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(font);
		for (int i = 0; i < frames.size(); i++) {
			int[] f = frames.get(i);
			// The clip keeps glyphs that overhang their advance out of their neighbours' regions;
			// a zero-width region draws nothing.
			g.setClip(f[6], f[7], f[2], f[3]);
			g.drawString(String.valueOf((char) (32 + i)), f[6], f[7] + metrics.getAscent());
		}
		for (int y = 0; y < atlas.getHeight(); y++)
			for (int x = 0; x < atlas.getWidth(); x++)
				atlas.getRaster().setSample(x, y, 0, (glyphs.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
		return spriteSet(frames, atlas);
	}

	// places the frames in rows up to 256 pixels wide and gives each its region
	private static BufferedImage layout(List<int[]> frames, int[] table, int bits) {
		// The row width is at least 256 and widened to the widest frame, so every frame fits in
		// some row; used tracks the widest row reached so the image is trimmed to it.
		int width = 256, x = 0, y = 0, row = 0, used = 1;
		for (int[] f : frames)
			width = Math.max(width, f[2]);
		for (int[] f : frames) {
			// Widths 200 then 100 with heights 10 and 20 put the second frame at 0,10, giving an
			// image 200 wide and 30 high.
			if (x + f[2] > width) {
				x = 0;
				y += row;
				row = 0;
			}
			f[6] = x;
			f[7] = y;
			x += f[2];
			used = Math.max(used, x);
			row = Math.max(row, f[3]);
		}
		byte[] r = new byte[table.length], g = new byte[table.length], b = new byte[table.length];
		for (int i = 0; i < table.length; i++) {
			r[i] = (byte) (table[i] >> 16);
			g[i] = (byte) (table[i] >> 8);
			b[i] = (byte) table[i];
		}
		// The height is kept at least 1 for empty or zero-height sets, and the final argument
		// makes index 0 transparent.
		return new BufferedImage(used, Math.max(1, y + row), BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, table.length, r, g, b, 0));
	}

	private static byte[] spriteSet(List<int[]> frames, BufferedImage atlas) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(frames.size());
		for (int[] f : frames)
			for (int v : new int[] {f[0], f[1], f[6], f[7], f[2], f[3], 0, 0, 0, 0})
				out.writeShort(v);
		out.write(png(atlas));
		return bytes.toByteArray();
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// the colours of res/data/<id>.txt (directive palette)
	private static int[] palette(String id) throws IOException {
		// Starts from the base table, so a file with fewer than sixteen colours keeps the
		// remaining base entries.
		int[] table = colours.clone();
		int i = 0;
		for (String line : Files.readAllLines(Paths.get("res/data", id + ".txt"), StandardCharsets.UTF_8)) {
			int c = line.indexOf('#');
			for (String s : (c >= 0 ? line.substring(0, c) : line).trim().split("\\s+"))
				if (s.matches("\\p{XDigit}{6}"))
					table[i++] = Integer.parseInt(s, 16);
		}
		return table;
	}

	// 8 kHz, 8-bit mono PCM silence
	private static byte[] silence(int ms) throws IOException {
		// At 8000 samples a second of one byte each, 250 ms gives 2000 bytes and a RIFF size of
		// 2036, the bytes after the first eight.
		int n = 8 * ms;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		// The WAV header is little-endian while DataOutputStream writes big-endian, hence each
		// reverseBytes.
		out.writeInt(Integer.reverseBytes(36 + n));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		// PCM format, one channel, 8000 samples and 8000 bytes a second, one-byte frames of 8
		// bits.
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(n));
		for (int i = 0; i < n; i++)
			out.writeByte(0x80);
		return bytes.toByteArray();
	}
}
