#!/usr/bin/env python3
"""Writes every file the game loads into src/main/resources.

Art is a blank placeholder: each frame is a plain one-colour rectangle, each sheet in its own
colour, with the frame counts and sizes the game's layout needs on a 176 x 220 screen. The data
files (texts, sine table, palettes, title theme) hold real data. Run: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Texts by index; the roles come from where the game reads them. 57, 58, 69 and 70 are lists
# that PaletteLoader.splitString cuts at each ','. Text 0 is filled in below.
TEXTS = {
    1: "Play", 2: "Instructions", 3: "About", 4: "High scores", 5: "Music",
    6: "Bowl ten frames and knock down as many pins as you can. Move your bowler with left and "
       "right to aim, then press fire. While the power bar fills, press the arrow keys shown on "
       "the screen in their order. Every key you hit adds to your energy bar. Press fire to stop "
       "the aim swing and once more to stop the spin swing, and the ball rolls. A strike scores "
       "ten plus your next two balls, a spare ten plus your next ball. When the energy bar is "
       "full, press fire for a funky shot that clears the lane. Press the right soft key to "
       "pause, look at the scores, turn the sound off or quit.",
    7: "A bowling game for phones.|Placeholder art.|Press OK to go back.",
    9: "Loading", 19: "Strikes", 20: "Spares", 21: "Funky shots", 22: "Rating", 23: "Score",
    25: "Score", 26: "Play with music?", 27: "Player", 28: "Bronze cup", 29: "Silver cup",
    30: "Gold cup", 35: "Single game", 36: "Challenge", 37: "One match", 38: "Multi-player",
    39: "Yes", 40: "No", 41: "OK", 42: "Back", 43: "Exit", 51: "Scores", 52: "Players",
    53: "Select a bowler", 54: "Computer", 55: "New high score", 56: "Match ",
    57: "ROLLO,PINKY,LANE,SPARE,ALLEY,GUTTER,BALLY,STRIKE,HOOK,TENPIN",
    58: "240,210,190,170,150,130,110,90,70,50",
    59: "Music on", 60: "Music off", 62: "Back", 63: "Press fire", 64: "versus",
    65: "Player ", 66: "unlocked", 67: "No cup", 68: "Computer",
    69: "ABC2,DEF3,GHI4,JKL5,MNO6,PQRS7,TUV8,WXYZ9",
    70: "ACE,FLY,JACK,PARKER,WALKER,DOBBS",
    71: "You lost", 72: "You won", 73: "Player ", 75: "STRIKE", 76: "SPARE", 77: " pins",
    78: "Press ", 79: "Get ready", 82: "Quit",
}
TEXT_COUNT = 83
# Characters the code itself writes with the font besides the texts.
CODE_CHARS = "0123456789-_.:x Score sound on off PRO SEMI-PRO AMATEUR NOVICE Press"


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def frame_bytes(w, h):
    """Filter-0 rows of palette index 1, their Adler-32 and the CRC of the IDAT that wraps them."""
    raw = (b"\0" + b"\1" * w) * h
    adler = struct.pack(">I", zlib.adler32(raw))
    idat = b"\x78\xda\x01" + struct.pack("<HH", len(raw), 0xFFFF - len(raw)) + raw + adler
    return raw + adler + struct.pack(">I", zlib.crc32(b"IDAT" + idat))


def sheet(width, height, colour, frames):
    """The form SpriteSheet's constructor reads: flags 0, a 2-colour PLTE, one byte per size."""
    out = b"JIP\0" + bytes([2]) + chunk(b"PLTE", bytes([0, 0, 0]) + bytes(colour))
    out += bytes([width, height, len(frames)])
    for x, y, w, h in frames:
        out += bytes([x, y, w, h, 0, 0]) + frame_bytes(w, h)
    return out


