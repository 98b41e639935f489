/*
 * Runs the menu side of the game and its screen changes. run loops on its own thread: it advances
 * the animations, sends keys either to board or to handleInput, asks Aeronauts.canvas to render,
 * then sleeps to hold about 45 ms per frame. paint draws whatever screenState names: the race
 * through board for states 100 and up, and the list, text and panel screens for states 50 and
 * below. A change of screen is asked for through setScreen and finished by run, which grows tiles
 * over the screen for half of transitionLength frames, switches screenState at the midpoint along
 * with any loading or saving, then shrinks the tiles. Most state is static and shared with Level,
 * Airship, ResourceLoader, SettingsStore and Input, and drawing and fixed-point math helpers
 * follow at the end.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 
{

    /**
     * Ten shades built by blendColor at factors 0 to 90 in steps of 10, so the last shade stops
     * one step short of the second color. drawBackground draws each moving streak as ten 5-pixel
     * segments, one per shade, so each streak fades along its length.
     */
    private int[] edgeColors = new int[10];
    /**
     * Row numbers of the three horizontal streaks. drawBackground shifts them left by 5,
     * multiplying by 32, to get a y coordinate, and randomizeEdge picks a new row when run sees a
     * streak pass its limit.
     */
    private int[] edgeRows = new int[3];
    /**
     * Column numbers of the three vertical streaks, scaled by 32 the same way as edgeRows to give
     * x coordinates.
     */
    private int[] edgeColumns = new int[3];
    /**
     * Streak offsets that run recomputes each frame from frameCounter. Each moves 8 pixels per
     * frame and wraps at the screen width (index 0) or height (the others) plus 100, so a streak
     * slides fully off before it returns. Indices 0 to 2 drive the horizontal streaks and 3 to 5
     * the vertical ones.
     */
    private int[] edgeBase = new int[6];

    /**
     * When false, the options screen leaves the second row blank but keeps its space, and the
     * selection steps by 2 so it skips that row.
     */
    public static boolean vibraEnabled = true;

    /**
     * Time in milliseconds from which run counts toward THREAD_IDLE_TIMEOUT. The value -1 turns
     * the check off; otherwise, once 3000 ms have passed, run calls stopGame and the loop ends.
     */
    private static long idleStartTime = -1L;
    /**
     * Modal message flag, raised by showMessage. While it is set, paint draws the dialog on the
     * current screen, and most input blocks treat key 1 and key 2 as answers to it instead of
     * their normal actions.
     */
    private static boolean dialogOpen = false;
    /**
     * Set when the player continues after a race from the results dialog. The next transition
     * midpoint consumes it: standings are reset when levelIndex is 0, and the saved record is
     * loaded otherwise.
     */
    private boolean loadPending = false;
    protected static boolean initialized = true;
    /**
     * Text appended to language string 5 on state 3, read once from the MIDlet-Version application
     * property in the constructor.
     */
    private static String versionText = "";
    /**
     * True while the menu bar is laid over a running race, as set by pauseGame. While it is set,
     * run skips board.update and board.handleInput and sends keys to handleInput. The transition
     * midpoint clears it whenever it leaves a state of 100 or more.
     */
    protected static boolean inGame = false;
    /**
     * run keeps looping while this is true; stopGame clears it.
     */
    protected boolean running = false;
    /**
     * Counts painted frames spent in race states (100 and up) with no menu laid over the race.
     * Unlike frameCounter, it does not advance while the pause menu is shown.
     */
    protected static int tickCount = 1;
    /**
     * Animation clock for these screens. Transitions are timed as frameCounter minus
     * transitionStart, and the arrow bob, marquees and blinking all read it. paint advances it
     * once per frame except on loading state 35 and while saving, so renders made in the middle of
     * a load or a save do not use up transition frames.
     */
    protected static int frameCounter = 1;
    /**
     * Frame budget in milliseconds. run sleeps for whatever is left of it after rendering, but
     * never for less than 5 ms.
     */
    private static long targetFrameTime = 45L;
    private static long frameStartTime;
    private static long frameEndTime;
    private static long frameWorkTime;
    /**
     * Denominator of the loading bar on state 35, with Aeronauts.loadProgress as the numerator.
     * With both at 0, drawBarOutline draws an empty bar and skips the division.
     */
    protected static int loadTotal = 0;
    /**
     * 1 when levels are played in the fixed order of levelOrder, with levelIndex advanced after a
     * race where Level.player.sequencenumber ends below 2. 0 when the player picks any level on
     * state 30 with keys 3 and 4.
     */
    protected static int modeFlag = 0;
    /**
     * Outline points for the preview on state 30, for fifteen levels. Each point row holds x at
     * index 0 and y at index 1 in level coordinates, which drawPath divides by 24.
     */
    protected static short[][][] pathPoints = new short[15][][];
    /**
     * Four values per level. run averages entries 0 and 2 for the preview's x center and entries 1
     * and 3 for its y center, and the outline rotates around that point.
     */
    protected static short[][] gridBounds = new short[15][4];
    /**
     * Center of the previewed outline in level coordinates, recomputed each frame on state 30.
     * drawPath moves it to the middle of the screen.
     */
    private static int pathCenterX = 0;
    private static int pathCenterY = 0;
    /**
     * Play order of the fifteen level ids, each of 0 to 14 appearing once. levelIndex walks it in
     * fixed-order mode and levelOrderPos in free choice. The stored "ul" value is compared against
     * positions in this array, not against level ids.
     */
    private static short[] levelOrder = {3, 9, 12, 0, 6, 13, 4, 8, 14, 1, 5, 11, 2, 7, 10};
    /**
     * Position in levelOrder for fixed-order mode. saveProgress stores it as the last byte of the
     * "sgv" record.
     */
    private static int levelIndex = 0;
    private static int levelOrderLength = levelOrder.length;
    /**
     * The level the next race loads. In free choice it changes as soon as a key is pressed, while
     * selectedLevel, the level that is drawn, only catches up at the middle of the zoom animation
     * in run.
     */
    private static int currentLevel = levelOrder[0];
    private static int levelOrderPos = 0;
    private static int selectedLevel = levelOrder[0];
    /**
     * Length in frames of the shrink-and-grow animation after a level change on state 30. Key 1
     * cannot start a race until this many frames have passed since lastLevelChangeFrame.
     */
    private static int selectWaitFrames = 10;
    /**
     * Divisor applied to each outline point's offset from the center. It rises and then falls
     * during the level-change animation, so the outline shrinks toward its center and grows back.
     * It is 1 at rest.
     */
    private static int pathScale = 1;
    /**
     * Name-entry characters, filled in the constructor with codes 65 to 92. Menu ids 300 to 327
     * map to letters[id - 300]. The last two ids are deleteKey and endKey, which are drawn as
     * "del" and "end" instead of their characters.
     */
    private static char[] letters = new char[28];
    /**
     * 326 is 300 plus 26, the first strip entry after the 26 codes from 65 to 90.
     */
    private static int deleteKey = 326;
    /**
     * 327 is the last strip entry; choosing it stores the high score and leaves name entry.
     */
    private static int endKey = 327;
    /**
     * frameCounter at the last level change on state 30; the zoom animation and the start lock are
     * measured from it.
     */
    private static int lastLevelChangeFrame = 0;
    /**
     * Level object that runs the race. run gives it update and input whenever screenState is above
     * 50 and no menu is laid over the race, and paint draws it for every state of 100 and above.
     */
    Level board;
    /**
     * Screen currently drawn and handled. nextScreen is the target of a transition in progress and
     * is set to -1 when the transition ends; previousScreen is the screen left at the last
     * midpoint. States from 100 up show the race through board; states of 50 and below are drawn
     * by paint itself.
     */
    protected static int screenState = 50;
    private static int nextScreen = 50;
    private static int previousScreen = 50;
    /**
     * frameCounter at the last setScreen. Starting at -100 puts any early check of frameCounter -
     * transitionStart past the end of a transition.
     */
    private static int transitionStart = -100;
    /**
     * Transition length in frames. Screens switch at exactly half, frame 18, and the transition
     * ends once more than 36 frames have passed.
     */
    private static int transitionLength = 36;
    protected static boolean transitioning = false;
    /**
     * Title flag requested through setScreen and copied into titleMode at the midpoint. While
     * titleMode is true, drawMenuBar shows pendingMessage centered in the bar instead of the menu
     * items.
     */
    private static boolean nextTitleMode = false;
    private static boolean titleMode = false;
    /**
     * Set at the midpoint and cleared at the end of a transition. paint and drawMenuBar combine it
     * with fadeIn to choose what to draw and which color blends to apply.
     */
    private static boolean transitionSecondHalf = false;
    /**
     * Chosen per transition by setScreen. When true, the unselected bar items fade to the
     * background in the first half and stay hidden in the second. When false, they stay in text
     * color in the first half and fade back in during the second.
     */
    private static boolean fadeIn = false;
    private static int textColor = 0x413A2B;
    protected static int backgroundColor = 0x292418;
    protected static int panelColor = 0x1D1910;
    private static int barFillColor = 0x8F6E3B;
    /**
     * Text drawn in the bar while titleMode is set. nextMessage holds the text given to setScreen
     * until the midpoint copies it here.
     */
    private static String pendingMessage = "";
    private static String nextMessage = "";
    /**
     * Fifteen records of five ints each: x; y in fixed point with 8 fraction bits; brightness from
     * 0 to 10; vertical speed in 1/256 pixel per frame; and a brightness direction of +1 or -1.
     * They move and are drawn only on state 39.
     */
    private static int[] particles = new int[75];
    /**
     * Title images drawn on states 50, 41 and 43. They are released before a race loads and loaded
     * again by loadSplash when state 50 returns.
     */
    private static Image splashImage;
    private static Image logoImage;
    /**
     * Frame 0 tiles the 13-pixel strip at the foot of the content screens, and frame 1 tiles the
     * lower edge of the menu bar.
     */
    protected static Sprite groundTile;
    /**
     * Frames 0 and 1 point at a selected entry from the left and right. Frames 2 and 3 mark more
     * text above and below.
     */
    protected static Sprite selectorArrow;
    private static Sprite airshipPreview;
    private static Sprite levelIcon;
    protected static Sprite lockIcon;
    private static Sprite trophySprite;
    /**
     * Soft-key icon. Callers pick its frame: nextFrame, backFrame or 0.
     */
    protected static Sprite menuArrow;
    /**
     * Label for each menu item id, filled by loadMenuLabels; menuItems stores ids that index into
     * it.
     */
    private static String[] menuLabels = new String[17];
    /**
     * Ids of the items on the current bar, in display order. Ids of 300 and above are name-entry
     * letters.
     */
    private static int[] menuItems;
    /**
     * True while the bar holds the name-entry strip. drawMenuBar then draws letters, "del" and
     * "end" without selector arrows.
     */
    private static boolean textEntryMode = false;
    private static int menuSelected = 0;
    /**
     * x, y, width and height of the menu bar; the height is the large bold font plus 6. Its y
     * moves to mid-screen for the pause menu and for name entry, and the code paths that return to
     * state 50 set it back to 0.
     */
    protected static int[] panelRect;
    /**
     * Pixel width of each bar item, rounded down to an even number so that halving it for
     * centering is exact.
     */
    private static int[] menuItemWidths;
    private static int menuSpacing = 20;
    /**
     * Width of one full cycle of the strip: every item width plus one spacing per item.
     * drawMenuBar repeats the strip at minus and plus this width, so scrolling past either end
     * shows an unbroken loop.
     */
    private static int menuTotalWidth;
    /**
     * Current horizontal offset of the strip, eased toward menuTargetScroll each frame in run. The
     * selected item sits at screen center when menuScrollX equals the distance from the strip
     * start to that item's center.
     */
    private static int menuScrollX = 0;
    private static int menuTargetScroll = 0;
    /**
     * While true, the flyers slide toward x 0 in the first half of a transition. It is cleared at
     * the midpoint and set again when the transition ends.
     */
    private boolean flyersActive = true;
    /**
     * Twelve horizontal bands, each stored as x, top y, end x and band height. The constructor
     * stacks the bands with random heights and parks x off the left edge; run slides x in and out
     * during transitions.
     */
    private int[][] flyers = new int[12][4];
    /**
     * Side length, from 0 to tileSize, of the covering square in each 24-pixel cell of the screen.
     * run grows and shrinks these during a transition, and drawGrid paints them.
     */
    private int[][] tileGrid;
    private int tileSize = 24;
    /**
     * Ship type chosen on state 31, cycled from 0 to 2 with keys 3 and 4 and drawn as
     * airshipPreview's frame.
     */
    private static byte selectedAirship = 0;
    /**
     * Row ids for the panel screens 4, 34 and 40. The state 4 input block reads
     * optionIds[menuSelection] to decide which setting to change.
     */
    private int[] optionIds;
    /**
     * Position of the current language in languageIds and languageNames. The value stored under
     * "lang" is languageIds[languageIndex], and loadLanguage uses it as an index into
     * languageCodes.
     */
    protected static short languageIndex = 0;
    protected static String[] languageCodes = {"en", "fr", "de", "it", "es", "cz"};
    protected static String[] languageNames = new String[0];
    protected static int[] languageIds = new int[0];
    /**
     * When not null, showMenu adds item 16, and confirming its dialog on state 43 passes this
     * string to platformRequest.
     */
    protected static String storeUrl = null;
    /**
     * Target size of the highlight panel on the panel screens. panelSizeCurrent grows toward it by
     * a quarter of the gap each frame, so the panel opens from its center; callers reset
     * panelSizeCurrent to 0 before opening such a screen.
     */
    private int[] panelSize = {40, 40};
    private int[] panelSizeCurrent = {0, 0};
    /**
     * Distance from scrollY to scrollTarget after the last move. scrollY is the top of the
     * highlight panel in screen pixels, and scrollTarget is where it should settle.
     */
    private int scrollVelocity = 0;
    private int scrollY = 0;
    private int scrollTarget = 0;
    /**
     * Vertical gap between rows on the panel screens, set in the constructor so that three rows of
     * two bold lines fill the content area. Every row step in handleInput is menuGap plus two bold
     * font heights, the same amount the draw methods add to yOffset per row, so the highlight
     * lands on the row.
     */
    private int menuGap = 0;
    /**
     * Selected row on panel screens 4, 34 and 40.
     */
    private int menuSelection = 0;
    private static short bonusCounter = 0;
    /**
     * menuArrow frame numbers for the two soft-key icons; frame 0 is passed for the other icon.
     */
    protected static short nextFrame = 1;
    protected static short backFrame = 2;
    /**
     * Rectangle of the text prepared most recently by wrapText or by the scoreboard case.
     * handleInput limits scrollOffset against its height, and drawScrollArrows places the arrows
     * at its lower right corner.
     */
    private static int[] textPanelRect;
    /**
     * Area between the menu bar and the 13-pixel ground strip, inset by padding; most screens lay
     * out inside it.
     */
    private static int[] contentRect = new int[4];
    /**
     * Rectangle for modal messages, a quarter of the screen high and centered vertically.
     */
    private static int[] dialogRect = new int[4];
    /**
     * Centered rectangle five small bold lines tall minus 13 and padding, built in the
     * constructor.
     */
    protected static int[] levelRect = new int[4];
    /**
     * Total height in pixels of the current text. Scrolling stops at textHeight minus the visible
     * height, and the down arrow shows while text remains below.
     */
    private static int textHeight = 0;
    /**
     * Pixels the current text is scrolled up; handleInput moves it by 6 per frame while the scroll
     * keys are down.
     */
    private static int scrollOffset = 0;
    /**
     * Eight offsets read as arrowBobTable[(frameCounter >> 1) % 8], so every selector arrow moves
     * out by up to 2 pixels and back over a 16-frame cycle.
     */
    protected static byte[] arrowBobTable = {0, 0, 1, 1, 2, 1, 1, 0};
    /**
     * Start index of each wrapped line in the text last given to wrapText, with the text length as
     * the final entry. Line i runs from lineBreaks[i] to lineBreaks[i + 1], and 800 entries cap a
     * text at 799 lines.
     */
    private static int[] lineBreaks = new int[800];
    /**
     * Number of entries used in lineBreaks, which is one more than the number of lines.
     */
    private static int lineCount;
    private static int[] rotationResult = new int[2];
    /**
     * Name typed on state 38; the append step stops adding letters at 8 characters.
     */
    private static String enteredName = "";
    private static boolean nameSaved = false;
    /**
     * Set when reaching state 30 in fixed-order mode raises the stored "ul" value. The dialog then
     * shows message 63 without a next icon, and key 1 only closes it.
     */
    private boolean confirmPending = false;
    /**
     * True when selectedLevel sits past the stored "ul" position in levelOrder. The preview then
     * shows a lock instead of the outline and picture, and key 1 cannot start the race.
     */
    private static boolean levelLocked = false;
    /**
     * Sprites for inline image tags in wrapped text, indexed by the number in the tag's IMG
     * attribute.
     */
    protected static Sprite[] richTextIcons;
    /**
     * Progress of the saving bar while savingActive is set. saveProgress advances it between
     * writes and renders after each step.
     */
    private static int savingStep = 0;
    private static int savingSteps = 4;
    private static boolean savingActive = false;
    /**
     * Size of the clip window through which the level picture shows on state 30. run shrinks it
     * and opens it again during the level-change animation; the constructor starts it at the
     * picture's full size.
     */
    private int levelIconWidth = 0;
    private int levelIconHeight = 0;
    private static int padding = 6;
    /**
     * Position codes passed to drawSoftKeys.
     */
    protected static int leftAlign = 0;
    private static int centerAnchor = 1;
    protected static int rightAlign = 2;
    /**
     * Marquee offsets for up to ten scrolling strings per frame. run resets textScrollIndex to 0
     * on every pass, so the n-th drawScrollingText call that has to scroll in a frame reuses slot
     * n and keeps its own offset from frame to frame.
     */
    private static int[] textScrollOffsets = new int[10];
    protected static int textScrollIndex = 0;
    /**
     * Rotated outline points computed in run for drawPath, in level coordinates. Their length must
     * equal the point count of selectedLevel's outline, so every path that changes the previewed
     * level allocates new arrays of that size.
     */
    private static int[] pathX = new int[10];
    private static int[] pathY = new int[10];
    /**
     * When true, keys 4 and 3 on state 30 step through levelOrder. The fixed-order paths clear it
     * and free choice from state 31 sets it.
     */
    private static boolean freeTrackChoice = true;
    /**
     * Milliseconds after idleStartTime at which run ends the loop.
     */
    private static final int THREAD_IDLE_TIMEOUT = 3000;

    /**
     * Picks a random row (vertical false) or column (vertical true) for one streak. The remainder
     * of a random int by screenWidth lies between -(width-1) and width-1; Math.abs folds it to
     * 0..width-1, and dividing by 32 gives 0 to 7 on a 240-pixel screen. After drawBackground
     * multiplies by 32, the streak lies somewhere from 0 to 224.
     */
    private void randomizeEdge(int index, boolean vertical)
    {
        if (!vertical)
        {
            edgeRows[index] = 
                Math.abs(Aeronauts.random.nextInt() % Aeronauts.screenWidth) / 32;
        } 
        else 
        {
            edgeColumns[index] = 
                Math.abs(Aeronauts.random.nextInt() % Aeronauts.screenWidth) / 32;
        }
    }

    /**
     * Builds every layout rectangle from the screen size and font metrics, loads the first
     * sprites, fills the flyer bands and particles, builds the main menu and starts sound.
     * ResourceLoader.loadLayer(0) runs before the two getBlock calls that take sprites from it.
     */
    public GameCanvas2() 
    {
        int i; 

        for (i = 0; i < edgeColors.length; i++) 
        {
            edgeColors[i] = blendColor(0x645A45, 0x312918, i * 10);
        }

        // Each of the three indices gets both a row and a column, giving all six streaks a start
        // position.
        for (i = 0; i < edgeRows.length; i++) 
        {
            randomizeEdge(i, false);
            randomizeEdge(i, true);
        }

        // One cell per 24 pixels plus one extra each way, so cells cut off at the right and bottom
        // edges still get a square; a 240 by 320 screen gives 11 by 14 cells.
        tileGrid = new int[Aeronauts.screenWidth / tileSize + 1][Aeronauts.screenHeight / tileSize + 1];

        // Codes 65 to 92; the last two slots belong to the "del" and "end" entries.
        for (i = 0; i < letters.length; i++) 
        {
            letters[i] = (char)(i + 65);
        }

        ResourceLoader.loadGrids();
        loadSplash();
        ResourceLoader.loadLayer(0);
        airshipPreview = ResourceLoader.getBlock(ResourceLoader.blockAirshipPreview);
        levelIcon = ResourceLoader.getBlock(ResourceLoader.blockLevelIcon);
        loadMenuLabels();

        board = new Level(true);

        // The bar spans the full width at the top, and its height fits one line of the large bold
        // font plus 6 pixels.
        panelRect = new int[] {
            0, 0, Aeronauts.screenWidth, Aeronauts.largeBoldFont.getHeight() + 6
        };
        // Example for 240 by 320 with a 24-pixel bar: x 6, y 31, width 228, and height 320 - 24 -
        // 12 - 13 - 2 - 4 = 265. The 13 pixels are the ground strip that drawBackground paints.
        contentRect = new int[] {
            0 + padding, 
            panelRect[1] + panelRect[3] + padding + 1, 
            panelRect[2] - 2 * padding, 
            Aeronauts.screenHeight - panelRect[3] - 2 * padding - 13 - 2 - 4
        };
        // Example for a 320-pixel screen: scaleValue(320, 25) is 79, so the box is 79 high and
        // starts at 160 - 39 = 121, with x 9 and width screenWidth - 18.
        dialogRect = new int[] {
            0 + padding + (padding >> 1), 
            (Aeronauts.screenHeight >> 1) - (scaleValue(Aeronauts.screenHeight, 25) >> 1), 
            Aeronauts.screenWidth - 3 * padding, 
            scaleValue(Aeronauts.screenHeight, 25)
        };

        int dialogHeight = 
            5 * Aeronauts.boldSmallFont.getHeight() - 13 - padding;
        levelRect = new int[] {
            0 + padding + (padding >> 1), 
            (Aeronauts.screenHeight >> 1) - (dialogHeight >> 1), 
            Aeronauts.screenWidth - 3 * padding, 
            dialogHeight
        };

        // Splits the area below the bar into one band per flyer and adds 5 pixels per band when
        // integer division leaves a gap. Example: 320 high with a 24-pixel bar gives 296 / 12 =
        // 24; 12 * 24 + 24 = 312 is under 320, so cellHeight becomes 29.
        int cellHeight = (Aeronauts.screenHeight - panelRect[3]) / flyers.length;
        int totalCells = cellHeight * flyers.length + panelRect[3];

        if (totalCells < Aeronauts.screenHeight) 
        {
            cellHeight += 5;
        }

        int cellY = 0;

        // Each flyer starts between one and two screen widths plus 30 to the left of the screen,
        // records an end x of width + 30, and gets a band height from half a cell up to half a
        // cell plus twice a cell minus 1. The bands stack from y 0, so their total can run past
        // the screen bottom.
        for (i = 0; i < flyers.length; i++) 
        {
            flyers[i][0] = -Aeronauts.screenWidth - 
                Math.abs(Aeronauts.random.nextInt() % Aeronauts.screenWidth) - 30;
            flyers[i][1] = cellY;
            flyers[i][2] = Aeronauts.screenWidth + 30;
            flyers[i][3] = (cellHeight >> 1) + 
                Math.abs(Aeronauts.random.nextInt()) % (cellHeight << 1);
            cellY += flyers[i][3];
        }

        // The panel spans the content width minus two paddings and is two bold lines plus 7 pixels
        // high.
        panelSize[0] = contentRect[2] - (padding << 1);
        panelSize[1] = (Aeronauts.boldSmallFont.getHeight() << 1) + 7;
        optionIds = new int[] {0, 1, 2};
        // Space left after the paddings and three rows of two bold lines, shared among the gaps
        // between rows. Example: content height 265, padding 6, font 15: (265 - 12 - 90) / 2 = 81
        // pixels per gap.
        menuGap = 
            (contentRect[3] - 2 * padding - 
            optionIds.length * (Aeronauts.boldSmallFont.getHeight() << 1)) / 
            (optionIds.length - 1);
        // The highlight panel starts at the content top, on the first row.
        scrollY = contentRect[1];
        scrollTarget = contentRect[1];

        // The y value is the remainder by the content height shifted left by 8, in fixed point.
        // Brightness starts at 1 to 9, speed at 300 to 499 units of 1/256 pixel (about 1.2 to 1.9
        // pixels per frame), and the sign of one more random int sets the direction.
        for (i = 0; i < particles.length; i += 5) 
        {
            particles[i] = 
                Math.abs(Aeronauts.random.nextInt() % Aeronauts.screenWidth);
            particles[i + 1] = 
                Math.abs(Aeronauts.random.nextInt() % contentRect[3] << 8);
            particles[i + 2] = 1 + Math.abs(Aeronauts.random.nextInt() % 9);
            particles[i + 3] = 300 + Math.abs(Aeronauts.random.nextInt() % 200);
            particles[i + 4] = 1;

            if (Aeronauts.random.nextInt() < 0) 
            {
                particles[i + 4] = -1;
            }
        }

        versionText = 
            ResourceLoader.midlet.getAppProperty("MIDlet-Version");
        // Builds the main menu strip with item 0 selected, then records the picture's full size as
        // the initial clip window for state 30.
        showMenu(false, -1);
        levelIconWidth = levelIcon.width;
        levelIconHeight = levelIcon.height;
        SoundPlayer.play(0);
    }

    /**
     * Maps menu item ids to language strings. setMenu calls this on every rebuild, so labels
     * follow a language change. Ids 7, 9 and 15 get no entry and stay null; none of the menus
     * built in this class lists them.
     */
    private static void loadMenuLabels()
    {
        menuLabels[0] = 
            ResourceLoader.languageStrings[1];
        menuLabels[1] = 
            ResourceLoader.languageStrings[8];
        menuLabels[2] = 
            ResourceLoader.languageStrings[10];
        menuLabels[3] = 
            ResourceLoader.languageStrings[4];
        menuLabels[4] = 
            ResourceLoader.languageStrings[16];
        menuLabels[5] = 
            ResourceLoader.languageStrings[17];
        menuLabels[6] = 
            ResourceLoader.languageStrings[3];
        menuLabels[8] = 
            ResourceLoader.languageStrings[13];
        menuLabels[10] = 
            ResourceLoader.languageStrings[14];
        menuLabels[11] = 
            ResourceLoader.languageStrings[2];
        menuLabels[12] = 
            ResourceLoader.languageStrings[15];
        menuLabels[13] = 
            ResourceLoader.languageStrings[7];
        menuLabels[14] = 
            ResourceLoader.languageStrings[25];
        menuLabels[16] = 
            ResourceLoader.languageStrings[89];
    }

    /**
     * targetItem is a position in the list, not an item id: showMenu(false, 1) selects position 1,
     * which holds id 11. keepSelection keeps the current position, as the language switch does.
     */
    protected static void showMenu(boolean keepSelection, int targetItem) 
    {
        if (storeUrl != null) 
        {
            setMenu(
                new int[] {0, 11, 2, 13, 1, 3, 16, 6}, 
                false, keepSelection, targetItem
            );
        } 
        else 
        {
            setMenu(
                new int[] {0, 11, 2, 13, 1, 3, 6}, 
                false, keepSelection, targetItem
            );
        }
    }

    /**
     * Writes the progress in three stages and calls render after each, while savingActive makes
     * paint draw the saving bar at savingStep out of savingSteps. The score goes under "sgac" and
     * the flag "sg" is set to 1; the code that offers to continue treats "sg" equal to -1 as
     * nothing to continue.
     */
    private static void saveProgress() 
    {
        savingActive = true;
        savingStep = 0;
        Aeronauts.canvas.render();
        SettingsStore.putInt("sgac", Level.player.score);
        SettingsStore.saveKey("sgac");
        savingStep++;
        Aeronauts.canvas.render();
        SettingsStore.putInt("sg", 1);
        SettingsStore.saveKey("sg");
        savingStep++;
        Aeronauts.canvas.render();

        // Nine bytes: the player's type and rank, then type and rank for each computer ship in
        // array order, then levelIndex. That fills exactly when there are three computer ships: 2
        // + 3 * 2 + 1.
        byte[] data = new byte[9];
        int index = 0;
        data[index++] = 
            (byte)Level.player.type;
        data[index++] = 
            (byte)Level.player.rank;

        for (int i = 0; i < Level.ships.length; i++) 
        {
            if (Level.ships[i].isComputer) 
            {
                data[index++] = (byte)Level.ships[i].type;
                data[index++] = (byte)Level.ships[i].rank;
            }
        }

        data[index] = (byte)levelIndex;
        SettingsStore.putBytes("sgv", data);
        SettingsStore.saveKey("sgv");
        savingStep++;
        Aeronauts.canvas.render();
        savingActive = false;
    }

    /**
     * Reads "sgv" in exactly the order saveProgress wrote it. The ships array must therefore hold
     * the same computer ships in the same order as at saving time, or types and ranks land on the
     * wrong ships. The score comes from "sgac".
     */
    private static void loadProgress() 
    {
        Level.player.score = SettingsStore.getInt("sgac");
        byte[] data = SettingsStore.getBytes("sgv");
        int index = 0;
        Level.player.type = data[index++];
        Level.player.rank = data[index++];

        for (int i = 0; i < Level.ships.length; i++) 
        {
            if (Level.ships[i].isComputer) 
            {
                Level.ships[i].type = data[index++];
                Level.ships[i].rank = data[index++];
            }
        }

        levelIndex = data[index];
    }

    /**
     * Draws the bar in one of two forms. In title mode it shows one centered message. Otherwise it
     * shows the horizontally scrolling item strip, with the selected item marked by bobbing arrows
     * and the other items faded according to the transition phase.
     */
    private static void drawMenuBar(Graphics g)
    {
        // titleY centers one bold line inside the bar's current rectangle, which moves with
        // panelRect[1].
        int titleY = 
            panelRect[1] + (panelRect[3] >> 1) - (Aeronauts.boldSmallFont.getHeight() >> 1);
        g.setColor(backgroundColor);
        g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
        // Frame 1 of the ground tile is laid along the bar's lower edge across the full width.
        groundTile.frame = 1;

        for (int x = 0; x < Aeronauts.screenWidth; x += groundTile.width) 
        {
            groundTile.setPosition(x, panelRect[1] + panelRect[3] - groundTile.height);
            groundTile.paint(g);
        }

        g.setFont(Aeronauts.boldSmallFont);
        int currentX = Aeronauts.screenWidth >> 1;

        if (titleMode) 
        {
            g.setColor(0xEBDEB2);

            // The title fades in from the background over the second half. Example: 9 frames into
            // that half, inverseScale(18, 9) is 50, so the color sits halfway between background
            // and light.
            if (transitioning && transitionSecondHalf) 
            {
                g.setColor(
                    blendColor(
                        backgroundColor, 
                        0xEBDEB2, 
                        inverseScale(
                            transitionLength >> 1, 
                            frameCounter - transitionStart - (transitionLength >> 1)
                        )
                    )
                );
            }

            if (transitioning && !transitionSecondHalf) 
            {
                g.setColor(
                    blendColor(
                        0xEBDEB2, 
                        backgroundColor, 
                        inverseScale(transitionLength >> 1, frameCounter - transitionStart)
                    )
                );
            }

            // A message box on screen forces the title into the plain text color, overriding both
            // fades.
            if (dialogOpen) 
            {
                g.setColor(textColor);
            }

            g.setFont(Aeronauts.boldSmallFont);
            drawCenteredText(g, pendingMessage, titleY, Aeronauts.screenWidth);
        } 
        else 
        {
            // Declared once for the whole loop, so once any item clears it, the arrows stay off
            // for the rest of this call.
            boolean shouldDrawHighlight = true;

            for (int i = 0; i < menuItems.length; i++) 
            {
                g.setColor(textColor);

                if (i == menuSelected) 
                {
                    g.setColor(0xEBDEB2);

                    if (transitioning) 
                    {
                        // In the second half after leaving a state above 5 with fadeIn false, the
                        // selected label fades back in. When the next screen is in title mode, it
                        // fades out during the first half.
                        if (!fadeIn && transitionSecondHalf && previousScreen > 5) 
                        {
                            g.setColor(
                                blendColor(
                                    backgroundColor, 
                                    0xEBDEB2, 
                                    inverseScale(
                                        transitionLength >> 1, 
                                        frameCounter - transitionStart - (transitionLength >> 1)
                                    )
                                )
                            );
                        }

                        if ((fadeIn && !transitionSecondHalf || !fadeIn && !transitionSecondHalf) && 
                            nextTitleMode) 
                        {
                            g.setColor(
                                blendColor(
                                    0xEBDEB2, 
                                    backgroundColor, 
                                    inverseScale(
                                        transitionLength >> 1, 
                                        frameCounter - transitionStart
                                    )
                                )
                            );
                        }

                        shouldDrawHighlight = false;
                    }
                } 
                else 
                {
                    g.setColor(textColor);

                    // On states other than 50 and 38, with no menu over a race, unselected items
                    // take the background color. The label drawing below skips that color, so only
                    // the selected label remains.
                    if (screenState != 50 && !inGame && screenState != 38) 
                    {
                        g.setColor(backgroundColor);
                        shouldDrawHighlight = false;
                    }

                    if (transitioning) 
                    {
                        if (fadeIn && !transitionSecondHalf) 
                        {
                            g.setColor(
                                blendColor(
                                    textColor, 
                                    backgroundColor, 
                                    inverseScale(
                                        transitionLength >> 1, 
                                        frameCounter - transitionStart
                                    )
                                )
                            );
                            shouldDrawHighlight = false;
                        }

                        if (fadeIn && transitionSecondHalf) 
                        {
                            g.setColor(backgroundColor);
                            shouldDrawHighlight = false;
                        }

                        if (!fadeIn && transitionSecondHalf) 
                        {
                            g.setColor(
                                blendColor(
                                    backgroundColor, 
                                    textColor, 
                                    inverseScale(
                                        transitionLength >> 1, 
                                        frameCounter - transitionStart - 
                                        (transitionLength >> 1)
                                    )
                                )
                            );
                            shouldDrawHighlight = false;
                        }
                    }
                }

                // The normal strip draws each label three times, at the strip position and one
                // menuTotalWidth to either side, so the loop shows no seam whichever way
                // menuScrollX has wrapped.
                if (!textEntryMode) 
                {
                    if (i == menuSelected && shouldDrawHighlight) 
                    {
                        selectorArrow.frame = 0;
                        // The left arrow sits 2 pixels plus the bob offset left of the label, and
                        // the right arrow the same distance past the label's width. Both are
                        // centered on the text line.
                        selectorArrow.setPosition(
                            currentX - menuScrollX - selectorArrow.width - 
                            arrowBobTable[
                                (frameCounter >> 1) % arrowBobTable.length
                            ] - 2, 
                            titleY + (g.getFont().getHeight() >> 1) - 
                            (selectorArrow.height >> 1)
                        );
                        selectorArrow.paint(g);
                        selectorArrow.frame = 1;
                        selectorArrow.setPosition(
                            currentX - menuScrollX + menuItemWidths[i] + 
                            arrowBobTable[
                                (frameCounter >> 1) % arrowBobTable.length
                            ] + 2, 
                            titleY + (g.getFont().getHeight() >> 1) - 
                            (selectorArrow.height >> 1)
                        );
                        selectorArrow.paint(g);
                    }

                    // Labels in the background color would not show, so they are not drawn at all.
                    if (g.getColor() != backgroundColor) 
                    {
                        g.drawString(
                            menuLabels[menuItems[i]], currentX - menuScrollX, titleY, 0
                        );
                        g.drawString(
                            menuLabels[menuItems[i]], 
                            currentX - menuTotalWidth - menuScrollX, 
                            titleY, 
                            0
                        );
                        g.drawString(
                            menuLabels[menuItems[i]], 
                            currentX + menuTotalWidth - menuScrollX, 
                            titleY, 
                            0
                        );
                    }
                } 
                else 
                {
                    // Name-entry letters are drawn in the same three copies, but only copies
                    // within 100 pixels of the screen, which limits the calls for a 28-entry
                    // strip.
                    for (int offset = 0; offset < 3; offset++) 
                    {
                        int offsetX = 0;

                        switch (offset) 
                        {
                            case 1: 
                            {
                                offsetX = -menuTotalWidth;
                                break;
                            }

                            case 2: 
                            {
                                offsetX = menuTotalWidth;
                                break;
                            }
                        }

                        if (currentX - menuScrollX + offsetX > -100 && 
                            currentX - menuScrollX + offsetX < Aeronauts.screenWidth + 100) 
                        {
                            if (menuItems[i] == deleteKey) 
                            {
                                g.drawString(
                                    "del", currentX - menuScrollX + offsetX, titleY, 0
                                );
                            }
                            else if (menuItems[i] == endKey) 
                            {
                                g.drawString(
                                    "end", currentX - menuScrollX + offsetX, titleY, 0
                                );
                            }
							else
							{
								g.drawString(
									"" + letters[menuItems[i] - 300], 
									currentX - menuScrollX + offsetX, 
									titleY, 
									0
								);
							}
                        }
                    }
                }

                // The next item starts one width plus one spacing further right. All x values are
                // strip coordinates shifted by menuScrollX.
                currentX = 
                    currentX + menuItemWidths[i] + menuSpacing;
            }
        }
    }

    /**
     * Moves each RGB channel from color1 (factor 0) toward color2 (factor 100) in fixed point with
     * 8 fraction bits, dividing the difference by 100 before multiplying. Example: reds 0x64 (100)
     * and 0x31 (49) at 50 give (-51 << 8) / 100 = -130, times 50 is -6500, and (25600 - 6500) >> 8
     * = 74. Results are clamped to 0..255, which matters for factors outside 0..100.
     */
    public static int blendColor(int color1, int color2, int factor) 
    {
        int r1Orig = colorChannel(color1, 0);
        int g1Orig = colorChannel(color1, 1);
        int b1Orig = colorChannel(color1, 2);
        int r2Orig = colorChannel(color2, 0);
        int g2Orig = colorChannel(color2, 1);
        int b2Orig = colorChannel(color2, 2);
        int rDiff = (r2Orig - r1Orig << 8) / 100 * factor;
        int gDiff = (g2Orig - g1Orig << 8) / 100 * factor;
        int bDiff = (b2Orig - b1Orig << 8) / 100 * factor;
        int r = (r1Orig << 8) + rDiff >> 8;
        int g = (g1Orig << 8) + gDiff >> 8;
        int b = (b1Orig << 8) + bDiff >> 8;

        if (r > 0xff) 
        {
            r = 0xff;
        }

        if (g > 0xff) 
        {
            g = 0xff;
        }

        if (b > 0xff) 
        {
            b = 0xff;
        }

        if (r < 0) 
        {
            r = 0;
        }

        if (g < 0) 
        {
            g = 0;
        }

        if (b < 0) 
        {
            b = 0;
        }

        return (r << 16) + (g << 8) + b;
    }

    /**
     * Screen 39: drifting dots over the background, a trophy sprite in the upper third of the
     * content area, and two text lines near its foot.
     */
    private void drawParticleScreen(Graphics g) 
    {
        int trophyCenterY = contentRect[1] + contentRect[3] / 3;
        drawBackground(g);

        // Each record is drawn three times, with x shifted by 0, 150 and 137 and y by 0, 80 and
        // 187 pixels, so fifteen records give 45 dots. Each copy sways sideways by the sine table
        // at a different rate and amplitude.
        for (int i = 0; i < particles.length; i += 5) 
        {
            g.setColor(
                blendColor(
                    0x312918, 
                    0xFFF330, 
                    particles[i + 2] * 10
                )
            );
            // The fixed-point y is shifted back to pixels and wrapped inside the content height,
            // so dots that pass the bottom reappear at the top.
            int particleY = 
                contentRect[1] + (particles[i + 1] >> 8) % contentRect[3];
            // The sine index mixes the dot's y with its speed so dots sway out of step; dividing
            // the table value by 24 limits the sway.
            g.fillRect(
                particles[i] % Aeronauts.screenWidth + 
                ResourceLoader.sineTable[
                    (particleY + particles[i + 3] << 1) % 
                    ResourceLoader.sineTable.length
                ] / 24, 
                particleY, 
                2, 
                2
            );
            g.setColor(
                blendColor(
                    0x312918, 
                    0xFFF330, 
                    particles[i + 2] * 10
                )
            );
            particleY = 
                contentRect[1] + 
                ((particles[i + 1] >> 8) + 80) % contentRect[3];
            g.fillRect(
                (particles[i] + 150) % Aeronauts.screenWidth + 
                ResourceLoader.sineTable[
                    (particleY + particles[i + 3] << 2) % 
                    ResourceLoader.sineTable.length
                ] / 18, 
                particleY, 
                2, 
                2
            );
            g.setColor(
                blendColor(
                    0x312918, 
                    0xFFF330, 
                    particles[i + 2] * 10
                )
            );
            particleY = 
                contentRect[1] + ((particles[i + 1] >> 8) + 187) % 
                contentRect[3];
            g.fillRect(
                (particles[i] + 137) % Aeronauts.screenWidth + 
                ResourceLoader.sineTable[
                    (particleY + particles[i + 3]) * 5 % 
                    ResourceLoader.sineTable.length
                ] / 16, 
                particleY, 
                2, 
                2
            );
        }

        trophySprite.frame = 0;
        // Subtracting the rounded-up half height from trophyCenterY centers the sprite vertically
        // on that line.
        trophySprite.setPosition(
            (Aeronauts.screenWidth >> 1) - (trophySprite.width >> 1), 
            trophyCenterY - 
            (trophySprite.height - trophySprite.height / 2)
        );
        trophySprite.paint(g);
        g.setColor(0xffffff);
        g.setFont(Aeronauts.boldSmallFont);
        drawCenteredText(
            g, 
            ResourceLoader.languageStrings[21], 
            contentRect[1] + contentRect[3] - 
            3 * g.getFont().getHeight(), 
            contentRect[2]
        );
        drawCenteredText(
            g, 
            ResourceLoader.languageStrings[23], 
            contentRect[1] + contentRect[3] - 
            2 * g.getFont().getHeight(), 
            contentRect[2]
        );
        drawSoftKeys(g, backFrame, leftAlign);
    }

    /**
     * Screen 5: one row per stored score, two lines apart, clipped to the content area and shifted
     * up by scrollOffset. The rank is right-aligned in a fixed column, the name follows, and the
     * score is right-aligned against the content edge.
     */
    private void drawScoreboard(Graphics g)
    {
        drawBackground(g);
        g.setColor(0xffffff);
        // Width of "10. ", used as the rank column so that one- and two-digit ranks end at the
        // same x.
        int rankWidth = 
            Aeronauts.boldSmallFont.stringWidth("10. ");
        // Half of what remains after the rank column and 10 pixels, used as the maximum width for
        // both name and score; longer strings scroll as marquees.
        int maxTextWidth = 
            contentRect[2] - rankWidth - 10 >> 1;

        for (int i = 0; i < GameLoop.scores.length; i++) 
        {
            // The clip is set again on every row because drawScrollingText sets its own clip and
            // restores the one it found.
            g.setClip(
                contentRect[0], contentRect[1], contentRect[2], contentRect[3]
            );
            g.setFont(Aeronauts.boldSmallFont);
            int rowY = 
                contentRect[1] + ((i << 1) * Aeronauts.boldSmallFont.getHeight()) - 
                scrollOffset;
            g.drawString(
                (i + 1) + ". ", 
                contentRect[0] + rankWidth - 
                Aeronauts.boldSmallFont.stringWidth((i + 1) + ". "), 
                rowY, 
                0
            );
            drawScrollingText(
                g, 
                GameLoop.playerNames[i], 
                contentRect[0] + rankWidth + 3, 
                rowY, 
                maxTextWidth
            );
            g.setFont(Aeronauts.smallFont);
            drawScrollingText(
                g, 
                "" + GameLoop.scores[i], 
                contentRect[0] + contentRect[2] - 
                Aeronauts.smallFont.stringWidth("" + GameLoop.scores[i]), 
                rowY, 
                maxTextWidth
            );
        }

        g.setClip(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
        // Scroll arrows follow textPanelRect, which the scoreboard menu case points at contentRect
        // with a height of ten rows.
        drawScrollArrows(
            g, 
            textPanelRect[0] + textPanelRect[2] - 
            selectorArrow.width - 5, 
            textPanelRect[1] + textPanelRect[3]
        );
        drawSoftKeys(g, 0, rightAlign);
    }

    /**
     * Screen 40: an animated highlight panel and two rows of text. The panel is centered on
     * scrollY plus half the panel height and drawn at panelSizeCurrent, so it grows from its
     * center while run eases it toward the selected row.
     */
    private void drawChampionshipScreen(Graphics g) 
    {
        drawBackground(g);
        int yOffset = Aeronauts.boldSmallFont.getHeight() >> 1;
        g.setColor(panelColor);
        fillRoundRect(
            g, 
            (Aeronauts.screenWidth >> 1) - (panelSizeCurrent[0] >> 1), 
            scrollY + (panelSize[1] >> 1) - (panelSizeCurrent[1] >> 1), 
            panelSizeCurrent[0], 
            panelSizeCurrent[1]
        );
        g.setColor(0xEBDEB2);
        drawRoundRect(
            g, 
            (Aeronauts.screenWidth >> 1) - (panelSizeCurrent[0] >> 1), 
            scrollY + (panelSize[1] >> 1) - (panelSizeCurrent[1] >> 1), 
            panelSizeCurrent[0], 
            panelSizeCurrent[1]
        );

        // Only ids 0 and 1 draw here; id 2 matches no case and adds nothing. State 40 input allows
        // selections 0 and 1 only.
        for (int i = 0; i < optionIds.length; i++) 
        {
            switch (optionIds[i]) 
            {
                case 0: 
                {
                    g.setFont(Aeronauts.boldSmallFont);
                    drawCenteredText(
                        g, 
                        ResourceLoader.languageStrings[31], 
                        contentRect[1] + yOffset + padding, 
                        panelSize[0] - 6
                    );
                    // yOffset advances by two bold lines plus menuGap per row, matching the scroll
                    // step in handleInput.
                    yOffset += Aeronauts.boldSmallFont.getHeight();
                    g.setFont(Aeronauts.smallFont);
                    yOffset += Aeronauts.boldSmallFont.getHeight() + menuGap;
                    break;
                }

                case 1: 
                {
                    g.setFont(Aeronauts.boldSmallFont);
                    drawCenteredText(
                        g, 
                        ResourceLoader.languageStrings[32], 
                        contentRect[1] + yOffset + padding, 
                        panelSize[0] - 6
                    );
                    yOffset += Aeronauts.boldSmallFont.getHeight();
                    g.setFont(Aeronauts.smallFont);
                    yOffset += Aeronauts.boldSmallFont.getHeight() + menuGap;
                    break;
                }
            }
        }

        // With the dialog open, the message replaces the soft keys, and the method returns before
        // drawing them.
        if (dialogOpen) 
        {
            drawMessage(g, ResourceLoader.languageStrings[80], true, true);
            return;
        }

        drawSoftKeys(g, backFrame, leftAlign);
        drawSoftKeys(g, 0, rightAlign);
    }

    /**
     * Screen 34: three rows laid out like the panel on state 40; handleInput turns the selected
     * row into Airship.difficulty.
     */
    private void drawDifficultyScreen(Graphics g) 
    {
        drawBackground(g);
        int yOffset = Aeronauts.boldSmallFont.getHeight() >> 1;
        g.setColor(panelColor);
        fillRoundRect(
            g, 
            (Aeronauts.screenWidth >> 1) - (panelSizeCurrent[0] >> 1), 
            scrollY + (panelSize[1] >> 1) - (panelSizeCurrent[1] >> 1), 
            panelSizeCurrent[0], 
            panelSizeCurrent[1]
        );
        g.setColor(0xEBDEB2);
        drawRoundRect(
            g, 
            (Aeronauts.screenWidth >> 1) - (panelSizeCurrent[0] >> 1), 
            scrollY + (panelSize[1] >> 1) - (panelSizeCurrent[1] >> 1), 
            panelSizeCurrent[0], 
            panelSizeCurrent[1]
        );

        for (int i = 0; i < optionIds.length; i++) 
        {
            switch (optionIds[i]) 
            {
                case 0: 
                {
                    g.setFont(Aeronauts.boldSmallFont);
                    drawCenteredText(
                        g, 
                        ResourceLoader.languageStrings[52], 
                        contentRect[1] + yOffset + padding, 
                        panelSize[0] - 6
                    );
                    yOffset += Aeronauts.boldSmallFont.getHeight();
                    g.setFont(Aeronauts.smallFont);
                    yOffset += Aeronauts.boldSmallFont.getHeight() + menuGap;
                    break;
                }

                case 1: 
                {
                    g.setFont(Aeronauts.boldSmallFont);
                    drawCenteredText(
                        g, 
                        ResourceLoader.languageStrings[53], 
                        contentRect[1] + yOffset + padding, 
                        panelSize[0] - 6
                    );
                    yOffset += Aeronauts.boldSmallFont.getHeight();
                    g.setFont(Aeronauts.smallFont);
                    yOffset += Aeronauts.boldSmallFont.getHeight() + menuGap;
                    break;
                }

                case 2: 
                {
                    g.setFont(Aeronauts.boldSmallFont);
                    drawCenteredText(
                        g, 
                        ResourceLoader.languageStrings[54], 
                        contentRect[1] + yOffset + padding, 
                        panelSize[0] - 6
                    );
                    yOffset += Aeronauts.boldSmallFont.getHeight();
                    g.setFont(Aeronauts.smallFont);
                    yOffset += Aeronauts.boldSmallFont.getHeight() + menuGap;
                    break;
                }
            }
        }

        drawSoftKeys(g, backFrame, leftAlign);
        drawSoftKeys(g, 0, rightAlign);
    }

    /**
     * Screen 33: up to three stacked boxes, one per finishing place. Each box shows the ship, a
     * place label, a bonus of (4 - rank) * 400, and the kills times Level.killBonus. The player's
     * box is highlighted and its text blinks.
     */
    private void drawRaceResults(Graphics g)
    {
        drawBackground(g);
        int boxHeight = contentRect[3] / 3;
        int startY = contentRect[1] + (boxHeight >> 1) + 2;

        // i is the finishing place minus one, matched against each ship's sequencenumber, so boxes
        // appear in finishing order whatever the array order.
        for (int i = 0; i < 4; i++) 
        {
            for (int j = 0; j < Level.ships.length; j++) 
            {
                if (i + 1 == Level.ships[j].sequencenumber) 
                {
                    // Only three places are shown; finding the ship in fourth place returns from
                    // the method at once.
                    if (i >= 3) 
                    {
                        return;
                    }

                    if (Level.ships[j] == Level.player) 
                    {
                        g.setColor(panelColor);
                        fillRoundRect(
                            g, 
                            contentRect[0], 
                            contentRect[1] + i * boxHeight, 
                            contentRect[2], 
                            boxHeight
                        );
                        g.setColor(0xEBDEB2);
                        drawRoundRect(
                            g, 
                            contentRect[0], 
                            contentRect[1] + i * boxHeight, 
                            contentRect[2], 
                            boxHeight
                        );
                    }

                    String scoreText = 
                        "" + (Level.ships[j].kills * Level.killBonus);
                    // Example: rank 1 gives (4 - 1) * 400 = 1200, and rank 3 gives 400.
                    String bonusText = 
                        "" + ((4 - Level.ships[j].rank) * 400);
                    String killsLabel = 
                        ResourceLoader.languageStrings[86] + " " + 
                        ResourceLoader.languageStrings[49];
                    String rankLabel = "";

                    switch (i) 
                    {
                        case 0: 
                        {
                            rankLabel = ResourceLoader.languageStrings[46];
                            break;
                        }

                        case 1: 
                        {
                            rankLabel = ResourceLoader.languageStrings[47];
                            break;
                        }

                        case 2: 
                        {
                            rankLabel = ResourceLoader.languageStrings[48];
                            break;
                        }
                    }

                    // Computer ships always show their text. The player's text is visible when
                    // frameCounter % 8 is 0 to 3 and drawn in the panel color otherwise, so it
                    // blinks every 4 frames.
                    if ((Level.ships[j] == Level.player && frameCounter % 8 <= 3) || 
                        Level.ships[j].isComputer) 
                    {
                        g.setColor(0xffffff);
                        g.setFont(Aeronauts.boldSmallFont);
                        // The text starts 10 pixels before the right edge of the ship sprite. Its
                        // width is what remains after the number at the right edge, so long labels
                        // scroll instead of overlapping it.
                        drawScrollingText(
                            g, 
                            rankLabel, 
                            contentRect[0] + Airship.sprites[Level.ships[j].type].width - 10, 
                            startY + i * boxHeight - Aeronauts.boldSmallFont.getHeight(), 
                            contentRect[2] - Aeronauts.boldSmallFont.stringWidth(bonusText) - 
                            10 - (Airship.sprites[Level.ships[j].type].width - 10)
                        );
                        g.drawString(
                            bonusText, 
                            contentRect[0] + contentRect[2] - Aeronauts.boldSmallFont.stringWidth(bonusText) - padding, 
                            startY + i * boxHeight - Aeronauts.boldSmallFont.getHeight(), 
                            0
                        );
                        drawScrollingText(
                            g, 
                            killsLabel, 
                            contentRect[0] + Airship.sprites[Level.ships[j].type].width - 10, 
                            startY + i * boxHeight, 
                            contentRect[2] - Aeronauts.boldSmallFont.stringWidth(scoreText) - 
                            10 - (Airship.sprites[Level.ships[j].type].width - 10)
                        );
                        g.drawString(
                            scoreText, 
                            contentRect[0] + contentRect[2] - Aeronauts.boldSmallFont.stringWidth(scoreText) - padding, 
                            startY + i * boxHeight, 
                            0
                        );
                    } 
                    else 
                    {
                        g.setColor(panelColor);
                        drawScrollingText(
                            g, 
                            rankLabel, 
                            contentRect[0] + Airship.sprites[Level.ships[j].type].width - 10, 
                            startY + i * boxHeight - Aeronauts.boldSmallFont.getHeight(), 
                            contentRect[2] - Aeronauts.boldSmallFont.stringWidth(bonusText) - 
                            10 - (Airship.sprites[Level.ships[j].type].width - 10)
                        );
                        drawScrollingText(
                            g, 
                            killsLabel, 
                            contentRect[0] + Airship.sprites[Level.ships[j].type].width - 10, 
                            startY + i * boxHeight, 
                            contentRect[2] - Aeronauts.boldSmallFont.stringWidth(scoreText) - 
                            10 - (Airship.sprites[Level.ships[j].type].width - 10)
                        );
                    }

                    // Other ships are drawn in heading frame 6, while the player's ship cycles
                    // through all its frames with frameCounter.
                    Level.ships[j].headingFrame = 6;

                    if (Level.player == Level.ships[j]) 
                    {
                        Level.ships[j].headingFrame = 
                            frameCounter % Airship.sprites[Level.ships[j].type].frameCount;
                    }

                    Level.ships[j].drawAt(
                        g, contentRect[0] + 10, startY + i * boxHeight
                    );
                }
            }
        }

        if (dialogOpen) 
        {
            drawMessage(g, ResourceLoader.languageStrings[34], true, true);
            return;
        }

        drawSoftKeys(g, backFrame, leftAlign);
    }

    /**
     * Draws the up arrow (frame 2) when text is scrolled down, and the down arrow (frame 3) while
     * scrollOffset plus the visible height is less than textHeight. The two bob in opposite
     * directions. textPanelRect must already be set by wrapText or the scoreboard case.
     */
    private static void drawScrollArrows(Graphics g, int x, int y) 
    {
        y += 4;
        selectorArrow.frame = 0;

        if (scrollOffset > 0) 
        {
            selectorArrow.frame = 2;
            selectorArrow.setPosition(
                x - 6, 
                y - 
                arrowBobTable[
                    (frameCounter >> 1) % arrowBobTable.length
                ]
            );
            selectorArrow.paint(g);
        }

        if (scrollOffset + textPanelRect[3] < textHeight) 
        {
            selectorArrow.frame = 3;
            selectorArrow.setPosition(
                x - 3 + selectorArrow.width + 2, 
                y + arrowBobTable[(frameCounter >> 1) % arrowBobTable.length]
            );
            selectorArrow.paint(g);
        }
    }

    /**
     * Marks selectedLevel locked when its position in levelOrder is past the stored "ul" value.
     * Example: with "ul" equal to 2, positions 0 to 2 (levels 3, 9 and 12) are open, and level 0
     * at position 3 is locked.
     */
    private static void updateLevelLocked() 
    {
        levelLocked = false;

        for (int i = 0; i < levelOrder.length; i++) 
        {
            if (levelOrder[i] == selectedLevel && 
                i > SettingsStore.getInt("ul")) 
            {
                levelLocked = true;
            }
        }
    }

    /**
     * Screen 4: the option panel with up to three rows. Sound shows one of two strings depending
     * on "sound". Vibration is drawn only when vibraEnabled but always keeps its space. Language
     * shows only when no race is running and then takes no space. Arrows bracket the selected
     * row's status text.
     */
    private void drawOptionsScreen(Graphics g)
    {
        drawBackground(g);
        int yOffset = 0;
        g.setColor(panelColor);
        fillRoundRect(
            g, 
            (Aeronauts.screenWidth >> 1) - (panelSizeCurrent[0] >> 1), 
            scrollY + (panelSize[1] >> 1) - (panelSizeCurrent[1] >> 1), 
            panelSizeCurrent[0], 
            panelSizeCurrent[1]
        );
        g.setColor(0xEBDEB2);
        drawRoundRect(
            g, 
            (Aeronauts.screenWidth >> 1) - (panelSizeCurrent[0] >> 1), 
            scrollY + (panelSize[1] >> 1) - (panelSizeCurrent[1] >> 1), 
            panelSizeCurrent[0], 
            panelSizeCurrent[1]
        );
        String languageName = languageNames[languageIndex];

        for (int i = 0; i < optionIds.length; i++) 
        {
            // The default status string is kept unless a setting equals 1; for the language row,
            // statusText becomes the language name so the arrows fit around it.
            String statusText = ResourceLoader.languageStrings[39];

            switch (optionIds[i]) 
            {
                case 0: 
                {
                    g.setFont(Aeronauts.boldSmallFont);
                    drawCenteredText(
                        g, 
                        ResourceLoader.languageStrings[35], 
                        contentRect[1] + yOffset + padding, 
                        panelSize[0]
                    );
                    yOffset += Aeronauts.boldSmallFont.getHeight();
                    g.setFont(Aeronauts.smallFont);

                    if (SettingsStore.getInt("sound") == 1) 
                    {
                        statusText = ResourceLoader.languageStrings[38];
                    }

                    drawCenteredText(
                        g, 
                        statusText, 
                        contentRect[1] + yOffset + padding, 
                        panelSize[0]
                    );
                    yOffset += Aeronauts.boldSmallFont.getHeight() + menuGap;
                    break;
                }

                case 1: 
                {
                    if (vibraEnabled) 
                    {
                        g.setFont(Aeronauts.boldSmallFont);
                        drawCenteredText(
                            g, 
                            ResourceLoader.languageStrings[36], 
                            contentRect[1] + yOffset + padding, 
                            panelSize[0]
                        );
                    }

                    // The row height is added whether or not the vibration row is drawn, keeping
                    // the third row at the position the scroll steps expect.
                    yOffset += Aeronauts.boldSmallFont.getHeight();

                    if (vibraEnabled) 
                    {
                        g.setFont(Aeronauts.smallFont);

                        if (SettingsStore.getInt("vibra") == 1) 
                        {
                            statusText = ResourceLoader.languageStrings[38];
                        }

                        drawCenteredText(
                            g, 
                            statusText, 
                            contentRect[1] + yOffset + padding, 
                            panelSize[0]
                        );
                    }

                    yOffset += Aeronauts.boldSmallFont.getHeight() + menuGap;
                    break;
                }

                case 2: 
                {
                    if (!Level.gameRunning) 
                    {
                        g.setFont(Aeronauts.boldSmallFont);
                        drawCenteredText(
                            g, 
                            ResourceLoader.languageStrings[37], 
                            contentRect[1] + yOffset + padding, 
                            panelSize[0]
                        );
                        yOffset += Aeronauts.boldSmallFont.getHeight();
                        g.setFont(Aeronauts.smallFont);
                        drawCenteredText(
                            g, 
                            languageName, 
                            contentRect[1] + yOffset + padding, 
                            panelSize[0] - 40
                        );
                        yOffset += Aeronauts.boldSmallFont.getHeight() + menuGap;
                        statusText = languageName;
                    }

                    break;
                }
            }

            // Arrows appear only once the panel has settled within 5 pixels of its target, so they
            // are not drawn while it slides.
            if (i == menuSelection && 
                Math.abs(scrollTarget - scrollY) < 5) 
            {
                // yOffset has already moved past this row and its gap, so subtracting menuGap and
                // half a line puts the arrows on the row's status line.
                int arrowY = 
                    contentRect[1] + yOffset + padding - 
                    (Aeronauts.boldSmallFont.getHeight() >> 1) - 
                    (selectorArrow.height >> 1) - menuGap;
                selectorArrow.frame = 0;
                // The arrow spacing follows the status text width, capped at half the panel width
                // minus 40, the same cap used when drawing the language name.
                selectorArrow.setPosition(
                    (Aeronauts.screenWidth >> 1) - 
                    Math.min(
                        g.getFont().stringWidth(statusText) >> 1, 
                        panelSize[0] - 40 >> 1
                    ) - padding - 
                    selectorArrow.width - 
                    arrowBobTable[
                        (frameCounter >> 1) % arrowBobTable.length
                    ], 
                    arrowY
                );
                selectorArrow.paint(g);
                selectorArrow.frame = 1;
                selectorArrow.setPosition(
                    (Aeronauts.screenWidth >> 1) + 
                    Math.min(
                        g.getFont().stringWidth(statusText) >> 1, 
                        panelSize[0] - 40 >> 1
                    ) + padding + 
                    arrowBobTable[
                        (frameCounter >> 1) % arrowBobTable.length
                    ], 
                    arrowY
                );
                selectorArrow.paint(g);
            }
        }

        drawSoftKeys(g, 0, rightAlign);
    }

    /**
     * Draws the rotating outline on state 30 as a closed, 2-pixel-thick white polygon at 1/24
     * scale, moved so the outline center lands at screen center, with a red dot at the first
     * point.
     */
    private static void drawPath(Graphics g, int x, int y) 
    {
        int deltaX = pathCenterX / 24;
        int centerX = Aeronauts.screenWidth >> 1;
        int deltaY = pathCenterY / 24;
        int screenCenterY = Aeronauts.screenHeight >> 1;
        int yOffset = screenCenterY - deltaY;
        int xOffset = centerX - deltaX;
        g.setColor(0xffffff);

        // Each segment is drawn three times, at (0, 0), (+1, 0) and (0, +1), to thicken it.
        for (int i = 0; i < pathX.length - 1; i++) 
        {
            g.drawLine(
                pathX[i] / 24 + xOffset, 
                pathY[i] / 24 + yOffset, 
                pathX[i + 1] / 24 + xOffset, 
                pathY[i + 1] / 24 + yOffset
            );
            g.drawLine(
                pathX[i] / 24 + xOffset + 1, 
                pathY[i] / 24 + yOffset, 
                pathX[i + 1] / 24 + xOffset + 1, 
                pathY[i + 1] / 24 + yOffset
            );
            g.drawLine(
                pathX[i] / 24 + xOffset, 
                pathY[i] / 24 + yOffset + 1, 
                pathX[i + 1] / 24 + xOffset, 
                pathY[i + 1] / 24 + yOffset + 1
            );
        }

        // The closing segment joins the last point back to the first, using the same three
        // offsets.
        g.drawLine(
            pathX[pathX.length - 1] / 24 + xOffset, 
            pathY[pathY.length - 1] / 24 + yOffset, 
            pathX[0] / 24 + xOffset, 
            pathY[0] / 24 + yOffset
        );
        g.drawLine(
            pathX[pathX.length - 1] / 24 + xOffset + 1, 
            pathY[pathY.length - 1] / 24 + yOffset, 
            pathX[0] / 24 + xOffset + 1, 
            pathY[0] / 24 + yOffset
        );
        g.drawLine(
            pathX[pathX.length - 1] / 24 + xOffset, 
            pathY[pathY.length - 1] / 24 + yOffset + 1, 
            pathX[0] / 24 + xOffset, 
            pathY[0] / 24 + yOffset + 1
        );
        g.setColor(0xff0000);
        g.fillArc(
            pathX[0] / 24 + xOffset - 3, 
            pathY[0] / 24 + yOffset - 3, 
            6, 
            6, 
            0, 
            360
        );
    }

    /**
     * Paints the transition cover as a checkerboard of two dark squares, each centered in its
     * 24-pixel cell with the side length stored in tileGrid. Cells of size 0 draw nothing.
     */
    private void drawGrid(Graphics g) 
    {
        int gridY;

        // The cover normally starts below the menu bar, keeping the bar visible. It starts at y 0
        // when heading to state 100, when leaving 100 for 50, and whenever state 33 is the source
        // or target, so those changes hide the whole screen.
        if (nextScreen != 100 && 
            (nextScreen != 50 || screenState != 100) && 
            nextScreen != 33 && screenState != 33 && 
            (previousScreen != 33 || !transitionSecondHalf) && 
            (screenState != 50 || previousScreen != 100 || !transitionSecondHalf)) 
        {
            gridY = panelRect[1] + panelRect[3];
        }
        else
        {
            gridY = 0;
        }

        for (int row = 0; row < tileGrid[0].length; row++) 
        {
            for (int col = 0; col < tileGrid.length; col++) 
            {
                if ((col + row) % 2 == 0) 
                {
                    g.setColor(0x1D1910);
                } 
                else 
                {
                    g.setColor(0x312918);
                }

                // Subtracting half the square's side from the cell center grows each square from
                // the middle of its cell.
                g.fillRect(
                    col * tileSize + (tileSize >> 1) - 
                    (tileGrid[col][row] >> 1), 
                    gridY + row * tileSize + 
                    (tileSize >> 1) - (tileGrid[col][row] >> 1), 
                    tileGrid[col][row], 
                    tileGrid[col][row]
                );
            }
        }
    }

    /**
     * Only records the request. run swaps screenState at frame transitionLength / 2 after
     * transitionStart, so the old screen stays current and drawn until then. showTitle and message
     * take effect at the same midpoint.
     */
    protected final void setScreen(
        int targetScreen, 
        boolean fadeInNext, 
        boolean showTitle, 
        String message
    )
    {
        nextTitleMode = showTitle;
        nextMessage = message;

        // Clears the text height, so scroll arrows and key scrolling stop, when going to state 50
        // or leaving a race state for anything but state 1.
        if (targetScreen == 50 || 
            (screenState >= 100 && targetScreen != 1)) 
        {
            textHeight = 0;
        }

        transitionStart = frameCounter;
        nextScreen = targetScreen;
        transitioning = true;
        fadeIn = fadeInNext;
    }

    /**
     * Draws one frame according to screenState. Race states draw the board, plus the pause overlay
     * and dialogs when inGame. Menu states draw their screen and the menu bar. The loading and
     * saving bars and the state 41 and 43 dialogs are drawn last, on top.
     */
    public final void paint(Graphics g) 
    {
        if (screenState != 35 && !savingActive) 
        {
            if (!inGame && screenState >= 100) 
            {
                tickCount++;
            }

            frameCounter++;
        }

        // For states 100 and up, the board redraws its buffer only when it reports a change and
        // buffering is on, then renders.
        if (screenState >= 100) 
        {
            if (board.needUpdate && Level.useBuffer) 
            {
                board.redrawBuffer();
            }

            board.render(g);

            if (inGame) 
            {
                // While the pause menu is shown, the tiled banner covers the race unless the
                // player has finished.
                if (!Level.player.finished) 
                {
                    drawTiledBackground(g);
                }

                // The bar is hidden during a transition toward 50, 33 or 36, which take the bar
                // away with them.
                if (!transitioning || (nextScreen != 50 && 
                    nextScreen != 33 && nextScreen != 36)) 
                {
                    drawMenuBar(g);
                    g.setColor(0xEFDEB5);
                    // A light rule marks the bar's top edge, which pauseGame moved to mid-screen.
                    g.drawLine(
                        0, panelRect[1], Aeronauts.screenWidth, panelRect[1]
                    );
                }

                Level.drawCursor(g);

                if (dialogOpen) 
                {
                    // Fixed-order mode past the first level and all other cases ask with different
                    // messages, matching the texts of menu item 5.
                    if (modeFlag == 1 && levelIndex > 0) 
                    {
                        drawMessage(
                            g, ResourceLoader.languageStrings[79], true, true
                        );
                    } 
                    else 
                    {
                        drawMessage(
                            g, ResourceLoader.languageStrings[81], true, true
                        );
                    }
                }
            }

            if (transitioning) 
            {
                drawGrid(g);
            }
        } 
        else if (screenState <= 50) 
        {
            if (!transitioning) 
            {
                g.setClip(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
            }

            // The three middle checks each reduce to screenState equal to 50, so the title
            // backdrop draws for state 50 in any phase and for states 41 and 43, whose dialogs sit
            // on top of it.
            if ((screenState == 50 && !transitioning) || 
                (transitioning && transitionSecondHalf && screenState == 50) || 
                (transitioning && !transitionSecondHalf && screenState == 50) || 
                screenState == 41 || screenState == 43) 
            {
                drawBackground(g);
                // Centers the logo and splash pair, 10 pixels taller than the two images, 8 pixels
                // below screen center.
                int splashY = 
                    (Aeronauts.screenHeight >> 1) + 8 - 
                    (logoImage.getHeight() + splashImage.getHeight() + 10 >> 1);
                // The clip stops 13 pixels short of the bottom so the images never cover the
                // ground strip.
                g.setClip(
                    0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight - 13
                );
                g.drawImage(
                    logoImage, 
                    (Aeronauts.screenWidth >> 1) - (logoImage.getWidth() >> 1), 
                    splashY, 
                    0
                );
                g.drawImage(
                    splashImage, 
                    (Aeronauts.screenWidth >> 1) - (splashImage.getWidth() >> 1), 
                    splashY + logoImage.getHeight() + 2, 
                    0
                );
                g.setClip(
                    0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight
                );
                drawMenuBar(g);

                if (!transitioning && !dialogOpen) 
                {
                    drawSoftKeys(g, backFrame, leftAlign);
                }
            }

            // A content screen is drawn when no transition runs, in the first half when fadeIn is
            // false, in the second half when fadeIn is true, in the first half when fadeIn is set
            // and titleMode is on, and in the second half on state 33. In the other cases only the
            // tile cover goes over the frame.
            if (!transitioning || 
                (transitionSecondHalf && fadeIn) || 
                (!transitionSecondHalf && !fadeIn) || 
                (!transitionSecondHalf && fadeIn && titleMode) || 
                (transitionSecondHalf && screenState == 33)) 
            {
                if (screenState == 1) 
                {
                    drawBackground(g);
                    drawText(
                        ResourceLoader.languageStrings[9], 
                        g, 
                        contentRect, 
                        0xffffff
                    );
                    drawSoftKeys(g, 0, rightAlign);
                } 
                else if (screenState == 3) 
                {
                    drawBackground(g);
                    drawText(
                        ResourceLoader.languageStrings[5] + versionText, 
                        g, 
                        contentRect, 
                        0xffffff
                    );
                    drawSoftKeys(g, 0, rightAlign);
                    g.setColor(0xffffff);
                } 
                else if (screenState == 30) 
                {
                    drawBackground(g);
                    int middleY = Aeronauts.screenHeight >> 1;
                    String levelTitle = "";

                    // The three ranges all resolve to string 64 + selectedLevel. Example: level 7
                    // falls in the middle case, giving 69 + 2 = 71.
                    switch (selectedLevel) 
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4: 
                        {
                            levelTitle = 
                                levelTitle + 
                                ResourceLoader.languageStrings[64 + selectedLevel];
                            break;
                        }

                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9: 
                        {
                            levelTitle = 
                                levelTitle + 
                                ResourceLoader.languageStrings[69 + (selectedLevel - 5)];
                            break;
                        }

                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14: 
                        {
                            levelTitle = 
                                levelTitle + 
                                ResourceLoader.languageStrings[74 + (selectedLevel - 10)];
                            break;
                        }
                    }

                    // A locked level shows no outline, so the lock icon stands alone in the
                    // middle.
                    if (!levelLocked) 
                    {
                        drawPath(g, 0, 0);
                    }

                    g.setColor(0xEBDEB2);
                    drawScrollingText(
                        g, 
                        levelTitle, 
                        contentRect[0], 
                        contentRect[1] + g.getFont().getHeight(), 
                        scaleValue(contentRect[2], 70)
                    );

                    // In fixed-order mode, a progress line such as "3/15" sits above the title:
                    // levelIndex + 1 out of the levelOrder length.
                    if (modeFlag == 1) 
                    {
                        g.setColor(0xffffff);
                        drawScrollingText(
                            g, 
                            ResourceLoader.languageStrings[40] + " " + (levelIndex + 1) + "/" + levelOrder.length, 
                            contentRect[0], 
                            contentRect[1], 
                            scaleValue(contentRect[2], 70)
                        );
                    }

                    // The picture is placed at the foot of the content area. The rounded frame and
                    // clip use the animated window size, so the picture is shown through a window
                    // that closes and reopens around its center.
                    int previewX = 
                        (Aeronauts.screenWidth >> 1) - (levelIcon.width >> 1);
                    int previewY = 
                        contentRect[1] + contentRect[3] - 
                        levelIcon.height + (padding >> 1) + 4;
                    g.setColor(panelColor);
                    fillRoundRect(
                        g, 
                        previewX + (levelIcon.width >> 1) - 
                        (levelIconWidth >> 1) - 3, 
                        previewY + (levelIcon.height >> 1) - 
                        (levelIconHeight >> 1) - 3, 
                        levelIconWidth + 6, 
                        levelIconHeight + 6
                    );
                    g.setColor(0xEBDEB2);
                    drawRoundRect(
                        g, 
                        previewX + (levelIcon.width >> 1) - 
                        (levelIconWidth >> 1) - 3, 
                        previewY + (levelIcon.height >> 1) - 
                        (levelIconHeight >> 1) - 3, 
                        levelIconWidth + 6, 
                        levelIconHeight + 6
                    );
                    g.setClip(
                        previewX + (levelIcon.width >> 1) - 
                        (levelIconWidth >> 1), 
                        previewY + (levelIcon.height >> 1) - 
                        (levelIconHeight >> 1), 
                        levelIconWidth, 
                        levelIconHeight
                    );

                    if (!levelLocked) 
                    {
                        // One picture frame covers five consecutive level ids: levels 0 to 4 use
                        // frame 0, 5 to 9 frame 1, and 10 to 14 frame 2.
                        levelIcon.frame = selectedLevel / 5;
                        levelIcon.setPosition(previewX, previewY);
                        levelIcon.paint(g);
                        g.setClip(
                            0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight
                        );
                    }

                    // A locked level shows string 18 over the picture area and the lock icon at
                    // screen center.
                    if (levelLocked) 
                    {
                        g.setColor(0xffffff);
                        g.setFont(Aeronauts.boldSmallFont);
                        drawCenteredText(
                            g, 
                            ResourceLoader.languageStrings[18], 
                            previewY + (levelIcon.height >> 1) - 
                            (g.getFont().getHeight() >> 1), 
                            levelIcon.width
                        );
                        g.setClip(
                            0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight
                        );
                        lockIcon.setPosition(
                            (Aeronauts.screenWidth >> 1) - 
                            (lockIcon.width >> 1), 
                            middleY - (lockIcon.height >> 1)
                        );
                        lockIcon.paint(g);
                    }

                    // Side arrows appear only in free choice, where keys 3 and 4 change the level.
                    if (modeFlag == 0) 
                    {
                        selectorArrow.frame = 0;
                        selectorArrow.setPosition(
                            contentRect[0] + 
                            (padding >> 1) - 
                            arrowBobTable[
                                (frameCounter >> 1) % arrowBobTable.length
                            ], 
                            middleY - 
                            (selectorArrow.height >> 1)
                        );
                        selectorArrow.paint(g);
                        selectorArrow.frame = 1;
                        selectorArrow.setPosition(
                            contentRect[0] + contentRect[2] - 
                            (padding >> 1) - 
                            selectorArrow.width + 
                            arrowBobTable[
                                (frameCounter >> 1) % arrowBobTable.length
                            ], 
                            middleY - 
                            (selectorArrow.height >> 1)
                        );
                        selectorArrow.paint(g);
                    }

                    if (dialogOpen) 
                    {
                        if (confirmPending) 
                        {
                            // The unlock notice omits the next icon because key 1 only closes it.
                            drawMessage(
                                g, 
                                ResourceLoader.languageStrings[63], 
                                true, 
                                false
                            );
                        } 
                        else 
                        {
                            drawMessage(
                                g, 
                                ResourceLoader.languageStrings[62], 
                                true, 
                                true
                            );
                        }
                    } 
                    else 
                    {
                        drawSoftKeys(g, backFrame, leftAlign);

                        // The next icon appears from the second fixed-order level on; otherwise
                        // the right soft key uses frame 0.
                        if (modeFlag == 0 || (modeFlag == 1 && levelIndex == 0)) 
                        {
                            drawSoftKeys(g, 0, rightAlign);
                        }
                        else
                        {
                            drawSoftKeys(g, nextFrame, rightAlign);
                        }
                    }
                } 
                else if (screenState == 4) 
                {
                    drawOptionsScreen(g);
                } 
                else if (screenState == 31) 
                {
                    drawBackground(g);
                    // Screen 31: the ship picture under a title, arrows on both sides, and a
                    // framed box of three labelled bars taken from Airship.specs2 for
                    // selectedAirship.
                    airshipPreview.setPosition(
                        (Aeronauts.screenWidth >> 1) - 
                        (airshipPreview.width >> 1), 
                        contentRect[1] + g.getFont().getHeight()
                    );
                    airshipPreview.frame = selectedAirship;
                    airshipPreview.paint(g);
                    selectorArrow.frame = 0;
                    selectorArrow.setPosition(
                        airshipPreview.x - 10 - selectorArrow.width - 
                        arrowBobTable[
                            (frameCounter >> 1) % arrowBobTable.length
                        ], 
                        airshipPreview.y + (airshipPreview.height >> 1) - 
                        (selectorArrow.height >> 1)
                    );
                    selectorArrow.paint(g);
                    selectorArrow.frame = 1;
                    selectorArrow.setPosition(
                        airshipPreview.x + airshipPreview.width + 10 + 
                        arrowBobTable[
                            (frameCounter >> 1) % arrowBobTable.length
                        ], 
                        airshipPreview.y + (airshipPreview.height >> 1) - 
                        (selectorArrow.height >> 1)
                    );
                    selectorArrow.paint(g);
                    int lineHeight = g.getFont().getHeight();
                    // availableHeight is the space between the picture and the ground strip. boxY
                    // centers a block three lines high plus padding in it, and the box itself is
                    // three lines high.
                    int availableHeight = 
                        Aeronauts.screenHeight - 13 - 
                        (contentRect[1] + g.getFont().getHeight() + 
                        airshipPreview.height);
                    int statsHeight = 
                        lineHeight * 3 + padding;
                    int boxY = 
                        contentRect[1] + g.getFont().getHeight() + 
                        airshipPreview.height + (availableHeight >> 1) - 
                        (statsHeight >> 1);
                    String titleText = "";

                    // Type 1 uses string 43 and type 2 uses string 42, so the order differs from
                    // the type order.
                    switch (selectedAirship) 
                    {
                        case 0: 
                        {
                            titleText = 
                                titleText + 
                                ResourceLoader.languageStrings[41];
                            break;
                        }

                        case 1: 
                        {
                            titleText = 
                                titleText + 
                                ResourceLoader.languageStrings[43];
                            break;
                        }

                        case 2: 
                        {
                            titleText = 
                                titleText + 
                                ResourceLoader.languageStrings[42];
                            break;
                        }
                    }

                    g.setColor(0xffffff);
                    drawCenteredText(
                        g, 
                        titleText, 
                        contentRect[1], 
                        Aeronauts.screenWidth - (padding << 1)
                    );
                    g.setColor(panelColor);
                    fillRoundRect(
                        g, 
                        padding, 
                        boxY, 
                        Aeronauts.screenWidth - 2 * padding, 
                        lineHeight * 3
                    );
                    g.setColor(0xEBDEB2);
                    drawRoundRect(
                        g, 
                        padding, 
                        boxY, 
                        Aeronauts.screenWidth - 2 * padding, 
                        lineHeight * 3
                    );
                    g.setColor(0xffffff);
                    // Each half of the box interior minus 6 pixels; a 240-pixel screen gives (228
                    // >> 1) - 6 = 108 for both labels and bars.
                    int textWidth = 
                        (Aeronauts.screenWidth - 2 * padding >> 1) - 4 - 2;
                    drawScrollingText(
                        g, 
                        ResourceLoader.languageStrings[83], 
                        padding + 4, 
                        boxY, 
                        textWidth
                    );
                    drawScrollingText(
                        g, 
                        ResourceLoader.languageStrings[84], 
                        padding + 4, 
                        boxY + lineHeight, 
                        textWidth
                    );
                    drawScrollingText(
                        g, 
                        ResourceLoader.languageStrings[85], 
                        padding + 4, 
                        boxY + lineHeight * 2, 
                        textWidth
                    );
                    // The first and third stats are scaled against 10 and the second against 100;
                    // drawBar clamps values above those maxima.
                    drawBar(
                        g, 
                        padding + 4 + textWidth + 4, 
                        boxY + (lineHeight >> 1) - 4, 
                        textWidth, 
                        8, 
                        Airship.specs2[selectedAirship][0], 
                        10, 
                        0xEBDEB2, 
                        barFillColor
                    );
                    drawBar(
                        g, 
                        padding + 4 + textWidth + 4, 
                        boxY + (lineHeight >> 1) - 4 + lineHeight, 
                        textWidth, 
                        8, 
                        Airship.specs2[selectedAirship][1], 
                        100, 
                        0xEBDEB2, 
                        barFillColor
                    );
                    drawBar(
                        g, 
                        padding + 4 + textWidth + 4, 
                        boxY + (lineHeight >> 1) - 4 + (lineHeight << 1), 
                        textWidth, 
                        8, 
                        Airship.specs2[selectedAirship][2], 
                        10, 
                        0xEBDEB2, 
                        barFillColor
                    );
                    drawSoftKeys(g, backFrame, leftAlign);
                    drawSoftKeys(g, 0, rightAlign);
                } 
                else if (screenState == 34) 
                {
                    drawDifficultyScreen(g);
                } 
                else if (screenState == 40) 
                {
                    drawChampionshipScreen(g);
                } 
                else if (screenState == 36) 
                {
                    drawBackground(g);
                    drawText(
                        ResourceLoader.languageStrings[34], 
                        g, 
                        contentRect, 
                        0xffffff
                    );
                    drawSoftKeys(g, backFrame, leftAlign);
                } 
                else if (screenState == 5) 
                {
                    drawScoreboard(g);
                } 
                else if (screenState == 38) 
                {
                    drawBackground(g);
                    g.setFont(Aeronauts.boldSmallFont);
                    g.setColor(0xffffff);
                    drawCenteredText(
                        g, 
                        ResourceLoader.languageStrings[49] + ": " + 
                        Level.player.score, 
                        contentRect[1] + (contentRect[3] >> 3) - 
                        (Aeronauts.boldSmallFont.getHeight() >> 1), 
                        contentRect[2]
                    );
                    drawCenteredText(
                        g, 
                        ResourceLoader.languageStrings[24], 
                        contentRect[1] + (contentRect[3] >> 2) - 
                        (Aeronauts.boldSmallFont.getHeight() >> 1), 
                        contentRect[2]
                    );
                    drawCenteredText(
                        g, 
                        enteredName, 
                        contentRect[1] + 
                        contentRect[3] - (contentRect[3] >> 2) - 
                        (Aeronauts.boldSmallFont.getHeight() >> 1), 
                        contentRect[2]
                    );
                    // Name entry moves the bar to the middle of the content area and turns title
                    // mode off so the letter strip draws there. It then puts y back to 0 and title
                    // mode on, so the bar drawn after this block shows the title at the top.
                    panelRect[1] = 
                        contentRect[1] + (contentRect[3] >> 1) - 
                        (panelRect[3] >> 1);
                    titleMode = false;
                    drawMenuBar(g);
                    g.setColor(0xEFDEB5);
                    g.drawLine(
                        0, panelRect[1], Aeronauts.screenWidth, panelRect[1]
                    );
                    panelRect[1] = 0;
                    titleMode = true;
                    drawSoftKeys(g, backFrame, leftAlign);
                } 
                else if (screenState == 33) 
                {
                    drawRaceResults(g);
                } 
                else if (screenState == 39) 
                {
                    drawParticleScreen(g);
                } 
                else if (screenState == 42) 
                {
                    // State 42 fills the screen with a plain color, centers the first splash image
                    // and writes two fixed lines above and below it. It is the only content state
                    // that skips the menu bar.
                    g.setColor(0x312918);
                    g.fillRect(
                        0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight
                    );
                    g.drawImage(
                        SplashScreen.splashImages[0], 
                        (Aeronauts.screenWidth >> 1) - 
                        (SplashScreen.splashImages[0].getWidth() >> 1), 
                        (Aeronauts.screenHeight >> 1) - 
                        (SplashScreen.splashImages[0].getHeight() >> 1), 
                        0
                    );
                    g.setFont(Aeronauts.smallFont);
                    String title = "(c)2007 Examplesoft";
                    String url = "www.examplesoft.example";
                    g.setColor(0xEBDEB2);
                    g.drawString(
                        title, 
                        (Aeronauts.screenWidth >> 1) - 
                        (g.getFont().stringWidth(title) >> 1), 
                        15, 
                        0
                    );
                    g.drawString(
                        url, 
                        (Aeronauts.screenWidth >> 1) - 
                        (g.getFont().stringWidth(url) >> 1), 
                        Aeronauts.screenHeight - menuArrow.height - 15 - 
                        g.getFont().getHeight(), 
                        0
                    );
                }

                // The bar is drawn after the content so it stays on top.
                if (screenState != 42) 
                {
                    drawMenuBar(g);
                }
            }

            if (transitioning) 
            {
                drawGrid(g);
            }
        }

        // Loading screen: the tile cover, a progress bar 70 pixels narrower than the screen and
        // centered 30 pixels above the bottom, and string 29 at 45 percent of the height.
        if (screenState == 35) 
        {
            g.setClip(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
            drawGrid(g);
            g.setColor(0xEBDEB2);
            drawBarOutline(
                g, 
                Aeronauts.screenWidth / 2 - (Aeronauts.screenWidth - 70) / 2, 
                Aeronauts.screenHeight - 30, 
                Aeronauts.screenWidth - 70, 
                6, 
                Aeronauts.loadProgress, 
                loadTotal, 
                0xDDDDDD, 
                0x202020
            );
            g.setColor(0xEBDEB2);
            drawCenteredText(
                g, 
                ResourceLoader.languageStrings[29], 
                scaleValue(Aeronauts.screenHeight, 45), 
                Aeronauts.screenWidth - 2 * padding
            );
        }

        // Same layout for saving, driven by savingStep out of savingSteps and labelled with string
        // 30.
        if (savingActive) 
        {
            drawGrid(g);
            g.setColor(0xEBDEB2);
            drawBarOutline(
                g, 
                Aeronauts.screenWidth / 2 - (Aeronauts.screenWidth - 70) / 2, 
                Aeronauts.screenHeight - 30, 
                Aeronauts.screenWidth - 70, 
                6, 
                savingStep, 
                savingSteps, 
                0xDDDDDD, 
                0x202020
            );
            g.setColor(0xEBDEB2);
            drawCenteredText(
                g, 
                ResourceLoader.languageStrings[30], 
                scaleValue(Aeronauts.screenHeight, 45), 
                Aeronauts.screenWidth - 2 * padding
            );
        }

        // These dialogs are drawn last so they cover the title backdrop painted earlier for these
        // states.
        if (screenState == 41 && dialogOpen) 
        {
            drawMessage(g, ResourceLoader.languageStrings[61], true, true);
        }

        if (screenState == 43 && dialogOpen) 
        {
            drawMessage(g, ResourceLoader.languageStrings[20], true, true);
        }
    }

    /**
     * Main loop. Per pass it updates the board or the menu animations, advances any transition
     * (switching screens and loading at its midpoint), handles input, clears one-shot keys,
     * renders, and sleeps to pace frames. An exception inside the render and sleep step is
     * reported through Aeronauts.showError and the loop goes on.
     */
    public final void run() 
    {
        running = true;

        while (running) 
        {
            // Resets the marquee slot counter so drawScrollingText calls in this frame reuse the
            // same slots as in the last one.
            textScrollIndex = 0;
            System.currentTimeMillis();

            // Race states with no overlay advance the board. All other cases animate the menu
            // screens below.
            if (screenState > 50 && !inGame) 
            {
                board.update();
            } 
            else 
            {
                // Each offset moves 8 pixels per frame from its own start value and wraps at
                // screen size plus 100.
                edgeBase[0] = 
                    (50 + (frameCounter << 3)) % (Aeronauts.screenWidth + 100);
                edgeBase[1] = 
                    (120 + (frameCounter << 3)) % (Aeronauts.screenHeight + 100);
                edgeBase[2] = 
                    (10 + (frameCounter << 3)) % (Aeronauts.screenHeight + 100);
                edgeBase[3] = 
                    (120 + (frameCounter << 3)) % (Aeronauts.screenHeight + 100);
                edgeBase[4] = 
                    (170 + (frameCounter << 3)) % (Aeronauts.screenHeight + 100);
                edgeBase[5] = 
                    (40 + (frameCounter << 3)) % (Aeronauts.screenHeight + 100);

                // A streak that has run past its limit gets a new row or column so it does not
                // reappear in the same place.
                if (edgeBase[0] > Aeronauts.screenWidth + 50) 
                {
                    randomizeEdge(0, false);
                }

                if (edgeBase[1] > Aeronauts.screenWidth + 50) 
                {
                    randomizeEdge(1, false);
                }

                if (edgeBase[2] > Aeronauts.screenWidth + 100) 
                {
                    randomizeEdge(2, false);
                }

                if (edgeBase[3] > Aeronauts.screenHeight + 50) 
                {
                    randomizeEdge(0, true);
                }

                if (edgeBase[4] > Aeronauts.screenHeight + 90) 
                {
                    randomizeEdge(1, true);
                }

                if (edgeBase[5] > Aeronauts.screenHeight + 90) 
                {
                    randomizeEdge(2, true);
                }

                // Every 20th frame outside a race, SoundPlayer.play(0) is called again.
                if (frameCounter % 20 == 0 && !inGame) 
                {
                    SoundPlayer.play(0);
                }

                // Eases the strip by a quarter of the remaining distance each frame, snapping when
                // under 2 and taking a half step when under 4. Example: with 3 pixels left the
                // quarter step is 0 and the half step adds 1, so the last pixels go 3, 2, 1, then
                // snap.
                if ((screenState == 50 || inGame || screenState == 38) && 
                    menuTargetScroll != menuScrollX) 
                {
                    menuScrollX += 
                        menuTargetScroll - menuScrollX >> 2;

                    if (Math.abs(menuTargetScroll - menuScrollX) < 2) 
                    {
                        menuScrollX = menuTargetScroll;
                    }

                    if (Math.abs(menuTargetScroll - menuScrollX) < 4) 
                    {
                        menuScrollX += 
                            menuTargetScroll - menuScrollX >> 1;
                    }
                }

                // Runs the level-change animation. Over the first half of selectWaitFrames the
                // divisor grows and the picture window closes; over the second half both reverse.
                // With 10 frames and a 50-pixel picture, the window goes 50, 40, 30, 20, 10, 0, 10
                // ... 50, and pathScale peaks at 10 on frame 5.
                if (screenState == 30) 
                {
                    int framesElapsed = frameCounter - lastLevelChangeFrame;
                    pathScale = 1;

                    if (framesElapsed <= selectWaitFrames) 
                    {
                        if (framesElapsed < selectWaitFrames >> 1) 
                        {
                            // A zero result, on the very first frame, would be a division by zero
                            // below, so it becomes 1.
                            pathScale = framesElapsed << 1;

                            if (pathScale <= 0) 
                            {
                                pathScale = 1;
                            }

                            levelIconWidth = 
                                levelIcon.width / 
                                (selectWaitFrames >> 1) * 
                                ((selectWaitFrames >> 1) - framesElapsed);
                            levelIconHeight = 
                                levelIcon.height / 
                                (selectWaitFrames >> 1) * 
                                ((selectWaitFrames >> 1) - framesElapsed);
                        } 
                        else 
                        {
                            pathScale = 
                                selectWaitFrames - framesElapsed << 1;

                            if (pathScale <= 0) 
                            {
                                pathScale = 1;
                            }

                            levelIconWidth = 
                                levelIcon.width / 
                                (selectWaitFrames >> 1) * 
                                (framesElapsed - (selectWaitFrames >> 1));
                            levelIconHeight = 
                                levelIcon.height / 
                                (selectWaitFrames >> 1) * 
                                (framesElapsed - (selectWaitFrames >> 1));
                        }

                        // halfway through the zoom the shown level switches
                        if (framesElapsed == selectWaitFrames >> 1) 
                        {
                            // New arrays are needed because the next level's outline can have a
                            // different point count from the one being replaced.
                            pathX = 
                                new int[pathPoints[currentLevel].length];
                            pathY = 
                                new int[pathPoints[currentLevel].length];
                            selectedLevel = currentLevel;
                            updateLevelLocked();
                        }
                    } 
                    else 
                    {
                        levelIconWidth = levelIcon.width;
                        levelIconHeight = levelIcon.height;
                        pathScale = 1;
                    }

                    // Center of the bounding values, computed from the shown level rather than
                    // currentLevel so it stays matched to pathX until the switch.
                    pathCenterX = 
                        gridBounds[selectedLevel][2] + 
                        gridBounds[selectedLevel][0] >> 1;
                    pathCenterY = 
                        gridBounds[selectedLevel][3] + 
                        gridBounds[selectedLevel][1] >> 1;

                    // Each point's offset from the center is divided by pathScale, then rotated by
                    // 2 degrees per frame, one full turn every 180 frames.
                    for (int pointIndex = 0; pointIndex < pathX.length; pointIndex++) 
                    {
                        rotationResult = rotatePoint(
                            pathCenterX, 
                            pathCenterY, 
                            (pathPoints[selectedLevel][pointIndex][0] - pathCenterX) / pathScale, 
                            (pathPoints[selectedLevel][pointIndex][1] - pathCenterY) / pathScale, 
                            (frameCounter << 1) % 360
                        );
                        pathX[pointIndex] = rotationResult[0];
                        pathY[pointIndex] = rotationResult[1];
                    }
                }

                // On the panel screens, moves the highlight panel a quarter of the way to its
                // target each frame and grows the panel toward its full size.
                if (screenState == 4 || screenState == 34 || screenState == 40) 
                {
                    if (scrollTarget != scrollY) 
                    {
                        int step = 
                            scrollTarget - scrollY >> 2;
                        scrollY += step;

                        // A quarter step rounds to 0 only for a distance of 1 to 3 (shifting a
                        // negative value right never yields 0). scrollVelocity / scrollVelocity is
                        // 1 for any nonzero value, so the last pixels close one per frame.
                        if (step == 0) 
                        {
                            scrollY += 
                                scrollVelocity / scrollVelocity;
                        }

                        scrollVelocity = 
                            scrollTarget - scrollY;
                    }

                    if (!transitioning) 
                    {
                        // Quarter steps leave the panel up to 3 pixels short of full size.
                        // Example: a width of 216 grows 54, 94, 124, 147 ... 213, and stops there
                        // once the gap is below 4.
                        panelSizeCurrent[0] += 
                            panelSize[0] - 
                            panelSizeCurrent[0] >> 2;
                        panelSizeCurrent[1] += 
                            panelSize[1] - 
                            panelSizeCurrent[1] >> 2;
                    }
                }

                // Moves each dot down by its speed, wraps at the content height in fixed point,
                // and bounces brightness between 0 and 10 by flipping its direction at either end.
                if (screenState == 39) 
                {
                    for (int particleIndex = 0; particleIndex < particles.length; particleIndex += 5) 
                    {
                        particles[particleIndex + 1] += 
                            particles[particleIndex + 3];
                        particles[particleIndex + 1] %= 
                            contentRect[3] << 8;

                        if (particles[particleIndex + 2] == 0 || 
                            particles[particleIndex + 2] == 10) 
                        {
                            particles[particleIndex + 4] = -particles[particleIndex + 4];
                        }

                        particles[particleIndex + 2] += 
                            particles[particleIndex + 4];
                    }
                }
            }

            if (transitioning) 
            {
                // Ends the transition: flyers go back off the left edge, tiles are cleared, and
                // nextScreen becomes -1.
                if (frameCounter - transitionStart > transitionLength) 
                {
                    for (int flyerIndex = 0; flyerIndex < flyers.length; flyerIndex++) 
                    {
                        flyers[flyerIndex][0] = 
                            -Aeronauts.screenWidth - 
                            Math.abs(Aeronauts.random.nextInt() % Aeronauts.screenWidth) - 30;
                    }

                    flyersActive = true;
                    transitioning = false;
                    transitionSecondHalf = false;
                    nextScreen = -1;

                    for (int col = 0; col < tileGrid.length; col++) 
                    {
                        for (int row = 0; row < tileGrid[col].length; row++) 
                        {
                            tileGrid[col][row] = 0;
                        }
                    }
                } 
                else if (frameCounter - transitionStart <= transitionLength) 
                {
                    if (flyersActive) 
                    {
                        for (int flyerIndex = 0; flyerIndex < flyers.length; flyerIndex++) 
                        {
                            // Each frame the flyer moves by (6 + |x|) >> 2 toward the right, a
                            // quarter of its distance from 0 plus a little, and stops at 0.
                            flyers[flyerIndex][0] += 
                                6 + Math.abs(0 - flyers[flyerIndex][0]) >> 2;

                            if (flyers[flyerIndex][0] > 0) 
                            {
                                flyers[flyerIndex][0] = 0;
                            }
                        }
                    }

                    // During the first half, a cell starts at size 2 once the frame count passes
                    // col + row, so the cover sweeps diagonally from the top left. A started cell
                    // grows by half each frame up to 24: 2, 3, 4, 6, 9, 13, 19, 24.
                    if (frameCounter - transitionStart <= transitionLength >> 1) 
                    {
                        for (int row = 0; row < tileGrid[0].length; row++) 
                        {
                            for (int col = 0; col < tileGrid.length; col++) 
                            {
                                if (col + row < frameCounter - transitionStart && 
                                    tileGrid[col][row] == 0) 
                                {
                                    tileGrid[col][row] = 2;
                                }

                                if (tileGrid[col][row] >= 2) 
                                {
                                    tileGrid[col][row] = 
                                        Math.min(
                                            tileGrid[col][row] + 
                                            (tileGrid[col][row] >> 1), 
                                            tileSize
                                        );
                                }
                            }
                        }
                    }

                    // the screen is fully covered: switch to the next one
                    if (frameCounter - transitionStart == transitionLength >> 1) 
                    {
                        // Leaving any race state drops the pause overlay flag, so it cannot carry
                        // over to the menu screens.
                        if (screenState >= 100) 
                        {
                            inGame = false;
                        }

                        previousScreen = screenState;
                        screenState = nextScreen;
                        transitionSecondHalf = true;
                        titleMode = nextTitleMode;
                        pendingMessage = nextMessage;
                        flyersActive = false;

                        // Entering a race stops sound and frees the title images before loading.
                        // If no race is running, it loads the level and ship sprites behind the
                        // loading screen; otherwise it shows the pause menu over the running race.
                        if (nextScreen == 100) 
                        {
                            SoundPlayer.stop();
                            splashImage = null;
                            logoImage = null;
                            System.gc();

                            if (!Level.gameRunning) 
                            {
                                Aeronauts.loadProgress = 0;
                                loadTotal = 0;
                                // loadTotal becomes the racer block count if any ship's sprite set
                                // is not loaded yet, and stays 0 otherwise.
                                boolean[] usedTypes = new boolean[Airship.sprites.length];

                                for (int actorIndex = 0; actorIndex < Level.ships.length; actorIndex++) 
                                {
                                    if (Airship.sprites[Level.ships[actorIndex].type] == null) 
                                    {
                                        loadTotal = ResourceLoader.racer3Blocks.length;
                                    }

                                    usedTypes[Level.ships[actorIndex].type] = true;
                                }

                                // Keeps the last sprite type no ship uses, or -1 when all are
                                // used, and passes it to Airship.loadSprites.
                                int unusedType = -1;

                                for (int typeIndex = 0; typeIndex < usedTypes.length; typeIndex++) 
                                {
                                    if (!usedTypes[typeIndex]) 
                                    {
                                        unusedType = typeIndex;
                                    }
                                }

                                // Switching to state 35 and rendering puts the loading bar on
                                // screen. The previous state is restored once the loading calls
                                // return.
                                int prevState = screenState;
                                screenState = 35;
                                Aeronauts.canvas.render();
                                board.loadLevel(currentLevel);
                                Airship.loadSprites(unusedType);
                                Level.gameRunning = true;
                                screenState = prevState;
                            } 
                            else 
                            {
                                // Returning to a running race, for example from options, centers
                                // the bar. pauseGame then finds a race state without an overlay
                                // and lays the pause menu over it.
                                panelRect[1] = 
                                    (Aeronauts.screenHeight >> 1) - (panelRect[3] >> 1);
                                pauseGame();
                            }
                        }

                        if (loadPending) 
                        {
                            if (levelIndex == 0) 
                            {
                                Level.resetStandings();
                            } 
                            else 
                            {
                                loadProgress();
                            }

                            loadPending = false;
                        }

                        // The title images are reloaded here because entering a race released
                        // them.
                        if (nextScreen == 50) 
                        {
                            loadSplash();
                        }

                        // Texts for states 1 and 3 are wrapped now, so drawText finds the line
                        // breaks ready on the first frame of the new screen.
                        if (nextScreen == 1) 
                        {
                            wrapText(
                                ResourceLoader.languageStrings[9], 
                                Aeronauts.smallFont, 
                                contentRect
                            );
                        }

                        if (nextScreen == 3) 
                        {
                            wrapText(
                                ResourceLoader.languageStrings[5] + versionText, 
                                Aeronauts.smallFont, 
                                contentRect
                            );
                        }

                        // Before state 39, the saved flag is cleared, the level tiles are
                        // released, and the trophy layer is loaded with state 35 set around the
                        // load as for a race.
                        if (nextScreen == 39) 
                        {
                            SettingsStore.putInt("sg", -1);
                            SettingsStore.saveKey("sg");
                            Level.tileSprite = null;
                            System.gc();
                            Aeronauts.loadProgress = 0;
                            loadTotal = 
                                ResourceLoader.trophyBlocks.length;
                            int prevState = screenState;
                            screenState = 35;
                            ResourceLoader.loadLayer(
                                ResourceLoader.resourceTrophy
                            );
                            trophySprite = ResourceLoader.getBlock(0);
                            screenState = prevState;
                        }

                        if (nextScreen == 36) 
                        {
                            SettingsStore.putInt("sg", -1);
                            SettingsStore.save();
                        }

                        if (nextScreen == 38) 
                        {
                            trophySprite = null;
                            System.gc();
                        }

                        if (nextScreen == 100 && modeFlag == 1 && 
                            levelIndex == 0) 
                        {
                            SettingsStore.putInt("sg", -1);
                            SettingsStore.save();
                        }

                        // Name entry replaces the bar with the 28-entry strip of ids 300 to 327.
                        if (nextScreen == 38) 
                        {
                            int[] letterIndices = new int[letters.length];

                            for (int letterIndex = 0; letterIndex < letters.length; letterIndex++) 
                            {
                                letterIndices[letterIndex] = letterIndex + 300;
                            }

                            setMenu(letterIndices, true, false, -1);
                        }

                        // handleInput has already advanced levelIndex when it started this
                        // transition, so "ul" and the saved record name the level about to be
                        // chosen. Progress is stored only when Level.player.sequencenumber is
                        // below 2.
                        if (nextScreen == 30 && modeFlag == 1) 
                        {
                            if (Level.player.sequencenumber < 2) 
                            {
                                confirmPending = false;

                                if (levelIndex > SettingsStore.getInt("ul")) 
                                {
                                    confirmPending = true;
                                    SettingsStore.putInt("ul", levelIndex);
                                    SettingsStore.saveKey("ul");
                                    showMessage(
                                        ResourceLoader.languageStrings[63]
                                    );
                                }

                                saveProgress();
                            }

                            if (levelIndex == 0) 
                            {
                                SettingsStore.putInt("sg", -1);
                                SettingsStore.saveKey("sg");
                            }
                        }

                        // Leaving name entry needs the main menu built again, because the letter
                        // strip replaced it.
                        if (nextScreen == 50 && previousScreen == 38) 
                        {
                            showMenu(false, -1);
                        }

                        if (nextScreen == 50) 
                        {
                            panelRect[1] = 0;
                        }

                        if (previousScreen == 100) 
                        {
                            SoundPlayer.play(0);
                        }

                        // Leaving the option screen for a menu state writes the three settings,
                        // which the option keys changed only in memory.
                        if (nextScreen <= 50 && previousScreen == 4) 
                        {
                            SettingsStore.saveKey("vibra");
                            SettingsStore.saveKey("sound");
                            SettingsStore.saveKey("lang");
                        }

                        // Any flyer still short of 0 at the midpoint is moved to 0 (the first-half
                        // clamp caps them there), so all start the second half together.
                        for (int flyerIndex = 0; flyerIndex < flyers.length; flyerIndex++) 
                        {
                            if (flyers[flyerIndex][0] > 0) 
                            {
                                flyers[flyerIndex][0] = 0;
                            }
                        }
                    }

                    if (frameCounter - transitionStart >= transitionLength >> 1) 
                    {
                        for (int flyerIndex = 0; flyerIndex < flyers.length; flyerIndex++) 
                        {
                            if (flyers[flyerIndex][0] == 0) 
                            {
                                // Flyers at 0 get a small random start of 2 to 7 pixels, then
                                // accelerate by the same rule off to the right.
                                flyers[flyerIndex][0] = 
                                    2 + Math.abs(Aeronauts.random.nextInt() % 6);
                            }

                            flyers[flyerIndex][0] += 
                                6 + Math.abs(0 - flyers[flyerIndex][0]) >> 2;
                        }

                        for (int row = 0; row < tileGrid[0].length; row++) 
                        {
                            for (int col = 0; col < tileGrid.length; col++) 
                            {
                                // The cover uncovers in the same diagonal order, halving each
                                // square per frame: 24, 12, 6, 3, 2, 1.
                                if (col + row < frameCounter - transitionStart - (transitionLength >> 1)) 
                                {
                                    tileGrid[col][row] = 
                                        Math.max(
                                            tileGrid[col][row] - 
                                            (tileGrid[col][row] >> 1), 
                                            0
                                        );
                                }

                                // Halving 1 leaves 1 (1 - 0), so size 1 is set to 0 here to finish
                                // the shrink.
                                if (tileGrid[col][row] == 1) 
                                {
                                    tileGrid[col][row] = 0;
                                }
                            }
                        }
                    }
                }
            }

            // Keys go to the board only in race states without an overlay, matching the update
            // choice at the top of the loop.
            if (screenState > 50 && !inGame) 
            {
                board.handleInput();
            } 
            else 
            {
                handleInput();
            }

            // One-shot presses are cleared after handling, so each press acts in exactly one pass.
            Input.resetPressedKeys();

            try 
            {
                frameStartTime = System.currentTimeMillis();
                Aeronauts.canvas.render();
                frameEndTime = System.currentTimeMillis();
                frameWorkTime = frameEndTime - frameStartTime;

                // Sleeps for the rest of the 45 ms budget, with a minimum of 5 ms. Example: a 30
                // ms render sleeps 15 ms, while a 42 ms render leaves 3, so the loop sleeps 5.
                if (targetFrameTime - frameWorkTime > 5L) 
                {
                    Thread.sleep(targetFrameTime - frameWorkTime);
                } 
                else 
                {
                    Thread.sleep(5L);
                }

                if (idleStartTime != -1L && 
                    System.currentTimeMillis() - idleStartTime >= THREAD_IDLE_TIMEOUT) 
                {
                    stopGame();
                }
            } 
            catch (Exception ex) 
            {
                Aeronauts.showError(ex.getMessage());
            }
        }
    }

    /**
     * Loads the strings for the language stored under "lang", using it as an index into
     * languageCodes to build the file name. A failure, including an index outside the array, is
     * printed and otherwise ignored.
     */
    protected static void loadLanguage()
    {
        try
        {
            String languageCode = languageCodes[SettingsStore.getInt("lang")];
            String filename = "lan__" + languageCode + ".txt";
            ResourceLoader.loadLanguageFile(filename);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the level sprites and runs the collector before decoding the two title images, so
     * the heap has room for them. The images load only when splashImage is null, and a failed load
     * is ignored.
     */
    private static void loadSplash()
    {
        Level.tileSprite = null;
        Level.hazardSprite = null;
        Level.jetSprite = null;
        System.gc();

        if (splashImage == null)
        {
            try
            {
                splashImage = Image.createImage("/res/splash.png");
                logoImage = Image.createImage("/res/logo.png");
                return;
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Acts only on a race state with no overlay. It centers the bar vertically and lays the
     * four-item menu 4, 2, 1, 5 over the race, which sends input to handleInput from the next pass
     * on.
     */
    public static void pauseGame() 
    {
        if (screenState >= 100 && !inGame) 
        {
            panelRect[1] = 
                (Aeronauts.screenHeight >> 1) - (panelRect[3] >> 1);
            setMenu(new int[] {4, 2, 1, 5}, false, false, -1);
            inGame = true;
        }
    }

    /**
     * Handles keys for every non-race state and for the pause overlay. Text scrolling runs first,
     * even during transitions. After that, each screen state has a block that returns once it has
     * handled its keys. The main strip and the pause menu share the code after those blocks.
     */
    private void handleInput() 
    {
        // Scrolls down by 6 pixels only when some text is taller than its panel. The increment
        // sits inside the condition, so it happens only after the first two checks pass, and it is
        // capped at textHeight minus the visible height.
        if ((Input.pressedKeys[6] || Input.keyStates[6]) && 
            textPanelRect != null && textHeight > textPanelRect[3] && 
            (scrollOffset += 6) > textHeight - textPanelRect[3]) 
        {
            scrollOffset = textHeight - textPanelRect[3];
        }

        if ((Input.pressedKeys[5] || Input.keyStates[5]) && 
            (scrollOffset -= 6) < 0) 
        {
            scrollOffset = 0;
        }

        // No key acts on screens during a transition, so nothing can start a second transition
        // over the first.
        if (transitioning) 
        {
            return;
        }

        // The previous selection is kept so the strip can move by half of each of the two item
        // widths.
        int originalMenuSelected = menuSelected;

        if (screenState != 50 && !inGame && screenState != 38) 
        {
            // Quit dialog: key 2 goes straight back to state 50 with no transition, and key 1
            // stops the loop.
            if (screenState == 41) 
            {
                if (dialogOpen) 
                {
                    if (Input.pressedKeys[2]) 
                    {
                        screenState = 50;
                        dialogOpen = false;
                        return;
                    }

                    if (Input.pressedKeys[1]) 
                    {
                        stopGame();
                        return;
                    }
                }

                return;
            }

            if (screenState == 43) 
            {
                if (dialogOpen) 
                {
                    if (Input.pressedKeys[2]) 
                    {
                        screenState = 50;
                        dialogOpen = false;
                        return;
                    }

                    if (Input.pressedKeys[1]) 
                    {
                        try 
                        {
                            // Failures from platformRequest are ignored, and the loop stops either
                            // way.
                            ResourceLoader.midlet.platformRequest(storeUrl);
                        }
                        catch (Exception e)
                        {
                        }

                        stopGame();
                        return;
                    }
                }

                return;
            }

            // Screen 1 returns to the race when one is running, otherwise to state 50.
            if (screenState == 1) 
            {
                if (Input.pressedKeys[2]) 
                {
                    if (Level.gameRunning) 
                    {
                        setScreen(100, false, false, null);
                    } 
                    else 
                    {
                        setScreen(50, false, false, null);
                    }
                }

                return;
            }

            if (screenState == 36) 
            {
                if (Input.pressedKeys[1]) 
                {
                    // A qualifying score opens name entry with an empty name; any other score goes
                    // to state 50.
                    if (GameLoop.qualifiesForHighScore(Level.player.score)) 
                    {
                        enteredName = "";
                        setScreen(38, true, true, ResourceLoader.languageStrings[22]);
                    } 
                    else 
                    {
                        setScreen(50, false, false, null);
                    }
                }

                return;
            }

            if (screenState == 3) 
            {
                if (Input.pressedKeys[2]) 
                {
                    setScreen(50, false, false, null);
                }

                return;
            }

            if (screenState == 5) 
            {
                if (Input.pressedKeys[2]) 
                {
                    setScreen(50, false, false, null);
                }

                return;
            }

            if (screenState == 39) 
            {
                if (Input.pressedKeys[1]) 
                {
                    if (GameLoop.qualifiesForHighScore(Level.player.score)) 
                    {
                        enteredName = "";
                        setScreen(38, true, true, ResourceLoader.languageStrings[22]);
                    } 
                    else 
                    {
                        setScreen(50, false, false, null);
                    }
                }

                return;
            }

            if (screenState == 33) 
            {
                // With the results dialog open, key 2 leaves for name entry or state 50 depending
                // on the score.
                if (Input.pressedKeys[2] && dialogOpen) 
                {
                    dialogOpen = false;

                    if (GameLoop.qualifiesForHighScore(Level.player.score)) 
                    {
                        enteredName = "";
                        setScreen(38, true, true, ResourceLoader.languageStrings[22]);
                    } 
                    else 
                    {
                        setScreen(50, false, false, null);
                    }

                    return;
                }

                if (Input.pressedKeys[1]) 
                {
                    // With the dialog open, key 1 continues: the next midpoint reloads standings
                    // or progress through loadPending and starts a race.
                    if (dialogOpen) 
                    {
                        dialogOpen = false;
                        loadPending = true;
                        setScreen(100, true, false, null);
                        return;
                    }

                    // In fixed-order mode, when the player's sequencenumber is below 2, the series
                    // either ends at the last position of levelOrder, leading to state 39, or
                    // moves on to the next level's preview.
                    if (modeFlag == 1 && Level.player.sequencenumber < 2) 
                    {
                        if (levelIndex >= levelOrder.length - 1) 
                        {
                            setScreen(39, true, true, ResourceLoader.languageStrings[21]);
                            return;
                        }

                        scrollY = 0;
                        scrollTarget = 0;
                        menuSelection = 0;
                        freeTrackChoice = false;
                        // setScreen runs before levelIndex advances, but only the midpoint reads
                        // levelIndex, and by then it names the new level. The modulo wraps back to
                        // position 0 after position 14.
                        setScreen(30, true, true, ResourceLoader.languageStrings[11]);

                        if (modeFlag == 1) 
                        {
                            levelIndex = ++levelIndex % levelOrder.length;
                            selectedLevel = currentLevel = levelOrder[levelIndex];
                            pathX = new int[pathPoints[currentLevel].length];
                            pathY = new int[pathPoints[currentLevel].length];
                        }

                        return;
                    }

                    // In fixed-order mode without a qualifying place, key 1 shows message 34. Free
                    // choice returns to state 50 with position 1 of the main menu preselected.
                    if (modeFlag == 1) 
                    {
                        if (!dialogOpen) 
                        {
                            showMessage(ResourceLoader.languageStrings[34]);
                        }
                    } 
                    else 
                    {
                        showMenu(false, 1);
                        setScreen(50, false, false, null);
                    }
                }

                return;
            }

            if (screenState == 34) 
            {
                if (Input.pressedKeys[2]) 
                {
                    setScreen(50, false, false, null);
                }

                if (Input.pressedKeys[1]) 
                {
                    // Maps rows 0, 1 and 2 to difficulty -5, 0 and 5.
                    Airship.difficulty = -5 + menuSelection * 5;
                    setScreen(31, true, true, menuLabels[8]);
                }

                // Stepping past the last row wraps to the first and jumps scrollY there at once
                // rather than sliding back across the whole list.
                if (Input.pressedKeys[6]) 
                {
                    if (menuSelection < 2) 
                    {
                        ++menuSelection;
                        scrollTarget += menuGap + 2 * Aeronauts.boldSmallFont.getHeight();
                    } 
                    else 
                    {
                        menuSelection = 0;
                        scrollTarget -= 2 * (menuGap + 2 * Aeronauts.boldSmallFont.getHeight());
                        scrollY = scrollTarget;
                    }
                }

                if (Input.pressedKeys[5]) 
                {
                    if (menuSelection > 0) 
                    {
                        --menuSelection;
                        scrollTarget -= menuGap + 2 * Aeronauts.boldSmallFont.getHeight();
                    } 
                    else 
                    {
                        menuSelection = 2;
                        scrollTarget += 2 * (menuGap + 2 * Aeronauts.boldSmallFont.getHeight());
                        scrollY = scrollTarget;
                    }
                }

                return;
            }

            if (screenState == 40) 
            {
                if (Input.pressedKeys[2]) 
                {
                    if (dialogOpen) 
                    {
                        dialogOpen = false;
                    } 
                    else 
                    {
                        setScreen(50, false, false, null);
                    }
                }

                if (Input.pressedKeys[1]) 
                {
                    // Either row of this screen starts fixed-order mode with fixed levels.
                    freeTrackChoice = false;
                    modeFlag = 1;

                    if (menuSelection == 1) 
                    {
                        // The second row asks for confirmation first. A second key 1 with the
                        // dialog open starts from the first level in levelOrder and opens ship
                        // selection.
                        if (!dialogOpen) 
                        {
                            showMessage(ResourceLoader.languageStrings[80]);
                        }
                        else
                        {
                            dialogOpen = false;
                            selectedLevel = currentLevel = levelOrder[0];
                            pathX = new int[pathPoints[currentLevel].length];
                            pathY = new int[pathPoints[currentLevel].length];
                            updateLevelLocked();
                            setScreen(31, true, true, menuLabels[8]);
                        }
                    } 
                    else if (menuSelection == 0) 
                    {
                        // The first row restores the saved record and previews the level at the
                        // saved levelIndex.
                        loadProgress();
                        selectedLevel = currentLevel = levelOrder[levelIndex];
                        pathX = new int[pathPoints[currentLevel].length];
                        pathY = new int[pathPoints[currentLevel].length];
                        updateLevelLocked();
                        setScreen(30, true, true, ResourceLoader.languageStrings[11]);
                    }
                }

                if (Input.pressedKeys[6] && !dialogOpen) 
                {
                    if (menuSelection < 1) 
                    {
                        ++menuSelection;
                        scrollTarget += menuGap + 2 * Aeronauts.boldSmallFont.getHeight();
                    } 
                    else 
                    {
                        menuSelection = 0;
                        scrollTarget -= menuGap + 2 * Aeronauts.boldSmallFont.getHeight();
                        scrollY = scrollTarget;
                    }
                }

                if (Input.pressedKeys[5] && !dialogOpen) 
                {
                    if (menuSelection > 0) 
                    {
                        --menuSelection;
                        scrollTarget -= menuGap + 2 * Aeronauts.boldSmallFont.getHeight();
                    } 
                    else 
                    {
                        menuSelection = 1;
                        scrollTarget += menuGap + 2 * Aeronauts.boldSmallFont.getHeight();
                        scrollY = scrollTarget;
                    }
                }

                return;
            }

            if (screenState == 4) 
            {
                // The highest row is 2, or 1 while a race runs because language is hidden then, or
                // 0 when vibration is also disabled. Example: no vibration and no race: step 2
                // moves from row 0 straight to row 2.
                int maxMenuIndex = 2;

                if (Level.gameRunning) 
                {
                    maxMenuIndex = 1;

                    if (!vibraEnabled) 
                    {
                        maxMenuIndex = 0;
                    }
                }

                int step = 1;

                if (!vibraEnabled) 
                {
                    step = 2;
                }

                // Leaving saves the three settings, then returns to the race or to state 50.
                if (Input.pressedKeys[2]) 
                {
                    SettingsStore.saveKey("sound");
                    SettingsStore.saveKey("vibra");
                    SettingsStore.saveKey("lang");

                    if (Level.gameRunning) 
                    {
                        setScreen(100, false, false, null);
                    } 
                    else 
                    {
                        setScreen(50, false, false, null);
                    }
                }

                if (Input.pressedKeys[6]) 
                {
                    if (menuSelection < maxMenuIndex) 
                    {
                        menuSelection += step;
                        scrollTarget += step * (menuGap + 2 * Aeronauts.boldSmallFont.getHeight());
                    } 
                    else 
                    {
                        menuSelection = 0;
                        scrollTarget -= maxMenuIndex * (menuGap + 2 * Aeronauts.boldSmallFont.getHeight());
                        scrollY = scrollTarget;
                    }
                }

                if (Input.pressedKeys[5]) 
                {
                    if (menuSelection > 0) 
                    {
                        menuSelection -= step;
                        scrollTarget -= step * (menuGap + 2 * Aeronauts.boldSmallFont.getHeight());
                    } 
                    else 
                    {
                        menuSelection = maxMenuIndex;
                        scrollTarget += maxMenuIndex * (menuGap + 2 * Aeronauts.boldSmallFont.getHeight());
                        scrollY = scrollTarget;
                    }
                }

                if (Input.pressedKeys[4] || Input.pressedKeys[3]) 
                {
                    if (optionIds[menuSelection] == 0) 
                    {
                        // Sound switches between 0 and 1 and starts or stops playback at once.
                        if (SettingsStore.getInt("sound") == 0) 
                        {
                            SettingsStore.putInt("sound", 1);
                            SoundPlayer.play(0);
                        } 
                        else 
                        {
                            SettingsStore.putInt("sound", 0);
                            SoundPlayer.stop();
                        }
                    }

                    if (vibraEnabled && optionIds[menuSelection] == 1) 
                    {
                        if (SettingsStore.getInt("vibra") == 0) 
                        {
                            SettingsStore.putInt("vibra", 1);
                        } 
                        else 
                        {
                            SettingsStore.putInt("vibra", 0);
                        }

                        // A 200 ms vibration follows every vibration toggle.
                        ResourceLoader.vibrate(200);
                    }

                    if (optionIds[menuSelection] == 2) 
                    {
                        if (Input.pressedKeys[4]) 
                        {
                            // Pre-increment then modulo cycles forward through languageIds; the
                            // other key wraps from 0 to the last index.
                            languageIndex = 
                                (short)(++languageIndex % languageIds.length);
                            SettingsStore.putInt("lang", languageIds[languageIndex]);
                            loadLanguage();
                        }

                        if (Input.pressedKeys[3]) 
                        {
                            if (--languageIndex < 0) 
                            {
                                languageIndex = 
                                    (short)(languageIds.length - 1);
                            }

                            SettingsStore.putInt("lang", languageIds[languageIndex]);
                            loadLanguage();
                        }

                        // Rebuilding the main menu with the selection kept reloads the labels in
                        // the new language.
                        showMenu(true, -1);
                    }
                }

                return;
            }

            if (screenState == 30) 
            {
                // Free choice moves through levelOrder with wrapping and restarts the zoom
                // animation. selectedLevel catches up at the animation's midpoint.
                if (freeTrackChoice && Input.pressedKeys[4]) 
                {
                    ++levelOrderPos;

                    if (levelOrderPos >= levelOrderLength) 
                    {
                        levelOrderPos = 0;
                    }

                    lastLevelChangeFrame = frameCounter;
                    currentLevel = levelOrder[levelOrderPos];
                }

                if (freeTrackChoice && Input.pressedKeys[3]) 
                {
                    --levelOrderPos;

                    if (levelOrderPos < 0) 
                    {
                        levelOrderPos = levelOrderLength - 1;
                    }

                    lastLevelChangeFrame = frameCounter;
                    currentLevel = levelOrder[levelOrderPos];
                }

                // In fixed-order mode past the first level, key 2 first asks (message 62), and key
                // 2 with the dialog open cancels the question. Otherwise key 2 goes back to ship
                // selection; with a fixed-order level past the first and no dialog open, it goes
                // to state 50.
                if (Input.pressedKeys[2] && !confirmPending) 
                {
                    if (modeFlag == 1 && levelIndex > 0 && !dialogOpen) 
                    {
                        showMessage(ResourceLoader.languageStrings[62]);
                    } 
                    else if (dialogOpen) 
                    {
                        dialogOpen = false;
                    } 
                    else 
                    {
                        if (modeFlag == 1 && levelIndex > 0) 
                        {
                            setScreen(50, false, false, null);
                        } 
                        else if (modeFlag == 1 && levelIndex == 0) 
                        {
                            setScreen(31, true, true, menuLabels[8]);
                        }

                        if (modeFlag == 0) 
                        {
                            setScreen(31, true, true, menuLabels[8]);
                        }
                    }
                }

                if (Input.pressedKeys[1]) 
                {
                    if (modeFlag == 1) 
                    {
                        // Fixed-order difficulty rises by one per level: position 0 gives -5, and
                        // position 3 gives -2.
                        Airship.difficulty = -5 + levelIndex;
                    }

                    // A race starts only with no dialog open, on an unlocked level, and after the
                    // full zoom animation.
                    if (!dialogOpen && !levelLocked && 
                        frameCounter - lastLevelChangeFrame >= selectWaitFrames) 
                    {
                        setScreen(100, true, false, null);
                    }

                    if (dialogOpen) 
                    {
                        // The unlock notice just closes. Any other dialog open here is the leave
                        // question, so key 1 confirms and goes to state 50.
                        if (confirmPending) 
                        {
                            dialogOpen = false;
                            confirmPending = false;
                            return;
                        }

                        dialogOpen = false;
                        setScreen(50, false, false, null);
                    }
                }

                return;
            }

            if (screenState == 31) 
            {
                if (Input.pressedKeys[2]) 
                {
                    if (modeFlag == 1) 
                    {
                        // In fixed-order mode, key 2 returns to state 40 while a saved game exists
                        // ("sg" not -1), and to state 50 otherwise. Free choice returns to
                        // difficulty selection.
                        if (SettingsStore.getInt("sg") == -1) 
                        {
                            setScreen(50, false, false, null);
                        } 
                        else 
                        {
                            setScreen(40, true, true, ResourceLoader.languageStrings[33]);
                        }
                    }

                    if (modeFlag == 0) 
                    {
                        setScreen(34, true, true, menuLabels[12]);
                    }
                }

                if (Input.pressedKeys[1]) 
                {
                    // The three selectable types normally exist; if fewer sprite types are loaded,
                    // a type is chosen from frameCounter.
                    if (selectedAirship < Airship.sprites.length) 
                    {
                        Level.player.type = selectedAirship;
                    } 
                    else 
                    {
                        Level.player.type = 
                            frameCounter % Airship.sprites.length;
                    }

                    if (modeFlag == 1) 
                    {
                        // The path arrays are sized for the level state 30 will show first: the
                        // fixed-order position or the free-choice position.
                        pathX = 
                            new int[pathPoints[levelOrder[levelIndex]].length];
                        pathY = 
                            new int[pathPoints[levelOrder[levelIndex]].length];
                        freeTrackChoice = false;
                    } 
                    else 
                    {
                        pathX = 
                            new int[pathPoints[levelOrder[levelOrderPos]].length];
                        pathY = 
                            new int[pathPoints[levelOrder[levelOrderPos]].length];
                        freeTrackChoice = true;
                    }

                    boolean[] usedTypes = new boolean[Airship.sprites.length];

                    for (int typeIndex = 0; typeIndex < usedTypes.length; typeIndex++) 
                    {
                        usedTypes[typeIndex] = false;
                    }

                    // The player takes the last rank and opponents take 1, 2 and so on in array
                    // order.
                    usedTypes[Level.player.type] = true;
                    Level.player.rank = Level.ships.length;
                    Level.player.finished = false;
                    int nextRank = 1;

                    // give every opponent a ship type not used yet
                    for (int actorIndex = 0; actorIndex < Level.ships.length; actorIndex++) 
                    {
                        if (Level.ships[actorIndex] != Level.player) 
                        {
                            int newType;
                            // Draws random types until one is unused. This needs at least as many
                            // sprite types as ships, or the retry loop cannot end.
                            for (newType = Math.abs(Aeronauts.random.nextInt() % Airship.sprites.length); usedTypes[newType]; newType = Math.abs(Aeronauts.random.nextInt() % Airship.sprites.length)) 
                            {
                            }

                            Level.ships[actorIndex].type = newType;
                            Level.ships[actorIndex].rank = nextRank;
                            Level.ships[actorIndex].finished = false;
                            ++nextRank;
                            usedTypes[newType] = true;
                        }
                    }

                    // Types no ship will use are released and the collector runs, freeing memory
                    // before the race loads.
                    for (int typeIndex = 0; typeIndex < usedTypes.length; typeIndex++) 
                    {
                        if (!usedTypes[typeIndex]) 
                        {
                            Airship.sprites[typeIndex] = null;
                        }
                    }

                    System.gc();

                    if (modeFlag == 1) 
                    {
                        setScreen(30, true, true, ResourceLoader.languageStrings[11]);
                    } 
                    else 
                    {
                        setScreen(30, true, true, ResourceLoader.languageStrings[12]);
                    }
                }

                if (Input.pressedKeys[4]) 
                {
                    // Cycles the preview through types 0 to 2 in both directions.
                    selectedAirship = (byte)(++selectedAirship % 3);
                }

                if (Input.pressedKeys[3] && --selectedAirship < 0) 
                {
                    selectedAirship = 2;
                }

                return;
            }

            return;
        }

        // Key 3 moves the strip back by the distance between the two item centers. Wrapping from
        // the first item to the last shifts both the target and the current offset by
        // menuTotalWidth, so the strip keeps moving the short way. Example: widths 40 and 60 with
        // spacing 20 give a 70-pixel step.
        if (Input.pressedKeys[3]) 
        {
            if (--menuSelected < 0) 
            {
                menuSelected = menuItems.length - 1;
                menuTargetScroll += menuTotalWidth;
                menuScrollX += menuTotalWidth;
            }

            menuTargetScroll = 
                menuTargetScroll - 
                (menuSpacing + 
                (menuItemWidths[menuSelected] >> 1) + 
                (menuItemWidths[originalMenuSelected] >> 1));
            return;
        }

        // Key 4 is the mirror image: wrapping past the last item subtracts menuTotalWidth from
        // both offsets before the step.
        if (Input.pressedKeys[4]) 
        {
            if (++menuSelected > menuItems.length - 1) 
            {
                menuTargetScroll -= menuTotalWidth;
                menuScrollX -= menuTotalWidth;
                menuSelected %= menuItems.length;
            }

            menuTargetScroll = 
                menuTargetScroll + 
                (menuSpacing + 
                (menuItemWidths[menuSelected] >> 1) + 
                (menuItemWidths[originalMenuSelected] >> 1));
            return;
        }

        // The dialog over a paused race: key 1 ends the race, storing "ul" progress in fixed-order
        // mode and rebuilding the main menu with position 0 or 1 selected; key 2 closes the
        // dialog.
        if (screenState == 100 && inGame && dialogOpen) 
        {
            if (Input.pressedKeys[1]) 
            {
                dialogOpen = false;
                Level.gameRunning = false;

                if (modeFlag == 1 && SettingsStore.getInt("ul") < levelIndex) 
                {
                    SettingsStore.putInt("ul", levelIndex);
                    SettingsStore.saveKey("ul");
                }

                if (modeFlag == 1) 
                {
                    showMenu(false, 0);
                } 
                else 
                {
                    showMenu(false, 1);
                }

                panelRect[1] = 0;
                setScreen(50, false, false, null);
                return;
            }

            if (Input.pressedKeys[2]) 
            {
                dialogOpen = false;
                return;
            }

            return;
        }

        // Key 1 acts on the selected strip item, dispatched by item id, not by position.
        if (Input.pressedKeys[1]) 
        {
            if (inGame || screenState == 50) 
            {
                switch (menuItems[menuSelected]) 
                {
                    case 0: 
                    {
                        // Item 0 starts fixed-order mode at position 0. With no saved game it goes
                        // straight to ship selection for the first level; otherwise it offers
                        // state 40 with a freshly opened panel.
                        Level.resetPlayers();
                        modeFlag = 1;
                        levelIndex = 0;

                        if (SettingsStore.getInt("sg") == -1) 
                        {
                            selectedLevel = currentLevel = levelOrder[levelIndex];
                            pathX = new int[pathPoints[currentLevel].length];
                            pathY = new int[pathPoints[currentLevel].length];
                            updateLevelLocked();
                            setScreen(31, true, true, menuLabels[8]);
                        } 
                        else 
                        {
                            scrollY = 0;
                            scrollTarget = 0;
                            menuSelection = 0;
                            scrollY = contentRect[1];
                            scrollTarget = contentRect[1];
                            panelSizeCurrent[0] = 0;
                            panelSizeCurrent[1] = 0;
                            setScreen(40, true, true, ResourceLoader.languageStrings[33]);
                        }
                        break;
                    }

                    case 1: 
                    {
                        if (Level.gameRunning) 
                        {
                            panelRect[1] = 0;
                        }

                        // Item 1 resets scrolling and opens text state 1; during a race the bar
                        // goes back to the top first.
                        scrollOffset = 0;
                        setScreen(1, true, false, null);
                        break;
                    }

                    case 2: 
                    {
                        if (Level.gameRunning) 
                        {
                            panelRect[1] = 0;
                        }

                        // Item 2 opens the options with the panel reset to its first row and zero
                        // size, so it opens from its center again.
                        scrollY = contentRect[1];
                        scrollTarget = contentRect[1];
                        menuSelection = 0;
                        panelSizeCurrent[0] = 0;
                        panelSizeCurrent[1] = 0;
                        setScreen(4, true, false, null);
                        break;
                    }

                    case 3: 
                    {
                        scrollOffset = 0;
                        setScreen(3, true, false, null);
                        break;
                    }

                    case 4: 
                    {
                        // Item 4 drops the overlay, so the next pass gives update and input back
                        // to the board.
                        inGame = false;
                        break;
                    }

                    case 5: 
                    {
                        System.out.println("END current game");

                        // Item 5 asks first; pressed again with the dialog open, it ends the race
                        // exactly as the dialog's own key 1 does.
                        if (!dialogOpen) 
                        {
                            if (modeFlag == 1 && levelIndex > 0) 
                            {
                                showMessage(ResourceLoader.languageStrings[79]);
                            } 
                            else 
                            {
                                showMessage(ResourceLoader.languageStrings[81]);
                            }
                        } 
                        else 
                        {
                            Level.gameRunning = false;

                            if (modeFlag == 1 && SettingsStore.getInt("ul") < levelIndex) 
                            {
                                SettingsStore.putInt("ul", levelIndex);
                                SettingsStore.saveKey("ul");
                            }

                            if (modeFlag == 1) 
                            {
                                showMenu(false, 0);
                            } 
                            else 
                            {
                                showMenu(false, 1);
                            }

                            panelRect[1] = 0;
                            setScreen(50, false, false, null);
                        }
                        break;
                    }

                    case 6: 
                    {
                        // Item 6 switches to state 41 directly, with no transition; its dialog
                        // then decides between quitting and returning.
                        screenState = 41;
                        showMessage(ResourceLoader.languageStrings[61]);
                        break;
                    }

                    case 11: 
                    {
                        // Item 11 starts free choice at position 0 of levelOrder, resets the
                        // panel, and opens difficulty selection.
                        Level.resetPlayers();
                        scrollY = 0;
                        scrollTarget = 0;
                        menuSelection = 0;
                        scrollY = contentRect[1];
                        scrollTarget = contentRect[1];
                        panelSizeCurrent[0] = 0;
                        panelSizeCurrent[1] = 0;
                        modeFlag = 0;
                        selectedLevel = currentLevel = levelOrder[0];
                        levelOrderPos = 0;
                        pathX = new int[pathPoints[currentLevel].length];
                        pathY = new int[pathPoints[currentLevel].length];
                        setScreen(34, true, true, menuLabels[12]);
                        break;
                    }

                    case 13: 
                    {
                        // Item 13 scrolls inside the content area, using ten rows of two bold
                        // lines as the text height for the scroll limits.
                        textPanelRect = contentRect;
                        textHeight = 
                            (Aeronauts.boldSmallFont.getHeight() << 1) * 10;
                        scrollOffset = 0;
                        setScreen(5, true, false, null);
                        break;
                    }

                    case 15: 
                    {
                        setScreen(39, true, false, ResourceLoader.languageStrings[21]);
                        break;
                    }

                    case 16: 
                    {
                        // Item 16 shows its question and switches to state 43 directly.
                        showMessage(ResourceLoader.languageStrings[20]);
                        screenState = 43;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }

            // Name entry: "del" removes the last character, "end" stores the score, saves the
            // table and returns to state 50, and any letter is appended.
            if (screenState == 38) 
            {
                if (menuItems[menuSelected] == deleteKey) 
                {
                    if (enteredName.length() > 0) 
                    {
                        enteredName = 
                            enteredName.substring(
                                0, enteredName.length() - 1
                            );
                        return;
                    }

                    return;
                }

                if (menuItems[menuSelected] == endKey) 
                {
                    GameLoop.addHighScore(enteredName, Level.player.score);
                    Aeronauts.gameLoop.saveScores();
                    setScreen(50, false, false, null);
                    return;
                }

                // Names stop growing at 8 characters; further letters are ignored.
                enteredName = 
                    enteredName.length() >= 8 ? enteredName : 
                    enteredName + letters[menuItems[menuSelected] - 300];
                return;
            }

            return;
        }

    }

    /**
     * Releases the sound player and clears running, so run finishes its current pass and returns.
     */
    private void stopGame()
    {
        SoundPlayer.release();
        running = false;
    }

    /**
     * Rotates (pointX, pointY) by angle degrees and adds the origin. sineTable values are shifted
     * up 8 bits and the products down 16, so the result keeps its scale if the table holds sines
     * times 256. Example under that scale: at 90 degrees, sin is 65536 and cos 0, and (10, 0)
     * becomes (0, 10) plus the origin. angle must not be negative, and the table needs at least
     * 360 entries.
     */
    protected static int[] rotatePoint(
        int originX, 
        int originY, 
        int pointX, 
        int pointY, 
        int angle
    ) 
    {
        int[] rotated = new int[2];
        int sin = ResourceLoader.sineTable[angle % 360] << 8;
        int cos = 
            ResourceLoader.sineTable[(angle + 90) % 360] << 8;
        rotated[0] = (pointX * cos - pointY * sin >> 16) + originX;
        rotated[1] = (pointY * cos + pointX * sin >> 16) + originY;
        return rotated;
    }

    /**
     * Tiles Level.bannerSprite over the whole screen, with one extra column and row to cover
     * partial tiles at the right and bottom.
     */
    protected static void drawTiledBackground(Graphics g) 
    {
        for (int x = 0; x < Aeronauts.screenWidth / Level.bannerSprite.width + 1; x++) 
        {
            for (int y = 0; y < Aeronauts.screenHeight / Level.bannerSprite.height + 1; y++) 
            {
                Level.bannerSprite.setPosition(
                    x * Level.bannerSprite.width, 
                    y * Level.bannerSprite.height
                );
                Level.bannerSprite.paint(g);
            }
        }
    }

    /**
     * Draws a framed panel 8 pixels larger than rect on each side, extended downward by 13 + 16 +
     * padding to make room for the soft-key icons, which sit at the left and right below rect. The
     * inner fill is inset by 2 pixels, leaving a light rim.
     */
    protected static void drawFrame(
        Graphics g, 
        int[] rect, 
        boolean showBack, 
        boolean showNext, 
        int shadowOffset
    )
    {
        g.setColor(0xEBDEB2);
        fillRoundRect(
            g, 
            rect[0] - 8, 
            rect[1] - 8, 
            rect[2] + 16, 
            rect[3] + 13 + 16 + padding
        );
        g.setColor(panelColor);
        fillRoundRect(
            g, 
            rect[0] - 8 + 2, 
            rect[1] + 2 - 8, 
            rect[2] - 4 + 16, 
            rect[3] + 13 - 4 + 16 + padding
        );

        if (showBack) 
        {
            menuArrow.frame = backFrame;
            menuArrow.setPosition(
                rect[0], rect[1] + rect[3] + 4 + padding
            );
            menuArrow.paint(g);
        }

        if (showNext) 
        {
            menuArrow.frame = nextFrame;
            menuArrow.setPosition(
                rect[0] + rect[2] - menuArrow.width, 
                rect[1] + rect[3] + 4 + padding
            );
            menuArrow.paint(g);
        }
    }

    /**
     * Draws a dialog in dialogRect with the back icon, and the next icon when requested. The text
     * must already be wrapped into dialogRect, which showMessage does.
     */
    private static void drawMessage(
        Graphics g, String message, boolean showBack, boolean showNext
    )
    {
        drawFrame(g, dialogRect, true, showNext, 8);
        g.setColor(0xffffff);
        drawText(message, g, dialogRect, 0xEBDEB2);
    }

    /**
     * Wraps the message into dialogRect, which also makes it the scrolling rectangle, and opens
     * the dialog. paint draws it in later frames.
     */
    private static void showMessage(String message)
    {
        wrapText(message, Aeronauts.smallFont, dialogRect);
        dialogOpen = true;
    }

    /**
     * Fills the screen, draws the six fading streaks, then lays the ground strip along the bottom
     * 13 pixels. The first three streaks run right or down using shades in reverse order; the last
     * three run left or up from the far edge using shades in forward order.
     */
    private void drawBackground(Graphics g)
    {
        g.setColor(0x312918);
        g.fillRect(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);

        for (int index = 0; index < edgeColors.length; index++) 
        {
            g.setColor(edgeColors[edgeColors.length - index - 1]);
            // Each segment is 5 pixels long and starts 50 pixels before its offset, so streaks
            // enter from off screen.
            g.drawLine(
                edgeBase[0] + index * 5 - 50, 
                edgeRows[0] << 5, 
                edgeBase[0] + index * 5 + 5 - 50, 
                edgeRows[0] << 5
            );
            g.drawLine(
                edgeBase[1] + index * 5 - 50, 
                edgeRows[1] << 5, 
                edgeBase[1] + index * 5 + 5 - 50, 
                edgeRows[1] << 5
            );
            g.drawLine(
                edgeColumns[0] << 5, 
                edgeBase[3] + index * 5 - 50, 
                edgeColumns[0] << 5, 
                edgeBase[3] + 5 + index * 5 - 50
            );
            g.setColor(edgeColors[index]);
            g.drawLine(
                Aeronauts.screenWidth - edgeBase[2] + index * 5 + 50, 
                edgeRows[2] << 5, 
                Aeronauts.screenWidth - edgeBase[2] + index * 5 + 5 + 50, 
                edgeRows[2] << 5
            );
            g.drawLine(
                edgeColumns[1] << 5, 
                Aeronauts.screenHeight - edgeBase[4] + index * 5 + 50, 
                edgeColumns[1] << 5, 
                Aeronauts.screenHeight - edgeBase[4] + 5 + index * 5 + 50
            );
            g.drawLine(
                edgeColumns[2] << 5, 
                Aeronauts.screenHeight - edgeBase[5] + index * 5 + 50, 
                edgeColumns[2] << 5, 
                Aeronauts.screenHeight - edgeBase[5] + 5 + index * 5 + 50
            );
        }

        g.setColor(backgroundColor);
        g.fillRect(
            0, Aeronauts.screenHeight - 13, Aeronauts.screenWidth, 13
        );
        groundTile.frame = 0;

        for (int x = 0; x < Aeronauts.screenWidth; x += groundTile.width) 
        {
            groundTile.setPosition(x, Aeronauts.screenHeight - 13);
            groundTile.paint(g);
        }
    }

    /**
     * Places menuArrow 2 pixels from the left edge, centered, or 2 pixels from the right edge,
     * centered vertically 6 pixels above the bottom, inside the 13-pixel ground strip.
     */
    protected static void drawSoftKeys(Graphics g, int frame, int position) 
    {
        menuArrow.frame = frame;

        if (position == leftAlign) 
        {
            menuArrow.setPosition(
                2, 
                Aeronauts.screenHeight - 6 - (menuArrow.height >> 1)
            );
        }

        if (position == centerAnchor) 
        {
            menuArrow.setPosition(
                (Aeronauts.screenWidth >> 1) - (menuArrow.width >> 1), 
                Aeronauts.screenHeight - 6 - (menuArrow.height >> 1)
            );
        }

        if (position == rightAlign) 
        {
            menuArrow.setPosition(
                Aeronauts.screenWidth - menuArrow.width - 2, 
                Aeronauts.screenHeight - 6 - (menuArrow.height >> 1)
            );
        }

        menuArrow.paint(g);
    }

    /**
     * Draws text already split by wrapText, clipped to rect and shifted by scrollOffset. A line
     * starting with a newline skips that character, a line starting with '<' is an image tag, and
     * other lines are drawn as they are. Lines more than 30 pixels outside rect are skipped.
     */
    private static void drawText(
        String text,
        Graphics g, 
        int[] rect, 
        int colorVal
    )
    {
        int offset = 0;
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        g.setFont(Aeronauts.smallFont);
        g.setColor(colorVal);

        // The loop stops one short of lineCount because each line needs the next entry as its end.
        for (int index = 0; index < lineCount - 1; index++) 
        {
            int lineY = 
                rect[1] + index * Aeronauts.smallFont.getHeight() - scrollOffset + offset;

            if (text.charAt(lineBreaks[index]) == '\n') 
            {
                if (lineY > rect[1] - 30 && 
                    lineY < rect[1] + rect[3] + 30) 
                {
                    g.drawSubstring(
                        text, 
                        lineBreaks[index] + 1, 
                        lineBreaks[index + 1] - 
                        lineBreaks[index] - 1, 
                        rect[0], 
                        lineY, 
                        0
                    );
                }
            }
            else if (text.charAt(lineBreaks[index]) == '<') 
            {
                // inline image tag with alignment A="C"/"R" and image index IMG="n"
                String tag = 
                    text.substring(
                        lineBreaks[index], lineBreaks[index + 1]
                    );
                // Center and right alignment use the width of icon 0 for every icon.
                int rectX = rect[0];
                int rectRight = rect[0] + rect[2];
                int alignIndex = 
                    tag.indexOf("A=\"");
                String alignment = 
                    tag.substring(alignIndex + 3, alignIndex + 3 + 1);
                int iconIndex = 
                    parseImageIndex(tag);
                int finalX = rectX;

                if (alignment.equals("C")) 
                {
                    finalX = rectX + (rectRight - rectX) / 2 - 
                        richTextIcons[0].width / 2;
                } 
                else if (alignment.equals("R")) 
                {
                    finalX = rectRight - richTextIcons[0].width;
                }

                richTextIcons[iconIndex].setPosition(finalX, lineY);
                // Icons animate on every second frame. Icons 5 and 6 cycle frames 6 to 10 and 1 to
                // 5 instead of all their frames.
                richTextIcons[iconIndex].frame = 
                    (frameCounter >> 1) % richTextIcons[iconIndex].frameCount;

                if (iconIndex > 4) 
                {
                    if (iconIndex == 5) 
                    {
                        richTextIcons[iconIndex].frame = 
                            6 + (frameCounter >> 1) % 5;
                    }

                    if (iconIndex == 6) 
                    {
                        richTextIcons[iconIndex].frame = 
                            1 + (frameCounter >> 1) % 5;
                    }
                }

                richTextIcons[iconIndex].paint(g);
                // Lines after an icon move down by the icon height minus one text line, matching
                // what wrapText added to textHeight.
                offset = offset + richTextIcons[iconIndex].height - Aeronauts.smallFont.getHeight();
            }
            else
            {
                if (lineY > rect[1] - 30 && 
                    lineY < rect[1] + rect[3] + 30) 
                {
                    g.drawSubstring(
                        text, 
                        lineBreaks[index], 
                        lineBreaks[index + 1] - lineBreaks[index], 
                        rect[0], 
                        lineY, 
                        0
                    );
                }
            }
        }

        // The clip is reset before the arrows, which sit below the text area.
        g.setClip(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
        drawScrollArrows(
            g, 
            textPanelRect[0] + textPanelRect[2] - 
            selectorArrow.width - 5, 
            textPanelRect[1] + textPanelRect[3]
        );
    }

    /**
     * Draws text at (x, y) when it fits in width. Otherwise it clips to a window from x to x +
     * width, narrowed by the current clip, and scrolls the text one pixel per call, restoring the
     * clip afterwards. Each scrolling call in a frame takes the next textScrollOffsets slot, so a
     * frame may hold at most ten.
     */
    protected static void drawScrollingText(
        Graphics g, 
        String text, 
        int x, 
        int y, 
        int width
    )
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int newClipX = x;
        int newClipY = 0;
        int newClipWidth = width;
        int newClipHeight = Aeronauts.screenHeight;

        // The window starts at the current clip's left edge when that edge lies right of x, and
        // the vertical range is taken from the current clip and y.
        if (clipX > x) 
        {
            newClipX = clipX;
            newClipWidth = x + width - clipX;
        }

        if (clipY > y) 
        {
            newClipY = clipY;
            newClipHeight = y + Aeronauts.screenHeight - clipY;
        }

        if (clipY < y) 
        {
            newClipY = y;
            newClipHeight = clipY + clipHeight - y;
        }

        int textWidth = g.getFont().stringWidth(text);

        if (textWidth < width + 1) 
        {
            g.drawString(text, x, y, 0);
        } 
        else 
        {
            // text too wide: scroll it as a marquee
            int scrollWidth = textWidth + g.getFont().stringWidth(" ");
            g.setClip(
                newClipX, newClipY, newClipWidth, newClipHeight
            );
            // Example: text 150 pixels wide plus a 4-pixel space gives a 154-pixel cycle. The
            // second copy starts 154 pixels after the first, so the window never shows a gap while
            // the offset runs from 0 to 153.
            String scrollText = text + " ";
            g.drawString(
                scrollText, 
                -textScrollOffsets[textScrollIndex] + x, 
                y, 
                0
            );
            g.drawString(
                scrollText, 
                -textScrollOffsets[textScrollIndex] + scrollWidth + x, 
                y, 
                0
            );
            textScrollOffsets[textScrollIndex]++;
            textScrollOffsets[textScrollIndex] %= scrollWidth;
            textScrollIndex++;
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Centers text on the screen, not in a rectangle, within a window of the text width capped at
     * width. Example: 300-pixel text, width 200, 240-pixel screen: x = 120 - 100 = 20, with a
     * 200-pixel window, so the text scrolls.
     */
    protected static void drawCenteredText(
        Graphics g, 
        String text, 
        int y, 
        int width
    )
    {
        int textWidth = g.getFont().stringWidth(text);
        drawScrollingText(
            g, 
            text, 
            Aeronauts.screenWidth / 2 - 
            Math.min(
                textWidth, 
                width) / 2, 
            y, 
            Math.min(textWidth, width)
        );
    }

    /**
     * Draws a filled bar: a border rectangle 1 pixel wider than width on each side, and a fill 1
     * pixel in from top and bottom that is width * value / maxValue long. Example: value 7, max
     * 10, width 108: (10 << 16) / 108 = 6068, and 458752 / 6068 = 75 pixels. Values above maxValue
     * are clamped, and values must stay below 32768 so the shift by 16 does not overflow.
     */
    protected static void drawBar(
        Graphics g, 
        int x, 
        int y, 
        int width, 
        int height, 
        int value, 
        int maxValue, 
        int borderColor, 
        int fillColor)
    {
        if (value > maxValue) 
        {
            value = maxValue;
        }

        int fillWidth = 0;

        // A zero value skips the division, so a zero maximum with a zero value, as before loading
        // begins, is allowed.
        if (value != 0) 
        {
            fillWidth = 
                (value << 16) / ((
                maxValue << 16) / width);
        }

        g.setColor(borderColor);
        g.fillRect(x - 1, y, width + 2, height);

        if (value > 0) 
        {
            g.setColor(fillColor);
            g.fillRect(x, y + 1, fillWidth, height - 2);
        }
    }

    /**
     * Same proportional fill as drawBar but with rounded rectangles of fixed height 6 and 4; the
     * height argument is not read.
     */
    protected static void drawBarOutline(
        Graphics g, 
        int x, 
        int y, 
        int width, 
        int height, 
        int value, 
        int maxValue, 
        int borderColor, 
        int fillColor)
    {
        if (value > maxValue) 
        {
            value = maxValue;
        }

        int fillWidth = 0;

        if (value != 0) 
        {
            fillWidth = (value << 16) / ((maxValue << 16) / width);
        }

        g.setColor(borderColor);
        fillRoundRect(g, x - 1, y, width + 2, 6);

        if (value > 0) 
        {
            g.setColor(fillColor);
            fillRoundRect(g, x, y + 1, fillWidth, 4);
        }
    }

    /**
     * Returns percentage percent of baseValue in fixed point with 8 fraction bits, truncating.
     * Example: 25 percent of 320 gives (81920 / 100) * 25 >> 8 = 819 * 25 >> 8 = 79.
     */
    protected static int scaleValue(int baseValue, int percentage) 
    {
        int percentageValue = (baseValue << 8) / 100;
        return (percentageValue * percentage) >> 8;
    }

    /**
     * Returns value as a percentage of scale. Example: scale 18, value 9: (18 << 8) / 100 = 46 and
     * 2304 / 46 = 50. blendColor uses these results as factors for half-transition fades.
     */
    private static int inverseScale(int scale, int value)
    {
        return 
            (value << 8) / ((
            scale << 8) / 100);
    }

    /**
     * Installs a new strip and places it so the chosen item is centered. An explicit selectedIndex
     * overrides keepSelection, and the selection must be a valid position in a non-empty list.
     * Labels are reloaded first so they match the current language.
     */
    private static void setMenu(
        int[] items, 
        boolean isEntryMenu, 
        boolean keepSelection, 
        int selectedIndex
    )
    {
        int selection = 0;

        if (keepSelection) 
        {
            selection = menuSelected;
        }

        if (selectedIndex != -1) 
        {
            selection = selectedIndex;
        }

        loadMenuLabels();
        menuSelected = 0;
        menuTotalWidth = 0;
        menuItems = items;
        textEntryMode = isEntryMenu;
        menuItemWidths = new int[menuItems.length];

        // Widths are rounded down to even with >> 1 << 1, so halving them for centering loses
        // nothing.
        for (int index = 0; index < menuItems.length; index++) 
        {
            if (isEntryMenu) 
            {
                if (menuItems[index] == deleteKey) 
                {
                    menuItemWidths[index] = 
                        Aeronauts.boldSmallFont.stringWidth("del") >> 1 << 1;
                } 
                else if (menuItems[index] == endKey) 
                {
                    menuItemWidths[index] = 
                        Aeronauts.boldSmallFont.stringWidth("end") >> 1 << 1;
                } 
                else 
                {
                    menuItemWidths[index] = 
                        Aeronauts.boldSmallFont.stringWidth("" + letters[menuItems[index] - 300]) >> 1 << 1;
                }
            } 
            else 
            {
                menuItemWidths[index] = 
                    Aeronauts.boldSmallFont.stringWidth(menuLabels[menuItems[index]]) >> 1 << 1;
            }

            menuTotalWidth = 
                menuTotalWidth + 
                menuItemWidths[index];
            menuTotalWidth += menuSpacing;
        }

        // Starting at half the first width centers item 0, since drawMenuBar starts the strip at
        // screen center. Each step to the next item then adds the spacing and both half widths.
        // Example: widths 40 and 60 with spacing 20 and selection 1 give 20 + 70 = 90, which puts
        // item 1 from center - 30 to center + 30.
        menuTargetScroll = menuItemWidths[0] >> 1;
        menuScrollX = menuTargetScroll;

        for (int index = 0; index < selection; index++) 
        {
            int previousIndex = menuSelected;
            menuSelected++;
            menuTargetScroll += 
                menuSpacing + (
                menuItemWidths[menuSelected] >> 1) + (
                menuItemWidths[previousIndex] >> 1);
        }

        menuScrollX = menuTargetScroll;
    }

    /**
     * Splits text into lines no wider than rect width minus 5 and records their starts in
     * lineBreaks. It resets scrolling, makes rect the scrolling rectangle, and sets textHeight to
     * the lines times the font height, plus the extra height of each image tag. A newline starts a
     * line at its own index, and each tag takes a line of its own.
     */
    private static void wrapText(String text, Font font, int[] rect) 
	{
		scrollOffset = 0;
		textPanelRect = rect;
		textHeight = 0;
		lineCount = 1;
		for (int j = 0; j < lineBreaks.length; j++)
			lineBreaks[j] = -1;
		lineBreaks[0] = 0;
		int lastWordStart = 0;
		boolean insideTag = false;
		int wordCount = 0;
		for (int charIndex = 0; charIndex < text.length(); charIndex++) 
		{
			// A word begins at any character other than a space or newline that follows a space;
			// its index and the word count on the line are recorded.
			if (charIndex != 0 && text.charAt(charIndex) != '\n'
					&& text.charAt(charIndex) != ' '
					&& text.charAt(charIndex - 1) == ' ') 
			{
				lastWordStart = charIndex;
				wordCount++;
			}
			if (text.charAt(charIndex) == '\n') 
			{
				lineBreaks[lineCount] = charIndex;
				lineCount++;
				wordCount = 0;
			}
			if (text.charAt(charIndex) != '<'
					&& text.charAt(charIndex) != '>') 
			{
				// Example: in a 100-pixel rect, the line breaks once the text from the line start
				// to the current character reaches 95 pixels. Setting charIndex back makes the
				// loop scan the carried-over word again on the new line.
				if (font.stringWidth(text.substring(lineBreaks[lineCount - 1], charIndex)) >= rect[2] - 5
						&& !insideTag) 
				{
					// Wrap before the last word on the line.
					if (wordCount > 0) 
					{
						lineBreaks[lineCount] = lastWordStart;
						charIndex = lastWordStart;
						lineCount++;
						wordCount = 0;
					}
					// No word break on the line: split it.
					else		
					{
						// The split point is halfway between the last word start and the current
						// character.
						lineBreaks[lineCount] = lastWordStart + (charIndex - lastWordStart >> 1);
						charIndex = lineBreaks[lineCount];
						lineCount++;
						wordCount = 0;
					}
				}
			}
			else
			{
				// An image tag gets a line of its own.
				if (text.charAt(charIndex) == '>') 
				{
					// The parse result is not kept here; drawText reads the index again when
					// drawing.
					parseImageIndex(text.substring(lineBreaks[lineCount - 1], charIndex + 1));
					textHeight += richTextIcons[0].height;
					textHeight -= font.getHeight();
					insideTag = false;
					lineBreaks[lineCount] = charIndex + 1;
				}
				else
				{
					insideTag = true;
					lineBreaks[lineCount] = charIndex;
				}
				lineCount++;
				wordCount = 0;
			}
		}

		// The final entry closes the last line. Because lineCount is one more than the number of
		// lines, subtracting one font height leaves exactly lines times font height, plus any tag
		// extras.
		lineBreaks[lineCount] = text.length();
		lineCount++;
		textHeight += lineCount * font.getHeight();
		textHeight -= font.getHeight();
	}

    /**
     * Returns a signed value whose sign tells which side of the line through (lx1, ly1) and (lx2,
     * ly2) the point lies on: the cross product of the line direction and the point's offset,
     * divided by ResourceLoader.isqrt of the squared length. A zero-length line is treated as
     * direction (16, 16). Example: line (0, 0) to (10, 0) and point (3, 4) give -40 / 10 = -4 if
     * isqrt returns the integer root.
     */
    static int sideOfLine(
        int px, int py, int lx1, int ly1, int lx2, int ly2
    )
    {
        long dy = ly2 - ly1;
        long dx = lx2 - lx1;
        long res;

        if (dy == 0L && dx == 0L) 
        {
            dy = 16L;
            dx = 16L;
        }

        res = 
            dy * (px - lx1) - 
            dx * (py - ly1);
        res /= ResourceLoader.isqrt(dx * dx + dy * dy);
        return (int)res;
    }

    /**
     * Same signed cross product without the division by length, so its size is the distance times
     * the line length.
     */
    static int sideOfLineRaw(
        int px, int py, int lx1, int ly1, int lx2, int ly2
    )
    {
        long dy = ly2 - ly1;
        long dx = lx2 - lx1;
        long res;

        if (dy == 0L && dx == 0L) 
        {
            dy = 16L;
            dx = 16L;
        }

        res = 
            dy * (px - lx1) - 
            dx * (py - ly1);
        return (int)res;
    }

    /**
     * Sorts ships in place by ascending cellY with repeated passes until none swaps. Ships with
     * equal cellY keep their relative order, since only a strictly greater value swaps.
     */
    protected static void sortByCellY(Airship[] ships)
    {
        boolean swapped;

        do 
        {
            swapped = false;

            for (int index = 0; index < ships.length - 1; index++) 
            {
                if (ships[index].cellY > ships[index + 1].cellY) 
                {
                    Airship swapShip = ships[index];
                    ships[index] = ships[index + 1];
                    ships[index + 1] = swapShip;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    /**
     * Differences are squared as ints before being widened, so they must stay below 46341 in each
     * axis.
     */
    public static long distance(int x1, int y1, int x2, int y2)
    {
        return 
            ResourceLoader.isqrt(
                (x2 - x1) * (x2 - x1) + 
                (y2 - y1) * (y2 - y1)
            );
    }

    /**
     * Reads the digits between IMG=" and the next quote and parses them. A tag without that
     * attribute or without the closing quote throws.
     */
    private static int parseImageIndex(String tagContent)
    {
        int startIndex = tagContent.indexOf("IMG=\"");
        String numberText = "";

        for (int offset = 0; 
            tagContent.charAt(startIndex + 5 + offset) != '"'; 
            offset++) 
        {
            numberText = 
                numberText + 
                tagContent.charAt(startIndex + 5 + offset);
        }

        return Integer.parseInt(numberText);
    }

    /**
     * Shifts x and y up 8 bits and divides each by the length from Airship.distance shifted back
     * down, with a zero length treated as 1. If that length is Euclidean, the result is the unit
     * vector times 256 plus the whole length: (3, 4) gives 768 / 5 = 153, 1024 / 5 = 204, and 5.
     */
    public static int[] normalizeVector(int x, int y) 
	{
		int[] result = new int[3];
		int vx = x << 8;
		int vy = y << 8;
		long len = Airship.distance(vx, vy);
		long scaledLen = len >> 8;
		if (scaledLen == 0L)
			scaledLen = 1L;
		result[0] = (int) (vx / scaledLen);
		result[1] = (int) (vy / scaledLen);
		result[2] = (int) scaledLen;
		return result;
	}

    /**
     * Like normalizeVector but shifted up 8 more bits, giving the unit vector times 65536: (3, 4)
     * gives 39321 and 52428. Inputs must stay below 32768 in size, or the shift by 16 overflows.
     */
    public static int[] normalizeVectorScaled(int x, int y)
    {
        int[] result = new int[3];
        int vx = x << 8;
        int vy = y << 8;
        long len = Airship.distance(vx, vy);
        long scaledLen = len >> 8;

        if (scaledLen == 0L) 
        {
            scaledLen = 1L;
        }

        result[0] = (int)((vx << 8) / scaledLen);
        result[1] = (int)((vy << 8) / scaledLen);
        result[2] = (int)scaledLen;
        return result;
    }

    /**
     * Extracts red (0), green (1) or blue (2) from a 0xRRGGBB value; any other component number
     * returns -1.
     */
    private static int colorChannel(int colorVal, int component)
    {
        int channel = -1;

        switch (component) 
        {
            case 0: 
            {
                channel = (colorVal >> 16) & 0xff;
                break;
            }

            case 1: 
            {
                channel = (colorVal >> 8) & 0xff;
                break;
            }

            case 2: 
            {
                channel = colorVal & 0xff;
                break;
            }
        }

        return channel;
    }

    /**
     * Fills a rectangle with each corner pixel cut, using two overlapping fills, then outlines it.
     * Sizes of 1 or less draw nothing. Example: 10 by 6 fills x+2..x+7 over rows y+1..y+4 and
     * x+1..x+8 over rows y+2..y+3, and drawRoundRect adds the rim.
     */
    public static void fillRoundRect(
        Graphics g, int x, int y, int width, int height
    )
    {
        if (width <= 1 || height <= 1) 
        {
            return;
        }

        width--;
        height--;
        g.fillRect(x + 2, y + 1, width - 3, height - 1);
        g.fillRect(x + 1, y + 2, width - 1, height - 3);
        width++;
        height++;
        drawRoundRect(g, x, y, width, height);
    }

    /**
     * Draws a width by height outline whose edges stop 2 pixels short of each corner, with a
     * single pixel set diagonally inside each corner. The decrements make width - 1 and height - 1
     * the last pixel offsets, so the outline covers the same area as fillRect with the same size.
     * Example: width 10 puts the top edge from x+2 to x+7 and the right edge at x+9.
     */
    public static void drawRoundRect(
        Graphics g, int x, int y, int width, int height
    )
    {
        if (width <= 1 || height <= 1) 
        {
            return;
        }

        width--;
        height--;
        g.drawLine(x + 2, y, x + 2 + width - 4, y);
        g.drawLine(x + 2, y + height, x + 2 + width - 4, y + height);
        g.drawLine(x, y + 2, x, y + 2 + height - 4);
        g.drawLine(x + width, y + 2, x + width, y + 2 + height - 4);
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + 1 + width - 2, y + 1, x + 1 + width - 2, y + 1);
        g.drawLine(x + 1, y + 1 + height - 2, x + 1, y + 1 + height - 2);
        g.drawLine(
            x + 1 + width - 2, 
            y + 1 + height - 2, 
            x + 1 + width - 2, 
            y + 1 + height - 2
        );
    }
}
