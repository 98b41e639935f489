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
		levelOffsets = (new int[] {
		0, 3498, 7014, 11607, 13551, 16692, 19437, 22920,
		26982, 30501, 33213, 37224, 40626, 43860, 47199 });
	}
	//--- load current layer:
	protected static void loadLayer(int layerIndex) {
		// size table:
		loadedBlocks = new Sprite[layoutTable[layerIndex].length];
		// load sprites:
		DataInputStream str = openResource(resourceFiles[layerIndex]);
		for (int i = 0; i < loadedBlocks.length; i++) {
			try {
				loadedBlocks[layoutTable[layerIndex][i]] = new Sprite(new ChunkReader(str));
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
	private final static DataInputStream openResource(String res_name) {
		try {
			InputStream istr = "".getClass().getResourceAsStream(
					"/res/" + res_name);
			return new DataInputStream(istr);
		} catch (Exception e) {
			return null;
		}
	}
	public static Aeronauts midlet = null;
	//--- naive square root:
	public static long isqrt(long n) {
		long d = 0x40000000l, g = 0;
		while (d != 0) {
			long c = g + d;
			g = g >> 1;
			if (c <= n) {
				n -= c;
				g += d;
			}
			d = d >> 2;
		}
		return g;
	}
	private static int sqrtAdd = 16;
	private static int sqrtShl = 32;
	static long newtonSqrt(long x) {
		long xn = x >> 1;
		int tries = sqrtAdd;
		while (tries-- > 0 && xn != 0) {
			xn = ((xn + ((x << (sqrtShl << 1)) / xn))) >> 1;
		}
		return xn;
	}
	static private int lastVibrateTime = 0;
	//--- vibrate:
	public static void vibrate2(int length) {
		
		if (SettingsStore.getInt("vibra") != 0 && GameCanvas2.vibraEnabled)
			try {
				if ( (GameCanvas2.frameCounter - lastVibrateTime) > 8) {
					
					Display.getDisplay(midlet).vibrate(200);
					lastVibrateTime = GameCanvas2.frameCounter;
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
		short chunks = readShortSafe(str);
		for (int i = 0; i < chunks - 1; i++) {
			readLevelChunk(i, str);
		}
		try { str.close(); } catch (Exception ignore) { }
	}
	private static void readLevelChunk(int type, DataInputStream str) {
		boolean compressed = readShortSafe(str) == 1;
		short tiles = readShortSafe(str);
		if (compressed) {
			// run length encoded
			short runLength;
			byte tile;
			for (int i = 0; i < tiles; i += runLength) {
				runLength = readShortSafe(str);
				tile = readByteSafe(str);
				if (tile == -1)
					continue;
				for (int j = 0; j < runLength; j++) {
					int yPos = (i + j) / Level.mapWidth;
					int xPos = (i + j) % Level.mapWidth;
					// create env:
					if (type == 0) {
						Level.map[yPos * Level.mapWidth + xPos] = tile;
					} else
					// create tile:
					if (type == 2 || type == 1) {
						if (type == 1) {
							if (tile == 85 || tile == 86) {
								Level.spawnTileObject(tile, xPos, yPos, true);
							} else {
								Level.setRailTile(tile, xPos, yPos);
							}
							// if needed for player:
							if (tile == 84) {
								Level.tmpPoint[0] = xPos;
								Level.tmpPoint[1] = yPos - 1;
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
				
			if (type == 4) {
				GameCanvas2.pathPoints[currentGridIndex] = new short[tiles << 1][2];
			}
			
			for (int i = 0; i < tiles; i++) {
				boolean constrV2 = false;
				short x2 = (short) 0, y2 = (short) 0;
				short tile = readShortSafe(str);
				short x1 = readShortSafe(str), y1 = readShortSafe(str);
				
				// -128 marks a record with a second point
				if (x1 == -128) {
					constrV2 = true;
				}
				
				if (constrV2) {
					x1 = y1;
					y1 = readShortSafe(str);
				}
				
				if (constrV2) {
					// constraints in v2
					x2 = readShortSafe(str);
					y2 = readShortSafe(str);
				}
				
				if (type == 3) {
					Level.checkpoints[tile - 64][0] = x1;
					Level.checkpoints[tile - 64][1] = y1;
					
					Level.checkpoints[tile - 64][2] = x2;
					Level.checkpoints[tile - 64][3] = y2;
				}
				if (type == 4) {
					//linked grids constraints
					GameCanvas2.pathPoints[currentGridIndex][tile - 91 << 1][0] = (short) x1;
					GameCanvas2.pathPoints[currentGridIndex][tile - 91 << 1][1] = (short) y1;
					GameCanvas2.pathPoints[currentGridIndex][(tile - 91 << 1) + 1][0] = (short) x2;
					GameCanvas2.pathPoints[currentGridIndex][(tile - 91 << 1) + 1][1] = (short) y2;
					// min x
					if (x1 < GameCanvas2.gridBounds[currentGridIndex][0])
						GameCanvas2.gridBounds[currentGridIndex][0] = (short) x1;
					if (x2 < GameCanvas2.gridBounds[currentGridIndex][0])
						GameCanvas2.gridBounds[currentGridIndex][0] = (short) x2;
					
					// min y
					if (y1 < GameCanvas2.gridBounds[currentGridIndex][1])
						GameCanvas2.gridBounds[currentGridIndex][1] = (short) y1;
					if (y2 < GameCanvas2.gridBounds[currentGridIndex][1])
						GameCanvas2.gridBounds[currentGridIndex][1] = (short) y2;
					
					// max x
					if (x1 > GameCanvas2.gridBounds[currentGridIndex][2])
						GameCanvas2.gridBounds[currentGridIndex][2] = (short) x1;
					if (x2 > GameCanvas2.gridBounds[currentGridIndex][2])
						GameCanvas2.gridBounds[currentGridIndex][2] = (short) x2;
					
					// max y
					if (y1 > GameCanvas2.gridBounds[currentGridIndex][3])
						GameCanvas2.gridBounds[currentGridIndex][3] = (short) y1;
					if (y2 > GameCanvas2.gridBounds[currentGridIndex][3])
						GameCanvas2.gridBounds[currentGridIndex][3] = (short) y2;
				}
			}
		}
	}
	
	
	//--- load grids
	protected static void loadGrids() {
		DataInputStream str = openResource("grids.dat");
		for (int i = 0; i < 15; i++) {
			readLevelChunk(4, str);
			currentGridIndex++;
		}
		try { str.close(); } catch (Exception ignore) { }
	}
	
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
	//cells
	protected static byte cellEmpty = 0;
	protected static byte cellWall = 1;
	protected static byte flagA0 = 0;
	protected static byte cellRamp = 1;
	protected static byte flagB0 = 0;
	protected static byte cellBridgeA = 1;
	protected static byte cellBridgeB = 2;
	//sides and corners of a wall cell
	protected static byte sideLeft = 0;
	protected static byte sideRight = 1;
	protected static byte sideUp = 2;
	protected static byte sideDown = 3;
	protected static byte cornerNw = 4;
	protected static byte cornerNe = 5;
	protected static byte cornerSw = 6;
	protected static byte cornerSe = 7;
	protected static byte cellStart = 8;
	protected static byte cellGoalA = 9;
	protected static byte cellCoinA = 10;
	protected static byte cellCoinB = 11;
	protected static byte cellSpikeA = 12;
	protected static byte cellSpikeB = 13;
	protected static byte cellSpringA = 14;
	protected static byte cellSpringB = 15;
	protected static byte cellBoostA = 16;
	protected static byte cellBoostB = 17;
	protected static byte cellPitA = 18;
	protected static byte cellPitB = 19;
	protected static byte flagC0 = 0;
	protected static byte cellBlockA = 1;
	protected static byte flagD0 = 0;
	protected static byte cellBlockB = 1;
	protected static byte cellBlockC = 2;
	protected static byte cellBlockD = 3;
	protected static byte flagE0 = 0;
	protected static byte flagF0 = 0;
	protected static byte flagG0 = 0;
	protected static byte flagH0 = 0;
	// environment tiles for each group :
	private static int[] groupTileA = new int[] { 0, cellBlockA };
	private static int[] groupTileB = new int[] {
		0,
		cellBlockB,
		cellBlockC,
		cellBlockD
	};
	private static int[] groupTileC = new int[] {
		0,
		sideRight,
		sideUp,
		sideDown,
		cornerNw,
		cornerNe,
		cornerSw,
		cornerSe,
		cellStart,
		cellGoalA,
		cellCoinA,
		cellCoinB,
		cellSpikeA,
		cellSpikeB,
		cellSpringA,
		cellSpringB,
		cellBoostA,
		cellBoostB,
		cellPitA,
		cellPitB };
	private static int[] groupTileD = new int[] { 0, cellWall };
	private static int[] groupTileE = new int[] {
		0,
		cellBridgeA,
		cellBridgeB };
	private static int[] groupTileF = new int[] { 0, cellRamp };
	protected static int[] gridOne = new int[] {
	0 };
	private static int[] gridTwo = new int[] {
	0 };
	private static int[] gridThree = new int[] {
	0 };
	protected static int[] gridFour = new int[] {
	0 };
	protected static int[][] layoutTable = new int[][] {
		groupTileA,
		groupTileD,
		groupTileF,
		groupTileE,
		groupTileC,
		gridOne,
		gridTwo,
		gridThree,
		gridFour,
		groupTileB};
	private static short currentGridIndex = 0;
	
	static final String[] languageStrings = new String[90];
	
	
	
	static void loadLanguageNames(String filename) throws UnsupportedEncodingException {
		Vector languageCodes2 = new Vector();
		Vector languageNames2 = new Vector();
		String n = new String(new char[] { '\n' });
		
		InputStream strDialog = "".getClass().getResourceAsStream(
																  "/" + filename);
		DataInputStream str = new DataInputStream(strDialog);
		byte[] buf = (byte[]) new byte[10000];
		try {
			for (int got = 0, r; (r = str.read(buf, got, buf.length - got)) > 0; got += r);
			str.close();
		} catch (Exception e) {
		}
		; // -- input stream
		String string = new String(buf, "UTF-8"); 
		
		// -- find the start of the [lang] section:
		int ofs = string.indexOf("[lang]");
		int nx = string.indexOf(n, ofs);
		// -- until no end..:
		boolean isNext = true;
		while (isNext) {
			int np = nx + 1;
			nx = string.indexOf(n, np);
			if (np <= 0 || nx <= 0)
				break;
			// -- substring to language line
			String bufx = string.substring(np, nx);
			// -- sth found?
			if (bufx.length() > 1) {
				languageCodes2.addElement(bufx.substring(0, 2));
				languageNames2.addElement(bufx.substring(bufx.indexOf(",") + 1,
														 bufx.length() - 1)); // >> no "\r"
			} else isNext = false;
		}
		GameCanvas2.languageCodes = new String[languageCodes2.size()];
		GameCanvas2.languageNames = new String[languageNames2.size()];
		for(int i = 0; i < GameCanvas2.languageCodes.length; i++){
			GameCanvas2.languageCodes[i] = (String) languageCodes2.elementAt(i);
			GameCanvas2.languageNames[i] = (String) languageNames2.elementAt(i);
		}
		
	}
	
	
	static void loadUrls() {
		InputStream strDialog = "".getClass().getResourceAsStream(
																			  "/lang.txt");
		byte[] buf = (byte[]) new byte[10000];
		String s = null;
		try {
			for (int got = 0, r; (r = strDialog.read(buf, got, buf.length - got)) > 0; got += r);
			strDialog.close();
			s = new String(buf, "UTF-8");
			
		} catch (Exception e) {
		}
		int i = s.indexOf("[urls]");
		if(i > 0){
			
			i = s.indexOf("portal=", i) + 7;
			GameCanvas2.storeUrl =s.substring(i, s.indexOf(new String(new char[] { '\n' }), i)-1);
		}
	}
	static void preloadResource(String path) throws IOException {
		InputStream str = "".getClass().getResourceAsStream("/res/" + path);
		DataInputStream datastr = new DataInputStream(str);
		datastr.read();
		datastr.close();
	}
	
	static void loadLanguageFile(String resourceName) throws IOException {
		DataInputStream str = openResource(resourceName);
		int magicNumber = str.readUnsignedShort();
		if (magicNumber != 0xFFFE) {
			throw new IOException("Invalid language file");
		}
		boolean eofReached = false;
		boolean backslash = false;
		StringBuffer stringBuf = new StringBuffer();
		for (int i = 0; i < languageStrings.length; i++) {
			if (eofReached) {
				throw new IOException("Language file too short");
			}
			try {
				while (true) {
					char c = (char) (str.readUnsignedByte() + (str
																						 .readUnsignedByte() << 8));
					if (backslash) {
						if (c == 'n') {
							stringBuf.append('\n');
						}
						backslash = false;
					} else {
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
				eofReached = true;
			}
			languageStrings[i] = stringBuf.toString();
			stringBuf.setLength(0);
		}
		str.close();
	}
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
