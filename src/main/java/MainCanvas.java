import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static short[][] palettes;
	public static boolean palettesLoaded = false;
	/**
	 * Must hold the largest image's pixel bytes as readImage reads them.
	 */
	public static byte[] pixelBuffer = new byte[26496];
	public static int[] rgbBuffer;
	/**
	 * images and imageTransforms run in parallel by slot.
	 */
	public static Image[] images = new Image[521];
	public static int[] imageTransforms = new int[521];
	public static int imageWidth;
	public static int imageHeight;
	public static int[] transformedRgb;
	public static int soundStartTime = 0;
	public static int soundPriority = 0;
	public static int soundDuration = 0;
	public static int soundLoops = 1;
	public static boolean[] soundGroupLoaded;
	public static int currentSound;
	public static byte[][] soundData;
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object eventData) {}
	};
	public static Player player;
	public static boolean soundInitialized = false;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font systemSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int outlineColor;
	/**
	 * Starts at -1 so the first applyFont always sets a font.
	 */
	public static int currentFontId = -1;
	public static int currentFontEpoch = -1;
	public static Graphics fontGraphics = null;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int frameCount;
	public static int elapsedTime;
	public static int playTime;
	public static int frameDelta;
	public static boolean blinkOn;
	public static int lastBlinkTime;
	public static boolean timePaused;
	public static int currentTime;
	public static int previousTime;
	public static int sampleCount;
	public static int averageFrameTime;
	public static int startTime;
	public static int[] frameTimes = new int[4];
	public static byte[] saveData;
	public static byte[] soundTypes;
	// Configuration table read from resource "i".
	public static short[] configTable;
	public static int[] resourceTable;
	public static boolean gameInitialized;
	public static boolean baseImagesLoaded;
	public static boolean showingWaitBox;
	public static int waitBoxFrame;
	public static DataInputStream resourceStream;
	public static String[] stringTable = new String[400];
	// Queue of key events: key code and whether it was a press.
	public static int[] queuedKeys = new int[20];
	public static boolean[] keysDown = new boolean[188];
	public static boolean[] queuedPresses = new boolean[20];
	public static int keyCount = 0;
	public static boolean keyPending;
	public static Graphics graphics;
	public static boolean paintRequested = false;
	public static boolean frameDone;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataIn;
	public static boolean gameInProgress;
	public static boolean inPlay;
	public static boolean drawingWaitBox;
	public static boolean paused;
	public static boolean redrawNeeded;
	public static MainMidlet parentMidlet;
	public static Thread gameThread;
	public static MainCanvas instance;
	public static boolean pauseRequested = false;
	public static int lastInputMs;
	public static Object stateLock = new Object();
	public static boolean idleAllowed;
	public static boolean leavingMenu;
	public static boolean inIntro;
	public static boolean dialogOpen;
	public static boolean canContinue;
	public static boolean menuDataLoaded;
	public static int menuOption;
	public static String dialogText;
	public static int[] menuIds = new int[5];
	public static int[] savedCursors = new int[5];
	public static int[] rowEntries = new int[8];
	public static int menuDepth;
	public static int cursor;
	public static int entryCount;
	public static int menuType;
	public static int titleStringId;
	public static int firstVisibleRow;
	public static int pendingMenu;
	public static int textFirstLine;
	public static int pendingPauseMenu;
	public static int visibleRows;
	public static int highlightY;
	public static int dialogPage;
	public static int scoreTableId;
	/**
	 * Score cache for one time attack mode, ten rows per column: scoreTable 0-9 score, 10-19 shown rank, 20-29
	 * extra, 30-39 time, 40-49 key. scoreStrings holds names in 0-9 and text in 10-19.
	 */
	public static int[] scoreTable;
	public static String[] scoreStrings;
	public static short[] lineOffsets = new short[100];
	public static short[] highlightRows = new short[100];
	public static int scrollLineCount;
	public static int layoutLineCount;
	public static int layoutHeight;
	public static int linesPerPage;
	public static int textPageCount;
	public static int messageMinLineHeight;
	public static int messageFont;
	public static int messageWidth;
	public static int messageHeight;
	public static String messageText;
	public static boolean messageToTop;
	public static int boxX;
	public static int boxY;
	public static int boxW;
	public static int panelHeight;
	public static int boxTextX;
	public static int boxTextY;
	public static int boxFont;
	public static int maxScrollLine;
	public static int scrollLine;
	public static String inputText;
	public static String inputPrompt;
	public static boolean inputMode;
	public static short[][] dataTables;
	public static int[] recordFields = new int[12];
	public static int tileIndexShape;
	public static short[] tileIndex;
	public static short[] recordHeap;
	public static Random random;
	public static int lastLoadingPaintTime;
	public static int loadingFrame;
	public static boolean drawingLoadingScreen;
	public static byte[] levelRatings;
	public static String lastEnteredName;
	public static int bgTimer;
	public static int chapterTime;
	public static int[] chapterParticles;
	public static int chapterParticleHead;
	public static int[] skyColors;
	public static int chapterIndex;
	public static boolean chapterCleared;
	public static int[] boundsData;
	public static int firstHitRecord;
	public static int currentMap;
	public static int mapImageGroup;
	public static int targetCount;
	public static int pickedBoxX;
	public static int pickedBoxY;
	public static String[] modeBestNames;
	public static int[] modeBestTimes;
	public static int pendingRank;
	public static int rank;
	public static int[] targetQueue;
	public static int queueSize;
	public static short[] entityTable;
	public static int entityCount;
	public static int[] targetDeck;
	public static int gameState;
	public static int previousState;
	public static int gameMode;
	public static int clearedCount;
	public static int lastFoundTime;
	public static int levelTime;
	public static int stateTime;
	public static int hintsLeft;
	public static String noticeText;
	public static String boxTitle;
	public static String boxSubtitle;
	public static int cameraScrollX;
	public static int cameraScrollY;
	public static int cameraVelocityX;
	public static int cameraVelocityY;
	public static int blockTimer;
	public static int streakTimer;
	public static int streakCount;
	public static int popupTimer;
	public static int popupFrame;
	public static int popupX;
	public static int popupY;
	public static int popupTargetX;
	public static int currentIcon;
	public static int iconChangeTime;
	public static int previousNameId;
	public static int previousIcon;
	public static int cursorIndex;
	public static boolean hintPaid;
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleVX;
	public static int[] particleVY;
	public static int[] particleLife;
	public static int particleHead;
	public static int sceneTime;
	public static int sceneStepAccum;
	public static int landingTimer;
	public static int[] fallers;
	public static int menuTime;
	public static int previousRating;
	public static int menuSelection;
	public static boolean musicPlaying;
	public static int currentRow;
	public static int sparkleX;
	public static int sparkleY;
	public static int sparkleWidth;
	public static int sparkleHeight;
	public static short[] sinTable;
	public static int[] levelTable;
	public static int playStepAccum;
	public static int stepClock;
	public static int currentLevel;
	public static boolean menuReady;
	public static int pendingHitTime;
	public static int hitSlot;
	public static boolean coinFound;
	public static boolean levelEnded;
	/**
	 * After entry 7 has written default ranking tables, the best name and time of each mode
	 * (shown in the mode list) are read again, and no row stays marked as the player's latest.
	 */
	private static void resetSelection() {
		rank = -1;
		refreshRankings();
	}

	/**
	 * Sets the title scene to run from the given scene time: its clocks, the falling objects and
	 * the particle pool that updateAndDrawScene reads.
	 */
	private static void initScene(int time) {
		sceneTime = time;
		sceneStepAccum = 0;
		landingTimer = 0;
		initFallScene();
	}

	/**
	 * Starts the intro; updateMenus calls it once the sound question is answered. The sine
	 * table, the shape-table slots and the cleared progress are set up first, because the intro
	 * and every later screen read them; initMenuData loads the progress again.
	 */
	private static void startIntro() {
		initCommonState();
		startTitle();
	}

	/**
	 * The number of target slots in the deck, which the hint panel pages through.
	 */
	private static int itemCount() {
		return targetDeck.length;
	}

	/**
	 * Shown after the last level's chapter page: the ending text (menu 11, a text menu) on top
	 * of the main menu, so back leads to the main menu.
	 */
	private static void showEnding() {
		resetMenuDepth();
		pushMenu(0);
		pushMenu(11);
	}

	/**
	 * Creates the three shape tables: 0 the chapter page, 1 the play map and 2 the menu shapes
	 * (shape id = table << 13 | index). Nothing else creates dataTables, and loadTable, loadMap
	 * and startLevel only fill or clear its slots.
	 */
	private static void initShapeTables() {
		dataTables = new short[3][];
	}

	private static void loadTable(int table, int n) {
		// Shape table t is the whole of block file "b" + (t + 1), n shorts from its start; "b0"
		// holds the entity, level and sky blocks instead.
		dataTables[table] = readShortBlock(table + 1, 0, n << 1, null);
	}

	private static int shapeFieldPointer(int shape, int frame, int record, int field) {
		short[] table = dataTables[shape >>> 13];
		short stride = shapeHeader(shape, 0);
		// The fields follow the record's header and, when the shape is animated, its mask. Each
		// earlier field takes one short, or stride shorts when its mask bit is set.
		int pos = record + 1;
		int mask = 0;
		if (stride > 1) {
			mask = table[pos++];
		}
		for (int i = 0; i < field; i++) {
			pos += (mask & 1) != 0 ? stride : 1;
			mask >>= 1;
		}
		// An animated field holds one value per frame, in frame order.
		if ((mask & 1) != 0) {
			pos += frame;
		}
		return (shape >>> 13) << 24 | pos;
	}

	// A shape starts with five shorts: stride, origin x, origin y, width and height.
	private static short shapeHeader(int shape, int field) {
		short[] table = dataTables[shape >>> 13];
		return table[table[1 + (shape & 0x1FFF)] + field];
	}

	private static int getShapeWidth(int shape) {
		return shapeHeader(shape, 3);
	}

	private static int getShapeHeight(int shape) {
		return shapeHeader(shape, 4);
	}

	// The shape's origin x: hit boxes are kept relative to it.
	private static int getShapeOriginX(int shape) {
		return shapeHeader(shape, 1);
	}

	// The shape's origin y.
	private static int getShapeOriginY(int shape) {
		return shapeHeader(shape, 2);
	}

	// ---- The text layout's and the name entry's fields. ----
	/**
	 * The text that layoutText last laid out, read again by drawTextPage. lineStarts[i] is the
	 * index of line i's first character, and lineStarts[layoutLineCount] is the text's length.
	 */
	public static String pageText;
	public static short[] lineStarts = new short[100];
	// The width the text was laid out to; drawTextPage right-aligns after \u0015 against it.
	public static int layoutWidth;
	// Name entry: the longest name handleNameEntryKey builds, and when its last digit key was pressed.
	public static int maxLength;
	public static int inputKeyTime;


	/**
	 * Fills a triangle one horizontal span per row. Rows from the top vertex up to, but not
	 * including, the bottom vertex are drawn, and anything fully outside rows 0..160 is skipped.
	 */
	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		// These three compare-swaps sort the vertices so that y1 <= y2 <= y3. The two loops below
		// depend on that order.
		if (y2 < y1) {
			int t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}
		if (y3 < y2) {
			int t = x2;

			x2 = x3;
			x3 = t;
			t = y2;
			y2 = y3;
			y3 = t;
		}
		if (y2 < y1) {
			int t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}
		if (y3 < 0 || y1 > 160)
			return;
		int dx1 = x2 - x1;
		int dy1 = y2 - y1;
		int dx2 = x3 - x1;
		int dy2 = y3 - y1;
		int dx3 = x3 - x2;
		int dy3 = y3 - y2;
		// Edge slopes in 8.8 fixed point.
		int slope1 = 0;
		int slope2 = 0;
		int slope3 = 0;
		if (dy1 != 0)
			slope1 = (dx1 << 8) / dy1;
		if (dy2 != 0)
			slope2 = (dx2 << 8) / dy2;
		if (dy3 != 0)
			slope3 = (dx3 << 8) / dy3;
		// startX and endX are offsets from x1 in 8.8 fixed point. For x1=0, x3=10 and y3-y1=20,
		// slope2 is (10<<8)/20 = 128, so the long edge moves half a pixel per row.
		int startX = 0;
		int endX = 0;
		int currentY = y1;
		while (currentY < y2) {
			drawHLine(x1 + (startX >> 8), currentY, x1 + (endX >> 8));
			startX += slope1;
			endX += slope2;
			currentY++;
		}

		// In the lower half the short edge starts again from x2 along slope3. endX keeps running
		// along the long edge from x1, so it is not reset.
		startX = 0;
		currentY = y2;
		while (currentY < y3) {
			drawHLine(x2 + (startX >> 8), currentY, x1 + (endX >> 8));
			startX += slope3;
			endX += slope2;
			currentY++;
		}
	}

	private static void startTiming() {
		startTime = (int) System.currentTimeMillis();
		elapsedTime = 0;
		currentTime = 0;
		previousTime = 0;
		resetFrameCounters();
	}

	private static void resetFrameCounters() {
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		playTime = 0;
		timePaused = false;
		elapsedTime = (int) System.currentTimeMillis() - startTime;
		for (int i = 0; i < 4; i++) {
			frameTimes[i] = 0;
		}

		blinkOn = true;
		lastBlinkTime = 0;
	}

	/**
	 * Keeps a smoothed clock (elapsedTime) that follows real time, and sets frameDelta to how far
	 * that clock moved this frame.
	 */
	private static void updateFrameTiming() {
		frameCount++;
		previousTime = elapsedTime;
		currentTime = (int) System.currentTimeMillis() - startTime;

		int frameDeltaTime = currentTime - previousTime;
		// frameTimes holds the last four timestamps, oldest first.
		for (int i = 0; i < 3; i++) {
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[3] = currentTime;
		if (sampleCount < 4) {
			sampleCount++;
		}
		// Average frame time over the last samples.
		if (sampleCount > 1) {
			// With samples at 100, 150, 200 and 250 ms and sampleCount 4, the average is
			// (250-100)/3 = 50 ms per frame.
			averageFrameTime = (currentTime - frameTimes[4 - sampleCount])
					/ (sampleCount - 1);
		} else {
			averageFrameTime = 0;
		}

		frameDelta = elapsedTime;
		elapsedTime += averageFrameTime;

		int diff = currentTime - elapsedTime;
		// The clock first advances by the average frame time, then closes a quarter of the
		// remaining gap to real time. A 40 ms lag therefore shrinks by 10 ms.
		elapsedTime += diff >> 2;

		frameDelta = elapsedTime - frameDelta;

		// A jump of more than a second, such as after a pause, is replaced by a nominal 10 ms
		// step.
		if (frameDeltaTime < -1000 || frameDeltaTime > 1000) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}

		if (inPlay && !timePaused) {
			playTime += frameDelta;
		}

		// The blink flag flips once more than 300 ms of smoothed time has passed since the last
		// flip.
		if (elapsedTime - lastBlinkTime > 300) {
			blinkOn = !blinkOn;
			lastBlinkTime = elapsedTime;
		}
	}

	private static void loadOptions() {
		saveData = readRecord("ropt");
		// Option bytes are restored to defaults when the record is missing or is not exactly 12
		// bytes. Byte 0 is always cleared afterwards, and byte 1 is the vibration switch.
		if (saveData == null || saveData.length != 12) {
			saveData = new byte[12];
			for (int i = 0; i < 12; i++) {
				saveData[i] = 0;
			}
			saveData[0] = 1;
			saveData[1] = 1;
		}
		saveData[0] = 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", saveData);
	}

	private static void loadResources() {
		try {
			openResource("i", 0L);
			soundTypes = new byte[7];
			// File "i" is laid out as 7 leading bytes, then 769 shorts, then 25 ints. A read error
			// leaves the remaining entries at zero.
			readFully(0, 7, soundTypes);
			configTable = new short[769];
			for (int i = 0; i < 769; i++) {
				configTable[i] = resourceStream.readShort();
			}
			resourceTable = new int[25];
			for (int i = 0; i < 25; i++) {

				resourceTable[i] = resourceStream.readInt();
			}
			closeResourceStream();
		} catch (IOException ioe) {
		}
	}

	private static void paintFrame() {
		String waitText;
		if (drawingWaitBox) {
			if (showingWaitBox) {
				// Text with one to three animated dots in a framed box.
				waitText = stringTable[19];
				for (int i = 0; i < 1 + waitBoxFrame % 3; i++) {
					waitText = waitText + '.';
				}
				waitBoxFrame++;
				// The box is the text width with three dots plus a quarter, centred at x 64. It
				// has a black shadow 1 px left and 2 px down.
				int boxWidth = getTextWidth(0, stringTable[19] + "...");
				boxWidth += boxWidth >> 2;
				int ch = smallFont.getHeight();
				int frameY = 80 - (ch >> 1) - ch;
				graphics.setColor(0);
				graphics.fillRect(64 - (boxWidth >> 1) - 1, frameY + 2, boxWidth, ch << 1);
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(64 - (boxWidth >> 1), frameY, boxWidth, ch << 1);
				graphics.setColor(0x444444);
				graphics.drawRect(64 - (boxWidth >> 1), frameY, boxWidth, ch << 1);
				drawText(0, waitText,
						64 - (getTextWidth(0, stringTable[19] + "...") >> 1),
						80, Graphics.BOTTOM | Graphics.LEFT);
				// The box is drawn for a single frame only.
				showingWaitBox = false;
			} else {
				drawLoading();
			}
		} else if (inputMode) {
			drawNameEntry();
		} else if (!inPlay) {
			paintMenu();
		} else {
			drawGameScreen();
		}
	}

	private static void tickFrame(int code, int arg) {

		// code and arg are not used. The call only ticks timing and game state once initGame has
		// run.
		if (!gameInitialized) {
			return;
		}
		updateFrameTiming();
		tick();
		return;
	}

	private static void showWaitBoxFrame() {
		showingWaitBox = true;
		waitForPaint();
	}

	public final synchronized void hideNotify() {
		if (inIntro && !dialogOpen) {
			// configTable[17] holds a stored key index. Subtracting 63 turns it back into the code
			// that keyPressed expects.
			instance.keyPressed(configTable[17] - 63);
		}
		stopSound();
		// While paused is set, the run loop only sleeps.
		paused = true;
	}

	public final synchronized void showNotify() {
		clearKeyState();
		redrawNeeded = true;
		if (inIntro && !dialogOpen) {
			instance.keyPressed(configTable[17] - 63);
		}
		paused = false;
		if (inPlay) {
			pauseRequested = true;
		}
	}

	private static byte[] readRecord(String rsID) {
		byte[] data = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(rsID, false);
			// Only record id 1 is used. Any failure returns null.
			data = recordStore.getRecord(1);
		} catch (Exception e) {
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return data;
	}

	private static boolean writeRecord(String rsID, byte[] data) {
		boolean ok = true;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(rsID, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(data, 0, data.length);
			byte[] record = bos.toByteArray();
			// The first save adds record 1, and later saves overwrite it. Returns false if any
			// step throws.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(record, 0, record.length);
			} else {
				recordStore.setRecord(1, record, 0, record.length);
			}
		} catch (Exception e) {
			ok = false;
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return ok;
	}

	private static void closeResourceStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
	}

	private static void openResource(String name, long pos) {
		try {
			tickFrame(4, (int) pos);
			// The previous stream is always closed first. If the open or the skip throws,
			// resourceStream stays null.
			closeResourceStream();
			DataInputStream inputStream = new DataInputStream(instance
					.getClass().getResourceAsStream("/" + name));
			while (pos > 0L) {
				pos -= inputStream.skip(pos);
			}
			resourceStream = inputStream;
		} catch (Exception e) {
		}
	}

	private static void readFully(int offset, int length, byte[] bytes)
			throws IOException {
		while (length > 0) {
			int len = resourceStream.read(bytes, offset, length);
			offset += len;
			length -= len;
		}
	}

	private static void skipFully(long byteCount) throws IOException {

		while (byteCount > 0L) {
			byteCount -= resourceStream.skip(byteCount);
		}
	}

	private static byte[] readBlock(int resID, int pos, int length, byte[] bytes) {
		byte[] tmpBytes;
		// The caller's buffer is reused when it is large enough. On an IOException the returned
		// buffer may be only partly filled.
		if (bytes != null && bytes.length >= length) {
			tmpBytes = bytes;
		} else {
			tmpBytes = new byte[length];
		}
		try {
			openResource("b" + resID, pos);
			readFully(0, length, tmpBytes);
			closeResourceStream();
		} catch (IOException e) {
		}
		return tmpBytes;
	}

	private static int[] readIntBlock(int resID, int pos, int length,
			int[] ints) {
		int[] tmpInts;
		// length is in bytes. Bytes 00 00 01 02 give 258.
		if (ints == null || ints.length < length >> 2) {
			tmpInts = new int[length >> 2];
		} else {
			tmpInts = ints;
		}
		byte[] bytes = readBlock(resID, pos, length, null);
		// Big-endian 32-bit values.
		for (int i = 0; i < length; i += 4) {
			tmpInts[i >> 2] = ((bytes[i] & 0xFF) << 24)
					+ ((bytes[i + 1] & 0xFF) << 16)
					+ ((bytes[i + 2] & 0xFF) << 8)
					+ (bytes[i + 3] & 0xFF);
		}
		return tmpInts;
	}

	private static short[] readShortBlock(int resID, int pos, int length,
			short[] shorts) {
		short[] tmpShorts;
		if (shorts == null || shorts.length < length >> 1) {
			tmpShorts = new short[length >> 1];
		} else {
			tmpShorts = shorts;
		}
		byte[] bytes = readBlock(resID, pos, length, null);
		// Big-endian 16-bit values.
		for (int i = 0; i < length; i += 2) {
			// The cast keeps the sign, so bytes FF FE give -2.
			tmpShorts[i >> 1] = (short) (((bytes[i] & 0xFF) << 8)
					+ (bytes[i + 1] & 0xFF));
		}
		return tmpShorts;
	}

	private static void vibrate(int duration) {
		// Option byte 1 enables vibration.
		if (saveData[1] != 0) {
			MainMidlet.display.vibrate(duration);
		}
	}

	private static void clearStrings(int page) {
		// configTable[30+page] up to configTable[31+page] is the range of string indexes that belong to
		// a page.
		for (int i = configTable[30 + page]; i < configTable[30 + (page + 1)]; i++) {
			stringTable[i] = null;
		}
	}

	private static void loadStrings(int page) {
		// Only the page's first string is checked to decide whether the page is loaded.
		if (stringTable[configTable[30 + page]] != null)
			return; // Page already loaded.

		try {
			// resourceTable[page] is the byte offset of the page inside file "l".
			openResource("l", resourceTable[page]);
			for (int i = configTable[30 + page]; i < configTable[30 + (page + 1)]; i++) {
				stringTable[i] = resourceStream.readUTF();
			}
			closeResourceStream();
		} catch (Exception ex) {

		}
	}

	private static String replaceToken(String src, String token, int number) {
		// Only the first "%"+number is replaced, and exactly two characters are removed, so number must
		// be one digit. "Hi %1!" with token "Bob" and number 1 gives "Hi Bob!".
		int index = src.indexOf("%" + number);
		if (index == -1)
			return src;
		return src.substring(0, index) + token
				+ src.substring(index + 2, src.length());
	}

	private static void clearKeyState() {

		keyCount = 0;
		for (int i = 0; i < 188; i++) {
			keysDown[i] = false;
		}
	}

	public final synchronized void keyPressed(int keyCode) {
		lastInputMs = (int) System.currentTimeMillis();
		synchronized (stateLock) {
			stateLock.notifyAll();
		}

		int outOfRange = 0;
		// Accepted key codes run from -63 to 124. They are stored plus 63, as indexes 0..187 into
		// keysDown.
		if (keyCode + 63 >= 188)
			outOfRange |= 1;
		if (keyCode < -63)
			outOfRange |= 1;
		if (outOfRange != 0)
			return; // Key code out of range.

		keyPending = true;
		// The queue holds 20 entries. Once 19 are waiting, every queued event and every held-key
		// flag is dropped before the new one is added.
		if (keyCount >= 19) {
			clearKeyState();
		}

		keyCode += 63;
		queuedKeys[keyCount] = keyCode;
		queuedPresses[keyCount] = true;

		keyCount++;
	}

	/**
	 * Unlike keyPressed, this does not update lastInputMs and does not wake the idle wait.
	 */
	public final void keyReleased(int keyCode) {
		int outOfRange = 0;

		if (keyCode + 63 >= 188)
			outOfRange |= 1;
		if (keyCode < -63)
			outOfRange |= 1;
		if (outOfRange != 0)
			return; // Key code out of range.

		keyPending = true;
		if (keyCount >= 19) {
			clearKeyState();
		}
		keyCode += 63;
		queuedKeys[keyCount] = keyCode;
		queuedPresses[keyCount] = false;
		keyCount++;
	}

	private static void dispatchKeys() {
		for (int ii = 0; ii < keyCount; ii++) {
			int keyCode = queuedKeys[ii];

			// Presses mark the key as held and go to the handler for the current mode. Releases
			// only clear the held flag.
			if (queuedPresses[ii]) { // Key is down

				keysDown[keyCode] = true;
				if (inputMode) {
					handleNameEntryKey(keyCode);
				} else if (!inPlay) {
					handleKey(keyCode);
				} else {
					handleGameInput(keyCode);
				}
			} else if (keysDown[keyCode]) { // Key is up.
				keysDown[keyCode] = false;
			}
		}

		keyCount = 0;
	}

	/**
	 * A value such as (2 << 16) | 40 is true if the key at configTable[40] or configTable[41] is held.
	 */
	private static boolean isKeyDown(int binding) {
		if (binding < 65536)
			return keysDown[binding]; // Single key code.

		// Upper 16 bits: number of key codes; lower 16 bits: their index in
		// configTable.
		int count = binding >> 16;
		int start = binding & 0xFFFF;

		for (int i = 0; i < count; i++) {
			if (keysDown[configTable[start + i]])
				return true;
		}
		return false;
	}

	/**
	 * Uses the same packed form as isKeyDown. Values below 65536 are compared directly.
	 */
	private static boolean matchesKeyCode(int keyCode, int binding) {
		if (binding < 65536)
			return keyCode == binding; // Single key code.

		int count = binding >> 16;
		int start = binding & 0xFFFF;
		for (int i = 0; i < count; i++) {
			if (configTable[start + i] == keyCode)
				return true;
		}
		return false;
	}

	private static int digitFromKey(int keyCode) {
		// Stored codes 111..120 are the MIDP keys KEY_NUM0..KEY_NUM9 (48..57) plus 63. Any other
		// key gives -1.
		int d = keyCode - 111;

		return (d >= 0 && d <= 9) ? d : -1;
	}

	private void requestPaint() {
		frameDone = false;
		paintRequested = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * Paints that were not requested through requestPaint draw nothing, but they still clear
	 * currentFontId.
	 */
	public final synchronized void paint(Graphics g) {
		currentFontId = -1;
		if (!paintRequested)
			return;
		paintRequested = false;
		graphics = g;
		paintFrame();
		frameDone = true;
	}

	private static void waitForPaint() {
		// Returns at once if an earlier frame has not finished painting. Otherwise it blocks by
		// yielding until this frame is drawn.
		if (!frameDone)
			return;
		redrawNeeded = false;
		drawingWaitBox = true;
		instance.requestPaint();
		do {
			try {
				Thread.yield();
			} catch (Exception ex) {

			}
		} while (!frameDone);
		drawingWaitBox = false;
	}

	private static void initGame() {
		if (gameInitialized)
			return;

		startTiming();
		loadOptions();
		resetState();
		initBestTimes();

		loadStrings(0);
		// gameInitialized is set before loadSection(0), so resource opens from here on advance timing
		// through tickFrame. The earlier loads in run do not.
		gameInitialized = true;
		loadSection(0);
		baseImagesLoaded = true;

	}

	public final void run() {
		gameInitialized = false;
		scoreTableId = -1;
		frameDone = true;
		loadResources();
		initGame();
		gameInProgress = false;
		inPlay = false;
		drawingWaitBox = false;
		redrawNeeded = false;
		inputMode = false;
		showingWaitBox = false;
		paused = false;
		refreshMenu();
		clearKeyState();
		for (;;) {
			// shutdown clears gameThread. The loop checks it after every step that can take long
			// and returns at the first check.
			if (gameThread == null)
				return;
			idleAllowed = false;

			// Idle while the canvas is hidden.
			if (paused) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
				if (gameThread == null)
					return;
				continue;
			}

			if (pauseRequested) {
				resetToMenu();
				pauseRequested = false;
			}

			updateFrameTiming();

			dispatchKeys();

			if (gameThread == null)
				return;

			if (inputMode) {
				redrawNeeded = true;
			} else if (inPlay) {
				if (!updateGameTick()) {
					if (gameThread == null)
						return;
					unloadLevelAssets();

					resetFrameCounters();
					gameInProgress = false;
					inPlay = false;

					redrawNeeded = false;

					refreshMenu();
					clearKeyState();

				}
			} else if (!updateMenus()) {

				if (gameThread == null)
					return;
				redrawNeeded = false;
				inPlay = true;

				if (!gameInProgress) {
					prepareLevel();

					resetFrameCounters();
					gameInProgress = true;

					startLevel();
				} else {
					if (messageText != null) {
						layoutText(messageMinLineHeight, messageFont, messageText,
								messageWidth, messageHeight, false, messageToTop);
					}
				}

				clearKeyState();
			}

			if (gameThread == null)
				return;

			// The loop waits until paint has run and until a whole yield passes with no new key
			// event. Key events set keyPending, so a steady stream of keys keeps it waiting.
			if (redrawNeeded) {
				instance.requestPaint();
				do {
					keyPending = false;
					try {
						Thread.yield();
					} catch (Exception ex) {
					}
				} while (!frameDone || (keyPending));
				redrawNeeded = false;
			} else {
				if (gameThread == null)
					return;

				try {
					Thread.yield();
				} catch (Exception ex) {
				}
			}

			// Outside the game, wait for a key after 10 seconds without input.
			if ((!inPlay & idleAllowed)
					& (lastInputMs + 10000 < (int) System
							.currentTimeMillis())) {

				// keyPressed notifies stateLock and so ends this wait early. Otherwise it ends
				// after 10 s.
				synchronized (stateLock) {
					try {

						stateLock.wait(10000L);
					} catch (Exception ex) {
						lastInputMs = (int) System.currentTimeMillis();
					}
				}
			}

		}
	}

	public static void shutdown() {
		gameThread = null;
		stopSound();
		saveOptions();
	}

	private static void exitGame() {
		parentMidlet.exit();
	}

	private static void resetToMenu() {
		stopSound();
		inPlay = false;
		refreshMenu();
	}

	private static void resetState() {
		inIntro = true;
		pendingMenu = -1;
		canContinue = false;
		menuDataLoaded = false;
		titleStringId = -1;
		pendingPauseMenu = -1;
		highlightY = -1;
		dialogOpen = false;
	}

	private static void setPendingMenu(int menuId) {
		pendingMenu = menuId;
	}

	private static void refreshMenu() {
		if (inIntro) {
			loadSection(1);
			loadStrings(1);
			loadSoundSection(0);
			saveData[0] = 0;
			showDialogText(9);
			return;
		}

		leavingMenu = false;
		resetMenuDepth();
		if (gameInProgress) {
			// pendingPauseMenu and pendingMenu are each used once and then reset to -1.
			if (pendingPauseMenu != -1) {
				pushMenu(pendingPauseMenu);
				pendingPauseMenu = -1;
			} else {
				pushMenu(2);
			}
			stopSound();
		} else {
			loadSection(2);
			loadStrings(2);
			loadSoundSection(1);
			if (!menuDataLoaded) {
				initMenuData();
				menuDataLoaded = true;
			}
			pushMenu(0);
			if (pendingMenu != -1) {
				pushMenu(pendingMenu);
				pendingMenu = -1;
			}
		}
	}

	private static void prepareLevel() {
		unloadSection(2);
		clearStrings(2);
		unloadSoundSection(1);
		dialogText = null;
	}

	private static boolean updateMenus() {
		if (inIntro) {
			if (!canContinue && !dialogOpen) {
				startIntro();
				canContinue = true;
			}
			redrawNeeded = true;
			return true;
		}

		if (!leavingMenu) {
			// Keep the cursor row inside the visible rows.
			while (firstVisibleRow > cursor) {
				firstVisibleRow--;
			}
			// Keeps cursor within rows firstVisibleRow .. firstVisibleRow+visibleRows-1. With cursor 7 and
			// visibleRows 5, firstVisibleRow 0 becomes 3.
			while (firstVisibleRow + visibleRows <= cursor) {
				firstVisibleRow++;
			}
			if (menuType == 0 || menuType == 5) {
				int rowHeight = getFontHeight(0);
				if (menuType == 5) {
					rowHeight = getLineHeight();
				}
				// This is the y of the highlighted row, and -1 hides it. For cursor 4, firstVisibleRow 3
				// and a 12 px line height it is 34+12 = 46.
				highlightY = (menuType == 5 ? 23 : 34)
						+ ((cursor - firstVisibleRow) * rowHeight);
			} else {
				highlightY = -1;
			}

			if (dialogOpen) {
				highlightY = -1;
			}
			redrawNeeded = true;
			return true;
		}
		return false;
	}

	private static boolean showDialogText(int entryId) {
		// Each entry has four shorts starting at configTable[649]. Field 1 equal to 1 triggers the
		// message, and field 3 is the string index substituted for "%1".
		short confirmFlag = configTable[649 + (entryId * 4 + 1)];
		if (!dialogOpen && confirmFlag == 1) {
			dialogOpen = true;
			menuOption = entryId;
			String entryName = stringTable[configTable[649 + (entryId * 4 + 3)]];
			dialogText = replaceToken(stringTable[4], entryName, 1);
			layoutPagedText(0, dialogText, 115,
					159 - getFontHeight(0) - (menuType == 5 ? 23 : 34), false);
			dialogPage = 0;
			// false means the message was shown now. true means it was not due or one is already
			// up.
			return false;
		} else {
			return true;
		}
	}

    /**
     * Entry records are four shorts at configTable[649 + id * 4]: kind, argument, flag (0 selectable,
     * 1 listed but not selectable, 2 not listed), name string index. Only action 1 does anything
     * here.
     */
    private static void activateEntry(int entryId, int action) {
      short kind = configTable[649 + entryId * 4];
      short arg = configTable[649 + (entryId * 4 + 1)];
      if (kind == 1 && action == 1) {
          pushMenu(arg);
      }

      if (kind == 4 && action == 1) {
          // This toggles a 0/1 setting. Setting 0 stops sound when toggled, and setting 1 vibrates
          // for 150 once switched on.
          saveData[arg] = (byte)(1 - saveData[arg]);
          saveOptions();

          if (arg == 0 ) {
              stopSound();
          }
          else if ( (arg == 1) && saveData[ 1 ] != 0) {
        	  vibrate(150);
          }
      }

      if (kind == 2 && action == 1 && showDialogText(entryId)) {
          runSpecialAction(entryId);
      }

      if (kind == 3 && action == 1) {
         if (showDialogText(entryId)) 
            onMenuCommand(entryId);
      }
   }

    private static void runSpecialAction(int entryId) {
        if (entryId == 11) {
            leavingMenu = true;
        }

        if (entryId == 5) {
            exitGame();
        }

        if (entryId == 13) {
            popMenu();
        }

        if (entryId == 14) {
            // The confirmed entry in menuOption runs first; the overlay flag is cleared only after
            // it.
            activateEntry(menuOption, 1);
            dialogOpen = false;
        }

        if (entryId == 15) {
            dialogOpen = false;
        }

        if (entryId == 7) {
            resetAllScores();
            resetSelection();
        }

        if (entryId == 9) {
            saveData[0] = 1;
        }
   }

    private static void handleKey(int keyCode) {
        // Once leavingMenu is set, every key is ignored.
        if (leavingMenu) {
        }
        else if (dialogOpen) {
          if (matchesKeyCode(keyCode, 196625)) {
              activateEntry(14, 1);
          }

          if (matchesKeyCode(keyCode, 59)) {
              activateEntry(15, 1);
          }

          // With &&, the decrement happens only when the key is pressed. dialogPage is the
          // overlay page and stays within 0 to textPageCount - 1.
          if (matchesKeyCode(keyCode, 131085) && --dialogPage < 0) {
              dialogPage = 0;
          }

          if (matchesKeyCode(keyCode, 131087) && ++dialogPage >= textPageCount - 1) {
              dialogPage = textPageCount - 1;
          }
      } else if (inIntro) {
          // The intro swallows all keys. Only the continue key, once canContinue is set,
          // leaves it and restarts.
          if (canContinue && matchesKeyCode(keyCode, 262166)) {
              inIntro = false;
              unloadSection(1);
              clearStrings(1);
              unloadSoundSection(0);
              clearRank();
              clearKeyState();
          }

          return;
      }
      else {
    	  switch(menuType) {
          // Slot menus fall through to the list handling below when handleSlotNavigation does not
          // consume the key.
          case 5:
           if (handleSlotNavigation(keyCode)) {
              return;
           }
          case 0:
              int step = 0;
              if (matchesKeyCode(keyCode, 131085)) {
                  step = -1;
               }

               if (matchesKeyCode(keyCode, 131087)) {
                  step = 1;
               }
               
               // This runs at most once. The cursor wraps between the first and the last of
               // entryCount entries. If both keys are down, the second one wins.
               while(step != 0) {
                  blinkOn = true;
                  lastBlinkTime = elapsedTime;
                  cursor += step;
                  if (cursor < 0) {
                      cursor = entryCount - 1;
                  }

                  if (cursor >= entryCount) {
                      cursor = 0;
                  }
               step = 0;
               }
               
                  int entry = rowEntries[cursor];
                  // Only selectable entries react. The key picks action 1, 2 or 3, but
                  // activateEntry acts on action 1 only.
                  if (configTable[649 + (entry * 4 + 2)] == 0 && (matchesKeyCode(keyCode, 196625) || matchesKeyCode(keyCode, 131098) || matchesKeyCode(keyCode, 131100))) {
                      int action = 1;
                      if (!matchesKeyCode(keyCode, 196625)) {
                          if (matchesKeyCode(keyCode, 131098)) {
                             action = 2;
                          } else if (matchesKeyCode(keyCode, 131100)) {
                              action = 3;
                          }
                       }
                  activateEntry(entry, action);
                  }
                  break;
          case 1:
              if (matchesKeyCode(keyCode, 131087)) {
                  // movePage works on scrollLine, so textFirstLine is copied in and back out, then
                  // clamped to 0..maxScrollLine.
                  scrollLine = textFirstLine;
                  movePage(1);
                  textFirstLine = scrollLine;
              }

              if (matchesKeyCode(keyCode, 131085)) {
                  scrollLine = textFirstLine;
                  movePage(3);
                  textFirstLine = scrollLine;
              }

              if (textFirstLine > maxScrollLine) {
                  textFirstLine = maxScrollLine;
              }

              if (textFirstLine < 0) {
                  textFirstLine = 0;
              }
              break;
          case 2:
              handleCustomMenuKey(keyCode, menuIds[menuDepth]);
              if (matchesKeyCode(keyCode, 131085) || matchesKeyCode(keyCode, 131087)) {
                  blinkOn = true;
                  lastBlinkTime = elapsedTime;
              }

              return;
          }
          // The back key works here for list, slot and text menus; the code-drawn menus returned
          // above. It pops a submenu; at the root, entry 11 sets leavingMenu (resume) during a game,
          // otherwise entry 5 asks to exit.
          if (matchesKeyCode(keyCode, 59)) {
              if (menuDepth == 0) {
                  if (gameInProgress) {
                      activateEntry(11, 1);
                  } else {
                      activateEntry(5, 1);
                  }
              } else {
                  activateEntry(13, 1);
              }
          }
      }
   }

    /**
     * -1 marks an empty stack, so the next pushMenu saves no cursor and fills level 0.
     */
    private static void resetMenuDepth() {
        menuDepth = -1;
   }

    /**
     * The menu record sits at configTable[570 + configTable[637 + menuId]]; offset 0 is the type read
     * into menuType, offset 1 goes to titleStringId.
     */
    private static void loadMenuLevel() {
        int menuId = menuIds[menuDepth];
        short baseIndex = configTable[637 + menuId];
        menuType = configTable[570 + baseIndex];
        titleStringId = configTable[570 + (baseIndex + 1)];
        entryCount = 0;
        firstVisibleRow = 0;
        visibleRows = (159 - getFontHeight(0) - (menuType == 5 ? 23 : 34)) / getFontHeight(0);
        // Visible rows are the space between the top margin (23 for slot menus, 34 otherwise) and
        // the soft-key bar at 159 minus one font height, divided by the row height. With font
        // height 12 on a list: (159 - 12 - 34) / 12 = 9. Slot menus divide by getLineHeight
        // because paintMenu advances their rows by it.
        if (menuType == 5) {
            visibleRows = (159 - getFontHeight(0) - (menuType == 5 ? 23 : 34)) / getLineHeight();
        } else {
            visibleRows = (159 - getFontHeight(0) - (menuType == 5 ? 23 : 34)) / getFontHeight(0);
        }

        if (menuType == 0 || menuType == 5) {
            int firstEnabled = -1;

            // Entry ids start at offset 3 of the menu record; offset 2 is their count. Id -1 and
            // flag-2 entries are left out, so entryCount counts only listed entries.
            for(int i = 3; i < configTable[570 + (baseIndex + 2)] + 3; ++i) {
                short itemId;
                if ((itemId = configTable[570 + (baseIndex + i)]) != -1 && configTable[649 + itemId * 4 + 2] != 2) {
                    rowEntries[entryCount] = itemId;
                    if (firstEnabled == -1 && configTable[649 + itemId * 4 + 2] == 0) {
                        firstEnabled = entryCount;
                    }

                    ++entryCount;
                }
            }
            // A restored cursor on a selectable entry is kept; otherwise it jumps to the first
            // selectable one, if there is any.
            if (configTable[649 + rowEntries[cursor] * 4 + 2] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short textKind = configTable[570 + (baseIndex + 2)];
            short arg = configTable[570 + (baseIndex + 3)];
            switch(textKind) {
            case 1:
                text = stringTable[arg];
                if (menuId == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(stringTable[55]).toString();
                }
                break;
            case 2:
                // Score text is built only for arg below 256; otherwise the text stays empty.
                if (arg < 256) {
                    text = scoresToString(arg);
                }
            }

            // The text is laid out 115 wide in the row-count height. textFirstLine 0 returns to the
            // top, and entryCount 1 counts the text as one entry.
            layoutPagedText(0, text, 115, 159 - getFontHeight(0) - (menuType == 5 ? 23 : 34), false);
            textFirstLine = 0;
            ++entryCount;
        }
         else if (menuType == 2) {
            initCustomMenu(menuId);
         }
        enterScreen(menuId);
   }

    private static void pushMenu(int menuId) {
        // The cursor of the level being left is saved so popMenu can restore it. The stack holds
        // five levels, since menuIds and savedCursors have five slots.
        if (menuDepth >= 0) {
            savedCursors[menuDepth] = cursor;
   }

        ++menuDepth;
        menuIds[menuDepth] = menuId;
        cursor = 0;
        loadMenuLevel();
   }

    private static void popMenu() {
        // This needs a depth of at least 1; handleKey pops only when menuDepth is not 0.
        --menuDepth;
        cursor = savedCursors[menuDepth];
        loadMenuLevel();
   }

    private static int indexOfValue(int menuId, int value) {
        short base = configTable[637 + menuId];

        for(int i = 0; i < configTable[570 + (base + 2)]; ++i) {
            if (configTable[570 + (base + 3 + i)] == value) {
               return i;
            }
      }
        return -1;
   }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (!showingWaitBox) {
            // half the height of the soft-key bar
            int half = (160 - (159 - getFontHeight(1024))) >> 1;
            // For font height h, half is (h + 1) / 2: h 13 gives half 7, and the arrows centre on
            // y 152 around x 65.
            int baseY = 160 - half;
            baseY--;
            graphics.setColor(3882563);
            //draw arrows for options
            if (showUp) {
                fillTriangle(65 - half, baseY - 1, 65, baseY - half - 1, 65 + half, baseY - 1);
            }

            if (showDown) {
                fillTriangle(65 - half, baseY + 1, 65, baseY + half + 1, 65 + half, baseY + 1);
            }
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (!showingWaitBox) {
            outlineColor = 0;
                int color;
                if (!gameInProgress && (inPlay || !gameInProgress) && menuIds[menuDepth] == 0) {
                    color = 16777215;
                } else {
                    color = 4026303;
                }

                graphics.setColor(color);
                if (leftLabel != -1) {
                    // The labels sit at x 2 and x 126.
                    drawText(1024, stringTable[leftLabel], 2, 159 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
                }

                if (rightLabel != -1) {
                    drawText(1024, stringTable[rightLabel], 126, 159 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
                }
        
            }
        }

    private static void paintMenu() {
        setClipRect(0, 0, 128, 160);
        if (dialogOpen) {
            drawMenuBackdrop();
            int rowY = menuType == 5 ? 23 : 34;
            graphics.setColor(4026303);
            // The page starts at line dialogPage * linesPerPage, the page number times the lines per
            // page.
            drawTextPage(0, 9, rowY, dialogPage * linesPerPage);
            boolean showUp = false;
            if (dialogPage > 0) {
                showUp = true;
            }

            boolean showDown = false;
            if (dialogPage < textPageCount - 1) {
                showDown = true;
            }

            drawScrollArrows(showUp, showDown);
            drawSoftKeys(2, 3);
            drawMenuPointer();
        }
        else if (inIntro) {
            paintScene();
            drawSoftKeys(60, -1);
        } else {
        	idleAllowed = true;
            drawMenuBackdrop();
         int rowY = menuType == 5 ? 23 : 34;
         int leftLabel = -1;
         boolean showUp = false;
         boolean showDown = false;
         int rightLabel;
         // The right soft-key label follows the back-key rule in handleKey: one label for
         // submenus, one during a game, one at the root.
         if (menuDepth > 0) {
        	 rightLabel = 6;
         } else if (gameInProgress) {
             rightLabel = 9;
         } else {
             rightLabel = 8;
         }

         switch(menuType) {
         case 0:
        	 //paint the options in the menu
             for(int row = firstVisibleRow; row < entryCount && row - firstVisibleRow < visibleRows; ++row) {
                 int base = rowEntries[row] * 4;
                 short kind = configTable[649 + base];
                 short arg = configTable[649 + base + 1];
                 short flag = configTable[649 + base + 2];
                 short nameId = configTable[649 + base + 3];
                 String label = stringTable[nameId];
                 int color = 3882563;
                 // Toggle entries show their state after " : ": stringTable[10] for 1,
                 // stringTable[11] otherwise.
                 if (kind == 4) {
                     String prefix = new StringBuffer().append(label).append(" : ").toString();
                     if (saveData[arg] == 1) {
                         label = new StringBuffer().append(prefix).append(stringTable[10]).toString();
                     } else {
                         label = new StringBuffer().append(prefix).append(stringTable[11]).toString();
                     }
                 }

                 // Flag-1 entries never set the left soft key, even under the cursor.
                 if (flag == 1) {
                     color = 10398658;
                 } else if (row == cursor) {
                     color = 3882563;
                     if (kind == 4) {
                         leftLabel = 7;
                     } else if (kind == 5) {
                         int bit = 0;
                         if (saveData[arg] != 0) {
                             bit = 1;
                         }

                         leftLabel = bit + 10;
                     } else {
                         leftLabel = 5;
                     }
                 }

                 outlineColor = 0;
                 graphics.setColor(color);
                 drawText(0, label, 64, rowY, Graphics.TOP | Graphics.HCENTER);
                 rowY += getFontHeight(0);
             }

             if (firstVisibleRow > 0) {
                 showUp = true;
             }

             // The down arrow shows while entries remain below the window: with 12 entries and 9
             // visible, until firstVisibleRow reaches 3.
             if (firstVisibleRow < entryCount - visibleRows) {
                 showDown = true;
             }

             drawScrollArrows(showUp, showDown);
             drawSoftKeys(leftLabel, rightLabel);
             break;
         case 1:
             graphics.setColor(3882563);
             drawTextPage(0, 9, menuType == 5 ? 23 : 34, textFirstLine);
             if (textFirstLine > 0) {
                 showUp = true;
             }

             if (textFirstLine < maxScrollLine) {
                 showDown = true;
             }

             drawScrollArrows(showUp, showDown);

             drawSoftKeys(-1, rightLabel);
             break;
         case 2:
             drawCustomMenu(menuIds[menuDepth]);
             break;
         case 5:
             for(int row = firstVisibleRow; row < entryCount && row - firstVisibleRow < visibleRows; ++row) {
                 int base = rowEntries[row] * 4;
                 short kind = configTable[649 + base];

                 if (configTable[649 + base + 2] != 1) {
                     if (row == cursor) {
                         if (kind != 4 && kind != 5) {
                             leftLabel = 5;
                         } else {
                             leftLabel = 7;
                         }
                     }
                 }

                 // base is the entry id times four, so base >> 2 gives the id back: entry 7 has
                 // base 28.
                 drawSlot(rowY, base >> 2);
                 rowY += getLineHeight();
             }

             if (firstVisibleRow > 0) {
                 showUp = true;
             }

             if (firstVisibleRow < entryCount - visibleRows) {
                 showDown = true;
             }

             drawScrollArrows(showUp, showDown);
             drawSoftKeys(leftLabel, rightLabel); //paint softkeys labels
         }
         	drawMenuPointer();
        }
    }

    /**
     * This returns the first place the score strictly beats, or -1 outside the top ten. It reloads
     * when another mode's table is cached.
     */
    private static int getScoreRank(int mode, int score) {
        if (scoreTableId != mode || scoreTable == null) {
            loadScores(mode);
         }

        for(int i = 0; i < 10; ++i) {
            if (score > scoreTable[i]) {
                return i;
            }
      }
        return -1;
   }

    private static int insertScore(int mode, String name, int score, int extra, int key, String text) {
        if (scoreTableId != mode || scoreTable == null) {
            loadScores(mode);
         }

        int slot = -1;
        int rank = 0;

        // The outer loop never repeats, because every path after the inner scan returns.
        while(true) {
            // The first row the new score strictly beats takes it, so an equal score ranks below
            // the older one.
            while(rank < 10) {
                if (score > scoreTable[rank]) {
                    int col;
                    if (key == 0) {
                        // Key 0 rows are never merged: rows rank to 8 move down one, and row 9
                        // drops off.
                        for(int pos = 8; pos >= rank; --pos) {
                            for(col = 0; col < 5; ++col) {
                                scoreTable[pos + 1 + 10 * col] = scoreTable[pos + 10 * col];
                  }

                            for(col = 0; col < 2; ++col) {
                                scoreStrings[pos + 1 + 10 * col] = scoreStrings[pos + 10 * col];
                  }
                  }
                    } else {
                        int keyIndex = -1;

                        // The search does not stop at a match, so if a key appears twice the lower
                        // row is used.
                        for(col = 0; col < 10; ++col) {
                            if (scoreTable[col + 40] == key) {
                                keyIndex = col;
                    }
                  }

                        // A non-zero key keeps one row per key. If that key already sits higher,
                        // the better row stays and -1 is returned. If it sits lower, only the rows
                        // between move down, overwriting its old row. If it sits at this rank, the
                        // row is overwritten in place.
                        if (keyIndex != -1) {
                            if (keyIndex < rank) {
                                // This break leaves the inner while loop with slot still -1, so
                                // the method ends in the return -1 branch and nothing is stored.
                                break;
                  }

                            if (keyIndex > rank) {
                                for(int pos = keyIndex - 1; pos >= rank; --pos) {
                                    for(col = 0; col < 5; ++col) {
                                        scoreTable[pos + 1 + 10 * col] = scoreTable[pos + 10 * col];
                  }

                                    for(col = 0; col < 2; ++col) {
                                        scoreStrings[pos + 1 + 10 * col] = scoreStrings[pos + 10 * col];
                  }
                  }
                  }
                        } else {
                            for(int pos = 8; pos >= rank; --pos) {
                                for(col = 0; col < 5; ++col) {
                                    scoreTable[pos + 1 + 10 * col] = scoreTable[pos + 10 * col];
                  }

                                for(col = 0; col < 2; ++col) {
                                    scoreStrings[pos + 1 + 10 * col] = scoreStrings[pos + 10 * col];
                  }
                  }
                  }
                  }

                    scoreTable[rank] = score;
                    scoreTable[rank + 10] = rank;
                    scoreTable[rank + 20] = extra;
                    // The time is stored as seconds since the epoch, cast to int.
                    scoreTable[rank + 30] = (int)(System.currentTimeMillis() / 1000L);
                    scoreTable[rank + 40] = key;
                    scoreStrings[rank] = name;
                    scoreStrings[rank + 10] = text == null ? "" : text;
                    slot = rank;
                    break;
               }

                ++rank;
            }

            if (slot < 0) {
                return -1;
            } else {
                int rankNo = 1;
                int prevScore = -1;

                // Ranks are rebuilt. A row with the same score as the one above and a non-zero key
                // shares that rank. Scores 500, 400, 400 with keys give ranks 1, 2, 2; if the last
                // key is 0 they give 1, 2, 3.
                for(int pos = 0; pos < 10; ++pos) {
                    if (scoreTable[pos] == prevScore && scoreTable[pos + 40] != 0) {
                        scoreTable[pos + 10] = rankNo;
                    } else {
                        scoreTable[pos + 10] = pos + 1;
                        rankNo = pos + 1;
                        prevScore = scoreTable[pos];
            }
            }

                saveScores();
                return slot;
      }
      }
   }

    /**
     * Record "420" + mode holds 50 ints and then 20 UTF strings, in the order saveScores writes
     * them. scoreTableId is set before reading. Without a record, defaults are created and saved,
     * and false is returned.
     */
    private static boolean loadScores(int mode) {
        byte[] data;
        if (scoreTable == null) {
            scoreTable = new int[50];
            scoreStrings = new String[20];
         }

        scoreTableId = mode;
        if ((data = readRecord(new StringBuffer("420").append(scoreTableId).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);

                int i;
                for(i = 0; i < scoreTable.length; ++i) {
                    scoreTable[i] = dataIn.readInt();
                }

                for(i = 0; i < scoreStrings.length; ++i) {
                    scoreStrings[i] = dataIn.readUTF();
                }

                byteIn = null;
                dataIn = null;
            } catch (Exception ex) {
                 return true;
            }

            return true;
        } else {
            createDefaultScores(mode);
            return false;
      }
   }

    private static boolean saveScores() {
        // A negative scoreTableId writes nothing. Otherwise the result is writeRecord's, or false if
        // serialising throws.
        if (scoreTableId < 0) {
            return false;
         }

	        try {
	            byteOut = new ByteArrayOutputStream();
	            dataOut = new DataOutputStream(byteOut);
	
	            int i;
	            for(i = 0; i < scoreTable.length; ++i) {
	                dataOut.writeInt(scoreTable[i]);
	            }
	
	            for(i = 0; i < scoreStrings.length; ++i) {
	                dataOut.writeUTF(scoreStrings[i]);
	            }	
	            byte[] bytes = byteOut.toByteArray();
	            byteOut = null;
	            dataOut = null;
	
	            return writeRecord(new StringBuffer("420").append(scoreTableId).toString(), bytes);
	        } catch (Exception ex) {
	        }
        return false;
   }

    private static void resetAllScores() {
        // This rewrites and saves default tables for modes 0 to 4, then restores scoreTableId.
        int savedMode = scoreTableId;

        for(int mode = 0; mode < 5; ++mode) {
            createDefaultScores(mode);
        }

        scoreTableId = savedMode;
   }

    private static void createDefaultScores(int mode) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            scoreStrings = new String[20];
         }

        scoreTableId = mode;

        // Default rows use key 0, so they never share a rank.
        for(int i = 0; i < 10; ++i) {
            scoreTable[i + 10] = i + 1;
            scoreTable[i] = getDefaultScore(i);
            scoreTable[i + 20] = getDefaultExtra();
            scoreStrings[i] = getDefaultName();
            scoreTable[i + 40] = 0;
            scoreTable[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreStrings[i + 10] = "";
         }

        saveScores();
   }

    private static void releaseScores() {
        // With scoreTable null, the next score access reloads from storage.
        if (scoreTable != null) {
            for(int i = 0; i < 20; ++i) {
                scoreStrings[i] = null;
            }

            scoreTable = null;
            scoreStrings = null;
        }
   }

    private static String scoresToString(int mode) {

        if (scoreTableId != mode || scoreTable == null) {
            loadScores(mode);
         }

        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < 10; ++i) {
            buffer.append('\u0014');
            buffer.append(scoreTable[i + 10]);
            buffer.append(' ');
            buffer.append(scoreStrings[i]);
            buffer.append('\u0015');
            buffer.append(scoreTable[i]);
        }
        return buffer.toString();
   }

    private static void layoutPagedText(int fontId, String text, int width, int pageHeight, boolean centered) {
        layoutText(-1, fontId, text, width - 2, pageHeight, centered, true);

        // pageHeight is the available height here, so 113 / 12 gives 9 lines per page, and never less
        // than 1.
        linesPerPage = pageHeight / getFontHeight(fontId);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }

        textPageCount = 1;
        // This counts pages into textPageCount, with scrollLine as the page start. A new page begins
        // once a line's offset from that start reaches layoutHeight.
        for(int i = 1; i < layoutLineCount; ++i) {
            if (lineOffsets[i] - lineOffsets[scrollLine] >= layoutHeight) {
                scrollLine = i - 1;
                ++textPageCount;
            }
        }
        // This is the last line the view can start at, the upper bound for textFirstLine.
        maxScrollLine = scrollLineCount - 1;
   }

	// Each particle takes six ints: x, y (10-bit fixed point), dx, dy, spawn tick, lifetime.
	private static void updatePageParticles(int tileFraction) {
		bgTimer += frameDelta;
		chapterTime += frameDelta;

		// Steps in fixed 30-unit slices so motion speed does not depend on frame rate; a long
		// frame runs several steps, and the remainder carries over.
		while (bgTimer >= 30) {
			if ((tileFraction & 1023) != 0) {
				for (int i = 0; i < 10; i++) {
					// The fraction of 1024 times the 128-pixel width, already in 10-bit fixed
					// point; fraction 512 gives 65536, which is pixel 64.
					int x = ((tileFraction & 1023) * 128);
					int y = 80 + 160 % getFontHeight(0) - nextRandom() % 66;
					y <<= 10;
					int dx = 400 + nextRandom() % 800;
					int dy = -15 + nextRandom() % 1280;
					chapterParticles[chapterParticleHead * 6] = x;
					chapterParticles[chapterParticleHead * 6 + 1] = y;
					chapterParticles[chapterParticleHead * 6 + 2] = dx;
					chapterParticles[chapterParticleHead * 6 + 3] = dy;
					chapterParticles[chapterParticleHead * 6 + 4] = elapsedTime;
					chapterParticles[chapterParticleHead * 6 + 5] = 125 + nextRandom() % 500;
					// The pool is a ring of 500 particles (3000 ints); when full, the oldest slot
					// is overwritten.
					chapterParticleHead = (chapterParticleHead + 1) % 500;
				}
			}

			// Every slot is advanced, including expired ones, so dead slots keep drifting until
			// reused.
			for (int i = 0; i < 3000; i += 6) {
				// Adds 32 to dy every step as a constant downward pull before the position moves.
				chapterParticles[i + 3] += 32;
				chapterParticles[i] += chapterParticles[i + 2];
				chapterParticles[i + 1] += chapterParticles[i + 3];
			}

			bgTimer -= 30;
		}
	}

	private static void renderScene(int tileFraction) {
		if ((tileFraction >> 10) + 1 < 7) {
			// Passing 1024 - tileFraction puts the spawn column at (1024 - fraction) * 128 >> 10
			// pixels, the same x as the wipe edge clipped below; for example fraction 256 spawns
			// at x 96.
			updatePageParticles(1024 - tileFraction);
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		drawSky(tileFraction);

		if ((tileFraction & 1023) == 0) {
			drawSprite(0, tileFraction >> 10, 64, 80 + 160 % getFontHeight(0), 1024, 0);
		} else {
			int fromTile = tileFraction >> 10;

			if (fromTile > 6) {
				fromTile = 6;
			}

			int toTile = (tileFraction >> 10) + 1;

			if (toTile > 6) {
				toTile = 6;
			}

			// The current page shows left of the edge and the next page right of it; fraction 256
			// puts the edge at x 96.
			setClipRect(0, 0, (1024 - (tileFraction & 1023)) * 128 >> 10, 160);
			drawSprite(0, fromTile, 64, 80 + 160 % getFontHeight(0), 1024, 0);
			setClipRect((1024 - (tileFraction & 1023)) * 128 >> 10, 0, 128, 160);
			drawSprite(0, toTile, 64, 80 + 160 % getFontHeight(0), 1024, 0);
		}

		// The full-screen clip must be restored before particles and the menu are drawn.
		setClipRect(0, 0, 128, 160);

		for (int i = 0; i < 3000; i += 6) {
			if (chapterParticles[i + 4] == -1) {
				continue;
			}

			int age = elapsedTime - chapterParticles[i + 4];

			if (age >= chapterParticles[i + 5]) {
				continue;
			}

			if (age == 0) {
				age = 1;
			}

			// Splits the lifetime into thirds, giving frames 4, 5 and 6; the clamp keeps the last
			// instant on frame 6.
			int phase = age * 3 / chapterParticles[i + 5];
			if (phase >= 3) {
				phase = 2;
			}

			drawFrame(4 + phase, chapterParticles[i] >> 10, chapterParticles[i + 1] >> 10, Graphics.VCENTER | Graphics.HCENTER, 0);
		}

		if (tileFraction < 512) {
			// Equals 1024 - 2 * tileFraction, so it fades from 1024 at the first page to 0
			// halfway; tileFraction 256 gives 512.
			int alpha = (1024 - (tileFraction << 1)) * 1024 >> 10;
			// On the first page it stays 0 until chapterTime reaches 512, then ramps to 1024 by
			// chapterTime 1024.
			if (tileFraction == 0 && chapterTime < 512) {
				alpha = 0;
			} else if (tileFraction == 0 && chapterTime >= 512 && chapterTime < 1024) {
				alpha = (chapterTime - 512 << 1) * 1024 >> 10;
			}

			for (int i = 0; i < 150; i++) {
				int baseX = (hashInt(i + 238) >> 1) % 128 << 8;
				// Positions are 8-bit fixed point; the modulo 40960 (160 pixels) wraps the drift
				// vertically, starting 40 pixels above the screen.
				int baseY = -10240 + ((((hashInt(i + 54389) >> 1) + (chapterTime >> 5)) << 8) + sinTable[(chapterTime >> 4) + (hashInt(i + 487) >> 1) & 511] * 4) % 40960;

				// The wobble amplitude is 320 * alpha >> 8, which is 1280 at full alpha, scaled by
				// the sine value >> 10; sine indexes wrap at 512 entries.
				int x1 = baseX + (sinTable[(elapsedTime >> 3) + i & 511] * (320 * alpha >> 8) >> 10);
				int y1 = baseY + (sinTable[(elapsedTime >> 2) + i * 3 & 511] * (320 * alpha >> 8) >> 10);
				int x2 = baseX + (sinTable[(elapsedTime >> 2) + i * 7 + 35 & 511] * (320 * alpha >> 8) >> 10);
				int y2 = baseY - (sinTable[(elapsedTime >> 2) + i * 6 + 197 & 511] * (320 * alpha >> 8) >> 10);
				int x3 = baseX + (sinTable[(elapsedTime >> 3) + i * 31 + 124 & 511] * (320 * alpha >> 8) >> 10);
				int y3 = baseY + (sinTable[(elapsedTime >> 3) + i * 69 + 230 & 511] * (320 * alpha >> 8) >> 10);

				graphics.setColor((hashInt(i + 342) >> 1) % 8388607 + 8388607);
				fillTriangle(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3 >> 8, y3 >> 8);
			}
		}

		drawChapterPanel();
		idleAllowed = false;
		drawSoftKeys(42, chapterCleared ? -1 : 6);
	}

	private static void drawChapterPanel() {
		// The panel starts at the same height used for the page sprites and sky, so they meet
		// without a gap.
		int top = 80 + 160 % getFontHeight(0);
		graphics.setColor(16777215);
		graphics.fillRect(0, top, 128, 160 - top);

		for (int y = top; y < 160; y += 7) {
			drawFrame(17, 0, y, Graphics.TOP | Graphics.LEFT, 0);
		}

		graphics.setColor(11260893);

		for (int y = boxY; y < 160; y += getFontHeight(0)) {
			graphics.fillRect(9, y, 128, 1);
		}

		graphics.setColor(1987238);
		// The page number is shown 1-based.
		drawText(0, new StringBuffer().append(stringTable[38]).append(' ').append(chapterIndex + 1).toString(), 64, boxY - getFontHeight(0), Graphics.TOP | Graphics.HCENTER);

		graphics.setColor(3882563);
		drawTextPage(boxFont, boxTextX, boxTextY, scrollLine);
		graphics.setColor(16777215);

		boolean up = false;
		if (scrollLine > 0) {
			up = true;
		}

		boolean down = false;
		if (scrollLine < scrollLineCount - 1) {
			down = true;
		}

		drawScrollArrows(up, down);
	}

	private static void drawSky(int tileFraction) {
		int pageIndex = tileFraction >> 10;
		int nextIndex = pageIndex + 1;

		if (nextIndex > 5) {
			nextIndex = 5;
		}

		// Each page has two colours in skyColors, top then bottom; the weight is the fraction scaled
		// to 0..255, and the next index stops at 5.
		int topColor = blendColor(skyColors[pageIndex * 2], skyColors[nextIndex * 2], (tileFraction & 1023) >> 2);
		int bottomColor = blendColor(skyColors[pageIndex * 2 + 1], skyColors[nextIndex * 2 + 1], (tileFraction & 1023) >> 2);
		fillGradient(0, 0, 128, 80 + 160 % getFontHeight(0), topColor, bottomColor, 32);
	}

	private static void loadMap(int level) {
		loadTable(1, 6264);
		currentMap = levelTable[level * 3];
		firstHitRecord = levelTable[level * 3 + 1];
		mapImageGroup = levelTable[level * 3 + 2];
		loadSection(mapImageGroup);
		// The queue must be emptied first because buildHitBoxes enqueues from index 0.
		resetQueue();
		// Five ints per entity: left, top, right, bottom and raw id; -1 in the id slot marks an
		// entity with no box.
		boundsData = new int[5 * entityCount];

		for (int i = 0; i < 5 * entityCount; i += 5) {
			boundsData[i + 4] = -1;
		}

		buildHitBoxes();
		buildTileIndex(currentMap);
	}

	private static void unloadMap() {
		tileIndex = null;
		recordHeap = null;
		boundsData = null;
		unloadSection(mapImageGroup);
		dataTables[1] = null;
	}

	private static void buildHitBoxes() {
		int pointer = firstHitRecord;
		targetCount = 0;
		int next;

		for (; (next = nextOffset(currentMap, pointer)) != -1; pointer = next) {
			int entityPointer = shapeFieldPointer(currentMap, 0, pointer, 2);
			// The entity id sits above the low three bits of field 2.
			int entityRaw = dataTables[entityPointer >> 24][entityPointer & 16777215] >> 3;
			int entity = findEntityIndexOf(entityRaw);

			if (entity == -1) {
				continue;
			}

			short x = dataTables[shapeFieldPointer(currentMap, 0, pointer, 0) >> 24][shapeFieldPointer(currentMap, 0, pointer, 0) & 16777215];
			short y = dataTables[shapeFieldPointer(currentMap, 0, pointer, 1) >> 24][shapeFieldPointer(currentMap, 0, pointer, 1) & 16777215];
			int w = getFrameWidth(entityRaw);
			int h = getFrameHeight(entityRaw);

			// Boxes are centred on the record's x and y and shifted by the map origin, so hit
			// tests must use map coordinates.
			boundsData[entity * 5] = -getShapeOriginX(currentMap) + x - w / 2;
			boundsData[entity * 5 + 1] = -getShapeOriginY(currentMap) + y - h / 2;
			boundsData[entity * 5 + 2] = -getShapeOriginX(currentMap) + x + w / 2;
			boundsData[entity * 5 + 3] = -getShapeOriginY(currentMap) + y + h / 2;
			boundsData[entity * 5 + 4] = entityRaw;

			// Only entities with a nonzero value are queued; targetQueue must have room for all of
			// them.
			if (findEntityValue(entityRaw) != 0) {
				enqueue(findEntityValue(entityRaw));
				targetCount++;
			}
		}
	}

	private static int pickHitBox(int entityValue, int screenX, int screenY) {
		int wx = screenX - getShapeOriginX(currentMap);
		int wy = screenY - getShapeOriginY(currentMap);

		int entity = -1;
		for (int i = 0; i < 5 * entityCount; i += 5) {
			// Edges are inclusive; consumed or unplaced boxes, and boxes of another value, are
			// skipped.
			if (boundsData[i + 4] == -1 || wx < boundsData[i] || wx > boundsData[i + 2] || wy < boundsData[i + 1] || wy > boundsData[i + 3] || findEntityValue(boundsData[i + 4]) != entityValue) {
				continue;
			}

			entity = i;
			break;
		}

		if (entity != -1) {
			pickedBoxX = boundsData[entity];
			pickedBoxY = boundsData[entity + 1];
			int entityId = boundsData[entity + 4];
			// Consumes the box so the same entity cannot be picked twice until clearMarks rebuilds
			// the boxes.
			boundsData[entity + 4] = -1;
			return entityId;
		}

		return -1;
	}

	private static int findEntityIndex(int entityValue, int occurrence) {
		for (int i = 0; i < entityCount; i++) {
			if (findEntityValue(boundsData[i * 5 + 4]) == entityValue) {
				if (occurrence == 0) {
					return i;
				}

				occurrence--;
			}
		}

		return -1;
	}

	private static void markEntity(int entityId) {
		int pointer = firstHitRecord;

		while (true) {
			if ((pointer = nextOffset(currentMap, pointer)) == -1) {
				return;
			}

			int entityPointer = shapeFieldPointer(currentMap, 0, pointer, 2);

			if (dataTables[entityPointer >> 24][entityPointer & 16777215] >> 3 == entityId) {
				// Bit 14 of the record marks the entity; only its first record is marked.
				dataTables[currentMap >>> 13][pointer] |= 16384;
				return;
			}
		}
	}

	private static void clearMarks() {
		int pointer = firstHitRecord;

		while ((pointer = nextOffset(currentMap, pointer)) != -1) {
			// Clears bit 14 on every record, and the rebuild restores any boxes consumed by
			// pickHitBox.
			dataTables[currentMap >>> 13][pointer] &= 49151;
		}

		buildHitBoxes();
	}

	private static boolean hasUnmarkedEntity(int entityId) {
		int pointer = firstHitRecord;

		while (true) {
			if ((pointer = nextOffset(currentMap, pointer)) == -1) {
				return false;
			}

			int entityPointer = shapeFieldPointer(currentMap, 0, pointer, 2);

			// True only if some record of this entity still lacks the bit-14 mark.
			if (dataTables[entityPointer >> 24][entityPointer & 16777215] >> 3 == entityId && (dataTables[currentMap >>> 13][pointer] & 16384) == 0) {
				break;
			}
		}

		return true;
	}

	private static void drawMap(int x, int y) {
		drawSprite(currentMap, 0, x, y, 1024, 0);
	}

	private static void initBestTimes() {
		modeBestNames = new String[5];
		modeBestTimes = new int[5];
		refreshRankings();
	}

	private static void refreshRankings() {
		for (int i = 0; i < 5; i++) {
			loadScores(i);
			modeBestNames[i] = scoreStrings[0];
			modeBestTimes[i] = scoreTable[0];
		}
	}

	private static int recordTime(int mode, int time) {
		// Rank -1 means the score does not place; only a placing score prompts for a name and is
		// saved.
		int rank = getScoreRank(mode, -time);

		if (rank != -1) {
			lastEnteredName = beginTextInput(stringTable[39], lastEnteredName, 41, 8, 3);
			rank = insertScore(mode, lastEnteredName, -time, 0, 0, null);
			saveScores();
			saveProgress();
		}

		// Runs on every path so the menu labels reflect the stored table.
		refreshRankings();
		return rank;
	}

	private static void drawNameEntry() {
		drawNotebookBackground();
		graphics.setColor(0);
		drawText(0, inputPrompt, 64, 80 - getFontHeight(0), Graphics.TOP | Graphics.HCENTER);
		drawText(0, new StringBuffer().append(inputText).append('_').toString(), 64, 80, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(41, 65);
	}

	private static void showRankings(int mode) {
		loadScores(mode);
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < 10; i++) {
			sb.append('\u0018');
			sb.append(new StringBuffer("\u0014").append(i + 1).append(". ").toString());
			sb.append(scoreStrings[i]);
			sb.append('\u0015');
			// Stored values are negated, so they are negated back before formatting.
			sb.append(formatTime(-scoreTable[i]));
			sb.append('\u0018');
			sb.append("\n");
		}

		layoutBox(0, sb.toString(), 9, (menuType == 5 ? 23 : 34) + getFontHeight(0), 115, 159 - getFontHeight(0) - (menuType == 5 ? 23 : 34) - getFontHeight(0), 0, 0, 8, true);
	}

	private static void drawRankings() {
		// The highlight shows only on the tab that saveData[5] refers to.
		if (rank != -1 && saveData[5] == menuSelection) {
			// Rows scroll by their height minus 2 for each line scrolled.
			int y = highlightRows[rank * 3 + 1] + boxY - scrollLine * (highlightRows[rank * 3 + 2] - 2);
			int h = highlightRows[rank * 3 + 2];

			// Skips the highlight when it would run into the soft-key bar.
			if (y + h <= 159 - getFontHeight(0) + 2) {
				setClipRect(0, boxY, 128, panelHeight);
				graphics.setColor(14478833);
				graphics.fillRect(14, y + 1, 114, h - 3);
				setClipRect(0, 0, 128, 160);
			}
		}

		graphics.setColor(3882563);
		drawTextPage(boxFont, boxTextX, boxTextY, scrollLine);
		int tabY = (menuType == 5 ? 23 : 34) - 19;

		// Keeps the tab box below the title line.
		if (tabY < getLineHeight() + 4) {
			tabY = getLineHeight() + 4;
		}

		graphics.setColor(11260893);
		graphics.fillRect(103, tabY, 20, 1);
		graphics.fillRect(103, tabY + 19, 20, 1);
		graphics.fillRect(103, tabY, 1, 19);
		graphics.fillRect(123, tabY, 1, 19);
		drawFrame(104 + menuSelection, 123, tabY + 19, Graphics.BOTTOM | Graphics.RIGHT, 0);

		graphics.setColor(3882563);
		drawText(0, stringTable[32 + menuSelection], 64, menuType == 5 ? 23 : 34, Graphics.BOTTOM | Graphics.HCENTER);
		drawText(0, stringTable[58], 64, (menuType == 5 ? 23 : 34) + getFontHeight(0), Graphics.BOTTOM | Graphics.HCENTER);

		drawTabs(0, 0, 128, stringTable[62], menuSelection, 5, false);
		drawSoftKeys(-1, 6);

		boolean up = false;
		if (scrollLine > 0) {
			up = true;
		}

		boolean down = false;
		if (scrollLine < scrollLineCount - 1) {
			down = true;
		}

		drawScrollArrows(up, down);
	}

	private static int getDefaultExtra() {
		return 0;
	}

	private static String getDefaultName() {
		return stringTable[37];
	}

	private static int getDefaultScore(int row) {
		// For example row 2 gives -120000 - 360000 = -480000.
		return -row * 60000 - 360000;
	}

	private static void initQueue() {
		// The last entry of the entity table sets the queue capacity; the queue starts full with 0
		// to capacity - 1.
		queueSize = entityTable[entityTable.length - 1];
		targetQueue = new int[queueSize];

		for (int i = 0; i < targetQueue.length; i++) {
			targetQueue[i] = i;
		}

		queueSize = entityTable[entityTable.length - 1];
	}

	private static void resetQueue() {
		queueSize = 0;
	}

	private static void enqueue(int value) {
		targetQueue[queueSize++] = value;
	}

	private static void clearQueue() {
		targetQueue = null;
	}

	private static int dequeueAt(int index) {
		int value = targetQueue[index];

		// Shifts later items down to keep order.
		for (int i = index; i < queueSize - 1; i++) {
			targetQueue[i] = targetQueue[i + 1];
		}

		queueSize--;
		return value;
	}

	private static int dequeueRandom() {
		// An empty queue yields -1 rather than dividing by zero.
		if (queueSize == 0) {
			return -1;
		}

		return dequeueAt(nextRandom() % queueSize);
	}

	private static void loadEntities() {
		entityTable = readShortBlock(0, 62, 2136, null);
		// Three shorts per entity: id, the value returned by findNameId, and the match value.
		entityCount = entityTable.length / 3;
	}

	private static void unloadEntities() {
		entityTable = null;
	}

	private static int findEntityValue(int entityId) {
		for (int i = 0; i < entityTable.length; i += 3) {
			if (entityTable[i] == entityId) {
				return entityTable[i + 2];
			}
		}

		// -1 when the id is absent.
		return -1;
	}

	private static int findEntityIndexOf(int entityId) {
		for (int i = 0; i < entityTable.length; i += 3) {
			if (entityTable[i] == entityId) {
				return i / 3;
			}
		}

		return -1;
	}

	private static int findNameId(int entityValue) {
		for (int i = 0; i < entityTable.length; i += 3) {
			if (entityTable[i + 2] == entityValue) {
				return entityTable[i + 1];
			}
		}

		return -1;
	}

	private static int findUnmarkedEntity(int entityValue) {
		for (int i = 0; i < entityTable.length; i += 3) {
			if (entityTable[i + 2] == entityValue && hasUnmarkedEntity(entityTable[i])) {
				return entityTable[i];
			}
		}

		return -1;
	}

	private static void initDeck() {
		// The deck holds one card; -1 marks an empty slot.
		targetDeck = new int[1];
		fillDeck();
	}

	private static void clearDeck() {
		targetDeck = null;
	}

	private static void fillDeck() {
		for (int i = 0; i < 1; i++) {
			targetDeck[i] = dequeueRandom();
		}
	}

	private static void removeFromDeck(int index) {
		targetDeck[index] = -1;

		for (int i = index; i < 0; i++) {
			targetDeck[i] = targetDeck[i + 1];
		}

		// Always leaves slot 0 empty.
		targetDeck[0] = -1;
	}

	private static int getDeckNameId(int index) {
		return findNameId(targetDeck[index]);
	}

	private static int getDeckEntity(int index) {
		return findUnmarkedEntity(targetDeck[index]);
	}

	private static int countDeckCards() {
		int count = 0;

		for (int i = 0; i < 1; i++) {
			if (targetDeck[i] != -1) {
				count++;
			}
		}

		return count;
	}

	private static void resetGameState() {
		gameState = 0;
		previousState = -1;
		gameMode = 1;
		clearedCount = 0;
		levelTime = 0;
		stateTime = 0;
		hintsLeft = 3;
		boxSubtitle = null;
	}

	private static void showScreen(int screen) {
		int boxTop;
		int boxHeight;
		String text;
		// This must be saved before gameState changes, because the intro text choice below depends
		// on it.
		previousState = gameState;
		gameState = screen;
		stateTime = 0;
		boxSubtitle = null;
		// With an 8-pixel font, boxTop is 32 and boxHeight is 112.
		boxTop = ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4 << 1) + getFontHeight(0);
		boxHeight = 160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4 << 2) - getFontHeight(0) + 8;
		text = "";
		if (screen == 1) {
			if (gameMode == 1) {
				if (currentLevel == 0 && previousState == 0) {
					text = stringTable[70];
					boxTitle = stringTable[69];
				} else {
					text = stringTable[72];
					// The time limit is 300000 minus 30000 per finished group of five levels, so
					// currentLevel = 7 gives 270000. The target is 5 plus currentLevel, at most 10.
					text = replaceToken(text, formatTime(300000 - ((currentLevel) / 5) * 30000), 1);
					text = replaceToken(text, "" + (5 + (currentLevel < 5 ? currentLevel : 5)), 2);
					boxTitle = stringTable[71];
					boxTitle = replaceToken(boxTitle, stringTable[27 + currentLevel % 5], 1);
					boxTitle = replaceToken(boxTitle, "" + ((currentLevel / 5) + 1), 2);
					boxSubtitle = stringTable[32 + getMapChapter(currentLevel / 5, currentLevel % 5)];
				}
			} else {
				text = stringTable[73];
				// scoreTable is read only between loadScores and releaseScores. A mode's table is
				// the mode's number, saveData[5], as recordTime files it.
				loadScores(saveData[5]);
				boxTitle = stringTable[32 + saveData[5]];
				boxSubtitle = replaceToken(stringTable[74], formatTime(-scoreTable[0]), 1);
				releaseScores();
			}
		}
		if (gameMode == 1 && screen == 3) {
			stopSound();
			// The result is a failure only when the limit was reached short of the target;
			// otherwise it is rated.
			if (levelTime >= 300000 - (currentLevel / 5) * 30000 && clearedCount < (currentLevel < 5 ? 5 + (currentLevel) : 10)) {
				text = stringTable[79];
				boxTitle = stringTable[90];
			} else {
				text = stringTable[75];
				text = replaceToken(text, "" + clearedCount, 1);
				text = replaceToken(text, stringTable[76 + getRating(currentLevel, clearedCount) - 1], 2);
				boxTitle = stringTable[87 + getRating(currentLevel, clearedCount) - 1];
				if (currentLevel < 24) {
					setPendingMenu(6);
				}
				// levelRatings keeps the best rating per level and is saved only when the rating
				// rises.
				if (levelRatings[currentLevel] < getRating(currentLevel, clearedCount)) {
					levelRatings[currentLevel] = (byte) getRating(currentLevel, clearedCount);
					saveProgress();
				}
				if (currentLevel == clearedStageCount() - 1 && clearedStageCount() % 5 == 0 && clearedStageCount() > 1) {
					setPendingMenu(7);
					chapterCleared = true;
				}
				playSound(2 + getRating(currentLevel, clearedCount) - 1, 128, 1);
			}
		}
		if (gameMode == 2 && screen == 3) {
			boxTitle = (stringTable[80]);
			String timeText = replaceToken(stringTable[81], formatTime(levelTime), 1);
			// Times go to the score table negated, and the stored value is negated back when
			// shown.
			pendingRank = getScoreRank(saveData[5], -levelTime);
			rank = pendingRank;
			if (pendingRank > -1) {
				text = replaceToken(timeText, stringTable[82], 2);
				stopSound();
			} else {
				text = replaceToken(timeText, stringTable[83], 2);
				stopSound();
			}
			setPendingMenu(5);
		}
		if (screen == 5 || screen == 2) {
			cursorIndex = 0;
		} else {
			if (screen == 6) {
				text = noticeText;
			}
			layoutBox(0, text, 4, boxTop, 128 - 8, boxHeight, 4, 4, 12, true);
		}
	}

	/**
	 * The body text travels in noticeText, which showScreen(6) uses as the box text.
	 */
	private static void showMessage(String title, String sub, String body) {
		boxTitle = title;
		noticeText = body;
		showScreen(6);
		// Set after showScreen, which clears boxSubtitle for every screen.
		boxSubtitle = sub;
	}

	private static void drawMessageBox() {
		// A second title line appears only when boxSubtitle is set, and the box grows upward by that
		// many font heights.
		int titleLines = (boxSubtitle == null) ? 1 : 2;
		int boxX = MainCanvas.boxX;
		int boxY = MainCanvas.boxY - getFontHeight(0) * titleLines;
		int boxW = MainCanvas.boxW;
		int boxH = panelHeight + getFontHeight(0) * titleLines;
		drawFrame(8, boxX + 1, boxY, Graphics.BOTTOM | Graphics.LEFT, 4);
		drawFrame(8, boxX + boxW, boxY, Graphics.BOTTOM | Graphics.RIGHT, 0);
		drawFrame(9, boxX + boxW + 1, boxY + boxH + 1, Graphics.TOP | Graphics.RIGHT, 0);
		drawFrame(9, boxX, boxY + boxH + 1, Graphics.TOP | Graphics.LEFT, 4);
		fillGradient(boxX, boxY, boxW, getFontHeight(0) * titleLines, 14478833, 9487581, 10);
		graphics.setColor(14478833);
		graphics.fillRect(boxX + 3, boxY - 3, boxW - 6, 3);
		graphics.setColor(1069477);
		drawText(0, boxTitle, 64, boxY, Graphics.TOP | Graphics.HCENTER);
		if (boxSubtitle != null) {
			graphics.setColor(3882563);
			drawText(0, boxSubtitle, 64, boxY + getFontHeight(0), Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setColor(16777215);
		graphics.fillRect(boxX, boxY + getFontHeight(0) * titleLines, (boxW), boxH - titleLines * getFontHeight(0) + 1);
		graphics.fillRect(boxX + 3, boxY + boxH, boxW - 6 + 1, 3);
		graphics.setColor(1987238);
		graphics.fillRect(boxX, boxY + getFontHeight(0) * titleLines, boxW, 1);
		graphics.fillRect(boxX + 3, boxY - 3, boxW - 6 + 1, 1);
		graphics.fillRect(boxX, boxY, 1, boxH + 1);
		graphics.fillRect(boxX + 3, boxY + 3 + boxH, boxW - 6 + 1, 1);
		graphics.fillRect(boxX + boxW, boxY, 1, boxH + 1);
		// Body text is clipped to the area below the title, and then the full 128 by 160 screen
		// clip is restored.
		setClipRect(boxX, boxY + (titleLines) * (getFontHeight(0)), boxW + 1, boxH + 6 - getFontHeight(0) * titleLines - 3);
		graphics.setColor(3882563);
		drawTextPage(boxFont, boxTextX, boxTextY, scrollLine);
		setClipRect(0, 0, 128, 160);
	}

	private static int getViewX() {
		int viewX;
		// The view's left edge is the scroll position minus 136, clamped to -72..200; for example,
		// a scroll of 200 pixels gives 64.
		if ((viewX = (cameraScrollX >> 10) - 136) > 200) {
			viewX = (200);
		}
		if ((viewX) < -72) {
			viewX = (-72);
		}
		return viewX;
	}

	/**
	 * The visible play height is 160 minus two bars of max(font height, 8) + 4. With an 8-pixel
	 * font that is 136, the view starts (300 - 136) / 2 = 82 pixels above the scroll point, and it
	 * is clamped to -14..150.
	 */
	private static int getViewY() {
		if (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 > 300) {
			return 150 + (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 - 300 >> 1);
		}
		int viewY;
		if ((viewY = (cameraScrollY >> 10) - (300 - (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2) >> 1)) > 150) {
			viewY = (150);
		}
		if ((viewY) < -150 + (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2)) {
			viewY = (-150 + (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2));
		}
		return viewY;
	}

	/**
	 * Screen x of the scroll point is 64 while the view follows, and it shifts by exactly the
	 * amount the view was clamped. That keeps the result continuous at both limits.
	 */
	private static int getCrosshairX() {
		int viewX;
		if ((viewX = (cameraScrollX >> 10) - 136) > 200) {
			return 64 - (viewX - 200);
		}
		if (viewX < -72) {
			return 64 - (viewX + 200 - 128);
		}
		return 64;
	}

	/**
	 * This is the vertical counterpart of getCrosshairX: half the play height (68 with an 8-pixel
	 * font) unless the view is clamped.
	 */
	private static int getCrosshairY() {
		if (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 > 300) {
			int viewY = (cameraScrollY >> 10) - (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2);
			return -viewY - (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 - 300 >> 1);
		}
		int viewport;
		if ((viewport = (cameraScrollY >> 10) - (300 - (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2) >> 1)) > 150) {
			return (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 >> 1) - (viewport - 150);
		}
		if (viewport < -150 + (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2)) {
			return (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 >> 1) - (viewport + 150 - (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2));
		}
		return 160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 >> 1;
	}

	private static void resetCamera() {
		cameraScrollX = 204800;
		cameraScrollY = 153600;
		cameraVelocityX = 0;
		cameraVelocityY = 0;
		blockTimer = 0;
		streakTimer = 0;
		streakCount = 0;
	}

	/**
	 * Each call opens a 500 window, and the count rises only while the previous window is still
	 * open. The third call in a row within the window reaches 2, blocks the cross-hair for 3000 and
	 * vibrates for 100, and each further call inside the window does so again.
	 */
	private static void updateStreak() {
		if (streakTimer > 0) {
			streakCount++;
		}
		if (streakCount >= 2) {
			blockTimer = 3000;
			vibrate(100);
		}
		streakTimer = 500;
	}

	/**
	 * Velocity (cameraVelocityX, cameraVelocityY) and position (cameraScrollX, cameraScrollY) are both in
	 * 1/1024 pixel, so 409600 and 307200 make a 400 by 300 pixel world. elapsed is the time that passed and
	 * is taken off the block and streak timers.
	 */
	private static void updateCameraMotion(int elapsed) {
		int deltaX = 0;
		int deltaY = 0;
		if (isKeyDown(131078)) {
			deltaX -= 360;
		}
		if (isKeyDown(131076)) {
			deltaX += 360;
		}
		if (isKeyDown(131072)) {
			deltaY += 360;
		}
		if (isKeyDown(131074)) {
			deltaY -= 360;
		}
		if (isKeyDown(114)) {
			deltaX -= 320;
			deltaY += 320;
		}
		if (isKeyDown(112)) {
			deltaX += 320;
			deltaY += 320;
		}
		if (isKeyDown(120)) {
			deltaX -= 320;
			deltaY -= 320;
		}
		if (isKeyDown(118)) {
			deltaX += 320;
			deltaY -= 320;
		}
		// Straight and diagonal keys add up, so each axis is capped at 360 per call. For example,
		// right (360) plus down-right (320) gives 680, which is cut to 360.
		if (deltaX > 360) {
			deltaX = 360;
		} else if (deltaX < -360) {
			deltaX = -360;
		}
		if (deltaY > 360) {
			deltaY = 360;
		} else if (deltaY < -360) {
			deltaY = -360;
		}
		cameraVelocityX += deltaX;
		cameraVelocityY += deltaY;
		// Speeds below 4 in magnitude snap to zero, so the damping below cannot leave a slow
		// endless drift.
		if ((cameraVelocityX) * (cameraVelocityX) < 16) {
			cameraVelocityX = (0);
		}
		if ((cameraVelocityY) * (cameraVelocityY) < 16) {
			cameraVelocityY = (0);
		}
		// damp the velocity when no key pushes it or a key pushes against it
		if (deltaX == 0 || (deltaX) * (cameraVelocityX) < 0) {
			// Multiplying by 700/1024 keeps about 68% per call; for example, 1000 becomes 683.
			cameraVelocityX = ((cameraVelocityX) * 700) >> 10;
		}
		if (deltaY == 0 || (deltaY) * (cameraVelocityY) < 0) {
			cameraVelocityY = ((cameraVelocityY) * 700) >> 10;
		}
		cameraVelocityX = (cameraVelocityX) < -10000 ? -10000 : (cameraVelocityX) > 10000 ? 10000 : cameraVelocityX;
		cameraVelocityY = (cameraVelocityY) < -10000 ? -10000 : (cameraVelocityY) > 10000 ? 10000 : cameraVelocityY;
		// Both axes move by half the velocity, rounded toward zero. A clamped 10000 moves 5000
		// units, about 4.9 pixels.
		cameraScrollX += (((cameraVelocityX) * 400) / 800);
		cameraScrollY += (((cameraVelocityY) * 300) / 600);
		blockTimer -= elapsed;
		if (blockTimer < 0) {
			blockTimer = 0;
		}
		streakTimer -= elapsed;
		// Only a negative timer ends the streak; a timer landing exactly on 0 keeps the count.
		if (streakTimer < 0) {
			streakCount = streakTimer = 0;
		}
		// Hitting an edge also zeroes that axis's velocity, so the next call does not push into
		// the wall again.
		if (cameraScrollX < 0) {
			cameraScrollX = 0;
			cameraVelocityX = 0;
		}
		if (cameraScrollX > 409600) {
			cameraScrollX = 409600;
			cameraVelocityX = 0;
		}
		if (cameraScrollY < 0) {
			cameraScrollY = 0;
			cameraVelocityY = 0;
		}
		if (cameraScrollY > 307200) {
			cameraScrollY = 307200;
			cameraVelocityY = 0;
		}
	}

	private static void drawCrosshair(int x, int y) {
		// The cross-hair is hidden during 257..511 and 769..1023 of the first 1024 of levelTime,
		// so it blinks twice.
		if (levelTime < 1024 && (levelTime & 511) > 256) {
			return;
		}
		if (blockTimer > 0) {
			drawFrame(144, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
		} else {
			if (isKeyDown(131083)) {
				drawFrame(143, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
			} else {
				drawFrame(142, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
			}
		}
	}

	/**
	 * Returns a at t = 0 and b at t = max; max must not be 0. For example, lerp(0, 100, 450, 900)
	 * = 50.
	 */
	private static int lerp(int a, int b, int t, int max) {
		return (a * (max - t) + b * t) / max;
	}

	private static void resetEffects() {
		popupTimer = 0;
		popupX = 0;
		popupY = 0;
		iconChangeTime = -250;
		previousNameId = -1;
		previousIcon = -1;
	}

	private static void startPopup(int entityId, int slot) {
		popupTimer = 1300;
		popupFrame = entityId;
		popupX = pickedBoxX + getViewX();
		popupY = pickedBoxY + getViewY() + (getFontHeight(0) < 8 ? 8 : getFontHeight(0));
		// This is the exit target of the travelling icon: the right edge, or one icon width past
		// the left edge when no slot is given.
		popupTargetX = 128;
		if (slot == -1) {
			popupTargetX = -getFrameWidth(entityId);
		}
	}

	/**
	 * The gradient fills height - 1 rows between one-pixel lines at the top and bottom.
	 */
	private static void drawBanner(int y, int height) {
		fillGradient(0, y, 128, height - 1, 15727101, 13029606, 20);
		graphics.setColor(531802);
		graphics.fillRect(0, y, 128, 1);
		graphics.fillRect(0, y + height - 1, 128, 1);
	}

	private static void drawClippedText(int font, String str, int x, int y, int anchor, int iClipX0, int iClipX1, boolean clipsLeft, boolean clipsRight) {
		int clipLeftX = 0;
		int clipW = iClipX1 - iClipX0;
		if (clipsLeft) {
			clipLeftX = iClipX0;
		}
		setClipRect(clipLeftX, 0, clipsRight ? clipW : 128, 160);
		// text wider than the clip swings back and forth
		if (getTextWidth(font, str) > clipW) {
			int sign = -1;
			if ((anchor & Graphics.RIGHT) != 0) {
				sign = 1;
			}
			int overflow;
			// overflow is half the excess width. A left-anchored line shifts left by 0 to 2 *
			// overflow, a line anchored RIGHT shifts right, and one anchored HCENTER swings by
			// ±overflow about x. One swing cycle takes 512 * 16 = 8192 of elapsedTime.
			int offset = overflow = getTextWidth(font, str) + 2 - clipW >> 1;
			if ((anchor & Graphics.HCENTER) != 0) {
				offset = 0;
			}
			x += (offset + (sinTable[elapsedTime >> 4 & 511] * overflow >> 10)) * sign;
		}
		drawText(font, str, x, y, anchor);
		setClipRect(0, 0, 128, 160);
	}

	private static void drawHud() {
		int barHeight = ((getFontHeight(0)) < 8 ? 8 : getFontHeight(0)) + 4;
		drawBanner(0, barHeight);
		drawBanner((160 - barHeight), barHeight);
		int cleared = clearedCount;
		int timeShown = gameMode == 1 ? (300000 - ((currentLevel) / 5) * 30000) - levelTime : levelTime;
		int hints = hintsLeft;
		int topTextY = (barHeight >> 1) - 4;
		int bottomTextY = 160 - (barHeight >> 1) - 4;
		// The minimap scales 400 world pixels to 19 and 300 to 14, and the 6-pixel-wide rectangle
		// sits at the view's scaled position.
		int iClipX0 = 108 + (((-getViewX()) + 200) * 19 / 400);
		int iClipY0 = barHeight + 1 + ((-getViewY() + 150) * 14 / 300);
		int iClipX1 = iClipX0 + 6;
		int iClipY1 = iClipY0 + ((160 - (barHeight) * 2) * 14 / 300);
		int clipLimitY = barHeight + 1 + 14;
		if (iClipX1 > 128 - 1) {
			iClipX0 -= 128 - 1 - iClipX1;
			iClipX1 -= 128 - 1 - iClipX1;
		}
		if (iClipY1 + 1 > clipLimitY) {
			iClipY0 -= clipLimitY - iClipY1 + 1;
			iClipY1 -= clipLimitY - iClipY1 + 1;
		}
		graphics.setColor(15727101);
		graphics.drawRect(iClipX0, iClipY0, 6, ((160 - (barHeight) * 2) * 14 / 300));
		// The four clip strips paint frame 118 everywhere except inside the view rectangle.
		setClipRect(iClipX0, 0, iClipX1 - iClipX0 + 1, iClipY0);
		drawFrame(118, 127, barHeight + 1, Graphics.TOP | Graphics.RIGHT, 0);
		setClipRect(iClipX0, iClipY1 + 1, iClipX1 - iClipX0 + 1, 160);
		drawFrame(118, 127, barHeight + 1, Graphics.TOP | Graphics.RIGHT, 0);
		setClipRect(0, 0, iClipX0, 160);
		drawFrame(118, 127, barHeight + 1, Graphics.TOP | Graphics.RIGHT, 0);
		setClipRect(iClipX1 + 1, 0, 128, 160);
		drawFrame(118, 127, barHeight + 1, Graphics.TOP | Graphics.RIGHT, 0);
		setClipRect(0, 0, 128, 160);
		int labelX;
		if (gameMode == 2) {
			int icon = 12 + (clearedCount == targetCount ? 3 : 0);
			if (lastFoundTime != 0 && (stepClock - lastFoundTime) < 500) {
				icon = 16;
			}
			drawFrame(icon, 2, (barHeight >> 1) - 1, Graphics.VCENTER | Graphics.LEFT, 0);
			labelX = 2 + getFrameWidth(icon);
		} else {
			if (lastFoundTime != 0 && (stepClock - lastFoundTime) < 500) {
				drawFrame(16, 2, (barHeight >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
			} else {
				drawFrame(getRatingIcon(currentLevel, clearedCount), 2, (barHeight >> 1) - 1, Graphics.VCENTER | Graphics.LEFT, 0);
			}
			labelX = 2 + (getFrameWidth(getRatingIcon(currentLevel, clearedCount)) + 1);
		}
		graphics.setColor(1987238);
		int target = gameMode == 1 ? (5 + (currentLevel < 5 ? currentLevel : 5)) : targetCount;
		drawLabel(((new StringBuffer().append(cleared).append('/').append(target)).toString()), labelX, topTextY, Graphics.TOP | Graphics.LEFT);
		int slot;
		if (gameMode == 1) {
			for (slot = 0; slot < 5; slot++) {
				int points = -1;
				// Each of the five slots lights once cleared exceeds the target by more than the
				// slot number.
				if (cleared > (5 + (currentLevel < 5 ? currentLevel : 5)) + slot) {
					points = (5 + (currentLevel < 5 ? currentLevel : 5)) + 1 + slot;
				}
				drawFrame(points == -1 ? 10 : getRatingIcon(currentLevel, points), 48 + (slot * 8), (barHeight >> 1) - 1, Graphics.VCENTER | Graphics.HCENTER, 0);
			}
		}
		// During play, a time under 10000 is drawn only while blinkOn is set.
		if (timeShown >= 10000 || blinkOn || gameMode == 2 || gameState != 2) {
			drawLabel(formatTime(timeShown), 126, topTextY, Graphics.TOP | Graphics.RIGHT);
		}
		int bottomIconY;
		bottomIconY = 160 - (barHeight >> 1);
		if (gameState == 3 && levelTime >= 300000 - (currentLevel / 5) * 30000 && clearedCount < (currentLevel < 5 ? 5 + (currentLevel) : 10)) {
			drawSoftKeys(2, 3);
		} else {
			if (gameState == 2) {
				drawFrame(141, 2, (bottomIconY), Graphics.VCENTER | Graphics.LEFT, 0);
				drawLabel((new StringBuffer().append(hints).append("").toString()), 7, bottomTextY, Graphics.TOP | Graphics.LEFT);
			} else {
				drawSoftKeys(41, -1);
			}
		}
		if (gameState == 5) {
			return;
		}
		// popupTimer counts down from 1300. For elapsed 0..150 the icon rises 7 pixels, 150..300 it
		// holds, 300..400 it sinks halfway back, and after 400 it travels over 900 toward
		// (popupTargetX, 240) on an arc up to 80 pixels high.
		if (popupTimer > 0) {
			int elapsed;
			popupTimer -= frameDelta;
			int x1 = popupX;
			int y1 = popupY - 7;
			if ((elapsed = 1300 - popupTimer) > 400) {
				if ((elapsed -= 400) < 0) {
					elapsed = 0;
				}
				x1 = lerp((x1 + popupX) >> 1, popupTargetX, elapsed, 900);
				y1 = lerp((y1 + popupY) >> 1, 240, elapsed, 900);
				// sinTable values are treated as 1024ths and indexed modulo 512.
				y1 -= sinTable[(elapsed * 256 / 900) & 511] * 80 >> 10;
			} else if (elapsed < 150) {
				int ease = sinTable[(elapsed * 127 / 150) & 511] * 150 >> 10;
				x1 = lerp(popupX, x1, ease, 150);
				y1 = lerp(popupY, y1, ease, 150);
			} else if (elapsed >= 300) {
				elapsed -= 300;
				int ease2 = sinTable[(elapsed * 128 / 100) & 511] * 100 >> 10;
				x1 = lerp((x1), (x1 + popupX) >> 1, ease2, 100);
				y1 = lerp(y1, (y1 + popupY) >> 1, ease2, 100);
			}
			drawFrame(popupFrame, x1, y1, Graphics.TOP | Graphics.LEFT, 0);
			if (popupTimer < 0) {
				popupTimer = 0;
			}
		}
		if (gameState == 2) {
			drawCrosshair(getCrosshairX(), getCrosshairY() + ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4));
		}
		if (gameState == 2 && countDeckCards() > 0) {
			int textSlide = 0;
			int iconSlide = 0;
			int sinceChange;
			// the previous entry slides out while the current one slides in
			if ((sinceChange = playTime - iconChangeTime) >= 0 && sinceChange < 250) {
				// textSlide falls from one font height to 0 over the 250 after a change.
				textSlide = (getFontHeight(0) - sinceChange * getFontHeight(0) / 250);
				iconSlide = (getFrameWidth(119) - sinceChange * getFrameWidth(119 + previousIcon) / 250);
				int previousText;
				if ((previousText = previousNameId) != -1) {
					drawClippedText(0, stringTable[previousText], 127, 159 + (getFontHeight(0) - textSlide) - (getFontHeight(0) >> 3), Graphics.BOTTOM | Graphics.RIGHT, 11, 128 - getFrameWidth(119 + previousIcon), true, false);
				}
				drawFrame(119 + previousIcon, (128 + getFrameWidth(119 + previousIcon) - iconSlide), 159, Graphics.BOTTOM | Graphics.RIGHT, 0);
			}
			int icon = 119 + currentIcon;
			int textIndex;
			if ((textIndex = getDeckNameId(0)) != -1) {
				drawClippedText(0, stringTable[textIndex], 127 - getFrameWidth(icon), 159 + textSlide - (getFontHeight(0) >> 3), Graphics.BOTTOM | Graphics.RIGHT, 11, 128 - getFrameWidth(icon), true, false);
			}
			drawFrame(icon, 128 + (iconSlide), 159, Graphics.BOTTOM | Graphics.RIGHT, 0);
			graphics.setColor(1987238);
		}
		if (gameState == 2 || gameState == 5) {
			return;
		}
		boolean canScrollUp = false;
		if (scrollLine > 0) {
			canScrollUp = true;
		}
		boolean canScrollDown = false;
		if (scrollLine < scrollLineCount - 1) {
			canScrollDown = true;
		}
		drawScrollArrows(canScrollUp, canScrollDown);
	}

	private static int getPaletteColor(int i) {
		switch (i) {
		case 0:
			return 3882563;
		case 1:
			return 9657894;
		case 2:
			return 7779317;
		case 3:
			return 15185408;
		case 4:
			return 1987238;
		}
		// Any other index gives 0.
		return 0;
	}

	private static int getPictureOffset(int picture) {
		if (picture == 2) {
			return 0;
		}
		return 0;
	}

	/**
	 * Width goes in the upper 16 bits and height + 3 in the lower, which needs height + 3 below
	 * 65536.
	 */
	private static int getPictureSize(int picture) {
		if (picture == 1) {
			int icon = 12 + getRating(currentLevel, clearedCount);
			return getFrameWidth(icon) << 16 | getFrameHeight(icon) + 3;
		}
		return 0;
	}

    private static void drawRankIcon(int type, int x, int y) {
        if (type == 1) {
            drawFrame(12 + getRating(currentLevel, clearedCount), x, y + 3, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /**
     * cursorIndex is kept within 0..itemCount()-1, but with no items it ends at -1 because the
     * upper clamp runs last. The result reports a matched key even if clamping undid the move.
     */
    private static boolean handleSelectionKeys(int keyCode) {
        boolean changed = false;
        if (matchesKeyCode(keyCode, 131078)) {
            cursorIndex++;
            changed = true;
        }
        if (matchesKeyCode(keyCode, 131076)) {
            cursorIndex--;
            changed = true;
        }
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
        if (cursorIndex > itemCount() - 1) {
            cursorIndex = itemCount() - 1;
        }
        return changed;
    }

    private static void drawItemPanel() {
        int[] nameIds = new int[itemCount()];
        int[] spriteIds = new int[itemCount()];
        int[] mapCells = new int[itemCount()];
        for (int item = 0; item < itemCount(); item++) {
            // Empty slots (-1) leave the name, sprite and cell at 0.
            if (targetDeck[item] != -1) {
                nameIds[item] = getDeckNameId(item);
                spriteIds[item] = getDeckEntity(item);
                int rect = findEntityIndexOf(spriteIds[item]) * 5;
                int centerX = (boundsData[rect] + boundsData[rect + 2] >> 1) + 200;
                int centerY = (boundsData[rect + 1] + boundsData[rect + 3] >> 1) + 150;
                // Rectangles are five ints each, and the offsets map centres into 0..400 by
                // 0..300. Centre (0,0) becomes (200,150), which is column 1, row 1, cell 4.
                int column = 3 * centerX / 400;
                // cell of a 3x3 grid over the map
                mapCells[item] = 3 * centerY / 300 * 3 + column;
            }
        }
        int time;
        // Easing is quadratic over 500 units and is mirrored when gameState is 5. At 250 it
        // gives 125 when opening and 375 when closing.
        int eased = (time = gameState == 5 ? 500 - stateTime : stateTime) * time / 500;
        if (gameState == 5) {
            eased = 500 - eased;
        }
        int top = eased * (160 - (getFontHeight(0) < 8 ? 8 : getFontHeight(0))) / 500;
        if (gameState == 5) {
            top = 160 - top;
            if (stateTime >= 500) {
                top = getFontHeight(0) < 8 ? 8 : getFontHeight(0);
            }
        } else if (previousState == 5) {
            top = (getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + top;
        }
        drawItemCard(2, top, 124, 160 - (getFontHeight(0) < 8 ? 8 : getFontHeight(0)) * 2, "", nameIds, spriteIds, mapCells,
                cursorIndex, itemCount(), false);
    }

    private static int tabHeight() {
        int height;
        if ((height = getFontHeight(0)) < 7) {
            height = 7;
        }
        return height;
    }

    /**
     * The width is the widest of digits 2 to 5 plus 4 pixels of padding, and never less than 8.
     */
    private static int tabWidth() {
        int widest = 6;
        for (int digit = 2; digit < 6; digit++) {
            int width;
            if ((width = getTextWidth(0, new StringBuffer().append(digit).toString())) > widest) {
                widest = width;
            }
        }
        int result;
        if ((result = widest + 4) < 8) {
            result = 8;
        }
        return result;
    }

    private static void drawTabs(int x, int y, int width, String label, int current, int count, boolean rounded) {
        int tabH = tabHeight();
        int edgeH = tabHeight();
        int tabW = tabWidth();
        int edgeW = tabWidth();
        graphics.setColor(1987238);
        if (rounded) {
            drawFrame(2, x, y, Graphics.TOP | Graphics.LEFT, 4);
            drawFrame(2, x + width, y, Graphics.TOP | Graphics.RIGHT, 0);
        } else {
            graphics.fillRect(x, y, 2, 1);
            graphics.fillRect(x + width - 2, y, 2, 1);
        }
        graphics.fillRect(x + 19, y, width - 19, 1);
        graphics.fillRect(x, y, 19, 1);
        graphics.fillRect(x, y, edgeW, edgeH);
        graphics.fillRect(128 - edgeW, y, edgeW, edgeH);
        graphics.fillRect(x + 19, y + 1, width - 19, tabH - 1);
        // blinking arrows toward neighbouring tabs
        if ((elapsedTime / 500 & 1) == 0) {
            if (current > 0) {
                drawFrame(18, x + (edgeW >> 1), y + (edgeH >> 1), Graphics.VCENTER | Graphics.HCENTER, 4);
            }
            if (current < count - 1) {
                drawFrame(18, x + width - (edgeW >> 1), y + (edgeH >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
        // Tabs after the current one are packed against the right edge, each tabW wide.
        for (int tab = current + 1; tab < count; tab++) {
            int tabX = x + width - edgeW - (count - tab) * tabW;
            graphics.setColor(1587307);
            graphics.fillRect(tabX + tabW, y + 1, 1, tabH - 1);
            drawFrame(2, tabX + tabW, y, Graphics.TOP | Graphics.RIGHT, 0);
            graphics.setColor(16777215);
            drawText(0, new StringBuffer().append(tab + 1).toString(), tabX + (tabW >> 1), y + (tabH - getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(16777215);
        // This equals x + width - edgeW - (count-current)*tabW, which is just left of the later
        // tabs.
        int activeX = x + tabW + (width - edgeW - tabW - (count - current) * tabW);
        graphics.fillRect(19, y + 1, activeX - 19, tabH);
        graphics.fillRect(activeX, y + 1, tabW - 1, 1);
        graphics.fillRect(activeX, y + 2, tabW, tabH - 2);
        drawFrame(3, activeX + tabW, y, Graphics.TOP | Graphics.RIGHT, 0);
        graphics.setColor(1987238);
        drawText(0, new StringBuffer().append(label).append(' ').append(current + 1).toString(), activeX + tabW, y + (tabH - getFontHeight(0) >> 1),
                Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * selected must be a valid index into all three arrays. label and count are used only when
     * withTabs is true.
     */
    private static void drawItemCard(int x, int y, int width, int height, String label, int[] nameIds, int[] spriteIds, int[] mapCells, int selected, int count,
            boolean withTabs) {
        int headerH;
        if ((headerH = getFontHeight(0)) < 7) {
            headerH = 7;
        }
        getTextWidth(0, "6");
        int titleOffset = 0;
        if (withTabs) {
            drawTabs(x, y, width, label, selected, count, true);
        } else {
            y -= getFontHeight(0) >> 1;
            titleOffset = getFontHeight(0);
        }
        drawFrame(9, x, y + height, Graphics.BOTTOM | Graphics.LEFT, 4);
        drawFrame(9, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT, 0);
        graphics.setColor(1987238);
        graphics.drawRect(x, y + headerH, width - 1, height - headerH - 3);
        graphics.fillRect(x + 3, y + height, width - 6, 1);
        graphics.setColor(16777215);
        graphics.fillRect(x + 3, y + height - 3, width - 6, 3);
        if (!withTabs) {
            drawFrame(8, x + 1, y + titleOffset, Graphics.BOTTOM | Graphics.LEFT, 4);
            drawFrame(8, x + width, y + titleOffset, Graphics.BOTTOM | Graphics.RIGHT, 0);
            fillGradient(x + 1, y + titleOffset, width - 2, getFontHeight(0) - 1, 14478833, 9487581, 10);
            graphics.setColor(14478833);
            graphics.fillRect(x + 3, y - 3 + titleOffset, width - 6, 3);
            graphics.setColor(1987238);
            graphics.fillRect(x + 3, y + titleOffset - 3, width - 6, 1);
            graphics.setColor(16777215);
        }
        int areaTop = y + headerH + getFontHeight(0);
        int bottom = y + height - 3;
        int footerH = getFontHeight(0) > 10 ? getFontHeight(0) : 10;
        int footerTop = bottom - footerH;
        graphics.fillRect(x + 1, footerTop, width - 2, footerH + 1);
        graphics.setColor(0);
        drawText(0, stringTable[68], x + (width >> 1) - 5, footerTop + 1 + (footerH >> 1) - (getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
        int mapX = x + (width >> 1) - 5 + (getTextWidth(0, stringTable[68]) >> 1);
        int mapY = footerTop + 1 + (footerH >> 1);
        drawFrame(116, mapX + 2, mapY, Graphics.VCENTER | Graphics.LEFT, 0);
        // marker on the small map for the item's grid cell
        drawFrame(117, mapX + (1 + mapCells[selected] % 3 * 3) + 2, mapY + (1 + mapCells[selected] / 3 * 3) - 5, Graphics.TOP | Graphics.LEFT, 0);
        graphics.setColor(0);
        drawClippedText(0, stringTable[nameIds[selected]], x + (width >> 1), y + headerH - (getFontHeight(0) >> 3), Graphics.TOP | Graphics.HCENTER, x + 2, x + width - 2, true, true);
        graphics.setColor(11260893);
        graphics.fillRect(x + 1, areaTop, width - 2, 1);
        graphics.fillRect(x + 1, footerTop, width - 2, 1);
        // Tiles are clipped between the two rules, and the clip is then reset to the full 128x160
        // screen.
        setClipRect(x + 1, areaTop, width - 2, footerTop - areaTop);
        for (int tileY = areaTop; tileY < footerTop; tileY += 15) {
            for (int tileX = x; tileX < x + width; tileX += 15) {
                drawFrame(7, tileX, tileY, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        drawFrame(spriteIds[selected], x + (width >> 1), areaTop + (footerTop - areaTop >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
        setClipRect(0, 0, 128, 160);
        if (!withTabs) {
            graphics.setColor(1987238);
            graphics.fillRect(x, areaTop, width, 1);
        }
    }

    private static void initParticles() {
        particleX = new int[60];
        particleY = new int[60];
        particleVX = new int[60];
        particleVY = new int[60];
        particleLife = new int[60];
        particleHead = 0;
        for (int index = 0; index < 60; index++) {
            particleX[index] = 0;
            particleY[index] = 0;
            particleVX[index] = 0;
            particleVY[index] = 0;
            particleLife[index] = 0;
        }
    }

    private static void freeParticles() {
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
        particleLife = null;
    }

    private static void spawnParticles(int x, int y) {
        for (int count = 0; count < 20; count++) {
            int slot = particleHead;
            // The 60 slots form a ring. Each burst writes 20 consecutive slots, so a fourth burst
            // overwrites the oldest one.
            particleHead = (particleHead + 1) % 60;
            particleX[slot] = x << 10;
            particleY[slot] = y << 10;
            particleVX[slot] = nextRandom() % 500 - 250;
            particleVY[slot] = nextRandom() % 500 - 250;
            particleLife[slot] = nextRandom() % 1000 + 500;
        }
    }

    private static void updateParticles() {
        for (int index = 0; index < 60; index++) {
            // Life falls by 30 per step and is clamped at 0. A dead particle is neither moved nor
            // drawn.
            particleLife[index] -= 30;
            if (particleLife[index] < 0) {
                particleLife[index] = 0;
            } else {
                // Positions and speeds share the 1/1024-pixel scale, and *10*8>>3 equals *10. In
                // the gravity step, 24000 is 23*1024 + 448, so the shift adds exactly 23 per step.
                particleX[index] += particleVX[index] * 10 * 8 >> 3;
                particleY[index] += particleVY[index] * 10 * 8 >> 3;
                // gravity, capped at a terminal speed
                particleVY[index] = (particleVY[index] << 10) + 24000 >> 10;
                if (particleVY[index] > 1500) {
                    particleVY[index] = 1500;
                }
            }
        }
    }

    private static void drawParticles() {
        for (int index = 0; index < 60; index++) {
            if (particleLife[index] > 0) {
                // life*2/1500 chooses the frame: under 750 gives sprite 4, and 750 to 1499 gives
                // sprite 5.
                drawFrame(4 + particleLife[index] * 2 / 1500, (particleX[index] >> 10) + getViewX(), (particleY[index] >> 10) + getViewY(), Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
    }

    private static void initFallScene() {
        // four values per object: x, y, start time, vertical speed
        fallers = new int[500];
        for (int index = 0; index < 125; index++) {
            fallers[index * 4] = nextRandom() % 128 << 10;
            // -49152 is -48 pixels, so every object starts above the top edge.
            fallers[index * 4 + 1] = -49152;
            int spread = nextRandom() % 10000 >> 1;
            // With spread in 0..4999, start times bunch toward 9000, and the earliest is near
            // 4002.
            fallers[index * 4 + 2] = 9000 - spread * spread / 5000;
            fallers[index * 4 + 3] = 0;
        }
        // Object 0 is pinned at x 64 pixels and starts 11 pixels higher. Its start time is 9023,
        // so it falls after the rest.
        fallers[0] = 65536;
        fallers[1] -= 11264;
        fallers[2] = 9023;
        initParticles();
    }

    /**
     * The simulation advances in fixed steps of 10 units of frameDelta, and the loop leaves the
     * accumulator negative so the remainder carries to the next frame.
     */
    private static void updateFallScene() {
        sceneStepAccum += frameDelta;
        while (sceneStepAccum >= 0) {
            // landingTimer holds the phase. It is 0 while object 0 falls, counts from 900 down to
            // 1 while it rests, is -1 once it has settled, and is -2 after the later sprite
            // bounces. The shared update is skipped only at -1.
            if (landingTimer != -1) {
                for (int index = 0; index < 125; index++) {
                    if (sceneTime > fallers[index * 4 + 2]) {
                        fallers[index * 4 + 3] += 50;
                        fallers[index * 4 + 1] += fallers[index * 4 + 3];
                    }
                }
            }
            // 81920 is 80 pixels in 1/1024 units, the vertical centre of the 160-pixel screen.
            if (landingTimer == 0 && fallers[1] > 81920) {
                fallers[1] = 81920;
                landingTimer = 900;
            } else if (landingTimer > 0) {
                // Each step of the pause holds object 0 at 80 pixels. It also resets slots 4, 5
                // and 7 to x 38, y -20 pixels and zero speed, and the sprite drawn after 12000
                // starts from there.
                fallers[1] = 81920;
                fallers[3] = 0;
                fallers[4] = 38912;
                fallers[5] = -20480;
                fallers[7] = 0;
                landingTimer -= 10;
                if (landingTimer <= 0) {
                    landingTimer = -1;
                }
            } else if (landingTimer == -2) {
                fallers[3] += 50;
                fallers[1] += fallers[3];
            }
            if (sceneTime >= 12000) {
                if (landingTimer == -2) {
                    fallers[4] -= 1500;
                }
                fallers[7] += 50;
                fallers[5] += fallers[7];
                // There is only one bounce. The speed is reversed and halved (1200 becomes -600),
                // and landingTimer leaves -1.
                if (fallers[5] > 81920 && landingTimer == -1) {
                    fallers[7] = -fallers[7] >> 1;
                    landingTimer = -2;
                }
            }
            updateParticles();
            sceneStepAccum -= 10;
        }
    }

    private static void updateAndDrawScene() {
        sceneTime += frameDelta;
        // At 14000 the scene ends by passing a key code to keyPressed, and nothing is drawn this
        // frame.
        if (sceneTime >= 14000) {
            instance.keyPressed(configTable[17] - 63);
            return;
        }
        int evenColor;
        int oddColor;
        // Before 2000 sprite 91 is shown and before 4000 sprite 90; after that comes the fall.
        // Stripe colours blend from 4000 to 10000.
        if (sceneTime < 4000) {
            evenColor = 14413555;
            oddColor = 14413555;
        } else if (sceneTime < 10000) {
            int fadeTime = sceneTime - 4000;
            // The blend factor runs 0..256 across the 6000-unit fade, so 3000 units in gives 128.
            evenColor = blendColor(14413555, 14413555, fadeTime * 256 / 6000);
            oddColor = blendColor(14413555, 11065058, fadeTime * 256 / 6000);
        } else {
            // The flash falls off with the square of the countdown: 900 gives 256 and 450 gives
            // 64. At 0, -1 or -2, integer division makes it 0.
            int flash = 256 * landingTimer / 900 * landingTimer / 900;
            evenColor = blendColor(14413555, 16777215, flash);
            oddColor = blendColor(11065058, 14671839, flash);
        }
        for (int stripe = 0; stripe < 5; stripe++) {
            graphics.setColor((stripe & 1) == 0 ? evenColor : oddColor);
            // The stripes start at 0, 25, 51, 76 and 102, and each is 26 wide, so the last one
            // reaches 128.
            graphics.fillRect(128 * stripe / 5, 0, 26, 160);
        }
        if (sceneTime < 2000) {
            drawFrame(91, 64, 80, Graphics.VCENTER | Graphics.HCENTER, 0);
        } else if (sceneTime >= 4000) {
            updateFallScene();
            // Once landingTimer is below 0, only object 0 is drawn.
            int visible = landingTimer > -1 ? 125 : 1;
            for (int index = 0; index < visible; index++) {
                int frame = 40 + index % 49;
                int bounce = 0;
                if (index == 0) {
                    frame = 92;
                    // The table index advances 2 per timer unit and is masked to 0..511. The
                    // amplitude decays with (landingTimer/900)², so it is 0 while the object is
                    // still falling.
                    bounce = (sinTable[900 - landingTimer << 1 & 0x1ff] * 23 >> 2) * landingTimer / 900 * landingTimer / 900;
                }
                drawFrame(frame, fallers[index * 4] >> 10, fallers[index * 4 + 1] + bounce >> 10, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            if (sceneTime > 12000) {
                drawFrame(75, fallers[4] >> 10, fallers[5] >> 10, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        } else {
            drawFrame(90, 64, 80, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        drawParticles();
    }

    private static void initMenuData() {
        currentRow = 0;
        menuTime = 0;
        previousRating = -1;
        lastEnteredName = stringTable[40];
        loadProgress();
        levelTable = readIntBlock(0, 2198, 300, null);
        refreshRankings();
        menuReady = true;
    }

    private static void enterScreen(int screen) {
        // Calls do nothing until initMenuData has set menuReady, which it does last.
        if (!menuReady) {
            return;
        }
        // A non-null fallers means the intro scene ran, and its buffers are dropped here.
        if (fallers != null) {
            fallers = null;
            freeParticles();
        }
        if (screen == 0) {
            unloadChapterPage();
        }
        // musicPlaying stops the menu tune from restarting on every screen change. Starting a game
        // clears it.
        if (!musicPlaying && !gameInProgress) {
            stopSound();
            playSound(1, 128, 1);
            musicPlaying = true;
        }
        menuTime = 0;
        if (!gameInProgress) {
            loadTable(2, 75);
        }
        int unlocked = clearedStageCount();
        if (screen == 6) {
            currentRow = saveData[3];
            int slot = saveData[4];
            // move the cursor on to the level after the last unlocked one
            if (currentRow * 5 + slot == unlocked - 1) {
                slot++;
                if ((currentRow * 5 + slot) % 5 == 0) {
                    currentRow++;
                    slot = 0;
                }
                if (currentRow == 5) {
                    currentRow = 4;
                    slot = 4;
                }
            }
            updateLevelLocks();
            cursor = slot;
        }
        // Menu entries are four shorts from offset 649. Field 2 is set to 1 for pages not yet
        // reached, so 10 unlocked levels open pages 0 and 1.
        if (screen == 8) {
            for (int page = 0; page < 5; page++) {
                int open = 0;
                if (unlocked / 5 >= page + 1) {
                    open = 1;
                }
                configTable[649 + ((22 + page) * 4 + 2)] = (short) (1 - open);
            }
        }
        if (screen == 5 && pendingRank != -1) {
            int level;
            // Mode levels 5 and 10 map to modes 3 and 4, the score tables, matching the mode list in
            // onMenuCommand.
            if ((level = currentLevel) == 5) {
                level = 3;
            }
            if (level == 10) {
                level = 4;
            }
            rank = recordTime(level, levelTime);
            showRankings(menuSelection);
            pendingRank = -1;
        }
    }

    /**
     * For level 2 the base is 7, so under 7 gives 0, 7–9 gives 1, 10–11 gives 2 and 12 or more
     * gives 3. Levels 5 and up share base 10.
     */
    private static int getRating(int level, int points) {
        int base = level < 5 ? 5 + level : 10;
        if (points < base) {
            return 0;
        }
        if (points < base + 3) {
            return 1;
        }
        if (points < base + 5) {
            return 2;
        }
        return 3;
    }

    private static int getRatingIcon(int level, int points) {
        return 12 + getRating(level, points);
    }

    private static void updateLevelLocks() {
        for (int slot = 0; slot < 5; slot++) {
            // A level with no result gets field 2 set to 1 only when its index exceeds
            // clearedStageCount().
            if (levelRatings[currentRow * 5 + slot] == 0 && clearedStageCount() < currentRow * 5 + slot) {
                configTable[649 + ((16 + slot) * 4 + 2)] = 1;
            } else {
                configTable[649 + ((16 + slot) * 4 + 2)] = 0;
            }
        }
    }

    private static void clearRank() {
        rank = -1;
        refreshMenu();
    }

    private static void onMenuCommand(int command) {
        if (command == 12) {
            leavingMenu = true;
            finishGame();
        }
        if (command == 11) {
            playSound(2 + (levelTable[currentLevel * 3 + 2] - 4), 128, 0);
            leavingMenu = true;
        }
        if (command >= 16 && command <= 20) {
            // The saved page and slot let enterScreen(6) restore the cursor. Stopping the music
            // lets the menu restart it on return.
            saveData[3] = (byte) currentRow;
            saveData[4] = (byte) (command - 16);
            previousRating = levelRatings[currentRow * 5 + (command - 16)];
            saveProgress();
            currentLevel = currentRow * 5 + command - 16;
            resetGameState();
            gameMode = 1;
            leavingMenu = true;
            stopSound();
            musicPlaying = false;
        }
        if (command >= 22 && command <= 26) {
            saveData[5] = (byte) (command - 22);
            saveProgress();
            // Mode entries map to currentLevel 0, 1, 2, 5 and 10.
            switch (command - 22) {
                case 0:
                    currentLevel = 0;
                    break;
                case 1:
                    currentLevel = 1;
                    break;
                case 2:
                    currentLevel = 2;
                    break;
                case 3:
                    currentLevel = 5;
                    break;
                case 4:
                    currentLevel = 10;
                    break;
                default:
                    break;
            }
            resetGameState();
            gameMode = 2;
            leavingMenu = true;
            stopSound();
            musicPlaying = false;
        }
    }

    private static void startTitle() {
        initScene(0);
        playSound(0, 128, 1);
    }

    private static void paintScene() {
        updateAndDrawScene();
    }

    private static void drawNotebookBackground() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 160);
        for (int rowY = 0; rowY < 160; rowY += 7) {
            drawFrame(17, 0, rowY, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (drawingLoadingScreen) {
            graphics.setColor(11260893);
            for (int lineY = menuType == 5 ? 23 : 34; lineY < 160; lineY += getFontHeight(0)) {
                graphics.fillRect(9, lineY, 128, 1);
            }
            graphics.setColor(3882563);
            // The text snaps to a ruled line near y 80. With rules every 10 from 34, (80-34)%10 =
            // 6 gives 74.
            int textY = 80 - (80 - (menuType == 5 ? 23 : 34)) % getFontHeight(0);
            drawText(0, stringTable[19], 64, textY, Graphics.TOP | Graphics.HCENTER);
            int textW = getTextWidth(0, stringTable[19]);
            // animated trailing dots
            for (int dot = 1; dot < loadingFrame % 3 + 1; dot++) {
                // loadingFrame%3 gives 0, 1 or 2 dots.
                drawText(0, ".", 64 + (textW >> 1) + dot * getTextWidth(0, "."), textY, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        if (menuIds[menuDepth] == 0 && !dialogOpen) {
            drawFrame(0, 66, (menuType == 5 ? 23 : 34) >> 1, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (menuIds[menuDepth] == 8) {
            drawFrame(115, 66, (menuType == 5 ? 23 : 34) >> 1, Graphics.VCENTER | Graphics.HCENTER, 0);
            graphics.setColor(16756224);
            outlineColor = 0;
            drawText(0, stringTable[58], 66, ((menuType == 5 ? 23 : 34) >> 1) + (getFontHeight(0) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Reads the colour palettes once from the "p" resource section.
    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            // The count byte is read signed and widened to 0..255.
            int paletteCount = resourceStream.readByte();
            if (paletteCount < 0) {
                paletteCount += 256;
            }
            palettes = new short[paletteCount][];
            for (int p = 0; p < paletteCount; p++) {
                int colorCount = resourceStream.readByte();
                if (colorCount < 0) {
                    colorCount += 256;
                }
                palettes[p] = new short[colorCount];
                // Entry 0 is never read and stays 0. readImage treats colour index 0 as transparent
                // without looking it up.
                for (int c = 1; c < colorCount; c++) {
                    palettes[p][c] = resourceStream.readShort();
                }
            }
            // Set only after every palette was read, so a failed read is tried again on the next
            // call.
            palettesLoaded = true;
        } catch (Exception e2) {
        }
    }

    // Copies rgbBuffer into transformedRgb, mirrored horizontally and/or vertically.
    private static void flipPixels(boolean hflip, boolean vflip) {
        // step is the destination step per pixel and rowJump the extra jump after each row. With neither
        // flag the copy is straight, and with both the destination is walked backwards from its
        // last pixel, a 180-degree turn.
        int step = 1;
        int rowJump = 0;
        int off = 0;
        int src = 0;
        if (hflip) {
            step = -1;
            // Each row is written right to left: with width 3, row 0 fills 2, 1, 0 and leaves off
            // at -1, and rowJump = 6 moves it to 5, the right end of row 1.
            off = 0 + (imageWidth - 1);
            if (!vflip) {
                rowJump = imageWidth * 2;
            }
        }
        if (vflip) {
            // Starts at the bottom row; rowJump = -2 * width steps from the end of one row back to the
            // start of the row above.
            off += imageWidth * (imageHeight - 1);
            if (!hflip) {
                rowJump = -imageWidth * 2;
            }
        }

        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                transformedRgb[off] = rgbBuffer[src];
                off += step;
                src++;
            }

            off += rowJump;
        }
    }

    // Copies rgbBuffer into transformedRgb with rows and columns swapped (90-degree turns).
    private static void transpose(boolean hflip, boolean vflip) {
        int step = imageHeight;
        // The output rows are imageHeight wide, so the result is imageHeight by imageWidth. In
        // this default case source row r, column c lands at destination row c, column r, and rowJump
        // rewinds from the bottom of one column to the top of the next: with width 3 and height 2,
        // row 0 writes 0, 2, 4, then 6 + (-5) = 1.
        int rowJump = -imageWidth * imageHeight + 1;
        int off = 0;
        int src = 0;
        // With both flags, pixel (r, c) lands at destination row imageWidth-1-c, column
        // imageHeight-1-r.
        if (hflip && vflip) {
            step = -imageHeight;
            rowJump = imageHeight * imageWidth - 1;
            off = 0 + (imageWidth * imageHeight - 1);
        } else if (hflip) {
            rowJump = -imageHeight * imageWidth - 1;
            off = 0 + (imageHeight - 1);
        } else if (vflip) {
            rowJump = imageHeight * imageWidth + 1;
            step = -imageHeight;
            off = 0 + imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                transformedRgb[off] = rgbBuffer[src];
                off += step;
                src++;
            }
            off += rowJump;
        }
    }

    // Applies the given transform code; returns true when width and height are swapped.
    private static boolean applyTransform(int transform) throws Exception {
        boolean swapped = false;
        switch (transform) {

            case 1:
                transpose(true, false);
                swapped = true;
                break;

            case 2:
                flipPixels(true, true);
                break;

            case 3:
                transpose(false, true);
                swapped = true;
                break;

            case 4:
                flipPixels(true, false);
                break;

            case 5:
                flipPixels(false, true);
                break;

            case 6:
                transpose(false, false);
                swapped = true;
                break;

            case 7:
                transpose(true, true);
                swapped = true;
                break;

            default:
                break;
        }

        return swapped;
    }

    // Finds the image slot holding the given transform of an image; 0 means untransformed.
    private static int findImage(int index, int effect) {
        int nextTransform;
        // configTable[45 + index] is the first slot of the image, the one holding it
        // untransformed.
        int slot = configTable[45 + index];
        if (effect != 0) {
            // imageTransforms[s] names the transform held in slot s + 1, so the slot after the
            // matching entry is returned. The value 15 ends the list, and when it comes first that
            // slot is returned as it is.
            do {
                nextTransform = imageTransforms[slot];
                if (nextTransform == 15) {
                    return slot;
                }
                slot++;
            } while (nextTransform != effect);
            return slot;
        }
        return slot;
    }

    private static int getFrameHeight(int index) {
        int slot = findImage(index, 0);
        if (images[slot] == null) {
            return 0;
        }
        return images[slot].getHeight();
    }

    private static int getFrameWidth(int index) {
        int slot = findImage(index, 0);
        return images[slot] == null ? 0 : images[slot].getWidth();
    }

    // Draws the image with the given transform at x, y, placed by the anchor flags.
    private static void drawFrame(int image, int x, int y, int anchor, int transform) {
        int imWidth = getFrameWidth(image);
        int imHeight = getFrameHeight(image);
        // This set must match the codes applyTransform reports as swapped, or the anchor offsets use
        // the wrong dimension.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = imWidth;
            imWidth = imHeight;
            imHeight = swap;
        }
        // The anchor offsets are applied here, so drawImage always gets anchor 0, top-left.
        int drawX = x - getAlign(anchor, imWidth);
        int drawY = y - getVAlign(anchor, imHeight);
        int slot = findImage(image, transform);
        graphics.drawImage(images[slot], drawX, drawY, 0);
    }

    // Reads one paletted image and its transformed variants; returns the next free slot.
    private static int readImage(int slot) {
        try {
            // Header: width and height as unsigned shorts, then the palette index.
            int width = resourceStream.readUnsignedShort();
            int height = resourceStream.readUnsignedShort();
            int palette = resourceStream.readUnsignedByte();
            // Reads width * height bytes, or four times that when the palette byte is 255. The
            // result must fit the 26496-byte pixelBuffer. The + 5 - 5 cancels out.
            readFully(0, (palette == 255 ? width * 4 : width)
                    * height + 5 - 5, pixelBuffer);
            boolean hasAlpha = false;
            rgbBuffer = new int[width * height];
            imageWidth = width;
            imageHeight = height;
            transformedRgb = rgbBuffer;
            for (int pixel = 0; pixel < width * height; pixel++) {
                int colorIndex = pixelBuffer[pixel] & 255;
                short color = palettes[palette][colorIndex];
                int argb = 0;
                // RGB565 palette entry expanded to opaque ARGB; colour index 0 is transparent
                if (colorIndex != 0) {
                    // For example, 0xF800 becomes 0xFFF80000 and 0x07E0 becomes 0xFF00FC00. The
                    // masks also strip the sign bits of negative shorts.
                    argb = color << 3 & 0xf8 | color << 5 & 0xfc00 | color << 8 & 0xf80000 | 0xff000000;
                } else {
                    // Only images with at least one index-0 pixel are created with alpha
                    // processing.
                    hasAlpha = true;
                }
                rgbBuffer[pixel] = argb;
            }
            images[slot] = Image.createRGBImage(rgbBuffer, width, height, hasAlpha);
            // The low four bits give 0 to 15 variants, each stored in the next slot after the one
            // before.
            int variantCount = resourceStream.readByte() & 15;
            if (variantCount > 0) {
                for (int v = 0; v < variantCount; v++) {
                    transformedRgb = new int[width * height];
                    byte transform = resourceStream.readByte();
                    if (!applyTransform(transform)) {
                        images[slot + 1] = Image.createRGBImage(transformedRgb, width, height, hasAlpha);
                    } else {
                        images[slot + 1] = Image.createRGBImage(transformedRgb, height, width, hasAlpha);
                    }
                    // The transform is recorded one slot before its image, the layout findImage
                    // walks.
                    imageTransforms[slot] = transform;
                    slot++;
                    transformedRgb = null;
                }
                // Ends this image's variant list for findImage.
                imageTransforms[slot] = 15;
            }
        } catch (Exception e2) {
        }
        rgbBuffer = null;
        return slot + 1;
    }

    // Loads all images of the given group from the "g" resource section unless already loaded.
    private static void loadSection(int group) {
        // configTable[35 + group] up to configTable[36 + group] is the slot range of the group. A
        // non-null first slot counts as the whole group being loaded.
        int slot = configTable[35 + group];
        // Palettes must exist before readImage decodes pixels.
        loadPalettes();
        if (images[slot] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // readImage returns the slot after the image and its variants, so the loop steps past
            // every variant slot.
            for (; slot < configTable[35 + (group + 1)]; slot = readImage(slot)) {
                tickFrame(2, slot);
            }
            closeResourceStream();
        } catch (Exception e2) {
        }
    }

    private static void unloadSection(int group) {
        // Clearing the range makes the next loadSection for this group read it again.
        for (int slot = configTable[35 + group]; slot < configTable[35 + (group + 1)]; slot++) {
            images[slot] = null;
        }
    }

    private static void initSound() {
        player = null;
        // -1 means nothing is playing, and stopSound() checks it before touching player.
        currentSound = -1;
        soundGroupLoaded = new boolean[3];
        soundData = new byte[7][];
        for (int i = 0; i < 3; i++) {
            soundGroupLoaded[i] = false;
        }
        soundInitialized = true;
    }

    // Loads the sound data of one sound group from the "s" resource section.
    private static void loadSoundSection(int group) {
        if (!soundInitialized) {
            initSound();
        }
        if (soundGroupLoaded[group]) {
            return;
        }
        // configTable[560 + group] is the group's first sound and configTable[557 + group] its
        // count. Only the first sound's offset is needed because the group's sounds are read back
        // to back.
        short first = configTable[560 + group];
        short count = configTable[557 + group];
        int offset = resourceTable[4 + first];
        try {
            openResource("s", offset);
            for (int sound = first; sound < first + count; sound++) {
                tickFrame(3, sound);
                byte type = soundTypes[sound];
                int length = resourceTable[18 + sound];
                // Every sound's bytes are consumed, kept or skipped, so the next sound starts at
                // its own data.
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11: {
                        short slot = configTable[563 + sound];
                        soundData[slot] = new byte[length];
                        readFully(0, length, soundData[slot]);
                        break;
                    }
                    default:
                        skipFully(length);
                        break;
                }
            }
            // Any exception leaves the group marked unloaded, so a later call reads it again.
            soundGroupLoaded[group] = true;
        } catch (Exception e2) {
        }
    }

    private static void unloadSoundSection(int group) {
        if (!soundInitialized) {
            return;
        }
        // A sound from this group that is still playing is stopped before its data is released.
        stopGroupSound(group);
        if (soundGroupLoaded[group]) {
            short first = configTable[560 + group];
            short count = configTable[557 + group];
            for (int sound = first; sound < first + count; sound++) {
                switch (soundTypes[sound]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                        soundData[configTable[563 + sound]] = null;
                        break;
                    default:
                        break;
                }
            }
            soundGroupLoaded[group] = false;
        }
    }

    // Plays a loaded sound; a loop count of 0 repeats forever.
    private static void playMedia(int slot, String contentType, int loops) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), contentType);
            player.prefetch();
            player.addPlayerListener(playerListener);
            // A count of 1 keeps the player's default single play. 0 becomes -1, which MMAPI
            // treats as endless, because setLoopCount rejects 0.
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e2) {
        }
    }

    private static void playTone(int slot) {
        stopSound();
        try {
            player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            // The control is fetched after realize, and the sequence is set before start, because
            // ToneControl.setSequence refuses a prefetched or started player.
            player.realize();
            ToneControl control = (ToneControl) player.getControl("ToneControl");
            control.setSequence(soundData[slot]);
            player.start();
        } catch (Exception e2) {
        }
    }

    // Starts a sound unless sound is off or a higher-priority sound is still playing.
    private static void playSound(int sound, int priority, int loops) {
        byte type = soundTypes[sound];
        // saveData[0] set to 0 mutes all sounds, and type 0 marks a sound with nothing to play.
        if (saveData[0] != 0 && type != 0) {
            // A lower-priority request is dropped while the current sound should still be running.
            // A sound started at tick 100 with duration 30 and 2 loops blocks until tick 160. With
            // loops 0 or less it blocks lower priorities until stopSound() is called. Equal or higher
            // priority always interrupts.
            if (priority < soundPriority
                    && (soundLoops <= 0 || elapsedTime < soundStartTime + soundLoops * soundDuration)) {
                return;
            }
            stopSound();
            short slot = configTable[563 + sound];
            switch (type) {
                case 1:
                    playMedia(slot, "audio/midi", loops);
                    break;
                case 3:
                    playMedia(slot, "audio/x-wav", loops);
                    break;
                case 4:
                    playMedia(slot, "audio/amr", loops);
                    break;
                case 9:
                    playMedia(slot, "audio/mpeg", loops);
                    break;
                case 11:
                    playTone(slot);
                    break;
                default:
                    break;
            }
            // Recorded even when the player failed to start, so the priority window still applies.
            currentSound = sound;
            soundStartTime = elapsedTime;
            soundPriority = priority;
            // resourceTable[11 + sound] is one play's length in the same unit as elapsedTime.
            soundDuration = resourceTable[11 + sound];
            soundLoops = loops;
        }
    }

    // Stops playback if the current sound belongs to the given group.
    private static void stopGroupSound(int group) {
        if (soundGroupLoaded[group]) {
            short first = configTable[560 + group];
            short count = configTable[557 + group];
            // Stops only when the current sound's index lies in first to first + count - 1.
            if (first <= currentSound && first + count > currentSound) {
                stopSound();
            }
        }
    }

    private static void stopSound() {
        // Cleared even when nothing is playing, so the next playSound is not blocked by priority.
        soundStartTime = 0;
        soundPriority = 0;
        soundDuration = 0;
        if (currentSound != -1 && soundInitialized) {
            try {
                player.stop();
                player.close();
            } catch (Exception e2) {
            }
            player = null;
            currentSound = -1;
        }
    }

    // Horizontal offset for the anchor flags: 1 centres, 8 aligns right.
    private static int getAlign(int anchor, int size) {
        // Flag 1 wins over flag 8. Halving rounds down, so size 7 gives 3.
        if ((anchor & Graphics.HCENTER) != 0) {
            return size >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return size;
        }
        return 0;
    }

    // Vertical offset for the anchor flags: 2 centres, 0x20 aligns bottom.
    private static int getVAlign(int anchor, int size) {
        // Flag 2 wins over 0x20.
        if ((anchor & Graphics.VCENTER) != 0) {
            return size >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return size;
        }
        return 0;
    }

    // Draws a string in font & 127; with flag 0x400 it gets a one-pixel outline.
    private static void drawText(int font, String str, int x, int y, int anchor) {
        // The mask keeps flag 1024 from changing the font id.
        applyFont(graphics, font & 127);
        int color = graphics.getColor();
        // The outline pass uses outlineColor, then the saved colour comes back for the main text
        // drawn on top.
        graphics.setColor(outlineColor);
        if ((font & 1024) != 0) {
            graphics.drawString(str, x - 1, y, anchor);
            graphics.drawString(str, x, y - 1, anchor);
            graphics.drawString(str, x + 1, y, anchor);
            graphics.drawString(str, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(str, x, y, anchor);
    }

    private static int getTextWidth(int font, String str) {
        return fontFor(font).stringWidth(str);
    }

    private static Font fontFor(int font) {
        switch (font & 127) {
            case 0:
                return smallFont;
            case 1:
                return mediumBoldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return systemSmallFont;
            default:
                // Unknown ids give null, and Graphics.setFont(null) falls back to the default
                // font.
                return null;
        }
    }

    // Sets the font on the given graphics, skipping the call when it is already current.
    private static void applyFont(Graphics g, int font) {
        int fontId = font & 127;
        // The cache is keyed on the Graphics object, frameCount and the id. Code that sets a
        // font on the same Graphics elsewhere has to change frameCount, or this call is skipped
        // with the wrong font in place.
        if (fontGraphics == g && currentFontEpoch == frameCount && currentFontId == fontId) {
            return;
        }
        fontGraphics = g;
        currentFontEpoch = frameCount;
        currentFontId = fontId;
        g.setFont(fontFor(fontId));
    }

    private static int getFontHeight(int font) {
        switch (font & 127) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return systemSmallFont.getHeight();
            default:
                // Ids that fontFor does not know give -1.
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        restoreClip();
    }

    // Restores the stored clip rectangle.
    private static void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Sets a clip rectangle limited to the stored clip rectangle.
    private static void clipRect(int x, int y, int width, int height) {
        // Intersects the request with the stored clip. A stored (0, 0, 100, 50) and a request of
        // (90, 40, 20, 20) give (90, 40, 10, 10).
        int right = x + width;
        int bottom = y + height;
        if (x < clipX) {
            x = clipX;
        }
        if (y < clipY) {
            y = clipY;
        }
        if (right > clipWidth + clipX) {
            right = clipWidth + clipX;
        }
        if (bottom > clipHeight + clipY) {
            bottom = clipHeight + clipY;
        }
        graphics.setClip(x, y, right - x, bottom - y);
    }

    // Draws a one-pixel horizontal line between x and x2.
    private static void drawHLine(int x, int y, int x2) {
        if (x2 < x) {
            int swap = x;
            x = x2;
            x2 = swap;
        }
        // The width is x2 - x, so the end column is not filled: x = 5, x2 = 2 fills columns 2 to 4,
        // and equal ends draw nothing.
        graphics.fillRect(x, y, x2 - x, 1);
    }

		private static int nextOffset(int resourceId, int offset)
		  {
		    short[] table = dataTables[(resourceId >>> 13)];
		    short stride = table[table[1 + (resourceId & 0x1FFF)]];
		    int count;
		    if ((count = table[(offset++)] & 0xFF) == 0) {
		      return -1;
		    }
		    short mask = 0;
		    if (stride > 1) {
		      mask = table[(offset++)];
		    }
		    int bits = mask;
		    for (int m = 0; m < count; m++)
		    {
		      offset += ((bits & 0x1) != 0 ? stride : 1);
		      bits >>= 1;
		    }
		    return offset;
		  }

		// Builds a grid of 64x80 cells listing the records that touch each cell:
		// the first pass counts the entries, the second fills them in.
		private static void buildTileIndex(int resourceId)
		  {
		    short[] table = dataTables[(resourceId >>> 13)];
		    short[] index = null;
		    // Heap storage for drawInterpolated: it must hold every entry of nine cells plus one
		    // sentinel.
		    recordHeap = new short[1000];

		    for (int i = 0; i < 2; i++)
		    {
		      int pos =table[1 + (resourceId & 0x1FFF)];
		      short stride = table[(pos++)];
		      pos += 2;
		      
		      int columns = (table[(pos++)] + 64- 1) / 64;
		      int rows = (table[(pos++)] + 80 - 1) / 80;

		      if (i != 0)
		      {
		        // Entries start after the columns * rows + 1 header slots; the counts from the first pass
		        // become running start offsets.
		        int nextEntry = columns * rows + 1;
		        for (int cell = 0; cell < columns * rows; cell++)
		        {
		          short count = index[cell];
		          index[cell] = (short)nextEntry;
		          nextEntry += count;
		        }

		        // Final layout: index[c] to index[c + 1] is the entry range of cell c. Slot 0
		        // holds cell 0's start, and slot c + 1 is the fill cursor for cell c, ending at
		        // the start of cell c + 1.
		        short[] expanded = new short[nextEntry];
		        expanded[0] = index[0];

		        for (int cell = 0; cell < columns * rows; cell++)
		        {
		          expanded[cell + 1] = index[cell];
		        }
		        index = expanded;
		      }
		      else
		      {
		        index = new short[columns * rows];
		      }

		      while (true)
		      {
		        int recordStart = pos++;
		        int header;
		        if ((header = table[recordStart] & 0x3FFF) == 0) {
		          break;
		        }

		        short mask = 0;
		        if (stride > 1) {
		          mask = table[(pos++)];
		        }
		        int bits = mask;
		        int fieldCount = header & 255;
		        for (int field = 0; field < fieldCount; field++)
		        {
		          recordFields[field] = table[pos];
		          pos += ((bits & 0x1) != 0 ? stride : 1);
		          bits >>= 1;
		        }

		        int left = recordFields[0];
		        int top = recordFields[1];
		        int width;
		        int height;
		        switch (header >> 8)
		        {
		        case 0:
		          if (recordFields[2] == -1) {
		            continue;
		          }
		          width = getFrameWidth(recordFields[2] >> 3);
		          height = getFrameHeight(recordFields[2] >> 3);
		          // Transforms 1, 3, 6 and 7 (the bits of 0xCA) swap a frame's width and height.
		          if ((0x1 << (recordFields[2] & 0x7) & 0xCA) != 0)
		          {
		            int swap = width;
		            width = height;
		            height = swap;
		          }
		          left -= (width >> 1);
		          top -= (height >> 1);
		          break;
		        case 1:
		        case 2:
		          width = recordFields[3];
		          height = recordFields[4];
		          break;
		        default:
		          left = 0;
		          top = 0;
		          width = columns * 64;
		          height = rows * 80;
		          break;
		        }

		        int right = left + width;
		        int bottom = top + height;
		        // Only records lying wholly inside the shape's width and height are indexed;
		        // others are never drawn through the index.
		        if ((left >= 0) && (top >= 0) && (right <= table[table[(1 + (resourceId & 0x1FFF))] + 3]) && (bottom <= table[table[(1 + (resourceId & 0x1FFF))] + 4]))
		        {
		          int firstColumn = left / 64;
		          int firstRow = top / 80;
		          int endColumn = (right + 64 - 1) / 64;
		          int endRow = (bottom + 80 - 1) / 80;
		          for (int row = firstRow; row < endRow; row++)
		          {
		            // Only every third row and column, plus the last, is registered. Any 3x3
		            // window that overlaps the record still contains a registered cell, which
		            // keeps the lists short.
		            if (((row - firstRow) % 3 == 0) || (row == endRow - 1))
		            {
		              for (int column = firstColumn; column < endColumn; column++)
		              {
		                if (((column - firstColumn) % 3 == 0) || (column == endColumn - 1))
		                {
		                  if (i == 0)
		                  {
		                    index[row * columns + column]++;
		                  }
		                  else
		                  {
		                    // After this pass, index[cell + 1] has advanced to the end of the
		                    // cell's list.
		                    index[index[row * columns + column + 1]++] = (short)recordStart;
		                  }
		                }
		              }
		            }
		          }
		        }
		      }
		    }

		    // Stored as id + 1 so that 0 matches no resource; drawInterpolated uses the index only
		    // for this id.
		    tileIndexShape = resourceId + 1;
		    tileIndex = index;
		  }

		private static void drawSprite(int resourceId, int frame, int x, int y, int anchor, int transform)
		  {
		    drawInterpolated(resourceId, 0, frame, 65536, x, y, anchor, transform);
		  }

		// Draws a shape whose record values are blended between two frames;
		// blend is a 16.16 weight of the second frame.
		private static void drawInterpolated(int resourceId, int fromFrame, int toFrame, int blend, int x, int y, int anchor, int transform)
		  {
		    // Both frames swap so that blend never exceeds 32768, which keeps delta * blend +
		    // 32768 within int: 65534 * 32768 + 32768 = 2147450880. drawSprite passes 65536, which
		    // becomes a blend of 0 on the requested frame.
		    if (blend > 32767)
		    {
		      int swap = fromFrame;
		      fromFrame = toFrame;
		      toFrame = swap;
		      blend = 65536 - blend;
		    }
		    short[] table = dataTables[resourceId >>> 13];
		    int pos = table[1 + (resourceId & 0x1FFF)];
		    short stride = table[pos++];
		    int originX;
		    int originY;
		    if (anchor != 1024)
		    {
		      originX = x - getAlign(anchor, getShapeWidth(resourceId));
		      originY = y - getVAlign(anchor, getShapeHeight(resourceId));
		    }
		    else
		    {
		      // Anchor 1024 places the shape by its stored origin; when mirrored (transform 4),
		      // the x origin is measured from the right edge.
		      originX = x - (transform != 4 ? table[pos] : table[pos + 2] - table[pos]);
		      originY = y - table[pos + 1];
		    }
		    // Shapes entirely outside the 128x160 screen are skipped.
		    if (originX < 128 && originY < 160 && originX + table[pos + 2] > 0 && originY + table[pos + 3] > 0)
		    {
		      short[] index = null;
		      int heapSize = 0;
		      if (resourceId + 1 == tileIndexShape)
		      {
		        // Collect the records of the visible cells into a min-heap of record offsets.
		        index = tileIndex;
		        int columns = (table[pos + 2] + 64 - 1) / 64;
		        int rows = (table[pos + 3] + 80 - 1) / 80;
		        int row;
		        // Cells are 64x80 and the screen 128x160, so a misaligned screen overlaps at most
		        // 3x3 cells starting at the cell under its top-left corner.
		        int endRow = (row = -originY / 80) + 3;
		        for (; row < endRow; row++)
		        {
		          int column;
		          int endColumn = (column = -originX / 64) + 3;
		          for (; column < endColumn; column++)
		          {
		            if (column >= 0 && row >= 0 && column < columns && row < rows)
		            {
		              int cell = row * columns + column;
		              for (int entry = index[cell]; entry < index[cell + 1]; entry++)
		              {
		                int slot = heapSize++;
		                short value = index[entry];
		                short parentValue;
		                int parent;
		                // Sift-up insertion into a min-heap. A record listed in several cells is
		                // inserted more than once.
		                for (; slot > 0 && (parentValue = recordHeap[parent = slot - 1 >> 1]) > value; slot = parent)
		                {
		                  recordHeap[slot] = parentValue;
		                }
		                recordHeap[slot] = value;
		              }
		            }
		          }
		        }
		        // 32767 marks the end of the heap, so record offsets must stay below it.
		        recordHeap[heapSize] = 32767;
		      }
		      // Skips stride's four neighbours (origin x, origin y, width, height) to reach the
		      // first record when drawing without the index.
		      pos += 4;
		      while (true)
		      {
		        if (index != null)
		        {
		          // Offsets pop in ascending order, so indexed records draw in table order just as
		          // the linear scan would.
		          if ((pos = recordHeap[0]) == 32767) {
		            return;
		          }
		          // Pop every copy of the smallest offset from the heap.
		          do
		          {
		            int hole;
		            int child;
		            // heapSize is never decreased; the vacated hole is filled with 32767 so that
		            // it sinks and never pops as a record.
		            for (hole = 0; (child = hole * 2 + 1) < heapSize; hole = child)
		            {
		              short smaller;
		              short other;
		              if ((smaller = recordHeap[child]) > (other = recordHeap[child + 1]))
		              {
		                child++;
		                smaller = other;
		              }
		              recordHeap[hole] = smaller;
		            }
		            recordHeap[hole] = 32767;
		          } while (recordHeap[0] == pos);
		        }
		        short header;
		        if ((header = table[pos++]) == 0) {
		          return;
		        }
		        short mask = 0;
		        if (stride > 1) {
		          mask = table[pos++];
		        }
		        int fieldCount = header & 0xFF;
		        int bits = mask;
		        for (int n = 0; n < fieldCount; n++)
		        {
		          if ((bits & 1) == 0)
		          {
		            short value = table[pos++];
		            recordFields[n + 6] = value;
		            recordFields[n] = value;
		          }
		          else
		          {
		            // Per-frame values sit in stride consecutive shorts; fromFrame and toFrame
		            // must be below stride.
		            recordFields[n] = table[pos + fromFrame];
		            recordFields[n + 6] = table[pos + toFrame];
		            pos += stride;
		          }
		          bits >>= 1;
		        }
		        int fromColor = recordFields[2];
		        int toColor = recordFields[8];
		        // Blend the two RGB565 colours and expand the result to RGB888.
		        graphics.setColor(((fromColor & 0xF800) * (65536 - blend) + (toColor & 0xF800) * blend >>> 13) * 33 & 0xFF0000
		                | ((fromColor & 0x7E0) * (65536 - blend) + (toColor & 0x7E0) * blend >>> 17) * 65 & 0xFF00
		                | ((fromColor & 0x1F) * (65536 - blend) + (toColor & 0x1F) * blend) * 33 >>> 18 & 0xFF);
		        // Records with bit 0x4000 are read and set the colour but draw nothing.
		        if ((header & 0x4000) != 16384)
		        {
		          int type = header & 0x3FFF;
		          for (int n = 0; n < 6; n++)
		          {
		            int delta = recordFields[n + 6] - recordFields[n];
		            // The upper half keeps the unblended first-frame value, so field 2 read from
		            // slot 8 stays a whole frame id that can't be averaged.
		            recordFields[n + 6] = recordFields[n];
		            // Adding 32768 before the shift rounds to nearest.
		            recordFields[n] += delta * blend + 32768 >> 16;
		          }
		          int partX = recordFields[0];
		          int partY = recordFields[1];
		          if (transform == 4)
		          {
		            switch (type >> 8)
		            {
		            case 0:
		              {
		                if (recordFields[8] == -1) {
		                  continue;
		                }
		                int frameWidth = getFrameWidth(recordFields[8] >> 3);
		                if ((1 << (recordFields[8] & 7) & 0xCA) != 0) {
		                  frameWidth = getFrameHeight(recordFields[8] >> 3);
		                }
		                // Mirrors about the shape's left edge. Frames are drawn centred, so odd
		                // widths shift one pixel to stay aligned.
		                partX = -partX - (frameWidth & 1);
		                // The frame's transform is recoded for the mirrored drawing.
		                recordFields[8] ^= (recordFields[8] - 1 & 2) == 0 ? 7 : 4;
		                break;
		              }
		            case 1:
		            case 2:
		              partX = -partX - recordFields[3];
		              break;
		            default:
		              break;
		            }
		            partX += getShapeWidth(resourceId);
		          }
		          int drawX = partX + originX;
		          int drawY = partY + originY;
		          switch (type >> 8)
		          {
		          case 0:
		            if (recordFields[8] == -1) {
		              continue;
		            }
		            drawFrame(recordFields[8] >> 3, drawX, drawY, Graphics.VCENTER | Graphics.HCENTER, recordFields[8] & 7);
		            continue;
		          case 1:
		            graphics.fillRect(drawX, drawY, recordFields[3], recordFields[4]);
		            continue;
		          case 2:
		            {
		              int tileHeight = getFrameHeight(recordFields[8] >> 3);
		              int tileWidth = getFrameWidth(recordFields[8] >> 3);
		              if ((1 << (recordFields[8] & 7) & 0xCA) != 0)
		              {
		                int swap = tileWidth;
		                tileWidth = tileHeight;
		                tileHeight = swap;
		              }
		              clipRect(drawX, drawY, recordFields[3], recordFields[4]);
		              int endX = drawX + recordFields[3];
		              int endY = drawY + recordFields[4];
		              if (drawX < 0) {
		                // Drops whole tiles left of the screen while keeping the tiling phase, for
		                // example -70 with 16-wide tiles gives -6.
		                drawX -= drawX / tileWidth * tileWidth;
		              }
		              if (drawY < 0) {
		                drawY -= drawY / tileHeight * tileHeight;
		              }
		              if (endX > 128) {
		                endX = 128;
		              }
		              if (endY > 160) {
		                endY = 160;
		              }
		              for (int tileY = drawY; tileY < endY; tileY += tileHeight)
		              {
		                for (int tileX = drawX; tileX < endX; tileX += tileWidth)
		                {
		                  drawFrame(recordFields[8] >> 3, tileX, tileY, 0, recordFields[8] & 7);
		                }
		              }
		              restoreClip();
		              continue;
		            }
		          default:
		            continue;
		          }
		        }
		      }
		    }
		  }

		// Builds a 512-step fixed-point wave by recurrence; with sine set the
		// peak lies a quarter turn in.
		private static short[] buildTrigTable(int bits, boolean sine)
		  {
		    short[] table = new short[512];
		    // Values peak at 1 << bits, so bits above 14 overflow the short.
		    int shift = 30 - bits;
		    int start = sine ? 128 : 0;
		    // Cosine recurrence cos((n+1)a) = 2cos(a)cos(na) - cos((n-1)a) in 2.30 fixed point:
		    // the multiplier is twice the second sample.
		    long previous = 1073741824L;
		    long current = 1073660973L;
		    table[start] = (short) (previous >> shift);
		    table[start + 1] = (short) (current >> shift);
		    for (int i = 2; i < 128; i++)
		    {
		      long next = (current * 2147321946L >> 30) - previous;
		      table[start + i & 0x1FF] = (short) (next >> shift);
		      previous = current;
		      current = next;
		    }
		    // The quarter-turn entry after the peak is never written and stays 0 from array
		    // initialisation.
		    for (int i = 127; i >= 0; i--)
		    {
		      table[start + 256 - i & 0x1FF] = (short) -table[start + i & 0x1FF];
		    }
		    for (int i = 255; i > 0; i--)
		    {
		      table[start + 256 + i & 0x1FF] = (short) -table[start + i & 0x1FF];
		    }
		    return table;
		  }

		private static int hashInt(int seed)
		  {
		    int n;
		    // Masking the sign bit keeps the result non-negative for any seed.
		    return (n = seed << 13 ^ seed) * (n * n * 15731 + 789221) + 1376312589 & 0x7FFFFFFF;
		  }

		/**
		 * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		 */
		private static int				abs(int i) {
			if (i < 0)
				return -i;
			return i;
		}
		
		private static int nextRandom() {
			if (random == null) {
				random = new Random();
			}   
			return abs(random.nextInt());
		}
		
		private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps)
		  {
		    if ((x >= 128) || (x + width < 0) || (y >= 160) || (y + height < 0) || (width < 0) || (height < 0))
		      return;

		    // Band step in 8.8 fixed point; steps must be non-zero. For a height of 100 and 8
		    // steps, step is 3200 (12.5 rows).
		    int step = (height << 8) / steps;

		    // One extra row makes bands overlap so fractional steps leave no gaps.
		    int bandHeight = (step >> 8) + 1;

		    int red = fromColor >> 16 & 0xFF;
		    int green = fromColor >> 8 & 0xFF;
		    int blue = fromColor & 0xFF;
		    int redStep = ((toColor >> 16 & 0xFF) - red << 8) / steps;
		    int greenStep = ((toColor >> 8 & 0xFF) - green << 8) / steps;
		    int blueStep = ((toColor & 0xFF) - blue << 8) / steps;
		    red <<= 8;
		    green <<= 8;
		    blue <<= 8;

		    for (int pos = y << 8; pos < y + height << 8; pos += step)
		    {
		      int row = pos >> 8;
		      if (row >= 160) {
		        return;
		      }

		      graphics.setColor(red << 8 & 0xFF0000 | green & 0xFF00 | blue >> 8 & 0xFF);
		      graphics.fillRect(x, row, width, bandHeight);

		      red += redStep;
		      green += greenStep;
		      blue += blueStep;
		    }
		  }
		
		private static int blendColor(int fromColor, int toColor, int weight)
		  {
		    // Red and blue share one multiply under 0xFF00FF because each 8-bit channel times a
		    // weight of 0 to 256 fits in its 16-bit lane.
		    return ((fromColor & 0xFF00FF) * (256 - weight) + (toColor & 0xFF00FF) * weight & 0xFF00FF00 | ((fromColor & 0xFF00) * (256 - weight) + (toColor & 0xFF00) * weight & 0xFF0000)) >> 8;
		  }
		
		private static int labelWidth(String text)
		{
			int width = 0;
			for (int j = 0; j < text.length(); j++)
			{
				char c = text.charAt(j);
				boolean isSpace = c == ' ';
				if ((c >= '0') && (c <= '9'))
				{
					// Digit glyphs are frames 129 to 138.
					width += getFrameWidth(0x81 + (c - '0'));
				}
				else if (c == ':')
				{
					width += 2;
				}
				else if (c == '/')
				{
					width += 4;
				}
				else if (isSpace)
				{
					width += 3;
				}

				// Every glyph except a space gets a one-pixel gap, except after the last
				// character.
				if ((!isSpace) && (j < text.length() - 1)) {
					width++;
				}
			}

			return width;
		}

		private static void drawLabel(String text, int x, int y, int anchor)
		{
			// Glyphs are drawn bottom-anchored 8 pixels below y, so a top anchor needs no further
			// shift.
			y += 8;

			int width = labelWidth(text);

			if ((anchor & Graphics.RIGHT) != 0) {
				x -= width;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= (width >> 1);
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= 8;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= 4;
			}

			for (int j = 0; j < text.length(); j++)
			{
				int glyph = -1;
				char c = text.charAt(j);

				if ((c >= '0') && (c <= '9'))
				{
					glyph = 0x81 + (c - '0');
					width = getFrameWidth(glyph);
				}
				else if (c == ' ')
				{
					x += 3;
				}
				else if (c == ':')
				{
					glyph = 139;
					width = 2;
				}
				else if (c == '/')
				{
					glyph = 140;
					width = 4;
				}

				if (glyph != -1)
				{
					drawFrame(glyph, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
					x += width + 1;
				}
			}
		}
		
		private static void tick()
		  {
		    drawingLoadingScreen = false;

		    // A clock that moved backwards forces a loading paint on this call.
		    if (lastLoadingPaintTime > currentTime)
		    {
		      lastLoadingPaintTime = (currentTime - 1000);
		    }

		    if (currentTime - lastLoadingPaintTime > 100)
		    {
		      waitForPaint();
		      lastLoadingPaintTime = currentTime;
		    }
		  }

		private static void drawLoading()
		  {
		    if (baseImagesLoaded)
		    {
		      drawingLoadingScreen = true;
		      drawNotebookBackground();
		      drawingLoadingScreen = false;
		    }
		    else
		    {
		      graphics.setColor(16777215);
		      graphics.fillRect(0, 0, 128, 160);

		      graphics.setColor(3882563);
		      if (stringTable[19] != null)
		      {
		        drawText(0, stringTable[19], 64, 80, Graphics.BOTTOM | Graphics.HCENTER);

		        int loadingTextWidth = getTextWidth(0, stringTable[19]);
		        // Cycles zero to two trailing dots across frames.
		        for (int j = 1; j < loadingFrame % 3 + 1; j++)
		          drawText(0, ".", 64 + (loadingTextWidth >> 1) + j * getTextWidth(0, "."), 80, Graphics.BOTTOM | Graphics.HCENTER);
		      }
		    }

		    loadingFrame += 1;
		  }
		
		private static int clearedStageCount()
		{
			int i = 0;

			// The cleared stages are the leading non-zero ratings of the 25.
			while ((i < levelRatings.length) && (levelRatings[i] != 0))
				i++;

			return i;
		}

		private static void loadProgress()
		  {
		    levelRatings = new byte[25];
		    byte[] data;
		    // Record "ts" holds the 25 level ratings, then the last entered name; saveProgress must write
		    // the same order. A failed read leaves the ratings partly filled.
		    if ((data = readRecord("ts")) != null)
		      try {
		        byteIn = new ByteArrayInputStream(data);
		        dataIn = new DataInputStream(byteIn);
		        for (int i = 0; i < levelRatings.length; i++) {
		          levelRatings[i] = dataIn.readByte();
		        }
		        lastEnteredName = dataIn.readUTF();
		        byteIn = null;
		        dataIn = null;
		      } catch (Exception ignored) { }
		    else
		      saveProgress();
		  }
		private static void saveProgress()
		{
			try {
				byteOut = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(byteOut);
				for (int i = 0; i < levelRatings.length; i++) {
					dataOut.writeByte(levelRatings[i]);
				}
				dataOut.writeUTF(lastEnteredName);
				byte[] data = byteOut.toByteArray();
				byteOut = null;
				dataOut = null;
				writeRecord("ts", data);
			} catch (Exception ignored) {
			}
		}
		private static void loadChapterPage(int chapter)
		  {
		    if (chapterParticles == null)
		    {
		      loadTable(0, 2401);
		      chapterParticles = new int[3000];
		      skyColors = readIntBlock(0, 2498, 48, null);
		    }

		    // -1 marks an empty particle slot and is restored on every chapter page load.
		    for (int i = 0; i < 3000; i++) {
		      chapterParticles[i] = -1;
		    }

		    chapterIndex = chapter;
		    layoutChapterText(stringTable[43 + chapter]);
		    bgTimer = 0;
		    chapterTime = 0;
		    chapterParticleHead = 0;
		  }
		private static void layoutChapterText(String message)
		  {
		    // For a font height of 13: top is 84, the box starts at 97 and is 50 high.
		    int top = 80 + 160 % getFontHeight(0);
		    layoutBox(0, message, 0, top + getFontHeight(0), 128, 160 - top - getFontHeight(0) - getFontHeight(0), 9, 0, 8, true);
		  }
		private static void unloadChapterPage()
		  {
		    if (chapterParticles != null)
		    {
		      chapterParticles = null;
		      skyColors = null;
		      // Clearing dataTables[0] makes the next loadChapterPage reload table 0.
		      dataTables[0] = null;
		    }
		  }

    private static void drawMenuBackdrop() {
        menuTime += frameDelta;
        drawNotebookBackground();
        int menu = menuIds[menuDepth];
        int h = getFontHeight(0);
        if (menuType == 5) {
            h = getLineHeight();
        }

        if (menu != 6 && menu != 5) {
            // hashInt of the menu id gives each menu a fixed vertical position. The modulus is 3
            // with menuType 5 and 14 otherwise.
            int startY = 10 + ((hashInt(314 + menu * 57) >> 1) % ((menuType == 5 ? 23 : 34) - 20));
            drawFrame(20 - (menu & 1), 112, startY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }

        if ((menuType == 0 || menuType == 5 || menu == 5) && !dialogOpen) {
            graphics.setColor(11260893);
            // The rule lines run every h pixels from the header bottom (23 with menuType 5,
            // otherwise 34), or from boxY in menu 5, down to 160.
            int lineY = menu == 5 ? (boxY + getFontHeight(0)) : (menuType == 5 ? 23 : 34);
            while (lineY < 160) {
                graphics.fillRect(9, lineY, 128, 1);
                lineY += h;
            }
            if (menu != 5) {
                graphics.setColor(14478833);
                graphics.fillRect(14, highlightY + 1, 114, h - 1);
            }
        }
        if (menu == 6) {
            getFontHeight(0);
            drawTabs(0, 0, 128, stringTable[38], currentRow, 5, false);
        }

        if (menu == 0 && !drawingLoadingScreen && !dialogOpen) {
            drawSprite(16384, 0, 0, 160, 1024, 0);
            drawSprite(16385, 0, 128, 160, 1024, 0);
        }

        if (menu != 0 && !dialogOpen && menuType != 2 && menuType != 5) {
            graphics.setColor(0);
            drawText(0, stringTable[titleStringId], 64, ((menuType == 5 ? 23 : 34) + smallFont.getHeight()) >> 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawMenuPointer() {
        if (menuIds[menuDepth] == 1) {
            return;
        }
        if (menuType != 0 && menuType != 5 || dialogOpen) {
            return;
        }
        boolean locked = false;
        if (menuType == 5) {
            // This uses the same lock rule as drawSlot, so the label agrees with the slot drawing.
            int col = indexOfValue(menuIds[menuDepth], rowEntries[cursor]);
            locked = levelRatings[currentRow * 5 + col] == 0;
            if (locked && currentRow * 5 + col == clearedStageCount()) {
                locked = false;
            }
            if (rowEntries[cursor] >= 22 && rowEntries[cursor] <= 26) {
                locked = false;
                if (clearedStageCount() / 5 < (rowEntries[cursor] - 22 + 1)) {
                    locked = true;
                }
            }
        }
        // configTable entries are 4 shorts starting at 649, and the fourth short is the string index.
        String label = stringTable[configTable[649 + ((rowEntries[cursor] * 4) + 3)]];
        if (locked && rowEntries[cursor] >= 22 && rowEntries[cursor] <= 26) {
            label = stringTable[66];
        }
        int w = getTextWidth(0, label);
        int pointerX = 64 + (w >> 1);
        if (rowEntries[cursor] >= 22 && rowEntries[cursor] <= 26) {
            pointerX = 15 + w;
        }
        pointerX += 4;
        if (menuType == 5) {
            drawFrame(
                    21,
                    pointerX,
                    highlightY + (getLineHeight() >> 1) + ((sinTable[(elapsedTime >> 2) & 511] * (getLineHeight() >> 2)) >> 10),
                    Graphics.BOTTOM | Graphics.LEFT,
                    0);
        } else {
            drawFrame(
                    21,
                    pointerX,
                    highlightY + (getFontHeight(0) >> 1) + ((sinTable[(elapsedTime >> 2) & 511] * (getFontHeight(0) >> 2)) >> 10),
                    Graphics.BOTTOM | Graphics.LEFT,
                    0);
        }
    }

    /**
     * This turns milliseconds into m:ss. For example, 125000 gives "2:05".
     */
    private static String formatTime(int millis) {
        int s = millis / 1000;
        int m = (s / 60);
        s %= 60;
        return m + ":" + ((s < 10) ? "0" : "") + s;
    }

    private static void initCustomMenu(int menuId) {
        switch (menuId) {
            case 5:
                menuSelection = saveData[5];
                showRankings(menuSelection);
                return;

            case 7:
                loadChapterPage(clearedStageCount() / 5);
                break;
        }
    }

    private static void drawCustomMenu(int menuId) {
        switch (menuId) {
            case 5:
                graphics.setColor(3882563);
                drawRankings();
                return;

            case 7:
                if (chapterCleared) {
                    int fade;
                    // The shift binds after the subtraction, so the value is (chapterTime - 1000) / 4,
                    // clamped to 0..1024. For example, chapterTime 2000 gives 250, and with currentRow 4
                    // the scene gets 1024 - 250 = 774.
                    if ((fade = chapterTime - 1000 >> 2) < 0) {
                        fade = 0;
                    }

                    if (fade > 1024) {
                        fade = 1024;
                    }

                    if ((fade = 1024 * (5 - currentRow) - fade) < 0) {
                        fade = 0;
                    }

                    renderScene(fade);
                    idleAllowed = false;
                    return;
                }

                renderScene(1024 * (5 - (clearedStageCount() / 5)));
                break;
        }
    }

    private static void handleCustomMenuKey(int key, int menuId) {
        boolean upKey = false;
        boolean downKey = false;
        boolean leftKey = false;
        boolean rightKey = false;
        boolean backKey = false;
        boolean fireKey = false;

        if (matchesKeyCode(key, 131072)) {
            upKey = true;
        }

        if (matchesKeyCode(key, 131074)) {
            downKey = true;
        }

        if (matchesKeyCode(key, 131076)) {
            leftKey = true;
        }

        if (matchesKeyCode(key, 131078)) {
            rightKey = true;
        }

        if (matchesKeyCode(key, 59)) {
            backKey = true;
        }

        if (matchesKeyCode(key, 196625)) {
            fireKey = true;
        }

        switch (menuId) {
            case 5:
                // Left and right are read only when neither up nor down is held. The decrement is
                // clamped before the increment, keeping menuSelection in 0..4.
                if (!upKey && !downKey) {
                    if (leftKey) {
                        menuSelection--;
                    }
                    if (menuSelection < 0) {
                        menuSelection = 0;
                    }
                    if (rightKey) {
                        menuSelection++;
                    }
                    if (menuSelection >= 5) {
                        menuSelection = 4;
                    }
                    showRankings(menuSelection);
                    // In menu 5, back also clears saveData[5] and saves. The break then reaches
                    // the shared back handling, which sets cursor to 2.
                    if (backKey) {
                        saveData[5] = 0;
                        saveOptions();
                    }
                    break;
                }
                if (upKey) {
                    movePage(3);
                }
                if (downKey) {
                    movePage(1);
                }
                break;

            case 7:
                if (upKey) {
                    movePage(3);
                }

                if (downKey) {
                    movePage(1);
                }

                // Back is ignored while chapterCleared is set. Menu 7 always returns before the shared
                // back handling below.
                if (backKey && !chapterCleared) {
                    activateEntry(13, 1);
                    chapterCleared = false;
                }

                if (fireKey) {
                    // The first confirm for a stage marks its flag, saves, and returns with
                    // chapterCleared still set, so the next press continues on.
                    if (chapterCleared && saveData[7 + (clearedStageCount() / 5) - 1] == 0) {
                        saveData[7 + (clearedStageCount() / 5) - 1] = 1;
                        saveOptions();
                        layoutChapterText(replaceToken(stringTable[67], stringTable[32 + (clearedStageCount() / 5) - 1], 1));
                        return;
                    }

                    if (chapterCleared && currentLevel == 24) {
                        showEnding();
                    } else {
                        pushMenu(6);
                    }

                    chapterCleared = false;
                }
                return;

            default:
                break;
        }

        if (backKey) {
            activateEntry(13, 1);
            if (menuId == 5) {
                cursor = 2;
            }
        }
    }

    private static int getMapChapter(int chapter, int stage) {
        // levelTable holds 3 ints per entry and 5 entries per chapter. For example, chapter 1 stage 2
        // reads index 23.
        return levelTable[chapter * 3 * 5 + stage * 3 + 2] - 4;
    }

    private static void drawSlot(int y, int entryId) {
        int column = indexOfValue(menuIds[menuDepth], entryId);
        int h = getLineHeight();
        graphics.setColor(16777215);
        graphics.fillRect(103, y + (h >> 1) - 9, 19, 19);
        graphics.setColor(11260893);
        graphics.fillRect(103, y + (h >> 1) - 9, 19, 1);
        graphics.fillRect(103, y + (h >> 1) + 9, 19, 1);
        graphics.fillRect(103, y + (h >> 1) - 9, 1, 19);
        graphics.fillRect(121, y + (h >> 1) - 9, 1, 19);
        drawFrame(114, 103, y + (h >> 1) + 9 + 1, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawFrame(114, 103, y + (h >> 1) - 9, Graphics.TOP | Graphics.LEFT, 1);
        drawFrame(114, 122, y + (h >> 1) - 9, Graphics.TOP | Graphics.RIGHT, 2);
        drawFrame(114, 122, y + (h >> 1) + 9 + 1, Graphics.BOTTOM | Graphics.RIGHT, 3);
        // levelRatings holds 5 cells per row. A zero cell is locked, except the cell whose index
        // equals clearedStageCount().
        boolean locked = levelRatings[currentRow * 5 + column] == 0;
        if (locked && currentRow * 5 + column == clearedStageCount()) {
            locked = false;
        }
        // Slots 22..26 unlock one per full 5 of clearedStageCount(). For example, clearedStageCount() 10 unlocks
        // 22 and 23 only.
        if (entryId >= 22 && entryId <= 26) {
            locked = false;
            if (clearedStageCount() / 5 < (entryId - 22 + 1)) {
                locked = true;
            }
        }
        int icon = 104 + getMapChapter(currentRow, column) + (locked ? 5 : 0);
        if (entryId >= 22 && entryId <= 26) {
            icon = 104 + (entryId - 22) + (locked ? 5 : 0);
        }
        // The clip keeps the frame inside the box's right edge at 121. It is then reset to the
        // full 128x160 screen.
        setClipRect(0, 0, 121, y + 9 + (h >> 1));
        drawFrame(icon, 112, y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
        setClipRect(0, 0, 128, 160);
        graphics.setColor(locked ? 10398658 : 3882563);
        if (cursor == column && !locked) {
            graphics.setColor(3882563);
        }
        if (entryId >= 22 && entryId <= 26) {
            if (!locked) {
                drawText(0, stringTable[configTable[649 + ((entryId * 4) + 3)]], 15, y, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(!gameInProgress && (inPlay || !gameInProgress) && menuIds[menuDepth] == 0 ? 16777215 : 4026303);
                // The stored result is negated before formatTime, which expects non-negative
                // milliseconds.
                drawText(0, new StringBuffer().append(modeBestNames[entryId - 22]).append(' ').append(formatTime(-modeBestTimes[entryId - 22])).toString(), 15, y + smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                drawText(0, stringTable[66], 15, y + (getFontHeight(0) >> 1), Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        drawText(0, stringTable[configTable[649 + ((entryId * 4) + 3)]], 64, y, Graphics.TOP | Graphics.HCENTER);
        int frameIdx = locked ? 11 : 12 + levelRatings[currentRow * 5 + column];
        // The flash shows only for the cell at saveData[3] and saveData[4]. It is on for the first
        // 256 of every 512 units while menuTime is below 1536, which gives three blinks.
        if (previousRating != -1 && menuTime < 1536 && (menuTime & 0x1ff) < 256 && saveData[3] == currentRow && column == saveData[4]) {
            frameIdx = 12 + previousRating;
        }
        drawFrame(frameIdx, 64, y + getFontHeight(0), Graphics.TOP | Graphics.HCENTER, 0);
    }

    /**
     * In menu 6 the line height is the font height plus 10. Otherwise it is the font height plus
     * the larger of the font height and 10, so font height 8 gives 18.
     */
    private static int getLineHeight() {
        if (menuIds[menuDepth] == 6) {
            return getFontHeight(0) + 9 + 1;
        }
        int h = getFontHeight(0);
        if (10 > h) {
            h = 10;
        }
        return getFontHeight(0) + h;
    }

    private static boolean handleSlotNavigation(int key) {
        if (menuIds[menuDepth] == 6) {
            if (matchesKeyCode(key, 131076)) {
                // The row is clamped to 0..4. Returning true means the key was used.
                --currentRow;
                if (currentRow < 0) {
                    currentRow = 0;
                }

                updateLevelLocks();
                return true;
            }

            if (matchesKeyCode(key, 131078)) {
                ++currentRow;
                if (currentRow >= 5) {
                    currentRow = 4;
                }

                updateLevelLocks();
                return true;
            }
        }

        return false;
    }

    private static void setSparkleArea() {
        int entity;
        // If no entity is found, the previous bounds are left untouched.
        if ((entity = findEntityIndex(0, 0)) == -1) {
            return;
        }

        sparkleWidth = boundsData[entity * 5 + 2] - boundsData[entity * 5];
        sparkleHeight = boundsData[entity * 5 + 3] - boundsData[entity * 5 + 1];
        sparkleX = boundsData[entity * 5];
        sparkleY = boundsData[entity * 5 + 1];
        // This grows the entity box by half its size around its centre. The four fields then hold
        // origin x, origin y, width and height. For example, x from 100 to 140 gives width 40,
        // origin 90 and width 60, covering 90..150.
        sparkleX -= sparkleWidth >> 2;
        sparkleY -= sparkleHeight >> 2;
        sparkleWidth += sparkleWidth >> 1;
        sparkleHeight += sparkleHeight >> 1;
    }

    private static void drawSparkles(int x, int y) {
        int count;
        // The shift applies to the sum. A sum of 40 gives 5 sparkles, and there are never fewer
        // than 3.
        if ((count = sparkleWidth + sparkleHeight >> 3) < 3) {
            count = 3;
        }

        int width = sparkleWidth;
        int height = sparkleHeight;
        // The zero sizes are clamped to 1 so the modulo below cannot divide by zero.
        if (width == 0) {
            width = 1;
        }

        if (height == 0) {
            height = 1;
        }

        graphics.setColor(16777215);

        for (int n = 0; n < count; ++n) {
            // The seed changes every 128 ticks, so sparkles jump to new spots. The seed*128 term
            // staggers their pulses.
            int seed = n + elapsedTime / 128;
            int sparkX = x + hashInt(seed + 2349) % width;
            int sparkY = y + hashInt(seed + 5384) % height;
            int phase = (elapsedTime + seed * 128) % (128 * count);
            // pulse size goes 2..0..2 over the sparkle's cycle
            int size = phase * 6 / (128 * count) - 2;
            if (size < 0) {
                size = -size;
            }

            if (size > 2) {
                size = 2;
            }
            drawFrame(4 + size, sparkleX + sparkX, sparkleY + sparkY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    private static void initCommonState() {
        sinTable = buildTrigTable(10, true);
        pendingRank = -1;
        rank = -1;
        menuReady = false;
        stepClock = 0;
        playStepAccum = 0;
        currentLevel = 0;
        loadingFrame = 0;
        sceneTime = 0;
        sceneStepAccum = 0;
        landingTimer = 0;
        initShapeTables();
        chapterParticles = null;
        levelRatings = null;
        menuTime = 0;
        musicPlaying = false;
        drawingLoadingScreen = false;
        chapterCleared = false;
    }

    private static void startLevel() {
        // The chapter page is unloaded before the level's sections are loaded.
        unloadChapterPage();
        dataTables[2] = null;
        loadStrings(3);
        loadSection(3);
        loadSoundSection(2);
        loadEntities();
        initQueue();
        loadMap(currentLevel);
        initDeck();
        resetCamera();
        resetEffects();
        initParticles();
        setSparkleArea();
        showScreen(1);
        levelEnded = false;
        stepClock = 0;
        pendingHitTime = 0;
        lastFoundTime = 0;
        coinFound = false;
        hintPaid = false;
        pendingRank = -1;
        // currentIcon starts in 0..9 and updatePendingHit later keeps it in that range.
        currentIcon = nextRandom() % 10;
        playSound(2 + (levelTable[currentLevel * 3 + 2] - 4), 128, 0);
    }

    private static void unloadLevelAssets() {
        clearDeck();
        clearQueue();
        unloadMap();
        unloadEntities();
        freeParticles();
    }

    private static void finishGame() {
        stopSound();
        levelEnded = true;
    }

    private static boolean pickObject() {
        for (int slot = 0; slot < 1; ++slot) {
            int entityId;
            // The scroll values are shifted right 10 bits before being subtracted from 400 and
            // 300. The loop only ever tries slot 0, and index 0 is then tried as a fallback.
            if ((entityId = pickHitBox(targetDeck[slot], 400 - (cameraScrollX >> 10), 300 - (cameraScrollY >> 10))) != -1) {
                startPopup(entityId, slot);
                markEntity(entityId);
                // The popup sits below the top strip, whose height is the font height but never
                // less than 8. drawGameScreen uses the same minimum.
                spawnParticles(getCrosshairX() - getViewX(), getCrosshairY() - getViewY() + (getFontHeight(0) < 8 ? 8 : getFontHeight(0)));
                pendingHitTime = playTime;
                hitSlot = slot;
                hintPaid = false;
                return true;
            }
        }

        int entityId;
        if ((entityId = pickHitBox(0, 400 - (cameraScrollX >> 10), 300 - (cameraScrollY >> 10))) != -1) {
            startPopup(entityId, -1);
            markEntity(entityId);
            spawnParticles(getCrosshairX() - getViewX(), getCrosshairY() - getViewY() + (getFontHeight(0) < 8 ? 8 : getFontHeight(0)));
            pendingHitTime = -playTime;
            return true;
        }

        return false;
    }

    private static void handleGameInput(int key) {
        // The first fire press on screen 5 costs one hint. hintPaid stops a second charge
        // until a slot hit clears it.
        if (gameState == 5) {
            if (matchesKeyCode(key, 196625)) {
                showScreen(2);
                if (!hintPaid) {
                    hintsLeft--;
                    hintPaid = true;
                }
                return;
            }
            if (handleSelectionKeys(key)) {
                return;
            }
        } else if (gameState == 2) {
            // A touch is ignored while blockTimer is positive, while another touch is pending, or
            // for 500 units of stateTime while previousState is 5.
            if (gameState == 2 && matchesKeyCode(key, 131083) && blockTimer <= 0 && pendingHitTime == 0 && gameState != 5
                    && !(previousState == 5 && stateTime < 500)) {
                if (!pickObject()) {
                    updateStreak();
                }
            }
            // Key 62 is ignored while a touch is pending. It opens screen 5 only if a hint is
            // left or one is already paid for.
            if (matchesKeyCode(key, 62)) {
                if (pendingHitTime == 0) {
                    if (hintsLeft > 0 || hintPaid) {
                        showScreen(5);
                        return;
                    }
                    showMessage(stringTable[94], null, stringTable[85]);
                }
                return;
            }
        } else {
            if (matchesKeyCode(key, 131087)) {
                movePage(1);
                return;
            }
            if (matchesKeyCode(key, 131085)) {
                movePage(3);
                return;
            }
            // When time has run out before the goal, fire restarts the round and back ends it.
            if (gameState == 3 && levelTime >= 300000 - (currentLevel / 5) * 30000 && clearedCount < (currentLevel < 5 ? 5 + currentLevel : 10)) {
                if (matchesKeyCode(key, 196625)) {
                    resetQueue();
                    clearMarks();
                    fillDeck();
                    resetCamera();
                    resetGameState();
                    showScreen(1);
                    playSound(2 + (levelTable[currentLevel * 3 + 2] - 4), 128, 0);
                    return;
                }
                if (matchesKeyCode(key, 59)) {
                    setPendingMenu(6);
                    finishGame();
                }
                return;
            }
            if (matchesKeyCode(key, 196625)) {
                if (gameState == 3) {
                    finishGame();
                    return;
                }
                if (gameState == 6) {
                    showScreen(previousState);
                    return;
                }
                if (gameState == 1 && previousState == 0 && currentLevel == 0) {
                    showScreen(1);
                    return;
                }
                showScreen(gameState + 1);
                return;
            }
        }
        if (matchesKeyCode(key, 131092)) {
            requestPause();
            stopSound();
        }
    }

    private static void updatePendingHit() {
        if (pendingHitTime == 0) {
            return;
        }
        if (pendingHitTime > 0 && playTime > pendingHitTime + 1300) {
            // With gameMode 1 the goal is 10 + currentLevel for currentLevel 0..4 and 15 from 5
            // up. Otherwise targetCount is the goal.
            int goal = gameMode == 1 ? (currentLevel < 5 ? 10 + currentLevel : 15) : targetCount;
            previousNameId = getDeckNameId(0);
            previousIcon = currentIcon;
            // pick a character different from the previous one
            while ((currentIcon = nextRandom() % 10) == previousIcon) {}
            iconChangeTime = playTime;
            // The last target before the goal completes the slot instead of drawing a new target.
            // Showing screen 3 only happens when the count reaches the goal exactly.
            if (clearedCount >= goal - 1) {
                removeFromDeck(hitSlot);
            } else {
                targetDeck[hitSlot] = dequeueRandom();
            }
            clearedCount++;
            lastFoundTime = stepClock;
            if (clearedCount == goal) {
                showScreen(3);
            }
            pendingHitTime = 0;
            return;
        }
        if (pendingHitTime < 0 && -playTime < pendingHitTime - 1300) {
            hintsLeft++;
            if (saveData[6] == 0 || !coinFound && currentLevel == 0 && gameMode == 1) {
                coinFound = true;
                saveData[6] = 1;
                saveOptions();
                showMessage(stringTable[93], null, stringTable[84]);
            }
            pendingHitTime = 0;
        }
    }

    private static boolean updateGameTick() {
        playStepAccum += frameDelta;

        // Time is consumed in fixed 30-unit steps and the remainder is carried. For example,
        // playStepAccum 75 runs two steps and leaves 15.
        while (playStepAccum >= 30) {
            if (gameState == 2) {
                updateCameraMotion(30);
                levelTime += 30;
            } else if (gameState == 5) {
                levelTime += 30;
            }

            updatePendingHit();
            updateParticles();
            playStepAccum -= 30;
            stepClock += 30;
            // The time limit drops by 30000 for each full five of currentLevel: 0..4 allow 300000,
            // 5..9 allow 270000. It applies only with gameMode 1.
            if (gameMode == 1 && (gameState == 2 || gameState == 5) && levelTime >= 300000 - (currentLevel / 5) * 30000) {
                showScreen(3);
            }
        }

        stateTime += frameDelta;
        // While levelEnded is set, no redraw is requested.
        if (levelEnded) {
            return false;
        }
        redrawNeeded = true;
        return true;
    }

    private static void drawGameScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawMap(getViewX(), getViewY() + ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4));
        // This is the same map offset as the map draw above, so the sparkles line up with the map.
        if ((saveData[6] == 0 || !coinFound && currentLevel == 0) && gameMode != 2) {
            drawSparkles(getViewX(), getViewY() + ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4));
        }
        drawParticles();
        drawHud();
        // The message box is drawn outside states 2 and 5. The hint overlay is drawn in state 5
        // and just after returning from it.
        if (gameState != 5 && !(previousState == 5 && stateTime < 500)) {
            if (gameState != 2) {
                drawMessageBox();
            }
            return;
        }
        drawItemPanel();
    }

    public MainCanvas() {
        super(false);
    }

    public MainCanvas(MainMidlet midlet) {
        super(false);
        parentMidlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }


	/**
	 * Breaks text into lines at most width pixels wide, for drawTextPage. Lines break at '\n', at
	 * a \u0014 (the start of a table row) that has text before it on the line, and otherwise at
	 * the last space that fits. After \u0015 the rest of the row is right-aligned, so the row
	 * moves to a new line when both parts do not fit side by side. \u0011 and \u0012 take the
	 * digit after them: a text colour for getPaletteColor, or a picture that getPictureSize
	 * sizes. Each pair of \u0018 marks a row that highlightRows records for highlighting.
	 *
	 * Lines are at least minLineHeight tall (layoutPagedText passes -1 for no minimum), and a picture
	 * makes its line taller. lineOffsets[i] is the y of line i from the text's top, and layoutLineCount
	 * counts the lines. layoutHeight keeps the visible height, and scrollLineCount counts the first lines a
	 * view can start at, so the view stops once the last line shows. The sixth argument is false
	 * at every call and nothing shows what true would ask for, so it is not used; toTop returns
	 * the view to the first line. Text laid out during play is kept in messageMinLineHeight, messageFont,
	 * messageText, messageWidth, messageHeight and messageToTop, because the run loop lays it out
	 * again when play resumes after menu text has replaced it.
	 */
	private static void layoutText(int minLineHeight, int font, String text, int width, int height,
			boolean centered, boolean toTop) {
		if (inPlay) {
			messageMinLineHeight = minLineHeight;
			messageFont = font;
			messageText = text;
			messageWidth = width;
			messageHeight = height;
			messageToTop = toTop;
		}
		pageText = text;
		layoutWidth = width;
		layoutHeight = height;
		int baseHeight = getFontHeight(font);
		if (baseHeight < minLineHeight) {
			baseHeight = minLineHeight;
		}
		int length = text.length();
		int lines = 0;
		int start = 0;
		lineStarts[0] = 0;
		lineOffsets[0] = 0;
		// The tables hold 100 entries, so at most 99 lines are laid out.
		while (start < length && lines < 99) {
			int x = 0;
			int lineHeight = baseHeight;
			int spaceAt = -1;
			int heightAtSpace = baseHeight;
			boolean rightAligned = false;
			int next = length;
			int i = start;
			while (i < length) {
				char c = text.charAt(i);
				if (c == '\n') {
					next = i + 1;
					break;
				}
				// A row start only breaks when something wider than nothing is already on the
				// line, so "\n\u0018\u0014" starts one row, not an empty line and a row.
				if (c == '\u0014' && x > 0) {
					next = i;
					break;
				}
				if (c == '\u0015' && !rightAligned) {
					int end = i + 1;
					while (end < length && text.charAt(end) != '\n' && text.charAt(end) != '\u0014') {
						end++;
					}
					if (x > 0 && x + measureText(font, text, i + 1, end) > width) {
						next = i;
						break;
					}
					// The right-aligned part was measured as a whole, so nothing after it
					// wraps.
					rightAligned = true;
					i++;
					continue;
				}
				int w = 0;
				int info = 0;
				int step = 1;
				if (c == '\u0011') {
					step = 2;
				} else if (c == '\u0012') {
					info = getPictureSize(text.charAt(i + 1) - '0');
					w = info >> 16;
					step = 2;
				} else if (c >= ' ') {
					w = fontFor(font).charWidth(c);
				}
				// A line that overflows goes back to its last space. A word longer than the line
				// is cut where it overflows, and the first thing on a line is always kept.
				if (!rightAligned && w > 0 && x > 0 && x + w > width) {
					if (spaceAt >= 0) {
						next = spaceAt + 1;
						lineHeight = heightAtSpace;
					} else {
						next = i;
					}
					break;
				}
				if (c == ' ') {
					spaceAt = i;
					heightAtSpace = lineHeight;
				}
				if ((info & 0xFFFF) > lineHeight) {
					lineHeight = info & 0xFFFF;
				}
				x += w;
				i += step;
			}
			lines++;
			lineStarts[lines] = (short) next;
			lineOffsets[lines] = (short) (lineOffsets[lines - 1] + lineHeight);
			start = next;
		}
		layoutLineCount = lines;

		// Each record is three shorts: the row's first line, its y from the text's top, and its
		// height plus 2, the form drawRankings reads (it scrolls a row by its height less 2).
		int rows = 0;
		int open = -1;
		for (int line = 0; line < lines; line++) {
			for (int k = lineStarts[line]; k < lineStarts[line + 1]; k++) {
				if (text.charAt(k) == '\u0018' && rows < 33) {
					if (open < 0) {
						open = line;
					} else {
						highlightRows[rows * 3] = (short) open;
						highlightRows[rows * 3 + 1] = lineOffsets[open];
						highlightRows[rows * 3 + 2] = (short) (lineOffsets[line + 1] - lineOffsets[open] + 2);
						rows++;
						open = -1;
					}
				}
			}
		}

		// The last start is the first line from which all the remaining lines fit the height.
		int last = 0;
		while (last < lines && lineOffsets[lines] - lineOffsets[last] > height) {
			last++;
		}
		scrollLineCount = last + 1;
		if (toTop) {
			scrollLine = 0;
		}
		if (scrollLine > scrollLineCount - 1) {
			scrollLine = scrollLineCount - 1;
		}
	}

	/**
	 * Returns how wide text from index from up to to draws on one line: control characters take
	 * no room, and a \u0012 picture takes the width getPictureSize gives it.
	 */
	private static int measureText(int font, String text, int from, int to) {
		int width = 0;
		int run = from;
		for (int k = from; k <= to; k++) {
			char c = k < to ? text.charAt(k) : '\n';
			if (c >= ' ') {
				continue;
			}
			width += getTextWidth(font, text.substring(run, k));
			if (c == '\u0011' || c == '\u0012') {
				if (c == '\u0012') {
					width += getPictureSize(text.charAt(k + 1) - '0') >> 16;
				}
				k++;
			}
			run = k + 1;
		}
		return width;
	}

	/**
	 * Sets up a text box at x, y, width by height and lays text out inside it, padX in from each
	 * side and padY from the top and bottom. drawMessageBox reads the box as boxX, boxY,
	 * boxW and panelHeight, and every box page is drawn with
	 * drawTextPage(boxFont, boxTextX, boxTextY, scrollLine).
	 */
	private static void layoutBox(int font, String text, int x, int y, int width, int height, int padX,
			int padY, int minLineHeight, boolean toTop) {
		boxX = x;
		boxY = y;
		boxW = width;
		panelHeight = height;
		boxTextX = x + padX;
		boxTextY = y + padY;
		boxFont = font;
		layoutText(minLineHeight, font, text, width - (padX << 1), height - (padY << 1), false, toTop);
	}

	/**
	 * Draws the laid-out text from line first down, at x, y, stopping before the first line that
	 * would reach below the visible height. Colour codes before the first line still apply, so a
	 * scrolled view keeps the colour its text had.
	 */
	private static void drawTextPage(int font, int x, int y, int first) {
		String text = pageText;
		if (first < layoutLineCount) {
			for (int k = 0; k < lineStarts[first]; k++) {
				if (text.charAt(k) == '\u0011') {
					graphics.setColor(getPaletteColor(text.charAt(k + 1) - '0'));
				}
			}
		}
		int top = lineOffsets[first];
		for (int line = first; line < layoutLineCount && lineOffsets[line + 1] - top <= layoutHeight; line++) {
			int lineY = y + lineOffsets[line] - top;
			int end = lineStarts[line + 1];
			int penX = x;
			int run = lineStarts[line];
			// Plain characters are drawn a run at a time, up to each control character.
			for (int k = run; k <= end; k++) {
				char c = k < end ? text.charAt(k) : '\n';
				if (c >= ' ') {
					continue;
				}
				if (k > run) {
					String part = text.substring(run, k);
					drawText(font, part, penX, lineY, Graphics.TOP | Graphics.LEFT);
					penX += getTextWidth(font, part);
				}
				if (c == '\u0015') {
					penX = x + layoutWidth - measureText(font, text, k + 1, end);
				} else if (c == '\u0011') {
					graphics.setColor(getPaletteColor(text.charAt(k + 1) - '0'));
					k++;
				} else if (c == '\u0012') {
					int picture = text.charAt(k + 1) - '0';
					drawRankIcon(picture, penX, lineY + getPictureOffset(picture));
					penX += getPictureSize(picture) >> 16;
					k++;
				}
				run = k + 1;
			}
		}
	}

	/**
	 * Scrolls the laid-out text by a line: 1 moves down and 3 moves up, within the first lines
	 * that scrollLineCount counts.
	 */
	private static void movePage(int dir) {
		if (dir == 1) {
			scrollLine++;
		}
		if (dir == 3) {
			scrollLine--;
		}
		if (scrollLine > scrollLineCount - 1) {
			scrollLine = scrollLineCount - 1;
		}
		if (scrollLine < 0) {
			scrollLine = 0;
		}
	}

	/**
	 * Lets the player type a name with the phone keys and returns it. It runs its own loop on the
	 * game thread, as the run loop does: keys go to handleNameEntryKey while inputMode is set, and each
	 * pass paints through paintFrame, which calls drawNameEntry to show the prompt and text. The loop
	 * ends when handleNameEntryKey clears inputMode, or when the game shuts down. An empty name comes back
	 * as stringTable[37], the name the default score rows carry. drawNameEntry draws its own
	 * soft-key labels, so keyLabel and n are not needed here.
	 */
	private static String beginTextInput(String prompt, String text, int keyLabel, int limit, int n) {
		inputPrompt = prompt;
		inputText = text;
		maxLength = limit;
		// The first digit adds a letter instead of changing the last one.
		inputKeyTime = elapsedTime - 1000;
		inputMode = true;
		// The key that opened the entry is still queued in the dispatchKeys that called here;
		// clearing the queue keeps it from being read again as the first key of the name.
		clearKeyState();
		while (inputMode && gameThread != null) {
			// Idle while the canvas is hidden.
			if (paused) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
				continue;
			}
			updateFrameTiming();
			dispatchKeys();
			instance.requestPaint();
			do {
				keyPending = false;
				try {
					Thread.yield();
				} catch (Exception ex) {
				}
			} while (!frameDone || keyPending);
		}
		inputMode = false;
		clearKeyState();
		if (inputText.length() == 0) {
			return stringTable[37];
		}
		return inputText;
	}

	/**
	 * Name entry keys. Digits work as on a phone keypad: a key adds its first letter, and the same
	 * key again within a second steps the last letter on through its list. Right accepts the
	 * letter, so the key's next press adds another one. The right soft key deletes the last
	 * letter, and the left soft key or select ends the entry.
	 */
	private static void handleNameEntryKey(int key) {
		int digit = digitFromKey(key);
		if (digit != -1) {
			String letters = (new String[] { " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
					"TUV8", "WXYZ9" })[digit];
			int length = inputText.length();
			int index = -1;
			if (length > 0 && elapsedTime - inputKeyTime < 1000) {
				index = letters.indexOf(inputText.charAt(length - 1));
			}
			if (index != -1) {
				inputText = inputText.substring(0, length - 1) + letters.charAt((index + 1) % letters.length());
				inputKeyTime = elapsedTime;
			} else if (length < maxLength) {
				inputText = inputText + letters.charAt(0);
				inputKeyTime = elapsedTime;
			} else {
				// A full name takes no letter, but the press still accepts the last one.
				inputKeyTime = elapsedTime - 1000;
			}
			return;
		}
		if (matchesKeyCode(key, 59) && inputText.length() > 0) {
			inputText = inputText.substring(0, inputText.length() - 1);
			inputKeyTime = elapsedTime - 1000;
		}
		if (matchesKeyCode(key, 131078)) {
			inputKeyTime = elapsedTime - 1000;
		}
		if (matchesKeyCode(key, 62) || matchesKeyCode(key, 196625)) {
			inputMode = false;
		}
	}

	/**
	 * The pause key: the run loop goes back to the menus (resetToMenu) with the level still
	 * loaded, so refreshMenu shows the pause menu, whose entry 11 resumes play.
	 */
	private static void requestPause() {
		pauseRequested = true;
	}

}
