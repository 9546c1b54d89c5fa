import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundSettings extends GameCanvas implements GameConstants
{
    public static int region;
    public static boolean paused;
    public static int animTick;
    public static int aimTimer;
    public static int bonusPoints;
    public static boolean isPaused;
    public static String levelName;
    public static String loadStatusText;
    /**
     * itemCount must not exceed these 20 entries, since wrapped indexes reach itemCount - 1.
     */
    public static int[] menuItems = new int[20];
    public static int selectedItem;
    public static int lastMenuAction;
    public static int itemCount;
    public static int cursor;
    public static int fadeLevel;
    public static int animOffset = 9999;
    public static final int[] POKE_DEFAULTS;
    public static final int[] directionTable;
    static int frameCount;
    static int cursorPos;
    public static int lastMessageTime;
    public static int auxCounter;
    public static int banpoOn;
    public static Image[] images;
    public static SoundInfo[] fonts;
    public static int checksum;
    public static int progress;
    public static int baseTime;
    public static int elapsedTime;
    public static boolean dialogOpen;
    public static boolean isActive;
    public static int currentLevel;
    public static GameObject camera;
    public static GameObject currentGame;
    public static GameObject activeEntity;
    public static int characterType;
    public static boolean bonusFlag;
    public static byte[] slot;
    public static int loadStep;
    public static int loadSubStep;
    public static int autoExitTicks;
    public static boolean autoExit;
    public static boolean exitRequested;
    public static final String[] labelKeys;
    static boolean cinematicPlaying;
    static int highlightIndex;
    static GameObject gameFlow;

    /**
     * Draws up to min(itemCount, cursor) rows 14 px apart, centred on anchorY and starting at
     * lastMenuAction. For example, 5 rows put the first at anchorY - 28.
     */
    private static void drawMenuItems(final Graphics graphics, final int anchorY) {
        int iconX = -1;
        int iconY = -1;
        int startY = anchorY - ((((SoundSettings.itemCount < SoundSettings.cursor) ? SoundSettings.itemCount : SoundSettings.cursor) - 1) * 14 >> 1);
        for (int i = 0; i < ((SoundSettings.itemCount < SoundSettings.cursor) ? SoundSettings.itemCount : SoundSettings.cursor); ++i) {
            // The modulo wraps the window round the list. A negative lastMenuAction gives a
            // negative index, whose row is skipped but still takes its 14 px.
            final int actionIndex = (SoundSettings.lastMenuAction + i) % SoundSettings.itemCount;
            if (actionIndex >= 0) {
                // The low 28 bits hold the text key. The top bit gives style 3 and no selection
                // marker.
                String text = lookupText(SoundSettings.menuItems[actionIndex] & 0xFFFFFFF);
                if ((SoundSettings.menuItems[actionIndex] & 0xFFFFFFF) == 0x19) {
                    if (isSaveEnabled()) {
                        text = String.valueOf(text) + "  " + lookupText(27);
                    }
                    else {
                        text = String.valueOf(text) + "  " + lookupText(28);
                    }
                }
                SoundSettings.fonts[3].setText(text.toUpperCase());
                final int textWidth = SoundInfo.measureWidth();
                if ((SoundSettings.menuItems[actionIndex] & 0x80000000) == 0x80000000) {
                    SoundSettings.fonts[3].setStyle(3);
                }
                else if (i + SoundSettings.lastMenuAction == SoundSettings.selectedItem) {
                    SoundSettings.fonts[3].setStyle(1);
                    SoundSettings.fonts[9].draw(GameCanvas.canvas, 117, SoundSettings.screenWidth() >> 1, startY - 1, 0);
                }
                else {
                    SoundSettings.fonts[3].setStyle(0);
                }
                boolean scrolling = false;
                final int spacing = SoundSettings.fonts[3].spacing;
                // These compare the whole value, so an entry with high flag bits set never
                // scrolls.
                if (SoundSettings.menuItems[actionIndex] == 41 || SoundSettings.menuItems[actionIndex] == 42) {
                    scrolling = true;
                    SoundSettings.fonts[3].setStyle(2);
                }
                if (SoundSettings.menuItems[actionIndex] == 43) {
                    scrolling = true;
                    SoundSettings.fonts[3].setStyle(2);
                    // spacing belongs to the shared font, so it is restored after every row.
                    SoundSettings.fonts[3].spacing = spacing - 2;
                }
                // Entries too wide for the menu scroll horizontally inside a clip
                if (scrolling && textWidth > GameConstants.menuBottom) {
                    GameCanvas.canvas.setClip(11, 0, GameConstants.menuBottom, SoundSettings.screenHeight());
                    // scrollX stays between the negative overflow width and 0. While progress is
                    // positive the text holds at its start, so the reset to 30 gives a pause
                    // before each pass.
                    final int scrollX = GameCanvas.min(0, GameCanvas.max(SoundSettings.screenWidth() - 42 - textWidth, SoundSettings.progress));
                    SoundSettings.fonts[3].drawText(graphics, text.toUpperCase(), 21 + scrollX, startY, 6);
                    GameCanvas.canvas.setClip(0, 0, SoundSettings.screenWidth(), SoundSettings.screenHeight());
                    // progress is shared, so every scrolling row drawn in a frame advances it.
                    SoundSettings.progress -= 40 * GameCanvas.scale >> 10;
                    if (10 + SoundSettings.progress + textWidth + 30 < GameConstants.menuBottom) {
                        SoundSettings.progress = 30;
                    }
                }
                else {
                    SoundSettings.fonts[3].drawText(graphics, text.toUpperCase(), SoundSettings.screenWidth() >> 1, startY, 3);
                }
                SoundSettings.fonts[3].spacing = spacing;
                // Only the last scrolling row's pointer position is kept; the pointer is drawn
                // once after the loop.
                if (Overlay.isShown() && scrolling) {
                    if (textWidth <= 60) {
                        iconX = (SoundSettings.screenWidth() + textWidth >> 1) + 1;
                        iconY = startY - 2;
                    }
                    else {
                        // A wide label puts the pointer under its row, with x capped at 100.
                        iconX = GameCanvas.min(100, (SoundSettings.screenWidth() + textWidth >> 1) - 15);
                        iconY = startY + 13;
                    }
                }
            }
            startY += 14;
        }
        if (iconX != -1 || iconY != -1) {
            Overlay.drawPointer(graphics, SoundSettings.images[1], iconX, iconY, 6);
        }
    }

    private static void drawBackground(final Graphics graphics) {
        if (SoundSettings.images[0] != null) {
            graphics.drawImage(SoundSettings.images[0], 0, 0, 0);
        }
    }

    private static void drawScrollBounds(final Graphics graphics, final int centerY) {
        final int topY = centerY - ((((SoundSettings.itemCount < SoundSettings.cursor) ? SoundSettings.itemCount : SoundSettings.cursor) - 1) * 14 >> 1);
        final int bounce = 17 + (2 * GameCanvas.lookupSine(SoundSettings.aimTimer >> 1) >> 8);
        // Each arrow is drawn in an 18 x 15 clip after repainting the background there, which
        // erases the previous arrow.
        GameCanvas.canvas.setClip((SoundSettings.screenWidth() >> 1) - 9, topY - bounce - 7, 18, 15);
        if (SoundSettings.images[0] != null) {
            drawBackground(graphics);
        }
        SoundSettings.fonts[9].draw(GameCanvas.canvas, 72, SoundSettings.screenWidth() >> 1, topY - bounce, 0);
        // Matches the last row's y in drawMenuItems.
        final int bottomY = topY + 14 * ((SoundSettings.itemCount < SoundSettings.cursor) ? SoundSettings.itemCount : SoundSettings.cursor) - 14;
        GameCanvas.canvas.setClip((SoundSettings.screenWidth() >> 1) - 9, bottomY + bounce - 7, 18, 15);
        if (SoundSettings.images[0] != null) {
            drawBackground(graphics);
        }
        SoundSettings.fonts[9].draw(GameCanvas.canvas, 60, SoundSettings.screenWidth() >> 1, bottomY + bounce, 0);
        // Keeps the last bounce; it holds 9999 until this first runs.
        SoundSettings.animOffset = bounce;
        GameCanvas.canvas.setClip(0, 0, SoundSettings.screenWidth(), SoundSettings.screenHeight());
    }

    private static void drawSmallItems(final Graphics graphics, final int centerY) {
        SoundSettings.fonts[3].setStyle(0);
        // Rows here are 12 px apart, so half the span is (n - 1) * 6.
        int y = centerY - (((SoundSettings.itemCount < SoundSettings.cursor) ? SoundSettings.itemCount : SoundSettings.cursor) - 1) * 6;
        for (int i = 0; i < ((SoundSettings.itemCount < SoundSettings.cursor) ? SoundSettings.itemCount : SoundSettings.cursor); ++i) {
            final int actionIndex = (SoundSettings.lastMenuAction + i) % SoundSettings.itemCount;
            if (actionIndex >= 0) {
                String text = lookupText(SoundSettings.menuItems[actionIndex] & 0xFFFFFFF);
                if ((SoundSettings.menuItems[actionIndex] & 0xFFFFFFF) == 0x19) {
                    if (isSaveEnabled()) {
                        text = String.valueOf(text) + "  " + lookupText(27);
                    }
                    else {
                        text = String.valueOf(text) + "  " + lookupText(28);
                    }
                }
                SoundSettings.fonts[3].setText(text.toUpperCase());
                final int textHeight = SoundInfo.measureHeight();
                if (i + SoundSettings.lastMenuAction == SoundSettings.selectedItem) {
                    SoundSettings.fonts[3].setStyle(1);
                    SoundSettings.fonts[9].draw(GameCanvas.canvas, 117, SoundSettings.screenWidth() >> 1, y - (textHeight >> 1) + 2, 0);
                }
                else {
                    SoundSettings.fonts[3].setStyle(0);
                }
                SoundSettings.fonts[3].drawText(graphics, text.toUpperCase(), SoundSettings.screenWidth() >> 1, y, 3);
            }
            y += 12;
        }
    }

    private static void drawDefaultList(final Graphics graphics) {
        int y = 80 - (((SoundSettings.itemCount < SoundSettings.cursor) ? SoundSettings.itemCount : SoundSettings.cursor) - 1) * 14 / 2;
        for (int i = 0; i < ((SoundSettings.itemCount < SoundSettings.cursor) ? SoundSettings.itemCount : SoundSettings.cursor); ++i) {
            final int index = (SoundSettings.lastMenuAction + i) % SoundSettings.itemCount;
            if (index >= 0) {
                // Labels come from keys 208 onward by row position, not by the wrapped index.
                final String label = lookupText(208 + i);
                if (i + SoundSettings.lastMenuAction == SoundSettings.highlightIndex) {
                    SoundSettings.fonts[3].setStyle(1);
                    SoundSettings.fonts[9].draw(GameCanvas.canvas, 117, SoundSettings.screenWidth() >> 1, y - 1, 0);
                }
                else {
                    SoundSettings.fonts[3].setStyle(0);
                }
                final int spacing = SoundSettings.fonts[3].spacing;
                SoundSettings.fonts[3].drawText(graphics, label.toUpperCase(), SoundSettings.screenWidth() >> 1, y, 3);
                SoundSettings.fonts[3].spacing = spacing;
            }
            y += 14;
        }
    }

    private static String formatTemplate(final String pattern, final String arg) {
        // With one argument only %s0 can be filled.
        return formatTemplateArgs(pattern, new String[] { arg });
    }

    // Replaces "%s0".."%s9" placeholders with the matching argument
    private static String formatTemplateArgs(final String pattern, final String[] args) {
        String result = "";
        final int index = pattern.indexOf('%');
        if (index < 0) {
            return pattern;
        }
        int start = 0;
        int pos = index;
        do {
            pos = pattern.indexOf('%', pos);
            // With no further '%', or one at the very end, the rest is copied as it stands and the
            // loop ends.
            if (pos < 0 || pos == pattern.length() - 1) {
                result = String.valueOf(result) + pattern.substring(start);
                pos = -1;
            }
            else {
                if (pattern.charAt(pos + 1) != 's') {
                    new StringBuffer("Invalid string format pattern '").append(pattern).append("'");
                }
                // This reads two characters past the '%', so a '%' one place from the end makes
                // charAt throw. A non-digit there skips that '%' and keeps it in the output.
                final int argIndex = pattern.charAt(pos + 2) - 48;
                if (argIndex < 0 || argIndex > 9) {
                    ++pos;
                    continue;
                }
                // For example, "Hi %s0!" with {"Bo"} gives "Hi Bo!". A digit past the end of args
                // throws ArrayIndexOutOfBoundsException.
                result = String.valueOf(String.valueOf(result) + pattern.substring(start, pos)) + args[argIndex];
                start = pos + 3;
                pos = start;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * Never returns null; a missing key gives an empty string, so callers can upper-case or
     * concatenate the result.
     */
    static String lookupText(final int key) {
        final String lookupString = GameCanvas.lookupString(key);
        if (lookupString != null) {
            return lookupString;
        }
        return "";
    }

    public static final boolean hasFlag(final int flags, final int mask) {
        return (flags & mask) != 0x0;
    }

    public static final int combineFlags(final int flags, final int mask) {
        return flags | mask;
    }

    public static final int clearFlags(final int flags, final int mask) {
        return flags & ~mask;
    }

    public static boolean isDelayElapsed(final int direction, final long delay) {
        // True only while the key is held and at least delay ms have passed since
        // GameCanvas.lastTickTime.
        return isKeyPressed(direction) && System.currentTimeMillis() - GameCanvas.lastTickTime >= delay;
    }

    // Directions 0..7 go clockwise from up; diagonals accept both key combinations
    public static boolean isKeyPressed(final int direction) {
        boolean pressed = false;
        // Any other direction returns false.
        switch (direction) {
            case 0: {
                if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8)) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 1: {
                if ((GameCanvas.isKeyDown(1) && GameCanvas.isKeyDown(4)) || GameCanvas.isKeyDown(9) || (GameCanvas.isKeyDown(8) && GameCanvas.isKeyDown(12))) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 2: {
                if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 3: {
                if ((GameCanvas.isKeyDown(2) && GameCanvas.isKeyDown(4)) || GameCanvas.isKeyDown(15) || (GameCanvas.isKeyDown(14) && GameCanvas.isKeyDown(12))) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 4: {
                if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14)) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 5: {
                if ((GameCanvas.isKeyDown(2) && GameCanvas.isKeyDown(3)) || GameCanvas.isKeyDown(13) || (GameCanvas.isKeyDown(14) && GameCanvas.isKeyDown(10))) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 6: {
                if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
                    pressed = true;
                    break;
                }
                break;
            }
            case 7: {
                if ((GameCanvas.isKeyDown(1) && GameCanvas.isKeyDown(3)) || GameCanvas.isKeyDown(7) || (GameCanvas.isKeyDown(8) && GameCanvas.isKeyDown(10))) {
                    pressed = true;
                    break;
                }
                break;
            }
        }
        return pressed;
    }

    // Octagonal approximation of sqrt(dx * dx + dy * dy)
    public static int approxDistance(final int dx, final int dy) {
        final int absX = (dx < 0) ? (-dx) : dx;
        final int absY = (dy < 0) ? (-dy) : dy;
        final int smaller = GameCanvas.min(absX, absY);
        // This is max + 0.3125 * min before truncation. For example, 300 and 400 give 700 - 150 -
        // 75 + 18 = 493 against a true 500. Small inputs lose more: 3 and 4 give 6.
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
    }

    public static boolean isWithinRange(final int[] from, final int[] to, final int range) {
        return isWithinDistance(from[0], from[1], to[0], to[1], range);
    }

    public static boolean isWithinDistance(final int x1, final int y1, final int x2, final int y2, final int range) {
        // A distance equal to range counts as outside.
        return approxDistance(x1 - x2, y1 - y2) < range;
    }

    public static final int[] subtractVectors(final int[] left, final int[] right) {
        final int[] result;
        (result = new int[2])[0] = left[0] - right[0];
        result[1] = left[1] - right[1];
        return result;
    }

    public static final int[] newVector() {
        return new int[2];
    }

    public static final int[] newVectorOf(final int x, final int y) {
        final int[] vector = new int[2];
        setVector(vector, x, y);
        return vector;
    }

    private static void setVector(final int[] vector, final int x, final int y) {
        vector[0] = x;
        vector[1] = y;
    }

    public static final void normalizeVector(final int[] vector) {
        final int length;
        // Vectors shorter than 4 are left unscaled, which also avoids dividing by zero.
        if ((length = approxDistance(vector[0], vector[1])) < 4) {
            return;
        }
        vector[0] = GameCanvas.toFixed(vector[0]) / length;
        vector[1] = GameCanvas.toFixed(vector[1]) / length;
    }

    private static int dotProduct(final int[] left, final int[] right) {
        // Each product is shifted by 8 separately, so 256 acts as 1.0 and negative terms round
        // down.
        return (left[0] * right[0] >> 8) + (left[1] * right[1] >> 8);
    }

    // Refines the coarse direction to one of 32 steps using the neighbouring unit vectors
    public static int findDirection(final int[] from, final int[] to) {
        final int quadrant = quadrantBetween(from, to);
        final int[] dir = subtractVectors(from, to);
        normalizeVector(dir);
        // index is the quadrant's entry among the 16 unit vectors. Results double it, so exact
        // hits are even and in-between directions odd. For example, quadrant 3 gives index 6: an
        // exact match returns 12, leaning to vector 5 returns 11, and leaning to vector 7 returns
        // 13.
        final int index = quadrant << 1;
        if (dotProduct(GameObject.unitVectors[index], dir) >= 254) {
            return index << 1;
        }
        // Adding 15 wraps index 0 round to 15 without a negative remainder.
        final int prev = (index + 15) % 16;
        final int next = (index + 1) % 16;
        final int prevDot = dotProduct(GameObject.unitVectors[prev], dir);
        final int nextDot = dotProduct(GameObject.unitVectors[next], dir);
        int bestDot;
        int best;
        if (prevDot > nextDot) {
            bestDot = prevDot;
            best = prev;
        }
        else {
            // Equal neighbour scores keep the coarse direction.
            if (prevDot >= nextDot) {
                return index << 1;
            }
            bestDot = nextDot;
            best = next;
        }
        if (bestDot >= 254) {
            return best << 1;
        }
        if (best == prev) {
            return ((best << 1) + 1) % 32;
        }
        return ((best << 1) + 31) % 32;
    }

    public static int snapDirection(final int[] from, final int[] to) {
        final int quadrant = quadrantBetween(from, to);
        final int[] dir = subtractVectors(from, to);
        normalizeVector(dir);
        int index = quadrant << 1;
        // Unlike findDirection this returns a 0..15 vector index, with a looser threshold. Ties
        // keep the coarse index.
        if (dotProduct(GameObject.unitVectors[index], dir) >= 251) {
            return index;
        }
        final int prev = (index + 15) % 16;
        final int next = (index + 1) % 16;
        final int prevDot = dotProduct(GameObject.unitVectors[prev], dir);
        final int nextDot = dotProduct(GameObject.unitVectors[next], dir);
        if (prevDot > nextDot) {
            index = prev;
        }
        else if (prevDot < nextDot) {
            index = next;
        }
        return index;
    }

    public static int directionBetween(final int x1, final int y1, final int x2, final int y2) {
        return quadrantBetween(new int[] { x1, y1 }, new int[] { x2, y2 });
    }

    public static int quadrantBetween(final int[] from, final int[] to) {
        final int dx = from[0] - to[0];
        final int dy = from[1] - to[1];
        final int coarseX = ((dx < 0) ? (-dx) : dx) >> 10;
        final int coarseY = ((dy < 0) ? (-dy) : dy) >> 10;
        int octant = 0;
        // An offset under 1024 on an axis counts as zero there. x is tested first, and equal
        // points return 0.
        if (coarseX == 0) {
            if (dy > 0) {
                return 4;
            }
            return 0;
        }
        if (coarseY == 0) {
            if (dx > 0) {
                return 2;
            }
            return 6;
        }
        // coarseX is |dx| >> 10, so slope is about |dy| * 1024 / |dx|. For example, dx 4096 and dy
        // 2048 give coarseX 4 and slope 512.
        final int slope = ((dy < 0) ? (-dy) : dy) / coarseX;
        // Bit 2 is set when dx > 0 and bit 1 when dy > 0. Bit 0 marks shallow vectors (slope <
        // 424) in octants 0 and 6, and steep ones (slope > 2472) in the others. directionTable
        // maps the result.
        if (dx > 0) {
            octant = 4;
        }
        if (dy > 0) {
            octant |= 0x2;
        }
        if (octant == 0 || octant == 6) {
            if (slope < 424) {
                octant |= 0x1;
            }
        }
        else if (slope > 2472) {
            octant |= 0x1;
        }
        return SoundSettings.directionTable[octant];
    }

    public static int findFacing(final int[] from, final int[] to) {
        final int[] dir = subtractVectors(from, to);
        normalizeVector(dir);
        final int dotRight = dotProduct(GameObject.axisVectors[2], dir);
        final int dotDown = dotProduct(GameObject.axisVectors[4], dir);
        final int dotLeft = dotProduct(GameObject.axisVectors[6], dir);
        final int dotUp = dotProduct(GameObject.axisVectors[0], dir);
        if (dotRight > 181) {
            return 2;
        }
        if (dotDown > 181) {
            return 4;
        }
        if (dotLeft > 181) {
            return 6;
        }
        if (dotUp > 181) {
            return 0;
        }
        // Also reached for a zero or very short direction, because it stays unscaled and every dot
        // product then falls below 181.
        return 2;
    }

    public static final int vectorLength(final int[] vector) {
        return approxDistance(vector[0], vector[1]);
    }

    public static final void scaleVector(final int factor, final int[] vector) {
        // Factor 256 keeps the vector and 128 halves it. The product must fit an int before the
        // shift.
        vector[0] = factor * vector[0] >> 8;
        vector[1] = factor * vector[1] >> 8;
    }

    public static final int directionToTarget(final int[] position) {
        return quadrantBetween(position, GameObject.origin);
    }

    public static boolean hasCapacityFor(final int since, final int duration) {
        // The difference still works across an animTick wrap as long as the gap fits an int.
        return SoundSettings.animTick - since >= duration;
    }

    public static int remainingAfter(final int since) {
        return SoundSettings.animTick - since;
    }

    public static final int randomBetween(final int low, final int high) {
        return GameCanvas.randomInt(low, high + 1);
    }

    // Swept box test: returns the entry time along the velocity, or -1 if the boxes never overlap
    public static int computeSweepTime(final int[] mover, final int[] obstacle, final int[] velocity) {
        // Entry only rises from 0 and exit only falls from 65536, so the result is 0..256 or -1. A
        // pair already overlapping gives 0, and a contact beyond this step gives -1.
        long entry = 0L;
        long exit = 65536L;
        // With no motion on an axis the boxes must already overlap on it. Touching edges count as
        // apart.
        if (velocity[0] == 0) {
            if (mover[0] >= obstacle[2] || mover[2] <= obstacle[0]) {
                return -1;
            }
        }
        else {
            // Times are 16.16 fractions of one velocity step, and long arithmetic keeps the << 16
            // from overflowing an int. Both mover edges are shifted 256 against the sign of the
            // velocity before dividing.
            long near = ((long)(mover[0] - ((velocity[0] > 0) ? 256 : -256) - obstacle[2]) << 16) / velocity[0];
            long far = ((long)(mover[2] - ((velocity[0] > 0) ? 256 : -256) - obstacle[0]) << 16) / velocity[0];
            if (near > far) {
                final long swap = near;
                near = far;
                far = swap;
            }
            if (near > entry) {
                entry = near;
            }
            if (far < exit) {
                exit = far;
            }
            if (entry > exit) {
                return -1;
            }
        }
        if (velocity[1] == 0) {
            if (mover[1] >= obstacle[3] || mover[3] <= obstacle[1]) {
                return -1;
            }
        }
        else {
            long near = ((long)(mover[1] - ((velocity[1] > 0) ? 256 : -256) - obstacle[3]) << 16) / velocity[1];
            long far = ((long)(mover[3] - ((velocity[1] > 0) ? 256 : -256) - obstacle[1]) << 16) / velocity[1];
            if (near > far) {
                final long swap = near;
                near = far;
                far = swap;
            }
            if (near > entry) {
                entry = near;
            }
            if (far < exit) {
                exit = far;
            }
            if (entry > exit) {
                return -1;
            }
        }
        return (int)(entry >> 8);
    }

    public static final void subtractInto(final int[] left, final int[] right, final int[] result) {
        result[0] = left[0] - right[0];
        result[1] = left[1] - right[1];
    }

    public static final void addInto(final int[] left, final int[] right, final int[] result) {
        result[0] = left[0] + right[0];
        result[1] = left[1] + right[1];
    }

    public static final void copyVector(final int[] target, final int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    public static boolean segmentIntersectsRect(final int[] rect, final int x1, final int y1, final int x2, final int y2) {
        final int[] box = new int[4];
        box[0] = rect[0];
        box[1] = rect[1];
        box[2] = rect[2];
        box[3] = rect[3];
        // Rejects only when both ends lie past the same edge. Ends touching an edge are not
        // rejected.
        if ((x1 < box[0] && x2 < box[0]) || (x1 > box[2] && x2 > box[2]) || (y1 < box[1] && y2 < box[1]) || (y1 > box[3] && y2 > box[3])) {
            return false;
        }
        // box is a copy, so the caller's rect is left unchanged. Translating puts x1,y1 at the
        // origin for the cross products.
        box[0] -= x1;
        box[1] -= y1;
        box[2] -= x1;
        box[3] -= y1;
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        // Side of the line on which each corner of the box lies
        final int side1 = dx * -box[1] + dy * box[0];
        final int side2 = dx * -box[3] + dy * box[0];
        final int side3 = dx * -box[1] + dy * box[2];
        final int side4 = dx * -box[3] + dy * box[2];
        // Zero means a corner lies on the line. Only all four corners strictly on one side reject
        // the segment.
        if ((side1 < 0 && side2 < 0 && side3 < 0 && side4 < 0) || (side1 > 0 && side2 > 0 && side3 > 0 && side4 > 0)) {
            return false;
        }
        return true;
    }

    private static void clampCameraToWalls() {
        for (GameObject obj = GameObject.firstObject; obj != null; obj = obj.next) {
            // View coordinates carry 8 fractional bits, hence the screen size << 8. Only type 4
            // objects in category 8 with flag 0x1000 that overlap the view push it.
            if (obj.type == 4 && obj.categories[0] == 8 && (obj.flags & 0x1000) != 0x0 && obj.bounds[0] < SoundSettings.camera.viewX + (SoundSettings.screenWidth() << 8) && obj.bounds[2] > SoundSettings.camera.viewX && obj.bounds[1] < SoundSettings.camera.viewY + (SoundSettings.screenHeight() << 8) && obj.bounds[3] > SoundSettings.camera.viewY) {
                // A wider-than-tall wall pushes the view vertically: starting in the upper half
                // puts the view top at its bottom, otherwise the view bottom at its top. Taller
                // walls push horizontally the same way, and later walls test against the view
                // already moved.
                if (obj.bounds[2] - obj.bounds[0] > obj.bounds[3] - obj.bounds[1]) {
                    if (obj.bounds[1] < SoundSettings.camera.viewY + (SoundSettings.screenHeight() >> 1 << 8)) {
                        SoundSettings.camera.viewY = obj.bounds[3];
                    }
                    else {
                        SoundSettings.camera.viewY = obj.bounds[1] - (SoundSettings.screenHeight() << 8);
                    }
                }
                else if (obj.bounds[0] < SoundSettings.camera.viewX + (SoundSettings.screenWidth() >> 1 << 8)) {
                    SoundSettings.camera.viewX = obj.bounds[2];
                }
                else {
                    SoundSettings.camera.viewX = obj.bounds[0] - (SoundSettings.screenWidth() << 8);
                }
            }
        }
    }

    /**
     * Old entities are dropped and currentGame cleared before the level named by
     * labelKeys[currentLevel] loads. The collector runs only once those references are gone.
     */
    private static void unloadLevel() {
        SoundSettings.cinematicPlaying = false;
        SoundSettings.isActive = true;
        SoundSettings.autoExit = false;
        SoundSettings.autoExitTicks = 0;
        SoundSettings.exitRequested = false;
        SoundSettings.cursorPos = 0;
        SoundSettings.loadStep = 0;
        SoundSettings.loadSubStep = 0;
        stopAllSegments();
        executeScriptCommand(132, 0, 0, -1, -1);
        SoundSettings.loadStatusText = "UNLOAD ENTITIES --";
        // Failures while unloading are swallowed so that loading still goes on.
        try {
            GameObject.loader = null;
            GameObject.unloadAll();
            GameObject.releaseResources();
        }
        catch (Exception ex) {}
        SoundSettings.currentGame = null;
        GameCanvas.loadLevel(SoundSettings.labelKeys[SoundSettings.currentLevel]);
        applyData(GameCanvas.readResource(4));
        GameCanvas.clearCache();
        GameObject.reset();
        if (SoundSettings.dialogOpen) {
            resetLevel();
        }
        else {
            // currentGame was set to null above, so this branch needs the loading calls to have
            // set it again, or it throws.
            executeScriptCommand(113, SoundSettings.currentGame.spawnId, -1, -1, -1);
            SoundSettings.activeEntity = SoundSettings.currentGame;
        }
        SoundSettings.gameFlow = null;
        System.gc();
    }

    private static void initSaveData() throws Exception {
        // 69 bytes cover every index saveGameState writes, the highest being 63.
        SoundSettings.slot = new byte[69];
        SoundSettings.slot[9] = 1;
        SoundSettings.slot[4] = 1;
        SoundSettings.slot[8] = 0;
        SoundSettings.slot[0] = (byte)SoundSettings.POKE_DEFAULTS[0];
        SoundSettings.characterType = 0;
        SoundSettings.elapsedTime = 0;
        SoundSettings.baseTime = 0;
        SoundSettings.banpoOn = 0;
    }

    // Packs the current state big-endian into the save slot and writes it to the record store
    private static void saveGameState() {
        try {
            // Volume is written even when bonusFlag is set; the other fields then keep what the
            // slot already holds.
            SoundSettings.slot[2] = (byte)FILEclass.volume;
            if (!SoundSettings.bonusFlag) {
                // Layout is 41..44 ammo state, 45..48 banpoOn, 24..27 elapsedTime and 60..63
                // checksum, high byte first. For example, 0x01020304 is stored as 1, 2, 3, 4.
                final int ammoState = packAmmoState();
                SoundSettings.slot[41] = (byte)(ammoState >>> 24);
                SoundSettings.slot[42] = (byte)(ammoState >>> 16);
                SoundSettings.slot[43] = (byte)(ammoState >>> 8);
                SoundSettings.slot[44] = (byte)(ammoState & 0xFF);
                SoundSettings.slot[45] = (byte)(SoundSettings.banpoOn >>> 24);
                SoundSettings.slot[46] = (byte)(SoundSettings.banpoOn >>> 16);
                SoundSettings.slot[47] = (byte)(SoundSettings.banpoOn >>> 8);
                SoundSettings.slot[48] = (byte)(SoundSettings.banpoOn & 0xFF);
                SoundSettings.slot[24] = (byte)(SoundSettings.elapsedTime >>> 24);
                SoundSettings.slot[25] = (byte)(SoundSettings.elapsedTime >>> 16);
                SoundSettings.slot[26] = (byte)(SoundSettings.elapsedTime >>> 8);
                SoundSettings.slot[27] = (byte)(SoundSettings.elapsedTime & 0xFF);
                // baseTime records the elapsed time as of this save.
                SoundSettings.baseTime = SoundSettings.elapsedTime;
                // Only the low 8 bits are kept, so values above 127 read back negative.
                SoundSettings.slot[8] = (byte)SoundSettings.characterType;
                SoundSettings.slot[60] = (byte)(SoundSettings.checksum >>> 24);
                SoundSettings.slot[61] = (byte)(SoundSettings.checksum >>> 16);
                SoundSettings.slot[62] = (byte)(SoundSettings.checksum >>> 8);
                SoundSettings.slot[63] = (byte)(SoundSettings.checksum & 0xFF);
            }
            // Any failure, including a slot never created, is dropped silently and nothing is
            // stored.
            GameCanvas.saveRecord("FarCry2_v013", SoundSettings.slot);
        }
        catch (Exception ex) {}
    }
}
