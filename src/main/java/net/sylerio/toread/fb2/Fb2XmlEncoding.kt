/*
 * Turns FB2 file bytes into a string before any XML parsing. decodeXml reads the declared encoding
 * from a printable-ASCII view of the first 256 bytes. A windows-1251 file goes through a per-byte
 * table, and everything else is decoded as UTF-8.
 */
package net.sylerio.toread.fb2

import kotlin.math.min

object Fb2XmlEncoding {
    /**
     * The match is case-insensitive and allows whitespace around '=' and either quote style; group
     * 1 is everything up to the first closing quote.
     */
    private val EncodingPattern =
        Regex("""encoding\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)

    /**
     * The lowercased name is compared, so "WINDOWS-1251" also selects the table. A missing
     * declaration or any other name goes to decodeToString, which replaces malformed sequences
     * instead of throwing.
     */
    fun decodeXml(bytes: ByteArray): String =
        when (declaredEncoding(bytes)?.lowercase()) {
            "windows-1251" -> decodeWindows1251(bytes)
            else -> bytes.decodeToString()
        }

    // Looks for the encoding attribute of the XML declaration in the first 256 bytes,
    // treating non-printable bytes as spaces.
    private fun declaredEncoding(bytes: ByteArray): String? {
        // Using min keeps short or empty inputs in range; an empty array gives an empty prefix and
        // a null result.
        val prefix = bytes
            .copyOfRange(0, min(bytes.size, 256))
            .map { byte ->
                val value = byte.toInt() and 0xff
                // Tab, LF and CR are kept so the \s* around '=' can span line breaks; every other
                // byte outside 32..126 becomes a space, one character per byte.
                if (value in 32..126 || value == 10 || value == 13 || value == 9) value.toChar() else ' '
            }
            .joinToString(separator = "")
        // Example: a prefix holding encoding='Windows-1251' gives "Windows-1251", which decodeXml
        // lowercases before comparing.
        return EncodingPattern.find(prefix)?.groupValues?.getOrNull(1)?.trim()
    }

    private fun decodeWindows1251(bytes: ByteArray): String {
        val text = StringBuilder(bytes.size)
        bytes.forEach { byte ->
            text.append(windows1251Char(byte.toInt() and 0xff))
        }
        return text.toString()
    }

    /**
     * The caller masks each byte to 0..255 first. Bytes below 128 pass through unchanged, and
     * 0x80..0xbf are listed one by one. 0xc0..0xff are computed as 64 consecutive code points from
     * the literal, so 0xc3 gives that literal's code point plus 3.
     */
    private fun windows1251Char(value: Int): Char =
        when (value) {
            in 0..127 -> value.toChar()
            0x80 -> '\u0402'
            0x81 -> '\u0403'
            0x82 -> '\u201a'
            0x83 -> '\u0453'
            0x84 -> '\u201e'
            0x85 -> '\u2026'
            0x86 -> '\u2020'
            0x87 -> '\u2021'
            0x88 -> '\u20ac'
            0x89 -> '\u2030'
            0x8a -> '\u0409'
            0x8b -> '\u2039'
            0x8c -> '\u040a'
            0x8d -> '\u040c'
            0x8e -> '\u040b'
            0x8f -> '\u040f'
            0x90 -> '\u0452'
            0x91 -> '\u2018'
            0x92 -> '\u2019'
            0x93 -> '\u201c'
            0x94 -> '\u201d'
            0x95 -> '\u2022'
            0x96 -> '\u2013'
            0x97 -> '\u2014'
            0x98 -> '\ufffd'
            0x99 -> '\u2122'
            0x9a -> '\u0459'
            0x9b -> '\u203a'
            0x9c -> '\u045a'
            0x9d -> '\u045c'
            0x9e -> '\u045b'
            0x9f -> '\u045f'
            0xa0 -> '\u00a0'
            0xa1 -> '\u040e'
            0xa2 -> '\u045e'
            0xa3 -> '\u0408'
            0xa4 -> '\u00a4'
            0xa5 -> '\u0490'
            0xa6 -> '\u00a6'
            0xa7 -> '\u00a7'
            0xa8 -> '\u0401'
            0xa9 -> '\u00a9'
            0xaa -> '\u0404'
            0xab -> '\u00ab'
            0xac -> '\u00ac'
            0xad -> '\u00ad'
            0xae -> '\u00ae'
            0xaf -> '\u0407'
            0xb0 -> '\u00b0'
            0xb1 -> '\u00b1'
            0xb2 -> '\u0406'
            0xb3 -> '\u0456'
            0xb4 -> '\u0491'
            0xb5 -> '\u00b5'
            0xb6 -> '\u00b6'
            0xb7 -> '\u00b7'
            0xb8 -> '\u0451'
            0xb9 -> '\u2116'
            0xba -> '\u0454'
            0xbb -> '\u00bb'
            0xbc -> '\u0458'
            0xbd -> '\u0405'
            0xbe -> '\u0455'
            0xbf -> '\u0457'
            in 0xc0..0xff -> ('А'.code + (value - 0xc0)).toChar()
            else -> '\ufffd'
        }
}
