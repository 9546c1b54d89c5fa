import javax.microedition.lcdui.Image;

/**
 * Menu and loading-screen states driven by phase. Phase 0 sets the screen up, 1 handles dialogs
 * and keys, 2 draws, and 3 stores the cursor or resets counters.
 */
public final class SoundSettings extends ResourceLoader implements GameListener {

    public static int musicVolume;

    public static int currentWeapon;

    public static int currentState;

    public static int animTick, bonusPoints, loadStep2, loadStepLimit;
    public static int gameMode;

    public static int menuState, subState;
    public static boolean hasMessage, cinematicActive, redrawAll;

    public static String levelName;

    public static int mapWidth = 0;

    public static int lastAmmoIndex = -1;

    public static boolean paused2 = false;

    public static boolean keyPending = false;

    public static int keyType;
    public static int dialogId, dialogAnswer;

    public static boolean dirtyFlags;

    /**
     * Several slots remember a menu cursor across visits: 0 for the game menu, 1 for options, 3
     * for the map menu and 5 for the level list. Callers set the slot to 0 before entering such a
     * state fresh.
     */
    public static int[] ammoTable = new int[8];

    /**
     * Only the low 28 bits of each entry are an item id.
     */
    public static int[] menuItems = new int[20];

    public static int selectedItem, lastMenuAction;

    public static int itemCount, cursor;

    public static int fadeLevel;

    public static int animOffset = 9999;

    /**
     * Column 0 is the level number given to currentLevel, and column 1 is a saveData index or -1
     * for always available.
     */
    public static final int[][] levelTable = {
        {0, 56, -1}, {1, 29, 56}, {2, 30, 29}, {3, 31, 30}, {4, 32, 31}, {5, 33, 32}, {6, 34, 33}, {7, -1, 34}, {8, -1, 57}
    };

    /**
     * Indexed by currentLevel. A negative entry means there is no following level.
     */
    public static final int[] nextLevel = {-1, 7, 7, 7, 7, 7, 7, -1, -1, -1, -1, -1, -1, -1};

    public static final int[] chooseOptions;

    public static final int[] buttonLayout;

    public static final int[] initialCodes;

    public static final int[] helpLayout;

    static int stageIndex;
    static int stageCount;
    static int stageTimer;
    static int stageDelay;
    static byte[] recordData;
    static boolean recordDirty;
    static int pendingState;
    public static int flags;
    static int inputDelay;
    public static boolean gameOver;
    static int overlayMode;
    static boolean gameOver2;
    public static int scoreTotal;
    public static int waitTicks;
    public static long elapsedMillis;
    public static long levelStartTime;
    public static boolean introShown;
    public static int resumeState;

    private int bobOffset = 0;
    private int bobDirection = 0;

    public static int bobDirection2;
    public static int bobOffset2;
    public static boolean useSimpleMenu;
    public static Image[] images;
    public static TextFrameSet[] fonts;
    public static byte[] workBuffer;

    public static boolean needsReset;

    public static boolean gameStarted;
    public static int baseTime;
    public static int elapsedTime;

    public static boolean dialogOpen;

    public static int currentLevel;
    public static GameObject currentGame;
    public static int characterType;
    public static int selectedOption;
    public static boolean bonusFlag;
    public static byte[] saveData;
    public static int loadCounter;
    public static int loadTimer;

    public static String currentTitle;

    public static short[] textLayout;

    static boolean menuNeedsRedraw;

    static int highlightIndex;

    static GameObject gameFlow;

