/*
 * Opens menu item 1 and checks that one DOWN scrolls its text, then opens menu item 3 and checks
 * that its version text is 1.0.0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutIT {
	@Test
	public void helpScrollsAndAboutShowsVersion() throws Exception {
		Phone.startToMenu();
		Phone.menu(1);
		Phone.waitScreen(1);
		Phone.key(Phone.DOWN);
		assertTrue(Phone.getInt("GameCanvas2", "scrollOffset") > 0);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(50);
		Phone.menu(3);
		Phone.waitScreen(3);
		assertEquals("1.0.0", Phone.get("GameCanvas2", "versionText"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(50);
	}
}
