/*
 * Full-screen game canvas that turns key events into boolean action slots shared statically with
 * the game, detects a key sequence that ends the level, and flushes each frame to the screen.
 * keyPressed and keyReleased set and clear keyStates by looking the code up in Aeronauts' key
 * lists. pressedKeys is a snapshot taken on each press and stays set until resetPressedKeys.
 * render paints the load screen if one exists, otherwise the running game state. Visibility
 * callbacks pause the game and sound on hide and clear held keys on show.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Input extends GameCanvas {
	private static int lastKey = 0;
	/**
	 * Held keys, one slot per action; a code found in several lists sets several slots.
	 */
	static boolean[] keyStates = new boolean[17];
	/**
	 * A copy of keyStates taken at each press, so a brief press stays visible until
	 * resetPressedKeys clears it.
	 */
	static boolean[] pressedKeys = new boolean[17];
	/**
	 * Fetched once and reused by every render.
	 */
	private static Graphics graphics;
	private boolean needsRedraw = false;
	// Key codes for * # # # # * *, which end the current level
	private static int[] cheatCode = new int[] { 42, 35, 35, 35, 35, 42, 42 };
	/**
	 * The last ten key codes, oldest first.
	 */
	private static int[] keyHistory = new int[10];
	/**
	 * Scratch buffer used to shift keyHistory.
	 */
	private static int[] recentKeys = new int[10];

	public Input() {
		super(false);
		this.setFullScreenMode(true);
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected final void hideNotify() {
		// Does nothing before a game state exists. Otherwise the game is paused, sound is reset
		// and initialized stays cleared until showNotify sets it again.
		if (Aeronauts.gameState != null) {
			GameCanvas2.pauseGame();
			SoundPlayer.reset();
			GameCanvas2.initialized = false;
		}

	}

	protected final void showNotify() {
		GameCanvas2.initialized = true;
		// Clears held keys so that keys down at hide time do not stay set.
		resetKeyStates();
		SoundPlayer.resume();
	}

	/**
	 * Copies the canvas width and height into Aeronauts.screenWidth and screenHeight; exceptions
	 * are swallowed.
	 */
	final void updateScreenSize() {
		try {
			int size;
			int[] corners = new int[] { 15, (size = Aeronauts.screenWidth = this.getWidth()) - 15,
					size - 15, 15 };
			corners = new int[] { 15, 15,
					(size = Aeronauts.screenHeight = this.getHeight()) - 15,
					size - 15 };
		} catch (Exception e) {
			;
		}

	}

	protected final void sizeChanged(int width, int height) {
	}

	public final void render() {
		// needsRedraw is set to true on every call, so each call tries to paint.
		this.needsRedraw = true;
		if (graphics == null)
			graphics = this.getGraphics();

		if (graphics != null) {
			Graphics g = graphics;
			if (this.needsRedraw)
				try {
					// The load screen takes priority; the game paints only while it is running.
					if (Aeronauts.loadScreen != null) {
						Aeronauts.loadScreen.paint(g);
						this.needsRedraw = false;

					} else if (Aeronauts.gameState != null && Aeronauts.gameState.running) {
						Aeronauts.gameState.paint(g);
						g.setColor(16777215);
						this.needsRedraw = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			// Flushes even when nothing was painted, pushing the off-screen buffer as it stands.
			this.flushGraphics(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
		}

	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	protected final void keyPressed(int keyCode) {
		// Shift the new key into the history and compare its tail with the cheat sequence
		lastKey = keyCode;
		// Shifts the history left by one and appends the new code. Once the sequence is typed,
		// keyHistory[3..9] equal cheatCode.
		System.arraycopy(keyHistory, 1, recentKeys, 0, keyHistory.length - 1);
		recentKeys[keyHistory.length - 1] = lastKey;
		System.arraycopy(recentKeys, 0, keyHistory, 0, keyHistory.length);
		// Compares the last seven codes, starting at index 10 - 7 = 3.
		int offset = keyHistory.length - cheatCode.length;
		boolean matched = true;
		int index = 0;

		while (true) {
			if (index >= cheatCode.length) {
				break;
			}

			if (keyHistory[index + offset] != cheatCode[index]) {
				matched = false;
				break;
			}

			++index;
		}

		if (matched)
			Level.triggerLevelEnd();

		// Each action slot is set when the code is in its list.
		if (Aeronauts.contains(keyCode, Aeronauts.keysFive)) {
			keyStates[0] = true;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysSelect)) {
			keyStates[1] = true;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysBack)) {
			keyStates[2] = true;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysLeft)) {
			keyStates[3] = true;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysRight)) {
			keyStates[4] = true;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysUp)) {
			keyStates[5] = true;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysDown)) {
			keyStates[6] = true;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysStar)) {
			keyStates[7] = true;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysSteerLeft))
			keyStates[8] = true;

		if (Aeronauts.contains(keyCode, Aeronauts.keysSteerLeft))
			keyStates[9] = true;

		if (Aeronauts.contains(keyCode, Aeronauts.keysSteerRight))
			keyStates[10] = true;

		if (Aeronauts.contains(keyCode, Aeronauts.keysFire))
			keyStates[11] = true;

		if (Aeronauts.contains(keyCode, Aeronauts.keysAccelerate))
			keyStates[12] = true;

		if (Aeronauts.contains(keyCode, Aeronauts.keysLeft))
			keyStates[13] = true;

		// The snapshot is taken only after every slot has been updated.
		for (int i = 0; i < keyStates.length; ++i)
			pressedKeys[i] = keyStates[i];
	}

	protected final void keyReleased(int keyCode) {
		// Clears the same slots that keyPressed sets, without touching pressedKeys.
		if (Aeronauts.contains(keyCode, Aeronauts.keysFive)) {
			keyStates[0] = false;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysSelect)) {
			keyStates[1] = false;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysBack)) {
			keyStates[2] = false;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysLeft)) {
			keyStates[3] = false;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysRight)) {
			keyStates[4] = false;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysUp)) {
			keyStates[5] = false;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysDown)) {
			keyStates[6] = false;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysStar)) {
			keyStates[7] = false;
		}

		if (Aeronauts.contains(keyCode, Aeronauts.keysSteerLeft))
			keyStates[8] = false;

		if (Aeronauts.contains(keyCode, Aeronauts.keysSteerLeft))
			keyStates[9] = false;

		if (Aeronauts.contains(keyCode, Aeronauts.keysSteerRight))
			keyStates[10] = false;

		if (Aeronauts.contains(keyCode, Aeronauts.keysFire))
			keyStates[11] = false;

		if (Aeronauts.contains(keyCode, Aeronauts.keysAccelerate))
			keyStates[12] = false;

		if (Aeronauts.contains(keyCode, Aeronauts.keysLeft))
			keyStates[13] = false;

	}

	/**
	 * Clears the press snapshot; held keys in keyStates stay set.
	 */
	protected static void resetPressedKeys() {
		for (int i = 0; i < pressedKeys.length; ++i)
			pressedKeys[i] = false;

	}

	/**
	 * Clears held keys but leaves pressedKeys as it is.
	 */
	protected static void resetKeyStates() {
		for (int i = 0; i < keyStates.length; ++i)
			keyStates[i] = false;

	}
}
