/*
 * Opens an H2 database over JDBC, brings its schema up to date and exposes it as a LibraryDatabase
 * whose seven repositories all work through one shared Connection. openFile and openMemory only
 * build a URL and pass it to openUrl, which serializes opens per URL string and asks the
 * constructor to migrate only when that URL has not yet been migrated in this process. The
 * constructor sets a lock timeout first and then runs migrate. Because every repository uses the
 * same connection, transaction switches that connection out of auto-commit so that repository
 * calls made inside its block commit or roll back together. The file-level helpers map result rows
 * to records, bind nullable parameters, store string lists as newline-joined text and rank search
 * candidates by where prefix matches fall.
 */
package net.sylerio.toread.storage.jdbc

import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.util.concurrent.ConcurrentHashMap

import net.sylerio.toread.storage.BodyClusterRecord
import net.sylerio.toread.storage.BodyClusterRepository
import net.sylerio.toread.storage.BookBodyRecord
import net.sylerio.toread.storage.BookBodyRepository
import net.sylerio.toread.storage.BookFileRecord
import net.sylerio.toread.storage.BookFileRepository
import net.sylerio.toread.storage.BookFileStorageKind
import net.sylerio.toread.storage.BookReadingStatus
import net.sylerio.toread.storage.BookRecord
import net.sylerio.toread.storage.BookRepository
import net.sylerio.toread.storage.BookmarkRecord
import net.sylerio.toread.storage.BookmarkRepository
import net.sylerio.toread.storage.ContentAnchor
import net.sylerio.toread.storage.LibraryDatabase
import net.sylerio.toread.storage.LibraryFileRecord
import net.sylerio.toread.storage.NoteRecord
import net.sylerio.toread.storage.NoteRepository
import net.sylerio.toread.storage.ReadingStateRecord
import net.sylerio.toread.storage.ReadingStateRepository

/**
 * The constructor is private, so instances come only from the companion's open functions; the
 * instance owns the connection, and close() closes it for every repository at once.
 */
