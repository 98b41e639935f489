import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests play on: MicroEmulator started headless in the test JVM with the
 * MIDlet's JAD, key presses sent to the current canvas, the game's state read through the
 * MIDlet's own class loader.
 */
final class Phone {
	/**
	 * Negative codes are the emulator's arrow and soft keys. FIVE, STAR and HASH are the character
	 * codes of '5', '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int FIVE = 53, STAR = 42, HASH = 35;

	/**
	 * Set by start(). destroyed() compares the current MIDlet against it.
	 */
	private static MIDlet midlet;

	static void start() throws Exception {
		Headless.main(new String[] { "target/aeronauts.jad" });
		// The MIDlet is created on another thread, so this polls until it exists.
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
			Thread.sleep(50);
		}
	}

	/** Starts the game and answers the first-start prompts (English, sound off) up to the main menu. */
	static void startToMenu() throws Exception {
		start();
		waitFor("SplashScreen", "showLanguageMenu", Boolean.TRUE);
		key(SOFT_LEFT);
		waitFor("SplashScreen", "promptMode", Boolean.TRUE);
		key(SOFT_RIGHT);
		// Canvas fields are read through gameState, so the splash must be gone and the canvas must
		// exist first.
		while (get("Aeronauts", "loadScreen") != null || get("Aeronauts", "gameState") == null) {
			Thread.sleep(50);
		}
		idle();
	}

	static Class type(String name) throws Exception {
		// Loaded through the MIDlet's own class loader, so that the statics read here are the ones
		// the running game uses.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A field of a game class: static, or of the splash screen or the game canvas while it is shown. */
	static Object get(String type, String name) throws Exception {
		Field f = field(type(type), name);
		if (Modifier.isStatic(f.getModifiers())) {
			return f.get(null);
		}
		// Instance fields come from Aeronauts.loadScreen for SplashScreen and from
		// Aeronauts.gameState otherwise. The result is null while that owner is null.
		Object owner = field(type("Aeronauts"), type.equals("SplashScreen") ? "loadScreen" : "gameState").get(null);
		return owner == null ? null : f.get(owner);
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner.getClass(), name).get(owner);
	}

	static void set(String type, String name, Object value) throws Exception {
		// Static fields only.
		field(type(type), name).set(null, value);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner.getClass(), name).set(owner, value);
	}

	static int getInt(String type, String name) throws Exception {
		return ((Number) get(type, name)).intValue();
	}

	static Object call(String type, String name, Class[] types, Object[] args) throws Exception {
		Method m = type(type).getDeclaredMethod(name, types);
		m.setAccessible(true);
		// Static methods only, so there is no receiver.
		return m.invoke(null, args);
	}

	static Object player() throws Exception {
		return get("Level", "player");
	}

	static int screen() throws Exception {
		return getInt("GameCanvas2", "screenState");
	}

	static void waitFor(String type, String name, Object value) throws Exception {
		// Fails after 30 seconds and reports the last value seen.
		long end = System.currentTimeMillis() + 30000;
		while (!value.equals(get(type, name))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(type + "." + name + " is " + get(type, name) + ", not " + value);
			}
			Thread.sleep(20);
		}
	}

	static void waitScreen(int state) throws Exception {
		waitFor("GameCanvas2", "screenState", Integer.valueOf(state));
		idle();
	}

	/** Waits until no screen transition runs, so that the next key is read. */
	static void idle() throws Exception {
		waitFor("GameCanvas2", "transitioning", Boolean.FALSE);
		Thread.sleep(100);
	}

	/** Presses and releases a key, once the game has read it. */
	static void key(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		// The game's own array is polled. The loop waits up to 200 ms for the game to see the
		// press, then up to 2 s for it to clear. Releasing only then keeps a tap from falling
		// between frames.
		boolean[] pressed = (boolean[]) get("Input", "pressedKeys");
		for (int i = 0; i < 40 && !any(pressed); i++) {
			Thread.sleep(5);
		}
		for (int i = 0; i < 400 && any(pressed); i++) {
			Thread.sleep(5);
		}
		Thread.sleep(40);
		display.keyReleased(code);
		Thread.sleep(40);
	}

	private static boolean any(boolean[] states) {
		for (int i = 0; i < states.length; i++) {
			if (states[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike key(), this does not wait for the game. The hold time alone decides how far it acts.
	 */
	static void hold(int code, long millis) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(millis);
		display.keyReleased(code);
		Thread.sleep(60);
	}

	static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	/** Moves the main menu carousel to the item with this id and selects it. */
	static void menu(int item) throws Exception {
		int[] items = (int[]) get("GameCanvas2", "menuItems");
		// Presses RIGHT until the id is selected. This never ends if the id is not in the
		// carousel.
		while (items[getInt("GameCanvas2", "menuSelected")] != item) {
			key(RIGHT);
		}
		key(SOFT_LEFT);
	}

	/** Single race from the main menu: difficulty, airship and track by their list positions, up to the start line. */
	static void singleRace(int difficulty, int airship, int track) throws Exception {
		menu(11);
		waitScreen(34);
		keys(DOWN, difficulty);
		key(SOFT_LEFT);
		waitScreen(31);
		keys(RIGHT, airship);
		key(SOFT_LEFT);
		waitScreen(30);
		keys(RIGHT, track);
		// TrackChoiceIT also waits 600 ms after moving before it reads levelLocked.
		Thread.sleep(600);
		key(SOFT_LEFT);
		waitScreen(100);
		waitFor("Level", "gameRunning", Boolean.TRUE);
	}

	/** A new championship from the main menu with the first airship, up to the track screen. */
	static void championship() throws Exception {
		menu(0);
		waitScreen(31);
		key(SOFT_LEFT);
		waitScreen(30);
	}

	/** Presses select on the start line and waits for the countdown to end. */
	static void go() throws Exception {
		key(SOFT_LEFT);
		waitFor("Level", "intro", Boolean.FALSE);
		waitFor("Level", "countdownActive", Boolean.FALSE);
	}

	/** The key sequence that ends the current race as a win. */
	static void cheat() throws Exception {
		int[] code = { STAR, HASH, HASH, HASH, HASH, STAR, STAR };
		for (int i = 0; i < code.length; i++) {
			key(code[i]);
		}
	}

	/** From the track screen: starts the race, wins it with the key sequence and goes on to the results. */
	static void winRace() throws Exception {
		key(SOFT_LEFT);
		waitScreen(100);
		go();
		cheat();
		results();
	}

	/** Waits for the race's end and goes on to the results. */
	static void results() throws Exception {
		// finishTick stays -1 until the race ends.
		while (getInt("Level", "finishTick") == -1) {
			Thread.sleep(20);
		}
		key(SOFT_LEFT);
		waitScreen(33);
	}

	/** Lets the game loop run without waiting between frames. */
	static void fast() throws Exception {
		set("GameCanvas2", "targetFrameTime", Long.valueOf(0));
	}

	/** An int setting as the record store "BAC" holds it. */
	static int stored(String key) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("BAC", false);
		try {
			// Records alternate between key and value, starting at record 1. The bound i < count
			// keeps i + 1 in range.
			for (int i = 1; i < rs.getNumRecords(); i += 2) {
				if (new String(rs.getRecord(i)).equals(key)) {
					byte[] v = rs.getRecord(i + 1);
					// Big-endian four-byte int, e.g. bytes 0, 0, 1, 2 give 258.
					return (v[0] << 24) | ((v[1] & 255) << 16) | ((v[2] & 255) << 8) | (v[3] & 255);
				}
			}
		} finally {
			rs.closeRecordStore();
		}
		// A missing key fails the test instead of giving a default.
		throw new AssertionError("no setting " + key);
	}

	static boolean destroyed() {
		// Any other MIDlet, or none at all, counts as destroyed.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}
}
