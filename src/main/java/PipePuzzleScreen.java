/*
 * Runs a ten-round pipe puzzle. setupRound lays a random path from inlet to outlet and turns some
 * of its tiles away. handleKey turns the tile chosen by keys 1-9 and calls flow after every turn;
 * a flow that reaches the outlet scores bonus and moves to the feedback state 7. State 8 waits for
 * that or for complete; state 7 shows the mark for feedbackDelay; then state 6 builds the next
 * grid, or state 9 follows once round reaches 10. drawGrid reads flow too, to colour the wet
 * pipes.
 */
import javax.microedition.lcdui.Graphics;

// A 3x3 grid of pipe tiles on keys 1-9: a key turns its tile a quarter clockwise; a round is won when
// the water runs from the inlet on the left to the outlet on the right.
public final class PipePuzzleScreen extends GameScene {
	private SpriteFrame[] tileSprites;

	private SpriteFrame[] numberSprites;

	private byte[] tilePalette;

	private SpriteFrame[] promptFont;

	private SpriteFrame[] promptSprites;

	private byte[] promptPalette;

	private int cellSize;

	private int gridLeft;

	private int gridTop;

	private int round = 0;

	// per cell (row by row) its openings: 1 up, 2 right, 4 down, 8 left
	int[] tiles = new int[9];

	int inletRow;

	int outletRow;

	// the straight and elbow pieces
	private static final int[] pieces = { 5, 10, 3, 6, 12, 9 };

	/**
	 * Time per grid; timeLimit is ten of these, 80000 ms.
	 */
	public static long answerTimeout = 8 * 1000;

	public static long feedbackDelay = 1 * 1000;

	public PipePuzzleScreen(BrainGameCanvas game, byte mode) {
		super(game, mode);
		title = "- " + game.getText(34) + " -" + '\n'
				+ game.getText(281);
		message = game.getText(55);
		gameName = game.getText(34);
		keyMode = 2;
		computeLayout();
	}

	public final void releaseResources() {
		super.releaseResources();
		tileSprites = null;
		numberSprites = null;
		tilePalette = null;
		promptFont = null;
		promptSprites = null;
		promptPalette = null;
	}

	public final void computeLayout() {
		super.computeLayout();
		numberSprites = ResourceLoader.loadSprites(9217,
				ResourceLoader.loadBytes(4112));
		tilePalette = ResourceLoader.loadBytes(3087);
		tileSprites = ResourceLoader.loadSprites(5123, tilePalette);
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
		// Each cell is a quarter of the width; the 3x3 grid is centred and shifted 12 pixels down.
		cellSize = width >> 2;
		gridLeft = originX + (width >> 1) - (cellSize * 3 >> 1);
		gridTop = originY + (height >> 1) - (cellSize * 3 >> 1) + 12;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		switch (state) {
		case 3:
			drawProgress(g);
			drawGrid(g);
			drawBlinkHint(g);
			break;
		case 7:
			drawGrid(g);
			drawAnswerMark(g, markX, markY, pendingCount);
			break;
		case 8:
			drawGrid(g);
			break;
		}
	}

	private void drawGrid(Graphics g) {
		drawFramed(g, promptSprites, promptPalette);
		// wet has one bit per cell, plus bit 9 (512) for the outlet, as flow returns it.
		int wet = flow();
		int half = cellSize >> 1;
		int pipe = cellSize / 5;
		game.setFont(numberSprites);
		for (int cell = 0; cell < 9; cell++) {
			int x = gridLeft + cell % 3 * cellSize;
			int y = gridTop + cell / 3 * cellSize;
			BrainGameCanvas.drawBorderedBox(g, tileSprites, tilePalette, 2,
					x + 2, y + 2, cellSize - 4, cellSize - 4);
			g.setColor((wet & 1 << cell) != 0 ? 0x2060E0 : 0x505050);
			// Each opening draws a bar of width pipe from the cell centre to that edge, so a
			// straight piece 10 becomes one horizontal bar across the cell.
			if ((tiles[cell] & 1) != 0)
				g.fillRect(x + half - (pipe >> 1), y, pipe, half + (pipe >> 1));
			if ((tiles[cell] & 2) != 0)
				g.fillRect(x + half - (pipe >> 1), y + half - (pipe >> 1),
						cellSize - half + (pipe >> 1), pipe);
			if ((tiles[cell] & 4) != 0)
				g.fillRect(x + half - (pipe >> 1), y + half - (pipe >> 1), pipe,
						cellSize - half + (pipe >> 1));
			if ((tiles[cell] & 8) != 0)
				g.fillRect(x, y + half - (pipe >> 1), half + (pipe >> 1), pipe);
			game.drawText(g,
					new StringBuffer().append(cell + 1).toString(), x + 5, y + 3,
					Graphics.LEFT | Graphics.TOP);
		}
		// the inlet is always wet, the outlet once the water reaches it
		g.setColor(0x2060E0);
		g.fillRect(gridLeft - half, gridTop + inletRow * cellSize + half
				- (pipe >> 1), half, pipe);
		g.setColor(wet >= 512 ? 0x2060E0 : 0x505050);
		g.fillRect(gridLeft + 3 * cellSize, gridTop + outletRow * cellSize
				+ half - (pipe >> 1), half, pipe);
	}

