import javax.microedition.lcdui.Graphics;

/**
 * Sudoku on a 9x9 grid indexed [x][y]. Each cell byte holds the digit in its low four bits, 64 as
 * the conflict flag and 128 for a given that cannot be edited. States: 0 title, 1 undo reset, 2
 * play, 4 finished, 5 exit.
 */
public final class SudokuScreen {

	/* the game canvas */
	private BrainGameCanvas game;

	/* selects the puzzle data set */
	private byte difficulty;
	/* current game state */
	public byte state;

	/* grid left and top coords */
	private int gridLeft,
	gridTop;

	/* maps for the cell contents: user's grid and the solution */
	private byte[][] cells, solution;

	/*
	 * cells still empty or in conflict, and whether the grid is solved
	 */
	private int emptyCount;
	/**
	 * Set only when every cell is filled and free of conflicts. The solution array is not
	 * compared.
	 */
	private boolean solved;

	/* digit fonts: plain, conflict, selected, selected conflict and fixed cell */
	private SpriteFrame[] plainSprites, conflictSprites, selectedSprites,
			selectedConflictSprites, fixedSprites;
	private SpriteFrame[] cellBackgrounds;
	/* panel and banner graphics */
	private SpriteFrame[] menuIcons;
	private SpriteFrame titleSprite;
	private SpriteFrame[] menuFrames;
	private TextPager menu;
	private byte[] panelPalette;

	private byte cursorX, cursorY;
	/* for undo: last three changes ( value, x, y ). */
	private byte[] undoValues, undoX, undoY;
	/**
	 * Number of valid undo entries, 0 to 3. Entry undoCount - 1 is the newest.
	 */
	private int undoCount;
	/* how many hints the player may still use */
	private byte hintsLeft = 3;

	public SudokuScreen(BrainGameCanvas game, byte level) {
		/* cache the game and the selected difficulty */
		this.game = game;
		difficulty = level;

		/* set the soft keys */
		game.setSoftKeys(-1, 0);

		/* load the game data */
		initPuzzle();

		game.scene = null;
		setState((byte) 0);
	}

