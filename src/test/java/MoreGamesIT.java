/*
 * Selecting menu item 16 shows screen 43, and confirming it closes the MIDlet while the emulator
 * shows a message holding a local address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesIT {
	@Test
	public void asksThenHandsThePortalToThePhone() throws Exception {
		final Vector shown = new Vector();
		// Collects the text of every message the emulator shows so that the address can be checked
		// after the MIDlet closes.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				shown.addElement(text);
			}
		});
		Phone.startToMenu();
		Phone.menu(16);
		assertEquals(43, Phone.screen());
		Phone.key(Phone.SOFT_LEFT);
		for (int i = 0; i < 100 && !Phone.destroyed(); i++) {
			Thread.sleep(50);
		}
		assertTrue(Phone.destroyed());
		assertTrue(shown.toString(), shown.toString().contains("http://localhost/"));
	}
}