	// the cells the water fills from the inlet; bit 9 is set when it leaves by the outlet
	int flow() {
		int wet = 0;
		int row = inletRow;
		int col = 0;
		// from is the side the water enters by, as a bit number: 0 up, 1 right, 2 down, 3 left.
		// Water starts on the left of column 0.
		int from = 3;
		while (row >= 0 && row < 3 && col >= 0 && col < 3) {
			int cell = row * 3 + col;
			// The water stops at a tile with no opening toward it, and at a cell already wet, so a
			// closed loop of tiles cannot run for ever.
			if ((tiles[cell] & 1 << from) == 0 || (wet & 1 << cell) != 0) {
				return wet;
			}
			wet |= 1 << cell;
			int side = 0;
			// Every piece and path tile has exactly two openings, and turns keep that count, so
			// this finds the other opening.
			while (side == from || (tiles[cell] & 1 << side) == 0) {
				side++;
			}
			row += side == 0 ? -1 : (side == 2 ? 1 : 0);
			col += side == 1 ? 1 : (side == 3 ? -1 : 0);
			from = (side + 2) % 4;
		}
		// Leaving the grid counts only on the right edge at outletRow. With inletRow 1 and three
		// straight pieces across row 1, wet is 8 + 16 + 32 = 56 and the result is 568.
		return col == 3 && row == outletRow ? wet | 512 : wet;
	}

	private void turn(int cell, int quarters) {
		for (int i = 0; i < quarters; i++) {
			// Rotates the four bits by one: up goes to right, and left (8) wraps round to up (1),
			// so elbow 3 (up, right) becomes 6 (right, down).
			tiles[cell] = (tiles[cell] << 1 | tiles[cell] >> 3) & 15;
		}
	}

	public final void setState(int state) {
		super.setState(state);
		switch (this.state) {
		case 3:
			setLayoutMode(1);
			showText(game.getText(272), promptFont);
			// The preview grid is built with round still 0.
			setupRound();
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
			duration = answerTimeout;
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
			// setupRound runs before the increment, so it sees the number of rounds already
			// played.
			setupRound();
			round += 1;
			setState(8);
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
		// Indices below 17, and -1, are ignored; 17 is cell 0, so keys 1-9 select cells 0-8.
		if (keyIndex < 17) {
			return;
		}
		switch (state) {
		case 8:
			turn(keyIndex - 17, 1);
			// Only a turn that completes the flow ends the round; other turns just change the
			// grid.
			if (flow() >= 512) {
				bonus++;
				pendingCount = 1;
				setState(7);
			}
			break;
		}
	}

	// a path of straight and elbow pieces from the inlet, column by column, to the outlet; the other
	// cells get random pieces; then 2 (easy), 3 (normal) or 4 (hard) path tiles are turned away,
	// one more from round 6
	private void setupRound() {
		int turned = (difficulty == 0 ? 2 : (difficulty == 2 ? 3 : 4))
				+ (round < 5 ? 0 : 1);
		// The whole grid is built again while it still solves as dealt, for example when a
		// straight piece was given two quarter turns and looks the same.
		do {
			int path = 0;
			// Each column picks a target row, walks up or down to it, then leaves right. Going
			// from row 0 to row 2 in column 0 gives cell 0 = 12 (left, down), cell 3 = 5 (up,
			// down) and cell 6 = 3 (up, right).
			int row = inletRow = game.randomInRange(0, 2);
			for (int col = 0; col < 3; col++) {
				int next = game.randomInRange(0, 2);
				// Each column is entered from the left (8).
				int enter = 8;
				while (true) {
					int cell = row * 3 + col;
					path |= 1 << cell;
					if (row == next) {
						tiles[cell] = enter | 2;
						break;
					}
					tiles[cell] = enter | (next > row ? 4 : 1);
					enter = next > row ? 1 : 4;
					row += next > row ? 1 : -1;
				}
			}
			outletRow = row;
			int[] cells = new int[9];
			for (int cell = 0; cell < 9; cell++) {
				cells[cell] = cell;
				if ((path & 1 << cell) == 0)
					tiles[cell] = pieces[game.randomInRange(0, 5)];
			}
			// cells starts as 0..8 and is passed through shuffle. Up to turned path cells, taken
			// in that order, get 1 to 3 quarter turns, so a short path can end with fewer turned.
			shuffle(cells, 3);
			for (int i = 0, n = 0; i < 9 && n < turned; i++) {
				if ((path & 1 << cells[i]) != 0) {
					turn(cells[i], game.randomInRange(1, 3));
					n++;
				}
			}
		} while (flow() >= 512);
	}
}
