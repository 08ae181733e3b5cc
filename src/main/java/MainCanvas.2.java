import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static short[][] levelTiles;
    public static int[] imageFlags = new int[521];
    public static int cursorRow;
    public static int currentLevel;
    public static int[] colorBuffer;
    public static int scrollOffset = 0;
    public static int elapsedTicks = 0;
    public static int currentSoundId;
    public static byte[][] itemStates;
    /**
     * These are MIDP Font constants: 64 FACE_PROPORTIONAL, 1 STYLE_BOLD, size 0 SIZE_MEDIUM, 16
     * SIZE_LARGE, and 8 SIZE_SMALL with system face and plain style.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font boldLargeFont = Font.getFont(64, 1, 16);
    public static Font defaultFont = Font.getFont(0, 0, 8);
    public static int lastKey;
    public static int hoverIndex = -1;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int listStart;
    public static int tickCount;
    public static boolean backspaced;
    public static int cursorX2;
    public static boolean dirtyFlag;
    public static int offsetX;
    public static int animTick;
    public static byte[] saveData;
    public static short[] itemData;
    public static boolean gameOver;
    public static boolean hideOverlay;
    public static int counter;
    public static String[] stringTable = new String[400];
    public static boolean[] hasItem = new boolean[20];
    public static int animTick2 = 0;
    public static boolean gameOver2;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean isLoading;
    public static boolean finished;
    public static int playerLevel;
    public static boolean confirmPending;
    public static boolean gameOver3;
    public static boolean isHelpOpen;
    public static boolean hideOverlay2;
    public static boolean canContinue;
    public static int menuOption;
    public static int[] menuIds = new int[5];
    public static int[] buttonStates = new int[5];
    public static int[] equipSlots = new int[8];
    public static int currentMenu;
    public static int cursor;
    public static int cameraX;
    public static int cameraY;
    public static int cameraW;
    public static int cameraH;
    public static int bonusTimer;
    public static int enemyCount;
    public static int enemyDefense;
    public static int bonusCount;
    /**
     * Score cache for one menu, ten rows per column: enemyIds 0-9 score, 10-19 shown rank, 20-29
     * extra, 30-39 time, 40-49 key. itemNames holds names in 0-9 and text in 10-19.
     */
    public static int[] enemyIds;
    public static String[] itemNames;
    public static short[] lineOffsets = new short[100];
    public static int totalLines;
    public static int cameraX2;
    public static int cameraY2;
    public static int heading;
    public static int alignMode;
    public static int bonusTimer2;
    public static int currentPage;
    public static int configIndex;
    public static int animFrame;
    public static int lastTick;
    public static int goalScore;
    public static int[] bonusTable;
    public static short[] sinTable;

    /**
     * Entry records are four shorts at itemData[649 + id * 4]: kind, argument, flag (0 selectable,
     * 1 listed but not selectable, 2 not listed), name string index. Only action 1 does anything
     * here.
     */
    private static void activateEntry(int entryId, int action) {
      short kind = itemData[649 + entryId * 4];
      short arg = itemData[649 + (entryId * 4 + 1)];
      if (kind == 1 && action == 1) {
          pushMenu(arg);
      }

      if (kind == 4 && action == 1) {
          // This toggles a 0/1 setting. Setting 0 stops sound when toggled, and setting 1 pauses
          // 150 once switched on.
          saveData[arg] = (byte)(1 - saveData[arg]);
          applySettings();

          if (arg == 0 ) {
              stopSound();
          }
          else if ( (arg == 1) && saveData[ 1 ] != 0) {
        	  pause(150);
          }
      }

      if (kind == 2 && action == 1 && isActionAvailable(entryId)) {
          runSpecialAction(entryId);
      }

      if (kind == 3 && action == 1) {
         if (isActionAvailable(entryId)) 
            handleCommand(entryId);
      }
   }

    private static void runSpecialAction(int entryId) {
        if (entryId == 11) {
            gameOver3 = true;
        }

        if (entryId == 5) {
            openOptions();
        }

        if (entryId == 13) {
            popMenu();
        }

        if (entryId == 14) {
            // The confirmed entry in menuOption runs first; the overlay flag is cleared only after
            // it.
            activateEntry(menuOption, 1);
            hideOverlay2 = false;
        }

        if (entryId == 15) {
            hideOverlay2 = false;
        }

        if (entryId == 7) {
            resetAllScores();
            resetSelection();
        }

        if (entryId == 9) {
            saveData[0] = (byte)1;
        }
   }

    private static void handleKey(int keyCode) {
        // Once gameOver3 is set, every key is ignored.
        if (gameOver3) {
        }
        else if (hideOverlay2) {
          if (isKeyPressed(keyCode, 196625)) {
              activateEntry(14, 1);
          }

          if (isKeyPressed(keyCode, 59)) {
              activateEntry(15, 1);
          }

          // With &&, the decrement happens only when the key is pressed. enemyDefense is the
          // overlay page and stays within 0 to alignMode - 1.
          if (isKeyPressed(keyCode, 131085) && --enemyDefense < 0) {
              enemyDefense = 0;
          }

          if (isKeyPressed(keyCode, 131087) && ++enemyDefense >= alignMode - 1) {
              enemyDefense = alignMode - 1;
          }
      } else if (isHelpOpen) {
          // The help screen swallows all keys. Only the continue key, once canContinue is set,
          // leaves it and restarts.
          if (canContinue && isKeyPressed(keyCode, 262166)) {
              isHelpOpen = false;
              unloadSection(1);
              setPanel(1);
              unloadSoundSection(0);
              restartGame();
              initState();
          }

          return;
      }
      else {
    	  switch(cameraY) {
          // Slot menus fall through to the list handling below when handleSlotNavigation does not
          // consume the key.
          case 5:
           if (handleSlotNavigation(keyCode)) {
              return;
           }
          case 0:
              int step = 0;
              if (isKeyPressed(keyCode, 131085)) {
                  step = -1;
               }

               if (isKeyPressed(keyCode, 131087)) {
                  step = 1;
               }
               
               // This runs at most once. The cursor wraps between the first and the last of
               // cameraX entries. If both keys are down, the second one wins.
               while(step != 0) {
                  backspaced = true;
                  cursorX2 = tickCount;
                  cursor += step;
                  if (cursor < 0) {
                      cursor = cameraX - 1;
                  }

                  if (cursor >= cameraX) {
                      cursor = 0;
                  }
               step = 0;
               }
               
                  int entry = equipSlots[cursor];
                  // Only selectable entries react. The key picks action 1, 2 or 3, but
                  // activateEntry acts on action 1 only.
                  if (itemData[649 + (entry * 4 + 2)] == 0 && (isKeyPressed(keyCode, 196625) || isKeyPressed(keyCode, 131098) || isKeyPressed(keyCode, 131100))) {
                      int action = 1;
                      if (!isKeyPressed(keyCode, 196625)) {
                          if (isKeyPressed(keyCode, 131098)) {
                             action = 2;
                          } else if (isKeyPressed(keyCode, 131100)) {
                              action = 3;
                          }
                       }
                  activateEntry(entry, action);
                  }
                  break;
          case 1:
              if (isKeyPressed(keyCode, 131087)) {
                  // movePage works on currentPage, so bonusTimer is copied in and back out, then
                  // clamped to 0..bonusTimer2.
                  currentPage = bonusTimer;
                  movePage(1);
                  bonusTimer = currentPage;
              }

              if (isKeyPressed(keyCode, 131085)) {
                  currentPage = bonusTimer;
                  movePage(3);
                  bonusTimer = currentPage;
              }

              if (bonusTimer > bonusTimer2) {
                  bonusTimer = bonusTimer2;
              }

              if (bonusTimer < 0) {
                  bonusTimer = 0;
              }
              break;
          case 2:
              handleKeyInput(keyCode, menuIds[currentMenu]);
              if (isKeyPressed(keyCode, 131085) || isKeyPressed(keyCode, 131087)) {
                  backspaced = true;
                  cursorX2 = tickCount;
              }

              return;
          }
          // The back key works here for list, slot and text menus; the options menu returned
          // above. It pops a submenu; at the root, entry 11 sets gameOver3 while loading,
          // otherwise entry 5 opens options.
          if (isKeyPressed(keyCode, 59)) {
              if (currentMenu == 0) {
                  if (isLoading) {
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
        currentMenu = -1;
   }

    /**
     * The menu record sits at itemData[570 + itemData[637 + menuId]]; offset 0 is the type read
     * into cameraY, offset 1 goes to cameraW.
     */
    private static void loadMenuLevel() {
        int menuId = menuIds[currentMenu];
        short baseIndex = itemData[637 + menuId];
        cameraY = itemData[570 + baseIndex];
        cameraW = itemData[570 + (baseIndex + 1)];
        cameraX = 0;
        cameraH = 0;
        enemyCount = (159 - getFontHeight(0) - (cameraY == 5 ? 23 : 34)) / getFontHeight(0);
        // Visible rows are the space between the top margin (23 for slot menus, 34 otherwise) and
        // the soft-key bar at 159 minus one font height, divided by the row height. With font
        // height 12 on a list: (159 - 12 - 34) / 12 = 9. Slot menus divide by getLineHeight2
        // because paintMenu advances their rows by it.
        if (cameraY == 5) {
            enemyCount = (159 - getFontHeight(0) - (cameraY == 5 ? 23 : 34)) / getLineHeight2();
        } else {
            enemyCount = (159 - getFontHeight(0) - (cameraY == 5 ? 23 : 34)) / getFontHeight(0);
        }

        if (cameraY == 0 || cameraY == 5) {
            int firstEnabled = -1;

            // Entry ids start at offset 3 of the menu record; offset 2 is their count. Id -1 and
            // flag-2 entries are left out, so cameraX counts only listed entries.
            for(int i = 3; i < itemData[570 + (baseIndex + 2)] + 3; ++i) {
                short itemId;
                if ((itemId = itemData[570 + (baseIndex + i)]) != -1 && itemData[649 + itemId * 4 + 2] != 2) {
                    equipSlots[cameraX] = itemId;
                    if (firstEnabled == -1 && itemData[649 + itemId * 4 + 2] == 0) {
                        firstEnabled = cameraX;
                    }

                    ++cameraX;
                }
            }
            // A restored cursor on a selectable entry is kept; otherwise it jumps to the first
            // selectable one, if there is any.
            if (itemData[649 + equipSlots[cursor] * 4 + 2] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
        } else if (cameraY == 1) {
            String text = "";
            short sub = itemData[570 + (baseIndex + 2)];
            short arg = itemData[570 + (baseIndex + 3)];
            switch(sub) {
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

            // The text is laid out 115 wide in the row-count height. bonusTimer 0 returns to the
            // top, and cameraX 1 counts the text as one entry.
            showMessage(0, text, 115, 159 - getFontHeight(0) - (cameraY == 5 ? 23 : 34), false);
            bonusTimer = 0;
            ++cameraX;
        }
         else if (cameraY == 2) {
            updateOptionsMenu(menuId);
         }
        updateState(menuId);
   }

    private static void pushMenu(int menuId) {
        // The cursor of the level being left is saved so popMenu can restore it. The stack holds
        // five levels, since menuIds and buttonStates have five slots.
        if (currentMenu >= 0) {
            buttonStates[currentMenu] = cursor;
   }

        ++currentMenu;
        menuIds[currentMenu] = menuId;
        cursor = 0;
        loadMenuLevel();
   }

    private static void popMenu() {
        // This needs a depth of at least 1; handleKey pops only when currentMenu is not 0.
        --currentMenu;
        cursor = buttonStates[currentMenu];
        loadMenuLevel();
   }

    private static int indexOfValue(int menuId, int value) {
        short base = itemData[637 + menuId];

        for(int i = 0; i < itemData[570 + (base + 2)]; ++i) {
            if (itemData[570 + (base + 3 + i)] == value) {
               return i;
            }
      }
        return -1;
   }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (!hideOverlay) {
            // half the height of the soft-key bar
            int half = (160 - (159 - getFontHeight(1024))) >> 1;
            // For font height h, half is (h + 1) / 2: h 13 gives half 7, and the arrows centre on
            // y 152 around x 65.
            int baseY = 160 - half;
            int span = half;
            baseY--;
            graphics.setColor(3882563);
            //draw arrows for options
            if (showUp) {
                drawTriangle(65 - span, baseY - 1, 65, baseY - half - 1, 65 + span, baseY - 1);
            }

            if (showDown) {
                drawTriangle(65 - span, baseY + 1, 65, baseY + half + 1, 65 + span, baseY + 1);
            }
        }
    }

    private static void drawSoftKeys(int leftKey, int rightKey) {
        if (!hideOverlay) {
            lastKey = 0;
                int color;
                if (!isLoading && (finished || !isLoading) && menuIds[currentMenu] == 0) {
                    color = 16777215;
                } else {
                    color = 4026303;
                }

                graphics.setColor(color);
                if (leftKey != -1) {
                    // Anchors 20 and 24 match Graphics TOP|LEFT and TOP|RIGHT, placing labels at x
                    // 2 and x 126.
                    drawText(1024, stringTable[leftKey], 2, 159 - getFontHeight(1024), 20);
                }

                if (rightKey != -1) {
                    drawText(1024, stringTable[rightKey], 126, 159 - getFontHeight(1024), 24);
                }
        
            }
        }

    private static void paintMenu() {
        setClipRect(0, 0, 128, 160);
        if (hideOverlay2) {
            drawMainMenu();
            int rowY = cameraY == 5 ? 23 : 34;
            graphics.setColor(4026303);
            // The page starts at line enemyDefense * heading, the page number times the lines per
            // page.
            drawTextPage(0, 9, rowY, enemyDefense * heading);
            boolean showUp = false;
            if (enemyDefense > 0) {
                showUp = true;
            }

            boolean showDown = false;
            if (enemyDefense < alignMode - 1) {
                showDown = true;
            }

            drawScrollArrows(showUp, showDown);
            drawSoftKeys(2, 3);
            drawSelectionLabel();
        }
        else if (isHelpOpen) {
            drawStageFrame();
            drawSoftKeys(60, -1);
        } else {
        	confirmPending = true;
            drawMainMenu();
         int rowY = cameraY == 5 ? 23 : 34;
         int leftKey = -1;
         int rowCount = 0;
         boolean showUp = false;
         boolean showDown = false;
         int rightKey;
         // The right soft-key label follows the back-key rule in handleKey: one label for
         // submenus, one while loading, one at the root.
         if (currentMenu > 0) {
        	 rightKey = 6;
         } else if (isLoading) {
             rightKey = 9;
         } else {
             rightKey = 8;
         }

         switch(cameraY) {
         case 0:
        	 //paint the options in the menu
             for(int row = cameraH; row < cameraX && row - cameraH < enemyCount; ++row) {
                 int base = equipSlots[row] * 4;
                 short kind = itemData[649 + base];
                 short arg = itemData[649 + base + 1];
                 short flag = itemData[649 + base + 2];
                 short nameId = itemData[649 + base + 3];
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
                         leftKey = 7;
                     } else if (kind == 5) {
                         int bit = 0;
                         if (saveData[arg] != 0) {
                             bit = 1;
                         }

                         leftKey = bit + 10;
                     } else {
                         leftKey = 5;
                     }
                 }

                 lastKey = 0;
                 graphics.setColor(color);
                 drawText(0, label, 64, rowY, 17);
                 rowY += getFontHeight(0);
             }

             if (cameraH > 0) {
                 showUp = true;
             }

             // The down arrow shows while entries remain below the window: with 12 entries and 9
             // visible, until cameraH reaches 3.
             if (cameraH < cameraX - enemyCount) {
                 showDown = true;
             }

             drawScrollArrows(showUp, showDown);
             drawSoftKeys(leftKey, rightKey);
             break;
         case 1:
             graphics.setColor(3882563);
             drawTextPage(0, 9, cameraY == 5 ? 23 : 34, bonusTimer);
             if (bonusTimer > 0) {
                 showUp = true;
             }

             if (bonusTimer < bonusTimer2) {
                 showDown = true;
             }

             drawScrollArrows(showUp, showDown);

             drawSoftKeys(-1, rightKey);
             break;
         case 2:
             drawOptionsMenu(menuIds[currentMenu]);
             break;
         case 5:
             for(int row = cameraH; row < cameraX && row - cameraH < enemyCount; ++row) {
                 int base = equipSlots[row] * 4;
                 short kind = itemData[649 + base];

                 short flag;
                 if ((flag = itemData[649 + base + 2]) != 1) {
                     if (row == cursor) {
                         if (kind != 4 && kind != 5) {
                             leftKey = 5;
                         } else {
                             leftKey = 7;
                         }
                     }
                 }

                 // base is the entry id times four, so base >> 2 gives the id back: entry 7 has
                 // base 28.
                 drawSlot(rowY, base >> 2);
                 rowY += getLineHeight2();
             }

             if (cameraH > 0) {
                 showUp = true;
             }

             if (cameraH < cameraX - enemyCount) {
                 showDown = true;
             }

             drawScrollArrows(showUp, showDown);
             drawSoftKeys(leftKey, rightKey); //paint softkeys labels
         }
         	drawSelectionLabel();
        }
    }

    /**
     * This returns the first place the score strictly beats, or -1 outside the top ten. It reloads
     * when another menu's table is cached.
     */
    private static int getScoreRank(int menuId, int score) {
        if (bonusCount != menuId || enemyIds == null) {
            loadScores(menuId);
         }

        for(int i = 0; i < 10; ++i) {
            if (score > enemyIds[i]) {
                return i;
            }
      }
        return -1;
   }

    private static int insertScore(int menuId, String name, int score, int extra, int key, String text) {
        if (bonusCount != menuId || enemyIds == null) {
            loadScores(menuId);
         }

        int slot = -1;
        int rank = 0;

        // The outer loop never repeats, because every path after the inner scan returns.
        while(true) {
            // The first row the new score strictly beats takes it, so an equal score ranks below
            // the older one.
            while(rank < 10) {
                if (score > enemyIds[rank]) {
                    int col;
                    if (key == 0) {
                        // Key 0 rows are never merged: rows rank to 8 move down one, and row 9
                        // drops off.
                        for(int pos = 8; pos >= rank; --pos) {
                            for(col = 0; col < 5; ++col) {
                                enemyIds[pos + 1 + 10 * col] = enemyIds[pos + 10 * col];
                  }

                            for(col = 0; col < 2; ++col) {
                                itemNames[pos + 1 + 10 * col] = itemNames[pos + 10 * col];
                  }
                  }
                    } else {
                        int keyIndex = -1;

                        // The search does not stop at a match, so if a key appears twice the lower
                        // row is used.
                        for(col = 0; col < 10; ++col) {
                            if (enemyIds[col + 40] == key) {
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
                                        enemyIds[pos + 1 + 10 * col] = enemyIds[pos + 10 * col];
                  }

                                    for(col = 0; col < 2; ++col) {
                                        itemNames[pos + 1 + 10 * col] = itemNames[pos + 10 * col];
                  }
                  }
                  }
                        } else {
                            for(int pos = 8; pos >= rank; --pos) {
                                for(col = 0; col < 5; ++col) {
                                    enemyIds[pos + 1 + 10 * col] = enemyIds[pos + 10 * col];
                  }

                                for(col = 0; col < 2; ++col) {
                                    itemNames[pos + 1 + 10 * col] = itemNames[pos + 10 * col];
                  }
                  }
                  }
                  }

                    enemyIds[rank] = score;
                    enemyIds[rank + 10] = rank;
                    enemyIds[rank + 20] = extra;
                    // The time is stored as seconds since the epoch, cast to int.
                    enemyIds[rank + 30] = (int)(System.currentTimeMillis() / 1000L);
                    enemyIds[rank + 40] = key;
                    itemNames[rank] = name;
                    itemNames[rank + 10] = text == null ? "" : text;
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
                    if (enemyIds[pos] == prevScore && enemyIds[pos + 40] != 0) {
                        enemyIds[pos + 10] = rankNo;
                    } else {
                        enemyIds[pos + 10] = pos + 1;
                        rankNo = pos + 1;
                        prevScore = enemyIds[pos];
            }
            }

                saveScores();
                return slot;
      }
      }
   }

    /**
     * Record "420" + menuId holds 50 ints and then 20 UTF strings, in the order saveScores writes
     * them. bonusCount is set before reading. Without a record, defaults are created and saved,
     * and false is returned.
     */
    private static boolean loadScores(int menuId) {
        byte[] data;
        if (enemyIds == null) {
            enemyIds = new int[50];
            itemNames = new String[20];
         }

        bonusCount = menuId;
        if ((data = readRecord(new StringBuffer("420").append(bonusCount).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);

                int i;
                for(i = 0; i < enemyIds.length; ++i) {
                    enemyIds[i] = dataIn.readInt();
                }

                for(i = 0; i < itemNames.length; ++i) {
                    itemNames[i] = dataIn.readUTF();
                }

                byteIn = null;
                dataIn = null;
            } catch (Exception ex) {
                 return true;
            }

            return true;
        } else {
            createDefaultScores(menuId);
            return false;
      }
   }

    private static boolean saveScores() {
        // A negative bonusCount writes nothing. Otherwise the result is writeRecord's, or false if
        // serialising throws.
        if (bonusCount < 0) {
            return false;
         }
        boolean saved = false;

	        try {
	            byteOut = new ByteArrayOutputStream();
	            dataOut = new DataOutputStream(byteOut);
	
	            int i;
	            for(i = 0; i < enemyIds.length; ++i) {
	                dataOut.writeInt(enemyIds[i]);
	            }
	
	            for(i = 0; i < itemNames.length; ++i) {
	                dataOut.writeUTF(itemNames[i]);
	            }	
	            byte[] bytes = byteOut.toByteArray();
	            byteOut = null;
	            dataOut = null;
	
	            return writeRecord(new StringBuffer("420").append(bonusCount).toString(), bytes);
	        } catch (Exception ex) {
	        }
        return saved;
   }

    private static void resetAllScores() {
        // This rewrites and saves default tables for menus 0 to 4, then restores bonusCount.
        int savedMenu = bonusCount;

        for(int menu = 0; menu < 5; ++menu) {
            createDefaultScores(menu);
        }

        bonusCount = savedMenu;
   }

    private static void createDefaultScores(int menuId) {
        if (enemyIds == null) {
            enemyIds = new int[50];
            itemNames = new String[20];
         }

        bonusCount = menuId;

        // Default rows use key 0, so they never share a rank.
        for(int i = 0; i < 10; ++i) {
            enemyIds[i + 10] = i + 1;
            enemyIds[i] = timeToMillis(i);
            enemyIds[i + 20] = getDefault();
            itemNames[i] = getTitleString();
            enemyIds[i + 40] = 0;
            enemyIds[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            itemNames[i + 10] = "";
         }

        saveScores();
   }

    private static void releaseScores() {
        // With enemyIds null, the next score access reloads from storage.
        if (enemyIds != null) {
            for(int i = 0; i < 20; ++i) {
                itemNames[i] = null;
            }

            enemyIds = null;
            itemNames = null;
        }
   }

    private static String scoresToString(int menuId) {

        if (bonusCount != menuId || enemyIds == null) {
            loadScores(menuId);
         }

        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < 10; ++i) {
            buffer.append('\u0014');
            buffer.append(enemyIds[i + 10]);
            buffer.append(' ');
            buffer.append(itemNames[i]);
            buffer.append('\u0015');
            buffer.append(enemyIds[i]);
        }
        return buffer.toString();
   }

    private static void showMessage(int fontId, String text, int width, int startY, boolean centered) {
        layoutText(-1, fontId, text, width - 2, startY, centered, true);

        // startY is the available height here, so 113 / 12 gives 9 lines per page, and never less
        // than 1.
        heading = startY / getFontHeight(fontId);
        if (heading < 1) {
            heading = 1;
        }

        alignMode = 1;
        // This counts pages into alignMode, with currentPage as the page start. A new page begins
        // once a line's offset from that start reaches cameraY2.
        for(int i = 1; i < cameraX2; ++i) {
            if (lineOffsets[i] - lineOffsets[currentPage] >= cameraY2) {
                currentPage = i - 1;
                ++alignMode;
            }
        }
        // This is the last line index, the upper bound for bonusTimer.
        bonusTimer2 = totalLines - 1;
   }
}
