/*
 * Enters the star-and-hash key sequence during a single race, then checks that the player finishes
 * first and that the pending message ends with language string 46.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatCodeIT {
	@Test
	public void starHashHashHashHashStarStarWinsTheRace() throws Exception {
		Phone.startToMenu();
		Phone.singleRace(0, 0, 0);
		Phone.go();
		Phone.cheat();
		Phone.results();
		assertEquals(1, ((Integer) Phone.get(Phone.player(), "sequencenumber")).intValue());
		String first = ((String[]) Phone.get("ResourceLoader", "languageStrings"))[46];
		assertTrue(((String) Phone.get("GameCanvas2", "pendingMessage")).endsWith(first));
	}
}
