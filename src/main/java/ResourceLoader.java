import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and frame loop, with the services every screen uses: keys, drawing on the
 * off-screen image, resource packs, texts, the record store and number helpers.
 *
 * The loop runs on its own thread: each frame it takes the keys pressed since the previous frame,
 * calls update(), then shows the off-screen image, and sleeps the rest of frameDelay ms.
 */
public class ResourceLoader extends Canvas implements Runnable {
    /**
     * Graphics of the off-screen image; every screen draws here, and each frame shows the image.
     */
    public static Graphics graphics;
    public static MIDlet midlet;
    /**
     * Milliseconds between the start of the previous frame and the start of this one.
     */
    public static int frameTime;
    /**
     * System time at the start of the current frame.
     */
    public static long lastTickTime;
    /**
     * Milliseconds from the start of one frame to the start of the next.
     */
    public static int frameDelay = 100;
    /**
     * Set by shutdown(); the frame loop ends when it is set.
     */
    public static boolean stopped;
    /**
     * True for one frame after the canvas was hidden or shown again: screens redraw everything,
     * resume music or pause the game.
     */
    public static boolean interrupted;
    /**
     * While set, SoundPlayer starts no sound.
     */
    public static boolean soundSuppressed;
    /**
     * Sound volume in percent; stored in byte 2 of the saved record.
     */
    public static int volume = 100;

    private static ResourceLoader canvas;
    private static Thread thread;
    private static Image buffer;
    private static int screenWidth = 128;
    private static int screenHeight = 160;

    /**
     * Key code (Integer) -> game key numbers (int[]); the last number is the one pollKey gives.
     */
    private static Hashtable keyTable = new Hashtable();
    /**
     * Guards the pending fields and heldBits, which the key and visibility events write on the
     * event thread while the loop reads them.
     */
    private static final Object keyLock = new Object();
    // Written by the key events between frames, taken over at the start of the next frame.
    private static int pendingPressed;
    private static int pendingKey = -1;
    private static boolean pendingInterrupt;
    // Bit n set = game key n pressed this frame / held now.
    private static int pressedBits;
    private static int heldBits;
    private static int frameKey = -1;

