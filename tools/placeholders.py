#!/usr/bin/env python3
"""Writes the placeholder sprite descriptors (.bin) and flat-colour PNGs into
src/main/resources. Run from the project root: python3 tools/placeholders.py

Sprite descriptor (.bin, big-endian, read by unnamed.Sprite):
  UTF    image name
  short  frame count, then per frame: short x, y, w, h, ox, oy
         (rectangle in the image; ox/oy = offset of its top-left corner
         from the sprite position)
  short  animation count, then per animation: short step count,
         then per step: short frame, short delay in ms
"""
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
OUT = os.path.join(ROOT, "src", "main", "resources")


def png_chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def write_png(name, width, height, pixels):
    """pixels: list of rows of (r, g, b, a)."""
    raw = b"".join(b"\0" + b"".join(struct.pack("BBBB", *p) for p in row) for row in pixels)
    data = (b"\x89PNG\r\n\x1a\n"
            + png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + png_chunk(b"IDAT", zlib.compress(raw, 9))
            + png_chunk(b"IEND", b""))
    save(name, data)


def write_indexed_png(name, width, height, rows, palette, transparent=0):
    """rows: list of rows of palette indices; index `transparent` is see-through."""
    raw = b"".join(b"\0" + bytes(row) for row in rows)
    plte = b"".join(struct.pack("BBB", *c) for c in palette)
    trns = bytes(0 if i == transparent else 255 for i in range(len(palette)))
    data = (b"\x89PNG\r\n\x1a\n"
            + png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + png_chunk(b"PLTE", plte)
            + png_chunk(b"tRNS", trns)
            + png_chunk(b"IDAT", zlib.compress(raw, 9))
            + png_chunk(b"IEND", b""))
    save(name, data)


