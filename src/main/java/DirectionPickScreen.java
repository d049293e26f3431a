/*
 * Runs a twelve-round arrow quiz. State 6 advances round and calls setupRound to draw a new
 * direction and maybe a red arrow. State 8 waits for a digit key or for complete, and state 7
 * shows the mark for shortDelay before going back to 6, or on to 9 once round reaches 12.
 * handleKey checks the digit against answerKey, counts a right answer in bonus and sets
 * pendingCount to 1 or 0 for the feedback. drawArrow builds one upward arrow and rotates it by
 * direction, coloured by reversed.
 */
import javax.microedition.lcdui.Graphics;

// An arrow points up, right, down or left: press 2, 6, 8 or 4 for its direction, or for the
// opposite one when the arrow is red (from a round that depends on the level).
public final class DirectionPickScreen extends GameScene {
	private SpriteFrame[] boxSprites;

	private byte[] boxPalette;

	private SpriteFrame[] promptFont;

	private SpriteFrame[] promptSprites;

	private byte[] promptPalette;

	private int boxSize;

	private int round;

	// 0 up, 1 right, 2 down, 3 left
	int direction;

	boolean reversed;

	// the key of each direction
	static final int[] keys = { 2, 6, 8, 4 };

	public static long fullDelay = 6000L;

	public static long shortDelay = 1000L;

	public DirectionPickScreen(BrainGameCanvas canvas, byte mode) {
		super(canvas, mode);
		title = new StringBuffer("- ").append(
				game.getText(29)).append(" -").append('\n')
				.append(game.getText(279))
				.toString();
		message = game.getText(58);
		gameName = game.getText(29);
		keyMode = 1;
		computeLayout();
	}

	private void setupRound() {
		// red arrows from round 7 (easy), 5 (normal) or 3 (hard)
		int firstReversed = difficulty == 0 ? 7 : (difficulty == 2 ? 5 : 3);
		// Directions are redrawn until one differs from the last, so no two arrows in a row point
		// the same way; direction starts at 0, so the very first draw is never up.
		int previous = direction;
		while ((direction = game.randomInRange(0, 3)) == previous) {
		}
		// Before the threshold round reversed is always false; from it on, each arrow is red on a
		// coin flip.
		reversed = round >= firstReversed && game.randomInRange(0, 1) == 1;
	}

	// the key that answers an arrow
	static int answerKey(int direction, boolean reversed) {
		// A red arrow asks for the opposite direction, two steps round: right (1) reversed gives
		// (1 + 2) % 4 = 3, and keys[3] = 4, the left key.
		return keys[reversed ? (direction + 2) % 4 : direction];
	}

	public final void releaseResources() {
		super.releaseResources();
		boxSprites = null;
		boxPalette = null;
		promptFont = null;
		promptSprites = null;
		promptPalette = null;
	}

	public final void computeLayout() {
		super.computeLayout();
		boxPalette = ResourceLoader.loadBytes(3085);
		boxSprites = ResourceLoader.loadSprites(5123, boxPalette);
		promptFont = ResourceLoader.loadSprites(4099,
				ResourceLoader.loadBytes(4121));
		promptPalette = ResourceLoader.loadBytes(3091);
		promptSprites = ResourceLoader.loadSprites(3075, promptPalette);
		round = 0;
		bonus = 0;
		scale = 12;
		// scale and timeLimit follow the twelve rounds: 12 * 6000 = 72000 ms.
		timeLimit = 12 * (int) fullDelay;
		setState(0);
	}

	public final void setLayoutMode(int mode) {
		super.setLayoutMode(mode);
		boxSize = width >> 1;
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		switch (state) {
		case 3:
			drawProgress(graphics);
			drawArrow(graphics);
			drawBlinkHint(graphics);
			return;

		case 7:
			drawArrow(graphics);
			drawAnswerMark(graphics, markX, markY, pendingCount);
			break;
		case 8:
			drawArrow(graphics);
			return;
		default:
			return;
		}
	}

	private void drawArrow(Graphics graphics) {
		drawFramed(graphics, promptSprites, promptPalette);
		int centerX = originX + (width >> 1);
		int centerY = originY + (height >> 1) + 12;
		BrainGameCanvas.drawBorderedBox(graphics, boxSprites, boxPalette, 2,
				centerX - (boxSize >> 1), centerY - (boxSize >> 1), boxSize,
				boxSize);
		// an upward arrow: tip, the two head corners, two corners of the shaft;
		// turned a quarter clockwise per direction step
		int size = boxSize * 3 >> 3;
		int[] p = { 0, -size, -size * 2 / 3, 0, size * 2 / 3, 0, -size / 4, 0,
				size / 4, size };
		// Each quarter turn maps (x, y) to (-y, x), which is clockwise on a y-down screen: the tip
		// (0, -size) becomes (size, 0) after one turn and points right. With boxSize 120, size is
		// 45.
		for (int i = 0; i < p.length; i += 2) {
			for (int turn = 0; turn < direction; turn++) {
				int x = p[i];
				p[i] = -p[i + 1];
				p[i + 1] = x;
			}
		}
		graphics.setColor(reversed ? 0xE00000 : 0x000000);
		graphics.fillTriangle(centerX + p[0], centerY + p[1], centerX + p[2],
				centerY + p[3], centerX + p[4], centerY + p[5]);
		// After a turn the two shaft corners may be in either order, so min and abs rebuild a
		// proper rectangle.
		graphics.fillRect(centerX + Math.min(p[6], p[8]),
				centerY + Math.min(p[7], p[9]), Math.abs(p[8] - p[6]),
				Math.abs(p[9] - p[7]));
	}

	public final void setState(int newState) {
		super.setState(newState);
		switch (state) {
		case 3:
			setLayoutMode(1);
			showText(game.getText(271), promptFont);
			// The preview arrow gets a random round from 0 to 12, so it can come out red; round is
			// then set back to 0 so the real rounds start from the beginning.
			round = game.randomInRange(0, 12);
			setupRound();
			round = 0;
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
			// round counts the arrows asked; it is already 1 when the first one is shown.
			round++;
			setupRound();
			setState(8);
			break;

		case 7:
			if (elapsed >= duration) {
				setState(6);
				// When the twelfth answer has just been marked, state 6 is replaced at once by
				// state 9, which ends the game.
				if (round == 12)
					setState(9);
			}
			break;

		case 8:
			// complete with no answer key counts as a miss.
			if (complete) {
				pendingCount = 0;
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
		int keyIndex;
		if ((keyIndex = GameScene.flagToIndex(key)) == -1) {
			return;
		}
		switch (state) {
		case 8:
			// only the four direction keys answer
			int digit = keyIndex - 16;
			if (digit != 2 && digit != 4 && digit != 6 && digit != 8) {
				return;
			}
			// A wrong direction key still ends the round, as a miss.
			if (digit == answerKey(direction, reversed)) {
				bonus++;
				pendingCount = 1;
			} else {
				pendingCount = 0;
			}
			setState(7);
			break;
		}
	}
}
