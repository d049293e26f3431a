import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The menus (SceneView and table 5121), driven by key codes from the first start on.
public class MenuTest {

	/**
	 * Negative codes are the device keys the game reads for the cursor, OK and back; digits are
	 * sent as their characters.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;
	Phone phone;
	BrainGameCanvas game;

	// first start: language, sound, title, a new profile "AD", the main menu
	@Before
	public void firstStart() {
		phone = new Phone();
		game = phone.start();
		// Waits in 100 ms frames and fails if state 2 is not reached within 400 frames.
		phone.until(2);
		// one language a text bank, English first
		assertEquals(5, game.scene.entryFrameCount);
		assertEquals(0, game.scene.currentFrameId());
		phone.press(FIRE);
		phone.until(4);
		assertEquals(100, game.scene.currentEntryId());
		// Down and then fire answer the sound question with no, which the next assertion checks.
		phone.press(DOWN);
		phone.press(FIRE);
		assertFalse(game.soundEnabled);
		phone.toProfileMenu();
		phone.newProfile();
		assertEquals("AD", game.saveNames[0]);
		assertEquals(200, game.scene.currentEntryId());
	}

	// plays on with OK and the digits until the state is reached
	void play(int state) {
		// Even frames press the next key of this cycle and odd frames press none, so no key is
		// held into the next press; at most 20000 frames of 250 ms.
		int[] keys = {FIRE, '1', '2', '3', FIRE, -3, -4, '5'};
		for (int i = 0; i < 20000 && BrainGameCanvas.currentState != state; i++)
			phone.frame(250, i % 2 == 0 ? new int[] {keys[i / 2 % keys.length]} : new int[0]);
		assertEquals(state, BrainGameCanvas.currentState);
	}

	@Test
	public void skippedItemsAndBack() {
		// no gallery and no ranking server: More games, Online ranking and its help page are left out
		assertEquals(9, game.scene.entryFrameCount);
		phone.choose(208);
		assertEquals(700, game.scene.currentEntryId());
		assertEquals(8, game.scene.entryFrameCount);
		phone.press(BACK);
		assertEquals(200, game.scene.currentEntryId());
		// Back puts the cursor on the item the submenu was opened from, not on the first item.
		assertEquals(208, game.scene.currentFrameId());
		assertEquals(0, game.scene.indexOfFrame(200, 700));
		phone.press(BACK);
		assertEquals(200, game.scene.currentEntryId());
	}

	@Test
	public void dailyTraining() {
		phone.choose(200);
		assertEquals(12, BrainGameCanvas.currentState);
		assertEquals(game.selectedIds[0], BrainGameCanvas.currentGameId);
		assertEquals(2, game.puzzleLevel);
		play(9);
		assertEquals(3, game.getTodayCount());
		// the first day's three unlock the next games
		assertEquals(1, game.unlockLevel);
		assertEquals(200, game.scene.currentFrameId());
		phone.press(FIRE);
		assertEquals(49, BrainGameCanvas.currentState);
	}

	@Test
	public void brainPowerTest() {
		phone.choose(201);
		assertEquals(14, BrainGameCanvas.currentState);
		assertEquals(game.testGameId, BrainGameCanvas.currentGameId);
		play(9);
		assertEquals(201, game.scene.currentFrameId());
		phone.press(FIRE);
		assertEquals(49, BrainGameCanvas.currentState);
	}

	@Test
	public void practiceAtEachLevelAndRestore() {
		phone.choose(204);
		phone.choose(500);
		phone.choose(301);
		// locked: refused
		assertEquals(300, game.scene.currentEntryId());
		// Items 400, 401 and 402 set levels 0, 2 and 1, in that order.
		int[] levels = {0, 2, 1};
		for (int level = 0; level < 3; level++) {
			phone.choose(300);
			phone.choose(400 + level);
			assertEquals(11, BrainGameCanvas.currentState);
			assertEquals(300, BrainGameCanvas.currentGameId);
			assertEquals(levels[level], game.puzzleLevel);
			phone.press(BACK);
			// Back from the game ends it, so the menu state 9 comes back.
			phone.until(9);
			// back on the game it was started from, with the way back kept
			assertEquals(300, game.scene.currentEntryId());
			assertEquals(300, game.scene.currentFrameId());
		}
		phone.press(BACK);
		assertEquals(500, game.scene.currentEntryId());
		phone.choose(501);
		assertEquals(500, game.scene.currentEntryId());
	}

	@Test
	public void multiplayer() {
		phone.choose(206);
		assertEquals(48, BrainGameCanvas.currentState);
		phone.press(FIRE);
		phone.press(FIRE);
		assertEquals(38, BrainGameCanvas.currentState);
		phone.press('2');
		phone.press('3');
		phone.press(DOWN);
		phone.press('2');
		phone.press('3');
		phone.press(FIRE);
		assertEquals(46, BrainGameCanvas.currentState);
		phone.press(BACK);
		phone.press('2');
		phone.press('3');
		phone.press(FIRE);
		assertEquals(39, BrainGameCanvas.currentState);
		phone.press(FIRE);
		assertEquals(36, BrainGameCanvas.currentState);
		// back at the root asks to quit; No returns to the list
		phone.press(BACK);
		assertEquals(44, BrainGameCanvas.currentState);
		phone.press(FIRE);
		assertEquals(36, BrainGameCanvas.currentState);
		phone.choose(304);
		phone.choose(401);
		// Player 0 always starts the first round.
		assertEquals(0, game.currentPlayer);
		play(41);
		assertEquals(2, game.resultNames.length);
		phone.press(FIRE);
		assertEquals(9, BrainGameCanvas.currentState);
		assertEquals(206, game.scene.currentFrameId());
	}

	@Test
	public void statisticsPages() {
		phone.choose(202);
		for (int page = 1500; page <= 1505; page++) {
			phone.choose(page);
			assertEquals(page, game.scene.currentFrameId());
			phone.press(DOWN);
			phone.press(UP);
			phone.press(BACK);
			assertEquals(1500, game.scene.currentEntryId());
			assertEquals(9, BrainGameCanvas.currentState);
		}
	}

	// the calendar page opens on the month of the game's day; in a leap February a day's mark (the 11th, day 10) is in its own cell
	@Test
	public void calendarOfALeapFebruary() {
		// Noon keeps the 10 whole days subtracted below away from a midnight, so an hour's shift
		// cannot move the start to another date.
		game.calendar.set(2028, Calendar.FEBRUARY, 11, 12, 0, 0);
		game.nowMillis = game.calendar.getTime().getTime();
		game.startMillis = game.nowMillis - 10 * 86400000L;
		CalendarScreen stats = new CalendarScreen(game);
		stats.loadData();
		Calendar first = Calendar.getInstance();
		first.setTime(new Date(stats.monthStartTime));
		assertEquals(1, first.get(Calendar.DATE));
		assertEquals(Calendar.FEBRUARY, first.get(Calendar.MONTH));
		stats.layout(game.bodyFrames, 15, 15, game.screenWidth - 30, game.screenHeight - 30);
		stats.prepare(1502);
		game.dayIndex = -1;
		int[] plain = calendarPixels(stats);
		game.dayMarks[5] = 1;
		int[] marked = calendarPixels(stats);
		// Starting outside the 240-pixel width means the first changed pixel sets both bounds; i %
		// 240 is the pixel's x.
		int left = 240, right = -1;
		for (int i = 0; i < plain.length; i++)
			if (plain[i] != marked[i]) {
				left = Math.min(left, i % 240);
				right = Math.max(right, i % 240);
			}
		// 1 February 2028 is a Tuesday, so the 11th is a Saturday, the sixth column
		assertEquals(stats.startX + stats.availableWidth / 8 * 6, (left + right) / 2, stats.availableWidth / 16);
	}

	private int[] calendarPixels(CalendarScreen stats) {
		// Same 240 x 300 size as the screen Phone renders to.
		Image screen = Image.createImage(240, 300);
		stats.drawPage(screen.getGraphics(), 1502);
		int[] pixels = new int[240 * 300];
		screen.getRGB(pixels, 0, 240, 0, 0, 240, 300);
		return pixels;
	}

	@Test
	public void options() {
		phone.choose(207);
		phone.choose(1200);
		phone.choose(100);
		assertTrue(game.soundEnabled);
		assertEquals(1200, game.scene.currentEntryId());
		phone.choose(1200);
		phone.choose(101);
		assertFalse(game.soundEnabled);
		phone.choose(1201);
		phone.choose(1300);
		assertEquals(1200, game.scene.currentEntryId());
		phone.choose(1201);
		phone.choose(1301);
		assertEquals(19, BrainGameCanvas.currentState);
		// Item 1301 leaves the first save slot without a name and goes to the profile menu (19).
		assertNull(game.saveNames[0]);
	}

	@Test
	public void changeProfileHelpAndExit() {
		phone.choose(209);
		assertEquals(19, BrainGameCanvas.currentState);
		phone.press(FIRE);
		phone.until(25);
		phone.press(FIRE);
		phone.until(9);
		assertEquals(209, game.scene.currentFrameId());
		phone.choose(208);
		// Each help item opens a message (49), and back returns the cursor to that item.
		for (int item = 700; item <= 707; item++) {
			phone.choose(item);
			assertEquals(49, BrainGameCanvas.currentState);
			assertTrue(game.messagePanel.lines.length > 0);
			phone.press(BACK);
			assertEquals(item, game.scene.currentFrameId());
		}
		phone.press(BACK);
		phone.choose(205);
		// The exit item reaches Phone.notifyDestroyed.
		assertTrue(phone.destroyed);
	}
}
