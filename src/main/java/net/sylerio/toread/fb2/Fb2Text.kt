/*
 * Holds inline text as styled spans; plainText concatenates them and trims only the ends.
 */
package net.sylerio.toread.fb2

data class Fb2Text(
    val spans: List<Fb2TextSpan>,
) {
    val plainText: String
        get() = spans.joinToString(separator = "") { it.text }.trim()
}
