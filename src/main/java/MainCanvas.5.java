import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static short[][] spriteFrames;
    public static int[] dataTable = new int[521];
    public static int currentMode;
    public static int[] tempValues;
    public static int stateTimer = 0;
    public static int menuState = 0;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont = Font.getFont(0, 0, 8);
    public static int textStyle;
    public static int pendingKey = -1;
    public static int lastKey = -1;
    public static Graphics screenGraphics = null;
    public static int timeMs;
    public static int deltaTime;
    public static int viewWidth;
    public static int[] softKeys = new int[4];
    public static byte[] settings;
    public static short[] menuData;
    public static String[] strings = new String[400];
    public static Graphics g;
    public static boolean silentMode;
    public static boolean gamePaused;
    public static boolean gameOver;
    public static MainCanvas instance;
    public static boolean screenChanged;
    public static boolean iconHidden;
    public static int menuCursor;
    public static int[] panelTypes = new int[5];
    public static int panelIndex;
    public static int selectedSlot;
    public static int headerStyle;
    public static int menuLevel;
    public static int menuCount;
    public static int menuOffset;
    public static int[] layoutData;
    public static int scrollPos;
    public static int timerStart;
    public static int timerEnd;
    public static int pointerX;
    public static int pointerY;
    public static int dragX;
    public static int dragY;
    public static int scrollSpeed;
    public static int scrollTarget;
    public static String titleText;
    public static int levelScore;
    public static int bestScore;
    public static int moveCount;
    public static int timeLimit;
    public static int bonusPoints;
    public static int[] scoreSlots = new int[12];
    public static int animStep;
    public static short[] pathX;
    public static short[] pathY;
    public static int loadingTicks;
    public static boolean loading;
    public static byte[] levelResults;
    public static String menuTitle;
    public static int[] spriteRects;
    public static int bonusLevel;
    public static int pendingResult;
    public static int rank;
    public static int[] itemSlots;
    public static int panelAnimState;
    public static int panelAnimNext;
    public static int gameType;
    public static int scoreLevel;
    public static int score;
    public static int panelAnimTime;
    public static String statusText;
    public static String infoText;
    public static int selectedItem;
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
    public static int menuScroll;
    public static int selectedResult;
    public static int resultParam;
    public static boolean musicPlaying;
    public static int levelPage;
    public static short[] sineTable;
    public static int[] levelConfig;
    public static int levelIndex;
    public static boolean menuReady;

    private static void drawRankIcon(int type, int x, int y) {
        if (type == 1) {
            drawSprite(12 + rankTier(levelIndex, scoreLevel), x, y + 3, 20, 0);
        }
    }

    /**
     * selectedItem is kept within 0..itemCount()-1, but with no items it ends at -1 because the
     * upper clamp runs last. The result reports a matched key even if clamping undid the move.
     */
    private static boolean handleSelectionKeys(int keyCode) {
        boolean changed = false;
        if (isKey(keyCode, 131078)) {
            selectedItem++;
            changed = true;
        }
        if (isKey(keyCode, 131076)) {
            selectedItem--;
            changed = true;
        }
        if (selectedItem < 0) {
            selectedItem = 0;
        }
        if (selectedItem > itemCount() - 1) {
            selectedItem = itemCount() - 1;
        }
        return changed;
    }

    private static void drawItemPanel() {
        int[] nameIds = new int[itemCount()];
        int[] spriteIds = new int[itemCount()];
        int[] mapCells = new int[itemCount()];
        for (int item = 0; item < itemCount(); item++) {
            // Empty slots (-1) leave the name, sprite and cell at 0.
            if (itemSlots[item] != -1) {
                nameIds[item] = itemNameId(item);
                spriteIds[item] = itemSpriteId(item);
                int rect = spriteRectIndex(spriteIds[item]) * 5;
                int centerX = (spriteRects[rect] + spriteRects[rect + 2] >> 1) + 200;
                int centerY = (spriteRects[rect + 1] + spriteRects[rect + 3] >> 1) + 150;
                // Rectangles are five ints each, and the offsets map centres into 0..400 by
                // 0..300. Centre (0,0) becomes (200,150), which is column 1, row 1, cell 4.
                int column = 3 * centerX / 400;
                // cell of a 3x3 grid over the map
                mapCells[item] = 3 * centerY / 300 * 3 + column;
            }
        }
        int time;
        // Easing is quadratic over 500 units and is mirrored when panelAnimState is 5. At 250 it
        // gives 125 when opening and 375 when closing.
        int eased = (time = panelAnimState == 5 ? 500 - panelAnimTime : panelAnimTime) * time / 500;
        if (panelAnimState == 5) {
            eased = 500 - eased;
        }
        int top = eased * (160 - (fontHeight(0) < 8 ? 8 : fontHeight(0))) / 500;
        if (panelAnimState == 5) {
            top = 160 - top;
            if (panelAnimTime >= 500) {
                top = fontHeight(0) < 8 ? 8 : fontHeight(0);
            }
        } else if (panelAnimNext == 5) {
            top = (fontHeight(0) < 8 ? 8 : fontHeight(0)) + top;
        }
        drawItemCard(2, top, 124, 160 - (fontHeight(0) < 8 ? 8 : fontHeight(0)) * 2, "", nameIds, spriteIds, mapCells,
                selectedItem, itemCount(), false);
    }

    private static int tabHeight() {
        int height;
        if ((height = fontHeight(0)) < 7) {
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
            if ((width = textWidth(0, new StringBuffer().append(digit).toString())) > widest) {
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
        g.setColor(1987238);
        if (rounded) {
            drawSprite(2, x, y, 20, 4);
            drawSprite(2, x + width, y, 24, 0);
        } else {
            g.fillRect(x, y, 2, 1);
            g.fillRect(x + width - 2, y, 2, 1);
        }
        g.fillRect(x + 19, y, width - 19, 1);
        g.fillRect(x, y, 19, 1);
        g.fillRect(x, y, edgeW, edgeH);
        g.fillRect(128 - edgeW, y, edgeW, edgeH);
        g.fillRect(x + 19, y + 1, width - 19, tabH - 1);
        // blinking arrows toward neighbouring tabs
        if ((timeMs / 500 & 1) == 0) {
            if (current > 0) {
                drawSprite(18, x + (edgeW >> 1), y + (edgeH >> 1), 3, 4);
            }
            if (current < count - 1) {
                drawSprite(18, x + width - (edgeW >> 1), y + (edgeH >> 1), 3, 0);
            }
        }
        // Tabs after the current one are packed against the right edge, each tabW wide.
        for (int tab = current + 1; tab < count; tab++) {
            int tabX = x + width - edgeW - (count - tab) * tabW;
            g.setColor(1587307);
            g.fillRect(tabX + tabW, y + 1, 1, tabH - 1);
            drawSprite(2, tabX + tabW, y, 24, 0);
            g.setColor(16777215);
            drawString(0, new StringBuffer().append(tab + 1).toString(), tabX + (tabW >> 1), y + (tabH - fontHeight(0) >> 1), 17);
        }
        g.setColor(16777215);
        // This equals x + width - edgeW - (count-current)*tabW, which is just left of the later
        // tabs.
        int activeX = x + tabW + (width - edgeW - tabW - (count - current) * tabW);
        g.fillRect(19, y + 1, activeX - 19, tabH);
        g.fillRect(activeX, y + 1, tabW - 1, 1);
        g.fillRect(activeX, y + 2, tabW, tabH - 2);
        drawSprite(3, activeX + tabW, y, 24, 0);
        g.setColor(1987238);
        drawString(0, new StringBuffer().append(label).append(' ').append(current + 1).toString(), activeX + tabW, y + (tabH - fontHeight(0) >> 1),
                24);
    }

    /**
     * selected must be a valid index into all three arrays. label and count are used only when
     * withTabs is true.
     */
    private static void drawItemCard(int x, int y, int width, int height, String label, int[] nameIds, int[] spriteIds, int[] mapCells, int selected, int count,
            boolean withTabs) {
        int headerH;
        if ((headerH = fontHeight(0)) < 7) {
            headerH = 7;
        }
        textWidth(0, "6");
        int titleOffset = 0;
        if (withTabs) {
            drawTabs(x, y, width, label, selected, count, true);
        } else {
            y -= fontHeight(0) >> 1;
            titleOffset = fontHeight(0);
        }
        drawSprite(9, x, y + height, 36, 4);
        drawSprite(9, x + width, y + height, 40, 0);
        g.setColor(1987238);
        g.drawRect(x, y + headerH, width - 1, height - headerH - 3);
        g.fillRect(x + 3, y + height, width - 6, 1);
        g.setColor(16777215);
        g.fillRect(x + 3, y + height - 3, width - 6, 3);
        if (!withTabs) {
            drawSprite(8, x + 1, y + titleOffset, 36, 4);
            drawSprite(8, x + width, y + titleOffset, 40, 0);
            fillGradient(x + 1, y + titleOffset, width - 2, fontHeight(0) - 1, 14478833, 9487581, 10);
            g.setColor(14478833);
            g.fillRect(x + 3, y - 3 + titleOffset, width - 6, 3);
            g.setColor(1987238);
            g.fillRect(x + 3, y + titleOffset - 3, width - 6, 1);
            g.setColor(16777215);
        }
        int areaTop = y + headerH + fontHeight(0);
        int bottom = y + height - 3;
        int footerH = fontHeight(0) > 10 ? fontHeight(0) : 10;
        int footerTop = bottom - footerH;
        g.fillRect(x + 1, footerTop, width - 2, footerH + 1);
        g.setColor(0);
        drawString(0, strings[68], x + (width >> 1) - 5, footerTop + 1 + (footerH >> 1) - (fontHeight(0) >> 1), 17);
        int mapX = x + (width >> 1) - 5 + (textWidth(0, strings[68]) >> 1);
        int mapY = footerTop + 1 + (footerH >> 1);
        drawSprite(116, mapX + 2, mapY, 6, 0);
        // marker on the small map for the item's grid cell
        drawSprite(117, mapX + (1 + mapCells[selected] % 3 * 3) + 2, mapY + (1 + mapCells[selected] / 3 * 3) - 5, 20, 0);
        g.setColor(0);
        drawTextBox(0, strings[nameIds[selected]], x + (width >> 1), y + headerH - (fontHeight(0) >> 3), 17, x + 2, x + width - 2, true, true);
        g.setColor(11260893);
        g.fillRect(x + 1, areaTop, width - 2, 1);
        g.fillRect(x + 1, footerTop, width - 2, 1);
        // Tiles are clipped between the two rules, and the clip is then reset to the full 128x160
        // screen.
        setClip(x + 1, areaTop, width - 2, footerTop - areaTop);
        for (int tileY = areaTop; tileY < footerTop; tileY += 15) {
            for (int tileX = x; tileX < x + width; tileX += 15) {
                drawSprite(7, tileX, tileY, 20, 0);
            }
        }
        drawSprite(spriteIds[selected], x + (width >> 1), areaTop + (footerTop - areaTop >> 1), 3, 0);
        setClip(0, 0, 128, 160);
        if (!withTabs) {
            g.setColor(1987238);
            g.fillRect(x, areaTop, width, 1);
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
                drawSprite(4 + particleLife[index] * 2 / 1500, (particleX[index] >> 10) + cameraX(), (particleY[index] >> 10) + cameraY(), 3, 0);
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
     * The simulation advances in fixed steps of 10 units of deltaTime, and the loop leaves the
     * accumulator negative so the remainder carries to the next frame.
     */
    private static void updateFallScene() {
        sceneStepAccum += deltaTime;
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
        sceneTime += deltaTime;
        // At 14000 the scene ends by passing a key code to keyPressed, and nothing is drawn this
        // frame.
        if (sceneTime >= 14000) {
            instance.keyPressed(menuData[17] - 63);
            return;
        }
        int unused1 = 0;
        int unused2 = 0;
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
            g.setColor((stripe & 1) == 0 ? evenColor : oddColor);
            // The stripes start at 0, 25, 51, 76 and 102, and each is 26 wide, so the last one
            // reaches 128.
            g.fillRect(128 * stripe / 5, 0, 26, 160);
        }
        if (sceneTime < 2000) {
            drawSprite(91, 64, 80, 3, 0);
        } else if (sceneTime >= 4000) {
            updateFallScene();
            // Once landingTimer is below 0, only object 0 is drawn.
            int visible = landingTimer > -1 ? 125 : 1;
            for (int index = 0; index < visible; index++) {
                int frame = 40 + index % 49;
                int bounce = 0;
                if (index == 0) {
                    frame = 92;
                    int wave;
                    // The table index advances 2 per timer unit and is masked to 0..511. The
                    // amplitude decays with (landingTimer/900)², so it is 0 while the object is
                    // still falling.
                    bounce = (wave = sineTable[900 - landingTimer << 1 & 0x1ff] * 23 >> 2) * landingTimer / 900 * landingTimer / 900;
                }
                drawSprite(frame, fallers[index * 4] >> 10, fallers[index * 4 + 1] + bounce >> 10, 3, 0);
            }
            if (sceneTime > 12000) {
                drawSprite(75, fallers[4] >> 10, fallers[5] >> 10, 3, 0);
            }
        } else {
            drawSprite(90, 64, 80, 3, 0);
        }
        drawParticles();
    }

    private static void initMenuData() {
        levelPage = 0;
        menuScroll = 0;
        selectedResult = -1;
        menuTitle = strings[40];
        loadMenuImages();
        levelConfig = loadIntArray(0, 2198, 300, (int[]) null);
        buildMenu();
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
            clearInput(0);
        }
        // musicPlaying stops the menu tune from restarting on every screen change. Starting a game
        // clears it.
        if (!musicPlaying && !silentMode) {
            stopSound();
            playSound(1, 128, 1);
            musicPlaying = true;
        }
        menuScroll = 0;
        if (!silentMode) {
            showSoftKeys(2, 75);
        }
        int unlocked = unlockedLevelCount();
        if (screen == 6) {
            levelPage = settings[3];
            int slot = settings[4];
            // move the cursor on to the level after the last unlocked one
            if (levelPage * 5 + slot == unlocked - 1) {
                slot++;
                if ((levelPage * 5 + slot) % 5 == 0) {
                    levelPage++;
                    slot = 0;
                }
                if (levelPage == 5) {
                    levelPage = 4;
                    slot = 4;
                }
            }
            updateLevelLocks();
            selectedSlot = slot;
        }
        // Menu entries are four shorts from offset 649. Field 2 is set to 1 for pages not yet
        // reached, so 10 unlocked levels open pages 0 and 1.
        if (screen == 8) {
            for (int page = 0; page < 5; page++) {
                short[] data = menuData;
                int index = 649 + ((22 + page) * 4 + 2);
                int open = 0;
                if (unlocked / 5 >= page + 1) {
                    open = 1;
                }
                data[index] = (short) (1 - open);
            }
        }
        if (screen == 5 && pendingResult != -1) {
            int level;
            // Mode levels 5 and 10 map to rank rows 3 and 4, matching the mode list in
            // onMenuCommand.
            if ((level = levelIndex) == 5) {
                level = 3;
            }
            if (level == 10) {
                level = 4;
            }
            rank = rankFor(level, score);
            applyResult(resultParam);
            pendingResult = -1;
        }
    }

    /**
     * For level 2 the base is 7, so under 7 gives 0, 7–9 gives 1, 10–11 gives 2 and 12 or more
     * gives 3. Levels 5 and up share base 10.
     */
    private static int rankTier(int level, int points) {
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

    private static int rankIconFrame(int level, int points) {
        return 12 + rankTier(level, points);
    }

    private static void updateLevelLocks() {
        for (int slot = 0; slot < 5; slot++) {
            // A level with no result gets field 2 set to 1 only when its index exceeds
            // unlockedLevelCount().
            if (levelResults[levelPage * 5 + slot] == 0 && unlockedLevelCount() < levelPage * 5 + slot) {
                menuData[649 + ((16 + slot) * 4 + 2)] = 1;
            } else {
                menuData[649 + ((16 + slot) * 4 + 2)] = 0;
            }
        }
    }

    private static void clearRank() {
        rank = -1;
        refreshMenu();
    }

    private static void onMenuCommand(int command) {
        if (command == 12) {
            screenChanged = true;
            openExtraScreen();
        }
        if (command == 11) {
            playSound(2 + (levelConfig[levelIndex * 3 + 2] - 4), 128, 0);
            screenChanged = true;
        }
        if (command >= 16 && command <= 20) {
            // The saved page and slot let enterScreen(6) restore the cursor. Stopping the music
            // lets the menu restart it on return.
            settings[3] = (byte) levelPage;
            settings[4] = (byte) (command - 16);
            selectedResult = levelResults[levelPage * 5 + (command - 16)];
            saveSettings();
            levelIndex = levelPage * 5 + command - 16;
            startGame();
            gameType = 1;
            screenChanged = true;
            stopSound();
            musicPlaying = false;
        }
        if (command >= 22 && command <= 26) {
            settings[5] = (byte) (command - 22);
            saveSettings();
            // Mode entries map to levelIndex 0, 1, 2, 5 and 10.
            switch (command - 22) {
                case 0:
                    levelIndex = 0;
                    break;
                case 1:
                    levelIndex = 1;
                    break;
                case 2:
                    levelIndex = 2;
                    break;
                case 3:
                    levelIndex = 5;
                    break;
                case 4:
                    levelIndex = 10;
                    break;
                default:
                    break;
            }
            startGame();
            gameType = 2;
            screenChanged = true;
            stopSound();
            musicPlaying = false;
        }
    }

    private static void startTitle() {
        initState(0);
        playSound(0, 128, 1);
    }

    private static void paintScene() {
        updateAndDrawScene();
    }

    private static void drawNotebookBackground() {
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 160);
        for (int rowY = 0; rowY < 160; rowY += 7) {
            drawSprite(17, 0, rowY, 20, 0);
        }
        if (loading) {
            g.setColor(11260893);
            for (int lineY = headerStyle == 5 ? 23 : 34; lineY < 160; lineY += fontHeight(0)) {
                g.fillRect(9, lineY, 128, 1);
            }
            g.setColor(3882563);
            // The text snaps to a ruled line near y 80. With rules every 10 from 34, (80-34)%10 =
            // 6 gives 74.
            int textY = 80 - (80 - (headerStyle == 5 ? 23 : 34)) % fontHeight(0);
            drawString(0, strings[19], 64, textY, 17);
            int textW = textWidth(0, strings[19]);
            // animated trailing dots
            for (int dot = 1; dot < loadingTicks % 3 + 1; dot++) {
                // loadingTicks%3 gives 0, 1 or 2 dots.
                drawString(0, ".", 64 + (textW >> 1) + dot * textWidth(0, "."), textY, 17);
            }
            return;
        }
        if (panelTypes[panelIndex] == 0 && !iconHidden) {
            drawSprite(0, 66, (headerStyle == 5 ? 23 : 34) >> 1, 3, 0);
        }
        if (panelTypes[panelIndex] == 8) {
            drawSprite(115, 66, (headerStyle == 5 ? 23 : 34) >> 1, 3, 0);
            g.setColor(16756224);
            textStyle = 0;
            drawString(0, strings[58], 66, ((headerStyle == 5 ? 23 : 34) >> 1) + (fontHeight(0) >> 1), 33);
        }
    }
}
