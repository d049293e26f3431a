import static org.junit.Assert.*;

import org.junit.Test;

// The five text banks (language 0-4) and a first start in German.
public class LanguageTest {

	static final int[] BANKS = {11264, 12288, 13312, 14336, 15360};
	static final String[] VARIANTS = {"EN", "FR", "IT", "DE", "ES"};

	@Test
	public void everyBankHoldsEveryEnglishText() {
		BrainGameCanvas game = new Phone().start();
		game.loadTexts(11264);
		// A text that is empty in English may stay empty in the other banks.
		String[] english = new String[2000];
		for (int id = 0; id < english.length; id++)
			english[id] = game.getText(id);
		for (int bank = 1; bank < BANKS.length; bank++) {
			game.loadTexts(BANKS[bank]);
			for (int id = 0; id < english.length; id++)
				if (english[id].length() > 0)
					assertTrue(BANKS[bank] + " lacks text " + id, game.getText(id).trim().length() > 0);
			// the suite attribute name is not translated; the gallery reads its own variant
			assertEquals(english[419], game.getText(419));
			// Text 468 is the bank's own variant, the one the gallery uses in its attribute names.
			assertEquals(VARIANTS[bank], game.getText(468));
		}
	}

	@Test
	public void firstStartInGerman() {
		Phone phone = new Phone();
		BrainGameCanvas game = phone.start();
		phone.until(2);
		// what the language menu's item for language 3 does
		game.language = 3;
		game.setState((byte) 3);
		phone.until(4);
		assertEquals("Ton?", game.getText(482));
		phone.press(-2);
		phone.press(-5);
		phone.toProfileMenu();
		phone.newProfile();
		assertEquals("AD", game.saveNames[0]);
		// the next start reads the language back from the profile
		game = phone.start();
		phone.until(1);
		assertEquals(3, game.language);
		assertEquals("Tägliches Training", game.getText(483));
	}
}
