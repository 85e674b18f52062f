/*
 * Holds the optional name parts of an FB2 author and derives one name to display.
 */
package net.sylerio.toread.fb2

data class Fb2Author(
    val firstName: String? = null,
    val middleName: String? = null,
    val lastName: String? = null,
    val nickname: String? = null,
) {
    /**
     * Joins the non-null parts with spaces; if the result is blank, such as when all parts are
     * null, it falls back to the nickname or an empty string.
     */
    val displayName: String
        get() = listOfNotNull(firstName, middleName, lastName)
            .joinToString(" ")
            .ifBlank { nickname.orEmpty() }
}
