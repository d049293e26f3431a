import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// Mini-games 300-305 played through the screens BrainGameCanvas.createView makes, with right answers,
// wrong answers and a timeout; then the rules of their tables 6144 and 6146.
public class GamesOneTest {

	private static final int FRAME = 50;
	private Phone phone;
	private BrainGameCanvas game;
	private GameScene view;
	// time spent answering (frames begun in state 8) and playing (frames from the start to the end)
	private int answerTime;
	private int playTime;
	private int right;

	// boots past the splash, loads the records and the title (states 5-8), a profile (43) and the main menu (9)
	// as the menus do, then starts the game as practice (state 11 makes the view in mode 3) and plays up to its first answer
	private void start(int id, int level) {
		phone = new Phone();
		game = phone.start();
		phone.frames(100, 40);
		game.setState((byte) 5);
		for (int i = 0; BrainGameCanvas.currentState != 8; i++) {
			assertTrue(i < 200);
			phone.frame(40, new int[0]);
		}
		game.nameInput = new MultiTapField(game, 8, 0, "");
		game.nameInput.text = "Tester";
		game.setState((byte) 43);
		phone.frame(40, new int[0]);
		game.setState((byte) 9);
		game.finished = false;
		game.puzzleLevel = level;
		BrainGameCanvas.currentGameId = id;
		game.setState((byte) 11);
		view = game.activeView;
		assertEquals(1, view.state);
		step(-5);
		step(-5);
		assertEquals(3, view.state);
		step(-5);
		waitFor(8);
	}

	private void step(int key) {
		if (view.state == 8)
			answerTime += FRAME;
		if (view.state >= 5 && view.state != 9 && view.state != 10)
			playTime += FRAME;
		phone.frame(FRAME, key == 0 ? new int[0] : new int[] {key});
	}

	private void waitFor(int state) {
		for (int t = 0; view.state != state; t += FRAME) {
			assertTrue("stuck in state " + view.state, t < 120000);
			step(0);
		}
	}

	// the mark, then the next answer or the score
	private void next() {
		assertEquals(7, view.state);
		while (view.state == 7)
			step(0);
		if (view.state != 9 && view.state != 10)
			waitFor(8);
	}

	private void key(int key, boolean isRight) {
		step(key);
		assertEquals(7, view.state);
		assertEquals(isRight ? 1 : 0, view.pendingCount);
		if (isRight)
			right++;
		next();
	}

	// a one- or two-digit answer, tens first
	private void answer(int value, boolean isRight) {
		if (value >= 10) {
			step(digit(value / 10));
			assertEquals(8, view.state);
		}
		key(digit(value % 10), isRight);
	}

	private void timeout() {
		waitFor(7);
		assertEquals(0, view.pendingCount);
		next();
	}

	private boolean playing() {
		return view.state == 8;
	}

	// bonus counts the right answers, timeSpent the given time, and the score is made of them
	private void checkScore(int spent) {
		waitFor(10);
		assertEquals(right, view.bonus);
		assertEquals(spent, view.timeSpent);
		int timeLeft = Math.max(0, view.timeLimit - view.timeSpent);
		int score = (100 * right * 10 / view.scale + 9) / 10
				+ (66 * (timeLeft / 100) * right * 10 / (view.timeLimit / 100) / view.scale + 9) / 10
				+ (view.stats[5] * right * 10 / view.scale + 9) / 10;
		assertEquals(score, view.score);
		assertTrue(right > 0 && score > 0);
	}

