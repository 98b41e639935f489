/*
 * Checks that back on menu item 6 leaves without closing, and that two SOFT_LEFTs then close the
 * MIDlet within about five seconds.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitIT {
	@Test
	public void asksThenCloses() throws Exception {
		Phone.startToMenu();
		Phone.menu(6);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(50);
		assertFalse(Phone.destroyed());
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.SOFT_LEFT);
		for (int i = 0; i < 100 && !Phone.destroyed(); i++) {
			Thread.sleep(50);
		}
		assertTrue(Phone.destroyed());
	}
}
