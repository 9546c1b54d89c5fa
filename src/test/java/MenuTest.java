/*
 * Starts the game once with no saved record and drives it through GameDriver with key presses; all
 * tests share that running game. The tests run in name order, and each one starts where the
 * previous one left off, mostly on the game menu in state 6. The progress that the cheat in t1
 * unlocks lasts until the reset in t5, and t6 then unlocks a single level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 10, 11, 17, 9 and 8 in one run of the game: the game menu and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * This top bit marks an entry that is listed but skipped by the cursor, such as the level
     * select before any level is unlocked.
     */
    static final int HIDDEN = 0x80000000;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start(null);
        GameDriver.toMenu(false);
    }

    /**
     * Opens a menu entry and blocks until the game reaches the state that entry leads to.
     */
    private static void open(int item, int state) throws InterruptedException {
        GameDriver.select(item);
        GameDriver.waitState(state);
    }

    @Test
    public void t1GameMenuSkipsHiddenItemsAndTheCheatUnlocksAll() throws Exception {
        assertArrayEquals(new int[] {39, 38 | HIDDEN, 41, 45, 46, 48, 51}, GameDriver.items());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("hidden level select skipped", 41, GameDriver.selected());
        // From 41, the first UP goes to 39 and the second wraps to the last entry, 51.
        GameDriver.press(GameDriver.UP, GameDriver.UP);
        assertEquals("wraps to the end", 51, GameDriver.selected());
        // With five visible rows out of seven entries, the last rows begin at row 7 - 5 = 2.
        assertEquals("list scrolled to its last five rows", 2, SoundSettings.firstVisibleRow);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Exit the game?", GameDriver.shown());
        // FIRE accepts the prompt's default answer, no, so the game stays on the menu.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        assertEquals("no keeps the game", 6, SoundSettings.currentState);

        // This key sequence is expected to set level flags 29 to 36, byte 56 and byte 8 in the
        // saved record.
        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.digit(1), GameDriver.digit(9), GameDriver.digit(7),
                GameDriver.digit(3));
        assertEquals("All levels unlocked.", GameDriver.shown());
        byte[] saved = GameDriver.record();
        for (int i = 29; i <= 36; i++) {
            assertEquals("level flag " + i, 1, saved[i]);
        }
        assertEquals(1, saved[56]);
        assertEquals(1, saved[8]);
        GameDriver.press(GameDriver.FIRE);
        // Every level done: no continue; level select shown.
        assertArrayEquals(new int[] {39, 38, 41, 45, 46, 48, 51}, GameDriver.items());
    }

    @Test
    public void t2HelpPagesTurnLeftAndRight() throws Exception {
        open(46, 13);
        assertEquals(SoundSettings.lookupText(74), SoundSettings.currentTitle);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(SoundSettings.lookupText(76), SoundSettings.currentTitle);
        // From page 1, three RIGHT presses land on page 7.
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals("pages 4 to 6 skipped", 7, SoundSettings.selectedItem);
        assertEquals(SoundSettings.lookupText(88), SoundSettings.currentTitle);
        // The pages wrap: RIGHT from the last page goes to page 0, and LEFT from page 0 goes back
        // to page 7.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, SoundSettings.selectedItem);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(7, SoundSettings.selectedItem);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitState(6);
    }

    @Test
    public void t3CreditsScrollWithSpeedKeys() throws Exception {
        open(48, 18);
        String text = SoundSettings.infoText;
        // The credits must have all their templates filled in, so no "%s" may remain.
        assertTrue(text, text.indexOf("1.0.0") >= 0 && text.indexOf("Sound team") >= 0
                && text.indexOf("Jordan Reeves") >= 0 && text.indexOf("%s") < 0);
        int offset = GameDriver.game.scrollOffset;
        GameDriver.frames(3);
        assertTrue("scrolls up", GameDriver.game.scrollOffset < offset);
        GameDriver.hold(GameDriver.DOWN, 6);
        assertTrue("faster", GameDriver.game.scrollSpeed > 6);
        GameDriver.hold(GameDriver.UP, 14);
        // Holding UP long enough brings the speed down to its floor of 1.
        assertEquals("slowest", 1, GameDriver.game.scrollSpeed);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitState(6);
    }

    @Test
    public void t4PromotionEntryOpensTheOverlayAndReturns() throws Exception {
        open(41, 24);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(6);
    }

    @Test
    public void t5OptionsSoundCharacterAndResetWithConfirmation() throws Exception {
        open(45, 8);
        assertArrayEquals(new int[] {25, 53, 60}, GameDriver.items());
        // FIRE on entry 25 turns the sound on and stores 1 in byte 1 of the record.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(SoundSettings.isSoundEnabled());
        assertEquals(1, GameDriver.record()[1]);

        GameDriver.select(53);
        GameDriver.waitState(14);
        // The cheat in t1 set character 1, so the character list opens on row 54.
        assertEquals("current character selected", 54, GameDriver.selected());
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("You play as Character two.", GameDriver.shown());
        assertEquals(2, GameDriver.record()[8]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(8);

        GameDriver.select(60);
        assertEquals("Reset all progress?", GameDriver.shown());
        // FIRE alone answers no; the presses after it open the prompt again and answer yes.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("no keeps progress", 1, GameDriver.record()[56]);
        GameDriver.press(GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("Progress reset.", GameDriver.shown());
        byte[] saved = GameDriver.record();
        assertEquals(0, saved[56]);
        assertEquals(0, saved[29]);
        assertEquals(0, saved[8]);
        // The reset clears progress and character but leaves byte 1, the sound setting, as it was.
        assertEquals("sound setting kept", 1, saved[1]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(6);
        assertArrayEquals(new int[] {39, 38 | HIDDEN, 41, 45, 46, 48, 51}, GameDriver.items());
    }

    @Test
    public void t6LevelSelectLaunchesOnlyUnlockedLevels() throws Exception {
        // The second cheat unlocks one level at a time.
        GameDriver.press(GameDriver.digit(2), GameDriver.digit(3), GameDriver.digit(2), GameDriver.digit(8),
                GameDriver.digit(4), GameDriver.digit(8));
        assertEquals("Unlocked: Level 1", GameDriver.shown());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(38, GameDriver.items()[2]);
        open(38, 7);
        assertEquals(2, SoundSettings.itemCount);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.frames(2);
        // The second row is a locked level, so FIRE leaves the game in the level select, state 7.
        assertEquals("locked level not launched", 7, SoundSettings.currentState);
        GameDriver.press(GameDriver.UP, GameDriver.FIRE);
        GameDriver.waitState(4);
        assertEquals(0, SoundSettings.currentLevel);
        GameDriver.until("the level", 30000, () -> SoundSettings.hasMessage);
        assertNotNull(SoundSettings.currentGame);
        assertTrue(SoundSettings.mapWidth > 0);
        GameDriver.frames(3);
        // After loading, the game stays in state 4 until key 5 is pressed.
        assertEquals("waits for key 5", 4, SoundSettings.currentState);
    }
}
