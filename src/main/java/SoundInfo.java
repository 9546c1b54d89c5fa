import javax.microedition.lcdui.Graphics;

/**
 * A frame set read from one pack entry: frames made of flat rectangles and 1-bit masks, the
 * palettes that colour them and the animations that SoundBase plays. With a char map it is also a
 * bitmap font (one frame per glyph).
 *
 * Entry format, big-endian:
 * <pre>
 * u8  paletteCount
 *     per palette: u8 colourCount, colourCount x u24 RGB
 * u16 frameCount
 *     per frame: s16 offsetX, s16 offsetY (top-left corner relative to the draw point),
 *                u8 width, u8 height, u8 partCount
 *     per part:  u8 kind (0 filled rectangle, 1 mask), u8 colour index, u8 x, u8 y (inside the
 *                frame), u8 width, u8 height, kind 1 only: (width * height + 7) / 8 bytes of
 *                mask bits, row by row, most significant bit first
 * u16 animCount
 *     per animation: u8 length, length x (u16 frame, u16 duration)
 * </pre>
 * A text may hold a palette escape: a backslash and a digit select that palette for the
 * characters after it and take no room.
 */
class SoundInfo
{
	/** Flip flags of drawFrame. */
	static final int FLIP_X = 1;
	static final int FLIP_Y = 2;

	/** Line range drawn by drawRange; -1 means the start or the end of the string. */
	static int rangeStart = -1;
	static int rangeEnd = -1;

	/** Size of the text given to the last setText. */
	private static int textWidth;
	private static int textHeight;

	/** Shared work buffers: 0 holds the characters of a text, 1 the line table of wrapText. */
	private static int[] bufferSizes;
	private static char[] textChars;
	private static short[] lineTable;

	/** Palette drawn with; setPalette sets it. */
	int palette;
	/** Spare palette slot for callers that save and restore palette around a draw. */
	int savedPalette;
	/** Added to palette when that palette is loaded (a colour variant of the same frames). */
	int variant;
	/** Pixels between two characters (may be negative). */
	int spacing = 1;
	/** Pixels added between two lines of text. */
	int lineGap;
	/** Height of a line of text: the tallest frame. */
	int fontHeight;

	private byte[] data;
	private int paletteCount;
	private int[] paletteOffsets;
	private int frameCount;
	private int[] frameOffsets;
	private short[] frameBox;
	private short[][] animFrames;
	private short[][] animTimes;

	private int loadedPalettes;
	private int[] paletteShade;
	private int[][] colours;
	private int firstFrame;
	private int lastFrame = -1;
	/** Per frame: rectangles as (colour, x, y, w, h) relative to the frame's top-left. */
	private short[][] rects;

	private short[] charMap;
	private int animationStep;

	SoundInfo()
	{
	}

	/**
	 * Reads the header of the entry at offset: palettes, frame boxes and animations. The frame
	 * parts stay in the entry until build() (or the first draw) decodes them.
	 */
	void loadData(byte[] bytes, int offset)
	{
		data = bytes;
		int pos = offset;
		// Records only where each palette starts; its colours are read from data later by
		// resolvePalette.
		paletteCount = bytes[pos++] & 0xFF;
		paletteOffsets = new int[paletteCount];
		for (int p = 0; p < paletteCount; p++)
		{
			paletteOffsets[p] = pos;
			// Each palette is a count byte and three bytes per colour, so 4 colours take 13 bytes.
			pos += 1 + 3 * (bytes[pos] & 0xFF);
		}
		frameCount = readU16(bytes, pos);
		pos += 2;
		frameOffsets = new int[frameCount];
		frameBox = new short[frameCount * 4];
		// Reset so that fontHeight is the tallest frame of this entry only.
		fontHeight = 0;
		for (int f = 0; f < frameCount; f++)
		{
			// The cast to short turns the u16 back into the signed offset, so 0xFFFE becomes -2.
			frameBox[f * 4] = (short)readU16(bytes, pos);
			frameBox[f * 4 + 1] = (short)readU16(bytes, pos + 2);
			frameBox[f * 4 + 2] = (short)(bytes[pos + 4] & 0xFF);
			frameBox[f * 4 + 3] = (short)(bytes[pos + 5] & 0xFF);
			if (frameBox[f * 4 + 3] > fontHeight)
			{
				fontHeight = frameBox[f * 4 + 3];
			}
			int parts = bytes[pos + 6] & 0xFF;
			// Points at the part count byte, which decodeFrame reads first.
			frameOffsets[f] = pos + 6;
			pos += 7;
			for (int i = 0; i < parts; i++)
			{
				int kind = bytes[pos] & 0xFF;
				int size = (bytes[pos + 4] & 0xFF) * (bytes[pos + 5] & 0xFF);
				pos += 6;
				if (kind == 1)
				{
					// Mask bits are packed across rows and rounded up to whole bytes, so a 3 x 3
					// mask takes 2 bytes.
					pos += (size + 7) >> 3;
				}
			}
		}
		int animCount = readU16(bytes, pos);
		pos += 2;
		animFrames = new short[animCount][];
		animTimes = new short[animCount][];
		for (int a = 0; a < animCount; a++)
		{
			int length = bytes[pos++] & 0xFF;
			animFrames[a] = new short[length];
			animTimes[a] = new short[length];
			for (int i = 0; i < length; i++)
			{
				animFrames[a][i] = (short)readU16(bytes, pos);
				animTimes[a][i] = (short)readU16(bytes, pos + 2);
				pos += 4;
			}
		}
		// New arrays, so nothing resolved or decoded from an earlier entry is drawn.
		paletteShade = new int[paletteCount];
		colours = new int[paletteCount][];
		rects = new short[frameCount][];
		// No palette marked means every palette is usable (see usable).
		loadedPalettes = 0;
	}

