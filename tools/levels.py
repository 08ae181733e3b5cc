#!/usr/bin/env python3
"""Writes the level data: "b0" (entity, level and sky blocks), "b1" (shape table 0, the chapter
page), "b2" (shape table 1, the 25 play maps) and "b3" (shape table 2, the main menu's corners) into src/main/resources/.

tools/resources.py imports this module for IMAGES {image id: (group, width, height, rgb888)}
(the objects to find, plain single-colour rectangles) and STRINGS {string id: text} (their
names, string page 3), and may build shape tables with shape_table(). Run it, or call main().
"""
import os
import random
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Sizes fixed by the readers: loadTable(0, 2401), loadTable(1, 6264), loadEntities (356 entities).
TABLE0_SHORTS, TABLE1_SHORTS, TABLE2_SHORTS, ENTITY_SLOTS = 2401, 6264, 75, 356
IMAGE, RECT = 0, 1  # record types

COLOURS = [('Red', 0xDC2828), ('Orange', 0xF08C14), ('Yellow', 0xF5DC28), ('Lime', 0x96DC28),
           ('Green', 0x1E9632), ('Teal', 0x148C8C), ('Cyan', 0x3CD2E6), ('Blue', 0x2850DC),
           ('Navy', 0x141E6E), ('Purple', 0x7832AA), ('Pink', 0xF596BE), ('Magenta', 0xD228AA),
           ('Brown', 0x78461E), ('Tan', 0xD2B482), ('Grey', 0x828282), ('Black', 0x141414),
           ('White', 0xFAFAFA), ('Olive', 0x78781E)]
CHAPTERS = [  # theme colours (floor, wall, furniture) and the 18 things to find
    ((0xC8B496, 0xE6DCC8, 0xA08264), 'cup plate jar spoon pan kettle bowl tray knife apron towel '
     'bottle lid mug sieve ladle teapot whisk'),
    ((0x5A8C3C, 0x9EC8E6, 0x6E5A3C), 'spade pot bucket rake glove hose bench gate birdhouse trowel '
     'basket fork sign lantern brick stool hat bell'),
    ((0x8C7864, 0xB4A591, 0x5A4632), 'hammer saw drill box ruler plank clamp brush file wrench '
     'chisel toolbox vice ladder tape pliers level crate'),
    ((0x465A78, 0x8CAAC8, 0x78644B), 'anchor rope buoy barrel net oar flag lamp sail float hook '
     'chest boat paddle whistle map compass bottle'),
    ((0x826E5A, 0xAA9682, 0x5A4B3C), 'trunk book frame clock chair suitcase mirror doll rug vase '
     'candle radio globe fan drum teddy kite umbrella'),
]
BONUS = ('Lucky coin', 0xFFC800, 7, 7)


def rgb565(c):
    return (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31)


def signed(v):
    return (v & 0xFFFF) - (v >> 15 & 1) * 0x10000


def shape_table(shapes, n):
    """shapes: [(stride, origin x, origin y, width, height, [(type, fields)])], a field being a
    number or a list of stride numbers (one per frame). Returns (bytes of n shorts, the record
    offsets of each shape)."""
    out = [len(shapes)] + [0] * len(shapes)
    offsets = []
    for i, (stride, ox, oy, w, h, records) in enumerate(shapes):
        out[1 + i] = len(out)
        out += [stride, ox, oy, w, h]
        offsets.append([])
        for kind, fields in records:
            offsets[-1].append(len(out))
            out.append(kind << 8 | len(fields))
            if stride > 1:
                out.append(sum(1 << b for b, f in enumerate(fields) if isinstance(f, list)))
            for f in fields:
                out += f if isinstance(f, list) else [f]
        out.append(0)
    assert len(out) <= n and len(out) < 32767, len(out)
    out += [0] * (n - len(out))
    return struct.pack('>%dh' % n, *map(signed, out)), offsets


# Entities: per chapter c, 18 targets (image 256 + 20c + k, name 200 + 19c + k, value 1 + 18c + k)
# and one bonus (image 256 + 20c + 18, name 200 + 19c + 18, value 0), in image group 4 + c.
IMAGES, STRINGS, TARGETS = {}, {}, []
for c, (_, nouns) in enumerate(CHAPTERS):
    for k, noun in enumerate(nouns.split()):
        colour, rgb = COLOURS[(k + 5 * c) % len(COLOURS)]
        IMAGES[256 + 20 * c + k] = (4 + c, 8 + k * 5 % 9, 8 + k * 7 % 9, rgb)
        STRINGS[200 + 19 * c + k] = '%s %s' % (colour, noun)
        TARGETS.append((256 + 20 * c + k, 200 + 19 * c + k, 1 + 18 * c + k))
    IMAGES[256 + 20 * c + 18] = (4 + c, BONUS[2], BONUS[3], BONUS[1])
    STRINGS[200 + 19 * c + 18] = BONUS[0]