class H2LibraryDatabase private constructor(
    private val connection: Connection,
    migrate: Boolean,
) : LibraryDatabase {
    /**
     * All repositories share this one connection, so each sees the others' uncommitted writes and
     * joins any transaction opened through transaction().
     */
    override val books: BookRepository = JdbcBookRepository(connection)
    override val bodies: BookBodyRepository = JdbcBookBodyRepository(connection)
    override val clusters: BodyClusterRepository = JdbcBodyClusterRepository(connection)
    override val files: BookFileRepository = JdbcBookFileRepository(connection)
    override val readingStates: ReadingStateRepository = JdbcReadingStateRepository(connection)
    override val bookmarks: BookmarkRepository = JdbcBookmarkRepository(connection)
    override val notes: NoteRepository = JdbcNoteRepository(connection)

    init {
        // H2 takes LOCK_TIMEOUT in milliseconds, so a statement waits up to 10 seconds for a lock
        // held by another connection before failing; it is set before migrate so the migration
        // statements wait too.
        connection.createStatement().use { statement ->
            statement.execute("SET LOCK_TIMEOUT 10000")
        }
        // The flag comes from openUrl and is false once this URL has been migrated earlier in the
        // same process.
        if (migrate) {
            net.sylerio.toread.storage.jdbc.migrate(connection)
        }
    }

    /**
     * Turns auto-commit off for the block, commits when the block returns, and on any Throwable
     * rolls back and rethrows it; finally puts back whatever auto-commit mode was set before. A
     * nested call commits on the same connection, so everything done up to the inner call's return
     * is committed at that point, and a later failure in the outer block only rolls back what came
     * after it.
     */
    override fun <T> transaction(block: LibraryDatabase.() -> T): T {
        val previousAutoCommit = connection.autoCommit
        connection.autoCommit = false
        return try {
            val result = block(this)
            connection.commit()
            result
        } catch (t: Throwable) {
            // Rollback comes before the rethrow so no partial writes stay pending on the shared
            // connection for the next caller.
            connection.rollback()
            throw t
        } finally {
            // Runs on both paths, so a connection that was in auto-commit mode before returns to
            // it even when the block throws.
            connection.autoCommit = previousAutoCommit
        }
    }

    override fun close() {
        connection.close()
    }

    /**
     * H2 closes the database on SHUTDOWN COMPACT and compacts its file, so this connection and the
     * repositories built on it cannot be used afterward.
     */
    fun shutdownCompact() {
        connection.createStatement().use { statement ->
            statement.execute("SHUTDOWN COMPACT")
        }
    }

    /**
     * Returns null both when no row has this key and when the stored value is NULL.
     */
    fun getAppFlag(key: String): String? =
        connection.selectOne(
            "SELECT flag_value FROM app_flags WHERE flag_key = ?",
            key,
        ) { it.getString("flag_value") }

    /**
     * Null deletes the row instead of storing NULL, so reading back that key yields null either
     * way. Otherwise MERGE keyed on flag_key inserts a new row or replaces the value of the
     * existing one, and stamps updated_at with the current wall-clock milliseconds.
     */
    fun setAppFlag(key: String, value: String?) {
        if (value == null) {
            connection.prepareStatement("DELETE FROM app_flags WHERE flag_key = ?").use { statement ->
                statement.setString(1, key)
                statement.executeUpdate()
            }
            return
        }
        connection.prepareStatement(
            """
            MERGE INTO app_flags(flag_key, flag_value, updated_at)
            KEY(flag_key) VALUES(?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, key)
            statement.setString(2, value)
            statement.setLong(3, System.currentTimeMillis())
            statement.executeUpdate()
        }
    }

    companion object {
        /**
         * One monitor object per URL string; computeIfAbsent hands every concurrent opener of the
         * same URL the same object. Entries are never removed, and URLs are compared as plain
         * strings, so two different spellings of a URL for one database get separate locks.
         */
        private val openLocks = ConcurrentHashMap<String, Any>()
        /**
         * URLs whose migration finished in this process. A URL is added only after the constructor
         * returns, so a failed migration is tried again on the next open.
         */
        private val migratedUrls = ConcurrentHashMap.newKeySet<String>()

        fun openFile(path: String, user: String = "sa", password: String = ""): H2LibraryDatabase {
            // DB_CLOSE_DELAY=0 tells H2 to close the database as soon as its last connection
            // closes.
            val url = "jdbc:h2:file:${path};DB_CLOSE_DELAY=0"
            return openUrl(url, user, password)
        }

        fun openMemory(
            name: String = "toread",
            user: String = "sa",
            password: String = "",
        ): H2LibraryDatabase {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the life of the JVM even
            // after every connection closes. Reopening the same name therefore sees the same data,
            // and because migratedUrls still holds the URL, that reopen skips migration.
            val url = "jdbc:h2:mem:${name};DB_CLOSE_DELAY=-1"
            return openUrl(url, user, password)
        }

        fun openUrl(url: String, user: String = "sa", password: String = ""): H2LibraryDatabase {
            // Loading the H2 driver class registers it with DriverManager before getConnection
            // looks it up.
            Class.forName("org.h2.Driver")
            // The migratedUrls check, the connect, the constructor's migration and the recording
            // of the URL all run under the per-URL monitor, so two threads opening one URL cannot
            // migrate at the same time. Opens of different URLs do not block each other.
            return synchronized(openLocks.computeIfAbsent(url) { Any() }) {
                val shouldMigrate = url !in migratedUrls
                DriverManager.getConnection(url, user, password).let { connection ->
                    // A constructor that throws closes the connection it was given.
                    try {
                        H2LibraryDatabase(connection, shouldMigrate)
                    } catch (e: Throwable) {
                        connection.close()
                        throw e
                    }.also {
                        // Recorded only after construction succeeded; when the constructor throws,
                        // the catch above rethrows and this line is never reached.
                        if (shouldMigrate) migratedUrls += url
                    }
                }
            }
        }
    }
}

/**
 * Written into the single library_schema row at the end of migrate; migrate itself never reads it
 * back.
 */
private const val SchemaVersion: Int = 1
/**
 * A word is a run of Unicode letters or digits, and every other character splits words; for
 * example "don't-stop" yields the words "don", "t" and "stop".
 */
private val SearchWordRegex = Regex("""[\p{L}\p{N}]+""")

/**
 * Every step is written to be repeatable (CREATE ... IF NOT EXISTS, ADD COLUMN IF NOT EXISTS, an
 * index check before each CREATE INDEX), so running it on an existing database adds only what is
 * missing. Tables are created in foreign-key order: books and book_bodies, then body_clusters,
 * then book_files, reading_states, bookmarks and notes. The reading-status UPDATE also runs on
 * every migration, so a file still at NEW with no last_read_at whose cluster has a reading state
 * becomes READING the first time its URL is opened in a process.
 */
internal fun migrate(connection: Connection) {
    connection.createStatement().use { statement ->
        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS library_schema (
                id INT PRIMARY KEY,
                version INT NOT NULL
            )
            """.trimIndent(),
        )

        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS app_flags (
                flag_key VARCHAR PRIMARY KEY,
                flag_value CLOB,
                updated_at BIGINT NOT NULL
            )
            """.trimIndent(),
        )

        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS books (
                id VARCHAR PRIMARY KEY,
                title VARCHAR,
                subtitle VARCHAR,
                authors CLOB,
                language VARCHAR,
                published_date VARCHAR,
                description CLOB,
                keywords CLOB,
                cover_image BLOB,
                cover_image_mime_type VARCHAR,
                created_at BIGINT NOT NULL,
                updated_at BIGINT NOT NULL
            )
            """.trimIndent(),
        )
        // When a books table already exists, CREATE TABLE IF NOT EXISTS leaves it as it is, so
        // each of these columns is added here if it is absent; on a table just created these
        // statements change nothing.
        statement.execute("ALTER TABLE books ADD COLUMN IF NOT EXISTS authors CLOB")
        statement.execute("ALTER TABLE books ADD COLUMN IF NOT EXISTS published_date VARCHAR")
        statement.execute("ALTER TABLE books ADD COLUMN IF NOT EXISTS keywords CLOB")
        statement.execute("ALTER TABLE books ADD COLUMN IF NOT EXISTS cover_image BLOB")
        statement.execute("ALTER TABLE books ADD COLUMN IF NOT EXISTS cover_image_mime_type VARCHAR")

        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS book_bodies (
                id VARCHAR PRIMARY KEY,
                exact_text_hash VARCHAR NOT NULL,
                canonicalization_version INT NOT NULL,
                near_signature VARCHAR,
                word_count INT,
                language VARCHAR,
                created_at BIGINT NOT NULL
            )
            """.trimIndent(),
        )
        // The unique index allows at most one body per exact hash and canonicalization version. A
        // MERGE keyed on id that brings a new id with an existing pair fails with a constraint
        // violation.
        connection.createIndexIfMissing(
            indexName = "idx_book_bodies_exact",
            createSql =
                """
                CREATE UNIQUE INDEX IF NOT EXISTS idx_book_bodies_exact
                ON book_bodies(exact_text_hash, canonicalization_version)
                """.trimIndent(),
        )

        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS body_clusters (
                id VARCHAR PRIMARY KEY,
                representative_body_id VARCHAR NOT NULL,
                created_at BIGINT NOT NULL,
                FOREIGN KEY (representative_body_id) REFERENCES book_bodies(id)
            )
            """.trimIndent(),
        )

        // book_id, body_id and body_cluster_id may be NULL, so a file row can exist before it is
        // linked to a book, body or cluster; raw_sha256 and storage_kind are always required.
        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS book_files (
                id VARCHAR PRIMARY KEY,
                book_id VARCHAR,
                body_id VARCHAR,
                body_cluster_id VARCHAR,
                duplicate_of_file_id VARCHAR,
                raw_sha256 VARCHAR NOT NULL,
                format VARCHAR,
                mime_type VARCHAR,
                size_bytes BIGINT,
                original_filename VARCHAR,
                storage_kind VARCHAR NOT NULL,
                storage_uri VARCHAR,
                content_object_id VARCHAR,
                last_modified_millis BIGINT,
                last_seen_at BIGINT,
                reading_status VARCHAR NOT NULL DEFAULT 'NEW',
                favorite BOOLEAN NOT NULL DEFAULT FALSE,
                last_read_at BIGINT,
                imported_at BIGINT NOT NULL,
                created_at BIGINT NOT NULL,
                updated_at BIGINT NOT NULL,
                FOREIGN KEY (book_id) REFERENCES books(id),
                FOREIGN KEY (body_id) REFERENCES book_bodies(id),
                FOREIGN KEY (body_cluster_id) REFERENCES body_clusters(id)
            )
            """.trimIndent(),
        )
        // These add the newer book_files columns to a table that already exists; the NOT NULL
        // columns carry defaults, so existing rows get NEW and FALSE.
        statement.execute("ALTER TABLE book_files ADD COLUMN IF NOT EXISTS duplicate_of_file_id VARCHAR")
        statement.execute("ALTER TABLE book_files ADD COLUMN IF NOT EXISTS reading_status VARCHAR NOT NULL DEFAULT 'NEW'")
        statement.execute("ALTER TABLE book_files ADD COLUMN IF NOT EXISTS favorite BOOLEAN NOT NULL DEFAULT FALSE")
        statement.execute("ALTER TABLE book_files ADD COLUMN IF NOT EXISTS last_read_at BIGINT")
        // imported_at is added without NOT NULL, existing rows are filled in with the current
        // time, and only then is NOT NULL set. Adding it as NOT NULL with no default would fail on
        // a table that already has rows. Rows filled in this way get the migration time as their
        // import time.
        statement.execute("ALTER TABLE book_files ADD COLUMN IF NOT EXISTS imported_at BIGINT")
        connection.prepareStatement("UPDATE book_files SET imported_at = ? WHERE imported_at IS NULL").use { statement ->
            statement.setLong(1, System.currentTimeMillis())
            statement.executeUpdate()
        }
        statement.execute("ALTER TABLE book_files ALTER COLUMN imported_at SET NOT NULL")
        connection.createIndexIfMissing(
            indexName = "idx_book_files_raw_sha256",
            createSql = "CREATE INDEX IF NOT EXISTS idx_book_files_raw_sha256 ON book_files(raw_sha256)",
        )
        connection.createIndexIfMissing(
            indexName = "idx_book_files_book_id",
            createSql = "CREATE INDEX IF NOT EXISTS idx_book_files_book_id ON book_files(book_id)",
        )
        connection.createIndexIfMissing(
            indexName = "idx_book_files_duplicate",
            createSql = "CREATE INDEX IF NOT EXISTS idx_book_files_duplicate ON book_files(duplicate_of_file_id)",
        )
        // The order of the columns matters: each composite index serves lookups that filter on
        // original_filename first, then size_bytes, then the third column.
        connection.createIndexIfMissing(
            indexName = "idx_book_files_name_size_mtime",
            createSql = "CREATE INDEX IF NOT EXISTS idx_book_files_name_size_mtime ON book_files(original_filename, size_bytes, last_modified_millis)",
        )
        connection.createIndexIfMissing(
            indexName = "idx_book_files_name_size_hash",
            createSql = "CREATE INDEX IF NOT EXISTS idx_book_files_name_size_hash ON book_files(original_filename, size_bytes, raw_sha256)",
        )
        connection.createIndexIfMissing(
            indexName = "idx_book_files_updated_at",
            createSql = "CREATE INDEX IF NOT EXISTS idx_book_files_updated_at ON book_files(updated_at)",
        )
        // Lets queries that filter by reading_status and then order or filter by last_read_at use
        // one index.
        connection.createIndexIfMissing(
            indexName = "idx_book_files_reading_order",
            createSql = "CREATE INDEX IF NOT EXISTS idx_book_files_reading_order ON book_files(reading_status, last_read_at)",
        )

        // The nine anchor columns from anchor_version to format_hints_json are in the same order
        // here as in bookmarks and notes, which is the order setAnchor binds them in.
        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS reading_states (
                id VARCHAR PRIMARY KEY,
                body_cluster_id VARCHAR NOT NULL,
                body_id VARCHAR,
                anchor_version INT NOT NULL,
                canonical_char_offset BIGINT,
                canonical_token_offset BIGINT,
                progress DOUBLE PRECISION,
                exact_text CLOB,
                prefix_text CLOB,
                suffix_text CLOB,
                fingerprints_json CLOB,
                format_hints_json CLOB,
                updated_at BIGINT NOT NULL,
                FOREIGN KEY (body_cluster_id) REFERENCES body_clusters(id),
                FOREIGN KEY (body_id) REFERENCES book_bodies(id)
            )
            """.trimIndent(),
        )
        connection.createIndexIfMissing(
            indexName = "idx_reading_states_cluster",
            createSql = "CREATE INDEX IF NOT EXISTS idx_reading_states_cluster ON reading_states(body_cluster_id)",
        )
        // Files that already have a saved reading position are marked as being read.
        statement.execute(
            """
            UPDATE book_files
            SET reading_status = 'READING',
                last_read_at = (
                    SELECT MAX(updated_at)
                    FROM reading_states
                    WHERE reading_states.body_cluster_id = book_files.body_cluster_id
                )
            WHERE reading_status = 'NEW'
              AND last_read_at IS NULL
              AND body_cluster_id IN (SELECT body_cluster_id FROM reading_states)
            """.trimIndent(),
        )

        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS bookmarks (
                id VARCHAR PRIMARY KEY,
                body_cluster_id VARCHAR NOT NULL,
                body_id VARCHAR,
                anchor_version INT NOT NULL,
                canonical_char_offset BIGINT,
                canonical_token_offset BIGINT,
                progress DOUBLE PRECISION,
                exact_text CLOB,
                prefix_text CLOB,
                suffix_text CLOB,
                fingerprints_json CLOB,
                format_hints_json CLOB,
                title VARCHAR,
                selected_text_snapshot CLOB,
                color VARCHAR,
                created_at BIGINT NOT NULL,
                updated_at BIGINT NOT NULL,
                FOREIGN KEY (body_cluster_id) REFERENCES body_clusters(id),
                FOREIGN KEY (body_id) REFERENCES book_bodies(id)
            )
            """.trimIndent(),
        )
        connection.createIndexIfMissing(
            indexName = "idx_bookmarks_cluster",
            createSql = "CREATE INDEX IF NOT EXISTS idx_bookmarks_cluster ON bookmarks(body_cluster_id)",
        )

        // bookmark_id may be NULL, so a note can exist without a bookmark; body_cluster_id and
        // text are required.
        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS notes (
                id VARCHAR PRIMARY KEY,
                bookmark_id VARCHAR,
                body_cluster_id VARCHAR NOT NULL,
                body_id VARCHAR,
                anchor_version INT NOT NULL,
                canonical_char_offset BIGINT,
                canonical_token_offset BIGINT,
                progress DOUBLE PRECISION,
                exact_text CLOB,
                prefix_text CLOB,
                suffix_text CLOB,
                fingerprints_json CLOB,
                format_hints_json CLOB,
                text CLOB NOT NULL,
                created_at BIGINT NOT NULL,
                updated_at BIGINT NOT NULL,
                FOREIGN KEY (bookmark_id) REFERENCES bookmarks(id),
                FOREIGN KEY (body_cluster_id) REFERENCES body_clusters(id),
                FOREIGN KEY (body_id) REFERENCES book_bodies(id)
            )
            """.trimIndent(),
        )
        connection.createIndexIfMissing(
            indexName = "idx_notes_bookmark",
            createSql = "CREATE INDEX IF NOT EXISTS idx_notes_bookmark ON notes(bookmark_id)",
        )
        connection.createIndexIfMissing(
            indexName = "idx_notes_cluster",
            createSql = "CREATE INDEX IF NOT EXISTS idx_notes_cluster ON notes(body_cluster_id)",
        )

        // The row id is always 1, so library_schema holds a single row whose version is
        // overwritten on every migration.
        statement.execute(
            """
            MERGE INTO library_schema(id, version)
            KEY(id) VALUES(1, $SchemaVersion)
            """.trimIndent(),
        )
    }
}

