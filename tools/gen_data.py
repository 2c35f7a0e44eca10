#!/usr/bin/env python3
"""Generate the placeholder data files of the raycasting game (layouts: the comments below).

Standard library only. Writes into src/main/resources/ next to this tools/ folder.
Output is deterministic: running it twice gives the same bytes.
"""
import math
import os
import struct
import wave
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- tables

# sin: 720 x u16 big-endian, q[i] = min(65535, round(65536*sin(i*pi/1440)))
SIN = b"".join(struct.pack(">H", min(65535, round(65536 * math.sin(i * math.pi / 1440))))
               for i in range(720))

# cc3: 10 bytes per cell: x, y, w, h, 0, tintR, tintG, tintB, link, sheet
CC3 = [
    (0, 0, 20, 20, 0, 0, 0, 0, 0, 0),    # cell 0 placeholder
    (20, 0, 20, 20, 0, 0, 0, 0, 1, 0),   # cell 1 wall
    (40, 0, 20, 20, 0, 0, 0, 0, 2, 0),   # cell 2 door
    (60, 0, 20, 20, 0, 0, 0, 0, 3, 0),   # cell 3 second wall texture
]

# cw3: 5 bytes per row (row = wall code): top cell, middle cell, bottom cell, wall sprite, sprite offset
CW3 = [
    (1, 1, 1, 0, 0),  # row 0 (no wall; kept valid)
    (1, 1, 1, 0, 0),  # row 1 wall
    (2, 2, 2, 0, 0),  # row 2 door (code 164)
    (3, 3, 3, 0, 0),  # row 3 wall 2
]

# cy3: 2 bytes per pair (a = E/W faces, b = N/S faces); a map cell byte is a pair index
CY3 = [
    (0x00, 0x00),  # 0 floor
    (0x01, 0x01),  # 1 wall
    (0xA4, 0xA4),  # 2 door, code 164 = 162 + cw3 row 2
    (0x01, 0x00),  # 3 enemy, unit type 2
    (0x2F, 0x00),  # 4 health +25 (item 47)
    (0x2E, 0x00),  # 5 ammo for weapon 1 (item 46)
    (0x35, 0x00),  # 6 weapon 1 (item 53)
    (0x28, 0x00),  # 7 exit marker (item 40, high layer, not collectable)
    (0x03, 0x03),  # 8 second wall texture
    (0x02, 0x00),  # 9 strong enemy, unit type 3
]

# mua: 28 bytes per unit type (c0 base frame, c1 diameter, c3 speed, c4 shot frame, c5 health,
#      c6 shot power, c9/11/13/15 view offsets, c17 attack offset, c21/c22 death start/count, c26 flags)
def mua_row(c0, c1, c3, c4, c5, c6, c17=0, c21=0, c22=0, c26=0):
    r = [0] * 28
    r[0], r[1], r[3], r[4], r[5], r[6] = c0, c1, c3, c4, c5, c6
    r[17], r[21], r[22], r[26] = c17, c21, c22, c26
    return r


MUA = [
    mua_row(0, 0, 12, 8, 100, 20),                            # row 0 player (type 1)
    mua_row(1, 0, 12, 7, 40, 4, c17=2, c21=4, c22=2, c26=0x20),  # row 1 enemy (type 2)
    mua_row(1, 0, 12, 7, 40, 10, c17=2, c21=4, c22=2, c26=0x20),  # row 2 strong enemy (type 3)
]

# cu3: 10 bytes per sprite row: x, y, w, h, worldW, worldH, anchor, 0, flags, sheet
FILLER = (0, 0, 0, 0, 1, 0, 0, 0, 0, 0)
CU3 = [FILLER] * 55
for i, x in enumerate((0, 32, 64, 96, 128, 160)):       # rows 1-6 enemy walk A/B, attack A/B, pain, corpse
    # standing frames are two blocks tall, so they rise above the eye; the corpse stays low
    CU3[1 + i] = (x, 0, 32, 32, 0x28, 0x80 if i < 5 else 0x38, 0, 0, 0, 0)
CU3[7] = (192, 0, 8, 8, 0x10, 0x10, 0, 0, 0, 0)          # enemy shot
CU3[8] = (200, 0, 8, 8, 0x0C, 0x0C, 0, 0, 0, 0)          # player shot
CU3[40] = (48, 32, 16, 16, 0x20, 0x10, 0, 0, 0x40, 0)    # exit marker (high layer, not collectable)
for row, x in ((45, 0), (46, 0), (47, 16), (48, 16), (53, 32), (54, 32)):  # ammo, health, weapon pickups
    CU3[row] = (x, 32, 16, 16, 0x20, 0x18, 0, 0, 0x60, 0)

# ---------------------------------------------------------------- levels

# map characters -> cy3 pair index ('P' = player start on floor)
CHARS = {'.': 0, 'P': 0, '#': 1, 'D': 2, 'E': 3, 'h': 4, 'a': 5, 'w': 6, 'X': 7, '%': 8, 'S': 9}

LL0 = [          # 9 x 12: start room (north), door, enemy room with the exit (south)
    "#########",
    "#...P...#",
    "#.......#",
    "#h..w..a#",
    "#.......#",
    "####D####",
    "#.......#",
    "#.......#",
    "#.E...E.#",
    "#.......#",
    "#...X...#",
    "#########",
]

LL1 = [          # 12 x 12: start room (north), door to room B (south-west), door to room C (south-east, exit,
                 # with the strong enemy S whose hit of 10 vibrates)
    "%%%%%%%%%%%%",
    "%..P.......%",
    "%..........%",
    "%........h.%",
    "%..........%",
    "%##D#######%",
    "%.....#...E%",
    "%a....#....%",
    "%.....D..X.%",
    "%.E...#....%",
    "%.....#.S..%",
    "%%%%%%%%%%%%",
]


