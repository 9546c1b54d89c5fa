import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state and event handlers for the loading, intro, code-entry and result screens. Each
 * handler takes an event number in 0..3.
 */
public final class SoundSettings extends ResourceLoader implements GameListener {

	public static int keyType;
	public static int aimTimer;
	public static int loadStep2;
	public static int loadStep3;
	public static int gameMode;
	public static int currentLevelType;
	public static int subState;
	public static String levelName;
	public static boolean needsRedraw = false;
	public static boolean keyPending = false;
	public static int menuSelectionBackup;
	public static int menuSelection;
	public static int[] ammoTable = new int[8];
	public static int selectedItem;
	public static int lastMenuAction;
	public static int fadeLevel;
	public static int animOffset = 9999;
	public static final int[][] levelTable = { {0, 56, -1}, {1, 29, 56}, {2, 30, 29}, {3, 31, 30}, {4, 32, 31}, {5, 33, 32}, {6, 34, 33}, {7, -1, 34}, {8, -1, 57}};
	public static final int[] chooseOptions;
	static int currentWeapon;
	static int bonusPoints;
	static int[] stageValues;
	public static int flags;
	static int lastScene;
	static int pressedKeyTimer;
	static int feedbackTimer;
	static int pressedKey;
	static int timeLeft;
	static int enteredCount;
	static int[] codeDigits;
	static char[] displayChars;
	static int digitOffset;
	static int[] timeLimits;
	static int codeLength;
	static int[] codeLengths;
	static boolean gameOver2;
	public static boolean optionB;
	public static boolean optionA;
	public static int seqIndexA;
	public static int[] sequenceA;
	public static int seqIndexB;
	public static int[] sequenceB;
	public static int seqIndexD;
	public static int[] sequenceD;
	public static int seqIndexE;
	public static int[] sequenceE;
	public static boolean optionC;
	public static int seqIndexC;
	public static int[] sequenceC;
	public static int[] statValues;
	public static boolean sceneReady;
	static byte[] weights;
	public static long elapsedMillis;
	public static int elapsedSeconds;
	public static int bonus;
	public static int saveScore;
	public static boolean buttonHeld;
	public static boolean confirmPending;
	public static int levelBonus;
	public static boolean finished;
	public static Image[] images;
	public static SoundInfo[] fonts;
	public static SoundInfo largeSprite;
	public static byte[] extraData;
	public static String infoText;
	public static boolean needsReset;
	public static int cooldown;
	public static SoundPlayer menu;
	public static int currentLevel;
	public static int characterType;
	public static boolean bonusFlag;
	public static byte[] saveData;
	public static short[] textLayout;
	static GameObject gameFlow;


	// Walks from (i, j) to (k, l) in steps of at most 8 pixels; ai gets the start point,
	// or the first blocked point when the line is blocked.
	public static boolean traceLine(int i, int j, int k, int l, int i1, int ai[]) {
		if (ai != null) {
			ai[0] = i;
			ai[1] = j;
		}
		int k1 = k - i;
		int l1 = l - j;
		// Plus one, so there is always at least one step and no division by zero. For dx=20, dy=5
		// this gives max(2, 0)+1 = 3 steps.
		int steps = Math.max(Math.abs(k1) / 8, Math.abs(l1) / 8);
		steps++;
		// Positions are fixed point with 12 fraction bits. The start point itself is never tested;
		// the last step lands on or just short of (k, l) because of truncation. Coordinates beyond
		// about ±2^19 overflow the shift.
		int k2 = (k1 << 12) / steps;
		int l2 = (l1 << 12) / steps;
		int i3 = 0;
		int k3 = i << 12;
		int l3 = j << 12;
		do {
			if (i3 >= steps) {
				break;
			}
			i3++;
			k3 += k2;
			l3 += l2;
			if (isBlocked(k3 >> 12, l3 >> 12, i1)) {
				if (ai != null) {
					ai[0] = k3 >> 12;
					ai[1] = l3 >> 12;
				}
				return false;
			}
		} while(true);
		return true;
	}

