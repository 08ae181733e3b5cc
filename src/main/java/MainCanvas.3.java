import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static short[][] shortTables;
	public static boolean started = false;
	public static byte[] byteBuffer = new byte[26496];
	public static int[] intBuffer = new int[521];
	public static int level;
	public static int[] values;
	public static int state = 0;
	public static int speed = 1;
	public static int keyState;
	public static Player player;
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font defaultFont = Font.getFont(0, 0, 8);
	public static int lastKey;
	public static Graphics drawTarget = null;
	public static int tickCount;
	public static int frameDelta;
	public static boolean soundOn;
	public static int frameCount;
	public static boolean dirtyFlag;
	public static int offsetX;
	public static int offsetY;
	public static int sampleCount;
	public static int avgFrameMs;
	public static int startMs;
	public static int[] actionQueue = new int[4];
	public static byte[] settings;
	public static byte[] saveData;
	public static int readOffset;
	public static String[] stringTable = new String[400];
	public static int[] counters = new int[20];
	public static boolean[] hasItem = new boolean[20];
	public static boolean hasFocus;
	public static Graphics graphics;
	public static boolean isGameStarted = false;
	public static boolean frameDone;
	public static DataInputStream dataIn;
	public static boolean isLoading;
	public static boolean finished;
	public static boolean isShopOpen;
	public static boolean busy;
	public static boolean exitRequested;
	public static boolean confirmPending;
	public static int[] menuStack = new int[5];
	public static int modeCode;
	public static int pendingMenu;
	public static int bonusTimer;
	public static int visibleRows;
	public static int timeoutMs;
	public static int sessionStep;
	public static int lastState;
	public static int nextState;
	public static int[] enemyIds;
	public static String[] itemNames;
	public static String mapName;
	public static short[] boxLayout = new short[80];
	public static short[] npcIds = new short[100];
	public static int pageNo;
	public static int boxCount;
	public static int pageTotal;
	public static int scrollX;
	public static int scrollY;
	public static int comboCount;
	public static int layoutWidth;
	public static int levelX;
	public static int heading;
	public static int alignMode;
	public static int boxY;
	public static int panelHeight;
	public static int cursorY;
	public static int ballX;
	public static int cursorX;
	public static int currentPage;
	public static String inputText;
	public static String message;
	public static short[][] dataTables;
	public static int animPhase;
	public static short[] spriteData;
	public static short[] centerY;
	public static String caption;
	public static int bgTimer;
	public static int bgOffset;
	public static int[] enemyX;
	public static int cursorStep;
	public static int[] itemPos;
	public static int jumpTimer;
	public static boolean hasNext;
	public static int[] boundsData;
	public static int menuTick;
	public static int currentMap;
	public static int mapId;
	public static int pageCount;
	public static int cameraBaseX;
	public static int cameraBaseY;
	public static String[] choiceLabels;
	public static int[] choiceResults;
	public static int selectedItem;
	public static int[] faceIndexes;
	public static int faceId;
	public static short[] entityTable;
	public static int entityCount;
	public static int[] levelStatus;
	public static int gameState;
	public static int lastChoice;
	public static int difficulty;
	public static int clearedCount;
	public static int animationSpeed;
	public static int animationFrame;
	public static int bestScore;
	public static String saveName;
	public static int menuSelection;
	public static short[] sinTable;
	public static int[] levelRects;

	// Each particle takes six ints: x, y (10-bit fixed point), dx, dy, spawn tick, lifetime.
	private static void updateParticles(int tileFraction) {
		bgTimer += frameDelta;
		bgOffset += frameDelta;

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
					enemyX[cursorStep * 6] = x;
					enemyX[cursorStep * 6 + 1] = y;
					enemyX[cursorStep * 6 + 2] = dx;
					enemyX[cursorStep * 6 + 3] = dy;
					enemyX[cursorStep * 6 + 4] = tickCount;
					enemyX[cursorStep * 6 + 5] = 125 + nextRandom() % 500;
					// The pool is a ring of 500 particles (3000 ints); when full, the oldest slot
					// is overwritten.
					cursorStep = (cursorStep + 1) % 500;
				}
			}

			// Every slot is advanced, including expired ones, so dead slots keep drifting until
			// reused.
			for (int i = 0; i < 3000; i += 6) {
				// Adds 32 to dy every step as a constant downward pull before the position moves.
				enemyX[i + 3] += 32;
				enemyX[i] += enemyX[i + 2];
				enemyX[i + 1] += enemyX[i + 3];
			}

			bgTimer -= 30;
		}
	}

	private static void renderScene(int tileFraction) {
		if ((tileFraction >> 10) + 1 < 7) {
			// Passing 1024 - tileFraction puts the spawn column at (1024 - fraction) * 128 >> 10
			// pixels, the same x as the wipe edge clipped below; for example fraction 256 spawns
			// at x 96.
			updateParticles(1024 - tileFraction);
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
			if (enemyX[i + 4] == -1) {
				continue;
			}

			int age = tickCount - enemyX[i + 4];

			if (age >= enemyX[i + 5]) {
				continue;
			}

			if (age == 0) {
				age = 1;
			}

			// Splits the lifetime into thirds, giving frames 4, 5 and 6; the clamp keeps the last
			// instant on frame 6.
			int phase = age * 3 / enemyX[i + 5];
			if (phase >= 3) {
				phase = 2;
			}

			int frame = 4 + phase;
			drawFrame(frame, enemyX[i] >> 10, enemyX[i + 1] >> 10, 3, 0);
		}

		if (tileFraction < 512) {
			// Equals 1024 - 2 * tileFraction, so it fades from 1024 at the first page to 0
			// halfway; tileFraction 256 gives 512.
			int alpha = (1024 - (tileFraction << 1)) * 1024 >> 10;
			// On the first page it stays 0 until bgOffset reaches 512, then ramps to 1024 by
			// bgOffset 1024.
			if (tileFraction == 0 && bgOffset < 512) {
				alpha = 0;
			} else if (tileFraction == 0 && bgOffset >= 512 && bgOffset < 1024) {
				alpha = (bgOffset - 512 << 1) * 1024 >> 10;
			}

			for (int i = 0; i < 150; i++) {
				int baseX = (hashInt(i + 238) >> 1) % 128 << 8;
				// Positions are 8-bit fixed point; the modulo 40960 (160 pixels) wraps the drift
				// vertically, starting 40 pixels above the screen.
				int baseY = -10240 + ((((hashInt(i + 54389) >> 1) + (bgOffset >> 5)) << 8) + sinTable[(bgOffset >> 4) + (hashInt(i + 487) >> 1) & 511] * 4) % 40960;

				// The wobble amplitude is 320 * alpha >> 8, which is 1280 at full alpha, scaled by
				// the sine value >> 10; sine indexes wrap at 512 entries.
				int x1 = baseX + (sinTable[(tickCount >> 3) + i & 511] * (320 * alpha >> 8) >> 10);
				int y1 = baseY + (sinTable[(tickCount >> 2) + i * 3 & 511] * (320 * alpha >> 8) >> 10);
				int x2 = baseX + (sinTable[(tickCount >> 2) + i * 7 + 35 & 511] * (320 * alpha >> 8) >> 10);
				int y2 = baseY - (sinTable[(tickCount >> 2) + i * 6 + 197 & 511] * (320 * alpha >> 8) >> 10);
				int x3 = baseX + (sinTable[(tickCount >> 3) + i * 31 + 124 & 511] * (320 * alpha >> 8) >> 10);
				int y3 = baseY + (sinTable[(tickCount >> 3) + i * 69 + 230 & 511] * (320 * alpha >> 8) >> 10);

				graphics.setColor((hashInt(i + 342) >> 1) % 8388607 + 8388607);
				fillTriangle(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3 >> 8, y3 >> 8);
			}
		}

		drawMenuBackground();
		confirmPending = false;
		drawSoftKeys(42, hasNext ? -1 : 6);
	}

	private static void drawMenuBackground() {
		// The panel starts at the same height used for the page sprites and sky, so they meet
		// without a gap.
		int top = 80 + 160 % getFontHeight(0);
		graphics.setColor(16777215);
		graphics.fillRect(0, top, 128, 160 - top);

		for (int y = top; y < 160; y += 7) {
			drawFrame(17, 0, y, 20, 0);
		}

		graphics.setColor(11260893);

		for (int y = boxY; y < 160; y += getFontHeight(0)) {
			graphics.fillRect(9, y, 128, 1);
		}

		graphics.setColor(1987238);
		// The page number is shown 1-based.
		drawText(0, new StringBuffer().append(stringTable[38]).append(' ').append(jumpTimer + 1).toString(), 64, boxY - getFontHeight(0), 17);

		graphics.setColor(3882563);
		drawTextPage(cursorX, cursorY, ballX, currentPage);
		graphics.setColor(16777215);

		boolean up = false;
		if (currentPage > 0) {
			up = true;
		}

		boolean down = false;
		if (currentPage < pageTotal - 1) {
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

		// Each page has two colours in itemPos, top then bottom; the weight is the fraction scaled
		// to 0..255, and the next index stops at 5.
		int topColor = blendColor(itemPos[pageIndex * 2], itemPos[nextIndex * 2], (tileFraction & 1023) >> 2);
		int bottomColor = blendColor(itemPos[pageIndex * 2 + 1], itemPos[nextIndex * 2 + 1], (tileFraction & 1023) >> 2);
		fillGradient(0, 0, 128, 80 + 160 % getFontHeight(0), topColor, bottomColor, 32);
	}

	private static void loadLevel(int level) {
		loadTable(1, 6264);
		currentMap = levelRects[level * 3];
		menuTick = levelRects[level * 3 + 1];
		mapId = levelRects[level * 3 + 2];
		loadSection(mapId);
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

	private static void unloadLevel() {
		spriteData = null;
		centerY = null;
		boundsData = null;
		unloadSection(mapId);
		dataTables[1] = null;
	}

	private static void buildHitBoxes() {
		int pointer = menuTick;
		pageCount = 0;
		int next;

		for (; (next = nextOffset(currentMap, pointer)) != -1; pointer = next) {
			int entityPointer = computeGlyphPointer(currentMap, 0, pointer, 2);
			// The entity id sits above the low three bits of field 2.
			int entityRaw = dataTables[entityPointer >> 24][entityPointer & 16777215] >> 3;
			int entity = findEntityIndexOf(entityRaw);

			if (entity == -1) {
				continue;
			}

			short x = dataTables[computeGlyphPointer(currentMap, 0, pointer, 0) >> 24][computeGlyphPointer(currentMap, 0, pointer, 0) & 16777215];
			short y = dataTables[computeGlyphPointer(currentMap, 0, pointer, 1) >> 24][computeGlyphPointer(currentMap, 0, pointer, 1) & 16777215];
			int w = getFrameWidth(entityRaw);
			int h = getFrameHeight(entityRaw);

			// Boxes are centred on the record's x and y and shifted by the map origin, so hit
			// tests must use map coordinates.
			boundsData[entity * 5] = -getGlyphOffset(currentMap) + x - w / 2;
			boundsData[entity * 5 + 1] = -getGlyphWidth(currentMap) + y - h / 2;
			boundsData[entity * 5 + 2] = -getGlyphOffset(currentMap) + x + w / 2;
			boundsData[entity * 5 + 3] = -getGlyphWidth(currentMap) + y + h / 2;
			boundsData[entity * 5 + 4] = entityRaw;

			// Only entities with a nonzero value are queued; faceIndexes must have room for all of
			// them.
			if (findEntityValue(entityRaw) != 0) {
				enqueue(findEntityValue(entityRaw));
				pageCount++;
			}
		}
	}

	private static int pickHitBox(int entityValue, int screenX, int screenY) {
		int wx = screenX - getGlyphOffset(currentMap);
		int wy = screenY - getGlyphWidth(currentMap);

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
			cameraBaseX = boundsData[entity];
			cameraBaseY = boundsData[entity + 1];
			int s = boundsData[entity + 4];
			// Consumes the box so the same entity cannot be picked twice until clearMarks rebuilds
			// the boxes.
			boundsData[entity + 4] = -1;
			return s;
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

	private static void markEntity(int entityValue) {
		int pointer = menuTick;

		while (true) {
			if ((pointer = nextOffset(currentMap, pointer)) == -1) {
				return;
			}

			int entityPointer = computeGlyphPointer(currentMap, 0, pointer, 2);
			int e = dataTables[entityPointer >> 24][entityPointer & 16777215] >> 3;

			if (e == entityValue) {
				// Bit 14 of the record marks the entity; only its first record is marked.
				dataTables[currentMap >>> 13][pointer] |= 16384;
				return;
			}
		}
	}

	private static void clearMarks() {
		int pointer = menuTick;

		while ((pointer = nextOffset(currentMap, pointer)) != -1) {
			// Clears bit 14 on every record, and the rebuild restores any boxes consumed by
			// pickHitBox.
			dataTables[currentMap >>> 13][pointer] &= 49151;
		}

		buildHitBoxes();
	}

	private static boolean hasUnmarkedEntity(int entityValue) {
		int pointer = menuTick;

		while (true) {
			if ((pointer = nextOffset(currentMap, pointer)) == -1) {
				return false;
			}

			int entityPointer = computeGlyphPointer(currentMap, 0, pointer, 2);
			int e = dataTables[entityPointer >> 24][entityPointer & 16777215] >> 3;

			// True only if some record of this entity still lacks the bit-14 mark.
			if (e == entityValue && (dataTables[currentMap >>> 13][pointer] & 16384) == 0) {
				break;
			}
		}

		return true;
	}

	private static void drawMap(int x, int y) {
		drawSprite(currentMap, 0, x, y, 1024, 0);
	}

	private static void initMenus() {
		choiceLabels = new String[5];
		choiceResults = new int[5];
		refreshRankings();
	}

	private static void refreshRankings() {
		for (int i = 0; i < 5; i++) {
			loadScores(i);
			choiceLabels[i] = itemNames[0];
			choiceResults[i] = enemyIds[0];
		}
	}

	private static int chooseEntry(int score, int slot) {
		// Rank -1 means the score does not place; only a placing score prompts for a name and is
		// saved.
		int rank = getScoreRank(score, -slot);

		if (rank != -1) {
			caption = beginTextInput(stringTable[39], caption, 41, 8, 3);
			rank = insertScore(score, caption, -slot, 0, 0, null);
			saveScores();
			saveSettings();
		}

		// Runs on every path so the menu labels reflect the stored table.
		refreshRankings();
		return rank;
	}

	private static void showTitleScreen() {
		drawPanelBackground();
		graphics.setColor(0);
		drawText(0, message, 64, 80 - getFontHeight(0), 17);
		drawText(0, new StringBuffer().append(inputText).append('_').toString(), 64, 80, 17);
		drawSoftKeys(41, 65);
	}

	private static void showRankings(int mode) {
		loadScores(mode);
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < 10; i++) {
			sb.append('\u0018');
			sb.append(new StringBuffer("\u0014").append(i + 1).append(". ").toString());
			sb.append(itemNames[i]);
			sb.append('\u0015');
			// Stored values are negated, so they are negated back before formatting.
			sb.append(formatTime(-enemyIds[i]));
			sb.append('\u0018');
			sb.append("\n");
		}

		layoutBox(0, sb.toString(), 9, (modeCode == 5 ? 23 : 34) + getFontHeight(0), 115, 159 - getFontHeight(0) - (modeCode == 5 ? 23 : 34) - getFontHeight(0), 0, 0, 8, true);
	}

	private static void drawSelection() {
		// The highlight shows only on the tab that settings[5] refers to.
		if (selectedItem != -1 && settings[5] == menuSelection) {
			// Rows scroll by their height minus 2 per page.
			int y = npcIds[selectedItem * 3 + 1] + boxY - currentPage * (npcIds[selectedItem * 3 + 2] - 2);
			int h = npcIds[selectedItem * 3 + 2];

			// Skips the highlight when it would run into the soft-key bar.
			if (y + h <= 159 - getFontHeight(0) + 2) {
				setClipRect(0, boxY, 128, panelHeight);
				graphics.setColor(14478833);
				graphics.fillRect(14, y + 1, 114, h - 3);
				setClipRect(0, 0, 128, 160);
			}
		}

		graphics.setColor(3882563);
		drawTextPage(cursorX, cursorY, ballX, currentPage);
		int tabY = (modeCode == 5 ? 23 : 34) - 19;

		// Keeps the tab box below the title line.
		if (tabY < getLineHeight() + 4) {
			tabY = getLineHeight() + 4;
		}

		graphics.setColor(11260893);
		graphics.fillRect(103, tabY, 20, 1);
		graphics.fillRect(103, tabY + 19, 20, 1);
		graphics.fillRect(103, tabY, 1, 19);
		graphics.fillRect(123, tabY, 1, 19);
		drawFrame(104 + menuSelection, 123, tabY + 19, 40, 0);

		graphics.setColor(3882563);
		drawText(0, stringTable[32 + menuSelection], 64, modeCode == 5 ? 23 : 34, 33);
		drawText(0, stringTable[58], 64, (modeCode == 5 ? 23 : 34) + getFontHeight(0), 33);

		drawTabHeader(0, 0, 128, stringTable[62], menuSelection, 5, false);
		drawSoftKeys(-1, 6);

		boolean up = false;
		if (currentPage > 0) {
			up = true;
		}

		boolean down = false;
		if (currentPage < pageTotal - 1) {
			down = true;
		}

		drawScrollArrows(up, down);
	}

	private static int getDefault() {
		return 0;
	}

	private static String getTitleString() {
		return stringTable[37];
	}

	private static int timeToMillis(int t) {
		// For example t = -2 gives 120000 - 360000 = -240000.
		return -t * 60000 - 360000;
	}

	private static void initFaceIndexes() {
		// The last entry of the entity table sets the queue capacity; the queue starts full with 0
		// to capacity - 1.
		faceId = entityTable[entityTable.length - 1];
		faceIndexes = new int[faceId];

		for (int i = 0; i < faceIndexes.length; i++) {
			faceIndexes[i] = i;
		}

		faceId = entityTable[entityTable.length - 1];
	}

	private static void resetQueue() {
		faceId = 0;
	}

	private static void enqueue(int value) {
		faceIndexes[faceId++] = value;
	}

	private static void clearQueue() {
		faceIndexes = null;
	}

	private static int dequeueAt(int index) {
		int value = faceIndexes[index];

		// Shifts later items down to keep order.
		for (int i = index; i < faceId - 1; i++) {
			faceIndexes[i] = faceIndexes[i + 1];
		}

		faceId--;
		return value;
	}

	private static int dequeueRandom() {
		// An empty queue yields -1 rather than dividing by zero.
		if (faceId == 0) {
			return -1;
		}

		int index = nextRandom() % faceId;
		return dequeueAt(index);
	}

	private static void loadEntities() {
		entityTable = loadEntityData(0, 62, 2136, (short[]) null);
		// Three shorts per entity: id, the value returned by findEntityFirst, and the match value.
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

	private static int findEntityFirst(int entityValue) {
		for (int i = 0; i < entityTable.length; i += 3) {
			if (entityTable[i + 2] == entityValue) {
				return entityTable[i + 1];
			}
		}

		return -1;
	}

	private static int findEntityMarked(int entityValue) {
		for (int i = 0; i < entityTable.length; i += 3) {
			if (entityTable[i + 2] == entityValue && hasUnmarkedEntity(entityTable[i])) {
				return entityTable[i];
			}
		}

		return -1;
	}

	private static void initDeck() {
		// The deck holds one card; -1 marks an empty slot.
		levelStatus = new int[1];
		fillDeck();
	}

	private static void clearDeck() {
		levelStatus = null;
	}

	private static void fillDeck() {
		for (int i = 0; i < 1; i++) {
			levelStatus[i] = dequeueRandom();
		}
	}

	private static void removeFromDeck(int index) {
		levelStatus[index] = -1;

		for (int i = index; i < 0; i++) {
			levelStatus[i] = levelStatus[i + 1];
		}

		// Always leaves slot 0 empty.
		levelStatus[0] = -1;
	}

	private static int getDeckValue(int index) {
		return findEntityFirst(levelStatus[index]);
	}

	private static int getDeckEntity(int index) {
		return findEntityMarked(levelStatus[index]);
	}

	private static int countDeckCards() {
		int count = 0;

		for (int i = 0; i < 1; i++) {
			if (levelStatus[i] != -1) {
				count++;
			}
		}

		return count;
	}

	private static void resetGameState() {
		gameState = 0;
		lastChoice = -1;
		difficulty = 1;
		clearedCount = 0;
		animationSpeed = 0;
		animationFrame = 0;
		bestScore = 3;
		saveName = null;
	}

}
