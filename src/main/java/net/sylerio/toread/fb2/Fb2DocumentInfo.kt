/*
 * Holds FB2 document-info metadata; every field is optional and defaults to empty or null.
 */
package net.sylerio.toread.fb2

data class Fb2DocumentInfo(
    val authors: List<Fb2Author> = emptyList(),
    val date: String? = null,
    val id: String? = null,
    val version: String? = null,
)
