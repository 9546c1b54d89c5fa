/*
 * Runs a ResourceLoader subclass as the canvas of a MIDlet inside a headless MicroEmulator in this
 * JVM, and has every update record what it saw of the keys and the interrupted flag into the
 * shared frames vector. Tests inject key and visibility events straight into that canvas, then
 * scan frames from a chosen index until one matches, so they check per-frame behaviour without
 * owning the game loop. Other tests call the static helpers directly for packs, texts, records,
 * random numbers and fixed-point maths. The pack files are written into the classpath root before
 * the emulator starts, and all state is static and shared by every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs ResourceLoader inside MicroEmulator (headless, in this JVM) and drives frames and keys
 * through it.
 */
public class ResourceLoaderTest {

    /** What one frame saw: pollKey, isKeyPressed(1), isKeyPressed(8), isKeyDown(1), interrupted. */
    static final Vector frames = new Vector();

    static class Probe extends ResourceLoader {
        Probe(Object midlet) {
            super(midlet, null);
            // Key code 50 also maps to key 8, so one press of it sets key 1 and key 8 together, as
            // the key test asserts.
            ResourceLoader.mapKey(false, 50, 8);
        }

        void update() {
            // Set on each frame; the timing test's lower bound of 15 ms on frameTime relies on
            // this 20 ms delay.
            ResourceLoader.frameDelay = 20;
            ResourceLoader.setColor(0x102030);
            ResourceLoader.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
            // The array order matches the frames field comment; index 0 is -1 when no key was
            // polled.
            frames.addElement(new int[] {ResourceLoader.pollKey(), ResourceLoader.isKeyPressed(1) ? 1 : 0,
                    ResourceLoader.isKeyPressed(8) ? 1 : 0, ResourceLoader.isKeyDown(1) ? 1 : 0,
                    ResourceLoader.interrupted ? 1 : 0});
        }
    }

    /**
     * Public and static so the emulator can create it from the class name given on its command
     * line.
     */
    public static class ProbeMidlet extends MIDlet {
        /**
         * Static so the tests can reach the running canvas and call its key and notify methods
         * directly.
         */
        static Probe canvas;

        protected void startApp() {
            canvas = new Probe(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.initialize();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
            canvas.shutdown();
        }
    }

    @BeforeClass
    public static void startEmulator() throws Exception {
        writePacks();
        // With the system class loader, the MIDlet and this test share one ResourceLoader class,
        // so the statics the test reads are the ones the frames write.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", ProbeMidlet.class.getName()});
        // Waits at most 100 × 50 ms = 5 s for three frames; a timeout here only fails through the
        // assertion below.
        for (int i = 0; i < 100 && frames.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertNotNull("MIDlet started", ProbeMidlet.canvas);
    }

    /** Writes the packs /rltest-pack and /rltest-texts next to the test classes. */
    private static void writePacks() throws Exception {
        // Needs the classpath root to be a plain directory, so that getResource and openResource
        // find the files written here.
        File dir = new File(ResourceLoaderTest.class.getResource("/").toURI());
        ByteArrayOutputStream charMap = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(charMap);
        // The leading short is the entry count: readCharMap(2) must return exactly the three
        // following values {-1, 7, 300}.
        d.writeShort(3);
        d.writeShort(-1);
        d.writeShort(7);
        d.writeShort(300);
        // Entry 1 is empty, and no entry 3 exists, so the pack test can check both the zero-length
        // and out-of-range cases.
        write(new File(dir, "rltest-pack"), new byte[][] {{1, 2, 3}, {}, charMap.toByteArray()});
        // Covers a '#' comment line, id TAB text lines, a CRLF ending and a backslash-n escape,
        // which the texts test expects as a real newline.
        byte[] common = "# common texts\n1\tHello\r\n2\tTwo\\nlines\n".getBytes("UTF-8");
        byte[] level = "2\tSecond\n3\tDrei \u00e4\n".getBytes("UTF-8");
        write(new File(dir, "rltest-texts"), new byte[][] {common, new byte[0], level});
    }

    /**
     * Pack layout: a big-endian short count, then one int length per entry, then the bodies back
     * to back. Example: rltest-pack has a 2 + 3 × 4 = 14 byte header followed by 3 + 0 + 8 body
     * bytes.
     */
    private static void write(File file, byte[][] entries) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(entries.length);
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(entries[i].length);
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        out.close();
    }

