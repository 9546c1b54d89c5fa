import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Rasterises glyphs of a TrueType font once, for make_data.py (not part of the game or of the
 * Maven build). Usage: java FontRaster.java FONT.ttf PIXELSIZE CHARS
 * Prints one line "top bottom" (the ink rows shared by all glyphs), then per character
 * "code width row row ..." where each row is a string of 0/1 of the glyph's trimmed width.
 */
public class FontRaster {
    public static void main(String[] args) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(args[0])).deriveFont(Float.parseFloat(args[1]));
        String chars = args[2];
        // Each glyph is drawn into its own 64 px square with the baseline at (8, 40). Ink that
        // falls outside this square is lost.
        int box = 64;
        boolean[][][] ink = new boolean[chars.length()][][];
        // top and bottom are shared by all glyphs, so every glyph prints the same number of rows.
        // If no glyph has ink, top stays 64 and bottom stays -1, and every glyph prints with width
        // 0.
        int top = box, bottom = -1;
        for (int i = 0; i < chars.length(); i++) {
            BufferedImage img = new BufferedImage(box, box, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // With antialiasing off, each pixel is either fully inked or blank, so one threshold
            // splits them cleanly.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            // Without fractional metrics, glyphs sit on whole pixels, so the same character
            // rasterises the same way every time.
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setFont(font);
            g.drawString(String.valueOf(chars.charAt(i)), 8, 40);
            g.dispose();
            ink[i] = new boolean[box][box];
            for (int y = 0; y < box; y++) {
                for (int x = 0; x < box; x++) {
                    // The image starts black. A pixel whose low (blue) byte is above 127 counts as
                    // ink.
                    if ((img.getRGB(x, y) & 0xFF) > 127) {
                        ink[i][y][x] = true;
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        StringBuilder out = new StringBuilder();
        out.append(top).append(' ').append(bottom).append('\n');
        for (int i = 0; i < chars.length(); i++) {
            int left = box, right = -1;
            for (int y = 0; y < box; y++) {
                for (int x = 0; x < box; x++) {
                    if (ink[i][y][x]) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            // The character is printed as its numeric code, so a space or other awkward character
            // still parses as a number.
            out.append((int) chars.charAt(i)).append(' ');
            // A glyph without ink, such as a space, is printed as width 0 with no rows.
            if (right < 0) {
                out.append(0).append('\n');
                continue;
            }
            out.append(right - left + 1);
            // The rows come from the shared top..bottom band, not the glyph's own, so all glyphs
            // line up on one baseline.
            for (int y = top; y <= bottom; y++) {
                out.append(' ');
                for (int x = left; x <= right; x++) {
                    out.append(ink[i][y][x] ? '1' : '0');
                }
            }
            out.append('\n');
        }
        System.out.print(out);
    }
}
