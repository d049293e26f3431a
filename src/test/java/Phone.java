import java.io.InputStream;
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

	public final Hashtable attributes = new Hashtable();
	public final Vector requests = new Vector();
	public boolean destroyed;
	private final RecordStoreManager records = new MemoryRecordStoreManager();
	public BC2MIDlet midlet;
	public BrainGameCanvas game;

	public Phone() {
		attributes.put("MIDlet-Name", "More Brain Exercise");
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
		MIDletBridge.setMicroEmulator(this);
		records.init(this);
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
		synchronized (game) {
			step(millis, keyCodes);
		}
	}

	private void step(int millis, int[] keyCodes) {
		for (int i = 0; i < keyCodes.length; i++)
			game.keyPressed(keyCodes[i]);
		game.elapsedMillis = millis;
		game.update();
		for (int i = 0; i < keyCodes.length; i++)
			game.keyReleased(keyCodes[i]);
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 300);
		game.render(image.getGraphics());
	}

	public void frames(int count, int millis) {
		for (int i = 0; i < count; i++)
			frame(millis, new int[0]);
	}

	public void press(int keyCode) {
		frame(40, new int[] {keyCode});
		frame(40, new int[0]);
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
