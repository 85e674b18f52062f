/*
 * Names a series the book belongs to, with its optional number kept as text.
 */
package net.sylerio.toread.fb2

data class Fb2Sequence(
    val name: String,
    val number: String? = null,
)
