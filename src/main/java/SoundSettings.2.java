import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundSettings extends ResourceLoader implements GameListener
{
	public static int currentWeapon;
	public static int menuState;
	static int pendingRow;
	public static int bonusPoints; //CurrentPhase
	public static int loadStep2; //LoadPhase
	public static int loadStepLimit;
	public static int currentLevelType;
	public static int gameMode;
	public static boolean hasMessage; //LoadingFinished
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
	public static String menuItemName; //ItemCaption
	public static int keyType;
	public static boolean isDirty;
	public static int menuSelectionBackup; //SelectedMenuItem

	public static int[] ammoTable = new int[8];
	public static int[] menuItems = new int[20];
	public static int selectedItem;
	public static int lastMenuAction;
	public static int itemCount;
	public static int cursor;

	public static final int[] defaultMenuItems =
	{
		66,
		39,
		38,
		41,
		45,
		46,
		48,
		51
	};

	public static final int[][] levelTable =
	{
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

	static int frameCount;
	static int reloadTimer;
	static int frameTick;

	static GameObject[] actors;
	static GameObject[] entitySpritesAlt;
	static int activeSegmentCount;
	static boolean specialFlag;
	static int cursorPos;
	public static int fieldT;
	public static int menuWidth;

	public static boolean sceneReady;
	public static boolean finished;
	public static Image[] images;
	public static SoundInfo[] fonts;
	public static SoundInfo tileSet;
	public static SoundInfo secondTileSet;
	public static String infoText;
	public static SoundPlayer cursorSprite;
	public static boolean needsReset;
	public static boolean gameStarted;
	public static int progress;
	public static boolean dialogOpen;
	public static int bestScore;
	public static int screenWidth;
	public static int screenHeight;
	public static int scaledX;
	public static int scaledY;

	public static int currentLevel;
	public static GameObject camera;
	public static GameObject currentGame;
	public static GameObject activeEntity;
	public static int characterType;
	public static boolean bonusFlag;
	public static byte[] saveData;
	public static int[] levelData;
	public static int pendingPopupCount;
	public static int scoreCounter;

	public static SoundPlayer hudSprite;
	public static SoundPlayer titleSprite;
	public static SoundPlayer hudSprite2;

	public static int autoExitTicks;
	public static boolean autoExit;
	public static boolean exitRequested;
	public static String[] labelKeys;

	public static int[] levelSpriteIndex;

	public static int[] levelSpriteMask;

	static boolean menuNeedsRedraw; //DrawMenuFlag
	static boolean cinematicPlaying;
	static int highlightIndex;
	public static int lastPendingIndex;

	static int[] tileLayout;

	/**
	 * Runs one step of a staged load per call. bonusPoints selects the sequence: 0 for the startup
	 * assets, 1 for a level, and 2 or 3 to tear a level down. loadStep2 then advances by one until
	 * it passes loadStepLimit. Step numbers with no case simply advance.
	 */
	private void runLoadStep()
	{
		if (bonusPoints == 0)
		{
			switch (loadStep2)
			{
				case 1:
				{
					SoundInfo.initBuffers(2);
					SoundInfo.setBufferSize(0, 150);
					SoundInfo.setBufferSize(1, 20);
					loadStatusText = "OPEN FONT PACK --";
					ResourceLoader.openResource("/2");
				}
				break;

				case 2:
				{
					loadStatusText = "FONTS --";
					if (fonts[3] == null)
					{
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
					// Every entry not set below stays -1.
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
					// Only slots 2 and 21 are filled, so every other slot of the fresh array is
					// null.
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
					titleSprite.setSequence(15, -1);
					hudSprite2 = new SoundPlayer(fonts[9], ResourceLoader.getWidth() >> 1, ResourceLoader.getHeight() >> 1);
					hudSprite = new SoundPlayer(fonts[9], ResourceLoader.getWidth() >> 1, ResourceLoader.getHeight() >> 1);
					hudSprite.setSequence(22, -1);
					// The increment at the end makes the next step 24, so steps 22 and 23 never
					// run in this phase.
					loadStep2 = 23;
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
			if (bonusPoints == 1)
			{
				System.gc();
				switch (loadStep2)
				{
					case 4:
					{
						// needsReset is cleared right after saving so the state is written only
						// once per reset.
						if (needsReset)
						{
							saveGameState();
							needsReset = false;
						}
						stopSound(0);
						saveData[53] = 0;
						saveData[54] = 0;
						GameObject.initState();
					}
					break;

					case 5:
					{
						int i;
						i = (byte)0;
						ResourceLoader.openResource(labelKeys[currentLevel]);
						try
						{
							screenWidth = ResourceLoader.getWidth();
							screenHeight = ResourceLoader.getHeight();
							// Half the screen size in 8-bit fixed point. For example, a width of
							// 176 gives 88 << 8 = 22528.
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
							new StringBuffer().append("Exception : ").append(ignored.toString());
						}
						ResourceLoader.openResource("/7");

						tileSet = loadSpriteSet(levelSpriteIndex[currentLevel], levelSpriteMask[currentLevel], true, true);
						// use the first palette set in the mask
						int k = levelSpriteMask[currentLevel];
						// Picks the lowest set bit of the mask as the palette. For example, mask 6
						// (binary 110) selects palette 1. A mask of 0 leaves the palette unset.
						for (int l = 0; k >> l != 0; l++)
						{
							if (((k >> l) & 1) != 0)
							{
								tileSet.setPalette(l);
								break;
							}
						}
						ResourceLoader.closeResource();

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
						int i;
						i = 0;
						// This resource stays open after this step. Steps 7 and 8 read entries 4
						// and 5 from it, and step 8 closes it, so these three steps must stay in
						// this order.
						ResourceLoader.openResource(labelKeys[currentLevel]);
						try
						{
							SoundBase.loadTileSet(1, ResourceLoader.readResource(0), ResourceLoader.readResource(1), null, tileSet, true, 16, 0, 0);
							SoundBase.setTileRange(1, 0, 0);
							int k = 0;
							int l = 0;
							mapWidth = SoundBase.getMapWidth(1);
							mapHeight = SoundBase.getMapHeight(1);
							loadMapData(ResourceLoader.readResource(3));
						}
						catch (Exception ignored)
						{
							new StringBuffer().append("Exception : ").append(ignored.toString());
						}
					}
					break;

					case 7:
					{
						currentGame = null;
						loadTileData(ResourceLoader.readResource(4));
					}
					break;

					case 8:
					{
						parseTrackTable(ResourceLoader.readResource(5));
						ResourceLoader.closeResource();
					}
					break;

					case 9:
					{
						ResourceLoader.closeResource();
						// Steps 10 to 13 fall to the default branch and load char sprites 1 to 4
						// from this same open resource. Step 9 itself loads sprite 0.
						ResourceLoader.openResource("/9");
						new StringBuffer().append("load char sprite step ").append(loadStep2 - 9);
						GameObject.loadCharSprite(loadStep2 - 9);
					}
					break;

					case 14:
					{
						ResourceLoader.openResource("/8");
						new StringBuffer().append("load obj sprite step ").append(loadStep2 - 14);
						// Step 14 loads obj sprite 0, and steps 15 to 44 load sprites 1 to 30 from
						// "/8". Step 45 closes the resource.
						GameObject.loadObjSprite(loadStep2 - 14);
					}
					break;

					case 45:
					ResourceLoader.closeResource();
					break;

					case 46:
					GameObject.setupGame();
					if (fonts[9] != null)
					{
						cursorSprite = new SoundPlayer(fonts[9], 0, 0);
						cursorSprite.setSequence(5, -1);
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
						new StringBuffer().append("Lev : ").append(currentLevel);
						String levelPath;
						ResourceLoader.openLevel(levelPath = new StringBuffer().append("/").append(ResourceLoader.getLevelSuffix(saveData[0])).toString(), 1, 2 + currentLevel);
					}
					catch (Exception ignored)
					{
					}
					levelData = new int[2];
					activeEntity = currentGame;
					camera.posX = ResourceLoader.scaleCoord(activeEntity.posX, scaledX);
					camera.posY = ResourceLoader.scaleCoord(activeEntity.posY, scaledY);
					lastPendingIndex = -1;
					// Starts at the largest int, so any real score compares lower.
					bestScore = 0x7fffffff;
					scoreCounter = 0;
					setPhase(0);
					break;

					default:
					// The obj range is tested first, but the two ranges do not overlap, so the
					// order only matters if either bound changes.
					if (loadStep2 > 14 && loadStep2 < 45)
					{
						new StringBuffer().append("load obj sprite step ").append(loadStep2 - 14);
						GameObject.loadObjSprite(loadStep2 - 14);
						break;
					}
					if (loadStep2 > 9 && loadStep2 < 14)
					{
						new StringBuffer().append("*load char sprite step ").append(loadStep2 - 9);
						GameObject.loadCharSprite(loadStep2 - 9);
					}
					break;
				}
			}
			else
				if (bonusPoints == 2 || bonusPoints == 3)
				{
					// Only game modes 6, 7 and 24 reload the splash image and sprites after
					// teardown.
					boolean flag4 = gameMode == 6 || gameMode == 7;
					if (gameMode == 24)
					{
						flag4 = true;
					}
					switch (loadStep2)
					{
						case 0:
						{
							loadStatusText = "ENTITIES --";
							try
							{
								GameObject.spriteList = null;
								GameObject.clearSprites();
								actors = null;
								entitySpritesAlt = null;
								GameObject.resetSprites();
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
							tileSet.release();
							tileSet = null;
							if (secondTileSet != null)
							{
								secondTileSet.release();
								secondTileSet = null;
								SoundBase.setLayerActive(0);
							}
							SoundBase.setLayerActive(1);
							// Mode 3 switches to the level phase here, so the remaining steps of
							// this call and all later calls run the level-load sequence. This
							// makes mode 3 an unload followed by a reload.
							if (bonusPoints == 3)
							{
								bonusPoints = 1;
							}
							levelData = null;
						}
						break;

						// This case has no break after the block, so the buffer is freed and the
						// reload blocks below run in the same step.
						case 3:
						{
							SoundInfo.freeBuffer(0);
						}
						if (flag4)
						{
							ResourceLoader.openResource("/5");
							byte m5[] = ResourceLoader.readResource(0);
							try
							{
								images[0] = Image.createImage(m5,0,m5.length);
							}
							catch (Exception er3)
							{
								// Retries once after a collection. A second failure is not caught
								// here.
								System.gc();
								images[0] = Image.createImage(m5,0,m5.length);
							}
							ResourceLoader.closeResource();
							loadSoundEffect(0);
						}
						if (flag4)
						{
							ResourceLoader.openResource("/4");
							fonts[15] = loadSpriteSet(14, 1, true, true);
							ResourceLoader.closeResource();
							ResourceLoader.openResource("/8");
							GameObject.spriteFonts = new SoundInfo[31];
							GameObject.spriteFonts[2] = loadSpriteSet(2, 1, true, true);
							ResourceLoader.closeResource();
							gameStarted = true;
							finished = false;
						}
						break;

						default:
						break;
					}
				}
			if(!hasMessage)
			{	
				loadStep2++;
					
				// Loading ends once the step passes the limit. Only the level phase then applies
				// the post-load branches.
				if (loadStep2 > loadStepLimit)
				{
					hasMessage = true;
					if (bonusPoints == 1)
					{
						onLoadFinished(0, 1, false);
					}
					
					if (bonusPoints == 1 && dialogOpen && !bonusFlag)
					{
						resetLevel();
					}
					else if (bonusPoints == 1 && currentLevel < 10 && bonusFlag)
					{
						// currentLevel must be below 10 because it indexes itemStats.
						GameObject.statValues[8] = ItemStats.itemStats[currentLevel][1];
						GameObject.statValues[2] = ItemStats.itemStats[currentLevel][0];
						currentGame.stateValues[1] = GameObject.statValues[2];
						currentGame.stateValues[2] = GameObject.statValues[2];

						if (currentGame.stateValues[1] > 0)
						{
							currentGame.stateValues[4] = 0;
							currentGame.stateValues[3] = 0;
						}
					}
					else if (bonusPoints == 1 && !dialogOpen && !bonusFlag && currentLevel > 0)
					{
						try
						{
							refreshPlayerState();
							loadSaveData();
						}
						catch(Exception er)
						{}

						GameObject.savedStats = GameObject.statValues;
						GameObject.statsReady = true;
					}
					saveData[53] = 0;
				}
				System.gc();
			}

		}
	/**
	 * Returns null when the sprite file is empty. Callers that use the result right away, such as
	 * fonts[2].setPalette, need a non-empty file.
	 */
	static SoundInfo loadSpriteSet(int spriteFileId, int paletteMask, boolean doLoadFrames, boolean doInitFrames)
	{
        return createSpriteSet(spriteFileId, paletteMask, doLoadFrames, doInitFrames);
    }

	private static SoundInfo createSpriteSet(int spriteFileId, int paletteMask, boolean doLoadFrames, boolean doInitFrames)
	{
		SoundInfo spriteSet = new SoundInfo();
		byte[] data;
		if ((data = ResourceLoader.readResource(spriteFileId)).length > 0)
		{
			spriteSet.loadData(data, 0);
			// Adds one entry per set bit of paletteMask, but only when doLoadFrames is true. For
			// example, mask 5 adds palettes 0 and 2.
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

    private static void loadSoundEngine() {
        loadStatusText = "-- LOAD SOUND ENGINE --";
        try {
            ResourceLoader.openSoundResource("/0");
            for (int i = 0; i < SoundPitches.pitchSteps.length; i++) {
                SoundPlayer.loadSoundBank("/3", SoundPitches.pitchSteps[i]);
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

    private static void loadArrowImage() {
        int overlayState = Overlay.getOverlayState();
        int textId = -1;
        // Any other overlay state leaves textId at -1, and no image is loaded.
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
            // Text wider than 60 selects the wider image, entry 2, instead of entry 1.
            boolean flag = SoundInfo.getTextWidth() > 60;
            byte[] data = ResourceLoader.readResource(flag ? 2 : 1);
            images[1] = Image.createImage(data, 0, data.length);
        }
    }

	private static void setOverlayState(int ammoIndex, int weaponIndex, boolean flag)
	{
		lastWeaponIndex = weaponIndex;
		lastAmmoIndex = ammoIndex;
		needsRedraw = flag;
	}

	private static void drawOverlay()
	{
		if (needsRedraw)
		{
			ResourceLoader.setColor(0xff000000);
			ResourceLoader.fillRect(0, ResourceLoader.getHeight() - 20, ResourceLoader.getWidth(), 20);
		}
		if (fonts[3] != null)
		{
			fonts[3].setPalette(0);
			// -1 draws nothing on that side, and -2 draws a different sprite anchored at the
			// corner.
			if (lastWeaponIndex != -1)
			{
				if (lastWeaponIndex == -2)
				{
					fonts[9].drawSprite(ResourceLoader.spriteSheet, 11, 0, ResourceLoader.getHeight(), 0);
				}
				else
				{
					fonts[9].drawSprite(ResourceLoader.spriteSheet, 115, 14, ResourceLoader.getHeight() - -1, 0);
				}
			}
			if (lastAmmoIndex != -1)
			{
				if (lastAmmoIndex == -2)
				{
					fonts[9].drawSprite(ResourceLoader.spriteSheet, 10, ResourceLoader.getWidth(), ResourceLoader.getHeight(), 0);
				}
				else
				{
					fonts[9].drawSprite(ResourceLoader.spriteSheet, 116, ResourceLoader.getWidth() - 14, ResourceLoader.getHeight() - -1, 0);
				}
			}
		}
	}

	private static void showLevelName(int textId)
	{
		lastX = 0;
		bonus2 = textId;
		menuItemName = lookupText(textId);
		infoText = fonts[3].wrapText(menuItemName, 100);
		fonts[3].setText(infoText);
		menuNeedsRedraw = true;
		paused2 = true;
	}

	private static void showText(String text)
	{
		lastX = 0;
		bonus2 = -1;
		menuItemName = text;
		infoText = fonts[3].wrapText(menuItemName, 100);
		fonts[3].setText(infoText);
		menuNeedsRedraw = true;
		paused2 = true;
	}

	private static void showMenuItem(int textId, int selectionIndex, boolean flag)
	{
		lastX = 1;
		isDirty = flag;
		bonus2 = textId;
		menuItemName = lookupText(textId);
		keyType = selectionIndex;
		// The backup lets handleInput restore this selection when bonusCollected is set.
		menuSelectionBackup = selectionIndex;
		infoText = fonts[3].wrapText(menuItemName, 100);
		fonts[3].setText(infoText);
		menuNeedsRedraw = true;
		paused2 = true;
		resetWeaponStance();
	}

	private static void handleInput()
	{
		int key = ResourceLoader.pollKey();
		if (lastX == 1 && (key == 2 || key == 14 || key == 1 || key == 8))
		{
			// keyType flips between 0 and 1 here. Only key 19 on a prompt with isDirty set gives
			// it the value 2.
			keyType = (keyType + 1) % 2;
			menuNeedsRedraw = true;
		}
		if (key == 18 || key == 5 || key == 11)
		{
			resetWeaponStance();
			keyPending = true;
			paused2 = false;
		}
		if (lastX == 1 && isDirty && key == 19)
		{
			keyPending = true;
			paused2 = false;
			keyType = 2;
		}
		if (ResourceLoader.bonusCollected)
		{
			keyType = menuSelectionBackup;
		}
	}

	private static void drawMenu(Graphics g)
	{
		if (lastX == 0)
		{
			fonts[3].drawText(g, infoText, ResourceLoader.getWidth() >> 1, 96, 3);
		}
		else
			if (lastX == 1)
			{
				fonts[3].setPalette(0);
				fonts[3].drawText(g, infoText, ResourceLoader.getWidth() >> 1, 70, 3);
				fonts[3].setText(lookupText(6));
				// The arrow sits 14 pixels lower for keyType 0, beside the second label. The
				// selected label is drawn with palette 1.
				fonts[9].drawSprite(ResourceLoader.spriteSheet, 117, ResourceLoader.getWidth() >> 1, 112 + (keyType == 0 ? 14 : 0), 0);
				fonts[3].setPalette(keyType == 1 ? 1 : 0);
				fonts[3].drawLabel(g, lookupText(6), ResourceLoader.getWidth() >> 1, 113, 3);
				fonts[3].setPalette(keyType == 0 ? 1 : 0);
				fonts[3].drawLabel(g, lookupText(7), ResourceLoader.getWidth() >> 1, 127, 3);
			}
	}

	private static void drawFrame(Graphics g)
	{
		// Saves the overlay state, draws with a temporary state chosen from the prompt type, then
		// restores it, so the shared state is unchanged afterwards.
		int weaponIndex = lastWeaponIndex;
		int ammoIndex = lastAmmoIndex;
		boolean redraw = needsRedraw;
		if (lastX == 1)
		{
			if (isDirty)
			{
				setOverlayState(2, 0, false);
			}
			else
			{
				setOverlayState(-1, 0, false);
			}
		}
		else
		{
			setOverlayState(-1, 1, false);
		}
		drawOverlay();
		setOverlayState(ammoIndex, weaponIndex, redraw);
	}

	private static void setList(int selectedItem, int[] items, int cursor)
	{
		// items.length must not exceed 20, the size of menuItems.
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++)
		{
			menuItems[i] = items[i];
		}
		setScrollPosition(selectedItem, cursor);
	}

	private static void initMenuItems()
	{
		setList(0, defaultMenuItems, 5);
		progress = 0;
		// Item 66 is dropped with shifting and item 38 only hidden, so hidden item 38 still
		// occupies a slot that moveSelection skips.
		if (characterType == 0 || findCompletedRow() == 6)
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

	private static void computeWorldIndex()
	{
		int i = 0;
		int j = 0;
		// levelTable rows have three columns, so only column 2 is checked. Row 0 holds -1 there
		// and can never match. This keeps 0 free to mean "not found".
		highlightIndex = ammoTable[5];
		itemCount = 0;
		for (i = 0; i < 6; i++)
		{
			for (j = 2; j < levelTable[i].length; j++)
			{
				if (levelTable[i][j] > 0 && saveData[levelTable[i][j]] == 0)
				{
					// The first row whose save flag is still 0 wins. For example, if saveData[56]
					// is set and saveData[29] is 0, the result is 2. When no row matches, the
					// result is 6.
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

	private static int findFirstMissingItem()
	{
		for (int i = 29; i <= 36; i++)
		{
			if (saveData[i] == 0)
			{
				// Returns a 1-based position from slot 29. For example, a first zero at
				// saveData[31] gives 3. The result is 0 when all eight slots are set.
				return i - 29 + 1;
			}
		}
		return 0;
	}

	private static void setScrollPosition(int i, int j)
	{
		lastMenuAction = 0;
		cursor = j;
		// A negative index means select the first item. A stored selection past itemCount falls
		// back to 0.
		selectedItem = i < 0 ? 0 : ammoTable[i];
		if (selectedItem > itemCount)
		{
			selectedItem =  0;
		}
		// lastMenuAction is the first visible row of a window of cursor rows, placed so the
		// selection is the bottom row. For example, cursor 5 and selection 7 give 3.
		if (selectedItem > cursor - 1)
		{
			lastMenuAction =  selectedItem - (cursor - 1);
		}
	}

	// Marks the item as hidden; when flag is set the remaining items are shifted down over it
	private static void removeItem(int itemId, boolean flag)
	{
		int i = 0;
		boolean j = false;
		// After the match, each later slot takes its successor. This overwrites the marked item,
		// so the high-bit mark survives only when flag is false. The shift reads one slot past
		// itemCount, so itemCount must stay below 20.
		for (i = 0; i < itemCount; i++)
		{
			if (menuItems[i] == itemId)
			{
				menuItems[i] |= 0x80000000;
				if (flag)
				{
					j = true;
				}
			}
			if (j)
			{
				menuItems[i] = menuItems[i + 1];
			}
		}
		if (j)
		{
			itemCount--;
			if (selectedItem > itemCount)
			{
				selectedItem =  0;
			}
			if (selectedItem > cursor - 1)
			{
				lastMenuAction = selectedItem - (cursor - 1);
			}
		}
	}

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
		if ((key = ResourceLoader.pollKey()) == 1 || key == 8)
		{
			// The loop repeats until it reaches an item without the hidden bit. At least one
			// visible item is required, or it never exits.
			do {
				selectedItem--;
				if (selectedItem < lastMenuAction)
				{
					lastMenuAction--;
				}
				if (selectedItem < 0)
				{
					selectedItem = itemCount - 1;
	    			// Wrapping to the last item scrolls to the end. For example, 8 items and
	    			// cursor 5 give offset 3, and fewer items than cursor give 0.
	    			lastMenuAction = (0 > itemCount - cursor)? 0 : itemCount - cursor;
				}
			}
			while ((menuItems[selectedItem] & 0x80000000) == 0x80000000);
			menuNeedsRedraw = true;
		}
		if (key == 2 || key == 14)
		{
			do {
				selectedItem++;
				if (selectedItem > lastMenuAction + cursor - 1)
				{
					lastMenuAction++;
				}
				// Wrapping past the end returns to the top with no scroll.
				if (selectedItem == itemCount)
				{
					selectedItem = 0;
					lastMenuAction = 0;
				}
			}
			while ((menuItems[selectedItem] & 0x80000000) == 0x80000000);
			menuNeedsRedraw = true;
		}
	}
}
