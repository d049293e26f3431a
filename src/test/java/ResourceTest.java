/*
 * Checks the main sources against the resource files. Every file directly in src/main/java is read
 * into one string, and literal ids passed to getText, loadSprites, loadBytes and loadSpriteSet are
 * found by regular expression; each id must load to something non-empty. A third test calls the
 * private daily selection by reflection for every unlock set.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ResourceTest {

	private static String sources() throws Exception {
		StringBuilder all = new StringBuilder();
		for (File f : new File("src/main/java").listFiles())
			all.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return all.toString();
	}

	private static TreeSet<Integer> ids(String regex) throws Exception {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		Matcher m = Pattern.compile(regex).matcher(sources());
		while (m.find())
			ids.add(Integer.decode(m.group(1)));
		return ids;
	}

	@Test
	public void everyTextTheCodeUsesIsInTheBank() throws Exception {
		BrainGameCanvas game = new Phone().start();
		game.loadTexts(11264);
		TreeSet<Integer> used = ids("getText\\((\\d+)\\)");
		// computed ids: game names, word groups and words, dice texts, weekdays and months, ranks, hints
		int[][] ranges = {{22, 36}, {146, 163}, {186, 251}, {265, 270}, {296, 314}, {322, 333}, {370, 393}, {401, 416}, {469, 471}};
		for (int[] r : ranges)
			for (int id = r[0]; id <= r[1]; id++)
				used.add(id);
		for (int id : used)
			assertTrue("text " + id, game.getText(id).length() > 0);
	}

	@Test
	public void everyResourceTheCodeLoadsIsWellFormed() throws Exception {
		new Phone();
		String number = "(0x[0-9a-fA-F]+|\\d+)";
		for (int id : ids("loadSprites\\(" + number + "[,)]"))
			assertTrue("sprites " + id, ResourceLoader.loadSprites(id).length > 0);
		for (int id : ids("loadBytes\\(" + number + "\\)"))
			assertTrue("bytes " + id, ResourceLoader.loadBytes(id).length > 0);
		BrainGameCanvas game = new Phone().start();
		for (int id : ids("loadSpriteSet\\(" + number + ","))
			assertNotNull("table " + id, game.loadSpriteSet(id, 0, id == 6144 ? 1 : 0, id == 6145 ? 1 : 0));
	}

	@Test
	public void dailyTrioIsFoundForEveryUnlockSet() throws Exception {
		BrainGameCanvas game = new Phone().start();
		java.lang.reflect.Method rebuild = BrainGameCanvas.class.getDeclaredMethod("rebuildSelection", int.class);
		java.lang.reflect.Method recompute = BrainGameCanvas.class.getDeclaredMethod("recomputeAchievementMask");
		rebuild.setAccessible(true);
		recompute.setAccessible(true);
		game.saveNames[0] = "A";
		for (int level = 0; level <= 7; level++)
			for (int extra = 0; extra < 4; extra++) {
				// (2 << level) - 1 sets bits 0 to level, giving 7 for level 2, and extra adds bits
				// 8 and 9 in all four combinations; the achievement mask is recomputed from these
				// flags before any selection.
				game.unlockFlags = ((2 << level) - 1) | (extra << 8);
				recompute.invoke(game);
				for (int round = 0; round < 20; round++) {
					// Rebuilt twenty times per flag set; every pick must be three unlocked games.
					rebuild.invoke(game, 0);
					assertEquals(3, game.selectedIds.length);
					for (int id : game.selectedIds)
						assertTrue(game.isGameUnlocked(id));
				}
			}
	}
}
