/*
 * Checks the settings saved by the first-start prompts, the wrapping of the eight-item menu
 * carousel, and ChunkReader on a stream that gives short reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class MainMenuIT {
	@Test
	public void promptsAnsweredReachTheCarouselOfEightItems() throws Exception {
		Phone.startToMenu();
		assertEquals(0, Phone.stored("lang"));
		assertEquals(1, Phone.stored("selected"));
		assertEquals(0, Phone.stored("sound"));
		assertArrayEquals(new int[] { 0, 11, 2, 13, 1, 3, 16, 6 }, (int[]) Phone.get("GameCanvas2", "menuItems"));
		// LEFT from item 0 wraps to 7, and two RIGHTs then go 7, 0, 1.
		Phone.key(Phone.LEFT);
		assertEquals(7, Phone.getInt("GameCanvas2", "menuSelected"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.getInt("GameCanvas2", "menuSelected"));

		Constructor reader = Phone.type("ChunkReader").getDeclaredConstructor(new Class[] { InputStream.class });
		reader.setAccessible(true);
		// Each read returns at most 16 bytes.
		InputStream trickle = new ByteArrayInputStream(Files.readAllBytes(Paths.get("target/classes/res/menu.dat"))) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 16));
			}
		};
		reader.newInstance(new Object[] { trickle });
		// The second reader starts where the first one stopped in the same stream and must find
		// three frames.
		assertEquals(3, Phone.get(reader.newInstance(new Object[] { trickle }), "frameCount"));
	}
}
