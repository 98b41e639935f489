/*
 * Wins the first championship race and checks that race 1 comes next, that the stored settings ul,
 * sg and sgac match that progress and the score, and that selecting the next race sets
 * Airship.difficulty to -4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChampionshipWinIT {
	@Test
	public void aWinSavesProgressAndGoesToTheNextRace() throws Exception {
		Phone.startToMenu();
		Phone.fast();
		Phone.championship();
		Phone.winRace();
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(30);
		assertEquals(1, Phone.getInt("GameCanvas2", "levelIndex"));
		assertEquals(1, Phone.stored("ul"));
		assertEquals(1, Phone.stored("sg"));
		assertEquals(((Integer) Phone.get(Phone.player(), "score")).intValue(), Phone.stored("sgac"));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(-4, Phone.getInt("Airship", "difficulty"));
	}
}
