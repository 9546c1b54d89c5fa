import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the animations of a SoundInfo at a position (SoundPlayer extends it), and holds the
 * static tile layers: a map of 8 x 8 tile indices per layer, drawn with the layer's SoundInfo
 * behind the objects.
 */
class SoundBase
{
	private static final int LAYERS = 2;

	/** Size of the view that a layer fills, and of one tile, in pixels (setClip). */
	private static int viewWidth = 128;
	private static int viewHeight = 131;
	private static int tileWidth = 8;
	private static int tileHeight = 8;

	private static byte[][] cells = new byte[LAYERS][];
	private static byte[][] cellFlags = new byte[LAYERS][];
	private static int[] mapWidth = new int[LAYERS];
	private static int[] mapHeight = new int[LAYERS];
	private static SoundInfo[] tiles = new SoundInfo[LAYERS];
	private static boolean[] clampView = new boolean[LAYERS];
	private static int[] viewX = new int[LAYERS];
	private static int[] viewY = new int[LAYERS];
	private static int[] rangeFirst = new int[LAYERS];
	private static int[] rangeOffset = new int[LAYERS];

	/** Image holding the tiles around the view, redrawn when the view leaves it. */
	private static Image[] cache = new Image[LAYERS];
	private static int[] cacheMargin = new int[LAYERS];
	private static int[] cacheX = new int[LAYERS];
	private static int[] cacheY = new int[LAYERS];
	private static boolean[] cacheValid = new boolean[LAYERS];

	private SoundInfo info;
	private int x;
	private int y;
	private int animation = -1;
	private int loops;
	private int step;
	private int time;
	private boolean finished;
	private int frameSet = -1;

	SoundBase()
	{
	}

	SoundBase(SoundInfo info, int x, int y)
	{
		this.info = info;
		this.x = x;
		this.y = y;
	}

	/**
	 * Starts animation anim, played loop times (-1 forever, 0 or 1 once; it then holds its last
	 * frame). Asking again for the animation that is running leaves it running.
	 */
	void setAnimation(int anim, int loop)
	{
		// The same animation still playing keeps its step and time; only the count of plays
		// changes.
		if (anim == animation && !finished)
		{
			loops = loop;
			return;
		}
		animation = anim;
		loops = loop;
		step = 0;
		time = 0;
		// An animation with no frames, or no SoundInfo, counts as finished at once and draws
		// nothing.
		finished = info == null || info.animationLength(anim) == 0;
	}

	/** Moves the animation on by ms milliseconds (or by the set's ticks, see setAnimationFrame). */
	void update(int ms)
	{
		if (finished || info == null)
		{
			return;
		}
		int length = info.animationLength(animation);
		if (length == 0)
		{
			finished = true;
			return;
		}
		// A set with a tick step advances by that fixed amount per call, whatever ms was.
		int ticks = info.animationStep();
		time += ticks > 0 ? ticks : ms;
		int duration;
		// A frame of duration 0 holds until the animation is started again.
		while ((duration = info.animationTime(animation, step)) > 0 && time >= duration)
		{
			time -= duration;
			if (step + 1 < length)
			{
				step++;
				continue;
			}
			// loops counts the plays left: 3 becomes 2, then 1, and the end of the third play
			// finishes.
			if (loops > 1)
			{
				loops--;
			}
			else if (loops >= 0)
			{
				// step stays on the last frame, so a finished animation keeps drawing it.
				finished = true;
				time = 0;
				return;
			}
			// loops -1 never finishes and starts again at frame 0.
			step = 0;
		}
	}

	/** Draws the current frame at the position onto ResourceLoader.graphics. */
	void draw()
	{
		if (info == null || animation < 0 || info.animationLength(animation) == 0)
		{
			return;
		}
		// The palette is restored after drawing because the SoundInfo may be shared by other
		// players.
		int saved = info.palette;
		if (frameSet >= 0)
		{
			info.setPalette(frameSet);
		}
		info.drawFrame(ResourceLoader.graphics, info.animationFrame(animation, step), x, y, 0);
		info.setPalette(saved);
	}