    private static byte[] pack;
    private static byte[] soundPack;
    private static Hashtable texts = new Hashtable();
    private static String encoding = "UTF-8";
    private static Random random = new Random();
    /**
     * sin(d degrees) * 256, rounded, for d = 0..90.
     */
    private static final short[] SINES = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96,
        100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165,
        168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217,
        219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248,
        249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256
    };

    public ResourceLoader(Object midletObject, Object splash) {
        midlet = (MIDlet) midletObject;
        canvas = this;
        setFullScreenMode(true);
        int w = getWidth();
        int h = getHeight();
        // A reported size of 0 falls back to 128 x 160; sizeChanged replaces the image once a real
        // size arrives.
        createBuffer(w > 0 ? w : screenWidth, h > 0 ? h : screenHeight);
        buildKeyTable();
    }

    // ---- canvas and frame loop ----

    /**
     * Starts the frame loop, or lets it go on after shutdown() if it has not ended yet.
     */
    public void initialize() {
        stopped = false;
        if (thread == null || !thread.isAlive()) {
            // Reset here so the first frameTime does not count the time the loop was stopped.
            lastTickTime = System.currentTimeMillis();
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * One frame of the game; called by the frame loop.
     */
    void update() throws Exception {
    }

    protected void shutdown() {
        stopped = true;
    }

    public void run() {
        while (!stopped) {
            long start = System.currentTimeMillis();
            frameTime = (int) (start - lastTickTime);
            lastTickTime = start;
            // The whole swap is under keyLock, so a press lands in this frame or the next and is
            // never lost; interrupted holds for exactly one frame.
            synchronized (keyLock) {
                pressedBits = pendingPressed;
                frameKey = pendingKey;
                pendingPressed = 0;
                pendingKey = -1;
                interrupted = pendingInterrupt;
                pendingInterrupt = false;
            }
            // Any Throwable from a frame is printed and the loop goes on with the next frame.
            try {
                update();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            repaint();
            // serviceRepaints waits for paint to copy the image, so the next update does not draw
            // into it while it is being shown.
            serviceRepaints();
            // Example: frameDelay 100 and a 30 ms frame sleep 70 ms; a frame longer than
            // frameDelay still sleeps 1 ms, so the loop always yields.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void sizeChanged(int w, int h) {
        // Only a real change of size makes a new image and a new graphics; the interrupt makes
        // screens redraw everything on it.
        if (w > 0 && h > 0 && (w != screenWidth || h != screenHeight)) {
            createBuffer(w, h);
            synchronized (keyLock) {
                pendingInterrupt = true;
            }
        }
    }

    protected void hideNotify() {
        synchronized (keyLock) {
            pendingInterrupt = true;
            // A key held while hidden never reports its release.
            heldBits = 0;
        }
    }

    protected void showNotify() {
        synchronized (keyLock) {
            pendingInterrupt = true;
        }
    }

    private static void createBuffer(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        buffer = Image.createImage(w, h);
        graphics = buffer.getGraphics();
        // The small system font is about as wide as the text font that fitText lays lines out with.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * Ends the game: stops the loop and the sounds, then ends the MIDlet.
     */
    public static void exit() {
        if (canvas != null) {
            // shutdown only sets stopped; the loop ends after its current frame.
            canvas.shutdown();
        }
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    // ---- keys ----

    /**
     * Game key numbers: 1 up, 2 down, 3 left, 4 right, 5 fire; digits 1..9 are 7..15; 17 left
     * soft key, 18 right soft key, 19 back (clear key). The keypad's 2, 4, 5, 6 and 8 give their
     * direction here and their digit number once the game adds it with mapKey.
     */
    private static void buildKeyTable() {
        keyTable.clear();
        mapKey(true, -1, 1);
        mapKey(true, -2, 2);
        mapKey(true, -3, 3);
        mapKey(true, -4, 4);
        mapKey(true, -5, 5);
        mapKey(true, KEY_NUM1, 7);
        mapKey(true, KEY_NUM2, 1);
        mapKey(true, KEY_NUM3, 9);
        mapKey(true, KEY_NUM4, 3);
        mapKey(true, KEY_NUM5, 5);
        mapKey(true, KEY_NUM6, 4);
        mapKey(true, KEY_NUM7, 13);
        mapKey(true, KEY_NUM8, 2);
        mapKey(true, KEY_NUM9, 15);
        mapKey(true, -6, 17);
        mapKey(true, -7, 18);
        mapKey(true, -8, 19);
    }

    /**
     * Gives key code keyCode the game key number; replace drops the numbers it had, otherwise the
     * number is added to them and becomes the one pollKey reports for that key.
     */
    public static void mapKey(boolean replace, int keyCode, int number) {
        // Game key numbers must stay within 0..31: keyPressed sets bit 1 << number, and Java uses
        // only the low five bits of a shift count.
        Integer code = new Integer(keyCode);
        int[] old = (int[]) keyTable.get(code);
        int[] numbers;
        if (replace || old == null) {
            numbers = new int[] {number};
        } else {
            numbers = new int[old.length + 1];
            System.arraycopy(old, 0, numbers, 0, old.length);
            numbers[old.length] = number;
        }
        // A fresh array is stored each time, so an array already handed out by keyNumbers never
        // changes.
        keyTable.put(code, numbers);
    }

    private int[] keyNumbers(int keyCode) {
        int[] numbers = (int[]) keyTable.get(new Integer(keyCode));
        if (numbers != null) {
            return numbers;
        }
        // Codes of other phones: their game action decides.
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is no key; action 0
            // then matches no case and the key is ignored.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return new int[] {1};
            case DOWN:
                return new int[] {2};
            case LEFT:
                return new int[] {3};
            case RIGHT:
                return new int[] {4};
            case FIRE:
                return new int[] {5};
            default:
                return null;
        }
    }

    protected void keyPressed(int keyCode) {
        int[] numbers = keyNumbers(keyCode);
        if (numbers == null) {
            return;
        }
        synchronized (keyLock) {
            for (int i = 0; i < numbers.length; i++) {
                // Every number of the key is set, so a keypad 2 also mapped as digit 8 counts as
                // both up and digit 2.
                pendingPressed |= 1 << numbers[i];
                heldBits |= 1 << numbers[i];
            }
            // pollKey reports only the last key pressed between two frames.
            pendingKey = numbers[numbers.length - 1];
        }
    }

    protected void keyReleased(int keyCode) {
        int[] numbers = keyNumbers(keyCode);
        if (numbers == null) {
            return;
        }
        synchronized (keyLock) {
            for (int i = 0; i < numbers.length; i++) {
                // Release clears only the held bit; the press stays in pendingPressed, so a tap
                // shorter than a frame is still seen.
                heldBits &= ~(1 << numbers[i]);
            }
        }
    }

    /**
     * The number of the last key pressed before this frame, -1 if none.
     */
    public static int pollKey() {
        return frameKey;
    }

    /**
     * True if game key k was pressed before this frame (since the previous frame).
     */
    public static boolean isKeyPressed(int k) {
        return (pressedBits & (1 << k)) != 0;
    }

    /**
     * True while game key k is held down, and in the frame after it was pressed even if it was
     * already released (a tap shorter than a frame).
     */
    public static boolean isKeyDown(int k) {
        return ((heldBits | pressedBits) & (1 << k)) != 0;
    }

    /**
     * Forgets this frame's presses and the held keys, so no press is handled twice.
     */
    public static void resetKeys() {
        // Pending presses stay, so a key pressed after this frame began still shows in the next
        // frame.
        synchronized (keyLock) {
            pressedBits = 0;
            heldBits = 0;
            frameKey = -1;
        }
    }

    /**
     * After a cinematic: forgets every key, also those pressed since this frame began.
     */
    public static void resetState() {
        synchronized (keyLock) {
            pendingPressed = 0;
            pendingKey = -1;
        }
        resetKeys();
    }

    // ---- drawing on graphics ----

    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    /** Draws text; each '\n' starts a new line below the one before. */
    public static void drawString(String text, int x, int y, int anchor) {
        // Example: "A\nB" at y draws A at y and B one font height lower.
        for (int end; (end = text.indexOf('\n')) >= 0; y += graphics.getFont().getHeight()) {
            graphics.drawString(text.substring(0, end), x, y, anchor);
            text = text.substring(end + 1);
        }
        graphics.drawString(text, x, y, anchor);
    }

    // ---- packs ----

    /**
     * Reads a whole pack from the class path. Pack: u16 count, count x u32 length, then the
     * entries in order (big-endian).
     */
    private static byte[] readPack(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        // A missing path and any read error both become a RuntimeException naming the path.
        if (in == null) {
            throw new RuntimeException("missing resource " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + path + ": " + e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copy of entry index of pack data, or null if the pack has no such entry.
     */
    private static byte[] packEntry(byte[] data, int index) {
        if (data == null) {
            return null;
        }
        // count is unsigned 16-bit; the length table starts at byte 2 and the entry data right
        // after it.
        int count = (data[0] & 0xff) << 8 | data[1] & 0xff;
        if (index < 0 || index >= count) {
            return null;
        }
        int offset = 2 + 4 * count;
        int length = 0;
        // An entry's offset is the sum of the lengths before it. Example: count 3, lengths 10, 20,
        // 5: data starts at 14, and entry 2 is at 14 + 10 + 20 = 44, 5 bytes long.
        for (int i = 0; i <= index; i++) {
            int p = 2 + 4 * i;
            offset += length;
            length = (data[p] & 0xff) << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8
                    | data[p + 3] & 0xff;
        }
        // A copy is returned, so callers may change it without touching the pack.
        byte[] entry = new byte[length];
        System.arraycopy(data, offset, entry, 0, length);
        return entry;
    }

    /**
     * Makes the pack at path (e.g. "/4") the open pack that readResource reads.
     */
    public static void openResource(String path) {
        // Replaces the open pack; entries read before stay valid because they are copies.
        pack = readPack(path);
    }

    public static byte[] readResource(int entry) {
        return packEntry(pack, entry);
    }

    /**
     * Entry of the open pack as the font char map: u16 n, then n x s16 (frame of char code c, -1
     * none). Returns a short[].
     */
    public static Object readCharMap(int entry) {
        byte[] data = packEntry(pack, entry);
        if (data == null) {
            return null;
        }
        int n = (data[0] & 0xff) << 8 | data[1] & 0xff;
        short[] map = new short[n];
        for (int i = 0; i < n; i++) {
            // The cast to short keeps the sign, so -1 in the file stays -1.
            map[i] = (short) ((data[2 + 2 * i] & 0xff) << 8 | data[3 + 2 * i] & 0xff);
        }
        return map;
    }

    public static void closeResource() {
        pack = null;
    }

    /**
     * Loads the sound engine pack and keeps it for the whole game.
     */
    public static void openSoundResource(String path) {
        soundPack = readPack(path);
    }

    // ---- texts ----

    /**
     * Loads entry `entry` of pack `path` into the text table: UTF-8 lines "id<TAB>text", where the
     * two characters \n in a text stand for a line break. Lines without a numeric id before a tab
     * are skipped. Mode 0 empties the table first; any other mode adds to it and replaces equal ids.
     */
    public static void loadTexts(String path, int mode, int entry) {
        // The whole pack is read again on each call, and only this entry is kept.
        byte[] data = packEntry(readPack(path), entry);
        if (data == null) {
            throw new RuntimeException("missing text entry " + entry + " of " + path);
        }
        String all;
        try {
            // An encoding the platform does not support falls back to the platform default.
            all = new String(data, encoding);
        } catch (Exception e) {
            all = new String(data);
        }
        if (mode == 0) {
            texts.clear();
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            start = end + 1;
            // Lines ending in CR LF lose the CR, so it does not end up in the text.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int tab = line.indexOf('\t');
            // A tab at 0 means an empty id; no tab means no text; both lines are skipped.
            if (tab <= 0) {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(line.substring(0, tab).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            texts.put(new Integer(id), unescape(line.substring(tab + 1)));
        }
    }

    private static String unescape(String text) {
        int i = text.indexOf("\\n");
        if (i < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        int from = 0;
        while (i >= 0) {
            sb.append(text.substring(from, i)).append('\n');
            // Skips both characters of the backslash-n pair.
            from = i + 2;
            i = text.indexOf("\\n", from);
        }
        sb.append(text.substring(from));
        return sb.toString();
    }

    /**
     * Character encoding of the text entries (UTF-8 unless set).
     */
    public static void setEncoding(String name) {
        encoding = name;
    }

    /**
     * The text with this id, or null if no loaded entry has it.
     */
    public static String lookupString(int id) {
        return (String) texts.get(new Integer(id));
    }

    /**
     * Name of the text pack of language lang (the language byte of the save): "10" for 10.
     */
    public static String languageFile(int lang) {
        return String.valueOf(lang);
    }

    // ---- record store: one record per name ----

    /**
     * The bytes stored under name, or null if there are none.
     */
    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            // With createIfNecessary false, a store never saved throws and gives null, as does any
            // other failure.
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            // Only the first record the enumeration gives is read; saveRecord keeps one record per
            // store.
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Stores data under name, replacing what was there. A failure leaves the old record.
     */
    public static void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            // The store is created on the first save; later saves overwrite its one record in
            // place.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                int id = store.enumerateRecords(null, null, false).nextRecordId();
                store.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- numbers ----

    /**
     * A random number in [lo, hiExclusive); lo when the range is empty.
     */
    public static int randomRange(int lo, int hiExclusive) {
        if (hiExclusive <= lo) {
            return lo;
        }
        // >>> 1 clears the sign bit, so % gives 0 .. range - 1. Example: randomRange(5, 8) gives
        // 5, 6 or 7.
        return lo + (random.nextInt() >>> 1) % (hiExclusive - lo);
    }

    /**
     * Seeds the random numbers (the game passes its frame counter before a level starts).
     */
    public static void loadResources(int seed) {
        // The same seed gives the same sequence of randomRange results.
        random.setSeed(seed);
    }

    /**
     * a / b in 8.8 fixed point; 0 when b is 0.
     */
    public static int fixedDiv(int a, int b) {
        if (b == 0) {
            return 0;
        }
        // The long keeps a << 8 from overflowing. Example: fixedDiv(768, 512) = 196608 / 512 =
        // 384, that is 1.5.
        return (int) (((long) a << 8) / b);
    }

    public static int fixedSub(int a, int b) {
        return a - b;
    }

    public static int toFixed(int pixels) {
        return pixels << 8;
    }

    public static int toPixels(int fixed) {
        // The arithmetic shift rounds toward minus infinity: toPixels(-128), that is -0.5, gives
        // -1.
        return fixed >> 8;
    }

    /**
     * Camera position (top left, 8.8) that centres world position worldPos (8.8), given half the
     * screen size in 8.8.
     */
    public static int scaleCoord(int worldPos, int halfScreenFixed) {
        // Example: worldPos 100 << 8 with half screen 64 << 8 gives 36 << 8, so the point sits 64
        // pixels from the left edge.
        return worldPos - halfScreenFixed;
    }

    /**
     * sin(degrees) in 8.8 fixed point (-256..256); any int angle.
     */
    public static int lookupSine(int degrees) {
        // Java % keeps the sign of degrees: -30 % 360 is -30, turned into 330 here.
        int d = degrees % 360;
        if (d < 0) {
            d += 360;
        }
        // Each quadrant mirrors the 0..90 table. Example: 135 gives SINES[45] = 181; 330 gives
        // -SINES[30] = -128.
        if (d <= 90) {
            return SINES[d];
        }
        if (d <= 180) {
            return SINES[180 - d];
        }
        if (d <= 270) {
            return -SINES[d - 180];
        }
        return -SINES[360 - d];
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static void copyArray(short[] src, int srcPos, short[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
}
