"""Pack file writer shared by the data generators.

Pack format (big-endian): u16 entry count, then one u32 length per entry,
then the entries' bytes in order. The game reads packs with
ResourceLoader.openResource / readResource.
"""

import struct


def pack_bytes(entries):
    """Return the bytes of a pack holding the given entries (bytes or None)."""
    entries = [bytes(e) if e is not None else b"" for e in entries]
    out = bytearray(struct.pack(">H", len(entries)))
    for e in entries:
        out += struct.pack(">I", len(e))
    for e in entries:
        out += e
    return bytes(out)


def write_pack(path, entries):
    """Write a pack file at path; entries is a list of bytes objects."""
    data = pack_bytes(entries)
    with open(path, "wb") as f:
        f.write(data)
    return len(data)


def read_pack(path):
    """Read a pack file back into a list of bytes objects (for checks)."""
    with open(path, "rb") as f:
        data = f.read()
    (count,) = struct.unpack_from(">H", data, 0)
    lengths = struct.unpack_from(">%dI" % count, data, 2)
    pos = 2 + 4 * count
    entries = []
    for n in lengths:
        entries.append(data[pos:pos + n])
        pos += n
    return entries