	void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Draws this player with palette set of its SoundInfo (-1: the set's own palette). */
	void setFrameSet(int set)
	{
		frameSet = set;
	}

	// ---- tile layers ----

	/**
	 * Loads layer: header is u8 width, u8 height (tiles); map holds width * height tile indices,
	 * row by row, 255 for an empty cell; flags (may be null) holds drawFrame flip flags per cell.
	 * clamp keeps the view inside the map; cacheBorder &gt; 0 draws the tiles through an image
	 * reaching cacheBorder pixels past each side of the view. x, y is the view position.
	 */
	static void loadTileSet(int layer, byte[] header, byte[] map, byte[] flags, SoundInfo tileSet,
			boolean clamp, int cacheBorder, int x, int y)
	{
		mapWidth[layer] = header[0] & 0xFF;
		mapHeight[layer] = header[1] & 0xFF;
		cells[layer] = map;
		cellFlags[layer] = flags;
		tiles[layer] = tileSet;
		clampView[layer] = clamp;
		rangeFirst[layer] = 0;
		rangeOffset[layer] = 0;
		// The cache size depends on the margin, so only a new margin drops the image; a new map
		// always makes it stale.
		if (cacheMargin[layer] != cacheBorder)
		{
			cache[layer] = null;
		}
		cacheMargin[layer] = cacheBorder;
		cacheValid[layer] = false;
		// Runs last because clamping needs the new map size and clamp flag.
		setPosition(layer, x, y);
	}

	/** Size of the view (pixels) and of a tile. */
	static void setClip(int width, int height, int tileW, int tileH)
	{
		viewWidth = width;
		viewHeight = height;
		tileWidth = tileW;
		tileHeight = tileH;
		for (int i = 0; i < LAYERS; i++)
		{
			// Cache images are sized from the view, so all of them are dropped.
			cache[i] = null;
			cacheValid[i] = false;
		}
	}

	/** Tile indices from first up are drawn with frame index + offset of the tile set. */
	static void setTileRange(int layer, int first, int offset)
	{
		rangeFirst[layer] = first;
		rangeOffset[layer] = offset;
		// Tile frames change, so the cached image must be redrawn.
		cacheValid[layer] = false;
	}

	/**
	 * Ends layer's current map: its cells, tile set and cache are dropped and it draws nothing
	 * until the next loadTileSet makes it active.
	 */
	static void setLayerActive(int layer)
	{
		cells[layer] = null;
		cellFlags[layer] = null;
		tiles[layer] = null;
		cache[layer] = null;
		cacheValid[layer] = false;
		mapWidth[layer] = 0;
		mapHeight[layer] = 0;
	}

	static int getMapWidth(int layer)
	{
		return mapWidth[layer];
	}

	static int getMapHeight(int layer)
	{
		return mapHeight[layer];
	}

	/** Moves the view of layer to x, y (pixels), kept inside the map if the layer clamps. */
	static void setPosition(int layer, int x, int y)
	{
		if (clampView[layer])
		{
			// Example: 20 tiles of 8 and a 128-wide view allow x 0..32; a map narrower than the
			// view pins x to 0.
			x = Math.max(0, Math.min(x, mapWidth[layer] * tileWidth - viewWidth));
			y = Math.max(0, Math.min(y, mapHeight[layer] * tileHeight - viewHeight));
		}
		viewX[layer] = x;
		viewY[layer] = y;
	}

	static int getX(int layer)
	{
		return viewX[layer];
	}

	static int getY(int layer)
	{
		return viewY[layer];
	}

	/** Tile index at grid cell gx, gy; 255 for an empty cell or one outside the map. */
	static int tileAt(int layer, int gx, int gy)
	{
		if (cells[layer] == null || gx < 0 || gy < 0 || gx >= mapWidth[layer] || gy >= mapHeight[layer])
		{
			return 255;
		}
		return cells[layer][gy * mapWidth[layer] + gx] & 0xFF;
	}

	/**
	 * Draws the tiles of layer that the view shows onto ResourceLoader.graphics, the view's top
	 * left at the screen's; empty cells are black.
	 */
	static void drawLayer(int layer)
	{
		Graphics g = ResourceLoader.graphics;
		if (cells[layer] == null || g == null)
		{
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int colour = g.getColor();
		// The clip and colour are saved and restored because drawing narrows the clip to the view
		// and sets black.
		g.clipRect(0, 0, viewWidth, viewHeight);
		int margin = cacheMargin[layer];
		if (margin > 0)
		{
			int width = viewWidth + margin * 2;
			int height = viewHeight + margin * 2;
			if (cache[layer] == null)
			{
				cache[layer] = Image.createImage(width, height);
				cacheValid[layer] = false;
			}
			int vx = viewX[layer];
			int vy = viewY[layer];
			// The cache is redrawn only when the view leaves it, then reaches margin pixels past
			// each side. Example: margin 16 and a 128 x 131 view give a 160 x 163 image drawn at
			// -16, -16.
			if (!cacheValid[layer] || vx < cacheX[layer] || vy < cacheY[layer]
					|| vx + viewWidth > cacheX[layer] + width || vy + viewHeight > cacheY[layer] + height)
			{
				cacheX[layer] = vx - margin;
				cacheY[layer] = vy - margin;
				drawTiles(cache[layer].getGraphics(), layer, cacheX[layer], cacheY[layer], width, height);
				cacheValid[layer] = true;
			}
			g.drawImage(cache[layer], cacheX[layer] - vx, cacheY[layer] - vy, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			drawTiles(g, layer, viewX[layer], viewY[layer], viewWidth, viewHeight);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(colour);
	}

	/** Draws the map area left, top, width x height (pixels) at 0, 0 of g. */
	private static void drawTiles(Graphics g, int layer, int left, int top, int width, int height)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		SoundInfo set = tiles[layer];
		if (set == null)
		{
			return;
		}
		int firstX = floorDiv(left, tileWidth);
		int firstY = floorDiv(top, tileHeight);
		// left + width - 1 is the last pixel, so an area ending on a tile edge draws no extra
		// column. Example: left -3, width 16, 8-pixel tiles: columns -1..1.
		int lastX = floorDiv(left + width - 1, tileWidth);
		int lastY = floorDiv(top + height - 1, tileHeight);
		byte[] flags = cellFlags[layer];
		for (int gy = firstY; gy <= lastY; gy++)
		{
			for (int gx = firstX; gx <= lastX; gx++)
			{
				int tile = tileAt(layer, gx, gy);
				// Cells outside the map are 255 as well and stay black, so flags is read only for
				// cells inside the map.
				if (tile == 255)
				{
					continue;
				}
				// Example: first 100 and offset 20 draw tile 105 with frame 125.
				if (tile >= rangeFirst[layer])
				{
					tile += rangeOffset[layer];
				}
				int flip = flags == null ? 0 : flags[gy * mapWidth[layer] + gx];
				// A flip mirrors the frame about its draw point, so the point moves to the far
				// side of the cell to keep the tile inside it.
				int tx = gx * tileWidth - left + ((flip & SoundInfo.FLIP_X) != 0 ? tileWidth : 0);
				int ty = gy * tileHeight - top + ((flip & SoundInfo.FLIP_Y) != 0 ? tileHeight : 0);
				set.drawFrame(g, tile, tx, ty, flip);
			}
		}
	}

	private static int floorDiv(int a, int b)
	{
		// Rounds toward minus infinity so cells left of or above the map get the right index:
		// floorDiv(-1, 8) is -1, where -1 / 8 is 0.
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}
}
