/*
 * Loads packed game resources from the JAR: sprite sets, level maps, grid paths, language tables
 * and a store link, and holds shared lookup tables. loadLayer fills loadedBlocks from one resource
 * file, placing sprites by the slot order in layoutTable, and getBlock hands out those sprites by
 * the block constants. loadLevel and loadGrids read binary chunks through readLevelChunk, which
 * writes straight into static fields of Level and GameCanvas2. Reads of shorts and bytes go
 * through safe helpers that return -1 instead of throwing, so a damaged stream gives odd values
 * rather than an exception.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class ResourceLoader {
	protected static Sprite getBlock(int index) {
		return loadedBlocks[index];
	}
	static {
		// Byte offsets into levels.dat, indexed by level number and used by loadLevel to skip to a
		// level. The later field declaration has no initializer, so this earlier static block's
		// value is the one that stays.
		levelOffsets = (new int[] {
		0, 3498, 7014, 11607, 13551, 16692, 19437, 22920,
		26982, 30501, 33213, 37224, 40626, 43860, 47199 });
	}
	//--- load current layer:
	protected static void loadLayer(int resourceIndex) {
		// size table:
		loadedBlocks = new Sprite[layoutTable[resourceIndex].length];
		// load sprites:
		DataInputStream str = openResource(resourceFiles[resourceIndex]);
		// Sprites are stored one after another in a single stream, so they must be read in file
		// order. Each one lands in the slot given by the layout table for that file.
		for (int i = 0; i < loadedBlocks.length; i++) {
			try {
				loadedBlocks[layoutTable[resourceIndex][i]] = new Sprite(new ChunkReader(str));
				// When a load screen or screen state 35 is active, progress is counted and the
				// canvas is redrawn after each sprite. In state 35 there is also a 5 ms pause.
				if (Aeronauts.loadScreen != null) {
					Aeronauts.loadProgress++;
					Aeronauts.canvas.render();
				} else if (GameCanvas2.screenState == 35) {
					Aeronauts.loadProgress++;
					Aeronauts.canvas.render();
					try { Thread.sleep(5); } catch (Exception ignore) { }
				}
			} catch (Exception e) {
				System.out
						.println("ERROR during loading: " + e.getMessage());
			}
		}
		try { str.close(); } catch (Exception ignore) { }
		System.gc();
	}
	//--- resource file opener:
	private final static DataInputStream openResource(String resourceName) {
		try {
			// The path is always under /res/. Any exception gives null, so callers get no error
			// until they read.
			InputStream istr = "".getClass().getResourceAsStream(
					"/res/" + resourceName);
			return new DataInputStream(istr);
		} catch (Exception e) {
			return null;
		}
	}
	public static Aeronauts midlet = null;
	//--- naive square root:
	public static long isqrt(long n) {
		// Bit-by-bit integer square root. The trial bit starts at 2^30, so inputs below 2^32 give
		// the floor root; for n=10, bit 4 leaves n=6 and root=4, then bit 1 leaves n=1 and root=3.
		long bit = 0x40000000l, root = 0;
		while (bit != 0) {
			long trial = root + bit;
			root = root >> 1;
			if (trial <= n) {
				n -= trial;
				root += bit;
			}
			bit = bit >> 2;
		}
		return root;
	}
	private static int sqrtIterations = 16;
	private static int sqrtShl = 32;
	/**
	 * Newton iteration from x/2, at most sqrtIterations steps. For a long, the shift count 64 is
	 * masked to 0, so the numerator is x itself; for x=100: 50, 26, 14, 10, 10.
	 */
	static long newtonSqrt(long x) {
		long xn = x >> 1;
		int tries = sqrtIterations;
		// Stopping when xn reaches 0 keeps the next step from dividing by zero.
		while (tries-- > 0 && xn != 0) {
			xn = ((xn + ((x << (sqrtShl << 1)) / xn))) >> 1;
		}
		return xn;
	}
	static private int lastVibrateFrame = 0;
	//--- vibrate:
	public static void vibrate(int length) {
		
		// Both the stored "vibra" setting and the canvas flag must allow vibration. Any exception
		// from the display is swallowed.
		if (SettingsStore.getInt("vibra") != 0 && GameCanvas2.vibraEnabled)
			try {
				// Throttles the buzz to one per more than 8 frames since the last one. The length
				// argument is not used; the buzz always lasts 200 ms.
				if ( (GameCanvas2.frameCounter - lastVibrateFrame) > 8) {
					
					Display.getDisplay(midlet).vibrate(200);
					lastVibrateFrame = GameCanvas2.frameCounter;
				}
			} catch (Exception e) {
			};
	}
	
	//--- level table:
	private static int levelOffsets[];
	
	
	//--- load level:
	protected static void loadLevel(int levelIndex) {
		// open level file:
		DataInputStream str = openResource("levels.dat");
		try {
			// A failed skip is ignored, so the header is then read from wherever the stream
			// stands.
			str.skipBytes(levelOffsets[levelIndex]);
		} catch (Exception e) {
		}
		// read level header:
		readShortSafe(str);
		readShortSafe(str);
		Level.blockWidth = readShortSafe(str); // map width, screens
		Level.blockHeight = readShortSafe(str); // map height, screens
		Level.mapWidth = readShortSafe(str); // map width
		Level.mapHeight = readShortSafe(str); // map height
		Level.map = new int[Level.mapWidth * Level.mapHeight];
		// Chunk i is read as type i, so chunk order in the file sets its meaning: 0 map, 1 rails,
		// 2 objects, 3 checkpoints. Only chunks-1 chunks are read.
		short chunks = readShortSafe(str);
		for (int i = 0; i < chunks - 1; i++) {
			readLevelChunk(i, str);
		}
		try { str.close(); } catch (Exception ignore) { }
	}
	private static void readLevelChunk(int type, DataInputStream str) {
		// A leading short of 1 marks run-length data; any other value means plain records.
		boolean compressed = readShortSafe(str) == 1;
		short tiles = readShortSafe(str);
		if (compressed) {
			// run length encoded
			short runLength;
			byte tile;
			// Each run is a short count followed by a byte tile. i walks the map as a linear index
			// and moves forward by the run length.
			for (int i = 0; i < tiles; i += runLength) {
				runLength = readShortSafe(str);
				tile = readByteSafe(str);
				// A tile of -1 marks an empty run that is skipped.
				if (tile == -1)
					continue;
				for (int j = 0; j < runLength; j++) {
					// Turns the linear index into map cells; with mapWidth 20, index 45 gives x=5,
					// y=2.
					int yPos = (i + j) / Level.mapWidth;
					int xPos = (i + j) % Level.mapWidth;
					// create env:
					if (type == 0) {
						Level.map[yPos * Level.mapWidth + xPos] = tile;
					} else
					// create tile:
					if (type == 2 || type == 1) {
						if (type == 1) {
							// In rail chunks, tiles 85 and 86 spawn objects instead of setting a
							// rail.
							if (tile == 85 || tile == 86) {
								Level.spawnTileObject(tile, xPos, yPos, true);
							} else {
								Level.setRailTile(tile, xPos, yPos);
							}
							// if needed for player:
							if (tile == 84) {
								Level.startTile[0] = xPos;
								Level.startTile[1] = yPos - 1;
							}
						}
						if (type == 2) {
							Level.spawnTileObject(tile, xPos, yPos, true);
						}
					}
				}
			}
			return;
		} else {
			// uncompressed records
			if (type == 3)
				Level.checkpoints = new int[tiles][4];
				
			// Grid path points are stored two per record, so the array gets twice as many rows as
			// there are records.
			if (type == 4) {
				GameCanvas2.pathPoints[currentGridIndex] = new short[tiles << 1][2];
			}
			
			for (int i = 0; i < tiles; i++) {
				boolean hasSecondPoint = false;
				short x2 = 0, y2 = 0;
				short tile = readShortSafe(str);
				short x1 = readShortSafe(str), y1 = readShortSafe(str);
				
				// -128 marks a record with a second point
				if (x1 == -128) {
					hasSecondPoint = true;
				}
				
				if (hasSecondPoint) {
					x1 = y1;
					y1 = readShortSafe(str);
				}
				
				if (hasSecondPoint) {
					// constraints in v2
					x2 = readShortSafe(str);
					y2 = readShortSafe(str);
				}
				
				// Checkpoint tiles start at 64, so tile-64 must be below the record count.
				if (type == 3) {
					Level.checkpoints[tile - 64][0] = x1;
					Level.checkpoints[tile - 64][1] = y1;
					
					Level.checkpoints[tile - 64][2] = x2;
					Level.checkpoints[tile - 64][3] = y2;
				}
				if (type == 4) {
					//linked grids constraints
					GameCanvas2.pathPoints[currentGridIndex][tile - 91 << 1][0] = x1;
					GameCanvas2.pathPoints[currentGridIndex][tile - 91 << 1][1] = y1;
					GameCanvas2.pathPoints[currentGridIndex][(tile - 91 << 1) + 1][0] = x2;
					GameCanvas2.pathPoints[currentGridIndex][(tile - 91 << 1) + 1][1] = y2;
					// min x
					if (x1 < GameCanvas2.gridBounds[currentGridIndex][0])
						GameCanvas2.gridBounds[currentGridIndex][0] = x1;
					if (x2 < GameCanvas2.gridBounds[currentGridIndex][0])
						GameCanvas2.gridBounds[currentGridIndex][0] = x2;
					
					// min y
					if (y1 < GameCanvas2.gridBounds[currentGridIndex][1])
						GameCanvas2.gridBounds[currentGridIndex][1] = y1;
					if (y2 < GameCanvas2.gridBounds[currentGridIndex][1])
						GameCanvas2.gridBounds[currentGridIndex][1] = y2;
					
					// max x
					if (x1 > GameCanvas2.gridBounds[currentGridIndex][2])
						GameCanvas2.gridBounds[currentGridIndex][2] = x1;
					if (x2 > GameCanvas2.gridBounds[currentGridIndex][2])
						GameCanvas2.gridBounds[currentGridIndex][2] = x2;
					
					// max y
					if (y1 > GameCanvas2.gridBounds[currentGridIndex][3])
						GameCanvas2.gridBounds[currentGridIndex][3] = y1;
					if (y2 > GameCanvas2.gridBounds[currentGridIndex][3])
						GameCanvas2.gridBounds[currentGridIndex][3] = y2;
				}
			}
		}
	}
	
	
	//--- load grids
	protected static void loadGrids() {
		DataInputStream str = openResource("grids.dat");
		// Grids are read from grids.dat as 15 type-4 chunks in order. currentGridIndex picks which
		// pathPoints and gridBounds row each chunk fills, so it must hold the first grid's index
		// before the loop.
		for (int i = 0; i < 15; i++) {
			readLevelChunk(4, str);
			currentGridIndex++;
		}
		try { str.close(); } catch (Exception ignore) { }
	}
	
	/**
	 * Returns -1 on any failure, including end of stream, so a stored -1 and a failed read look
	 * the same.
	 */
	private static short readShortSafe(DataInputStream str) {
		try {
			return str.readShort();
		} catch (Exception e) {
			return -1;
		}
	}
	private static byte readByteSafe(DataInputStream str) {
		try {
			return str.readByte();
		} catch (Exception e) {
			return -1;
		}
	}
	/**
	 * Resource indices: each one selects both a file in resourceFiles and a slot list in
	 * layoutTable, so those two tables must stay in this order.
	 */
	protected static byte resourceMenu = 0;
	protected static byte resourceBeach = 1;
	protected static byte resourceJungle = 2;
	protected static byte resourceVolcano = 3;
	protected static byte resourceIngame = 4;
	protected static byte resourceRacer3 = 5;
	protected static byte resourceRacer1 = 6;
	protected static byte resourceRacer2 = 7;
	protected static byte resourceTrophy = 8;
	protected static byte resourceMenuIcons = 9;
	/**
	 * Ten entries, filled by the static block below using the resource indices.
	 */
	private static String[] resourceFiles = new String[10];
	private static Sprite[] loadedBlocks;
	static {
		resourceFiles[resourceJungle] = "jungleTiles.dat";
		resourceFiles[resourceBeach] = "beachTiles.dat";
		resourceFiles[resourceVolcano] = "volcanoTiles.dat";
		resourceFiles[resourceRacer2] = "racer_2.s2";
		resourceFiles[resourceRacer1] = "racer_1.s2";
		resourceFiles[resourceRacer3] = "racer_3.s2";
		resourceFiles[resourceMenu] = "menu.dat";
		resourceFiles[resourceIngame] = "ingame.dat";
		resourceFiles[resourceTrophy] = "trophy.dat";		
		resourceFiles[resourceMenuIcons] = "menuIcons.dat";		
	}
	//block slots of each resource file
	protected static byte blockBeachTile = 0;
	/**
	 * Block slot numbers repeat across files because each loadLayer call replaces loadedBlocks
	 * with the sprites of one file.
	 */
	protected static byte blockBeachHazard = 1;
	protected static byte blockJungleTile = 0;
	protected static byte blockJungleHazard = 1;
	protected static byte blockVolcanoTile = 0;
	protected static byte blockVolcanoHazard = 1;
	protected static byte blockVolcanoJet = 2;
	protected static byte blockRail = 0;
	protected static byte blockBarrier = 1;
	protected static byte blockCannon = 2;
	protected static byte blockBullet = 3;
	protected static byte blockExplosion = 4;
	protected static byte blockCorner = 5;
	protected static byte blockDigit = 6;
	protected static byte blockHud = 7;
	protected static byte blockStart = 8;
	protected static byte blockCountdown = 9;
	protected static byte blockSmoke = 10;
	protected static byte blockFinish = 11;
	protected static byte blockSpecialTile = 12;
	protected static byte blockDecor = 13;
	protected static byte blockSpring = 14;
	protected static byte blockSpringB = 15;
	protected static byte blockBoost = 16;
	protected static byte blockBoostB = 17;
	protected static byte blockPit = 18;
	protected static byte blockBanner = 19;
	protected static byte blockAirshipPreview = 0;
	protected static byte blockLevelIcon = 1;
	protected static byte blockSelectorArrow = 0;
	protected static byte blockMenuArrow = 1;
	protected static byte blockGroundTile = 2;
	protected static byte blockLockIcon = 3;
	protected static byte flagE0 = 0;
	protected static byte flagF0 = 0;
	protected static byte flagG0 = 0;
	protected static byte flagH0 = 0;
	// slots filled from each resource file:
	private static int[] menuBlocks = new int[] { 0, blockLevelIcon };
	private static int[] menuIconBlocks = new int[] {
		0,
		blockMenuArrow,
		blockGroundTile,
		blockLockIcon
	};
	/**
	 * Each list has one entry per sprite in its file, and its length sets the size of
	 * loadedBlocks. Every entry here equals its position, so sprites keep file order.
	 */
	private static int[] ingameBlocks = new int[] {
		0,
		blockBarrier,
		blockCannon,
		blockBullet,
		blockExplosion,
		blockCorner,
		blockDigit,
		blockHud,
		blockStart,
		blockCountdown,
		blockSmoke,
		blockFinish,
		blockSpecialTile,
		blockDecor,
		blockSpring,
		blockSpringB,
		blockBoost,
		blockBoostB,
		blockPit,
		blockBanner };
	private static int[] beachBlocks = new int[] { 0, blockBeachHazard };
	private static int[] volcanoBlocks = new int[] {
		0,
		blockVolcanoHazard,
		blockVolcanoJet };
	private static int[] jungleBlocks = new int[] { 0, blockJungleHazard };
	protected static int[] racer3Blocks = new int[] {
	0 };
	private static int[] racer1Blocks = new int[] {
	0 };
	private static int[] racer2Blocks = new int[] {
	0 };
	protected static int[] trophyBlocks = new int[] {
	0 };
	/**
	 * Row order matches the resource index constants, for example row 4 is ingameBlocks.
	 */
	protected static int[][] layoutTable = new int[][] {
		menuBlocks,
		beachBlocks,
		jungleBlocks,
		volcanoBlocks,
		ingameBlocks,
		racer3Blocks,
		racer1Blocks,
		racer2Blocks,
		trophyBlocks,
		menuIconBlocks};
	/**
	 * Shared cursor for grid loading; readLevelChunk writes type-4 data into this row.
	 */
	private static short currentGridIndex = 0;
	
	/**
	 * Filled in order by loadLanguageFile, one string per line of the file.
	 */
	static final String[] languageStrings = new String[90];
	
	
	
	static void loadLanguageNames(String filename) throws UnsupportedEncodingException {
		Vector codes = new Vector();
		Vector names = new Vector();
		String newline = new String(new char[] { '\n' });
		
		InputStream input = "".getClass().getResourceAsStream(
																  "/" + filename);
		DataInputStream str = new DataInputStream(input);
		// At most 10000 bytes are read. The whole buffer is decoded, so unused trailing bytes
		// become NUL characters.
		byte[] buf = new byte[10000];
		try {
			for (int got = 0, r; (r = str.read(buf, got, buf.length - got)) > 0; got += r);
			str.close();
		} catch (Exception e) {
		}
		; // -- input stream
		String text = new String(buf, "UTF-8"); 
		
		// -- find the start of the [lang] section:
		int ofs = text.indexOf("[lang]");
		// Parsing starts on the line after the [lang] header.
		int lineEnd = text.indexOf(newline, ofs);
		// -- until no end..:
		boolean isNext = true;
		while (isNext) {
			int lineStart = lineEnd + 1;
			lineEnd = text.indexOf(newline, lineStart);
			// A -1 from indexOf leaves lineStart at 0 or lineEnd at -1, which ends the scan.
			if (lineStart <= 0 || lineEnd <= 0)
				break;
			// -- substring to language line
			String line = text.substring(lineStart, lineEnd);
			// -- sth found?
			if (line.length() > 1) {
				// Each line is a two-letter code, a comma and a name. A line of one character or
				// less ends the section.
				codes.addElement(line.substring(0, 2));
				// The name runs from after the first comma and drops the last character, so
				// "en,English\r" gives "English".
				names.addElement(line.substring(line.indexOf(",") + 1,
														 line.length() - 1)); // >> no "\r"
			} else isNext = false;
		}
		GameCanvas2.languageCodes = new String[codes.size()];
		GameCanvas2.languageNames = new String[names.size()];
		for(int i = 0; i < GameCanvas2.languageCodes.length; i++){
			GameCanvas2.languageCodes[i] = (String) codes.elementAt(i);
			GameCanvas2.languageNames[i] = (String) names.elementAt(i);
		}
		
	}
	
	
	static void loadUrls() {
		InputStream input = "".getClass().getResourceAsStream(
																			  "/lang.txt");
		byte[] buf = new byte[10000];
		String text = null;
		try {
			for (int got = 0, r; (r = input.read(buf, got, buf.length - got)) > 0; got += r);
			input.close();
			text = new String(buf, "UTF-8");
			
		} catch (Exception e) {
		}
		// The section is only used when [urls] is found after position 0.
		int i = text.indexOf("[urls]");
		if(i > 0){
			
			// Adding 7 skips past "portal=". The value runs up to the newline less one character,
			// which drops a trailing carriage return.
			i = text.indexOf("portal=", i) + 7;
			GameCanvas2.storeUrl =text.substring(i, text.indexOf(new String(new char[] { '\n' }), i)-1);
		}
	}
	/**
	 * Reads one byte from the resource and closes it; a failed read or close throws IOException to
	 * the caller.
	 */
	static void preloadResource(String path) throws IOException {
		InputStream str = "".getClass().getResourceAsStream("/res/" + path);
		DataInputStream datastr = new DataInputStream(str);
		datastr.read();
		datastr.close();
	}
	
	static void loadLanguageFile(String resourceName) throws IOException {
		DataInputStream str = openResource(resourceName);
		// The first two bytes must be FF FE, read here as one big-endian short.
		int magicNumber = str.readUnsignedShort();
		if (magicNumber != 0xFFFE) {
			throw new IOException("Invalid language file");
		}
		boolean eofReached = false;
		boolean backslash = false;
		StringBuffer stringBuf = new StringBuffer();
		// Reads one string per line into each languageStrings slot; running out of data before the
		// last slot throws.
		for (int i = 0; i < languageStrings.length; i++) {
			if (eofReached) {
				throw new IOException("Language file too short");
			}
			try {
				while (true) {
					// Characters are two bytes each, low byte first.
					char c = (char) (str.readUnsignedByte() + (str
																						 .readUnsignedByte() << 8));
					// A backslash followed by n gives a newline; a backslash followed by any other
					// character drops both characters.
					if (backslash) {
						if (c == 'n') {
							stringBuf.append('\n');
						}
						backslash = false;
					} else {
						// A newline ends the current string. Other characters below 32, such as
						// carriage returns, are dropped.
						if (c == '\n') {
							break;
						} else if (c >= 32) {
							if (c == '\\') {
								backslash = true;
							} else {
								stringBuf.append(c);
							}
						}
					}
				}
			} catch (EOFException e) {
				// Hitting the end of the file keeps the partial string; the next pass then throws
				// if more strings are still expected.
				eofReached = true;
			}
			languageStrings[i] = stringBuf.toString();
			stringBuf.setLength(0);
		}
		str.close();
	}
	/**
	 * One full period of sine scaled to ±255: it rises from 0 to 255, falls back through 0 to -255
	 * and climbs back toward 0.
	 */
	public static short[] sineTable = { 0, 4, 8, 13, 17, 22, 26, 31, 35, 39,
			44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99, 103, 107,
			111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156,
			160, 163, 167, 170, 173, 177, 180, 183, 186, 189, 192, 195, 198,
			200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229,
			231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248,
			249, 250, 251, 251, 252, 253, 253, 254, 254, 254, 254, 254, 255,
			254, 254, 254, 254, 254, 253, 253, 252, 251, 251, 250, 249, 248,
			247, 246, 245, 243, 242, 241, 239, 238, 236, 234, 232, 231, 229,
			227, 225, 223, 220, 218, 216, 213, 211, 208, 206, 203, 200, 198,
			195, 192, 189, 186, 183, 180, 177, 173, 170, 167, 163, 160, 156,
			153, 149, 146, 142, 138, 135, 131, 127, 123, 119, 115, 111, 107,
			103, 99, 95, 91, 87, 83, 78, 74, 70, 65, 61, 57, 53, 48, 44, 39, 35,
			31, 26, 22, 17, 13, 8, 4, 0, -4, -8, -13, -17, -22, -26, -31, -35,
			-39, -44, -48, -53, -57, -61, -65, -70, -74, -78, -83, -87, -91,
			-95, -99, -103, -107, -111, -115, -119, -123, -127, -131, -135,
			-138, -142, -146, -149, -153, -156, -160, -163, -167, -170, -173,
			-177, -180, -183, -186, -189, -192, -195, -198, -200, -203, -206,
			-208, -211, -213, -216, -218, -220, -223, -225, -227, -229, -231,
			-232, -234, -236, -238, -239, -241, -242, -243, -245, -246, -247,
			-248, -249, -250, -251, -251, -252, -253, -253, -254, -254, -254,
			-254, -254, -255, -254, -254, -254, -254, -254, -253, -253, -252,
			-251, -251, -250, -249, -248, -247, -246, -245, -243, -242, -241,
			-239, -238, -236, -234, -232, -231, -229, -227, -225, -223, -220,
			-218, -216, -213, -211, -208, -206, -203, -200, -198, -195, -192,
			-189, -186, -183, -180, -177, -173, -170, -167, -163, -160, -156,
			-153, -149, -146, -142, -138, -135, -131, -127, -123, -119, -115,
			-111, -107, -103, -99, -95, -91, -87, -83, -78, -74, -70, -65, -61,
			-57, -53, -48, -44, -39, -35, -31, -26, -22, -17, -13, -8, -4, };
}
