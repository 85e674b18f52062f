/*
 * References an image; binaryId is the href minus one leading '#', so '#cover.jpg' gives
 * 'cover.jpg'.
 */
package net.sylerio.toread.fb2

data class Fb2ImageRef(
    val href: String,
    val alt: String? = null,
) {
    val binaryId: String = href.removePrefix("#")
}
