import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// Test helper: MicroEmulator's MIDP classes in-process, with records in memory, the suite's
// attributes in a table, and the game stepped frame by frame with keys pressed by code.
public class Phone implements MicroEmulator {

	/**
	 * Read by getAppProperty; tests can add attributes before the game starts.
	 */
	public final Hashtable attributes = new Hashtable();
	/**
	 * Every URL given to platformRequest, which always reports it handled.
	 */
	public final Vector requests = new Vector();
	public boolean destroyed;
	private final RecordStoreManager records = new MemoryRecordStoreManager();
	public BC2MIDlet midlet;
	public BrainGameCanvas game;
	private javax.microedition.lcdui.Image screen;
	// a mini-game in practice: its view, the view's state that waits for an answer, the right answers given,
	// and the time spent in each of the view's states in 50 ms frames
	public GameScene view;
	/**
	 * Tests whose view waits for its answer in another state set this before practice().
	 */
	public int answerState = 8;
	public int right;
	/**
	 * Indexed by view.state, so states must stay below 64.
	 */
	public final int[] timeInState = new int[64];

	public Phone() {
		attributes.put("MIDlet-Name", "More Brain Exercise");
		// The context's platformRequest refuses, while this Phone's own platformRequest records
		// the URL and accepts.
		final EmulatorContext context = new EmulatorContext() {
			NoUiDisplayComponent component = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public org.microemu.DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
		// From here on, record stores, app properties and notifyDestroyed go to this Phone.
		MIDletBridge.setMicroEmulator(this);
		records.init(this);
		// Gives the test thread a MIDlet context before start() makes the MIDlet.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
	}

	/** Starts the game as BC2MIDlet does, without its frame loop: the test steps it. */
	public BrainGameCanvas start() {
		midlet = new BC2MIDlet();
		game = new BrainGameCanvas(midlet);
		return game;
	}

	/** One frame of the given length, with the keys (MIDP key codes) pressed just before it. */
	public void frame(int millis, int[] keyCodes) {
		// Keys, update and render run under the game's monitor, so another thread that locks the
		// game never sees half a frame.
		synchronized (game) {
			step(millis, keyCodes);
		}
	}

	private void step(int millis, int[] keyCodes) {
		// Keys go down before update and up after it, so update sees each key held for exactly
		// this frame.
		for (int i = 0; i < keyCodes.length; i++)
			game.keyPressed(keyCodes[i]);
		game.elapsedMillis = millis;
		game.update();
		for (int i = 0; i < keyCodes.length; i++)
			game.keyReleased(keyCodes[i]);
		if (screen == null)
			screen = javax.microedition.lcdui.Image.createImage(240, 300);
		game.render(screen.getGraphics());
	}

	public void frames(int count, int millis) {
		for (int i = 0; i < count; i++)
			frame(millis, new int[0]);
	}

	public void press(int keyCode) {
		frame(40, new int[] {keyCode});
		frame(40, new int[0]);
	}

	// one press a digit: different keys in a row give the first letter of each (2 = A, 3 = D, 4 = G ...)
	public void type(String digits) {
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	/** Steps 100 ms frames until the game is in the state, 40 s at the most. */
	public void until(int state) {
		for (int i = 0; i < 400 && BrainGameCanvas.currentState != state; i++)
			frame(100, new int[0]);
		assertEquals(state, BrainGameCanvas.currentState);
	}

	// moves the menu cursor down to the item and chooses it with fire
	public void choose(int item) {
		// At most 20 downward presses; the assertion fails if the item is still not under the
		// cursor.
		for (int i = 0; i < 20 && game.scene.currentFrameId() != item; i++)
			press(-2);
		assertEquals(item, game.scene.currentFrameId());
		press(-5);
	}

	/** First start by keys: English, sound off, the title, a new profile "AD", the main menu (state 9). */
	public BrainGameCanvas firstStart() {
		start();
		until(2);
		press(-5);
		until(4);
		press(-2);
		press(-5);
		toProfileMenu();
		newProfile();
		return game;
	}

	// after the sound question: the title (8), a key, the profile menu (19)
	public void toProfileMenu() {
		until(8);
		frames(10, 100);
		// Any key leaves the title.
		press('0');
		until(19);
	}

	// on the profile menu: a new profile named "AD", then the main menu (9)
	public void newProfile() {
		press(-5);
		press(-5);
		// One press per digit gives "AD".
		type("23");
		press(-5);
		until(22);
		press(-5);
		until(9);
	}

	/**
	 * Starts the game and sets it state by state, without keys, to the main menu (9): past the splash, the records and the
	 * title (5-8) and a profile "Tester" (43).
	 */
	public BrainGameCanvas startAtMainMenu() {
		start();
		frames(100, 40);
		game.setState((byte) 5);
		for (int i = 0; BrainGameCanvas.currentState != 8; i++) {
			assertTrue(i < 200);
			frame(40, new int[0]);
		}
		// State 43 makes the profile from this field, so it must be filled first.
		game.nameInput = new MultiTapField(game, 8, 0, "");
		game.nameInput.text = "Tester";
		game.setState((byte) 43);
		frame(40, new int[0]);
		game.setState((byte) 9);
		return game;
	}

	/**
	 * From the main menu, the mini-game as practice at a level (0 easy, 2 normal, 1 hard; state 11 makes the view in mode 3):
	 * its title, instructions and countdown, up to its first answer (answerState).
	 */
	public GameScene practice(int id, int level) {
		startAtMainMenu();
		game.multiplayerActive = false;
		game.puzzleLevel = level;
		BrainGameCanvas.currentGameId = id;
		game.setState((byte) 11);
		view = game.activeView;
		assertEquals(1, view.state);
		// The first two fire presses pass the title and the instructions to state 3, and the third
		// starts the countdown.
		playFrame(-5);
		playFrame(-5);
		assertEquals(3, view.state);
		playFrame(-5);
		waitFor(answerState);
		return view;
	}

	// one 50 ms frame of the practice with the key pressed (0: none), counted to the state it begins in
	public void playFrame(int key) {
		// The time is counted before the frame, so it goes to the state the frame starts in.
		timeInState[view.state] += 50;
		frame(50, key == 0 ? new int[0] : new int[] {key});
	}

	public void waitFor(int state) {
		for (int t = 0; view.state != state; t += 50) {
			// Gives up after 2 minutes of game time.
			assertTrue("stuck in state " + view.state, t < 120000);
			playFrame(0);
		}
	}

	public boolean playing() {
		return view.state == answerState;
	}

	// answers with the key: the mark (7) counts it right or not; then the next answer or the score
	public void key(int key, boolean isRight) {
		playFrame(key);
		assertEquals(7, view.state);
		assertEquals(isRight ? 1 : 0, view.pendingCount);
		if (isRight)
			right++;
		next();
	}

	public void timeout() {
		waitFor(7);
		assertEquals(0, view.pendingCount);
		next();
	}

	// the rest of a round after its answer: the mark, 2 s at the most, then the next answer or the score
	public void next() {
		assertEquals(7, view.state);
		for (int t = 0; view.state == 7; t += 50) {
			assertTrue(t < 2000);
			playFrame(0);
		}
		// States 9 and 10 end the practice, so only for the others is another answer awaited.
		if (view.state != 9 && view.state != 10)
			waitFor(answerState);
	}

	// the end of the practice: bonus counts the right answers, timeSpent the given time, and the score is made of them
	public void checkScore(int spent) {
		waitFor(10);
		assertEquals(right, view.bonus);
		assertEquals(spent, view.timeSpent);
		int timeLeft = Math.max(0, view.timeLimit - view.timeSpent);
		// Each term is (x * 10 / scale + 9) / 10, x / scale rounded up; with right 3 and scale 12
		// the first term is (3000 / 12 + 9) / 10 = 25. timeLimit must be at least 100, or the
		// division is by zero.
		int score = (100 * right * 10 / view.scale + 9) / 10
				+ (66 * (timeLeft / 100) * right * 10 / (view.timeLimit / 100) / view.scale + 9) / 10
				+ (view.stats[5] * right * 10 / view.scale + 9) / 10;
		assertEquals(score, view.score);
		assertTrue(right > 0 && score > 0);
	}

	// a field of the view's own class, read past its access
	public Object field(String name) {
		try {
			// getDeclaredField sees only fields declared in the view's own class, not inherited
			// ones.
			Field f = view.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(view);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int intField(String name) {
		// Throws ClassCastException when the field is not an int.
		return ((Integer) field(name)).intValue();
	}

	public RecordStoreManager getRecordStoreManager() {
		return records;
	}

	public Launcher getLauncher() {
		return null;
	}

	public String getAppProperty(String key) {
		return (String) attributes.get(key);
	}

	public InputStream getResourceAsStream(String name) {
		return Phone.class.getResourceAsStream(name);
	}

	public void notifyDestroyed(MIDletContext context) {
		// Tests read this flag to see that the game asked to be ended.
		destroyed = true;
	}

	public void destroyMIDletContext(MIDletContext context) {
	}

	public int checkPermission(String permission) {
		return 1;
	}

	public boolean platformRequest(String url) {
		requests.addElement(url);
		return true;
	}
}
