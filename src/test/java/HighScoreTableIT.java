/*
 * Opens menu item 13 and checks that the table holds ten names and that holding DOWN for half a
 * second scrolls it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTableIT {
	@Test
	public void tenEntriesScroll() throws Exception {
		Phone.startToMenu();
		Phone.menu(13);
		Phone.waitScreen(5);
		assertEquals(10, ((String[]) Phone.get("GameLoop", "playerNames")).length);
		Phone.hold(Phone.DOWN, 500);
		assertTrue(Phone.getInt("GameCanvas2", "scrollOffset") > 0);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(50);
	}
}
