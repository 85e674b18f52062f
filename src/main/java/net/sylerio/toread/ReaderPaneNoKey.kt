package net.sylerio.toread

/**
 * Item function that returns null for every item passed to it.
 */
private object ReaderPaneNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
