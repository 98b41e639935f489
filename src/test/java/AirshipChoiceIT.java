/*
 * Picks airship 1 for a single race and checks that the player gets type 1 and that all ships
 * together cover types 0 to 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AirshipChoiceIT {
	@Test
	public void opponentsGetTheOtherTypes() throws Exception {
		Phone.startToMenu();
		Phone.menu(11);
		Phone.waitScreen(34);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(31);
		// LEFT from position 0 wraps to 2; two RIGHTs then go 2, 0, 1.
		Phone.key(Phone.LEFT);
		assertEquals(2, Phone.getInt("GameCanvas2", "selectedAirship"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.getInt("GameCanvas2", "selectedAirship"));
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(30);
		Object[] ships = (Object[]) Phone.get("Level", "ships");
		int seen = 0;
		for (int i = 0; i < ships.length; i++) {
			// Sets one bit per ship type, so types 0, 1 and 2 together give 7.
			seen |= 1 << ((Integer) Phone.get(ships[i], "type")).intValue();
		}
		assertEquals(1, ((Integer) Phone.get(Phone.player(), "type")).intValue());
		assertEquals(7, seen);
		int[][] stats = (int[][]) Phone.get("Airship", "specs2");
		assertTrue(stats[0][0] != stats[1][0] || stats[0][1] != stats[1][1]);
	}
}
