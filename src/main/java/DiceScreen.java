/*
 * Runs a dice puzzle in which each round shows one to three dice and the player keys in the sum of
 * their hidden opposite faces, one digit at a time. computeLayout loads the graphics and resets
 * the counters. setState reacts to each state change by rolling dice or arming timers. update
 * drives the round loop through state 6 (new roll), then state 8 (awaiting an answer), then state
 * 7 (showing the result mark), and handleKey scores input only in state 8. Once level reaches 12
 * after a result, the scene moves to state 9.
 */
import javax.microedition.lcdui.Graphics;

public final class DiceScreen extends GameScene {
	private SpriteFrame[] backgroundSprites;

	private SpriteFrame[] faceSprites;

	private SpriteFrame[] pipSprites;

	private SpriteFrame[] dieSprites;

	private byte[] diePalette;

	private byte[] faceBackPalette;

	private int dieSize;

	/**
	 * Holds up to three die faces. computeLayout creates it with three slots, which matches the
	 * largest dieCount.
	 */
	private int[] rolledValues;

	/**
	 * This is the correct answer, the sum of the hidden faces. At 10 or more the answer needs two
	 * keys.
	 */
	private int total;

	/**
	 * Holds the tens digit typed for a two-digit total, and secondGuess holds the last or only
	 * digit. A value of -1 means nothing has been entered, and drawBoard then leaves that box
	 * empty.
	 */
	private int firstGuess;

	private int secondGuess;

	/**
	 * Counts the rounds played and drives both dieCount and the range of face values.
	 */
	private int level;

	private int dieCount;

	public static long fullDelay = 6000L;

	public static long shortDelay = 1000L;

	public DiceScreen(BrainGameCanvas canvas, byte mode) {
		super(canvas, mode);
		level = 0;
		dieCount = 1;
		title = new StringBuffer("- ").append(
				game.getText(30)).append(" -").append('\n')
				.append(game.getText(288))
				.toString();
		message = game.getText(56);
		gameName = game.getText(30);
		keyMode = 1;
		computeLayout();
	}

	/**
	 * Picks the die count from difficulty and level. At difficulty 0, levels 1 to 3 use one die, 4
	 * to 9 use two and 10 and up use three. Difficulty 2 switches at levels 3 and 8. Any other
	 * difficulty starts with two dice and adds a third above level 6.
	 */
	private void rollDice() {
		if (difficulty == 0) {
			if (level > 9) {
				dieCount = 3;
			} else if (level <= 3) {
				dieCount = 1;
			} else {
				dieCount = 2;
			}
		} else if (difficulty == 2) {
			if (level > 7) {
				dieCount = 3;
			} else {
				if (level <= 2) {
					dieCount = 1;
				} else {
					dieCount = 2;
				}
			}
		} else if (level > 6) {
			dieCount = 3;
		} else {
			dieCount = 2;
		}
		// total must restart at zero because rollDice runs once per round. For example, faces 1,
		// 2, 1 add 6 + 5 + 6 = 17, a two-digit answer, while faces 2 and 5 give 5 + 2 = 7.
		total = 0;
		int index = 0;

		while (index < dieCount) {
			// Rerolls until this die differs from the one before it. Only neighbours are compared,
			// so the first and third dice may still match.
			while (true) {
				// Above level 9 faces come from randomInRange(1, 3), levels 7 to 9 use (1, 6), and
				// lower levels use (3, 6).
				if (level > 9) {
					rolledValues[index] = game.randomInRange(1, 3);
				} else if (level > 6) {
					rolledValues[index] = game.randomInRange(1, 6);
				} else {
					rolledValues[index] = game.randomInRange(3, 6);
				}
				if (index == 0
						|| rolledValues[index] != rolledValues[index - 1])
					break;
			}
			// the answer sums the hidden opposite faces
			total += 7 - rolledValues[index];
			index++;
		}
	}

