import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class SoundSettings extends ResourceLoader implements GameListener {

	public static int musicVolume;
	public static int currentWeapon;
	public static int menuState;
	public static boolean paused;
	public static boolean soundOn;
	public static int animTick;
	public static int aimTimer;
	static int lastTileX;
	public static int bonusPoints;
	public static int loadStep2;
	public static int loadStepLimit;
	public static int gameMode;
	public static int currentLevelType;
	public static int subState;
	public static boolean isPaused;
	public static boolean hasMessage;
	public static boolean cinematicActive;
	public static boolean redrawAll;
	public static String levelName;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static String loadStatusText;
	public static int lastWeaponIndex = -1;
	public static int lastAmmoIndex = -1;
	public static boolean needsRedraw = false;
	public static boolean paused2 = false;
	public static boolean keyPending = false;
	public static int lastX;
	public static int bonus2;
	public static String menuItemName;
	public static int keyType;
	public static boolean isDirty;
	public static int menuSelectionBackup;
	public static int[] ammoTable = new int[8];
	public static int[] menuItems = new int[20];
	public static int selectedItem;
	public static int lastMenuAction;
	public static int itemCount;
	public static int cursor;
	public static int fadeLevel;
	public static int cachedValue = 9999;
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
	public static final int[] defaultMenuItems = new int[]{
		66, 39, 38, 41, 45, 46, 48, 51
	};
	/**
	 * In each row, the third value equals the second value of the row before it.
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
	public static final int[] nextLevel = new int[]{
		-1, 7, 7, 7, 7, 7, 7, -1, -1, -1, -1, -1, -1, -1
	};
	public static final int[] chooseOptions = new int[]{
		0
	};
	public static final int[] buttonLayout = new int[]{
		67, 68, 25, 46, 37, 51
	};
	public static final int[] initialCodes = new int[]{
		54, 55, 56
	};
	public static final int[] helpLayout = new int[]{
		25, 53, 60
	};
	public static final int[] defaultSaveBytes = new int[]{
		10
	};
	public static final int[] directionTable = new int[]{
		7, 6, 5, 4, 1, 0, 3, 2
	};
	static int frameCount = -1;
	static int reloadTimer = 0;
	static int frameTick;
	static short[] trackIds;
	static byte[] trackSegmentCounts;
	static int animStep;
	static short[] segmentOffsets;
	static byte[] code;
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
	static GameObject[] entitySpritesAlt;
	static int activeSegmentCount;
	static int activeSegmentStart;
	static boolean specialFlag;
	static GameObject currentObject;
	static GameObject activeTarget;
	static short[] playedTrackKeys = new short[128];
	static int cursorPos;
	public static int flags = Integer.MAX_VALUE;
	static int dirtyFlags;
	public static int lastMessageTime;
	public static boolean gameOver;
	static int codeX;
	static int codeY;
	static int codeWidth;
	static int codeHeight;
	static int codeIndex;
	static int codeState;
	static int[] codeDigits;
	static char[] displayChars;
	static int codeTimer;
	static int[] timeLimits = new int[]{
		30000, 30000, 40000
	};
	static int extraCount;
	static int[] codeLengths = new int[]{
		3, 4, 5
	};
	static boolean gameOver2 = false;
	public static boolean optionB;
	public static boolean optionA;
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
	public static int[] statValues = new int[4];
	public static boolean sceneReady;
	static byte[] weights = new byte[]{
		10, 25, 20, 5
	};
	public static long elapsedMillis;
	public static long levelStartTime;
	public static int elapsedSeconds;
	public static int bonus;
	public static int saveScore;
	public static boolean buttonHeld;
	public static boolean confirmPending;
	public static int levelBonus = 0;
	private int bobOffset2 = 0;
	private int bobDirection2 = 0;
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
	public static Image[] images;
	public static SoundInfo[] fonts;
	public static SoundInfo largeSprite;
	public static SoundInfo tileSet;
	public static SoundInfo secondTileSet;
	public static byte[] fileBuffer = null;
	public static String infoText;
	public static int initItem = 0;
	public static int blinkTicks = 0;
	public static boolean soundPending;
	public static int[] workVector = new int[4];
	public static boolean musicPending;
	public static int sceneIndex;
	public static int extraLevel;
	public static int sceneStep;
	public static SoundPlayer cursorSprite;
	public static boolean cameraLocked;
	public static boolean needsReset = false;
	public static boolean sceneEnabled = true;
	public static int cooldown = 0;
	public static boolean gameStarted = false;
	public static boolean shortText;
	public static int checksum;
	public static int progress;
	public static String dialogText;
	public static int baseTime;
	public static int elapsedTime;
	public static int operandA;
	public static int operandB;
	public static boolean loadPending;
	public static int loadStep;
	public static boolean loadDone;
	public static boolean hudVisible = true;
	public static boolean menuVisible = false;
	public static int[] anchorPoint = new int[2];
	public static int[] savedStats = new int[12];
	public static int lastTargetX;
	public static int lastTargetY;
	public static int attackDelay;
	public static int animPos;
	public static boolean autoAdvance = false;
	public static boolean dialogOpen = false;
	public static boolean cinematicPlaying;
	public static boolean menuFlag = false;
	public static int subPhase;
	public static int frameAccum;
	public static boolean introActive;
	public static boolean skipIntro;
	public static int bestScore = 0;
	public static int cinematicStage = 0;
	public static boolean buttonFlag;
	public static int levelCount = 0;
	public static int pendingPopupCount;
	public static int progressStep;
	public static SoundPlayer menu = null;
	public static boolean hudDirty = false;
	public static int scaledX;
	public static int scaledY;
	static int[] cameraRect = new int[4];
	public static int screenWidth;
	public static int screenHeight;
	public static int currentLevel = 0;
	public static GameObject camera;
	public static GameObject currentGame;
	public static GameObject activeEntity;
	public static int characterType = 1;
	public static int selectedOption;
	public static boolean isActive;
	public static int initialOffset = -20;
	public static int pendingStep;
	public static boolean blinkOn = true;
	public static byte[] saveData;
	public static int[] hudIds;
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
	public static GameObject mainActor = null;
	public static SoundPlayer hudSprite = null;
	public static SoundPlayer titleSprite = null;
	public static short[] lineOffsets;
	public static String fullText = null;
	public static short[][] lineData = null;
	public static short[] glyphData = null;
	public static int highlightIndex = 0;
	public static int introTicks = 0;
	public static int randomDelay = 50;
	public static int idleTicks = 0;
	public static SoundPlayer hudSprite2 = null;
	public static SoundPlayer menuSpriteAlt = null;
	public static SoundPlayer menuAlt = null;
	public static int scoreCounter;
	public static boolean alternateFlag;
	public static boolean pauseRequested;
	public static boolean bonusReady = false;
	public static final int[][] levelTable2 = new int[][]{
		{ 1, 56 },
		{ 2, 29 },
		{ 3, 30 },
		{ 4, 31 },
		{ 5, 32 },
		{ 6, 33 },
		{ 6, 34 }
	};
	public static final String[] levelPaths = new String[]{
		"/11", "/12", "/14", "/16", "/15", "/17", "/17"
	};
	public static final int[] levelThemes = new int[]{
		1, 2, 1, 1, 0, 2, 2
	};
	public static final int[] stageCounts = new int[]{
		1, 1, 1, 1, 1, 1, 4, 1, 4
	};
	static boolean conditionFlag = false;
	static int[] directionTableB;
	static boolean menuNeedsRedraw = false;
	static boolean conditionNegated;
	static int retryCount;
	public static long timeStamp;
	public static int lastPendingIndex;
	public static boolean exitRequested;
	public static int hudX;
	public static int hudY;
	public static int fadeTimer = -10;
	public static int pendingKey = -1;
	static GameObject gameFlow;
	static int[] rowOffsets = null;

	static {
		int[] resourceRanges = {15, 2, 20, 4, 194, 2, 31, 2, 65, 1};
		int[] extraTiles = {27, 28};
		int[] extraStates = {6, 7};
		int[] colors = {0xffff00, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff};
		int[] sizes = {13, 10, 10, 9, 11, 9};
		int[] frameOffsets = {0, 240, 352, 466, 580, 637, 738, 852, 966};
		int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
	}

	private static void initSoundPlayer() {
		// -1 in both fields means there is no previous state and no pending one. soundOn makes the
		// first update run phase 0.
		musicVolume = -1;
		menuState = -1;
		paused = false;
		soundOn = true;
		animTick = 0;
		aimTimer = 0;
		ResourceLoader.openPack("/3");
		// Any failure while reading or creating the MIDI player is ignored, so startup goes on
		// without music. The pack is closed either way.
		try {
			final byte[] bs = ResourceLoader.readEntry(0);
			Manager.createPlayer(new ByteArrayInputStream(bs), "audio/midi");
		} catch (final Exception e) {
		}
		ResourceLoader.closePack();
	}

	/**
	 * The switch is deferred until the end of the current update. If this is called twice in one
	 * frame, the last state wins.
	 */
	public static void requestState(int state) {
		menuState = state;
		paused = true;
	}

	/**
	 * Phase 0 enters, 1 updates, 2 draws and 3 exits, as driven by updateState. A state number
	 * with no case does nothing.
	 */
	private void dispatchState(final int phase) throws Exception {
		switch (currentWeapon) {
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
				runLoadingPhase(phase);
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
				runPhase(phase);
				break;
			case 18:
				runCredits(phase);
				break;
			case 17:
				runGameplay(phase);
				break;
			case 24:
				runMenu(phase);
				break;
			case 23:
				handleResultEvent(phase);
				break;
			case 25:
				handleScreenEvent(phase);
				break;
			default:
				new StringBuffer().append("State [").append(currentWeapon).append("] is undefined.");
		}
	}

	private void updateState() throws Exception {
		// In state 17 this value is refreshed before any phase runs.
		if (currentWeapon == 17) {
			lastTileX = SoundBase.readValue(1);
		}
		// This flag marks a state that was just entered. Phase 0 runs once for it before any
		// update or draw.
		if (soundOn) {
			soundOn = false;
			dispatchState(0);
			cachedValue = 9999;
			menuNeedsRedraw = true;
		}

		if (paused2) {
			handleInput();
			// A repaint requested from elsewhere also forces a redraw, even when the menu itself
			// is unchanged.
			if (menuNeedsRedraw || ResourceLoader.repaintRequested) {
				dispatchState(2);
				menuNeedsRedraw = false;
				// The draw phase may have cleared paused2, so the menu is drawn only if it is
				// still open.
				if (paused2) {
					drawMenu(ResourceLoader.graphics);
					drawFrame(ResourceLoader.graphics);
				}
			}

			// Keys are reset before the update phase, so the key press that closed the menu is not
			// handled again by the state.
			if (!paused2) {
				ResourceLoader.resetKeys();
				dispatchState(1);
			}
		} else {
			// Phase 1 updates and phase 2 draws. Draw runs only if the update did not open the
			// menu.
			dispatchState(1);
			if (!paused2) {
				dispatchState(2);
				if (currentWeapon == 25) {
					setOverlayState(-2, -1, false);
					clearScreen();
				}
				clearScreen();
			}
		}

		// A requested switch is applied only here, after this frame's phases. The old state gets
		// phase 3 first. Setting soundOn makes the new state receive phase 0 on the next frame.
		// musicVolume keeps the previous state, and menuState -1 means no switch is pending.
		if (paused) {
			dispatchState(3);
			paused = false;
			soundOn = true;
			musicVolume = currentWeapon;
			currentWeapon = menuState;
			menuState = -1;
		}
		animTick++;

		// aimTimer adds up frame time, while animTick counts frames.
		aimTimer += ResourceLoader.frameTime;
		updateReloadTimer();
	}

	private static void setGameMode(final int i) {
		hasMessage = false;
		isPaused = true;
		loadStep2 = 0;
		bonusPoints = i;
		loadStatusText = "";
		boolean flag;
		// Any mode other than 0, 1 or 2 leaves loadStepLimit and useSimpleMenu as they were.
		switch (bonusPoints) {
			case 0:
				loadStepLimit = 27;
				flag = true;
				useSimpleMenu = flag;
				break;
			case 1:
				buttonHeld = false;
				fonts[15] = null;
				GameObject.spawnIndex = 0;
				loadStepLimit = 48;
				flag = false;
				useSimpleMenu = flag;
				break;
			case 2:
				loadStepLimit = 4;
				// In mode 2 the simple menu is used only for level types 6 and 7.
				if (currentLevelType != 7 && currentLevelType != 6) {
					flag = false;
					useSimpleMenu = flag;
					break;
				}
				flag = true;
				useSimpleMenu = flag;
				break;
		}
		cinematicActive = true;
		redrawAll = true;
	}

	private static boolean tryStartLevel() {
		// Nothing happens unless a loading message is showing while paused. Keys are reset on
		// every path, so one press is never seen twice.
		if (isPaused && hasMessage) {
			// Level types 6 and 7, sub-states 0 and 4, or key 11 or 5 held start the level at
			// once. Otherwise the start time is pushed forward and the caller waits.
			if (subState != 0 && subState != 4 && !ResourceLoader.isKeyHeld(11) && !ResourceLoader.isKeyHeld(5) && currentLevelType != 6 && currentLevelType != 7) {
				levelStartTime = System.currentTimeMillis();
				ResourceLoader.resetKeys();
				return false;
			}
			cooldown = 10;
			// isPaused is cleared and currentLevelType is set to -1, so later calls return false
			// until both are set up again.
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

	private static void loadLevelData(final byte[] data) {
		// The pool is created only once, with 15 slots. Later loads reuse it and do not clear it
		// here.
		if (GameObject.pool == null) {
			GameObject.pool = new GameObject[15];
		}
		int offset = 0;
		// The camera and the cinematic entity are spawned before any record, so they get the first
		// spawn slots on every load.
		camera = GameObject.spawn(new int[]{
			CAMERA_ENTITY_SLOT, CAMERA_ENTITY_SUBTYPE, DEFAULT_CAMERA_X, LANDSCAPE_HEIGHT, DEFAULT_CAMERA_Y
		});
		GameObject.spawn(new int[]{
			CINEMATIC_ENTITY_TYPE, CINEMATIC_ENTITY_SLOT, DEFAULT_CINEMATIC_X, DEFAULT_CINEMATIC_Y, DEFAULT_CINEMATIC_W
		});
		// The point and node counters restart at zero, so tables left from an earlier level are
		// overwritten from index 0.
		GameObject.pointCount = 0;
		GameObject.nodeCount = 0;
		// Records are little-endian 16-bit words; word 4 holds the number of words after the 5-word header.
		while (offset < data.length) {
			// The word count is read before any word is consumed. A length of 12 gives 17 words,
			// so the record spans 34 bytes and the next one starts right after it. The data must
			// end exactly on a record boundary, or this read runs past the array.
			final int len = (data[offset + 8 + 1] & 255) << 8 | data[offset + 8] & 255;
			final int count = len + 5;
			final int[] values = new int[count];
			for (int k = 0; k < count; k++) {
				// Each byte is masked with 255, so every value is unsigned, from 0 to 65535. A
				// negative id or coordinate cannot come from this data.
				values[k] = (data[offset + 1] & 255) << 8 | data[offset] & 255;
				offset += 2;
			}
			if (values[0] == 9) {
				GameObject.points[GameObject.pointCount][0] = values[1];
				// Coordinates are stored with 8 fractional bits, so a stored 3 becomes 768.
				GameObject.points[GameObject.pointCount][1] = values[2] << 8;
				GameObject.points[GameObject.pointCount][2] = values[3] << 8;
				GameObject.pointCount++;
			} else if (values[0] == 10) {
				GameObject.nodes[GameObject.nodeCount][12] = values[1];
				GameObject.nodes[GameObject.nodeCount][13] = values[2] << 8;
				GameObject.nodes[GameObject.nodeCount][14] = values[3] << 8;
				// In type 10 records a stored 0 means no link and becomes -1. These records need a
				// length of at least 12, so that word 16 exists.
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
		// This lookup runs after every record has been spawned, so the target must be one of the
		// spawned entities.
		currentGame.target = GameObject.findById(initialOffset);
	}

	private static void unpackNibbles(final byte[] packed) {
		// The output is always twice the input length. Empty input gives an empty buffer.
		fileBuffer = new byte[packed.length << 1];

		int j = 0;
		for (int i = 0; i < packed.length; i++) {
			// The high nibble comes first, so 0x3A gives 3 and then 10. Masking with 15 drops the
			// sign bits that >> copies in from negative bytes.
			fileBuffer[j++] = (byte) (packed[i] >> 4 & 15);
			fileBuffer[j++] = (byte) (packed[i] & 15);
		}
	}

}
