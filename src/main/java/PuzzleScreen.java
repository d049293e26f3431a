/*
 * Runs a ten-round memory puzzle. State 6 draws a new pattern, state 17 shows it for showDelay,
 * and state 8 shows the player's board for up to answerTimeout. handleKey flips one board cell per
 * digit key and ends the round as soon as mismatch returns 0; complete in state 8 ends it as a
 * miss. State 7 plays the answer sound and shows the board, with mismatched tiles in look 2, for
 * feedbackDelay. It then goes back to 6, or on to 9 once round reaches 10.
 */
import javax.microedition.lcdui.Graphics;

// A pattern of lit tiles on a 3x3 grid is shown, then hidden; the player lights the same tiles with
// keys 1-9 from memory, each key switching its tile on or off. The round is won when the grid matches
// the pattern tile by tile; at the feedback the tiles that do not match show in the third colour.
public final class PuzzleScreen extends GameScene {
	// per tile look: 0 dark, 1 lit, 2 wrong
	private SpriteFrame[][] tileFonts = new SpriteFrame[3][];

	private SpriteFrame[][] tileSprites = new SpriteFrame[3][];

	private byte[][] tilePalettes = new byte[3][];

	private SpriteFrame[] promptFont;

	private SpriteFrame[] promptSprites;

	private byte[] promptPalette;

	private int cellSize;

	private int gridLeft;

	private int gridTop;

	private int round = 0;

	// 1 where the pattern lights a tile
	int[] pattern = new int[9];

	// what the player has lit: 0 dark, 1 lit
	int[] board = new int[9];

	/**
	 * Time per answer; timeLimit is ten of these, 80000 ms.
	 */
	public static long answerTimeout = 8 * 1000;

	public static long feedbackDelay = 1 * 1000;

	public static long showDelay = 3 * 1000;

	public PuzzleScreen(BrainGameCanvas game, byte mode) {
		super(game, mode);
		title = "- " + game.getText(36) + " -" + '\n'
				+ game.getText(277);
		message = game.getText(53);
		gameName = game.getText(36);
		keyMode = 2;
		computeLayout();
	}

	public final void releaseResources() {
		super.releaseResources();
		tileFonts = null;
		tileSprites = null;
		tilePalettes = null;
		promptFont = null;
		promptSprites = null;
		promptPalette = null;
	}

	public final void computeLayout() {
		super.computeLayout();
		// Position 0, 1 or 2 in these arrays is the look that drawGrid selects: dark, lit or
		// wrong.
		int[] fonts = { 4116, 4112, 4117 };
		int[] palettes = { 3088, 3087, 3089 };
		for (int look = 0; look < 3; look++) {
			tileFonts[look] = ResourceLoader.loadSprites(9217,
					ResourceLoader.loadBytes(fonts[look]));
			tilePalettes[look] = ResourceLoader.loadBytes(palettes[look]);
			tileSprites[look] = ResourceLoader.loadSprites(5123,
					tilePalettes[look]);
		}
		promptFont = ResourceLoader.loadSprites(4099,
				ResourceLoader.loadBytes(4121));
		promptPalette = ResourceLoader.loadBytes(3091);
		promptSprites = ResourceLoader.loadSprites(3075, promptPalette);
		bonus = 0;
		scale = 10;
		timeLimit = 10 * (int) answerTimeout;
		setState(0);
	}

	public final void setLayoutMode(int layout) {
		super.setLayoutMode(layout);
		cellSize = width >> 2;
		gridLeft = originX + (width >> 1) - (cellSize * 3 >> 1);
		gridTop = originY + (height >> 1) - (cellSize * 3 >> 1) + 12;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		switch (state) {
		case 3:
			drawProgress(g);
			drawGrid(g, pattern, 0);
			drawBlinkHint(g);
			break;
		case 7:
			drawGrid(g, board, mismatch());
			drawAnswerMark(g, markX, markY, pendingCount);
			break;
		case 8:
			drawGrid(g, board, 0);
			break;
		case 17:
			clearScreen(g);
			drawGrid(g, pattern, 0);
			break;
		}
	}

