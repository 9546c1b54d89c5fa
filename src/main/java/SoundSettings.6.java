/**
 * Holds game-wide static state and runs the cinematic script, with foreground and background
 * segments and a command dispatcher.
 */
public final class SoundSettings extends ResourceLoader implements GameListener {

    public static int frameCount;
    public static int musicVolume;
    static int lastTileX;
    public static int idleTicks;
    public static int gameMode;
    public static int currentLevelType;
    public static int subState;
    public static boolean bonusFlag;
    public static String levelName;
    public static int currentWeapon;
    public static String dialogText;

    public static int[] ammoTable = new int[8];
    /**
     * Each row has three entries, and the first equals the row index. Command 114 looks rows up by
     * that first column.
     */
    public static final int[][] levelTable = { {0, 56, -1}, {1, 29, 56}, {2, 30, 29}, {3, 31, 30}, {4, 32, 31},
            {5, 33, 32}, {6, 34, 33}, {7, -1, 34}, {8, -1, 57} };
    public static final int[] buttonLayout;
    public static final int[] initialCodes;

    static int lastScene;
    static int animStep;
    static boolean[] segmentActive;
    static byte[] actorFlags;
    static int activeSegmentCount;
    static int activeSegmentStart;
    static boolean specialFlag;
    static GameObject activeTarget;
    static int cursorPos;
    public static int flags;
    static int lastX;
    static int lastY;
    static int tickCount;
    static int pauseTicks;
    public static int cinematicStage2;
    public static boolean cinematicActive;
    public static int sceneIndex;
    public static SoundInfo[] fonts;
    public static String statusText;
    public static boolean cameraLocked;
    public static boolean toggleState;
    public static String infoText;
    public static int elapsedTime;
    public static int initItem;
    public static boolean shortText;
    public static boolean dialogOpen;
    public static int[] startPos;
    public static int[] savedStats;
    public static int extraLevel;
    public static boolean cameraTracking;
    public static boolean cameraFollow;
    public static boolean flagRingMode;
    public static int cinematicStage;
    public static int screenWidth;
    public static int screenHeight;
    public static int currentLevel;
    public static GameObject camera;
    public static GameObject currentGame;
    public static boolean replayMode;
    public static byte[] saveData;
    public static int[] levelData;
    public static boolean conditionFlag;
    public static boolean conditionNegated;
    public static int operandA;
    public static int operandB;
    public static int optionIndex;
    public static int subPhase;
    public static int animPos;
    public static int[][] levelTable2;
    public static int levelCount;
    public static String textPath;
    public static GameObject mainActor;
    public static int movingObjectCount;
    public static int moveTimer;
    public static int scoreCounter;
    public static SoundPlayer hudSprite2;
    public static int autoExitTicks;
    public static boolean autoExit;
    public static boolean exitRequested;
    static boolean cinematicPlaying;
    static int selectedLevelId;
    public static int lastPendingIndex;

    // steps every foreground segment; true once all of them have finished
    private static boolean updateForegroundSegments() {
        // Exceptions from the object update are ignored so the segments below are still stepped in
        // the same frame.
        try {
            GameObject.updateAll();
        } catch (Exception ex) {
        }

        boolean allFinished = true;
        for (int i = 0; i < activeSegmentCount; i++) {
            // Uses &= and not &&, so every foreground segment is stepped on every frame even after
            // an earlier one reports it is unfinished. The result is true only when all of them
            // returned true, and true when activeSegmentCount is 0.
            allFinished &= stepScriptCommand(activeSegmentStart + i);
        }

        return allFinished;
    }

    private static void updateBackgroundSegments() {
        // Only active slots below animStep that lie outside the foreground range are stepped here.
        // Foreground slots are already stepped by updateForegroundSegments, and stepping them
        // again would advance them twice per frame.
        for (int i = 0; i < animStep; i++) {
            if (!segmentActive[i]) {
                continue;
            }

            boolean inCurrentRange = i >= activeSegmentStart && i < activeSegmentStart + activeSegmentCount;
            if (inCurrentRange) {
                continue;
            }

            if (stepScriptCommand(i)) {
                // When bit 0x02 is set, a finished background segment is restarted with init.
                // Otherwise its slot is released.
                if ((actorFlags[i] & 0x02) != 0) {
                    init(i, true);
                } else {
                    seg_dealloc(i);

                    StringBuffer sb = new StringBuffer();
                    sb.append("Background Cinematic ");
                    sb.append(i);
                    sb.append(" Stopped");
                }
            }
        }
    }

