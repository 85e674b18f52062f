/*
 * Imports FB2 books into the H2 library database and removes repeats at three levels. scanSubtree
 * walks a directory and counts what it finds, reporting progress as it goes. It hands each .fb2 or
 * .fb2.zip file to importLinkedFile, which skips files already recorded with the same name, size
 * and modification time and otherwise passes the bytes to importExternalFile. That method skips
 * repeats by name, size and raw hash, or attaches the file to a record that matches its raw hash.
 * Otherwise it parses the book, hashes its normalized text and reuses or creates body, cluster and
 * book rows before it writes the file row.
 */
package net.sylerio.toread.storage.jdbc

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import net.sylerio.toread.fb2.Fb2Block
import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.fb2.Fb2Format
import net.sylerio.toread.fb2.Fb2Section
import net.sylerio.toread.storage.BodyClusterRecord
import net.sylerio.toread.storage.BookBodyRecord
import net.sylerio.toread.storage.BookFileRecord
import net.sylerio.toread.storage.BookFileStorageKind
import net.sylerio.toread.storage.BookRecord

/**
 * log gets one line for each scan event, and the default discards them.
 */
class LibraryScanner(
    private val database: H2LibraryDatabase,
    private val log: (String) -> Unit = {},
) {
    // onProgress fires before and after each supported file, and on every 50th regular file
    // visited when that file is unsupported.
    fun scanSubtree(
        root: File,
        onProgress: (LibraryScanSummary) -> Unit = {},
    ): LibraryScanSummary {
        require(root.isDirectory) { "Scan root is not a directory: ${root.path}" }
        log("scan start root=${root.absolutePath}")
        // Counts every regular file, including unsupported ones, to throttle progress reports.
        var visited = 0
        var scanned = 0
        var imported = 0
        var skipped = 0
        var failed = 0

        root.walkTopDown().forEach { file ->
            if (!file.isFile) return@forEach
            visited++
            if (!file.isSupportedBookFile()) {
                // For example, the 50th and 100th regular files trigger a report only if they are
                // unsupported, so long runs of other files still show progress.
                if (visited % 50 == 0) onProgress(LibraryScanSummary(scanned, imported, skipped, failed, file.name))
                return@forEach
            }
            scanned++
            log("scan file path=${file.absolutePath} size=${file.length()}")
            onProgress(LibraryScanSummary(scanned, imported, skipped, failed, file.name))
            // runCatching keeps one unreadable or malformed file from ending the walk, and its
            // exception only raises the failed count.
            runCatching {
                importLinkedFile(file)
            }.onSuccess { result ->
                if (result) {
                    imported++
                    log("scan imported path=${file.absolutePath}")
                } else {
                    skipped++
                    log("scan skipped duplicate path=${file.absolutePath}")
                }
            }.onFailure {
                failed++
                log("scan failed path=${file.absolutePath} error=${it.message}")
            }
            onProgress(LibraryScanSummary(scanned, imported, skipped, failed, file.name))
        }
        // The returned summary is built without a current file name.
        val summary = LibraryScanSummary(scanned, imported, skipped, failed)
        log("scan finish root=${root.absolutePath} scanned=$scanned imported=$imported skipped=$skipped failed=$failed")
        return summary
    }

    // Returns false only when sizeBytes is given and a file with the same name, size and raw hash
    // exists. Returns true whenever a file row is written. Parse exceptions reach the caller.
    fun importExternalFile(
        bytes: ByteArray,
        displayName: String,
        storageUri: String,
        sizeBytes: Long?,
        lastModifiedMillis: Long?,
    ): Boolean {
        val rawSha256 = bytes.sha256Hex()
        // A null sizeBytes skips this check entirely.
        if (sizeBytes != null &&
            database.files.findByOriginalFilenameSizeAndRawSha256(displayName, sizeBytes, rawSha256).isNotEmpty()
        ) {
            return false
        }
        val now = System.currentTimeMillis()
        // A file whose raw bytes match an existing file joins that file's book, body and cluster
        // without parsing, and duplicateOfFileId points at the match.
        val existingDuplicateTarget = database.files.findPrimaryDuplicateTarget(null, null, rawSha256)
        if (existingDuplicateTarget != null) {
            database.files.upsert(
                BookFileRecord(
                    id = "file-${UUID.randomUUID()}",
                    bookId = existingDuplicateTarget.bookId,
                    bodyId = existingDuplicateTarget.bodyId,
                    bodyClusterId = existingDuplicateTarget.bodyClusterId,
                    duplicateOfFileId = existingDuplicateTarget.id,
                    rawSha256 = rawSha256,
                    format = displayName.bookFormat(),
                    mimeType = displayName.bookMimeType(),
                    sizeBytes = sizeBytes,
                    originalFilename = displayName,
                    storageKind = BookFileStorageKind.EXTERNAL_URI,
                    storageUri = storageUri,
                    lastModifiedMillis = lastModifiedMillis,
                    lastSeenAt = now,
                    importedAt = now,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
            return true
        }

        // In scanSubtree, an exception thrown here is counted as a failed file.
        val parsed = Fb2Format.parse(bytes, fileName = displayName)
        val cover = parsed.coverImage()
        val bodyText = parsed.canonicalText()
        // Files whose bytes differ but whose normalized text is the same get the same hash, and so
        // they share one body.
        val bodyHash = bodyText.encodeToByteArray().sha256Hex()
        // The lookup includes CanonicalizationVersion, so a hash made under other normalization
        // rules never matches.
        val existingBody = database.bodies.findByExactTextHash(bodyHash, CanonicalizationVersion)
        val body = existingBody ?: BookBodyRecord(
            id = "body-${UUID.randomUUID()}",
            exactTextHash = bodyHash,
            canonicalizationVersion = CanonicalizationVersion,
            wordCount = bodyText.wordCount(),
            language = parsed.language,
            createdAt = now,
        )
        // A cluster is looked up only for an existing body, so a new body always gets a new
        // cluster with itself as the representative.
        val existingCluster = body.takeIf { existingBody != null }
            ?.let { database.clusters.findByRepresentativeBodyId(it.id) }
        val cluster = existingCluster ?: BodyClusterRecord(
            id = "cluster-${UUID.randomUUID()}",
            representativeBodyId = body.id,
            createdAt = now,
        )
        // A duplicate target is searched for only when the body already exists. Otherwise the file
        // is primary and duplicateOfFileId stays null.
        val duplicateTarget = if (existingBody != null) {
            database.files.findPrimaryDuplicateTarget(cluster.id, body.id, rawSha256)
        } else {
            null
        }
        // A target with no book id also leads to a fresh book id.
        val bookId = duplicateTarget?.bookId ?: "book-${UUID.randomUUID()}"

        // All lookups finish before this block, and only writes happen inside it.
        database.transaction {
            // The title falls back to the display name without its last extension, so
            // "war.fb2.zip" becomes "war.fb2".
            if (duplicateTarget == null || duplicateTarget.bookId == null) {
                books.upsert(
                    BookRecord(
                        id = bookId,
                        title = parsed.title.takeIf { !it.isNullOrBlank() } ?: displayName.substringBeforeLast('.'),
                        authors = parsed.authors.mapNotNull { it.displayName.takeUnless { value -> value.isBlank() } },
                        language = parsed.language,
                        publishedDate = parsed.date,
                        description = parsed.annotation,
                        keywords = parsed.keywords,
                        coverImage = cover?.bytes,
                        coverImageMimeType = cover?.mimeType,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
            }
            // A new body gets its body and cluster rows. An existing body with no cluster gets a
            // new cluster that points to it.
            if (existingBody == null) {
                bodies.upsert(body)
                clusters.upsert(cluster)
            } else if (existingCluster == null) {
                clusters.upsert(cluster)
            }
            files.upsert(
                BookFileRecord(
                    id = "file-${UUID.randomUUID()}",
                    bookId = bookId,
                    bodyId = body.id,
                    bodyClusterId = cluster.id,
                    duplicateOfFileId = duplicateTarget?.id,
                    rawSha256 = rawSha256,
                    format = displayName.bookFormat(),
                    mimeType = displayName.bookMimeType(),
                    sizeBytes = sizeBytes,
                    originalFilename = displayName,
                    storageKind = BookFileStorageKind.EXTERNAL_URI,
                    storageUri = storageUri,
                    lastModifiedMillis = lastModifiedMillis,
                    lastSeenAt = now,
                    importedAt = now,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
        }
        return true
    }

    // Checking name, size and modification time first means a rescan of unchanged files never
    // reads their bytes. The absolute path becomes the storage URI.
    private fun importLinkedFile(file: File): Boolean {
        val sizeBytes = file.length()
        val fileLastModifiedMillis = file.lastModified()
        if (database.files.findByOriginalFilenameSizeAndModified(file.name, sizeBytes, fileLastModifiedMillis).isNotEmpty()) {
            return false
        }
        val rawBytes = file.readBytes()
        return importExternalFile(
            bytes = rawBytes,
            displayName = file.name,
            storageUri = file.absolutePath,
            sizeBytes = sizeBytes,
            lastModifiedMillis = fileLastModifiedMillis,
        )
    }

    companion object {
        /**
         * Uses the same filter as scanSubtree, so for an unchanged tree the result equals its
         * scanned count.
         */
        fun countSupportedBookFiles(root: File): Int {
            require(root.isDirectory) { "Scan root is not a directory: ${root.path}" }
            return root.walkTopDown()
                .count { file -> file.isFile && file.isSupportedBookFile() }
        }
    }
}

/**
 * Every newly created body records this version with its text hash.
 */
internal const val CanonicalizationVersion = 1

/**
 * Prefers the first declared cover and falls back to the first body image. Returns null when the
 * binary is missing or fails to decode.
 */
internal fun Fb2Book.coverImage(): ScannedCover? {
    val coverId = coverImages.firstOrNull() ?: bodyImages.firstOrNull() ?: return null
    val binary = binaryFor(coverId) ?: return null
    return runCatching {
        ScannedCover(bytes = binary.base64.decodeBase64Bytes(), mimeType = binary.contentType)
    }.getOrNull()
}

internal fun File.isSupportedBookFile(): Boolean =
    name.endsWith(".fb2", ignoreCase = true) ||
        name.endsWith(".fb2.zip", ignoreCase = true)

/**
 * Any name ending in .zip is labelled fb2.zip, whatever comes before it.
 */
internal fun String.bookFormat(): String =
    if (endsWith(".zip", ignoreCase = true)) "fb2.zip" else "fb2"

internal fun String.bookMimeType(): String =
    if (endsWith(".zip", ignoreCase = true)) "application/zip" else "application/x-fictionbook+xml"

/**
 * Each block is normalized on its own and then joined with newlines, so block boundaries survive
 * the whitespace collapsing.
 */
internal fun Fb2Book.canonicalText(): String {
    val parts = buildList {
        sections.forEach { addAll(it.textBlocks()) }
    }
    return parts.joinToString(separator = "\n") { it.normalizeForBodyHash() }.trim()
}

/**
 * The order is the title, the paragraph and subtitle text, the paragraphs list, and then nested
 * sections depth-first. Empty lines and images add nothing.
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

/**
 * Blank pieces from leading or trailing whitespace are not counted, so an empty string gives 0.
 */
internal fun String.wordCount(): Int =
    split(Regex("\\s+")).count { it.isNotBlank() }

internal fun ByteArray.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(this)
    return digest.toHex()
}

/**
 * Masking maps negative bytes to 0..255, and padding keeps two digits, so 10 becomes "0a" and -1
 * becomes "ff".
 */
private fun ByteArray.toHex(): String =
    joinToString(separator = "") { byte ->
        val value = byte.toInt() and 0xff
        value.toString(16).padStart(2, '0')
    }

/**
 * Each character adds 6 bits, and a byte is emitted once 8 or more bits are waiting. Three
 * characters before "=" give 18 bits and so two bytes. Bits shifted out of the Int are never
 * needed, because each byte reads only the lowest bits+8 bits.
 */
private fun String.decodeBase64Bytes(): ByteArray {
    // FB2 files commonly wrap Base64 payloads to fixed line widths.
    val clean = filterNot { it.isWhitespace() }
    val output = ArrayList<Byte>(clean.length * 3 / 4)
    var buffer = 0
    var bits = 0
    for (char in clean) {
        // Padding ends the data, and anything after the first "=" is ignored.
        if (char == '=') break
        buffer = (buffer shl 6) or char.base64Value()
        bits += 6
        if (bits >= 8) {
            bits -= 8
            output.add(((buffer shr bits) and 0xff).toByte())
        }
    }
    return output.toByteArray()
}

/**
 * An invalid character throws here, and coverImage turns that into a null cover.
 */
private fun Char.base64Value(): Int =
    when (this) {
        in 'A'..'Z' -> this - 'A'
        in 'a'..'z' -> this - 'a' + 26
        in '0'..'9' -> this - '0' + 52
        '+' -> 62
        '/' -> 63
        else -> error("Invalid base64 character")
    }
