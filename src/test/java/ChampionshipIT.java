/*
 * Wins one championship race and checks two things: the first entry of menu item 0 restores the
 * saved score and race 1, and the second entry asks before restarting at race 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipIT {
	private static int score() throws Exception {
		return ((Integer) Phone.get(Phone.player(), "score")).intValue();
	}

	@Test
	public void continueRestoresTheSavedGameAndStartOverAsksFirst() throws Exception {
		Phone.startToMenu();
		Phone.fast();
		Phone.championship();
		Phone.winRace();
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(30);
		Phone.key(Phone.SOFT_LEFT);
		int saved = score();
		assertTrue(saved > 0);

		// SOFT_RIGHT on the track screen opens a dialog, and SOFT_LEFT confirms leaving.
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(30, Phone.screen());
		assertTrue(((Boolean) Phone.get("GameCanvas2", "dialogOpen")).booleanValue());
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(50);

		Phone.menu(0);
		Phone.waitScreen(40);
		// The score reads 0 here until the first entry reloads it.
		assertEquals(0, score());
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(30);
		assertEquals(saved, score());
		assertEquals(1, Phone.getInt("GameCanvas2", "levelIndex"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(50);

		Phone.menu(0);
		Phone.waitScreen(40);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SOFT_LEFT);
		// The second entry asks first, so one SOFT_LEFT stays on screen 40.
		assertEquals(40, Phone.screen());
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(31);
		assertEquals(0, Phone.getInt("GameCanvas2", "levelIndex"));
	}
}
