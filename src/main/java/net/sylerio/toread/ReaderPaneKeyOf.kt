package net.sylerio.toread

/**
 * Turns an item key function into a key function that takes an index into items.
 */
private class ReaderPaneKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
