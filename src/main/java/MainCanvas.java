import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static short[][] levelTiles;

	public static byte[] pixelBuffer = new byte[26496];

	public static Image[] images = new Image[521];

	public static int[] imageFlags = new int[521];

	public static int cursorRow;

	public static int scrollOffset;

	public static int currentLevel = 0;

	public static int frameIndex = 0;

	public static int level = 1;

	public static boolean[] stateFlags;

	public static int mapId;

	public static boolean hideOverlay = false;

	public static Font smallFont = Font.getFont(0, 0, 8);

	public static Font titleFont = Font.getFont(64, 1, 16);

	public static Font textFont = Font.getFont(0, 0, 8);

	public static int selectedIndex;

	public static int lastKey = -1;

	public static int pendingKey = -1;

	public static int viewX;

	public static int viewY;

	public static int viewWidth;

	public static int viewHeight;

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

	public static byte[] dataBuffer;

	// Configuration table read from resource "i".
	public static short[] itemData;

	public static int[] flagBuffer;

	public static boolean isBusy;

	public static boolean gameOver;

	public static boolean showingWaitBox;

	public static int counter;

	public static DataInputStream resourceStream;

	public static String[] stringTable = new String[400];

	// Queue of key events: key code and whether it was a press.
	public static int[] counters = new int[20];

	public static boolean[] flagTable = new boolean[188];

	public static boolean[] hasItem = new boolean[20];

	public static int keyCount = 0;

	public static boolean keyPending;

	public static Graphics graphics;

	public static boolean paintRequested = false;

	public static boolean frameDone;

	public static boolean isLoading;

	public static boolean finished;

	public static boolean drawingWaitBox;

	public static boolean busy;

	public static boolean redrawNeeded;

	public static MainMidlet currentScreen;

	public static Thread gameThread;

	public static MainCanvas instance;

	public static boolean inMenu2 = false;

	public static int lastInputMs;

	public static Object stateLock = new Object();

	public static boolean confirmPending;

	public static boolean inMenu;

	public static boolean isHelpOpen;

	public static boolean hideOverlay2;

	public static boolean canContinue;

	public static boolean isNameEntry;

	public static int menuOption;

	public static String playerName;

	public static int cursor;

	public static int cameraX;

	public static int cameraY;

	public static int cameraW;

	public static int cameraH;

	public static int pendingMenu;

	public static int fadeLevel;

	public static int enemyCount;

	public static int bulletCount;

	public static int enemyDefense;

	public static int exitRequestedValue;

	public static int cameraZ;

	public static int livesLeft;

	public static int battleTurn;

	public static int flashTimer;

	public static int messageIndex;

	public static String messageText;

	public static boolean isMessageShown;

	public static boolean inputMode;

	public static int bonusCount;

	public static int cursorPos;

	public static byte[] charOffsets;

	public static int charCycle;

	public static int[] enemyX;

	public static int maxLength;

	public static int cursorStep;

	public static int bgOffset;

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

		if (finished && !timePaused) {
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
			dataBuffer = new byte[7];
			// File "i" is laid out as 7 leading bytes, then 769 shorts, then 25 ints. A read error
			// leaves the remaining entries at zero.
			readFully(0, 7, dataBuffer);
			itemData = new short[769];
			for (int i = 0; i < 769; i++) {
				itemData[i] = resourceStream.readShort();
			}
			flagBuffer = new int[25];
			for (int i = 0; i < 25; i++) {

				flagBuffer[i] = resourceStream.readInt();
			}
			closeResourceStream();
		} catch (IOException ioe) {
		}
	}

	private static void paintFrame() {
		String str;
		if (drawingWaitBox) {
			if (showingWaitBox) {
				// Text with one to three animated dots in a framed box.
				str = stringTable[19];
				for (int i = 0; i < 1 + counter % 3; i++) {
					str = str + '.';
				}
				counter++;
				// The box is the text width with three dots plus a quarter, centred at x 64. It
				// has a black shadow 1 px left and 2 px down.
				int cw = getTextWidth(0, stringTable[19] + "...");
				cw += cw >> 2;
				int ch = smallFont.getHeight();
				int frameY = 80 - (ch >> 1) - ch;
				graphics.setColor(0);
				graphics.fillRect(64 - (cw >> 1) - 1, frameY + 2, cw, ch << 1);
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(64 - (cw >> 1), frameY, cw, ch << 1);
				graphics.setColor(0x444444);
				graphics.drawRect(64 - (cw >> 1), frameY, cw, ch << 1);
				drawText(0, str,
						64 - (getTextWidth(0, stringTable[19] + "...") >> 1),
						80, 36);
				// The box is drawn for a single frame only.
				showingWaitBox = false;
			} else {
				drawLoading();
			}
		} else if (inputMode) {
			showTitleScreen();
		} else if (!finished) {
			paintMenu();
		} else {
			drawGameScreen();
		}
	}

	private static void tickFrame(int code, int arg) {

		// code and arg are not used. The call only ticks timing and game state once initGame has
		// run.
		if (!isBusy) {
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
		if (isHelpOpen && !hideOverlay2) {
			// itemData[17] holds a stored key index. Subtracting 63 turns it back into the code
			// that keyPressed expects.
			instance.keyPressed(itemData[17] - 63);
		}
		stopSound();
		// While busy is set, the run loop only sleeps.
		busy = true;
	}

	public final synchronized void showNotify() {
		clearKeyState();
		redrawNeeded = true;
		if (isHelpOpen && !hideOverlay2) {
			instance.keyPressed(itemData[17] - 63);
		}
		busy = false;
		if (finished) {
			inMenu2 = true;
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
				long i = inputStream.skip(pos);
				pos -= i;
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

	private static void skipFully(long nlong) throws IOException {

		while (nlong > 0L) {
			long len = resourceStream.skip(nlong);
			nlong -= len;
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

	private static void vibrate(int d) {
		// Option byte 1 enables vibration.
		if (saveData[1] != 0) {
			MainMidlet.display.vibrate(d);
		}
	}

	private static void clearStrings(int page) {
		// itemData[30+page] up to itemData[31+page] is the range of string indexes that belong to
		// a page.
		for (int i = itemData[30 + page]; i < itemData[30 + (page + 1)]; i++) {
			stringTable[i] = null;
		}
	}

	private static void loadStrings(int page) {
		// Only the page's first string is checked to decide whether the page is loaded.
		if (stringTable[itemData[30 + page]] != null)
			return; // Page already loaded.

		try {
			// flagBuffer[page] is the byte offset of the page inside file "l".
			openResource("l", flagBuffer[page]);
			for (int i = itemData[30 + page]; i < itemData[30 + (page + 1)]; i++) {
				stringTable[i] = resourceStream.readUTF();
			}
			closeResourceStream();
		} catch (Exception ex) {

		}
	}

	private static String replaceToken(String src, String token, int var) {
		// Only the first "%"+var is replaced, and exactly two characters are removed, so var must
		// be one digit. "Hi %1!" with token "Bob" and var 1 gives "Hi Bob!".
		int index = src.indexOf("%" + var);
		if (index == -1)
			return src;
		String newStr = src.substring(0, index) + token
				+ src.substring(index + 2, src.length());
		return newStr;
	}

	private static void clearKeyState() {

		keyCount = 0;
		for (int i = 0; i < 188; i++) {
			flagTable[i] = false;
		}
	}

	public final synchronized void keyPressed(int keyCode) {
		lastInputMs = (int) System.currentTimeMillis();
		synchronized (stateLock) {
			stateLock.notifyAll();
		}

		int tem = 0;
		// Accepted key codes run from -63 to 124. They are stored plus 63, as indexes 0..187 into
		// flagTable.
		if (keyCode + 63 >= 188)
			tem |= 1;
		if (keyCode < -63)
			tem |= 1;
		if (tem != 0)
			return; // Key code out of range.

		keyPending = true;
		// The queue holds 20 entries. Once 19 are waiting, every queued event and every held-key
		// flag is dropped before the new one is added.
		if (keyCount >= 19) {
			clearKeyState();
		}

		keyCode += 63;
		counters[keyCount] = keyCode;
		hasItem[keyCount] = true;

		keyCount++;
	}

	/**
	 * Unlike keyPressed, this does not update lastInputMs and does not wake the idle wait.
	 */
	public final void keyReleased(int keyCode) {
		int tmp = 0;

		if (keyCode + 63 >= 188)
			tmp |= 1;
		if (keyCode < -63)
			tmp |= 1;
		if (tmp != 0)
			return; // Key code out of range.

		keyPending = true;
		if (keyCount >= 19) {
			clearKeyState();
		}
		keyCode += 63;
		counters[keyCount] = keyCode;
		hasItem[keyCount] = false;
		keyCount++;
	}

	private static void dispatchKeys() {
		for (int ii = 0; ii < keyCount; ii++) {
			int keyCode = counters[ii];

			// Presses mark the key as held and go to the handler for the current mode. Releases
			// only clear the held flag.
			if (hasItem[ii]) { // Key is down

				flagTable[keyCode] = true;
				if (inputMode) {
					handleKey2(keyCode);
				} else if (!finished) {
					handleKey(keyCode);
				} else {
					handleGameInput(keyCode);
				}
			} else if (flagTable[keyCode]) { // Key is up.
				flagTable[keyCode] = false;
			}
		}

		keyCount = 0;
	}

	/**
	 * A value such as (2 << 16) | 40 is true if the key at itemData[40] or itemData[41] is held.
	 */
	private static boolean isKeyDown(int keyCode) {
		if (keyCode < 65536)
			return flagTable[keyCode]; // Single key code.

		// Upper 16 bits: number of key codes; lower 16 bits: their index in
		// itemData.
		int count = keyCode >> 16;
		int start = keyCode & 0xFFFF;

		for (int i = 0; i < count; i++) {
			if (flagTable[itemData[start + i]])
				return true;
		}
		return false;
	}

	/**
	 * Uses the same packed form as isKeyDown. Values below 65536 are compared directly.
	 */
	private static boolean matchesKeyCode(int key1, int key2) {
		if (key2 < 65536)
			return key1 == key2; // Single key code.

		int count = key2 >> 16;
		int start = key2 & 0xFFFF;
		for (int i = 0; i < count; i++) {
			if (itemData[start + i] == key1)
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
	 * lastKey.
	 */
	public final synchronized void paint(Graphics g) {
		lastKey = -1;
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
		if (isBusy)
			return;

		startTiming();
		loadOptions();
		resetState();
		initMenus();

		loadStrings(0);
		// isBusy is set before loadSection(0), so resource opens from here on advance timing
		// through tickFrame. The earlier loads in run do not.
		isBusy = true;
		loadSection(0);
		gameOver = true;

	}

	public final void run() {
		isBusy = false;
		exitRequestedValue = -1;
		frameDone = true;
		loadResources();
		initGame();
		isLoading = false;
		finished = false;
		drawingWaitBox = false;
		redrawNeeded = false;
		inputMode = false;
		showingWaitBox = false;
		busy = false;
		refreshMenu();
		clearKeyState();
		for (;;) {
			// shutdown clears gameThread. The loop checks it after every step that can take long
			// and returns at the first check.
			if (gameThread == null)
				return;
			confirmPending = false;

			// Idle while the canvas is hidden.
			if (busy) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
				if (gameThread == null)
					return;
				continue;
			}

			if (inMenu2) {
				resetToMenu();
				inMenu2 = false;
			}

			updateFrameTiming();

			dispatchKeys();

			if (gameThread == null)
				return;

			if (inputMode) {
				redrawNeeded = true;
			} else if (finished) {
				if (!updateGameTick()) {
					if (gameThread == null)
						return;
					loadLevelAssets();

					resetFrameCounters();
					isLoading = false;
					finished = false;

					redrawNeeded = false;

					refreshMenu();
					clearKeyState();

				}
			} else if (!updateLevelState()) {

				if (gameThread == null)
					return;
				redrawNeeded = false;
				finished = true;

				if (!isLoading) {
					prepareLevel();

					resetFrameCounters();
					isLoading = true;

					enterLevel();
				} else {
					if (messageText != null) {
						layoutText(livesLeft, battleTurn, messageText,
								flashTimer, messageIndex, false, isMessageShown);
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
			if ((!finished & confirmPending)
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

	private static void updateScreen() {
		currentScreen.exit();
	}

	private static void resetToMenu() {
		stopSound();
		finished = false;
		refreshMenu();
	}

	private static void resetState() {
		isHelpOpen = true;
		pendingMenu = -1;
		canContinue = false;
		isNameEntry = false;
		cameraW = -1;
		fadeLevel = -1;
		bulletCount = -1;
		hideOverlay2 = false;
	}

	private static void setPendingOption(int optionID) {
		pendingMenu = optionID;
	}

	private static void refreshMenu() {
		if (isHelpOpen) {
			loadSection(1);
			loadStrings(1);
			loadSoundSection(0);
			saveData[0] = 0;
			showDialogText(9);
			return;
		}

		inMenu = false;
		resetMenuDepth();
		if (isLoading) {
			// fadeLevel and pendingMenu are each used once and then reset to -1.
			if (fadeLevel != -1) {
				pushMenu(fadeLevel);
				fadeLevel = -1;
			} else {
				pushMenu(2);
			}
			stopSound();
		} else {
			loadSection(2);
			loadStrings(2);
			loadSoundSection(1);
			if (!isNameEntry) {
				onFirstMenu();
				isNameEntry = true;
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
		playerName = null;
	}

	private static boolean updateLevelState() {
		if (isHelpOpen) {
			if (!canContinue && !hideOverlay2) {
				showMenu();
				canContinue = true;
			}
			redrawNeeded = true;
			return true;
		}

		if (!inMenu) {
			// Keep the cursor row inside the visible rows.
			while (cameraH > cursor) {
				cameraH--;
			}
			// Keeps cursor within rows cameraH .. cameraH+enemyCount-1. With cursor 7 and
			// enemyCount 5, cameraH 0 becomes 3.
			while (cameraH + enemyCount <= cursor) {
				cameraH++;
			}
			if (cameraY == 0 || cameraY == 5) {
				int ch = getFontHeight(0);
				if (cameraY == 5) {
					ch = getMenuLineHeight();
				}
				// This is the y of the highlighted row, and -1 hides it. For cursor 4, cameraH 3
				// and a 12 px line height it is 34+12 = 46.
				bulletCount = (cameraY == 5 ? 23 : 34)
						+ ((cursor - cameraH) * ch);
			} else {
				bulletCount = -1;
			}

			if (hideOverlay2) {
				bulletCount = -1;
			}
			redrawNeeded = true;
			return true;
		}
		return false;
	}

	private static boolean showDialogText(int family) {
		// Each family has four shorts starting at itemData[649]. Field 1 equal to 1 triggers the
		// message, and field 3 is the string index substituted for "%1".
		short currentItem = itemData[649 + (family * 4 + 1)];
		if (!hideOverlay2 && currentItem == 1) {
			hideOverlay2 = true;
			menuOption = family;
			String family1 = stringTable[itemData[649 + (family * 4 + 3)]];
			playerName = replaceToken(stringTable[4], family1, 1);
			showMessage(0, playerName, 115,
					159 - getFontHeight(0) - (cameraY == 5 ? 23 : 34), false);
			enemyDefense = 0;
			// false means the message was shown now. true means it was not due or one is already
			// up.
			return false;
		} else {
			return true;
		}
	}
}
