// A plain stand-in for the game's online ranking server (not the real one, which is not rebuilt here).
// It decodes the `msg` parameter the way ReportSender builds it, keeps accounts in memory and answers
// in the frame ReportSender.parseStatus reads. Run from the project root: java stubs/RankServer.java [port]
// (default 8642); the game's URL attribute (text 419 names it) then reads http://127.0.0.1:<port>/rank
// GET /accounts lists what is stored, one account a line.
//
// Answers (3 digits + "0000"): 003 OK; 102 name taken; 105 bad message (CRC, length or fields);
// 108 unknown name; 109 wrong password; 110 name under 3 or password under 5 characters;
// 115 statistics not readable (nothing stored).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

public class RankServer {
	static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	// name -> {password, statistics as text (null before the first upload)}
	static final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> reply(ex, answer(ex.getRequestURI().getRawQuery())));
		server.createContext("/accounts", ex -> reply(ex, listAccounts()));
		server.start();
		System.out.println("RankServer (stand-in) on http://127.0.0.1:" + port + "/rank");
	}

	static void reply(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static String listAccounts() {
		StringBuffer sb = new StringBuffer();
		synchronized (accounts) {
			for (Iterator<Map.Entry<String, String[]>> it = accounts.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String[]> e = it.next();
				String[] a = e.getValue();
				sb.append(e.getKey()).append(" password=").append(a[0]);
				sb.append(a[1] == null ? " (no upload)" : " " + a[1]).append('\n');
			}
		}
		return sb.toString();
	}

	static String answer(String query) throws IOException {
		String msg = null;
		if (query != null)
			for (String p : query.split("&"))
				if (p.startsWith("msg="))
					msg = URLDecoder.decode(p.substring(4), "UTF-8");
		Vector<String> fields = msg == null ? null : decode(msg);
		int code = fields == null ? 105 : handle(Integer.parseInt(msg.substring(0, 3)), fields);
		System.out.println("request " + (msg == null ? "-" : msg.substring(0, Math.min(3, msg.length()))) + " " + fields + " -> " + code);
		return (code < 10 ? "00" : "") + code + "0000";
	}

	// ReportSender.buildPayload backwards: ddd llll crc(fields) crc(base64) base64(xor(fields)); null when it fails.
	static Vector<String> decode(String msg) {
		if (msg.length() < 15 || !msg.substring(0, 7).matches("[0-9]{7}")
				|| Integer.parseInt(msg.substring(3, 7)) != msg.length() - 7)
			return null;
		int crcFields, crcCoded;
		try {
			crcFields = Integer.parseInt(msg.substring(7, 11), 16);
			crcCoded = Integer.parseInt(msg.substring(11, 15), 16);
		} catch (NumberFormatException e) {
			return null;
		}
		String coded = msg.substring(15);
		if (coded.length() % 4 != 0 || crc(coded.getBytes()) != crcCoded)
			return null;
		// base64 with '.' as padding
		byte[] bytes = new byte[coded.length() * 3 / 4];
		int n = 0, acc = 0, bits = 0;
		for (int i = 0; i < coded.length(); i++) {
			char c = coded.charAt(i);
			if (c == '.')
				continue;
			int v = ALPHABET.indexOf(c);
			if (v < 0)
				return null;
			acc = (acc << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				bytes[n++] = (byte) (acc >> bits);
			}
		}
		// undo xorBytes: each byte was XORed with the previous character (666 for the first)
		StringBuffer text = new StringBuffer();
		int prev = 666;
		for (int i = 0; i < n; i++) {
			prev = (bytes[i] ^ prev) & 255;
			text.append((char) prev);
		}
		String s = text.toString();
		// the game takes the CRC of getBytes() in its own charset: accept Latin-1 or UTF-8
		try {
			if (crc(s.getBytes("ISO-8859-1")) != crcFields && crc(s.getBytes("UTF-8")) != crcFields)
				return null;
		} catch (IOException e) {
			return null;
		}
		Vector<String> fields = new Vector<String>();
		for (String f : s.split("\\|", -1))
			fields.addElement(f);
		return fields;
	}

	// ReportSender.crc16 is the CRC-32 table (0xEDB88320) cut to its low 16 bits
	static int crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b, 0, b.length);
		return (int) c.getValue() & 0xFFFF;
	}

	static int handle(int request, Vector<String> f) {
		if (f.size() < 2 || (request != 11 && f.size() != 2))
			return 105;
		String name = f.elementAt(0), password = f.elementAt(1);
		synchronized (accounts) {
			String[] account = accounts.get(name);
			switch (request) {
			case 10:
				if (account != null)
					return 102;
				if (name.length() < 3 || password.length() < 5)
					return 110;
				accounts.put(name, new String[] {password, null});
				return 3;
			case 11:
			case 12:
				if (account == null)
					return 108;
				if (!account[0].equals(password))
					return 109;
				if (request == 12)
					return 3;
				String stats = statistics(f);
				if (stats == null)
					return 115;
				account[1] = stats;
				return 3;
			default:
				return 105;
			}
		}
	}

	// upload fields after name and password: average, history average, played, total, shifted days,
	// count, then count pairs (game index, best score); null when they do not read that way
	static String statistics(Vector<String> f) {
		String[] names = {"average", "history", "played", "total", "shiftedDays", "games"};
		try {
			if (f.size() < 8 || f.size() != 8 + 2 * Integer.parseInt(f.elementAt(7)))
				return null;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < names.length; i++)
				sb.append(i > 0 ? " " : "").append(names[i]).append('=').append(Integer.parseInt(f.elementAt(2 + i)));
			sb.append(" best=");
			for (int i = 8; i < f.size(); i += 2)
				sb.append(i > 8 ? "," : "").append(Integer.parseInt(f.elementAt(i))).append(':').append(Integer.parseInt(f.elementAt(i + 1)));
			return sb.toString();
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
