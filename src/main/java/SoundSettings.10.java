import javax.microedition.lcdui.Graphics;

public final class SoundSettings extends ResourceLoader implements GameListener
{
	public static int currentWeapon;

	public static boolean paused;

	public static int animTick;

	public static int bonusPoints;

	public static int gameMode;

	public static int currentLevelType;

	public static int subState;

	public static boolean hasMessage;

	public static int lastWeaponIndex = -1;

	public static boolean paused2 = false;

	public static boolean keyPending = false;

	public static int[] ammoTable = new int[8];

	public static int[] menuItems = new int[20];

	public static int selectedItem;

	public static int itemCount;

	public static int fadeLevel;

	public static final int[] initialCodes;

	static int frameCount;

	static int animStep;

	static int activeSegmentCount;

	static int activeSegmentStart;

	static int cursorPos;

	static int dirtyFlags;

	static int pendingState;

	static int pendingValue;

	static boolean gameOver2;

	// elapsed time in milliseconds
	public static long elapsedMillis;

	// level start time in milliseconds
	public static long levelStartTime;

	public static int levelBonus;

	// credits scroll speed
	int scrollSpeed;

	// height of the credits text
	int scrollLimit;

	// current credits scroll offset
	int scrollOffset;

	public static boolean finished;

	public static int phase;

	public static SoundInfo[] fonts;

	public static String infoText;

	public static int cooldown;

	public static boolean autoAdvance;

	public static boolean dialogOpen;

	public static boolean isActive;

	public static int currentLevel;

	public static int characterType;

	public static int selectedOption;

	public static boolean bonusFlag;

	public static byte[] saveData;

	public static short[] textLayout;

	static boolean menuNeedsRedraw;

	public static int lastPendingIndex;

