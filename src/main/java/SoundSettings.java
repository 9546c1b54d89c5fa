/*
 * Runs a Java ME game as a frame-driven state machine. update calls updateState once per frame,
 * and updateState sends each state's handler a phase code: 0 on entry, 1 for logic, 2 for drawing
 * and 3 on leaving. A switch asked for with requestState takes effect only at the end of the
 * frame. State 4 calls runLoadStep once per frame to load or tear down assets step by step, then
 * hands control to the state named by currentLevelType. During play, tick moves the camera and
 * objects, and a byte-code interpreter read by parseTrackTable runs cinematic tracks through
 * stepScript and executeScriptCommand. Everything shares static fields, above all the saveData
 * record, which saveGameState and loadSaveData pack into and out of the record store.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Extends ResourceLoader, whose static graphics, key, timing and resource helpers are used
 * throughout. GameListener supplies menuBottom, the width limit that drawMenuItems uses for
 * scrolling entries.
 */
public final class SoundSettings extends ResourceLoader implements GameListener {

	/**
	 * Holds the state that was current before the last switch. runMainMenu asks the sound question
	 * only when it is 4 or 16, and runMapMenu stops channel 1 unless it is 12.
	 */
	public static int previousState;
	/**
	 * Picks the handler in dispatchState. The constructor starts in state 1, and the value changes
	 * only in the switch at the end of updateState.
	 */
	public static int currentState;
	/**
	 * Written by requestState together with stateChangePending. Both are consumed together at the
	 * end of updateState.
	 */
	public static int nextState;
	public static boolean stateChangePending;
	/**
	 * While true, the next updateState sends phase 0 before anything else. It is set for the very
	 * first frame and again after every switch.
	 */
	public static boolean stateEntered;
	/**
	 * Counts updateState calls. tick collects garbage every 1000 counts, hasCapacityFor and
	 * remainingAfter measure against it, and the help screen derives its arrow bounce from it.
	 */
	public static int animTick;
	/**
	 * Sum of ResourceLoader.frameTime over all frames. The intro timeline, the arrow bounce in
	 * drawScrollBounds and the automatic page turn of the message prompt all read it.
	 */
	public static int totalTime;
	static int lastCameraY;
	/**
	 * loadMode picks the sequence in runLoadStep, loadStep is the next step to run and
	 * loadStepLimit is the last one. Both progress bars divide loadStep by loadStepLimit.
	 */
	public static int loadMode;
	public static int loadStep;
	public static int loadStepLimit;
	/**
	 * Passed to setLoadMode when the loading state starts, so it picks the sequence: 0 startup
	 * assets, 1 a level, 2 teardown, 3 teardown followed by a level. Leaving the loading state and
	 * starting gameplay both set it to 4.
	 */
	public static int gameMode;
	/**
	 * The state the loading screen requests once loading is done; tryStartLevel then sets it to
	 * -1. With 6 or 7 there is no wait for a key, and teardown reloads the splash and sprites for
	 * 6, 7 and 24.
	 */
	public static int currentLevelType;
	/**
	 * Chooses the loading screen's look: 0 draws the splash, 4 a black screen, and any other value
	 * a level card. tryStartLevel waits for a key only when the value is neither 0 nor 4.
	 */
	public static int subState;
	/**
	 * isPaused is true while a load runs, and hasMessage becomes true once loadStep passes
	 * loadStepLimit. tryStartLevel acts only when both are true.
	 */
	public static boolean isPaused;
	public static boolean hasMessage;
	/**
	 * The loading screen draws only while this is set. setLoadMode sets it, and command 114 clears
	 * it for a direct level change.
	 */
	public static boolean cinematicActive;
	public static boolean redrawAll;
	public static String levelName;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static String loadStatusText;
	/**
	 * Soft-key ids read by drawSoftKeys. -1 draws nothing, -2 draws the corner frame, and any
	 * other value draws the normal frame.
	 */
	public static int leftSoftKey = -1;
	public static int rightSoftKey = -1;
	/**
	 * When set, drawSoftKeys first paints the bottom 20 rows black.
	 */
	public static boolean clearSoftKeyBar = false;
	/**
	 * A prompt is open. While it is set, updateState sends keys to handleDialogKeys instead of
	 * running the state's logic phase.
	 */
	public static boolean dialogShown = false;
	/**
	 * Set when a prompt closes. Each state's logic phase checks it, clears it and acts on
	 * dialogTextId and dialogAnswer.
	 */
	public static boolean dialogAnswered = false;
	/**
	 * 0 for an information prompt and 1 for a yes/no question.
	 */
	public static int dialogType;
	public static int dialogTextId;
	public static String dialogMessage;
	/**
	 * A question's answer: 1 or 0 as toggled by the keys, or 2 when a cancellable question is
	 * backed out of.
	 */
	public static int dialogAnswer;
	public static boolean dialogCancellable;
	public static int defaultAnswer;
	/**
	 * Saved cursor for each menu, indexed by the slot passed to setList: 0 game menu, 1 options, 3
	 * pause menu, 5 level select, 6 character select.
	 */
	public static int[] savedSelections = new int[8];
	/**
	 * Entries of the current menu as text ids. Bit 31 marks an entry as hidden: moveSelection
	 * skips it and drawMenuItems draws it with palette 3.
	 */
	public static int[] menuItems = new int[20];
	public static int selectedItem;
	/**
	 * Index of the first row shown. The list drawers take it modulo itemCount, and moveSelection
	 * shifts it one row at a time.
	 */
	public static int firstVisibleRow;
	public static int itemCount;
	/**
	 * Height of the list window in rows. A list shows min(itemCount, visibleRows) rows.
	 */
	public static int visibleRows;
	/**
	 * Where the character select was opened from: 0 the new-game question, 1 a first new game with
	 * no character, 2 the options menu. It decides what confirming and backing out do.
	 */
	public static int characterSelectOrigin;
	/**
	 * Previous arrow bounce used by drawScrollBounds and the help screen. updateState sets it to
	 * 9999 after every phase 0.
	 */
	public static int lastBounce = 9999;
	/**
	 * Values of the two spawn records that loadLevelData passes to GameObject.spawn before the
	 * level's own records. The first record creates the object kept in camera.
	 */
	public static final int CAMERA_ENTITY_SLOT = 3;
	public static final int CAMERA_ENTITY_SUBTYPE = -1;
	public static final int DEFAULT_CAMERA_X = 0;
	public static final int LANDSCAPE_HEIGHT = 1270;
	public static final int DEFAULT_CAMERA_Y = 0;
	public static final int CINEMATIC_ENTITY_TYPE = -2;
	public static final int CINEMATIC_ENTITY_SLOT = -3;
	public static final int DEFAULT_CINEMATIC_X = 0;
	public static final int DEFAULT_CINEMATIC_Y = 0;
	public static final int DEFAULT_CINEMATIC_W = 0;
	/**
	 * Text ids of the full game menu in display order. initMenuItems removes, hides or replaces
	 * some of them for each visit.
	 */
	public static final int[] defaultMenuItems = new int[]{
		66, 39, 38, 41, 45, 46, 48, 51
	};
	/**
	 * One row per selectable level. Column 0 is the level number; column 1 is a save byte that
	 * must be nonzero before the level can be picked (-1 for always); column 2 is the save byte
	 * that computeWorldIndex checks to decide how many rows to list.
	 */
	public static final int[][] levelTable = new int[][]{
		{ 0, 56, -1 },
		{ 1, 29, 56 },
		{ 2, 30, 29 },
		{ 3, 31, 30 },
		{ 4, 32, 31 },
		{ 5, 33, 32 },
		{ 6, 34, 33 },
		{ 7, -1, 34 },
		{ 8, -1, 57 }
	};
	/**
	 * Indexed by level: the level that the pause menu's next-level entry loads, or -1 when there
	 * is none, which removes that entry.
	 */
	public static final int[] nextLevel = new int[]{
		-1, 7, 7, 7, 7, 7, 7, -1, -1, -1, -1, -1, -1, -1
	};
	/**
	 * Frames of sprite font slot 2 drawn in a row, 26 pixels apart, on help page 4.
	 */
	public static final int[] chooseOptions = new int[]{
		0
	};
	/**
	 * Text ids of the pause menu. Entry 49 is removed when there is no next level or when the
	 * level is a replay.
	 */
	public static final int[] buttonLayout = new int[]{
		67, 68, 49, 25, 46, 37, 51
	};
	/**
	 * Text ids 54, 55 and 56, the three character choices, which become characterType 1, 2 and 3.
	 */
	public static final int[] initialCodes = new int[]{
		54, 55, 56
	};
	/**
	 * Options menu entries: 25 toggles sound, 53 opens the character select and 60 asks whether to
	 * reset the save.
	 */
	public static final int[] helpLayout = new int[]{
		25, 53, 60
	};
	/**
	 * Values accepted for saveData[0], the first one being the default. That byte is passed to
	 * ResourceLoader.languageFile to name the text file.
	 */
	public static final int[] defaultSaveBytes = new int[]{
		10
	};
	/**
	 * Maps the 3-bit code built by quadrantBetween to a direction from 0 to 7.
	 */
	public static final int[] directionTable = new int[]{
		7, 6, 5, 4, 1, 0, 3, 2
	};
	/**
	 * resumeTrack is the channel-0 track to replay after an interruption, or -1 for none.
	 * musicResumeTimer first counts down the wait, then counts up through the retry window.
	 */
	static int resumeTrack = -1;
	static int musicResumeTimer = 0;
	/**
	 * Cinematic tables filled by parseTrackTable. Each track has an id and a segment count, and
	 * segmentOffsets has one start offset per segment plus the end of the last one.
	 */
	static int trackCount;
	static short[] trackIds;
	static byte[] trackSegmentCounts;
	static int segmentCount;
	static short[] segmentOffsets;
	static byte[] code;
	/**
	 * Run state kept per segment: active flag, frames since start, type, flag bits, last and
	 * current program counter, end offset, per-frame motion step, and the bound object or spawned
	 * figure.
	 */
	static boolean[] segmentActive;
	static int[] frameCounters;
	static byte[] actorTypes;
	static byte[] actorFlags;
	static int[] lastPc;
	static int[] pc;
	static int[] scriptEnds;
	static int[] offsetX;
	static int[] offsetY;
	static GameObject[] actors;
	static GameObject[] segmentFigures;
	/**
	 * The foreground range: its first segment and length. startTrack and applyTrackAction set it,
	 * and only these segments are stepped by updateForegroundSegments.
	 */
	static int activeSegmentCount;
	static int activeSegmentStart;
	/**
	 * True when the current level and track key was already in playedTrackKeys as the cinematic
	 * started. Only then can updateCinematic skip it.
	 */
	static boolean cinematicSeen;
	static GameObject currentObject;
	static GameObject activeTarget;
	/**
	 * Keys of cinematics already played, each (level << 8) + track + 1. A 0 marks a free slot, and
	 * the list fills from the front.
	 */
	static short[] playedTrackKeys = new short[128];
	static int cursorPos;
	/**
	 * HUD redraw bits: 1 repaints the bar below row 131 and 2 the weapon panel. -1, like the
	 * initial Integer.MAX_VALUE, has both bits set.
	 */
	public static int flags = Integer.MAX_VALUE;
	/**
	 * Frames left for which drawFrame draws the border.
	 */
	static int dirtyFlags;
	public static int lastMessageTime;
	/**
	 * Set when the message box must be drawn again. drawMessagePrompt clears it after drawing.
	 */
	public static boolean promptDirty;
	static int codeX;
	static int codeY;
	static int codeWidth;
	static int codeHeight;
	static int codeIndex;
	static int codeState;
	static int[] codeDigits;
	static char[] displayChars;
	static int codeTimer;
	/**
	 * Milliseconds per code round; codeLengths gives the digits per round. startCodeRound indexes
	 * both with characterType.
	 */
	static int[] timeLimits = new int[]{
		30000, 30000, 40000
	};
	static int extraCount;
	static int[] codeLengths = new int[]{
		3, 4, 5
	};
	/**
	 * True while a code round is open, so the pause menu's resume entry goes back to state 25
	 * rather than to gameplay.
	 */
	static boolean codeRoundOpen = false;
	public static boolean optionB;
	public static boolean optionA;
	/**
	 * Key sequences matched one key at a time. A, B and C toggle optionA, optionB and optionC in
	 * matchSequences; D and E unlock progress in matchUnlockSequence. Each seqIndex is the
	 * position to match next.
	 */
	public static int seqIndexA = 0;
	public static int[] sequenceA = new int[]{
		17, 9, 13, 15, 7
	};
	public static int seqIndexB = 0;
	public static int[] sequenceB = new int[]{
		17, 8, 14, 10, 12
	};
	public static int seqIndexD = 0;
	public static int[] sequenceD = new int[]{
		17, 7, 15, 13, 9
	};
	public static int menuWidth = 0;
	public static int[] sequenceE = new int[]{
		8, 9, 8, 14, 10, 14
	};
	public static boolean optionC;
	public static int seqIndexE = 0;
	public static int[] sequenceC = new int[]{
		17, 10, 12, 8, 14
	};
	/**
	 * Four counts shown on the results screen. computeBonus multiplies each by the matching entry
	 * of weights.
	 */
	public static int[] statValues = new int[4];
	public static boolean sceneReady;
	static byte[] weights = new byte[]{
		10, 25, 20, 5
	};
	/**
	 * elapsedMillis is the level's running time, measured from levelStartTime on each gameplay
	 * frame. elapsedSeconds is its whole-second copy for the results screen.
	 */
	public static long elapsedMillis;
	public static long levelStartTime;
	public static int elapsedSeconds;
	public static int bonus;
	public static int saveScore;
	/**
	 * buttonHeld and confirmPending drive the two-press confirmation on the results screen.
	 * setLoadMode clears buttonHeld before a level loads.
	 */
	public static boolean buttonHeld;
	public static boolean confirmPending;
	public static int levelBonus = 0;
	private int mapBobOffset = 0;
	private int mapBobDirection = 0;
	public static int bobOffset = 0;
	public static int bobDirection = 0;
	int scrollSpeed;
	int scrollLimit;
	int scrollOffset;
	public static long frameDelayMs = 50L;
	public static boolean finished;
	public static boolean useSimpleMenu;
	public static int phase;
	public static int scrollOffsetX;
	/**
	 * images[0] is the splash image, which the menus also draw as their background. images[1] is
	 * the pointer image drawn beside the overlay entry. fonts holds bitmap fonts and sprite sets
	 * by slot.
	 */
	public static Image[] images;
	public static SoundInfo[] fonts;
	public static SoundInfo largeSprite;
	public static SoundInfo tileSet;
	public static SoundInfo secondTileSet;
	/**
	 * One collision value per tile, unpacked from the level file by unpackNibbles and read by
	 * tileMatches.
	 */
	public static byte[] tileCollision = null;
	public static String infoText;
	public static int checkpointTime = 0;
	public static int blinkTicks = 0;
	public static boolean soundPending;
	public static int[] workVector = new int[4];
	public static boolean musicPending;
	public static int sceneIndex;
	public static int extraLevel;
	public static int sceneStep;
	public static SoundPlayer cursorSprite;
	public static boolean cameraLocked;
	/**
	 * Asks for a save, which happens in level-load step 4 or on the results screen.
	 */
	public static boolean needsSave = false;
	public static boolean sceneEnabled = true;
	/**
	 * Frames during which the pause and confirm keys are ignored. Gameplay and the results screen
	 * count it down.
	 */
	public static int cooldown = 0;
	public static boolean gameStarted = false;
	public static boolean shortText;
	/**
	 * Bits 0 to 7 mark flags earned and bits 8 to 15 mark their rewards as collected. Saved in
	 * bytes 60 to 63.
	 */
	public static int flagBits;
	public static int progress;
	public static String dialogText;
	/**
	 * baseTime is the last saved or checkpoint value of elapsedTime. drawHud blinks the timer for
	 * 30 frames whenever the two differ.
	 */
	public static int baseTime;
	public static int elapsedTime;
	/**
	 * The two values compared by command 106, set by commands 104 and 105.
	 */
	public static int operandA;
	public static int operandB;
	public static boolean loadPending;
	public static int messageLine;
	public static boolean loadDone;
	/**
	 * While set, drawHudText uses the system font with systemFontColors; otherwise it uses bitmap
	 * fonts.
	 */
	public static boolean useSystemFont = true;
	public static boolean menuVisible = false;
	public static int[] anchorPoint = new int[2];
	public static int[] savedStats = new int[12];
	public static int lastTargetX;
	public static int lastTargetY;
	/**
	 * Frames left before health regenerates again.
	 */
	public static int regenDelay;
	public static int animPos;
	public static boolean autoAdvance = false;
	/**
	 * Set by command 136 when a checkpoint is taken. A restart or a level reload then restores
	 * that checkpoint through resetLevel instead of starting the level over.
	 */
	public static boolean dialogOpen = false;
	public static boolean cinematicPlaying;
	public static boolean menuFlag = false;
	public static int subPhase;
	/**
	 * Frame time carried between logic steps in tick. Scripts step each time it reaches 66.
	 */
	public static int frameAccum;
	public static boolean introActive;
	public static boolean skipIntro;
	public static int bestScore = 0;
	/**
	 * Stage of the gameplay scene, changed only through setPhase. tick handles 0, 1, 2, 3, 7, 8
	 * and 11, setPhase builds the list screen for 5, and isBusyState treats 9 and 11 as busy.
	 */
	public static int cinematicStage = 0;
	public static boolean buttonFlag;
	public static int levelCount = 0;
	public static int pendingPopupCount;
	public static int linesPerPage;
	public static SoundPlayer introAnimation = null;
	public static boolean hudDirty = false;
	public static int scaledX;
	public static int scaledY;
	/**
	 * Visible world rectangle in fixed point (pixels << 8), written by tick after the layer is
	 * positioned.
	 */
	static int[] cameraRect = new int[4];
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Index of the level being played. It picks rows of the level tables and the level file.
	 */
	public static int currentLevel = 0;
	/**
	 * camera is the object the view follows, with fixed-point position. currentGame is the player,
	 * and activeEntity is what the camera aims at, normally the player.
	 */
	public static GameObject camera;
	public static GameObject currentGame;
	public static GameObject activeEntity;
	/**
	 * 0 means no character has been chosen yet; 1 to 3 are the choices. startCodeRound also uses
	 * it to pick the round's time and length.
	 */
	public static int characterType = 1;
	public static int selectedOption;
	public static boolean skipNextPaint;
	/**
	 * Id of the object that loadLevelData sets as the player's targetObject once the level is
	 * built.
	 */
	public static int initialOffset = -20;
	public static int pendingStep;
	public static boolean blinkOn = true;
	/**
	 * The 69-byte save record. Byte 0 names the text file, 1 holds the sound flag, 2 the volume
	 * and 8 the character; 24 to 27 hold the time, 29 to 36 and 56 level completion, 41 to 48 ammo
	 * and score, and 60 to 63 flagBits.
	 */
	public static byte[] saveData;
	public static int[] systemFontColors;
	public static boolean musicOn;
	public static boolean bonusFlag;
	public static int soundState;
	public static int lastTimer;
	public static int musicState;
	public static int sceneCounter;
	public static String currentText = null;
	public static short[] menuText = new short[100];
	public static int levelStep;
	public static int queueLength;
	public static int queueHead;
	public static int queueTail;
	public static String currentTitle;
	public static short[] fullTextData = null;
	public static int minOffset;
	public static int[][] flagGroups = null;
	public static int[] levelData = null;
	public static int autoExitTicks = 0;
	public static String textPath = null;
	/**
	 * Portrait object for the list screen, set by command 119.
	 */
	public static GameObject mainActor = null;
	public static SoundPlayer hudSprite = null;
	public static SoundPlayer titleSprite = null;
	public static short[] lineOffsets;
	public static String fullText = null;
	public static short[][] lineData = null;
	public static short[] glyphData = null;
	/**
	 * Highlighted row of the level select, kept in savedSelections[5] between visits.
	 */
	public static int highlightIndex = 0;
	public static int introTicks = 0;
	public static int randomDelay = 50;
	/**
	 * Frames spent waiting in stages 7 and 8, capped at 450 by tick.
	 */
	public static int idleTicks = 0;
	public static SoundPlayer popupSprite = null;
	public static SoundPlayer menuSpriteAlt = null;
	public static SoundPlayer menuAlt = null;
	public static int scoreCounter;
	public static boolean alternateFlag;
	public static boolean pauseRequested;
	public static boolean bonusReady = false;
	/**
	 * Entries of the list screen built by commands 119 and 120, each a text id and a value.
	 */
	public static int[][] levelTable2;
	/**
	 * Rows of {result, save byte}. findCompletedRow returns the result of the highest row whose
	 * byte is set.
	 */
	public static final int[][] completionTable = new int[][]{
		{ 1, 56 },
		{ 2, 29 },
		{ 3, 30 },
		{ 4, 31 },
		{ 5, 32 },
		{ 6, 33 },
		{ 7, 34 },
		{ 8, 35 },
		// 9: every level is done, and the game menu drops Continue.
		{ 9, 36 }
	};
	/**
	 * Resource names of the level files, read by currentLevel through labelKeys.
	 */
	public static final String[] levelPaths = new String[]{
		"/11", "/12", "/14", "/16", "/15", "/17", "/17", "/18", "/19"
	};
	/**
	 * For each level, the sprite entry of "/7" loaded into tileSet, read through levelSpriteIndex.
	 */
	public static final int[] levelThemes = new int[]{
		1, 2, 1, 1, 0, 2, 2, 1, 0
	};
	/**
	 * For each level, the palette bit mask for tileSet, read through levelSpriteMask. The first
	 * set bit picks the palette.
	 */
	public static final int[] stageCounts = new int[]{
		1, 1, 1, 1, 1, 1, 4, 1, 4
	};
	/**
	 * conditionFlag holds the result of the last condition chain. When command 103 with 1 sets
	 * conditionNegated, comparisons OR into it instead of ANDing.
	 */
	static boolean conditionFlag = false;
	static int[] directionTableB;
	static boolean menuNeedsRedraw = false;
	static boolean conditionNegated;
	static int retryCount;
	public static long timeStamp;
	public static int lastPendingIndex;
	public static boolean exitRequested;
	/**
	 * Frames of shake left, its size in pixels, and the side picked last (0 to 3).
	 */
	public static int shakeFrames;
	public static int shakeAmplitude;
	public static int fadeTimer = -10;
	public static int pendingKey = -1;
	/**
	 * The object whose params[6] names the object that the code screen animates when the round is
	 * solved.
	 */
	static GameObject gameFlow;
	static int[] rowOffsets = null;
	static int pendingRow;
	public static int fieldT;
	public static boolean autoExit;
	/**
	 * Aliases: labelKeys, levelSpriteIndex and levelSpriteMask refer to the same arrays as
	 * levelPaths, levelThemes and stageCounts.
	 */
	public static String[] labelKeys = levelPaths;

	public static int[] levelSpriteIndex = levelThemes;

	public static int[] levelSpriteMask = stageCounts;

	static int[] tileLayout;
    public static int region;
    public static int auxCounter;
    public static int messageLineCount;
    static int codeStage;
    public static int shakeDirection;
    /**
     * Paged layout of the current message built by wrapLines: entry 0 is the line count, followed
     * by an end offset and a width for each line.
     */
    public static short[] pagedLayout = new short[100];
    static int lastY;
    static int tickCount;
    static int pauseTicks;
    public static int cinematicStage2;
    public static String statusText;
    public static boolean toggleState;
    public static int[] startPos;
    /**
     * When cameraTracking is set, command 113 also sets cameraFollow.
     */
    public static boolean cameraTracking;
    public static boolean cameraFollow;
    public static boolean flagRingMode;
    public static boolean replayMode;
    public static int optionIndex;
    public static int movingObjectCount;
    public static int moveTimer;
    static int selectedLevelId;
   /**
    * cameraSettled stops the camera chasing while the player stands still. leadRight and leadLeft
    * remember the horizontal look-ahead between frames.
    */
   public static boolean cameraSettled;
   public static boolean leadRight;
   public static boolean leadLeft;
   public static int levelIndex;
   /**
    * drawHud repaints the weapon panel only while this is -1.
    */
   public static int ammoType = -1;
   public static int menuIndex;
   public static int menuOffset;
   public static int[] slotValues = new int[8];
   public static int scrollX;
   public static final int[] slotCodes = {66, 39, 38, 41, 45, 46, 48, 51};
   static int transitionTicks;
   /**
    * Milliseconds left for the popup after an auto exit; drawFrame draws the popup while this is
    * positive.
    */
   static int popupTimer;
   static int regionX;
   static int regionY;
   static int regionWidth;
   static int regionHeight;
   static int regionStep;
   static int regionCount;
   static int regionIndex;
   static int[] regionData;
   public static int displayScore;
   public static int displayTime;
   public static int displayLives;
   public static int blink;
   public static boolean forceBusy;
   public static int prevPhase;
   public static boolean showFps;
   /**
    * The latest layout from a font's wrapText, shared by several screens.
    */
   public static short[] textLayout;
   public static int[] levelLineCounts;
   public static SoundPlayer helpSprite;
   public static SoundPlayer menuSprite;
	public static int loadStep3;
	public static int menuSelection;
	static int[] stageValues;
	/**
	 * pressedKeyTimer shows the pressed keypad button for 3 frames, feedbackTimer counts 6 frames
	 * after a correct digit, pressedKey is the button's frame index, and digitOffset is the hint
	 * distance to the expected digit.
	 */
	static int pressedKeyTimer;
	static int feedbackTimer;
	static int pressedKey;
	/**
	 * Milliseconds left in the round, digits entered so far, and digits needed.
	 */
	static int timeLeft;
	static int enteredCount;
	static int digitOffset;
	static int codeLength;
	public static int seqIndexC;
	public static byte[] extraData;

    static int stageIndex;
    static int stageCount;
    static int stageTimer;
    static int stageDelay;
    static byte[] recordData;
    static boolean recordDirty;
    static int pendingState;
    static int inputDelay;
    static int overlayMode;
    public static int scoreTotal;
    public static int waitTicks;
    public static boolean introShown;
    public static int resumeState;
    public static byte[] workBuffer;
    public static int loadCounter;
    public static int loadTimer;

	static int pendingValue;

	static {
		int[] resourceRanges = {15, 2, 20, 4, 194, 2, 31, 2, 65, 1};
		int[] extraTiles = {27, 28};
		int[] extraStates = {6, 7};
		systemFontColors = new int[]{0xffff00, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff};
		int[] sizes = {13, 10, 10, 9, 11, 9};
		int[] frameOffsets = {0, 240, 352, 466, 580, 637, 738, 852, 966};
		int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
	}

	/**
	 * Sets up the state-machine fields, then creates a MIDI player from entry 0 of resource "/3".
	 * Any exception from reading or creating the player is ignored, and the resource is closed in
	 * either case.
	 */
	private static void initSoundPlayer() {
		// -1 in both fields means there is no previous state and no pending one. stateEntered makes
		// the first update run phase 0.
		previousState = -1;
		nextState = -1;
		stateChangePending = false;
		stateEntered = true;
		animTick = 0;
		totalTime = 0;
		ResourceLoader.openResource("/3");
		try {
			final byte[] bs = ResourceLoader.readResource(0);
			Manager.createPlayer(new ByteArrayInputStream(bs), "audio/midi");
		} catch (final Exception e) {
		}
		ResourceLoader.closeResource();
	}

	/**
	 * Only records the target. The switch happens at the end of updateState, after this frame's
	 * phases, so a later call in the same frame replaces an earlier one.
	 */
	public static void requestState(int state) {
		nextState = state;
		stateChangePending = true;
	}

	/**
	 * Sends the phase code to the handler of currentState. A state number with no case, such as 5
	 * or 9, runs nothing in any phase.
	 */
	private void dispatchState(final int phase) throws Exception {
		switch (currentState) {
			case 1:
				handleLoadingEvent(phase);
				break;
			case 2:
				handleIntroEvent(phase);
				break;
			case 3:
				runMainMenu(phase);
				break;
			case 4:
				runLoadingScreen(phase);
				break;
			case 6:
				runGameMenu(phase);
				break;
			case 7:
				runLevelSelect(phase);
				break;
			case 8:
				runOptionsMenu(phase);
				break;
			case 10:
				runMapMenu(phase);
				break;
			case 13:
				runStatsScreen(phase);
				break;
			case 14:
				runCharacterSelect(phase);
				break;
			case 18:
				runCredits(phase);
				break;
			case 17:
				runGameplay(phase);
				break;
			case 24:
				runPromotion(phase);
				break;
			case 23:
				handleResultEvent(phase);
				break;
			case 25:
				runCodeEntry(phase);
				break;
		}
	}

	/**
	 * Runs one frame. While a prompt is open, the state only draws behind it; on the frame the
	 * prompt closes, the state's logic phase runs. Without a prompt, the state runs logic and then
	 * drawing, and the soft keys are drawn on top.
	 */
	private void updateState() throws Exception {
		// In gameplay, the layer's Y is sampled before any phase runs, so this frame sees last
		// frame's camera height.
		if (currentState == 17) {
			lastCameraY = SoundBase.getY(1);
		}
		if (stateEntered) {
			stateEntered = false;
			dispatchState(0);
			// menuNeedsRedraw is set after phase 0, so the new state's first draw phase repaints
			// fully even if phase 0 drew nothing.
			lastBounce = 9999;
			menuNeedsRedraw = true;
		}

		if (dialogShown) {
			handleDialogKeys();
			if (menuNeedsRedraw || ResourceLoader.interrupted) {
				dispatchState(2);
				menuNeedsRedraw = false;
				// The draw phase may have cleared dialogShown, so the menu is drawn only if it is
				// still open.
				if (dialogShown) {
					drawDialog(ResourceLoader.graphics);
					drawDialogSoftKeys(ResourceLoader.graphics);
				}
			}

			if (!dialogShown) {
				// resetKeys runs before the logic phase, and that phase then reads the result
				// through dialogAnswered rather than from a key.
				ResourceLoader.resetKeys();
				dispatchState(1);
			}
		} else {
			dispatchState(1);
			// If the logic phase has just opened a prompt, this frame draws nothing. The prompt
			// branch draws it on the next frame, because showDialog, showText and showQuestion all
			// set menuNeedsRedraw.
			if (!dialogShown) {
				dispatchState(2);
				if (currentState == 25) {
					setSoftKeys(-2, -1, false);
					drawSoftKeys();
				}
				drawSoftKeys();
			}
		}

		// A requested switch is applied only here, after this frame's phases. The old state gets
		// phase 3 first. Setting stateEntered makes the new state receive phase 0 on the next
		// frame. previousState keeps the previous state, and nextState -1 means no switch is
		// pending.
		if (stateChangePending) {
			dispatchState(3);
			stateChangePending = false;
			stateEntered = true;
			previousState = currentState;
			currentState = nextState;
			nextState = -1;
		}
		animTick++;

		// totalTime adds up frame time, while animTick counts frames.
		totalTime += ResourceLoader.frameTime;
		updateMusicResume();
	}

