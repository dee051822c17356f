#!/usr/bin/env python3
"""Stand-in content: lays out the web root that the stand-in update and content server serves.

Usage: layout.py WEB_ROOT MINECRAFT_JAR ACCOUNT
Instances with instance.json (sizes and SHA-1 hashes computed here), blank placeholder images,
silent placeholder music, the builder and admin lists, resource pack folders and admin folders.
"""
import hashlib
import io
import json
import os
import random
import shutil
import struct
import sys
import zipfile
import zlib

web, game_jar, account = sys.argv[1], sys.argv[2], sys.argv[3]


def write(path, data):
    path = os.path.join(web, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def blank_png(size=64, grey=90):
    """A plain grey square: the placeholder for every missing picture."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes([grey, grey, grey]) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def silent_mp3(seconds=10):
    """MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono, with empty side info: silence."""
    frame = b"\xff\xfb\x90\xc0" + b"\0" * (417 - 4)
    return frame * int(seconds * 44100 / 1152)


def small_zip(name, text):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w") as z:
        z.writestr(name, text)
    return buffer.getvalue()


for image in ["evratro", "singleplayer", "multiplayer", "builder", "genkai", "hcu"]:
    write(f"images/{image}.png", blank_png())
for i in range(1, 13):
    write(f"music/music-{i}.mp3", silent_mp3())
write("lists/builders.txt", f"{account}\n".encode())
write("lists/admins.txt", f"{account}\n".encode())

with open(game_jar, "rb") as f:
    game = f.read()
for instance in ["Singleplayer", "Multiplayer", "Building"]:
    rng = random.Random(instance)
    shared = small_zip("shared.txt", "shared library")
    files = {
        "minecraft.jar": game,
        "lib/shared.jar": shared,
        "libs/shared.jar": shared,
        f"libs/{instance.lower()}-forge.jar": small_zip("forge.txt", instance),
        "natives/libgame.so": rng.randbytes(200_000),
        "assets/indexes/1.6.json": b"{}",
        "assets/objects/pack.bin": rng.randbytes(3_000_000),
    }
    listing = []
    for path, data in files.items():
        write(f"{instance}/{path}", data)
        listing.append({"path": path, "hash": hashlib.sha1(data).hexdigest(), "size": len(data)})
    write(f"{instance}/instance.json", json.dumps({"files": listing}, indent=2).encode())

for i in range(1, 14):
    pack = f"ResourcesPack/Pack_{i:02d}"
    write(f"{pack}/image.png", blank_png(grey=60 + 10 * i))
    write(f"{pack}/Pack_{i:02d}.zip", small_zip("pack.mcmeta", f'{{"pack": {{"description": "Pack {i}"}}}}'))
    write(f"{pack}/description.json", json.dumps({"description": f"Texture pack numero {i}"}).encode())
write("ResourcesPack/Sans_Zip/image.png", blank_png())
write("ResourcesPack/Sans_Zip/description.json", b'{"description": "Dossier sans ZIP"}')

os.makedirs(os.path.join(web, "Admin/News"), exist_ok=True)
os.makedirs(os.path.join(web, "Admin/Changelogs"), exist_ok=True)