/**
 * Checks INFORMATION_SCHEMA before issuing the CREATE, so the CREATE runs only for an index not
 * yet listed.
 */
private fun Connection.createIndexIfMissing(
    indexName: String,
    createSql: String,
) {
    if (indexExists(indexName)) return

    createStatement().use { statement ->
        try {
            statement.execute(createSql)
        } catch (error: SQLException) {
            // The failure is ignored if the index exists anyway.
            if (!indexExists(indexName)) throw error
        }
    }
}

/**
 * The name is compared without regard to case, since H2 stores unquoted identifiers in upper case.
 * The query is not limited to a schema or table, so a same-named index anywhere counts as present.
 * It returns true when at least one row comes back.
 */
private fun Connection.indexExists(indexName: String): Boolean =
    prepareStatement(
        """
            SELECT 1
            FROM INFORMATION_SCHEMA.INDEXES
            WHERE UPPER(INDEX_NAME) = UPPER(?)
        """.trimIndent(),
    ).use { statement ->
        statement.setString(1, indexName)
        statement.executeQuery().use { resultSet ->
            resultSet.next()
        }
    }

/**
 * Binds nine consecutive parameters starting at firstIndex, in the order anchor_version, char
 * offset, token offset, progress, exact, prefix, suffix, fingerprints JSON and format hints JSON,
 * so the caller's SQL must list those columns in that order. For example, with firstIndex 4 the
 * version goes to parameter 4 and the format hints to parameter 12.
 */
