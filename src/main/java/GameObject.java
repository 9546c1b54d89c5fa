import javax.microedition.lcdui.Graphics;

/**
 * The objects of a level: the player, the fighters, walls and doors, triggers, items, the keypad,
 * the camera and the figures of the cinematic scripts. They form the list firstObject / next.
 *
 * Positions are 8.8 fixed point (posX, posY, 256 = one pixel) and mark an object's centre.
 * Objects come from the records of level entry 4 (SoundSettings.loadLevelData): word 0 type,
 * 1 id, 2 x, 3 y (pixels), 4 the count of words after the header, then the parameters, which
 * spawn keeps in params:
 * <pre>
 * params[0]  sprite set (typeId): /9 entry for characters, /8 entry for the others; 65535 none
 * params[1]  width in pixels (0 = 16)       params[2]  height in pixels (0 = 16)
 * params[3]  objectFlags at the start        params[4]  category (categories[0]; 8 = camera wall)
 * params[5]  group of a fighter (commands 131, 149)
 * params[6]  keypad: id of the object opened when the code is entered
 * params[7]  health (0 = the type's default)
 * params[8]  player: weapon at the start; trigger, activated object: command run
 * params[9..12]  arguments of that command     params[13]  trigger: 0 once, 1 every entry
 * params[14] wall: 0 solid, otherwise open (command 129)
 * </pre>
 * Types: 2 figure of a cinematic segment, 3 camera, 4 wall or door, 5 the player, 6, 15 and 17
 * fighters, 11 activated object, 12 trigger or item, 13 keypad, -2 the cinematic's holder.
 */
class GameObject
{
	static final int TYPE_FIGURE = 2;
	static final int TYPE_WALL = 4;
	static final int TYPE_PLAYER = 5;
	static final int TYPE_FIGHTER = 6;
	static final int TYPE_ACTIVATED = 11;
	static final int TYPE_TRIGGER = 12;
	static final int TYPE_KEYPAD = 13;
	static final int TYPE_FIGHTER_B = 15;
	static final int TYPE_FIGHTER_C = 17;

	/** Player states (state): standing, walking, firing, dead. */
	static final int STATE_STAND = 128;
	static final int STATE_WALK = 129;
	static final int STATE_FIRE = 130;
	static final int STATE_DEAD = 131;
	/** Fighter states: watching, chasing its target, dead, keeping peace. */
	static final int STATE_WATCH = 0;
	static final int STATE_CHASE = 1;
	static final int STATE_FALLEN = 2;
	static final int STATE_PEACE = 13;

	/** Animations of a character set: standing, walking and attacking + facing, fallen. */
	static final int ANIM_STAND = 0;
	static final int ANIM_WALK = 8;
	static final int ANIM_ATTACK = 16;
	static final int ANIM_FALLEN = 24;

	/** Collision bit of a tile (SoundSettings.tileMatches) that stops walking. */
	static final int SOLID = 8;
	/** The play area (the tile layer's view) above the HUD strip. */
	static final int PLAY_WIDTH = 128;
	static final int PLAY_HEIGHT = 131;

	static final int KNIFE = 1;
	/** Weapons taken in this order when the equipped one is empty (dropWeapon). */
	private static final int[] WEAPON_ORDER = { 5, 8, 3, 6 };

	/**
	 * Speeds are pixels per frame, multiplied by the 256-long direction vectors to give 8.8 steps.
	 * SIGHT and REACH are in pixels. The delays count frames.
	 */
	private static final int PLAYER_SPEED = 5;
	private static final int FIGHTER_SPEED = 3;
	private static final int MOVE_SPEED = 4;
	private static final int SIGHT = 64;
	private static final int REACH = 14;
	private static final int FIGHTER_DAMAGE = 50;
	private static final int HIT_DELAY = 8;
	private static final int RELOAD_DELAY = 6;

	// ---- the level's objects ----

	static GameObject firstObject;
	/** Objects taken out of the level, reused by the run-time spawns; spawnIndex counts them. */
	static GameObject[] pool;
	static int spawnIndex;
	/** Waypoints (records of type 9): rows {id, x, y}, x and y 8.8 fixed point. */
	static int[][] points = new int[32][3];
	static int pointCount;
	/** Path nodes (records of type 10): 12 links, then id, x, y. */
	static int[][] nodes = new int[32][15];
	static int nodeCount;
	/** Position the direction helpers measure from (SoundSettings.directionToTarget): the player. */
	static int[] origin = new int[2];
	/** The 16 directions clockwise from up, length 256 (1.0). */
	static final int[][] unitVectors = {
		{ 0, -256 }, { 98, -237 }, { 181, -181 }, { 237, -98 },
		{ 256, 0 }, { 237, 98 }, { 181, 181 }, { 98, 237 },
		{ 0, 256 }, { -98, 237 }, { -181, 181 }, { -237, 98 },
		{ -256, 0 }, { -237, -98 }, { -181, -181 }, { -98, -237 }
	};
	/** The 8 walking directions 0..7 clockwise from up (those of SoundSettings.isKeyPressed). */
	static final int[][] axisVectors = {
		{ 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 },
		{ 0, 256 }, { -181, 181 }, { -256, 0 }, { -181, -181 }
	};
	/** Animation offset per direction index, filled by the loader. */
	static int[] frameIndexTable = new int[16];

	// ---- sprites ----

	/** Character sprite sets (/9), indexed by typeId. */
	static SoundInfo[] animations = new SoundInfo[5];
	/** The character sets as the figures of cinematic segments (type 2) use them. */
	static SoundInfo[] altAnimations = new SoundInfo[5];
	/** Object sprite sets (/8); 2 and 21 are loaded with the interface and kept. */
	static SoundInfo[] spriteFonts;
	/** The teardown drops this reference with the level. */
	static Object spriteList;

