import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Word-wrapped text box with paging arrows. */
public final class TextPager {
	private BrainGameCanvas owner;
	/** Font frames, or null for the default font. */
	public SpriteFrame[] frames;
	/** Pixel height of the current font. */
	public int lineHeight = 0;
	/** The wrapped text lines. */
	public String[] lines;
	/** Vertical offset of the first line. */
	public int scrollOffset = 0;
	/** Per-line horizontal offsets. */
	public int[] lineX;
	/** Top-left origin in screen pixels. */
	public int originX, originY;
	/** Box width/height. */
	public int width, height;
	/** Typing progress of {@link #paintTyping}. */
	public int revealedChars;
	/** Lines visible at one time. */
	public int visibleLines = 0;
	/** Index of the first visible line. */
	public int firstLine = 0;
	/** Set when the text does not fit and is scrolled. */
	private boolean paged = false;

	/** Creates a box in which '_' is ordinary text. */
	public TextPager(BrainGameCanvas owner, SpriteFrame[] frames, String text, int originX, int originY, int width,
			int height, int traits) {
		this(owner, frames, text, originX, originY, width, height, traits, true);
	}

	/**
	 * @param owner   the game
	 * @param frames  font frames, or null for the default font
	 * @param text    the text; '\n' breaks a line
	 * @param originX box origin, x
	 * @param originY box origin, y
	 * @param width   box width
	 * @param height  box height, 0 to fit the text
	 * @param traits  trait mask: 0x01 centered, 0x02 vertically centered, 0x08 align right, 0x10 shift down by the
	 *                arrow margin, 0x20 place above the origin
	 * @param pageIfOverflow when false, '_' also breaks a line
	 */
	public TextPager(BrainGameCanvas owner, SpriteFrame[] frames, String text, int originX, int originY, int width,
			int height, int traits, boolean pageIfOverflow) {
		this.owner = owner;
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		this.revealedChars = 0;
		this.frames = frames;
		int marginY = 0;
		if (this.frames != null) {
			this.owner.setFont(this.frames);
		} else {
			this.owner.setDefaultFont(4);
		}
		this.lines = wrapText(owner, frames, width, text, pageIfOverflow);
		this.lineHeight = this.owner.fontHeight();
		if (height == 0) {
			int offset = 0;
			if (this.lines.length == 1) {
				offset = lineHeight + 1;
				this.visibleLines++;
			}
			this.height = height = this.lines.length * (lineHeight + 1) + offset;
		}
		if (this.lines.length * lineHeight > height) {
			this.paged = true;
			if (this.owner.arrowSprites == null) {
				this.owner.arrowSprites = ResourceLoader.loadSprites(5122);
			}
			marginY += this.owner.arrowSprites[0].height;
			this.visibleLines = (height - (marginY << 1)) / lineHeight;
		} else {
			this.visibleLines = this.lines.length;
		}
		if ((traits & 0x02) != 0) {
			this.scrollOffset = (height >> 1) - ((this.visibleLines * lineHeight) >> 1);
		} else if ((traits & 0x20) != 0) {
			this.scrollOffset = -(this.visibleLines * lineHeight + marginY);
		} else if ((traits & 0x10) != 0) {
			this.scrollOffset += marginY;
		}

		this.lineX = new int[this.lines.length];
		for (int i = 0; i < this.lines.length; i++) {
			if ((traits & 0x01) != 0) {
				lineX[i] = (width - this.owner.stringWidth(this.lines[i])) >> 1;
			} else if ((traits & 0x08) != 0) {
				lineX[i] = width - this.owner.stringWidth(this.lines[i]);
			}
		}
	}

	/** Paint every visible line. */
	public final void paint(Graphics g) {
		if (this.frames != null) {
			this.owner.setFont(this.frames);
		} else {
			this.owner.setDefaultFont(4);
		}
		if (firstLine > 0) {
			this.owner.drawLeftArrow(g, originX + (width >> 1), originY);
		}
		if (this.firstLine + this.visibleLines < this.lines.length) {
			this.owner.drawRightArrow(g, originX + (width >> 1), originY + height);
		}
		for (int line = this.firstLine; line < this.visibleLines + this.firstLine; line++) {
			this.owner.drawText(g, this.lines[line], originX + this.lineX[line],
					originY + this.scrollOffset + (line - this.firstLine) * lineHeight, 0);
		}
	}

