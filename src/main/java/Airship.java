/*
 * Simulates and draws one racing airship, player or computer, on a tile track, covering per-tick
 * physics, computer steering and firing, pickups, damage, crash and respawn, and drawing.
 * Positions are fixed point: posX and posY carry 8 fractional bits, cellX and cellY are their
 * integer part, tiles are 32 cell units, and the screen shows cells at half scale. reset places
 * and configures the ship (the constructor calls it), update advances it one tick, and render with
 * drawAt paints the state update left. Heading moves in 9-degree steps and indexes 40-entry static
 * tables built once in the static initializer, which updateFrame copies into dir, spriteOffset and
 * orbitOffset. Shared race state such as the tick count, path, tiles and other ships is read from
 * Level and GameCanvas2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Airship {
	protected int type = 0;

	/**
	 * Pressure cap while a boost runs: (6 << 7) * 3 = 2304; reset restores it from pressureBase,
	 * which holds the same value.
	 */
	private static int maxPressure = (0x06 << 7) * 3;
	private static int pressureBase = (0x06 << 7) * 3;

	/**
	 * Normal pressure cap; reset sets 0x732 (1842), and the computer speed governor in update
	 * rewrites it as 1792 - 40 * slowdown.
	 */
	private int pressureLimit = 1792;

	/**
	 * Forward speed in fixed point; applyThrust raises it, update decays it by 1/16 per tick and
	 * zeroes it below 256.
	 */
	protected int pressure = 0;
	/**
	 * cellX and cellY are recomputed as pos >> 8 after every move of posX or posY.
	 */
	protected int cellX, cellY, posX, posY;
	private int prevCellX, prevCellY;
	/**
	 * Position at the start of the last update or moveTo, used by the stuck check to measure
	 * movement per tick.
	 */
	protected int lastFixedX, lastFixedY;
	/**
	 * Degrees, a multiple of 9 from 0 to 351, kept in range by turn.
	 */
	private int heading;
	private boolean turned = false;
	boolean isComputer = false;
	/**
	 * Computer speed governor step: negative values raise pressureLimit, positive values lower it.
	 */
	private int slowdown = 0;
	protected static int difficulty = 0;
	/**
	 * 20 by 20 box in cell units, re-centred on cellX and cellY every update.
	 */
	protected Rect hitBox = new Rect(0x14, 0x14);
	protected static int radius = 10, bottomMargin = 0x19;
	static int baseInertia = 94;
	/**
	 * Weight out of 100 given to the previous tick's velocity in the blend in update; reset lowers
	 * it by 2 per sizeClass point.
	 */
	private int inertia = baseInertia, currentInertia = inertia;
	int pushX, pushY, velX, velY;
	static Sprite[] sprites = new Sprite[3];
	private static Image shadowImage;
	protected int headingFrame = 0;
	/**
	 * Three base vectors along heading 0: the sprite offset, a front direction 100 long and a side
	 * offset 45 long (10 + 25 + 10); the static initializer rotates each pair into the tables
	 * below.
	 */
	private static int[] frameVectors = {GameCanvas2.scaleValue(Aeronauts.screenWidth, 20), 0, 100, 0,
			(radius + bottomMargin + 10), 0};
	int[] spriteOffset = new int[2];
	private int[] dir = new int[2];
	int[] orbitOffset = new int[2];
	/**
	 * 40 entries, one per 9-degree heading step, indexed by heading / 9.
	 */
	private static short[] xOffsets = new short[40];
	private static short[] yOffsets = new short[40];
	private static short[] xFronts = new short[40];
	private static short[] yFronts = new short[40];
	private static short[] xSides = new short[40];
	private static short[] ySides = new short[40];

	private int[] prevVel = new int[2];
	private int[] lastVel = new int[2];
	int checkpoint = 0, pathNode = 0, laps = 0, nextLapCheckpoint = 0, waypoint = 0, checkpointIndex = 0;
	String label = "";
	private static int turnCCW = -1, turnNone = 0, turnCW = 1;
	private int turnState = 0, lastTurn = 0;
	boolean finished = false;
	boolean accelerating = false;
	int rank = 1, sequencenumber = 1, shipId = 0;
	/**
	 * Per-ship draw lists of {x, y, id}; an id of -1 ends each list, and addSlot* never fills the
	 * last row, so every scan finds a terminator.
	 */
	private int[][] slotsA = new int[10][3];
	private int[][] slotsB = new int[10][3];
	private int[][] slotsC = new int[10][3];
	private int slotCountA = 0, slotCountB = 0, slotCountC = 0;
	boolean wantsTurn = false;
	private int crashX = -1, crashY = -1;
	protected int crashTick = -1, recoverTick = -1;
	private boolean falling = false;
	private int boostTick = -1, stunTick = -1;
	protected boolean stunned = false;
	/**
	 * Screen x,y pairs for four stars circling a stunned ship, rebuilt on every render.
	 */
	private int[] stunCoordinates = new int[8];
	private boolean hasCollisions = false;
	/**
	 * Hazard indexes queued by queuePush; update leaves collisionCount at -1, which queuePush
	 * reads as an empty queue.
	 */
	private int[] collisions = new int[10];
	private int collisionCount = 0;
	protected int firepower = 0, placeBonus = 0, score = 0, kills = 0;
	private int sizeClass = 0;
	/**
	 * Per ship type: {firepower, fuel added to 50, sizeClass}; sizeClass lowers inertia and damage
	 * taken.
	 */
	protected static int[][] specs2 = {{6, 50, 0xa}, {9, 80, 5}, {0x04, 100, 7}};
	protected int maxFuelLevel = 100;
	protected int fuelLevel = this.maxFuelLevel;
	private static int fuelDecayRate = 10;
	/**
	 * Fuel drops by one every 100 / 10 = 10 ticks.
	 */
	private static int fuelDecayInterval = 100 / fuelDecayRate;
	protected int specialWeapon = -1;
	protected int[] lastShot = new int[0x0a];
	protected static int maxAircraftHealth = 200;
	protected int aircraftHealth = Airship.maxAircraftHealth;
	private Airship nearbyActor = null;
	private int strandedDuration = 0;
	private short[] strandedCoordinates = new short[2];
	private boolean stranded = false;
	private boolean stopped = false;
	private short[] currentWaypoint;
	protected boolean invincible = false;
	/**
	 * Vertical bob in pixels, stepped every second tick by drawAt.
	 */
	protected static int[] animOffsets = {-2, -2, -2, -1, -1, 0, 1, 2, 2, 2, 1, 0, -1, -1};
	static byte[] verticalGateNodes, horizontalGateNodes;
	protected boolean nearVerticalGate, nearHorizontalGate;
	protected int verticalGate = -1, horizontalGate = -1;
	private Rect screenBox = new Rect(10, 10);

	private int shadowOffset = 18;

	static {
		// Loads all three ship sprites, since -1 skips none, then the shared shadow; a failed
		// shadow load leaves shadowImage null.
		Airship.loadSprites(-1);
		try {
			Airship.shadowImage = Image.createImage("/res/shadow.png");
		} catch (Exception e) {
		}
		// Entry i holds each base vector rotated by 9 * i degrees, so the 40 entries cover the
		// full 360.
		int currentRotation = 0;
		for (int i = 0; i < Airship.xOffsets.length; i++) {
			int[] offsets = GameCanvas2.rotatePoint(0, 0, Airship.frameVectors[0], Airship.frameVectors[1], currentRotation);
			Airship.xOffsets[i] = (short) offsets[0];
			Airship.yOffsets[i] = (short) offsets[1];
			int[] directions = GameCanvas2.rotatePoint(0, 0, Airship.frameVectors[2], Airship.frameVectors[3], currentRotation);
			Airship.xFronts[i] = (short) directions[0];
			Airship.yFronts[i] = (short) directions[1];
			int[] sides = GameCanvas2.rotatePoint(0, 0, Airship.frameVectors[4], Airship.frameVectors[5], currentRotation);
			Airship.xSides[i] = (short) sides[0];
			Airship.ySides[i] = (short) sides[1];
			currentRotation += 9;
		}
	}

	/**
	 * Loads each ship sprite not yet loaded, skipping index avoidIdx; each sprite is block 0 of
	 * the layer loaded just before it, so each loadLayer must come before its getBlock.
	 */
	protected static void loadSprites(int avoidIdx) {
		if (Airship.sprites[1] == null && avoidIdx != 1) {
			ResourceLoader.loadLayer(ResourceLoader.resourceRacer3);
			Airship.sprites[1] = ResourceLoader.getBlock(0);
		}
		if (Airship.sprites[0] == null && avoidIdx != 0) {
			ResourceLoader.loadLayer(ResourceLoader.resourceRacer1);
			Airship.sprites[0] = ResourceLoader.getBlock(0);
		}
		if (Airship.sprites[2] == null && avoidIdx != 2) {
			ResourceLoader.loadLayer(ResourceLoader.resourceRacer2);
			Airship.sprites[2] = ResourceLoader.getBlock(0);
		}
	}

	/**
	 * Queues a hazard index for the next update; a count of -1 means the last queue was consumed,
	 * so it restarts at 0, and the count wraps at the array length of 10.
	 */
	protected final void queuePush(int index) {
		this.hasCollisions = true;
		if (this.collisionCount == -1) {
			this.collisionCount = 0;
		}
		this.collisions[this.collisionCount] = index;
		this.collisionCount++;
		this.collisionCount %= this.collisions.length;
	}

	/**
	 * Configures the ship for a race at grid place rank, clearing score only when init is set;
	 * type -1 keeps the current type. For type 0 (specs {6, 50, 10}): maxFuelLevel 100, firepower
	 * 6, inertia 94 - 20 = 74.
	 */
	protected final void reset(int rank, int type, boolean init) {
		if (init) {
			this.score = 0;
			this.placeBonus = 0;
		}
		if (type == -1) {
			type = this.type;
		}

		this.maxFuelLevel = 0x32 + Airship.specs2[type][1];
		this.fuelLevel = this.maxFuelLevel;
		this.firepower = Airship.specs2[type][0];
		this.fuelLevel = 0x32 + Airship.specs2[type][1];
		this.pressureLimit = 0x732;
		Airship.maxPressure = Airship.pressureBase;

		this.sizeClass = Airship.specs2[type][2];
		this.kills = 0;
		this.inertia = Airship.baseInertia - 2 * this.sizeClass;
		this.currentInertia = this.inertia;

		this.type = type;
		this.rank = rank;
		rank--;
		// Start grid: x at the start tile, y one tile above the start row plus 16, then one
		// 32-unit tile lower per place, so rank 3 sits 64 units below rank 1.
		this.cellX = Level.startTile[0] << 0x05;
		this.cellY = ((Level.startTile[1] - 1) << 5) + 0x10 + (rank << 5);
		this.posX = this.cellX << 8;
		this.posY = this.cellY << 8;
		this.prevCellX = 0;
		this.prevCellY = 0;
		this.crashX = -1;
		this.crashY = -1;
		this.lastShot[4] = -1;
		// Marks every draw list empty by setting each id to -1.
		for (int i = 0; i < this.slotsA.length; i++) {
			this.slotsA[i][2] = -1;
			this.slotsB[i][2] = -1;
			this.slotsC[i][2] = -1;
		}
		this.finished = false;
		this.laps = 0;
		this.nextLapCheckpoint = 0;
		this.waypoint = 0;
		this.aircraftHealth = Airship.maxAircraftHealth;
		this.specialWeapon = -1;
		this.boostTick = -1;
		this.stunTick = -1;
		this.stunned = false;
		this.heading = 0;
		this.hitBox.width = 0x14;
		this.hitBox.height = 0x14;
		this.wantsTurn = false;
		this.hasCollisions = false;
		this.slowdown = 0;
		this.stranded = false;
		this.crashTick = -1;
		this.recoverTick = -1;
		this.falling = false;
		this.checkpointIndex = 0;
		this.pathNode = 0;
		this.checkpoint = 0;
		// Random starting turn state from 0 to 2.
		this.turnState = (Math.abs(Aeronauts.random.nextInt()) % 3);
		this.lastTurn = GameCanvas2.tickCount;
		this.pressure = 0;
		this.pushX = 0;
		this.pushY = 0;
		this.velX = 0;
		this.velY = 0;
		// Fills headingFrame and dir for heading 0 before the first update.
		updateHeading();
		updateFrame();
	}

	/**
	 * Builds a ship and places it through reset without clearing score.
	 */
	public Airship(boolean isComputer, int rank, int type) {
		this.isComputer = isComputer;
		reset(rank, type, false);
	}

	/**
	 * True for 50 ticks after a respawn; takeDamage and tryDrainFuel ignore the ship then, and
	 * render blinks it.
	 */
	protected final boolean isRecovering() {
		if (GameCanvas2.tickCount - this.recoverTick < 50) {
			return true;
		}
		return false;
	}

	/**
	 * Advances one tick: ends stuns, runs the crash timeline, finds nearby gates, clears draw
	 * lists, runs the computer AI, blends velocity with inertia and hazard pulls, applies tile
	 * overlays and pickups, and drains fuel.
	 */
	protected final void update() {
		// A stun ends 150 ticks after it began.
		if (GameCanvas2.tickCount - this.stunTick >= 150) {
			this.stunTick = -1;
			this.stunned = false;
		}
		// While crashed the ship skips all movement: at 20 ticks it reappears at crashX and
		// crashY, and at 40 ticks it is refuelled and starts recovery.
		if (this.crashTick != -1 && !Level.countdownActive && !Level.intro) {
			// respawn on the route and turn toward the next path point
			if (GameCanvas2.tickCount - this.crashTick == 20) {
				this.posX = this.crashX;
				this.posY = this.crashY;
				this.cellX = this.posX >> 8;
				this.cellY = this.posY >> 8;
				// Target is the path node after pathNode, wrapping to 0 at the end of Level.path.
				int wp = (this.pathNode + 1) % Level.path.length;
				int side = GameCanvas2.sideOfLine(Level.path[wp][0] << 8,
						Level.path[wp][1] << 8, this.cellX << 8, this.cellY << 8,
						(this.cellX + this.dir[0]) << 8, (this.cellY + this.dir[1]) << 8);
				int distance = Airship.distance(this.cellX - Level.path[wp][0], this.cellY
						- Level.path[wp][1]);
				// Point a quarter of dir ahead (about 25 units, dir being 100 long); if it is no
				// closer to the target than the ship, the target lies behind, so the ship keeps
				// turning.
				int dx = this.cellX + (this.dir[0] >> 2) - Level.path[wp][0];
				int dy = this.cellY + (this.dir[1] >> 2) - Level.path[wp][1];
				int aheadDistanceSq = dx * dx + dy * dy;
				boolean overshoot = aheadDistanceSq >= (distance * distance);

				// Turns in 9-degree steps until the target is nearly on the heading line (side >>
				// 8 within distance / 8) and ahead; turn is not blocked here because this block is
				// skipped during countdown and intro.
				while (Math.abs(side) >> 8 > (distance >> 3) || overshoot) {
					if (side > 0 || overshoot) {
						turn(-1);
					} else if (side < 0) {
						turn(1);
					}
					updateFrame();
					side = GameCanvas2.sideOfLine(Level.path[wp][0] << 8,
							Level.path[wp][1] << 8, this.cellX << 8, this.cellY << 8,
							(this.cellX + this.dir[0]) << 8, (this.cellY + this.dir[1]) << 8);

					dx = this.cellX + (this.dir[0] >> 2) - Level.path[wp][0];
					dy = this.cellY + (this.dir[1] >> 2) - Level.path[wp][1];
					aheadDistanceSq = dx * dx + dy * dy;
					overshoot = aheadDistanceSq >= (distance * distance);
				}

				updateHeading();
				this.currentInertia = this.inertia;
			}

			// Second stage: full fuel and health, motion cleared, crash ended and the 50-tick
			// recovery window started.
			if (GameCanvas2.tickCount - this.crashTick == 40) {
				this.fuelLevel = this.maxFuelLevel;
				this.aircraftHealth = Airship.maxAircraftHealth;
				this.velX = 0;
				this.velY = 0;
				this.pushX = 0;
				this.pushY = 0;
				this.pressure = 0;
				this.crashTick = -1;
				this.recoverTick = GameCanvas2.tickCount;
				this.falling = false;
			}
			return;
		}
		// Finds the first gate node within 2 path nodes of pathNode; setting i to 500 ends the
		// loop, and with no match the flag ends false while verticalGate keeps its last value.
		for (int i = 0; i < Airship.verticalGateNodes.length; i++) {
			this.nearVerticalGate = Math.abs(Airship.verticalGateNodes[i] - this.pathNode) < 3;
			if (this.nearVerticalGate) {
				this.verticalGate = i;
				i = 500;
			}
		}
		for (int i = 0; i < Airship.horizontalGateNodes.length; i++) {
			this.nearHorizontalGate = Math.abs(Airship.horizontalGateNodes[i] - this.pathNode) < 3;
			if (this.nearHorizontalGate) {
				this.horizontalGate = i;
				i = 500;
			}
		}
		// Empties the three draw lists filled since the last tick; each loop stops at the first
		// -1, which the length - 1 cap in addSlot* keeps present.
		if (this.slotsA[0][2] != -1 || this.slotsB[0][2] != -1 || this.slotsC[0][2] != -1) {
			this.slotCountA = 0;
			this.slotCountB = 0;
			this.slotCountC = 0;
			for (int i = 0; this.slotsA[i][2] != -1; i++) {
				this.slotsA[i][2] = -1;
			}
			for (int i = 0; this.slotsB[i][2] != -1; i++) {
				this.slotsB[i][2] = -1;
			}
			for (int i = 0; this.slotsC[i][2] != -1; i++) {
				this.slotsC[i][2] = -1;
			}
		}
		int speedCap = -1;

		// Clamps pressure to the active cap at once, so a lowered pressureLimit or an ended boost
		// takes effect this tick.
		if (this.boostTick == -1) {
			speedCap = this.pressureLimit;
			if (this.pressure > speedCap) {
				this.pressure = speedCap;
			}
		} else {

			speedCap = Airship.maxPressure;
			if (this.pressure > speedCap) {
				this.pressure = speedCap;
			}
		}
		// Nearest other ship, if any; the computer fires at it, and the ship behind checks it
		// before firing a special weapon.
		this.nearbyActor = Level.findNearby(this);
		if (this.isComputer && !this.finished && !Level.countdownActive && !Level.intro) {
			// adjust the speed limit by the rank relative to the player
			if (GameCanvas2.tickCount % 6 == 0) {
				if (this.rank > Level.player.rank) {
					if (this.slowdown > -2 - Airship.difficulty - Math.min(2, Level.player.checkpoint - this.checkpoint)) {
						this.slowdown--;
					}
					if (this.isComputer) {
						this.pressureLimit = 1792 - 2 * 20 * this.slowdown;
					}
				}
				if (this.rank < Level.player.rank) {
					if (this.slowdown < 0xb - Math.min(0xf, this.checkpoint - Level.player.checkpoint)) {
						this.slowdown++;
					}
					if (this.isComputer) {
						this.pressureLimit = 1792 - 2 * 20 * this.slowdown;
					}
				}
			}

			this.turned = false;
			// Counts ticks in which the ship moved under 250 fixed-point units on both axes; more
			// than 30 in a row marks it stuck.
			if ((Math.abs(this.lastFixedX - this.posX) < 250 && Math.abs(this.lastFixedY - this.posY) < 250)) {
				this.strandedDuration++;
			} else {
				this.strandedDuration = 0;
			}
			if (this.strandedDuration > 30) {
				// Searches tiles 32 units apart on the side opposite the heading (x from -2 to 0
				// when dir[0] is positive, 0 to 2 when negative, -1 to 1 when zero, y alike) for
				// one whose bits 16 to 23 are below 72, and takes it as an escape point.
				int range = 2;
				boolean done = false;
				int lowerX = -1, higherX = range, lowerY = -1, higherY = range;
				if (this.dir[0] > 0) {
					lowerX = -range;
					higherX = 1;
				} else if (this.dir[0] < 0) {
					lowerX = 0;
					higherX = range + 1;
				}
				if (this.dir[1] > 0) {
					lowerY = -range;
					higherY = 1;
				} else if (this.dir[1] < 0) {
					lowerY = 0;
					higherY = range + 1;
				}
				for (int x = lowerX; x < higherX && !done; x++) {
					for (int y = lowerY; y < higherY && !done; y++) {
						int rail = Level.tileAt(this.cellX + (x << 5), this.cellY + (y << 5));
						rail &= 0x00FFFFFF;
						rail >>= 16;
						if (rail < 72) {
							done = true;
							this.stranded = true;
							this.strandedCoordinates[0] = (short) (this.cellX + (x << 5));
							this.strandedCoordinates[1] = (short) (this.cellY + (y << 5));
							this.strandedDuration = 0;
							int distance = Airship
									.distance(this.cellX - Level.path[this.waypoint][0], this.cellY
											- Level.path[this.waypoint][1]);
							// Within 60 units of the current waypoint, the waypoint steps back
							// one, wrapping, so the ship approaches it again after escaping.
							if (distance < 60) {
								this.waypoint = (Level.path.length + (this.waypoint - 1))
										% Level.path.length;
							}
						}
					}
				}
			}
			// roll is 0 to 99: fire at a nearby ship with a chance of 3 + 2 * difficulty percent
			// and at the follower with 3 + difficulty / 2; difficulty 2 gives 7 and 4.
			int chance = 3;
			int roll = Math.abs(Aeronauts.random.nextInt() % 100);
			boolean fire = roll < chance + (Airship.difficulty << 1);
			boolean fireAtFollower = roll < chance + Airship.difficulty / 2;
			boolean firedAtNearby = false;
			if (this.nearbyActor != null && !this.stranded && fire) {
				firedAtNearby = true;
				this.fire();
			}
			// Holding a special weapon and not last, the ship fires when the ship at index rank of
			// Level.ships has this ship as its nearby target.
			if (this.specialWeapon != -1 && this.rank < Level.ships.length) {
				if (Level.ships[(this.rank + 1) - 1].nearbyActor != null
						&& Level.ships[(this.rank + 1) - 1].nearbyActor == this && fireAtFollower) {
					this.fire();
				}
			}
			if (this.stranded) {
				this.wantsTurn = false;

			}
			// The turn state returns to 0 more than 35 ticks after the last turn it caused, unless
			// the ship fired at a nearby ship this tick.
			if (!firedAtNearby && GameCanvas2.tickCount - this.lastTurn > 35) {
				this.turnState = 0;
			}
			// A wantsTurn request turns by -1 in the first half of every 100 ticks and by 1 in the
			// second half.
			if (!this.turned && this.wantsTurn) {
				roll = GameCanvas2.tickCount % 100;
				if (roll < 50) {
					this.turn(-1);
				} else {
					this.turn(1);
				}
				this.turned = true;
			}
			// When the target's side value after >> 8 is under twice its distance, state 0 picks a
			// turn direction from the sign of side; states -1 and 1 keep turning that way until
			// side changes sign, then drop to turnNone.
			if (firedAtNearby && !this.turned) {

				int side = GameCanvas2.sideOfLine(this.nearbyActor.posX, this.nearbyActor.posY,
						this.cellX << 8, this.cellY << 8, (this.cellX + this.dir[0]) << 8,
						(this.cellY + this.dir[1]) << 8);
				side >>= 0x08;
				int distance = Airship.distance(this.cellX - this.nearbyActor.cellX, this.cellY
						- this.nearbyActor.cellY);
				if (Math.abs(side) < distance << 1) {
					this.lastTurn = GameCanvas2.tickCount;
					if (this.turnState == 0) {
						if (side > 0) {

							this.turnState = Airship.turnCW;
						} else if (side <= 0) {
							this.turnState = Airship.turnCCW;
						}
					} else if (this.turnState == Airship.turnCCW) {
						if (side > 0) {
							this.turnState = Airship.turnNone;
						} else {
							this.turn(-1);
							this.turned = true;
						}
					} else if (this.turnState == Airship.turnCW) {
						if (side < 0) {
							this.turnState = Airship.turnNone;
						} else {
							this.turn(1);
							this.turned = true;
						}
					}
				}
			}
			// Turn state -1 follows pathLeft, 1 follows pathRight, and any other value the main
			// path.
			short wpRoute[][] = Level.path;
			if (this.turnState == Airship.turnCCW) {
				wpRoute = Level.pathLeft;
			} else if (this.turnState == Airship.turnCW) {
				wpRoute = Level.pathRight;
			}
			this.currentWaypoint = wpRoute[this.waypoint];
			if (this.stranded) {
				this.currentWaypoint = this.strandedCoordinates;
			}
			// Steers toward the waypoint with the same test as the respawn loop, at most once per
			// tick and only more than 13 ticks after the last turn the turn state caused.
			int side = GameCanvas2.sideOfLine(this.currentWaypoint[0] << 8, this.currentWaypoint[1] << 8,
					this.cellX << 8, this.cellY << 8, (this.cellX + this.dir[0]) << 8,
					(this.cellY + this.dir[1]) << 8);
			int distance = Airship.distance(this.cellX - this.currentWaypoint[0], this.cellY
					- this.currentWaypoint[1]);
			int dx = this.cellX + (this.dir[0] >> 2) - this.currentWaypoint[0];
			int dy = this.cellY + (this.dir[1] >> 2) - this.currentWaypoint[1];
			int aheadDistanceSq = dx * dx + dy * dy;
			boolean overshoot = aheadDistanceSq >= (distance * distance);

			if (((Math.abs(side) >> 8 > (distance >> 3)) || overshoot) && !this.turned
					&& GameCanvas2.tickCount - this.lastTurn > 13) {
				if (side > 0) {
					this.turn(-1);
				} else if (side < 0) {
					this.turn(1);
				}
				this.turned = true;
			}

			applyThrust();
			// The waypoint advances within 55 units, wrapping at the path length; an escape point
			// is dropped within 10.
			if (!this.stranded) {
				if (distance < 55) {
					this.waypoint++;
					this.waypoint %= Level.path.length;
				}
			} else {
				if (distance < 10) {
					this.stranded = false;
				}
			}
		}
		// Fresh velocity from pressure along dir is blended with last tick's velocity in pushX and
		// pushY, weighted 100 - currentInertia and currentInertia; with inertia 74 that is 26
		// parts new thrust to 74 parts previous motion.
		updateFrame();
		this.velX = GameCanvas2.scaleValue(this.pressure, this.dir[0]);
		this.velY = GameCanvas2.scaleValue(this.pressure, this.dir[1]);
		int vx = this.velX, vy = this.velY;
		this.prevCellX = this.cellX;
		this.prevCellY = this.cellY;
		this.lastFixedX = this.posX;
		this.lastFixedY = this.posY;

		this.velX = GameCanvas2.scaleValue(this.velX, 100 - this.currentInertia)
				+ GameCanvas2.scaleValue(this.pushX, this.currentInertia);
		this.velY = GameCanvas2.scaleValue(this.velY, 100 - this.currentInertia)
				+ GameCanvas2.scaleValue(this.pushY, this.currentInertia);

		// Each queued hazard adds 8 * its vector component / distance, along the vector from the
		// ship to the hazard, with distance (vector length >> 4) floored at 10 so close hazards
		// don't divide by a tiny number.
		if (this.hasCollisions) {

			for (int i = 0; i < this.collisionCount; i++) {
				int[] delta = GameCanvas2.normalizeVector(
						Level.hazards[this.collisions[i]][0] - this.cellX,
						Level.hazards[this.collisions[i]][1] - this.cellY);

				int distance = delta[2] >> 0x04;
				if (distance < 10) {
					distance = 10;
				}

				this.velX += 4 * delta[0] * 2 / distance;
				this.velY += 4 * delta[1] * 2 / distance;
			}
		}

		this.posX += this.velX;
		this.posY += this.velY;
		this.cellX = (this.posX >> 8);
		this.cellY = (this.posY >> 8);
		this.prevVel[0] = vx;
		this.prevVel[1] = vy;
		this.lastVel[0] = this.velX;
		this.lastVel[1] = this.velY;
		// The final velocity becomes next tick's push, carrying momentum into the blend.
		this.pushX = this.velX;
		this.pushY = this.velY;
		this.hitBox.x = this.cellX - this.hitBox.width / 0x02;
		this.hitBox.y = this.cellY - this.hitBox.height / 0x02;
		// Pressure decays by 1/16 a tick and drops to 0 below 256; falling or invincible ships get
		// none, and falling also clears momentum.
		this.pressure -= this.pressure >> 0x04;
		if (this.pressure < 0x100 || this.falling || this.invincible) {
			this.pressure = 0;
			if (this.falling) {
				this.pushX = 0;
				this.pushY = 0;
			}
		}
		updateHeading();
		if (!this.finished) {
			// Tile word: the top byte is a pickup or pad id, and bits 8 to 15 an overlay where 7
			// pushes up and 8 pushes down, harder past level index 5.
			final int object = Level.tileAt(this.cellX, this.cellY) >>> 0x18;
			int overlay = Level.tileAt(this.cellX, this.cellY) & 0xFFFF;
			overlay >>= 0x08;
			switch (overlay) {
				case 7 : {
					if (Level.levelIndex > 5) {
						this.pushY -= 0x180;
					} else {
						this.pushY -= 0x100;
					}
				}
					break;
				case 8 : {
					if (Level.levelIndex > 5) {
						this.pushY += 0x180;
					} else {
						this.pushY += 0x100;
					}
				}

			}

			// Pickups act and are cleared from their tile: 23 stuns, 24, 25 and 27 grant special
			// weapons 5, 4 and 6, and 28 restores health. 86 adds 2 fuel each tick while on it,
			// and 85 starts a boost if none runs.
			switch (object) {
				case 23 : {
					playPickupSound(1);
					this.stunned = true;
					this.stunTick = GameCanvas2.tickCount;
					Level.removePickupAt(this.cellX >> 5, this.cellY >> 5);
				}
					break;
				case 24 : {
					playPickupSound(1);
					this.specialWeapon = 5;
					Level.removePickupAt(this.cellX >> 5, this.cellY >> 5);
				}
					break;
				case 25 : {
					playPickupSound(1);
					this.specialWeapon = 4;
					Level.removePickupAt(this.cellX >> 5, this.cellY >> 5);
				}
					break;
				case 27 : {
					playPickupSound(1);
					this.specialWeapon = 6;
					Level.removePickupAt(this.cellX >> 5, this.cellY >> 5);
				}
					break;
				case 28 : {
					playPickupSound(1);
					this.aircraftHealth = Airship.maxAircraftHealth;
					Level.removePickupAt(this.cellX >> 5, this.cellY >> 5);
				}
					break;
				case 86 : {
					if (this.fuelLevel < (this.maxFuelLevel - 1)) {
						this.fuelLevel += 2;
					}
				}
					break;
				case 85 : {
					if (!Level.countdownActive && !Level.intro && this.boostTick == -1) {
						this.boostTick = GameCanvas2.tickCount;
					}
				}
					break;
			}
		}
		// The turn request and hazard queue are consumed for this tick.
		this.wantsTurn = false;
		this.collisionCount = -1;
		// A boost adds a second thrust each tick, raises the cap to maxPressure and lasts 30
		// ticks.
		if (this.boostTick != -1) {
			applyThrust();
			Level.spawnEffect((short) 5, this.cellX, this.cellY, -1, -1, false);
			if (GameCanvas2.tickCount - this.boostTick >= 30) {
				this.boostTick = -1;
			}
		}
		// At empty fuel the ship takes 50000 indirect damage (100000 after doubling), enough to
		// empty any health and past the stun check.
		if (this.crashTick == -1 && !this.finished) {
			Level.spawnEffect((short) 0, this.cellX, this.cellY, this.prevCellX, this.prevCellY, false);
			if ((GameCanvas2.tickCount % Airship.fuelDecayInterval == 0)) {
				this.fuelLevel--;
			}
			if (this.fuelLevel <= 0) {
				takeDamage(50000, -1, true);
			}
		}
	}

	/**
	 * Spends 2 fuel and returns true; returns false without spending when crashed, stunned,
	 * finished, recovering, or during countdown or intro.
	 */
	protected final boolean tryDrainFuel() {
		if (this.crashTick != -1 || stunned || (this.finished || this.isRecovering() || Level.countdownActive
				|| Level.intro)) {
			return false;
		} else {
			this.fuelLevel -= 2;
			return true;
		}
	}

	/**
	 * Maps heading to one of 16 sprite frames of 22.5 degrees in 16-bit fixed point, +11 centring
	 * each frame. Heading 90: (101 << 16) / 2250 = 2941, then * 100 >> 16 = 4; heading 351 wraps
	 * to 2 and frame 0.
	 */
	private void updateHeading() {
		final int centidegreesPerFrame = 2250;
		int frame = (heading + 11) % 360;
		frame <<= 16;
		frame /= centidegreesPerFrame;
		frame *= 100;
		frame >>= 16;
		headingFrame = frame;
	}

	/**
	 * Plays pickup sound 1 for the player ship only.
	 */
	private void playPickupSound(int id) {
		if (!this.isComputer) {
			SoundPlayer.play(1);
		}
	}

	/**
	 * Wall hit on x: pushes the ship out by delta, deals |velX| >> 8 damage, reverses x motion and
	 * zeroes pressure; above 512 pressure it spawns four effects of kind 1, and the player ship
	 * also vibrates and plays sound 4.
	 */
	protected final void bounceX(int delta) {
		if (this.pressure > 512) {
			Level.spawnEffect((short) 1, this.cellX, this.cellY, this.velX, this.velY, true);
			Level.spawnEffect((short) 1, this.cellX, this.cellY, this.velX, this.velY, true);
			Level.spawnEffect((short) 1, this.cellX, this.cellY, this.velX, this.velY, true);
			Level.spawnEffect((short) 1, this.cellX, this.cellY, this.velX, this.velY, true);
		}
		this.posX += delta;
		this.takeDamage(Math.abs(this.velX >> 8), -1, false);
		if (!this.isComputer) {
			ResourceLoader.vibrate(200);
			SoundPlayer.play(4);
		}
		this.velX = -this.velX;
		this.pushX = this.velX;
		this.cellX = (this.posX >> 8);
		this.pressure = 0;
	}

	/**
	 * Same as bounceX on the y axis.
	 */
	protected final void bounceY(int delta) {
		if (this.pressure > 512) {
			Level.spawnEffect((short) 1, this.cellX, this.cellY, this.velX, this.velY, true);
			Level.spawnEffect((short) 1, this.cellX, this.cellY, this.velX, this.velY, true);
			Level.spawnEffect((short) 1, this.cellX, this.cellY, this.velX, this.velY, true);
			Level.spawnEffect((short) 1, this.cellX, this.cellY, this.velX, this.velY, true);
		}
		this.posY += delta;
		this.takeDamage(Math.abs(this.velY >> 8), -1, false);
		if (!this.isComputer) {
			SoundPlayer.play(4);
			ResourceLoader.vibrate(200);
		}
		this.velY = -this.velY;
		this.pushY = this.velY;
		this.cellY = (this.posY >> 8);
		this.pressure = 0;
	}

	/**
	 * Copies the table entries at heading / 9 (0 to 39) into dir and orbitOffset, and into
	 * spriteOffset unless falling with no crash pending.
	 */
	private void updateFrame() {
		int frame = this.heading / 9;
		if (!this.falling || this.crashTick != -1) {
			this.spriteOffset[0] = Airship.xOffsets[frame];
			this.spriteOffset[1] = Airship.yOffsets[frame];
		}
		this.dir[0] = Airship.xFronts[frame];
		this.dir[1] = Airship.yFronts[frame];
		this.orbitOffset[0] = Airship.xSides[frame];
		this.orbitOffset[1] = Airship.ySides[frame];
	}

	/**
	 * Draws the shadow, then the sprite centred on the screen point; the shadow sits 18 pixels
	 * lower while the game runs and 10 otherwise, and the sprite bobs by animOffsets, offset by
	 * type so ships bob out of step.
	 */
	protected final void drawAt(Graphics g, int cameraX, int cameraY) {
		shadowOffset = 10;
		if (Level.gameRunning) {
			shadowOffset = 18;
		}
		g.drawImage(Airship.shadowImage, cameraX - (Airship.sprites[this.type].width >> 1), cameraY
				- (Airship.sprites[this.type].height >> 1) + this.shadowOffset, 0);
		Airship.sprites[this.type].frame = this.headingFrame;
		Airship.sprites[this.type].setPosition(cameraX - (Airship.sprites[this.type].width >> 1), cameraY
				+ (Airship.animOffsets[((GameCanvas2.tickCount >> 1) + this.type) % Airship.animOffsets.length])
				- (Airship.sprites[this.type].height >> 1));
		Airship.sprites[this.type].paint(g);
	}

	/**
	 * Paints in depth order: stars behind the ship, the ship, stars in front, the rank label, bars
	 * for computer ships, then the draw lists.
	 */
	protected final void render(Graphics g) {

		// Four stars 10 entries (90 degrees) apart step one table entry per tick; x uses front / 5
		// >> 1 (radius 10) and y uses >> 2 (radius 5), a flat ellipse centred by the star sprite's
		// half size.
		for (int i = 0; i < 4; i++) {
			this.stunCoordinates[i << 1] = (this.cellX >> 1)
					- Level.viewX
					+ (Airship.xFronts[(10 * i + GameCanvas2.tickCount) % Airship.xFronts.length] / 5 >> 1)
					- (Level.startSprite.width >> 1);

			this.stunCoordinates[(i << 1) + 1] = (this.cellY >> 1)
					- Level.viewY
					+ (Airship.yFronts[(10 * i + GameCanvas2.tickCount) % Airship.yFronts.length] / 5 >> 2)
					- (Level.startSprite.height >> 1);
		}
		// A crashed ship draws nothing.
		if (this.crashTick != -1) {
			return;
		}
		if (this.stunned) {
			Level.startSprite.frame = (GameCanvas2.tickCount >> 1) % Level.startSprite.frameCount;
			for (int i = 0; i < 8; i += 2) {
				// Stars above the ship centre, less 2 pixels, are drawn first so the ship covers
				// them.
				if (this.stunCoordinates[i + 1] < (this.cellY >> 1) - Level.viewY - 2) {
					Level.startSprite.setPosition(this.stunCoordinates[i], this.stunCoordinates[i + 1]);
					Level.startSprite.paint(g);
				}
			}
		}

		// During the 50 ticks after respawn the ship is skipped on odd ticks, so it blinks.
		if (GameCanvas2.tickCount - this.recoverTick <= 50 && (GameCanvas2.tickCount % 2) != 0) {

		} else {
			drawAt(g, (this.cellX >> 1) - Level.viewX, (this.cellY >> 1) - Level.viewY);

		}

		// Re-places the sprite without the bob so the label and bars anchor to a steady y.
		Airship.sprites[this.type].setPosition((this.cellX >> 1) - Level.viewX
				- (Airship.sprites[this.type].width >> 1), (this.cellY >> 1) - Level.viewY
				- (Airship.sprites[this.type].height >> 1));
		if (this.stunned) {
			for (int i = 0; i < 8; i += 2) {
				if (this.stunCoordinates[i + 1] >= (this.cellY >> 1) - Level.viewY - 2) {
					Level.startSprite.setPosition(this.stunCoordinates[i], this.stunCoordinates[i + 1]);
					Level.startSprite.paint(g);
				}
			}
		}
		// Label frame is 2 per place past the first, plus 1 for the player; the player in rank 3
		// uses frame 5.
		int labelFrame = (this.rank - 1) << 1;
		if (!this.isComputer) {
			labelFrame++;
		}
		Level.finishSprite.frame = labelFrame;
		if (this.isComputer) {
			Level.finishSprite.setPosition((this.cellX >> 1) - (Level.finishSprite.width >> 1)
					- Level.viewX, Airship.sprites[this.type].y - Level.finishSprite.height - 2);
		} else {
			Level.finishSprite.setPosition((this.cellX >> 1) - (Level.finishSprite.width >> 1)
					- Level.viewX, Airship.sprites[this.type].y - Level.finishSprite.height + 6);

		}
		Level.finishSprite.paint(g);

		if (isComputer) {
			GameCanvas2.drawBar(g, Airship.sprites[this.type].x + Airship.sprites[this.type].width / 2 - 6,
					Airship.sprites[this.type].y, 13, 3, this.aircraftHealth, Airship.maxAircraftHealth, 0, 0xFFFFFF);

			// With 25 fuel or less the fuel bar shows only on 4 of every 10 ticks.
			if (this.fuelLevel > 25 || GameCanvas2.tickCount % 10 > 5) {
				GameCanvas2.drawBar(g, Airship.sprites[this.type].x + Airship.sprites[this.type].width / 0x02 - 6,
						Airship.sprites[this.type].y + 4, 13, 3, this.fuelLevel, this.maxFuelLevel, 0, 0xFFFF00);
			}
		}

		// Halves the hit box to screen scale and draws the queued sprites only when it overlaps
		// the camera.
		screenBox.x = this.hitBox.x >> 1;
		screenBox.y = this.hitBox.y >> 1;

		screenBox.width = this.hitBox.width >> 1;
		screenBox.height = this.hitBox.height >> 1;

		if (screenBox.intersects(Level.camera)) {
			for (int i = 0; this.slotsA[i][2] != -1; i++) {
				Level.drawSprite(this.slotsA[i][2], g, this.slotsA[i][0], this.slotsA[i][1], true);
			}
			for (int i = 0; this.slotsB[i][2] != -1; i++) {
				Level.drawSprite(this.slotsB[i][2], g, this.slotsB[i][0], this.slotsB[i][1], true);
			}
			for (int i = 0; this.slotsC[i][2] != -1; i++) {
				Level.drawSprite(this.slotsC[i][2], g, this.slotsC[i][0], this.slotsC[i][1], true);
			}
		}

	}

	/**
	 * Player thrust, applied only while accelerating is set.
	 */
	protected final void applyThrottle() {
		if (this.accelerating) {
			applyThrust();
		}
	}

	/**
	 * Lifts pressure to at least 256, grows it by a quarter (256 becomes 320) and clamps it to the
	 * active cap. A stranded ship grows only on every third tick, and only if it is a computer
	 * ship.
	 */
	protected final void applyThrust() {
		if (Level.intro || Level.countdownActive || this.falling || this.invincible) {
			return;
		}
		if (this.finished) {
			return;
		}
		if (this.pressure < 256) {
			this.pressure = 256;
		}
		if (!this.stranded || this.stranded && this.isComputer && GameCanvas2.tickCount % 3 == 0
				|| this.isComputer && this.turned && GameCanvas2.tickCount % 3 == 0) {
			this.pressure += this.pressure >> 2;
		}

		if (this.boostTick == -1) {
			if (this.pressure > this.pressureLimit) {
				this.pressure = this.pressureLimit;
			}
		} else {
			if (this.pressure > Airship.maxPressure) {
				this.pressure = Airship.maxPressure;
			}
		}
	}

	/**
	 * Rotates heading 9 degrees, down for -1 and up for 1, wrapping into 0 to 351; other values,
	 * and any turn during countdown or intro, do nothing.
	 */
	protected final void turn(int direction) {
		if (Level.intro || Level.countdownActive) {
			return;
		}
		if (direction == -1) {
			this.heading -= 9;
			this.heading = (this.heading + 360) % 360;
		}
		if (direction == 1) {
			this.heading += 9;
			this.heading %= 360;
		}

	}

	/**
	 * Shoots along dir with step (pressureLimit >> 8) + 5, which is 12 at limit 1842. A held
	 * special weapon fires at once and is cleared; a normal shot needs lastShot[5] more than 40
	 * ticks old, and only normal shots replace lastShot with the spawn result.
	 */
	protected final void fire() {
		if (this.crashTick != -1 || Level.player.finished || this.finished) {
			return;
		}
		if (GameCanvas2.tickCount - this.lastShot[5] > 40 || this.specialWeapon != -1) {

			int stepX = GameCanvas2.scaleValue((this.pressureLimit >> 8) + 5, this.dir[0]);
			int stepY = GameCanvas2.scaleValue((this.pressureLimit >> 8) + 5, this.dir[1]);
			switch (this.specialWeapon) {
				case -1 : {
					// Ship type picks the normal projectile: type 0 uses kind 1, type 1 kind 0,
					// type 2 kind 2.
					switch (this.type) {
						case 0 : {
							this.lastShot = Level.spawnProjectile((short) 1, this.cellX, this.cellY, stepX,
									stepY, this.shipId);
						}
							break;
						case 1 : {
							this.lastShot = Level.spawnProjectile((short) 0, this.cellX, this.cellY, stepX,
									stepY, this.shipId);
						}
							break;
						case 2 : {
							this.lastShot = Level.spawnProjectile((short) 2, this.cellX, this.cellY, stepX,
									stepY, this.shipId);

						}
							break;
					}
				}
					break;
				case 4 : {
					Level.spawnProjectile((short) 4, this.cellX, this.cellY, stepX, stepY, this.shipId);
				}
					break;
				case 5 : {
					Level.spawnProjectile((short) 5, this.cellX, this.cellY, stepX, stepY, this.shipId);
				}
					break;
				case 6 : {
					Level.spawnProjectile((short) 6, this.cellX, this.cellY, stepX, stepY, this.shipId);
				}
					break;
			}
		}
		this.specialWeapon = -1;
		return;
	}

	/**
	 * Integer length through newtonSqrt; x * x + y * y overflows int beyond about 46340 per axis.
	 */
	protected static int distance(int x, int y) {
		return (int) ResourceLoader.newtonSqrt(x * x + y * y);
	}

	/**
	 * Appends {x, y, id} while fewer than 9 rows are used, leaving the last row as the -1
	 * terminator; further adds are dropped.
	 */
	protected final void addSlotA(int id, int x, int y) {
		if (this.slotCountA < this.slotsA.length - 1) {
			this.slotsA[this.slotCountA][2] = id;
			this.slotsA[this.slotCountA][0] = x;
			this.slotsA[this.slotCountA][1] = y;
			this.slotCountA++;
		}
	}

	protected final void addSlotB(int id, int x, int y) {
		if (this.slotCountB < this.slotsB.length - 1) {
			this.slotsB[this.slotCountB][2] = id;
			this.slotsB[this.slotCountB][0] = x;
			this.slotsB[this.slotCountB][1] = y;
			this.slotCountB++;
		}
	}

	protected final void addSlotC(int id, int x, int y) {
		if (this.slotCountC < this.slotsC.length - 1) {
			this.slotsC[this.slotCountC][2] = id;
			this.slotsC[this.slotCountC][0] = x;
			this.slotsC[this.slotCountC][1] = y;
			this.slotCountC++;
		}
	}

	/**
	 * Doubles amount, ignores it while crashed, recovering, finished, in countdown or intro, or
	 * stunned unless indirect, then scales it by percent = 100 - 5 * sizeClass: 50 for type 0, 75
	 * for type 1, 65 for type 2.
	 */
	protected final void takeDamage(int amount, int shooterID, boolean indirect) {
		amount <<= 1;

		if (this.crashTick != -1 || (this.stunned && !indirect) || this.finished || this.isRecovering()
				|| Level.countdownActive || Level.intro) {
			return;
		}
		int percent = 100 - (((this.sizeClass * 10) >> 1));
		this.aircraftHealth -= GameCanvas2.scaleValue(amount, percent);
		// On destruction: credits a kill to the shooter, spawns effect 19 when the player shot,
		// spawns four effects of kind 2, starts the crash timeline and picks a respawn point
		// within 999 fixed-point units of the previous path node.
		if (this.aircraftHealth <= 0) {
			this.stranded = false;
			if (shooterID != -1) {
				Level.shipsById[shooterID].kills++;
				if (Level.player.shipId == shooterID) {
					Level.spawnEffect((short) 19, this.cellX, this.cellY, -1, -1, true);
				}
			}
			Level.spawnEffect((short) 2, this.prevCellX, this.prevCellY, this.cellX, this.cellY, true);
			Level.spawnEffect((short) 2, this.prevCellX, this.prevCellY, this.cellX, this.cellY, true);
			Level.spawnEffect((short) 2, this.prevCellX, this.prevCellY, this.cellX, this.cellY, true);
			Level.spawnEffect((short) 2, this.prevCellX, this.prevCellY, this.cellX, this.cellY, true);
			this.crashTick = GameCanvas2.tickCount;
			this.falling = true;
			int lastRoute = (this.pathNode) - 1;
			if (lastRoute < 0) {
				lastRoute = Level.path.length - 1;
			}
			this.crashX = (Level.path[lastRoute][0] << 8) + Aeronauts.random.nextInt() % 1000;
			this.crashY = (Level.path[lastRoute][1] << 8) + Aeronauts.random.nextInt() % 1000;
			// nextRoute equals pathNode after wrapping, since lastRoute is one node before it.
			int nextRoute = (lastRoute + 1 + Level.path.length) % Level.path.length;
			this.currentWaypoint = Level.path[nextRoute];
		}
	}

	/**
	 * Jumps to a fixed-point position, saving the old one in lastFixedX and lastFixedY as update
	 * does.
	 */
	protected final void moveTo(int newX, int newY) {
		this.lastFixedX = this.posX;
		this.lastFixedY = this.posY;
		this.posX = newX;
		this.posY = newY;
		this.cellX = (this.posX >> 8);
		this.cellY = (this.posY >> 8);
	}

}
