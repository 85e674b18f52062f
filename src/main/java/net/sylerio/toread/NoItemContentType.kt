package net.sylerio.toread

// Items have no content type; the item is still looked up by index.
internal fun <T> noItemContentType(items: List<T>): (Int) -> Any? =
    { index ->
        items[index]
        null
    }