	/** Paint with a vertical gap inserted before every line after the first. */
	public final void paintWithGap(Graphics g, int linePadding) {
		if (this.frames != null) {
			this.owner.setFont(this.frames);
		} else {
			this.owner.setDefaultFont(4);
		}
		if (firstLine > 0) {
			this.owner.drawLeftArrow(g, originX + (width >> 1), originY);
		}
		if (this.firstLine + this.visibleLines < this.lines.length) {
			this.owner.drawRightArrow(g, originX + (width >> 1), originY + height);
		}
		for (int line = this.firstLine; line < this.visibleLines + this.firstLine; line++) {
			this.owner.drawText(g, this.lines[line], originX + this.lineX[line],
					originY + this.scrollOffset + (line - firstLine) * lineHeight
							+ (line > this.firstLine ? linePadding : 0),
					0);
		}
	}

	/**
	 * Paint the text as if being typed: each call reveals a little more, {@code scale} steps per line.
	 */
	public final void paintTyping(Graphics g, int scale) {
		if (this.frames != null) {
			this.owner.setFont(this.frames);
		} else {
			this.owner.setDefaultFont(4);
		}
		if (firstLine > 0) {
			this.owner.drawLeftArrow(g, originX + (width >> 1), originY);
		}
		if (this.firstLine + this.visibleLines < this.lines.length) {
			this.owner.drawRightArrow(g, originX + (width >> 1), originY + height + 0);
		}
		int line = this.firstLine;
		while (line < this.firstLine + this.revealedChars / scale) {
			this.owner.drawText(g, this.lines[line], originX + this.lineX[line],
					originY + this.scrollOffset + ((line - this.firstLine) * lineHeight), 0);
			line++;
		}
		if (line < this.lines.length) {
			int part;
			String partial = (part = this.lines[line].length() * (this.revealedChars % scale) / scale - 1) > 0
					? this.lines[line].substring(0, part) : "";
			this.owner.drawText(g, partial, originX + this.lineX[line],
					originY + this.scrollOffset + ((line - this.firstLine) * lineHeight), 0);
			if (this.revealedChars / scale < this.visibleLines) {
				this.revealedChars++;
			}
		}
	}

	/** Pixel height of the text block. */
	public final int getContentHeight() {
		if (paged) {
			return visibleLines * (lineHeight + 1) + (owner.arrowSprites[0].height << 1);
		}
		return visibleLines * (lineHeight + 1);
	}

	/** One wrapped line of the text. */
	public final String getLine(int n) {
		return lines[n];
	}

	/** The wrapped line count. */
	public final int getLineCount() {
		return lines.length;
	}

	/** Scrolls one line up or down for the given key mask. */
	public final void scroll(int direction) {
		if (paged) {
			if ((direction & 0x0401) != 0 && firstLine > 0) {
				firstLine--;
			}
			if ((direction & 0x00010002) != 0 && firstLine + visibleLines < lines.length) {
				firstLine++;
			}
		}
	}

	/** Split the raw text on spaces/newlines into lines that fit the width. */
	public static String[] wrapText(BrainGameCanvas owner, SpriteFrame[] frames, int width, String text,
			boolean pageIfOverflow) {
		if (frames != null) {
			owner.setFont(frames);
		} else {
			owner.setDefaultFont(4);
		}
		Vector<String> result = new Vector<String>();
		int pixels = 0;
		int lineStart = 0, lastBreak = 0;
		for (int i = 0; i < text.length(); i++) {
			// A space may break a line unless it precedes '?', '!' or ':'; '@' always marks a break.
			if ((text.charAt(i) == ' ' && i < text.length() - 1
					&& text.charAt(i + 1) != '?' && text.charAt(i + 1) != '!' && text.charAt(i + 1) != ':')
					|| text.charAt(i) == '@' && i > lineStart)
			{
				lastBreak = i;
			}
			pixels += owner.charWidth(text.charAt(i));
			if (text.charAt(i) == '\n' || (!pageIfOverflow && text.charAt(i) == '_')) {
				// Forces a break here.
				pixels = width + 1;
				lastBreak = i;
			}
			if (pixels > width && lineStart <= lastBreak && lastBreak != 0)
			{
				String word;
				if (text.charAt(lastBreak) == '@') {
					word = text.substring(lineStart, lastBreak);
					// the '@' starts the next line
					lastBreak--;
				} else {
					word = text.substring(lineStart, lastBreak);
				}
				if (word.length() > 0 && word.charAt(word.length() - 1) == '\r') {
					word = word.substring(0, word.length() - 1);
				}
				result.addElement(word);
				lineStart = lastBreak + 1;
				i = lastBreak;
				pixels = 0;
			}
		}
		result.addElement(text.substring(lineStart, text.length()));
		String[] returnResult = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			returnResult[i] = result.elementAt(i);
		}
		return returnResult;
	}
}
