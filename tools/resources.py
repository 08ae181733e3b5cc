#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/, in the layouts MainCanvas reads:
"i" (sound types, key table, string pages, image slots, sounds, menus and entries), "l" (the
strings), "p" (palettes), "g0".."g8" (images: plain single-colour rectangles) and "s" (sounds:
short 8-bit WAV tones). It first runs levels.main(), which writes the "b" files, and takes that
module's IMAGES (ids 256..511, groups 4..8) and STRINGS (ids 200..399) into "g" and "l".
Run it with: python3 tools/resources.py
"""
import io
import math
import os
import struct
import sys
import wave

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import levels  # noqa: E402

OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# Key table, itemData[0..29]. A stored key is the key code + 63; the codes are the ones of
# device/device.xml. Packed key sets in the code name index ranges of this table.
UP, DOWN, LEFT, RIGHT, SELECT, SOFT_LEFT, SOFT_RIGHT = (c + 63 for c in (-59, -60, -61, -62, -26,
                                                                          -1, -4))
NUM = [48 + d + 63 for d in range(10)]
KEYS = [UP, NUM[2], DOWN, NUM[8], LEFT, NUM[4], RIGHT, NUM[6],  # 0..7 up, down, left, right
        0, 0, 0,                                                  # 8..10 not used
        SELECT, NUM[5],                                           # 11..12 pick in play
        UP, NUM[2], DOWN, NUM[8],                                 # 13..16 list up, list down
        SELECT, SOFT_LEFT, NUM[5],                                # 17..19 select ([17]: intro end)
        SOFT_RIGHT, SOFT_RIGHT,                                   # 20..21 pause in play
        SELECT, SOFT_LEFT, NUM[5], SOFT_RIGHT,                    # 22..25 continue (holds [17])
        LEFT, NUM[4], RIGHT, NUM[6]]                              # 26..29 actions 2 and 3

# String pages: page p holds ids PAGES[p] .. PAGES[p+1]-1. Page 0 is loaded at start and kept;
# page 1 only for the start question and intro; page 2 in the menus outside play (cleared when
# a level starts); page 3 in play, with the object names of levels.STRINGS.
PAGES = [0, 59, 62, 68, 400]
STRINGS = {
    # Page 0: soft keys, entry names and texts used in the menus, in play and in the pause menu.
    0: 'Story', 2: 'Yes', 3: 'No', 4: '%1?', 5: 'Select', 6: 'Back', 7: 'Change', 8: 'Exit',
    9: 'Resume', 10: 'On', 11: 'Off', 12: 'Rankings', 13: 'Options', 14: 'Help', 15: 'About',
    16: 'Exit game', 17: 'Reset rankings', 18: 'Sound', 19: 'Loading', 20: 'Vibration',
    22: 'Quit to menu', 23: 'Paused',
    24: 'Each picture hides many objects. The one to find is named at the bottom of the '
        'screen.\n\nThe arrow keys or 2, 4, 6 and 8 move the picture, 1, 3, 7 and 9 move it '
        'diagonally. Put the cross on the object and press 5 or the centre key.\n\nThe left '
        'soft key shows where the object is and costs one hint. Lucky coins hidden in the '
        'pictures give more hints. Pressing at random blocks the cross for a few seconds.\n\n'
        'Find enough objects before the time runs out to clear a stage. Every finished '
        'chapter opens a time attack mode. The right soft key pauses the game.',
    27: 'Stage 1', 28: 'Stage 2', 29: 'Stage 3', 30: 'Stage 4', 31: 'Stage 5',
    32: 'Kitchen', 33: 'Garden', 34: 'Workshop', 35: 'Harbour', 36: 'Attic',
    37: 'Detective', 38: 'Chapter', 39: 'Your name:', 40: 'Detective', 41: 'OK', 42: 'Play',
    43: 'The old kitchen is full of odd things. Find them all before the soup gets cold.',
    44: 'The garden has grown wild. Somewhere between the beds lie the things you need.',
    45: 'In the workshop every drawer is open and no tool is where it should be.',
    46: 'The fishermen at the harbour have lost their gear. Help them find it.',
    47: 'The attic keeps the family treasures. This is the last search.',
    48: 'Every object has been found. Well done!', 49: 'The end',
    55: 'Version 1.0', 58: 'Time attack',
    # Page 1: the start question (entry 9) and the intro's soft key.
    59: 'Turn sound on', 60: 'Skip',
    # Page 2: menus only.
    62: 'Mode', 64: 'A hidden object game: 25 pictures in five chapters, with time attack '
                    'modes and rankings.', 65: 'Delete', 66: 'Locked',
    67: 'Time attack: %1 is open!',
    # Page 3: play.
    68: 'Where:', 69: 'How to play',
    70: 'Scroll the picture with the arrow keys, put the cross on the object named at the '
        'bottom and press 5. The left soft key shows where it is.',
    71: 'Chapter %2, %1', 72: 'Find %2 objects within %1. More objects give a better rating.',
    73: 'Find every object in the picture as fast as you can.', 74: 'Best time %1',
    75: 'You found %1 objects. %2', 76: 'Good work.', 77: 'Very good!', 78: 'Perfect!',
    79: 'Time is up and too few objects were found. Try again?', 80: 'Finished',
    81: 'Your time: %1. %2', 82: 'A new record!', 83: 'No new record.',
    84: 'A lucky coin gives you one more hint. Press the left soft key to see where the next '
        'object is.',
    85: 'No hints left. Lucky coins hidden in the pictures give more.',
    87: 'Well done', 88: 'Great', 89: 'Excellent', 90: 'Time is up', 93: 'Lucky coin',
    94: 'No hints',
}

# Menus (itemData[570..], offsets at [637+m]): type (0 list, 1 text, 2 drawn by the code,
# 5 slots), title string, then the entry count and ids (text menus: text kind 1, string id).
LIST, TEXT, DRAWN, SLOTS = 0, 1, 2, 5
MENUS = [
    [LIST, 0, 7, 0, 1, 2, 3, 4, 6, 5],   # 0 main; rankings third, where leaving them puts the cursor
    [LIST, 13, 3, 8, 10, 7],             # 1 options (paintMenu draws no pointer for menu 1)
    [LIST, 23, 4, 11, 3, 4, 12],         # 2 pause: names and texts all on page 0
    [TEXT, 15, 1, 64],                   # 3 about; loadMenuLevel appends string 55
    [TEXT, 14, 1, 24],                   # 4 help
    [DRAWN, 12, 0],                      # 5 rankings
    [SLOTS, 38, 5, 16, 17, 18, 19, 20],  # 6 the five stages of a chapter
    [DRAWN, 38, 0],                      # 7 chapter page
    [SLOTS, 58, 5, 22, 23, 24, 25, 26],  # 8 time attack modes
    None, None,                          # 9 and 10 are not used and point at menu 0
    [TEXT, 49, 1, 48],                   # 11 the ending, after the last level (showEnding)
]

# Entries (itemData[649 + e*4]): kind (1 open menu arg, 2 special action, 3 command, 4 on/off
# setting saveData[arg]), arg, flag (0 selectable, 1 shown only, 2 hidden), name string. For
# kinds 2 and 3, arg 1 asks stringTable[4] with the name ("%1?") before acting.
OPEN, SPECIAL, COMMAND, SETTING = 1, 2, 3, 4
ENTRIES = {
    0: (OPEN, 7, 0, 0), 1: (OPEN, 8, 0, 58), 2: (OPEN, 5, 0, 12), 3: (OPEN, 1, 0, 13),
    4: (OPEN, 4, 0, 14), 6: (OPEN, 3, 0, 15),
    5: (SPECIAL, 1, 0, 16),    # exit the game; also the back key on the main menu
    7: (SPECIAL, 1, 0, 17),    # reset the rankings
    8: (SETTING, 0, 0, 18), 10: (SETTING, 1, 0, 20),
    9: (SPECIAL, 1, 2, 59),    # the sound question at start: yes turns sound on
    11: (COMMAND, 0, 0, 9),    # resume play (restarts the level music); back on the pause menu
    12: (COMMAND, 1, 0, 22),   # leave the level for the main menu
    13: (SPECIAL, 0, 2, 6), 14: (SPECIAL, 0, 2, 2), 15: (SPECIAL, 0, 2, 3),  # back, yes, no
}
ENTRIES.update({16 + i: (COMMAND, 0, 0, 27 + i) for i in range(5)})  # stages, locked at runtime
ENTRIES.update({22 + i: (COMMAND, 0, 1, 32 + i) for i in range(5)})  # modes, opened at runtime

# Images 0..255: (group, width, height, colour RGB888, transforms of the extra copies, outline
# only). Group 0 is kept loaded (also under the pause menu), 1 is the intro, 2 the menus, 3 play.
IMAGES = {
    0: (2, 100, 24, 0x1E52A6),                    # main menu title
    2: (2, 2, 2, 0xFFFFFF, (4,)), 3: (2, 2, 2, 0x1E52A6),  # tab corners
    4: (0, 1, 1, 0xFFC020), 5: (0, 2, 2, 0xFFC020), 6: (0, 3, 3, 0xFFC020),  # particles
    7: (3, 14, 14, 0xE4EEF2),                     # hint card background tile (every 15 px)
    8: (3, 3, 3, 0xDCEDF1, (4,)), 9: (3, 3, 3, 0xFFFFFF, (4,)),  # box corners, top and bottom
    10: (0, 7, 7, 0xD0D8E0), 11: (0, 7, 7, 0x707070),  # empty result slot, locked stage
    12: (0, 7, 7, 0xB0B0B0), 13: (0, 7, 7, 0xC87832), 14: (0, 7, 7, 0xC0C8D0),
    15: (0, 7, 7, 0xF0C020),                      # ratings 0..3
    16: (0, 7, 7, 0x40B040),                      # hint used
    17: (0, 5, 4, 0x9EABC2),                      # notebook binding, every 7 px down the left
    18: (2, 3, 5, 0xFFFFFF, (4,)),                # tab arrows
    19: (0, 16, 16, 0x9EC8E6), 20: (0, 16, 16, 0xF0AA78),  # menu corner decoration
    21: (0, 5, 5, 0xE03C3C),                      # menu pointer
    90: (1, 72, 36, 0x1E9632), 91: (1, 80, 40, 0x3D6FBF), 92: (1, 100, 28, 0x1E52A6),  # intro
    114: (2, 3, 3, 0xABD3DD, (1, 2, 3)),          # slot box corners
    115: (2, 104, 22, 0x1E52A6),                  # time attack header
    116: (3, 11, 11, 0x9EC8E6), 117: (3, 3, 3, 0xE03C3C),  # hint map and its marker
    118: (3, 20, 15, 0x18376B),                   # play minimap
    139: (3, 2, 2, 0x18376B), 140: (3, 3, 7, 0x18376B),  # ':' and '/'
    141: (3, 4, 7, 0xFFC800),                     # hints left
    142: (3, 15, 15, 0xFFFFFF, (), True), 143: (3, 15, 15, 0xFFC020, (), True),
    144: (3, 15, 15, 0xE03C3C, (), True),         # cross-hair: free, pressed, blocked
}
BRIGHT = [0xDC2828, 0xF08C14, 0xF5DC28, 0x96DC28, 0x1E9632, 0x3CD2E6, 0x2850DC, 0x7832AA,
          0xD228AA, 0x78461E]
IMAGES.update({40 + k: (1, 8 + k * 5 % 9, 8 + k * 7 % 9, BRIGHT[k % 10]) for k in range(49)})
CHAPTER = [0xC86446, 0x5A8C3C, 0x8C7864, 0x465A78, 0x826E5A]
IMAGES.update({104 + c: (2, 15, 15, CHAPTER[c]) for c in range(5)})  # chapter icons
IMAGES.update({109 + c: (2, 15, 15, 0xB4B4B4) for c in range(5)})  # locked chapter icons
IMAGES.update({119 + k: (3, 14, 14, BRIGHT[k]) for k in range(10)})  # target icons
IMAGES.update({129 + d: (3, 5, 7, 0x18376B) for d in range(10)})     # digits 0..9

# Sounds 0..6: intro, menu tune, then one tune per chapter (2 + map group - 4), the first three
# also the rating jingles. Sound groups (itemData[557..562]): intro, menus, play.
SOUND_GROUPS = [(0, 1), (1, 1), (2, 5)]  # (first sound, count)
RATE = 8000
TUNES = [
    ([0, 4, 7, 12, 7, 12, 16, 19, None, 19, 24, None], 180),
    ([0, 4, 7, 4, 5, 9, 12, 9, 7, 11, 14, 11, 12, 7, 4, None], 150),
    ([0, 2, 4, 7, 4, 2, 0, None], 200),
    ([7, 5, 4, 2, 4, 5, 7, None], 200),
    ([0, 3, 7, 3, 5, 8, 12, None], 200),
    ([12, 7, 9, 5, 7, 2, 4, None], 200),
    ([0, 5, 9, 12, 9, 5, 7, None], 200),
]


def rgb565(c):
    return (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31)


def java_utf(text):
    """A string as DataInputStream.readUTF reads it: length, then modified UTF-8."""
    raw = text.encode('utf-16-be')
    out = bytearray()
    for u in struct.unpack('>%dH' % (len(raw) // 2), raw):
        if 0 < u < 0x80:
            out.append(u)
        elif u < 0x800:
            out += bytes([0xC0 | u >> 6, 0x80 | u & 63])
        else:
            out += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 63, 0x80 | u & 63])
    return struct.pack('>H', len(out)) + out


def tone(notes, step):
    """Notes in semitones above middle C (None: rest), step ms each; returns WAV bytes and ms."""
    frames = bytearray()
    n = RATE * step // 1000
    for note in notes:
        f = 0 if note is None else 261.63 * 2 ** (note / 12)
        frames += bytes(128 + int(48 * (1 - t / n) * math.sin(2 * math.pi * f * t / RATE))
                        for t in range(n))
    buf = io.BytesIO()
    with wave.open(buf, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(bytes(frames))
    return buf.getvalue(), len(notes) * step


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    levels.main()
    item = [0] * 769
    item[0:30] = KEYS
    item[30:35] = PAGES

    # Strings, page after page; flagBuffer[p] is the page's byte offset in "l".
    texts = dict(STRINGS)
    assert not set(texts) & set(levels.STRINGS)
    texts.update(levels.STRINGS)
    text_file, page_offsets = bytearray(), []
    for p in range(4):
        page_offsets.append(len(text_file))
        for i in range(PAGES[p], PAGES[p + 1]):
            text_file += java_utf(texts.get(i, ''))

    # Images: slots in group order, each image followed by its transformed copies.
    images = {i: spec + ((), False)[len(spec) - 4:] for i, spec in IMAGES.items()}
    assert not set(images) & set(levels.IMAGES)
    images.update({i: (g, w, h, c, (), False) for i, (g, w, h, c) in levels.IMAGES.items()})
    colours = sorted({spec[3] for spec in images.values()})
    palettes = [colours[k:k + 254] for k in range(0, len(colours), 254)]
    slot, first_slot, groups = 0, {}, [bytearray() for _ in range(9)]
    for g in range(9):
        item[35 + g] = slot
        for i in sorted(i for i in images if images[i][0] == g):
            _, w, h, colour, transforms, outline = images[i]
            k = colours.index(colour)
            pixels = bytes(0 if outline and 0 < x < w - 1 and 0 < y < h - 1 else k % 254 + 1
                           for y in range(h) for x in range(w))
            assert len(pixels) <= 26496
            groups[g] += struct.pack('>HHB', w, h, k // 254) + pixels
            groups[g] += bytes([len(transforms)] + list(transforms))
            first_slot[i] = slot
            slot += 1 + len(transforms)
    item[44] = slot
    assert slot < 521  # slot 'slot' stays empty: ids without an image point at it
    for i in range(512):
        item[45 + i] = first_slot.get(i, slot)

    # Sounds: all WAV (type 3); each sound has the slot of its own number.
    sounds = [tone(*t) for t in TUNES]
    for g, (first, count) in enumerate(SOUND_GROUPS):
        item[557 + g], item[560 + g] = count, first
    item[563:570] = range(7)
    sound_file, sound_offsets = bytearray(), []
    for data, _ in sounds:
        sound_offsets.append(len(sound_file))
        sound_file += data

    # Menus and entries.
    at = 570
    for m, record in enumerate(MENUS):
        if record is None:
            continue
        item[637 + m] = at - 570
        item[at:at + len(record)] = record
        at += len(record)
    assert at <= 637
    for e, fields in ENTRIES.items():
        item[649 + e * 4:653 + e * 4] = fields

    flags = page_offsets + sound_offsets + [ms for _, ms in sounds] + [len(d) for d, _ in sounds]
    write('i', bytes([3] * 7) + struct.pack('>769h', *item) + struct.pack('>25i', *flags))
    write('l', bytes(text_file))
    write('p', bytes([len(palettes)]) + b''.join(
        struct.pack('>B%dH' % len(p), len(p) + 1, *map(rgb565, p)) for p in palettes))
    for g in range(9):
        write('g%d' % g, bytes(groups[g]))
    write('s', bytes(sound_file))


if __name__ == '__main__':
    main()
