/*
 * Adapts an (index, item) key function to take only an index.
 */
package net.sylerio.toread

internal fun <T> itemKeyOf(key: (Int, T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(index, items[index]) }