def entity_table():
    # Unused slots come first as (-1, -1, -1), so they match no image or value; the targets come
    # last, so the last short is the largest value (90), which is also the queue's size.
    bonuses = [(256 + 20 * c + 18, 200 + 19 * c + 18, 0) for c in range(len(CHAPTERS))]
    rows = [(-1, -1, -1)] * (ENTITY_SLOTS - len(bonuses) - len(TARGETS)) + bonuses + TARGETS
    return struct.pack('>%dh' % (3 * ENTITY_SLOTS), *[v for row in rows for v in row])


def map_shape(level):
    """A 400x300 room: background rectangles, then 15 targets and one bonus, each in its own cell
    of a 5x4 grid. Returns the shape and the index of its last background record."""
    c, j = divmod(level, 5)
    rnd = random.Random(level)
    floor, wall, furniture = CHAPTERS[c][0]
    records = [(RECT, [0, 0, rgb565(wall), 400, 300]), (RECT, [0, 200, rgb565(floor), 400, 100])]
    for i in range(3):
        w, h = rnd.randrange(60, 120), rnd.randrange(40, 90)
        records.append((RECT, [rnd.randrange(0, 400 - w), 200 - h // 2, rgb565(furniture), w, h]))
    last_background = len(records) - 1
    kinds = [k for k in range(18) if k // 3 != j] + [18]  # leaves out three kinds per level
    cells = rnd.sample(range(20), len(kinds))
    for k, cell in zip(kinds, cells):
        image = 256 + 20 * c + k
        _, w, h, _ = IMAGES[image]
        x = cell % 5 * 80 + rnd.randrange(4 + w // 2, 76 - w // 2)
        y = cell // 5 * 75 + rnd.randrange(4 + h // 2, 71 - h // 2)
        records.append((IMAGE, [x, y, image << 3]))
    return (1, 200, 150, 400, 300, records), last_background


def chapter_page():
    """Shape 0 of table 0: the scene above the chapter text, 128x80 with its origin at the bottom
    centre. Frame f shows 5 - f chapters done (frame 6 as frame 5): a sun that rises and a house
    that gains one part per chapter."""
    done = [5 - min(f, 5) for f in range(7)]
    records = [(RECT, [100, [44 - 6 * d for d in done], rgb565(0xFFC83C), 12, 12]),
               (RECT, [0, 60, rgb565(0x3C8C32), 128, 20])]
    parts = [(34, 56, 0x8C8C8C, 60, 4), (38, 36, 0xC86446, 24, 20), (68, 36, 0xC86446, 22, 20),
             (34, 26, 0x783C28, 60, 10), (54, 42, 0x5A3C1E, 8, 14)]
    for i, (x, y, rgb, w, h) in enumerate(parts):
        records.append((RECT, [x, y, rgb565(rgb), w, [h if d > i else 0 for d in done]]))
    return 7, 64, 80, 128, 80, records


def menu_corners():
    """Shapes 0 and 1 of table 2, drawn by their origin at the main menu's bottom corners: two
    small stacks of blocks, 24x14, the origin at the bottom left and the bottom right."""
    blocks = [(RECT, [0, 6, rgb565(0xC86446), 24, 8]), (RECT, [4, 0, rgb565(0x3C8C32), 16, 6])]
    return [(1, 0, 14, 24, 14, blocks), (1, 24, 14, 24, 14, blocks)]


# Sky colours of chapter pages 0..5 (page 5 - chapters done): top, bottom, RGB888.
SKY = [0x5AAAFA, 0xC8E6FF, 0x5096E6, 0xBEDCFA, 0x4678C8, 0xE6C8AA,
       0x3C50A0, 0xF0AA78, 0x28286E, 0xC8786E, 0x0F0F32, 0x3C3264]


def main():
    maps = [map_shape(level) for level in range(25)]
    table1, offsets = shape_table([m for m, _ in maps], TABLE1_SHORTS)
    table0, _ = shape_table([chapter_page()], TABLE0_SHORTS)
    table2, _ = shape_table(menu_corners(), TABLE2_SHORTS)
    ids = set(IMAGES) | {-1}
    levels = []
    for level, (shape, last) in enumerate(maps):
        # The record at the level's offset is read by buildHitBoxes but skipped by markEntity, so
        # it is the last background record, and its colour must not read as an object image.
        assert signed(shape[5][last][1][2]) >> 3 not in ids
        levels += [1 << 13 | level, offsets[level][last], 4 + level // 5]
    b0 = bytes(62) + entity_table() + struct.pack('>75i', *levels) + struct.pack('>12i', *SKY)
    assert len(b0) == 2546
    os.makedirs(OUT, exist_ok=True)
    for name, data in (('b0', b0), ('b1', table0), ('b2', table1), ('b3', table2)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
