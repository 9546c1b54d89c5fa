import javax.microedition.lcdui.Graphics;

public final class SoundSettings extends ResourceLoader implements GameListener
{
    public static final int[] buttonLayout;
    public static final int[] defaultSaveBytes;
    public static int flags;
    static int dirtyFlags;
    public static int lastMessageTime;
    public static int musicVolume;
    static int lastScene;
    public static int saveScore;
    static int frameCount;
    static int reloadTimer;
    public static boolean finished;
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
    static short[] playedTrackKeys;
    static int cursorPos;
    public static int currentLevelType;
    public static boolean cinematicActive;
    public static boolean redrawAll;
    public static SoundInfo[] fonts;
    public static String infoText;
    public static boolean hudDirty;
    public static int currentWeapon;
    public static int baseTime;
    public static int elapsedTime;
    public static int hudX;
    public static int hudY;
    public static int hudTimer;
    public static int cinematicStage;
    public static boolean paused;
    public static int aimTimer;
    public static int currentLevel;
    public static GameObject currentGame;
    public static int gameMode;
    public static int characterType;
    public static boolean bonusFlag;
    public static byte[] saveData;
    public static int loadStep;
    public static String currentText;
    public static short[] textGlyphs;
    public static int progressStep;
    public static int lastWeaponIndex = -1;
    public static int lastAmmoIndex = -1;
    public static int lastX;
    public static int checksum;
    public static int[] ammoTable = new int[8];
    static boolean hudVisible;
    static int[] hudIds;
    static boolean menuNeedsRedraw;
    static boolean cinematicPlaying;
    public static int animOffset = 0x270f;
    public static int lastPendingIndex;

    private static void loadSaveData()
        throws Exception
    {
        // The record is 69 bytes; multi-byte fields are big-endian ints at offsets 24, 41, 45 and
        // 60, byte 0 is checked against defaultSaveBytes and byte 1 is the flag read by
        // isSaveEnabled.
        saveData = ResourceLoader.loadRecord("FarCry2_v013");
        if(saveData == null)
        {
            initSaveData();
            // bonusFlag marks freshly built defaults, so the branch below does not read fields
            // from them.
            bonusFlag = true;
            saveGameState();
        } else
        if(!bonusFlag)
        {
            baseTime = elapsedTime = (saveData[24] & 0xff) << 24 | (saveData[25] & 0xff) << 16 | (saveData[26] & 0xff) << 8 | saveData[27] & 0xff;
            int i;
            unpackAmmoState(i = (saveData[41] & 0xff) << 24 | (saveData[42] & 0xff) << 16 | (saveData[43] & 0xff) << 8 | saveData[44] & 0xff);
            saveScore = (saveData[45] & 0xff) << 24 | (saveData[46] & 0xff) << 16 | (saveData[47] & 0xff) << 8 | saveData[48] & 0xff;
            characterType = saveData[8];
            checksum = (saveData[60] & 0xff) << 24 | (saveData[61] & 0xff) << 16 | (saveData[62] & 0xff) << 8 | saveData[63] & 0xff;
        }
        int j = 0;
        for(int k = 0; k < defaultSaveBytes.length; k++)
            if(defaultSaveBytes[k] != saveData[0])
                continue;
            else
            {
                j = 1;
                break;
            }

        // fall back to the first known value when the stored one is not recognised
        if(j == 0)
            saveData[0] = (byte)defaultSaveBytes[0];
    }

    private static void writeSaveByte(int i, int j)
    {
        byte abyte0[];
        // Rewrites a single byte of the stored record; any record that is missing or not exactly
        // 69 bytes is rebuilt through resetSaveFile.
        if((abyte0 = ResourceLoader.loadRecord("FarCry2_v013")) != null && abyte0.length == 69)
        {
            abyte0[i] = (byte)j;
            ResourceLoader.saveRecord("FarCry2_v013", abyte0);
        } else
        {
            resetSaveFile();
        }
    }

