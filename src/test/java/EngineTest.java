/*
 * Tests the engine's input, text and storage helpers, then runs a few whole games. The checks
 * cover key codes against the flag bits they raise, multi-tap typing, text wrapping, the byte
 * buffer and record store, pausing, the sound player's callbacks, and reading a profile back after
 * a restart. The later tests drive a Phone by key presses and frame counts, so each depends on the
 * state numbers its steps reach.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EngineTest {

	/**
	 * Presses and releases one key across three input updates and returns the flags of the press
	 * frame. It also checks that argument 1 gives the same flags on the next frame while the key
	 * is held, and 0 once it is released.
	 */
	private int flagsOf(BrainGameCanvas game, int keyCode) {
		game.keyPressed(keyCode);
		game.updateInput();
		int hit = FlagHelper.computeFlags(game, (byte) 0);
		game.updateInput();
		int held = FlagHelper.computeFlags(game, (byte) 1);
		game.keyReleased(keyCode);
		game.updateInput();
		assertEquals("held while down", hit, held);
		assertEquals("gone once released", 0, FlagHelper.computeFlags(game, (byte) 1));
		return hit;
	}

	@Test
	public void keysGiveTheFlagsTheGameTests() {
		BrainGameCanvas game = new Phone().start();
		// Codes -1 to -8 each map to a single bit, not in code order: -8 gives 0x20, between the
		// 0x10 of -5 and the 0x40 of -6.
		assertEquals(0x1, flagsOf(game, -1));
		assertEquals(0x2, flagsOf(game, -2));
		assertEquals(0x4, flagsOf(game, -3));
		assertEquals(0x8, flagsOf(game, -4));
		assertEquals(0x10, flagsOf(game, -5));
		assertEquals(0x40, flagsOf(game, -6));
		assertEquals(0x80, flagsOf(game, -7));
		assertEquals(0x20, flagsOf(game, -8));
		// Digit keys raise 0x100 shifted by the digit, so '5' is 0x100 << 5 = 0x2000 and '9' is
		// 0x20000; '*' and '#' take the next two bits.
		assertEquals(0x100, flagsOf(game, '0'));
		assertEquals(0x2000, flagsOf(game, '5'));
		assertEquals(0x20000, flagsOf(game, '9'));
		assertEquals(0x40000, flagsOf(game, '*'));
		assertEquals(0x80000, flagsOf(game, '#'));
		// flagToIndex puts digits at 16 plus the digit ('5' gives 21), while '*' gives 10 and '#'
		// gives 3.
		assertEquals(5, GameScene.flagToIndex(0x2000) - 16);
		assertEquals(10, GameScene.flagToIndex(0x40000));
		assertEquals(3, GameScene.flagToIndex(0x80000));
	}

	@Test
	public void lowestDigitOnly() {
		// 0x800 is digit 3 and 0x4000 is digit 6, so the lowest digit wins and the non-digit 0x10
		// is ignored; with only non-digit bits the result is -1.
		assertEquals(3, FlagHelper.lowestDigit(0x800 | 0x4000 | 0x10));
		assertEquals(-1, FlagHelper.lowestDigit(0x40000 | 0x80000 | 0x50 | 0x1));
	}

	@Test
	public void multiTapCyclesAKeysCharacters() {
		MultiTapField field = new MultiTapField(new Phone().start(), 8, 0, "");
		// 0x400 is key 2: two presses step from A to B, and a different key (0x1000, key 4) starts
		// a new character.
		field.handleKey(0x400);
		field.handleKey(0x400);
		assertEquals("B", field.text);
		field.handleKey(0x1000);
		assertEquals("BG", field.text);
		// Key 0 gives a space first, then the digit 0; 0x10 adds nothing.
		field.handleKey(0x100);
		field.handleKey(0x100);
		assertEquals("BG0", field.text);
		field.handleKey(0x10);
		assertEquals("BG0", field.text);
		// after a delete the same key starts a new character, and the one before it is kept
		field.deleteLast();
		field.handleKey(0x100);
		field.handleKey(0x400);
		field.handleKey(0x400);
		assertEquals("BG B", field.text);
		// a field given a text goes on from it
		field = new MultiTapField(new Phone().start(), 8, 0, "AB");
		// After A from key 2, key 3 (0x800) pressed twice gives E.
		field.handleKey(0x400);
		field.handleKey(0x800);
		field.handleKey(0x800);
		assertEquals("ABAE", field.text);
	}

	// "@" starts a line; the part after it is kept whole when it has no space to break at
	@Test(timeout = 10000)
	public void wrapBreaksBeforeAnAtSign() {
		String[] lines = TextPager.wrapText(new Phone().start(), null, 60, "ab@cdefghijklmnopqrstuvwxyz", true);
		assertArrayEquals(new String[] {"ab", "@cdefghijklmnopqrstuvwxyz"}, lines);
	}

	@Test
	public void bufferRoundTrip() {
		// GameDisplay's buffers and positions are static, so the test sets them itself and reads
		// back from the same array.
		GameDisplay.writeBuffer = new byte[20];
		GameDisplay.writePos = 0;
		GameDisplay.putInt(-123456789);
		GameDisplay.putShort((short) -2);
		GameDisplay.putString("\u00c9va");
		GameDisplay.putByte((byte) -7);
		// The int, short and byte take 7 of the 12 bytes, leaving 5 for the three-character
		// string.
		assertEquals(2 + 4 + 2 + 3 + 1, GameDisplay.writePos);
		GameDisplay.readBuffer = GameDisplay.writeBuffer;
		GameDisplay.readPos = 0;
		assertEquals(-123456789, GameDisplay.nextInt());
		assertEquals(-2, GameDisplay.nextShort());
		assertEquals("\u00c9va", GameDisplay.nextString());
		assertEquals(-7, GameDisplay.nextByte());
		// Text that is not a number gives the default; "-01" parses to -1.
		assertEquals(12, GameDisplay.parseInt("x", 12));
		assertEquals(-1, GameDisplay.parseInt("-01", 0));
	}

	@Test
	public void recordsRoundTrip() {
		// The Phone is built only to set up the record store: slot 4 starts empty, a second save
		// replaces the first, and slot 5 stays empty.
		new Phone();
		assertNull(GameDisplay.readRecord(4));
		assertTrue(GameDisplay.saveRecord(4, new byte[] {1, 2}));
		assertTrue(GameDisplay.saveRecord(4, new byte[] {3}));
		assertArrayEquals(new byte[] {3}, GameDisplay.readRecord(4));
		assertNull(GameDisplay.readRecord(5));
		GameDisplay.deleteRecord(4);
		assertNull(GameDisplay.readRecord(4));
	}

	// the jobs below start from a new profile at the main menu, walked by keys
	@Test
	public void pauseShowsTheBoxAndAnyKeyResumes() {
		Phone phone = new Phone();
		BrainGameCanvas game = phone.firstStart();
		game.hideNotify();
		// Showing again does not resume: three frames later the game is still paused, and only a
		// key press clears it and returns to state 9.
		assertEquals(1, game.pauseMode);
		game.showNotify();
		phone.frames(3, 40);
		assertEquals(1, game.pauseMode);
		phone.press('1');
		assertEquals(0, game.pauseMode);
		assertEquals(9, BrainGameCanvas.currentState);
	}

	@Test
	public void pauseWaitsForTheFrameInProgress() throws Exception {
		final BrainGameCanvas game = new Phone().firstStart();
		Thread hide = new Thread() {
			public void run() {
				game.hideNotify();
			}
		};
		// While this thread holds the canvas's monitor, hideNotify cannot finish, so the pause is
		// set only after the lock is released.
		synchronized (game) {
			hide.start();
			hide.join(300);
			assertEquals(0, game.pauseMode);
		}
		hide.join();
		assertEquals(1, game.pauseMode);
	}

	@Test
	public void aStoppedPlayerIsHandedToTheGame() throws Exception {
		BrainGameCanvas game = new Phone().firstStart();
		java.lang.reflect.Field flags = BrainGameCanvas.class.getDeclaredField("pauseFlags");
		flags.setAccessible(true);
		// pauseFlags is private and read by reflection; END_OF_MEDIA leaves it 0, while STOPPED
		// sets 2.
		game.soundPlayer.playerUpdate(null, javax.microedition.media.PlayerListener.END_OF_MEDIA, null);
		assertEquals(0, flags.getInt(game));
		game.soundPlayer.playerUpdate(null, javax.microedition.media.PlayerListener.STOPPED, null);
		assertEquals(2, flags.getInt(game));
	}

	@Test
	public void profileIsReadBackAfterARestart() {
		Phone phone = new Phone();
		BrainGameCanvas game = phone.firstStart();
		// Sets an unlock bit and saves slot 0 before restarting, so the second canvas can only
		// learn the bit from the record.
		game.unlockFlags |= 0x100;
		game.writeRecord(0, 0);
		BrainGameCanvas again = phone.start();
		assertEquals("AD", again.saveNames[0]);
		phone.until(4);
		phone.press(-5);
		phone.toProfileMenu();
		phone.press(-5);
		phone.until(25);
		assertEquals(0x100, again.unlockFlags & 0x100);
		assertTrue(again.isGameUnlocked(306));
	}

	@Test
	public void clockSetBackOffersResetOrExit() {
		Phone phone = new Phone();
		phone.firstStart();
		// the save is dated two days after the phone's clock
		byte[] record = GameDisplay.readRecord(0);
		int hour = (int) (System.currentTimeMillis() / 3600000L) + 48;
		// Writes the hour count big-endian into bytes 16-19: i = 0 shifts by 24, so the top byte
		// comes first.
		for (int i = 0; i < 4; i++)
			record[16 + i] = (byte) (hour >> (24 - 8 * i));
		GameDisplay.saveRecord(0, record);
		BrainGameCanvas again = phone.start();
		phone.until(4);
		phone.press(-5);
		phone.toProfileMenu();
		phone.press(-5);
		phone.until(17);
		// Key -7 marks the phone destroyed while the canvas stays in state 17, so the test can
		// still press -6, which goes on to state 25 with day index 0.
		phone.press(-7);
		assertTrue(phone.destroyed);
		assertEquals(17, BrainGameCanvas.currentState);
		phone.press(-6);
		phone.until(25);
		assertEquals(0, again.dayIndex);
	}
}
