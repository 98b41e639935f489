/*
 * Spawns two effects into a fresh two-slot array through Level.spawnEffect and draws them with
 * Level.drawEffects onto a black image. It then checks for white at (50,30) and (60,60), half of
 * the spawned (100,60) and (100,120), and for black at the corner.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EffectsIT {
	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so the result compares with plain RGB values such as 0xFFFFFF.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void effectsAreDrawnWhereTheyWereSpawned() throws Exception {
		Phone.startToMenu();
		int[][] effects = new int[2][12];
		effects[0][8] = effects[1][8] = -1;
		Phone.set("Level", "effectsBelow", effects);
		Phone.set("Level", "trailFade", new int[] { 0xFFFFFF });
		Class[] spawn = { short.class, int.class, int.class, int.class, int.class, boolean.class };
		Phone.call("Level", "spawnEffect", spawn, new Object[] { Short.valueOf((short) 5), 100, 60, -1, -1, false });
		Phone.call("Level", "spawnEffect", spawn, new Object[] { Short.valueOf((short) 0), 100, 120, 140, 120, false });
		Image image = Image.createImage(176, 208);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		Method draw = Phone.type("Level").getDeclaredMethod("drawEffects", new Class[] { Graphics.class, int[][].class });
		draw.setAccessible(true);
		// drawEffects is static, so invoke gets a null target.
		draw.invoke(null, new Object[] { g, effects });
		assertEquals(0xFFFFFF, pixel(image, 50, 30));
		assertEquals(0xFFFFFF, pixel(image, 60, 60));
		assertEquals(0, pixel(image, 0, 0));
	}
}