	/**
	 * Loads a palette for drawing. shade darkens its colours by shade eighths (0 keeps them);
	 * first..last is the range of frames that build() decodes, -1 for the first or last frame.
	 */
	void addEntry(int pal, int shade, int first, int last)
	{
		if (pal < 0 || pal >= paletteCount)
		{
			return;
		}
		// One bit per palette marks it as loaded.
		loadedPalettes |= 1 << pal;
		paletteShade[pal] = shade;
		// Cleared so that the next resolve applies the new shade.
		colours[pal] = null;
		int from = first < 0 ? 0 : first;
		// A last of -1 or past the end means the last frame.
		int to = (last < 0 || last >= frameCount) ? frameCount - 1 : last;
		// lastFrame < firstFrame only before the first call, so the first range is taken as it is.
		// Later ranges widen it: 2..5 then 8..9 give 2..9, and 6 and 7 are decoded too.
		if (lastFrame < firstFrame)
		{
			firstFrame = from;
			lastFrame = to;
		}
		else
		{
			firstFrame = Math.min(firstFrame, from);
			lastFrame = Math.max(lastFrame, to);
		}
	}

	/** Resolves the colours of the loaded palettes and decodes the frames of the added range. */
	void build()
	{
		for (int p = 0; p < paletteCount; p++)
		{
			if (((loadedPalettes >> p) & 1) != 0)
			{
				resolvePalette(p);
			}
		}
		// The bound on frameCount keeps an older, wider range from decoding frames this entry
		// lacks.
		for (int f = firstFrame; f <= lastFrame && f < frameCount; f++)
		{
			decodeFrame(f);
		}
	}

	/** Drops the entry and everything decoded from it; the set draws nothing afterwards. */
	void release()
	{
		data = null;
		rects = null;
		colours = null;
		frameBox = null;
		frameOffsets = null;
		animFrames = null;
		animTimes = null;
		// With no frames and no palettes left, drawFrame returns at once and currentColours falls
		// back to white.
		frameCount = 0;
		paletteCount = 0;
		loadedPalettes = 0;
	}

	void setPalette(int pal)
	{
		palette = pal;
	}

	/**
	 * Makes every SoundBase playing this set advance its animation by step ticks per update,
	 * durations then counting updates; 0 (the default) times the animations in milliseconds.
	 */
	void setAnimationFrame(int step)
	{
		animationStep = step;
	}

	int frameWidth(int frame)
	{
		return (frame < 0 || frame >= frameCount) ? 0 : frameBox[frame * 4 + 2];
	}

	int frameHeight(int frame)
	{
		return (frame < 0 || frame >= frameCount) ? 0 : frameBox[frame * 4 + 3];
	}

