/*
 * Reads and writes ZIP archives held entirely in memory, using the little-endian record layout of
 * the ZIP format. Extraction scans backwards for the end-of-central-directory record and reads
 * every central directory record from it. It then picks an entry and follows that entry's local
 * header to the start of its data. Stored data is returned as it is, while deflated data is passed
 * to inflateRaw. Creation builds a one-entry, uncompressed archive with its CRC-32. A malformed
 * header or a read past the end of the array surfaces as Fb2ParseException.
 */
package net.sylerio.toread.fb2

internal object Fb2Zip {
    fun extractFb2Xml(zip: ByteArray): String {
        val entries = readCentralDirectory(zip)
        // A name ending in .fb2 wins; otherwise the first entry not ending in '/' (a directory) is
        // taken, so an archive holding only directories, or no entries, ends in the exception.
        val entry = entries.firstOrNull { it.name.endsWith(".fb2", ignoreCase = true) }
            ?: entries.firstOrNull { !it.name.endsWith("/") }
            ?: throw Fb2ParseException("ZIP archive does not contain an FB2 entry")
        return Fb2XmlEncoding.decodeXml(readEntry(zip, entry))
    }

    /**
     * Writes a local header, one central directory record and the end record back to back.
     * Example: name "a.fb2" and 100 bytes of content give 30+5+100=135, 46+5=51 and 22 bytes, 208
     * in all.
     */
    fun createStoredZip(entryName: String, content: ByteArray): ByteArray {
        val nameBytes = entryName.encodeToByteArray()
        val crc = crc32(content)
        val local = ByteWriter()
        local.writeIntLe(LocalFileHeader)
        // 20 is the version needed to extract, followed by zero flags, the method, and zero
        // modification time and date.
        local.writeShortLe(20)
        local.writeShortLe(0)
        local.writeShortLe(Stored)
        local.writeShortLe(0)
        local.writeShortLe(0)
        local.writeIntLe(crc)
        // Compressed and uncompressed sizes are equal because the data is stored without
        // compression.
        local.writeIntLe(content.size)
        local.writeIntLe(content.size)
        local.writeShortLe(nameBytes.size)
        local.writeShortLe(0)
        local.bytes(nameBytes)
        local.bytes(content)

        val central = ByteWriter()
        // The local header is the first thing written, so its offset is always 0.
        val localOffset = 0
        central.writeIntLe(CentralDirectoryHeader)
        central.writeShortLe(20)
        central.writeShortLe(20)
        central.writeShortLe(0)
        central.writeShortLe(Stored)
        central.writeShortLe(0)
        central.writeShortLe(0)
        central.writeIntLe(crc)
        central.writeIntLe(content.size)
        central.writeIntLe(content.size)
        central.writeShortLe(nameBytes.size)
        central.writeShortLe(0)
        central.writeShortLe(0)
        central.writeShortLe(0)
        central.writeShortLe(0)
        central.writeIntLe(0)
        central.writeIntLe(localOffset)
        central.bytes(nameBytes)

        val end = ByteWriter()
        end.writeIntLe(EndOfCentralDirectory)
        // Both disk numbers are zero, and the entry count on this disk and in total is one.
        end.writeShortLe(0)
        end.writeShortLe(0)
        end.writeShortLe(1)
        end.writeShortLe(1)
        end.writeIntLe(central.size)
        // The central directory starts right after the local section, so its offset is the local
        // section's length.
        end.writeIntLe(local.size)
        end.writeShortLe(0)

        return local.toByteArray() + central.toByteArray() + end.toByteArray()
    }

    private fun readEntry(zip: ByteArray, entry: ZipEntry): ByteArray {
        // The data offset uses the name and extra lengths at bytes 26 and 28 of the local header's
        // fixed 30-byte part, because these can differ from the central directory's values.
        if (zip.readIntLe(entry.localHeaderOffset) != LocalFileHeader) {
            throw Fb2ParseException("Invalid ZIP local header for ${entry.name}")
        }
        val nameLength = zip.readShortLe(entry.localHeaderOffset + 26)
        val extraLength = zip.readShortLe(entry.localHeaderOffset + 28)
        val dataOffset = entry.localHeaderOffset + 30 + nameLength + extraLength
        // Checks that the whole entry fits inside the array before copying it out.
        if (dataOffset + entry.compressedSize > zip.size) {
            throw Fb2ParseException("ZIP entry ${entry.name} is truncated")
        }
        val compressed = zip.copyOfRange(dataOffset, dataOffset + entry.compressedSize)
        return when (entry.method) {
            Stored -> compressed
            Deflated -> inflateRaw(compressed, entry.uncompressedSize)
            else -> throw Fb2ParseException("Unsupported ZIP compression method ${entry.method} for ${entry.name}")
        }
    }