internal fun PreparedStatement.setAnchor(
    firstIndex: Int,
    anchor: ContentAnchor,
) {
    setInt(firstIndex, anchor.version)
    setLongOrNull(firstIndex + 1, anchor.canonicalCharOffset)
    setLongOrNull(firstIndex + 2, anchor.canonicalTokenOffset)
    setDoubleOrNull(firstIndex + 3, anchor.progress)
    setStringOrNull(firstIndex + 4, anchor.exact)
    setStringOrNull(firstIndex + 5, anchor.prefix)
    setStringOrNull(firstIndex + 6, anchor.suffix)
    setStringOrNull(firstIndex + 7, anchor.fingerprintsJson)
    setStringOrNull(firstIndex + 8, anchor.formatHintsJson)
}

/**
 * Reads by column name, so it fits reading_states, bookmarks and notes rows alike; the offsets and
 * progress come back null when the column is NULL rather than 0.
 */
private fun ResultSet.toAnchor(): ContentAnchor =
    ContentAnchor(
        version = getInt("anchor_version"),
        canonicalCharOffset = getLongOrNull("canonical_char_offset"),
        canonicalTokenOffset = getLongOrNull("canonical_token_offset"),
        progress = getDoubleOrNull("progress"),
        exact = getString("exact_text"),
        prefix = getString("prefix_text"),
        suffix = getString("suffix_text"),
        fingerprintsJson = getString("fingerprints_json"),
        formatHintsJson = getString("format_hints_json"),
    )

