/*
 * Lists the places a book file's content can be stored.
 */
package net.sylerio.toread.storage

enum class BookFileStorageKind { EXTERNAL_URI, MANAGED_FILE, DATABASE_BLOB, INDEXEDDB_BLOB, REMOTE_URL, MISSING }
