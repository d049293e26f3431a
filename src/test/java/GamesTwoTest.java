import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// Mini-games 306, 308, 309, 310, 311 and 313 played through the screens BrainGameCanvas.createView makes,
// with right answers, wrong answers and a timeout; then the rules the notes name as faults.
public class GamesTwoTest {

	private static final int FRAME = 50;
	private Phone phone;
	private BrainGameCanvas game;
	private GameScene view;
	// the state in which the screen waits for the answer, and the time it spent there
	private int answerState = 8;
	private int answerTime;
	private int right;

	// boots past the splash, loads the records and the title (states 5-8), a profile (43) and the menu
	// sprites (19) as the profile menus do, then starts the game as practice (state 11 makes the view in
	// mode 3) and plays up to its first answer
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
		game.setState((byte) 19);
		game.puzzleLevel = level;
		BrainGameCanvas.currentGameId = id;
		game.setState((byte) 11);
		view = game.activeView;
		assertEquals(1, view.state);
		step(-5);
		step(-5);
		assertEquals(3, view.state);
		step(-5);
		waitFor(answerState);
	}

	private void step(int key) {
		if (view.state == answerState)
			answerTime += FRAME;
		phone.frame(FRAME, key == 0 ? new int[0] : new int[] {key});
	}

	private void waitFor(int state) {
		for (int t = 0; view.state != state; t += FRAME) {
			assertTrue("stuck in state " + view.state, t < 120000);
			step(0);
		}
	}

	// the rest of a round after its answer: the mark, then the next answer or the score
	private void next() {
		assertEquals(7, view.state);
		for (int t = 0; view.state == 7; t += FRAME) {
			assertTrue(t < 2000);
			step(0);
		}
		if (view.state != 9 && view.state != 10)
			waitFor(answerState);
	}

	private void timeout() {
		waitFor(7);
		assertEquals(0, view.pendingCount);
		next();
	}

	private void key(int key, boolean isRight) {
		step(key);
		assertEquals(7, view.state);
		assertEquals(isRight ? 1 : 0, view.pendingCount);
		if (isRight)
			right++;
		next();
	}

	private boolean playing() {
		return view.state == answerState;
	}

	// the end: bonus counts the right answers, timeSpent the answer times, and the score is made of them
	private void checkScore() {
		waitFor(10);
		assertEquals(right, view.bonus);
		assertEquals(answerTime, view.timeSpent);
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

	private void set(String name, Object value) throws Exception {
		Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(view, value);
	}

	private static int digit(int d) {
		return '0' + d;
	}

	@Test
	public void lightSwitches306() {
		start(306, 1);
		for (int round = 0; playing(); round++) {
			if (round == 1) {
				timeout();
				continue;
			}
			int[] board = (int[]) get("solution");
			int[] pattern = (int[]) get("guess");
			int differ = -1;
			for (int i = 0; i < board.length; i++) {
				if (board[i] == pattern[i])
					continue;
				if (differ >= 0)
					step(tileKey(differ, board.length));
				differ = i;
			}
			if (round % 3 == 2) {
				// one wrong switch, and the time runs out
				step(tileKey((differ + 1) % board.length, board.length));
				timeout();
			} else {
				key(tileKey(differ, board.length), true);
			}
		}
		checkScore();
	}

	// 9 tiles: index i is key i+1; 12 tiles: index 0 is '0', 10 is '#' and 11 is '*'
	private static int tileKey(int index, int tiles) {
		if (tiles == 9)
			return digit(index + 1);
		return index == 10 ? '#' : index == 11 ? '*' : digit(index);
	}

	@Test
	public void underTheDice308() {
		start(308, 2);
		for (int round = 0; playing(); round++) {
			int total = getInt("total");
			if (round == 1) {
				timeout();
			} else if (round % 3 == 2) {
				key(digit(total >= 10 ? total / 10 + 1 : (total + 1) % 10), false);
			} else {
				if (total >= 10)
					step(digit(total / 10));
				key(digit(total % 10), true);
			}
		}
		checkScore();
	}

	@Test
	public void spinningPictures309() {
		start(309, 1);
		for (int round = 0; playing(); round++) {
			int[][] cells = (int[][]) get("cells");
			int target = getInt("targetSymbol");
			int count = getInt("cellCount");
			int first = count == 9 ? 1 : 0;
			if (round == 1) {
				timeout();
				continue;
			}
			int other = -1;
			int last = -1;
			for (int i = first; i < first + count; i++) {
				if (cells[i][0] != target) {
					other = i;
					continue;
				}
				if (last >= 0)
					step(cellKey(last));
				last = i;
			}
			if (round % 3 == 2)
				key(cellKey(other), false);
			else
				key(cellKey(last), true);
		}
		checkScore();
	}

	// index 1-9 is its digit, 0 is '0', 10 is '*' and 11 is '#'
	private static int cellKey(int index) {
		return index == 10 ? '*' : index == 11 ? '#' : digit(index);
	}

	@Test
	public void threeLanes310() {
		start(310, 0);
		for (int round = 0; playing(); round++) {
			int lane = getInt("targetColumn");
			if (round == 1)
				timeout();
			else if (round % 3 == 2)
				key(digit(lane % 3 + 1), false);
			else
				key(digit(lane), true);
		}
		checkScore();
	}

	@Test
	public void colourMemory311() {
		answerState = 22;
		start(311, 1);
		for (int round = 0; playing(); round++) {
			int answer = ((int[]) get("currentTask"))[2];
			int options = ((Integer) get("stage")).intValue() == 1 ? 9 : 3;
			if (round == 1)
				timeout();
			else if (round % 3 == 2)
				key(digit(answer % options + 1), false);
			else
				key(digit(answer), true);
		}
		checkScore();
	}

	@Test
	public void witness313() {
		start(313, 2);
		for (int round = 0; playing(); round++) {
			int card = getInt("correctIndex");
			if (round == 1)
				timeout();
			else if (round % 3 == 2)
				key(digit((card + 1) % 3 + 1), false);
			else
				key(digit(card + 1), true);
		}
		checkScore();
	}

	// every level table has 8 rounds whose values the lanes can use: a jitter that stays a divisor once
	// scaled to the screen, a rise of at least one frame, and no more waves than there are pictures
	@Test
	public void threeLanesTablesInRange() {
		start(310, 0);
		SpriteFrame[] pictures = (SpriteFrame[]) get("markerFrames");
		String[] names = {"configEasy", "configMedium", "configHard"};
		for (int n = 0; n < names.length; n++) {
			int[][] table = (int[][]) get(names[n]);
			assertEquals(8, table.length);
			for (int level = 0; level < 8; level++) {
				assertTrue(table[level][0] >= 0);
				assertTrue(table[level][1] * view.height / 260 >= 1);
				assertTrue(table[level][2] >= game.frameDelay);
				assertTrue(table[level][3] >= 2 && table[level][3] <= pictures.length);
			}
		}
	}

	// "which appeared N times" needs two other categories with another count; when every category in play
	// was shown equally often there is only one, and the question becomes "how many"
	@Test(timeout = 10000)
	public void countQuestionAlwaysEnds() throws Exception {
		answerState = 22;
		start(311, 1);
		set("choiceCount", new Integer(5));
		set("candidates", new int[] {0, 3, 1, 5, 2});
		set("usage", new int[] {2, 2, 2, 2, 0, 2});
		set("answerOrder", new int[] {2, 2});
		set("questionIndex", new Integer(0));
		view.setState(22);
		assertEquals(1, ((Integer) get("stage")).intValue());
		assertEquals(2, ((int[]) get("currentTask"))[2]);

		set("usage", new int[] {3, 2, 2, 2, 0, 1});
		set("questionIndex", new Integer(1));
		view.setState(22);
		assertEquals(2, ((Integer) get("stage")).intValue());
		int[] task = (int[]) get("currentTask");
		int[] usage = (int[]) get("usage");
		// the option shown at the right number has the asked count, the others another
		assertEquals(usage[task[0]], task[1]);
	}
}
