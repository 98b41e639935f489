/*
 * Toggles options on screen 4 and checks that changes reach record store BAC only on leaving, then
 * writes keys through SettingsStore directly.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsIT {
	@Test
	public void togglesAreSavedOnLeaving() throws Exception {
		Phone.startToMenu();
		Phone.menu(2);
		Phone.waitScreen(4);
		Phone.key(Phone.RIGHT);
		// RIGHT changes sound in memory only, so the stored value is still 0.
		assertEquals(1, Phone.call("SettingsStore", "getInt", new Class[] { String.class }, new Object[] { "sound" }));
		assertEquals(0, Phone.stored("sound"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		// The language switch takes effect at once, loading German strings before leaving.
		assertEquals("Einzelrennen", ((String[]) Phone.get("ResourceLoader", "languageStrings"))[2]);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(50);
		assertEquals(1, Phone.stored("sound"));
		assertEquals(0, Phone.stored("vibra"));
		assertEquals(1, Phone.stored("lang"));

		// Written as Vibra, the value is read back from the store under the key vibra; save then
		// writes the extra key that saveKey did not.
		Phone.call("SettingsStore", "putInt", new Class[] { String.class, int.class }, new Object[] { "Vibra", Integer.valueOf(1) });
		Phone.call("SettingsStore", "saveKey", new Class[] { String.class }, new Object[] { "Vibra" });
		assertEquals(1, Phone.stored("vibra"));
		Phone.call("SettingsStore", "putInt", new Class[] { String.class, int.class }, new Object[] { "extra", Integer.valueOf(7) });
		Phone.call("SettingsStore", "save", new Class[0], new Object[0]);
		assertEquals(7, Phone.stored("extra"));
	}
}
