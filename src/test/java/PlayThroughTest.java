import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the shipped game in MicroEmulator (headless, record store in memory) with keys, from the
 * game menu through level 0 into levels 1 and 7 and back to the menu, one job per test in this
 * order: the music around an interruption (19), new game (6), gameplay (12), the level's
 * cinematic (13), the code-entry round (15), the results (16) and the in-game menu (14).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayThroughTest {

    /**
     * Game-action key codes of the emulated device; FIRE is the select key used as key 5.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -8;

    static SoundSettings game;
    static GameObject player;

    interface Cond {
        boolean ok();
    }

    static int state() {
        return SoundSettings.currentState;
    }

    static int px() {
        // Positions have 8 fraction bits: 24 px is 24 << 8 = 6144.
        return player.posX >> 8;
    }

    static int py() {
        return player.posY >> 8;
    }

    static void await(String what, Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(10);
        }
    }

    /** A tap, then two frames for the game to act on it. */
    static void tap(int code) throws Exception {
        game.keyPressed(code);
        game.keyReleased(code);
        Thread.sleep(300);
    }

    /** Holds a key until c holds (or ms pass); returns whether it did. */
    static boolean hold(int code, Cond c, long ms) throws Exception {
        // Released in finally so a failed wait never leaves the key down for later tests.
        game.keyPressed(code);
        long end = System.currentTimeMillis() + ms;
        try {
            while (!c.ok()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(5);
            }
            return true;
        } finally {
            game.keyReleased(code);
        }
    }

    /** Selects menu entry id of the current list (moving down) and presses select. */
    static void choose(int id) throws Exception {
        // At most 12 steps, so a missing entry fails the assert instead of looping; the mask drops
        // the hidden bit.
        for (int i = 0; i < 12 && (SoundSettings.menuItems[SoundSettings.selectedItem] & 0xFFFFFFF) != id; i++) {
            tap(DOWN);
        }
        assertEquals(id, SoundSettings.menuItems[SoundSettings.selectedItem] & 0xFFFFFFF);
        tap(FIRE);
    }

    /** Answers the open yes/no prompt with yes. */
    static void confirm() throws Exception {
        await("prompt", () -> SoundSettings.dialogShown, 2000);
        // Up moves the prompt from no to yes (answer 1).
        tap(UP);
        assertEquals(1, SoundSettings.dialogAnswer);
        tap(FIRE);
    }

    /** Waits for the level to load and starts it with key 5. */
    static void startLevel() throws Exception {
        await("level loaded", () -> state() == 4 && SoundSettings.hasMessage, 20000);
        tap(FIRE);
        await("gameplay", () -> state() == 17, 2000);
        // Each level builds a new player object, so it is read again.
        player = SoundSettings.currentGame;
    }

    static int[] hudStrip() throws Exception {
        Field f = ResourceLoader.class.getDeclaredField("buffer");
        f.setAccessible(true);
        int[] rgb = new int[128 * 29];
        ((Image) f.get(null)).getRGB(rgb, 0, 128, 0, 131, 128, 29);
        return rgb;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        // In-memory record store and a 128 x 160 screen, the size hudStrip and the camera numbers
        // rely on.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "128", "160", "GloftTER4"});
        await("canvas", () -> GloftTER4.instance != null
                && Display.getDisplay(GloftTER4.instance).getCurrent() instanceof SoundSettings, 10000);
        game = (SoundSettings) Display.getDisplay(GloftTER4.instance).getCurrent();
        // The intro runs 13.6 s; once its fonts are loaded it is wound forward.
        await("intro", () -> state() == 2 && SoundSettings.fonts[2] != null, 10000);
        // Moves the clock to the end of the 13.6 s intro.
        SoundSettings.totalTime = 13600;
        // Dialog 24 is the start-up prompt, answered yes before FIRE leaves the title.
        await("title", () -> state() == 3 && SoundSettings.dialogTextId == 24, 15000);
        confirm();
        tap(FIRE);
        await("game menu", () -> state() == 6, 2000);
        Thread.sleep(300);
    }

    @Test
    public void t0Job19MenuMusicStopsOnAnInterruptionAndComesBack() throws Exception {
        await("menu music", () -> SoundPlayer.playingId == 0 && SoundPlayer.isPlaying(0), 2000);
        // A call: the canvas is hidden, the MIDlet paused (the sound stops), then all comes back.
        game.hideNotify();
        GloftTER4.instance.pauseApp();
        // Pausing the MIDlet stops the sound.
        assertEquals(-1, SoundPlayer.playingId);
        GloftTER4.instance.startApp();
        game.showNotify();
        // The game menu starts its music again itself (track 0 is never resumed by the timer).
        await("music again", () -> SoundPlayer.playingId == 0 && SoundPlayer.isPlaying(0), 4000);
        assertEquals(6, state());
    }

    @Test
    public void t1Job06NewGameResetsProgressAndStartsLevel0() throws Exception {
        // Progress planted here to show that a new game clears it.
        SoundSettings.saveData[29] = 1;
        SoundSettings.saveScore = 777;
        choose(39);
        await("character choice", () -> state() == 14, 2000);
        Thread.sleep(300);
        tap(UP);
        tap(FIRE);
        assertEquals(1, SoundSettings.characterType);
        await("loader", () -> state() == 4, 2000);
        assertEquals(0, SoundSettings.currentLevel);
        assertEquals(0, SoundSettings.saveData[29]);
        assertEquals(0, SoundSettings.saveScore);
        byte[] saved = ResourceLoader.loadRecord(GameDriver.RECORD);
        assertEquals(0, saved[29]);
        assertEquals(1, saved[8]);
        startLevel();
        // Level 0 is 32 x 24 tiles, and the player starts at 24, 96.
        assertEquals(32, SoundSettings.mapWidth);
        assertEquals(24, SoundSettings.mapHeight);
        assertEquals(24, px());
        assertEquals(96, py());
        assertNotNull(GameObject.findById(44));
        assertEquals(0, SoundSettings.cinematicStage);
    }

    @Test
    public void t2Job12PlayerWalksHitsWallsPicksUpAndIsHurtAndHealed() throws Exception {
        // Up to the top wall (y 0..7), where the player stops.
        assertTrue(hold(UP, () -> py() <= 16, 3000));
        // Pushing on for 500 ms shows the wall keeps the player at 16.
        hold(UP, () -> false, 500);
        assertEquals(16, py());
        assertEquals(24, px());
        // To the rifle rounds at 40, 40: picked up, in hand, a message and the HUD's ammo bar.
        assertTrue(hold(RIGHT, () -> px() >= 34, 2000));
        assertTrue(hold(DOWN, () -> GameObject.inventory[5] > 0, 2000));
        assertEquals(30, GameObject.inventory[5]);
        // Weapon 5 in hand with 30 of 30 rounds.
        assertArrayEquals(new int[] {5, 30, 30}, new int[] {player.weapon[0], player.weapon[1], player.weapon[2]});
        assertTrue(SoundSettings.infoText.endsWith(" x 30"));
        assertTrue(GameObject.messageTimer > 0);
        // Shots spend rounds and the ammo bar shrinks.
        Thread.sleep(300);
        int[] before = hudStrip();
        // Ten shots at least.
        assertTrue(hold(FIRE, () -> player.weapon[1] <= 20, 3000));
        Thread.sleep(400);
        assertFalse(java.util.Arrays.equals(before, hudStrip()));
        // The fighter at 96, 40 sees the player and hurts it.
        await("hurt", () -> player.health < player.maxHealth, 8000);
        // Down to the health pack at 40, 160; the view follows.
        int viewY = SoundBase.getY(1);
        // Walking onto the pack heals to full and shows text 216.
        assertTrue(hold(DOWN, () -> player.health == player.maxHealth, 6000));
        assertTrue(py() > 140);
        assertEquals(SoundSettings.lookupText(216), SoundSettings.infoText);
        Thread.sleep(300);
        assertTrue(SoundBase.getY(1) > viewY + 30);
    }

    @Test
    public void t3Job13TriggerStartsTheIntroTrackWithTextAndCameraGlide() throws Exception {
        assertTrue(hold(RIGHT, () -> SoundSettings.cinematicStage != 0, 4000));
        // Stage 2 is the first showing, which key 5 cannot skip.
        assertEquals(2, SoundSettings.cinematicStage);
        await("text", () -> SoundSettings.currentText != null, 1000);
        assertEquals(SoundSettings.lookupText(265), SoundSettings.currentText);
        // Seen for the first time, it cannot be skipped with 5.
        tap(FIRE);
        assertEquals(2, SoundSettings.cinematicStage);
        int x = px();
        // The camera glides to the door (164, 96 centred) in steps, the player held still.
        java.util.Vector<Integer> seen = new java.util.Vector<Integer>();
        long end = System.currentTimeMillis() + 4000;
        // Right is held to show the player stays still while the camera moves.
        game.keyPressed(RIGHT);
        // Door at 164, 96 centred in the 128 x 131 view above the HUD: 164 - 64 = 100, 96 - 65 =
        // 31.
        while (!(SoundBase.getX(1) == 100 && SoundBase.getY(1) == 31) && System.currentTimeMillis() < end) {
            Integer v = SoundBase.getX(1);
            if (!seen.contains(v)) {
                seen.addElement(v);
            }
            Thread.sleep(10);
        }
        game.keyReleased(RIGHT);
        assertEquals(100, SoundBase.getX(1));
        assertEquals(31, SoundBase.getY(1));
        assertTrue("glide steps " + seen, seen.size() >= 4);
        assertEquals(x, px());
        // Then the camera returns to the player, play goes on and track 2 runs in the background.
        await("end of the track", () -> SoundSettings.cinematicStage == 0, 8000);
        // The view is back on the player.
        assertTrue(SoundBase.getX(1) < px() && px() < SoundBase.getX(1) + 128);
        assertTrue(SoundSettings.segmentActive[1]);
        assertTrue(SoundSettings.messageLine >= SoundSettings.messageLineCount);
    }

    @Test
    public void t4Job15KeypadCodeRoundFailsOnTimeAndOpensTheDoorOnTheCode() throws Exception {
        GameObject keypad = GameObject.findById(44);
        GameObject door = GameObject.findById(20);
        assertTrue(hold(UP, () -> py() <= 72, 4000));
        assertTrue(hold(RIGHT, () -> state() == 25, 5000));
        assertSame(keypad, SoundSettings.gameFlow);
        tap(FIRE);
        assertEquals(1, SoundSettings.codeStage);
        int left = SoundSettings.timeLeft;
        // A wrong digit: not taken, and the marker shows how far off it is.
        int first = SoundSettings.codeDigits[0];
        // Always 1 to 9 and never equal to first: 0 to 8 give first + 1, and 9 gives 1. The key
        // code is 48 + digit.
        int wrong = first % 9 + 1;
        tap(48 + wrong);
        assertEquals(0, SoundSettings.enteredCount);
        // The marker is signed: the correct digit minus the one pressed.
        assertEquals(first - wrong, SoundSettings.digitOffset);
        assertTrue(SoundSettings.timeLeft < left);
        // Out of time: back to play, the door still shut.
        SoundSettings.timeLeft = 1;
        await("back to play", () -> state() == 17, 2000);
        // params[14] stays 0 while the door is shut.
        assertEquals(0, door.params[14]);
        // Off the keypad and on again: a new round, now with the right code.
        assertTrue(hold(LEFT, () -> px() < 130, 2000));
        assertTrue(hold(RIGHT, () -> state() == 25, 3000));
        tap(FIRE);
        int[] code = SoundSettings.codeDigits;
        for (int i = 0; i < code.length; i++) {
            tap(48 + code[i]);
            assertEquals(i + 1, SoundSettings.enteredCount);
        }
        await("back to play", () -> state() == 17, 3000);
        assertTrue(door.params[14] != 0);
        // Once solved, the keypad's params[6] is -1.
        assertEquals(-1, keypad.params[6]);
    }

    @Test
    public void t5Job16ExitEndsTheLevelWithResultsSavedAndLoadsTheNext() throws Exception {
        assertTrue(hold(DOWN, () -> py() >= 92, 2000));
        assertTrue(hold(RIGHT, () -> state() == 23, 8000));
        Thread.sleep(300);
        int seconds = SoundSettings.elapsedSeconds;
        // Whole seconds of the level's elapsed milliseconds.
        assertEquals(SoundSettings.elapsedMillis / 1000, seconds);
        assertTrue(seconds > 5);
        // Beside the kills: the ten and more shots, the rifle rounds and the health pack of t2.
        assertTrue(SoundSettings.statValues[1] >= 10);
        assertEquals(1, SoundSettings.statValues[2]);
        assertEquals(1, SoundSettings.statValues[3]);
        // The score was zeroed by the new game, so it equals this bonus.
        int bonus = (400 - seconds) * 2;
        for (int i = 0; i < 4; i++) {
            bonus += SoundSettings.statValues[i] * SoundSettings.weights[i];
        }
        assertEquals(bonus, SoundSettings.bonus);
        assertEquals(bonus, SoundSettings.saveScore);
        byte[] saved = ResourceLoader.loadRecord(GameDriver.RECORD);
        // Big-endian read of bytes 45 to 48.
        assertEquals(bonus, (saved[45] & 255) << 24 | (saved[46] & 255) << 16 | (saved[47] & 255) << 8 | saved[48] & 255);
        // Level 0 done: the continue entry and the level select take level 1 now.
        assertEquals(1, saved[56]);
        assertEquals(1, SoundSettings.currentLevel);
        tap(FIRE);
        await("loader", () -> state() == 4, 2000);
        startLevel();
        assertEquals(1, SoundSettings.currentLevel);
        assertEquals(24, px());
    }

    @Test
    public void t6Job14InGameMenuResumesTogglesSoundHelpsRestartsSkipsAndQuits() throws Exception {
        assertTrue(hold(UP, () -> py() < 80, 2000));
        // BACK is ignored until the cooldown after a level start runs out.
        await("back key", () -> SoundSettings.cooldown <= 0, 2000);
        tap(BACK);
        assertEquals(10, state());
        tap(FIRE);
        assertEquals(17, state());
        tap(BACK);
        choose(25);
        assertFalse(SoundSettings.isSoundEnabled());
        // The sound toggle is saved at once.
        assertEquals(0, ResourceLoader.loadRecord(GameDriver.RECORD)[1]);
        tap(FIRE);
        assertTrue(SoundSettings.isSoundEnabled());
        choose(46);
        assertEquals(13, state());
        tap(BACK);
        assertEquals(10, state());
        // Restart level, confirmed with yes; the player is rebuilt at its start position.
        choose(68);
        confirm();
        await("restarted", () -> state() == 17, 2000);
        player = SoundSettings.currentGame;
        assertEquals(24, px());
        assertEquals(96, py());
        await("back key", () -> SoundSettings.cooldown <= 0, 2000);
        tap(BACK);
        // With yes, entry 49 leads to level 7 here.
        choose(49);
        confirm();
        startLevel();
        assertEquals(7, SoundSettings.currentLevel);
        await("back key", () -> SoundSettings.cooldown <= 0, 2000);
        tap(BACK);
        choose(37);
        confirm();
        // Quitting returns to the game menu, which starts track 0 again.
        await("game menu with its music", () -> state() == 6 && SoundPlayer.playingId == 0, 5000);
    }
}
