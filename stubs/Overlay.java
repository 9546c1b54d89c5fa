import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for an ad service: the promotion ("more games") overlay that the game menu links to.
 * The service itself is not part of this game. This stand-in keeps the menu entry and its
 * pointer, and shows a plain panel with the entry's title that the select or back key closes.
 */
final class Overlay {
    private static final int SLOT_SELECT = 25;
    private static final int SLOT_BACK = 26;

    private static int width = 128;
    private static int height = 160;
    private static String title = "";

    static void init(GloftTER4 midlet, ResourceLoader canvas, int w, int h) {
        width = w;
        height = h;
    }

    /**
     * -1 no entry in the game menu; 0, 1, 2 the entry with text 41, 42 or 43. Always 0 here.
     */
    static int getOverlayState() {
        return 0;
    }

    /**
     * True while the menu shows the entry, with its pointer.
     */
    static boolean isShown() {
        return getOverlayState() >= 0;
    }

    static void drawPointer(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    static void open(String panelTitle, int mode) {
        title = panelTitle != null ? panelTitle : "";
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawRect(4, 4, width - 9, height - 9);
        g.drawString(title, width >> 1, (height - g.getFont().getHeight()) >> 1,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Key slot of the game (25 select, 26 back): true when the panel closes.
     */
    static boolean handleKey(int slot) {
        return slot == SLOT_SELECT || slot == SLOT_BACK;
    }

    static boolean isNewRecord() {
        return false;
    }
}