	/**
	 * Prepares a staged load: stores the mode, clears hasMessage, starts from step 0 and marks the
	 * load as running. Mode 0 has 27 steps, mode 1 has 48 and drops fonts[15], and mode 2 has 4
	 * and keeps the simple menu only when the next state is 6 or 7. Any other mode keeps the
	 * previous limit and useSimpleMenu.
	 */
	private static void setLoadMode(final int mode) {
		hasMessage = false;
		isPaused = true;
		loadStep = 0;
		loadMode = mode;
		loadStatusText = "";
		switch (loadMode) {
			case 0:
				loadStepLimit = 27;
				useSimpleMenu = true;
				break;
			case 1:
				buttonHeld = false;
				fonts[15] = null;
				GameObject.spawnIndex = 0;
				loadStepLimit = 48;
				useSimpleMenu = false;
				break;
			case 2:
				loadStepLimit = 4;
				if (currentLevelType != 7 && currentLevelType != 6) {
					useSimpleMenu = false;
					break;
				}
				useSimpleMenu = true;
				break;
		}
		cinematicActive = true;
		redrawAll = true;
	}

	/**
	 * Called once loading is done. For subState values other than 0 and 4, with a target other
	 * than 6 or 7, it waits for key 11 or 5 to be held and resets levelStartTime on each waiting
	 * frame, so the level clock starts at the press. Otherwise it requests currentLevelType, sets
	 * cooldown to 10 and returns true.
	 */
	private static boolean tryStartLevel() {
		if (isPaused && hasMessage) {
			if (subState != 0 && subState != 4 && !ResourceLoader.isKeyDown(11) && !ResourceLoader.isKeyDown(5) && currentLevelType != 6 && currentLevelType != 7) {
				levelStartTime = System.currentTimeMillis();
				ResourceLoader.resetKeys();
				return false;
			}
			cooldown = 10;
			requestState(currentLevelType);
			isPaused = false;
			currentLevelType = -1;
			ResourceLoader.resetKeys();
			return true;
		} else {
			ResourceLoader.resetKeys();
			return false;
		}
	}

	/**
	 * Rebuilds the level's objects from entry 4 of the level file. It makes sure the 15-entry pool
	 * exists, spawns the camera and a second fixed entity, resets points and nodes, and parses
	 * records until the data ends. Type 9 records add a point, type 10 records add a node with
	 * twelve links, and other types go to GameObject.spawn. currentGame is dereferenced at the
	 * end, so it must be set by then.
	 */
	private static void loadLevelData(final byte[] data) {
		if (GameObject.pool == null) {
			GameObject.pool = new GameObject[15];
		}
		int offset = 0;
		camera = GameObject.spawn(new int[]{
			CAMERA_ENTITY_SLOT, CAMERA_ENTITY_SUBTYPE, DEFAULT_CAMERA_X, LANDSCAPE_HEIGHT, DEFAULT_CAMERA_Y
		});
		GameObject.spawn(new int[]{
			CINEMATIC_ENTITY_TYPE, CINEMATIC_ENTITY_SLOT, DEFAULT_CINEMATIC_X, DEFAULT_CINEMATIC_Y, DEFAULT_CINEMATIC_W
		});
		GameObject.pointCount = 0;
		GameObject.nodeCount = 0;
		// Records are little-endian 16-bit words; word 4 holds the number of words after the 5-word header.
		while (offset < data.length) {
			// Word 4 of a record sits at byte 8 of that record. For example, a length word of 12
			// gives a 17-word record of 34 bytes. A type 10 record needs at least 17 words,
			// because words 5 to 16 are read.
			final int len = (data[offset + 8 + 1] & 255) << 8 | data[offset + 8] & 255;
			final int count = len + 5;
			final int[] values = new int[count];
			for (int k = 0; k < count; k++) {
				values[k] = (data[offset + 1] & 255) << 8 | data[offset] & 255;
				offset += 2;
			}
			if (values[0] == 9) {
				// Coordinates in words 2 and 3 are shifted left by 8 into the fixed-point form
				// that object positions use.
				GameObject.points[GameObject.pointCount][0] = values[1];
				GameObject.points[GameObject.pointCount][1] = values[2] << 8;
				GameObject.points[GameObject.pointCount][2] = values[3] << 8;
				GameObject.pointCount++;
			} else if (values[0] == 10) {
				GameObject.nodes[GameObject.nodeCount][12] = values[1];
				GameObject.nodes[GameObject.nodeCount][13] = values[2] << 8;
				GameObject.nodes[GameObject.nodeCount][14] = values[3] << 8;
				// A link word of 0 becomes -1, so 0 cannot serve as a link value.
				GameObject.nodes[GameObject.nodeCount][0] = values[5] == 0 ? -1 : values[5];
				GameObject.nodes[GameObject.nodeCount][1] = values[6] == 0 ? -1 : values[6];
				GameObject.nodes[GameObject.nodeCount][2] = values[7] == 0 ? -1 : values[7];
				GameObject.nodes[GameObject.nodeCount][3] = values[8] == 0 ? -1 : values[8];
				GameObject.nodes[GameObject.nodeCount][4] = values[9] == 0 ? -1 : values[9];
				GameObject.nodes[GameObject.nodeCount][5] = values[10] == 0 ? -1 : values[10];
				GameObject.nodes[GameObject.nodeCount][6] = values[11] == 0 ? -1 : values[11];
				GameObject.nodes[GameObject.nodeCount][7] = values[12] == 0 ? -1 : values[12];
				GameObject.nodes[GameObject.nodeCount][8] = values[13] == 0 ? -1 : values[13];
				GameObject.nodes[GameObject.nodeCount][9] = values[14] == 0 ? -1 : values[14];
				GameObject.nodes[GameObject.nodeCount][10] = values[15] == 0 ? -1 : values[15];
				GameObject.nodes[GameObject.nodeCount][11] = values[16] == 0 ? -1 : values[16];
				GameObject.nodeCount++;
			} else {
				GameObject.spawn(values);
			}
		}
		currentGame.targetObject = GameObject.findById(initialOffset);
	}

	/**
	 * Expands each byte into two collision values, high nibble first; for example, 0x3C gives 3
	 * and then 12. The result has twice as many entries as the input, and tileMatches indexes it
	 * by tile number.
	 */
	private static void unpackNibbles(final byte[] packed) {
		tileCollision = new byte[packed.length << 1];

		int j = 0;
		for (int i = 0; i < packed.length; i++) {
			tileCollision[j++] = (byte) (packed[i] >> 4 & 15);
			tileCollision[j++] = (byte) (packed[i] & 15);
		}
	}

	/**
	 * Runs one step of a staged load per call. loadMode selects the sequence: 0 for the startup
	 * assets, 1 for a level, and 2 or 3 to tear a level down. loadStep then advances by one until
	 * it passes loadStepLimit. Step numbers with no case simply advance.
	 */
	private void runLoadStep()
	{
		if (loadMode == 0)
		{
			switch (loadStep)
			{
				case 1:
				{
					// Two sprite buffers are set up here, and teardown step 3 frees buffer 0
					// again.
					SoundInfo.initBuffers(2);
					SoundInfo.setBufferSize(0, 150);
					SoundInfo.setBufferSize(1, 20);
					loadStatusText = "OPEN FONT PACK --";
					// The font pack stays open through steps 2 and 3 and is closed in step 4, so
					// these steps depend on running in order.
					ResourceLoader.openResource("/2");
				}
				break;

				case 2:
				{
					loadStatusText = "FONTS --";
					if (fonts[3] == null)
					{
						// The slot is filled only when empty, so a repeat of mode 0 reuses the
						// font already loaded.
						fonts[3] = loadSpriteSet(1, 7, true, false);
					}
				}
				break;

				case 3:
				{
					if (fonts[2] == null)
					{
						fonts[2] = loadSpriteSet(2, 1, true, true);
					}
					// Both text fonts share one character map, read from entry 0 of the font pack.
					fonts[2].setPalette(0);
					loadStatusText = "CHARACTER MAPPING TABLE --";
					short[] charMap = (short[])ResourceLoader.readCharMap(0);
					fonts[2].setCharMap(charMap);
					fonts[3].setCharMap(charMap);
				}
				break;

				case 4:
				{
					loadStatusText = "CLOSE FONT PACK --";
					ResourceLoader.closeResource();
					loadSoundEngine();
				}
				break;

				case 5:
				{
					loadStatusText = "LOAD SPLASH IMAGE --";
					if (images[0] == null)
					{
						ResourceLoader.openResource("/5");
						byte[] data = ResourceLoader.readResource(0);
						images[0] = Image.createImage(data, 0, data.length);
					}
				}
				break;

				case 6:
				{
					loadStatusText = "LOAD ARROW IMAGE --";
					loadArrowImage();
				}
				break;

				case 7:
				{
					// Clears the table to -1, then fills twelve entries. The two codes that
					// isKeyPressed treats as one direction get the same value: 4 and 12 get 0, and
					// 1 and 8 get 4. The single-key diagonal codes 9, 7, 13 and 15 get 2, 6, 10
					// and 14.
					for (int i = 0; i < GameObject.frameIndexTable.length; i++)
					{
						GameObject.frameIndexTable[i] = -1;
					}
					GameObject.frameIndexTable[4] = 0;
					GameObject.frameIndexTable[3] = 8;
					GameObject.frameIndexTable[1] = 4;
					GameObject.frameIndexTable[2] = 12;
					GameObject.frameIndexTable[12] = 0;
					GameObject.frameIndexTable[10] = 8;
					GameObject.frameIndexTable[8] = 4;
					GameObject.frameIndexTable[14] = 12;
					GameObject.frameIndexTable[9] = 2;
					GameObject.frameIndexTable[7] = 6;
					GameObject.frameIndexTable[13] = 10;
					GameObject.frameIndexTable[15] = 14;

					loadStatusText = "OPEN SPRITES PACK --";
					ResourceLoader.openResource("/4");
					loadStatusText = "SPRITES --";
				}
				break;

				case 8:
				{
					fonts[4] = loadSpriteSet(3, 1, true, true);
				}
				break;

				case 12:
				{
					fonts[8] = loadSpriteSet(7, 1, true, true);
				}
				break;

				case 13:
				{
					fonts[9] = loadSpriteSet(8, 1, true, true);
					fonts[9].setAnimationFrame(1);
				}
				break;

				case 16:
				{
					fonts[12] = loadSpriteSet(11, 1, true, true);
				}
				break;
				
				case 17:
				{
					fonts[13] = loadSpriteSet(12, 1, true, true);
				}
				break;
				
				case 18:
				{
					fonts[14] = loadSpriteSet(13, 1, true, true);
				}
				break;

				case 20:
				{
					ResourceLoader.closeResource();
					ResourceLoader.openResource("/8");
					// A fresh 31-slot array replaces any previous sprite fonts, and only slots 2
					// and 21 are filled here.
					GameObject.spriteFonts = new SoundInfo[31];
					GameObject.spriteFonts[2] = loadSpriteSet(2, 1, true, true);
					GameObject.spriteFonts[21] = loadSpriteSet(21, 1, true, true);
				}
				break;

				case 21:
				{
					loadStatusText = "CLOSE SPRITES PACK --";
					ResourceLoader.closeResource();
					titleSprite = new SoundPlayer(fonts[9], 0, 0);
					titleSprite.setAnimation(15, -1);
					popupSprite = new SoundPlayer(fonts[9], ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() >> 1);
					hudSprite = new SoundPlayer(fonts[9], ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() >> 1);
					hudSprite.setAnimation(22, -1);
					// Jumps to 23. The increment at the end of the call makes the next step 24, so
					// steps 22 and 23 never run in mode 0.
					loadStep = 23;
				}
				break;

				case 25:
				{
					loadStatusText = "MERC --";
				}
				break;

				case 26:
				{
					loadStatusText = "INITIALIZE IGP --";
					// Twenty slots holding the same key-to-slot mapping that keyToSlot returns.
					// For example, codes 1 and 8 hold 21, 2 and 14 hold 32, and 5, 11 and 18 hold
					// 25.
					tileLayout = new int[20];
					tileLayout[0] = 0;
					tileLayout[1] = 21;
					tileLayout[2] = 32;
					tileLayout[3] = 23;
					tileLayout[4] = 24;
					tileLayout[5] = 25;
					tileLayout[6] = 0;
					tileLayout[7] = 0;
					tileLayout[8] = 21;
					tileLayout[9] = 0;
					tileLayout[10] = 23;
					tileLayout[11] = 25;
					tileLayout[12] = 24;
					tileLayout[13] = 0;
					tileLayout[14] = 32;
					tileLayout[15] = 0;
					tileLayout[16] = 0;
					tileLayout[17] = 0;
					tileLayout[18] = 25;
					tileLayout[19] = 26;
				}
				break;

				default:
				break;
			}
		}
		else
			if (loadMode == 1)
			{
				// Garbage is collected before every level-load step, because each step allocates
				// large tables or sprite sets.
				System.gc();
				switch (loadStep)
				{
					case 4:
					{
						// needsSave is cleared right after saving so the state is written only
						// once per reset.
						if (needsSave)
						{
							saveGameState();
							needsSave = false;
						}
						stopSound(0);
						// Bytes 53 and 54 of the save are cleared before the level state is reset,
						// and byte 53 is cleared again when loading ends.
						saveData[53] = 0;
						saveData[54] = 0;
						GameObject.initState();
					}
					break;

					case 5:
					{
						// Loads the tiles into layer 1 with whatever tileSet holds at this point.
						// It then reads the level's sprite set from "/7" into tileSet, and step 6
						// loads the tiles again with it.
						ResourceLoader.openResource(labelKeys[currentLevel]);
						try
						{
							screenWidth = ResourceLoader.getScreenWidth();
							screenHeight = ResourceLoader.getScreenHeight();
							// Half the screen in fixed point; for example, a width of 128 gives 64
							// << 8 = 16384. These values are passed to scaleCoord wherever the
							// camera's target is computed.
							scaledX = screenWidth >> 1 << 8;
							scaledY = screenHeight >> 1 << 8;
							SoundBase.setClip(128, 131, 8, 8);
							SoundBase.loadTileSet(1, ResourceLoader.readResource(0), ResourceLoader.readResource(1), null, tileSet, true, 16, 0, 0);
							ResourceLoader.closeResource();
							System.gc();
							Thread.sleep(50L);
						}
						catch (Exception ignored)
						{
						}
						ResourceLoader.openResource("/7");

						tileSet = loadSpriteSet(levelSpriteIndex[currentLevel], levelSpriteMask[currentLevel], true, true);
						// use the first palette set in the mask
						int mask = levelSpriteMask[currentLevel];
						for (int palette = 0; mask >> palette != 0; palette++)
						{
							if (((mask >> palette) & 1) != 0)
							{
								tileSet.setPalette(palette);
								break;
							}
						}
						ResourceLoader.closeResource();

						// Levels 0 and 5 also load fonts[16], which paintCodeLock and drawMessage
						// draw from.
						if (currentLevel == 5 || currentLevel == 0)
						{
							ResourceLoader.openResource("/4");
							fonts[16] = loadSpriteSet(15, 1, true, true);
							ResourceLoader.closeResource();
						}
					}
					break;

					case 6:
					{
						// The level file stays open after this step, so steps 7 and 8 can read
						// entries 4 and 5; step 8 closes it.
						ResourceLoader.openResource(labelKeys[currentLevel]);
						try
						{
							SoundBase.loadTileSet(1, ResourceLoader.readResource(0), ResourceLoader.readResource(1), null, tileSet, true, 16, 0, 0);
							SoundBase.setTileRange(1, 0, 0);
							mapWidth = SoundBase.getMapWidth(1);
							mapHeight = SoundBase.getMapHeight(1);
							unpackNibbles(ResourceLoader.readResource(3));
						}
						catch (Exception ignored)
						{
						}
					}
					break;

					case 7:
					{
						// The player reference is cleared before loadLevelData rebuilds every
						// object.
						currentGame = null;
						loadLevelData(ResourceLoader.readResource(4));
					}
					break;

					case 8:
					{
						parseTrackTable(ResourceLoader.readResource(5));
						ResourceLoader.closeResource();
					}
					break;

					// Closes whatever is open and opens the character pack. Step 9 loads character
					// sprite 0, and the default branch loads sprites 1 to 4 on steps 10 to 13,
					// each loadStep - 9.
					case 9:
					{
						ResourceLoader.closeResource();
						ResourceLoader.openResource("/9");
						GameObject.loadCharSprite(loadStep - 9);
					}
					break;

					// Opens the object pack. Steps 14 to 44 load object sprites 0 to 30 (loadStep
					// - 14), and step 45 closes the pack.
					case 14:
					{
						ResourceLoader.openResource("/8");
						GameObject.loadObjSprite(loadStep - 14);
					}
					break;

					case 45:
					ResourceLoader.closeResource();
					break;

					// Builds the game from the loaded objects, creates the cursor sprite when
					// fonts[9] exists, and clears the exit, cursor, message and statistics state
					// left from the previous level.
					case 46:
					GameObject.setupGame();
					if (fonts[9] != null)
					{
						cursorSprite = new SoundPlayer(fonts[9], 0, 0);
						cursorSprite.setAnimation(5, -1);
					}
					buildCircleMask();
					autoExitTicks = 0;
					exitRequested = false;
					autoExit = false;
					cursorPos = 0;
					cinematicPlaying = false;
					pendingPopupCount = 0;
					resetStats();
					sceneReady = false;
					break;

					case 47:
					try
					{
						// Loads texts from the file that languageFile names for saveData[0],
						// passing 2 + currentLevel. A failure is ignored, and the level starts
						// without those texts.
						ResourceLoader.loadTexts(new StringBuffer().append("/").append(ResourceLoader.languageFile(saveData[0])).toString(), 1, 2 + currentLevel);
					}
					catch (Exception ignored)
					{
					}
					levelData = new int[2];
					activeEntity = currentGame;
					// The camera is placed on the player with scaleCoord and scaledX/scaledY, the
					// same way tick computes its target, so play starts with the view already on
					// the player.
					camera.posX = ResourceLoader.scaleCoord(activeEntity.posX, scaledX);
					camera.posY = ResourceLoader.scaleCoord(activeEntity.posY, scaledY);
					lastPendingIndex = -1;
					// bestScore starts at the largest int, so any real value is lower.
					bestScore = 0x7fffffff;
					scoreCounter = 0;
					setPhase(0);
					break;

					default:
					if (loadStep > 14 && loadStep < 45)
					{
						GameObject.loadObjSprite(loadStep - 14);
						break;
					}
					if (loadStep > 9 && loadStep < 14)
					{
						GameObject.loadCharSprite(loadStep - 9);
					}
					break;
				}
			}
			else
				if (loadMode == 2 || loadMode == 3)
				{
					// Only a teardown bound for states 6, 7 and 24 reloads the splash image and
					// sprites.
					boolean reloadsSplash = currentLevelType == 6 || currentLevelType == 7;
					// Only teardowns bound for states 6, 7 or 24 reload the splash image and the
					// menu sprites.
					if (currentLevelType == 24)
					{
						reloadsSplash = true;
					}
					switch (loadStep)
					{
						case 0:
						{
							loadStatusText = "ENTITIES --";
							try
							{
								GameObject.spriteList = null;
								GameObject.clearSprites();
								actors = null;
								segmentFigures = null;
								GameObject.releaseResources();
							}
							catch (Exception er)
							{
							}
						}
						break;

						case 1:
						{
							loadStatusText = "SPRITES --";
							GameObject.unloadSprites();
							fonts[16] = null;
						}
						break;

						case 2:
						{
							loadStatusText = "TILESETS --";
							// tileSet must be loaded when this step runs, because it is released
							// without a null check.
							tileSet.release();
							tileSet = null;
							if (secondTileSet != null)
							{
								secondTileSet.release();
								secondTileSet = null;
								SoundBase.setLayerActive(0);
							}
							SoundBase.setLayerActive(1);
							// Mode 3 turns into mode 1 after the tilesets are released. The
							// remaining steps then follow the level-load sequence from step 3 on,
							// so one loading screen both unloads the old level and builds the next
							// one.
							if (loadMode == 3)
							{
								loadMode = 1;
							}
							levelData = null;
						}
						break;

						case 3:
						{
							SoundInfo.freeBuffer(0);
						}
						// The splash is created from its bytes. If creation throws, garbage is
						// collected and creation is tried once more; a second failure propagates.
						if (reloadsSplash)
						{
							ResourceLoader.openResource("/5");
							byte[] splash = ResourceLoader.readResource(0);
							try
							{
								images[0] = Image.createImage(splash,0,splash.length);
							}
							catch (Exception ignored)
							{
								System.gc();
								images[0] = Image.createImage(splash,0,splash.length);
							}
							ResourceLoader.closeResource();
							loadSoundEffect(0);
						}
						if (reloadsSplash)
						{
							ResourceLoader.openResource("/4");
							fonts[15] = loadSpriteSet(14, 1, true, true);
							ResourceLoader.closeResource();
							ResourceLoader.openResource("/8");
							GameObject.spriteFonts = new SoundInfo[31];
							GameObject.spriteFonts[2] = loadSpriteSet(2, 1, true, true);
							ResourceLoader.closeResource();
							// gameStarted makes runGameMenu restart menu music on its next entry.
							gameStarted = true;
							finished = false;
						}
						break;

						default:
						break;
					}
				}
			// hasMessage stays true once the last step has run, so later calls neither step nor
			// repeat the finishing work.
			if(!hasMessage)
			{	
				loadStep++;
					
				// With a limit of 27, steps 0 to 27 run, and hasMessage is set on the call that
				// moves loadStep to 28.
				if (loadStep > loadStepLimit)
				{
					hasMessage = true;
					if (loadMode == 1)
					{
						playSound(0, 1, false);
					}
					
					// A finished level load ends in one of three ways: a checkpoint taken by
					// command 136 (dialogOpen set, bonusFlag clear) is restored by resetLevel; a
					// replay (bonusFlag set) takes fixed stats from ItemStats; otherwise a level
					// after 0 reloads ammo and progress from the save.
					if (loadMode == 1 && dialogOpen && !bonusFlag)
					{
						resetLevel();
					}
					else if (loadMode == 1 && currentLevel < 10 && bonusFlag)
					{
						// Inventory slots 8 and 2 take columns 1 and 0 of the level's ItemStats
						// row, and both armor values take slot 2.
						GameObject.inventory[8] = ItemStats.itemStats[currentLevel][1];
						GameObject.inventory[2] = ItemStats.itemStats[currentLevel][0];
						currentGame.armor[1] = GameObject.inventory[2];
						currentGame.armor[2] = GameObject.inventory[2];

						if (currentGame.armor[1] > 0)
						{
							currentGame.armor[4] = 0;
							currentGame.armor[3] = 0;
						}
					}
					else if (loadMode == 1 && !dialogOpen && !bonusFlag && currentLevel > 0)
					{
						try
						{
							refreshPlayerState();
							loadSaveData();
						}
						catch(Exception er)
						{}

						// After this assignment savedStats and inventory are the same array.
						// statsModified lets runMapMenu put it back when the player quits to the
						// menu.
						GameObject.savedStats = GameObject.inventory;
						GameObject.statsModified = true;
					}
					saveData[53] = 0;
				}
				System.gc();
			}

		}
	/**
	 * Thin entry point to createSpriteSet, called for every sprite set and font loaded here.
	 */
	static SoundInfo loadSpriteSet(int spriteFileId, int paletteMask, boolean doLoadFrames, boolean doInitFrames)
	{
        return createSpriteSet(spriteFileId, paletteMask, doLoadFrames, doInitFrames);
    }

	/**
	 * Reads entry spriteFileId of the open pack, returning null when the entry is empty. For each
	 * set bit p of paletteMask, addEntry(p, ...) is called when doLoadFrames is set, and build
	 * runs only when both flags are set. For example, mask 3 adds palettes 0 and 1.
	 */
	private static SoundInfo createSpriteSet(int spriteFileId, int paletteMask, boolean doLoadFrames, boolean doInitFrames)
	{
		SoundInfo spriteSet = new SoundInfo();
		byte[] data;
		if ((data = ResourceLoader.readResource(spriteFileId)).length > 0)
		{
			spriteSet.loadData(data, 0);
			for (int p = 0; paletteMask >> p != 0; p++)
			{
				if (((paletteMask >> p) & 1) != 0 && doLoadFrames)
				{
					spriteSet.addEntry(p, 0, -1, -1);
				}
			}
			if (doLoadFrames && doInitFrames)
			{
				spriteSet.build();
			}
			return spriteSet;
		}
		return null;
	}

    /**
     * Opens "/0" as the sound resource and loads each preloaded sound bank from "/3". An exception
     * ends the loop and is ignored, so later banks stay unloaded.
     */
    private static void loadSoundEngine() {
        loadStatusText = "-- LOAD SOUND ENGINE --";
        try {
            ResourceLoader.openSoundResource("/0");
            for (int i = 0; i < SoundPitches.preloadedSounds.length; i++) {
                SoundPlayer.loadSoundBank("/3", SoundPitches.preloadedSounds[i]);
            }
        } catch (Exception ex) {
        }
    }

    private static void loadSoundEffect(int soundId) {
        try {
            SoundPlayer.loadSoundBank("/3", soundId);
        } catch (Exception ex) {
        }
    }

    private static void stopSound(int soundId) {
        try {
            SoundPlayer.releaseSound(soundId);
        } catch (Exception ex) {
        }
    }

    /**
     * Picks text 41, 42 or 43 from the overlay state and measures it in upper case with fonts[3].
     * It loads entry 2 of "/5" when the measured width is over 60, else entry 1, into images[1].
     * Any other overlay state loads nothing and leaves images[1] as it was.
     */
    private static void loadArrowImage() {
        int overlayState = Overlay.getOverlayState();
        int textId = -1;
        if (overlayState == 0) {
            textId = 41;
        } else if (overlayState == 1) {
            textId = 42;
        } else if (overlayState == 2) {
            textId = 43;
        }
        if (textId > 0) {
            ResourceLoader.openResource("/5");
            fonts[3].setText(lookupText(textId).toUpperCase());
            boolean wide = SoundInfo.getTextWidth() > 60;
            byte[] data = ResourceLoader.readResource(wide ? 2 : 1);
            images[1] = Image.createImage(data, 0, data.length);
        }
    }

	/**
	 * The right key is the first argument. The values are stored only, and drawSoftKeys paints
	 * them.
	 */
	private static void setSoftKeys(int rightKey, int leftKey, boolean clearBar)
	{
		leftSoftKey = leftKey;
		rightSoftKey = rightKey;
		clearSoftKeyBar = clearBar;
	}

	/**
	 * Draws from fonts[9]: the left key uses frame 11 in the bottom-left corner for -2, or frame
	 * 115 inset by 14; the right key uses frame 10 or 116, mirrored from the right edge. Since
	 * every id other than -1 and -2 draws the same frame, the id only picks between the two
	 * styles. Nothing is drawn until fonts[3] exists.
	 */
	private static void drawSoftKeys()
	{
		if (clearSoftKeyBar)
		{
			ResourceLoader.setColor(0xff000000);
			ResourceLoader.fillRect(0, ResourceLoader.getScreenHeight() - 20, ResourceLoader.getScreenWidth(), 20);
		}
		if (fonts[3] != null)
		{
			fonts[3].setPalette(0);
			if (leftSoftKey != -1)
			{
				if (leftSoftKey == -2)
				{
					fonts[9].drawFrame(ResourceLoader.graphics, 11, 0, ResourceLoader.getScreenHeight(), 0);
				}
				else
				{
					fonts[9].drawFrame(ResourceLoader.graphics, 115, 14, ResourceLoader.getScreenHeight() - -1, 0);
				}
			}
			if (rightSoftKey != -1)
			{
				if (rightSoftKey == -2)
				{
					fonts[9].drawFrame(ResourceLoader.graphics, 10, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight(), 0);
				}
				else
				{
					fonts[9].drawFrame(ResourceLoader.graphics, 116, ResourceLoader.getScreenWidth() - 14, ResourceLoader.getScreenHeight() - -1, 0);
				}
			}
		}
	}

	/**
	 * Opens an information prompt for a text id. The text is fitted to width 100 of fonts[3], and
	 * updateState routes keys to it until a confirm key closes it.
	 */
	private static void showDialog(int textId)
	{
		dialogType = 0;
		dialogTextId = textId;
		dialogMessage = lookupText(textId);
		infoText = fonts[3].fitText(dialogMessage, 100);
		fonts[3].setText(infoText);
		menuNeedsRedraw = true;
		dialogShown = true;
	}

	/**
	 * Like showDialog but with literal text. dialogTextId is -1, so the handlers that compare text
	 * ids take no id-specific branch when it closes.
	 */
	private static void showText(String text)
	{
		dialogType = 0;
		dialogTextId = -1;
		dialogMessage = text;
		infoText = fonts[3].fitText(dialogMessage, 100);
		fonts[3].setText(infoText);
		menuNeedsRedraw = true;
		dialogShown = true;
	}

	/**
	 * Opens a yes/no question with answer preselected. cancellable allows key 19 to close it with
	 * answer 2, and the select sound plays on opening.
	 */
	private static void showQuestion(int textId, int answer, boolean cancellable)
	{
		dialogType = 1;
		dialogCancellable = cancellable;
		dialogTextId = textId;
		dialogMessage = lookupText(textId);
		dialogAnswer = answer;
		// The backup lets handleDialogKeys restore this answer after an interruption.
		defaultAnswer = answer;
		infoText = fonts[3].fitText(dialogMessage, 100);
		fonts[3].setText(infoText);
		menuNeedsRedraw = true;
		dialogShown = true;
		playSelectSound();
	}