# ll: W, H, ceiling RGB, floor RGB, start x, y, heading/2, ceiling cell, floor cell, grid flags, 0;
#     W*H cell bytes row-major; extras (x, y, 1) per exit cell, no terminator
def level(rows, ceil, floor, heading):
    w, h = len(rows[0]), len(rows)
    assert all(len(r) == w for r in rows)
    (sx, sy), = [(x, y) for y, r in enumerate(rows) for x, c in enumerate(r) if c == 'P']
    out = bytearray([w, h, *ceil, *floor, sx, sy, heading, 1, 1, 0, 0])
    out += bytes(CHARS[c] for r in rows for c in r)
    for y, r in enumerate(rows):
        for x, c in enumerate(r):
            if c == 'X':
                out += bytes([x, y, 1])
    return out


# ---------------------------------------------------------------- images

def png(w, h, pixels, alpha):
    """pixels: list of rows of (r, g, b[, a]) tuples -> PNG bytes (colour type 6 or 2, 8 bit)."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    n = 4 if alpha else 3
    raw = b"".join(b"\0" + bytes(v for p in row for v in p[:n]) for row in pixels)
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 6 if alpha else 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def canvas(w, h, fill):
    return [[fill] * w for _ in range(h)]


def box(img, x, y, w, h, rgb, border=True):
    """Flat opaque rectangle with a 1-pixel darker border."""
    dark = tuple(v * 3 // 5 for v in rgb)
    for j in range(y, y + h):
        for i in range(x, x + w):
            edge = border and (i in (x, x + w - 1) or j in (y, y + h - 1))
            img[j][i] = (dark if edge else rgb) + (255,)


def l0():  # 80x20 opaque: placeholder, wall, door, wall 2
    img = canvas(80, 20, (0, 0, 0, 255))
    for k, c in enumerate(((128, 128, 128), (200, 190, 160), (130, 80, 40), (100, 115, 140))):
        box(img, 20 * k, 0, 20, 20, c)
    return png(80, 20, img, False)


def u0():  # 208x48 RGBA: enemy frames, shots, pickups, exit marker
    img = canvas(208, 48, (0, 0, 0, 0))
    for k, c in enumerate(((200, 40, 40), (180, 30, 30), (230, 130, 30), (210, 110, 20), (230, 120, 160))):
        box(img, 32 * k, 0, 32, 32, c)
    box(img, 160, 20, 32, 12, (110, 20, 20))        # corpse strip at the bottom of its cell
    box(img, 192, 0, 8, 8, (240, 220, 40))          # enemy shot
    box(img, 200, 0, 8, 8, (240, 240, 200))         # player shot (off-white, kept below #DFDFDF in blue)
    box(img, 0, 32, 16, 16, (230, 200, 40))         # ammo
    box(img, 16, 32, 16, 16, (255, 255, 255))       # health: white with a red cross
    box(img, 22, 35, 4, 10, (220, 20, 20), False)
    box(img, 19, 38, 10, 4, (220, 20, 20), False)
    box(img, 32, 32, 16, 16, (40, 200, 210))        # weapon
    box(img, 48, 32, 16, 16, (40, 190, 60))         # exit marker
    return png(208, 48, img, True)


def o0():  # 144x32 RGBA: three 48x32 weapon pictures, 16x28 barrel at the bottom centre
    img = canvas(144, 32, (0, 0, 0, 0))
    for k, c in enumerate(((150, 150, 150), (110, 110, 110), (80, 80, 90))):
        box(img, 48 * k + 16, 4, 16, 28, c)
    return png(144, 32, img, True)


def flat(w, h, rgb):  # opaque single-colour image
    return png(w, h, canvas(w, h, rgb), False)


def ar():  # 16x16 RGBA: white right-pointing triangle
    img = canvas(16, 16, (0, 0, 0, 0))
    for y in range(16):
        for x in range(16):
            if x >= 2 and abs(y - 7.5) <= (14 - x) * 0.55:
                img[y][x] = (255, 255, 255, 255)
    return png(16, 16, img, True)


# ---------------------------------------------------------------- sounds

def tone(name, freq):  # 8000 Hz, 8-bit unsigned mono, 0.12 s sine
    n = 960
    data = bytes(128 + round(90 * math.sin(2 * math.pi * freq * i / 8000)) for i in range(n))
    with wave.open(os.path.join(OUT, name), "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(8000)
        w.writeframes(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("sin", SIN)
    write("cc3", b"".join(bytes(r) for r in CC3))
    write("cw3", b"".join(bytes(r) for r in CW3))
    write("cy3", b"".join(bytes(r) for r in CY3))
    write("mua", b"".join(bytes(r) for r in MUA))
    write("cu3", b"".join(bytes(r) for r in CU3))
    write("ll0", level(LL0, (0x30, 0x30, 0x38), (0x50, 0x44, 0x38), 135))
    write("ll1", level(LL1, (0x20, 0x28, 0x48), (0x40, 0x40, 0x40), 135))
    write("l0.png", l0())
    write("u0.png", u0())
    write("o0.png", o0())
    write("ill.png", flat(120, 80, (90, 10, 10)))
    write("ilw.png", flat(120, 80, (10, 70, 20)))
    write("ar.png", ar())
    for name, freq in (("s0.wav", 880), ("s1.wav", 660), ("s2.wav", 440), ("s5.wav", 330)):
        tone(name, freq)


if __name__ == "__main__":
    main()