	// 0 = init, 1 = update, 2 = draw, 3 = keep selection
	private void runPhase(int step) throws Exception {
		if (step == 0)
		{
			setList(6, initialCodes, 5);
			setOverlayState(2, 0, false);
		}
		if (step == 3)
		{
			ammoTable[6] = selectedItem;
		}
		if (step == 1)
		{
			if(keyPending)
			{
				keyPending = false;
				menuNeedsRedraw = true;
				setScreen(8);
			}
			else
			{
				moveSelection();
				int key;
				if((key = ResourceLoader.readKey()) == 18 || key == 5 || key == 11)
				{
					resetWeaponStance();
					// The top four bits of a menu entry are masked off before comparing it with
					// the item codes.
					if((menuItems[selectedItem] & 0xfffffff) == 54)
						characterType = 1;
					else
					if((menuItems[selectedItem] & 0xfffffff) == 55)
						characterType = 2;
					else
					if((menuItems[selectedItem] & 0xfffffff) == 56)
						characterType = 3;
					if(fadeLevel == 2)
					{
						bonusFlag = false;
						saveGameState();
						infoText = lookupText(59);
						infoText = formatTemplate(infoText, lookupText(54 + (characterType - 1)));
						showText(infoText);
					}
					else
					{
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
						setScreen(4);
					}
				}
				else
				if(key == 19)
				{
					if(fadeLevel == 2)
						setScreen(8);
					else
					{
						if(fadeLevel == 1)
							characterType = 0;
						ammoTable[0] = 0;
						setScreen(6);
					}
				}
			}
		}
		if (step == 2)
		{
			// The full screen is redrawn only when it is marked dirty or after an interruption,
			// while the scroll bounds are drawn every frame.
			if(menuNeedsRedraw || ResourceLoader.interrupted)
			{
				//Draw background
				drawBackground(ResourceLoader.graphics);
				if(!paused2)
				{
					fonts[9].paintFrame(ResourceLoader.graphics, 70, ResourceLoader.getScreenWidth() >> 1, 65, 0);
					fonts[3].setPalette(0);
					infoText = lookupText(58);
					fonts[3].measureText(infoText);
					textLayout = fonts[3].wrapText(infoText, 100);
					fonts[3].drawTextLines(ResourceLoader.graphics, infoText, textLayout, ResourceLoader.getScreenWidth() >> 1, 54, 0, 999, 3);
					drawMenuItems(ResourceLoader.graphics, 103);
				}
				menuNeedsRedraw = false;
			}
			if(!paused2 && currentWeapon != 14)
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
			infoText = formatTemplateArgs(infoText, new String [] {
				ResourceLoader.midlet.getAppProperty("MIDlet-Version"), lookupText(155), "\\0Alex Morgan", "\\0Sam Carter\n\\0Jordan Reeves\n\\0Chris Walker\n\\0Pat Rivera\n\\0Dana Brooks\n\\0Robin Hayes\n\\0Casey Ward\n\\0Taylor Quinn"
			});
			textLayout = fonts[3].wrapText(infoText, ResourceLoader.getScreenWidth());
			// The extra 5 per line matches the lineGap set while drawing. For example, 20 lines of
			// height 10 give a limit of 300.
			scrollLimit = textLayout[0] * (fonts[3].fontHeight + 5);
			scrollOffset = ResourceLoader.getScreenHeight() - 40;
			scrollSpeed = 3;
			setOverlayState(2, -1, false);
		}
		if (step == 1)
		{
			// scroll credits
			int action;
			if((action = ResourceLoader.readAction()) == 19)
				setScreen(6);
			else
			if(ResourceLoader.isKeyDown(14) || ResourceLoader.isKeyDown(2))
				scrollSpeed++;
			else
			if(ResourceLoader.isKeyDown(8) || ResourceLoader.isKeyDown(1))
				scrollSpeed--;
			// The speed is kept between 1 and twice the font height.
			if(scrollSpeed <= 0)
				scrollSpeed = 1;
			if(scrollSpeed > fonts[3].fontHeight * 2)
				scrollSpeed = fonts[3].fontHeight * 2;
			scrollOffset -= scrollSpeed;
			// Once the whole text has scrolled above the top, it restarts near the bottom of the
			// clip area.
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
			
			// The gap is put back to 0 because this font is also used by other screens.
			fonts[3].lineGap = 0;
			ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
		}
	}

	/**
	 * Draws lines from a layout where ss[0] is the line count, ss[i*2+1] is the end offset of line
	 * i and ss[(i+1)*2] is its width. A count of -1 means every line, and a count running past the
	 * end is clipped to the lines left.
	 */
	private static void drawWrappedText(SoundInfo info, Graphics graphics, String text,
			short[] ss, int x, int y, int start, int count, int flags) {
		short total   = ss[0];
		int   fontHeight = info.fontHeight;
		if (count == -1) count = total;
		if (start + count > total) count = total - start;
		int lineSpacing = info.lineGap + fontHeight;
		// Flag 0x20 anchors the block at its bottom and flag 2 centres it vertically. For example,
		// 3 lines with a spacing of 10 under flag 2 move y up by 10.
		if ((flags & 0x20) != 0) {
			y -= lineSpacing * (count - 1);
		} else if ((flags & 2) != 0) {
			y -= lineSpacing * (count - 1) >> 1;
		}
		info.savedPalette = info.palette;
		int lineIndex = 0;
		for (int index = start; index < total && lineIndex <= count - 1; index++, lineIndex++) {
			// Each line starts where the previous one ended, so a newline left at the start is
			// skipped rather than drawn.
			SoundInfo.rangeStart      = (index > 0) ? (int) ss[(index - 1) * 2 + 1] : 0;
			SoundInfo.rangeEnd          = ss[index * 2 + 1];
			if (SoundInfo.rangeStart < text.length() && text.charAt(SoundInfo.rangeStart) == '\n') SoundInfo.rangeStart++;
			int drawX = x;
			int drawY = y + lineIndex * lineSpacing;
			if ((flags & 0x2B) != 0) {
				// Flag 8 right-aligns each line by its own width, and flag 1 centres it.
				if ((flags & 8) != 0) {
					drawX -= ss[(index + 1) * 2];
				} else if ((flags & 1) != 0) {
					drawX -= ss[(index + 1) * 2] >> 1;
				}
				if ((flags & 0x20) != 0) {
					drawY -= info.fontHeight;
				} else if ((flags & 2) != 0) {
					drawY -= info.fontHeight >> 1;
				}
			}
			// Lines well outside the 160-pixel-high area are skipped but still count towards the
			// line position.
			if (drawY < -40 || drawY > 160) continue;
			info.drawRange(graphics, text, drawX, drawY, 0, false);
		}
		// The shared range and palette are reset so later drawing with this font is not limited to
		// the last line.
		SoundInfo.rangeStart = SoundInfo.rangeEnd = -1;
		info.setPalette(info.savedPalette);
	}

