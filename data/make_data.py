#!/usr/bin/env python3
"""Makes the game's data packs in src/main/resources (run: python3 data/make_data.py).

Everything is placeholder data: glyphs rasterised once from a free font (DejaVu, Debian
package fonts-dejavu-core, read by data/FontRaster.java through Java AWT), flat-coloured
frames, short MIDI tunes and texts that say what the code shows them for.

Packs written (format in pack.py):
  /0  sound engine pack: one short MIDI file
  /1  base texts: entry 1 = the common texts ("id<TAB>text" lines, UTF-8)
  /2  fonts: entry 0 char map, 1 menu font, 2 text font, 3 text font in intro colours
  /3  sounds: entries 0..20, a short MIDI file each
  /4  interface frame sets: 0 intro animation, 2 splash panel, 3/7/11..14 generic sets,
      8 interface (menus, HUD, arrows, message box), 15 code-entry keypad, 16 intro logo
  /5  images (PNG): 0 background 128x160, 1 pointer, 2 wide pointer
  /7  tile sets: entries 0..3, 16 tiles of 8x8 in 4 palettes each
  /8  object frame sets 0..30;  /9  character frame sets 0..4
  /10 language 10 texts: entry 0 common texts, entry 2 + L texts of level L (0..8)

Frame set (sprite) entry format: see SoundInfo.java.
"""

import colorsys
import os
import struct
import subprocess
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from pack import write_pack  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources")
FONT_DIR = "/usr/share/fonts/truetype/dejavu"

# Tile indices of the /7 tile sets, for the level files (collision is given per level).
TILE_FLOOR, TILE_WALL, TILE_FLOOR2, TILE_WALL2, TILE_EXIT, TILE_HAZARD, TILE_WATER, TILE_GRASS = range(8)


# ---------------------------------------------------------------- frame sets

class FrameSet:
    """Builds one frame set entry (palettes, frames of parts, animations)."""

    def __init__(self):
        self.colours = []          # RGB of palette 0, index = colour index
        self.extra_palettes = []   # functions rgb -> rgb giving palettes 1..n
        self.frames = []
        self.anims = []

    def colour(self, rgb):
        if rgb not in self.colours:
            self.colours.append(rgb)
        return self.colours.index(rgb)

    def frame(self, ox, oy, w, h, parts):
        """parts: list of (rgb, x, y, w, h) filled rectangles or (rgb, x, y, rows) masks,
        rows being strings of '0'/'1'. Returns the frame index."""
        self.frames.append((ox, oy, w, h, parts))
        return len(self.frames) - 1

    def anim(self, steps):
        """steps: list of (frame, duration)."""
        self.anims.append(steps)
        return len(self.anims) - 1

    def to_bytes(self):
        body = bytearray()
        for ox, oy, w, h, parts in self.frames:
            body += struct.pack(">hhBBB", ox, oy, w, h, len(parts))
            for p in parts:
                if len(p) == 5:
                    rgb, x, y, pw, ph = p
                    body += struct.pack(">BBBBBB", 0, self.colour(rgb), x, y, pw, ph)
                else:
                    rgb, x, y, rows = p
                    pw, ph = len(rows[0]), len(rows)
                    body += struct.pack(">BBBBBB", 1, self.colour(rgb), x, y, pw, ph)
                    bits = "".join(rows)
                    bits += "0" * (-len(bits) % 8)
                    body += bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))
        palettes = [list(self.colours)] + [[f(c) for c in self.colours] for f in self.extra_palettes]
        out = bytearray([len(palettes)])
        for pal in palettes:
            out.append(len(pal))
            for c in pal:
                out += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])
        out += struct.pack(">H", len(self.frames))
        out += body
        out += struct.pack(">H", len(self.anims))
        for steps in self.anims:
            out.append(len(steps))
            for frame, duration in steps:
                out += struct.pack(">HH", frame, duration)
        return bytes(out)


def box(fs, ox, oy, w, h, fill, border=None):
    """A flat rectangle frame, with a 1 px border if border is given."""
    if border is None:
        return fs.frame(ox, oy, w, h, [(fill, 0, 0, w, h)])
    return fs.frame(ox, oy, w, h, [(border, 0, 0, w, h), (fill, 1, 1, w - 2, h - 2)])


