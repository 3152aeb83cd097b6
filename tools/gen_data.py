#!/usr/bin/env python3
"""Writes the game's data files (the layouts GameScreen, Sprite and SpriteSheet read) into the folder given
as the first argument. Part of the build: Maven runs it before the resources are packed.
The art is blank placeholder art: flat colours and plain shapes."""
import math
import os
import struct
import sys
import zlib

from font_glyphs import CHARSET, GLYPHS
from texts import UI, CHUNKS, STORIES

OUT = sys.argv[1] if len(sys.argv) > 1 else "data"


def pack(fmt, *values):
    return struct.pack(">" + fmt, *values)


def chunk_table(chunks):
    """short n; int end[n] (cumulative, relative to the end of the table); then the chunks."""
    out, end = pack("h", len(chunks)), 0
    for c in chunks:
        end += len(c)
        out += pack("i", end)
    return out + b"".join(chunks)


def utf(s):
    data = s.encode("utf-8")
    return pack("H", len(data)) + data


def strings(lst):
    return pack("h", len(lst)) + b"".join(utf(s) for s in lst)


def argb4444(rgb, alpha=15):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    return alpha << 12 | (r >> 4) << 8 | (g >> 4) << 4 | b >> 4


def sheet(frames, palettes):
    """SpriteSheet record: flag 0x80000 (size table), RLE with bitShift 4 (16 colours, runs up to 16).
    frames: list of (w, h, pixels) with pixels a list of colour indices; palettes: lists of ARGB4444."""
    data, lengths = b"", []
    for w, h, px in frames:
        enc, i = bytearray(), 0
        while i < len(px):
            run = 1
            while run < 16 and i + run < len(px) and px[i + run] == px[i]:
                run += 1
            enc.append((run - 1) << 4 | px[i])
            i += run
        data += bytes(enc)
        lengths.append(len(enc))
    flags = 0x80000 | (0x200000 if max(lengths) > 255 else 0)
    size = max(len(p) for p in palettes)
    out = pack("i", flags) + pack("B", 4) + pack("i", len(data)) + pack("b", len(palettes)) + pack("B", size)
    for p in palettes:
        out += b"".join(pack("H", c) for c in p + [0] * (size - len(p)))
    out += data + pack("h", len(frames)) + b"".join(pack("BB", w, h) for w, h, _ in frames)
    out += b"".join(pack("h" if flags & 0x200000 else "B", n) for n in lengths)
    return out


def rect_pixels(w, h, fill, border=None):
    return [border if border is not None and (x in (0, w - 1) or y in (0, h - 1)) else fill
            for y in range(h) for x in range(w)]


def glyph_pixels(rows, ink=1):
    return [ink if c == "#" else 0 for r in rows for c in r]


