/*
 * Starts the game from a save record built here and drives it through loading, continuing, pausing
 * and exiting. The tests share one game and run in name order. t2 depends on t1 leaving the cursor
 * on continue, and t3 pauses the level that t2 started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 18, 7 and 20: a start with saved progress, continue into the level, pause and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** Level 0 done, character two, 300 s played, 1234 points, 30 rifle rounds, 3 armour, 5 sniper rounds. */
    static byte[] savedGame() {
        // Byte 0 holds language 10, byte 1 the sound setting, byte 8 the character and byte 56 the
        // progress; the ints start at offset 24 for the time, 41 for the packed ammo and 45 for
        // the score.
        byte[] b = new byte[69];
        b[0] = 10;
        b[1] = 1;
        b[4] = 1;
        b[8] = 2;
        b[9] = 1;
        b[56] = 1;
        putInt(b, 24, 300);
        // Uses the packAmmoState layout: 30 rounds from bit 21, 3 from bit 8 and 5 from bit 4.
        putInt(b, 41, 30 << 21 | 3 << 8 | 5 << 4);
        putInt(b, 45, 1234);
        return b;
    }

    static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // The shift distance is 24 - 8 * i, since subtraction binds tighter than the shift, so
            // the bytes are written high byte first: 300 becomes 0, 0, 1, 44.
            b[at + i] = (byte) (v >>> 24 - 8 * i);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start(savedGame());
        GameDriver.toMenu(false);
    }

    @Test
    public void t1SavedProgressLoadsAtStartAndStaysSaved() throws Exception {
        assertEquals(2, SoundSettings.characterType);
        assertEquals(300, SoundSettings.elapsedTime);
        assertEquals(1234, SoundSettings.saveScore);
        assertEquals("continue offered first", 66, GameDriver.items()[0]);
        assertEquals("level select shown", 38, GameDriver.items()[2]);
        byte[] saved = GameDriver.record();
        // The start-up answer overwrites byte 1 and only that byte.
        assertEquals("the answer no is stored", 0, saved[1]);
        assertEquals("the rest is kept", 2, saved[8]);
        assertEquals(1, saved[56]);
    }

    @Test
    public void t2ContinueLoadsTheFirstLevelNotDoneAndStartsOnKey5() throws Exception {
        assertEquals(66, GameDriver.selected());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(4);
        // Level 0 is marked done, so continue loads level 1.
        assertEquals(1, SoundSettings.currentLevel);
        GameDriver.until("the level", 30000, () -> SoundSettings.hasMessage);
        GameDriver.frames(4);
        assertEquals("waits for key 5", 4, SoundSettings.currentState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(17);
        assertNotNull(SoundSettings.currentGame);
        assertEquals("Level 2 message 1.", SoundSettings.lookupText(265));
        // The saved ammo int is unpacked into inventory slots 5, 2 and 8.
        assertEquals("saved rounds", 30, GameObject.inventory[5]);
        assertEquals(3, GameObject.inventory[2]);
        assertEquals(5, GameObject.inventory[8]);
    }

    @Test
    public void t3HideNotifyPausesPauseAppStopsExitEnds() throws Exception {
        GameDriver.game.hideNotify();
        // Hiding the canvas moves the game to state 10.
        GameDriver.waitState(10);
        GameDriver.game.showNotify();
        GloftTER4.instance.pauseApp();
        GameDriver.until("the loop to stop", 5000, () -> ResourceLoader.stopped);
        // The first sleep lets a frame already in progress finish; the tick time must then stay
        // the same over the next 300 ms.
        Thread.sleep(400);
        long t = ResourceLoader.lastTickTime;
        Thread.sleep(300);
        assertEquals("paused", t, ResourceLoader.lastTickTime);
        GloftTER4.instance.startApp();
        GameDriver.frames(2);
        // After startApp the game comes back in state 10, not in play.
        assertEquals(10, SoundSettings.currentState);
        GameDriver.select(51);
        assertEquals("Exit the game?", GameDriver.shown());
        GameDriver.press(GameDriver.DOWN);
        // DOWN moves to the yes answer, and the key is sent straight to the canvas without a
        // release.
        GameDriver.game.keyPressed(GameDriver.FIRE);
        GameDriver.until("the end", 5000, () -> ResourceLoader.stopped);
        t = ResourceLoader.lastTickTime;
        Thread.sleep(500);
        assertEquals("no more frames", t, ResourceLoader.lastTickTime);
    }
}