/**
 * authors is stored as newline-joined text and split back into a list here; a NULL cover_image
 * comes back as a null array.
 */
internal fun ResultSet.toBookRecord(): BookRecord =
    BookRecord(
        id = getString("id"),
        title = getString("title"),
        subtitle = getString("subtitle"),
        authors = getString("authors").fromDbList(),
        language = getString("language"),
        publishedDate = getString("published_date"),
        description = getString("description"),
        keywords = getString("keywords"),
        coverImage = getBytes("cover_image"),
        coverImageMimeType = getString("cover_image_mime_type"),
        createdAt = getLong("created_at"),
        updatedAt = getLong("updated_at"),
    )

/**
 * Prefixes are matched against lowercased words but are not lowercased themselves, so callers must
 * pass them in lower case for matches to be found.
 */
internal fun SearchCandidate.searchRank(prefixes: List<String>): SearchRank? {
    // Each field gets its own position range so matches in earlier fields rank first.
    val positions =
        buildList {
            addAll(title.matchPositions(prefixes, fieldOffset = 0))
            // The field offsets keep positions from different fields apart only while a field has
            // fewer than 100,000 words. Example: with prefix "se", title "The Old Man and the Sea"
            // matches at word 5, and a description whose third word is "sea" matches at 300_002.
            // That gives hitCount 2, hitSpan 299_997 and firstHit 5.
            addAll(authors.matchPositions(prefixes, fieldOffset = 100_000))
            addAll(keywords.matchPositions(prefixes, fieldOffset = 200_000))
            addAll(description.matchPositions(prefixes, fieldOffset = 300_000))
        }.sorted()

    // Null means no word in any of the four fields starts with any prefix, which lets the caller
    // drop that candidate.
    if (positions.isEmpty()) return null

    // positions is sorted, so first and last are the lowest and highest positions. hitSpan is 0
    // when there is a single hit.
    val first = positions.first()
    val last = positions.last()
    return SearchRank(
        hitCount = positions.size,
        hitSpan = last - first,
        firstHit = first,
    )
}