	private static void handleDialogKeys()
	{
		int key = ResourceLoader.pollKey();
		if (dialogType == 1 && (key == 2 || key == 14 || key == 1 || key == 8))
		{
			// dialogAnswer flips between 0 and 1 here. Only key 19 on a prompt with
			// dialogCancellable set gives it the value 2.
			dialogAnswer = (dialogAnswer + 1) % 2;
			menuNeedsRedraw = true;
		}
		// Keys 18, 5 and 11 close any prompt and keep the current answer; the logic phase sees
		// dialogAnswered on the same frame.
		if (key == 18 || key == 5 || key == 11)
		{
			playSelectSound();
			dialogAnswered = true;
			dialogShown = false;
		}
		if (dialogType == 1 && dialogCancellable && key == 19)
		{
			dialogAnswered = true;
			dialogShown = false;
			dialogAnswer = 2;
		}
		// If a close and an interruption fall in the same frame, the answer reported is the
		// default one.
		if (ResourceLoader.interrupted)
		{
			dialogAnswer = defaultAnswer;
		}
	}

	private static void drawDialog(Graphics g)
	{
		if (dialogType == 0)
		{
			// An information prompt's text is centred at y 96. A question puts its text at y 70
			// and its two labels at y 113 and 127, 14 apart.
			fonts[3].drawString(g, infoText, ResourceLoader.getScreenWidth() >> 1, 96, 3);
		}
		else
			if (dialogType == 1)
			{
				fonts[3].setPalette(0);
				fonts[3].drawString(g, infoText, ResourceLoader.getScreenWidth() >> 1, 70, 3);
				fonts[3].setText(lookupText(6));
				// The arrow sits 14 pixels lower for dialogAnswer 0, beside the second label. The
				// selected label is drawn with palette 1.
				fonts[9].drawFrame(ResourceLoader.graphics, 117, ResourceLoader.getScreenWidth() >> 1, 112 + (dialogAnswer == 0 ? 14 : 0), 0);
				fonts[3].setPalette(dialogAnswer == 1 ? 1 : 0);
				fonts[3].drawString(g, lookupText(6), ResourceLoader.getScreenWidth() >> 1, 113, 3);
				fonts[3].setPalette(dialogAnswer == 0 ? 1 : 0);
				fonts[3].drawString(g, lookupText(7), ResourceLoader.getScreenWidth() >> 1, 127, 3);
			}
	}

	private static void drawDialogSoftKeys(Graphics g)
	{
		// Saves the soft-key state, draws with a temporary state chosen from the prompt type, then
		// restores it, so the shared state is unchanged afterwards.
		int leftKey = leftSoftKey;
		int rightKey = rightSoftKey;
		boolean clearBar = clearSoftKeyBar;
		// A cancellable question shows both keys, a plain question only the left one, and an
		// information prompt only the left one with id 1. Because drawSoftKeys uses ids only to
		// tell -1 and -2 apart, what changes on screen is whether the right key is drawn.
		if (dialogType == 1)
		{
			if (dialogCancellable)
			{
				setSoftKeys(2, 0, false);
			}
			else
			{
				setSoftKeys(-1, 0, false);
			}
		}
		else
		{
			setSoftKeys(-1, 1, false);
		}
		drawSoftKeys();
		setSoftKeys(rightKey, leftKey, clearBar);
	}

