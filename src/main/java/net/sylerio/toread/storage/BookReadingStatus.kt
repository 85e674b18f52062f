/*
 * Lists a file's reading states; BookFileRecord defaults to NEW.
 */
package net.sylerio.toread.storage

enum class BookReadingStatus { NEW, TO_READ, READING, READ, NOT_INTERESTED }