    private static void refreshPlayerState()
        throws Exception
    {
        if(currentGame == null)
            return;
        int i;
        // Bytes 41..44 hold the packed ammo value written from packAmmoState.
        unpackAmmoState(i = (saveData[41] & 0xff) << 24 | (saveData[42] & 0xff) << 16 | (saveData[43] & 0xff) << 8 | saveData[44] & 0xff);
        currentGame.weapon[2] = GameObject.ammo[currentGame.weapon[0]];
        if(currentGame.weapon[2] <= 0)
            currentGame.onAmmoEmpty();
        currentGame.grenade[1] = GameObject.ammo[2];
        if(currentGame.grenade[1] > 0)
        {
            currentGame.grenade[4] = 0;
            currentGame.grenade[3] = 0;
        }
    }

    private static void resetSaveFile()
    {
        try
        {
            // keep the first seven bytes while the rest of the record is rebuilt
            byte abyte0[] = new byte[7];
            for(int i = 0; i < 7; i++)
                abyte0[i] = saveData[i];

            initSaveData();
            for(int j = 0; j < 7; j++)
                saveData[j] = abyte0[j];

            bonusFlag = true;
            // bonusFlag is true only across this save, so the following loadSaveData reads the
            // fields back from the rebuilt data.
            saveGameState();
            bonusFlag = false;
            loadSaveData();
            if(GameObject.ammo != null)
                GameObject.ammo[8] = 0;
        }
        catch(Exception exception) { }
    }

    private static int packAmmoState()
    {
        if(GameObject.ammo == null || currentGame == null || currentGame.weapon == null)
            return -1;
        // Copies the equipped weapon's live count back into the table first, so the packed value
        // includes it.
        GameObject.ammo[currentGame.weapon[0]] = currentGame.weapon[2];
        int i;
        int j;
        int k;
        int l;
        int i1;
        // Packed layout is ammo[5] << 21 | ammo[2] << 8 | ammo[8] << 4, low four bits zero. For
        // ammo[5]=30, ammo[2]=3, ammo[8]=5 this gives 62914560 + 768 + 80 = 62915408. ammo[2] and
        // ammo[8] must stay within 0..15 or they spill into the neighbouring field.
        return i1 = (l = (k = (j = (i = GameObject.ammo[5]) << 9) << 4 | GameObject.ammo[2]) << 4 | GameObject.ammo[8]) << 4;
    }

    /**
     * Inverse of packAmmoState; -1 is its "no state" result and leaves the table untouched.
     */
    private static void unpackAmmoState(int i)
    {
        if(currentGame == null || i == -1)
        {
            return;
        } else
        {
            new StringBuffer().append("Ammo = ").append(i);
            int j = i >> 4;
            GameObject.ammo[8] = 0xf & j;
            new StringBuffer().append("SNIPER = ").append(GameObject.ammo[8]);
            int k = j >> 4;
            GameObject.ammo[2] = 0xf & k;
            new StringBuffer().append("GRENADE= ").append(GameObject.ammo[2]);
            int l;
            int i1 = (l = k >> 4) >> 9;
            GameObject.ammo[5] = i1;
            new StringBuffer().append("AK47 = ").append(GameObject.ammo[5]);
            return;
        }
    }

    private static void drawHudText(int i, int j, String s, int k, int l, int i1)
    {
        if(hudVisible)
        {
            // When hudVisible is set, the system font is used and j indexes the hudIds color
            // table; otherwise j is a palette of the bitmap font i.
            ResourceLoader.setColor(hudIds[j]);
            ResourceLoader.drawString(s, k, l, i1);
        } else
        {
            fonts[i].setPalette(j);
            fonts[i].drawString(ResourceLoader.graphics, s, k, l, i1);
        }
    }

    private static void drawHudImage(int i, int j, int k, int l, int i1)
    {
        fonts[i].setPalette(j);
        fonts[i].drawText(ResourceLoader.graphics, currentText, textGlyphs, k, l, loadStep, progressStep, i1);
    }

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
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred across the
            // 14-pixel banner.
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
        int ai[] = new int[625];
        int ai1[] = new int[6400];
        int ai2[] = new int[625];
        int l = 0;
        for(int i1 = 0; i1 < 25; i1++)
        {
            for(int j1 = 0; j1 < 25; j1++)
            {
                // Fill colors carry alpha in the top byte.
                ai2[l] = 285212672;
                ai[l++] = 0x99000000;
            }

        }

