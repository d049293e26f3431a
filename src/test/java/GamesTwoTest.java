import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// Mini-games 306, 308, 309, 310, 311 and 313 played through the screens BrainGameCanvas.createView makes,
// with right answers, wrong answers and a timeout; then the rules the notes name as faults.
public class GamesTwoTest {

	private final Phone phone = new Phone();
	private GameScene view;

	private void set(String name, Object value) throws Exception {
		// Only fields declared on the view's own class can be set this way.
		Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(view, value);
	}

	private static int digit(int d) {
		return '0' + d;
	}

	@Test
	public void lightSwitches306() {
		view = phone.practice(306, 1);
		for (int round = 0; phone.playing(); round++) {
			if (round == 1) {
				phone.timeout();
				continue;
			}
			int[] board = (int[]) phone.field("solution");
			int[] pattern = (int[]) phone.field("guess");
			int differ = -1;
			// Every differing tile is switched except the last, and the last switch decides the
			// round.
			for (int i = 0; i < board.length; i++) {
				if (board[i] == pattern[i])
					continue;
				if (differ >= 0)
					phone.playFrame(tileKey(differ, board.length));
				differ = i;
			}
			if (round % 3 == 2) {
				// one wrong switch, and the time runs out
				phone.playFrame(tileKey((differ + 1) % board.length, board.length));
				phone.timeout();
			} else {
				phone.key(tileKey(differ, board.length), true);
			}
		}
		phone.checkScore(phone.timeInState[phone.answerState]);
	}

	// 9 tiles: index i is key i+1; 12 tiles: index 0 is '0', 10 is '#' and 11 is '*'
	private static int tileKey(int index, int tiles) {
		if (tiles == 9)
			return digit(index + 1);
		return index == 10 ? '#' : index == 11 ? '*' : digit(index);
	}

	@Test
	public void underTheDice308() {
		view = phone.practice(308, 2);
		for (int round = 0; phone.playing(); round++) {
			int total = phone.intField("total");
			if (round == 1) {
				phone.timeout();
			} else if (round % 3 == 2) {
				phone.key(digit(total >= 10 ? total / 10 + 1 : (total + 1) % 10), false);
			} else {
				if (total >= 10)
					phone.playFrame(digit(total / 10));
				phone.key(digit(total % 10), true);
			}
		}
		phone.checkScore(phone.timeInState[phone.answerState]);
	}

	@Test
	public void spinningPictures309() {
		view = phone.practice(309, 1);
		for (int round = 0; phone.playing(); round++) {
			int[][] cells = (int[][]) phone.field("cells");
			int target = phone.intField("targetSymbol");
			int count = phone.intField("cellCount");
			// With 9 cells, indices 1-9 are used. Otherwise indexing starts at 0.
			int first = count == 9 ? 1 : 0;
			if (round == 1) {
				phone.timeout();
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
					phone.playFrame(cellKey(last));
				last = i;
			}
			if (round % 3 == 2)
				phone.key(cellKey(other), false);
			else
				phone.key(cellKey(last), true);
		}
		phone.checkScore(phone.timeInState[phone.answerState]);
	}

	// index 1-9 is its digit, 0 is '0', 10 is '*' and 11 is '#'
	private static int cellKey(int index) {
		return index == 10 ? '*' : index == 11 ? '#' : digit(index);
	}

	@Test
	public void threeLanes310() {
		view = phone.practice(310, 0);
		for (int round = 0; phone.playing(); round++) {
			int lane = phone.intField("targetColumn");
			if (round == 1)
				phone.timeout();
			else if (round % 3 == 2)
				phone.key(digit(lane % 3 + 1), false);
			else
				phone.key(digit(lane), true);
		}
		phone.checkScore(phone.timeInState[phone.answerState]);
	}

