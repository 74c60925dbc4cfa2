# Makes the stand-in server's map files once (python3 make_maps.py, run in this folder): MBTiles
# SQLite files, zoom 0-3, each tile a plain 256x256 PNG of one colour per map (TMS tile rows).
import sqlite3, struct, zlib, os

def png(rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    rows = b"".join(b"\x00" + bytes(rgb) * 256 for _ in range(256))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 256, 256, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

def make(path, name, rgb, maxzoom=3):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE metadata (name TEXT, value TEXT)")
    db.execute("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
    db.execute("CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)")
    for k, v in [("name", name), ("format", "png"), ("type", "baselayer"), ("minzoom", "0"),
                 ("maxzoom", str(maxzoom)), ("bounds", "-180,-85.0511,180,85.0511")]:
        db.execute("INSERT INTO metadata VALUES (?, ?)", (k, v))
    tile = png(rgb)
    for z in range(maxzoom + 1):
        for x in range(2 ** z):
            for y in range(2 ** z):
                db.execute("INSERT INTO tiles VALUES (?, ?, ?, ?)", (z, x, y, tile))
    db.commit()
    db.execute("VACUUM")
    db.close()

make("island_satellite.mbtiles", "Island (Satellite)", (46, 110, 64))
make("desert_topographic.mbtiles", "Desert (Topographic)", (214, 190, 140))
