#!/usr/bin/env python3
"""Writes the room's placeholder map resources into src/main/resources, with
the helpers of placeholders.py. Run from the project root after it:
python3 tools/room_resources.py

room.map (read by MapScroller.loadMap): no header; 2 layers, each 15 rows of
75 bytes, one tile index of tileset.png (32x32 tiles, in rows of
width/32) per cell; in layer 1 the value 255 means no tile.
Row 0 ceiling, rows 1-10 wall, row 11 skirting board, rows 12-13 floor
(the walkable rows of RoomScreen.blocked), row 14 front edge; the overlay
has the shelf under the walkable row 1 (x 11..17) and three windows.
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from placeholders import OUT, save, flat, write_png, rgba  # noqa: E402


def tileset_and_map():
    colors = [0xc8b89a, 0xbcac8e, 0x9a7048, 0x8a6038, 0x5a3a20, 0xa0c8e8, 0x6a4a2a, 0xe8e0d0]
    pixels = [[(0, 0, 0, 255)] * (32 * len(colors)) for _ in range(32)]
    for i, c in enumerate(colors):
        for yy in range(32):
            for xx in range(32):
                shade = 0x101010 if (yy % 16 == 0 or xx % 32 == 0) else 0
                pixels[yy][32 * i + xx] = rgba(max(c - shade, 0))
    write_png("tileset.png", 32 * len(colors), 32, pixels)
    base = []
    for r in range(15):
        if r == 0:
            row = [7] * 75
        elif r <= 10:
            row = [c % 2 for c in range(75)]
        elif r == 11:
            row = [4] * 75
        elif r == 12:
            row = [2] * 75
        else:
            row = [3] * 75
        base.append(row)
    over = [[255] * 75 for _ in range(15)]
    for c in range(11, 18):
        over[2][c] = 6
    for left in (12, 28, 50):
        for r in range(3, 6):
            for c in range(left, left + 3):
                over[r][c] = 5
    save("room.map", bytes(sum(base, []) + sum(over, [])))


def main():
    os.makedirs(OUT, exist_ok=True)
    tileset_and_map()
    for name in ("room.png", "room_lite.png"):
        if not os.path.exists(os.path.join(OUT, name)):
            flat(name, 16, 16, 0x6a4a2c)


if __name__ == "__main__":
    main()
