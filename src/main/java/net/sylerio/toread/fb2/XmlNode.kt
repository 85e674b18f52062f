/*
 * Node in an XmlElement tree: either a nested element or raw text.
 */
package net.sylerio.toread.fb2

sealed interface XmlNode {
    data class ElementNode(
        val element: XmlElement,
    ) : XmlNode

    data class TextNode(
        val text: String,
    ) : XmlNode
}