    /**
     * Scans frames from index from for one whose pollKey equals key, or takes any frame when key
     * is Integer.MIN_VALUE. It retries 200 times with a 10 ms sleep (about 2 s) before failing. It
     * returns the stored array itself, so the caller's indexOf finds its position by identity.
     */
    private static int[] waitForFrame(int from, int key) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (int f = from; f < frames.size(); f++) {
                int[] seen = (int[]) frames.elementAt(f);
                if (key == Integer.MIN_VALUE || seen[0] == key) {
                    return seen;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no frame saw key " + key);
    }

    @Test
    public void framesRunAndMeasureTime() throws Exception {
        int before = frames.size();
        Thread.sleep(300);
        // Three or more frames in 300 ms.
        assertTrue("frames ran", frames.size() - before >= 3);
        assertTrue(ResourceLoader.frameTime >= 15 && ResourceLoader.frameTime < 1000);
        assertTrue(ResourceLoader.lastTickTime <= System.currentTimeMillis());
        assertNotNull(ResourceLoader.graphics);
        assertTrue(ResourceLoader.getScreenWidth() > 0 && ResourceLoader.getScreenHeight() > 0);
    }

    @Test
    public void keyPressedForOneFrameAndHeldUntilReleased() throws Exception {
        // Clears key state left over from other tests, which share the same statics.
        ResourceLoader.resetState();
        int start = frames.size();
        ProbeMidlet.canvas.keyPressed(50);
        int[] seen = waitForFrame(start, 8);
        // Key 2 is both "up" (1) and the digit 2 (8, added by mapKey); pollKey gives the latter.
        assertEquals(1, seen[1]);
        assertEquals(1, seen[2]);
        assertEquals(1, seen[3]);
        int at = frames.indexOf(seen);
        // The following frame: the press counts only once (pollKey -1, isKeyPressed 0), but
        // isKeyDown stays 1 until the release.
        int[] next = waitForFrame(at + 1, Integer.MIN_VALUE);
        assertEquals(-1, next[0]);
        assertEquals(0, next[1]);
        assertEquals(1, next[3]);
        ProbeMidlet.canvas.keyReleased(50);
        // Gives at least one frame the chance to process the release before the state is read.
        Thread.sleep(100);
        assertFalse(ResourceLoader.isKeyDown(1));
        assertFalse(ResourceLoader.isKeyDown(8));

        // A tap shorter than a frame is still down in the frame that sees it, and only there.
        start = frames.size();
        // The press and release both arrive before any frame runs.
        ProbeMidlet.canvas.keyPressed(50);
        ProbeMidlet.canvas.keyReleased(50);
        seen = waitForFrame(start, 8);
        assertEquals(1, seen[3]);
        next = waitForFrame(frames.indexOf(seen) + 1, Integer.MIN_VALUE);
        assertEquals(0, next[3]);

        // A negative key code; the test expects it to appear as key 5 in pollKey and isKeyDown.
        ProbeMidlet.canvas.keyPressed(-5);
        waitForFrame(start, 5);
        assertTrue(ResourceLoader.isKeyDown(5));
        ResourceLoader.resetKeys();
        assertFalse(ResourceLoader.isKeyDown(5));
        assertEquals(-1, ResourceLoader.pollKey());
        // Released afterwards, so the later tests do not start with a pending release.
        ProbeMidlet.canvas.keyReleased(-5);
    }

    @Test
    public void interruptedForOneFrame() throws Exception {
        int start = frames.size();
        // Each frame is recorded with the interrupted flag at index 4; the scan takes up to 200 ×
        // 10 ms.
        ProbeMidlet.canvas.hideNotify();
        int[] seen = null;
        for (int i = 0; i < 200 && seen == null; i++) {
            for (int f = start; f < frames.size(); f++) {
                if (((int[]) frames.elementAt(f))[4] == 1) {
                    seen = (int[]) frames.elementAt(f);
                }
            }
            Thread.sleep(10);
        }
        assertNotNull("a frame saw interrupted", seen);
        int[] next = waitForFrame(frames.indexOf(seen) + 1, Integer.MIN_VALUE);
        assertEquals(0, next[4]);
    }

    @Test
    public void packsAndCharMap() {
        ResourceLoader.openResource("/rltest-pack");
        assertArrayEquals(new byte[] {1, 2, 3}, ResourceLoader.readResource(0));
        assertEquals(0, ResourceLoader.readResource(1).length);
        // Index 3 is past the count of 3, so the result is null.
        assertNull(ResourceLoader.readResource(3));
        assertArrayEquals(new short[] {-1, 7, 300}, (short[]) ResourceLoader.readCharMap(2));
        ResourceLoader.closeResource();
        assertNull(ResourceLoader.readResource(0));
    }

    @Test
    public void texts() {
        ResourceLoader.setEncoding("UTF-8");
        // Loads only entry 0 of the texts pack, so id 3, which only entry 2 defines, is absent.
        ResourceLoader.loadTexts("/rltest-texts", 0, 0);
        assertEquals("Hello", ResourceLoader.lookupString(1));
        assertEquals("Two\nlines", ResourceLoader.lookupString(2));
        assertNull(ResourceLoader.lookupString(3));
        // Id 1 still comes from entry 0, while id 2 now reads "Second" from entry 2.
        ResourceLoader.loadTexts("/rltest-texts", 1, 2);
        assertEquals("Hello", ResourceLoader.lookupString(1));
        assertEquals("Second", ResourceLoader.lookupString(2));
        assertEquals("Drei \u00e4", ResourceLoader.lookupString(3));
        ResourceLoader.loadTexts("/rltest-texts", 0, 2);
        // With 0, 2 the id 1 from the common entry is absent.
        assertNull(ResourceLoader.lookupString(1));
        assertEquals("10", ResourceLoader.languageFile(10));
    }

    @Test
    public void records() {
        // Assumes no record named rltest is left in the emulator's store.
        assertNull(ResourceLoader.loadRecord("rltest"));
        ResourceLoader.saveRecord("rltest", new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, ResourceLoader.loadRecord("rltest"));
        ResourceLoader.saveRecord("rltest", new byte[] {3, 4, 5});
        assertArrayEquals(new byte[] {3, 4, 5}, ResourceLoader.loadRecord("rltest"));
    }

    @Test
    public void numbers() {
        // Reseeding with the same value must reproduce the same draw.
        ResourceLoader.loadResources(42);
        int a = ResourceLoader.randomRange(177, 182);
        ResourceLoader.loadResources(42);
        assertEquals(a, ResourceLoader.randomRange(177, 182));
        for (int i = 0; i < 200; i++) {
            int r = ResourceLoader.randomRange(0, 4);
            // The upper bound is exclusive: randomRange(0, 4) gives 0 to 3.
            assertTrue(r >= 0 && r < 4);
        }
        // 8.8 fixed point: 3.0 / 2.0 = 1.5 = 384 = 3 << 7.
        assertEquals(3 << 7, ResourceLoader.fixedDiv(3 << 8, 2 << 8));
        assertEquals(5, ResourceLoader.fixedSub(7, 2));
        assertEquals(768, ResourceLoader.toFixed(3));
        // 1023 >> 8 = 3: the fraction is dropped, not rounded.
        assertEquals(3, ResourceLoader.toPixels(768 + 255));
        // 100.0 - 64.0 = 36.0 in 8.8 fixed point.
        assertEquals((100 << 8) - (64 << 8), ResourceLoader.scaleCoord(100 << 8, 64 << 8));
        assertEquals(0, ResourceLoader.lookupSine(0));
        assertEquals(256, ResourceLoader.lookupSine(90));
        assertEquals(-256, ResourceLoader.lookupSine(-90));
        // Angles are in degrees and the result is scaled by 256; 390 wraps to 30, and sin 30° ×
        // 256 = 128.
        assertEquals(128, ResourceLoader.lookupSine(390));
        assertEquals(0, ResourceLoader.lookupSine(180));
        assertEquals(-256, ResourceLoader.lookupSine(270));
        assertEquals(-128, ResourceLoader.lookupSine(210));
        assertEquals(2, ResourceLoader.min(2, 3));
        assertEquals(3, ResourceLoader.max(2, 3));
        assertEquals(4, ResourceLoader.abs(-4));
        short[] dst = new short[3];
        // Copies 2 elements starting at source index 1 (8 and 7) to the start of dst; dst[2] stays
        // 0.
        ResourceLoader.copyArray(new short[] {9, 8, 7}, 1, dst, 0, 2);
        assertArrayEquals(new short[] {8, 7, 0}, dst);
    }
}
