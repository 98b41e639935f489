/*
 * Flies a single race and checks that holding UP raises posX, passes a checkpoint and burns fuel.
 * It also checks that LEFT and RIGHT turn the heading, that key 5 fires, and that the opponents
 * pass checkpoints too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceIT {
	@Test
	public void thrustTurnAndFireFlyTheShipThroughGates() throws Exception {
		Phone.startToMenu();
		Phone.singleRace(0, 0, 0);
		Object player = Phone.player();
		int startX = ((Integer) Phone.get(player, "posX")).intValue();
		int fuel = ((Integer) Phone.get(player, "fuelLevel")).intValue();
		Phone.go();
		Phone.hold(Phone.UP, 2500);
		assertTrue(((Integer) Phone.get(player, "posX")).intValue() > startX);
		assertTrue(((Integer) Phone.get(player, "checkpoint")).intValue() > 0);
		assertTrue(((Integer) Phone.get(player, "fuelLevel")).intValue() < fuel);
		int heading = ((Integer) Phone.get(player, "heading")).intValue();
		Phone.hold(Phone.LEFT, 300);
		int left = ((Integer) Phone.get(player, "heading")).intValue();
		// Adding 360 before the modulo keeps the heading difference in 0 to 359 across the wrap;
		// for example, 10 turning to 350 gives (10 - 350 + 360) % 360 = 20, under half a turn.
		assertTrue((heading - left + 360) % 360 > 0 && (heading - left + 360) % 360 < 180);
		Phone.hold(Phone.RIGHT, 300);
		int right = ((Integer) Phone.get(player, "heading")).intValue();
		assertTrue((right - left + 360) % 360 > 0 && (right - left + 360) % 360 < 180);
		assertEquals(-1, ((int[]) Phone.get(player, "lastShot"))[4]);
		// Presses key 5 up to five times until index 4 of lastShot leaves -1.
		for (int i = 0; i < 5 && ((int[]) Phone.get(player, "lastShot"))[4] == -1; i++) {
			Phone.key(Phone.FIVE);
		}
		assertTrue(((int[]) Phone.get(player, "lastShot"))[4] != -1);
		Object[] ships = (Object[]) Phone.get("Level", "ships");
		for (int i = 0; i < ships.length; i++) {
			if (ships[i] != player) {
				assertTrue(((Integer) Phone.get(ships[i], "checkpoint")).intValue() > 0);
			}
		}
		assertFalse(Phone.destroyed());
	}
}
