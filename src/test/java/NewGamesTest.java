/*
 * Plays three mini-games in practice through Phone, which brings each view to its first answer
 * state. Keys are digits sent in 40 ms frames. The tests read the view's state (8 waiting, 7 mark,
 * 10 score), bonus and pendingCount, and overwrite the round's puzzle fields so the right key is
 * known.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Games 307, 312 and 314, each played through the screen BrainGameCanvas.createView makes for practice.
public class NewGamesTest {

	private final Phone phone = new Phone();

	/**
	 * Sends the digit's character code, 53 for 5.
	 */
	private void key(int digit) {
		phone.frame(40, new int[] {'0' + digit});
	}

	@Test
	public void arrowsRightWrongAndTimeoutToTheEnd() {
		DirectionPickScreen view = (DirectionPickScreen) phone.practice(307, 2);
		key(DirectionPickScreen.answerKey(view.direction, view.reversed));
		assertEquals(7, view.state);
		assertEquals(1, view.bonus);
		phone.waitFor(8);
		key(5);
		assertEquals("5 is no direction", 8, view.state);
		// One step round the four directions is a wrong answer: the round is marked, but the bonus
		// is unchanged.
		key(DirectionPickScreen.answerKey((view.direction + 1) % 4, view.reversed));
		assertEquals(7, view.state);
		assertEquals(1, view.bonus);
		phone.waitFor(8);
		phone.waitFor(7);
		assertEquals(0, view.pendingCount);
		phone.waitFor(10);
		assertEquals(1, view.bonus);
		assertEquals(12, view.scale);
		assertTrue(view.score > 0);
	}

	@Test
	public void aRedArrowIsAnsweredTheOppositeWay() {
		DirectionPickScreen view = (DirectionPickScreen) phone.practice(307, 1);
		// Key 6 is right for direction 1 and wrong once it is reversed; key 8 is right for
		// direction 0 reversed, so the bonus goes 1, 1, 2.
		view.direction = 1;
		view.reversed = false;
		key(6);
		assertEquals(1, view.bonus);
		phone.waitFor(8);
		view.direction = 1;
		view.reversed = true;
		key(6);
		assertEquals(1, view.bonus);
		phone.waitFor(8);
		view.direction = 0;
		view.reversed = true;
		key(8);
		assertEquals(2, view.bonus);
	}

	@Test
	public void pipesTurnUntilTheWaterRuns() {
		PipePuzzleScreen view = (PipePuzzleScreen) phone.practice(312, 0);
		assertTrue("a round starts unsolved", view.flow() < 512);
		// row 0 straight across, with the middle pipe standing up
		view.inletRow = 0;
		view.outletRow = 0;
		view.tiles = new int[] {10, 5, 10, 3, 3, 3, 3, 3, 3};
		// flow() sets bit i for each tile reached, counted row by row, and 512 when the water
		// leaves at the outlet row; the upright middle pipe stops the water after tile 0.
		assertEquals(1, view.flow());
		key(5);
		assertEquals(8, view.state);
		key(2);
		assertEquals(7, view.state);
		assertEquals(1, view.bonus);
		phone.waitFor(8);
		// in at row 0, down the middle column, out at row 2; the elbow at the bottom turns the wrong way
		view.inletRow = 0;
		view.outletRow = 2;
		view.tiles = new int[] {10, 12, 3, 3, 5, 3, 3, 6, 10};
		assertEquals(1 | 2 | 16, view.flow());
		view.tiles[7] = 3;
		assertEquals(1 | 2 | 16 | 128 | 256 | 512, view.flow());
		view.outletRow = 1;
		assertEquals(1 | 2 | 16 | 128 | 256, view.flow());
		phone.waitFor(7);
		assertEquals(0, view.pendingCount);
		assertEquals(1, view.bonus);
	}

	@Test
	public void theRememberedPatternIsJudgedTileByTile() {
		PuzzleScreen view = (PuzzleScreen) phone.practice(314, 2);
		view.pattern = new int[] {1, 1, 0, 0, 0, 0, 0, 0, 1};
		view.board = new int[9];
		key(1);
		key(3);
		key(9);
		assertEquals(8, view.state);
		// Bit i marks tile i where board and pattern differ: the missing tile 1 gives 2, and tile
		// 2, set by key 3, gives 4.
		assertEquals(4 | 2, view.mismatch());
		key(3);
		key(2);
		assertEquals(7, view.state);
		assertEquals(1, view.bonus);
		phone.waitFor(17);
		phone.waitFor(8);
		view.pattern = new int[] {0, 0, 0, 0, 1, 1, 1, 0, 0};
		key(5);
		key(8);
		phone.waitFor(7);
		assertEquals(0, view.pendingCount);
		assertEquals(32 | 64 | 128, view.mismatch());
		assertEquals(1, view.bonus);
	}
}
