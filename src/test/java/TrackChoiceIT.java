/*
 * Browses the track list of a single race and checks that the last of fifteen positions is locked
 * and refuses to start, and that RIGHT wraps on to a position that starts Level.levelIndex 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackChoiceIT {
	@Test
	public void browsesFifteenTracksAndLockedOnesRefuse() throws Exception {
		Phone.startToMenu();
		Phone.menu(11);
		Phone.waitScreen(34);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(31);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(30);
		Phone.key(Phone.LEFT);
		assertEquals(14, Phone.getInt("GameCanvas2", "levelOrderPos"));
		// Waits 600 ms, as singleRace does, before the selected track is checked.
		Thread.sleep(600);
		assertTrue(((Boolean) Phone.get("GameCanvas2", "levelLocked")).booleanValue());
		Phone.key(Phone.SOFT_LEFT);
		Thread.sleep(300);
		assertEquals(30, Phone.screen());
		Phone.key(Phone.RIGHT);
		Thread.sleep(600);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(100);
		assertEquals(3, Phone.getInt("Level", "levelIndex"));
	}
}
