import static org.junit.Assert.*;

import org.junit.Test;

// More games: the gallery of the suite's NAMCO-AD attributes, BrainGameCanvas state 23.
public class GalleryTest {

	static final int LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	@Test
	public void browseNoticeAndBack() {
		Phone phone = new Phone();
		for (int i = 0; i < 3; i++) {
			// All three entries share one image. Only entries 0 and 1 get a link.
			phone.attributes.put("NAMCO-AD-EN-Img" + i, "/17409");
			phone.attributes.put("NAMCO-AD-EN-Desc" + i, "Game " + i);
		}
		// the last entry has no link
		phone.attributes.put("NAMCO-AD-EN-URL0", "https://example.com/0");
		phone.attributes.put("NAMCO-AD-EN-URL1", "https://example.com/1");
		BrainGameCanvas game = phone.firstStart();
		phone.choose(203);
		assertEquals(23, BrainGameCanvas.currentState);
		phone.frames(40, 40);
		// The left soft key is 1 on an entry with a link and -1 on the entry without one.
		assertEquals(1, game.leftSoftKey);
		// select shows the notice; back returns to the entry, back again to the menu
		phone.press(FIRE);
		phone.press(BACK);
		assertEquals(23, BrainGameCanvas.currentState);
		phone.press(BACK);
		assertEquals(9, BrainGameCanvas.currentState);
		phone.choose(203);
		phone.frames(40, 40);
		// left from the first entry wraps to the last, where select does nothing
		phone.press(LEFT);
		phone.frames(40, 40);
		assertEquals(-1, game.leftSoftKey);
		phone.press(FIRE);
		// right wraps to the first, then the second; select twice opens its link and ends the game
		phone.press(RIGHT);
		phone.frames(40, 40);
		phone.press(RIGHT);
		phone.frames(40, 40);
		// The first select only shows the notice. The second opens the link and ends the game.
		phone.press(FIRE);
		assertTrue(phone.requests.isEmpty());
		phone.press(FIRE);
		assertEquals("https://example.com/1", phone.requests.elementAt(0));
		assertTrue(phone.destroyed);
	}

	@Test
	public void menuHidesMoreGamesWithoutAttributes() {
		Phone phone = new Phone();
		BrainGameCanvas game = phone.firstStart();
		assertNull(game.gallery);
		// Without attributes there is no gallery, and item 203 is left out of the menu.
		for (int i = 0; i < game.scene.entryFrameCount; i++)
			assertTrue(game.scene.frameIdAt(i) != 203);
	}
}
