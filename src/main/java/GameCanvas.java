/*
 * Runs a MIDP full-screen canvas that drives the whole program from one static state machine. Each
 * call to run waits until about 65 ms after the previous frame, turns queued key presses into
 * activeKeys, and steps screenState through startup loading, splash images, menus, text lists,
 * game loading and play. It ends by repainting and queueing Ticker.instance with
 * Display.callSerially. paint draws whatever the current screenState needs, or an animated night
 * scene with a progress figure while threadActive is 1. Menus live in the flat scriptOps table as
 * pages of text ids ended by -1: scriptTypes picks each page's layout and pageHeaders its title.
 * The key callbacks, run, paint and the LoadingThread all share the static fields, and
 * startGameThread and stopGameThread bracket slow work.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Current key-mask set. Each entry is a union of key bits, and a press queues every entry that
	 * contains the key's bit. While it is null presses still reach Engine.onKey but nothing is
	 * queued for run.
	 */
	private static int[] keyMasks = null;

	/**
	 * Rolling decimal number built from the digits typed, reduced modulo keyLimit after each digit
	 * so that it holds only the most recent digits.
	 */
	private static int keyInput;

	/**
	 * Set to 10^8 by initKeyState, so keyInput keeps the last eight digits typed.
	 */
	private static int keyLimit;

	private static boolean numericKeysEnabled = true;

	/**
	 * Per queued entry, 0 until run first delivers it and afterwards the time from which it may be
	 * delivered again.
	 */
	private static long[] keyHoldTimes;

	/**
	 * Queued masks in press order, at most 6. keyPressed adds to it, keyReleased removes from it,
	 * and run copies it into activeKeys.
	 */
	private static int[] keyQueueMasks;

	private static int keyCount = 0;

	/**
	 * 0 empties the queue after every frame, so each press is delivered once and releases are
	 * ignored. Any other value keeps entries queued, and delivered every frame, until their key is
	 * released.
	 */
	private static byte keyRepeatMode;

	private static int sequenceIndex;

	/**
	 * findKeyIndex turns a key code into its position here, and that position is the key's bit.
	 * Example: '0' to '9' (48 to 57) take bits 0 to 9, '#' takes bit 10, '*' takes bit 11, -21
	 * takes bit 12 (mask 4096) and -22 takes bit 14 (mask 16384).
	 */
	private static final short[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -21, 0, -22, 0, -20, 0, -2, 0,
			-5, 0, -1, 0, -6, 0, -32766};

	/**
	 * Masks delivered in the current frame, read by the state handlers and cleared at the end of
	 * run. Holds at most 6.
	 */
	public static int[] activeKeys;

	public static int activeKeyCount = 0;

	/**
	 * Bit 1 and bit 2 are set by the two digit sequences in keyPressed. Other code compares the
	 * whole value with 0 or 1, so a value of 3 matches neither test.
	 */
	private static int pendingFlags;

	/**
	 * Time of the last accepted press of key -21. A further press within 500 ms of it is dropped.
	 */
	private static long lastSoftKeyTime;

	public static GameCanvas instance;

	private static Display display;

	/**
	 * Target start time of the next frame. Each frame sets it to its own start plus 65 ms.
	 */
	private static long nextFrameTime = 0L;

	private static long currentTime;

	private static long lastFrameTime = 0L;

	/**
	 * Bit field. (gameState & 3) == 3 means paused, and bit 1 alone keeps run rescheduling itself.
	 * Bit 4 is set once the constructor finishes and enables pauseIfActive. Bit 8 marks a pause
	 * that has begun but not finished.
	 */
	private static int gameState = 1;

	public static Random random;

	public static int screenWidth = 128;

	public static int screenHeight = 149;

	/**
	 * 1 between startGameThread and stopGameThread. While it is 1, paint draws only the loading
	 * scene.
	 */
	private static byte threadActive = 0;

	private static LoadingThread gameThreadTask;

	/**
	 * Milliseconds the current splash image has been shown. A new image is taken at 2000.
	 */
	private static long splashTimer = 0L;

	private static Image splashImage = null;

	/**
	 * Number of the splash image shown (spl<n>.png), -1 before the first one is loaded.
	 */
	private static short splashIndex = -1;

	/**
	 * First palette colour of the current splash PNG, used to fill the screen around the centred
	 * image.
	 */
	private static int splashBgColor;

	/**
	 * Lookup table for crc32, built by initCrcTable and dropped by releaseCrcTable.
	 */
	private static int[] crcTable;

	public static MV midlet;

	/**
	 * Moon offset used by drawBackground: x is drawn as 128 - cloudX, so the moon moves left as
	 * the value grows.
	 */
	private static int cloudX;

	private static int cloudY;

	/**
	 * Vertical step sign for the moon. It flips once per pass when cloudX passes 64, and
	 * cloudTurned makes sure it flips only that once.
	 */
	private static int cloudDirection = 1;

	private static boolean cloudTurned = false;

	private static byte waveDirection;

	/**
	 * Column of palette used for every background colour. It runs from 0 to 8 and back, with
	 * waveDirection giving the way it is heading.
	 */
	private static int waveIndex;

	private static long waveTimer;

	/**
	 * Percentage shown on the loading screen, kept between 1 and 100 by setProgress.
	 */
	private static int progress;

	private static long lastRepaintTime = System.currentTimeMillis();

	private static long progressStartTime;

	/**
	 * Milliseconds gathered by tickAnimation since the last progress step.
	 */
	private static long progressAccum;

	/**
	 * Milliseconds per progress step, set as 5000 / fps by setProgressDelay.
	 */
	private static int progressDelay;

	/**
	 * Main state for run and paint. Values handled include 0 startup load, 1 splash, 2 first menu
	 * setup, 3 play, 4 restart, 5 exit, 7 quit, 8 title menu, 9 menu page, 10 game load, 11 and 12
	 * text before loading. Negative values match no case and are used during setup.
	 */
	public static int screenState;

	private static boolean soundEnabled = true;

	/**
	 * Language row chosen by the player, -1 until one is chosen.
	 */
	public static int selectedIndex = -1;

	/**
	 * Kind of start requested: 1 from option 215, 2 from startMode(false, …) and 4 from
	 * startMode(false, true). State 10 branches on it.
	 */
	private static byte pendingAction = 0;

	/**
	 * Set by option 215 so that state 10 calls GameState.refreshWorld and skips the later progress
	 * pacing.
	 */
	public static boolean needsRedraw = false;

	public static boolean restartRequested = false;

	public static boolean hasPendingScreen = false;

	private static Image headerImage;

	private static Image footerImage;

	/**
	 * Nine colour ramps of nine shades each. drawBackground picks the row by scene part (0 trees,
	 * 1 sky, 2 to 5 ground bands, 6 to 8 moon) and the column by waveIndex.
	 */
	private static int[][] palette = {
		{8963581, 8238842, 7579381, 6920434, 6195437, 5536491, 4811494, 4152547, 3043044},
		{6928383, 6004985, 5147122, 4289260, 3431397, 2573535, 1715672, 857810, 204},
		{15654041, 14996379, 14404253, 13812383, 13220513, 12628386, 12036516, 11378854, 10786984},
		{15983525, 15391654, 14799784, 14207656, 13615787, 13089452, 12497581, 11905455, 11313584},
		{16444334, 15852206, 15260335, 14668464, 14076338, 13550003, 12958132, 12366261, 11774134},
		{16511432, 15985095, 15524552, 14998472, 14537929, 14011849, 13485513, 13485513, 12564425},
		{6737049, 6473114, 6340764, 6076829, 5944480, 5680545, 5680545, 5284260, 5086117},
		{9429759, 6339068, 5810679, 5282548, 4754415, 4226284, 3697895, 3169764, 2641631},
		{16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960}};

	/**
	 * Play masks used by setMenuMode(0). Each entry is a single key bit, which dispatchKeys maps
	 * to moves and actions.
	 */
	private static int[] keyMaskSet1 = {4194304, 16777216, 262144, 1048576, 65536, 4096, 16384, 2048, 2, 4, 8, 16, 32, 64, 128,
			256, 512, 1, 1024};

	private static int[] keyMaskSet2 = {4194304, 16777216, 262144, 1048576, 65536, 4096, 16384, 2048, 2, 4, 8, 16, 32, 64, 128,
			256, 512, 1, 1024};

	/**
	 * Menu masks used by setMenuMode(1). Each pairs a device key with a digit key. Example:
	 * 4194308 is bit 22 (key code -1) plus bit 2 (KEY_NUM2), so either key yields the same mask.
	 */
	private static int[] keyMaskSet3 = {4194308, 16777472, 262160, 1048640, 65568, 4096, 16384, 2048};

	public static byte menuMode;

	private static Sprite helpPanel;

	public static boolean gameOver = false;

	public static short[] indexOffsets = {0, 0, 14, 30, 43, 64, 79, 95, 116, 140, 153, 160, 167, 188, 209, 230, 251, 273, 294,
			316, 337, 359, 380, 401, 424, 443, 460, 497, 503, 514, 521, 526, 533, 540, 547, 554, 559, 568, 575, 585,
			590, 593, 594, 597, 606, 616, 620, 625, 637, 641, 647, 652, 656, 665, 668, 676, 689, 705, 721, 737, 753,
			754, 759, 761, 767, 771, 774, 788, 804, 812, 818, 821, 826, 831, 845, 859, 873, 887, 901, 915, 926, 934};

	/**
	 * 936 longs read from the "bhv" resource by loadLevelData.
	 */
	public static long[] bhvData = null;

	public static short[][] levelConfigs = {
		{0, 0, 0, 0}, {3, 5, 7, 6}, {1, 7, 10, 9}, {2, 8, 15, 7}, {3, 12, 17, 8}, {5, 10, 20, 12}, {1, 2, 3, 1},
		{1, 3, 5, 5}, {50, 150, 200, 30}, {15, 25, 35, 7}, {15, 25, 35, 7}, {15, 25, 35, 7}, {15, 25, 35, 7}, {10, 15, 20, 7},
		{2, 3, 5, 10}, {5, 10, 20, 10}, {10, 20, 30, 5}, {1, 1, 1, 1}, {1, 2, 5, 3}, {1, 2, 3, 5}, {1, 2, 3, 1}, {1, 1, 1, 10},
		new short[0], {1, 2, 3, 1}, {1, 2, 3, 1}, {1, 1, 1, 10}, {1, 1, 1, 20}, {1, 1, 1, 20},
		{1, 1, 1, 20}, {1, 1, 1, 20}, {1, 1, 1, 20}, {1, 1, 1, 5}, {1, 1, 1, 5}, {10, 25, 50, 1}, {10, 25, 50, 1}};

	public static short[][] scriptCommands = {{1024, 259, 2, 4}, {2048, 2850, -6, 2}, {768, -8}, {0, -1, 11526, 1, 1},
			{0, -1, 11531, 2, 1}, {2048, 11531, -11, 1}, {0, 11531, 11529, 2, 1}, {1024, 260, 2, 4},
			{256, 11529, 90, 50, 0}, {512, 40, 50, 4, 12, 1}, {2560, 0, 0, 0, 0, 0}, {1280, 27, 3, 0, 0},
			{1024, 263, 2, 4}, {0, 11275, 6424, 1, 1}, {1280, 8, 1, -1, 1}, {2560, -1, 2, 0, 1, 1},
			{0, 6424, 1041, 2, 1}, {1536, 2831, 0}, {2560, 0, 0, 0, 0, 0}, {2816, 1038, 0, 0, 0},
			{2048, 1040, -11, 1}, {1024, 264, 2, 4}, {256, 1041, 75, 75, 0}, {768}, {1024, 265, 2, 4}, {768},
			{2560, -1, 0, 0, 0, 0}, {1280, 27, 3, -1, 1}, {1024, 266, 2, 4}, {3072, 0, 0}, {2304, 2}, {3328, 2},
			{1024, 273, 2, 4}, {0, -1, 6421, 1, 1}, {1280, 0, -1, 3, 0}, {2816, 6672, 3, 0, 1}, {1024, 274, 2, 4},
			{256, 6672, 90, 50, -1}, {1280, 18, 2, 3, 0}, {1024, 275, 2, 4}, {1280, 18, 4, 3, 0}, {3584, 1, 167},
			{0, -1, 4631, 2, 1}, {1024, 276, 2, 4}, {256, 4631, 90, 50, -1}, {768, -1, 2}, {1024, 277, 2, 4},
			{3840, 3}, {1024, 278, 2, 4}, {768}, {3073, 1, 1}, {1792, 62, 0, -1}, {769}, {0, -1, 5127, 3, 2},
			{1, 5127, -1, 5, 1}, {768, -1, 5}, {1536, 6440}, {1792, 61, -1, -1}, {768, -1, 2}, {2304}, {769, -1, 2},
			{1024, 268, 2, 4}, {0, -1, -1, 2, 1}, {1281, 11, -1, 0, 1}, {0, -1, -1, 1, 1}, {1024, 270, 2, 0},
			{1, -2, -2, 1, 0}, {3072, 2, 0}, {0, -1, 2845, 0, 1}, {2816, 3098, -2, 0, 0}, {1024, 283, 2, 4},
			{256, 2845, 75, 75, -1}, {2048, -1, -13, 1}, {769}, {1025, 279, 2, 4}};

	/**
	 * Menu pages in one table. Page n is the run of text ids after the nth -1, so page 0 is {217},
	 * page 1 is {104, 105} and page 2 starts at index 5. Some ids are actions that handleOption
	 * matches. Page 11 and page 24 are rewritten at run time.
	 */
	public static short[] scriptOps = {217, -1, 104, 105, -1, 215, 214, 219, 220, 221, 102, 103, 100, -1, 106, 217, 110, -1, 104,
			105, -1, 217, -1, 118, 122, 216, -1, 218, -1, 107, -1, 223, -1, 210, 132, 102, 103, 208, 209, 100, 101,
			116, -1, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319,
			320, 321, 322, 323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, -1, 212, -1, 111, 112,
			-1, 105, -1, 226, -1, 108, -1, 213, -1, 117, -1, 119, -1, 123, -1, 104, 105, -1, 165, 165, 165, 165,
			165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, -1, 165, -1, 164,
			164, 164, 164, 164, -1};

	/**
	 * Layout type for each page index. setPage, drawPage and updatePage handle 0 (boxed option
	 * list), 1 (title screen), 2 (scrolling text) and 3 (entry gallery in rows).
	 */
	private static short[] scriptTypes = {0, 0, 1, 0, 0, 0, 0, 2, 2, 2, 0, 3, 2, 0, 0, 4, 2, 2, 2, 2, 2, 0, 0, 5, 0};

	/**
	 * Title text id for each page, -1 for none. When -1, the header still reserves one line.
	 */
	private static short[] pageHeaders = {-1, 106, -1, 102, 106, 217, 103, 216, -1, -1, 211, 109, -1, 110, 222, -1, -1, -1, -1, 118,
			122, 227, 207, -1, -1};

	public static int currentPage;

	/**
	 * Index in scriptOps of the first allowed option on the current page.
	 */
	public static int pageStart;

	/**
	 * Index in scriptOps of the selected option. On the language pages it is a row number instead.
	 */
	private static int cursor;

	private static int historyTop;

	/**
	 * Stack of cursor positions left by navigateTo. historyTop is its top index and -1 when it is
	 * empty.
	 */
	private static int[] history;

	/**
	 * False while setPage or navigation is rebuilding the page. drawPage draws nothing until it is
	 * true again.
	 */
	private static boolean layoutValid = true;

	/**
	 * Geometry of the title-screen panel. textX and textY are the width and height of its option
	 * area.
	 */
	private static int titleY;

	private static int panelWidth;

	private static int panelHeight;

	private static int textX;

	private static int textY;

	private static int boxTop;

	private static int boxBottom;

	private static int padTop;

	private static int padBottom;

	private static int padLeft;

	private static int padRight;

	private static boolean scrollArrows = true;

	private static boolean centerText = true;

	/**
	 * Text-list scroll position and its greatest value, both counted in text lines rather than
	 * pixels.
	 */
	private static int scrollPos;

	private static int scrollMax;

	public static int viewHeight;

	public static int viewWidth;

	/**
	 * Text ids shown by drawList, one per paragraph.
	 */
	private static int[] listItems;

	private static int totalListSize;

	/**
	 * Whole lines that fit inside the list box. One scroll step moves the list by a full view.
	 */
	private static int scrollStep;

	private static int itemSpacing = 1;

	/**
	 * Spare pixels below the last whole line, halved to centre the lines vertically when the list
	 * scrolls.
	 */
	private static int scrollOffset = 0;

	public static boolean autoScroll = false;

	/**
	 * Cycles from 0 to 600 ms while autoScroll is on. The down arrow is hidden during the first
	 * 300 ms of each cycle.
	 */
	private static long arrowBlinkTimer;

	/**
	 * Gallery tick-box size basis, 1.5 times the height of icons[17]. The box is half of it.
	 */
	private static int rowHeight;

	/**
	 * Index in scriptOps of the first entry of each gallery row. currentRow selects the row shown.
	 */
	private static int[] rowStarts;

	private static int currentRow;

	/**
	 * Number of text lines a gallery row may hold, computed in setPage.
	 */
	private static int maxRowWidth;

	/**
	 * Entries in the last gallery row. The other rows take their size from the difference of
	 * rowStarts.
	 */
	private static int rowCount;

	/**
	 * Text id and pixel shift of the banner that scrolls across the gallery's bottom panel.
	 */
	private static int bannerIndex;

	private static int bannerX;

	/**
	 * True when the options do not all fit. The list is then drawn starting visibleOffset options
	 * above the cursor, with arrows and 12 px kept for them.
	 */
	private static boolean paged;

	/**
	 * Pixel height of the cell last measured or drawn.
	 */
	private static int cellWidth;

	/**
	 * Row of the cursor among the visible options. On the language pages it is the highlighted
	 * language.
	 */
	private static int visibleOffset;

	/**
	 * Options that fit in the list area, and the pixel height they take.
	 */
	private static int visibleCount;

	private static int visibleSize;

	private static int headerHeight;

	/**
	 * Language row captured when the player confirms on page 0 or 5, before the cursor is moved to
	 * 0.
	 */
	private static int savedCursor;

	public static boolean hasSaveData = false;

	/**
	 * True while the menu was opened from play by startNewGame. It changes which options
	 * isOptionAllowed lets through and where back and confirm lead.
	 */
	private static boolean secondaryMode = false;

	private static boolean helpOpen = false;

	/**
	 * Text shown in place of option 102, and the page it opens, for normal mode (primary) and
	 * secondaryMode (secondary).
	 */
	private static short primaryIcon;

	private static int primaryAction;

	private static short secondaryIcon;

	private static int secondaryAction;

	public static Image[] icons;

	public static int iconInset;

	/**
	 * Index into icons drawn at the left or right softkey corner, -1 for none.
	 */
	private static int leftIcon;

	private static int rightIcon;

	/**
	 * Counter in updatePage's gallery branch that bounces between -1 and 4.
	 */
	private static byte animPhase;

	private static byte animDir;

	/**
	 * Toggled every 500 ms. Option 219 is drawn only while it is on, unless that option is
	 * selected.
	 */
	private static boolean blinkOn;

	private static long blinkTimer;

	/**
	 * Linear search of keyCodes. Any code not in the table gives 26, so unlisted keys all share
	 * bit 26. Example: KEY_NUM5 (53) gives 5 and its bit is 32.
	 */
	private static int findKeyIndex(int keyCode)
	{
		int i = 0;
		while(true)
		{
			if(i >= keyCodes.length)
			{
				return 26;
			}
			if(keyCodes[i] == keyCode)
			{
				break;
			}

			++i;
		}

		return i;
	}

	/**
	 * Takes the key in four steps: debounce key -21, resume on 5 while paused, track digit
	 * sequences, then queue the matching masks.
	 */
	public final void keyPressed(int keyCode)
	{
		if(keyCode == -21)
		{
			long now = System.currentTimeMillis();
			if(now - lastSoftKeyTime < 500L)
			{
				return;
			}

			lastSoftKeyTime = System.currentTimeMillis();
		}

		// While paused, only KEY_NUM5 counts. It also drops queued and delivered keys so that
		// nothing pressed before the pause acts after it.
		if((gameState & 3) == 3)
		{
			if(keyCode == KEY_NUM5)
			{
				keyCount = (activeKeyCount = 0);

				restartGame();
			}

			return;
		}

		// digits typed in sequence are matched against the cheat codes
		if(numericKeysEnabled && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			// Example: with keyInput 1234, pressing 5 gives 12345. Beyond eight digits the modulo
			// drops the oldest digit, so a sequence matches wherever it ends.
			keyInput *= 10;
			keyInput += keyCode - KEY_NUM0;
			switch(keyInput %= keyLimit)
			{
			case 61363848:
				pendingFlags |= 2;
				keyInput = 0;
				break;
			case 84838484:
				pendingFlags |= 1;
				keyInput = 0;
				break;
			}

		}

		int keyBit;
		// Engine.onKey gets the key's bit before the mask check, so it sees presses even when
		// keyMasks is null or the queue is full.
		Engine.onKey(keyBit = 1 << findKeyIndex(keyCode));

		if(keyMasks == null)
		{
			return;
		}

		if(keyCount >= 6)
		{
			return;
		}

		// A key that sits in several masks queues several entries, and pressing the same key twice
		// queues it twice, all within the limit of 6.
		for(int i = 0; i < keyMasks.length && keyCount < 6; ++i)
		{
			if((keyMasks[i] & keyBit) > 0)
			{
				keyQueueMasks[keyCount] = keyMasks[i];
				keyHoldTimes[keyCount] = 0L;
				keyCount++;
			}
		}
	}

	public final void keyRepeated(int keyCode)
	{
	}

	/**
	 * In mode 0 the queue is emptied after each frame anyway, so releases are ignored.
	 */
	public final void keyReleased(int keyCode)
	{
		if(keyRepeatMode == 0)
		{
			return;
		}

		if(keyMasks == null)
		{
			return;
		}

		int keyBit = 1 << findKeyIndex(keyCode);
		// Removes every queued entry containing the released key's bit and shifts the later
		// entries down. i is stepped back so the slot that now holds the next entry is checked
		// too.
		for(int i = 0; i < keyCount; ++i)
		{
			if((keyQueueMasks[i] & keyBit) > 0)
			{
				// At i == 5 the entry is the last slot, so dropping keyCount is enough and nothing
				// needs shifting.
				if(i < 5)
				{
					System.arraycopy(keyQueueMasks, i + 1, keyQueueMasks, i, keyCount - i - 1);
					System.arraycopy(keyHoldTimes, i + 1, keyHoldTimes, i, keyCount - i - 1);
				}
				keyCount--;
				--i;
			}
		}
	}

	/**
	 * keyLimit becomes 10^8 after eight multiplications. The three arrays share the limit of 6
	 * that keyPressed and run also enforce.
	 */
	private static void initKeyState()
	{
		keyLimit = 1;

		pendingFlags = 0;

		keyInput = 0;

		for(int i = 0; i < 8; ++i) {
			keyLimit *= 10;
		}

		keyHoldTimes = new long[6];

		keyQueueMasks = new int[6];

		activeKeys = new int[6];
	}

	/**
	 * Also clears activeKeyCount, so masks from the old set already delivered this frame are not
	 * acted on.
	 */
	public static void setKeyMasks(int[] masks)
	{
		keyMasks = masks;
		sequenceIndex = activeKeyCount = 0;
	}

	public static int[] getKeyMasks()
	{
		return keyMasks;
	}

	private static void setKeyRepeatMode(int mode)
	{
		keyRepeatMode = (byte)mode;

		if(keyRepeatMode == 0)	{
			keyCount = 0;
		}
	}

	/**
	 * Resetting keyInput means a digit sequence counts only if it is typed entirely while digits
	 * are enabled.
	 */
	public static void setNumericKeysEnabled(boolean enabled)
	{
		numericKeysEnabled = enabled;
		keyInput = 0;
	}

	protected GameCanvas() {

	}

	/**
	 * Shared statics are set before Engine.init and the LoadingThread are created. Bit 4 is added
	 * last, so hideNotify cannot pause a canvas that is still half built.
	 */
	public GameCanvas(MV midletApp, Display displayDevice)
	{
		midlet = midletApp;

		instance = this;

		display = displayDevice;

		random = new Random();

		setFullScreenMode(true);

		initKeyState();

		Engine.init();

		gameThreadTask = new LoadingThread(instance);

		cloudX = 0;
		cloudY = 0;
		cloudDirection = 1;
		cloudTurned = false;
		waveDirection = 0;
		waveIndex = 0;
		waveTimer = 0L;
		System.gc();
		// Primes lastFrameTime so the first frame does not measure its time from 0.
		updateFrameDelta();
		gameState |= 4;
	}

	/**
	 * Returns the milliseconds since its previous call and restarts the frame clock. Callers use
	 * it after long work so the next frame's elapsedTime leaves that work out.
	 */
	private static long updateFrameDelta()
	{
		currentTime = System.currentTimeMillis();

		long delta = currentTime - lastFrameTime;

		lastFrameTime = currentTime;

		return delta;
	}

	/**
	 * stopGame clears gameState, so run stops queueing itself. Failures are swallowed so that
	 * notifyDestroyed is still tried.
	 */
	private static void exitMidlet()
	{
		try
		{
			stopGame();
			midlet.notifyDestroyed();
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * Loads the resource at "/" + name relative to class MV. A missing file, or any other failure,
	 * is rethrown unchecked through rethrow, so callers must catch Exception rather than
	 * IOException.
	 */
	public static DataInputStream openResource(String name)
	{
		try
		{
			String path = new StringBuffer().append("/").append(name).toString();

			InputStream resourceStream = Class.forName("MV").getResourceAsStream(path);

			if(resourceStream == null)
			{
				throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
			}

			DataInputStream dataStream = new DataInputStream(resourceStream);
			return dataStream;
		}
		catch(Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	public final void run()
	{
		try
		{
			// While paused, run sleeps 100 ms and reschedules itself without touching time, keys
			// or state, so play stays frozen.
			if(Engine.isQuitRequested())
			{
				exitMidlet();
				return;
			}
			else if((gameState & 3) == 3)
			{
				Thread.sleep(100L);

				repaint();

				display.callSerially(Ticker.instance);

				return;
			}
		}
		catch(Exception exception){
		}

		currentTime = System.currentTimeMillis();
		if(lastFrameTime == 0L)
		{
			lastFrameTime = currentTime;
		}
		if(nextFrameTime == 0L)
		{
			nextFrameTime = currentTime;
		}

		// Example: a frame starting at 1000 sets nextFrameTime to 1065. If the next run begins at
		// 1040 it sleeps 25 ms, and if it begins at 1080 it does not sleep at all.
		long waitTime = nextFrameTime - currentTime;
		if(waitTime > 0L)
		{
			try
			{
				Thread.sleep(waitTime);
			}
			catch(Exception exception)
			{
			}

			currentTime = System.currentTimeMillis();
		}

		long elapsedTime = currentTime - lastFrameTime;

		nextFrameTime = currentTime + 65L;

		if(keyMasks != null)
		{
			for(int i = 0; i < keyCount && activeKeyCount < 6; ++i)
			{
				if(keyHoldTimes[i] > currentTime)
				{
					continue;
				}

				activeKeys[activeKeyCount++] = keyQueueMasks[i];
				if(keyRepeatMode != 1 && keyHoldTimes[i] != 0L)
				{
					continue;
				}

				keyHoldTimes[i] += currentTime - keyHoldTimes[i] + 1L;
			}

			if(keyRepeatMode == 0) {
				keyCount = 0;
			}
		}

		// A non-zero Engine.interruptState takes over the whole frame, and screenState is not
		// advanced.
		if(Engine.interruptState != 0)
		{
			Engine.updateInterrupt();
		}
		else if((gameState & 3) != 3)
		{
			switch (screenState)  {

			// Startup: settings, languages, fonts and sounds are loaded. With at most one language
			// it is picked now, and pack 1 is loaded before the splash.
			case 0:
				Engine.openStorage();
				Engine.loadSettings();
				Engine.loadLanguages();
				Engine.selectFont(0);
				Engine.loadFonts();

				System.gc();

				Engine.initSound();
				Engine.loadSounds();

				if(Engine.languageNames.length <= 1)
				{
					Engine.loadLanguage(0);
				}

				Engine.loadPack(1);
				screenState = 1;
				break;

			case 1:
				if(updateSplash(elapsedTime))
				{
					screenState = 2;
				}
				break;

			case 2:
			{
				// languageCount is 1, or 2 when there is a choice of languages. With one language,
				// option 102 shows text 106 and opens page 4 directly instead of page 3.
				int languageCount = 0;

				secondaryIcon = 102;
				primaryIcon = 102;

				secondaryAction = 3;
				primaryAction = 3;

				languageCount++;

				if(Engine.languageNames.length > 1)
				{
					languageCount++;
				}

				if(languageCount == 1)
				{
					primaryIcon = 106;
					primaryAction = 4;
				}

				if(icons == null)
				{
					loadIcons();
				}

				startGameThread();

				Engine.loadPack(5);

				loadLevelData();

				hasSaveData = GameState.peekSave(0);

				GameScreen.resetMode();

				Flags.reset(true);

				resetMenu();

				setMenuMode(1);

				// Without save 1, the first run goes to language page 0 when several languages
				// exist and none is chosen, and to page 1 otherwise. With save 1, it is loaded and
				// page 1 is opened.
				if(!GameState.peekSave(1))
				{
					GameState.setSpeed(1);

					if((Engine.languageNames.length > 1) && (selectedIndex == -1))
					{
						navigateTo(0);
					}
					else
					{
						navigateTo(1);
					}
				}
				else
				{
					GameState.loadGame(1);

					navigateTo(1);
				}

				// Navigation may have changed screenState (selectOption or applySoundSetting), so
				// state 8 is set only when it is still 2.
				if(screenState == 2)
				{
					screenState = 8;
				}

				startSound();

				stopGameThread();
				break;
			}

			case 3:
				GameState.tick(elapsedTime);
				break;

			case 4:
				// Waits for Engine.updateRestart, then opens page 2 with no history, so back
				// cannot return to the first-run pages.
				if(Engine.updateRestart(elapsedTime))
				{
					navigateTo(2);
					historyTop = -1;

					screenState = 8;

					if(soundEnabled)
					{
						playSound(0);
					}

					Engine.pendingData = null;
				}
				break;

			case 5:
				if(Engine.updateExit(elapsedTime))
				{
					screenState = 7;
				}
				break;

			case 7:
				exitMidlet();
				break;

			case 8:
				// Digit sequences are accepted only on page 2 while Engine.updateTitle returns
				// true. On any other page, or while it returns false, digit entry is switched off.
				if(Engine.updateTitle(elapsedTime))
				{
					if(!numericKeysEnabled)
					{
						setNumericKeysEnabled(true);
					}

					updatePage(elapsedTime);
				}
				else
				{
					setNumericKeysEnabled(false);
				}

				if(currentPage != 2)
				{
					setNumericKeysEnabled(false);
				}
				break;

			case 9:
				updatePage(elapsedTime);
				break;

			case 10:

				startGameThread();

				history = null;

				Engine.loadPack(0);

				Engine.loadPack(6);
				Engine.loadPack(2);
				Engine.loadPack(3);
				Engine.loadPack(7);
				Engine.loadPack(8);
				Engine.loadPack(4);

				adjustProgressDelay(5);
				Engine.unloadPack(5);

				// startNewGame gets false for pendingAction 1, and also when pendingFlags is 1
				// unless pendingAction is 3. Every other case passes true.
				if((pendingAction != 1) && ((pendingFlags != 1) || (pendingAction == 3)))
				{
					GameState.startNewGame(true);
				}
				else
				{
					GameState.startNewGame(false);
				}

				if((pendingAction == 2) && (pendingFlags == 0) && soundEnabled)
				{
					Engine.stopAllSounds();
				}

				if(pendingAction == 3)
				{
					pendingFlags = 0;
				}
				else if((pendingAction == 4) && (pendingFlags == 0))
				{
					GameState.resetFlags();
				}

				if(pendingFlags == 1)
				{
					GameState.startLevel();

					stopSound();
				}

				if(needsRedraw)
				{
					GameState.refreshWorld();

					stopSound();
				}
				else
				{
					adjustProgressDelay(60);

					GameState.setSpeed(1);
				}

				needsRedraw = false;

				adjustProgressDelay(80);

				// A bar still below 99 is set to step every 50 ms and given a second, so it
				// visibly reaches the end before play starts.
				if(progress < 99)
				{
					setProgressDelay(99);

					try
					{
						Thread.sleep(1000L);
					}
					catch(Exception exception1)
					{
					}
				}

				setMenuMode(0);

				screenState = 3;

				stopGameThread();

				// If the game was paused during loading, gameOver is set and the start sound is
				// skipped.
				if((gameState & 3) == 3)
				{
					gameOver = true;
					break;
				}

				playSound(1);
				break;

			case 11:
			{
				startGameThread();

				setSoftkeys(21, -1);

				int[] items;

				(items = new int[1])[0] = 114;
				// Shows text 114 in a 126 by 133 box, then state 12 waits for the player.
				setListItems(items, 126, 133, 126, 133, 1);

				screenState = 12;

				stopGameThread();
				break;
			}

			case 12:
			{
				for(int i = 0; i < activeKeyCount; i++) {
					switch(activeKeys[i]) {

					// Confirm starts loading (state 10) only once autoScroll has finished, and
					// drops the other keys of the frame.
					case 4096:
					case 65568:
						if(!autoScroll)
						{
							screenState = 10;

							activeKeyCount = 0;
						}
						break;

					case 4194308:
						scrollList(elapsedTime, -1);
						break;

					case 16777472:
						scrollList(elapsedTime, 1);
						break;
					}
				}

				scrollList(elapsedTime, 0);

				if(!autoScroll)
				{
					setSoftkeys(21, -1);
				}

				break;
			}

			case 14:
				break;

			case 15:
				break;
			}
		}

		// The frame clock is set to this frame's start (after sleeping), so the next elapsedTime
		// is about 65 ms.
		lastFrameTime = currentTime;
		activeKeyCount = 0;

		// A pause started by hideNotify sets bit 8 first. run waits here until pauseIfActive has
		// finished setting the paused state, then calls Engine.afterPause and clears bit 8.
		if(((gameState & 8) == 8) || ((gameState & 3) == 3))
		{
			while((gameState & 3) != 3)
			{
				try
				{
					Thread.sleep(1L);
				}
				catch(Exception exception2)
				{
				}
			}

			Engine.afterPause();

			gameState &= -9;
		}
		// Run reschedules itself only while bit 1 is set, so stopGame ends the loop after this
		// frame.
		if((gameState & 1) == 1)
		{
			repaint();

			display.callSerially(Ticker.instance);
		}

	}

	public final void paint(Graphics graphics)
	{
		try
		{
			if(Engine.isQuitRequested())
			{
				return;
			}

			// Loading scene: background, a 15 px bar at the top and bottom, and text 115 in the
			// top bar. The text is left out in state 2 and on pages 0 and 5 of state 8. In state
			// 10 the percentage is shown, and "..." once it reaches 100.
			if(threadActive == 1)
			{
				drawBackground(graphics);

				graphics.setClip(0, 0, 128, 149);

				graphics.setColor(20334);

				graphics.fillRect(0, 0, 128, 15);

				if((screenState != 2) && ((screenState != 8) || ((currentPage != 5)
						&& (currentPage != 0))))
				{
					Engine.drawText(graphics, 115, 0, 0, 128, 149, 0, 3);
				}

				graphics.setClip(0, 0, 128, 149);

				graphics.fillRect(0, 134, 128, 15);

				if(screenState == 10)
				{
					if(progress <= 99)
					{
						Engine.drawString(graphics, (new StringBuffer()).append("").append(progress)
								.append("%").toString(), 64, 134, 17);
					}
					else
					{
						Engine.drawString(graphics, "...", 64, 134, 17);
					}

					graphics.setClip(0, 0, 128, 149);

				}

				return;
			}

			if(Engine.interruptState != 0)
			{
				Engine.paintInterrupt(graphics);

				return;
			}

			switch(screenState)
			{
			case 1:
				if((splashIndex < 0) || (splashImage == null))
					break;

				graphics.setClip(0, 0, 128, 149);

				graphics.setColor(splashBgColor);

				graphics.fillRect(0, 0, 128, 149);

				graphics.drawImage(splashImage, 64, 74, 3);
				break;

			case 3:
				GameState.render(graphics);
				// The softkey bar and icons are hidden while GameScreen fades, during cinematics
				// and while an alarm runs. During an alarm, icon 13 alone is drawn whenever the
				// alarm is inactive or in its blink-on phase.
				if(!GameScreen.isFading() && !Flags.cinematic && (GameScreen.alarmTimer == -1L))
				{

					graphics.setClip(0, 0, screenWidth, screenHeight);

					int iconY = 142;

					boolean notChat = (Dialog.active && (Dialog.getMode() == 4));

					if(((leftIcon != -1) || (rightIcon != -1)) && !notChat)
					{
						drawBarFrame(graphics, screenHeight - 15, false, true);
					}

					// In dialog mode 4 the bar is left out and the icons move to screenHeight -
					// iconInset.
					if(notChat)
					{
						iconY = screenHeight - iconInset;
					}

					drawIcons(graphics, iconY);
				}else if((GameScreen.alarmTimer != -1L) && (!GameScreen.alarmActive || GameScreen.alarmBlink))
				{
					graphics.setClip(0,0, screenWidth, screenHeight);
					graphics.drawImage(icons[13], iconInset, 142, 3);
				}


				break;

			case 4:
				Engine.paintScreen(graphics);
				break;

			case 5:
				Engine.paintScreen(graphics);
				break;

			case 8:
				drawPage(graphics);

				Engine.paintScreen(graphics);
				break;

			case 9:
				drawPage(graphics);
				break;

			case 12:

				drawScreen(graphics);

				drawIcons(graphics, screenHeight - iconInset);

				break;

			case 14:
				break;

			case 15:
				break;

			}

			// The pause overlay is drawn last so it covers whatever the state drew.
			if((gameState & 3) == 3)
			{
				Engine.paintPause(graphics);
			}
		}
		catch(Exception exception)
		{
		}
	}

	public final void hideNotify()
	{
		pauseIfActive();
	}

	/**
	 * Pauses only after construction (bit 4), when Engine.pauseEnabled is true, and while running
	 * and not already paused or pausing. Bit 8 tells run to wait for the pause to finish.
	 */
	public static void pauseIfActive()
	{
		if(((gameState & 4) == 4) && Engine.pauseEnabled)
		{
			if(((gameState & 1) == 1) && ((gameState & 3) != 3) && ((gameState & 8) != 8))
			{
				gameState |= 8;

				Engine.onPause();

				gameState = 3;
			}
		}
	}

	/**
	 * Acts only while paused. gameState ends at 5 (bits 1 and 4), which resumes run and keeps
	 * pausing possible. updateFrameDelta keeps the paused time out of the next frame.
	 */
	public static void restartGame()
	{
		if((gameState & 3) == 3)
		{
			System.gc();

			Engine.reloadAfterPause();

			System.gc();

			Engine.onResume();

			gameState = 1;

			gameState = 5;

			updateFrameDelta();
		}
	}

	public static void stopGame()
	{
		if((gameState & 1) == 1)
		{
			gameState = 0;
		}
	}

	/**
	 * Does nothing if already active. threadActive is set before the thread starts, so paint
	 * switches to the loading scene at once. The call blocks until the task reports running.
	 */
	public static void startGameThread()
	{
		if(threadActive != 0)
		{
			return;
		}

		Engine.stopAllSounds();
		threadActive = 1;

		resetGameState();

		new Thread(gameThreadTask).start();

		while(!gameThreadTask.running)
		{
			try
			{
				Thread.sleep(1L);
			}
			catch(InterruptedException exception) {}
		}
	}

	/**
	 * Signals the task and polls every 250 ms until it clears stopping. Keys pressed during
	 * loading are then dropped, and the frame clock is restarted so loading time is not counted as
	 * frame time.
	 */
	public static void stopGameThread()
	{
		if(threadActive == 0)
		{
			return;
		}

		LoadingThread pauseGame = gameThreadTask;
		if(pauseGame.running)
		{
			pauseGame.stopping = true;
			pauseGame.running = false;

			while(pauseGame.stopping)
			{
				try
				{
					Thread.sleep(250L);
				}
				catch(InterruptedException interruptedexception) {}
			}
		}

		resetGameState();

		keyCount = 0;
		activeKeyCount = 0;

		updateFrameDelta();

		threadActive = 0;
	}

	public static void tickAnimation()
	{
		// moon movement
		if(cloudX < 128)
		{
			cloudX += 20;
		}
		else
		{
			cloudX = 0;
			cloudDirection = 1;
			cloudTurned = false;
		}

		// Example: cloudX goes 20, 40, 60, 80. At 80 the direction flips, so the moon rises 2 px
		// per tick and then falls.
		if(cloudX > 64 && !cloudTurned)
		{
			cloudDirection = -cloudDirection;
			cloudTurned = true;
		}

		cloudY += 2 * cloudDirection;

		// background colour cycling
		if((waveTimer += 250L) > 1000L)
		{
			waveTimer = 0L;

			if(waveDirection == 0)
			{
				if(++waveIndex == palette.length - 1)
				{
					waveDirection = 1;
				}
			}
			else if(--waveIndex == 0)
			{
				waveDirection = 0;
			}
		}

		// elapsedTimer is the real time since the last call plus 250. Once the gathered time
		// exceeds progressDelay, the bar advances by elapsedTimer / progressDelay steps, and by at
		// least one. Example: delay 100 and elapsed 350 give 3 steps.
		long elapsedTimer = 250L + (System.currentTimeMillis() - lastRepaintTime);
		if((progressAccum += elapsedTimer) > progressDelay)
		{
			progressAccum = 0L;

			int repaintTimes;
			int repaintCnt;

			repaintTimes = progressDelay > 0 ?
					(int)(elapsedTimer / progressDelay) : 1;

			if(repaintTimes > 1)
			{
				repaintCnt = repaintTimes;
			}
			else
			{
				repaintCnt = 1;
			}

			setProgress(progress + repaintCnt);
		}

		lastRepaintTime = System.currentTimeMillis();

		System.gc();

		// serviceRepaints forces the paint now, as this runs on the loading thread rather than
		// from run.
		instance.repaint();

		instance.serviceRepaints();
	}

	/**
	 * Returns true once no spl<n>.png exists for the next index, which ends the splash state.
	 */
	private static boolean updateSplash(long elapsedTime)
	{
		splashTimer += elapsedTime;

		for(int i = 0; i < activeKeyCount; i++)
		{
			// Bit 26 is what findKeyIndex gives to key code -32766 and to every unlisted code.
			if((activeKeys[i] & 0x4000000) > 0)
			{
				exitMidlet();
			}
		}

		if((splashTimer >= 2000L) || (splashIndex == -1))
		{
			splashTimer = 0L;

			splashIndex = (short)(splashIndex + 1);

			splashImage = null;

			int bgColor = 0;
			DataInputStream splashStream = null;
			try
			{
				int skipFactor = 0;

				String splashPngString = new StringBuffer().append("spl")
						.append(splashIndex).append(".png").toString();

				splashStream = openResource(splashPngString);

				// Skips the 8-byte PNG signature. Each chunk is a length, a type, the data and a
				// 4-byte CRC.
				splashStream.skip(8L);

				// walk the PNG chunks up to the PLTE chunk and read its first colour
				for(int chunkType = 0; chunkType != 0x504c5445; chunkType = splashStream.readInt())
				{
					// Skips the previous chunk's data and CRC (length + 4), reads the next length,
					// and then the loop update reads that chunk's type. Example: the 13-byte IHDR
					// chunk is skipped as 17 bytes.
					splashStream.skip(skipFactor);

					skipFactor = splashStream.readInt();
					skipFactor += 4;
				}

				// Reads the first palette entry as 0xRRGGBB. If there is no PLTE chunk, readInt
				// hits the end of the file first and the colour stays 0.
				for(int i = 0; i < 3; i++)
				{
					bgColor <<= 8;
					bgColor += splashStream.readUnsignedByte();
				}

				splashStream.close();
			}
			catch(Exception exception)
			{
				try
				{
					if(splashStream != null)
					{
						splashStream.close();
					}
				}
				catch(Exception closeException) {}
			}

			splashBgColor = bgColor;

			try
			{
				splashImage = Image.createImage(new StringBuffer().append("/spl")
						.append(splashIndex).append(".png").toString());
			}
			catch(Exception exception1) {}

			updateFrameDelta();
			if(splashImage == null)
			{
				return true;
			}
		}

		return false;
	}

	public static int integerSqrt(int i)
	{
		return (int)Math.sqrt(i);
	}

	/**
	 * Builds the standard reflected CRC-32 table (polynomial 0xEDB88320, as used by zlib and PNG)
	 * only once.
	 */
	public static void initCrcTable()
	{
		if(crcTable != null)
		{
			return;
		}

		crcTable = new int[256];
		for(int base = 0; base < 256; base++)
		{
			int current = base;

			for(int bit = 8; --bit >= 0;)
			{
				if((current & 1) != 0)
				{
					current = 0xedb88320 ^ (current >>> 1);
				}
				else
				{
					current >>>= 1;
				}
			}

			crcTable[base] = current;
		}
	}

	/**
	 * Table-driven CRC-32 over length bytes from start. It needs initCrcTable to have run since
	 * the last releaseCrcTable. The result is the unsigned 32-bit value in a long, for example
	 * 0xCBF43926 for the ASCII bytes "123456789".
	 */
	public static long crc32(byte[] buffer, int start, int length)
	{
		int crc = -1;
		int position = start;
		int remaining = length;
		while(--remaining >= 0)
		{
			crc = crcTable[(crc ^ buffer[position++]) & 0xff]
							^ (crc >>> 8);
		}

		return (~crc & 0xffffffffL);
	}

	public static void releaseCrcTable()
	{
		crcTable = null;
	}

	private static void resetGameState()
	{
		cloudX = 0;
		cloudY = 0;
		cloudDirection = 1;
		cloudTurned = false;
		// setProgress(0) clamps to 1, and a delay of 5 fps gives 1000 ms per step.
		setProgress(0);

		progressAccum = 0L;

		setProgressDelay(5);

		progressStartTime = System.currentTimeMillis();

		lastRepaintTime = System.currentTimeMillis();

		System.gc();
	}

	/**
	 * Values below 1 become 1 and values above 99 become 100, so 100 is reached only by jumping
	 * past 99.
	 */
	public static void setProgress(int percentage)
	{
		if(percentage < 1)
		{
			percentage = 1;
		}

		if(percentage > 99)
		{
			percentage = 100;
		}

		progress = percentage;
	}

	/**
	 * The argument is a target percentage. The current step rate is recovered as 5000 /
	 * progressDelay, and the rate needed, target divided by whole seconds since resetGameState, is
	 * added or subtracted. Example: rate 5, target 60 after 4 s, progress 30 gives 5 + 15 = 20, so
	 * 250 ms per step. The early return within the first second also avoids dividing by zero.
	 */
	public static void adjustProgressDelay(int elapsedTime)
	{
		int targetTime = 5000 / progressDelay;

		long timeElapsedSinceSet = System.currentTimeMillis() - progressStartTime;

		if(timeElapsedSinceSet < 1000L)
		{
			return;
		}

		int timeRemaining = elapsedTime / (int)(timeElapsedSinceSet / 1000L);

		if(progress > elapsedTime)
		{
			setProgressDelay(targetTime - timeRemaining);
		}
		else
		{
			setProgressDelay(targetTime + timeRemaining);
		}
	}

	public static int getProgress()
	{
		return progress;
	}

	/**
	 * Example: fps 99 gives 50 ms per step, and fps 0 or below counts as 1, so 5000 ms per step.
	 */
	public static void setProgressDelay(int fps)
	{
		if(fps < 1)
		{
			fps = 1;
		}

		progressDelay = (5000 / fps);
	}

	public static boolean canAdvance(Unit pos, int x, int y)
	{
		// Blocks only a unit whose step is 0 and whose cell below (y + 1) has type 2.
		if((pos.step == 0) && GameState.isCellType(x, y + 1, 2))
		{
			return false;
		}

		return true;
	}

	public static boolean isMenuOpen()
	{
		if(pendingAction == 2)
		{
			return true;
		}

		return false;
	}

	/**
	 * The array is created before reading, so if the resource is short or missing the remaining
	 * entries stay 0 and no error is shown.
	 */
	public static void loadLevelData()
	{
		bhvData = new long[936];
		try
		{
			DataInputStream bhvStream = openResource("bhv");

			for(int i = 0; i < 936; i++)
			{
				bhvData[i] = bhvStream.readLong();
			}

			bhvStream.close();
		}
		catch(Exception exception) {}
	}

	/**
	 * These pages have nothing to choose, so confirm does nothing and drawMenuBottom shows no left
	 * softkey.
	 */
	private static boolean isInteractivePage()
	{
		if(currentPage == 7)
		{
			return false;
		}

		if(currentPage == 11)
		{
			return false;
		}

		if(currentPage == 15)
		{
			return false;
		}

		if(currentPage == 19)
		{
			return false;
		}

		if(currentPage == 20)
		{
			return false;
		}

		if(currentPage == 22)
		{
			return false;
		}

		if(currentPage == 23)
		{
			return false;
		}

		if(currentPage == 24)
		{
			return false;
		}

		return true;
	}

	/**
	 * Acts on the text id under the cursor, page by page. Ids that are not listed for the current
	 * page do nothing.
	 */
	private static void handleOption()
	{
		switch(currentPage)
		{
		case 0:
			switch(scriptOps[cursor])
			{
			case 217:
				selectOption(savedCursor, true);
				break;
			}

			break;

		case 1:
			switch(scriptOps[cursor])
			{
			case 104:
				applySoundSetting(true, true);
				break;

			case 105:
				applySoundSetting(false, true);
				break;
			}

			break;

		case 2:
			switch(scriptOps[cursor])
			{
			case 100:
				navigateTo(8);
				break;

			case 102:
				navigateTo(3);
				break;

			case 103:
				navigateTo(6);
				break;

			case 214:
				startMode(false, false);
				break;

			// Continue: sets pendingAction 1 with a refresh, clears the digit sequences, and goes
			// straight to the loading state.
			case 215:
				Engine.stopSound(32768);
				clearHeaderImages();
				pendingAction = 1;
				screenState = 10;
				needsRedraw = true;
				pendingFlags = 0;
				break;

			case 219:
				Engine.selectSlot(0);
				break;

			case 220:
				Engine.selectSlot(1);
				break;

			case 221:
				Engine.selectSlot(2);
				break;
			}

			break;

		case 3:
			switch(scriptOps[cursor])
			{
			case 106:
				navigateTo(4);
				break;
			case 110:
				navigateTo(13);
				break;
			case 217:
				navigateTo(5);
				break;
			}

			break;

		case 4:
			switch(scriptOps[cursor])
			{
			case 104:
				applySoundSetting(true, false);
				navigateTo(3);
				break;

			case 105:
				applySoundSetting(false, false);
				navigateTo(3);
				break;
			}

			break;

		case 5:
			switch(scriptOps[cursor])
			{
			case 217:

				selectOption(savedCursor, false);

				navigateTo(3);

				break;
			}

			break;

		case 6:
			switch(scriptOps[cursor])
			{
			case 118:
				navigateTo(19);
				break;

			case 122:
				navigateTo(20);
				break;

			case 216:
				navigateTo(7);
				break;
			}

			break;

		case 8:
			switch(scriptOps[cursor])
			{
			case 107:
				exitToMenu();
				break;
			}

			break;

		case 9:
			switch(scriptOps[cursor])
			{
			case 223:
				startMode(false, false);
				break;
			}

			break;

		case 10:
			switch(scriptOps[cursor])
			{
			case 100:
				navigateTo(8);
				break;

			case 101:
				navigateTo(16);
				break;

			case 102:
				navigateTo(3);
				break;

			case 103:
				navigateTo(6);
				break;

			case 116:
				navigateTo(18);
				break;

			case 132:
				navigateTo(11);
				break;

			case 208:
				navigateTo(12);
				break;

			case 209:
				navigateTo(17);
				break;

			case 210:
				returnToTitle();
				break;
			}

			break;

		case 12:
			switch(scriptOps[cursor])
			{
			case 212:
				resumeGame();
				break;
			}

			break;

		case 13:
			switch(scriptOps[cursor])
			{
			case 111:
				GameState.setSpeed(1);
				GameState.saveSettings();
				navigateTo(3);
				break;

			case 112:
				GameState.setSpeed(2);
				GameState.saveSettings();
				navigateTo(3);
				break;
			}

			break;

		case 14:
			break;

		case 16:
			switch(scriptOps[cursor])
			{
			case 108:
				exitToMenu();
				break;
			}

			break;

		case 17:
			switch(scriptOps[cursor])
			{
			case 213:
				resumeGame();
				break;
			}

			break;

		case 18:
			switch(scriptOps[cursor])
			{
			case 117:
				exitToMenu();
				break;
			}

			break;

		case 21:
			switch(scriptOps[cursor])
			{
			case 104:
				startMode(false, false);
				break;

			case 105:
				startMode(false, true);
				break;
			}

			break;
		}
	}

	/**
	 * isOptionAllowed(-1) is always true, so scans over scriptOps stop at a page's end. On page
	 * 10, ids 208, 100 and 116 need Flags 10 set and 209 and 101 need it clear, so exactly one of
	 * each pair shows.
	 */
	private static boolean isOptionAllowed(int option)
	{
		if((currentPage == 2) && (option == 215) &&
				!hasSaveData)
		{
			return false;
		}

		if((currentPage == 2) && (option == 219) &&
				((Engine.slotAvailable == null) || !Engine.slotAvailable[0]))
		{
			return false;
		}

		if((currentPage == 2) && (option == 220) &&
				((Engine.slotAvailable == null) || !Engine.slotAvailable[1]))
		{
			return false;
		}

		if((currentPage == 2) && (option == 221) &&
				((Engine.slotAvailable == null) || !Engine.slotAvailable[2]))
		{
			return false;
		}

		if((currentPage == 3) && (option == 217))
		{
			if(secondaryMode || (Engine.languageNames.length < 2))
			{
				return false;
			}
		}

		if((currentPage == 3) && (option == 110) && !secondaryMode)
		{
			return false;
		}

		if((currentPage == 6) && (option == 216) &&
				secondaryMode)
		{
			return false;
		}

		if((currentPage == 10) && (option == 208) &&
				!Flags.isSet(10))
		{
			return false;
		}

		if((currentPage == 10) && (option == 209) &&
				Flags.isSet(10))
		{
			return false;
		}

		if((currentPage == 10) && (option == 100) &&
				!Flags.isSet(10))
		{
			return false;
		}

		if((currentPage == 10) && (option == 101) &&
				Flags.isSet(10))
		{
			return false;
		}

		if((currentPage == 10) && (option == 116) &&
				!Flags.isSet(10))
		{
			return false;
		}

		return true;
	}

	/**
	 * Counts the allowed options from pageStart to the page's -1. Example: page 2 with no save and
	 * no free slots counts 214, 102, 103 and 100, so 4.
	 */
	private static int countOptions()
	{
		int index = pageStart;

		int count = 0;

		while(scriptOps[index] != -1) {
			index = nextOption(index);
			count++;
		}

		return count;
	}

	/**
	 * Returns the next allowed index, or the separator that ends the page. On the last index it
	 * returns scriptOps.length.
	 */
	private static int nextOption(int currentIndex)
	{
		if(currentIndex == scriptOps.length - 1)
		{
			return currentIndex + 1;
		}

		int nextIndex = currentIndex + 1;

		while(!isOptionAllowed(scriptOps[nextIndex]))
		{
			nextIndex++;
		}

		return nextIndex;
	}

	// next allowed option, wrapping to the start of the page
	private static int nextSelectable(int currentIndex) {

		int index = currentIndex;

		do
		{
			index++;
			if(index == scriptOps.length || scriptOps[index] == -1)
			{
				index = pageStart;
			}
		} while(!isOptionAllowed(scriptOps[index]));

		return index;
	}

	/**
	 * Returns the previous allowed index. It stops on the previous page's -1, and returns -1
	 * before index 0.
	 */
	private static int previousSelectable(int index) {

		if(index == 0) {
			return index - 1;
		}

		int prevIndex = index - 1;
		while((prevIndex >= 0) && !isOptionAllowed(scriptOps[prevIndex])) {
			prevIndex--;
		}

		return prevIndex;
	}

	// previous allowed option, wrapping to the end of the page
	private static int previousOption(int index) {

		int prevIndex = index;
		do
		{
			// On stepping onto a separator or before index 0, it moves forward to the last entry
			// before the current page's -1.
			if(--prevIndex < 0 || scriptOps[prevIndex] == -1) {
				while(scriptOps[prevIndex + 1] != -1) {
					prevIndex++;
				}
			}
		} while(!isOptionAllowed(scriptOps[prevIndex]));

		return prevIndex;
	}

	/**
	 * Clears history and sets page and cursor to -1, so the next navigateTo pushes nothing and
	 * opens its page fresh.
	 */
	private static void resetMenu()
	{
		layoutValid = false;
		history = new int[scriptOps.length];
		historyTop = -1;
		currentPage = -1;
		cursor = -1;
	}

	/**
	 * Gives the page number of an index. Example: index 5 has separators at 1 and 4 before it, so
	 * page 2.
	 */
	private static int countSeparatorsBefore(int index)
	{
		int count = 0;

		for(int i = 0; i <= index; i++)
		{
			if(scriptOps[i] == -1) {
				count++;
			}
		}

		return count;
	}

	/**
	 * A page already in history is reached by popping back to it, so visiting the same pages in a
	 * loop never grows the stack. Otherwise the cursor is pushed and the table is scanned from
	 * index 0, counting separators, until the page is found.
	 */
	private static void navigateTo(int page)
	{
		layoutValid = false;

		if(historyTop >= 0)
		{
			for(int i = 0; i <= historyTop; i++) {
				if(countSeparatorsBefore(history[i]) == page) {
					historyTop = i;
					popNavigation();
					layoutValid = true;
					return;
				}
			}
		}

		if(cursor != -1)
		{
			history[++historyTop] = cursor;
		}

		cursor = (currentPage = pageStart = 0);

		if(currentPage == page)
		{
			while((scriptOps[cursor] != -1) && !isOptionAllowed(scriptOps[cursor])) {
				cursor = nextOption(cursor);
			}
		}
		else
		{
			// Each separator passed advances currentPage, and pageStart jumps to the first allowed
			// option after it. The loop ends with cursor on that option.
			while(currentPage != page)
			{
				if(scriptOps[cursor] == -1)
				{
					currentPage++;
					pageStart = nextOption(cursor);
				}

				cursor = nextOption(cursor);
			}
		}

		setPage(scriptTypes[page]);
	}

	/**
	 * Restores the page of the top history entry and the cursor saved in it.
	 */
	private static void popNavigation()
	{
		layoutValid = false;
		historyTop--;

		int nav = history[historyTop + 1];

		currentPage = countSeparatorsBefore(nav);

		cursor = nav;

		int start = nav;

		// Walks back to the separator before the saved option, or to -1 on page 0. nextOption from
		// there gives the first allowed option.
		while(start >= 0 && scriptOps[start] != -1)
		{
			start = previousSelectable(start);
		}

		if(start == 0)
		{
			pageStart = start;
		}
		else
		{
			pageStart = nextOption(start);
		}

		setPage(scriptTypes[currentPage]);
	}

	/**
	 * Moves to the next allowed option. Past the last one it wraps to the first by walking back to
	 * the page's separator.
	 */
	private static int moveCursorForward(boolean updateRow)
	{
		int row = nextOption(cursor);

		if(scriptOps[row] == -1)
		{
			int start;

			for(start = previousSelectable(row); (start > 0) &&
					(scriptOps[start] != -1); start = previousSelectable(start)) {}

			if(start != 0)
			{
				start = nextOption(start);
			}

			row = start;
		}

		cursor = row;
		return row;
	}

	/**
	 * At the first option it wraps to the last by scanning forward to the page's -1 and stepping
	 * back one.
	 */
	private static int moveCursorBackward(boolean updateRow)
	{
		int row = previousSelectable(cursor);

		if((row < 0) || (scriptOps[row] == -1))
		{
			do
			{
				row = nextOption(row);
			} while(scriptOps[row] != -1);

			row = previousSelectable(row);
		}

		return (cursor = row);
	}

	private static boolean hasHistory()
	{
		if(historyTop >= 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Opens page 10 from play in secondaryMode. screenState -1 matches no case in run, so the
	 * frame logic pauses during setup. Page 10 then runs under state 9.
	 */
	public static void startNewGame()
	{
		screenState = -1;

		startGameThread();

		Engine.loadPack(4);

		Engine.enterMenu();

		secondaryMode = true;

		resetMenu();

		clearKeyQueue();

		setMenuMode(1);

		navigateTo(10);

		screenState = 9;

		autoScroll = false;

		stopGameThread();
	}

	/**
	 * The first call shows page 11. The second returns to play through returnToTitle.
	 */
	public static void toggleHelp()
	{
		if(!helpOpen)
		{
			helpOpen = true;

			screenState = 9;

			resetMenu();

			setMenuMode(1);

			navigateTo(11);
		}
		else
		{
			helpOpen = false;
			returnToTitle();
		}
	}

	/**
	 * Draws the current page's title in the header area above y.
	 */
	private static void drawCursorIcon(Graphics graphics, int y)
	{
		graphics.setClip(0, 0, 128, 149);

		if(pageHeaders[currentPage] != -1)
		{
			Engine.drawText(graphics, pageHeaders[currentPage], 7, 4, 114, y - 2 - 2, 0, 3);
		}
	}

	private static void drawOption(Graphics graphics, int x, int y, int width, int height, int itemIndex, short iconId)
	{

		// The cell is centred on x 64, whatever x is passed, and the text is inset by 5 px on each
		// side.
		int left = 64 - width / 2;

		drawOptionFrame(graphics, left, y, width, height, itemIndex);

		Engine.drawText(graphics, iconId, left + 5, y + 1, width - 5 - 5, height - 1 - 1, 0, 3);
		int digitWidth = Engine.measure(Engine.encode("0"));
		graphics.setClip(0, 0, 128, 149);

		// Marks the current choice with an icon one digit width right of the centred text: icon 12
		// for sound on page 4, icon 14 for speed on page 13 (111 is speed 1, 112 is speed 2),
		// icons 20 and 24 beside some page 10 and page 2 options.
		if((currentPage == 4) && ((iconId == 104 && soundEnabled) || (iconId == 105 && !soundEnabled)))
		{
			graphics.drawImage(icons[12], 64 + Engine.textWidth(iconId) / 2 + digitWidth, y + height / 2, 6);
		}

		if((currentPage == 13) && (GameState.speedMultiplier == iconId - 111 + 1))
		{
			graphics.drawImage(icons[14], 64 + Engine.textWidth(iconId) / 2 + digitWidth, y + height / 2, 6);
		}

		if(currentPage == 10)
		{
			int x2 = 64 + Engine.textWidth(iconId) / 2 + digitWidth;
			int y2 = y + height / 2 + 1;

			if((iconId != 100) && (iconId != 208))
			{
				if(iconId == 116)
				{
					graphics.drawImage(icons[24], x2, y2, 6);
				}
			}
			else
			{
				graphics.drawImage(icons[20], x2, y2, 6);
			}
		}

		if((currentPage == 2) && (iconId == 100))
		{
			int x2 = 64 + Engine.textWidth(iconId) / 2 + digitWidth;
			int y2 = y + height / 2 + 1;
			graphics.drawImage(icons[20], x2, y2, 6);
		}
	}

	private static void drawOptionFrame(Graphics graphics, int x, int y, int width, int height, int itemIndex)
	{
		graphics.setClip(0, 0, 128, 149);

		// Only the selected cell is framed: a filled box with a two-tone edge. icons[17], or
		// icons[12] while pendingFlags is 1, is drawn centred on the left edge and mirrored
		// (transform 2) on the right edge.
		if(itemIndex == cursor)
		{
			graphics.setColor(15699);

			graphics.fillRect(x, y, width, height);

			graphics.setColor(5402);

			graphics.drawLine(x, y, x, y + height);

			graphics.drawLine(x, y, x + width, y);

			graphics.setColor(95375);

			graphics.drawLine(x, y + height, x + width, y + height);

			graphics.drawLine(x + width, y, x + width, y + height);

			int frameIndex = 17;

			if(pendingFlags == 1)
			{
				frameIndex = 12;
			}

			graphics.drawRegion(icons[frameIndex], 0, 0,
					icons[frameIndex].getWidth(), icons[frameIndex].getHeight(), 2, x + width,
					y + height / 2, 3);

			graphics.drawImage(icons[frameIndex], x, y + height / 2, 3);

		}
	}

	/**
	 * Icon 18 is turned by transform 7 and drawn with its bottom at y + 6. The rotation swaps its
	 * sides, so getWidth gives the drawn height.
	 */
	private static void drawUpArrow(Graphics graphics, int x, int y)
	{
		graphics.setClip(0, 0, 128, 149);
		y += 6;
		graphics.drawRegion(icons[18], 0, 0, icons[18].getWidth(), icons[18].getHeight(), 7, x + 4,
				y - icons[18].getWidth(), 17);
	}

	private static void drawDownArrow(Graphics graphics, int x, int y)
	{
		graphics.setClip(0, 0, 128, 149);
		graphics.drawRegion(icons[18], 0, 0, icons[18].getWidth(), icons[18].getHeight(), 5, x + 4, y, 17);
	}

	/**
	 * The left softkey 21 appears on interactive pages. The back softkey 23 appears when history
	 * exists, except on pages 21 and 10, and always on page 11.
	 */
	private static void drawMenuBottom(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 149);
		setSoftkeys(-1, -1);
		if(isInteractivePage())
		{
			setSoftkey(21, true);
		}
		if(hasHistory() && currentPage != 21 && currentPage != 10 || currentPage == 11)
		{
			setSoftkey(23, false);
		}
		drawIcons(graphics, screenHeight - iconInset);
	}

	private static void measureDefaultList()
	{
		measureList(114, screenHeight - (iconInset << 1) - headerHeight, 0);
	}

	// counts how many options fit into the given height, starting at the first visible one
	private static void measureList(int width, int height, int unused)
	{
		// Options on pages other than 2 lose 20 px of width. In paged mode, counting starts
		// visibleOffset options above the cursor and 12 px are kept for the arrows.
		if(currentPage != 2)
		{
			width -= 20;
		}
		int index;
		if(paged)
		{
			index = cursor;
			for(int i = 0; i < visibleOffset; i++)
			{
				index = previousOption(index);
			}
			height -= 12;
		}
		else
		{
			index = pageStart;
		}
		int used = 0;
		visibleCount = 0;
		cellWidth = 0;
		while(scriptOps[index] != -1)
		{
			int lines = Engine.lineCount(scriptOps[index], width - 5 - 5);
			if(scriptOps[index] == 219 || scriptOps[index] == 220 || scriptOps[index] == 221)
			{
				lines = 1;
			}
			// When a multi-line option would overflow, one other than the cursor is cut to one
			// line. For the cursor, rows are dropped from the top and visibleOffset is lowered
			// instead, so the whole cursor option stays visible.
			if(paged && used + (lines * Engine.lineHeight + 1 + 1) >= height && visibleCount > 0 && lines > 1)
			{
				if(index != cursor)
				{
					if(used + (Engine.lineHeight + 1 + 1) <= height)
					{
						lines = 1;
					}
				}
				else
				{
					for(int i = 0; i < lines - 1; i++)
					{
						visibleCount--;
						used -= Engine.lineHeight + 1 + 1;
						visibleOffset--;
					}
				}
			}
			cellWidth = lines * Engine.lineHeight + 1 + 1;
			// The first option is always counted, even when it alone is too tall. Example: with 14
			// px cells and a height of 100, seven fit, because the eighth would need 112.
			if(used + cellWidth >= height && visibleCount > 0)
			{
				break;
			}
			used += cellWidth;
			visibleCount++;
			if(paged)
			{
				index = nextSelectable(index);
				continue;
			}
			index = nextOption(index);
		}
		visibleSize = used;
	}

	/**
	 * Finds the smallest offset such that the options after the cursor fill the rows below it
	 * without reaching the page end. Example: with 4 options and the cursor on the third, offsets
	 * 0 and 1 run out, so it is 2.
	 */
	private static void fitVisibleOffset()
	{
		visibleOffset = -1;
		boolean wrapped;
		do
		{
			visibleOffset++;
			int index = cursor;
			wrapped = false;
			for(int i = 0; i < visibleCount - visibleOffset - 1; i++)
			{
				index = nextOption(index);
				if(scriptOps[index] == -1)
				{
					wrapped = true;
					break;
				}
			}
		} while(wrapped);
	}

	public static void loadIcons()
	{
		short[][] specs = {{0, 0, -1, -1}, {1, 0, -1, -1}, {2, 0, -1, -1}, {3, 0, -1, -1},
				{4, 0, -1, -1}, {5, 0, -1, -1}, {6, 0, -1, -1}, {7, 0, -1, -1}, {8, 0, -1, -1}, {9, 0, -1, -1},
				{10, 0, -1, -1}, {11, 0, -1, -1}, {12, 0, -1, -1}, {13, 0, -1, -1}, {14, 0, -1, -1}, {15, 0, -1, -1},
				{16, 0, -1, -1}, {17, 0, -1, -1}, {18, 0, -1, -1}, {19, 0, -1, -1}, {20, 0, -1, -1}, {21, 0, -1, -1},
				{22, 0, -1, -1}, {23, 0, -1, -1}, {24, 0, -1, -1}};
		short[] ids = new short[specs.length];
		for(short i = 0; i < ids.length; i++)
		{
			ids[i] = i;
		}
		icons = new Image[specs.length];
		// Loads images 0 to 24 in one call. Slots 16 and 10 are then set to null, so those indices
		// must not be drawn.
		icons = Engine.loadImages((byte) 98, icons, ids, specs, -1L, true);
		System.gc();
		iconInset = 8;
		icons[16] = null;
		icons[10] = null;
	}

	public static void setSoftkeys(int left, int right)
	{
		setSoftkey(left, true);
		setSoftkey(right, false);
	}

	/**
	 * Later rules override earlier ones. Icon 13 needs GameState.hasAbility(0). In play, a scene lock
	 * forces 21. A visible dialog forces 21 if it can be skipped, otherwise no left key.
	 */
	private static void setSoftkey(int icon, boolean isLeft)
	{
		if(isLeft)
		{
			leftIcon = icon;
		}
		else
		{
			rightIcon = icon;
		}
		if(icon == 13 && isLeft && !GameState.hasAbility(0))
		{
			leftIcon = -1;
		}
		if(screenState == 3 && GameScreen.mode != 0)
		{
			leftIcon = 21;
		}
		if(Dialog.active && screenState == 3)
		{
			if(Dialog.canSkip())
			{
				leftIcon = 21;
				return;
			}
			leftIcon = -1;
		}
	}

	/**
	 * Draws nothing once the game is over. Left icon 13 is hidden while the alarm blinks off or
	 * Flags.isActive() is true. The right icon is hidden under dialogs of style 3.
	 */
	public static void drawIcons(Graphics graphics, int y)
	{
		if(GameState.isGameOver())
		{
			return;
		}
		if(leftIcon != -1 && (leftIcon != 13 || !GameScreen.alarmActive || GameScreen.alarmBlink) && (leftIcon != 13 || !Flags.isActive()))
		{
			graphics.drawImage(icons[leftIcon], iconInset, y, 3);
		}
		if(rightIcon != -1 && (!Dialog.active || Dialog.active && Dialog.style() != 3))
		{
			graphics.drawImage(icons[rightIcon], screenWidth - iconInset, y, 3);
		}
	}

	/**
	 * The clip is reset to the full screen on return, so callers may draw anywhere afterwards.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		graphics.setColor(20334);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(15120468);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawBackground(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(palette[1][waveIndex]);
		graphics.fillRect(0, 0, 128, 99);

		// twinkling stars
		graphics.setColor(16777215);
		// Masking the sign bit keeps the value non-negative, so % 2 gives a 1 or 2 px star that
		// flickers from frame to frame.
		int size = 1 + (random.nextInt() & 0x7fffffff) % 2;
		graphics.fillRect(21, 39, size, size);
		size = 1 + (random.nextInt() & 0x7fffffff) % 2;
		graphics.fillRect(31, 33, size, size);
		size = 1 + (random.nextInt() & 0x7fffffff) % 2;
		graphics.fillRect(47, 35, size, size);
		size = 1 + (random.nextInt() & 0x7fffffff) % 2;
		graphics.fillRect(57, 34, size, size);
		size = 1 + (random.nextInt() & 0x7fffffff) % 2;
		graphics.fillRect(63, 39, size, size);
		size = 1 + (random.nextInt() & 0x7fffffff) % 2;
		graphics.fillRect(75, 34, size, size);
		size = 1 + (random.nextInt() & 0x7fffffff) % 2;
		graphics.fillRect(73, 24, size, size);
		graphics.fillRect(107, 24, 1, 1);
		graphics.fillRect(118, 39, 1, 1);
		graphics.fillRect(63, 63, 1, 1);
		graphics.fillRect(42, 51, 1, 1);
		graphics.fillRect(84, 51, 1, 1);
		graphics.fillRect(42, 21, 1, 1);

		// moon
		if(screenState != 8 || currentPage == 5)
		{
			graphics.setColor(palette[7][waveIndex]);
			graphics.fillArc(128 - cloudX + 9 - 13, 37 - cloudY + 9 - 13, 27, 27, 0, 360);
			graphics.setColor(palette[6][waveIndex]);
			graphics.fillArc(128 - cloudX + 9 - 11, 37 - cloudY + 9 - 11, 22, 22, 0, 360);
			graphics.setColor(palette[8][waveIndex]);
			graphics.fillArc(128 - cloudX, 37 - cloudY, 18, 18, 0, 360);
			if(waveIndex >= palette.length / 2)
			{
				graphics.setColor(palette[6][waveIndex]);
				graphics.fillArc(128 - cloudX + 6, 37 - cloudY, 13, 13, 0, 360);
			}
		}

		// trees
		graphics.setColor(palette[0][waveIndex]);
		graphics.fillArc(33, 87, 24, 24, 0, 360);
		graphics.fillArc(13, 75, 32, 32, 0, 360);
		graphics.fillArc(13, 57, 32, 28, 0, 360);
		graphics.fillArc(-7, 43, 32, 32, 0, 360);
		graphics.fillArc(68, 90, 24, 24, 0, 360);
		graphics.fillArc(76, 74, 28, 28, 0, 360);
		graphics.fillArc(92, 64, 32, 32, 0, 360);
		graphics.fillArc(108, 52, 32, 32, 0, 360);
		graphics.fillRect(0, 60, 21, 49);
		graphics.fillRect(0, 109, 32, 24);
		graphics.fillRect(104, 68, 24, 49);
		graphics.fillRect(80, 90, 48, 24);

		// ground
		graphics.setColor(palette[2][waveIndex]);
		graphics.fillRect(0, 99, 128, 50);
		graphics.setColor(palette[3][waveIndex]);
		graphics.fillRect(0, 99, 128, 16);
		graphics.setColor(palette[4][waveIndex]);
		graphics.fillRect(0, 99, 128, 8);
		graphics.setColor(palette[5][waveIndex]);
		graphics.fillRect(0, 99, 128, 2);
	}

	public static void drawScreen(Graphics graphics)
	{
		clearScreen(graphics);
		drawPanel(graphics, 0, 0, 128, 149);
		drawList(graphics, 0, 1);
	}

	/**
	 * Fills the 128 by 149 screen with black.
	 */
	public static void clearScreen(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 149);
	}

	public static void clipGame(Graphics graphics)
	{
		graphics.setClip(0, 0, GameScreen.screenWidth, 149);
	}

	public static void drawBar(Graphics graphics, int y, boolean showBack)
	{
		drawBarFrame(graphics, y, showBack, false);
	}

	/**
	 * Draws a 15 px bar. With cornersOnly only the 24 px ends are filled, so the middle stays
	 * visible. The double line sits at the top, or 14 px lower when showBack is set.
	 */
	private static void drawBarFrame(Graphics graphics, int y, boolean showBack, boolean cornersOnly)
	{
		graphics.setColor(20334);
		graphics.fillRect(0, y, 24, 15);
		graphics.fillRect(104, y, 24, 15);
		if(!cornersOnly)
		{
			graphics.setColor(20334);
			graphics.fillRect(0, y, 128, 15);
		}
		graphics.setColor(15120468);
		graphics.drawLine(0, y, 0, y + 14);
		graphics.drawLine(1, y, 1, y + 14);
		graphics.drawLine(127, y, 127, y + 14);
		graphics.drawLine(126, y, 126, y + 14);
		int offset = 0;
		if(showBack)
		{
			offset = 14;
		}
		graphics.drawLine(0, y + 1 + offset, 128, y + 1 + offset);
		graphics.drawLine(0, y + offset, 128, y + offset);
	}

	private static void layoutOptions()
	{
		layoutOptionList(114, screenHeight - (iconInset << 1) - headerHeight);
	}

	/**
	 * The header height is the title's line count times the line height plus 4. If measuring from
	 * pageStart shows that not every option fits, the list becomes paged and is measured again
	 * from the cursor.
	 */
	private static void layoutOptionList(int width, int height)
	{
		if(pageHeaders[currentPage] != -1)
		{
			headerHeight = Engine.lineHeight * Engine.lineCount(pageHeaders[currentPage], 114) + 2 + 2;
		}
		else
		{
			headerHeight = Engine.lineHeight + 2 + 2;
		}
		paged = false;
		if(currentPage != 5 && currentPage != 0)
		{
			measureList(width, height, 0);
			if(visibleCount < countOptions())
			{
				paged = true;
				visibleOffset = 0;
				measureList(width, height, 0);
			}
			else
			{
				paged = false;
				fitVisibleOffset();
			}
			// Pages 1 and 4 start on the current sound choice and page 13 on the current speed, by
			// moving the cursor that many options from the first.
			if(currentPage == 4 || currentPage == 1)
			{
				visibleOffset = soundEnabled ? 0 : 1;
				cursor += visibleOffset;
			}
			if(currentPage == 13)
			{
				visibleOffset = GameState.speedMultiplier - 1;
				cursor += visibleOffset;
			}
		}
		else
		{
			layoutLanguageList();
			if(visibleCount < Engine.languageNames.length)
			{
				paged = true;
				layoutLanguageList();
			}
			else
			{
				paged = false;
				fitVisibleOffset();
			}
			// Language pages start on the chosen language, or on row 0 when none is chosen or the
			// index is out of range.
			if((visibleOffset = selectedIndex) < 0 || visibleOffset >= Engine.languageNames.length)
			{
				visibleOffset = 0;
			}
			cursor = visibleOffset;
		}
		if(icons == null)
		{
			loadIcons();
		}
		blinkOn = true;
		blinkTimer = 500L;
	}

	private static int drawOptionsRow(Graphics graphics, int top, int width, int height)
	{
		// Centres the options in height. The return value adds the same margin below the last
		// cell.
		int y = top + (height - visibleSize) / 2;
		if(currentPage != 5 && currentPage != 0)
		{
			int index = pageStart;
			for(int i = 0; i < visibleCount; i++)
			{
				if(scriptOps[index] != 219 && scriptOps[index] != 220 && scriptOps[index] != 221)
				{
					short text;
					if((text = scriptOps[index]) == 102)
					{
						if(!secondaryMode)
						{
							text = primaryIcon;
						}
						else
						{
							text = secondaryIcon;
						}
					}
					if(text != -1)
					{
						cellWidth = Engine.lineCount(text, width - 5 - 5) * Engine.lineHeight + 1 + 1;
						graphics.setClip(0, 0, 128, screenHeight - (iconInset << 1));
						drawOption(graphics, 64, y, width, cellWidth, index, text);
						y += cellWidth;
					}
				}
				else
				{
					if(scriptOps[index] != 219 || blinkOn || index == cursor)
					{
						cellWidth = Engine.lineHeight + 1 + 1;
						int language;
						if((language = selectedIndex) < 0)
						{
							language = 0;
						}
						// Slot labels come from Engine.slotTexts at slotStride × (id - 219) plus
						// the current language id, with language 0 used before one is chosen.
						drawOption(graphics, 64, y, width, cellWidth, index,
								Engine.slotTexts[Engine.slotStride * (scriptOps[index] - 219) + Engine.languageIds[language]]);
					}
					y += cellWidth;
				}
				index = nextOption(index);
			}
		}
		else
		{
			for(int i = 0; i < Engine.languageNames.length; i++)
			{
				cellWidth = Engine.lineHeight + 1 + 1;
				graphics.setClip(0, 0, 128, screenHeight - (iconInset << 1));
				drawByteOption(graphics, 64, y, width, cellWidth, i, Engine.languageNames[i]);
				y += cellWidth;
			}
		}
		return y + (height - visibleSize) / 2;
	}

	/**
	 * Draws from visibleOffset options above the cursor, wrapping with nextSelectable. The 12 px
	 * for the arrows are taken from the height, and drawing stops once the used height passes it.
	 */
	private static int drawOptionsScrolled(Graphics graphics, int top, int width, int height)
	{
		height -= 12;
		if(currentPage != 5 && currentPage != 0)
		{
			int index = cursor;
			for(int i = 0; i < visibleOffset; i++)
			{
				index = previousOption(index);
			}
			int used = 0;
			for(int i = 0; i < visibleCount; i++)
			{
				if(scriptOps[index] != 219 && scriptOps[index] != 220 && scriptOps[index] != 221)
				{
					short text;
					if((text = scriptOps[index]) == 102)
					{
						if(!secondaryMode)
						{
							text = primaryIcon;
						}
						else
						{
							text = secondaryIcon;
						}
					}
					if(text != -1)
					{
						int lines = Engine.lineCount(text, width - 5 - 5);
						if(index != cursor && used + (lines * Engine.lineHeight + 1 + 1) > height && lines > 1)
						{
							lines = 1;
						}
						cellWidth = lines * Engine.lineHeight + 1 + 1;
						graphics.setClip(0, 0, 128, screenHeight - (iconInset << 1));
						drawOption(graphics, 64, top, width, cellWidth, index, text);
						top += cellWidth;
						used += cellWidth;
					}
				}
				else
				{
					cellWidth = Engine.lineHeight + 1 + 1;
					if(scriptOps[index] != 219 || blinkOn || index == cursor)
					{
						int language;
						if((language = selectedIndex) < 0)
						{
							language = 0;
						}
						drawOption(graphics, 64, top, width, cellWidth, index,
								Engine.slotTexts[Engine.slotStride * (scriptOps[index] - 219) + Engine.languageIds[language]]);
					}
					top += cellWidth;
					used += cellWidth;
				}
				if(used > height)
				{
					break;
				}
				index = nextSelectable(index);
			}
		}
		else
		{
			// The languages start where the cursor is the last of the visibleCount rows, or at the
			// first language.
			for(int i = Math.max(0, cursor - visibleCount + 1); i < Engine.languageNames.length; i++)
			{
				cellWidth = Engine.lineHeight + 1 + 1;
				graphics.setClip(0, 0, 128, screenHeight - (iconInset << 1));
				drawByteOption(graphics, 64, top, width, cellWidth, i, Engine.languageNames[i]);
				top += cellWidth;
			}
		}
		return top + (height - visibleSize) / 2;
	}

	/**
	 * Processes one frame of menu keys. Each confirm, back, up or down mask changes the page or
	 * the cursor.
	 */
	private static void animateMenu(long elapsedTime, int width, int height)
	{
		if((blinkTimer -= elapsedTime) < 0L)
		{
			blinkOn = !blinkOn;
			blinkTimer = 500L;
		}
		for(int i = 0; i < activeKeyCount; i++)
		{
			switch(activeKeys[i])
			{
			case 4096:
			case 65568:
				if(isInteractivePage())
				{
					// Cursor 0 holds text 217, the id handleOption expects on both language pages,
					// while savedCursor keeps the chosen row.
					if(currentPage == 5 || currentPage == 0)
					{
						savedCursor = visibleOffset;
						cursor = 0;
					}
					int target = !secondaryMode ? primaryAction : secondaryAction;
					if(scriptOps[cursor] == 102)
					{
						if(target != -1)
						{
							navigateTo(target);
						}
						return;
					}
					// When the confirm lands on the page that option 102 opens (any page but 3),
					// the choice is applied here and the menu goes back to page 2, or to page 10
					// in secondaryMode.
					if(currentPage == target && target != 3)
					{
						if(currentPage == 5)
						{
							selectOption(savedCursor, false);
						}
						else if(currentPage == 4)
						{
							applySoundSetting(scriptOps[cursor] == 104, false);
						}
						else if(currentPage == 13)
						{
							GameState.setSpeed(scriptOps[cursor] - 111);
							GameState.saveSettings();
						}
						if(!secondaryMode)
						{
							navigateTo(2);
							return;
						}
						navigateTo(10);
						return;
					}
					if(scriptOps[cursor] == 214)
					{
						// A new game goes to page 9 when a save exists, to page 21 when
						// hasPendingScreen is set and pendingFlags is not 1, and starts at once
						// otherwise.
						if(hasSaveData = GameState.peekSave(0))
						{
							navigateTo(9);
							return;
						}
						if(hasPendingScreen && pendingFlags != 1)
						{
							navigateTo(21);
							return;
						}
						startMode(false, false);
						return;
					}
					handleOption();
				}
				break;

			case 16384:
				if(currentPage == 21)
				{
					return;
				}
				if(currentPage == 10)
				{
					return;
				}
				if(hasHistory())
				{
					popNavigation();
				}
				break;

			case 4194308:
				if(currentPage != 5 && currentPage != 0)
				{
					moveCursorBackward(true);
					// At the top row, a paged list is measured again from the new cursor. An
					// unpaged list wraps visibleOffset to the last row, to match the wrapped
					// cursor.
					if(visibleOffset - 1 < 0)
					{
						if(paged)
						{
							measureList(width, height, 0);
							break;
						}
						visibleOffset = visibleCount - 1;
						break;
					}
					visibleOffset--;
					if(paged)
					{
						measureList(width, height, 0);
					}
					break;
				}
				if(visibleOffset <= 0)
				{
					visibleOffset = Engine.languageNames.length - 1;
				}
				else
				{
					visibleOffset--;
				}
				cursor = visibleOffset;
				break;

			case 16777472:
				if(currentPage != 5 && currentPage != 0)
				{
					moveCursorForward(true);
					if(visibleOffset + 1 >= visibleCount)
					{
						if(paged)
						{
							int textWidth = width;
							if(currentPage != 2)
							{
								textWidth -= 20;
							}
							int lines = Engine.lineCount(scriptOps[cursor], textWidth - 5 - 5);
							if(scriptOps[cursor] == 219 || scriptOps[cursor] == 220 || scriptOps[cursor] == 221)
							{
								lines = 1;
							}
							// A multi-line option entering at the bottom pushes the view up by its
							// extra lines, so it fits whole.
							visibleOffset -= lines - 1;
							measureList(width, height, 0);
							break;
						}
						visibleOffset = 0;
						break;
					}
					visibleOffset++;
					if(paged)
					{
						measureList(width, height, 0);
					}
					break;
				}
				if(visibleOffset >= Engine.languageNames.length - 1)
				{
					visibleOffset = 0;
				}
				else
				{
					visibleOffset++;
				}
				cursor = visibleOffset;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Rows of equal height that fit below the header, capped at the number of languages. Example:
	 * 100 px of space and 14 px rows give 7.
	 */
	private static void layoutLanguageList()
	{
		cellWidth = Engine.lineHeight + 1 + 1;
		if((visibleCount = (screenHeight - (iconInset << 1) - headerHeight) / cellWidth) > Engine.languageNames.length)
		{
			visibleCount = Engine.languageNames.length;
		}
		visibleSize = visibleCount * cellWidth;
	}

	private static void drawByteOption(Graphics graphics, int x, int y, int width, int height, int index, byte[] text)
	{
		drawOptionFrame(graphics, 64 - width / 2, y, width, height, index);
		Engine.drawBytes(graphics, text, 64, y + 1 + height / 2, 3);
		int digitWidth = Engine.measure(Engine.encode("0"));

		graphics.setClip(0, 0, 128, 149);

		// On page 5, icon 12 marks the language now in use.
		if(currentPage == 5)
		{
			if(index == selectedIndex)
			{
				graphics.drawImage(icons[12], 64 + Engine.measure(Engine.languageNames[index]) / 2 + digitWidth, y + height / 2, 6);
			}
		}
	}

	/**
	 * headerImage being null makes setPage(1) load the title images again. Digit entry is also
	 * switched off.
	 */
	private static void clearHeaderImages()
	{
		headerImage = null;

		footerImage = null;

		setNumericKeysEnabled(false);
	}

	private static int itemLines(int index)
	{
		return Engine.lineCount(listItems[index], viewWidth - padLeft - padRight);
	}

	/**
	 * Sets the text-list insets and flags. Layout 0 has none, and layouts 1 to 4 differ only in
	 * their margins.
	 */
	public static void configureLayout(int layout)
	{
		switch(layout)
		{
		case 0:
			boxTop = 0;
			boxBottom = 0;
			padTop = 0;
			padBottom = 0;
			padLeft = 0;
			padRight = 0;
			scrollArrows = false;
			centerText = false;
			return;
		case 1:
			boxTop = 4;
			boxBottom = 2;
			padTop = 6;
			padBottom = 6;
			padLeft = 0;
			padRight = 0;
			scrollArrows = true;
			centerText = true;
			return;
		case 2:
			boxTop = 2;
			boxBottom = 2;
			padTop = 6;
			padBottom = 6;
			padLeft = 5;
			padRight = 5;
			scrollArrows = true;
			centerText = true;
			return;
		case 3:
			boxTop = 2;
			boxBottom = 2;
			padTop = 6;
			padBottom = 6;
			padLeft = 5;
			padRight = 5;
			scrollArrows = true;
			centerText = true;
			return;
		case 4:
			boxTop = 2;
			boxBottom = 2;
			padTop = 6;
			padBottom = 6;
			padLeft = 2;
			padRight = 2;
			scrollArrows = true;
			centerText = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Counts the lines of all items, with spacing only between items. scrollMax is the lines left
	 * over after one view. When the list scrolls, the function calls itself again with a height
	 * that just fits, or at the maximum size. Example: line height 12, insets 18, 10 lines and a
	 * view of 100 give a step of 6 and a max of 4. Since 138 < 149, it is redone at 138, where all
	 * 10 lines fit.
	 */
	public static void setListItems(int[] items, int width, int height, int maxWidth, int maxHeight, int spacing)
	{
		scrollPos = 0;
		arrowBlinkTimer = 0L;
		viewHeight = height;
		viewWidth = width;
		listItems = items;
		scrollMax = 0;
		itemSpacing = spacing;
		totalListSize = 0;
		for(int i = 0; i < listItems.length; i++)
		{
			totalListSize += itemLines(i);
			if(listItems.length != 1 && i != listItems.length - 1)
			{
				totalListSize += itemSpacing;
			}
		}
		scrollStep = (viewHeight - boxTop - boxBottom - padTop - padBottom) / Engine.lineHeight;
		scrollMax = totalListSize - scrollStep;
		scrollOffset = 0;
		if(scrollMax > 0)
		{
			int lines = (viewHeight - boxTop - boxBottom - padTop - padBottom) / Engine.lineHeight;
			int usedHeight = boxTop + boxBottom + padTop + padBottom + lines * Engine.lineHeight;
			scrollOffset = viewHeight - usedHeight >> 1;
		}
		if(scrollMax > 0)
		{
			int fullHeight;
			if((fullHeight = totalListSize * Engine.lineHeight + boxTop + boxBottom + padTop + padBottom) < maxHeight)
			{
				setListItems(listItems, width, fullHeight, maxWidth, maxHeight, itemSpacing);
				return;
			}
			if(viewHeight != maxHeight && viewWidth != maxWidth)
			{
				setListItems(listItems, maxWidth, maxHeight, maxWidth, maxHeight, itemSpacing);
			}
		}
	}

	/**
	 * Direction 0 only advances the autoScroll timers. autoScroll ends once the bottom is reached.
	 */
	public static void scrollList(long elapsedTime, int direction)
	{
		if(autoScroll && (arrowBlinkTimer += elapsedTime) > 600L)
		{
			arrowBlinkTimer = 0L;
		}
		if(autoScroll && scrollPos >= scrollMax)
		{
			autoScroll = false;
		}
		scrollBy(0, direction);
	}

	/**
	 * Moves by a whole view. Going down can pass scrollMax (0 to 6 when it is 4), and drawList
	 * still shows the end.
	 */
	public static void scrollBy(int horizontal, int vertical)
	{
		if(vertical != 0 && horizontal == 0)
		{
			if(vertical < 0 && scrollPos >= scrollStep)
			{
				scrollPos -= scrollStep;
			}
			if(vertical > 0 && scrollPos < scrollMax)
			{
				scrollPos += scrollStep;
			}
		}
	}

	public static void drawList(Graphics graphics, int x, int y)
	{
		int left = x + padLeft;
		int width = viewWidth - padRight - padLeft;
		int top = y + boxTop + padTop;
		int height = viewHeight - padBottom - padTop - boxTop - boxBottom;
		int lineY = top + scrollOffset;
		// A single item that fits in a centred layout is centred vertically in the box.
		if(listItems.length == 1 && scrollMax <= 0 && centerText)
		{
			int centerY = lineY - padTop + (viewHeight - itemLines(0) * Engine.lineHeight >> 1);
			Engine.drawText(graphics, listItems[0], left, centerY, width, height, scrollPos, 3);
		}
		else
		{
			int skip = 0;
			int lineEnd = 0;
			for(int i = 0; i < listItems.length; i++)
			{
				lineEnd += itemLines(i);
				if(i > 0)
				{
					lineEnd += itemSpacing;
				}
				// Items that end above scrollPos are skipped. The item that contains scrollPos is
				// drawn from line skip, and later items are drawn while their first half line fits
				// above the bottom inset.
				if(scrollPos >= lineEnd)
				{
					if(lineEnd == scrollPos)
					{
						lineY += Engine.lineHeight * itemSpacing;
						height -= Engine.lineHeight * itemSpacing;
					}
				}
				else
				{
					if(scrollPos < lineEnd && (skip = scrollPos - (lineEnd - itemLines(i))) < 0)
					{
						skip = 0;
					}
					if(lineY + Engine.lineHeight / 2 <= y + viewHeight - padBottom - boxBottom)
					{
						if(listItems[i] >= 0)
						{
							Engine.drawText(graphics, listItems[i], left, lineY, width, height, skip, 6);
						}
						int nextY = lineY + Engine.lineHeight * (itemLines(i) - skip);
						int nextHeight = height - Engine.lineHeight * (itemLines(i) - skip);
						lineY = nextY + Engine.lineHeight * itemSpacing;
						height = nextHeight - Engine.lineHeight * itemSpacing;
					}
				}
			}
		}
		graphics.setClip(0, 0, 128, 149);
		if(scrollArrows)
		{
			if(scrollPos > 0)
			{
				drawUpArrow(graphics, x + (viewWidth - 8) / 2, y + 3);
			}
			if(scrollPos < scrollMax)
			{
				if(autoScroll && arrowBlinkTimer < 300L)
				{
					return;
				}
				drawDownArrow(graphics, x + (viewWidth - 8) / 2, y + viewHeight - 6);
			}
		}
	}

	/**
	 * Reuses page 24: finds the first 164 placeholder, writes the options there and ends them with
	 * -1. resetCustomList must run before the next call, which looks for 164 again.
	 */
	public static void showCustomList(short[] options)
	{
		currentPage = 24;
		for(int i = 0; i < scriptOps.length; i++)
		{
			if(scriptOps[i] == 164)
			{
				cursor = i;
				break;
			}
		}
		pageStart = cursor;
		for(int i = 0; i < options.length; i++)
		{
			scriptOps[pageStart + i] = options[i];
		}
		scriptOps[pageStart + options.length] = -1;
		layoutOptions();
	}

	/**
	 * Works like animateMenu's up and down, and mirrors each move in Dialog.selection.
	 */
	public static void moveSelection(int horizontal, int vertical)
	{
		if(vertical != 0 && horizontal == 0)
		{
			if(vertical < 0)
			{
				moveCursorBackward(true);
				Dialog.selection--;
				if(visibleOffset - 1 < 0)
				{
					if(paged)
					{
						measureDefaultList();
						return;
					}
					Dialog.selection = visibleOffset = visibleCount - 1;
					return;
				}
				visibleOffset--;
				return;
			}
			moveCursorForward(true);
			Dialog.selection++;
			if(visibleOffset + 1 >= visibleCount)
			{
				if(paged)
				{
					measureDefaultList();
					visibleOffset = visibleCount - 1;
					return;
				}
				visibleOffset = 0;
				Dialog.selection = 0;
				return;
			}
			visibleOffset++;
		}
	}

	public static void drawOptions(Graphics graphics, int top, int width, int height)
	{
		int y = top;
		if(paged)
		{
			drawOptionsScrolled(graphics, y, width, height);
			return;
		}
		drawOptionsRow(graphics, y, width, height);
	}

	public static void resetCustomList()
	{
		for(int i = scriptOps.length - 6; i < scriptOps.length - 1; i++)
		{
			scriptOps[i] = 164;
		}
	}

	private static void clearRows()
	{
		rowStarts = null;
		activeKeyCount = 0;
	}

	private static void drawPage(Graphics graphics)
	{

		// Draws nothing while the page is being rebuilt.
		if(!layoutValid)
		{
			return;
		}

		switch(scriptTypes[currentPage])
		{
		case 0:
		{
			drawPanel(graphics, 0, 0, screenWidth, screenHeight);
			drawCursorIcon(graphics, headerHeight);
			graphics.setClip(0, 0, 128, 149);
			int top = 0 + (headerHeight + 2 + 2);
			if(paged)
			{
				drawUpArrow(graphics, 60, top);
				top += 6;
				top += (screenHeight - (iconInset << 1) - headerHeight - (visibleSize + 12)) / 2;
			}
			if(paged)
			{
				drawOptionsScrolled(graphics, top, 94, screenHeight - (iconInset << 1) - headerHeight);
			}
			else
			{
				drawOptionsRow(graphics, top, 94, screenHeight - (iconInset << 1) - headerHeight);
			}
			if(paged)
			{
				drawDownArrow(graphics, 60, screenHeight - (iconInset << 1));
			}
			drawMenuBottom(graphics);
			return;
		}

		case 1:
		{
			drawBackground(graphics);

			int top = titleY;

			drawPanel(graphics, 0, titleY, panelWidth, panelHeight);

			top += 5;

			int arrowTop = 0;

			if(paged)
			{
				arrowTop = top;

				top += 6;
				top += (textY - (visibleSize + 12)) / 2;
			}

			if(paged)
			{
				drawOptionsScrolled(graphics, top, textX, textY);
			}
			else
			{
				drawOptionsRow(graphics, top, textX, textY);
			}

			if(paged)
			{
				drawUpArrow(graphics, 60, arrowTop);

				drawDownArrow(graphics, 60, titleY + panelHeight - 5 - 6);
			}

			graphics.setClip(0, 0, 128, 149);

			// The two title images are placed side by side, centred on x 64, with their bottoms at
			// 2 + the footer image's height.
			int titleWidth = headerImage.getWidth() + footerImage.getWidth();

			graphics.drawImage(headerImage, 64 - titleWidth / 2,
					2 + footerImage.getHeight(), 36);

			graphics.drawImage(footerImage, 64 - titleWidth / 2 +
					headerImage.getWidth(), 2 + footerImage.getHeight(), 36);

			if(helpPanel != null)
			{
				int helpY;

				// The help sprite is drawn only when its y stays below 154.
				if((helpY = titleY + panelHeight + 21) < 154)
				{
					helpPanel.draw(graphics, iconInset + 14, helpY);
				}
			}

			drawMenuBottom(graphics);

			return;
		}

		case 2:
		{
			drawPanel(graphics, 0, 0, screenWidth, screenHeight);
			drawCursorIcon(graphics, headerHeight);
			int top = 0 + (headerHeight + 2 + 2);
			top++;
			drawList(graphics, 5, top);
			drawMenuBottom(graphics);
			return;
		}

		case 3:
		{
			graphics.setClip(0, 0, 128, 149);

			graphics.setColor(4437);

			graphics.fillRect(0, 0, 128, 149);

			drawPanel(graphics, 0, 0, screenWidth, screenHeight - 45);

			if(pageHeaders[currentPage] != -1)
			{
				Engine.drawText(graphics, pageHeaders[currentPage], 7, 4, 114, headerHeight - 2 - 2, 0, 3);
			}

			graphics.setClip(0, 0, 128, 149);

			int arrowTop = 0 + headerHeight;

			if(currentRow > 0)
			{
				drawUpArrow(graphics, 60, arrowTop);
			}

			int width = 114 - rowHeight;

			int entryTop = arrowTop + headerHeight;

			int type = rowStarts[currentRow];

			// Each row except the last takes its size from the gap between row starts, which works
			// because the gallery entries are consecutive and allowed.
			int entryCount = currentRow < rowStarts.length - 1 ? rowStarts[currentRow + 1] - rowStarts[currentRow] : rowCount;

			for(int i = 0; i < entryCount; i++)
			{

				int itemIndex = type - pageStart;

				short itemType = scriptOps[type];

				int itemWidth = Engine.lineCount(itemType, width - 5 - 5);

				cellWidth = itemWidth * Engine.lineHeight + 1 + 1;

				graphics.setClip(0, 0, 128,
						screenHeight - (iconInset << 1));

				int boxX = 128 - rowHeight;

				int y = entryTop + 5;

				int boxWidth = rowHeight / 2;

				int boxHeight = rowHeight / 2;

				graphics.setColor(15699);

				graphics.fillRect(boxX, y, boxWidth, boxHeight);

				graphics.setColor(5402);

				graphics.drawLine(boxX, y, boxX, y + boxHeight);

				graphics.drawLine(boxX, y, boxX + boxWidth, y);

				graphics.setColor(95375);

				graphics.drawLine(boxX, y + boxHeight, boxX + boxWidth, y + boxHeight);

				graphics.drawLine(boxX + boxWidth, y, boxX + boxWidth, y + boxHeight);

				// Entries neither flagged nor unlocked show their number (index + 1) with the
				// placeholder text. A flagged entry also gets icons[17] in its box.
				if(!GameState.isFlagSet(itemIndex) && !GameState.isUnlocked(itemIndex))
				{
					Engine.drawStringAt(graphics, new StringBuffer().append(itemIndex + 1).append(Engine.getText(itemType)).toString(), rowHeight / 2, entryTop + 1);

					entryTop += cellWidth;
				}
				else
				{
					Engine.drawText(graphics, itemType, rowHeight / 2, entryTop + 1,
							width - 5 - 5, cellWidth - 1 - 1, 0, 6);

					entryTop += cellWidth;

					graphics.setClip(0, 0, 128, screenHeight - (iconInset << 1));

					if(GameState.isFlagSet(itemIndex))
					{
						graphics.drawImage(icons[17],
								boxX + boxWidth / 2, y + boxHeight / 2, 3);
					}
				}

				type = nextSelectable(type);
			}

			if(currentRow < rowStarts.length - 1)
			{
				drawDownArrow(graphics, 60, entryTop);
			}

			graphics.setClip(0, 0, 128, 149);

			drawPanel(graphics, 0, screenHeight - 45, screenWidth, 45);

			// The banner moves left by bannerX from the right edge, and text 161 stays centred
			// above it.
			Engine.drawTextLine(graphics, bannerIndex, 128 - bannerX, 125, 6);

			Engine.drawTextLine(graphics, 161, 64, 112, 3);

			drawMenuBottom(graphics);
			break;
		}

		default:
			break;
		}

	}

	/**
	 * Builds the layout for a page type and then sets layoutValid, so drawPage skips the page
	 * until setup is complete.
	 */
	private static void setPage(int screenIndex)
	{
		layoutValid = false;

		switch(screenIndex)
		{
		case 0:
			layoutOptions();
			break;

		case 1:
			if(headerImage == null)
			{
				startGameThread();

				Sprite.setViewport(0, 0, 128, 149);

				configureLayout(3);

				// Picks one of two frame pairs at random for the help sprite.
				byte panelType = (byte)(0 + ((random.nextInt() &
						0x7fffffff) % 2));

				int i5 = panelType == 0 ? 5135 : 5130;

				int j5 = panelType == 0 ? 5125 : 5124;

				(helpPanel = Sprite.create(20, new byte[]{(byte)j5, 1, (byte)i5, 6}, -1L)).addFrame(5121);

				helpPanel.addFrame(j5);
				helpPanel.addFrame(i5);
				helpPanel.addFrame(5126);

				helpPanel.setFrame(0);

				helpPanel.start();
				helpPanel.setLooping(false);

				headerImage = Engine.loadImage(17664);

				footerImage = Engine.loadImage(17665);

				stopGameThread();
			}

			panelWidth = screenWidth;

			// titleY is the footer image's height plus 8. Example: a 40 px footer gives a titleY
			// of 48, which does not exceed 149 / 2 - 15 = 59, so the panel is 74 px. A taller
			// footer makes the panel fill the rest of the screen less 15 px.
			panelHeight = (titleY = footerImage.getHeight() + 8) > screenHeight / 2 - 15
					? screenHeight - titleY - 15 : screenHeight / 2;

			textX = (panelWidth - 20);

			textY = (panelHeight - 10);

			layoutOptionList(textX, textY);

			setNumericKeysEnabled(true);

			break;

		case 2:
		{
			// The page's text ids become the list's paragraphs. Page 8 outside secondaryMode
			// without a save shows text 108 first.
			int[] menuValues = new int[countOptions()];
			for(int i = 0; i < menuValues.length; i++) {
				menuValues[i] = scriptOps[pageStart + i];
			}

			if(!secondaryMode && (currentPage == 8) && !hasSaveData)
			{
				menuValues[0] = 108;
			}

			int menuHeight = screenHeight - (iconInset << 1)
					- (headerHeight + 2 + 2)
					- 1 - 1;

			setListItems(menuValues, 118, menuHeight, 118, menuHeight, 1);

			break;
		}

		case 3:
		{
			headerHeight = (Engine.lineHeight * Engine.lineCount(pageHeaders[currentPage], 124) + 2 + 2);

			if(icons == null)
			{
				loadIcons();
			}

			rowHeight = icons[17].getHeight() * 3 / 2;

			visibleOffset = 0;

			int entry = cursor = pageStart;

			for(int i = 0; i < visibleOffset; i++)
			{
				entry = previousOption(entry);
			}

			// unseen entries show a placeholder text
			for(int n = 0; n <= 31; n++)
			{
				if(!GameState.isFlagSet(n) && !GameState.isUnlocked(n))
				{
					scriptOps[entry] = 371;
				}
				else
				{
					scriptOps[entry] = (short)(n + 301);
				}

				entry = nextSelectable(entry);
			}

			int countLines = 0;
			int nRows = 1;

			cellWidth = 0;

			int countEntry = cursor;

			// Lines per row. Example: line height 12 and header 16 give (149 - 12 - 32 - 45) / 14,
			// so 4.
			maxRowWidth = (149 - Engine.lineHeight
					- (headerHeight << 1) - 45)
					/ (Engine.lineHeight + 1 + 1);

			// The first pass counts rows by packing line counts. An entry that would take a row
			// past maxRowWidth starts a new row.
			for(int i = 0; i <= 31; i++)
			{
				if((countLines += Engine.lineCount(scriptOps[countEntry], 114 - rowHeight
						- 5 - 5)) > maxRowWidth)
				{
					nRows++;
					countLines = Engine.lineCount(scriptOps[countEntry], 114
							- rowHeight - 5 - 5);
				}

				countEntry = nextOption(countEntry);
			}

			currentRow = 0;
			(rowStarts = new int[nRows])[currentRow++] = cursor;
			paged = false;
			int layoutEntry = cursor;
			int pageHeight = 0;
			visibleCount = 0;
			cellWidth = 0;
			int pageLines = 0;

			maxRowWidth = (149 - Engine.lineHeight
					- (headerHeight << 1) - 45)
					/ (Engine.lineHeight + 1 + 1);

			// The second pass records each row's first index. On reaching the last row, rowCount
			// restarts at 0, so with more than one row it ends as that row's entry count.
			for(int i = 0; i <= 31; i++)
			{
				cellWidth = (pageLines += Engine.lineCount(scriptOps[layoutEntry], 114 - rowHeight
						- 5 - 5)) * Engine.lineHeight + 1 + 1;

				if(pageLines > maxRowWidth)
				{
					if(currentRow == rowStarts.length - 1)
					{
						rowCount = 0;
					}

					rowStarts[currentRow++] = cursor + visibleCount;
					pageHeight = 0;
					pageLines = Engine.lineCount(scriptOps[layoutEntry],
							114 - rowHeight - 5 - 5);
				}

				pageHeight += cellWidth;
				++visibleCount;
				++rowCount;
				layoutEntry = nextOption(layoutEntry);
			}

			visibleSize = pageHeight;
			currentRow = 0;
			bannerIndex = GameState.pickUnitSprite();
			bannerX = 0;
			animPhase = 0;
			animDir = 1;
			break;
		}

		default:
			break;
		}

		layoutValid = true;
	}

	private static void updatePage(long elapsedTime)
	{
		switch(scriptTypes[currentPage])
		{
		case 0:
			animateMenu(elapsedTime, 114, screenHeight - (iconInset << 1)
					- headerHeight);
			return;

		case 1:
			animateMenu(elapsedTime, textX, textY);
			if(helpPanel != null)
			{
				helpPanel.update(elapsedTime);
			}
			return;

		case 2:
		{
			for(int i = 0; i < activeKeyCount; ++i)
			{
				switch(activeKeys[i])
				{
				case 4096:
				case 65568:
					if(isInteractivePage())
					{

						// Confirm on page 18 sets GameState.needsReload, and on page 8 clears it,
						// saving settings each time. Page 9 clears the save and may go on to page
						// 21.
						if(currentPage == 18)
						{
							GameState.needsReload = true;

							GameState.saveSettings();
						}

						if(currentPage == 8)
						{

							GameState.needsReload = false;

							GameState.saveSettings();
						}

						if(currentPage == 9)
						{
							if(hasSaveData)
							{
								GameState.clearSave();
							}

							if(hasPendingScreen && (pendingFlags == 0))
							{
								navigateTo(21);

								return;
							}
						}

						handleOption();
					}
					break;

				case 16384:

					if(hasHistory())
					{
						popNavigation();
					}
					break;

				case 4194308:
					scrollList(elapsedTime, -1);
					break;

				case 16777472:
					scrollList(elapsedTime, 1);
					break;
				}
			}
			return;
		}

		case 3:
		{
			if(animDir == 1)
			{
				if(++animPhase > 3)
				{
					animDir = 0;
				}
			}
			else if(--animPhase < 0)
			{
				animDir = 1;
			}

			if(bannerX > 128 + Engine.textWidth(bannerIndex)
					- 4 * Engine.charWidth)
			{
				bannerX = 0;
			}
			else if(elapsedTime > 0L)
			{
				// Scroll speed is 230 / 60 (3) px per 60 ms of the frame's time, so 3 px at 65 ms.
				// The banner restarts once it has moved past its width plus the screen, less four
				// characters.
				bannerX = (int)(bannerX + 230L / 60L * elapsedTime / 60L);
			}

			for(int i = 0; i < activeKeyCount; ++i)
			{
				switch(activeKeys[i])
				{

				case 2048:
					if(helpOpen)
					{
						toggleHelp();
						clearRows();
						return;
					}
					break;

				case 16384:
					if(secondaryMode)
					{
						navigateTo(10);
					}
					else if(helpOpen)
					{
						toggleHelp();
					}

					clearRows();
					return;

				// Left and right end key handling for this frame without changing the gallery.
				case 262160:
					return;

				case 1048640:
					return;

				case 4194308:
					if(currentRow > 0)
					{
						--currentRow;

						cursor = rowStarts[currentRow];
					}
					break;

				case 16777472:
					if(currentRow < (rowStarts.length - 1))
					{
						++currentRow;

						cursor = rowStarts[currentRow];
					}
					break;
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Applies the given language and saves settings. With clear set (first run, page 0) it goes on
	 * to page 1 and forgets history, so back cannot return to the language page.
	 */
	private static void selectOption(int language, boolean clear)
	{
		startGameThread();

		setSelectedIndexImpl(language);
		GameState.saveSettings();

		if(clear)
		{
			navigateTo(1);

			historyTop = -1;
		}

		if(soundEnabled && !clear)
		{
			startSound();
			playSound(0);
		}

		stopGameThread();
	}

	/**
	 * Stores the row and loads the language whose id Engine.languageIds gives for that row.
	 */
	static void setSelectedIndexImpl(int index)
	{
		selectedIndex = index;
		Engine.setLanguage(index);
		Engine.loadLanguage(Engine.languageIds[index]);
	}

	/**
	 * With forceReset (page 1 on the first run), images, sounds and text are released and state 4
	 * rebuilds them. In title state 8, turning sound on plays sound 0 and turning it off stops
	 * sound 32768.
	 */
	private static void applySoundSetting(boolean enabled, boolean forceReset)
	{
		boolean previous = soundEnabled;
		soundEnabled = enabled;

		GameState.saveSettings();

		if(forceReset)
		{
			Engine.releaseImages();
			Engine.releaseSounds();
			Engine.releaseText();
			Engine.prepareRestart();

			screenState = 4;
			historyTop = -1;
			return;
		}

		if(screenState == 8)
		{
			if(soundEnabled && !previous)
			{
				playSound(0);
				return;
			}

			if(!soundEnabled)
			{
				Engine.stopSound(32768);
			}
		}
	}

	static void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}

	static boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	/**
	 * With mode false the text page (state 11) comes before loading. With mode true loading starts
	 * at once with pendingAction 4, and GameState.resetFlags then runs after loading when no flag is
	 * set.
	 */
	private static void startMode(boolean clear, boolean mode)
	{
		Engine.stopSound(32768);

		if(mode == true)
		{
			pendingAction = 4;
		}
		else
		{
			pendingAction = 2;
		}

		needsRedraw = false;
		if(mode == false)
		{
			screenState = 11;
		}
		else
		{
			screenState = 10;
		}

		clearHeaderImages();
	}

	/**
	 * Ends in state 5; once Engine.updateExit finishes, run moves to state 7 and exits the MIDlet.
	 * Progress is saved only in secondary mode, with no flag set and Flags.current() not 67.
	 */
	private static void exitToMenu()
	{
		int row;

		Engine.stopAllSounds();

		if(secondaryMode && (pendingFlags == 0) && (Flags.current() != 67))
		{
			GameState.saveGame();
		}

		if(!secondaryMode)
		{
			GameState.needsReload = false;
			GameState.saveSettings();
		}
		else
		{
			GameState.releaseResources();
		}

		// icons is set to null so that the next layout reloads it through loadIcons.
		if(icons != null)
		{
			row = 0;

			while(row < icons.length)
			{
				icons[row] = null;

				row++;
			}

			icons = null;
		}

		Engine.releaseImages();
		Engine.releaseSounds();
		Engine.releaseText();
		Engine.prepareExit();

		screenState = 5;
	}

	private static void returnToTitle()
	{
		startGameThread();

		setMenuMode(0);
		screenState = 3;

		Engine.leaveMenu();

		secondaryMode = false;
		helpOpen = false;

		GameState.refreshMenu();

		Dialog.rebuild();

		setSoftkeys(13, 22);

		stopGameThread();
	}

	/**
	 * screenState -2000 matches no case while the menu is rebuilt. Progress is saved unless a
	 * restart was requested, and the game then returns to title state 8 on page 2.
	 */
	static void resumeGame()
	{
		startGameThread();

		screenState = -2000;

		startSound();

		Engine.unloadPack(0);
		Engine.unloadPack(6);
		Engine.unloadPack(2);
		Engine.unloadPack(7);
		Engine.loadPack(5);

		if(!restartRequested)
		{
			if(pendingFlags == 0)
			{
				if(Flags.current() != 67)
				{
					GameState.saveGame();
				}
			}
		}
		else
		{
			setMenuMode(1);
			GameState.clearSave();
		}

		restartRequested = false;

		GameState.releaseResources();

		secondaryMode = false;

		resetMenu();

		navigateTo(2);

		playSound(0);

		screenState = 8;

		stopGameThread();
	}

	/**
	 * Mode 0 uses the play masks with repeat mode 2, so held keys are delivered every frame. Modes
	 * 1 and 2 use mode 0, one delivery per press. Mode 1 picks the menu masks and mode 2 the
	 * second play set.
	 */
	public static void setMenuMode(int menuMode)
	{
		if(menuMode == 0)
		{
			setKeyMasks(keyMaskSet1);

			setKeyRepeatMode(2);
		}
		else
		{
			if(menuMode == 2)
			{
				setKeyMasks(keyMaskSet2);
			}
			else if(menuMode == 1)
			{
				setKeyMasks(keyMaskSet3);
			}

			setKeyRepeatMode(0);
		}
	}

	/**
	 * Passing through mode 0 empties the queue, and the earlier mode is then restored.
	 */
	public static void clearKeyQueue()
	{
		byte previousMode = keyRepeatMode;

		setKeyRepeatMode(0);

		setKeyRepeatMode(previousMode);

		activeKeyCount = 0;
	}

	/**
	 * Turns the delivered masks into a column step, a row step and an action type for
	 * GameScreen.onPointerEvent. Digits follow the keypad: KEY_NUM1 gives -1, -1 and KEY_NUM6
	 * gives +1, 0. Action keys zero the steps and end the loop by clearing activeKeyCount.
	 * Example: masks 4 and 64 together give row -1, column +1 and type 15, because the last mask's
	 * type wins.
	 */
	public static void dispatchKeys()
	{
		int keyType = 0;
		int keyRow = 0;
		int keyColumn = 0;

		for(int i = 0; i < activeKeyCount; ++i)
		{
			switch(activeKeys[i])
			{
			case 1:
				keyColumn = 0;
				keyRow = 0;
				keyType = 9;
				activeKeyCount = 0;
				break;

			case 2:
				keyType = 10;
				keyColumn--;
				keyRow--;
				break;

			case 4:
			case 4194304:
				keyType = 11;
				keyRow--;
				break;

			case 8:
				keyType = 12;
				keyColumn++;
				keyRow--;
				break;

			case 16:
			case 262144:
				keyType = 13;
				keyColumn--;
				break;

			case 32:
			case 65536:
				keyColumn = 0;
				keyRow = 0;
				keyType = 4;
				activeKeyCount = 0;
				break;

			case 64:
			case 1048576:
				keyType = 15;
				keyColumn++;
				break;

			case 128:
				keyType = 16;
				keyColumn--;
				keyRow++;
				break;

			case 256:
			case 16777216:
				keyType = 17;
				keyRow++;
				break;

			case 512:
				keyType = 18;
				keyColumn++;
				keyRow++;
				break;

			case 1024:
				keyColumn = 0;
				keyRow = 0;
				keyType = 8;
				activeKeyCount = 0;
				break;

			case 2048:
				keyColumn = 0;
				keyRow = 0;
				keyType = 7;
				activeKeyCount = 0;
				break;

			case 4096:
				keyColumn = 0;
				keyRow = 0;
				keyType = 5;
				activeKeyCount = 0;
				break;

			case 16384:
				keyColumn = 0;
				keyRow = 0;
				keyType = 6;
				activeKeyCount = 0;
				break;

			default:
				break;
			}

		}

		if(keyColumn != 0 || keyRow != 0 || keyType != 0)
		{
			// In states 14 and 15 keys are dropped rather than passed to GameScreen.
			if(screenState == 14)
			{
			}
			else if(screenState == 15)
			{
			}
			else
			{
				GameScreen.onPointerEvent(keyColumn, keyRow, keyType);
			}
		}

		activeKeyCount = 0;
	}

	/**
	 * Only type 0 plays a sound (32768), and only while sound is enabled.
	 */
	public static void playSound(int soundType)
	{
		if(soundEnabled)
		{
			switch(soundType)
			{
			case 0:
				Engine.playSound(32768);
				break;

			default:
				break;
			}
		}
	}

	private static void startSound()
	{
		if(soundEnabled)
		{
			Engine.stopAllSounds();

			Engine.playLooped(32768);
		}
	}

	private static void stopSound()
	{
		if(soundEnabled)
		{
			Engine.stopAllSounds();
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