	// ---- inventory and weapons ----

	/** Rounds and counts per weapon or item id: [2] grenades, [5] rifle, [8] sniper rifle. */
	static int[] inventory = new int[12];
	/** Copy of inventory kept while a level is replayed (statsModified). */
	static int[] savedStats;
	static boolean statsModified;
	/** Per weapon id: damage, range in pixels, magazine size, frames between shots. */
	static final int[][] weaponStats = {
		{ 0, 0, 0, 0 },
		{ 34, 20, 0, 3 },
		{ 0, 0, 0, 0 },
		{ 20, 80, 10, 3 },
		{ 0, 0, 0, 0 },
		{ 25, 96, 30, 1 },
		{ 25, 96, 30, 1 },
		{ 0, 0, 0, 0 },
		{ 100, 160, 5, 6 },
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 }
	};

	// ---- input, timers and what is drawn over the objects ----

	/** A direction key is held / the fire key was pressed; a starting cinematic clears both. */
	static boolean movePending;
	static boolean firePending;
	/** Milliseconds the pickup message (SoundSettings.infoText) stays on screen. */
	static int messageTimer;
	/** Frames the fighters keep the state a script gave them (command 131). */
	static int stateTimer;
	/** Cleared by command 152 when the timer is full. */
	static boolean timerEnabled = true;
	/** The HUD must be redrawn in full (commands 145, 146). */
	static boolean hudDirty;
	/** The pickup message is due; drawOverlay draws it. */
	static boolean overlayPending;
	/** View held by command 141: top left in pixels; holdLocked keeps the player inside it. */
	static int holdX;
	static int holdY;
	static boolean holdLocked;
	/** Aiming view (player states[21] == 1): point looked at, offset of the sight, ready to fire. */
	static int[] focusPoint = new int[2];
	static int offsetX;
	static int offsetY;
	static boolean ready;
	static boolean hintHidden;
	static boolean altHud;
	static boolean altCamera;
	static boolean passThrough;

	// ---- one object ----

	GameObject next;
	int type;
	/** The object's id (record word 1, as a signed 16-bit value like the scripts' ids). */
	int spawnId;
	int[] params;
	int posX;
	int posY;
	/** Left, top, right, bottom in 8.8 fixed point, and the same less the view. */
	int[] bounds = new int[4];
	int[] screenBounds = new int[4];
	int[] categories = new int[1];
	/** Position on screen (pixels), set when the objects are drawn. */
	int pixelX;
	int pixelY;
	int objectFlags;
	/** Bit 1: not drawn. */
	int drawFlags;
	int controlFlags;
	int typeId = -1;
	int costume;
	int facing = 4;
	int state;
	/** Per-object state flags that the game reads: [3] aiming, [7], [17] aim direction, [21] sight. */
	int[] states = new int[32];
	int health;
	int maxHealth;
	/** Equipped weapon: [0] id, [1] rounds in the magazine, [2] rounds in all. */
	int[] weapon = new int[7];
	/** Grenades: [1] and [2] the count. */
	int[] armor = new int[7];
	/** Position the object walks to (moveTo) or chases; null when none. */
	int[] target;
	GameObject targetObject;
	GameObject sprite;
	GameObject mount;
	GameObject partner;
	SoundBase animation;
	SoundBase effects;

	private int halfWidth = 8;
	private int halfHeight = 8;
	private int currentAnim = -1;
	/** Held by a cinematic segment (action 22 until 23): no input and no fighting. */
	private boolean held;
	private boolean inside;
	private boolean used;
	private int cooldown;
	private int fireTimer;
	private int deathTimer;

	GameObject()
	{
		sprite = this;
	}

	// ---- spawning ----

	/** Makes the object of a record (type, id, x, y, count, params...) and adds it to the list. */
	static GameObject spawn(int[] record)
	{
		GameObject o = new GameObject();
		o.type = record[0];
		// The cast sign-extends the id, so a record word of 65535 becomes -1, matching the ids the
		// scripts use.
		o.spawnId = (short) record[1];
		int count = record.length - 5;
		// params always has at least 15 slots, so params[13] and params[14] can be read even when
		// the record is short.
		o.params = new int[count > 15 ? count : 15];
		for (int i = 0; i < count; i++)
		{
			o.params[i] = record[5 + i];
		}
		// 65535, meaning no sprite set, becomes -1 through the cast.
		o.typeId = count > 0 ? (short) o.params[0] : -1;
		// Pixels become 8.8 fixed point. For example, x 10 gives 2560.
		o.posX = record[2] << 8;
		o.posY = record[3] << 8;
		o.setUp();
		o.append();
		if (o.type == TYPE_PLAYER)
		{
			SoundSettings.currentGame = o;
		}
		if (o.type == TYPE_FIGURE)
		{
			// A segment's figure is the one its script moves; it appears at once.
			GameObject[] figures = SoundSettings.segmentFigures;
			// A figure's id is its slot in segmentFigures. An id outside that range is never held,
			// and updateObjects drops the figure on the next frame.
			if (figures != null && o.spawnId >= 0 && o.spawnId < figures.length)
			{
				figures[o.spawnId] = o;
			}
			o.attachAnimation();
		}
		return o;
	}

	/** Adds an object of type kind at x, y (8.8 fixed point) while the level runs. */
	static void spawn(int x, int y, int kind, boolean alerted)
	{
		GameObject o;
		// The pool works as a stack. The taken slot is cleared so that no object sits in the pool
		// and in the list at once.
		if (spawnIndex > 0 && pool != null)
		{
			o = pool[--spawnIndex];
			pool[spawnIndex] = null;
		}
		else
		{
			o = new GameObject();
		}
		o.create(null, x, y, kind, alerted);
	}

	/**
	 * Makes this object one of type kind at x, y (8.8 fixed point) and adds it to the level. A
	 * GameObject owner passes on its group; alerted fighters chase the player at once.
	 */
	void create(Object owner, int x, int y, int kind, boolean alerted)
	{
		type = kind;
		spawnId = 0;
		params = new int[15];
		// Characters take the fighters' set, other objects the object set of their kind.
		typeId = isCharacter() ? 4 : (kind >= 0 && kind < 31 ? kind : -1);
		params[0] = typeId;
		if (owner instanceof GameObject)
		{
			params[5] = ((GameObject) owner).params[5];
		}
		posX = x;
		posY = y;
		// A pooled object may still carry the links and targets of its last life, so they are
		// reset here.
		next = null;
		target = null;
		held = false;
		inside = false;
		used = false;
		facing = 4;
		cooldown = 0;
		fireTimer = 0;
		deathTimer = 0;
		setUp();
		if (alerted)
		{
			// Flag 8 makes thinkFighter chase the player without needing to see them.
			objectFlags |= 8;
		}
		append();
		attachAnimation();
	}

	/** Sets size, flags, health and weapon from params. */
	private void setUp()
	{
		// A size of 0 means 16 px. An odd width loses a pixel: 15 gives halfWidth 7.
		halfWidth = (params[1] > 0 ? params[1] : 16) >> 1;
		halfHeight = (params[2] > 0 ? params[2] : 16) >> 1;
		objectFlags = params[3];
		categories[0] = params[4];
		drawFlags = 0;
		state = type == TYPE_PLAYER ? STATE_STAND : STATE_WATCH;
		// Default health is 1000 for the player, 60 for fighters and 1 for everything else.
		int defaultHealth = type == TYPE_PLAYER ? 1000 : (isFighter() ? 60 : 1);
		maxHealth = params[7] > 0 ? params[7] : defaultHealth;
		health = maxHealth;
		if (type == TYPE_PLAYER)
		{
			// A weapon id outside 1..11 falls back to 5.
			weapon[0] = params[8] > 0 && params[8] < weaponStats.length ? params[8] : 5;
			effects = new SoundBase();
		}
		currentAnim = -1;
		syncPosition();
	}

	/**
	 * The list order is the order of updates and of drawing, so new objects go to the end.
	 */
	private void append()
	{
		next = null;
		if (firstObject == null)
		{
			firstObject = this;
			return;
		}
		GameObject last = firstObject;
		while (last.next != null)
		{
			last = last.next;
		}
		last.next = this;
	}

	/** Gives the object the animation of its sprite set, once the sets are loaded. */
	private void attachAnimation()
	{
		SoundInfo info = null;
		if (typeId >= 0)
		{
			// Figures of cinematic segments read altAnimations. loadCharSprite fills it with the
			// same sets as animations.
			SoundInfo[] sets = isCharacter() ? (type == TYPE_FIGURE ? altAnimations : animations) : spriteFonts;
			if (sets != null && typeId < sets.length)
			{
				info = sets[typeId];
			}
		}
		animation = info == null ? null : new SoundBase(info, 0, 0);
		currentAnim = -1;
		if (animation != null)
		{
			// Characters start in the standing animation for their facing. Other objects start in
			// animation 0.
			play(isCharacter() ? ANIM_STAND + facing : 0, -1);
		}
		if (type == TYPE_PLAYER)
		{
			SoundInfo set = spriteFonts != null ? spriteFonts[21] : null;
			effects = new SoundBase(set, 0, 0);
		}
	}

	static GameObject findById(int id)
	{
		for (GameObject o = firstObject; o != null; o = o.next)
		{
			if (o.spawnId == id)
			{
				return o;
			}
		}
		return null;
	}

	/**
	 * The waypoint row {id, x, y} with this id. Without one, a row at the player's position, so
	 * a checkpoint without waypoint starts where the player stands.
	 */
	static int[] lookupRecord(int id)
	{
		for (int i = 0; i < pointCount; i++)
		{
			// Both sides are compared as signed 16-bit values, because ids from the scripts may be
			// negative.
			if ((short) points[i][0] == id)
			{
				return points[i];
			}
		}
		GameObject p = SoundSettings.currentGame;
		// The fallback row is new and is not added to points.
		return new int[] { id, p != null ? p.posX : 0, p != null ? p.posY : 0 };
	}

	// ---- loading and teardown ----

	static void loadCharSprite(int i)
	{
		animations[i] = SoundSettings.loadSpriteSet(i, 1, true, true);
		altAnimations[i] = animations[i];
	}

	static void loadObjSprite(int i)
	{
		if (spriteFonts == null)
		{
			spriteFonts = new SoundInfo[31];
		}
		// The interface's sets 2 and 21 stay loaded.
		if ((i == 2 || i == 21) && spriteFonts[i] != null)
		{
			return;
		}
		spriteFonts[i] = SoundSettings.loadSpriteSet(i, 1, true, true);
	}

	/** Frees the level's sprite sets; object sets 2 and 21 belong to the interface and stay. */
	static void unloadSprites()
	{
		for (int i = 0; i < animations.length; i++)
		{
			animations[i] = null;
			altAnimations[i] = null;
		}
		if (spriteFonts != null)
		{
			for (int i = 0; i < spriteFonts.length; i++)
			{
				if (i != 2 && i != 21)
				{
					spriteFonts[i] = null;
				}
			}
		}
	}

	/** Start of a level load: no objects, no waypoints, timers and pending input cleared. */
	static void initState()
	{
		// The object list is cleared before the pool is emptied. spriteFonts is kept so that sets
		// 2 and 21 survive into the next level.
		clearSprites();
		releaseResources();
		if (spriteFonts == null)
		{
			spriteFonts = new SoundInfo[31];
		}
		holdX = 0;
		holdY = 0;
		holdLocked = false;
		hudDirty = false;
		overlayPending = false;
		timerEnabled = true;
		focusPoint[0] = 0;
		focusPoint[1] = 0;
	}

	/** Drops every object of the level and its animations. */
	static void clearSprites()
	{
		GameObject o = firstObject;
		while (o != null)
		{
			// next is read first because the unlink below clears it.
			GameObject after = o.next;
			o.animation = null;
			o.effects = null;
			o.next = null;
			o = after;
		}
		firstObject = null;
	}

	/** Empties the pool, the waypoint and node tables, the timers and the pending input. */
	static void releaseResources()
	{
		if (pool != null)
		{
			for (int i = 0; i < pool.length; i++)
			{
				pool[i] = null;
			}
		}
		spawnIndex = 0;
		pointCount = 0;
		nodeCount = 0;
		messageTimer = 0;
		stateTimer = 0;
		movePending = false;
		firePending = false;
	}

	/** After the records are spawned and the sprites loaded: animations, positions, weapon. */
	static void setupGame()
	{
		for (GameObject o = firstObject; o != null; o = o.next)
		{
			o.attachAnimation();
			o.syncPosition();
		}
		GameObject p = SoundSettings.currentGame;
		if (p != null)
		{
			// equip fills the magazine from inventory. If the weapon has no rounds at all,
			// dropWeapon picks the next weapon that has some.
			p.equip(p.weapon[0]);
			if (p.weapon[0] != KNIFE && p.weapon[2] <= 0)
			{
				p.dropWeapon();
			}
			// The grenade count is held in both armor[1] and armor[2].
			p.armor[1] = inventory[2];
			p.armor[2] = inventory[2];
			origin[0] = p.posX;
			origin[1] = p.posY;
		}
		refreshView();
	}

	/** Screen positions of every object for the current view. */
	static void refreshView()
	{
		int vx = SoundBase.getX(1);
		int vy = SoundBase.getY(1);
		for (GameObject o = firstObject; o != null; o = o.next)
		{
			o.pixelX = (o.posX >> 8) - vx;
			o.pixelY = (o.posY >> 8) - vy;
			// Bounds are 8.8, so the view in pixels is shifted by 8 first. For example, view x 40
			// subtracts 10240.
			o.screenBounds[0] = o.bounds[0] - (vx << 8);
			o.screenBounds[1] = o.bounds[1] - (vy << 8);
			o.screenBounds[2] = o.bounds[2] - (vx << 8);
			o.screenBounds[3] = o.bounds[3] - (vy << 8);
		}
	}

	// ---- each frame ----

	/** One step of every object: the player's input, the fighters, triggers and script moves. */
	static void updateObjects()
	{
		GameObject player = SoundSettings.currentGame;
		if (player != null)
		{
			origin[0] = player.posX;
			origin[1] = player.posY;
		}
		GameObject before = null;
		GameObject o = firstObject;
		while (o != null)
		{
			// after is read first because recycle clears next. before stays on the last kept
			// object, so a removed figure is unlinked in place.
			GameObject after = o.next;
			if (o.type == TYPE_FIGURE && !o.isHeldFigure())
			{
				// The segment that showed this figure has ended.
				if (before == null)
				{
					firstObject = after;
				}
				else
				{
					before.next = after;
				}
				o.recycle();
				o = after;
				continue;
			}
			o.think();
			before = o;
			o = after;
		}
	}

	/** Counts down the message and script timers. */
	static void updateEffects()
	{
		if (messageTimer > 0)
		{
			// messageTimer counts milliseconds and stateTimer counts frames. Both stop at 0.
			messageTimer -= ResourceLoader.frameTime;
			if (messageTimer < 0)
			{
				messageTimer = 0;
			}
		}
		if (stateTimer > 0)
		{
			stateTimer--;
		}
	}

	/** Keeps the view at holdX, holdY and, with holdLocked, the player inside it. */
	static void updateLocked()
	{
		SoundBase.setPosition(1, holdX, holdY);
		int vx = SoundBase.getX(1);
		int vy = SoundBase.getY(1);
		GameObject cam = SoundSettings.camera;
		if (cam != null)
		{
			cam.posX = vx << 8;
			cam.posY = vy << 8;
		}
		GameObject p = SoundSettings.currentGame;
		if (holdLocked && p != null)
		{
			// This keeps the player's whole box inside the 128 by 131 play area. For example, with
			// view x 100 and halfWidth 8, posX stays within pixels 108..220.
			int left = vx + p.halfWidth;
			int right = vx + PLAY_WIDTH - p.halfWidth;
			int top = vy + p.halfHeight;
			int bottom = vy + PLAY_HEIGHT - p.halfHeight;
			p.posX = ResourceLoader.max(left << 8, ResourceLoader.min(p.posX, right << 8));
			p.posY = ResourceLoader.max(top << 8, ResourceLoader.min(p.posY, bottom << 8));
			p.syncPosition();
		}
	}

	/** True when the fighters have no one to fight: no player, or the player is dead or ended. */
	static boolean isPeaceful()
	{
		GameObject p = SoundSettings.currentGame;
		// Object flag 0x10 marks the player as ended, whichever object set it.
		return p == null || p.health <= 0 || (p.objectFlags & 0x10) != 0;
	}

	private void think()
	{
		switch (type)
		{
			case TYPE_PLAYER:
				thinkPlayer();
				break;
			case TYPE_FIGHTER:
			case TYPE_FIGHTER_B:
			case TYPE_FIGHTER_C:
				thinkFighter();
				break;
			case TYPE_TRIGGER:
			case TYPE_KEYPAD:
				thinkTrigger();
				break;
			default:
				break;
		}
	}

	/** A move of commands 122 and 134: true while it runs. */
	private boolean walkScripted()
	{
		// Flag 0x200 marks a script move. When the move ends, movingObjectCount goes down by one,
		// and never below 0.
		if ((objectFlags & 0x200) == 0)
		{
			return false;
		}
		if (target == null)
		{
			objectFlags &= ~0x200;
			return false;
		}
		// Each axis moves at most 4 px per frame on its own, so a diagonal move may finish one
		// axis before the other.
		posX = approach(posX, target[0], MOVE_SPEED << 8);
		posY = approach(posY, target[1], MOVE_SPEED << 8);
		syncPosition();
		if (posX == target[0] && posY == target[1])
		{
			target = null;
			objectFlags &= ~0x200;
			if (SoundSettings.movingObjectCount > 0)
			{
				SoundSettings.movingObjectCount--;
			}
			play(ANIM_STAND + facing, -1);
		}
		return true;
	}

	private void thinkPlayer()
	{
		if (cooldown > 0)
		{
			cooldown--;
		}
		if (fireTimer > 0)
		{
			fireTimer--;
		}
		// On the first frame of death the fallen animation starts. 20 frames later phase 1 is
		// requested, and only once.
		if (health <= 0 || (objectFlags & 0x10) != 0)
		{
			if (state != STATE_DEAD)
			{
				state = STATE_DEAD;
				health = 0;
				target = null;
				play(ANIM_FALLEN, 1);
				deathTimer = 20;
			}
			else if (deathTimer > 0 && --deathTimer == 0)
			{
				// The game restarts the level (from the last checkpoint).
				SoundSettings.phase = 1;
			}
			return;
		}
		if (walkScripted() || held || SoundSettings.cinematicStage != 0)
		{
			return;
		}
		int direction = readDirection();
		movePending = direction >= 0;
		// firePending stays set until cooldown reaches 0, so a press during the cooldown fires
		// when the cooldown ends.
		if (ResourceLoader.isKeyDown(5) || ResourceLoader.isKeyDown(11))
		{
			firePending = true;
		}
		if (movePending)
		{
			facing = direction;
			// An axis step is 256 × 5, which is 5 px. A diagonal step is 181 × 5 on each axis,
			// about 3.5 px.
			step(axisVectors[direction][0] * PLAYER_SPEED, axisVectors[direction][1] * PLAYER_SPEED);
		}
		// origin is updated after the step, so findShotTarget measures from the new position.
		origin[0] = posX;
		origin[1] = posY;
		if (firePending && cooldown == 0)
		{
			firePending = false;
			fire();
		}
		if (fireTimer > 0)
		{
			state = STATE_FIRE;
			play(ANIM_ATTACK + facing, -1);
		}
		else if (movePending)
		{
			state = STATE_WALK;
			play(ANIM_WALK + facing, -1);
		}
		else
		{
			state = STATE_STAND;
			play(ANIM_STAND + facing, -1);
		}
	}

	/** The held direction 0..7, diagonals first; -1 for none. */
	private static int readDirection()
	{
		// Odd indices are the diagonals. They are checked first so that they win over a single
		// axis.
		for (int i = 1; i < 8; i += 2)
		{
			if (SoundSettings.isKeyPressed(i))
			{
				return i;
			}
		}
		for (int i = 0; i < 8; i += 2)
		{
			if (SoundSettings.isKeyPressed(i))
			{
				return i;
			}
		}
		return -1;
	}

	/** One shot (or stab) of the equipped weapon at the nearest fighter in the facing direction. */
	private void fire()
	{
		int w = weapon[0];
		if (w != KNIFE)
		{
			// With an empty magazine, this press only reloads (and waits RELOAD_DELAY) or changes
			// weapon. No shot is fired.
			if (weapon[1] <= 0)
			{
				if (weapon[2] > 0)
				{
					reload();
					cooldown = RELOAD_DELAY;
				}
				else
				{
					dropWeapon();
				}
				return;
			}
			weapon[1]--;
			weapon[2]--;
			// inventory mirrors the total, so dropWeapon and the HUD see the remaining rounds.
			inventory[w] = weapon[2];
			// Shots fired, shown on the results screen.
			SoundSettings.statValues[1]++;
			SoundSettings.flags |= 2;
		}
		fireTimer = 2;
		// The knife also waits weaponStats[1][3], which is 3 frames, between stabs.
		cooldown = weaponStats[w][3];
		GameObject hit = findShotTarget(weaponStats[w][1]);
		if (hit != null)
		{
			hit.takeHit(weaponStats[w][0]);
		}
		// After the last round the weapon is changed at once. An emptied magazine with rounds left
		// reloads at once.
		if (w != KNIFE)
		{
			if (weapon[2] <= 0)
			{
				dropWeapon();
			}
			else if (weapon[1] <= 0)
			{
				reload();
				cooldown = RELOAD_DELAY;
			}
		}
	}

	/** The nearest living fighter within range, in the facing direction and not behind a wall. */
	private GameObject findShotTarget(int range)
	{
		GameObject best = null;
		int bestDistance = 0;
		for (GameObject o = firstObject; o != null; o = o.next)
		{
			if (!o.isFighter() || o.health <= 0)
			{
				continue;
			}
			int distance = SoundSettings.approxDistance(o.posX - posX, o.posY - posY) >> 8;
			if (distance > range)
			{
				continue;
			}
			// Very close ones are hit in any direction.
			if (distance > halfWidth && SoundSettings.directionToTarget(new int[] { o.posX, o.posY }) != facing)
			{
				continue;
			}
			// traceLine returns false when a SOLID tile lies on the line. Walls and doors are not
			// tested here.
			if (!SoundSettings.traceLine(posX >> 8, posY >> 8, o.posX >> 8, o.posY >> 8, SOLID, null))
			{
				continue;
			}
			if (best == null || distance < bestDistance)
			{
				best = o;
				bestDistance = distance;
			}
		}
		return best;
	}

	private void takeHit(int damage)
	{
		health -= damage;
		if (health <= 0)
		{
			health = 0;
			state = STATE_FALLEN;
			target = null;
			play(ANIM_FALLEN, 1);
			// Fighters put down, shown on the results screen.
			SoundSettings.statValues[0]++;
			return;
		}
		// Any hit that does not kill alerts the fighter (flag 8), even if it cannot see the
		// player.
		objectFlags |= 8;
		if (state != STATE_CHASE && !isPeaceful())
		{
			GameObject p = SoundSettings.currentGame;
			target = new int[] { p.posX, p.posY };
			setState(STATE_CHASE);
		}
	}

	private void thinkFighter()
	{
		// Dead, scripted, held or cinematic fighters skip the frame, and their cooldown does not
		// count down.
		if (health <= 0 || walkScripted() || held || SoundSettings.cinematicStage != 0)
		{
			return;
		}
		if (cooldown > 0)
		{
			cooldown--;
		}
		GameObject p = SoundSettings.currentGame;
		if (state == STATE_PEACE || isPeaceful())
		{
			play(ANIM_STAND + facing, -1);
			return;
		}
		int[] here = new int[] { posX, posY };
		int[] there = new int[] { p.posX, p.posY };
		boolean alerted = (objectFlags & 8) != 0;
		boolean sees = SoundSettings.isWithinRange(here, there, SIGHT << 8)
				&& SoundSettings.traceLine(posX >> 8, posY >> 8, p.posX >> 8, p.posY >> 8, SOLID, null);
		if (state != STATE_CHASE)
		{
			if (!sees && !alerted)
			{
				play(ANIM_STAND + facing, -1);
				return;
			}
			setState(STATE_CHASE);
		}
		else if (!sees && !alerted && stateTimer == 0 && !SoundSettings.isWithinRange(here, there, SIGHT << 9))
		{
			// Lost the player: back to watching.
			setState(STATE_WATCH);
			play(ANIM_STAND + facing, -1);
			return;
		}
		// The target is the player's position, taken anew every frame.
		target = there;
		facing = SoundSettings.directionBetween(p.posX, p.posY, posX, posY);
		// Within 14 px, a fighter hits for 50 every 8 frames. That is 20 hits for a default player
		// with 1000 health.
		if (SoundSettings.isWithinRange(here, there, REACH << 8))
		{
			if (cooldown == 0)
			{
				cooldown = HIT_DELAY;
				p.hurt(FIGHTER_DAMAGE);
			}
			play(ANIM_ATTACK + facing, -1);
			return;
		}
		// The walk snaps to one of the 16 unitVectors. At 3 px per frame it can overshoot the
		// target by a little.
		int[] way = unitVectors[SoundSettings.snapDirection(target, here)];
		step(way[0] * FIGHTER_SPEED, way[1] * FIGHTER_SPEED);
		play(ANIM_WALK + facing, -1);
	}

	/** The player loses health; no regeneration for a while. */
	private void hurt(int damage)
	{
		health -= damage;
		if (health < 0)
		{
			health = 0;
		}
		SoundSettings.regenDelay = 15;
	}

	/**
	 * Triggers and items run their command when the player steps in; the keypad opens the
	 * code-entry round (state 25) until its code is found.
	 */
	private void thinkTrigger()
	{
		GameObject p = SoundSettings.currentGame;
		if (p == null || p.health <= 0 || SoundSettings.cinematicStage != 0)
		{
			return;
		}
		// Only the frame of entering counts. Standing inside does nothing, and leaving then coming
		// back fires again unless the trigger is used.
		boolean wasInside = inside;
		inside = overlaps(p);
		if (!inside || wasInside || used)
		{
			return;
		}
		if (type == TYPE_KEYPAD)
		{
			// A keypad whose params[6] is -1 does nothing.
			if (params[6] != -1)
			{
				p.stop();
				// gameFlow must point at this keypad before state 25 starts.
				SoundSettings.gameFlow = this;
				SoundSettings.requestState(25);
			}
			return;
		}
		// A one-time trigger is marked used and hidden (drawFlags bit 1).
		if (params[13] == 0)
		{
			used = true;
			drawFlags |= 1;
		}
		SoundSettings.executeScriptCommand(params[8], params[9], params[10], params[11], params[12]);
	}

	/** Walks by dx, dy (8.8 fixed point), sliding along what blocks; false if it could not move. */
	private boolean step(int dx, int dy)
	{
		boolean moved = true;
		// The full step is tried first, then x alone, then y alone, so the object slides along
		// what blocks it.
		if (!blocked(posX + dx, posY + dy))
		{
			posX += dx;
			posY += dy;
		}
		else if (dx != 0 && !blocked(posX + dx, posY))
		{
			posX += dx;
		}
		else if (dy != 0 && !blocked(posX, posY + dy))
		{
			posY += dy;
		}
		else
		{
			moved = false;
		}
		syncPosition();
		return moved;
	}

	/** Whether the object's box centred at x, y (8.8) meets a solid tile or a closed wall. */
	private boolean blocked(int x, int y)
	{
		// right and bottom are the last pixels inside the box. For example, halfWidth 8 at x 100
		// covers pixels 92..107.
		int left = (x >> 8) - halfWidth;
		int top = (y >> 8) - halfHeight;
		int right = (x >> 8) + halfWidth - 1;
		int bottom = (y >> 8) + halfHeight - 1;
		// The four edges, each walked in steps of at most a tile.
		if (!SoundSettings.traceLine(left, top, right, top, SOLID, null)
				|| !SoundSettings.traceLine(right, top, right, bottom, SOLID, null)
				|| !SoundSettings.traceLine(right, bottom, left, bottom, SOLID, null)
				|| !SoundSettings.traceLine(left, bottom, left, top, SOLID, null))
		{
			return true;
		}
		for (GameObject o = firstObject; o != null; o = o.next)
		{
			// Only closed walls (params[14] == 0) block. right + 1 and bottom + 1 make the edges
			// exclusive for the 8.8 comparison.
			if (o.type == TYPE_WALL && o.params[14] == 0 && o != this
					&& (left << 8) < o.bounds[2] && (right + 1 << 8) > o.bounds[0]
					&& (top << 8) < o.bounds[3] && (bottom + 1 << 8) > o.bounds[1])
			{
				return true;
			}
		}
		return false;
	}

	private boolean overlaps(GameObject o)
	{
		// The comparison is strict, so boxes that only touch edges do not overlap.
		return bounds[0] < o.bounds[2] && bounds[2] > o.bounds[0] && bounds[1] < o.bounds[3] && bounds[3] > o.bounds[1];
	}

	/**
	 * The result never overshoots. Within one step it returns to exactly.
	 */
	private static int approach(int from, int to, int step)
	{
		if (from < to)
		{
			return from + step < to ? from + step : to;
		}
		return from - step > to ? from - step : to;
	}

	private boolean isCharacter()
	{
		return type == TYPE_PLAYER || type == TYPE_FIGURE || isFighter();
	}

	private boolean isFighter()
	{
		return type == TYPE_FIGHTER || type == TYPE_FIGHTER_B || type == TYPE_FIGHTER_C;
	}

	/** A figure lives while its segment holds it. */
	private boolean isHeldFigure()
	{
		GameObject[] figures = SoundSettings.segmentFigures;
		return figures != null && spawnId >= 0 && spawnId < figures.length && figures[spawnId] == this;
	}

	private void recycle()
	{
		animation = null;
		effects = null;
		next = null;
		// With no pool or a full pool, the object is just dropped.
		if (pool != null && spawnIndex < pool.length)
		{
			pool[spawnIndex++] = this;
		}
	}

	private void play(int anim, int loop)
	{
		// The animation restarts only when it changes, so calling every frame keeps the current
		// one running.
		if (anim != currentAnim && animation != null)
		{
			animation.setAnimation(anim, loop);
		}
		currentAnim = anim;
	}

	// ---- what callers do to an object ----

	/**
	 * Starts animation anim (loop -1 forever). Action 22 hands the object to a cinematic segment
	 * and 23 gives it back. A wall or door opens on 10 or 11 and closes on 12; an activated
	 * object (type 11) is activated by 10 or 11.
	 */
	void setAnimation(int anim, int loop)
	{
		if (anim == 22)
		{
			stop();
			held = true;
			return;
		}
		if (anim == 23)
		{
			held = false;
			return;
		}
		if (type == TYPE_WALL)
		{
			if (anim == 10 || anim == 11)
			{
				// params[14] = 1 opens the door for blocked. drawFlags bit 1 hides it.
				params[14] = 1;
				drawFlags |= 1;
			}
			else if (anim == 12)
			{
				params[14] = 0;
				drawFlags &= ~1;
			}
			return;
		}
		if (type == TYPE_ACTIVATED && (anim == 10 || anim == 11))
		{
			activate();
			return;
		}
		// Unlike play, this restarts the animation even when it is already the current one.
		currentAnim = anim;
		if (animation != null)
		{
			animation.setAnimation(anim, loop);
		}
	}

	/** Stops walking and any script move; the player stands. */
	void stop()
	{
		target = null;
		objectFlags &= ~0x200;
		if (type == TYPE_PLAYER && health > 0)
		{
			state = STATE_STAND;
			fireTimer = 0;
		}
		if (isCharacter() && health > 0)
		{
			play(ANIM_STAND + facing, -1);
		}
	}

	/** Fighters: 1 chases target (the player's position when none is given), 13 keeps peace. */
	void setState(int s)
	{
		state = s;
		if (s == STATE_CHASE && target == null && SoundSettings.currentGame != null)
		{
			target = new int[] { SoundSettings.currentGame.posX, SoundSettings.currentGame.posY };
		}
		if (s == STATE_PEACE)
		{
			target = null;
		}
	}

	/** An activated object (type 11) plays animation 1 and runs its command once. */
	void activate()
	{
		if (used)
		{
			return;
		}
		used = true;
		play(1, -1);
		if (params[8] != 0)
		{
			SoundSettings.executeScriptCommand(params[8], params[9], params[10], params[11], params[12]);
		}
	}

	/** Walks to pos (8.8 fixed point); target stays null when the object is there already. */
	void moveTo(int[] pos)
	{
		target = pos;
		// Within 4 px on both axes, the object jumps to pos and no walk is left.
		if (pos != null && ResourceLoader.abs(pos[0] - posX) <= MOVE_SPEED << 8
				&& ResourceLoader.abs(pos[1] - posY) <= MOVE_SPEED << 8)
		{
			posX = pos[0];
			posY = pos[1];
			syncPosition();
			target = null;
		}
		if (target != null && isCharacter())
		{
			facing = SoundSettings.directionBetween(pos[0], pos[1], posX, posY);
		}
	}

	/** Camera: moves by at most step on each axis towards x, y; not while a cinematic holds it. */
	void moveTowards(int x, int y, int step)
	{
		if (held)
		{
			return;
		}
		posX = approach(posX, x, step);
		posY = approach(posY, y, step);
	}

	/** Bounds and screen position follow posX, posY. */
	void syncPosition()
	{
		// For example, posX 25600 (100 px) with halfWidth 8 gives 23552..27648.
		bounds[0] = posX - (halfWidth << 8);
		bounds[1] = posY - (halfHeight << 8);
		bounds[2] = posX + (halfWidth << 8);
		bounds[3] = posY + (halfHeight << 8);
		pixelX = (posX >> 8) - SoundBase.getX(1);
		pixelY = (posY >> 8) - SoundBase.getY(1);
	}

	int getDirection()
	{
		return facing;
	}

	void addHealth(int amount)
	{
		health += amount;
		if (health > maxHealth)
		{
			health = maxHealth;
		}
	}

	void restoreHealth()
	{
		health = maxHealth;
		// Health packs picked up, shown on the results screen.
		SoundSettings.statValues[3]++;
	}

	/**
	 * Picks up count of item type (2 grenades, a weapon id its rounds, others a count) and
	 * returns count. Rounds of a weapon are taken in hand when only the knife is.
	 */
	int addItem(int count, int itemType)
	{
		if (itemType < 0 || itemType >= inventory.length)
		{
			return count;
		}
		// Grenades and sniper rounds are saved in 4 bits each, rifle rounds in 11.
		int limit = itemType == 2 || itemType == 8 ? 15 : (itemType == 5 ? 999 : 99);
		inventory[itemType] = ResourceLoader.min(inventory[itemType] + count, limit);
		if (itemType == 2)
		{
			armor[1] = inventory[2];
			armor[2] = inventory[2];
		}
		else if (itemType < weaponStats.length && weaponStats[itemType][2] > 0)
		{
			// Ammunition picked up, shown on the results screen.
			SoundSettings.statValues[2]++;
			if (weapon[0] == itemType)
			{
				weapon[2] = inventory[itemType];
				if (weapon[1] <= 0)
				{
					reload();
				}
			}
			else if (weapon[0] == KNIFE)
			{
				equip(itemType);
			}
		}
		SoundSettings.flags |= 2;
		return count;
	}

	/** The equipped weapon is empty: the next one with rounds, else the knife. */
	void dropWeapon()
	{
		if (weapon[0] != KNIFE)
		{
			// The rounds left go back to inventory, and a negative count is stored as 0.
			inventory[weapon[0]] = weapon[2] > 0 ? weapon[2] : 0;
		}
		int chosen = KNIFE;
		// The first weapon with rounds, in the order 5, 8, 3, 6, is taken.
		for (int i = 0; i < WEAPON_ORDER.length; i++)
		{
			if (inventory[WEAPON_ORDER[i]] > 0)
			{
				chosen = WEAPON_ORDER[i];
				break;
			}
		}
		equip(chosen);
		SoundSettings.flags |= 2;
	}

	private void equip(int w)
	{
		weapon[0] = w;
		if (w == KNIFE)
		{
			weapon[1] = 0;
			weapon[2] = 0;
			return;
		}
		weapon[2] = inventory[w];
		weapon[1] = 0;
		reload();
	}

	private void reload()
	{
		// The magazine holds the smaller of the total and the magazine size. For example, the
		// rifle with 23 rounds loads 23, and with 47 rounds loads 30.
		weapon[1] = ResourceLoader.min(weapon[2], weaponStats[weapon[0]][2]);
		SoundSettings.flags |= 2;
	}

	// ---- drawing ----

	/** The tile layer, then every visible object at its position less the view. */
	static void drawObjects()
	{
		SoundBase.drawLayer(1);
		Graphics g = ResourceLoader.graphics;
		// Objects stay inside the play area, above the HUD strip.
		g.setClip(0, 0, PLAY_WIDTH, PLAY_HEIGHT);
		refreshView();
		for (GameObject o = firstObject; o != null; o = o.next)
		{
			// Only objects within 32 px of the play area are advanced and drawn. Animations of
			// objects further off stand still.
			if (o.animation != null && o.pixelX > -32 && o.pixelX < PLAY_WIDTH + 32
					&& o.pixelY > -32 && o.pixelY < PLAY_HEIGHT + 32)
			{
				o.update();
			}
		}
		// The full screen clip is restored for the HUD.
		g.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
	}

	/** Advances the object's animation (and the player's effect) and draws it at pixelX, pixelY. */
	void update()
	{
		if (animation != null && (drawFlags & 1) == 0)
		{
			animation.setPosition(pixelX, pixelY);
			animation.update(ResourceLoader.frameTime);
			animation.draw();
		}
		if (effects != null)
		{
			effects.setPosition(pixelX, pixelY);
			effects.update(ResourceLoader.frameTime);
			effects.draw();
		}
	}

	/** What is drawn over the objects: a requested full HUD redraw and the pickup message. */
	static void drawOverlays()
	{
		if (hudDirty)
		{
			hudDirty = false;
			// Setting every bit of SoundSettings.flags asks for the whole HUD.
			SoundSettings.flags = -1;
		}
		overlayPending = messageTimer > 0 && SoundSettings.infoText != null;
		if (overlayPending)
		{
			drawOverlay();
		}
	}

	/** The pickup message in a strip at the bottom of the play area. */
	static void drawOverlay()
	{
		String text = SoundSettings.infoText;
		if (text == null)
		{
			overlayPending = false;
			return;
		}
		ResourceLoader.setColor(0);
		// The strip covers rows 117..130, the last 14 rows of the play area, with the text centred
		// at x 64.
		ResourceLoader.fillRect(0, PLAY_HEIGHT - 14, PLAY_WIDTH, 14);
		ResourceLoader.setColor(0xFFFFFF);
		ResourceLoader.drawString(text, PLAY_WIDTH >> 1, PLAY_HEIGHT - 13, Graphics.HCENTER | Graphics.TOP);
	}
}
