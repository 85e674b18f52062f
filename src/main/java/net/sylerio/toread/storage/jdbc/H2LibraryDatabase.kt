package net.sylerio.toread.storage.jdbc

import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.ConcurrentHashMap

import net.sylerio.toread.storage.BodyClusterRepository
import net.sylerio.toread.storage.BookBodyRepository
import net.sylerio.toread.storage.BookFileRepository
import net.sylerio.toread.storage.BookRepository
import net.sylerio.toread.storage.BookmarkRepository
import net.sylerio.toread.storage.LibraryDatabase
import net.sylerio.toread.storage.NoteRepository
import net.sylerio.toread.storage.ReadingStateRepository

/**
 * One connection backs every repository below, so their statements all take part in whatever
 * transaction is open on it.
 */
class H2LibraryDatabase private constructor(
    private val connection: Connection,
    migrate: Boolean,
) : LibraryDatabase {
    override val books: BookRepository = JdbcBookRepository(connection)
    override val bodies: BookBodyRepository = JdbcBookBodyRepository(connection)
    override val clusters: BodyClusterRepository = JdbcBodyClusterRepository(connection)
    override val files: BookFileRepository = JdbcBookFileRepository(connection)
    override val readingStates: ReadingStateRepository = JdbcReadingStateRepository(connection)
    override val bookmarks: BookmarkRepository = JdbcBookmarkRepository(connection)
    override val notes: NoteRepository = JdbcNoteRepository(connection)

    init {
        // H2 takes this timeout in milliseconds, so a statement waits up to 10 seconds for a lock
        // held elsewhere before it fails.
        connection.createStatement().use { statement ->
            statement.execute("SET LOCK_TIMEOUT 10000")
        }
        if (migrate) {
            net.sylerio.toread.storage.jdbc.migrate(connection)
        }
    }

    /**
     * Changes made through the repositories inside block are committed together, or all rolled
     * back if block throws anything, Errors included.
     */
    override fun <T> transaction(block: (LibraryDatabase) -> T): T {
        val previousAutoCommit = connection.autoCommit
        connection.autoCommit = false
        return try {
            val result = block(this)
            connection.commit()
            result
        } catch (t: Throwable) {
            connection.rollback()
            throw t
        } finally {
            // Runs after both commit and rollback, so the connection returns to the auto-commit
            // mode it had before the call.
            connection.autoCommit = previousAutoCommit
        }
    }

    override fun close() {
        connection.close()
    }

    fun shutdownCompact() {
        connection.createStatement().use { statement ->
            statement.execute("SHUTDOWN COMPACT")
        }
    }

    /**
     * Returns null when no row exists for the key.
     */
    fun getAppFlag(key: String): String? =
        selectOne(
            connection,
            "SELECT flag_value FROM app_flags WHERE flag_key = ?",
            key,
        ) { it.getString("flag_value") }

    /**
     * A null value deletes the flag, so a later getAppFlag returns null. Any other value inserts
     * or overwrites it and stamps updated_at.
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
         * One lock object per URL: opening the same URL at the same time is serialized, while
         * different URLs never block each other.
         */
        private val openLocks = ConcurrentHashMap<String, Any>()
        /**
         * URLs already migrated in this process, so later opens of the same URL skip migration.
         */
        private val migratedUrls = ConcurrentHashMap.newKeySet<String>()

        fun openFile(path: String, user: String = "sa", password: String = ""): H2LibraryDatabase {
            // DB_CLOSE_DELAY=0 closes the file database as soon as its last connection closes.
            val url = "jdbc:h2:file:${path};DB_CLOSE_DELAY=0"
            return openUrl(url, user, password)
        }

        fun openMemory(
            name: String = "toread",
            user: String = "sa",
            password: String = "",
        ): H2LibraryDatabase {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database and its schema alive until the JVM
            // exits, even after every connection closes.
            val url = "jdbc:h2:mem:${name};DB_CLOSE_DELAY=-1"
            return openUrl(url, user, password)
        }

        fun openUrl(url: String, user: String = "sa", password: String = ""): H2LibraryDatabase {
            // Loads the H2 driver so DriverManager can resolve jdbc:h2 URLs.
            Class.forName("org.h2.Driver")
            return synchronized(openLocks.computeIfAbsent(url) { Any() }) {
                val shouldMigrate = url !in migratedUrls
                DriverManager.getConnection(url, user, password).let { connection ->
                    H2LibraryDatabase(connection, shouldMigrate).also {
                        // Recorded only after the constructor returns. If migration throws, the
                        // URL stays unmarked and the next open tries again.
                        if (shouldMigrate) migratedUrls += url
                    }
                }
            }
        }
    }
}
