/*
 * Drives one first start of the game MIDlet through GameDriver, from an empty record store up to
 * the game menu. The four tests run in name order and share one running game, so each one picks up
 * from the state the previous one left. The checks cover the default save record, the text lookup,
 * the intro, staged loading and the sound question. Progress is watched by polling SoundSettings
 * statics with time limits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 4: a first start of the MIDlet (no saved record) up to the game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    @BeforeClass
    public static void start() throws Exception {
        // Passing null starts with no saved record, which job1 relies on to see the default record
        // being built.
        GameDriver.start(null);
    }

    @Test
    public void job1StartBuildsRecordOpensTextsReachesIntro() throws Exception {
        // Waits up to 10 s for state 2, which the label names the intro.
        GameDriver.until("the intro", 10000, () -> SoundSettings.currentState == 2);
        byte[] saved = GameDriver.record();
        assertNotNull("default record stored", saved);
        // The default record is 69 bytes, the same length as saveData, and its first byte matches
        // saveData[0].
        assertEquals(69, saved.length);
        assertEquals(10, saved[0]);
        assertEquals(0, saved[8]);
        assertEquals(SoundSettings.saveData[0], saved[0]);
        assertEquals("Turn the sound on?", SoundSettings.lookupText(24));
        // Sound stays off until the player answers the question in job4.
        assertFalse("sound stays off until asked", SoundSettings.isSoundEnabled());
    }

    @Test
    public void job2IntroLoadsFontsAndHandsOverToTheLoader() throws Exception {
        GameDriver.until("the intro's fonts", 10000, () -> SoundSettings.largeSprite != null);
        assertEquals(2, SoundSettings.currentState);
        assertNotNull(SoundSettings.fonts[2]);
        assertNotNull("splash animation", SoundSettings.introAnimation);
        assertEquals("Placeholder art, sound and texts.", SoundSettings.lookupText(262));
        long start = System.currentTimeMillis();
        GameDriver.until("the loader", 30000, () -> SoundSettings.currentState == 4);
        // More than 3 s pass between the intro's fonts loading and state 4.
        assertTrue("logos shown for seconds", System.currentTimeMillis() - start > 3000);
        assertTrue(SoundSettings.totalTime > 13600);
        assertEquals(4, SoundSettings.subState);
        assertEquals(0, SoundSettings.gameMode);
    }

    @Test
    public void job3StagedLoadingShowsProgressThenTitle() throws Exception {
        // Waits until state 4 has been entered and its entry step has finished.
        GameDriver.until("loading", 5000, () -> !SoundSettings.stateEntered && SoundSettings.currentState == 4);
        assertNull("intro sprites freed", SoundSettings.fonts[0]);
        Set<String> texts = new HashSet<String>();
        int steps = 0;
        int last = -1;
        long end = System.currentTimeMillis() + 30000;
        // Samples loadStep every 20 ms and counts each change. Steps that pass between samples are
        // missed, so the check is a lower bound of more than 10, not an exact count.
        while (SoundSettings.currentState == 4 && System.currentTimeMillis() < end) {
            int step = SoundSettings.loadStep;
            if (step != last) {
                steps++;
                last = step;
                texts.add(SoundSettings.loadStatusText);
            }
            Thread.sleep(20);
        }
        assertTrue("progress in steps: " + steps, steps > 10);
        assertTrue(texts.toString(), texts.contains("FONTS --") && texts.contains("SPRITES --"));
        assertEquals(27, SoundSettings.loadStepLimit);
        // State 3 follows loading; the asserts below require the fonts and images loaded during
        // loading to still be present there.
        GameDriver.waitState(3);
        assertTrue(SoundSettings.hasMessage);
        assertNotNull(SoundSettings.fonts[3]);
        assertNotNull(SoundSettings.fonts[9]);
        assertNotNull("splash image", SoundSettings.images[0]);
        assertNotNull("pointer image", SoundSettings.images[1]);
    }

    @Test
    public void job4TitleAsksForSoundThenOpensTheMenu() throws Exception {
        // The title shows dialog text 24, the sound question, once it is on screen.
        GameDriver.until("the question", 5000, () -> SoundSettings.dialogShown && SoundSettings.dialogTextId == 24);
        assertEquals("Turn the sound on?", SoundSettings.dialogMessage);
        assertEquals("no is preselected", 0, SoundSettings.dialogAnswer);
        // The answer starts at 0 and DOWN moves it to 1.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, SoundSettings.dialogAnswer);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(SoundSettings.dialogShown);
        assertTrue(SoundSettings.isSoundEnabled());
        // Byte 1 of the stored record holds the answer, saved as soon as FIRE is pressed.
        assertEquals("answer stored", 1, GameDriver.record()[1]);
        // Four frames later the game is still on the title, state 3, so the answer alone does not
        // leave it.
        GameDriver.frames(4);
        assertEquals(3, SoundSettings.currentState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(6);
        // The menu's item ids; the entry for 38 carries the top bit set.
        assertArrayEquals(new int[] {39, 38 | 0x80000000, 41, 45, 46, 48, 51}, GameDriver.items());
    }
}
