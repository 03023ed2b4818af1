package unnamed;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import standin.ServiceServer;
import trireme.Trireme;

/**
 * Runs the MIDlet trireme.Trireme inside MicroEmulator's own context, as
 * org.microemu.app.Headless sets it up ("--rms memory", the JAD's properties
 * with the service stand-in's port), beside the service stand-in started in
 * this JVM. Keys go through the device's buttons and input method to the
 * canvas, with the device's key codes. Waits poll with a time-out.
 */
public class AppHarness {
	public static final String WAV = "stubs/standin/wav/";
	/**
	 * Static and shared by every wait, in milliseconds.
	 */
	public static long timeout = 20000;

	public ServiceServer server;
	public int port;
	private Common emulator;
	private File jad;
	/**
	 * Static, so it is shared by every harness. The constructor clears it.
	 */
	private static final StringBuffer output = new StringBuffer();
	private static final PrintStream out = System.out;

	static { // keeps what is printed, for output()
		// Installed once when the class loads. Each byte goes to the real stream and to output,
		// and the char cast keeps non-ASCII text as separate bytes.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				output.append((char) b);
			}
		}, true));
	}

	/** Starts the service stand-in with catalog.txt and the overlays given (under stubs/standin/, or absolute). */
	public AppHarness(String... overlays) throws Exception {
		output.setLength(0);
		// Binding port 0 yields a free port. The socket is closed at once so the server can bind
		// the port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// catalog.txt always loads first. Overlays follow in the order given, with relative paths
		// taken under stubs/standin/.
		String[] catalogs = new String[overlays.length + 1];
		catalogs[0] = "stubs/standin/catalog.txt";
		for (int i = 0; i < overlays.length; i++)
			catalogs[i + 1] = new File(overlays[i]).isAbsolute() ? overlays[i] : "stubs/standin/" + overlays[i];
		server = ServiceServer.start(port, catalogs);
		jad = File.createTempFile("trireme", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("src/main/jad/trireme.jad").toPath()), "UTF-8");
		Files.write(jad.toPath(), text.replace("127.0.0.1:8642", "127.0.0.1:" + port).getBytes("UTF-8"));
		// sunrise.wav is the default recording. Call mic() before start to change it.
		mic("sunrise.wav");
		System.setProperty("trireme.contacts", "stubs/contacts.txt");
	}

	/** The microphone stand-in's recording: a WAV under stubs/standin/wav/. */
	public AppHarness mic(String wav) {
		System.setProperty("trireme.mic", WAV + wav);
		return this;
	}

	/** Starts the MIDlet with a fresh (memory) RMS. */
	public AppHarness start() throws Exception {
		// "--rms memory" gives each start an empty store. restart() reuses this emulator, so the
		// store survives it.
		emulator = emulator("--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(),
				"trireme.Trireme");
		return launch();
	}

	/** Sets up MicroEmulator's context as org.microemu.app.Headless does, with the default device. */
	public static Common emulator(String... args) {
		System.setProperty("java.awt.headless", "true");
		new Headless(); // its Common becomes the MIDletBridge's emulator
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		emulator.initParams(new ArrayList(Arrays.asList(args)), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		return emulator;
	}

	/** Starts fresh and takes "Start Trireme" on the welcome screen: setup, then the tags list. */
	public AppHarness startToTags() throws Exception {
		start();
		waitFor(WelcomeScreen.class);
		press("fire");
		waitFor(TagListScreen.class);
		return this;
	}

	/** Moves the current screen's list (a field) to the row with the command id given and selects it. */
	public void choose(String list, int id) throws Exception {
		ItemList l = (ItemList) field(list);
		// Goes to the top, then down at most 9 times. If the id is not reached, fire selects
		// whatever row the cursor is on.
		while (l.selected > 0)
			press("up");
		for (int i = 0; l.getSelectedId() != id && i < 9; i++)
			press("down");
		press("fire");
	}

	/** Ends the MIDlet and starts it again on the same RMS (a second start). */
	public AppHarness restart() throws Exception {
		destroy();
		return launch();
	}

	private AppHarness launch() {
		emulator.initMIDlet(true);
		// The MIDlet counts as running once its canvas has a screen.
		waitUntil("the MIDlet's canvas", new Callable<Boolean>() {
			public Boolean call() {
				return app() != null && app().canvas != null && app().canvas.screen != null;
			}
		});
		return this;
	}

	public Trireme app() {
		return (Trireme) MIDletBridge.getCurrentMIDlet();
	}

	public ScreenCanvas canvas() {
		return app().canvas;
	}

	public BaseScreen screen() {
		return app().canvas.screen;
	}

	/** Presses and releases device keys: sl sr (soft keys), fire, up down left right, 0-9, * #. */
	public AppHarness press(String... keys) {
		for (int i = 0; i < keys.length; i++) {
			// Pairs of a short name and the device's button name. Other names longer than one
			// character are upper-cased, for example up becomes UP.
			String[] names = { "sl", "SOFT1", "sr", "SOFT2", "fire", "SELECT", "*", "ASTERISK", "#", "POUND" };
			String name = keys[i].length() > 1 ? keys[i].toUpperCase() : keys[i];
			for (int j = 0; j < names.length; j += 2)
				if (names[j].equals(keys[i])) name = names[j + 1];
			J2SEButton button = null;
			// Both hard and soft buttons are searched. The last button with the name wins.
			List all = new ArrayList(DeviceFactory.getDevice().getButtons());
			all.addAll(DeviceFactory.getDevice().getSoftButtons());
			for (int j = 0; j < all.size(); j++)
				if (name.equals(((J2SEButton) all.get(j)).getName())) button = (J2SEButton) all.get(j);
			if (button == null) throw new IllegalArgumentException("no key " + keys[i]);
			J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
			// Only single-character keys hand a character to the input method. Named keys hand
			// '\0'.
			char c = name.length() == 1 ? name.charAt(0) : '\0';
			input.buttonPressed(button, c);
			input.buttonReleased(button, c);
			// Each key waits 300 ms, which the assertions right after a press depend on.
			pause(300);
		}
		return this;
	}

	/** What the app and the stand-in printed since this harness began (the stand-in: "POST /path {..} -> answer"). */
	public String output() {
		return output.toString();
	}

	/** How many times the text occurs in output(), e.g. count("POST /config "). */
	public int count(String text) {
		int n = 0;
		// Overlapping matches count, because the search resumes one past each match.
		for (int i = output.indexOf(text); i >= 0; i = output.indexOf(text, i + 1)) n++;
		return n;
	}

	/** Waits until the current screen is of the class given, and returns it. */
	public <T extends BaseScreen> T waitFor(final Class<T> type) {
		waitUntil("screen " + type.getName(), new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(screen());
			}
		});
		return type.cast(screen());
	}

	/** Waits until the condition holds; else fails naming it and the screen. */
	public void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			try {
				// An exception from the condition, for example while no screen exists yet, counts
				// as not yet and is retried.
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (Exception retry) {
			}
			// The deadline is checked only after a try, so even a timeout of 0 gives the condition
			// one try.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; screen is "
						+ (app() == null || app().canvas == null ? "none" : Trireme.describe(screen())));
			pause(100);
		}
	}

	/** Waits until a canvas attribute (key with braces, e.g. "{title}") is set; returns it. */
	public Object waitForAttribute(final String key) {
		waitUntil("attribute " + key, new Callable<Boolean>() {
			public Boolean call() {
				return attribute(key) != null;
			}
		});
		return attribute(key);
	}

	public Object attribute(String key) {
		return canvas().attributes.get(key);
	}

	/** A field of the current screen (any access), by name, searched up its classes. */
	public Object field(String name) throws Exception {
		return field(screen(), name);
	}

	public static Object field(Object of, String name) throws Exception {
		// The search goes from the screen's own class upward. A subclass field hides a superclass
		// field of the same name.
		for (Class c = of.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(of);
			} catch (NoSuchFieldException next) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Saves what the display shows as a PNG (for looking at a failure). */
	public void shot(String path) throws Exception {
		org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) field(emulator, "emulatorContext");
		J2SEMutableImage display = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
		ImageIO.write((java.awt.image.BufferedImage) display.getImage(), "png", new File(path));
	}

	/** Ends the MIDlet (as the phone does). */
	public void destroy() {
		Trireme app = app();
		if (app != null) {
			// An exception from destroyApp is ignored, so the MIDlet context is destroyed anyway.
			try {
				MIDletBridge.getMIDletAccess(app).destroyApp(true);
			} catch (Exception ignore) {
			}
			MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(app));
		}
	}

	/** Ends the MIDlet and stops the service stand-in. */
	public void stop() {
		destroy();
		// The MIDlet ends first, so it makes no further requests to a stopped server.
		server.stop();
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignore) {
		}
	}
}
