/*
 * Adapts a key function of index and chapter into a key lookup by index alone.
 */
package net.sylerio.toread

internal class DetailsPaneItemKey(
  private val key: (Int, ChapterEntry) -> Any,
  private val items: List<ChapterEntry>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
