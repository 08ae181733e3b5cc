import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static short[][] shortTables;
	public static boolean initialized = false;
	public static int[] workValues = new int[521];
	public static int[] intTable;
	public static int counter = 0;
	public static int baseValue = 0;
	public static int mode;
	public static boolean dirty = false;
	public static Font font = Font.getFont(0, 0, 8);
	public static int selectedIndex = -1;
	public static int keyState;
	public static int elapsedMs;
	public static int charIndex;
	public static int frameDelta;
	public static boolean toggleFlag;
	public static boolean optionFlag;
	public static byte[] settings;
	public static String[] strings = new String[400];
	public static int loadStep = 0;
	public static Graphics graphics;
	public static boolean running;
	public static boolean needsRepaint = false;
	public static int tickCount;
	public static boolean keyReleased;
	public static boolean keyPressed;
	public static int[] scoreSlots = new int[5];
	public static int[] slotValues = new int[8];
	public static int pendingAction;
	public static int heldKeys;
	public static int[] enemyIds;
	public static String[] menuItems;
	public static String statusText;
	public static int totalPages;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int ballSpeed;
	public static int boxY;
	public static int boxW;
	public static int panelHeight;
	public static int cursorX;
	public static int cursorY;
	public static int ballX;
	public static int currentPage;
	public static String titleText;
	public static short[] frameOffsets;
	public static short[] frameSizes;
	public static byte[] blockMap;
	public static boolean hasNext;
	public static int pageCount;
	public static int cameraBaseX;
	public static int cameraBaseY;
	public static int selectedItem;
	public static int initialSelection;
	public static short[] frameData;
	public static int gameState;
	public static int lastChoice;
	public static int difficulty;
	public static int clearedCount;
	public static int hintTimer;
	public static int animationSpeed;
	public static int animationFrame;
	public static int bestScore;
	public static String bgmName;
	public static String hintText;
	public static String saveName;
	public static int cameraScrollX;
	public static int cameraScrollY;
	public static int layerCount;
	public static int layerIndex;
	public static int boostTimer;
	public static int comboTimer;
	public static int comboCount2;
	public static int lineCount;
	public static int popupFrame;
	public static int popupX;
	public static int popupY;
	public static int lineIndex;
	public static int currentIcon;
	public static int charDelay;
	public static int hintIndex;
	public static int previousIcon;
	public static int cursorIndex;
	public static short[] sinTable;
	public static int dragDistance;
	public static int difficulty2;

	private static void showScreen(int i) {
		int ticks;
		int bottomY;
		String string;
		// This must be saved before gameState changes, because the intro text choice below depends
		// on it.
		lastChoice = gameState;
		gameState = i;
		animationFrame = 0;
		saveName = null;
		// With an 8-pixel font, ticks = 32 and bottomY = 112 are passed as the box top and height.
		ticks = ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4 << 1) + getFontHeight(0);
		bottomY = 160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4 << 2) - getFontHeight(0) + 8;
		string = "";
		if (i == 1) {
			if (difficulty == 1) {
				if (difficulty2 == 0 && lastChoice == 0) {
					string = strings[70];
					hintText = strings[69];
				} else {
					string = strings[72];
					// The time limit is 300000 minus 30000 per finished group of five levels, so
					// difficulty2 = 7 gives 270000. The target is 5 plus difficulty2, at most 10.
					int millis = 300000 - ((difficulty2) / 5) * 30000;
					string = appendText(string, formatTime(millis), 1);
					string = appendText(string, "" + (5 + (difficulty2 < 5 ? difficulty2 : 5)), 2);
					hintText = strings[71];
					hintText = appendText(hintText, strings[27 + difficulty2 % 5], 1);
					hintText = appendText(hintText, "" + ((difficulty2 / 5) + 1), 2);
					saveName = strings[32 + getSlotWidth(difficulty2 / 5, difficulty2 % 5)];
				}
			} else {
				string = strings[73];
				// enemyIds is read only between loadScores and releaseScores.
				loadScores(difficulty2);
				hintText = strings[32 + settings[5]];
				saveName = appendText(strings[74], formatTime(-enemyIds[0]), 1);
				releaseScores();
			}
		}
		if (difficulty == 1 && i == 3) {
			stopSound();
			// The result is a failure only when the limit was reached short of the target;
			// otherwise it is rated.
			if (animationSpeed >= 300000 - (difficulty2 / 5) * 30000 && clearedCount < (difficulty2 < 5 ? 5 + (difficulty2) : 10)) {
				string = strings[79];
				hintText = strings[90];
			} else {
				string = strings[75];
				string = appendText(string, "" + clearedCount, 1);
				string = appendText(string, strings[76 + getRating(difficulty2, clearedCount) - 1], 2);
				hintText = strings[87 + getRating(difficulty2, clearedCount) - 1];
				if (difficulty2 < 24) {
					unlockBadge(6);
				}
				// blockMap keeps the best rating per level and is saved only when the rating
				// rises.
				if (blockMap[difficulty2] < getRating(difficulty2, clearedCount)) {
					blockMap[difficulty2] = (byte) getRating(difficulty2, clearedCount);
					saveSettings();
				}
				if (difficulty2 == nameLength() - 1 && nameLength() % 5 == 0 && nameLength() > 1) {
					unlockBadge(7);
					hasNext = true;
				}
				int rating = getRating(difficulty2, clearedCount);
				playSound(2 + rating - 1, 128, 1);
			}
		}
		if (difficulty == 2 && i == 3) {
			hintText = (strings[80]);
			String string2 = appendText(strings[81], formatTime(animationSpeed), 1);
			// Times go to the score table negated, and the stored value is negated back when
			// shown.
			selectedItem = getScoreRank(difficulty2, -animationSpeed);
			initialSelection = selectedItem;
			if (selectedItem > -1) {
				string = appendText(string2, strings[82], 2);
				stopSound();
			} else {
				string = appendText(string2, strings[83], 2);
				stopSound();
			}
			unlockBadge(5);
		}
		if (i == 5 || i == 2) {
			cursorIndex = 0;
		} else {
			if (i == 6) {
				string = bgmName;
			}
			layoutBox(0, string, 4, ticks, 128 - 8, bottomY, 4, 4, 12, true);
		}
	}

	/**
	 * The body text travels in bgmName, which showScreen(6) uses as the box text.
	 */
	private static void showMessage(String string, String sub, String bgm) {
		hintText = string;
		saveName = sub;
		bgmName = bgm;
		showScreen(6);
	}

	private static void drawMessageBox() {
		// A second title line appears only when saveName is set, and the box grows upward by that
		// many font heights.
		int titleLines = (saveName == null) ? 1 : 2;
		int boxX = ballSpeed;
		int boxY = MainCanvas.boxY - getFontHeight(0) * titleLines;
		int boxW = MainCanvas.boxW;
		int boxH = panelHeight + getFontHeight(0) * titleLines;
		drawFrame(8, boxX + 1, boxY, 36, 4);
		drawFrame(8, boxX + boxW, boxY, 40, 0);
		drawFrame(9, boxX + boxW + 1, boxY + boxH + 1, 24, 0);
		drawFrame(9, boxX, boxY + boxH + 1, 20, 4);
		fillGradient(boxX, boxY, boxW, getFontHeight(0) * titleLines, 14478833, 9487581, 10);
		graphics.setColor(14478833);
		graphics.fillRect(boxX + 3, boxY - 3, boxW - 6, 3);
		graphics.setColor(1069477);
		drawText(0, hintText, 64, boxY, 17);
		if (saveName != null) {
			graphics.setColor(3882563);
			drawText(0, saveName, 64, boxY + getFontHeight(0), 17);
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
		setClipRect(boxX, boxY + (titleLines) * (getFontHeight(0)), boxW + 1, boxH + 6 - getFontHeight(0) - 3);
		graphics.setColor(3882563);
		drawPageText(ballX, cursorX, cursorY, currentPage);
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
	private static int getParallaxX() {
		int parallaxX;
		if ((parallaxX = (cameraScrollX >> 10) - 136) > 200) {
			return 64 - (parallaxX - 200);
		}
		if (parallaxX < -72) {
			return 64 - (parallaxX + 200 - 128);
		}
		return 64;
	}

	/**
	 * This is the vertical counterpart of getParallaxX: half the play height (68 with an 8-pixel
	 * font) unless the view is clamped.
	 */
	private static int getParallaxY() {
		if (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 > 300) {
			int i2 = (cameraScrollY >> 10) - (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2);
			return -i2 - (160 - ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4) * 2 - 300 >> 1);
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
		layerCount = 0;
		layerIndex = 0;
		boostTimer = 0;
		comboTimer = 0;
		comboCount2 = 0;
	}

	/**
	 * Each call opens a 500 window, and the count rises only while the previous window is still
	 * open. The third call in a row within the window reaches 2 and grants the 3000 boost and 100
	 * points, and each further call inside the window grants them again.
	 */
	private static void updateStreak() {
		if (comboTimer > 0) {
			comboCount2++;
		}
		if (comboCount2 >= 2) {
			boostTimer = 3000;
			addScore(100);
		}
		comboTimer = 500;
	}

	/**
	 * Velocity (layerCount, layerIndex) and position (cameraScrollX, cameraScrollY) are both in
	 * 1/1024 pixel, so 409600 and 307200 make a 400 by 300 pixel world. i is the elapsed time and
	 * is taken off the boost and combo timers.
	 */
	private static void updateCameraMotion(int i) {
		int deltaX = 0;
		int deltaY = 0;
		if (isLocked(131078)) {
			deltaX -= 360;
		}
		if (isLocked(131076)) {
			deltaX += 360;
		}
		if (isLocked(131072)) {
			deltaY += 360;
		}
		if (isLocked(131074)) {
			deltaY -= 360;
		}
		if (isLocked(114)) {
			deltaX -= 320;
			deltaY += 320;
		}
		if (isLocked(112)) {
			deltaX += 320;
			deltaY += 320;
		}
		if (isLocked(120)) {
			deltaX -= 320;
			deltaY -= 320;
		}
		if (isLocked(118)) {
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
		layerCount += deltaX;
		layerIndex += deltaY;
		// Speeds below 4 in magnitude snap to zero, so the damping below cannot leave a slow
		// endless drift.
		if ((layerCount) * (layerCount) < 16) {
			layerCount = (0);
		}
		if ((layerIndex) * (layerIndex) < 16) {
			layerIndex = (0);
		}
		// damp the velocity when no key pushes it or a key pushes against it
		if (deltaX == 0 || (deltaX) * (layerCount) < 0) {
			// Multiplying by 700/1024 keeps about 68% per call; for example, 1000 becomes 683.
			layerCount = ((layerCount) * 700) >> 10;
		}
		if (deltaY == 0 || (deltaY) * (layerIndex) < 0) {
			layerIndex = ((layerIndex) * 700) >> 10;
		}
		layerCount = (layerCount) < -10000 ? -10000 : (layerCount) > 10000 ? 10000 : layerCount;
		layerIndex = (layerIndex) < -10000 ? -10000 : (layerIndex) > 10000 ? 10000 : layerIndex;
		// Both axes move by half the velocity, rounded toward zero. A clamped 10000 moves 5000
		// units, about 4.9 pixels.
		cameraScrollX += (((layerCount) * 400) / 800);
		cameraScrollY += (((layerIndex) * 300) / 600);
		boostTimer -= i;
		if (boostTimer < 0) {
			boostTimer = 0;
		}
		comboTimer -= i;
		// Only a negative timer ends the streak; a timer landing exactly on 0 keeps the count.
		if (comboTimer < 0) {
			comboCount2 = comboTimer = 0;
		}
		// Hitting an edge also zeroes that axis's velocity, so the next call does not push into
		// the wall again.
		if (cameraScrollX < 0) {
			cameraScrollX = 0;
			layerCount = 0;
		}
		if (cameraScrollX > 409600) {
			cameraScrollX = 409600;
			layerCount = 0;
		}
		if (cameraScrollY < 0) {
			cameraScrollY = 0;
			layerIndex = 0;
		}
		if (cameraScrollY > 307200) {
			cameraScrollY = 307200;
			layerIndex = 0;
		}
	}

	private static void drawFireButton(int i, int i2) {
		// The button is hidden during 257..511 and 769..1023 of the first 1024 of animationSpeed,
		// so it blinks twice.
		if (animationSpeed < 1024 && (animationSpeed & 511) > 256) {
			return;
		}
		if (boostTimer > 0) {
			drawFrame(144, i, i2, 3, 0);
		} else {
			if (isLocked(131083)) {
				drawFrame(143, i, i2, 3, 0);
			} else {
				drawFrame(142, i, i2, 3, 0);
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
		lineCount = 0;
		popupX = 0;
		popupY = 0;
		charDelay = -250;
		hintIndex = -1;
		previousIcon = -1;
	}

	private static void startPopup(int i, int i2) {
		if (i2 != -1) {
			int v = getDeckValue(i2);
			String t = (new StringBuffer().append(i2 + 1).append('.').append(strings[v])).toString();
		}
		lineCount = 1300;
		popupFrame = i;
		popupX = cameraBaseX + getViewX();
		popupY = cameraBaseY + getViewY() + (getFontHeight(0) < 8 ? 8 : getFontHeight(0));
		// This is the exit target of the travelling icon: the right edge, or one icon width past
		// the left edge when no index is given.
		lineIndex = 128;
		if (i2 == -1) {
			lineIndex = -getFrameWidth(i);
		}
	}

	/**
	 * The gradient fills int2 - 1 rows between one-pixel lines at the top and bottom.
	 */
	private static void drawBanner(int y, int int2) {
		fillGradient(0, y, 128, int2 - 1, 15727101, 13029606, 20);
		graphics.setColor(531802);
		graphics.fillRect(0, y, 128, 1);
		graphics.fillRect(0, y + int2 - 1, 128, 1);
	}

	private static void drawClippedText(int mode, String str, int x, int y, int anchor, int iClipX0, int iClipX1, boolean isOut, boolean isFrame) {
		int dir = 0;
		int clipW = iClipX1 - iClipX0;
		if (isOut) {
			dir = iClipX0;
		}
		setClipRect(dir, 0, isFrame ? clipW : 128, 160);
		// text wider than the clip swings back and forth
		if (getTextWidth(mode, str) > clipW) {
			int sign = -1;
			if ((anchor & 8) != 0) {
				sign = 1;
			}
			int overflow;
			// overflow is half the excess width. A left-anchored line shifts left by 0 to 2 *
			// overflow, a line with bit 8 in its anchor shifts right, and one with bit 1 swings by
			// ±overflow about x. One swing cycle takes 512 * 16 = 8192 of elapsedMs.
			int offset = overflow = getTextWidth(mode, str) + 2 - clipW >> 1;
			if ((anchor & 1) != 0) {
				offset = 0;
			}
			x += (offset + (sinTable[elapsedMs >> 4 & 511] * overflow >> 10)) * sign;
		}
		drawText(mode, str, x, y, anchor);
		setClipRect(0, 0, 128, 160);
	}

	private static void drawHud() {
		int barHeight = ((getFontHeight(0)) < 8 ? 8 : getFontHeight(0)) + 4;
		drawBanner(0, barHeight);
		drawBanner((160 - barHeight), barHeight);
		int cleared = clearedCount;
		int timeShown = difficulty == 1 ? (300000 - ((difficulty2) / 5) * 30000) - animationSpeed : animationSpeed;
		int score = bestScore;
		int spare = 0;
		getFontHeight(0);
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
		drawFrame(118, 127, barHeight + 1, 24, 0);
		setClipRect(iClipX0, iClipY1 + 1, iClipX1 - iClipX0 + 1, 160);
		drawFrame(118, 127, barHeight + 1, 24, 0);
		setClipRect(0, 0, iClipX0, 160);
		drawFrame(118, 127, barHeight + 1, 24, 0);
		setClipRect(iClipX1 + 1, 0, 128, 160);
		drawFrame(118, 127, barHeight + 1, 24, 0);
		setClipRect(0, 0, 128, 160);
		int labelX;
		if (difficulty == 2) {
			int icon = 12 + (clearedCount == pageCount ? 3 : 0);
			if (hintTimer != 0 && (dragDistance - hintTimer) < 500) {
				icon = 16;
			}
			drawFrame(icon, 2, (barHeight >> 1) - 1, 6, 0);
			labelX = 2 + getFrameWidth(icon);
		} else {
			if (hintTimer != 0 && (dragDistance - hintTimer) < 500) {
				drawFrame(16, 2, (barHeight >> 1), 6, 0);
			} else {
				drawFrame(getRatingIcon(difficulty2, clearedCount), 2, (barHeight >> 1) - 1, 6, 0);
			}
			labelX = 2 + (getFrameWidth(getRatingIcon(difficulty2, clearedCount)) + 1);
		}
		graphics.setColor(1987238);
		int target = difficulty == 1 ? (5 + (difficulty2 < 5 ? difficulty2 : 5)) : pageCount;
		drawLabel(((new StringBuffer().append(cleared).append('/').append(target)).toString()), labelX, topTextY, 20);
		int slot;
		if (difficulty == 1) {
			for (slot = 0; slot < 5; slot++) {
				int icon = -1;
				// Each of the five slots lights once cleared exceeds the target by more than the
				// slot number.
				if (cleared > (5 + (difficulty2 < 5 ? difficulty2 : 5)) + slot) {
					icon = (5 + (difficulty2 < 5 ? difficulty2 : 5)) + 1 + slot;
				}
				drawFrame(icon == -1 ? 10 : getRatingIcon(difficulty2, icon), 48 + (slot * 8), (barHeight >> 1) - 1, 3, 0);
			}
		}
		// During play, a time under 10000 is drawn only while toggleFlag is set.
		if (timeShown >= 10000 || toggleFlag || difficulty == 2 || gameState != 2) {
			drawLabel(formatTime(timeShown), 126, topTextY, 24);
		}
		int bottomIconY;
		bottomIconY = 160 - (barHeight >> 1);
		if (gameState == 3 && animationSpeed >= 300000 - (difficulty2 / 5) * 30000 && clearedCount < (difficulty2 < 5 ? 5 + (difficulty2) : 10)) {
			drawSoftKeys(2, 3);
		} else {
			if (gameState == 2) {
				drawFrame(141, 2, (bottomIconY), 6, 0);
				drawLabel((new StringBuffer().append(score).append("").toString()), 7, bottomTextY, 20);
			} else {
				drawSoftKeys(41, -1);
			}
		}
		if (gameState == 5) {
			return;
		}
		// lineCount counts down from 1300. For elapsed 0..150 the icon rises 7 pixels, 150..300 it
		// holds, 300..400 it sinks halfway back, and after 400 it travels over 900 toward
		// (lineIndex, 240) on an arc up to 80 pixels high.
		if (lineCount > 0) {
			int elapsed;
			lineCount -= frameDelta;
			int x1 = popupX;
			int y1 = popupY - 7;
			if ((elapsed = 1300 - lineCount) > 400) {
				if ((elapsed -= 400) < 0) {
					elapsed = 0;
				}
				x1 = lerp((x1 + popupX) >> 1, lineIndex, elapsed, 900);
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
			drawFrame(popupFrame, x1, y1, 20, 0);
			if (lineCount < 0) {
				lineCount = 0;
			}
		}
		if (gameState == 2) {
			drawFireButton(getParallaxX(), getParallaxY() + ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4));
		}
		int deckCount = countDeckCards();
		if (gameState == 2 && deckCount > 0) {
			int textSlide = 0;
			int iconSlide = 0;
			int sinceChange;
			// the previous entry slides out while the current one slides in
			if ((sinceChange = charIndex - charDelay) >= 0 && sinceChange < 250) {
				// textSlide falls from one font height to 0 over the 250 after a change.
				textSlide = (getFontHeight(0) - sinceChange * getFontHeight(0) / 250);
				iconSlide = (getFrameWidth(119) - sinceChange * getFrameWidth(119 + previousIcon) / 250);
				int previousText;
				if ((previousText = hintIndex) != -1) {
					drawClippedText(0, strings[previousText], 127, 159 + (getFontHeight(0) - textSlide) - (getFontHeight(0) >> 3), 40, 11, 128 - getFrameWidth(119 + previousIcon), true, false);
				}
				drawFrame(119 + previousIcon, (128 + getFrameWidth(119 + previousIcon) - iconSlide), 159, 40, 0);
			}
			int icon = 119 + currentIcon;
			int textIndex;
			if ((textIndex = getDeckValue(0)) != -1) {
				drawClippedText(0, strings[textIndex], 127 - getFrameWidth(icon), 159 + textSlide - (getFontHeight(0) >> 3), 40, 11, 128 - getFrameWidth(icon), true, false);
			}
			drawFrame(icon, 128 + (iconSlide), 159, 40, 0);
			graphics.setColor(1987238);
		}
		if (gameState == 2 || gameState == 5) {
			return;
		}
		boolean canScrollUp = false;
		if (currentPage > 0) {
			canScrollUp = true;
		}
		boolean canScrollDown = false;
		if (currentPage < totalPages - 1) {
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

	private static int getLevelOffset(int i) {
		if (i == 2) {
			return 0;
		}
		return 0;
	}

	/**
	 * Width goes in the upper 16 bits and height + 3 in the lower, which needs height + 3 below
	 * 65536.
	 */
	private static int packLevelInfo(int i) {
		if (i == 1) {
			int icon = 12 + getRating(difficulty2, clearedCount);
			return getFrameWidth(icon) << 16 | getFrameHeight(icon) + 3;
		}
		return 0;
	}

}