	/**
	 * Drops the graphics and dice arrays. computeLayout must run again before this scene paints.
	 */
	public final void releaseResources() {
		super.releaseResources();
		pipSprites = null;
		rolledValues = null;
		faceSprites = null;
		faceBackPalette = null;
		diePalette = null;
		dieSprites = null;
	}

	/**
	 * Sizes each die from the fourth entry of the pip animation's bounds plus the width of the
	 * second pip sprite. timeLimit is twelve full delays, 72000 with the default fullDelay.
	 */
	public final void computeLayout() {
		super.computeLayout();
		backgroundSprites = ResourceLoader.loadSprites(9216);
		faceBackPalette = ResourceLoader.loadBytes(3092);
		faceSprites = ResourceLoader.loadSprites(5123, faceBackPalette);
		pipSprites = ResourceLoader.loadSprites(2060);
		diePalette = ResourceLoader.loadBytes(3085);
		dieSprites = ResourceLoader.loadSprites(5123, diePalette);
		game.loadAnimation(1024);
		rolledValues = (new int[] { -1, -1, -1 });
		int[] metrics = new int[4];
		game.getAnimationBounds(pipSprites, 1024, 1, 0,
				metrics);
		dieSize = metrics[3] + pipSprites[1].width;
		firstGuess = -1;
		secondGuess = -1;
		level = 0;
		bonus = 0;
		scale = 12;
		timeLimit = 12 * (int) fullDelay;
		setState(0);
	}

	public final void setLayoutMode(int mode) {
		super.setLayoutMode(mode);
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		switch (state) {
		case 3:
			drawProgress(graphics);
			drawBoard(graphics);
			drawBlinkHint(graphics);
			return;

		case 7:
			drawBoard(graphics);
			drawAnswerMark(graphics, markX, markY, pendingCount);
			break;
		case 8:
			drawBoard(graphics);
			return;
		default:
			return;
		}

	}

	private void drawBoard(Graphics graphics) {
		// Spacing is half a die plus 2, leaving a 4-pixel gap between two dice. Three dice form a
		// triangle, with two above the center and one below it.
		int spacing = (dieSize >> 1) + 2;
		int centerX = originX + (width >> 1);
		int centerY = originY + (height >> 1) + 0;
		switch (dieCount) {
		case 1:
			drawDie(graphics, centerX, centerY, rolledValues[0]);
			break;

		case 2:
			drawDie(graphics, centerX - spacing, centerY, rolledValues[0]);
			drawDie(graphics, centerX + spacing, centerY, rolledValues[1]);
			break;

		case 3:
			drawDie(graphics, centerX - spacing, centerY - spacing,
					rolledValues[0]);
			drawDie(graphics, centerX + spacing, centerY - spacing,
					rolledValues[1]);
			drawDie(graphics, centerX, centerY + spacing, rolledValues[2]);
			break;
		}
		game.setFont(backgroundSprites);
		int labelX = originX + (width >> 1);
		int labelY = originY + height - 44;
		// The answer boxes are 44 square, and this offset centers a line of text vertically inside
		// one.
		int textOffset = 22 - (game.fontHeight() >> 1);
		// Two boxes sit 2 pixels apart around labelX, with the tens digit in the left box and the
		// last digit in the right. Each digit is centered by subtracting half its string width
		// from its box's middle.
		if (total >= 10) {
			BrainGameCanvas.drawBorderedBox(graphics, faceSprites,
					faceBackPalette, 2, labelX - 44 - 1, labelY, 44, 44);
			BrainGameCanvas.drawBorderedBox(graphics, faceSprites,
					faceBackPalette, 2, labelX + 1, labelY, 44, 44);
			if (secondGuess != -1) {
				game.drawText(
						graphics,
						(new StringBuffer()).append(secondGuess).toString(),
						labelX
								- (game.stringWidth(
										(new StringBuffer()).append(secondGuess)
												.toString()) >> 1) + 22 + 1,
						labelY + textOffset, 20);
			}
			if (firstGuess != -1) {
				game.drawText(
						graphics,
						(new StringBuffer()).append(firstGuess).toString(),
						labelX
								- (game.stringWidth(
										(new StringBuffer()).append(firstGuess)
												.toString()) >> 1) - 22 - 1,
						labelY + textOffset, 20);
			}
		} else {
			// With a one-digit total a single centered box shows secondGuess.
			BrainGameCanvas.drawBorderedBox(graphics, faceSprites,
					faceBackPalette, 2, labelX - 22, labelY, 44, 44);
			if (secondGuess != -1)
				game.drawText(graphics, (new StringBuffer()).append(
						secondGuess).toString(), labelX
						- (game.stringWidth((new StringBuffer()).append(
								secondGuess).toString()) >> 1), labelY
						+ textOffset, 20);
		}
	}

