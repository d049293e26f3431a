import javax.microedition.lcdui.Graphics;

/** Multi-tap text entry field. */
public final class MultiTapField {
	/** Characters a key: the counts for keys 0..9, then the characters of key 0, key 1, ... key 9. */
	private char[] keyChars = {2, 3, 4, 4, 4, 4, 4, 5, 4, 5, ' ', '0', '.', '-', '1', 'A', 'B', 'C', '2', 'D', 'E', 'F', '3',
			'G', 'H', 'I', '4', 'J', 'K', 'L', '5', 'M', 'N', 'O', '6', 'P', 'Q', 'R', 'S', '7', 'T', 'U', 'V', '8', 'W', 'X', 'Y',
			'Z', '9'};
	private String baseText = null;
	/** Full (shown) text including the current key's character. */
	public String text = "";
	private long lastPressTime = 0;
	private long prevPressTime = 0;
	private int cycleStart = 0;
	private int cycleLength = 0;
	private int prevCycleStart = 0;
	/** Editing is ignored while disabled. */
	public boolean enabled = true;
	private int cycleIndex = 0;
	private int mode = 0;
	private int composeState = 0;
	private int maxLength = 0;
	/** Repeated presses of a key within this time cycle its characters, in ms. */
	private int timeoutMs = 700;

	private boolean full = false;
	private BrainGameCanvas owner = null;

	/** Creates a field; mode 1 masks the text with 'x'. */
	public MultiTapField(BrainGameCanvas owner, int capacity, int inputMode, String initialText) {
		this.owner = owner;
		this.maxLength = capacity;
		this.mode = inputMode;
		baseText = initialText;
		text = initialText;

		lastPressTime = 0;
		cycleStart = 0;
		cycleIndex = 0;
		composeState = -1;
		full = false;
	}

	/** Feed a key bitmask into the multi-tap editor. */
	public final void handleKey(int keyMask) {
		if (full || !enabled) {
			return;
		}
		int keyIndex;
		if ((keyIndex = FlagHelper.lowestDigit(keyMask)) == -1) {
			return;
		}
		cycleLength = keyChars[keyIndex];
		int i = 10;
		for (int temp = 0; temp < keyIndex; temp++) {
			i = i + keyChars[temp];
		}
		prevPressTime = lastPressTime;
		lastPressTime = System.currentTimeMillis();
		prevCycleStart = cycleStart;
		cycleStart = i;
		if ((lastPressTime - prevPressTime) <= timeoutMs && prevCycleStart == cycleStart && composeState != -1) {
			if (cycleIndex == cycleLength - 1) {
				cycleIndex = 0;
			} else {
				cycleIndex++;
			}
			text = baseText + keyChars[cycleStart + cycleIndex];
		} else {
			if (text.length() > 0 && composeState != -1) {
				baseText = baseText + keyChars[prevCycleStart + cycleIndex];
			}
			if (baseText.length() > maxLength - 1) {
				full = true;
				return;
			}
			cycleIndex = 0;
			text = text + keyChars[cycleStart + cycleIndex];
			composeState = 0;
		}
	}

	/** The displayed text in the active mode. */
	private String displayText(boolean cursor) {
		String displayT = "";
		long nowTime = System.currentTimeMillis();
		switch (mode) {
		case 0:
			displayT = text;
			break;
		case 1:
			if (nowTime - lastPressTime > timeoutMs) {
				for (int i = 0; i < text.length(); i++) {
					displayT = displayT + 'x';
				}
			} else {
				for (int i = 0; i < text.length() - 1; i++) {
					displayT = displayT + 'x';
				}
				if (text.length() - 1 >= 0) {
					displayT = displayT
							+ text.substring(text.length() - 1, text.length());
				}
			}
			break;
		default:
			break;
		}
		if (!enabled) {
			return displayT;
		} else if (cursor && nowTime - lastPressTime > timeoutMs) {
			if (System.currentTimeMillis() % timeoutMs > (timeoutMs >> 1)) {
				return displayT + '_';
			}
			return displayT;
		} else {
			return displayT;
		}
	}

	/** Replaces the text. */
	public final void setText(String text) {
		baseText = text;
		this.text = text;
		composeState = -1;
	}

	/** Delete the last character. */
	public final void deleteLast() {
		full = false;
		composeState = -1;
		if (text.length() > 0) {
			text = baseText = text.substring(0, text.length() - 1);
		}
	}

	/** Paint the input box with its text at minY. */
	public final void paint(Graphics g, int minY) {
		int intervalY = (owner.fontHeight() >> 2);
		int boxWidth = owner.screenWidth - 60;
		int boxX = (owner.screenWidth - boxWidth) >> 1;

		g.setColor(0xFFFFFF);
		g.fillRect(boxX, minY - intervalY, boxWidth,
				owner.fontHeight() + (intervalY << 1));
		BrainGameCanvas.drawBorderedBox(g, owner.bodyFrames, owner.palette, 2, boxX,
				minY - intervalY, boxWidth, owner.fontHeight() + (intervalY << 1));
		owner.drawText(g, displayText(true), (boxX + (boxWidth >> 1)
				- (owner.stringWidth(displayText(false)) >> 1)), minY,
				Graphics.TOP | Graphics.LEFT);
	}
}
