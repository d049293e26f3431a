/*
 * Runs a grid puzzle of up to twelve animated cells, each of which stands still, steps its frames
 * down or steps them up, and the player must open every cell that moves the way the prompt names.
 * setupRound sets how many cells match and fills the grid, and animateCells steps each cell's
 * frame. handleKey turns a key into a pending cell choice, and update then checks that choice
 * through openSelectedCell. Rounds cycle through state 6 (build), state 8 (pick) and state 7
 * (result), and reaching level 16 leads to state 9.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GridPuzzleScreen extends GameScene {
	private SpriteFrame[] numberSprites;

	private SpriteFrame[] symbolSprites;

	private SpriteFrame[] highlightSprites;

	private SpriteFrame[] cellBackA;

	private SpriteFrame[] cellBackB;

	private SpriteFrame[] boardBack;

	private SpriteFrame[] tileSprites;

	private byte[] cellBackPaletteA;

	private byte[] cellBackPaletteB;

	private byte[] boardPalette;

	private Random rng;

	public static long fullDelay = 6000L;

	public static long shortDelay = 1000L;

	private int level;

	// per cell: [0] animation direction, [1] sprite set, [2] frame, [3] opened flag
	private int[][] cells;

	/**
	 * This is the motion kind the player must find, stored in slot 0 of each cell: 0 still, 1
	 * frames stepping down, 2 frames stepping up.
	 */
	private int targetSymbol;

	private int cellSize;

	private int gridX;

	private int gridY;

	/**
	 * Set to the number of number sprites. Every sprite set wraps its frames at this count.
	 */
	private int frameCount;

	/**
	 * Holds how many cells carry targetSymbol this round. All of them must be opened for a correct
	 * answer.
	 */
	private int matchCount;

	private int cellCount;

	/**
	 * handleKey only records a choice here, and update opens the cell on its next pass.
	 */
	private boolean pendingSelect;

	private int selectedCell;

	private int moveTimer;

	public GridPuzzleScreen(BrainGameCanvas canvas, byte mode) {
		super(canvas, mode);
		rng = new Random();
		level = 0;
		// Always holds twelve cells. In a 9-cell round, cells 0, 10 and 11 are never drawn or
		// selectable.
		cells = new int[12][4];
		pendingSelect = false;
		selectedCell = -1;
		moveTimer = 0;
		title = new StringBuffer("- ").append(
				game.getText(31)).append(" -").append('\n')
				.append(game.getText(290)).toString();
		message = game.getText(63);
		gameName = game.getText(31);

		keyMode = 2;
		computeLayout();
	}

	public final void releaseResources() {
		super.releaseResources();
		numberSprites = null;
		symbolSprites = null;
		highlightSprites = null;
		cellBackA = null;
		tileSprites = null;
		cellBackPaletteA = null;
		boardBack = null;
		boardPalette = null;
		cellBackB = null;
		cellBackPaletteB = null;
	}

	public final void computeLayout() {
		super.computeLayout();
		numberSprites = ResourceLoader
				.loadSprites(2052, ResourceLoader.loadBytes(2086));
		symbolSprites = ResourceLoader
				.loadSprites(2052, ResourceLoader.loadBytes(2087));
		highlightSprites = ResourceLoader
				.loadSprites(2052, ResourceLoader.loadBytes(2088));
		cellBackPaletteA = ResourceLoader.loadBytes(5136);
		cellBackPaletteB = ResourceLoader.loadBytes(3092);
		cellBackA = ResourceLoader.loadSprites(1026, cellBackPaletteA);
		cellBackB = ResourceLoader.loadSprites(1026, cellBackPaletteB);
		tileSprites = ResourceLoader.loadSprites(4099, ResourceLoader
				.loadBytes(4121));
		boardPalette = ResourceLoader.loadBytes(3091);
		boardBack = ResourceLoader.loadSprites(3075, boardPalette);
		bonus = 0;
		scale = 16;
		// Sixteen rounds each get one full delay, giving 96000 with the default fullDelay.
		timeLimit = 16 * (int) fullDelay;
		setState(0);
	}

	/**
	 * At difficulty 0 there is one target up to level 8 and two after that, in nine cells.
	 * Difficulty 2 steps from 1 to 4 targets after levels 8, 12 and 14, and grows to twelve cells
	 * after level 8. Other difficulties use twelve cells with 2, 3 and then 4 targets after levels
	 * 7 and 13.
	 */
	private void setupRound() {
		if (difficulty == 0) {
			if (level > 8) {
				matchCount = 2;
			} else {
				matchCount = 1;
			}
			cellCount = 9;
		} else if (difficulty == 2) {
			if (level > 14) {
				matchCount = 4;
			} else if (level > 12) {
				matchCount = 3;
			} else if (level > 8) {
				matchCount = 2;
			} else {
				matchCount = 1;
			}
			if (level <= 8) {
				cellCount = 9;
			} else {
				cellCount = 12;
			}
		} else {
			if (level > 13) {
				matchCount = 4;
			} else if (level > 7) {
				matchCount = 3;
			} else {
				matchCount = 2;
			}
			cellCount = 12;
		}
		// The first matchCount slots are set to 1 before the shuffle, so exactly matchCount of the
		// cellCount slots are targets.
		int[] slots = new int[cellCount];
		int filled = 0;
		for (int index = 0; index < slots.length; index++) {
			if (filled < matchCount) {
				slots[index] = 1;
				filled++;
			} else {
				slots[index] = 0;
			}
		}
		shuffle(slots, 5);
		// The unsigned shift clears the sign bit, so % 3 yields 0 to 2.
		targetSymbol = (rng.nextInt() >>> 1) % 3;
		int cellIndex = 0;
		int slotIndex = 0;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 3; col++) {
				// A 9-cell round skips cell 0. The slots run out before cells 10 and 11, so the
				// length check sends those cells to the non-target branch.
				if (cellCount == 9 && row == 0 && col == 0) {
					cellIndex++;
				} else {
					if (slots.length > slotIndex && slots[slotIndex] == 1) {
						cells[cellIndex][0] = targetSymbol;
					} else {
						cells[cellIndex][0] = game.randomInRange(0, 2);
						// A non-target cell must differ from the target, so a clash is shifted by
						// one: target 0 becomes 1, target 1 becomes 0 and target 2 becomes 1.
						if (cells[cellIndex][0] == targetSymbol) {
							if (targetSymbol > 0) {
								cells[cellIndex][0]--;
							} else {
								cells[cellIndex][0]++;
							}
						}
					}
					cells[cellIndex][1] = game.randomInRange(0, 2);
					cells[cellIndex][2] = 0;
					cells[cellIndex][3] = 0;
					cellIndex++;
					slotIndex++;
				}
			}
		}
		// The prompt text index falls as the target rises: 107, 106 and 105 for targets 0, 1 and
		// 2.
		showText(game.getText(107 - targetSymbol),
				tileSprites);
	}

	public final void setLayoutMode(int mode) {
		super.setLayoutMode(mode);
		// Cells are the sprite height plus 8. gridX places the middle column at the screen's
		// horizontal center.
		cellSize = numberSprites[0].height + 8;
		gridX = originX + (width >> 1) - cellSize;
		gridY = originY + (height >> 1) - (cellSize >> 1);
		frameCount = numberSprites.length;
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		switch (state) {
		case 0:
		case 1:
		case 2:
			return;
		case 3:
			drawProgress(graphics);
			drawBoard(graphics);
			drawBlinkHint(graphics);
			return;
		case 4:
			return;
		case 7:
			drawBoard(graphics);
			drawAnswerMark(graphics, markX, markY, pendingCount);
			break;
		case 8:
			drawBoard(graphics);
			return;

		case 5:
		case 6:
		default:
			return;
		}
	}

	/**
	 * Clears to white, then draws cells 1 to 9 in reading order across the 3 by 3 grid. A fourth
	 * row holds cells 10, 0 and 11 from left to right.
	 */
	private void drawBoard(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(originX, originY, width, height);
		drawFramed(graphics, boardBack, boardPalette);
		int index = 1;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				drawCell(graphics, index, gridX + col * cellSize,
						gridY + row * cellSize);
				index++;
			}
		}

		if (cellCount == 12) {
			drawCell(graphics, 10, gridX, gridY + 3 * cellSize);
			drawCell(graphics, 0, gridX + cellSize, gridY + 3 * cellSize);
			drawCell(graphics, 11, gridX + (cellSize << 1), gridY + 3
					* cellSize);
		}
	}

	private void drawCell(Graphics graphics, int index, int posX, int posY) {
		int[] cell = cells[index];
		// With four rows, every cell is lifted by half a cell.
		if (cellCount == 12)
			posY -= cellSize >> 1;
		BrainGameCanvas.drawBorderedBox(graphics, cell[3] == 0 ? cellBackA
				: cellBackB,
				cell[3] == 0 ? cellBackPaletteA : cellBackPaletteB, 1, posX
						- (cellSize >> 1) + 1, posY - (cellSize >> 1) + 1,
				cellSize - 2, cellSize - 2);
		// Slot 1 picks the sprite set and slot 2 picks the frame within it.
		switch (cell[1]) {
		case 0:
			numberSprites[cell[2]].paint(graphics, posX, posY, 0);
			break;

		case 1:
			symbolSprites[cell[2]].paint(graphics, posX, posY, 0);
			break;

		case 2:
			highlightSprites[cell[2]].paint(graphics, posX, posY, 0);
			break;
		}
	}

	public final void setState(int newState) {
		super.setState(newState);
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 6:
		default:
			break;

		case 3:
			setLayoutMode(1);
			setupRound();
			break;

		case 5:
			setLayoutMode(2);
			break;

		case 7:
			timeSpent += elapsed;
			playAnswerSound(pendingCount);
			duration = shortDelay;
			resetTimer();
			break;

		case 8:
			duration = fullDelay;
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
			level++;
			setupRound();
			setState(8);
			break;

		case 7:
			animateCells();
			if (elapsed >= duration) {
				setState(6);
				if (level == 16)
					setState(9);
			}
			break;

		case 8:
			animateCells();
			if (complete) {
				pendingCount = 0;
				setState(7);
			}
			// A result of 1 means all targets are found and the round is right, while -1 means a
			// wrong cell and the round is wrong. A result of 0 leaves state 8 for another pick,
			// and the selection is cleared in every case.
			if (pendingSelect) {
				int result;
				if ((result = openSelectedCell()) == 1) {
					bonus++;
					pendingCount = 1;
					setState(7);
				} else if (result == -1) {
					pendingCount = 0;
					setState(7);
				}
				selectedCell = -1;
				pendingSelect = false;
				return;
			}
			break;

		case 12:
			game.exitCurrent();
			break;

		}

	}

	/**
	 * Once moveTimer exceeds 50, every cell advances one frame and the timer returns to zero,
	 * dropping any excess. With frameTime 20, a step comes on every third call (60 > 50). Kind 1
	 * wraps from 0 to frameCount - 1, and kind 2 wraps from the last frame to 0.
	 */
	private void animateCells() {
		moveTimer += BrainGameCanvas.frameTime;
		int index = 0;
		if (moveTimer > 50) {
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 3; col++) {
					int frame = cells[index][2];
					switch (cells[index][0]) {
					case 0:
					default:
						break;

					case 1:
						if (frame > 0) {
							cells[index][2]--;
						} else {
							cells[index][2] = frameCount - 1;
						}
						break;

					case 2:
						if (frame < frameCount - 1) {
							cells[index][2]++;
						} else {
							cells[index][2] = 0;
						}
						break;
					}
					index++;
				}

			}

			moveTimer = 0;
		}
	}

	/**
	 * Marks the chosen cell opened and returns -1 if it is not a target. A wrong pick ends the
	 * round, so within a round every opened cell is a target and counting opened cells counts the
	 * targets found. Picking an opened target again adds nothing and returns 0.
	 */
	private int openSelectedCell() {
		if (cells[selectedCell][3] == 0)
			cells[selectedCell][3] = 1;
		if (cells[selectedCell][0] != targetSymbol)
			return -1;
		int count = 0;
		for (int index = 0; index < 12; index++) {
			if (cells[index][3] == 1)
				count++;
		}

		if (count == matchCount)
			return 1;
		return 0;
	}

	public final void handleKey(int key) {
		super.handleKey(key);
		if (key == 0)
			return;
		int keyIndex;
		if ((keyIndex = GameScene.flagToIndex(key)) == -1) {
			return;
		}
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		default:
			break;

		case 8:
			// Key indexes 3 and 10 are remapped to 27 and 26, so they pick cells 11 and 10. Index
			// 17 picks cell 1 at the top left, and 16 picks cell 0 in the middle of the fourth
			// row.
			if (keyIndex == 3) {
				keyIndex = 27;
			}
			if (keyIndex == 10) {
				keyIndex = 26;
			}
			selectedCell = keyIndex - 16;
			// A 9-cell round rejects cells that are not on the board.
			if (cellCount == 9
					&& (selectedCell == 0 || selectedCell == 10 || selectedCell == 11)) {
				selectedCell = -1;
				break;
			}
			pendingSelect = true;
			break;
		}
	}
}