        int k1 = 0;
        for(int l1 = 0; l1 < 80; l1++)
        {
            int j = l1 - 40;
            for(int k = 0; k < 80; k++)
            {
                int i = k - 40;
                // Inside a circle of radius 40 (40² = 1600) centred in an 80x80 grid, with row 40
                // and column 40 excluded, giving a cross-shaped gap.
                if(j * j + i * i < 1600 && (l1 <= 39 || l1 >= 41) && (k <= 39 || k >= 41))
                    ai1[k1] = 0xffffff;
                else
                    ai1[k1] = 0x99000000;
                k1++;
            }

        }

    }

    private static void paintHud(int i, int j)
    {
        // HUD drawing is clipped to the top 131 pixels, and the clip is restored to full screen
        // below.
        ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), 131);
        if(hudDirty)
        {
            hudDirty = false;
            ResourceLoader.setColor(0xffffff);
            ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), 131);
        }
        if(GameObject.ready)
            fonts[9].drawFrame(ResourceLoader.graphics, 97, i, j, 0);
        else
        if((System.currentTimeMillis() & 512L) != 0L)
            fonts[9].drawFrame(ResourceLoader.graphics, 98, i, j, 0);
        ResourceLoader.graphics.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
        if(!GameObject.hintHidden)
        {
            // Hint x offset depends on the first save byte: 5 when it is 10, otherwise 16.
            int k = saveData[0] != 10 ? 16 : 5;
            fonts[3].drawLabel(ResourceLoader.graphics, lookupText(240), 28 + k, 142, 3);
        }
    }

    public static void setHudPosition(int i, int j)
    {
        hudX = j;
        hudY = i;
        hudTimer = ResourceLoader.random(0, 4);
    }

    private static void updateSegmentClips()
    {
        GameObject gameobject = GameObject.first;
        // Screen bounds are world bounds minus the camera position; all four edges are shifted.
        int l = Camera.getX(1);
        int k = Camera.getY(1);
        // convert world bounds of every object to screen coordinates
        for(; gameobject != null; gameobject = gameobject.next)
        {
            gameobject.screenBounds[0] = gameobject.bounds[0] - l;
            gameobject.screenBounds[1] = gameobject.bounds[1] - k;
            gameobject.screenBounds[2] = gameobject.bounds[2] - l;
            gameobject.screenBounds[3] = gameobject.bounds[3] - k;
        }

    }

    private static void setSaveEnabled(boolean flag)
    {
        saveData[1] = (byte)(flag ? 1 : 0);
    }

    static boolean isSaveEnabled()
    {
        if(saveData[1] == 1)
            return true;
        return false;
    }

    static void setWeaponState(int i, int j, boolean flag)
    {
        applyWeaponState(i, j, flag, 3);
    }

    static void applyWeaponState(int i, int j, boolean flag, int k)
    {
        // Track 0 is never recorded as resumable.
        if(j == 0)
            flag = false;
        try
        {
            // While either channel is playing only track 2 may interrupt. Failures of the status
            // check are ignored and play goes ahead.
            if(SoundPlayer.isPlaying(1) || SoundPlayer.isPlaying(0))
                if(j != 2)
                    return;
        }
        catch(Exception exception) { }
        try
        {
            if(isSaveEnabled())
            {
                SoundPlayer.playSound(i, j);
                if(i == 0)
                    frameCount = flag ? j : -1;
            }
            return;
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        return;
    }

    private static void unequipSlot(int i)
        throws Exception
    {
        if(isSaveEnabled())
        {
            SoundPlayer.stopSound(i);
            if(i == 0)
                frameCount = -1;
        }
    }

    private static void releaseSlot(int i)
        throws Exception
    {
        if(isSaveEnabled())
            SoundPlayer.stopSound(i);
    }

    private static void resetWeaponStance()
    {
        setWeaponState(1, 6, false);
    }

    /**
     * After an interruption, waits 1250 ms and replays frameCount. It then opens a 5000 ms window,
     * counted upward from -5000, in which a replay is retried each frame until channel 0 reports
     * playing.
     */
    private static void updateReloadTimer()
    {
        // Negative frameCount means nothing to resume, and a finished game never resumes.
        if(ResourceLoader.interrupted && frameCount >= 0 && !finished)
            reloadTimer = 1250;
        if(reloadTimer > 0)
        {
            reloadTimer -= ResourceLoader.frameTime;
            if(reloadTimer <= 0)
            {
                reloadTimer = -5000;
                setWeaponState(0, frameCount, true);
            }
            return;
        }
        if(reloadTimer < 0)
        {
            reloadTimer += ResourceLoader.frameTime;
            if(reloadTimer >= 0)
            {
                reloadTimer = 0;
                return;
            }
            try
            {
                if(SoundPlayer.isPlaying(0))
                    reloadTimer = 0;
                else
                    setWeaponState(0, frameCount, true);
            }
            catch(Exception exception) { }
        }
    }

    private static void toggleSaveState()
        throws Exception
    {
        setSaveEnabled(!isSaveEnabled());
        if(isSaveEnabled())
        {
            // Stores the new flag in the record at once, independently of saveGameState.
            writeSaveByte(1, 1);
            if(8 == currentWeapon)
                setWeaponState(0, 0, true);
            else
                resetWeaponStance();
        } else
        {
            writeSaveByte(1, 0);
            if(SoundPlayer.isPlaying(1) || SoundPlayer.isPlaying(0))
            {
                SoundPlayer.stopSound(0);
                SoundPlayer.stopSound(1);
            }
            // Prevents updateReloadTimer from restarting music while sound is off.
            frameCount = -1;
        }
        menuNeedsRedraw = true;
    }

    /**
     * Track table layout: byte 0 holds the track count, then per track a little-endian 16-bit id
     * and a one-byte segment count, then every segment's script in track order. Segments are
     * numbered globally, so track t's segments start at the sum of the counts of tracks 0..t-1.
     */
    private static void parseTrackTable(byte abyte0[])
    {
        int j = 0;
        animStep = 0;
        short word0 = 1;
        frameTick = abyte0[0] & 0xff;
        trackIds = new short[frameTick];
        trackSegmentCounts = new byte[frameTick];
        for(int i1 = 0; i1 < frameTick; i1++)
        {
            trackIds[i1] = (short)((abyte0[word0 + 1] & 0xff) << 8 | abyte0[word0] & 0xff);
            short word1 = (short)(word0 + 2);
            byte abyte1[] = trackSegmentCounts;
            word0 = (short)(word1 + 1);
            abyte1[i1] = abyte0[word1];
            animStep += trackSegmentCounts[i1];
        }

        segmentOffsets = new short[animStep + 1];
        segmentActive = new boolean[animStep];
        frameCounters = new int[animStep];
        actorTypes = new byte[animStep];
        actorFlags = new byte[animStep];
        lastPc = new int[animStep];
        pc = new int[animStep];
        scriptEnds = new int[animStep];
        offsetX = new int[animStep];
        offsetY = new int[animStep];
        actors = new GameObject[animStep];
        entitySpritesAlt = new GameObject[animStep];
        code = abyte0;
        int l = 0;
        for(int j1 = 0; j1 < frameTick; j1++)
        {
            for(int i = 0; i < trackSegmentCounts[j1]; i++)
            {
                segmentOffsets[l] = word0;
                byte byte0 = abyte0[word0];
                actorTypes[l] = byte0;
                actorFlags[l] = abyte0[word0 + 1];
                short word2 = (short)(word0 + 2);
                // Segment header is type byte, flag byte, a 16-bit object id only for types 2 and
                // 3, then a little-endian 16-bit command count. initSegment walks the same layout,
                // so both must change together.
                if(byte0 == 2 || byte0 == 3)
                    word2 += 2;
                short word3 = (short)((abyte0[word2 + 1] & 0xff) << 8 | abyte0[word2] & 0xff);
                word0 = (short)(word2 + 2);
                for(int j3 = 0; j3 < word3; j3++)
                {
                    // Each command has two leading bytes that are skipped here, then a byte giving
                    // how many opcodes follow.
                    short word4 = (short)(word0 + 2);
                    word0 = (short)(word4 + 1);
                    byte byte1 = abyte0[word4];
                    int l3 = 0;
                    // skip the operand bytes of each command
                    while(l3 < byte1) 
                    {
                        short word5 = word0++;
                        byte byte2;
                        // Advances past each opcode's operand bytes; opcodes not listed take no
                        // operands. A wrong size here shifts every later segment offset.
                        switch(byte2 = abyte0[word5])
                        {
                        case 11: // '\013'
                            word0 += 4;
                            break;

                        case 12: // '\f'
                            word0 += 4;
                            break;

                        case 13: // '\r'
                            word0 += 5;
                            break;

                        case 21: // '\025'
                            word0 += 4;
                            break;

                        case 22: // '\026'
                            word0++;
                            break;

                        case 23: // '\027'
                            word0 += 4;
                            break;

                        case 24: // '\030'
                            word0 += 4;
                            break;

                        case 31: // '\037'
                            word0 += 4;
                            break;

                        case 32: // ' '
                        case 37: // '%'
                        case 54: // '6'
                        case 62: // '>'
                        case 65: // 'A'
                        case 69: // 'E'
                        case 70: // 'F'
                        case 85: // 'U'
                            word0 += 2;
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
                            word0 += 4;
                            break;

                        case 42: // '*'
                            word0++;
                            break;

                        case 39: // '\''
                        case 61: // '='
                        case 66: // 'B'
                        case 71: // 'G'
                        case 78: // 'N'
                        case 82: // 'R'
                        case 83: // 'S'
                        case 84: // 'T'
                            word0 += 6;
                            break;

                        case 55: // '7'
                            word0 += 10;
                            break;

                        case 36: // '$'
                        case 57: // '9'
                        case 59: // ';'
                        case 63: // '?'
                            word0 += 8;
                            break;

                        case 35: // '#'
                        case 60: // '<'
                            word0 += 6;
                            break;

                        case 53: // '5'
                            word0 += 2;
                            break;

                        default:
                            break;
                        }
                        l3++;
                    }
                }
                l++;
            }
        }

        // Sentinel entry, so segment i always spans segmentOffsets[i] up to segmentOffsets[i + 1],
        // including the last one.
        segmentOffsets[animStep] = word0;
    }

    private static void initSegment(int i, boolean flag)
    {
        // Releases any earlier binding first, so a previously held actor gets action 23 before
        // being replaced.
        releaseSegment(i);
        segmentActive[i] = true;
        frameCounters[i] = -1;
        lastPc[i] = -1;
        scriptEnds[i] = segmentOffsets[i + 1];
        offsetX[i] = 0;
        offsetY[i] = 0;
        // Skips the type and flag bytes of the segment header.
        int k = segmentOffsets[i] + 2;
        switch(actorTypes[i])
        {
        case 3: // '\003'
            short word0 = (short)((code[k + 1] & 0xff) << 8 | code[k] & 0xff);
            k += 2;
            GameObject.spawn(new int[] {
                2, i, 0, 0, 0, word0
            });
            break;

        case 2: // '\002'
            short word1 = (short)((code[k + 1] & 0xff) << 8 | code[k] & 0xff);
            k += 2;
            GameObject gameobject;
            if((gameobject = GameObject.findById(word1)) != null)
            {
                actors[i] = gameobject;
                if(gameobject.type == 0 || gameobject.type == 3 || gameobject.type == 1 || gameobject.type == 2 || gameobject.type == 6 || gameobject.type == 14 || gameobject.type == 11 || gameobject.type == 5)
                    gameobject.setAction(22, -1);
            }
            break;
        }
        // Skips the command count, so pc starts at the first command.
        k += 2;
        pc[i] = k;
        if(flag)
            actorFlags[i] |= 2;
        else
            actorFlags[i] &= -3;
    }

    private static void releaseSegment(int i)
    {
        segmentActive[i] = false;
        GameObject gameobject;
        if((gameobject = actors[i]) != null)
            gameobject.setAction(23, -1);
        actors[i] = null;
        entitySpritesAlt[i] = null;
    }

    private static void clearSegmentFlag(int i)
    {
        actorFlags[i] &= -3;
    }

    private static void stopAllSegments()
    {
        // Ends a running cinematic first so its phase change happens before the segments are
        // released.
        if(cinematicStage == 2)
            stopCinematic();
        for(int i = 0; i < animStep; i++)
            releaseSegment(i);

    }

    private static boolean stopTrackById(int i, int j)
    {
        for(int k = 0; k < frameTick; k++)
            if(trackIds[k] == i)
            {
                applyTrackAction(k, j);
                new StringBuffer().append("Stop Cinematic Track ").append(k);
                cinematicPlaying = false;
                return true;
            }

        return false;
    }

    private static boolean endCinematicById(int i)
    {
        for(int j = 0; j < frameTick; j++)
            if(trackIds[j] == i)
            {
                new StringBuffer().append("Stop Cinematic End = ").append(j);
                endTrack(j);
                return true;
            }

        return false;
    }

    private static void applyTrackAction(int i, int j)
    {
        // Key is level in the high byte plus track index + 1; the + 1 keeps it non-zero because 0
        // marks a free slot. Level 2, track 3 gives 516.
        int k = (currentLevel << 8) + i + 1;
        for(int l = 0; l < 128 && playedTrackKeys[l] != 0 && !specialFlag; l++)
            if(k == playedTrackKeys[l])
                specialFlag = true;

        if(!specialFlag)
        {
            int i1;
            // Stores in the first free slot among 128; when all are taken the key is not recorded.
            for(i1 = 0; i1 < 128 && playedTrackKeys[i1] != 0; i1++);
            if(i1 < 128)
                playedTrackKeys[i1] = (short)k;
        }
        int j1 = 0;
        for(int k1 = 0; k1 < i; k1++)
            j1 += trackSegmentCounts[k1];

        activeSegmentStart = j1;
        activeSegmentCount = trackSegmentCounts[i];
        // Action 0 releases the track's segments, 1 pauses them and 2 resumes them without
        // resetting their scripts.
        for(int l1 = 0; l1 < activeSegmentCount; l1++)
            switch(j)
            {
            case 0: // '\0'
                releaseSegment(activeSegmentStart + l1);
                break;

            case 1: // '\001'
                segmentActive[activeSegmentStart + l1] = false;
                break;

            case 2: // '\002'
                segmentActive[activeSegmentStart + l1] = true;
                break;
            }

    }

    private static void endTrack(int i)
    {
        int j = 0;
        for(int k = 0; k < i; k++)
            j += trackSegmentCounts[k];

        for(int l = 0; l < trackSegmentCounts[i]; l++)
            clearSegmentFlag(j + l);

    }

    private static boolean startCinematicById(int i)
    {
        for(int j = 0; j < frameTick; j++)
            if(trackIds[j] == i)
            {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(i);
                startTrack(j);
                return true;
            }

        new StringBuffer().append("Fail to Start Cinematic  : ").append(i);
        return false;
    }

    private static void startTrack(int i)
    {
        setPhase(2);
        specialFlag = true;
        // Same key scheme as applyTrackAction: (level << 8) + track + 1.
        int j = (currentLevel << 8) + i + 1;
        for(int k = 0; k < 128 && playedTrackKeys[k] != 0 && !specialFlag; k++)
            if(j == playedTrackKeys[k])
                specialFlag = true;

        if(!specialFlag)
        {
            int l;
            for(l = 0; l < 128 && playedTrackKeys[l] != 0; l++);
            if(l < 128)
                playedTrackKeys[l] = (short)j;
        }
        currentObject = null;
        activeTarget = null;
        if(currentGame != null)
            currentGame.stopAction();
        cinematicPlaying = true;
        GameObject.movePending = false;
        GameObject.firePending = false;
        int i1 = 0;
        for(int j1 = 0; j1 < i; j1++)
            i1 += trackSegmentCounts[j1];

        activeSegmentStart = i1;
        activeSegmentCount = trackSegmentCounts[i];
        // false starts every segment with its enable bit cleared.
        for(int k1 = 0; k1 < activeSegmentCount; k1++)
            initSegment(activeSegmentStart + k1, false);

    }

    private static void setTrackEnabledById(int i, boolean flag)
    {
        for(int j = 0; j < frameTick; j++)
            if(trackIds[j] == i)
            {
                setTrackEnabled(j, flag);
                return;
            }

    }

    private static void setTrackEnabled(int i, boolean flag)
    {
        int j = 0;
        for(int k = 0; k < i; k++)
            j += trackSegmentCounts[k];

        for(int l = 0; l < trackSegmentCounts[i]; l++)
            initSegment(j + l, flag);

    }

    private static void stopCinematic()
    {
        cinematicPlaying = false;
        ResourceLoader.resetState();
        for(int i = 0; i < activeSegmentCount; i++)
            releaseSegment(activeSegmentStart + i);

        // Phase 3 is set only after every active segment has released its actor.
        setPhase(3);
    }

}
