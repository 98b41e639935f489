/*
 * Key 5 passes the language prompt, and on the sound prompt that follows, SOFT_RIGHT changes the
 * stored sound setting from 1 to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPromptIT {
	@Test
	public void splashesThenBackTurnsSoundOff() throws Exception {
		Phone.start();
		Phone.waitFor("SplashScreen", "showLanguageMenu", Boolean.TRUE);
		Phone.key(Phone.FIVE);
		Phone.waitFor("SplashScreen", "splashIndex", Integer.valueOf(1));
		Phone.waitFor("SplashScreen", "promptMode", Boolean.TRUE);
		assertEquals(1, Phone.stored("sound"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(50);
		assertEquals(0, Phone.stored("sound"));
	}
}
