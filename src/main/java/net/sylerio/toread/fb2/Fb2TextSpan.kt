/*
 * One run of text sharing a single set of inline styles.
 */
package net.sylerio.toread.fb2

data class Fb2TextSpan(
    val text: String,
    val styles: Set<Fb2TextStyle> = emptySet(),
)
