/*
 * Plays Sudoku by keys from a main menu set up by Phone, reading the private grids cells and
 * solution by reflection, and checks the shipped puzzle files with a small solver. In solution a
 * negative byte is a given, with its digit in the low four bits; in cells, 64 marks a conflict.
 * The test tracks the cursor itself, so each game must start at 0,0.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class SudokuTest {

	private Phone phone;
	private SudokuScreen sudoku;
	private int cursorX, cursorY;

	// from the main menu, Sudoku at a level (16)
	private void start(int level) {
		phone = new Phone();
		BrainGameCanvas game = phone.startAtMainMenu();
		game.puzzleLevel = level;
		game.setState((byte) 16);
		sudoku = game.sudokuScreen;
		phone.press(-5);
		assertEquals(2, sudoku.state);
		cursorX = cursorY = 0;
	}

	private byte[][] grid(String name) throws Exception {
		Field field = SudokuScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return (byte[][]) field.get(sudoku);
	}

	// right and down only, so the cursor wraps round
	private void go(int x, int y) {
		// Only right and down are pressed: from column 7 to column 2 the cursor goes 8, 0, 1, 2,
		// which is four presses.
		for (; cursorX != x; cursorX = (cursorX + 1) % 9)
			phone.press(-4);
		for (; cursorY != y; cursorY = (cursorY + 1) % 9)
			phone.press(-2);
	}

	@Test
	public void eachLevelPlayedToSolved() throws Exception {
		int[] files = {16384, 16386, 16385};
		for (int level = 0; level < 3; level++) {
			start(level);
			byte[][] solution = grid("solution");
			String shown = "";
			for (int y = 0; y < 9; y++)
				for (int x = 0; x < 9; x++) {
					// Read in ISO-8859-1, a given's negative byte becomes a char above 127, so
					// shown matches the puzzle's 81 file bytes, found at a puzzle boundary.
					shown += (char) (solution[x][y] & 0xff);
					if (solution[x][y] > 0) {
						go(x, y);
						phone.press('0' + solution[x][y]);
					}
				}
			assertTrue(new String(ResourceLoader.loadBytes(files[level]), "ISO-8859-1").indexOf(shown) % 81 == 0);
			assertEquals(4, sudoku.state);
			phone.press(-5);
			assertEquals(9, BrainGameCanvas.currentState);
			assertNull(phone.game.sudokuScreen);
		}
	}

	@Test
	public void conflictUndoHintAndQuit() throws Exception {
		start(0);
		byte[][] cells = grid("cells"), solution = grid("solution");
		// a row with a given g and a hidden cell h
		int y = -1, g = -1, h = -1;
		// Goes down row by row until a row has both a given and a hidden cell.
		while (g < 0 || h < 0) {
			y++;
			g = h = -1;
			for (int x = 0; x < 9; x++)
				if (solution[x][y] < 0)
					g = x;
				else
					h = x;
		}
		int d = solution[g][y] & 15;
		go(h, y);
		phone.press('0' + d);
		// The given's digit typed in the same row marks both cells as conflicting.
		assertEquals(d | 64, cells[h][y]);
		assertEquals(solution[g][y] | 64, cells[g][y]);
		// a given cell does not change, nor takes a hint
		go(g, y);
		phone.press('0' + d % 9 + 1);
		phone.press('*');
		phone.press('0');
		assertEquals(solution[g][y] | 64, cells[g][y]);
		go(h, y);
		phone.press('*');
		// * empties the hidden cell, which also clears the given's conflict mark.
		assertEquals(0, cells[h][y] & 15);
		assertEquals(solution[g][y], cells[g][y]);
		// # takes back the last three changes
		for (int digit = 1; digit <= 4; digit++)
			phone.press('0' + digit);
		for (int digit = 3; digit >= 0; digit--) {
			phone.press('#');
			// After digits 1 to 4, three undos give 3, 2, 1, and a fourth undo leaves 1.
			assertEquals(Math.max(digit, 1), cells[h][y] & 15);
		}
		phone.press('*');
		// three hints a game; a cell already right takes none
		int hints = 0;
		for (int i = y * 9 + h; i < 81; i++)
			if (solution[i % 9][i / 9] > 0) {
				go(i % 9, i / 9);
				phone.press('0');
				phone.press('0');
				// Two presses of 0 ask for a hint from the hidden cell onward: the first three
				// hints fill the solution digit, and the fourth leaves 0.
				assertEquals(hints++ < 3 ? solution[i % 9][i / 9] : 0, cells[i % 9][i / 9] & 15);
				if (hints == 4)
					break;
			}
		assertEquals(4, hints);
		// back asks; No plays on, Yes goes to the menu
		phone.press(-7);
		assertEquals(45, BrainGameCanvas.currentState);
		phone.press(-5);
		assertEquals(16, BrainGameCanvas.currentState);
		assertEquals(2, sudoku.state);
		phone.press(-7);
		phone.press(-2);
		phone.press(-5);
		assertEquals(9, BrainGameCanvas.currentState);
	}

	@Test
	public void shippedPuzzlesHaveOneSolution() {
		for (int id = 16384; id <= 16386; id++) {
			byte[] data = ResourceLoader.loadBytes(id);
			assertEquals(30 * 81, data.length);
			for (int p = 0; p < 30; p++) {
				int[] grid = new int[81];
				for (int i = 0; i < 81; i++) {
					int b = data[p * 81 + i];
					// Bits 4 to 6 must be clear and the digit must be 1 to 9; bit 7 marks a given.
					assertTrue((b & 0x70) == 0 && (b & 15) >= 1 && (b & 15) <= 9);
					grid[i] = b & 15;
				}
				for (int i = 0; i < 81; i++) {
					int d = grid[i];
					grid[i] = 0;
					// Each digit must fit with its own cell emptied, so the full grid is valid.
					assertTrue(id + " puzzle " + p, fits(grid, i, d));
					grid[i] = d;
				}
				for (int i = 0; i < 81; i++)
					if (data[p * 81 + i] >= 0)
						grid[i] = 0;
				assertEquals(id + " puzzle " + p, 1, solutions(grid));
			}
		}
	}

	private static boolean fits(int[] grid, int i, int d) {
		// box is the index of the block's top-left cell: row 4, column 4 gives 30, and k walks
		// 30-32, 39-41 and 48-50.
		int row = i / 9, col = i % 9, box = row / 3 * 27 + col / 3 * 3;
		for (int k = 0; k < 9; k++)
			if (grid[row * 9 + k] == d || grid[k * 9 + col] == d || grid[box + k / 3 * 9 + k % 3] == d)
				return false;
		return true;
	}

	// solutions counted up to two, filling the cell with the fewest candidates first
	private static int solutions(int[] grid) {
		// The empty cell with the fewest candidates is tried first. A grid with no empty cell
		// counts as one solution, a cell with no candidate gives 0, and trying stops once two
		// solutions are counted.
		int best = -1, fewest = 10;
		for (int i = 0; i < 81; i++)
			if (grid[i] == 0) {
				int n = 0;
				for (int d = 1; d <= 9; d++)
					if (fits(grid, i, d))
						n++;
				if (n < fewest) {
					fewest = n;
					best = i;
				}
			}
		if (best < 0)
			return 1;
		int count = 0;
		for (int d = 1; d <= 9 && count < 2; d++)
			if (fits(grid, best, d)) {
				grid[best] = d;
				count += solutions(grid);
				grid[best] = 0;
			}
		return count;
	}
}
