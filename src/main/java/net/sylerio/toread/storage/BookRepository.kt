package net.sylerio.toread.storage

interface BookRepository {
    fun upsert(book: BookRecord)

    fun get(id: String): BookRecord?

    fun getCover(id: String): BookCoverRecord?

    fun list(limit: Int = 100, offset: Int = 0): List<BookRecord>

    fun delete(id: String): Boolean
}
