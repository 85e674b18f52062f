/*
 * Pairs an FB2 binary's id and content type with its base64-encoded data.
 */
package net.sylerio.toread.fb2

data class Fb2Binary(
    val id: String,
    val contentType: String,
    val base64: String,
)
