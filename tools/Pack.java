// Packs the readable sources res/data/<id>.txt into the binary resources src/main/resources/<id>.
// Run from the project root: java tools/Pack.java
import java.io.*;
import java.nio.file.*;
import java.util.*;

public class Pack {
	public static void main(String[] args) throws IOException {
		File[] files = new File("res/data").listFiles();
		// Sorting gives a fixed processing order, since the directory listing's order is
		// unspecified.
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (!name.endsWith(".txt"))
				continue;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			List<String> lines = new ArrayList<String>();
			for (String line : Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
				int c = line.indexOf('#');
				// Text after a hash is dropped and blank lines skipped; the first remaining line
				// is the header with the kind and its value widths.
				line = (c >= 0 ? line.substring(0, c) : line).trim();
				if (line.length() > 0)
					lines.add(line);
			}
			String[] head = lines.remove(0).split("\\s+");
			String kind = head[0];
			if (kind.equals("palette")) {
				// Each six-digit hex colour becomes three bytes, red, green, blue, the form the
				// loader copies into a PNG colour table.
				for (String t : tokens(lines))
					out.write(new byte[] {(byte) Integer.parseInt(t.substring(0, 2), 16),
							(byte) Integer.parseInt(t.substring(2, 4), 16), (byte) Integer.parseInt(t.substring(4, 6), 16)});
			} else if (kind.equals("bytes")) {
				for (String t : tokens(lines))
					out.writeByte(Integer.parseInt(t));
			} else if (kind.equals("table1")) {
				// a further "table1 <count> <value>" line starts the next table of the same resource
				lines.add("table1");
				List<String> values = new ArrayList<String>();
				for (String line : lines) {
					if (!line.startsWith("table1")) {
						values.addAll(Arrays.asList(line.split("\\s+")));
						continue;
					}
					out.writeByte(1);
					put(out, head[1], values.size());
					for (String t : values)
						put(out, head[2], Integer.parseInt(t));
					// The next table takes its widths from the marker line just met; the appended
					// marker's missing widths are never used because the loop ends there.
					head = line.split("\\s+");
					values.clear();
				}
			} else if (kind.equals("table2")) {
				out.writeByte(2);
				put(out, head[1], lines.size());
				for (String line : lines) {
					String[] row = line.split("\\s+");
					// Both the row count and each row's length use the first width, and the cells
					// use the second.
					put(out, head[1], row.length);
					for (String t : row)
						put(out, head[2], Integer.parseInt(t));
				}
			} else if (kind.equals("names")) {
				out.writeInt(lines.size());
				for (String line : lines) {
					byte[] b = line.getBytes("ISO-8859-1");
					out.writeByte(b.length);
					out.write(b);
				}
			} else if (kind.equals("sudoku")) {
				for (String line : lines) {
					if (line.length() != 81)
						throw new IOException(name + ": a puzzle needs 81 cells: " + line);
					for (int i = 0; i < 81; i++) {
						char c = line.charAt(i);
						// Letters map from a to 1 onward, and digits keep their value with the
						// high bit set, so c gives 3 and 5 gives 0x85.
						out.writeByte(c >= 'a' ? c - 'a' + 1 : (c - '0') | 0x80);
					}
				}
			} else {
				throw new IOException(name + ": unknown kind " + kind);
			}
			out.flush();
			// The output file is the source name without its .txt ending.
			Files.write(Paths.get("src/main/resources", name.substring(0, name.length() - 4)), bytes.toByteArray());
		}
	}

	private static List<String> tokens(List<String> lines) {
		List<String> result = new ArrayList<String>();
		for (String line : lines)
			result.addAll(Arrays.asList(line.split("\\s+")));
		return result;
	}

	private static void put(DataOutputStream out, String width, int value) throws IOException {
		if (width.equals("int"))
			out.writeInt(value);
		else
			out.writeByte(value - 128);
	}
}