	/** Draws frame at x, y (its own offset applies), mirrored by FLIP_X / FLIP_Y in flags. */
	void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		if (frame < 0 || frame >= frameCount || g == null)
		{
			return;
		}
		// paintFrame changes the colour, so it is saved and put back for the caller.
		int colour = g.getColor();
		paintFrame(g, frame, x, y, flags, currentColours());
		g.setColor(colour);
	}

	/** drawFrame with the frame moved by dx, dy more (after any flip). */
	void drawFrameOffset(Graphics g, int frame, int x, int y, int flags, int dx, int dy)
	{
		drawFrame(g, frame, x + dx, y + dy, flags);
	}

	// ---- animations (read by SoundBase) ----

	int animationCount()
	{
		return animFrames == null ? 0 : animFrames.length;
	}

	int animationLength(int anim)
	{
		return (anim < 0 || anim >= animationCount()) ? 0 : animFrames[anim].length;
	}

	int animationFrame(int anim, int step)
	{
		return animFrames[anim][step];
	}

	int animationTime(int anim, int step)
	{
		return animTimes[anim][step];
	}

	int animationStep()
	{
		return animationStep;
	}

	// ---- font ----

	/** char code -> frame index, -1 for none. */
	void setCharMap(short[] map)
	{
		charMap = map;
	}

	/** Measures text (several lines on '\n') for getTextWidth and measureHeight. */
	void setText(String text)
	{
		int lines = 1;
		int widest = 0;
		int start = 0;
		int length = text.length();
		// Running to i == length measures the last line, which has no '\n' after it.
		for (int i = 0; i <= length; i++)
		{
			if (i == length || text.charAt(i) == '\n')
			{
				int w = measure(text, start, i);
				if (w > widest)
				{
					widest = w;
				}
				if (i < length)
				{
					lines++;
				}
				start = i + 1;
			}
		}
		textWidth = widest;
		// The gap lies only between lines: 3 lines of height 8 with gap 2 give 3 * 10 - 2 = 28. An
		// empty text is one line of width 0.
		textHeight = lines * (fontHeight + lineGap) - lineGap;
	}

	/** Width of the widest line of the last setText. */
	static int getTextWidth()
	{
		return textWidth;
	}

	/** Height of the lines of the last setText. */
	static int measureHeight()
	{
		return textHeight;
	}

	/**
	 * Draws text at x, y with a Graphics anchor (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
	 * BOTTOM 32). Each '\n' starts a new line; lines are aligned one by one.
	 */
	void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
		{
			lines++;
		}
		int lineHeight = fontHeight + lineGap;
		int top = alignTop(y, lines * lineHeight - lineGap, anchor);
		// Escapes switch palette for the rest of the call, later lines included, and the palette
		// is restored at the end.
		int saved = palette;
		int start = 0;
		for (int line = 0; line < lines; line++)
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			// Each line is aligned by its own width.
			int left = alignLeft(x, measure(text, start, end), anchor);
			drawChars(g, text, start, end, left, top + line * lineHeight);
			start = end + 1;
		}
		palette = saved;
	}

	/**
	 * Draws the characters rangeStart..rangeEnd of text as one line at x, y with anchor.
	 * keepPalette leaves a palette escape met in the range selected afterwards.
	 */
	void drawRange(Graphics g, String text, int x, int y, int anchor, boolean keepPalette)
	{
		int start = rangeStart < 0 ? 0 : rangeStart;
		int end = (rangeEnd < 0 || rangeEnd > text.length()) ? text.length() : rangeEnd;
		if (start >= end)
		{
			return;
		}
		int saved = palette;
		int left = alignLeft(x, measure(text, start, end), anchor);
		// Vertical alignment uses the height of a single line.
		drawChars(g, text, start, end, left, alignTop(y, fontHeight, anchor));
		if (!keepPalette)
		{
			palette = saved;
		}
	}

	/**
	 * Lays text out to width. Result [0] is the line count, then per line the offset where it
	 * ends and its width. A line ends after the space where it breaks, or at the '\n' that ends
	 * it (the next line starts at that '\n'); a word wider than width is cut.
	 */
	short[] wrapText(String text, int width)
	{
		int length = text.length();
		char[] chars = textBuffer(length);
		text.getChars(0, length, chars, 0);
		short[] table = lineBuffer(8);
		int count = 0;
		int start = 0;
		while (start <= length)
		{
			// Skips the '\n' that ended the previous line. A '\n' at the very start is left, so
			// the first line is empty and ends at 0.
			if (start < length && chars[start] == '\n' && count > 0)
			{
				start++;
			}
			int lineWidth = 0;
			int inkWidth = 0;
			int drawn = 0;
			int breakEnd = -1;
			int breakWidth = 0;
			int end = length;
			int endWidth = -1;
			for (int i = start; i < length; i++)
			{
				char c = chars[i];
				if (c == '\n')
				{
					end = i;
					break;
				}
				// An escape takes no room and does not count as a drawn character, so no spacing
				// comes before it.
				if (c == '\\' && i + 1 < length && isDigit(chars[i + 1]))
				{
					i++;
					continue;
				}
				int next = lineWidth + (drawn > 0 ? spacing : 0) + advance(c);
				// drawn > 0 puts at least one character on every line, so the loop always moves
				// on. Spaces never force a break and may run past width.
				if (next > width && drawn > 0 && c != ' ')
				{
					// Break after the last space, or inside a word too wide for a line.
					end = i;
					// breakEnd is positive only once a space has been met on this line.
					if (breakEnd > 0)
					{
						end = breakEnd;
						endWidth = breakWidth;
					}
					break;
				}
				if (c == ' ')
				{
					breakEnd = i + 1;
					// The width up to the last character before the space, so trailing spaces are
					// not counted. With two 5-pixel letters and spacing 1, "ab cd" gives 11.
					breakWidth = inkWidth;
				}
				else
				{
					inkWidth = next;
				}
				lineWidth = next;
				drawn++;
			}
			// The line ended at a '\n', at the end of the text or inside a word, so its width is
			// the ink so far.
			if (endWidth < 0)
			{
				endWidth = inkWidth;
			}
			// lineBuffer may return a new, larger array, so table has to be taken again before
			// every write.
			table = lineBuffer(count + 1);
			table[1 + count * 2] = (short)end;
			table[2 + count * 2] = (short)endWidth;
			count++;
			if (end >= length)
			{
				break;
			}
			start = end;
		}
		// A fresh copy, so the result stays valid when the shared line buffer is reused by the
		// next call.
		short[] layout = new short[1 + count * 2];
		System.arraycopy(table, 0, layout, 0, layout.length);
		layout[0] = (short)count;
		return layout;
	}

	/** text with a '\n' at every place where wrapText(text, width) breaks it. */
	String fitText(String text, int width)
	{
		short[] layout = wrapText(text, width);
		// Room for the text plus one '\n' per line.
		StringBuffer out = new StringBuffer(text.length() + layout[0]);
		int start = 0;
		for (int line = 0; line < layout[0]; line++)
		{
			int end = layout[1 + line * 2];
			if (start < end && text.charAt(start) == '\n')
			{
				start++;
			}
			int last = end;
			// Drops the spaces left at the end of a line that broke after a space.
			while (last > start && text.charAt(last - 1) == ' ')
			{
				last--;
			}
			if (line > 0)
			{
				out.append('\n');
			}
			out.append(text.substring(start, last));
			start = end;
		}
		return out.toString();
	}

	// ---- shared buffers ----

	/** Makes room for count work buffers (0 text characters, 1 line table). */
	static void initBuffers(int count)
	{
		bufferSizes = new int[count];
		textChars = null;
		lineTable = null;
	}

	/** Allocates buffer index with room for size characters (0) or lines (1). */
	static void setBufferSize(int index, int size)
	{
		if (bufferSizes == null || index >= bufferSizes.length)
		{
			// Grows the size table to reach index and keeps the sizes set before.
			int[] sizes = new int[index + 1];
			if (bufferSizes != null)
			{
				System.arraycopy(bufferSizes, 0, sizes, 0, bufferSizes.length);
			}
			bufferSizes = sizes;
		}
		bufferSizes[index] = size;
		if (index == 0)
		{
			textChars = new char[size];
		}
		else if (index == 1)
		{
			lineTable = new short[1 + size * 2];
		}
	}

	/** Frees buffer index; it is made again, at its set size, when next needed. */
	static void freeBuffer(int index)
	{
		if (index == 0)
		{
			textChars = null;
		}
		else if (index == 1)
		{
			lineTable = null;
		}
	}

	private static char[] textBuffer(int length)
	{
		if (textChars == null || textChars.length < length)
		{
			int size = (bufferSizes != null && bufferSizes.length > 0) ? bufferSizes[0] : 0;
			// The old characters are not copied, because the caller overwrites the buffer.
			textChars = new char[Math.max(size, length)];
		}
		return textChars;
	}

	private static short[] lineBuffer(int lines)
	{
		if (lineTable == null || lineTable.length < 1 + lines * 2)
		{
			int size = (bufferSizes != null && bufferSizes.length > 1) ? bufferSizes[1] : 0;
			// Room for twice the lines asked, or for the set size if that is larger, so the call
			// wrapText makes for every line seldom copies. Asking for 9 lines gives 1 + 18 * 2 =
			// 37 entries.
			short[] table = new short[1 + Math.max(size, lines * 2) * 2];
			if (lineTable != null)
			{
				System.arraycopy(lineTable, 0, table, 0, lineTable.length);
			}
			lineTable = table;
		}
		return lineTable;
	}

	// ---- internals ----

	private static int readU16(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
	}

	private static boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}

	private static int alignLeft(int x, int width, int anchor)
	{
		// HCENTER is tested before RIGHT, so it wins if both are set. A width of 7 centred on x =
		// 10 starts at 7.
		if ((anchor & Graphics.HCENTER) != 0)
		{
			return x - (width >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0)
		{
			return x - width;
		}
		return x;
	}

	private static int alignTop(int y, int height, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			return y - (height >> 1);
		}
		// BASELINE is treated as BOTTOM.
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			return y - height;
		}
		return y;
	}

	private int glyph(char c)
	{
		// Codes at or past the end of the map count as unmapped.
		if (charMap == null || c >= charMap.length)
		{
			return -1;
		}
		return charMap[c];
	}

	/** Width of one character; an unmapped one takes the room of a space. */
	private int advance(char c)
	{
		int frame = glyph(c);
		if (frame < 0)
		{
			// If the space is unmapped too, frameWidth(-1) makes the width 0.
			frame = glyph(' ');
		}
		return frameWidth(frame);
	}

	/** Width of text start..end on one line. */
	private int measure(String text, int start, int end)
	{
		int width = 0;
		int count = 0;
		for (int i = start; i < end; i++)
		{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < end && isDigit(text.charAt(i + 1)))
			{
				i++;
				continue;
			}
			if (c == '\n')
			{
				continue;
			}
			width += advance(c);
			count++;
		}
		// Spacing only between characters: three 5-pixel characters with spacing 1 measure 17.
		return count > 0 ? width + spacing * (count - 1) : 0;
	}

	/** Draws text start..end left-aligned with its top at y; escapes change palette. */
	private void drawChars(Graphics g, String text, int start, int end, int x, int y)
	{
		int colour = g.getColor();
		int[] table = currentColours();
		for (int i = start; i < end; i++)
		{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < end && isDigit(text.charAt(i + 1)))
			{
				// Writes the field, so the palette stays after the call; the callers restore it.
				palette = text.charAt(++i) - '0';
				table = currentColours();
				continue;
			}
			if (c == '\n')
			{
				continue;
			}
			int frame = glyph(c);
			if (frame >= 0 && frame < frameCount)
			{
				paintFrame(g, frame, x, y, 0, table);
			}
			// An unmapped character still takes its room and leaves a gap.
			x += advance(c) + spacing;
		}
		g.setColor(colour);
	}

	/** The colours of palette + variant, palette, or the first loaded palette, in that order. */
	private int[] currentColours()
	{
		int p = palette + variant;
		// A variant the set lacks or that is not loaded falls back to the base palette.
		if (!usable(p))
		{
			p = palette;
		}
		if (!usable(p))
		{
			p = 0;
			// If no palette is usable, the search stops on the last palette and that one is used.
			while (p < paletteCount - 1 && !usable(p))
			{
				p++;
			}
		}
		// Reached only when there are no palettes at all.
		if (p >= paletteCount)
		{
			return new int[] { 0xFFFFFF };
		}
		// Resolved here when first needed, so drawing also works without build().
		if (colours[p] == null)
		{
			resolvePalette(p);
		}
		return colours[p];
	}

	private boolean usable(int p)
	{
		return p >= 0 && p < paletteCount && (loadedPalettes == 0 || ((loadedPalettes >> p) & 1) != 0);
	}

	private void resolvePalette(int p)
	{
		int pos = paletteOffsets[p];
		int count = data[pos] & 0xFF;
		// Each channel is scaled by (8 - shade) / 8: shade 2 makes 200 into 150. A negative shade
		// brightens, capped at 255, so shade -4 makes 200 into 255.
		int keep = 8 - paletteShade[p];
		if (keep < 0)
		{
			keep = 0;
		}
		int[] table = new int[count];
		for (int i = 0; i < count; i++)
		{
			int at = pos + 1 + i * 3;
			int r = (data[at] & 0xFF) * keep >> 3;
			int gr = (data[at + 1] & 0xFF) * keep >> 3;
			int b = (data[at + 2] & 0xFF) * keep >> 3;
			table[i] = (Math.min(r, 255) << 16) | (Math.min(gr, 255) << 8) | Math.min(b, 255);
		}
		colours[p] = table;
	}

	/** Turns the parts of frame f into rectangles (one per mask run). */
	private void decodeFrame(int f)
	{
		// Each frame is decoded only once.
		if (rects[f] != null)
		{
			return;
		}
		int pos = frameOffsets[f];
		int parts = data[pos++] & 0xFF;
		short[] out = new short[16];
		int n = 0;
		for (int i = 0; i < parts; i++)
		{
			int kind = data[pos] & 0xFF;
			int colour = data[pos + 1] & 0xFF;
			int px = data[pos + 2] & 0xFF;
			int py = data[pos + 3] & 0xFF;
			int pw = data[pos + 4] & 0xFF;
			int ph = data[pos + 5] & 0xFF;
			pos += 6;
			if (kind == 0)
			{
				out = addRect(out, n, colour, px, py, pw, ph);
				n += 5;
				continue;
			}
			int bit = 0;
			int partStart = n;
			for (int row = 0; row < ph; row++)
			{
				int run = -1;
				// col runs one past the mask, where no bit is read, so a run touching the right
				// edge is closed too.
				for (int col = 0; col <= pw; col++)
				{
					boolean set = false;
					if (col < pw)
					{
						// The bit index is not reset per row, because mask rows are packed with no
						// padding.
						set = ((data[pos + (bit >> 3)] >> (7 - (bit & 7))) & 1) != 0;
						bit++;
					}
					if (set && run < 0)
					{
						run = col;
					}
					else if (!set && run >= 0)
					{
						// A run right under an equal run of this part makes that rectangle taller.
						int below = partStart;
						// Only rectangles of this part are searched. A 3-pixel run in rows 0 and 1
						// at the same columns becomes one rectangle 3 wide and 2 high.
						while (below < n && !(out[below + 1] == px + run && out[below + 3] == col - run
								&& out[below + 2] + out[below + 4] == py + row))
						{
							below += 5;
						}
						if (below < n)
						{
							out[below + 4]++;
						}
						else
						{
							out = addRect(out, n, colour, px + run, py + row, col - run, 1);
							n += 5;
						}
						run = -1;
					}
				}
			}
			// Skips the mask bytes, rounded up as in loadData.
			pos += (pw * ph + 7) >> 3;
		}
		short[] exact = new short[n];
		System.arraycopy(out, 0, exact, 0, n);
		rects[f] = exact;
	}

	private static short[] addRect(short[] out, int n, int colour, int x, int y, int w, int h)
	{
		if (n + 5 > out.length)
		{
			// Doubling keeps the number of copies low; the array starts at 16.
			short[] bigger = new short[out.length * 2];
			System.arraycopy(out, 0, bigger, 0, n);
			out = bigger;
		}
		out[n] = (short)colour;
		out[n + 1] = (short)x;
		out[n + 2] = (short)y;
		out[n + 3] = (short)w;
		out[n + 4] = (short)h;
		return out;
	}

	private void paintFrame(Graphics g, int frame, int x, int y, int flags, int[] table)
	{
		if (rects[frame] == null)
		{
			decodeFrame(frame);
		}
		short[] r = rects[frame];
		int ox = frameBox[frame * 4];
		int oy = frameBox[frame * 4 + 1];
		int last = -1;
		for (int i = 0; i < r.length; i += 5)
		{
			int c = r[i];
			// setColor only when the colour changes from the rectangle before.
			if (c != last)
			{
				// A colour index outside the palette draws white.
				g.setColor(c < table.length ? table[c] : 0xFFFFFF);
				last = c;
			}
			int rx = ox + r[i + 1];
			int ry = oy + r[i + 2];
			int w = r[i + 3];
			int h = r[i + 4];
			if ((flags & FLIP_X) != 0)
			{
				// Mirrors around the draw point, offset included: a rectangle at 2 with width 3
				// moves to -5.
				rx = -rx - w;
			}
			if ((flags & FLIP_Y) != 0)
			{
				ry = -ry - h;
			}
			g.fillRect(x + rx, y + ry, w, h);
		}
	}
}