    private fun readCentralDirectory(zip: ByteArray): List<ZipEntry> {
        val eocd = findEndOfCentralDirectory(zip)
        // The end record holds the entry count at +10, the directory size at +12 and the directory
        // offset at +16.
        val entryCount = zip.readShortLe(eocd + 10)
        val centralSize = zip.readIntLe(eocd + 12)
        val centralOffset = zip.readIntLe(eocd + 16)
        if (centralOffset < 0 || centralSize < 0 || centralOffset + centralSize > zip.size) {
            throw Fb2ParseException("Invalid ZIP central directory")
        }

        val entries = mutableListOf<ZipEntry>()
        var offset = centralOffset
        repeat(entryCount) {
            if (zip.readIntLe(offset) != CentralDirectoryHeader) {
                throw Fb2ParseException("Invalid ZIP central directory header")
            }
            val method = zip.readShortLe(offset + 10)
            val compressedSize = zip.readIntLe(offset + 20)
            val uncompressedSize = zip.readIntLe(offset + 24)
            val nameLength = zip.readShortLe(offset + 28)
            val extraLength = zip.readShortLe(offset + 30)
            val commentLength = zip.readShortLe(offset + 32)
            val localHeaderOffset = zip.readIntLe(offset + 42)
            val name = zip.copyOfRange(offset + 46, offset + 46 + nameLength).decodeToString()
            entries += ZipEntry(name, method, compressedSize, uncompressedSize, localHeaderOffset)
            // Each record is 46 fixed bytes followed by its name, extra field and comment, so the
            // next record starts after all three.
            offset += 46 + nameLength + extraLength + commentLength
        }
        return entries
    }

    private fun findEndOfCentralDirectory(zip: ByteArray): Int {
        // The end record is 22 bytes and can be followed by at most 65535 bytes of comment, so the
        // search goes back at most 65557 bytes. The backward scan finds the last signature first.
        // For a 100-byte array, offsets 78 down to 0 are tried. An array shorter than 22 bytes
        // gives an empty range and ends in the exception.
        val min = maxOf(0, zip.size - 65557)
        for (offset in zip.size - 22 downTo min) {
            if (zip.readIntLe(offset) == EndOfCentralDirectory) {
                return offset
            }
        }
        throw Fb2ParseException("ZIP end of central directory was not found")
    }

    private data class ZipEntry(
        val name: String,
        val method: Int,
        val compressedSize: Int,
        val uncompressedSize: Int,
        val localHeaderOffset: Int,
    )

    /**
     * A growable byte buffer. Its current size is used by createStoredZip as both the central
     * directory's offset and its length.
     */
    private class ByteWriter {
        private val bytes = mutableListOf<Byte>()

        val size: Int get() = bytes.size

        /**
         * Writes the low byte, then the next byte; bits above 16 are dropped.
         */
        fun writeShortLe(value: Int) {
            bytes += (value and 0xff).toByte()
            bytes += ((value ushr 8) and 0xff).toByte()
        }

        /**
         * The low half is written first, as little-endian order needs. ushr keeps sign bits out,
         * so values such as a CRC above 0x7fffffff are written whole.
         */
        fun writeIntLe(value: Int) {
            writeShortLe(value and 0xffff)
            writeShortLe((value ushr 16) and 0xffff)
        }

        fun bytes(value: ByteArray) {
            value.forEach { bytes += it }
        }

        fun toByteArray(): ByteArray = ByteArray(bytes.size) { bytes[it] }
    }

    private const val Stored = 0
    private const val Deflated = 8
    private const val LocalFileHeader = 0x04034b50
    private const val CentralDirectoryHeader = 0x02014b50
    private const val EndOfCentralDirectory = 0x06054b50
}

/**
 * Masking with 0xff stops negative Byte values from sign-extending, so the result lies in
 * 0..65535. Example: bytes 0x50, 0x4b give 0x4b50.
 */
internal fun ByteArray.readShortLe(offset: Int): Int {
    if (offset + 2 > size) throw Fb2ParseException("Unexpected end of ZIP data")
    return (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)
}

internal fun ByteArray.readIntLe(offset: Int): Int {
    if (offset + 4 > size) throw Fb2ParseException("Unexpected end of ZIP data")
    // Shifting the high half by 16 can set the sign bit, so values at or above 2^31 come back
    // negative.
    return readShortLe(offset) or (readShortLe(offset + 2) shl 16)
}

/**
 * Computes CRC-32 bit by bit without a table. The register starts as all ones, each byte is XORed
 * into its low bits and shifted eight times, and the final value is inverted.
 */
internal fun crc32(input: ByteArray): Int {
    var crc = 0xffffffff.toInt()
    input.forEach { byte ->
        crc = crc xor (byte.toInt() and 0xff)
        repeat(8) {
            crc = if ((crc and 1) != 0) {
                (crc ushr 1) xor 0xedb88320.toInt()
            } else {
                crc ushr 1
            }
        }
    }
    return crc.inv()
}
