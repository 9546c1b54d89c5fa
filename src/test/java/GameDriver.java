import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet GloftTER4 in MicroEmulator (headless, in this JVM, record store in
 * memory, 128 x 160 screen) and drives it through its canvas: keys, frames, states.
 */
final class GameDriver {
    /**
     * Canvas key codes of the joystick and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -8;
    static final String RECORD = "game_v013";
    static SoundSettings game;

    private GameDriver() {
    }

    /** Starts GloftTER4; a saved record, if given, is in the record store before it starts. */
    static void start(byte[] saved) throws Exception {
        // Passed through a static field, because MicroEmulator creates the MIDlet itself from its
        // class name.
        SavedGame.saved = saved;
        String midlet = saved != null ? SavedGame.class.getName() : "GloftTER4";
        String jad = new java.io.File("target/game.jad").getAbsolutePath();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "128", "160",
                "--propertiesjad", jad, midlet});
        // Waits until the MIDlet exists and its game field is set.
        until("the canvas", 10000, () -> GloftTER4.instance != null && canvas() != null);
        game = canvas();
    }

    private static SoundSettings canvas() {
        try {
            // Read by reflection with access checks turned off.
            Field f = GloftTER4.class.getDeclaredField("game");
            f.setAccessible(true);
            return (SoundSettings) f.get(GloftTER4.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void until(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message names the state the game is stuck in.
                throw new AssertionError("timed out waiting for " + what + " (state " + SoundSettings.currentState + ")");
            }
            Thread.sleep(5);
        }
    }

    /** Waits until n frames have begun after now; with n = 2 the first of them has ended. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // Each wait starts from the tick time read at its own start.
            final long t = ResourceLoader.lastTickTime;
            until("a frame", 5000, () -> ResourceLoader.lastTickTime != t);
        }
    }

    /** Waits until the game is in state s and has run its phase 0 and one more frame. */
    static void waitState(final int s) throws InterruptedException {
        // stateEntered false means phase 0 of the state has run.
        until("state " + s, 30000, () -> SoundSettings.currentState == s && !SoundSettings.stateEntered);
        frames(2);
    }

    /** Presses and releases a key so that one frame sees it. */
    static void press(int code) throws InterruptedException {
        game.keyPressed(code);
        // Two frames between press and release, so one whole frame sees the key down.
        frames(2);
        game.keyReleased(code);
    }

    /** Holds a key down for n frames. */
    static void hold(int code, int n) throws InterruptedException {
        game.keyPressed(code);
        frames(n);
        game.keyReleased(code);
    }

    /** The message or question the game shows, null if none. */
    static String shown() {
        return SoundSettings.dialogShown ? SoundSettings.dialogMessage : null;
    }

    static void press(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }

    static int digit(int n) {
        // MIDP number keys use their character codes, KEY_NUM0 being 48.
        return 48 + n;
    }

    /**
     * From the start to the game menu: the intro runs until its fonts are loaded, then its timer is
     * put at its end (saves 9 s); the title's question is answered (yes turns the sound on).
     */
    static void toMenu(boolean sound) throws InterruptedException {
        until("the intro's fonts", 10000, () -> SoundSettings.currentState == 2 && SoundSettings.fonts[2] != null);
        until("the loader", 5000, () -> {
            if (SoundSettings.currentState == 2) {
                SoundSettings.totalTime = 13601;
            }
            return SoundSettings.currentState != 2;
        });
        waitState(3);
        until("the sound question", 5000, () -> SoundSettings.dialogShown && SoundSettings.dialogTextId == 24);
        if (sound) {
            press(DOWN);
        }
        press(FIRE, FIRE);
        waitState(6);
    }

    /** Text id of the selected menu item, without the hidden bit. */
    static int selected() {
        // The mask keeps the low 28 bits.
        return SoundSettings.menuItems[SoundSettings.selectedItem] & 0xfffffff;
    }

    static void select(int item) throws InterruptedException {
        // At most 20 presses, so a missing item cannot loop forever; FIRE then hits whatever is
        // selected.
        for (int i = 0; i < 20 && selected() != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Object call(String name, Object... args) throws Exception {
        Method[] ms = SoundSettings.class.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            // The first declared method with this name and argument count wins, and
            // getDeclaredMethods returns methods in no set order.
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                // Invoked with no receiver, so only static methods can be called.
                return ms[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The MIDlet with a record in the record store from before its start. */
    public static class SavedGame extends GloftTER4 {
        static byte[] saved;

        protected void startApp() {
            if (saved != null) {
                // Written before super.startApp so that the game finds it when it starts. Cleared
                // so that a later start does not write it again.
                ResourceLoader.saveRecord(RECORD, saved);
                saved = null;
            }
            super.startApp();
        }
    }

    static int[] items() {
        int[] items = new int[SoundSettings.itemCount];
        System.arraycopy(SoundSettings.menuItems, 0, items, 0, items.length);
        return items;
    }

    static byte[] record() {
        return ResourceLoader.loadRecord(RECORD);
    }
}