def save(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def rgba(color, alpha=255):
    return ((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)


def flat(name, width, height, color, alpha=255):
    write_png(name, width, height, [[rgba(color, alpha)] * width for _ in range(height)])


def grid(name, columns, rows, cell_w, cell_h, colors, alpha=255):
    """A grid sheet for new Sprite(name, columns, rows): one outlined cell per frame."""
    w, h = columns * cell_w, rows * cell_h
    pixels = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for i in range(columns * rows):
        cx, cy = i % columns * cell_w, i // columns * cell_h
        color = colors[i % len(colors)]
        for y in range(cell_h):
            for x in range(cell_w):
                edge = x in (0, cell_w - 1) or y in (0, cell_h - 1)
                if edge or (x + y) % 4 == 0:
                    pixels[cy + y][cx + x] = rgba(color, alpha)
    write_png(name, w, h, pixels)


def pack(sizes, max_width=256):
    """Places frames of the given (w, h) sizes in rows; returns positions and sheet size."""
    x = y = row_h = sheet_w = 0
    places = []
    for w, h in sizes:
        if x + w > max_width and x > 0:
            x, y, row_h = 0, y + row_h, 0
        places.append((x, y))
        x += w
        row_h = max(row_h, h)
        sheet_w = max(sheet_w, x)
    return places, max(sheet_w, 1), max(y + row_h, 1)


def sheet(bin_name, image_name, frames, animations, colors, alpha=255, indexed=False):
    """frames: list of (w, h, ox, oy); animations: list of [(frame, delay), ...]."""
    places, width, height = pack([(f[0], f[1]) for f in frames])
    if indexed:
        # palette index 0 = transparent, 1.. = colours (recoloured by .act tables)
        rows = [[0] * width for _ in range(height)]
        for i, ((w, h, _, _), (px, py)) in enumerate(zip(frames, places)):
            for yy in range(h):
                for xx in range(w):
                    rows[py + yy][px + xx] = 1 + (1 if xx in (0, w - 1) or yy in (0, h - 1) else 0)
        write_indexed_png(image_name, width, height, rows, [(0, 0, 0)] + [c[:3] for c in colors])
    else:
        pixels = [[(0, 0, 0, 0)] * width for _ in range(height)]
        for i, ((w, h, _, _), (px, py)) in enumerate(zip(frames, places)):
            color = colors[i] if i < len(colors) else colors[i % len(colors)]
            for yy in range(h):
                for xx in range(w):
                    pixels[py + yy][px + xx] = rgba(color, alpha)
        write_png(image_name, width, height, pixels)
    data = b"".join(struct.pack(">hhhhhh", px, py, w, h, ox, oy)
                    for (w, h, ox, oy), (px, py) in zip(frames, places))
    write_bin(bin_name, image_name, data, len(frames), animations)


def room_objects():
    """objN.bin for the room objects: sizes in tiles from the table in Hint.java.
    Ten frames (frame 5 + upgrade level is a shop icon) over six drawn cells."""
    with open(os.path.join(ROOT, "src", "main", "java", "unnamed", "Hint.java")) as f:
        source = f.read()
    table = source[source.index("objects = {"):]
    table = table[:table.index("};")]
    cells = 6
    for t, row in enumerate(re.findall(r"\{([-0-9, ]+)\}", table)):
        w, h = [int(v) * 32 for v in row.split(",")[:2]]
        frames = [(w, h, 0, -h)] * cells
        places = [(i * w, 0) for i in range(cells)]
        pixels = [[(0, 0, 0, 0)] * (w * cells) for _ in range(h)]
        for i, (px, _) in enumerate(places):
            for yy in range(h):
                for xx in range(w):
                    edge = xx in (0, w - 1) or yy in (0, h - 1)
                    pixels[yy][px + xx] = (90, 70, 50, 255) if edge else (200 - i * 8, 180 - i * 6, 150, 90)
        write_png("obj%d.png" % t, w * cells, h, pixels)
        data = b"".join(struct.pack(">hhhhhh", places[i % cells][0], 0, w, h, -64 if t == 54 else 0, -h) for i in range(10))
        anims = [[(a, 200), ((a + 1) % cells, 200)] for a in range(cells)]
        write_bin("obj%d.bin" % t, "obj%d.png" % t, data, 10, anims)


def write_bin(bin_name, image_name, frame_data, frame_count, animations):
    name = image_name.encode("utf-8")
    data = struct.pack(">H", len(name)) + name + struct.pack(">h", frame_count) + frame_data
    data += struct.pack(">h", len(animations))
    for steps in animations:
        data += struct.pack(">h", len(steps))
        for frame, delay in steps:
            data += struct.pack(">hh", frame, delay)
    save(bin_name, data)


def cycle(frame_count, animation_count, steps=3, delay=120):
    """Animation n shows `steps` frames starting at frame n (wrapping)."""
    return [[((n + s) % frame_count, delay) for s in range(steps)] for n in range(animation_count)]


def gui():
    frames = [(16, 16, 0, 0)] * 48
    colors = [0x808080] * 48
    spec = {
        10: ((32, 24, 0, 0), 0x5a3e28),      # panel header band, tiled
        11: ((48, 6, -24, -6), 0xc08040),    # title ornament
        12: ((16, 16, -15, -16), 0xc08040),  # bottom-right ornament
        13: ((6, 6, -5, -5), 0x806040),      # list box top corner
        14: ((8, 6, 0, -5), 0x806040),       # list box top edge
        15: ((6, 20, -5, -10), 0x7a5a3a),    # row end cap
        16: ((8, 20, 0, -10), 0x7a5a3a),     # row middle
        17: ((6, 20, -5, -10), 0xe0a040),    # selected row end cap
        18: ((8, 20, 0, -10), 0xe0a040),     # selected row middle
        19: ((6, 6, -5, 0), 0x806040),       # list box bottom corner
        20: ((8, 6, 0, 0), 0x806040),        # list box bottom edge
        21: ((32, 20, 0, 0), 0x2a1a0c),      # soft-key bar
        31: ((8, 24, 0, 0), 0x7a5a3a),       # caption bar end
        32: ((8, 24, 0, 0), 0x7a5a3a),       # caption bar middle
        36: ((10, 16, 0, 0), 0xe0a040),      # item slot arrow
        38: ((12, 8, -6, -7), 0xc0a080),     # up arrow
        39: ((12, 8, -6, -7), 0xffffff),     # up arrow pressed
        40: ((12, 8, -6, 0), 0xc0a080),      # down arrow
        41: ((12, 8, -6, 0), 0xffffff),      # down arrow pressed
    }
    for i, (frame, color) in spec.items():
        frames[i] = frame
        colors[i] = color
    sheet("ingame_gui.bin", "ingame_gui.png", frames, [], colors)


def main():
    os.makedirs(OUT, exist_ok=True)
    gui()
    # narrator faces
    sheet("avatar.bin", "avatar.png", [(40, 40, 0, -40)] * 3, [], [0xd0a070, 0xa0d070, 0x70a0d0], 200)
    # mini-game 1 (8x8 tile board): 0 background, 1 menu button, 3 HUD bar, 4/5 bottom corners,
    # 6/7/8 cells (plain, marked, special), 9 blink, 11/12 turn marks, 13-20 tile kinds 0-7,
    # 21-25 special tiles, 26-31 effects, 35 blank
    spec = {0: ((32, 32, 0, 0), 0x406080), 1: ((24, 24, -23, -23), 0xe0a040), 3: ((24, 24, 0, 0), 0x304050),
            4: ((24, 24, -23, -23), 0x203040), 5: ((24, 24, 0, -23), 0x203040), 6: ((24, 24, 0, 0), 0xc8c0a8),
            7: ((24, 24, 0, 0), 0xf080b0), 8: ((24, 24, 0, 0), 0xf0e070), 9: ((24, 24, 0, 0), 0xffffff),
            11: ((16, 20, 0, 0), 0x606060), 12: ((16, 20, 0, 0), 0x40ff40), 26: ((24, 24, 0, 0), 0xffa000),
            27: ((24, 6, 0, 18), 0x202020), 28: ((24, 24, 0, 0), 0xff60ff), 29: ((24, 24, 0, 0), 0xffff00),
            30: ((24, 24, 0, 0), 0xffff00), 31: ((24, 24, -12, -12), 0xc00040), 35: ((0, 0, 0, 0), 0)}
    kinds = [0xe03030, 0x30c030, 0x3050e0, 0xf0d020, 0xa040c0, 0x20c0c0, 0xf08020, 0xffffff,
             0x800000, 0x404040, 0xff60ff, 0xc00040, 0x806020]
    for k, color in enumerate(kinds):
        spec[13 + k] = ((16, 16, 4, 4), color)
    frames = [spec.get(i, ((1, 1, 0, 0), 0))[0] for i in range(36)]
    colors = [spec.get(i, ((1, 1, 0, 0), 0))[1] for i in range(36)]
    anims = [[(35, 1000)] for _ in range(36)]
    for kind, anim in enumerate(range(8)):
        anims[anim] = [(13 + kind, 1000)]
    for kind, anim in zip(range(8, 13), (8, 10, 12, 18, 14)):
        anims[anim] = [(13 + kind, 1000)]
    anims[9] = [(26, 150), (35, 150), (26, 150)]
    anims[11] = [(27, 1000)]
    anims[13] = [(28, 150), (35, 150)]
    anims[15] = [(29, 100)]
    anims[16] = anims[17] = [(30, 100)]
    for anim in range(19, 24):
        anims[anim] = [(31, 200), (35, 100), (31, 200)]
    anims[24] = [(31, 300), (35, 150), (31, 300)]
    sheet("minigame1.bin", "minigame1.png", frames, anims, colors, 230)
    # mini-game 2 (bubble board)
    frames = [(16, 16, -8, -8)] * 31
    frames[0] = (32, 32, 0, 0)
    frames[1] = (32, 32, -31, -31)
    frames[2] = (4, 4, -2, -2)
    frames[3] = (24, 32, 0, 0)
    frames[4] = (24, 20, 0, 0)
    frames[5] = (24, 20, 0, 0)
    frames[15] = (24, 12, 0, -11)
    # 6 bomb, 7 recolour, 8 row clear, 9 pop flash, 23-29 ball colours 1-7, 30 empty cell (not drawn)
    frames[30] = (0, 0, 0, 0)
    colors = [0x304060, 0x405070, 0xffffff, 0x506080, 0x203040, 0x4070c0, 0x202020, 0xf0f0f0,
              0x906030, 0xffffc0] + [0x808080] * 13 + [0xe04040, 0x40e040, 0x4040e0, 0xe0e040,
                                                       0xe040e0, 0x40e0e0, 0xe08040, 0]
    anims = [[(n, 1000)] for n in range(31)]
    anims[0] = anims[1] = [(6, 1000)]
    anims[3] = anims[4] = [(7, 1000)]
    anims[6] = anims[7] = [(8, 1000)]
    anims[2] = anims[5] = anims[8] = [(9, 120), (30, 120)]
    for k in range(7):
        anims[16 + k] = [(23 + k, 120), (9, 120), (23 + k, 120)]
    sheet("minigame2.bin", "minigame2.png", frames, anims, colors, 230)
    # the player's cat and the pet kitten, recoloured per variant by <name>_NN.act
    sheet("cat.bin", "cat.png", [(48, 40, -24, -40)] * 26, cycle(26, 26),
          [(0x90, 0x90, 0x90), (0x40, 0x40, 0x40)], indexed=True)
    sheet("cat_little.bin", "cat_little.png", [(24, 20, -12, -20)] * 11, cycle(11, 14),
          [(0x90, 0x90, 0x90), (0x40, 0x40, 0x40)], indexed=True)
    for n, (body, edge) in enumerate([((0xe0, 0x80, 0x30), (0x80, 0x40, 0x10)),
                                      ((0x80, 0x80, 0x80), (0x30, 0x30, 0x30)),
                                      ((0x30, 0x30, 0x30), (0x10, 0x10, 0x10)),
                                      ((0xf0, 0xf0, 0xf0), (0xa0, 0xa0, 0xa0))]):
        table = bytes([0, 0, 0]) + bytes(body) + bytes(edge)
        save("cat_%02d.act" % n, table + bytes(768 - len(table)))
        save("cat_little_%02d.act" % n, table + bytes(768 - len(table)))
    room_objects()
    # grid sheets
    grid("cursors.png", 8, 2, 32, 32, [0xffffff, 0xffff80, 0x80ff80, 0xff8080], 255)
    grid("medals.png", 4, 2, 24, 24, [0xffd040, 0xc0c0c0, 0xc08040, 0x80c0ff], 255)
    grid("items.png", 16, 6, 24, 24, [0xe0c080, 0x80c0e0, 0xc0e080, 0xe080c0], 255)
    # single images
    flat("logo0.png", 96, 48, 0x303030)
    flat("splash_bg.png", 64, 64, 0x6a4a2c)
    flat("splash_logo.png", 128, 48, 0xe0a040)
    flat("flag_en.png", 48, 32, 0x3050a0)
    flat("icon.png", 16, 16, 0xe0a040)


if __name__ == "__main__":
    main()
