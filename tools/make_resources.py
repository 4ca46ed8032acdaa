#!/usr/bin/env python3
"""Writes the binary resources into src/main/resources: the placeholder sprite sheets (one solid
colour per frame, palette index 1, index 0 transparent), the /k42.hex palette and the /k45.hex
numbers. Run from the project's root: python3 tools/make_resources.py

The sheets follow the format that SpriteSheet.load reads: each frame stores its pixel rows
(filter byte 0, one palette index a pixel) and, per stored variant, the Adler-32 of those bytes
and the CRC-32 of the IDAT chunk that load builds around them.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FULL = (224, 208)  # stands for a full screen of 480 x 720


def real_size(w, h):
    return (480, 720) if (w, h) == FULL else (w, h)


def rows_of(w, h, pixels):
    return [bytearray(pixels[y * w:(y + 1) * w]) for y in range(h)]


def pack(rows):
    return b''.join(b'\0' + bytes(r) for r in rows)


def idat_checks(raw):
    """Adler-32 of the pixel bytes and CRC-32 of the IDAT chunk, split into stored blocks."""
    parts = [b'IDAT', b'\x78\xda']
    if len(raw) > 65535:
        pieces = [raw[i:i + 65535] for i in range(0, len(raw), 65535)]
    else:
        pieces = [raw]
    for i, piece in enumerate(pieces):
        final = 1 if i == len(pieces) - 1 else 0
        parts.append(struct.pack('<BHH', final, len(piece), 65535 - len(piece)) + piece)
    adler = struct.pack('>I', zlib.adler32(raw) & 0xFFFFFFFF)
    crc = struct.pack('>I', zlib.crc32(b''.join(parts) + adler) & 0xFFFFFFFF)
    return adler + crc


def sheet(name, frame_size, colour, frames, flags=0):
    """frames: (offsetX, width, offsetY, height) each, filled with palette index 1."""
    palette = bytes((0, 0, 0)) + bytes(colour)
    body = bytearray([flags, frame_size[0], frame_size[1], len(palette) // 3])
    body += palette + struct.pack('>I', zlib.crc32(b'PLTE' + palette) & 0xFFFFFFFF)
    body.append(len(frames))
    for off_x, w, off_y, h in frames:
        body += bytes([off_x, w, off_y, h])
        w, h = real_size(w, h)
        rows = rows_of(w, h, [1] * (w * h))
        body += pack(rows)
        mirrored = [r[::-1] for r in rows]
        variants = [rows]
        if flags & 32:
            variants.append(mirrored)
        if flags & 64:
            variants.append(rows[::-1])
            if flags & 32:
                variants.append(mirrored[::-1])
        for v in variants:
            body += idat_checks(pack(v))
    n = len(body)
    head = struct.pack('<H', n) if n <= 32767 else struct.pack('<HB', (n & 32767) | 32768, n >> 15)
    write(name, head + body)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?'-:/()"  # /k44.hex entry 18
BACKDROP = 30
LEVEL_PICTURES = 2

NUMBERS = [
    4,     # 0 slotWidth
    8,     # 1 topMargin
    7,     # 2 fontHeight (the font's frame height)
    6,     # 3 padding
    4,     # 4 itemGap
    16,    # 5 clipX
    3,     # 6 clipY
    10,    # 7 cursorOffset
    4,     # 8 border
    7,     # 9 textHeight
    4,     # 10 rowGap
    12,    # 11 pageMargin
    8,     # 12 spacing
    8,     # 13 bottomPad
    6,     # 14 gap
    0, 40, 80,   # 15-17 splash colour
    10,    # 18 startDelay, tenths of a second
    5,     # 19 completeDelay
    -6,    # 20 leftSoftKey
    -7,    # 21 rightSoftKey
    128, 128, 128,  # 22-24 colour scale
    0, 0, 96,    # 25-27 colour target
    4,     # 28 introGap
    BACKDROP,        # 29 backdropId
    LEVEL_PICTURES,  # 30 levelCount
]


def main():
    write('k45.hex', bytes([len(NUMBERS)]) + bytes(n & 0xFF for n in NUMBERS))
    # As many colours as the font's palette: load steps over that palette by this one's size.
    write('k42.hex', bytes([2, 0, 0, 0, 110, 110, 110]))
    sheet('k13.hex', (5, 7), (255, 255, 255), [(1, 4, 0, 7)] * len(GLYPHS))
    sheet('k14.hex', (120, 24), (200, 60, 60), [(0, 120, 0, 24)])
    sheet('k16.hex', (120, 24), (60, 120, 200), [(0, 120, 0, 24)])
    sheet('k15.hex', (9, 5), (240, 220, 40), [(0, 9, 0, 5), (0, 9, 0, 5), (0, 5, 0, 9)])
    sheet('k%02d.hex' % BACKDROP, FULL, (20, 30, 90), [(0, 224, 0, 208)])
    for n, colour in zip(range(1, LEVEL_PICTURES + 1), [(40, 140, 60), (150, 70, 40)]):
        sheet('k%02d.hex' % n, FULL, colour, [(0, 224, 0, 208)])
    sheet('k20.hex', (14, 14), (240, 220, 160), [(0, 14, 0, 14)] * 12)
    sheet('k21.hex', (14, 14), (10, 10, 10), [(0, 14, 0, 14)] * 6)
    sheet('k22.hex', (14, 14), (30, 30, 30), [(0, 14, 0, 14), (0, 5, 0, 5)])
    sheet('k23.hex', (132, 132), (120, 70, 30), [(0, 12, 0, 132), (0, 132, 0, 12)], flags=32 | 64)
    sheet('k24.hex', (3, 5), (255, 255, 255), [(0, 3, 0, 5)] * 12)
    sheet('k25.hex', (8, 8), (80, 80, 80), [(0, 1, 0, 8), (0, 8, 0, 1)])


if __name__ == '__main__':
    main()
