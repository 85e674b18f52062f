package net.sylerio.toread.fb2

internal fun ByteArray.readShortLe(offset: Int): Int {
    if (offset + 2 > size) throw Fb2ParseException("Unexpected end of ZIP data")
    return (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)
}

internal fun ByteArray.readIntLe(offset: Int): Int {
    if (offset + 4 > size) throw Fb2ParseException("Unexpected end of ZIP data")
    return readShortLe(offset) or (readShortLe(offset + 2) shl 16)
}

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
