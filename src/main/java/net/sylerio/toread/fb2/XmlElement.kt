/*
 * Immutable XML element tree whose child lookups match on local name, ignoring any namespace
 * prefix, so "l:p" and "p" are found alike.
 */
package net.sylerio.toread.fb2

data class XmlElement(
    val name: String,
    val attributes: Map<String, String>,
    val nodes: List<XmlNode>,
) {
    /**
     * The text after the first colon, or the whole name if there is none; for example, "fb:title"
     * gives "title".
     */
    val localName: String = name.substringAfter(':')

    fun children(localName: String): List<XmlElement> =
        nodes.filterIsInstance<XmlNode.ElementNode>()
            .map { it.element }
            .filter { it.localName == localName }

    fun first(localName: String): XmlElement? = children(localName).firstOrNull()

    /**
     * Returns null both when no such child exists and when its text is blank.
     */
    fun firstText(localName: String): String? = first(localName)?.text()?.takeIf { it.isNotBlank() }

    /**
     * Joins the text of all descendants depth-first in document order, then trims only the outer
     * whitespace.
     */
    fun text(): String =
        buildString {
            fun appendNodes(nodes: List<XmlNode>) {
                nodes.forEach { node ->
                    when (node) {
                        is XmlNode.ElementNode -> appendNodes(node.element.nodes)
                        is XmlNode.TextNode -> append(node.text)
                    }
                }
            }
            appendNodes(nodes)
        }.trim()
}
