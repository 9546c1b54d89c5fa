"""Writes the level files (src/main/resources/11, 12, 14, 15, 16, 17, 18, 19).

Level L is read from labelKeys[L]: /11 /12 /14 /16 /15 /17 /17 /18 /19 for L = 0..8
(levels 5 and 6 share /17). Each file is a pack (pack.py) with six entries:

  0  u8 width, u8 height of the map in 8 x 8 tiles
  1  width * height tile indices, row by row: 0 floor, 1 wall
  2  empty (no flip flags)
  3  collision nibble per tile index, two per byte, high nibble first: 8 (solid) for the wall
  4  records, little-endian u16 words: type, id, x, y (pixels, the object's centre), count,
     then count parameters (GameObject: 0 sprite set, 1 width, 2 height, 3 flags, 4 category,
     5 group, 6 id to open, 7 health, 8 command or weapon, 9..12 its arguments, 13 repeat,
     14 wall open); type 9 records (waypoints) have no parameters
  5  track table (SoundSettings.parseTrackTable / stepScript)

Every level: a walled room of 32 x 24 tiles split by a wall at column 20 whose gap is closed
by a door (type 4, id 20). Stepping over the band at x 56 (trigger 41) starts track 1: the
camera glides to the door, text 265 is shown, the camera returns to the player and track 2
is enabled. Track 2 runs in the background and loops: when levelData[0] is 1 (set by the exit
trigger 45 beyond the door) it runs command 114 to the next level; on levels without keypad
it also opens the door (command 149) once no fighter of group 1 is left. Level 0 has the
keypad (type 13, id 44) instead: the code-entry round opens the door. The band at x 120
(trigger 43) is a checkpoint (command 136, waypoint 50) that replays track 1 after a restart.

Run: python3 data/make_levels.py (from the repository root or anywhere).
"""

import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import pack  # noqa: E402

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")

W, H = 32, 24
TILE = 8
FLOOR, WALL = 0, 1
SOLID = 8

# Record types and parameter slots (GameObject).
T_WAYPOINT, T_WALL, T_PLAYER, T_FIGHTER = 9, 4, 5, 6
T_FIGHTER_B, T_FIGHTER_C, T_TRIGGER, T_KEYPAD = 15, 17, 12, 13
NONE = 0xFFFF

# Object ids used by the scripts.
ID_PLAYER, ID_DOOR, ID_ENTRY, ID_CHECKPOINT, ID_EXIT, ID_KEYPAD = 10, 20, 41, 43, 45, 44
ID_WAYPOINT = 50
TRACK_INTRO, TRACK_WATCH = 1, 2

# Sprite sets: /9 characters, /8 objects.
SPR_PLAYER, SPR_FIGHTER, SPR_FIGHTER_B = 0, 4, 3
SPR_ITEM, SPR_DOOR, SPR_KEYPAD, SPR_EXIT = 1, 3, 5, 6

DOOR_X, DOOR_Y = 164, 96

# (path, level indices, argument of command 114 at the end, keypad)
FILES = [
    ("11", [0], 1, True),
    ("12", [1], 2, False),
    ("14", [2], 3, False),
    ("16", [3], 4, False),
    ("15", [4], 5, False),
    ("17", [5, 6], 7, False),
    ("18", [7], 8, False),
    ("19", [8], 50, False),
]

PILLARS = [(9, 7, 2, 2), (9, 15, 2, 2), (13, 2, 2, 2), (13, 20, 2, 2), (17, 4, 2, 2),
           (23, 3, 2, 3), (23, 18, 2, 3), (27, 6, 2, 2), (27, 16, 2, 2)]


def u16(v):
    return v & 0xFFFF


def record(rtype, rid, x, y, params=None):
    """One record; params is a dict slot -> value (15 slots) or None for none."""
    words = [rtype, rid, x, y]
    if params is None:
        words.append(0)
    else:
        slots = [0] * 15
        for k, v in params.items():
            slots[k] = v
        words.append(len(slots))
        words.extend(slots)
    return b"".join(struct.pack("<H", u16(w)) for w in words)