/**
 * A position is fieldOffset plus the word's zero-based index among all words in the field, not
 * among matches only; for example, "The Old Man" with prefix "ma" gives index 2. A word that fits
 * several prefixes is counted once, and a null or blank field adds nothing.
 */
private fun String?.matchPositions(
    prefixes: List<String>,
    fieldOffset: Int,
): List<Int> {
    if (isNullOrBlank()) return emptyList()

    return SearchWordRegex.findAll(lowercase())
        .mapIndexedNotNull { index, match ->
            if (prefixes.any { prefix -> match.value.startsWith(prefix) }) {
                fieldOffset + index
            } else {
                null
            }
        }
        .toList()
}

/**
 * Reads aliased columns such as file_id, book_title and file_format, so it only fits a query that
 * selects those aliases, not a plain SELECT * from book_files.
 */
internal fun ResultSet.toLibraryFileRecord(): LibraryFileRecord =
    LibraryFileRecord(
        fileId = getString("file_id"),
        bookId = getString("book_id"),
        title = getString("book_title"),
        authors = getString("book_authors").fromDbList(),
        language = getString("book_language"),
        date = getString("book_date"),
        format = getString("file_format"),
        sizeBytes = getLongOrNull("size_bytes"),
        originalFilename = getString("original_filename"),
        storageUri = getString("storage_uri"),
        lastSeenAt = getLongOrNull("last_seen_at"),
        readingStatus = getReadingStatus("reading_status"),
        favorite = getBoolean("favorite"),
        lastReadAt = getLongOrNull("last_read_at"),
        importedAt = getLong("imported_at"),
    )

