/*
 * Runs one race: a packed tile map, a racing path with checkpoint lines, placed hazards,
 * ring-buffer pools of projectiles and particles, and three ships, all held in static fields
 * shared with the rest of the game. loadLevel must run first for each level: it empties the pools,
 * picks the tileset for the level's group of five, derives track edges from the checkpoints,
 * stamps gate tiles into the map and resets ships and camera. Each tick, handleInput feeds the
 * player ship, update advances pickups, effects, projectiles, hazards, lap progress and collisions
 * and then the camera and scroll buffer, and render draws the result. Map ints hold four byte
 * layers: base tile in bits 0-7, overlay in 8-15, rail in 16-23 and object in 24-31. World
 * coordinates run at twice screen pixels, 32 units per tile, and ship posX/posY add 8 fraction
 * bits on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level data and rendering for Aeronauts
 */
public final class Level
{
	/** Score bonus awarded per kill */
	protected static int killBonus = 300;

	/** Horizontal gate lines per level, pairs of tile x/y */
	private static byte[][] horizontalGates = {{13, 9, 13, 16}, new byte[0], new byte[0], new byte[0], {20, 16, 20, 21},
			{8, 18, 8, 24}, {23, 18, 23, 23}, new byte[0], {31, 14, 31, 19, 19, 14, 19, 19}, {11, 10, 11, 15},
			{22, 22, 22, 26, 8, 6, 9, 10}, new byte[0], {27, 11, 27, 16, 15, 11, 15, 16}, new byte[0], new byte[0]};

	/** Vertical gate lines per level, pairs of tile x/y */
	private static byte[][] verticalGates = {{12, 10, 20, 10}, new byte[0], new byte[0], new byte[0], {20, 16, 26, 16},
			{8, 18, 15, 18}, {23, 18, 29, 18}, new byte[0], {31, 14, 37, 14, 19, 14, 25, 14}, {11, 10, 17, 10},
			{22, 22, 27, 22, 9, 5, 14, 5}, new byte[0], {27, 11, 32, 11, 15, 11, 20, 11}, new byte[0], new byte[0]};

	/**
	 * One row per level, handed to Airship.verticalGateNodes by loadLevel; each row has one entry
	 * per four-byte gate in verticalGates, e.g. level 8 has two gates and two entries.
	 */
	private static byte[][] verticalGateNodes = {{12}, new byte[0], new byte[0], new byte[0], {18}, {16}, {5}, new byte[0], {2, 42},
			{17}, {11, 40}, new byte[0], {1, 36}, new byte[0], new byte[0]};

	/**
	 * Horizontal counterpart, handed to Airship.horizontalGateNodes; each row again has one entry
	 * per four-byte gate in horizontalGates.
	 */
	private static byte[][] horizontalGateNodes = {{21}, new byte[0], new byte[0], new byte[0], {7}, {25}, {15}, new byte[0], {11, 33},
			{29}, {24, 32}, new byte[0], {14, 23}, new byte[0], new byte[0]};

	/**
	 * Cleared by handleInput when the player leaves the results screen.
	 */
	static boolean gameRunning = false;

	/** Set while the player drives back across the previous checkpoint */
	private static boolean wrongWay = false;

	/** Tick at which the player entered the last lap */
	private static int finalLapTick = -1;

	/** Trail base colors per level group */
	private static int[] trailColors = {6340801, 7763252, 16742155};

	/**
	 * Second trail base color per level group; drawEffects uses its fade only from level 10 on,
	 * and only for trails that started over a non-zero base tile.
	 */
	private static int[] trailColorsAlt = {0, 0, 4997684};

	/** Trail color fades */
	private static int[] trailFade = new int[12];

	/**
	 * Twelve shades filled by loadLevel from trailColorsAlt, indexed like trailFade by the trail's
	 * age.
	 */
	private static int[] trailFadeAlt = new int[12];

	/** glow circle colors*/
	private static int[][] glowColors = new int[3][20];

	/** Offsets of a point rotated around the center in 30 degree steps */
	private static int[] ringOffsets = new int[24];

	protected static int[] startTile = new int[2];

	/**
	 * True from loadLevel until the first press of key slot 1; while set, ships are not updated,
	 * zappers do not push, firing is ignored and render draws the intro panel.
	 */
	static boolean intro = true;

	/** counter to start race*/
	static boolean countdownActive = false;

	/** game over handling */
	private static int raceOverTick = -1;
	/**
	 * Tick at which results were tallied, 50 ticks after raceOverTick, and -1 during the race;
	 * once set it blocks turning and pausing and times the staged reveal of the results rows.
	 */
	private static int finishTick = -1;
	/**
	 * The countdown ends when exactly this many ticks have passed since introStartTick; with a
	 * step every 20 ticks, countdownStep advances four times before that.
	 */
	private static int countdownLength = 80;
	/**
	 * Set to the current tick when the intro is dismissed; countdown timing and the countdown ring
	 * radius are measured from it.
	 */
	private static int introStartTick = -100;

	/** completed*/
	private static boolean levelComplete = false;

	/** particle pool size per queue*/
	private static int maxObjects = 100;

	/**
	 * Animated objects used for special effects (e.g., flame and smoke trails).
	 * Index: 0-X, 1-Y, 2-Velocity X, 3-Velocity Y, 8-Type, 9-Start Tick
	 */
	private static int[][] effectsBelow = new int[maxObjects][12];

	/**
	 * Animated objects used for special effects drawn above the ships.
	 * Index: 0-X, 1-Y, 2-Velocity X, 3-Velocity Y, 8-Type, 9-Start Tick
	 */
	private static int[][] effectsAbove = new int[maxObjects][12];

	/** counters to track pool index */
	private static int effectBelowIndex = 0;
	/**
	 * Ring cursor of effectsAbove; spawnEffect increments it before use, so slot 0 is first
	 * written only after the index wraps.
	 */
	private static int effectAboveIndex = 0;

	/**
	 * Gate highlight overlays
	 * Index: 0-X, 1-Y, 8-Type, 9-Start Tick
	 */
	private static int[][] gateHighlights = new int[6][12];

	/**
	 * Ring cursor into the six highlight slots; a seventh highlight overwrites the oldest one.
	 */
	private static int gateHighlightIndex = 0;

	/**
	 * Objects that can collide with the hero and foes
	 * Index: 0-X, 1-Y, 2-Step Y, 3-Step X, 4-Type, 5-Start Tick, 6-Shooter ID, 8-Target ID
	 */
	private static int[][] projectiles = new int[30][10];

	/** Counter to advance the above list */
	private static int projectileIndex = 0;

	/**
	 * Hazardous items placed on the map
	 * Index: 0-X, 1-Y, 2-Type, 3-Phase or end X, 4-End Y
	 */
	static int[][] hazards = new int[40][6];

	/** Items count */
	private static int hazardCount = 0;

	/** item animation windows */
	private static int zapWindow = 80;
	/**
	 * Jets emit flame for this many ticks in each cycle of 150 + jetWindow ticks, and their
	 * collision box lasts 23 ticks longer while the flame retracts; zappers use zapWindow the same
	 * way in a 230-tick cycle.
	 */
	private static int jetWindow = 25;

	/** scroll buffer */
	private static Image bufferImage;
	/**
	 * Drawing target for bufferImage; tiles land at column % bufferCols and row % bufferRows, so
	 * the image wraps around like a ring in both directions.
	 */
	private static Graphics bufferGraphics;
	/**
	 * Pixel size of the wrapped buffer: bufferCols and bufferRows times the 16-pixel cell.
	 */
	private static int bufferWidth = 0;
	private static int bufferHeight = 0;
	/**
	 * Screen cells plus extraCols, e.g. a 176-pixel screen gives 11 + 3 = 14 columns and a
	 * 224-pixel-wide buffer.
	 */
	private static int bufferCols = 0;
	private static int bufferRows = 0;
	/**
	 * First visible map column, the column just past the right edge, first visible row and the row
	 * just past the bottom, recomputed by redrawBuffer from viewX and viewY.
	 */
	private int[] visibleTiles = new int[4];
	private static int extraRows = 3;
	private static int extraCols = 3;
	/**
	 * Buffer column that redrawBuffer repaints when the view scrolls horizontally; it is repainted
	 * only when it differs from lastScrollCol.
	 */
	private int scrollCol = 0;
	private int scrollRow = 0;
	private int lastScrollCol = 0;
	private int lastScrollRow = 0;
	/**
	 * Map column copied into scrollCol: the left visible column when scrolling left, the column
	 * past the right edge when scrolling right.
	 */
	private int scrollColTile = 0;
	private int scrollRowTile = 0;
	/**
	 * Screen position of the buffer image's origin, kept within 0 to bufferWidth - 1 (bufferHeight
	 * - 1 for y) so render can cover the screen with four shifted copies.
	 */
	private int bufferOffsetX = 0;
	private int bufferOffsetY = 0;

	/** Marks if the whole buffer must be redrawn */
	boolean needUpdate = true;

	/**
	 * Screen size in 16-pixel cells plus two; render walks this many columns and rows of the
	 * object layer.
	 */
	private int visibleCols = Aeronauts.screenWidth / cellWidth + 2;
	private int visibleRows = Aeronauts.screenHeight / cellHeight + 2;

	/** map data, one packed int per tile */
	static int[] map;
	/**
	 * Map size in tiles; the map array is row-major, indexed row * mapWidth + col.
	 */
	static int mapWidth;
	static int mapHeight;
	/**
	 * Tile size used by the unbuffered render path and as the half-span of the collision probes
	 * placed around a ship.
	 */
	static int blockWidth;
	static int blockHeight;

	/** display */
	private static int cellWidth = 16;
	/**
	 * On-screen tile size; a tile covers 32 world units, halved to 16 pixels when drawn.
	 */
	private static int cellHeight = 16;

	/** temporary map objects, 0-spawn tick, 1-tile index */
	private static int[][] timedObjects = new int[50][2];
	/**
	 * Ring cursor into timedObjects; after 50 spawns the oldest entry is overwritten even if its
	 * object is still on the map.
	 */
	private static int timedObjectIndex = 0;

	/**
	 * Object ids placed at a random path node every 70 ticks.
	 */
	private static int[] statusPickups = {23, 28};

	/**
	 * Object ids placed at a random path node every 80 ticks.
	 */
	private static int[] weaponPickups = {27, 24, 25};

	/**
	 * Screen-sized rectangle whose x and y updateCamera keeps equal to viewX and viewY.
	 */
	static Rect camera = new Rect(Aeronauts.screenWidth, Aeronauts.screenHeight);
	/**
	 * Camera target in screen pixels, half of world units, clamped by setCameraTarget to the
	 * camera limits.
	 */
	private static int cameraTargetX = 0;
	private static int cameraTargetY = 0;
	/**
	 * Current screen-pixel centre of the view; updateCamera moves it a quarter of the way to the
	 * target on each call.
	 */
	private static int cameraX = 0;
	private static int cameraY = 0;
	/**
	 * Limits on the camera centre, set by loadLevel: half a screen in from the top-left, and the
	 * map size in pixels minus half a screen minus 3 at the far edge.
	 */
	private static int cameraMinX;
	private static int cameraMaxX;
	private static int cameraMaxY;
	private static int cameraMinY;
	/**
	 * Sign of the camera's last step on each axis (-1, 0 or 1); redrawBuffer uses it to pick which
	 * edge strip to repaint.
	 */
	private static int cameraDirY = 0;
	private static int cameraDirX = 0;
	/**
	 * Screen-pixel position of the view's top-left corner; drawing code converts world coordinates
	 * with (world >> 1) - viewX.
	 */
	static int viewX = 0;
	static int viewY = 0;

	/** Draws the map from the scroll buffer */
	static boolean useBuffer = true;

	/** players/characters, sorted by race position */
	static Airship[] ships = new Airship[3];
	/** players/characters by id */
	static Airship[] shipsById = new Airship[3];
	/**
	 * Ship held in ships[0] at first creation, the only one built with a false first argument;
	 * input, HUD, camera and wrong-way logic follow it.
	 */
	static Airship player;
	/**
	 * Ship the camera follows; createPlayers sets it to player.
	 */
	private static Airship cameraShip;

	/** checkpoint lines */
	static int[][] checkpoints = new int[1][1];

	/** pathing */
	static short[][] path = new short[1][1];

	/**
	 * Path nodes shifted 40 units to one side of the matching checkpoint line; pathRight holds the
	 * opposite side. loadLevel rebuilds both for each level.
	 */
	static short[][] pathLeft = new short[1][1];

	static short[][] pathRight = new short[1][1];

	/** goal */
	private static int lapCount = 5;

	/**
	 * Tileset of the current level group; releaseTileset nulls it, which tells loadLevel to load
	 * the group's tiles again.
	 */
	static Sprite tileSprite;
	private static Sprite railSprite;
	private static Sprite decorSprite;
	private static Sprite barrierSprite;
	static Sprite hazardSprite;
	private static Sprite cannonSprite;
	private static Sprite specialTileSprite;
	private static Sprite bulletSprite;
	private static Sprite explosionSprite;
	private static Sprite smokeSprite;
	private static Sprite digitSprite;
	private static Sprite hudSprite;
	static Sprite jetSprite;
	private static Sprite countdownSprite;
	static Sprite finishSprite;
	static Sprite cornerSprite;
	private static Sprite springSprite;
	private static Sprite boostSpriteB;
	private static Sprite springSpriteB;
	private static Sprite boostSprite;
	private static Sprite pitSprite;
	static Sprite bannerSprite;
	static Sprite startSprite;

	/**
	 * Number of 20-tick steps elapsed in the countdown; render shows countdown frames from the
	 * last frame backwards.
	 */
	private static int countdownStep = 0;

	/** level number*/
	protected static int levelIndex = -1;

	/** shared buffers used in tile collision probing */
	private static int[] probeX = new int[9];
	/**
	 * Nine probe points around the current ship, in world units; the map-collision pass reads the
	 * first four for gates and the first six for objects and rails.
	 */
	private static int[] probeY = new int[9];

	/**
	 * Scratch rectangle in fixed-point world units, reused for every jet and rail test, so all its
	 * fields must be set before each use.
	 */
	private static Rect collisionRect = new Rect();
	private static int reserved = 0;
	/**
	 * Bonus shown on the results panel, counting up by scoreTarget / 50 per tick and displayed
	 * capped at scoreTarget.
	 */
	private int scoreCounter = 0;
	/**
	 * The player's place bonus, (4 - rank) * 400, set when results are tallied.
	 */
	private int scoreTarget = 0;

	/** frame of the tileset for each tile id */
	private static byte[] tileFrames = {0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 9, 7, 9, 8, 10, 10, 6, 11, 12, 13, 14, 11, 12, 13,
			14, 15, 15, 16, 16, 17};

	static
	{
		short[] waveTable = {0, 1, 2, 4, 8, 4, 2, 1};
		new Rect(32, 32);
		new Rect();
	}