def triangle(direction, size):
    """Mask rows of a filled triangle pointing 'up', 'down', 'left' or 'right'."""
    if direction in ("up", "down"):
        w, h = size * 2 - 1, size
        rows = []
        for r in range(h):
            half = r if direction == "up" else h - 1 - r
            rows.append("".join("1" if abs(c - (size - 1)) <= half else "0" for c in range(w)))
        return rows
    w, h = size, size * 2 - 1
    rows = []
    for r in range(h):
        d = abs(r - (size - 1))
        span = size - d
        if direction == "right":
            rows.append("1" * span + "0" * (w - span))
        else:
            rows.append("0" * (w - span) + "1" * span)
    return rows


def shade(rgb, k):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    return (min(255, int(r * k)) << 16) | (min(255, int(g * k)) << 8) | min(255, int(b * k))


def hue(i):
    """A distinct placeholder colour for item i."""
    r, g, b = colorsys.hsv_to_rgb((i * 0.61803) % 1.0, 0.55, 0.85)
    return (int(r * 255) << 16) | (int(g * 255) << 8) | int(b * 255)


def generic_set(seed, frames=32, anims=64, size=16, anim_frames=2, duration=200):
    """frames squares of size x size centred on the draw point, each with a marker, and anims
    animations (animation a shows frame a % frames, then its marker moved)."""
    fs = FrameSet()
    half = size // 2
    for f in range(frames):
        c = hue(seed * 7 + f)
        fs.frame(-half, -half, size, size,
                 [(shade(c, 0.6), 0, 0, size, size), (c, 1, 1, size - 2, size - 2),
                  (0xFFFFFF, 2 + (f % 4) * 2, 2, 3, 3)])
    base = len(fs.frames)
    for f in range(frames):
        c = hue(seed * 7 + f)
        fs.frame(-half, -half, size, size,
                 [(shade(c, 0.6), 0, 0, size, size), (c, 1, 1, size - 2, size - 2),
                  (0xFFFFFF, 2 + (f % 4) * 2, size - 5, 3, 3)])
    empty = fs.frame(0, 0, 0, 0, [])
    for a in range(anims):
        f = a % frames
        steps = [(f, duration)]
        if anim_frames > 1:
            steps.append((base + f, duration))
        if a >= 200:
            # one-shot effects (e.g. 202 on the player's effect set 21) end on an empty frame
            steps.append((empty, 0))
        fs.anim(steps)
    return fs


# ---------------------------------------------------------------- fonts

FONT_CHARS = "0123456789" + "".join(chr(c) for c in range(32, 127) if not chr(c).isdigit())


def raster(font_file, size):
    out = subprocess.run(["java", os.path.join(HERE, "FontRaster.java"), os.path.join(FONT_DIR, font_file),
                          str(size), FONT_CHARS], check=True, capture_output=True, text=True).stdout
    lines = out.strip("\n").split("\n")
    top, bottom = map(int, lines[0].split())
    glyphs = {}
    for line in lines[1:]:
        parts = line.split(" ")
        glyphs[int(parts[0])] = (int(parts[1]), parts[2:])
    return bottom - top + 1, glyphs


def font_set(font_file, size, palettes, space):
    """A font frame set: one frame per character of FONT_CHARS (frame 0 is '0'), colour index
    0 the glyph colour; palettes = glyph colour per palette."""
    height, glyphs = raster(font_file, size)
    fs = FrameSet()
    fs.colours = [palettes[0]]
    fs.extra_palettes = [(lambda c, rgb=rgb: rgb) for rgb in palettes[1:]]
    for ch in FONT_CHARS:
        w, rows = glyphs[ord(ch)]
        if ch == " " or w == 0:
            fs.frames.append((0, 0, space, height, []))
        else:
            fs.frames.append((0, 0, w, height, [(palettes[0], 0, 0, rows)]))
    return fs


def char_map():
    n = 256
    table = [-1] * n
    for i, ch in enumerate(FONT_CHARS):
        table[ord(ch)] = i
    return struct.pack(">H", n) + struct.pack(">%dh" % n, *table)


# ---------------------------------------------------------------- interface sets (/4)

