/*
 * Checks that the difficulty list on screen 34 wraps both ways and that choosing position 1 sets
 * Airship.difficulty to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyIT {
	@Test
	public void listWrapsAndSelectSetsDifficulty() throws Exception {
		Phone.startToMenu();
		Phone.menu(11);
		Phone.waitScreen(34);
		// UP from 0 wraps to 2, and DOWN from 2 wraps back to 0.
		Phone.key(Phone.UP);
		assertEquals(2, Phone.getInt("GameCanvas2", "menuSelection"));
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.getInt("GameCanvas2", "menuSelection"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(31);
		assertEquals(0, Phone.getInt("Airship", "difficulty"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(34);
	}
}