	/**
	 * Builds level-independent state once: glow palettes, ring offsets, every shared sprite except
	 * the group tilesets, the scroll buffer and the ships. loadLevel must still run before the
	 * first update or render, since path, map and tileset come from there.
	 */
	public Level(boolean flag)
	{
		// Each palette has 20 shades: blend weight step * 10 for steps 0-9 (0 to 90), then (20 -
		// step) * 10 for steps 10-19 (100 back down to 10), so indexing with a running counter
		// pulses back and forth.
		for (int palette = 0; palette < glowColors.length; palette++)
		{
			for (int step = 0; step < glowColors[palette].length; step++)
			{
				if (step < 10)
				{
					if (palette == 0)
						glowColors[palette][step] = GameCanvas2.blendColor(255, 16777215, step * 10);
					else if (palette == 1)
						glowColors[palette][step] = GameCanvas2.blendColor(16711680, 16777215, step * 10);
					else if (palette == 2)
						glowColors[palette][step] = GameCanvas2.blendColor(16776960, 16777215, step * 10);
				}
				else if (palette == 0)
					glowColors[palette][step] = GameCanvas2.blendColor(255, 16777215, (20 - step) * 10);
				else if (palette == 1)
					glowColors[palette][step] = GameCanvas2.blendColor(16711680, 16777215, (20 - step) * 10);
				else if (palette == 2)
					glowColors[palette][step] = GameCanvas2.blendColor(16776960, 16777215, (20 - step) * 10);
			}
		}
		// Twelve x/y pairs: the point (300, 0) rotated by 0, 30, ... 330 degrees; ring particles
		// (type 21) take pair j, doubled, as their velocity.
		for (int i = 0; i < ringOffsets.length; i += 2)
		{
			int[] point = GameCanvas2.rotatePoint(0, 0, 300, 0, (i >> 1) * 30);
			ringOffsets[i] = point[0];
			ringOffsets[i + 1] = point[1];
		}
		useBuffer = true;
		ResourceLoader.loadLevel(0);
		ResourceLoader.loadLayer(ResourceLoader.resourceIngame);
		railSprite = ResourceLoader.getBlock(ResourceLoader.blockRail);
		decorSprite = ResourceLoader.getBlock(ResourceLoader.blockDecor);
		barrierSprite = ResourceLoader.getBlock(ResourceLoader.blockBarrier);
		cannonSprite = ResourceLoader.getBlock(ResourceLoader.blockCannon);
		bulletSprite = ResourceLoader.getBlock(ResourceLoader.blockBullet);
		explosionSprite = ResourceLoader.getBlock(ResourceLoader.blockExplosion);
		smokeSprite = ResourceLoader.getBlock(ResourceLoader.blockSmoke);
		digitSprite = ResourceLoader.getBlock(ResourceLoader.blockDigit);
		hudSprite = ResourceLoader.getBlock(ResourceLoader.blockHud);
		countdownSprite = ResourceLoader.getBlock(ResourceLoader.blockCountdown);
		finishSprite = ResourceLoader.getBlock(ResourceLoader.blockFinish);
		cornerSprite = ResourceLoader.getBlock(ResourceLoader.blockCorner);
		specialTileSprite = ResourceLoader.getBlock(ResourceLoader.blockSpecialTile);
		springSpriteB = ResourceLoader.getBlock(ResourceLoader.blockSpringB);
		boostSprite = ResourceLoader.getBlock(ResourceLoader.blockBoost);
		springSprite = ResourceLoader.getBlock(ResourceLoader.blockSpring);
		boostSpriteB = ResourceLoader.getBlock(ResourceLoader.blockBoostB);
		pitSprite = ResourceLoader.getBlock(ResourceLoader.blockPit);
		bannerSprite = ResourceLoader.getBlock(ResourceLoader.blockBanner);
		startSprite = ResourceLoader.getBlock(ResourceLoader.blockStart);
		GameCanvas2.richTextIcons = new Sprite[] {springSprite, boostSpriteB, springSpriteB, pitSprite, boostSprite,
				decorSprite, decorSprite};
		// The camera starts at the screen's own centre; loadLevel later snaps it onto the player.
		cameraX = Aeronauts.screenWidth >> 1;
		cameraY = Aeronauts.screenHeight >> 1;
		cameraTargetX = Aeronauts.screenWidth >> 1;
		cameraTargetY = Aeronauts.screenHeight >> 1;
		// Placeholder sizes; loadLevel reallocates both edge arrays to path.length.
		pathLeft = new short[path.length + 1][2];
		pathRight = new short[path.length + 1][2];
		// The buffer holds three cells more than the screen each way, leaving room for the strip
		// being repainted while scrolling.
		bufferCols = Aeronauts.screenWidth / cellWidth + extraCols;
		bufferRows = Aeronauts.screenHeight / cellHeight + extraRows;
		bufferWidth = cellWidth * bufferCols;
		bufferHeight = cellHeight * bufferRows;
		bufferGraphics = (bufferImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
		createPlayers();
	}

	/**
	 * Updates the level state
	 */
	protected final void update()
	{
		// Equality rather than >= means countdownActive clears only on that exact tick, so update
		// must run once for every tickCount value during the countdown.
		if (GameCanvas2.tickCount - introStartTick == countdownLength)
		{
			countdownActive = false;
		}
		// Every 70 ticks a status pickup appears at a random path node; path points are world
		// units, so >> 5 gives the tile. It is non-permanent and expires after 100 ticks unless
		// removed earlier. The pick index is reduced by path.length and then by the pickup count.
		if (GameCanvas2.tickCount % 70 == 0)
		{
			int node = Math.abs(Aeronauts.random.nextInt()) % path.length;
			int pick = Math.abs(Aeronauts.random.nextInt()) % path.length;
			spawnTileObject(statusPickups[pick % statusPickups.length], path[node][0] >> 5, path[node][1] >> 5, false);
		}
		if (GameCanvas2.tickCount % 80 == 0)
		{
			int node = Math.abs(Aeronauts.random.nextInt()) % path.length;
			int pick = Math.abs(Aeronauts.random.nextInt()) % path.length;
			spawnTileObject(weaponPickups[pick % weaponPickups.length], path[node][0] >> 5, path[node][1] >> 5, false);
		}
		player.applyThrottle();
		// temporary objects vanish after 100 ticks
		for (int i = 0; i < timedObjects.length; i++)
		{
			// An entry of -1 is free. Subtracting object << 24 clears only the object byte: a
			// value 0x1B000512 holding object 0x1B becomes 0x00000512, keeping base, overlay and
			// rail.
			if ((timedObjects[i][0] != -1) && (GameCanvas2.tickCount - timedObjects[i][0] > 100))
			{
				int object = map[timedObjects[i][1]] >>> 24;
				timedObjects[i][0] = -1;
				map[timedObjects[i][1]] -= object << 24;
			}
		}
		// Race order is refreshed every tick only until the race is over; after that, ranks stay
		// frozen until the final tally 50 ticks later.
		if (raceOverTick == -1)
		{
			sortPositions();
		}

		// Effect pools are advanced here and drawn in render; gateHighlights share the same update
		// rules.
		updateEffects(effectsBelow);
		updateEffects(effectsAbove);
		updateEffects(gateHighlights);

		for (int i = 0; i < projectiles.length; i++)
		{
			int[] shot = projectiles[i];
			if (shot[4] == -1)
			{
				continue;
			}
			switch (shot[4])
			{
				// Bullets (types 0-2) live 40 ticks and leave a type 20 spark below the ships each
				// tick; shot[3] is the x step and shot[2] the y step. A hit needs a ship within 10
				// units plus the ship radius that is not the shooter and not recovering; damage is
				// the shooter's firepower * 10, credited to the shooter.
				case 0:
				case 1:
				case 2:
				{
					if ((GameCanvas2.tickCount - shot[5] > 40) || (player.finished))
					{
						shot[4] = -1;
					}
					spawnEffect((short)20, shot[0], shot[1], -1, -1, false);
					shot[0] += shot[3];
					shot[1] += shot[2];
					// findHitActor returns the first match in the current order of ships, so with
					// overlapping ships only the earlier one is hit.
					int target = findHitActor(shot[0], shot[1], 10, -1);
					if ((target != -1) && (shipsById[target].shipId != shot[6]) && (!shipsById[target].isRecovering()))
					{
						shipsById[target].takeDamage(shipsById[shot[6]].firepower * 10, shot[6], false);
						shot[4] = -1;
						spawnEffect((short)2, shot[0], shot[1], -1, -1, true);
						spawnEffect((short)2, shot[0], shot[1], -1, -1, true);
						spawnEffect((short)2, shot[0], shot[1], -1, -1, true);
						for (int j = 0; j < 6; j++)
						{
							spawnEffect((short)10, shot[0], shot[1], -1, -1, true);
						}
					}
					break;
				}
				// Beams (types 4-6) last 40 ticks and follow their shooter's position while the
				// shooter is not crashed and the player has not finished; otherwise the slot is
				// freed below. The target found within 80 units is stored in shot[8] so render can
				// draw the beam to it.
				case 4:
				case 5:
				case 6:
					if ((GameCanvas2.tickCount - shot[5] <= 40) && (shipsById[shot[6]].crashTick == -1) && (!player.finished))
					{
						shot[0] = shipsById[shot[6]].cellX;
						shot[1] = shipsById[shot[6]].cellY;
						// A type 6 beam emits a ring of twelve type 21 particles every 10 ticks of
						// its life.
						if ((shot[4] == 6) && ((GameCanvas2.tickCount - shot[5]) % 10 == 0))
						{
							int owner = shot[6];
							for (int j = 0; j < (ringOffsets.length >> 1); j++)
							{
								spawnEffect((short)21, 0, 0, j, owner, false);
							}
						}
						int target = findHitActor(shot[0], shot[1], 80, shot[6]);
						shot[8] = target;
						if ((target != -1) && (shipsById[target].shipId != shot[6]))
						{
							switch (shot[4])
							{
								// Type 4 deals 2 damage each tick of contact; type 5 drains fuel
								// and credits a kill once the target's fuel reaches 0 while it is
								// not crashed, showing the kill bonus text when the player scored
								// it; type 6 halves the target's pressure each tick.
								case 4:
									shipsById[target].takeDamage(2, shot[6], false);
									break;
								case 5:
									if (shipsById[target].tryDrainFuel())
									{
										SoundPlayer.play(7);
										if ((shipsById[target].fuelLevel <= 0) && (shipsById[target].crashTick == -1))
										{
											shipsById[shot[6]].kills++;
											if (shipsById[shot[6]] == player)
											{
												spawnEffect((short)19, shipsById[target].cellX, shipsById[target].cellY, -1, -1, true);
											}
										}
									}
									break;
								case 6:
									shipsById[target].pressure >>= 1;
									break;
								default:
									break;
							}
						}
						// An active beam breaks out here, skipping the release of the slot below.
						break;
					}
					shot[4] = -1;
					break;
				default:
					break;
			}
		}
		for (int i = 0; i < hazards.length; i++)
		{
			int[] hazard = hazards[i];
			if (hazard[2] == -1)
			{
				continue;
			}
			switch (hazard[2])
			{
				case 2:
				{
					// Jets run on a 175-tick cycle; with a start phase of 100 stored in hazard[3],
					// flame particles appear on phases 101 to 125. Type 2 emits below its origin
					// with direction 1, type 6 above it with direction -1.
					int phase = GameCanvas2.tickCount % (150 + jetWindow);
					if ((phase > hazard[3]) && (phase <= hazard[3] + jetWindow))
					{
						spawnEffect((short)7, hazard[0] + 4, hazard[1] + 32, 1, -1, true);
					}
					break;
				}
				case 6:
				{
					int phase = GameCanvas2.tickCount % (150 + jetWindow);
					if ((phase > hazard[3]) && (phase <= hazard[3] + jetWindow))
					{
						spawnEffect((short)7, hazard[0] + 18, hazard[1] - 4, -1, -1, true);
					}
					break;
				}
				default:
					break;
			}
		}
		for (int i = 0; i < ships.length; i++)
		{
			for (int j = 0; j < hazards.length; j++)
			{
				int[] hazard = hazards[j];
				if (hazard[2] == -1)
				{
					continue;
				}
				switch (hazard[2])
				{
					// Zappers (types 0 and 4) act on a 230-tick cycle for the 80 ticks after their
					// random start phase, only after the intro and countdown, and only on ships
					// within 85 units plus the ship radius; the hazard's index is queued on the
					// ship.
					case 0:
					case 4:
						if (isInRange(ships[i], hazard[0], hazard[1], 85))
						{
							int phase = GameCanvas2.tickCount % (150 + zapWindow);
							if (!intro && !countdownActive && phase > hazard[3] && phase <= hazard[3] + zapWindow)
								ships[i].queuePush(j);
						}
						break;
					// Laser lines (type 1) are live during the first 50 ticks of every 150. A line
					// with y1 == y2 is horizontal and the ship must lie within its x span,
					// otherwise within its y span; then a sideOfLine magnitude below radius + 4 is
					// a hit, dealing 10 damage and five sparks at the line's y.
					case 1:
						if (GameCanvas2.tickCount % 150 < 50)
						{
							Airship ship = ships[i];
							int x1 = hazard[0];
							int y1 = hazard[1];
							int x2 = hazard[3];
							int y2 = hazard[4];
							boolean hit = false;
							if (ship.crashTick == -1)
							{
								boolean horizontal = false;
								boolean within = false;
								if (y1 == y2)
								{
									horizontal = true;
								}
								if (horizontal && (Math.min(x1, x2) <= ship.cellX) && (ship.cellX <= Math.max(x1, x2)))
								{
									within = true;
								}
								if (!horizontal && (Math.min(y1, y2) <= ship.cellY) && (ship.cellY <= Math.max(y1, y2)))
								{
									within = true;
								}
								if (within
										&& Math.abs(GameCanvas2.sideOfLine(ship.cellX, ship.cellY, x1, y1, x2, y2)) < Airship.radius + 4)
									hit = true;
							}
							if (hit)
							{
								ships[i].takeDamage(10, -1, false);
								for (int k = 0; k < 5; k++)
								{
									spawnEffect((short)15, ships[i].cellX, hazard[1], -1, -1, true);
								}
							}
						}
						break;
					case 2:
					case 6:
					{
						int phase = GameCanvas2.tickCount % (150 + jetWindow);
						if ((phase > hazard[3]) && (phase <= hazard[3] + jetWindow + 23))
						{
							// The box stays for jetWindow + 23 ticks, and elapsed works out to
							// phase - hazard[3], 1 to 48. Length grows about 4.5 units per tick:
							// elapsed 10 gives 11500 >> 8 = 44, and by 22 it reaches the cap of
							// 96. After 25 ticks it shrinks: elapsed 30 gives 20 * 1150 >> 8 = 89.
							int elapsed = jetWindow - (hazard[3] + jetWindow - phase);
							int length = Math.min(elapsed * 1150 >> 8, 96);
							if (elapsed > jetWindow)
							{
								length = Math.min((25 - (elapsed - 25)) * 1150 >> 8, 96);
							}
							// A type 2 jet grows downward from 32 units below its origin and,
							// while retracting, keeps its far end fixed 128 units down; a type 6
							// jet grows upward from its origin and retracts with its top fixed 96
							// units up. The box is 32 units wide either way.
							if (hazard[2] == 2)
							{
								collisionRect.y = hazard[1] + 32;
								if (elapsed > jetWindow)
								{
									collisionRect.y = hazard[1] + (128 - length);
								}
								collisionRect.x = hazard[0] - 8;
							}
							if (hazard[2] == 6)
							{
								collisionRect.y = hazard[1] - length;
								if (elapsed > jetWindow)
								{
									collisionRect.y = hazard[1] - 96;
								}
								collisionRect.x = hazard[0] + 8;
							}
							collisionRect.width = 32;
							collisionRect.height = length;
							if (ships[i].hitBox.intersects(collisionRect))
								ships[i].takeDamage(10, -1, false);
						}
						break;
					}
					default:
						break;
				}
			}
		}
		// checkpoint and lap progress
		for (int i = 0; i < ships.length; i++)
		{
			// gate is the checkpoint line the ship must cross next; prevNode is the node before
			// pathNode, wrapping to the last one.
			Airship ship = ships[i];
			int gate = ship.checkpoint % checkpoints.length;
			int node = ship.pathNode;
			int prevNode = (ship.pathNode - 1 + path.length) % path.length;
			GameCanvas2.normalizeVectorScaled(path[node][0] - path[prevNode][0], path[node][1] - path[prevNode][1]);
			// Positions carry 8 fraction bits, so the checkpoint ends are shifted by 8 to match; a
			// positive side means the ship has crossed the next line.
			int side = GameCanvas2.sideOfLine(ship.posX, ship.posY, checkpoints[gate][0] << 8, checkpoints[gate][1] << 8,
					checkpoints[gate][2] << 8, checkpoints[gate][3] << 8);
			if (side > 0)
			{
				// A lap counts only when the crossed line is index 0 and the checkpoint count
				// equals nextLapCheckpoint, which then moves on by path.length. With lapCount 5,
				// the player's fifth lap sets finalLapTick, and a ship whose laps reach 6 is
				// finished.
				if ((ship.checkpointIndex == 0) && (ship.checkpoint == ship.nextLapCheckpoint))
				{
					ship.laps++;
					if (player == ship && player.laps == lapCount)
						finalLapTick = GameCanvas2.tickCount;
					ship.nextLapCheckpoint += path.length;
					if (ship.laps > lapCount)
						ship.finished = true;
				}
				if (ship == player)
					wrongWay = false;
				ship.checkpoint++;
				ship.checkpointIndex = ship.checkpoint % checkpoints.length;
			}
			// The same crossing also advances pathNode, wrapping at path.length, so checkpoint and
			// path node move in step.
			if (side > 0)
			{
				if (ship == player)
					wrongWay = false;
				ship.pathNode++;
				ship.pathNode %= path.length;
			}
			else if (ship.checkpoint > 0)
			{
				// Not past the next line: test the previous line, wrapping from 0 to the last.
				// Being behind it (negative side) steps only the player back one checkpoint and
				// one path node, and raises wrongWay unless the player has crashed; computer ships
				// keep their counters.
				if (--gate == -1)
					gate = checkpoints.length - 1;
				int prevSide = GameCanvas2.sideOfLine(ship.posX, ship.posY, checkpoints[gate][0] << 8,
						checkpoints[gate][1] << 8, checkpoints[gate][2] << 8, checkpoints[gate][3] << 8);
				if (prevSide < 0)
				{
					if (ship == player)
					{
						ship.checkpoint--;
						ship.checkpointIndex = ship.checkpoint % checkpoints.length;
						if (ship.pathNode > 0)
							ship.pathNode--;
						ship.pathNode %= path.length;
					}
					if ((ship == player) && (player.crashTick == -1))
						wrongWay = true;
				}
			}
		}
		// Ships move only once the intro and countdown are over and no transition is running, so
		// physics is frozen before the start.
		if ((!intro) && (!countdownActive) && (!GameCanvas2.transitioning))
		{
			for (int i = 0; i < ships.length; i++)
				ships[i].update();
		}
		// The countdown advances a step every 20 ticks after introStartTick; render picks the
		// countdown frame from this step.
		if (countdownActive && (GameCanvas2.tickCount - introStartTick) % 20 == 0)
		{
			countdownStep++;
		}
		// ship against ship collisions
		for (int i = 0; i < ships.length; i++)
		{
			for (int j = i + 1; j < ships.length; j++)
			{
				Airship first = ships[i];
				Airship second = ships[j];
				// Each pair is tested once; crashed ships and ships whose recoverTick is within
				// the last 50 ticks are skipped.
				if ((first.crashTick == -1) && (second.crashTick == -1)
						&& (GameCanvas2.tickCount - first.recoverTick > 50)
						&& (GameCanvas2.tickCount - second.recoverTick > 50))
				{
					// reach is one ship radius in fixed point, so ships collide when their centres
					// are within two radii. A cheap box test on the raw fixed-point deltas runs
					// before the squared distance in whole units.
					int reach = Airship.radius << 8;
					int dx = second.posX - first.posX;
					int dy = second.posY - first.posY;
					int distSq = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);
					int limitSq = ((reach >> 8) + Airship.radius) * ((reach >> 8) + Airship.radius);
					if ((Math.abs(dx) <= Airship.radius << 8 << 1) && (Math.abs(dy) <= Airship.radius << 8 << 1)
							&& (distSq <= limitSq))
					{
						// dist is floored to 1 so the divisions below are never by zero. overlap
						// is two radii minus the distance in fixed point, and each ship moves by
						// the full overlap along the line between centres: with radius 10 and a
						// 12-unit gap on x, overlap is 2048, pushX = 3072 * 2048 / 12 = 524288,
						// and >> 8 moves each ship 2048, i.e. 8 units.
						int dist = (int)ResourceLoader.isqrt(distSq);
						if (dist == 0)
							dist = 1;
						int overlap = (Airship.radius << 8) + reach - (dist << 8);
						long pushX = dx * overlap / dist;
						long pushY = dy * overlap / dist;
						second.moveTo((int)(second.posX + (pushX >> 8)), (int)(second.posY + (pushY >> 8)));
						first.moveTo((int)(first.posX - (pushX >> 8)), (int)(first.posY - (pushY >> 8)));
						// Both ships take damage equal to the whole-unit distance between their
						// centres.
						second.takeDamage(dist, -1, false);
						first.takeDamage(dist, -1, false);
						if ((second == player) || (first == player))
						{
							SoundPlayer.play(4);
							ResourceLoader.vibrate(200);
						}
						// The push is added to each velocity, the results are copied to
						// pushX/pushY, and pressure drops to 0 for both ships.
						second.velX = (int)(second.velX + (pushX >> 8));
						second.velY = (int)(second.velY + (pushY >> 8));
						first.velX = (int)(first.velX - (pushX >> 8));
						first.velY = (int)(first.velY - (pushY >> 8));
						spawnEffect((short)1, second.cellX, second.cellY, second.velX, second.velY, true);
						spawnEffect((short)1, second.cellX, second.cellY, second.velX, second.velY, true);
						spawnEffect((short)1, first.cellX, first.cellY, first.velX, first.velY, true);
						spawnEffect((short)1, first.cellX, first.cellY, first.velX, first.velY, true);
						second.pushX = second.velX;
						second.pushY = second.velY;
						first.pushX = first.velX;
						first.pushY = first.velY;
						second.pressure = 0;
						first.pressure = 0;
					}
				}
			}
		}

		// ship against map collisions
		for (int i = 0; i < ships.length; i++)
		{
			// Crashed ships skip map collisions.
			if (ships[i].crashTick != -1)
			{
				continue;
			}
			Airship ship = ships[i];
			// Probes 0-3 are the corners of a square of side blockWidth around the ship; 4 and 5
			// are the top corners moved 32 units up; 6-8 lie 32 units further left.
			for (int j = 0; j < 9; j++)
			{
				if (j == 0)
				{
					probeX[j] = ship.cellX - (blockWidth >> 1);
					probeY[j] = ship.cellY - (blockWidth >> 1);
				}
				else if (j == 1)
				{
					probeX[j] = ship.cellX + (blockWidth >> 1);
					probeY[j] = ship.cellY - (blockWidth >> 1);
				}
				else if (j == 2)
				{
					probeX[j] = ship.cellX - (blockWidth >> 1);
					probeY[j] = ship.cellY + (blockWidth >> 1);
				}
				else if (j == 3)
				{
					probeX[j] = ship.cellX + (blockWidth >> 1);
					probeY[j] = ship.cellY + (blockWidth >> 1);
				}
				else if (j == 4)
				{
					probeX[j] = ship.cellX - (blockWidth >> 1);
					probeY[j] = ship.cellY - (blockWidth >> 1) - 32;
				}
				else if (j == 5)
				{
					probeX[j] = ship.cellX + (blockWidth >> 1);
					probeY[j] = ship.cellY - (blockWidth >> 1) - 32;
				}
				else if (j == 6)
				{
					probeX[j] = ship.cellX - (blockWidth >> 1) - 32;
					probeY[j] = ship.cellY + (blockWidth >> 1) + 32;
				}
				else if (j == 7)
				{
					probeX[j] = ship.cellX - (blockWidth >> 1) - 32;
					probeY[j] = ship.cellY - (blockWidth >> 1) - 32;
				}
				else if (j == 8)
				{
					probeX[j] = ship.cellX - (blockWidth >> 1) - 32;
					probeY[j] = ship.cellY - (blockWidth >> 1);
				}
			}
			for (int j = 0; j < 4; j++)
			{
				// Overlay value 3 marks vertical gate tiles and 4 horizontal ones, as stamped by
				// loadLevel; they block only a ship whose nearVerticalGate or nearHorizontalGate
				// flag is set.
				switch ((tileAt(probeX[j], probeY[j]) & 0xFFFF) >> 8)
				{
					case 3:
						if (ship.nearVerticalGate)
						{
							Rect gateRect = new Rect();
							// Fixed-point box: a vertical gate wall is 12 units wide (3072 >> 8),
							// starts 11 units into the tile and is one tile (32 units) tall. A
							// bounce highlights both ends of the ship's current gate, whose four
							// bytes start at index gate << 2.
							gateRect.x = (probeX[j] >> 5 << 5) + 11 << 8;
							gateRect.y = probeY[j] >> 5 << 5 << 8;
							gateRect.width = 3072;
							gateRect.height = 8192;
							if (boundToRect(ship.posX, ship.posY, Airship.radius << 8, gateRect, ship, false, false))
							{
								spawnGateHighlight(verticalGates[levelIndex][ship.verticalGate << 2] << 5,
										verticalGates[levelIndex][(ship.verticalGate << 2) + 1] << 5, 23);
								spawnGateHighlight(verticalGates[levelIndex][(ship.verticalGate << 2) + 2] << 5,
										verticalGates[levelIndex][(ship.verticalGate << 2) + 3] << 5, 23);
							}
						}
						break;
					case 4:
						if (ship.nearHorizontalGate)
						{
							Rect gateRect = new Rect();
							// A horizontal gate wall is 40 units wide (10240 >> 8) starting 4
							// units left of the tile, and 5 units tall at the tile's mid-height,
							// bounced with a vertical preference.
							gateRect.x = (probeX[j] >> 5 << 5) - 4 << 8;
							gateRect.y = (probeY[j] >> 5 << 5) + 16 << 8;
							gateRect.width = 10240;
							gateRect.height = 1280;
							if (boundToRect(ship.posX, ship.posY, Airship.radius << 8, gateRect, ship, true, false))
							{
								spawnGateHighlight(horizontalGates[levelIndex][ship.horizontalGate << 2] << 5,
										horizontalGates[levelIndex][(ship.horizontalGate << 2) + 1] << 5, 22);
								spawnGateHighlight(horizontalGates[levelIndex][(ship.horizontalGate << 2) + 2] << 5,
										horizontalGates[levelIndex][(ship.horizontalGate << 2) + 3] << 5, 22);
							}
						}
						break;
					default:
						break;
				}
			}

			// Round obstacles push the ship out with a per-object centre offset and radius; only
			// ids 4, 5, 42, 43, 45 and 46 keep the ship's speed. The object is registered with
			// addSlotC while the ship's y is above the tile top plus 4 (or plus 16 for the other
			// ids).
			for (int j = 0; j < 6; j++)
			{
				int object = tileAt(probeX[j], probeY[j]) >>> 24;
				if (object == -1)
				{
					continue;
				}
				switch (object)
				{
					case 4:
					case 5:
					case 42:
					case 43:
					case 45:
					case 46:
						pushActor(probeX[j], probeY[j], 16, 16, ship, 14, true);
						if (ship.cellY < (probeY[j] >> 5 << 5) + 4)
							ship.addSlotC(object, probeX[j] >> 5 << 5, probeY[j] >> 5 << 5);
						break;
					case 15:
					case 16:
						pushActor(probeX[j], probeY[j], 24, 32, ship, 16, false);
						if (ship.cellY < (probeY[j] >> 5 << 5) + 16)
							ship.addSlotC(object, probeX[j] >> 5 << 5, probeY[j] >> 5 << 5);
						break;
					case 44:
						pushActor(probeX[j], probeY[j], 16, 12, ship, 14, false);
						if (ship.cellY < (probeY[j] >> 5 << 5) + 16)
							ship.addSlotC(object, probeX[j] >> 5 << 5, probeY[j] >> 5 << 5);
						break;
					case 104:
						pushActor(probeX[j], probeY[j], 16, 16, ship, 16, false);
						if (ship.cellY < (probeY[j] >> 5 << 5) + 16)
							ship.addSlotC(object, probeX[j] >> 5 << 5, probeY[j] >> 5 << 5);
						break;
					default:
						break;
				}
			}
			// Declared outside the probe loop, so when no velocity rule below applies, the corner
			// preference from the previous probe carries over.
			boolean preferBounceY = false;

			for (int j = 0; j < 6; j++)
			{
				// Rail pieces (bits 16-23) are built from thin fixed-point boxes: 3328 is 13
				// units, 1280 is 5, 3072 is 12, 8192 is 32 and 10240 is 40.
				int rail = (tileAt(probeX[j], probeY[j]) & 0xFFFFFF) >> 16;
				int tileX = probeX[j] >> 5 << 5;
				int tileY = probeY[j] >> 5 << 5;
				switch (rail)
				{
					// Corner piece: a short bar on the right, the bend bar whose bounce axis comes
					// from the velocity signs, and a 12-unit block below; registered with addSlotB
					// while the ship's y is less than tile top + 22.
					case 72:
					case 81:
						collisionRect.x = tileX + 11 + 12 << 8;
						collisionRect.y = tileY + 11 << 8;
						collisionRect.width = 3328;
						collisionRect.height = 1280;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, true, false);
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY + 11 << 8;
						collisionRect.width = 3328;
						collisionRect.height = 1280;
						if ((ship.velX > 0) && (ship.velY < 0))
							preferBounceY = false;
						if ((ship.velX < 0) && (ship.velY > 0))
							preferBounceY = true;
						if ((ship.velX > 0) && (ship.velY > 0)
								&& (Math.abs(ship.posX - collisionRect.x) < Math.abs(ship.posY - collisionRect.y)))
							preferBounceY = false;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, preferBounceY, false);
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY + 11 + 12 << 8;
						collisionRect.width = 3072;
						collisionRect.height = 3072;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, false, false);
						if (ship.cellY < tileY + 22)
							ship.addSlotB(rail, tileX, tileY);
						break;
					// Straight horizontal rail: one 40 by 5 bar across the tile at mid-height,
					// registered with addSlotA before the bounce test.
					case 73:
					case 79:
					case 87:
					case 88:
						if (ship.cellY < tileY + 22)
							ship.addSlotA(rail, tileX, tileY);
						collisionRect.x = tileX - 4 << 8;
						collisionRect.y = tileY + 16 << 8;
						collisionRect.width = 10240;
						collisionRect.height = 1280;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, true, false);
						break;
					// Mirrored corner: the same three-piece build as 72/81 in another orientation,
					// with its own velocity rules for preferBounceY.
					case 74:
					case 80:
						collisionRect.x = tileX << 8;
						collisionRect.y = tileY + 16 << 8;
						collisionRect.width = 3328;
						collisionRect.height = 1280;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, true, false);
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY + 16 << 8;
						collisionRect.width = 3328;
						collisionRect.height = 1280;
						if ((ship.velX < 0) && (ship.velY < 0))
							preferBounceY = false;
						if ((ship.velX > 0) && (ship.velY > 0))
							preferBounceY = true;
						if ((ship.velX < 0) && (ship.velY > 0)
								&& (Math.abs(ship.posX - collisionRect.x + collisionRect.width) < Math.abs(ship.posY
										- collisionRect.y)))
							preferBounceY = false;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, preferBounceY, false);
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY + 16 + 12 << 8;
						collisionRect.width = 3072;
						collisionRect.height = 3072;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, false, false);
						if (ship.cellY < tileY + 22)
							ship.addSlotB(rail, tileX, tileY);
						break;
					// Straight vertical rail: a 12-unit-wide bar the full tile height.
					case 75:
					case 78:
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY << 8;
						collisionRect.width = 3072;
						collisionRect.height = 8192;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, false, false);
						break;
					case 76:
					case 82:
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY << 8;
						collisionRect.width = 3072;
						collisionRect.height = 3072;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, false, false);
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY + 11 << 8;
						collisionRect.width = 3328;
						collisionRect.height = 1280;
						if ((ship.velX < 0) && (ship.velY > 0))
							preferBounceY = false;
						if ((ship.velX > 0) && (ship.velY < 0))
							preferBounceY = true;
						if ((ship.velX < 0) && (ship.velY < 0)
								&& (Math.abs(ship.posX - collisionRect.x + collisionRect.width) < Math.abs(ship.posY
										- collisionRect.y + collisionRect.height)))
							preferBounceY = false;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, preferBounceY, false);
						// 4608 is 18 units; this bar starts 5 units into the tile on the left.
						collisionRect.x = tileX - 5 << 8;
						collisionRect.y = tileY + 11 << 8;
						collisionRect.width = 4608;
						collisionRect.height = 1280;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, true, false);
						if (ship.cellY < tileY + 22)
							ship.addSlotB(rail, tileX, tileY);
						break;
					case 77:
					case 83:
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY << 8;
						collisionRect.width = 3072;
						collisionRect.height = 3072;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, false, false);
						collisionRect.x = tileX + 11 << 8;
						collisionRect.y = tileY + 11 << 8;
						collisionRect.width = 3328;
						collisionRect.height = 1280;
						if ((ship.velX > 0) && (ship.velY > 0))
							preferBounceY = false;
						if ((ship.velX < 0) && (ship.velY < 0))
							preferBounceY = true;
						if ((ship.velX > 0) && (ship.velY < 0)
								&& (Math.abs(ship.posX - collisionRect.x) < Math.abs(ship.posY - collisionRect.y
										+ collisionRect.height)))
							preferBounceY = false;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, preferBounceY, false);
						// 2304 is 9 units.
						collisionRect.x = tileX + 11 + 12 << 8;
						collisionRect.y = tileY + 11 << 8;
						collisionRect.width = 2304;
						collisionRect.height = 1280;
						boundToRect(ship.posX, ship.posY, Airship.radius << 8, collisionRect, ship, true, false);
						if (ship.cellY < tileY + 22)
							ship.addSlotB(rail, tileX, tileY);
						break;
					default:
						break;
				}
			}
		}
		// The camera follows cameraShip's drawn position; setCameraTarget halves it to pixels and
		// clamps it.
		setCameraTarget(cameraShip.cellX + cameraShip.spriteOffset[0], cameraShip.cellY + cameraShip.spriteOffset[1]);
		updateCamera();
		// The buffer is repainted after the camera has moved so its strips match the new viewX and
		// viewY.
		if (useBuffer)
		{
			redrawBuffer();
		}
		// Reorders ships with GameCanvas2.sortByCellY after all per-ship work; render draws ships
		// in this order, and sortPositions restores race order at the start of the next update
		// while the race runs.
		GameCanvas2.sortByCellY(ships);
		// raceOverTick is stamped once, on the first tick the player is finished; triggerLevelEnd
		// instead backdates it.
		if ((raceOverTick == -1) && (player.finished))
		{
			raceOverTick = GameCanvas2.tickCount;
		}
		// Fifty ticks after the race ended, ranks are computed once more, ships are put in
		// ascending rank order (the test swaps when the earlier ship has the larger rank),
		// sequencenumber takes the position, and each score gains (4 - rank) * 400 plus kills *
		// killBonus: rank 1 with two kills adds 1200 + 600 = 1800.
		if ((raceOverTick != -1) && (GameCanvas2.tickCount - raceOverTick == 50))
		{
			sortPositions();
			boolean swapped;
			do
			{
				swapped = false;
				for (int i = 0; i < ships.length - 1; i++)
				{
					if (4 - ships[i].rank * 400 < 4 - ships[i + 1].rank * 400)
					{
						Airship swap = ships[i];
						ships[i] = ships[i + 1];
						ships[i + 1] = swap;
						swapped = true;
					}
				}
			} while (swapped);
			for (int i = 0; i < ships.length; i++)
			{
				ships[i].sequencenumber = i + 1;
			}
			for (int i = 0; i < ships.length; i++)
			{
				ships[i].placeBonus = (4 - ships[i].rank) * 400;
				ships[i].score += ships[i].placeBonus + ships[i].kills * killBonus;
			}
			// Only the place bonus is animated on the results panel: rank 2 gives 800, counted up
			// by 16 per tick.
			scoreTarget = (4 - player.rank) * 400;
			// A level ended through triggerLevelEnd reports first place regardless of rank.
			if (levelComplete)
				player.sequencenumber = 1;
			finishTick = GameCanvas2.tickCount;
		}
		// Counting starts 50 ticks after the tally and keeps adding past the target; render caps
		// the value it shows.
		if ((finishTick != -1) && (GameCanvas2.tickCount - finishTick >= 50))
			scoreCounter += scoreTarget / 50;
	}

	/**
	 * Removes the race score and restores the start positions
	 */
	protected static void resetStandings()
	{
		// Reverses exactly what the tally added, recomputed from the current rank and kills, so it
		// must run before either changes. Computer ships then get ranks 1, 2, ... in array order
		// and the human ship rank 3.
		int next = 1;
		for (int i = 0; i < ships.length; i++)
		{
			ships[i].score -= (4 - ships[i].rank) * 400 + ships[i].kills * killBonus;
			if (ships[i].isComputer)
			{
				ships[i].rank = next;
				ships[i].sequencenumber = next;
				next++;
			}
			else
			{
				ships[i].rank = 3;
				ships[i].sequencenumber = 3;
			}
		}
	}

	/**
	 * Drops the group tileset and jet sprite and asks for garbage collection before loadLevel
	 * loads another group's images.
	 */
	private static void releaseTileset()
	{
		tileSprite = null;
		jetSprite = null;
		System.gc();
	}

	/** Sets the overlay layer (bits 8-15) of a tile if it is empty */
	private static void setOverlayTile(int value, int col, int row)
	{
		// Row-major index; the value is added only when the overlay byte is 0, so adding works as
		// setting and an existing overlay is kept.
		int index = row * mapWidth + col;
		if ((map[index] & 0xFFFF) >> 8 <= 0)
		{
			map[index] += value << 8;
		}
	}

	/** Sets the rail layer (bits 16-23) of a tile if it is empty */
	protected static void setRailTile(int value, int col, int row)
	{
		// Same rule for the rail byte: written only if bits 16-23 are 0.
		int index = row * mapWidth + col;
		if ((map[index] & 0xFFFFFF) >> 16 == 0)
		{
			map[index] += value << 16;
		}
	}

	/**
	 * Places an object id in a tile's top byte and creates any hazard the id implies. Ids 15 and
	 * 16 also stamp overlay 8 on the four tiles below or overlay 7 on the four above; id 0 is
	 * stored as 5 with a type 0 zapper; 4 adds a type 4 zapper; 45 and 46 add jets; 42 and 43 add
	 * laser lines spanning three blocks right or left, 14 units down. Hazards are added even when
	 * the tile is occupied, but the object byte is written only if empty.
	 */
	protected static void spawnTileObject(int object, int col, int row, boolean permanent)
	{
		int index = row * mapWidth + col;
		int current = map[index] >>> 24;
		if (object == 15)
		{
			setOverlayTile(8, col, row + 1);
			setOverlayTile(8, col, row + 2);
			setOverlayTile(8, col, row + 3);
			setOverlayTile(8, col, row + 4);
		}
		if (object == 16)
		{
			setOverlayTile(7, col, row - 1);
			setOverlayTile(7, col, row - 2);
			setOverlayTile(7, col, row - 3);
			setOverlayTile(7, col, row - 4);
		}
		if (object == 0)
		{
			object = 5;
			spawnHazard((short)0, col << 5, row << 5, -1, -1);
		}
		if (object == 4)
			spawnHazard((short)4, col << 5, row << 5, -1, -1);
		if (object == 45)
			spawnHazard((short)2, col << 5, row << 5, -1, -1);
		if (object == 46)
			spawnHazard((short)6, col << 5, row << 5, -1, -1);
		if (object == 42)
			spawnHazard((short)1, (col << 5) + blockWidth + 12, (row << 5) + 14,
					(col << 5) + 3 * blockWidth + blockWidth + 12, (row << 5) + 14);
		if (object == 43)
			spawnHazard((short)1, (col << 5) - 1, (row << 5) + 14, (col << 5) - 3 * blockWidth - 1, (row << 5) + 14);
		if (current <= 0)
		{
			map[index] += object << 24;
			// Non-permanent objects enter the 50-slot ring with their spawn tick, so update
			// removes them after 100 ticks.
			if (!permanent)
			{
				timedObjects[timedObjectIndex][0] = GameCanvas2.tickCount;
				timedObjects[timedObjectIndex][1] = index;
				if (++timedObjectIndex > timedObjects.length - 1)
					timedObjectIndex = 0;
			}
		}
	}

	/**
	 * Removes a timed object from a tile: finds the live timedObjects entry holding that tile
	 * index, frees it and clears the object byte. The tile must have a live timed entry; permanent
	 * objects have none.
	 */
	protected static void removePickupAt(int col, int row)
	{
		int index = row * mapWidth + col;
		int found = -1;
		for (int i = 0; i < timedObjects.length; i++)
		{
			if ((timedObjects[i][0] != -1) && (timedObjects[i][1] == index))
			{
				found = i;
				// Pushing i past the end stops the search at the first match.
				i = timedObjects.length + 10;
			}
		}
		int object = map[timedObjects[found][1]] >>> 24;
		timedObjects[found][0] = -1;
		map[timedObjects[found][1]] -= object << 24;
	}

	/**
	 * Prepares level `level` (0-14): resets race flags, empties hazards, loads level data, swaps
	 * in the group tileset when needed, builds trail shades and track edges, recreates ships,
	 * snaps the camera, repaints the buffer, empties the effect, projectile and timed pools, and
	 * stamps gate tiles.
	 */
	protected final void loadLevel(int level)
	{
		levelComplete = false;
		raceOverTick = -1;
		wrongWay = false;
		countdownStep = 0;
		// Every hazard slot gets type -1 (empty) and hazardCount restarts at 0 below, so
		// spawnHazard fills from slot 0.
		hazards = new int[40][6];
		for (int i = 0; i < hazards.length; i++)
			hazards[i][2] = -1;
		needUpdate = true;
		intro = true;
		countdownActive = false;
		finishTick = -1;
		scoreCounter = 0;
		hazardCount = 0;
		path = GameCanvas2.pathPoints[level];
		pathLeft = new short[path.length][2];
		pathRight = new short[path.length][2];
		switch (level)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				Airship.baseInertia = 94;
				ResourceLoader.loadLevel(level);
				// levelIndex still holds the previous level here, since it is assigned after this
				// switch; the tileset is reloaded only when the previous level was in another
				// group of five or the tileset was released.
				if ((levelIndex >= 0) && (levelIndex <= 4) && (tileSprite != null))
				{
					break;
				}
				// The layer's resource count is added to GameCanvas2.loadTotal before the layer is
				// loaded.
				GameCanvas2.loadTotal += ResourceLoader.layoutTable[ResourceLoader.resourceBeach].length;
				releaseTileset();
				ResourceLoader.loadLayer(ResourceLoader.resourceBeach);
				tileSprite = ResourceLoader.getBlock(ResourceLoader.blockBeachTile);
				hazardSprite = ResourceLoader.getBlock(ResourceLoader.blockBeachHazard);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				Airship.baseInertia = 92;
				ResourceLoader.loadLevel(level);
				if ((levelIndex >= 5) && (levelIndex <= 9) && (tileSprite != null))
				{
					break;
				}
				GameCanvas2.loadTotal += ResourceLoader.layoutTable[ResourceLoader.resourceJungle].length;
				releaseTileset();
				ResourceLoader.loadLayer(ResourceLoader.resourceJungle);
				tileSprite = ResourceLoader.getBlock(ResourceLoader.blockJungleTile);
				hazardSprite = ResourceLoader.getBlock(ResourceLoader.blockJungleHazard);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				Airship.baseInertia = 94;
				ResourceLoader.loadLevel(level);
				if ((levelIndex >= 10) && (levelIndex <= 14) && (tileSprite != null))
				{
					break;
				}
				GameCanvas2.loadTotal += ResourceLoader.layoutTable[ResourceLoader.resourceVolcano].length;
				releaseTileset();
				ResourceLoader.loadLayer(ResourceLoader.resourceVolcano);
				tileSprite = ResourceLoader.getBlock(ResourceLoader.blockVolcanoTile);
				hazardSprite = ResourceLoader.getBlock(ResourceLoader.blockVolcanoHazard);
				jetSprite = ResourceLoader.getBlock(ResourceLoader.blockVolcanoJet);
				break;
			default:
				break;
		}
		for (int i = 0; i < trailFade.length; i++)
		{
			// level / 5 picks the group; twelve shades blend between a fixed color and the group
			// color at weights 0, 8, ... 88.
			trailFade[i] = GameCanvas2.blendColor(16777215, trailColors[level / 5], i << 3);
			trailFadeAlt[i] = GameCanvas2.blendColor(16777215, trailColorsAlt[level / 5], i << 3);
		}
		// track edges offset 40 units to each side of the checkpoints
		for (int i = 0; i < path.length; i++)
		{
			// Checkpoint i % count pairs with node i. computeStepX/Y return a 40-unit step along
			// the checkpoint line in 16.16 fixed point, and >> 16 turns it back into whole units
			// before it is added to the node. A checkpoint from (0,0) to (30,40) with distance 50
			// gives a left step of (-24, -32) and a right step of (24, 32).
			pathLeft[i][0] = (short)((computeStepX(checkpoints[i % checkpoints.length][0] << 16,
					checkpoints[i % checkpoints.length][1] << 16, checkpoints[i % checkpoints.length][2] << 16,
					checkpoints[i % checkpoints.length][3] << 16, 40) >> 16) + path[i][0]);
			pathLeft[i][1] = (short)((computeStepY(checkpoints[i % checkpoints.length][0] << 16,
					checkpoints[i % checkpoints.length][1] << 16, checkpoints[i % checkpoints.length][2] << 16,
					checkpoints[i % checkpoints.length][3] << 16, 40) >> 16) + path[i][1]);
			pathRight[i][0] = (short)((computeStepX(checkpoints[i % checkpoints.length][0] << 16,
					checkpoints[i % checkpoints.length][1] << 16, checkpoints[i % checkpoints.length][2] << 16,
					checkpoints[i % checkpoints.length][3] << 16, -40) >> 16) + path[i][0]);
			pathRight[i][1] = (short)((computeStepY(checkpoints[i % checkpoints.length][0] << 16,
					checkpoints[i % checkpoints.length][1] << 16, checkpoints[i % checkpoints.length][2] << 16,
					checkpoints[i % checkpoints.length][3] << 16, -40) >> 16) + path[i][1]);
		}
		levelIndex = level;
		// Camera limits in screen pixels: a 60-tile map is 960 pixels wide, so with a 176-pixel
		// screen cameraMaxX is 960 - 91 = 869.
		cameraMinX = Aeronauts.screenWidth >> 1;
		cameraMinY = Aeronauts.screenHeight >> 1;
		cameraMaxX = mapWidth * cellWidth - ((Aeronauts.screenWidth >> 1) + 3);
		cameraMaxY = mapHeight * cellHeight - ((Aeronauts.screenHeight >> 1) + 3);
		createPlayers();
		// After createPlayers the camera is placed on its target directly, with no easing, and
		// needUpdate forces a full buffer repaint.
		setCameraTarget(player.cellX + player.spriteOffset[0], player.cellY + player.spriteOffset[1]);
		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
		updateCamera();
		needUpdate = true;
		if (useBuffer)
		{
			redrawBuffer();
		}
		// Fresh pools are marked empty with type -1 in index 8 (effects) or index 4 (projectiles),
		// and timed entries with -1.
		effectsBelow = new int[maxObjects][12];
		effectsAbove = new int[maxObjects][12];
		for (int i = 0; i < effectsBelow.length; i++)
		{
			effectsBelow[i][8] = -1;
			effectsAbove[i][8] = -1;
		}
		projectiles = new int[30][10];
		for (int i = 0; i < projectiles.length; i++)
			projectiles[i][4] = -1;
		timedObjects = new int[50][2];
		for (int i = 0; i < timedObjects.length; i++)
		{
			timedObjects[i][0] = -1;
			timedObjects[i][1] = -1;
		}
		finalLapTick = -1;
		Airship.verticalGateNodes = verticalGateNodes[level];
		Airship.horizontalGateNodes = horizontalGateNodes[level];
		// Each (col, row) byte pair of a gate gets a run of seven tiles: overlay 4 to the right
		// for horizontal gates, overlay 3 downward for vertical ones. Level 0's {13, 9, 13, 16}
		// fills columns 13-19 on rows 9 and 16; these are the tiles the map-collision pass treats
		// as gates.
		for (int i = 0; i < horizontalGates[levelIndex].length; i += 2)
			for (int j = 0; j < 7; j++)
				setOverlayTile(4, horizontalGates[levelIndex][i] + j, horizontalGates[levelIndex][i + 1]);
		for (int i = 0; i < verticalGates[levelIndex].length; i += 2)
			for (int j = 0; j < 7; j++)
				setOverlayTile(3, verticalGates[levelIndex][i], verticalGates[levelIndex][i + 1] + j);
	}

	/**
	 * Creates the players, or resets them if they already exist.
	 */
	private static void createPlayers()
	{
		// On the first call builds three ships, index 0 with a false first argument and the others
		// with true, ids 0-2, with shipsById kept in id order while ships is reordered elsewhere.
		// Later calls reset each ship at its current rank. The camera follows player either way.
		for (int i = 0; i < ships.length; i++)
		{
			if (ships[i] == null)
			{
				if (i == 0)
					ships[i] = new Airship(false, i + 1, -1);
				else
					ships[i] = new Airship(true, i + 1, i);
				ships[i].shipId = i;
				shipsById[i] = ships[i];
				player = ships[0];
			}
			else
				ships[i].reset(ships[i].rank, -1, false);
		}
		cameraShip = player;
	}

	/**
	 * Resets each ship at its rank with its type and a true last argument, where createPlayers
	 * passes -1 and false.
	 */
	protected static void resetPlayers()
	{
		for (int i = 0; i < ships.length; i++)
			ships[i].reset(ships[i].rank, ships[i].type, true);
	}

	/**
	 * Moves the camera a quarter of the way towards its target
	 */
	private static void updateCamera()
	{
		// Eases by a quarter of the remaining distance. The shift rounds toward negative infinity,
		// so a camera at 100 heading for 200 goes 125, 143, 157... and stops up to 3 pixels short,
		// while approaching from above it reaches the target exactly. The step's sign is kept for
		// redrawBuffer and the view corner derived from the centre.
		int prevX = cameraX;
		int prevY = cameraY;
		cameraX += cameraTargetX - cameraX >> 2;
		cameraY += cameraTargetY - cameraY >> 2;
		if (cameraX > prevX)
			cameraDirX = 1;
		else if (cameraX < prevX)
			cameraDirX = -1;
		else
			cameraDirX = 0;
		if (cameraY > prevY)
			cameraDirY = 1;
		else if (cameraY < prevY)
			cameraDirY = -1;
		else
			cameraDirY = 0;
		viewX = cameraX - (camera.width >> 1);
		viewY = cameraY - (camera.height >> 1);
		camera.x = viewX;
		camera.y = viewY;
	}

	/**
	 * Sets the camera target, clamped to the map bounds
	 */
	private static void setCameraTarget(int targetX, int targetY)
	{
		// World units are halved to screen pixels before clamping to the limits set by loadLevel.
		int x = targetX >> 1;
		int y = targetY >> 1;
		cameraTargetX = x;
		cameraTargetY = y;
		if (x < cameraMinX)
			cameraTargetX = cameraMinX;
		if (x > cameraMaxX)
			cameraTargetX = cameraMaxX;
		if (y < cameraMinY)
			cameraTargetY = cameraMinY;
		if (y > cameraMaxY)
			cameraTargetY = cameraMaxY;
	}

	/**
	 * Draws one frame in layers: map (from the scroll buffer or tile by tile), object layer,
	 * effects below, projectiles, hazards, ships, gate highlights, effects above, then HUD,
	 * countdown, intro panel, messages and results.
	 */
	protected final void render(Graphics graphics)
	{
		if (useBuffer)
		{
			// The wrapped buffer is drawn four times at offsets 0 and -bufferWidth/-bufferHeight:
			// with bufferOffsetX 148 and width 224, copies land at 148 and -76, covering the
			// screen.
			for (int i = 0; i < 2; i++)
			{
				for (int j = 0; j < 2; j++)
				{
					graphics.drawImage(bufferImage, bufferOffsetX + i * -bufferWidth, bufferOffsetY + j * -bufferHeight, 0);
				}
			}
		}
		else
		{
			// The unbuffered path draws each visible tile's base, overlay and rail directly with
			// the view applied.
			int firstCol = viewX / blockWidth;
			int lastCol = (viewX + Aeronauts.screenWidth) / blockWidth + 1;
			int firstRow = viewY / blockHeight;
			int lastRow = (viewY + Aeronauts.screenHeight) / blockHeight + 1;
			for (int col = firstCol; col < lastCol; col++)
			{
				for (int row = firstRow; row < lastRow; row++)
				{
					if ((col < mapWidth) && (row < mapHeight))
					{
						drawTile(map[row * mapWidth + col] & 0xFF, graphics, col << 5, row << 5, true);
						int overlay = (map[row * mapWidth + col] & 0xFFFF) >> 8;
						int rail = (map[row * mapWidth + col] & 0xFFFFFF) >> 16;
						if (overlay > 0)
							drawSprite(overlay, graphics, col << 5, row << 5, true);
						if (rail > 0)
							drawSprite(rail, graphics, col << 5, row << 5, true);
					}
				}
			}
		}
		// map objects layer
		int startCol = viewX >> 4;
		int startRow = viewY >> 4;
		int endCol = startCol + visibleCols;
		int endRow = startRow + visibleRows;
		if (endCol > mapWidth)
		{
			endCol = mapWidth;
		}
		if (endRow > mapHeight)
		{
			endRow = mapHeight;
		}
		// The object range is counted in 16-pixel cells from the view, clamped to the map, and
		// widened one cell up and left so objects whose tile starts off-screen still show.
		if (startCol > 0)
		{
			startCol--;
		}
		if (startRow > 0)
		{
			startRow--;
		}
		for (int col = startCol; col < endCol; col++)
			for (int row = startRow; row < endRow; row++)
			{
				int object = map[row * mapWidth + col] >>> 24;
				if (object > 0)
					drawSprite(object, graphics, col << 5, row << 5, true);
			}
		// Effects below are drawn before projectiles, hazards and ships; gate highlights and
		// effects above come after the ships.
		drawEffects(graphics, effectsBelow);

		for (int i = 0; i < projectiles.length; i++)
		{
			int[] shot = projectiles[i];
			if (shot[4] == -1)
			{
				continue;
			}
			switch (shot[4])
			{
				case 0:
				case 1:
				case 2:
					// Bullet types 0-2 double as the bullet frame.
					bulletSprite.frame = shot[4];
					bulletSprite.setPosition((shot[0] >> 1) - viewX - (bulletSprite.width >> 1),
							(shot[1] >> 1) - viewY - (bulletSprite.height >> 1));
					bulletSprite.paint(graphics);
					break;
				case 4:
				case 5:
				case 6:
				{
					// Beams start at the shooter; lightning to the stored target is drawn twice,
					// with different random bends, unless the target is stunned, using glow
					// palette 1 for type 4, 2 for type 5 and 0 otherwise.
					graphics.setColor(16777215);
					int x = (shipsById[shot[6]].cellX >> 1) - viewX;
					int y = (shipsById[shot[6]].cellY >> 1) - viewY;
					if ((shot[8] != -1) && (!shipsById[shot[8]].stunned))
					{
						int targetX = (shipsById[shot[8]].cellX >> 1) - viewX;
						int targetY = (shipsById[shot[8]].cellY >> 1) - viewY;
						int palette = 0;
						switch (shot[4])
						{
							case 4:
								palette = 1;
								break;
							case 5:
								palette = 2;
								break;
							default:
								break;
						}
						drawLightning(graphics, x, y, targetX, targetY, 3, false, palette);
						drawLightning(graphics, x, y, targetX, targetY, 3, false, palette);
					}
					switch (shot[4])
					{
						case 4:
						{
							graphics.setStrokeStyle(1);
							graphics.setColor(glowColors[1][GameCanvas2.frameCounter % glowColors[2].length]);
							// The pulse radius is (tick % 30) >> 1, 0 to 14 pixels; the three arcs
							// turn by 8, 4 and -16 degrees per tick.
							int radius = (GameCanvas2.tickCount % 30) >> 1;
							graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
							graphics.setStrokeStyle(0);
							int angle1 = (GameCanvas2.tickCount << 3) % 360;
							int angle2 = (GameCanvas2.tickCount << 2) % 360;
							int angle3 = 360 - (GameCanvas2.tickCount << 4) % 360;
							graphics.drawArc(x - 12, y - 12, 24, 24, angle1, 120);
							graphics.drawArc(x - 11, y - 11, 22, 22, (angle3 + 50) % 360, 120);
							graphics.drawArc(x - 10, y - 10, 20, 20, (angle2 + 280) % 360, 120);
							break;
						}
						case 5:
						{
							// Three 70-degree arcs whose radii cycle 0-14 with phases 10 ticks
							// apart, each drawn at two angles.
							int r1 = (GameCanvas2.tickCount % 30) >> 1;
							int r2 = ((GameCanvas2.tickCount + 10) % 30) >> 1;
							int r3 = ((GameCanvas2.tickCount + 20) % 30) >> 1;
							graphics.setColor(glowColors[2][GameCanvas2.frameCounter % glowColors[2].length]);
							graphics.drawArc(x - r1, y - r1, r1 << 1, r1 << 1, 0, 70);
							graphics.drawArc(x - r2, y - r2, r2 << 1, r2 << 1, 120, 70);
							graphics.drawArc(x - r3, y - r3, r3 << 1, r3 << 1, 240, 70);
							graphics.drawArc(x - r1, y - r1, r1 << 1, r1 << 1, 120, 70);
							graphics.drawArc(x - r2, y - r2, r2 << 1, r2 << 1, 240, 70);
							graphics.drawArc(x - r3, y - r3, r3 << 1, r3 << 1, 0, 70);
							break;
						}
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
		}

		// Same cycle as the zapper test in update, so sparks show exactly while ships are being
		// pushed.
		int zapPhase = GameCanvas2.tickCount % (150 + zapWindow);
		for (int i = 0; i < hazards.length; i++)
		{
			if (hazards[i][2] == -1)
			{
				continue;
			}
			int x = hazards[i][0];
			int y = hazards[i][1];
			int endX = hazards[i][3];
			int endY = hazards[i][4];
			switch (hazards[i][2])
			{
				case 0:
					// auxData row 0 holds frame numbers plus one for type 0 zappers (row 1 for
					// type 4), stepped every 4 ticks; tile column times 16 gives the pixel
					// position.
					hazardSprite.frame = hazardSprite.sheet.auxData[0][(GameCanvas2.tickCount >> 2)
							% hazardSprite.sheet.auxData[0].length] - 1;
					hazardSprite.setPosition((x >> 5 << 4) - viewX - 6, (y >> 5 << 4) - viewY - 4);
					hazardSprite.paint(graphics);
					if ((zapPhase > hazards[i][3]) && (zapPhase <= hazards[i][3] + zapWindow))
						drawLightning(graphics, hazardSprite.x + 9, hazardSprite.y + 20, hazardSprite.x + 13,
								hazardSprite.y + 20, 5, false, 0);
					break;
				case 1:
				{
					int sx = x >> 1;
					int sy = y >> 1;
					int ex = endX >> 1;
					int ey = endY >> 1;
					// Drawn only in the same first 50 ticks of each 150 during which update
					// applies damage.
					if (GameCanvas2.tickCount % 150 < 50)
					{
						drawLightning(graphics, sx - viewX, sy - viewY, ex - viewX, ey - viewY, 5, false, 1);
						graphics.setColor(16733525);
						if (GameCanvas2.tickCount % 2 == 1)
							graphics.setStrokeStyle(1);
						graphics.drawLine(sx - viewX, sy - viewY, ex - viewX, ey - viewY);
						graphics.drawLine(sx - viewX, sy - viewY + 1, ex - viewX, ey - viewY + 1);
						graphics.setColor(0xFF0000);
						graphics.setStrokeStyle(0);
						if (GameCanvas2.tickCount % 2 == 0)
							graphics.setStrokeStyle(1);
						graphics.drawLine(sx - viewX, sy - viewY + 2, ex - viewX, ey - viewY + 2);
						graphics.drawLine(sx - viewX, sy - viewY - 1, ex - viewX, ey - viewY - 1);
						graphics.setStrokeStyle(0);
					}
					break;
				}
				case 4:
					hazardSprite.frame = hazardSprite.sheet.auxData[1][(GameCanvas2.tickCount >> 2)
							% hazardSprite.sheet.auxData[1].length] - 1;
					hazardSprite.setPosition((x >> 5 << 4) - viewX - 6, (y >> 5 << 4) - viewY - 4);
					hazardSprite.paint(graphics);
					if ((zapPhase > hazards[i][3]) && (zapPhase <= hazards[i][3] + zapWindow))
						drawLightning(graphics, hazardSprite.x + 10, hazardSprite.y + 2, hazardSprite.x + 14,
								hazardSprite.y + 2, 5, false, 0);
					break;
				default:
					break;
			}
		}
		for (int i = 0; i < ships.length; i++)
			ships[i].render(graphics);
		drawEffects(graphics, gateHighlights);
		drawEffects(graphics, effectsAbove);
		hudSprite.frame = 0;
		hudSprite.setPosition((Aeronauts.screenWidth >> 1) - (hudSprite.width >> 1), 2);
		hudSprite.paint(graphics);
		if (countdownActive)
		{
			int x = (Aeronauts.screenWidth >> 1) - (countdownSprite.width >> 1);
			int elapsed = GameCanvas2.tickCount - introStartTick;
			// Step 0 shows the last frame, each later step one frame earlier.
			countdownSprite.frame = countdownSprite.frameCount - countdownStep - 1;
			countdownSprite.setPosition(x, (Aeronauts.screenHeight >> 1) - (countdownSprite.height >> 1));
			countdownSprite.paint(graphics);
			graphics.setColor(16777215);
			// Ring radius is ((elapsed % 20) * 2 + 30) / 4: 7 at the start of each step, 17 at its
			// end; the stroke style changes for the last four ticks of each step.
			int radius = ((elapsed % 20 << 1) + 30 >> 1) >> 1;
			if (elapsed % 20 > 15)
				graphics.setStrokeStyle(1);
			graphics.drawArc((Aeronauts.screenWidth >> 1) - radius, (Aeronauts.screenHeight >> 1) - radius, radius << 1,
					radius << 1, 0, 360);
			graphics.setStrokeStyle(0);
		}
		if (player.specialWeapon != -1)
		{
			// The special weapon icon blinks, drawn on ticks where tick % 6 is 3 to 5.
			if (GameCanvas2.tickCount % 6 > 2)
			{
				switch (player.specialWeapon)
				{
					case 4:
						boostSprite.frame = 0;
						boostSprite.setPosition(hudSprite.x + (hudSprite.width >> 1) - 8 + 1,
								hudSprite.y + (hudSprite.height >> 1) - 8 + 1);
						boostSprite.paint(graphics);
						break;
					case 5:
						pitSprite.frame = 0;
						pitSprite.setPosition(hudSprite.x + (hudSprite.width >> 1) - 8 + 1,
								hudSprite.y + (hudSprite.height >> 1) - 8 + 1);
						pitSprite.paint(graphics);
						break;
					case 6:
						springSpriteB.frame = 0;
						springSpriteB.setPosition(hudSprite.x + (hudSprite.width >> 1) - 8 + 1,
								hudSprite.y + (hudSprite.height >> 1) - 8 + 1);
						springSpriteB.paint(graphics);
						break;
					default:
						break;
				}
			}
		}
		else if (GameCanvas2.tickCount - player.lastShot[5] > 40)
		{
			// With no special weapon, an indicator shows once 40 ticks have passed since the tick
			// stored in lastShot[5].
			hudSprite.frame = 2;
			hudSprite.setPosition(hudSprite.x + 1, hudSprite.y + (hudSprite.height >> 1)
					- (hudSprite.sheet.frameBounds(3)[3] >> 1));
			hudSprite.paint(graphics);
		}
		// Each bar takes half of the screen width left beside the HUD sprite, less 8 pixels.
		int barWidth = (Aeronauts.screenWidth - 8 - hudSprite.width) / 2;
		int barHeight = hudSprite.sheet.frameBounds(4)[3] + 4;
		// Health blinks at 50 or below (drawn when tick % 10 > 5) but stays drawn at 0 or less;
		// fuel does the same at 25 or below.
		if ((player.aircraftHealth > 50) || (GameCanvas2.tickCount % 10 > 5) || (player.aircraftHealth <= 0))
		{
			GameCanvas2.drawBar(graphics, 2, 2, barWidth, barHeight, player.aircraftHealth, Airship.maxAircraftHealth, 0, 16711680);
			hudSprite.frame = 3;
			hudSprite.setPosition(4, 4);
			hudSprite.paint(graphics);
		}
		if ((player.fuelLevel > 25) || (GameCanvas2.tickCount % 10 > 5) || (player.fuelLevel <= 0))
		{
			GameCanvas2.drawBar(graphics, Aeronauts.screenWidth - 2 - barWidth, 2, barWidth, barHeight, player.fuelLevel,
					player.maxFuelLevel, 0, 16764180);
			hudSprite.frame = 4;
			hudSprite.setPosition(Aeronauts.screenWidth - 2 - barWidth + 2, 4);
			hudSprite.paint(graphics);
		}
		// Lap display: laps capped to lapCount, the last digit frame as a separator, then
		// lapCount; player.label is reused as scratch text for both numbers.
		if ((!intro) && (finishTick == -1) && (!GameCanvas2.inGame))
		{
			hudSprite.frame = 1;
			hudSprite.setPosition(2, Aeronauts.screenHeight - hudSprite.sheet.frameBounds(2)[3] - 1);
			hudSprite.paint(graphics);
			player.label = "" + Math.min(player.laps, lapCount);
			drawNumber(graphics, 2 + hudSprite.sheet.frameBounds(2)[2] + 2,
					Aeronauts.screenHeight - (hudSprite.sheet.frameBounds(2)[3] >> 1) - 2 - (digitSprite.height >> 1),
					player.label);
			digitSprite.frame = digitSprite.frameCount - 1;
			digitSprite.setPosition(2 + digitSprite.width + hudSprite.sheet.frameBounds(2)[2] + 2,
					Aeronauts.screenHeight - (hudSprite.sheet.frameBounds(2)[3] >> 1) - 2 - (digitSprite.height >> 1));
			digitSprite.paint(graphics);
			// x skips the lap digits plus the separator.
			int x = 2 + digitSprite.width * (player.label.length() + 1) + hudSprite.sheet.frameBounds(2)[2] + 2;
			player.label = "" + lapCount;
			drawNumber(graphics, x,
					Aeronauts.screenHeight - (hudSprite.sheet.frameBounds(2)[3] >> 1) - 2 - (digitSprite.height >> 1),
					player.label);
			drawMinimap(graphics, 0, 0);
			if (!GameCanvas2.inGame && !intro)
			{
				GameCanvas2.menuArrow.frame = 4;
				GameCanvas2.menuArrow.setPosition(Aeronauts.screenWidth - 15, Aeronauts.screenHeight - 15);
				GameCanvas2.menuArrow.paint(graphics);
			}
		}
		if ((finishTick != -1) && (GameCanvas2.tickCount % 11 > 5))
		{
			GameCanvas2.menuArrow.frame = 3;
			GameCanvas2.menuArrow.setPosition(2, Aeronauts.screenHeight - 15);
			GameCanvas2.menuArrow.paint(graphics);
		}
		if (intro)
		{
			if (!GameCanvas2.inGame)
			{
				GameCanvas2.drawTiledBackground(graphics);
			}
			graphics.setFont(Aeronauts.boldSmallFont);
			// The intro panel is centred vertically by moving panelRect's y.
			GameCanvas2.panelRect[1] = (Aeronauts.screenHeight >> 1) - (GameCanvas2.panelRect[3] >> 1);
			graphics.setColor(GameCanvas2.backgroundColor);
			graphics.fillRect(GameCanvas2.panelRect[0], GameCanvas2.panelRect[1], GameCanvas2.panelRect[2],
					GameCanvas2.panelRect[3]);
			GameCanvas2.groundTile.frame = 1;
			for (int x = 0; x < Aeronauts.screenWidth; x += GameCanvas2.groundTile.width)
			{
				GameCanvas2.groundTile.setPosition(x, GameCanvas2.panelRect[1] + GameCanvas2.panelRect[3]
						- GameCanvas2.groundTile.height);
				GameCanvas2.groundTile.paint(graphics);
			}
			graphics.setColor(15720117);
			graphics.drawLine(0, GameCanvas2.panelRect[1], Aeronauts.screenWidth, GameCanvas2.panelRect[1]);
			graphics.setColor(15457970);
			GameCanvas2.drawCenteredText(graphics, ResourceLoader.languageStrings[51],
					(Aeronauts.screenHeight >> 1) - (graphics.getFont().getHeight() >> 1), Aeronauts.screenWidth);
			if (GameCanvas2.tickCount % 11 > 5)
			{
				GameCanvas2.menuArrow.frame = 3;
				GameCanvas2.menuArrow.setPosition(2, Aeronauts.screenHeight - 15);
				GameCanvas2.menuArrow.paint(graphics);
			}
		}
		// String 45 flashes for 40 ticks from finalLapTick; otherwise string 44 flashes while
		// wrongWay is set.
		if ((finalLapTick != -1) && (GameCanvas2.tickCount - finalLapTick < 40) && (GameCanvas2.tickCount % 6 > 2))
		{
			graphics.setColor(0xFFFFFF);
			graphics.drawString(ResourceLoader.languageStrings[45], (Aeronauts.screenWidth >> 1)
					- (Aeronauts.boldSmallFont.stringWidth(ResourceLoader.languageStrings[45]) >> 1),
					Aeronauts.screenHeight >> 1, 0);
		}
		else if ((wrongWay) && (GameCanvas2.tickCount % 6 > 2))
		{
			graphics.setColor(0xFFFFFF);
			graphics.drawString(ResourceLoader.languageStrings[44], (Aeronauts.screenWidth >> 1)
					- (Aeronauts.boldSmallFont.stringWidth(ResourceLoader.languageStrings[44]) >> 1),
					Aeronauts.screenHeight >> 1, 0);
		}
		if (player.finished)
		{
			graphics.setColor(0xFFFFFF);
			graphics.drawString(ResourceLoader.languageStrings[82], (Aeronauts.screenWidth >> 1)
					- (Aeronauts.boldSmallFont.stringWidth(ResourceLoader.languageStrings[82]) >> 1),
					Aeronauts.screenHeight >> 1, 0);
		}
		// Results rows appear in stages: rank at once, kills after 25 ticks, bonus after 50 and
		// total score after 100 when modeFlag is 1. The bonus shown is scoreCounter capped at
		// scoreTarget.
		if (finishTick != -1)
		{
			String rankText = "" + player.rank;
			String killsText = "" + player.kills;
			String bonusText = "" + Math.min(scoreCounter, scoreTarget);
			String scoreText = "" + player.score;
			GameCanvas2.drawFrame(graphics, GameCanvas2.levelRect, false, false, 8);
			graphics.setColor(0xFFFFFF);
			if ((finishTick != -1) && (GameCanvas2.tickCount - finishTick > 0))
			{
				GameCanvas2.drawScrollingText(graphics, ResourceLoader.languageStrings[19] + ": ",
						GameCanvas2.levelRect[0], GameCanvas2.levelRect[1],
						GameCanvas2.scaleValue(GameCanvas2.levelRect[2], 75));
				graphics.drawString(rankText, GameCanvas2.levelRect[0] + GameCanvas2.levelRect[2]
						- graphics.getFont().stringWidth(rankText), GameCanvas2.levelRect[1], 0);
			}
			if ((finishTick != -1) && (GameCanvas2.tickCount - finishTick > 25))
			{
				GameCanvas2.drawScrollingText(graphics, ResourceLoader.languageStrings[86] + ": ",
						GameCanvas2.levelRect[0], GameCanvas2.levelRect[1] + graphics.getFont().getHeight(),
						GameCanvas2.scaleValue(GameCanvas2.levelRect[2], 70));
				graphics.drawString(killsText, GameCanvas2.levelRect[0] + GameCanvas2.levelRect[2]
						- graphics.getFont().stringWidth(killsText), GameCanvas2.levelRect[1]
						+ graphics.getFont().getHeight(), 0);
			}
			if ((finishTick != -1) && (GameCanvas2.tickCount - finishTick > 50))
			{
				GameCanvas2.drawScrollingText(graphics, ResourceLoader.languageStrings[88] + ": ",
						GameCanvas2.levelRect[0], GameCanvas2.levelRect[1] + (graphics.getFont().getHeight() << 1),
						GameCanvas2.scaleValue(GameCanvas2.levelRect[2], 70));
				graphics.drawString(bonusText, GameCanvas2.levelRect[0] + GameCanvas2.levelRect[2]
						- graphics.getFont().stringWidth(bonusText), GameCanvas2.levelRect[1]
						+ (graphics.getFont().getHeight() << 1), 0);
			}
			graphics.setColor(15457970);
			if ((finishTick != -1) && (GameCanvas2.tickCount - finishTick > 100) && (GameCanvas2.modeFlag == 1))
			{
				graphics.drawLine(GameCanvas2.levelRect[0] + 20, GameCanvas2.levelRect[1]
						+ graphics.getFont().getHeight() * 3 + (graphics.getFont().getHeight() >> 1),
						GameCanvas2.levelRect[0] + GameCanvas2.levelRect[2] - 20, GameCanvas2.levelRect[1]
								+ graphics.getFont().getHeight() * 3 + (graphics.getFont().getHeight() >> 1));
				GameCanvas2.drawScrollingText(graphics, ResourceLoader.languageStrings[87] + ": ",
						GameCanvas2.levelRect[0], GameCanvas2.levelRect[1] + (graphics.getFont().getHeight() << 2),
						GameCanvas2.scaleValue(GameCanvas2.levelRect[2], 70));
				graphics.drawString(scoreText, GameCanvas2.levelRect[0] + GameCanvas2.levelRect[2]
						- graphics.getFont().stringWidth(scoreText), GameCanvas2.levelRect[1]
						+ (graphics.getFont().getHeight() << 2), 0);
			}
		}
	}

	/**
	 * Draw numerical value
	 */
	private static void drawNumber(Graphics graphics, int x, int y, String digits)
	{
		// Each character's offset from '0' selects the digit frame, so the string must hold only
		// digits; digits sit one digit width apart.
		for (int i = 0; i < digits.length(); i++)
		{
			digitSprite.frame = digits.charAt(i) - '0';
			digitSprite.setPosition(x + digitSprite.width * i, y);
			digitSprite.paint(graphics);
		}
	}

	/**
	 * Scales world units by 1/48, placed 2 pixels from the left with its bottom just above the lap
	 * HUD. The path is drawn as a closed loop and each ship as a 4x4 black square with a 2x2
	 * centre, one color for computer ships and another for the rest.
	 */
	private static void drawMinimap(Graphics graphics, int x, int y)
	{
		int top = Aeronauts.screenHeight - hudSprite.sheet.frameBounds(2)[3] - 2 - 2 - mapHeight * blockHeight / 48;
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i < path.length - 1; i++)
		{
			graphics.drawLine(path[i][0] / 48 + 2, path[i][1] / 48 + top,
					path[i + 1][0] / 48 + 2, path[i + 1][1] / 48 + top);
		}
		graphics.drawLine(path[path.length - 1][0] / 48 + 2, path[path.length - 1][1] / 48 + top,
				path[0][0] / 48 + 2, path[0][1] / 48 + top);
		for (int i = 0; i < ships.length; i++)
		{
			graphics.setColor(0);
			graphics.fillRect(ships[i].cellX / 48 - 1 + 2, ships[i].cellY / 48 - 1 + top, 4, 4);
			if (ships[i].isComputer)
				graphics.setColor(0xFFFFFF);
			else
				graphics.setColor(45820);
			graphics.fillRect(ships[i].cellX / 48 - 1 + 2 + 1, ships[i].cellY / 48 - 1 + top + 1, 2, 2);
		}
	}

	/**
	 * Adds objects that can collide with hero and foes.
	 * For types 0-2 the parameters are start x, start y, step x, step y; the last is the shooter id.
	 */
	protected static int[] spawnProjectile(short type, int x, int y, int stepX, int stepY, int shooterId)
	{
		// Writes into the 30-slot ring, overwriting the oldest shot, and returns the slot's array
		// itself, so the caller sees later changes and the array is reused after 30 more shots.
		// stepX goes to index 3 and stepY to index 2; types 4-6 start with no target in index 8.
		int slot = projectileIndex;
		switch (type)
		{
			case 0:
			case 1:
			case 2:
				projectiles[slot][0] = x;
				projectiles[slot][1] = y;
				projectiles[slot][3] = stepX;
				projectiles[slot][2] = stepY;
				projectiles[slot][7] = -1;
				break;
			case 4:
			case 5:
			case 6:
				projectiles[slot][8] = -1;
				projectiles[slot][7] = -1;
				break;
			default:
				break;
		}
		projectiles[slot][5] = GameCanvas2.tickCount;
		projectiles[slot][4] = type;
		projectiles[slot][6] = shooterId;
		projectileIndex = ++projectileIndex % projectiles.length;
		return projectiles[slot];
	}

	/**
	 * Function to add stationary items on screen
	 * @param type	hazard type
	 * @param x
	 * @param y
	 * @param x2
	 * @param y2
	 */
	private static void spawnHazard(short type, int x, int y, int x2, int y2)
	{
		// Appends at hazardCount. Zappers and jets get a random start phase of 0-149, which
		// spreads their active windows apart; laser lines store their end point in indexes 3 and
		// 4.
		switch (type)
		{
			case 0:
			case 4:
				hazards[hazardCount][0] = x;
				hazards[hazardCount][1] = y;
				hazards[hazardCount][3] = Math.abs(Aeronauts.random.nextInt()) % 150;
				break;
			case 1:
				hazards[hazardCount][0] = x;
				hazards[hazardCount][1] = y;
				hazards[hazardCount][3] = x2;
				hazards[hazardCount][4] = y2;
				break;
			case 2:
				hazards[hazardCount][0] = x;
				hazards[hazardCount][1] = y;
				hazards[hazardCount][3] = Math.abs(Aeronauts.random.nextInt() % 150);
				break;
			case 6:
				hazards[hazardCount][0] = x;
				hazards[hazardCount][1] = y;
				hazards[hazardCount][3] = Math.abs(Aeronauts.random.nextInt() % 150);
				break;
			default:
				break;
		}
		hazards[hazardCount][2] = type;
		hazardCount++;
	}

	/**
	 * Spawns a gate highlight
	 */
	private static void spawnGateHighlight(int x, int y, int type)
	{
		// Fills the next of six ring slots with position, type (22 horizontal, 23 vertical, as
		// used by update) and start tick.
		gateHighlights[gateHighlightIndex][0] = x;
		gateHighlights[gateHighlightIndex][1] = y;
		gateHighlights[gateHighlightIndex][8] = type;
		gateHighlights[gateHighlightIndex][9] = GameCanvas2.tickCount;
		gateHighlightIndex = ++gateHighlightIndex % gateHighlights.length;
	}

	/**
	 * Adds a particle; extraX/extraY hold the trail end point (type 0), a velocity (types 1, 6),
	 * a direction (type 7) or a ring step and the ship id (type 21)
	 */
	protected static void spawnEffect(short type, int x, int y, int extraX, int extraY, boolean aboveShips)
	{
		// Picks a pool by layer, fills the per-type fields, then stamps type in index 8 and start
		// tick in index 9.
		int[][] list;
		int slot;
		// The cursor is incremented before use, so each pool's slot 0 is written only after a
		// wrap; after 100 spawns the oldest particle is replaced.
		if (!aboveShips)
		{
			list = effectsBelow;
			slot = effectBelowIndex = ++effectBelowIndex % effectsBelow.length;
		}
		else
		{
			list = effectsAbove;
			slot = effectAboveIndex = ++effectAboveIndex % effectsAbove.length;
		}
		switch (type)
		{
			case 0:
				// Trails store both ends without fraction bits; index 2 records whether the start
				// lies over a non-zero base tile, which picks the alternate fade in later levels.
				if ((tileAt(x, y) & 0xFF) != 0)
					list[slot][2] = 1;
				else
					list[slot][2] = 0;
				list[slot][0] = x;
				list[slot][1] = y;
				list[slot][4] = extraX;
				list[slot][6] = extraY;
				break;
			case 1:
			case 6:
				// Types 1 and 6: index 5 is -1 for positive extraX and 1 otherwise, index 7 is 1
				// for positive extraY and -1 otherwise; the speeds are the magnitudes plus a
				// random term in -499..499.
				list[slot][0] = x << 8;
				list[slot][1] = y << 8;
				if (extraX > 0)
					list[slot][5] = -1;
				else
					list[slot][5] = 1;
				if (extraY > 0)
					list[slot][7] = 1;
				else
					list[slot][7] = -1;
				list[slot][2] = Math.abs(extraX) + list[slot][5] * Aeronauts.random.nextInt() % 500;
				list[slot][3] = Math.abs(extraY) + Aeronauts.random.nextInt() % 500;
				break;
			case 2:
			{
				// Sparks get a random horizontal direction, horizontal speed 200-699 and rise
				// speed 1000-2999, all from one random draw.
				list[slot][0] = x << 8;
				list[slot][1] = y << 8;
				int rnd = Aeronauts.random.nextInt();
				if (rnd > 0)
					list[slot][5] = -1;
				else
					list[slot][5] = 1;
				list[slot][7] = -1;
				list[slot][2] = 200 + Math.abs(rnd) % 500;
				list[slot][3] = 1000 + Math.abs(rnd) % 2000;
				break;
			}
			case 5:
			case 8:
			case 15:
			case 20:
				// Types 5, 8 and 20 get a random velocity within ±299 per axis, type 15 within
				// ±119.
				if (type != 15)
				{
					list[slot][2] = Aeronauts.random.nextInt() % 300;
					list[slot][3] = Aeronauts.random.nextInt() % 300;
				}
				else
				{
					list[slot][2] = Aeronauts.random.nextInt() % 120;
					list[slot][3] = Aeronauts.random.nextInt() % 120;
				}
				list[slot][0] = x << 8;
				list[slot][1] = y << 8;
				break;
			case 7:
				// Jet flames drift within ±99 sideways while the y speed is extraX * 1000 plus
				// 0-299, so extraX 1 moves down and -1 moves up.
				list[slot][2] = Aeronauts.random.nextInt() % 100;
				list[slot][3] = extraX * 1000 + Math.abs(Aeronauts.random.nextInt() % 300);
				list[slot][1] = y << 8;
				list[slot][0] = x << 8;
				break;
			case 10:
				// Smoke drifts within ±39 sideways and rises by up to 299 per tick.
				list[slot][2] = Aeronauts.random.nextInt() % 40;
				list[slot][3] = -Math.abs(Aeronauts.random.nextInt() % 300);
				list[slot][0] = x << 8;
				list[slot][1] = y << 8;
				break;
			case 14:
			{
				list[slot][0] = x << 8;
				list[slot][1] = y << 8;
				int rnd = Aeronauts.random.nextInt();
				if (rnd > 0)
					list[slot][5] = -1;
				else
					list[slot][5] = 1;
				list[slot][7] = -1;
				list[slot][2] = 150 + Math.abs(rnd) % 100;
				list[slot][3] = 3500 + Math.abs(rnd) % 1000;
				break;
			}
			case 19:
				// Kill bonus text rises 300 per tick, a little over one unit.
				list[slot][2] = 0;
				list[slot][3] = -300;
				list[slot][0] = x << 8;
				list[slot][1] = y << 8;
				break;
			case 21:
				// Ring particles take offset pair extraX, doubled, as velocity and keep the ship
				// id in index 6.
				list[slot][0] = x << 8;
				list[slot][1] = y << 8;
				list[slot][2] = ringOffsets[extraX << 1] << 1;
				list[slot][3] = ringOffsets[(extraX << 1) + 1] << 1;
				list[slot][6] = extraY;
				break;
			default:
				break;
		}
		list[slot][8] = type;
		list[slot][9] = GameCanvas2.tickCount;
	}

	/**
	 * Draws every live particle of one pool by type, converting positions to screen pixels; types
	 * without a case draw nothing.
	 */
	private static void drawEffects(Graphics graphics, int[][] effects)
	{
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i][8] == -1)
			{
				continue;
			}
			// Particle coordinates are world units with 8 fraction bits, so >> 9 gives screen
			// pixels.
			int age = GameCanvas2.tickCount - effects[i][9];
			int x = (effects[i][0] >> 9) - viewX;
			int y = (effects[i][1] >> 9) - viewY;
			switch (effects[i][8])
			{
				case 0:
					// Trails are stored without fraction bits and drawn with >> 1; their age (0-10
					// before removal at 11) indexes the 12-entry fade.
					if ((effects[i][2] != 0) && (levelIndex >= 10))
						graphics.setColor(trailFadeAlt[GameCanvas2.tickCount - effects[i][9]]);
					else
						graphics.setColor(trailFade[GameCanvas2.tickCount - effects[i][9]]);
					graphics.drawLine((effects[i][0] >> 1) - viewX, (effects[i][1] >> 1) - viewY,
							(effects[i][4] >> 1) - viewX, (effects[i][6] >> 1) - viewY);
					break;
				case 1:
					graphics.setColor(0);
					graphics.drawLine(x, y, x, y);
					break;
				case 2:
					graphics.setColor(0xFFFF00);
					graphics.drawLine(x, y, x, y);
					break;
				case 5:
					graphics.setColor(0xFFFFFF);
					graphics.drawLine(x, y, x, y);
					break;
				case 6:
					graphics.setColor(7829503);
					graphics.drawLine(x, y, x, y);
					break;
				case 7:
				{
					// Jet frames run 2, 1, 0 over the first 12 ticks, then 0, 1, 2... again: age
					// 13 gives step 3 and frame 0.
					int step = age / 4;
					if (step < 3)
						jetSprite.frame = 2 - step;
					else
						jetSprite.frame = step - 3;
					jetSprite.setPosition(x - (jetSprite.width >> 1) + 2, y - (jetSprite.height >> 1));
					jetSprite.paint(graphics);
					break;
				}
				case 8:
					// Explosion frame changes every 6 ticks, frames 0-2 before removal at age 15.
					explosionSprite.frame = age / 6;
					explosionSprite.setPosition(x - (explosionSprite.width >> 1),
							y - (explosionSprite.height >> 1));
					explosionSprite.paint(graphics);
					break;
				case 10:
					// Smoke frames count down from 3 to 0 over its 30 ticks.
					smokeSprite.frame = 3 - age / 8;
					smokeSprite.setPosition(x - (smokeSprite.width >> 1), y - (smokeSprite.height >> 1));
					smokeSprite.paint(graphics);
					break;
				case 14:
					graphics.setColor(16776960);
					graphics.drawLine(x, y, x + 1, y + 1);
					break;
				case 15:
					graphics.setColor(16776960);
					graphics.drawLine(x, y, x, y);
					break;
				case 19:
					graphics.setColor(255, 255, 255);
					graphics.setFont(Aeronauts.boldSmallFont);
					graphics.drawString("" + killBonus, x, y, 0);
					break;
				case 20:
					graphics.setColor(16766595);
					graphics.drawLine(x, y, x, y);
					break;
				case 21:
					// Ring particles are drawn at their ship's position, not at their own
					// coordinates.
					graphics.setColor(glowColors[0][GameCanvas2.frameCounter % glowColors[0].length]);
					graphics.fillRect((shipsById[effects[i][6]].cellX >> 1) - viewX,
							(shipsById[effects[i][6]].cellY >> 1) - viewY, 2, 2);
					break;
				case 22:
					graphics.setColor(255, 255, 255);
					// Highlights span seven cells, matching the seven-tile gate runs.
					graphics.drawRoundRect(x, y + 6, 7 * cellWidth, 10, 8, 8);
					break;
				case 23:
					graphics.setColor(255, 255, 255);
					graphics.drawRoundRect(x + 6, y, 10, 7 * cellWidth, 8, 8);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Updates the scroll buffer: draws newly exposed rows and columns, or everything when needed
	 */
	protected final void redrawBuffer()
	{
		// Forces a full repaint when the camera lags its target by a whole cell or more, because a
		// single strip would not cover that jump.
		if ((Math.abs(cameraTargetX - cameraX) >= cellWidth) || (Math.abs(cameraTargetY - cameraY) >= cellHeight))
			needUpdate = true;
		int offsetX = -viewX;
		int offsetY = -viewY;
		// offsetX mod bufferWidth, moved into range for negative values: viewX 300 with width 224
		// gives -300 % 224 = -76, so the offset is 148.
		bufferOffsetX = offsetX % bufferWidth;
		bufferOffsetY = offsetY % bufferHeight;
		if (offsetX < 0)
			bufferOffsetX = bufferWidth + offsetX % bufferWidth;
		if (offsetY < 0)
			bufferOffsetY = bufferHeight + offsetY % bufferHeight;
		// For viewX 300 and 16-pixel cells the first visible column is 18, and the strip past the
		// right edge is 18 + (bufferCols - 2).
		visibleTiles[0] = offsetX * -1 / cellWidth;
		visibleTiles[1] = offsetX * -1 / cellWidth + (bufferCols - (extraCols - 1));
		visibleTiles[2] = offsetY * -1 / cellHeight;
		visibleTiles[3] = offsetY * -1 / cellHeight + (bufferRows - (extraRows - 1));
		if (cameraDirX == -1)
		{
			// Scrolling left repaints the buffer column that shows the first visible tile: (224 -
			// 148) / 16 = 4, matching 18 % 14 = 4. Scrolling right targets the column bufferCols -
			// 2 further on, just past the screen.
			scrollCol = (bufferWidth - bufferOffsetX) / cellWidth % bufferCols;
			scrollColTile = visibleTiles[0];
		}
		else if (cameraDirX == 1)
		{
			scrollCol = ((bufferWidth - bufferOffsetX) / cellWidth + (bufferCols - (extraCols - 1))) % bufferCols;
			scrollColTile = visibleTiles[1];
		}
		if (cameraDirY == -1)
		{
			scrollRow = (bufferHeight - bufferOffsetY) / cellHeight % bufferRows;
			scrollRowTile = visibleTiles[2];
		}
		else if (cameraDirY == 1)
		{
			scrollRow = ((bufferHeight - bufferOffsetY) / cellHeight + (bufferRows - (extraRows - 1))) % bufferRows;
			scrollRowTile = visibleTiles[3];
		}

		// A strip is painted only when its buffer index changed, no full repaint is pending and
		// the map row exists; buffer positions are in world units (<< 5), which drawTile halves.
		if ((scrollRow != lastScrollRow) && (!needUpdate) && (scrollRowTile < mapHeight))
		{
			for (int col = visibleTiles[0]; (col < visibleTiles[0] + bufferCols) && (col < mapWidth); col++)
			{
				drawTile(map[scrollRowTile * mapWidth + col] & 0xFF, bufferGraphics, col % bufferCols << 5, scrollRow << 5, false);
				int overlay = (map[scrollRowTile * mapWidth + col] & 0xFFFF) >> 8;
				if (overlay > 0)
				{
					drawSprite(overlay, bufferGraphics, col % bufferCols << 5, scrollRow << 5, false);
				}
				int rail = (map[scrollRowTile * mapWidth + col] & 0xFFFFFF) >> 16;
				if (rail > 0)
				{
					drawSprite(rail, bufferGraphics, col % bufferCols << 5, scrollRow << 5, false);
				}
			}
		}
		if ((scrollCol != lastScrollCol) && (!needUpdate) && (scrollColTile < mapWidth))
		{
			for (int row = visibleTiles[2]; (row < visibleTiles[2] + bufferRows) && (row < mapHeight); row++)
			{
				drawTile(map[row * mapWidth + scrollColTile] & 0xFF, bufferGraphics, scrollCol << 5, row % bufferRows << 5, false);
				int overlay = (map[row * mapWidth + scrollColTile] & 0xFFFF) >> 8;
				if (overlay > 0)
				{
					drawSprite(overlay, bufferGraphics, scrollCol << 5, row % bufferRows << 5, false);
				}
				int rail = (map[row * mapWidth + scrollColTile] & 0xFFFFFF) >> 16;
				if (rail > 0)
				{
					drawSprite(rail, bufferGraphics, scrollCol << 5, row % bufferRows << 5, false);
				}
			}
		}
		// Full repaint of bufferCols by bufferRows tiles from the first visible tile, each at its
		// wrapped position.
		if (needUpdate)
		{
			for (int col = visibleTiles[0]; (col < visibleTiles[0] + bufferCols) && (col < mapWidth); col++)
				for (int row = visibleTiles[2]; (row < visibleTiles[2] + bufferRows) && (row < mapHeight); row++)
				{
					drawTile(map[row * mapWidth + col] & 0xFF, bufferGraphics, col % bufferCols << 5, row % bufferRows << 5, false);
					int overlay = (map[row * mapWidth + col] & 0xFFFF) >> 8;
					if (overlay > 0)
					{
						drawSprite(overlay, bufferGraphics, col % bufferCols << 5, row % bufferRows << 5, false);
					}
					int rail = (map[row * mapWidth + col] & 0xFFFFFF) >> 16;
					if (rail > 0)
					{
						drawSprite(rail, bufferGraphics, col % bufferCols << 5, row % bufferRows << 5, false);
					}
				}
			needUpdate = false;
		}
		// Remembering the strip indexes keeps the same strip from being repainted every tick.
		lastScrollCol = scrollCol;
		lastScrollRow = scrollRow;
	}

	/**
	 * Draws tiles onto the map
	 */
	private static void drawTile(int tile, Graphics graphics, int x, int y, boolean applyView)
	{
		// Coordinates arrive in world units and are halved; applyView subtracts the view for
		// direct screen drawing and is off when painting into the buffer. tileFrames covers ids
		// 0-30; the listed ids use variant 2 and id 31 uses its own sprite, and variant is reset
		// first because tileSprite is shared.
		int drawX = x >> 1;
		int drawY = y >> 1;
		if (applyView)
		{
			drawX -= viewX;
			drawY -= viewY;
		}
		tileSprite.variant = 0;
		switch (tile)
		{
			case 3:
			case 7:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 29:
				tileSprite.frame = tileFrames[tile];
				tileSprite.variant = 2;
				break;
			case 31:
				specialTileSprite.frame = 0;
				specialTileSprite.setPosition(drawX, drawY);
				specialTileSprite.paint(graphics);
				return;
			default:
				tileSprite.frame = tileFrames[tile];
				break;
		}
		tileSprite.setPosition(drawX, drawY);
		tileSprite.paint(graphics);
	}

	/**
	 * Draws an overlay, rail or object id at a world position with the same halving and view rule
	 * as drawTile; ids without a case draw nothing.
	 */
	protected static void drawSprite(int id, Graphics graphics, int x, int y, boolean applyView)
	{
		int drawX = x >> 1;
		int drawY = y >> 1;
		if (applyView)
		{
			drawX -= viewX;
			drawY -= viewY;
		}
		switch (id)
		{
			// Ids 15 and 16 paint a base frame plus one of three frames cycling every tick,
			// layered in opposite order.
			case 15:
				hazardSprite.frame = 0;
				hazardSprite.setPosition(drawX, drawY);
				hazardSprite.paint(graphics);
				hazardSprite.frame = 2 + GameCanvas2.tickCount % 3;
				hazardSprite.paint(graphics);
				return;
			case 16:
				hazardSprite.setPosition(drawX, drawY);
				hazardSprite.frame = 5 + GameCanvas2.tickCount % 3;
				hazardSprite.paint(graphics);
				hazardSprite.frame = 1;
				hazardSprite.paint(graphics);
				return;
			case 23:
				// Pickups cycle their frames every two ticks.
				boostSpriteB.frame = (GameCanvas2.tickCount >> 1) % boostSpriteB.frameCount;
				boostSpriteB.setPosition(drawX, drawY);
				boostSpriteB.paint(graphics);
				return;
			case 24:
				pitSprite.frame = (GameCanvas2.tickCount >> 1) % pitSprite.frameCount;
				pitSprite.setPosition(drawX, drawY);
				pitSprite.paint(graphics);
				return;
			case 25:
				boostSprite.frame = (GameCanvas2.tickCount >> 1) % boostSprite.frameCount;
				boostSprite.setPosition(drawX, drawY);
				boostSprite.paint(graphics);
				return;
			case 27:
				springSpriteB.frame = (GameCanvas2.tickCount >> 1) % springSpriteB.frameCount;
				springSpriteB.setPosition(drawX, drawY);
				springSpriteB.paint(graphics);
				return;
			case 28:
				springSprite.frame = (GameCanvas2.tickCount >> 1) % springSprite.frameCount;
				springSprite.setPosition(drawX, drawY);
				springSprite.paint(graphics);
				return;
			case 42:
				cannonSprite.frame = 0;
				cannonSprite.setPosition(drawX, drawY);
				cannonSprite.paint(graphics);
				return;
			case 43:
				cannonSprite.frame = 1;
				cannonSprite.setPosition(drawX, drawY);
				cannonSprite.paint(graphics);
				return;
			case 44:
				cannonSprite.frame = 2;
				// The cannon bobs by an Airship.animOffsets entry indexed by tick plus map x
				// (drawX + viewX), so cannons at different x bob out of phase; one of three frames
				// is drawn over it.
				cannonSprite.setPosition(drawX, drawY + Airship.animOffsets[(GameCanvas2.tickCount + drawX + viewX >> 1)
						% Airship.animOffsets.length]);
				cannonSprite.paint(graphics);
				cannonSprite.frame = 3 + GameCanvas2.tickCount % 3;
				cannonSprite.paint(graphics);
				return;
			case 45:
				hazardSprite.frame = 0;
				hazardSprite.setPosition(drawX, drawY);
				hazardSprite.paint(graphics);
				return;
			case 46:
				hazardSprite.frame = 1;
				hazardSprite.setPosition(drawX, drawY);
				hazardSprite.paint(graphics);
				return;
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
				// Rails 72-83 map to frames 0-11, and 87-88 below to frames 12-13.
				railSprite.frame = id - 72;
				railSprite.setPosition(drawX, drawY);
				railSprite.paint(graphics);
				return;
			case 84:
				decorSprite.frame = id - 84;
				decorSprite.setPosition(drawX, drawY);
				decorSprite.paint(graphics);
				return;
			case 85:
				// Decor 85 and 86 animate with a phase taken from their map position, cycling five
				// frames every two ticks.
				decorSprite.frame = 6 + (drawX + viewX + drawY + viewY + GameCanvas2.tickCount >> 1) % 5;
				decorSprite.setPosition(drawX, drawY);
				decorSprite.paint(graphics);
				return;
			case 86:
				decorSprite.frame = 1 + (drawX + viewX + drawY + viewY + GameCanvas2.tickCount >> 1) % 5;
				decorSprite.setPosition(drawX, drawY);
				decorSprite.paint(graphics);
				return;
			case 87:
			case 88:
				railSprite.frame = id - 75;
				railSprite.setPosition(drawX, drawY);
				railSprite.paint(graphics);
				return;
			case 104:
				barrierSprite.frame = 0;
				barrierSprite.setPosition(drawX, drawY);
				barrierSprite.paint(graphics);
				break;
			default:
				break;
		}
	}

	/**
	 * Finds a ship within range of the given point, other than the excluded one
	 * @return id of the ship or -1
	 */
	private int findHitActor(int x, int y, int margin, int excludedId)
	{
		// Returns the id of the first ship in the current order of ships that is not crashed, is
		// within margin plus radius and is not excludedId; -1 means none.
		for (int i = 0; i < ships.length; i++)
		{
			if ((ships[i].crashTick == -1) && (isInRange(ships[i], x, y, margin))
					&& (excludedId != ships[i].shipId))
			{
				return ships[i].shipId;
			}
		}
		return -1;
	}

	/**
	 * @param x	Source x
	 * @param y Source y
	 * @param margin Margin
	 */
	private static boolean isInRange(Airship ship, int x, int y, int margin)
	{
		// Strict squared test: with margin 80, a ship 100 units away (dx 60, dy 80) counts only
		// when the ship radius exceeds 20. Crashed ships are out of range.
		if (ship.crashTick == -1)
		{
			int dx = x - ship.cellX;
			int dy = y - ship.cellY;
			int reach = margin + Airship.radius;
			if (reach * reach > dx * dx + dy * dy)
				return true;
		}
		return false;
	}

	/**
	 * Updates a particle pool
	 * @param effects array holds particle properties
	 */
	private void updateEffects(int[][] effects)
	{
		// Advances every live particle of one pool by its type's motion rule and frees it (type
		// -1) when its lifetime ends.
		for (int k = 0; k < effects.length; k++)
		{
			int[] effect = effects[k];
			if (effect[8] == -1)
			{
				continue;
			}
			switch (effect[8])
			{
				// Trails vanish at age 11, which keeps their age within the 12-entry fade arrays.
				case 0:
					if (GameCanvas2.tickCount - effect[9] >= 11)
						effect[8] = -1;
					break;
				case 1:
				case 6:
					// Types 1 and 6 drift sideways in direction index 5, rise while the vertical
					// speed is 120 or more losing 1/32 per tick, then switch index 7 to falling
					// and fall with speed growing 1/64 per tick; they are removed at age 10.
					if (effect[2] != 0)
					{
						if (effect[5] > 0)
							effect[0] -= effect[2];
						else
							effect[0] += effect[2];
					}
					if ((effect[3] >= 120) && (effect[7] == -1))
					{
						effect[1] -= effect[3];
						effect[3] -= effect[3] / 32;
					}
					else if ((effect[3] < 120) && (effect[7] == -1))
					{
						effect[7] = 1;
					}
					else if (GameCanvas2.tickCount - effect[9] < 10)
					{
						effect[1] += effect[3];
						effect[3] += effect[3] / 64;
					}
					if (GameCanvas2.tickCount - effect[9] >= 10)
					{
						effect[2] = 0;
						effect[3] = 0;
						effect[8] = -1;
					}
					break;
				case 2:
				case 14:
					// Types 2 and 14 shed smoke (10) or spark (15) particles every even tick. Type
					// 2 loses a quarter of its rise speed per tick, type 14 an eighth: 1000, 750,
					// 563, 423, 318, 239, 180, 135, 102, then it turns to fall. They are removed
					// after 20 and 50 ticks.
					if (GameCanvas2.tickCount % 2 == 0)
					{
						if (effect[8] == 2)
							spawnEffect((short)10, effect[0] >> 8, effect[1] >> 8, -1, -1, true);
						if (effect[8] == 14)
							spawnEffect((short)15, effect[0] >> 8, effect[1] >> 8, -1, -1, true);
					}
					if (effect[2] != 0)
					{
						if (effect[5] > 0)
							effect[0] -= effect[2];
						else
							effect[0] += effect[2];
					}
					if ((effect[3] >= 120) && (effect[7] == -1))
					{
						effect[1] -= effect[3];
						if (effect[8] == 2)
							effect[3] -= effect[3] >> 2;
						if (effect[8] == 14)
							effect[3] -= effect[3] >> 3;
					}
					else if ((effect[3] < 120) && (effect[7] == -1))
					{
						effect[7] = 1;
					}
					else if (effect[7] == 1)
					{
						effect[1] += effect[3];
						if (effect[8] == 2)
							effect[3] += effect[3] >> 2;
						if (effect[8] == 14)
							effect[3] += effect[3] >> 3;
					}
					if ((effect[8] == 2) && (GameCanvas2.tickCount - effect[9] > 20))
						effect[8] = -1;
					if ((effect[8] == 14) && (GameCanvas2.tickCount - effect[9] > 50))
						effect[8] = -1;
					break;
				case 5:
				case 7:
				case 8:
				case 10:
				case 15:
				case 19:
				case 20:
				case 21:
					if ((effect[11] <= 256) && (effect[7] == -1))
					{
						effect[7] = 1;
					}
					else if ((effect[7] == 1) && (effect[10] < 0))
					{
						effect[10] = 0;
						effect[7] = -1;
						effect[11] >>= 1;
						effect[2] >>= 1;
						effect[3] >>= 1;
					}
					else if ((effect[7] == -1) || (effect[7] == 1))
					{
						int step = effect[7] * (effect[11] >> 2);
						effect[11] += step;
						effect[10] += -1 * effect[7] * effect[11];
					}
					// Generic particles move by their velocity each tick and stop once both
					// components fall below 8, 1/32 of a unit; each type has its own lifetime, and
					// anything reaching age 70 is removed.
					effect[0] += effect[2];
					effect[1] += effect[3];
					if ((Math.abs(effect[2]) < 8) && (Math.abs(effect[3]) < 8))
					{
						effect[11] = 0;
						effect[2] = 0;
						effect[3] = 0;
					}
					if ((GameCanvas2.tickCount - effect[9] >= 40) && ((effect[8] == 5) || (effect[8] == 20)))
						effect[8] = -1;
					if ((GameCanvas2.tickCount - effect[9] >= 23) && (effect[8] == 7))
						effect[8] = -1;
					if ((GameCanvas2.tickCount - effect[9] >= 25) && (effect[8] == 15))
						effect[8] = -1;
					if ((GameCanvas2.tickCount - effect[9] >= 15) && (effect[8] == 8))
						effect[8] = -1;
					if ((GameCanvas2.tickCount - effect[9] >= 30) && (effect[8] == 10))
						effect[8] = -1;
					if ((GameCanvas2.tickCount - effect[9] >= 50) && (effect[8] == 19))
						effect[8] = -1;
					if ((GameCanvas2.tickCount - effect[9] >= 20) && (effect[8] == 21))
						effect[8] = -1;
					if (GameCanvas2.tickCount - effect[9] >= 70)
						effect[8] = -1;
					break;
				case 22:
				case 23:
					// Gate highlights last until age 11.
					if (GameCanvas2.tickCount - effect[9] > 10)
						effect[8] = -1;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads the key arrays once per frame and drives the player ship, the intro exit and leaving
	 * the results screen.
	 */
	protected final void handleInput()
	{
		// Acceleration mirrors key slot 12; turning, firing and pausing are checked in that
		// priority, so only one acts per call, and turning stops once results are tallied.
		player.accelerating = Input.keyStates[12];
		if ((Input.keyStates[9]) && (finishTick == -1))
			player.turn(-1);
		else if ((Input.keyStates[10]) && (finishTick == -1))
			player.turn(1);
		else if (Input.pressedKeys[11])
		{
			if (!intro)
				player.fire();
		}
		else if ((Input.pressedKeys[2]) && (!intro) && (raceOverTick == -1) && (finishTick == -1))
			GameCanvas2.pauseGame();
		// The first press of key slot 1 leaves the intro and starts the countdown, returning so
		// the same press does nothing else; after the tally it goes to screen 33 with string 19
		// and the placement string 46 + sequencenumber - 1.
		if (Input.pressedKeys[1])
		{
			if (intro)
			{
				intro = false;
				countdownActive = true;
				introStartTick = GameCanvas2.tickCount;
				return;
			}
			if (finishTick != -1)
			{
				GameCanvas2.inGame = true;
				GameCanvas2.showMenu(false, -1);
				GameCanvas2.panelRect[1] = 0;
				gameRunning = false;
				Aeronauts.gameState.setScreen(33, false, true,
						ResourceLoader.languageStrings[19] + ": "
								+ ResourceLoader.languageStrings[46 + player.sequencenumber - 1]);
			}
		}
	}

	/**
	 * tile value for given coordinates
	 * @param x x coordinate
	 * @param y y coordinate
	 * @return value, 0 outside the map
	 */
	static int tileAt(int x, int y)
	{
		// World units >> 5 give the tile; off-map points read as 0, an empty value in every layer.
		int col = x >> 5;
		int row = y >> 5;
		if ((col >= 0) && (row >= 0) && (col < mapWidth) && (row < mapHeight))
			return map[row * mapWidth + col];
		return 0;
	}

	/**
	 * Pushes the ship out of a round obstacle in a tile
	 * @param fromX x inside the tile
	 * @param fromY y inside the tile
	 * @param offsetX obstacle center offset from the tile x
	 * @param offsetY obstacle center offset from the tile y
	 * @param ship the ship to push out
	 * @param radius	obstacle radius
	 * @param keepSpeed keeps the ship speed when set
	 * @return collision indicator
	 */
	private static boolean pushActor(int fromX, int fromY, int offsetX, int offsetY, Airship ship,
			int radius, boolean keepSpeed)
	{
		// The obstacle centre is the tile origin plus the offset, in fixed point. A ship closer
		// than both radii moves out along the line between centres by the overlap, takes damage
		// equal to the push in whole units, gets the push as its velocity and old velocity plus
		// push as pushX/Y, loses half its pressure unless keepSpeed, and gets wantsTurn. Radii
		// summing to 24 with a ship 20 units straight right (distance 5120) give overlap 1024, a
		// 4-unit push and 4 damage.
		int dx = ship.posX - ((fromX >> 5 << 5) + offsetX << 8);
		int dy = ship.posY - ((fromY >> 5 << 5) + offsetY << 8);
		int dist = Airship.distance(Math.abs(dx), Math.abs(dy));
		if (dist < Airship.radius + radius << 8)
		{
			int overlap = (Airship.radius + radius << 8) - dist;
			int pushX = dx * overlap / dist;
			int pushY = dy * overlap / dist;
			ship.posX += pushX;
			ship.posY += pushY;
			ship.takeDamage(Math.abs(pushX) + Math.abs(pushY) >> 8, -1, false);
			if (ship == player)
			{
				ResourceLoader.vibrate(200);
				SoundPlayer.play(4);
			}
			ship.cellX = ship.posX >> 8;
			ship.cellY = ship.posY >> 8;
			ship.pushX = ship.velX + pushX;
			ship.pushY = ship.velY + pushY;
			ship.velX = pushX;
			ship.velY = pushY;
			if (!keepSpeed)
				ship.pressure >>= 1;
			ship.wantsTurn = true;
			return true;
		}
		return false;
	}

	/**
	 * Sorts positions of players
	 */
	private static void sortPositions()
	{
		// Bubble sort until no swap: finished ships go ahead of unfinished ones, two finished
		// ships keep their rank order, otherwise more checkpoints passed wins, and on equal counts
		// the smaller absolute sideOfLineRaw value against the ship's own checkpoint line goes
		// first. Ranks are then 1 to 3 by position.
		boolean swapped;
		do
		{
			swapped = false;
			for (int k = 0; k < ships.length - 1; k++)
			{
				Airship first = ships[k];
				Airship second = ships[k + 1];
				boolean inOrder;
				if ((first.finished) && (!second.finished))
					inOrder = true;
				else if ((!second.finished) || (first.finished))
				{
					if ((second.finished) && (first.finished))
						inOrder = first.rank < second.rank;
					else if (first.checkpoint > second.checkpoint)
						inOrder = true;
					else if (second.checkpoint <= first.checkpoint)
					{
						int firstDist = GameCanvas2.sideOfLineRaw(first.cellX << 8, first.cellY << 8,
								checkpoints[first.checkpointIndex][0] << 8, checkpoints[first.checkpointIndex][1] << 8,
								checkpoints[first.checkpointIndex][2] << 8, checkpoints[first.checkpointIndex][3] << 8);
						int secondDist = GameCanvas2.sideOfLineRaw(second.cellX << 8, second.cellY << 8,
								checkpoints[second.checkpointIndex][0] << 8, checkpoints[second.checkpointIndex][1] << 8,
								checkpoints[second.checkpointIndex][2] << 8, checkpoints[second.checkpointIndex][3] << 8);
						inOrder = Math.abs(firstDist) <= Math.abs(secondDist);
					}
					else
						inOrder = false;
				}
				else
					inOrder = false;
				if (!inOrder)
				{
					Airship swap = ships[k];
					ships[k] = ships[k + 1];
					ships[k + 1] = swap;
					swapped = true;
				}
			}
		} while (swapped);
		for (int i = 0; i < ships.length; i++)
		{
			ships[i].rank = i + 1;
		}
	}

	/**
	 * Finds another ship within reach of the given one
	 */
	protected static Airship findNearby(Airship ship)
	{
		// Tests a point offset from the ship by its orbitOffset against each other ship, returning
		// the first within bottomMargin + radius, or null.
		int reach = Airship.bottomMargin + Airship.radius;
		for (int k = 0; k < ships.length; k++)
		{
			if (ships[k] != ship)
			{
				int dx = ship.cellX + ship.orbitOffset[0] - ships[k].cellX;
				int dy = ship.cellY + ship.orbitOffset[1] - ships[k].cellY;
				if (Airship.distance(Math.abs(dx), Math.abs(dy)) < reach)
				{
					return ships[k];
				}
			}
		}
		return null;
	}

	/**
	 * X part of a step of the given length along a line, 16.16 fixed point
	 */
	private static long computeStepX(long x1, long y1, long x2, long y2, int length)
	{
		// Inputs are 16.16 fixed point while the distance is taken in whole units, so dx * length
		// / dist is the x part of a step of `length` units along the line, still in 16.16. The
		// sign points from the second end toward the first, and a negative length flips it.
		long dx = Math.abs(x1 - x2);
		int dist = Airship.distance((int)(dx >> 16), (int)(Math.abs(y1 - y2) >> 16));
		long step = dx * length / dist;
		if (x1 < x2)
			step = -step;
		return step;
	}

	/**
	 * Y part of a step of the given length along a line, 16.16 fixed point
	 */
	private static long computeStepY(long x1, long y1, long x2, long y2, int length)
	{
		// Same as computeStepX for the y part: |dy| * length / dist, negated when y1 < y2.
		long dy = Math.abs(y1 - y2);
		int dist = Airship.distance((int)(Math.abs(x1 - x2) >> 16), (int)(dy >> 16));
		long step = dy * length / dist;
		if (y1 < y2)
			step = -step;
		return step;
	}

	/**
	 * Bounces the ship off a solid rectangle
	 * @param fromX	x coordinate of the ship
	 * @param fromY y coordinate of the ship
	 * @param radius ship radius
	 * @param constrainingRect	constraining rectangle
	 * @param ship	the ship to bounce
	 * @param preferBounceY prefers a vertical bounce on corners
	 * @param boundX
	 * @return collision indicator
	 */
	private static boolean boundToRect(int fromX, int fromY, int radius, Rect constrainingRect, Airship ship,
			boolean preferBounceY, boolean boundX)
	{
		// Uses the ship's lastFixedX/Y to tell which side of the rectangle it came from, takes the
		// nearest point on those edges, and if the current position is within radius of it bounces
		// on one axis by the penetration; coming in at a corner, it bounces on y only if
		// preferBounceY is set. Left edge 1000, previous x 900, now 950, radius 100 give dx -50
		// and bounceX(-100 + 50) = -50. A previous position inside the rectangle on both axes
		// gives no bounce.
		int dx = 0;
		int dy = 0;
		int dirX = 1;
		int dirY = 1;
		int nearX = fromX;
		int nearY = fromY;
		int prevY = ship.lastFixedY;
		int prevX = ship.lastFixedX;
		boolean boundLeft = false;
		boolean boundRight = false;
		boolean boundTop = false;
		boolean boundBottom = false;
		if (prevX < constrainingRect.x)
		{
			dirX = -1;
			dx = fromX - constrainingRect.x;
			nearX = constrainingRect.x;
			boundLeft = true;
		}
		if (prevX > constrainingRect.x + constrainingRect.width)
		{
			dx = nearX - (constrainingRect.x + constrainingRect.width);
			nearX = constrainingRect.x + constrainingRect.width;
			boundRight = true;
		}
		if (prevY < constrainingRect.y)
		{
			dirY = -1;
			dy = fromY - constrainingRect.y;
			nearY = constrainingRect.y;
			boundTop = true;
		}
		if (prevY > constrainingRect.y + constrainingRect.height)
		{
			dy = nearY - (constrainingRect.y + constrainingRect.height);
			nearY = constrainingRect.y + constrainingRect.height;
			boundBottom = true;
		}
		if ((int)GameCanvas2.distance(fromX, fromY, nearX, nearY) < radius)
		{
			if (((boundLeft) || (boundRight)) && (((!boundTop) && (!boundBottom)) || (!preferBounceY)))
			{
				ship.bounceX(dirX * radius - dx);
				return true;
			}
			if (((boundTop) || (boundBottom)) && (((!boundLeft) && (!boundRight)) || (preferBounceY)))
			{
				ship.bounceY(dirY * radius - dy);
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws a jagged lightning line
	 * @param graphics		Graphics object
	 * @param fromX			Source x
	 * @param fromY			Source y
	 * @param toX			Destination x
	 * @param toY			Destination y
	 * @param jitter			Jitter
	 * @param flag
	 * @param palette			Glow color row
	 */
	private static void drawLightning(Graphics graphics, int fromX, int fromY, int toX, int toY,
			int jitter, boolean flag, int palette)
	{
		// Two bend points sit a third and two thirds of the way along, each shifted by a random
		// amount below jitter in either direction; each of the three segments is drawn as three
		// parallel strokes one pixel apart, in one shade chosen by the tick.
		int bendX1 = fromX + (toX - fromX) / 3 + Aeronauts.random.nextInt() % jitter;
		int bendY1 = fromY + (toY - fromY) / 3 + Aeronauts.random.nextInt() % jitter;
		int bendX2 = toX - (toX - fromX) / 3 + Aeronauts.random.nextInt() % jitter;
		int bendY2 = toY - (toY - fromY) / 3 + Aeronauts.random.nextInt() % jitter;
		int shade = GameCanvas2.tickCount % glowColors[palette].length;
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(fromX + 1, fromY, bendX1 + 1, bendY1);
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(fromX, fromY, bendX1, bendY1);
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(fromX - 1, fromY, bendX1, bendY1);
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(bendX1 + 1, bendY1, bendX2 + 1, bendY2);
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(bendX1, bendY1, bendX2, bendY2);
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(bendX1 - 1, bendY1, bendX2 - 1, bendY2);
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(bendX2 + 1, bendY2, toX + 1, toY);
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(bendX2, bendY2, toX, toY);
		graphics.setColor(glowColors[palette][shade]);
		graphics.drawLine(bendX2 - 1, bendY2, toX - 1, toY);
	}

	/**
	 * Draws menu arrow frame 3 at the same bottom-left spot render uses.
	 */
	public static void drawCursor(Graphics graphics)
	{
		GameCanvas2.menuArrow.frame = 3;
		GameCanvas2.menuArrow.setPosition(2, Aeronauts.screenHeight - 15);
		GameCanvas2.menuArrow.paint(graphics);
	}

	/** Action to execute when level is completed. */
	public static void triggerLevelEnd()
	{
		// Ends the level at once: the player is finished and raceOverTick is set 45 ticks back, so
		// the tally runs 5 ticks later and levelComplete gives the player sequencenumber 1.
		levelComplete = true;
		player.finished = true;
		raceOverTick = GameCanvas2.tickCount - 45;
	}
}
