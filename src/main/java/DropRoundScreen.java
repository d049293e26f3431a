/*
 * Runs a falling-digit round: thirty digits, some marked as inverted, are stacked above the field
 * and slide down together toward a baseline while the player keys in each one in turn. update
 * drives the states: 5 resets the row, 6 scatters the digits, 8 moves them and judges answers, and
 * 7 plays the result sound and waits stepDuration before going to 9. handleKey only records a
 * pending answer, which the next state-8 update judges, so input and movement meet through the
 * rows table and currentRow. Positions and speeds are fixed point, with fixedPointShift fractional
 * bits.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class DropRoundScreen extends GameScene {
	private SpriteFrame[] evenSprites;
	private SpriteFrame[] activeEvenSprites;
	private SpriteFrame[] oddSprites;
	private SpriteFrame[] activeOddSprites;
	private SpriteFrame[] frameSprites3;
	private SpriteFrame[] headerSprites;
	private SpriteFrame[] selectSprites;

	private byte[] frameBytes;
	private byte[] selectBytes;

	private int playerAnswer;

	private int currentRow = 0;
	public static long stepDuration = 1000L;
	private Random random7 = new Random();
	private boolean answerPending = false;

	/* per row: digit, inverted flag, x, y (fixed point), fall state, vertical speed */
	private int[][] rows = new int[30][6];
	/**
	 * Upward launch speed for a correctly answered digit, in pixels per step on a 320-pixel-high
	 * screen; setState(8) rescales it to fixed point.
	 */
	private int initialSpeed = -20;
	private int horizontalSpeed = 2;
	private int accelerationRate = 5;
	/**
	 * Milliseconds a row takes to travel from just under the header to the baseline; chosen each
	 * frame from difficulty and currentRow.
	 */
	private int moveDuration;

	private int moveStep = 0;
	private int baselineY;
	private int cellSize;
	/**
	 * Six fractional bits: a stored value v means v/64 pixels.
	 */
	private int fixedPointShift = 6;

	public DropRoundScreen(BrainGameCanvas canvas, byte mode) {
		super(canvas, mode);
		title = new StringBuffer("- ").append(game.getText(25)).append(" -").append('\n')
				.append(game.getText(285)).toString();
		message = game.getText(62);
		gameName = game.getText(25);
		keyMode = 1;
		computeLayout();
	}

	public final void computeLayout() {
		super.computeLayout();
		this.evenSprites = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4113));
		this.oddSprites = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4118));
		this.activeEvenSprites = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4122));
		this.activeOddSprites = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4119));
		this.headerSprites = ResourceLoader.loadSprites(4099, ResourceLoader.loadBytes(4121));
		this.frameBytes = ResourceLoader.loadBytes(3091);
		this.frameSprites3 = ResourceLoader.loadSprites(3075, this.frameBytes);
		this.selectBytes = ResourceLoader.loadBytes(3092);
		this.selectSprites = ResourceLoader.loadSprites(5123, this.selectBytes);

		this.currentRow = 0;
		this.bonus = 0;
		this.timeLimit = 10000000;
		this.scale = 30;
		setState(0);
	}

	private void placeDigits() {
		for (int row = 0; row < this.rows.length; ++row) {
			// Shifting out the sign bit keeps the value non-negative, so the remainder is a digit
			// from 0 to 9.
			this.rows[row][0] = random7.nextInt() >>> 1;
			this.rows[row][0] %= 10;

			this.rows[row][1] = random7.nextInt() >>> 1;
			this.rows[row][1] %= 2;

			// The shift binds after the addition, so the whole pixel x, from originX up to width
			// minus cellSize past it, is converted to fixed point.
			this.rows[row][2] = this.originX + (random7.nextInt() >>> 1) % (this.width - this.cellSize) << this.fixedPointShift;

			int prevY = row > 0 ? this.rows[row - 1][3] : this.originY;
			// Each later row sits above the previous one by a random gap of three quarters to one
			// and a half cells; with cellSize 32 the gap is drawn from 24 to 48 pixels, building a
			// staggered stack above the field.
			int offset = row > 0 ? game.randomInRange(this.cellSize - (this.cellSize >> 2), this.cellSize + (this.cellSize >> 1)) : 0;
			offset <<= this.fixedPointShift;
			this.rows[row][3] = prevY - offset;

			this.rows[row][4] = 0;
		}
	}

	private boolean isRightAnswer() {
		int value = this.rows[this.currentRow][0];
		// Inverted rows expect the complement: a shown 3 must be answered with 6.
		if (this.rows[this.currentRow][1] == 1) {
			value = 9 - value;
		}
		return this.playerAnswer == value;
	}

	public final void releaseResources() {
		super.releaseResources();
		this.evenSprites = null;
		this.oddSprites = null;
		this.frameSprites3 = null;
		this.headerSprites = null;
		this.frameBytes = null;
		this.selectSprites = null;
		this.selectBytes = null;
	}

	public final void setLayoutMode(int mode) {
		super.setLayoutMode(mode);
		game.setFont(this.evenSprites);
		// A cell is two font heights square, and baselineY lies one cell above the soft key bar.
		this.cellSize = game.fontHeight() << 1;
		this.cellSize -= 0;
		this.baselineY = game.screenHeight - game.softKeySprites[0].height - this.cellSize;
		this.baselineY += 0;
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		switch (this.state) {
			case 3:
				drawProgress(graphics);
				drawField(graphics);
				drawBlinkHint(graphics);
				break;
			case 7:
				drawField(graphics);
				drawAnswerMark(graphics, this.markX, this.markY, this.pendingCount);
				break;
			case 8:
				drawField(graphics);
				break;
		}
	}

	private void drawField(Graphics graphics) {
		clearScreen(graphics);
		for (int row = 0; row < this.rows.length; ++row) {
			int rowY = this.rows[row][3] >> this.fixedPointShift;
			// In the preview state the stack is shifted down by baselineY minus cellSize, so rows
			// placed upward from originY show above the baseline.
			if (this.state == 3) {
				rowY += this.baselineY - this.cellSize;
			}
			// Rows already flung away, or still at or above the header top, are not drawn.
			if (this.rows[row][4] == 1 || rowY <= this.originY) {
				continue;
			}
			if (this.currentRow == row) {
				if (this.rows[row][1] == 0) {
					game.setFont(this.activeEvenSprites);
				} else {
					game.setFont(this.activeOddSprites);
				}
			} else if (this.rows[row][1] == 0) {
				game.setFont(this.evenSprites);
			} else {
				game.setFont(this.oddSprites);
			}
			String text = new StringBuffer().append(this.rows[row][0]).toString();
			int colX = this.rows[row][2] >> this.fixedPointShift;
			int half = this.cellSize >> 1;
			int offsetY = (this.cellSize >> 1) - (game.fontHeight() >> 1);

			// Only the current row gets the selection box, and only while it is still descending.
			if (this.currentRow == row && this.rows[row][4] == 0) {
				BrainGameCanvas.drawBorderedBox(graphics, this.selectSprites, this.selectBytes, 2, colX, rowY, this.cellSize,
						this.cellSize);
			}
			// Anchor 17 is horizontal centre plus top, so the digit sits centred in its cell.
			game.drawText(graphics, text, colX + half, rowY + offsetY, 17);
		}
		game.setFont(this.headerSprites);
		// Header strip one and a half font heights tall with the bonus count; drawn after the rows
		// so it covers rows sliding in from above.
		BrainGameCanvas.drawBorderedBox(graphics, this.frameSprites3, this.frameBytes, 3, this.originX, this.originY, this.width,
				game.fontHeight() + (game.fontHeight() >> 1));
		game.drawText(graphics, new StringBuffer()
						.append(game.getText(275)).append(" ")
						.append(this.bonus).toString(), game.screenWidth >> 1, this.originY + (game.fontHeight() >> 3) + 1, 17);
		graphics.setColor(0);
		// Three-pixel black bar marking the baseline that ends the round when a row reaches it.
		graphics.fillRect(this.originX, this.baselineY, this.width, 3);
	}

	public final void setState(int state) {
		super.setState(state);
		switch (this.state) {
			case 3:
				setLayoutMode(3);
				placeDigits();
				break;
			case 5:
				this.currentRow = 0;
				setLayoutMode(2);
				break;
			case 7:
				// The result time is recorded before resetTimer; update then waits stepDuration in
				// this state.
				this.timeSpent = this.elapsed;
				playAnswerSound(this.pendingCount);
				this.duration = DropRoundScreen.stepDuration;
				resetTimer();
				break;
			case 8:
				setLayoutMode(3);
				// Converts to fixed point and scales to the screen relative to 240 by 320: on a
				// 320-high screen initialSpeed becomes -20 * 64 = -1280, that is 20 pixels up per
				// step.
				this.initialSpeed = (this.initialSpeed << this.fixedPointShift) * game.screenHeight / 320;
				this.horizontalSpeed = (this.horizontalSpeed << this.fixedPointShift) * game.screenWidth / 240;
				this.accelerationRate = (this.accelerationRate << this.fixedPointShift) * game.screenHeight / 320;
				resetTimer();
				break;
		}
	}

	private boolean allCleared() {
		for (int row = 0; row < this.rows.length; ++row) {
			// A row still descending (0) or in flight (2) keeps the round going.
			if (this.rows[row][4] != 1) {
				return false;
			}
		}
		return true;
	}

	public final void update() {
		super.update();
		handleKey(BrainGameCanvas.keyFlags);
		switch (this.state) {
			case 5:
				setState(6);
				break;
			case 6:
				placeDigits();
				setState(8);
				break;
			case 7:
				if (this.elapsed >= this.duration) {
					setState(9);
				}
				break;
			case 8:
				// Later rows fall faster: difficulty 0 steps 9000, 4500, 3000 ms; difficulty 2
				// adds a 2250 ms tier past row 21; any other level runs 4500, 3000, 2250 ms.
				if (this.difficulty == 0) {
					if (this.currentRow > 20) {
						this.moveDuration = 3000;
					} else if (this.currentRow <= 8) {
						this.moveDuration = 9000;
					} else {
						this.moveDuration = 4500;
					}
				} else if (this.difficulty == 2) {
					if (this.currentRow > 21) {
						this.moveDuration = 2250;
					} else if (this.currentRow > 14) {
						this.moveDuration = 3000;
					} else if (this.currentRow <= 7) {
						this.moveDuration = 9000;
					} else {
						this.moveDuration = 4500;
					}
				} else if (this.currentRow > 20) {
					this.moveDuration = 2250;
				} else if (this.currentRow > 8) {
					this.moveDuration = 3000;
				} else {
					this.moveDuration = 4500;
				}

				// Fixed-point distance divided by the frames in moveDuration: with baselineY 260,
				// originY 20 and cellSize 30 the distance is 210 px, or 13440, and 9000 ms at a 50
				// ms frame is 180 frames, giving 74, about 1.16 px per frame.
				this.moveStep = ((this.baselineY << this.fixedPointShift) - (this.originY + this.cellSize << this.fixedPointShift))
						/ ((this.moveDuration << this.fixedPointShift) / (BrainGameCanvas.frameTime << this.fixedPointShift));
				for (int row = 0; row < this.rows.length; ++row) {
					if (this.rows[row][4] == 0) {
						this.rows[row][3] += this.moveStep;
						// A descending row whose top comes within one cell of the baseline ends
						// the round with pendingCount 0.
						if (this.rows[row][3] >> this.fixedPointShift >= this.baselineY - this.cellSize) {
							this.pendingCount = 0;
							setState(7);
						}
					}
					if (this.rows[row][4] == 2) {
						// Flung rows follow a ballistic path; frameTime/40 scales speed and
						// gravity to a 40 ms frame, and a row below the field is marked gone (1).
						this.rows[row][2] += this.horizontalSpeed * BrainGameCanvas.frameTime / 40;
						this.rows[row][3] += this.rows[row][5];
						this.rows[row][5] += this.accelerationRate * BrainGameCanvas.frameTime / 40;
						if (this.rows[row][3] >> this.fixedPointShift > this.originY + this.height) {
							this.rows[row][4] = 1;
						}
					}
				}

				// The answer is judged after movement, against the row currently selected.
				if (this.answerPending) {
					if (!isRightAnswer()) {
						this.pendingCount = 0;
						setState(7);
					} else {
						this.rows[this.currentRow][4] = 2;
						this.rows[this.currentRow][5] = this.initialSpeed;
						++this.bonus;
					}
					// currentRow stops at 29, the last index, so it stays inside the table.
					if (this.currentRow != 29) {
						++this.currentRow;
					}
					this.answerPending = false;
				}

				// All rows gone means all thirty were answered, ending the round with pendingCount
				// 1.
				if (allCleared()) {
					this.pendingCount = 1;
					setState(7);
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
		int index;
		if ((index = GameScene.flagToIndex(key)) == -1) {
			return;
		}
		switch (this.state) {
			case 8:
				// flagToIndex results from 16 upward are taken as digits from 0 up; the answer
				// waits in answerPending for the next update.
				this.playerAnswer = index - 16;
				this.answerPending = true;
				break;
		}
	}
}
