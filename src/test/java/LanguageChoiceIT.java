/*
 * On the first-start language prompt, picks the second language and checks that it is saved to
 * record store BAC and that strings reload in German.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageChoiceIT {
	@Test
	public void rightThenSelectSavesGerman() throws Exception {
		Phone.start();
		Phone.waitFor("SplashScreen", "showLanguageMenu", Boolean.TRUE);
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.getInt("GameCanvas2", "languageIndex"));
		Phone.key(Phone.LEFT);
		Phone.key(Phone.LEFT);
		assertEquals(1, Phone.getInt("GameCanvas2", "languageIndex"));
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("SplashScreen", "showLanguageMenu", Boolean.FALSE);
		assertEquals(1, Phone.stored("selected"));
		assertEquals(1, Phone.stored("lang"));
		// Index 2 of languageStrings holds the single race label, which reads Einzelrennen in
		// German.
		String single = ((String[]) Phone.get("ResourceLoader", "languageStrings"))[2];
		assertEquals("Einzelrennen", single);
	}
}