internal fun ResultSet.toBookBodyRecord(): BookBodyRecord =
    BookBodyRecord(
        id = getString("id"),
        exactTextHash = getString("exact_text_hash"),
        canonicalizationVersion = getInt("canonicalization_version"),
        nearSignature = getString("near_signature"),
        wordCount = getIntOrNull("word_count"),
        language = getString("language"),
        createdAt = getLong("created_at"),
    )

internal fun ResultSet.toBodyClusterRecord(): BodyClusterRecord =
    BodyClusterRecord(
        id = getString("id"),
        representativeBodyId = getString("representative_body_id"),
        createdAt = getLong("created_at"),
    )

/**
 * An unknown storage_kind makes valueOf throw IllegalArgumentException, whereas an unknown
 * reading_status falls back to NEW.
 */
internal fun ResultSet.toBookFileRecord(): BookFileRecord =
    BookFileRecord(
        id = getString("id"),
        bookId = getString("book_id"),
        bodyId = getString("body_id"),
        bodyClusterId = getString("body_cluster_id"),
        duplicateOfFileId = getString("duplicate_of_file_id"),
        rawSha256 = getString("raw_sha256"),
        format = getString("format"),
        mimeType = getString("mime_type"),
        sizeBytes = getLongOrNull("size_bytes"),
        originalFilename = getString("original_filename"),
        storageKind = BookFileStorageKind.valueOf(getString("storage_kind")),
        storageUri = getString("storage_uri"),
        contentObjectId = getString("content_object_id"),
        lastModifiedMillis = getLongOrNull("last_modified_millis"),
        lastSeenAt = getLongOrNull("last_seen_at"),
        readingStatus = getReadingStatus("reading_status"),
        favorite = getBoolean("favorite"),
        lastReadAt = getLongOrNull("last_read_at"),
        importedAt = getLong("imported_at"),
        createdAt = getLong("created_at"),
        updatedAt = getLong("updated_at"),
    )

internal fun ResultSet.toReadingStateRecord(): ReadingStateRecord =
    ReadingStateRecord(
        id = getString("id"),
        bodyClusterId = getString("body_cluster_id"),
        bodyId = getString("body_id"),
        anchor = toAnchor(),
        updatedAt = getLong("updated_at"),
    )

internal fun ResultSet.toBookmarkRecord(): BookmarkRecord =
    BookmarkRecord(
        id = getString("id"),
        bodyClusterId = getString("body_cluster_id"),
        bodyId = getString("body_id"),
        anchor = toAnchor(),
        title = getString("title"),
        selectedTextSnapshot = getString("selected_text_snapshot"),
        color = getString("color"),
        createdAt = getLong("created_at"),
        updatedAt = getLong("updated_at"),
    )

internal fun ResultSet.toNoteRecord(): NoteRecord =
    NoteRecord(
        id = getString("id"),
        bookmarkId = getString("bookmark_id"),
        bodyClusterId = getString("body_cluster_id"),
        bodyId = getString("body_id"),
        anchor = toAnchor(),
        text = getString("text"),
        createdAt = getLong("created_at"),
        updatedAt = getLong("updated_at"),
    )