    /**
     * Phase 0 also loads the background or picks a random loading caption, depending on subState.
     */
    private void runLoadingScreen(int phase) throws Exception {
        if (phase == 0) {
            flags |= 2;
            setOverlayState(-1, -1, false);
            prepareLoad(gameMode);
            unequipSlot(0);
            unequipSlot(1);
            if (subState == 0) {
                // Image 0 is read from resource "/5" only once and then kept. Other screens test
                // images[0] before drawing a background over their arrows.
                if (images[0] == null) {
                    ResourceLoader.openResource("/5");
                    byte[] data = ResourceLoader.readResource(0);
                    images[0] = Image.createImage(data, 0, data.length);
                    ResourceLoader.closeResource();
                }
            } else if (subState == 3 || subState == 1) {
                int textId = ResourceLoader.randomRange(177, 182);
                levelName = fonts[2].fitText(lookupText(textId), 110);
            }
        }

        if (phase == 3) {
            subState = 3;
            gameMode = 4;
            loadCounter = 0;
            loadTimer = 0;
        }

        if (phase == 1) {
            Object first = null;
            Object second = null;
            Object third = null;
            Object fourth = null;
            continueLoading();
            if (hasMessage) {
                advanceMessage();
            }
        }

        if (phase == 2 && cinematicActive) {
            ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
            if (subState == 0) {
                drawBackground(ResourceLoader.graphics);
            } else if (subState == 4) {
                if (menuNeedsRedraw || ResourceLoader.needsRepaint) {
                    ResourceLoader.setColor(0);
                    ResourceLoader.fillRect(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
                }
            } else {
                if (menuNeedsRedraw || ResourceLoader.needsRepaint) {
                    if (redrawAll) {
                        ResourceLoader.setColor(0);
                        ResourceLoader.fillRect(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
                    }
                    fonts[9].drawFrameOffset(ResourceLoader.graphics, 27, ResourceLoader.getWidth() >> 1,
                            (ResourceLoader.getHeight() >> 1) + 10, 0, 0, 0);
                    // Font 2 is switched to frame 2 only for the level name. The saved frame is
                    // put back so other text drawn with font 2 keeps its style.
                    int savedFrame = fonts[2].frame;
                    fonts[2].frame = 2;
                    drawHudText(2, 0, levelName, ResourceLoader.getWidth() >> 1, 25, 17);
                    fonts[2].frame = savedFrame;
                    menuNeedsRedraw = false;
                }
                if (hasMessage && currentState != 6 && menuState != 7) {
                    if (subState != 3 && !introShown) {
                        ResourceLoader.setColor(0);
                        ResourceLoader.fillRect(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight() - 15);
                        drawHudText(3, 1, lookupText(208 + currentLevel), ResourceLoader.getWidth() >> 1, 20, 33);
                        drawHudText(2, 0, fonts[2].fitText(lookupText(193 + currentLevel), 110),
                                (ResourceLoader.getWidth() >> 1) + 0, 25, 17);
                    }
                    ResourceLoader.setColor(0);
                    ResourceLoader.fillRect(0, ResourceLoader.getHeight() - 15, ResourceLoader.getWidth(), 15);
                    // Bit 9 of the clock flips every 512 ms, so the prompt shows for about half a
                    // second and hides for about half a second.
                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        drawHudText(3, 1, lookupText(31), ResourceLoader.getWidth() >> 1,
                                ResourceLoader.getHeight() - 4, 33);
                    }
                }
            }

            // progress bar while loading
            if (cinematicActive && !hasMessage) {
                // Screens other than subState 0 use the wider centred bar and return, so the
                // fixed-position bar below is not drawn as well.
                if (subState != 0) {
                    int barX = (ResourceLoader.getWidth() >> 1) - 50;
                    int barY = ResourceLoader.getHeight() - 12;
                    ResourceLoader.graphics.setColor(16777215);
                    ResourceLoader.graphics.fillRect(barX, barY, 100, 6);
                    ResourceLoader.graphics.setColor(16711680);
                    // loadStepLimit must be nonzero here. The red fill is 98 pixels at the limit,
                    // so step 3 of 6 gives 49.
                    ResourceLoader.graphics.fillRect(barX + 1, barY + 1, 98 * loadStep2 / loadStepLimit, 4);
                    return;
                }
                ResourceLoader.setColor(16777215);
                ResourceLoader.drawRect(32, 129, 64, 5);
                int barWidth;
                // This bar is 64 pixels wide and is clamped so a step count past the limit cannot
                // overdraw it. The fill is 2 pixels narrower than the frame.
                if ((barWidth = 64 * loadStep2 / loadStepLimit) > 64) {
                    barWidth = 64;
                }
                ResourceLoader.setColor(16711680);
                ResourceLoader.fillRect(33, 130, barWidth - 2, 4);
            }
        }
    }

    private static void runMainMenu(int phase) throws Exception {
        if (phase == 0) {
            setOverlayState(-1, -1, false);
            if (musicVolume == 4 || musicVolume == 16) {
                showMenuItem(24, 0, false);
            }
        }

        if (phase == 1) {
            // The flag is cleared before the answer is read, so each dialog result is handled
            // exactly once. Answer 1 means confirm.
            if (keyPending) {
                keyPending = false;
                if (dialogId == 24) {
                    if (dialogAnswer == 1) {
                        // Confirming dialog 24 enables saving and records 1 in save byte 1. Any
                        // other answer records 0.
                        setSaveEnabled(true);
                        writeSaveByte(1, 1);
                        setWeaponState(0, 0, true);
                    }
                    else {
                        setSaveEnabled(false);
                        writeSaveByte(1, 0);
                    }
                }
            }
            if (ResourceLoader.needsRepaint) {
                setWeaponState(0, 0, true);
            }
            int key;
            if ((key = ResourceLoader.pollKey()) == 5 || key == 11) {
                ammoTable[0] = 0;
                changeState(6);
            }
        }

        if (phase == 2) {
            if (currentWeapon == 3) {
                ResourceLoader.setColor(0);
                ResourceLoader.fillRect(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
            }
            if (!paused2) {
                drawBackground(ResourceLoader.graphics);
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    drawHudText(3, 2, lookupText(31),
                            ResourceLoader.getWidth() >> 1, Overlay.promptY, 3);
                }
                drawHudText(3, 0,
                        lookupText(157), ResourceLoader.getWidth() >> 1,
                        ResourceLoader.getHeight() - 8, 3);
            }
        }
    }

    /**
     * Keys 18, 5 and 11 launch, 19 goes back, 1 or 8 moves up and 2 or 14 moves down. The index
     * stays within 0 to itemCount - 1.
     */
    private static void runLevelSelect(int phase) throws Exception {
        if (phase == 0) {
            setList(6, initialCodes, 6);
            setOverlayState(2, 0, false);
            animOffset = -999;
            if (characterType == 0) {
                characterType++;
            }
            initLevelList();
            menuNeedsRedraw = true;
        }

        if (phase == 3) {
            ammoTable[5] = highlightIndex;
        }

        if (phase == 1) {
            int key;
            key = ResourceLoader.pollKey();
            int previous = highlightIndex;
            if (key == 18 || key == 5 || key == 11) {
                // A row can be launched when its column 1 is -1 (no save flag needed) or when that
                // save byte is nonzero.
                if (levelTable[highlightIndex][1] == -1 ||
                        saveData[levelTable[highlightIndex][1]] != 0) {
                    resetWeaponStance();
                    currentLevel = levelTable[highlightIndex][0];
                    // bonusFlag true makes the map menu drop item 49, so a game started here gets
                    // no next-level entry.
                    bonusFlag = true;
                    selectedOption = 0;
                    dialogOpen = false;
                    subState = 1;
                    ResourceLoader.playSound(animTick);
                    menuState = 17;
                    gameMode = 1;
                    changeState(4);
                }
            } else if (key == 19) {
                changeState(6);
            } else if ((key == 1 || key == 8) &&
                    highlightIndex > 0) {
                highlightIndex--;
                if (highlightIndex < 0) {
                    highlightIndex = 0;
                }
            } else if ((key == 2 || key == 14) &&
                    highlightIndex < itemCount - 1) {
                highlightIndex++;
                if (highlightIndex >= itemCount) {
                    highlightIndex = itemCount - 1;
                }
            }
            if (previous != highlightIndex) {
                menuNeedsRedraw = true;
                // The overlay's second argument switches between 0 and -1 according to whether the
                // newly highlighted row is unlocked.
                if (levelTable[highlightIndex][1] == -1 ||
                        saveData[levelTable[highlightIndex][1]] != 0) {
                    setOverlayState(2, 0, false);
                } else {
                    setOverlayState(2, -1, false);
                }
            }
        }

        if (phase == 2 && (menuNeedsRedraw || ResourceLoader.needsRepaint)) {
            drawBackground(ResourceLoader.graphics);
            drawDefaultList(ResourceLoader.graphics);
            ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
            menuNeedsRedraw = false;
        }
    }

    private void runOptionsMenu(int phase) throws Exception {
        if (phase == 0) {
            setList(1, helpLayout, 5);
            setOverlayState(2, 0, false);
            if (characterType == 0) {
                // Without a character there is nothing for item 53 to show.
                removeItem(53, false);
            }
        }

        if (phase == 3) {
            ammoTable[1] = selectedItem;
        }

        if (phase == 1) {
            if (keyPending) {
                keyPending = false;
                menuNeedsRedraw = true;
                if (dialogId == 62 && dialogAnswer == 1) {
                    resetSession();
                    showLevelName(63);
                } else if (dialogId == 63) {
                    ammoTable[0] = 0;
                    changeState(6);
                    return;
                }
            } else {
                moveSelection();
                int key;
                if ((key = ResourceLoader.pollKey()) == 18 || key == 5 ||
                        key == 11) {
                    // Every masked menu value is compared on its low 28 bits only (268435455 is
                    // 0x0FFFFFFF), so the top four bits never change which item was picked. Item
                    // 25 is the only entry that keeps the weapon stance before acting.
                    if ((menuItems[selectedItem] & 268435455) != 25)
                        resetWeaponStance();
                    if ((menuItems[selectedItem] & 268435455) == 25) {
                        confirmSelection();
                    } else if ((menuItems[selectedItem] & 268435455) == 53) {
                        // Item 53 is removed on entry when characterType is 0, so this index is
                        // never below 0.
                        ammoTable[6] = characterType - 1;
                        fadeLevel = 2;
                        changeState(14);
                    } else if ((menuItems[selectedItem] & 268435455) == 60) {
                        showMenuItem(62, 0, true);
                    }
                } else if (key == 19) {
                    changeState(6);
                }
            }
        }

        if (phase == 2 && (menuNeedsRedraw || ResourceLoader.needsRepaint)) {
            drawBackground(ResourceLoader.graphics);
            if (!paused2) {
                fonts[9].drawFrame(ResourceLoader.graphics, 70,
                        ResourceLoader.getWidth() >> 1, 65, 0);
                drawMenuItems(ResourceLoader.graphics, 82);
            }
            menuNeedsRedraw = false;
        }
    }

    private void runGameMenu(int phase) throws Exception {

        if (phase == 0) {
            dialogOpen = false;
            needsReset = false;
            useSimpleMenu = true;
            setOverlayState(-1, 0, false);
            initMenuItems();
            if (gameStarted) {
                setWeaponState(0, 0, true);
                gameStarted = false;
            }
        }

        if (phase == 3) {
            ammoTable[0] = selectedItem;
        }

        if (phase == 1) {

            if (ResourceLoader.needsRepaint) {
                setWeaponState(0, 0, false);
                menuNeedsRedraw = true;
            }

            if (keyPending) {
                keyPending = false;
                if (dialogId == 32 && dialogAnswer == 1) {
                    unequipSlot(1);
                    unequipSlot(0);
                    ResourceLoader.exit();
                    return;
                } else if (dialogId == 35 && dialogAnswer == 1) {
                    ammoTable[6] = 1;
                    fadeLevel = 0;
                    changeState(14);
                } else {
                    menuNeedsRedraw = true;
                }
            } else if (!updateMessage()) {

                moveSelection();
                int key;
                if ((key = ResourceLoader.pollKey()) == 18 || key == 5 ||
                        key == 11) {
                    resetWeaponStance();
                    // Item 39 acts at once when characterType is 0. Otherwise it first asks
                    // through dialog 35, whose confirm path does the same thing.
                    if ((menuItems[selectedItem] & 268435455) == 39) {
                        if (characterType == 0) {
                            ammoTable[6] = 1;
                            fadeLevel = 1;
                            changeState(14);
                        } else {
                            showMenuItem(35, 0, true);
                        }
                    } else if ((menuItems[selectedItem] & 268435455) == 66) {
                        // Launches the row chosen by findCompletedRow with bonusFlag false, so the
                        // map menu keeps its next-level entry.
                        currentLevel = findCompletedRow();
                        dialogOpen = false;
                        subState = 1;
                        bonusFlag = false;
                        ResourceLoader.playSound(animTick);
                        menuState = 17;
                        gameMode = 1;
                        changeState(4);
                    } else if ((menuItems[selectedItem] & 268435455) == 38) {
                        ammoTable[5] = 0;
                        changeState(7);
                    } else if ((menuItems[selectedItem] & 268435455) == 41 ||
                            (menuItems[selectedItem] & 268435455) == 42 ||
                            (menuItems[selectedItem] & 268435455) == 43) {
                        changeState(24);
                    } else if ((menuItems[selectedItem] & 268435455) == 45) {
                        ammoTable[1] = 0;
                        changeState(8);
                    } else if ((menuItems[selectedItem] & 268435455) == 46) {
                        changeState(13);
                    } else if ((menuItems[selectedItem] & 268435455) == 48) {
                        changeState(18);
                    } else if ((menuItems[selectedItem] & 268435455) == 51) {
                        showMenuItem(32, 0, true);
                    }
                }
            }
        }

        if (phase == 2) {
            int left = 0;
            int top = 0;
            if (ResourceLoader.needsRepaint) {
                menuNeedsRedraw = true;
            }
            boolean popupShowing;
            if (popupShowing = Popup.isShowing()) {
                if (menuNeedsRedraw) {
                    ResourceLoader.graphics.setClip(0, 0,
                            ResourceLoader.getWidth(), ResourceLoader.getHeight());
                } else {
                    // With a popup up and nothing else dirty, the repaint is clipped to the list
                    // band. For n = min(itemCount, cursor) visible rows of 14 pixels centred on y
                    // = 82, the band is (n - 1) * 7 above centre, less one font height. For
                    // example, 5 rows with a 10-pixel font give top 44 and height 70.
                    int clipTop = 82 - fonts[3].height -
                            (((((itemCount < cursor) ? itemCount : cursor) - 1) *
                                    14 >> 1));
                    ResourceLoader.graphics.setClip(0, clipTop, ResourceLoader.getWidth(),
                            ((itemCount < cursor) ?
                                    itemCount :
                                    cursor) * 14);
                }
            }

            if (menuNeedsRedraw || popupShowing || ResourceLoader.needsRepaint) {
                drawBackground(ResourceLoader.graphics);
                if (!paused2) {
                    fonts[9].drawFrame(ResourceLoader.graphics, 70,
                            ResourceLoader.getWidth() >> 1, 65, 0);
                    drawMenuItems(ResourceLoader.graphics, 82);
                }
                menuNeedsRedraw = false;
            }

            if (itemCount > 5 && !paused2) {
                // Each arrow repaints only inside a 20x20 box. The background is redrawn there
                // first (only once image 0 is loaded) so the old frame is covered.
                ResourceLoader.graphics.setClip((ResourceLoader.getWidth() >> 1) - 10, 37 + (bobOffset >> 1) - 10, 20,
                        20);
                if (images[0] != null) drawBackground(ResourceLoader.graphics);
                fonts[9].drawFrame(ResourceLoader.graphics, 72,
                        ResourceLoader.getWidth() >> 1, 37 + (bobOffset >> 1), 0);
                ResourceLoader.graphics.setClip((ResourceLoader.getWidth() >> 1) - 10, 127 + (bobOffset >> 1) - 10, 20,
                        20);
                if (images[0] != null) drawBackground(ResourceLoader.graphics);
                fonts[9].drawFrame(ResourceLoader.graphics, 72,
                        ResourceLoader.getWidth() >> 1, 127 - (bobOffset >> 1), 2);
                ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
                // bobOffset cycles 0 to 4 and back, one step per frame. Halved, this shifts the
                // arrows by 0 to 2 pixels, with the top arrow moving down and the bottom arrow
                // moving up.
                if (bobDirection == 0) {
                    bobOffset++;
                    if (bobOffset == 4) {
                        bobDirection = 1;
                        return;
                    }
                } else if (bobDirection == 1) {
                    bobOffset--;
                    if (bobOffset == 0)
                        bobDirection = 0;
                }
            }
        }
    }

    private void runMapMenu(int phase) throws Exception {
        if (phase == 0) {
            setList(3, buttonLayout, 5);
            setOverlayState(-1, 0, false);
            if (musicVolume != 12) {
                unequipSlot(1);
            }
            if (currentGame != null) {
                // Copies the running game's value 2 into the shared stats array at the slot named
                // by its value 0.
                GameObject.stats[currentGame.values[0]] = currentGame.values[2];
            }
            // Item 49 leads to dialog 71, which indexes nextLevel. Removing the item when there is
            // no next level keeps that lookup from ever yielding -1.
            if (bonusFlag || SoundSettings.nextLevel[currentLevel] < 0) {
                removeItem(49, true);
            }
        }

        if (phase == 3) {
            flags |= 2;
            ammoTable[3] = selectedItem;
        }

        if (phase == 1) {
            if (keyPending) {
                keyPending = false;
                if (dialogId == 69 && dialogAnswer == 1) {
                    gameFlow = null;
                    try {
                        // Teardown failures are swallowed so that quitting still resets the state
                        // and returns to loading.
                        GameObject.dispose();
                        GameObject.finishLoad();
                    } catch (Exception ignored) {
                    }
                    ammoTable[0] = 0;
                    subState = 3;
                    gameMode = 2;
                    menuState = 6;
                    // Rebuilds a big-endian int from save bytes 24 to 27 and starts both timers
                    // from it. For example, bytes 0, 0, 1, 44 give 256 + 44 = 300.
                    baseTime = elapsedTime = ((saveData[24] & 0xFF) << 24 | (saveData[25] & 0xFF) << 16 |
                            (saveData[26] & 0xFF) << 8 | (
                            saveData[27] & 0xFF));
                    // Only a modified stats array is swapped back, and the flag is cleared so this
                    // happens once.
                    if (GameObject.statsModified) {
                        GameObject.stats = GameObject.baseStats;
                        GameObject.statsModified = false;
                    }
                    changeState(4);
                    return;
                } else if (dialogId == 71 && dialogAnswer == 1) {
                    // The value comes from nextLevel and is 7 in every non-negative entry, so it
                    // is a valid row of levelTable.
                    currentLevel = SoundSettings.nextLevel[currentLevel];
                    highlightIndex = SoundSettings.levelTable[currentLevel][0];
                    subState = 3;
                    gameMode = 3;
                    menuState = 17;
                    dialogOpen = false;
                    changeState(4);
                    return;
                } else if (dialogId == 32 && dialogAnswer == 1) {
                    unequipSlot(1);
                    unequipSlot(0);
                    ResourceLoader.exit();
                    return;
                } else if (dialogId == 93 && dialogAnswer == 1) {
                    levelStartTime = System.currentTimeMillis();
                    elapsedMillis = 0L;
                    dialogOpen = false;
                    setPhase(0);
                    refreshLevel();
                    computeWorldIndex();
                    if (currentGame != null && currentGame.values != null) {
                        currentGame.values[5] = 0;
                        currentGame.values[6] = 0;
                        currentGame.limits[5] = 0;
                        currentGame.limits[6] = 0;
                        // A restart reloads stat 2 from the level's item table and mirrors it into
                        // limits 1 and 2. Limits 3 and 4 are cleared only when that value is
                        // positive.
                        GameObject.stats[2] = ItemStats.itemStats[currentLevel][0];
                        currentGame.limits[1] = GameObject.stats[2];
                        currentGame.limits[2] = GameObject.stats[2];
                        if (currentGame.limits[1] > 0) {
                            currentGame.limits[4] = 0;
                            currentGame.limits[3] = 0;
                        }
                    }
                    changeState(17);
                    return;
                } else {
                    menuNeedsRedraw = true;
                }
            } else {

                moveSelection();
                int key;
                if ((key = ResourceLoader.pollKey()) == 18 || key == 5 ||
                        key == 11) {
                    if ((menuItems[selectedItem] & 268435455) == 67) {
                        resetWeaponStance();
                        if (currentGame != null && currentGame.values != null) {
                            currentGame.values[5] = 0;
                            currentGame.values[6] = 0;
                            currentGame.limits[5] = 0;
                            currentGame.limits[6] = 0;
                        }
                        if (gameOver2) {
                            changeState(25);
                        } else {
                            changeState(17);
                        }
                        gameOver = true;
                    } else if ((menuItems[selectedItem] & 268435455) == 68) {
                        showMenuItem(93, 0, true);
                    } else if ((menuItems[selectedItem] & 268435455) == 25) {
                        confirmSelection();
                    } else if ((menuItems[selectedItem] & 268435455) == 46) {
                        resetWeaponStance();
                        changeState(13);
                    } else if ((menuItems[selectedItem] & 268435455) == 37) {
                        showMenuItem(69, 0, true);
                    } else if ((menuItems[selectedItem] & 268435455) == 51) {
                        showMenuItem(32, 0, true);
                    } else if ((menuItems[selectedItem] & 268435455) == 49) {
                        showMenuItem(71, 0, true);
                    }
                }
            }
        }

        if (phase == 2) {
            if (menuNeedsRedraw || ResourceLoader.needsRepaint) {
                drawBackground(ResourceLoader.graphics);
                if (!paused2)
                    drawSmallItems(ResourceLoader.graphics, 82);
                menuNeedsRedraw = false;
            }
            if (itemCount > 5 && !paused2) {
                ResourceLoader.graphics.setClip((ResourceLoader.getWidth() >> 1) - 10, 37 + (bobOffset2 >> 1) - 10, 20,
                        20);
                if (images[0] != null) drawBackground(ResourceLoader.graphics);
                fonts[9].drawFrame(ResourceLoader.graphics, 72,
                        ResourceLoader.getWidth() >> 1, 37 + (bobOffset2 >> 1), 0);
                ResourceLoader.graphics.setClip((ResourceLoader.getWidth() >> 1) - 10, 127 + (bobOffset2 >> 1) - 10, 20,
                        20);
                if (images[0] != null) drawBackground(ResourceLoader.graphics);
                fonts[9].drawFrame(ResourceLoader.graphics, 72,
                        ResourceLoader.getWidth() >> 1, 127 - (bobOffset2 >> 1), 2);
                ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
                if (bobDirection2 == 0) {
                    bobOffset2++;
                    if (bobOffset2 == 4) {
                        bobDirection2 = 1;
                        return;
                    }
                } else if (bobDirection2 == 1) {
                    bobOffset2--;
                    if (bobOffset2 == 0)
                        bobDirection2 = 0;
                }
            }
        }
    }

    /**
     * Eight slots are set up (9, then one less), and the three in the middle are skipped by
     * navigation.
     */
    private void runStatsScreen(int phase) throws Exception {
        if (phase == 0) {
            setOverlayState(2, -1, false);
            selectedItem = 0;
            itemCount = 9;
            animOffset = -999;
            itemCount--;
        }

        if (phase == 1) {
            int key;
            if ((key = ResourceLoader.pollKey()) == 19) {
                changeState(useSimpleMenu ? 6 : 10);
            } else if (key == 3 || key == 10) {
                // Stepping back skips pages 6, 5 and 4 in turn, so only pages 0 to 3 and 7 are
                // reachable. For example, from 7 the index goes to 6, then 5, 4, and lands on 3.
                // From 0, (0 - 1 + 8) % 8 wraps to 7.
                selectedItem = (selectedItem - 1 + itemCount) % itemCount;
                if (selectedItem == 6) {
                    selectedItem--;
                }
                if (selectedItem == 5) {
                    selectedItem--;
                }
                if (selectedItem == 4) {
                    selectedItem--;
                }
                menuNeedsRedraw = true;
            } else if (key == 4 || key == 12) {
                // Stepping forward skips pages 4, 5 and 6, so from 3 it lands on 7, and from 7 it
                // wraps to (7 + 1) % 8 = 0.
                selectedItem = (selectedItem + 1) % itemCount;
                if (selectedItem == 4) {
                    selectedItem++;
                }
                if (selectedItem == 5) {
                    selectedItem++;
                }
                if (selectedItem == 6) {
                    selectedItem++;
                }
                menuNeedsRedraw = true;
            }

            if (menuNeedsRedraw) {
                // Each page uses two text ids: 73 + 2 * page is the heading and the next id is the
                // body. Page 3, for example, uses 79 and 80.
                currentTitle = lookupText(73 + (selectedItem << 1) + 1);
            }
        }

        if (phase == 2) {
            if (menuNeedsRedraw || ResourceLoader.needsRepaint) {
                if (useSimpleMenu) {
                    drawBackground(ResourceLoader.graphics);
                } else {
                    drawGameScreen();
                    clearScreen();
                }
                fonts[2].setText(currentTitle);
                textLayout = fonts[2].wrapText(currentTitle, 120);
                ResourceLoader.graphics.setColor(0);
                ResourceLoader.graphics.fillRect(0, 18, 128, 124);
                fonts[3].setFrame(2);
                fonts[3].drawText(ResourceLoader.graphics, lookupText(73 + (selectedItem << 1)),
                        ResourceLoader.getWidth() >> 1, 30, 3);
                if (selectedItem == 4) {
                    int count = chooseOptions.length;
                    int x = ResourceLoader.getWidth() - (count - 1) * 26 >> 1;
                    for (int i = 0; i < count; i++) {
                        GameObject.images[2].drawFrame(ResourceLoader.graphics, chooseOptions[i], x, 61, 0);
                        x += 26;
                    }
                    fonts[2].setFrame(0);
                    fonts[2].drawWrappedText(ResourceLoader.graphics, currentTitle, textLayout,
                            ResourceLoader.getWidth() >> 1, 102, 0, 9999, 3);
                } else {
                    fonts[2].setFrame(0);
                    fonts[2].drawWrappedText(ResourceLoader.graphics, currentTitle, textLayout,
                            ResourceLoader.getWidth() >> 1, 88, 0, 9999, 3);
                }
                // The counter hides the skipped pages. Pages 0 to 3 show 1/5 to 4/5, and page 7
                // shows 7 - 2 = 5 of 8 - 3 = 5.
                if (selectedItem > 4) {
                    fonts[3].drawText(ResourceLoader.graphics,
                            String.valueOf(selectedItem - 2) + "/" + (itemCount - 3),
                            ResourceLoader.getWidth() >> 1, 145, 3);
                } else {
                    fonts[3].drawText(ResourceLoader.graphics,
                            String.valueOf(selectedItem + 1) + "/" + (itemCount - 3),
                            ResourceLoader.getWidth() >> 1, 145, 3);
                }
                menuNeedsRedraw = false;
            }

            int bounce;
            // animTick % 12 >> 1 runs from 0 to 5, and values above 2 are folded back. Over 12
            // ticks the offset goes 0,0,1,1,2,2,3,3,2,2,1,1, so the arrows swing outward and back.
            if ((bounce = animTick % 12 >> 1) > 2) {
                bounce = 6 - bounce;
            }
            // -999 is the value set on entry, and it makes the first drawn frame adopt the current
            // bounce.
            if (animOffset == -999) {
                animOffset = bounce;
            }

            ResourceLoader.graphics.setClip((ResourceLoader.getWidth() >> 1) - 53 - 9, 21, 18, 15);
            fonts[9].drawFrame(ResourceLoader.graphics, 79,
                    ResourceLoader.getWidth() >> 1, 55, 0);
            ResourceLoader.graphics.setClip((ResourceLoader.getWidth() >> 1) + 53 - 9, 21, 18, 15);
            fonts[9].drawFrame(ResourceLoader.graphics, 79,
                    ResourceLoader.getWidth() >> 1, 55, 0);
            // The 20x20 clip confines this fill to the old arrow area, which clears it before the
            // arrow is redrawn at its new offset.
            ResourceLoader.graphics.setClip((ResourceLoader.getWidth() >> 1) - 53 - bounce - 10, 18, 20, 20);
            ResourceLoader.graphics.fillRect(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
            fonts[9].drawFrame(ResourceLoader.graphics, 73,
                    (ResourceLoader.getWidth() >> 1) - 53 - bounce, 28, 0);
            ResourceLoader.graphics.setClip((ResourceLoader.getWidth() >> 1) + 53 + bounce - 10, 18, 20, 20);
            ResourceLoader.graphics.fillRect(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());
            fonts[9].drawFrame(ResourceLoader.graphics, 61,
                    (ResourceLoader.getWidth() >> 1) + 53 + bounce, 28, 0);
            ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getWidth(), ResourceLoader.getHeight());

            animOffset = bounce;
        }
    }

}
