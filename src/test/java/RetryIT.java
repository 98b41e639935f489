/*
 * Lets every opponent finish a championship race before the player, then checks that the player
 * places after first, that a retry dialog is offered, and that the race restarts with score 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryIT {
	@Test
	public void aLossOffersARetry() throws Exception {
		Phone.startToMenu();
		Phone.fast();
		Phone.championship();
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(100);
		Phone.go();
		Object player = Phone.player();
		Object[] ships = (Object[]) Phone.get("Level", "ships");
		for (int i = 0; i < ships.length; i++) {
			// Waits on each opponent, skipping the player, until its finished flag is set.
			while (ships[i] != player && !((Boolean) Phone.get(ships[i], "finished")).booleanValue()) {
				Thread.sleep(100);
			}
		}
		// Sets isComputer on the player so that the race can end without keys, and results then
		// waits for finishTick.
		Phone.set(player, "isComputer", Boolean.TRUE);
		Phone.results();
		assertTrue(((Integer) Phone.get(player, "sequencenumber")).intValue() > 1);
		assertEquals(6, ((Integer) Phone.get(player, "laps")).intValue());
		assertTrue(((Integer) Phone.get(player, "score")).intValue() >= 400);
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(((Boolean) Phone.get("GameCanvas2", "dialogOpen")).booleanValue());
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(100);
		assertEquals(Boolean.TRUE, Phone.get("Level", "intro"));
		assertEquals(0, ((Integer) Phone.get(player, "score")).intValue());
	}
}
