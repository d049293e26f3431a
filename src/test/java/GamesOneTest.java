import static org.junit.Assert.*;

import org.junit.Test;

// Mini-games 300-305 played through the screens BrainGameCanvas.createView makes, with right answers,
// wrong answers and a timeout; then the rules of their tables 6144 and 6146.
public class GamesOneTest {

	private final Phone phone = new Phone();
	private GameScene view;

	// time from the first frame of play to the end: every state from 5 on but the score's 9 and 10
	private int playTime() {
		int time = 0;
		for (int state = 5; state < phone.timeInState.length; state++)
			if (state != 9 && state != 10)
				time += phone.timeInState[state];
		return time;
	}

	// a one- or two-digit answer, tens first
	private void answer(int value, boolean isRight) {
		if (value >= 10) {
			phone.playFrame(digit(value / 10));
			// After the tens digit the game stays in state 8, waiting for the units digit.
			assertEquals(8, view.state);
		}
		phone.key(digit(value % 10), isRight);
	}

	private static int digit(int d) {
		return '0' + d;
	}

	// 30 cards of "number + 3" in 90 s: a few answered, then the time runs out
	@Test
	public void plusThree300() {
		view = phone.practice(300, 2);
		for (int card = 0; card < 8; card++) {
			int target = phone.intField("targetSum");
			// Cards 1, 4 and 7 get a wrong key. The others get the right sum.
			if (card % 3 == 1)
				phone.key(digit((target / 10 + 1) % 10), false);
			else
				answer(target, true);
		}
		phone.timeout();
		phone.checkScore(playTime());
		assertTrue(view.timeSpent >= 90000);
	}

	// keys type the digit the picture shows on them; * and # do nothing
	@Test
	public void shuffledKeypad301() {
		view = phone.practice(301, 1);
		for (int round = 0; phone.playing(); round++) {
			int[] shown = (int[]) phone.field("cellValues");
			int target = phone.intField("answer");
			int[] key = new int[10];
			for (int k = 0; k < 10; k++)
				key[shown[k]] = digit(k);
			phone.playFrame('*');
			phone.playFrame('#');
			assertEquals(8, view.state);
			// Round 1 times out, rounds 2, 5, 8 and so on answer wrongly, and the rest answer
			// rightly.
			if (round == 1)
				phone.timeout();
			else if (round % 3 == 2)
				phone.key(key[target >= 10 ? (target / 10 + 1) % 10 : (target + 1) % 10], false);
			else {
				if (target >= 10)
					phone.playFrame(key[target / 10]);
				phone.key(key[target % 10], true);
			}
		}
		phone.checkScore(phone.timeInState[8]);
	}

	// 25 pairs: 4 when the left side is bigger, 6 when the right one is
	@Test
	public void biggerSide302() {
		view = phone.practice(302, 0);
		SequenceScreen screen = (SequenceScreen) view;
		for (int pair = 0; phone.playing(); pair++) {
			boolean left = screen.expectedChoice == '>';
			phone.key(digit(left == (pair % 4 != 3) ? 4 : 6), pair % 4 != 3);
		}
		// Pairs 3, 7, 11, 15, 19 and 23 are answered wrongly, which leaves 19 right answers out of
		// 25.
		assertEquals(25, phone.right + 6);
		phone.checkScore(playTime());
	}

	// the digit, or 9 minus it in the other colour; a wrong key ends the game
	@Test
	public void fallingNumbers303() {
		view = phone.practice(303, 1);
		int[][] rows = (int[][]) phone.field("rows");
		for (int n = 0; n < 6; n++) {
			int row = phone.intField("currentRow");
			// A row whose colour flag is 1 asks for 9 minus its digit.
			int value = rows[row][1] == 1 ? 9 - rows[row][0] : rows[row][0];
			phone.playFrame(digit(n == 5 ? (value + 1) % 10 : value));
			if (n < 5) {
				assertEquals(8, view.state);
				phone.right++;
			}
		}
		// The sixth, wrong key ends the game in state 7 with nothing left pending.
		assertEquals(7, view.state);
		assertEquals(0, view.pendingCount);
		phone.checkScore(phone.timeInState[8]);
	}

	// every word of the asked group; * and # choose no square
	@Test
	public void wordGroups304() {
		view = phone.practice(304, 2);
		for (int round = 0; phone.playing(); round++) {
			int[][] grid = (int[][]) phone.field("cellGrid");
			int group = phone.intField("correctAnswer");
			phone.playFrame('*');
			phone.playFrame('#');
			assertEquals(8, view.state);
			if (round == 1) {
				phone.timeout();
				continue;
			}
			int other = -1;
			int last = -1;
			// Every square of the group is pressed except the last, and that last press decides
			// the round. On a wrong round, a square of another group is pressed instead.
			for (int i = 0; i < 9; i++) {
				if (grid[i][0] != group) {
					other = i;
					continue;
				}
				if (last >= 0)
					phone.playFrame(digit(last + 1));
				last = i;
			}
			if (round % 3 == 2)
				phone.key(digit(other + 1), false);
			else
				phone.key(digit(last + 1), true);
		}
		phone.checkScore(phone.timeInState[8]);
	}

	// how many end in the box the arrow points to (by colour on the hard level)
	@Test
	public void boxCount305() {
		view = phone.practice(305, 1);
		for (int round = 0; phone.playing(); round++) {
			int target = phone.intField("target");
			if (round < 3) {
				// the first three rounds: three items, one of them jumps over
				int[][] slots = (int[][]) phone.field("slots");
				int movers = 0;
				for (int i = 0; i < 3; i++)
					if (slots[i][4] == 2)
						movers++;
				assertEquals(1, movers);
			}
			if (round == 1)
				phone.timeout();
			else
				phone.key(digit(round % 3 == 2 ? target + 1 : target), round % 3 != 2);
		}
		phone.checkScore(phone.timeInState[8]);
	}

	// 120 questions, 60 easy then 60 hard, every answer a whole number 0..99
	@Test
	public void keypadQuestionsInRange() {
		BrainGameCanvas game = phone.start();
		int[] table = (int[]) game.loadSpriteSet(6144, 0, 1, 0);
		// The table is 120 triples of left, operator and right. Operator 3 is division and must
		// come out exact.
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
		BrainGameCanvas game = phone.start();
		int[][] table = (int[][]) game.loadSpriteSet(6146, 0, 0, 0);
		assertTrue(table.length >= 125);
		for (int i = 0; i < table.length; i++) {
			int[] p = table[i];
			assertEquals(6, p.length);
			// A side is a op b. A lone number leaves 255 in both other slots, and sits in p[2] on
			// the left side and p[3] on the right.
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
