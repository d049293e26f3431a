/*
 * Runs update and a repaint about every 40 ms on the thread started in the constructor, but only
 * while the canvas is shown and not paused. update, paint, the show and hide callbacks and HTTP
 * answers all lock the canvas, so none of them overlap. Key events latch into keysPressed, and
 * updateInput turns them into one frame of keysHit, which isKeyHeld and wasKeyHit read by key
 * index. Text banks and animations are parsed from line-based resources, with animations cached by
 * id and timed per slot. Static helpers read and write big-endian buffers, keep one record per
 * record store and parse integers with a fallback.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The engine: a full-screen canvas that runs the game loop on its own thread, latches the keys,
// draws bitmap text and animations, and reads and writes the data buffers and records.
public abstract class GameDisplay extends Canvas implements Runnable {

	/**
	 * Shared cursors for the static reader and writer. nextByte and putByte move them one byte a
	 * call with no bounds check, so callers size the buffer and set the position.
	 */
	public static byte[] readBuffer;
	public static int readPos;
	public static byte[] writeBuffer;
	public static int writePos;

	/**
	 * Upper bound, together with 500, on the frame time passed to the game in elapsedMillis.
	 */
	public int frameDelay = 250;
	public int elapsedMillis = 1;

	private MIDlet midlet;
	private boolean running = true;
	private boolean paused = false;
	private boolean exited = false;

	/**
	 * Indexed by keyIndex, 0 to 63. keysDown holds keys until a release, keysPressed latches
	 * presses between frames, and keysHit is that latch as the current frame sees it.
	 */
	private boolean[] keysDown = new boolean[64];
	private boolean[] keysPressed = new boolean[64];
	private boolean[] keysHit = new boolean[64];
	private boolean anyHit = false;

	private String[] texts = new String[0];
	private SpriteFrame[] font;
	private Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// animation data by resource id: each an array of animations, each {loop flag, frames...}
	private Hashtable animations = new Hashtable();
	/**
	 * For each animation slot: the resource id (0 marks an empty slot), the animation number and
	 * the ms since setAnimation.
	 */
	private int[] slotRes = new int[8];
	private int[] slotAnim = new int[8];
	private int[] slotTime = new int[8];

	public GameDisplay(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		new Thread(this).start();
	}

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void onResponse(int code, byte[] body);

	public void onEvent(int event) {
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			int elapsed = (int) (now - last);
			last = now;
			// the game runs while the canvas is on the screen
			if (!paused && isShown()) {
				// Clamps the frame time to 1..min(frameDelay, 500): an 800 ms stall with
				// frameDelay 250 reports 250, and a zero gap reports 1.
				elapsedMillis = Math.max(1, Math.min(elapsed, Math.min(frameDelay, 500)));
				synchronized (this) {
					update();
				}
				repaint();
				serviceRepaints();
			}
			try {
				// Sleeps out the rest of a 40 ms frame, but at least 5 ms, so a frame that took 30
				// ms sleeps 10.
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		synchronized (this) {
			render(g);
		}
	}

	public synchronized void showNotify() {
		if (paused) {
			paused = false;
			onEvent(2);
		}
	}

	public synchronized void hideNotify() {
		// Each pause and resume is reported once, and after exitApp a hide no longer raises event
		// 1.
		if (!paused && !exited) {
			paused = true;
			onEvent(1);
		}
	}

	public final void exitApp(int mode) {
		if (exited)
			return;
		exited = true;
		// Clearing running ends run after its current pass.
		running = false;
		midlet.notifyDestroyed();
	}

	public final void refreshScreen() {
		repaint();
	}

	public final void clearCaches() {
		// Dropped animations are parsed again on their next use, through animation.
		animations.clear();
		System.gc();
	}

	// keys: index = keyCode - 32 for 0-9, * and #; game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8;
	// left soft key 27, right soft key 29, clear 15
	private int keyIndex(int keyCode) {
		// Printable codes 32 to 95 fill indices 0 to 63: '0' (48) is 16, '9' is 25, '*' is 10 and
		// '#' is 3.
		if (keyCode >= 32 && keyCode < 96)
			return keyCode - 32;
		switch (keyCode) {
		case -6:
			return 27;
		case -7:
			return 29;
		case -8:
			return 15;
		}
		int action = 0;
		try {
			// getGameAction throws IllegalArgumentException for codes it cannot map. Those codes,
			// and any action other than the five kept, return -1 and are dropped.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		return action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE ? action : -1;
	}

	protected final void keyPressed(int keyCode) {
		int i = keyIndex(keyCode);
		if (i >= 0) {
			keysDown[i] = true;
			keysPressed[i] = true;
		}
	}

	// a release ends every held key: hosts may report a shifted key ('*', '#') released as another
	protected final void keyReleased(int keyCode) {
		for (int i = 0; i < keysDown.length; i++)
			keysDown[i] = false;
	}

	public final void updateInput() {
		anyHit = false;
		// Meant to run once a frame: a press since the last call shows as hit for exactly this
		// frame, even if the key was already released, and anyHit records whether any key was hit.
		for (int i = 0; i < keysHit.length; i++) {
			keysHit[i] = keysPressed[i];
			keysPressed[i] = false;
			anyHit |= keysHit[i];
		}
	}

	public boolean hasInput() {
		return anyHit;
	}

	public final boolean isKeyHeld(byte index) {
		// Counting keysHit as well keeps a key that was pressed and released before the frame held
		// for that frame.
		return keysDown[index] || keysHit[index];
	}

	public final boolean wasKeyHit(byte index) {
		return keysHit[index];
	}

	// the lines of a plain-text resource (UTF-8), without their line ends
	private static Vector readLines(int id) {
		String all;
		try {
			all = new String(ResourceLoader.loadBytes(id), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			all = new String(ResourceLoader.loadBytes(id));
		}
		Vector lines = new Vector();
		int start = 0;
		// A final line end adds no empty line; '\r' stays in the lines for the callers to drop.
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0)
				end = all.length();
			lines.addElement(all.substring(start, end));
			start = end + 1;
		}
		return lines;
	}

	// texts: "<id> <text>" a line, \n for a line break
	public final void loadTexts(int bank) {
		Vector lines = new Vector();
		Vector source = readLines(bank);
		int max = 0;
		for (int n = 0; n < source.size(); n++) {
			String line = (String) source.elementAt(n);
			int space = line.indexOf(' ');
			// Empty lines, '#' comments, lines without a space and ids that are not numbers are
			// skipped; a later line with the same id replaces an earlier one.
			if (line.length() == 0 || line.charAt(0) == '#' || space < 0)
				continue;
			int id = parseInt(line.substring(0, space), -1);
			if (id < 0)
				continue;
			StringBuffer text = new StringBuffer();
			for (int i = space + 1; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
					text.append('\n');
					i++;
				} else if (c != '\r') {
					text.append(c);
				}
			}
			lines.addElement(new Object[] {new Integer(id), text.toString()});
			max = Math.max(max, id);
		}
		// The array is sized by the largest id, so missing ids stay null and getText returns an
		// empty string for them; a bank with no valid line leaves one null entry.
		texts = new String[max + 1];
		for (int i = 0; i < lines.size(); i++) {
			Object[] entry = (Object[]) lines.elementAt(i);
			texts[((Integer) entry[0]).intValue()] = (String) entry[1];
		}
	}

	public final String getText(int id) {
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	// fonts: frame i draws character 32 + i; null selects the built-in font
	public final void setFont(SpriteFrame[] frames) {
		font = frames;
	}

	public final void setDefaultFont(int style) {
		font = null;
	}

	private SpriteFrame glyph(char c) {
		int i = c - 32;
		// Characters outside the font, below 32 or past its last frame, have no glyph and so zero
		// width.
		return i >= 0 && i < font.length ? font[i] : null;
	}

	public final int fontHeight() {
		// A bitmap font takes its height from its first frame.
		return font != null ? font[0].height : systemFont.getHeight();
	}

	public final int charWidth(char c) {
		if (c == '@' || c == '\n' || c == '\r')
			return 0;
		if (font == null)
			return systemFont.charWidth(c);
		SpriteFrame f = glyph(c);
		return f != null ? f.width : 0;
	}

	public final int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += charWidth(s.charAt(i));
		return w;
	}

	// anchors: 0 and 20 top-left, 17 top-centre, 24 top-right
	public final void drawText(Graphics g, String s, int x, int y, int anchor) {
		// With HCENTER (1) or RIGHT (8), x moves left by half or all of the string width; then
		// every character is drawn top-left at a running x.
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(s);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			drawChar(g, c, x, y, 20);
			x += charWidth(c);
		}
	}

	public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= charWidth(c) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= charWidth(c);
		// A nonzero width means glyph(c) exists before it is painted below; spaces only advance x.
		if (charWidth(c) == 0 || c == ' ')
			return;
		if (font == null) {
			g.setFont(systemFont);
			g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			glyph(c).paint(g, x, y, 0);
		}
	}

	// animations: "anim loop|once" starts one, "frame <ms> <sprite> <dx> <dy> ..." adds a frame;
	// a frame is stored as {ms, part count, sprite, dx, dy, ...}
	public final void loadAnimation(int id) {
		// Each resource id is parsed once; later calls reuse the cached arrays until clearCaches.
		if (animations.get(new Integer(id)) != null)
			return;
		Vector source = readLines(id);
		Vector anims = new Vector();
		Vector frames = null;
		for (int n = 0; n < source.size(); n++) {
			String line = ((String) source.elementAt(n)).trim();
			if (line.startsWith("anim")) {
				frames = new Vector();
				frames.addElement(new int[] {line.endsWith("loop") ? 1 : 0});
				anims.addElement(frames);
			} else if (line.startsWith("frame")) {
				Vector numbers = new Vector();
				int p = 5;
				// Splits the rest of the line on runs of spaces: frame 100 4 -2 3 yields 100, 4,
				// -2 and 3, stored as {100, 1, 4, -2, 3}.
				while (p < line.length()) {
					while (p < line.length() && line.charAt(p) == ' ')
						p++;
					int q = line.indexOf(' ', p);
					if (q < 0)
						q = line.length();
					if (q > p)
						numbers.addElement(line.substring(p, q));
					p = q;
				}
				int[] frame = new int[numbers.size() + 1];
				frame[0] = parseInt((String) numbers.elementAt(0), 0);
				// Each sprite part takes three numbers after the time; an incomplete last group is
				// stored but not counted.
				frame[1] = (numbers.size() - 1) / 3;
				for (int i = 1; i < numbers.size(); i++)
					frame[i + 1] = parseInt((String) numbers.elementAt(i), 0);
				frames.addElement(frame);
			}
		}
		// data[anim][0] holds the loop flag and data[anim][1..] the frames, which is why frame
		// indices start at 1.
		int[][][] data = new int[anims.size()][][];
		for (int i = 0; i < data.length; i++) {
			Vector v = (Vector) anims.elementAt(i);
			data[i] = new int[v.size()][];
			v.copyInto(data[i]);
		}
		animations.put(new Integer(id), data);
	}

	private int[][] animation(int id, int anim) {
		loadAnimation(id);
		return ((int[][][]) animations.get(new Integer(id)))[anim];
	}

	public final void setAnimation(int slot, int id, int anim) {
		slotRes[slot] = id;
		slotAnim[slot] = anim;
		slotTime[slot] = 0;
	}

	// the frame shown after the given time, or -1 once a one-shot animation has ended
	private int frameAt(int[][] anim, int time) {
		int total = 0;
		for (int i = 1; i < anim.length; i++)
			total += anim[i][0];
		// A total of zero returns frame 1 whatever the time.
		if (total <= 0)
			return 1;
		// With frames of 100 and 200 ms, a looping animation at 350 ms wraps to 50 and shows frame
		// 1, and at 250 ms it shows frame 2; a one-shot has ended from 300 ms on.
		if (anim[0][0] == 1)
			time %= total;
		else if (time >= total)
			return -1;
		for (int i = 1; i < anim.length; i++) {
			time -= anim[i][0];
			if (time < 0)
				return i;
		}
		return anim.length - 1;
	}

	public final boolean tick(int slot, int dt) {
		// Returns false for an empty slot and for a one-shot that has run out, and true while it
		// still plays.
		if (slotRes[slot] == 0)
			return false;
		slotTime[slot] += dt;
		return frameAt(animation(slotRes[slot], slotAnim[slot]), slotTime[slot]) >= 0;
	}

	private void drawFrame(Graphics g, SpriteFrame[] frames, int[] frame, int x, int y, int transform) {
		for (int i = 0; i < frame[1]; i++) {
			int dx = frame[3 + 3 * i];
			int dy = frame[4 + 3 * i];
			// Transform bit 2 mirrors the part offsets horizontally and bit 1 mirrors them
			// vertically; the same transform is passed to each sprite.
			frames[frame[2 + 3 * i]].paint(g, x + ((transform & 2) != 0 ? -dx : dx), y + ((transform & 1) != 0 ? -dy : dy), transform);
		}
	}

	public final void drawAnimation(Graphics g, SpriteFrame[] frames, int slot, int x, int y, int transform) {
		if (slotRes[slot] == 0)
			return;
		int[][] anim = animation(slotRes[slot], slotAnim[slot]);
		int i = frameAt(anim, slotTime[slot]);
		// A one-shot that has ended stays on its last frame.
		drawFrame(g, frames, anim[i < 0 ? anim.length - 1 : i], x, y, transform);
	}

	public final void drawSprites(Graphics g, SpriteFrame[] frames, int id, int anim, int x, int y, int transform) {
		// Draws the first frame only, with no timing.
		drawFrame(g, frames, animation(id, anim)[1], x, y, transform);
	}

	// out = {x, y, width, height} of the frame's parts, relative to the drawing point
	public final void getAnimationBounds(SpriteFrame[] frames, int id, int anim, int frame, int[] out) {
		// frame is 0-based here, and the +1 skips the loop flag entry; each sprite's srcX and srcY
		// add to its part offset.
		int[] f = animation(id, anim)[frame + 1];
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < f[1]; i++) {
			SpriteFrame s = frames[f[2 + 3 * i]];
			int x = f[3 + 3 * i] + s.srcX;
			int y = f[4 + 3 * i] + s.srcY;
			left = Math.min(left, x);
			top = Math.min(top, y);
			right = Math.max(right, x + s.width);
			bottom = Math.max(bottom, y + s.height);
		}
		out[0] = left;
		out[1] = top;
		out[2] = right - left;
		out[3] = bottom - top;
	}

	// big-endian buffer reader and writer; a string is a 2-byte length then one byte a character
	public static byte nextByte() {
		return readBuffer[readPos++];
	}

	public static short nextShort() {
		// Java evaluates the left operand first, so the first byte read is the high one: 0x01 0x02
		// gives 258. The cast keeps the sign, so 0xFF 0xFE gives -2.
		return (short) (((nextByte() & 0xff) << 8) | (nextByte() & 0xff));
	}

	public static int nextInt() {
		return ((nextShort() & 0xffff) << 16) | (nextShort() & 0xffff);
	}

	public static String nextString() {
		// The length is read unsigned, up to 65535, and each byte becomes one character from 0 to
		// 255.
		int length = nextShort() & 0xffff;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < length; i++)
			s.append((char) (nextByte() & 0xff));
		return s.toString();
	}

	public static void putByte(byte b) {
		writeBuffer[writePos++] = b;
	}

	public static void putShort(short s) {
		putByte((byte) (s >> 8));
		putByte((byte) s);
	}

	public static void putInt(int i) {
		putShort((short) (i >> 16));
		putShort((short) i);
	}

	public static void putString(String s) {
		// Characters above 255 keep only their low byte.
		putShort((short) s.length());
		for (int i = 0; i < s.length(); i++)
			putByte((byte) s.charAt(i));
	}

	public static int parseInt(String s, int fallback) {
		try {
			// Surrounding spaces are allowed; null, empty or non-numeric text gives the fallback.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	// records: one record store a record index
	public static boolean saveRecord(int index, byte[] data) {
		RecordStore store = null;
		try {
			// Each index has its own store, named mbe plus the index, which is created if missing.
			store = RecordStore.openRecordStore("mbe" + index, true);
			// A first save adds the record. Later saves overwrite the most recently added record,
			// found as getNextRecordID() - 1.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception closing) {
			}
			return false;
		}
	}

	public static byte[] readRecord(int index) {
		try {
			RecordStore store = RecordStore.openRecordStore("mbe" + index, false);
			// Opening without create makes a missing store throw, so null comes back both for a
			// missing store and for an empty one.
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(store.getNextRecordID() - 1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteRecord(int index) {
		try {
			RecordStore.deleteRecordStore("mbe" + index);
		} catch (Exception e) {
		}
	}

	// an HTTP GET on its own thread; the answer goes to onResponse (a negative code when it fails)
	public final void sendRequest(final String url, byte[] post, String header) {
		new Thread() {
			public void run() {
				HttpConnection connection = null;
				InputStream in = null;
				try {
					connection = (HttpConnection) Connector.open(url);
					// A status other than 200 comes back negated, 404 as -404, with whatever body
					// was read; any exception gives -1 and a null body.
					int code = connection.getResponseCode();
					in = connection.openInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					for (int b = in.read(); b >= 0; b = in.read())
						body.write(b);
					answer(code == HttpConnection.HTTP_OK ? 0 : -code, body.toByteArray());
				} catch (Exception e) {
					answer(-1, null);
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (Exception e) {
					}
					try {
						if (connection != null)
							connection.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	// the answer reaches the game between two frames
	private synchronized void answer(int code, byte[] body) {
		// The request thread waits here while update or paint holds the canvas lock.
		onResponse(code, body);
	}

	public final void openUrl(String url) {
		try {
			// Errors from platformRequest are ignored.
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}
}