	@Test
	public void colourMemory311() {
		phone.answerState = 22;
		view = phone.practice(311, 1);
		for (int round = 0; phone.playing(); round++) {
			int answer = ((int[]) phone.field("currentTask"))[2];
			// Stage 1 offers 9 options, and any other stage offers 3.
			int options = phone.intField("stage") == 1 ? 9 : 3;
			if (round == 1)
				phone.timeout();
			else if (round % 3 == 2)
				phone.key(digit(answer % options + 1), false);
			else
				phone.key(digit(answer), true);
		}
		phone.checkScore(phone.timeInState[phone.answerState]);
	}

	// each item's sprite variant comes from its category's rows of the board (20480), while shown (8) and hidden (22);
	// the second round has three categories out of 1-5, so one of them is odd
	@Test
	public void colourMemorySpritesFollowTheirCategoryRows() {
		phone.answerState = 8;
		view = phone.practice(311, 1);
		for (int round = 0; round < 2; round++) {
			phone.waitFor(8);
			spritesFollowTheBoard();
			phone.waitFor(22);
			spritesFollowTheBoard();
		}
	}

	// every sprite made is recorded with its item's category and the variant of the item's row
	private void spritesFollowTheBoard() {
		int[] order = (int[]) phone.field("order");
		int[] offsets = (int[]) phone.field("offsets");
		int[][] board = (int[][]) phone.field("answerTable");
		int[][] made = (int[][]) phone.field("placements");
		for (int i = 0; i < made.length && made[i][2] >= 0; i++) {
			int item = made[i][2];
			assertEquals(order[item], made[i][0]);
			assertEquals(board[((GameScreen) view).baseRows[order[item]] + offsets[item]][0], made[i][1]);
		}
	}

	@Test
	public void witness313() {
		view = phone.practice(313, 2);
		for (int round = 0; phone.playing(); round++) {
			int card = phone.intField("correctIndex");
			if (round == 1)
				phone.timeout();
			else if (round % 3 == 2)
				phone.key(digit((card + 1) % 3 + 1), false);
			else
				phone.key(digit(card + 1), true);
		}
		phone.checkScore(phone.timeInState[phone.answerState]);
	}

	// every level table has 8 rounds whose values the lanes can use: a jitter that stays a divisor once
	// scaled to the screen, a rise of at least one frame, and no more waves than there are pictures
	@Test
	public void threeLanesTablesInRange() {
		view = phone.practice(310, 0);
		SpriteFrame[] pictures = (SpriteFrame[]) phone.field("markerFrames");
		String[] names = {"configEasy", "configMedium", "configHard"};
		for (int n = 0; n < names.length; n++) {
			int[][] table = (int[][]) phone.field(names[n]);
			assertEquals(8, table.length);
			for (int level = 0; level < 8; level++) {
				assertTrue(table[level][0] >= 0);
				// Column 1 is scaled by height / 260. At a height of 200, a value of 1 becomes 0
				// and fails.
				assertTrue(table[level][1] * view.height / 260 >= 1);
				assertTrue(table[level][2] >= phone.game.frameDelay);
				assertTrue(table[level][3] >= 2 && table[level][3] <= pictures.length);
			}
		}
	}

	// "which appeared N times" needs two other categories with another count; when every category in play
	// was shown equally often there is only one, and the question becomes "how many"
	@Test(timeout = 10000)
	public void countQuestionAlwaysEnds() throws Exception {
		phone.answerState = 22;
		view = phone.practice(311, 1);
		set("choiceCount", new Integer(5));
		set("candidates", new int[] {0, 3, 1, 5, 2});
		set("usage", new int[] {2, 2, 2, 2, 0, 2});
		set("answerOrder", new int[] {2, 2});
		set("questionIndex", new Integer(0));
		view.setState(22);
		assertEquals(1, phone.intField("stage"));
		assertEquals(2, ((int[]) phone.field("currentTask"))[2]);

		set("usage", new int[] {3, 2, 2, 2, 0, 1});
		set("questionIndex", new Integer(1));
		view.setState(22);
		assertEquals(2, phone.intField("stage"));
		int[] task = (int[]) phone.field("currentTask");
		int[] usage = (int[]) phone.field("usage");
		// the option shown at the right number has the asked count, the others another
		assertEquals(usage[task[0]], task[1]);
	}
}