	private Object get(String name) {
		try {
			Field f = view.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(view);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private int getInt(String name) {
		return ((Integer) get(name)).intValue();
	}

	private static int digit(int d) {
		return '0' + d;
	}

	// 30 cards of "number + 3" in 90 s: a few answered, then the time runs out
	@Test
	public void plusThree300() {
		start(300, 2);
		for (int card = 0; card < 8; card++) {
			int target = getInt("targetSum");
			if (card % 3 == 1)
				key(digit((target / 10 + 1) % 10), false);
			else
				answer(target, true);
		}
		timeout();
		checkScore(playTime);
		assertTrue(view.timeSpent >= 90000);
	}

	// keys type the digit the picture shows on them; * and # do nothing
	@Test
	public void shuffledKeypad301() {
		start(301, 1);
		for (int round = 0; playing(); round++) {
			int[] shown = (int[]) get("cellValues");
			int target = getInt("answer");
			int[] key = new int[10];
			for (int k = 0; k < 10; k++)
				key[shown[k]] = digit(k);
			step('*');
			step('#');
			assertEquals(8, view.state);
			if (round == 1)
				timeout();
			else if (round % 3 == 2)
				key(key[target >= 10 ? (target / 10 + 1) % 10 : (target + 1) % 10], false);
			else {
				if (target >= 10)
					step(key[target / 10]);
				key(key[target % 10], true);
			}
		}
		checkScore(answerTime);
	}

	// 25 pairs: 4 when the left side is bigger, 6 when the right one is
	@Test
	public void biggerSide302() {
		start(302, 0);
		SequenceScreen screen = (SequenceScreen) view;
		for (int pair = 0; playing(); pair++) {
			boolean left = screen.expectedChoice == '>';
			key(digit(left == (pair % 4 != 3) ? 4 : 6), pair % 4 != 3);
		}
		assertEquals(25, right + 6);
		checkScore(playTime);
	}

	// the digit, or 9 minus it in the other colour; a wrong key ends the game
	@Test
	public void fallingNumbers303() {
		start(303, 1);
		int[][] rows = (int[][]) get("rows");
		for (int n = 0; n < 6; n++) {
			int row = getInt("currentRow");
			int value = rows[row][1] == 1 ? 9 - rows[row][0] : rows[row][0];
			step(digit(n == 5 ? (value + 1) % 10 : value));
			if (n < 5) {
				assertEquals(8, view.state);
				right++;
			}
		}
		assertEquals(7, view.state);
		assertEquals(0, view.pendingCount);
		checkScore(answerTime);
	}

	// every word of the asked group; * and # choose no square
	@Test
	public void wordGroups304() {
		start(304, 2);
		for (int round = 0; playing(); round++) {
			int[][] grid = (int[][]) get("cellGrid");
			int group = getInt("correctAnswer");
			step('*');
			step('#');
			assertEquals(8, view.state);
			if (round == 1) {
				timeout();
				continue;
			}
			int other = -1;
			int last = -1;
			for (int i = 0; i < 9; i++) {
				if (grid[i][0] != group) {
					other = i;
					continue;
				}
				if (last >= 0)
					step(digit(last + 1));
				last = i;
			}
			if (round % 3 == 2)
				key(digit(other + 1), false);
			else
				key(digit(last + 1), true);
		}
		checkScore(answerTime);
	}

	// how many end in the box the arrow points to (by colour on the hard level)
	@Test
	public void boxCount305() {
		start(305, 1);
		for (int round = 0; playing(); round++) {
			int target = getInt("target");
			if (round == 1)
				timeout();
			else
				key(digit(round % 3 == 2 ? target + 1 : target), round % 3 != 2);
		}
		checkScore(answerTime);
	}

	// 120 questions, 60 easy then 60 hard, every answer a whole number 0..99
	@Test
	public void keypadQuestionsInRange() {
		game = new Phone().start();
		int[] table = (int[]) game.loadSpriteSet(6144, 0, 1, 0);
		assertEquals(360, table.length);
		for (int i = 0; i < table.length; i += 3) {
			int left = table[i], op = table[i + 1], right = table[i + 2];
			int value = op == 0 ? left + right : op == 1 ? left - right : op == 2 ? left * right : left / right;
			assertTrue(op >= 0 && op <= 3);
			assertTrue(op != 3 || right != 0 && left % right == 0);
			assertTrue(value >= 0 && value <= 99);
		}
	}

	// at least 125 pairs of 6 values, 255 only where a side is a lone number, the sides never equal
	@Test
	public void pairsNeverEqual() {
		game = new Phone().start();
		int[][] table = (int[][]) game.loadSpriteSet(6146, 0, 0, 0);
		assertTrue(table.length >= 125);
		for (int i = 0; i < table.length; i++) {
			int[] p = table[i];
			assertEquals(6, p.length);
			assertTrue(p[0] == 255 == (p[1] == 255) && p[2] != 255);
			assertTrue(p[4] == 255 == (p[5] == 255) && p[3] != 255);
			assertTrue(i + ": equal sides", side(p[0], p[1], p[2]) != side(p[3], p[4], p[5]));
		}
	}

	private static int side(int a, int op, int b) {
		if (op == 255)
			return a == 255 ? b : a;
		assertTrue(op <= 3 && (op != 3 || b != 0 && a % b == 0));
		return op == 0 ? a + b : op == 1 ? a - b : op == 2 ? a * b : a / b;
	}
}