# ---------------------------------------------------------------------------------------------- PNG, MIDI, WAV
def png(w, h, painter):
    """painter(x, y) -> 0xRRGGBB or None (transparent)."""
    raw = b""
    for y in range(h):
        raw += b"\0"
        for x in range(w):
            c = painter(x, y)
            raw += b"\0\0\0\0" if c is None else bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, 255))

    def chunk(kind, body):
        return pack("I", len(body)) + kind + body + pack("I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", pack("IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def framed(w, h, fill, edge):
    return png(w, h, lambda x, y: edge if x < 2 or y < 2 or x >= w - 2 or y >= h - 2 else fill)


def midi(notes, tempo=500000):
    """Format 0, one track; notes: list of (key, ticks) at 96 ticks per quarter."""
    ev = b"\x00\xff\x51\x03" + tempo.to_bytes(3, "big") + b"\x00\xc0\x00"
    for key, ticks in notes:
        ev += b"\x00\x90" + bytes((key, 96)) + var_len(ticks) + b"\x80" + bytes((key, 0))
    ev += b"\x00\xff\x2f\x00"
    return b"MThd" + pack("IHHH", 6, 0, 1, 96) + b"MTrk" + pack("I", len(ev)) + ev


def var_len(n):
    out = [n & 127]
    while n > 127:
        n >>= 7
        out.insert(0, n & 127 | 128)
    return bytes(out)


def wav(freq, ms, rate=8000):
    n = rate * ms // 1000
    data = bytes(int(128 + 90 * math.sin(2 * math.pi * freq * i / rate) * (1 - i / n)) for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", n) + data)


# ---------------------------------------------------------------------------------------------- sprites
class Sprite:
    """One /aa record and its /ia sheet. Each frame is one part that draws the sheet frame of the same index."""

    def __init__(self, palettes):
        self.palettes, self.frames, self.boxes, self.attacks = palettes, [], [(0, 0, 0, 0)], [(0, 0, 0, 0)]
        self.groups, self.motions = {}, [(0, 0, 0, 0)]

    def frame(self, w, h, x, y, pixels, body=(0, 0, 0, 0), attack=(0, 0, 0, 0)):
        """A frame drawn at (x, y) from the actor's origin; returns its index."""
        for lst, box in ((self.boxes, body), (self.attacks, attack)):
            if box not in lst:
                lst.append(box)
        self.frames.append((w, h, x, y, pixels, self.boxes.index(body), self.attacks.index(attack)))
        return len(self.frames) - 1

    def group(self, ids, entries, motion=(0, 0, 0, 0)):
        """entries: list of (frame, duration); duration in thirds of a tick."""
        if motion not in self.motions:
            self.motions.append(motion)
        for i in ids:
            self.groups[i] = (entries, self.motions.index(motion))

    def sheet(self):
        return b"\x01" + sheet([(w, h, px) for w, h, _, _, px, _, _ in self.frames], self.palettes)

    def record(self, index, group_count=140):
        f = self.frames
        out = pack("h", index) + pack("h", len(f)) + b"".join(pack("BBBB", 0, 0, w, h) for w, h, *_ in f)
        out += pack("h", len(f)) + b"".join(pack("BB", b, a) for *_, b, a in f)
        out += pack("H", len(f)) + b"".join(pack("BBbb", i, 0, x, y) for i, (_, _, x, y, *_) in enumerate(f))
        out += bytes([1] * len(f))
        for lst in (self.boxes, self.attacks):
            out += pack("h", len(lst)) + b"".join(pack("bbbb", *b) for b in lst)
        out += pack("h", group_count)
        for g in range(group_count):
            entries, motion = self.groups.get(g, self.groups[-1])
            out += pack("B", len(entries)) + b"".join(pack("H", fr << 6 | d) for fr, d in entries) + pack("b", motion)
        out += pack("b", len(self.motions)) + b"".join(pack("hhhh", *m) for m in self.motions)
        return out


def hud_sprite():
    """Kind 10 (HUD), the loading screen (kind 24) and the slide icon (kind 44). Frames are drawn from (87, 0)."""
    s = Sprite([[0, argb4444(0x303030), argb4444(0xf0c020), argb4444(0xffffff), argb4444(0xe04040)],
                [0, argb4444(0x303030), argb4444(0x40c0f0), argb4444(0xffffff), argb4444(0xe04040)],
                [0, argb4444(0x303030), argb4444(0x40f060), argb4444(0xffffff), argb4444(0xe04040)],
                [0, argb4444(0x303030), argb4444(0xf060f0), argb4444(0xffffff), argb4444(0xe04040)]])
    square = rect_pixels(16, 16, 2, 1)
    s.frame(16, 16, -8, -16, square)                   # 0 loading square
    s.frame(16, 16, -85, 1, rect_pixels(16, 16, 3, 1))  # 1, 2 blinking icon
    s.frame(16, 16, -85, 1, square)
    s.frame(16, 16, -8, 0, [2 if y < 3 else 0 for y in range(16) for x in range(16)])  # 3 help top (16 x 16 as the ads arrows)
    s.frame(16, 2, -8, -5, rect_pixels(16, 2, 2))       # 4 help bottom
    s.frame(8, 8, -4, -4, rect_pixels(8, 8, 2))         # 5
    s.frame(12, 12, 0, 0, rect_pixels(12, 12, 2, 1))    # 6 story page corner, top left
    s.frame(12, 12, 0, 0, rect_pixels(12, 12, 2, 1))    # 7 story page corner, bottom right
    s.frame(8, 8, -4, -4, rect_pixels(8, 8, 2))         # 8
    s.frame(14, 14, -84, 2, rect_pixels(14, 14, 4, 1))  # 9 health icon
    s.frame(176, 18, -87, 0, rect_pixels(176, 18, 0, 1))  # 10 HUD frame around the bars
    for d in "0123456789":                                # 11-20 digits
        s.frame(5, 11, 52, 5, glyph_pixels(GLYPHS[d], 3))
    s.frame(16, 16, -87, 1, rect_pixels(16, 16, 2, 1))  # 21 challenge icon
    s.group([-1], [(0, 3)])
    return s


def figure(w, h, body=2, edge=1, arm=0):
    """A standing figure: outlined body, head band in colour 3, optional arm of `arm` pixels to the right."""
    bw = w - arm
    px = rect_pixels(w, h, 0)
    for y in range(h):
        for x in range(bw):
            px[y * w + x] = edge if x in (0, bw - 1) or y in (0, h - 1) else (3 if y < 8 else body)
    for x in range(bw, w):
        for y in range(9, 13):
            px[y * w + x] = 3
    return px


def fighter(palettes, body, strike, crouch=None):
    """Frames F0 stand, F1 strike, F2 crouching (with that box) or else lying, drawn 6 px below the origin as the
    platform levels draw them."""
    s = Sprite(palettes)
    s.frame(12, 28, -6, -22, figure(12, 28), body)
    s.frame(32, 28, -6, -22, figure(32, 28, arm=20), body, strike)
    if crouch:
        s.frame(12, 14, -6, -8, figure(12, 14), crouch)
    else:
        s.frame(28, 12, -14, -6, figure(28, 12), body)
    return s


def player_sprite():
    """Kinds 0 and 8 (palette 1): the groups and motions of gameplay-content.md 1.6."""
    s = fighter([[0, argb4444(0x202020), argb4444(0x3070e0), argb4444(0xf0c090)],
                 [0, argb4444(0x202020), argb4444(0xe07020), argb4444(0xf0c090)]],
                (-6, -28, 6, 0), (0, -24, 50, -8), (-6, -14, 6, 0))
    s.group([-1, 6, 32, 24, 74], [(0, 3)])
    s.group([1, 2, 17, 25, 29], [(0, 30)])
    s.group([4], [(0, 6)] * 4, (768, 0, 0, 0))
    s.group([5, 77], [(0, 6)] * 4, (512, 0, 0, 0))
    s.group([40], [(0, 6)] * 4, (-512, 0, 0, 0))
    s.group([39], [(0, 3)] * 3, (256, 0, 0, 0))
    s.group([8], [(0, 3)], (512, -2560, 0, 384))
    s.group([10], [(0, 3)], (1024, -2560, 0, 384))
    s.group([11], [(0, 3)], (768, -2048, 0, 384))
    s.group([15, 16], [(0, 3)], (0, 0, 0, 384))
    s.group([12, 19, 21, 22, 31], [(0, 3)] * 2)
    s.group([13, 14], [(2, 30)])
    s.group([20], [(2, 3)] * 4, (256, 0, 0, 0))
    s.group([38], [(2, 3)] * 3)
    s.group([18], [(0, 3)] * 4, (1024, 0, 0, 0))
    s.group([23], [(0, 6)] * 2, (0, -512, 0, 0))
    s.group([26], [(0, 6)] * 2, (0, 512, 0, 0))
    s.group([35, 36], [(0, 3)] * 4, (-256, 0, 0, 0))
    s.group([37], [(0, 3)], (-256, -512, 0, 384))
    s.group([41], [(2, 6)] * 5, (0, 0, 0, 384))
    s.group([58], [(0, 3)] * 4, (-768, 0, 0, 0))
    s.group([94, 95, 63], [(0, 3), (1, 3), (0, 6)])
    s.group([96, 78, 75, 76], [(0, 3)] * 4)
    s.group([61], [(0, 3)] * 8)
    return s


def brawler_sprite():
    """Kind 1 (and 2): gameplay-content.md 2.3."""
    s = fighter([[0, argb4444(0x202020), argb4444(0xc03030), argb4444(0xe0b080)]], (-8, -28, 8, 0), (0, -24, 52, -4))
    s.group([-1, 0], [(0, 30)])
    s.group([1], [(0, 6)] * 4, (384, 0, 0, 0))
    s.group([2], [(0, 3)] * 3 + [(1, 3), (0, 6)])
    s.group([4, 6], [(0, 3)] * 3)
    s.group([5, 8], [(2, 3)] * 6)
    s.group([12], [(2, 3)] * 6)
    s.group([15], [(2, 30)])
    s.group([14], [(0, 3)] * 4)
    s.group([11], [(0, 3)], (0, 0, 0, 384))
    return s


def heavy_sprite():
    """Kind 3: walk 16/17, guard 11, attack 12 (8 entries), hurt 13, the deaths, rage and drop of gameplay-content.md 6."""
    s = fighter([[0, argb4444(0x202020), argb4444(0x806020), argb4444(0xe0b080)]], (-8, -28, 8, 0), (0, -24, 48, -4))
    s.group([-1, 11], [(0, 6)])
    s.group([16, 17], [(0, 6)] * 4, (384, 0, 0, 0))
    s.group([12], [(0, 3)] * 6 + [(1, 3), (0, 6)])
    s.group([13, 18, 21, 23, 27, 29], [(0, 3)] * 3)
    s.group([15, 19], [(2, 3)] * 6)
    s.group([26], [(0, 3)], (0, 0, 0, 384))
    return s


def effect_sprite():
    """Kinds 14, 23, 27, 40, 47, 11 and the other spawned effects: every group ends."""
    s = Sprite([[0, argb4444(0x202020), argb4444(0xd0d0d0), argb4444(0x806040), argb4444(0xf0e020)]])
    puff = s.frame(8, 8, -4, -8, rect_pixels(8, 8, 2))
    rock = s.frame(16, 16, -8, -16, rect_pixels(16, 16, 3, 1), (-8, -16, 8, 0))
    bomb = s.frame(12, 12, -6, -12, rect_pixels(12, 12, 1, 3), (-6, -12, 6, 0), (-6, -12, 6, 0))
    bonus = s.frame(12, 12, -6, -12, rect_pixels(12, 12, 4, 1), (-6, -12, 6, 0))
    s.group([-1], [(puff, 3)] * 2)
    s.group([6], [(rock, 3)], (-384, 640, 0, 0))
    s.group([7], [(rock, 3)] * 3)
    s.group([45], [(bomb, 30)], (384, 768, 0, 0))
    s.group([46], [(bonus, 30)], (384, 768, 0, 0))
    return s


def pickup_sprite():
    """Kinds 6 and 7: health 20, switches 22/23, exit 26, power-up 37 (38 taken), collectible 24 (taken), 25 (waiting),
    44 (flying)."""
    s = Sprite([[0, argb4444(0x202020), argb4444(0xe03040), argb4444(0xf0d020), argb4444(0x40c0f0), argb4444(0x60e060),
                 argb4444(0xb060f0)]])
    heart = s.frame(16, 16, -8, -16, rect_pixels(16, 16, 2, 1), (-8, -16, 8, 0))
    coin = s.frame(10, 10, -5, -10, rect_pixels(10, 10, 3, 1), (-8, -24, 8, 0))
    swap = s.frame(16, 16, -8, -16, rect_pixels(16, 16, 4, 1), (-8, -16, 8, 0))
    gate = s.frame(16, 40, -8, -40, rect_pixels(16, 40, 5, 1), (-8, -40, 8, 0))
    power = s.frame(16, 16, -8, -16, rect_pixels(16, 16, 6, 1), (-8, -16, 8, 0))
    s.group([-1, 20, 27], [(heart, 30)])
    s.group([37, 38], [(power, 30)])
    s.group([21, 22, 23], [(swap, 30)])
    s.group([26], [(gate, 30)])
    s.group([24], [(coin, 3)] * 2)
    s.group([25, 44], [(coin, 30)])
    return s


def prompt_sprite():
    """Kind 9: the player's prompt ("press 5") and the rock markers; the checkpoint (19) is never drawn."""
    s = Sprite([[0, argb4444(0xffffff), argb4444(0x3060c0)]])
    five = [r[:5] for r in GLYPHS["5"][2:9]]
    px = [1 if x in (0, 8) or y in (0, 10) else (2 if 2 <= x < 7 and 2 <= y < 9 and five[y - 2][x - 2] == "#" else 0)
          for y in range(11) for x in range(9)]
    s.group([-1], [(s.frame(9, 11, -4, -11, px), 30)])
    return s


def lead_sprite():
    """Kind 19, the lead of the scrolling level: run 0, jump 2 (a box that overlaps nothing), death 3, hit 7."""
    s = Sprite([[0, argb4444(0x202020), argb4444(0x3070e0), argb4444(0xf0c090)]])
    run = s.frame(24, 20, -12, -20, figure(24, 20), (-12, -20, 12, 0))
    jump = s.frame(24, 20, -12, -26, figure(24, 20), (0, -20, 0, 0))
    s.group([-1, 0], [(run, 30)])
    s.group([2], [(jump, 3)] * 8)
    s.group([7], [(run, 3)] * 6)
    s.group([3], [(run, 3)] * 8)
    return s


# kind -> sprite (-1 = never drawn nor animated)
SPRITE_OF = {0: 1, 8: 1, 1: 2, 2: 2, 3: 3, 6: 5, 7: 5, 9: 6, 10: 0, 19: 7, 24: 0, 44: 0, 18: -1, 50: -1, 57: -1}
FLAGS_OF = {0: 0x11, 8: 0x11, 19: 0x11, 33: 0x11, 1: 0x19, 2: 0x19, 3: 0x19}
LEVELS = 3


def global_table(sprite_count):
    kinds = 59
    out = pack("bbb", sprite_count, sprite_count, LEVELS) + bytes(range(LEVELS)) + pack("i", 0) * LEVELS + pack("b", kinds)
    out += bytes(SPRITE_OF.get(k, 4) & 255 for k in range(kinds))
    out += bytes(100 if k == 10 else 10 for k in range(kinds))
    out += bytes(FLAGS_OF.get(k, 0) for k in range(kinds))
    out += b"".join(pack("h", round(4096 * math.tan(2 * math.pi * k / 256))) for k in range(33))
    out += b"".join(pack("h", round(4096 * math.sin(2 * math.pi * k / 256))) for k in range(65))
    out += b"".join(pack("h", round(4096 * math.cos(2 * math.pi * k / 256))) for k in range(65))
    return out


# ---------------------------------------------------------------------------------------------- levels
def entity(kind, flags, action, x, y, rect, f10=0, f11=0, f12=0, f13=0):
    """An /s entity record: 4 extra fields (10-13) after the 10 common ones."""
    return pack("b", 4) + pack("14h", kind, flags, 0, action, x, y, *rect, f10, f11, f12, f13)


def around(x, y, w, h):
    return (x - w, y - h, x + w, y)


def layer(graphic, cols, rows, tiles, parallax=0, y=0, speed=0, ground=0):
    return (pack("b", graphic) + pack("hh", cols, rows) + pack("BBB", 16, 16, parallax) + pack("hh", 0, y)
            + pack("b", speed) + pack("hh", ground, 0) + bytes(t & 255 for t in tiles))


def platform_map(grid, decor=None):
    """Layer 0 shows the solid tiles, layer 1 the decoration (ladders), layer 2 is the collision map."""
    rows, cols = len(grid), len(grid[0])
    flat = [v for r in grid for v in r]
    shown = [{10: 0, 11: 0, 14: 1}.get(v, 3) for v in flat]
    deco = [v for r in decor for v in r] if decor else [127] * len(flat)
    return pack("B", 0) + pack("b", 3) + b"".join(layer(0, cols, rows, t) for t in (shown, deco, flat))


def level_script(flags, par, entities, player, cutscenes, text, story, segments=None):
    data = b"".join(entities)
    out = pack("i", flags) + pack("hh", *par) + pack("hh", len(entities), len(data)) + data + pack("h", player)
    out += pack("b", len(cutscenes)) + b"".join(cutscenes)
    if segments is not None:
        out += pack("h", len(segments)) + b"".join(pack("Bbbbbb", *seg) for seg in segments)
    return out + pack("bb", text, story)


def text_cutscene(trigger, x, y, length=100):
    """The trigger waits for a key (op 3) while its level text 0 shows."""
    return pack("h", length) + pack("b", 1) + pack("h", trigger) + pack("b", 1) + pack("BBbhhB", 0, 3, 0, x, y, 2)


def level_one():
    """Platform level, 80 x 16 tiles, floor surface y 224: wall with ledges, brawlers, a heavy, ladder to a high platform
    (the drop from it costs health), deadly floor, checkpoint, switch pair, slow-motion power-up, cutscene and the exit
    at the far end."""
    cols, rows, floor = 80, 16, 14
    grid = [[0] * cols for _ in range(rows)]
    for r in range(floor, rows):
        grid[r] = [10] * cols
    for r in range(rows):
        grid[r][0] = grid[r][cols - 1] = 10
    for r in range(11, floor):                 # wall, three tiles high, ledges on its top
        grid[r][12] = grid[r][13] = 11 if r == 11 else 10
    for c in range(28, 36):                    # high platform, surface y 96
        grid[6][c] = 10
    grid[floor][37] = grid[floor][38] = 14     # deadly floor
    decor = [[127] * cols for _ in range(rows)]
    for r in range(6, floor):                  # the ladder beside the platform
        decor[r][27] = 2
    y = floor * 16 - 1
    ents = [
        entity(0, 0x8C, 1, 40, y, (0, 0, 16, 16)),                              # 0 player
        entity(1, 0x09, 0, 340, y, (240, 0, 432, 256), 0, 20, 0, 0),              # 1 brawler, facing the player
        entity(18, 0, 0, 300, y, (256, 160, 272, 240)),                         # 2 cutscene trigger
        entity(6, 0x08, 20, 424, y, around(424, y, 8, 16)),                      # 3 health
        entity(50, 0, 1, 440, y, (432, 96, 448, 224)),                          # 4 ladder
        entity(7, 0x08, 25, 504, 95, around(504, 95, 16, 40)),                   # 5 collectible on the platform
        entity(9, 0, 19, 664, y, (656, 160, 680, 240), 0, 0, -1, 0),            # 6 checkpoint
        entity(6, 0x08, 22, 870, y, around(870, y, 8, 16)),                      # 7 switch to the second character
        entity(1, 0x08, 0, 780, y, (688, 0, 850, 256), 0, 20, 0, 0),             # 8 brawler, facing away
        entity(6, 0x08, 23, 930, y, around(930, y, 8, 16)),                      # 9 switch back
        entity(6, 0x08, 26, 1240, y, around(1240, y, 8, 40)),                    # 10 exit
        entity(3, 0x09, 16, 1100, y, (1000, 0, 1200, 256), 0, 30, 0, 1),         # 11 heavy, drops a health pick-up
        entity(6, 0x08, 37, 970, y, around(970, y, 8, 16)),                      # 12 power-up: * for slow motion
    ]
    return platform_map(grid, decor), level_script(0, (60, 180), ents, 0, [text_cutscene(2, 300, y)], 1, 0)


def level_two():
    """Scrolling level: background layer 0, road segments 1 and 2 (192 px), coins and rocks in lanes."""
    back = layer(1, 11, 8, [(r + c) % 2 for r in range(8) for c in range(11)], parallax=1, y=0, speed=-1)
    road = [layer(2, 12, 5, [0] * 12 + [1] * 48, y=124, ground=128)] * 2
    m = pack("B", 1) + pack("b", 3) + back + b"".join(road)
    segs = []
    for i in range(20):
        coin = -1 if i % 3 == 2 else i % 7
        rock = -1 if i < 2 or i == 19 else (i * 2) % 3
        segs.append(((1 + i % 2) | (0x80 if i == 10 else 0), 0, 0, 0, coin if i < 19 else -1, rock))
    ents = [entity(19, 0x8C, 0, 0, 200, (0, 0, 16, 16))]
    return m, level_script(0, (40, 90), ents, 0, [], 2, 1, segs)


def challenge_level():
    """Flat arena, 24 x 12 tiles, walls at both ends, the kind-57 spawner."""
    cols, rows = 24, 12
    grid = [[10 if r >= 10 or c in (0, cols - 1) else 0 for c in range(cols)] for r in range(rows)]
    ents = [entity(0, 0x8C, 1, 80, 159, (0, 0, 16, 16)), entity(57, 0x05, 0, 280, 159, (0, 0, 16, 16))]
    return platform_map(grid), level_script(0, (60, 180), ents, 0, [], 3, -1)


def tile_sheet():
    """/l chunk 0: the platform tiles (ground, deadly floor, ladder, sky) in the normal, slow-motion and alternative
    palettes."""
    ladder = [1 if x in (2, 13) or y % 5 == 0 else 0 for y in range(16) for x in range(16)]
    frames = [(16, 16, rect_pixels(16, 16, 2, 1)), (16, 16, rect_pixels(16, 16, 3, 1)), (16, 16, ladder),
              (16, 16, rect_pixels(16, 16, 4))]
    return sheet(frames, [[0, argb4444(0x403020), argb4444(0x806040), argb4444(0xe02020), argb4444(0x70a0d0)],
                          [0, argb4444(0x102040), argb4444(0x4060a0), argb4444(0xa020a0), argb4444(0x304060)],
                          [0, argb4444(0x304020), argb4444(0x608040), argb4444(0xe06020), argb4444(0xd0a070)]])


def build_levels():
    levels = [level_one(), level_two(), challenge_level()]
    sky = png(32, 16, lambda x, y: 0x6090d0 if x < 16 else 0x80b0e0)
    road = png(32, 16, lambda x, y: 0x707070 if x < 16 else (0xf0f0f0 if y in (0, 15) else 0x505050))
    return {"m": [m for m, _ in levels], "s": [s for _, s in levels], "l": [tile_sheet(), sky, road]}


# ---------------------------------------------------------------------------------------------- files
def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    sprites = [hud_sprite(), player_sprite(), brawler_sprite(), heavy_sprite(), effect_sprite(), pickup_sprite(),
               prompt_sprite(), lead_sprite()]
    c_table, levels = global_table(len(sprites)), build_levels()

    # /t: chunk 0 the interface texts, then the level and story texts
    assert len(UI) == 80 and "|VERSION 0.0.0|" in UI[38]
    write("t", chunk_table([strings(UI)] + [strings(c) for c in CHUNKS]))

    # /font.gli: 121 glyphs in two styles (white, yellow)
    glyphs = [(len(GLYPHS[c][0]), 11, glyph_pixels(GLYPHS[c])) for c in CHARSET]
    write("font.gli", sheet(glyphs * 2, [[0, argb4444(0xffffff)], [0, argb4444(0xffd040)]]))

    write("c", c_table)
    write("ia", chunk_table([s.sheet() for s in sprites]))
    write("aa", chunk_table([s.record(i) for i, s in enumerate(sprites)]))
    for name in ("m", "l", "s"):
        write(name, chunk_table(levels[name]))
    write("st", chunk_table([pack("b", text) + pack("h", len(pages)) + b"".join(pack("bb", *p) for p in pages)
                             for text, pages in STORIES]))

    # /sou: 0-6 MIDI tunes, 7-10 WAV effects
    tunes = [[(72, 48), (76, 48), (79, 96)], [(60, 96), (55, 96), (48, 192)], [(60, 96), (64, 96), (67, 96), (64, 96)] * 4,
             [(67, 48), (72, 48), (76, 48), (84, 144)], [(72, 48), (79, 96)], [(84, 48)],
             [(60, 96), (67, 96), (64, 96), (72, 96), (67, 96), (64, 96), (62, 96), (60, 192)] * 2]
    write("sou", chunk_table([midi(t) for t in tunes] + [wav(f, ms) for f, ms in ((220, 120), (330, 90), (880, 60), (160, 150))]))

    # /splash.gli: 11 x 13 tiles of 16 x 16, palette 0 the title screen, palette 1 the menu background
    tiles = [(16, 16, rect_pixels(16, 16, (i // 11) + (1 if (i % 11 in (2, 8) and 3 <= i // 11 <= 5) else 0)))
             for i in range(143)]
    write("splash.gli", sheet(tiles, [[argb4444(0x102040 + 0x060608 * k) for k in range(14)],
                                      [argb4444(0x183018 + 0x040804 * k) for k in range(14)]]))
    # ads arrows: right, left, right pressed, left pressed (16 x 16, as the sprite frames sharing their cache keys)
    arrow = lambda right, ink: [ink if (x <= y and x <= 15 - y if right else 15 - x <= y and 15 - x <= 15 - y) else 0
                                for y in range(16) for x in range(16)]
    write("ads_interface.gli", sheet([(16, 16, arrow(True, 1)), (16, 16, arrow(False, 1)), (16, 16, arrow(True, 2)),
                                      (16, 16, arrow(False, 2))], [[0, argb4444(0xffffff), argb4444(0xffd040)]]))

    write("logo.png", framed(120, 60, 0x2050a0, 0xffffff))
    write("ubi.png", framed(100, 50, 0xa03020, 0xffffff))
    write("new.png", framed(20, 9, 0xe02020, 0xffff00))
    write("icon.png", framed(16, 16, 0x2050a0, 0xffffff))
    for i, colour in enumerate((0x206040, 0x604020, 0x402060)):
        write("ad_%d.png" % (i + 1), framed(96, 64, colour, 0xffffff))
        write("g%d.png" % (i + 1), framed(150, 120, colour, 0xc0c0c0))


if __name__ == "__main__":
    main()
