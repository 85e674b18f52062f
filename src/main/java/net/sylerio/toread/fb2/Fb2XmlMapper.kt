package net.sylerio.toread.fb2

/**
 * The prefix before ':' is ignored, so "xlink:href" and "href" both match "href"; the first
 * matching entry wins.
 */
private fun XmlElement.attributeLocal(localName: String): String? =
    attributes.entries.firstOrNull { it.key.substringAfter(':') == localName }?.value
