/*
 * Inflates a raw deflate stream, which has no zlib header, and checks that it decodes to exactly
 * the expected byte count; any failure becomes an Fb2ParseException.
 */
package net.sylerio.toread.fb2

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

internal fun inflateRaw(input: ByteArray, expectedSize: Int): ByteArray {
    val inflater = Inflater(true)
    try {
        if (expectedSize < 0) {
            throw Fb2ParseException("Could not inflate ZIP entry: invalid expected size $expectedSize")
        }
        inflater.setInput(input)
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var actual = 0
        while (!inflater.finished() && actual <= expectedSize) {
            // Requests at most one byte past the remaining expected size, so an oversized stream
            // pushes actual past expectedSize and ends the loop. For example, with expectedSize 10
            // and actual 10, one byte is requested.
            val count = inflater.inflate(buffer, 0, minOf(buffer.size.toLong(), expectedSize.toLong() - actual + 1).toInt())
            if (count == 0 && !inflater.finished()) break
            output.write(buffer, 0, count)
            actual += count
        }
        // Rejects both truncated output and surplus output.
        if (!inflater.finished() || actual != expectedSize) {
            throw Fb2ParseException("Could not inflate ZIP entry: expected $expectedSize bytes, got $actual")
        }
        return output.toByteArray()
    } catch (error: DataFormatException) {
        throw Fb2ParseException("Could not inflate ZIP entry: ${error.message ?: "invalid deflate stream"}")
    } finally {
        inflater.end()
    }
}