	private void drawGrid(Graphics g, int[] looks, int wrong) {
		drawFramed(g, promptSprites, promptPalette);
		for (int cell = 0; cell < 9; cell++) {
			int x = gridLeft + cell % 3 * cellSize;
			int y = gridTop + cell / 3 * cellSize;
			// A set bit in wrong overrides the cell's own look; states 3, 8 and 17 pass 0, so
			// nothing shows as wrong there.
			int look = (wrong & 1 << cell) != 0 ? 2 : looks[cell];
			BrainGameCanvas.drawBorderedBox(g, tileSprites[look],
					tilePalettes[look], 2, x + 2, y + 2, cellSize - 4,
					cellSize - 4);
			// The font is set before fontHeight, which reads it, so each digit is centred with the
			// height of its own look's font.
			game.setFont(tileFonts[look]);
			game.drawText(g,
					new StringBuffer().append(cell + 1).toString(), x
							+ (cellSize >> 1), y + (cellSize >> 1)
							- (game.fontHeight() >> 1),
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	public final void setState(int state) {
		super.setState(state);
		switch (this.state) {
		case 3:
			setLayoutMode(1);
			// The preview pattern is built with round still 0 and shown in state 3.
			setupRound();
			showText(game.getText(273), promptFont);
			break;
		case 5:
			setLayoutMode(2);
			break;
		case 7:
			timeSpent += elapsed;
			playAnswerSound(pendingCount);
			duration = feedbackDelay;
			resetTimer();
			break;
		case 8:
			showText(game.getText(274), promptFont);
			duration = answerTimeout;
			resetTimer();
			break;
		case 17:
			showText(game.getText(273), promptFont);
			duration = showDelay;
			resetTimer();
			break;
		}
	}

	public final void update() {
		super.update();
		handleKey(BrainGameCanvas.keyFlags);
		switch (state) {
		case 5:
			setState(6);
			break;
		case 6:
			// setupRound sees the rounds already played, so the extra lit tile starts at the sixth
			// round.
			setupRound();
			round += 1;
			setState(17);
			break;
		case 17:
			if (elapsed >= duration) {
				setState(8);
			}
			break;
		case 8:
			if (complete) {
				pendingCount = 0;
				setState(7);
			}
			break;
		case 7:
			if (elapsed >= duration) {
				setState(6);
				if (round == 10) {
					setState(9);
				}
			}
			break;
		case 12:
			game.exitCurrent();
			break;
		}
	}

	public final void handleKey(int key) {
		super.handleKey(key);
		if (key == 0) {
			return;
		}
		int keyIndex = GameScene.flagToIndex(key);
		// Indices below 17, and -1, are ignored; 17 is cell 0, so keys 1-9 toggle cells 0-8.
		if (keyIndex < 17) {
			return;
		}
		switch (state) {
		case 8:
			// XOR switches the tile, so pressing a key twice undoes it.
			board[keyIndex - 17] ^= 1;
			// A pattern lights at least 3 tiles, so a freshly cleared board never matches before
			// the first key.
			if (mismatch() == 0) {
				bonus++;
				pendingCount = 1;
				setState(7);
			}
			break;
		}
	}

	// the tiles where the grid and the pattern differ, one bit a tile
	int mismatch() {
		int tiles = 0;
		for (int cell = 0; cell < 9; cell++) {
			if (board[cell] != pattern[cell]) {
				tiles |= 1 << cell;
			}
		}
		return tiles;
	}

	// 3 (easy), 4 (normal) or 5 (hard) lit tiles, one more from round 6
	private void setupRound() {
		int lit = (difficulty == 0 ? 3 : (difficulty == 2 ? 4 : 5))
				+ (round < 5 ? 0 : 1);
		for (int cell = 0; cell < 9; cell++) {
			// The first lit cells are set, then the pattern is passed through shuffle; normal
			// (difficulty 2) in round 6 lights 4 + 1 = 5 tiles. The board starts dark each round.
			pattern[cell] = cell < lit ? 1 : 0;
			board[cell] = 0;
		}
		shuffle(pattern, 5);
	}
}
