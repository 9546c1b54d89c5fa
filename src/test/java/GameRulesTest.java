/*
 * Drives the game's rule methods without the frame loop: each test sets the shared static fields
 * of SoundSettings and GameObject, runs a method by name through GameDriver.call, and checks the
 * fields or the returned value. The emulator is started once for the class, and freshSave resets
 * the shared save state before every test, so no test depends on another. Lines stands in for a
 * game font during the text tests and records what would be painted instead of painting it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu, save and text jobs rest on, called on SoundSettings without its frame loop
 * (MicroEmulator runs an empty MIDlet for the record store): menu lists, save packing and round
 * trip, level completion flags, text layout, formatted texts, time and bonus.
 */
public class GameRulesTest {

    /**
     * Has empty lifecycle methods; it exists only so the headless emulator has a MIDlet class to
     * launch.
     */
    public static class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** A font of the game that records the lines drawWrappedText draws, as "x,y:text". */
    static class Lines extends SoundInfo {
        /**
         * Gets one entry per drawRange call and is cleared only by the test itself.
         */
        final Vector drawn = new Vector();

        /**
         * Records instead of painting, taking the slice between the inherited rangeStart and
         * rangeEnd; newlines become '|' so that page breaks show up in the assertions, as in
         * "message 1.||".
         */
        void drawRange(Graphics g, String text, int x, int y, int anchor, boolean keepPalette) {
            drawn.addElement(x + "," + y + ":" + text.substring(rangeStart, rangeEnd).replace('\n', '|'));
        }
    }

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The system class loader option keeps the game classes the same as the ones the test
        // uses, so the static fields set here are the ones the game reads.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", Host.class.getName()});
    }

    @Before
    public void freshSave() {
        // The fields are static and shared by all tests, so each test starts from a 69-byte save
        // with language byte 10, character 1, no bonus flag and no game.
        SoundSettings.saveData = new byte[69];
        SoundSettings.saveData[0] = 10;
        SoundSettings.characterType = 1;
        SoundSettings.bonusFlag = false;
        SoundSettings.currentGame = null;
        SoundSettings.savedSelections[0] = 0;
    }

    /**
     * Void methods and methods with other return types give 0, so every rule can be called the
     * same way.
     */
    private static int call(String name, Object... args) throws Exception {
        Object r = GameDriver.call(name, args);
        return r instanceof Integer ? ((Integer) r).intValue() : 0;
    }

    @Test
    public void promotionEntryFollowsTheOverlayState() throws Exception {
        SoundSettings.saveData[56] = 1;
        call("initMenuItems");
        int overlay = Overlay.getOverlayState();
        // The fourth entry depends on the overlay state: state 0 expects 41, state 1 expects 42
        // and state 2 expects 43.
        assertEquals("0: text 41, 1 and 2: texts 42 and 43", overlay == 0 ? 41 : 41 + overlay,
                SoundSettings.menuItems[3]);
        // The other answers of the ad service: -1 drops the entry, 2 shows text 43.
        call("removeItem", 41, true);
        // With byte 56 set, the list starts with 66, and 38 appears without the hidden bit.
        assertArrayEquals(new int[] {66, 39, 38, 45, 46, 48, 51}, GameDriver.items());
        call("initMenuItems");
        call("replaceItem", 41, 43);
        assertEquals(43, SoundSettings.menuItems[3]);
    }

    @Test
    public void ammoPacksIntoOneIntAndBack() throws Exception {
        assertEquals("no game, no state", -1, call("packAmmoState"));
        GameObject player = new GameObject();
        SoundSettings.currentGame = player;
        player.weapon[0] = 5;
        player.weapon[2] = 30;
        GameObject.inventory = new int[12];
        GameObject.inventory[2] = 15;
        GameObject.inventory[8] = 5;
        int packed = call("packAmmoState");
        // weapon[2] = 30 sits from bit 21 up, inventory[2] = 15 from bit 8 and the 4-bit field
        // from bit 4 reads back into inventory[8]: 62914560 + 3840 + 80 = 62918480.
        assertEquals("live rounds of the weapon in hand", 30 << 21 | 15 << 8 | 5 << 4, packed);
        GameObject.inventory = new int[12];
        // -1 is the no-state value from packAmmoState, so unpacking it must leave the inventory
        // untouched.
        call("unpackAmmoState", -1);
        assertEquals(0, GameObject.inventory[5]);
        call("unpackAmmoState", packed);
        assertEquals(30, GameObject.inventory[5]);
        assertEquals(15, GameObject.inventory[2]);
        assertEquals(5, GameObject.inventory[8]);
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        // Each field gets a distinct value so its bytes can be found in the record: the score
        // gives bytes 1, 2, 3, 4 at offsets 45 to 48, and the low byte of 754 (242) lands at
        // offset 27.
        SoundSettings.characterType = 3;
        SoundSettings.elapsedTime = 754;
        SoundSettings.saveScore = 0x01020304;
        SoundSettings.flagBits = 0x0305;
        // 99 is a language value the load does not accept.
        SoundSettings.saveData[0] = 99;
        call("saveGameState");
        byte[] saved = GameDriver.record();
        assertArrayEquals("big-endian score", new byte[] {1, 2, 3, 4},
                new byte[] {saved[45], saved[46], saved[47], saved[48]});
        assertEquals(754 & 0xff, saved[27] & 0xff);
        assertEquals(3, saved[8]);
        SoundSettings.characterType = 0;
        SoundSettings.elapsedTime = SoundSettings.saveScore = SoundSettings.flagBits = 0;
        call("loadSaveData");
        assertEquals(3, SoundSettings.characterType);
        assertEquals(754, SoundSettings.elapsedTime);
        assertEquals(754, SoundSettings.baseTime);
        assertEquals(0x01020304, SoundSettings.saveScore);
        assertEquals(0x0305, SoundSettings.flagBits);
        assertEquals("unknown language falls back", 10, SoundSettings.saveData[0]);
        // Freshly built defaults (bonusFlag) store only the volume; the fields stay as saved.
        SoundSettings.bonusFlag = true;
        SoundSettings.characterType = 2;
        call("saveGameState");
        assertEquals(3, GameDriver.record()[8]);
    }

    @Test
    public void finishingALevelMarksItSoContinueGoesOn() throws Exception {
        for (int level = 0; level < 9; level++) {
            SoundSettings.currentLevel = level;
            // Command 114 is expected to mark the current level done; its argument is the next
            // level, or 50 after the last one.
            SoundSettings.executeScriptCommand(114, level < 8 ? level + 1 : 50, 0, 0, 0);
            call("initMenuItems");
            if (level == 2) {
                // After level 2 is done, the level select lists 4 rows, for levels 0 to 3.
                call("computeWorldIndex");
                assertEquals("level select lists levels 0 to 3", 4, SoundSettings.itemCount);
            }
            if (level < 8) {
                assertEquals("continue after level " + level, 66, SoundSettings.menuItems[0]);
                // The continue row is the first level not done.
                assertEquals(level + 1, call("findCompletedRow"));
            }
        }
        assertEquals("all done: no continue", 39, SoundSettings.menuItems[0]);
    }

    @Test
    public void wrappedLinesFitAndPageBreaksPad() throws Exception {
        // The font is built in a fixed order: open resource "/2", load its data, add one entry,
        // build, set the character map, then close.
        ResourceLoader.openResource("/2");
        Lines font = new Lines();
        font.loadData(ResourceLoader.readResource(2), 0);
        font.addEntry(0, 0, -1, -1);
        font.build();
        font.setCharMap((short[]) ResourceLoader.readCharMap(0));
        ResourceLoader.closeResource();
        String text = "Walk over items to pick them up: ammo, armour, health and keys.";
        // The returned layout holds the line count in layout[0] and the width of line i in
        // layout[2 + 2 * i].
        short[] layout = font.wrapText(text, 60);
        GameDriver.call("drawWrappedText", font, null, text, layout, 64, 80, 0, -1, 3);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < layout[0]; i++) {
            String line = (String) font.drawn.elementAt(i);
            String words = line.substring(line.indexOf(':') + 1);
            font.setText(words.trim());
            // Each drawn line is measured again, trimmed; it must fit the 60-pixel limit and match
            // the width stored in the layout.
            assertTrue(line, SoundInfo.getTextWidth() <= 60 && SoundInfo.getTextWidth() == layout[2 + 2 * i]);
            assertEquals("centred", 64 - (layout[2 + 2 * i] >> 1) + "," + (75 - 5 * (layout[0] - 1) + 10 * i),
                    line.substring(0, line.indexOf(':')));
            all.append(words);
        }
        // The untrimmed pieces joined together must equal the input, so wrapping loses or adds no
        // character.
        assertEquals(text, all.toString());

        // A blank line starts the next page of three lines.
        text = "Level 1 message 1.\n\nSecond page text that is rather long and wraps.";
        short[] pages = new short[100];
        GameDriver.call("wrapLines", text, font.wrapText(text, 60), pages, 3);
        font.drawn.clear();
        GameDriver.call("drawWrappedText", font, null, text, pages, 0, 0, 3, 3, 0);
        // The count of 7 includes the empty lines added to pad the first page to three lines.
        assertEquals(7, pages[0]);
        assertEquals("0,0:Second page ", font.drawn.elementAt(0));
        font.drawn.clear();
        GameDriver.call("drawWrappedText", font, null, text, pages, 0, 0, 0, 3, 0);
        assertEquals("0,10:message 1.||", font.drawn.elementAt(1));
        // The third line of page one is the empty padding line.
        assertEquals("padding", "0,20:", font.drawn.elementAt(2));
    }

    @Test
    public void templatesTimesAndBonus() throws Exception {
        String[] args = {"one", "two"};
        // Each %sN placeholder takes args[N]; a '%' not followed by s and a digit is copied
        // unchanged.
        assertEquals("two, one.", GameDriver.call("formatTemplateArgs", "%s1, %s0.", args));
        assertEquals("50% off 100%", GameDriver.call("formatTemplateArgs", "50% off 100%", args));
        assertEquals("00:00", GameDriver.call("formatTime", 0L));
        assertEquals("02:05", GameDriver.call("formatTime", 125L));
        assertEquals("60:00", GameDriver.call("formatTime", 3600L));
        // 6000 seconds is 100 minutes, more than two digits can show, so the time is capped at
        // "99:99".
        assertEquals("99:99", GameDriver.call("formatTime", 6000L));
        SoundSettings.saveScore = 1000;
        SoundSettings.elapsedSeconds = 250;
        int[] stats = {2, 1, 0, 4};
        System.arraycopy(stats, 0, SoundSettings.statValues, 0, 4);
        call("computeBonus");
        // At 250 s the time part is (400 - 250) * 2 = 300; the stats add 20 + 25 + 20, so the
        // bonus is 365 and the score becomes 1000 + 365 = 1365.
        assertEquals(300 + 2 * 10 + 1 * 25 + 4 * 5, SoundSettings.bonus);
        assertEquals(1365, SoundSettings.saveScore);
        SoundSettings.elapsedSeconds = 500;
        call("computeBonus");
        // At 500 s the time part would be negative and is floored to 0, leaving only the 65 from
        // the stats.
        assertEquals("time part floored at 0", 65, SoundSettings.bonus);
    }
}