	private static void resetRound(int arg0, int arg1) {
		lastScene = 0;
		// The index is (arg + characterType - 1) % 3. Java's % keeps the sign of a negative
		// dividend, so arg + characterType must be at least 1. For example, characterType 1 with
		// arg 0 selects entry 0.
		timeLeft = timeLimits[((arg0 + characterType) - 1) % 3];
		codeLength = codeLengths[((arg1 + characterType) - 1) % 3];
		enteredCount = 0;
		codeDigits = new int[codeLength];
		displayChars = new char[codeLength];
		digitOffset = 0;
		pressedKeyTimer = 0;
		feedbackTimer = -1;
		pressedKey = -1;
		for (int i = 0; i < codeLength; i++) {
			codeDigits[i] = ResourceLoader.randomInt(1, 10);
			displayChars[i] = '*';
		}

	}

	private static void paintPlaying(Graphics g) {
		g.setColor(8421376);
		g.setClip(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
		g.fillRect(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
		g.setClip(0, 0, 128, 160);
		fonts[2].setStyle(0);
		if (lastScene == 0) {
			drawMessage(g, 82);
			return;
		}
		// This assumes codeLength is at least 3. The value indexes both the frame 11 + i and
		// Layout.digitGaps.
		int i = codeLength - 3;
		fonts[3].setStyle(0);
		fonts[16].drawFrame(g, 0, ResourceLoader.screenWidth() >> 1, ResourceLoader.screenHeight() >> 1, 0);
		fonts[16].drawFrame(g, 11 + i, ResourceLoader.screenWidth() >> 1, ResourceLoader.screenHeight() >> 1, 0);
		fonts[2].setStyle(0);
		drawHudText(2, 0, lookupText(261), ResourceLoader.screenWidth() >> 1, 5, 17);
		// The highlight counter is decremented here in paint, so a pressed key shows for three
		// paints.
		if (--pressedKeyTimer >= 0) {
			fonts[16].drawFrame(g, 2 + pressedKey, ResourceLoader.screenWidth() >> 1, ResourceLoader.screenHeight() >> 1, 0);
		}
		for (int k = 1; k <= 3; k++) {
			// This draws a 3x3 keypad. Column k and row offset l give the digits k+l = 1..9.
			for (int l = 0; l <= 6; l += 3)
				fonts[3].drawString(g, (new StringBuffer()).append("").append(k + l).toString(), 21 + (k - 1) * 24, 19 + 62 + (l / 3) * 19, 3);

		}

		// This centres the row: n cells plus n-1 gaps. With width 128, n=4, cell 10 and gap 2 the
		// row starts at (128-46)/2 = 41.
		int k2 = (ResourceLoader.screenWidth() - (codeLength * fonts[3].frameWidth(0) + (codeLength - 1) * Layout.digitGaps[i])) / 2;
		for (int i1 = 0; i1 < enteredCount; i1++) {
			fonts[3].drawString(g, (new StringBuffer()).append("").append(displayChars[i1]).toString(), k2, 19 + 21, 6);
			k2 += fonts[3].frameWidth(0) + Layout.digitGaps[i];
		}

		if (enteredCount < codeLength) {
			fonts[3].drawString(g, (new StringBuffer()).append("").append(displayChars[enteredCount]).toString(), k2, 19 + 21, 6);
			k2 += fonts[3].frameWidth(0) + Layout.digitGaps[i];
			for (int j1 = enteredCount + 1; j1 < codeLength; j1++) {
				fonts[3].drawString(g, (new StringBuffer()).append("").append(displayChars[j1]).toString(), k2, 19 + 21, 6);
				k2 += fonts[3].frameWidth(0) + Layout.digitGaps[i];
			}

		}
		if (feedbackTimer >= 0) {
			fonts[16].drawFrame(g, 1, ResourceLoader.screenWidth() >> 1, 19 + 77, 0);
		}
		else
		if (digitOffset == 0) {
			fonts[16].drawFrame(g, 1, ResourceLoader.screenWidth() >> 1, 19 + 102, 0);
		} else {
			int l1 = 0;
			if (digitOffset > 0)
				l1 = 3;
			if (digitOffset < 0)
				l1 = -3;
			// The marker moves 3 pixels per digit of distance, plus 3 more away from the centre,
			// clamped to 71..121. An offset of +2 gives 96+6+3 = 105.
			int i2;
			if ((i2 = 19 + 77 + digitOffset * 3 + l1) > 19 + 102)
				i2 = 19 + 102;
			if (i2 < 19 + 52)
				i2 = 19 + 52;
			fonts[16].drawFrame(g, 1, ResourceLoader.screenWidth() >> 1, i2, 0);
		}
		g.setClip(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
		drawHudText(2, 0, formatTime(timeLeft / 0x3e8), ResourceLoader.screenWidth() >> 1, 150, 3);
	}

	private static int updateInput() {
		int i = 1;
		if (lastScene == 0) {
			if (ResourceLoader.keyPressed(5) || ResourceLoader.keyPressed(11))
				lastScene = 1;
			return lastScene;
		}
		if (lastScene == 2) {
			if (ResourceLoader.keyPressed(5) || ResourceLoader.keyPressed(11))
				i = lastScene;
			return i;
		}
		if (--feedbackTimer >= 0) {
			// Success is reported only once the six-frame feedback after the last correct digit
			// has run out. The time check below runs after it and can still turn the same frame
			// into a timeout (3).
			if (feedbackTimer == 0 && enteredCount >= codeLength)
				i = 2;
		}
		timeLeft -= ResourceLoader.frameMillis;
		if (timeLeft <= 0) {
			i = 3;
		} else {
			int j = -1;
			if (ResourceLoader.keyPressed(7))
				j = 1;
			else
			if (ResourceLoader.keyPressed(8))
				j = 2;
			else
			if (ResourceLoader.keyPressed(9))
				j = 3;
			else
			if (ResourceLoader.keyPressed(10))
				j = 4;
			else
			if (ResourceLoader.keyPressed(11))
				j = 5;
			else
			if (ResourceLoader.keyPressed(12))
				j = 6;
			else
			if (ResourceLoader.keyPressed(13))
				j = 7;
			else
			if (ResourceLoader.keyPressed(14))
				j = 8;
			else
			if (ResourceLoader.keyPressed(15))
				j = 9;
			if (j >= 0) {
				pressedKeyTimer = 3;
				pressedKey = j;
				int k = 0;
				if (enteredCount < codeLength) {
					displayChars[enteredCount] = (char)(48 + pressedKey);
					// Once the code is complete, k stays 0. No key maps to 0, so extra presses
					// change nothing.
					k = codeDigits[enteredCount];
				}
				if (pressedKey == k) {
					enteredCount++;
					feedbackTimer = 6;
					if (enteredCount != codeLength)
						digitOffset = 0;
				} else
				if (enteredCount < codeLength)
					digitOffset = codeDigits[enteredCount] - pressedKey;
				// This turns digits 1..9 into 0..8 for sprite frame 2 + pressedKey in
				// paintPlaying.
				pressedKey--;
			}
		}
		return i;
	}

	private static void handleScreenEvent(int i) throws Exception {
		// Events are 0 setup, 1 update, 2 paint, 3 leave.
		if (i == 0 && !finished) {
			resetRound(0, 0);
			gameOver2 = true;
		}
		block0: {
			if (i == 1)
				if ((ResourceLoader.currentKey() == 19 && cooldown <= 0) || ResourceLoader.exitRequested) {
					finished = true;
					ResourceLoader.resetKeys();
					ammoTable[3] = 0;
					setScene(10);
				} else {
					finished = false;
					int j;
					// Result 2 is success and 3 or 4 is failure. Any other value keeps the round
					// running.
					switch (j = updateInput()) {
					case 2:
						updateSprite(gameFlow.slots[6], 10, 0, 0);
						gameFlow.slots[6] = -1;
						break;

					case 3:
					case 4:
						break;

					default:
						break block0;
					}
					if (j == 2)
						setWeaponState(1, 4, false);
					else
						setWeaponState(1, 5, false);
					setScene(17);
				}
		}
		if (i == 2)
			paintPlaying(ResourceLoader.graphics);
		if (i == 3) {
			flags |= 0x2;
			if (!finished) {
				gameOver2 = false;
				gameFlow = null;
			}
		}
	}

	private static void drawMessage(Graphics g, int textId) {
		fonts[16].drawFrame(g, 14, ResourceLoader.screenWidth() >> 1, ResourceLoader.screenHeight() >> 1, 0);
		fonts[2].setStyle(0);
		short[] aword0 = fonts[2].wrapText(lookupText(textId), Layout.textWidth);
		fonts[2].drawWrapped(g, lookupText(textId), aword0, Layout.textX, ResourceLoader.screenHeight() >> 1, 0, 0x270f, 3);
		// Bit 9 of the clock toggles every 512 ms, making the prompt blink.
		if ((System.currentTimeMillis() & 0x200L) != 0L)
			drawHudText(3, 1, lookupText(31), ResourceLoader.screenWidth() >> 1, 150, 3);
	}

	private static int keyToSlot(int arg0) {
		int i = 0;
		// Key codes that share a case map to the same slot. Any other code gives 0.
		switch (arg0) {
		case 1:
		case 8:
			i = 21;
			break;

		case 2:
		case 14:
			i = 32;
			break;

		case 3:
		case 10:
			i = 23;
			break;

		case 4:
		case 12:
			i = 24;
			break;

		case 5:
		case 11:
		case 18:
			i = 25;
			break;

		case 19:
			i = 26;
			break;

		default:
			break;
		}
		return i;
	}


	private static boolean matchSequences() {
		int i = ResourceLoader.pollKey();
		// One polled key feeds all three sequences. A completed sequence returns at once, so the
		// later ones do not see that key. A key of -1 (none) keeps progress. A wrong key restarts
		// at 0 without counting itself as a first element.
		if (i == sequenceA[seqIndexA]) {
			seqIndexA++;
			if (seqIndexA == sequenceA.length) {
				seqIndexA = 0;
				optionA = !optionA;
				return true;
			}
		} else if (i != -1)
			seqIndexA = 0;
		if (i == sequenceB[seqIndexB]) {
			seqIndexB++;
			if (seqIndexB == sequenceB.length) {
				seqIndexB = 0;
				optionB = !optionB;
				return true;
			}
		} else if (i != -1)
			seqIndexB = 0;
		if (i == sequenceC[seqIndexC]) {
			seqIndexC++;
			if (seqIndexC == sequenceC.length) {
				seqIndexC = 0;
				optionC = !optionC;
				return true;
			}
		} else if (i != -1)
			seqIndexC = 0;
		return false;
	}

	private static boolean matchUnlockSequence() {
		int i = ResourceLoader.pollKey();
		if (i == sequenceD[seqIndexD]) {
			seqIndexD++;
			if (seqIndexD == sequenceD.length) {
				seqIndexD = 0;
				bonusFlag = false;
				// Only a characterType of 0 is raised, to 1.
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
				ammoTable[0] = 0;
				initMenuItems();
				showText(lookupText(94));
				return true;
			}
		} else if (i != -1)
			seqIndexD = 0;
		if (i == sequenceE[seqIndexE]) {
			seqIndexE++;
			if (seqIndexE == sequenceE.length) {
				seqIndexE = 0;
				bonusFlag = false;
				if (characterType == 0)
					characterType++;
				int j = -1;
				// This unlocks only the first unset entry in this fixed order. j picks text 208 +
				// j, so the order of checks differs from the order of j.
				if (saveData[56] == 0) {
					saveData[56] = 1;
					j = 0;
				} else
				if (saveData[29] == 0) {
					saveData[29] = 1;
					j = 1;
				} else
				if (saveData[30] == 0) {
					saveData[30] = 1;
					j = 2;
				} else
				if (saveData[31] == 0) {
					saveData[31] = 1;
					j = 3;
				} else
				if (saveData[67] == 0) {
					saveData[67] = 1;
					j = 10;
				} else
				if (saveData[32] == 0) {
					saveData[32] = 1;
					j = 4;
				} else
				if (saveData[33] == 0) {
					saveData[33] = 1;
					j = 5;
				} else
				if (saveData[34] == 0) {
					saveData[34] = 1;
					j = 6;
				} else
				if (saveData[68] == 0) {
					saveData[68] = 1;
					j = 11;
				} else
				if (saveData[35] == 0) {
					saveData[35] = 1;
					j = 7;
				} else
				if (saveData[36] == 0) {
					saveData[36] = 1;
					j = 8;
				} else
				if (saveData[57] == 0) {
					saveData[57] = 1;
					j = 9;
				}
				// When every entry is already set, nothing is saved and false is returned, though
				// the sequence was consumed.
				if (j >= 0) {
					saveGameState();
					ammoTable[0] = 0;
					initMenuItems();
					infoText = lookupText(96);
					infoText = formatTemplate(infoText, lookupText(208 + j));
					showText(infoText);
					return true;
				}
			}
		} else if (i != -1)
			seqIndexE = 0;
		return false;
	}

	private static void handleResultEvent(int i) throws Exception {
		if (i == 0) {
			setOverlayState(-1, 4, true);
			setWeaponState(0, 3, false);
			GameObject.states[2] = ItemStats.table[currentLevel][0];
			needsReset = true;
			// This must run before computeBonus, which reads elapsedSeconds.
			elapsedSeconds = (int)(elapsedMillis / 0x3e8L);
			computeBonus();
			confirmPending = false;
			if (needsReset) {
				saveGameState();
				needsReset = false;
			}
		}
		if (i == 1) {
			if (cooldown > 0)
				cooldown--;
			// A confirm press is ignored while cooldown runs. With buttonHeld, the first press
			// only shows the prompt and arms a 10-frame cooldown, and the second press leaves.
			if (ResourceLoader.keyDown(11) || ResourceLoader.keyDown(5) || ResourceLoader.keyDown(18))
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
						setScene(4);
					} else {
						setScene(4);
					}
		}
		if (i == 2) {
			clearScreen();
			if (buttonHeld && confirmPending) {
				String s = lookupText(260);
				textLayout = fonts[2].wrapText(s, 108);
				fonts[2].setStyle(0);
				fonts[2].drawWrapped(ResourceLoader.graphics, s, textLayout, 64, 80, 0, 0x270f, 3);
			} else {
				fonts[9].drawFrame(ResourceLoader.graphics, 108, ResourceLoader.screenWidth() >> 1, 97, 0);

				drawHudText(3, 1, lookupText(191), (ResourceLoader.screenWidth() >> 1) + 0, 12, 17);
				drawHudText(2, 0, lookupText(244), 15, 27, 20);
				drawHudText(2, 0, formatTime(elapsedSeconds), 113, 27, 24);
				drawHudText(2, 0, lookupText(245), 15, 39, 20);
				drawHudText(2, 0, lookupText(246), 25, 51, 20);
				drawHudText(2, 0, (new StringBuffer()).append("").append(statValues[0]).toString(), 113, 51, 24);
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
				drawHudText(3, 0, lookupText(31), ResourceLoader.screenWidth() >> 1, (ResourceLoader.screenHeight() >> 1) + (ResourceLoader.screenHeight() >> 2) + 20, 17);
			needsRedraw = false;
		}
		if (i == 3)
			sceneReady = false;
	}

	private static String formatTime(long time) {
		// 0x176f is 5999 seconds; from there on the fixed "99:99" is shown. Below it, 125 gives
		// "02:05" and 754 gives "12:34".
		if (time >= 0x176fL)
			return "99:99";
		String s = "";
		if (time < 600L)
			s = (new StringBuffer()).append(s).append("0").toString();
		s = (new StringBuffer()).append(s).append(time / 60L).toString();
		String s1 = "";
		if ((time %= 60L) < 10L)
			s1 = (new StringBuffer()).append(s1).append("0").toString();
		s1 = (new StringBuffer()).append(s1).append(time).toString();
		return (new StringBuffer()).append(s).append(":").append(s1).toString();
	}

	private static void computeBonus() {
		// Two points per second under 400, floored at 0, plus the weighted stats. For example, 250
		// s gives 300, and stats {2, 1} with weights {10, 20} add 40. The total is also added to
		// saveScore.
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

	private static void handleLoadingEvent(int i) throws Exception {
		if (i == 0) {
			initSaveData();
			// The save data must be read before the intro, which picks the language file from
			// saveData[0].
			loadSaveData();
			ResourceLoader.openPack("/1", 0, 1);
			ResourceLoader.setEncoding("UTF-8");
			images = new Image[2];
			// 18 slots cover indexes 0..17 used by the other screens.
			fonts = new SoundInfo[18];
			setSaveEnabled(false);
			finished = false;
		}
		if (i == 1)
			setScene(2);
	}

	private void handleIntroEvent(int i) throws Exception {
		if (i == 0) {
			ResourceLoader.openArchive("/4");
			fonts[0] = loadSpriteSet(0, 1, true, true);
			fonts[1] = loadSpriteSet(2, 1, true, true);
			fonts[17] = loadSpriteSet(16, 1, true, true);
			ResourceLoader.closeArchive();
			menu = new SoundPlayer(fonts[0], 0, 0);
			menu.setAnimation(0, -1);
			menu.setPosition(ResourceLoader.screenWidth() >> 1, (ResourceLoader.screenHeight() - fonts[0].frameHeight(0)) >> 1);
			fadeLevel = 0;
		}
		if (i == 1) {
			// aimTimer is in milliseconds. After 13.6 s the intro hands over to scene 4.
			if (aimTimer > 13600) {
				currentLevelType = 3;
				subState = 4;
				gameMode = 0;
				setScene(4);
			} else
			if (aimTimer > 5 * ResourceLoader.frameMillis && aimTimer < 5200) {
				if (fonts[2] == null) {
					try {
						String s;
						ResourceLoader.loadTexts(s = (new StringBuffer()).append("/").append(ResourceLoader.languageFile(saveData[0])).toString(), 1, 0);
					}
					catch(Exception exception) { }
					ResourceLoader.openArchive("/2");
					fonts[2] = loadSpriteSet(2, 3, true, true);
					largeSprite = loadSpriteSet(3, 3, true, true);
					short[] aword0 = (short[])ResourceLoader.getResource(0);
					fonts[2].setCharMap(aword0);
					largeSprite.setCharMap(aword0);
					ResourceLoader.closeArchive();
				}
			} else
			if (aimTimer > 8400) {
				levelBonus = (aimTimer - 8400) / 5200;
				levelBonus *= 10;
			}
		}
		if (i == 2)
			if (aimTimer < 400 * 8) {
				ResourceLoader.graphics.setClip(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
				ResourceLoader.setColor(-1);
				ResourceLoader.fillRect(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
				menu.update(ResourceLoader.frameMillis);
				menu.paint();
			} else
			if (aimTimer < 8400) {
				ResourceLoader.graphics.setClip(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
				ResourceLoader.setColor(-1);
				ResourceLoader.fillRect(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
				fonts[1].drawFrame(ResourceLoader.graphics, 0, ResourceLoader.screenWidth() >> 1, ResourceLoader.screenHeight() >> 1, 0);
			} else {
				ResourceLoader.graphics.setClip(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
				ResourceLoader.setColor(-1);
				ResourceLoader.fillRect(0, 0, ResourceLoader.screenWidth(), ResourceLoader.screenHeight());
				infoText = lookupText(262);
				textLayout = fonts[2].wrapText(infoText, ResourceLoader.screenWidth() - 30);
				fonts[17].drawFrame(ResourceLoader.graphics, 0, ResourceLoader.screenWidth() >> 1, 45, 0);
				largeSprite.setStyle(1);
				largeSprite.drawWrapped(ResourceLoader.graphics, infoText, textLayout, ResourceLoader.screenWidth() >> 1, 120, 0, 0x270f, 3);
			}
		if (i == 3) {
			// This frees only intro sprites; fonts[2] stays loaded for later screens.
			menu = null;
			fonts[0] = null;
			fonts[1] = null;
			fonts[17] = null;
			largeSprite = null;
		}
	}

}
