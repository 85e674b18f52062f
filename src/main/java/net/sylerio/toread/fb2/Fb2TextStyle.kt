/*
 * Inline styles a span can carry; one span may combine several at once.
 */
package net.sylerio.toread.fb2

enum class Fb2TextStyle {
    Emphasis,
    Strong,
    Code,
    Strikethrough,
    Superscript,
    Subscript,
}
