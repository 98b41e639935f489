/*
 * Wins all fifteen championship races, enters the name B on screen 38, and checks that it heads
 * the ten-entry score table both in memory and in record store BAHA.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreEntryIT {
	private static String name() throws Exception {
		return (String) Phone.get("GameCanvas2", "enteredName");
	}

	@Test
	public void fifteenWinsGiveTheTrophyAndANameInTheTable() throws Exception {
		Phone.startToMenu();
		Phone.fast();
		Phone.championship();
		for (int race = 0; race < 15; race++) {
			// Between races the track screen may show a dialog, so SOFT_LEFT closes it first.
			if (((Boolean) Phone.get("GameCanvas2", "dialogOpen")).booleanValue()) {
				Phone.key(Phone.SOFT_LEFT);
			}
			Phone.winRace();
			Phone.key(Phone.SOFT_LEFT);
			// After the fifteenth win the screen is 39, not the track screen.
			Phone.waitScreen(race < 14 ? 30 : 39);
		}
		assertEquals(14, Phone.stored("ul"));
		assertEquals(-1, Phone.stored("sg"));
		int score = ((Integer) Phone.get(Phone.player(), "score")).intValue();

		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(38);
		// Nine selects on the first letter leave the name at eight A's.
		Phone.keys(Phone.SOFT_LEFT, 9);
		assertEquals("AAAAAAAA", name());
		// Two LEFTs reach an entry whose selects empty the name.
		Phone.keys(Phone.LEFT, 2);
		Phone.keys(Phone.SOFT_LEFT, 9);
		assertEquals("", name());
		Phone.keys(Phone.RIGHT, 3);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("B", name());
		Phone.keys(Phone.LEFT, 2);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitScreen(50);

		String[] names = (String[]) Phone.get("GameLoop", "playerNames");
		String[] scores = (String[]) Phone.get("GameLoop", "scores");
		assertEquals(10, scores.length);
		assertEquals("B", names[0]);
		assertEquals("" + score, scores[0]);
		// Scores in the table must be in descending order.
		for (int i = 1; i < scores.length; i++) {
			assertTrue(Integer.parseInt(scores[i - 1]) >= Integer.parseInt(scores[i]));
		}
		RecordStore table = RecordStore.openRecordStore("BAHA", false);
		assertEquals(10, table.getNumRecords());
		assertEquals('B', table.getRecord(1)[0]);
		table.closeRecordStore();
	}
}