def obj(sprite=NONE, w=0, h=0, flags=0, category=0, group=0, opens=0, health=0,
        cmd=(), repeat=0, wall_open=0):
    p = {0: sprite, 1: w, 2: h, 3: flags, 4: category, 5: group, 6: opens, 7: health,
         13: repeat, 14: wall_open}
    for i, v in enumerate(cmd):
        p[8 + i] = v
    return p


def build_map(variant):
    cells = [[FLOOR] * W for _ in range(H)]
    for x in range(W):
        cells[0][x] = cells[H - 1][x] = WALL
    for y in range(H):
        cells[y][0] = cells[y][W - 1] = WALL
    for y in range(1, H - 1):
        if not 10 <= y <= 13:
            cells[y][20] = WALL
    for i, (gx, gy, gw, gh) in enumerate(PILLARS):
        if (i + variant) % 3 == 0:
            continue
        for y in range(gy, gy + gh):
            for x in range(gx, gx + gw):
                cells[y][x] = WALL
    return cells


def box_free(cells, cx, cy, w, h):
    for py in range(cy - h // 2, cy + h // 2):
        for px in range(cx - w // 2, cx + w // 2):
            gx, gy = px // TILE, py // TILE
            if not (0 <= gx < W and 0 <= gy < H) or cells[gy][gx] == WALL:
                return False
    return True


def reachable(cells, start, goal, size=12, step=4):
    """Whether a size x size box walks from start to goal (door open), on a 4-pixel grid."""
    seen = {start}
    todo = [start]
    while todo:
        x, y = todo.pop()
        if abs(x - goal[0]) <= step and abs(y - goal[1]) <= step:
            return True
        for dx, dy in ((step, 0), (-step, 0), (0, step), (0, -step)):
            n = (x + dx, y + dy)
            if n not in seen and box_free(cells, n[0], n[1], size, size):
                seen.add(n)
                todo.append(n)
    return False


def records(level, keypad):
    out = []
    # Camera walls (category 8, flag 0x1000): the view never shows the border tiles on the left,
    # right and top; the bottom one lies below the map, where a 160-pixel view (play area 131
    # plus HUD) ends at the map's bottom. Then the door.
    for x, y, w, h in ((4, 96, 8, 192), (252, 96, 8, 192), (128, 4, 256, 8), (128, 225, 256, 8)):
        out.append(record(T_WALL, 61 + len(out), x, y, obj(w=w, h=h, flags=0x1000, category=8)))
    out.append(record(T_WALL, ID_DOOR, DOOR_X, DOOR_Y, obj(sprite=SPR_DOOR, w=8, h=32)))
    # Triggers: the intro band, the checkpoint band, the exit beyond the door.
    out.append(record(T_TRIGGER, ID_ENTRY, 56, 96, obj(w=8, h=176, cmd=(100, 0, TRACK_INTRO))))
    out.append(record(T_TRIGGER, ID_CHECKPOINT, 120, 96,
                      obj(w=8, h=176, cmd=(136, ID_WAYPOINT, TRACK_INTRO))))
    out.append(record(T_TRIGGER, ID_EXIT, 228, 96,
                      obj(sprite=SPR_EXIT, w=16, h=32, cmd=(128, 2, 1, 0))))
    # Items: rifle rounds, full health, and later sniper rounds and grenades.
    out.append(record(T_TRIGGER, 42, 40, 40, obj(sprite=SPR_ITEM, w=12, h=12, cmd=(133, 30, 5, 0))))
    out.append(record(T_TRIGGER, 46, 40, 160, obj(sprite=SPR_ITEM, w=12, h=12, cmd=(133, 0, 99, 0))))
    if level >= 2:
        out.append(record(T_TRIGGER, 47, 40, 120, obj(sprite=SPR_ITEM, w=12, h=12, cmd=(133, 5, 8, 0))))
    if level >= 3:
        out.append(record(T_TRIGGER, 48, 212, 168, obj(sprite=SPR_ITEM, w=12, h=12, cmd=(133, 2, 2, 0))))
    if keypad:
        out.append(record(T_KEYPAD, ID_KEYPAD, 148, 72, obj(sprite=SPR_KEYPAD, w=12, h=12, opens=ID_DOOR)))
    # Fighters: group 1 guards the door, group 2 the exit room from level 3 on.
    second = (T_FIGHTER, T_FIGHTER_B, T_FIGHTER_C)[level % 3]
    out.append(record(T_FIGHTER, 30, 96, 40, obj(sprite=SPR_FIGHTER, w=12, h=12, group=1)))
    out.append(record(second, 31, 96, 152,
                      obj(sprite=SPR_FIGHTER if second == T_FIGHTER else SPR_FIGHTER_B, w=12, h=12, group=1)))
    if level >= 3:
        out.append(record(T_FIGHTER, 32, 208, 48, obj(sprite=SPR_FIGHTER, w=12, h=12, group=2)))
    out.append(record(T_PLAYER, ID_PLAYER, 24, 96, obj(sprite=SPR_PLAYER, w=12, h=12, cmd=(5,))))
    out.append(record(T_WAYPOINT, ID_WAYPOINT, 120, 96))
    return b"".join(out)


# ---- track table ----

def op(code, *args):
    """An opcode and its signed 16-bit little-endian arguments."""
    return bytes([code]) + b"".join(struct.pack("<h", a) for a in args)


def block(frame, *ops):
    return struct.pack("<HB", frame, len(ops)) + b"".join(ops)


def segment(stype, flags, blocks):
    return bytes([stype, flags]) + struct.pack("<H", len(blocks)) + b"".join(blocks)


def tracks(next_level, keypad):
    # Track 1: camera segment (type 1) with glide (flag 1).
    intro = segment(1, 1, [
        block(0, op(60, 0, 0, 0)),                  # 111: text 265
        block(12, op(12, DOOR_X, DOOR_Y)),          # camera centred on the door (glided to)
        block(30, op(62, ID_PLAYER),                # 113: camera back on the player
              op(50, 2, TRACK_WATCH)),              # 100 mode 2: enable track 2 (background)
    ])
    # Track 2: no actor (type 0); loops while enabled.
    watch_ops = [
        op(53, 0),                                  # 103: AND block
        op(55, 5, 0, 0, 2, 1),                      # levelData[0] == 1
        op(57, 114, next_level, 0, 0),              # then 114: level ends
    ]
    if not keypad:
        watch_ops.append(op(84, 1, ID_DOOR, 1))     # 149: door opens when group 1 is down
    watch = segment(0, 0, [block(0, *watch_ops)])
    head = bytes([2]) + struct.pack("<HB", TRACK_INTRO, 1) + struct.pack("<HB", TRACK_WATCH, 1)
    return head + intro + watch


def nibbles():
    values = [0] * 16
    values[WALL] = SOLID
    return bytes((values[i] << 4) | values[i + 1] for i in range(0, 16, 2))


def main():
    os.makedirs(OUT, exist_ok=True)
    for path, levels, next_level, keypad in FILES:
        level = levels[0]
        cells = build_map(level)
        for cx, cy in ((24, 96), (40, 40), (40, 160), (40, 120), (96, 40), (96, 152), (120, 96),
                       (148, 72), (208, 48), (212, 168), (228, 96)):
            assert box_free(cells, cx, cy, 12, 12), (path, cx, cy)
        assert reachable(cells, (24, 96), (228, 96)), path
        header = bytes([W, H])
        tiles = bytes(c for row in cells for c in row)
        entries = [header, tiles, b"", nibbles(), records(level, keypad), tracks(next_level, keypad)]
        size = pack.write_pack(os.path.join(OUT, path), entries)
        print("/%s levels %s: %d bytes" % (path, levels, size))


if __name__ == "__main__":
    main()