def png(w, h, colour):
    rows = (b"\0" + bytes(colour) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def whole(w, h):
    return lambda f: (0, 0, w, h)


def ball(f):
    size = [24, 18, 14, 10, 8][f]
    return ((24 - size) // 2, 24 - size, size, size)


def pin(f):
    if f == 27:
        return (10, 0, 4, 10)  # far view
    if 9 <= f <= 25:
        return (0, 22, 24, 8)  # tipped, falling and bouncing pins lie down
    return (8, 6, 8, 24)


def glyph_count():
    return len(texts()[0])


# name: (frames, sheet width, sheet height, colour, frame rectangle by index)
SHEETS = {
    "font": (None, 8, 12, (250, 240, 120), lambda f: (1, 1, 6, 10)),
    "font_outline": (None, 10, 12, (70, 30, 130), whole(10, 12)),
    "softkey": (1, 60, 16, (90, 60, 160), whole(60, 16)),
    "menu_background": (1, 8, 8, (250, 200, 250), whole(8, 8)),
    "menu_logo": (3, 140, 50, (250, 140, 30), lambda f: (f * 10, f * 8, 140 - f * 20, 50 - f * 16)),
    "menu_disco": (1, 40, 40, (200, 200, 220), whole(40, 40)),
    "menu_cup": (1, 48, 60, (230, 190, 40), whole(48, 60)),
    "menu_arrowleft": (1, 10, 16, (250, 250, 250), whole(10, 16)),
    "lock": (3, 16, 20, (120, 120, 120), whole(16, 20)),
    "menu_arrow": (2, 16, 8, (240, 240, 90), whole(16, 8)),
    "selection_cut_off": (2, 25, 6, (40, 40, 40), whole(25, 6)),
    "characters": (6, 40, 110, (60, 150, 220), lambda f: (4, 10, 32, 100)),
    "avatars": (6, 20, 20, (230, 120, 120), whole(20, 20)),
    "names": (7, 40, 10, (250, 250, 250), whole(40, 10)),
    # Three bars: a thin base line at frames 0, 4 and 8, and three blocks after each.
    "attributes": (12, 96, 24, (255, 90, 60),
                   lambda f: (0, f // 4 * 8 + 6, 96, 1) if f % 4 == 0 else (f % 4 * 30 - 28, f // 4 * 8, 28, 6)),
    "scoresheet": (2, 28, 28, (240, 240, 230), whole(28, 28)),
    "score_font": (11, 5, 7, (20, 20, 90), whole(5, 7)),
    "spare_strike": (2, 28, 14, (200, 30, 30), lambda f: (15, 1, 12, 12)),
    "floor_far": (1, 88, 208, (150, 100, 50), whole(88, 208)),
    "floor_close": (1, 88, 160, (170, 120, 60), whole(88, 160)),
    "wall": (1, 30, 120, (80, 40, 100), whole(30, 120)),
    "gutter": (1, 24, 100, (60, 60, 70), whole(24, 100)),
    "shutter": (1, 67, 60, (30, 30, 30), whole(67, 60)),
    "shutter_far": (1, 24, 14, (30, 30, 30), whole(24, 14)),
    "crowd": (9, 88, 30, (100, 70, 120), whole(88, 30)),
    "disco_tiles": (5, 88, 60, (250, 80, 200), lambda f: (8 + f * 16, 40, 10, 6)),
    "fx_bling": (4, 5, 5, (255, 255, 255), whole(5, 5)),
    "spr_pins": (28, 24, 30, (245, 245, 245), pin),
    "spr_ball": (5, 24, 24, (30, 60, 200), ball),
    "spr_fs_ball": (5, 24, 24, (240, 40, 200), ball),
    "spr_refl": (4, 24, 32, (90, 110, 210), lambda f: (ball(f)[0], 24, ball(f)[2], ball(f)[2] // 3)),
    "spr_holes": (25, 24, 24, (10, 10, 40), lambda f: (10 + f % 5, 10, 3, 3)),
    "step_txt": (3, 80, 12, (255, 255, 0), whole(80, 12)),
    "star_1": (5, 8, 8, (255, 220, 0), whole(8, 8)),
    "aiming_ani": (20, 126, 14, (0, 200, 0), lambda f: (f * 6, 0, 6, 14)),
    "spinning_ani": (20, 126, 14, (0, 160, 220), lambda f: (f * 6, 0, 6, 14)),
    "arrows": (4, 10, 10, (0, 255, 0), whole(10, 10)),
    "style_num": (1, 8, 8, (255, 255, 255), whole(8, 8)),
}
# Bowler bodies: head, torso and legs drawn at one spot, 100 pixels tall in all.
BODY = {"_h": (35, 0, 20, 20), "_t": (26, 10, 44, 55), "_l": (35, 55, 30, 45), "_tail": (10, 40, 12, 20)}
for bowler, frames, colour in (("ace", 19, (210, 60, 60)), ("fly", 19, (60, 200, 90)),
                               ("jack", 19, (220, 170, 60)), ("parker", 19, (160, 90, 200)),
                               ("walker", 19, (90, 160, 220)), ("dobbs", 18, (230, 110, 30))):
    parts = ("_h", "_t", "_l") if bowler in ("ace", "fly", "dobbs") else ("_h",)
    parts += ("_tail",) if bowler == "fly" else ()
    for part in parts:
        SHEETS["chr_" + bowler + part] = (frames, 80, 100, colour, (lambda r: lambda f: r)(BODY[part]))

IMAGES = {
    "overloaded": (120, 60, (230, 60, 60)), "funkycops": (120, 60, (60, 90, 230)),
    "menu_star": (8, 8, (255, 220, 0)), "fs_powerbar": (8, 80, (60, 60, 60)),
    "fs_barfill": (4, 5, (0, 220, 0)), "fs_barfillfunky": (4, 5, (255, 0, 200)),
    "aiming_bar": (130, 16, (40, 80, 40)), "spinning_bar": (130, 16, (40, 60, 90)),
    "fs_bar": (120, 14, (200, 200, 200)), "press": (40, 10, (255, 255, 255)),
    "style_arrow": (8, 8, (255, 255, 255)), "discoball": (30, 30, (210, 210, 230)),
}
PALETTES = {
    "bronze_cup": [(0, 0, 0), (205, 127, 50)], "silver_cup": [(0, 0, 0), (192, 192, 192)],
    "chr_jack_t": [(0, 0, 0), (230, 200, 40)], "chr_jack_l": [(0, 0, 0), (40, 40, 160)],
    "chr_walk_park_t": [(0, 0, 0), (150, 60, 200)], "chr_walk_park_l": [(0, 0, 0), (30, 120, 60)],
}


def texts():
    all_texts = [TEXTS.get(i, "") for i in range(TEXT_COUNT)]
    used = set("".join(all_texts) + CODE_CHARS) - set(" |")
    all_texts[0] = "".join(sorted(used))
    return all_texts


def text_bin():
    out = struct.pack("<H", TEXT_COUNT)
    for text in texts():
        data = text.encode("ascii")
        out += struct.pack(">H", len(data)) + data
    return out


def midi():
    """One track, a minute of quarter notes at 96 ticks per beat and the default 120 beats per
    minute. MicroEmulator closes a MIDI player at its end, so the game's loop restart fails there."""
    events = b""
    for note in (60, 64, 67, 72, 71, 67, 64, 62) * 15:
        events += b"\x00\x90" + bytes([note, 80]) + b"\x60\x80" + bytes([note, 0])
    events += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(events)) + events)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"text.bin": text_bin(), "title_theme.mid": midi(),
             "sinus.bin": bytes(round(100 * math.sin(2 * math.pi * i / 1024)) & 0xFF for i in range(256))}
    for name, (count, w, h, colour, rect) in SHEETS.items():
        files[name + ".bin"] = sheet(w, h, colour, [rect(f) for f in range(count or glyph_count())])
    for name, (w, h, colour) in IMAGES.items():
        files[name + ".png"] = png(w, h, colour)
    for name, colours in PALETTES.items():
        files[name + ".pal"] = bytes([len(colours)]) + b"".join(bytes(c) for c in colours)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d files to %s" % (len(files), os.path.normpath(OUT)))


if __name__ == "__main__":
    main()