	/**
	 * Centers a die box on posX, posY and draws pip frame value - 1, so face 1 uses frame 0.
	 */
	private void drawDie(Graphics graphics, int posX, int posY, int value) {

		BrainGameCanvas.drawBorderedBox(graphics, dieSprites, diePalette, 2, posX
				- (dieSize >> 1), posY - (dieSize >> 1), dieSize, dieSize);
		game.drawSprites(graphics, pipSprites, 1024, value - 1, posX,
				posY, 0);
	}

	/**
	 * State 3 rolls a preview at a random level from 3 to 12, then resets level to 0 so scored
	 * rounds count from the start. State 7 adds the elapsed time, plays the sound chosen by
	 * pendingCount (1 for right, 0 for wrong) and holds for shortDelay. State 8 grants fullDelay
	 * to answer.
	 */
	public final void setState(int newState) {
		super.setState(newState);
		switch (state) {
		case 3:
			setLayoutMode(1);
			level = game.randomInRange(3, 12);
			rollDice();
			level = 0;
			break;

		case 5:
			setLayoutMode(2);
			break;

		case 6:
			firstGuess = -1;
			secondGuess = -1;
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
			rollDice();
			setState(8);
			break;

		case 7:
			if (elapsed >= duration) {
				setState(6);
				// setState(6) clears the guesses first. If the round just shown was the twelfth,
				// state 9 replaces state 6 before the next update would roll again.
				if (level == 12)
					setState(9);
			}
			break;

		case 8:
			if (complete) {
				// When complete is set while waiting for an answer, the round is scored wrong.
				pendingCount = 0;
				setState(7);
			}
			break;
		case 12:
			game.exitCurrent();
			break;
		}

	}

	/**
	 * The key index minus 16 is taken as the typed digit.
	 */
	public final void handleKey(int key) {
		super.handleKey(key);
		if (key == 0) {
			return;
		}
		int keyIndex;
		if ((keyIndex = GameScene.flagToIndex(key)) == -1) {
			return;
		}
		switch (state) {
		case 8:
			if (total >= 10) {
				// The first key is checked against the tens digit at once. With total 17, a key
				// giving 2 ends the round wrong without a second key, while a key giving 1 waits
				// and the second key is scored as 1 * 10 + digit.
				if (firstGuess == -1) {
					firstGuess = keyIndex - 16;
					if (firstGuess != total / 10) {
						pendingCount = 0;
						setState(7);
					}
					return;
				}
				if (keyIndex - 16 + firstGuess * 10 == total) {
					bonus++;
					pendingCount = 1;
					secondGuess = keyIndex - 16;
					setState(7);
				} else {
					pendingCount = 0;
					secondGuess = keyIndex - 16;
					setState(7);
				}
			} else if (keyIndex - 16 == total) {
				bonus++;
				pendingCount = 1;
				secondGuess = keyIndex - 16;
				setState(7);
			} else {
				pendingCount = 0;
				secondGuess = keyIndex - 16;
				setState(7);
			}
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

		}
	}

}
