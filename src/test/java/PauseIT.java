/*
 * Checks that back during a race opens the pause menu and that the platform's pauseApp does the
 * same. It also checks that options opened from the pause menu return to the race screen, and that
 * quitting asks first and stops the race.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseIT {
	private static boolean paused() throws Exception {
		return ((Boolean) Phone.get("GameCanvas2", "inGame")).booleanValue();
	}

	@Test
	public void backPausesAndQuitAsksFirst() throws Exception {
		Phone.startToMenu();
		Phone.singleRace(0, 0, 0);
		Phone.go();
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(paused());
		// The pause menu offers items 4, 2, 1 and 5, and SOFT_LEFT on the first one resumes.
		assertArrayEquals(new int[] { 4, 2, 1, 5 }, (int[]) Phone.get("GameCanvas2", "menuItems"));
		Phone.key(Phone.SOFT_LEFT);
		assertFalse(paused());

		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(paused());
		Phone.menu(2);
		Phone.waitScreen(4);
		Phone.keys(Phone.DOWN, 2);
		assertEquals(0, Phone.getInt("GameCanvas2", "menuSelection"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(100);

		Phone.menu(5);
		assertTrue(((Boolean) Phone.get("GameCanvas2", "dialogOpen")).booleanValue());
		// SOFT_RIGHT dismisses the quit dialog and leaves the race running, while two SOFT_LEFTs
		// confirm and stop it.
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(((Boolean) Phone.get("GameCanvas2", "dialogOpen")).booleanValue());
		assertTrue(((Boolean) Phone.get("Level", "gameRunning")).booleanValue());
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(50);
		assertFalse(((Boolean) Phone.get("Level", "gameRunning")).booleanValue());
	}
}
