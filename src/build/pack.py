#!/usr/bin/env python3
"""Packs the game's readable sources (src/main/res) into the resources Game opens with
Resources.open(name).

Usage: pack.py SOURCE_DIR OUTPUT_DIR

Every number is little-endian; u8/u16/u32 are unsigned, s8/s16 signed.

Container (every resource): u16 entry count, then one u32 offset per entry counted from the end of
this header, then the entries. An entry's size is the next offset less its own, so a trailing
empty entry is packed after the last real one to give it a size.

fnt       entry 0: three fonts, each: u16 glyph count, u16 largest character code, u16 spacing,
          u16 line height, u16 space width, then one u16 character code per glyph (glyph i is
          frame i of the same font's sprite set in fonts).
fonts     entry 0: three sprite sets, one per font (from font.txt; font 1 is drawn twice as large
          and has two palettes).
spr2D     entry 0: six sprite sets (from spr2D.txt): 0 HUD, 1 dialog portraits, 2 logo, 3 splash
          logo, 4 menu backdrop, 5 exit screen banner.
Sprite set: u8 palette count, u8 colours per palette, then each palette's u32 ARGB colours;
          u8 frame count, each frame: s16 x offset, s16 y offset, u8 width, u8 height, then
          width * height u8 palette indices, row by row (index 0 is transparent);
          u8 animation count, each: u8 step count, each step: u8 frame, u8 frames shown.
texts_XX  entry N = section N (from texts_XX.txt): u16 count, count u16 lengths, then the bytes of
          each text (ASCII; 10 breaks a line).
dialogs   entry N = level N (from dialogs.txt): u16 line count, then 3 bytes a line: speaker
          (0 or 1), text index in the level's text section, frames shown.
musics    entries 0 to 11: MIDI files (silent placeholders).
sounds    entries 0 to 12: AMR files for the sounds Game flags as AMR (0, 1, 2, 3, 5, 7), MIDI for
          the others (silent placeholders).
actions   entries 0 to 20 (from actions.txt): u16 record count, then each record: u16 length and
          its bytes. An entry that actions.txt leaves out is packed as one 0 byte, which Game skips.
          Entry 0: the shared actions, numbered from 0; entries 6 to 10: each level's own, numbered
          from 64. An action is steps of 4 bytes: op, two values, frames (op 0 pose: height
          percent, lift; 1 walk: speed, height percent; 2 face a direction; 3 turn by a number of
          directions; 4 chase the player: speed, height percent; 5 go back to the action a
          reaction interrupted, or the object's own; 6 fire an event; 7 face the player); it loops.
          Entries 1 to 5, one per level, in s16 words but for the map: record 0 the map's width
          and depth in tiles, the object count and the script count; then the map, one record a
          row, the farthest first ('#' wall, '.' lit floor, ',' dark floor); then the objects,
          each: type (1 player, 2 guard, 3 trigger), x and z in world units (115 a tile, x up the
          screen), direction (0 to 7; a trigger's size in tiles around its own), action (-1 none;
          a trigger's region script), id, event (fired on triggering or knock-out), flags; then the scripts, numbered from 0,
          each the s16 values Game's interpreter reads (script 0 runs at the start).
"""
import os
import struct
import sys


def container(entries):
    out = bytearray(struct.pack('<H', len(entries) + 1))
    offset = 0
    for e in entries + [b'']:
        out += struct.pack('<I', offset)
        offset += len(e)
    for e in entries:
        out += e
    return bytes(out)


def lines(path):
    with open(path, encoding='ascii') as f:
        for line in f:
            line = line.rstrip('\n')
            # A comment starts with '# '; a font row may be a lone '#'.
            if line.strip() and not line.startswith('# '):
                yield line


def sections(path):
    """Yields (number, lines) for each [N] header of a sectioned source."""
    current, body, out = None, [], []
    for line in lines(path):
        if line.startswith('[') and line.rstrip().endswith(']'):
            if current is not None:
                out.append((current, body))
            current, body = int(line.strip()[1:-1]), []
        else:
            body.append(line)
    if current is not None:
        out.append((current, body))
    return out


def sprite_set(palettes, frames, anims):
    out = bytearray(struct.pack('<BB', len(palettes), len(palettes[0])))
    for p in palettes:
        out += b''.join(struct.pack('<I', c) for c in p)
    out += struct.pack('<B', len(frames))
    for ox, oy, w, h, pixels in frames:
        out += struct.pack('<hhBB', ox, oy, w, h) + bytes(pixels)
    out += struct.pack('<B', len(anims))
    for steps in anims:
        out += struct.pack('<B', len(steps))
        for f, t in steps:
            out += struct.pack('<BB', f, t)
    return bytes(out)


def read_font(path):
    """font.txt: a character code line, then 7 rows of '#' and '.'."""
    glyphs, rows, code = [], [], None
    for line in lines(path):
        if line[0].isdigit():
            code, rows = int(line), []
            glyphs.append((code, rows))
        else:
            rows.append(line)
    return glyphs