	private void initPuzzle() {
		/* load the game data */
		switch (difficulty) {
		case 0:
			GameDisplay.readBuffer = ResourceLoader.loadBytes(16384);
			break;
		case 1:
			GameDisplay.readBuffer = ResourceLoader.loadBytes(16386);
			break;
		case 2:
			GameDisplay.readBuffer = ResourceLoader.loadBytes(16385);
			break;
		}
		/* randomly extract a puzzle from the data */
		GameDisplay.readPos = 81 * game.randomInRange(0, 29);

		/* prepare the new grids */
		cells = new byte[9][9];
		solution = new byte[9][9];

		/* extract new puzzle */
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 9; x++) {
				solution[x][y] = GameDisplay.nextByte();
				cells[x][y] = 0;
				// Bit 128 in the data marks a given. Givens are copied with the flag so the cell
				// stays fixed; all other cells start empty.
				if ((solution[x][y] & 128) != 0) {
					cells[x][y] = solution[x][y];
				}
			}
		updateSolvedState();
	}

	private void loadImages() {
		/* cell backgrounds for the grid */
		cellBackgrounds = ResourceLoader.loadSprites(16388);
		/* load the images used in the menu */
		menuIcons = ResourceLoader.loadSprites(5123,
				ResourceLoader.loadBytes(5136));
		titleSprite = ResourceLoader.loadSprites(5124,
				ResourceLoader.loadBytes(5136))[0];
		if (game.uiSprites != null) {
			menuFrames = game.uiSprites;
		} else {
			menuFrames = ResourceLoader.loadSprites(4099,
					ResourceLoader.loadBytes(4113));
		}
		panelPalette = ResourceLoader.loadBytes(5136);

		/* load image for game */
		plainSprites = ResourceLoader.loadSprites(16387,
				ResourceLoader.loadBytes(3093));
		conflictSprites = ResourceLoader.loadSprites(16387,
				ResourceLoader.loadBytes(16391));
		selectedSprites = ResourceLoader.loadSprites(16387,
				ResourceLoader.loadBytes(4122));
		selectedConflictSprites = ResourceLoader.loadSprites(16387,
				ResourceLoader.loadBytes(4119));
		fixedSprites = ResourceLoader.loadSprites(16387,
				ResourceLoader.loadBytes(4112));
	}

	public final void update() {
		/* switch to the current game state */
		switch (state) {
		/* show title screen */
		case 0:
			/* do we have a user input? */
			if (BrainGameCanvas.keyFlags != 0) {
				/* check it */
				handleKeys(BrainGameCanvas.keyFlags);
				break;
			}
			break;

		case 4:
			/* do we have a user pressed key? */
			if (BrainGameCanvas.keyFlags != 0) {
				handleKeys(BrainGameCanvas.keyFlags);
				break;
			}
			break;

		case 1:
			undoValues = new byte[3];
			undoX = new byte[3];
			undoY = new byte[3];
			undoCount = 0;
			setState((byte) 2);
			break;

		case 2:
			/* first check user's input */
			if (BrainGameCanvas.keyFlags != 0) {
				/* check it */
				handleKeys(BrainGameCanvas.keyFlags);
				// A new press ends the frame early, so the repeat timer and the solved check wait
				// for the next frame.
				break;
			}

			BrainGameCanvas.heldKeyFlags = FlagHelper.computeFlags(game, (byte) 1);

			if (BrainGameCanvas.heldKeyFlags != 0) {
				/* increase the accumulated time */
				BrainGameCanvas.keyRepeatTimer += BrainGameCanvas.frameTime;

				/* repeat a held key once enough time has passed */
				if (BrainGameCanvas.keyRepeatTimer > 400) {
					/* check it */
					handleKeys(BrainGameCanvas.heldKeyFlags);

					/* clear the timer */
					BrainGameCanvas.keyRepeatTimer = 0;
				}
			} else {
				/* reset the timer if no key pressed */
				BrainGameCanvas.keyRepeatTimer = 0;
			}
			if (solved)
				setState((byte) 4);

			break;

		case 5:
			game.exitCurrent();
			break;
		}
	}

	private void handleKeys(int keys) {

		/* depending on the current state */
		switch (state) {
		/* title */
		case 0:
			/* handle user's navigation */
			if (menu != null)
				menu.scroll(keys);

			/* start the game */
			if ((keys & 0x2050) != 0)
				setState((byte) 1);

			/* exit to menu */
			if ((keys & 0xa0) != 0) {
				setState((byte) 5);
				break;
			}
			break;

		/* play */
		case 2:
			/* move the cursor */
			if ((keys & 0x1) != 0) {
				// Cursor moves wrap around at the grid edges, staying within 0 to 8.
				if (cursorY == 0)
					cursorY = 8;
				else
					cursorY--;
			}
			if ((keys & 0x2) != 0) {
				if (cursorY == 8)
					cursorY = 0;
				else
					cursorY++;
			}
			if ((keys & 0x4) != 0) {
				if (cursorX == 0)
					cursorX = 8;
				else
					cursorX--;
			}
			if ((keys & 0x8) != 0) {
				if (cursorX == 8)
					cursorX = 0;
				else
					cursorX++;
			}
			/* clear cells */
			if ((keys & 0x40000) != 0) {
				clearCell();
			}
			/* use a hint */
			if ((keys & 0x100) != 0) {
				// A refused hint leaves the switch, so other keys in the same mask are skipped
				// this frame. Hints fill only non-given cells whose value differs from the
				// solution.
				if (hintsLeft == 0)
					break;
				if ((cells[cursorX][cursorY] & 128) != 0 || solution[cursorX][cursorY] == cells[cursorX][cursorY])
					break;
				setDigit(solution[cursorX][cursorY]);
				--hintsLeft;
			}
			/* undo */
			if ((keys & 0x80000) != 0) {
				undo();
			}
			if ((keys & 0x200) != 0) {
				setDigit(1);
			}
			if ((keys & 0x400) != 0) {
				setDigit(2);
			}
			if ((keys & 0x800) != 0) {
				setDigit(3);
			}
			if ((keys & 0x1000) != 0) {
				setDigit(4);
			}
			if ((keys & 0x2000) != 0) {
				setDigit(5);
			}
			if ((keys & 0x4000) != 0) {
				setDigit(6);
			}
			if ((keys & 0x8000) != 0) {
				setDigit(7);
			}
			if ((keys & 0x10000) != 0) {
				setDigit(8);
			}
			if ((keys & 0x20000) != 0) {
				setDigit(9);
			}
			if ((keys & 0x1000a0) != 0) {
				game.setState((byte) 45);
				break;
			}
			break;
		/* finish */
		case 4:

			/* handle user's navigation */
			if (menu != null)
				menu.scroll(keys);

			/* leave the game */
			if ((keys & 0x2050) != 0)
				setState((byte) 5);
			break;
		}
	}

	public final void setState(byte state) {
		this.state = state;

		switch (state) {
		/* load the title image and load the title screen */
		case 0:
			loadImages();
			menu = game.createPanel(game.getText(341),
					menuIcons, menuFrames,
					game.screenHeight - game.softKeyHeight - 30);

			game.setSoftKeys(1, 0);

			BrainGameCanvas.inputMode = 0;
			break;

		case 2:
			game.stopSound(0);
			// The grid spans nine cells plus six 1-pixel gaps inside boxes and two 6-pixel gaps
			// between boxes. That makes 18 extra pixels, matching the advance in draw, and the
			// space left over is split evenly on both sides.
			gridLeft = ((game.screenWidth - (9 * cellBackgrounds[1].width)) - 12 - 6) >> 1;
			gridTop = ((game.screenHeight - (9 * cellBackgrounds[1].height)) - 12 - 6) >> 1;
			game.setSoftKeys(-1, 2);
			BrainGameCanvas.inputMode = 6;
			break;

		case 4:
			menu = game.createPanel(game.getText(342),
					menuIcons, menuFrames, 172);
			/* set the soft keys */
			game.setSoftKeys(1, -1);
			BrainGameCanvas.inputMode = 0;
			break;
		}
	}

	public final void draw(Graphics g) {
		/* draw depending on the current state */
		switch (state) {
		/* draw the title screen */
		case 0:
			/* paint the background */
			game.drawBackdrop(g);

			/* draw the menus frame */
			game.drawFrame(g);

			menu.paint(g);
			break;

		/* draw the game play screen */
		case 2:
			int rowTop, colLeft;
			/* white background for the game grid */
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 240, 300);

			int xmax = 0;
			rowTop = gridTop;
			/* walk the grid */
			for (byte y = 0; y < 9; y++) {
				colLeft = gridLeft;
				for (byte x = 0; x < 9; x++) {
					/* Cell background */
					cellBackgrounds[x == cursorX && y == cursorY ? 1 : 0].paint(
							g, colLeft, rowTop, 0);
					if (x == cursorX && y == cursorY) {
						// The selected style wins over fixed and conflict styles. A given in
						// conflict uses the conflict font.
						if ((cells[x][y] & 64) != 0)
							game.setFont(selectedConflictSprites);
						else
							game.setFont(selectedSprites);
					} else
						/* fixed cell */
						if ((cells[x][y] & 128) != 0)
							if ((cells[x][y] & 64) != 0)
								game.setFont(conflictSprites);
							else
								game.setFont(fixedSprites);
						else if ((cells[x][y] & 64) != 0)
							game.setFont(conflictSprites);
						else
							game.setFont(plainSprites);

					/* print cell content - empty if no digit */
					if ((cells[x][y] & 191) != 0)
						game.drawText(g, Integer
								.toString(cells[x][y] & 15),
								colLeft + (cellBackgrounds[0].width >> 1),
								rowTop
										+ ((cellBackgrounds[0].height - game
												.fontHeight()) >> 1), 17);

					colLeft += (x % 3 == 2) ? cellBackgrounds[0].width + 6
							: cellBackgrounds[0].width + 1;
				}
				rowTop += (y % 3 == 2) ? cellBackgrounds[0].height + 6
						: cellBackgrounds[0].height + 1;
			}
			break;

		/* show the end screen */
		case 4:
			/* print the menu background */
			game.drawBackdrop(g);

			/* draw title banner */
			game.drawTopBanner(g, menuIcons, titleSprite, panelPalette, 2);

			menu.paint(g);
			break;
		}
	}

	/**
	 * @param value
	 *            ( 0-9 ) to set into the selected cell
	 */
	private void setDigit(int value) {
		/* ensure we can modify this cell */
		if ((cells[cursorX][cursorY] & 128) != 0)
			return;

		/* add current entry into the undo buffers */
		pushUndo();

		/* modify the cell */
		cells[cursorX][cursorY] = (byte) value;

		/* recompute the conflict on modified row, col and region */
		updateConflicts(cursorX, cursorY);
	}

	/**
	 * Restores the newest saved byte, flags included, then rechecks conflicts around that cell.
	 */
	private void undo() {
		if (undoCount == 0)
			return;
		int index = undoCount - 1;
		cells[undoX[index]][undoY[index]] = undoValues[index];
		updateConflicts(undoX[index], undoY[index]);
		--undoCount;
	}

	private void pushUndo() {
		// Only three changes are kept; when full, the oldest is shifted out.
		if (undoCount == 3) {
			for (int i = 0; i < 2; i++) {
				undoValues[i] = undoValues[i + 1];
				undoX[i] = undoX[i + 1];
				undoY[i] = undoY[i + 1];
			}
			undoCount = 2;
		}
		undoValues[undoCount] = cells[cursorX][cursorY];
		undoX[undoCount] = cursorX;
		undoY[undoCount] = cursorY;
		++undoCount;
	}

	/**
	 * Conflict upkeep after a change at [row][col], where row is the first index. Stale flags in
	 * the changed cell's lines and box are cleared first, then cells sharing its digit are
	 * flagged. The changed cell is flagged only if a match was found.
	 */
	private void updateConflicts(int row, int col) {
		/* clear the conflict flag where the conflict is resolved */
		for (int k = 0; k < 9; k++)
			if ((cells[k][col] & 64) != 0) {
				if (!hasConflict(k, col))
					cells[k][col] &= 191;
			}
		for (int k = 0; k < 9; k++)
			if ((cells[row][k] & 64) != 0) {
				if (!hasConflict(row, k))
					cells[row][k] &= 191;
			}
		int boxX = (row / 3) * 3;
		int boxY = (col / 3) * 3;
		for (int dy = 0; dy < 3; ++dy) {
			for (int dx = 0; dx < 3; ++dx) {
				if ((cells[boxX + dx][boxY + dy] & 64) != 0) {
					if (!hasConflict(boxX + dx, boxY + dy)) {
						cells[boxX + dx][boxY + dy] &= 191;
					}
				}
			}
		}
		/* compute the conflict on selected row, col and region */
		boolean conflict = false;
		for (int k = 0; k < 9; k++) {
			if ((cells[k][col] & 15) == (cells[row][col] & 15)) {
				if (k != row) {
					cells[k][col] |= 64;
					conflict = true;
				}
			}
		}

		for (int k = 0; k < 9; k++) {
			if ((cells[row][k] & 15) == (cells[row][col] & 15)) {
				if (k != col) {
					cells[row][k] |= 64;
					conflict = true;
				}
			}
		}

		boxX = (row / 3) * 3;
		boxY = (col / 3) * 3;
		for (int dy = 0; dy < 3; ++dy) {
			for (int dx = 0; dx < 3; ++dx) {
				if ((cells[boxX + dx][boxY + dy] & 15) == (cells[row][col] & 15)) {
					// The box pass skips cells sharing a line with the changed cell, since the two
					// loops above already covered them.
					if (boxX + dx != row)
						if (boxY + dy != col) {
							cells[boxX + dx][boxY + dy] |= 64;
							conflict = true;
						}
				}
			}
		}
		if (conflict == true)
			cells[row][col] |= 64;
		updateSolvedState();
	}

	/**
	 * True when another cell in the same line or box has the same low four bits.
	 */
	private boolean hasConflict(int row, int col) {
		for (int k = 0; k < 9; k++)
			if ((cells[k][col] & 15) == (cells[row][col] & 15)) {
				if (k != row)
					return true;
			}

		for (int k = 0; k < 9; k++)
			if ((cells[row][k] & 15) == (cells[row][col] & 15)) {
				if (k != col)
					return true;
			}

		int boxX = (row / 3) * 3;
		int boxY = (col / 3) * 3;
		for (int dy = 0; dy < 3; ++dy)
			for (int dx = 0; dx < 3; ++dx)
				if ((cells[boxX + dx][boxY + dy] & 15) == (cells[row][col] & 15)) {
					if (boxX + dx != row)
						if (boxY + dy != col)
							return true;
				}
		return false;
	}

	private boolean clearCell() {
		if ((cells[cursorX][cursorY] & 128) != 0)
			return false;

		// An already empty cell returns without pushing an undo entry.
		if ((cells[cursorX][cursorY] & 15) == 0)
			return false;

		setDigit(0);
		return true;
	}

	private void updateSolvedState() {
		// Counts down once for each cell that holds a value and is not flagged. Givens are counted
		// through their bit 128.
		emptyCount = 81;
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 9; x++) {
				if (cells[x][y] != 0
						&& (cells[x][y] & 64) == 0
				)
					--emptyCount;
			}
		solved = emptyCount == 0;
	}

	public final void release() {
		cellBackgrounds = null;
		plainSprites = null;
		conflictSprites = null;
		selectedSprites = null;
		selectedConflictSprites = null;
		fixedSprites = null;
	}

}