	/**
	 * Copies items into menuItems, which holds at most 20, sets itemCount to their number, and
	 * restores the cursor saved for menuSlot; a negative slot starts at 0.
	 */
	private static void setList(int menuSlot, int[] items, int rows)
	{
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++)
		{
			menuItems[i] = items[i];
		}
		setScrollPosition(menuSlot, rows);
	}

	/**
	 * Builds the game menu from defaultMenuItems. Entry 66 is removed when no character is chosen
	 * or every level is done, entry 38 is hidden but kept when saveData[56] is 0, and entry 41 is
	 * dropped, kept or replaced by 42 or 43 according to the overlay state. progress restarts the
	 * scroll of wide entries.
	 */
	private static void initMenuItems()
	{
		setList(0, defaultMenuItems, 5);
		progress = 0;
		if (characterType == 0 || findCompletedRow() == 9)
		{
			removeItem(66, true);
		}
		if (saveData[56] == 0)
		{
			removeItem(38, false);
		}
		int overlayState;
		if ((overlayState = Overlay.getOverlayState()) == 0)
		{
			return;
		}
		if (overlayState == -1)
		{
			removeItem(41, true);
			return;
		}
		if (overlayState == 1)
		{
			replaceItem(41, 42);
			return;
		}
		if (overlayState == 2)
		{
			replaceItem(41, 43);
			return;
		}
	}

	/**
	 * Restores the level-select highlight and finds how many rows to list: the first row from 1 to
	 * 5 whose column-2 save byte is still 0, or 6 when every byte checked is set. For example, if
	 * saveData[56] is still 0, row 1 matches and only one row is listed.
	 */
	private static void computeWorldIndex()
	{
		int i = 0;
		int j = 0;
		highlightIndex = savedSelections[5];
		itemCount = 0;
		for (i = 0; i < 6; i++)
		{
			for (j = 2; j < levelTable[i].length; j++)
			{
				if (levelTable[i][j] > 0 && saveData[levelTable[i][j]] == 0)
				{
					itemCount = i;
					break;
				}
			}
			if (itemCount != 0)
			{
				break;
			}
		}
		if (itemCount == 0)
		{
			itemCount = 6;
		}
	}

	/**
	 * Returns 1 plus the offset of the first zero among saveData[29..36], or 0 when all are set.
	 * For example, with 29 and 30 set and 31 clear it returns 3. Command 114 uses the result as
	 * the level to load.
	 */
	private static int findFirstMissingItem()
	{
		for (int i = 29; i <= 36; i++)
		{
			if (saveData[i] == 0)
			{
				return i - 29 + 1;
			}
		}
		return 0;
	}

	private static void setScrollPosition(int menuSlot, int rows)
	{
		firstVisibleRow = 0;
		visibleRows = rows;
		// A saved selection greater than itemCount restarts at 0.
		selectedItem = menuSlot < 0 ? 0 : savedSelections[menuSlot];
		if (selectedItem > itemCount)
		{
			selectedItem =  0;
		}
		// firstVisibleRow is the first visible row of a window of visibleRows rows, placed so the
		// selection is the bottom row. For example, visibleRows 5 and selection 7 give 3.
		if (selectedItem > visibleRows - 1)
		{
			firstVisibleRow =  selectedItem - (visibleRows - 1);
		}
	}

	// Marks the item as hidden; when shift is set the remaining items are shifted down over it
	private static void removeItem(int itemId, boolean shift)
	{
		int i = 0;
		boolean shifting = false;
		// After the match, each later slot takes its successor. This overwrites the marked item,
		// so the high-bit mark survives only when shift is false. The shift reads one slot past
		// itemCount, so itemCount must stay below 20.
		for (i = 0; i < itemCount; i++)
		{
			if (menuItems[i] == itemId)
			{
				menuItems[i] |= 0x80000000;
				if (shift)
				{
					shifting = true;
				}
			}
			if (shifting)
			{
				menuItems[i] = menuItems[i + 1];
			}
		}
		if (shifting)
		{
			// After the shift, the selection and the window are checked again against the shorter
			// list.
			itemCount--;
			if (selectedItem > itemCount)
			{
				selectedItem =  0;
			}
			if (selectedItem > visibleRows - 1)
			{
				firstVisibleRow = selectedItem - (visibleRows - 1);
			}
		}
	}

	/**
	 * Replaces only the first matching entry. A hidden entry carries bit 31, so it never equals an
	 * unmarked id.
	 */
	private static void replaceItem(int itemIdToReplace, int replacementItemId)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (menuItems[i] == itemIdToReplace)
			{
				menuItems[i] = replacementItemId;
				return;
			}
		}
	}

	// Moves the selection up or down, skipping hidden items
	private static void moveSelection()
	{
		int key;
		// Keys 1 and 8 move up and keys 2 and 14 move down, one entry per call, skipping hidden
		// entries. At least one entry must be visible, or the skip loop never ends.
		if ((key = ResourceLoader.pollKey()) == 1 || key == 8)
		{
			do {
				selectedItem--;
				// The window follows the selection one row at a time, so the selection stays
				// inside it.
				if (selectedItem < firstVisibleRow)
				{
					firstVisibleRow--;
				}
				if (selectedItem < 0)
				{
					selectedItem = itemCount - 1;
	    			// Wrapping to the last item scrolls to the end. For example, 8 items and
	    			// visibleRows 5 give offset 3, and fewer items than visibleRows give 0.
	    			firstVisibleRow = (0 > itemCount - visibleRows)? 0 : itemCount - visibleRows;
				}
			}
			while ((menuItems[selectedItem] & 0x80000000) == 0x80000000);
			menuNeedsRedraw = true;
		}
		if (key == 2 || key == 14)
		{
			do {
				selectedItem++;
				if (selectedItem > firstVisibleRow + visibleRows - 1)
				{
					firstVisibleRow++;
				}
				// Moving past the last entry returns to entry 0 with the window back at the top.
				if (selectedItem == itemCount)
				{
					selectedItem = 0;
					firstVisibleRow = 0;
				}
			}
			while ((menuItems[selectedItem] & 0x80000000) == 0x80000000);
			menuNeedsRedraw = true;
		}
	}

    /**
     * Draws up to min(itemCount, visibleRows) rows 14 px apart, centred on anchorY and starting at
     * firstVisibleRow. For example, 5 rows put the first at anchorY - 28.
     */
    private static void drawMenuItems(final Graphics graphics, final int anchorY) {
        int iconX = -1;
        int iconY = -1;
        int startY = anchorY - ((((SoundSettings.itemCount < SoundSettings.visibleRows) ? SoundSettings.itemCount : SoundSettings.visibleRows) - 1) * 14 >> 1);
        for (int i = 0; i < ((SoundSettings.itemCount < SoundSettings.visibleRows) ? SoundSettings.itemCount : SoundSettings.visibleRows); ++i) {
            // The modulo wraps the window round the list. A negative firstVisibleRow gives a
            // negative index, whose row is skipped but still takes its 14 px.
            final int actionIndex = (SoundSettings.firstVisibleRow + i) % SoundSettings.itemCount;
            if (actionIndex >= 0) {
                // The low 28 bits of an entry are its text id; the mask drops the hidden mark.
                String text = lookupText(SoundSettings.menuItems[actionIndex] & 0xFFFFFFF);
                // Entry 25 gets text 27 or 28 appended after two spaces, depending on
                // isSoundEnabled.
                if ((SoundSettings.menuItems[actionIndex] & 0xFFFFFFF) == 0x19) {
                    if (isSoundEnabled()) {
                        text = String.valueOf(text) + "  " + lookupText(27);
                    }
                    else {
                        text = String.valueOf(text) + "  " + lookupText(28);
                    }
                }
                SoundSettings.fonts[3].setText(text.toUpperCase());
                final int textWidth = SoundInfo.getTextWidth();
                // Hidden entries use palette 3. The selected row uses palette 1 with arrow frame
                // 117 just above its text, and other rows use palette 0.
                if ((SoundSettings.menuItems[actionIndex] & 0x80000000) == 0x80000000) {
                    SoundSettings.fonts[3].setPalette(3);
                }
                else if (i + SoundSettings.firstVisibleRow == SoundSettings.selectedItem) {
                    SoundSettings.fonts[3].setPalette(1);
                    SoundSettings.fonts[9].drawFrame(ResourceLoader.graphics, 117, ResourceLoader.getScreenWidth() >> 1, startY - 1, 0);
                }
                else {
                    SoundSettings.fonts[3].setPalette(0);
                }
                boolean scrolling = false;
                final int spacing = SoundSettings.fonts[3].spacing;
                // The raw entry is compared here, so a hidden 41, 42 or 43 is not drawn as a
                // scrolling entry.
                if (SoundSettings.menuItems[actionIndex] == 41 || SoundSettings.menuItems[actionIndex] == 42) {
                    scrolling = true;
                    SoundSettings.fonts[3].setPalette(2);
                }
                if (SoundSettings.menuItems[actionIndex] == 43) {
                    scrolling = true;
                    SoundSettings.fonts[3].setPalette(2);
                    SoundSettings.fonts[3].spacing = spacing - 2;
                }
                // Entries too wide for the menu scroll horizontally inside a clip
                if (scrolling && textWidth > GameListener.menuBottom) {
                    ResourceLoader.graphics.setClip(11, 0, GameListener.menuBottom, ResourceLoader.getScreenHeight());
                    // scrollX is progress clamped between screenWidth - 42 - textWidth and 0. The
                    // text starts at x 21 and slides left until its end reaches screenWidth - 21.
                    // Each draw lowers progress by 40 * frameTime >> 10, which is 3 at 100 ms
                    // frames, and resetting it to 30 gives a pause, because positive values clamp
                    // to 0.
                    final int scrollX = ResourceLoader.min(0, ResourceLoader.max(ResourceLoader.getScreenWidth() - 42 - textWidth, SoundSettings.progress));
                    SoundSettings.fonts[3].drawString(graphics, text.toUpperCase(), 21 + scrollX, startY, 6);
                    ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
                    SoundSettings.progress -= 40 * ResourceLoader.frameTime >> 10;
                    if (10 + SoundSettings.progress + textWidth + 30 < GameListener.menuBottom) {
                        SoundSettings.progress = 30;
                    }
                }
                else {
                    SoundSettings.fonts[3].drawString(graphics, text.toUpperCase(), ResourceLoader.getScreenWidth() >> 1, startY, 3);
                }
                SoundSettings.fonts[3].spacing = spacing;
                // The pointer goes just right of centred text when the text is 60 wide or less;
                // otherwise it goes 13 rows lower, with x capped at 100. The x position assumes
                // centred text even for an entry that is scrolling.
                if (Overlay.isShown() && scrolling) {
                    if (textWidth <= 60) {
                        iconX = (ResourceLoader.getScreenWidth() + textWidth >> 1) + 1;
                        iconY = startY - 2;
                    }
                    else {
                        iconX = ResourceLoader.min(100, (ResourceLoader.getScreenWidth() + textWidth >> 1) - 15);
                        iconY = startY + 13;
                    }
                }
            }
            startY += 14;
        }
        // Only the last scrolling entry's position survives the loop, and the pointer is drawn
        // once, after all rows.
        if (iconX != -1 || iconY != -1) {
            Overlay.drawPointer(graphics, SoundSettings.images[1], iconX, iconY, 6);
        }
    }

    /**
     * Draws the splash image at the origin when it is loaded. Menus use it as the erase step
     * before redrawing.
     */
    private static void drawBackground(final Graphics graphics) {
        if (SoundSettings.images[0] != null) {
            graphics.drawImage(SoundSettings.images[0], 0, 0, 0);
        }
    }

    /**
     * Redraws the up arrow (frame 72) and down arrow (frame 60) around the list. Each is clipped
     * to an 18 by 15 box and has the background painted first, so the arrow under it is erased.
     * The bounce distance is 17 plus a sine term of totalTime / 2.
     */
    private static void drawScrollBounds(final Graphics graphics, final int centerY) {
        final int topY = centerY - ((((SoundSettings.itemCount < SoundSettings.visibleRows) ? SoundSettings.itemCount : SoundSettings.visibleRows) - 1) * 14 >> 1);
        final int bounce = 17 + (2 * ResourceLoader.lookupSine(SoundSettings.totalTime >> 1) >> 8);
        ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) - 9, topY - bounce - 7, 18, 15);
        if (SoundSettings.images[0] != null) {
            drawBackground(graphics);
        }
        SoundSettings.fonts[9].drawFrame(ResourceLoader.graphics, 72, ResourceLoader.getScreenWidth() >> 1, topY - bounce, 0);
        final int bottomY = topY + 14 * ((SoundSettings.itemCount < SoundSettings.visibleRows) ? SoundSettings.itemCount : SoundSettings.visibleRows) - 14;
        ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) - 9, bottomY + bounce - 7, 18, 15);
        if (SoundSettings.images[0] != null) {
            drawBackground(graphics);
        }
        SoundSettings.fonts[9].drawFrame(ResourceLoader.graphics, 60, ResourceLoader.getScreenWidth() >> 1, bottomY + bounce, 0);
        SoundSettings.lastBounce = bounce;
        ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
    }

    /**
     * Tighter list used by the pause menu: rows are 12 apart, and the first sits 6 above centerY
     * for each extra row, so 5 rows centred at 82 start at 58. The arrow is placed from the
     * measured text height, and hidden entries are not greyed here.
     */
    private static void drawSmallItems(final Graphics graphics, final int centerY) {
        SoundSettings.fonts[3].setPalette(0);
        int y = centerY - (((SoundSettings.itemCount < SoundSettings.visibleRows) ? SoundSettings.itemCount : SoundSettings.visibleRows) - 1) * 6;
        for (int i = 0; i < ((SoundSettings.itemCount < SoundSettings.visibleRows) ? SoundSettings.itemCount : SoundSettings.visibleRows); ++i) {
            final int actionIndex = (SoundSettings.firstVisibleRow + i) % SoundSettings.itemCount;
            if (actionIndex >= 0) {
                String text = lookupText(SoundSettings.menuItems[actionIndex] & 0xFFFFFFF);
                if ((SoundSettings.menuItems[actionIndex] & 0xFFFFFFF) == 0x19) {
                    if (isSoundEnabled()) {
                        text = String.valueOf(text) + "  " + lookupText(27);
                    }
                    else {
                        text = String.valueOf(text) + "  " + lookupText(28);
                    }
                }
                SoundSettings.fonts[3].setText(text.toUpperCase());
                final int textHeight = SoundInfo.measureHeight();
                if (i + SoundSettings.firstVisibleRow == SoundSettings.selectedItem) {
                    SoundSettings.fonts[3].setPalette(1);
                    SoundSettings.fonts[9].drawFrame(ResourceLoader.graphics, 117, ResourceLoader.getScreenWidth() >> 1, y - (textHeight >> 1) + 2, 0);
                }
                else {
                    SoundSettings.fonts[3].setPalette(0);
                }
                SoundSettings.fonts[3].drawString(graphics, text.toUpperCase(), ResourceLoader.getScreenWidth() >> 1, y, 3);
            }
            y += 12;
        }
    }

    /**
     * Level-select list: each row shows text 208 + i for visible row i, not an entry of menuItems,
     * and highlightIndex picks the highlighted row. Rows are 14 apart around y 80; for example, 3
     * rows start at 66.
     */
    private static void drawDefaultList(final Graphics graphics) {
        int y = 80 - (((SoundSettings.itemCount < SoundSettings.visibleRows) ? SoundSettings.itemCount : SoundSettings.visibleRows) - 1) * 14 / 2;
        for (int i = 0; i < ((SoundSettings.itemCount < SoundSettings.visibleRows) ? SoundSettings.itemCount : SoundSettings.visibleRows); ++i) {
            final int index = (SoundSettings.firstVisibleRow + i) % SoundSettings.itemCount;
            if (index >= 0) {
                final String label = lookupText(208 + i);
                if (i + SoundSettings.firstVisibleRow == SoundSettings.highlightIndex) {
                    SoundSettings.fonts[3].setPalette(1);
                    SoundSettings.fonts[9].drawFrame(ResourceLoader.graphics, 117, ResourceLoader.getScreenWidth() >> 1, y - 1, 0);
                }
                else {
                    SoundSettings.fonts[3].setPalette(0);
                }
                final int spacing = SoundSettings.fonts[3].spacing;
                SoundSettings.fonts[3].drawString(graphics, label.toUpperCase(), ResourceLoader.getScreenWidth() >> 1, y, 3);
                SoundSettings.fonts[3].spacing = spacing;
            }
            y += 14;
        }
    }

    /**
     * Wraps a single argument, which fills %s0.
     */
    private static String formatTemplate(final String pattern, final String arg) {
        return formatTemplateArgs(pattern, new String[] { arg });
    }

    // Replaces "%s0".."%s9" placeholders with the matching argument
    private static String formatTemplateArgs(final String pattern, final String[] args) {
        // For example, "Got %s0!" with args {"A"} gives "Got A!". Any '%' followed by one
        // character and then a digit is replaced, whatever the middle character is, and args needs
        // an entry for every digit used.
        String result = "";
        final int index = pattern.indexOf('%');
        if (index < 0) {
            return pattern;
        }
        int start = 0;
        int pos = index;
        do {
            pos = pattern.indexOf('%', pos);
            // With no further '%', or one in the last two places, the rest is copied as it stands
            // and the loop ends.
            if (pos < 0 || pos >= pattern.length() - 2) {
                result = String.valueOf(result) + pattern.substring(start);
                pos = -1;
            }
            else {
                if (pattern.charAt(pos + 1) != 's') {
                    new StringBuffer("Invalid string format pattern '").append(pattern).append("'");
                }
                // This reads two characters past the '%'. A non-digit there skips that '%' and
                // keeps it in the output.
                final int argIndex = pattern.charAt(pos + 2) - 48;
                if (argIndex < 0 || argIndex > 9) {
                    ++pos;
                    continue;
                }
                result = String.valueOf(String.valueOf(result) + pattern.substring(start, pos)) + args[argIndex];
                start = pos + 3;
                pos = start;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * Returns the empty string for a key with no text, so callers can concatenate or measure the
     * result without a null check.
     */
    static String lookupText(final int key) {
        final String lookupString = ResourceLoader.lookupString(key);
        if (lookupString != null) {
            return lookupString;
        }
        return "";
    }

    public static final boolean hasFlag(final int flags, final int mask) {
        return (flags & mask) != 0x0;
    }

    public static final int combineFlags(final int flags, final int mask) {
        return flags | mask;
    }

    public static final int clearFlags(final int flags, final int mask) {
        return flags & ~mask;
    }

    public static boolean isDelayElapsed(final int direction, final long delay) {
        // True only while the key is held and at least delay ms have passed since
        // ResourceLoader.lastTickTime.
        return isKeyPressed(direction) && System.currentTimeMillis() - ResourceLoader.lastTickTime >= delay;
    }

    // Directions 0..7 go clockwise from up; diagonals accept both key combinations
    public static boolean isKeyPressed(final int direction) {
        boolean pressed = false;
        switch (direction) {
            case 0: {
                if (ResourceLoader.isKeyDown(1) || ResourceLoader.isKeyDown(8)) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 1: {
                // Direction 1 accepts 1 with 4, 8 with 12, or 9 alone. Pairs that mix the two code
                // sets, such as 1 with 12, do not count, and the other diagonals follow the same
                // pattern.
                if ((ResourceLoader.isKeyDown(1) && ResourceLoader.isKeyDown(4)) || ResourceLoader.isKeyDown(9) || (ResourceLoader.isKeyDown(8) && ResourceLoader.isKeyDown(12))) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 2: {
                if (ResourceLoader.isKeyDown(4) || ResourceLoader.isKeyDown(12)) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 3: {
                if ((ResourceLoader.isKeyDown(2) && ResourceLoader.isKeyDown(4)) || ResourceLoader.isKeyDown(15) || (ResourceLoader.isKeyDown(14) && ResourceLoader.isKeyDown(12))) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 4: {
                if (ResourceLoader.isKeyDown(2) || ResourceLoader.isKeyDown(14)) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 5: {
                if ((ResourceLoader.isKeyDown(2) && ResourceLoader.isKeyDown(3)) || ResourceLoader.isKeyDown(13) || (ResourceLoader.isKeyDown(14) && ResourceLoader.isKeyDown(10))) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 6: {
                if (ResourceLoader.isKeyDown(3) || ResourceLoader.isKeyDown(10)) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 7: {
                if ((ResourceLoader.isKeyDown(1) && ResourceLoader.isKeyDown(3)) || ResourceLoader.isKeyDown(7) || (ResourceLoader.isKeyDown(8) && ResourceLoader.isKeyDown(10))) {
                    pressed = true;
                    break;
                }
                break;
            }
        }
        return pressed;
    }

    // Octagonal approximation of sqrt(dx * dx + dy * dy)
    public static int approxDistance(final int dx, final int dy) {
        // For example, (3, 4): the smaller value 3 gives 7 - 1 - 0 + 0 = 6. For (100, 100) it
        // gives 200 - 50 - 25 + 6 = 131 against an exact 141. Along an axis the result is exact.
        final int absX = (dx < 0) ? (-dx) : dx;
        final int absY = (dy < 0) ? (-dy) : dy;
        final int smaller = ResourceLoader.min(absX, absY);
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
    }

    public static boolean isWithinRange(final int[] from, final int[] to, final int range) {
        return isWithinDistance(from[0], from[1], to[0], to[1], range);
    }

    public static boolean isWithinDistance(final int x1, final int y1, final int x2, final int y2, final int range) {
        // The comparison is strict, so a distance equal to range is out of range.
        return approxDistance(x1 - x2, y1 - y2) < range;
    }

    public static final int[] subtractVectors(final int[] left, final int[] right) {
        final int[] result;
        (result = new int[2])[0] = left[0] - right[0];
        result[1] = left[1] - right[1];
        return result;
    }

    public static final int[] newVector() {
        return new int[2];
    }

    public static final int[] newVectorOf(final int x, final int y) {
        final int[] vector = new int[2];
        setVector(vector, x, y);
        return vector;
    }

    private static void setVector(final int[] vector, final int x, final int y) {
        vector[0] = x;
        vector[1] = y;
    }

    /**
     * Divides ResourceLoader.toFixed of each component by the approximate length. Vectors shorter
     * than 4 stay unchanged, which also keeps a zero vector from being divided.
     */
    public static final void normalizeVector(final int[] vector) {
        final int length;
        if ((length = approxDistance(vector[0], vector[1])) < 4) {
            return;
        }
        vector[0] = ResourceLoader.toFixed(vector[0]) / length;
        vector[1] = ResourceLoader.toFixed(vector[1]) / length;
    }

    /**
     * Each product is shifted right by 8, so components in 8-bit fixed point give a result in the
     * same scale.
     */
    private static int dotProduct(final int[] left, final int[] right) {
        return (left[0] * right[0] >> 8) + (left[1] * right[1] >> 8);
    }

    // Refines the coarse direction to one of 32 steps using the neighbouring unit vectors
    public static int findDirection(final int[] from, final int[] to) {
        // quadrantBetween gives 0 to 7, and doubling it picks the matching one of 16 unit vectors.
        // If that vector already matches with a dot product of at least 254, the 32-step answer is
        // twice its index. Otherwise the better neighbour is tried; if it is also short of 254,
        // the half step between it and the centre is returned. For example, centre 4 with a better
        // next vector 5 gives (10 + 31) % 32 = 9.
        final int quadrant = quadrantBetween(from, to);
        final int[] dir = subtractVectors(from, to);
        normalizeVector(dir);
        final int index = quadrant << 1;
        if (dotProduct(GameObject.unitVectors[index], dir) >= 254) {
            return index << 1;
        }
        final int prev = (index + 15) % 16;
        final int next = (index + 1) % 16;
        final int prevDot = dotProduct(GameObject.unitVectors[prev], dir);
        final int nextDot = dotProduct(GameObject.unitVectors[next], dir);
        int bestDot;
        int best;
        if (prevDot > nextDot) {
            bestDot = prevDot;
            best = prev;
        }
        else {
            // Equal dot products on both sides mean the direction sits on the centre vector, so
            // its 32-step index is returned.
            if (prevDot >= nextDot) {
                return index << 1;
            }
            bestDot = nextDot;
            best = next;
        }
        if (bestDot >= 254) {
            return best << 1;
        }
        if (best == prev) {
            return ((best << 1) + 1) % 32;
        }
        return ((best << 1) + 31) % 32;
    }

    /**
     * Same search as findDirection on the 16 unit vectors, with threshold 251. It returns the best
     * of the centre and its two neighbours, and a tie keeps the centre.
     */
    public static int snapDirection(final int[] from, final int[] to) {
        final int quadrant = quadrantBetween(from, to);
        final int[] dir = subtractVectors(from, to);
        normalizeVector(dir);
        int index = quadrant << 1;
        if (dotProduct(GameObject.unitVectors[index], dir) >= 251) {
            return index;
        }
        final int prev = (index + 15) % 16;
        final int next = (index + 1) % 16;
        final int prevDot = dotProduct(GameObject.unitVectors[prev], dir);
        final int nextDot = dotProduct(GameObject.unitVectors[next], dir);
        if (prevDot > nextDot) {
            index = prev;
        }
        else if (prevDot < nextDot) {
            index = next;
        }
        return index;
    }

    public static int directionBetween(final int x1, final int y1, final int x2, final int y2) {
        return quadrantBetween(new int[] { x1, y1 }, new int[] { x2, y2 });
    }

    /**
     * Returns one of eight directions from 0 to 7 through directionTable. When |dx| >> 10 is 0 the
     * answer is 0 or 4 by the sign of dy, and when |dy| >> 10 is 0 it is 2 or 6 by the sign of dx.
     * Otherwise bit 4 marks dx > 0, bit 2 marks dy > 0, and bit 1 is added when the slope |dy| /
     * (|dx| >> 10) crosses 424 or 2472. For example, dx > 0, dy < 0 and slope 3000 give code 5,
     * direction 0.
     */
    public static int quadrantBetween(final int[] from, final int[] to) {
        final int dx = from[0] - to[0];
        final int dy = from[1] - to[1];
        final int coarseX = ((dx < 0) ? (-dx) : dx) >> 10;
        final int coarseY = ((dy < 0) ? (-dy) : dy) >> 10;
        int octant = 0;
        if (coarseX == 0) {
            if (dy > 0) {
                return 4;
            }
            return 0;
        }
        if (coarseY == 0) {
            if (dx > 0) {
                return 2;
            }
            return 6;
        }
        final int slope = ((dy < 0) ? (-dy) : dy) / coarseX;
        if (dx > 0) {
            octant = 4;
        }
        if (dy > 0) {
            octant |= 0x2;
        }
        if (octant == 0 || octant == 6) {
            if (slope < 424) {
                octant |= 0x1;
            }
        }
        else if (slope > 2472) {
            octant |= 0x1;
        }
        return SoundSettings.directionTable[octant];
    }

    /**
     * Returns 2, 4, 6 or 0 for the first axis vector, checked in that order, whose dot product
     * with the normalised offset is over 181. It returns 2 when none is, for example when the
     * offset is too short to normalise.
     */
    public static int findFacing(final int[] from, final int[] to) {
        final int[] dir = subtractVectors(from, to);
        normalizeVector(dir);
        final int dotRight = dotProduct(GameObject.axisVectors[2], dir);
        final int dotDown = dotProduct(GameObject.axisVectors[4], dir);
        final int dotLeft = dotProduct(GameObject.axisVectors[6], dir);
        final int dotUp = dotProduct(GameObject.axisVectors[0], dir);
        if (dotRight > 181) {
            return 2;
        }
        if (dotDown > 181) {
            return 4;
        }
        if (dotLeft > 181) {
            return 6;
        }
        if (dotUp > 181) {
            return 0;
        }
        return 2;
    }

    public static final int vectorLength(final int[] vector) {
        return approxDistance(vector[0], vector[1]);
    }

    /**
     * factor is in 8-bit fixed point, so 256 keeps the vector and 128 halves it.
     */
    public static final void scaleVector(final int factor, final int[] vector) {
        vector[0] = factor * vector[0] >> 8;
        vector[1] = factor * vector[1] >> 8;
    }

    public static final int directionToTarget(final int[] position) {
        return quadrantBetween(position, GameObject.origin);
    }

    /**
     * True once at least duration frames have passed since frame since.
     */
    public static boolean hasCapacityFor(final int since, final int duration) {
        return SoundSettings.animTick - since >= duration;
    }

    public static int remainingAfter(final int since) {
        return SoundSettings.animTick - since;
    }

    public static final int randomBetween(final int low, final int high) {
        return ResourceLoader.randomRange(low, high + 1);
    }

    // Swept box test: returns the entry time along the velocity, or -1 if the boxes never overlap
    public static int computeSweepTime(final int[] mover, final int[] obstacle, final int[] velocity) {
        // Boxes are {left, top, right, bottom}. Each moving axis gives entry and exit times as
        // (gap << 16) / velocity, with the gap moved by 256 against the velocity's sign. The
        // latest entry and earliest exit are kept within 0 to 65536, and the result is entry >> 8.
        // For example, mover x 0..1000, obstacle x 1500..2500 and velocity x -1024, with no y
        // motion and overlapping y ranges, give 15616 >> 8 = 61.
        long entry = 0L;
        long exit = 65536L;
        if (velocity[0] == 0) {
            if (mover[0] >= obstacle[2] || mover[2] <= obstacle[0]) {
                return -1;
            }
        }
        else {
            long near = ((long)(mover[0] - ((velocity[0] > 0) ? 256 : -256) - obstacle[2]) << 16) / velocity[0];
            long far = ((long)(mover[2] - ((velocity[0] > 0) ? 256 : -256) - obstacle[0]) << 16) / velocity[0];
            if (near > far) {
                final long swap = near;
                near = far;
                far = swap;
            }
            if (near > entry) {
                entry = near;
            }
            if (far < exit) {
                exit = far;
            }
            if (entry > exit) {
                return -1;
            }
        }
        if (velocity[1] == 0) {
            if (mover[1] >= obstacle[3] || mover[3] <= obstacle[1]) {
                return -1;
            }
        }
        else {
            long near = ((long)(mover[1] - ((velocity[1] > 0) ? 256 : -256) - obstacle[3]) << 16) / velocity[1];
            long far = ((long)(mover[3] - ((velocity[1] > 0) ? 256 : -256) - obstacle[1]) << 16) / velocity[1];
            if (near > far) {
                final long swap = near;
                near = far;
                far = swap;
            }
            if (near > entry) {
                entry = near;
            }
            if (far < exit) {
                exit = far;
            }
            if (entry > exit) {
                return -1;
            }
        }
        return (int)(entry >> 8);
    }

    public static final void subtractInto(final int[] left, final int[] right, final int[] result) {
        result[0] = left[0] - right[0];
        result[1] = left[1] - right[1];
    }

    public static final void addInto(final int[] left, final int[] right, final int[] result) {
        result[0] = left[0] + right[0];
        result[1] = left[1] + right[1];
    }

    public static final void copyVector(final int[] target, final int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    /**
     * First rejects segments lying wholly outside one side of the box. It then tests whether all
     * four corners lie strictly on one side of the line through the segment; a corner exactly on
     * the line counts as a hit.
     */
    public static boolean segmentIntersectsRect(final int[] rect, final int x1, final int y1, final int x2, final int y2) {
        final int[] box = new int[4];
        box[0] = rect[0];
        box[1] = rect[1];
        box[2] = rect[2];
        box[3] = rect[3];
        if ((x1 < box[0] && x2 < box[0]) || (x1 > box[2] && x2 > box[2]) || (y1 < box[1] && y2 < box[1]) || (y1 > box[3] && y2 > box[3])) {
            return false;
        }
        box[0] -= x1;
        box[1] -= y1;
        box[2] -= x1;
        box[3] -= y1;
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        // Side of the line on which each corner of the box lies
        final int side1 = dx * -box[1] + dy * box[0];
        final int side2 = dx * -box[3] + dy * box[0];
        final int side3 = dx * -box[1] + dy * box[2];
        final int side4 = dx * -box[3] + dy * box[2];
        if ((side1 < 0 && side2 < 0 && side3 < 0 && side4 < 0) || (side1 > 0 && side2 > 0 && side3 > 0 && side4 > 0)) {
            return false;
        }
        return true;
    }

    /**
     * Checks each type-4 object in category 8 with flag 0x1000 whose bounds overlap the screen
     * rectangle at the camera. Objects wider than they are tall push the camera vertically, and
     * others push it horizontally, onto the far side from where the object's near edge lies
     * relative to the screen centre. Positions are pixels << 8, hence the shifts on screen sizes.
     */
    private static void clampCameraToWalls() {
        for (GameObject obj = GameObject.firstObject; obj != null; obj = obj.next) {
            if (obj.type == 4 && obj.categories[0] == 8 && (obj.objectFlags & 0x1000) != 0x0 && obj.bounds[0] < SoundSettings.camera.posX + (ResourceLoader.getScreenWidth() << 8) && obj.bounds[2] > SoundSettings.camera.posX && obj.bounds[1] < SoundSettings.camera.posY + (ResourceLoader.getScreenHeight() << 8) && obj.bounds[3] > SoundSettings.camera.posY) {
                if (obj.bounds[2] - obj.bounds[0] > obj.bounds[3] - obj.bounds[1]) {
                    if (obj.bounds[1] < SoundSettings.camera.posY + (ResourceLoader.getScreenHeight() >> 1 << 8)) {
                        SoundSettings.camera.posY = obj.bounds[3];
                    }
                    else {
                        SoundSettings.camera.posY = obj.bounds[1] - (ResourceLoader.getScreenHeight() << 8);
                    }
                }
                else if (obj.bounds[0] < SoundSettings.camera.posX + (ResourceLoader.getScreenWidth() >> 1 << 8)) {
                    SoundSettings.camera.posX = obj.bounds[2];
                }
                else {
                    SoundSettings.camera.posX = obj.bounds[0] - (ResourceLoader.getScreenWidth() << 8);
                }
            }
        }
    }

    /**
     * Restarts the current level in place: it clears exit and message state, stops every script
     * segment and rebuilds the objects from entry 4 of the level file. It then either restores the
     * checkpoint (dialogOpen) or centres the camera on the player through command 113.
     * runGameplay's restart sequence and the pause menu's restart answer call it.
     */
    private static void unloadLevel() {
        SoundSettings.cinematicPlaying = false;
        SoundSettings.skipNextPaint = true;
        SoundSettings.autoExit = false;
        SoundSettings.autoExitTicks = 0;
        SoundSettings.exitRequested = false;
        SoundSettings.cursorPos = 0;
        SoundSettings.messageLine = 0;
        SoundSettings.messageLineCount = 0;
        stopAllSegments();
        executeScriptCommand(132, 0, 0, -1, -1);
        SoundSettings.loadStatusText = "UNLOAD ENTITIES --";
        try {
            GameObject.spriteList = null;
            GameObject.clearSprites();
            GameObject.releaseResources();
        }
        catch (Exception ex) {}
        SoundSettings.currentGame = null;
        ResourceLoader.openResource(SoundSettings.labelKeys[SoundSettings.currentLevel]);
        loadLevelData(ResourceLoader.readResource(4));
        ResourceLoader.closeResource();
        GameObject.setupGame();
        if (SoundSettings.dialogOpen) {
            resetLevel();
        }
        else {
            executeScriptCommand(113, SoundSettings.currentGame.spawnId, -1, -1, -1);
            SoundSettings.activeEntity = SoundSettings.currentGame;
        }
        SoundSettings.gameFlow = null;
        System.gc();
    }

    /**
     * Creates a blank record in memory only. Bytes 4 and 9 are set to 1, byte 0 takes the first
     * accepted value, and the character, time and score fields are zeroed; nothing is written to
     * the record store here.
     */
    private static void initSaveData() throws Exception {
        SoundSettings.saveData = new byte[69];
        SoundSettings.saveData[9] = 1;
        SoundSettings.saveData[4] = 1;
        SoundSettings.saveData[8] = 0;
        SoundSettings.saveData[0] = (byte)SoundSettings.defaultSaveBytes[0];
        SoundSettings.characterType = 0;
        SoundSettings.elapsedTime = 0;
        SoundSettings.baseTime = 0;
        SoundSettings.saveScore = 0;
    }

    // Packs the current state big-endian into the save slot and writes it to the record store
    private static void saveGameState() {
        try {
            // The volume byte is written on every save, even when bonusFlag skips the progress
            // fields.
            SoundSettings.saveData[2] = (byte)ResourceLoader.volume;
            if (!SoundSettings.bonusFlag) {
                // Layout is 41..44 ammo state, 45..48 banpoOn, 24..27 elapsedTime and 60..63
                // flagBits, high byte first. For example, 0x01020304 is stored as 1, 2, 3, 4.
                final int ammoState = packAmmoState();
                SoundSettings.saveData[41] = (byte)(ammoState >>> 24);
                SoundSettings.saveData[42] = (byte)(ammoState >>> 16);
                SoundSettings.saveData[43] = (byte)(ammoState >>> 8);
                SoundSettings.saveData[44] = (byte)(ammoState & 0xFF);
                SoundSettings.saveData[45] = (byte)(SoundSettings.saveScore >>> 24);
                SoundSettings.saveData[46] = (byte)(SoundSettings.saveScore >>> 16);
                SoundSettings.saveData[47] = (byte)(SoundSettings.saveScore >>> 8);
                SoundSettings.saveData[48] = (byte)(SoundSettings.saveScore & 0xFF);
                SoundSettings.saveData[24] = (byte)(SoundSettings.elapsedTime >>> 24);
                SoundSettings.saveData[25] = (byte)(SoundSettings.elapsedTime >>> 16);
                SoundSettings.saveData[26] = (byte)(SoundSettings.elapsedTime >>> 8);
                SoundSettings.saveData[27] = (byte)(SoundSettings.elapsedTime & 0xFF);
                // baseTime is synced after the time is stored, so drawHud sees no change and does
                // not start its 30-frame blink.
                SoundSettings.baseTime = SoundSettings.elapsedTime;
                SoundSettings.saveData[8] = (byte)SoundSettings.characterType;
                SoundSettings.saveData[60] = (byte)(SoundSettings.flagBits >>> 24);
                SoundSettings.saveData[61] = (byte)(SoundSettings.flagBits >>> 16);
                SoundSettings.saveData[62] = (byte)(SoundSettings.flagBits >>> 8);
                SoundSettings.saveData[63] = (byte)(SoundSettings.flagBits & 0xFF);
            }
            // Any exception while packing or writing is ignored, so a failed save leaves the
            // previous record in place.
            ResourceLoader.saveRecord("game_v013", SoundSettings.saveData);
        }
        catch (Exception ex) {}
    }

    private static void loadSaveData()
        throws Exception
    {
        // The record is 69 bytes; multi-byte fields are big-endian ints at offsets 24, 41, 45 and
        // 60, byte 0 is checked against defaultSaveBytes and byte 1 is the flag read by
        // isSoundEnabled.
        saveData = ResourceLoader.loadRecord("game_v013");
        // A missing record is created blank, written once and left with bonusFlag set. The flag
        // stays set after this method returns.
        if(saveData == null)
        {
            initSaveData();
            bonusFlag = true;
            saveGameState();
        } else
        if(!bonusFlag)
        {
            // This branch runs only without bonusFlag. With the flag set, the raw bytes are
            // replaced but the time, ammo, score, character and flags held in memory are kept.
            baseTime = elapsedTime = (saveData[24] & 0xff) << 24 | (saveData[25] & 0xff) << 16 | (saveData[26] & 0xff) << 8 | saveData[27] & 0xff;
            unpackAmmoState((saveData[41] & 0xff) << 24 | (saveData[42] & 0xff) << 16 | (saveData[43] & 0xff) << 8 | saveData[44] & 0xff);
            saveScore = (saveData[45] & 0xff) << 24 | (saveData[46] & 0xff) << 16 | (saveData[47] & 0xff) << 8 | saveData[48] & 0xff;
            characterType = saveData[8];
            flagBits = (saveData[60] & 0xff) << 24 | (saveData[61] & 0xff) << 16 | (saveData[62] & 0xff) << 8 | saveData[63] & 0xff;
        }
        int recognised = 0;
        for(int i = 0; i < defaultSaveBytes.length; i++)
            if(defaultSaveBytes[i] != saveData[0])
                continue;
            else
            {
                recognised = 1;
                break;
            }

        // fall back to the first known value when the stored one is not recognised
        if(recognised == 0)
            saveData[0] = (byte)defaultSaveBytes[0];
    }

    /**
     * Patches one byte of the stored record without touching saveData. A missing record, or one
     * that is not 69 bytes long, is rebuilt through resetSaveFile.
     */
    private static void writeSaveByte(int index, int value)
    {
        byte[] record;
        if((record = ResourceLoader.loadRecord("game_v013")) != null && record.length == 69)
        {
            record[index] = (byte)value;
            ResourceLoader.saveRecord("game_v013", record);
        } else
        {
            resetSaveFile();
        }
    }

    /**
     * Reapplies the saved ammo to the player. The held weapon's count becomes inventory[weapon[0]]
     * and a count of 0 or less drops the weapon; armor[1] takes inventory[2], and a positive armor
     * value clears armor[3] and armor[4].
     */
    private static void refreshPlayerState()
        throws Exception
    {
        if(currentGame == null)
            return;
        unpackAmmoState((saveData[41] & 0xff) << 24 | (saveData[42] & 0xff) << 16 | (saveData[43] & 0xff) << 8 | saveData[44] & 0xff);
        currentGame.weapon[2] = GameObject.inventory[currentGame.weapon[0]];
        if(currentGame.weapon[2] <= 0)
            currentGame.dropWeapon();
        currentGame.armor[1] = GameObject.inventory[2];
        if(currentGame.armor[1] > 0)
        {
            currentGame.armor[4] = 0;
            currentGame.armor[3] = 0;
        }
    }

    private static void resetSaveFile()
    {
        try
        {
            // keep the first seven bytes while the rest of the record is rebuilt
            byte[] kept = new byte[7];
            for(int i = 0; i < 7; i++)
                kept[i] = saveData[i];

            // The blank record is written with bonusFlag set, so only the volume byte changes
            // before the write. It is then read back with bonusFlag clear, which zeroes the time,
            // score, ammo, character and flags in memory.
            initSaveData();
            for(int j = 0; j < 7; j++)
                saveData[j] = kept[j];

            bonusFlag = true;
            saveGameState();
            bonusFlag = false;
            loadSaveData();
            if(GameObject.inventory != null)
                GameObject.inventory[8] = 0;
        }
        catch(Exception exception) { }
    }

    /**
     * Writes the held weapon's count back into inventory, then packs slots 5, 2 and 8 as ((inv5 <<
     * 13 | inv2) << 4 | inv8) << 4. Slot 8 lands in bits 4 to 7, slot 2 from bit 8 and slot 5 from
     * bit 21; for example, 3, 2 and 1 give 0x600210. Returns -1 when the player or inventory is
     * missing.
     */
    private static int packAmmoState()
    {
        if(GameObject.inventory == null || currentGame == null || currentGame.weapon == null)
            return -1;
        GameObject.inventory[currentGame.weapon[0]] = currentGame.weapon[2];
        return ((GameObject.inventory[5] << 9 << 4 | GameObject.inventory[2]) << 4 | GameObject.inventory[8]) << 4;
    }

    /**
     * Reverses packAmmoState, keeping 4 bits each for slots 8 and 2; values above 15 in those
     * slots do not survive the round trip. -1 or a missing player leaves the inventory untouched.
     */
    private static void unpackAmmoState(int packed)
    {
        if(currentGame == null || packed == -1)
        {
            return;
        } else
        {
            int sniperBits = packed >> 4;
            GameObject.inventory[8] = 0xf & sniperBits;
            int grenadeBits = sniperBits >> 4;
            GameObject.inventory[2] = 0xf & grenadeBits;
            GameObject.inventory[5] = grenadeBits >> 4 >> 9;
            return;
        }
    }

    private static void drawHudText(int fontIndex, int color, String text, int x, int y, int anchor)
    {
        if(useSystemFont)
        {
            // When useSystemFont is set, the system font is used and color indexes the
            // systemFontColors color table; otherwise color is a palette of the bitmap font
            // fontIndex.
            ResourceLoader.setColor(systemFontColors[color]);
            ResourceLoader.drawString(text, x, y, anchor);
        } else
        {
            fonts[fontIndex].setPalette(color);
            fonts[fontIndex].drawString(ResourceLoader.graphics, text, x, y, anchor);
        }
    }

    /**
     * Draws linesPerPage lines of currentText from pagedLayout, starting at messageLine.
     */
    private static void drawMessagePage(int fontIndex, int palette, int x, int y, int anchor)
    {
        fonts[fontIndex].setPalette(palette);
        drawWrappedText(fonts[fontIndex], ResourceLoader.graphics, currentText, pagedLayout, x, y, messageLine, linesPerPage, anchor);
    }

    /**
     * Acts on lastPendingIndex, which command 132 and runGameplay set. 0, 5 and 6 are consumed
     * back to -1, 1 draws a 14-pixel black bar with text 259 and stays set, and other values do
     * nothing here. runGameplay's restart waits for this to reach -1.
     */
    private static void paintMenu(Graphics g)
    {
        switch(lastPendingIndex)
        {
        case 0: // '\0'
            lastPendingIndex = -1;
            break;

        case 1: // '\001'
        {
            g.setColor(0);
            g.fillRect(0, 0, ResourceLoader.getScreenWidth(), 14);
            drawHudText(2, 0, lookupText(259), ResourceLoader.getScreenWidth() >> 1, 3, 17);
            break;
        }

        case 5: // '\005'
        case 6: // '\006'
            lastPendingIndex = -1;
            break;
        }
    }

    private static void buildCircleMask()
    {
        int[] shade = new int[625];
        int[] mask = new int[6400];
        int[] tint = new int[625];
        int fillIndex = 0;
        for(int row = 0; row < 25; row++)
        {
            for(int col = 0; col < 25; col++)
            {
                tint[fillIndex] = 285212672;
                shade[fillIndex++] = 0x99000000;
            }

        }

        int maskIndex = 0;
        for(int row = 0; row < 80; row++)
        {
            int dy = row - 40;
            for(int col = 0; col < 80; col++)
            {
                int dx = col - 40;
                if(dy * dy + dx * dx < 1600 && (row <= 39 || row >= 41) && (col <= 39 || col >= 41))
                    mask[maskIndex] = 0xffffff;
                else
                    mask[maskIndex] = 0x99000000;
                maskIndex++;
            }

        }

    }

    /**
     * Clips to the top 131 rows. Frame 97 is drawn while GameObject.ready is set; otherwise frame
     * 98 blinks, shown during the 512 ms when bit 9 of the clock is set. The hint text 240 moves
     * right by 5 or 16 depending on whether saveData[0] is 10.
     */
    private static void paintHud(int x, int y)
    {
        ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), 131);
        if(hudDirty)
        {
            hudDirty = false;
            ResourceLoader.setColor(0xffffff);
            ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), 131);
        }
        if(GameObject.ready)
            fonts[9].drawFrame(ResourceLoader.graphics, 97, x, y, 0);
        else
        if((System.currentTimeMillis() & 512L) != 0L)
            fonts[9].drawFrame(ResourceLoader.graphics, 98, x, y, 0);
        ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
        if(!GameObject.hintHidden)
        {
            int hintOffset = saveData[0] != 10 ? 16 : 5;
            fonts[3].drawString(ResourceLoader.graphics, lookupText(240), 28 + hintOffset, 142, 3);
        }
    }

    /**
     * duration counts tick calls and amplitude is in pixels. The first side is random, and tick
     * picks a new one each frame.
     */
    public static void startScreenShake(int amplitude, int duration)
    {
        shakeFrames = duration;
        shakeAmplitude = amplitude;
        shakeDirection = ResourceLoader.randomRange(0, 4);
    }

    /**
     * tick calls this last, after the layer has been positioned, so screen bounds match this
     * frame's view.
     */
    private static void updateScreenBounds()
    {
        GameObject object = GameObject.firstObject;
        int cameraX = SoundBase.getX(1);
        int cameraY = SoundBase.getY(1);
        // convert world bounds of every object to screen coordinates
        for(; object != null; object = object.next)
        {
            object.screenBounds[0] = object.bounds[0] - cameraX;
            object.screenBounds[1] = object.bounds[1] - cameraY;
            object.screenBounds[2] = object.bounds[2] - cameraX;
            object.screenBounds[3] = object.bounds[3] - cameraY;
        }

    }

    /**
     * Changes only the in-memory byte. writeSaveByte or saveGameState must run for the change to
     * persist.
     */
    private static void setSoundEnabled(boolean enabled)
    {
        saveData[1] = (byte)(enabled ? 1 : 0);
    }

    static boolean isSoundEnabled()
    {
        if(saveData[1] == 1)
            return true;
        return false;
    }

    static void playSound(int mode, int track, boolean resumable)
    {
        startSound(mode, track, resumable, 3);
    }

    /**
     * Track 0 is never resumable. While either channel is playing, only track 2 may start and
     * other requests are dropped; with sound disabled nothing plays. Channel 0 records a resumable
     * track in resumeTrack, which updateMusicResume replays.
     */
    static void startSound(int mode, int track, boolean resumable, int k)
    {
        if(track == 0)
            resumable = false;
        try
        {
            if(SoundPlayer.isPlaying(1) || SoundPlayer.isPlaying(0))
                if(track != 2)
                    return;
        }
        catch(Exception exception) { }
        try
        {
            if(isSoundEnabled())
            {
                SoundPlayer.playSound(mode, track);
                if(mode == 0)
                    resumeTrack = resumable ? track : -1;
            }
            return;
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        return;
    }

    /**
     * Stopping channel 0 also forgets resumeTrack. pauseChannel leaves it set, so music returns
     * after a pause.
     */
    private static void stopChannel(int mode)
        throws Exception
    {
        if(isSoundEnabled())
        {
            SoundPlayer.stopSound(mode);
            if(mode == 0)
                resumeTrack = -1;
        }
    }

    private static void pauseChannel(int mode)
        throws Exception
    {
        if(isSoundEnabled())
            SoundPlayer.stopSound(mode);
    }

    /**
     * Track 6 on channel 1, played on every menu confirm and when a question opens.
     */
    private static void playSelectSound()
    {
        playSound(1, 6, false);
    }

    /**
     * After an interruption, waits 1250 ms and replays resumeTrack. It then opens a 5000 ms window,
     * counted upward from -5000, in which a replay is retried each frame until channel 0 reports
     * playing.
     */
    private static void updateMusicResume()
    {
        // Negative resumeTrack means nothing to resume, and a finished game never resumes.
        if(ResourceLoader.interrupted && resumeTrack >= 0 && !finished)
            musicResumeTimer = 1250;
        // For example, at 100 ms frames the replay fires on the 13th frame after the interruption,
        // and retries can run for 50 more frames.
        if(musicResumeTimer > 0)
        {
            musicResumeTimer -= ResourceLoader.frameTime;
            if(musicResumeTimer <= 0)
            {
                musicResumeTimer = -5000;
                playSound(0, resumeTrack, true);
            }
            return;
        }
        if(musicResumeTimer < 0)
        {
            musicResumeTimer += ResourceLoader.frameTime;
            if(musicResumeTimer >= 0)
            {
                musicResumeTimer = 0;
                return;
            }
            try
            {
                if(SoundPlayer.isPlaying(0))
                    musicResumeTimer = 0;
                else
                    playSound(0, resumeTrack, true);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Flips the in-memory flag and writes it to the stored record. Turning sound on starts track 0
     * in the options state (8) and plays the select sound elsewhere. Turning it off stops both
     * channels when either is playing.
     */
    private static void toggleSound()
        throws Exception
    {
        setSoundEnabled(!isSoundEnabled());
        if(isSoundEnabled())
        {
            writeSaveByte(1, 1);
            if(8 == currentState)
                playSound(0, 0, true);
            else
                playSelectSound();
        } else
        {
            writeSaveByte(1, 0);
            if(SoundPlayer.isPlaying(1) || SoundPlayer.isPlaying(0))
            {
                SoundPlayer.stopSound(0);
                SoundPlayer.stopSound(1);
            }
            // Prevents updateMusicResume from restarting music while sound is off.
            resumeTrack = -1;
        }
        menuNeedsRedraw = true;
    }

    /**
     * Byte 0 is the track count, followed by a 16-bit little-endian id and a segment count for
     * each track. Each segment holds a type byte, a flag byte, a 16-bit object id for types 2 and
     * 3, a 16-bit command count and the commands. Each command is a 16-bit frame number, an opcode
     * count and opcodes with fixed-size operands. Offsets are held in shorts, so the table must
     * stay under 32768 bytes.
     */
    private static void parseTrackTable(byte[] table)
    {
        int j = 0;
        segmentCount = 0;
        short offset = 1;
        trackCount = table[0] & 0xff;
        trackIds = new short[trackCount];
        trackSegmentCounts = new byte[trackCount];
        for(int track = 0; track < trackCount; track++)
        {
            trackIds[track] = (short)((table[offset + 1] & 0xff) << 8 | table[offset] & 0xff);
            short countOffset = (short)(offset + 2);
            byte[] counts = trackSegmentCounts;
            offset = (short)(countOffset + 1);
            counts[track] = table[countOffset];
            segmentCount += trackSegmentCounts[track];
        }

        // Every per-segment array is sized to the total segment count, and code keeps a reference
        // to the whole table for stepScript.
        segmentOffsets = new short[segmentCount + 1];
        segmentActive = new boolean[segmentCount];
        frameCounters = new int[segmentCount];
        actorTypes = new byte[segmentCount];
        actorFlags = new byte[segmentCount];
        lastPc = new int[segmentCount];
        pc = new int[segmentCount];
        scriptEnds = new int[segmentCount];
        offsetX = new int[segmentCount];
        offsetY = new int[segmentCount];
        actors = new GameObject[segmentCount];
        segmentFigures = new GameObject[segmentCount];
        code = table;
        int segment = 0;
        for(int track = 0; track < trackCount; track++)
        {
            for(int i = 0; i < trackSegmentCounts[track]; i++)
            {
                segmentOffsets[segment] = offset;
                byte type = table[offset];
                actorTypes[segment] = type;
                actorFlags[segment] = table[offset + 1];
                short commandCountOffset = (short)(offset + 2);
                // Types 2 and 3 carry a 16-bit id before the command count, which initSegment
                // reads.
                if(type == 2 || type == 3)
                    commandCountOffset += 2;
                short commandCount = (short)((table[commandCountOffset + 1] & 0xff) << 8 | table[commandCountOffset] & 0xff);
                offset = (short)(commandCountOffset + 2);
                for(int command = 0; command < commandCount; command++)
                {
                    short opcodeCountOffset = (short)(offset + 2);
                    offset = (short)(opcodeCountOffset + 1);
                    byte opcodeCount = table[opcodeCountOffset];
                    int opcodeIndex = 0;
                    // skip the operand bytes of each command
                    while(opcodeIndex < opcodeCount) 
                    {
                        short opcodeOffset = offset++;
                        byte opcode;
                        switch(opcode = table[opcodeOffset])
                        {
                        // Operand sizes here must match what stepScript reads for the same opcode,
                        // or every later offset is wrong. For example, 13 skips 5 bytes: one byte,
                        // then two 16-bit values. Opcodes with no case have no operands.
                        case 11: // '\013'
                            offset += 4;
                            break;

                        case 12: // '\f'
                            offset += 4;
                            break;

                        case 13: // '\r'
                            offset += 5;
                            break;

                        case 21: // '\025'
                            offset += 4;
                            break;

                        case 22: // '\026'
                            offset++;
                            break;

                        case 23: // '\027'
                            offset += 4;
                            break;

                        case 24: // '\030'
                            offset += 4;
                            break;

                        case 31: // '\037'
                            offset += 4;
                            break;

                        case 32: // ' '
                        case 37: // '%'
                        case 54: // '6'
                        case 62: // '>'
                        case 65: // 'A'
                        case 69: // 'E'
                        case 70: // 'F'
                        case 85: // 'U'
                            offset += 2;
                            break;

                        case 34: // '"'
                        case 38: // '&'
                        case 41: // ')'
                        case 43: // '+'
                        case 44: // ','
                        case 50: // '2'
                        case 51: // '3'
                        case 52: // '4'
                        case 56: // '8'
                        case 58: // ':'
                        case 64: // '@'
                        case 67: // 'C'
                        case 68: // 'D'
                        case 72: // 'H'
                        case 73: // 'I'
                        case 74: // 'J'
                        case 75: // 'K'
                        case 76: // 'L'
                        case 77: // 'M'
                        case 79: // 'O'
                        case 80: // 'P'
                            offset += 4;
                            break;

                        case 42: // '*'
                            offset++;
                            break;

                        case 39: // '\''
                        case 61: // '='
                        case 66: // 'B'
                        case 71: // 'G'
                        case 78: // 'N'
                        case 82: // 'R'
                        case 83: // 'S'
                        case 84: // 'T'
                            offset += 6;
                            break;

                        case 55: // '7'
                            offset += 10;
                            break;

                        case 36: // '$'
                        case 57: // '9'
                        case 59: // ';'
                        case 63: // '?'
                            offset += 8;
                            break;

                        case 35: // '#'
                        case 60: // '<'
                            offset += 6;
                            break;

                        case 53: // '5'
                            offset += 2;
                            break;

                        default:
                            break;
                        }
                        opcodeIndex++;
                    }
                }
                segment++;
            }
        }

        // The extra final entry lets initSegment use the next segment's start as each segment's
        // end.
        segmentOffsets[segmentCount] = offset;
    }

    /**
     * Prepares a segment to run. The frame counter starts at -1, so the first stepScript makes it
     * 0, and the end is the next segment's start. Type 3 spawns a figure from a record holding the
     * segment number and a type id, and type 2 binds an existing object, putting several object
     * types into animation 22. pc then points at the first command's frame word. enabled sets flag
     * bit 2, which restarts a finished background segment.
     */
    private static void initSegment(int segment, boolean enabled)
    {
        releaseSegment(segment);
        segmentActive[segment] = true;
        frameCounters[segment] = -1;
        lastPc[segment] = -1;
        scriptEnds[segment] = segmentOffsets[segment + 1];
        offsetX[segment] = 0;
        offsetY[segment] = 0;
        int offset = segmentOffsets[segment] + 2;
        switch(actorTypes[segment])
        {
        case 3: // '\003'
            short typeId = (short)((code[offset + 1] & 0xff) << 8 | code[offset] & 0xff);
            offset += 2;
            GameObject.spawn(new int[] {
                2, segment, 0, 0, 0, typeId
            });
            break;

        case 2: // '\002'
            short objectId = (short)((code[offset + 1] & 0xff) << 8 | code[offset] & 0xff);
            offset += 2;
            GameObject gameobject;
            if((gameobject = GameObject.findById(objectId)) != null)
            {
                actors[segment] = gameobject;
                if(gameobject.type == 0 || gameobject.type == 3 || gameobject.type == 1 || gameobject.type == 2 || gameobject.type == 6 || gameobject.type == 14 || gameobject.type == 11 || gameobject.type == 5)
                    gameobject.setAnimation(22, -1);
            }
            break;
        }
        offset += 2;
        pc[segment] = offset;
        if(enabled)
            actorFlags[segment] |= 2;
        else
            actorFlags[segment] &= -3;
    }

    /**
     * Deactivates the segment. A bound object gets animation 23, and the figure reference is
     * dropped.
     */
    private static void releaseSegment(int segment)
    {
        segmentActive[segment] = false;
        GameObject gameobject;
        if((gameobject = actors[segment]) != null)
            gameobject.setAnimation(23, -1);
        actors[segment] = null;
        segmentFigures[segment] = null;
    }

    private static void clearSegmentFlag(int segment)
    {
        // Clearing bit 2 makes a background segment be released, not restarted, when it finishes.
        actorFlags[segment] &= -3;
    }

    private static void stopAllSegments()
    {
        if(cinematicStage == 2)
            stopCinematic();
        for(int i = 0; i < segmentCount; i++)
            releaseSegment(i);

    }

    /**
     * Applies a track action by id (command 101): 0 releases its segments, 1 pauses and 2 resumes
     * them. It also clears cinematicPlaying and returns whether the id was found.
     */
    private static boolean stopTrackById(int id, int action)
    {
        for(int track = 0; track < trackCount; track++)
            if(trackIds[track] == id)
            {
                applyTrackAction(track, action);
                cinematicPlaying = false;
                return true;
            }

        return false;
    }

    private static boolean endCinematicById(int id)
    {
        for(int track = 0; track < trackCount; track++)
            if(trackIds[track] == id)
            {
                endTrack(track);
                return true;
            }

        return false;
    }

    /**
     * Records the track's key as played, like startTrack, makes its segments the foreground range
     * and applies the action to each of them.
     */
    private static void applyTrackAction(int track, int action)
    {
        int key = (currentLevel << 8) + track + 1;
        for(int slot = 0; slot < 128 && playedTrackKeys[slot] != 0 && !cinematicSeen; slot++)
            if(key == playedTrackKeys[slot])
                cinematicSeen = true;

        if(!cinematicSeen)
        {
            int slot;
            for(slot = 0; slot < 128 && playedTrackKeys[slot] != 0; slot++);
            if(slot < 128)
                playedTrackKeys[slot] = (short)key;
        }
        int firstSegment = 0;
        for(int t = 0; t < track; t++)
            firstSegment += trackSegmentCounts[t];

        activeSegmentStart = firstSegment;
        activeSegmentCount = trackSegmentCounts[track];
        for(int i = 0; i < activeSegmentCount; i++)
            switch(action)
            {
            case 0: // '\0'
                releaseSegment(activeSegmentStart + i);
                break;

            case 1: // '\001'
                segmentActive[activeSegmentStart + i] = false;
                break;

            case 2: // '\002'
                segmentActive[activeSegmentStart + i] = true;
                break;
            }

    }

    /**
     * Clears bit 2 on every segment of the track, so each ends instead of restarting when it
     * finishes; segments keep running until then.
     */
    private static void endTrack(int track)
    {
        int firstSegment = 0;
        for(int t = 0; t < track; t++)
            firstSegment += trackSegmentCounts[t];

        for(int i = 0; i < trackSegmentCounts[track]; i++)
            clearSegmentFlag(firstSegment + i);

    }

    private static boolean startCinematicById(int id)
    {
        for(int track = 0; track < trackCount; track++)
            if(trackIds[track] == id)
            {
                startTrack(track);
                return true;
            }

        return false;
    }

    /**
     * Starts a foreground cinematic. It enters stage 2, notes whether this level and track pair
     * was already played (only then can it be skipped), stops the player, clears pending move and
     * fire, and starts the segments without bit 2. For example, level 2 track 0 has key (2 << 8) +
     * 0 + 1 = 513. The +1 keeps 0 free as the empty-slot marker, and a full list stores no new
     * keys.
     */
    private static void startTrack(int track)
    {
        setPhase(2);
        cinematicSeen = false;
        int key = (currentLevel << 8) + track + 1;
        for(int slot = 0; slot < 128 && playedTrackKeys[slot] != 0 && !cinematicSeen; slot++)
            if(key == playedTrackKeys[slot])
                cinematicSeen = true;

        if(!cinematicSeen)
        {
            int slot;
            for(slot = 0; slot < 128 && playedTrackKeys[slot] != 0; slot++);
            if(slot < 128)
                playedTrackKeys[slot] = (short)key;
        }
        currentObject = null;
        activeTarget = null;
        if(currentGame != null)
            currentGame.stop();
        cinematicPlaying = true;
        GameObject.movePending = false;
        GameObject.firePending = false;
        int firstSegment = 0;
        for(int t = 0; t < track; t++)
            firstSegment += trackSegmentCounts[t];

        activeSegmentStart = firstSegment;
        activeSegmentCount = trackSegmentCounts[track];
        for(int i = 0; i < activeSegmentCount; i++)
            initSegment(activeSegmentStart + i, false);

    }

    private static void setTrackEnabledById(int id, boolean enabled)
    {
        for(int track = 0; track < trackCount; track++)
            if(trackIds[track] == id)
            {
                setTrackEnabled(track, enabled);
                return;
            }

    }

    /**
     * Restarts every segment of the track with bit 2 set or clear. Segments outside the foreground
     * range are then stepped by updateBackgroundSegments.
     */
    private static void setTrackEnabled(int track, boolean enabled)
    {
        int firstSegment = 0;
        for(int t = 0; t < track; t++)
            firstSegment += trackSegmentCounts[t];

        for(int i = 0; i < trackSegmentCounts[track]; i++)
            initSegment(firstSegment + i, enabled);

    }

    /**
     * Releases the foreground segments and enters stage 3. setPhase leaves prevPhase unchanged for
     * stage 3, and tick's stage 3 calls finishScene on the next logic step.
     */
    private static void stopCinematic()
    {
        cinematicPlaying = false;
        ResourceLoader.resetState();
        for(int i = 0; i < activeSegmentCount; i++)
            releaseSegment(activeSegmentStart + i);

        setPhase(3);
    }

	/**
	 * Advances one segment by one frame. It returns true once the segment has finished (pc -1) and
	 * false otherwise, including on the frame where it finishes.
	 */
	private static boolean stepScript(int index)
	{
		if (pc[index] == -1)
		{
			return true;
		}
		// Command frame numbers count from the segment's start, not from the previous command,
		// because the counter is never reset.
		frameCounters[index]++;
		short delay = (short)(((code[pc[index] + 1]) & 0xff) << 8 | (code[pc[index]]) & 0xff);
		if (frameCounters[index] == delay)
		{
			int pos = pc[index] + 2;
			int count = (code[pos++]) & 0xff;
			for (int commandIndex = 0; commandIndex < count; commandIndex++)
			{
				int opcode;
				switch (opcode = (code[pos++]) & 0xff)
				{
					case 11:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// The layer is placed with 14 added to y, and the camera object is
							// read back from it.
							SoundBase.setPosition(1, arg1, arg2 + 14);
							camera.posX = SoundBase.getX(1) << 8;
							camera.posY = SoundBase.getY(1) << 8;
							lastCameraY = SoundBase.getY(1);
							activeTarget = null;
							break;
						}

					case 12:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// Centres the view on the point, leaving out the bottom 29 rows; a
							// 160-row screen puts the layer top 65 above the point.
							SoundBase.setPosition(1, arg1 - screenWidth / 2, arg2 - (screenHeight - 29 >> 1));
							camera.posX = SoundBase.getX(1) << 8;
							camera.posY = SoundBase.getY(1) << 8;
							lastCameraY = SoundBase.getY(1);
							activeTarget = null;
							break;
						}

					// Opcodes 13, 31 and 32 only consume their operands here.
					case 13:
						pos++;
						pos += 2;
						pos += 2;
						break;

					case 21:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							if (actors[index] == null)
							{
								break;
							}
							actors[index].posX = arg1 << 8;
							actors[index].posY = arg2 << 8;
							break;
						}

					case 22:
						{
							int arg1 = (code[pos++]) & 0xff;
							if (actors[index].animation == null)
							{
								break;
							}
							actors[index].animation.setAnimation(arg1, -1);
							break;
						}

					case 23:
						{
							int arg1 = ((code[pos + 3]) & 0xff) << 24 | ((code[pos + 2]) & 0xff) << 16 | ((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff;
							pos += 4;
							// Bit 0x800000 of the new flags also sets draw flag bit 0 on the
							// actor.
							if ((arg1 & 0x800000) != 0)
							{
								actors[index].drawFlags |= 1;
							}
							actors[index].objectFlags = arg1;
							break;
						}

					case 24:
						{
							int arg1 = ((code[pos + 3]) & 0xff) << 24 | ((code[pos + 2]) & 0xff) << 16 | ((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff;
							pos += 4;
							if ((arg1 & 0x800000) != 0)
							{
								actors[index].drawFlags &= ~1;
							}
							actors[index].objectFlags &= ~arg1;
							break;
						}

					case 31:
						pos += 2;
						pos += 2;
						break;

					case 32:
						pos += 2;
						break;

					case 34:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							setObjectAnimation(arg1, arg2, -1, -1);
							break;
						}

					case 35:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							setObjectAnimation(arg1, arg2, arg3, -1);
							break;
						}

					case 36:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							setObjectAnimation(arg1, arg2, arg3, arg4);
							break;
						}

					case 37:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(arg1, -1, -1, -1, -1);
							break;
						}

					case 38:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(arg1, arg2, -1, -1, -1);
							break;
						}

					case 39:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(arg1, arg2, arg3, -1, -1);
							break;
						}

					case 41:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							segmentFigures[index].posX = arg1 << 8;
							segmentFigures[index].posY = arg2 << 8;
							break;
						}

					case 42:
						{
							// The actor and figure opcodes require the matching object to exist;
							// only opcode 21 checks for a missing actor.
							int arg1 = (code[pos++]) & 0xff;
							if (segmentFigures[index].animation == null)
							{
								break;
							}
							segmentFigures[index].animation.setAnimation(arg1, -1);
							break;
						}

					case 43:
						{
							int arg1 = ((code[pos + 3]) & 0xff) << 24 | ((code[pos + 2]) & 0xff) << 16 | ((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff;
							pos += 4;
							// Unlike opcode 23, a value with bit 0x800000 sets only the draw flag
							// and leaves the object flags unchanged.
							if ((arg1 & 0x800000) != 0)
							{
								segmentFigures[index].drawFlags |= 1;
								break;
							}
							segmentFigures[index].objectFlags |= arg1;
							break;
						}

					case 44:
						{
							int arg1 = ((code[pos + 3]) & 0xff) << 24 | ((code[pos + 2]) & 0xff) << 16 | ((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff;
							pos += 4;
							if ((arg1 & 0x800000) != 0)
							{
								segmentFigures[index].drawFlags &= ~1;
								break;
							}
							segmentFigures[index].objectFlags &= ~arg1;
							break;
						}

					// Opcodes 50 to 56 map onto script commands 100, 104, 105, 103, 106 and 107
					// with their operands.
					case 50:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(100, arg1, arg2, -1, -1);
							break;
						}

					case 51:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(104, arg1, arg2, -1, -1);
							break;
						}

					case 52:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(105, arg1, arg2, -1, -1);
							break;
						}

					case 53:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(103, arg1, -1, -1, -1);
							break;
						}

					case 54:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(106, arg1, -1, -1, -1);
							break;
						}

					// Runs a whole comparison: operandA from arg1 and arg2, operandB from arg4 and
					// arg5, then the comparison kind in arg3.
					case 55:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg5 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(104, arg1, arg2, -1, -1);
							executeScriptCommand(105, arg4, arg5, -1, -1);
							executeScriptCommand(106, arg3, -1, -1, -1);
							break;
						}

					case 56:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(107, arg1, arg2, -1, -1);
							break;
						}

					case 57:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							// Opcodes 57 and 59 gate on conditionFlag before dispatching; 59 sends
							// command 110, which checks the flag again.
							if (conditionFlag)
							{
								executeScriptCommand(arg1, arg2, arg3, arg4, -1);
							}
							break;
						}

					case 58:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(109, arg1, arg2, -1, -1);
							break;
						}

					case 59:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							if (!conditionFlag)
							{
								executeScriptCommand(110, arg1, arg2, arg3, arg4);
							}
							break;
						}

					case 60:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(111, arg1, arg2, arg3, -1);
							break;
						}

					case 61:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(112, arg1, arg2, arg3, -1);
							break;
						}

					case 62:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(113, arg1, -1, -1, -1);
							break;
						}

					case 63:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg4 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(arg1, arg2, arg3, arg4, -1);
							break;
						}

					case 64:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(116, arg1, arg2, -1, -1);
							break;
						}

					case 65:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(117, arg1, -1, -1, -1);
							break;
						}

					case 66:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(119, arg1, arg2, arg3, -1);
							break;
						}

					case 67:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(120, arg1, arg2, -1, -1);
							break;
						}

					case 68:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(122, arg1, arg2, -1, -1);
							break;
						}

					case 69:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(126, arg1, -1, -1, -1);
							break;
						}

					case 70:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(127, arg1, -1, -1, -1);
							break;
						}

					case 71:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(128, arg1, arg2, arg3, -1);
							break;
						}

					case 72:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(129, arg1, arg2, -1, -1);
							break;
						}

					case 73:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(130, arg1, arg2, -1, -1);
							break;
						}

					case 74:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(131, arg1, arg2, -1, -1);
							break;
						}

					case 75:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(132, arg1, arg2, -1, -1);
							break;
						}

					case 76:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(133, arg1, arg2, -1, -1);
							break;
						}

					case 77:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(134, arg1, arg2, -1, -1);
							break;
						}

					case 78:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(135, arg1, arg2, arg3, -1);
							break;
						}

					case 79:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(136, arg1, arg2, -1, -1);
							break;
						}

					case 80:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(138, arg1, arg2, -1, -1);
							break;
						}

					case 82:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(141, arg1, arg2, arg3, -1);
							break;
						}

					case 83:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(148, arg1, arg2, arg3, -1);
							break;
						}

					case 84:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg2 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							short arg3 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(149, arg1, arg2, arg3, -1);
							break;
						}

					case 85:
						{
							short arg1 = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
							pos += 2;
							executeScriptCommand(151, arg1, -1, -1, -1);
							break;
						}

					default:
						break;
				}
			}
			// The motion step is cleared after each command and set again below only when the next
			// command moves something.
			offsetX[index] = 0;
			offsetY[index] = 0;
			lastPc[index] = pc[index];
			// Reaching the segment's end sets pc to -1, and stepScript reports the finish on the
			// next call.
			if (pos >= scriptEnds[index])
			{
				pc[index] = -1;
			}
			else
			{
				pc[index] = pos;
				int frame = frameCounters[index];
				short coord = (short)(((code[pos + 1]) & 0xff) << 8 | (code[pos]) & 0xff);
				// When the next command's first opcode (at pos + 3) moves the camera, actor or
				// figure, the step is fixedDiv of the remaining distance and of coord - frame, the
				// frames left until that command, both shifted left by 8. The branch below adds
				// that step once per frame.
				switch (actorTypes[index])
				{
					case 1:
						if (activeTarget != null)
						{
							break;
						}
						if (code[pos + 3] == 11)
						{
							short targetX = (short)(((code[pos + 4 + 1]) & 0xff) << 8 | (code[pos + 4]) & 0xff);
							int targetY = (short)(((code[pos + 6 + 1]) & 0xff) << 8 | (code[pos + 6]) & 0xff);
							// 14 is added so the planned path ends where opcode 11 will put the
							// layer.
							targetY += 14;
							offsetX[index] = ResourceLoader.fixedDiv(targetX - SoundBase.getX(1) << 8,
							                                         coord - frame << 8);
							offsetY[index] = ResourceLoader.fixedDiv(targetY - SoundBase.getY(1) << 8,
							                                         coord - frame << 8);
							break;
						}
						if (code[pos + 3] == 12)
						{
							int targetX = (short)(((code[pos + 4 + 1]) & 0xff) << 8 | (code[pos + 4]) & 0xff) - screenWidth / 2;
							int targetY = (short)(((code[pos + 6 + 1]) & 0xff) << 8 | (code[pos + 6]) & 0xff) - (screenHeight - 29 >> 1);
							offsetX[index] = ResourceLoader.fixedDiv(targetX - SoundBase.getX(1) << 8,
							                                         coord - frame << 8);
							offsetY[index] = ResourceLoader.fixedDiv(targetY - SoundBase.getY(1) << 8,
							                                         coord - frame << 8);
						}
						break;

					case 2:
						if (code[pos + 3] == 21)
						{
							short targetX = (short)(((code[pos + 4 + 1]) & 0xff) << 8 | (code[pos + 4]) & 0xff);
							short targetY = (short)(((code[pos + 6 + 1]) & 0xff) << 8 | (code[pos + 6]) & 0xff);
							offsetX[index] = ResourceLoader.fixedDiv(ResourceLoader.fixedSub(targetX << 8,
							                                                                 actors[index].posX),
							                                         coord - frame << 8);
							offsetY[index] = ResourceLoader.fixedDiv(ResourceLoader.fixedSub(targetY << 8,
							                                                                 actors[index].posY),
							                                         coord - frame << 8);
						}
						break;

					case 3:
						if (code[pos + 3] == 41)
						{
							short targetX = (short)(((code[pos + 4 + 1]) & 0xff) << 8 | (code[pos + 4]) & 0xff);
							short targetY = (short)(((code[pos + 6 + 1]) & 0xff) << 8 | (code[pos + 6]) & 0xff);
							offsetX[index] = ResourceLoader.fixedDiv(ResourceLoader.fixedSub(targetX << 8,
							                                                                 segmentFigures[index].posX),
							                                         coord - frame << 8);
							offsetY[index] = ResourceLoader.fixedDiv(ResourceLoader.fixedSub(targetY << 8,
							                                                                 segmentFigures[index].posY),
							                                         coord - frame << 8);
						}
						break;

					default:
						break;
				}
			}
		}
		else if ((actorFlags[index] & 1) != 0)
		{
			// Between command frames, segments with flag bit 1 glide by the planned step. The
			// camera is written to the layer and read back, so camera and layer stay equal.
			switch (actorTypes[index])
			{
				case 1:
					camera.posX = (SoundBase.getX(1) << 8) + offsetX[index];
					camera.posY = (SoundBase.getY(1) << 8) + offsetY[index];
					SoundBase.setPosition(1, camera.posX >> 8, camera.posY >> 8);
					camera.posX = SoundBase.getX(1) << 8;
					camera.posY = SoundBase.getY(1) << 8;
					lastCameraY = SoundBase.getY(1);
					try
					{
						GameObject.refreshView();
					}
					catch (Exception e)
					{
						// a failed refresh is ignored; the next frame redraws anyway
					}
					break;

				case 2:
					if (actors[index] == null)
					{
						break;
					}
					actors[index].posX += offsetX[index];
					actors[index].posY += offsetY[index];
					actors[index].syncPosition();
					break;

				case 3:
					segmentFigures[index].posX += offsetX[index];
					segmentFigures[index].posY += offsetY[index];
					break;

				default:
					break;
			}
		}
		return false;
	}

    // steps every foreground segment; true once all of them have finished
    private static boolean updateForegroundSegments() {
        // Objects are updated on every call, so the skip loop in updateCinematic also advances
        // objects once per scripted frame.
        try {
            GameObject.updateObjects();
        } catch (Exception ex) {
        }

        boolean allFinished = true;
        for (int i = 0; i < activeSegmentCount; i++) {
            allFinished &= stepScript(activeSegmentStart + i);
        }

        return allFinished;
    }

    private static void updateBackgroundSegments() {
        // Only active slots below segmentCount that lie outside the foreground range are stepped
        // here. Foreground slots are already stepped by updateForegroundSegments, and stepping them
        // again would advance them twice per frame.
        for (int i = 0; i < segmentCount; i++) {
            if (!segmentActive[i]) {
                continue;
            }

            boolean inCurrentRange = i >= activeSegmentStart && i < activeSegmentStart + activeSegmentCount;
            if (inCurrentRange) {
                continue;
            }

            // A finished background segment with bit 2 restarts from its first command; otherwise
            // it is released.
            if (stepScript(i)) {
                if ((actorFlags[i] & 0x02) != 0) {
                    initSegment(i, true);
                } else {
                    releaseSegment(i);

                    StringBuffer sb = new StringBuffer();
                    sb.append("Background Cinematic ");
                    sb.append(i);
                    sb.append(" Stopped");
                }
            }
        }
    }

    /**
     * Skipping needs a cinematic already seen and key 11 or 5. The skip runs every remaining frame
     * of all foreground segments at once, then ends the scene and returns to stage 0.
     */
    private static void updateCinematic() {
        if (cinematicSeen && (ResourceLoader.isKeyPressed(11) || ResourceLoader.isKeyPressed(5))) {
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

        // Commands 10..12 and 20..26 are passed to setObjectAnimation with the command number as
        // its second argument. Unknown commands do nothing.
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
                setObjectAnimation(arg1, cmd, -1, -1);
                break;

            // Arg1 0 starts track arg2 in the foreground; 1 and 2 restart its segments in the
            // background with bit 2 clear or set.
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

            // Starts a condition chain: 0 starts an AND chain at true, 1 an OR chain at false.
            // Command 106 then folds each comparison in.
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

            // Operand sources: arg1 0 or 1 is that literal, 2 the literal arg2, 3 the current
            // condition as 1 or 0, 4 saveData[arg2] and 5 levelData[arg2].
            case 104:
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

            case 106: // compare operandA with operandB
                switch (arg1) {
                    // For example, 103 0, then 104 4 31, 105 1 and 106 0 leave conditionFlag true
                    // only when saveData[31] equals 1. In an OR chain a failed comparison leaves
                    // the flag unchanged.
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

            // Opens a message: arg1 -100, -101 and -102 use texts 223, 224 and 243, and other
            // values use 265 + arg1 % 1000. A nonzero arg3 uses the narrower width 102 instead of
            // 116.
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
                    startMessage(lookupText(265 + arg1 % 1000));
                }

                optionIndex = 0;
                subPhase = 0;
                animPos = 0;

                if (obj == null || !shortText) {
                    break;
                }

                switch (obj.type) {
                    case 5:
                        offset = optionIndex < 4 ? optionIndex : 0;
                    case 2:
                        lookupText((obj.params[0] + offset) % 1000);
                        break;
                }
                break;

            // Writes saveData[arg3] from the same sources as command 104, cast to a byte.
            case 112:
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
                    int targetX = obj1.posX >> 8;
                    int targetY = obj1.posY >> 8;
                    int cameraX = targetX - screenWidth / 2;
                    int cameraY = targetY - (screenHeight - 29 >> 1);
                    // For a 160-row screen the view top sits 65 above the object, leaving out the
                    // bottom 29 rows.
                    if (cameraTracking) {
                        cameraFollow = true;
                    }
                    SoundBase.setPosition(1, cameraX, cameraY);
                    camera.posX = SoundBase.getX(1) << 8;
                    camera.posY = SoundBase.getY(1) << 8;
                    lastCameraY = SoundBase.getY(1);
                    activeTarget = null;
                }
                break;

            case 115:
                saveGameState();
                break;

            // Level transition. Replay mode returns to the menus with a random title. Arg1 50
            // marks the level done and returns to the game menu, -1 saves and loads the first
            // level not yet done, and any other value marks the level done and loads level arg1.
            // Levels below 6 go through the results screen (23), others straight to loading.
            case 114:
                sceneIndex = currentLevel;

                if (replayMode) {
                    // Stores the levelTable row whose first column equals currentLevel. If no row
                    // matches, savedSelections[5] keeps its old value.
                    for (int i = 0; i < levelTable.length; i++) {
                        if (levelTable[i][0] == currentLevel) {
                            savedSelections[5] = i;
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
                    savedSelections[0] = 0;
                    gameMode = 2;
                    currentLevelType = 6;
                    subState = 0;
                    cinematicActive = true;
                    // For example, leaving level 3 writes saveData[31], and leaving level 0 writes
                    // its own flag, saveData[56].
                    if (currentLevel > 0) {
                        // Marks the level just left as completed. For example, level 3 writes
                        // saveData[31], and level 0 its own flag, saveData[56].
                        saveData[29 + currentLevel - 1] = 1;
                    } else {
                        saveData[56] = 1;
                    }
                    dialogOpen = false;
                } else if (arg1 == -1) {
                    saveGameState();
                    // The level loaded is the first whose completion byte is still 0.
                    currentLevel = findFirstMissingItem();
                    selectedLevelId = levelTable[currentLevel][0];
                    currentLevelType = 17;
                    gameMode = 3;
                    subState = 1;
                    dialogOpen = false;
                } else {
                    cinematicActive = false;
                    if (currentLevel > 0) {
                        saveData[29 + currentLevel - 1] = 1;
                    } else {
                        saveData[56] = 1;
                    }
                    ResourceLoader.randomRange(177, 182);
                    currentLevel = arg1;
                    selectedLevelId = levelTable[currentLevel][0];
                    currentLevelType = 17;
                    gameMode = 3;
                    dialogOpen = false;
                    subState = 1;
                }

                requestState((sceneIndex < 6) ? 23 : 4);
                break;

            case 116:
                break;

            case 123:
                // Enters stage 7 only while command 122 has counted a moving object.
                if (movingObjectCount > 0) {
                    moveTimer = 0;
                    setPhase(7);
                }
                break;

            case 117:
                {
                // Sound ids below 6 play on channel 0 and the rest on channel 1.
                int side = arg1 < 6 ? 0 : 1;

                playSound(side, arg1, false);
                break;
                }

            case 118:
                subState = 2;
                levelName = fonts[2].fitText(lookupText(arg1 % 1000), 110);
                break;

            case 156:
                cinematicPlaying = true;
                currentGame.effects.setAnimation(202, 1);
                break;

            // Begins a list screen: the title text, arg2 empty entries and the portrait object
            // arg3. Command 120 fills the entries in order, an overflow is ignored, and command
            // 121 shows the list through stage 5.
            case 119:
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

                // The target is the destination's position at the time of the command; it does not
                // follow the destination afterwards.
                GameObject destination = GameObject.findById(arg2);

                if (mover == null || destination == null) {
                    break;
                }

                if (mover.type != 6 && mover.type != 5) {
                    break;
                }

                mover.target = new int[] {
                    destination.posX,
                    destination.posY };

                mover.moveTo(mover.target);
                mover.setAnimation(mover.type == 5 ? 11 : 10, -1);
                mover.objectFlags |= 0x200;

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

            // Like command 112 but into levelData, which step 47 creates with two entries. Values
            // are cast to byte first, so anything above 127 wraps negative.
            case 128:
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

            // Sets lastPendingIndex: arg1 0 gives 0, 3, 5, 9, 12, 15, 17, 19, 21 or 23 for arg2 0
            // to 9 (5 for any other arg2), arg1 1 gives 1, 4, 6, 10, 13, 16, 18, 20, 22 or 24, and
            // arg1 2 gives 11. paintMenu acts only on 0, 1, 5 and 6.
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

                if (obj2 != null && obj2.type == 4) {
                    obj2.params[14] = arg2;
                }
                break;

            case 131: // switch bit 8 on or off for matching live objects
                GameObject current = GameObject.firstObject;

                while (current != null) {

                    // Arg1 999 marks every type-19 object. Otherwise live objects of types 6, 15,
                    // 17 and 11 in group params[5] == arg1 get bit 8 set for arg2 1 or cleared
                    // otherwise. Types 6, 15 and 17 then calm down (state 13) or chase the player
                    // (state 1, except group 1 in level 0); type 11 is activated.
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

            // Item pickup: arg2 100 adds arg1 to the timer, 99 restores health, and any other
            // value adds arg1 items of kind arg2 with a message such as text 219 followed by " x
            // 3". Levels after 5 save on every pickup. A nonzero arg3 restarts track arg3 in the
            // background.
            case 133:
                if (currentGame == null) {
                    break;
                }

                GameObject.messageTimer = 1500;

                if (arg2 == 100) {
                    infoText = null;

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
                    if (currentLevel > 5) {
                        saveGameState();
                    }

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

                if (arg3 != 0) {
                    executeScriptCommand(100, 1, arg3, -1, -1);
                }
                break;

            // Like command 122, but it also sets cinematicPlaying and does not count the object as
            // moving.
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
                obj3.setAnimation(obj3.type == 5 ? 10 + 1 : 10, -1);

                cinematicPlaying = true;

                obj3.objectFlags |= 0x200;
                break;

            case 135:
                // Spawn points are given in pixels and shifted into fixed point. Kinds 0 and 4 go
                // through GameObject.spawn, kinds 3, 2 and 1 through create with types 3, 6 and 7.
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

            // Takes a checkpoint: the start position comes from record arg1, ammo and armor are
            // stored in savedStats, arg2 names a track to restart on return, and the time is
            // remembered. dialogOpen then makes restarts and reloads go through resetLevel.
            case 136:
                int[] megaScore = GameObject.lookupRecord(arg1);

                dialogOpen = true;
                startPos = new int[] {
                    megaScore[1],
                    megaScore[2] };

                GameObject.inventory[2] = currentGame.armor[1];
                GameObject.inventory[currentGame.weapon[0]] = currentGame.weapon[2];
                extraLevel = arg2;

                if (savedStats == null) {
                    savedStats = new int[12];
                }

                savedStats[5] = GameObject.inventory[5];
                savedStats[8] = GameObject.inventory[8];
                savedStats[2] = GameObject.inventory[2];

                GameObject.messageTimer = 1500;
                infoText = lookupText(214);
                checkpointTime = elapsedTime;
                break;

            case 138:
                startScreenShake(arg1, arg2);
                break;

            case 141:
                // A second call unlocks the camera whatever its arguments.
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
                currentGame.health = 0;
                break;

            // Starts an auto-exit countdown for arg1 from 1 to 9 with popup animation 17 + arg1.
            // tick sets exitRequested when key 6 + arg1 is pressed; for example, arg1 3 waits for
            // key 9 and shows animation 20.
            case 145:
                if (arg1 < 1 || arg1 > 9) {
                    break;
                }

                autoExit = true;
                exitRequested = false;
                autoExitTicks = arg1;
                popupSprite.setAnimation(18 + (arg1 - 1), -1);
                GameObject.hudDirty = true;
                break;

            // Resolves the countdown: it starts track arg1 when the key was pressed and arg2
            // otherwise, shows popup 29 or 30, and sets cursorPos to 1500.
            case 146:
                autoExit = false;

                if (cinematicStage == 2) {
                    stopCinematic();
                    finishScene();
                }

                if (exitRequested) {
                    exitRequested = false;
                    executeScriptCommand(100, 0, arg1, -1, -1);
                    popupSprite.setAnimation(29, -1);
                } else {
                    executeScriptCommand(100, 0, arg2, -1, -1);
                    popupSprite.setAnimation(30, -1);
                }

                cursorPos = 1500;
                GameObject.hudDirty = true;
                break;

            case 149: // runs sprite command 11 or 12 when no matching live object is left
                boolean isEnabled = false;
                GameObject obj7 = GameObject.firstObject;

                while (obj7 != null) {
                    // With arg1 999 the loop only marks type-19 objects and finds no match, so the
                    // animation always runs.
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

                            break;
                        }
                    }

                    obj7 = obj7.next;
                }

                if (isEnabled) {

                } else if (arg3 == 1) {
                    setObjectAnimation(arg2, 11, -1, -1);
                } else {
                    setObjectAnimation(arg2, 12, -1, -1);
                }
                break;

            case 152: // add to the timer, clamped to 0..999
                // The timer is switched off when it already sat at 999 before this addition. For
                // example, 990 plus 50 stops at 999.
                if (elapsedTime == 999) {
                    GameObject.timerEnabled = false;
                }

                elapsedTime += arg1;

                if (elapsedTime < 0) {
                    elapsedTime = 0;
                    break;
                }

                if (elapsedTime > 999) {
                    elapsedTime = 999;
                }
                break;

            case 155:
                flagRingMode = arg1 == 0;
                break;

            case 157:
                collectFlags();
                break;
        }
    }

    /**
     * Ends a cinematic: flag bit 2 redraws the weapon panel, and the camera gets animation 23
     * after startTrack's 22. Objects are updated once, stopCinematic runs, and the scene returns
     * to stage 0.
     */
    private static void finishScene() {
        flags |= 0x02;
        camera.setAnimation(23, -1);

        try {
            GameObject.updateObjects();
        } catch (Exception ex) {
        }

        stopCinematic();
        setPhase(0);
    }

   /**
    * Does nothing when no object has the id. Only the animation and loop arguments are used.
    */
   static void setObjectAnimation(int objectId, int animation, int loop, int extra) {
      GameObject target;
      if((target = GameObject.findById(objectId)) != null) {
         target.setAnimation(animation, loop);
      }

   }

   /**
    * Draws a gameplay frame. The HUD comes first unless the scene is busy or the player's state 21
    * is set, in which case flags becomes -1 so every HUD part is queued. Then come objects, the
    * border, the key sequences, the pending panel and overlays. After those come the state-21
    * view, the intro HUD, the auto-exit popup, the timed popup and the message prompt.
    */
   private void drawFrame() throws Exception {
      graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
      if(!isBusyState() && currentGame.states[21] != 1) {
         drawHud();
      } else {
         flags = -1;
      }

      GameObject.drawObjects();
      int frameSet;
      if(dirtyFlags > 0) {
         drawBorder(graphics);
         --dirtyFlags;
      }

      // Key sequences that toggle optionA, optionB and optionC are checked on every drawn gameplay
      // frame.
      matchSequences();

      graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), 131);
      graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
      paintMenu(graphics);
      GameObject.drawOverlays();
      if(currentGame.states[21] == 1) {
         drawHud();
         if((flags & 2) > 0) {
            drawHud();
         }

         paintHud((ResourceLoader.getScreenWidth() >> 1) + GameObject.offsetX, (ResourceLoader.getScreenHeight() >> 1) + GameObject.offsetY);
      }

      if(introActive && introTicks == 0) {
         paintHud(ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() >> 1);
      }

      // While an auto exit is pending, the 128 by 160 area is cleared and only the player and the
      // popup, 96 pixels above the player, are drawn. The player's frame set is costume / 10, plus
      // 3 when musicOn is clear.
      if(popupSprite != null && autoExit) {
         clearScreen();
         currentGame.sprite.facing = currentGame.facing;
         GameObject.animations[currentGame.typeId].variant = currentGame.costume % 10;
         frameSet = currentGame.costume / 10;
         if(!musicOn) {
            frameSet += 3;
         }

         currentGame.sprite.animation.setFrameSet(frameSet);
         currentGame.sprite.update();
         popupSprite.setPosition(currentGame.pixelX, currentGame.pixelY - 96);
         popupSprite.update(ResourceLoader.frameTime);
         popupSprite.draw();
         popupTimer = 0;
      }

      // After the countdown ends, the popup stays up until popupTimer runs out, counted in frame
      // time.
      if(popupSprite != null && popupTimer > 0) {
         popupTimer -= ResourceLoader.frameTime;
         popupSprite.setPosition(currentGame.pixelX, currentGame.pixelY - 96);
         popupSprite.update(ResourceLoader.frameTime);
         popupSprite.draw();
      }

      if(messageLine < messageLineCount) {
         drawMessagePrompt();
      }

   }

   /**
    * One gameplay frame: periodic garbage collection, the auto-exit key, script stepping gated to
    * 66 ms, the work of the current stage, camera follow with look-ahead, health regeneration and
    * shake, then object updates.
    */
   private static void tick() throws Exception {
      if(animTick % 1000 == 0) {
         System.gc();
         Thread.sleep(10L);
      }

      int key = ResourceLoader.pollKey();
      // The key that answers an auto exit is 6 plus the countdown's number.
      if(autoExitTicks > 0 && key == 6 + autoExitTicks) {
         exitRequested = true;
         autoExit = false;
      }

      boolean updateLogic = false;
      // Scripts step at most once per call and only after 66 ms of frame time have built up; the
      // remainder carries over. For example, 50 ms frames step on frames 2, 3, 4 and 6.
      frameAccum += ResourceLoader.frameTime;
      if(frameAccum >= 66) {
         frameAccum %= 66;
         updateLogic = true;
      }

      switch(cinematicStage) {
      case 0:
         if(gameMode == 2) {
            if(randomDelay > 0) {
               --randomDelay;
            } else {
               randomDelay = ResourceLoader.randomRange(50, 150);
            }
         }

         if(updateLogic) {
            if(key == 17) {
               blinkOn = !blinkOn;
            }

            updateBackgroundSegments();
         }
         break;
      case 1:
         switch(subPhase) {
         case 0:
            // Keys 11 and 5 turn a page. Passing the last page steps back one page, queues every
            // HUD part and returns to the previous stage.
            if(ResourceLoader.isKeyPressed(11) || ResourceLoader.isKeyPressed(5)) {
               messageLine += linesPerPage;
            }

            if(messageLine >= messageLineCount) {
               messageLine -= linesPerPage;
               flags = -1;
               setPhase(prevPhase);
            }
            break;
         default:
            break;
         }
         ResourceLoader.resetKeys();
         break;
      case 2:
         if(updateLogic) {
            updateBackgroundSegments();
            updateCinematic();
         }
         break;
      default:
         break;
      case 7:
      case 8:
         ++idleTicks;
         // Waits until no popups are pending, or 450 frames, then returns to the previous stage.
         if(pendingPopupCount == 0 || idleTicks > 450) {
            pendingPopupCount = 0;
            setPhase(prevPhase);
         }

         if(updateLogic) {
            updateBackgroundSegments();
         }
         break;
      case 3:
         if(updateLogic) {
            finishScene();
         }
         break;
      case 11:
         if(updateLogic) {
            updateBackgroundSegments();
         }
      }

      int roll;
      // The camera follows only while bit 2 of the player's control flags is clear and the stage
      // is not 1, 5 or 9.
      if((currentGame.controlFlags & 2) == 0 && cinematicStage != 1 && cinematicStage != 5 && cinematicStage != 9) {
         if(activeEntity != null) {
            int offsetX = 0;
            int offsetY = 0;
            if(currentGame != null) {
               int direction;
               if(currentGame.states[3] == 0) {
                  direction = currentGame.getDirection();
               } else if(currentGame.states[17] == 0) {
                  direction = 0;
               } else if(currentGame.states[17] == 2) {
                  direction = 2;
               } else if(currentGame.states[17] == 4) {
                  direction = 4;
               } else {
                  direction = 6;
               }

               if(currentGame.states[7] == 1) {
                  direction = 4;
               }

               // 5376 is 21 << 8, so the view leads 21 pixels in the facing direction. Directions
               // 1 to 3 lead right and 5 to 7 lead left; direction 4 keeps the previous lead, and
               // 0 clears it.
               if(direction > 0 && direction < 4 || leadRight && direction == 4) {
                  offsetX = 5376;
                  leadRight = true;
               } else if(direction > 4 && direction < 8 || leadLeft && direction == 4) {
                  offsetX = -5376;
                  leadLeft = true;
               } else {
                  leadRight = false;
                  leadLeft = false;
               }

               // The view is raised by 40 pixels (10240) when facing 0, 1 or 7 with altCamera,
               // otherwise by 26 (6656). Facing 3 to 5 also gives 26, and 2 and 6 give none.
               if(direction < 2 || direction > 6) {
                  if(GameObject.altCamera) {
                     offsetY = -10240;
                  } else {
                     offsetY = -6656;
                  }
               } else if(direction > 2 && direction < 6) {
                  offsetY = -6656;
               }
            }

            if(introActive) {
               offsetX = 0;
               offsetY = -10240;
            }

            int targetX;
            int targetY;
            if(currentGame.states[21] == 1) {
               targetX = ResourceLoader.scaleCoord(GameObject.focusPoint[0], scaledX);
               targetY = ResourceLoader.scaleCoord(GameObject.focusPoint[1], scaledY);
               cameraSettled = false;
            } else if(currentGame.partner != null && !GameObject.altCamera) {
               targetX = ResourceLoader.scaleCoord(currentGame.posX + currentGame.partner.posX >> 1, scaledX);
               targetY = ResourceLoader.scaleCoord(currentGame.posY + currentGame.partner.posY >> 1, scaledY);
            } else {
               targetX = ResourceLoader.scaleCoord(activeEntity.posX, scaledX) + offsetX;
               targetY = ResourceLoader.scaleCoord(activeEntity.posY, scaledY) + offsetY;
            }

            // A settled camera stays put until the player moves more than 21 pixels from where it
            // settled, or a cinematic stage starts. It settles on reaching its target while the
            // player is idle (state 128, or 130 with no partner), outside game modes 2 and 4.
            if(cameraSettled) {
               if(ResourceLoader.abs(lastTargetX - activeEntity.posX) > 5376 || ResourceLoader.abs(lastTargetY - activeEntity.posY) > 5376 || cinematicStage != 0) {
                  cameraSettled = false;
               }
            } else {
               // 20480 is the camera's step limit passed to moveTowards, 80 << 8 in fixed point.
               camera.moveTowards(targetX, targetY, 20480);
               lastTargetX = activeEntity.posX;
               lastTargetY = activeEntity.posY;
               if(camera.posX == targetX && camera.posY == targetY && (currentGame.state == 128 || currentGame.state == 130 && currentGame.partner == null) && gameMode != 4 && gameMode != 2) {
                  cameraSettled = true;
               }
            }

            // Health regenerates by 15 per tick only while regenDelay has run down to 0.
            if(regenDelay > 0) {
               --regenDelay;
            } else if(currentGame.health < currentGame.maxHealth && (currentGame.state == 128 || currentGame.state == 129 && GameObject.altCamera || currentGame.state == 133 || currentGame.state == 134) || currentGame.states[7] == 1) {
               currentGame.addHealth(15);
            }

            // screen shake: random direction per frame, never the same one twice in a row
            int shakeX = 0;
            int shakeY = 0;
            if(shakeFrames > 0) {
               --shakeFrames;
               // A roll equal to the previous side becomes (roll + 2) % 4, the opposite side.
               // shakeDirection 0..3 picks up, right, down or left by shakeAmplitude pixels, and
               // shakeFrames counts the remaining frames.
               if((roll = ResourceLoader.randomRange(0, 4)) == shakeDirection) {
                  shakeDirection = (roll + 2) % 4;
               } else {
                  shakeDirection = roll;
               }

               shakeX = shakeDirection == 1?shakeAmplitude:(shakeDirection == 3?-shakeAmplitude:0);
               shakeY = shakeDirection == 0?-shakeAmplitude:(shakeDirection == 2?shakeAmplitude:0);
            }

            // Wall objects can push the camera before the layer is placed; shake is added after
            // that, so it is never clamped.
            clampCameraToWalls();
            SoundBase.setPosition(1, ResourceLoader.toPixels(camera.posX) + shakeX, ResourceLoader.toPixels(camera.posY) + shakeY);
            cameraRect[0] = SoundBase.getX(1) << 8;
            cameraRect[1] = SoundBase.getY(1) << 8;
            cameraRect[2] = SoundBase.getX(1) + ResourceLoader.getScreenWidth() << 8;
            cameraRect[3] = SoundBase.getY(1) + ResourceLoader.getScreenHeight() << 8;
            lastCameraY = SoundBase.getY(1);
         }
      } else {
         int shakeX;
         int shakeY;
         // Without camera follow, shake is applied around the camera's position directly.
         if(shakeFrames > 0) {
            --shakeFrames;
            if((roll = ResourceLoader.randomRange(0, 4)) == shakeDirection) {
               shakeDirection = (roll + 2) % 4;
            } else {
               shakeDirection = roll;
            }

            shakeX = shakeDirection == 1?shakeAmplitude:(shakeDirection == 3?-shakeAmplitude:0);
            shakeY = shakeDirection == 0?-shakeAmplitude:(shakeDirection == 2?shakeAmplitude:0);
            SoundBase.setPosition(1, (camera.posX >> 8) + shakeX, (camera.posY >> 8) + shakeY);
            lastCameraY = SoundBase.getY(1);
         }
      }

      if(currentGame != null && cameraLocked) {
         GameObject.updateLocked();
      }

      GameObject.updateObjects();
      GameObject.updateEffects();
      updateScreenBounds();
   }

   /**
    * prevPhase is updated for every target except 3. Stages 1, 7 and 8 return with
    * setPhase(prevPhase).
    */
   private static void setPhase(int stage) {
      if(stage != 3) {
         prevPhase = cinematicStage;
      }

      switch(stage) {
      case 0:
         // The player becomes the camera target.
         if(currentGame != null) {
            activeEntity = currentGame;
         } else if(currentGame.mount != null) {
            activeEntity = currentGame.mount;
         }
         break;
      case 1:
         if(currentGame != null) {
            currentGame.states[21] = 0;
            currentGame.states[22] = 0;
         }
         break;
      case 2:
         camera.setAnimation(22, -1);
         break;
      // Builds the list screen from commands 119 and 120, so mainActor and levelTable2 must be
      // set. It creates a portrait (alternate animations for type 2), wraps the title to width
      // 156, adds a helper sprite, and wraps one line per entry at width 87.
      case 5:
         if(mainActor.type == 2) {
            menuSprite = new SoundPlayer(GameObject.altAnimations[mainActor.typeId], 0, 0);
         } else {
            menuSprite = new SoundPlayer(GameObject.animations[currentGame.typeId], 0, 0);
         }

         menuSprite.setAnimation(0, -1);
         menuSprite.setPosition(140, 111);
         short[] layout;
         menuText = new short[(layout = fonts[2].wrapText(textPath, 156)).length];

         try {
            ResourceLoader.copyArray(layout, 0, menuText, 0, layout.length);
         } catch (Exception ex) {
            ;
         }

         helpSprite = new SoundPlayer(GameObject.animations[currentGame.typeId], 0, 0);
         helpSprite.setAnimation(0, -1);
         helpSprite.setPosition(42, 162);
         fullText = "";
         levelLineCounts = new int[levelCount];
         lineData = new short[levelCount][];

         // Builds one "- (n) name" line per level at width 87. levelLineCounts keeps each entry's
         // line count from element [0].
         for(int level = 0; level < levelCount; ++level) {
            String name = lookupText(levelTable2[level][0]);
            String line = "- (" + (level + 1) + ") " + name + "\n";
            short[] lineLayout = fonts[2].wrapText(line, 87);
            levelLineCounts[level] = lineLayout[0];
            lineData[level] = lineLayout;
            fullText = fullText.concat(line);
         }

         fullTextData = new short[(layout = fonts[2].wrapText(fullText, 87)).length];

         try {
            ResourceLoader.copyArray(layout, 0, fullTextData, 0, layout.length);
         } catch (Exception ex) {
            ;
         }
         break;
      default:
         break;
      }

      cinematicStage = stage;
   }

   private static void startMessage(String text) {
      // Outside a cinematic the player is stopped while the message shows.
      if(cinematicStage != 2) {
         currentGame.stop();
      }

      currentText = text;
      // Messages page three lines at a time; messageLineCount is the padded line total and
      // messageLine the first line shown.
      linesPerPage = 3;
      if(shortText) {
         textLayout = fonts[2].wrapText(currentText, 102);
      } else {
         textLayout = fonts[2].wrapText(currentText, 116);
      }

      wrapLines(currentText, textLayout, pagedLayout, linesPerPage);
      messageLineCount = pagedLayout[0];
      messageLine = 0;
      lastMessageTime = totalTime;
      // Marks the prompt for redraw in drawMessagePrompt.
      promptDirty = true;
   }

   // A blank line in the text pads the output with empty lines up to the next page of pageLines lines.
   private static void wrapLines(String text, short[] layout, short[] paged, int pageLines) {
      // Copies each non-empty line. At a blank line (two newlines) the zero-width line is dropped
      // and empty lines are added until the page is full. For example, with pages of 3, one text
      // line followed by a blank line gets two padding lines, so the next text starts page two.
      int lineCount = layout[0];
      short prevStart = 0;
      int pagedCount = 0;

      int i;
      for(i = 0; i < layout[0]; ++i) {
         if(layout[2 * i + 2] == 0) {
            // A zero-length line at a double newline starts a page break; prevStart + 1 must be
            // inside text.
            if(text.charAt(prevStart) == '\n' && text.charAt(prevStart + 1) == '\n') {
               // Requires at least one line already in paged; its start is moved past the two
               // newlines.
               paged[2 * (pagedCount - 1) + 1] = (short)(paged[2 * (pagedCount - 1) + 1] + 2);
               --lineCount;

               for(; pagedCount % pageLines != 0; ++lineCount) {
                  paged[2 * pagedCount + 1] = (short)(prevStart + 2);
                  paged[2 * pagedCount + 2] = 0;
                  ++pagedCount;
               }
            }
         } else {
            paged[2 * pagedCount + 1] = layout[2 * i + 1];
            paged[2 * pagedCount + 2] = layout[2 * i + 2];
            ++pagedCount;
         }

         prevStart = layout[2 * i + 1];
      }

      paged[0] = (short)lineCount;
   }

   /**
    * Does nothing while a message is showing. Bit 1 clears the bar in rows 131 to 159, and a
    * change in the time restarts a 30-frame blink. Bit 2 redraws the weapon panel. With showFps,
    * the frame rate is 1000 / (frameTime + 1); for example, 99 ms gives 10.
    */
   private static void drawHud() throws Exception {
      if(messageLine < messageLineCount) {
         return;
      }

      if((flags & 1) > 0) {
         graphics.setClip(0, 131, ResourceLoader.getScreenWidth(), 29);
         graphics.setColor(0);
         graphics.fillRect(0, 131, ResourceLoader.getScreenWidth(), 29);
         flags &= ~1;
      }

      if(baseTime != elapsedTime) {
         baseTime = elapsedTime;
         blink = 30;
      }

      if(gameMode > 9 || blink > 0) {
         if(blink > 0) {
            --blink;
         }
      }

      if((flags & 2) > 0) {
         // Bit 2 redraws the weapon panel only when ammoType is -1 and not dialogShown. The bit
         // stays set otherwise.
         if(ammoType == -1 && !dialogShown) {
            graphics.setClip(0, 131, ResourceLoader.getScreenWidth(), 29);
            graphics.setColor(0);
            graphics.fillRect(0, 131, ResourceLoader.getScreenWidth(), 29);
            flags &= ~2;
            // The loaded count is clamped so it never exceeds the reserve.
            if(currentGame.weapon[1] > currentGame.weapon[2]) {
               currentGame.weapon[1] = currentGame.weapon[2];
            }

            int ammo = currentGame.weapon[1];
            if(GameObject.altHud) {
               fonts[9].drawFrame(graphics, 32, 0, ResourceLoader.getScreenHeight(), 0);
               fonts[9].drawFrame(graphics, 0 + currentGame.armor[1], 95, 150, 0);
               fonts[9].drawFrame(graphics, 0, 65, 150, 0);
               fonts[9].drawFrame(graphics, 0, 69, 150, 0);
               fonts[9].drawFrame(graphics, 1, 73, 150, 0);
            } else {
               // Weapon 1 draws frames 21 and 22, weapons 5 and 6 a bar of ammo * 28 / max clipped
               // at x 104, weapon 8 frame 33 minus its count, and others frame 20 minus ammo. For
               // example, 10 of 20 gives a bar 14 wide drawn through a 16-pixel clip.
               switch(currentGame.weapon[0]) {
               case 1:
                  fonts[9].drawFrame(graphics, 21, 0, ResourceLoader.getScreenHeight(), 0);
                  fonts[9].drawFrame(graphics, 22, 0, ResourceLoader.getScreenHeight(), 0);
                  fonts[9].drawFrame(graphics, 0 + currentGame.armor[1], 95, 150, 0);
                  break;
               default:
                  fonts[9].drawFrame(graphics, 20 - ammo, 0, ResourceLoader.getScreenHeight(), 0);
                  fonts[9].drawFrame(graphics, 0 + currentGame.armor[1], 95, 150, 0);
                  break;
               case 5:
               case 6:
                  fonts[9].drawFrame(graphics, 21, 0, ResourceLoader.getScreenHeight(), 0);
                  int barWidth = ammo * 28 / GameObject.weaponStats[5][2];
                  int clipWidth = barWidth;
                  if(ammo > 0) {
                     clipWidth = barWidth + 2;
                  }

                  if(ammo > 0) {
                     graphics.setClip(104, 151, clipWidth, 4);
                     fonts[9].drawFrame(graphics, 22, 0, ResourceLoader.getScreenHeight() - 0, 0);
                     graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
                  }

                  if(currentGame.weapon[0] != 6) {
                     fonts[9].drawFrame(graphics, 0 + currentGame.armor[1], 95, 150, 0);
                  }
                  break;
               case 8:
                  fonts[9].drawFrame(graphics, 33 - currentGame.weapon[1], 0, ResourceLoader.getScreenHeight(), 0);
                  fonts[9].drawFrame(graphics, 0 + currentGame.armor[1], 95, 150, 0);
               }
            }
         }

         graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
      }

      if(gameMode == 9 && GameObject.overlayPending) {
         GameObject.drawOverlay();
      }

      int fps;
      if(showFps) {
         ResourceLoader.setColor(-1978180);
         ResourceLoader.fillRect((ResourceLoader.getScreenWidth() >> 1) - 23, 0, 45, 15);
         fps = 1000 / (ResourceLoader.frameTime + 1);
         drawHudText(2, 0, "FPS: " + fps, (ResourceLoader.getScreenWidth() >> 1) - 23, 0, 20);
      }

   }

   /**
    * The box is frame 25 of fonts[9], and the text is at x 64, y 145 plus animPos >> 8. Past the
    * last page, flags -1 makes drawHud repaint everything.
    */
   private static void drawMessagePrompt() throws Exception {
      int offset = animPos >> 8;
      // Without input, a page is turned every 3000 totalTime units.
      if(totalTime - lastMessageTime >= 3000) {
         lastMessageTime = totalTime;
         messageLine += linesPerPage;
         promptDirty = true;
         if(messageLine >= messageLineCount) {
            flags = -1;
         }
      }

      if(promptDirty) {
         fonts[9].drawFrame(graphics, 25, ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() + offset - -5, 0);
         drawMessagePage(2, 0, 64, 135 + offset - 2 + 12, 3);
         promptDirty = false;
      }

   }

   /**
    * Clears a fixed 128 by 160 area, whatever the screen size.
    */
   private static void clearScreen() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
   }

   private static boolean isBusyState() {
      if(cinematicStage == 9 || cinematicStage == 11 || forceBusy) {
         return true;
      }

      return false;
   }

   /**
    * Restores the checkpoint from command 136: ammo and armor from savedStats, the magazine only
    * when the reserve is below the weapon's maximum, the time, the start position, the restart
    * track, the camera and the panel index. Dismounts the player, and flagBits returns to its last
    * saved value.
    */
   private static void resetLevel() {
      introActive = false;
      if(GameObject.inventory == null) {
         GameObject.inventory = new int[12];
      }

      GameObject.inventory[5] = savedStats[5];
      GameObject.inventory[8] = savedStats[8];
      GameObject.inventory[2] = savedStats[2];
      if(GameObject.inventory[currentGame.weapon[0]] < GameObject.weaponStats[currentGame.weapon[0]][2]) {
         currentGame.weapon[1] = GameObject.inventory[currentGame.weapon[0]];
      }

      elapsedTime = baseTime = checkpointTime;
      currentGame.weapon[2] = GameObject.inventory[currentGame.weapon[0]];
      if(currentGame.weapon[2] <= 0) {
         currentGame.dropWeapon();
      }

      currentGame.armor[1] = GameObject.inventory[2];
      currentGame.armor[2] = GameObject.inventory[2];
      if(currentGame.armor[1] > 0) {
         currentGame.armor[4] = 0;
         currentGame.armor[3] = 0;
      }

      currentGame.posX = startPos[0];
      currentGame.posY = startPos[1];
      if(extraLevel > 0) {
         executeScriptCommand(100, 0, extraLevel, -1, -1);
      }

      executeScriptCommand(113, currentGame.spawnId, -1, -1, -1);
      executeScriptCommand(132, 0, 0, -1, -1);
      currentGame.mount = null;
      activeEntity = currentGame;
      flagBits = (saveData[60] & 255) << 24 | (saveData[61] & 255) << 16 | (saveData[62] & 255) << 8 | saveData[63] & 255;
   }

   /**
    * Scans from the last row and returns the first column of the highest row whose save byte is
    * set. For example, saveData[36] set gives 9, otherwise saveData[35] set gives 8, and no byte
    * set gives 0. runGameMenu uses the result as the level to continue from.
    */
   private static int findCompletedRow() {
      int result = 0;

      for(int row = completionTable.length - 1; row >= 0; --row) {
         int length = completionTable[row].length;
         boolean complete = true;

         for(int i = 1; i < length; ++i) {
            if(saveData[completionTable[row][i]] == 0) {
               complete = false;
               break;
            }
         }

         if(complete) {
            result = completionTable[row][0];
            break;
         }
      }

      return result;
   }

   // bits 0-7 of flagBits: flag earned; bits 8-15: its reward already collected
   private static boolean hasFlag(int n) {
      return n < 8 && n >= 0?(1 << n & flagBits) != 0:false;
   }

   private static void markFlagCollected(int n) {
      if(n < 8 && n >= 0) {
         flagBits |= 1 << 8 + n;
      }

   }

   private static boolean isFlagCollected(int n) {
      return n < 8 && n >= 0?(1 << n + 8 & flagBits) != 0:false;
   }

   /**
    * Each flag earned and not yet collected adds 50 to the timer and is marked, so repeat calls
    * pay nothing more. For example, flagBits 0x0105 pays 50 for flag 2 only. Text 243 shows when
    * anything was paid.
    */
   private static void collectFlags() {
      int reward = 0;
      for(int flag = 0; flag < 8; ++flag) {
         if(hasFlag(flag) && !isFlagCollected(flag)) {
            reward += 50;
            markFlagCollected(flag);
         }
      }

      executeScriptCommand(152, reward, -1, -1, -1);
      if(reward > 0) {
         executeScriptCommand(111, -102, 0, 0, -1);
      }

   }

   /**
    * Draws two nested rectangles inside the top 131 rows.
    */
   private static void drawBorder(Graphics g) {
      g.setColor(16711680);

      for(int inset = 1; inset >= 0; --inset) {
         g.drawRect(inset, inset, 128 - inset * 2 - 1, 131 - inset * 2 - 1);
      }

   }

   /**
    * Pixel coordinates become 8-pixel grid cells.
    */
   public static boolean isBlocked(int x, int y, int bitmask) {
      return tileMatches(x >> 3, y >> 3, bitmask);
   }

   public static boolean isFree(int gridX, int gridY) {
      return !tileMatches(gridX, gridY, 8);
   }

   /**
    * Tile index 255 counts as value 0. Values 15 and 3 become 16 and 12 becomes 64 before testing,
    * and 14 never blocks while passThrough is set. Outside the map the value is 12, so masks with
    * bit 4 or 8 report a hit there. For example, an inside value of 12 tested with mask 8 gives no
    * hit, because it became 64.
    */
   public static boolean tileMatches(int gridX, int gridY, int bitmask) {
      if(gridX >= 0 && gridY >= 0 && gridX < mapWidth && gridY < mapHeight) {
         int index;
         byte value;
         if((value = (index = SoundBase.tileAt(1, gridX, gridY)) == 255?(byte)0:tileCollision[index]) == 15) {
            value = 16;
         }

         if(value == 12) {
            value = 64;
         }

         if(value == 8) {
            value = 8;
         }

         if(value == 3) {
            value = 16;
         }

         if(GameObject.passThrough && value == 14) {
            return false;
         } else {
            return (value & bitmask) != 0;
         }
      } else {
         return (12 & bitmask) != 0;
      }
   }

   public static boolean isLineClear(int startX, int startY, int endX, int endY, int bitmask) {
      return traceLine(startX, startY, endX, endY, bitmask, null);
   }


	// Walks from (startX, startY) to (endX, endY) in steps of at most 8 pixels; hit gets the start
	// point, or the first blocked point when the line is blocked.
	public static boolean traceLine(int startX, int startY, int endX, int endY, int bitmask, int[] hit) {
		if (hit != null) {
			hit[0] = startX;
			hit[1] = startY;
		}
		int dx = endX - startX;
		int dy = endY - startY;
		// For example, from (0, 0) to (20, 0): steps = 20 / 8 + 1 = 3 and stepX = (20 << 12) / 3 =
		// 27306, so tests fall at x 6, 13 and 19.
		int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8);
		steps++;
		// Positions are fixed point with 12 fraction bits. The start point itself is never tested;
		// the last step lands on or just short of (endX, endY) because of truncation. Coordinates
		// beyond about ±2^19 overflow the shift.
		int stepX = (dx << 12) / steps;
		int stepY = (dy << 12) / steps;
		int step = 0;
		int x = startX << 12;
		int y = startY << 12;
		do {
			if (step >= steps) {
				break;
			}
			step++;
			x += stepX;
			y += stepY;
			if (isBlocked(x >> 12, y >> 12, bitmask)) {
				if (hit != null) {
					hit[0] = x >> 12;
					hit[1] = y >> 12;
				}
				return false;
			}
		} while(true);
		return true;
	}

	private static void startCodeRound(int timeOffset, int lengthOffset) {
		codeStage = 0;
		// The index is (offset + characterType - 1) % 3. Java's % keeps the sign of a negative
		// dividend, so offset + characterType must be at least 1. For example, characterType 1 with
		// offset 0 selects entry 0.
		timeLeft = timeLimits[((timeOffset + characterType) - 1) % 3];
		// For example, characterType 3 with offsets 0 selects entry 2: 40000 ms and five digits.
		codeLength = codeLengths[((lengthOffset + characterType) - 1) % 3];
		enteredCount = 0;
		codeDigits = new int[codeLength];
		displayChars = new char[codeLength];
		digitOffset = 0;
		pressedKeyTimer = 0;
		feedbackTimer = -1;
		pressedKey = -1;
		for (int i = 0; i < codeLength; i++) {
			codeDigits[i] = ResourceLoader.randomRange(1, 10);
			displayChars[i] = '*';
		}

	}

	/**
	 * Stage 0 shows intro text 82. Otherwise it draws the keypad, labels 1 to 9 in a 3 by 3 grid
	 * at x 21, 45, 69 and y 81, 100, 119, then the entered digits and stars centred with the gaps
	 * for that length, the hint marker and the time left.
	 */
	private static void paintCodeLock(Graphics g) {
		g.setColor(8421376);
		g.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
		g.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
		g.setClip(0, 0, 128, 160);
		fonts[2].setPalette(0);
		if (codeStage == 0) {
			drawMessage(g, 82);
			return;
		}
		// This assumes codeLength is at least 3. The value indexes both the frame 11 + lengthIndex
		// and LayoutMetrics.digitGaps.
		int lengthIndex = codeLength - 3;
		fonts[3].setPalette(0);
		fonts[16].drawFrame(g, 0, ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() >> 1, 0);
		fonts[16].drawFrame(g, 11 + lengthIndex, ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() >> 1, 0);
		fonts[2].setPalette(0);
		drawHudText(2, 0, lookupText(261), ResourceLoader.getScreenWidth() >> 1, 5, 17);
		if (--pressedKeyTimer >= 0) {
			fonts[16].drawFrame(g, 2 + pressedKey, ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() >> 1, 0);
		}
		for (int k = 1; k <= 3; k++) {
			for (int l = 0; l <= 6; l += 3)
				fonts[3].drawString(g, (new StringBuffer()).append("").append(k + l).toString(), 21 + (k - 1) * 24, 19 + 62 + (l / 3) * 19, 3);

		}

		int x = (ResourceLoader.getScreenWidth() - (codeLength * fonts[3].frameWidth(0) + (codeLength - 1) * LayoutMetrics.digitGaps[lengthIndex])) / 2;
		for (int i = 0; i < enteredCount; i++) {
			fonts[3].drawString(g, (new StringBuffer()).append("").append(displayChars[i]).toString(), x, 19 + 21, 6);
			x += fonts[3].frameWidth(0) + LayoutMetrics.digitGaps[lengthIndex];
		}

		if (enteredCount < codeLength) {
			fonts[3].drawString(g, (new StringBuffer()).append("").append(displayChars[enteredCount]).toString(), x, 19 + 21, 6);
			x += fonts[3].frameWidth(0) + LayoutMetrics.digitGaps[lengthIndex];
			for (int i = enteredCount + 1; i < codeLength; i++) {
				fonts[3].drawString(g, (new StringBuffer()).append("").append(displayChars[i]).toString(), x, 19 + 21, 6);
				x += fonts[3].frameWidth(0) + LayoutMetrics.digitGaps[lengthIndex];
			}

		}
		// The marker sits at y 96 after a correct digit and at 121 with no hint. Otherwise it sits
		// at 96 + 3 * digitOffset plus or minus 3, clamped to 71..121; for example, expecting 7
		// after pressing 2 puts it at 114.
		if (feedbackTimer >= 0) {
			fonts[16].drawFrame(g, 1, ResourceLoader.getScreenWidth() >> 1, 19 + 77, 0);
		}
		else
		if (digitOffset == 0) {
			fonts[16].drawFrame(g, 1, ResourceLoader.getScreenWidth() >> 1, 19 + 102, 0);
		} else {
			int bias = 0;
			if (digitOffset > 0)
				bias = 3;
			if (digitOffset < 0)
				bias = -3;
			int markerY;
			if ((markerY = 19 + 77 + digitOffset * 3 + bias) > 19 + 102)
				markerY = 19 + 102;
			if (markerY < 19 + 52)
				markerY = 19 + 52;
			fonts[16].drawFrame(g, 1, ResourceLoader.getScreenWidth() >> 1, markerY, 0);
		}
		g.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
		drawHudText(2, 0, formatTime(timeLeft / 0x3e8), ResourceLoader.getScreenWidth() >> 1, 150, 3);
	}

	/**
	 * Returns 0 in the intro stage until key 5 or 11 moves to stage 1. It returns 1 while running,
	 * 2 when solved, 3 when time runs out, and for stage 2 returns 1 until key 5 or 11. Key codes
	 * 7 to 15 enter digits 1 to 9, and a wrong digit only updates the hint.
	 */
	private static int updateCodeLock() {
		int result = 1;
		if (codeStage == 0) {
			if (ResourceLoader.isKeyPressed(5) || ResourceLoader.isKeyPressed(11))
				codeStage = 1;
			return codeStage;
		}
		if (codeStage == 2) {
			if (ResourceLoader.isKeyPressed(5) || ResourceLoader.isKeyPressed(11))
				result = codeStage;
			return result;
		}
		// Solved is reported when the 6-frame feedback after the last digit runs out.
		if (--feedbackTimer >= 0) {
			if (feedbackTimer == 0 && enteredCount >= codeLength)
				result = 2;
		}
		timeLeft -= ResourceLoader.frameTime;
		if (timeLeft <= 0) {
			result = 3;
		} else {
			int digit = -1;
			if (ResourceLoader.isKeyPressed(7))
				digit = 1;
			else
			if (ResourceLoader.isKeyPressed(8))
				digit = 2;
			else
			if (ResourceLoader.isKeyPressed(9))
				digit = 3;
			else
			if (ResourceLoader.isKeyPressed(10))
				digit = 4;
			else
			if (ResourceLoader.isKeyPressed(11))
				digit = 5;
			else
			if (ResourceLoader.isKeyPressed(12))
				digit = 6;
			else
			if (ResourceLoader.isKeyPressed(13))
				digit = 7;
			else
			if (ResourceLoader.isKeyPressed(14))
				digit = 8;
			else
			if (ResourceLoader.isKeyPressed(15))
				digit = 9;
			if (digit >= 0) {
				pressedKeyTimer = 3;
				pressedKey = digit;
				int expected = 0;
				if (enteredCount < codeLength) {
					displayChars[enteredCount] = (char)(48 + pressedKey);
					// Once the code is complete, expected stays 0. No key maps to 0, so extra
					// presses change nothing.
					expected = codeDigits[enteredCount];
				}
				if (pressedKey == expected) {
					enteredCount++;
					feedbackTimer = 6;
					if (enteredCount != codeLength)
						digitOffset = 0;
				} else
				if (enteredCount < codeLength)
					digitOffset = codeDigits[enteredCount] - pressedKey;
				// This turns digits 1..9 into 0..8 for sprite frame 2 + pressedKey in
				// paintCodeLock.
				pressedKey--;
			}
		}
		return result;
	}

	/**
	 * Code-entry state 25. Entry starts a round unless it comes back from the pause menu with
	 * finished set. Key 19 after the cooldown, or an interruption, pauses to state 10 and keeps
	 * the round. Solving plays sound 4, animates the object named by gameFlow.params[6] and clears
	 * it; a timeout plays sound 5. Both return to gameplay.
	 */
	private static void runCodeEntry(int event) throws Exception {
		if (event == 0 && !finished) {
			startCodeRound(0, 0);
			codeRoundOpen = true;
		}
		block0: {
			if (event == 1)
				if ((ResourceLoader.pollKey() == 19 && cooldown <= 0) || ResourceLoader.interrupted) {
					finished = true;
					ResourceLoader.resetKeys();
					savedSelections[3] = 0;
					requestState(10);
				} else {
					finished = false;
					int result;
					switch (result = updateCodeLock()) {
					case 2:
						setObjectAnimation(gameFlow.params[6], 10, 0, 0);
						gameFlow.params[6] = -1;
						break;

					case 3:
					case 4:
						break;

					default:
						break block0;
					}
					if (result == 2)
						playSound(1, 4, false);
					else
						playSound(1, 5, false);
					requestState(17);
				}
		}
		if (event == 2)
			paintCodeLock(ResourceLoader.graphics);
		if (event == 3) {
			// Leaving redraws the weapon panel. A round left without pausing is closed and its
			// gameFlow object is forgotten.
			flags |= 0x2;
			if (!finished) {
				codeRoundOpen = false;
				gameFlow = null;
			}
		}
	}

	/**
	 * Draws frame 14 of fonts[16] as a box, the wrapped text centred on screen, and text 31
	 * blinking at y 150.
	 */
	private static void drawMessage(Graphics g, int textId) {
		fonts[16].drawFrame(g, 14, ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() >> 1, 0);
		fonts[2].setPalette(0);
		short[] layout = fonts[2].wrapText(lookupText(textId), LayoutMetrics.widthMargin);
		drawWrappedText(fonts[2], g, lookupText(textId), layout, LayoutMetrics.halfWidth, ResourceLoader.getScreenHeight() >> 1, 0, 0x270f, 3);
		if ((System.currentTimeMillis() & 0x200L) != 0L)
			drawHudText(3, 1, lookupText(31), ResourceLoader.getScreenWidth() >> 1, 150, 3);
	}

	/**
	 * Maps key codes to the slot numbers that Overlay.handleKey takes, the same mapping tileLayout
	 * holds. Other keys give 0.
	 */
	private static int keyToSlot(int key) {
		int slot = 0;
		switch (key) {
		case 1:
		case 8:
			slot = 21;
			break;

		case 2:
		case 14:
			slot = 32;
			break;

		case 3:
		case 10:
			slot = 23;
			break;

		case 4:
		case 12:
			slot = 24;
			break;

		case 5:
		case 11:
		case 18:
			slot = 25;
			break;

		case 19:
			slot = 26;
			break;

		default:
			break;
		}
		return slot;
	}


	/**
	 * Advances three separate cursors with one polled key. -1 leaves them alone, and any other
	 * wrong key resets that cursor to 0 without counting as a new first key. Completing a sequence
	 * toggles its option and returns at once, so later sequences do not see that key.
	 */
	private static boolean matchSequences() {
		int key = ResourceLoader.pollKey();
		if (key == sequenceA[seqIndexA]) {
			seqIndexA++;
			if (seqIndexA == sequenceA.length) {
				seqIndexA = 0;
				optionA = !optionA;
				return true;
			}
		} else if (key != -1)
			seqIndexA = 0;
		if (key == sequenceB[seqIndexB]) {
			seqIndexB++;
			if (seqIndexB == sequenceB.length) {
				seqIndexB = 0;
				optionB = !optionB;
				return true;
			}
		} else if (key != -1)
			seqIndexB = 0;
		if (key == sequenceC[seqIndexC]) {
			seqIndexC++;
			if (seqIndexC == sequenceC.length) {
				seqIndexC = 0;
				optionC = !optionC;
				return true;
			}
		} else if (key != -1)
			seqIndexC = 0;
		return false;
	}

	/**
	 * Sequence D unlocks everything: a character is chosen if none was, the listed save bytes are
	 * set, the record is saved, the menu is rebuilt and text 94 shows. Sequence E unlocks one more
	 * entry.
	 */
	private static boolean matchUnlockSequence() {
		int key = ResourceLoader.pollKey();
		if (key == sequenceD[seqIndexD]) {
			seqIndexD++;
			if (seqIndexD == sequenceD.length) {
				seqIndexD = 0;
				bonusFlag = false;
				if (characterType == 0)
					characterType++;
				saveData[56] = 1;
				saveData[29] = 1;
				saveData[30] = 1;
				saveData[31] = 1;
				saveData[32] = 1;
				saveData[33] = 1;
				saveData[34] = 1;
				saveData[35] = 1;
				saveData[36] = 1;
				saveData[57] = 1;
				saveData[67] = 1;
				saveData[68] = 1;
				saveData[40] = 1;
				saveData[28] = 1;
				saveData[52] = 1;
				saveData[59] = 1;
				saveGameState();
				savedSelections[0] = 0;
				initMenuItems();
				showText(lookupText(94));
				return true;
			}
		} else if (key != -1)
			seqIndexD = 0;
		if (key == sequenceE[seqIndexE]) {
			seqIndexE++;
			if (seqIndexE == sequenceE.length) {
				seqIndexE = 0;
				bonusFlag = false;
				if (characterType == 0)
					characterType++;
				int entry = -1;
				// This unlocks only the first unset entry in this fixed order. entry picks text
				// 208 + entry, so the order of checks differs from the order of entry.
				if (saveData[56] == 0) {
					saveData[56] = 1;
					entry = 0;
				} else
				if (saveData[29] == 0) {
					saveData[29] = 1;
					entry = 1;
				} else
				if (saveData[30] == 0) {
					saveData[30] = 1;
					entry = 2;
				} else
				if (saveData[31] == 0) {
					saveData[31] = 1;
					entry = 3;
				} else
				if (saveData[67] == 0) {
					saveData[67] = 1;
					entry = 10;
				} else
				if (saveData[32] == 0) {
					saveData[32] = 1;
					entry = 4;
				} else
				if (saveData[33] == 0) {
					saveData[33] = 1;
					entry = 5;
				} else
				if (saveData[34] == 0) {
					saveData[34] = 1;
					entry = 6;
				} else
				if (saveData[68] == 0) {
					saveData[68] = 1;
					entry = 11;
				} else
				if (saveData[35] == 0) {
					saveData[35] = 1;
					entry = 7;
				} else
				if (saveData[36] == 0) {
					saveData[36] = 1;
					entry = 8;
				} else
				if (saveData[57] == 0) {
					saveData[57] = 1;
					entry = 9;
				}
				// For example, with 56, 29 and 30 set and 31 clear, E sets saveData[31] and shows
				// text 96 with text 211 filled in. With everything set it shows nothing.
				if (entry >= 0) {
					saveGameState();
					savedSelections[0] = 0;
					initMenuItems();
					infoText = lookupText(96);
					infoText = formatTemplate(infoText, lookupText(208 + entry));
					showText(infoText);
					return true;
				}
			}
		} else if (key != -1)
			seqIndexE = 0;
		return false;
	}

	/**
	 * Results state 23. Entry plays track 3, resets armor from ItemStats, turns elapsedMillis into
	 * seconds, adds the bonus to saveScore and saves. A confirm key after the cooldown goes to
	 * loading. With buttonHeld, the first press arms confirmPending and shows text 260, and the
	 * second goes to the new-record overlay (24) when Overlay.isNewRecord.
	 */
	private static void handleResultEvent(int event) throws Exception {
		if (event == 0) {
			setSoftKeys(-1, 4, true);
			playSound(0, 3, false);
			GameObject.inventory[2] = ItemStats.itemStats[currentLevel][0];
			needsSave = true;
			elapsedSeconds = (int)(elapsedMillis / 0x3e8L);
			computeBonus();
			confirmPending = false;
			if (needsSave) {
				saveGameState();
				needsSave = false;
			}
		}
		if (event == 1) {
			if (cooldown > 0)
				cooldown--;
			if (ResourceLoader.isKeyDown(11) || ResourceLoader.isKeyDown(5) || ResourceLoader.isKeyDown(18))
				if (cooldown <= 0)
					if (buttonHeld && !confirmPending) {
						cooldown = 10;
						confirmPending = true;
					} else
					if (confirmPending && buttonHeld) {
						if (Overlay.isNewRecord()) {
							subState = 2;
							levelName = fonts[2].fitText(lookupText(241), 110);
							currentLevelType = 24;
						}
						requestState(4);
					} else {
						requestState(4);
					}
		}
		if (event == 2) {
			clearScreen();
			if (buttonHeld && confirmPending) {
				String message = lookupText(260);
				textLayout = fonts[2].wrapText(message, 108);
				fonts[2].setPalette(0);
				drawWrappedText(fonts[2], ResourceLoader.graphics, message, textLayout, 64, 80, 0, 0x270f, 3);
			} else {
				fonts[9].drawFrame(ResourceLoader.graphics, 108, ResourceLoader.getScreenWidth() >> 1, 97, 0);

				drawHudText(3, 1, lookupText(191), (ResourceLoader.getScreenWidth() >> 1) + 0, 12, 17);
				drawHudText(2, 0, lookupText(244), 15, 27, 20);
				drawHudText(2, 0, formatTime(elapsedSeconds), 113, 27, 24);
				drawHudText(2, 0, lookupText(245), 15, 39, 20);
				drawHudText(2, 0, lookupText(246), 25, 51, 20);
				drawHudText(2, 0, (new StringBuffer()).append("").append(statValues[0]).toString(), 113, 51, 24);
				// The row at y 78 shows 1 or 0 from sceneReady, and the row at 63 shows
				// statValues[1] only when sceneReady is clear.
				drawHudText(2, 0, "T-700:", 25, 78, 20);
				if (sceneReady)
					drawHudText(2, 0, "1", 113, 78, 24);
				else
					drawHudText(2, 0, "0", 113, 78, 24);
				drawHudText(2, 0, lookupText(247), 25, 63, 20);
				if (!sceneReady)
					drawHudText(2, 0, (new StringBuffer()).append("").append(statValues[1]).toString(), 113, 63, 24);
				else
					drawHudText(2, 0, "0", 113, 63, 24);
				drawHudText(2, 0, lookupText(248), 25, 90, 20);
				drawHudText(2, 0, (new StringBuffer()).append("").append(statValues[2]).toString(), 113, 90, 24);
				drawHudText(2, 0, lookupText(249), 25, 102, 20);
				drawHudText(2, 0, (new StringBuffer()).append("").append(statValues[3]).toString(), 113, 102, 24);
				drawHudText(2, 0, lookupText(250), 15, 114, 20);
				drawHudText(2, 0, (new StringBuffer()).append("").append(bonus).toString(), 113, 114, 24);
				drawHudText(2, 0, lookupText(251), 15, 126, 20);
				drawHudText(2, 0, (new StringBuffer()).append("").append(saveScore).toString(), 113, 126, 24);
			}
			if ((System.currentTimeMillis() & 0x200L) != 0L)
				drawHudText(3, 0, lookupText(31), ResourceLoader.getScreenWidth() >> 1, (ResourceLoader.getScreenHeight() >> 1) + (ResourceLoader.getScreenHeight() >> 2) + 20, 17);
			clearSoftKeyBar = false;
		}
		if (event == 3)
			sceneReady = false;
	}

	/**
	 * Turns seconds into mm:ss. For example, 125 gives "02:05" and 600 gives "10:00". 5999 or more
	 * returns "99:99".
	 */
	private static String formatTime(long time) {
		if (time >= 0x176fL)
			return "99:99";
		String minutes = "";
		if (time < 600L)
			minutes = (new StringBuffer()).append(minutes).append("0").toString();
		minutes = (new StringBuffer()).append(minutes).append(time / 60L).toString();
		String seconds = "";
		if ((time %= 60L) < 10L)
			seconds = (new StringBuffer()).append(seconds).append("0").toString();
		seconds = (new StringBuffer()).append(seconds).append(time).toString();
		return (new StringBuffer()).append(minutes).append(":").append(seconds).toString();
	}

	/**
	 * (400 - seconds) * 2, floored at 0, plus the stats weighted 10, 25, 20 and 5, added to
	 * saveScore. For example, 250 seconds with stats 3, 1, 0, 2 give 300 + 30 + 25 + 10 = 365.
	 */
	private static void computeBonus() {
		bonus = (400 - elapsedSeconds) * 2;
		if (bonus < 0)
			bonus = 0;
		for (int i = 0; i < 4; i++)
			bonus += statValues[i] * weights[i];

		saveScore += bonus;
	}

	private static void resetStats() {
		elapsedMillis = 0L;
		bonus = 0;
		for (int i = 0; i < 4; i++)
			statValues[i] = 0;

		elapsedSeconds = 0;
	}

	/**
	 * Startup state 1. It creates a blank record, replaces it with the stored one, loads text
	 * table "/1", sets UTF-8, allocates two images and 18 font slots, and turns sound off in
	 * memory. The next frame moves on to the intro.
	 */
	private static void handleLoadingEvent(int event) throws Exception {
		if (event == 0) {
			initSaveData();
			loadSaveData();
			ResourceLoader.loadTexts("/1", 0, 1);
			ResourceLoader.setEncoding("UTF-8");
			images = new Image[2];
			fonts = new SoundInfo[18];
			setSoundEnabled(false);
			finished = false;
		}
		if (event == 1)
			requestState(2);
	}

	/**
	 * Intro state 2, timed by totalTime. The animation plays on white until 3200, frame 0 of
	 * fonts[1] shows until 8400, and text 262 shows after that. Fonts are loaded once between five
	 * frames and 5200. After 13600 it goes to loading with subState 4, which leads to the main
	 * menu (3).
	 */
	private void handleIntroEvent(int event) throws Exception {
		if (event == 0) {
			ResourceLoader.openResource("/4");
			fonts[0] = loadSpriteSet(0, 1, true, true);
			fonts[1] = loadSpriteSet(2, 1, true, true);
			fonts[17] = loadSpriteSet(16, 1, true, true);
			ResourceLoader.closeResource();
			introAnimation = new SoundPlayer(fonts[0], 0, 0);
			introAnimation.setAnimation(0, -1);
			introAnimation.setPosition(ResourceLoader.getScreenWidth() >> 1, (ResourceLoader.getScreenHeight() - fonts[0].frameHeight(0)) >> 1);
			characterSelectOrigin = 0;
		}
		if (event == 1) {
			// totalTime is in milliseconds. After 13.6 s the intro hands over to scene 4.
			if (totalTime > 13600) {
				currentLevelType = 3;
				subState = 4;
				gameMode = 0;
				requestState(4);
			} else
			if (totalTime > 5 * ResourceLoader.frameTime && totalTime < 5200) {
				if (fonts[2] == null) {
					try {
						ResourceLoader.loadTexts((new StringBuffer()).append("/").append(ResourceLoader.languageFile(saveData[0])).toString(), 1, 0);
					}
					catch(Exception exception) { }
					ResourceLoader.openResource("/2");
					fonts[2] = loadSpriteSet(2, 3, true, true);
					largeSprite = loadSpriteSet(3, 3, true, true);
					short[] charMap = (short[])ResourceLoader.readCharMap(0);
					fonts[2].setCharMap(charMap);
					largeSprite.setCharMap(charMap);
					ResourceLoader.closeResource();
				}
			} else
			if (totalTime > 8400) {
				levelBonus = (totalTime - 8400) / 5200;
				levelBonus *= 10;
			}
		}
		if (event == 2)
			if (totalTime < 400 * 8) {
				ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
				ResourceLoader.setColor(-1);
				ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
				introAnimation.update(ResourceLoader.frameTime);
				introAnimation.draw();
			} else
			if (totalTime < 8400) {
				ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
				ResourceLoader.setColor(-1);
				ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
				fonts[1].drawFrame(ResourceLoader.graphics, 0, ResourceLoader.getScreenWidth() >> 1, ResourceLoader.getScreenHeight() >> 1, 0);
			} else {
				ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
				ResourceLoader.setColor(-1);
				ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
				infoText = lookupText(262);
				textLayout = fonts[2].wrapText(infoText, ResourceLoader.getScreenWidth() - 30);
				fonts[17].drawFrame(ResourceLoader.graphics, 0, ResourceLoader.getScreenWidth() >> 1, 45, 0);
				largeSprite.setPalette(1);
				drawWrappedText(largeSprite, ResourceLoader.graphics, infoText, textLayout, ResourceLoader.getScreenWidth() >> 1, 120, 0, 0x270f, 3);
			}
		if (event == 3) {
			introAnimation = null;
			fonts[0] = null;
			fonts[1] = null;
			fonts[17] = null;
			largeSprite = null;
		}
	}

    /**
     * Loading state 4. Entry sets up the load from gameMode, stops both channels, and loads the
     * splash (subState 0) or picks a random title from texts 177 to 181 (subStates 1 and 3). Each
     * logic frame runs one load step, and tryStartLevel leaves once the load is done. Leaving sets
     * subState 3 and gameMode 4.
     */
    private void runLoadingScreen(int phase) throws Exception {
        if (phase == 0) {
            flags |= 2;
            setSoftKeys(-1, -1, false);
            setLoadMode(gameMode);
            stopChannel(0);
            stopChannel(1);
            if (subState == 0) {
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
            runLoadStep();
            if (hasMessage) {
                tryStartLevel();
            }
        }

        if (phase == 2 && cinematicActive) {
            ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
            if (subState == 0) {
                drawBackground(ResourceLoader.graphics);
            } else if (subState == 4) {
                if (menuNeedsRedraw || ResourceLoader.interrupted) {
                    ResourceLoader.setColor(0);
                    ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
                }
            } else {
                if (menuNeedsRedraw || ResourceLoader.interrupted) {
                    if (redrawAll) {
                        ResourceLoader.setColor(0);
                        ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
                    }
                    fonts[9].drawFrameOffset(ResourceLoader.graphics, 27, ResourceLoader.getScreenWidth() >> 1,
                            (ResourceLoader.getScreenHeight() >> 1) + 10, 0, 0, 0);
                    int savedFrame = fonts[2].palette;
                    fonts[2].palette = 2;
                    drawHudText(2, 0, levelName, ResourceLoader.getScreenWidth() >> 1, 25, 17);
                    fonts[2].palette = savedFrame;
                    menuNeedsRedraw = false;
                }
                // For a level target the finished screen shows texts 208 and 193 plus the level
                // number, unless subState is 3 or the intro was shown, with text 31 blinking at
                // the bottom.
                if (hasMessage && currentLevelType != 6 && currentLevelType != 7) {
                    if (subState != 3 && !introShown) {
                        ResourceLoader.setColor(0);
                        ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight() - 15);
                        drawHudText(3, 1, lookupText(208 + currentLevel), ResourceLoader.getScreenWidth() >> 1, 20, 33);
                        drawHudText(2, 0, fonts[2].fitText(lookupText(193 + currentLevel), 110),
                                (ResourceLoader.getScreenWidth() >> 1) + 0, 25, 17);
                    }
                    ResourceLoader.setColor(0);
                    ResourceLoader.fillRect(0, ResourceLoader.getScreenHeight() - 15, ResourceLoader.getScreenWidth(), 15);
                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        drawHudText(3, 1, lookupText(31), ResourceLoader.getScreenWidth() >> 1,
                                ResourceLoader.getScreenHeight() - 4, 33);
                    }
                }
            }

            // progress bar while loading
            if (cinematicActive && !hasMessage) {
                if (subState != 0) {
                    int barX = (ResourceLoader.getScreenWidth() >> 1) - 50;
                    int barY = ResourceLoader.getScreenHeight() - 12;
                    ResourceLoader.graphics.setColor(16777215);
                    ResourceLoader.graphics.fillRect(barX, barY, 100, 6);
                    ResourceLoader.graphics.setColor(16711680);
                    ResourceLoader.graphics.fillRect(barX + 1, barY + 1, 98 * loadStep / loadStepLimit, 4);
                    return;
                }
                ResourceLoader.setColor(16777215);
                ResourceLoader.drawRect(32, 129, 64, 5);
                int barWidth;
                if ((barWidth = 64 * loadStep / loadStepLimit) > 64) {
                    barWidth = 64;
                }
                ResourceLoader.setColor(16711680);
                ResourceLoader.fillRect(33, 130, barWidth - 2, 4);
            }
        }
    }

    /**
     * Main menu state 3. Coming from loading (4 or 16) it asks question 24 with answer 0
     * preselected; yes turns sound on, stores it and starts track 0. Key 5 or 11 opens the game
     * menu at its first entry.
     */
    private static void runMainMenu(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            if (previousState == 4 || previousState == 16) {
                showQuestion(24, 0, false);
            }
        }

        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                if (dialogTextId == 24) {
                    if (dialogAnswer == 1) {
                        setSoundEnabled(true);
                        writeSaveByte(1, 1);
                        playSound(0, 0, true);
                    }
                    else {
                        setSoundEnabled(false);
                        writeSaveByte(1, 0);
                    }
                }
            }
            if (ResourceLoader.interrupted) {
                playSound(0, 0, true);
            }
            int key;
            if ((key = ResourceLoader.pollKey()) == 5 || key == 11) {
                savedSelections[0] = 0;
                requestState(6);
            }
        }

        if (phase == 2) {
            if (currentState == 3) {
                ResourceLoader.setColor(0);
                ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
            }
            if (!dialogShown) {
                drawBackground(ResourceLoader.graphics);
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    drawHudText(3, 2, lookupText(31),
                            ResourceLoader.getScreenWidth() >> 1, ScreenLayout.bottomOffset, 3);
                }
                drawHudText(3, 0,
                        lookupText(157), ResourceLoader.getScreenWidth() >> 1,
                        ResourceLoader.getScreenHeight() - 8, 3);
            }
        }
    }

    /**
     * Level select state 7. setList resets the cursor state, then computeWorldIndex sets itemCount
     * and the highlight. A row can be confirmed only when its unlock byte is set or -1, and it
     * then loads as a replay (bonusFlag). Up and down stop at the ends, and the left key is hidden
     * on locked rows.
     */
    private static void runLevelSelect(int phase) throws Exception {
        if (phase == 0) {
            setList(6, initialCodes, 6);
            setSoftKeys(2, 0, false);
            lastBounce = -999;
            if (characterType == 0) {
                characterType++;
            }
            computeWorldIndex();
            menuNeedsRedraw = true;
        }

        if (phase == 3) {
            savedSelections[5] = highlightIndex;
        }

        if (phase == 1) {
            int key;
            key = ResourceLoader.pollKey();
            int previous = highlightIndex;
            if (key == 18 || key == 5 || key == 11) {
                if (levelTable[highlightIndex][1] == -1 ||
                        saveData[levelTable[highlightIndex][1]] != 0) {
                    playSelectSound();
                    currentLevel = levelTable[highlightIndex][0];
                    bonusFlag = true;
                    selectedOption = 0;
                    dialogOpen = false;
                    subState = 1;
                    ResourceLoader.loadResources(animTick);
                    currentLevelType = 17;
                    gameMode = 1;
                    requestState(4);
                }
            } else if (key == 19) {
                requestState(6);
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
                if (levelTable[highlightIndex][1] == -1 ||
                        saveData[levelTable[highlightIndex][1]] != 0) {
                    setSoftKeys(2, 0, false);
                } else {
                    setSoftKeys(2, -1, false);
                }
            }
        }

        if (phase == 2 && (menuNeedsRedraw || ResourceLoader.interrupted)) {
            drawBackground(ResourceLoader.graphics);
            drawDefaultList(ResourceLoader.graphics);
            ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
            menuNeedsRedraw = false;
        }
    }

    /**
     * Options state 8. Entry 53 is hidden until a character exists. Answering yes to question 62
     * resets the save and shows text 63, and closing that returns to the game menu.
     */
    private void runOptionsMenu(int phase) throws Exception {
        if (phase == 0) {
            setList(1, helpLayout, 5);
            setSoftKeys(2, 0, false);
            if (characterType == 0) {
                removeItem(53, false);
            }
        }

        if (phase == 3) {
            savedSelections[1] = selectedItem;
        }

        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                menuNeedsRedraw = true;
                if (dialogTextId == 62 && dialogAnswer == 1) {
                    resetSaveFile();
                    showDialog(63);
                } else if (dialogTextId == 63) {
                    savedSelections[0] = 0;
                    requestState(6);
                    return;
                }
            } else {
                moveSelection();
                int key;
                if ((key = ResourceLoader.pollKey()) == 18 || key == 5 ||
                        key == 11) {
                    if ((menuItems[selectedItem] & 268435455) != 25)
                        playSelectSound();
                    if ((menuItems[selectedItem] & 268435455) == 25) {
                        toggleSound();
                    } else if ((menuItems[selectedItem] & 268435455) == 53) {
                        savedSelections[6] = characterType - 1;
                        characterSelectOrigin = 2;
                        requestState(14);
                    } else if ((menuItems[selectedItem] & 268435455) == 60) {
                        showQuestion(62, 0, true);
                    }
                } else if (key == 19) {
                    requestState(6);
                }
            }
        }

        if (phase == 2 && (menuNeedsRedraw || ResourceLoader.interrupted)) {
            drawBackground(ResourceLoader.graphics);
            if (!dialogShown) {
                fonts[9].drawFrame(ResourceLoader.graphics, 70,
                        ResourceLoader.getScreenWidth() >> 1, 65, 0);
                drawMenuItems(ResourceLoader.graphics, 82);
            }
            menuNeedsRedraw = false;
        }
    }

    /**
     * Game menu state 6. Secret sequences are checked first, and a completed one uses up that
     * frame. Entries: 39 new game (question 35 if a character exists), 66 continue from
     * findCompletedRow, 38 level select, 41 to 43 overlay, 45 options, 46 help, 48 credits, 51
     * quit (question 32).
     */
    private void runGameMenu(int phase) throws Exception {

        if (phase == 0) {
            dialogOpen = false;
            needsSave = false;
            useSimpleMenu = true;
            setSoftKeys(-1, 0, false);
            initMenuItems();
            if (gameStarted) {
                playSound(0, 0, true);
                gameStarted = false;
            }
        }

        if (phase == 3) {
            savedSelections[0] = selectedItem;
        }

        if (phase == 1) {

            if (ResourceLoader.interrupted) {
                playSound(0, 0, false);
                menuNeedsRedraw = true;
            }

            if (dialogAnswered) {
                dialogAnswered = false;
                if (dialogTextId == 32 && dialogAnswer == 1) {
                    stopChannel(1);
                    stopChannel(0);
                    ResourceLoader.exit();
                    return;
                } else if (dialogTextId == 35 && dialogAnswer == 1) {
                    savedSelections[6] = 1;
                    characterSelectOrigin = 0;
                    requestState(14);
                } else {
                    menuNeedsRedraw = true;
                }
            } else if (!matchUnlockSequence()) {

                moveSelection();
                int key;
                if ((key = ResourceLoader.pollKey()) == 18 || key == 5 ||
                        key == 11) {
                    playSelectSound();
                    if ((menuItems[selectedItem] & 268435455) == 39) {
                        if (characterType == 0) {
                            savedSelections[6] = 1;
                            characterSelectOrigin = 1;
                            requestState(14);
                        } else {
                            showQuestion(35, 0, true);
                        }
                    } else if ((menuItems[selectedItem] & 268435455) == 66) {
                        currentLevel = findCompletedRow();
                        dialogOpen = false;
                        subState = 1;
                        bonusFlag = false;
                        ResourceLoader.loadResources(animTick);
                        currentLevelType = 17;
                        gameMode = 1;
                        requestState(4);
                    } else if ((menuItems[selectedItem] & 268435455) == 38) {
                        savedSelections[5] = 0;
                        requestState(7);
                    } else if ((menuItems[selectedItem] & 268435455) == 41 ||
                            (menuItems[selectedItem] & 268435455) == 42 ||
                            (menuItems[selectedItem] & 268435455) == 43) {
                        requestState(24);
                    } else if ((menuItems[selectedItem] & 268435455) == 45) {
                        savedSelections[1] = 0;
                        requestState(8);
                    } else if ((menuItems[selectedItem] & 268435455) == 46) {
                        requestState(13);
                    } else if ((menuItems[selectedItem] & 268435455) == 48) {
                        requestState(18);
                    } else if ((menuItems[selectedItem] & 268435455) == 51) {
                        showQuestion(32, 0, true);
                    }
                }
            }
        }

        if (phase == 2) {
            int left = 0;
            int top = 0;
            if (ResourceLoader.interrupted) {
                menuNeedsRedraw = true;
            }
            boolean popupShowing;
            if (popupShowing = Overlay.isShown()) {
                if (menuNeedsRedraw) {
                    ResourceLoader.graphics.setClip(0, 0,
                            ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
                } else {
                    // With a popup up and nothing else dirty, the repaint is clipped to the list
                    // band. For n = min(itemCount, visibleRows) visible rows of 14 pixels centred
                    // on y = 82, the band is (n - 1) * 7 above centre, less one font height. For
                    // example, 5 rows with a 10-pixel font give top 44 and height 70.
                    int clipTop = 82 - fonts[3].fontHeight -
                            (((((itemCount < visibleRows) ? itemCount : visibleRows) - 1) *
                                    14 >> 1));
                    ResourceLoader.graphics.setClip(0, clipTop, ResourceLoader.getScreenWidth(),
                            ((itemCount < visibleRows) ?
                                    itemCount :
                                    visibleRows) * 14);
                }
            }

            if (menuNeedsRedraw || popupShowing || ResourceLoader.interrupted) {
                drawBackground(ResourceLoader.graphics);
                if (!dialogShown) {
                    fonts[9].drawFrame(ResourceLoader.graphics, 70,
                            ResourceLoader.getScreenWidth() >> 1, 65, 0);
                    drawMenuItems(ResourceLoader.graphics, 82);
                }
                menuNeedsRedraw = false;
            }

            // With more than five entries, arrows above and below bounce through offsets 0 to 4;
            // each is repainted inside a 20 by 20 clip after the background.
            if (itemCount > 5 && !dialogShown) {
                ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) - 10, 37 + (bobOffset >> 1) - 10, 20,
                        20);
                if (images[0] != null) drawBackground(ResourceLoader.graphics);
                fonts[9].drawFrame(ResourceLoader.graphics, 72,
                        ResourceLoader.getScreenWidth() >> 1, 37 + (bobOffset >> 1), 0);
                ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) - 10, 127 + (bobOffset >> 1) - 10, 20,
                        20);
                if (images[0] != null) drawBackground(ResourceLoader.graphics);
                fonts[9].drawFrame(ResourceLoader.graphics, 72,
                        ResourceLoader.getScreenWidth() >> 1, 127 - (bobOffset >> 1), 2);
                ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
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

    /**
     * Pause state 10. Entries: 67 resume (to 25 when a code round is open), 68 restart (question
     * 93), 25 sound, 46 help, 37 quit to the menus (69), 51 exit (32), 49 next level (71).
     */
    private void runMapMenu(int phase) throws Exception {
        if (phase == 0) {
            setList(3, buttonLayout, 5);
            setSoftKeys(-1, 0, false);
            if (previousState != 12) {
                stopChannel(1);
            }
            if (currentGame != null) {
                GameObject.inventory[currentGame.weapon[0]] = currentGame.weapon[2];
            }
            if (bonusFlag || SoundSettings.nextLevel[currentLevel] < 0) {
                removeItem(49, true);
            }
        }

        if (phase == 3) {
            flags |= 2;
            savedSelections[3] = selectedItem;
        }

        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                // Quitting tears down into the game menu, restoring the saved time and the
                // inventory saved at load time.
                if (dialogTextId == 69 && dialogAnswer == 1) {
                    gameFlow = null;
                    try {
                        GameObject.clearSprites();
                        GameObject.releaseResources();
                    } catch (Exception ignored) {
                    }
                    savedSelections[0] = 0;
                    subState = 3;
                    gameMode = 2;
                    currentLevelType = 6;
                    baseTime = elapsedTime = ((saveData[24] & 0xFF) << 24 | (saveData[25] & 0xFF) << 16 |
                            (saveData[26] & 0xFF) << 8 | (
                            saveData[27] & 0xFF));
                    if (GameObject.statsModified) {
                        GameObject.inventory = GameObject.savedStats;
                        GameObject.statsModified = false;
                    }
                    requestState(4);
                    return;
                } else if (dialogTextId == 71 && dialogAnswer == 1) {
                    // The next level loads through mode 3, which tears down and rebuilds in one
                    // loading screen.
                    currentLevel = SoundSettings.nextLevel[currentLevel];
                    highlightIndex = SoundSettings.levelTable[currentLevel][0];
                    subState = 3;
                    gameMode = 3;
                    currentLevelType = 17;
                    dialogOpen = false;
                    requestState(4);
                    return;
                } else if (dialogTextId == 32 && dialogAnswer == 1) {
                    stopChannel(1);
                    stopChannel(0);
                    ResourceLoader.exit();
                    return;
                } else if (dialogTextId == 93 && dialogAnswer == 1) {
                    levelStartTime = System.currentTimeMillis();
                    elapsedMillis = 0L;
                    dialogOpen = false;
                    setPhase(0);
                    unloadLevel();
                    computeWorldIndex();
                    if (currentGame != null && currentGame.weapon != null) {
                        currentGame.weapon[5] = 0;
                        currentGame.weapon[6] = 0;
                        currentGame.armor[5] = 0;
                        currentGame.armor[6] = 0;
                        GameObject.inventory[2] = ItemStats.itemStats[currentLevel][0];
                        currentGame.armor[1] = GameObject.inventory[2];
                        currentGame.armor[2] = GameObject.inventory[2];
                        if (currentGame.armor[1] > 0) {
                            currentGame.armor[4] = 0;
                            currentGame.armor[3] = 0;
                        }
                    }
                    requestState(17);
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
                        playSelectSound();
                        if (currentGame != null && currentGame.weapon != null) {
                            currentGame.weapon[5] = 0;
                            currentGame.weapon[6] = 0;
                            currentGame.armor[5] = 0;
                            currentGame.armor[6] = 0;
                        }
                        if (codeRoundOpen) {
                            requestState(25);
                        } else {
                            requestState(17);
                        }
                        promptDirty = true;
                    } else if ((menuItems[selectedItem] & 268435455) == 68) {
                        showQuestion(93, 0, true);
                    } else if ((menuItems[selectedItem] & 268435455) == 25) {
                        toggleSound();
                    } else if ((menuItems[selectedItem] & 268435455) == 46) {
                        playSelectSound();
                        requestState(13);
                    } else if ((menuItems[selectedItem] & 268435455) == 37) {
                        showQuestion(69, 0, true);
                    } else if ((menuItems[selectedItem] & 268435455) == 51) {
                        showQuestion(32, 0, true);
                    } else if ((menuItems[selectedItem] & 268435455) == 49) {
                        showQuestion(71, 0, true);
                    }
                }
            }
        }

        if (phase == 2) {
            if (menuNeedsRedraw || ResourceLoader.interrupted) {
                drawBackground(ResourceLoader.graphics);
                if (!dialogShown)
                    drawSmallItems(ResourceLoader.graphics, 82);
                menuNeedsRedraw = false;
            }
            if (itemCount > 5 && !dialogShown) {
                ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) - 10, 37 + (mapBobOffset >> 1) - 10, 20,
                        20);
                if (images[0] != null) drawBackground(ResourceLoader.graphics);
                fonts[9].drawFrame(ResourceLoader.graphics, 72,
                        ResourceLoader.getScreenWidth() >> 1, 37 + (mapBobOffset >> 1), 0);
                ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) - 10, 127 + (mapBobOffset >> 1) - 10, 20,
                        20);
                if (images[0] != null) drawBackground(ResourceLoader.graphics);
                fonts[9].drawFrame(ResourceLoader.graphics, 72,
                        ResourceLoader.getScreenWidth() >> 1, 127 - (mapBobOffset >> 1), 2);
                ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
                if (mapBobDirection == 0) {
                    mapBobOffset++;
                    if (mapBobOffset == 4) {
                        mapBobDirection = 1;
                        return;
                    }
                } else if (mapBobDirection == 1) {
                    mapBobOffset--;
                    if (mapBobOffset == 0)
                        mapBobDirection = 0;
                }
            }
        }
    }

    /**
     * Help state 13 with eight pages. Pages 4 to 6 are skipped in both directions, so 0, 1, 2, 3
     * and 7 show as 1/5 to 5/5. Page n shows title text 73 + 2n and body text 74 + 2n. Key 19
     * returns to the game menu or the pause menu depending on useSimpleMenu.
     */
    private void runStatsScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, -1, false);
            selectedItem = 0;
            itemCount = 9;
            lastBounce = -999;
            itemCount--;
        }

        if (phase == 1) {
            int key;
            if ((key = ResourceLoader.pollKey()) == 19) {
                requestState(useSimpleMenu ? 6 : 10);
            } else if (key == 3 || key == 10) {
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
                currentTitle = lookupText(73 + (selectedItem << 1) + 1);
            }
        }

        if (phase == 2) {
            if (menuNeedsRedraw || ResourceLoader.interrupted) {
                if (useSimpleMenu) {
                    drawBackground(ResourceLoader.graphics);
                } else {
                    drawFrame();
                    clearScreen();
                }
                fonts[2].setText(currentTitle);
                textLayout = fonts[2].wrapText(currentTitle, 120);
                ResourceLoader.graphics.setColor(0);
                ResourceLoader.graphics.fillRect(0, 18, 128, 124);
                fonts[3].setPalette(2);
                fonts[3].drawString(ResourceLoader.graphics, lookupText(73 + (selectedItem << 1)),
                        ResourceLoader.getScreenWidth() >> 1, 30, 3);
                if (selectedItem == 4) {
                    int count = chooseOptions.length;
                    int x = ResourceLoader.getScreenWidth() - (count - 1) * 26 >> 1;
                    for (int i = 0; i < count; i++) {
                        GameObject.spriteFonts[2].drawFrame(ResourceLoader.graphics, chooseOptions[i], x, 61, 0);
                        x += 26;
                    }
                    fonts[2].setPalette(0);
                    drawWrappedText(fonts[2], ResourceLoader.graphics, currentTitle, textLayout,
                            ResourceLoader.getScreenWidth() >> 1, 102, 0, 9999, 3);
                } else {
                    fonts[2].setPalette(0);
                    drawWrappedText(fonts[2], ResourceLoader.graphics, currentTitle, textLayout,
                            ResourceLoader.getScreenWidth() >> 1, 88, 0, 9999, 3);
                }
                if (selectedItem > 4) {
                    fonts[3].drawString(ResourceLoader.graphics,
                            String.valueOf(selectedItem - 2) + "/" + (itemCount - 3),
                            ResourceLoader.getScreenWidth() >> 1, 145, 3);
                } else {
                    fonts[3].drawString(ResourceLoader.graphics,
                            String.valueOf(selectedItem + 1) + "/" + (itemCount - 3),
                            ResourceLoader.getScreenWidth() >> 1, 145, 3);
                }
                menuNeedsRedraw = false;
            }

            int bounce;
            // The arrow offset runs 0, 1, 2, 3, 2, 1 over 12 frames.
            if ((bounce = animTick % 12 >> 1) > 2) {
                bounce = 6 - bounce;
            }
            if (lastBounce == -999) {
                lastBounce = bounce;
            }

            ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) - 53 - 9, 21, 18, 15);
            fonts[9].drawFrame(ResourceLoader.graphics, 79,
                    ResourceLoader.getScreenWidth() >> 1, 55, 0);
            ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) + 53 - 9, 21, 18, 15);
            fonts[9].drawFrame(ResourceLoader.graphics, 79,
                    ResourceLoader.getScreenWidth() >> 1, 55, 0);
            ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) - 53 - lastBounce - 10, 18, 20, 20);
            ResourceLoader.graphics.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
            fonts[9].drawFrame(ResourceLoader.graphics, 73,
                    (ResourceLoader.getScreenWidth() >> 1) - 53 - bounce, 28, 0);
            ResourceLoader.graphics.setClip((ResourceLoader.getScreenWidth() >> 1) + 53 + lastBounce - 10, 18, 20, 20);
            ResourceLoader.graphics.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
            fonts[9].drawFrame(ResourceLoader.graphics, 61,
                    (ResourceLoader.getScreenWidth() >> 1) + 53 + bounce, 28, 0);
            ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());

            lastBounce = bounce;
        }
    }

	// 0 = init, 1 = update, 2 = draw, 3 = keep selection
	private void runCharacterSelect(int step) throws Exception {
		if (step == 0)
		{
			setList(6, initialCodes, 5);
			setSoftKeys(2, 0, false);
		}
		if (step == 3)
		{
			savedSelections[6] = selectedItem;
		}
		if (step == 1)
		{
			if(dialogAnswered)
			{
				dialogAnswered = false;
				menuNeedsRedraw = true;
				requestState(8);
			}
			else
			{
				moveSelection();
				int key;
				if((key = ResourceLoader.pollKey()) == 18 || key == 5 || key == 11)
				{
					playSelectSound();
					if((menuItems[selectedItem] & 0xfffffff) == 54)
						characterType = 1;
					else
					if((menuItems[selectedItem] & 0xfffffff) == 55)
						characterType = 2;
					else
					if((menuItems[selectedItem] & 0xfffffff) == 56)
						characterType = 3;
					// Opened from the options menu: the choice is saved and text 59 shows with the
					// character's name; closing it returns to the options.
					if(characterSelectOrigin == 2)
					{
						bonusFlag = false;
						saveGameState();
						infoText = lookupText(59);
						infoText = formatTemplate(infoText, lookupText(54 + (characterType - 1)));
						showText(infoText);
					}
					else
					{
						// A new game: the save is reset, keeping only the chosen character, and
						// level 0 loads.
						currentLevel = 0;
						bonusFlag = false;
						selectedOption = 0;
						//Character selected: start new game with chosen character
						int savedCharacter = characterType;
						resetSaveFile();
						characterType = savedCharacter;
						saveData[55] = (byte)selectedOption;
						bonusFlag = false;
						saveGameState();
						dialogOpen = false;
						subState = 1;
						ResourceLoader.loadResources(animTick);
						currentLevelType = 17;
						gameMode = 1;
						requestState(4);
					}
				}
				else
				if(key == 19)
				{
					if(characterSelectOrigin == 2)
						requestState(8);
					else
					{
						// Backing out of a first new game puts the character back to none.
						if(characterSelectOrigin == 1)
							characterType = 0;
						savedSelections[0] = 0;
						requestState(6);
					}
				}
			}
		}
		if (step == 2)
		{
			if(menuNeedsRedraw || ResourceLoader.interrupted)
			{
				//Draw background
				drawBackground(ResourceLoader.graphics);
				if(!dialogShown)
				{
					fonts[9].drawFrame(ResourceLoader.graphics, 70, ResourceLoader.getScreenWidth() >> 1, 65, 0);
					fonts[3].setPalette(0);
					infoText = lookupText(58);
					fonts[3].setText(infoText);
					textLayout = fonts[3].wrapText(infoText, 100);
					drawWrappedText(fonts[3], ResourceLoader.graphics, infoText, textLayout, ResourceLoader.getScreenWidth() >> 1, 54, 0, 999, 3);
					drawMenuItems(ResourceLoader.graphics, 103);
				}
				menuNeedsRedraw = false;
			}
			if(!dialogShown && currentState != 14)
				drawScrollBounds(ResourceLoader.graphics, 103);
		}
	}

	// 0 = init, 1 = update, 2 = draw
	private void runCredits(int step) throws Exception {
		if (step == 0)
		{
			// init credits scroll
			StringBuffer buffer = new StringBuffer(15);
			for(int i = 137; i <= 154; i++)
				buffer.append(lookupText(i));
			infoText = buffer.toString();
			// The credits text from texts 137 to 154 has %s0 to %s3 filled with the application's
			// version property, text 155 and two fixed name lists.
			infoText = formatTemplateArgs(infoText, new String [] {
				ResourceLoader.midlet.getAppProperty("MIDlet-Version"), lookupText(155), "\\0Alex Morgan", "\\0Sam Carter\n\\0Jordan Reeves\n\\0Chris Walker\n\\0Pat Rivera\n\\0Dana Brooks\n\\0Robin Hayes\n\\0Casey Ward\n\\0Taylor Quinn"
			});
			textLayout = fonts[3].wrapText(infoText, ResourceLoader.getScreenWidth());
			// The scroll height is lines * (fontHeight + 5), and the text starts 40 rows above the
			// bottom.
			scrollLimit = textLayout[0] * (fonts[3].fontHeight + 5);
			scrollOffset = ResourceLoader.getScreenHeight() - 40;
			scrollSpeed = 3;
			setSoftKeys(2, -1, false);
		}
		if (step == 1)
		{
			// scroll credits
			int action;
			if((action = ResourceLoader.pollKey()) == 19)
				requestState(6);
			else
			if(ResourceLoader.isKeyDown(14) || ResourceLoader.isKeyDown(2))
				scrollSpeed++;
			else
			if(ResourceLoader.isKeyDown(8) || ResourceLoader.isKeyDown(1))
				scrollSpeed--;
			// Speed stays between 1 and twice the font height; after the text has scrolled past,
			// it restarts at y 120.
			if(scrollSpeed <= 0)
				scrollSpeed = 1;
			if(scrollSpeed > fonts[3].fontHeight * 2)
				scrollSpeed = fonts[3].fontHeight * 2;
			scrollOffset -= scrollSpeed;
			if(scrollOffset < -scrollLimit)
				scrollOffset = 120;
		}
		if (step == 2)
		{
			// render credits
			ResourceLoader.setColor(0);
			ResourceLoader.fillRect(0, 0, 128, 160);
			fonts[3].setPalette(1);
			fonts[3].drawString(ResourceLoader.graphics, lookupText(48), 64, 10, 3);
			// credits text is drawn inside this clip
			ResourceLoader.graphics.setClip(0, 20, 128, 120);
			fonts[3].lineGap = 5;
			
			fonts[3].setPalette(0);
			drawWrappedText(fonts[3], ResourceLoader.graphics, infoText, textLayout, 64, scrollOffset, 0, -1, 17);
			
			fonts[3].lineGap = 0;
			ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
		}
	}

	/**
	 * Draws lines from a layout where layout[0] is the line count, layout[i*2+1] is the end offset
	 * of line i and layout[(i+1)*2] is its width. A count of -1 means every line, and a count
	 * running past the end is clipped to the lines left.
	 */
	private static void drawWrappedText(SoundInfo font, Graphics graphics, String text,
			short[] layout, int x, int y, int start, int count, int flags) {
		// Flag 0x20 aligns the block's bottom and 2 its vertical centre; 8 aligns each line's
		// right edge and 1 its centre. Lines drawn outside y -40 to 160 are skipped, a leading
		// newline is not drawn, and the font's palette is restored afterwards.
		short total   = layout[0];
		int   fontHeight = font.fontHeight;
		if (count == -1) count = total;
		if (start + count > total) count = total - start;
		int lineSpacing = font.lineGap + fontHeight;
		if ((flags & 0x20) != 0) {
			y -= lineSpacing * (count - 1);
		} else if ((flags & 2) != 0) {
			y -= lineSpacing * (count - 1) >> 1;
		}
		font.savedPalette = font.palette;
		int lineIndex = 0;
		for (int index = start; index < total && lineIndex <= count - 1; index++, lineIndex++) {
			SoundInfo.rangeStart      = (index > 0) ? (int) layout[(index - 1) * 2 + 1] : 0;
			SoundInfo.rangeEnd          = layout[index * 2 + 1];
			if (SoundInfo.rangeStart < text.length() && text.charAt(SoundInfo.rangeStart) == '\n') SoundInfo.rangeStart++;
			int drawX = x;
			int drawY = y + lineIndex * lineSpacing;
			if ((flags & 0x2B) != 0) {
				if ((flags & 8) != 0) {
					drawX -= layout[(index + 1) * 2];
				} else if ((flags & 1) != 0) {
					drawX -= layout[(index + 1) * 2] >> 1;
				}
				if ((flags & 0x20) != 0) {
					drawY -= font.fontHeight;
				} else if ((flags & 2) != 0) {
					drawY -= font.fontHeight >> 1;
				}
			}
			if (drawY < -40 || drawY > 160) continue;
			font.drawRange(graphics, text, drawX, drawY, 0, false);
		}
		SoundInfo.rangeStart = SoundInfo.rangeEnd = -1;
		font.setPalette(font.savedPalette);
	}

	// 0 = init, 1 = update, 2 = draw for gameplay
	private void runGameplay(int step) throws Exception {
		if (step == 0) {
			// start gameplay
			dirtyFlags = 0;
			setSoftKeys(-2, -1, false);
			gameMode = 4;
			finished = false;
			codeRoundOpen = false;
		}
		if (step == 1) {
			// The level clock is recomputed from levelStartTime each frame, not summed, so time
			// spent paused still counts.
			elapsedMillis = System.currentTimeMillis() - levelStartTime;
			if (cooldown > 0) cooldown--;
			if (ResourceLoader.pollKey() == 19 && cooldown <= 0 || ResourceLoader.interrupted && !finished) {
				finished = true;
				pauseChannel(0);
				pauseChannel(1);
				ResourceLoader.resetKeys();
				savedSelections[3] = 0;
				requestState(10);
			} else {
				tick();
				// Restart sequence: phase 1 sets panel index 6 and moves to 2. Phase 2 waits until
				// paintMenu has cleared the index, restarts the level and sets index 5. Phase 3
				// waits for that to clear and returns to 0.
				if (phase > 0 || autoAdvance) {
					if (phase == 1) {
						lastPendingIndex = 6;
						phase = 2;
					} else if (phase == 2) {
						if (lastPendingIndex == -1) {
							unloadLevel();
							lastPendingIndex = 5;
							phase++;
						}
					} else if (phase == 3 && lastPendingIndex == -1) {
						phase = 0;
					}
				}
			}
		}
		if (step == 2) {
			// When skipNextPaint is set, one frame is skipped and the flag is cleared.
			if (skipNextPaint) {
				skipNextPaint = false;
				return;
			}
			drawFrame();
		}
	}

	// 0 = init, 1 = input, 2 = draw, 3 = tick for in-game dialog
	private static void runPromotion(int step) throws Exception {
		if (step == 0) {
			setSoftKeys(-1, -1, false);
			stopChannel(0);
			Overlay.open(lookupText(29), 0);
		}
		int key;
		if (step == 1 && Overlay.handleKey(keyToSlot(key = ResourceLoader.pollKey()))) {
			requestState(6);
		}
		if (step == 2) {
			Overlay.paint(ResourceLoader.graphics);
		}
		if (step == 3) {
			playSound(0, 0, true);
		}
	}

	/**
	 * Overlay is set up with the application instance, this listener and the screen size after the
	 * base class has initialised.
	 */
	public final void initialize()
	{
		super.initialize();
		Overlay.init(GloftTER4.instance, this, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
	}

	SoundSettings(Object miClass, Object splashScreen)
	{
		super(miClass, splashScreen);
		// Maps the MIDP key codes of keypad digits 2, 4, 6, 8 and 5 (50, 52, 54, 56, 53) to game
		// codes 8, 10, 12, 14 and 11.
		ResourceLoader.mapKey(false, 50, 8);
		ResourceLoader.mapKey(false, 52, 10);
		ResourceLoader.mapKey(false, 54, 12);
		ResourceLoader.mapKey(false, 56, 14);
		ResourceLoader.mapKey(false, 53, 11);
		initSoundPlayer();
		currentState = 1;
	}

	/**
	 * Sets the frame delay to 142 each frame. A runtime exception is printed and not rethrown, so
	 * one failing frame does not end the loop.
	 */
	final void update()
		throws Exception
	{
		ResourceLoader.frameDelay = 142;
		try
		{
			updateState();
			return;
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Stops all sound once when sound is enabled. stopped keeps a second shutdown from stopping it
	 * again.
	 */
	protected final void shutdown()
	{
		if(!ResourceLoader.stopped && isSoundEnabled())
			try
			{
				SoundPlayer.stopAll();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		ResourceLoader.stopped = true;
	}
}
