package net.sylerio.toread.storage.jdbc

import java.io.File
import java.security.MessageDigest
import net.sylerio.toread.fb2.Fb2Block
import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.fb2.Fb2Section

/**
 * Bodies are looked up by hash and version together, so any change to normalization must bump
 * this.
 */
internal const val CanonicalizationVersion = 1

internal fun Fb2Book.coverImage(): ScannedCover? {
    // The declared cover comes first, with the first body image as the fallback.
    val coverId = coverImages.firstOrNull() ?: bodyImages.firstOrNull() ?: return null
    val binary = binaryFor(coverId) ?: return null
    // Malformed Base64 yields no cover instead of failing the import.
    return runCatching {
        ScannedCover(bytes = binary.base64.decodeBase64Bytes(), mimeType = binary.contentType)
    }.getOrNull()
}

internal fun File.isSupportedBookFile(): Boolean =
    name.endsWith(".fb2", ignoreCase = true) ||
        name.endsWith(".fb2.zip", ignoreCase = true)

internal fun String.bookFormat(): String =
    if (endsWith(".zip", ignoreCase = true)) "fb2.zip" else "fb2"

internal fun String.bookMimeType(): String =
    if (endsWith(".zip", ignoreCase = true)) "application/zip" else "application/x-fictionbook+xml"

internal fun Fb2Book.canonicalText(): String {
    val parts = buildList {
        sections.forEach { addAll(it.textBlocks()) }
    }
    return parts.joinToString(separator = "\n") { it.normalizeForBodyHash() }.trim()
}

/**
 * Order is title, blocks, paragraphs, then nested sections depth-first.
 */
private fun Fb2Section.textBlocks(): List<String> =
    buildList {
        title?.let(::add)
        blocks.forEach { block ->
            when (block) {
                is Fb2Block.Paragraph -> add(block.content.plainText)
                is Fb2Block.Subtitle -> add(block.content.plainText)
                Fb2Block.EmptyLine -> Unit
                is Fb2Block.Image -> Unit
            }
        }
        paragraphs.forEach(::add)
    } + sections.flatMap { it.textBlocks() }

private fun String.normalizeForBodyHash(): String =
    lowercase()
        .replace("\u00AD", "")
        .replace(Regex("\\s+"), " ")
        .trim()

internal fun String.wordCount(): Int =
    split(Regex("\\s+")).count { it.isNotBlank() }

internal fun ByteArray.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(this)
    return digest.toHex()
}

private fun ByteArray.toHex(): String =
    joinToString(separator = "") { byte ->
        val value = byte.toInt() and 0xff
        // Each byte becomes two lowercase hex digits, for example 10 becomes "0a".
        value.toString(16).padStart(2, '0')
    }

private fun String.decodeBase64Bytes(): ByteArray {
    // FB2 files commonly wrap Base64 payloads to fixed line widths.
    val clean = filterNot { it.isWhitespace() }
    val output = ArrayList<Byte>(clean.length * 3 / 4)
    var buffer = 0
    var bits = 0
    for (char in clean) {
        // Padding ends decoding, and any leftover bits under 8 are dropped.
        if (char == '=') break
        buffer = (buffer shl 6) or char.base64Value()
        bits += 6
        // Every 4 characters supply 24 bits, which become 3 bytes.
        if (bits >= 8) {
            bits -= 8
            output.add(((buffer shr bits) and 0xff).toByte())
        }
    }
    return output.toByteArray()
}

private fun Char.base64Value(): Int =
    when (this) {
        in 'A'..'Z' -> this - 'A'
        in 'a'..'z' -> this - 'a' + 26
        in '0'..'9' -> this - '0' + 52
        '+' -> 62
        '/' -> 63
        else -> error("Invalid base64 character")
    }