	// 0 = init, 1 = update, 2 = draw for gameplay
	private void runGameplay(int step) throws Exception {
		if (step == 0) {
			// start gameplay
			dirtyFlags = 0;
			setOverlayState(-2, -1, false);
			gameMode = 4;
			finished = false;
			gameOver2 = false;
		}
		if (step == 1) {
			elapsedMillis = System.currentTimeMillis() - levelStartTime;
			if (cooldown > 0) cooldown--;
			// The finished flag makes sure an interruption ends the level only once.
			if (ResourceLoader.readAction() == 19 && cooldown <= 0 || ResourceLoader.interrupted && !finished) {
				finished = true;
				releaseSlot(0);
				releaseSlot(1);
				ResourceLoader.clearKeys();
				ammoTable[3] = 0;
				setScreen(10);
			} else {
				tick();
				// Phase 1 asks for index 6, then waits until lastPendingIndex returns to -1 before
				// unloading the level and asking for index 5. Phase 3 waits for it to return to -1
				// again before going back to 0.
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
			// When isActive is set, one frame is skipped and the flag is cleared.
			if (isActive) {
				isActive = false;
				return;
			}
			drawFrame();
		}
	}

	// 0 = init, 1 = input, 2 = draw, 3 = tick for in-game dialog
	private static void runMenu(int step) throws Exception {
		if (step == 0) {
			setOverlayState(-1, -1, false);
			unequipSlot(0);
			Overlay.open(lookupText(29), 0);
		}
		int key;
		if (step == 1 && Overlay.handleKey(keyToSlot(key = ResourceLoader.readKey()))) {
			setScreen(6);
		}
		if (step == 2) {
			Overlay.paint(ResourceLoader.graphics);
		}
		if (step == 3) {
			setWeaponState(0, 0, true);
		}
	}

	public final void initialize()
	{
		super.initialize();
		Overlay.init(GloftTER4.instance, this, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
	}

	SoundSettings(Object miClass, Object splashScreen)
	{
		super(miClass, splashScreen);
		ResourceLoader.mapKey(false, 50, 8);
		ResourceLoader.mapKey(false, 52, 10);
		ResourceLoader.mapKey(false, 54, 12);
		ResourceLoader.mapKey(false, 56, 14);
		ResourceLoader.mapKey(false, 53, 11);
		loadDefaults();
		currentWeapon = 1;
	}

	final void update()
		throws Exception
	{
		ResourceLoader.frameDelay = 142;
		try
		{
			runGame();
			return;
		}
		catch(RuntimeException runtimeexception)
		{
			runtimeexception.printStackTrace();
		}
		return;
	}

	protected final void shutdown()
	{
		if(!ResourceLoader.stopped && isSaveEnabled())
			try
			{
				SoundPlayer.stopAll();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		// The stopped flag is always set, so a second call does not try to stop sounds again.
		ResourceLoader.stopped = true;
	}
}