def fonts(glyphs):
    """Returns the fnt entry and the fonts entry."""
    fnt, sets = bytearray(), bytearray()
    # (scale, spacing, line height, space width, palettes of transparent and ink)
    specs = [(1, 1, 8, 3, [[0, 0xffffffff]]),
             (2, 2, 16, 6, [[0, 0xffffc040], [0, 0xffff2020]]),
             (1, 1, 8, 3, [[0, 0xffffffff]])]
    for scale, spacing, height, space, palettes in specs:
        fnt += struct.pack('<HHHHH', len(glyphs), max(c for c, _ in glyphs), spacing, height, space)
        fnt += b''.join(struct.pack('<H', c) for c, _ in glyphs)
        frames = []
        for _, rows in glyphs:
            w, h = len(rows[0]) * scale, len(rows) * scale
            pixels = [1 if rows[y // scale][x // scale] == '#' else 0 for y in range(h) for x in range(w)]
            frames.append((0, 0, w, h, pixels))
        sets += sprite_set(palettes, frames, [])
    return bytes(fnt), bytes(sets)


def sprites(path):
    """spr2D.txt, one command a line:
    set NAME                       starts a sprite set
    palette C0 C1 ...              adds a palette of hex ARGB colours (index 0 is transparent)
    frame OX OY W H FILL [BORDER]  adds a W x H rectangle frame filled with FILL, edged with BORDER
    inset X Y W H C                paints a rectangle of colour C inside the last frame
    anim F:T F:T ...               adds an animation of frames F each shown T frames
    """
    sets, current = [], None
    for line in lines(path):
        words = line.split()
        if words[0] == 'set':
            current = ([], [], [])
            sets.append(current)
        elif words[0] == 'palette':
            current[0].append([int(c, 16) for c in words[1:]])
        elif words[0] == 'frame':
            ox, oy, w, h, fill = (int(v) for v in words[1:6])
            border = int(words[6]) if len(words) > 6 else fill
            pixels = [border if x in (0, w - 1) or y in (0, h - 1) else fill for y in range(h) for x in range(w)]
            current[1].append((ox, oy, w, h, pixels))
        elif words[0] == 'inset':
            x0, y0, iw, ih, c = (int(v) for v in words[1:6])
            w, pixels = current[1][-1][2], current[1][-1][4]
            for y in range(y0, y0 + ih):
                for x in range(x0, x0 + iw):
                    pixels[y * w + x] = c
        elif words[0] == 'anim':
            current[2].append([tuple(int(v) for v in s.split(':')) for s in words[1:]])
    return b''.join(sprite_set(*s) for s in sets)


def unescape(text):
    return text.replace('\\n', '\n').encode('ascii')


def texts(path):
    entries = []
    for number, body in sections(path):
        assert number == len(entries), '%s: section %d out of order' % (path, number)
        items = []
        for line in body:
            index, _, text = line.partition(' ')
            assert int(index) == len(items), '%s: section %d index %s' % (path, number, index)
            items.append(unescape(text))
        entries.append(struct.pack('<H', len(items)) + b''.join(struct.pack('<H', len(t)) for t in items)
                       + b''.join(items))
    return entries


def dialogs(path):
    """dialogs.txt: [level] sections of lines: speaker text-index frames."""
    entries = []
    for number, body in sections(path):
        assert number == len(entries)
        rows = [[int(v) for v in line.split()] for line in body]
        entries.append(struct.pack('<H', len(rows)) + b''.join(struct.pack('<BBB', *r) for r in rows))
    return entries


def record(line):
    """One record: numbers (bytes, -128 to 255), numbers ending in w (16-bit words) and "quoted"
    ASCII strings."""
    out, rest = bytearray(), line.strip()
    while rest:
        if rest[0] == '"':
            end = rest.index('"', 1)
            out += rest[1:end].encode('ascii')
            rest = rest[end + 1:].strip()
        else:
            word, _, rest = rest.partition(' ')
            if word.endswith('w'):
                out += struct.pack('<H', int(word[:-1]) & 0xffff)
            else:
                out.append(int(word) & 0xff)
            rest = rest.strip()
    return bytes(out)


def actions(path):
    entries = [b'\0'] * 21
    for number, body in sections(path):
        recs = [record(line) for line in body]
        entries[number] = struct.pack('<H', len(recs)) + b''.join(struct.pack('<H', len(r)) + r for r in recs)
    return entries


def midi():
    """A silent one-bar format 0 MIDI file: a tempo, then the end of the track 384 ticks later."""
    track = bytes([0x00, 0xff, 0x51, 0x03, 0x07, 0xa1, 0x20, 0x83, 0x00, 0xff, 0x2f, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def amr():
    """An AMR file of ten NO_DATA frames: silence."""
    return b'#!AMR\n' + bytes([0x7c]) * 10


SOUND_IS_AMR = [True, True, True, True, False, True, False, True, False, False, False, False, False]


def main(src, out):
    os.makedirs(out, exist_ok=True)
    fnt, font_sets = fonts(read_font(os.path.join(src, 'font.txt')))
    packed = {
        'fnt': [fnt],
        'fonts': [font_sets],
        'spr2D': [sprites(os.path.join(src, 'spr2D.txt'))],
        'dialogs': dialogs(os.path.join(src, 'dialogs.txt')),
        'musics': [midi() for _ in range(12)],
        'sounds': [amr() if a else midi() for a in SOUND_IS_AMR],
        'actions': actions(os.path.join(src, 'actions.txt')),
    }
    for locale in ('en', 'fr', 'de', 'it', 'es'):
        packed['texts_' + locale] = texts(os.path.join(src, 'texts_%s.txt' % locale))
    for name, entries in packed.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(container(entries))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
