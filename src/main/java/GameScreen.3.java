import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] frameTables;
    public static byte[] resourceBytes = new byte[26496];
    public static int[] offsetTable = new int[521];
    public static int keyBits;
    public static int keyHeld = 0;
    public static int keyLatched = 0;
    public static int frameCount;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font menuFont = Font.getFont(0, 0, 8);
    public static int pendingScreen = -1;
    public static int pendingMenu = -1;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int loadProgress;
    public static int ticker;
    public static int elapsedTime;
    public static int frameDelta;
    public static int soundId;
    public static int musicId;
    public static int volume;
    public static int vibrationLevel;
    public static byte[] saveData;
    public static short[] itemData;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int textLength;
    public static DataInputStream resourceStream;
    public static String[] stringTable = new String[400];
    public static int[] seedTable = new int[20];
    public static int textOffset = 0;
    public static Graphics graphics;
    public static DataInputStream textStream;
    public static boolean isLoading;
    public static boolean finished;
    public static boolean paused;
    public static boolean needsRedraw;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int paintCount;
    public static boolean confirmPending;
    public static boolean hideOverlay2;
    public static int[] menuIds = new int[5];
    public static int[] menuCursors = new int[5];
    public static int[] equipSlots = new int[8];
    public static int currentMenu;
    public static int cursor;
    public static int menuDepth;
    public static int cameraY;
    public static int titleStringId;
    public static int listTop;
    public static int listSize;
    public static int frameFlag;
    public static String statusText;
    public static short[] queueX = new short[100];
    public static short[] queueY = new short[100];
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static int messageTimer;
    public static int messageLines;
    public static int messageTop;
    public static int messageScroll;
    public static int hudX;
    public static int hudY;
    public static int streak;
    public static int bestStreak;
    public static int comboTimer;
    public static int posY;
    public static int effectTimer;
    public static int effectCount;
    public static int particleCount;
    public static int particleTimer;
    public static int obstacleCount;
    public static String titleText;
    public static int unlockCount;
    public static byte[] levelData;
    public static short[][] dataTables;
    public static int menuAnimTimer;
    public static short[] pathX;
    public static short[] pathY;
    public static int menuScroll;
    public static int bonusTimer2;
    public static boolean bgHidden;
    public static byte[] blockMap;
    public static int levelIndex;
    public static int mapId;
    public static int[] enemyX;
    public static int enemyCount;
    public static int levelCount;
    public static boolean hasNext;
    public static int[] boundsData;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    public static int targetCount;
    public static String[] choiceLabels;
    public static int[] choiceResults;
    public static int choiceCount;
    public static int selectedItem;
    public static int[] levelStatus;
    public static int gameState;
    public static int lastChoice;
    public static int difficulty;
    public static int clearedCount;
    public static int hintTimer;
    public static int animationSpeed;
    public static int animationFrame;
    public static int bestScore;
    public static String messageTitle;
    public static String messageBody;
    public static int cameraScrollX;
    public static int cameraScrollY;
    public static int animTick;
    public static int charIndex;
    public static int lastHitTime;
    public static int lastBonus;
    public static int previousCharIndex;
    public static boolean hasBonus;
    public static int bonusCount2;
    public static int bonusLimit;
    public static int bonusScore;
    public static int actionTimer;
    public static int flashIndex;
    public static int menuSelection;
    public static boolean bonusActive;
    public static int currentRow;
    public static int rankPoints;
    public static int bestTime;
    public static int totalSteps;
    public static int totalBattles;
    public static short[] sinTable;
    public static int[] levelRects;
    public static int dragTimer;
    public static int dragDistance;
    public static int difficulty2;
    public static boolean hasHint;
    public static int dragDirection;
    public static int dragSlot;
    public static boolean hasUnlock;
    public static boolean isDirty2;

    private static void drawMainMenu() {
        actionTimer += frameDelta;
        updateMenuAnimation();
        int menu = menuIds[currentMenu];
        int h = getFontHeight(0);
        if (cameraY == 5) {
            h = getLineHeight();
        }

        if (menu != 6 && menu != 5) {
            // hashInt of the menu id gives each menu a fixed vertical position. The modulus is 3
            // with cameraY 5 and 14 otherwise.
            int startY = 10 + ((hashInt(314 + menu * 57) >> 1) % ((cameraY == 5 ? 23 : 34) - 20));
            drawFrame(20 - (menu & 1), 112, startY, 3, 0);
        }

        if ((cameraY == 0 || cameraY == 5 || menu == 5) && !hideOverlay2) {
            graphics.setColor(11260893);
            // The rule lines run every h pixels from the header bottom (23 with cameraY 5,
            // otherwise 34), or from posY in menu 5, down to 160.
            int lineY = menu == 5 ? (posY + getFontHeight(0)) : (cameraY == 5 ? 23 : 34);
            while (lineY < 160) {
                graphics.fillRect(9, lineY, 128, 1);
                lineY += h;
            }
            if (menu != 5) {
                graphics.setColor(14478833);
                graphics.fillRect(14, frameFlag + 1, 114, h - 1);
            }
        }
        if (menu == 6) {
            getFontHeight(0);
            drawWrappedText(0, 0, 128, stringTable[38], currentRow, 5, false);
        }

        if (menu == 0 && !bgHidden && !hideOverlay2) {
            drawSprite(16384, 0, 0, 160, 1024, 0);
            drawSprite(16385, 0, 128, 160, 1024, 0);
        }

        if (menu != 0 && !hideOverlay2 && cameraY != 2 && cameraY != 5) {
            graphics.setColor(0);
            drawText(0, stringTable[titleStringId], 64, ((cameraY == 5 ? 23 : 34) + smallFont.getHeight()) >> 1, 33);
        }
    }

    private static void drawSelectionLabel() {
        if (menuIds[currentMenu] == 1) {
            return;
        }
        if (cameraY != 0 && cameraY != 5 || hideOverlay2) {
            return;
        }
        boolean flag = false;
        if (cameraY == 5) {
            // This uses the same lock rule as drawSlot, so the label agrees with the slot drawing.
            int col = indexOfValue(menuIds[currentMenu], equipSlots[cursor]);
            flag = blockMap[currentRow * 5 + col] == 0;
            if (flag && currentRow * 5 + col == nameLength()) {
                flag = false;
            }
            if (equipSlots[cursor] >= 22 && equipSlots[cursor] <= 26) {
                flag = false;
                if (nameLength() / 5 < (equipSlots[cursor] - 22 + 1)) {
                    flag = true;
                }
            }
        }
        // itemData entries are 4 shorts starting at 649, and the fourth short is the string index.
        String label = stringTable[itemData[649 + ((equipSlots[cursor] * 4) + 3)]];
        if (flag && equipSlots[cursor] >= 22 && equipSlots[cursor] <= 26) {
            label = stringTable[66];
        }
        int w = getTextWidth(0, label);
        int cursorX = 64 + (w >> 1);
        if (equipSlots[cursor] >= 22 && equipSlots[cursor] <= 26) {
            cursorX = 15 + w;
        }
        cursorX += 4;
        if (cameraY == 5) {
            drawFrame(
                    21,
                    cursorX,
                    frameFlag + (getLineHeight() >> 1) + ((sinTable[(ticker >> 2) & 511] * (getLineHeight() >> 2)) >> 10),
                    36,
                    0);
        } else {
            drawFrame(
                    21,
                    cursorX,
                    frameFlag + (getFontHeight(0) >> 1) + ((sinTable[(ticker >> 2) & 511] * (getFontHeight(0) >> 2)) >> 10),
                    36,
                    0);
        }
    }

    /**
     * This turns milliseconds into m:ss. For example, 125000 gives "2:05".
     */
    private static String formatTime(int i) {
        int s = i / 1000;
        int m = (s / 60);
        s %= 60;
        return m + ":" + ((s < 10) ? "0" : "") + s;
    }

    private static void updateOptionsMenu(int mode) {
        switch (mode) {
            case 5:
                menuSelection = saveData[5];
                showRankings(menuSelection);
                return;

            case 7:
                loadLevel(nameLength() / 5);
                break;
        }
    }

    private static void drawOptionsMenu(int mode) {
        switch (mode) {
            case 5:
                graphics.setColor(3882563);
                drawSelection();
                return;

            case 7:
                if (hasNext) {
                    int fade;
                    // The shift binds after the subtraction, so the value is (mapId - 1000) / 4,
                    // clamped to 0..1024. For example, mapId 2000 gives 250, and with currentRow 4
                    // the scene gets 1024 - 250 = 774.
                    if ((fade = mapId - 1000 >> 2) < 0) {
                        fade = 0;
                    }

                    if (fade > 1024) {
                        fade = 1024;
                    }

                    if ((fade = 1024 * (5 - currentRow) - fade) < 0) {
                        fade = 0;
                    }

                    renderScene(fade);
                    confirmPending = false;
                    return;
                }

                renderScene(1024 * (5 - (nameLength() / 5)));
                break;
        }
    }

    private static void handleKeyInput(int key, int mode) {
        boolean upKey = false;
        boolean downKey = false;
        boolean leftKey = false;
        boolean rightKey = false;
        boolean backKey = false;
        boolean fireKey = false;

        if (isKeyPressed(key, 131072)) {
            upKey = true;
        }

        if (isKeyPressed(key, 131074)) {
            downKey = true;
        }

        if (isKeyPressed(key, 131076)) {
            leftKey = true;
        }

        if (isKeyPressed(key, 131078)) {
            rightKey = true;
        }

        if (isKeyPressed(key, 59)) {
            backKey = true;
        }

        if (isKeyPressed(key, 196625)) {
            fireKey = true;
        }

        switch (mode) {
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
                    // In mode 5, back also clears saveData[5] and saves. The break then reaches
                    // the shared back handling, which sets cursor to 2.
                    if (backKey) {
                        saveData[5] = 0;
                        saveGame();
                    }
                    break;
                }
                if (upKey) {
                    moveTab(4);
                }
                if (downKey) {
                    moveTab(2);
                }
                break;

            case 7:
                if (upKey) {
                    movePage(3);
                }

                if (downKey) {
                    movePage(1);
                }

                // Back is ignored while hasNext is set. Mode 7 always returns before the shared
                // back handling below.
                if (backKey && !hasNext) {
                    changeMenu(13, 1);
                    hasNext = false;
                }

                if (fireKey) {
                    // The first confirm for a stage marks its flag, saves, and returns with
                    // hasNext still set, so the next press continues on.
                    if (hasNext && saveData[7 + (nameLength() / 5) - 1] == 0) {
                        saveData[7 + (nameLength() / 5) - 1] = 1;
                        saveGame();
                        showNotice(formatMessage(stringTable[67], stringTable[32 + (nameLength() / 5) - 1], 1));
                        return;
                    }

                    if (hasNext && difficulty2 == 24) {
                        showEnding();
                    } else {
                        openMenu(6);
                    }

                    hasNext = false;
                }
                return;

            default:
                break;
        }

        if (backKey) {
            changeMenu(13, 1);
            if (mode == 5) {
                cursor = 2;
            }
        }
    }

    private static int getSlotWidth(int level, int idx) {
        // levelRects holds 3 ints per entry and 5 entries per level. For example, level 1 slot 2
        // reads index 23.
        return levelRects[level * 3 * 5 + idx * 3 + 2] - 4;
    }

    private static void drawSlot(int y, int mode) {
        int param = indexOfValue(menuIds[currentMenu], mode);
        int h = getLineHeight();
        graphics.setColor(16777215);
        graphics.fillRect(103, y + (h >> 1) - 9, 19, 19);
        graphics.setColor(11260893);
        graphics.fillRect(103, y + (h >> 1) - 9, 19, 1);
        graphics.fillRect(103, y + (h >> 1) + 9, 19, 1);
        graphics.fillRect(103, y + (h >> 1) - 9, 1, 19);
        graphics.fillRect(121, y + (h >> 1) - 9, 1, 19);
        drawFrame(114, 103, y + (h >> 1) + 9 + 1, 36, 0);
        drawFrame(114, 103, y + (h >> 1) - 9, 20, 1);
        drawFrame(114, 122, y + (h >> 1) - 9, 24, 2);
        drawFrame(114, 122, y + (h >> 1) + 9 + 1, 40, 3);
        // blockMap holds 5 cells per row. A zero cell is locked, except the cell whose index
        // equals nameLength().
        boolean locked = blockMap[currentRow * 5 + param] == 0;
        if (locked && currentRow * 5 + param == nameLength()) {
            locked = false;
        }
        // Slots 22..26 unlock one per full 5 of nameLength(). For example, nameLength() 10 unlocks
        // 22 and 23 only.
        if (mode >= 22 && mode <= 26) {
            locked = false;
            if (nameLength() / 5 < (mode - 22 + 1)) {
                locked = true;
            }
        }
        int cursorX = 104 + getSlotWidth(currentRow, param) + (locked ? 5 : 0);
        if (mode >= 22 && mode <= 26) {
            cursorX = 104 + (mode - 22) + (locked ? 5 : 0);
        }
        // The clip keeps the frame inside the box's right edge at 121. It is then reset to the
        // full 128x160 screen.
        setClip(0, 0, 121, y + 9 + (h >> 1));
        drawFrame(cursorX, 112, y + (h >> 1), 3, 0);
        setClip(0, 0, 128, 160);
        graphics.setColor(locked ? 10398658 : 3882563);
        if (cursor == param && !locked) {
            graphics.setColor(3882563);
        }
        if (mode >= 22 && mode <= 26) {
            if (!locked) {
                drawText(0, stringTable[itemData[649 + ((mode * 4) + 3)]], 15, y, 20);
                graphics.setColor(!isLoading && (finished || !isLoading) && menuIds[currentMenu] == 0 ? 16777215 : 4026303);
                // The stored result is negated before formatTime, which expects non-negative
                // milliseconds.
                drawText(0, new StringBuffer().append(choiceLabels[mode - 22]).append(' ').append(formatTime(-choiceResults[mode - 22])).toString(), 15, y + smallFont.getHeight(), 20);
            } else {
                drawText(0, stringTable[66], 15, y + (getFontHeight(0) >> 1), 20);
            }
            return;
        }
        drawText(0, stringTable[itemData[649 + ((mode * 4) + 3)]], 64, y, 17);
        int frameIdx = locked ? 11 : 12 + blockMap[currentRow * 5 + param];
        // The flash shows only for the cell at saveData[3] and saveData[4]. It is on for the first
        // 256 of every 512 units while actionTimer is below 1536, which gives three blinks.
        if (flashIndex != -1 && actionTimer < 1536 && (actionTimer & 0x1ff) < 256 && saveData[3] == currentRow && param == saveData[4]) {
            frameIdx = 12 + flashIndex;
        }
        drawFrame(frameIdx, 64, y + getFontHeight(0), 17, 0);
    }

    /**
     * In menu 6 the line height is the font height plus 10. Otherwise it is the font height plus
     * the larger of the font height and 10, so font height 8 gives 18.
     */
    private static int getLineHeight() {
        if (menuIds[currentMenu] == 6) {
            return getFontHeight(0) + 9 + 1;
        }
        int h = getFontHeight(0);
        if (10 > h) {
            h = 10;
        }
        return getFontHeight(0) + h;
    }

    private static boolean handleSlotNavigation(int key) {
        if (menuIds[currentMenu] == 6) {
            if (isKeyPressed(key, 131076)) {
                // The row is clamped to 0..4. Returning true means the key was used.
                --currentRow;
                if (currentRow < 0) {
                    currentRow = 0;
                }

                updateUnlocks();
                return true;
            }

            if (isKeyPressed(key, 131078)) {
                ++currentRow;
                if (currentRow >= 5) {
                    currentRow = 4;
                }

                updateUnlocks();
                return true;
            }
        }

        return false;
    }

    private static void updateCameraBounds() {
        int entity;
        // If no entity is found, the previous bounds are left untouched.
        if ((entity = findEntityIndex(0, 0)) == -1) {
            return;
        }

        totalSteps = boundsData[entity * 5 + 2] - boundsData[entity * 5];
        totalBattles = boundsData[entity * 5 + 3] - boundsData[entity * 5 + 1];
        rankPoints = boundsData[entity * 5];
        bestTime = boundsData[entity * 5 + 1];
        // This grows the entity box by half its size around its centre. The four fields then hold
        // origin x, origin y, width and height. For example, x from 100 to 140 gives width 40,
        // origin 90 and width 60, covering 90..150.
        rankPoints -= totalSteps >> 2;
        bestTime -= totalBattles >> 2;
        totalSteps += totalSteps >> 1;
        totalBattles += totalBattles >> 1;
    }

    private static void drawSparkles(int x, int y) {
        int count;
        // The shift applies to the sum. A sum of 40 gives 5 sparkles, and there are never fewer
        // than 3.
        if ((count = totalSteps + totalBattles >> 3) < 3) {
            count = 3;
        }

        int width = totalSteps;
        int height = totalBattles;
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
            int seed = n + ticker / 128;
            int sparkX = x + hashInt(seed + 2349) % width;
            int sparkY = y + hashInt(seed + 5384) % height;
            int phase = (ticker + seed * 128) % (128 * count);
            // pulse size goes 2..0..2 over the sparkle's cycle
            int size = phase * 6 / (128 * count) - 2;
            if (size < 0) {
                size = -size;
            }

            if (size > 2) {
                size = 2;
            }
            drawFrame(4 + size, rankPoints + sparkX, bestTime + sparkY, 3, 0);
        }
    }

    private static void resetGameState2() {
        sinTable = buildSineTable(10, true);
        choiceCount = -1;
        selectedItem = -1;
        hasHint = false;
        dragDistance = 0;
        dragTimer = 0;
        difficulty2 = 0;
        bonusTimer2 = 0;
        bonusCount2 = 0;
        bonusLimit = 0;
        bonusScore = 0;
        initObstacles();
        enemyX = null;
        blockMap = null;
        actionTimer = 0;
        bonusActive = false;
        bgHidden = false;
        hasNext = false;
    }

    private static void startLevel2() {
        // The old level is unloaded before the new sections are loaded.
        unloadLevel();
        dataTables[2] = null;
        initSlot(3);
        loadSection(3);
        loadSoundSection(2);
        loadEntities();
        resetLevel();
        loadLevel2(difficulty2);
        initDeck();
        resetCamera();
        resetEffects();
        initParticles();
        updateCameraBounds();
        showScreen(1);
        isDirty2 = false;
        dragDistance = 0;
        dragDirection = 0;
        hintTimer = 0;
        hasUnlock = false;
        hasBonus = false;
        choiceCount = -1;
        // charIndex starts in 0..9 and updateDragState later keeps it in that range.
        charIndex = nextRandom() % 10;
        playSound(2 + (levelRects[difficulty2 * 3 + 2] - 4), 128, 0);
    }

    private static void loadLevelAssets() {
        clearDeck();
        clearQueue();
        unloadLevel2();
        unloadEntities();
        freeParticles();
    }

    private static void finishGame() {
        refreshView();
        isDirty2 = true;
    }

    private static boolean handleTouch() {
        for (int slot = 0; slot < 1; ++slot) {
            int idx;
            // The scroll values are shifted right 10 bits before being subtracted from 400 and
            // 300. The loop only ever tries slot 0, and index 0 is then tried as a fallback.
            if ((idx = pickHitBox(levelStatus[slot], 400 - (cameraScrollX >> 10), 300 - (cameraScrollY >> 10))) != -1) {
                selectHit(idx, slot);
                activateHit(idx);
                // The popup sits below the top strip, whose height is the font height but never
                // less than 8. drawGameScreen uses the same minimum.
                showPopup(getTargetX() - getViewX(), getParallaxY() - getViewY() + (getFontHeight(0) < 8 ? 8 : getFontHeight(0)));
                dragDirection = elapsedTime;
                dragSlot = slot;
                hasBonus = false;
                return true;
            }
        }

        int idx;
        if ((idx = pickHitBox(0, 400 - (cameraScrollX >> 10), 300 - (cameraScrollY >> 10))) != -1) {
            selectHit(idx, -1);
            activateHit(idx);
            showPopup(getTargetX() - getViewX(), getParallaxY() - getViewY() + (getFontHeight(0) < 8 ? 8 : getFontHeight(0)));
            dragDirection = -elapsedTime;
            return true;
        }

        return false;
    }

    private static void handleGameInput(int key) {
        // The first fire press on screen 5 costs one bestScore. hasBonus stops a second charge
        // until a slot hit clears it.
        if (gameState == 5) {
            if (isKeyPressed(key, 196625)) {
                showScreen(2);
                if (!hasBonus) {
                    bestScore--;
                    hasBonus = true;
                }
                return;
            }
            if (handleHintInput(key)) {
                return;
            }
        } else if (gameState == 2) {
            // A touch is ignored while animTick is positive, while another touch is pending, or
            // for 500 units of animationFrame while lastChoice is 5.
            if (gameState == 2 && isKeyPressed(key, 131083) && animTick <= 0 && dragDirection == 0 && gameState != 5
                    && !(lastChoice == 5 && animationFrame < 500)) {
                if (!handleTouch()) {
                    updateStreak();
                }
            }
            // Key 62 is ignored while a touch is pending. It opens screen 5 only if a bestScore is
            // available or one is already spent.
            if (isKeyPressed(key, 62)) {
                if (dragDirection == 0) {
                    if (bestScore > 0 || hasBonus) {
                        showScreen(5);
                        return;
                    }
                    showMessage(stringTable[94], null, stringTable[85]);
                }
                return;
            }
        } else {
            if (isKeyPressed(key, 131087)) {
                movePage(1);
                return;
            }
            if (isKeyPressed(key, 131085)) {
                movePage(3);
                return;
            }
            // When time has run out before the goal, fire restarts the round and back ends it.
            if (gameState == 3 && animationSpeed >= 300000 - (difficulty2 / 5) * 30000 && clearedCount < (difficulty2 < 5 ? 5 + difficulty2 : 10)) {
                if (isKeyPressed(key, 196625)) {
                    resetQueue();
                    clearMarks();
                    fillDeck();
                    resetCamera();
                    resetGameState();
                    showScreen(1);
                    playSound(2 + (levelRects[difficulty2 * 3 + 2] - 4), 128, 0);
                    return;
                }
                if (isKeyPressed(key, 59)) {
                    enterState(6);
                    finishGame();
                }
                return;
            }
            if (isKeyPressed(key, 196625)) {
                if (gameState == 3) {
                    finishGame();
                    return;
                }
                if (gameState == 6) {
                    showScreen(lastChoice);
                    return;
                }
                if (gameState == 1 && lastChoice == 0 && difficulty2 == 0) {
                    showScreen(1);
                    return;
                }
                showScreen(gameState + 1);
                return;
            }
        }
        if (isKeyPressed(key, 131092)) {
            clearScreen();
            refreshView();
        }
    }

    private static void updateDragState() {
        if (dragDirection == 0) {
            return;
        }
        if (dragDirection > 0 && elapsedTime > dragDirection + 1300) {
            // With difficulty 1 the goal is 10 + difficulty2 for difficulty2 0..4 and 15 from 5
            // up. Otherwise targetCount is the goal.
            int target = difficulty == 1 ? (difficulty2 < 5 ? 10 + difficulty2 : 15) : targetCount;
            lastBonus = computeBonus(0);
            previousCharIndex = charIndex;
            // pick a character different from the previous one
            while ((charIndex = nextRandom() % 10) == previousCharIndex) {}
            lastHitTime = elapsedTime;
            // The last target before the goal completes the slot instead of drawing a new target.
            // Showing screen 3 only happens when the count reaches the goal exactly.
            if (clearedCount >= target - 1) {
                completeSlot(dragSlot);
            } else {
                levelStatus[dragSlot] = pickNextTarget();
            }
            clearedCount++;
            hintTimer = dragDistance;
            if (clearedCount == target) {
                showScreen(3);
            }
            dragDirection = 0;
            return;
        }
        if (dragDirection < 0 && -elapsedTime < dragDirection - 1300) {
            bestScore++;
            if (saveData[6] == 0 || !hasUnlock && difficulty2 == 0 && difficulty == 1) {
                hasUnlock = true;
                saveData[6] = 1;
                saveGame();
                showMessage(stringTable[93], null, stringTable[84]);
            }
            dragDirection = 0;
        }
    }

    private static boolean updateGameTick() {
        dragTimer += frameDelta;

        // Time is consumed in fixed 30-unit steps and the remainder is carried. For example,
        // dragTimer 75 runs two steps and leaves 15.
        while (dragTimer >= 30) {
            if (gameState == 2) {
                updateCameraMotion(30);
                animationSpeed += 30;
            } else if (gameState == 5) {
                animationSpeed += 30;
            }

            updateDragState();
            updateParticles();
            dragTimer -= 30;
            dragDistance += 30;
            // The time limit drops by 30000 for each full five of difficulty2: 0..4 allow 300000,
            // 5..9 allow 270000. It applies only with difficulty 1.
            if (difficulty == 1 && (gameState == 2 || gameState == 5) && animationSpeed >= 300000 - (difficulty2 / 5) * 30000) {
                showScreen(3);
            }
        }

        animationFrame += frameDelta;
        // While isDirty2 is set, no redraw is requested.
        if (isDirty2) {
            return false;
        }
        needsRedraw = true;
        return true;
    }

    private static void drawGameScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawMap(getViewX(), getViewY() + ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4));
        // This is the same map offset as the map draw above, so the sparkles line up with the map.
        if ((saveData[6] == 0 || !hasUnlock && difficulty2 == 0) && difficulty != 2) {
            drawSparkles(getViewX(), getViewY() + ((getFontHeight(0) < 8 ? 8 : getFontHeight(0)) + 4));
        }
        drawParticles();
        drawHud();
        // The message box is drawn outside states 2 and 5. The hint overlay is drawn in state 5
        // and just after returning from it.
        if (gameState != 5 && !(lastChoice == 5 && animationFrame < 500)) {
            if (gameState != 2) {
                drawMessageBox();
            }
            return;
        }
        drawHintOverlay();
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MainMidlet midlet) {
        super(false);
        currentScreen = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