def interface_set():
    """fonts[9]: every frame index the menus, dialogs and HUD draw, and animations 0..63
    (played tick by tick, setAnimationFrame(1))."""
    fs = FrameSet()
    white, black = 0xFFFFFF, 0x000000
    panel, edge = 0x1C2850, 0x6A86C8
    slots = {}
    # HUD gauges and counters 0..33 are drawn at (0, 160), (95, 150) and (65..73, 150).
    for n in range(34):
        slots[n] = (2, -8, 4 + n, 5, hue(n), None)
    slots[10] = (-6, -8, 12, 5, 0xC04040, None)          # also the right soft key at (128, 160)
    slots[11] = (2, -8, 12, 5, 0x40C040, None)           # also the left soft key at (0, 160)
    slots[21] = (102, -11, 26, 8, 0x303030, 0x808080)    # ammo bar frame
    slots[22] = (104, -9, 28, 4, 0xE0C040, None)         # ammo bar, clipped to the ammo
    slots[25] = (-64, -35, 128, 35, panel, edge)         # message box at the screen bottom
    slots[27] = (-56, -32, 112, 64, 0x283C28, 0x78A078)  # loading screen picture
    slots[32] = (2, -12, 40, 9, 0x404060, 0x9090C0)      # alternative HUD
    slots[70] = (-58, -46, 116, 110, panel, edge)        # menu panel
    slots[79] = (-62, -34, 124, 15, 0x3A4A80, edge)      # help heading bar (ends show)
    slots[97] = (-24, -8, 48, 16, 0x30A040, black)       # "ready" marker
    slots[98] = (-24, -8, 48, 16, 0xC03030, black)       # "not ready" marker
    slots[108] = (-62, -78, 124, 136, panel, edge)       # results panel
    slots[115] = (-6, -9, 12, 7, 0x40C040, None)         # soft key: select
    slots[116] = (-6, -9, 12, 7, 0xC04040, None)         # soft key: back
    slots[117] = (-52, -6, 104, 12, 0x3A5AA8, 0x8AA8E8)  # menu / dialog highlight bar
    arrows = {72: "up", 60: "down", 73: "left", 61: "right"}
    for f in range(120):
        if f in arrows:
            rows = triangle(arrows[f], 7)
            w, h = len(rows[0]), len(rows)
            fs.frame(-(w // 2), -(h // 2), w, h, [(0xFFE070, 0, 0, rows)])
        elif f in slots:
            ox, oy, w, h, fill, border = slots[f]
            box(fs, ox, oy, w, h, fill, border)
        else:
            box(fs, -4, -4, 8, 8, hue(f))
    # Animation frames: two per animation, a small box of its own colour and a lighter one.
    for a in range(64):
        c = hue(a)
        first = box(fs, -8, -8, 16, 16, c, white)
        second = box(fs, -7, -7, 14, 14, shade(c, 1.3), white)
        fs.anim([(first, 6), (second, 6)])
    return fs


def keypad_set():
    """fonts[16]: code-entry keypad, frames 0..16 drawn at the screen centre (64, 80)."""
    fs = FrameSet()
    grey, dark, light = 0x505860, 0x2A2E34, 0x8C96A0
    # 0: keypad whose nine keys sit under the digits drawn at x 21/45/69, y 81/100/119.
    parts = [(light, 0, 0, 76, 62), (grey, 1, 1, 74, 60)]
    for row in range(3):
        for col in range(3):
            parts.append((dark, 3 + col * 24, 2 + row * 19, 20, 16))
    fs.frame(-57, -9, 76, 62, parts)
    # 1: marker beside the keypad (how far the last key was from the right digit).
    box(fs, 24, -2, 30, 4, 0xF0C040)
    # 2..10: highlight of key 1..9.
    for key in range(9):
        col, row = key % 3, key // 3
        fs.frame(-54 + col * 24, -7 + row * 19, 20, 16,
                 [(0xF0E070, 0, 0, 20, 16), (0x807020, 2, 2, 16, 12)])
    # 11..13: field for a code of 3, 4, 5 digits (drawn at y 40).
    for digits in (3, 4, 5):
        w = digits * 14 + 8
        box(fs, -(w // 2), -50, w, 20, dark, light)
    # 14: message panel of the round's start.
    box(fs, -60, -40, 120, 80, 0x203040, light)
    # 15, 16: spare panels.
    box(fs, -30, -10, 60, 20, grey, light)
    box(fs, -20, -8, 40, 16, dark, light)
    return fs


def single_box_set(ox, oy, w, h, fill, border, anim_colour=None):
    fs = FrameSet()
    box(fs, ox, oy, w, h, fill, border)
    if anim_colour is not None:
        box(fs, ox, oy, w, h, anim_colour, border)
        fs.anim([(0, 300), (1, 300)])
    return fs


# ---------------------------------------------------------------- tiles (/7), sprites (/8, /9)

THEMES = [
    # floor, floor2, wall, wall2
    (0x6E6E6E, 0x7A7468, 0x34343C, 0x4A3C34),   # grey stone
    (0x8A6E4A, 0x96805A, 0x4A3422, 0x5E4630),   # brown
    (0x5E8A4A, 0x6E9A56, 0x2E4A22, 0x3E5A2E),   # green
    (0x4A6E8A, 0x5A7E9A, 0x22344A, 0x2E445E),   # blue
]


def theme_colours(t):
    """Colour table of theme t; the tile frames refer to it by index."""
    floor, floor2, wall, wall2 = THEMES[t]
    table = [floor, shade(floor, 0.8), floor2, shade(floor2, 0.8),
             wall, shade(wall, 1.5), shade(wall, 0.6), wall2, shade(wall2, 1.5), shade(wall2, 0.6),
             0xE0C040, 0xB04020, 0xE08030, 0x2850A0, 0x5080D0, 0x3C7A30, 0x58A048]
    for k in range(8):
        table += [shade(floor, 0.75 + k * 0.05), shade(floor, (0.75 + k * 0.05) * 0.8)]
    return table


def tile_set(first_theme):
    """16 tiles of 8x8 (TILE_* above, 8..15 floor variants); palette p is theme
    (first_theme + p) % 4. Part colours are indices into theme_colours."""
    fs = FrameSet()
    fs.colours = theme_colours(first_theme)
    fs.extra_palettes = [(lambda c, t=(first_theme + p) % 4: theme_colours(t)[theme_colours(first_theme).index(c)])
                         for p in range(1, 4)]
    c = fs.colours

    def floor_tile(i):
        return [(c[i], 0, 0, 8, 8), (c[i + 1], 2, 2, 1, 1), (c[i + 1], 6, 5, 1, 1)]

    def wall_tile(i):
        return [(c[i], 0, 0, 8, 8), (c[i + 1], 0, 0, 8, 1), (c[i + 2], 0, 7, 8, 1)]

    fs.frame(0, 0, 8, 8, floor_tile(0))                                    # 0 floor
    fs.frame(0, 0, 8, 8, wall_tile(4))                                     # 1 wall
    fs.frame(0, 0, 8, 8, floor_tile(2))                                    # 2 floor, second kind
    fs.frame(0, 0, 8, 8, wall_tile(7))                                     # 3 wall, second kind
    fs.frame(0, 0, 8, 8, [(c[0], 0, 0, 8, 8), (c[10], 1, 1, 6, 6)])        # 4 exit
    fs.frame(0, 0, 8, 8, [(c[11], 0, 0, 8, 8), (c[12], 2, 2, 4, 4)])       # 5 hazard
    fs.frame(0, 0, 8, 8, [(c[13], 0, 0, 8, 8), (c[14], 1, 3, 4, 1)])       # 6 water
    fs.frame(0, 0, 8, 8, [(c[15], 0, 0, 8, 8), (c[16], 2, 1, 1, 2), (c[16], 5, 4, 1, 2)])  # 7 grass
    for k in range(8):                                                     # 8..15 floor variants
        fs.frame(0, 0, 8, 8, floor_tile(17 + k * 2))
    return fs


def tile_pack():
    return [tile_set(t).to_bytes() for t in range(4)]


def character_set(who):
    """A character: animations action * 8 + facing (actions stand, walk, attack, fallen; facing
    0 up, 2 right, 4 down, 6 left, odd ones diagonal), two 16x16 frames each, centred on the
    draw point; ids 32..207 repeat 0..31."""
    fs = FrameSet()
    body = hue(who * 3 + 1)
    for a in range(32):
        action, facing = a // 8, a % 8
        colour = [body, body, shade(body, 1.3), shade(body, 0.6)][action]
        mark = shade(colour, 1.5) if action != 3 else 0x202020
        # marker on the side the character faces
        mx, my = [(5, 0), (10, 0), (11, 5), (10, 10), (5, 11), (0, 10), (0, 5), (0, 0)][facing]
        for step in range(2):
            bob = step if action == 1 else 0
            if action == 3:
                parts = [(shade(colour, 0.55), 0, 6, 16, 10), (colour, 1, 7, 14, 8)]
            else:
                parts = [(shade(colour, 0.55), 0, bob, 16, 16 - bob), (colour, 1, 1 + bob, 14, 14 - bob),
                         (mark, mx, my + (bob if my == 0 else 0), 5, 5)]
            if action == 2 and step == 1:
                parts.append((0xFFF0A0, mx, my, 5, 5))
            fs.frame(-8, -8, 16, 16, parts)
    for a in range(208):
        f = (a % 32) * 2
        fs.anim([(f, 150), (f + 1, 150)])
    return fs


def object_set(n):
    """Object sprite n: 32 frames 16x16 centred, animations 0..207 of one or two frames."""
    return generic_set(100 + n, frames=32, anims=208, size=16, anim_frames=2, duration=180)


# ---------------------------------------------------------------- images (/5)

def png(width, height, pixels):
    """pixels: function (x, y) -> (r, g, b, a)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw += bytes(pixels(x, y))

    def chunk(tag, data):
        c = struct.pack(">I", len(data)) + tag + data
        return c + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def background(x, y):
    t = y / 159.0
    r, g, b = int(16 + 20 * t), int(20 + 28 * t), int(48 + 50 * t)
    if (x + y) % 16 == 0:
        r, g, b = r + 8, g + 8, b + 12
    return (r, g, b, 255)


def pointer(width):
    rows = triangle("right", 5)

    def px(x, y):
        if x < width - 5:
            inside = 3 <= y <= 5
        else:
            inside = rows[y][x - (width - 5)] == "1"
        return (255, 224, 112, 255) if inside else (0, 0, 0, 0)
    return png(width, 9, px)


# ---------------------------------------------------------------- sounds (/3, /0)

def midi(notes, program=0, tempo=500000):
    """A format 0 MIDI file playing notes [(pitch, ticks)] at 96 ticks per beat."""
    def vlq(n):
        out = [n & 0x7F]
        n >>= 7
        while n:
            out.insert(0, 0x80 | (n & 0x7F))
            n >>= 7
        return bytes(out)
    track = bytearray()
    track += b"\x00\xff\x51\x03" + tempo.to_bytes(3, "big")
    track += b"\x00" + bytes([0xC0, program])
    for pitch, ticks in notes:
        track += b"\x00" + bytes([0x90, pitch, 100])
        track += vlq(ticks) + bytes([0x80, pitch, 0])
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + bytes(track))


def sound(sid):
    """Sound id sid: ids 0..3 are short tunes (music), the others one to three note effects."""
    if sid <= 3:
        base = [60, 64, 67, 72][sid]
        return midi([(base, 48), (base + 4, 48), (base + 7, 48), (base + 12, 96)], program=[0, 80, 48, 19][sid])
    base = 48 + (sid * 5) % 36
    return midi([(base, 24), (base + 7, 24), (base + 12, 48)][:1 + sid % 3], program=(sid * 9) % 120)


# ---------------------------------------------------------------- texts

COMMON_TEXTS = {
    6: "Yes", 7: "No",
    24: "Turn the sound on?",
    25: "Sound", 27: "on", 28: "off",
    29: "More games",
    31: "Press 5",
    32: "Exit the game?",
    35: "Start a new game? Your progress will be reset.",
    37: "Main menu", 38: "Level select", 39: "New game",
    41: "More games", 42: "More games", 43: "Get more games now",
    45: "Options", 46: "Help", 48: "Credits", 49: "Next level", 51: "Exit",
    53: "Change character",
    54: "Character one", 55: "Character two", 56: "Character three",
    58: "Choose your character",
    59: "You play as %s0.",
    60: "Reset progress",
    62: "Reset all progress?",
    63: "Progress reset.",
    66: "Continue", 67: "Resume", 68: "Restart level",
    69: "Quit to the main menu?",
    71: "Go to the next level?",
    82: "Code round: enter the code with keys 1 to 9 before the time runs out. The marker shows how far off a wrong key is.",
    93: "Restart this level?",
    94: "All levels unlocked.",
    96: "Unlocked: %s0",
    155: "Sound team",
    157: "Placeholder build",
    191: "Level complete",
    223: "Script message one.",
    224: "Script message two.",
    240: "Hint",
    241: "New record!",
    243: "Script message three.",
    244: "Time", 245: "Results", 246: "Enemies", 247: "Shots", 248: "Ammo", 249: "Health",
    250: "Bonus", 251: "Score",
    259: "Objective",
    260: "Checking the record table...",
    261: "Enter the code",
    262: "Placeholder art, sound and texts.",
}

HELP_PAGES = [
    ("Controls", "2, 4, 6, 8 or the joystick move. 5 fires and selects. The left soft key opens the menu."),
    ("Goal", "Reach the end of each level. Scripted events tell you where to go next."),
    ("Items", "Walk over items to pick them up: ammo, armour, health and keys."),
    ("Screen", "The bar at the bottom shows ammo on the left and armour on the right."),
    ("Code round", None),  # page 4 is skipped by the pager; its body 82 is the code round's text
    ("Weapons", "Some weapons use a gauge instead of a count."),
    ("Saving", "Finished levels are saved and can be played again from the level select."),
    ("Characters", "Each character plays the same levels; change it in the options."),
]
for page, (heading, body) in enumerate(HELP_PAGES):
    COMMON_TEXTS[73 + page * 2] = heading
    if body is not None:
        COMMON_TEXTS[74 + page * 2] = body

CREDITS = [
    "\\1Version\n", "%s0\n\n",
    "\\1Producer\n", "%s2\n\n",
    "\\1Development\n", "%s3\n\n",
    "\\1Sound\n", "%s1\n\n",
    "\\1Testing\n", "Test team\n\n",
    "\\1Fonts\n", "Free fonts\n\n",
    "\\1Tools\n", "Free software\n\n",
    "\\1Thanks\n", "Everyone who played\n\n",
    "\\1The end\n", "Thank you for playing",
]
for i, line in enumerate(CREDITS):
    COMMON_TEXTS[137 + i] = line

for i in range(5):
    COMMON_TEXTS[177 + i] = "Tip %d: keep moving and watch the ammo bar." % (i + 1)
for level in range(9):
    COMMON_TEXTS[193 + level] = "Area %d" % (level + 1)
    COMMON_TEXTS[208 + level] = "Level %d" % (level + 1)
# The code also shows 214 as the checkpoint message and 216 as the health pack's message; as
# 208 + level they are the titles of levels 6 and 8, so they read right in both places.
COMMON_TEXTS[214] = "Checkpoint"
COMMON_TEXTS[216] = "First aid"
# Pickup names by script command 133's item index: items 2, 5, 8, 10, others, 11.
for i, name in enumerate(["Grenades", "Rifle rounds", "Sniper rounds", "Supplies", "Item", "Bonus"]):
    COMMON_TEXTS[217 + i] = name


def level_texts(level):
    texts = {}
    for k in range(11):
        texts[265 + k] = "Level %d message %d." % (level + 1, k + 1)
    return texts


def text_entry(texts):
    lines = []
    for key in sorted(texts):
        value = texts[key].replace("\n", "\\n")
        lines.append("%d\t%s" % (key, value))
    return ("\n".join(lines) + "\n").encode("utf-8")


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    sizes = {}

    def write(name, entries):
        sizes[name] = write_pack(os.path.join(OUT, name), entries)

    # /2 fonts
    menu_font = font_set("DejaVuSans-Bold.ttf", 10, [0xFFFFFF, 0xFFD24A, 0x7FD4FF, 0x9A9A9A], 3)
    text_font = font_set("DejaVuSans.ttf", 9, [0xFFFFFF, 0xFFD24A, 0x7FD4FF], 3)
    intro_font = font_set("DejaVuSans.ttf", 9, [0xFFFFFF, 0x1A2A5A], 3)
    write("2", [char_map(), menu_font.to_bytes(), text_font.to_bytes(), intro_font.to_bytes()])

    # /4 interface sets
    four = [b""] * 17
    four[0] = single_box_set(-48, 0, 96, 40, 0x3A5AA8, 0x1A2A5A, anim_colour=0x5A7AC8).to_bytes()
    four[2] = single_box_set(-50, -30, 100, 60, 0x8C96A0, 0x2A2E34).to_bytes()
    for n in (3, 7, 11, 12, 13, 14):
        four[n] = generic_set(n).to_bytes()
    four[8] = interface_set().to_bytes()
    four[15] = keypad_set().to_bytes()
    four[16] = single_box_set(-40, -25, 80, 50, 0x3A5AA8, 0x1A2A5A).to_bytes()
    write("4", four)

    # /5 images
    write("5", [png(128, 160, background), pointer(9), pointer(14)])

    # /7 tiles, /8 objects, /9 characters
    write("7", tile_pack())
    write("8", [object_set(n).to_bytes() for n in range(31)])
    write("9", [character_set(n).to_bytes() for n in range(5)])

    # /3 sounds and /0 sound engine pack
    write("3", [sound(i) for i in range(21)])
    write("0", [midi([(72, 48)])])

    # texts
    write("1", [b"", text_entry(COMMON_TEXTS)])
    write("10", [text_entry(COMMON_TEXTS), b""] + [text_entry(level_texts(L)) for L in range(9)])

    for name in sorted(sizes, key=int):
        print("/%s: %d bytes" % (name, sizes[name]))


if __name__ == "__main__":
    main()
