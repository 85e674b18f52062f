/*
 * Adapts an item-based content-type function to an index lookup that reads items[index] at call
 * time.
 */
package net.sylerio.toread

private class ReaderPaneContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