    private static void updateCinematic() {
        if (specialFlag && (ResourceLoader.isKeyPressed(11) || ResourceLoader.isKeyPressed(5))) {
            // skip: run every segment to its end
            while (!updateForegroundSegments());
            stopCinematic();
            finishScene();
            return;
        }

        if (updateForegroundSegments()) {
            stopCinematic();
        }
    }

    // script command dispatcher
    static void executeScriptCommand(int cmd, int arg1, int arg2, int arg3, int arg4) {

        // Commands 10..12 and 20..26 are passed to updateSprite with the command number as its
        // second argument. Unknown commands do nothing.
        switch (cmd) {
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                updateSprite(arg1, cmd, -1, -1);
                break;

            // Mode 0 starts cinematic arg2, mode 1 disables track arg2 and mode 2 enables it.
            // Other modes do nothing.
            case 100:
                if (arg1 == 0) {
                    startCinematicById(arg2);
                } else if (arg1 == 1) {
                    setTrackEnabledById(arg2, false);
                } else if (arg1 == 2) {
                    setTrackEnabledById(arg2, true);
                }
                break;

            case 101:
                stopTrackById(arg1, arg2);
                break;

            case 102:
                endCinematicById(arg1);
                break;

            // Opens a condition block. Mode 0 starts the flag true, and each later comparison
            // keeps it true only while every test holds (AND). Mode 1 starts it false, and any
            // single passing test sets it (OR). Other modes change nothing.
            case 103:
                switch (arg1) {
                    case 0:
                        conditionFlag = true;
                        conditionNegated = false;
                        break;

                    case 1:
                        conditionFlag = false;
                        conditionNegated = true;
                        break;
                }
                break;

            case 104:
                // Operand source: any arg1 below 2, negatives included, is used as the literal
                // value. 2 takes arg2 as the literal, 3 takes the condition flag as 1 or 0, 4
                // reads saveData[arg2] as a signed byte, and 5 reads levelData[arg2]. Above 5 the
                // operand keeps its previous value.
                if (arg1 < 2) {
                    operandA = arg1;
                } else if (arg1 == 2) {
                    operandA = arg2;
                } else if (arg1 == 3) {
                    if (conditionFlag) {
                        operandA = 1;
                    } else {
                        operandA = 0;
                    }
                } else if (arg1 == 4) {
                    operandA = saveData[arg2];
                } else if (arg1 == 5) {
                    operandA = levelData[arg2];
                } else if (arg1 > 5) {
                }
                break;

            case 105:
                if (arg1 < 2) {
                    operandB = arg1;
                } else if (arg1 == 2) {
                    operandB = arg2;
                } else if (arg1 == 3) {
                    if (conditionFlag) {
                        operandB = 1;
                    } else {
                        operandB = 0;
                    }
                } else if (arg1 == 4) {
                    operandB = saveData[arg2];
                } else if (arg1 == 5) {
                    operandB = levelData[arg2];
                } else if (arg1 > 5) {
                }
                break;

            // In AND mode a failed test clears the flag. In OR mode a failed test leaves it as it
            // was. For example, after 103 0, a passing "=" test followed by a failing "<" test
            // (A=3, B=2) leaves the flag false. An arg1 outside 0..5 leaves the flag untouched.
            case 106: // compare operandA with operandB
                switch (arg1) {
                    case 0: // =
                        if (conditionNegated) {
                            if (operandA == operandB) {
                                conditionFlag = true;
                            }
                        } else if (operandA == operandB && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;

                    case 1: // !=
                        if (conditionNegated) {
                            if (operandA != operandB) {
                                conditionFlag = true;
                            }
                        } else if (operandA != operandB && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;

                    case 2: // <
                        if (conditionNegated) {
                            if (operandA < operandB) {
                                conditionFlag = true;
                            }
                        } else if (operandA < operandB && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;

                    case 3: // >
                        if (conditionNegated) {
                            if (operandA > operandB) {
                                conditionFlag = true;
                            }
                        } else if (operandA > operandB && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;

                    case 4: // >=
                        if (conditionNegated) {
                            if (operandA >= operandB) {
                                conditionFlag = true;
                            }
                        } else if (operandA >= operandB && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;

                    case 5: // <=
                        if (conditionNegated) {
                            if (operandA <= operandB) {
                                conditionFlag = true;
                            }
                        } else if (operandA <= operandB && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                }
                break;

            case 107: // same as 100, only when the condition flag is set
                if (conditionFlag) {
                    if (arg1 == 0) {
                        startCinematicById(arg2);
                    } else if (arg1 == 1) {
                        setTrackEnabledById(arg2, false);
                    } else if (arg1 == 2) {
                        setTrackEnabledById(arg2, true);
                    }
                }
                break;

            case 108: // runs another command when the condition flag is set
                if (conditionFlag) {
                    // The nested command takes arg2..arg4 as its own arg1..arg3, and its arg4 is
                    // -1. For example, 108 with (112, 2, 7, 30) runs 112 with arg1=2, arg2=7,
                    // arg3=30, which sets saveData[30] to 7.
                    executeScriptCommand(arg1, arg2, arg3, arg4, -1);
                }
                break;

            case 109: // same as 100, only when the condition flag is clear
                if (conditionFlag) {
                } else {
                    if (arg1 == 0) {
                        startCinematicById(arg2);
                    } else if (arg1 == 1) {
                        setTrackEnabledById(arg2, false);
                    } else if (arg1 == 2) {
                        setTrackEnabledById(arg2, true);
                    }
                }
                break;

            case 110: // runs another command when the condition flag is clear
                if (conditionFlag) {
                } else {
                    executeScriptCommand(arg1, arg2, arg3, arg4, -1);
                }
                break;

            case 111:
                int offset = 0;

                GameObject obj = GameObject.findById(arg3);

                if (arg3 == 0) {
                    shortText = false;
                } else {
                    shortText = true;
                }

                if (arg1 == -100) {
                    startMessage(lookupText(223));
                } else if (arg1 == -101) {
                    startMessage(lookupText(224));
                } else if (arg1 == -102) {
                    startMessage(lookupText(243));
                } else {
                    // Text ids come from 265 + arg1 % 1000. For example, 1042 maps to 307. Java's
                    // % keeps the sign, so -5 maps to 260.
                    startMessage(lookupText(265 + arg1 % 1000));
                }

                optionIndex = 0;
                subPhase = 0;
                animPos = 0;

                if (obj == null || !shortText) {
                    break;
                }

                // optionIndex was reset just above, so offset is 0 here. Type 5 falls through into
                // the type 2 lookup.
                switch (obj.type) {
                    case 5:
                        offset = optionIndex < 4 ? optionIndex : 0;
                    case 2:
                        lookupText((obj.params[0] + offset) % 1000);
                        break;
                }
                break;

            case 112:
                // Same sources as command 104, but the value is stored as a byte, so only the low
                // 8 bits are kept (300 becomes 44). An arg1 above 5 writes nothing.
                if (arg1 < 2) {
                    saveData[arg3] = (byte)arg1;
                } else if (arg1 == 2) {
                    saveData[arg3] = (byte)arg2;
                } else if (arg1 == 3) {
                    if (conditionFlag) {
                        saveData[arg3] = 1;
                    } else {
                        saveData[arg3] = 0;
                    }
                } else if (arg1 == 4) {
                    saveData[arg3] = saveData[arg2];
                } else if (arg1 == 5) {
                    saveData[arg3] = (byte)levelData[arg2];
                }
                break;

            case 113: // center the camera on an object
                GameObject obj1 = GameObject.findById(arg1);

                if (obj1 != null) {
                    // Object and camera positions are 8.8 fixed point. >> 8 gives pixels and << 8
                    // converts back.
                    int targetX = obj1.posX >> 8;
                    int targetY = obj1.posY >> 8;
                    int cameraX = targetX - screenWidth / 2;
                    // The shift binds after the subtraction, so this is (screenHeight - 29) / 2.
                    // For example, a height of 320 gives 145.
                    int cameraY = targetY - (screenHeight - 29 >> 1);
                    if (cameraTracking) {
                        cameraFollow = true;
                    }
                    SoundBase.setPosition(1, cameraX, cameraY);
                    // The camera takes the values read back from SoundBase slot 1 rather than
                    // cameraX and cameraY.
                    camera.posX = SoundBase.getX(1) << 8;
                    camera.posY = SoundBase.getY(1) << 8;
                    lastTileX = SoundBase.getY(1);
                    activeTarget = null;
                }
                break;

            case 115:
                saveGameState();
                break;

            case 114:
                // Keeps the level in effect before this command so setScreen below picks its
                // screen from that level, not the new one.
                sceneIndex = currentLevel;

                if (replayMode) {
                    // Stores the levelTable row whose first column equals currentLevel. If no row
                    // matches, ammoTable[5] keeps its old value.
                    for (int i = 0; i < levelTable.length; i++) {
                        if (levelTable[i][0] == currentLevel) {
                            ammoTable[5] = i;
                            break;
                        }
                    }

                    subState = 3;
                    gameMode = 2;
                    currentLevelType = 6 + 1;
                    subState = 2;
                    int textId = ResourceLoader.randomRange(177, 182);
                    levelName = fonts[2].fitText(lookupText(textId), 110);
                } else if (arg1 == 50) {
                    ammoTable[0] = 0;
                    gameMode = 2;
                    currentLevelType = 6;
                    subState = 0;
                    cinematicActive = true;
                    if (currentLevel > 0) {
                        // Marks the level just left as completed. For example, level 3 writes
                        // saveData[31]. Level 0 is never marked.
                        saveData[29 + currentLevel - 1] = 1;
                    }
                    dialogOpen = false;
                } else if (arg1 == -1) {
                    saveGameState();
                    currentLevel = findNextLevel();
                    selectedLevelId = levelTable[currentLevel][0];
                    currentLevelType = 17;
                    gameMode = 3;
                    subState = 1;
                    dialogOpen = false;
                } else {
                    cinematicActive = false;
                    if (currentLevel > 0) {
                        saveData[29 + currentLevel - 1] = 1;
                    }
                    ResourceLoader.randomRange(177, 182);
                    // arg1 is used as a levelTable row index here, so it must be 0..8, or the next
                    // line throws ArrayIndexOutOfBoundsException.
                    currentLevel = arg1;
                    selectedLevelId = levelTable[currentLevel][0];
                    currentLevelType = 17;
                    gameMode = 3;
                    dialogOpen = false;
                    subState = 1;
                }

                setScreen((sceneIndex < 6) ? 23 : 4);
                break;

            case 116:
                break;

            case 123:
                if (movingObjectCount > 0) {
                    moveTimer = 0;
                    setPhase(7);
                }
                break;

            case 117:
                {
                // arg1 below 6 selects side 0, and 6 or above selects side 1.
                int side = arg1 < 6 ? 0 : 1;

                setWeaponState(side, arg1, false);
                break;
                }

            case 118:
                subState = 2;
                levelName = fonts[2].fitText(lookupText(arg1 % 1000), 110);
                break;

            case 156:
                cinematicPlaying = true;
                currentGame.effects.play(202, 1);
                break;

            case 119:
                // The old table is dropped before System.gc() so it can be reclaimed before the
                // new one is allocated. A negative arg2 throws NegativeArraySizeException.
                levelTable2 = (int[][])null;
                System.gc();
                textPath = lookupText(265 + arg1 % 1000);
                levelTable2 = new int[arg2][];
                for (int i = 0; i < arg2; i++) {
                    levelTable2[i] = new int[2];
                }
                mainActor = GameObject.findById(arg3);
                levelCount = 0;
                break;

            case 120:
                // Entries beyond the arg2 rows set by command 119, or added before any 119, are
                // dropped silently by the catch.
                try {
                levelTable2[levelCount][0] = 265 + arg1 % 1000;
                levelTable2[levelCount][1] = arg2;
                levelCount ++;

                } catch (Exception ex) {

                }
                break;

            case 121:
                infoText = null;
                setPhase(5);
                break;

            case 122: // send an object towards another one and count it as moving
                {
                GameObject mover;

                if (arg1 == 0) {
                    mover = currentGame;
                } else {
                    mover = GameObject.findById(arg1);
                }

                GameObject destination = GameObject.findById(arg2);

                if (mover == null || destination == null) {
                    break;
                }

                // Only types 6 and 5 can be moved. Type 5 gets animation 11 and type 6 gets 10.
                if (mover.type != 6 && mover.type != 5) {
                    break;
                }

                mover.target = new int[] {
                    destination.posX,
                    destination.posY };

                mover.moveTo(mover.target);
                mover.setAnimation(mover.type == 5 ? 11 : 10, -1);
                mover.objectFlags |= 0x200;

                // The object counts toward movingObjectCount only if moveTo left a target set.
                // Command 123 starts phase 7 only while that count is positive.
                if (mover.target != null) {
                    movingObjectCount++;
                }
                break;
                }

            case 124:
                break;

            case 125:
                setPhase(9);
                break;

            case 128:
                // Although levelData holds ints, values are cast to byte, so stored results fall
                // in -128..127. Modes 4 and 5 both copy from levelData[arg2].
                if (arg1 < 2) {
                    levelData[arg3] = (byte)arg1;
                } else if (arg1 == 2) {
                    levelData[arg3] = (byte)arg2;
                } else if (arg1 == 3) {
                    if (conditionFlag) {
                        levelData[arg3] = 1;
                    } else {
                        levelData[arg3] = 0;
                    }
                } else if (arg1 == 4) {
                    levelData[arg3] = (byte)levelData[arg2];
                } else if (arg1 == 5) {
                    levelData[arg3] = (byte)levelData[arg2];
                }
                break;

            // Maps (arg1, arg2) to lastPendingIndex. Under arg1 0, an unlisted arg2 gives 5. Under
            // arg1 1, an unlisted arg2 leaves the value unchanged. arg1 2 always gives 11, and
            // other arg1 values change nothing.
            case 132:
                switch (arg1) {
                    case 0:
                        switch (arg2) {
                            case 0:
                                lastPendingIndex = 0;
                                break;

                            case 1:
                                lastPendingIndex = 3;
                                break;

                            case 2:
                                lastPendingIndex = 5;
                                break;

                            case 3:
                                lastPendingIndex = 9;
                                break;

                            case 4:
                                lastPendingIndex = 12;
                                break;

                            case 5:
                                lastPendingIndex = 15;
                                break;

                            case 6:
                                lastPendingIndex = 17;
                                break;

                            case 7:
                                lastPendingIndex = 19;
                                break;

                            case 8:
                                lastPendingIndex = 21;
                                break;

                            case 9:
                                lastPendingIndex = 23;
                                break;

                            default:
                                lastPendingIndex = 5;
                                break;
                        }
                        break;

                    case 1:
                        switch (arg2) {
                            case 0:
                                lastPendingIndex = 1;
                                break;

                            case 1:
                                lastPendingIndex = 4;
                                break;

                            case 2:
                                lastPendingIndex = 6;
                                break;

                            case 3:
                                lastPendingIndex = 10;
                                break;

                            case 4:
                                lastPendingIndex = 13;
                                break;

                            case 5:
                                lastPendingIndex = 16;
                                break;

                            case 6:
                                lastPendingIndex = 18;
                                break;

                            case 7:
                                lastPendingIndex = 20;
                                break;

                            case 8:
                                lastPendingIndex = 22;
                                break;

                            case 9:
                                lastPendingIndex = 24;
                                break;
                        }
                        break;

                    case 2:
                        lastPendingIndex = 11;
                        break;
                }
                break;

            case 129:
                GameObject obj2 = GameObject.findById(arg1);

                // Only type 4 objects accept this parameter.
                if (obj2 != null && obj2.type == 4) {
                    obj2.params[14] = arg2;
                }
                break;

            case 131: // switch bit 8 on or off for matching live objects
                GameObject current = GameObject.firstObject;

                while (current != null) {

                    if (arg1 == 999) {
                        if (current.type == 19) {
                            if (current.type == 19) {
                                current.objectFlags |= 8;
                            }
                        }
                    } else if (current.type == 6
                            || current.type == 15
                            || current.type == 17
                            || current.type == 11) {

                        // Only objects of the group in params[5] that still have health are
                        // switched. arg2 == 1 sets bit 8, and any other value clears it.
                        if (current.params[5] == arg1) {
                            if (current.health > 0) {
                                if (arg2 == 1) {
                                    current.objectFlags |= 8;
                                } else {
                                    current.objectFlags &= ~8;
                                }

                                if (current.type == 6
                                    || current.type == 15
                                    || current.type == 17) {

                                    if (GameObject.isPeaceful()) {
                                        current.setState(13);
                                    } else {
                                        // When not peaceful, the object heads for the player's
                                        // current position and enters state 1. The exception is
                                        // group 1 on level 0, which is left in its state.
                                        if (currentLevel != 0 || arg1 != 1) {
                                            current.target = new int[] {
                                                currentGame.posX,
                                                currentGame.posY };

                                            current.setState(1);
                                        }
                                    }
                                } else if (current.type == 11) {
                                    current.activate();
                                }

                                GameObject.stateTimer = 100;
                            }
                        }
                    }

                    current = current.next;
                }
                break;

            case 133:
                if (currentGame == null) {
                    break;
                }

                GameObject.messageTimer = 1500;

                if (arg2 == 100) {
                    infoText = null;

                    // Item type 100 adds arg1 to the timer through command 152 instead of adding
                    // an item.
                    executeScriptCommand(152, arg1, -1, -1, -1);

                    if (currentLevel > 5) {
                        saveGameState();
                    }

                } else if (arg2 == 99) {
                    infoText = lookupText(216);
                    currentGame.restoreHealth();
                    if (currentLevel > 5) {
                        saveGameState();
                    }

                } else {
                    int count = currentGame.addItem(arg1, arg2);
                    // Progress is saved here only on levels above 5.
                    if (currentLevel > 5) {
                        saveGameState();
                    }

                    // Text id is 217 plus this index. For example, item type 8 with a count of 3
                    // shows text 219 followed by " x 3".
                    int textIndex;
                    switch (arg2) {
                        case 2:
                            textIndex = 0;
                            break;

                        case 5:
                            textIndex = 1;
                            break;

                        case 8:
                            textIndex = 2;
                            break;

                        case 10:
                            textIndex = 3;
                            break;

                        case 11:
                            textIndex = 5;
                            break;

                        default:
                            textIndex = 4;
                    }

                    infoText = new StringBuffer().append(lookupText(217 + textIndex)).append(" x ").append(count).toString();
                }

                // A nonzero arg3 disables that track through command 100, mode 1.
                if (arg3 != 0) {
                    executeScriptCommand(100, 1, arg3, -1, -1);
                }
                break;

            case 134:
                GameObject obj3;

                if (arg1 == 0) {
                    obj3 = currentGame;
                } else {
                    obj3 = GameObject.findById(arg1);
                }

                GameObject obj4 = GameObject.findById(arg2);

                if (obj3 == null || obj4 == null) {
                    break;
                }

                if (obj3.type != 6 && obj3.type != 5) {
                    break;
                }

                obj3.target = new int[] {
                    obj4.posX,
                    obj4.posY };

                obj3.moveTo(obj3.target);
                // Same move as command 122, but it marks a cinematic as playing and does not add
                // to movingObjectCount.
                obj3.setAnimation(obj3.type == 5 ? 10 + 1 : 10, -1);

                cinematicPlaying = true;

                obj3.objectFlags |= 0x200;
                break;

            case 135:
                // Spawn coordinates arrive in pixels and are converted to 8.8 fixed point.
                int spawnX = arg2 << 8;
                int spawnY = arg3 << 8;

                GameObject obj5 = new GameObject();
                switch (arg1) {
                    case 0:
                        GameObject.spawn(spawnX, spawnY, 1, false);
                        break;

                    case 4:
                        GameObject.spawn(spawnX, spawnY, 0, false);
                        break;

                    case 3:
                        obj5.create(null, spawnX, spawnY, 3, false);
                        break;

                    case 2:
                        obj5.create(null, spawnX, spawnY, 6, false);
                        break;

                    case 1:
                        obj5.create(null, spawnX, spawnY, 7, false);
                        break;
                }
                break;

            case 136:
                int[] megaScore = GameObject.lookupRecord(arg1);

                dialogOpen = true;
                // lookupRecord must return at least three entries, and entries 1 and 2 become the
                // start position.
                startPos = new int[] {
                    megaScore[1],
                    megaScore[2] };

                GameObject.stats[2] = currentGame.counters[1];
                GameObject.stats[currentGame.lastPickup[0]] = currentGame.lastPickup[2];
                extraLevel = arg2;

                // savedStats is allocated once with 12 entries. Only stats 2, 5 and 8 are copied
                // into it.
                if (savedStats == null) {
                    savedStats = new int[12];
                }

                savedStats[5] = GameObject.stats[5];
                savedStats[8] = GameObject.stats[8];
                savedStats[2] = GameObject.stats[2];

                GameObject.messageTimer = 1500;
                infoText = lookupText(214);
                initItem = elapsedTime;
                break;

            case 138:
                setHudPosition(arg1, arg2);
                break;

            case 141:
                // Each call toggles the lock. The unlocking call ignores its arguments.
                if (cameraLocked) {
                    cameraLocked = false;
                } else {
                    cameraLocked = true;
                    GameObject.holdX = arg1;
                    GameObject.holdY = arg2;

                    if (arg3 == 1) {
                        GameObject.holdLocked = true;
                    } else {
                        GameObject.holdLocked = false;
                    }
                }
                break;

            case 142:
                scoreCounter = arg1;
                break;

            case 143:
                toggleState = !toggleState;
                break;

            case 144:
                currentGame.objectFlags |= 0x10;
                currentGame.stop();
                cursorPos = 0;
                // Ends the player: it sets flag 0x10, stops it and sets health to 0.
                currentGame.health = 0;
                break;

            case 145:
                // Only counts 1..9 are accepted. The HUD animation is 17 + arg1, so 1 plays 18 and
                // 9 plays 26.
                if (arg1 < 1 || arg1 > 9) {
                    break;
                }

                autoExit = true;
                exitRequested = false;
                autoExitTicks = arg1;
                hudSprite2.play(18 + (arg1 - 1), -1);
                GameObject.hudDirty = true;
                break;

            case 146:
                autoExit = false;

                // A scene still at stage 2 is finished before the follow-up cinematic starts.
                if (cinematicStage == 2) {
                    stopCinematic();
                    finishScene();
                }

                // Plays cinematic arg1 and HUD animation 29 if an exit was requested during the
                // countdown. Otherwise it plays arg2 with animation 30.
                if (exitRequested) {
                    exitRequested = false;
                    executeScriptCommand(100, 0, arg1, -1, -1);
                    hudSprite2.play(29, -1);
                } else {
                    executeScriptCommand(100, 0, arg2, -1, -1);
                    hudSprite2.play(30, -1);
                }

                cursorPos = 1500;
                GameObject.hudDirty = true;
                break;

            case 149: // runs sprite command 11 or 12 when no matching live object is left
                boolean isEnabled = false;
                GameObject obj7 = GameObject.firstObject;

                while (obj7 != null) {
                    // With 999, every type 19 object gets bit 8 and isEnabled stays false, so the
                    // sprite command below always runs.
                    if (arg1 == 999) {
                        if (obj7.type == 19) {
                            if (obj7.type == 19) {
                                obj7.objectFlags |= 8;
                            }
                        }
                    } else if (obj7.type == 6
                            || obj7.type == 15
                            || obj7.type == 17
                            || obj7.type == 11) {

                        if (obj7.params[5] == arg1 && obj7.health > 0) {
                            isEnabled = true;

                            // This break leaves the while loop, not the switch. One live matching
                            // object is enough to suppress the sprite command.
                            break;
                        }
                    }

                    obj7 = obj7.next;
                }

                if (isEnabled) {

                } else if (arg3 == 1) {
                    updateSprite(arg2, 11, -1, -1);
                } else {
                    updateSprite(arg2, 12, -1, -1);
                }
                break;

            case 152: // add to the timer, clamped to 0..999
                // The 999 check runs before the addition, so a call that first reaches 999 leaves
                // the timer enabled until the next call.
                if (elapsedTime == 999) {
                    GameObject.timerEnabled = false;
                }

                elapsedTime += arg1;

                // Clamped to 0..999. For example, 990 + 20 gives 999 and 5 - 10 gives 0.
                if (elapsedTime < 0) {
                    elapsedTime = 0;
                    break;
                }

                if (elapsedTime > 999) {
                    elapsedTime = 999;
                }
                break;

            case 155:
                // True only for arg1 == 0. Any other value clears the mode.
                flagRingMode = arg1 == 0;
                break;

            case 157:
                collectFlags();
                break;
        }
    }

    /**
     * Ends a scene: it sets flag bit 0x02, switches the camera to behavior 23, and runs one more
     * object update before stopping the cinematic and returning to phase 0.
     */
    private static void finishScene() {
        flags |= 0x02;
        camera.setBehavior(23, -1);

        try {
            GameObject.updateAll();
        } catch (Exception ex) {
        }

        stopCinematic();
        setPhase(0);
    }
 }