/**
 * Binds the single string to the first parameter and maps the first row only. Any further rows are
 * ignored, so the SQL decides which row wins, for example through ORDER BY; it returns null when
 * there are no rows.
 */
internal fun <T> Connection.selectOne(
    sql: String,
    id: String,
    mapper: (ResultSet) -> T,
): T? =
    prepareStatement(sql).use { statement ->
        statement.setString(1, id)
        statement.executeQuery().use { resultSet ->
            if (resultSet.next()) mapper(resultSet) else null
        }
    }

/**
 * Same binding as selectOne, but maps every row; both the statement and the result set are closed
 * before the list is returned.
 */
internal fun <T> Connection.selectMany(
    sql: String,
    value: String,
    mapper: (ResultSet) -> T,
): List<T> =
    prepareStatement(sql).use { statement ->
        statement.setString(1, value)
        statement.executeQuery().use { resultSet ->
            resultSet.mapRows(mapper)
        }
    }

/**
 * Reads from the cursor's current position to the end; closing the ResultSet is left to the
 * caller.
 */
internal fun <T> ResultSet.mapRows(mapper: (ResultSet) -> T): List<T> {
    val result = mutableListOf<T>()
    while (next()) {
        result += mapper(this)
    }
    return result
}

/**
 * tableName becomes part of the SQL text and only id is a bound parameter. The result is true when
 * at least one row was deleted and false when no row had that id.
 */
internal fun Connection.deleteById(
    tableName: String,
    id: String,
): Boolean =
    prepareStatement("DELETE FROM $tableName WHERE id = ?").use { statement ->
        statement.setString(1, id)
        statement.executeUpdate() > 0
    }

/**
 * setNull is given the column's SQL type, so a null value binds as a typed NULL rather than
 * failing in setString.
 */
internal fun PreparedStatement.setStringOrNull(
    index: Int,
    value: String?,
) {
    if (value == null) {
        setNull(index, Types.VARCHAR)
    } else {
        setString(index, value)
    }
}

internal fun PreparedStatement.setIntOrNull(
    index: Int,
    value: Int?,
) {
    if (value == null) {
        setNull(index, Types.INTEGER)
    } else {
        setInt(index, value)
    }
}

internal fun PreparedStatement.setLongOrNull(
    index: Int,
    value: Long?,
) {
    if (value == null) {
        setNull(index, Types.BIGINT)
    } else {
        setLong(index, value)
    }
}

private fun PreparedStatement.setDoubleOrNull(
    index: Int,
    value: Double?,
) {
    if (value == null) {
        setNull(index, Types.DOUBLE)
    } else {
        setDouble(index, value)
    }
}

internal fun PreparedStatement.setBytesOrNull(
    index: Int,
    value: ByteArray?,
) {
    if (value == null) {
        setNull(index, Types.BLOB)
    } else {
        setBytes(index, value)
    }
}

/**
 * Trims each entry, drops blank ones and joins the rest with newlines. It returns null when
 * nothing is left, so an empty list is stored as SQL NULL. For example, [" A ", "", "B"] becomes
 * "A\nB". An entry that contains a newline reads back as two entries.
 */
internal fun List<String>.toDbList(): String? =
    map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(separator = "\n")
        .takeIf { it.isNotBlank() }

/**
 * The inverse of toDbList: NULL becomes an empty list and "A\nB" becomes [A, B], with blank lines
 * skipped.
 */
internal fun String?.fromDbList(): List<String> =
    orEmpty()
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toList()

/**
 * For SQL NULL, JDBC getInt returns 0, so wasNull tells a stored 0 apart from NULL; the same holds
 * for the Long and Double readers below.
 */
private fun ResultSet.getIntOrNull(column: String): Int? {
    val value = getInt(column)
    return if (wasNull()) null else value
}

private fun ResultSet.getLongOrNull(column: String): Long? {
    val value = getLong(column)
    return if (wasNull()) null else value
}

private fun ResultSet.getDoubleOrNull(column: String): Double? {
    val value = getDouble(column)
    return if (wasNull()) null else value
}

// Missing or unknown values fall back to NEW.
private fun ResultSet.getReadingStatus(column: String): BookReadingStatus =
    runCatching { BookReadingStatus.valueOf(getString(column)) }
        .getOrDefault(BookReadingStatus.NEW)
